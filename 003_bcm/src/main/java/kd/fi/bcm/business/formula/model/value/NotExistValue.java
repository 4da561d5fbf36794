/*
 * Value whose isNotExist is true, so isNull reports false even when it wraps null.
 */
package kd.fi.bcm.business.formula.model.value;

public  class NotExistValue extends Value{
	
	public NotExistValue(Object v) {
		super(v);
	}

	@Override
	public boolean isNotExist() {
		return true;
	}
}
