/*
 * Appends preset fiscal-year members under the existing AllYear node: each of presetyear
 * consecutive years gets a leaf numbered FY plus the year and named with 年, linked by level, dseq,
 * parent id and longnumber.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;

public class YearMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {
	private static final long serialVersionUID = 1L;

	public YearMemTree() {
	}

	public YearMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}

	@Override
	public void initSpecialTrees() {
		boolean isTrue = true;
		boolean isFalse = false;
		String startYearSeq = model.getString("startfy");
		int firstYear = 1997;
		// startfy is a 1-based index counted from 1997: "1" gives 1997 and "3" gives 1999; a
		// non-numeric value makes parseInt throw NumberFormatException.
		int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
		int presetyear = model.getInt("presetyear");
		// Expects searchTree to return the AllYear node, whose level, id, children and longnumber
		// seed each new year.
		AbstractDimensionMemTree fyparent = searchTree(this, "AllYear");
		boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
		// presetyear 5 starting at 1999 adds FY1999 to FY2003, and zero or less adds nothing; dseq
		// follows the parent's child count, so years are placed after any children already there.
		for (int actualYear = startYear; actualYear < startYear + presetyear; actualYear++) {
			YearMemTree fy = getTreeModel();
			fy.setLevel(fyparent.getLevel() + 1);
			fy.setDseq(fyparent.getChildren().size() + 1);
			fy.setIsleaf(isTrue);
			fy.setParent(fyparent.getId());
			fy.setStoragetype("4");
			fy.setAggoprt("1");
			fy.setNumber("FY" + actualYear);
			fy.setName(actualYear + "年");
			fy.setLongnumber(new StringBuilder().append(fyparent.getLongnumber()).append('!').append("FY").append(actualYear).toString());
			fyparent.getChildren().add(fy);
			fyparent.setIsleaf(isFalse);
		}
	}

	/**
	 * Each year node gets this node's dimension and model.
	 */
	private YearMemTree getTreeModel() {
		YearMemTree ye = new YearMemTree();
		ye.setDimension(this.getDimension());
		ye.setModel(getModel());
		return ye;
	}
}
