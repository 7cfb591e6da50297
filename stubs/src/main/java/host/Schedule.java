// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractTaskClick;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

/**
 * The host's scheduler: runs a job's task class on a thread of its own, keeps each task's
 * TaskInfo (status, progress, description, failure, custom data), and calls the click class of a
 * job form when the task shows and when it has ended.
 */
public final class Schedule {
    private static final ThreadLocal<String> CURRENT_TASK = new ThreadLocal<>();
    private static final ThreadLocal<Object[]> CURRENT_CLICK = new ThreadLocal<>();
    /**
     * While held, a task stops at its first progress report until the user waits (the runner's
     * wait step), so that what a user does while tasks run happens at a known point of them.
     */
    private static final Object GATE = new Object();
    private static boolean held;
    /** The thread of the user's steps: only the tasks it dispatches are held. */
    private static volatile Thread holder;
    /** The tasks that run to their end: dispatched by another thread, or waited for by their dispatcher. */
    private static final java.util.Set<String> free = ConcurrentHashMap.newKeySet();
    private static final Map<String, Thread> dispatchers = new ConcurrentHashMap<>();

    private Schedule() {
    }

    private static final java.util.Set<String> parked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static Map<String, TaskInfo> tasks() {
        return DataCenter.current().state("schedule.tasks", ConcurrentHashMap::new);
    }

    private static List<Object[]> clicks() {
        return DataCenter.current().state("schedule.clicks", ArrayList::new);
    }

    /** The id of the task a task object is made for (read by AbstractTask when it is created). */
    public static String currentTaskId() {
        return CURRENT_TASK.get();
    }

    /** The job form and task id a click object is made for (read by AbstractTaskClick). */
    public static Object[] currentClick() {
        return CURRENT_CLICK.get();
    }

    public static void hold(boolean hold) {
        synchronized (GATE) {
            held = hold;
            holder = hold ? Thread.currentThread() : holder;
            GATE.notifyAll();
        }
    }

    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(DataCenter.current().newId());
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        tasks().put(taskId, info);
        dispatchers.put(taskId, Thread.currentThread());
        if (Thread.currentThread() != holder) {
            free.add(taskId);
        }
        RequestContext ctx = RequestContext.get();
        Thread thread = new Thread(() -> run(ctx, taskId, jobInfo), "task-" + taskId);
        thread.setDaemon(true);
        thread.start();
        synchronized (GATE) {
            // A held task is dispatched once it stands at its first report (or has ended).
            while (held && !free.contains(taskId) && thread.isAlive() && !parked.contains(taskId)) {
                try {
                    GATE.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return taskId;
    }

    private static void run(RequestContext ctx, String taskId, JobInfo jobInfo) {
        RequestContext.set(ctx);
        TaskInfo info = tasks().get(taskId);
        synchronized (info) {
            info.setStatus(TaskInfo.RUNNING);
        }
        try {
            CURRENT_TASK.set(taskId);
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname())
                    .getDeclaredConstructor().newInstance();
            CURRENT_TASK.remove();
            task.execute(ctx, jobInfo.getParams());
            synchronized (info) {
                info.setStatus(TaskInfo.COMPLETED);
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            synchronized (info) {
                info.setFailureReason(cause.getClass().getSimpleName() + ": " + cause.getMessage());
                info.setStatus(TaskInfo.FAILED);
            }
        }
    }

    public static void feedback(String taskId, int progress, String desc, Map<String, Object> data) {
        TaskInfo info = taskId == null ? null : tasks().get(taskId);
        if (info == null) {
            return;
        }
        synchronized (info) {
            info.setProgress(progress);
            info.setDesc(desc);
            if (data != null) {
                info.setData(JSON.toJSONString(data));
            }
        }
        synchronized (GATE) {
            parked.add(taskId);
            GATE.notifyAll();
            while (held && !free.contains(taskId)) {
                try {
                    GATE.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A task's info as its caller polls it: the thread that dispatched a task and waits for it lets it run. */
    public static TaskInfo poll(String taskId) {
        if (taskId != null && dispatchers.get(taskId) == Thread.currentThread() && free.add(taskId)) {
            synchronized (GATE) {
                GATE.notifyAll();
            }
        }
        return query(taskId);
    }

    public static TaskInfo query(String taskId) {
        TaskInfo info = taskId == null ? null : tasks().get(taskId);
        if (info == null) {
            return null;
        }
        synchronized (info) {
            return info.copy();
        }
    }

    /** Dispatches the job of a job form, shows the task through its click class and keeps the click for the end. */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = dispatch(jobFormInfo.getJobInfo());
        if (jobFormInfo.getClickClassName() != null) {
            AbstractTaskClick click;
            try {
                CURRENT_CLICK.set(new Object[]{jobFormInfo, taskId});
                click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                CURRENT_CLICK.remove();
            }
            clicks().add(new Object[]{taskId, click});
            click.click();
        }
        return taskId;
    }

    public static boolean running() {
        return tasks().values().stream().anyMatch(info -> !query(info.getId()).isTaskEnd());
    }

    /** Calls complete on the click classes of the tasks that have ended since the last call. */
    public static void completeEnded() {
        List<Object[]> ended = new ArrayList<>();
        for (Object[] click : new ArrayList<>(clicks())) {
            TaskInfo info = query((String) click[0]);
            if (info != null && info.isTaskEnd()) {
                ended.add(click);
                clicks().remove(click);
            }
        }
        for (Object[] click : ended) {
            ((AbstractTaskClick) click[1]).complete(query((String) click[0]));
        }
    }
}
