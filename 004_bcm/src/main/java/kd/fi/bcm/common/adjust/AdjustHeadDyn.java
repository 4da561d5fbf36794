/*
 * Adjustment head kept in a bcm_rptadjust DynamicObject. Page dimensions are rows in its
 * commembentry collection for fixed members and its spreadmembentry collection for spread
 * dimensions, and getPageLayoutDim reads them back as AdjustDimensionEntry values. Entries are
 * AdjustEntryDyn objects registered through the inherited addEntry, and genDynamic links each one
 * to this head's object.
 */
package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.common.Pair;

public class AdjustHeadDyn extends IAdjustHead {

    private DynamicObject data;

    public AdjustHeadDyn(){
        data = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_rptadjust"));
    }

    @Override
    public void set(String key, Object value) {
        data.set(key,value);
    }

    @Override
    public Object get(String key) {
        return data.get(key);
    }

    @Override
    public void addCommonPageMemberDim(Long dimId,Long memberId,Integer seq) {
        // Each call appends a row, so calling twice for the same dimension gives two rows.
        DynamicObjectCollection commembentry = data.getDynamicObjectCollection("commembentry");
        DynamicObject comm = commembentry.addNew();
        comm.set("commembid",memberId);
        comm.set("comdimension",dimId);
        comm.set("seq", seq);

    }

    @Override
    public void addSpreadMemberDim(Long dimId, Integer seq) {
        DynamicObjectCollection commembentry = data.getDynamicObjectCollection("spreadmembentry");
        DynamicObject comm = commembentry.addNew();
        comm.set("seq", seq);
        comm.set("spreaddimension",dimId);
    }

    @Override
    public IAdjustEntry newEntry() {
        IAdjustEntry adjustEntry = new AdjustEntryDyn();
        addEntry(adjustEntry);
        return adjustEntry;
    }

    @Override
    public Collection<AdjustDimensionEntry> getPageLayoutDim(boolean isSpread) {
        // Returns fresh AdjustDimensionEntry copies, so changing them does not change the head;
        // the casts expect the stored values to be Long and Integer.
        if(!isSpread){
            DynamicObjectCollection commembentry = data.getDynamicObjectCollection("commembentry");
            if(commembentry!=null){
                return commembentry.stream().map(e->{
                    return new AdjustDimensionEntry((Long)e.get("comdimension"),(Long)e.get("commembid"),(Integer) e.get("seq"));
                }).collect(Collectors.toList());
            }
            return Collections.emptyList();
        }else{
            DynamicObjectCollection spreadmembentry = data.getDynamicObjectCollection("spreadmembentry");
            return spreadmembentry.stream().map(e->{
               return new AdjustDimensionEntry((Long)e.get("spreaddimension"),(Integer)e.get("seq"));
            }).collect(Collectors.toList());
        }
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        // incrementAndGet runs before the value is used, so with a start of 1 the first sorted
        // entry gets showseq 2 and the next gets 3.
        AtomicInteger showseq = new AtomicInteger(1);
        // Entries are sorted in their natural order before numbering, and each entry's adjust
        // field points to this head's object.
        return Pair.onePair(data,entrys.stream().sorted().map(e->{
                DynamicObject adjustdata = e.genDynamic();
                adjustdata.set("adjust",this.data);
                //分录的显示序号
                adjustdata.set("showseq",showseq.incrementAndGet());
                return adjustdata;
            }).collect(Collectors.toList()));
    }

    @Override
    public Object getData() {
        return data;
    }
}
