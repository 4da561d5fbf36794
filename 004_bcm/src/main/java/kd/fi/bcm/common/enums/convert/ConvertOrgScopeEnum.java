/*
 * Defines the three organization scopes a conversion rule can cover, each carrying a string code
 * "1", "2" or "3" that is read through getScope or the public scope field.
 */
package kd.fi.bcm.common.enums.convert;

/**
 * 折算规则组织范围枚举
 */
public enum ConvertOrgScopeEnum {
    /**
     * 当前组织
     */
    CURRENT_ORG("1"),
    /**
     * 本级和直接下级组织
     */
    DIRECT_SUB_ORG("2"),
    /**
     * 本级和所有，包括非直接下级
     */
    ALL_SUB_ORG("3");

    public String scope;

    private ConvertOrgScopeEnum(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
