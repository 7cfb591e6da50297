// Stand-in of the host platform's API: the permission service.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Users;

/** Answers from host.Users: an admin holds every item, another user what was granted; nothing by default. */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Users.isAdmin(userId);
    }

    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return Users.granted(userId, formId, permItemId);
    }

    /** 1 when the user holds the item on the form (in any org), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return Users.granted(userId, formId, permItemId) ? 1 : 0;
    }

    /** Each item with whether the user holds it on the entity. */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber,
            Set<String> permItemIds) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String permItemId : permItemIds) {
            result.put(permItemId, Users.granted(userId, entityNumber, permItemId));
        }
        return result;
    }

    /** The stand-in keeps no permission cache, so there is nothing to clear. */
    public static void clearAllCache() {
    }

    public static String generateBizRolesSql(Set<Long> bizRoleIds) {
        throw new UnsupportedOperationException("PermissionServiceHelper.generateBizRolesSql");
    }

    public static String generateComRolesSql(Set<String> roleIds) {
        throw new UnsupportedOperationException("PermissionServiceHelper.generateComRolesSql");
    }

    public static String generateOpRulesSql(Set<String> opRuleIds, boolean a, boolean b, boolean c, boolean d) {
        throw new UnsupportedOperationException("PermissionServiceHelper.generateOpRulesSql");
    }

    public static List<String> exportDataBySqlFile(StringBuilder sql, String localPath, int batchSize) {
        throw new UnsupportedOperationException("PermissionServiceHelper.exportDataBySqlFile");
    }

    public static boolean importDataBySqlFile(List<String> files) {
        throw new UnsupportedOperationException("PermissionServiceHelper.importDataBySqlFile");
    }
}
