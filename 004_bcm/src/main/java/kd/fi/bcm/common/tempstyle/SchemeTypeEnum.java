/*
 * Two scheme types, keyed by the strings "1" and "2".
 */
package kd.fi.bcm.common.tempstyle;

public enum SchemeTypeEnum {
    FIX("1"),
    DY("2");

    private String type ;

    SchemeTypeEnum(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear scan; null or an unknown string returns null.
     */
    public static SchemeTypeEnum getEnumByType(String type){
        for(SchemeTypeEnum t : values()){
            if(t.getType().equals(type)){
                return t;
            }
        }
        return null;
    }
}
