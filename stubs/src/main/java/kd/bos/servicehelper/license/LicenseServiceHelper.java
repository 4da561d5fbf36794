// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The stand-in holds no licence: every check refuses. */
public class LicenseServiceHelper {
    private static LicenseCheckResult refuse() {
        return new LicenseCheckResult(false, "No licence.");
    }

    /**
     * A fixed version here; the platform reports the installed product's version.
     */
    public static String getProductVersion() {
        return "4.0";
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return refuse();
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return refuse();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
        return refuse();
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse();
    }
}
