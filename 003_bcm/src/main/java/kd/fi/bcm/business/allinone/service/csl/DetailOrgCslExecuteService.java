/*
 * Runs the consolidation step for a single organisation node and supplies the dimension scope its
 * scripts run in. The whole run is timed. Adjustment and elimination rules run only for a single
 * calculation, while current-period or year-to-date data is generated every time.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.PresetConstant;

public class DetailOrgCslExecuteService extends AbstractCslExecuteService {
    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        logger.startWatch();
        if(_ctx.isSingleCalc()) {
            executeAdjAndElimBizRule();
        }
        generateDataOfCurrPeriodOrYDT();
        logger.infoEnd(String.format("组织[%s]执行[doExecuteService]耗时",orgNode.getNumber()));
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM,_ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM,_ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM,_ctx.getScenario().number);
        // Year, period and scenario come from the shared context, but the currency comes from this
        // node.
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM,orgNode.getCslCurrency());
        return ss;
    }
}
