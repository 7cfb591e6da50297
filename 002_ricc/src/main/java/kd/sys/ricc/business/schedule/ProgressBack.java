package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.constant.ScheduleConstant;

/**
 * 后台任务进度反馈：把进度、描述及自定义数据写到任务信息中。
 * 任务不在本节点执行（如直接调用 realExecute 的内联执行）时，反馈不产生任何效果。
 */
public class ProgressBack {

    protected final String taskId;

    /**
     * 任务的自定义数据，每次反馈时整体写入任务信息
     */
    public final Map<String, Object> custData = new HashMap<>(8);

    /**
     * 最近一次反馈的进度（0-100）
     */
    protected int progress;

    /**
     * 最近一次反馈的描述
     */
    protected String desc;

    public ProgressBack(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 反馈进度及描述
     *
     * @param progress 进度（0-100）
     * @param desc     描述
     */
    public synchronized void feedbackProgress(int progress, String desc) {
        // Not clamped here; callers keep the value within 0-100.
        this.progress = progress;
        this.desc = desc;
        feedback();
    }

    /**
     * 反馈失败信息，记入自定义数据的 failmessage
     */
    public synchronized void fail(String failMessage) {
        // Stays in custData, so every later feedback, complete included, sends it again.
        custData.put(ScheduleConstant.FAILMESSAGE, failMessage);
        feedback();
    }

    /**
     * 反馈完成：进度100，已记录的失败信息保留
     */
    public synchronized void complete() {
        this.progress = 100;
        feedback();
    }

    /**
     * Sends the current progress, description and a copy of the custom data to the running task.
     */
    protected synchronized void feedback() {
        // The copy is taken under the lock, so the receiver never sees the map change after
        // sending.
        AbstractSerailTask.feedback(taskId, progress, desc, new HashMap<>(custData));
    }
}
