/*
 * Lays out a pivot-style grid on the sheet. After both dimension domains extend their structure,
 * the sheet is sized to header plus body in each direction. Row dimensions fill the left columns
 * below the column header, column dimensions fill the top rows to the right of the row header, and
 * the corner above the row dimensions holds their names. Each member cell gets its member
 * attached. Every data cell in the lower-right block then collects the members of its row and
 * column headers, so both header steps must run before buildDataDomain.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * 
 * 构建展示模板
 *
 */
public class ViewTemplateBuilder extends AbstractBuilder {

	public ViewTemplateBuilder(Sheet sheet, FilterView _filterView, RowDimDomain _rowDimDomain,
			ColumnDimDomain _colDimDomain) {
		super(sheet, _filterView, _rowDimDomain, _colDimDomain);
	}

	@Override
	public void buildStruct() {
		buildTable();
	}

	private void buildTable() {
		_rowDimDomain.extendStructure();
		_colDimDomain.extendStructure();

		if (!IsOkByCheckCondition())
			throw new RuntimeException(
					ResManager.loadKDString("行列维不允许为空的情况！", "ViewTemplateBuilder_0", "fi-bcm-report", new Object[0]));

		// Example: a row domain of 6 rows by 2 columns and a column domain of 1 row by 4 columns
		// give a sheet of 7 rows by 6 columns.
		int maxRows = this._rowDimDomain.getSpanInfo().getRowcount() + this._colDimDomain.getSpanInfo().getRowcount();
		int maxColumns = this._rowDimDomain.getSpanInfo().getColcount() + this._colDimDomain.getSpanInfo().getColcount();

		this._sheet.addRows(maxRows);
		this._sheet.addColumns(maxColumns);

		buildRowDimDomain();
		buildColDimDomain();
		buildDataDomain();
	}

	private void buildRowDimDomain() {
		int titleSpanRowCount = this._colDimDomain.getSpanInfo().getRowcount();
		int colCount = this._rowDimDomain.getSpanInfo().getColcount();

		for (int i = 0; i < colCount;) {
			SpanInfo spanInfo = null;
			// The corner cells above one row dimension share a single span object covering all
			// header rows, set only when there is more than one header row.
			if (titleSpanRowCount > 1) {
				spanInfo = new SpanInfo();
				spanInfo.setRowcount(titleSpanRowCount);
				spanInfo.setColcount(1);
			}
			for (int k = 0; k < titleSpanRowCount; k++) {
				Cell cell = this._sheet.getCell(k, i);
				if (spanInfo != null) {
					cell.setSpanInfo(spanInfo);
				}
				cell.setValue(this._rowDimDomain.getDimension(i).getName());
			}
			i++;
		}

		int rowCount = this._rowDimDomain.getSpanInfo().getRowcount();
		int divCount = 1;

		for (int c = 0; c < colCount; c++) {
			// divCount is the product of the member counts of dimensions 0..c, so spanRows is how
			// many body rows each member of dimension c covers. For member counts 2 and 3 over 6
			// rows, column 0 spans 3 rows per member once, and column 1 spans 1 row per member,
			// repeated twice. A member count of zero makes the division throw ArithmeticException.
			divCount = divCount * this._rowDimDomain.getDimension(c).getMembers().size();
			int members = this._rowDimDomain.getDimension(c).getMembers().size();
			int spanRows = rowCount / divCount;
			// startRow is set once per column and keeps advancing across the repetitions, so the
			// repeated member blocks stack down the body.
			int startRow = titleSpanRowCount;
			int times = rowCount / (members * spanRows);
			for (int time = 0; time < times; time++) {
				for (int k = 0; k < members; k++) {
					SpanInfo spanInfo = null;
					if (spanRows > 1) {
						spanInfo = new SpanInfo();
						spanInfo.setRowcount(spanRows);
						spanInfo.setColcount(1);
					}
					int end = startRow + spanRows;
					for (int r = startRow; r < end; r++) {
						Cell cell = this._sheet.getCell(r, c);
						cell.setValue(this._rowDimDomain.getDimension(c).getMembers().get(k).getName());
						cell.addDim2UserObject(this._rowDimDomain.getDimension(c).getMembers().get(k));
						if (spanInfo != null)
							cell.setSpanInfo(spanInfo);
					}
					startRow = end;
				}
			}
		}
	}

	private void buildColDimDomain() {
		int rowCount = this._colDimDomain.getSpanInfo().getRowcount();
		int colCount = this._colDimDomain.getSpanInfo().getColcount();
		int divCount = 1;
		for (int r = 0; r < rowCount; r++) {
			divCount = divCount * this._colDimDomain.getDimension(r).getMembers().size();
			int members = this._colDimDomain.getDimension(r).getMembers().size();
			// Same scheme as the row side turned sideways: each member of column dimension r spans
			// colCount / divCount columns in header row r, starting just right of the
			// row-dimension columns.
			int spanCol = colCount / divCount;
			int times = colCount / (members * spanCol);
			int startCol = this._rowDimDomain.getSpanInfo().getColcount();
			for (int time = 0; time < times; time++) {
				for (int k = 0; k < members; k++) {
					SpanInfo spanInfo = null;
					if (spanCol > 1) {
						spanInfo = new SpanInfo();
						spanInfo.setRowcount(1);
						spanInfo.setColcount(spanCol);
					}
					int end = startCol + spanCol;
					for (int c = startCol; c < end; c++) {
						Cell cell = this._sheet.getCell(r, c);
						cell.setValue(this._colDimDomain.getDimension(r).getMembers().get(k).getName());
						cell.addDim2UserObject(this._colDimDomain.getDimension(r).getMembers().get(k));
						if (spanInfo != null)
							cell.setSpanInfo(spanInfo);
					}
					startCol = end;
				}
			}
		}
	}

	private void buildDataDomain() {
		int drStart = this._colDimDomain.getSpanInfo().getRowcount();
		int drEnd = drStart + this._rowDimDomain.getSpanInfo().getRowcount();
		int dcStart = this._rowDimDomain.getSpanInfo().getColcount();
		int dcEnd = dcStart + this._colDimDomain.getSpanInfo().getColcount();
		int rcStart = 0;
		int rcEnd = rcStart + this._rowDimDomain.getSpanInfo().getColcount();
		int crStart = 0;
		int crEnd = crStart + this._colDimDomain.getSpanInfo().getRowcount();

		// Each data cell gathers the members attached to the row-header cells to its left and the
		// column-header cells above it, then is marked as part of the data domain.
		for (int dr = drStart; dr < drEnd; dr++) {
			for (int dc = dcStart; dc < dcEnd; dc++) {
				Cell cell = this._sheet.getCell(dr, dc);
				for (int rc = rcStart; rc < rcEnd; rc++)
					cell.copyDimMember2UserObject(this._sheet.getCell(dr, rc));
				for (int cr = crStart; cr < crEnd; cr++)
					cell.copyDimMember2UserObject(this._sheet.getCell(cr, dc));
				cell.setMdDataDomain(true);
			}
		}
	}

	private boolean IsOkByCheckCondition() {
		SpanInfo span = this._rowDimDomain.getSpanInfo();
		// True only when both domains have at least one row and at least one column.
		if ((span.getRowcount() > 0) && (span.getColcount() > 0)) {
			span = this._colDimDomain.getSpanInfo();
			if ((span.getRowcount() > 0) && (span.getColcount() > 0)) {
				return true;
			}
			return false;
		}
		return false;
	}
}
