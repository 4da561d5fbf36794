// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Only this node exists here, so a broadcast is a local call of className.methodName(params). */
public class BroadcastService {
    public static void broadcastMessage(String className, String methodName, Object[] params) {
        try {
            int n = params == null ? 0 : params.length;
            Class<?> c = Class.forName(className);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                    m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.newInstance(), params);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        broadcastMessage(className, methodName, params);
    }
}
