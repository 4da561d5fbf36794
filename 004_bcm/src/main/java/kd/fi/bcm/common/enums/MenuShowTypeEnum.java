/*
 * Lists the ways a menu can show an item: by number, by name or by both. Each is keyed by a
 * two-digit code, with a lowercase type word alongside.
 */
package kd.fi.bcm.common.enums;

public enum MenuShowTypeEnum {

    // 编码
    NUMBER("01", "number"),
    // 名称
    NAME("02", "name"),
    // 编码、名称
    NUMBERNDNAME("03", "numberndname");

    MenuShowTypeEnum(String value, String type) {
        this.value = value;
        this.type = type;
    }

    private String value;
    private String type;

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }


    /**
     * Matches only the code, not the type word, so "01" gives NUMBER while "number" or null gives
     * null.
     */
    public static MenuShowTypeEnum getMenuShowTypeEnum(String value){
        for (MenuShowTypeEnum typeEnum : MenuShowTypeEnum.values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }

        return null;
    }

}
