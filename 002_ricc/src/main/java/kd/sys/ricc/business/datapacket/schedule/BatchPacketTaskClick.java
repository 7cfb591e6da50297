package kd.sys.ricc.business.datapacket.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;

/**
 * 批量打包任务的进度界面显示，任务完成后弹出日志。
 */
public class BatchPacketTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        showProgressForm("ricc_onekeypack", ResManager.loadKDString("发起批量打包任务的界面已关闭，无法再打开批量打包进度界面",
                "BatchPacketTaskClick_0", "sys-ricc-platform", new Object[0]));
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        // 弹出本任务的日志
        showTaskLogs(taskInfo);
    }
}
