/*
 * Holds a spreadsheet report's workbook, its filter view and its manager of defined areas, and
 * answers coordinate questions about them: which area, expanding area, base point or base-point
 * inner line covers a given cell. Base-point lookups use transient TreeMap indexes that
 * rebuildBasePointInfoLookupMap builds from every base point of every area, either on first use or
 * when called explicitly. Area lookups are linear scans over the area manager's position set. The
 * expanding-area helpers read the sheet row just above an expanding area in the first sheet and
 * map column indexes to the dimension numbers stored on those header cells. Jackson uses custom
 * serializer classes, and the transient caches are rebuilt lazily after loading.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;

/***
 * 电子表格管理实体
 *
 */
@JsonSerialize(using = SpreadManagerSerializer.class)
@JsonDeserialize(using = SpreadManagerDeserializer.class)
public class SpreadManager implements Serializable, ISupportGZip {

    private static final long serialVersionUID = 1L;
    
    /*sheet表格*/
    private Book book;

    /*筛选器*/
    private FilterView filter = null;
    /**
     * Area manager that supplies every PositionInfo scanned by the lookups below. The constructor
     * creates it with a reference back to this object.
     */
    private MultiAreaPositionsManager pm;
    
    /**
     * Shared zero-length array. It is the typed seed for List.toArray and the result when nothing
     * matches; a zero-length array cannot be modified, so sharing it is harmless.
     */
    private final static BasePointInnerLineInfo[] EmptyBasePointInnerLineInfo = new BasePointInnerLineInfo[0];
    
    /**
     * Lazily filled by getCachedSpreadModelAllFilterDimNumbers. Because it is transient and
     * ignored by Jackson, it is null again after loading and gets rebuilt on next access.
     */
    @JsonIgnore
    private transient Map<String, String> cachedSpreadModelAllFilterDimNumbers;
    
    /**
     *  用于报表数据区对基准点规则集快速查找的索引,key为数据区行坐标(按降序),value为TreeMap<列X坐标,基准点数据区信息>
     */

    @JsonIgnore
    private transient NavigableMap<Integer, TreeMap<Integer, RangeModelWrap>> basePointRangeModelRowIndexMap ;
    
    /**
     * Keeps one wrap per base-point start row, namely the first one added for that row. It is used
     * only by getInDirectionBasePointInfoAndPositionInfobyXY in horizontal mode.
     */
    @JsonIgnore
    private transient TreeMap<Integer,RangeModelWrap> positionRangeModelRowIndexMap; // Y Coord
    /**
     * Keeps one wrap per base-point start column, namely the first one added for that column. It
     * is used by the same method when it is not in horizontal mode.
     */
    @JsonIgnore
    private transient TreeMap<Integer,RangeModelWrap> positionRangeModelColumnIndexMap; // X Coord
    
    /**
     * Rebuilds all three indexes from scratch. The lookups rebuild only when a map is null, so
     * this must be called again after areas or base points change, or lookups will use the old
     * layout. In the nested map, a later base point with the same start row and start column
     * replaces the earlier one. The two single-axis maps do the opposite and keep the earlier one.
     */
    public void rebuildBasePointInfoLookupMap(){
        TreeMap<Integer, TreeMap<Integer, RangeModelWrap>> rowIndexMap = new TreeMap<Integer, TreeMap<Integer, RangeModelWrap>>();
        positionRangeModelRowIndexMap = new TreeMap<Integer,SpreadManager.RangeModelWrap>();
        positionRangeModelColumnIndexMap = new TreeMap<Integer,SpreadManager.RangeModelWrap>();

        for(PositionInfo positionInfo : this.getAreaManager().getPostionInfoSet()){
            for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
                RangeModelWrap rangeModelWrap = new RangeModelWrap(positionInfo,basePointInfo);
                // The keys come from the direction range. That range starts where the base point's
                // own range starts, so these keys are the base point's start column and start row.
                int x = rangeModelWrap.basePointDirectionRange.getX_start();
                int y = rangeModelWrap.basePointDirectionRange.getY_start();
                TreeMap<Integer, RangeModelWrap> tempBufRangeModelMap;
                if((tempBufRangeModelMap = rowIndexMap.get(y)) == null){
                    tempBufRangeModelMap = new TreeMap<Integer, RangeModelWrap>();
                    rowIndexMap.put(y,tempBufRangeModelMap);
                }
                
                tempBufRangeModelMap.put(x, rangeModelWrap); // 基准点是有跨行，跨列区别的；
                
                if( !positionRangeModelRowIndexMap.containsKey(y) ) { // 同一行坐标只保留先添加的
                    positionRangeModelRowIndexMap.put(y, rangeModelWrap);
                }
                
                if( !positionRangeModelColumnIndexMap.containsKey(x) ) { // 同一列坐标只保留先添加的
                    positionRangeModelColumnIndexMap.put(x, rangeModelWrap);
                }
            }
        }
        
        // A descending view, so that tailMap(row, true) returns the rows at or above the given
        // row, nearest first.
        basePointRangeModelRowIndexMap =  rowIndexMap.descendingMap();
    }
    
    /**
     * 取得所有范围中行区域范围中包含此行号的所有范围,每个行区域中此行最右(最大列坐标)的区域(适合于两个基准点区域存在跨列的情况)
     * @param row 行坐标
     * @param column 列号
     * @return
     */
    public RangeModelWrap getInAreaRangeModelWrapByXY(int row, int column){
        // Only this map is checked for the lazy build; the rebuild fills all three indexes
        // together.
        if( basePointRangeModelRowIndexMap == null )
            rebuildBasePointInfoLookupMap();
        
        // 锁定范围大体范围的行区域
        NavigableMap<Integer, TreeMap<Integer, RangeModelWrap>> matchRowMap = basePointRangeModelRowIndexMap.tailMap(Integer.valueOf(row), true);
        // For example, with start rows 8, 5 and 2 and row 6, the loop visits row 5 and then row 2,
        // and stops at the first base point that contains the cell.
        if( !matchRowMap.isEmpty() ) {
            for(Map.Entry<Integer, TreeMap<Integer, RangeModelWrap>> rowEn : matchRowMap.entrySet()) {
                // 将输入的列坐标作为下限,查询小于此坐标中列最大(偏右)的范围
                Map.Entry<Integer, RangeModelWrap> matchRangeEntryBuf;
                // floorEntry picks the nearest start column at or to the left of the given column.
                // Only that one candidate per start row is tried; other base points starting
                // further left in the same row are not considered.
                if( (matchRangeEntryBuf = rowEn.getValue().floorEntry(column)) != null ) {
                    RangeModelWrap result = matchRangeEntryBuf.getValue();
                    RangeModel basePointInfoRange = result.getBasePointInfoRange();
                        // The start bounds already hold because of the keys, so only the end
                        // bounds of the base point's own dynamic range are checked here, not its
                        // extended direction range. Example: a base point spanning rows 5-6 and
                        // columns 2-3 matches (6,3) but not (7,3).
                        if( basePointInfoRange.getY_end() >= row && basePointInfoRange.getX_end() >= column )
                            return result;
                }
            }
        }
        return null;
    }
    
    /**
     * 基准于坐标取得基准点正好在所在的区域（按行）
     * @param row 行坐标
     * @param column 列坐标
     * @return BasePointInfo
     */
    public BasePointInfo getInAreaBasePointInfoByXY(int row, int column){
        RangeModelWrap wrap = this.getInAreaRangeModelWrapByXY(row, column);
        return wrap != null ? wrap.getBasePointInfo() : null;
    }
    /**
     * 取包含指定坐标的区域
     * @param row
     * @param column
     * @return
     */
    public PositionInfo getInAreaPositionByRow(int row, int column) { 
        // Bounds are inclusive. The first area in the set's iteration order that contains the cell
        // wins, even if areas overlap.
        for (PositionInfo posInfo : this.getAreaManager().getPostionInfoSet()) {
            int startRowIndex = posInfo.getOrInitIndexRange().getStartY();
            int startColIndex = posInfo.getOrInitIndexRange().getStartX();
            int endRowIndex = posInfo.getOrInitIndexRange().getEndY();
            int endColIndex = posInfo.getOrInitIndexRange().getEndX();
            if (startRowIndex <= row && endRowIndex >= row && startColIndex <= column && endColIndex >= column) {
                return posInfo;
            }
        }
        return null;
    }
    /**
     * 取在此位置的扩展区域
     * 
     * 
     * @param r
     * @param c
     * @return
     */
    public PositionInfo getInAreaExtPositionByXY(int r, int c) {
        // Negative coordinates cannot lie inside any area, so the scan is skipped.
        if( r < 0 || c < 0 )
            return null;

        RangeModel rangeModel;
        for (PositionInfo posInfo : this.getAreaManager().getPostionInfoSet()) {
            // Only areas that carry expand info are candidates. The area range string is parsed on
            // every iteration rather than read from the index range.
            if( posInfo.getExtendInfo() != null ) {
                rangeModel = new RangeModel(posInfo.getAreaRange());
                if(rangeModel.getY_start() <= r && rangeModel.getY_end() >= r
                        && rangeModel.getX_start() <= c && rangeModel.getX_end() >= c ){
                    return posInfo;
                }
            }
        }
        return null;
    }
    /**
     * 取在此位置对应的行
     * 
     * 
     * @param selrows
     * @return 选择到的行位置信息 key 行号 ; value PositionInfo
     */
    public Map<Integer, PositionInfo>  getInAreaPositionByRow(Set<Integer> selrows) {
    	// Null or empty input returns null, not an empty map, so callers must check for null.
    	if(selrows==null||selrows.isEmpty())
    		return null;
    	Map<Integer, PositionInfo> row2Pos=new HashMap<>(16);
    	for(Integer selrow:selrows){
    	     for (PositionInfo posInfo : this.getAreaManager().getPostionInfoSet()) {
     	        int startRowIndex = posInfo.getOrInitIndexRange().getStartY();
     	        int endRowIndex = posInfo.getOrInitIndexRange().getEndY();
     	        // There is no break, so when several areas cover the same row, the last one in
     	        // iteration order ends up in the map.
     	        if (startRowIndex <= selrow && endRowIndex >= selrow) {
     	        	row2Pos.put(selrow, posInfo);
     	        }
    	  }
    	}
    	return row2Pos;
    }
    /**
     * 取在此位置对应的列
     * 
     * 
     * @param selCols
     * @return 选择到的列位置信息 key 列号 ; value PositionInfo
     */
    public Map<Integer, PositionInfo> getInAreaPositionByCol(Set<Integer> selCols) {
    	if(selCols==null||selCols.isEmpty())
    		return null;
    	Map<Integer, PositionInfo> col2Pos=new HashMap<>(16);
    	for(Integer selCol: selCols){
    		 for (PositionInfo posInfo : this.getAreaManager().getPostionInfoSet()) {
    		        int startColIndex = posInfo.getOrInitIndexRange().getStartX();
    		        int endColIndex = posInfo.getOrInitIndexRange().getEndX();
    		        // As with rows, the last area covering a column wins because the inner loop
    		        // does not stop at the first match.
    		        if (startColIndex <= selCol && endColIndex >= selCol) {
    		        	col2Pos.put(selCol, posInfo);
    		        }
    		  }
    	}
    	return col2Pos;
    }
    /**
     * 取指定位置的定义区域
     * 
     * @param row
     * @param column
     * @return
     */
    public PositionInfo getInAreaPositionInfoByXY(int row, int column){
        // Uses the same row-first, nearest-left search as getInAreaRangeModelWrapByXY and returns
        // only the owning area.
        RangeModelWrap wrap = this.getInAreaRangeModelWrapByXY(row, column);
        return wrap != null ? wrap.getPositionInfo() : null;
    }
    /**
     * 取指定位置的浮动对齐方式
     * 
     * 
     * @param row
     * @param column
     * @return
     */
    public PositionInfo.FloatMemDisplayPattern getInAreaFloatMemDisplayPatternByXY(int row, int column){
        PositionInfo position = this.getInAreaPositionInfoByXY(row, column);
        return position != null ? position.getFloatMemDisplayPattern() : null;
    }
    
    /**
     * Finds a candidate along one axis only. In horizontal mode it takes the base point with the
     * largest start row not above the row; otherwise it takes the one with the largest start
     * column not right of the column. The single-axis maps hold only the first base point per
     * coordinate, so others sharing that coordinate are never returned.
     */
    public RangeModelWrap getInDirectionBasePointInfoAndPositionInfobyXY(boolean horizontalMode, int row, int column){
        if (positionRangeModelRowIndexMap == null || positionRangeModelColumnIndexMap == null) {
            rebuildBasePointInfoLookupMap();
        }
        Map.Entry<Integer, RangeModelWrap> matchMapEntry;
        if (horizontalMode) {
            matchMapEntry = positionRangeModelRowIndexMap.floorEntry(row);
        }
        else {
        	matchMapEntry = positionRangeModelColumnIndexMap.floorEntry(column);
        }
        if (matchMapEntry != null) {
        	// 要求取得的数据区域包含了此坐标
            RangeModel basePointDirectionRange = matchMapEntry.getValue().basePointDirectionRange;
            // Unlike getInAreaRangeModelWrapByXY, containment is tested against the direction
            // range, which reaches the area's right edge (direct 1) or bottom edge (otherwise).
            if (basePointDirectionRange.getY_end() >= row && basePointDirectionRange.getX_end() >= column) {
                return matchMapEntry.getValue();
            }
        }
        return null;
    }

    /**
     * 取得指定坐标的方向的基准线及基准点定义
     * @param row
     * @param column
     * @return
     */
	public BasePointInnerLineInfo[] getBasePointInnerLineInfos(int row, int column) {
	    // Depends on the same base-point search, so a cell outside every base point yields the
	    // shared empty array.
	    RangeModelWrap basePointInfo = this.getInAreaRangeModelWrapByXY(row, column);
	    if( basePointInfo != null ) {
	        int basePos, comparePos;
	        // Direction 2 compares inner-line offsets against the column from the base point's
	        // start column; any other direction compares against the row from the start row. For
	        // example, start column 3 with offset 2 matches column 5.
	        if( basePointInfo.getBasePointInfo().getDirect() == 2) {
	            basePos = basePointInfo.getBasePointInfoRange().getX_start();
	            comparePos = column;
	        }
	        else {
	            basePos = basePointInfo.getBasePointInfoRange().getY_start();
	            comparePos = row;
	        }
	        // 按基准线位置偏移定位
            List<BasePointInnerLineInfo> items = new ArrayList<BasePointInnerLineInfo>();
            // Collects every inner line whose offset lands on the compared coordinate, so several
            // lines at the same offset are all returned.
            for(BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInfo().getBasePointInnerLineInfo()) {
                if( basePos + innerInfo.getOffset() == comparePos ) {
                    items.add(innerInfo);
                }
            }
	        // When the list is empty it fits in the zero-length seed, so the shared constant
	        // itself is returned; otherwise a new array sized to the list is allocated.
	        return items.toArray(EmptyBasePointInnerLineInfo);
	    }
	    return EmptyBasePointInnerLineInfo;
	}
    /**
     * A new manager starts with a book holding a single named sheet and an area manager bound to
     * this instance.
     */
    public SpreadManager(String sheetName, FilterView filter) {
		this.filter = filter;
		book = new Book();
		book.addSheet(new Sheet(sheetName));
		pm = new MultiAreaPositionsManager(this);
	}

	public MultiAreaPositionsManager getAreaManager() {
		return pm;
	}

	public void setAreaManager(MultiAreaPositionsManager pm) {
		this.pm = pm;
	}

	public FilterView getFilter() {
		return filter;
	}
    
    //取第一个有基准点的区域的基准点方向,无基准点时返回2
    public int isHorizon(){
            for(PositionInfo positionInfo:getAreaManager().getPostionInfoSet()){
            	if(positionInfo.getBasePoints()!=null &&positionInfo.getBasePoints().size()>0){
            		return positionInfo.getBasePoints().get(0).getDirect();
            	}
            }
        return 2;
    }

    public void setFilter(FilterView filter) {
		this.filter = filter;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
	
	/**
	 * True as soon as any sheet reports a change; the flag is passed unchanged to each sheet's own
	 * check.
	 */
	public boolean hasModified( boolean isOnlyMd ) {
		for( int i = 0 ; i < book.getSheetCount() ; i++ ){
			if( book.getSheet(i).hasModified(isOnlyMd) ) {
				return true;
			}
		}
        return false;
    }
	
	/***
	 * 取当前打开的表按列扩展的维度概要信息
	 * 
	 * @param posinfo
	 *            当前调整位置所对应的扩展区域，如果为空则返回空集合
	 *   @return 扩展维度编号集合.  key:列号;value:维度编号,如Account
	 */
	public Map<Integer,String> getExtHeadInfo(PositionInfo posinfo){
		// The result keeps the header cells' column order, and a null area gives an empty map
		// rather than null.
		Map<Integer,String> index2DimNums=new LinkedHashMap<>(16);
		if(posinfo==null){
			return index2DimNums;
		}
		int headerCol;
		Sheet sheet;
		// Areas are matched by equal area-range strings, so every expanding area with the same
		// range contributes header cells.
		for (PositionInfo positionInfo : pm.getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null
					&& posinfo.getAreaRange().equals(positionInfo.getAreaRange())) {
				int startRowIndex = positionInfo.getOrInitIndexRange().getStartY();
				// The header is the row directly above the area's start row, for example start row
				// 4 gives header row 3; an area starting at row 0 uses its own first row. The
				// variable holds a row index despite its name.
				headerCol = (startRowIndex >= 1) ? startRowIndex - 1 : startRowIndex;
				sheet = this.getBook().getSheet(0);
				// Every header cell with a non-empty EXT column number is recorded, so this covers
				// all expanded dimensions, not only the floating ones.
				for (Cell cell : sheet.getRow(headerCol)) {
					if (!cell.getEXTColNumber().isEmpty()) {
						index2DimNums.put(cell.getCol(), cell.getEXTColNumber());
					}
				}
			}
		}
		return index2DimNums;
	}
	/**
	 * 
	 * @return 取定义区域位置信息
	 */
	public PositionInfo getCommonPositionInfo() {
        // Returns the first area without expand info whose row and column dimension domains are
        // both present and non-empty. Areas whose domains cannot be resolved are skipped.
        for (PositionInfo ps : pm.getPostionInfoSet()) {
            if (ps.getExtendInfo() == null) {
                Tuple<RowDimDomain, ColumnDimDomain> rowAndColDomainByPosition = pm.getRowAndColDomainByPosition(ps);
                if (rowAndColDomainByPosition != null) {
                    RowDimDomain rowDimDomain = rowAndColDomainByPosition.k;
                    ColumnDimDomain columnDimDomain = rowAndColDomainByPosition.v;
                    if (rowDimDomain != null && !rowDimDomain.isEmpty() && columnDimDomain != null && !columnDimDomain.isEmpty()) {
                        return ps;
                    }
                }
            }
        }
        return null;
    }
	
	public PositionInfo getFirstUnExtendInfo() {
	     // Unlike getCommonPositionInfo, this ignores whether the area has any row or column
	     // domains.
	     for (PositionInfo ps : pm.getPostionInfoSet()) {
	            if (ps.getExtendInfo() == null) {
	                    return ps;
	            }
	    }  
	    return null;
	}
	
	/**
	 * @return 取得第一个扩展区域位置信息
	 */
    public PositionInfo getFirstExtendInfo() {
        for (PositionInfo ps : pm.getPostionInfoSet()) {
            if (ps.getExtendInfo() != null) {
                return ps;
            }
        }  
        return null;
    }
	
    /**
     * 按扩展区域判断是否扩展报表
     * 
     * @return
     */
    public boolean isExtReport(){                         
        // A report counts as expanding when at least one area carries expand info.
        return  this.getFirstExtendInfo() != null ; 
    }
	
	/***
	 * 取当前打开的表Extend按列扩展的浮动维度概要信息
	 * @param posinfo 当前调整位置所对应的扩展区域，如果为空则返回空集合
	 * @return 扩展维度编号集合.  key:列号;value:维度编号,如Account
	 */
	public Map<Integer,String> getExtFloatDimInfo(PositionInfo posinfo){
		Map<Integer,String> index2DimNums =new LinkedHashMap<>(16);
		if(posinfo==null){
			return index2DimNums;
		}
		RangeModel rangeModel = null;
		int headerRow;
		Sheet sheet;
		List<String> floatDims;
		for (PositionInfo positionInfo : pm.getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null
					&& posinfo.getAreaRange().equals(positionInfo.getAreaRange()) ) {
				// Unlike getExtHeadInfo, the start row here is parsed from the area range string
				// rather than read from the index range.
				rangeModel = new RangeModel(positionInfo.getAreaRange());
				int startRowIndex = rangeModel.getY_start();
				headerRow = (startRowIndex >= 1) ? startRowIndex - 1 : startRowIndex;
				// Only header cells whose dimension number appears in this list of floating
				// dimensions are kept.
				floatDims = positionInfo.getExtendInfo().getFloatDimNums();//自动扩展与浮点维
				sheet = this.getBook().getSheet(0);
				for (Cell cell : sheet.getRow(headerRow)) {
					if (!cell.getEXTColNumber().isEmpty() 
							&& floatDims.contains(cell.getEXTColNumber()) ) {
						index2DimNums.put(cell.getCol(), cell.getEXTColNumber());
					}
				}
			}
		}
		return index2DimNums;
	}
	/***
	 * 取当前打开的表Extend按列扩展的浮动维度概要信息,含组织维
	 * @param posinfo 当前调整位置所对应的扩展区域，如果为空则返回空集合
	 * @return 扩展维度编号集合.  key:列号;value:维度编号,如Account
	 */
	public Map<Integer,String> getExtFloatDimInfoIncludeOrg(PositionInfo posinfo){
		// getExtFloatDimInfo returns a fresh map, so adding to it is safe. Entity entries
		// overwrite any floating entry in the same column, while that column keeps its original
		// position in the order.
		Map<Integer,String> index2DimNums=this.getExtFloatDimInfo(posinfo);
		index2DimNums.putAll(this.getExtOrgFloatDimInfo(posinfo));
		return index2DimNums;
	}
	
	public Map<Integer,String> getExtOrgFloatDimInfo(PositionInfo posinfo){
		Map<Integer,String> index2DimNums =new LinkedHashMap<>(16);
		if(posinfo==null){
			return index2DimNums;
		}
		RangeModel rangeModel = null;
		int headerRow;
		Sheet sheet;
		for (PositionInfo positionInfo : pm.getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null && posinfo.getAreaRange().equals(positionInfo.getAreaRange()) ) {
				rangeModel = new RangeModel(positionInfo.getAreaRange());
				int startRowIndex = rangeModel.getY_start();
				headerRow = (startRowIndex >= 1) ? startRowIndex - 1 : startRowIndex;
				sheet = this.getBook().getSheet(0);
				for (Cell cell : sheet.getRow(headerRow)) {
					if ( !cell.getEXTColNumber().isEmpty() 
							&& cell.getEXTColNumber().equals(DimTypesEnum.ENTITY.getNumber()) ) {
						index2DimNums.put(cell.getCol(), cell.getEXTColNumber());
					}
				}
			}
		}
		return index2DimNums;
	}
	
	
	
	/***
	 * 取当前打开的表按列扩展的维度概要信息
	 * @param row
	 * @param col
	 * @return 
	 */
	public String getExtHeadCol(int row,int col){
		// The owning area is the first one containing the cell by index range. A cell in a plain
		// area, or a column with no floating dimension, gives an empty string.
		PositionInfo posInfo = this.getInAreaPositionByRow(row,col);
		if(posInfo!=null && posInfo.getExtendInfo() !=null){
			Map<Integer,String> index2DimNums =this.getExtFloatDimInfo(posInfo);
			if(!index2DimNums.containsKey(col))
				return "";
			return index2DimNums.get(col);
		}
		return "";
	}
	/**
	 * 不仅仅是浮点维
	 * @param row
	 * @param col
	 * @return
	 */
	public String getExtHeadCol2(int row,int col){
		PositionInfo posInfo = this.getInAreaPositionByRow(row,col);
		// Called before the null check; getExtHeadInfo returns an empty map for a null area, so
		// this does not fail.
		Map<Integer,String> extHeadInfo = this.getExtHeadInfo(posInfo);
		if(posInfo!=null && posInfo.getExtendInfo() !=null){
			if(!extHeadInfo.containsKey(col))
				return "";
			return extHeadInfo.get(col);
		}
		return "";
	}
	/**
	 * 取扩展区域表头中Entity所在列号,无则为-1
	 * 
	 * @param info
	 * @return
	 */
	public Integer getExtEntityHeadCol(PositionInfo info) {
		int sourceOrgIndex = -1;
		if (info != null && info.getExtendInfo() != null) {
			Cell cell;
			Sheet sheet = this.getBook().getSheet(0);
			// The start row is parsed from the text before the first ':' of the area range, and
			// the header row is the one above it, as in the other header helpers.
			int startRowIndex = ExcelUtils.pos2Y(info.getAreaRange().split(":")[0]);
			int headerCol = (startRowIndex >= 1) ? startRowIndex - 1 : startRowIndex;
			// The loop does not break, so if several header cells are marked "Entity", the
			// rightmost in iteration order wins; -1 remains when none is found.
			for (Iterator<Cell> it = sheet.getRow(headerCol).iterator(); it.hasNext();) {
				cell = it.next();
				if (!cell.getEXTColNumber().isEmpty() && "Entity".equals(cell.getEXTColNumber())) {
					sourceOrgIndex = cell.getCol();
				}
			}
		}
		return sourceOrgIndex;
	}
	/**
	 * 取扩展区域模型编号
	 * @param row
	 * @param col
	 * @return
	 */
	public String getExtModelNumber(int row,int col){
		// Gives an empty string, not null, when the cell is outside an expanding area.
		PositionInfo posInfo = this.getInAreaPositionByRow(row,col);
		if(posInfo!=null && posInfo.getExtendInfo() !=null){
			return posInfo.getExtendInfo().getExtModelNumber();
		}
		return "";
	}
	
	@JsonIgnore
	public Map<String, String> getCachedSpreadModelAllFilterDimNumbers(){
		// Built once and then reused. setFilter does not reset it, so the map reflects the filter
		// present at the first call.
		if(this.cachedSpreadModelAllFilterDimNumbers == null) {
				this.cachedSpreadModelAllFilterDimNumbers = new HashMap<String, String>();
			    if(this.filter!=null){
			    	List<IDimMember> listMemmber;
			        if(this.filter.getPageDomain()!=null){
			        	
			            if((listMemmber = filter.getPageDomain().getAllMembers()) != null ){
			                for(IDimMember member:listMemmber){
			                    // Maps dimension number to member number. Page members are added
			                    // first, so a view-point member of the same dimension replaces the
			                    // page entry.
			                    cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
			                }
			            }
			        }
			        if(this.filter.getViewPointDomain()!=null){
			            if((listMemmber = this.filter.getViewPointDomain().getAllMembers()) != null ) {
			                for(IDimMember member:listMemmber){
			                    cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
			                }
			            }
			        }
			    }
			}
		return this.cachedSpreadModelAllFilterDimNumbers;
	}
	
	/**
	 * Pairs a base point with its owning area and pre-parses their ranges so that the lookup
	 * indexes can test containment without re-parsing strings.
	 */
	public static class RangeModelWrap {
        private PositionInfo positionInfo;
        private BasePointInfo basePointInfo;
        private RangeModel positionInfoRange;
        private RangeModel basePointInfoRange;
        private RangeModel basePointDirectionRange;
        private int _cachedHashCode = -1;
        
        public PositionInfo getPositionInfo() {
            return positionInfo;
        }
        
        public BasePointInfo getBasePointInfo() {
            return basePointInfo;
        }
        public RangeModel getPositionInfoRange() {
            return positionInfoRange;
        }
        public RangeModel getBasePointInfoRange() {
            return basePointInfoRange;
        }
        public RangeModel getBasePointDirectionRange() {
            return basePointDirectionRange;
        }
        
        public RangeModelWrap(PositionInfo positionInfo,BasePointInfo basePointInfo){
            this.positionInfo = positionInfo;
            this.basePointInfo = basePointInfo;
            this.basePointInfoRange = new RangeModel(basePointInfo.getDynaRange());
            this.positionInfoRange = new RangeModel(positionInfo.getAreaRange());
            // Direct 1 stretches the base point's columns to the area's right edge; other values
            // stretch its rows to the area's bottom edge. Example: base point columns 2-3, rows
            // 5-6 in area columns 0-10, rows 0-20 gives columns 2-10, rows 5-6 for direct 1, and
            // columns 2-3, rows 5-20 otherwise.
            if(basePointInfo.getDirect() == 1 ) {
	            this.basePointDirectionRange = new RangeModel(basePointInfoRange.getX_start(), positionInfoRange.getX_end(),
	                    basePointInfoRange.getY_start(), basePointInfoRange.getY_end());
	        }
	        else {
	            this.basePointDirectionRange = new RangeModel(basePointInfoRange.getX_start(), basePointInfoRange.getX_end(),
	                    basePointInfoRange.getY_start(), positionInfoRange.getY_end());
	        }
            // The hash is fixed at construction from the base point's dynamic range, so it does
            // not change if the wrapped objects are later modified.
            _cachedHashCode = basePointInfo.getDynaRange().hashCode();
        }
        
        @Override
        public int hashCode() {
            return _cachedHashCode;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Equality compares only the cached hash codes, so two wraps are equal whenever their
            // base points' dynamic ranges hash the same, whatever area they belong to.
            if( obj instanceof RangeModelWrap ) {
                return this._cachedHashCode == ((RangeModelWrap)obj).hashCode();
            }
            return false;
        }
    }
}
