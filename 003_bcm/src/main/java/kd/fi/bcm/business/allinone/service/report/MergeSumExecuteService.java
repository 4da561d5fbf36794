/*
 * Runs a sum-then-consolidation pass for one organisation node and template, but skips it when the
 * flow is already submitted or the period is not open. executeService stores the context and
 * initialises the environment. It then runs the before and do hooks inside a try, and any
 * exception is logged and passed to collectLog. The after hook and saveProcessRecord are in
 * finally, so they run whether the pass was skipped, succeeded or threw.
 */
package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;

public class MergeSumExecuteService extends UnitOrgCslExecuteService {

    public MergeSumExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        logger.startWatch();
        _ctx = ctx;
        initEnv();
        try {
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            logger.error("Merge Sum Error:", e);
            collectLog(e);
        } finally {
            afterExecuteService();
            saveProcessRecord(ctx);
        }
        // The timing line is reached only if nothing in the finally block throws.
        logger.infoEnd(String.format("组织[%s]模板[%s]执行合并汇总耗时", _ctx.getOrg().number, _ctx.getTemplateNumber()));
    }


    @Override
    protected void doExecuteService() {
        // Both steps share one try in executeService, so an exception from doSum means doCsl never
        // runs.
        doSum();
        doCsl();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // The submit check short-circuits, so the period-open lookup for this model, org,
        // scenario, year and period only runs for unsubmitted flows.
        boolean willSkip = status.getFlow().isSubmit() || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
        return willSkip;
    }

    @Override
    protected void beforeExecuteService() {

    }

    @Override
    protected void afterExecuteService() {
    }
}
