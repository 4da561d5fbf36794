/*
 * Callback that JVMShutdownHook.addHook runs inside a JVM shutdown thread.
 */
package kd.fi.bcm.business.allinone.service.thread;

@FunctionalInterface
public interface IHook {
    void doHook();
}
