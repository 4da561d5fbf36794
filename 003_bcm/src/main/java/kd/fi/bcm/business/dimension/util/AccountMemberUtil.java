/*
 * Decides whether a member may be added under the exchange-rate branch of the account tree, and
 * turns an account's stored dimension mappings into per-dimension sets of member ids or member
 * numbers. The mapping readers parse each mapping row's JSON list, expand every selection through
 * QueryMemberDetailsHelper, and the WithParent variants then add ancestors found by walking a
 * child-to-parent map of the dimension's member tree. Results can be kept in a page cache or in
 * the global dimension-member cache, where the id and number entries share one key root and are
 * cleared together. updateDimMapMember rewrites the stored mappings of all accounts in a model so
 * that given members are dropped.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

public class AccountMemberUtil {

	/**
	 * Returns false to block the add; any key other than the two toolbar keys, or a selected id
	 * with no row, leaves it true. Adding a child is blocked under a node whose parent is
	 * ExchangeRate, and on ExchangeRate itself once the user-defined rate suffix reaches 10.
	 * Adding a sibling is blocked only in that second case, when the parent is ExchangeRate.
	 */
	public static boolean allowAddNew(String key,String selectMemberId,String model) {
		boolean flag = true;
		QFilter fid = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_accountmembertree", "number,parent.number", new QFilter[] {fid});

		if ("baritemaddsub".equals(key)) {
			//添加下级
			if(dynamicObject != null && "ExchangeRate".equalsIgnoreCase(dynamicObject.getString("parent.number"))) {
				//判断上级是不是‘汇率’
				flag = false;
			}
			if(dynamicObject != null && "ExchangeRate".equalsIgnoreCase(dynamicObject.getString("number"))) {
				//判断当前节点是不是‘汇率’
				int lastUserdefinedRate = getLastUserdefinedRate(model);
				// Example: if the newest user-defined rate is UserdefinedRate10,
				// getLastUserdefinedRate returns 10 and the add is refused.
				if (lastUserdefinedRate >=10) {
					flag = false;
				}

			}

		} else if ("baritemaddlevel".equals(key)) {
			//添加同级
			int lastUserdefinedRate = getLastUserdefinedRate(model);

			if (lastUserdefinedRate >=10 && dynamicObject != null && "ExchangeRate".equalsIgnoreCase(dynamicObject.getString("parent.number"))) {
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * Reads the numeric suffix of the user-defined rate under ExchangeRate in the model that has
	 * the highest id, not necessarily the highest suffix; the bare preset number is excluded. With
	 * no such member it returns 1.
	 */
	public static int getLastUserdefinedRate(String model) {
		Integer number = 0;
		String preset = "UserdefinedRate";
		QFilter notPreset = new QFilter("number", "<>", preset);
		QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
		QFilter numf = new QFilter("number", "like", preset+"%");
		QFilter modelf = new QFilter("model", "=", LongUtil.toLong(model));
		QFilter[] filters = new QFilter[] {notPreset, pnumf, numf, modelf};
		
		DynamicObjectCollection last = QueryServiceHelper.query("bcm_accountmembertree", "number", filters, "id desc", 1);
		if (last != null && !last.isEmpty()) {
			// Example: "UserdefinedRate7" becomes "7" and then 7; a suffix that is not an integer
			// makes Integer.valueOf throw NumberFormatException.
			number = Integer.valueOf(last.get(0).getString("number").replace(preset, ""));
		} else {
			number = 1;
		}
		return number;
	}
	
	/**
	 * 查询科目维度配置值
	 * @param accountId 科目id
	 * @param modelId 模型id
	 * @return 科目维度配置值（key，value）
	 */
	public static Map<String, Set<Long>> getAccountDimValMap(Long accountId, Long modelId){
		Map<String, Set<Long>> dimValMap = new HashMap<>();
		if (accountId == null) {
			return dimValMap;
		}
		QFilter[] filters = new QFilter[] {new QFilter("id", "=", accountId)};
		String sel =  "dm_entry.dm_dim.number number,dm_entry.dm_dim.membermodel membermodel,dm_entry.dm_val val";
		// The query yields one row per mapping entry of the account; a null account id has already
		// returned an empty map.
		DynamicObjectCollection dync = QueryServiceHelper.query("bcm_accountmembertree", sel, filters);
		for (DynamicObject entry : dync) {
			Set<Long> dimVals = new HashSet<>();
			String number = entry.getString("number");
			String entityId = entry.getString("membermodel");
			String valStr = entry.getString("val");
			// Rows with an empty value are left out, so their dimension has no key in the result.
			if (!StringUtils.isEmpty(valStr)) {
				List<?> list = SerializationUtils.fromJsonStringToList(valStr, Map.class);
				for (Object o : list) {
					Map<String, String> map = (Map<String, String>) o;
					
					// A missing or blank pid becomes 0, which selects range expansion by member
					// id; any other pid selects the defined-range lookup. The id and scope keys
					// must be present and numeric, or the parse throws.
					long pid = map.get("pid")==null?
							0L:StringUtils.isEmpty(map.get("pid").trim())?0L:Long.parseLong(map.get("pid").trim());
					dimVals.addAll(queryMemberDetails(entityId,String.valueOf(modelId),
							 pid, Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope"))));
				}
				
				// A second entry for the same dimension number replaces the earlier set rather
				// than merging with it.
				dimValMap.put(number, dimVals);
			}
		}
		
		return dimValMap;
	}
	
	/**
	 * Same pid switch as queryMemberDetails, but collects member numbers and also passes the
	 * member number from the mapping entry.
	 */
	private static Set<String> queryMemberNumberDetails(String entity, String modelid, long pid, long mid, String mnum, int range) {
		
		Set<String> set = new HashSet<>();
		
		if (pid == 0) {
			set.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(entity,mid,mnum,range,modelid,DetailTypeEnum.OTHERS));
		} else {
			set.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(entity,mid,mnum,range,modelid,DetailTypeEnum.OTHERS));
		}
		return set;
		
	}
	
	private static Set<Long> queryMemberDetails(String entity, String modelid, long pid, long mid, int range) {
		
		Set<Long> set = new HashSet<>();
		
		if (pid == 0) {
			set.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity,mid,range,modelid, DetailTypeEnum.OTHERS));
		} else {
			set.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
		}
		return set;
		
	}
	
	/**
	 * Fixed, unmodifiable list of five dimension numbers taken from DimTypesEnum.
	 */
	public static final List<String> dimMapNumbers = Collections.unmodifiableList(Arrays.asList(DimTypesEnum.CHANGETYPE.getNumber(),
																  DimTypesEnum.INTERCOMPANY.getNumber(),
																  DimTypesEnum.DATASORT.getNumber(),
																  DimTypesEnum.MULTIGAAP.getNumber(),
																  DimTypesEnum.AUDITTRIAL.getNumber()));
	
	/**
	 * Fixed, unmodifiable list of six member-tree entity names.
	 */
	public final static List<String> dimMapEntityIds =  Collections.unmodifiableList(Arrays.asList("bcm_changetypemembertree",
																   "bcm_icmembertree",
																   "bcm_datasortmembertree",
																   "bcm_rulemembertree",
																   "bcm_audittrialmembertree",
																   "bcm_userdefinedmembertree"));
	/**
	 * Without a page cache the map is rebuilt on every call. Otherwise the key is
	 * "dimvalmap-<accId>-<modelId>"; on a miss the map, ancestors included, is computed and stored
	 * as a Base64 string, and a hit returns it deserialized.
	 */
	public static Map<String, Set<Long>> getAccountDimValMapWithCache(Long accId, long modelId, IPageCache pageCache) {
		if (pageCache == null) {
			return getAccountDimValMapWithParent(accId, modelId);
		}
		String key = String.join("-", "dimvalmap", String.valueOf(accId), String.valueOf(modelId));
		String str = pageCache.get(key);
		if (str != null) {
			return SerializationUtils.deSerializeFromBase64(str);
		}
		Map<String, Set<Long>> accountDimValMap = getAccountDimValMapWithParent(accId, modelId);
		String s = SerializationUtils.serializeToBase64(accountDimValMap);
		pageCache.put(key, s);
		return accountDimValMap;
	}

	/**
	 * Returns the id map, ancestors included, from the global dimension-member cache; the loader
	 * runs only when the key is absent.
	 */
	public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(long accId, long modelId) {
		ICache cache = GlobalCacheServiceHelper.getDimMemberCache();
		String key = getGlobalKey(accId, modelId);
		// The global key has no "number" suffix. rmvAccDimValMapGlobalCache clears both this id
		// map and the number-map entry.
		Map<String, Set<Long>> orLoad = cache.getOrLoad(key, () -> getAccountDimValMapWithParent(accId, modelId));
		return orLoad;
	}

	/**
	 * Number counterpart of the global id map, stored under the same key with "number" appended.
	 */
	public static Map<String, Set<String>> getAccountDimValNumberMapWithGlobalCache(long accId, long modelId) {
		ICache cache = GlobalCacheServiceHelper.getDimMemberCache();
		String key = getGlobalKey(accId, modelId) + "number";
		Map<String, Set<String>> orLoad = cache.getOrLoad(key, () -> getAccountDimValNumberMapWithParent(accId, modelId));
		return orLoad;
	}

	/**
	 * Adds each dimension's ancestor numbers into that dimension's own set, in place, before the
	 * map is returned.
	 */
	public static Map<String, Set<String>> getAccountDimValNumberMapWithParent(Long accId, long modelId) {
		Map<String, Set<String>> accountDimValMap = getAccountDimValNumberMap(accId, modelId);
		for (Map.Entry<String, Set<String>> entry : accountDimValMap.entrySet()) {
			Set<String> value = entry.getValue();
			Set<String> parentVals = getAllParentNumbers(entry.getKey(),value, modelId);
			value.addAll(parentVals);
		}
		return accountDimValMap;
	}


	/**
	 * 查询科目维度配置值（成员编码）
	 * @param accountId 科目id
	 * @param modelId 模型id
	 * @return 科目维度配置值（key，value）
	 */
	public static Map<String, Set<String>> getAccountDimValNumberMap(Long accountId, Long modelId){
		Map<String, Set<String>> dimValMap = new HashMap<>();
		if (accountId == null) {
			return dimValMap;
		}
		QFilter[] filters = new QFilter[] {new QFilter("id", "=", accountId)};
		String sel =  "dm_entry.dm_dim.number number,dm_entry.dm_dim.membermodel membermodel,dm_entry.dm_val val,number number1";
		DynamicObjectCollection dync = QueryServiceHelper.query("bcm_accountmembertree", sel, filters);
		for (DynamicObject entry : dync) {
			Set<String> dimVals = new HashSet<>();
			String number = entry.getString("number");
			String entityId = entry.getString("membermodel");
			String valStr = entry.getString("val");
			if (!StringUtils.isEmpty(valStr)) {
				List<?> list = SerializationUtils.fromJsonStringToList(valStr, Map.class);
				for (Object o : list) {
					Map<String, String> map = (Map<String, String>) o;

					long pid = map.get("pid")==null?
							0L:StringUtils.isEmpty(map.get("pid").trim())?0L:Long.parseLong(map.get("pid").trim());
					// Each entry supplies its number as well as its id, pid and scope; an entry
					// without a number passes null on to the helper.
					dimVals.addAll(queryMemberNumberDetails(entityId,String.valueOf(modelId),
							pid, Long.parseLong(map.get("id")),
							map.get("number"),
							Integer.parseInt(map.get("scope"))));
				}

				dimValMap.put(number, dimVals);
			}
		}

		return dimValMap;
	}
	/**
	 * Removes only the two global entries by exact key; page-cache copies made by
	 * getAccountDimValMapWithCache are not affected.
	 */
	public static void rmvAccDimValMapGlobalCache(long accId, long modelId) {
		ICache cache = GlobalCacheServiceHelper.getDimMemberCache();
		String key = getGlobalKey(accId, modelId);
		cache.invalidateByKey(key);
		cache.invalidateByKey(key + "number");
	}

	/**
	 * Example: account 5 in model 9 gives "global-dimvalmap-5-9", and its number map uses
	 * "global-dimvalmap-5-9number".
	 */
	private static String getGlobalKey(long accId, long modelId) {
		return String.join("-", "global-dimvalmap", String.valueOf(accId), String.valueOf(modelId));
	}
	/**
	 * Each dimension's id set is extended in place with every ancestor of its members, so a
	 * selected leaf also brings in its parents up to the root.
	 */
	public static Map<String, Set<Long>> getAccountDimValMapWithParent(Long accId, long modelId) {
		Map<String, Set<Long>> accountDimValMap = getAccountDimValMap(accId, modelId);
		for (Map.Entry<String, Set<Long>> entry : accountDimValMap.entrySet()) {
			Set<Long> value = entry.getValue();
			Set<Long> parentVals = getAllParentIds(entry.getKey(),value, modelId);
			value.addAll(parentVals);
		}
		return accountDimValMap;
	}

	private static Set<String> getAllParentNumbers(String key, Set<String> value, long modelId) {
		Set<String> parentIds  = new HashSet<>();
		// The dimension number picks the member entity; the whole tree for the model is loaded
		// once per dimension, and the user-defined entity is narrowed to this dimension because it
		// is filtered by dimension number.
		String entityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(key);
		QFilter filter = new QFilter("model", "=", modelId);
		if (entityId.equals("bcm_userdefinedmembertree")) {
			filter.and(new QFilter("dimension.number","=",key));
		}
		QFilter[] filters = new QFilter[]{ filter};
		DynamicObjectCollection ds = QueryServiceHelper.query(entityId,"id,number,parent.number", filters, null);
		Map<String, String> map = getNumberParentMap(ds);
		for (String id : value) {
			getParentNumber(id, parentIds, map);
		}
		return parentIds;
	}

	private static Set<Long> getAllParentIds(String key, Set<Long> value, long modelId) {
		Set<Long> parentIds  = new HashSet<>();
		String entityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(key);
		QFilter filter = new QFilter("model", "=", modelId);
		if (entityId.equals("bcm_userdefinedmembertree")) {
			filter.and(new QFilter("dimension.number","=",key));
		}
		QFilter[] filters = new QFilter[]{ filter};
		// The DataSet is closed in finally even if building the map or walking the tree throws.
		DataSet ds=QueryServiceHelper.queryDataSet("getAllParentIds."+key,entityId,"id,parent", filters, null);
		try {
			Map<Long, Long> map = getIdParentMap(ds);
			for (Long id : value) {
				getParentId(id, parentIds, map);
			}
		} finally {
			if (ds!=null)
				ds.close();
		}

		return parentIds;
	}

	/**
	 * Walks upward until the parent is 0 or already collected; stopping at an already collected
	 * parent avoids walking shared ancestors twice and ends any loop. Example with {5→3, 3→1,
	 * 1→0}: id 5 adds 3, then 1, then stops at 0. An id that is not in the map gives a null
	 * parent, and the unboxing comparison then throws NullPointerException.
	 */
	private static void getParentId(Long id, Set<Long> parentIds, Map<Long, Long> map) {
		Long parentId = map.get(id);
		if (parentId != 0L) {
			boolean add = parentIds.add(parentId);
			if (add) {
				getParentId(parentId, parentIds, map);
			}
		}
	}

	/**
	 * Reads the DataSet to its end; the caller owns it and must close it. A repeated id keeps the
	 * last parent read.
	 */
	public static Map<Long, Long> getIdParentMap(DataSet orgDataSet) {
		Map<Long, Long> result = new HashMap<>();
		for (Row row : orgDataSet) {
			Long id = row.getLong("id");
			Long parent = row.getLong("parent");
			result.put(id, parent);
		}
		return result;
	}

	/**
	 * Stops at an empty or null parent number, or at one already collected.
	 */
	private static void getParentNumber(String number, Set<String> parentNumbers, Map<String, String> map) {
		String parentNumber = map.get(number);
		if (StringUtils.isNotEmpty(parentNumber)) {
			boolean add = parentNumbers.add(parentNumber);
			if (add) {
				getParentNumber(parentNumber, parentNumbers, map);
			}
		}
	}

	/**
	 * Keys on member number; when two rows share a number, the later row's parent wins.
	 */
	public static Map<String, String> getNumberParentMap(DynamicObjectCollection orgDataSet) {
		Map<String, String> result = new HashMap<>();
		for (DynamicObject row : orgDataSet) {
			String id = row.getString("number");
			String parent = row.getString("parent.number");
			result.put(id, parent);
		}
		return result;
	}
	/**
	 * Every id gets an entry, empty for a leaf, and each parent key collects its children;
	 * putIfAbsent keeps children already added when a parent's own row comes later. Example rows
	 * (2,1) and (3,1) give {2:{}, 3:{}, 1:{2,3}}.
	 */
	public static Map<Long, Set<Long>> getParentChildrenMap(DataSet orgDataSet) {
		Map<Long, Set<Long>> result = new HashMap<>();
		for (Row row : orgDataSet) {
			Long id = row.getLong("id");
			Long parent = row.getLong("parent");
			result.putIfAbsent(id, new HashSet<>());
			result.compute(parent, (k, v) -> {
				if (v == null) {
					Set<Long> leaf = new HashSet<>();
					leaf.add(id);
					return leaf;
				} else {
					v.add(id);
					return v;
				}
			});
		}
		return result;
	}
	public static void updateDimMapMember(Set<String> memberIds, Long dimId, Long modelId) {

		QFilter qf = new QFilter("model", "=", modelId);
		DynamicObjectCollection accountDys = QueryServiceHelper.query("bcm_accountmembertree", "id", qf.toArray());
		Set<String> ids = accountDys.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
		// Account ids from the model are joined into the IN list, and the dimension id limits the
		// rows to that dimension's mapping entries.
		String sql = String.format("select fentryid, fval from t_bcm_structofaccount_dm where fid in (%s) and fdim = %s", String.join(",", ids), dimId);
		DataSet rows = DB.queryDataSet("select_account_dim_map", DBRoute.of("bcm"), sql);
		Iterator<?> iterator;
		Map<Long, String> upMap = new HashMap<>(16);
		try {
		while (rows.hasNext()) {
			Row next = rows.next();
			String dimVal = next.getString("fval");
			if (StringUtils.isNotEmpty(dimVal)) {
				List<?> list = SerializationUtils.fromJsonStringToList(dimVal, Map.class);
				iterator = list.iterator();
				List<Map<String, String>> remaindData = new ArrayList<>(10);
				while (iterator.hasNext()) {
					LinkedHashMap dimMpped = (LinkedHashMap) iterator.next();
					// An entry is kept unless its id value equals one of memberIds.
					if (!memberIds.contains(dimMpped.get("id"))) {
						remaindData.add(dimMpped);
					}
				}
				// When every entry is removed the value is stored as an empty string, not as an
				// empty JSON array.
				if (remaindData.size() > 0) {
					dimVal = SerializationUtils.toJsonString(remaindData);
				} else {
					dimVal = "";
				}
				// Every row with a non-empty value is queued for update, including rows where
				// nothing was removed.
				upMap.put(next.getLong("fentryid"), dimVal);
			}
		}
		} finally {
			// The read DataSet is closed before the batch update runs.
			rows.close();
		}

		if (upMap.size() > 0) {
			iterator = upMap.entrySet().iterator();
			List<Object[]> params = new ArrayList<>(upMap.size());
			while (iterator.hasNext()) {
				Object[] param = new Object[2];
				Map.Entry<Long, String> next = (Map.Entry<Long, String>) iterator.next();
				// Value first and key second, to match the order of fval and fentryid in the
				// update statement.
				param[0] = next.getValue();
				param[1] = next.getKey();
				params.add(param);
			}
			String upSql = "update t_bcm_structofaccount_dm set fval = ? where fentryid = ?";
			DB.executeBatch(DBRoute.of("bcm"), upSql, params);
		}
	}
}
