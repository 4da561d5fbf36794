/*
 * Converts one page dimension and its chosen members to and from rows of the page-member child
 * entity, one row per member. Saving writes each member with a seq drawn from the caller's shared
 * incrementer. When the list is empty, saving writes a single row with no member and bound 10 so
 * the dimension is still stored. Loading groups rows by dimension id, sorts entries by the seq of
 * each dimension's first row, and groups dimensions by member entity number. Member ids are then
 * resolved to id, name and number from a "dim-mem" ThreadCache map, or through MemberReader when
 * that map is absent. Each resolved member is attached to the dimension whose id list contains it.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PageDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection,List<PageDimensionEntry>, TemplateModel>{

	private static final long serialVersionUID = 1L;

	public PageDimensionEntry(TemplateModel template){
		super(template);
		put("members", new ArrayList<Member>());
		setDataEntityNumber("bcm_templateentity.pagemembentry");
	}
	@SuppressWarnings("unchecked")
	public List<Member> getMembers() {
		return (List<Member>)get("members");
	}
	
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		// 每个成员作为一行
		for(Member m : getMembers()) {
			 dyna = newSimpleDynamicObject();
			 dyna.set("pagedimension",getDimension().getId());
			 dyna.set("pagemembid",m.getId());
			 // The incrementer is shared, so seq keeps rising across all entries written into one
			 // parent.
			 dyna.set("seq", incrementer.getAndIncrement());
			 dyna.set("membbound", m.getScope());
			 coll.add(dyna);
		}
		
		// Placeholder row: keeps the dimension itself when no member is chosen.
		if(getMembers().isEmpty()){
			dyna = newSimpleDynamicObject();
			dyna.set("pagedimension",getDimension().getId());
			dyna.set("pagemembid",null);
			dyna.set("seq", incrementer.getAndIncrement());
			dyna.set("membbound", 10);
			coll.add(dyna);
		}
		return coll;
	}

	/**
	 * 公司维度，专业，产品。
	 * 公司维度 -公司A、B、C
	 * 专业维度 -专业A、B、C
	 * 产品维度 -产品A、B、C
	 * 数据库存 实际的是公司ID，专业ID，产品ID，存储形式
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<TemplateModel> supplier) {
		Map<Long, PageDimensionEntry> dimMap = new LinkedHashMap<>();
		//维度id对应的成员ID
		Map<Long,List<Long>> dimtoMembMap = new LinkedHashMap<>();
		// 成员ID和范围的关系
		Map<Long, Integer> membMaptoScope = new LinkedHashMap<>();
		Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
		for(DynamicObject o : collection) {
			 DynamicObject dyna = o.getDynamicObject("pagedimension");
			 long id = dyna.getLong("id");
			 if(!dimMap.containsKey(id)) {
				 Dimension d = new Dimension();
			     PageDimensionEntry entry = new PageDimensionEntry(supplier.get());
			     entry.setSeq(o.getInt("seq"));
			     entry.setId(id);
			    
			     d.loadSimpleDynamicObject(dyna);
			     entry.setDimension(d);
			     d.setDataEntityNumber(dyna.getDataEntityType().getName());
			     d.setMemberEntityNumber(dyna.getString("membermodel"));
			     d.setFieldmapped(dyna.getString("fieldmapped"));
			     dimMap.put(id, entry);
			 }
			 if (!dimtoMembMap.containsKey(id)) {
				 dimtoMembMap.put(id, new ArrayList<Long>());
			 }
			 // Read as a long, so a placeholder row's empty member adds id 0 to the dimension's
			 // list.
			 dimtoMembMap.get(id).add(o.getLong("pagemembid"));
			 // Scope is keyed by member id alone, so when one id appears on several rows the last
			 // row's bound is used for all of them.
			 membMaptoScope.put(o.getLong("pagemembid"), o.getInt("membbound"));
		}
		String  memberEnityNumber = "";
		List<PageDimensionEntry> entries = new ArrayList<>(dimMap.size());
		Map<Long,PageDimensionEntry> pageDimensionEntryMap = new LinkedHashMap<>(dimMap.size());
		Iterator<Map.Entry<Long, PageDimensionEntry>> it =  dimMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Long, PageDimensionEntry> e = it.next();
			PageDimensionEntry entry  =e.getValue();
			// Dimensions that share a member entity number are resolved together in one pass
			// below.
			memberEnityNumber = entry.getDimension().getMemberEntityNumber();
			
			Long dimId = entry.getDimension().getId();
			if (!memberEntityMap.containsKey(memberEnityNumber)) {
				memberEntityMap.put(memberEnityNumber, new ArrayList<Long>());
			}
			memberEntityMap.get(memberEnityNumber).add(dimId);
			entries.add(entry);
			pageDimensionEntryMap.put(dimId, entry);
		}
		// Orders entries by the seq of each dimension's first row, e.g. seqs 3 and 1 give the
		// dimension with 1 first.
		entries.sort(new Comparator<PageDimensionEntry>() {
			@Override
			public int compare(PageDimensionEntry o1, PageDimensionEntry o2) {
				return o1.getSeq() - o2.getSeq();
			}
		});
		//根据不同的成员模型，拿到不同的成员ID
	
		List<Long> memberIdList = new ArrayList<Long>();
		String selectFields="id,name,number";
		Map<String,DynamicObject> map = (Map<String, DynamicObject>) ThreadCache.get("dim-mem");
		Iterator<Map.Entry<String, List<Long>>> it1=  memberEntityMap.entrySet().iterator();
		while(it1.hasNext()){
			Map.Entry<String, List<Long>> memberEntity = it1.next();
			memberEnityNumber = memberEntity.getKey();
			List<Long> dimIdList = memberEntity.getValue();
			// Collects, in row order, the member ids of every dimension in this group.
			dimIdList.forEach(p->{
				List<Long> temp = dimtoMembMap.get(p);
				memberIdList.addAll(temp);
			});
			DynamicObjectCollection dyMemberEntityCol = null;
			if(map != null){
				dyMemberEntityCol = new DynamicObjectCollection();
				for(Long memId:memberIdList){
					// Cache keys are the entity number, a pipe and the member id, e.g. entity E
					// and member 5 give "E|5"; id 0 from placeholder rows is skipped.
					if(memId != 0 && map.get(memberEnityNumber+"|"+memId)!=null){
						dyMemberEntityCol.add(map.get(memberEnityNumber+"|"+memId));
					}
				}
			}else{
				// Without the cache map, each id is looked up in the model's member tree and only
				// id, name and number are copied into a new object.
				String modelNum = MemberReader.findModelNumberById(getTemplate().getModelId());
				dyMemberEntityCol = new DynamicObjectCollection();
				for(long membId:memberIdList){
					IDNumberTreeNode node = MemberReader.findMemberById(modelNum,memberEnityNumber, membId);
					// Ids the reader does not find are skipped, so those members are left out of
					// the entry.
					if(IDNumberTreeNode.NotFoundTreeNode==node){
						continue;
					}
					DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(memberEnityNumber);
					dyn.set("id",node.getId());
					dyn.set("name",node.getName());
					dyn.set("number",node.getNumber());
					dyMemberEntityCol.add(dyn);
				}
			}
			Map<Long,DynamicObject> objmaps = new HashMap<Long,DynamicObject>();
			dyMemberEntityCol.forEach(o->{
				objmaps.put(o.getLong("id"),o);
			});
			// Walks ids in row order so members keep their stored order; ids with no resolved
			// object are skipped.
			for(Long mid:memberIdList){
			    DynamicObject item = objmaps.get(mid);
			    if(item == null) continue;
				Long memberId = item.getLong("id");
				// Picks the first dimension, in row order, whose list contains this id, so an id
				// listed under two dimensions of one group is attached to the first each time.
				Long dimId = getDimToMemberDimId(dimtoMembMap,memberId);
				PageDimensionEntry entry = pageDimensionEntryMap.get(dimId);
				
				Member m = new Member();
				m.setDimension(entry.getDimension());
				m.setScope(membMaptoScope.get(memberId).intValue());
				m.loadSimpleDynamicObject(item);
				m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
				entry.getMembers().add(m);
			}

			// Reset before the next member entity group.
			memberIdList.clear();
		}
		
		return entries;
	}
	
	/**
	 * Linear search over all dimensions; returns 0L when no list contains the value.
	 */
	private static Long getDimToMemberDimId(Map<Long,List<Long>> dimtoMembMap, Long value){
		for (Map.Entry<Long, List<Long>> entry : dimtoMembMap.entrySet()) {
            List<Long> tempValueList = entry.getValue();
            if (tempValueList.contains(value)) {
                return entry.getKey();
            }
        }
		return 0L;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || // super
				"members".equals(key) || "dimension".equals(key); 		
	}
}
