/*
 * Checks permissions for the current request's user. One method asks the permission service
 * whether the user holds a permission item on a form, resolving the form's app from entity
 * metadata. The other acts on a pre-open form event and cancels the opening, with a localized
 * message, when the user is not an admin.
 */
package kd.sys.ricc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限校验工具类
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * 当前用户是否拥有页面的权限项
     *
     * @param formId     页面标识
     * @param permItemId 权限项id
     */
    public static boolean checkPagePermission(String formId, String permItemId) {
        // The app id comes from the form's entity type, so callers pass only the form id and the
        // permission item.
        String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, permItemId);
    }

    /**
     * 非管理员用户取消打开页面
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能访问该界面，请联系管理员。",
                    "PermissionUtil_0", "sys-ricc-common", new Object[0]));
            // Both the message and the cancel flag are set; for admin users the event is left
            // untouched.
            e.setCancel(true);
        }
    }
}
