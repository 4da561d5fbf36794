/*
 * Accumulates query filters on a stack so callers can chain conditions and hand them to query
 * services as an array. add pushes a new top-level filter, while and and or attach a condition to
 * the most recently pushed filter. toArray returns the top-level filters in push order.
 */
package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
	private Stack<QFilter> filters;

	public QFBuilder() {
		filters = new Stack<>();
	}

	public QFBuilder(String field, String qc, Object val) {
		filters = new Stack<>();
		filters.push(new QFilter(field, qc, val));
	}

	public QFBuilder add(String field, String qc, Object val) {
		filters.push(new QFilter(field, qc, val));
		return this;
	}

	public QFBuilder add(List<QFilter> ls) {
		for (QFilter filter : ls) {
			filters.push(filter);
		}
		return this;
	}

	public QFBuilder add(QFilter f) {
		filters.push(f);
		return this;
	}

	/**
	 * On an empty stack the condition is pushed as the first filter; otherwise it is joined onto
	 * the top filter only, leaving earlier filters untouched.
	 */
	public QFBuilder and(String field, String qc, Object val) {
		if (filters.isEmpty()) {
			add(field, qc, val);
		} else {
			filters.peek().and(new QFilter(field, qc, val));
		}
		return this;
	}

	public QFBuilder or(String field, String qc, Object val) {
		if (filters.isEmpty()) {
			add(field, qc, val);
		} else {
			filters.peek().or(new QFilter(field, qc, val));
		}
		return this;
	}

	/**
	 * Each filter of the other builder is or-ed onto this builder's top filter. At least one
	 * filter must already be pushed, since peek on an empty Stack throws EmptyStackException.
	 */
	public QFBuilder or(QFBuilder qfBuilder) {
		for (QFilter qFilter : qfBuilder.toArray()) {
			filters.peek().or(qFilter);

		}
		return this;
	}

	public QFBuilder and(QFBuilder qfBuilder) {
		for (QFilter qFilter : qfBuilder.toArray()) {
			filters.peek().and(qFilter);
			
		}
		return this;
	}

	/**
	 * Like the QFilter form of or, this needs a non-empty stack because peek throws
	 * EmptyStackException otherwise.
	 */
	public QFBuilder and(QFilter f) {
		filters.peek().and(f);
		return this;
	}
	/**
	 * Variant that tolerates an empty stack by pushing the filter as the first one instead of
	 * throwing.
	 */
	public QFBuilder and_null(QFilter f) {
		if(filters.size() == 0) {
			filters.push(f);
		}else {
			filters.peek().and(f);
		}
		return this;
	}
	public QFBuilder or_null(QFilter f) {
		if(filters.size() == 0) {
			filters.push(f);
		}else {
			filters.peek().or(f);
		}
		return this;
	}
	public QFBuilder or(QFilter f) {
		filters.peek().or(f);
		return this;
	}

	public int size() {
		return filters.size();
	}

	public void clear() {
		filters.clear();
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Arrays.asList returns a fixed-size list over a fresh array copy, so adding to it throws and
	 * changes do not reach the builder.
	 */
	public List<QFilter> toList(){
		return Arrays.asList(toArray());
	}
	
	@Override
	public String toString() {
		return filters.toString();
	}

}
