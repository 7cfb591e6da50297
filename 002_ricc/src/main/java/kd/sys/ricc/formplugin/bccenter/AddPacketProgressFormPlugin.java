/*
 * Drives the progress form that adds data to a transfer package as a scheduled job.
 * buildJobFormInfo requires formId and parentPageId, copies the custom params, adds the request
 * context, page id and direct-add pack mode, and hands the job to ScheduleUtil with
 * AddDataPacketTask and AddTaskClick. While the job runs, showDetails copies the total and
 * complete counts from the task's custom data into labels. showComplete then shows the scheduler
 * failure reason, the error the task reported, or the success panel, and stops the bar in each
 * case.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

public class AddPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {
	/**
	 * Keys shared by the task's custom data map and the label controls that display those values.
	 */
	private static final String KEY_TOTAL = "total";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_CURRENTROW = "currentrow";
	private static final String LABEL_SUCCESSALL = "successall";
	/**
	 * showComplete shows the success panel and hides the add and failed panels.
	 */
	private static final String PANEL_SUCCESSS = "successpanel";
	private static final String PANEL_SYNC = "addpanel";
	private static final String PANEL_FALI = "failedpanel";
	
	@Override
	public void showDetails(TaskInfo taskInfo) {
		Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
		// An empty custom-data map leaves the labels as they are.
		if(data.size()<=0) {
			return;
		}
		// Counts arrive as strings; a missing key counts as 0, and a non-numeric string makes
		// parseInt throw.
		String totalVal = (String) data.get(KEY_TOTAL);
		int totalCount = totalVal != null ? Integer.parseInt(totalVal) : 0;
		String competeVal = (String)data.get(KEY_COMPLETE);
		int completeCount = competeVal != null ? Integer.parseInt(competeVal) : 0;
		Label totalLabel = (Label) this.getControl(KEY_TOTAL);
		 totalLabel.setText(String.valueOf(totalCount));
		Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
		 completeLabel.setText(String.valueOf(completeCount));
		Label currentrowLabel = (Label) this.getControl(KEY_CURRENTROW);
		// The row being worked on is one past the completed count, capped at total: total 5,
		// complete 3 shows row 4, and complete 5 shows 5 rather than 6.
		int currentrowCount = completeCount +1;
		if(currentrowCount > totalCount) {
			currentrowCount=totalCount;	
		}
		currentrowLabel.setText(String.valueOf(currentrowCount));
		// Once every row is complete, the title switches to the task description.
		if(totalCount == completeCount) {
			Label titleLabel = (Label) this.getControl("title");
			titleLabel.setText(taskInfo.getDesc());
		}

	}
	
	@Override
	public void showComplete(TaskInfo taskInfo,ProgressEvent e) {
		Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
		// A task that failed at the scheduler level shows its reason and stops the bar, without
		// the success panel.
		if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			if(StringUtils.isNotBlank(taskInfo.getFailureReason())) {
				this.getView().showMessage(taskInfo.getFailureReason());
			}
			this.stopBar();
			return;
		}else {
			// The task can end without a scheduler failure yet report its own error through fail
			// and failmessage; fail without a message falls through to the success display.
			Object failVal = taskData.get("fail");
			if(failVal!=null) {
				// The cast needs fail to be stored as a Boolean; any other type throws
				// ClassCastException.
				Boolean fail = (Boolean)failVal;
				String failmessage = (String)taskData.get("failmessage");
				if(fail && StringUtils.isNotBlank(failmessage)) {
					getView().showErrMessage(failmessage,ResManager.loadKDString("添加到传输包报错", "AddPacketProgressFormPlugin_0", "sys-ricc-platform", new Object[0]));
					Label titleLabel = (Label) this.getControl("title");
					titleLabel.setText(ResManager.loadKDString("添加到传输包出现错误，任务已失败，请关闭页面后重试。", "AddPacketProgressFormPlugin_1", "sys-ricc-platform", new Object[0]));
					String  newName = ResManager.loadKDString("关闭", "AddPacketProgressFormPlugin_4", "sys-ricc-platform", new Object[0]);
					// The cancel button is relabelled to close, since the job has already ended.
					this.modifyControlName("btncancel", newName);
					this.stopBar();
					return ;
				}
			}
		}
		Label success = (Label) this.getControl(LABEL_SUCCESSALL);
		// String concatenation shows a missing complete value as the text null.
		success.setText((taskData.get(KEY_COMPLETE))+"");
		this.getView().setVisible(Boolean.TRUE, PANEL_SUCCESSS);
		this.getView().setVisible(Boolean.FALSE, PANEL_SYNC,PANEL_FALI);
		Map<String, Object> notHidden =new HashMap<>(1);
		notHidden.put("gr",1);
		this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
		String  newName = ResManager.loadKDString("关闭", "AddPacketProgressFormPlugin_4", "sys-ricc-platform", new Object[0]);
		this.modifyControlName("btncancel", newName);
		// The bar is set to 100 before it is stopped, so its last frame is full.
		e.setProgress(100);
		this.stopBar();
		// The app cache entry is cleared only on this success path; both failure returns above
		// leave it in place.
		getCurrentAppCache().remove(getCurrentAppCacheKey());
	}
	

	@Override
	public JobFormInfo buildJobFormInfo() {
		// Without the required params, null is returned instead of a job.
		if(!checkCustParams()) {
			return null;
		}
		Map<String, Object>  allParam = this.getView().getFormShowParameter().getCustomParams();
		// The params are copied, so the keys added below do not change the show parameter's own
		// map.
		Map<String, Object> params = new HashMap<String, Object>(allParam);
		params.put("requestcontext", RequestContext.get());
		params.put("pageId", this.getView().getPageId());
		params.put("packmode", PackMode.ADD_DIRECTLY.getValue());
		 return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "AddPacketProgressFormPlugin_2", "sys-ricc-platform", new Object[0]),AddDataPacketTask.class.getName(), AddTaskClick.class.getName(),this.getView(),params);
	}
	
	private boolean checkCustParams() {
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// Both formId and parentPageId must be present; if either is missing, an error
		// notification is shown.
		if( map.get("formId")==null||map.get("parentPageId")==null)
		{
			this.getView().showErrorNotification(ResManager.loadKDString("参数异常，请重新打开表单!", "AddPacketProgressFormPlugin_3", "sys-ricc-platform", new Object[0]));
			return false;
		}
		return true;
	}
	
}
