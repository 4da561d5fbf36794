/*
 * Context for investment relation logs: the model, scenario, fiscal year and period kept by the
 * base context, plus the id of the base merge organization.
 */
package kd.fi.bcm.business.invest.relation;

import kd.fi.bcm.business.AbstractContext;

public class InvRelationLogContext extends AbstractContext {
    private long baseMergeOrgId;

    public InvRelationLogContext(long modelId, long scenarioId, long fyId, long periodId, long baseMergeOrgId) {
        super(modelId, scenarioId, fyId, periodId);
        this.baseMergeOrgId = baseMergeOrgId;
    }

    public long getBaseMergeOrgId() {
        return baseMergeOrgId;
    }
}
