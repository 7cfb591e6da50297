// Stand-in of the host platform's API: the server's time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
