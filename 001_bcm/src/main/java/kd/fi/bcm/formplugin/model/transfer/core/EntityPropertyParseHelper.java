/*
 * Static lookups on entity metadata: one collects a type's base-data reference properties by the
 * name of the property that holds their id, and one tests whether an entity number has metadata at
 * all.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public class EntityPropertyParseHelper {

    /** Reference properties of the type, keyed by the name of their id property. */
    public static Map<String, IDataEntityProperty> getReferComplexPropMap(DynamicObjectType entityType) {
        Map<String, IDataEntityProperty> map = new HashMap<>(16);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // Only base-data properties that name an id property are kept; when two name the same
            // one, the later in getProperties order wins.
            if (prop instanceof BasedataProp && ((BasedataProp) prop).getRefIdPropName() != null) {
                map.put(((BasedataProp) prop).getRefIdPropName(), prop);
            }
        }
        return map;
    }

    public static boolean isExist(String entityName) {
        // Any exception from the metadata lookup, as for an unknown number, is answered with false
        // rather than thrown.
        try {
            return EntityMetadataCache.getDataEntityType(entityName) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
