/*
 * Single-method callback taking no arguments and returning nothing.
 */
package kd.fi.bcm.business.allinone.service.thread;

@FunctionalInterface
public interface IRunner {
    void doRun();
}
