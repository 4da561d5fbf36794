/*
 * Adjustment head kept as a plain map, with page dimensions stored as lists of maps under
 * commembentry and spreadmembentry, and entries held as AdjustEntryMap objects. parseByMap loads a
 * head and its entries from a map with an adjustDatas list, and getData writes that list back, so
 * a map goes out and comes back in the same shape. genDynamic converts the head map to a
 * DynamicObject through AdjustModelParser, and each entry through its own genDynamic.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

public class AdjustHeadMap extends IAdjustHead {

    private Map<String,Object> data;

    public AdjustHeadMap() {
        data = new HashMap<>(16);
    }

    @Override
    public void set(String key, Object value) {
        data.put(key,value);
    }

    @Override
    public Object get(String key) {
        return data.get(key);
    }

    @Override
    public void addCommonPageMemberDim(Long dimId,Long memberId,Integer seq) {
        // The list is created on first use, so the map has no commembentry key until a fixed page
        // member is added.
        Collection commembentry = (Collection)data.computeIfAbsent("commembentry",k->new ArrayList<>() );
        Map<String,Object> comm = new HashMap<>(16);
        comm.put("commembid",memberId);
        comm.put("comdimension",dimId);
        comm.put("seq", seq);
        commembentry.add(comm);
    }

    @Override
    public void addSpreadMemberDim(Long dimId, Integer seq) {
        Collection spreadmembentry = (Collection)data.computeIfAbsent("spreadmembentry",k->new ArrayList<>() );
        Map<String,Object> comm = new HashMap<>(16);
        comm.put("spreaddimension",dimId);
        comm.put("seq", seq);
        spreadmembentry.add(comm);
    }

    @Override
    public IAdjustEntry newEntry() {
        IAdjustEntry adjustEntry = new AdjustEntryMap();
        addEntry(adjustEntry);
        return adjustEntry;
    }

    @Override
    public Collection<AdjustDimensionEntry> getPageLayoutDim(boolean isSpread) {
        if(!isSpread){
            // computeIfAbsent stores an empty list when the key is missing, so reading the layout
            // also adds that key to the head map.
            Collection<Map<String,Object>> commembentry = (Collection)data.computeIfAbsent("commembentry", k->new ArrayList<>());
            if(commembentry!=null){
                return commembentry.stream().map(e->{
                    return new AdjustDimensionEntry((Long)e.get("comdimension"),(Long)e.get("commembid"),(Integer) e.get("seq"));
                }).collect(Collectors.toList());
            }
            return Collections.emptyList();
        }else{
            Collection<Map<String,Object>>  spreadmembentry = (Collection) data.computeIfAbsent("spreadmembentry", k -> new ArrayList<>());
            return spreadmembentry.stream().map(e->{
                return new AdjustDimensionEntry((Long)e.get("spreaddimension"),(Integer)e.get("seq"));
            }).collect(Collectors.toList());
        }
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        AtomicInteger showseq = new AtomicInteger(1);
        // The one converted head is set as every entry's adjust field; showseq numbering starts at
        // 2 for the first sorted entry, because incrementAndGet runs before the value is used.
        DynamicObject adjustHead = AdjustModelParser.createAdjustHead(data, -1);
        return Pair.onePair(adjustHead,
                        entrys.stream().sorted().map(e -> {
                            DynamicObject adjustdata = e.genDynamic();
                            adjustdata.set("adjust", adjustHead);
                            //分录的显示序号
                            adjustdata.set("showseq", showseq.incrementAndGet());
                            return adjustdata;
                        }).collect(Collectors.toList()));
    }

    /**
     * Replaces the head's map with the caller's map itself and creates one entry per map in
     * adjustDatas, each entry sharing that inner map. Entries added earlier are not removed here.
     */
    public AdjustHeadMap parseByMap(Map<String, Object> datafrom) {
        data = datafrom;
        List<Map<String, Object>> adjustDatas = (List)datafrom.getOrDefault("adjustDatas", Collections.emptyList());
        adjustDatas.forEach(e->{
            AdjustEntryMap adjustEntry = (AdjustEntryMap) newEntry();
            adjustEntry.setData(e);
        });
        return this;
    }

    @Override
    public Map<String, Object> getData() {
        // Rebuilds adjustDatas from the current entries on each call and writes this head's id
        // into each entry map under adjust, changing those maps in place.
        Long id = getId();
        data.put("adjustDatas",entrys.stream().map(e->{
            Map<String, Object> entry = (Map<String,Object>)e.getData();
            entry.put("adjust",id);
            return entry;
        }).collect(Collectors.toList()));
        return data;
    }
}
