/*
 * An immutable pair of two values, p1 and p2. Equality and hashing use both fields through
 * commons-lang builders. A Jackson factory reads the values from JSON properties named W and O.
 */
package kd.fi.bcm.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <b>描述:</b> 实现了二元组的功能
 *
 */
public class Pair<W, O> implements Serializable {
	private static final long serialVersionUID = 1L;
	public final W p1;
	public final O p2;

	public Pair(W p1, O p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@JsonCreator
	public static <W, O> Pair<W, O> onePair(@JsonProperty("W") W p1, @JsonProperty("O") O p2) {
		return new Pair<>(p1, p2);
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(p1).append(p2).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// instanceof ignores type arguments, so pairs with different declared types are equal when
		// both parts are equal. Null parts compare equal to null.
		if (!(o instanceof Pair))
			return false;

		Pair p = (Pair) o;
		return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).isEquals();
	}
}
