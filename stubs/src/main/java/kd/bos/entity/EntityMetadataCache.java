// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            MainEntityType type = new BillEntityType(n);
            LongProp id = new LongProp();
            id.setName("id");
            type.addProperty(id);
            return type;
        });
    }

    public static DynamicObjectType getSubDataEntityType(String name, Collection<String> fields) {
        MainEntityType main = getDataEntityType(name);
        MainEntityType sub = new BillEntityType(name);
        for (IDataEntityProperty p : main.getProperties()) {
            if ("id".equals(p.getName()) || fields.contains(p.getName())) {
                sub.getProperties().add(p);
            }
        }
        return sub;
    }
}
