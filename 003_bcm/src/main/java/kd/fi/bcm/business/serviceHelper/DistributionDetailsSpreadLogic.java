/*
 * Expands a selected dimension member into the members a distribution scope covers, using integer
 * scope codes 10 to 110: the member itself, its direct children, all descendants, leaf or non-leaf
 * descendants, or its siblings. Several entry points build QFilter lists and load rows through
 * BusinessDataServiceHelper's cache. Two variants instead walk an IDNumberTreeNode map from
 * TreeStructureServiceHelper in memory. Depending on the method, results come back as ids,
 * numbers, ordered rows, hit counts or number-to-base-id maps. The ordered-row variant rebuilds a
 * local TreeNode tree from loaded rows and walks it depth first. The only shared state is the
 * static logger and, for the number-set variant, a per-thread cache.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DistributionDetailsSpreadLogic {
	/**
	 * Shared by all instances and reassigned by every constructor call, so it is tied to the class
	 * of the most recently built instance; only getBaseMembId logs through it.
	 */
	protected static WatchLogger log;

	public DistributionDetailsSpreadLogic() {
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
	}

	/**
	 * Builds the filters for all descendants of one member: an optional model match, a long-number
	 * prefix match, an optional exclusion of exchange-rate-plan or actual-version rows, and an
	 * optional isleaf match. The prefix never matches the member itself, because its own long
	 * number lacks the trailing separator.
	 */
	public List<QFilter> buildQueryAllChildFilter(String entity, Object entityid, String modelid, Integer iDetail,
			boolean needQueryLongNumber, boolean needAddDelExchangeRatePlanFilter, boolean includeSelf) {
		boolean isFalse = false;
		List<QFilter> filterList = new ArrayList<>();
		if (modelid != null) {
			filterList.add(new QFilter("model", "=", LongUtil.toLong(modelid)));
		}
		if (needQueryLongNumber) {
			Object longNumber = getOrgMemLongNumber(entity, entityid);
			// A descendant's long number extends its ancestor's with '!' and more segments. For a
			// long number A!B the pattern is A!B!%, which matches A!B!C and A!B!C!D but not A!B
			// itself or a sibling such as A!BX.
			filterList.add(new QFilter("longnumber", "like", longNumber + String.valueOf('!') + "%"));
		}
		// For the entity tree, only rows whose isexchangerate is false are kept; for the version
		// tree, only rows whose isactual is not 1. Any other entity gets no extra filter here.
		if (needAddDelExchangeRatePlanFilter) {
			if ("bcm_entitymembertree".equals(entity))
				filterList.add(new QFilter("isexchangerate", "=", Boolean.valueOf(isFalse)));
			else if ("bcm_eb_versionmembertree".equals(entity))
				filterList.add(new QFilter("isactual", "!=", "1"));
		}
		// iDetail 1 keeps only leaf rows and 0 only non-leaf rows, compared as the strings "1" and
		// "0"; null adds no leaf filter.
		if (iDetail != null) {
			filterList.add(new QFilter("isleaf", "=", String.valueOf(iDetail)));
		}
		return filterList;
	}

	/**
	 * Reads the long number of one member by id from the cache, giving null when no row comes
	 * back.
	 */
	protected Object getOrgMemLongNumber(String entity, Object entityid) {
		DynamicObject orgmen = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, "longnumber");
		return orgmen != null ? orgmen.get("longnumber") : null;
	}

	/**
	 * All descendants of one member within the model, optionally narrowed to leaves (1) or
	 * non-leaves (0). isleaf is filtered on but not loaded, while copyfrom is loaded so
	 * getBaseMembId can read it from these rows.
	 */
	List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid, Integer iDetail) {
		List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, iDetail, true, true, true);
		Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entity,
				"id,number,name, copyfrom", filters.toArray(new QFilter[0]));
		return new ArrayList<>(dynMap.values());
	}

	/**
	 * Walks down one level per call: each round finds the children of the previous ids and
	 * recurses until a level is empty. Every level is descended; with iDetail set, only rows whose
	 * isleaf matches are kept in the result. A parent cycle would recurse without end.
	 */
	Set<Long> queryAllChild(String entity, Set<Long> entityIds, String modelid, String parent, Integer iDetail) {
		QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(modelid));
		filter1.and(new QFilter(parent, "in", entityIds));
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entity);
		Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entity, "id,isleaf",
				filter1.toArray());
		Set<Long> ids = new HashSet<>(dynMap.size());
		// childIds gathers every row found, whether or not it passes the leaf test. The descent
		// therefore continues through members that are left out of the result.
		Set<Long> childIds = new HashSet<>(dynMap.size());
		for (DynamicObject dyn : dynMap.values()) {
			Long id = Long.valueOf(dyn.getLong("id"));
			childIds.add(id);
			// With iDetail 1 a row is kept when isleaf is true, with 0 when it is false. For
			// example, under 1 a non-leaf child is dropped, yet its leaf grandchildren are still
			// reached on the next level and kept.
			if (iDetail == null || dyn.getBoolean("isleaf") == (iDetail.intValue() == 1)) {
				ids.add(id);
			}
		}
		// An empty level ends the recursion. Each call runs one query, so a subtree d levels deep
		// below the start costs d+1 queries.
		if (!childIds.isEmpty()) {
			ids.addAll(queryAllChild(entity, childIds, modelid, parent, iDetail));
		}
		return ids;
	}

	/**
	 * Same descendant set with no leaf filter, but it also loads parent, level and dseq and asks
	 * for dseq order, so the rows can be rebuilt into a tree by getMemberListByLevelAndDseq.
	 */
	List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
		List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, null, true, true, true);
		Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entity,
				"id,number,name,isleaf,copyfrom,parent,level,dseq", filters.toArray(new QFilter[0]),
				"dseq");
		return new ArrayList<>(dynMap.values());
	}

	/**
	 * Loads the member itself with the same fields as the descendant query, so it can head the
	 * list that is turned into a tree.
	 */
	DynamicObject querySelf(String entity, Long entityid, String modelid) {
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
		QFilter filter1 = new QFilter("id", "=", entityid);
		return BusinessDataServiceHelper.loadSingleFromCache(entity,
				"id,number,name,isleaf,copyfrom,parent,level,dseq", new QFilter[] { filter, filter1 });
	}

	/**
	 * Scopes descendants to one dimension instead of one model: modelid is passed as null, so no
	 * model filter is built, and the dimension filter is added afterwards.
	 */
	List<DynamicObject> queryAllChild4Dim(String entity, Object memberId, Object dimensionId) {
		List<QFilter> filters = buildQueryAllChildFilter(entity, memberId, null, null, true, true, true);
		filters.add(new QFilter("dimension", "=", dimensionId));
		Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf",
				filters.toArray(new QFilter[0]));
		return new ArrayList<>(dynMap.values());
	}

	/**
	 * Filters for members whose parent field, named by the parent argument, is one of entityIds;
	 * with parent null no parent filter is added. The same exchange-rate and actual-version
	 * exclusions as for descendants apply.
	 */
	public List<QFilter> buildQueryDirectChild(String entity, Collection<?> entityIds, String parent,
			boolean needAddDelExchangeRatePlanFilter) {
		boolean isFalse = false;
		List<QFilter> filterList = new ArrayList<>();
		if (parent != null) {
			filterList.add(new QFilter(parent, "in", entityIds));
		}
		if (needAddDelExchangeRatePlanFilter) {
			if ("bcm_entitymembertree".equals(entity)) {
				filterList.add(new QFilter("isexchangerate", "=", Boolean.valueOf(isFalse)));
			} else if ("bcm_eb_versionmembertree".equals(entity)) {
				filterList.add(new QFilter("isactual", "!=", "1"));
			}
		}
		return filterList;
	}

	/**
	 * Direct children of all given ids as a flat id set. Unlike the descendant and sibling
	 * queries, no model filter is added.
	 */
	private Set<Long> queryDirectChild(String entity, Set<Long> entityIds, String parent) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache(entity, "id",
				buildQueryDirectChild(entity, entityIds, parent, true).toArray(new QFilter[0])).values()) {
			ids.add(Long.valueOf(dyn.getLong("id")));
		}
		return ids;
	}

	/**
	 * Direct children of one member as rows in dseq order, with copyfrom loaded for getBaseMembId.
	 */
	private List<DynamicObject> queryDirectChild(String entity, Long entityid, String parent) {
		return new ArrayList<>(
				BusinessDataServiceHelper
						.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
								buildQueryDirectChild(entity, Collections.singletonList(entityid), parent, true)
										.toArray(new QFilter[0]), "dseq")
						.values());
	}

	/**
	 * Works in two steps: it reads the parent value of each given member, then matches every
	 * member in the model under any of those parents. The given members are among the matches, so
	 * callers that want siblings only must remove them. Rows numbered like the entity dimension
	 * are left out.
	 */
	protected List<QFilter> buildQueryAllBrothersFilters(String entity, Collection<?> entityIds, String modelid,
			String parent) {
		QFilter filter = new QFilter("id", "in", entityIds);
		Set<Object> parentIds = new HashSet<>();
		// Duplicate parents collapse in the set, so two siblings passed together yield one parent
		// entry.
		for (DynamicObject dyn : QueryServiceHelper.query(entity, parent, filter.toArray())) {
			parentIds.add(dyn.get(parent));
		}
		List<QFilter> filterList = new ArrayList<>();
		filter = new QFilter("model", "=", LongUtil.toLong(modelid));
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entity);
		filterList.add(filter);
		filterList.add(new QFilter(parent, "in", parentIds));
		filterList.add(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
		return filterList;
	}

	/**
	 * Sibling ids of the given members, the members included, as a flat set.
	 */
	private Set<Long> queryAllBrothers(String entity, Set<Long> entityIds, String modelid, String parent) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache(entity, "id",
				buildQueryAllBrothersFilters(entity, entityIds, modelid, parent).toArray(new QFilter[0])).values()) {
			ids.add(Long.valueOf(dyn.getLong("id")));
		}
		return ids;
	}

	/**
	 * Siblings of one member, itself included, as rows in dseq order with copyfrom loaded.
	 */
	private List<DynamicObject> queryAllBrothers(String entity, Long entityId, String modelid, String parent) {
		return new ArrayList<>(
				BusinessDataServiceHelper
						.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
								buildQueryAllBrothersFilters(entity, Collections.singletonList(entityId), modelid,
										parent).toArray(new QFilter[0]),
								"dseq")
						.values());
	}

	/**
	 * Maps a member id to the id of the member in the same dimension with the same number whose
	 * storagetype is not 3. The first load reads only member and dimension.id of the given row.
	 */
	Long getBaseMemberId(Long mid, String membermodel) {
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "member,dimension.id");
		QFilter filter = new QFilter("dimension", "=", member.get("dimension.id"))
				.and(new QFilter("number", "=", member.getString("number")))
				.and(new QFilter("storagetype", "!=", "3"));
		member = BusinessDataServiceHelper.loadSingleFromCache(membermodel, "id", filter.toArray());
		return Long.valueOf(member.getLong("id"));
	}

	/**
	 * Same lookup as getBaseMemberId but returns the matched row itself, loaded with the requested
	 * fields joined by commas; for example {"id","number"} becomes "id,number".
	 */
	DynamicObject getBaseMember(Long mid, String membermodel, String[] selectedFields) {
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "member,dimension.id");
		QFilter filter = new QFilter("dimension", "=", member.get("dimension.id"))
				.and(new QFilter("number", "=", member.getString("number")))
				.and(new QFilter("storagetype", "!=", "3"));
		return BusinessDataServiceHelper.loadSingleFromCache(membermodel, String.join(",", selectedFields),
				filter.toArray());
	}

	/**
	 * Always resolves against the entity member tree, whatever tree the ids came from.
	 */
	Set<Long> change2BaseMember(Set<Long> mids) {
		return MemberReader.change2BaseMember("bcm_entitymembertree", mids);
	}

	/**
	 * Builds a reduced type of bcm_definedpropertyvalue holding only the fields in selectFields2,
	 * and loads the given ids with that type.
	 */
	List<DynamicObject> getDefinedPropertyDynObjectByIds(Collection<?> ids) {
		DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("bcm_definedpropertyvalue",
				Arrays.asList(selectFields2));
		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ids.toArray(), dtType).values());
	}

	/**
	 * Returns the first row loaded for the id, or null when the list is empty.
	 */
	DynamicObject getDefinedPropertyById(Object id) {
		List<DynamicObject> list = getDefinedPropertyDynObjectByIds(Collections.singletonList(id));
		if ((list != null) && (list.size() > 0)) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Id-set form over several members at once. The codes are: 10 the members; 20 their direct
	 * children; 30 both; 40 all descendants; 50 members plus descendants; 60 siblings without the
	 * members; 70 siblings with them; 90 leaf descendants; 110 members plus non-leaf descendants.
	 * Other codes give an empty set.
	 */
	@Deprecated
	public Set<Long> chooseMethodByRange(String entity, int value, Set<Long> entityIds, String modelid, String parent,
			DetailTypeEnum type) {
		Set<Long> templateSet = null;
		switch (value) {
		case 10:
			templateSet = getNotOrgRootMember(entityIds, type);
			break;
		case 20:
			templateSet = queryDirectChild(entity, entityIds, parent);
			break;
		case 30:
			templateSet = getNotOrgRootMember(entityIds, type);
			// getNotOrgRootMember returns a new set, so adding the children here does not change
			// the caller's entityIds.
			templateSet.addAll(queryDirectChild(entity, entityIds, parent));
			break;
		case 70:
			templateSet = queryAllBrothers(entity, entityIds, modelid, parent);
			break;
		case 40:
			templateSet = queryAllChild(entity, entityIds, modelid, parent, null);
			break;
		case 50:
			templateSet = getNotOrgRootMember(entityIds, type);
			templateSet.addAll(queryAllChild(entity, entityIds, modelid, parent, null));

			break;
		case 60:
			templateSet = queryAllBrothers(entity, entityIds, modelid, parent);
			// The sibling query matches the given members too, so removing entityIds leaves only
			// their siblings; for example, ids {5} with siblings 5, 6 and 7 give {6, 7}.
			templateSet.removeAll(entityIds);
			break;
		case 90:
			templateSet = queryAllChild(entity, entityIds, modelid, parent, Integer.valueOf(1));
			break;
		case 110:
			templateSet = getNotOrgRootMember(entityIds, type);
			templateSet.addAll(queryAllChild(entity, entityIds, modelid, parent, Integer.valueOf(0)));
			break;
		default:
			templateSet = new HashSet<>();
			break;
		}
		return templateSet;
	}

	/**
	 * Row form for one member, ordered for display. Scopes 20, 30, 60 and 70 use the direct
	 * queries, while 40, 50, 90 and 110 load the member plus all descendants and rebuild them into
	 * a tree rooted at the member, so the output follows depth-first order. The root-member check
	 * applies only to scopes 10 and 30, and codes without a case give an empty list.
	 */
	public List<DynamicObject> chooseMethodColByRange(String entity, int scope, Long entityid, String modelid,
			String parent, DetailTypeEnum type) {
		List<DynamicObject> result = new ArrayList<>();
		List<DynamicObject> temp = new ArrayList<>();
		DynamicObject self = querySelf(entity, entityid, modelid);
		switch (scope) {
		case 10:
			if (!isOrgRootMember(entityid, type))
				result.add(self);
			break;

		case 20:
			result.addAll(queryDirectChild(entity, entityid, parent));
			break;
		case 30:
			if (!isOrgRootMember(entityid, type)) {
				result.add(self);
			}
			result.addAll(queryDirectChild(entity, entityid, parent));
			break;
		case 40:
			temp.add(self);
			temp.addAll(queryAllChild(entity, entityid, modelid));
			// The tree builder starts from the row whose parent id equals this value or whose
			// parent is empty. Here that row is the member itself, because the list holds only it
			// and its descendants.
			String parentId = self.getDynamicObject("parent") == null ? ""
					: self.getDynamicObject("parent").getString("id");
			getMemberListByLevelAndDseq(result, temp, parentId, scope);
			break;

		case 50:
			temp.add(self);
			temp.addAll(queryAllChild(entity, entityid, modelid));
			getMemberListByLevelAndDseq(result, temp,
					(self.getDynamicObject("parent") != null) ? self.getDynamicObject("parent").getString("id") : "0",
					scope);
			break;

		// Siblings without the member itself; removeSelf drops the first row carrying the member's
		// id.
		case 60:
			result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
			removeSelf(result, entityid);
			break;
		case 70:
			result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
			break;
		case 90:
			temp.add(self);
			temp.addAll(queryAllChild(entity, entityid, modelid));
			parentId = self.getDynamicObject("parent") == null ? "" : self.getDynamicObject("parent").getString("id");
			getMemberListByLevelAndDseq(result, temp, parentId, scope);
			break;

		case 110:
			temp.add(self);
			temp.addAll(queryAllChild(entity, entityid, modelid));
			parentId = self.getDynamicObject("parent") == null ? "" : self.getDynamicObject("parent").getString("id");
			getMemberListByLevelAndDseq(result, temp, parentId, scope);
			break;

		}
		return result;
	}

	/**
	 * Loads the whole tree of the entity once and expands every (scope, member ids) entry against
	 * it in memory, merging everything into one set. Duplicates across entries collapse, and an
	 * empty map gives an empty set.
	 */
	public Set<Long> chooseMethodByRange(String entityName, Object modelid, Map<Integer, Set<Long>> lookupSourceMap,
			DetailTypeEnum type) {
		Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entityName, modelid);
		Set<Long> resultList = new HashSet<>();
		for (Map.Entry<Integer, Set<Long>> en : lookupSourceMap.entrySet()) {
			for (Long entityId : en.getValue()) {
				resultList.addAll(chooseMethodByRange(entityTree, en.getKey().intValue(), entityId, type));
			}
		}
		return resultList;
	}

	/**
	 * In-memory counterpart of the query-based expansions, drawing on the node's children, all
	 * descendants or brothers. A member missing from the tree contributes no relatives. Scopes 10,
	 * 30, 50 and 110 add the member itself afterwards under the root rule, while scope 70 adds it
	 * unconditionally.
	 */
	public Set<Long> chooseMethodByRange(Map<Long, IDNumberTreeNode> entityTree, int scope, Long entityId,
			DetailTypeEnum type) {
		Set<Long> resultList = new HashSet<>();
		IDNumberTreeNode treeNodeBuf = null;
		boolean addSelf = false;
		switch (scope) {
		case 10:
			addSelf = true;
			break;
		case 20:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
			}
			break;
		case 30:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
			}
			break;
		case 40:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
			}
			break;
		case 50:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
			}
			break;
		case 60:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
			}
			break;
		case 70:
			resultList.add(entityId);
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
			}
			break;
		case 90:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(2)));
			}
			break;
		case 110:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(1)));
			}
			break;
		}
		// The self entry is skipped when the tree is empty or when the member is the root entity
		// node for that type. The model id is read from whichever node the map iterates first.
		if ((addSelf) && (!entityTree.isEmpty())
				&& (!TreeStructureServiceHelper.isRootEntityNodeId(
						entityTree.values().iterator().next().getModelId(), entityId, type))) {
			resultList.add(entityId);
		}
		return resultList;
	}

	/**
	 * Single-member id form with the same scope codes as the set form, built from the row queries.
	 * Under TEMPLATEDIS, scopes 10, 30, 50 and 110 leave the member out when it is the entity
	 * root. Codes without a case give an empty set.
	 */
	@Deprecated
	public Set<Long> chooseMethodByRange(String entity, int value, Long entityid, String modelid, String parent,
			DetailTypeEnum type) {
		Set<Long> templateSet = new HashSet<>();
		switch (value) {
		case 10:
			if (!isOrgRootMember(entityid, type))
				templateSet.add(entityid);
			break;
		case 20:
			for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 30:
			if (!isOrgRootMember(entityid, type)) {
				templateSet.add(entityid);
			}
			for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 70:
			for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 40:
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 50:
			if (!isOrgRootMember(entityid, type)) {
				templateSet.add(entityid);
			}
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 60:
			for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}

			// The sibling query includes the member, so it is removed afterwards.
			templateSet.remove(entityid);
			break;
		case 90:
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid, Integer.valueOf(1))) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
			break;
		case 110:
			if (!isOrgRootMember(entityid, type)) {
				templateSet.add(entityid);
			}
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid, Integer.valueOf(0))) {
				templateSet.add(Long.valueOf(mem.getLong("id")));
			}
		}
		return templateSet;
	}

	/**
	 * Same expansion as the single-member id form, but it counts each id: putIfAbsent seeds 0 and
	 * computeIfPresent adds 1. An id met once maps to 1, and an id met twice in one call would map
	 * to 2.
	 */
	public Map<Long, Integer> chooseMethodMapByRange(String entity, int value, Long entityid, String modelid,
			String parent, DetailTypeEnum type) {
		Map<Long, Integer> templateMap = new HashMap<>();
		Long id = null;
		switch (value) {
		case 10:
			if (!isOrgRootMember(entityid, type)) {
				// For example, with entityid 5, putIfAbsent stores 5=0 and computeIfPresent then
				// turns it into 5=1.
				templateMap.putIfAbsent(entityid, 0);
				templateMap.computeIfPresent(entityid, (k, v) -> v.intValue() + 1);
			}
			break;
		case 20:
			for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 30:
			if (!isOrgRootMember(entityid, type)) {
				templateMap.putIfAbsent(entityid, 0);
				templateMap.computeIfPresent(entityid, (k, v) -> v.intValue() + 1);
			}
			for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 40:
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 50:
			if (!isOrgRootMember(entityid, type)) {
				templateMap.putIfAbsent(entityid, 0);
				templateMap.computeIfPresent(entityid, (k, v) -> v.intValue() + 1);
			}
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 60:
			for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			// Drops the member itself from the sibling counts, whatever count it reached.
			templateMap.remove(entityid);
			break;
		case 70:
			for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 90:
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid, Integer.valueOf(1))) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
			break;
		case 110:
			if (!isOrgRootMember(entityid, type)) {
				templateMap.putIfAbsent(entityid, 0);
				templateMap.computeIfPresent(entityid, (k, v) -> v.intValue() + 1);
			}
			for (DynamicObject mem : queryAllChild(entity, entityid, modelid, Integer.valueOf(0))) {
				id = Long.valueOf(mem.getLong("id"));
				templateMap.putIfAbsent(id, 0);
				templateMap.computeIfPresent(id, (k, v) -> v.intValue() + 1);
			}
		}
		return templateMap;
	}

	/**
	 * Number form backed by the in-memory tree and cached per thread under
	 * entity|scope|entityId|modelid|type, e.g. bcm_entitymembertree|20|5|7|TEMPLATEDIS. number and
	 * parent are not in the key, so a later call in the same thread that differs only in them gets
	 * the first call's set. The caller receives the cached instance itself, so changing it changes
	 * what later calls see.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> chooseMethodByRange4Number(String entity, int scope, Long entityId, String number,
			String modelid, String parent, DetailTypeEnum type) {
		String key = new StringBuilder().append(entity).append("|").append(scope).append("|").append(entityId)
				.append("|").append(modelid).append("|").append(type).toString();
		Set<String> resultList = (Set<String>) ThreadCache.get(key);
		if (resultList == null) {
			resultList = new HashSet<>();
			// The empty set is cached before it is filled and is then filled in place, so the
			// cache holds the finished result once this call returns.
			ThreadCache.put(key, resultList);
		} else {
			return resultList;
		}
		Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entity, modelid);
		IDNumberTreeNode treeNodeBuf = null;
		boolean addSelf = false;
		switch (scope) {
		case 10:
			addSelf = true;
			break;
		case 20:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
			}
			break;
		case 30:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
			}
			break;
		case 40:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
			}
			break;
		case 50:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
			}
			break;
		case 60:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
			}
			break;
		case 70:
			// Scope 70 adds the given number directly, without consulting the tree or the root
			// rule.
			resultList.add(number);
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
			}
			break;
		case 90:
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(2)));
			}
			break;
		case 110:
			addSelf = true;
			if ((treeNodeBuf = entityTree.get(entityId)) != null) {
				resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(1)));
			}
			break;
		}

		// Unlike the id variant, the root check runs even when the tree is empty, and modelid must
		// parse as a long here.
		if ((addSelf) && (!TreeStructureServiceHelper.isRootEntityNodeId(Long.parseLong(modelid), entityId, type))) {
			resultList.add(number);
		}
		return resultList;
	}

	/**
	 * Maps member numbers to base member ids, meaning copyfrom or the member's own id. Scopes 10,
	 * 50 and 110 add the member only if it is a leaf, scope 30 adds it regardless, and related
	 * members are kept only as leaves. Scope 110 adds no descendants, and an id that loads no row
	 * gives an empty map.
	 */
	public HashMap<String, Long> chooseMethodByRange4NumberDetail(String entity, int value, Long entityid,
			String modelid, String parent, DetailTypeEnum type) {
		HashMap<String, Long> hashMap = new HashMap<>();
		// copyfrom is loaded so getBaseMembId can resolve the base id of the member itself.
		String selectFields = "id, number, isleaf, copyfrom";
		DynamicObject doc = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, selectFields);
		if (doc != null) {
			String number = doc.getString("number");
			Long.valueOf(doc.getLong("id"));
			switch (value) {
			case 10:
				if (doc.getBoolean("isleaf"))
					hashMap.put(number, getBaseMembId(doc));
				break;
			case 20:
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				break;
			case 30:
				hashMap.put(number, getBaseMembId(doc));

				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				break;
			case 40:
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				break;
			case 50:
				if (doc.getBoolean("isleaf")) {
					hashMap.put(number, getBaseMembId(doc));
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				break;
			case 60:
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				// Removes the member by number after the sibling loop, because the sibling query
				// includes it.
				hashMap.remove(number);
				break;
			case 70:
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
						continue;
					}
				}
				break;
			case 90:
				// No isleaf check here: the query already filters on isleaf 1, and isleaf is not
				// among its loaded fields.
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, Integer.valueOf(1))) {
					hashMap.put(mem.getString("number"), getBaseMembId(mem));
				}
				break;
			case 110:
				if (doc.getBoolean("isleaf")) {
					hashMap.put(number, getBaseMembId(doc));
				}
				break;
			}

		}

		return hashMap;
	}

	/**
	 * Returns the id of the member this one was copied from, or its own id if it is not a copy.
	 */
	private Long getBaseMembId(DynamicObject dynaObj) {
		try {
			Long copyfrom = dynaObj.getLong("copyfrom.id");
			// A copyfrom of 0 counts as no copy; for example, copyfrom 0 with id 42 returns 42,
			// while copyfrom 17 returns 17.
			if ((copyfrom != null) && (copyfrom.longValue() != 0L)) {
				return copyfrom;
			}
			return Long.valueOf(dynaObj.getLong("id"));
		} catch (Throwable t) {
			log.error(new StringBuilder().append("--getBaseMembId--\n:").append(ThrowableHelper.toString(t)).toString());
		}
		return Long.valueOf(dynaObj.getLong("id"));
	}

	/**
	 * Number form with neither tree nor root checks. Scopes that include the member add
	 * selectMemberNumber as given, without loading it. Scope 60 drops the member by number after
	 * collecting its siblings, and unknown codes give an empty set.
	 */
	public Set<String> chooseMethodByRange(String entity, int rangeValue, Long selectMemberId, String selectMemberNumber,
			String modelid, String parent) {
		Set<String> memberNumberSet = new HashSet<>();
		switch (rangeValue) {
		case 10:
			memberNumberSet.add(selectMemberNumber);
			break;
		case 20:
			for (DynamicObject mem : queryDirectChild(entity, selectMemberId, parent)) {
				memberNumberSet.add(mem.getString("number"));
			}
			break;
		case 30:
			memberNumberSet.add(selectMemberNumber);

			for (DynamicObject mem : queryDirectChild(entity, selectMemberId, parent)) {
				memberNumberSet.add(mem.getString("number"));
			}
			break;
		case 40:
			for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid)) {
				memberNumberSet.add(mem.getString("number"));
			}
			break;
		case 50:
			for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid)) {
				memberNumberSet.add(mem.getString("number"));
			}
			memberNumberSet.add(selectMemberNumber);
			break;
		case 60:
			for (DynamicObject mem : queryAllBrothers(entity, selectMemberId, modelid, parent)) {
				memberNumberSet.add(mem.getString("number"));
			}
			memberNumberSet.remove(selectMemberNumber);
			break;
		case 70:
			for (DynamicObject mem : queryAllBrothers(entity, selectMemberId, modelid, parent)) {
				memberNumberSet.add(mem.getString("number"));
			}
			break;
		case 90:
			for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid, Integer.valueOf(1))) {
				memberNumberSet.add(mem.getString("number"));
			}
			break;

		case 110:
			for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid, Integer.valueOf(0))) {
				memberNumberSet.add(mem.getString("number"));
			}
			memberNumberSet.add(selectMemberNumber);
			break;
		}
		return memberNumberSet;
	}

	/**
	 * Only TEMPLATEDIS can yield true: the member counts as root when its row in the entity member
	 * tree has the entity dimension's number. The check always uses bcm_entitymembertree, whatever
	 * entity the caller is expanding.
	 */
	private boolean isOrgRootMember(Long entityid, DetailTypeEnum type) {
		if (DetailTypeEnum.TEMPLATEDIS == type) {
			QFilter filter = new QFilter("id", "=", entityid);
			QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
			return QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] { filter, filter2 });
		}
		return false;
	}

	/**
	 * For types other than TEMPLATEDIS this returns a new set holding all the given ids.
	 */
	private Set<Long> getNotOrgRootMember(Set<Long> entityIds, DetailTypeEnum type) {
		Set<Long> idSet = new HashSet<>();
		// Under TEMPLATEDIS, only ids that exist in the entity member tree with a number other
		// than the entity dimension's survive; ids with no row there are dropped as well.
		if (DetailTypeEnum.TEMPLATEDIS == type) {
			QFilter filter = new QFilter("id", "in", entityIds);
			QFilter filter2 = new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber());
			for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
					new QFilter[] { filter, filter2 }).values()) {
				idSet.add(Long.valueOf(dyn.getLong("id")));
			}
		} else {
			idSet.addAll(entityIds);
		}
		return idSet;
	}

	/**
	 * Removes only the first row with the id. Breaking right after the removal keeps the for-each
	 * loop from advancing its iterator again, which would throw ConcurrentModificationException.
	 */
	private void removeSelf(List<DynamicObject> result, Long id) {
		for (DynamicObject dot : result) {
			if (id.equals(Long.valueOf(dot.getLong("id")))) {
				result.remove(dot);
				break;
			}
		}
	}

	/**
	 * Turns the member-plus-descendants list into a tree starting at the row whose parent is
	 * rootId, then flattens it into result by scope: 40 all but the start, 50 all, 90 leaves only,
	 * 110 non-leaves only. Other scopes leave result unchanged.
	 */
	private void getMemberListByLevelAndDseq(List<DynamicObject> result, List<DynamicObject> dots, String rootId,
			int scope) {
		kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode root = new kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode(
				"root", null);
		root = getTree(dots, root, rootId);
		if (40 == scope) {
			scan(root, result);
			// Pre-order puts the start member first, so index 0 is the member itself. scan always
			// adds at least the start, so the list is never empty here.
			result.remove(0);
		} else if (50 == scope) {
			scan(root, result);
		} else if (90 == scope) {
			scanOnlyLeaf(root, result, true);
		} else if (110 == scope) {
			scanOnlyLeaf(root, result, false);
		}
	}

	/**
	 * Pre-order walk: each node comes before its children, and children follow the order they were
	 * attached, which is the order of the input list.
	 */
	private void scan(kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode b,
			List<DynamicObject> result) {
		result.add(b.getData());
		for (kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode child : b.getChildren())
			scan(child, result);
	}

	/**
	 * Leaf here means having no child in the loaded list. onlyLeaf true keeps childless nodes and
	 * false keeps nodes with children; the walk descends into every node either way.
	 */
	private void scanOnlyLeaf(kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode b,
			List<DynamicObject> result, boolean onlyLeaf) {
		if (onlyLeaf) {
			if (b.getChildren().isEmpty()) {
				result.add(b.getData());
			}
		} else if (!b.getChildren().isEmpty()) {
			result.add(b.getData());
		}
		for (kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode child : b.getChildren())
			scanOnlyLeaf(child, result, onlyLeaf);
	}

	/**
	 * Local tree node holding a loaded row and its id as a string; children keep the order in
	 * which they are attached.
	 */
	static class TreeNode {
		private String id;
		private kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode parent;
		private List<kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode> children = new ArrayList<>();
		private DynamicObject data;

		public TreeNode(String id, DynamicObject dot) {
			this.id = id;
			this.data = dot;
		}

		public String getId() {
			return this.id;
		}

		public kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode getParent() {
			return this.parent;
		}

		public void setParent(kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode parent) {
			this.parent = parent;
		}

		public List<kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode> getChildren() {
			return this.children;
		}

		/**
		 * Also points the child back at this node.
		 */
		public void addChild(kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode child) {
			this.children.add(child);
			child.setParent(this);
		}

		public DynamicObject getData() {
			return this.data;
		}
	}

	/**
	 * Builds a tree from flat rows with parent references, starting from a row whose parent id
	 * equals parentId or whose parent is empty. The given root comes back unchanged only when no
	 * row qualifies.
	 */
	public kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode getTree(
			List<DynamicObject> rootNodeList, kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode root,
			String parentId) {
		return getDimensionTreeRoot(false, rootNodeList, root, parentId);
	}

	/**
	 * With ishaveroot false, each row that qualifies as a start becomes a new top node and has its
	 * subtree built, and the last such node is returned. With it true, every row whose parent id
	 * equals the node's id becomes a child and is expanded recursively. Each node rescans the
	 * whole list, so n rows cost about n squared comparisons; ids are compared as strings.
	 */
	private kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode getDimensionTreeRoot(
			boolean ishaveroot, List<DynamicObject> rootNodeList,
			kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode parent, String parentId) {
		Iterator<DynamicObject> iter = rootNodeList.iterator();
		while (iter.hasNext()) {
			DynamicObject map = iter.next();
			if (!ishaveroot) {
				// A row with no parent also qualifies as a start, whatever parentId is.
				if ((map.getDynamicObject("parent") != null)
						&& (!map.getDynamicObject("parent").getString("id").equals(parentId)))
					continue;
				parent = new kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode(
						map.getString("id"), map);
				parent.setParent(null);
				getDimensionTreeRoot(true, rootNodeList, parent, parentId);
				continue;
			}
			if ((map.getDynamicObject("parent") != null)
					&& (map.getDynamicObject("parent").getString("id").equals(parent.getId()))) {
				kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode child = new kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic.TreeNode(
						map.getString("id"), map);
				child.setParent(parent);
				parent.addChild(child);
				getDimensionTreeRoot(true, rootNodeList, child, parentId);
			}
		}

		return parent;
	}

	/**
	 * Fields read for defined property values by getDefinedPropertyDynObjectByIds; as a static
	 * final field it is set at class initialization, before any instance method runs.
	 */
	private static final String[] selectFields2 = { "propertyid", "propertyid.name", "propertyid.number",
			"propertyid.propertyn" };
}
