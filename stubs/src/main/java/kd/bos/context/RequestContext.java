// Stand-in of the host platform's API: who the current request runs as, in which data center.
package kd.bos.context;

import java.util.UUID;

import host.DataCenter;
import kd.bos.lang.Lang;

public class RequestContext {
    private final DataCenter dataCenter;
    private long currUserId;
    private final String tenantId;
    private final String accountId;
    private long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
        this.tenantId = dataCenter.getName();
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

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * This stub always gives Chinese, whereas the host gives the language of the current request.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTraceId() {
        return traceId;
    }
}
