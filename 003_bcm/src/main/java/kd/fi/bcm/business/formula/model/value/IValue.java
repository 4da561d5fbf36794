/*
 * Typed checks over a wrapped result: each is-method inspects the object from ofValue, and isNull
 * is true only for a null that isNotExist does not flag.
 */
package kd.fi.bcm.business.formula.model.value;

import java.util.Date;

public interface IValue {
	/**
	 * get value of v
	 * @return v
	 */
	Object ofValue();
	
	default boolean isNumber() {
		return ofValue() instanceof Number;
	}
	default boolean isDate() {
		return ofValue() instanceof Date;
	}
	default boolean isString() {
		return ofValue()  instanceof String;
	}
	default boolean isBoolean() {
		return ofValue() instanceof Boolean;
	}
	default boolean isNull() {
		return ofValue()==null && !isNotExist();
	}
	default boolean isNotExist() {
		return false;
	}
	
	default boolean isExcepton() {
		return ofValue() instanceof Exception; 
	}
}
