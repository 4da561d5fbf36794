/*
 * Carries everything one business-rule run needs and is Serializable, so it can be passed on as a
 * whole. The model number is fixed at construction, while the rules and the members for each
 * dimension are filled in afterwards. The typed getters for entity, year, period, scenario,
 * currency and process read member pairs from CommonParam under preset dimension keys. An absent
 * member reads as id 0 and number null rather than failing.
 */
package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * What a run of business rules needs: the model, the rules (id, script) and the dimension members
 * the rules run for.
 */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNum;

    /**
     * Each pair holds a rule id and its script; the list starts empty, and setBizRuleList replaces
     * it by reference.
     */
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>();

    private CommonParam commonParam = new CommonParam();

    private BizRuleExecuteTypeEnum executeType;

    private String calcTypeWay;

    private String paperTemplateNumber;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /**
     * Looked up through MemberReader on every call; no id is stored.
     */
    public long getModelId() {
        return MemberReader.findModelIdByNum(modelNum);
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    /**
     * Returns this so that dimension members can be added in a chain; a second call for the same
     * dimension replaces the first.
     */
    public BizRuleExecParam addCommonParamPair(String dim, Long id, String number) {
        commonParam.addCommonParamPair(dim, id, number);
        return this;
    }

    /**
     * Stores the given pair object itself rather than building a new one.
     */
    public BizRuleExecParam addCommonParamPair(String dim, Pair<Long, String> member) {
        commonParam.getDimMembers().put(dim, member);
        return this;
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    public long getEntityId() {
        return memberId(PresetConstant.ENTITY_DIM);
    }

    public long getFyId() {
        return memberId(PresetConstant.FY_DIM);
    }

    public long getPeriodId() {
        return memberId(PresetConstant.PERIOD_DIM);
    }

    public long getScenarioId() {
        return memberId(PresetConstant.SCENE_DIM);
    }

    public long getCurrencyId() {
        return memberId(PresetConstant.CURRENCY_DIM);
    }

    public long getProcessId() {
        return memberId(PresetConstant.PROCESS_DIM);
    }

    public String getEntityNumber() {
        return memberNumber(PresetConstant.ENTITY_DIM);
    }

    public String getFyNumber() {
        return memberNumber(PresetConstant.FY_DIM);
    }

    public String getPeriodNumber() {
        return memberNumber(PresetConstant.PERIOD_DIM);
    }

    public String getScenarioNumber() {
        return memberNumber(PresetConstant.SCENE_DIM);
    }

    public String getCurrencyNumber() {
        return memberNumber(PresetConstant.CURRENCY_DIM);
    }

    public String getProcessNumber() {
        return memberNumber(PresetConstant.PROCESS_DIM);
    }

    /**
     * 0 stands both for a missing dimension and for a pair whose id is null.
     */
    private long memberId(String dim) {
        Pair<Long, String> member = commonParam.getDimMemberPair(dim);
        return member == null || member.p1 == null ? 0L : member.p1;
    }

    private String memberNumber(String dim) {
        Pair<Long, String> member = commonParam.getDimMemberPair(dim);
        return member == null ? null : member.p2;
    }

    /**
     * Dimension members of a run: one member (id, number) per context dimension, and extra
     * dimensions given by member numbers only.
     */
    public static class CommonParam implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Context dimensions in insertion order, each with one member as (id, number).
         */
        private final Map<String, Pair<Long, String>> dimMembers = new LinkedHashMap<>(16);

        /**
         * Extra dimensions given only by member numbers, possibly several for one dimension; the
         * typed getters never read these.
         */
        private final Map<String, String[]> externalParams = new LinkedHashMap<>(4);

        public CommonParam addCommonParamPair(String dim, Long id, String number) {
            dimMembers.put(dim, Pair.onePair(id, number));
            return this;
        }

        public CommonParam addExternalCommParams(String dim, String[] members) {
            externalParams.put(dim, members);
            return this;
        }

        public Pair<Long, String> getDimMemberPair(String dim) {
            return dimMembers.get(dim);
        }

        public Map<String, Pair<Long, String>> getDimMembers() {
            return dimMembers;
        }

        public Map<String, String[]> getExternalParams() {
            return externalParams;
        }

        @Override
        public String toString() {
            // Renders the dimension members first, then the external params, e.g.
            // 'Entity:E01;Period:P01;Account:A1,A2;'. Only member numbers appear; ids are left
            // out.
            StringBuilder sb = new StringBuilder();
            dimMembers.forEach((dim, member) -> sb.append(dim).append(':').append(member.p2).append(';'));
            externalParams.forEach((dim, members) -> sb.append(dim).append(':').append(String.join(",", members)).append(';'));
            return sb.toString();
        }
    }
}
