package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Takes an execution context and passes the work on to a service.
 */
public interface IServiceDispatcher {

    /**
     * assign mc service to mc single server
     */
    void dispatchService(ExecuteContext ctx);
}
