// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.ORMImpl;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    private final Set<String> dirty = new LinkedHashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    /** A new object of an entity whose primary key is a Long starts with pk 0, as in the host. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
        Class<?> pk = this.type.getPrimaryKey().getPropertyType();
        if (pk == Long.class || pk == long.class) {
            values.put(pkName(), 0L);
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            setPkValue(pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void refreshDataEntityState() {
    }

    /** Names of the properties set since the object was loaded or saved. */
    public Set<String> getLastDirty() {
        return dirty;
    }

    /**
     * beginInit and endInit are empty in this stub, so values set between them are still recorded
     * by getLastDirty, whereas the platform suspends change tracking while an object is
     * initialised.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    private String pkName() {
        return type.getPrimaryKey().getName();
    }

    public Object getPkValue() {
        return get(pkName());
    }

    public void setPkValue(Object pk) {
        set(pkName(), pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    private String nameAt(int index) {
        if (index < type.getProperties().size()) {
            return type.getProperties().get(index).getName();
        }
        List<String> keys = new ArrayList<>(values.keySet());
        return index < keys.size() ? keys.get(index) : null;
    }

    public Object get(int index) {
        return get(nameAt(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        Object held = values.get(name);
        boolean parentByNumber = "parent".equals(name) && type.getProperty(name) instanceof ORMImpl.ValueProperty;
        if (held instanceof Number && ((Number) held).longValue() == 0L && (type.getProperty(name) instanceof BasedataProp && !(type.getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp)
                || parentByNumber) || parentByNumber && held == null && Number.class.isAssignableFrom(type.getProperty(name).getPropertyType())) {
            // a reference holding 0 (a stored empty reference, e.g. a root's parent, also one the file or the code set by id) is no record, as the host
            // reads it; so is a parent typed by its number that the record lacks (a tree's root)
            return null;
        }
        if (values.containsKey(name)) {
            return held;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        IDataEntityProperty declared = type.getProperty(name);
        Object twin = values.get(name + "_id");
        if (declared instanceof BasedataProp && twin != null && !"0".equals(twin.toString()) && !twin.toString().isEmpty()) {
            // a reference set through its id twin ("<ref>_id") is the referenced record
            List<DynamicObject> found = new ORMImpl().load(((BasedataProp) declared).getBaseEntityId(), new Object[] {twin});
            return found.isEmpty() ? null : found.get(0);
        }
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (base != null && type.getProperty(name) == null && (values.containsKey(base) || type.getProperty(base) != null)) {
            Object ref = get(base);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? (Object) 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject || !"id".equals(rest)) {
                DynamicObject ref = getDynamicObject(name.substring(0, dot));
                return ref == null ? null : ref.get(rest);
            }
            return head;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicProperty) {
            Class<?> t = p.getPropertyType();
            if (t != null && DynamicObjectCollection.class.isAssignableFrom(t)) {
                return getDynamicObjectCollection(name);
            }
            return ((DynamicProperty) p).getDefaultValue();
        }
        // A name that matches nothing gives null in this stub, unlike the platform, which throws
        // for a property the object's type does not declare.
        return null;
    }

    public void set(String name, Object value) {
        String base = name.endsWith("_id") && type.getProperty(name) == null ? name.substring(0, name.length() - 3) : null;
        Object held = base == null ? null : values.get(base);
        String entity = held instanceof DynamicObject ? ((DynamicObject) held).getDynamicObjectType().getName()
                : base != null && type.getProperty(base) instanceof BasedataProp ? ((BasedataProp) type.getProperty(base)).getBaseEntityId() : null;
        List<DynamicObject> found = entity != null && (value instanceof Number || value instanceof String) ? new ORMImpl().load(entity, new Object[] {value})
                : java.util.Collections.emptyList();
        if (!found.isEmpty()) {
            // "<ref>_id" of a reference set to a stored record's id: the reference becomes that record
            set(base, found.get(0));
            return;
        }
        IDataEntityProperty p = value instanceof String || value instanceof Boolean ? type.getProperty(name) : null;
        if (p != null && value instanceof String) {
            value = text((String) value, p.getPropertyType());
        } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty && p.getPropertyType() == String.class
                && "".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue()) && !(p instanceof ORMImpl.ValueProperty)) {
            // a Boolean set on a field declared text is held as its text (one typed by the values met keeps it)
            value = value.toString();
        }
        Object old = values.get(name);
        if (old instanceof DynamicObject && (value instanceof Number || value instanceof String) && type.getProperty(name) == null) {
            // a field that held a record of an entity and is set by id is a reference to that entity: it reads back as its record
            BasedataProp ref = new BasedataProp();
            ref.setName(name);
            ref.setBaseEntityId(((DynamicObject) old).getDynamicObjectType().getName());
            type.addProperty(ref);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        // An undeclared name is simply stored here and read back later, whereas the platform
        // throws when a property its type lacks is set.
        values.put(name, value);
        dirty.add(name);
    }

    /** Text set on a property declared boolean or numeric takes that type, as the host's properties convert it. */
    private static Object text(String s, Class<?> t) {
        String v = s.trim();
        if ((t == Boolean.class || t == boolean.class) && v.matches("(?i)true|false|0|1")) {
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        } else if ((t == Long.class || t == long.class) && v.matches("-?\\d{1,18}")) {
            return Long.valueOf(v);
        } else if ((t == Integer.class || t == int.class) && v.matches("-?\\d{1,9}")) {
            return Integer.valueOf(v);
        } else if (t == BigDecimal.class && v.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v);
        }
        return s;
    }

    public void set(int index, Object value) {
        set(nameAt(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    @SuppressWarnings("unchecked")
    private <T> T as(String name, Class<T> c) {
        return (T) ObjectConverter.convert(get(name), c, false);
    }

    public String getString(String name) {
        return as(name, String.class);
    }

    public String getString(int index) {
        return getString(nameAt(index));
    }

    public long getLong(String name) {
        Long v = as(name, Long.class);
        return v == null ? 0L : v;
    }

    public long getLong(int index) {
        return getLong(nameAt(index));
    }

    public int getInt(String name) {
        Integer v = as(name, Integer.class);
        return v == null ? 0 : v;
    }

    public int getInt(int index) {
        return getInt(nameAt(index));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = as(name, BigDecimal.class);
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(nameAt(index));
    }

    public boolean getBoolean(String name) {
        Boolean v = as(name, Boolean.class);
        return v != null && v;
    }

    public boolean getBoolean(int index) {
        return getBoolean(nameAt(index));
    }

    public Date getDate(String name) {
        return as(name, Date.class);
    }

    public Date getDate(int index) {
        return getDate(nameAt(index));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = new OrmLocaleValue(v == null ? null : v.toString());
        values.put(name, s);
        return s;
    }

    /** A reference held as a bare id is read from the store when its base entity is known, else returned as an object holding only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null || !(v instanceof Number || v instanceof String)
                || "0".equals(v.toString()) || v.toString().isEmpty()) {
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        IDataEntityProperty p = type.getProperty(name);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        List<DynamicObject> found = ref == null ? new ArrayList<>() : new ORMImpl().load(ref, new Object[] {v});
        return found.isEmpty() ? new DynamicObject(new DynamicObjectType(ref), v) : found.get(0);
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(nameAt(index));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = name.indexOf('.');
        if (v == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            // "<ref>.<entry>" is the entry of the referenced record, as the host reads a property path
            return getDynamicObject(name.substring(0, dot)).getDynamicObjectCollection(name.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
        DynamicObjectCollection c = new DynamicObjectCollection(itemType == null ? new DynamicObjectType(name) : itemType, this);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                c.add((DynamicObject) o);
            }
        }
        values.put(name, c);
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(nameAt(index));
    }

    public String toString() {
        return type.getName() + values;
    }
}
