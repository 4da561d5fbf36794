// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {
    private boolean success = true;
    private String log;
    private String el;
    private String errorInfo;

    public UpgradeResult() { }

    public UpgradeResult(Map<String, Object> r) {
        this.success = Boolean.TRUE.equals(r.get("success"));
        this.log = str(r.get("log"));
        this.el = str(r.get("el"));
        this.errorInfo = str(r.get("errorInfo"));
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }
    public String getEl() { return el; }
    public void setEl(String el) { this.el = el; }
    public String getErrorInfo() { return errorInfo; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
}
