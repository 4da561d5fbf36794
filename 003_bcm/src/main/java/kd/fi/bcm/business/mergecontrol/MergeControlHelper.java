/*
 * Answers merge-control questions for a consolidation model: whether an organization is merged
 * into its parent, where its merge data comes from, and which organizations below a node are
 * excluded from merging. Most lookups read the parent/child rows in bcm_mergestructinfo and fill
 * in missing rows from the entity tree, where a child under a label-storage parent counts as not
 * merged. Results are cached either per thread (ThreadCache) or in the global cache, keyed by
 * model, scenario, year and period. saveMergeDataSet is the one writer: it replaces
 * merge-data-source rows and marks the affected organizations and their parent chains for a status
 * update. Merge and calculate runs are passed on to MergeControlService, which checks each one
 * before running it.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.sql.MDDataChecker;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class MergeControlHelper {

	/**
	 * Shared singleton that checks and starts merge and calculate runs for execMerge and
	 * execCalculate.
	 */
	private static final MergeControlService mergeService = MergeControlService.getInstance();

	/**
	 * Shared singleton that answers quote-scenario and versioned-organization queries.
	 */
	private static final MergeEntityService meService = MergeEntityService.getInstance();

	/**
	 * 判断否引用场景
	 * @param modelId
	 * @param scenarioId
	 * @return
	 */
	public static boolean isQuoteScene(Long modelId, Long scenarioId) {
		return meService.isQuoteScene(modelId, scenarioId);
	}
	
	/**
	 * 判断引用锁定场景
	 * @param modelId
	 * @param scenarioId
	 * @param orgId
	 * @return
	 */
	public static boolean isQuoteLocked(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		// Locked only when the scenario is a quote scenario and the organization is not in the
		// versioned set for that year and period.
		return meService.isQuoteScene(modelId, scenarioId) && !isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
	}
	
	public static boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		// An organization missing from the entity tree is reported as versioned, so isQuoteLocked
		// treats it as not locked.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if(IDNumberTreeNode.NotFoundTreeNode == orgNode) {
			return true;
		}
		Set<String> versionedOrgs = getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
		// With no versioned organizations for the period, no organization counts as versioned.
		if(versionedOrgs.isEmpty()) {
			return false;
		}
		return versionedOrgs.contains(orgNode.getNumber());
	}
	
	public static Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		// The set is loaded once per packKey(model, scenario, year, period) and then served from
		// the common cache.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(meService.packKey(modelId, scenarioId, yearId, periodId), 
				()->meService.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId));
		
	}

	/**
	 * 根据组织节点获取所有子节点的MC数据列表
	 * @param modelId
	 * @param scenarioId
	 * @param yearNum
	 * @param periodId
	 * @param parentId
	 * @return
	 */
	public static Map<String, Boolean> getCancelMergeDataByUnitOrg(Object modelId, Object scenarioId, String yearNum, Object periodId, Object parentId){

		// The parent's own storage type is read, plus the storage type of the member it was copied
		// from, so that a share node can be judged by its source.
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(parentId),"bcm_entitymembertree",
				"number,storagetype,copyfrom.storagetype");
		String parentNumber = parent.getString("number");
		Map<String,Boolean> isMerge = new HashMap<>(16);
		QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
		qf.add("scenario", "=", LongUtil.toLong(scenarioId));
		qf.add("year.number", "=", yearNum);
		qf.add("period", "=", LongUtil.toLong(periodId));
		// Matches rows by the parent's number and the year's number, not by their ids.
		qf.add("orgpnumber","=", parentNumber);
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber, ismerge", qf.toArray());
		// Rows for this parent are used as they are; defaults apply only when the parent has no
		// rows at all, so a parent with some rows never gets defaults for its other children.
		if(data.isEmpty()){
			String parentStoragetype = parent.getString("storagetype");
			// A share node has no storage type of its own that matters here, so the type of the
			// member it was copied from is used instead.
			if (parentStoragetype.equals(StorageTypeEnum.SHARE.getOIndex())){
				parentStoragetype = parent.getString("copyfrom.storagetype");
			}
			boolean isLabel = parentStoragetype.equals(StorageTypeEnum.LABEL.getOIndex());
			List<IDNumberTreeNode> children = MemberReader.findEntityMemberById(LongUtil.toLong(modelId), LongUtil.toLong(parentId)).getChildren();
			for (IDNumberTreeNode o : children) {
				// Children of a label parent default to not merged, and every other child defaults
				// to merged.
				isMerge.put(o.getNumber(),!isLabel);
			}
		}else {
			data.forEach(d->{
				Boolean b = isMerge.put(d.getString("orgnumber"), d.getBoolean("ismerge"));
			});
		}
		return isMerge;
	}

	/**
	 * 查询模型所有的不合并节点数据
	 * @param modelId 模型id
	 * @param scenarioId 场景
	 * @param yearId 年
	 * @param periodId 期间
	 * @return key-不合并的组织号码, value(p1-不合并的组织号码, p2-不合并的组织父节点号码)
	 */
	public static HashMultimap<String,Pair<String,String>> getCancelMergeDataByModel(long modelId ,long scenarioId ,long yearId,long periodId){
		// The key is built from the model, scenario, year and period, so each period has its own
		// cached multimap.
		String cacheKey = Joiner.on("|").join("notmerg-",modelId,scenarioId,yearId,periodId);
		return GlobalCacheServiceHelper.getOrLoadNode(cacheKey,() -> {
			HashMultimap<String,Pair<String,String>> notMergeMap = HashMultimap.create();
			QFBuilder qf = new QFBuilder();
			qf.add("model","=",modelId);
			qf.add("scenario","=",scenarioId);
			qf.add("year","=",yearId);
			qf.add("period","=",periodId);
			DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo",
					"orgnumber,orgpnumber, ismerge", qf.toArray());

			// Holds "parent_child" strings for every row marked as merged, so the label-node pass
			// below can tell which children already have an explicit merge row.
			Set<String> mergeSet = new HashSet<>();
			data.forEach(d->{
				if(d.getBoolean("ismerge")){
					mergeSet.add(d.getString("orgpnumber")+"_"+d.getString("orgnumber"));
				}else {
					//(key-不合并的组织号码,orgnumber-不合并的组织号码,orgpnumber-不合并的组织父节点)
					notMergeMap.put(d.getString("orgnumber"),Pair.onePair(d.getString("orgnumber"),d.getString("orgpnumber")));
				}
			});

			// 对mc表没有数据的数据,补充为不合并
			MemberReader.findMemberByConsumer(MemberReader.findModelNumberById(modelId), PresetConstant.ENTITY_DIM, node -> {
				// The root member "Entity" is skipped, and only label-storage nodes add default
				// not-merge entries.
				if(IDNumberTreeNode.NotFoundTreeNode !=node && !"Entity".equals(node.getNumber())){
					// 标签节点下未设置为合并的子节点
					if (node.getStorageType() == StorageTypeEnum.LABEL ){
						node.getChildren().forEach(c->{
							// A child of a label node is treated as not merged unless its
							// getVirtualEntityForSearch value is found among the merged
							// "parent_child" strings.
							if(!mergeSet.contains(c.getVirtualEntityForSearch())){
								notMergeMap.put(c.getNumber(),Pair.onePair(c.getNumber(),c.getParent().getNumber()));
							}
						});
					}
				}
			});
			return notMergeMap;
		});
	}

	/**
	 * Processes whose data on a "parent_child" entity is only valid when that relation is merged;
	 * isValidateMDData uses this set.
	 */
	static final Set<String> NOT_MERGE_PROCESSES = Sets.newHashSet("CCTotal", "CC", "PRPT", "ARPT");

	/**
	 * Checks whether a data row may be kept given its process, entity and year. Values from the
	 * checker take priority over the row's own values.
	 */
	public static boolean isValidateMDData(String modelNum, Row row, MDDataChecker checker) {
		String process = checker.getOrDefault(PresetConstant.PROCESS_DIM, row.getString(PresetConstant.PROCESS_DIM));
		String entity = checker.getOrDefault(PresetConstant.ENTITY_DIM, row.getString(PresetConstant.ENTITY_DIM));
		String fy = checker.getOrDefault(PresetConstant.FY_DIM, row.getString(PresetConstant.FY_DIM));
		// If the process, entity or year is empty, the row is accepted without further checks.
		if (!StringUtils.isEmpty(process) && (!StringUtils.isEmpty(entity)) && (!StringUtils.isEmpty(fy))) {
			// A relation process must pair with a "parent_child" entity and any other process with
			// a plain entity; any other combination is rejected. For example, a relation process
			// with entity "A" returns false.
			if((OrgRelaProcessMembPool.isRelaProcess(process)&&entity.contains("_")) || !OrgRelaProcessMembPool.isRelaProcess(process)&&!entity.contains("_")){
				if(!NOT_MERGE_PROCESSES.contains(process)){
					return true;
				}else if(!entity.contains("_")){
					return true;
				}else{
					String period = checker.getOrDefault(PresetConstant.PERIOD_DIM, row.getString(PresetConstant.PERIOD_DIM));
					String scene = checker.getOrDefault(PresetConstant.SCENE_DIM, row.getString(PresetConstant.SCENE_DIM));
					// The model, year, period and scenario ids are cached per thread by number, so
					// a batch of rows resolves each member once.
					long modelId = ThreadCache.get("mid:"+modelNum,()->MemberReader.findModelIdByNum(modelNum));
					long fyId = ThreadCache.get("fyid:"+fy,()->MemberReader.findFyMemberByNum(modelNum,fy).getId());
					long periodId = ThreadCache.get("periodid:"+period,()->MemberReader.findPeriodMemberByNum(modelNum,period).getId());
					long sceneId = ThreadCache.get("sceneid:"+scene,()->MemberReader.findScenaMemberByNum(modelNum,scene).getId());
					// Builds the set of "parent_child" strings for relations that are not merged,
					// from getCancelMergeDataByModel. Each pair p1=child, p2=parent becomes
					// "p2_p1", for example parent "P" and child "C" give "P_C".
					Set<String> notMergeOrgs = ThreadCache.get(Joiner.on("|").join("nomerge-set",modelNum,fy,period,scene),()->{
						Set<String> set = new HashSet<>(10);
						MergeControlHelper.getCancelMergeDataByModel(modelId,sceneId,fyId,periodId).asMap().values().forEach(pl->{
							pl.forEach(p->{
								set.add(Joiner.on("_").join(p.p2,p.p1));
							});
						});
						return set;
					});
					// A row in a NOT_MERGE_PROCESSES process is valid only when its parent_child
					// relation is not in the not-merge set.
					return !notMergeOrgs.contains(entity);
				}
			}
			return false;
		} else {
			return true;
		}
	}
	

	/**
	 * 判断主体是否为不合并
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 */
	public static boolean isCancelMerge(Long modelId ,Long scenarioId ,Long yearId,Long periodId,Long orgId){
		// Passes false so the table holds both merged and not-merged rows and a missing cell
		// really means no row.
		Table<String,String,Boolean> table = getAllMerge(modelId, scenarioId, yearId, periodId, false);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		Boolean isMerge = table.get(orgNode.getParent().getNumber(), orgNode.getNumber());
		// Without a row, the relation counts as not merged exactly when the parent's base node is
		// label storage. A missing parent with no row gives false.
		if (isMerge == null && orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
			StorageTypeEnum parentStorage = orgNode.getParent().getBaseTreeNode().getStorageType();
			return parentStorage == StorageTypeEnum.LABEL;
		}
		// An explicit FALSE row means not merged, and a TRUE row means merged.
		return Boolean.FALSE.equals(isMerge);
	}
	
	/**
	 * 获取MC数据
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param parentId
	 * @return
	 */
	public static Map<String, Boolean> getMergeMapByUnitOrg(Long modelId ,Long scenarioId ,Long yearId,Long periodId,Long parentId) {
		IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(LongUtil.toLong(modelId), LongUtil.toLong(parentId));
		String parentNumber = parentNode.getNumber();
		Table<String,String,Boolean> table = getAllMerge(modelId, scenarioId, yearId, periodId, false);
		// The row for the parent number comes from the globally cached table, so it is not created
		// here and may be null.
		Map<String,Boolean> mcMap = table.rowMap().get(parentNumber);
		if(mcMap == null) {
			mcMap = new HashMap<>(16);
		}
		// An empty row only happens through the new map above, so defaults are added only for
		// parents with no rows at all.
		if(mcMap.isEmpty()) {
			StorageTypeEnum parentStorage = parentNode.getBaseTreeNode().getStorageType();
			boolean isLabel = parentStorage == StorageTypeEnum.LABEL;
			// 没有MC数据时，按父节点存储类型给子节点默认值
			List<IDNumberTreeNode> children = parentNode.getChildren();
			for (IDNumberTreeNode o : children) {
				// Children of a label parent default to false (not merged), and all other children
				// default to true.
				mcMap.put(o.getNumber(),!isLabel);
			}
		}
		
		return mcMap;
	}
	
	public static Map<String, MergeDataSourceEnum> getMergeSource(Object modelId, Object scenarioId, Object yearId, Object periodId,
			Set<String> orgNums) {
		// Members are matched by their base node ids, so a share node and its base node read the
		// same setting.
		Set<Long> ids = new HashSet<>(orgNums.size());
		Map<String,MergeDataSourceEnum> result = new HashMap<>(orgNums.size());
		for(String orgNum : orgNums) {
			IDNumberTreeNode node = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum);
			ids.add(node.getBaseTreeNode().getId());
			// Every requested number starts as SIRpt, so numbers without a stored setting keep
			// that default.
			result.put(orgNum, MergeDataSourceEnum.SIRpt);
		}
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.add("scenario", "=", scenarioId).add("year", "=", yearId).add("period", "=", periodId).add("org", "in", ids);
		BusinessDataServiceHelper.loadFromCache("bcm_mergesetentity","org.number, mergedatasource", qf.toArray()).values()
			.forEach(e->result.put(e.getString("org.number"), MergeDataSourceEnum.getValueByIndex(e.getString("mergedatasource"))));
		return result;
	}
	
	/**
	 * 获取主体合并数据来源
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 */
	public static MergeDataSourceEnum getMergeSource(Object modelId, Object scenarioId, Object yearId, Object periodId,
			Object orgId) {
		IDNumberTreeNode node = MemberReader.findEntityMemberById(LongUtil.toLong(modelId), LongUtil.toLong(orgId));
		// The lookup uses the base node id, because saveMergeDataSet stores settings under base
		// member ids.
		long baseId = node.getBaseTreeNode().getId();
		Map<Long, String> mdsMap = geAllMergeDs(modelId, scenarioId, yearId, periodId);
		String mds = mdsMap.get(baseId);
		// A missing or blank stored value falls back to SIRpt.
		if(!StringUtils.isBlank(mds)) {
			return MergeDataSourceEnum.getValueByIndex(mds);
		}
		
		return MergeDataSourceEnum.SIRpt;
	}
	
	/**
	 * 保存合并数据来源设置
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param data
	 */
	public static Object[] saveMergeDataSet(long modelId, long scenarioId, long yearId, long periodId, Map<Long, String> data) {
		if (data.isEmpty()) {
			return new Object[0];
		}

		// Input keys may be share-node ids, so they are mapped to base member ids first. Keys that
		// map to the same base id collapse into one entry, and the value written last wins.
		Map<Long, Long> source2tarOrgId = TreeStructureServiceHelper.getEntityBaseMemberIds(data.keySet());
		Map<Long, String> newData = new HashMap<>(data.size());
		data.forEach((k, v) -> {
			String s = newData.put(source2tarOrgId.get(k), v);
		});
		data = newData;

		// 查询参数维度都一致的，已经设置过合并数据来源的数据
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId);
		QFBuilder qfHas = new QFBuilder();
		qfHas.add(qf).add("org", "in", data.keySet());
		Map<Object, DynamicObject> hasSetData = BusinessDataServiceHelper.loadFromCache("bcm_mergesetentity", "org.id, mergedatasource", qfHas.toArray());
		Map<Long, String> orgIdMergeSet = new HashMap<>();
		hasSetData.values().forEach(d -> {
			String s = orgIdMergeSet.put(d.getLong("org.id"), d.getString("mergedatasource"));
		});

		// 保留没有更改的节点，更改过的节点一定要更新状态
		List<Long> changedOrgIds = new ArrayList<>();
		// 未设置过且来源为单体报表的主体
		List<Long> noInitMcStatus = new ArrayList<>();
		for(Map.Entry<Long, String> entry : data.entrySet()) {
			Long key = entry.getKey();
			String value = entry.getValue();
			// An org counts as changed when it has no stored source or its stored source differs,
			// for example stored SIRpt and requested a different index.
			if(orgIdMergeSet.get(key) == null || !orgIdMergeSet.get(key).equals(value)) {
				changedOrgIds.add(key);
			}
			// Orgs with no stored setting that are set to SIRpt get a new row, but their parent
			// chain is not marked for a status update.
			if (!orgIdMergeSet.containsKey(key) && MergeDataSourceEnum.SIRpt.getIndex().equals(value)){
				noInitMcStatus.add(key);
			}

		}
		if(CollectionUtils.isEmpty(changedOrgIds)) {
			return new Object[0];
		}

		// 查询变更主体的长编码，用于更新其父级链路的状态
		QFBuilder qfd = new QFBuilder("id", "in", changedOrgIds);
		Map<Object, DynamicObject> orgDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, longnumber", qfd.toArray());
		//找出作为其他变更主体上级的节点
		Set<String> filterOut = new HashSet<>();
		for (DynamicObject di : orgDys.values()) {
			String longNumberi = di.getString("longnumber");
			if (filterOut.contains(longNumberi)) {
				continue;
			}
			if (noInitMcStatus.contains(di.getLong("id"))) {
				continue;
			}
			for (DynamicObject dj : orgDys.values()) {
				String longNumberj = dj.getString("longnumber");
				if (!filterOut.contains(longNumberj) && !longNumberi.equals(longNumberj)
						&& !noInitMcStatus.contains(dj.getLong("id"))) {
					// j是否为i的上级节点
					if (longNumberi.startsWith(longNumberj) && longNumberi.replace(longNumberj, "").startsWith("!")) {
						filterOut.add(longNumberj);
					}
				}
			}
		}

		List<DynamicObject> mergeDataSets = new ArrayList<>(changedOrgIds.size());
		long userId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		// 用于标记需要更新状态的主体
		Set<Long> orgIds = new HashSet<>(changedOrgIds);
		for(Long orgId : changedOrgIds) {
			DynamicObject mergeDataSet = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
			mergeDataSet.set("model", modelId);
			mergeDataSet.set("scenario", scenarioId);
			mergeDataSet.set("year", yearId);
			mergeDataSet.set("period", periodId);
			mergeDataSet.set("org", orgId);
			mergeDataSet.set("mergedatasource", data.get(orgId));
			mergeDataSet.set("modifier", userId);
			mergeDataSet.set("modifytime", now);
			mergeDataSets.add(mergeDataSet);
			
			// 非其他变更主体的上级时，获取该节点的父级链路
			DynamicObject dy = orgDys.get(orgId);
			// Orgs without a tree row, orgs whose chain is already covered by a changed
			// descendant, and new SIRpt settings add no ancestors.
			if(dy == null || filterOut.contains(dy.getString("longnumber")) || noInitMcStatus.contains(orgId)) {
				continue;
			}
			DynamicObjectCollection orgs = getOrgParents(modelId, dy.getString("longnumber"), true);
			orgIds.addAll(orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
		}

		// Statuses are updated before the old rows are replaced, using the changed orgs plus their
		// collected ancestors.
		MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, yearId, periodId, orgIds);
		
		// Stored rows for the changed orgs are deleted and then saved fresh, so each org keeps one
		// row per period.
		DeleteServiceHelper.delete("bcm_mergesetentity", new QFBuilder().add(qf).add("org", "in", changedOrgIds).toArray());
		return SaveServiceHelper.save(mergeDataSets.toArray(new DynamicObject[0]));
	}

	/**
	 * Builds every ancestor long number from a "!"-separated long number and queries those
	 * members, leaving out the root "Entity". For "Entity!A!B!C" the loop yields "Entity!A" and
	 * "Entity!A!B", and isInclude adds "Entity!A!B!C" itself.
	 */
	public static DynamicObjectCollection getOrgParents(long modelId, String longnumber, boolean isInclude) {
		String[] orgNumbers = longnumber.split("!");
		List<String> list = new ArrayList<>(orgNumbers.length);
		String tmpStr = orgNumbers[0];
		// Starting at index 1 and stopping before the last segment skips the root and the node
		// itself. A two-segment long number such as "Entity!A" yields no ancestors.
		for (int i = 1; i < orgNumbers.length - 1; i++) {
			tmpStr = tmpStr.concat("!").concat(orgNumbers[i]);
			list.add(tmpStr);
		}
		if (isInclude) {
			list.add(longnumber);
		}
		QFilter qcs = new QFilter("model", "=", modelId);
		qcs.and("longnumber", "in", list.toArray());
		qcs.and("longnumber", "!=", "Entity");
		return QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,level", new QFilter[]{qcs});
	}
	
	public static List<String> getMergeAccounts(Object modelId) {
		// Returns a new list around the cached one, so callers can change the result without
		// affecting the cache.
		return new ArrayList<>(GlobalCacheServiceHelper.getOrLoadNode("mergeAcct#" + modelId, () -> {
			List<String> storageTypes = new ArrayList<>(2);
			storageTypes.add(StorageTypeEnum.STORAGE.index);
			storageTypes.add(StorageTypeEnum.UNSHARE.index);
			QFilter qfilter = new QFilter("model", "=", modelId);
			qfilter.and("isparticipmerge", "=", Boolean.TRUE);
			// Only accounts that take part in merging and have STORAGE or UNSHARE storage type are
			// included.
			qfilter.and("storagetype", "in", storageTypes);
			DynamicObjectCollection mergeAccounts = QueryServiceHelper.query("bcm_accountmembertree", "number",
					new QFilter[] { qfilter });
			List<String> accountList = new ArrayList<>(mergeAccounts.size());
			mergeAccounts.forEach(m->{
				accountList.add(m.getString("number"));
			});
			return accountList;
		}));
	}
	public static List<String> getDefaultHandleChangeType(long modelId) {
		// Cached per model. Lists numbers of change-type members flagged ismerge, and returns a
		// copy so the cached list is not exposed.
		List<String> numbers = GlobalCacheServiceHelper.getOrLoadNode("getDefaultHandleChangeType-"+ modelId, ()->{
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", modelId);
			qf.add("ismerge","=",true);
			DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_changetypemembertree","number",qf.toArray());
			return dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toList());
		});
		return new ArrayList<>(numbers);
	}
	/**
	 * Maps org id to merge data source index for one period, cached in the global cache.
	 * getMergeSource reads it by base node id.
	 */
	public static Map<Long, String> geAllMergeDs(Object modelId, Object scenarioId, Object yearId, Object periodId) {
		return GlobalCacheServiceHelper.getOrLoadNode("getAllMergeDs" + modelId + scenarioId + yearId + periodId, () -> {
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add("scenario", "=", scenarioId).add("year", "=", yearId).add("period", "=", periodId);
			DynamicObjectCollection mdsColl = QueryServiceHelper.query("bcm_mergesetentity", "org,mergedatasource", qf.toArray());
			Map<Long, String> mdsMap = new HashMap<>(mdsColl.size());
			mdsColl.forEach(m->{
				String s = mdsMap.put(m.getLong("org"), m.getString("mergedatasource"));
			});
			return mdsMap;
		});
	}
	
	
	/**
	 * Convenience overload that loads only the not-merged relations.
	 */
	public static Table<String, String, Boolean> getAllMerge(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		return getAllMerge(modelId, scenarioId, yearId, periodId, true);
	}
	/**
	 * 获取所有合并关系，key1:父编码，key2:子编码，value：是否合并
	 * @param isIgnoreMerge 为true时只查询不合并的关系
	 * @return
	 */
	public static Table<String, String, Boolean> getAllMerge(Long modelId, Long scenarioId, Long yearId, Long periodId,
			boolean isIgnoreMerge) {
		// The flag is part of the cache key, so the filtered table and the full table are cached
		// separately.
		return GlobalCacheServiceHelper.getOrLoadNode("getAllMerge" + isIgnoreMerge + modelId + scenarioId + yearId + periodId, () -> {
			QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId)
					.and("year", "=", yearId).and("period", "=", periodId);
			if(isIgnoreMerge) {
				qf.and("ismerge", "=", false);
			}
			DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qf.toArray());
			Table<String, String, Boolean> table = HashBasedTable.create();
			for(DynamicObject dyn : dynColl) {
				// Row key is the parent number and column key the child number, for example
				// table.get("P","C") gives the flag for P to C.
				table.put(dyn.getString("orgpnumber"), dyn.getString("orgnumber"), dyn.getBoolean("ismerge"));
			}
			return table;
		});
	}


	/**
	 * 根据组织长编码, 获取其下不合并的组织编码集合，包括不合并组织的子节点
	 * @param modelId
	 * @param scenarioId
	 * @param orgLongNumber
	 * @return
	 */
	public static Set<String> getNoMergeOrgWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgLongNumber) {

		// Cached per thread for the model, scenario, year, period and long number. A null long
		// number yields an empty set.
		return ThreadCache.get(modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber,() -> {

            Set<String> notMergeOrgNumSet = new HashSet<>(16);
            if (orgLongNumber != null) {
				QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
				// Selects every descendant below the node through the "!%" prefix, excluding
				// members with status "A".
				orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());

                //将不显示的版本的节点过滤掉
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgCollection);
                // 过滤后仍显示的组织id
                Set<Long> orgIdVersionSet = orgCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection noMergeOrgList = OrgServiceHelper.getNoMergeOrgList(orgCollection, modelId, scenarioId, yearId, periodId);
                Set<Long> noMergeOrgIdSet = noMergeOrgList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                // Visible descendants of not-merged orgs, used below to judge duplicated numbers.
                Set<Long> noMergeChildrenOrgId = new HashSet<>(16);
                for (Long orgId : noMergeOrgIdSet) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		    if(!orgNode.isLeaf()) {
                        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                        for (IDNumberTreeNode child : allChildren) {
                            if (orgIdVersionSet.contains(child.getId())) {
                                noMergeChildrenOrgId.add(child.getId());
                            }
                        }
                    }
                }
                Set<String> noMergeOrgNumberSet = noMergeOrgList.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
                Set<String> mergeOrgNumberSet = new HashSet<>(16);
                // Numbers held by more than one member (shared copies) need a check, because one
                // copy may merge while another does not.
                Map<String, List<DynamicObject>> orgNumGroupMap = orgCollection.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
                for (Map.Entry<String, List<DynamicObject>> entry : orgNumGroupMap.entrySet()) {
                    String key = entry.getKey();
                    List<DynamicObject> value = entry.getValue();
                    if (value.size() > 1) {
                        Set<Long> commonNumberOrgId = value.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                        if (noMergeOrgNumberSet.contains(key)) {
                            commonNumberOrgId.removeAll(noMergeOrgIdSet);
                            // If a copy of a not-merged number is itself not in the not-merge
                            // list, all rows with that number are dropped from the list, since
                            // that number still has a merge path.
                            if (!commonNumberOrgId.isEmpty()) {
                                noMergeOrgList.removeAll(value);
                            }
                        } else {
                            commonNumberOrgId.removeAll(noMergeChildrenOrgId);
                            // If a copy of an otherwise merged number lies outside every
                            // not-merged subtree, the number is kept as merged. For example, X
                            // under not-merged P (id 1) and under merging Q (id 2) leaves {2}, so
                            // X is not excluded.
                            if (!commonNumberOrgId.isEmpty()) {
                                mergeOrgNumberSet.add(key);
                            }
                        }
                    }
                }
                // The result holds the numbers of the remaining not-merged orgs plus their visible
                // descendants, minus numbers that still merge through another copy.
                for (DynamicObject org : noMergeOrgList) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
                    notMergeOrgNumSet.add(orgNode.getNumber());
                    // 不合并主体的子节点处理
					if (!orgNode.isLeaf()) {
						List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
						for (IDNumberTreeNode child : allChildren) {
							// 编码重复的共享组织，仍有合并路径的不计入不合并
							if (orgIdVersionSet.contains(child.getId()) && !mergeOrgNumberSet.contains(child.getNumber())) {
								notMergeOrgNumSet.add(child.getNumber());
							}
						}
					}
                }
            }
            return notMergeOrgNumSet;
        });
    }


	/**
	 * 不包含子节点
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static Set<String> getNoMergeByNumber( Long modelId, Long scenarioId, Long yearId, Long periodId) {
		// Not cached. Returns every not-merged relation for the period as "parent!child".
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("year", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("ismerge", "=", "0");
		DynamicObjectCollection mergeColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber", qfBuilder.toArray());
		Set<String> numSet = new HashSet<>(mergeColl.size());
		for(DynamicObject dyn : mergeColl) {
			// 以 父编码!子编码 的形式返回
			numSet.add(dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber"));
		}
		return numSet;
	}


	/**
	 * 返回组织的合并状态，key: 父编码!子编码
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumbers
	 * @return
	 */
	public static Map<String, Boolean> getOrgsIsMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
		// A given list of numbers is answered directly without caching. Only the all-org request
		// is cached globally.
		if(orgNumbers != null) {
			return getOrgsIsMergeImlp(modelId, scenarioId, yearId, periodId, orgNumbers);
		}

		String cacheKey = Joiner.on("|").join("orgsIsMerge-", modelId, scenarioId, yearId, periodId);
		return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
			return getOrgsIsMergeImlp(modelId, scenarioId, yearId, periodId, null);
		});
	}

	/**
	 * 返回组织的合并状态，key: 父编码!子编码
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumbers 为null时取全部主体
	 * @return
	 */
	private static Map<String, Boolean> getOrgsIsMergeImlp(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
		boolean isAllOrg = false;
		if (orgNumbers == null) {
			isAllOrg = true;
			// For all orgs, the root, share-storage members and exchange-rate members are left
			// out.
			QFBuilder qfilter = new QFBuilder("model", "=", modelId).add("number", "!=", "Entity");
			qfilter.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
			qfilter.add("isexchangerate", "=", "0");
			orgNumbers = QueryServiceHelper.query("bcm_entitymembertree", "number", qfilter.toArray()).stream()
					.map(org -> org.getString("number")).collect(Collectors.toList());
		}

		// Stored rows are keyed "parent!child" with their stored flag.
		QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId)
				.and("orgnumber", "in", orgNumbers);
		HashMap<String, Boolean> map = new HashMap<>(16);
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_mergestructinfo","orgnumber,orgpnumber,ismerge",qf.toArray());
		query.forEach(dyn -> {
			Boolean b = map.put(dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber"), dyn.getBoolean("ismerge"));
		});

		// 补齐缺的数据
		QFBuilder qfd = new QFBuilder("model", "=", modelId).add("number", "in", orgNumbers).and("status", "!=", "A");
		// Entity rows for the same numbers are loaded to fill in relations that have no stored
		// row.
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number,parent.storagetype", qfd.toArray());

		//将不显示的版本的节点过滤掉
		if (isAllOrg) {
			String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
			FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
			EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);
		}

		Map<String, String> orgParent4Storage = new HashMap<>(orgs.size());
		orgs.forEach(o -> {
			String orgNumber = o.getString("number");
			String parentNumber = o.getString("parent.number");
			String parentStorageType = o.getString("parent.storagetype");
			// Relations under share-storage parents and the root member are not filled in.
			if (!"Entity".equals(orgNumber) && !StorageTypeEnum.SHARE.getOIndex().equals(parentStorageType)) {
				orgParent4Storage.put(parentNumber + "!" + orgNumber, parentStorageType);
			}
		});
		orgParent4Storage.forEach((k, v) -> {
			// A relation without a stored row becomes FALSE only when its parent is label storage.
			// Other missing relations stay absent from the map.
			if (StorageTypeEnum.LABEL.getOIndex().equals(v) && !map.containsKey(k)) {
				map.put(k, Boolean.FALSE);
			}
		});
		return map;
	}

	public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
		// The full merge starts only if the check succeeds. When the check fails, the failed
		// result is returned unchanged.
		ResultBox result = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
		if (result.isSuccess()) {
			Long mergeProgressId = mergeService.execAllMerge(fixedItem,condition);
			// The progress id is put on the result only when the service returns one.
			if(mergeProgressId != null) {
				result.setData(mergeProgressId);
			}
		}
		return result;
	}
	
	public static ResultBox execCalculate(FixedItem fixedItem, MergeCondition condition) {
		// Calculation runs only after a successful check, and the result carries no data.
		ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
		if (result.isSuccess()){
			mergeService.executeCalculate(fixedItem, condition);
		}
		return result;
	}

	/**
	 * Returns the adjustment and elimination processes in groups. A CM02 model has a single EJE
	 * group, and other models get EJE together with the detailed E* processes in one group.
	 */
	public static List<List<String>> getUnitElimProcesses(long modelId) {
		List<List<String>> elimProcess = new ArrayList<>(16);
		elimProcess.add(Collections.singletonList("ADJ"));
		elimProcess.add(Collections.singletonList("CADJ"));
		if (DimensionServiceHelper.isCM02Model(modelId)) {
			elimProcess.add(Collections.singletonList("EJE"));
		} else {
			elimProcess.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
		}
		elimProcess.add(Collections.singletonList("CCADJ"));
		elimProcess.add(Arrays.asList("DADJ", "DEJE"));
		return elimProcess;
	}

    /**
     * Flat list of unit-level processes. A CM02 model adds only EJE, and other models add the five
     * detailed E* processes without EJE.
     */
    public static List<String> getUnitProcess(long modelId) {
        List<String> adjProcess = new ArrayList<>(16);
        adjProcess.add("ADJ");
        adjProcess.add("CADJ");
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            adjProcess.add("EJE");
        } else {
            adjProcess.addAll(Arrays.asList("EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        adjProcess.add("CCADJ");
        return adjProcess;
    }

	public static List<Pair<String, String>> getNoMergeOrgListWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgLongNumber) {
		// Cached per thread under its own key prefix for the model, scenario, year, period and
		// long number.
		return ThreadCache.get("setICMemeberBackgroundColor:" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber,() -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model","=",modelId);
            qfBuilder.add("scenario","=",scenarioId);
            qfBuilder.add("year","=",yearId);
            qfBuilder.add("period","=",periodId);
            // Only not-merged relations are read.
            qfBuilder.add("ismerge","in","0");
			// 编码到长编码的映射
			HashMultimap<String,String> num2Longnumbers = HashMultimap.create();
            if (orgLongNumber != null) {
				QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
				orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());

                //将不显示的版本的节点过滤掉
                String versionNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, versionNumber, periodId);
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam,orgCollection);

                Set<String> allChildrenNumber = orgCollection.stream().map(r -> r.getString("number")).collect(Collectors.toSet());

                for (DynamicObject obj : orgCollection)
                    num2Longnumbers.put(obj.getString("number"), obj.getString("longnumber"));

                // Restricts the relation query to numbers found below the node. If none are found,
                // the query is left unrestricted.
                if (!allChildrenNumber.isEmpty()) {
					qfBuilder.add("orgnumber", "in", allChildrenNumber);
                }
            }

            DynamicObjectCollection notMergeOrgINfo = QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber", qfBuilder.toArray());
			List<Pair<String,String>> notMergeOrgNums = new ArrayList<>(16);
            Set<String> longnumbers = new HashSet<>(16);
			String modelNumber = MemberReader.findModelNumberById(modelId);
            for (DynamicObject org : notMergeOrgINfo) {
                String orgNumber = org.getString("orgnumber");
                String orgPnumber = org.getString("orgpnumber");
				// With a null long number the multimap stays empty, so no relation is expanded and
				// the result is empty.
				Set<String> orglongnumbers = num2Longnumbers.get(orgNumber);
				for (String orglongnumber : orglongnumbers) {
					// A relation applies to a copy only when that copy's long number contains
					// "parent!child", which ties it to the right parent.
					if(orglongnumber.contains(orgPnumber + "!" + orgNumber)) {
						IDNumberTreeNode orgNode = MemberReader.findMemberByLongNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(), orglongnumber);
						// The longnumbers set removes duplicates by long number, so each tree
						// position is added once, as (number, parent number).
						if(!longnumbers.contains(orgNode.getLongNumber()) && orgNode.getLongNumber().contains(orgLongNumber)) {
							notMergeOrgNums.add(Pair.onePair(orgNode.getNumber(),orgNode.getParent()==null? "" :orgNode.getParent().getNumber()));
							longnumbers.add(orgNode.getLongNumber());
						}
						// Every descendant of the not-merged member below the node is added too,
						// with an empty parent number when it has no parent.
						if(!orgNode.isLeaf()) {
							List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
							for (IDNumberTreeNode child : allChildren) {
								if (!longnumbers.contains(child.getLongNumber()) && child.getLongNumber().contains(orgLongNumber)) {
									longnumbers.add(child.getLongNumber());
									notMergeOrgNums.add(Pair.onePair(child.getNumber(),child.getParent()==null? "" :child.getParent().getNumber()));
								}
							}
						}
					}
				}
            }
            return notMergeOrgNums;
        });

	}

	/**
	 * 获取不合并的主体集合，包含其子节点，需要判断出不合并记录与实际节点的数量是否一致
	 * @param modelId
	 * @param cube
	 * @param scenarioId
	 * @param orgNumber
	 * @param orgLongNumber
	 * @return
	 */
	public static Set<String> getallNoMergeOrgWithChildrenByNumber(Long modelId ,String cube ,Long scenarioId ,Long yearId,Long periodId, String orgNumber ,String orgLongNumber) {
		//取出当前合并的所有父子节点的关系
        List<Pair<String,String>> notMergeOrgNums = getNoMergeOrgListWithChildrenByNumber
				(modelId,scenarioId,yearId,periodId,orgLongNumber);
		//统计出个数
		Map<String,Integer> noMerge2Num2Sums = new HashMap<>(16);
		// Counts how many times each number appears in the not-merged list.
		for (Pair<String,String> orgNum : notMergeOrgNums) {
			noMerge2Num2Sums.merge(orgNum.p1, 1, Integer::sum);
		}
		// 获取实际节点的父子节点关系，然后统计出节点全部的数量
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
		Map<String,Integer> num2Sums  = new HashMap<>(16);
        if (!orgNode.isLeaf()) {
            List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
            for (IDNumberTreeNode child : allChildren) {
				// Counts how many times each number appears among all descendants, which is more
				// than once for shared copies.
				num2Sums.merge(child.getNumber(),1,Integer::sum);
            }
        }
        // 只取两个map中数量一致的不合并组织
		Set<String> final_noMerges = new HashSet<>(16);
		for (Map.Entry<String,Integer> entry : noMerge2Num2Sums.entrySet()){
			// A number is dropped when it occurs among the descendants but with a different count.
			// For example, X has two copies but only one is not merged (1 vs 2), so X still merges
			// somewhere. Numbers absent from the descendants are kept.
			if(num2Sums.get(entry.getKey())!= null && !Objects.equals(num2Sums.get(entry.getKey()), entry.getValue())){
				// 数量不一致的跳过
				continue;
			}
			final_noMerges.add(entry.getKey());
		}
        return final_noMerges;
    }

	/**
	 * 获取不合并组织的ID
	 * 
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(Long modelId ,Long scenarioId ,Long yearId,Long periodId, String orgLongNumber) {

		// Cached per thread. Returns member ids rather than numbers.
		return ThreadCache.get("ExtDataQueryService.getAllChildMergeOrg" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber,() -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model","=",modelId);
            qfBuilder.add("scenario","=",scenarioId);
            qfBuilder.add("year","=",yearId);
            qfBuilder.add("period","=",periodId);
            qfBuilder.add("ismerge","in","0");
            List<Long> removeNodes = new ArrayList<>(16);
            if (orgLongNumber != null) {
				QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
				orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());

                //将不显示的版本的节点过滤掉
                String versionNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, versionNumber, periodId);
                // The ids returned by the version filter are kept and added to the result at the
                // end.
                removeNodes.addAll(EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam,orgCollection));

                Set<String> allChildrenNumber = orgCollection.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
				// Restricts the relation query to numbers below the node only when some were
				// found.
				if (allChildrenNumber.size() > 0)
					qfBuilder.add("orgnumber", "in", allChildrenNumber);

            }
			DynamicObjectCollection notMergeOrgINfo = QueryServiceHelper.query("bcm_mergestructinfo", "orglnumber,orgpnumber,orgnumber", qfBuilder.toArray());
            Set<Long> notMergeOrgNumSet = new HashSet<>(16);
			String modelNumber = MemberReader.findModelNumberById(modelId);
            for (DynamicObject org : notMergeOrgINfo) {
                String orgNumber = org.getString("orgnumber");
				String orgPnumber = org.getString("orgpnumber");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
				if (StringUtils.isNotEmpty(orgNode.getLongNumber()) && StringUtils.isNotEmpty(orgPnumber)) {
					// The main member is taken when it lies below the node and its parent matches
					// the stored parent number. Otherwise its share copies are checked for a
					// matching position.
					if (orgNode.getLongNumber().startsWith(orgLongNumber + "!")
							&& orgPnumber.equals(orgNode.getParent().getNumber())) {
						notMergeOrgNumSet.add(orgNode.getId());
					} else {
						// 共享组织
						for (IDNumberTreeNode shareNode : orgNode.getShareNodes()){
							if (shareNode.getLongNumber().startsWith(orgLongNumber + "!")
									&& orgPnumber.equals(shareNode.getParent().getNumber())) {
								notMergeOrgNumSet.add(shareNode.getId());
							}
						}
					}
				} else {
					// When the long number or the parent number is empty, the member id is added
					// without the position check.
					notMergeOrgNumSet.add(orgNode.getId());
				}
				// All descendants of the main member found by number are added, whichever copy
				// matched.
				if (!orgNode.isLeaf()) {
					List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                    for (IDNumberTreeNode child : allChildren) {
                        notMergeOrgNumSet.add(child.getId());
                    }
                }
            }
            notMergeOrgNumSet.addAll(removeNodes);
            return notMergeOrgNumSet;
        });
    }

	public static Set<String> getAllShareNumbers(Long modelId, Long entryOrgId) {
		// Cached globally per model and org. Returns numbers that occur more than once among the
		// org's descendants, that is, numbers with shared copies.
		return GlobalCacheServiceHelper.getOrLoadNode("getAllShareNumbers"+modelId+entryOrgId,()->{
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entryOrgId);
			List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
			Set<String> orgNumbers = new HashSet<>(16);
	        Set<String> shareNumbers = new HashSet<>(16);
			allChildren.forEach(o -> {
				String orgNumber = o.getNumber();
	            // Set.add returns false for a number already seen, which marks it as shared.
	            if (!orgNumbers.add(orgNumber)) {
	                shareNumbers.add(orgNumber);
	            }
			});
			return shareNumbers;
		});
	}
	
	public static Set<String> batchGetMcDataInProgress(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers, Long progressId){
		QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId);
		// Limits the rows to this progress and to calculatestatus "Z", which the query below reads
		// as the organizations still in process.
		qcf.and("orgnumber", "in", orgNumbers).and("progressid", "=", progressId).and("calculatestatus", "=", "Z");
		//获取所有处理中的组织
		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus",
				"id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name",
				qcf.toArray());
		// Only the org numbers are returned, so duplicate rows for the same org collapse into one
		// entry.
		return mcs.stream().map(m->m.getString("orgnumber")).collect(Collectors.toSet());
	}

}
