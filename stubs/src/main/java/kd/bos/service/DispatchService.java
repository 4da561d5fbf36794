// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service;

import java.lang.reflect.Method;

public interface DispatchService {
    Object invoke(String factoryClassPath, String serviceName, String methodName, Object... args);

    /** In-process call: the factory's static getService(name) gives the service; the method is found by name and argument count. */
    DispatchService LOCAL = new DispatchService() {
        public Object invoke(String factoryClassPath, String serviceName, String methodName, Object... args) {
            try {
                Object service = Class.forName(factoryClassPath).getMethod("getService", String.class).invoke(null, serviceName);
                int n = args == null ? 0 : args.length;
                for (Method m : service.getClass().getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == n) return m.invoke(service, args);
                }
                throw new NoSuchMethodException(serviceName + "." + methodName);
            } catch (ReflectiveOperationException e) {
                Throwable t = e.getCause() instanceof RuntimeException ? e.getCause() : e;
                throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
            }
        }
    };
}
