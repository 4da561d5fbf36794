/*
 * Convertor for asset and debt accounts; it differs from the base only by limiting the
 * account-type filter to these two types.
 */
package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * 资产类或负债类
 */
public class AssetOrDebtAcctConvertor extends AbstractConvertor{

	public AssetOrDebtAcctConvertor(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected String[] getAccountTypeEnumFilterVals(){
		return new String[]{AccountTypeEnum.ASSET.index, AccountTypeEnum.DEBT.index};
	}
}
