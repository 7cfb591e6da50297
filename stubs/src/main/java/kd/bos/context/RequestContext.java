// Stand-in of the host platform's API: who the current request runs as, in which data center.
package kd.bos.context;

import java.util.UUID;

import host.DataCenter;
import kd.bos.lang.Lang;

public class RequestContext {
    private final DataCenter dataCenter;
    private long currUserId;
    private String userName;
    private String tenantId = "tenant";
    private String accountId;
    private long orgId = 100000L;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
        this.accountId = dataCenter.getName();
    }

    public static RequestContext get() {
        return DataCenter.context();
    }

    public static void set(RequestContext ctx) {
        DataCenter.enter(ctx);
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTraceId() {
        return traceId;
    }
}
