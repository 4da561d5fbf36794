/*
 * Locks combinations whose entity member number is "Entity". When the fixed entity member has that
 * number, it locks all of them and stops further data preparation.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 当前数据组织为根节点，则直接锁定所有组合。
 */

public class RootEntityAccess extends AbstractBizStatusAccess {
	private boolean lockAll;
	
	public RootEntityAccess(BizStatusContext ctx) {
		super(ctx);
	}
	

	@Override
	protected void doPrePareData() {
		super.doPrePareData();
		// Without an entity in the fixed dimensions, lockAll stays false and each combination is
		// checked on its own.
		if (getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())) {
			lockAll = "Entity".equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber());
		}
		if (lockAll) {
			stopPreData();
		}

	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		if (lockAll) {
			return true;
		}
		
		return "Entity".equals(comb.get(DimTypesEnum.ENTITY.getNumber()));
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode();
	}

}
