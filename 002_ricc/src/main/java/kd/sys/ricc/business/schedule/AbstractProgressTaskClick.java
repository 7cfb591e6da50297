/*
 * Reopens a task's progress form on click and shows the task's logs when it completes, keeping at
 * most one open progress page per task. The progress page id lives in the distributed cache under
 * a key scoped by tenant, account and task id. Until a page has written that key, the id passed in
 * the job parameters at dispatch is used instead. Views are looked up by page id in the current
 * session and count as closed when not found.
 */
package kd.sys.ricc.business.schedule;

import java.util.HashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractTaskClick;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.common.constant.ScheduleConstant;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 后台任务的点击处理基类：任务显示时（重新）打开进度界面，任务完成时由子类处理结果。
 * <p>
 * 进度界面的页面id按任务id记在缓存中；任务发起时进度界面把自己的页面id放在任务表单参数 ricc_progresspageid 中。
 */
public abstract class AbstractProgressTaskClick extends AbstractTaskClick {

    /**
     * 发起任务的进度界面页面id，放在任务表单参数中
     */
    public static final String PROGRESS_PAGE_ID = "ricc_progresspageid";

    private static final String PROGRESS_PAGE_KEY_PREFIX = "ricc_progresspage_";

    /**
     * 任务显示时平台调用：打开进度界面
     */
    public void click() {
        showProgress();
    }

    /**
     * 显示任务的进度界面
     */
    public abstract void showProgress();

    /**
     * 任务完成时平台调用：在发起任务的界面弹出本任务的日志
     *
     * @param taskInfo 任务信息
     */
    public void complete(TaskInfo taskInfo) {
        IFormView view = getShowFormView();
        if (view != null) {
            // Logs are filtered by this task's id and shown modally over the parent page; nothing
            // is shown when that page is closed.
            QFilter qFilter = new QFilter("taskid", "=", taskInfo.getId());
            ShowParameterUtil.showLogs(view, qFilter, ShowType.Modal);
        }
    }

    /**
     * 进度界面未打开时重新打开；发起任务的界面已关闭时在主界面提示
     *
     * @param formId        进度界面标识
     * @param closedMessage 发起任务的界面已关闭时的提示
     */
    protected void showProgressForm(String formId, String closedMessage) {
        // Only one progress form is opened per task.
        if (!isExistProgressForm()) {
            IFormView view = getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter(formId);
                view.showForm(showParameter);
                // Recording the page id lets the next isExistProgressForm call find this form, so
                // a later click does not open a second one.
                setProgressPageId(showParameter.getPageId());
            } else {
                // With the parent page closed the progress form cannot be shown, so only a message
                // goes to the root page, and only while that page is still open.
                IFormView mainView = getMainView();
                if (mainView != null) {
                    mainView.showMessage(closedMessage);
                }
            }
        }
    }

    /**
     * 任务的进度界面是否仍然打开
     */
    public boolean isExistProgressForm() {
        IFormView progressView = getView(getProgressPageId());
        return progressView != null;
    }

    /**
     * 打开进度界面的页面（发起任务的界面），已关闭时为null
     */
    public IFormView getShowFormView() {
        return getView(getJobFormInfo().getParentPageId());
    }

    /**
     * 主界面，已关闭时为null
     */
    public IFormView getMainView() {
        return getView(getJobFormInfo().getRootPageId());
    }

    /**
     * 重新打开进度界面的参数：沿用发起时的表单参数，并带上任务id，进度界面据此跟踪已有任务而不再发起新任务
     *
     * @param formId 进度界面标识
     */
    public FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parameters are copied into a new map, so setting the task id below leaves the job
        // form info's own params unchanged.
        showParameter.setCustomParams(new HashMap<>(getJobFormInfo().getParams()));
        // With this task id set, AbstractProgressFormPlugin.afterBindData follows the existing
        // task instead of dispatching a new one.
        showParameter.setCustomParam(ScheduleConstant.CACHEKEY_TASKID, getTaskId());
        return showParameter;
    }

    /**
     * 记录任务当前的进度界面
     */
    public void setProgressPageId(String pageId) {
        getCache().put(getProgressPageCacheKey(getTaskId()), pageId);
    }

    /**
     * 缓存中记录任务进度界面页面id的键
     *
     * @param taskId 任务id
     */
    public static String getProgressPageCacheKey(String taskId) {
        RequestContext context = RequestContext.get();
        // For tenant T, account A and task 42 the key is T_A_ricc_progresspage_42, the same key
        // the form plugin writes through getCurrentAppCacheKey.
        return context.getTenantId() + "_" + context.getAccountId() + "_" + PROGRESS_PAGE_KEY_PREFIX + taskId;
    }

    private String getProgressPageId() {
        String pageId = (String) getCache().get(getProgressPageCacheKey(getTaskId()));
        // Until a progress form registered itself, the form that started the task is the one.
        if (StringUtils.isEmpty(pageId)) {
            pageId = (String) getJobFormInfo().getParams().get(PROGRESS_PAGE_ID);
        }
        return pageId;
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    private static IFormView getView(String pageId) {
        // An empty id maps to null at once, so a task that never recorded a page counts as having
        // no open form.
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }
}
