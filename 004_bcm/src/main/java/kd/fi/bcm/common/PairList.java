/*
 * An ordered, growable list of Pair values backed by an ArrayList. The add methods return this so
 * calls can be chained. iterator, toList and getPair hand out the backing list or its elements
 * directly, so changes made through them show up here.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <b>描述:</b> 实现了二元组list的功能
 *
 */
public class PairList<W, O> implements Iterable<Pair<W, O>>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<Pair<W, O>> pairs = new ArrayList<>();

	public PairList<W, O> addPair(W w, O o) {
		pairs.add(Pair.onePair(w, o));
		return this;
	}

	public PairList<W, O> add(Pair<W, O> p) {
		pairs.add(p);
		return this;
	}

	public PairList<W, O> addAll(int index, List<Pair<W, O>> p) {
		// An index outside 0 to size() throws IndexOutOfBoundsException, and the list is left
		// unchanged.
		pairs.addAll(index, p);
		return this;
	}

	public PairList<W, O> addAll(List<Pair<W, O>> p) {
		pairs.addAll(p);
		return this;
	}

	public void clear() {
		pairs.clear();
	}

	@Override
	public Iterator<Pair<W, O>> iterator() {
		return pairs.iterator();
	}

	public List<Pair<W, O>> toList() {
		return pairs;
	}

	/**
	 * <b>Summary: </b> 根据索引检索
	 *
	 * @param index
	 * @return
	 */
	public Pair<W, O> getPair(int index) {
		return pairs.get(index);
	}

	public int size() {
		return pairs.size();
	}

	public void replace(Pair<W, O> old, Pair<W, O> newVal) {
		// Replaces every pair equal to old (by Pair.equals) with newVal; if none matches, the list
		// is unchanged.
		Collections.replaceAll(pairs, old, newVal);
	}

	@Override
	public String toString() {
		return Arrays.toString(pairs.toArray());
	}

	/**
	 * <b>Summary: </b> create new
	 *
	 * @param w
	 * @param o
	 */
	public static <W, O> PairList<W, O> newWithParam(W w, O o) {
		// For example, newWithParam("a", 1) gives a list of size 1 whose getPair(0) has p1 "a" and
		// p2 1.
		PairList<W, O> pairs = new PairList<>();
		pairs.addPair(w, o);
		return pairs;
	}
}
