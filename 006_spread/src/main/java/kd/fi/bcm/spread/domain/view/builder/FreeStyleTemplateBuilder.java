/*
 * Marks the data cells of a free-style template. The row and column dimension domains are first
 * turned into lists of member tuples. A grid is then walked from the position's start cell, with
 * one sheet row per row tuple and one column per column tuple. Every grid cell is cleared and
 * unflagged, and only cells whose row and column tuples both lack nulls get both tuples' members
 * and the data-domain flag.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

public class FreeStyleTemplateBuilder extends AbstractBuilder {

	private PositionInfo positionInfo;

	private List<List<IDimMember>> rowDimMembCrossList;
	private List<List<IDimMember>> colDimMembCrossList;

	public FreeStyleTemplateBuilder(Sheet sheet, FilterView filter, RowDimDomain rowDimDoman, ColumnDimDomain colDimDomain, PositionInfo positionInfo) {
		super(sheet, filter, rowDimDoman, colDimDomain);
		this.positionInfo = positionInfo;

	}

	@Override
	protected void buildStruct() {
		this.buildDataDomain();
	}


	/**
	 * 构建数据下钻区域。 通过交叉行列维空间将集中信息记录到数据单元格上。
	 */
	private void buildDataDomain() {

		this.rowDimMembCrossList = this.extendDimDomain(this._rowDimDomain);
		this.colDimMembCrossList = this.extendDimDomain(this._colDimDomain);
		// Fixed start of the grid: the row index grows by one per row tuple, and the column offset
		// cycleX restarts at zero for each row.
		int startX = ExcelUtils.pos2X(this.positionInfo.getStartPosition());
		int startY = ExcelUtils.pos2Y(this.positionInfo.getStartPosition());
		int cycleX = 0;
		for (int r = 0, rSize = this.rowDimMembCrossList.size(); r < rSize; r++) {
			cycleX = 0;
			for (int c = 0, cSize = this.colDimMembCrossList.size(); c < cSize; c++) {
				Cell cell = this._sheet.getCell(startY, startX + cycleX);

				// Old members are cleared and the flag reset first, so a cell whose tuples contain
				// a null keeps nothing from an earlier build.
				if (cell.getMemberFromUserObject() != null) {
					cell.getMemberFromUserObject().clear();
				}
				cell.setMdDataDomain(false);
				if (this.isNotNullAllItems(this.rowDimMembCrossList.get(r))
						&& this.isNotNullAllItems(this.colDimMembCrossList.get(c))) {
					cell.addDims2UserObject(this.rowDimMembCrossList.get(r));
					cell.addDims2UserObject(this.colDimMembCrossList.get(c));
					cell.setMdDataDomain(true);
				}
				cycleX++;
			}

			startY++;
		}

	}

	/**
	 * A null list gives false, while an empty list gives true, because allMatch holds on no
	 * elements.
	 */
	private boolean isNotNullAllItems(List<IDimMember> items) {
		boolean isNotNullAllItems = false;

		if (items != null) {
			isNotNullAllItems = items.stream().allMatch(e -> e != null);
		}
		return isNotNullAllItems;
	}

	/**
	 * Makes one tuple per member index of dimension 0, taking the member at that index from every
	 * dimension. For example, two dimensions of three members each give three tuples of two
	 * members. Every dimension must hold at least as many members as dimension 0. A domain without
	 * dimensions gives an empty list, so the grid loop visits no cells.
	 */
	private List<List<IDimMember>> extendDimDomain(Domain domain) {


		if (domain.getDimSize() == 0) {
			return new ArrayList<>();
		}
		int memberCounts = domain.getDimension(0).getMembers().size();
		List<List<IDimMember>> memberCrossList = new ArrayList<>(memberCounts);


		int dimSize = domain.getDimSize();

		for (int r = 0; r < memberCounts; r++) {
			List<IDimMember> item = new ArrayList<>(dimSize);
			for (int c = 0; c < dimSize; c++) {
				item.add(domain.getDimension(c).getMembers().get(r));
			}
			memberCrossList.add(item);
		}
		return memberCrossList;
	}


}
