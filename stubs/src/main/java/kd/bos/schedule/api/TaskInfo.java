// Stand-in of the host platform's API: the state of a running or ended task: status, progress,
// description, failure and custom data (JSON text).
package kd.bos.schedule.api;

public class TaskInfo {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private String id;
    private String status = SCHEDULED;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isFailure() {
        return FAILED.equals(status);
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }

    /** A copy, so that a reader sees the state at one moment. */
    public TaskInfo copy() {
        TaskInfo copy = new TaskInfo();
        copy.id = id;
        copy.status = status;
        copy.progress = progress;
        copy.desc = desc;
        copy.data = data;
        copy.failureReason = failureReason;
        return copy;
    }
}
