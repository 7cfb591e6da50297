/*
 * Shows the list of data totals for each configuration item and manages their background recount.
 * On creation and after each "refresh" operation, the "tips" label is set from the newest
 * updatetime in ricc_datasummary. The "backupdate" operation asks for confirmation, and only a Yes
 * answer starts the schedule plan; confirmCallBack matches that answer to the box through a shared
 * callback id. "showlog" opens that plan's task log in a new tab, and clicking a row's count
 * hyperlink opens the configuration form for that row's number.
 */
package kd.sys.ricc.formplugin.datasummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datasummary.DataSummaryHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 数据总数展示表单插件
 */
public class DataSummaryListPlugin extends AbstractListPlugin {

    /**
     * Operation key that raises the confirmation for a full recount of all configuration item
     * totals.
     */
    private static final String BACK_UPDATE_OP = "backupdate";
    private static final String SHOW_LOG_OP = "showlog";
    /**
     * Callback id given to the confirm box in beforeDoOperation; confirmCallBack checks it so that
     * only this box can start the recount.
     */
    private static final String BACK_UPDATE_ACTION_ID = "back_update_action_id";

    @Override
    public void afterCreateNewData(EventObject e) {
        showLastUpdateTimeTips();
    }

    /**
     * 提示最后更新时间
     */
    private void showLastUpdateTimeTips() {
        // Sorting by updatetime descending with a limit of 1 returns at most the single newest
        // row, so the label shows the latest recount across all items.
        DynamicObjectCollection query = QueryServiceHelper.query("ricc_datasummary", "updatetime", null, "updatetime desc", 1);
        // With no summary rows yet there is no time to show, so the label is hidden rather than
        // left with stale text.
        if (query.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"tips"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"tips"});
            Label tips = getControl("tips");
            Date lastUpdateTime = ((DynamicObject) query.get(0)).getDate("updatetime");
            // HH gives 24-hour hours, so an evening time such as 21:05:03 is shown as 21:05:03
            // rather than 09:05:03.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateFormat = sdf.format(lastUpdateTime);
            tips.setText(String.format(ResManager.loadKDString("最后更新时间：%s", "DataSummaryListPlugin_5", "sys-ricc-platform"), dateFormat));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Re-reading after refresh picks up a newer updatetime written by a background recount
        // that finished while the list was open.
        if ("refresh".equals(operateKey)) {
            showLastUpdateTimeTips();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (StringUtils.equals(BACK_UPDATE_OP, key)) {
            // A running ricc_data_summary_task blocks a second start; the error is shown and the
            // confirmation is skipped.
            if (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
                getView().showErrorNotification(ResManager.loadKDString("后台配置数据统计更新任务正在执行，请点击查看日志查看具体执行情况。", "DataSummaryListPlugin_0", "sys-ricc-platform"));
                return;
            }

            // The recount is not started here; it runs only from confirmCallBack once the user
            // answers Yes.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BACK_UPDATE_ACTION_ID, this);
            getView().showConfirm(ResManager.loadKDString("该操作将重新更新所有基础配置项的数据总数，耗时较长，确认执行？", "DataSummaryListPlugin_4", "sys-ricc-platform"), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else if (StringUtils.equals(SHOW_LOG_OP, key)) {
            showTaskLogDetail();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && callBackId.equals(BACK_UPDATE_ACTION_ID)) {
            // This only triggers the plan; the message tells the user to check the log or refresh,
            // since the totals and the tips label change later.
            DataSummaryHelper.executeSchedulePlan();
            getView().showSuccessNotification(ResManager.loadKDString("执行成功，请稍后查看日志获取执行状态或者刷新页面获取执行结果。", "DataSummaryListPlugin_2", "sys-ricc-platform"));
        }
    }

    private void showTaskLogDetail() {
        // Only the first row of the plan's entryentity is used; its job id, number and name
        // identify the log to open.
        DynamicObject schedulePlan = DataSummaryHelper.getDataSummarySchedulePlan();
        String schedulePlanId = schedulePlan.getString("id");
        String planName = schedulePlan.getString("name");

        // Passed as the "rule" parameter and always empty.
        String planDesc = "";

        DynamicObjectCollection scheduleJobEntry = schedulePlan.getDynamicObjectCollection("entryentity");
        DynamicObject scheduleJob = scheduleJobEntry.get(0);

        String scheduleJobId = scheduleJob.getString("jobnumber.id");
        String scheduleJobNumber = scheduleJob.getString("jobnumber.number");
        String scheduleJobName = scheduleJob.getString("jobnumber.name");
        // Combining this list's page id with the job id and number keys the log page to both this
        // list and this job.
        String pageId = getView().getPageId() + "_" + scheduleJobId + "_" + scheduleJobNumber;

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("sch_tasklog_details");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("运行日志详情", "DataSummaryListPlugin_3", "sys-ricc-platform"));
        // The "number" parameter carries the job id, while the job number goes under "jobNumber".
        showParameter.setCustomParam("number", scheduleJobId);
        showParameter.setCustomParam("jobNumber", scheduleJobNumber);
        showParameter.setCustomParam("jobName", scheduleJobName);
        showParameter.setCustomParam("rule", planDesc);
        showParameter.setCustomParam("scheduleId", schedulePlanId);
        showParameter.setCustomParam("planName", planName);

        showParameter.setPageId(pageId);
        showParameter.setHasRight(true);

        getView().showForm(showParameter);
    }

    /**
     * 跳转至配置项单据
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String clickField = args.getFieldName();
        // The default hyperlink handling is cancelled for every field; only the count column gets
        // its own action below.
        args.setCancel(true);

        // The primary key of the currently selected row identifies which ricc_datasummary record
        // was clicked.
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();

        if ("count".equals(clickField)) {
            // The record is loaded to read its configuration item number, which ConfigItemHelper
            // uses to open that item's form from this view.
            DynamicObject dataSummary = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_datasummary");
            String configNumber = dataSummary.getString("number");
            ConfigItemHelper.openConfigFormByNumber(configNumber, getView(), false);
        }
    }
}
