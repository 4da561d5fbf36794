// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

/** Remote services are not reachable from the stand-in: every call answers null. */
public class DispatchServiceHelper {
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return null;
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return null;
    }

    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return null;
    }

    public static <T> T invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
        return null;
    }
}
