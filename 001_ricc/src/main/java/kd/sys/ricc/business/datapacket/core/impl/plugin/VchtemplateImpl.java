/*
 * Exports and imports voucher templates as data packets by calling, through reflection, a helper
 * class that is looked up by name at runtime. Both directions first read the organization from the
 * "custparam" map and check the current user's permissions on it. Export passes the selected
 * template ids and the local path to the helper and returns the file name it produces. Import
 * turns the file URL into a temporary path and uploads it for an organization id that getOrgId
 * resolves. getOrgId tries the given id and then the org number, both limited by the filter that
 * getVchFilter gets by running another plugin's F7 selection handler.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 凭证模板导入导出
 *
 */
public class VchtemplateImpl implements ISubDataPacket {
    /**
     * Records reflection failures and which branch of getOrgId found the organization.
     */
    private static final Log logger = LogFactory.getLog(VchtemplateImpl.class);
    /**
     * DapFileUtil类识别
     */
    private static final String PROCESS_CLASS = "kd.fi.ai.util.DapFileUtil";

    /**
     * Key of the organization entry in the custparam map, and also the field key given to the
     * synthetic F7 event in getVchFilter.
     */
    public static final String ORG = "org";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // The export path starts empty, so any early return gives callers an empty path rather
        // than null.
        sdpOutputParams.setExportFilePath("");
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，传入参数为空。",
                    "VchtemplateImpl_0", "sys-ricc-business",
                    new Object[0]));
            return sdpOutputParams;
        }
        Map<String, Object> customParam = sdpInputParams.getParam();

        String entityName = (String) customParam.get("entityname");
        Map<String, Object> inputParam = (Map<String, Object>) customParam.get("custparam");
        // A missing custparam map is treated the same as a missing organization.
        Object org = inputParam == null ? null : inputParam.get(ORG);
        if (org == null) {
            sdpOutputParams.append(ResManager.loadKDString("导出失败，获取引入核算组织失败！",
                    "VchtemplateImpl_4", "sys-ricc-business",
                    new Object[0]));
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // The org value is parsed from its string form, so "1001" or a Long 1001 both give 1001.
        Long orgId = Long.parseLong(org.toString());
        int hasExportPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, "iep", "ai_vchtemplate",
                "4730fc9f000004ae");
        // Only a result of 1 counts as granted, and any other value returns before any file work
        // is done.
        if (hasExportPermission != 1) {
            String permTips = ResManager.loadKDString("没有凭证模板的导出权限，请添加权限后再试",
                    "VchtemplateImpl_7", "sys-ricc-business",
                    new Object[0]);
            sdpOutputParams.append(permTips);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        //获取选中行
        Map<String, Object> resMap = CommonUtil.getLongArrByRowCollection(sdpInputParams.getSelectRows(), entityName);
        // CommonUtil returns the selected ids under "ids" and a summary text under "selectedInfo".
        long[] selectedIds = (long[]) (long[]) resMap.get("ids");
        sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));

        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method = null;
        try {
            // The lookup needs an exact (String, long[]) signature, and a new helper instance is
            // created for each call.
            method = clazz.getMethod("exportTemplate", String.class, long[].class);
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), sdpInputParams.getLocalPath(), selectedIds);
            // Export reads the lowercase key "error", while import reads "ERROR".
            Object errMessage = result.get("error");
            if (StringUtils.isNotBlank(errMessage))
                sdpOutputParams.append(errMessage.toString());
            else {
                sdpOutputParams.setExportFilePath(result.get("fileName"));
            }
        } catch (Exception e) {
            logger.error("凭证模板导出失败。", e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板导出失败。%1$s",
                    "VchtemplateImpl_1", "sys-ricc-business",
                    new Object[0]), CommonUtil.getExceptionDetailInfo(e)), e);
        }

        // Success is derived only from the accumulated error text, so an "error" value from the
        // helper also marks the export as failed.
        boolean b = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(b);
        // Progress is reported with the selected row count as both the done and total values,
        // whether or not the export succeeded.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, sdpInputParams.getSelectRows().size(), sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // The result stays unsuccessful unless the final error check finds no messages.
        sdpOutputParams.setSuccess(false);
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");
        // An empty custparam map is rejected before any lookup, because the organization is
        // required.
        if (custParam.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，请填写引入核算组织！",
                    "VchtemplateImpl_3", "sys-ricc-business",
                    new Object[0]));
            return sdpOutputParams;
        }
        //判断导入权限
        Object org = custParam.get(ORG);
        if (org == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，获取引入核算组织失败！",
                    "VchtemplateImpl_4", "sys-ricc-business",
                    new Object[0]));
            return sdpOutputParams;
        }
        Object orgNumber = custParam.get("org_number");
        Long orgId = getOrgId(org, orgNumber);
        // getOrgId returns 0 when neither the id nor the number matches an allowed organization.
        if (orgId == 0) {
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板配置的引入核算组织在当前系统找不到或者不符合凭证模板引入核算组织过滤条件，组织id：%1$s，组织编码：%2$s",
                    "VchtemplateImpl_5", "sys-ricc-business",
                    new Object[0]), org, orgNumber));
            return sdpOutputParams;
        }
        int hasViewPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, "iep",
                "ai_vchtemplate",
                "47150e89000000ac");
        // Both missing rights are collected into one set so that a single message names them all,
        // formatted from the set's text form such as "[查询, 导入]".
        Set<String> noPermissionItemName = new HashSet<>(2);
        if (hasViewPermission != 1) {
            noPermissionItemName.add(ResManager.loadKDString("查询", "VchtemplateImpl_8", "sys-ricc-business",
                    new Object[0]));
        }
        int hasExportPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, "iep",
                "ai_vchtemplate",
                "4730fc9f000003ae");
        if (hasExportPermission != 1) {
            noPermissionItemName.add(ResManager.loadKDString("导入", "VchtemplateImpl_9", "sys-ricc-business",
                    new Object[0]));
        }
        if (!noPermissionItemName.isEmpty()) {
            String msgTpl = ResManager.loadKDString("没有凭证模板的%s权限，请添加权限后再试",
                    "VchtemplateImpl_10", "sys-ricc-business",
                    new Object[0]);
            sdpOutputParams.append(String.format(msgTpl, noPermissionItemName));
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        //获取本地及系统临时路径，将url转临时路径，
        String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 0);
        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method = null;
        try {
            method = clazz.getMethod("uploadRule", String.class, Long.class);

            // The boxed orgId matches the helper's (String, Long) signature.
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), tempFileUrl, orgId);
            Object errMessage = result.get("ERROR");
            if (StringUtils.isNotBlank(errMessage)) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板导入失败，请检查文件内容，%s",
                        "VchtemplateImpl_6", "sys-ricc-business",
                        new Object[0]), errMessage.toString()));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            logger.error("凭证模板导入发生异常。", e);
            sdpOutputParams.append(e.getMessage(), e);
        }

        // As in export, any appended message, including the helper's "ERROR" text, makes the
        // import fail.
        boolean b = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(b);
        return sdpOutputParams;
    }

    /**
     * 通过id或者number获取组织ID
     */
    private long getOrgId(Object org, Object orgNumber) {
        // The id is tried first and accepted only if it appears in the value list of the plugin's
        // organization filter.
        Long orgId = Long.parseLong(org.toString());
        QFilter vchFilter = getVchFilter();
        if (vchFilter != null) {
            // The filter value is expected to be a list of organization ids, and it is checked
            // with contains on the boxed Long.
            List<Long> orgIdList = (ArrayList<Long>) vchFilter.getValue();
            if (orgIdList.contains(orgId)) {
                logger.info(String.format("导入凭证模板通过id找到组织信息，id为：%s", orgId));
                return orgId;
            }
        }

        // As a fallback, the organization is looked up by number and combined with the same
        // filter, so a number that matches an organization outside the allowed set still yields
        // nothing.
        QFilter qFilter = new QFilter("number", "=", orgNumber);
        qFilter.and(vchFilter);
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(
                "bos_org",
                "id,number",
                qFilter.toArray());
        if (orgInfo != null) {
            logger.info(String.format("导入凭证模板通过编码找到组织信息，编码为：%s", orgNumber));
            return orgInfo.getLong("id");
        }
        // Zero is the not-found marker that importPacket checks.
        return 0L;
    }

    /**
     * 通过对话框调用，获取组织的过滤条件
     */
    private QFilter getVchFilter() {
        // If reflection fails this stays null, and getOrgId then skips the id check and goes
        // straight to the number lookup.
        QFilter qFilter = null;
        try {
            Class<?> clazz = TypesContainer.getOrRegister("kd.fi.ai.formplugin.ImportVchTemplatePlugin");
            Method method = clazz.getMethod("beforeF7Select", BeforeF7SelectEvent.class);
            // A synthetic F7 event for the org field, carrying an empty ListShowParameter, lets
            // the plugin write its selection filters into that parameter.
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(ORG);
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, 0, null);
            beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
            method.invoke(clazz.newInstance(), beforeF7SelectEvent);
            // The return value is discarded, and the filters are read from the show parameter
            // instead.
            beforeF7SelectEvent.getCustomQFilters();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qfilterList = filterParam.getQFilters();
            // Only the first filter the plugin added is used as the organization constraint.
            qFilter = qfilterList.get(0);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            logger.error("获取凭证模板界面点击引入时选择组织的过滤条件出错。", e);
        }
        return qFilter;
    }
}
