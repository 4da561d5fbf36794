/*
 * Carries one derive-rule scheme into its ETL run. It holds the scheme's number, its name and the
 * rules built from its entry rows, plus the batch id and intermediate table name that the caller
 * sets before the run.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.Collection;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;

public class DIDeriveRuleContext {
    Collection<DIDeriveRule> diDeriveRuleList;
    private String tableName;
    private Long executeId;
    private String number;
    private String name;



    public DIDeriveRuleContext(String number, String name) {
        this.name = name;
        this.number = number;
    }

    /**
     * Rules come from the record's "entryentity" rows through DIDeriveRule.transform, with the
     * prefix "f".
     */
    public DIDeriveRuleContext(DynamicObject dy, boolean needTableFieldPrefix) {
        this(dy.getString("number"), dy.getString("name"));
        this.diDeriveRuleList = DIDeriveRule.transform(dy.getDynamicObjectCollection("entryentity"),"f");
    }

    public Collection<DIDeriveRule> getDiDeriveRuleList() {
        return diDeriveRuleList;
    }

    public void setDiDeriveRuleList(Collection<DIDeriveRule> diDeriveRuleList) {
        this.diDeriveRuleList = diDeriveRuleList;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        // Stored lowercased with the English locale, so the result does not depend on the default
        // locale; a null name throws NullPointerException.
        this.tableName = tableName.toLowerCase(Locale.ENGLISH);
    }

    public Long getExecuteId() {
        return executeId;
    }

    public void setExecuteId(Long executeId) {
        this.executeId = executeId;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
