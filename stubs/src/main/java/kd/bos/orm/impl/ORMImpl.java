// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The in-memory data store behind the query, load, save and delete stand-ins. */
public class ORMImpl implements ORM {
    /**
     * Records live in these static in-memory maps, shared by every ORMImpl and kept for the whole
     * run, whereas the host platform's ORM reads and writes its database.
     */
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final CloneUtils CLONER = new CloneUtils(false, false);

    /** The tables of the store by lower-case entity name (the launcher loads and writes its data file through them). */
    public static Map<String, Map<Object, DynamicObject>> tables() {
        return STORE;
    }

    /** Other names of an entity's records (a data file's "_tables": a second entity or a table of the same records), lower case. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    public static Map<String, String> names() {
        return NAMES;
    }

    private static String key(String name) {
        String k = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
        return NAMES.getOrDefault(k, k);
    }

    private static Map<Object, DynamicObject> table(String name) {
        return STORE.computeIfAbsent(key(name), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static Object pkKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? "" : pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }

    /** Whether a value is a bare id of a record (not 0 nor empty). */
    public static boolean bareId(Object x) {
        return (x instanceof Number || x instanceof String) && !"0".equals(x.toString()) && !x.toString().isEmpty();
    }

    /** The stored record a single reference field holding a bare id names, or null. */
    private static DynamicObject named(kd.bos.dataentity.metadata.IDataEntityProperty p, Object x) {
        return bareId(x) && p instanceof kd.bos.entity.property.BasedataProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)
                ? STORE.getOrDefault(key(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()), Collections.emptyMap()).get(pkKey(x)) : null;
    }

    private static boolean emptyPk(Object pk) {
        Object k = pkKey(pk);
        return "".equals(k) || Long.valueOf(0L).equals(k);
    }

    public DynamicObjectType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getDataEntityType(entityName));
    }

    private static void assignIds(DynamicObject o) {
        if (emptyPk(o.getPkValue())) {
            Class<?> t = o.getDynamicObjectType().getPrimaryKey().getPropertyType();
            o.setPkValue(t == String.class ? ID.genStringId() : (Object) ID.genLongId());
        }
        for (Object v : new ArrayList<>(o.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    assignIds(e);
                }
            }
        }
    }

    public Object[] save(DynamicObject[] objs) {
        return save(objs, true);
    }

    /** Saves the records; unless told not to (a data file, whose references are resolved once it is loaded), a reference to them in a stored record reads them as saved now. */
    public Object[] save(DynamicObject[] objs, boolean seen) {
        Object[] pks = new Object[objs == null ? 0 : objs.length];
        Map<String, Map<Object, DynamicObject>> saved = new java.util.HashMap<>();
        for (int i = 0; i < pks.length; i++) {
            DynamicObject o = objs[i];
            assignIds(o);
            declare(o);
            o.getDataEntityState().setFromDatabase(true);
            o.getLastDirty().clear();
            DynamicObject stored = (DynamicObject) CLONER.clone(o);
            references(stored);
            DynamicObject before = table(o.getDynamicObjectType().getName()).get(pkKey(o.getPkValue()));
            // a reference the store held as a bare id, loaded as its record, is kept as that id
            stored.getValues().replaceAll((k, x) -> before != null && bareId(before.getValues().get(k)) && x instanceof DynamicObject
                    && pkKey(x).equals(pkKey(before.getValues().get(k))) ? before.getValues().get(k) : x);
            table(o.getDynamicObjectType().getName()).put(pkKey(o.getPkValue()), stored);
            saved.computeIfAbsent(key(o.getDynamicObjectType().getName()), k -> new java.util.HashMap<>()).put(pkKey(o.getPkValue()), stored);
            pks[i] = o.getPkValue();
        }
        for (Map<Object, DynamicObject> t : seen && !saved.isEmpty() ? STORE.values() : Collections.<Map<Object, DynamicObject>>emptyList()) {
            synchronized (t) {
                t.values().forEach(o -> refresh(o, saved, 2, true));
            }
        }
        return pks;
    }

    /**
     * The record with its references to saved records (also those of its entry rows, and the references' own down to the given
     * depth) replaced by copies of them as saved, as the host reads a reference from the referenced table: a stored record in place,
     * a referenced one (which loaded copies share) copied first; the record itself when nothing changed.
     */
    private static DynamicObject refresh(DynamicObject o, Map<String, Map<Object, DynamicObject>> saved, int depth, boolean own) {
        DynamicObject out = o;
        for (Map.Entry<String, Object> e : new ArrayList<>(o.getValues().entrySet())) {
            Object v = e.getValue();
            Object now = v;
            if (v instanceof DynamicObject && !emptyPk(((DynamicObject) v).getPkValue())) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = saved.getOrDefault(key(ref.getDynamicObjectType().getName()), Collections.emptyMap()).get(pkKey(ref.getPkValue()));
                now = stored == ref ? ref : stored != null ? copy(stored) : depth > 0 ? refresh(ref, saved, depth - 1, false) : ref;
            } else if (v instanceof DynamicObjectCollection && own) {
                ((DynamicObjectCollection) v).forEach(row -> refresh(row, saved, depth, true));
            }
            if (now != v) {
                out = out == o && !own ? copy(o) : out;
                out.getValues().put(e.getKey(), now);
            }
        }
        return out;
    }

    /** A field the launcher's data file declares for "<entity>.<entry>" rows (null when none). */
    public static java.util.function.BiFunction<String, String, kd.bos.dataentity.metadata.IDataEntityProperty> declared = (entry, field) -> null;

    /**
     * An entry row's declared reference saved as a bare id is kept as the stored record it names (as the data file writes it
     * and reads it back), also in rows of a record made in the run (declared by the data file only).
     */
    private static void references(DynamicObject o) {
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            for (DynamicObject row : v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : Collections.<DynamicObject>emptyList()) {
                row.getValues().replaceAll((k, x) -> {
                    kd.bos.dataentity.metadata.IDataEntityProperty p = row.getDynamicObjectType().getProperty(k) != null ? row.getDynamicObjectType().getProperty(k)
                            : declared.apply(o.getDynamicObjectType().getName() + "." + e.getKey(), k);
                    DynamicObject ref = named(p, x);
                    return ref != null ? ref : x;
                });
                references(row);
            }
        }
    }

    /**
     * The fields a saved record holds become its entity's fields, typed by their values (as a data file's do); a creator or modifier
     * set by id is the user reference the host's metadata gives every record.
     */
    private static void declare(DynamicObject o) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = o.getDynamicObjectType();
        synchronized (type) {
            o.getValues().forEach((k, v) -> {
                if (type.getProperty(k) == null && v != null && !(v instanceof DynamicObjectCollection)) {
                    boolean user = ("creator".equals(k) || "modifier".equals(k)) && v instanceof Number;
                    if (v instanceof DynamicObject || user) {
                        kd.bos.entity.property.BasedataProp p = new kd.bos.entity.property.BasedataProp();
                        p.setName(k);
                        p.setBaseEntityId(user ? "bos_user" : ((DynamicObject) v).getDynamicObjectType().getName());
                        type.addProperty(p);
                    } else {
                        type.addProperty(new ValueProperty(k, v));
                    }
                }
            });
        }
    }

    /** A field typed by a value met (a data file's or a saved record's), with the default the host's field of that type has: false, 0, "". */
    public static class ValueProperty extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
        public ValueProperty(String name, Object v) {
            super(name, v.getClass(), v instanceof Boolean ? Boolean.FALSE : v instanceof String ? "" : v instanceof Long ? (Object) 0L
                    : v instanceof Integer ? (Object) 0 : v instanceof java.math.BigDecimal ? java.math.BigDecimal.ZERO : null);
        }
    }

    public int delete(String entityName, Object[] pks) {
        int n = 0;
        Map<Object, DynamicObject> t = table(entityName);
        for (Object pk : pks == null ? new Object[0] : pks) {
            n += t.remove(pkKey(pk)) == null ? 0 : 1;
        }
        return n;
    }

    public int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : find(entityName, filters, null)) {
            pks.add(o.getPkValue());
        }
        return delete(entityName, pks.toArray());
    }

    private static boolean test(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> t = table(entityName);
        synchronized (t) {
            for (DynamicObject o : t.values()) {
                if (test(o, filters)) {
                    out.add(o);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.split(",");
            out.sort((a, b) -> {
                for (String p : parts) {
                    String[] s = p.trim().split("\\s+");
                    int c = QFilter.compare(a.get(s[0]), b.get(s[0]));
                    if (c != 0) {
                        return s.length > 1 && "desc".equalsIgnoreCase(s[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return out;
    }

    private static DynamicObject copy(DynamicObject o) {
        DynamicObject c = (DynamicObject) CLONER.clone(o);
        c.getDataEntityState().setFromDatabase(true);
        c.getLastDirty().clear();
        return c;
    }

    /**
     * A copy of a stored record as loaded: a header reference it holds as a bare id (set by id, or written so by an earlier run)
     * reads as a copy of the stored record it names, as the host reads a reference whichever run wrote it.
     */
    private static DynamicObject loaded(DynamicObject o) {
        DynamicObject c = copy(o);
        DynamicObjectType type = c.getDynamicObjectType();
        c.getValues().replaceAll((k, x) -> {
            DynamicObject ref = type instanceof kd.bos.entity.MainEntityType ? named(type.getProperty(k), x) : null;
            return ref != null ? copy(ref) : x;
        });
        return c;
    }

    /** Copies of the stored objects that pass the filters, as loaded. */
    public List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : find(entityName, filters, orderBy)) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(loaded(o));
        }
        return out;
    }

    public List<DynamicObject> load(String entityName, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> t = table(entityName);
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject o = t.get(pkKey(pk));
            if (o != null) {
                out.add(loaded(o));
            }
        }
        return out;
    }

    private static List<String[]> fields(String selectFields, DynamicObject sample) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            if (sample != null) {
                for (String k : sample.getValues().keySet()) {
                    out.add(new String[] {k, k});
                }
            }
            return out;
        }
        for (String f : items(selectFields)) {
            // "<field or expression> [as] <alias>", else the field names itself
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)(.*?\\S)\\s+(?:as\\s+)?([\\w.]+)").matcher(f.trim());
            if (!f.trim().isEmpty()) {
                out.add(m.matches() ? new String[] {m.group(1), m.group(2)} : new String[] {f.trim(), f.trim()});
            }
        }
        return out;
    }

    /** The items of a select list: split at the commas outside brackets and quotes. */
    public static List<String> items(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder item = new StringBuilder();
        for (char c : (list + ",").toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                out.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        return out;
    }

    /**
     * A select item's value on a record: a field (path), a 'text', a number, the difference or sum of two fields,
     * CONVERT(<type>, x) as text, or case when x = y then a else b end.
     */
    private static Object value(DynamicObject o, String expr) {
        String e = expr.trim();
        java.util.regex.Matcher c = java.util.regex.Pattern.compile("(?is)\\(?\\s*case\\s+when\\s+(.+?)\\s*(=|<>|!=)\\s*(.+?)\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end\\s*\\)?").matcher(e);
        java.util.regex.Matcher convert = java.util.regex.Pattern.compile("(?is)convert\\s*\\(\\s*\\w+\\s*(?:\\(\\s*\\d+\\s*\\))?\\s*,(.*)\\)").matcher(e);
        java.util.regex.Matcher two = java.util.regex.Pattern.compile("([\\w.]+)\\s*([-+])\\s*([\\w.]+)").matcher(e);
        if (c.matches()) {
            boolean same = String.valueOf(plain(value(o, c.group(1)))).equals(String.valueOf(plain(value(o, c.group(3)))));
            return value(o, same == "=".equals(c.group(2)) ? c.group(4) : c.group(5));
        } else if (convert.matches()) {
            Object v = plain(value(o, convert.group(1)));
            return v == null ? null : v.toString();
        } else if (e.matches("'.*'")) {
            return e.substring(1, e.length() - 1);
        } else if (e.matches("-?\\d+(\\.\\d+)?")) {
            return new java.math.BigDecimal(e);
        } else if (two.matches()) {
            Object a = plain(o.get(two.group(1)));
            Object b = plain(o.get(two.group(3)));
            java.math.BigDecimal x = new java.math.BigDecimal(a == null ? "0" : a.toString());
            java.math.BigDecimal y = new java.math.BigDecimal(b == null ? "0" : b.toString());
            return "-".equals(two.group(2)) ? x.subtract(y) : x.add(y);
        }
        return o.get(e);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    private static List<Map<String, Object>> rows(DynamicObject o, List<String[]> fields, boolean records, QFilter[] filters) {
        // the entries whose fields are selected; their rows are joined (one row per combination), an entry without rows giving nulls
        List<String> entries = new ArrayList<>();
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            if (dot > 0 && o.getValues().get(f[0].substring(0, dot)) instanceof DynamicObjectCollection && !entries.contains(f[0].substring(0, dot))) {
                entries.add(f[0].substring(0, dot));
            }
        }
        List<Map<String, DynamicObject>> combinations = new ArrayList<>();
        combinations.add(new java.util.HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : combinations) {
                for (DynamicObject e : ((DynamicObjectCollection) o.getValues().get(entry)).isEmpty() ? Collections.<DynamicObject>singletonList(null)
                        : (DynamicObjectCollection) o.getValues().get(entry)) {
                    Map<String, DynamicObject> more = new java.util.HashMap<>(c);
                    more.put(entry, e);
                    next.add(more);
                }
            }
            combinations = next;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, DynamicObject> c : combinations) {
            if (c.values().stream().anyMatch(java.util.Objects::nonNull)) {
                // one row per entry row that the filters match (tested as the record holding that row alone)
                DynamicObject one = new DynamicObject(o.getDynamicObjectType());
                one.getValues().putAll(o.getValues());
                c.forEach((entry, e) -> {
                    if (e != null) {
                        one.getValues().put(entry, Collections.singletonList(e));
                    }
                });
                if (!test(one, filters)) {
                    continue;
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] f : fields) {
                String entry = f[0].indexOf('.') > 0 && c.containsKey(f[0].substring(0, f[0].indexOf('.'))) ? f[0].substring(0, f[0].indexOf('.')) : null;
                boolean inEntry = entry != null;
                DynamicObject e = inEntry ? c.get(entry) : null;
                Object v = !inEntry ? value(o, f[0]) : e == null ? null : e.get(f[0].substring(entry.length() + 1));
                boolean reference = !(inEntry && e == null) && (inEntry ? e.getDynamicObjectType() : o.getDynamicObjectType()).getProperty(inEntry ? f[0].substring(entry.length() + 1) : f[0]) instanceof kd.bos.entity.property.BasedataProp
                        || !inEntry && "parent".equals(f[0]) && o.getDynamicObjectType().getProperty(f[0]) instanceof ValueProperty;
                // a multi-basedata field selected bare answers the id of the record holding it (its rows' parent id)
                if (!inEntry && v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                        && ((DynamicObjectCollection) v).get(0).getValues().containsKey("fbasedataid")) {
                    v = o.getPkValue();
                }
                row.put(f[1], v == null && (f[0].endsWith(".id") || reference) ? (Object) 0L : records && v instanceof DynamicObject ? copy((DynamicObject) v) : plain(v));
            }
            out.add(row);
        }
        return out;
    }

    private List<Map<String, Object>> queryRows(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryRows(entityName, selectFields, filters, orderBy, top, false);
    }

    private List<Map<String, Object>> queryRows(String entityName, String selectFields, QFilter[] filters, String orderBy, int top, boolean records) {
        List<DynamicObject> found = find(entityName, filters, orderBy);
        // a select made only of aggregates (count, max, min, sum) answers one row, as a database does
        java.util.regex.Pattern aggregate = java.util.regex.Pattern.compile("(?i)\\s*(count|max|min|sum)\\(\\s*([\\w.*]*)\\s*\\)\\s+(?:as\\s+)?(\\w+)\\s*");
        Map<String, Object> one = new LinkedHashMap<>();
        for (String f : (selectFields == null ? "" : selectFields).split(",")) {
            java.util.regex.Matcher m = aggregate.matcher(f);
            if (!m.matches()) {
                one = null;
                break;
            }
            String fn = m.group(1).toLowerCase(Locale.ENGLISH);
            Object v = "count".equals(fn) ? (Object) found.size() : null;
            for (DynamicObject o : "count".equals(fn) ? Collections.<DynamicObject>emptyList() : found) {
                Object x = plain(o.get(m.group(2)));
                if (x != null) {
                    v = v == null ? x : "sum".equals(fn) ? new java.math.BigDecimal(v.toString()).add(new java.math.BigDecimal(x.toString()))
                            : QFilter.compare(x, v) * ("max".equals(fn) ? 1 : -1) > 0 ? x : v;
                }
            }
            one.put(m.group(3), v);
        }
        if (one != null) {
            return Collections.singletonList(one);
        }
        List<String[]> fields = fields(selectFields, found.isEmpty() ? null : found.get(0));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject o : found) {
            for (Map<String, Object> r : rows(o, fields, records, filters)) {
                if (top >= 0 && out.size() >= top) {
                    return out;
                }
                out.add(r);
            }
        }
        return out;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top, false);
    }

    /** Rows of a list: as query's, but a reference field answers (a copy of) the referenced record, as the host's list data do. */
    public DynamicObjectCollection listQuery(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1, true);
    }

    private DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top, boolean records) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<Map<String, Object>> rows = queryRows(entityName, selectFields, filters, orderBy, top, records);
        List<String> names = new ArrayList<>();
        if (rows.isEmpty()) {
            fields(selectFields, null).forEach(f -> names.add(f[1]));
        } else {
            names.addAll(rows.get(0).keySet());
        }
        for (String n : names) {
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(n, Object.class, null));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject d = c.addNew();
            r.forEach(d::set);
        }
        return c;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = queryRows(entityName, selectFields, filters, orderBy, top);
        List<String[]> fields = fields(selectFields, null);
        String[] names = new String[fields.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
            types[i] = rows.isEmpty() ? DataType.AnyType : DataType.of(rows.get(0).get(names[i]));
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            // one value per select item, also for a field selected twice
            data.add(java.util.Arrays.stream(names).map(r::get).toArray());
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), data);
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return find(entityName, filters, null).size();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !find(entityName, filters, null).isEmpty();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        int i = 0;
        for (Row r : ds) {
            if (i++ < start) {
                continue;
            }
            if (limit >= 0 && c.size() >= limit) {
                break;
            }
            DynamicObject d = c.addNew();
            RowMeta meta = r.getRowMeta();
            for (Field f : meta.getFields()) {
                d.set(f.getName(), r.get(f.getName()));
            }
        }
        return c;
    }
}
