// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> focus = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private boolean changed;
    private boolean initializing;

    public AbstractFormDataModel() {
        this(new MainEntityType(""));
    }

    /** A model whose record is of the given entity (the host's form entity). */
    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /**
     * A field's value (a reference field holding a bare id answers the referenced record); "<field>_id" of a reference
     * field not held under that name answers the referenced id (0 when empty).
     */
    public Object getValue(String name) {
        if (name != null && name.endsWith("_id") && !data.getValues().containsKey(name) && type.getProperty(name) == null) {
            Object ref = data.get(name.substring(0, name.length() - 3));
            return ref instanceof kd.bos.dataentity.entity.DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? (Object) 0L : ref;
        }
        if (name != null && name.indexOf('.') < 0 && !data.getValues().containsKey(name) && type.getProperty(name) == null) {
            // a field of an entry: its value on the entry's focused row
            for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
                int focus = getEntryCurrentRowIndex(e.getKey());
                DynamicObjectCollection rows = e.getValue() instanceof DynamicObjectCollection ? (DynamicObjectCollection) e.getValue() : null;
                if (rows != null && focus < rows.size() && (rows.get(focus).getValues().containsKey(name) || rows.getDynamicObjectType().getProperty(name) != null)) {
                    return rows.get(focus).get(name);
                }
            }
        }
        Object v = data.get(name);
        IDataEntityProperty p = type.getProperty(name);
        boolean id = (v instanceof Number || v instanceof String) && !"0".equals(v.toString()) && !v.toString().isEmpty();
        boolean reference = p instanceof kd.bos.entity.property.BasedataProp && !(p instanceof kd.bos.entity.property.MulBasedataProp);
        // a reference field holding an id answers the record; holding 0 (a stored empty reference, e.g. a root's parent), no record
        return reference && id ? data.getDynamicObject(name) : reference && v instanceof Number && ((Number) v).longValue() == 0L ? null : v;
    }

    /** A field of an entry row; one the entry declares and the row never held answers its default ("" for text), as the host's. */
    public Object getValue(String name, int row) {
        DynamicObject declaring = null;
        for (String entry : data.getValues().keySet()) {
            Object v = data.get(entry);
            if (v instanceof DynamicObjectCollection && row >= 0 && row < ((DynamicObjectCollection) v).size()) {
                DynamicObject r = ((DynamicObjectCollection) v).get(row);
                if (r.getValues().containsKey(name)) {
                    return r.get(name);
                }
                declaring = declaring == null && r.getDynamicObjectType().getProperty(name) != null ? r : declaring;
            }
        }
        return declaring != null ? declaring.get(name) : row < 0 ? getValue(name) : null;
    }

    /** A reference field set by id holds the referenced record, read from the store (the id stays when none is stored). */
    public void setValue(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (value == null && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty && p.getPropertyType() != null
                && Number.class.isAssignableFrom(p.getPropertyType()) && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() instanceof Number) {
            // a number field of the form holds no null: set to null it reads its default (0), as the host's number property does
            value = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue();
        }
        data.set(name, resolve(p, value));
        changed = true;
    }

    private static Object resolve(IDataEntityProperty p, Object value) {
        if (p instanceof kd.bos.entity.property.BasedataProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)
                && (value instanceof Number || value instanceof String) && !"0".equals(value.toString()) && !value.toString().isEmpty()) {
            DynamicObject ref = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(value, ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
            value = ref == null ? value : ref;
        } else if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            // references set by ids (or records): rows whose fbasedataid is the stored record
            DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(p.getName()), null);
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", id instanceof DynamicObject ? id
                        : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId()));
                row.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            }
            value = rows;
        } else if (p != null && p.getPropertyType() != null && kd.bos.dataentity.entity.ILocaleString.class.isAssignableFrom(p.getPropertyType()) && value instanceof String) {
            // text set on a multi-language field is its text in the current language
            value = new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        } else if (p != null && p.getPropertyType() == String.class && value != null && !(value instanceof String) && !(value instanceof kd.bos.dataentity.entity.ILocaleString)) {
            value = String.valueOf(value);
        }
        return value;
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject r = rowOf(name, row);
        if (r == null) {
            setValue(name, value);
        } else {
            r.set(name, resolve(r.getDynamicObjectType().getProperty(name), value));
            changed = true;
        }
    }

    public void setItemValueByID(String name, Object id, int row) {
        setValue(name, id, row);
    }

    public void setItemValueByNumber(String name, String number, int row) {
        setValue(name, number, row);
    }

    /** The entry row of that index holding (else declaring) the field; null when no entry has that row. */
    protected DynamicObject rowOf(String name, int row) {
        DynamicObject first = null;
        DynamicObject declaring = null;
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection && row >= 0 && row < ((DynamicObjectCollection) v).size()) {
                DynamicObject r = ((DynamicObjectCollection) v).get(row);
                if (r.getValues().containsKey(name)) {
                    return r;
                }
                declaring = declaring == null && r.getDynamicObjectType().getProperty(name) != null ? r : declaring;
                first = first == null ? r : first;
            }
        }
        return declaring != null ? declaring : first;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the same record as
     * getDataEntity(). The host uses the flag to decide whether the entry rows are loaded into the
     * returned record.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.getProperty(name);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        changed = true;
        seq(entry);
        if (!batch) {
            added(entry, at);
        }
        return at;
    }

    /** Set while rows are added in a batch: the listeners hear the batch once, with no row (-1). */
    private boolean batch;

    /** The model's own change listeners hear the row added (-1: rows added in a batch). */
    private void added(String entry, int row) {
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs added = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this, entryProp(entry), row);
        new ArrayList<>(listeners).forEach(l -> l.afterAddRow(added));
    }

    /** The entry's property as the form declares it (else one of the entry's rows' type). */
    private kd.bos.entity.property.EntryProp entryProp(String entry) {
        IDataEntityProperty p = type.getProperty(entry);
        return p instanceof kd.bos.entity.property.EntryProp ? (kd.bos.entity.property.EntryProp) p
                : new kd.bos.entity.property.EntryProp(entry, getEntryEntity(entry).getDynamicObjectType());
    }

    /** The model's own change listeners hear the rows about to be deleted; answers whether they may go (none cancelled or threw). */
    private boolean mayDelete(String entry, int[] rows) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs deleting = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(this, entryProp(entry), rows);
        new ArrayList<>(listeners).forEach(l -> l.beforeDeleteRow(deleting));
        return !deleting.isCancel();
    }

    /** The rows' "seq" (when the entry holds or declares it): each row's position + 1, as the host numbers them. */
    private void seq(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        boolean numbered = rows.getDynamicObjectType().getProperty("seq") != null || rows.stream().anyMatch(r -> r.getValues().containsKey("seq"));
        for (int i = 0; numbered && i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public int createNewEntryRow(String entry, int row, DynamicObject rowData) {
        int at = insertEntryRow(entry, row);
        getEntryEntity(entry).set(at, rowData);
        seq(entry);
        return at;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        return batchInsertEntryRow(entry, getEntryRowCount(entry) - 1, count);
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entry, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                getEntryEntity(entry).get(rows[i]).set(e.getKey(), e.getValue());
            }
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entry, DynamicObject rowData, int count) {
        int[] rows = batchCreateNewEntryRow(entry, count);
        for (int row : rows) {
            getEntryEntity(entry).get(row).getValues().putAll(rowData.getValues());
        }
        seq(entry);
        return rows;
    }

    public int[] batchInsertEntryRow(String entry, int row, int count) {
        int[] rows = new int[count];
        boolean outer = batch;
        batch = true;
        try {
            for (int i = 0; i < count; i++) {
                rows[i] = insertEntryRow(entry, row + 1 + i);
            }
        } finally {
            batch = outer;
        }
        if (!outer && count > 0) {
            added(entry, -1);
        }
        return rows;
    }

    public int[] appendEntryRow(String entry, int row, int count) {
        return batchInsertEntryRow(entry, row, count);
    }

    public void moveEntryRowUp(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row > 0 && row < rows.size()) {
            rows.add(row - 1, rows.remove(row));
            seq(entry);
        }
    }

    public void moveEntryRowDown(String entry, int row) {
        moveEntryRowUp(entry, row + 1);
    }

    public String getChangeDesc() {
        return changed ? data.toString() : "";
    }

    public void deleteEntryRow(String entry, int row) {
        if (mayDelete(entry, new int[] {row})) {
            removeEntryRow(entry, row);
        }
    }

    private void removeEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            changed = true;
            seq(entry);
        }
    }

    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        if (sorted.length > 0 && mayDelete(entry, sorted)) {
            for (int r = sorted.length - 1; r >= 0; r--) {
                removeEntryRow(entry, sorted[r]);
            }
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        changed = true;
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = focus.get(entry);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        focus.put(entry, row);
    }

    /**
     * The body is empty in this stub, so no entry rows are ever dropped. The host removes entry
     * rows that hold no data.
     */
    public void clearNoDataRow() {
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitialized() {
        return !initializing;
    }

    public void updateCache() {
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        changed = false;
    }

    /** Reads the stored record of the model's entity with the given id, as the host does when a form opens a stored record. */
    public void load(Object pk) {
        DynamicObject found = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (found == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        data = found;
        changed = false;
    }

    public DynamicObject loadReferenceData(MainEntityType type, Object pk) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }
}
