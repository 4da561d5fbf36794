/*
 * Carries values into the BOP change type for the current period and computes translation
 * differences for current-period and full-year changes. runCvtInfluence picks between the
 * inherited factor-based conversion, which uses genEquation, and a script-based carry. The carry
 * builds one RunScriptBuilder per account-type group. The index field is shared by the script
 * builder, the scope builder and getAccountTypeEnumFilterVals, so it must be set before both
 * builders run. Account lists come from the cached bcm_beginperioddims settings, filtered by
 * model, change type and template. doRunCvtInfluence separately writes CPTraDif and FYTraDif
 * figures for accounts configured for those change types.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class CvtInfluenceConvertor extends AbstractConvertor implements IGenerator {
	
	/**
	 * Chooses the currency for every script scope: true uses the converted currency and false the
	 * source currency (see getCurrency).
	 */
	private boolean cvt_gen = true;
	/**
	 * Computed once in the constructor; in a non-first period it routes runCvtInfluence to the
	 * inherited conversion instead of the script carry.
	 */
	private boolean isInitPeriod = false;
	/**
	 * Current account-type group shared across methods: 0 means no account-type filter, and 1 to 3
	 * select the groups in getAccountTypeEnumFilterVals and buildBeginPeriodRunScope. It starts at
	 * 0 and keeps the last pass value after a carry.
	 */
	private int index = 0;
	public CvtInfluenceConvertor(ICvtContext ctx,boolean cvt_gen) {
		super(ctx);
		this.cvt_gen = cvt_gen;
		isInitPeriod = InitPeriodServiceHelper.isInitPeriod(_ctx.getModelVo().id, _ctx.getCvtOrgVo().id, _ctx.getScenarioVo().id, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().id);
		
	}
	@Override
	protected String[] getAccountTypeEnumFilterVals() {
		// Index 0 yields null, meaning no account-type restriction; any value above 2 falls to the
		// default group.
		switch (index) {
		case 0:
			return null;
		case 1:
			return new String[] {AccountTypeEnum.RIGHTS.index,AccountTypeEnum.ASSET.index,AccountTypeEnum.DEBT.index};
		case 2:
			return new String[] {AccountTypeEnum.LOSS.index,AccountTypeEnum.CASHFLOW.index};
		default:
			return new String[] {AccountTypeEnum.UNFINNANCE.index,AccountTypeEnum.OTHERS.index};
		}
	}
	
	@Override
	protected String[] getExchangeTypeFilter() {
		if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id)))
			return new String[] {"BOP"};
		else
			return new String[0];
	}
	
	@Override
	public Set<String> doConvert() {
		// Returns the inherited errorMsgs set; nothing in this class adds to it.
		runCvtInfluence();
		return errorMsgs;
	}
	
	
	protected void runCvtInfluence() {

		// Only a non-first period that is also an init period takes the inherited conversion; the
		// first period always uses the script carry, even when it is an init period.
		if (!_ctx.isFirstPeriod() && isInitPeriod) {
			super.doConvert();
		} else {
			carryBeginPeriodCarry();
		}
	}
	
	private void carryBeginPeriodCarry() {
		// A first period runs a single pass; every other period runs three, one per account-type
		// group.
		int size=1;
		if(!_ctx.isFirstPeriod()) {
			size=3;
		}
		// one pass per account type group (see getAccountTypeEnumFilterVals)
		for(int i=1;i <= size ;i++) {
			RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
			// index must be set before both builders, because the script builder reads it to pick
			// the source change type and the scope builder reads it to pick account types.
			index=i;
			buildBeginPeriodRunScript(run);
			buildBeginPeriodRunScope(run);
			// Skips the run when no configured account matched this group.
			if(hasExistFilterAccts) {
				run.runScript();
			}
		}
		
	}
	
	/**
	 * Builds one expression: the current period's BOP slice (or the plain current period when
	 * there are no change types) equals a source chosen by period and index. For example, in a
	 * non-first period with change types, pass 1 copies the previous period's EndingBalance, pass
	 * 2 its YTD, and pass 3 its YTD unless that is null or zero, in which case EndingBalance is
	 * used.
	 */
	private void buildBeginPeriodRunScript(RunScriptBuilder run) {
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
		if(existChangeTypeDimension) {
			run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "BOP").addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
		}else {
			run.appendV(new PairList().addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
		}

		run.appendEqualSign();
		if (_ctx.isFirstPeriod()) {
			// Resets the shared group so that buildBeginPeriodRunScope, called next, applies no
			// account-type filter in a first period.
			index=0;
			if(existChangeTypeDimension) {
				run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "BBOY").addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
			}else {
				run.appendV(new PairList().addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
			}
		} else {
			// Stays null when the model has no change type dimension, and the pair below still
			// carries that null.
			String changeType = null;
			if(existChangeTypeDimension) {
				if (index == 1) {
					changeType = "EndingBalance";
				} else {
					changeType = "YTD";
				}
			}
			
			String prePeriod = _ctx.getPrePeriod();
			PairList<String, String> addPair = new PairList().addPair(PresetConstant.CHANGETYPE_DIM, changeType).addPair(PresetConstant.PERIOD_DIM, prePeriod);
			if(index != 3) {
				run.appendV(addPair);
			}else {
				// previous period YTD, falling back to its ending balance when missing or zero
				String YTDStr = run.parseV(addPair);
				String endingBalanceStr ;
				if(existChangeTypeDimension) {
					endingBalanceStr= run.parseV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance").addPair(PresetConstant.PERIOD_DIM, prePeriod));
				}else {
					endingBalanceStr= run.parseV(new PairList().addPair(PresetConstant.PERIOD_DIM, prePeriod));
					
				}
				// parseV gives each reference as text so it can be repeated inside the conditional
				// string; for example, YTD 0 with EndingBalance 40 yields 40, while YTD 25 yields
				// 25.
				run.appendStr(YTDStr + "==null?" + endingBalanceStr + ":("+ YTDStr + "==0?" +  endingBalanceStr + ':' + YTDStr + ')');
			}
		}
		run.endRunExpress();
	}
	/**
	 * Limits the run to the current entity, year, scenario, chosen currency, IRpt process and the
	 * BOP-configured accounts of the current group. The period is left to the expression itself.
	 * This method also sets hasExistFilterAccts, which carryBeginPeriodCarry checks before
	 * running.
	 */
	private void buildBeginPeriodRunScope(RunScriptBuilder run) {
		run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
		run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
		run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, getCurrency());
		run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		// These codes are compared with account.accounttype in filterAccount; null keeps every
		// configured account.
		List<String> accttype = null;
		switch (index) {
		case 0:
			accttype=null; break;
		case 1:
			accttype=Arrays.asList("1","2","3"); break;
		case 2:
			accttype=Arrays.asList("7","10"); break;
		default:
			accttype=Arrays.asList("9","11"); break;
		}
		Set<String> acctNums = filterAccount(ChangeTypeSort.BOP.getValue(), _ctx.getTemplateId(),accttype);
		hasExistFilterAccts= acctNums.size() > 0;
		if(hasExistFilterAccts)
			run.addDimensionScope(PresetConstant.ACCOUNT_DIM, acctNums.toArray(new String[] {}));
		
	}

	/**
	 * Returns the distinct account numbers configured in bcm_beginperioddims for this model. It
	 * also filters by the given change type when the model has a change type dimension, and by the
	 * template when one is given. An empty set means nothing matched.
	 */
	private Set<String> filterAccount(String changeType,Object templateId) {
		QFilter qf = new QFilter("model", "=", _ctx.getModelVo().id);
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			qf.and("changetype", "=", changeType);
		}
		if(templateId !=null) {
			qf.and("template", "=", templateId);
		}
		
		Set<String> accounts = new HashSet<String>(16);
		Collection<DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bcm_beginperioddims","account.number" , new QFilter[] {qf}).values();
		if (datas.size() > 0) {
			datas.forEach(d ->{accounts.add(d.getString("account.number"));});
		}
		return accounts;
	}
	
	/**
	 * Same query as the two-argument form, but it also loads each account's type and keeps only
	 * rows whose type is in accounttype, or all rows when accounttype is null.
	 */
	private Set<String> filterAccount(String changeType,Object templateId,List<String> accounttype) {
		QFilter qf = new QFilter("model", "=", _ctx.getModelVo().id);
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			qf.and("changetype", "=", changeType);
		}
		if(templateId !=null) {
			qf.and("template", "=", templateId);
		}
		
		Set<String> accounts = new HashSet<String>(16);
		Collection<DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bcm_beginperioddims","account.number,account.accounttype" , new QFilter[] {qf}).values();
		if (datas.size() > 0) {
			datas.forEach(d ->{
				if(accounttype == null || accounttype.contains(d.getString("account.accounttype"))) {
					accounts.add(d.getString("account.number"));
				}
				
			});
		}
		return accounts;
	}
	/**
	 * Writes translation differences for accounts configured under the CPCHANGES and FYCHANGES
	 * codes. Each set runs in its own script, and only when that set is non-empty; an account
	 * present in both sets is processed twice.
	 */
	public void doRunCvtInfluence() {
		Set<String> acctNums_cp = filterAccount(ChangeTypeSort.CPCHANGES.getValue(), _ctx.getTemplateId());
		Set<String> acctNums_fy = filterAccount(ChangeTypeSort.FYCHANGES.getValue(), _ctx.getTemplateId());
		if(acctNums_cp.size() > 0) {
			RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
			buildCpRunScript(run);
			buildRunScope(run, acctNums_cp.toArray(new String[] {}));
			run.runScript();
		}
		if(acctNums_fy.size() > 0) {
			RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
			buildFyRunScript(run);
			buildRunScope(run, acctNums_fy.toArray(new String[] {}));
			run.runScript();
		}
		
	}

	/**
	 * Current-period difference: CPTraDif = EndingBalance - BOP - CPIncrease + CPDecrease, e.g.
	 * 100 - 60 - 50 + 20 = 10.
	 */
	private void buildCpRunScript(RunScriptBuilder run) {
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "CPTraDif"));
			run.appendEqualSign();
			run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance"));
			run.subtractV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "BOP"));
			run.subtractV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "CPIncrease"));
			run.addV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "CPDecrease"));
		} else {
			run.appendEqualSign();
		}
		run.endRunExpress();
	}
	/**
	 * Full-year counterpart with BBOY as the opening value: EndingBalance 300, BBOY 200,
	 * FYIncrease 150 and FYDecrease 40 give 300 - 200 - 150 + 40 = -10.
	 */
	private void buildFyRunScript(RunScriptBuilder run) {
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "FYTraDif"));
			run.appendEqualSign();
			run.appendV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance"));
			run.subtractV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "BBOY"));
			run.subtractV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "FYIncrease"));
			run.addV(new PairList().addPair(PresetConstant.CHANGETYPE_DIM, "FYDecrease"));
		} else {
			run.appendEqualSign();
		}
		run.endRunExpress();
	}
	/**
	 * Unlike the BOP scope, this one fixes the current period, because these expressions reference
	 * change types only.
	 */
	private void buildRunScope(RunScriptBuilder run,String[] accts) {
		run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
		run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
		run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, getCurrency());
		run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		run.addDimensionScope(PresetConstant.ACCOUNT_DIM, accts);
	}
	private String[] getCurrency() {
		return cvt_gen ? new String[] { _ctx.getCvtCurrencyVo().number } : new String[] { _ctx.getSrcCurrencyVo().number };
	}
	

	/**
	 * Codes stored as the change type of bcm_beginperioddims rows; getValue supplies the filter
	 * value and getText the localized label.
	 */
	public enum ChangeTypeSort {
		NOTHING("0", new MultiLangEnumBridge("无", "CvtInfluenceConvertor_0", "fi-bcm-business")),
		BOP("1", new MultiLangEnumBridge("期初", "CvtInfluenceConvertor_1", "fi-bcm-business")),
		CPCHANGES("2", new MultiLangEnumBridge("本期增减变动折算差", "CvtInfluenceConvertor_2", "fi-bcm-business")),
		FYCHANGES("3", new MultiLangEnumBridge("本年增减变动折算差", "CvtInfluenceConvertor_3", "fi-bcm-business"));

		private String value;
		private MultiLangEnumBridge bridge;

		ChangeTypeSort(String value, MultiLangEnumBridge bridge) {
			this.value = value;
			this.bridge = bridge;
		}

		public String getValue() {
			return value;
		}

		public String getText() {
			return bridge.loadKDString();
		}
	}

	@Override
	public boolean generate() {
		runCvtInfluence();
		return hasExistFilterAccts;
	}
	
	@Override
	protected CvtEquation genEquation(String[] params) {
		CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.beginPeriodInputCvtAmount, params);
		
		CvtFactorExpress rightEquation = null;
		rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.beginPeriodSumAmount, params));
		rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.PreRate, params));
		return new CvtEquation(leftEquation, rightEquation);
	}
	
	@Override
	protected boolean willGoBizConvertLogic() {
		return true;
	}
}
