/*
 * Locks combinations whose account member is a calculated account of the current model.
 * Preparation loads the numbers of every account member flagged as calculated into a set, and each
 * check is a set lookup.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 判断当前科目成员是否是计算科目，是计算科目，则被锁定数据。
 */
public class ValidCalAccountAccess extends AbstractBizStatusAccess{
	
	private Set<String> isCalAccount;

	public ValidCalAccountAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode();
	}

	@Override
	protected void doPrePareData() {
		long modelId = MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    	isCalAccount = new HashSet<>(16);
    	
   	 	QFilter[] filter = new QFilter[]{
              new QFilter("model","=",modelId)
              , new QFilter("iscaltype","=",'1')};
   	 
   	 	// The data set is closed by try-with-resources once all rows are read.
   	 	try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bcm_accountmembertree","number,iscaltype",
   			 filter,  null)) {
	        for (Row d : ds) {
	        	isCalAccount.add(d.getString("number"));
	        }
   	 	}
	}


	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		String accNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
		// A combination without an account member is never locked by this access.
		if (accNumber != null) {
			return isCalAccount.contains(accNumber);
		}
		
		return false;
	}

}
