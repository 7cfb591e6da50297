// Stand-in of the host platform's API: the portal a user chose.
package kd.bos.login.service;

import host.Params;

public class NewPortalService {
    private NewPortalService() {
    }

    /** Whether the user's personal setting is the new portal (host.Params.newPortalUsers()). */
    public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
        return Params.newPortalUsers().contains(userId);
    }
}
