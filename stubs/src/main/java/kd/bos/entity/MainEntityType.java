// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy with the same name, settings and properties, so fields can be added to it alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(name);
        copy.appId = appId;
        copy.alias = alias;
        copy.primaryKey = primaryKey;
        copy.parent = parent;
        copy.extendName = extendName;
        copy.dbRouteKey = dbRouteKey;
        copy.dbIgnore = dbIgnore;
        copy.displayName = displayName;
        copy.properties.addAll(properties);
        return copy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        collectFields(this, map);
        return map;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getItemType(), map);
            } else {
                map.put(p.getName(), p);
            }
        }
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collectEntities(this, map);
        return map;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                map.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
                collectEntities(((EntryProp) p).getItemType(), map);
            }
        }
    }
}
