/*
 * Classifies derive-rule field types as STRING, NUMBERIC or INT under codes "0" to "2". A type can
 * be resolved from a stored code or from a database column type name.
 */
package kd.fi.bcm.common.enums.integration.di;

public enum DiDeriveRuleFieldTypeEnum {
    STRING("0"),
    NUMBERIC("1"),
    INT("2");

    DiDeriveRuleFieldTypeEnum(String code){
        this.code = code;
    }

    private String code;

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code falls back to STRING instead of returning null.
     */
    public static DiDeriveRuleFieldTypeEnum getEnumByCode(String code){
        for(DiDeriveRuleFieldTypeEnum value : DiDeriveRuleFieldTypeEnum.values()){
            if(value.code.equals(code)){
                return value;
            }
        }
        return STRING;
    }

    /**
     * Checks integer names first, then numeric, then string. Names containing "decimal" or
     * starting with "varchar" also match, so "decimal(18,2)" gives NUMBERIC and "varchar(50)"
     * gives STRING. Unmatched names return null, and a null name throws NullPointerException at
     * the contains call.
     */
    public static DiDeriveRuleFieldTypeEnum searchEnumByDB(String dbType){
        if ("int8".equalsIgnoreCase(dbType) || "integer".equals(dbType) || "int".equalsIgnoreCase(dbType) || "long".equalsIgnoreCase(dbType) || "bigint".equalsIgnoreCase(dbType) || "smallint".equalsIgnoreCase(dbType)) {
            return INT;
        }
        if ("numeric".equalsIgnoreCase(dbType) || dbType.contains("decimal") || "float".equalsIgnoreCase(dbType) || "double".equals(dbType)) {
            return NUMBERIC;
        }
        if ("text".equals(dbType) || "char".equals(dbType) || "character".equalsIgnoreCase(dbType) || "varchar".equals(dbType) || "character varying".equals(dbType) || dbType.startsWith("varchar")) {
            return STRING;
        }
        return null;
    }

}
