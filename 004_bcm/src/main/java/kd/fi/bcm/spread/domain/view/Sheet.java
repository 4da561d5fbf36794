/*
 * Holds a spreadsheet grid as a list of rows of Cell, where a null slot means no cell exists yet
 * and row 0's width is taken as the column count for the whole sheet. getCell with creation grows
 * the grid through ensureCapacity, addRows and addColumns, and each growth step runs checkSize
 * against a cell limit that is loaded lazily per thread. Row and column inserts and deletes also
 * update the row and column Header objects so header indices stay in line with the grid. The
 * iterators stamp each visited cell with its current row and column before handing it on, because
 * moves and inserts shift cells without updating them. The JSON and map builders serialize cells
 * for the client, and some of them clear change flags as they go, so calling them changes state.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.util.SpanMergeHandler;

/**
 * Table Data Model
 */
public class Sheet implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Floors for the counts reported by toJSon, through getMaxOrDefault: a 10 x 8 sheet is
	 * reported as 2000 rows and 52 columns.
	 */
	public static final int DEFAULT_MAX_ROW = 2000;
	public static final int DEFAULT_MAX_COL = 52;
	/**
	 * Outer list is rows and inner lists are columns; a null entry is an absent cell that the
	 * non-creating readers skip and getCell(row, col) fills in.
	 */
	private List<List<Cell>> table = new ArrayList<List<Cell>>();
	private String sheetName;
	/**
	 * 字段行高发生变化的行
	 */
	private transient List<Integer> changedRows=new ArrayList<>();
	/**
	 * Zero means the limit has not been loaded; checkSize calls initMaxSize on first use, and
	 * being transient it is loaded again after deserialization.
	 */
	private transient int maxCellSize=0;
	/**
	 * 是否不进行单元格校验
	 */
	private boolean unCheckSize;
	
	
	public Sheet() {

	}

	public Sheet(String sheetName) {
		this.sheetName = sheetName;
	}
	

	public boolean isUnCheckSize() {
		return unCheckSize;
	}

	@Deprecated
	public void setUnCheckSize(boolean unCheckSize) {
		this.unCheckSize = unCheckSize;
	}
	/**
	 * Gets the limit from ThreadCache under a fixed key, with the lambda supplying the value for
	 * that key. The helper class is loaded by reflection and its static method is invoked with a
	 * null target. Any failure, such as a missing class, a null or non-numeric string, falls back
	 * to 500000.
	 */
	public void initMaxSize() {
		maxCellSize=ThreadCache.get("Sheet.getMaxSize",()->{
			try {
				//通过反射加载
				Class clazz=Class.forName("kd.fi.bcm.business.serviceHelper.ConfigServiceHelper");
				Method initRpt=clazz.getMethod("getStringParamNoModel",String.class);
				String size=(String)initRpt.invoke(null, "sheetCellMaxLimit");
				return Integer.parseInt(size);
			} catch (Exception e) {
				return 500000;
			}
		});
	}

	/**
	 * Created on first write; getUserObject(key) returns null without creating it, while
	 * getUserObject() creates it.
	 */
	private Map<String, Object> userObject;

	public void putUserObject(String key, Object val) {
		if (userObject == null)
			userObject = new HashMap<String, Object>();
		userObject.put(key, val);
	}

	@SuppressWarnings("unchecked")
	public <T> T getUserObject(String key) {
		if (userObject == null) {
			return null;
		}
		return (T) userObject.get(key);
	}

	/**
	 * add a empty row cell, only initialize one cell item null(not create)
	 */
	public void addRow() {
		// The new row takes row 0's width; on an empty sheet that width is 0, so the row is an
		// empty list until addColumns widens it.
		table.add(extendSameColCountAtOneRow());
	}

	/**
	 * add a row, with same column count
	 * 
	 * @return
	 */
	private List<Cell> extendSameColCountAtOneRow() {
		// The width is read before the new row is added to the table, so the new row does not
		// count toward it.
		List<Cell> cols = new ArrayList<Cell>(getMaxColumnCount());
		if (getMaxColumnCount() > 0) {
			for (int i = 0; i < getMaxColumnCount(); i++) {
				cols.add(createCell(false));
			}
		}
		return cols;
	}

	/**
	 * 获取单元格
	 * 
	 * @param isCreated是否创建null的单元格
	 * @return
	 */
	private Cell createCell(boolean isCreated) {
		return isCreated ? new Cell() : null;
	}

	/**
	 * add a range row cell by row count - increments
	 */
	public void addRows(int rowCount) {
		// checkSize runs once after the whole loop, so when the limit is exceeded the exception is
		// thrown with all new rows already in the table.
		for (int i = 0; i < rowCount; i++) {
			addRow();
		}
		checkSize();
		
	}
	/**
	 * add a range cell by row&col count - increments
	 */
	public void addRange(int rowCount, int colCount) {
		// Rows go first, then columns widen every row, so on an empty sheet addRange(3, 4) gives 3
		// rows of 4 null slots.
		addRows(rowCount);
		addColumns(colCount);
	}

	/**
	 * get a cell object from this sheet, growing the sheet and creating the
	 * cell if it does not exist
	 */
	public Cell getCell(int row, int col) {
		return getCell(row, col,true);
	}
	/**
	 * get a cell object from this sheet; if isCreated is false and the cell
	 * does not exist, return null
	 */
	public Cell getCell(int row, int col, boolean isCreated) {
		// With creation, the grid grows to cover the index and a missing cell is created and
		// stored; either way the cell is stamped with its position, since shifts leave old
		// positions on moved cells. Without creation an out-of-range index returns null and
		// nothing grows.
		Cell cell = null;
		if(isCreated) {
			ensureCapacity(row, col);
			cell = table.get(row).get(col);
			if (cell == null) {
				if (isCreated) {
					cell = createCell(true);
					table.get(row).set(col, cell);
					cell.setRowAndCol(row, col);
				}
			} else {
				cell.setRowAndCol(row, col);
			}
		}else {
			//只查询范围内的
			if(row<=table.size()-1) {
				List<Cell> cells=table.get(row);
				if(col<=cells.size()-1) {
					cell=cells.get(col);
				}
			}
		}
		return cell;
	}
	

	private void ensureCapacity(int row, int col) {
		// Both counts are read before any growth. Example on an empty sheet with getCell(2, 3): 3
		// rows of width 0 are added, then 4 columns are added to each row, leaving a 3 x 4 grid.
		int maxrow = getMaxRowCount();
		int maxcol = getMaxColumnCount();
		if (row > maxrow-1) {
			autoGrowRows(row - maxrow + 1);
		}
		if (col > maxcol-1) {
			autoGrowCols(col - maxcol + 1);
		}
	}
	
	/**
	 * check the sheet cell size, throw an exception when it exceeds the configured limit
	 */
	public void checkSize() {
		// Rows times row 0's width is compared to the limit: with the 500000 fallback, 2000 x 52 =
		// 104000 passes, while 10000 x 52 = 520000 throws.
		if(isUnCheckSize())return;
		if(maxCellSize==0) {
			initMaxSize();
		}
		if(!table.isEmpty()) {
			int row=table.size();
			int col=table.get(0).size();
			if(row*col>maxCellSize) {
				throw new KDBizException(String.format(ResManager.loadKDString("单元格量超过设置上限%s单元格,无法加载请确认场景是否合理。",
						"Sheet_1", "fi-bcm-common", new Object[0]),maxCellSize));
			}
		}
	}

	private void autoGrowRows(int rowCount) {
		addRows(rowCount);
	}

	private void autoGrowCols(int colCount) {
		addColumns(colCount);
	}

	/**
	 *插入行，插入到i行的上面
	 * @param i
	 */
	public void insertRow(int i) {
		// An index at or beyond the row count does nothing; the new row goes above row i.
		if(!ensureMaxRow(i))return;
		i=Math.min(i, table.size()-1);
		doInsertRow(i);
	}
	/**
	 *插入行，插入到i行的下面
	 * @param i
	 */
	public void insertRowToBottom(int i) {
		if(!ensureMaxRow(i))return;
		i=Math.min(i, table.size()-1);
		// With i as the last row, i + 1 equals the row count and the row is appended at the end.
		doInsertRow(i+1);
	}

	private void doInsertRow(int i) {
		// Uses row 0's width so the new row matches the others; checkSize can throw after the row
		// is already inserted.
		table.add(i, extendSameColCountAtOneRow());
		checkSize();
		/**
		 * 表头添加行头辅助信息
		 */
		if(this.getRowHeader().getObjects().size()>0){
			this.getRowHeader().insertHead(i);
		}
	}

	/**
	 * Inserts rowcount full rows at selcRowindex, then pulls every column outside
	 * fromColIdx..toColIdx back up, so only that column block is pushed down. Example from main,
	 * insertRangeRows(1, 5, 1, 1): a row is inserted at 1, then columns 0, 6 and 7 move up one
	 * from row 1 on and the last row is nulled outside 1..5, so only columns 1 to 5 end up shifted
	 * down one.
	 */
	public void insertRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		for (int r = 0; r < rowcount; r++) {
			insertRow(r + selcRowindex);
		}
		// Makes the grid at least toColIdx + rowcount + 1 columns wide before the moves read every
		// column.
		ensureCapacity(selcRowindex, toColIdx+rowcount);
		// move row to up
		for (int r = rowcount - 1; r >= 0; r--) {
			moveRowUp(fromColIdx, toColIdx, selcRowindex + r, r);
		}
		PrintLogger.outputLogFile(this);
	}

	public void delRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		// Only the cells in fromColIdx..toColIdx move; the row count and the other columns stay as
		// they are.
		moveRowUpInRangeField(fromColIdx, toColIdx, selcRowindex, rowcount);
	}

	private void moveRowUpInRangeField(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		int maxRowCount = getMaxRowCount();
		// Rows below the deleted block move up by rowcount within the column block. Example with 5
		// rows, selcRowindex 1 and rowcount 1: rows 2, 3 and 4 move to 1, 2 and 3.
		for (int from = selcRowindex + rowcount; from < maxRowCount; from++) {
			List<Cell> source = table.get(from);
			List<Cell> targ = table.get(from - rowcount);
			for (int c = fromColIdx; c <= toColIdx; c++) {
				targ.set(c, source.get(c));
			}
		}

		// The bottom rowcount rows of the block are left as null slots, because their cells were
		// copied upward.
		for (int from = maxRowCount - rowcount; from < maxRowCount; from++) {
			List<Cell> targ = table.get(from);
			for (int c = fromColIdx; c <= toColIdx; c++) {
				targ.set(c, createCell(false));
			}
		}
	}

	public void delRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
		moveColLeftInRangeField(fromRowIdx, toRowIdx, selcColindex, colCount);
	}

	/**
	 * 在指定范围做列左移，但是只占用指定区域的单列移动，例如a1a2a3 b1b2b3 c1c2c3的左移，在11,12移动c1到b1
	 * 
	 * @param fromRowIdx
	 * @param toRowIdx
	 * @param selcColindex
	 * @param colCount
	 */
	private void moveColLeftInRangeField(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
		// The row width comes from row 0, so every row in the range is expected to be that wide.
		int maxColCount = getMaxColumnCount();
		for (int r = fromRowIdx; r <= toRowIdx; r++) {
			List<Cell> targ = table.get(r);
			for (int c = selcColindex + colCount; c < maxColCount; c++) {
				targ.set(c - colCount, targ.get(c));
			}
		}
		// The last colCount columns of the affected rows become null slots once their cells have
		// moved left.
		for (int from = maxColCount - colCount; from < maxColCount; from++) {
			for (int r = fromRowIdx; r <= toRowIdx; r++) {
				table.get(r).set(from, createCell(false));
			}
		}
	}

	/**
	 * Inserts colCount full columns at selcColindex, then shifts every row outside
	 * fromRowIdx..toRowIdx back left, so only that row block is pushed right.
	 */
	public void insertRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
		for (int c = 0; c < colCount; c++) {
			insertColumn(c + selcColindex);
		}
		ensureCapacity(toRowIdx, selcColindex+colCount);
		moveColLeft(fromRowIdx, toRowIdx, selcColindex, colCount);
		PrintLogger.outputLogFile(this);
	}

	private void moveColLeft(int excludeFromRowIdx, int excludeToRowIdx, int selcColindex, int colCount) {
		List<Cell> currRow = null;
		int size = getMaxRowCount();
		for (int r = 0; r < size; r++) {
			// The exclude range is skipped; only rows outside it are shifted back.
			if (r < excludeFromRowIdx || r > excludeToRowIdx) {
				currRow = getRowInner(r);
				doMoveColLeft(currRow, selcColindex, colCount);
			}
		}
	}

	private void doMoveColLeft(List<Cell> currRow, int selcColindex, int colCount) {
		Cell[] dataElements = currRow.toArray(new Cell[0]);
		int size = dataElements.length;
		// Moves everything after the inserted gap left by colCount. Example: [a, b, N, c, d] with
		// selcColindex 2 and colCount 1 becomes [a, b, c, d, d] and then [a, b, c, d, null] after
		// the tail is nulled.
		System.arraycopy(dataElements, selcColindex + colCount, dataElements, selcColindex,
				getMaxColumnCount() - (selcColindex + colCount));
		for (int c = 0; c < colCount; c++) {
			size--;
			dataElements[size] = createCell(false);
		}
		// The row list is refilled in place, so the same list object stays in the table.
		currRow.clear();
		currRow.addAll(Arrays.asList(dataElements));
	}

	public static void main(String[] args) {
		// Fills a 10 x 8 grid with the value ExcelUtils.xy2Pos gives for each column and row, then
		// runs a range row insert and a range column insert on it.
		Sheet sheet = new Sheet("test");
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 8; c++) {
				sheet.getCell(r, c).setValue(ExcelUtils.xy2Pos(c, r));
			}
		}
		PrintLogger.outputLogFile(sheet);
		sheet.insertRangeRows(1, 5, 1, 1);
		sheet.insertRangeCols(2, 5, 1, 1);
	}

	/**
	 * move one row to up
	 * 
	 * @param excludeFromColIdx
	 * @param excludeToColIdx
	 * @param startIndex
	 * @param offset
	 */
	private void moveRowUp(int excludeFromColIdx, int excludeToColIdx, int startIndex, int offset) {
		// Pulls the cells outside excludeFromColIdx..excludeToColIdx up by one row from startIndex
		// down to the bottom, then nulls those columns in the last row. When startIndex is at or
		// past the last row, nextRow stays null and nothing changes.
		List<Cell> nextRow = null;
		int columSize = getMaxColumnCount();
		int size = table.size();
		for (int idx = startIndex; idx < size; idx++) {
			// This stops at the last row, which has no next row to copy from.
			if(idx==size - 1)break;
			// Column index columSize - 1 already exists, so this only matters if the grid is
			// narrower than expected.
			ensureCapacity(idx+1, getMaxColumnCount() - 1);
			List<Cell> currRow = table.get(idx);
			nextRow = table.get(idx + 1);
			doReplace(currRow, nextRow, 0, excludeFromColIdx - 1);
			doReplace(currRow, nextRow, excludeToColIdx + 1, columSize - 1);
		}
		if (nextRow == null) {
			return;
		}
		int size1 = nextRow.size();
		for (int i = 0; i < size1; i++) {
			if (i < excludeFromColIdx || i > excludeToColIdx) {
				nextRow.set(i, createCell(false));
			}
		}
	}

	private void doReplace(List<Cell> targ, List<Cell> src, int start, int end) {
		// Both ends are inclusive; a start past the end, such as end -1 when the exclude range
		// begins at column 0, copies nothing.
		if (start > end) {
			return;
		}
		for (int i = start; i <= end; i++) {
			targ.set(i, src.get(i));
		}
	}

	private List<Cell> getRowInner(int i) {
		return table.get(i);
	}

	/**
	 * delete a row
	 */
	public void delRow(int i) {
		// Removes the row and shifts the rows below it up; the row header entry is removed only
		// when it exists at that index.
		if(!ensureMaxRow(i))return;
		table.remove(i);
		if (this.getRowHeader().getObjects().size() > i) {
			this.getRowHeader().remove(i);
		}
	}

	/**
	 * reset a row,
	 */
	public void resetRow(int r) {
		// Every slot, null ones included, gets a fresh blank cell marked changed, so change-based
		// serializers such as createClientValuesConfig report them.
		if(!ensureMaxRow(r))return;
		Cell newCell;
		for (int c = 0; c < table.get(r).size(); c++) {
			newCell = new Cell();
			newCell.setRowAndCol(r, c);
			newCell.setChangeVal(true);
			table.get(r).set(c, newCell);
		}
	}

	/**
	 * delete a column
	 */
	public void delColumn(int i) {
		// Removes index i from every row, so each row must be at least i + 1 wide.
		if(!ensureMaxCol(i))return;
		for (List<Cell> column : table) {
			column.remove(i);
		}
		if (this.getColHeader().getObjects().size() > i) {
			this.getColHeader().remove(i);
		}
	}

	/**
	 * reset a column
	 */
	public void resetColumn(int c) {
		// Null or empty rows are skipped; other rows get a fresh blank cell marked changed at
		// column c.
		if(!ensureMaxCol(c))return;
		Cell newCell;
		for (int r = 0; r < table.size(); r++) {
			List<Cell> row = table.get(r);
			if (row!=null&&!row.isEmpty()) {
				newCell = new Cell();
				newCell.setRowAndCol(r, c);
				newCell.setChangeVal(true);
				row.set(c, newCell);
			}
		}
	}
	private boolean ensureMaxRow(int rowIndex) {
		// Only the upper bound is tested; a negative index passes.
		return rowIndex<getMaxRowCount();
	}
	public boolean ensureMaxCol(int colIndex) {
		return colIndex<getMaxColumnCount();
	}

	@Deprecated
	public Iterator<Cell> iteratorCells() {
		// Builds a snapshot list of the non-null cells, stamped in row-major order.
		List<Cell> cells = new ArrayList<Cell>();
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					cells.add(cell);
				}
				colIdx++;
			}
			rowIdx++;
		}
		return cells.iterator();
	}

	/**
	 * Visits non-null cells row by row, stamping each with its position before calling the
	 * consumer.
	 */
	public void iteratorCells(Consumer<Cell> consumer) {
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					consumer.accept(cell);
				}
				colIdx++;
			}
			rowIdx++;
		}
	}
	/**
	 * Same traversal as iteratorCells, but the whole walk stops at the first cell for which the
	 * predicate returns true.
	 */
	public void iteratorCellsByPredicateBreak(Predicate<Cell> predicate) {
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					if (predicate.test(cell)) return;
				}
				colIdx++;
			}
			rowIdx++;
		}
	}

	public void iteratorRangeByPredicateBreak(int fromRow,int endRow,int fromCol,int endCol,Predicate<Cell> predicate) {
		// The ends are clamped to the grid; the starts are not, and row 0's width is used for
		// every row.
		endRow=Math.min(endRow, getMaxRowCount()-1);
		endCol=Math.min(endCol, getMaxColumnCount()-1);
		for(int r=fromRow;r<=endRow;r++) {
			for(int c=fromCol;c<=endCol;c++) {
				Cell cell=table.get(r).get(c);
				if (cell != null) {
					cell.setRowAndCol(r, c);
					if (predicate.test(cell)) return;
				}
			}
		}
	}
	public void iteratorRowRangeCells(int fromRow,int endRow,Consumer<Cell> consumer) {
		iteratorRowRangeCells(fromRow, endRow,false, consumer);
	}
	/**
	 * With isCreateNew, each null slot is replaced through getCell, which stores into the row
	 * being walked; ArrayList.set is not a structural change, so the for-each keeps going.
	 */
	public void iteratorRowRangeCells(int fromRow,int endRow,boolean isCreateNew,Consumer<Cell> consumer) {
		endRow=Math.min(endRow, getMaxRowCount()-1);
		int colIdx = 0;
		for(int r=fromRow;r<=endRow;r++){
			colIdx = 0;
			for (Cell cell : table.get(r)) {
				if (cell != null) {
					cell.setRowAndCol(r, colIdx);
					consumer.accept(cell);
				} else {
					if (isCreateNew) {
						cell = getCell(r, colIdx);
						consumer.accept(cell);
					}
				}
				colIdx++;
			}
		}
	}

	public void iteratorColRangeCells(int fromCol,int endCol,Consumer<Cell> consumer) {
		iteratorColRangeCells(fromCol, endCol, false, consumer);
	}
	public void iteratorColRangeCells(int fromCol,int endCol,boolean isCreateNew,Consumer<Cell> consumer) {
		// The end column is clamped to row 0's width and every row of the sheet is visited.
		endCol=Math.min(endCol, getMaxColumnCount()-1);
		int rowIdx = 0;
		for (List<Cell> row : table) {
			for(int c=fromCol;c<=endCol;c++){
				Cell cell = row.get(c);
				if (cell != null) {
					cell.setRowAndCol(rowIdx, c);
					consumer.accept(cell);
				} else {
					if (isCreateNew) {
						cell = getCell(rowIdx, c);
						consumer.accept(cell);
					}
				}
			}
			rowIdx++;
		}
	}
	public void iteratorRangeCells(int fromRow,int endRow,int fromCol,int endCol,Consumer<Cell> consumer) {
		iteratorRangeCells(fromRow, endRow, fromCol, endCol, false, false, consumer);
	}
	public void iteratorRangeCells(int fromRow,int endRow,int fromCol,int endCol,boolean isCreateNew,Consumer<Cell> consumer) {
		iteratorRangeCells(fromRow, endRow, fromCol, endCol, isCreateNew, false, consumer);
	}
	
	
	
	
	
	
	public void iteratorRangeCells(RangeModel rangeModel,Consumer<Cell> consumer) {
		iteratorRangeCells(rangeModel,false, consumer);
	}
	/**
	 * A null range means the whole sheet without creation; Y bounds are rows and X bounds are
	 * columns.
	 */
	public void iteratorRangeCells(RangeModel rangeModel,boolean isCreatNew,Consumer<Cell> consumer) {
		if(rangeModel!=null) {
			iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(), rangeModel.getX_end(), isCreatNew, consumer);
		}else {
			iteratorCells(consumer);
		}
	}
	
	public void iteratorRangeCells(int fromRow,int endRow,int fromCol,int endCol,boolean isCreateNew,boolean isReturnNull,Consumer<Cell> consumer) {
		// With creation the range is not clamped, so getCell grows the sheet to cover it and
		// checkSize can throw. Without creation, null slots are skipped unless isReturnNull passes
		// them to the consumer as null.
		if(!isCreateNew) {
			endRow=Math.min(endRow, getMaxRowCount()-1);
			endCol=Math.min(endCol, getMaxColumnCount()-1);
		}
		for(int r=fromRow;r<=endRow;r++) {
			for(int c=fromCol;c<=endCol;c++) {
				if(isCreateNew) {
					Cell cell = getCell(r, c);
					consumer.accept(cell);
				}else {
					Cell cell=table.get(r).get(c);
					if (cell != null) {
						cell.setRowAndCol(r, c);
						consumer.accept(cell);
					}else if(isReturnNull) {
						consumer.accept(cell);
					}
				}
			}
		}
	}
	
	
	
	
	

	public List<Cell> getRow(int rowIndex) {
		return getRow(rowIndex, false);
	}

	/**
	 * Returns a new list; null slots are left out unless they are created, and a row index past
	 * the end gives an empty list because the clamped end falls below the start.
	 */
	public List<Cell> getRow(int rowIndex, boolean isCreateNew) {
		List<Cell> cells = new ArrayList<Cell>();
		iteratorRowRangeCells(rowIndex, rowIndex, isCreateNew, cell -> cells.add(cell));
		return cells;
	}

	/**
	 * 返回维度所在行
	 * @param rowIndex
	 * @return
	 */
	public List<Cell> getTableRow(int rowIndex) {
		// Unlike getRow, null slots are passed through, so each list index equals the column
		// index.
		List<Cell> cells = new ArrayList<Cell>();
		iteratorTableRowRangeCells(rowIndex, rowIndex, cell -> cells.add(cell));
		return cells;
	}
	/**
	 * 维度行
	 * @param fromRow
	 * @param endRow
	 * @param consumer
	 */
	public void iteratorTableRowRangeCells(int fromRow,int endRow,Consumer<Cell> consumer) {
		endRow=Math.min(endRow, getMaxRowCount()-1);
		int colIdx = 0;
		for(int r=fromRow;r<=endRow;r++){
			colIdx = 0;
			for (Cell cell : table.get(r)) {
				if (cell != null) {
					cell.setRowAndCol(r, colIdx);
					consumer.accept(cell);
				} else {
					consumer.accept(null);
				}
				colIdx++;
			}
		}
	}
	public List<Cell> getCol(int colIndex) {
		return getCol(colIndex, false);
	}

	/**
	 * Collects column colIndex from every row into a new list, with the same null and creation
	 * handling as getRow.
	 */
	public List<Cell> getCol(int colIndex, boolean isCreateNew) {
		List<Cell> cells = new ArrayList<Cell>();
		iteratorColRangeCells(colIndex, colIndex, isCreateNew, cell -> cells.add(cell));
		return cells;
	}

	public void shrinkSheetModel(boolean isTemplate) {
		// Content is shrunk first so that cells it sets to null can let the trailing rows and
		// columns be removed.
		shrinkContent(isTemplate);
		shrinkRow();
		shrinkCol();
	}

	private void shrinkCol() {
		if (table.isEmpty())
			return;
		int maxColCount = getMaxColumnCount();
		int delFromIndex = -1;
		Recorder<Integer> r = new Recorder<>(-1);
		boolean canRemoveCol = false;
		// Scans from the last column down to column 1, stopping at the first column with any cell;
		// column 0 is always kept. Recorder carries the changing index into the lambda. Example:
		// with 5 columns where 3 and 4 are all null but 2 is not, every row is cut to width 3.
		for (int c = maxColCount - 1; c >= 1; c--) {
			r.setRecord(c);
			canRemoveCol=table.parallelStream().allMatch(row->row.get(r.getRecord())==null);
			if (!canRemoveCol) {
				break;
			}
			delFromIndex = c;
		}
		if (delFromIndex != -1) {
			for (List<Cell> row : table) {
				for (int c = row.size() - 1; c >= delFromIndex; c--) {
					row.remove(c);
				}
			}
		}
	}

	private void shrinkRow() {
		// Removes trailing all-null rows from the bottom up, stopping at the first row holding a
		// cell; row 0 is always kept.
		for (int i = table.size() - 1; i >= 1; i--) {
			boolean isAllNull = table.get(i).stream().allMatch(cell -> cell == null);
			if (!isAllNull)
				break;
			table.remove(i);
		}
	}
	
	/**
	 * 清除成员名称，并将空单元格置为null
	 * 
	 * @param isTemplate
	 */
	public void shrinkContent(boolean isTemplate) {
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					// Cells with members keep their place, with member and dimension names set to
					// null; in template mode data-domain cells also lose their value and change
					// flag.
					if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
						cell.getMemberFromUserObject().forEach(e -> {
							if (e.getDimension() != null) {
								e.getDimension().setName(null);
							}
							e.setName(null);
						});
						if (isTemplate && cell.isMdDataDomain()) {
							cell.setValue(null);
							cell.setChangeVal(false);
						}
					} else if ((cell.getValue() == null
							&& (cell.getUserObject() == null || cell.getUserObject().isEmpty())
							&& !cell.hasFormula())) {
						// A cell with no value, no user objects and no formula is replaced by a
						// null slot; set does not disturb the for-each.
						row.set(colIdx, null);
					}
				}
				colIdx++;
			}
		}

	}

	/**
	 * insert column to sheet
	 */
	public void insertColumn(int i) {
		// Ignored when i is at or beyond the width; insertColumnToRight on the last column
		// appends.
		if(!ensureMaxCol(i))return;
		doInsertColumn(i);
	}
	/**
	 * insert column to sheet
	 */
	public void insertColumnToRight(int i) {
		if(!ensureMaxCol(i))return;
		doInsertColumn(i+1);
	}

	private void doInsertColumn(int i) {
		for (List<Cell> column : table) {
			// Every row gets a null slot at i; checkSize can then throw with the column already
			// inserted.
			column.add(i, createCell(false));
		}
		checkSize();
		/**
		 * 表头添加列头辅助信息
		 */
		if(this.getColHeader().getObjects().size()>0){
			this.getColHeader().insertHead(i);
		}
	}
	/**
	 * add a column to sheet
	 */
	public void addColumn() {
		// Unlike addColumns, no size check runs here.
		for (List<Cell> column : table) {
			column.add(createCell(false));
		}
	}

	/**
	 * add multi column to sheet
	 */
	public void addColumns(int colCount) {
		for (List<Cell> row : table) {
			for (int i = 0; i < colCount; i++) {
				row.add(createCell(false));
			}
		}
		checkSize();
	}

	/**
	 * gain free memory ! must forbid use this if not understand use it,
	 */
	public void clear() {
		table.clear();
	}

	public int getMaxRowCount() {
		// The row count, 0 for an empty sheet.
		return table.size()> 0 ? table.size() : 0;
	}

	public int getCountOnRow(int row) {
		return table.get(row).size();
	}

	public int getMaxColumnCount() {
		// Reads row 0 only, so rows of other widths are not reflected.
		return table.size() > 0 ? table.get(0).size() : 0;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String toJSon() {
		// Gives a fragment keyed by the sheet name, not a complete object, with the counts written
		// as quoted strings raised to the defaults.
		StringBuilder json = new StringBuilder();
		json.append('\"').append(sheetName).append("\":{");
		json.append("\"name\":\"").append(sheetName).append("\",");
		json.append("\"rowCount\":\"").append(getMaxOrDefault(getMaxRowCount(),true)).append("\",");
		json.append("\"columnCount\":\"").append(getMaxOrDefault(getMaxColumnCount(),false)).append("\",");
		json.append(toTableJSon());
		json.append('}');
		return json.toString();
	}

	private int getMaxOrDefault(int max,boolean isRow) {
		return Math.max(max, isRow?DEFAULT_MAX_ROW:DEFAULT_MAX_COL);
	}
	/**
	 * 实时刷新数据
	 * 
	 * @return
	 */
	public String toJson_dataDomain() {
		// getCell creates a cell in every null slot, so this fills the whole grid. Changed
		// data-domain cells are written and their flags cleared, so a second call with no new
		// changes gives {"data":[]}.
		StringBuilder json = new StringBuilder();
		json.append("{\"data\":[");
		int maxRows = this.getMaxRowCount();
		int maxCols = this.getMaxColumnCount();
		Cell cell;
		boolean hasMoreOne = false;
		for (int r = 0; r < maxRows; r++) {
			for (int c = 0; c < maxCols; c++) {
				cell = this.getCell(r, c);
				if (cell.isMdDataDomain() && cell.isChangeVal()) {
					if (hasMoreOne) {
						json.append(',');
					}
					json.append("{\"r\":").append(r).append(',');
					json.append("\"c\":").append(c).append(',');
					json.append("\"v\":").append(cell.valueToString());
					json.append('}');
					cell.setChangeVal(false);
					hasMoreOne = true;
				}
			}
		}
		json.append("]}");
		return json.toString();
	}

	/**
	 * data cell
	 * 
	 * @return
	 */
	public List<Map<String, Object>> createClientValuesConfig() {
		// Reports cells that are changed or carry a "p" user object. A cell with a "csv" user
		// object has that entry removed but keeps its change flag, so it is reported again on the
		// next call, which then clears the flag.
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		this.iteratorCells(cell -> {
			if (cell.isChangeVal() || cell.getUserObject("p") != null) {
				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", cell.getValue());
				cellValues.add(e);
				if (cell.getUserObject("csv") != null) {
					cell.removeUserObject("csv");
				} else {
					cell.setChangeVal(false);
				}
			}
		});
		return cellValues;
	}
	/**
	 * 打开&保存 均标准长度
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getCellValuesForWp() {
		// Takes cells with a value or a change flag, without clearing any flag.
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		this.iteratorCells(cell -> {
			Object value = cell.getValue();
			if (value != null || cell.isChangeVal()) {
				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", value);
				cellValues.add(e);
			}
		});
		return cellValues;
	}

	/**
	 * data cell
	 * 
	 * @return
	 */
	public List<Map<String, Object>> createClientValues_All(boolean isTransDate) {
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		// Reports every non-null cell. When isTransDate is false, a string containing "OADate" is
		// parsed back through DateTimeUtils.parseOADate, and the raw string is kept when parsing
		// fails.
		this.iteratorCells(cell -> {
			Map<String, Object> e = new HashMap<String, Object>(3);
			e.put("r", cell.getRow());
			e.put("c", cell.getCol());
			if (!isTransDate && cell.getValue() instanceof String && ((String) cell.getValue()).contains("OADate")) {
				// 再转回来
				try {
					e.put("v", DateTimeUtils.parseOADate((String) cell.getValue()));
				} catch (ParseException parseException) {
					e.put("v", cell.getValue());
				}
			} else {
				e.put("v", cell.getValue());
			}
			cellValues.add(e);
		});
		return cellValues;
	}

	/**
	 * has modified Cell
	 */
	public boolean hasModified(boolean isOnlyMd) {
		// Any changed cell counts, unless isOnlyMd is true, in which case only changed data-domain
		// cells count.
		for (List<Cell> row : table) {
			for (Cell cell : row) {
				if (cell != null && cell.isChangeVal()) {
					if (cell.isMdDataDomain())
						return true;
					if (!isOnlyMd)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the live table, so edits through it bypass size checks and header updates.
	 */
	public List<List<Cell>> getTable() {
		return table;
	}

	public Map<String, Object> getUserObject() {
		if (userObject == null) {
			userObject = new HashMap<String, Object>();
		}
		return userObject;
	}

	public String toTableJSon() {
		// Writes each row as "r":{"c":{...}} with null slots left out; a row of only nulls becomes
		// an empty object. Each written cell is offered to the span handler, and any spans found
		// are placed before the data with a comma.
		StringBuilder json = new StringBuilder();
		SpanMergeHandler spanHandler = new SpanMergeHandler();
		json.append("\"data\": {").append("\"dataTable\": {");
		int r = -1;
		int c;
		int nullcount;
		for (List<Cell> row : table) {
			++r;
			json.append('"').append(r).append("\":{");
			c = -1;
			nullcount = 0;
			if (row != null) {
				for (Cell cell : row) {
					++c;
					if (cell == null) {
						++nullcount;
						continue;
					}
					json.append('"').append(c).append("\":{");
					json.append(cell.toJSon());
					json.append("},");
					spanHandler.findAndMergeSpan(cell, r, c);
				}
				// When the row wrote at least one cell, the comma after its last cell is removed.
				if (nullcount != row.size())
					json.deleteCharAt(json.length() - 1);
				json.append("},");
			}
		}
		if (!table.isEmpty())
			json.deleteCharAt(json.length() - 1);
		json.append("}}");

		if (!spanHandler.isEmpty()) {
			json.insert(0, spanHandler.toJSon() + ",");
		}
		return json.toString();
	}

	/**
	 * set cell null, but not deleted
	 * 
	 * @param row
	 * @param col
	 */
	public void setCellToNULL(int row, int col) {
		// Out-of-range positions are ignored; the slot becomes absent rather than a blank cell.
		if (row < getMaxRowCount() && col < getMaxColumnCount()) {
			table.get(row).set(col, null);
		}
	}

	public void setCellToBlank(int row, int col) {
		// Puts a blank cell marked changed so that the clearing is reported to the client.
		if (row < getMaxRowCount() && col < getMaxColumnCount()) {
			Cell cell = new Cell();
			cell.setRowAndCol(row, col);
			cell.setChangeVal(true);
			table.get(row).set(col, cell);
		}
	}

	public List<Integer> getChangedRows() {
		return changedRows;
	}

	public void addChangeRow(Integer changedRow) {
		if (this.changedRows == null) {
			this.changedRows = new ArrayList<>();
		}
		this.changedRows.add(changedRow);
	}
	public boolean isAlternateFloat() {
		// False unless a Boolean true is stored; any other stored type also reads as false.
		Object alternateFloat=this.getUserObject("alternatefloat");
		return alternateFloat instanceof Boolean&&(boolean)alternateFloat;
	}
	public void setAlternateFloat(boolean flag) {
		this.putUserObject("alternatefloat", flag);
	}
	public boolean isSyncLockStatus() {
		Object syncLockStatus=this.getUserObject("isSyncLockStatus");
		return syncLockStatus instanceof Boolean&&(boolean)syncLockStatus;
	}
	public void setSyncLockStatus(boolean flag) {
		this.putUserObject("isSyncLockStatus", flag);
	}
	public Integer getMaxCellId() {
		// Defaults to -1 when unset; a non-Integer stored value would fail the cast.
		Object cellId = this.getUserObject().get("mcid");
		if (cellId == null) {
			cellId = -1;
		}
		return (Integer) cellId;
	}

	public void setMaxCellId(Integer maxCellId) {
		this.getUserObject().put("mcid", maxCellId);
	}
	
	/**
	 * Both are created lazily and shifted by row and column inserts and deletes once they hold
	 * entries.
	 */
	private Header colHeader;
	private Header rowHeader;
	
	public Header getRowHeader() {
		if (rowHeader == null) {
			rowHeader = new Header();
		}
		return rowHeader;
	}
	public Header getColHeader() {
		if (colHeader == null) {
			colHeader = new Header();
		}
		return colHeader;
	}

	public HeadObject getRowHeader(int index, boolean isCreated) {
		return this.getRowHeader().get(index, isCreated);
	}

	public HeadObject getColHeader(int index, boolean isCreated) {
		return this.getColHeader().get(index, isCreated);
	}
	public void setColHeader(Header colHeader) {
		this.colHeader = colHeader;
	}
	public void setRowHeader(Header rowHeader) {
		this.rowHeader = rowHeader;
	}
}
