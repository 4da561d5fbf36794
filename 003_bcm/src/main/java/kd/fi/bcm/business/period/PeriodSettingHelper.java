/*
 * Reads and writes period status records of the period management entity, keyed by model,
 * organisation number, scenario, year and period, and loads organisation members for period
 * setting. Single checks query one record. Batch checks query all matching records, mark each one
 * open only when its status field holds "A", then give every requested combination missing from
 * the query the model's CM012 initial period status. Batch keys join org, scenario, year and
 * period with "_", ";" or ",", using ids or numbers, so callers must read a result with the same
 * key form as the method they called. intelDispatchPeriodManage creates missing records and
 * updates existing ones, writing one status into all three status fields.
 */
package kd.fi.bcm.business.period;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *
 * Description: 期间设置辅助类
 *
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class PeriodSettingHelper {

    /**
     * Field names of the period management entity, shared by every filter below.
     */
    private static final String COL_MODEL = "model";
    private static final String COL_SCENE = "scenario";
    private static final String COL_YEAR = "year";
    private static final String COL_PERIOD = "period";

    /**获取一级组织机构及其下级 
     */
    public static DynamicObjectCollection getOrgChildren(boolean isAll, Object modelId, long pid, String longnumber,
        boolean inInclude) {
        QFilter qcs = new QFilter(COL_MODEL, "=", ConvertUtil.convertObjToLong(modelId));
        // With isAll, the subtree is matched on long number with "!" as separator: "A!B" matches
        // "A!B!C" but not "A!BC". Without isAll, only direct children of pid are returned and
        // longnumber is ignored.
        if (isAll) {
            //按长编码取所有下级，inInclude 时同时取父节点本身
            QFilter qf = new QFilter("longnumber", "like", longnumber + "!" + "%");
            if (inInclude) {
                qf.or("longnumber", "=", longnumber);
            }
            qcs.and(qf);
        }
        else {
            qcs.and("parent.id", "=", pid);
        }
        qcs.and("cslscheme.isenable", "=", "1");//未启用的跳过
        // 组织过滤
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        // Members the current user has no permission on are excluded from the result.
        qcs.and("id", "not in", noPermMembers.toArray());
        QFilter[] memberFilters = new QFilter[] {qcs};
        return QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), memberFilters, "dseq");
    }
    /**获取组织机构集合
     */
    public static DynamicObjectCollection getOrgListByIds(Long modelId, Set<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("cslscheme.isenable", "=", "1");//未启用的跳过
        // 组织入表权限控制
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        // The permission-filtered set decides whether to query and also narrows the query filter,
        // so members without permission are removed from it.
        Set<Long> orgSet = orgIds.stream().filter(r->!noPermMembers.contains(r)).collect(Collectors.toSet());
        // If permission filtering removes every id, or orgIds is empty, an empty collection is
        // returned without a query.
        if(orgSet.size() > 0) {
            qf.and("id", "in", orgSet);
            // This select also returns currency, copy, share and storage columns that
            // getOrgSelectStr lacks.
            return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate"
                ,qf.toArray(), "dseq");
        }else {
            return new DynamicObjectCollection();
        }
    }
    /**
     * 检测单元格是否开启：CM012未开启时始终开启；期间设置不存在该记录时取CM012初始期间状态
     */
    @SuppressWarnings("unchecked")
    public static boolean checkPeriodStatus(final long modelId,
                                            final String orgNumber,
                                            final long scenarioId,
                                            final long yearId,
                                            final long periodId,
                                            final String statusField){
        // CM012开关未开启，所有期间单元格始终开放，不检查启用状态
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return true;
        }
        // The result is cached in ThreadCache under all six arguments. Repeated checks of the same
        // cell and status column therefore query only once, and statusField must be part of the
        // key because it chooses the column read.
        return ThreadCache.get(Arrays.asList(new Serializable[] {modelId,
                orgNumber,
                scenarioId,
                yearId,
                periodId,
                statusField}), () -> {
            QFBuilder qf = new QFBuilder();
            qf.add(COL_MODEL, "=", modelId);
            qf.add("orgnumber", "=", orgNumber);
            qf.add(COL_SCENE, "=", scenarioId);
            qf.add(COL_YEAR, "=", yearId);
            qf.add(COL_PERIOD, "=", periodId);
            DynamicObject periodSettingDy = QueryServiceHelper.queryOne("bcm_periodmanageentity", statusField, qf.toArray());
            if (periodSettingDy != null) {
                // Only "A" counts as open; a stored "B", "C" or null gives false.
                return "A".equals(periodSettingDy.getString(statusField));
            } else {
                return ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
            }
        });

    }

    /**
     * Builds the Cartesian product of the lists in argument order, joining parts with split. For
     * example, split "_" with ["O1"], ["10","11"] and ["5"] gives ["O1_10_5","O1_11_5"]. With all
     * lists non-empty, the result size is the product of their sizes.
     */
    private static List<String> descartes(String split, List<String>... lists) {
        List<String> tempList = new ArrayList<>(16);
        for (List<String> list : lists) {
            if (tempList.isEmpty()) {
                // The first list is taken as-is rather than copied, so with a single argument the
                // caller's list itself is returned.
                tempList = list;
            } else {
                tempList = tempList.stream().flatMap(item -> list.stream().map(item2 -> item + split + item2))
                        .collect(Collectors.toList());
            }
        }
        return tempList;
    }

    /**
     * 批量检测单元格开启
     */
    public static Map<String, Boolean> batchCheckPeriodStatus(long model, Set<String> orgNumbers, Set<Long> sceneIds,
                                                              Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // 期间数据状态判断
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", model);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        // 查询的时候没有查询有权限的组织。期间设置下，没有对应的设置值时，查询权限内的组织，也会取到默认值，该处没有权限，后面检测的时候符合配置且无权限的单元格取不到相应的方案，所以也不开放。
        Map<String, String> statusMap = new HashMap<>(16);
        // Keys join org number and the three ids with "_", the same form genKey builds, for
        // example "O1_10_20_30".
        QueryServiceHelper.query("bcm_periodmanageentity",
                "orgnumber, " + COL_SCENE + ", year, period," + statusField,
                qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s_%s_%s_%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong("year"), d.getLong("period")),
                        d.getString(statusField)));
        Map<String, Boolean> allResult = new HashMap<>(16);
        //遍历赋值为 true 有权限或{有设置值}，有设置值才能覆盖查不到的默认值为 false
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }

        List<String> sceneIdStrList = sceneIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> yearIdStrList = yearIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> periodIdStrList = periodIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Every requested combination gets a key, so the result covers all cells. For example, 2
        // orgs, 1 scenario, 1 year and 3 periods give 6 keys; those without a stored record take
        // the default below.
        List<String> allGroup = descartes("_", new ArrayList<>(orgNumbers), sceneIdStrList, yearIdStrList, periodIdStrList);
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(model);
        for (String key : allGroup) {
            if (!allResult.containsKey(key)) {
                allResult.put(key, defaultInitPeriod);
            }
        }
        return allResult;
    }
    
    public static Map<String, Boolean> batchCheckPeriodStatusOnVersion(long modelId, Set<Long> orgIds, Set<Long> sceneIds,
            Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        
        // Org ids are turned into numbers because period records are keyed by org number.
        DynamicObjectCollection orgList = OrgServiceHelper.getOrgList(modelId, new ArrayList<Long>(orgIds));
        Set<String> orgNumbers = orgList.stream().map(r->r.getString("number")).collect(Collectors.toSet());
        // 期间数据状态判断
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        qf.add(COL_SCENE, "in", sceneIds);
        qf.add(COL_YEAR, "in", yearIds);
        qf.add(COL_PERIOD, "in", periodIds);
        // 查询的时候没有查询有权限的组织。期间设置下，没有对应的设置值时，查询权限内的组织，也会取到默认值，该处没有权限，后面检测的时候符合配置且无权限的单元格取不到相应的方案，所以也不开放。
        Map<String, String> statusMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_periodmanageentity",
                "orgnumber, " + COL_SCENE + ", year, period," + statusField,
                qf.toArray())
                .forEach(d -> statusMap.put(String.format("%s_%s_%s_%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong("year"), d.getLong("period")),
                        d.getString(statusField)));
        Map<String, Boolean> allResult = new HashMap<>(16);
        //遍历赋值为 true 有权限或{有设置值}，有设置值才能覆盖查不到的默认值为 false
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }
        // Unlike batchCheckPeriodStatus, the result holds only orgs that remain in the merge
        // structure for each scenario, year and period. Requested cells outside that version get
        // no key at all.
        Map<String, Boolean> versionResult = new HashMap<>(allResult.size());
        // 处理组织多版本
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for(Long sceneId : sceneIds) {
            for(Long yearId : yearIds) {
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
                // A year whose node id is not positive is skipped, leaving no keys for it.
                if(yearNode.getId() > 0) {
                    for(Long periodId : periodIds) {
                        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId,sceneId,yearNode.getNumber(),periodId);
                        // Each period filters a fresh copy, so whatever the filter does to the
                        // collection never reaches orgList, which the next period starts from.
                        DynamicObjectCollection orgTempList = batchCopyOrgDynamicObjectCollection(orgList);//对象克隆
                        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTempList);
                        for(DynamicObject orgDy : orgTempList) {
                            // The key uses the year id, not yearNode's number, so it matches the
                            // keys built from query rows in allResult.
                            String key = String.format("%s_%s_%s_%s", orgDy.getString("number"), sceneId, yearId, periodId);
                            Boolean status = allResult.get(key);
                            if (status == null) {
                                status = defaultInitPeriod;
                            }
                            versionResult.put(key, status);
                        }
                    }
                }
            }
        }
        return versionResult;
    }

    /**批量拷贝基础组织集合
     */
    private static DynamicObjectCollection batchCopyOrgDynamicObjectCollection(DynamicObjectCollection orgList) {
        // Each organisation object is cloned one by one into a new collection of the same rows.
        DynamicObjectCollection orgCopyList = new DynamicObjectCollection ();
        for(DynamicObject org : orgList) {
            orgCopyList.add((DynamicObject)OrmUtils.clone(org, org.getDataEntityType(), false, false));
        }
        return orgCopyList;
    }
    /**批量检查期间单元格开启
     * 只需要有期间状态值为开启的，都返回
     * 如果无设置值取默认值(CM012初始期间状态)
     */
    private static Map<String, Boolean> batchQueryOrgPeriodStatusOnlyOpen(long modelId, Set<String> orgNumbers, Long sceneId, Long yearId, Long periodId,String statusField) {
        // 期间数据状态判断
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "in", orgNumbers);
        //只支撑单个场景
        qf.add(COL_SCENE, "=", sceneId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        
        // 查询的时候没有查询有权限的组织。期间设置下，没有对应的设置值时，查询权限内的组织，也会取到默认值，该处没有权限，后面检测的时候符合配置且无权限的单元格取不到相应的方案，所以也不开放。
        Map<String, String> statusMap = new HashMap<>(16);
        // Keyed by org number alone, since the filter fixes scenario, year and period to single
        // values.
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber," + statusField,
                        qf.toArray())
                .forEach(d -> statusMap.put(d.getString("orgnumber"), d.getString(statusField)));

        Map<String, Boolean> allResult = new HashMap<>(16);
        //遍历赋值为 true 有权限或{有设置值}，有设置值才能覆盖查不到的默认值为 false
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            allResult.put(entry.getKey(), "A".equals(entry.getValue()));
        }

        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String orgNumber : orgNumbers) {
            if (!allResult.containsKey(orgNumber)) {
                allResult.put(orgNumber, defaultInitPeriod);
            }
        }
        // Closed entries are dropped, so the returned map holds only open orgs and every value is
        // true.
        return allResult.entrySet().stream().filter(Map.Entry::getValue).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    /**
     * 基于期间过滤组织，返回期间状态为开启的组织number
     */
    public static Set<String> batchSelectPeriodStatusOpen(Long model, Set<String> orgNumbers, Long scenario,
                                                            Long year, Long period, String statusField) {
        Map<String, Boolean> openStatusMap = batchQueryOrgPeriodStatusOnlyOpen(model, orgNumbers, scenario, year, period, statusField);
        // The returned set is the key set of a map built fresh for this call.
        return openStatusMap.keySet();
    }
    
    /**
     * 单个检测单元格开启(简单判断是否开启)
     */
    public static Pair<Boolean,Boolean> batchSelectPeriodStatusOpenbyUntreated(final long modelId,
        final String orgNumber,
        final long scenarioId,
        final long yearId,
        final long periodId){

    	// 期间数据状态判断
        QFBuilder qf = new QFBuilder();
        qf.add(COL_MODEL, "=", modelId);
        qf.add("orgnumber", "=", orgNumber);
        qf.add(COL_SCENE, "=", scenarioId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        // Data status and entry status are read in one query; the pair is (data open, entry open).
        DynamicObject periodSettingDy = QueryServiceHelper.queryOne("bcm_periodmanageentity", "datastatus,entrystatus", qf.toArray());
        if (periodSettingDy != null) {
        	return Pair.onePair("A".equals(periodSettingDy.getString("datastatus")),"A".equals(periodSettingDy.getString("entrystatus")));
        } else {
            boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
            // With no record, both sides take the CM012 initial status. Unlike checkPeriodStatus,
            // this method checks no CM012 switch and uses no thread cache.
            return Pair.onePair(defaultInitPeriod,defaultInitPeriod);
        }
    }
    
	/**
	 * Builds the "_" key used by batchCheckPeriodStatus and batchCheckPeriodStatusOnVersion, for
	 * example genKey("O1",10,20,30) gives "O1_10_20_30".
	 */
	public static String genKey(String orgNumber, long sceneId, long yearId, long periodId) {
		return String.format("%s_%s_%s_%s", orgNumber, sceneId, yearId, periodId);
	}
    
	
	/** 期间设置
	 * @param modelId 模型id
	 * @param orgNumbers 组织的number
	 * @param scenarioId 场景id
	 * @param yearId 年id
	 * @param periodId 期间id
	 * @param optype 1,打开，其他，关闭
	 */
	public static void intelDispatchPeriodManage(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String optype) {
		
        QFBuilder qf = new QFBuilder();
        qf.add(COL_SCENE, "=", scenarioId);
        qf.add(COL_YEAR, "=", yearId);
        qf.add(COL_PERIOD, "=", periodId);
        qf.add(COL_MODEL, "=", modelId);
        // Loads every record of this model, scenario, year and period, not only those for
        // orgNumbers, then indexes them by org number. If two records share an org number, the
        // later one in docs wins.
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.id,org.number,orgnumber", qf.toArray());
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject dmc : docs) {
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }
        // One timestamp is taken for all rows written in this call.
        Date time = TimeServiceHelper.now();
        List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgNumbers.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(orgNumbers.size());
		for (String orgNumber : orgNumbers) {
            DynamicObject dyo;
            // 成员不存在，新建
			if (!mcMap.containsKey(orgNumber)) {
				dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
				dyo.set(COL_MODEL, modelId);
				dyo.set(COL_SCENE, scenarioId);
				dyo.set(COL_YEAR, yearId);
				dyo.set(COL_PERIOD, periodId);
				dyo.set(PeriodConstant.COL_ORGNUMBER, orgNumber);
            }
            else {
				dyo = mcMap.get(orgNumber);
			}
			String status = "";
			// "1" opens; any other optype, including null, closes.
			if("1".equals(optype)) {
				status = PeriodConstant.STATUS_OPEN;
			}
            else {
				status = PeriodConstant.STATUS_CLOSE;
			}
			// The same code goes into data status, entry status and execute action, so opening or
			// closing always sets both entry kinds together.
			dyo.set(PeriodConstant.COL_DATASTATUS, status);
			dyo.set(PeriodConstant.COL_ENTRYSTATUS, status);
			dyo.set(PeriodConstant.COL_EXECUTEACTION, status);
			dyo.set(PeriodConstant.COL_OPTIME, time);
			dyo.set(PeriodConstant.COL_OPERATOR, RequestContext.get().getCurrUserId());
			if(mcMap.containsKey(orgNumber)) {
				dynamicUpdateList.add(dyo);
			}else {
				dynamicSaveList.add(dyo);
			}
		}
		// New records are saved and existing ones updated, each as one batch. An empty list skips
		// its call, so an empty orgNumbers writes nothing.
		if (!dynamicSaveList.isEmpty()) {
			SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
		}
		if (!dynamicUpdateList.isEmpty()) {
			SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
		}
		

    }
	
	/**不走权限
	 * 批量检测单元格开启
	 * key 的格式为：组织number;场景id;年id;期间id
	 */
	public static Map<String, Boolean> batchCheckPeriodStatus2(long model, Set<String> orgNumbers, Set<Long> sceneIds,
			Set<Long> yearIds, Set<Long> periodIds, String statusField) {
		// 期间数据状态判断
		QFBuilder qf = new QFBuilder();
		qf.add(COL_MODEL, "=", model);
		qf.add("orgnumber", "in", orgNumbers);
		qf.add(COL_SCENE, "in", sceneIds);
		qf.add(COL_YEAR, "in", yearIds);
		qf.add(COL_PERIOD, "in", periodIds);
		// 查询的时候没有查询有权限的组织。期间设置下，没有对应的设置值时，查询权限内的组织，也会取到默认值，该处没有权限，后面检测的时候符合配置且无权限的单元格取不到相应的方案，所以也不开放。
		Map<String, String> statusMap = new HashMap<>(16);
		// Same logic as batchCheckPeriodStatus, but keys are joined with ";", for example
		// "O1;10;20;30", so genKey keys will not find entries here.
		QueryServiceHelper.query("bcm_periodmanageentity",
				"orgnumber, " + COL_SCENE + ", year, period," + statusField,
				qf.toArray())
				.forEach(d -> statusMap.put(String.format("%s;%s;%s;%s", d.getString("orgnumber"), d.getLong(COL_SCENE), d.getLong("year"), d.getLong("period")),
						d.getString(statusField)));
		Map<String, Boolean> allResult = new HashMap<>(16);
		//遍历赋值为 true 有权限或{有设置值}，有设置值才能覆盖查不到的默认值为 false
		for (Map.Entry<String, String> entry : statusMap.entrySet()) {
			allResult.put(entry.getKey(), "A".equals(entry.getValue()));
		}

		List<String> sceneIdStrList = sceneIds.stream().map(String::valueOf).collect(Collectors.toList());
		List<String> yearIdStrList = yearIds.stream().map(String::valueOf).collect(Collectors.toList());
		List<String> periodIdStrList = periodIds.stream().map(String::valueOf).collect(Collectors.toList());
		// Default keys use the same ";" form so they line up with the query keys above.
		List<String> allGroup = descartes(";", new ArrayList<>(orgNumbers), sceneIdStrList, yearIdStrList, periodIdStrList);
		boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(model);
		for (String key : allGroup) {
			if (!allResult.containsKey(key)) {
				allResult.put(key, defaultInitPeriod);
			}
		}
		return allResult;
	}
	
	/**
	 * 批量检测单元格开启，返回状态为开启的 key 集合
	 * key 的格式为：组织number,场景number,年number,期间number
	 */
	public static Set<String> batchCheckPeriodStatusForHBL(long modelId, Set<String> orgNumbers, Set<Long> sceneIds,
			Set<Long> yearIds, Set<Long> periodIds) {
		// 期间数据状态判断
		QFBuilder qf = new QFBuilder();
		qf.add(COL_MODEL, "=", modelId);
		qf.add("orgnumber", "in", orgNumbers);
		qf.add(COL_SCENE, "in", sceneIds);
		qf.add(COL_YEAR, "in", yearIds);
		qf.add(COL_PERIOD, "in", periodIds);
		// 查询的时候没有查询有权限的组织。期间设置下，没有对应的设置值时，查询权限内的组织，也会取到默认值，该处没有权限，后面检测的时候符合配置且无权限的单元格取不到相应的方案，所以也不开放。
		Map<String, String> statusMap = new HashMap<>(16);
		// Always reads datastatus, whatever entry status exists. Keys use the numbers of scenario,
		// year and period joined by ",", for example "O1,S1,Y1,P1".
		QueryServiceHelper.query("bcm_periodmanageentity",
		        "orgnumber, " + COL_SCENE + ".number, " + COL_YEAR + ".number, " + COL_PERIOD + ".number," + "datastatus",
		        qf.toArray())
		        .forEach(d -> statusMap.put(String.format("%s,%s,%s,%s", d.getString("orgnumber"), d.getString(COL_SCENE+".number"), d.getString(COL_YEAR+".number"), d.getString(COL_PERIOD+".number")),
						d.getString("datastatus")));
		Map<String, Boolean> allResult = new HashMap<>(16);
		//遍历赋值为 true 有权限或{有设置值}，有设置值才能覆盖查不到的默认值为 false
		for (Map.Entry<String, String> entry : statusMap.entrySet()) {
			allResult.put(entry.getKey(), "A".equals(entry.getValue()));
		}
		
		//拼接key的值此处用number
		//场景number集合
		QFilter sceneFilter = new QFilter("id", "in", sceneIds);
		// Numbers are loaded separately so the default keys take the same number-based form as the
		// query keys. Ids that load no member add no number and so produce no default keys.
		List<String> sceneNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,name", sceneFilter.toArray())).map(r->r.getString("number")).collect(Collectors.toList());
		//年number集合
		QFilter yearFilter = new QFilter("id", "in", yearIds);
		List<String> yearNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_fymembertree", "id,number,name", yearFilter.toArray())).map(r->r.getString("number")).collect(Collectors.toList());
		//期间number集合
		QFilter periodFilter = new QFilter("id", "in", periodIds);
		List<String> periodNumberList = Arrays.stream(BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,name", periodFilter.toArray())).map(r->r.getString("number")).collect(Collectors.toList());
		List<String> allGroup = descartes(",", new ArrayList<>(orgNumbers), sceneNumberList, yearNumberList, periodNumberList);
		boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
		for (String key : allGroup) {
			if (!allResult.containsKey(key)) {
				allResult.put(key, defaultInitPeriod);
			}
		}
		//返回状态是开启的key集合
		return allResult.entrySet().stream().filter(Map.Entry::getValue).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).keySet();
	}
}
