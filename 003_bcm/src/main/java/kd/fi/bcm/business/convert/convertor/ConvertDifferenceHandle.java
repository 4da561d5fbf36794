/*
 * Generates translation-difference amounts for one entity, period, scenario and currency pair,
 * then copies the EntityInput plus TraDif amounts into EntityInputTraDif. generate checks that a
 * CvtDiff audit-trail member and a rate model exist, then runs enabled difference rules group by
 * group in ascending priority. For each group it runs business rules, drops rules whose effective
 * period or entity does not match, and expands left and right formulas over member combinations
 * found in existing OLAP rows. It then calculates all right sides in one batch and saves non-zero
 * results to the left-side cells. getCvtDiffsGroup fills allMembers and initBizRuleExecuteCtx
 * creates bizRuleSrv, and both must run before the per-group work that reads them; acctNums is
 * filled while formulas are parsed and read afterwards by agg2EntityInputTraDif.
 */
package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtDiffModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class ConvertDifferenceHandle extends AbstractConvertor {


	
	/**
	 * Member records keyed by member id, covering every entry of the loaded rules;
	 * getConvertDifferenceSuitMember and checkEntity look up entry member ids here, so
	 * getCvtDiffsGroup must have filled it first.
	 */
	private Map<Object, DynamicObject> allMembers = new HashMap<>(16);
	
	// 固定维度
	private static String[] fixDim = {PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.CURRENCY_DIM};
	// 维度排序Map dmi->序号
	private Map<String, Integer> dimOrderMap = new HashMap<>(16);
	// 维度编码到dmi的映射 number->dmi
	private Map<String, String> dimNumber2ShortNumMap = new HashMap<>(16);
	// dmi到维度编码的映射 dmi->number
	private Map<String, String> dimShortNum2NumberMap = new HashMap<>(16);
	
	/**
	 * Created by initBizRuleExecuteCtx inside executeCvtDiff; executeByGroup and
	 * setBizRuleExecuteParams dereference it, so they only work after that call.
	 */
	private BizRuleExecuteService bizRuleSrv;
	
	/**
	 * Account members gathered from the V-function parameters of parsed right formulas;
	 * agg2EntityInputTraDif merges the context account scope into it and uses it as the account
	 * filter of its script.
	 */
	private Set<String> acctNums = new HashSet<>(16);

	public ConvertDifferenceHandle(ICvtContext ctx) {
		super(ctx);
		// Dimension lookups are built here so they are ready before any formula parsing or result
		// model creation uses them.
		initDimInfoMap();
	}
	
	/**
	 * Reads a per-model cached map whose keys join short number and dimension number with "|" and
	 * whose values are dseq. Each key is split into three lookups, e.g. key "X|Xdim" with dseq 3
	 * gives dimOrderMap X->3, dimNumber2ShortNumMap Xdim->X and dimShortNum2NumberMap X->Xdim.
	 */
	private void initDimInfoMap() {
		// The model id in the key keeps each model's dimension order in its own cache node.
		String dimOrderMapKey = "dimOrderMap|" + _ctx.getModelVo().id;
		Map<String, Integer> temp = GlobalCacheServiceHelper.getOrLoadNode(dimOrderMapKey, () -> {
			Map<String, Integer> dimOrderMap = new HashMap<>(16);
			BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number, shortnumber, dseq", new QFBuilder("model","=",_ctx.getModelVo().id).toArray()).values().forEach(e -> {
				dimOrderMap.put(e.getString("shortnumber") + "|" +e.getString("number"), e.getInt("dseq"));
			});
			return dimOrderMap;
		});
		temp.forEach((key, value) -> {
			String[] split = key.split("\\|");
			dimOrderMap.put(split[0], value);
			dimNumber2ShortNumMap.put(split[1], split[0]);
			dimShortNum2NumberMap.put(split[0], split[1]);
		});
		
	}
	
	/**
	 * Returns enabled rules (status "1") of the model and scenario, limited to rules whose
	 * templates carry the context template's number when one is set. Rules are grouped by
	 * priority. Returns null when nothing matches, which executeCvtDiff treats as no work; as a
	 * side effect it fills allMembers.
	 */
	private Map<Integer, List<DynamicObject>> getCvtDiffsGroup(){
		
		QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
		qf.add("scenario", "=", _ctx.getScenarioVo().id);
		if(_ctx.getTemplateId() != null) {
			DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getTemplateId(), "bcm_templateentity","number");
			// The template is matched by number through the multitemplate entries, not by id.
			qf.add("multitemplate.fbasedataid.number", "=", template.getString("number"));
		}
		qf.add("status","=", "1");
		Collection<DynamicObject> cvtDiffs = BusinessDataServiceHelper.loadFromCache("bcm_convertdiffentity", qf.toArray()).values();
		if(cvtDiffs.isEmpty()) {
			return null;
		}
		// 本次生成需要用到的所有成员
		if(_ctx.getTemplateId() != null) {
			// 指定单据执行时, 不用缓存
			allMembers = getMembers(cvtDiffs);
		} else {
			// This cache node is keyed by model and scenario only, and is reached only when no
			// template filter applies.
			String cvtDiffMembsKey = "cvtDiffMembs|" + _ctx.getModelVo().id + "|" + _ctx.getScenarioVo().id;
			allMembers = GlobalCacheServiceHelper.getOrLoadNode(cvtDiffMembsKey, () -> {
				return getMembers(cvtDiffs);
			});
		}
		
		// TreeMap keeps priorities sorted, so priorities 2, 1 and 5 run as 1, 2, 5 in
		// executeCvtDiff.
		Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
		for(DynamicObject dy : cvtDiffs) {
			Integer priority = dy.getInt("priority");
			List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
			list.add(dy);
		}
		return seqGroup;
	}
	
	private Map<Object, DynamicObject> getMembers(Collection<DynamicObject> cvtDiffs){
		// Entry member ids are grouped by member table (dimension.membermodel) so each table is
		// queried once with an "in" filter; all results merge into one map keyed by id.
		Map<String, Set<Long>> batchQueryMembMap = new HashMap<>(16);
		cvtDiffs.forEach(c -> c.getDynamicObjectCollection("entryentity").forEach(e -> {
			String membermodel = e.getString("dimension.membermodel");
			Set<Long> set = batchQueryMembMap.computeIfAbsent(membermodel, k -> new HashSet<>(16));
			set.add(e.getLong("memberid"));
		}));
		
		Map<Object, DynamicObject> allMembers = new HashMap<>(16);
		batchQueryMembMap.forEach((membermodel, idSet) -> {
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(membermodel, 
					"id, number, longnumber", new QFBuilder("id", "in", idSet).toArray());
			allMembers.putAll(map);
		});
		return allMembers;
		
	}

	/**
	 * 获取公式中使用的非当前维度下的所有成员
	 */
	private List<String> getConvertDifferenceSuitMember(DynamicObject cvtDiff, Set<String> suitDimShortNum){
		
		// Builds the distinct combinations "dim.member,dim.member" of the non-entity, non-year,
		// non-period scope dimensions that occur in existing OLAP rows, and puts those dimensions'
		// short numbers into suitDimShortNum. Returns an empty list when the rule has no such
		// dimensions, and null when the right formula fails to parse.
		List<String> dataList = new ArrayList<>(10);
		
		DynamicObjectCollection doc = cvtDiff.getDynamicObjectCollection("entryentity");
		// With no entries, suitDimShortNum stays empty and the formulas run unexpanded.
		if(doc.isEmpty()) {
			return dataList;
		}
		
		// 从所选范围查询Olap数据的map
		Map<String, Set<String>> olapSelectMap = new HashMap<>(16);
		
		for(DynamicObject e : doc) {
			
			String dimNum = e.getString("dimension.number");
			// Entity is checked separately by checkEntity, and year and period come from the
			// context filters of the query below.
			if(DimTypesEnum.ENTITY.getNumber().equals(dimNum) || DimTypesEnum.YEAR.getNumber().equals(dimNum) 
					|| DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
				continue;
			}
			suitDimShortNum.add(dimNumber2ShortNumMap.get(dimNum));
			
			// The set is created before the null-member check, so an unknown member leaves an
			// empty set, which the filter loop below skips.
			Set<String> membSet = olapSelectMap.computeIfAbsent(dimNum, k -> new HashSet<String>(16)) ;
			
			DynamicObject member = allMembers.get(e.getLong("memberid"));
			if(member == null) {
				continue;
			}
			
			// Custom-property entries and entries with any membbound other than 10 are expanded
			// into a member range; all other entries use just the member's own number.
			boolean isCustom = e.get("propertyid_id") != null && e.getLong("propertyid_id") != 0;
			
			if(isCustom ||e.getInt("membbound") != 10) {
				// 缓存成员范围， key：成员id+成员范围
				String membRangeKey = "cvtDiffMembs|" + e.getLong("memberid") + "|" + e.getInt("membbound");
				Set<String> membRangeSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
					Set<String> tempSet = new HashSet<>(16);
					if(isCustom) {
						new MembRangeItem(e.getString("dimension.membermodel"), e.getLong("memberid"), null, 
								RangeEnum.getRangeByVal(e.getInt("membbound")), true ,_ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
					} else {
						new MembRangeItem(e.getString("dimension.membermodel"), member.getLong("id"), member.getString("longnumber")
								,member.getString("number"),
								RangeEnum.getRangeByVal(e.getInt("membbound")), false,_ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
					}
					return tempSet;
				});
				
				membSet.addAll(membRangeSet);
			} else {
				membSet.add(member.getString("number"));
			}
		}
		
		if(suitDimShortNum.isEmpty()) {
			return dataList;
		}
		
		// 解析公式表达式
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		String rightFormula = cvtDiff.getString("rightformula");
		// Each V call of the right formula is parsed separately; any parse exception records an
		// error and returns null, so executeByGroup skips the rule.
		List<String> vList = ChkFormulaServiceHelper.getVList(rightFormula);
		List<IFormula> formulas = new ArrayList<>(10);
		try {
			for(String v : vList){
				formulas.addAll(parser.parse(v, coder).p2);
			}
		} catch (Exception e) {
			errorMsgs.add(String.format(ResManager.loadKDString("折算差额：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0", "fi-bcm-business", new Object[0])
					,cvtDiff.getString("number"), cvtDiff.getString("name")));
			return null;
		}
		
		//分割公式中的左侧， 右侧，需要用到的维度项
		for(IFormula f : formulas) {
			
			// Concatenates the member of each Year parameter, e.g. a V call holding "Y.FY2020"
			// gives "FY2020"; with no Year parameter the result is empty.
			String year = f.getParamList().stream().map(s -> {
				String[] split1 = VDmFormula.splitDimAndMemb(s.toString());
				if(Objects.equals(split1[0], SysDimensionEnum.Year.getNumber())) {
					return split1[1];
				}
				return "";
			}).collect(Collectors.joining());
			
			
			String changedYear = "";
			for(int i = 0;i <  f.getParamList().size(); i++) {
				ParamItem pi =  f.getParamList().get(i);
				// v的参数默认格式为     维数.成员编码
				String[] split = pi.toString().split("\\.");
				String dimNum = dimShortNum2NumberMap.get(split[0]);
				String memberNum = split[1];
				if(dimNum.equals(SysDimensionEnum.Currency.getNumber())) {
					// "CvtBefore" maps to the source currency, and every other currency member
					// maps to the converted currency.
					if("CvtBefore".equals(memberNum)) {
						memberNum = _ctx.getSrcCurrencyVo().number;
					} else {
						memberNum = _ctx.getCvtCurrencyVo().number;
					}
				} else if(dimNum.equals(DimTypesEnum.PERIOD.getNumber())) {
					// CurrentPeriod becomes the context period; LastPeriod becomes the previous
					// period, counted from the formula's year if it has one and otherwise from the
					// context year, and may move to another year. Other period members pass
					// through as written.
					if("CurrentPeriod".equals(memberNum)) {
						memberNum = _ctx.getCvtPeriodVo().number;
					} else if("LastPeriod".equals(memberNum)){
						String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, 
								StringUtils.isNotEmpty(year) ? year : _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, true);
						memberNum = lastPeriod[1];
						changedYear = lastPeriod[0];
					}
				} else if (dimNum.equals(DimTypesEnum.ACCOUNT.getNumber()) 
						&& StringUtils.isNotEmpty(memberNum)) {
					acctNums.add(memberNum);
				} 
				
				Set<String> membSet = olapSelectMap.computeIfAbsent(dimNum, k -> new HashSet<String>(16));
				
				membSet.add(memberNum);
				
			}
			// Whenever year and changedYear differ, changedYear is added to the Year set, so a
			// LastPeriod that falls in the previous year still has its year queried.
			if(!Objects.equals(year, changedYear)) {
				if(olapSelectMap.containsKey(DimTypesEnum.YEAR.getNumber())) {
					Set<String> years = olapSelectMap.get(DimTypesEnum.YEAR.getNumber());
					years.add(changedYear);
					olapSelectMap.put(DimTypesEnum.YEAR.getNumber(), years);
				} else {
					HashSet<String> years = new HashSet<>(4);
					years.add(changedYear);
					olapSelectMap.put(DimTypesEnum.YEAR.getNumber(), years);
				}
			}
		}
		
		// All dimensions are selected. Entity, scenario, year and period start with the context
		// values, and process defaults to IRpt unless members were collected for it.
		SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
		sql.addSelectField(dimNumber2ShortNumMap.keySet().toArray(new String[] {}));
		sql.addMeasures(_ctx.getMeasures());
		sql.addFilter(DimTypesEnum.ENTITY.getNumber(), _ctx.getCvtOrgVo().number);
		sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenarioVo().number);
		sql.addFilter(DimTypesEnum.YEAR.getNumber(), _ctx.getCvtYearVo().number);
		sql.addFilter(DimTypesEnum.PERIOD.getNumber(), _ctx.getCvtPeriodVo().number);
		if(!olapSelectMap.containsKey(DimTypesEnum.PROCESS.getNumber()) ||  olapSelectMap.get(DimTypesEnum.PROCESS.getNumber()).isEmpty()) {
			sql.addFilter(DimTypesEnum.PROCESS.getNumber(), "IRpt");
		}
		
		// Dimensions with collected members replace their default filter. Year, period and process
		// get the context value or IRpt added back so the replaced filter still covers the current
		// cell; empty sets keep the default.
		olapSelectMap.forEach((dimKey, values) -> {
			if(!values.isEmpty()) {
				if(dimKey.equals(DimTypesEnum.YEAR.getNumber())) {
					values.add(_ctx.getCvtYearVo().number);
				} else if(dimKey.equals(DimTypesEnum.PERIOD.getNumber())) {
					values.add(_ctx.getCvtPeriodVo().number);
				} else if(dimKey.equals(DimTypesEnum.PROCESS.getNumber())) {
					values.add("IRpt");
				}
				sql.replaceOrAddFilter(dimKey, values.toArray(new String[] {}));
			}
		});
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		
		// Each row yields one combination over suitDimShortNum, e.g. dims {A, C1} give
		// "A.1001,C1.X"; duplicates are dropped with contains.
		while (rs.next()) {
			StringBuilder bf = new StringBuilder();
			suitDimShortNum.forEach(dimNum -> bf.append(dimNum).append('.').append(rs.getString(dimShortNum2NumberMap.get(dimNum))).append(','));
			//去除最后一个逗号
			bf.deleteCharAt(bf.length() -1);
			//存储维度分量
			if(!dataList.contains(bf.toString())){
				dataList.add(bf.toString());
			}
		}
		
		
		return dataList;
	}
	
	
	/**
	 * Does nothing when there is no CvtDiff audit-trail member, or when getRateModel throws for
	 * the converted currency; the difference run comes before the aggregation because the run
	 * fills acctNums.
	 */
	public void generate() {
		if(_ctx.getCvtDiffAudittrial() == null) {
			return;
		}
		// 不存在默认汇率表
		try {
			_ctx.getRateModel(_ctx.getCvtCurrencyVo().number);
		}catch(Exception e) {
			return;
		}
		executeCvtDiff();
		agg2EntityInputTraDif();
	}
	
	private void executeCvtDiff() {
		boolean isTrue = true;
		
		
		// initBizRuleExecuteCtx runs before the null check, so bizRuleSrv is created even when no
		// rule applies.
		Map<Integer, List<DynamicObject>> seqGroup = getCvtDiffsGroup();
		
		initBizRuleExecuteCtx();
		
		if(seqGroup == null) {
			return;
		}
		
		// The calculation context carries the difference flag, process IRpt, the source currency
		// and the rate model's entity number, which the rule formulas are evaluated against.
		ICalContext ctx = new CalContext(_ctx.getModelVo().number, _ctx.getCvtOrgVo().number, _ctx.getCvtYearVo().number, 
				 _ctx.getCvtPeriodVo().number, _ctx.getScenarioVo().number, _ctx.getCvtCurrencyVo().number);
		
		ctx.setProperty("isCvtDiff", isTrue);
		ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), "IRpt");
		ctx.setProperty("srcCurrency", _ctx.getSrcCurrencyVo().number);
		ctx.setProperty("exchangeRate", _ctx.getRateModel(_ctx.getCvtCurrencyVo().number).getEntityNum());
		seqGroup.forEach((priority, list) -> executeByGroup(ctx, priority, list));
	}
	
	
	
	/**
	 * Runs one priority group: runs business rules, builds the expression for every left/right
	 * pair of each applicable rule, calculates them in one batch and saves the non-zero results.
	 */
	private void executeByGroup(ICalContext ctx, Integer priority, List<DynamicObject> cvtDiffs) {
		
		Set<Long> templateIds = new HashSet<>(16);
		boolean existNotAssociatedTpl = false;
		// Only rules flagged unbizrule add their templates; one of them with no template sets
		// existNotAssociatedTpl.
		for(DynamicObject cd : cvtDiffs) {
			if(cd.getBoolean("unbizrule")) {
				DynamicObjectCollection doc = cd.getDynamicObjectCollection("multitemplate");
				doc.forEach(dy -> templateIds.add(dy.getLong("fbasedataid.id")));
				if(doc.isEmpty()) {
					existNotAssociatedTpl = true;
				}
			}
		}
		
		List<Long> list = new ArrayList<>(10);
		// Scope of business rules: the context template if set; otherwise an empty template list
		// with isFromRpt false when some flagged rule has no template; otherwise the collected
		// template ids.
		if(_ctx.getTemplateId() != null) {
			list.add((Long) _ctx.getTemplateId());
			setBizRuleExecuteParams(list, true);
			
		} else if(existNotAssociatedTpl) {
			setBizRuleExecuteParams(list, false);
		} else {
			list.addAll(templateIds);
			setBizRuleExecuteParams(list, true);
		}
		// Rules run only when one of those scopes applies and the entity number contains no "_";
		// with no flagged rules and no context template nothing runs.
		if((_ctx.getTemplateId() != null || existNotAssociatedTpl || !list.isEmpty()) && !_ctx.getCvtOrgVo().number.contains("_")) {
			// 执行业务规则
			bizRuleSrv.executeRule("IRpt",_ctx.getCvtCurrencyVo().number);
		}
		
		CalculateService service = new CalculateService(ctx);
		
		List<CvtDiffModel> result = new ArrayList<>(10);
		Set<String> accountNums = new HashSet<>(16);
		// Model year ids in list order, which getEffectiveYears walks for "up to" and "from"
		// ranges.
		List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(_ctx.getModelVo().id);
		
		for(DynamicObject cd : cvtDiffs) {
			
			boolean isEffective = isApply(_ctx.getCvtYearVo().id, _ctx.getCvtPeriodVo().id, 
					cd.getDynamicObjectCollection("effective"), yearIdsList);
			
			if(!isEffective) {
				continue;
			}
			
			if(!checkEntity(cd)) {
				continue;
			}
			
			// 获取非当前维度下的所有成员
			Set<String> suitDimShortNum = new HashSet<>(16);
			List<String> suitMember = getConvertDifferenceSuitMember(cd, suitDimShortNum);
			if(suitMember == null) {
				continue;
			}
			
			// Scope dimensions were used but no OLAP row matched, so the rule has nothing to
			// produce.
			if(!suitDimShortNum.isEmpty() && suitMember.isEmpty()) {
				// 使用了非当前维度，但是所选范围内没有数据，不用执行
				continue;
			}
			
			// 解析出左侧公式
			List<String> lefts = getRunnableFormula(ctx, cd.getString("leftformula"), suitDimShortNum, suitMember);
			String right = cd.getString("rightformula");
			//将C.CvtBefore 与  C.CvtAfter 写死
			right = right.replace("\"C.CvtBefore\"", "\"C." + _ctx.getSrcCurrencyVo().number + "\"");
			right = right.replace("\"C.CvtAfter\"", "\"C." + _ctx.getCvtCurrencyVo().number + "\"");
			// Each V call is replaced by a "{i}" placeholder and expanded on its own, and
			// changeVList stores one block of lefts.size() entries per V call. Combination i takes
			// entry j*n+i; with two V calls and three lefts, combination 1 uses entries 1 and 4.
			if(ChkCheckServiceHelper.isSpecialFormula(right)) {
				// 特殊公式逐个V函数展开处理
				String newFormula = "" + right;
				List<String> vList = ChkFormulaServiceHelper.getVList(right);
				List<String> changeVList = new ArrayList<>(10);
				// With no V calls the loop never runs, isCountMatch stays false and the rule is
				// skipped.
				boolean isCountMatch = false;
				for(int i = 0; i < vList.size(); i++) {
					String v = vList.get(i);
					newFormula = newFormula.replace(v, "{" + i + "}");
					List<String> newVList = getRunnableFormula(ctx, v, suitDimShortNum, suitMember);
					if(newVList == null || lefts.size() != newVList.size()) {
						isCountMatch = false;
						errorMsgs.add(String.format(ResManager.loadKDString("折算差额：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0", "fi-bcm-business", new Object[0])
								,cd.getString("number"), cd.getString("name")));
						break;
					}
					changeVList.addAll(newVList);
					isCountMatch = true;
				}
				if(!isCountMatch) {
					continue;
				}
				for(int i = 0; i < lefts.size(); i++) {
					String fullFormula = "" + newFormula;
					for(int j = 0; j < vList.size(); j++) {
						fullFormula = fullFormula.replace("{" + j + "}", changeVList.get(j * lefts.size() + i));
					}
					
					// Percent values are turned into decimals before the expression is registered;
					// its value is read only after batchCalculate.
					ExpressStatus rstatus = service.addCalculateExpress(ChkCheckServiceHelper.changePercentToDec(fullFormula));
					
					CvtDiffModel resultModel = new CvtDiffModel(lefts.get(i), rstatus, _ctx, dimOrderMap);
					accountNums.add(resultModel.getLeftAccountNumber());
					result.add(resultModel);
				}
				
			} else {
				// 解析出右侧公式
				List<String> rights = getRunnableFormula(ctx, right, suitDimShortNum, suitMember);
				if(rights == null || lefts.size() != rights.size()) {
					errorMsgs.add(String.format(ResManager.loadKDString("折算差额：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0", "fi-bcm-business", new Object[0])
							,cd.getString("number"), cd.getString("name")));
					continue;
				}
				for(int i = 0; i < rights.size(); i++) {
					ExpressStatus rstatus = service.addCalculateExpress(ChkCheckServiceHelper.changePercentToDec(rights.get(i)));
					
					CvtDiffModel resultModel = new CvtDiffModel(lefts.get(i), rstatus, _ctx, dimOrderMap);
					
					accountNums.add(resultModel.getLeftAccountNumber());
					result.add(resultModel);
				}
				
			}
		}
		
		// Keeps only leaf accounts of the conversion data types among the left accounts; if none
		// remain, nothing is calculated or saved for this group.
		accountNums = handleAcctFilter(accountNums);
		
		if(accountNums.isEmpty()) {
			return;
		}
		
		// 计算结果
		service.batchCalculate();
		
		// 将左侧维度项，右侧结果，组成OlapSaveBuilder 保存参数
		_ctx.getSaveValPairs().clear();
		for(CvtDiffModel r : result) {
			// 非生成科目，跳过
			if(!accountNums.contains(r.getLeftAccountNumber())) {
				continue;
			}
			
			r.setRightresult(service);
			// 右侧折算结果不为0时存储，否则数据为空不需要存储
			if(BigDecimal.ZERO.compareTo(r.getRightresult()) != 0) {
				_ctx.addSaveValPair(Pair.onePair(r.getLeftParams(), r.getRightresult()));
			}
		}
		
		List<Pair<String[], Object>> saveValPairs = _ctx.getSaveValPairs();
		// 创建结果存储准备保存
		OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
		save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
		// Cross dimensions are the selected dimensions minus entity, scenario and currency, which
		// addfixedDimension sets as fixed values.
		save.setCrossDimensions(getFilterFields().toArray(new String[] {}));
		save.setMeasures(_ctx.getMeasures());
		addfixedDimension(save);
		save.setCellSet(saveValPairs);
		save.doSave();
	}
	
	
	/**
	 * Without combinations the formula is returned as a single entry. With combinations, the scope
	 * dimensions are stripped from its V calls and each combination is appended, giving one
	 * formula per combination; fixDefaultDim then fills dimensions still missing using the context
	 * year and period.
	 */
	private List<String> getRunnableFormula(ICalContext ctx,String formula,Set<String> suitDimShortNum,List<String> suitMember){
		
		List<String> formulas = new ArrayList<>(10);
		
		formulas.add(formula);
		
		if(!suitMember.isEmpty()) {
			formula = removeDimFromFermula(formula, suitDimShortNum);
			formulas = cartesianFormula(suitMember, formula);
		}
		
		// 补齐缺失的默认维度
		formulas = ChkCheckServiceHelper.fixDefaultDim(ctx, formulas, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number);
		
		return formulas;
	}

	/**
	 * Removes every V parameter whose short number is in dimkey, e.g. V("A.1001","C1.X") with {C1}
	 * becomes V("A.1001"). Each parameter is cast to StringExpr, so every V parameter must be a
	 * string literal.
	 */
	private static String removeDimFromFermula(String formula, Set<String> dimkey) {
		Expression exp = null;
		try {
			exp = ExcelFormulaPaserHelper.parse(formula);
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("", String
					.format(ResManager.loadKDString("勾稽检查去除通配符解析Excel公式异常,公式：%s", "ChkCheckServiceHelper_5", "fi-bcm-business",
							new Object[0]), formula)));
		}
		ExcelFormulaPaserHelper.walk(exp, expr -> {
			if (expr instanceof FunctionExpr
					&& ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
				FunctionExpr fun = (FunctionExpr) expr;
				for (int i = 0; i < fun.getParameters().size(); i++) {
					StringExpr pi = (StringExpr) fun.getParameters().get(i);
					String sn = pi.getValue().split("\\.")[0];
					if (dimkey.contains(sn)) {
						fun.getParameters().remove(i);
						// The index steps back after a removal so the parameter that shifted into
						// slot i is checked too.
						i--;
					}
				}
			}
		});
		return exp.toString();
	}

	/**
	 * 按维度成员组合展开公式中的V函数
	 * @param dimcarte 维度成员组合，格式：维度.成员,维度.成员
	 * @param formula 已去除组合维度的公式
	 * @return 展开后的公式
	 */
	private static List<String> cartesianFormula(List<String> dimcarte, String formula) {
		// The formula is parsed again for every combination so appended parameters do not pile up;
		// every part of the combination is appended to every V call.
		List<String> list = new ArrayList<>(dimcarte.size());
		try {
			for (String s : dimcarte) {
				Expression exp = ExcelFormulaPaserHelper.parse(formula);
				String[] ss = s.split(",");
				for (String str : ss) {
					ExcelFormulaPaserHelper.walk(exp, expr -> {
						if (expr instanceof FunctionExpr
								&& ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
							FunctionExpr fun = (FunctionExpr) expr;
							StringExpr s1 = new StringExpr(str.trim());
							fun.getParameters().add(s1);
						}
					});
				}
				list.add(exp.toString());
			}
		} catch (Exception e) {
			// 解析异常将不参与计算
		}
		return list;
	}
	
	
	
	/**
	 * 如果产生影响部分科目，需要判断科目是否生成科目
	 */
	private Set<String> handleAcctFilter(Set<String> membs) {
		// Keeps the numbers among membs that are leaf accounts of this model with a conversion
		// data type.
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", _ctx.getModelVo().id);
		qf.add("datatype", "in", getCvtAcctDataType());
		qf.add("number", "in", membs);
		qf.add("isleaf", "=", "1");
		Map<Object, DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "number", qf.toArray());
		Set<String> numbers = new HashSet<>(16);
		coll.values().forEach(e -> numbers.add(e.getString("number")));
		return numbers;
	}
	
	/**
	 * Returns true when the rule names no entity; otherwise the context entity must be among the
	 * named entities or their expanded ranges. A non-custom entry with an unknown member yields an
	 * empty range, which is ignored.
	 */
	private boolean checkEntity(DynamicObject cvtDiff) {
		DynamicObjectCollection doc = cvtDiff.getDynamicObjectCollection("entryentity");
		if(doc.isEmpty()) {
			return true;
		}
		Set<String> entitys = new HashSet<>(16);
		for(DynamicObject e : doc) {
			if(DimTypesEnum.ENTITY.getNumber().equals(e.getString("dimension.number"))) {
				DynamicObject member = allMembers.get(e.getLong("memberid"));
				boolean isCustom = e.get("propertyid_id") != null && e.getLong("propertyid_id") != 0;
				
				if(isCustom || e.getInt("membbound")!=10 || member == null) {
					
					// 缓存成员范围，key：成员id+成员范围
					String membRangeKey = "cvtDiffMembs|" + e.getLong("memberid") + "|" + e.getInt("membbound");
					Set<String> membRangeSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
						Set<String> tempSet = new HashSet<>(16);
						if(isCustom) {
							new MembRangeItem(e.getString("dimension.membermodel"), e.getLong("memberid"), null, 
									RangeEnum.getRangeByVal(e.getInt("membbound")), true ,_ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
						} else if(member != null) {
							new MembRangeItem(e.getString("dimension.membermodel"), member.getLong("id"), member.getString("longnumber")
									,member.getString("number"),
									RangeEnum.getRangeByVal(e.getInt("membbound")), false,_ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
						}
						return tempSet;
					});
					
					if(!membRangeSet.isEmpty()) {
						entitys.addAll(membRangeSet);
					}
				} else {
					entitys.add(member.getString("number"));
				}
			}
		}
		if(!entitys.isEmpty()) {
			return entitys.contains(_ctx.getCvtOrgVo().number);
		}
		return true;
	}
	
	/**
	 * Skips when the EntityInputTraDif member is missing or dynamically stored. Otherwise it runs
	 * EntityInputTraDif = EntityInput + TraDif over the context entity, year, period, scenario,
	 * converted currency and process IRpt.
	 */
	private void agg2EntityInputTraDif() {
		// 无追溯-录入维度下的所有科目值TraDif,传递到本次processTypeNum=IRpt,审计调整EntityInput的对应科目的TraDif中
		if(_ctx.getEntityInputTraDif() == null) {
			return;
		}
		if(_ctx.getEntityInputTraDif().getStorageType() == StorageTypeEnum.DYNAMIC) {
			return;
		}
		
		RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInputTraDif"));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput"));
		run.addV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "TraDif"));
		run.endRunExpress();
		run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
		run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
		run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
		run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		
		Optional<Pair<String, String[]>> accountScope = _ctx.getScopes().stream().filter(p -> PresetConstant.ACCOUNT_DIM.equals(p.p1)).findFirst();
		
		// Scope accounts are added to those gathered from formulas. Without an account scope the
		// set is cleared, so the script runs without an account filter.
		if(accountScope.isPresent()) {
			acctNums.addAll(Arrays.asList(accountScope.get().p2));
		} else {
			acctNums.clear();
		}
		
		if(!acctNums.isEmpty()) {
			run.addDimensionScope(PresetConstant.ACCOUNT_DIM, acctNums.toArray(new String[] {}));
		}
		run.runScript();
	}

	@Override
	protected List<String> getFilterFields() {
		// Selected dimension keys minus the fixed entity, scenario and currency dimensions.
		String[] allDimKeys = _ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(10);
		filterDimKeys.addAll(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(fixDim));
		return filterDimKeys;
	}
	
	private void addfixedDimension(OlapSaveBuilder save) {
		save.addFixedDimension(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
		save.addFixedDimension(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
		save.addFixedDimension(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
	}

	@Override
	protected String[] getAccountTypeEnumFilterVals() {
		return null;
	}
	
	private void setBizRuleExecuteParams(List<Long> templateIds, boolean isFromRpt) {
		bizRuleSrv.setTemplateIds(templateIds);
		bizRuleSrv.setFromRpt(isFromRpt);
	}
	
	private void initBizRuleExecuteCtx() {
		// The business-rule context uses the context model, entity, year, period and scenario.
		ExecuteContext exeCtx = new ExecuteContext(
				SimpleItem.newOne(_ctx.getModelVo().id, _ctx.getModelVo().number), 
				SimpleItem.newOne(_ctx.getCvtOrgVo().id, _ctx.getCvtOrgVo().number), 
				SimpleItem.newOne(_ctx.getCvtYearVo().id, _ctx.getCvtYearVo().number), 
				SimpleItem.newOne(_ctx.getCvtPeriodVo().id, _ctx.getCvtPeriodVo().number), 
				SimpleItem.newOne(_ctx.getScenarioVo().id, _ctx.getScenarioVo().number),
				false);
		bizRuleSrv = new BizRuleExecuteService(exeCtx);
	}
	
	/**
	 * Returns true when there are no effective rows or when the current year or period id is null
	 * or 0. Rows with applytype "1" build an include map of year to periods and all others an
	 * exclude map; a missing year means the current year and a missing period means the current
	 * period. The result is false when an include map exists but lacks the current pair, or when
	 * the exclude map holds it. Example: include year 5 scope "2" period 3 gives true for (5,3)
	 * and false for (5,4).
	 */
	public static boolean isApply(Long curyearid, Long curperiodid, DynamicObjectCollection effectives, List<Long> yearIdsList) {
		if(effectives.isEmpty() || curyearid == null || curperiodid == null || 
				curyearid == 0 || curperiodid == 0) {
			return true;
		}
		
		Map<Long, Set<Long>> yes = new HashMap<>(16);
		Map<Long, Set<Long>> no = new HashMap<>(16);
		
		for(DynamicObject edy : effectives) {
			String applytype = edy.getString("applytype");
			String yearscope = edy.getString("yearscope");
			Set<Long> years = edy.get("effectiveyear") == null ?  null 
					: getEffectiveYears(edy.getLong("effectiveyear.id"), yearscope, yearIdsList);
			Long tmpPeriodId = edy.get("effectiveperiod") == null ? curperiodid : edy.getLong("effectiveperiod.id");
			if("1".equals(applytype)) {
				if(years == null) {
					Set<Long> periodIds = yes.computeIfAbsent(curyearid, k -> new HashSet<Long>(16));
					periodIds.add(tmpPeriodId);
				} else {
					for(Long y : years) {
						Set<Long> periodIds = yes.computeIfAbsent(y, k -> new HashSet<Long>(16));
						periodIds.add(tmpPeriodId);
					}
				}
			} else {
				if(years == null) {
					Set<Long> periodIds = no.computeIfAbsent(curyearid, k -> new HashSet<Long>(16));
					periodIds.add(tmpPeriodId);
				} else {
					for(Long y : years) {
						Set<Long> periodIds = no.computeIfAbsent(y, k -> new HashSet<Long>(16));
						periodIds.add(tmpPeriodId);
					}
				}
			}
		}
		
		if((!yes.isEmpty() && (yes.get(curyearid) == null || !yes.get(curyearid).contains(curperiodid))) || 
				(!no.isEmpty() && no.get(curyearid) != null && no.get(curyearid).contains(curperiodid))) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Scope "2" and unknown scopes give only the given year. Scope "3" gives the list from its
	 * start up to and including that year, or the whole list if the year is absent. Scope "4"
	 * gives that year and all later ones, or none if absent; the comparison unboxes the Long, so
	 * ids are compared by value.
	 */
	public static Set<Long> getEffectiveYears(long effectiveYearId, String yearscope, List<Long> yearIdsList) {
		Set<Long> yearIds = new HashSet<>(16);
		switch (yearscope) {
		case "2":// 仅本年度
			yearIds.add(effectiveYearId);
			break;
		case "3":// 截止至本年度
			for (Long year : yearIdsList) {
				yearIds.add(year);
				if (year == effectiveYearId) {// 生效终止年度
					break;
				}
			}
			break;
		case "4":// 含以后年度
			boolean startInsert = false;
			for (Long year : yearIdsList) {
				if (year == effectiveYearId) {// 生效起始年度
					startInsert = true;
				}
				if (startInsert) {
					yearIds.add(year);
				}
			}
			break;
		default:
			yearIds.add(effectiveYearId);
			break;
		}
		return yearIds;
	}

}
