/*
 * Reads the cycle tables of a model and their dispense organisation rows, expands each
 * organisation range to base entity members, and builds maps between cycle tables and
 * organisations in both directions. It also reads template-to-cycle-table assignments and runs
 * existence checks. getCycleTablesSetDisByOrg and getCycleTablesDisByOrg build on
 * getAllCycleTables, then getCycleTablesToOrg, then getCycleTablesDisOrg. The expansion of each
 * range item is cached in ThreadCache under the item's genKey(null), so the same range is expanded
 * only once per thread across these methods.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class CycleTablesServiceHelper {

	/**
	 * 获取指定模型下所有的周期表ID
	 *
	 * @param modelId 模型ID
	 * @return
	 */
	public static Collection<Long> getAllCycleTables(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Primary keys are returned in the order of the "sequence" field.
		List<Object> objects = QueryServiceHelper.queryPrimaryKeys("CycleTablesServiceHelper_getAllCycleTables", "bcm_cycletable", qFilter.toArray(), "sequence", -1);
		// Returns null, not an empty list, when the model has none. Callers that pass this result
		// to getCycleTablesDisOrg then get a query with no cycle table filter, which covers every
		// dispense row of the model.
		if (objects == null || objects.isEmpty()) {
			return null;
		}
		List<Long> idList = new ArrayList<>(objects.size());
		objects.forEach(o -> idList.add(LongUtil.toLong(o)));
		return idList;
	}

	/**
	 * 获取指定周期表下的分发组织
	 *
	 * @param cycleTableIds 周期表ID
	 * @param modelId       模型ID
	 * @return
	 */
	public static HashMultimap<Long, MembRangeItem> getCycleTablesDisOrg(Collection<Long> cycleTableIds, Long modelId) {
		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();

		String selectFields = "id, entity,cycletable, range";
		QFilter filter1 = new QFilter("model", "=", modelId);
		// A null collection means no cycle table filter at all. An empty collection still adds the
		// "in" condition.
		if (cycleTableIds != null) {
			filter1.and(new QFilter("cycletable", "in", cycleTableIds));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletabledisentity", selectFields, filter1.toArray());
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			for (DynamicObject dis : dynamicObjects) {
				long orgId = dis.getLong("entity");
				IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, orgId);
				// Dispense rows whose organisation is not in the entity member tree of this model
				// are dropped without notice.
				if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
					// The range code stored on the row ("range") becomes the RangeEnum of the
					// item, so one row can stand for an organisation plus its descendants. The
					// items are grouped under the row's cycle table id.
					MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", orgId,
							treeNode.getLongNumber(),
							treeNode.getNumber(), RangeEnum.getRangeByVal(dis.getInt("range")), false, modelId);
					dispenses.put(dis.getLong("cycletable"), membRangeItem);
				}
			}
		}
		return dispenses;
	}

	/**
	 * 获取指定周期表下的分发组织IDS
	 *
	 * @param cycleTableIds 周期表ID
	 * @param modelId       模型ID
	 * @return
	 */
	public static Map<Long,Set<Long>> getCycleTablesToOrg(Long modelId, Collection<Long> cycleTableIds) {
		// The full entity tree is loaded here only to size the result map.
		Map<Long, IDNumberTreeNode> orgMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree",modelId);
		Map<Long, Set<Long>> map = new HashMap<>(orgMap.size());
		HashMultimap<Long, MembRangeItem> dispenses = getCycleTablesDisOrg(cycleTableIds,modelId);
		dispenses.entries().forEach(e->{
			if(!map.containsKey(e.getKey())){
				map.put(e.getKey(),new HashSet<>(10));
			}
			Set<Long> temp = map.get(e.getKey());
			// Two cycle tables that share an equal range item reuse one cached expansion within
			// the thread. The matched ids are converted to base members before they are added.
			temp.addAll((Collection<? extends Long>) ThreadCache.get(e.getValue().genKey(null), ()->{
				Set<Long> ids = new HashSet<>();
				e.getValue().matchItems(c->ids.add((Long) c.id));
				return MemberReader.change2BaseMember(modelId,"bcm_entitymembertree",ids);
			}));
		});
		return map;
	}

	public static Set<Long> getCycleTablesSetDisByOrg(Long modelId, Set<Long> orgIds) {
		// The table-to-organisation map is built before orgIds is checked, so a null or empty
		// orgIds still pays for the full query and then returns null.
		Map<Long, Set<Long>> tablesToOrg = getCycleTablesToOrg(modelId, getAllCycleTables(modelId));
		if(orgIds == null || orgIds.isEmpty() || tablesToOrg == null || tablesToOrg.isEmpty()) return null;
		Set<Long> ctSet = new HashSet<>(10);
		// Collects every table whose organisation set holds any requested organisation. With
		// tablesToOrg {1:{100,101}, 2:{101}} and orgIds {101}, the result is {1, 2}.
		for(Object id:orgIds){
			long orgId = LongUtil.toLong(id);
			tablesToOrg.entrySet().forEach(e->{
				if(e.getValue().contains(orgId)){
					ctSet.add(e.getKey());
				}
			});

		}
		return ctSet;
	}

	public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Long modelId, Set<Long> orgIds) {
		Map<Long, Set<Long>> tablesToOrg = getCycleTablesToOrg(modelId, getAllCycleTables(modelId));
		// With no orgIds, tablesToOrg comes back unchanged, so its keys are cycle table ids rather
		// than organisation ids.
		if(orgIds == null || orgIds.isEmpty() || tablesToOrg == null || tablesToOrg.isEmpty()) return tablesToOrg;
		Map<Long, Set<Long>> map = new HashMap<>(orgIds.size());
		for(Object id:orgIds){
			long orgId = LongUtil.toLong(id);
			tablesToOrg.entrySet().forEach(e->{
				Set<Long> value = e.getValue();
				// Every requested organisation gets an entry, even when no table holds it. With
				// {1:{100}, 2:{101}} and orgs {100, 999}, the result is {100:{1}, 999:{}}.
				if(!map.containsKey(orgId)){
					map.put(orgId,new HashSet<>(10));
				}
				Set<Long> temp = map.get(orgId);
				if(value.contains(orgId)){
					temp.add(e.getKey());
				}
			});

		}
		return map;
	}


    /**
     * 获取周期表ID与组织ID的映射关系
     *
     * @param modelId       模型ID
     * @param cycleTableIds 周期表ID
     * @return
     */
    public static Map<Long, Set<Long>> getCycleTables2OrgMapOfDispense(Long modelId, Collection<Long> cycleTableIds) {
        // Same expansion and thread cache as getCycleTablesToOrg, but the entity tree is not
        // loaded and the map is sized from the number of dispense entries.
        HashMultimap<Long, MembRangeItem> dispenses = getCycleTablesDisOrg(cycleTableIds, modelId);
        Map<Long, Set<Long>> map = new HashMap<>(dispenses.size());
        dispenses.entries().forEach(e -> {
            if (!map.containsKey(e.getKey())) {
                map.put(e.getKey(), new HashSet<>(10));
            }
            Set<Long> temp = map.get(e.getKey());
            temp.addAll((Collection<? extends Long>) ThreadCache.get(e.getValue().genKey(null), () -> {
                Set<Long> ids = new HashSet<>(10);
                e.getValue().matchItems(c -> ids.add((Long) c.id));
                return MemberReader.change2BaseMember(modelId, "bcm_entitymembertree", ids);
            }));
        });
        return map;
    }

	/**
	 * 获取周期表与已启用模板的映射关系
	 *
	 * @param modelId 模型ID
	 * @return
	 */
	public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(Object modelId, Set<Long> cycleTableIds) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		// All assignments of the model are read, and the cycleTableIds filter is applied
		// afterwards in memory.
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_tempdiscycletable","cycletable,template,template.status",qFilter.toArray());
		// Returns null when the model has no assignment rows, even if specific ids were requested.
		if(collection == null || collection.isEmpty()) {
			return null;
		}
		Map<Long,Set<Long>> map = new HashMap<>(collection.size());
		collection.forEach(dynamicObject ->{
			// Rows whose template is not in the ENABLE status are ignored, so tables with only
			// disabled templates get no entry.
			if(TemplateModel.TplStatus.ENABLE.getStatuValue().equals(dynamicObject.getString("template.status"))){
				long cycletableId = dynamicObject.getLong("cycletable");
				long templateId = dynamicObject.getLong("template");
				if(!map.containsKey(cycletableId)){
					map.put(cycletableId,new HashSet<Long>(10));
				}
				Set<Long> temp = map.get(cycletableId);
				temp.add(templateId);
			}
		});
		// An empty or null id set returns the whole map. Otherwise only requested tables with
		// enabled templates are kept: with map {1:{7}, 2:{8}} and ids {2, 3}, the result is
		// {2:{8}}.
		if(cycleTableIds == null || cycleTableIds.isEmpty() || map == null || map.isEmpty()) return map;
		Map<Long,Set<Long>> cycletableMap = new HashMap<>(cycleTableIds.size());
		for(Object id:cycleTableIds){
			long tableId = LongUtil.toLong(id);
			if(map.containsKey(tableId)){
				cycletableMap.put(tableId,map.get(tableId));
			}
		}
		return cycletableMap;
	}

	public static Map<Long, String> getTmplDisCtDetail(Object modelId) {
		Map<Long, String> map = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_tempdiscycletable","cycletable,cycletable.name,template",qFilter.toArray());
		if(!collection.isEmpty()){
			// The key is the template id and the value is the cycle table name. A template
			// assigned to several tables keeps the name from the last row read.
			collection.forEach(dyo -> map.put(dyo.getLong("template"), dyo.getString("cycletable.name")));
		}
		return map;
	}

	/**
	 * 是否存在分配记录
	 *
	 * @param modelId
	 * @param ctId
	 * @return
	 */
	public static boolean isExitTmplDisCycleTables(Long modelId, Long ctId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		// A null or zero ctId widens the check to any assignment in the model.
		if(ctId != null && ctId != 0L){
			qFilter.and("cycletable","=",ctId);
		}
		return QueryServiceHelper.exists("bcm_tempdiscycletable", qFilter.toArray());
	}

	/**
	 * 是否存在周期表录入记录
	 *
	 * @param modelId
	 * @param ctId
	 * @return
	 */
	public static boolean isExitCycleTableRecord(Long modelId, Long ctId){
		QFilter ctFilter = new QFilter("cycletable","=",ctId).and("model","=",modelId);
		// Only reports in the COMPLETE or COMMIT status count. Both filters are combined with AND.
		QFilter statusFilter = new QFilter("cycletabstatus","in", Arrays.asList(new String[]{ReportStatusEnum.COMPLETE.status(),ReportStatusEnum.COMMIT.status()}));
		return QueryServiceHelper.exists("bcm_cycletablereport", new QFilter[]{ctFilter,statusFilter});
	}

}
