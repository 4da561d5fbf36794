/*
 * Wraps an object in a cglib subclass proxy that logs its public method calls as audit events and
 * forwards every call to the original object.
 */
package kd.fi.bcm.computing.bizrule.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

public class AuditLogHelper {

    private static final Log log = LogFactory.getLog(AuditLogHelper.class);

    /**
     * A subclass proxy of the target, built with the given constructor arguments, that hands every
     * call on to the target and logs which public method was called.
     */
    public static Object proxyWithAuditEvent(Object target, Class<?>[] argTypes, Object[] args) {
        Enhancer enhancer = new Enhancer();
        // The proxy subclasses the target's runtime class, so that class must be subclassable. The
        // constructor chosen by argTypes runs on the proxy, but the proxy's own state is never
        // used, because every call goes to target.
        enhancer.setSuperclass(target.getClass());
        enhancer.setCallback((MethodInterceptor) (obj, method, params, proxy) -> {
            // Only public methods not declared by Object are logged; every intercepted call is
            // forwarded either way.
            if (java.lang.reflect.Modifier.isPublic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                log.info("audit event: " + target.getClass().getSimpleName() + "." + method.getName());
            }
            return proxy.invoke(target, params);
        });
        return argTypes == null ? enhancer.create() : enhancer.create(argTypes, args);
    }
}
