/*
 * Keeps a map from each spreadsheet area's PositionInfo to its pair of row and column dimension
 * domains, and finds areas by identity, equality, original position, start cell plus range, or
 * range alone. Each lookup is a linear scan over the keys, so a caller's PositionInfo need not be
 * the stored instance: containsKey and getRowAndColDomainByPosition resolve the stored key first.
 * Beside this it records, per area, member combinations and values to be deleted dynamically.
 * putDynaDelVal reads the SpreadManager, so set it through the constructor or setSm before calling
 * it.
 */
package kd.fi.bcm.spread.domain.view;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class MultiAreaPositionsManager implements Serializable, Iterable<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> {
	
	private static final long serialVersionUID = 1L;

	private Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> dic = new HashMap<>(1);
	
	/**
	 * Left null by the no-argument constructor; putDynaDelVal dereferences it.
	 */
	private SpreadManager sm;
	
	// 按区域记录需动态删除的维度成员组合及其值
	private Map<PositionInfo, Set<Tuple<String[], Object>>> dynaDelVal = new HashMap<PositionInfo, Set<Tuple<String[], Object>>>();
	
	public MultiAreaPositionsManager() {}
	
	public MultiAreaPositionsManager(SpreadManager sm) {
		this.sm = sm;
	}
	
	public void setSm(SpreadManager sm) {
		this.sm = sm;
	}

	public void addArea(PositionInfo p, RowDimDomain r, ColumnDimDomain c) {
		dic.put(p, Tuple.newOne(r,c));
	}

	public boolean containsKey(PositionInfo p) {
		PositionInfo pos = searchStorePositionInfo(p);
		return dic.containsKey(pos);
	}
	
	/**
	 * The first pass prefers the caller's very instance when several keys would match. The second
	 * pass takes the first key that is equal or equal by original, in HashMap order. On no match
	 * it returns null, and dic.get or containsKey then finds nothing unless a null key was added.
	 */
	public PositionInfo searchStorePositionInfo(PositionInfo p) {
		for (PositionInfo e : dic.keySet()) {
			if (e == p)
				return e;
		}
		
		for (PositionInfo e : dic.keySet()) {
			if (e.equals(p) || e.equalsByOriginal(p)) {
				return e;
			}
		}
		return null;
	}
	
	public PositionInfo searchStorePositionInfodev(PositionInfo p) {
		for (PositionInfo e : dic.keySet()) {
			if (e.equals(p))
				return e;
		}
		return null;
	}
	
	/**
	 * Both the range and the start cell must match. Null arguments throw, because equals is called
	 * on them.
	 */
	public PositionInfo findPositionInfo(String startPosition, String areaRange) {
		for (PositionInfo info : dic.keySet()) {
			if (areaRange.equals(info.getAreaRange()) && startPosition.equals(info.getStartPosition())) {
				return info;
			}
		}
		return null;
	}
	
	public PositionInfo searchStorePositionInfoByOriginal(PositionInfo p) {
		for (PositionInfo e : dic.keySet()) {
			if (e.equalsByOriginal(p))
				return e;
		}
		return null;
	}
	
	/**
	 * Matches on the range string only, so two areas with the same range and different start cells
	 * are not told apart.
	 */
	public PositionInfo searchStorePositionInfo(String area) {
		for (PositionInfo e : dic.keySet()) {
			if (e.getAreaRange().equals(area))
				return e;
		}
		return null;
	}

	/**
	 * Returns the map's live key view, so removing from it removes areas here.
	 */
	public Set<PositionInfo> getPostionInfoSet(){
		return dic.keySet();
	}
	
	public int getPositionSize() {
		return dic.size();
	}
	
	public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo p) {
		PositionInfo pos = searchStorePositionInfo(p);
		return dic.get(pos);
	}
	
	/**
	 * Removal matches only on start cell and range, not on equals or the original position. When
	 * nothing matches, remove(null) returns null.
	 */
	public Tuple<RowDimDomain, ColumnDimDomain> removeArea(PositionInfo p) {
		PositionInfo pos = findPositionInfo(p.getStartPosition(), p.getAreaRange());
		return dic.remove(pos);
	}
	
	@Override
	public Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
		return dic.entrySet().iterator();
	}
	
	public Iterator<Tuple<RowDimDomain, ColumnDimDomain>> iteratorValues() {
		return dic.values().iterator();
	}
	
	/**
	 * Skips areas whose row domain has no members and returns null if every area is empty.
	 */
	public RowDimDomain getFirstAreaRowDimDomain() {
		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = iterator();
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			if (e.getValue().k.getAllMembers().size() > 0)
				return e.getValue().k;
		}
		return null;
	}
	
	public ColumnDimDomain getFirstAreaColDimDomain() {
		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = iterator();
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			if (e.getValue().v.getAllMembers().size() > 0)
				return e.getValue().v;
		}
		return null;
	}
	
	/**
	 * Keeps every key but gives it fresh empty domains, so both getFirstArea methods return null
	 * until the domains are filled again.
	 */
	public void reSetRowColDimDomain() {
		dic.entrySet().forEach(e -> e.setValue(Tuple.newOne(new RowDimDomain(), new ColumnDimDomain())));
	}
	
	public RowDimDomain getRowDimDoman(PositionInfo p) {
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if (t != null) {
			return t.k;
		}
		return null;
	}
	
	public ColumnDimDomain getColDimDomain(PositionInfo p) {
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if (t != null) {
			return t.v;
		}
		return null;
	}
	
	public Map<PositionInfo, Set<Tuple<String[], Object>>> getDynaDelVal() {
		return dynaDelVal;
	}

	public void putDynaDelVal(PositionInfo pos, String[] dimMembCross, Object val) {
		// Row dimensions come first, then column dimensions. Cell member keys are built in this
		// order and compared position by position with dimMembCross.
		List<IDimension> rowColDims = new ArrayList<>(16);
		if (sm.getAreaManager() != null) {
			RowDimDomain rowDimDomain = sm.getAreaManager().getRowDimDoman(pos);
			if (rowDimDomain != null)
				rowColDims.addAll(rowDimDomain.getDimensions());
			ColumnDimDomain colDimDomain = sm.getAreaManager().getColDimDomain(pos);
			if (colDimDomain != null)
				rowColDims.addAll(colDimDomain.getDimensions());
		}
		
		// 统计区域内维度成员组合相同的单元格数，少于两个时才记录
		Recorder<Integer> commonSum = new Recorder<Integer>(0);
		// Scans every cell of sheet 0 inside the area's inclusive row and column bounds. Arrays
		// are compared through their list strings, so [A, B] matches [A, B] but not [B, A].
		// Counting stops at two, and the combination is recorded only when at most one cell
		// carries it.
		RangeModel rangeModel = SpreadAreaUtil.getRangModel(pos.getAreaRange());
		sm.getBook().getSheet(0).iteratorCells(cell -> {
			if (commonSum.getRecord() < 2 && cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end() && cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()) {
				String[] memsKey = cell.getMemberKey(rowColDims);
				if (memsKey != null) {
					if (Lists.newArrayList(memsKey).toString().equals(Lists.newArrayList(dimMembCross).toString())) {
						commonSum.setRecord(commonSum.getRecord() + 1);
					}
				}
			}
		});
		
		if (commonSum.getRecord() < 2) {
			if (!dynaDelVal.containsKey(pos))
				dynaDelVal.put(pos, new HashSet<Tuple<String[], Object>>());
			dynaDelVal.get(pos).add(Tuple.newOne(dimMembCross, val));
		}
	}

	/**
	 * Uses plain map equality, not searchStorePositionInfo, and returns null when nothing was
	 * recorded for pos.
	 */
	public Set<Tuple<String[], Object>> getDelDynaValsByPos(PositionInfo pos) {
		return dynaDelVal.get(pos);
	}

	public void clearDynaDelVals() {
		dynaDelVal.clear();
	}
	
	/**
	 * Restores an empty dynaDelVal when a deserialized object has none, so later calls do not hit
	 * null.
	 */
	private Object readResolve() {
		if (dynaDelVal == null) {
			dynaDelVal = new HashMap<PositionInfo, Set<Tuple<String[], Object>>>();
		}
		return this;
	}
}
