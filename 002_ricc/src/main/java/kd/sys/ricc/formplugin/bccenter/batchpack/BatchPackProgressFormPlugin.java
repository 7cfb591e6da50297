/*
 * Runs a batch packing job behind a progress form and settles what happens to the package it
 * builds. buildJobFormInfo passes the custom params plus the request context to BatchPacketTask.
 * showDetails copies the task's total and complete counts into labels. showComplete takes one of
 * three paths: a scheduler failure shows the reason; a failmsg from the task opens a modal confirm
 * form for the all-failed or part-failed case and caches the packet number; otherwise it shows the
 * success panel and returns the packet number to the parent. closedCallBack reads the confirm
 * form's answer and deletes or keeps the packet.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTask;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

public class BatchPackProgressFormPlugin extends AbstractProgressFormPlugin {
	private static final String KEY_TOTAL = "total";
	private static final String KEY_COMPLETE = "complete";
	private static final String LABEL_SUCCESSALL = "successall";
	private static final String PANEL_SUCCESSS = "successpanel";
	private static final String PANEL_SYNC = "addpanel";
	private static final String PANEL_FAIL = "failedpanel";
	private static final String KEY_CURRENTROW = "currentrow";
	
	/**
	 * These markers are looked for by substring in the confirm form's return data.
	 */
	private static final String SAVE = "save";
	private static final String DISCARD = "discard";
	
	/**
	 * Keys in the task's custom data that showComplete reads.
	 */
	private static final String FAIL_MSG="failmsg";
	private static final String PACKET_NUMBER = "packetNumber";
	private static final String SUCCESS_COUNT= "successCount";
	/**
	 * Passed to the confirm form as failKey to tell it which failure case it is showing.
	 */
	private static final String ALL_FAILED= "all_failed";
	private static final String PART_FAILED= "part_failed";
	/**
	 * Action id that routes the confirm form's close back to closedCallBack.
	 */
	private static final String MSG_CONFIRM_ACTION="showConfirmMsg";
	
	@Override
	public JobFormInfo buildJobFormInfo() {		
		Map<String, Object>  allParam = this.getView().getFormShowParameter().getCustomParams();
		// A copy of the custom params, so adding requestcontext leaves the original map unchanged.
		Map<String, Object> params = new HashMap<String, Object>(allParam);
		params.put("requestcontext", RequestContext.get());
		 return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "BatchPackProgressFormPlugin_0", "sys-ricc-platform", new Object[0]),BatchPacketTask.class.getName(), BatchPacketTaskClick.class.getName(),this.getView(),params);

	}

	@Override
	public void showDetails(TaskInfo taskInfo) {
		Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
		if(data.size()<=0) {
			return;
		}
		Object totalVal = data.get(KEY_TOTAL);
		// total is parsed from its string form, so it may be stored as a number or a string;
		// complete must be a String or the cast throws.
		int totalCount = totalVal != null ? Integer.parseInt(totalVal+"") : 0;
		String competeVal = (String)data.get(KEY_COMPLETE);
		int completeCount = competeVal != null ? Integer.parseInt(competeVal) : 0;
		Label totalLabel = (Label) this.getControl(KEY_TOTAL);
		 totalLabel.setText(String.valueOf(totalCount));
		Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
		 completeLabel.setText(String.valueOf(completeCount));
		Label currentrowLabel = (Label) this.getControl(KEY_CURRENTROW);
		// The current row is complete + 1, capped at total: total 10 with complete 10 shows 10.
		int currentrowCount = completeCount +1;
		if(currentrowCount > totalCount) {
			currentrowCount=totalCount;	
		}
		currentrowLabel.setText(String.valueOf(currentrowCount));
		if(totalCount == completeCount) {
			Label titleLabel = (Label) this.getControl("title");
			titleLabel.setText(taskInfo.getDesc());
		}
		
	}
	
	@Override
	public void showComplete(TaskInfo taskInfo,ProgressEvent e) {
		Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
		if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			if(StringUtils.isNotBlank(taskInfo.getFailureReason())) {
				this.getView().showMessage(taskInfo.getFailureReason());
			}
			this.stopBar();
			return;
		}else {
			String failMessage = (String)taskData.get(FAIL_MSG);
			// A non-blank failmsg marks a task that finished with failed items; total and
			// successCount must then be stored as Integer values for the casts to succeed.
			if(failMessage!=null && StringUtils.isNotBlank(failMessage)) {
				int total =(int) taskData.get(KEY_TOTAL);
				int successCount =(int) taskData.get(SUCCESS_COUNT);
				String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
				Object logId = taskData.get("logId");
				// The packet number goes into both caches; this page's copy is the one
				// closedCallBack reads to delete or keep the packet.
				this.getView().getParentView().getPageCache().put(PACKET_NUMBER,packetNumber);
				this.getPageCache().put(PACKET_NUMBER,packetNumber);
				// A successCount of 0 or less is the all-failed case; otherwise the message
				// reports the counts, e.g. total 8 and successCount 5 gives 5 succeeded and 3
				// failed.
				if(successCount <=0) {				
					String msg = ResManager.loadKDString("批量打包任务执行全部失败，异常信息如下：","BatchPackProgressFormPlugin_1", "sys-ricc-platform", new Object[0]);
					showExportConfirmForm(this.getView(), logId,ALL_FAILED,msg);
				}else {				
					String msg = String.format(ResManager.loadKDString("传输包%1$s部分配置项打包失败（成功%2$d项，失败%3$d项），是否保留当前传输包？点击详情查看失败原因", "BatchPackProgressFormPlugin_2", "sys-ricc-platform", new Object[0]),packetNumber,
							successCount,(total-successCount));
					showExportConfirmForm(this.getView(), logId,PART_FAILED,msg);
				}
				// The bar is finished here, but the form is not closed until the confirm form
				// returns.
				e.setProgress(100);
				this.stopBar();
				return ;
			}
		}
		Label success = (Label) this.getControl(LABEL_SUCCESSALL);
		success.setText((taskData.get(KEY_COMPLETE))+"");
		this.getView().setVisible(Boolean.TRUE, PANEL_SUCCESSS);
		this.getView().setVisible(Boolean.FALSE, PANEL_SYNC,PANEL_FAIL);
		Map<String, Object> notHidden =new HashMap<>(1);
		notHidden.put("gr",1);
		this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
		String  newName = ResManager.loadKDString("关闭", "BatchPackProgressFormPlugin_3", "sys-ricc-platform", new Object[0]);
		this.modifyControlName("btncancel", newName);
		e.setProgress(100);
		this.stopBar();
		// Only the success path clears the app cache entry.
		getCurrentAppCache().remove(getCurrentAppCacheKey());
		// The parent receives the packet number both in its page cache and as return data.
		this.getView().getParentView().getPageCache().put(PACKET_NUMBER, String.valueOf(taskData.get(PACKET_NUMBER)));
		this.getView().returnDataToParent( String.valueOf(taskData.get(PACKET_NUMBER)));
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent callBack) {
		super.closedCallBack(callBack);
		String callBackId = callBack.getActionId();
		String packetNumber = this.getPageCache().get(PACKET_NUMBER);
		if(MSG_CONFIRM_ACTION.equals(callBackId))
		{
			// Without a cached packet number there is nothing to delete or keep, and the form is
			// left open.
			if(StringUtils.isEmpty(packetNumber)) {
				return;
			}
			String result =(String) callBack.getReturnData();
			// Matching uses contains and discard is checked first, so a result holding both words
			// deletes the packet.
			if(result!=null && result.contains(DISCARD))
			{
			// Deletes the ricc_datapacket record whose number matches, then sends the parent the
			// discard marker instead of a number.
			DeleteServiceHelper.delete("ricc_datapacket",new QFilter("number", "=", packetNumber).toArray());
			this.getView().returnDataToParent(DISCARD);
			}else if(result!=null && result.contains(SAVE))
			{
				this.getView().returnDataToParent(packetNumber);
			}
			// The progress form closes after any answer, including a null one that neither deletes
			// the packet nor returns data.
			this.getView().close();
		}
	}
	
	/**
	 * Opens ricc_onekeypackconfirm as a modal with the failure kind, message and log id; its close
	 * comes back through MSG_CONFIRM_ACTION.
	 */
	private void showExportConfirmForm(IFormView view, Object logId,String failKey,String msg) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ricc_onekeypackconfirm");
		showParameter.setCustomParam("failKey", failKey);
		showParameter.setCustomParam("msg", msg);
		showParameter.setCustomParam("logId", logId);
		showParameter.setAppId("ricc");
		showParameter.setCloseCallBack(new CloseCallBack(this, MSG_CONFIRM_ACTION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

}
