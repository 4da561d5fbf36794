package kd.fi.bcm.business.chkcheck.serviceHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckBatchReportService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckMergeService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckReportListNoReportService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckReportListService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckReportRecheckService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckReportService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckScheduleService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckServiceHelper {

	public static final Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);
	public static final WatchLogger WATCH_LOG = BcmLogFactory.getWatchLogInstance(true, ChkCheckServiceHelper.class);
	// Matches a numeric or quoted constant joined to the expression by an operator
	private static final Pattern PATTERN_CONTAIN_CONSTANT = Pattern.compile("(?<=\\))\\s*[+\\-*/><=]\\d+(\\.\\d+)?|^\\d+(\\.\\d+)?[+\\-*/><=]|[+\\-*/><=]\".*\"|\".*\"[+\\-*/><=]");

	/**
	 * Properties copied from the batch context into each per-entity context.
	 */
	private static final String[] BATCH_COPY_PROPERTY = new String[]{"year", "period", "scenario","currency", "bp_Number2Id", "reportType", "cslSchemeId", "alltemplate" ,"memberData"};
	private static final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

	private ChkCheckServiceHelper(){

	}

	public static List<DynamicObject> getFormulaListByCTX(ICalContext ctx, String status){
		DynamicObject[] docs = getAllFormulaListByCTX(ctx,status);
		return doFilter(ctx,docs);
	}

	public static List<DynamicObject> getFormulaListByReportId(ICalContext ctx){
		List<Long> formulaIds = getFormulaIdByReportId(ctx);
		DynamicObject[] docs = BusinessDataServiceHelper.load(formulaIds.toArray(),  BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
		return doFilter(ctx,docs);
	}


	public static List<DynamicObject> getFormulaListByReportIdExcludeProcess(ICalContext ctx){
		List<Long> formulaIds = getFormulaIdByReportId(ctx);
		DynamicObject[] docs = BusinessDataServiceHelper.load(formulaIds.toArray(),  BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
		return doFilterExcludeProcess(ctx,docs);
	}

	public static DynamicObject[] getAllFormulaListByCTX(ICalContext ctx, String status){
		List<Long> ids = getAllFormulaIdsByCTX(ctx,status);
		if(CollectionUtils.isEmpty(ids)){
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
	}

	public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status){
		Long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
		QFilter fm = new QFilter("model", "=", modelId);
		if(status != null)
			fm.and(new QFilter("status", "=", status));
		if(ctx.getProperty("temp") != null) {
			QFilter filter = new QFilter("multitemplate.fbasedataid.number", "=", ctx.getProperty("temp").toString());
			fm.and(filter);
		}

		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id,mulcslscheme.fbasedataid.id", new QFilter[]{fm});
		List<Long> ids = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(doc)){
			for(DynamicObject obj : doc){
				// A formula is kept when the context has no consolidation scheme, when the formula
				// has none (0), or when the two schemes are equal.
				if(ctx.getProperty("cslSchemeId") == null || obj.getLong("mulcslscheme.fbasedataid.id") == 0
					|| obj.getLong("mulcslscheme.fbasedataid.id") == ((Long) ctx.getProperty("cslSchemeId")).longValue()){
					ids.add(obj.getLong("id"));
				}
			}
		}

		return ids;
	}

	private static List<String> getAllFormulas(ICalContext ctx,String formula, Map<String, List<String>> numbermap){
		if(MapUtils.isEmpty(numbermap)) {
			// With no member map, xdm formulas and ordinary formulas are returned unchanged. A
			// non-empty map expands the formula over the cartesian product of its members.
			if(ChkFormulaServiceHelper.isXdmFormula(formula)) return Collections.singletonList(formula);
			if (mixModeAndNoCurrency(ctx,formula))  {
				// mixed mode without a currency: the formula is checked twice, once per currency
				List<String> formulas = new ArrayList<>();
				formulas.add(formula);
				formulas.add(formula);
				return formulas;
			}
			return Collections.singletonList(formula);
		}

        List<String> dimcarte = cartesianDim(numbermap);
        return cartesianFormulaInChkCheck(dimcarte, formula, ctx);
	}

	private static boolean mixModeAndNoCurrency(ICalContext ctx, String formula) {
		// True only when the context has no currency, the formula has a BP part but no C part, and
		// the report process mode is MIX.
		return StringUtils.isEmpty(ctx.getCurrency()) && ParamConstant.PATTERN_BP.matcher(formula).find() && !ParamConstant.PATTERN_C.matcher(formula).find() && ctx.getProperty("report_process_mode") != null
				&&  ctx.getProperty("report_process_mode").equals(ChkCheckReportModeEnum.MIX.getMode());
	}

	public static List<String> getRealFormula(ICalContext ctx,String formula, Map<String, List<String>> numbermap){
		if(StringUtils.isEmpty(formula)) return new ArrayList<>();
		String curFy = ctx.getYear();
		String curPer = ctx.getPeriod();
		List<String> formulas = getAllFormulas(ctx,formula, numbermap);
		List<String> newFormulas = new ArrayList<>(formulas.size());
		Set<String> distinctFormulas = new HashSet<>(formulas.size());
		for (String f : formulas) {
			List<String> vList = ChkFormulaServiceHelper.getVList(f);
			// The first occurrence of a formula is filled with the entity currency and any repeat
			// with the parent currency. This pairs with mixModeAndNoCurrency, which returns the
			// same formula twice.
			if(distinctFormulas.add(f)) {
				ctx.setProperty("fillCurrency", "ec");
			}else {
				ctx.setProperty("fillCurrency", "pc");
			}
			List<String> newVList = fixDefaultDim(ctx, vList, curFy, curPer);
			// Cleared right away so the fill mode does not leak into later use of the shared
			// context.
			ctx.setProperty("fillCurrency",null);
			// A null from fixDefaultDim makes the whole result null, not an empty list, so callers
			// must check for null.
			if(newVList==null) return null;
			for (int i = 0; i < newVList.size(); i++) {
				// Spaces are stripped from the whole formula before each replace, so every
				// variable is matched without spaces. newVList is read by the same index as vList,
				// so both must have the same order and size.
				f = f.replace(" ", "").replace(vList.get(i).replace(" ", ""), newVList.get(i));
			}
			newFormulas.add(changePercentToDec(f));
		}

		return newFormulas;
	}

	public static String changePercentToDec(String formula) {
		// Each pass turns one percent literal into a decimal, for example "50%" becomes "0.5",
		// until no '%' remains.
		while (formula.indexOf('%') > -1) {
			int percentSymbolPosition = formula.indexOf('%');
			int numberBegin = getPercentNumberBeginPosition(formula);
			// A begin position at or after the '%' means no digits or dots come right before it.
			if (numberBegin >= percentSymbolPosition) {
				throw new KDBizException(ResManager.loadKDString("百分数格式不正确。请检查公式。","ChkCheckServiceHelper_15","fi-bcm-business"));
			}
			String percentNumber = formula.substring(numberBegin, percentSymbolPosition);
			try {
				BigDecimal number = new BigDecimal(percentNumber).divide(BigDecimal.valueOf(100));
				formula = formula.replace(percentNumber + "%", number.toString());
			} catch (Exception ex) {
				throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("百分数格式不正确。请检查公式。","ChkCheckServiceHelper_15","fi-bcm-business")));
			}
		}

		return formula;
	}

	/**
	 * Walks left from the first '%' over digits and dots. It returns 0 when that run reaches the
	 * start of the formula.
	 */
	private static int getPercentNumberBeginPosition(String formula) {
		int percentSymbolPosition = formula.indexOf("%");
		for (int i = percentSymbolPosition - 1; i >= 0; --i) {
			if (!Character.isDigit(formula.charAt(i)) && '.' != formula.charAt(i)) {
				return i + 1;
			}
		}

		return 0;
	}

	@SDKMark
	public static CheckResultenum check(ICalContext ctx) {
		WATCH_LOG.startWatch();
        ctx.setNestDataProvider(null);
        ChkSourceEnum sourceType = (ChkSourceEnum) ctx.getProperty("chksourcetype");
        // A missing source type defaults to REPORT and is stored back, so the log lines and the
        // chosen service see the same value.
        if(sourceType == null) {
        	sourceType = ChkSourceEnum.REPORT;
        	ctx.setProperty("chksourcetype", sourceType);
        }
		WATCH_LOG.info(String.format("Begin [%s] ChkCheck...", ctx.getProperty("chksourcetype").toString()));
		String key = generateKey(ctx);
		// The key holds the start time and lives for 1800 s. isKeyValid uses the same 30-minute
		// limit, so a check counts as running until it finishes or 30 minutes pass.
		distributeSessionlessCache.put(key,String.valueOf(System.currentTimeMillis()),1800);
		CheckResultenum checkResultenum;
		try {
			switch (sourceType) {
				case CHECK_REPORT:
					checkResultenum = ChkCheckReportService.getInstance().check(new CalculateService(ctx));
					break;
				case RECHECK_REPORT:
					checkResultenum = ChkCheckReportRecheckService.getInstance().check(new CalculateService(ctx));
					break;
				case MERGE:
					checkResultenum = ChkCheckMergeService.getInstance().check(new CalculateService(ctx));
					break;
				case INTELLIGENT_SCHEDULE:
					checkResultenum = ChkCheckScheduleService.getInstance().check(new CalculateService(ctx));
					break;
				case NO_REPORT_CHECK:
					checkResultenum = ChkCheckReportListNoReportService.getInstance().check(new CalculateService(ctx));
					break;
				// REPORT and any other source type not listed above go to the report list service.
				default:
					checkResultenum = ChkCheckReportListService.getInstance().check(new CalculateService(ctx));
					break;
			}
			// 清除校验期间相关缓存
			CacheGenFactory.getTemporaryCache().invalidateStartsWithKey("chkcheckcache_");
		}finally {
			distributeSessionlessCache.remove(key);
		}
		WATCH_LOG.infoEnd(String.format("Finish [%s] ChkCheck...", ctx.getProperty("chksourcetype").toString()));
		return checkResultenum;
	}

	public static boolean isKeyValid(String key) {
		if (distributeSessionlessCache.get(key) != null) {
			Long cachedTime = LongUtil.toLong(distributeSessionlessCache.get(key));
			// Integer minutes since the key was stored. For example, stored at 1,000,000 ms and
			// read at 2,800,000 ms gives 1,800,000 / 1000 / 60 = 30, so the key is expired and
			// removed.
			if ((System.currentTimeMillis() - cachedTime) / 1000 / 60 >= 30) {
				distributeSessionlessCache.remove(key);
				return false;
			}
			return true;
		}
		return false;
	}

	public static Map<Pair<Long,Long>, CheckResultenum> check(ICalContext ctx,boolean isBatch) {
		WATCH_LOG.startWatch();
		WATCH_LOG.info(String.format("Begin BatchChkCheck... ctx=[%s]", ctx));
		boolean clickCheck = (boolean) ctx.getProperty("clickCheck");
		if(!isBatch) {
			// Only batch report checks are supported here.
			throw new UnsupportedOperationException("only supported batchReport check");
		}
		prepareCommonData(ctx);
		// Period and flow status are checked before any existing records are deleted.
		checkPeriodStatus(ctx, true);
		checkFlowStatus(ctx, true);
		DynamicObjectCollection reportlist = (DynamicObjectCollection)ctx.getProperty("selecttemplatelist");
		Map<Long, String> tempMap = (Map<Long, String>) ctx.getProperty("tempmap");
		Map<Long, List<Long>> chkFormulaSettings = (Map<Long, List<Long>> ) ctx.getProperty("batchcheckorg");
		Map<String, List<DynamicObject>> temp2FormulaId = (Map<String, List<DynamicObject>>) ctx.getProperty("temp2formulaid");
		Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>)ctx.getProperty("batchformulaid2process");
		Map<String, Long> firstversionTempMap = (Map<String, Long>)ctx.getProperty("firstversionmap");
		Map<Long,String[]> org2CurMap = (Map<Long,String[]>) ctx.getProperty("org2Currency");
		Map<String,List<Long>> ecMap = new HashMap<>(); // key: isEc, value: org ids
		// 删除报表批量校验范围内的所有批量检查表记录
		batchDeleteReport(ctx, chkFormulaSettings, org2CurMap, ecMap);
		Map<Long,List<DynamicObject>> org2SelectReports = reportlist.stream().collect(Collectors.groupingBy(r -> r.getLong("entity")));
		Map<Pair<Long,Long>, CheckResultenum> results = new ConcurrentHashMap<>();
		Set<String> errMsgs = new ConcurrentSkipListSet<>();
		// One count per entity. Each task counts down in its finally block, so a failing entity
		// never keeps the wait from ending.
		CountDownLatch latch = new CountDownLatch(org2SelectReports.size());
		List<ICalContext> ctxList = new CopyOnWriteArrayList<>();
		Map<Long,Long> firstTmpId2RealTmpId = new ConcurrentHashMap<>(16);
		for (Map.Entry<Long, List<DynamicObject>> entry : org2SelectReports.entrySet()) {
			long orgId = entry.getKey();
			String orgNum = MemberReader.findEntityMemberById(ctx.getCubeNumber(),Long.valueOf(orgId)).getNumber();
			ThreadPoolService.runReportListChkThread(()->{
				ICalContext singleCtx = null;
				try {
					singleCtx = new CalContext(ctx.getCubeNumber(),ctx.getModelId(),ctx.getYearId(),ctx.getPeriodId(),ctx.getScenarioId());
					copyProperty(ctx,singleCtx,BATCH_COPY_PROPERTY);
					String templateNumbers = entry.getValue().stream().map(r -> r.getString("template.number")).collect(Collectors.joining(","));
					for(DynamicObject report: entry.getValue()) {
						// Entities run in parallel, and the first real template id recorded for a
						// first-version template is the one kept.
						firstTmpId2RealTmpId.putIfAbsent(firstversionTempMap.get(report.getString("template.number")),report.getLong("template.id"));
					}
					singleCtx.setProperty("org", orgNum);
					singleCtx.setProperty("batchChkTmp", templateNumbers);
					singleCtx.setProperty("originalOrgId", orgId);
					if(org2CurMap.containsKey(orgId)) {
						String[] ecPcCurrency = org2CurMap.get(orgId);
						singleCtx.setProperty("ecCurrency",ecPcCurrency[0]);
						singleCtx.setProperty("pcCurrency",ecPcCurrency[1]);
					}
					List<Long> entityValidFormulaSettings = chkFormulaSettings.get(orgId);
					List<DynamicObject> tempValidFormulaSetting = new ArrayList<>(10);
					Arrays.stream(templateNumbers.split(",")).forEach( t -> {
						if(temp2FormulaId.get(t)!=null) {
							// Keeps one entry per formula id when several selected templates share
							// a formula.
							temp2FormulaId.get(t).stream().filter(f1 -> tempValidFormulaSetting.stream().noneMatch(f2 -> f2.getLong("id") == f1.getLong("id"))).forEach(tempValidFormulaSetting::add);
						}
					});
					List<DynamicObject> finalValidFormulaSetting = new ArrayList<>();
					Map<Long,List<String>> finalFormulaId2Process = new HashMap<>();
					// ecMap is read only here, and batchDeleteReport is the only code that
					// receives it before the tasks start.
					boolean isEc = ecMap.containsKey("isEc") && ecMap.get("isEc").contains(orgId);
					if(isEc) {
						singleCtx.setProcessList(ParamConstant.ERptProcess);
					}else {
						singleCtx.setProcessList(ParamConstant.RptProcess);
					}
					if (CollectionUtils.isNotEmpty(tempValidFormulaSetting)) {
						HashSet<Long> needCheckFormulaIds = new HashSet<>();
						for (DynamicObject dy : tempValidFormulaSetting) {
							long id = dy.getLong("id");
							// A formula is checked only if it is valid for this entity, and each
							// id is added only once.
							if (entityValidFormulaSettings.contains(id) && !needCheckFormulaIds.contains(id)) {
								needCheckFormulaIds.add(id);
								finalValidFormulaSetting.add(dy);
								List<String> processes = formulaId2Process.get(id);
								// A copy is taken so that removing processes does not change the
								// list shared by all entity tasks. Entity-currency entities drop
								// the report processes, and other entities drop the entity-report
								// processes.
								List<String> finalProcess = new ArrayList<>(processes);
								if(isEc) {
									finalProcess.removeAll(ParamConstant.RptProcess);
								}else {
									finalProcess.removeAll(ParamConstant.ERptProcess);
								}
								finalFormulaId2Process.put(id,finalProcess);
							}
						}
					}
					singleCtx.setProperty("needcheckformulalist", finalValidFormulaSetting);
					singleCtx.setProperty("report_process", finalFormulaId2Process);
					Set<Long> tempIds = new HashSet<>();
					// Holds the first-version template ids of the entity's selected templates.
					Arrays.stream(templateNumbers.split(",")).forEach( t -> tempIds.add(firstversionTempMap.get(t)));
					singleCtx.setProperty("tmpIds",tempIds);
					// The context is added before its check runs. batchSave therefore also
					// receives contexts whose check threw, or had not finished when the wait timed
					// out.
					ctxList.add(singleCtx);
					ChkCheckBatchReportService.getInstance().check(new CalculateService(singleCtx));
				}catch(Exception e1) {
					LOG.error(String.format("org[%s] reportListChk error!",orgNum),e1);
					errMsgs.add(e1.getMessage());
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			// On timeout the method logs and goes on to save whatever has been collected.
			if(!latch.await(1,TimeUnit.HOURS)) {
				LOG.info("BatchChkCheck timeout...");
			}
		}catch(InterruptedException e) {
			LOG.error("checkUpChk error!",e);
			Thread.currentThread().interrupt();
			throw new KDBizException(e, FiBcmErrorCode.create("fi.bcm.batchChkCheckError"));
		}
		boolean saveSuccess = batchSave(ctxList,errMsgs, results,firstTmpId2RealTmpId);
		// If saving fails, no result is returned for any entity.
		if(!saveSuccess) {
			results.clear();
		}
		// 清除校验期间相关缓存
		CacheGenFactory.getTemporaryCache().invalidateStartsWithKey("chkcheckcache_");
		// Only an interactive check with no results and at least one error throws. errMsgs is a
		// sorted set, so duplicate messages appear once.
		if(clickCheck && MapUtils.isEmpty(results) && CollectionUtils.isNotEmpty(errMsgs)) {
			throw new KDBizException(String.join(System.lineSeparator(), errMsgs));
		}
		WATCH_LOG.infoEnd("Finish BatchChkCheck...");
		return results;
	}

}
