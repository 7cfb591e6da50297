/*
 * Operation plugin that, for the cleardata operation, wipes this module's configuration and
 * runtime data after confirming the current user is an administrator. delete() runs all removals
 * inside one new transaction in a fixed order. It removes the parameter configuration and its
 * cache, then the preset roles and their user assignments, then target accounts, packets, transfer
 * tasks, logs, init records, scheme configs, base-data logs, the scheme entries on data and config
 * items, sync logs, non-preset pack schemes, and comparison reports and plans. Last, it disables
 * the third-party app numbered ricc. Any exception rolls the transaction back and reaches the
 * caller as RiccBizException, which becomes a cancel message. Integration link removal runs only
 * after the transaction closes, and its boolean outcome is just logged.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 配置数据清空操作插件类
 */
public class ConfigDataClearOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ConfigDataClearOp.class);
    /**
     * Only this operation key triggers clearing; any other key leaves the operation untouched.
     */
    private static final String CLEARDATA = "cleardata";//数据清空
    private static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";//基础数据项
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        if (StringUtils.equals(CLEARDATA, opKey)) {
            //判断是否管理员
            boolean isSystemMgrTmp = PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
            if (!isSystemMgrTmp) {
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "ConfigDataClearOp_0", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only RiccBizException is caught here; delete() wraps every exception raised inside
            // its transaction block in that type, so such failures become a cancel message.
            try {
                delete();
            } catch (RiccBizException e) {
                logger.error("ricc_clearconfigdata_error: " + CommonUtil.getExceptionDetailInfo(e));
                String message = ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：", "ConfigDataClearOp_1", "sys-ricc-platform", new Object[0]);
                args.setCancelMessage(message + CommonUtil.getExceptionDetailInfo(e));
                args.setCancel(true);
            }
        }
    }

    /**
     * 数据清空
     */
    private void delete() {
        //事务控制
        TXHandle handler = TX.requiresNew();
        // TX.requiresNew opens its own transaction, so all steps up to the app disable commit
        // together or are rolled back together.
        try {
            //1，清空参数配置的配置数据以及授权数据
            logger.info(String.format("1.ricc_cleardata_参数配置的配置数据以及授权数据_成功删除%d", DeleteServiceHelper.delete("ricc_initconfig", null)));
            //清空参数控制配置缓存
            SysParaUtil.cleanControlConfigCache();
            //清理预置业务角色的用户分配
            Long[] preinsBizRoles = {1407809474541912064L, 1407814994422136832L};
            // The same two fixed role ids are used first to remove user assignments, matched
            // through bizrole, and then to remove the roles themselves, matched through id.
            QFilter[] roleFilter = new QFilter[]{new QFilter("bizrole", "in", preinsBizRoles)};
            logger.info(String.format("1.2ricc_cleardata_预置业务角色用户分配成功删除%d", DeleteServiceHelper.delete("perm_userbizrole", roleFilter)));
            //清理预置业务角色
            QFilter[] idFilter = new QFilter[]{new QFilter("id", "in", preinsBizRoles)};
            // Permission caches are cleared only after every role-related delete, so the refreshed
            // cache reflects all of them.
            logger.info(String.format("1.3ricc_cleardata_预置业务角色成功删除%d", DeleteServiceHelper.delete("perm_bizrole", idFilter)));
            //清理预置通用角色
            logger.info(String.format("1.4ricc_cleardata_预置通用角色成功删除%d", DeleteServiceHelper.delete("perm_role",
                    new QFilter("number", "=", "RICC_COMMON_ROLE_S").toArray())));
            //清理缓存
            PermissionServiceHelper.clearAllCache();
            //2.清空目标数据中心管理的数据（目标数据中心管理、传输包管理、在线传输任务、日志管理、初始化记录、集成连接与数据源）
            logger.info(String.format("2.ricc_cleardata_目标数据中心管理_成功删除%d", DeleteServiceHelper.delete("ricc_destaccount", null)));
            //3.传输包管理
            logger.info(String.format("3.ricc_cleardata_传输包管理_成功删除%d", DeleteServiceHelper.delete("ricc_datapacket", null)));
            //4.在线传输任务
            logger.info(String.format("4.ricc_cleardata_在线传输任务_成功删除%d", DeleteServiceHelper.delete("ricc_transfertask", null)));
            //5.日志管理
            logger.info(String.format("5.ricc_cleardata_日志管理_成功删除%d", DeleteServiceHelper.delete("ricc_log", null)));
            //6.初始化记录表清空
            logger.info(String.format("6.ricc_cleardata_初始化记录表清空成功%d", DeleteServiceHelper.delete("ricc_initcheck", null)));
            //7, 同步方案配置数据清空
            logger.info(String.format("7.ricc_clearbddata_同步方案配置_成功删除%d", DeleteServiceHelper.delete("ricc_schemeconfig", null)));
            //8, 基础数据日志清空
            logger.info(String.format("8.ricc_clearbddata_日志管理_成功删除%d", DeleteServiceHelper.delete("ricc_basedata_log", null)));
            //9, 基础数据项清空
            logger.info(String.format("9.ricc_clearbddata_基础数据项方案_成功删除%d", deleteBdItemSchemeEntry(RICC_BASEDATA_ITEM, "ricc_schemeentry")));
            //10, 基础配置项清空
            logger.info(String.format("10.ricc_clearbddata_基础配置项方案_成功删除%d", deleteBdItemSchemeEntry("ricc_configitems", "ricc_schemeentry")));
            //11, 基础数据同步日志清空
            logger.info(String.format("11.ricc_clearbddata_基础数据同步日志_成功删除%d", DeleteServiceHelper.delete("ricc_bdsync_log", null)));

            //12, 非预置打包方案清空
            QFilter batchPackSchemeDel = new QFilter("ispreset", "=", false);
            // Only pack schemes with ispreset false are removed; preset schemes survive the clear.
            logger.info(String.format("12.ricc_packscheme_非预置批量打包方案_成功删除%d", DeleteServiceHelper.delete("ricc_packscheme", batchPackSchemeDel.toArray())));

            //13, 数据对比报告清理
            logger.info(String.format("13.ricc_clear_batchdatacompare_rpt_数据对比报告_成功删除%d", DeleteServiceHelper.delete("ricc_datacompare_rpt", null)));

            //14, 数据对比方案清理
            logger.info(String.format("14.ricc_clear_batchdatacompare_plan_数据对比方案_成功删除%d", DeleteServiceHelper.delete("ricc_datacompare_plan", null)));

            //15，  禁用第三方应用 ricc
            DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle("openapi_3rdapps", "id,enable", new QFilter("number", "=", "ricc").toArray());
            // If no app with number ricc exists, or its enable value is not "1", no disable
            // operation is run.
            if (thirdApp != null) {
                String enable = thirdApp.getString("enable");
                if ("1".equals(enable)) {
                    OperationResult result = OperationServiceHelper.executeOperate("disable", "openapi_3rdapps", new Object[]{thirdApp.get("id")}, OperateOption.create());
                    // A failed disable throws inside the try, so the catch below rolls back every
                    // delete made earlier in this transaction.
                    if (!result.isSuccess()) { throw new RiccBizException(String.format(ResManager.loadKDString("ricc第三方应用禁用失败：%1$s%2$s", "ConfigDataClearOp_2", "sys-ricc-platform", new Object[0]), result.getAllErrorOrValidateInfo(),
                            result.getValidateResult()));
                    }
                }
            }

        } catch (Exception e) {
            // The rollback is marked before rethrowing, and the finally block closes the handle on
            // both the success path and the failure path.
            handler.markRollback();
            // The original exception is kept as the cause, so its detail is still available to the
            // caller's log line.
            throw new RiccBizException(e.getMessage(),e);
        } finally {
            handler.close();
        }
        //16，删除集成平台的所有数据连接的关联
        boolean success = SysParaUtil.iscLinkDelete();
        // This call sits outside the transaction, so a rollback above never reaches it, and the
        // method does not act on a false result.
        logger.info("4.ricc_clearbddata_集成连接与数据源_去掉关联%s",String.valueOf(success));
    }

    /**
     * 同步方案引用删除
     * @param itemType 业务数据项类型
     * @param entryEntity 方案分录
     */
    private int deleteBdItemSchemeEntry(String itemType,String entryEntity){
        // Every primary key of the given item type is fetched with no filter, and then the full
        // objects are loaded so their entry collections can be edited.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(itemType, null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(itemType));
        for (DynamicObject bdItem : bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection(entryEntity);
            // The entries are cleared in memory and are only persisted by the single save below.
            schemeEntry.clear();
        }
        // The count is the number of items saved, not entries removed: for example, 5 items
        // holding 3 entries each return 5.
        return SaveServiceHelper.save(bdItems).length;
    }

}
