/*
 * Blocks the caller until a scheduled task ends. It polls with a pause that starts at
 * FIRST_SLEEP_MILLIS and is recomputed after each poll, with MAX_SLEEP_MILLIS passed as the cap.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 同步等待后台任务结束：轮询任务信息直到任务结束，每次轮询后回调 TaskIf。
 * 任务失败不抛异常，调用方在等待结束后自行查询任务状态。
 */
public class TaskHandler {

    private static final int FIRST_SLEEP_MILLIS = 500;

    private static final int MAX_SLEEP_MILLIS = 3000;

    private final String taskId;

    private final TaskIf taskIf;

    /**
     * @param taskId 任务id
     * @param taskIf 轮询回调，可为null
     */
    public TaskHandler(String taskId, TaskIf taskIf) {
        this.taskId = taskId;
        this.taskIf = taskIf;
    }

    /**
     * 等待任务结束
     */
    public void wait2End() {
        int sleepMillis = FIRST_SLEEP_MILLIS;
        while (true) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // An unknown task id has nothing to wait for.
            if (taskInfo == null) {
                return;
            }
            if (taskIf != null) {
                // The callback runs before the end check, so it also sees the final task state.
                taskIf.ifUpdate(taskInfo);
            }
            if (taskInfo.isTaskEnd()) {
                return;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is thrown, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
                throw new RiccBizException(String.format(ResManager.loadKDString("等待后台任务%s结束时被中断。",
                        "TaskHandler_0", "sys-ricc-platform", new Object[0]), taskId), e);
            }
            sleepMillis = ScheduleUtil.getDynamicSleepSecond(sleepMillis, MAX_SLEEP_MILLIS);
        }
    }
}
