/*
 * Defines four model states with the single-letter codes "C" to "F" and localized names.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ModelStatusEnum {
    //已审核
    AUDIT(getAudit(), "C"),
    //已移除
    REMOVAL(getRemoval(), "D"),
    //待还原
    RESTORE(getRestore(), "E"),
    //待删除
    DELETE(getDelete(), "F");

    /**
     * Resolved once through ResManager as the constants are built. getName then keeps the text for
     * the language active at that moment, not the caller's current one.
     */
    private String name;
    private String value;

    private ModelStatusEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Called only while the constants are built, so the text it looks up is fixed from then on.
     */
    private static String getAudit() {
        return ResManager.loadKDString("已审核","ModelStatusEnum_0", "fi-bcm-common");
    }

    private static String getRemoval() {
        return ResManager.loadKDString("已移除","ModelStatusEnum_1" ,"fi-bcm-common");
    }

    private static String getRestore() {
        return ResManager.loadKDString("待还原","ModelStatusEnum_2", "fi-bcm-common");
    }

    private static String getDelete() {
        return ResManager.loadKDString("待删除", "ModelStatusEnum_3","fi-bcm-common");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
