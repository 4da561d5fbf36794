/*
 * Collects the span info of each visited cell once and renders them all as a "spans" JSON array
 * member.
 */
package kd.fi.bcm.spread.util;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.SpanInfo;

public class SpanMergeHandler {


	private Set<SpanInfo> spanArr = new HashSet<>();

	/**
	 * When a span is registered again, the set still holds one entry, but the span moves to the
	 * latest row and column, so the last cell visited sets its anchor.
	 */
	public void findAndMergeSpan(Cell cell, int row, int col) {
		SpanInfo span = cell.getSpanInfo();
		if (span == null)
			return;
		if (spanArr.contains(span)) {
			span.setCol(col);
			span.setRow(row);
		} else {
			spanArr.add(span);
			span.setCol(col);
			span.setRow(row);
		}
	}

	public String toJSon() {
		// An empty set yields an empty string rather than "spans": [].
		if(spanArr.isEmpty())
			return "";
		StringBuilder json = new StringBuilder();
		json.append("\"spans\": [");
		for (SpanInfo info : spanArr) {
			json.append('{').append("\"row\":").append(info.getRow()).append(',');
			json.append("\"rowCount\":").append(info.getRowcount()).append(',');
			json.append("\"col\":").append(info.getCol()).append(',');
			json.append("\"colCount\":").append(info.getColcount()).append("},");
		}
		// Drops the comma after the last object; the empty check above guarantees there is one.
		json.deleteCharAt(json.length()-1);
		json.append(']');
		return json.toString();
	}

	public boolean isEmpty() {
		return spanArr.isEmpty();
	}

}
