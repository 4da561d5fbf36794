/*
 * Carries one investment relation between a holding company and an invested company: ids, numbers
 * and names of both sides, the share-ratio type and its category, the template ids dispensed to it
 * and an adjustment-template flag. Most fields are public and read both directly and through
 * getters, while put and get keep extra values in a map.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 *
 * 投资关系模型
 *
 */
public class RelaModel {

    public long holdCompanyId;

    public String holdCompanyNum;

    public String holdCompanyName;

    public long invCompanyId;

    public String invCompanyNum;

    public String invCompanyName;

    private String relationType; //当前节点股比类型

    private String categorized; //当前节点类型

    /**
     * The getter returns this same set, so callers add template ids to it in place.
     */
    public Set<Long> dispenseTmplIds = new HashSet<>();

    public boolean isUsedInvAdjElimTmpl = false;



    public Map<String,Object> property = new HashMap<>();

    public RelaModel() {
    }

    public void put(String key, Object value) {
        this.property.put(key, value);
    }

    /**
     * Unchecked cast to the caller's type; an absent key returns null.
     */
    public <T> T get(String key) {
        return (T) this.property.get(key);
    }

    public long getHoldCompanyId() {
        return holdCompanyId;
    }

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getHoldCompanyName() {
        return holdCompanyName;
    }

    public long getInvCompanyId() {
        return invCompanyId;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getInvCompanyName() {
        return invCompanyName;
    }

    public Set<Long> getDispenseTmplIds() {
        return dispenseTmplIds;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return isUsedInvAdjElimTmpl;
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
}
