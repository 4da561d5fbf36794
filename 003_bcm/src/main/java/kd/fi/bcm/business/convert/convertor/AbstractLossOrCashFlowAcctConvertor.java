/*
 * Base convertor for loss and cash-flow accounts. It limits the account-type filter to these two
 * types and adds resetGenData2Null, which builds and runs a script that sets the YTD or
 * current-period slice to null. The script is scoped by the context's dimension scopes, with the
 * audit-trail, process and account scopes replaced by values from the inherited filter methods.
 */
package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * 损益类科目或现金流量类，重置本期发生数据清除为null的处理
 */
public abstract class AbstractLossOrCashFlowAcctConvertor extends AbstractConvertor{
	
	public AbstractLossOrCashFlowAcctConvertor(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected String[] getAccountTypeEnumFilterVals(){
		return new String[]{AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index};
	}
	
	/**
	 * Returns at once when the inherited hasExistFilterAccts flag is false. isGenYDT true clears
	 * the YTD change type and false clears CurrentPeriod; the change type is named only when the
	 * model has that dimension, otherwise the left side carries no pair.
	 */
	protected void resetGenData2Null(boolean isGenYDT){
		if(!super.hasExistFilterAccts) {
			return;
		}
		//是否折算审计线索
		boolean hasConvertAudittrial = _ctx.getConvertAudittrial() != null;

		RunScriptBuilder rs = new RunScriptBuilder(_ctx.getModelVo().number);
		// check变动类型维度是否存在
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			rs.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM,
					isGenYDT ? "YTD" : "CurrentPeriod"));
		} else {
			rs.appendV(new PairList());
		}
		rs.appendEqualSign();
		rs.appendStr("null");
		rs.endRunExpress();
		
		// Notes whether the scopes held an account entry, so the default account filter is added
		// after the loop only when none was seen.
		Recorder<Boolean> hasAcctFilter = new Recorder<>(Boolean.FALSE);
		_ctx.getScopes().iterator().forEachRemaining(e -> {
			// When audit trail is being converted, the scope's own audit-trail values are dropped
			// and handleAuditTrailFilter supplies them below; process scopes are skipped here
			// because getProcessFilters adds them.
			if(e.p1.equals(PresetConstant.AUDITTRIAL_DIM)){
				if(!hasConvertAudittrial){
					rs.addDimensionScope(e.p1, e.p2);
				}
			}else if(e.p1.equals(PresetConstant.PROCESS_DIM)){
				//不处理
			}else if(e.p1.equals(PresetConstant.ACCOUNT_DIM)){
				rs.addDimensionScope(e.p1, this.handleAcctFilter(e.p2));
				hasAcctFilter.setRecord(Boolean.TRUE);
			}else{
				rs.addDimensionScope(e.p1, e.p2);
			}
		});
		
		String[] auditTrailFilters = this.handleAuditTrailFilter();
		if(hasConvertAudittrial && auditTrailFilters != null){
			rs.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
		}
		
		if(!hasAcctFilter.getRecord()){
			rs.addDimensionScope(PresetConstant.ACCOUNT_DIM, this.handleAcctFilter());
		}
		
		// 添加过程维度的过滤
		String[] filters = this.getProcessFilters();
		if(filters != null && filters.length > 0) {
			rs.addDimensionScope(PresetConstant.PROCESS_DIM, filters);
		}
		rs.runScript();
	}

}
