/*
 * Runs a check pass for one calculation context: it prepares and validates the context, deletes
 * stale report records, turns the enabled check formulas into result models, has the service
 * calculate them, and then evaluates each model against each report process to fill new or reused
 * report objects. Per-model results are merged by keeping the one with the highest index.
 * afterCheck then drops passed and all-zero reports and saves both report lists along with the
 * status builder. State is shared through ctx properties such as "report_process", "csb" and
 * "allresultkey", and through the reportHasTxt map. Subclasses adjust the flow by overriding hooks
 * such as customOperation, getCurrency, checkReport and the two-argument deleteInvalidReports.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * CheckService基类，抽取一些公共方法，子类去实现重写
 *
 */
public abstract class AbstractChkCheckService implements ChkCheckService {

	/**
	 * Marks reports that were filled from a text formula. Only fillRepProperty adds entries,
	 * always with the value true, and removeAllZero reads the map so that those reports are kept.
	 */
	protected Map<DynamicObject, Boolean>  reportHasTxt = new ConcurrentHashMap<>();

	@Override
	public CheckResultenum check(CalculateService service) {

		ICalContext ctx = service.get_ctx();
		// Must run first: it fills the currency, the process lists and the "report_process" map
		// that every later step reads, and it throws KDBizException to abort before anything is
		// deleted.
		beforeCheck(ctx);
		List<DynamicObject> formulaSettings = getAllFormulaSettings(ctx);
		// Deletion runs before the empty-formula test, so stale reports are removed even when no
		// formula is enabled.
		deleteReports(ctx);
		// 用于公式状态信息的收集
		ChkStatusBuilder csb = new ChkStatusBuilder(ctx);
		if (CollectionUtils.isEmpty(formulaSettings)) {
			// Storing csb in ctx lets callers read the status builder, which is saved here with
			// nothing collected.
			ctx.setProperty("noFormula", true);
			ctx.setProperty("csb", csb);
			// 总公式未录入
			csb.save();
			return CheckResultenum.NOFORMULA;
		}
		// This call may trim the ctx process lists. If both the process list and
		// "report_process_list" end up empty, there is no scope to check and the result is
		// SUCCESS.
		ChkCheckServiceHelper.removeRptProcess(ctx);
		if (CollectionUtils.isEmpty(ctx.getProcessList()) && CollectionUtils.isEmpty((Collection<?>) ctx.getProperty("report_process_list"))) {
			// 无口径可校验
			ctx.setProperty("csb", csb);
			csb.save();
			return CheckResultenum.SUCCESS;
		}

		List<ChkResultModel> chkResultModels = initFormulaModel(service, formulaSettings);
		if (CollectionUtils.isEmpty(chkResultModels)) {
			ctx.setProperty("csb", csb);
			csb.save();
			return CheckResultenum.SUCCESS;
		}
		// The cube parameter is inverted: when "isSingleChkCheck" is true, formulas are calculated
		// one at a time instead of in batch.
		boolean isBatch = !ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isSingleChkCheck");
		service.batchCalculate(isBatch);
		// getReport fills these lists: newly created reports go into the first and reused old
		// reports into the second. afterCheck prunes both and then saves them.
		List<DynamicObject> newReportAfterCheck = new ArrayList<>();
		List<DynamicObject> oldReportAfterCheck = new ArrayList<>();
		CheckResultenum result = checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck);
		afterCheck(ctx, csb, newReportAfterCheck, oldReportAfterCheck);
        return result;
    }

	/**
	 * 校验
	 * @param service
	 * @param csb
	 * @param chkResultModels
	 * @param newReportAfterCheck
	 * @param oldReportAfterCheck
	 * @return
	 */
	protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
		ICalContext ctx = service.get_ctx();
		// Old reports are queried once per check. Their keys are published to ctx as
		// "allresultkey" for use by helpers.
		Map<String, List<DynamicObject>> oldresultmap = getOldresultmap(ctx);
		ctx.setProperty("allresultkey", new ArrayList<>(oldresultmap.keySet()));
		return checkResult(service, csb, chkResultModels, newReportAfterCheck, oldReportAfterCheck, oldresultmap);
	}

	/**
	 * 初始化公式model
	 * @param service
	 * @param formulaSettings
	 * @return
	 */
	protected List<ChkResultModel> initFormulaModel(CalculateService service, List<DynamicObject> formulaSettings) {
		List<ChkResultModel>  chkResultModels = new ArrayList<>();
		// Member data for all settings is loaded in one batch before the models are built from it.
		Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(formulaSettings);
		ChkCheckServiceHelper.addFormulaModel(service, formulaSettings, chkResultModels, memberMap);
		customOperation(service.get_ctx(), chkResultModels);
		return chkResultModels;
	}

	/**
	 * 当默认添加的 RptProcess和ErptProcess 不满足时,进行的拓展函数
	 * @param chkResultModels 所有的校验公式
	 * @param ctx 计算上下文
	 */
	protected void customOperation(ICalContext ctx, List<ChkResultModel> chkResultModels) {
	}

	protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck){

	}

	/**
	 * 校验逻辑
	 * @param service
	 * @param csb
	 * @param chkResultModels
	 * @param newReportAfterCheck
	 * @param oldReportAfterCheck
	 * @param oldresultmap
	 * @return
	 */
	protected CheckResultenum checkResult(CalculateService service, ChkStatusBuilder csb, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap) {
		ICalContext ctx = service.get_ctx();
		// Maps each old-result key to whether its stored formulas still match the current ones, as
		// worked out by checkIfChkSettingSame.
		Map<String,Boolean> allChkResultModel = new HashMap<>();
		//校验结果中是否包含改变本币公式时,需要查询是否存在老数据,更换过公式需要删除重算
		Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
		for(ChkResultModel resultModel : chkResultModels){
			String fulllformula = ChkCheckServiceHelper.getFulllformula(service,ctx,resultModel);
			String fullrformula = ChkCheckServiceHelper.getFullrformula(service,ctx,resultModel);
			resultModel.setFulllformula(fulllformula);
			resultModel.setFullrformula(fullrformula);
			String chkId = String.valueOf(resultModel.getSetid());
			// Groups the formula text by setting id. For example, setid 7 with left A and right B
			// adds "A@@@B" to the set under "7", and several models that share a setid add several
			// strings.
			leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).add(fulllformula + "@@@" + fullrformula);
		}
		checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);
		CheckResultenum issuccess = CheckResultenum.SUCCESS;
		for(ChkResultModel resultModel : chkResultModels){
			// "report_process" maps a setting id to its process numbers. Models whose setid has no
			// entry, or an empty list, are skipped.
			Map<Long,List<String>> processList = (Map<Long,List<String>>) ctx.getProperty("report_process");
			if (!CollectionUtils.isNotEmpty(processList.get(resultModel.getSetid()))) {
				continue;
			}
			String filledProcess = resultModel.getProcess();
			// A null process means the formula applies to every listed process. The same model
			// object is mutated and evaluated once per process, so afterwards it holds the values
			// of the last one evaluated.
			if (filledProcess == null){
				// 当校验公式没有指定维度值时
				for (String process : processList.get(resultModel.getSetid())){
					String currency = getCurrency(ctx, process);
					// 当报表校验方式是混合报表时，币别和公式指定的币别不同时，跳过校验
					if (ChkCheckReportModeEnum.MIX.getMode().equals(ctx.getProperty("report_process_mode")) && !currency.equals(resultModel.getCurrency())) {
						continue;
					}
					resultModel.setProcess(process);
					resultModel.setCurrency(currency);
					CheckResultenum result = getCheckResult(service, csb, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
					issuccess = dealCheckResult(issuccess, result);
				}
			}else {
				// With a fixed process, only that process is evaluated, using the currency this
				// class resolves for it.
				String currency = getCurrency(ctx, filledProcess);
				resultModel.setCurrency(currency);
				CheckResultenum result = getCheckResult(service, csb, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
				issuccess = dealCheckResult(issuccess, result);
			}
		}
		return issuccess;
	}

	private CheckResultenum dealCheckResult(CheckResultenum issuccess, CheckResultenum result) {
		// A result replaces the current one only when its index is strictly larger. Starting from
		// SUCCESS, this keeps the highest-index result seen, and ties keep the earlier value.
		if (result.getIndex() > issuccess.getIndex()) {
			issuccess = result;
		}
		return issuccess;
	}

	/**
	 * 获取旧的校验报告
	 * @param ctx
	 * @return
	 */
	protected Map<String, List<DynamicObject>> getOldresultmap(ICalContext ctx) {
		// Combines the common ctx filter with "chkformula in" every formula id of the context, so
		// only reports tied to current formulas are loaded.
		List<QFilter> fl = oldResultMapFilter(ctx);
		return ChkCheckServiceHelper.getOldResultMap(fl);
	}

	/**
	 * 校验校验公式是否有变化
	 * @param oldresultmap
	 * @param allChkResultModel
	 * @param leftAndRightFormulas
	 */
	protected void checkIfChkSettingSame(Map<String, List<DynamicObject>> oldresultmap, Map<String, Boolean> allChkResultModel, Map<String, Set<String>> leftAndRightFormulas) {
		leftAndRightFormulas.forEach((chkId, formulas) -> {
			oldresultmap.forEach((k, v) -> {
				// This is a substring test on the key, not an equality test. If a key matches
				// several chkIds, the last one processed decides its value.
				if(k.contains(chkId)){
					boolean chkSettingSame = ChkCheckServiceHelper.isChkSettingSame(v, formulas);
					allChkResultModel.put(k, chkSettingSame);
				}
			});
		});
	}

	/**
	 * 更新校验报告
	 * @param service
	 * @param csb
	 * @param newReportAfterCheck
	 * @param oldReportAfterCheck
	 * @param oldresultmap
	 * @param resultModel
	 * @param allChkResultModel
	 * @return
	 */
	protected CheckResultenum getCheckResult(CalculateService service, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
		DynamicObject report = getReport(service, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
		// In this class getReport never returns null, so a skip here only happens when a subclass
		// overrides getReport or checkReport.
		if (checkReport(report, resultModel.getFulllformula(), resultModel.getFullrformula())) {
			return CheckResultenum.SUCCESS;
		}
		ICalContext ctx = service.get_ctx();
		String process = resultModel.getProcess();
		String currency = resultModel.getCurrency();
		// Order matters: properties and process are set first, and checkPass reads the report's
		// stored result type before fillCheckResult2Rep writes the new result. The status is
		// collected last, from the filled report.
		fillRepProperty(service, resultModel, report);
		ChkCheckServiceHelper.setProcess2Report(ctx, report, process, currency);
		checkPass(report, resultModel);
		CheckResultenum result = ChkCheckServiceHelper.fillCheckResult2Rep(resultModel, report);
		csb.collectStatus(resultModel.getSetid(), process, isReportPass(report));
		return result;
	}

	/**
	 * 设置报告填充的值--索引维度AND其他字段
	 * @param service
	 * @param resultModel
	 * @param report
	 */
	protected void fillRepProperty(CalculateService service, ChkResultModel resultModel, DynamicObject report) {
		ChkCheckServiceHelper.fillRepProperty(service, resultModel, report);
		// Flags the report so the all-zero pruning keeps it.
		if(resultModel.isText()) {
			reportHasTxt.put(report, true);
		}
	}

	private static boolean isReportPass(DynamicObject report) {
		// Any result type other than UNPASS counts as a pass, including a forced pass.
		return ChkResultTypeEnum.UNPASS.getIndex() != report.getInt("chkresulttype");
	}

	/**
	 * 判断报告是否跳过填充
	 * @param report
	 * @param fulllformula
	 * @param fullrformula
	 * @return
	 */
	protected boolean checkReport(DynamicObject report, String fulllformula, String fullrformula) {
		return report == null;
	}

	/**
	 * 获取报告 -- 获取旧报告或创建新报告
	 * 找不到旧报告时根据当前ctx新初始化报告
	 * @param service
	 * @param newReportAfterCheck
	 * @param oldReportAfterCheck
	 * @param oldresultmap
	 * @param resultModel
	 * @param allChkResultModel
	 * @return
	 */
	protected DynamicObject getReport(CalculateService service, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
		ICalContext ctx = service.get_ctx();
		DynamicObject report = ChkCheckServiceHelper.getReport(ctx, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
		// When no old report matches, a new one is built from ctx and tracked as new so afterCheck
		// saves it.
		if (report == null) {
			report = ChkCheckServiceHelper.initReportByCtx(ctx);
			newReportAfterCheck.add(report);
		}
		return report;
	}

	/**
	 * 校验未通过而报告已是强制通过时，将公式结果标记为强制通过
	 * @param report
	 * @param resultModel
	 */
	protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
		// Only a failing formula is affected. If the report was previously forced through, the
		// model keeps that forced-pass state.
		if (!resultModel.isPass()) {
			int index = report.getInt("chkresulttype");
			if (ChkResultTypeEnum.FORCEPASS.getIndex() == index) {
				resultModel.setForcePass(true);
			}
		}
	}

	protected String getCurrency(ICalContext ctx, String process) {
		// This base version ignores the process and uses the context currency. Subclasses can
		// return a currency per process, which MIX mode compares against the formula.
		return ctx.getCurrency();
	}

	/**
	 * 筛选出上下文环境的 && 报告上校验公式属于当前公式的记录作为结果
	 * @param ctx
	 * @return
	 */
	protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
		List<Long> ids = ChkCheckServiceHelper.getAllFormulaIdsByCTX(ctx, null);
		List<QFilter> comFilter = ChkCheckServiceHelper.getComFilter(ctx);
		comFilter.add(new QFilter("chkformula", "in", ids));
		return comFilter;
	}

	/**
	 * 删除符合条件的老报告
	 * @param ctx
	 */
	protected void deleteLastCheckReports(ICalContext ctx) {
		List<QFilter> fdl = ChkCheckServiceHelper.getDeleteDirtyFilters(ctx);
		// Reports that carry a note, or whose result is FORCEPASS, survive the deletion, so manual
		// input is preserved across runs.
		fdl.add(new QFilter("note", "=", ""));
		fdl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
		if (CollectionUtils.isNotEmpty(fdl)) {
			DeleteServiceHelper.delete("bcm_chkreport", fdl.toArray(new QFilter[0]));
		}
	}

	/**
	 * 获取符合当前维度的公式
	 * @param ctx
	 * @return
	 */
	protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
		// Only formulas whose status is enabled are checked.
		return ChkCheckServiceHelper.getFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
	}

	/**
	 * The currency is filled before the process scope, because the currency branch of fillProcess
	 * reads the currency properties in ctx.
	 */
	protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
		fillCurrency(ctx, modelId);
		fillProcess(ctx);
	}

	protected void fillProcessListByProcess(ICalContext ctx) {
		ChkCheckServiceHelper.fillProcessListByProcess(ctx);
	}

	protected void fillProcessListByCurrency(ICalContext ctx){
		// An entity-currency context checks ERptProcess with mcstatus ERPT. A parent-currency
		// context checks RptProcess with mcstatus RPT. Any other context checks RptProcess without
		// setting mcstatus.
		if (ChkCheckServiceHelper.isEcCurrency(ctx, (String)ctx.getProperty("ecCurrency"))) {
			ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_ERPT);
			ctx.setProcessList(ParamConstant.ERptProcess);
		} else if (ChkCheckServiceHelper.isParentCurrency(ctx, (String)ctx.getProperty("pcCurrency"))) {
			ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_RPT);
			ctx.setProcessList(ParamConstant.RptProcess);
		} else {
			ctx.setProcessList(ParamConstant.RptProcess);
		}
	}

	/**
	 * 判断是否当前链式，是本币还是非本币,并设置上下文的币别
	 * @param ctx
	 * @param modelId
	 */
	protected void fillCurrency(ICalContext ctx, long modelId) {
		ChkCheckServiceHelper.fillCurrency(ctx, modelId);
	}

	/**
	 * 初始化报告口径属性为空映射
	 * @param ctx
	 */
	protected void fillReportProcessProperty(ICalContext ctx) {
		// Resets the map to empty. Subclasses or helpers must fill it, because checkResult skips
		// any setting id without an entry.
		ctx.setProperty("report_process", new HashMap<>());
	}

	protected void checkFlowStatus(ICalContext ctx) {
		ChkCheckServiceHelper.checkFlowStatus(ctx);
	}

	/**
	 * 校验后处理并保存报告
	 * @param ctx
	 * @param csb				收集公式校验结果的容器
	 * @param newReportAfterCheck
	 */
	protected void afterCheck(ICalContext ctx,ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck){
		// Invalid old reports are removed first, then passed ones, then all-zero ones, and only
		// what remains is saved. The status builder is saved last.
		deleteInvalidReports(ctx, oldReportAfterCheck);
		removePassedReport(newReportAfterCheck, oldReportAfterCheck);
		removeAllZeroReport(newReportAfterCheck, oldReportAfterCheck);
		SaveServiceHelper.save(newReportAfterCheck.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(oldReportAfterCheck.toArray(new DynamicObject[0]));
		csb.save();
	}

	/**
	 * 全0(0、0.0)数据不保存  保存时不显示其数据
	 */
	protected void removeAllZeroReport(List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
		removeAllZero(newReportAfterCheck);
		// Only old reports that are not FORCEPASS and have an empty note are candidates for
		// all-zero pruning.
		List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream().filter(rel -> !String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()).equals(rel.getString("chkresulttype"))
				&& !StringUtils.isNotEmpty(rel.getString("note"))).collect(Collectors.toList());
		removeAllZero(oldReportPassed);
	}

	/**
	 * Example: left result "0.00", right result "0" and left formula "A+B" leave "AB" after
	 * stripping, so the report is dropped if the right formula also leaves text. A formula of just
	 * "0+0" strips to empty, so the report is kept.
	 */
	private void removeAllZero(List<DynamicObject> reports){
		// 规则：左右结果全部为0，且左右公式都含有0和运算符以外的内容时，不保存该报告
		reports.removeIf(e -> {
			// 文本类报告不清理
			if (Boolean.TRUE.equals(reportHasTxt.get(e))) {
				return false;
			}
			// A report with an empty right result is always kept.
			if (StringUtils.isEmpty(e.getString("rightresult"))) {
				return false;
			}
			String fulllformula = e.getString("fulllformula");
			String fullrformula = e.getString("fullrformula");
			// 公式中不含取数函数时才判断全0
			if (!ChkFormulaServiceHelper.hasXdmFormula(fulllformula) && !ChkFormulaServiceHelper.hasXdmFormula(fullrformula)) {
				// 左右结果中的数值是否全为0
				String leftresult = e.getString("leftresult");
				String rightresult = e.getString("rightresult");
				// Every number the pattern finds in each result string must be zero.
				Matcher leftMatcher = ParamConstant.PATTERN_NUMBER.matcher(leftresult);
				Matcher rightMatcher = ParamConstant.PATTERN_NUMBER.matcher(rightresult);
				boolean  allZero = checkIfAllZero(leftMatcher) && checkIfAllZero(rightMatcher);
				if (!allZero) {
					return false;// 不删除
				}
				// The character class strips the digit 0, '%', '.', '+', '*', '/' and '-', then
				// checks whether anything else remains.
				return !fulllformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty()
						&& !fullrformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty();// 左右公式都含有其他内容时删除该数据
			}
			return false;
		});
	}

	private boolean checkIfAllZero(Matcher matcher) {
		boolean anyMatch = false;
		// Returns false when no number is found, so a result without numbers never counts as all
		// zero. compareTo ignores scale, so "0.00" equals zero.
		while (matcher.find()) {
			anyMatch = true;
			String group = matcher.group();
			if(BigDecimal.ZERO.compareTo(new BigDecimal(group)) != 0){
				return false;
			}
		}
		return anyMatch;
	}

	/**
	 * 参数控制设置不保存校验正确报告
	 * @param newReportAfterCheck
	 * @param oldReportAfterCheck
	 */
	protected void removePassedReport(List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
		// Governed by a global parameter. When it is set, new passed reports are simply not saved,
		// and old passed reports with an empty note are removed from the list and deleted from
		// bcm_chkreport by id.
		boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
		if(isOnlySaveFailChk) {
			newReportAfterCheck.removeIf(rel-> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")));

			List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream().filter(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype"))
					&& StringUtils.isEmpty(rel.getString("note"))).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(oldReportPassed)) {
				oldReportAfterCheck.removeAll(oldReportPassed);
				List<Long> id = oldReportPassed.stream().map(rel -> rel.getLong("id")).collect(Collectors.toList());
				DeleteServiceHelper.delete("bcm_chkreport", new QFilter[] { new QFilter("id", "in", id) });
			}
		}
	}

	protected void valid(ICalContext ctx){
		// A context with no currency cannot be checked, so the run stops here with a business
		// error.
		if (ctx.getCurrency() == null) {
			throw new KDBizException(ResManager.loadKDString("币别编码不能为空。", "AbstractChkCheckService_0", "fi-bcm-business"));
		}
	}

	private void prepare(ICalContext ctx){
		// The whole fill is skipped for a context already marked as filled. The order matters
		// because each step relies on properties set by the steps before it.
		if(!ctx.isFilled()) {
			// 填充校验公式中需要的通用属性
			fillCommonProperty2CTX(ctx);
			// 填充bp相关信息：number -> id
			fillBpNumber2Id(ctx);
			// 初始化币别和口径
			fillCurrencyAndProcess2Ctx(ctx, ctx.getModelId());
			// 初始化报告结构的报告口径币别，为后面自定义
			fillReportProcessProperty(ctx);
			// 填充合并方案信息
			fillCslScheme(ctx);
		}
	}

	private void fillCslScheme(ICalContext ctx) {
		ChkCheckServiceHelper.fillCslScheme(ctx);
	}

	private void fillBpNumber2Id(ICalContext ctx) {
		ChkCheckServiceHelper.fillBpNumber2Id(ctx);
	}

	/**
	 * 校验前准备工作，包括上下文填充、必填校验和状态检查。
	 */
	protected void beforeCheck(ICalContext ctx) {
		// The context is filled first, then validated, then checked for period, flow and lock
		// status. Any of these steps can throw and end the run.
		prepare(ctx);
		valid(ctx);
		checkStatus(ctx);
	}

	/**
	 * 校验范围初始化
	 * @param ctx
	 */
	protected void fillProcess(ICalContext ctx) {
		// With no explicit process, the scope is derived from the currency. Either way, process
		// numbers are then resolved to ids in ctx.
		if (StringUtils.isEmpty(ctx.getProcess())) {
			fillProcessListByCurrency(ctx);
		} else {
			// 从口径获取口径列表
			fillProcessListByProcess(ctx);
		}
		// 填充口径列表所需数据：number->id 存到ctx
		ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
	}

	/**
	 * 删除不用的校验记录和上次的校验记录
	 * @param ctx
	 */
	private void deleteReports(ICalContext ctx) {
		// 删除没用的报告
		deleteInvalidReports(ctx);

		// 删除上次检查的无效报告
		deleteLastCheckReports(ctx);
	}

	/**
	 * 删除未关联校验公式的无用报告
	 * @param ctx
	 */
	protected void deleteInvalidReports(ICalContext ctx) {
		List<QFilter> fl = ChkCheckServiceHelper.getComFilter(ctx);
		// Targets reports whose chkformula is 0, which means they are linked to no formula, again
		// sparing reports with a note or a FORCEPASS result.
		fl.add(new QFilter("chkformula", "=", 0));
		fl.add(new QFilter("note", "=", ""));
		fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
		DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
	}

	private void fillCommonProperty2CTX(ICalContext ctx) {
		ChkCheckServiceHelper.fillCommonProperty2CTX(ctx);
	}

	/**
	 * 检查期间、流程及引用锁定状态
	 * @param ctx 上下文
	 */
	private void checkStatus(ICalContext ctx) {
		// A "skipcheck" property holds a message and stops the run with it. Otherwise the period,
		// flow and quote-lock checks run in that order.
		if (ctx.getProperty("skipcheck") != null) {
			throw new KDBizException((String) ctx.getProperty("skipcheck"));
		} else {
			ChkCheckServiceHelper.checkPeriodStatus(ctx);
			checkFlowStatus(ctx);
			ChkCheckServiceHelper.checkIsQuoteLocked(ctx);
		}
	}
}
