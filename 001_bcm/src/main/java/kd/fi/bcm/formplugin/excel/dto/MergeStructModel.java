/*
 * Holds one organisation's place in a merge structure for a given model, scenario, year and
 * period: its id, two organisation numbers, its name and a merge flag. The model, scenario, year
 * and period are held only as ids, so readers need their own lookups to get numbers or names.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class MergeStructModel {
    private long id;
    /**
     * `orglNumber` and `orgNumber` are separate fields with separate accessors, and nothing here
     * keeps them in step.
     */
    private String orglNumber;
    private long modelId;
    private boolean merge;
    private String orgNumber;
    private long periodId;
    private long yearId;
    private String orgName;
    private long scenarioId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrglNumber() {
        return orglNumber;
    }

    public void setOrglNumber(String orglNumber) {
        this.orglNumber = orglNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The boolean getter is `getMerge`, so the bean property is "merge".
     */
    public boolean getMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }
}
