/*
 * Holds the settings for one investment-relation rule run. Model, scenario, year and period go to
 * the base context. The consolidation scheme id, merge organization id, organization unit number
 * and two flags for static and dynamic stock calculation are set afterwards. queryMergeOrg
 * resolves and caches the merge organization node, and addProperty/getProperty keep a small
 * free-form map for extra values.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public  class InvRelationRuleContext extends AbstractContext {
    private Long cslschemeId;
    private Long mergeOrgId;
    /**
     * Filled on the first queryMergeOrg call and never reset, so setMergeOrgId must come before
     * that call or the earlier node keeps being returned.
     */
    private IDNumberTreeNode mergeNode= null;
    private String orgUnitNumber;
    private boolean isCalcStaticstock;
    private boolean isCalcdynamicStock;
    private Map<String,Object> properties = null;

    public InvRelationRuleContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public boolean isCalcStaticstock() {
        return isCalcStaticstock;
    }

    public void setCalcStaticstock(boolean calcStaticstock) {
        isCalcStaticstock = calcStaticstock;
    }

    public boolean isCalcdynamicStock() {
        return isCalcdynamicStock;
    }

    public void setCalcdynamicStock(boolean calcdynamicStock) {
        isCalcdynamicStock = calcdynamicStock;
    }

    public String getOrgUnitNumber() {
        return orgUnitNumber;
    }

    public void setOrgUnitNumber(String orgUnitNumber) {
        this.orgUnitNumber = orgUnitNumber;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public IDNumberTreeNode queryMergeOrg(){
        if (mergeNode==null){
            mergeNode = MemberReader.findEntityMemberById(getModelNum(),getMergeOrgId());
        }
        return mergeNode;
    }

    /**
     * Nothing is stored here: each call goes to MemberReader again.
     */
    public IDNumberTreeNode queryOrg(String orgNum){
        return MemberReader.findEntityMemberByNum(getModelNum(),orgNum);
    }

    public void addProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>(2);
        }
        properties.put(key, value);
    }

    /**
     * Returns null when no property was ever added or the key is absent; the cast is unchecked, so
     * asking for the wrong type fails only where the caller uses the result.
     */
    public <T> T getProperty(String key) {
        if (properties == null) {
            return null;
        }
        return (T) properties.get(key);
    }
}
