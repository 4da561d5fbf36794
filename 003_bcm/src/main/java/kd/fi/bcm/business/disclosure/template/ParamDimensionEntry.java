/*
 * Maps a disclosure template's parameter-dimension entry rows to objects and back.
 * genDynamicObjectCollection writes one row for the entry entity fidm_template.parammembentry. It
 * takes seq from a shared counter and stores the dimension's entity number and id. loadDynaObject
 * reads rows back and rebuilds each Dimension by loading its record from cache with that stored
 * type and id. isIncludeField widens the inherited field filter with the two dimension fields so
 * that they pass through the base conversion.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ParamDimensionEntry>, DiscTemplateModel> {
    private static final long serialVersionUID = 1L;

    public ParamDimensionEntry(DiscTemplateModel template) {
        super(template);
        this.setDataEntityNumber("fidm_template.parammembentry");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        // getAndIncrement hands out the current counter value and advances it, so entries built
        // with one shared counter get consecutive seq values, e.g. 0, 1, 2.
        dyna.set("seq", incrementer.getAndIncrement());
        dyna.set("paramdimtype", getDimension().getDataEntityNumber());
        dyna.set("paramdimension", getDimension().getId());
        coll.add(dyna);
        return coll;
    }

    /**
     * 参数维度
     */
    @Override
    public List<ParamDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<DiscTemplateModel> supplier) {
        DynamicObject dyna;
        List<ParamDimensionEntry> entries = new ArrayList<>();
        for (DynamicObject row : rows) {
            ParamDimensionEntry entry = new ParamDimensionEntry(supplier.get());
            entry.setId(row.getLong("id"));
            entry.setSeq(row.getInt("seq"));

            Dimension dimension = new Dimension();
            // The stored paramdimtype names the entity that is queried, so the lookup needs both
            // fields written by genDynamicObjectCollection; only the five listed fields are
            // fetched.
            dyna = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject("paramdimension").get("id")
                    , row.getString("paramdimtype")
                    , "id,name,number,membermodel,fieldmapped");
            dimension.loadSimpleDynamicObject(dyna);
            dimension.setDataEntityNumber(dyna.getDataEntityType().getName());
            String membermodel = dyna.getString("membermodel");
            dimension.setMemberEntityNumber(membermodel);
            dimension.setFieldmapped(dyna.getString("fieldmapped"));
            entry.setDimension(dimension);
            entries.add(entry);
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key)||"paramdimtype".equals(key)||"paramdimension".equals(key);
    }
}
