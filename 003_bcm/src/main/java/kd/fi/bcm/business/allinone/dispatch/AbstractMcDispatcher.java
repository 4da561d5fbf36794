/*
 * Base for dispatchers that do their work on a pool thread: dispatchService only passes
 * doDispatchService, with the same context, to ThreadPoolService.runInThread.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;

public abstract class AbstractMcDispatcher implements IServiceDispatcher {

    /**
     * execute service
     *
     * @param ctx context
     */
    public abstract void doDispatchService(ExecuteContext ctx);

    @Override
    public void dispatchService(ExecuteContext ctx) {
        ThreadPoolService.runInThread(() -> doDispatchService(ctx));
    }
}
