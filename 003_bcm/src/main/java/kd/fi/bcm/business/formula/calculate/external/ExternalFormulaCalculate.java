/*
 * Evaluates a batch of external data-fetch formulas through a remote dispatch service.
 * execCalculate folds binary-operation arguments into values and packs each formula's formatted
 * parameters under its UUID. It adds common parameters built from the calculation context, sends
 * everything in one call and maps each result back onto its formula by UUID. collectCommonParams
 * and its set helpers turn the context's org, currency, year, period and dimensions into that
 * shared map, and several of them branch on the name of the first original formula.
 */
package kd.fi.bcm.business.formula.calculate.external;

import com.google.common.collect.HashMultimap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 外部取值函数计算器
 *
 */
public class ExternalFormulaCalculate extends AbstractCalculate<ExternalFormula> {

	//获取一批数
	@Override
	protected void execCalculate(List<ExternalFormula> formulas) {
		// The first formula's name is sent as the name for the whole batch; an empty list throws
		// here.
		String formula_name = formulas.get(0).getName();
		DispatchParams params = new DispatchParams(formula_name);
		formulas.forEach(f->{			
			for(ParamItem item : f.getParamList()){
				// Binary-operation arguments are computed locally by the Fel engine and replaced
				// with their value before formatting.
				if(item.getParam() instanceof BinaryOperationExpr){
					Object va = this.getFelEngine().calculate(item.getParam().toString());
					item.fixParam(va);
				}					
			}
			params.addFormulaParam(f.getUUID(), f.formatParam());
		});
		//添加公共参数
		params.addCommonParam(collectCommonParams(this._ctx,false));
		params.addRefParam((Map)this._ctx.getProperty("is_calc_collect_ref_param"));
		params.addCommonAssistDim((HashMultimap)this._ctx.getProperty("commonAssistDim"));
		log.startWatch();
		Boolean isBatchCalc = (Boolean)this._ctx.getProperty("is_calc_collect");
		// A missing is_calc_collect property means non-batch mode.
		Map<String, Object> result = FormulaDispatchServiceHelper.dispatchCalculate2MService(params.getFormulaName(),params.toJson(),isBatchCalc !=null?isBatchCalc:false);
		String templateNum = this._ctx.getProperty("template") ==null?" ":(String)this._ctx.getProperty("template");
		log.info(String.format("%s entity's template %s calculate [%d] formula [%s],spend time",this._ctx.getOrg(),templateNum,formulas.size(),formula_name));
		Boolean openLevel =  (Boolean)this._ctx.getProperty("calErrorLogLevel");
		// If the service returns null, no formula in the batch receives a value.
		if(result != null){
			formulas.forEach(f->{
				Map<String,Object> v = (Map<String,Object>)result.get(f.getUUID());
				// Batch mode reads a success flag: true gives v, otherwise failmsg becomes an
				// EvalException, and a missing entry is also turned into an error.
				if (isBatchCalc != null && isBatchCalc) {
					if (v == null) {
						f.setValue(new EvalException("externalFormula calculate fail: result value is null."));
					} else if (v.get("success") != null && (boolean) v.get("success")) {
						f.setValue(v.get("v"));
					} else {
						f.setValue(new EvalException(v.get("failmsg") + ""));
					}
				} else {
					// In non-batch mode a missing entry sets null. Type -2 with calErrorLogLevel
					// on only records v as a log message, and any other type -1 or -2 becomes an
					// EvalException. Every other type passes v through unchanged.
					if (v == null) {
						f.setValue(null);
					} else {
						Object type = v.get("type");
						Object value = v.get("v");
						if(openLevel != null && openLevel && null!= type && Integer.parseInt(type.toString()) ==-2){
							f.setLogMsg(value + "");
						}else{
							if (null != type && (Integer.parseInt(type.toString()) == -1 || Integer.parseInt(type.toString()) == -2)) {
								f.setValue(new EvalException(value + ""));
							} else {
								f.setValue(value);
							}
						}
					}
				}
			});
		}
	}
	/**
	 * Order matters: setScopePeriod runs before setPeriod, which may overwrite or remove
	 * scopePeriod. The helpers read originalFormulas, which must hold at least one formula.
	 */
	public Map<String,Object> collectCommonParams(ICalContext _ctx,Boolean isBatch){
		Map<String,Object> commParams = new HashMap<>();
		setOrg(commParams,_ctx);
		setCurrency(commParams,_ctx,isBatch);
		setFy(commParams,_ctx);
		setScopePeriod(commParams, _ctx);
		setPeriod(commParams,_ctx,isBatch);
		setCommonDimension(commParams,_ctx);
		commParams.put("accountreclass", _ctx.getProperty("accountreclass"));
		commParams.put("model", _ctx.getCubeNumber());
		commParams.put("scenario", _ctx.getScenario());
		commParams.put("currency",_ctx.getCurrency());
		return commParams;
	}

	/**
	 * 区间期间设置
	 */
	private void setScopePeriod(Map<String, Object> commParams, ICalContext _ctx) {
		String period = _ctx.getPeriod();
		// Applies only to period numbers containing Q_Q or HF when a cube number is known; it
		// stores the member's effmonth and expmonth as an int pair.
		if(StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {
			if(StringUtils.isEmpty(_ctx.getCubeNumber())) {
				return;
			}
			QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
			QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
			DynamicObject periodObj =  BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree","expmonth, effmonth",new QFilter[] {periodnumber,modelFilter});
			int[] scopePeriod = {periodObj.getInt("effmonth"),periodObj.getInt("expmonth")};
			commParams.put("scopePeriod", scopePeriod);
		}
		
	}
	
	private void setOrg(Map<String,Object> commParams,ICalContext _ctx){
		String org = _ctx.getOrg();
		// For acct and acctcf with deleteOrg true, no org key is added at all.
		if(StringUtils.isNotEmpty(org)
				&& ("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()))
				&& _ctx.getProperty("deleteOrg") !=null && (Boolean)_ctx.getProperty("deleteOrg")){
			return;
		}
		if(StringUtils.isEmpty(_ctx.getCubeNumber())){
			commParams.put("org", org);
			return;
		}
		// With a cube, the org is replaced by the asstmember of the first Entity-dimension mapping
		// row whose bcmmember equals it; without a match the original org is kept.
		Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
		Long entityDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
		QFilter qFilter = new QFilter("model","=",modelId);
		qFilter.and("bcmdim","=",entityDimId);
		DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity","id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model",qFilter.toArray()); 
		for(DynamicObject memberDim : memberDims){
			if (memberDim.getString("bcmmember").equals(org)){
				org =memberDim.getString("asstmember");					
				break;
			}
		}
		commParams.put("org", org);
	}
	
	private void setFy(Map<String,Object> commParams,ICalContext _ctx){
		String fy = _ctx.getYear();
		if(StringUtils.isNotEmpty(fy)){
			// Drops the first two characters, so FY2023 gives 2023; a non-numeric remainder throws
			// NumberFormatException.
			commParams.put("fy", Integer.parseInt(fy.substring(2)));
		}
	}
	
	/**
	 * 期间类型自定义取值逻辑处理
	 */
	private void setPeriod(Map<String,Object> commParams,ICalContext _ctx,Boolean isBatch){
		String period = _ctx.getPeriod();		
		// orignPeriod keeps the context value for the mapping lookup below, while period may be
		// rewritten.
		String orignPeriod = _ctx.getPeriod();
		if(StringUtils.isNotEmpty(period)){
			// Batch calls and acct, acctcf and acctage replace a Q_Q or HF period with its
			// zero-padded end month: expmonth 6 gives M_M06 and 12 gives M_M12.
			if((isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) ||  "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctage".equalsIgnoreCase(this.originalFormulas.get(0).getName())) 
					&& ((period.contains("Q_Q")|| period.contains("HF")) && StringUtils.isNotEmpty(_ctx.getCubeNumber()))){
				QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
				QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
				DynamicObject periodObj =  BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expmonth", new QFilter[] {periodnumber,modelFilter});
				period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? ("0" + periodObj.getString("expmonth")) : periodObj.getString("expmonth"));
			}
			// Non-standard periods send 0, and original_period always carries the possibly
			// rewritten value.
			if(PeriodUtils.isStandardPeriod(period)){
				commParams.put("period", PeriodUtils.trans2IntPeriod(period));
				commParams.put("period_type",PeriodUtils.getPeriodType(period));
			}else{
				commParams.put("period", 0);
			}
			commParams.put("original_period", period);
			if(StringUtils.isEmpty(_ctx.getCubeNumber())){
				return;
			}
			Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
			Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
			QFilter qFilter = new QFilter("model","=",modelId);
			qFilter.and("bcmdim","=",periodDimId);
			DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity","id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model",qFilter.toArray()); 
			// Only the first mapping row that matches the original period case-insensitively and
			// belongs to bcm_periodmembertree applies. A numeric asstmember replaces period;
			// anything else is resolved by DataCollectUtil into either a range plus isAdjustPeriod
			// or a single period string.
			for(DynamicObject memberDim : memberDims){
				if (!memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod) || !memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")){
					continue;
				}
				orignPeriod =memberDim.getString("asstmember");
				if(NumberUtils.isNumber(orignPeriod)){
					commParams.put("period", Integer.parseInt(orignPeriod));
					commParams.remove("scopePeriod");
				}else{
					DataCollectUtil.dealScopePeriodByCommonDim(orignPeriod,null,periodList -> {
						String[] scopePeriod = {periodList.get(0),periodList.get(1)};
						commParams.put("scopePeriod", scopePeriod);
						commParams.put("isAdjustPeriod", true);
					},periodStr -> {
						commParams.put("period", periodStr);
						commParams.remove("scopePeriod");
					});
				}		
				break;
			}
			if (!StringUtils.isEmpty(_ctx.getYear()) && !StringUtils.isEmpty(_ctx.getCubeNumber())){
				// Dates come from the model, the year and the possibly rewritten period, and are
				// added only when they are computed.
				Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelId,_ctx.getYear(),period);
				if (startAndEndDate != null) {
					commParams.put("startDate",PeriodUtils.formatDate(startAndEndDate[0]));
					commParams.put("endDate", PeriodUtils.formatDate(startAndEndDate[1]));
				}
			}
		}
	}
	
	private void setCurrency(Map<String,Object> commParams,ICalContext _ctx,Boolean isBatch){
		if(isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName())){
			//批量取数或acct函数时不设置currency
			return;
		}
		String currency = _ctx.getCurrency();
		if(StringUtils.isNotEmpty(currency)){
			commParams.put("currency", currency);
		}
	}

	/**
	 * Does no per-formula setup; arguments are prepared inside execCalculate.
	 */
	@Override
	protected void initFormula() {
	}
	
	
	/**
	 * 常用维度设置
	 */
	private void setCommonDimension(Map<String,Object> commParams,ICalContext _ctx){
		String commonDimension = _ctx.getCommonDimension();
		// Only acct and acctcf receive the common dimension.
		if(StringUtils.isNotEmpty(commonDimension) && ("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()))){
			commParams.put("commondimension", commonDimension);
		}
	}
	
	

}
