/*
 * Dimension area for the column axis. extendStructure sizes its span: columns are the product of
 * member counts across its dimensions, and rows equal the dimension count, so dimensions with 3
 * and 4 members give a 2-row by 12-column span.
 */
package kd.fi.bcm.spread.domain;

import java.util.Iterator;

import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * description: 列维
 *
 */

public class ColumnDimDomain extends Domain implements ExtendOprt {
	private static final long serialVersionUID = 1L;

	// 如果有行或者列的展开。激活此类
	private SpanInfo spanInfo = new SpanInfo();

	@Override
	public void extendStructure() {
		// With no dimensions it throws instead of leaving the span at its earlier size.
		if (isEmpty()) {
			throw new IllegalArgumentException("Dimension is isEmpty!");
		}
		int columns = 1;
		Iterator<IDimension> it = getDimIterator();
		while (it.hasNext()) {
			columns *= it.next().getMembers().size();
		}

		spanInfo.setRowcount(getDimSize());
		spanInfo.setColcount(columns);
	}

	public SpanInfo getSpanInfo() {
		return spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

}
