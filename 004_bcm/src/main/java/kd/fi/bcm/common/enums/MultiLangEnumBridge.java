/*
 * Carries a default text with a resource key and a system type, so an enum constant can fetch its
 * localized label from ResManager when asked instead of holding a fixed string.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 *  多语言桥接实体类
 */
public class MultiLangEnumBridge {
    //描述
    private String description;
    //多语言字符串唯一标识编码
    private String resourceID;
    //业务标识
    private String systemType;

    /**
     * Leaves resourceID and systemType null, so loadKDString then passes nulls to ResManager.
     */
    public MultiLangEnumBridge(String description) {
        this.description = description;
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Resolves the text again on every call, so the result follows the language in effect at that
     * moment.
     */
    public String loadKDString() {
        return ResManager.loadKDString(this.getDescription(), this.getResourceID(), this.getSystemType());
    }

    public String getDescription() {
        return description;
    }

    /**
     * An enum constant holds its bridge, so changing the description here alters the default text
     * that constant uses everywhere.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
