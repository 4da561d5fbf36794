/*
 * Represents one column dimension of an area entry together with its members in order.
 * genDynamicObjectCollection appends one colmembdetail row per member to the parent.
 * loadDynaObject groups stored rows back by dimension id, orders each dimension's members by seq,
 * and orders the entries by the seq of each dimension's first row.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *
 * Title: ColDimensionEntry
 *
 * Desc:   列维度及成员的集合     列维度和模板的集合
 * 
 */
public class ColDimensionEntry extends MembSettingBaseDetail implements ILoader<DynamicObjectCollection,List<ColDimensionEntry>,AreaRangeEntry> {
	private static final long serialVersionUID = 1L;
	
	public ColDimensionEntry(AreaRangeEntry areaRangeEntry) {
		super(areaRangeEntry);
		
		put("members", new ArrayList<Member>());
		
		setDataEntityNumber("bcm_templateentity.areapositionentry.colmembdetail");
	}
	
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
		// Rows are appended to the parent's existing collection, so several entries add up in it.
		// A null member is stored with a null member id.
		DynamicObjectCollection coll = parent.getDynamicObjectCollection("colmembdetail");
		for(Member m : getMembers()) {
			DynamicObject dyna = newSimpleDynamicObject();
			dyna.set("coldimension",getDimension().getId());
			dyna.set("colmembid",m==null?null:m.getId());
			dyna.set("seq", incrementer.getAndIncrement());
			coll.add(dyna);
		}
		//没有列成员时，也存储一条无成员的记录
		if(getMembers().size() <= 0) {
			DynamicObject dyna = newSimpleDynamicObject();
			dyna.set("coldimension",getDimension().getId());
			dyna.set("colmembid",null);
			dyna.set("seq", incrementer.getAndIncrement());
			coll.add(dyna);
		}
		return coll;
	}

	@Override
	public List<ColDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<AreaRangeEntry> s) {
		List<ColDimensionEntry> entries = new ArrayList<>(t.size());
		ColDimensionEntry e = null;
		Map<Long,Dimension> dimKeySet = new HashMap<>();
		Map<Long,TreeMap<Integer,Member>> dimMap = new LinkedHashMap<>();
		for(DynamicObject o : t) {
			DynamicObject dyna = o.getDynamicObject("coldimension");
			Long pk = (Long)dyna.getLong("id");
			if(!dimKeySet.containsKey(pk)) {
				e = new ColDimensionEntry(s.get());
				e.setSeq(o.getInt("seq"));
				entries.add(e);
				Dimension d = new Dimension();
				d.loadSimpleDynamicObject(dyna);
				d.setDataEntityNumber(dyna.getDataEntityType().getName());
				d.setMemberEntityNumber(dyna.getString("membermodel"));
				d.setFieldmapped(dyna.getString("fieldmapped"));
				e.setDimension(d);
				dimKeySet.put(d.getId(),d);
				dimMap.put(d.getId(),new TreeMap<>());
			}
			if(o.getLong("colmembid") != 0) {
				Member m = new Member();
				m.setDimension(dimKeySet.get(pk));
				m.setId(o.getLong("colmembid"));
				dimMap.get(pk).put(o.getInt("seq"),m);	
			}
		}
		//批量填充维度成员的冗余字段
		batchFillBackMembersInfo(dimMap,dimKeySet,s.get().getTemplate().getModelId());
		
		entries.sort(new Comparator<ColDimensionEntry>() {
			@Override
			public int compare(ColDimensionEntry o1, ColDimensionEntry o2) { 
				return o1.getSeq()-o2.getSeq();
			}});
		
		for(ColDimensionEntry r : entries) {
			r.getMembers().addAll(dimMap.get(r.getDimension().getId()).values());
		}
		return entries;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) 
				|| "members".equals(key) 
				|| "dimension".equals(key);
	}
}
