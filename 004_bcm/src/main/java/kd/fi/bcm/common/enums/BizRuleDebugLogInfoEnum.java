/*
 * Pairs the two debug output modes with a lowercase name and an int level, 1 for debug and 2 for
 * log.
 */
package kd.fi.bcm.common.enums;

public enum BizRuleDebugLogInfoEnum {
    DEBUG("debug", 1),
    LOG("log", 2);
    private String name;
    private int level;

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    private BizRuleDebugLogInfoEnum(String name, int level) {
        this.name = name;
        this.level = level;
    }
}
