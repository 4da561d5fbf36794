/*
 * Turns a map of batch-integration inputs into an IntegrateEntity and submits it as one task.
 * execute first runs buildIntegrateEntity, which resolves the model by show number, the Scenario,
 * Year and Period members and the EC currency, and stores the model id and the three member
 * numbers in instance fields. setOrgAndScheme then reads those fields, so it must run second. It
 * collects enabled schemes assigned to non-shared orgs, narrows them by year, period and scenario
 * mappings, and adds the surviving org-scheme pairs to the entity, optionally limited by the
 * Entity and location inputs.
 */
package kd.fi.bcm.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class BatchIntegrationMsServiceImpl implements BatchIntegrationMsService {
    private static final String MODEL = "model";
    private static final String BATCHNAME = "batchname";
    /**
     * Wildcard member number, passed with the requested year or period so that schemes mapped to *
     * also count.
     */
    private static final String ALL = "*";

    /**
     * These four fields are set by buildIntegrateEntity and read by setOrgAndScheme. They are not
     * cleared between calls, so on a reused instance an input without Scenario, Year or Period
     * keeps the number from an earlier execute, and on a fresh instance it stays null.
     */
    private Long modelId;
    private String scenarioNum;
    private String yearNum;
    private String periodNum;


    @Override
    public boolean execute(Object param) {
        // Only a Map is accepted; any other type, including null, fails before any lookup.
        if (!(param instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("输入数据类型不符合规范，无法解析", "BatchIntegrationMsServiceImpl_0", "fi-bcm-mservice", new Object[0]));
        }
        Map<String, Object> input = (Map<String, Object>) param;
        IntegrateEntity integrateEntity = new IntegrateEntity();

        /**
         * 基础信息
         */
        buildIntegrateEntity(input, integrateEntity);

        /**
         * 组织方案
         */
        setOrgAndScheme(input, integrateEntity);
        // This line is reached only when every lookup and filter above has passed, because each
        // failure throws a KDBizException, so true comes back whenever a task is submitted.
        IntegrateDispatcher2.submitTask2(integrateEntity, true, null);
        return true;
    }

    private void buildIntegrateEntity(Map<String, Object> param, IntegrateEntity integrateEntity) {
        // The model is matched on its show number, not its number. The same builder is then
        // cleared and reused for the member and currency queries.
        QFBuilder builder = new QFBuilder("shownumber", "=", param.get(MODEL));
        //模型
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number", builder.toArray());
        // An unknown show number stops the run before any member lookup.
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%s的体系", "BatchIntegrationMsServiceImpl_1", "fi-bcm-mservice", new Object[0]), param.get(MODEL)));
        }
        modelId = model.getLong("id");
        integrateEntity.setModel(modelId, model.getString("number"));
        // Keys other than batchname, Scenario, Year and Period are ignored here; Entity and
        // location are read later by setOrgAndScheme.
        param.keySet().forEach(key -> {
            if (BATCHNAME.equals(key)) {
                //批次名
                integrateEntity.putCustomParam(BATCHNAME, param.get(BATCHNAME));
            } else if ("Scenario".equals(key) || "Year".equals(key) || "Period".equals(key)) {
                //时间方案
                SysDimensionEnum dimension = SysDimensionEnum.getEnumByNumber(key);
                builder.clear();
                builder.add(MODEL, "=", modelId);
                builder.add("number", "=", param.get(key));
                // Each member is looked up in the member tree of the dimension named by the key,
                // restricted to this model.
                DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(dimension.getMemberTreemodel(), "id,number", builder.toArray());
                if (member == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度下不存在编码为%2$s的成员", "BatchIntegrationMsServiceImpl_3", "fi-bcm-mservice", new Object[0]), key, param.get(key)));
                }
                // The number stored here is the one read back from the member, and these numbers
                // later drive the year, period and scenario filters.
                switch (key) {
                    case "Scenario":
                        scenarioNum = member.getString("number");
                        integrateEntity.setScene(member.getLong("id"), scenarioNum);
                        break;
                    case "Year":
                        yearNum = member.getString("number");
                        integrateEntity.setYear(member.getLong("id"), yearNum);
                        break;
                    case "Period":
                        periodNum = member.getString("number");
                        integrateEntity.setPeriod(member.getLong("id"), periodNum);
                }
            }
        });

        //币种功能币
        builder.clear();
        // The functional currency is always the model's member numbered EC, whatever the input
        // holds.
        builder.add(MODEL, "=", modelId);
        builder.add("number", "=", "EC");
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id,number", builder.toArray());
        integrateEntity.setCurrency(currency.getLong("id"), currency.getString("number"));
    }

    private void setOrgAndScheme(Map<String, Object> param, IntegrateEntity integrateEntity) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        //启用
        builder.add(QFilter.of("scheme.enable = ?", Boolean.TRUE));
        //过滤目标为NG，来源为中间库的
        builder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        builder.add(QFilter.of("scheme.issrc.number = ?", "MIDLIB"));
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        // Each row ties a scheme to a range root plus a range value. The root is an entity member,
        // or a custom property value when entity is empty.
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, builder.toArray());

        /**
         * 排除共享组织，获取所有组织
         */
        builder = new QFBuilder("model", "=", modelId);
        builder.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", builder.toArray());
        // Two lookups over the same non-shared orgs: number to id for matching range members, and
        // id to number for building org-scheme pairs. Range members absent from these maps, such
        // as shared orgs, are dropped.
        Map<String, Long> orgRangeId = new HashMap<>();
        Map<Long, String> orgRangeNum = new HashMap<>();
        orgs.forEach(org -> {
            orgRangeId.put(org.getString("number"), org.getLong("id"));
            orgRangeNum.put(org.getLong("id"), org.getString("number"));
        });

        //schemeId,orgId,bcm_isschemeassignentity first correct scheme
        Table<Long, Long, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            long mId;
            String mnumber;
            boolean isCustom = false;
            // Rows with neither an entity nor a property value are skipped.
            if (entity == null) {
                //自定义成员
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyvalue)) continue;
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, modelId);
            // matchItems calls back for each member the range covers; only those found among the
            // non-shared orgs enter the table.
            rangItem.matchItems(c -> {
                Long aLong = orgRangeId.get(c.number);
                if (aLong != null) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    if (scheme != null) {
                        table.put(scheme.getLong("id"), aLong, scheme);
                    }
                }
            });
        }
        // Scheme ids come from the table rows, so only schemes that matched at least one org go
        // through the filters.
        List<Long> schemeIds = new ArrayList<>(table.rowKeySet());

        /**
         * 时间过滤
         */
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, this.scenarioNum, this.periodNum, this.yearNum, schemeIds);
        Long yearDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.YEAR.getNumber());
        Long periodDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.PERIOD.getNumber());

        // The candidate set is the union of all p1 lists for the requested year or *, minus the p2
        // list for the requested year. For example, p1 {yearNum:[1,2], *:[3]} with p2
        // {yearNum:[2]} leaves {1,3}.
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = IntegrationUtil.filterSingleMapMems(yearDimId, schemeIds, new ArrayList<String>() {
            {
                add(yearNum);
                add(ALL);
            }
        });
        Set<Long> set = new HashSet<>();
        yearMemberPair.p1.values().forEach(set::addAll);
        if (yearMemberPair.p2.get(yearNum) != null) {
            set.removeAll(yearMemberPair.p2.get(yearNum));
        }
        // The period step applies the same union-minus rule to the schemes left by the year step.
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = IntegrationUtil.filterSingleMapMems(periodDimId, set, new ArrayList<String>() {
            {
                add(periodNum);
                add(ALL);
            }
        });
        set.clear();
        periodMemberPair.p1.values().forEach(set::addAll);
        if (periodMemberPair.p2.get(periodNum) != null) {
            set.removeAll(periodMemberPair.p2.get(periodNum));
        }
        // schemeIds now holds only the schemes that pass both the year and period steps.
        schemeIds = new ArrayList<>(set);

        /**
         * 场景过滤
         */
        Set<Long> sidSet = filterByScenario(schemeIds, scenarioNum);
        // Cells are removed in a second pass, because removing while iterating cellSet would break
        // the iteration. Each key is encoded as row_col; for example, scheme 101 with org 202
        // becomes 101_202 and is parsed back.
        List<String> needRemove = Lists.newArrayList();
        for (Table.Cell<Long, Long, DynamicObject> cell : table.cellSet()) {
            // sidSet only holds ids drawn from schemeIds, so a cell survives only if its scheme
            // passed the year, period and scenario steps.
            if (!sidSet.contains(cell.getRowKey())) {
                needRemove.add(cell.getRowKey() + "_" + cell.getColumnKey());
            }
        }
        for (String s : needRemove) {
            String[] idArray = s.split("_");
            table.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }

        // An empty table means no scheme/org pair is left, so nothing is submitted.
        if (table.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到可执行的集成方案", "BatchIntegrationMsServiceImpl_5", "fi-bcm-mservice", new Object[0]));
        }

        /**
         * 公司，位置过滤
         */
        long trueOrgId = 0L;
        // Orgs in this list are handled through rate currencies below and skip the Entity and
        // location filter.
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(this.modelId);
        Object entity = param.get("Entity");
        if (entity != null) {
            // Throws a business error when the Entity number is not a non-shared org of this
            // model.
            Long entityOrgId = orgRangeId.get(entity);
            if (entityOrgId == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度下不存在编码为%2$s的成员", "BatchIntegrationMsServiceImpl_3", "fi-bcm-mservice", new Object[0]), "Entity", entity));
            }
            trueOrgId = entityOrgId.longValue();
        }
        // location has an effect only together with a valid Entity; given alone it is ignored.
        String location = null;
        if (param.get("location") != null) {
            location = (String) param.get("location");
        }

        for (Table.Cell<Long, Long, DynamicObject> cell : table.cellSet()) {
            long orgId = cell.getColumnKey();
            long schemeId = cell.getRowKey();
            //是汇率组织
            if (rateOrgIdList.contains(orgId)) {
                //获取按汇率的币别、汇率对
                IntegrationUtil.saveRateSchemeCurrency2IntEntity(integrateEntity, schemeId, orgRangeNum.get(orgId));
                // After the save call, the same org-scheme pair is added once per currency4Rate
                // entry, so an org with two rate currencies gets the pair twice.
                List<Pair<Long, String>> currency4Rate = integrateEntity.getCurrency4Rate();
                for (int i = 0; i < currency4Rate.size(); i++) {
                    //根据币别确定多个组织编码，组织ID
                    integrateEntity.addOrgSchemePair(orgId, orgRangeNum.get(orgId), schemeId, cell.getValue().getString("number"));
                }
            } else {
                // When both Entity and a non-empty location are given, a non-rate cell is kept
                // only if its org is that entity and its scheme's location equals the input.
                // Otherwise every remaining non-rate cell is added.
                if (trueOrgId != 0L && StringUtils.isNotEmpty(location)) {
                    DynamicObject scheme = cell.getValue();
                    if (orgId == trueOrgId && StringUtils.equals(location, scheme.getString("location"))) {
                        integrateEntity.addOrgSchemePair(orgId, orgRangeNum.get(orgId), schemeId, cell.getValue().getString("number"));
                    }
                } else {
                    integrateEntity.addOrgSchemePair(orgId, orgRangeNum.get(orgId), schemeId, cell.getValue().getString("number"));
                }

            }
        }

    }

    /**
     * The result is the union of two sources: schemes with a single-map row whose target member
     * number is the scenario, and schemes whose dimension map has the scenario as its default
     * target member number. Both queries are restricted to schemeIds, so the result is a subset of
     * them.
     */
    private Set<Long> filterByScenario(List<Long> schemeIds, String scenarioNum) {
        Set<Long> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("targmembnumber", "in", scenarioNum);
        DynamicObject[] singMaps = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid.id", qfb.toArray());
        Arrays.stream(singMaps).forEach(item -> result.add(item.getLong("schemeid.id")));
        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        Arrays.stream(dimMaps).forEach(item -> result.add(item.getLong("scheme.id")));

        return result;
    }
}
