/*
 * Two ways a setting can take effect, apply and exception, keyed by the integer index 10 or 20.
 * Both names are loaded from resources once, when the enum class initializes.
 */
package kd.fi.bcm.common.enums.template;

import kd.bos.dataentity.resource.ResManager;

public enum DisEffectWayEnum {
    APPLY(getApplyMessage(), 10),
    EXCEPETION(getExceptionMessage(), 20);

    private String name;
    private int index;

    DisEffectWayEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Returns the constant whose index equals val, or null for any other value, such as 0.
     */
    public static DisEffectWayEnum getDisEffectWayEnum(int val) {
        for (DisEffectWayEnum disEffectWayEnum : DisEffectWayEnum.values()) {
            if (disEffectWayEnum.getIndex() == val) {
                return disEffectWayEnum;
            }
        }
        return null;
    }
    
    public static String getApplyMessage() {
    	return ResManager.loadKDString("适用", "DisEffectWayEnum_0", "fi-bcm-common", new Object[0]);
    }
    
    public static String getExceptionMessage() {
    	return ResManager.loadKDString("例外", "DisEffectWayEnum_1", "fi-bcm-common", new Object[0]);
    }

    /**
     * Only an exact 20 counts as not applying; 10, 0 and any unknown value all return true.
     */
    public static boolean isApply(int val){
        return DisEffectWayEnum.EXCEPETION.getIndex() != val;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
