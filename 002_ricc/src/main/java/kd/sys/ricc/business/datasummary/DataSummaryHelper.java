/*
 * Finds the scheduling plan whose entry job runs DataSummaryTask and dispatches that job to run at
 * once. getDataSummarySchedulePlan looks up the plan by the job's task class name and throws a
 * RiccBizException when none is found. executeSchedulePlan takes the plan's first job entry,
 * builds a JobInfo for DataSummaryTask from it, and sends it to the scheduler.
 */
package kd.sys.ricc.business.datasummary;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 配置数据统计的调度计划：计划中的作业执行 DataSummaryTask
 */
public class DataSummaryHelper {

    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String JOB_NUMBER = "jobnumber";

    private DataSummaryHelper() {
    }

    /**
     * 立即执行配置数据统计计划的作业
     */
    public static void executeSchedulePlan() {
        DynamicObject schedulePlan = getDataSummarySchedulePlan();
        // The plan needs at least one entry row; only the first row's job is run.
        DynamicObject job = schedulePlan.getDynamicObjectCollection(ENTRY_ENTITY).get(0).getDynamicObject(JOB_NUMBER);
        // The job info gets the job's name, the task class and app "ricc", with an empty parameter
        // map.
        JobInfo jobInfo = ScheduleUtil.getJobInfo(job.getString("name"), DataSummaryTask.class.getName(), "ricc", new HashMap<>(1));
        // The job id ties the run to the plan's job, so the plan's run log lists it.
        jobInfo.setId(job.getString("id"));
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 获取配置数据统计的调度计划：分录 entryentity 中作业（jobnumber）执行的是 DataSummaryTask 的计划
     */
    public static DynamicObject getDataSummarySchedulePlan() {
        QFilter filter = new QFilter(ENTRY_ENTITY + "." + JOB_NUMBER + ".taskclassname", "=", DataSummaryTask.class.getName());
        // At most one key is requested, so if several plans match, the first one returned is used.
        List<Object> planIds = QueryServiceHelper.queryPrimaryKeys(SCH_SCHEDULE, filter.toArray(), null, 1);
        if (planIds.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("未找到配置数据统计的调度计划，请联系管理员检查调度计划。", "DataSummaryHelper_0", "sys-ricc-platform", new Object[0]));
        }
        return BusinessDataServiceHelper.loadSingle(planIds.get(0), SCH_SCHEDULE);
    }
}
