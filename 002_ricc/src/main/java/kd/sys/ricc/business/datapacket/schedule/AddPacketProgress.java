/*
 * Reports progress for adding objects to a transfer packet, building on ProgressBack's progress,
 * desc and custData. Every method here is synchronized, so calls from several worker threads
 * update that shared state and reach feedback() one at a time. The last total is also kept in a
 * field so that getProgressTotalCount can return it.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.util.Map;

import kd.sys.ricc.business.schedule.ProgressBack;

/**
 * 添加到传输包的进度反馈。
 * 自定义数据中 total、complete 以字符串记录总数与已完成数，失败时记录 fail=true 及 failmessage。
 * 可被多个工作线程同时调用。
 */
public class AddPacketProgress extends ProgressBack {

    private static final String KEY_TOTAL = "total";

    private static final String KEY_COMPLETE = "complete";

    private static final String KEY_FAIL = "fail";

    /**
     * Holds the same number that custData stores as a string under total.
     */
    private int total;

    public AddPacketProgress(String taskId) {
        super(taskId);
    }

    /**
     * 反馈总数与已完成数，进度按完成比例计算（完成前最多99）
     */
    public synchronized void feedbackProgress(int total, int complete) {
        // Example: total 3 and complete 2 give 200 / 3 = 66. Complete 3 gives 100, which is capped
        // to 99. The product uses a long so large counts cannot overflow an int, and a total of
        // zero or less gives 0.
        this.total = total;
        custData.put(KEY_TOTAL, String.valueOf(total));
        custData.put(KEY_COMPLETE, String.valueOf(complete));
        // 100 is left for complete(), so a finished count does not look like a finished task.
        this.progress = total > 0 ? Math.min(99, (int) (complete * 100L / total)) : 0;
        feedback();
    }

    /**
     * 只反馈描述，进度不变
     */
    public synchronized void feedbackProgress(String desc) {
        this.desc = desc;
        feedback();
    }

    /**
     * 反馈进度、描述，并把子任务的自定义数据并入本任务的自定义数据
     */
    public synchronized void feedbackProgress(int progress, String desc, Map<String, Object> childData) {
        if (childData != null) {
            // The child's entries overwrite same-named keys, including total and complete.
            custData.putAll(childData);
        }
        this.progress = progress;
        this.desc = desc;
        feedback();
    }

    /**
     * 并入自定义数据，同名的键被覆盖
     */
    public synchronized void feedbackCustData(Map<String, Object> data) {
        custData.putAll(data);
        feedback();
    }

    @Override
    public synchronized void fail(String failMessage) {
        // The fail flag is set in custData before super.fail is called.
        custData.put(KEY_FAIL, Boolean.TRUE);
        super.fail(failMessage);
    }

    /**
     * 最近一次反馈的总数
     */
    public synchronized int getProgressTotalCount() {
        return total;
    }
}
