/*
 * Shifts spreadsheet position strings when rows or columns move, for classes that implement
 * adjustRange. isSureAdjust decides from the event whether a position is affected, and the two
 * doAdjustRange overloads return the shifted position or the position unchanged. The overload that
 * takes an end position also handles negative shifts that would move a cell before index 0: it
 * either clamps the cell to index 0 or returns SPECIAL_RANGE. The row or column index comes from
 * ExcelUtils.pos2Y or pos2X, chosen by the event's operation.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import kd.fi.bcm.common.util.ExcelUtils;

@FunctionalInterface
public interface IAdjustRange {
    /**
     * doAdjustRange returns this marker in place of a position when a negative shift would move
     * the cell before index 0 and clamping is not allowed.
     */
    String SPECIAL_RANGE = "#";
    String SPECIAL_CELL_POINT = "B1:A1";

    void adjustRange(AdjustRangeEvent event);

    /**
     * With a row event at axis 5, an end position on row 5 or beyond is affected, and a start
     * position only from row 6. With undo set, a start position on row 5 is also affected. With
     * isCheck false, an end position on row 4 is affected too.
     */
    default boolean isSureAdjust(AdjustRangeEvent event, String position, boolean isEndPos) {
        int cominx = 0;
        if (AdjustRangeEvent.OPRT_ROW == event.getOperation()) {
            int rowIdx = ExcelUtils.pos2Y(position);
            if ((isEndPos && rowIdx >= event.getAxis())
                    || (!isEndPos && rowIdx > event.getAxis())
                    || (event.isUndo() && !isEndPos && rowIdx == event.getAxis())) {
                return true;
            } else {
                cominx = rowIdx;
            }
        } else {
            int colIdx = ExcelUtils.pos2X(position);
            if ((isEndPos && colIdx >= event.getAxis())
                    || (!isEndPos && colIdx > event.getAxis())
                    || (event.isUndo() && !isEndPos && colIdx == event.getAxis())) {
                return true;
            } else {
                cominx = colIdx;
            }
        }
        // cominx holds the index only when the earlier tests failed, so this extra rule can only
        // add end positions that sit exactly one before the axis.
        if (isEndPos && !event.isCheck() && cominx + 1 == event.getAxis()) {
            return true;
        }
        return false;
    }

    default String doAdjustRange(AdjustRangeEvent event, String position, boolean isEndPos) {
        if (isSureAdjust(event, position, isEndPos)) {
            return event.isOperateRow() ? ExcelUtils.offsetAxisByRow(position, event.getOffSet()) : ExcelUtils.offsetAxisByCol(position, event.getOffSet());
        }
        return position;
    }

    /**
     * endPosition is the end of the range that holds position, and it decides whether a start cell
     * may be clamped to index 0.
     */
    default String doAdjustRange(AdjustRangeEvent event, String position, boolean isEndPos, String endPosition) {
        if (!isSureAdjust(event, position, isEndPos)) {
            return position;
        }

        String value = "";
        int offSet = event.getOffSet();
        int axis = event.getAxis();

        // A positive offset moves every position that isSureAdjust accepted. An offset of zero or
        // less goes to the branch below, which checks the axis again.
        if (offSet > 0) {
            return (event.isOperateRow() ? ExcelUtils.offsetAxisByRow(position, event.getOffSet()) : ExcelUtils.offsetAxisByCol(position, event.getOffSet()));
        } else {
            int cCol = ExcelUtils.pos2X(position);
            int cRow = ExcelUtils.pos2Y(position);
            int endcol = ExcelUtils.pos2X(endPosition);
            int endrow = ExcelUtils.pos2Y(endPosition);
            if (event.isOperateRow()) {
                int row = cRow;
                // Only cells after the axis move, or an end cell on the axis. A start cell on the
                // axis that undo let through keeps its row here.
                if (axis < cRow || (isEndPos && axis == cRow)) {
                    row = cRow + offSet;
                    if (row < 0) {
                        // For example, axis 2, start row 3, offset -5 gives -2. If the end row is
                        // 8, then 8-5=3 and the start is clamped to row 0. If the end row is 4,
                        // then 4-5=-1 and the whole range is gone, so the marker is returned.
                        if (isEndPos || (endrow + offSet < 0)) {
                            return SPECIAL_RANGE;
                        } else {
                            row = 0;
                        }
                    }
                }
                value = ExcelUtils.xy2Pos(cCol, row);
            } else {
                int col = cCol;
                if (axis < cCol || (isEndPos && axis == cCol)) {
                    col = cCol + offSet;
                    if (col < 0) {
                        if (isEndPos || (endcol + offSet < 0)) {
                            return SPECIAL_RANGE;
                        } else {
                            col = 0;
                        }
                    }
                }
                value = ExcelUtils.xy2Pos(col, cRow);
            }
        }
        return value;
    }
}
