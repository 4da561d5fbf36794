package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckServiceHelper {

	public static final Log LOG = LogFactory.getLog(ChkCheckServiceHelper.class);
	/**
	 * Matches three shapes of constant operand: a number right after a closing parenthesis and an
	 * operator (such as ") + 100"), a formula starting with a number and an operator (such as "100
	 * > "), or a quoted string next to an operator. Any match makes queryValidDim skip the OLAP
	 * narrowing.
	 */
	private static final Pattern PATTERN_CONTAIN_CONSTANT = Pattern
			.compile("(?<=\\))\\s*[+\\-*/><=]\\d+(\\.\\d+)?|^\\d+(\\.\\d+)?[+\\-*/><=]|[+\\-*/><=]\".*\"|\".*\"[+\\-*/><=]");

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
        // The first org that fails throws and stops the remaining orgs from being checked.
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

	private static boolean isEc(Map<Long, String[] > org2CurMap, String currency, Long id) {
		// EC and DC always count as default currency. Otherwise the currency must equal the first
		// currency mapped for the org, and orgs missing from the map count as converted.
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
				checkParentEcFlowStatus(ctx);
			}
	}

	// 校验上级组织的默认币流程状态
	public static void checkParentEcFlowStatus(ICalContext ctx) {
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), Collections.singletonList(ctx.getProperty("orgparent")),
				ctx.getScenarioId(), ctx.getYearId(),
				ctx.getPeriodId());
		McStatus mcStatus = mcStatusMap.get(ctx.getProperty("orgparent"));
		if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("上级ERpt-默认币报表“已提交”或“已归档”，不允许勾稽检查。", "ChkCheckServiceHelper_9", "fi-bcm-business", new Object[0]));
		}
	}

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
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
				Collections.singletonList(getRealOrgId(ctx)),
				ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId());
		McStatus mcStatus = mcStatusMap.get(getRealOrgId(ctx));
		if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。", "ChkCheckServiceHelper_7", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Every kind of check runs against the original org when one is set, and otherwise against the
	 * context org.
	 */
	public static Long getRealOrgId(ICalContext ctx) {
		// 不管执行哪种勾稽，都是用原始组织去做。所以需要判断并去做获取
		return ctx.getProperty("originalOrgId")==null?ctx.getOrgId():(Long)ctx.getProperty("originalOrgId");
	}

	public static boolean containEcProcess(Collection<String> source){
		// True as soon as any listed process is present. An empty source gives false.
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
		// Selected dimensions are appended to the caller's list, split on ";". If the list is
		// still empty, the account dimension is used.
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
		DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims", new QFilter[] { qFilter });
		DynamicObject chineseSetting = null;
		// If several type 1 rows match, the last one wins. Null when none exists.
		for(DynamicObject dot : settings) {
			if(dot.getInt("type") == 1) {  // 显示中文
				chineseSetting = dot;
			}
		}
		return chineseSetting;
	}

	public static void addFormulaModel(CalculateService service, List<DynamicObject> list,
			List<ChkResultModel> results, Map<String, Map<Long, DynamicObject>> memberMap) {
		for (DynamicObject obj : list) {
			ChkFormulaModel ckm = new ChkFormulaModel();
			ckm.loadDynaObj2Model(obj, memberMap, false);
			addResults(service, results, obj, ckm);
		}
	}

	public static boolean isText(String formula) {
		if (isWrapped(formula, "\"")) {
			return true;
		}
		return false;
	}

	private static boolean isWrapped(String formula, String wrap) {

		// A lone double quote also counts as wrapped, because it both starts and ends with the
		// quote.
		return formula.startsWith(wrap) && formula.endsWith(wrap);
	}

	/**
	 * 根据公式左右两边的维度取olap中去过滤公式中的维度成员
	 *
	 */
	private static Map<String, List<String>> queryValidDim(ICalContext ctx,
			Map<String, List<String>> memberMap, ChkFormulaModel ckm) {
		String leftformula = ckm.getLeftformula();
		String rightformula = ckm.getRightformula();

		Matcher leftmatcher = PATTERN_CONTAIN_CONSTANT.matcher(leftformula.trim());
		Matcher rightmatcher = PATTERN_CONTAIN_CONSTANT.matcher(rightformula.trim());
		// Formulas with X(, a constant, a plain number or quoted text cannot be narrowed by
		// querying cell data, so the member map goes back unchanged.
		if (leftformula.contains("X(") || rightformula.contains("X(")
				|| leftmatcher.find() || rightmatcher.find() || NumberUtils.isNumber(leftformula)
				|| NumberUtils.isNumber(rightformula) || isText(leftformula) || isText(rightformula)) {
			return memberMap;
		}

		Map<String, Set<String>> olapQueryMap = new HashMap<String, Set<String>>();
		initBackgroundDim(ctx, olapQueryMap);
		if (includeLastYear(leftformula) || includeLastYear(rightformula)) {
			PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear()).ifPresent(
					s -> olapQueryMap.get(DimTypesEnum.YEAR.getShortNumber()).add(s));
		}
		if (includeLastPeriod(leftformula) || includeLastPeriod(rightformula)) {
			String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), ctx.getYear(),
					ctx.getPeriod(), true);
			// The last period is added only when a year comes back; the period at index 1 is
			// trusted to be present together with it.
			if (yearAndPeriod[0] != null) {
				olapQueryMap.get(DimTypesEnum.YEAR.getShortNumber()).add(yearAndPeriod[0]);
				olapQueryMap.get(DimTypesEnum.PERIOD.getShortNumber()).add(yearAndPeriod[1]);
			}
		}
		if (ChkFormulaServiceHelper.isJudgeFormula(leftformula)) {
			List<String> vList = ChkFormulaServiceHelper.getVList(leftformula);
			vList.forEach(vformula -> parseFormula(olapQueryMap, vformula));
		} else {
			parseFormula(olapQueryMap, leftformula);
			parseFormula(olapQueryMap, rightformula);
		}
		// Dimensions present in both maps get the union of their members; dimensions found only in
		// the formulas or background keep their own set.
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
		// Dimensions the formulas never touch are still filtered by their configured members.
		// Short numbers with no full dimension number are left out of the query.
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
		// A failed OLAP query is only logged; rs stays null and the method falls through to return
		// the original member map.
		MDResultSet rs = null;
		try {
			rs = OlapServiceHelper.queryData(sql);
		} catch (Exception e) {
			LOG.error("query olap data error!", e);
		}
		if (rs != null) {
			Map<String, Set<String>> result = rs.getValidDim();
			// An empty valid-dimension result returns null, not the input map, so callers must
			// tell null (no data) apart from an unchanged map.
			if (MapUtils.isEmpty(result)) {
				return null;
			}
			LOG.info(String.format("勾稽公式%s查询olap结果数量：%s", ckm.getNumber(), rs.getFetchSize()));
			Map<String, List<String>> newMemberMap = new LinkedHashMap<String, List<String>>();
			// Only dimensions returned by the query survive, each cut to the intersection with its
			// configured members, in the member map's order.
			memberMap.forEach((k, v) -> {
				String number = shortNumber2Number.get(k);
				if (result.containsKey(number)) {
					newMemberMap.put(k, ListUtils.intersection(v, new ArrayList<String>(result.get(number))));
				}
			});
			if (StringUtils.isNotEmpty(ckm.getLeftformula())) {
				removeFixDimInMap(ckm.getLeftformula(), ckm.getRightformula(), newMemberMap);
			}
			return newMemberMap;
		}
		return memberMap;
	}

	public static void checkPeriodStatus(ICalContext ctx) {
		// Period status is checked only when model parameter CM012 is on. The model, scenario,
		// year and period ids come from context properties.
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

	public static void checkPeriodStatus(ICalContext ctx, boolean isBatch) {
		if(!isBatch) {
			checkPeriodStatus(ctx);
			return;
		}
		if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), ConfigEnum.CM012.getNumber())) {
			Set<Long> selectOrgs = (Set<Long>) ctx.getProperty("selectorgids");
			// 这里获取的orgId应该是组织的编码，批量查询方法中传的也是组织的编码
			Map<Long,String> orgMap=(Map<Long, String>)ctx.getProperty("orgmap");
			// Period status is looked up by org number, so ids are mapped through orgmap first.
			Set<String> orgNumbers = selectOrgs.stream().map(orgMap::get).collect(Collectors.toSet());
			Set<String> statusOpenOrg = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNumbers, ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), "datastatus");
			// Equal sizes mean every org is open, so the per-org scan runs only on a mismatch and
			// throws for the first closed org number it meets.
			if (orgNumbers.size() != statusOpenOrg.size()) {
				orgNumbers.forEach(org -> {
					if (!statusOpenOrg.contains(org)) {
						throw new KDBizException(FiBcmErrorCode.create("fi.bcm.periodClosedError"), new Object[] {org });
					}
				});
			}
		}
	}

	public static void checkIsQuoteLocked(ICalContext ctx) {
		// 勾稽检查也要获取锁定方案，不能执行上锁的自然版本
			if (MergeControlHelper.isQuoteLocked(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), (Long) ctx.getProperty("originalOrgId"))) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"), new Object[0]);
			}
	}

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
			// The entity set also gets the parent-qualified member, for example parent "A" and org
			// "B" give "A_B".
			orgs.add(orgParentNumber + "_" + ctx.getOrg());
		}
		map.put(DimTypesEnum.ENTITY.getShortNumber(), orgs);
		Set<String> currencies = new HashSet<String>();
		// Without a context currency, both the ec and pc currencies are queried. If neither is
		// set, the currency filter is an empty set.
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

	private static boolean includeLastPeriod(String formula) {
		// Matches the token only with its surrounding double quotes.
		return formula.contains("\"P.LastPeriod\"");
	}

	private static boolean includeLastYear(String formula) {
		return formula.contains("\"FY.LastYear\"");
	}

	private static void parseFormula(Map<String, Set<String>> olapQueryMap, String leftformula) {
		Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(leftformula);
		// Formulas that parse to no sub-formulas leave the query map untouched.
		if (CollectionUtils.isEmpty(pair.p2)) {
			return;
		}
		fillOlapQueryMap(olapQueryMap, pair.p2);
	}
}
