/*
 * Holds one row-axis dimension of an area range with its members, and converts them to and from
 * rows of the rowmembdetail child entity. Saving appends to the parent's existing rowmembdetail
 * collection, one row per member, with seq from the shared incrementer. When there are no members,
 * saving adds one row with no member. Loading groups rows by dimension id and keeps each
 * dimension's members in a TreeMap keyed by row seq. It fills member details in one batch using
 * the template's model id, sorts entries by their first row's seq, then attaches members in seq
 * order.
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

public class RowDimensionEntry extends MembSettingBaseDetail implements ILoader<DynamicObjectCollection,List<RowDimensionEntry>,AreaRangeEntry>{
	private static final long serialVersionUID = 1L;

	public RowDimensionEntry(AreaRangeEntry areaRangeEntry) {
		super(areaRangeEntry);
		put("members", new ArrayList<Member>());
		setDataEntityNumber("bcm_templateentity.areapositionentry.rowmembdetail");
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// Rows go into the collection already held by the parent, and that same collection is
		// returned.
		DynamicObjectCollection coll = parent.getDynamicObjectCollection("rowmembdetail");
		for(Member m : getMembers()) {
			DynamicObject dyna = newSimpleDynamicObject();
			dyna.set("rowdimension",getDimension().getId());
			 // Null entries in the member list are written as rows with no member and scope 0.
			 dyna.set("rowmembid",m==null ? null : m.getId());
			 dyna.set("rowmembscope",m==null ? 0 : m.getScope());
			 dyna.set("seq", incrementer.getAndIncrement());
			 coll.add(dyna);
		}
		if(getMembers().size()<=0){//如果没有对象，也需要初始化一个新的维度DO
			 DynamicObject dyna = newSimpleDynamicObject();
			 dyna.set("rowdimension",getDimension().getId());
			 dyna.set("rowmembid",null);
			 dyna.set("seq", incrementer.getAndIncrement());
			 coll.add(dyna);
		 }
	
		
		return coll;
	}

	@Override
	public List<RowDimensionEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<AreaRangeEntry> supplier) {
		List<RowDimensionEntry> entries = new ArrayList<>(collection.size());
		RowDimensionEntry e = null;
		Map<Long, Dimension> dimKeySet = new HashMap<>();
		Map<Long, TreeMap<Integer,Member>> dimMap = new LinkedHashMap<>();
		for(DynamicObject o : collection) {
			DynamicObject dyna = o.getDynamicObject("rowdimension");
			Long pk = dyna.getLong("id");
			if(!dimKeySet.containsKey(pk)) {
				e = new RowDimensionEntry(supplier.get());
				e.setSeq(o.getInt("seq"));
				entries.add(e);
				Dimension d = new Dimension();
				d.loadSimpleDynamicObject(dyna);
				d.setDataEntityNumber(dyna.getDataEntityType().getName());
				d.setMemberEntityNumber(dyna.getString("membermodel"));
				d.setFieldmapped(dyna.getString("fieldmapped"));
				e.setDimension(d);
				dimKeySet.put(d.getId(), d);
				dimMap.put(d.getId(), new TreeMap<>());
			}
			// Rows with member id 0, such as the placeholder, create the dimension but add no
			// member.
			if (o.getLong("rowmembid")!=0) {
				 Member m = new Member();
				 m.setDimension(dimKeySet.get(pk));
				 m.setId(o.getLong("rowmembid"));
				 m.setScope(o.getInt("rowmembscope"));
				 // Keyed by seq, so members come out in seq order; two rows with the same seq in
				 // one dimension keep only the later one.
				 dimMap.get(pk).put(o.getInt("seq"),m);
			}
		}
		
		// Runs before sorting and before members are attached, on the same Member objects held in
		// dimMap.
		batchFillBackMembersInfo(dimMap, dimKeySet, supplier.get().getTemplate().getModelId());
		entries.sort(new Comparator<RowDimensionEntry>() {
			@Override
			public int compare(RowDimensionEntry o1, RowDimensionEntry o2) {
				return o1.getSeq() - o2.getSeq();
			}
		});
		//按排序后的维度依次填充成员
		for(RowDimensionEntry r : entries) {
			r.getMembers().addAll(dimMap.get(r.getDimension().getId()).values());
		}
		return entries;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || // super
				"members".equals(key) || "dimension".equals(key); 		
	}
}
