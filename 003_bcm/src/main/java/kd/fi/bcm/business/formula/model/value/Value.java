/*
 * Holds one object fixed at construction and hands it back unchanged from ofValue.
 */
package kd.fi.bcm.business.formula.model.value;

public class Value implements IValue{
	
	private Object v;
	
	public Value(Object v) {
		this.v=v;
	}
	
	@Override
	public Object ofValue() {
		return v;
	}


	
}
