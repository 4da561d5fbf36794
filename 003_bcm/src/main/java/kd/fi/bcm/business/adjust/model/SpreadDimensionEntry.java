/*
 * Represents one spread-dimension row of an adjustment template and converts it to and from stored
 * entry rows. loadDynaObject turns each stored row into a new entry bound to the supplied parent,
 * with a Dimension built from the referenced dimension record. genDynamicObjectCollection writes
 * one entry back as a one-row collection. When the entity type has a spreadentitysign property,
 * the value read from it on load is written back from the entry number on save.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.ILoader;

public class SpreadDimensionEntry extends AdjustBaseEntry implements ILoader<DynamicObjectCollection, List<SpreadDimensionEntry>, DynaEntityObject> {
    private static final long serialVersionUID = 1L;

    public SpreadDimensionEntry(DynaEntityObject adjust) {
        super(adjust);
        this.setDataEntityNumber(adjust.getSpreadDataEntityNumber());
    }

    /**
     * Builds a one-row collection under parent. The seq comes from the shared incrementer, so
     * entries saved with one incrementer get consecutive numbers starting from its current value.
     */
    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("spreaddimension", this.getDimension().getId());
        // The sign column is written only when the target entity type defines it.
        if(dyna.getDynamicObjectType().getProperty("spreadentitysign") != null){
            dyna.set("spreadentitysign", this.getNumber());
        }
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    /**
     * This instance acts only as the loader; each row yields a fresh entry whose parent comes from
     * s.
     */
    @Override
    public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<DynaEntityObject> s) {
        List<SpreadDimensionEntry> entries = new ArrayList<>(10);
        for (DynamicObject o : t) {
            SpreadDimensionEntry entry = new SpreadDimensionEntry(s.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            Dimension d = new Dimension();
            DynamicObject dyna = o.getDynamicObject("spreaddimension");
            this.loadSimpleDynamicObject(d, dyna);
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            d.setFieldmapped(dyna.getString("fieldmapped"));
            entry.setDimension(d);
            // The entry number is the stored sign, falling back to the dimension's member entity
            // number when the sign is empty; without the property the number is left unset.
            if(o.getDynamicObjectType().getProperty("spreadentitysign") != null){
                if(StringUtils.isEmpty(o.getString("spreadentitysign"))){
                    entry.setNumber(d.getMemberEntityNumber());
                }else {
                    entry.setNumber(o.getString("spreadentitysign"));
                }
            }
            entries.add(entry);
        }

        return entries;
    }
}
