// Stand-in of the host platform's API: the base of task classes; the host creates one by class
// name for a task and runs execute on the task's thread.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final String taskId = host.Schedule.currentTaskId();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public String getTaskId() {
        return taskId;
    }

    /** Writes progress, description and custom data into the task's TaskInfo. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        host.Schedule.feedback(taskId, progress, desc, customData);
    }
}
