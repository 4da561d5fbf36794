/*
 * Declares one execute call that takes an untyped parameter and returns a boolean.
 */
package kd.fi.bcm.service;

public interface BatchIntegrationMsService {
    boolean execute(Object param);
}
