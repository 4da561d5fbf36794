/*
 * Answers spreadsheet-area questions on A1-style strings by parsing every argument into a new
 * RangeModel on each call and comparing zero-based indices: containment, shared cells, row and
 * column membership, relative position, and which side of a start point a selection lies on.
 * Malformed text surfaces as the IllegalArgumentException thrown by RangeModel. Only the label
 * helpers return one-based row numbers and column letters.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

public class SpreadAreaUtil {

    /**
     * True when select fits entirely inside at least one area; an empty list gives false, and
     * select is parsed again for every area tested.
     */
    public static boolean isInArea(String select, List<String> areas) {
        return areas.stream().anyMatch(area -> getRangModel(select).checkIsInArea(getRangModel(area)));
    }

    /**
     * 判断选择区域是否在某个区域内
     * 
     * @param select 选择区域
     * @param area 整个大区域
     * @return 选择区域是否完全位于area内
     */
    public static boolean isInArea(String select, String area) {
        return getRangModel(select).checkIsInArea(getRangModel(area));
    }

    /**
     * 判断这个行idx是否在区域内
     * 
     * @param idx 行数
     * @param area 整个大区域
     * @return 行是否在区域内
     */
    public static boolean isRowInArea(int idx, String area) {
        return getRangModel(area).isRowInArea(idx);
    }

    /**
     * 判断这个列idx是否在区域内
     * 
     * @param idx 列数
     * @param area 整个大区域
     * @return 列是否在区域内
     */
    public static boolean isColInArea(int idx, String area) {
        return getRangModel(area).isColInArea(idx);
    }

    /**
     * Returns the one-based row number of the top-left corner: "B3:D5" gives "3". getColGreen
     * returns the column letters of that corner.
     */
    public static String getRowGreen(String area) {
        return String.valueOf(getRangModel(area).getY_start() + 1);
    }

    public static String getColGreen(String area) {
        return ExcelUtils.int2pos(getRangModel(area).getX_start());
    }

    public static Collection<String> getRow(String area) {
        RangeModel rangeModel = getRangModel(area);
        return rangeModel.spiltToRow();
    }

    public static Collection<String> getCol(String area) {
        RangeModel rangeModel = getRangModel(area);
        return rangeModel.spiltToCol();
    }

    /**
     * Order is column start, row start, column end, row end, all zero-based: "B3:D5" gives {1, 2,
     * 3, 4}.
     */
    public static int[] getGreenIndex(String area) {
        RangeModel rangeModel = getRangModel(area);
        int[] indexs = new int[] { rangeModel.getX_start(), rangeModel.getY_start(), rangeModel.getX_end(), rangeModel.getY_end() };
        return indexs;
    }

    /**
     * Moves the reference one step toward A1 on both axes: indices (2, 2) become (1, 1).
     */
    public static String getRemoveCoordinate(String coordinate) {
        return getRangModel(coordinate).getLeft_UpOne(1, 1);
    }

    public static String getRemoveCoordinate(String coordinate, int rowOffSet, int colOffSet) {
        return getRangModel(coordinate).getLeft_UpOne(rowOffSet, colOffSet);
    }

    /**
     * 当用户选择区域包含某个区域
     * 
     * @param select 选择区
     * @param startpoint 起始点
     * @param area 区域
     * @return NOT_IN 不包含, LEFT_TOP 左上, LEFT_BOTTOM 左下, RIGHT_TOP 右上, RIGHT__BOTTOM 右下, ILLEGAL 非法
     */
    public static SpreadSelectTypeEnum selectedInArea(String select, String startpoint, String area) {
        // Three parsed ranges: the start point, the user's selection and the enclosing area.
        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(area);

        if (!select_coordinate.checkIsInArea(area_startpoint)) {
            return SpreadSelectTypeEnum.NOT_IN;
        }

        // Quadrant test: select must lie wholly left or right of the start point's columns and
        // wholly above or below its rows. Example: start point "C3" (x=2, y=2) with select "A1:B2"
        // (x_end 1, y_end 1) gives LEFT_TOP; a select sharing any row or column with the start
        // point falls through to ILLEGAL.
        if (select_coordinate.getX_end() < startpoint_coordinate.getX_start()) {
            if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                return SpreadSelectTypeEnum.LEFT_TOP;
            } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                return SpreadSelectTypeEnum.LEFT_BOTTOM;
            }
        } else if (select_coordinate.getX_start() > startpoint_coordinate.getX_end()) {
            if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                return SpreadSelectTypeEnum.RIGHT_TOP;
            } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                return SpreadSelectTypeEnum.RIGHT__BOTTOM;
            }
        }
        return SpreadSelectTypeEnum.ILLEGAL;
    }

    /**
     * 是否包含
     * 
     * @param need_coordinate 需要检测的区域
     * @param coordinates 需要被检测的列表
     * @return 是否与列表中任一区域有重叠单元格
     */
    public static boolean Area_Contains(String need_coordinate, Collection<String> coordinates) {
        // Returns true as soon as any cell of need_coordinate is also a cell of a listed area;
        // cost grows with each area's cell count, and an empty collection gives false.
        Set<String> x = getRangModel(need_coordinate).getCombination();
        for (String s : coordinates) {
            Set<String> y = getRangModel(s).getCombination();
            for (String xx : x) {
                if (y.contains(xx)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean Area_contains_xy(String need_coordinate, Collection<String> coordinates, SpreadSelectTypeEnum areainwhere) {
        RangeModel need = getRangModel(need_coordinate);
        for (String s : coordinates) {
            RangeModel coo = getRangModel(s);
            // LEFT_BOTTOM compares only row spans and RIGHT_TOP only column spans; spans overlap
            // when each starts no later than the other ends, e.g. rows 2..4 and 4..6 share row 4.
            // Any other enum value never returns true.
            if (SpreadSelectTypeEnum.LEFT_BOTTOM == areainwhere) {
                if (need.getY_start() <= coo.getY_end() && coo.getY_start() <= need.getY_end()) {
                    return true;
                }
            } else if (SpreadSelectTypeEnum.RIGHT_TOP == areainwhere) {
                if (need.getX_start() <= coo.getX_end() && coo.getX_start() <= need.getX_end()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a fresh RangeModel each call; a null string fails in the constructor with
     * NullPointerException.
     */
    public static RangeModel getRangModel(String coordinate) {
        return new RangeModel(coordinate);
    }

    /**
     * True only when area1's last row is strictly above area2's first row; adjacent ranges
     * qualify, ranges sharing a row do not. isLeftArea applies the same test to columns.
     */
    public static boolean isUpArea(String area1, String area2) {
        RangeModel a1 = new RangeModel(area1);
        RangeModel a2 = new RangeModel(area2);
        return a1.getY_end() < a2.getY_start();
    }

    public static boolean isLeftArea(String area1, String area2) {
        RangeModel a1 = new RangeModel(area1);
        RangeModel a2 = new RangeModel(area2);
        return a1.getX_end() < a2.getX_start();
    }

    /**
     * 判断那个区域被选择，允许浮动区域扩大到A1
     *
     * @param select  选择区域
     * @param startpoint 起始点
     * @param area 区域
     * @return NOT_IN 不被包括, LEFT_TOP 左上区域被选择, LEFT_BOTTOM 左下区域被选择, RIGHT_TOP 右上区域被选择, RIGHT__BOTTOM 右下区域被选择, ILLEGAL 非法
     */
    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startpoint, String area) {

        /**
         * 允许可能扩展到A1的单元
         */
        area = "A1:" + area.split(":")[1];

        // The area's start corner was replaced by A1 using the text after its first colon, so area
        // must contain a colon or the split throws ArrayIndexOutOfBoundsException.
        RangeModel startpoint_coordinate = getRangModel(startpoint);
        RangeModel select_coordinate = getRangModel(select);
        RangeModel area_startpoint = getRangModel(area);

        if (!select_coordinate.checkIsInArea(area_startpoint)) {
            return SpreadSelectTypeEnum.NOT_IN;
        }

        // Same quadrant test as selectedInArea, except that the LEFT_BOTTOM row test and the
        // right-hand column test use >=, so a selection starting on the start point's last row or
        // last column still counts.
        if (select_coordinate.getX_end() < startpoint_coordinate.getX_start()) {
            if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                return SpreadSelectTypeEnum.LEFT_TOP;
            } else if (select_coordinate.getY_start() >= startpoint_coordinate.getY_end()) {
                return SpreadSelectTypeEnum.LEFT_BOTTOM;
            }
        } else if (select_coordinate.getX_start() >= startpoint_coordinate.getX_end()) {
            if (select_coordinate.getY_end() < startpoint_coordinate.getY_start()) {
                return SpreadSelectTypeEnum.RIGHT_TOP;
            } else if (select_coordinate.getY_start() > startpoint_coordinate.getY_end()) {
                return SpreadSelectTypeEnum.RIGHT__BOTTOM;
            }
        }
        return SpreadSelectTypeEnum.ILLEGAL;

    }

    /**
     * Inclusive row count: "A2:A5" gives 4.
     */
    public static int calcAreaRowAmount(String areaOfArrayTemplate) {
        RangeModel rangeModel = getRangModel(areaOfArrayTemplate);
        return rangeModel.getY_end() - rangeModel.getY_start() + 1;
    }

    /**
     * For each row index in order, true if it lies in the area's rows or in the rows of any base
     * point's dynamic range; those ranges are parsed again for each index, and an empty list gives
     * false.
     */
    public static boolean matchRowsInArea(List<Integer> operationdata, PositionInfo positionInfo) {
        String areaRange = positionInfo.getAreaRange();
        RangeModel areaRangeModel = getRangModel(areaRange);
        Iterator<Integer> dataiterator = operationdata.iterator();
        while (dataiterator.hasNext()) {
            Integer data = dataiterator.next();
            if (data >= areaRangeModel.getY_start() && data <= areaRangeModel.getY_end()) {
                return true;
            }
            for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                String floatRange = basePoint.getDynaRange();
                RangeModel floatRangeModel = getRangModel(floatRange);
                if (data >= floatRangeModel.getY_start() && data <= floatRangeModel.getY_end()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Column counterpart of matchRowsInArea, comparing x indices instead of y.
     */
    public static boolean matchColsInArea(List<Integer> operationdata, PositionInfo positionInfo) {
        String areaRange = positionInfo.getAreaRange();
        RangeModel areaRangeModel = getRangModel(areaRange);
        Iterator<Integer> dataiterator = operationdata.iterator();
        while (dataiterator.hasNext()) {
            Integer data = dataiterator.next();
            if (data >= areaRangeModel.getX_start() && data <= areaRangeModel.getX_end()) {
                return true;
            }
            for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                String floatRange = basePoint.getDynaRange();
                RangeModel floatRangeModel = getRangModel(floatRange);
                if (data >= floatRangeModel.getX_start() && data <= floatRangeModel.getX_end()) {
                    return true;
                }
            }
        }
        return false;
    }

}
