/*
 * Scope options, each holding a label bridge and a string value "0" to "2". The static checks test
 * a raw stored value against one constant's value.
 */
package kd.fi.bcm.common.enums;

public enum CslSchemeScopeEnum {

    ALL(new MultiLangEnumBridge("所有人","CslSchemeScopeEnum_0","fi-bcm-common"),"0"),
    ONESELF(new MultiLangEnumBridge("仅自己","CslSchemeScopeEnum_1","fi-bcm-common"),"1"),
    PERMCLASS(new MultiLangEnumBridge("按权限类","CslSchemeScopeEnum_2","fi-bcm-common"),"2");

    private MultiLangEnumBridge nameBridge;
    private String value;

    CslSchemeScopeEnum(MultiLangEnumBridge nameBridge, String value) {
        this.nameBridge = nameBridge;
        this.value = value;
    }

    /**
     * Calls equals on the constant's value, so a null argument returns false instead of throwing.
     * For example, "2" gives true and "1" gives false.
     */
    public static boolean isPermClassControl(String value){
        return PERMCLASS.value.equals(value);
    }

    public static boolean isOneSelfScope(String value){
        return ONESELF.value.equals(value);
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
