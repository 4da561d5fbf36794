/*
 * Reads dimension members and dimension metadata for a model, mostly through shared caches. Member
 * trees are loaded once per model number and entity name into a NodeList, which indexes the
 * members by id, by dimension and number, by upper-cased number and by shared copies. The lookup
 * methods map a dimension number to an entity name through DimEntityNumEnum and then read those
 * indexes. When a member is missing they fall back to the common dimension-variable table, and for
 * id lookups to one cache invalidation and reload per thread. Model and dimension translations are
 * kept in the common cache, while several per-request maps use ThreadCache, so they live only for
 * the current thread.
 */
package kd.fi.bcm.common.cache;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.cache.strategy.IMemberQuery;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.CommonModelEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 维度成员读取类
 *
 */
public class MemberReader {
	/**
	 * Shared logger for the not-found and load-error messages written by the lookups below.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberReader.class);
	/**
	 * 获取所有成员树信息-id维度-level:1
	 *
	 * @param entityNumber
	 * @param modelNumber
	 * @return
	 */
	public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, String modelNumber) {
		// Returns the id index of the NodeList cached under this model number and entity name.
		// When the entry must be built, the supplier asks the strategy for the entity, with no
		// dimension number, to load every node of the model. The number, upper-case and share-node
		// readers below use the same cache name, so one load serves all four.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, entityNumber, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, null);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		}).getId2Node();
	}
	/**
	 * 获取所有成员树信息-number维度-level:2
	 *
	 * @param entityNumber
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityNumber, String modelNumber) {
		// The outer key is the dimension number and the inner key is the member number, matched
		// case-sensitively, as searchMemberByNumber reads it with get(dimNumber).get(number).
		return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, entityNumber, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, null);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		}).getNumber2Node();
	}

	/**
	 * 获取所有成员树信息-number维度-level:2
	 *
	 * @param entityNumber
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByUpperCaseNumberFromCache(String entityNumber, String modelNumber) {
		// Same cache entry as above, but keyed by upper-cased member number. NodeList builds this
		// map lazily from number2Node on first use.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, entityNumber, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, null);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		}).getUpperCaseNumber2Node();
	}

	/**
	 * 获取所有成员树信息-number维度-level:2
	 *
	 * @param entityNumber
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entityNumber, String modelNumber) {
		// Per dimension number, the member number maps to the list of share nodes carrying that
		// number.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, entityNumber, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, null);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		}).getNumber2ShareNode();
	}

	/**
	 * 根据上下文和维度编号获取所有节点
	 * @param dimNum
	 * @param modelNumber
	 * @return
	 */
	public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNumber) {
		// The entity name comes from the dimension number alone. User-defined members are the
		// exception: they are cached under the entity name plus "_" plus the dimension number, and
		// the strategy receives the dimension. With a dimension "X", for example, the entry is
		// "bcm_userdefinedmembertree_X", which holds only that dimension's members. Every other
		// entity returns all nodes of the entity-wide entry.
		String entityNumber = getEntityNumberByDim(modelNumber, dimNum);
		//自定义列，只能取出指定维度属性
		if("bcm_userdefinedmembertree".equals(entityNumber)){
			return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber,entityNumber+"_"+dimNum, () -> {
				IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, dimNum);
				NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
				return allNodeFromDB;
			}).getId2Node().values();
		}
		else
			return getAllNodeFromCache(entityNumber, modelNumber).values();
	}
	
	/**
	 * 生效和失效时间判断当前期间是否有效
	 * @param expPeriodDate 期间date
	 * @param bizchangerds 生效失效信息
	 * @return true生效，false无效
	 */
	public static boolean isEffective(Date expPeriodDate,DynamicObjectCollection bizchangerds) {
		// The period date counts as effective when any row has an effective date on or before it
		// and an expiry date that is null or on or after it. Both bounds are inclusive, so a
		// period equal to either date still matches, and an empty collection returns false.
		for(DynamicObject dyn : bizchangerds) {
			Date effdate=dyn.getDate("bizeffdate");
			Date expdate=dyn.getDate("bizexpdate");
			if(!effdate.after(expPeriodDate) && (expdate == null || !expdate.before(expPeriodDate)))
				return true;
		}
		return false;
	}

	/**
	 * 获取所有成员树信息
	 *
	 * @param entityNumber
	 * @param modelId
	 * @return
	 */
	public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, Object modelId) {
		// Resolves the model id to its number first, so this overload reads the same cache entry
		// as the string overload.
		String modelNumber = findModelNumberById(modelId);
		return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, entityNumber, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, null);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		}).getId2Node();
	}

	/**
	 * A null id yields the NotFoundTreeNode sentinel, and this method never returns null. The
	 * lookup order is: the entity's member cache, then the dimension variables (skipped for
	 * bcm_definedpropertyvalue, which has none), then one invalidation and reload, then the
	 * sentinel.
	 */
	public static IDNumberTreeNode findMemberById(String modelNumber, String entityNumber, Long memberId) {
		if (memberId == null) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		IDNumberTreeNode member = getAllNodeFromCache(entityNumber, modelNumber).get(memberId);
		//如果在实体主表没有找到，则尝试在维度变量表找
		if (member == null && !"bcm_definedpropertyvalue".equals(entityNumber)) {
			Map<Long, IDNumberTreeNode> dimVariables = getDimVariables(entityNumber);
			member = dimVariables.get(memberId);
		}
		if (member == null) {
			log.error(String.format("model:%s,entityNumber:%s,member:%s is not found.", modelNumber, entityNumber, memberId));
			// A miss may mean the cached tree is stale, so the cache is dropped and reloaded.
			// invalidateDimCache allows this only once per thread for each model and entity, so
			// repeated misses in one request do not keep reloading the tree.
			invalidateDimCache(modelNumber, entityNumber);
			member = getAllNodeFromCache(entityNumber, modelNumber).get(memberId);
			if (member == null)
				member = IDNumberTreeNode.NotFoundTreeNode;
		}
		return member;
	}

	/**
	 * Translates the model id through findModelNumberById, then applies the same lookup order as
	 * the string overload.
	 */
	public static IDNumberTreeNode findMemberById(long modelId, String entityNumber, Long memberId) {
		String modelNumber = findModelNumberById(modelId);
		return findMemberById(modelNumber, entityNumber, memberId);
	}

	/**
	 * 根据维度<b>number</b>和成员<b>number</b>查找具体的成员树节点
	 *
	 * @param modelNumber 模型编号
	 * @param dimNumber   维度编号
	 * @param number      成员编号
	 * @return 成员树节点
	 */
	public static IDNumberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String number) {
		// The main table is matched on the exact number, while dimension variables are matched
		// ignoring case. A miss returns the sentinel. Unlike findMemberById, there is no
		// invalidation or reload here.
		String entityNumber = getEntityNumberByDim(modelNumber, dimNumber);
		IDNumberTreeNode member = searchMemberByNumber(modelNumber, entityNumber, dimNumber, number);
		//实体主表没有找到，则从维度变量中查找
		if (member == null && !"bcm_definedpropertyvalue".equals(entityNumber)) {
			Map<Long, IDNumberTreeNode> dimVariables = getDimVariables(entityNumber);
			// Takes the first variable in the map's iteration order, so if two variable numbers
			// differ only by case, which one is returned is not fixed.
			Optional<IDNumberTreeNode> dimVariable = dimVariables.values().stream().filter(d -> d.getNumber().equalsIgnoreCase(number)).findFirst();
			if (dimVariable.isPresent()) {
				return dimVariable.get();
			}
		}
		if (member == null) {
			log.error(String.format("model:%s,dimNum:%s,number:%s is not found.", modelNumber, dimNumber, number));
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		return member;
	}

	private static void invalidateDimCache(String modelNumber, String entityNumber) {
		//本次请求已经清除过一次了
		if (ThreadCache.get(modelNumber + entityNumber) != null) {
			return;
		}
		GlobalCacheServiceHelper.invalidateAllAboutDim(modelNumber, entityNumber);
		ThreadCache.put(modelNumber + entityNumber, "true");
	}

	public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNumber, String dimNumber, String number) {
		// A per-thread set remembers the lookups that missed. A repeated miss in the same thread
		// returns null at once, without reading the cache or logging again. The key keeps the
		// number's original case, so "abc" and "ABC" are remembered as separate misses. This
		// method returns null, not the sentinel.
		Set<String> cacheNullMap = ThreadCache.get("cache-Null", () -> new HashSet<>(16));
		String cacheKey = Joiner.on('|').join(GlobalCacheServiceHelper.getEncoderKey(modelNumber), dimNumber, number);
		if (cacheNullMap.contains(cacheKey)) {
			return null;
		}
		String entityNumber = getEntityNumberByDim(modelNumber, dimNumber);
		Map<String, IDNumberTreeNode> dimMap = getAllNodeByUpperCaseNumberFromCache(entityNumber, modelNumber).get(dimNumber);
		IDNumberTreeNode node = null;
		if (dimMap != null) {
			// Upper-cases with Locale.ENGLISH to match the keys built in initUpperCaseNumberCache;
			// a fixed locale keeps language-specific case rules, such as the Turkish dotted i, out
			// of the key.
			node = dimMap.get(number.toUpperCase(Locale.ENGLISH));
		}
		if (node == null) {
			cacheNullMap.add(cacheKey);
			log.error(String.format("model:%s,dim:%s,member:%s is not found.", modelNumber, dimNumber, number));
		}
		return node;
	}

	private static IDNumberTreeNode searchMemberByNumber(String modelNumber, String entityNumber, String dimNumber,
														 String number) {
		// Returns null when the dimension has no member map or the number is absent. Only the
		// first case is logged here; the caller logs the second.
		Map<String, IDNumberTreeNode> number2Node = getAllNodeByNumberFromCache(entityNumber, modelNumber).get(dimNumber);
		if (number2Node == null) {
			log.error(String.format("model:%s,dim:%s,member:%s is not found.", modelNumber, dimNumber, number));
			return null;
		}
		return number2Node.get(number);
	}

	public static String findModelNumberById(Object id) {
		// The id is passed through toString and parsed as a long, so it must be a number or
		// numeric text. When the cached single load finds nothing, the model is loaded again
		// directly before the number is read.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_number_" + id.toString(), () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "bcm_model", "number");
			if (dyna == null) {
				log.error(String.format("model id:%s is not found from cache.", id));
				//缓存中没找到
				dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), "bcm_model", "number");
			}
			return dyna.getString("number");
		});

	}

	public static String findModelSNumberById(Object id) {
		// Reads the model's shownumber field through the cached single-object load and keeps it in
		// the common cache.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_snumber_" + id.toString(), () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "bcm_model", "shownumber");
			return dyna.getString("shownumber");
		});
	}

	public static String findDMModelSNumberById(Object id) {
		// Reads the number field of fidm_model for the id, through the same cached load-and-keep
		// pattern.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_snumber_" + id.toString(), () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "fidm_model", "number");
			return dyna.getString("number");
		});
	}

	public static Long findModelIdByNum(String number) {
		// Finds the model by its number and returns 0L when no model matches, so callers must
		// treat 0 as not found.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_number_" + number, () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", QFilter.of("number=?", number).toArray());
			return dyna == null ? 0L : dyna.getLong("id");
		});
	}


	public static String findModelNumberByShowNum(String showNumber) {
		// Maps a show number to the model number by querying on the shownumber field.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_shownumber_2_number_" + showNumber, () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number", QFilter.of("shownumber=?", showNumber).toArray());
			return dyna.getString("number");
		});

	}

	public static Long findModelIdByShowNum(String showNumber) {
		// Maps a show number to the model id by the same query on shownumber.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_number_2_id_" + showNumber, () -> {
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", QFilter.of("shownumber=?", showNumber).toArray());
			return dyna.getLong("id");
		});

	}

	/**
	 * Each find*MemberById/ByNum helper fixes the entity name or preset dimension number and
	 * delegates. The ById forms go through findMemberById and the ByNum forms through
	 * findMemberByNumber, so they share those methods' sentinel and fallback rules.
	 */
	public static IDNumberTreeNode findFyMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_fymembertree", membId);
	}

	public static IDNumberTreeNode findFyMemberById(Long modelId, Long membId) {
		return findMemberById(modelId, "bcm_fymembertree", membId);
	}

	public static IDNumberTreeNode findFyMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.FY_DIM, number);
	}

	public static IDNumberTreeNode findPeriodMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_periodmembertree", membId);
	}

	public static IDNumberTreeNode findPeriodMemberById(Long modelId, Long membId) {
		return findMemberById(modelId, "bcm_periodmembertree", membId);
	}

	public static IDNumberTreeNode findPeriodMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.PERIOD_DIM, number);
	}

	public static IDNumberTreeNode findScenaMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_scenemembertree", membId);
	}

	public static IDNumberTreeNode findScenaMemberById(Long modelId, Long membId) {
		return findMemberById(modelId, "bcm_scenemembertree", membId);
	}

	public static IDNumberTreeNode findScenaMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.SCENE_DIM, number);
	}

	public static IDNumberTreeNode findCurrencyMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_currencymembertree", membId);
	}

	public static IDNumberTreeNode findCurrencyMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.CURRENCY_DIM, number);
	}

	public static IDNumberTreeNode findEntityMemberById(Long modelId, Long membId) {
		return findMemberById(modelId, "bcm_entitymembertree", membId);
	}

	public static IDNumberTreeNode findEntityMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_entitymembertree", membId);
	}

	public static IDNumberTreeNode findEntityMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.ENTITY_DIM, number);
	}

	public static IDNumberTreeNode findProcessMemberById(String modelNumber, Long membId) {
		return findMemberById(modelNumber, "bcm_processmembertree", membId);
	}

	public static IDNumberTreeNode findProcessMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, PresetConstant.PROCESS_DIM, number);
	}

	public static IDNumberTreeNode findMemberByLongNumber(String modelNumber, String dimNumber, String longNumber) {
		// Scans every node of the dimension for an exact long-number match and turns a miss into
		// the sentinel.
		IDNumberTreeNode node = findMemberByPredicate(modelNumber, dimNumber, m -> longNumber.equals(m.getLongNumber()));
		return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
	}

	public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNumber, String number, Predicate<IDNumberTreeNode> pre) {
		// Tests the base node and then each of its share nodes against the predicate, in that
		// order. If the number is not found, the predicate is still applied to the sentinel.
		IDNumberTreeNode baseNode = findMemberByNumber(modelNumber, PresetConstant.ENTITY_DIM, number);
		List<IDNumberTreeNode> result = new ArrayList<>(5);
		if (pre.test(baseNode)) {
			result.add(baseNode);
		}
		if (baseNode.getShareNodes() != null) {
			for (IDNumberTreeNode shareNode : baseNode.getShareNodes()) {
				if (pre.test(shareNode)) {
					result.add(shareNode);
				}
			}
		}
		return result;
	}

	public static IDNumberTreeNode findMemberByPredicate(String modelNumber, String dimNumber, Predicate<IDNumberTreeNode> pre) {
		// Returns the first match in the cache's iteration order, or null when none matches. This
		// differs from the sentinel used by the find*ById methods.
		Collection<IDNumberTreeNode> nodes = getAllNodeByDimNum(dimNumber, modelNumber);
		for (IDNumberTreeNode m : nodes) {
			if (pre.test(m)) {
				return m;
			}
		}
		return null;
	}

	public static void findMemberByConsumer(String modelNumber, String dimNumber, Consumer<IDNumberTreeNode> consumer) {
		// Reads the entity-wide cache entry directly rather than going through getAllNodeByDimNum.
		// For user-defined members this visits the entity-wide tree, not the per-dimension one.
		String entityNumber = getEntityNumberByDim(modelNumber, dimNumber);
		for (IDNumberTreeNode m : getAllNodeFromCache(entityNumber, modelNumber).values()) {
			consumer.accept(m);
		}
	}

	/**
	 * 根据模型、维度和成员编码判断是否成员存在
	 * @param modelNumber 模型编码
	 * @param dimNumber 维度编码
	 * @param member 成员编码
	 * @return
	 */
	public static boolean isExistMember(String modelNumber, String dimNumber, String member) {
		// The node's own dimension number must also match, since an entity-wide tree can hold
		// several dimensions. A null member number returns false for every node.
		return MemberReader.findMemberByPredicate(modelNumber, dimNumber, p -> dimNumber.equals(p.getDimNumber())&& member!=null && member.equals(p.getNumber())) != null;
	}

	/**
	 * 根据模型、维度和成员Id判断是否成员存在
	 * @param modelNumber 模型编码
	 * @param dimNumber 维度编码
	 * @param memberId
	 * @return
	 */
	public static boolean isExistMemberById(String modelNumber, String dimNumber, Long memberId) {
		// A null id returns false without scanning.
		return memberId != null && MemberReader.findMemberByPredicate(modelNumber, dimNumber, p -> dimNumber.equals(p.getDimNumber()) && memberId.equals(p.getId())) != null;
	}

	/**
	 * 判断模型是否存在当前维度
	 * @param modelNumber 模型编码
	 * @param dimNumber 维度编码
	 * @return
	 */
	public static boolean isExistDimension(String modelNumber, String dimNumber) {
		// Checks the map's values, which are the full dimension numbers, not its short-number
		// keys.
		return getDimensionShortNumber2NumberMap(modelNumber).containsValue(dimNumber);
	}


	/**
	 * 判断模型是否存在审计跟踪维度
	 * @param modelNumber 模型编码
	 * @return
	 */
	public static boolean isExistAuditTrailDimension(String modelNumber) {
		return isExistDimension(modelNumber, PresetConstant.AUDITTRIAL_DIM);
	}

	/**
	 * 判断模型是否存在审计跟踪维度
	 * @param modelId 模型id
	 * @return
	 */
	public static boolean isExistAuditTrailDimension(long modelId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		return isExistDimension(modelNumber, PresetConstant.AUDITTRIAL_DIM);
	}


	/**
	 * 判断模型是否存在数据变更维度
	 * @param modelNumber 模型编码
	 * @return
	 */

	public static boolean isExistChangeTypeDimension(String modelNumber) {
		return isExistDimension(modelNumber, PresetConstant.CHANGETYPE_DIM);
	}

	/**
	 * 判断模型是否存在数据变更维度
	 * @param modelId 模型id
	 * @return
	 */
	public static boolean isExistChangeTypeDimension(long modelId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		return isExistDimension(modelNumber, PresetConstant.CHANGETYPE_DIM);
	}

	/**
	 * 判断当前成员存储类型是否动态
	 * @param modelNumber 模型编码
	 * @param dimNumber 维度编码
	 * @param memberNumber 成员编码
	 * @return
	 */
	public static boolean isDynamicStorageType(String modelNumber, String dimNumber, String memberNumber) {
		IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
		// A member that is not found comes back as the sentinel node, so the result then depends
		// on the sentinel's storage type.
		return member == null ? false : member.getStorageType() == StorageTypeEnum.DYNAMIC;
	}

	/**
	 * 维度短编码到维度编码的映射
	 *
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNumber) {
		// Kept in dseq order through LinkedHashMap and returned unmodifiable. If two dimensions
		// share a short number, the later row in dseq order wins.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-number-short-" + modelNumber, () -> {
			Map<String, String> cacheMap = new LinkedHashMap<>(16);
			BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber", new QFilter("model.number", "=", modelNumber).toArray(),
					"dseq").values().forEach(e -> cacheMap.put(e.getString("shortnumber"), e.getString("number")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 维度数字短编码 到 id+num 的映射
	 *
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNumber, Boolean isbcm) {
		// Each value is the id and the number concatenated with no separator; id 123 with number
		// "Entity" gives "123Entity". The isbcm flag chooses between bcm_dimension and
		// epm_dimension.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-id-shortnumber2name-" + modelNumber, () -> {
			Map<String, String> cacheMap = new HashMap<>(16);
			String entityname = isbcm ? "bcm_dimension" : "epm_dimension";
			BusinessDataServiceHelper.loadFromCache(entityname, "id,number,shortnumber", new QFilter("model.number", "=", modelNumber).toArray()).values()
					.forEach(e -> cacheMap.put(e.getString("shortnumber"), e.getString("id") + e.getString("number")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 维度短编码 到 "编码;名称;id" 的映射
	 *
	 * @param modelNumber
	 * @return
	 */
	public static Map<String, String> getDimensionNumber2nameMap(String modelNumber) {
		// Each value packs number, name and id separated by ";", so a reader can split it on ";"
		// into three parts.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-number-short2name" + modelNumber, () -> {
			Map<String, String> cacheMap = new HashMap<>(16);
			BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber,name,id", new QFilter("model.number", "=", modelNumber).toArray())
					.values().forEach(e -> cacheMap.put(e.getString("shortnumber"),
					e.getString("number") + ";" + e.getString("name") + ";" + e.getString("id")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 取维度短编码对应顺序号
	 *
	 * @param tableName 模型编码
	 * @return
	 */
	public static Map<String, Integer> getMemberShortNum2Dseq(String tableName) {
		// The parameter is used as a model number in the filter; the result maps short number to
		// dseq.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-snumber-dseq-" + tableName, () -> {
			Map<String, Integer> cacheMap = new HashMap<>(16);
			BusinessDataServiceHelper.loadFromCache("bcm_dimension", "shortnumber, dseq", new QFilter("model.number", "=", tableName).toArray()).values()
					.forEach(e -> cacheMap.put(e.getString("shortnumber"), e.getInt("dseq")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 取维度number对应顺序号
	 *
	 * @param tableName 模型编码
	 * @return
	 */
	public static Map<String, Integer> getMemberNum2Dseq(String tableName) {
		// Same as getMemberShortNum2Dseq, but keyed by the dimension's full number.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-number-dseq-" + tableName, () -> {
			Map<String, Integer> cacheMap = new HashMap<>(16);
			BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number, dseq", new QFilter("model.number", "=", tableName).toArray()).values().forEach(e -> cacheMap
					.put(e.getString("number"), e.getInt("dseq")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 维度成员Number到Name的映射
	 *
	 * @param modelId
	 * @param dimNumber
	 * @return 维度成员Number到Name的映射
	 */
	public static Map<String, String> getMemberNumber2NameMap(long modelId, String dimNumber) {
		// Cached only for the current thread, under the model id and dimension number joined with
		// no separator. The member table is chosen from the dimension number.
		return ThreadCache.get("mem-number-name-" + modelId + dimNumber, () -> {
			Map<String, String> cacheMap = new HashMap<>(64);
			BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "number,name",
					new QFilter("model.id", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber)).toArray()).values()
					.forEach(e -> cacheMap.put(e.getString("number"), e.getString("name")));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 维度成员Number到SimpleName的映射
	 * @param modelId
	 * @param dimNumber
	 * @return
	 */
	public static Map<String, String> getMemberNumber2SimpleNameMap(long modelId, String dimNumber) {
		return ThreadCache.get("mem-number-simplename-" + modelId + dimNumber, () -> {
			Map<String, String> cacheMap = new HashMap<>(64);
			// Uses the simple name when it is non-null and non-empty, and falls back to the full
			// name otherwise.
			QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "number,name,simplename",
					new QFilter("model.id", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber)).toArray()).forEach(e -> cacheMap
					.put(e.getString("number"),
					Optional.ofNullable(e.getString("simplename")).filter(p -> !p.isEmpty()).orElse(e.getString("name"))));
			return Collections.unmodifiableMap(cacheMap);
		});
	}

	/**
	 * 维度成员Number到 顺序 的映射
	 *
	 * @param modelId
	 * @param dimNumber
	 * @return 维度成员Number到 顺序 的映射
	 */
	public static Map<String, Integer> getMemberNumber2SeqMap(long modelId, String dimNumber) {
		// Not cached, so each call queries again. The member table is chosen from the dimension
		// number.
		Map<String, Integer> cacheMap = new HashMap<>(64);
		BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "number,dseq",
				new QFilter("model.id", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber)).toArray()).values()
				.forEach(e -> cacheMap.put(e.getString("number"), e.getInt("dseq")));
		return Collections.unmodifiableMap(cacheMap);
	}

	/**
	 * 维度成员Number到 层级 的映射
	 *
	 * @param modelId
	 * @param dimNumber
	 * @return 维度成员Number到 层级 的映射
	 */
	public static Map<String, Integer> getMemberNumber2LevelMap(long modelId, String dimNumber) {
		// Not cached either; maps each member number to its level in the tree.
		Map<String, Integer> cacheMap = new HashMap<>(64);
		BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "number,level",
				new QFilter("model.id", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber)).toArray()).values()
				.forEach(e -> cacheMap.put(e.getString("number"), e.getInt("level")));
		return Collections.unmodifiableMap(cacheMap);
	}


	/**
	 * 成员取唯一性
	 *
	 * @param treeNode
	 * @return
	 */
	public static TreeNode filterTreeNodeUnique(TreeNode treeNode, Set<String> nums) {
		// Walks the tree depth first, adding each child's data, cast to String, to the caller's
		// set. A child whose data is already present is renamed with a "repeat_" prefix before its
		// own subtree is visited. For example, the second child holding "A" becomes "repeat_A".
		// The root's data is never added, and the tree is changed in place and returned as is.
		if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty()) {
			return treeNode;
		}
		for (Iterator<TreeNode> it = treeNode.getChildren().iterator(); it.hasNext(); ) {
			TreeNode child = it.next();
			//已存在于set中，标记为重复
			if (!nums.add((String) child.getData())) {
				child.setData("repeat_" + child.getData());
			}
			filterTreeNodeUnique(child, nums);
		}
		return treeNode;
	}

	/**
	 * Iterative pre-order walk. Children are pushed in reverse so the first child is popped first.
	 * A root R with children A and B, where A has child C, yields R, A, C, B. A null root gives an
	 * empty list.
	 */
	public static List<TreeNode> preOrderTree(TreeNode root) {
		if (root == null) {
			return new ArrayList<>(12);
		}
		Stack<TreeNode> stack = new Stack<>();
		List<TreeNode> result = new ArrayList<>(12);
		stack.push(root);
		while (!stack.isEmpty()) {
			TreeNode node = stack.pop();
			result.add(node);
			if (node.getChildren() == null || node.getChildren().isEmpty()) {
				continue;
			}
			for (int i = node.getChildren().size() - 1; i >= 0; i--) {
				stack.push(node.getChildren().get(i));
			}
		}
		return result;
	}

	/**
	 * 取得维度的属性
	 */
	public static Set<String> getDimensionProp(String modelNumber, String dimNumber) {
		// Resolves the model number to its id, then the dimension number to its id through the
		// cached id maps, then reads that dimension's property list.
		long modelId = findModelIdByNum(modelNumber);
		long dimensionId = getDimensionIdByNum(modelId, dimNumber);
		return DimPropList.getDimPropList(dimensionId).getPropList();
	}

	public static Long getDimensionIdByNum(long modelId, String dimNumber) {
		// p2 is the number-to-id half of the pair built by getModelDimIDAndNumberMap, and it
		// covers the extension dimension as well.
		return getModelDimIDAndNumberMap(modelId).p2.get(dimNumber);
	}

	public static String getDimensionNumById(long dimId) {
		DynamicObject dimObj = getDimensionDynById(dimId);
		// Returns an empty string when the dimension cannot be loaded.
		return dimObj != null ? dimObj.getString("number") : "";
	}

	public static String getDimensionNameById(long dimId) {
		DynamicObject dimObj = getDimensionDynById(dimId);
		return dimObj != null ? dimObj.getString("name") : "";
	}

	public static DynamicObject getDimensionDynById(long dimId) {
		try {
			// Prefers the bcm_dimension_ext row when one exists with this id, and otherwise loads
			// bcm_dimension. Any exception is logged and turned into null.
			return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getDimensionDynById-" + dimId, () -> {
				if (QueryServiceHelper.exists("bcm_dimension_ext", dimId)) {
					return BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension_ext");
				}
				return BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
			});
		} catch (Exception ex) {
			log.error("getDimensionDynById error." + ThrowableHelper.toString(ex));
			return null;
		}
	}

	public static Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(long modelId) {
		// Cached per model under "getDimensionId-Num". Both maps follow dseq order, and the single
		// extension dimension, if any, is added last. A number repeated by the extension
		// overwrites the earlier id.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(MemberReader.findModelNumberById(modelId),
				"getDimensionId-Num", () -> {
					Map<Long, String> id2NumbMap = new LinkedHashMap<>(16);
					Map<String, Long> numb2IdMap = new LinkedHashMap<>(16);
					QFilter[] filter = new QFilter("model", "=", modelId).toArray();
					QueryServiceHelper.query("bcm_dimension", "number,id", filter, "dseq").forEach(e ->
					{
						id2NumbMap.put(e.getLong("id"), e.getString("number"));
						numb2IdMap.put(e.getString("number"), e.getLong("id"));
					});

					DynamicObject extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", "id,number", filter);
					if (extDim != null) {
						id2NumbMap.put(extDim.getLong("id"), extDim.getString("number"));
						numb2IdMap.put(extDim.getString("number"), extDim.getLong("id"));
					}

					return Pair.onePair(id2NumbMap, numb2IdMap);
				});
	}


	/**
	 * 维度Number到 维度名称Name的映射
	 */
	public static Map<String, String> getDimNumberMapNameById(long modelId) {
		// Cached per model; maps dimension number to name, in dseq order.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(MemberReader.findModelNumberById(modelId),
				"getDimensionName-Num", () -> {
					Map<String, String> map = new LinkedHashMap<>(16);
					QFilter filter = new QFilter("model", "=", modelId);
					QueryServiceHelper.query("bcm_dimension", "number, name", filter.toArray(), "dseq")
							.forEach(e -> map.put(e.getString("number"), e.getString("name")));
					return map;
				});
	}

	/**
	 * 维度Number到 维度数据对象的映射
	 */
	public static Map<String, DynamicObject> getDimDyoByModelId(long modelId) {
		// Per-thread map of full dimension rows keyed by number. It is a plain HashMap, so dseq
		// order is not kept in the map.
		return ThreadCache.get("getDimDyoByModelId" + modelId, () -> {
			Map<String, DynamicObject> map = new HashMap<>(16);
			QFilter filter = new QFilter("model", "=", modelId);
			QueryServiceHelper
					.query("bcm_dimension", "id,number,name,membermodel,issysdimension,shortnumber,dseq",
							filter.toArray(), "dseq")
					.forEach(e -> map.put(e.getString("number"), e));
			return map;
		});
	}

	/**
	 * 非系统维度Number到 维度名称Name的映射
	 */
	public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
		// Like getDimNumberMapNameById, but only for rows with issysdimension false.
		return GlobalCacheServiceHelper.getOrLoadAboutDim(MemberReader.findModelNumberById(modelId),
				"getUserDefinedDimensionName-Num", () -> {
					Map<String, String> map = new LinkedHashMap<>(16);
					QFilter filter = new QFilter("model", "=", modelId)
							.and("issysdimension", "=", false);
					QueryServiceHelper.query("bcm_dimension", "number, name", filter.toArray(), "dseq")
							.forEach(e -> map.put(e.getString("number"), e.getString("name")));
					return map;
				});
	}

	/**
	 * 维度成员DataType类型
	 */
	public static Map<String, DataTypeEnum> getMemberDataType(long modelId, String entity, String dimNumber) {
		// Cached by model id and dimension number, and the entity name is not part of the key. A
		// null or empty dimension number covers every dimension of the model. Each member is
		// stored as dimension number, "_" and member number. An enum member also gets a second key
		// ending in "_item" that holds its enum item's type. For example, member A1 of dimension
		// Acc gives "Acc_A1" mapped to ENUMTP and "Acc_A1_item" mapped to the item's type.
		return GlobalCacheServiceHelper.getOrLoadNode("getMemberDataType-Num" + modelId + dimNumber, () -> {
			Map<String, DataTypeEnum> map = new HashMap<>();
			QFilter filter = new QFilter("model", "=", modelId);
			if (StringUtils.isNotEmpty(dimNumber)) {
				long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
				filter.and(new QFilter("dimension", "=", dimId));
			}
			filter.and(new QFilter("datatype", "in",
					Lists.newArrayList(DataTypeEnum.CURRENCY.index, DataTypeEnum.UNCURRENCY.index,
							DataTypeEnum.TXT.index, DataTypeEnum.DATETP.index,
							DataTypeEnum.PROPORTION.index, DataTypeEnum.ENUMTP.index)));
			String select="dimension.number,number,datatype";
			// The enum item's data type is left out of the selected fields for the DATASORT
			// dimension.
			if (!DimTypesEnum.DATASORT.getNumber().equals(dimNumber))
				select += ",enumitem.datatype";
			DynamicObjectCollection cols = QueryServiceHelper.query(entity,
					select, filter.toArray());
			for (DynamicObject dyn : cols) {
				DataTypeEnum dataType = DataTypeEnum.getDataTypeEnumByIndex(dyn.getString("datatype"));
				if(DataTypeEnum.getDataTypeEnumByIndex(dyn.getString("datatype"))==DataTypeEnum.ENUMTP) {
					//取枚举具体类型
					map.put(dyn.getString("dimension.number") + "_" + dyn.getString("number")+"_item", DataTypeEnum.getDataTypeEnumByIndex(dyn.getString("enumitem.datatype")));
				}
				map.put(dyn.getString("dimension.number") + "_" + dyn.getString("number"), dataType);
			}
			return map;
		});
	}

	/**
	 * 变更到基础
	 *
	 * @param entity
	 * @param ids
	 * @return
	 */
	public static Set<Long> change2BaseMember(String entity, Set<Long> ids) {
		// The model id is taken from the first id that loads as an entity member, whatever the
		// entity argument says, and then the set overload does the work. If no id loads, the input
		// set itself is returned. A null or empty input gives a new empty set.
		if (ids != null && !ids.isEmpty()) {
			for (Long id : ids) {
				DynamicObject first = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_entitymembertree", "model.id");
				if (first != null)
					return change2BaseMember(first.getLong("model.id"), entity, ids);
			}
			return ids;
		} else {
			return new HashSet<>(0);
		}
	}

	/**
	 * 变更到基础
	 *
	 * @param id
	 * @return
	 */
	public static Long change2BaseMember(String modelNumber, Long id) {
		// For an entity member, returns the id it was copied from when that is set and non-zero,
		// and otherwise its own id. Returns null when the id is null or the member is not found.
		if (id != null) {
			IDNumberTreeNode node = findEntityMemberById(modelNumber, id);
			if(node!=IDNumberTreeNode.NotFoundTreeNode) {
				if(node.getCopyfromId() != null  && node.getCopyfromId() != 0) {
					return node.getCopyfromId();
				} else {
					return node.getId();
				}
			}
		}
		return null;
	}

	/**
	 * 变更到基础
	 *
	 * @param modelId
	 * @param entity
	 * @param ids
	 * @return
	 */
	public static Set<Long> change2BaseMember(long modelId, String entity, Set<Long> ids) {
		// Share nodes are replaced by the id they were copied from and dropped when that id is 0,
		// while other ids are kept. Because the result is a set, several shares of one base
		// collapse to a single id.
		Set<Long> baseIds = new HashSet<>();
		long copyFromId = 0;
		IDNumberTreeNode node=null;
		for (Long id : ids) {
			node = MemberReader.findMemberById(modelId, entity, id);
			if (node.isShare()) {
				copyFromId = node.getCopyfromId();
				if (copyFromId != 0)
					baseIds.add(copyFromId);
			} else
				baseIds.add(id);
		}
		return baseIds;
	}

	/**
	 * id-->num集合
	 *
	 * @param modelId
	 * @param entity
	 * @param ids
	 * @return
	 */
	public static Set<String> change2MemberNumsById(long modelId, String entity, List<Long> ids) {
		// A null list gives an empty set. Ids that are not found contribute the sentinel's number,
		// and equal numbers collapse.
		int initialCapacity = ids != null ? ids.size() : 16;
		Set<String> baseNums = new HashSet<>(initialCapacity);
		if (ids != null) {
			for (Long id : ids) {
				IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, id);
				baseNums.add(node.getNumber());
			}
		}
		return baseNums;
	}


	/**
	 * 获取实体编码
	 * @param modelNumber
	 * @param dimensionNumber
	 * @return
	 */
	public static String getEntityNumberByDim(String modelNumber, String dimensionNumber) {
		// The model number is ignored; the entity name depends only on the dimension number.
		return DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
	}

	public static boolean isBase(String modelNumber, String dimNumber, String child, String parent) {
		// An empty child or parent number returns false without touching the cache.
		if (StringUtils.isEmpty(child) || StringUtils.isEmpty(parent)) {
			return false;
		}
		String entityNumber = getEntityNumberByDim(modelNumber, dimNumber);
		// This passes dimNumber to the strategy. User-defined members are cached per dimension,
		// as in getAllNodeByDimNum; other entities use the (model, entity) cache name that the
		// getAllNode* readers share.
		String cacheName = "bcm_userdefinedmembertree".equals(entityNumber) ? entityNumber + "_" + dimNumber : entityNumber;
		NodeList nodeList = GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, cacheName, () -> {
			IMemberQuery memberQueryStrategy = MemberQueryStrategy.getStrategy(entityNumber, dimNumber);
			NodeList allNodeFromDB = memberQueryStrategy.getAllNodes(modelNumber);
			return allNodeFromDB;
		});
		// Child and parent are looked up by exact number within the dimension. Only a leaf child
		// can be a base member of the parent, so a non-leaf returns false even when it sits under
		// the parent.
		Map<String, IDNumberTreeNode> mList = nodeList.getNumber2Node().get(dimNumber);
		IDNumberTreeNode m = mList.get(child);
		IDNumberTreeNode p = mList.get(parent);
		if (m == null || p == null) {
			log.error(String.format("model:%s,dim:%s,child:%s,parent:%s is no found.", modelNumber, dimNumber, child, parent));
			return false;
		}

		if (m.isLeaf()) {
			return isBase(m, p);
		}
		return false;
	}

	/**
	 * 判定是否为基础父节点
	 *
	 * @param node
	 * @param parent
	 * @return
	 */
	private static boolean isBase(IDNumberTreeNode node, IDNumberTreeNode parent) {
		// A leaf counts as a base of the parent if the parent appears on its own path or on the
		// path of any of its share nodes.
		if (findParent(node, parent)) {
			return true;
		}
		if (node.getShareNodes() != null) {
			for (IDNumberTreeNode shareNode : node.getShareNodes()) {
				if (findParent(shareNode, parent)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean findParent(IDNumberTreeNode node, IDNumberTreeNode parent) {
		// The long number is split on "!", and every segment except the last, which is the node
		// itself, is compared to the parent's number. With "Root!P!C", parent P gives true, while
		// parent C gives false because the last segment is skipped.
		String[] parents = node.getLongNumber().split("!");
		for (int i = 0; i < parents.length - 1; i++) {
			if (parents[i].equals(parent.getNumber())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isChild(IDNumberTreeNode m, IDNumberTreeNode p) {
		// True when p is the direct parent of m, of any of m's share nodes, or, recursively, of
		// one of m's ancestors, so p is an ancestor on any path. Nodes are compared with equals.
		if (m.getParent() == null) {
			return false;
		}
		if (m.getParent().equals(p)) {
			return true;
		} else {
			List<IDNumberTreeNode> shareNodes = m.getShareNodes();
			if (shareNodes!=null && !shareNodes.isEmpty()) {
				for (IDNumberTreeNode shareNode : shareNodes) {
					if (isChild(shareNode, p)) {
						return true;
					}
				}
			}
			return isChild(m.getParent(), p);
		}
	}

	/**
	 * 是否全部为叶子节点
	 *

	 * @return
	 */
	public static boolean isAllLeaf4DataTrace(String modelNumber, Map<String, String> memberMap) {
		// The map keys are dimension numbers and the values are member numbers. When Process is
		// "CSTE", the Entity entry is skipped; any other member that is not a leaf returns false.
		// A member that is not found is judged by the sentinel's isLeaf.
		boolean isCSTE="CSTE".equals(memberMap.get("Process"));
		IDNumberTreeNode node;
		for (Map.Entry<String, String> entry : memberMap.entrySet()) {
			node = MemberReader.findMemberByNumber(modelNumber, entry.getKey(), entry.getValue());
			//CSTE 流程下不校验组织成员是否为叶子
			if (isCSTE && ("Entity".equals(entry.getKey()))){
				continue;
			}else if(!node.isLeaf()) {
				return false;
			}
		}
		return true;
	}



	/**
	 * 获取某一维度下的所有变量
	 */
	public static Map<Long, IDNumberTreeNode> getDimVariables(String entityName) {
		// bcm_definedpropertyvalue gets an empty map. Other entities are cached in the common
		// cache per entity name, holding only the rows in the common dimension-variable model and
		// dimension with status "C", ordered by dseq.
		Map<Long, IDNumberTreeNode> nodes = new HashMap<>(16);
		//预定义属性没有变量
		if ("bcm_definedpropertyvalue".equals(entityName)) {
			return nodes;
		}
		Map<Long, IDNumberTreeNode> dims = GlobalCacheServiceHelper.getOrLoadFromCommonCache("mr_getDimVariables_" + entityName,
				() -> {
					//维度变量信息都统一放在公共组织。过滤出可用状态数据
					QFilter filter = new QFilter("model", "=", CommonModelEnum.DIMENSION_VAR.getModelId());
					filter.and(new QFilter("dimension", "=", CommonModelEnum.DIMENSION_VAR.getDimensionId()));
					filter.and(new QFilter("status", "=", "C"));
					DynamicObjectCollection docs = QueryServiceHelper.query(entityName,
							"id,number,name,dseq,level,dimension", filter.toArray(), "dseq");
					Map<String, Tuple<Long, String, String>> dimMap = new HashMap<>(16);
					for (DynamicObject obj : docs) {
						// The key is the same for every row, since it comes from the entity name,
						// so the tuple built from the first row's dimension id is reused for all
						// nodes.
						Tuple<Long, String, String> dim = dimMap.compute(
								DimEntityNumEnum.getNumberByEntieyNum(entityName), (k, v) -> {
									if (v == null) {
										return Tuple.create(obj.getLong("dimension"), k, entityName);
									} else
										return v;
								});
						// Each variable becomes a node carrying the shared tuple, the DEFAULT
						// storage type and the common variable model id, keyed by its id.
						IDNumberTreeNode node = new IDNumberTreeNode(obj.getLong("id"), obj.getString("number"), "",
								obj.getInt("dseq"), obj.getInt("level"), dim, StorageTypeEnum.DEFAULT, true,
								Pair.onePair(CommonModelEnum.DIMENSION_VAR.getModelId(), ""), 0L, obj.getString("name"));
						nodes.put(obj.getLong("id"), node);
					}
					return nodes;
				});
		return dims;
	}

	/**
	 * 成员树列表
	 *
	 */
	public static class NodeList {

		/**
		 * 维度成员id到成员的映射
		 */
		private Map<Long, IDNumberTreeNode> id2Node;

		/**
		 * 维度成员编码对成员的映射
		 */
		private Map<String, Map<String, IDNumberTreeNode>> number2Node;

		/**
		 * 维度成员编码对共享成员的映射
		 */
		private Map<String, Map<String, List<IDNumberTreeNode>>> number2ShareNode;

		/**
		 * 大写成员编码对成员的映射，用于不区分大小写的查找
		 */
		private Map<String, Map<String, IDNumberTreeNode>> upperCaseNumber2Node;

		/**
		 * Id-to-node index over every member loaded for the cache entry, including share nodes
		 * where the strategy adds them.
		 */
		public Map<Long, IDNumberTreeNode> getId2Node() {
			return id2Node;
		}

		/**
		 * Setters are filled by the query strategy when it builds the list.
		 */
		public void setId2Node(Map<Long, IDNumberTreeNode> id2Node) {
			this.id2Node = id2Node;
		}

		/**
		 * Dimension number to a map of member number to node, matched case-sensitively.
		 */
		public Map<String, Map<String, IDNumberTreeNode>> getNumber2Node() {
			return number2Node;
		}

		public void setNumber2Node(Map<String, Map<String, IDNumberTreeNode>> number2Node) {
			this.number2Node = number2Node;
		}

		/**
		 * Built on first use, and rebuilt whenever the map is null or empty, so a list with no
		 * members rebuilds it on each call.
		 */
		private Map<String, Map<String, IDNumberTreeNode>> getUpperCaseNumber2Node() {
			if (CollectionUtils.isEmpty(upperCaseNumber2Node)) {
				initUpperCaseNumberCache();
			}
			return upperCaseNumber2Node;
		}

		/**
		 * Copies number2Node with upper-cased keys, and the values are the same node objects.
		 * Numbers that differ only by case collide, and the last one iterated wins.
		 */
		private void initUpperCaseNumberCache() {
			if (number2Node != null) {
				upperCaseNumber2Node = new HashMap<>(number2Node.size());
				number2Node.entrySet().forEach(e -> {
					Map<String, IDNumberTreeNode> v = new HashMap<>(e.getValue().size());
					e.getValue().entrySet().forEach(m -> v.put(m.getKey().toUpperCase(Locale.ENGLISH), m.getValue()));
					upperCaseNumber2Node.put(e.getKey(), v);
				});
			} else {
				upperCaseNumber2Node = new HashMap<>(16);
			}
		}

		/**
		 * Dimension number to member number to the list of share nodes with that number.
		 */
		public Map<String, Map<String, List<IDNumberTreeNode>>> getNumber2ShareNode() {
			return number2ShareNode;
		}

		public void setNumber2ShareNode(Map<String, Map<String, List<IDNumberTreeNode>>> number2ShareNode) {
			this.number2ShareNode = number2ShareNode;
		}
	}

	/**
	 * List.contains makes this cost the number of nodes times the number of ids. The result
	 * follows cache iteration order, not the order of memIds, and ids that are not found are left
	 * out.
	 */
	public static List<IDNumberTreeNode> getSomeNodeByDimNum(String dimNum, String modelNumber,List<Long> memIds){
		Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(dimNum, modelNumber);
		List<IDNumberTreeNode> collect = allNodeByDimNum.stream().filter(x -> memIds.contains(x.getId())).collect(Collectors.toList());
		return collect;
	}

}
