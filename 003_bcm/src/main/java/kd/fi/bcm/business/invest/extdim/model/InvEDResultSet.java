package kd.fi.bcm.business.invest.extdim.model;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;
import kd.fi.bcm.business.invest.extdim.InvExtDataQueryService;

/**
 * Forward-only cursor over rows loaded by populate. Position 0 is before the first row, 1..numRows
 * are rows, numRows + 1 is after the last row.
 */
public class InvEDResultSet implements AutoCloseable
{
    /**
     * 记录游标当前位置
     */
    private int cursorPos = 0;

    /**
     * 记录单次查询的结果数量.
     */
    private int numRows = 0;
    /**
     * 存储查询的结果.
     */
    private DynamicObject[] rows;

    /**
     * Moves the cursor forward one row from its current position. The cursor
     * is initially positioned before the first row; the first call to
     * <code>next</code> makes the first row the current row, and so on. When a
     * call to <code>next</code> returns <code>false</code>, the cursor is
     * positioned after the last row.
     *
     * @return <code>true</code> if the new current row is valid;
     * 		   <code>false</code> if there are no more rows
     * @throws EDQueryException
     *             if the cursor position is invalid
     */
    public boolean next()
    {
        // Guards against a position outside 0..numRows + 1, which only direct field misuse could
        // produce.
        if (cursorPos < 0 || cursorPos > numRows + 1)
        {
            throw new EDQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    /**
     * Advances one step at most. At numRows it moves to numRows + 1 and returns false, so a second
     * call past the end returns false without moving.
     */
    private boolean internalNext()
    {
        boolean flag = false;
        if (cursorPos < numRows)
        {
            cursorPos++;
            flag = true;
        }
        else if (cursorPos == numRows)
        {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    /**
     * Moves the cursor to the front of this result set, just before the first
     * row.
     */

    public void beforeFirst()
    {
        cursorPos = 0;
    }

    /**
     * fetch size.
     *
     * @return the fetch size
     */
    public int getFetchSize()
    {
        return (rows == null) ? 0 : rows.length;
    }

    /**
     * With zero rows neither check fires, so an empty set passes at position 0 and getRow would
     * then index -1.
     */
    protected void checkCursor()
    {
        if (isAfterLast() || isBeforeFirst())
            throw new EDQueryException("Invalid cursor position");
    }

	/**
	 * Retrieves whether the cursor is after the last row in this
	 * result set.
	 *
	 * @return <code>true</code> if the cursor is after the last row;
	 *         <code>false</code> if the cursor is at any other position or the
	 *         result set contains no rows
	 * 
	 */

    private boolean isAfterLast()
    {
    	// Requires numRows > 0, so an empty set never reports after-last. For example, with 3 rows
    	// this is true only at position 4.
    	return cursorPos == numRows + 1 && numRows > 0;
    }

    private boolean isBeforeFirst()
    {
        return cursorPos == 0 && numRows > 0;
    }

    /**
     * Picks the value column from the datatype code: 0, 1, 2 and 5 read numext, 3 reads textext, 4
     * reads dateext, and any other code returns null. A null datatype throws from the switch.
     */
    public Object getValue()
    {
        checkCursor();
        DynamicObject row = getRow();
        String dataType = row.getString("datatype");
        switch (dataType)
        {
            case "0":
            case "1":
            case "2":
            case "5":
                return row.get("numext");
            case "3":
                return row.get("textext");
            case "4":
                return row.get("dateext");
            default:
                return null;
        }
    }

    /**
     * The cursor is 1-based, so row n is stored at index n - 1. No position check is made here, so
     * this must be called only after next returned true.
     */
    public DynamicObject getRow() {
        return rows[cursorPos - 1];
    }

    @Override
    public void close() {
        this.rows = null;
    }

    public boolean isEmpty() {
        return rows == null || rows.length ==0;
    }

    /**
     * Replaces any earlier rows but does not reset the cursor. Call beforeFirst or iteratorRows
     * before reading.
     */
    public void populate(EdQueryComInfo edQueryComInfo)
    {
        InvExtDataQueryService extDataQueryService = new InvExtDataQueryService();
	    rows = extDataQueryService.populate(edQueryComInfo);
	    numRows = rows.length;
    }
    
	/**
	 * Resets before and after the loop so iteration always starts at the first row and leaves the
	 * cursor where a fresh next() will work.
	 */
	public void iteratorRows(Consumer<DynamicObject> consumer) {
		this.beforeFirst();
		while (this.next()) { //使用ed数据包，不用再rs.next之后再load
			consumer.accept(getRow());
		}
		this.beforeFirst(); //游标回到第一行之前
	}

	/**
	 * 主键ID.
	 * 
	 * @return the id
	 */
	public long getId() {
        DynamicObject row = getRow();
        return row.getLong("id");
	}

	/**
	 * 扩展列头成员.
	 * 
	 * @return the string
	 */
	public String getExtendMember() {
		DynamicObject row = getRow();
		return row.getString("account");
	}

    /**
     * 持股单位.
     *
     * @return the string
     */
    public String getHoldCompany() {
        DynamicObject row = getRow();
        return row.getString("internalcompany");
    }

    /**
     * 单位.
     *
     * @return the string
     */
    public String getUnitCompany() {
    	DynamicObject row = getRow();
        return row.getString("org");
    }

    /**
     * 被投公司.
     *
     * @return the string
     */
    public String getInvCompany() {
    	DynamicObject row = getRow();
        return row.getString("entity");
    }
    
	/**
	 * 关联关系类型.
	 * 
	 * @return the string
	 */
	public String getRelationType() {
		DynamicObject row = getRow();
		return row.getString("relationtype");
	}
	
	/**
	 * 分类别 持股/派生或权益.
	 *
	 * @return the string
	 */
	public String getCategorized() {
		DynamicObject row = getRow();
		return row.getString("categorized");
	}

}
