/*
 * Turns a parameter map naming a model, scenario, year, period and, for some models, an entity
 * into one submitted integration task. execute calls validate first, which fills the instance
 * fields that buildIntegrateEntity, setOrgAndScheme and getMember then read, so that order is
 * required. Members are looked up within the resolved model. Schemes come from assignments of
 * enabled schemes with source MIDLIB and target NG, matched against the chosen orgs and filtered
 * by scenario and date. Each surviving scheme and org pair is added to the task.
 */
package kd.fi.bcm.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class BatchEntryIntegrationMsServiceImpl implements BatchEntryIntegrationMsService{

    /**
     * The model record found by validate from the model parameter; modelId holds its id for every
     * later query.
     */
    private DynamicObject model;
    private Long modelId;
    /**
     * Raw parameter values, set by validate and used as member numbers in the lookups.
     */
    private String scenarioNum;
    private String yearNum;
    private String periodNum;
    /**
     * Needed only for LG models, where it names the single org to integrate.
     */
    private String entityNum;

    /**
     * Set by validate from the type of the model's bcm_hwparam record; it switches both org
     * selection and the PR location filter on schemes.
     */
    private boolean isLG;


    @Override
    public boolean execute(Map<String, Object> param) {
        // Every failure, from a missing model to no runnable scheme, throws KDBizException before
        // submitTask2, so true is returned whenever submission itself does not throw.
        validate(param);
        IntegrateEntity integrateEntity = new IntegrateEntity();
        buildIntegrateEntity(integrateEntity);
        setOrgAndScheme(integrateEntity);
        IntegrateDispatcher2.submitTask2(integrateEntity,true,true,null);
        return true;
    }

    /**
     * 构建集成传参对象
     */
    private void buildIntegrateEntity(IntegrateEntity integrateEntity) {
        // Scenario, year and period each go through getMember, which throws when the number is not
        // found in this model, so a bad parameter stops the build here.
        integrateEntity.setModel(modelId, model.getString("number"));
        DynamicObject scenarioMember = getMember("Scenario", scenarioNum);
        integrateEntity.setScene(scenarioMember.getLong("id"), scenarioNum);
        DynamicObject yearMember = getMember("Year", yearNum);
        integrateEntity.setYear(yearMember.getLong("id"), yearNum);
        DynamicObject periodMember = getMember("Period", periodNum);
        integrateEntity.setPeriod(periodMember.getLong("id"), periodNum);
        // The currency is fixed to the member numbered EC in this model's currency tree, whatever
        // the parameters say.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", "EC");
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                "id,number", new QFilter[]{filter});
        integrateEntity.setCurrency(currency.getLong("id"), currency.getString("number"));

    }

    /**
     * 设置集成的方案和组织
     */
    private void setOrgAndScheme(IntegrateEntity integrateEntity) {
        //查询属于同一个体系下的所有启用的集成方案分配
        QFilter filter = new QFilter("model", "=", modelId);
        // The conditions are on fields of the assigned scheme, so only assignments of enabled
        // schemes from MIDLIB to NG in this model are loaded.
        filter.and(QFilter.of("scheme.enable = ?",true));
        //目标系统为NG
        filter.and(QFilter.of("scheme.istarg.number = ?","NG"));
        //来源系统为MIDLIB
        filter.and(QFilter.of("scheme.issrc.number = ?","MIDLIB"));

        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter[]{filter});

        DynamicObjectCollection orgs;

        // LG类型的体系只集成参数指定的组织
        if(isLG){
            // The LG query matches by number, and only the first row's storage type is checked
            // against the shared index.
            QFilter orgFilter = new QFilter("model", "=", modelId);
            orgFilter.and("number", "=", entityNum);
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,storagetype", new QFilter[]{orgFilter});
            if (orgs == null || (orgs.size() == 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码%1$s的组织不存在，请检查组织编码参数",
                        "BatchEntryIntegrationMsServiceImpl_4", "fi-bcm-mservice"),entityNum));
            }
            if(orgs.get(0).getString("storagetype").equals(StorageTypeEnum.SHARE.index)){
                throw new KDBizException(String.format(ResManager.loadKDString("编码%1$s的组织是共享存储类型，不支持集成",
                        "BatchEntryIntegrationMsServiceImpl_5", "fi-bcm-mservice"),entityNum));
            }
        } else { // 其他体系集成所有非共享存储的组织
            // Other models take every org of the model whose storage type is not shared; an empty
            // result stops the task.
            QFilter orgFilter = new QFilter("model", "=", modelId);
            orgFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[]{orgFilter});
            if (orgs == null || (orgs.size() == 0)) {
                throw new KDBizException(ResManager.loadKDString("体系下没有非共享属性的组织，请先维护","BatchEntryIntegrationMsServiceImpl_6","fi-bcm-mservice"));
            }
        }

        // 校验组织的归档状态和流程状态
        for(DynamicObject org:orgs){
            // Empty defaults mean an org with no merge control record passes all three checks.
            String archiveStatus = ""; // 归档状态
            String flowStatus = ""; // 流程状态
            QFilter controlFilter = new QFilter("model", "=", modelId);
            controlFilter.and("org", "=", org.getString("id"));
            DynamicObject mergeControl = QueryServiceHelper.queryOne("bcm_mergecontrolentity", "archivestatus,flowstatus", new QFilter[]{controlFilter});
            if (mergeControl != null) {
                archiveStatus = mergeControl.getString("archivestatus");
                flowStatus = mergeControl.getString("flowstatus");
            }
            // One blocked org aborts the whole request: for example a flow status of C on any
            // selected org stops integration for all of them.
            if (archiveStatus.equals("D")){
                throw new KDBizException(ResManager.loadKDString("智能合并下该组织的归档状态为“已归档”，不允许调度","BatchEntryIntegrationMsServiceImpl_8","fi-bcm-mservice"));
            }
            if(flowStatus.equals("C")){
                throw new KDBizException(ResManager.loadKDString("智能合并下该组织的流程状态为“已提交”，不允许调度","BatchEntryIntegrationMsServiceImpl_9","fi-bcm-mservice"));
            }
            if(flowStatus.equals("D")){
                throw new KDBizException(ResManager.loadKDString("智能合并下该组织的流程状态为“已归档”，不允许调度","BatchEntryIntegrationMsServiceImpl_10","fi-bcm-mservice"));
            }
        }

        // Two-way lookup between org number and id; if two rows share a number, the later one wins
        // in orgRangeId.
        Map<String, Long> orgRangeId = new HashMap(16);
        Map<Long, String> orgRangeNum = new HashMap(16);
        orgs.forEach((org) -> {
            orgRangeId.put(org.getString("number"), org.getLong("id"));
            orgRangeNum.put(org.getLong("id"), org.getString("number"));
        });

        // 行：方案ID，列：组织ID，值：方案；每个方案只取第一个匹配的组织
        Table<Long, Long, DynamicObject> table = HashBasedTable.create();
        // Each assignment names either an entity member or, when entity is empty, a custom
        // property value; assignments with neither are skipped.
        for(DynamicObject scheme:schemeAssignEntitys){
            DynamicObject entity = scheme.getDynamicObject("entity");
            boolean isCustom = false;
            String mnumber;
            long mId;
            if(entity == null){
                isCustom = true;
                DynamicObject propertyvalue = scheme.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyvalue)) {
                    continue;
                }
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            }else{
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            // The range value from the assignment is converted through RangeEnum; the callback
            // keeps only items whose number belongs to the orgs chosen above.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree",
                    mId, mnumber, RangeEnum.getRangeByVal(scheme.getInt("range")), isCustom, modelId);
            rangItem.matchItems((item) -> {
                if (orgRangeId.containsKey(item.number)) {
                    DynamicObject scheme1 = scheme.getDynamicObject("scheme");
                    if (scheme1 != null) {
                        Long schemeId = scheme1.getLong("id");
                        // containsRow keeps just the first org found per scheme: if scheme 7
                        // matches orgs A then B, only the cell (7, A) is stored, even across
                        // several assignments of scheme 7.
                        if (!table.containsRow(schemeId)) {
                            table.put(schemeId, orgRangeId.get(item.number), scheme1);
                        }
                    }
                }
            });
        }
        // A table cell survives only if its scheme id is still in this list after
        // filterSchemeByScenarioAndDate has run with it.
        List<Long> schemeIds = new ArrayList<>(table.rowKeySet());
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId,scenarioNum,periodNum,yearNum,schemeIds);
        // For LG models a cell is also removed when the scheme's location is not PR; the
        // comparison ignores case, so a location of pr stays.
        table.cellSet().removeIf(tableCell -> !schemeIds.contains(tableCell.getRowKey())
                || (isLG && !"PR".equalsIgnoreCase(tableCell.getValue().getString("location"))));
        // Empty means no scheme both matched a selected org and passed the filters, so nothing is
        // submitted.
        if(table.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("未找到可执行的集成方案","BatchEntryIntegrationMsServiceImpl_7","fi-bcm-mservice"));
        }
        // Each remaining cell adds one pair, taking the org number from orgRangeNum and the scheme
        // number from the stored scheme record.
        for (Table.Cell<Long, Long, DynamicObject> cell : table.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();
            // For LG models, schemes whose location is not PR were already removed before the
            // emptiness check, so every remaining cell yields an org and scheme pair.
            integrateEntity.addOrgSchemePair(orgId, orgRangeNum.get(orgId), schemeId, cell.getValue().getString("number"));
        }
    }

    private void validate(Map<String, Object> param) {
        // Parameters are read by the keys Scenario, Year, Period, Entity and model; the model
        // value is matched against shownumber, not number.
        scenarioNum = (String) param.get("Scenario");
        yearNum = (String) param.get("Year");
        periodNum = (String) param.get("Period");
        entityNum = (String) param.get("Entity");
        Object modelShowNum = param.get("model");
        QFilter modelFilter = new QFilter("shownumber", "=", modelShowNum);
        model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number", new QFilter[]{modelFilter});
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码%1$s的体系不存在，请检查体系编码参数",
                    "BatchEntryIntegrationMsServiceImpl_1", "fi-bcm-mservice"),modelShowNum));
        }
        modelId = model.getLong("id");

        QFilter configFilter = new QFilter("model", "=", modelId);
        // This local variable hides the field and holds the model's bcm_hwparam record, not the
        // model itself; a model without that record is rejected.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",  new QFilter[]{configFilter});
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码%1$s的体系未在“参数设置-示例客户参数设置”中配置，请前往配置后重试",
                    "BatchEntryIntegrationMsServiceImpl_2", "fi-bcm-mservice"),modelShowNum));
        }

        // isLG is true only when the record's type equals the LG number exactly.
        isLG = model.getString("type").equals(HWModelTypeEnum.LG.getNumber());

        // Only LG models require Entity; for other models it is read but not used.
        if(isLG && entityNum == null) {
            throw new KDBizException(ResManager.loadKDString("缺少“Entity”组织编码参数","BatchEntryIntegrationMsServiceImpl_11","fi-bcm-mservice"));
        }


    }

    /**
     * dimensionNum must be a SysDimensionEnum number such as Scenario, whose member tree is then
     * searched within the current model; a missing member throws with both the member and
     * dimension numbers in the message.
     */
    private DynamicObject getMember(String dimensionNum, String memberNum){
        SysDimensionEnum dimension = SysDimensionEnum.getEnumByNumber(dimensionNum);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", memberNum);
        DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(dimension.getMemberTreemodel(), "id,number",
                new QFilter[]{filter});
        if(member == null){
            throw new KDBizException(String.format(ResManager.loadKDString("成员编码%1$s不存在，请检查%2$s参数",
                    "BatchEntryIntegrationMsServiceImpl_3","fi-bcm-mservice"),memberNum,dimensionNum));
        }
        return member;
    }
}
