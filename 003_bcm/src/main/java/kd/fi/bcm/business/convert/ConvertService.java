/*
 * Standard conversion service built on the abstract flow. Before conversion it clears earlier
 * converted data for the target currency by running a script that sets values to null within a
 * scope built from the context. After conversion it may generate conversion differences, runs
 * business rules, and updates the convert status; non-empty error sets are logged.
 */
package kd.fi.bcm.business.convert;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 折算服务
 *
 */
public class ConvertService extends AbstractConvertService {



	public ConvertService(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected void beforeConvert() {
		clearCvtData();
	}

	/**
	 * 折算前清除目标币别下的折算数据
	 */
	protected void clearCvtData() {
		// Nothing is cleared when the target currency is unset or equals the source currency.
		if (ctx.getCvtCurrencyVo().number == null
				|| ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number))
			return;

		// The script assigns null to the scenario member; the dimension scopes added next limit
		// which cells are cleared.
		RunScriptBuilder run = new RunScriptBuilder(ctx.getModelVo().number);
		run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number));
		run.appendEqualSign();
		run.appendStr("null");
		run.endRunExpress();

		run.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
		// Process ADJ clears TADJ data; any other process clears IRpt data.
		if("ADJ".equals(ctx.getProcess())) {
			run.addDimensionScope(PresetConstant.PROCESS_DIM, "TADJ");
		} else {
			run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		}
		run.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
		// 年，期间
		run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);

		Map<String, Object> exchangeRate = ExchangeQueryService.queryOrgRate(ctx.getModelVo().id, ctx.getCvtOrgVo().id,
				ctx.getScenarioVo().id, ctx.getCvtYearVo().id, ctx.getCvtPeriodVo().id);
		// Without automatic conversion, only convertible accounts are cleared; if that set is
		// empty, no account scope is added and all accounts in scope are cleared.
		boolean isautoconvert = (boolean)exchangeRate.get("isautoconvert");
		
		if(!isautoconvert) {
			//非自动折算时，只清除需要折算的科目
			Set<String> accounts = getValidAccount();
			if(accounts.size()>0)
				run.addDimensionScope(PresetConstant.ACCOUNT_DIM, accounts.toArray(new String[0]));
		}
			

		// Context scopes are copied only for dimensions that willBeAddDimensionScope accepts.
		ctx.getScopes().iterator().forEachRemaining(e->{
			if(willBeAddDimensionScope(e.p1))
				run.addDimensionScope(e.p1, e.p2);
		});

		// changeSet is the intersection of the selected change types with the exchange type
		// filter; for example, filter [a, b] and selection [b, c] give {b}.
		Pair<String, String[]> changeType=(Pair<String, String[]>) ctx.get("scopes_"+PresetConstant.CHANGETYPE_DIM);
		String[] changetypes=changeType == null?new String[0]:changeType.p2;
		Set<String> changeSet= Sets.newHashSet();
		// 这里针对标准折算引擎，如果折算界面有选CT，就以此为准（即该引擎匹配CT折算）
		if(changetypes!=null&&changetypes.length>0) {
			//只能匹配有效的CT
			for(String ct : ctx.getExchangeTypeFilter()){
				for (String c:changetypes){
					if(ct.equals(c)){
						changeSet.add(ct);
						break;
					}
				}
			}
		}
		// No selection or an empty intersection falls back to the whole exchange type filter.
		if(changeSet.isEmpty()) {
			changeSet.addAll(Sets.newHashSet(ctx.getExchangeTypeFilter()));
		}

		// The change-type scope is added only when the model has that dimension.
		if (MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number)){
			run.addDimensionScope(PresetConstant.CHANGETYPE_DIM, changeSet.toArray(new String[0]));
		}
		run.runScript();
	}

	/**
	 * 获取需要清除折算数据的科目（按模型缓存）
	 */
	private Set<String> getValidAccount() {
		Long modelId = ctx.getModelVo().id;
		Set<String> accountList = new HashSet<>((Collection<String>) GlobalCacheServiceHelper.getOrLoadNode(
				"clearCvtAcct#" + modelId, () -> {
					QFilter qfilter = new QFilter("model", "=", modelId);
					//存储类型为存储或不共享，且需要折算的科目
					qfilter.and("storagetype", "in", new String[] { StorageTypeEnum.STORAGE.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex()});
					qfilter.and("exchange", "!=", ExchangeEnum.NONE.index);

					DynamicObjectCollection accounts = QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter[] {qfilter});
					Set<String> accountListSet = new HashSet<>(accounts.size());
					accounts.forEach(m->{accountListSet.add(m.getString("number"));});
					return accountListSet;
				}));

		return accountList;
	}

	/**
	 * 清除数据时不从折算范围中追加的维度集合
	 */
	public final static Set<String> canAddDimensionScopeDimSet = Sets.newHashSet(new String[] {
			PresetConstant.ENTITY_DIM,
			PresetConstant.FY_DIM,
			PresetConstant.PERIOD_DIM,
			PresetConstant.SCENE_DIM,
			PresetConstant.CURRENCY_DIM,
			PresetConstant.CHANGETYPE_DIM,
			PresetConstant.PROCESS_DIM,
			PresetConstant.AUDITTRIAL_DIM

	});
	
	/**
	 * Example: the entity dimension gives false, and an account dimension gives true; the
	 * audit-trail dimension passes only when no convert audit trail is set.
	 */
	protected boolean willBeAddDimensionScope(String dim) {
		return !canAddDimensionScopeDimSet.contains(dim) || 
				(dim.equals(PresetConstant.AUDITTRIAL_DIM) && ctx.getConvertAudittrial()==null);
	}

	@Override
	protected void afterConvert() {
		//差额折算生成
		if(ConfigServiceHelper.getBoolChildParam(ctx.getModelVo().id, "CM049", ChildConfigEnum.DIFFCONVERT.getBusinesstypevalue())) {
			new ConvertDifferenceHandle(ctx).generate();
			log.info(String.format(ResManager.loadKDString("组织[%s]执行完折算差。", "AbstractConvertService_1",
					"fi-bcm-business", new Object[0]), ctx.getCvtOrgVo().number));
		}
		// Organizations whose number contains an underscore skip the business rules.
		if (!ctx.getCvtOrgVo().number.contains("_")) {// 编码含下划线的组织不执行业务规则
			//执行单机业务规则
			getBizRuleExecuteService().executeRule(Arrays.asList("IRpt","RAdj"), ctx.getCvtCurrencyVo().number);
			log.info(String.format(ResManager.loadKDString("组织[%s]执行完业务规则。", "AbstractConvertService_2",
					"fi-bcm-business", new Object[0]), ctx.getCvtOrgVo().number));
		}
		// Convert status is updated only when the whole scope was converted.
		if(ctx.isConvertAll()) {
			ConvertServiceHelper.updateConvertStatus(ctx.getModelVo().number, ctx.getScenarioVo().number, ctx.getCvtYearVo().number,
					ctx.getCvtPeriodVo().number, ctx.getCvtOrgVo().number, ctx.getSrcCurrencyVo().number, ctx.getProcess(), ctx.getCvtCurrencyVo().number);
		}

	}

	@Override
	protected void handleExceptions(Set<String> errorMsgs) {
		// Messages are only logged here; the set is returned to the caller unchanged.
		if (!errorMsgs.isEmpty()) {
			log.error("折算找不到的汇率详情--->" + ToStringHelper.deepToString(errorMsgs));
		}
	}
}
