/*
 * Carries one report's data: the acting user, the report and template ids, the model, entity,
 * scenario, year, period and currency selections, the spreadsheet JSON and spread manager strings,
 * and an IntrTable. The no-argument constructor leaves every field null for setter-based filling.
 * The full constructor sets everything except reportId, which only setReportId assigns, so
 * reportId is null until that call under either constructor. Getters and setters hand over
 * references as they are, so the table and the dimension pairs are shared with whoever passed them
 * in.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

public class IntrReportData implements Serializable {

    private static final long serialVersionUID = -7543862996692127354L;

    private Long actionUserId;
    /**
     * Null after either constructor until setReportId is called.
     */
    private Long reportId;
    private Long templateId;
    private Pair<Long, String> model;
    /**
     * Same three-part entity tuple shape as IntrMergeParam's entity.
     */
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Both strings are stored as given. Nothing in this class parses or checks them.
     */
    private String spreadJson;
    private String spreadManager;
    /**
     * The caller's IntrTable instance itself, so later changes to it show through getTable.
     */
    private IntrTable table;

    /**
     * Leaves every field null. Callers fill it through setters.
     */
    public IntrReportData() {
    }

    /**
     * The arguments are in a different order from the field declarations: actionUserId first, then
     * templateId, with no reportId argument.
     */
    public IntrReportData(Long actionUserId, Long templateId, Pair<Long, String> model, Tuple<Long, String, String> entity,
                          Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,
                          String spreadJson, String spreadManager, IntrTable table) {
        this.actionUserId = actionUserId;
        this.templateId = templateId;
        this.model = model;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.spreadJson = spreadJson;
        this.spreadManager = spreadManager;
        this.table = table;
    }

    public Long getActionUserId() {
        return actionUserId;
    }

    public void setActionUserId(Long actionUserId) {
        this.actionUserId = actionUserId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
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

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable table) {
        this.table = table;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setSpreadManager(String spreadManager) {
        this.spreadManager = spreadManager;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public String getSpreadManager() {
        return spreadManager;
    }
}
