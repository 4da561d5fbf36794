/*
 * Runs investment-only business rules for the EIRpt process for one org unit and period held in an
 * InvRelationRuleContext. getBizRuleExecParam turns the context into common dimension parameters,
 * excBizRule fetches the matching rules, creates execution records and hands both to
 * InvestServiceHelper.excRule. getCalcTypeWay maps the context's static and dynamic flags to a
 * CalcTypeWayEnum code that is passed to the rules as a string.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRuleContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class InvRelationExcRuleService {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationExcRuleService.class);
    protected InvRelationRuleContext ctx;

    public InvRelationExcRuleService(InvRelationRuleContext context) {
        this.ctx = context;
    }

    /**
     * The org unit is looked up by number first because its currency member comes from that node;
     * entity, year, period, scenario, currency and the given process are then set as common
     * parameters, each as an id and number pair.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), ctx.getOrgUnitNumber());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFyId(), ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(),
                process);

        return p;
    }

    /**
     * The returned array is whatever InvestServiceHelper.excRule gives back, or an empty array
     * when no rule matches.
     */
    public Object[] excBizRule() {
        BizRuleExecParam param = getBizRuleExecParam("EIRpt");
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(ctx.getModelNum(), f -> {
            f.add("bizrule.executetype", "in", BizRuleExecuteTypeEnum.INVEST_ONLY.getCode());
        }, new String[] { "EIRpt" });

        // Only rules with non-empty content go into the rule list, while every fetched record
        // still gets an execution record below.
        List<Pair<Long, String>> bizRuleList = new ArrayList<>();
        allocateRecords.forEach(e -> {
            String content = e.getString("bizrule.content");
            if (StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(Long.valueOf(e.getLong("bizrule.id")), content));
            }
        });

        // With no matching rules nothing is executed and no execution records are created.
        if (CollectionUtils.isEmpty(allocateRecords)) {
            return Collections.emptyList().toArray();
        }
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param, ctx.getModelId());
        // 封装业务规则
        param.setBizRuleList(bizRuleList);
        param.setExecuteType(BizRuleExecuteTypeEnum.INVEST_ONLY);
        //计算类型作为规则计算参数
        int calcTypeWay = getCalcTypeWay() ;
        param.setCalcTypeWay(String.valueOf(calcTypeWay));
        // The single prepared parameter is passed both on its own and as a one-element list.
        List<BizRuleExecParam> excuteParams = new ArrayList<>();
        excuteParams.add(param);
        return InvestServiceHelper.excRule(param, records, excuteParams);
    }

    //获取获取计算类型方式
    private int getCalcTypeWay() {
        boolean calcStaticstock = this.ctx.isCalcStaticstock();
        boolean calcdynamicStock = this.ctx.isCalcdynamicStock();
        //0为静态 1为动态 2为所有
        if (calcStaticstock && !calcdynamicStock) {
            return CalcTypeWayEnum.STATICSTOCK.getCode();
        } else if (!calcStaticstock && calcdynamicStock) {
            return CalcTypeWayEnum.DYNAMICSTOCK.getCode();
        }
        return CalcTypeWayEnum.ALL.getCode();
    }

    /**
     * Codes 0, 1 and 2 are the values sent to the rules as the calculation type.
     */
    public enum CalcTypeWayEnum {

        STATICSTOCK(0, new MultiLangEnumBridge("静态股比", "InvRelationExcRuleService_1", "fi-bcm-common")),
        DYNAMICSTOCK(1, new MultiLangEnumBridge("动态股比", "InvRelationExcRuleService_2", "fi-bcm-common")),
        ALL(2, new MultiLangEnumBridge("全部", "InvRelationExcRuleService_3", "fi-bcm-common"));

        private int code;
        private MultiLangEnumBridge name;

        CalcTypeWayEnum(int code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }

    }

}
