/*
 * Holds one cell's value as a Variant and makes it serializable. The no-arg constructor starts
 * with an empty Variant, deserialization wraps any payload that isn't a Variant, and toJSon emits
 * the held value under the key value.
 */
package kd.fi.bcm.spread.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.util.JSonUtils;

/**
 * 单元格单独数据格式
 *  
 */
public class CellData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Variant value;

	public CellData() {
		value = new Variant();
	}

	public CellData(Variant value) {
		this.value = value;
	}

	public Variant getData() {
		return value;
	}

	public void setData(Variant value) {
		this.value = value;
	}

	/**
	 * Accepts either a Variant or a plain object from the stream. A plain object such as a Double
	 * 3.5 becomes new Variant(3.5), so value is always a Variant after reading.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object val = in.readObject();
		if (!(val instanceof Variant))
			value = new Variant(val);
		else
			value = (Variant) val;
	}

	/**
	 * value must be non-null here, since getValue is called on it.
	 */
	public String toJSon() {
		StringBuilder json = new StringBuilder();
		json.append(JSonUtils.toJSON("value", value.getValue()));
		json.append("");
		return json.toString();
	}

	@Override
	public String toString() {
		return "value=" + value;
	}
}
