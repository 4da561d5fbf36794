/*
 * Forces single-org consolidation with csl set, then passes the context to a new
 * CslServiceDispatcher.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * mccontributionService
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

    @Override
    public void doDispatchService(ExecuteContext ctx) {
        ctx.setSingleCalc(true);
        ctx.setCsl(true);
        new CslServiceDispatcher().dispatchService(ctx);
    }
}
