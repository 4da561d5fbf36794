/*
 * Runs one organization's currency conversion, with all inputs and outputs carried by the shared
 * context object. The run stops early when the period is closed or the merge flow is submitted. If
 * conversion is not requested, the model has no change-type dimension, or no rate exists on the
 * conversion path, it only runs the IRpt and RAdj business rules, under extra conditions, and
 * returns. Otherwise it loads the rate model into the context, then runs the subclass
 * beforeConvert hook, each convertor in chain order, one cube save, and each convertor's
 * afterConvert. The subclass afterConvert and handleExceptions hooks run last.
 */
package kd.fi.bcm.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.convertor.ConvertorFactory;
import kd.fi.bcm.business.convert.convertor.IConvertor;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractConvertService implements IConvertService {
	protected ICvtContext ctx;
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
	/**
	 * Built once in the constructor from the same context; list order is the order in which
	 * convertors run.
	 */
	private List<IConvertor> chain;

	public AbstractConvertService(ICvtContext ctx) {
		this.ctx = ctx;
		chain = ConvertorFactory.genConvertorChain(ctx);
	}

	@Override
	public Set<String> convert() {
		// Messages are gathered in a set, so identical messages from several convertors appear
		// once; every skip path returns this set empty.
		Set<String> errorMsgs = new HashSet<>(16);
		if (!ctx.checkPeriodStatusIsOpen()) {
			log.info(ctx.getCvtOrgVo().number + " period is close, skip");
			return errorMsgs;
		}
		if (ctx.checkPcFlowStatusIsSubmit()) {
			log.info(ctx.getCvtOrgVo().number + " merge status is submit, skip");
			return errorMsgs;
		}
		boolean existCTDimension = MemberReader.isExistChangeTypeDimension(ctx.getModelVo().id);
		Boolean noRateCondition = whenCvtPathNoRate(ctx);
		// Any one condition is enough for the rule-only path; for example, a missing rate makes
		// noRateCondition true even when willBeConvert is true.
		if (!ctx.willBeConvert() || !existCTDimension || noRateCondition){//不满足以上折算条件，才走单机规则
			// Rules are skipped for elimination or checking calls and for organizations whose
			// number contains an underscore.
			if(!ctx.isConvert4InvElim() && !ctx.isConvert4Checking() && !ctx.getCvtOrgVo().number.contains("_")) {
				//当为抵消分录或者从校验走进来，不再走折算再执行业务规则
				getBizRuleExecuteService().executeRule(Arrays.asList("IRpt","RAdj"), ctx.getCvtCurrencyVo().number);
				log.info(String.format(ResManager.loadKDString("组织[%s]执行完业务规则。", "AbstractConvertService_2",
						"fi-bcm-business", new Object[0]), ctx.getCvtOrgVo().number));
			}
			return errorMsgs;
		} 

		try {
			prepareExchange();
		} catch (Exception e) {
			// Only the exact CvtExchangeException class becomes a returned message; subclasses and
			// every other exception propagate.
			if (e.getClass().equals(CvtExchangeException.class)) {
				String error = e.getMessage();
				errorMsgs.add(error);
				return errorMsgs;
			}
			else throw e;
		}
		// When this CM049 switch is off, the rate model is still loaded and the subclass
		// afterConvert and handleExceptions still run.
		if(ConfigServiceHelper.getBoolChildParam(ctx.getModelVo().id, "CM049", ChildConfigEnum.BASECONVERT.getBusinesstypevalue())){
			beforeConvert();

			// Each convertor's beforeConvert runs just before its own doConvert, not all of them
			// first.
			chain.forEach((convertor) -> {
				convertor.beforeConvert();
				errorMsgs.addAll(convertor.doConvert());
			});
			// One save after every doConvert writes all value pairs gathered in the context;
			// convertors' afterConvert then runs against saved data.
			saveCvtValues2CubeDb(ctx.getSaveValPairs());
			chain.forEach((convertor) -> errorMsgs.addAll(convertor.afterConvert()));
			log.info(String.format(ResManager.loadKDString("组织[%s]执行完标准折算。", "AbstractConvertService_0",
					"fi-bcm-business", new Object[0]), ctx.getCvtOrgVo().number));
		}

		afterConvert();
		handleExceptions(errorMsgs);
		log.info(String.format(ResManager.loadKDString("组织[%s]执行完标准折算", "AbstractConvertService_0",
				"fi-bcm-business", new Object[0]), ctx.getCvtOrgVo().number));
		return errorMsgs;
	}

	/**
	 * 交易性折算处理
	 */
	private void prepareExchange() {
		// The rate model is stored in the context, so this must run before the convertor chain
		// reads it.
		ctx.setRateModel(ExchangeQueryService.queryExchange(ctx, true, ctx.getCvtCurrencyVo().number)); // 交易性折算查询
	}
	
	/**
	 * 折算路径上查不到汇率时返回true，此时不需要折算，走单机规则
	 */
	private Boolean whenCvtPathNoRate(ICvtContext ctx) {
		// Returns FALSE only when the target-currency member exists, the process member found by
		// the source currency number exists, and queryExchangeNoExist returns false; any missing
		// member gives TRUE.
		Long modelId = ctx.getModelVo().id;
		Long entityId = ctx.getCvtOrgVo().id;
		Long sceneId = ctx.getScenarioVo().id;
		Long fyId = ctx.getCvtYearVo().id;
		Long periodId = ctx.getCvtPeriodVo().id;
		Map<String, Object> orgRate = ExchangeQueryService.queryOrgRate(modelId, entityId, sceneId, fyId, periodId);
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(ctx.getModelVo().number, ctx.getSrcCurrencyVo().number);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(ctx.getModelVo().number, ctx.getCvtCurrencyVo().number);		
		// The organization's rate record id taken from this map is the key for the rate lookup
		// below.
		long orgRateId = (Long) orgRate.get("exchangerate");
		if(IDNumberTreeNode.NotFoundTreeNode != currencyNode
			    && IDNumberTreeNode.NotFoundTreeNode != processNode 
				&& !ExchangeQueryService.queryExchangeNoExist(modelId, sceneId, fyId, periodId, orgRateId, processNode.getId(), currencyNode.getId())) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	/**
	 * 将折算结果写入Cube
	 */
	private void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {

		// An empty list means nothing was converted, so no builder is created and nothing is
		// saved.
		if (cvtValues.isEmpty())
			return;
		OlapSaveBuilder save = new OlapSaveBuilder(ctx.getModelVo().number);
		save.setNeedMonitorDataStatus(ctx.isNeedMonitorDataStatus());
		// Cross dimensions are the selected ones minus the fixed ones, which are added below with
		// a single member each.
		save.setCrossDimensions(getFilterFields().toArray(new String[0]));
		save.setMeasures(ctx.getMeasures());
		addfixedDimension(save);
		save.setCellSet(cvtValues);
		save.doSave();
	}

	private void addfixedDimension(OlapSaveBuilder save) {
		ctx.getFixDim2MembNumber().forEach((dimNumber, membNumber) -> save.addFixedDimension(dimNumber, membNumber));
	}

	/**
	 * Example: selected dimensions [A, B, C] with fixed [B] give [A, C].
	 */
	protected List<String> getFilterFields() {
		String[] allDimKeys = ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(10);

		filterDimKeys.addAll(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(ctx.getFixDims()));
		return filterDimKeys;
	}

	protected abstract void handleExceptions(Set<String> errorMsgs);

	protected abstract void beforeConvert();

	protected abstract void afterConvert();

	// region 执行脚本

	private BizRuleExecuteService bizRuleSrv;

	/**
	 * 获取业务规则服务
	 */
	protected BizRuleExecuteService getBizRuleExecuteService() {
		// Created lazily once per service and cached, so context values are read only on the first
		// call.
		if (bizRuleSrv == null) {
			ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModelVo()),
					SimpleItem.newOne(ctx.getCvtOrgVo()), SimpleItem.newOne(ctx.getCvtYearVo()),
					SimpleItem.newOne(ctx.getCvtPeriodVo()), SimpleItem.newOne(ctx.getScenarioVo()),false);
			// A template id marks the run as coming from a report and limits rules to that single
			// template, parsed from its string form.
			if(ctx.getTemplateId()!=null) {
				exeCtx.setFromRpt(true);
				exeCtx.setTempids(Collections.singletonList(Long.valueOf(ctx.getTemplateId().toString())));
			}
			bizRuleSrv = new BizRuleExecuteService(exeCtx);
		}
		return bizRuleSrv;
	}
	// endregion
}
