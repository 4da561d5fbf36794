/*
 * Models one area position entry of a template: its range text, start position, and the row and
 * column dimension entries bound to it, all held through put/get keys. Column entries are
 * ColDimensionEntryExt when the template type is MSN and ColDimensionEntry otherwise. Both kinds
 * sit under the same colmembdetail key, so the getter used must match the template type.
 * genDynamicObjectCollection turns the entry and its children into a dynamic object for saving,
 * and loadDynaObject rebuilds entries from stored rows.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.TemplateTypeEnum;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**                                             
 * 
 *                    
 * Title:            AreaRangeEntry  
 *                     		区域范围绑定	                  
 *              
 *
 */
public class AreaRangeEntry extends BaseEntry implements ILoader<DynamicObjectCollection,List<AreaRangeEntry>,TemplateModel> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The template is stored first because later methods read it through getTemplate. The kind of
	 * list under colmembdetail is fixed here from the template type; a null type gets the
	 * ColDimensionEntry list.
	 */
	public AreaRangeEntry(TemplateModel template) {
		super(template);
		put("rowmembdetail", new ArrayList<RowDimensionEntry>());
		// 以下两行防止lists是空时，报空指针异常
		if(template.getTemplateType() != null && template.getTemplateType().intValue()==TemplateTypeEnum.MSN.getType()) {
			put("colmembdetail", new ArrayList<ColDimensionEntryExt>());
		} else {
			put("colmembdetail", new ArrayList<ColDimensionEntry>());
		}
		
		setDataEntityNumber("bcm_templateentity.areapositionentry");
	}

	public void setAreaRange(String value) {
		put("areaRange", value);
	}
	public String getAreaRange() {
		return (String) get("areaRange");
	}
	
	public void setStartPosition(String value) {
		put("startPosition", value);
	}
	public String getStartPosition() {
		return (String) get("startPosition");
	}
	public void addRowDimEntry(RowDimensionEntry entry) {
		getRowDimEntries().add(entry);
	}
	@SuppressWarnings("unchecked")
	public List<RowDimensionEntry> getRowDimEntries() {
		return (List<RowDimensionEntry>)get("rowmembdetail");
	}
	public void addColDimEntry(ColDimensionEntry entry) {
		getColDimEntries().add(entry);
	}
	@SuppressWarnings("unchecked")
	public List<ColDimensionEntry> getColDimEntries() {
		return (List<ColDimensionEntry>)get("colmembdetail");
	}
	
	public void addColDimEntryExt(ColDimensionEntryExt entry) {
		getColDimEntriesExt().add(entry);
	}
	/**
	 * This reads the same key as getColDimEntries through an unchecked cast. The element type is
	 * only right when the constructor chose the Ext list, that is, for MSN templates.
	 */
	@SuppressWarnings("unchecked")
	public List<ColDimensionEntryExt> getColDimEntriesExt() {
		return (List<ColDimensionEntryExt>)get("colmembdetail");
	}
	
	/**
	 * Builds one dynamic object for this entry and takes its seq from the shared incrementer. Each
	 * row and column entry then appends its rows into that object's child collections. The method
	 * returns a new collection, bound to parent, that holds only this object.
	 */
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,
			AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();

		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("arearange", getAreaRange());
		dyna.set("startposition", getStartPosition());
		dyna.set("seq",incrementer.getAndIncrement());
		// The row and column counters each restart at 1. For example, two column entries with two
		// members and with none are numbered 1 and 2, then 3 for the empty-member row.
		AtomicInteger seq = new AtomicInteger(1);
		for(RowDimensionEntry e : getRowDimEntries()) {
			e.genDynamicObjectCollection(dyna, seq);
		}
		
		seq = new AtomicInteger(1);
		if(getTemplate().getTemplateType().intValue()==TemplateTypeEnum.MSN.getType()) {
			for(ColDimensionEntryExt e : getColDimEntriesExt()) {
				e.genDynamicObjectCollection(dyna, seq);
			}
		} else {
			for(ColDimensionEntry e : getColDimEntries()) {
				e.genDynamicObjectCollection(dyna, seq);
			}	
		}
		
		coll.add(dyna);
		return coll;
	}

	@Override
	public List<AreaRangeEntry> loadDynaObject(DynamicObjectCollection t, Supplier<TemplateModel> s) {
		List<AreaRangeEntry> entries = new ArrayList<>();
		for(DynamicObject o : t) {
			AreaRangeEntry e = new AreaRangeEntry(s.get());
			e.setAreaRange(o.getString("arearange"));
			e.setStartPosition(o.getString("startposition"));
			e.setSeq(o.getInt("seq"));
			e.setId(o.getLong("id"));
			
			//加载行维度成员
			e.getRowDimEntries().addAll(new RowDimensionEntry(e).loadDynaObject(o.getDynamicObjectCollection("rowmembdetail"),()->e));
			//加载列维度成员
			if(s.get().getTemplateType().intValue()==TemplateTypeEnum.MSN.getType()) {
				e.getColDimEntriesExt().addAll(new ColDimensionEntryExt(e).loadDynaObject(o.getDynamicObjectCollection("colmembdetail"),()->e));
			} else {
				e.getColDimEntries().addAll(new ColDimensionEntry(e).loadDynaObject(o.getDynamicObjectCollection("colmembdetail"),()->e));
			}
			entries.add(e);
		}
		return entries;
	}
	
	/** 判断equals时要考虑的字段 */
	@Override
	public boolean isIncludeField(Object key) {
		return super.isIncludeField(key) 
				|| "arearange".equals(key)
				|| "startposition".equals(key)
				|| "colmembdetail".equals(key)
				|| "rowmembdetail".equals(key);
	}
	
	@Override
	public boolean equals(Object o) {
		// Any instance of this class or a subclass can match. Only range and start position are
		// compared; children, seq and id are ignored.
		if(o == null || !this.getClass().isAssignableFrom(o.getClass())) return false;
		if(o == this) return true;
		AreaRangeEntry ot = (AreaRangeEntry)o;
		return new EqualsBuilder().append(this.getAreaRange(), ot.getAreaRange())
				.append(this.getStartPosition(), ot.getStartPosition())
				.isEquals();
	}
}
