/*
 * Drives a progress form for a background task. After data binding, it either follows the task id
 * passed in the form parameters or dispatches the job built by buildJobFormInfo. It then stores
 * the task id and a started flag in the page cache, records its page id under the key the task's
 * click class reads, and starts the progress bar. Each bar tick queries the task and updates the
 * bar and the details. When the task ends, a finished flag is set so later ticks return early.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.constant.ScheduleConstant;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 后台任务进度界面插件基类：打开界面时发起任务（或跟踪参数 ricc_taskid 指定的已有任务），
 * 进度条每次刷新时查询任务并显示详情，任务结束时显示结果。
 */
public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 进度条控件标识
     */
    private static final String KEY_PROGRESSBAR = "progressbar";

    /**
     * Page cache values are strings, so flags are stored and compared as this text.
     */
    private static final String TRUE = "true";

    /**
     * 构建要发起的任务，参数不正确时返回null（不发起任务）
     */
    public abstract JobFormInfo buildJobFormInfo();

    /**
     * 任务执行中显示详情
     */
    public abstract void showDetails(TaskInfo taskInfo);

    /**
     * 任务结束后显示结果
     */
    public abstract void showComplete(TaskInfo taskInfo, ProgressEvent e);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A page starts or follows one task only, even if its data is bound again.
        if (TRUE.equals(this.getPageCache().get(ScheduleConstant.CACHEKEY_ISSTART))) {
            return;
        }
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam(ScheduleConstant.CACHEKEY_TASKID);
        if (StringUtils.isEmpty(taskId)) {
            JobFormInfo jobFormInfo = this.buildJobFormInfo();
            if (jobFormInfo == null) {
                return;
            }
            // Passing this page id lets the click class find the progress form before the cache
            // key is written.
            jobFormInfo.getParams().put(AbstractProgressTaskClick.PROGRESS_PAGE_ID, this.getView().getPageId());
            // Only an empty root page id is filled in, from this form's own parameters, so the
            // click class can still send its message to the main page.
            if (StringUtils.isEmpty(jobFormInfo.getRootPageId())) {
                jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
            }
            taskId = JobForm.dispatch(jobFormInfo, this.getView());
        }
        // The task id must be in the page cache before the app cache put below, because
        // getCurrentAppCacheKey reads it through getTaskId.
        this.getPageCache().put(ScheduleConstant.CACHEKEY_TASKID, taskId);
        this.getPageCache().put(ScheduleConstant.CACHEKEY_ISSTART, TRUE);
        // The task's click class finds this page through the same key.
        this.getCurrentAppCache().put(this.getCurrentAppCacheKey(), this.getView().getPageId());
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        // Once the finished flag is set, later ticks neither query the task nor call showComplete
        // again.
        if (StringUtils.isEmpty(taskId) || TRUE.equals(this.getPageCache().get(ScheduleConstant.CACHEKEY_ISFINISHED))) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            return;
        }
        e.setProgress(taskInfo.getProgress());
        // showDetails runs on every tick, including the final one, before showComplete.
        this.showDetails(taskInfo);
        if (taskInfo.isTaskEnd()) {
            this.getPageCache().put(ScheduleConstant.CACHEKEY_ISFINISHED, TRUE);
            this.showComplete(taskInfo, e);
        }
    }

    /**
     * 停止进度条
     */
    public void stopBar() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.stop();
    }

    /**
     * 任务与进度界面共用的缓存
     */
    public DistributeSessionlessCache getCurrentAppCache() {
        // This is the same distributed cache that AbstractProgressTaskClick reads, so a key
        // written here is seen there.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * 缓存中记录本任务进度界面的键
     */
    public String getCurrentAppCacheKey() {
        return AbstractProgressTaskClick.getProgressPageCacheKey(this.getTaskId());
    }

    /**
     * 修改控件（如按钮）显示的文字
     */
    public void modifyControlName(String key, String text) {
        // The new text is wrapped in a LocaleString under the text key and sent as a metadata
        // update for that one control.
        Map<String, Object> controlMeta = new HashMap<>(1);
        controlMeta.put("text", new LocaleString(text));
        this.getView().updateControlMetadata(key, controlMeta);
    }

    /**
     * 本界面发起或跟踪的任务id，尚未发起时为null
     */
    public String getTaskId() {
        return this.getPageCache().get(ScheduleConstant.CACHEKEY_TASKID);
    }
}
