/*
 * Runs the same sum-then-consolidation pass and the same skip rule as the merge-sum service, but
 * reports failures only through the logger. An exception is not passed to collectLog. No process
 * record is saved in finally, which runs only the empty after hook. The skip test checks the
 * submitted flow status before the period-open lookup.
 */
package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;

public class ReportMergeExecuteService extends UnitOrgCslExecuteService {

    public ReportMergeExecuteService(OrgNode orgNode) {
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
            // Only the logger sees the exception here, so callers of executeService get no signal
            // that the pass failed.
            logger.error("ReportMergeByTemplate Error:", e);
        } finally {
            afterExecuteService();
        }
        logger.infoEnd(String.format("组织[%s]模板[%s]执行合并汇总耗时", _ctx.getOrg().number, _ctx.getTemplateNumber()));
    }


    @Override
    protected void doExecuteService() {
        doSum();
        doCsl();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Skips when the flow is submitted or checkPeriodOpenStatus returns false for the
        // context's model, org, scenario, fiscal year and period.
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
