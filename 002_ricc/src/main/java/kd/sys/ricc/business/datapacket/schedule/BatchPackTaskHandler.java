/*
 * Works through a shared queue of configuration items, turning each one into a child add-to-packet
 * scheduled task that targets the same packet in one-key pack mode. One instance can be run by
 * several threads at once. call() takes items off the copy-on-write list under a lock, dispatches
 * a child task, waits for it to end, reads its failure data and then bumps shared atomic counters
 * that drive overall progress. Failures from every item are appended, with the item's name, to one
 * shared LogRecorder that the caller reads together with the success count and total once all
 * workers return. Excel import items first get a form view created and loaded in the session so
 * the child task has a parent page.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

public class BatchPackTaskHandler implements Callable<Object> {
    /**
     * 导出定义项列表
     */
    private final CopyOnWriteArrayList<JSONObject> configItems;
    /**
     * 任务总进度 (返回前端使用)
     */
    private final AddPacketProgress allProgress;
    /**
     * Makes the empty check and remove(0) one step, so two workers cannot both pass the check for
     * the last remaining item.
     */
    private final Object lock = new Object();
    /**
     * Set by the first worker to find the queue empty; the other workers also leave through that
     * same empty check.
     */
    private boolean done;
    /**
     * 目标传输包
     */
    private final JSONObject packet;
    private AtomicInteger completeCount;
    private AtomicInteger successCount;
    /**
     * Item count captured at construction; used as the progress total and as the target the
     * success count is compared with.
     */
    private final int total;
    /**
     * Shared by all workers of this handler; each failed item appends its own entry.
     */
    private LogRecorder errMsg = new LogRecorder();

    public BatchPackTaskHandler(JSONArray configItems, AddPacketProgress allProgress, JSONObject packet) {
        this.configItems = new CopyOnWriteArrayList<>(configItems.toJavaList(JSONObject.class));
        this.allProgress = allProgress;
        this.packet = packet;
        this.total = configItems.size();
    }

    /**
     * Each finished item advances the completed count by one, for example the third completion of
     * 8 items reports 3 of 8.
     */
    public void feedOnceProgress(boolean success) {
        // 导出成功计数器
        if (success) {
            this.getSuccessCount().incrementAndGet();
        }
        // 反馈总进度
        this.allProgress.feedbackProgress(this.total, this.getCompleteCount().addAndGet(1));
    }


    @Override
    public Object call() {
        while (!this.isDone()) {
            JSONObject config = null;
            synchronized (lock) {
                if (this.configItems.isEmpty()) {
                    this.setDone(true);
                    return null;
                }
                // Items are taken from the front, so they start in list order even when two
                // workers share the queue.
                config = this.configItems.remove(0);
            }
            if (config == null) {
                continue;
            }
            String importType = config.getString("importtype");
            String pageEnterParam = config.getString("pageenterparam");
            // 传输包处理逻辑
            Map<String, Object> params = new HashMap<>(4);
            params.put("seq", config.get("seq"));
            params.put("guideId", config.get("id"));
            params.put("formId", config.getString("formid"));
            String pageType = config.getString("pagetype");
            // A "custom" page type is replaced by the item's custompage value, which
            // createFormView then uses as the list page type.
            if ("custom".equals(pageType)) {
                pageType = config.getString("custompage");
            }
            params.put("pagetype", pageType);
            params.put("filters", config.get("filters"));
            params.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
            params.put("selectedPacket", this.packet);
            params.put("importtype", importType);
            // The child AddDataPacketTask only pre-writes and completes its own operation log in
            // add-directly mode; the batch log is written by BatchPacketTask.
            params.put("packmode", PackMode.ONE_KEY_PACK.getValue()); // 表明子任务为一键打包模式
            String appId = FormMetadataCache.getFormAppId(config.getString("formid"));
            params.put("appId", appId);
            LogRecorder result = null;
            try {
                // 创建FormView对象
                FormView view = (FormView) createFormView(config.getString("formid"), pageType, appId, importType, pageEnterParam);
                // view不为null时有父页面
                if (view != null) {
                    params.put("parentPageId", view.getPageId());
                }
                result = excuteAddDataPacketTask(params, view);
            } catch (Exception e) {
                // An exception while building the view or dispatching counts as a failed item
                // carrying the exception message.
                result = new LogRecorder().append(e.getMessage(), e);
            }
            // Any non-null result counts as a failure, even when its message text is empty.
            if (result != null) {
                this.getErrMsg().append(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s", "BatchPackTaskHandler_0", "sys-ricc-platform", new Object[0]), config.getString("name"), result.getMessageStr()));
                if (!StringUtils.isEmpty(result.getDevMessageStr())) {
                    this.getErrMsg().appendDev(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s", "BatchPackTaskHandler_0", "sys-ricc-platform", new Object[0]), config.getString("name"), result.getDevMessageStr()));
                }
                this.feedOnceProgress(false);
            } else {
                this.feedOnceProgress(true);
            }
        }
        return null;
    }

    /**
     * Lazy creation is synchronized, so two workers that get here while the counter is still null
     * get the same counter.
     */
    public synchronized AtomicInteger getCompleteCount() {
        if (completeCount == null) {
            completeCount = new AtomicInteger(0);
        }
        return completeCount;
    }

    private void setCompleteCount(AtomicInteger completeCount) {
        this.completeCount = completeCount;
    }

    /**
     * Same synchronized lazy creation as getCompleteCount, so all workers increment one shared
     * counter.
     */
    public synchronized AtomicInteger getSuccessCount() {
        if (successCount == null) {
            successCount = new AtomicInteger(0);
        }
        return successCount;
    }

    public int getTotal() {
        return total;
    }

    public LogRecorder getErrMsg() {
        return errMsg;
    }

    public void setSuccessCount(AtomicInteger successCount) {
        this.successCount = successCount;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Builds job info for AddDataPacketTask with AddTaskClick as its click handler under app
     * "ricc", dispatches it, and blocks this worker until it ends, so each worker runs one child
     * task at a time.
     */
    private static LogRecorder excuteAddDataPacketTask(Map<String, Object> param, FormView view) {
        // 根据任务名称和参数，生成调度任务信息
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "BatchPackTaskHandler_1", "sys-ricc-platform", new Object[0]),
                AddDataPacketTask.class.getName(), AddTaskClick.class.getName(), view, param);
        jobFormInfo.getJobInfo().setAppId("ricc");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        new TaskHandler(taskId, null).wait2End();
        return getTaskFailure(taskId);
    }

    /**
     * Returns null when the ended add-to-packet task succeeded; otherwise its errors.
     */
    public static LogRecorder getTaskFailure(String taskId) {
        LogRecorder logRecorder = null;
        // 取运行后的信息，返回结果
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // The scheduler's own failure reason is used first, but a "failmessage" in the task data
        // replaces it below.
        if (taskInfo.isFailure()) {
            logRecorder = new LogRecorder().append(taskInfo.getFailureReason());
        }
        // Null task data is read as "{}", so only a present "failmessage" can mark a task that the
        // scheduler reports as succeeded as failed.
        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData() == null ? "{}" : taskInfo.getData(), Map.class);
        if (data != null) {
            Object failMessage = data.get("failmessage");
            if (failMessage != null) {
                try {
                    // "failmessage" is first parsed as a serialized LogRecorder; plain text that
                    // does not parse is wrapped as one message.
                    logRecorder = SerializationUtils.fromJsonString((String) failMessage, LogRecorder.class);
                } catch (Exception e) {
                    // 非日志记录的错误信息，则封装为一个错误信息返回
                    logRecorder = new LogRecorder().append((String) failMessage);
                }
            }
        }
        return logRecorder;
    }


    private static IFormView createFormView(String formId, String pageType, String appId, String importType, String pageEnterParam) {
        // 仅Excel导入方式需要创建页面视图
        if (!"excel".equals(importType)) {
            return null;
        }
        FormShowParameter parameter = null;

        // "bos_dynamicform" opens as a plain form; any other page type opens as a list with that
        // page type.
        if ("bos_dynamicform".equals(pageType)) {
            parameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage,
                    null, null, null);
        } else {
            parameter = ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage,
                    null, null, "", "");
        }
        /**
         * 设置页面所属业务应用
         */
        parameter.setCustomParam("ServiceAppId", appId);
        parameter.setAppId(appId);
        // The page config must exist and loadData must run before the view can be taken from the
        // session.
        invokeFormServiceMethod(formId, parameter);
        // 从当前会话中取出页面视图
        return SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
    }

    private static void invokeFormServiceMethod(String formId, FormShowParameter parameter) {
        //创建表单配置，并调用loadData加载页面数据
        FormConfigFactory.createConfig(parameter);
        // Invokes the form service's batch action with a single loadData call that has no
        // arguments and no post data.
        DispatchServiceHelper.invokeBOSServiceByFormId(
                formId,
                "FormService",
                "batchInvokeAction",
                new Object[]{parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
    }

}
