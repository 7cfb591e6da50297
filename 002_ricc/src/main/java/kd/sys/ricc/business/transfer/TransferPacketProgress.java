/*
 * Extends ProgressBack with a title that begins every later description, and with packet counts
 * stored in the custom data.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.schedule.ProgressBack;

/**
 * 传输包传输的进度反馈。
 * 自定义数据中 total、completesdp 以字符串记录传输包总数与传输成功数；描述为标题加处理情况。
 * 内联执行（没有对应的后台任务）时反馈不产生效果。
 */
public class TransferPacketProgress extends ProgressBack {

    private static final String KEY_TOTAL = "total";

    private static final String KEY_COMPLETE_SDP = "completesdp";

    private final String taskName;

    /**
     * Starts empty, so without feedbackTitle the description is only the counts message.
     */
    private String title = "";

    public TransferPacketProgress(String taskId, String taskName) {
        super(taskId);
        this.taskName = taskName;
    }

    /**
     * 反馈标题，标题作为之后描述的开头
     */
    public synchronized void feedbackTitle(String title) {
        this.title = title;
        this.desc = title;
        feedback();
    }

    /**
     * 反馈处理情况
     *
     * @param total    显示的总数
     * @param total2   计算进度比例所用的总数
     * @param complete 已处理数
     * @param success  成功数
     */
    public synchronized void feedbackProgress(int total, int total2, int complete, int success) {
        custData.put(KEY_TOTAL, String.valueOf(total));
        custData.put(KEY_COMPLETE_SDP, String.valueOf(success));
        // Progress is capped at 99 until complete sets 100; for example, complete 2 of total2 3
        // gives 200/3 = 66, and total2 0 gives 0. The long product keeps large counts from
        // overflowing int.
        this.progress = total2 > 0 ? Math.min(99, (int) (complete * 100L / total2)) : 0;
        String msgTpl = ResManager.loadKDString("%1$s：已处理%2$d个，成功%3$d个。", "TransferPacketProgress_0", "sys-ricc-platform", new Object[0]);
        this.desc = title + String.format(msgTpl, taskName, complete, success);
        feedback();
    }
}
