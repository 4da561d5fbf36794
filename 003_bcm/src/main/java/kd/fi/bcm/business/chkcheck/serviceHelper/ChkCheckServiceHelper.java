/*
 * Runs reconciliation checks ("chk" formulas, left and right expressions compared) for a
 * consolidation model and prepares everything they need. Formula settings are loaded, then
 * filtered by consolidation scheme, entity, scenario, process range and effective period. Each
 * kept formula is expanded over a Cartesian product of dimension members, and default year,
 * period, currency and process members are filled in. The expanded sides are registered with
 * CalculateService and wrapped in ChkResultModel objects, and bcm_chkreport rows are built from
 * them. check dispatches a single check by source type, and the batch overload runs one task per
 * organisation and saves every row in one transaction. Methods share state through ICalContext
 * properties such as "modelId", "orgIds", "report_process" and "ecCurrency", so the fill and
 * prepare methods must run before the code that reads those keys.
 */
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
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import org.apache.commons.collections.ListUtils;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import java.util.Locale;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import com.google.common.collect.Lists;
import java.util.Comparator;
import java.util.Iterator;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import java.util.function.Function;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.spread.formula.EncoderService;
import com.google.common.base.Joiner;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import kd.fi.bcm.common.util.MemberRangeUtil;

public class ChkCheckServiceHelper {

	public static final Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);
	/**
	 * Timer logger: check and the batch check call startWatch on entry and infoEnd on exit, so
	 * each run logs its elapsed time.
	 */
	public static final WatchLogger WATCH_LOG = BcmLogFactory.getWatchLogInstance(true, ChkCheckServiceHelper.class);
	// Matches a numeric or quoted constant joined to the expression by an operator
	private static final Pattern PATTERN_CONTAIN_CONSTANT = Pattern.compile("(?<=\\))\\s*[+\\-*/><=]\\d+(\\.\\d+)?|^\\d+(\\.\\d+)?[+\\-*/><=]|[+\\-*/><=]\".*\"|\".*\"[+\\-*/><=]");

	/**
	 * Context property keys copied from the batch context into every per-organisation context in
	 * the batch check. A key left out here is null in the context that ChkCheckBatchReportService
	 * receives.
	 */
	private static final String[] BATCH_COPY_PROPERTY = new String[]{"year", "period", "scenario","currency", "bp_Number2Id", "reportType", "cslSchemeId", "alltemplate" ,"memberData"};
	/**
	 * Shared cache of "check running" markers: check stores the start time in milliseconds under
	 * generateKey(ctx) and removes it afterwards; isKeyValid reads it.
	 */
	private static final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

	/**
	 * Static helper only; no instances.
	 */
	private ChkCheckServiceHelper(){

	}

	/**
	 * Loads every setting of the model that matches the status (null means any) and the optional
	 * "temp" template. doFilter then drops settings outside the context's scheme, entity, process
	 * or scenario range, or not effective in the context's year and period.
	 */
	public static List<DynamicObject> getFormulaListByCTX(ICalContext ctx, String status){
		DynamicObject[] docs = getAllFormulaListByCTX(ctx,status);
		return doFilter(ctx,docs);
	}

	/**
	 * Resolves the formula ids from the bcm_chkreport rows listed in "reportIds", loads those
	 * settings and applies the same filtering as getFormulaListByCTX.
	 */
	public static List<DynamicObject> getFormulaListByReportId(ICalContext ctx){
		List<Long> formulaIds = getFormulaIdByReportId(ctx);
		DynamicObject[] docs = BusinessDataServiceHelper.load(formulaIds.toArray(),  BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
		return doFilter(ctx,docs);
	}


	/**
	 * Same as getFormulaListByReportId, but the process range is not used to reject a formula.
	 * Instead the formula's processes are derived and recorded in "report_process" and
	 * "report_process_list".
	 */
	public static List<DynamicObject> getFormulaListByReportIdExcludeProcess(ICalContext ctx){
		List<Long> formulaIds = getFormulaIdByReportId(ctx);
		DynamicObject[] docs = BusinessDataServiceHelper.load(formulaIds.toArray(),  BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
		return doFilterExcludeProcess(ctx,docs);
	}

	/**
	 * Returns an empty array rather than calling load with no ids, so callers such as doFilter can
	 * simply test the length.
	 */
	public static DynamicObject[] getAllFormulaListByCTX(ICalContext ctx, String status){
		List<Long> ids = getAllFormulaIdsByCTX(ctx,status);
		if(CollectionUtils.isEmpty(ids)){
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
	}

	/**
	 * Queries id together with the multi-valued scheme field and keeps a row when the context has
	 * no "cslSchemeId", the row's scheme id is 0 (no scheme), or it equals the context scheme.
	 * Example: with context scheme 7, rows with scheme 0 and 7 are kept and a row with scheme 9 is
	 * dropped. "cslSchemeId" must hold a Long because of the cast.
	 */
	public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status){
		Long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
		QFilter fm = new QFilter("model", "=", modelId);
		if(status != null)
			fm.and(new QFilter("status", "=", status));
		// An optional "temp" property restricts the query to settings whose multitemplate list
		// contains that template number.
		if(ctx.getProperty("temp") != null) {
			QFilter filter = new QFilter("multitemplate.fbasedataid.number", "=", ctx.getProperty("temp").toString());
			fm.and(filter);
		}

		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id,mulcslscheme.fbasedataid.id", new QFilter[]{fm});
		List<Long> ids = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(doc)){
			for(DynamicObject obj : doc){
				if(ctx.getProperty("cslSchemeId") == null || obj.getLong("mulcslscheme.fbasedataid.id") == 0
					|| obj.getLong("mulcslscheme.fbasedataid.id") == ((Long) ctx.getProperty("cslSchemeId")).longValue()){
					ids.add(obj.getLong("id"));
				}
			}
		}

		return ids;
	}

	/**
	 * Without a member map, an X-dimension formula and ordinary formulas come back as a
	 * one-element list. A mixed-mode formula without currency comes back twice, and getRealFormula
	 * gives the first copy the entity currency and the second the parent currency. With a member
	 * map, the formula is copied once per member combination.
	 */
	private static List<String> getAllFormulas(ICalContext ctx,String formula, Map<String, List<String>> numbermap){
		if(MapUtils.isEmpty(numbermap)) {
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

        // Example: {BP:[ERpt,IRpt], AT:[ATTotal]} yields the combinations "BP.ERpt, AT.ATTotal"
        // and "BP.IRpt, AT.ATTotal", and each is injected into its own copy of the formula.
        List<String> dimcarte = cartesianDim(numbermap);
        return cartesianFormulaInChkCheck(dimcarte, formula, ctx);
	}

	/**
	 * True only when the context has no currency, the formula names a process (PATTERN_BP) but no
	 * currency (PATTERN_C), and "report_process_mode" equals the MIX mode.
	 */
	private static boolean mixModeAndNoCurrency(ICalContext ctx, String formula) {
		return StringUtils.isEmpty(ctx.getCurrency()) && ParamConstant.PATTERN_BP.matcher(formula).find() && !ParamConstant.PATTERN_C.matcher(formula).find() && ctx.getProperty("report_process_mode") != null
				&&  ctx.getProperty("report_process_mode").equals(ChkCheckReportModeEnum.MIX.getMode());
	}

	/**
	 * Turns one stored side into the concrete formulas to evaluate. Each expanded copy has its V
	 * calls rewritten by fixDefaultDim and substituted back, and percentages are turned into
	 * decimals. Returns an empty list for an empty formula. Returns null as soon as fixDefaultDim
	 * cannot resolve a last year or last period, and the "return" flag it leaves lets formulaError
	 * skip the formula.
	 */
	public static List<String> getRealFormula(ICalContext ctx,String formula, Map<String, List<String>> numbermap){
		if(StringUtils.isEmpty(formula)) return new ArrayList<>();
		String curFy = ctx.getYear();
		String curPer = ctx.getPeriod();
		List<String> formulas = getAllFormulas(ctx,formula, numbermap);
		List<String> newFormulas = new ArrayList<>(formulas.size());
		Set<String> distinctFormulas = new HashSet<>(formulas.size());
		for (String f : formulas) {
			List<String> vList = ChkFormulaServiceHelper.getVList(f);
			// HashSet.add is true only the first time a text appears, so the first copy of a
			// doubled mixed-mode formula is filled with "ec" and the identical second copy with
			// "pc".
			if(distinctFormulas.add(f)) {
				ctx.setProperty("fillCurrency", "ec");
			}else {
				ctx.setProperty("fillCurrency", "pc");
			}
			List<String> newVList = fixDefaultDim(ctx, vList, curFy, curPer);
			// Cleared immediately so that later fixDefaultDim calls, for example from
			// setDefaultDimForJudgeEqual, fall back to their own first-occurrence rule in MIX
			// mode.
			ctx.setProperty("fillCurrency",null);
			if(newVList==null) return null;
			for (int i = 0; i < newVList.size(); i++) {
				// Spaces are removed from both the formula and the V text before replacing, so the
				// match works even when the stored formula had spaces; the resulting formula has
				// no spaces at all.
				f = f.replace(" ", "").replace(vList.get(i).replace(" ", ""), newVList.get(i));
			}
			newFormulas.add(changePercentToDec(f));
		}

		return newFormulas;
	}

	/**
	 * Replaces every percentage literal in turn, scanning for the first '%' each pass until none
	 * remain. Examples: "V(x)>5%" becomes "V(x)>0.05" and "12.5%" becomes "0.125". A '%' with no
	 * digit directly before it, or digits the BigDecimal constructor rejects such as "1.2.3",
	 * raise a KDBizException.
	 */
	public static String changePercentToDec(String formula) {
		while (formula.indexOf('%') > -1) {
			int percentSymbolPosition = formula.indexOf('%');
			int numberBegin = getPercentNumberBeginPosition(formula);
			// numberBegin equals the '%' position when the character before it is not a digit or
			// dot, so there is no number to convert.
			if (numberBegin >= percentSymbolPosition) {
				throw new KDBizException(ResManager.loadKDString("百分数格式不正确。请检查公式。","ChkCheckServiceHelper_15","fi-bcm-business"));
			}
			String percentNumber = formula.substring(numberBegin, percentSymbolPosition);
			try {
				BigDecimal number = new BigDecimal(percentNumber).divide(BigDecimal.valueOf(100));
				formula = formula.substring(0, numberBegin) + number.toString() + formula.substring(percentSymbolPosition + 1);
			} catch (Exception ex) {
				throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("百分数格式不正确。请检查公式。","ChkCheckServiceHelper_15","fi-bcm-business")));
			}
		}

		return formula;
	}

	/**
	 * Walks left from the first '%' over digits and dots and returns the index just after the
	 * first other character, or 0 when the digits reach the start. Example: "A+25%" gives 2, the
	 * position of '2'.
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

	/**
	 * Single check entry point. A missing "chksourcetype" defaults to REPORT, which is handled by
	 * the default branch (ChkCheckReportListService). A start-time marker is stored under
	 * generateKey for the duration of the call, so isKeyValid can report a running check for the
	 * same model, org, scenario, year and period. The finally block removes the marker even when a
	 * service throws, but the temporary "chkcheckcache_" entries are cleared only on success.
	 */
	@SDKMark
	public static CheckResultenum check(ICalContext ctx) {
		WATCH_LOG.startWatch();
        ctx.setNestDataProvider(null);
        ChkSourceEnum sourceType = (ChkSourceEnum) ctx.getProperty("chksourcetype");
        if(sourceType == null) {
        	sourceType = ChkSourceEnum.REPORT;
        	ctx.setProperty("chksourcetype", sourceType);
        }
		WATCH_LOG.info(String.format("Begin [%s] ChkCheck...", ctx.getProperty("chksourcetype").toString()));
		String key = generateKey(ctx);
		// A 1800-second expiry, which is 30 minutes and the same limit isKeyValid applies to the
		// stored start time.
		distributeSessionlessCache.put(key,String.valueOf(System.currentTimeMillis()),1800);
		CheckResultenum checkResultenum;
		try {
			// Each branch builds a fresh CalculateService on the same context; REPORT has no case
			// of its own and uses the default branch.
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

	/**
	 * A key is valid while a marker exists and is younger than 30 minutes; an older marker is
	 * removed and reported invalid. Integer division truncates: an age of 29 min 59 s gives 29 and
	 * stays valid, while 31 min gives 31 and is removed.
	 */
	public static boolean isKeyValid(String key) {
		if (distributeSessionlessCache.get(key) != null) {
			Long cachedTime = LongUtil.toLong(distributeSessionlessCache.get(key));
			if ((System.currentTimeMillis() - cachedTime) / 1000 / 60 >= 30) {
				distributeSessionlessCache.remove(key);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Batch check over the reports in "selecttemplatelist". prepareCommonData fills the shared
	 * maps, then the period and flow guards run, and they throw before anything is deleted. Old
	 * result rows are then deleted and one pool task per entity runs ChkCheckBatchReportService on
	 * its own CalContext. The method waits up to one hour and saves all rows in one transaction.
	 * Results are keyed by (original org id, template id of the selected report).
	 */
	public static Map<Pair<Long,Long>, CheckResultenum> check(ICalContext ctx,boolean isBatch) {
		WATCH_LOG.startWatch();
		WATCH_LOG.info(String.format("Begin BatchChkCheck... ctx=[%s]", ctx));
		// "clickCheck" must be set to a Boolean; unboxing a missing value throws before the
		// isBatch test.
		boolean clickCheck = (boolean) ctx.getProperty("clickCheck");
		if(!isBatch) {
			throw new UnsupportedOperationException("only supported batchReport check");
		}
		prepareCommonData(ctx);
		checkPeriodStatus(ctx, true);
		checkFlowStatus(ctx, true);
		DynamicObjectCollection reportlist = (DynamicObjectCollection)ctx.getProperty("selecttemplatelist");
		Map<Long, String> tempMap = (Map<Long, String>) ctx.getProperty("tempmap");
		Map<Long, List<Long>> chkFormulaSettings = (Map<Long, List<Long>> ) ctx.getProperty("batchcheckorg");
		Map<String, List<DynamicObject>> temp2FormulaId = (Map<String, List<DynamicObject>>) ctx.getProperty("temp2formulaid");
		Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>)ctx.getProperty("batchformulaid2process");
		Map<String, Long> firstversionTempMap = (Map<String, Long>)ctx.getProperty("firstversionmap");
		Map<Long,String[]> org2CurMap = (Map<Long,String[]>) ctx.getProperty("org2Currency");
		// Filled by batchDeleteReport with org ids under "isEc" or "isPc"; the worker tasks read
		// it to choose each org's process list.
		Map<String,List<Long>> ecMap = new HashMap<>(); // key: isEc, value: org ids
		// 删除报表批量校验范围内的所有批量检查表记录
		batchDeleteReport(ctx, chkFormulaSettings, org2CurMap, ecMap);
		// One latch count per distinct entity, matching the number of tasks submitted below.
		Map<Long,List<DynamicObject>> org2SelectReports = reportlist.stream().collect(Collectors.groupingBy(r -> r.getLong("entity")));
		Map<Pair<Long,Long>, CheckResultenum> results = new ConcurrentHashMap<>();
		Set<String> errMsgs = new ConcurrentSkipListSet<>();
		CountDownLatch latch = new CountDownLatch(org2SelectReports.size());
		List<ICalContext> ctxList = new CopyOnWriteArrayList<>();
		// Maps a first-version template id to the template id on the selected report row, so
		// batchSave can key results by the template the user actually picked.
		Map<Long,Long> firstTmpId2RealTmpId = new ConcurrentHashMap<>(16);
		for (Map.Entry<Long, List<DynamicObject>> entry : org2SelectReports.entrySet()) {
			long orgId = entry.getKey();
			String orgNum = MemberReader.findEntityMemberById(ctx.getCubeNumber(),Long.valueOf(orgId)).getNumber();
			// Each task works on a new CalContext, so per-org properties never leak between
			// threads. Cross-thread collection happens only in the concurrent results map, error
			// set, context list and template-id map.
			ThreadPoolService.runReportListChkThread(()->{
				ICalContext singleCtx = null;
				try {
					singleCtx = new CalContext(ctx.getCubeNumber(),ctx.getModelId(),ctx.getYearId(),ctx.getPeriodId(),ctx.getScenarioId());
					copyProperty(ctx,singleCtx,BATCH_COPY_PROPERTY);
					String templateNumbers = entry.getValue().stream().map(r -> r.getString("template.number")).collect(Collectors.joining(","));
					for(DynamicObject report: entry.getValue()) {
						Long firstTmpId = firstversionTempMap.get(report.getString("template.number"));
						if (firstTmpId != null) {
							firstTmpId2RealTmpId.putIfAbsent(firstTmpId,report.getLong("template.id"));
						}
					}
					singleCtx.setProperty("org", orgNum);
					singleCtx.setProperty("batchChkTmp", templateNumbers);
					singleCtx.setProperty("originalOrgId", orgId);
					if(org2CurMap.containsKey(orgId)) {
						String[] ecPcCurrency = org2CurMap.get(orgId);
						singleCtx.setProperty("ecCurrency",ecPcCurrency[0]);
						singleCtx.setProperty("pcCurrency",ecPcCurrency[1]);
					}
					List<Long> entityValidFormulaSettings = chkFormulaSettings.getOrDefault(orgId, Collections.emptyList());
					List<DynamicObject> tempValidFormulaSetting = new ArrayList<>(10);
					// Gathers, without duplicates by id, every setting attached to any of this
					// org's selected templates; the noneMatch scan keeps the first object seen for
					// each id.
					Arrays.stream(templateNumbers.split(",")).forEach( t -> {
						if(temp2FormulaId.get(t)!=null) {
							temp2FormulaId.get(t).stream().filter(f1 -> tempValidFormulaSetting.stream().noneMatch(f2 -> f2.getLong("id") == f1.getLong("id"))).forEach(tempValidFormulaSetting::add);
						}
					});
					List<DynamicObject> finalValidFormulaSetting = new ArrayList<>();
					Map<Long,List<String>> finalFormulaId2Process = new HashMap<>();
					// Org ids come from batchDeleteReport: entity-currency orgs check the ERpt
					// processes, others the Rpt processes.
					boolean isEc = ecMap.containsKey("isEc") && ecMap.get("isEc").contains(orgId);
					if(isEc) {
						singleCtx.setProcessList(ParamConstant.ERptProcess);
					}else {
						singleCtx.setProcessList(ParamConstant.RptProcess);
					}
					// Keeps a setting only if getOrgValidChkFormulaSettings placed it in range for
					// this org, once per id. The setting's process list is then trimmed to this
					// org's side. Example: a setting with processes from both groups keeps only
					// its ERpt ones for an entity-currency org.
					if (CollectionUtils.isNotEmpty(tempValidFormulaSetting)) {
						HashSet<Long> needCheckFormulaIds = new HashSet<>();
						for (DynamicObject dy : tempValidFormulaSetting) {
							long id = dy.getLong("id");
							if (entityValidFormulaSettings.contains(id) && !needCheckFormulaIds.contains(id)) {
								needCheckFormulaIds.add(id);
								finalValidFormulaSetting.add(dy);
								List<String> processes = formulaId2Process.get(id);
								// Copied before removeAll so the shared batchformulaid2process
								// lists, read by other org tasks, are not changed.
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
					// tmpIds holds first-version template ids; a template number absent from
					// firstversionmap contributes a null.
					Arrays.stream(templateNumbers.split(",")).forEach( t -> tempIds.add(firstversionTempMap.get(t)));
					singleCtx.setProperty("tmpIds",tempIds);
					// The context is registered before the check runs, so batchSave still reads
					// whatever report lists and "csb" builder the check managed to set, even if it
					// later throws.
					ctxList.add(singleCtx);
					ChkCheckBatchReportService.getInstance().check(new CalculateService(singleCtx));
				}catch(Exception e1) {
					LOG.error(String.format("org[%s] reportListChk error!",orgNum),e1);
					errMsgs.add(Objects.toString(e1.getMessage(), e1.toString()));
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			// On timeout the wait is only logged and saving proceeds with whatever the contexts
			// hold at that moment.
			if(!latch.await(1,TimeUnit.HOURS)) {
				LOG.info("BatchChkCheck timeout...");
			}
		}catch(InterruptedException e) {
			LOG.error("checkUpChk error!",e);
			Thread.currentThread().interrupt();
			throw new KDBizException(e, FiBcmErrorCode.create("fi.bcm.batchChkCheckError"));
		}
		// A failed save empties the results, so the caller sees no org/template outcome at all.
		boolean saveSuccess = batchSave(ctxList,errMsgs, results,firstTmpId2RealTmpId);
		if(!saveSuccess) {
			results.clear();
		}
		// 清除校验期间相关缓存
		CacheGenFactory.getTemporaryCache().invalidateStartsWithKey("chkcheckcache_");
		// Only a user-triggered check with no results and at least one error throws; the distinct
		// messages are joined one per line, in the sorted order of the skip-list set.
		if(clickCheck && MapUtils.isEmpty(results) && CollectionUtils.isNotEmpty(errMsgs)) {
			throw new KDBizException(String.join(System.lineSeparator(), errMsgs));
		}
		WATCH_LOG.infoEnd("Finish BatchChkCheck...");
		return results;
	}

    // Tracks whether an organization falls inside a check formula's range
    public static class RangeStatus {
        /**
         * Starts true, so a formula without a range for a dimension counts as inside it until a
         * range check narrows it.
         */
        private boolean isInner = true;
        /**
         * Set when the member matches an exclusion range; isInnerRange then stops scanning the
         * remaining ids and the overall result is false.
         */
        private boolean isUnScope = false;
    }

    /**
     * Saves new and updated report rows from every per-org context in one required transaction. On
     * any exception it marks rollback, records the message and returns false without touching
     * results. After commit, each context's ChkStatusBuilder syncs statuses. Every template entry
     * whose status is UNPASS becomes FAIL, and any other status becomes SUCCESS.
     */
    private static boolean batchSave(List<ICalContext> ctxList, Set<String> errMsgs,Map<Pair<Long, Long>, CheckResultenum> results, Map<Long, Long> firstTmpId2RealTmpId) {
    	 try (TXHandle txHandle = TX.required()) {
             List<DynamicObject> newReports = new ArrayList<>();
             List<DynamicObject> oldReports = new ArrayList<>();
             try {
                 ctxList.forEach(ctx -> {
                     List<DynamicObject> newReportAfterCheck = (List<DynamicObject>) ctx.getProperty("newReportAfterCheck");
                     if (newReportAfterCheck != null) {
                         newReports.addAll(newReportAfterCheck);
                     }
                     List<DynamicObject> oldReportAfterCheck = (List<DynamicObject>) ctx.getProperty("oldReportAfterCheck");
                     if (oldReportAfterCheck != null) {
                         oldReports.addAll(oldReportAfterCheck);
                     }
                 });
                 // New rows are saved before the reused old rows; both calls share the
                 // transaction, so a failure in either rolls back both.
                 SaveServiceHelper.save(newReports.toArray(new DynamicObject[0]));
                 SaveServiceHelper.save(oldReports.toArray(new DynamicObject[0]));
             } catch (Exception e) {
                 LOG.error("batchSave error!", e);
                 errMsgs.add(Objects.toString(e.getMessage(), e.toString()));
                 txHandle.markRollback();
                 return false;
             }
         }

        ctxList.forEach(ctx -> {
            ChkStatusBuilder csb = (ChkStatusBuilder)ctx.getProperty("csb");
            if (csb != null) {
                // Keys are template ids as strings; they are mapped back through
                // firstTmpId2RealTmpId, and a template not among the selected reports yields a
                // null template id in the key.
                Map<String, Pair<Integer, Integer>> tmpResults = csb.syncStatus(true);
                tmpResults.forEach((k, v) -> results.put(Pair.onePair(getRealOrgId(ctx), firstTmpId2RealTmpId.get(LongUtil.toLong(k))), v.p1.intValue() == ChkStatusEnum.UNPASS.getStatus() ? CheckResultenum.FAIL : CheckResultenum.SUCCESS));
            }});
        return true;
    }

    /**
     * Splits the selected orgs into entity-currency and parent-currency groups, then deletes
     * earlier bcm_chkreport rows of each group. Deleted rows match the period, year, model and
     * scenario, a scheme of the current one or 0, the group's processes and the formulas in range
     * for those orgs. Rows carrying a note or a force-pass result are kept. With context currency
     * "EC" or "DC" every org lands in the entity-currency group.
     */
    private static void batchDeleteReport(ICalContext ctx, Map<Long, List<Long>> chkFormulaSettings, Map<Long, String[]> org2CurMap, Map<String, List<Long>> ecMap) {
        Set<Long> orgIds = (Set<Long>)ctx.getProperty("selectorgids");
        orgIds.forEach(orgId -> {
            boolean isEc = isEc(org2CurMap, ctx.getCurrency(), orgId);
            if (isEc) {
                ecMap.computeIfAbsent("isEc", k -> new ArrayList<>()).add(orgId);
            } else {
                ecMap.computeIfAbsent("isPc", k -> new ArrayList<>()).add(orgId);
            }});
        Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        fl.add(new QFilter("cslscheme", "in", Arrays.asList(new Long[] { (Long)ctx.getProperty("cslSchemeId"), Long.valueOf(0L) })));
        // Matches only rows with an empty note, so rows where a user entered a note survive the
        // batch re-check.
        fl.add(new QFilter("note", "=", ""));
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        if (ecMap.containsKey("isEc")) {
            List<QFilter> ecFilter = new ArrayList<>(fl);
            ecFilter.add(new QFilter("org", "in", ecMap.get("isEc")));
            // Process numbers are turned into ids through the context's bpNumber2Id map, which
            // prepareCommonData fills before this runs.
            ecFilter.add(new QFilter("process", "in", ParamConstant.ERptProcess.stream().map(bpNumber2Id::get).collect(Collectors.toList())));
            // Collects the in-range formula ids of every entity-currency org; an org with no entry
            // in chkFormulaSettings contributes nothing.
            ecFilter.add(new QFilter("chkformula", "in", ecMap.get("isEc").stream().flatMap(id -> chkFormulaSettings.containsKey(id) ? chkFormulaSettings.get(id).stream() : Stream.empty()).collect(Collectors.toList())));
            if (CollectionUtils.isNotEmpty(ecFilter))
                DeleteServiceHelper.delete("bcm_chkreport", ecFilter.toArray(new QFilter[0]));
        }
        if (ecMap.containsKey("isPc")) {
            List<QFilter> pcFilter = new ArrayList<>(fl);
            pcFilter.add(new QFilter("org", "in", ecMap.get("isPc")));
            pcFilter.add(new QFilter("process", "in", ParamConstant.RptProcess.stream().map(bpNumber2Id::get).collect(Collectors.toList())));
            pcFilter.add(new QFilter("chkformula", "in", ecMap.get("isPc").stream().flatMap(id -> chkFormulaSettings.containsKey(id) ? chkFormulaSettings.get(id).stream() : Stream.empty()).collect(Collectors.toList())));
            if (CollectionUtils.isNotEmpty(pcFilter))
                DeleteServiceHelper.delete("bcm_chkreport", pcFilter.toArray(new QFilter[0]));
        }
    }

    /**
     * Copies each named property, null values included, from the batch context to the per-org
     * context.
     */
    private static void copyProperty(ICalContext source, ICalContext dest, String[] propertyName) {
        for (String property : propertyName)
            dest.setProperty(property, source.getProperty(property));
    }

    /**
     * Fills the batch context in a fixed order. collectTempAndOrg sets "tempnumbers",
     * "selectorgids" and "orgmap", and fillBpNumber2Id must run before the process filtering.
     * getEffectiveFormulaSetting sets "ckms", "temp2formulaid" and "batchformulaid2process", which
     * later steps and the worker tasks read. org2Currency stores [own currency, parent's currency]
     * per found org, and orgs not found in the model get no entry.
     */
    private static void prepareCommonData(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        long yearId = MemberReader.findFyMemberByNum(ctx.getCubeNumber(), ctx.getYear()).getId();
        long periodId = MemberReader.findPeriodMemberByNum(ctx.getCubeNumber(), ctx.getPeriod()).getId();
        long scenarioId = MemberReader.findScenaMemberByNum(ctx.getCubeNumber(), ctx.getScenario()).getId();
        ctx.setProperty("modelId", Long.valueOf(modelId));
        ctx.setProperty("yearId", Long.valueOf(yearId));
        ctx.setProperty("periodId", Long.valueOf(periodId));
        ctx.setProperty("scenarioId", Long.valueOf(scenarioId));
        ctx.setProperty("islink", "0");
        collectTempAndOrg(ctx);
        fillBpNumber2Id(ctx);
        Map<Long, DynamicObject> effectiveFormulaSetting = getEffectiveFormulaSetting(ctx);
        // Stored as "noreportsetting": for each selected template, the settings that are attached
        // to it but not assigned to their first selected template.
        Map<String, List<Long>> noReportTemplate2FormulaSetting = noReportTemplate2FormulaSetting((List<String>)ctx.getProperty("tempnumbers"), effectiveFormulaSetting.values().toArray(new DynamicObject[0]));
        Set<Long> orgIds = (Set<Long>)ctx.getProperty("selectorgids");
        Map<Long, String[]> org2Currency = new HashMap<>();
        orgIds.forEach(id -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), id);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                org2Currency.putIfAbsent(id, new String[2]);
                org2Currency.get(id)[0] = node.getCurrency();
                // A found entity node must have a parent here, otherwise getParent() fails.
                org2Currency.get(id)[1] = node.getParent().getCurrency();
            }});
        ctx.setProperty("org2Currency", org2Currency);
        Map<Long, List<Long>> chkFormulaSettings = getOrgValidChkFormulaSettings(ctx);
        ctx.setProperty("batchcheckorg", chkFormulaSettings);
        ctx.setProperty("noreportsetting", noReportTemplate2FormulaSetting);
        QFilter qFilter = new QFilter("model", "=", ctx.getProperty("modelId"));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { qFilter });
        ctx.setProperty("alltemplate", templates);
        ctx.setProperty("memberData", getMemberData(effectiveFormulaSetting.values().toArray(new DynamicObject[0])));
    }

    /**
     * For every effective formula and every selected org, tests the org's storage node id and all
     * its share node ids against the formula's entity range and exclusions. Each in-range pair
     * adds the formula id to the org's list. A new RangeStatus is used per pair so one result
     * never leaks into the next.
     */
    private static Map<Long, List<Long>> getOrgValidChkFormulaSettings(ICalContext ctx) {
        List<ChkFormulaModel> ckms = (List<ChkFormulaModel>)ctx.getProperty("ckms");
        Map<Long, List<Long>> resultMap = new HashMap<>();
        Set<Long> selectOrgs = (Set<Long>)ctx.getProperty("selectorgids");
        ckms.forEach(ckm -> selectOrgs.forEach(orgId -> {
            RangeStatus status = new RangeStatus();
            IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(ctx.getCubeNumber(), orgId).getBaseTreeNode();
            List<IDNumberTreeNode> nodes = baseTreeNode.getShareNodes();
            List<Object> list = new ArrayList<>();
            nodes.forEach(node -> list.add(node.getId()));
            list.add(baseTreeNode.getId());
            boolean innerRange = isInnerRange(ckm, status, list.iterator());
            if (innerRange)
                resultMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(Long.valueOf(ckm.getId()));}));
        return resultMap;
    }

    /**
     * Builds id→number for every common-type template and number→id for the version-1 templates.
     * Collects the selected template numbers and org ids from the report list. A report whose
     * template is not common adds no template number but still selects its org. "orgmap" covers
     * every entity node of the cube.
     */
    private static void collectTempAndOrg(ICalContext ctx) {
        DynamicObjectCollection reportlist = (DynamicObjectCollection)ctx.getProperty("selecttemplatelist");
        QFilter filter2 = (new QFilter("model", "=", ctx.getModelId())).and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber", new QFilter[] { filter2 });
        Map<Long, String> tempMap = new HashMap<>();
        Map<String, Long> firstVersionMap = new HashMap<>();
        for (DynamicObject dot : templates) {
            tempMap.put(Long.valueOf(dot.getLong("id")), dot.getString("number"));
            if (dot.getInt("versionnumber") == 1)
                firstVersionMap.put(dot.getString("number"), Long.valueOf(dot.getLong("id")));
        }
        ctx.setProperty("tempmap", tempMap);
        ctx.setProperty("firstversionmap", firstVersionMap);
        List<String> templateNumbers = new ArrayList<>();
        Set<Long> selectOrgs = new HashSet<>();
        reportlist.forEach(report -> {
            String templateNumber = tempMap.get(Long.valueOf(report.getLong("template.id")));
            if (StringUtils.isNotEmpty(templateNumber))
                templateNumbers.add(templateNumber);
            selectOrgs.add(Long.valueOf(report.getLong("entity")));});
        ctx.setProperty("tempnumbers", templateNumbers);
        ctx.setProperty("selectorgids", selectOrgs);
        Collection<IDNumberTreeNode> orgs = MemberReader.getAllNodeByDimNum("Entity", ctx.getCubeNumber());
        Map<Long, String> orgMap = new HashMap<>(orgs.size());
        orgs.forEach(o -> orgMap.put(Long.valueOf(o.getId()), o.getNumber()));
        ctx.setProperty("orgmap", orgMap);
    }

    /**
     * Scheduled check for up to 1000 orgs, each as a pool task that runs an entity-currency check
     * followed by a parent-currency check. The result is COMPLETE with an empty message if no task
     * failed and FAIL if every org failed. Otherwise it is COMPLETE with the collected messages. A
     * context that is not a CalContext runs nothing and counts as success.
     */
    public static Pair<CheckResultenum, String> intelligentScheduleCheck(ICalContext ctx) {
        if (ChkSourceEnum.INTELLIGENT_SCHEDULE != ctx.getProperty("chksourcetype"))
            throw new KDBizException(ResManager.loadKDString("只支持智能调度场景。", "ChkCheckScheduleService_0", "fi-bcm-business", new Object[0]));
        List<Pair<String, Long>> orgList = (List<Pair<String, Long>>)ctx.getProperty("chk_org_list");
        if (CollectionUtils.isEmpty(orgList))
            throw new KDBizException(ResManager.loadKDString("组织信息不能为空。", "ChkCheckScheduleService_1", "fi-bcm-business", new Object[0]));
        if (orgList.size() > 1000)
            throw new KDBizException(ResManager.loadKDString("单次校验不能超过1000家组织。", "ChkCheckScheduleService_2", "fi-bcm-business", new Object[0]));
        CountDownLatch countDownLatch = new CountDownLatch(orgList.size());
        AtomicBoolean complete = new AtomicBoolean(true);
        AtomicInteger failedCount = new AtomicInteger();
        Map<String, Set<String>> errorMsg = new ConcurrentHashMap<>();
        for (Pair<String, Long> org : orgList) {
        	 ThreadPoolService.runScheduleChkThread(() -> {
                         try {
                             if (ctx instanceof CalContext) {
                                 CalContext singleOrgContext_ec = new CalContext(ctx.getCubeNumber(), org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), null);
                                 singleOrgContext_ec.setProcessList(getEcProcessList(ctx));
                                 singleOrgContext_ec.setProperty("chksourcetype", ctx.getProperty("chksourcetype"));
                                 singleOrgContext_ec.setProperty("originalOrgId", org.p2);
                                 // The entity-currency check runs first; if it throws, the
                                 // parent-currency check for that org is skipped and the org
                                 // counts as one failure.
                                 check(singleOrgContext_ec);
                                 CalContext singleOrgContext_pc = new CalContext(ctx.getCubeNumber(), org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), null);
                                 singleOrgContext_pc.setProcessList(getPcProcessList(ctx));
                                 singleOrgContext_pc.setProperty("chksourcetype", ctx.getProperty("chksourcetype"));
                                 singleOrgContext_pc.setProperty("originalOrgId", org.p2);
                                 check(singleOrgContext_pc);
                             } 
                         } catch (Exception e) {
                             LOG.error("IntelligentScheduleCheck Exception!", e);
                             complete.set(false);
                             // Period-closed errors are grouped under their error code with the
                             // org numbers, so formatMsg can put all of them into one localized
                             // message; other errors go under the empty key as raw messages.
                             if (e instanceof KDBizException && FiBcmErrorCode.matchErrorCode((KDException)e, "fi.bcm.periodClosedError")) {
                                 errorMsg.computeIfAbsent(((KDBizException)e).getErrorCode().getCode(), k -> new CopyOnWriteArraySet<>()).add(org.p1);
                             } else {
                                 errorMsg.computeIfAbsent("", k -> new CopyOnWriteArraySet<>()).add(e.getMessage());
                             } 
                             failedCount.getAndIncrement();
                         } finally {
                             countDownLatch.countDown();
                         } 
                     });
        } 
        try {
            // Waits without a time limit for every org task.
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.error("IntelligentScheduleCheck InterruptedException!", e);
            complete.set(false);
            errorMsg.computeIfAbsent("", k -> new LinkedHashSet<>()).add(e.getMessage());
            Thread.currentThread().interrupt();
        } 
        if (complete.get())
            return Pair.onePair(CheckResultenum.COMPLETE, StringUtils.getEmpty());
        if (failedCount.get() == orgList.size())
            return Pair.onePair(CheckResultenum.FAIL, formatMsg(errorMsg));
        return Pair.onePair(CheckResultenum.COMPLETE, formatMsg(errorMsg));
    }

    /**
     * For each key, a known error-code message is used as a format string and filled with the
     * comma-joined values; an empty key or unknown code appends the values as they are. Segments
     * are joined with no separator.
     */
    private static String formatMsg(Map<String, Set<String>> errorMsg) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        errorMsg.forEach((k, v) -> {
            String message = FiBcmErrorCode.getMessage(k);
            if (StringUtils.isNotEmpty(message)) {
                errorMsgBuilder.append(String.format(message, new Object[] { String.join(",", v) }));
            } else {
                errorMsgBuilder.append(String.join(",", v));
            }});
        return errorMsgBuilder.toString();
    }

    /**
     * Keeps the context's processes that belong to ERptProcess; getPcProcessList keeps the rest,
     * so each process goes to exactly one of the two checks. Both throw when the context has no
     * process list.
     */
    private static List<String> getEcProcessList(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList))
            throw new KDBizException(ResManager.loadKDString("过程维度不能为空。", "ChkCheckScheduleService_3", "fi-bcm-business", new Object[0]));
        return processList.stream().filter(ParamConstant.ERptProcess::contains).collect(Collectors.toList());
    }

    private static List<String> getPcProcessList(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList))
            throw new KDBizException(ResManager.loadKDString("过程维度不能为空。", "ChkCheckScheduleService_3", "fi-bcm-business", new Object[0]));
        return processList.stream().filter(p -> !ParamConstant.ERptProcess.contains(p)).collect(Collectors.toList());
    }

    /**
     * Example: formula 123, process "ERpt", currency "CNY" gives "123@ERpt@CNY"; a null process or
     * currency is rendered as "null", as buildKey does.
     */
    public static String getResultkey(long chkformulaId, String process, String currency) {
        return chkformulaId + "@" + process + "@" + currency;
    }

    /**
     * Finds the previous result rows for the model's formula, process and currency. When
     * allChkResultModel marks the key true, the first row with the same full left and right
     * formulas is reused. It moves to oldReportAfterCheck and leaves the pending list, so it
     * cannot match twice. Otherwise every old row for that key is deleted from the database and
     * the map. Returns null when nothing is reused. When the map is passed, it must hold an entry
     * for the key, since the value is unboxed.
     */
    public static DynamicObject getReport(ICalContext ctx, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel,
            Map<String, Boolean> allChkResultModel) {
        String resultkey = getResultkey(resultModel.getSetid(), resultModel.getProcess(), resultModel.getCurrency());
        List<DynamicObject> reports = oldresultmap.get(resultkey);
        DynamicObject report = null;
        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();
        if (CollectionUtils.isNotEmpty(reports))
            if (allChkResultModel != null && allChkResultModel.get(resultkey).booleanValue()) {
                Optional<DynamicObject> matchedReport = reports.stream().filter(dy -> (fulllformula.equals(dy.getString("fulllformula")) && fullrformula.equals(dy.getString("fullrformula")))).findFirst();
                if (matchedReport.isPresent()) {
                    report = matchedReport.get();
                    oldReportAfterCheck.add(report);
                    reports.remove(report);
                }
            } else {
                // The key splits into [formula id, process number, currency number] in that order.
                String[] split = resultkey.split("@");
                deleteOldResult(ctx, oldresultmap, resultkey, split);
            }
        return report;
    }

    /**
     * Deletes the rows of one formula, process and currency for all of the context's "orgIds" (the
     * storage node and its share nodes), then drops the key from the map.
     */
    private static void deleteOldResult(ICalContext ctx, Map<String, List<DynamicObject>> oldresultmap, String resultkey, String[] split) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        long processId = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), split[1]).getId();
        fl.add(new QFilter("process", "=", Long.valueOf(processId)));
        long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), split[2]).getId();
        fl.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
        fl.add(new QFilter("chkformula", "=", Long.valueOf(Long.parseLong(split[0]))));
        DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
        oldresultmap.remove(resultkey);
    }

	/**
	 * Batch flow guard: one status query for all selected orgs. Entity-currency orgs are blocked
	 * when their default flow is submitted, the others when their parent-currency flow is
	 * submitted. The first offending org throws.
	 */
	public static void checkFlowStatus(ICalContext ctx, boolean isBatch) {
		if(!isBatch) {
			checkFlowStatus(ctx);
			return;
		}
		// 批量的情况，所有的组织一起进行批量查询
		Map<Long, String[]> org2CurMap = (Map<Long, String[]>) ctx.getProperty("org2Currency");
		Set<Long> selectOrgs = (Set<Long>) ctx.getProperty("selectorgids");
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), selectOrgs,
				ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
		String currency = (String) ctx.getProperty("currency");
        mcStatusMap.forEach((id, status) -> {
			boolean isEc = isEc(org2CurMap, currency, id);
			if (status.getFlow().isSubmit() && isEc) {
				throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。", "ChkCheckServiceHelper_7", "fi-bcm-business", new Object[0]));
			}
			if (status.getPcFlow().isSubmit() && !isEc) {
				throw new KDBizException(ResManager.loadKDString("Rpt-折算币报表“已提交”或“已归档”，不允许勾稽检查。", "ChkCheckServiceHelper_8", "fi-bcm-business", new Object[0]));
			}
		});
	}

	/**
	 * "EC" and "DC" count as entity currency for every org; any other code counts only when it
	 * equals the org's own currency. Example: currency "USD" with org currency "USD" is true, and
	 * with only the parent in USD it is false. The currency must be non-null in the last
	 * comparison.
	 */
	private static boolean isEc(Map<Long, String[] > org2CurMap, String currency, Long id) {
		return "EC".equals(currency) || "DC".equals(currency) || (org2CurMap.containsKey(id) && currency.equals(org2CurMap.get(id)[0]));
	}

	/**
	 * 单条公式卡片的校验
	 *
	 */
	public static void checkFlowStatus(ICalContext ctx) {
		// 按照流程来做优先级的判定
			if (CollectionUtils.isNotEmpty(
					(Collection<String>) ctx.getProperty("report_process_list"))) {
				// When "report_process_list" holds processes, the process set alone decides the
				// guard. Any ERpt process checks the entity's default flow; otherwise any Rpt
				// process checks its converted flow; otherwise the parent's default flow. The
				// older "mcstatus" path is then skipped. The property must be a Set.
				Set<String> processes=(Set<String>) ctx.getProperty("report_process_list");
				if (containEcProcess(processes)) {
					checkEcFlowStatus(ctx);
				} else if (containPcProcess(processes)) {
					checkPcFlowStatus(ctx);
				} else {
					checkParentEcFlowStatus(ctx);
				}
				return;
			}
			/****以前的方式****/
			if (ParamConstant.CHECK_ORG_ERPT.equals(ctx.getProperty("mcstatus")) || ParamConstant.CHECK_ORG_RPT.equals(ctx.getProperty("mcstatus"))  ) {
				Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
						Collections.singletonList(getRealOrgId(ctx)),
						ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
				McStatus mcStatus = mcStatusMap.get(getRealOrgId(ctx));

				if (ParamConstant.CHECK_ORG_ERPT.equals(ctx.getProperty("mcstatus")) && mcStatus != null && mcStatus.getFlow().isSubmit()) {
					throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。", "ChkCheckServiceHelper_7", "fi-bcm-business", new Object[0]));
				}
				if (ParamConstant.CHECK_ORG_RPT.equals(ctx.getProperty("mcstatus")) && mcStatus != null && mcStatus.getConvertFlow().isSubmit()) {
					throw new KDBizException(ResManager.loadKDString("Rpt-折算币报表“已提交”或“已归档”，不允许勾稽检查。", "ChkCheckServiceHelper_8", "fi-bcm-business", new Object[0]));
				}
			}
			// 父组织的勾稽检查，只需要按照父组织的来
			if (ParamConstant.CHECK_PARENT_ORG_ERPT.equals(ctx.getProperty("mcstatus"))) {
				// A parent-org check only looks at the parent's default flow.
				checkParentEcFlowStatus(ctx);
			}
	}

	// 校验上级组织的默认币流程状态
	public static void checkParentEcFlowStatus(ICalContext ctx) {
		// Reads the parent id from "orgparent", which setOrg fills, and throws when the parent's
		// default flow is submitted.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), Collections.singletonList(ctx.getProperty("orgparent")),
				ctx.getScenarioId(), ctx.getYearId(),
				ctx.getPeriodId());
		McStatus mcStatus = mcStatusMap.get(ctx.getProperty("orgparent"));
		if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("上级ERpt-默认币报表“已提交”或“已归档”，不允许勾稽检查。", "ChkCheckServiceHelper_9", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Uses getRealOrgId so a check run on a derived org still reads the original org's converted
	 * flow.
	 */
	public static void checkPcFlowStatus(ICalContext ctx) {
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
				Collections.singletonList(getRealOrgId(ctx)),
				ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
		McStatus mcStatus = mcStatusMap.get(getRealOrgId(ctx));
		if (mcStatus != null && mcStatus.getConvertFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("Rpt-折算币报表“已提交”或“已归档”，不允许勾稽检查。", "ChkCheckServiceHelper_8", "fi-bcm-business", new Object[0]));
		}
	}
	/**
	 * 默认币的校验过程
	 */
	public static void checkEcFlowStatus(ICalContext ctx) {
		// Same pattern as checkPcFlowStatus, but on the default (entity currency) flow.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
				Collections.singletonList(getRealOrgId(ctx)),
				ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
		McStatus mcStatus = mcStatusMap.get(getRealOrgId(ctx));
		if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。", "ChkCheckServiceHelper_7", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Prefers "originalOrgId" when it is set, otherwise the context's own org id; the property
	 * must be a Long.
	 */
	public static Long getRealOrgId(ICalContext ctx) {
		// 不管执行哪种勾稽，都是用原始组织去做。所以需要判断并去做获取
		return ctx.getProperty("originalOrgId")==null?ctx.getOrgId():(Long)ctx.getProperty("originalOrgId");
	}

	/**
	 * True as soon as any ERptProcess member is in the collection; an empty collection gives
	 * false. containPcProcess does the same for RptProcess.
	 */
	public static boolean containEcProcess(Collection<String> source){
		for (String eRptProcess : ParamConstant.ERptProcess){

			if (source.contains(eRptProcess)){
				return true;
			}
		}
		return false;

	}
	public static boolean containPcProcess(Collection<String> source){
		for (String eRptProcess : ParamConstant.RptProcess){

			if (source.contains(eRptProcess)){
				return true;
			}
		}
		return false;

	}

	/**
	 * 返回显示中文的设置，并把其选择的维度加入dimList；dimList为空时加入科目维度
	 */
	public static DynamicObject getDimSetting(QFilter qFilter, List<String> dimList) {
		// Appends the ';'-separated dimensions of the Chinese-display setting to the caller's
		// list. The account dimension is added only if the list is still empty afterwards. Returns
		// the setting, or null.
		DynamicObject chineseSetting = getDimSetting(qFilter);
		if(chineseSetting!=null) {
			dimList.addAll(Arrays.asList(chineseSetting.getString("selectdims").split(";")));
		}
		if(dimList.isEmpty()) {
			dimList.add(DimTypesEnum.ACCOUNT.getNumber());
		}
		return chineseSetting;
	}

	/**
	 * 获取设置的维度和中文
	 */
	public static DynamicObject getDimSetting(QFilter qFilter) {
		// Scans every matching setting and returns the last one of type 1, or null when none
		// exists.
		DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims", new QFilter[] { qFilter });
		DynamicObject chineseSetting = null;
		for(DynamicObject dot : settings) {
			if(dot.getInt("type") == 1) {  // 显示中文
				chineseSetting = dot;
			}
		}
		return chineseSetting;
	}

	/**
	 * Converts each setting into a ChkFormulaModel using the preloaded member map, then appends
	 * its result models through addResults.
	 */
	public static void addFormulaModel(CalculateService service, List<DynamicObject> list,
			List<ChkResultModel> results, Map<String, Map<Long, DynamicObject>> memberMap) {
		for (DynamicObject obj : list) {
			ChkFormulaModel ckm = new ChkFormulaModel();
			ckm.loadDynaObj2Model(obj, memberMap, false);
			addResults(service, results, obj, ckm);
		}
	}

	/**
	 * True when the text starts and ends with a double quote; a lone quote character also counts.
	 */
	public static boolean isText(String formula) {
		if (isWrapped(formula, "\"")) {
			return true;
		}
		return false;
	}

	private static boolean isWrapped(String formula, String wrap) {

		return formula.startsWith(wrap) && formula.endsWith(wrap);
	}

	/**
	 * 根据公式左右两边的维度取olap中去过滤公式中的维度成员
	 *
	 */
	private static Map<String, List<String>> queryValidDim(ICalContext ctx,
			Map<String, List<String>> memberMap, ChkFormulaModel ckm) {
		// Narrows the Cartesian member lists to combinations that hold data in the cube. The map
		// is returned unchanged when either side uses X(, a literal matched by
		// PATTERN_CONTAIN_CONSTANT, a plain number or quoted text. Otherwise an OLAP query returns
		// the members with data, each list is intersected with them, and fixed dimensions are
		// removed. Returns null when the query finds no data.
		String leftformula = ckm.getLeftformula();
		String rightformula = ckm.getRightformula();

		Matcher leftmatcher = PATTERN_CONTAIN_CONSTANT.matcher(leftformula.trim());
		Matcher rightmatcher = PATTERN_CONTAIN_CONSTANT.matcher(rightformula.trim());
		if (leftformula.contains("X(") || rightformula.contains("X(")
				|| leftmatcher.find() || rightmatcher.find() || NumberUtils.isNumber(leftformula)
				|| NumberUtils.isNumber(rightformula) || isText(leftformula) || isText(rightformula)) {
			return memberMap;
		}

		Map<String, Set<String>> olapQueryMap = new HashMap<String, Set<String>>();
		// Seeds the OLAP filter with the context's year, period, scenario, entity (plus the
		// "parent_entity" member when a parent number is set) and currency.
		initBackgroundDim(ctx, olapQueryMap);
		// A "FY.LastYear" reference adds the previous year to the filter, so data of that year
		// also counts as present.
		if (includeLastYear(leftformula) || includeLastYear(rightformula)) {
			PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear()).ifPresent(
					s -> olapQueryMap.get(DimTypesEnum.YEAR.getShortNumber()).add(s));
		}
		if (includeLastPeriod(leftformula) || includeLastPeriod(rightformula)) {
			String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), ctx.getYear(),
					ctx.getPeriod(), true);
			if (yearAndPeriod[0] != null) {
				olapQueryMap.get(DimTypesEnum.YEAR.getShortNumber()).add(yearAndPeriod[0]);
				olapQueryMap.get(DimTypesEnum.PERIOD.getShortNumber()).add(yearAndPeriod[1]);
			}
		}
		// A judge formula has only a left side, so its V calls are parsed one by one; otherwise
		// both sides are parsed whole.
		if (ChkFormulaServiceHelper.isJudgeFormula(leftformula)) {
			List<String> vList = ChkFormulaServiceHelper.getVList(leftformula);
			vList.forEach(vformula -> parseFormula(olapQueryMap, vformula));
		} else {
			parseFormula(olapQueryMap, leftformula);
			parseFormula(olapQueryMap, rightformula);
		}
		// Merges, per dimension, the members named in the formula with the Cartesian members, so
		// the query covers both.
		Map<String, Set<String>> newOlapQueryMap = new HashMap<String, Set<String>>();
		olapQueryMap.forEach((k, v) -> {
			if (!memberMap.containsKey(k)) {
				newOlapQueryMap.put(k, v);
			} else {
				List<String> memberMapDim = memberMap.get(k);
				Set<String> set = new HashSet<String>();
				set.addAll(memberMapDim);
				set.addAll(v);
				newOlapQueryMap.put(k, set);
			}
		});
		olapQueryMap.clear();
		Map<String, String> shortNumber2Number = MemberReader
				.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(ctx.getModelId()));
		SQLBuilder sql = new SQLBuilder(ctx.getCubeNumber());
		// Cartesian dimensions that the formula does not name are filtered by their own member
		// lists; a short number with no dimension mapping is skipped.
		memberMap.forEach((k, v) -> {
			if (!newOlapQueryMap.containsKey(k)) {
				String key = shortNumber2Number.get(k);
				if (StringUtils.isNotEmpty(key)) {
					sql.addSelectField(key);
					sql.addFilter(key, v.toArray(new String[0]));
				}

			}
		});
		newOlapQueryMap.forEach((k, v) -> {
			String key = shortNumber2Number.get(k);
			if (StringUtils.isNotEmpty(key)) {
				sql.addSelectField(key);
				sql.addFilter(key, v.toArray(new String[0]));
			}
		});
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		if (DebugServiceHelper.isDebugModel()) {
			LOG.info(String.format(">>>>>>>>>> query olap sql:[%s]", sql));
		}
		MDResultSet rs = null;
		// A query failure is only logged; rs stays null and the unnarrowed memberMap is returned
		// below.
		try {
			rs = OlapServiceHelper.queryData(sql);
		} catch (Exception e) {
			LOG.error("query olap data error!", e);
		}
		if (rs != null) {
			Map<String, Set<String>> result = rs.getValidDim();
			if (MapUtils.isEmpty(result)) {
				return null;
			}
			LOG.info(String.format("勾稽公式%s查询olap结果数量：%s", ckm.getNumber(), rs.getFetchSize()));
			Map<String, List<String>> newMemberMap = new LinkedHashMap<String, List<String>>();
			// Intersects each Cartesian list with the members found in the data, and drops
			// dimensions absent from the result. Example: BP [ERpt, IRpt] with data only under
			// ERpt becomes [ERpt].
			memberMap.forEach((k, v) -> {
				String number = shortNumber2Number.get(k);
				if (result.containsKey(number)) {
					newMemberMap.put(k, ListUtils.intersection(v, new ArrayList<String>(result.get(number))));
				}
			});
			if (StringUtils.isNotEmpty(ckm.getLeftformula())) {
				// Runs the fixed-dimension pruning again on the narrowed map.
				removeFixDimInMap(ckm.getLeftformula(), ckm.getRightformula(), newMemberMap);
			}
			return newMemberMap;
		}
		return memberMap;
	}

	/**
	 * Enforced only when the model's CM012 parameter is on: a closed data period for the context's
	 * org throws periodClosedError with the org number.
	 */
	public static void checkPeriodStatus(ICalContext ctx) {
		if (ConfigServiceHelper.getBoolParam((Long) ctx.getProperty("modelId"),
				ConfigEnum.CM012.getNumber())) {
			boolean checkPeriodStatus = PeriodSettingHelper.checkPeriodStatus((Long) ctx.getProperty("modelId"),
					ctx.getOrg(), (Long) ctx.getProperty("scenarioId"), (Long) ctx.getProperty("yearId"),
					(Long) ctx.getProperty("periodId"), "datastatus");
			if (!checkPeriodStatus) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.periodClosedError"), new Object[] {ctx.getOrg() });
			}
		}
	}

	/**
	 * Batch form: converts selected org ids to numbers through "orgmap", asks once which are open
	 * and throws for the first closed one. The numbers are kept in a Set, so two ids with the same
	 * number count once.
	 */
	public static void checkPeriodStatus(ICalContext ctx, boolean isBatch) {
		if(!isBatch) {
			checkPeriodStatus(ctx);
			return;
		}
		if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), ConfigEnum.CM012.getNumber())) {
			Set<Long> selectOrgs = (Set<Long>) ctx.getProperty("selectorgids");
			// 这里获取的orgId应该是组织的编码，批量查询方法中传的也是组织的编码
			Map<Long,String> orgMap=(Map<Long, String>)ctx.getProperty("orgmap");
			Set<String> orgNumbers = selectOrgs.stream().map(orgMap::get).collect(Collectors.toSet());
			Set<String> statusOpenOrg = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNumbers, ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), "datastatus");
			if (orgNumbers.size() != statusOpenOrg.size()) {
				orgNumbers.forEach(org -> {
					if (!statusOpenOrg.contains(org)) {
						throw new KDBizException(FiBcmErrorCode.create("fi.bcm.periodClosedError"), new Object[] {org });
					}
				});
			}
		}
	}

	/**
	 * Throws scenarioVersionError when the merge control reports the period locked for
	 * "originalOrgId".
	 */
	public static void checkIsQuoteLocked(ICalContext ctx) {
		// 勾稽检查也要获取锁定方案，不能执行上锁的自然版本
			if (MergeControlHelper.isQuoteLocked(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), (Long) ctx.getProperty("originalOrgId"))) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"), new Object[0]);
			}
	}

	/**
	 * Builds the fixed filter members: current year, period, scenario and org. When "orgpnumber"
	 * is set it also adds "parent_org". For currency it uses the context currency, or else the
	 * entity and parent currencies; the currency set is empty when neither is known.
	 */
	private static void initBackgroundDim(ICalContext ctx, Map<String, Set<String>> map) {
		Set<String> years = new HashSet<String>();
		years.add(ctx.getYear());
		map.put(DimTypesEnum.YEAR.getShortNumber(), years);
		Set<String> periods = new HashSet<String>();
		periods.add(ctx.getPeriod());
		map.put(DimTypesEnum.PERIOD.getShortNumber(), periods);
		Set<String> scenarios = new HashSet<String>();
		scenarios.add(ctx.getScenario());
		map.put(DimTypesEnum.SCENARIO.getShortNumber(), scenarios);
		Set<String> orgs = new HashSet<String>();
		orgs.add(ctx.getOrg());
		String orgParentNumber = (String) ctx.getProperty("orgpnumber");
		if (StringUtils.isNotEmpty(orgParentNumber)) {
			orgs.add(orgParentNumber + "_" + ctx.getOrg());
		}
		map.put(DimTypesEnum.ENTITY.getShortNumber(), orgs);
		Set<String> currencies = new HashSet<String>();
		if (StringUtils.isNotEmpty(ctx.getCurrency())) {
			currencies.add(ctx.getCurrency());
		} else {
			String ec = (String) ctx.getProperty("ecCurrency");
			String pc = (String) ctx.getProperty("pcCurrency");
			if (StringUtils.isNotEmpty(ec)) {
				currencies.add(ec);
			}
			if (StringUtils.isNotEmpty(pc)) {
				currencies.add(pc);
			}
		}
		map.put(DimTypesEnum.CURRENCY.getShortNumber(), currencies);
	}

	/**
	 * Looks for the literal quoted member text, not a parsed parameter.
	 */
	private static boolean includeLastPeriod(String formula) {
		return formula.contains("\"P.LastPeriod\"");
	}

	private static boolean includeLastYear(String formula) {
		return formula.contains("\"FY.LastYear\"");
	}

	/**
	 * Parses one formula string and adds each parameter's dimension and member to the query map; a
	 * formula with no functions adds nothing.
	 */
	private static void parseFormula(Map<String, Set<String>> olapQueryMap, String leftformula) {
		Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(leftformula);
		if (CollectionUtils.isEmpty(pair.p2)) {
			return;
		}
		fillOlapQueryMap(olapQueryMap, pair.p2);
	}

    /**
     * 填充olapQueryMap
     * @param olapQueryMap  值
     * @param formulas  公式
     */
    private static void fillOlapQueryMap(Map<String, Set<String>> olapQueryMap, List<IFormula> formulas) {
        // The split is limited to two parts, so "D.M.N" records member "M.N" under "D". Parameters
        // without a '.' are ignored.
        for (IFormula f : formulas) {
            for (int i = 0; i < f.getParamList().size(); i++) {
                ParamItem formulaParam = f.getParamList().get(i);
                String[] formulaParamDimAndMember = formulaParam.toString().split("\\.", 2);
                if (formulaParamDimAndMember.length > 1) {
                    if (!olapQueryMap.containsKey(formulaParamDimAndMember[0])) {
                        olapQueryMap.put(formulaParamDimAndMember[0], new HashSet<>());
                    }
                    olapQueryMap.get(formulaParamDimAndMember[0]).add(formulaParamDimAndMember[1]);
                }
            }
        }
    }

    /**
     * True only when the formula list is null and the "return" flag from fixDefaultDim is set. The
     * flag is removed, so the next formula starts clean. A null list without the flag gives false,
     * and the caller's null checks handle it.
     */
    public static boolean formulaError(ICalContext ctx, List<String> formulas) {
        if (formulas == null && ctx.getProperty("return") != null) {
            // 标志位，临时有效
            ctx.removeProperty("return");
            return true;
        }
        return false;
    }

    /**
     * 获取公式表达式，结果参数，并且获取结果
     * @param service   计算服务类
     * @param results   校验结果
     * @param obj   obj
     * @param ckm   检核公式模型
     */
    public static void addResults(CalculateService service, List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm) {
        // A null member map means getMapDim found no combination with data, so no result model is
        // produced. The log line multiplies the sizes of the member lists: 2 processes and 3
        // accounts give 6, and an empty map gives 1.
        ICalContext ctx = service.get_ctx();
        Map<String, List<String>> numbermap = getMapDim(ckm, ctx);
        if (numbermap == null) {
            return;
        }
        LOG.info(String.format("勾稽公式%s维度组合过滤后数量:%s", ckm.getNumber(), numbermap.values().stream().mapToLong(List::size).reduce(1, (a, b) -> a * b)));
        List<String> lefts;
        lefts = getRealFormula(ctx, ckm.getLeftformula(), numbermap);
        if (formulaError(ctx, lefts)) {
            return;
        }
        List<String> rights;
        rights = getRealFormula(ctx, ckm.getRightformula(), numbermap);
        if (formulaError(ctx, rights)) {
            return;
        }
        if (lefts != null && !lefts.isEmpty()) {
            if (rights != null && !rights.isEmpty()) {// 一侧公式较多时，另一侧取第一个公式与之逐一比较
                // 两侧数量相同时按位置逐一配对
                if (lefts.size() > rights.size()) {
                    // Example: three left formulas and one right formula give three result models,
                    // each compared with the same right formula.
                    String rightformula = rights.get(0);
                    lefts.forEach(leftformula1 -> initResultModel(service, results, obj, ckm, leftformula1, rightformula));
                } else if (lefts.size() < rights.size()) {
                    String leftformula = lefts.get(0);
                    rights.forEach(rightformula1 -> initResultModel(service, results, obj, ckm, leftformula, rightformula1));
                } else {
                    for (int i=0; i<lefts.size(); i++) {
                        String leftformula = lefts.get(i);
                        String rightformula = rights.get(i);
                        initResultModel(service, results, obj, ckm, leftformula, rightformula);
                    }
                }
                return;
            }
            // Left-only (judge) formula: the original left text is registered for evaluation. A
            // copy with default entity, year, period, scenario and currency members filled in is
            // what the result model stores as its formula.
            lefts.forEach(leftformula1 -> {
                List<String> formulas = ChkFormulaServiceHelper.getVList(leftformula1);
                List<String> newFormulas = fillDefaultMember(service.get_ctx(), formulas);
                String replacedLeftResult = leftformula1;
                for (int i1=0; i1<formulas.size(); ++i1) {
                    String formula = formulas.get(i1);
                    String newFormula = newFormulas.get(i1);
                    replacedLeftResult = replacedLeftResult.replace(formula, newFormula);
                }
                // 右侧表达式为空
                ExpressStatus lstatus = service.addCalculateExpress(leftformula1);
                setResultModelTemplate(results, obj, ckm, lstatus, replacedLeftResult);
            });
            return;
        }
    }

    /**
     * 实现勾稽关系是否相等时，维度补默认维度功能。如果该维度在公式中已有维度，则不补默认值
     * @param originalFormula 原始公式
     * @return 处理后的公式
     */
    public static List<String> fillDefaultMember(ICalContext ctx, List<String> originalFormula){
        // Parses each V text and returns the completed V functions only; non-V functions add
        // nothing, so the result can be shorter than the input.
        List<String> formulaList = new ArrayList<>();
        originalFormula.forEach(originalFormula1-> {
            Pair<String, List<IFormula>> formulas = ChkFormulaServiceHelper.parseFormula(originalFormula1);
            if (CollectionUtils.isNotEmpty(formulas.p2)){
                formulas.p2.forEach((Consumer<IFormula>) f ->{
                    if (VFormula.getVName().equals(f.getName())){
                        fillDefaultDimMember(ctx, f);
                        formulaList.add(f.toString());
                    }
                });
            }
        });
        return formulaList;
    }

    /**
     * Appends entity, year, period, scenario and currency members taken from the context for each
     * of those dimensions the function does not already name.
     */
    private static void fillDefaultDimMember(ICalContext ctx, IFormula f) {
        List<String> dims = new ArrayList<>();
        f.getParamList().forEach(p -> dims.add(extractDimShortNum(p)));
        if (!dims.contains(DimTypesEnum.ENTITY.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber()+ "." + ctx.getOrg()));
        }
        if (!dims.contains(DimTypesEnum.YEAR.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber()+ "." + ctx.getYear()));
        }
        if (!dims.contains(DimTypesEnum.PERIOD.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber()+ "." + ctx.getPeriod()));
        }
        if (!dims.contains(DimTypesEnum.SCENARIO.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber()+ "." + ctx.getScenario()));
        }
        if (!dims.contains(DimTypesEnum.CURRENCY.getShortNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber()+ "." + ctx.getCurrency()));
        }
    }

    /**
     * Registers left then right in the service and records both statuses in one result model.
     */
    private static void initResultModel(CalculateService service, List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, String leftformula, String rightformula) {
        ExpressStatus lstatus = service.addCalculateExpress(leftformula);
        ExpressStatus rstatus = service.addCalculateExpress(rightformula);
        setResultModelTemplate(results, obj, ckm, lstatus, rstatus, leftformula, rightformula);
    }

    /**
     * Passed results become FORCEPASS or PASS. Failed ones become UNPASSBUTNOTEFFECT under
     * TipAndReport, otherwise UNPASS. Under NoteAndReport a row with a note is turned into PASS
     * and the returned result into SUCCESS, whatever the comparison gave.
     */
    public static CheckResultenum fillCheckResult2Rep(ChkResultModel resultModel, DynamicObject rep) {
        if (resultModel.isPass()) {
            rep.set("chkresulttype", resultModel.isForcePass() ? ChkResultTypeEnum.FORCEPASS.getIndex() : ChkResultTypeEnum.PASS.getIndex());
        } else {
            // 不通过
            rep.set("chkresulttype",
                    (CHKCheckEffectEnum.TipAndReport == resultModel.getCheckEffect()) ? ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex()
                            : ChkResultTypeEnum.UNPASS.getIndex());
        }
        String note = rep.getString("note");
        CheckResultenum result = resultModel.getResult();
        if (CHKCheckEffectEnum.NoteAndReport == resultModel.getCheckEffect() && StringUtils.isNotEmpty(note)) {
            rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            result = CheckResultenum.SUCCESS;
        }
        return result;
    }

    /**
     * Copies the formula text, template, formula id, balance, evaluated side strings and full
     * formulas onto the row. The modifier and time come from the current request. A resultmap JSON
     * built from the service's value map is added; if serialization fails, this is only logged and
     * the row keeps no resultmap.
     */
    public static void fillRepProperty(CalculateService service, ChkResultModel resultModel, DynamicObject rep) {
        rep.set("chineseformula", resultModel.getCkm().getChineseformula());
        rep.set("template", Long.valueOf(resultModel.getTmpid()));
        rep.set("chkformula", Long.valueOf(resultModel.getSetid()));
        rep.set("calcresultexpr", resultModel.getBalance());

        String leftresult = getResult(resultModel.getLeftstatus(), service);
        String rightresult = getResult(resultModel.getRightstatus(), service);
        rep.set("leftresult", leftresult);
        rep.set("rightresult", rightresult);

        rep.set("fulllformula", resultModel.getFulllformula());
        rep.set("fullrformula", resultModel.getFullrformula());

        rep.set("modifier", RequestContext.get().getUserId());
        rep.set("modifytime", TimeServiceHelper.now());

        // 结果Map : {leftResultMap:{A:值, B:值, leftformula:A+B}} , {rightResultMap:{...}}
        Map<String, Object> formulaResultMap = service.getResultMap();
        Map<String, Map<String, Object>> resultMap = new HashMap<>();
        fillResult(resultModel.getLeftstatus(), formulaResultMap, "leftformula", resultMap, "leftResultMap");
        fillResult(resultModel.getRightstatus(), formulaResultMap, "rightformula", resultMap, "rightResultMap");
        try {
            rep.set("resultmap", JSONUtils.toString(resultMap));
        } catch (IOException e) {
            LOG.error("save resultmap failed!", e);
        }
    }

    /**
     * A missing side gives an empty string; evaluated text longer than 2000 characters is cut to
     * its first 2000.
     */
    private static String getResult(ExpressStatus expressStatus, CalculateService service) {
        if (expressStatus == null) {
            return StringUtils.getEmpty();
        }
        String originalResult = service.trans2EvalExpress(expressStatus);
        return originalResult.length() > 2000 ? originalResult.substring(0, 2000) : originalResult;
    }

    /**
     * 获取公式结果map
     * @param exprStatus   公式状态
     * @param formulaResultMap  公式结果map
     * @param formula   公式
     * @param resultMap 结果
     * @param resultMapKey  结果map key
     */
    private static void fillResult(ExpressStatus exprStatus, Map<String, Object> formulaResultMap, String formula,
            Map<String, Map<String, Object>> resultMap, String resultMapKey) {
        // Skips a missing side and stores the side's map only when it has entries.
        if (exprStatus == null) {
            return;
        }
        Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(exprStatus.getParseExpr());
        Map<String, Object> leftResultMap = formulaResultMap(exprStatus, matcher, formulaResultMap, formula);
        if (MapUtils.isNotEmpty(leftResultMap)) {
            resultMap.put(resultMapKey, leftResultMap);
        }
    }

    /**
     * 获取包含公式表达式的结果,并把结果key改成A,B,C,列名
     * @param expressStatus 公式表达式
     * @param matcher   匹配器
     * @param formulaResultMap  单个公式结果map
     * @param formulaKey    公式key
     * @return  包含公式表达式的结果
     */
    private static Map<String, Object> formulaResultMap(ExpressStatus expressStatus, Matcher matcher, Map<String, Object> formulaResultMap, String formulaKey) {
        // Collects the value of every sub-expression of the parsed expression that has a computed
        // value and labels it with ExcelUtils.int2pos(0), int2pos(1) and so on. An exception value
        // is stored as its message. Quoted text gives an empty map. The reverse case-insensitive
        // order puts a key ahead of any key that is its prefix, so changeExpr replaces the longer
        // one first.
        if (isText(expressStatus.getParseExpr())) {
            return new HashMap<>();
        }
        Map<String, String> keyMap = new TreeMap<>((k1, k2) -> k2.compareToIgnoreCase(k1));
        Map<String, Object> resultMap = new HashMap<>();
        AtomicInteger cursor = new AtomicInteger(0);
        while (matcher.find()) {
            String expr = matcher.group();
            if (formulaResultMap.containsKey(expr)) {
                String key = ExcelUtils.int2pos(cursor.getAndIncrement());
                Object value = formulaResultMap.get(expr);
                if (value instanceof Exception) {
                    resultMap.put(key, ((Exception)value).getMessage());
                } else {
                    resultMap.put(key, value);
                }
                keyMap.put(expr, key);
            }
        }
        // The rewritten expression is added only when at least one sub-expression was labelled.
        if (cursor.get() > 0 && MapUtils.isNotEmpty(resultMap)) {
            String expr = changeExpr(expressStatus, keyMap);
            resultMap.put(formulaKey, expr);
        }
        return resultMap;
    }

    /**
     * 将{key}替换成列名字母
     * @param leftstatus    表达式
     * @param keyMap    key列名map
     * @return  列名字母替换后的表达式
     */
    private static String changeExpr(ExpressStatus leftstatus, Map<String, String> keyMap) {
        // Both loops walk keyMap in the same order, so placeholder i always returns to the label
        // of entry i. Example: {"{x}"→"A"} turns "{x}+{x}" into "{0}+{0}" and then "A+A".
        String leftExpr = leftstatus.getParseExpr();
        int i = 0;
        // 先将{key}替换成{0},{1},{2}之类的占位符，再替换成列名字母，避免重复替换
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            leftExpr = leftExpr.replace(entry.getKey(), String.format("{%d}", i++));
        }
        i = 0;
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            leftExpr = leftExpr.replace(String.format("{%d}", i++), entry.getValue());
        }
        return leftExpr;
    }

    /**
     * 给报表设置流程、币种
     * @param ctx   计算上下文
     * @param rep   报表
     * @param processNum    流程编码
     * @param currency    币种编码
     */
    public static void setProcess2Report(ICalContext ctx, DynamicObject rep, String processNum, String currency) {
        // Does nothing for a null process. Otherwise sets the process id, and the parent org for
        // processes in BP4CHK. The currency id is filled only when the row has none or holds -1.
        if (processNum != null) {
            Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
            rep.set("process", bp_Number2Id.get(processNum));
            if (SysMembConstant.BP4CHK.contains(processNum)) {
                rep.set("orgparent", ctx.getProperty("orgparent"));
            }
            if (rep.get("currency") == null || (rep.get("currency") instanceof Long && (long)rep.get("currency") == -1L)) {
                rep.set("currency", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency).getId());
            }
        }
    }

    /**
     * 获取右边完整公式
     * @param service   service
     * @param ctx   ctx
     * @param resultModel   校验结果
     * @return  右边完整公式
     */
    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel) {
        // Evaluates the right side (0 when the value cannot be read) and builds its display
        // formula. Formulas with ROUND, ABS or LEN, and judge formulas, get default dimensions
        // added to the original right formula. Otherwise the template's "@TMP" parameter is merged
        // in through fillTempToFormula.
        if (resultModel.getRightstatus() == null) {
            return StringUtils.getEmpty();
        }
        if (!resultModel.setRightresult(service)) {
            // 取值失败时金额记为0
            resultModel.setRightresult(BigDecimal.ZERO);
        }
        String fullrformula = service.trans2FormulaEexprss(resultModel.getRightstatus());
        // 含ROUND、ABS、LEN函数或为判等公式时不做模板替换
        if (!fullrformula.contains("ROUND(") && !fullrformula.contains("ABS(") && !fullrformula.contains("LEN(") && !resultModel.getJudge()) {
            fullrformula = fillTempToFormula(resultModel.getRightformulatemp(), fullrformula);
        } else {
            fullrformula = setDefaultDimForJudgeEqual(ctx,resultModel.getRightformula());
        }
        return fullrformula;
    }

    /**
     * 获取左边完整公式
     * @param service   service
     * @param ctx   ctx
     * @param resultModel   校验结果
     * @return  左边完整公式
     */
    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel) {
        // Mirror of getFullrformula for the left side.
        if (resultModel.getLeftstatus() == null) {
            return StringUtils.getEmpty();
        }
        if (!resultModel.setLeftresult(service)) {
            resultModel.setLeftresult(BigDecimal.ZERO);
        }
        String fulllformula = service.trans2FormulaEexprss(resultModel.getLeftstatus());
        if (!fulllformula.contains("ROUND(") && !fulllformula.contains("ABS(") && !fulllformula.contains("LEN(") && !resultModel.getJudge()) {
            fulllformula = fillTempToFormula(resultModel.getLeftformlatemp(), fulllformula);
        } else {
            fulllformula = setDefaultDimForJudgeEqual(ctx,resultModel.getLeftformla());
        }
        return fulllformula;
    }

    /**
     * Builds the filter for results to clear before a check. It is looser than getComFilter:
     * currency, phase and parent org may also be 0, and the formula ids cover every setting of the
     * model regardless of status.
     */
    public static List<QFilter> getDeleteDirtyFilters(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        if (Objects.nonNull(ctx.getProperty("processIds"))) {
            fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));
        }
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("currency", "=", ctx.getProperty("currencyId")).or(new QFilter("currency", "=", 0)));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        Long phaseID = (Long)ctx.getProperty("phase");
        if (phaseID != null) {
            fl.add(new QFilter("phase", "=", phaseID).or("phase", "=", 0));
        }
        Long orgparent = (Long)ctx.getProperty("orgparent");
        if (orgparent != null) {
            fl.add(new QFilter("orgparent", "=", orgparent).or("orgparent", "=", 0));
        }
        Set<Long> ids = getAllFormulaIds(ctx);
        fl.add(new QFilter("chkformula", "in", ids));
        fl.add(new QFilter("cslscheme", "in", Arrays.asList((Long) ctx.getProperty("cslSchemeId"), 0L)));
        return fl;
    }

    /**
     * Loads every setting of the model for any status and returns the ids.
     */
    public static Set<Long> getAllFormulaIds(ICalContext ctx) {
        DynamicObject[] dys = getAllFormulaListByCTX(ctx, null);
        Set<Long> ids = new HashSet<>(dys.length);
        if (dys != null) {
            for (DynamicObject obj : dys) {
                long id = obj.getLong("id");
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Returns the formula id of each bcm_chkreport row in "reportIds" for the model; two rows of
     * the same formula give the id twice.
     */
    public static List<Long> getFormulaIdByReportId(ICalContext ctx) {
        QFilter qFilter = new QFilter("id", "in", ctx.getProperty("reportIds")).and(new QFilter("model", "=", ctx.getModelId()));
        DynamicObjectCollection chkreports = QueryServiceHelper.query("bcm_chkreport", "chkformula.id", qFilter.toArray());
        return chkreports.stream().map(dy -> dy.getLong("chkformula.id")).collect(Collectors.toList());
    }

    /**
     * Rewrites each V call of a full formula with fixDefaultDim. When that returns null (no last
     * year or last period), the formula is returned as it was.
     */
    private static String setDefaultDimForJudgeEqual(ICalContext ctx, String fulllformula) {
        List<String> vList = ChkFormulaServiceHelper.getVList(fulllformula);
        List<String> newVList = ChkCheckServiceHelper.fixDefaultDim(ctx,vList,ctx.getYear(), ctx.getPeriod());
        if (CollectionUtils.isNotEmpty(newVList)) {
            for (int k =0; k<newVList.size(); k++) {
                fulllformula = fulllformula.replace(vList.get(k), newVList.get(k));
            }
        }
        return fulllformula;
    }

    /**
     * 更新校验结果模型
     * @param results   校验结果
     * @param obj   obj
     * @param ckm   检核公式模型
     * @param lstatus   左边公式状态
     * @param rstatus   右边公式状态
     */
    private static void setResultModelTemplate(List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, ExpressStatus lstatus, ExpressStatus rstatus, String lFormula,
            String rFormula) {
        // The process reported is the first BP member of the expanded formula that differs from
        // the member in the same position of the stored formula, so a process written in the
        // stored formula is not reported. The right side is tried when the left gives none.
        // Currency is found the same way.
        String process = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_BP);
        if (process == null) {
            process = compareDimByPattern(rFormula, ckm.getRightformula(), ParamConstant.PATTERN_BP);
        }
        String currency = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_C);
        if (currency == null) {
            currency = compareDimByPattern(rFormula, ckm.getRightformula(), ParamConstant.PATTERN_C);
        }
        ChkResultModel resultModel = new ChkResultModel(lstatus, rstatus, obj.getString("lformulatemp"), obj.getString("rformulatemp"), lFormula, rFormula,
                obj.getInt("comparetype"), ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());
        resultModel.setProcess(process);
        resultModel.setCurrency(currency);
        resultModel.setCkm(ckm);
        results.add(resultModel);
    }

    /**
     * Left-only variant; the result is marked as a judge formula so the full formula is later
     * built with default dimensions.
     */
    private static void setResultModelTemplate(List<ChkResultModel> results, DynamicObject obj, ChkFormulaModel ckm, ExpressStatus lstatus, String lFormula) {
        String process = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_BP);
        String currency = compareDimByPattern(lFormula, ckm.getLeftformula(), ParamConstant.PATTERN_C);
        ChkResultModel resultModel = new ChkResultModel(lstatus, obj.getString("lformulatemp"), lFormula,ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());
        resultModel.setProcess(process);
        resultModel.setCurrency(currency);
        resultModel.setCkm(ckm);
        resultModel.setJudge(true);
        results.add(resultModel);
    }

    /**
     * Pairs the n-th match of the new formula with the n-th match of the original and returns the
     * first member that differs. Example: stored V("A.x") and expanded V("A.x","BP.ERpt") give
     * "ERpt", because the stored text has no BP match. Returns null when all matches agree.
     */
    public static String compareDimByPattern(String newformula, String orginalformula, Pattern pattern) {
        Matcher matcher = pattern.matcher(newformula);
        Matcher matcher1 = pattern.matcher(orginalformula);
        while (matcher.find()) {
            String process = matcher.group().split("\\.")[1].replace("\"", "");
            String process1 = null;
            if (matcher1.find()) {
                process1 = matcher1.group().split("\\.")[1].replace("\"", "");
            }
            if (!process.equals(process1)) {
                return process;
            }
        }
        return null;
    }

    /**
     * True for characters in the CJK ideograph, CJK symbol, half/full-width form or general
     * punctuation blocks.
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                && ub != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                && ub != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                && ub != Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return false;
        }
        return true;
    }

    /**
     * True when at least one character passes isChinese(char); an empty string gives false.
     */
    public static boolean isChinese(String strName) {
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(String strName) {
        return NumberUtils.isNumber(strName);
    }

    /**
     * Maps a dimension number, case-insensitively, to its member tree entity; any unlisted
     * dimension maps to the user-defined member tree.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "bcm_entitymembertree";
            case "account":
                return "bcm_accountmembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "scenario":
                return "bcm_scenemembertree";
            case "process":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "audittrail":
                return "bcm_audittrialmembertree";
            case "changetype":
                return "bcm_changetypemembertree";
            case "internalcompany":
                return "bcm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                return "bcm_eb_versionmembertree";
            case "datatype":
                return "eb_datetypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                return "eb_metricmembertree";
            case "extends":
                return "bcm_structofextend";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    /**
     * Reuses one CalculateService per thread through ThreadCache and clears it before each use.
     * The formula is registered after percent conversion and the pool manager holding its parsed
     * functions is returned.
     */
    public static FormulaPoolManager getPoolMng(String formula) {
        //同一线程内复用计算服务
        CalculateService service = ThreadCache.get("getCalculateService-from-cache", () -> {
            ICalContext ctx = getICalContext();
            CalculateService calculateService = new CalculateService(ctx);
            return calculateService;
        });
        service.clear();
        service.addCalculateExpress(changePercentToDec(formula));
        return service.getPoolMng();
    }

    /**
     * Builds a context from constant cube, org, year, period, scenario and currency numbers with
     * "BP" set to IRpt; getPoolMng uses it to create its cached service.
     */
    public static ICalContext getICalContext() {
        ICalContext ctx = new CalContext("CUBTest0314581578804632254464", "01300", "FY2015", "M_M10", "Actual", "CNY");
        ctx.setProperty("BP", "IRpt");
        return ctx;
    }

    /**
     * True when the formula uses any of IF, AND, OR, ROUND, ABS or LEN.
     */
    public static boolean isSpecialFormula(String formula) {
        boolean isJudge = false;
        FormulaPoolManager poolMng = getPoolMng(formula);
        if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null
                || poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null || poolMng.pull("LEN") != null) {
            isJudge = true;
        }
        return isJudge;
    }

    /**
     * Replaces each X call with its formatted form, matching it literally in the space-stripped
     * formula and replacing only the first occurrence per pass. With no X calls the formula keeps
     * its spaces.
     */
    public static String transferXFromula(String fullformula) {
        List<String> xList = ChkFormulaServiceHelper.getXList(fullformula);
        for (String xFormula : xList) {
            fullformula = Pattern.compile(xFormula, Pattern.LITERAL).matcher(fullformula.replace(" ", ""))
                    .replaceFirst(ChkFormulaServiceHelper.formatXdmExpression(xFormula));
        }
        return fullformula;
    }

    private static String fillTempToFormula(String formulawithtemp, String fullformula) {
        return GlobalCacheServiceHelper.getOrLoadChkCheckCache(formulawithtemp + fullformula, () -> {
            Pair<String, List<IFormula>> pairwithtmp = ChkFormulaServiceHelper.parseFormula(formulawithtemp);
            Pair<String, List<IFormula>> fullformulapair = ChkFormulaServiceHelper.parseFormula(fullformula);
            if (!CollectionUtils.isEmpty(pairwithtmp.p2) && fullformulapair.p1 != null) {
                List<String> formulas = new ArrayList<>(pairwithtmp.p2.size());
                for (int i = 0; i < pairwithtmp.p2.size(); i++) {
                    IFormula tmpf = pairwithtmp.p2.get(i);
                    IFormula fullf = fullformulapair.p2.get(i);
                    if (!ChkFormulaServiceHelper.isXdmFormula(fullf.toString())) {
                        //将模板参数补充到完整公式的首位
                        for (int j = 0; j < tmpf.getParamList().size(); j++) {
                            ParamItem pi = tmpf.getParamList().get(j);
                            String sn = pi.toString().split("\\.")[0];
                            if ("@TMP".equals(sn)) {
                                fullf.getParamList().add(0, pi);
                                break;
                            }
                        }
                        formulas.add(fixMarkToFormula(fullf));
                    } else {
                        formulas.add(fullf.toString());
                    }
                }
                return fixFormulaIntoLetter(formulas, fullformulapair.p1);
            }
            return formulawithtemp;
        });
    }

    /**
     * Exact-match filter for reading old results: org in "orgIds", optional processes, period,
     * year, currency, model and scenario. Phase is optional; the parent org may be the current one
     * or 0, and the scheme the current one or 0.
     */
    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
        if (Objects.nonNull(ctx.getProperty("processIds"))) {
            fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));
        }
        fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        fl.add(new QFilter("currency", "=", ctx.getProperty("currencyId")));
        fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        Long phaseID = (Long) ctx.getProperty("phase");
        if (phaseID != null) {
            fl.add(new QFilter("phase", "=", phaseID));
        }
        Long orgparent = (Long) ctx.getProperty("orgparent");
        if (orgparent != null) {
            fl.add(new QFilter("orgparent", "in", Arrays.asList(new Long[]{orgparent, Long.valueOf(0L)})));
        }
        fl.add(new QFilter("cslscheme", "in",
                Arrays.asList(new Long[]{(Long) ctx.getProperty("cslSchemeId"), Long.valueOf(0L)})));
        return fl;
    }

    /**
     * Loads matching report rows and groups them by buildKey; rows without a formula are skipped.
     */
    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> fl) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,chkresulttype,calcresultexpr,note,leftresult,rightresult,chkformula,fulllformula,fullrformula,template,modifier,modifytime,chineseformula,process,phase,currency,forcedpasser,forcedpasstime,orgparent,resultmap,cslscheme",
                fl.toArray(new QFilter[0]));
        for (DynamicObject obj : objs) {
            String chkformula = obj.getString("chkformula.id");
            if (!StringUtils.isEmpty(chkformula)) {
                String key = buildKey(obj);
                map.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
            }
        }
        return map;
    }

    /**
     * Starts a new report row from the context's id properties; the fill methods must have set
     * them. Phase is set only when present.
     */
    public static DynamicObject initReportByCtx(ICalContext ctx) {
        DynamicObject rep = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
        rep.set("model", ctx.getProperty("modelId"));
        rep.set("year", ctx.getProperty("yearId"));
        rep.set("period", ctx.getProperty("periodId"));
        rep.set("scenario", ctx.getProperty("scenarioId"));
        rep.set("currency", ctx.getProperty("currencyId"));
        rep.set("org", ctx.getProperty("orgId"));
        if (ctx.getProperty("phase") != null) {
            rep.set("phase", ctx.getProperty("phase"));
        }
        return rep;
    }

    /**
     * Sets the model id and the org-related properties (see setOrg) needed when checking a formula
     * setting.
     */
    public static void fillProperty2CTX4ChkCheckSetting(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        ctx.setProperty("modelId", modelId);
        setOrg(entityMember, ctx);
    }

    /**
     * Resolves model, year, period and scenario ids plus the org properties. It also stores the id
     * of the "temp" template's first version as "tmpIds", which is 0 when there is no template.
     * "hasfill" marks the context as filled.
     */
    public static void fillCommonProperty2CTX(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        long yearId = MemberReader.findFyMemberByNum(ctx.getCubeNumber(), ctx.getYear()).getId();
        long periodId = MemberReader.findPeriodMemberByNum(ctx.getCubeNumber(), ctx.getPeriod()).getId();
        long scenarioId = MemberReader.findScenaMemberByNum(ctx.getCubeNumber(), ctx.getScenario()).getId();
        Set<Long> templateId = Collections.singleton(getTemplateIdByNumberForChk(modelId,
                (String) ctx.getProperty("temp")));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        ctx.setProperty("modelId", modelId);
        ctx.setProperty("yearId", yearId);
        ctx.setProperty("periodId", periodId);
        ctx.setProperty("scenarioId", scenarioId);
        setOrg(entityMember, ctx);
        ctx.setProperty("tmpIds", templateId);
        ctx.setProperty("hasfill", true);
    }

    /**
     * "orgIds" holds the entity id and all its share node ids, so results stored under any of them
     * match. When "originalOrgId" is another org, that org's parent is used. Existing "orgparent"
     * and "orgpnumber" values are not overwritten, and an entity without a parent leaves both
     * unset.
     */
    public static void setOrg(IDNumberTreeNode entity, ICalContext ctx) {
        //存储节点及其共享节点
        Set<Object> storageAndShareNodeIds = new HashSet<>(16);
        storageAndShareNodeIds.add(entity.getId());
        entity.getShareNodes().forEach(node -> storageAndShareNodeIds.add(node.getId()));
        ctx.setProperty("orgIds", storageAndShareNodeIds);
        ctx.setProperty("orgId", entity.getId());
        IDNumberTreeNode parent = entity.getParent();
        //原组织与当前组织不同时，取原组织的上级
        if (ctx.getProperty("originalOrgId") != null && !ctx.getProperty("originalOrgId").equals(entity.getId())) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(ctx.getCubeNumber(),
                    (Long) ctx.getProperty("originalOrgId"));
            parent = entityMemberById.getParent();
        }
        if (parent != null) {
            if (ctx.getProperty("orgparent") == null) {
                ctx.setProperty("orgparent", parent.getId());
            }
            if (ctx.getProperty("orgpnumber") == null) {
                ctx.setProperty("orgpnumber", parent.getNumber());
            }
        }
    }

    /**
     * Maps each process number to its id; a number missing from bpNumber2Id becomes a null id.
     */
    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        if (CollectionUtils.isNotEmpty(ctx.getProcessList())) {
            Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
            ctx.setProperty("processIds",
                    ctx.getProcessList().stream().map(bpNumber2Id::get).collect(Collectors.toList()));
        } else {
            LOG.warn(String.format("No ProcessList in CTX!model[%s]", ctx.getCubeNumber()));
        }
    }

    /**
     * Resolves the placeholder currencies. EC becomes the entity currency, and PC the parent
     * currency, or the entity currency when there is none. DC becomes the parent currency for
     * processes in pcProList and the entity currency otherwise.
     */
    public static void transferNoneSpecificCurrency(ICalContext ctx, String ecCurrency, String pcCurrency) {
        if ("EC".equals(ctx.getCurrency())) {
            ctx.setProperty("currency", ecCurrency);
        }
        if ("PC".equals(ctx.getCurrency())) {
            ctx.setProperty("currency", getPcCurrency(ecCurrency, pcCurrency));
        }
        if ("DC".equals(ctx.getCurrency())) {
            ctx.setProperty("currency",
                    ParamConstant.pcProList.contains(ctx.getProcess()) ? getPcCurrency(ecCurrency, pcCurrency)
                    : ecCurrency);
        }
    }

    private static String getPcCurrency(String ecCurrency, String pcCurrency) {
        return StringUtils.isEmpty(pcCurrency) ? ecCurrency : pcCurrency;
    }

    /**
     * The context currency must be non-null.
     */
    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        return ctx.getCurrency().equals(ecCurrency) || "EC".equals(ctx.getCurrency());
    }

    /**
     * With no parent currency every currency counts as parent currency.
     */
    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        if (StringUtils.isEmpty(pcCurrency)) {
            return true;
        }
        return ctx.getCurrency().equals(pcCurrency) || "PC".equals(ctx.getCurrency());
    }

    /**
     * Reads the original org's currency for the context's year and period.
     */
    public static String getEcCurrency(ICalContext ctx, long modelid) {
        QFilter qf = new QFilter("id", "=", getRealOrgId(ctx));
        QFilter modelQf = new QFilter("model", "=", modelid);
        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[]{qf, modelQf}, modelid,
                ctx.getYear(), ctx.getPeriod());
        return orgCurrency.getString("currency.number");
    }

    /**
     * Returns [entity currency, parent currency] for the original org; the org node must have a
     * parent.
     */
    public static String[] getEcCcyAndPcCcy(ICalContext ctx, long modelid) {
        String modelNum = MemberReader.findModelNumberById(modelid);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum, getRealOrgId(ctx));
        return new String[]{entityNode.getCurrency(), entityNode.getParent().getCurrency()};
    }

	/**
	 * 在不同维度上分别做交叉相乘
	 * @return
	 * 		交叉相乘后的维度组合
	 */
	private static List<String> cartesianDim(Map<String, List<String>> numbermap) {
		// Example: {BP:[ERpt], AT:[A1,A2]} gives "BP.ERpt, AT.A1" and "BP.ERpt, AT.A2"; the
		// entries follow the map's iteration order.
		List<String> list = new ArrayList<>();
        Set<java.util.Map.Entry<String, List<String>>> entrySet = numbermap.entrySet();
        List<String[]> ls = new ArrayList<>(entrySet.size());
        //将笛卡尔中的每个找到的维度都放在一个维度下面
        for (java.util.Map.Entry<String, List<String>> entry : entrySet) {
            List<String> l = new ArrayList<>(entry.getValue().size());
            for (String s : entry.getValue()) {
                l.add(entry.getKey() + "." + s);
            }
            ls.add(l.toArray(new String[0]));
        }
        List<List<String>> ll = CartesianUtil.cartesianProduct(ls.toArray(new String[ls.size()][]));
        ll.forEach(e -> {
            StringBuilder bf = new StringBuilder();
            bf.append(e);
            //去除List中的"[]"
            bf.deleteCharAt(0);
            bf.deleteCharAt(bf.length() - 1);
            list.add(bf.toString());
        });
        return list;
	}

    /**
     * 判断公式中是否存在固定维度，如存在即在笛卡尔中维度去除
     * @param lFormula RR左侧完整公式
     * @param rFormula RR右侧完整公式
     * @param numbermap 笛卡尔维度
     */
	@SuppressWarnings("unchecked")
	public static void removeFixDimInMap(String lFormula, String rFormula, Map<String, List<String>> numbermap) {
        //拆分左公式中的所有V函数为独立的公式列表
        List<String> leftList = ChkFormulaServiceHelper.getVList(lFormula);
        // A dimension is removed from the Cartesian map only when every V function names it, and,
        // for AT and BP, every X function too. The first function naming it marks it true, and any
        // function lacking it marks it false for good. Example: V1 names BP and V2 does not, so BP
        // stays.
        Map<String, Boolean> needRemove = new HashMap<>();
        //获取每一个公式中包含的维度
        leftList.forEach(formula -> {
            Pair<String, List<IFormula>> lPair = ChkFormulaServiceHelper.parseFormula(formula);
            checkIfRemove(numbermap, lPair, needRemove);
        });
        List<String> leftXList = ChkFormulaServiceHelper.getXList(lFormula);
        checkIfRemoveXFormula(numbermap, leftXList, needRemove);
        //如果右公式为空表示只有左公式
        if(StringUtils.isNotEmpty(rFormula)){
            //拆分右公式中的所有V函数为独立的公式列表
            List<String> rightList = ChkFormulaServiceHelper.getVList(rFormula);
            //获取每一个公式中包含的维度
            rightList.forEach(formula -> {
                Pair<String, List<IFormula>> rPair = ChkFormulaServiceHelper.parseFormula(formula);
                checkIfRemove(numbermap, rPair, needRemove);
            });
            List<String> rightXList = ChkFormulaServiceHelper.getXList(rFormula);
            checkIfRemoveXFormula(numbermap, rightXList, needRemove);
        }
        needRemove.forEach((dim, remove) -> {
            if (Boolean.TRUE.equals(remove)) {
                numbermap.remove(dim);
            }
        });
	}

    /**
     * Skips a formula that parsed to no functions.
     */
    private static void checkIfRemove(Map<String, List<String>> numbermap, Pair<String, List<IFormula>> pair, Map<String, Boolean> needRemove){
        if(pair.p2==null) {
            return;
        }
        for(IFormula f: pair.p2){
            Set<String> formulaDims = f.getParamList().stream().map(pi -> pi.toString().split("\\.")[0]).collect(Collectors.toSet());
            //从定义的维度中移除公式中包含的所有维度(如果维度已经开启，则不再重新判断)
            numbermap.forEach((dim, value) -> {
                if(formulaDims.contains(dim) && needRemove.get(dim) == null) {
                    needRemove.put(dim, true);
                }
                if (!formulaDims.contains(dim)) {
                    needRemove.put(dim, false);
                }
            });
        }
    }

    /**
     * 根据X函数判断审计线索、过程维度是否需要去除
     * @param numbermap 笛卡尔维度
     * @param xFormulas X函数列表
     * @param needRemove 各维度是否需要去除
     */
    private static void checkIfRemoveXFormula(Map<String, List<String>> numbermap, List<String> xFormulas, Map<String, Boolean> needRemove) {
        // Applies the same rule to X functions for the audit-trail and process dimensions only,
        // reading their values from the parsed X model.
        for (String xFormula : xFormulas) {
            CommonFormulaModel commonFormulaModel = ChkFormulaServiceHelper.parseXdmFormulaModel(xFormula);
            //从定义的维度中移除公式中包含的所有维度(如果维度已经开启，则不再重新判断)
            numbermap.forEach((dim, value) -> {
                if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(dim) || DimTypesEnum.PROCESS.getShortNumber().equals(dim) ) {
                    boolean isEmpty = StringUtils.isEmpty(commonFormulaModel.getDim(DimTypesEnum.getDimNumber(dim, 0L)));
                    if (needRemove.get(dim) == null) {
                        needRemove.put(dim, !isEmpty);
                    }
                    //已判断过时，维度值缺失则不去除
                    else if(isEmpty){
                        needRemove.put(dim, false);
                    }
                }
            });
        }
    }
	
	/**
	 * Rebuilds a V call with every parameter quoted. Example: parameters BP.ERpt and C.CNY give
	 * V("BP.ERpt","C.CNY").
	 */
	private static String fixMarkToFormula(IFormula f){
		StringBuilder formula = new StringBuilder("V(");
		for(ParamItem p : f.getParamList()){
			formula.append('"');
			formula.append(p);
			formula.append('"');
			formula.append(',');
		}
		formula.deleteCharAt(formula.length()-1);
		formula.append(')');
		return formula.toString();
	}

	/**
	 * @param dimcarte
	 * 		笛卡尔积维度组合
	 * @param formula
	 * 		公式
	 * @param ctx
	 *      CalContext
	 * @return list
	 * 		将维度组合放入公式之中后的列表集合
	 */
	public static List<String> cartesianFormulaInChkCheck(List<String> dimcarte, String formula, ICalContext ctx){
        // For each member combination the formula is parsed afresh, so members added for one
        // combination never carry into the next. Every V missing a dimension of the combination
        // gets that member, and V calls with a process but no currency get one when the context
        // has none. X calls get the combination's process and audit-trail members. An exception is
        // logged and the combinations finished so far are returned.
        List<String> list = new ArrayList<>(dimcarte.size());
		try{
			for (String s : dimcarte) {
				//解析公式
				Expression exp = ExcelFormulaPaserHelper.parse(formula);
				String[] ss = s.split(",");
                for (String str : ss) {
                    //遍历公式中所有的函数参数，如果以s1的维度其他没有在其参数中出现，则向其中添加对应的笛卡尔组合维度
                    ExcelFormulaPaserHelper.walk(
                            exp,
                            expr -> {
                                if (expr instanceof FunctionExpr
                                        && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
                                    FunctionExpr fun = (FunctionExpr) expr;
                                    // Dimensions are read before this member is added, so a
                                    // combination never adds the same dimension twice to one V
                                    // call.
                                    Set<Object> dims = getDims(fun);
                                    StringExpr s1 = new StringExpr(str.trim());
                                    String[] dim = s1.getValue().split("\\.");
                                    //如果公式中没有出现在维度笛卡尔中该维度
                                    if(!containDim(dims,dim[0])){
                                        fun.getParameters().add(s1);
                                    }
                                    //公式中有BP属性，则需要判断币种
                                    if (needFillCurrency(fun) && StringUtils.isEmpty(ctx.getCurrency())) {
                                        //获取公式中的BP属性值，只取第一个
                                        String processNumber = fun.getParameters().stream().filter(parameter -> parameter instanceof StringExpr)
                                                .map(parameter -> ((StringExpr) parameter).getValue().split("\\."))
                                                .filter(split -> DimTypesEnum.PROCESS.getShortNumber().equals(split[0].trim()))
                                                .findFirst()
                                                .map(split -> split[1])
                                                .orElse("ERpt");
                                        fillCurrency2Formula(ctx, fun, processNumber);
                                    }
                                }
                                if (expr instanceof FunctionExpr
                                        && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("X")) {
                                    String[] split = str.trim().split("\\.",2);
                                    if(DimTypesEnum.PROCESS.getShortNumber().equalsIgnoreCase(split[0]) || DimTypesEnum.AUDITTRIAL.getShortNumber().equalsIgnoreCase(split[0]) ){
                                        ((FunctionExpr) expr).getParameters().add(new StringExpr(str.trim()));
                                    }

                                }
                            });
                }
				list.add(exp.toString());
			}
		}catch(Exception e){
			LOG.error("cartesianFormulaInChkCheck error!",e);
		}
		return list;
	}

    /**
     * True when a V call names a process but no currency.
     */
    private static boolean needFillCurrency(FunctionExpr fun) {
        List<String> dimNums = fun.getParameters().stream().filter((parameter) -> {
            return parameter instanceof StringExpr;
        }).map((parameter) -> {
            return ((StringExpr) parameter).getValue().split("\\.")[0];
        }).collect(Collectors.toList());
        return dimNums.contains(DimTypesEnum.PROCESS.getShortNumber()) && !dimNums.contains(DimTypesEnum.CURRENCY.getShortNumber());
    }

    /**
     * ERpt processes get the entity currency, the others the parent currency, or the entity
     * currency when there is no parent currency.
     */
    private static void fillCurrency2Formula(ICalContext ctx, FunctionExpr fun, String dim) {
        if (ParamConstant.ERptProcess.contains(dim)) {
            fun.getParameters().add(new StringExpr(DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
        } else {
            fun.getParameters().add(new StringExpr(DimTypesEnum.CURRENCY.getShortNumber() + "." + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) ? ctx.getProperty("ecCurrency") : ctx.getProperty("pcCurrency"))));
        }
    }

    private static boolean containDim(Set<Object> dims, String dim) {
        return dims.contains(dim);
    }

    /**
     * Non-string parameters are kept as objects, so they never equal a dimension short number.
     */
    private static Set<Object> getDims(FunctionExpr fun) {
        Set<Object> dims = fun.getParameters().stream().map((p) -> {
            if (p instanceof StringExpr) {
                StringExpr param = (StringExpr) p;
                return param.getValue().split("\\.")[0].trim();
            } else {
                return p;
            }
        }).collect(Collectors.toSet());
        return dims;
    }

    /**
     * Completes each V formula. Year and period parameters (and process under "isCvtDiff") are
     * taken out and put back resolved, and a currency is added when the context has none.
     * Parameters are then sorted by dimension order and the function is rebuilt into the formula
     * skeleton. Texts with no functions are skipped. Returns null and sets "return" when a last
     * year or last period does not exist.
     */
    public static List<String> fixDefaultDim(ICalContext ctx, List<String> oldformulas, String curFy, String curPer) {

        List<String> list = new ArrayList<>(oldformulas.size());
        Set<String> distinctFormulas = new HashSet<>();

        for (String formula : oldformulas) {
            Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(formula);
            if (CollectionUtils.isEmpty(pair.p2)) {
                continue;
            }

            List<String> formulas = new ArrayList<>(pair.p2.size());
            for (IFormula f : pair.p2) {
                String yn = "";
                String yp = "";
                String oldbp = null;
                boolean filledCurrency = false;
                for (Iterator<ParamItem> iterator = f.getParamList().iterator(); iterator.hasNext(); ) {
                    ParamItem pi = iterator.next();
                    String[] splitArr = pi.toString().split("\\.", 2);
                    String sn = splitArr[0];
                    // Every parameter must contain a '.', since the member part is read
                    // unconditionally.
                    String sm = splitArr[1];
                    if (DimTypesEnum.CURRENCY.getShortNumber().equalsIgnoreCase(sn)) {
                        filledCurrency = true;
                    }

                    if (ctx.getProperty("isCvtDiff") != null && DimTypesEnum.PROCESS.getShortNumber().equalsIgnoreCase(sn)) {
                        oldbp = sm;
                        iterator.remove();
                    }

                    if (curFy != null && DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(sn)) {
                        yn = sm;
                        iterator.remove();
                    }

                    if (curPer != null && DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(sn)) {
                        yp = sm;
                        iterator.remove();
                    }
                }

                // For conversion-difference checks the original process member is put back;
                // without one it becomes ERpt when the parameters mention the source currency and
                // IRpt otherwise.
                if (ctx.getProperty("isCvtDiff") != null) {
                    String cvtDiffProcess = f.getParamList().toString()
                            .contains("C." + ctx.getProperty("srcCurrency")) ? "ERpt" : "IRpt";
                    f.getParamList().add(
                            new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + (oldbp == null ? cvtDiffProcess : oldbp)));
                }

                // CurrentYear becomes the context year and LastYear the previous year; other year
                // members are kept as written. A LastPeriod alongside a year is computed from that
                // resolved year and may also change it. Example: LastYear with LastPeriod and the
                // first period resolves to the last period of the year before the previous one.
                if (StringUtils.isNotEmpty(yn)) {
                    if ("CurrentYear".equals(yn)) {
                        yn = curFy;
                    } else if ("LastYear".equals(yn)) {
                        Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), curFy);
                        if (!year.isPresent()) {
                            ctx.setProperty("return", true);
                            return null;
                        }
                        yn = year.get();
                    }
                    if (StringUtils.isNotEmpty(yp)) {
                        if ("CurrentPeriod".equals(yp)) {
                            yp = curPer;
                        } else if ("LastPeriod".equals(yp)) {
                            String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), yn, curPer,
                                    true);
                            if (yearandperiod[0] == null) {
                                ctx.setProperty("return", true);
                                return null;
                            }
                            yn = yearandperiod[0];
                            yp = yearandperiod[1];
                        }
                        f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + yp));
                    }
                    f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + yn));
                } else if (StringUtils.isNotEmpty(yp)) {
                    if ("CurrentPeriod".equals(yp)) {
                        yp = curPer;

                    } else if ("LastPeriod".equals(yp)) {
                        String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curFy, curPer,
                                true);
                        if (yearandperiod[0] == null) {
                            ctx.setProperty("return", true);
                            return null;
                        }
                        yn = yearandperiod[0];
                        yp = yearandperiod[1];
                        f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + yn));
                    }
                    f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + yp));
                }

                // A currency is added only when the context has none and the function names none.
                // "report_process_mode" must then be set, since it is unboxed: ONLY_ERPT adds the
                // entity currency, ONLY_NON_ERPT the parent (or entity) currency, and MIX follows
                // "fillCurrency".
                if (StringUtils.isEmpty(ctx.getCurrency()) && !filledCurrency) {
                    int reportProcessMode = (int) ctx.getProperty("report_process_mode");
                    if (reportProcessMode == ChkCheckReportModeEnum.ONLY_ERPT.getMode()) {
                        f.getParamList().add(new ParamItem(
                                DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                    }
                    if (reportProcessMode == ChkCheckReportModeEnum.ONLY_NON_ERPT.getMode()) {
                        f.getParamList()
                                .add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                        + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                        ? ctx.getProperty("ecCurrency")
                                        : ctx.getProperty("pcCurrency"))));
                    }
                    if (reportProcessMode == ChkCheckReportModeEnum.MIX.getMode()) {
                        if (ctx.getProperty("fillCurrency") != null
                                && "ec".equals(ctx.getProperty("fillCurrency"))) {
                            f.getParamList().add(new ParamItem(
                                    DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                        } else if (ctx.getProperty("fillCurrency") != null
                                && "pc".equals(ctx.getProperty("fillCurrency"))) {
                            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                    + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                    ? ctx.getProperty("ecCurrency")
                                    : ctx.getProperty("pcCurrency"))));
                        } else {
                            // Without a "fillCurrency" flag, the first occurrence of a V text in
                            // this call gets the entity currency and repeats get the parent
                            // currency.
                            if (distinctFormulas.add(formula)) {
                                f.getParamList().add(new ParamItem(
                                        DimTypesEnum.CURRENCY.getShortNumber() + "." + ctx.getProperty("ecCurrency")));
                            } else {
                                f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "."
                                        + (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))
                                        ? ctx.getProperty("ecCurrency")
                                        : ctx.getProperty("pcCurrency"))));
                            }
                        }
                    }
                }
                // Sorting by dimension sequence gives equal formulas identical text whatever the
                // input order, which getReport depends on when it compares full formulas.
                Map<String, Integer> memberShortNum2Dseq = MemberReader.getMemberShortNum2Dseq(ctx.getCubeNumber());
                f.getParamList()
                        .sort(Comparator.comparing(ChkCheckServiceHelper::extractDimShortNum,
                                Comparator.comparing(memberShortNum2Dseq::get)));
                formulas.add(fixMarkToFormula(f));
            }
            list.add(fixFormulaIntoLetter(formulas, pair.p1));

        }
        return list;
    }

    /**
     * Strips quotes and returns the text before the first '.'.
     */
    private static String extractDimShortNum(ParamItem p) {
        return p.getParam().toString().replace("\"", "").split("\\.")[0];
    }

    /**
     * Replaces each complete upper-case letter factor of the expression with the next formula, in order.
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String letter) {
        // Example: skeleton "A+B" with formulas [F1, F2] gives "F1+F2". Non-letters and lower-case
        // characters are copied; an upper-case letter that checkFactorComplete rejects is neither
        // replaced nor copied. There must be at least as many formulas as complete factors.
        StringBuilder sb = new StringBuilder();
        int flag = 0;
        for (int i = 0; i < letter.length(); i++) {
            if (letter.charAt(i) >= 'A' && letter.charAt(i) <= 'Z') {
                if (ExpressionServiceHelper.checkFactorComplete(i, letter)) {
                    String f = formulas.get(flag);
                    sb.append(f);
                    flag++;
                }
            } else {
                sb.append(letter.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the dimension-to-members map that getAllFormulas multiplies out: audit trail, process
     * and each member-range dimension. The process entry is finally replaced by this formula's
     * list in "report_process", which must be set. Fixed dimensions are removed and queryValidDim
     * narrows the rest. Returns null when, with a report filter, a range expands to no members, or
     * when no data exists.
     */
    public static Map<String, List<String>> getMapDim(ChkFormulaModel ckm, ICalContext ctx) {
        Map<String, List<String>> map = new LinkedHashMap<>(16);

        List<MemberRangeEntry> mres = ckm.getMapdim();
        Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
        // Cached per left|right formula pair: whether some function of either side lacks an
        // audit-trail member.
        boolean hasNoFilledAT = (Boolean) GlobalCacheServiceHelper
                .getOrLoadChkCheckCache(String.format("%s|%s", ckm.getLeftformula(), ckm.getRightformula()),
                        () -> getATContainFlag(ckm));
        Long modelId = (Long) ctx.getProperty("modelId");
        boolean isExistATDim = MemberReader.isExistAuditTrailDimension(modelId.longValue());
        if (CollectionUtils.isEmpty(mres)) {
            String auditTrail = null;
            if (memmap != null) {
                auditTrail = memmap.get(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            if (hasNoFilledAT && isExistATDim) {
                map.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), StringUtils.isEmpty(auditTrail) ? Lists.newArrayList("ATTotal") : Lists.newArrayList(auditTrail));
            }
        }

        if (memmap != null) {
            String reportBp = memmap.get(DimTypesEnum.PROCESS.getNumber());
            // A report filter's process selects its whole ERpt group, its whole Rpt group, or just
            // itself.
            if (ParamConstant.ERptProcess.contains(reportBp)) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ParamConstant.ERptProcess);
            } else if (ParamConstant.RptProcess.contains(reportBp)) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ParamConstant.RptProcess);
            } else {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), Lists.newArrayList(reportBp));
            }
        } else {
            if (CollectionUtils.isNotEmpty(ctx.getProcessList())) {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), ctx.getProcessList());
            } else {
                map.put(DimTypesEnum.PROCESS.getShortNumber(), Collections.singletonList("ERpt"));
            }
        }

        Map<String, String> dimShortNumberByNumber = getDimShortNumberByNumber(ckm.getModelId());

        for (MemberRangeEntry mre : mres) {

            Set<String> allNumbers = new HashSet<>();
            if (map.containsKey(mre.getDimension().getNumber())) {
                continue;
            }

            fillAllNumbers(ckm, mre, allNumbers);
            if (memmap != null) {
                if (allNumbers.isEmpty()) {
                    return null;
                }
            } else if (CHKReportType.CWPREPORT.getSign().equals(ctx.getProperty("reporttype"))
                    && DimTypesEnum.AUDITTRIAL.getNumber().equals(mre.getDimension().getNumber())) {
                // For CWP report types the audit trail is forced to None.
                allNumbers.clear();
                allNumbers.add("None");
            }
            map.put(dimShortNumberByNumber.get(mre.getDimension().getNumber()), Lists.newArrayList(allNumbers));

        }

        if (!map.containsKey(DimTypesEnum.AUDITTRIAL.getShortNumber()) && isExistATDim) {
            map.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), Lists.newArrayList("ATTotal"));
        }

        Map<Long, List<String>> reportProcess = (Map<Long, List<String>>) ctx.getProperty("report_process");
        map.put(DimTypesEnum.PROCESS.getShortNumber(), reportProcess.get(ckm.getId()));
        List<String> auditList = map.get(DimTypesEnum.AUDITTRIAL.getShortNumber());
        if (CollectionUtils.isNotEmpty(auditList)) {
            // The first audit-trail member is kept as "audittrail" for later readers of the
            // context.
            ctx.setProperty("audittrail", auditList.get(0));
        }

        removeFixDimInMap(ckm.getLeftformula(), ckm.getRightformula(), map);
        return queryValidDim(ctx, map, ckm);
    }

    /**
     * For a pure X formula, a common-limit member of any dimension except AuditTrail contributes
     * "None". Otherwise the member range is expanded, through the defined-property query when the
     * member has a custom property.
     */
    private static void fillAllNumbers(ChkFormulaModel ckm, MemberRangeEntry mre, Set<String> allnumbers) {
        boolean pureXdmFormula = ckm.isPureXdmFormula();
        for (ChkMember cm : mre.getAllMembProperties()) {
            if (pureXdmFormula && ChkMemberRangeLimitTypeEnum.COMMON.getLimitType().equals(cm.getLimittype())
                    && !"AuditTrail".equals(cm.getDimension().getNumber())) {
                allnumbers.add("None");
            } else {
                Set<String> numbers;
                if (cm.getCustomProperty() == null) {
                    numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(cm.getDimension().getMemberEntityNumber(),
                            cm.getId(), cm.getNumber(), cm.getScope(), String.valueOf(ckm.getModelId()),
                            DetailTypeEnum.OTHERS);
                } else {
                    numbers = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                            cm.getDimension().getMemberEntityNumber(), cm.getId(), cm.getNumber(),
                            cm.getScope(), String.valueOf(ckm.getModelId()),
                            DetailTypeEnum.OTHERS);
                }
                allnumbers.addAll(numbers);
            }

        }
    }

    /**
     * Checks the left side first and the right side only when the left names an audit trail in
     * every function.
     */
    private static boolean getATContainFlag(ChkFormulaModel ckm) {

        Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(ckm.getLeftformula());
        boolean hasNoFilledAT = hasNoFilledAT(pair, false);
        if (hasNoFilledAT) {
            return true;
        }

        pair = ChkFormulaServiceHelper.parseFormula(ckm.getRightformula());
        return hasNoFilledAT(pair, false);

    }

    /**
     * Returns true when at least one formula of the pair carries no audit trail dimension.
     */
    private static boolean hasNoFilledAT(Pair<String, List<IFormula>> pair, boolean hasNoFilledAT) {
        // A function counts as lacking the audit trail unless one of its parameters names it. For
        // X functions the parsed model's audit-trail value decides. A function with no parameters
        // counts as lacking it.
        if (pair.p2 == null) {
            return false;
        }
        nextFormula:
        for (IFormula f : pair.p2) {
            for (int i = 0; i < f.getParamList().size(); i++) {
                ParamItem pi = f.getParamList().get(i);
                if (ChkFormulaServiceHelper.isXdmFormula(f.toString())) {
                    CommonFormulaModel commonFormulaModel = ChkFormulaServiceHelper.parseXdmFormulaModel(f.toString());
                    if (StringUtils.isNotEmpty(commonFormulaModel.getDim(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                        continue nextFormula;
                    }
                } else {
                    String[] sn2n = pi.toString().split("\\.");
                    if (sn2n[0].equals(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
                        continue nextFormula;
                    }
                }
            }
            hasNoFilledAT = true;
        }
        return hasNoFilledAT;
    }

    /**
     * Inverts short number→number into number→short number; if two short numbers share a number,
     * the last one seen wins.
     */
    private static Map<String, String> getDimShortNumberByNumber(long modelId) {
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader
                .getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        Map<String, String> dimensionNumber2ShortNumberMap = new HashMap<>();
        dimensionShortNumber2NumberMap.forEach((k, v) -> {
            String s = dimensionNumber2ShortNumberMap.put(v, k);
        });
        return dimensionNumber2ShortNumberMap;
    }

    /**
     * Keeps settings that apply to the context's scheme, are in range for its orgs, processes and
     * scenario, and are effective for its year and period. An empty input returns at once without
     * loading member data.
     */
    private static List<DynamicObject> doFilter(ICalContext ctx, DynamicObject[] docs) {

        List<DynamicObject> list = new ArrayList<>(10);
        if (docs.length < 1) {
            return list;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        Map<String, Map<Long, DynamicObject>> memberMap = getMemberData(docs);
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject obj : docs) {
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(obj, memberMap);
            if (isInnerCslscheme(obj, (Long) ctx.getProperty("cslSchemeId")) && isCtxInnerRange(ctx, ckm)
                    && ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"),
                    (Long) ctx.getProperty("periodId"), obj.getDynamicObjectCollection("effective"), yearIdsList)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Like doFilter, but uses isCtxInnerRangeExcludeProcess, so the process range shapes
     * "report_process" instead of rejecting the formula.
     */
    private static List<DynamicObject> doFilterExcludeProcess(ICalContext ctx, DynamicObject[] docs) {
        List<DynamicObject> list = new ArrayList<>(10);
        if (docs.length < 1) {
            return list;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        Map<String, Map<Long, DynamicObject>> memberMap = getMemberData(docs);
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject obj : docs) {
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(obj, memberMap);
            if (isInnerCslscheme(obj, (Long) ctx.getProperty("cslSchemeId")) && isCtxInnerRangeExcludeProcess(ctx, ckm)
                    && ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"),
                    (Long) ctx.getProperty("periodId"), obj.getDynamicObjectCollection("effective"), yearIdsList)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Org ids are tested first, then the process list is pruned. If the pruning leaves no process,
     * the formula is out. The scenario test runs only if the formula is still in range.
     */
    public static boolean isCtxInnerRange(ICalContext ctx, ChkFormulaModel ckm) {
        RangeStatus status = new RangeStatus();
        Set<Object> orgids = (Set<Object>) ctx.getProperty("orgIds");
        Iterator<Object> ot = orgids.iterator();
        isInnerRange(ckm, status, ot);
        removeProcess(ctx, ckm, status);
        if (StringUtils.isNotEmpty(ctx.getScenario())) {
            isInnerRange(status, "bcm_scenemembertree", ckm, ctx.getProperty("scenarioId"));
        }
        return status.isInner;
    }

    /**
     * Without "processIds", the formula's entry in "report_process" is pruned to processes inside
     * its range; with them, the context's process list is pruned and written back as the formula's
     * entry.
     */
    private static void removeProcess(ICalContext ctx, ChkFormulaModel ckm, RangeStatus status) {
        List<Long> processIds = (List) ctx.getProperty("processIds");
        Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
        if (CollectionUtils.isEmpty(processIds)) {
            Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
            if (formulaId2Process != null && formulaId2Process.containsKey(ckm.getId()) && bp_Number2Id != null) {
                List<String> formulaProcessNumbers = (List) formulaId2Process.get(ckm.getId());
                List<Long> formulaProcessIds = (List) formulaProcessNumbers.stream().map(bp_Number2Id::get).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(formulaProcessIds)) {
                    removeNotInnerProcessIds(ckm, formulaProcessIds, bp_Number2Id);
                    removeNotInnerProcessNums(bp_Number2Id, formulaProcessNumbers, formulaProcessIds, status);
                }
            }
        } else {
            removeProcessInProcessList(ctx, ckm, status, processIds, bp_Number2Id);
        }
    }

    /**
     * Works on copies of the id and number lists and stores the pruned numbers under the formula
     * id; "report_process" must already be a map.
     */
    private static void removeProcessInProcessList(ICalContext ctx, ChkFormulaModel ckm, RangeStatus status, List<Long> processIds, Map<String, Long> bp_Number2Id) {
        List<Long> allProcessIds = new ArrayList(processIds);
        List<String> processList = new ArrayList(ctx.getProcessList());
        removeNotInnerProcessIds(ckm, allProcessIds, bp_Number2Id);
        removeNotInnerProcessNums(bp_Number2Id, processList, allProcessIds, status);
        Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
        formulaId2Process.put(ckm.getId(), processList);
    }

    /**
     * Without a process range the formula gets EIRpt only. Otherwise its range is expanded, the
     * Rpt side is dropped when no distinct parent currency exists, and only ERpt processes remain
     * when there is no parent currency at all. The set is merged into "report_process_list".
     */
    public static boolean isCtxInnerRangeExcludeProcess(ICalContext ctx, ChkFormulaModel ckm) {
        RangeStatus status = new RangeStatus();
        Set<Object> orgids = (Set) ctx.getProperty("orgIds");
        Iterator<Object> ot = orgids.iterator();
        isInnerRange(ckm, status, ot);
        Optional<MemberRangeEntry> processRange = ckm.getScope().stream().filter((e) -> {
            return e.getDimension().getMemberEntityNumber().equals("bcm_processmembertree");
        }).findFirst();
        Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
        if (!processRange.isPresent()) {
            formulaId2Process.put(ckm.getId(), Collections.singletonList("EIRpt"));
        } else {
            Set<String> processes = new HashSet(16);
            fillAllNumbers(ckm, processRange.get(), processes);
            if (pcNotInvolved(ctx)) {
                processes.removeAll(ParamConstant.RptProcess);
            }

            if (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))) {
                processes = (Set) processes.stream().filter(ParamConstant.ERptProcess::contains).collect(Collectors.toSet());
            }

            Set<String> currentProcesses = (Set) ctx.getProperty("report_process_list");
            if (CollectionUtils.isEmpty(currentProcesses)) {
                ctx.setProperty("report_process_list", processes);
            } else {
                ((Set) currentProcesses).addAll(processes);
            }

            formulaId2Process.put(ckm.getId(), new ArrayList(processes));
        }

        if (StringUtils.isNotEmpty(ctx.getScenario())) {
            isInnerRange(status, "bcm_scenemembertree", ckm, ctx.getProperty("scenarioId"));
        }

        return status.isInner;
    }

    /**
     * In range when at least one id is inside; one id in an exclusion range ends the scan with
     * false. Example: storage node outside and share node inside gives true. An empty iterator
     * gives false.
     */
    public static boolean isInnerRange(ChkFormulaModel ckm, RangeStatus status, Iterator<Object> ot) {
        boolean hasIsInner = false;

        while(ot.hasNext()) {
            status.isInner = true;
            isInnerRange(status, "bcm_entitymembertree", ckm, ot.next());
            if (status.isUnScope) {
                break;
            }

            if (status.isInner) {
                hasIsInner = true;
            }
        }

        status.isInner = !status.isUnScope && hasIsInner;
        return status.isInner;
    }

    /**
     * A formula with no schemes applies to every scheme; otherwise the context scheme must be
     * listed, so a null scheme id fails.
     */
    private static boolean isInnerCslscheme(DynamicObject ckm, Long schemeId) {
        DynamicObjectCollection mulcslscheme = ckm.getDynamicObjectCollection("mulcslscheme");
        if (CollectionUtils.isNotEmpty(mulcslscheme)) {
            Set<Long> mulCslIds = (Set)mulcslscheme.stream().map((c) -> {
                return c.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            return mulCslIds.contains(schemeId);
        } else {
            return true;
        }
    }

    /**
     * Drops Rpt processes from the context's list when the parent currency is missing or equals
     * the entity currency.
     */
    public static void removeRptProcess(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList)) {
            return;
        }

        if (pcNotInvolved(ctx)) {
            List<String> newProcessList = (List)processList.stream().filter((process) -> {
                return !ParamConstant.RptProcess.contains(process);
            }).collect(Collectors.toList());
            ctx.setProcessList(newProcessList);
        }
    }

    /**
     * No remaining ids marks the formula out of range; otherwise numbers whose id was removed are
     * dropped.
     */
    private static void removeNotInnerProcessNums(Map<String, Long> bp_Number2Id, List<String> formulaProcessNumbers, List<Long> formulaProcessIds, RangeStatus status) {
        if (CollectionUtils.isEmpty(formulaProcessIds)) {
            status.isInner = false;
        } else {
            formulaProcessNumbers.removeIf((s) -> {
                return !formulaProcessIds.contains((Long) bp_Number2Id.get(s));
            });
        }
    }

    /**
     * Without a process range only ERpt survives, and only if it was in the list, leaving the list
     * empty otherwise. With a range, ids matching no range member are removed.
     */
    private static void removeNotInnerProcessIds(ChkFormulaModel ckm, List<Long> allProcessIds, Map<String, Long> bp_Number2Id) {
        Iterator<Long> iterator = allProcessIds.iterator();
        Optional<MemberRangeEntry> processRange = ckm.getScope().stream().filter((e) -> {
            return e.getDimension().getMemberEntityNumber().equals("bcm_processmembertree");
        }).findFirst();
        if (!processRange.isPresent()) {
            Long id = bp_Number2Id.get("ERpt");
            if (allProcessIds.contains(id)) {
                allProcessIds.clear();
                allProcessIds.add(id);
            } else {
                allProcessIds.clear();
            }

        } else {
            while (iterator.hasNext()) {
                Long processId = iterator.next();
                processRange.ifPresent((memberRangeEntry) -> {
                    if (memberRangeEntry.getAllMembProperties().stream().noneMatch((p) -> {
                        boolean isCustom = p.getCustomProperty() != null;
                        return (new MembRangeItem("bcm_processmembertree", p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(processId);
                    })) {
                        iterator.remove();
                    }

                });
            }

        }
    }

    /**
     * The ThreadCache key uses Objects.hashCode of the array, which is its identity hash, so only
     * the same array instance on the same thread hits the cache. Property-bound members are looked
     * up in bcm_definedpropertyvalue, the others in their dimension's member entity.
     */
    public static Map<String, Map<Long, DynamicObject>> getMemberData(DynamicObject[] docs) {
        return (Map) ThreadCache.get("memberData" + Objects.hashCode(docs), () -> {
            return getMemberData(docs, "memberrange", "memberid", "id,name,number,longnumber", (o) -> {
                return ChkMemberTypeEnum.PROPERTY.getMemberType().equals(o.getString("membboundtype"))
                        ? "bcm_definedpropertyvalue" : o.getDynamicObject("dimension").getString("membermodel");
            });
        });
    }

    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(Collection<DynamicObject> docs) {
        return getMemberData(docs.toArray(new DynamicObject[0]));
    }

    /**
     * Two passes: the first collects member ids per entity with null placeholders, the second runs
     * one query per entity and fills the values. Ids not found stay mapped to null. A null docs
     * array gives an empty map.
     */
    public static Map<String, Map<Long, DynamicObject>> getMemberData(DynamicObject[] docs, String memCollectionPropName, String memIdPropName, String queryMemPropNames, Function<DynamicObject, String> groupNameFunc) {
        Map<String, Map<Long, DynamicObject>> memberMap = new HashMap(16);
        if (docs == null) {
            return memberMap;
        } else {
            Map bcmMap;
            for (DynamicObject d : docs) {
                String key;
                if (memCollectionPropName != null) {
                    for (Object o : d.getDynamicObjectCollection(memCollectionPropName)) {
                        key = groupNameFunc.apply((DynamicObject) o);
                        bcmMap = memberMap.computeIfAbsent(key, (k) -> new HashMap(16));
                        bcmMap.put(((DynamicObject) o).getLong(memIdPropName), null);
                    }
                } else {
                    key = groupNameFunc.apply(d);
                    bcmMap = memberMap.computeIfAbsent(key, (k) -> new HashMap(16));
                    bcmMap.put(d.getLong(memIdPropName), null);
                }
            }

            Iterator entryIterator = memberMap.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Map<Long, DynamicObject>> entry = (Map.Entry) entryIterator.next();
                DynamicObjectCollection cols = QueryServiceHelper.query(entry.getKey(), queryMemPropNames, new QFilter[]{new QFilter("id", "in", ((Map) entry.getValue()).keySet().toArray())});
                if (cols != null) {
                    Iterator colIterator = cols.iterator();

                    while (colIterator.hasNext()) {
                        DynamicObject obj = (DynamicObject) colIterator.next();
                        ((Map) entry.getValue()).put(obj.getLong("id"), obj);
                    }
                }
            }

            return memberMap;
        }
    }

    /**
     * Acts only on a non-null id while still in range. The first scope entry for the entity
     * decides whether any member matches; with no entry the flag is unchanged. A match in the
     * first exclusion entry sets both flags to out.
     */
    private static void isInnerRange(RangeStatus status, String entity, ChkFormulaModel ckm, Object cpId) {
        if (cpId != null && status.isInner) {
            ckm.getScope().stream().filter((e) -> {
                return e.getDimension().getMemberEntityNumber().equals(entity);
            }).findFirst().ifPresent((memberRangeEntry) -> {
                status.isInner = memberRangeEntry.getAllMembProperties().stream().anyMatch((p) -> {
                    boolean isCustom = p.getCustomProperty() != null;
                    return (new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(cpId);
                });
            });
            ckm.getUnScope().stream().filter((e) -> {
                return e.getDimension().getMemberEntityNumber().equals(entity);
            }).findFirst().ifPresent((memberRangeEntry) -> {
                boolean isOutbound = memberRangeEntry.getAllMembProperties().stream().anyMatch((p) -> {
                    boolean isCustom = p.getCustomProperty() != null;
                    return (new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(cpId);
                });
                if (isOutbound) {
                    status.isUnScope = true;
                    status.isInner = false;
                }

            });
        }
    }

    /**
     * Returns, upper-cased, the keys of dimNumMap that no parameter names. The keys are expected
     * in lower case because parameter dimensions are lower-cased. Example: keys {aa, bb} and a
     * parameter "AA.x" give ["BB"].
     */
    public static List<String> compareDim(ParamList paramList, Map<String, String> dimNumMap) {
        Set<String> paramDims = (Set)paramList.stream().map((p) -> {
            return p.getParam().toString().split("\\.")[0].toLowerCase(Locale.ENGLISH).replace("\"", "");
        }).collect(Collectors.toSet());
        List<String> diff = ListUtils.subtract(new ArrayList(dimNumMap.keySet()), new ArrayList(paramDims));
        return (List)diff.stream().map((dim) -> {
            return dim.toUpperCase(Locale.ENGLISH);
        }).collect(Collectors.toList());
    }

    /**
     * Stores the original org's consolidation scheme id as "cslSchemeId".
     */
    public static void fillCslScheme(ICalContext ctx) {
        Long realOrgId = getRealOrgId(ctx);
        ctx.setProperty("cslSchemeId", MemberReader.findEntityMemberById(ctx.getCubeNumber(), realOrgId).getProperty("cslscheme.id"));
    }

    /**
     * Looks up the version-1 common template by number and caches the id per thread, including 0
     * for not found; an empty number returns 0 without a lookup.
     */
    public static long getTemplateIdByNumberForChk(long modelId, String number) {
        if (StringUtils.isEmpty(number)) {
            return 0L;
        } else {
            String key = modelId + "_template_" + number;
            Long id = (Long) ThreadCache.get(key);
            if (id == null) {
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "=", number);
                qFilter.and("versionnumber", "=", 1);
                qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
                DynamicObject dcs = QueryServiceHelper.queryOne("bcm_templateentity", "id", qFilter.toArray());
                if (dcs != null) {
                    id = dcs.getLong("id");
                } else {
                    id = 0L;
                }

                ThreadCache.put(key, id);
            }

            return id;
        }
    }

    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        if (StringUtils.isEmpty(formula)) {
            return formula;
        } else if (formula.indexOf(63) > -1) {
            // formulas containing '?' are left unchanged
            return formula;
        } else {
            // Appends the member just before each V call's closing parenthesis. Example: V("A.x")
            // with BP and ERpt becomes V("A.x","BP.ERpt"). Every occurrence of the same V text is
            // replaced.
            List<String> vList = ChkFormulaServiceHelper.getVList(formula);
            List<String> newVList = new ArrayList(vList.size());
            Iterator vIterator = vList.iterator();

            while (vIterator.hasNext()) {
                String v = (String) vIterator.next();
                String newV = v.substring(0, v.length() - 1) + ",\"" + shortnumber + "." + dimmem + "\")";
                newVList.add(newV);
            }

            for (int i = 0; i < newVList.size(); ++i) {
                formula = formula.replace((CharSequence) vList.get(i), (CharSequence) newVList.get(i));
            }

            return formula;
        }
    }

    /**
     * Returns the first required dimension missing from any V function, or null when all are
     * present, an input is empty, or a V call fails to parse.
     */
    public static String checkFormula(String formula, List<String> needdims) {
        if (!StringUtils.isEmpty(formula) && !CollectionUtils.isEmpty(needdims)) {
            ExpressParser parser = new ExpressParser();
            EncoderService coder = new EncoderService();
            List<String> vList = ChkFormulaServiceHelper.getVList(formula);
            Iterator vIterator = vList.iterator();

            while (vIterator.hasNext()) {
                String v = (String) vIterator.next();
                Pair<String, List<IFormula>> pair = null;

                try {
                    pair = parser.parse(v, coder);
                } catch (Exception e) {
                    return null;
                }

                Iterator formulaIterator = ((List) pair.p2).iterator();

                while (formulaIterator.hasNext()) {
                    IFormula f = (IFormula) formulaIterator.next();
                    List<String> formulaDims = (List) f.getParamList().stream().map((p) -> {
                        return p.toString().split("\\.")[0];
                    }).collect(Collectors.toList());

                    for (String needdim : needdims) {
                        if (!formulaDims.contains(needdim)) {
                            return needdim;
                        }
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public static String getShowDimByFullFormula(String fulllformula, long chkid) {
        return getShowDimByFullFormula(fulllformula, chkid, null, null);
    }

    /**
     * Builds "DimensionName.MemberName" pairs, comma-separated, for the formula's common-limit
     * dimensions in the order getMapDims returns them, each dimension once. Judge and X formulas
     * are reduced to their first V call, and process CS is shown as Rpt. A parse failure gives "".
     * Without the caches, each dimension and member name is loaded separately.
     */
    public static String getShowDimByFullFormula(String fulllformula, long chkid, Map<Long, String> shortNum, MemberMsgCache memCache) {
        if (StringUtils.isEmpty(fulllformula)) {
            return fulllformula;
        } else {
            String newFormula = fulllformula;
            if (ChkFormulaServiceHelper.isJudgeFormula(fulllformula) || ChkFormulaServiceHelper.hasXdmFormula(fulllformula)) {
                newFormula = getVFromFormula(newFormula);
            }

            ExpressParser parser = new ExpressParser();
            EncoderService coder = new EncoderService();

            IFormula f;
            try {
                Pair<String, List<IFormula>> pair = parser.parse(newFormula, coder);
                f = (IFormula) ((List) pair.p2).get(0);
            } catch (Exception e) {
                return "";
            }

            List<String> dims = new ArrayList();
            List<String> nums = new ArrayList();
            if (f.getName().equals("V")) {
                Iterator paramIterator = f.getParamList().iterator();

                while (paramIterator.hasNext()) {
                    ParamItem s = (ParamItem) paramIterator.next();
                    String[] strs = s.toString().split("\\.");
                    if (strs[0].equals(DimTypesEnum.PROCESS.getShortNumber()) && strs[1].equals("CS")) {
                        dims.add(strs[0]);
                        nums.add("Rpt");
                    } else {
                        dims.add(strs[0]);
                        nums.add(strs[1]);
                    }
                }
            }

            Object modelId;
            if (memCache != null) {
                modelId = memCache.getModelId();
            } else {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(chkid, "bcm_chkformulasetting", "model.id");
                modelId = obj.get("model.id");
            }

            Set<String> dimSet = new HashSet(16);
            List<Dimension> dimensions = getMapDims(modelId, chkid);
            StringBuilder sb = new StringBuilder();
            if (dimensions != null) {
                Iterator dimIterator = dimensions.iterator();

                while (dimIterator.hasNext()) {
                    Dimension me = (Dimension) dimIterator.next();
                    String shortNumber;
                    if (shortNum != null) {
                        shortNumber = shortNum.get(me.getId());
                    } else {
                        shortNumber = BusinessDataServiceHelper.loadSingle(me.getId(), "bcm_dimension").getString("shortnumber");
                    }

                    if (dimSet.add(shortNumber)) {
                        int i = dims.indexOf(shortNumber);
                        if (i >= 0) {
                            String memnum = nums.get(i);
                            String memname;
                            if (memCache != null) {
                                memname = (String) memCache.getMsg(me.getNumber(), memnum, "name");
                            } else {
                                memname = QueryServiceHelper.queryOne(me.getMemberEntityNumber(), "name", new QFilter[]{new QFilter("number", "=", memnum), new QFilter("dimension", "=", me.getId())}).getString("name");
                            }

                            sb.append(me.getName());
                            sb.append('.');
                            sb.append(memname);
                            sb.append(',');
                        }
                    }
                }
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Cached per model; a formula id missing from the cached map, for example a newly added
     * setting, triggers a reload and cache replacement. Returns null when the id is still absent.
     */
    public static List<Dimension> getMapDims(Object modelId, long chkid) {
        String key = "ckdimmap" + modelId.toString();
        Map<Long, List<Dimension>> dimmap = (Map) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> {
            return reloadMap(modelId);
        });
        if (!dimmap.containsKey(chkid)) {
            dimmap = reloadMap(modelId);
            GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, key, dimmap);
        }

        return (List) dimmap.get(chkid);
    }

    /**
     * Only COMMON-limit range entries are kept, so exclusion and other limit types do not appear
     * among the display dimensions.
     */
    private static Map<Long, List<Dimension>> reloadMap(Object modelId) {
        Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("bcm_chkformulasetting", "memberrange.dimension,memberrange.limittype", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, List<Dimension>> map = new HashMap(docs.size());

        for (DynamicObject obj : docs.values()) {
            List<Dimension> ds = new ArrayList();
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("memberrange");
            Iterator entryIterator = entries.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject o = (DynamicObject) entryIterator.next();
                if (ChkMemberRangeLimitTypeEnum.COMMON.getLimitType().equals(o.getString("limittype"))) {
                    DynamicObject dim = o.getDynamicObject("dimension");
                    Dimension d = new Dimension();
                    d.setId(dim.getLong("id"));
                    d.setName(dim.getString("name"));
                    d.setNumber(dim.getString("number"));
                    d.setMemberEntityNumber(dim.getString("membermodel"));
                    ds.add(d);
                }
            }

            map.put(obj.getLong("id"), ds);
        }

        return map;
    }

    /**
     * Maps each dimension id of the model to its short number.
     */
    public static Map<Long, String> getId2ShortNum(long modelId) {
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, String> result = new HashMap(dimensions.size());
        dimensions.forEach((dim) -> {
            String s = result.put(dim.getLong("id"), dim.getString("shortnumber"));
        });
        return result;
    }

    // extracts the first "V(...)" call, up to the next ')'
    private static String getVFromFormula(String newFormula) {
        int beginPosition = newFormula.indexOf("V(");
        int endPosition = newFormula.indexOf(41, beginPosition);
        // Returns an empty string when there is no "V(" or no closing parenthesis after it.
        return beginPosition > -1 && endPosition > beginPosition ? newFormula.substring(beginPosition, endPosition + 1) : "";
    }

    /**
     * Ids of enabled settings of the model attached to any of the given template numbers.
     */
    public static List<Long> getFormulaSettingIdsByNum(Collection<String> nums, long modelId) {
        QFilter modelqf = (new QFilter("model", "=", modelId)).and(new QFilter("status", "=", CHKFormulaStatusEnum.enable.getIndex())).and(new QFilter("multitemplate.fbasedataid.number", "in", nums));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{modelqf});
        return (List) doc.stream().map((s) -> {
            return s.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 构建校验结果的键
     */
    public static String buildKey(DynamicObject obj) {
        // A missing process or currency becomes the text "null", the same key getResultkey
        // produces for a null value through string concatenation.
        long chkformula = obj.getLong("chkformula.id");
        String process = StringUtils.isEmpty(obj.getString("process.number") ) ? "null" : obj.getString("process.number");
        String currency = StringUtils.isEmpty(obj.getString("currency.number")) ? "null" : obj.getString("currency.number");
        return getResultkey(chkformula, process, currency);
    }

    /**
     * Order matters: the entity and parent currencies are stored first, then the process is taken
     * from "filter". The placeholder currency is resolved next, and only then is "currencyId" set,
     * when a currency is known.
     */
    public static void fillCurrency(ICalContext ctx, long modelId) {
        String[] ecCcyAndPcCcy = ChkCheckServiceHelper.getEcCcyAndPcCcy(ctx, modelId);
        String ecCurrency = ecCcyAndPcCcy[0];
        String pcCurrency = ecCcyAndPcCcy[1];
        ctx.setProperty("ecCurrency", ecCurrency);
        ctx.setProperty("pcCurrency", pcCurrency);
        if (ctx.getProperty("filter") != null) {
            Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
            ctx.setProcess(memmap.get(DimTypesEnum.PROCESS.getNumber()));
        }
        transferNoneSpecificCurrency(ctx, (String) ctx.getProperty("ecCurrency"), (String) ctx.getProperty("pcCurrency"));
        if (StringUtils.isNotEmpty(ctx.getCurrency())) {
            long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId();
            ctx.setProperty("currencyId", currencyId);
        }
    }

    /**
     * An ERpt process with the entity currency checks the ERpt list under CHECK_ORG_ERPT;
     * otherwise "skipcheck" is set. An Rpt process with the parent currency uses CHECK_ORG_RPT;
     * with the entity currency it is skipped, and any other currency checks the Rpt list with no
     * "mcstatus". Any other process needs the parent currency and checks only itself under
     * CHECK_PARENT_ORG_ERPT.
     */
    public static void fillProcessListByProcess(ICalContext ctx) {
        String  process = ctx.getProcess();
        if (ParamConstant.ERptProcess.contains(process)) {
            if (isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_ERPT);
                ctx.setProcessList(ParamConstant.ERptProcess);
            } else {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u53ea\u5141\u8bb8\u6821\u9a8c\u5f53\u524d\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_12", "fi-bcm-business", new Object[]{}));
            }
        } else if (ParamConstant.RptProcess.contains(process)) {
            if (isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_RPT);
                ctx.setProcessList(ParamConstant.RptProcess);
            } else if (isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u4e0d\u5141\u8bb8\u6821\u9a8c\u5f53\u524d\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_13", "fi-bcm-business", new Object[]{}));
            } else {
                ctx.setProcessList(ParamConstant.RptProcess);
            }
        } else {
            if (!isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
                ctx.setProperty("skipcheck", ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u53ea\u5141\u8bb8\u6821\u9a8c\u4e0a\u7ea7\u7ec4\u7ec7\u672c\u4f4d\u5e01\u5e01\u522b\u3002", "ChkCheckServiceHelper_14", "fi-bcm-business", new Object[]{}));
            } else {
                ctx.setProperty("mcstatus", ParamConstant.CHECK_PARENT_ORG_ERPT);
                ctx.setProcessList(Collections.singletonList(process));
            }
        }
    }

    /**
     * True when there is no parent currency or it equals the entity currency.
     */
    public static boolean pcNotInvolved(ICalContext ctx) {
        return StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) || ctx.getProperty("pcCurrency").equals(ctx.getProperty("ecCurrency"));
    }

    /**
     * Keeps a given currency; otherwise ERpt processes take the entity currency and the others the
     * parent currency, or the entity currency when there is none.
     */
    public static String getCurrency(ICalContext ctx, String process, String currency) {
        if (currency == null) {
            if (ParamConstant.ERptProcess.contains(process)) {
                currency = (String) ctx.getProperty("ecCurrency");
            } else {
                currency = StringUtils.isEmpty((String) ctx.getProperty("pcCurrency")) ? (String) ctx.getProperty("ecCurrency"): (String) ctx.getProperty("pcCurrency");
            }
        }
        return currency;
    }

    /**
     * Share nodes are skipped, so each process number maps to its storage node id.
     */
    public static void fillBpNumber2Id(ICalContext ctx) {
        Map<Long, IDNumberTreeNode> processes = MemberReader.getAllNodeFromCache("bcm_processmembertree", ctx.getModelId());
        Map<String, Long> bp_Number2Id = new HashMap();
        processes.forEach((id, process) -> {
            if (process.isShare()) {
                return;
            }
            bp_Number2Id.put(process.getNumber(), process.getId());
        });
        ctx.setBpNumber2Id(bp_Number2Id);
    }

    /**
     * Sorts each setting's templates by number, ignoring case; this reorders the setting's own
     * collection. The first selected template is skipped, and every later selected one is mapped
     * to the setting. Example: templates T2, T1, T3 with T1 and T3 selected sort to T1, T2, T3, so
     * T1 is skipped and T3 gets the setting.
     */
    public static Map<String, List<Long>> noReportTemplate2FormulaSetting(List<String> templateNumbers, DynamicObject[] dynamicObjects) {
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection multitemplate = dynamicObject.getDynamicObjectCollection("multitemplate");
            if (CollectionUtils.isNotEmpty(multitemplate)) {
                multitemplate.sort((dy1, dy2) -> dy1.getString("fbasedataid.number").compareToIgnoreCase(dy2.getString("fbasedataid.number")));

                boolean isAllocate = false;
                for (DynamicObject t : multitemplate) {
                    String tempNum = t.getString("fbasedataid.number");
                    if (templateNumbers.contains(tempNum)) {
                        if (isAllocate) {
                            map.computeIfAbsent(tempNum, k -> new ArrayList<Long>()).add(dynamicObject.getLong("id"));
                        } else {
                            isAllocate = true;
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 校验公式配置是否一致
     */
    public static boolean isChkSettingSame(List<DynamicObject> oldresults, Set<String> leftAndRightFormula) {
        // True when every old row's "left@@@right" pair is in the set; an empty row list gives
        // true.
        return oldresults.stream().allMatch(dy -> {
            String fulllformula = dy.getString("fulllformula");
            String fullrformula = dy.getString("fullrformula");
            return leftAndRightFormula.contains(fulllformula + "@@@" + fullrformula);
        });
    }

    /**
     * Lists only the scenario, entity and process ranges as "short:range[number],...;". Entity
     * members are grouped by limit type under ValidEntities for INBOUND and InvalidEntities for
     * the others.
     */
    public static String buildChkScope(ChkFormulaModel ckm) {
        StringBuilder str = new StringBuilder();
        List<MemberRangeEntry> memberRangeEntries = ckm.getMemberRangeEntries();
        for (MemberRangeEntry entry : memberRangeEntries) {
            Dimension dimension = entry.getDimension();
            if (!DimTypesEnum.SCENARIO.getShortNumber().equals(dimension.getShortNumber()) && !DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber()) && !DimTypesEnum.PROCESS.getShortNumber().equals(dimension.getShortNumber())) {
                continue;
            }
            if (DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber())) {
                Map<String, List<ChkMember>> orgMap = entry.getAllMembProperties().stream().collect(Collectors.groupingBy(ChkMember::getLimittype));
                for (Map.Entry<String, List<ChkMember>> listEntry : orgMap.entrySet()) {
                    if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(listEntry.getKey())) {
                        str.append("ValidEntities").append(":");
                    } else {
                        str.append("InvalidEntities").append(":");
                    }
                    List<String> memberList = new ArrayList<>(listEntry.getValue().size());
                    for (ChkMember member : listEntry.getValue()) {
                        memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
                    }
                    str.append(String.join(",", memberList)).append(";");
                }
                continue;
            }
            str.append(dimension.getShortNumber()).append(":");

            List<String> memberList = new ArrayList<>(entry.getAllMembProperties().size());
            for (ChkMember member : entry.getAllMembProperties()) {
                memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            str.append(String.join(",", memberList)).append(";");

        }
        return str.toString();
    }

    /**
     * 适用维度
     */
    public static String buildChkSuitDim(ChkFormulaModel ckm) {
        // Lists every range dimension except scenario, entity and process, in the same
        // "short:range[number],...;" form.
        StringBuilder str = new StringBuilder();
        List<MemberRangeEntry> memberRangeEntries = ckm.getMemberRangeEntries();
        for (MemberRangeEntry entry : memberRangeEntries) {
            Dimension dimension = entry.getDimension();
            if (DimTypesEnum.SCENARIO.getShortNumber().equals(dimension.getShortNumber()) || DimTypesEnum.ENTITY.getShortNumber().equals(dimension.getShortNumber()) || DimTypesEnum.PROCESS.getShortNumber().equals(dimension.getShortNumber())) {
                continue;
            }
            str.append(dimension.getShortNumber()).append(":");

            List<String> memberList = new ArrayList<>(entry.getAllMembProperties().size());
            for (ChkMember member : entry.getAllMembProperties()) {
                memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            str.append(String.join(",", memberList)).append(";");
        }
        return str.toString();
    }

    /**
     * Multiplies the member counts of the map dimensions and the process ranges; 500,000
     * combinations or more return true. Example: 1,000 accounts by 500 members gives exactly
     * 500,000 and returns true. The process entries are appended to the list getMapdim returns.
     */
    public static boolean isCheckDimCombOver(ChkFormulaModel ckm) {
        Map<String, List<String>> numberMap = new LinkedHashMap<>(16);
        List<MemberRangeEntry> mres = ckm.getMapdim();
        List<MemberRangeEntry> bpMres = ckm.getMemberRangeEntries().stream().filter(mre -> mre.getDimension().getShortNumber().equals(DimTypesEnum.PROCESS.getShortNumber())).collect(Collectors.toList());
        mres.addAll(bpMres);
        mres.forEach(mre -> {
            Set<String> membnums = new HashSet<>(10);
            fillAllNumbers(ckm, mre, membnums);
            numberMap.put(mre.getDimension().getShortNumber(), Lists.newArrayList(membnums));
        });
        long combCount = numberMap.values().stream().mapToLong(List::size).reduce(1L, (a, b) -> a * b);
        return combCount >= 500_000;
    }

    /**
     * Publishes empty "temp2formulaid", "batchformulaid2process" and "ckms" first, then fills
     * them. It temporarily sets every ERpt and Rpt process with their ids, so removeProcess prunes
     * each formula against the full list. Settings without templates, outside the scheme or not
     * effective are skipped. The temporary process list, ids and "report_process" are cleared
     * afterwards.
     */
    public static Map<Long, DynamicObject> getEffectiveFormulaSetting(ICalContext ctx) {
        List<ChkFormulaModel> ckms = new ArrayList<>();
        Map<Long, List<String>> formulaId2Process = new HashMap<>();
        Map<String, List<DynamicObject>> temp2FormulaId = new HashMap<>();
        ctx.setProperty("temp2formulaid", temp2FormulaId);
        ctx.setProperty("batchformulaid2process", formulaId2Process);
        ctx.setProperty("ckms", ckms);
        DynamicObject[] allFormulaListByCTX = ChkCheckServiceHelper.getAllFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
        Map<Long, DynamicObject> removeNotEffective = new HashMap<>();
        if (allFormulaListByCTX.length < 1) {
            return removeNotEffective;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.getMemberData(allFormulaListByCTX);
        List<String> ecAndPcProcess = new ArrayList<>();
        ecAndPcProcess.addAll(ParamConstant.ERptProcess);
        ecAndPcProcess.addAll(ParamConstant.RptProcess);
        ctx.setProcessList(ecAndPcProcess);
        ChkCheckServiceHelper.fillBpNumber2Id(ctx);
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
        for (DynamicObject formulaObj : allFormulaListByCTX) {
            DynamicObjectCollection multitemplate = formulaObj.getDynamicObjectCollection("multitemplate");
            if (CollectionUtils.isEmpty(multitemplate)) {
                continue;
            }
            if (!isInnerCslscheme(formulaObj, (Long) ctx.getProperty("cslSchemeId"))) {
                continue;
            }
            if (!ConvertDifferenceHandle.isApply((Long) ctx.getProperty("yearId"), (Long) ctx.getProperty("periodId"), formulaObj.getDynamicObjectCollection("effective"), yearIdsList)) {
                continue;
            }
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2ModelEx(formulaObj, memberMap);
            ckms.add(ckm);
            // A fresh map per formula, so putAll copies only this formula's pruned process list.
            ctx.setProperty("report_process", new HashMap<>());
            RangeStatus status = new RangeStatus();
            removeProcess(ctx, ckm, status);
            if (status.isInner) {
                formulaId2Process.putAll((Map<Long, List<String>>) ctx.getProperty("report_process"));
                removeNotEffective.putIfAbsent(formulaObj.getLong("id"), formulaObj);
                //模板映射公式
                for (DynamicObject t : multitemplate) {
                    String tempNum = t.getString("fbasedataid.number");
                    temp2FormulaId.computeIfAbsent(tempNum, k -> new ArrayList<DynamicObject>()).add(formulaObj);
                }
            }
        }
        ctx.getProcessList().clear();
        ctx.setProperty("processIds",null);
        ctx.setProperty("report_process",null);
        return removeNotEffective;
    }

    /**
     * 获取校验结果。
     */
    @SDKMark
    public static List<DynamicObject> getChkReport(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, Long currencyId, String templateNumber, Long chkcheckUser, Date chkcheckDate, String selectFields) {
        // Model, scenario, year and period are required; org, currency, user and day are optional
        // filters. Only rows of enabled formulas are returned. With a template number, the empty
        // list is returned when bcm_status has no row for that template under the base filter.
        // Otherwise only rows whose formula lists the template's version-1 id are kept.
        if (modelId == null) {
            throw new IllegalArgumentException("modelId can not be null!");
        }
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId can not be null!");
        }
        if (yearId == null) {
            throw new IllegalArgumentException("yearId can not be null!");
        }
        if (periodId == null) {
            throw new IllegalArgumentException("periodId can not be null!");
        }

        QFilter baseQf = new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId))
                .and(new QFilter("period", "=", periodId));

        if (orgId != null) {
            baseQf.and(new QFilter("org", "=", orgId));
        }
        if (currencyId != null) {
            baseQf.and(new QFilter("currency", "=", currencyId));
        }

        // An always-true filter, so the optional user and date conditions can be chained onto it.
        QFilter userAndTimeQf = new QFilter("1", "=", 1);
        if (chkcheckUser != null) {
            userAndTimeQf.and(new QFilter("modifier", "=", chkcheckUser));
        }
        if (chkcheckDate != null) {
            // The date covers its whole local day in the server's zone, from 00:00 to the last
            // instant before midnight, whatever time it carries.
            LocalDate ld = chkcheckDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDateTime ldtMin = LocalDateTime.of(ld, LocalTime.MIN);
            LocalDateTime ldtMax = LocalDateTime.of(ld, LocalTime.MAX);
            userAndTimeQf.and(new QFilter("modifytime", ">=", ldtMin))
                    .and(new QFilter("modifytime", "<=", ldtMax));
        }

        if (StringUtils.isEmpty(selectFields)) {
            selectFields = "id,chkresulttype,chkformula.chkeffecttype,chkformula.number,chkformula.name,"
                    + "chkformula.multitemplate,currency.name,process.name,org.name,orgparent.name,"
                    + "note,modifier.name,modifytime,forcedpasser.name,forcedpasstime";
        }
        List<DynamicObject> chkReports = Arrays.stream(BusinessDataServiceHelper.load("bcm_chkreport", selectFields
                , new QFilter[]{baseQf,
                        userAndTimeQf,
                        new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex())}))
                .collect(Collectors.toList());

        if (templateNumber != null) {
            long templateId = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                            new QFilter[]{new QFilter("model", "=", modelId),
                                    new QFilter("number", "=", templateNumber),
                                    new QFilter("versionnumber", "=", BigDecimal.ONE)})
                    .getLong("id");
            // 检查报表查询条件中添加模板的筛选
            DynamicObjectCollection status = QueryServiceHelper.query("bcm_status", "tmp",
                    new QFilter[]{baseQf, new QFilter("tmp", "=", Long.valueOf(templateId))});
            if (status.isEmpty()) {
                return Collections.emptyList();
            }
            for (Iterator<DynamicObject> iterator = chkReports.iterator(); iterator.hasNext(); ) {
                DynamicObject next = iterator.next();
                List<Long> allowTempIds = next.getDynamicObjectCollection("chkformula.multitemplate").stream()
                        .map(r -> r.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                if (!allowTempIds.contains(templateId)) {
                    iterator.remove();
                }
            }
        }

        return chkReports;
    }

    /**
     * Returns the id of the process itself, or of its parent total when CHILD_PROCESS_2_PARENT
     * lists it.
     */
    public static long findTotalProcess(String modelNum, long processId) {
        IDNumberTreeNode node = findTotalProcessNode(modelNum, processId);
        return node.getId();
    }

    /**
     * A child process is swapped for the parent total named in CHILD_PROCESS_2_PARENT; any other
     * process is returned as is.
     */
    public static IDNumberTreeNode findTotalProcessNode(String modelNum, long processId) {
        IDNumberTreeNode node = MemberReader.findProcessMemberById(modelNum, processId);
        String process = node.getNumber();
        if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(process)) {
            String totalProcess = ParamConstant.CHILD_PROCESS_2_PARENT.get(process);
            node = MemberReader.findProcessMemberByNum(modelNum, totalProcess);
        }
        return node;
    }

    public static String generateKey(ICalContext ctx) {
        return generateKey(ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());
    }

    /**
     * Joins the parts with "|". Example: "M1", "O1", "S", "FY", "P" gives "M1|O1|S|FY|P". Every
     * part must be non-null, since Guava's Joiner rejects nulls.
     */
    public static String generateKey(String modelNumber, String org, String scenario, String year, String period) {
        return Joiner.on("|").join(modelNumber, org, new Object[]{scenario, year, period});
    }
}
