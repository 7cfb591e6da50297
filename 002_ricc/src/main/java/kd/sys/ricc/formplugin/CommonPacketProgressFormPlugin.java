/*
 * Base for the progress screens that transfer or sync the selected data packets. Subclasses call
 * checkCustParams before building their job. While the job runs, showDetails copies the task
 * description and the total and completed counts from the task's custom data into labels. On
 * completion, showComplete stops the bar and reports the outcome. It then renames the cancel
 * button to Close and drops this screen's entry from the app cache.
 */
package kd.sys.ricc.formplugin;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.ScheduleConstant;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 传输包处理（传输、同步）进度界面插件基类：参数为选中的传输包，显示任务描述及处理数量
 */
public abstract class CommonPacketProgressFormPlugin extends AbstractProgressFormPlugin {

    private static final String KEY_TITLE = "title";

    private static final String KEY_TOTAL = "total";

    private static final String KEY_COMPLETE = "complete";

    private static final String KEY_COMPLETE_SDP = "completesdp";

    private static final String KEY_SELECT_ROWS = "selectRows";

    /**
     * 校验界面参数：必须有选中的传输包
     *
     * @return 参数是否正确
     */
    protected boolean checkCustParams() {
        Object selectRows = this.getView().getFormShowParameter().getCustomParam(KEY_SELECT_ROWS);
        // A missing or blank selectRows parameter means there are no packets to process. The user
        // is asked to reopen the form, and false lets the caller skip starting the job.
        if (StringUtils.isBlank(selectRows)) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数异常，请重新打开表单!", "CommonPacketProgressFormPlugin_0", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        // The title label is replaced only by a non-empty description, so an empty one leaves the
        // form's own title in place.
        String desc = taskInfo.getDesc();
        if (StringUtils.isNotEmpty(desc)) {
            Label titleLabel = this.getControl(KEY_TITLE);
            titleLabel.setText(desc);
        }
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        Object total = data.get(KEY_TOTAL);
        // The completed count is read from the completesdp key of the custom data but is shown in
        // the label keyed complete.
        Object complete = data.get(KEY_COMPLETE_SDP);
        if (total != null) {
            Label totalLabel = this.getControl(KEY_TOTAL);
            totalLabel.setText(String.valueOf(total));
        }
        if (complete != null) {
            Label completeLabel = this.getControl(KEY_COMPLETE);
            completeLabel.setText(String.valueOf(complete));
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        this.stopBar();
        // The status is compared case-insensitively. A failed task with a blank failure reason
        // shows no message at all.
        if ("FAILED".equalsIgnoreCase(taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
        } else {
            // A task that did not fail can still carry a fail message in its custom data. In that
            // case an error notification is shown and the bar is not set to 100.
            Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
            String failMessage = (String) data.get(ScheduleConstant.FAILMESSAGE);
            if (StringUtils.isNotBlank(failMessage)) {
                this.getView().showErrorNotification(failMessage);
            } else {
                e.setProgress(100);
            }
        }
        this.modifyControlName("btncancel", ResManager.loadKDString("关闭", "CommonPacketProgressFormPlugin_1", "sys-ricc-platform", new Object[0]));
        // The cache entry is removed after every outcome, failed or not.
        this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }
}
