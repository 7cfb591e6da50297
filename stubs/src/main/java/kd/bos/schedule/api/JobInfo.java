// Stand-in of the host platform's API: a job to run: the task class, its parameters and who runs it.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String name;
    private JobType jobType = JobType.REALTIME;
    private long runByUserId;
    private long runByOrgId;
    private Lang runByLang;
    private String taskClassname;
    private String appId;
    private Map<String, Object> params = new HashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }
}
