/*
 * Upgrade hook that runs a bundled SQL script on the sys route when T_RICC_SCHEMECONENTRY holds
 * the row with a fixed FID. When that row is absent, nothing is changed and the log says so. If
 * the script reports failure, the result is marked as failed and its error info carries the
 * request trace id. Every branch appends to a single log message, which ends with a closing line.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.SqlImportUtil;

public class UpgradeScAddItemEntryServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc集成同步设置增加分录开始升级", "UpgradeScAddItemEntryServiceImpl_0", "sys-ricc-platform", new Object[0]));
        String sql = "SELECT FID FROM T_RICC_SCHEMECONENTRY WHERE FID = ?";
        // The handler returns true when at least one row matches the fixed FID.
        boolean  schemeConfigEntryIsExist = DB.query(DBRoute.of("sys"), sql, new Object[]{1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });

        if (schemeConfigEntryIsExist) {
            // The script is loaded by its resource path, and the boolean result decides success or
            // failure.
            boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemecon_addentry_preins.sql", DBRoute.of("sys"));
            if (!success) {
                upgradeResult.setSuccess(false);
                // The trace id of the current request lets the failed script run be found in the
                // monitor logs.
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: [%s],请查询monitor日志分析详情", "UpgradeScAddItemEntryServiceImpl_1", "sys-ricc-platform", new Object[0]), traceId));
            }else {
                msg.append(ResManager.loadKDString("\n \u6570\u636e\u5347\u7ea7\u6210\u529f", "UpgradeScAddItemEntryServiceImpl_2", "sys-ricc-platform", new Object[0]));
            }
        } else {
            // A missing row is not an error, and the result stays successful.
            msg.append(ResManager.loadKDString("\n同步方案分录数据为空，不需要升级处理", "UpgradeScAddItemEntryServiceImpl_3", "sys-ricc-platform", new Object[0]));
        }
        // The closing line is appended in every branch.
        msg.append(ResManager.loadKDString("\nricc集成同步设置增加分录升级结束", "UpgradeScAddItemEntryServiceImpl_4", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

}
