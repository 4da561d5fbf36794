/*
 * Starts a scheduled integration collection for one model, scenario, year and period. It resolves
 * the dimension members and finds which enabled schemes are assigned to which of the chosen
 * organisations. It then drops the pairs that fail the scheme, selection and collect-status
 * checks, and fills an IntegrateEntity with the surviving org–scheme pairs before handing it to
 * IntegrateDispatcher2. getSchemeAssignRecords and getSchemeOrgIdTable build the {schemeId:
 * {orgId: scheme}} table that doCollect filters. collectRecordStatus supplies the stored status of
 * each pair, keyed as schemeId_orgId.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 整合所属工具类
 *
 */
public class IntegrateServiceHelper {

    /**
     * Key in the org-number maps returned by filterSingleMapMems whose scheme list applies to
     * every organisation, not to one org number.
     */
    private static final String ALL = "*";

    /**
     * 待整合 or 再次整合
     *
     * @param isSync            是否同步 true同步 false异步
     * @param logId             日志id
     * @param modelId           模型id
     * @param orgIds            组织id
     * @param scenarioId        场景id
     * @param yearId            年id
     * @param periodId          期间id
     * @param schemeIds         方案id
     * @param tarCollectStatus  目标收集状态
     */
    public static void doCollect(boolean isSync, Long logId, Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus){
        // tarCollectStatus 移除空值
        tarCollectStatus.remove(" ");

        // 模型编码
        String modelNum = MemberReader.findModelNumberById(modelId);

        // 场景
        IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);

        // 年
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);

        // 期间
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);

        // 方案分配记录
        DynamicObject[] schemeAssigns = getSchemeAssignRecords(modelId, schemeIds);

        // 找到塞进去的orgId是这行（模型下所有的组织）的子节点才可以  (key：附表org的number, value:基表org的id)
        Map<String, Long> orgMap = new HashMap<>();
        // Every org id is resolved to its entity member in the model. The map runs from member
        // number back to id because the range matching in getSchemeOrgIdTable reports members by
        // number.
        orgIds.forEach( e -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e);
            orgMap.put(org.getNumber(), e);
        });

        // 获取 {schemeId:{orgId:scheme}} //组织能匹配上的方案
        Table<Long, Long, DynamicObject> schemeOrgIdTable = getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);

        // Row keys are the scheme ids that matched at least one chosen organisation. This list is
        // passed to the scenario and date filter and is then consulted by the loop below.
        List<Long> schemes = new ArrayList<>(schemeOrgIdTable.rowKeySet());

        // 根据场景和期间过滤方案
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenario.getNumber(), period.getNumber(), year.getNumber(), schemes);

        //收集状态实体默认待整合，再次整合状态实体--包含待整合/再次整合
        Map<String, String> recordStatusMap = collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemeIds);
        // 需要过滤的Key   格式  方案id_orgId
        List<String> needRemove = Lists.newArrayList();
        // 遍历缓存，找出要过滤的数据
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            // Built as schemeId_orgId from the table's numeric keys, which must match the key
            // shape collectRecordStatus produces for the lookup to hit.
            String key = cell.getRowKey() + "_" + cell.getColumnKey();
            // A cell survives only when its scheme is in the filtered list and in the requested
            // schemeIds, and its org is in orgIds; anything else is removed. Inside, a non-empty
            // tarCollectStatus keeps only pairs whose stored status it lists, and a pair with no
            // record counts as READY. Example: with tarCollectStatus empty every matching pair is
            // kept; with only the READY value in it, a pair already recorded under another status
            // is removed.
            if(schemes.contains(cell.getRowKey()) && schemeIds.contains(cell.getRowKey()) && orgIds.contains(cell.getColumnKey())){
                /**
                 * 继续过滤逻辑，保留
                 * 1、方案在选中集合中，决定该方案数据保留还是过滤
                 * 2、方案不在选中集合中，过滤
                 * 保留没有收集状态，继续收集
                 */
                if(tarCollectStatus.size() > 0 && tarCollectStatus.stream().noneMatch(status -> status.equals(recordStatusMap.getOrDefault(key, Integer.toString(CollectStatusEnum.READY.getValue()))))){
                    needRemove.add(key);
                }
                continue;
            }
            needRemove.add(key);

        }
        // Removal happens in this second pass because deleting from the table while iterating its
        // cellSet would throw ConcurrentModificationException. Splitting on the underscore is
        // unambiguous since both parts are numeric ids.
        for (String s : needRemove) {
            String[] idArray = s.split("_");
            schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }

        // One entity carries the shared model, scenario, year and period context for every pair.
        // The currency is always the model's EC member.
        IntegrateEntity intEntity = new IntegrateEntity();

        // 设置模型
        intEntity.setModel(modelId, modelNum);
        // 设置场景
        intEntity.setScene(scenario.getId(), scenario.getNumber());
        // 设置年
        intEntity.setYear(year.getId(), year.getNumber());
        // 设置期间
        intEntity.setPeriod(period.getId(), period.getNumber());
        // 设置币别
        intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(), "EC");

        // 设置其它参数
        intEntity.putCustomParam("isEntryIntegrate", false);
        intEntity.putCustomParam("scheduleLogId", logId);

        // 汇率组织Id
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(modelId);
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();

            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            // The scheme number is fetched from the cached bcm_isscheme record once per cell, so a
            // scheme paired with several orgs is looked up repeatedly.
            String schemeNum = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "bcm_isscheme").getString("number");

            // Orgs listed by getRateOrgIdList first get the scheme's rate currencies saved on the
            // entity. The same org–scheme pair is then added once per entry currently in
            // getCurrency4Rate, so an empty list adds nothing for that org. All other orgs get
            // exactly one pair.
            if (rateOrgIdList.contains(orgId)) {

                // 保存汇率相关的属性
                IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNum);

                List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                for (int i = 0; i < currency4Rate.size(); i++) {
                    intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
                }
            } else {
                intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
            }
        }
        // isSync is passed straight through, so the caller's choice of a synchronous or an
        // asynchronous run reaches the dispatcher unchanged.
        IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, false, null);
    }

    /**
     * 执行记录
     * key -> scheme_org
     * val -> 收集状态
     */
    private static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds) {
        // The filter limits execution records to the requested model, scenario, year, period and
        // schemes. Organisations are matched by member number, so the ids are first converted
        // through the entity member tree.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("fy", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("scheme", "in", schemeIds);
        qf.add("org.number", "in", MemberReader.change2MemberNumsById(modelId, "bcm_entitymembertree", orgIds));
        Map<String, String> result = new HashMap<>(16);
        // try-with-resources closes the DataSet even when iterating the rows throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_isschemeexecuterec",
                "scheme,org,collectstatus", qf.toArray(), null)) {
            ds.forEachRemaining( row -> {
                // When two rows share a scheme and org, the later row overwrites the earlier
                // status.
                result.put(row.getString("scheme") + "_" + row.getString("org"), row.getString("collectstatus"));
            });
        }
        return result;
    }

    /**
     * 获取有效的方案分配记录
     *
     * @param modelId        模型id
     * @param schemeIds      方案id
     * @return 动态对象
     */
    public static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // A null schemeIds returns the assignments of every scheme in the model, while a non-null
        // list, even an empty one, is added as an in-condition.
        if (schemeIds != null) {
            qfBuilder.add("scheme", "in", schemeIds);
        }
        // Only assignments of enabled schemes whose istarg number is NG are returned.
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        return BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                qfBuilder.toArray());
    }

    /**
     * 获取 {schemeId: {orgId: scheme}}
     *
     * @param modelId           模型id
     * @param orgMap            组织Map
     * @param assignRecords     方案分配记录
     * @return 表
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap, DynamicObject[] assignRecords) {
        Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        List<Long> schemeIds = new ArrayList<>(10);
        // Ids are gathered once per assignment, so a scheme assigned several times appears several
        // times in this list.
        for (DynamicObject schemeAssign : assignRecords) {
            schemeIds.add(schemeAssign.getDynamicObject("scheme").getLong("id"));
        }

        // 筛选出自定义不通过的组织，不允许该方案操作该对应组织的的数据 <组织编码,方案id>
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(entityId, schemeIds, new ArrayList<>(orgMap.keySet()));

        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        for (DynamicObject schemeAssign : assignRecords) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");

            // An assignment without an entity is a custom one. It names its member through
            // propertyvalue and is skipped when that value is empty.
            boolean isCustom = false;
            long id;
            String number;

            // 自定义
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyValue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyValue)) {
                    continue;
                }
                id = propertyValue.getLong("id");
                number = propertyValue.getString("number");
            } else {
                id = entity.getLong("id");
                number = entity.getString("number");
            }

            // matchItems calls back for each member the assignment's range covers. Only members
            // whose number belongs to a chosen organisation are considered.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", id, number, schemeAssign.getInt("range"), isCustom, modelId);
            rangItem.matchItems(c -> {
                if (orgMap.containsKey(c.number)) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    if (scheme != null) {
                        Long schemeid = scheme.getLong("id");
                        // A pair enters only when the scheme is listed for that org number, or
                        // under ALL, in p1, and is not listed for that org number in p2.
                        if (((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid)) || (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid)))
                            &&
                            (orgMember2Pair.p2.get(c.number) == null || !orgMember2Pair.p2.get(c.number).contains(schemeid))) {
                            // If several assignments match the same scheme and org, the table
                            // keeps a single cell and the last put replaces the value.
                            schemeOrgIdMaps.put(schemeid, orgMap.get(c.number), scheme);
                        }
                    }
                }
            });
        }
        return schemeOrgIdMaps;
    }

}
