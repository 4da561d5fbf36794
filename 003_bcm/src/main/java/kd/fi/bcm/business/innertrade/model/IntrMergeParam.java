/*
 * Holds the dimension selections for one merge run: model, template, entity, scenario, year,
 * period and currency. IntrMergeContext reads these during its constructor: the template id loads
 * the template, entity p1 and the year and period ids resolve the currency, entity p3 filters the
 * org tree by longnumber, and year p2 with period p1 build the org-structure filter. Because the
 * context derives its state only at construction, changing a value here through a setter
 * afterwards does not update a context that is already built.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

public class IntrMergeParam implements Serializable {

    private static final long serialVersionUID = -7770212469109864982L;

    private Pair<Long, String> model;
    private Long templateId;
    /**
     * IntrMergeContext uses p1 as the entity id, prints p2 in its currency error, and matches p3
     * against longnumber paths.
     */
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    /**
     * p2 may be the EC or DC currency number, which IntrMergeContext replaces with the entity's
     * concrete currency.
     */
    private Pair<Long, String> currency;
    /**
     * Not set by the constructor, so it is null until setModelNumber is called.
     */
    private String modelNumber;
    /**
     * Boolean.FALSE is unboxed, so the flag starts false.
     */
    private boolean isSmartMerge = Boolean.FALSE;

    /**
     * Sets every field except modelNumber and isSmartMerge, which keep their defaults.
     */
    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity,
                          Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period,
                          Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public boolean isSmartMerge() {
        return isSmartMerge;
    }

    public void setSmartMerge(boolean smartMerge) {
        isSmartMerge = smartMerge;
    }
}
