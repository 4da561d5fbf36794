/*
 * Adjustment entry held directly in a bcm_rptadjustdata DynamicObject; get and set pass straight
 * through to it.
 */
package kd.fi.bcm.common.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AdjustEntryDyn implements IAdjustEntry {

    private DynamicObject data;

    public AdjustEntryDyn() {
        this(new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_rptadjustdata")));
    }

    public AdjustEntryDyn(DynamicObject dy){
        this.data = dy;
    }

    @Override
    public void set(String key, Object value) {
        data.set(key,value);
    }

    @Override
    public Object get(String key) {
        return data.get(key);
    }

    /**
     * getData and genDynamic return the same object, so later set calls show up in objects already
     * returned.
     */
    @Override
    public Object getData() {
        return data;
    }

    @Override
    public DynamicObject genDynamic() {
        return data;
    }
}
