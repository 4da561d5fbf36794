/*
 * Maps a style scheme type string, "1" for FIX or "2" for DY, to its constant; getEnumByType
 * returns null for any other value, including null.
 */
package kd.fi.bcm.common.enums;

/**
 * 样式方案类型枚举
 */
public enum StyleSchemeTypeEnum {

    //固定式
    FIX("1"),
    //动态式
    DY("2"),
    ;

    private String type;

    StyleSchemeTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static StyleSchemeTypeEnum getEnumByType(String type){
        for(StyleSchemeTypeEnum t : StyleSchemeTypeEnum.values()){
            if (t.getType().equals(type)) {
                return t;
            }
        }
        return null;
    }
}
