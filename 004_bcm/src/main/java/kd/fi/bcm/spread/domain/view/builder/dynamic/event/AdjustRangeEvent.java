/*
 * Describes one shift of rows or columns for IAdjustRange to apply to cell positions. The
 * operation is OPRT_ROW or OPRT_COL, axis is the index where the shift applies, and offSet is the
 * signed number of places to move. The undo and isCheck flags change which positions isSureAdjust
 * treats as affected. The constructor always sets axis, so its -1 default is never seen through
 * it.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import java.io.Serializable;

public class AdjustRangeEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * isOperateRow and IAdjustRange compare operation to OPRT_ROW, so any other value, including
	 * OPRT_COL, is handled as a column shift.
	 */
	public static final int OPRT_ROW = 0;
    public static final int OPRT_COL = 1;
    private int operation;
    private int offSet = 0;
    private int axis = -1;
    private boolean undo = false;
    /**
     * Defaults to true; isSureAdjust checks this flag only for end positions, so false also moves
     * an end position just before the axis.
     */
    private boolean isCheck = true;
    private boolean isRev = false;

    public AdjustRangeEvent(int axis, int operation, int offSet) {
        this.offSet = offSet;
        this.operation = operation;
        this.axis = axis;
    }

    public int getOperation() {
        return operation;
    }

    public int getOffSet() {
        return offSet;
    }

    public boolean isOperateRow() {
        return operation == OPRT_ROW;
    }

    public int getAxis() {
        return axis;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public boolean isRev() {
        return isRev;
    }

    public void setRev(boolean rev) {
        isRev = rev;
    }
}
