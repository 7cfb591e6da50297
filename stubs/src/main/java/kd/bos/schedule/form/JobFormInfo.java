// Stand-in of the host platform's API: a job with the form that shows it: the click class the
// host calls as the task shows and completes, and the page it belongs to.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private String clickClassName;
    private boolean canBackground;
    private String parentPageId;
    private String rootPageId;
    private int timeout;
    private final Map<String, Object> params = new HashMap<>();

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
