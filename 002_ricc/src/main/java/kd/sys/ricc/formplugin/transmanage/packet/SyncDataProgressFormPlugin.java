/*
 * Progress screen that starts the packet sync job and shows its progress through the inherited
 * base behaviour.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.business.sync.SyncTaskClick;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

/**
 * 传输包同步进度表单插件：发起同步任务并显示进度
 */
public class SyncDataProgressFormPlugin extends CommonPacketProgressFormPlugin {

    @Override
    public JobFormInfo buildJobFormInfo() {
        // Null means no job is built. checkCustParams has already shown the error.
        if (!this.checkCustParams()) {
            return null;
        }
        // The job receives a new HashMap holding the form's custom params, including the selected
        // rows. It runs SyncDataPacketTask, and SyncTaskClick handles clicks on the task.
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("同步传输包", "SyncDataProgressFormPlugin_0", "sys-ricc-platform")
                , SyncDataPacketTask.class.getName()
                , SyncTaskClick.class.getName()
                , getView()
                , new HashMap<>(getView().getFormShowParameter().getCustomParams()));
    }
}
