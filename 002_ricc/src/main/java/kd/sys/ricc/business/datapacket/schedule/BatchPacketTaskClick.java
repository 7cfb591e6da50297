/*
 * Opens the batch packing progress form through showProgressForm. It passes the form key and a
 * localized message meant for when the form that started the batch has been closed.
 */
package kd.sys.ricc.business.datapacket.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 批量打包任务的进度界面显示，任务完成后弹出日志。
 */
public class BatchPacketTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        showProgressForm(CommonConstant.ONEKEYPACK_PORGTESS, ResManager.loadKDString("发起批量打包任务的界面已关闭，无法再打开批量打包进度界面",
                "BatchPacketTaskClick_0", "sys-ricc-platform", new Object[0]));
    }
}
