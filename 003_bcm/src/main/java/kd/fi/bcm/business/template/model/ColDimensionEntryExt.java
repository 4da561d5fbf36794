/*
 * Models one column of an MSN-type area entry. The column is a group of dimension and member pairs
 * that share a header, an index, a formula and display flags, and a colgroup id names the group.
 * genDynamicObjectCollection writes one colmembdetail row per pair, and all of them carry the same
 * seq and column attributes. loadDynaObject regroups stored rows by colgroup. The class is also a
 * Comparator on colindex for sortCols.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 *
 * Title: ColDimensionEntryExt
 *
 * Desc: 列维度及成员的集合   一组成员对应多个维度 
 */
public class ColDimensionEntryExt extends MembSettingBaseDetail implements ILoader<DynamicObjectCollection,List<ColDimensionEntryExt>,AreaRangeEntry>,Comparator {

	private static final long serialVersionUID = 1L;
	public ColDimensionEntryExt(AreaRangeEntry areaRangeEntry) {
		super(areaRangeEntry);
		put("dimmems", new PairList());
		setDataEntityNumber("bcm_templateentity.areapositionentry.colmembdetail");
	}
	@SuppressWarnings("unchecked")
	public void addDimMember(Dimension dimension,Member member) {
		PairList<Dimension, Member> list = (PairList<Dimension, Member>) get("dimmems");
		list.addPair(dimension, member);
	}
	@SuppressWarnings("unchecked")
	public PairList<Dimension, Member> getDimMembers(){
		return (PairList<Dimension, Member>) get("dimmems");
	}
	/**
	 * 是否使用默认
	 */
	public boolean isUseDefault() {
		// Unboxes the stored flag, so this throws when setUseDefault was never called.
		return (boolean)get("isUseDefault");
	}
	public void setUseDefault(boolean useDefault) {
		put("isUseDefault", useDefault);
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		put("colindex", index);
	}
	/**
	 * @return the index
	 */
	public Integer getIndex() {
		return (Integer)get("colindex");
	}
	/**
	 * @param header the header to set
	 */
	public void setHeader(String header) {
		put("header", header);
	}
	/**
	 * @return the header
	 */
	public String getHeader() {
		return (String)get("header");
	}
	/**
	 * @return the displaychild
	 */
	public Boolean getDisplayChild() {
		return (Boolean)get("displaychild");
	}
	/**
	 * @param displaychild the displaychild to set
	 */
	public void setDisplayChild(boolean displaychild) {
		put("displaychild", displaychild);
	}
	
	/**
	 * @return the loanShow
	 */
	public Boolean getLoanShow() {
		return (Boolean)get("loanShow");
	}
	/**
	 * @param loanShow the loanShow to set
	 */
	public void setLoanShow(boolean loanShow) {
		put("loanShow", loanShow);
	}
	
	/**
	 * @return the formula
	 */
	public String getFormula() {
		return (String)get("formula");
	}
	/**
	 * @param formula the formula to set
	 */
	public void setFormula(String formula) {
		put("formula", formula);
	}
	
	/**
	 * @return the group
	 */
	public long getGroup() {
		// When colgroup is unset or 0, a new id is generated for the entity number and stored.
		// Repeated calls therefore return the same id, and every row of one column shares it.
		if(get("colgroup") == null || (long)get("colgroup") == 0) {
			setGroup(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
		}
		return (long)get("colgroup");
	}
	/**
	 * @param groupId the group to set
	 */
	public void setGroup(long groupId) {
		put("colgroup", groupId);
	}
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
		DynamicObjectCollection collection = parent.getDynamicObjectCollection("colmembdetail");
		// Pairs are first collected in a detached collection, so the column attributes can be set
		// on all of them before they are appended to the parent's collection.
		DynamicObjectCollection coll = new DynamicObjectCollection();
		for(Pair<Dimension,Member> dimmem : getDimMembers()) {
			DynamicObject dyna = newSimpleDynamicObject();
			dyna.set("coldimension",dimmem.p1.getId());
			dyna.set("colmembid",dimmem.p2==null?null:dimmem.p2.getId());
			coll.add(dyna);
		}
		// One seq value is used per column, not per pair. For example, a column with three pairs
		// writes seq 4 on all three, and the next column gets 5.
		int i = incrementer.getAndIncrement();
		for (DynamicObject object : coll) {
			object.set("seq", i);
			object.set("colgroup", getGroup());
			object.set("header", getHeader());
			object.set("colindex", getIndex());
			object.set("displaychild", getDisplayChild());
			object.set("formula", getFormula());
		}
		collection.addAll(coll);
		return collection;
	}
	@Override
	public List<ColDimensionEntryExt> loadDynaObject(DynamicObjectCollection t, Supplier<AreaRangeEntry> s) {
		List<ColDimensionEntryExt> entries = new ArrayList<>(t.size());
		ColDimensionEntryExt entry = null;
		Map<Long,ColDimensionEntryExt> map = new HashMap<>();
		for(DynamicObject o : t) {
			DynamicObject dyna = o.getDynamicObject("coldimension");
			Long group = o.getLong("colgroup");
			int index = o.getInt("colindex");
			String header = o.getString("header");
			boolean displayChild = o.getBoolean("displaychild");
			DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
			boolean loanShow;
			// loanShow is read only when the entity type defines that property; otherwise it is
			// false.
			if(properties.get("loanShow") !=null) {
				 loanShow = o.getBoolean("loanShow");
			} else {
				 loanShow = false;
			}
			
			String formula = o.getString("formula");
			Dimension d = new Dimension();
			d.loadSimpleDynamicObject(dyna);
			d.setDataEntityNumber(dyna.getDataEntityType().getName());
			d.setMemberEntityNumber(dyna.getString("membermodel"));
			d.setFieldmapped(dyna.getString("fieldmapped"));
			Member m = new Member();
			if(o.getLong("colmembid") != 0) {
				m.setDimension(d);
				m.setId(o.getLong("colmembid"));	
			} 
			if(map.get(group) == null) {
				entry = new ColDimensionEntryExt(s.get());
				entry.setSeq(o.getInt("seq"));
				entry.setIndex(index);
				entry.setHeader(header);
				entry.setGroup(group);
				entry.setDisplayChild(displayChild);
				entry.setLoanShow(loanShow);
				entry.setFormula(formula);
				entry.addDimMember(d,m);
				map.put(group,entry);
			} else {
				map.get(group).addDimMember(d,m);
			}
		}
		entries.addAll(map.values());
		return entries;
	}
	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) 
				|| "members".equals(key) 
				|| "dimension".equals(key);
	}
	@Override
	public int compare(Object o1, Object o2) {
		ColDimensionEntryExt e1 = (ColDimensionEntryExt)o1;
		ColDimensionEntryExt e2 = (ColDimensionEntryExt)o2;
		return e1.getIndex().compareTo(e2.getIndex());
	}
	/**
	 * 列排序
	 * @param cols
	 */
	public static void sortCols(List<ColDimensionEntryExt> cols) {
		// Sorts the list in place by ascending colindex, using an instance built without an area
		// entry only as the comparator.
		Collections.sort(cols, new ColDimensionEntryExt(null));
	}
	
}
