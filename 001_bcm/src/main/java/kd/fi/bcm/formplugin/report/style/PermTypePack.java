package kd.fi.bcm.formplugin.report.style;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * Holds the permission found so far while members are compared one after another.
 */
public class PermTypePack {
    public PermEnum permType;

    public PermTypePack(PermEnum permType) {
        this.permType = permType;
    }
}
