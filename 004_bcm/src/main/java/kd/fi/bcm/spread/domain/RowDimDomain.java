/*
 * Row-axis counterpart of the column area: extendStructure sets rows to the product of member
 * counts across its dimensions and columns to the dimension count, so member counts 2, 5 and 3
 * give a 30-row by 3-column span. It throws IllegalArgumentException when no dimension is present.
 */
package kd.fi.bcm.spread.domain;

import java.util.Iterator;

import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * description: 行維
 * 
 */

public class RowDimDomain extends Domain implements ExtendOprt {

	private static final long serialVersionUID = 1L;

	// 如果有行或者列的展开。激活此类
	private SpanInfo spanInfo = new SpanInfo();

	@Override
	public void extendStructure() {
		if (isEmpty()) {
			throw new IllegalArgumentException("Dimension is isEmpty!");
		}
		int rows = 1;
		Iterator<IDimension> it = getDimIterator();
		while (it.hasNext()) {
			rows *= it.next().getMembers().size();
		}
		spanInfo.setRowcount(rows);
		spanInfo.setColcount(getDimSize());
	}

	public SpanInfo getSpanInfo() {
		return spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

}
