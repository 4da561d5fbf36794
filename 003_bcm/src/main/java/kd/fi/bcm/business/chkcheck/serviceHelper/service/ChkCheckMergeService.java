/*
 * A singleton check service whose only change is how the process list and "mcstatus" are chosen
 * from the "ecCurrency" and "pcCurrency" context properties.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;

import org.apache.commons.lang.StringUtils;

public class ChkCheckMergeService extends AbstractChkCheckService{
	
	private static final ChkCheckMergeService CHK_CHECK_MERGE_SERVICE = new ChkCheckMergeService();

	protected ChkCheckMergeService() {
	}

	public static ChkCheckMergeService getInstance() {
		return CHK_CHECK_MERGE_SERVICE;
	}

	@Override
	protected void fillProcessListByCurrency(ICalContext ctx){
		// If ecCurrency qualifies and a non-empty pcCurrency also qualifies, the list is
		// MergeEcProcess; if only ecCurrency qualifies, it is ERptProcess. Both cases set mcstatus
		// to CHECK_ORG_ERPT. If only pcCurrency qualifies, the list is MergePcProcess with
		// CHECK_ORG_RPT. Otherwise the list is RptProcess and mcstatus is left unchanged.
		if (ChkCheckServiceHelper.isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency") )) {
			ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_ERPT);
			if (ChkCheckServiceHelper.isParentCurrency( ctx,(String) ctx.getProperty("pcCurrency")) &&
					StringUtils.isNotEmpty((String) ctx.getProperty("pcCurrency")))  {
				ctx.setProcessList(ParamConstant.MergeEcProcess);
			} else {
				ctx.setProcessList(ParamConstant.ERptProcess);
			}
		} else{
			if (ChkCheckServiceHelper.isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency") )) {
				ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_RPT);
				ctx.setProcessList(ParamConstant.MergePcProcess);
			} else {
				ctx.setProcessList(ParamConstant.RptProcess);
			}
		}
	}
}
