/*
 * An unchanging pair of log level and message: both are set once by the constructor and there are
 * no setters. Java serialization can write it, since enums serialize by name.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

/**
 * One line a business rule script logged while running.
 */
public class BizRuleDebugLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BizRuleDebugLogInfoEnum level;

    private String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
