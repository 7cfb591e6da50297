// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Users of a data center and what they are granted: a user is a bos_user row, an admin by its
 * isadmin flag; other users hold only the permission items granted to them (form id and item id),
 * nothing by default.
 */
public final class Users {
    private Users() {
    }

    private static Map<Long, Set<String>> grants() {
        return DataCenter.current().state("users.grants", ConcurrentHashMap::new);
    }

    private static DynamicObject find(long userId) {
        return DataCenter.current().find("bos_user", userId);
    }

    public static boolean isAdmin(long userId) {
        DynamicObject user = find(userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static void grant(long userId, String formId, String permItemId) {
        grants().computeIfAbsent(userId, k -> new HashSet<>()).add(formId + "/" + permItemId);
    }

    /** An admin holds every item; another user the items granted on the form. */
    public static boolean granted(long userId, String formId, String permItemId) {
        return isAdmin(userId) || grants().getOrDefault(userId, Set.of()).contains(formId + "/" + permItemId);
    }
}
