/*
 * Stores an entity's fields in a HashMap whose String keys are lowercased with the English locale
 * on put, get, containsKey and remove, so "dataEntityNumber" and "dataentitynumber" name the same
 * entry. The stored data entity number drives the platform calls: getId allocates a missing id for
 * it, and convert2SimpleDynamicObject creates a DynamicObject of that type. genDynamicObject and
 * genAbsoluteDynamicObject copy each stored value whose key matches a property of that type. List
 * values become child collections built by each element's genDynamicObjectCollection, and nested
 * objects become an id or a small DynamicObject. Equality and hash use only number and name.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 业务对象数据基类,标准基础数据对象扁平化结构.
 *
 */
public class DynaEntityObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * An absent or zero id is replaced by one newly allocated for the data entity number, so that
     * number must be set first; later calls return the same stored id.
     */
    public long getId() {
        if (get("id") == null || ((long) get("id") == 0)) {
            setId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
        }
        return (long) get("id");
    }

    public void setId(long id) {
        put("id", id);
    }

    public String getName() {
        return get("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getNumber() {
        return get("number");
    }

    @Override
    public Object put(String key, Object value) {
        return super.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public void setPermClass(Object permClass) {
        put("permclass", permClass);
    }

    public Object getPermClass() {
        return get("permclass");
    }


    public <T> T get(String key) {
        return (T) super.get(key.toLowerCase(Locale.ENGLISH));
    }

    public <T> T get(String key, T defaultVal) {
        return get(key) == null ? defaultVal : get(key);
    }

    public boolean containsKey(String key) {
        return super.containsKey(key.toLowerCase(Locale.ENGLISH));
    }

    public <T> T remove(String key) {
        return (T)super.remove(key.toLowerCase(Locale.ENGLISH));
    }

    public void setDataEntityNumber(String number) {
        put("dataEntityNumber", number);
    }

    public String getCommonDataEntityNumber() {
        return "";
    }

    public String getSpreadDataEntityNumber() {
        return "";
    }

    public String getDataEntityNumber() {
        return get("dataEntityNumber");
    }

    /**
     * Builds a bare object of the stored entity type holding the id, and number and name only when
     * the type declares those properties; the getId call may allocate and store an id.
     */
    public DynamicObject convert2SimpleDynamicObject() {
        DynamicObject o = ORM.create().newDynamicObject(getDataEntityNumber());
        o.set("id", getId());
        if (o.getDataEntityType().getProperties().containsKey("number")) {
            o.set("number", getNumber());
        }
        if (o.getDataEntityType().getProperties().containsKey("name")) {
            o.set("name", getName());
        }
        return o;
    }

    /**
     * The throwaway copy carries only the entity number and no id, so every call allocates a fresh
     * id, which gives each generated child row its own id.
     */
    protected DynamicObject newSimpleDynamicObject() {
        DynaEntityObject newone = new DynaEntityObject();
        newone.setDataEntityNumber(getDataEntityNumber());
        return newone.convert2SimpleDynamicObject();
    }

    public DynamicObject genDynamicObject() {
        return cycleConvert2DynamicObject(this);
    }

    /**
     * Walks the type's properties, not the map: stored keys with no matching property are ignored,
     * and properties with no stored key keep the defaults of the new object.
     */
    private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {

        DynamicObject dyna = entity.convert2SimpleDynamicObject();
        DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
        Set<String> keys = entity.keySet();
        for (IDataEntityProperty p : props) {
            if (keys.contains(p.getName())) {
                Object v = get(p.getName());
                if (v instanceof List) {
                    List<DynaEntityObject> entries = get(p.getName());
                    DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
                    // The collection is emptied first, and one counter starting at 1 is handed to
                    // every element, so numbers drawn from it continue across the whole list; for
                    // example, elements drawing two and three numbers get 1 and 2, then 3 to 5.
                    dynaColl.clear();
                    AtomicInteger incrementer = new AtomicInteger(1);
                    for (DynaEntityObject e : entries) {
                        dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
                    }

                } else if (v instanceof DynaEntityObject) {
                    // A nested object is stored as a reference by its id, and reading that id may
                    // allocate one for it.
                    dyna.set(p, ((DynaEntityObject) v).getId());
                } else {
                    dyna.set(p, v);
                }
            }
        }
        return dyna;
    }


    public DynamicObject genAbsoluteDynamicObject() {
        return cycleConvert2AbsoluteDynamicObject(this);
    }

    /**
     * Same walk as cycleConvert2DynamicObject, except that a nested object is set as its own
     * simple DynamicObject carrying id, number and name instead of a bare id.
     */
    private DynamicObject cycleConvert2AbsoluteDynamicObject(DynaEntityObject entity) {

        DynamicObject dyna = entity.convert2SimpleDynamicObject();
        DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
        Set<String> keys = entity.keySet();
        for (IDataEntityProperty p : props) {
            if (keys.contains(p.getName())) {
                Object v = get(p.getName());
                if (v instanceof List) {
                    List<DynaEntityObject> entries = get(p.getName());
                    DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
                    dynaColl.clear();
                    AtomicInteger incrementer = new AtomicInteger(1);
                    for (DynaEntityObject e : entries) {
                        dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
                    }

                } else if (v instanceof DynaEntityObject) {
                    dyna.set(p, ((DynaEntityObject) v).convert2SimpleDynamicObject());
                } else {
                    dyna.set(p, v);
                }
            }
        }
        return dyna;
    }

    /**
     * Any object stored in a list that the methods above convert must override this, since the
     * base version always throws.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()", "DynaEntityObject_0", "fi-bcm-business", new Object[0]));
    }

    protected void loadSimpleDynamicObject(DynamicObject d) {

        // Copies id, name and number from a loaded row and takes the entity number from the row's
        // own type name; the tree-node variant below needs the entity name passed in.
        this.setId(d.getLong("id"));
        this.setName(d.getString("name"));
        this.setNumber(d.getString("number"));
        this.setDataEntityNumber(d.getDataEntityType().getName());

    }

    protected void loadSimpleDynamicObject(IDNumberTreeNode memberTreeNode,String entityName) {

        this.setId(memberTreeNode.getId());
        this.setName(memberTreeNode.getName());
        this.setNumber(memberTreeNode.getNumber());
        this.setDataEntityNumber(entityName);

    }


    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike; id and all other stored
        // fields are ignored.
        return new HashCodeBuilder().append(getNumber()).append(getName()).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Accepts o only if its class is this object's class or a subclass; objects with the same
        // number and name are equal even when their ids differ, and null number and name on both
        // sides also compare equal.
        if (null == o || !getClass().isAssignableFrom(o.getClass())) {
            return false;
        }
        if (o == this) {
            return true;
        }
        final DynaEntityObject ot = (DynaEntityObject) o;
        return new EqualsBuilder().append(getNumber(), ot.getNumber()).append(getName(), ot.getName()).isEquals();
    }

    @Override
    public String toString() {
        // Lists only non-null values whose key passes isIncludeField, in hash map order.
        ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
        this.forEach((k, v) -> {
            if (v != null && isIncludeField(k)) {
                builder.append(k, v);
            }
        });
        return builder.toString();
    }

    /**
     * Keys reach the map lowercased by put, so this and any override must test lowercase names.
     */
    protected boolean isIncludeField(Object key) {
        return "id".equals(key) || "name".equals(key) || "number".equals(key);
    }

}
