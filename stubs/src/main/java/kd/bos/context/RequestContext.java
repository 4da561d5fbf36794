// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.context;

import java.io.Serializable;
import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    /**
     * A fresh context holds fixed values here (user "1", org 1, tenant "tenant"), whereas the
     * platform fills them from the logged-in session.
     */
    private String userId = "1";
    private String userName = "user";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;
    private String loginIP = "localhost";
    private String traceId = "";
    private String requestId = "";
    private String globalSessionId = "";
    private String client = "web";
    private String clientFullContextPath = "";
    private String userAgent = "";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext();
            CURRENT.set(c);
        }
        return c;
    }
    public static RequestContext getOrCreate() { return get(); }
    public static void set(RequestContext c) { CURRENT.set(c); }
    public static RequestContext copy(RequestContext c) {
        try {
            return (RequestContext) c.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUid() { return userId; }
    public long getCurrUserId() { return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getLoginIP() { return loginIP; }
    public void setLoginIP(String loginIP) { this.loginIP = loginIP; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public void setClientFullContextPath(String path) { this.clientFullContextPath = path; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}
