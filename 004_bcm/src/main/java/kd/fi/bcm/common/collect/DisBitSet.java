/*
 * Stores a many-to-many relation between row keys and column values as one BitSet per row. A set
 * bit j in row i links the key at row position i to the value at column position j. Two
 * QuickSearchLists turn keys and values into positions, and bitdata keeps one entry per row
 * position, in the same order. put fills bits; isMatch, get and toMap read them; toByteSerialized
 * and the String constructor carry the object as a prefixed string.
 */
package kd.fi.bcm.common.collect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DisBitSet<R, C> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final QuickSearchList<R> row; // 行向量
	private final QuickSearchList<C> col; // 列向量
	private final List<BitSet> bitdata;  // 二维数组
	
	/**
	 * Prefix written before the serialized payload; isByteSerialized tests for it and the String
	 * constructor strips it.
	 */
	private static final String serSign="DisBitSet";


	public DisBitSet(Set<R> r, Set<C> c) {
		this.row = new QuickSearchList<>(r);
		this.col = new QuickSearchList<>(c);
		this.bitdata = new ArrayList<>(r.size());
		for (R ignored : r) {
			bitdata.add(new BitSet(c.size()));
		}
	}
	
	@SuppressWarnings("unchecked")
	public DisBitSet(Map<R, Set<C>> map) {
		this.row = new QuickSearchList<>(map.keySet());
		// Columns are the union of all value sets, so each put at the end finds a column for every
		// value.
		Set<C> c = new HashSet<>();
		for (Set<C> s : map.values()) {
			c.addAll(s);
		}
		col = new QuickSearchList<>(c);
		bitdata = new ArrayList<>(row.size());
		for (R ignored : row) {
			bitdata.add(new BitSet(col.size()));
		}
		map.forEach(this::put);
	}
	
	public DisBitSet(String ss, Class<R> r, Class<C> c) {
		// A string without the prefix goes whole to the deserializer.
		if (isByteSerialized(ss)) {
			ss = ss.substring(serSign.length());
		}
		@SuppressWarnings("unchecked")
		DisBitSet<R, C> ds = (DisBitSet<R, C>) ObjectSerialUtil.deSerializedBytes(ss);
		this.row = ds.row;
		this.col = ds.col;
		this.bitdata = ds.bitdata;
	}
	
	public String toByteSerialized(){
		return serSign + ObjectSerialUtil.toByteSerialized(this);
	}
	
	public static boolean isByteSerialized(String ss){
		return ss!=null && ss.startsWith(serSign);
	}
	

	public boolean isMatch(R key, C value) {
		if (!row.contains(key) || !col.contains(value))
			return false;
		return bitdata.get(row.indexOf(key)).get(col.indexOf(value));
	}

	public Set<C> get(R key) {
		Set<C> set = new HashSet<>();
		if (!row.contains(key))
			return set;
		BitSet bs = bitdata.get(row.indexOf(key));
		// nextSetBit visits only set bits and stops when it returns -1; if 5 and 6 sit at column
		// positions 1 and 2, the loop visits 1 then 2 and yields {5, 6}.
		for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
			set.add(col.get(i));
		}
		return set;
	}

	public void put(R key, Set<C> value) {
		this.put(key, value, false);
	}

	public void put(R key, C value) {
		this.put(key, value, false);
	}

	public Map<R, Set<C>> toMap() {
		Map<R, Set<C>> map = new HashMap<>();
		for (R r : row) {
			map.put(r, this.get(r));
		}
		return map;
	}

	/**
	 * With newValue false, the key and every value must already be present; otherwise indexOf
	 * gives -1 and the get or set throws IndexOutOfBoundsException. With true, a new key gets its
	 * row and its BitSet appended together, so positions stay aligned.
	 */
	public void put(R key, Set<C> value, boolean newValue) {
		if (newValue) {
			if (!row.contains(key)) {
				row.add(key);
				bitdata.add(new BitSet());
			}
			for (C c : value) {
				if (!col.contains(c))
					col.add(c);
			}
		}
		BitSet bs = bitdata.get(row.indexOf(key));
		for (C v : value) {
			bs.set(col.indexOf(v));
		}
	}

	public void put(R key, C value, boolean newValue) {
		if (newValue) {
			if (!row.contains(key)) {
				row.add(key);
				bitdata.add(new BitSet());
			}
			if (!col.contains(value)) {
				col.add(value);
			}
		}
		BitSet bs = bitdata.get(row.indexOf(key));
		bs.set(col.indexOf(value));
	}

	public static void main(String[] args) {
		Set<Long> row = new HashSet<>();
		row.add(1L);
		row.add(2L);
		row.add(3L);

		Set<Long> col = new HashSet<>();
		col.add(4L);
		col.add(5L);
		col.add(6L);
		DisBitSet<Long, Long> cm2 = new DisBitSet<>(row, col);
		cm2.put(1L, 5L);
		cm2.put(2L, 4L);
		cm2.put(3L, 5L);
		cm2.put(3L, 6L);
		cm2.get(1L);
		cm2.get(2L);
		cm2.get(3L);
		cm2.isMatch(3L, 6L);
		cm2.isMatch(3L, 5L);
		cm2.isMatch(3L, 4L);
		Map<Long, Set<Long>> map = cm2.toMap();
		DisBitSet<Long, Long> cl = new DisBitSet<>(map);
		DisBitSet<Long, Long> d = new DisBitSet<>(cm2.toByteSerialized(), Long.class, Long.class);

	}

}
