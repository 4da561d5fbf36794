/*
 * Provides static helpers for currency conversion in a consolidation model: reading the model's
 * entry-exchange settings, loading the user-defined conversion formulas that apply to a scenario,
 * year and period, and resolving the rate number and rates for a pair of currencies. The formula
 * path runs getSeqGroupNotFilter → getUserDefindedList (cached per model, scenario, year and
 * period) → createSeqGroup, whose grouped result is then passed with a getCvtPath currency pair
 * into getConvertRateNumber4UserDef. getAcctTypeAndChangeWay builds, through executeQuery, the
 * lookup map that getAdaptiveRate hands to ConvertUtil. getMultipleCurrency separately resolves
 * which currency members apply to an organisation and business type. The class holds no state of
 * its own.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

public class RptAdjustEntryCopyHelper {
	
	/**
	 * 查询规则选入信息
	 */
	public static DynamicObject queryEntryExChange(long modelId) {
		// The filter is on the model alone, so the model is expected to have at most one settings
		// row; queryOne returns that single row with the listed fields.
		QFilter qFilter = new QFilter("model", "=", modelId);
		return QueryServiceHelper.queryOne("bcm_entryexchange",
				"account,changetype,mycompany,internalcompany,multigaap,audittrail,dim1,dim2,dim3,dim4,dim5,dim6",
				new QFilter[] { qFilter });
	}
	
	/**
	 * 判断规则是否需要计算汇率
	 */
	public static boolean  isEntryExchangeRate(long modelId){
		return true;
	}
	
	
	//查询自定义公式
	public static List<DynamicObject> getUserDefindedList(Long modelId, Long yearId, Long scenarioId,
			Long periodId) {
		// All three ids are required; if any is null, nothing is loaded and null is returned, so
		// callers must check for null.
		if(scenarioId != null && yearId != null && periodId != null) {
			SimpleVo sceneSimple = SimpleVo.newOne(null, scenarioId);
			SimpleVo fySimple = SimpleVo.newOne(null, yearId);
			SimpleVo periodSimple = SimpleVo.newOne(null, periodId);
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			// Each combination of model, scenario, year and period gets its own cache node, and
			// the lambda builds the list stored under that key.
			String key = "userdefinedformula|" + modelId + "|" + scenarioId + yearId + periodId;
			List<DynamicObject> udfs = GlobalCacheServiceHelper.getOrLoadNode(key, () -> {
				// Loads every field of every formula in the model, so the filtering below happens
				// in memory.
				DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
						String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()),
						qf.toArray());
	
				List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
				List<DynamicObject> list = new ArrayList<>(20);
				Collections.addAll(list, udfstmp);
				// Keeps a formula only when its scenario is empty or equals the requested one, and
				// isApply accepts its effective ranges for the year and period; a formula with no
				// scenario therefore applies to every scenario.
				list.removeIf(udf -> {
					DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
					return ((udf.getDynamicObject("scenario") != null
							&& udf.getDynamicObject("scenario").getLong("id") != sceneSimple.id) ||
							ConvertDifferenceHandle.isApply(fySimple.id, periodSimple.id, effectives, yearIdsList) == false); // 不符合本次汇率转换
				});
				return list;
			});

			return udfs;
		}
		return null;
	}

	
	public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfsClone){
		
		// A TreeMap keeps the execution orders ascending, so groups come out lowest order first,
		// e.g. orders 3, 1, 3 for formulas a, b, c give {1:[b], 3:[a, c]}.
		Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
		for (DynamicObject dy : udfsClone) {
			Integer priority = dy.getInt("executionorder");
			List<DynamicObject> list = seqGroup.get(priority);
			if (list == null) {
				list = new ArrayList<>();
				seqGroup.put(priority, list);
			}
			// Within one order, formulas keep the order they had in the input list.
			list.add(dy);
		}
		return seqGroup;
	}
	
	public static String getConvertRateNumber4UserDef(Long modelId,Map<String, Pair<Long,String>> yearAndScenAndPeriod,
			Map<String, String[]> scopeMap,String orgId,String orgNumber,Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter,Long srcCurrencyId,String srcCurrencyNum,Long targetCurrencyId,String targetCurrencyNum) {
		// Returns null, with no rate lookup, when the model id is 0 or there is no scope to
		// evaluate.
		if(modelId == 0 || scopeMap == null || scopeMap.isEmpty()) {
			return null;
		}
		// cal rate
		List<Pair<Long, String>> cvtPaths = getCvtPath(srcCurrencyId,srcCurrencyNum, targetCurrencyId,targetCurrencyNum).toList();

		Pair<Long, String> model = Pair.onePair(modelId, QueryDimensionServiceHelper.getModelNumber(modelId));
    	// orgId must be a numeric string, otherwise parseLong throws NumberFormatException.
    	Pair<Long, String> entity = Pair.onePair(Long.parseLong(orgId), orgNumber);
		
    	// Year, period and scenario are read from the map by their preset dimension keys; a
    	// missing key passes null for that argument.
    	return ConvertServiceHelper.getUserDefindedRateNumber(cvtPaths, model,
				entity, yearAndScenAndPeriod.get(PresetConstant.FY_DIM),yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM),yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM),
				scopeMap, seqUserDefGroupNotFilter);
	}
	
	public static PairList<Long, String> getCvtPath (Long srcCurrencyId,String srcCurrencyNum,Long targetCurrencyId,String targetCurrencyNum){
		PairList<Long, String> path = new PairList<>();
		// Only the source number is looked up when absent, from the cached currency member; the
		// target number is used exactly as passed.
		if(srcCurrencyNum == null) {
			srcCurrencyNum = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId,
					"bcm_currencymembertree", "number").getString("number");
		}
		path.addPair(srcCurrencyId, srcCurrencyNum);
		path.addPair(targetCurrencyId, targetCurrencyNum);
		return path;
	}
	
	public static Map<Integer, List<DynamicObject>> getSeqGroupNotFilter (Long modelId,Map<String, Pair<Long,String>> yearAndScenAndPeriod){
		
		// The map must hold year, scenario and period entries, because p1 is read from each
		// without a null check.
		List<DynamicObject> userDefindedList = getUserDefindedList(modelId, yearAndScenAndPeriod.get(PresetConstant.FY_DIM).p1, 
				yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM).p1, yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM).p1);
		// Null comes back here when any of the three ids was null.
		if(userDefindedList == null ) {
			return null;
		}

		return createSeqGroup(userDefindedList);
	}
	
	public static Map getAcctTypeAndChangeWay(Long modelId,
			List<String> acctNums,List<String> changeTypeNums) {
		// The result is keyed "Account" (member number → ExchangeEnum) and "ChangeType" (member
		// number → ChangewayEnum); a key is absent when its list is empty or, for change types,
		// when the model has no change-type dimension.
		Map acctTypeAndChangeWayMap = new HashMap<>();
		// 一次查询AccountTypeenum，ChangeTypeEnum
		if (!acctNums.isEmpty()) {
			Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>();
			
			executeQuery(modelId, "bcm_accountmembertree",
					"number,exchange",
					acctNums::toArray,
					e -> {
						 // Stores each account's exchange type under its member number, converted
						 // from the stored index.
						 ExchangeEnum ee = acctExchangeMap.put(
								 e.getString("number"),ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
						}
					);
			acctTypeAndChangeWayMap.put("Account", acctExchangeMap);
		}
		// Change-way data is only meaningful when the model defines a change-type dimension, so
		// the lookup is skipped otherwise.
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))) {
			if (!changeTypeNums.isEmpty()) {
				Map<String, ChangewayEnum> changeTypeMap = new HashMap<>();
				executeQuery(modelId, "bcm_changetypemembertree",
						"number,changeway",
						changeTypeNums::toArray,
						e -> {
							 ChangewayEnum ce = changeTypeMap.put(e.getString("number"),
									 ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
							}
						);
				acctTypeAndChangeWayMap.put("ChangeType", changeTypeMap);
			}
		}
		return acctTypeAndChangeWayMap;
	}
	
	public static void executeQuery(Long modelId, String entity, String fields, Supplier<Object[]> filterVals,
			Consumer<DynamicObject> cs) {
		// Loads from cache only the model's members whose numbers are in the supplied values; the
		// supplier is called once to build the "in" filter.
		Collection<DynamicObject> coll = BusinessDataServiceHelper
				.loadFromCache(
						entity, fields, new QFBuilder().add("model", "=", modelId)
								.add("number", "in", filterVals.get()).toArray())
				.values();
		// Each loaded member is passed to the consumer, which fills the caller's map.
		coll.forEach(e -> cs.accept(e));
	}
	
	public static BigDecimal getAdaptiveRate(RateModel rateModel, Map cacheAcctTypeAndChangeWay, String accNumber,
			String chgTypeNum) {
		// Returns null when the rate model, the lookup map or either member number is missing,
		// rather than calling ConvertUtil.
		if (cacheAcctTypeAndChangeWay == null ||
				rateModel == null ||
				StringUtils.isEmpty(accNumber) ||StringUtils.isEmpty(chgTypeNum))
			return null;
	
		return ConvertUtil.getRate(null, rateModel, accNumber, chgTypeNum,
				cacheAcctTypeAndChangeWay);

	}

	// 按组织和业务类型取多币种设置中的币种
	public static List<DimMember> getMultipleCurrency(long modelId, long orgId, String businessType) {
		// The business type's index is compared below against the comma-separated indexes stored
		// on each setting.
		String businessTypeIndex=BusinessTypeEnum.searchByName(businessType).getIndex();
		List<DimMember> currencyList = Lists.newArrayList();
		Set<Long> currencyAllIdSet = Sets.newHashSet();

		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
				QFilter.of("model = ?", modelId).toArray(), null, -1);

		DynamicObject[] col = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
				MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
		for (DynamicObject obj : col) {
			boolean hasOrg = false;
			boolean hasBusinessType = false;
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");

			Set<Long> entityIdSet = Sets.newHashSet();
			Set<Long> currencyIdSet = Sets.newHashSet();
			for (DynamicObject membObj : entryCol) {
				// An entity row is expanded by its scope into the ids of every member it covers,
				// so one row can stand for a whole subtree.
				if (DimEntityNumEnum.ENTITY.getNumber().equals(membObj.getString("dimensionnum"))) {
					entityIdSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
							membObj.getLong("memberid"), membObj.getInt("scope"), Long.toString(modelId), null));
				} else if (DimEntityNumEnum.CURRENCY.getNumber().equals(membObj.getString("dimensionnum"))
						&& !"EC".equals(membObj.getString("dimensionnum"))
						&& !"DC".equals(membObj.getString("dimensionnum"))
						&& !"OC".equals(membObj.getString("dimensionnum"))
						&& !"PC".equals(membObj.getString("dimensionnum"))) {
					// Currency rows contribute their member id directly.
					currencyIdSet.add(membObj.getLong("memberid"));
				}
			}

			// A setting without entity rows applies to every organisation.
			if (entityIdSet.isEmpty() || entityIdSet.contains(orgId)) {
				hasOrg = true;
			}
			if (hasOrg) {
				// A blank value matches every business type; otherwise any listed index must equal
				// the requested one, e.g. "1,3" matches index "3".
				String value = (String) obj.get("businesstype"); // 业务类型字段为逗号分隔
				if (!StringUtils.isBlank(value)) {
					StringTokenizer st = new StringTokenizer(value, ",");
					while (st.hasMoreElements()) {
						if (st.nextToken().equals(businessTypeIndex)) {
							hasBusinessType = true;
							break;
						}
					}
				} else {
					hasBusinessType = true;
				}
				if (hasBusinessType) {
					if (currencyIdSet.isEmpty()){
						// A matching setting with no currency rows ends the search at once and
						// returns the model's full leaf currency list, discarding any currencies
						// gathered from earlier settings.
						return getCurrencyResultList(modelId);
					}else{
						// Currencies from all matching settings are combined, and the set drops
						// duplicates.
						currencyAllIdSet.addAll(currencyIdSet);
					}
				}
			}
		}

		// currency对象装载
		if(!currencyAllIdSet.isEmpty()){
			// Loads the gathered currency members and wraps each as a DimMember of the Currency
			// dimension; list order follows the map returned by the cache load.
			Map<Object, DynamicObject> members_Currency = BusinessDataServiceHelper.loadFromCache(
					DimEntityNumEnum.CURRENCY.getEntityNum(), "id, name, number",
					new QFBuilder("id", "in", currencyAllIdSet).toArray());
			Iterator<Map.Entry<Object, DynamicObject>> iterator = members_Currency.entrySet().iterator();
			while (iterator.hasNext()) {
				DynamicObject currency = iterator.next().getValue();
				Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(),
						null);
				DimMember memb = new DimMember(
						currency.getString("name"),
						currency.getString("number"), null, dim);
				currencyList.add(memb);
			}
		}

		// Empty when no setting matches both the organisation and the business type.
		return currencyList;
	}

	/**
	 * 未设置多币种维度
	 */
	private static List<DimMember> getCurrencyResultList(long modelId) {
		List<DimMember> currencyList = Lists.newArrayList();
		// Fallback list: the model's leaf currency members whose status is not 'E' and whose
		// number is none of EC, DC, PC or CNone.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("isleaf", "=", true);
		filter.and(new QFilter("status", "<>", 'E'));
		filter.and(new QFilter("number", "<>", "EC"));
		filter.and(new QFilter("number", "<>", "DC"));
		filter.and(new QFilter("number", "<>", "PC"));
		filter.and(new QFilter("number", "<>", "CNone"));
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_currencymembertree", "id, name, number",
				new QFilter[] { filter });
		for (DynamicObject obj : col) {
			Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(),
					null);
			DimMember memb = new DimMember(obj.getString("name"),
					obj.getString("number"), null, dim);
			currencyList.add(memb);
		}
		return currencyList;
	}
}
