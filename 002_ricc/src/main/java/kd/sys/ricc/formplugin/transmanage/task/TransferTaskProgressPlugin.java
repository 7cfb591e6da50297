/*
 * Shows the progress of the background job that transfers packets, and tells the user when the
 * transfer has finished. buildJobFormInfo builds the job from the form's custom parameters, with
 * PacketFastTransferTask as the task and TransferTaskClick as the click handler. Each time
 * showDetails receives task info, it reads the JSON progress counts in the task data. When the
 * task has completed, every counted packet has been sent and the form was opened in "transfer"
 * mode, it shows a success notification.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.transfer.PacketFastTransferTask;
import kd.sys.ricc.business.transfer.TransferTaskClick;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

/**
 * 传输任务进度表单插件
 *
 */
public class TransferTaskProgressPlugin extends CommonPacketProgressFormPlugin {

    /**
     * Key of the custom parameter that holds the transfer type; the success notification appears
     * only when its value is "transfer".
     */
    private static final String TRANSFER_TYPE = "transfertype";
    /** 总数 */
    public static final String TOTAL = "total";
    /** 已传输数 */
    public static final String COMPLETESDP = "completesdp";

    @Override
    public JobFormInfo buildJobFormInfo() {
        // When the custom parameter check fails, the method returns null and no job form is built.
        if (!this.checkCustParams()) {
            return null;
        }
        // The parameters are copied into a new HashMap, so the job gets its own map.
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("传输传输包", "TransferTaskProgressPlugin_0", "sys-ricc-platform", new Object[0])
                , PacketFastTransferTask.class.getName()
                , TransferTaskClick.class.getName()
                , getView()
                , params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        super.showDetails(taskInfo);
        String strData = taskInfo.getData();
        // Blank task data means no counts have been reported yet, so only the base details are
        // shown.
        if (StringUtils.isBlank(strData)) {
            return;
        }
        // 格式数据: {"total" : "2", "completesdp" : "1"}
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);

        String totalVal = (String) data.get(TOTAL);
        // A missing key counts as 0, while a present value must be a digit string or parseInt
        // throws.
        int totalCount = (totalVal != null) ? Integer.parseInt(totalVal) : 0;
        String completeSdp = (String) data.get(COMPLETESDP);
        int completeSdpCount = (completeSdp != null) ? Integer.parseInt(completeSdp) : 0;
        String status = taskInfo.getStatus();

        /*
         * 1.总数不为0; 且组数据包对应传输包的传输数量与总数相等;
         * 2.传输类型为传输
         * 3.任务状态为已完成
         * 1,2,3表示传输包全部传输成功,设置通知
         */
        String transferType = (String) getView().getFormShowParameter().getCustomParam(TRANSFER_TYPE);
        // For total "2" and completesdp "2", isEnd is true; with completesdp "0", isEnd is false,
        // whatever the total is.
        boolean isEnd = (completeSdpCount != 0) && (totalCount == completeSdpCount);
        if (isEnd && StringUtils.equals(status, "COMPLETED") && "transfer".equals(transferType)) {
            String msg = ResManager.loadKDString("在线传输成功，请在目标数据中心【实施配置中心】-【传输管理】-【传输包管理】中进行同步操作完成配置迁移", "TransferTaskProgressPlugin_1", "sys-ricc-platform", new Object[0]);
            getView().showSuccessNotification(msg, 15000);
        }
    }

}
