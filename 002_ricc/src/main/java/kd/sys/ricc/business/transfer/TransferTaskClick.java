/*
 * Opens the transfer progress form for a running transfer task, using the base class's reopen and
 * log handling.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 传输包传输任务的进度界面显示，任务完成后弹出日志。
 */
public class TransferTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        // This message goes to the root page when the page that started the task is closed.
        showProgressForm(CommonConstant.RICC_TRANSFERPROGRESS, ResManager.loadKDString("发起传输任务的界面已关闭，无法再打开传输进度界面",
                "TransferTaskClick_0", "sys-ricc-platform", new Object[0]));
    }
}
