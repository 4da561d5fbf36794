/*
 * Adds a seq and an entryId to the base entity object; the entryId is allocated on first read and
 * written to the generated DynamicObject when its type declares it.
 */
package kd.fi.bcm.business.template.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 实体子分录对象数据基类,标准基础数据对象扁平化结构.
 *
 */
public class DynaEntryObject extends DynaEntityObject {

    private static final long serialVersionUID = 1L;


    public int getSeq() {
        return this.get("seq");
    }

    public void setSeq(int seq) {
        this.put("seq", seq);
    }

    public long getEntryId() {
        // Allocation uses the data entity number, so that must be set before the first read.
        if (get("entryId") == null) {
            setEntryId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
        }
        return get("entryId");
    }

    public void setEntryId(long entryid) {
        put("entryId", entryid);
    }

    @Override
    public DynamicObject convert2SimpleDynamicObject() {
        DynamicObject o = super.convert2SimpleDynamicObject();
        if (o.getDataEntityType().getProperties().containsKey("entryId")) {
            o.set("entryId", getEntryId());
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

}
