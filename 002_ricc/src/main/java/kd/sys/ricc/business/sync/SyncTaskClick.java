/*
 * Shows the progress form for a running sync task and, when the task completes, opens its logs.
 * The first showProgress call opens the ricc_syncdataprogress form on the view that started the
 * task and records the form's page id. complete then opens, as a modal, the logs whose taskid
 * matches the finished task.
 */
package kd.sys.ricc.business.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * @Description 同步任务的进度界面显示，任务完成后弹出日志。
 */
public class SyncTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        // A new progress form is opened only when none is reported as already open.
        boolean isExist = isExistProgressForm();
        if (!isExist) {
            IFormView view = getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter("ricc_syncdataprogress");
                view.showForm(showParameter);
                setProgressPageId(showParameter.getPageId());
            } else {
                // If the starting view is gone, the message goes to the main view and no progress
                // form is opened.
                getMainView().showMessage(ResManager.loadKDString("启动同步任务的列表界面已关闭，无法再打开同步进度界面",
                        "SyncTaskClick_0", "bos-ricc"));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        // 弹出日志窗口
        IFormView view = this.getShowFormView();
        // Logs are matched on the task's id in their taskid field.
        QFilter qFilter = new QFilter("taskid", "=", taskInfo.getId());
        ShowParameterUtil.showLogs(view, qFilter, ShowType.Modal);
    }
}
