// Stand-in of the host platform's API: ids, from the data center's counter.
package kd.bos.id;

import host.DataCenter;

public class ID {
    private ID() {
    }

    public static long genLongId() {
        return DataCenter.current().newId();
    }
}
