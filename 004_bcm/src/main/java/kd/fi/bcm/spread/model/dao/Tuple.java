/*
 * An immutable pair that can be serialized and is readable by Jackson through the k and v
 * properties. Equality, hashing and text all look inside arrays.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 二元组；比较时数组按内容比较
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K k;

    public final V v;

    @JsonCreator
    public Tuple(@JsonProperty("k") K k, @JsonProperty("v") V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> newOne(K k, V v) {
        return new Tuple<>(k, v);
    }

    @Override
    public boolean equals(Object obj) {
        // deepEquals compares array contents, so two pairs of new int[]{1} and "a" are equal. The
        // exact class is not checked, so a subclass instance can also be equal.
        return obj instanceof Tuple && Objects.deepEquals(k, ((Tuple<?, ?>) obj).k) && Objects.deepEquals(v, ((Tuple<?, ?>) obj).v);
    }

    @Override
    public int hashCode() {
        // deepHashCode agrees with deepEquals, so such pairs work as hash keys. Arrays are held by
        // reference, so changing one later changes the hash. The same pair prints as [[1], a].
        return Arrays.deepHashCode(new Object[] { k, v });
    }

    @Override
    public String toString() {
        return Arrays.deepToString(new Object[] { k, v });
    }
}
