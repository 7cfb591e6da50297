/*
 * Upgrade hook that deletes schedule job form rows for ricc tasks from the last three days. It
 * collects the task ids of job forms in Create status from T_SCH_JOBFORM on the basedata route,
 * and the task ids in T_RICC_LOG on the sys route, both from midnight three days ago. The ids
 * present in both lists are deleted from T_SCH_JOBFORM. The shown code never marks the result as
 * failed, and database errors are not caught here, so they propagate to the caller.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFromStatus;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeRiccScheduleDataServiceImpl  implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeRiccScheduleDataServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc后台调度浮动球历史数据升级开始", "UpgradeRiccScheduleDataServiceImpl_0", "sys-ricc-platform", new Object[0]));

        List<String> unCheckTaskIds = getSchSystemUnCheckTaskIds();
        List<String> packetLogTaskIds = getPacketLogTaskIds();
        // retainAll keeps the log ids that also appear among the Create-status ids, including
        // repeats; log [a,b,b,c] and job forms [b,c,d] give [b,b,c].
        packetLogTaskIds.retainAll(unCheckTaskIds);

        // An empty intersection skips the DELETE, which also avoids an empty "in ()" clause.
        if (!packetLogTaskIds.isEmpty()) {
            // 每个任务ID对应一个参数占位符
            StringBuilder ids = new StringBuilder();
            for (String packetLogTaskId : packetLogTaskIds) {
                ids.append('?').append(',');
            }
            // The trailing comma is removed, so three ids give "?,?,?".
            ids.deleteCharAt(ids.length() - 1);
            String sql = "DELETE FROM T_SCH_JOBFORM WHERE FTASKID in (" + ids + ")";
            // The ids are bound as parameters in list order, matching the placeholders one for
            // one.
            DB.execute(DBRoute.basedata, sql, packetLogTaskIds.toArray());
        }

        String msgTpl = ResManager.loadKDString("\nricc后台调度浮动球历史数据升级结束，处理taskid：[%s]", "UpgradeRiccScheduleDataServiceImpl_1", "sys-ricc-platform", new Object[0]);
        // The log lists the task ids that were sent to the DELETE, or an empty list when nothing
        // was deleted.
        msg.append(String.format(msgTpl, packetLogTaskIds));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

    private List<String> getSchSystemUnCheckTaskIds() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is midnight, local time, three days back; a run at 15:20 on the 10th gives
        // the 7th at 00:00:00.000.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String sql = "SELECT A.FTASKID  FTASKID FROM T_SCH_JOBFORM A WHERE A.FSTATUS = ? and A.FCREATETIME >= ?";
        SqlParameter[] params = new SqlParameter[2];
        // Only job forms still in Create status are candidates.
        params[0] = new SqlParameter(":FSTATUS", Types.VARCHAR, JobFromStatus.Create.getValue());
        params[1] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, calendar.getTime());
        List<String> ids = DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> ret = new ArrayList<String>(6);
            while(rs.next()) {
                String taskId = rs.getString("FTASKID");
                ret.add(taskId);
            }
            return ret;
        });
        return ids;
    }

    private List<String> getPacketLogTaskIds() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String sql = "SELECT FTASKID FROM T_RICC_LOG WHERE FOPTIME >= ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":foptime", Types.TIMESTAMP, calendar.getTime());
        // The log table is queried on the sys route, unlike the job form table, so the two id
        // lists come from separate queries and are matched in memory.
        List<String> ids = DB.query(DBRoute.of("sys"), sql, params, rs -> {
            List<String> ret = new ArrayList<String>(6);
            while(rs.next()) {
                String taskId = rs.getString("FTASKID");
                ret.add(taskId);
            }
            return ret;
        });
        return ids;
    }
}
