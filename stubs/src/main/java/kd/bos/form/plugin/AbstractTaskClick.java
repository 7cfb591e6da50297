// Stand-in of the host platform's API: the click class of a job form; the host makes one for the
// job form, calls click when the task shows and complete when it has ended.
package kd.bos.form.plugin;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;

public abstract class AbstractTaskClick {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    protected AbstractTaskClick() {
        Object[] context = host.Schedule.currentClick();
        this.jobFormInfo = context == null ? null : (JobFormInfo) context[0];
        this.taskId = context == null ? null : (String) context[1];
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public abstract void click();

    public abstract void complete(TaskInfo taskInfo);
}
