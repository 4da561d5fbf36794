package kd.fi.bcm.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 三元组
 * @param <W>
 * @param <O>
 * @param <P>
 */
public class Tuple<W, O, P> implements Serializable {

    /**
     * Fixed version; changing it breaks deserializing tuples that were stored earlier.
     */
    private final static long serialVersionUID = 1L;

    /**
     * 第一元素
     */
    public final W p1;
    /**
     * 第二元素
     */
    public final O p2;

    /**
     * 第三元素
     */
    public final P p3;

    /**
     * 初始化构造函数
     *
     * @param py1 W
     * @param py2 O
     * @param py3 P
     */
    public Tuple(W py1, O py2, P py3) {
        // Elements may be null; equals and hashCode allow for null.
        this.p1 = py1;
        this.p2 = py2;
        this.p3 = py3;
    }

    /**
     * jackson 反序列化时使用的工厂方法
     *
     * @param py1
     * @param py2
     * @param py3
     * @param <W>
     * @param <O>
     * @param <P>
     * @return
     */
    @JsonCreator
    public static <W, O, P> Tuple<W, O, P> create(@JsonProperty("W") W py1, @JsonProperty("O") O py2, @JsonProperty("P") P py3) {
        // JSON keys are "W", "O" and "P", not the field names p1 to p3.
        return new Tuple<W, O, P>(py1, py2, py3);
    }

    /**
     * Built by reflection over the fields.
     */
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Combines all three elements in order, matching equals.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(p1).append(p2).append(p3).toHashCode();
    }
    /**
     * Generic types are not checked: a Tuple with equal values matches whatever its type
     * parameters.
     */
    public boolean equals(Object paramObject) {
        if (!(paramObject instanceof Tuple)) {
            return false;
        }
        Tuple p = (Tuple)paramObject;
        return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).append(p3, p.p3).isEquals();
    }
}
