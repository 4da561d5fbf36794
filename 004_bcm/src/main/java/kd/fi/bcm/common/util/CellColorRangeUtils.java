/*
 * Groups cell coordinates by color and folds each color's cells into rectangular ranges. Callers
 * record cells through addColorLockCell, which stores one "row,col" string per cell in call order.
 * They then pass one color's list to mergeCell. mergeCell walks the list once, comparing each cell
 * with the previous cell and with the top-left corner of the rectangle being built, and closes a
 * CellColorRange whenever a cell cannot extend it. It uses addLastCell to emit the final cell on
 * its own and isSameRange to look ahead along the current row.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public class CellColorRangeUtils {
    /**
     * 把单元格的行列号按颜色放到map里，以便得到有序列号，然后进行合并
     * @param colorLockMap
     * @param color
     * @param row
     * @param col
     */
    public static void addColorLockCell(Map<String, List<String>> colorLockMap, String color, int row, int col) {
        // A color's list is created on first use and registered in the map, so later cells of that
        // color append to the same list in call order.
        List<String> sameColorCellList = null;
        if (colorLockMap.containsKey(color)) {
            sameColorCellList = colorLockMap.get(color);
        } else {
            sameColorCellList = new ArrayList<>(10);
            colorLockMap.put(color, sameColorCellList);
        }
        // Row comes first because mergeCell splits on the comma and reads index 0 as the row and
        // index 1 as the column.
        String cellStr = row + "," + col;
        sameColorCellList.add(cellStr);
    }

    /**
     * 单元格合并
     * @param list
     */
    public static List<CellColorRange>  mergeCell(List<String> list) {
        // Ranges are appended in the order they are closed; an empty input list skips the loop and
        // returns an empty list.
        List<CellColorRange> crRangList=new LinkedList<CellColorRange>(); 
        // preRowRC holds the last cell of the preceding row, preRC the previous cell, and
        // reStatuRc the top-left corner of the rectangle currently being grown.
        String[] preRowRC = null;
        String[] preRC = null;
        String[] rc = null;
        String[] reStatuRc = null;
        CellColorRange crange = null;
        CellColorRange PreCrange = null;
        boolean reStartFlag = false;
        int length = list.size();
        //先把所有格子取出来，判断列和行的规则
        for (int i = 0; i < length; i++) {
            rc = list.get(i).split(",");// rc[0]:行，rc[1]:列
            if(0 == i) {
            	// The first cell opens the first rectangle; if it is also the only cell,
            	// addLastCell emits it as a 1x1 range.
            	reStatuRc = rc;
                preRC = rc;
                addLastCell(rc,i,list,crRangList);
            }else {
                //判断 同行的情况
                if (rc[0].equals(preRC[0])) {//是否同行比较
                    int preCol = Integer.parseInt(preRC[1]);//rc[1]是列
                    int currCol = Integer.parseInt(rc[1]);
                    //检查是否还有同行的下一个格子
                    if (currCol == preCol + 1) {
                        if (null != preRowRC) { // 如果上一行有数据，判断当前格子列号，是否大于同上一行，预设的格子列号（为了判断这个，它需要用preRowRC保存上一行的列号）
                            int preRowCol = Integer.parseInt(preRowRC[1]);//rc[1]是列
                            if (currCol > preRowCol) {//如果大于同上一行的列号，生成一个矩阵，建立行高列宽CellColorRange
                            	if(reStatuRc != null){
                                	// The rectangle is closed at the previous cell so the current
                                	// row never spans wider than the rows above. Example: for
                                	// cells 1,1 1,2 2,1 2,2 2,3, column 3 exceeds the previous
                                	// row's last column 2, so this gives the range 1,1 to 2,2, and
                                	// 2,3 becomes its own 1x1 range through addLastCell.
                                	crange = new CellColorRange(Integer.parseInt(reStatuRc[0]), Integer.parseInt(reStatuRc[1]), Integer.parseInt(preRC[0]), Integer.parseInt(preRC[1]));
                                    crRangList.add(crange);
                            	}
                                reStatuRc = rc;
                                preRC = rc;
                                reStartFlag = true;
                                addLastCell(rc,i,list,crRangList);
                                continue;
                            }
                        }
                        //判断我的下一个格子是否为最后，则生成行高列宽
                        if (length == i + 1) {
                        	if(reStatuRc != null){
                        		// The list's last cell continues the current row, so the rectangle
                        		// ends at this cell rather than at preRC.
                        		crange = new CellColorRange(Integer.parseInt(reStatuRc[0]), Integer.parseInt(reStatuRc[1]), Integer.parseInt(rc[0]), Integer.parseInt(rc[1]));
                                crRangList.add(crange);
                            }
                            reStatuRc = rc;
                            preRC = rc;
                            reStartFlag = true;
                            continue;
                        }
                    } else {
                        //列不连续，则生成当前行之前多个格子的 行高列宽，断点处的格子作为新的预设格子
                        if(reStatuRc != null){
	                        // A gap in the columns closes the rectangle at the previous cell.
	                        // Example: 1,1 followed by 1,3 yields 1,1 to 1,1, and 1,3, being the
	                        // last cell, becomes a separate 1x1 range.
	                        crange = new CellColorRange(Integer.parseInt(reStatuRc[0]), Integer.parseInt(reStatuRc[1]), Integer.parseInt(preRC[0]), Integer.parseInt(preRC[1]));
        					crRangList.add(crange);
                        }
	                    reStatuRc = rc;
	                    preRC = rc;
	                    reStartFlag = true;
	                    addLastCell(rc,i,list,crRangList);
                        continue;
                    }
                //判断 不同行的情况
                } else {
                	preRowRC = preRC;//记录上一行，然后开始到本行了
                    if (reStatuRc != null) {//PreCrange是预设格子
                    	// Snapshot of the rectangle up to the end of the previous row, emitted if
                    	// the new row cannot extend it.
                    	PreCrange = new CellColorRange(Integer.parseInt(reStatuRc[0]), Integer.parseInt(reStatuRc[1]), Integer.parseInt(preRC[0]), Integer.parseInt(preRC[1]));//rc[]:0是行，1是列,
                    }
                    int currenRow = Integer.parseInt(rc[0]);
                    int preRow = Integer.parseInt(preRC[0]);
                    //检查行是否不连续，或本行起始列与预设格子起始列不同
                    if (currenRow != preRow + 1 || reStatuRc == null || !rc[1].equals(reStatuRc[1])) {
                        // A skipped row, or a row starting in a different column from the
                        // rectangle, ends the rectangle at the previous row, and the current cell
                        // starts a new one.
                        crRangList.add(PreCrange);
                        PreCrange=null;
                        reStartFlag = true;
                        reStatuRc = rc;
                        preRC = rc;
                        addLastCell(rc,i,list,crRangList);
                        continue;
                    //行号连续，并且本行的这一列与预设格子起始列号相同
                    }else {
                    	//判断本行相对于预设格子，是否独立出来，是的话则按预设格子的范围生成矩阵，然后把本行的这一列作为预设格子
                    	boolean sameFalg = isSameRange(rc,preRC,i,list);
                    	// isSameRange returns true when this row lacks enough consecutive columns
                    	// to match the previous row's width, so the rectangle stops at the
                    	// previous row and this cell starts a new one.
                    	if(sameFalg){
                            crRangList.add(PreCrange);
                            PreCrange=null;
                            reStartFlag = true;
                            reStatuRc = rc;
                            preRC = rc;
                            addLastCell(rc,i,list,crRangList);
                            continue;
                    	}
                    	//本行相对于预设格子的范围，是同范围的，则判断是否到最后一个了，是则生成矩阵
                        if (length == i + 1) {
                            // Example: for 1,1 then 2,1, the row follows on, the start column
                            // matches, and a width of 1 makes isSameRange false, so this last cell
                            // closes the range 1,1 to 2,1.
                            crange = new CellColorRange(Integer.parseInt(reStatuRc[0]), Integer.parseInt(reStatuRc[1]), Integer.parseInt(rc[0]), Integer.parseInt(rc[1]));
                            crRangList.add(crange);
                            reStatuRc = rc;
                            preRC = rc;
                            reStartFlag = true;
                            continue;
                        }
                    }
                }
                // Only cells that extend the current rectangle reach this line; every branch that
                // closes or restarts a range continues past it.
                preRC = rc;
            }
        }
        return crRangList;
	}
	/**
	 * 本格子是最后一个格子时，把它单独添加到矩阵集合中，与集合中最后一个矩阵起点相同则不添加
	 * @param rc 本格子的行和列
	 * @param i  本格子的位置
	 * @param list
	 * @param crRangList
	 */
	private static void addLastCell(String[] rc,int i,List<String> list,List<CellColorRange> crRangList){
		//判断 是否已经到最后一个值，是则把当前格子单独放到矩阵集合中
		int length = list.size();
		// Only the final list entry is handled here; for any other index the method does nothing.
		if (length == i + 1) {//本格子是最后一个格子，则添加到矩阵集合中，不能和之前的预设格子，合并重复
			CellColorRange PreCrange = new CellColorRange(Integer.parseInt(rc[0]),Integer.parseInt(rc[1]),Integer.parseInt(rc[0]), Integer.parseInt(rc[1]));//rc[]:0是行，1是列,
			if(CollectionUtils.isEmpty(crRangList)){
				crRangList.add(PreCrange);
			}else{
				// If the last closed range's getR and getC equal this cell's row and column, the
				// cell is already covered and nothing is added; otherwise a 1x1 range for the cell
				// is appended.
				CellColorRange lastCell = crRangList.get(crRangList.size() - 1);
				if(lastCell.getR() == Integer.parseInt(rc[0]) && lastCell.getC() == Integer.parseInt(rc[1])){//当前格子位置与最后一个格子位置相同，则不添加，否则添加
					return;
				}else{
					crRangList.add(PreCrange);
				}
			}
		}
	}
	/**
	 * 判断本行相对于预设格子，是否独立出来，是的话则按预设格子的范围生成矩阵，然后把本行的这一列作为预设格子
	 * @param rc
	 * @param preRC
	 * @param i
	 * @param list
	 */
	private static boolean isSameRange(String[] rc,String[] preRC,int i,List<String> list){
		boolean sameFalg = false;
		int cuurenColNum = Integer.parseInt(rc[1]);
		int preRCColNum = Integer.parseInt(preRC[1]);//是列
		// The current column equals the rectangle's start column, so cellSize is the width of the
		// previous row's run. For example, a previous row ending at column 4 with the current cell
		// at column 2 gives 3.
		int cellSize = preRCColNum - cuurenColNum + 1;
		int length = list.size();
        // Checks that the next cellSize-1 entries continue the columns one by one. Running out of
        // entries or hitting a gap returns true; a width of 1 skips the loop and returns false.
        for (int j = 1; j<cellSize; j++) {
        	preRC = rc;
        	if(i + j >= length){
        		sameFalg = true;
        		break;
        	}
        	rc = list.get(i + j).split(",");
            int preCol = Integer.parseInt(preRC[1]);//rc[1]是列
            int currCol = Integer.parseInt(rc[1]);
            if (currCol != preCol + 1) {
            	sameFalg = true;
            	break;
            }
        }
        return sameFalg;
	}
}
