/*
 * Immutable pair of a number and a Long id, used to hand the model and other items to the
 * conversion context.
 */
package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * description: 简单的value object
 */
public class SimpleVo {
    public final String number;
    public final Long id;

    public SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(SimpleItem simpleItem) {
        // The id from SimpleItem must be a Long, or the cast throws ClassCastException.
        return new SimpleVo(simpleItem.getNumber(), (Long) simpleItem.getId());
    }
}
