package kd.fi.bcm.common.enums;

/**
 *管理体系权限控制方式 1.管理权 2使用权
 *
 */
public enum PermControlEnum {

    /**
     * 管理权
     */
    MANAGE( new MultiLangEnumBridge("管理权","PermControlEnum_0","fi-bcm-common"), "1"),
    /**
     * 使用权
     */
    USE( new MultiLangEnumBridge("使用权","PermControlEnum_1","fi-bcm-common"),"2");

    /**
     * This is never assigned. getName reads the bridge instead.
     */
    private String name;
    private String value;
    private MultiLangEnumBridge bridge;

    /**
     * constructor.
     *
     * @param bridge multi-language name
     * @param value mapping data value
     */
    PermControlEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The name is resolved on each call from the bridge, in the current language.
     */
    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

}
