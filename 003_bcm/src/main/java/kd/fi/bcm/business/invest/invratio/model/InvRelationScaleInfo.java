/*
 * Carries one investment relation's share-scale data. The organization unit, shareholder and
 * investee company each appear both as a number string and as an id, next to relation type,
 * category, a map of confirmed scales, and the model, year, period, scenario and consolidation
 * scheme ids. The fields carry validation annotations: @NotNull on the required ones, and
 * @MemberPerm naming the write permission tied to the organization unit id, year, period and
 * scenario. All accessors are plain get and set pairs.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;
import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;

public class InvRelationScaleInfo {
    /**
     * Only the number form of the organization unit is marked required; orgUnitId below carries
     * the permission check instead.
     */
    @NotNull
    private String orgUnit;
    /**
     * Shareholder and investee company carry no annotations in either form, so they may stay null.
     */
    private String shareholder;

    private String investCompany;
    @MemberPerm(MemberCheckEnum.ENTITY_HAVE_WRITE_PERM)
    private Long orgUnitId;
    private Long shareholderId;
    private Long investCompanyId;
    @NotNull
    private String relationType;
    @NotNull
    private String categorized;
    /**
     * Confirmed scales keyed by string; the setter keeps the caller's map itself and the getter
     * hands back that same instance, so changes on either side are shared.
     */
    private Map<String,BigDecimal> confirmScaleMap;
    @NotNull
    private Long model;
    @NotNull
    @MemberPerm(MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long year;
    @NotNull
    @MemberPerm(MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    private Long period;
    @NotNull
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long scenario;

    /**
     * The consolidation scheme is the only context id here without annotations.
     */
    private Long cslscheme;

    public Long getCslscheme() {
        return cslscheme;
    }

    public void setCslscheme(Long cslscheme) {
        this.cslscheme = cslscheme;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public String getShareholder() {
        return shareholder;
    }

    public void setShareholder(String shareholder) {
        this.shareholder = shareholder;
    }

    public String getInvestCompany() {
        return investCompany;
    }

    public void setInvestCompany(String investCompany) {
        this.investCompany = investCompany;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public Map<String, BigDecimal> getConfirmScaleMap() {
        return confirmScaleMap;
    }

    public void setConfirmScaleMap(Map<String, BigDecimal> confirmScaleMap) {
        this.confirmScaleMap = confirmScaleMap;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getScenario() {
        return scenario;
    }

    public void setScenario(Long scenario) {
        this.scenario = scenario;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public Long getShareholderId() {
        return shareholderId;
    }

    public void setShareholderId(Long shareholderId) {
        this.shareholderId = shareholderId;
    }

    public Long getInvestCompanyId() {
        return investCompanyId;
    }

    public void setInvestCompanyId(Long investCompanyId) {
        this.investCompanyId = investCompanyId;
    }

}
