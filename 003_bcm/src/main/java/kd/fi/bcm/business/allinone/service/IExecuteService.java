/*
 * A single step that runs a service against a shared ExecuteContext.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

public interface IExecuteService {

    void executeService(ExecuteContext ctx);
    
}
