/*
 * Runs as an upgrade step that sets the initialisation status of one fixed sync scheme
 * configuration row in the sys database. It first checks that the row exists, and if it does not,
 * it returns a successful result with only a log message. Otherwise it runs a bundled SQL script,
 * reads the row's deploy and import flags, and writes either status 3 (also setting its entries'
 * task status to '3') or status 1. A failure in the script or in the final update marks the result
 * unsuccessful and puts the request trace id in the error text. The method still runs to the end
 * and returns the collected log.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SqlImportUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 同步方案配置历史数据升级，根据部署与导入状态更新初始化状态
 */
public class UpgradeSchemeConfigServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(UpgradeSchemeConfigServiceImpl.class);

    /**
     * The version, iteration, dbKey and sqlFileName arguments are not read; every query and update
     * goes to the fixed sys route.
     */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // The result starts as successful, and only the script-failure and update-failure branches
        // set it to false.
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc同步方案配置历史数据升级开始", "UpgradeSchemeConfigServiceImpl_0", "sys-ricc-platform", new Object[0]));
        //检查T_RICC_SCHEMECONFIG表是否存在 fid =1384008697021203456  的同步方案配置
        String sql = "SELECT FID FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        // The handler returns rs.next(), so the flag is true as soon as at least one row with the
        // fixed id is found.
        boolean schemeConfigFidIsExist = DB.query(DBRoute.of("sys"), sql, new Object[]{1384008697021203456L}, new ResultSetHandler<Boolean>() {
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
        // With no row there is nothing to upgrade, so the script and the update are both skipped
        // and the result stays successful.
        if (!schemeConfigFidIsExist) {
            //不存在
            msg.append(ResManager.loadKDString("\n同步方案配置数据为空，不需要升级处理", "UpgradeSchemeConfigServiceImpl_1", "sys-ricc-platform", new Object[0]));
            upgradeResult.setLog(msg.toString());
            return upgradeResult;
        }

        // The trace id is read once so that both possible error messages name the same request.
        String traceId = RequestContext.get().getTraceId();
        boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_preins.sql", DBRoute.of("sys"));
        // A failed script only records the error; the flag read and the status update below still
        // run.
        if (!success) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: [%s],请查询monitor日志分析详情", "UpgradeSchemeConfigServiceImpl_2", "sys-ricc-platform", new Object[0]), traceId));
        }

        String existSql = "SELECT fisdeployok, fisimported FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        // The handler returns null when no row matches; otherwise it returns a two-element list
        // whose order (deploy flag, then import flag) matches the indexes read below.
        List<Boolean> scheme = DB.query(DBRoute.of("sys"), existSql, new Object[]{1384008697021203456L}, new ResultSetHandler<List<Boolean>>() {
            public List<Boolean> handle(ResultSet rs) throws Exception {
                List<Boolean> list = null;
                if (rs.next()) {
                    list = new ArrayList<>();
                    list.add(rs.getBoolean("fisdeployok"));
                    list.add(rs.getBoolean("fisimported"));
                }
                return list;
            }
        });

        boolean isDeployOk = scheme.get(0);
        boolean isImported = scheme.get(1);
        // Only the checked configuration and, below, its own entries are updated.
        String updateInitStatusSql = "UPDATE T_RICC_SCHEMECONFIG SET FINITSTATUS = ? WHERE FID = ?;";
        // The status is passed as a string: "3" or "1".
        String targetInitStatus;
        // Only when the configuration is both deployed and imported is it treated as fully
        // initialised (status 3). In that case each of its entries' task status is also set to '3'
        // in the same batch.
        if (isDeployOk && isImported) {
            targetInitStatus = String.valueOf(3);
            String updateSubTaskStatusSql = "UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = '3' WHERE FID = ?;";
            // The two statements are joined into one string separated by ';', so the status and
            // the id bind to the first statement and the id again to the second.
            updateInitStatusSql = updateInitStatusSql.concat(updateSubTaskStatusSql);
            msg.append(ResManager.loadKDString("\n同步方案配置更新：设置为初始化完成，开始保存", "UpgradeSchemeConfigServiceImpl_3", "sys-ricc-platform", new Object[0]));
        } else {
            // Any other flag combination falls here, e.g. deployed but not imported gives status
            // "1" and leaves the entries untouched.
            targetInitStatus = String.valueOf(1);
            msg.append(ResManager.loadKDString("\n同步方案配置更新：设置为初始化未开始，开始保存", "UpgradeSchemeConfigServiceImpl_4", "sys-ricc-platform", new Object[0]));
        }

        try {
            // The parameter count must match the placeholders: three for the joined two-statement
            // SQL (status, id, id) and two for the single update (status, id).
            DB.execute(DBRoute.of("sys"), updateInitStatusSql, isDeployOk && isImported
                    ? new Object[]{targetInitStatus, SysParaUtil.SCHEME_CONFIG_PK, SysParaUtil.SCHEME_CONFIG_PK}
                    : new Object[]{targetInitStatus, SysParaUtil.SCHEME_CONFIG_PK});
        } catch (Exception e) {
            // The log gets the plain exception message and the stack trace, while the returned
            // error info carries the detailed text from CommonUtil.
            logger.error(String.format("升级同步方案配置数据保存时失败,tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()), e);
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据保存时失败, tracdid: [%1$s],异常信息：[%2$s]", "UpgradeSchemeConfigServiceImpl_5", "sys-ricc-platform", new Object[0]), traceId, CommonUtil.getExceptionDetailInfo(e)));
        }
        // The closing line is appended whether or not the update failed, so the log always ends
        // with it once the row exists.
        msg.append(ResManager.loadKDString("\nricc同步方案配置历史数据升级结束", "UpgradeSchemeConfigServiceImpl_6", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

}
