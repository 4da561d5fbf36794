/*
 * Holds one DynamicObject set at construction and hands back that same reference, never a
 * replacement.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A transferred bill or entry row.
 */
public class DynamicObjWrap {
    private final DynamicObject value;

    public DynamicObjWrap(DynamicObject value) {
        this.value = value;
    }

    public DynamicObject getValue() {
        return value;
    }
}
