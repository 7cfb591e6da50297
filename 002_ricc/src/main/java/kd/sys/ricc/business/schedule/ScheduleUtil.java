/*
 * Helpers for running realtime background jobs and reporting their progress. buildJobFormInfo gets
 * a JobInfo from getJobInfo, filled from the current request context, and wraps it for the job
 * form, taking routing and parameters from the calling view when one is given. Task custom data is
 * read back as a map parsed from the task's JSON data. The progress helpers forward to an
 * AddPacketProgress and skip it when it is null, and getDynamicSleepSecond grows a wait time one
 * step per call.
 */
package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.common.util.StringUtils;

public class ScheduleUtil {
    private ScheduleUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * view may be null; in that case the job gets no app id, and the form gets no parent page and
     * no custom parameters.
     */
    public static JobFormInfo buildJobFormInfo(String jobName, String taskClassName, String clickClassName,
            IFormView view, Map<String, Object> params) {
        String routeAppId = "";
        if (view != null) {
            routeAppId = view.getFormShowParameter().getServiceAppId();
        }
        JobInfo jobInfo = getJobInfo(jobName, taskClassName, routeAppId, params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setCanBackground(true);
        if (view != null) {
            jobFormInfo.setParentPageId(view.getPageId());
            FormShowParameter showParams = view.getFormShowParameter();
            jobFormInfo.setParentPageId(showParams.getParentPageId());
            jobFormInfo.getParams().putAll(showParams.getCustomParams());
        }
        return jobFormInfo;
    }

    /**
     * jobName goes through ResManager.loadKDString before it becomes the job name. User, org and
     * language come from the current request, and an empty serviceAppId leaves the app id unset.
     */
    public static JobInfo getJobInfo(String jobName, String taskClassName, String serviceAppId,
            Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString(jobName, "bos-ricc-common-job",
                "sys-ricc-platform"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        if (!StringUtils.isEmpty(serviceAppId)) {
            jobInfo.setAppId(serviceAppId);
        }
        return jobInfo;
    }

    public static Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        // 任务里面的数据，单实例的自定义参数
        String strData = taskInfo.getData();
        // Blank data yields a new empty map rather than null, so callers can read from it without
        // a null check.
        if(StringUtils.isBlank(strData)) {
        	return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(strData, Map.class);
    }
    
    public static Map<String, Object> getTaskCustData(String taskId) {
    	// 任务里面的数据，单实例的自定义参数
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        return getTaskCustData(taskInfo);
    }
    
    /**
     * Reports one step as text. The logger is optional, but nothing is logged when the progress
     * object is null.
     */
    public static void buildAddPacketProgressDesc(AddPacketProgress addPacketProgress,Log logger, String desc) {
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.feedbackProgress(desc);
        if(logger != null) {
        	logger.info(desc);
        }
    }

    /**
     * Throttles reports by total size. The last step is always sent; otherwise every 100th step is
     * sent for 1000 or more items, every 10th for 11 to 999, and every step for 10 or fewer. For
     * example, with a total of 250, complete 30 is sent and 35 is skipped; with 1000, both 900 and
     * 1000 are sent.
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress == null) {
            return;
        }
        if (total == complete) {
            addPacketProgress.feedbackProgress(total, complete);
        } else if (total >= 1000) {
            if (complete % 100 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
            }
        } else if (total > 10 && total < 1000) {
            if (complete % 10 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
            }
        } else {
            addPacketProgress.feedbackProgress(total, complete);
        }
    }

    public static void addPacketProgressComplete(AddPacketProgress addPacketProgress) {
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.complete();
    }

    /**
     * Passes the percentage, text and custom data through in one report, with no throttling.
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int progress,String desc,Map<String, Object> custData) {
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.feedbackProgress(progress, desc,custData);
    }

    /**
     * Returns maxSecond once beginSecond reaches it; otherwise grows the value by 30% with integer
     * division. So 10 gives 13 and 4 gives 5, but 3 or less stays the same (39/10 = 3). The result
     * can pass maxSecond, as 9 with a max of 10 gives 11.
     */
    public static int getDynamicSleepSecond(int beginSecond,int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        }
        return (beginSecond * 13) / 10;
    }

}
