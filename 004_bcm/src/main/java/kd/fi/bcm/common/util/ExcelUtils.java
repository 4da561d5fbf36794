/*
 * Converts spreadsheet cell references such as "B3" into zero-based column and row indexes and
 * back again, and builds range checks on top of that conversion. Each reference is parsed the same
 * way: getColAxisIndex finds where the leading letters end, pos2X reads the letters as base 26,
 * and pos2Y reads the digits, both shifting to zero-based. int2pos and xy2Pos go the other way.
 * The range helpers compare RangeModel bounds, derive a dimension's area from its start, end and
 * data cells, and list an area's column letters or row numbers. No state is kept between calls.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class ExcelUtils {

    /**
     * 转换excel 位置坐标为x坐标
     * @param pos
     * @return
     */
    public static int pos2X(String pos) {
        int colAxisIndex = getColAxisIndex(pos);
        return pos2X(pos, colAxisIndex);
    }

    /**
     * 转换excel 位置坐标为x坐标
     * @param pos
     * @param colAxisIndex
     * @return
     */
    private static int pos2X(String pos, int colAxisIndex) {
        // Starting at -1 makes the result zero-based: "B3" gives -1 + 2 = 1, and "AA1" gives -1 +
        // 1*26 + 1 = 26.
        int count = -1;
        for (int i = 0; i < colAxisIndex; i++) {
            char c = pos.charAt(i);
            // Lowercase and uppercase count the same: c - 96 and c - 64 both map a or A to 1 and z
            // or Z to 26. Each letter is weighted by 26 raised to its distance from the last
            // letter.
            if (c >= 'a' && c <= 'z') {//小写字母
                count += (c - 96) * (Math.pow(26, colAxisIndex - 1 - i));
            } else {//大写字母
                count += (c - 64) * (Math.pow(26, colAxisIndex - 1 - i));
            }
        }
        return count;
    }

    /**
     * 转换excel 位置坐标为y坐标
     * @param pos
     * @return
     */
    public static int pos2Y(String pos) {
        int colAxisIndex = getColAxisIndex(pos);
        return pos2Y(pos, colAxisIndex);
    }

    /**
     * 转换excel 位置坐标为y坐标
     * @param pos
     * @param colAxisIndex
     * @return
     */
    private static int pos2Y(String pos, int colAxisIndex) {
        int result = 0;
        int j = 1;
        // Reads the digits from the last character back to the end of the letters, each multiplied
        // by the next power of ten; any non-digit there rejects the reference.
        for (int i = pos.length() - 1; i >= colAxisIndex; i--) {
            char c = pos.charAt(i);
            if (c >= '0' && c <= '9') {
                result += (c - ZeroCharValue) * j;
                j *= 10;
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格坐标无效：%s", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
            }
        }
        // Rows in a reference are one-based, so "B3" returns 2.
        return result - 1;
    }


    /**
     * Returns the index of the first non-letter, which equals the count of leading letters: "B3"
     * gives 1 and "AB12" gives 2. References of one character, references not starting with a
     * letter, and references made only of letters throw IllegalArgumentException.
     */
    private static int getColAxisIndex(String pos) {
        if (pos.length() <= 1) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格坐标无效：%s", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
        } else if (!Character.isLetter(pos.charAt(0))) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格坐标无效：%s", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
        } else {
            if (Character.isLetter(pos.charAt(1))) {
                for (int i = 2; i < pos.length(); i++) {
                    if (!Character.isLetter(pos.charAt(i))) {
                        return i;
                    }
                }
            } else {
                return 1;
            }
        }
        // Reached when every character from the third on is a letter, so the reference has no row
        // digits.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格坐标无效：%s", "ExcelUtils_0", "fi-bcm-common", new Object[0]), pos));
    }

    /**
     * 转换excel 位置坐标为数组
     * 推荐使用 {@link #pos2Point}
     * @param pos
     * @return
     */
    @Deprecated
    public static int[] pos2XY(String pos) {
        // Gives the same values as pos2Point, with the column at index 0 and the row at index 1;
        // the letter boundary is found once and shared by both conversions.
        int[] xy = new int[2];
        int colAxisIndex = getColAxisIndex(pos);
        xy[0] = pos2X(pos, colAxisIndex);
        xy[1] = pos2Y(pos, colAxisIndex);
        return xy;
    }

    /**
     * 转换excel 位置坐标为{@link Point}
     * @param pos
     * @return
     */
    public static Point pos2Point(String pos) {
        int colAxisIndex = getColAxisIndex(pos);//前面字母的位置
        return new Point(pos2X(pos, colAxisIndex), pos2Y(pos, colAxisIndex));
    }

    /**
     * 是否a区域在b区域之前
     * @param rec1 a区域
     * @param rec2 b区域
     * @return
     */
    public static boolean isBeforeRange(String rec1, String rec2) {
        RangeModel a = new RangeModel(rec1);
        RangeModel b = new RangeModel(rec2);

        // True when the second range lies wholly left of the first with its rows inside the
        // first's rows, or wholly above the first with its columns inside the first's columns. A
        // range beside the first but taller than it returns false.
        return (b.getX_end() < a.getX_start() && (b.getY_start() >= a.getY_start() && b.getY_end() <= a.getY_end())) ||
                (b.getY_end() < a.getY_start() && (b.getX_start() >= a.getX_start() && b.getX_end() <= a.getX_end()));
    }

    /**
     * 是否a区域在b区域之前（行）
     * @param rec1 a区域
     * @param rec2 b区域
     * @return
     */
    public static boolean isRowBeforeRange(String rec1, String rec2) {
        RangeModel a = new RangeModel(rec1);
        RangeModel b = new RangeModel(rec2);
        // The comparison is strict, so ranges that share a row are not counted as before.
        return b.getY_start() > a.getY_end();
    }

    /**
     * 是否a区域在b区域之前（列）
     * @param rec1 a区域
     * @param rec2 b区域
     * @return
     */
    public static boolean isColBeforeRange(String rec1, String rec2) {
        RangeModel a = new RangeModel(rec1);
        RangeModel b = new RangeModel(rec2);
        return b.getX_start() > a.getX_end();
    }

    /**
     * 是否有重叠区域
     * @param rec1 a区域
     * @param rec2 b区域
     * @return
     */
    public static boolean isOverlap(String rec1, String rec2) {
        RangeModel a = new RangeModel(rec1);
        RangeModel b = new RangeModel(rec2);
        // The ranges overlap when both their column intervals and their row intervals intersect,
        // ends inclusive; ranges that meet at a single shared cell count as overlapping.
        return (Math.max(a.getX_start(), b.getX_start()) <= Math.min(a.getX_end(), b.getX_end())) &&
                (Math.max(a.getY_start(), b.getY_start()) <= Math.min(a.getY_end(), b.getY_end()));
    }

    /**
     * 转换坐标点XY为excel的位置坐标
     * @param x
     * @param y
     * @return
     */
    public static String xy2Pos(int x, int y) {
        // Only the column is checked. The row is written as y + 1, so xy2Pos(1, 2) gives "B3".
        if (x < 0)
            throw new KDBizException(ResManager.loadKDString("表格坐标无效!", "ExcelUtils_3", "fi-bcm-common", new Object[0]));

        String xAxis = int2pos(x);
        return xAxis + (y + 1);
    }

    public static String int2pos(int intVal) {
        if (intVal < 0)
            return null;
        // Works in bijective base 26 on the one-based value, where the digits run from 1 to 26 and
        // there is no zero.
        intVal ++;
        // Letters are written from the end of the buffer backwards; 30 places are more than the
        // seven letters any int can need.
        char[] tmp = new char[30];
        int i = 29;
        while (i >= 0) {
            int q = intVal / 26;
            int r = intVal % 26;
            // A remainder of 0 stands for Z and borrows one from the quotient. For example, index
            // 25 becomes 26, giving q = 1 and r = 0, corrected to r = 26 and q = 0, which yields
            // "Z". Index 26 becomes 27 and yields "AA".
            if (r < 1) {
                r = 26;
                q--;
            }
            tmp[i--] = (char) ('A' + r - 1);//[ 1, 2, ... 26 ] => [ 'A', 'B', 'C', ..., 'Z' ]
            if (q == 0)
                break;
            intVal = q;
        }
        // i has moved one place past the last letter written, so step back before copying.
        i++;
        return new String(tmp, i, tmp.length - i);
    }

    /**
     * 计算维度所在的范围
     *
     * @param startPos 开始
     * @param endPos 结束
     * @param dataPos 数据起始
     * @param isCalcColDim 是否是计算列维度
     * @return
     */
    public static RangeModel calcRange(String startPos, String endPos, String dataPos, boolean isCalcColDim) {
        Point start = pos2Point(startPos);
        Point end = pos2Point(endPos);
        Point data = pos2Point(dataPos);
        int startX;
        int endX;
        int startY;
        int endY;
        // Column dimension: the band above the data cell, from the data column to the end column
        // and from the start row to the row just above the data. With start A1, end E10 and data
        // C3, this gives columns 2 to 4 and rows 0 to 1.
        if (isCalcColDim) {
            startX = data.x;
            endX = end.x;
            startY = start.y;
            endY = data.y - 1;
        } else {
            // Row dimension: the band left of the data cell. With the same cells, this gives
            // columns 0 to 1 and rows 2 to 9.
            startX = start.x;
            endX = data.x - 1;
            startY = data.y;
            endY = end.y;
        }
        return new RangeModel(startX, endX, startY, endY);
    }

    /**
     * 报表维度设置校验
     * @param startPos
     * @param endPos
     * @param dataPos
     * @return
     */
    public static String checkPosValidata(String startPos ,String endPos ,String dataPos){
       // An unparsable reference throws IllegalArgumentException here, before any message is
       // built.
       int startPosX =  pos2X(startPos);
       int startPosY =  pos2Y(startPos);
       int endPosX =  pos2X(endPos);
       int endPosY =  pos2Y(endPos);
       int dataPosX =  pos2X(dataPos);
       int dataPosY =  pos2Y(dataPos);
       StringBuilder msg = new StringBuilder();
        // An empty result means the cells are valid. Only the first failing rule is reported,
        // because the data-cell check is skipped when the end lies left of or above the start.
        if( (endPosX < startPosX) || endPosY < startPosY){
            msg.append(ResManager.loadKDString("区域范围无效,结束单元格必须在开始单元格右下方","ExcelUtils_1", "fi-bcm-common", new Object[0]));
        }else if(dataPosX < startPosX || dataPosY < startPosY || dataPosX > endPosX || dataPosY > endPosY){
            msg.append(ResManager.loadKDString("数据开始单元格不在区域范围内!","ExcelUtils_2", "fi-bcm-common", new Object[0]));
        }
        return msg.toString();
    }

    /**
     * 是否在范围内 示例A1:C4
     * @param areaRange 区域范围
     * @param startPosition 数据起始
     * @return
     */
    public static boolean isWithInScope(String areaRange ,String startPosition){
        // An area without a colon is used as both start and end, making a one-cell area. With
        // "A1:C4", the cell "B2" gives true and "D1" gives false.
        String[] arrs = areaRange.split(":");
        return StringUtils.isEmpty(checkPosValidata(arrs[0],arrs.length == 1 ? arrs[0]:arrs[1] , startPosition));
    }

    /**
     * 计算列轴
     * @param areaRange 区域范围 A1:C4
     * @return
     */
    public static String[] calColAxisSerial(String areaRange){
        RangeModel rangeModel = new RangeModel(areaRange);
        int colstart = rangeModel.getX_start();
        int colend = rangeModel.getX_end();
        List<String> colAxisSerial = new ArrayList<>(colend - colstart + 1);
        // Each column index of the range, in ascending order, is turned into letters by int2pos.
        for(int i=colstart;i<=colend;i++){
            colAxisSerial.add(int2pos(i));
        }
        return colAxisSerial.toArray(new String[0]);
    }

    /**
     * 计算行轴
     * @param areaRange 区域范围 A1:C4
     * @return
     */
    public static String[] calRowAxisSerial(String areaRange){
        RangeModel rangeModel = new RangeModel(areaRange);
        int rowstart = rangeModel.getY_start();
        int rowend = rangeModel.getY_end();
        List<String> colAxisSerial = new ArrayList<>(rowend - rowstart + 1);
        for(int i=rowstart;i<=rowend;i++){
            // Row indexes are zero-based, so they are written back as one-based row numbers.
            colAxisSerial.add((String.valueOf(i+1)));
        }
        return colAxisSerial.toArray(new String[0]);
    }

    /**
     * Moves the reference by offset rows and keeps the column; for example, "B3" with offset 2
     * gives "B5".
     */
    public static String offsetAxisByRow(String pos ,int offset){
        int y = pos2Y(pos);
        int x = pos2X(pos);
        y = y + offset;
        return xy2Pos(x, y);
    }

    public static String offsetAxisByCol(String pos ,int offset){
        int y = pos2Y(pos);
        int x = pos2X(pos);
        // A shift that puts the column below 0 makes xy2Pos throw KDBizException.
        x = x + offset;
        return xy2Pos(x,y);
    }

    /**
     * 字符 '0' 的值，用于计算时减去 c - {@link #ZeroCharValue}
     */
    private static final int ZeroCharValue = 48;

}
