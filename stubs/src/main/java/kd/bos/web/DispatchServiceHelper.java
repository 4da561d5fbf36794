// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.web;

public class DispatchServiceHelper {
    /** As kd.bos.servicehelper.DispatchServiceHelper: this project's own apps reach its service factory. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /** As kd.bos.servicehelper.DispatchServiceHelper: what the run was handed under "<appId>/<service>/<method>". */
    public static Object invokeService(String factory, String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeService(factory, appId, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, params);
    }
}
