// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.license.api;

/** The licence is never granted here: getHasLicense is always false, whatever was passed in. */
public class LicenseCheckResult {
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) { this.msg = msg; }
    public Boolean getHasLicense() { return Boolean.FALSE; }
    public String getMsg() { return msg; }
}
