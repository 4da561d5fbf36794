/*
 * Converts accounts of the RIGHTS type using one of two rights formulas from the context, failing
 * with KDBizException for any other. doQuery adds a second query whose filters handleSpecialFilter
 * widens to previous periods, BBOY or EndingBalance, and the converted currency. Those rows are
 * relabelled to the current year, period and source currency and merged into the inherited result.
 * genEquation then picks each row's right-hand side from the formula, first-period state and
 * change type, and applies the rate. afterConvert reruns the inherited conversion with
 * isAfterConvert set, so addSaveValPair collects pairs locally before they are saved to the cube.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.convert.factor.CvtFactorParser;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;

public class InterestsAcctConvertor extends AbstractConvertor {

	public InterestsAcctConvertor(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected IMDResultSet doQuery() {
		IMDResultSet rs = super.doQuery();
		
		// Reuses the inherited SQL with its filters adjusted; the extra query runs only when
		// hasExistFilterAccts is true, otherwise an empty MDResultSet means nothing is merged.
		SQLBuilder sql = buildSQL(false);
		handleSpecialFilter(sql);

		IMDResultSet specialRs = hasExistFilterAccts ? OlapServiceHelper.queryData(sql) : new MDResultSet();
		if (specialRs != null && specialRs.getFetchSize() > 0) {
			// Column positions are read once from the metadata and reused for every row.
			int fyIndex = specialRs.getMetaData().getColIndex(PresetConstant.FY_DIM);
			int periodIndex = specialRs.getMetaData().getColIndex(PresetConstant.PERIOD_DIM);
			int currencyIndex = specialRs.getMetaData().getColIndex(PresetConstant.CURRENCY_DIM);
			int changetypeIndex = specialRs.getMetaData().getColIndex(PresetConstant.CHANGETYPE_DIM);

			// map the extra rows onto the current period so they merge with the main result
			while (specialRs.next()) {
				Row r = specialRs.getRow();
				r.replaceColumnValue(fyIndex, _ctx.getCvtYearVo().number);
				r.replaceColumnValue(periodIndex, _ctx.getCvtPeriodVo().number);
				r.replaceColumnValue(currencyIndex, _ctx.getSrcCurrencyVo().number);
				// The change type column is overwritten only when the model has that dimension,
				// and then every extra row lands on EndingBalance.
				if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
					r.replaceColumnValue(changetypeIndex, "EndingBalance");
				}
			}
			rs.mergerReduce(specialRs);
		}
		return rs;
	}

	protected void handleSpecialFilter(SQLBuilder sql) {
		// Each set starts with the current year, period and source currency, and the formula
		// branches widen them. For example, RIGHTS1 in a non-first period gives periods {current,
		// previous} and currencies {source, converted}, with change types left empty so the change
		// type filter from buildSQL stays.
		Set<String> changetypes = new HashSet<String>(16);
		Set<String> fy = new HashSet<String>(16);
		Set<String> period = new HashSet<String>(16);
		Set<String> currency = new HashSet<String>(16);
		fy.add(_ctx.getCvtYearVo().number);
		period.add(_ctx.getCvtPeriodVo().number);
		currency.add(_ctx.getSrcCurrencyVo().number);
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
		
		ConvertFormulaEnum cvtType = _ctx.getConvertFormulaEnumByType("rights");
		if (ConvertFormulaEnum.RIGHTS1==cvtType) {
			if (this._ctx.isFirstPeriod()) {
				if(existChangeTypeDimension)
					changetypes.add("BBOY");
				currency.add(_ctx.getCvtCurrencyVo().number);
			} else {
				period.add(_ctx.getPrePeriod());
				currency.add(_ctx.getCvtCurrencyVo().number);
			}
		} else if (ConvertFormulaEnum.RIGHTS2==cvtType) {
			if(existChangeTypeDimension) {
				changetypes.add("BBOY");
				changetypes.add("EndingBalance");
			}
			currency.add(_ctx.getCvtCurrencyVo().number);
		}else {
			// Any other formula, including none, fails here, with the formula text or Null in the
			// message.
			throw new KDBizException(
					String.format(ResManager.loadKDString("权益类科目暂不支持算法为：%s 的折算方式!", "InterestsAcctConvertor_0", "fi-bcm-business", new Object[0]),
							cvtType == null ? "Null" : cvtType.getFormula()));	
		}

		if(!changetypes.isEmpty())
			sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, changetypes.toArray(new String[] {}));
		sql.replaceOrAddFilter(PresetConstant.FY_DIM, fy.toArray(new String[] {}));
		sql.replaceOrAddFilter(PresetConstant.PERIOD_DIM, period.toArray(new String[] {}));
		sql.replaceOrAddFilter(PresetConstant.CURRENCY_DIM, currency.toArray(new String[] {}));
	}

	@Override
	protected CvtEquation genEquation(String[] params) {

		CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.CurrInputCvtAmount, params);
		ConvertFormulaEnum cvtType = _ctx.getConvertFormulaEnumByType("rights");
		CvtFactorExpress rightEquation = null;
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
		// Without a change type dimension, null is returned before the formula is checked, so an
		// unsupported formula raises no error here.
		if(!existChangeTypeDimension)
			return null;
		
		// Change type of the row being converted, read from params through the query metadata; it
		// selects the EndingBalance branch.
		String changeType = CvtFactorParser.getParamValueByMetaData(params, PresetConstant.CHANGETYPE_DIM, _metadata);
		if (ConvertFormulaEnum.RIGHTS1==cvtType) {
			if (this._ctx.isFirstPeriod()) {
				if("EndingBalance".equals(changeType)) {
					// EndingBalance rows take the converted begin-year sum plus the period's
					// movement since the beginning of the year, e.g. 700 + (1200 - 1000) = 900
					// before the rate step; other rows take the current period sum.
					rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.BeginYSumCvtAmount, params));
					rightEquation.addSign("+(");
					rightEquation.append(CvtFactorFactory.instance(CvtFactorEnum.EndPeriodSumAmount, params));
					rightEquation.subtract(CvtFactorFactory.instance(CvtFactorEnum.BeginYSumAmount, params));
					rightEquation.addSign(")");
				}else {
					rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.CurrPeriodSumAmount, params));
				}
				
			} else {
				// Later RIGHTS1 periods roll forward from the previous period's converted sum plus
				// this period's change, e.g. 800 + (1300 - 1200) = 900.
				rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.PrePeriodSumCvtAmount, params));
				rightEquation.addSign("+(");
				rightEquation.append(CvtFactorFactory.instance(CvtFactorEnum.CurrPeriodSumAmount, params));
				rightEquation.subtract(CvtFactorFactory.instance(CvtFactorEnum.PrePeriodSumAmount, params));
				rightEquation.addSign(")");
				
			}
			
		}else if(ConvertFormulaEnum.RIGHTS2==cvtType) {
			// RIGHTS2 applies the first-period RIGHTS1 rules in every period.
			if("EndingBalance".equals(changeType)) {
				rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.BeginYSumCvtAmount, params));
				rightEquation.addSign("+(");
				rightEquation.append(CvtFactorFactory.instance(CvtFactorEnum.EndPeriodSumAmount, params));
				rightEquation.subtract(CvtFactorFactory.instance(CvtFactorEnum.BeginYSumAmount, params));
				rightEquation.addSign(")");
			}else {
				rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.CurrPeriodSumAmount, params));
			}
		}else {
			throw new KDBizException(
					String.format(ResManager.loadKDString("权益类科目暂不支持算法为：%s 的折算方式!", "InterestsAcctConvertor_0", "fi-bcm-business", new Object[0]),
							cvtType == null ? "Null" : cvtType.getFormula()));
		}
		// For investment-elimination conversion with a cvtPath set, the rate always multiplies;
		// otherwise the rate model of the converted currency decides between multiplying and
		// dividing.
		if(_ctx.isConvert4InvElim() && _ctx.get("cvtPath") !=null)
			rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
		else {
			if(_ctx.getRateModel(_ctx.getCvtCurrencyVo().number).isMultiply())
				rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
			else
				rightEquation.divide(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
		}	
		return new CvtEquation(leftEquation, rightEquation);
	}
	

	@Override
	protected String[] getAccountTypeEnumFilterVals() {
		// Restricts the inherited query to RIGHTS accounts.
		return new String[] { AccountTypeEnum.RIGHTS.index };
	}
	
	@Override
	protected boolean willGoBizConvertLogic()
	{
		return true;
	}
	
	/**
	 * Switches addSaveValPair to local collection; it is set only in afterConvert.
	 */
	boolean isAfterConvert = false;
	@Override
	public Set<String> afterConvert()
	{
		isAfterConvert = true;
		// Drops the equations left from the earlier conversion before it runs again.
		this.equations.clear();
		this.errorMsgs.addAll(super.doConvert());
		// Pairs gathered during the rerun are written here in one call.
		saveCvtValues2CubeDb(this.saveValPairs);
		return errorMsgs;
	}
	@Override
	protected void addSaveValPair(Pair<String[], Object> p) 
	{
		if (isAfterConvert)
			this.saveValPairs.add(p);
		else 
			super.addSaveValPair(p);
	}
}
