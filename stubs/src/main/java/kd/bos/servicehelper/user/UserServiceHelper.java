// Stand-in of the host platform's API: the users service.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
