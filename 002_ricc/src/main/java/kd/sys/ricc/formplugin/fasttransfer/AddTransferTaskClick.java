/*
 * Opens the add-transfer progress form for a running task. It passes the message to show when the
 * screen that started the task has already closed.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.constant.FormIdConstant;

/**
 * 添加传输任务的进度界面显示，任务完成后弹出日志。
 */
public class AddTransferTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        showProgressForm(FormIdConstant.RICC_ADDTRANSFERPROGRESS, ResManager.loadKDString("发起添加传输任务的界面已关闭，无法再打开添加传输进度界面",
                "AddTransferTaskClick_0", "sys-ricc-platform", new Object[0]));
    }
}
