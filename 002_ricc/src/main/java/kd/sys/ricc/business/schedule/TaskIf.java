package kd.sys.ricc.business.schedule;

import kd.bos.schedule.api.TaskInfo;

/**
 * 等待后台任务时，每次查询到任务信息后的回调
 */
public interface TaskIf {

    /**
     * @param taskInfo 最新的任务信息
     */
    void ifUpdate(TaskInfo taskInfo);
}
