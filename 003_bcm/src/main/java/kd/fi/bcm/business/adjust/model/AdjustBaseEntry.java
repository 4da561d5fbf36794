/*
 * Entry that holds its parent adjustment under the key adjust and widens the parent's field filter
 * to also accept the member and dimension keys.
 */
package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustBaseEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public AdjustBaseEntry(DynaEntityObject adjust) {
        super();
        put("adjust", adjust);
    }

    public DynaEntityObject getTemplate() {
        return (DynaEntityObject) get("adjust");
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }

    protected void loadSimpleDynamicObject(DynaEntityObject baseEntry, DynamicObject dynamicObject) {
        // Copies id, name, number and the entity type name from the data object into baseEntry. A
        // null object leaves baseEntry unchanged.
        if (dynamicObject != null) {
            baseEntry.setId(dynamicObject.getLong("id"));
            baseEntry.setName(dynamicObject.getString("name"));
            baseEntry.setNumber(dynamicObject.getString("number"));
            baseEntry.setDataEntityNumber(dynamicObject.getDataEntityType().getName());
        }
    }
}
