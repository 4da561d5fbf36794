/*
 * Adjustment entry held in a plain map, which is turned into a bcm_rptadjustdata DynamicObject
 * only when genDynamic is called.
 */
package kd.fi.bcm.common.adjust;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AdjustEntryMap implements IAdjustEntry {

    private Map<String,Object> data;

    public AdjustEntryMap() {
        this.data = new HashMap<>(64);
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
    public Object getData() {
        return data;
    }

    /**
     * Copies only keys that are fields of bcm_rptadjustdata and have non-null values. Other keys
     * are dropped, and null values leave the object's defaults in place. A new object is built on
     * every call.
     */
    @Override
    public DynamicObject genDynamic() {
        final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_rptadjustdata");
        DynamicObject datady = new DynamicObject(dataEntityType);
        Set<String> keys = dataEntityType.getAllFields().keySet();
        keys.forEach(field->{
            Object val = data.get(field);
            if(val!=null){
                datady.set(field,val);
            }
        });
        return datady;
    }

    /**
     * Adopts the caller's map itself, so later set calls change that map; AdjustHeadMap.parseByMap
     * uses this to load entries.
     */
    public void setData(Map<String, Object> dataform) {
        this.data = dataform;
    }
}
