// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls to this project's own apps (cloud "fi", app "bcm" or one of its "bcm_" nodes) go to its service factory,
 * kd.fi.bcm.ServiceFactoryImpl, by reflection; other apps' services are out of reach: they answer what the run was
 * handed for them (the launcher's data file, section "_services"), else null.
 */
public class DispatchServiceHelper {
    /** Other apps' answers by "<cloud>/<app>/<service>/<method>", whatever the parameters. */
    public static final Map<String, Object> ANSWERS = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"fi".equals(cloudId) || appId == null || !("bcm".equals(appId) || appId.startsWith("bcm_"))) {
            return (T) ANSWERS.get(cloudId + "/" + appId + "/" + serviceName + "/" + methodName);
        }
        try {
            Object service = Class.forName("kd.fi.bcm.ServiceFactoryImpl").getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new IllegalArgumentException("no service " + serviceName);
            }
            int n = params == null ? 0 : params.length;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == n && fits(m.getParameterTypes(), params)) {
                    return (T) m.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + serviceName + "." + methodName + " with " + n + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !types[i].isInstance(params[i]) && !types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return (T) ANSWERS.get(appId + "/" + serviceName + "/" + methodName);
    }

    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }

    /** Another app's service: what the run was handed under "<appId>/<service>/<method>". */
    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
        return (T) ANSWERS.get(appId + "/" + serviceName + "/" + methodName);
    }
}
