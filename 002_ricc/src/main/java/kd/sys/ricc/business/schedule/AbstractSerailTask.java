package kd.sys.ricc.business.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.sys.ricc.common.constant.TaskConsts;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 实施配置中心后台任务基类。
 * <p>
 * 平台按类名创建并执行任务；任务开始时登记参数 ricconcekey 中的任务键（表单据此判断任务是否在执行），
 * 结束时删除；任务执行期间，以任务id创建的 ProgressBack 把进度写到本任务。
 */
public abstract class AbstractSerailTask extends AbstractTask {

    /**
     * Tasks running on this node by task id, so a ProgressBack holding only the id can report to
     * its task from any thread.
     */
    private static final Map<String, AbstractSerailTask> RUNNING_TASKS = new ConcurrentHashMap<>();

    /**
     * A value set through setTaskId before execute is kept; otherwise the platform's task id is
     * used.
     */
    protected String taskId;

    private ProgressBack process;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        if (StringUtils.isEmpty(taskId)) {
            taskId = getTaskId();
        }
        // putTaskKey overwrites an existing entry for the same key; this method does not refuse to
        // run when a key is already registered.
        List<String> onceKeys = getOnceKeys(map);
        for (String onceKey : onceKeys) {
            TaskSerailHelper.putTaskKey(onceKey);
        }
        // Registered before realExecute so that feedback during the run finds this task. The
        // finally block removes it and deletes the keys even when realExecute throws.
        RUNNING_TASKS.put(taskId, this);
        try {
            realExecute(requestContext, map);
        } finally {
            RUNNING_TASKS.remove(taskId);
            for (String onceKey : onceKeys) {
                TaskSerailHelper.taskKeyDelete(onceKey);
            }
        }
    }

    /**
     * 任务的业务处理
     *
     * @param requestContext 请求上下文
     * @param map            任务参数
     */
    public abstract void realExecute(RequestContext requestContext, Map<String, Object> map);

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 任务的进度反馈，子类可返回自己的进度实现
     */
    public ProgressBack getProcess() {
        if (process == null) {
            // Created on first use with the current taskId. If that happens before execute sets
            // taskId, it stays bound to null and its feedback does nothing.
            process = new ProgressBack(taskId);
        }
        return process;
    }

    /**
     * 把进度写到正在本节点执行的任务，找不到任务时不做处理
     */
    static void feedback(String taskId, int progress, String desc, Map<String, Object> custData) {
        // Needed because ConcurrentHashMap.get throws on a null key.
        if (taskId == null) {
            return;
        }
        AbstractSerailTask task = RUNNING_TASKS.get(taskId);
        if (task != null) {
            task.feedbackProgress(progress, desc, custData);
        }
    }

    /**
     * The form passes its once-keys as a set; after the job parameters went through JSON it may
     * arrive as any collection, an array or a single text.
     */
    private static List<String> getOnceKeys(Map<String, Object> map) {
        List<String> onceKeys = new ArrayList<>(2);
        Object value = map == null ? null : map.get(TaskConsts.RICC_ONCE_KEY);
        Collection<?> keys;
        // A set {"a","b"} gives [a, b], a single text "a" gives [a], and null gives an empty list.
        // Other objects are taken by toString.
        if (value instanceof Collection) {
            keys = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            keys = Arrays.asList((Object[]) value);
        } else if (value != null) {
            keys = Arrays.asList(value);
        } else {
            keys = new ArrayList<>(0);
        }
        for (Object key : keys) {
            // Blank and null entries are dropped, so they are neither registered nor deleted.
            if (StringUtils.isNotBlank(key)) {
                onceKeys.add(key.toString());
            }
        }
        return onceKeys;
    }
}
