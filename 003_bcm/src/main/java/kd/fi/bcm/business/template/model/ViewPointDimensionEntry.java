/*
 * Converts template viewpoint dimension rows between stored dynamic objects and in-memory entries,
 * each pairing one dimension with one member. Saving goes through genDynamicObjectCollection,
 * which writes one row per entry with the dimension id, the member id and a seq taken from a
 * counter the caller shares across entries. Loading goes through loadDynaObject in two passes. The
 * first builds entries in row order and groups member ids by member entity. The second does one
 * fetch per entity, from a thread cache map or from BusinessDataServiceHelper.loadFromCache, to
 * fill in member fields.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ViewPointDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ViewPointDimensionEntry>, TemplateModel> {


    private static final long serialVersionUID = 1L;

    public ViewPointDimensionEntry(TemplateModel template){
        super(template);
        setDataEntityNumber("bcm_templateentity.viewpointmembentry");
    }


    /**
     * 将模板维度行设置成动态对象
     */
    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        // The returned collection holds just this one row and is bound to the given parent object.
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("viewdimension", getDimension().getId());
        dyna.set("viewmembid", getMember().getId());
        // Reads the caller's counter and then advances it, so entries under one parent get
        // consecutive seq values: a counter at 3 gives this row 3 and leaves 4 for the next.
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }


    /**
     * 将模板维度行装配成模板维度对象
     */
    @Override
    public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<TemplateModel> parent) {
            // 保证列顺序
        List<ViewPointDimensionEntry> entries = new ArrayList<>();
        //Map<维度类型命名，成员集合>
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        //Map<成员ID,维度类型>
        Map<Long, ViewPointDimensionEntry> viewPointDimEntityMap = new LinkedHashMap<>();
        // The first pass runs no member query. Each entry gets its id, seq and dimension, plus a
        // Member that holds only the dimension and entity number and is filled in by the second
        // pass.
        for (DynamicObject o : collection) {
            ViewPointDimensionEntry entry = new ViewPointDimensionEntry(parent.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));

            Dimension d = new Dimension();
            DynamicObject dyna = o.getDynamicObject("viewdimension");
            d.loadSimpleDynamicObject(dyna);
            // The dimension's entity number comes from the loaded row's type, and its member
            // entity comes from the membermodel field, which decides where member data is fetched
            // below.
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            d.setFieldmapped(dyna.getString("fieldmapped"));
            entry.setDimension(d);
            //map的key为维度类型的命名
            if(!memberEntityMap.containsKey( d.getMemberEntityNumber())){
                // LinkedHashMap keeps member entities in first-seen order, so the per-entity
                // fetches below run in the order rows appear.
                memberEntityMap.put(d.getMemberEntityNumber(), new ArrayList<>());
            }
            //map的Value为1个或N个视点成员的ID
            memberEntityMap.get( d.getMemberEntityNumber() ).add( o.getLong("viewmembid") );

            Member m = new Member();
            m.setDimension( d );
            m.setDataEntityNumber( d.getMemberEntityNumber() );
            entry.setMember( m );
            // Entries keep row order, but the lookup map is keyed by member id, so if two rows
            // share a member id, only the later entry is found when members are filled in.
            entries.add(entry);
            //map的Value为每个维度成员
            viewPointDimEntityMap.put(o.getLong("viewmembid"),entry);
        }

        String entryMember = "";
        String selectFields = "id,name,number";
        // When the thread cache holds this map, its keys are the member entity number, a pipe and
        // the member id, so member 42 of entity E is looked up as E|42, and no query is issued.
        Map<String, DynamicObject> map = (Map<String, DynamicObject>)ThreadCache.get("dim-mem-viewpoint");
        // 多次查询
        for(Map.Entry<String, List<Long>> entryMemberEntry : memberEntityMap.entrySet()){
            entryMember = entryMemberEntry.getKey();
            List<Long> viewMembIdList = entryMemberEntry.getValue();
            Collection<DynamicObject> dyEntryMemberCol = null;
            QFilter filterEntryMember = new QFilter( "id", "in", viewMembIdList );
            if(map != null){
                dyEntryMemberCol = new DynamicObjectCollection();
                for (Long memId : viewMembIdList) {
                    // Zero ids are skipped on this path, so a row with member id 0 keeps its bare
                    // Member.
                    if (memId != 0L) {
                        dyEntryMemberCol.add(map.get(entryMember + "|" + memId));
                    }
                }
            } else {
                // Without the thread map, one cached load per member entity fetches id, name and
                // number for all the ids collected for it.
                dyEntryMemberCol = BusinessDataServiceHelper.loadFromCache( entryMember, selectFields, filterEntryMember.toArray() ).values();
            }
            // Each fetched member is matched back to its entry by id and copied into that entry's
            // Member, whose entity number is then reset to the dimension's member entity.
            for(DynamicObject item : dyEntryMemberCol){
                Long entryMemberId = item.getLong("id");
                ViewPointDimensionEntry entry  = viewPointDimEntityMap.get(entryMemberId);
                Member m = entry.getMember();
                m.loadSimpleDynamicObject( item );
                m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
            }
        }
        return entries;
    }


    @Override
    protected boolean isIncludeField(Object key) {
        // Widens the base field test so that member and dimension also count as included keys.
        return super.isIncludeField(key) || "member".equals(key)
                                        || "dimension".equals(key);
    }
}
