/*
 * Holds query rows as an array of EDRow and walks them with a one-based cursor, in the manner of a
 * JDBC result set. A populate method first builds the column metadata from the query's dimension
 * selects followed by its extension selects. It then has ExtDataQueryService produce the rows and
 * records their count. next moves the cursor from 0, before the first row, up to numRows, and the
 * typed getters read the row under the cursor, so populate must run before iterating.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;

public class EDResultSet implements IEDResultSet {

    /**
     * Zero means before the first row, k in 1..numRows points at rows[k-1], and numRows+1 means
     * past the last row.
     */
    private int cursorPos = 0;

    /**
     * Set only by the populate methods; setRows leaves it unchanged, so rows stored that way are
     * not reached by next.
     */
    private int numRows = 0;
    private EDRow[] rows;
    private EDResultSetMetaData metaData;

    public EDResultSet() {
    }


    @Override
    public boolean next() {
        if (cursorPos < 0 || cursorPos > numRows + 1) {
            throw new EDQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    /**
     * 下个游标.
     *
     * @return
     */
    private boolean internalNext() {
        boolean flag = false;
        // With numRows 2: cursor 0 to 1 returns true, 1 to 2 returns true, and 2 to 3 returns
        // false; any further call returns false and leaves the cursor at 3.
        if (cursorPos < numRows) {
            cursorPos++;
            flag = true;
        } else if (cursorPos == numRows) {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst() {
        cursorPos = 0;
    }

    @Override
    public int getFetchSize() {
        return rows == null ? 0 : rows.length;
    }

    protected void checkCursor() {
        // With no rows both checks are false, so an empty set passes this check.
        if (isAfterLast() || isBeforeFirst()) {
            throw new EDQueryException("Invalid cursor position");
        }
    }

    private boolean isAfterLast() {
        return cursorPos == numRows + 1 && numRows > 0;
    }

    private boolean isBeforeFirst() {
        return cursorPos == 0 && numRows > 0;
    }


    @Override
    public String getString(String colName) {
        checkCursor();
        return this.getRow().getString(colName);
    }

    @Override
    public Date getDate(String colName) {
        checkCursor();
        return this.getRow().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return this.getRow().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return this.getRow().getOriginalValue(colName);
    }

    @Override
    public EDRow getRow() {
        // Turns the one-based cursor into the array index; this method does no cursor check of its
        // own.
        return rows[cursorPos - 1];
    }

    public EDRow[] getRows() {
        return rows;
    }

    public void setRows(EDRow[] rows) {
        this.rows = rows;
    }

    @Override
    public void close() {
        // Drops the row array but leaves numRows and the metadata as they were.
        this.rows = null;
    }

    @Override
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isEmpty() {
        return rows == null || rows.length == 0;
    }

    @Override
    public void populate(EdQueryComInfo edQueryComInfo) {
        setMetaData(edQueryComInfo);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        this.rows = extDataQueryService.populate(this.metaData, edQueryComInfo);
        this.numRows = this.rows.length;
    }

    /**
     * Builds the same metadata but converts rows the caller has already fetched through fillRows,
     * instead of running the query.
     */
    public void populate(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        setMetaData(edCommandInfo);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        extDataQueryService.setMetaData(this.metaData);
        this.rows = extDataQueryService.fillRows(dynamicObjects, edCommandInfo);
        this.numRows = this.rows.length;
    }

    public void iteratorRows(Consumer<EDRow> consumer) {
        // Rewinds before and after the walk, so the consumer sees every row from the first and the
        // cursor ends before the first row again.
        this.beforeFirst();
        while (this.next()) {
            consumer.accept(this.getRow());
        }
        this.beforeFirst();
    }

    private void setMetaData(EdQueryComInfo edQueryComInfo) {
        this.metaData = new EDResultSetMetaData();
        String[] dimselects = edQueryComInfo.getDimselects();
        String[] extselects = edQueryComInfo.getExtselects();
        // Dimension columns get indexes first and extension columns continue the numbering; for
        // example, two dimselects and one extselect give indexes 0, 1 and 2. A null array here
        // throws NullPointerException.
        Arrays.stream(dimselects).forEach(colName -> {
            this.metaData.addColumnMeta(colName);
        });
        Arrays.stream(extselects).forEach(colName -> {
            this.metaData.addColumnMeta(colName);
        });
    }


}
