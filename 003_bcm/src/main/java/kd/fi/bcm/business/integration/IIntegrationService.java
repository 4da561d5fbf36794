/*
 * Single-method contract for running an integration job and returning its untyped result.
 */
package kd.fi.bcm.business.integration;

public interface IIntegrationService {
    Object execute();
}
