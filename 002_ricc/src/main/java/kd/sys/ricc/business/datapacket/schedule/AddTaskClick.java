/*
 * Opens the add-to-transfer-packet progress form through showProgressForm. It passes the form key
 * and a localized message meant for when the form that started the task has been closed.
 */
package kd.sys.ricc.business.datapacket.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 添加到传输包任务的进度界面显示，任务完成后弹出日志。
 */
public class AddTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        showProgressForm(CommonConstant.RICC_ADDPACKETPROGRESS, ResManager.loadKDString("发起添加到传输包任务的界面已关闭，无法再打开添加进度界面",
                "AddTaskClick_0", "sys-ricc-platform", new Object[0]));
    }
}
