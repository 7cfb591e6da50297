// Stand-in of the host platform's API: dispatches jobs to the host's scheduler and reads their tasks.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return host.Schedule.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return host.Schedule.poll(taskId);
    }
}
