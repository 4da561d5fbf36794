/*
 * Ranks value-item match kinds from Low (1) through Like, In and Between to High (5), so a higher
 * value means a higher priority, and gives each a localized name.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum ValueItemPriorityEnum {
	/**
	 * Each name is computed once, by a static helper calling ResManager while the enum class
	 * initializes, and getName() then returns that stored string. The other enums here load their
	 * text on each call instead.
	 */
	LOW("Low", 1,  getLow()),
	LIKE("Like", 2,  getLike()),
	IN("In", 3,  getIn()),
	BETWEEN("Between", 4,  getBetween()),
	HIGH("High", 5,  getHigh());
	
	private String number;
	private int value;
	private String name;
	
    
    ValueItemPriorityEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
    
    private static String getHigh() {
        return ResManager.loadKDString("高优先级明细", "ValueItemPriorityEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getBetween() {
        return ResManager.loadKDString("中优先级between", "ValueItemPriorityEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getIn() {
        return ResManager.loadKDString("中优先级in", "ValueItemPriorityEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getLike() {
        return ResManager.loadKDString("中优先级like", "ValueItemPriorityEnum_3", "fi-bcm-common", new Object[0]);
    }

    private static String getLow() {
        return ResManager.loadKDString("低优先级*", "ValueItemPriorityEnum_4", "fi-bcm-common", new Object[0]);
    }
}
