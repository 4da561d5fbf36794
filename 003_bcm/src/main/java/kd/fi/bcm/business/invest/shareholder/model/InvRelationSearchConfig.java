/*
 * Calculation settings carrying the model, scenario, year and period from AbstractContext, plus
 * the id of the merge organisation.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import kd.fi.bcm.business.AbstractContext;

/**
 * 持股关系计算配置参数
 */
public class InvRelationSearchConfig extends AbstractContext {

	public InvRelationSearchConfig(long modelId, long scenarioId, long fyId, long periodId, long mergeOrgId) {
		super(modelId, scenarioId, fyId, periodId);
		this.mergeOrgId = mergeOrgId;
	}

	private long mergeOrgId;

	public long getMergeOrgId() {
		return mergeOrgId;
	}

}
