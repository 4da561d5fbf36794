/*
 * Serializable, immutable id-and-number pair whose id may be any object; Jackson builds it through
 * newOne from the "id" and "number" properties, and toString lists the fields by reflection.
 */
package kd.fi.bcm.business.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ToStringHelper;

public class SimpleItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Object id;
    public final String number;

    public SimpleItem(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    @JsonCreator
    public static SimpleItem newOne(@JsonProperty("id") Object id, @JsonProperty("number") String number) {
        return new SimpleItem(id, number);
    }

    public static SimpleItem newOne(SimpleVo simpleVo) {
        return new SimpleItem(simpleVo.id, simpleVo.number);
    }

    /**
     * The id must be a Long or null, otherwise the cast throws ClassCastException.
     */
    public static Pair<Long, String> toPair(SimpleItem item) {
        return Pair.onePair((Long) item.getId(), item.getNumber());
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to, so a mismatch fails at the
     * call site, not here.
     */
    public <T> T getId() {
        return (T) id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }
}
