/*
 * Holds one row as a string-keyed map. get casts to whatever type the caller expects, so a
 * mismatch surfaces as a ClassCastException at the caller.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class StdMdRow implements IRow {

	private Map<String, Object> kvMap;

	public StdMdRow() {
		this.kvMap = new HashMap<>();
	}

	/**
	 * The given map is used directly, so later puts write into the caller's map.
	 */
	public StdMdRow(Map<String, Object> kvMap) {
		this.kvMap = kvMap;
	}

	public void put(String k, Object v) {
		this.kvMap.put(k, v);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String mappedKey) {
		return (T) kvMap.get(mappedKey);
	}

	@Override
	public String toString() {
		return this.kvMap.toString();
	}

	@Override
	public Set<String> getKeySet() {
		return kvMap.keySet();
	}
}
