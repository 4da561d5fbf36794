/*
 * Bundles the model, scenario, year and period, a set of organisation node ids and a set of
 * template strings as input for generating investment ledgers from shareholding ratios. It is a
 * plain holder with no logic, and the sets are stored and returned as the same objects.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.util.Set;

/**
 * @Description 根据持股比例关系生成投资台账所需参数封装
 */
public class InvGenerateInvestDTO {

    private Long modelId;
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    /**
     * These two fields have no access modifier, so code in this package can read and write them
     * directly, bypassing the setters.
     */
    Set<Long> orgNodes;
    Set<String> templationSet;

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getOrgNodes() {
        return orgNodes;
    }

    public void setOrgNodes(Set<Long> orgNodes) {
        this.orgNodes = orgNodes;
    }

    public Set<String> getTemplationSet() {
        return templationSet;
    }

    public void setTemplationSet(Set<String> templationSet) {
        this.templationSet = templationSet;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
