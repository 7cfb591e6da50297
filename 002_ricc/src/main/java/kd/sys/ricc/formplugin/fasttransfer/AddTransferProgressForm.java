/*
 * Runs the progress dialog for the background job that adds selected data to a transfer packet.
 * buildJobFormInfo passes the dialog's custom parameters to ScheduleUtil, which creates a job that
 * runs AddTransferTask. On each progress refresh, showDetails reads the task's custom data and
 * updates the total and completed counts, the description and the transfer status. showComplete
 * stops the bar, picks the failure message, failed panel or success panel, and clears the app
 * cache entry. The view-log link reads the packet log id from the same task custom data.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.fasttransfer.AddTransferTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * <p>
 * 添加到传输包进度页面
 * </p>
 */
public class AddTransferProgressForm extends AbstractProgressFormPlugin {

    public static final String VIEWLOG_LINK = "viewloglink";
    public static final String LABEL_TOTAL = "total";                               // 数据总行数
    public static final String LABEL_COMPLETE = "complete";                         // 已完成数据
    // 界面Panel
    public static final String SUCCESS_PANEL = "successpanel";
    public static final String FAILED_PANEL = "failedpanel";
    public static final String SYNC_PANEL = "syncpanel";
    public static final String PACKET_LOG_ID = "packetLogId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册所需要的事件
        addClickListeners(VIEWLOG_LINK);
    }

    /**
     * 构建所需的 JobFormInfo 实体
     *
     * @return JobFormInfo 实体
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        // The opener, FastAddToPacketPlugin, puts the packet, the selected rows and the form id in
        // these parameters. The copy goes to the job, so the job's map is separate from the view's
        // own map.
        Map<String, Object> allParam = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(allParam);
        // 创建任务实体
        String taskName = ResManager.loadKDString("添加传输", "AddTransferProgressForm_0", "sys-ricc-platform");
        return ScheduleUtil.buildJobFormInfo(taskName, AddTransferTask.class.getName(), AddTransferTaskClick.class.getName(), this.getView(), params);
    }

    /**
     * 显示调度的参数信息
     *
     * @param taskInfo 任务调度实体
     */
    @Override
    public void showDetails(TaskInfo taskInfo) {
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        // Empty custom data means the task has written no progress yet, so the labels keep their
        // current text.
        if (data.isEmpty()) {
            return;
        }
        String totalVal = (String) data.get(LABEL_TOTAL);
        // A missing count is shown as "0", so both labels always get text.
        String total = totalVal != null ? totalVal : "0";
        String completeVal = (String) data.get(LABEL_COMPLETE);
        String complete = completeVal != null ? completeVal : "0";
        // 显示进度条主界面
        Label totalLabel = this.getControl(LABEL_TOTAL);
        totalLabel.setText(total);
        Label completeLabel = this.getControl(LABEL_COMPLETE);
        completeLabel.setText(complete);
        // 显示任务描述
        String desc = taskInfo.getDesc();
        if (!StringUtils.isEmpty(desc)) {
            getModel().setValue("desc", desc);
            this.getView().updateView("desc");
        }
        //显示传输状态
        String transferStatus = (String) data.get("transferstatus");
        // The transfer status is written only once the completed count equals the total, compared
        // as strings, such as "120" and "120". When both counts are missing, both default to "0"
        // and also count as equal.
        if (transferStatus != null &&
                StringUtils.equals(total, complete)) {
            this.getModel().setValue("transferstatus", transferStatus);
        }
    }

    /**
     * 进度完成
     *
     * @param taskInfo 任务调度实体
     * @param e        进度事件
     */
    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        this.stopBar();
        // The status is upper-cased, so the match does not depend on case. A failed task only
        // shows its failure reason, when one exists, and leaves the panels unchanged.
        if (StringUtils.equals("FAILED", taskInfo.getStatus().toUpperCase())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
        } else {
            // The task can end without the FAILED status but still record a failmessage in its
            // custom data. That case shows the failed panel; otherwise the success panel is shown
            // and the bar is set to 100.
            String failmessage = (String) taskData.get("failmessage");
            if (StringUtils.isNotBlank(failmessage)) {
                this.showPanel(FAILED_PANEL);
            } else {
                this.showPanel(SUCCESS_PANEL);
                e.setProgress(100);
            }
        }
        // The current app cache entry is removed in every branch once the task has ended.
        this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }

    /**
     * 显示指定的面板
     *
     * @param showPanel 显示的面板标识
     */
    private void showPanel(String showPanel) {
        // All three panels are hidden first, so only the one passed in stays visible.
        this.getView().setVisible(false, SUCCESS_PANEL, SYNC_PANEL, FAILED_PANEL);
        this.getView().setVisible(true, showPanel);
        Map<String, Object> notHidden = new HashMap<>(1);
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata(showPanel, notHidden);
        // After completion, the cancel button's caption changes to the localized "close" text.
        String newName = ResManager.loadKDString("关闭", "AddTransferProgressForm_1", "sys-ricc-platform");
        this.modifyControlName("btncancel", newName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Runs after the base class handles the click; only the view-log link is handled here.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (VIEWLOG_LINK.equals(key)) {
            // 获取任务id
            String taskId = getTaskId();
            // The packet log id comes from the running task's custom data. If it is absent, the
            // click does nothing; otherwise the log opens modally with the argument "4" passed
            // through.
            Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
            Object packetLogId = data.get(PACKET_LOG_ID);
            if (packetLogId != null) {
                ShowParameterUtil.showLog(packetLogId, this.getView(), ShowType.Modal, "4");
            }
        }

    }
}
