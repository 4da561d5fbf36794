// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.olap.dataSources.OlapStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.orm.impl.ORMImpl;

/**
 * The launcher's data file, standing in for the host's database: the in-memory store is loaded from it before a run
 * and written back after. Records by entity name; a reference is a nested object (its entity under "_entity"; the
 * stored record of that entity and id when there is one) or a bare id; a list of objects (or an empty list) is entry
 * rows; dates are "yyyy-MM-dd HH:mm:ss"; a multi-language text is {"_locale": text}. Fields met in the file become the
 * entity's fields, typed by their values; a "_fields" section declares fields by entity instead, with the kinds of the
 * form step field: (e.g. {"bcm_entitymembertree": {"level": "int", "model": "bcm_model"}}); a record's reference written as a bare id
 * is declared there. An "_olap" section holds the
 * OLAP cubes' cells by cube name, each cell its members by dimension and its measures (e.g. "FMONEY": 12.5). A
 * "_services" section holds other apps' answers by "<cloud>/<app>/<service>/<method>" (DispatchServiceHelper). A
 * "_keys" section holds the primary-key columns by table that DDL run through DB.execute declared. A "_tables" section
 * names other names of an entity's records, as the host's metadata ties a second entity or a table to the same records
 * (e.g. {"bcm_bizruleentityconfig": "bcm_bizruleentity", "t_bcm_structofchangetype": "bcm_changetypemembertree"}). A "_search" section
 * holds the search server's indexes and their documents by id (SearchServer), which the audit log's search server setting then names. A
 * "_files" section holds the file service's documents by path, their content in base64.
 */
final class DataFile {
    private static final String ENTITY = "_entity";
    private static final String LOCALE = "_locale";
    private static final String FIELDS = "_fields";
    private static final String OLAP = "_olap";
    private static final String SERVICES = "_services";
    private static final String KEYS = "_keys";
    private static final String TABLES = "_tables";
    private static final String SEARCH = "_search";
    private static final String FILES = "_files";
    /** The "_fields" section of the file loaded last: field kinds by entity, as the launcher's field: step takes them. */
    private static JSONObject fields = new JSONObject(true);
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private DataFile() {
    }

    static void load(Path file) throws IOException {
        ORMImpl.tables().clear();
        kd.bos.mutex.impl.MutexFactory.clear();
        kd.bos.cache.CacheFactory.clear();
        kd.bos.entity.cache.AppCache.clearAll();
        OlapStore.load(Collections.emptyMap());
        DispatchServiceHelper.ANSWERS.clear();
        kd.bos.db.DB.primaryKeys().clear();
        ORMImpl.names().clear();
        JSONObject all = Files.exists(file) ? JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField) : new JSONObject();
        SearchServer.load((JSONObject) all.remove(SEARCH));
        if (all.containsKey(FILES)) {
            ((JSONObject) all.remove(FILES)).forEach((path, text) -> kd.bos.fileservice.FileServiceFactory.files().put(path, java.util.Base64.getDecoder().decode(String.valueOf(text))));
        }
        if (!Files.exists(file)) {
            return;
        }
        if (all.containsKey(SERVICES)) {
            DispatchServiceHelper.ANSWERS.putAll((JSONObject) all.remove(SERVICES));
        }
        if (all.containsKey(KEYS)) {
            ((JSONObject) all.remove(KEYS)).forEach((table, columns) -> {
                kd.bos.db.DB.primaryKeys().put(table, ((JSONArray) columns).toJavaList(String.class));
                kd.bos.db.DB.keyed(table);
            });
        }
        if (all.containsKey(OLAP)) {
            OlapStore.load((JSONObject) all.remove(OLAP));
        }
        if (all.containsKey(TABLES)) {
            ((JSONObject) all.remove(TABLES)).forEach((name, entity) -> ORMImpl.names().put(name.toLowerCase(java.util.Locale.ENGLISH),
                    String.valueOf(entity).toLowerCase(java.util.Locale.ENGLISH)));
        }
        fields = all.containsKey(FIELDS) ? (JSONObject) all.remove(FIELDS) : new JSONObject(true);
        ORMImpl.declared = (entry, field) -> fields.getJSONObject(entry) == null || !fields.getJSONObject(entry).containsKey(field) ? null
                : Launcher.field(field, fields.getJSONObject(entry).getString(field));
        for (String entity : fields.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            fields.getJSONObject(entity).forEach((name, kind) -> declare(type, name, String.valueOf(kind)));
        }
        for (String entity : all.keySet()) {
            List<DynamicObject> records = new ArrayList<>();
            for (Object r : all.getJSONArray(entity)) {
                records.add(record(EntityMetadataCache.getDataEntityType(entity), (JSONObject) r));
            }
            new ORMImpl().save(records.toArray(new DynamicObject[0]), false);
        }
        for (Map<Object, DynamicObject> table : ORMImpl.tables().values()) {
            for (DynamicObject o : table.values()) {
                resolve(o, 2);
            }
        }
        kd.bos.mutex.impl.MutexFactory.held(ORMImpl.tables().getOrDefault("bos_datalock", Collections.emptyMap()).values());
    }

    /**
     * A record's references (also those of its entry rows) become the stored records they name, and theirs in turn down to
     * the given depth, whatever the order of the file's sections (A.b.c reads C's fields).
     */
    private static void resolve(DynamicObject o, int depth) {
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                List<DynamicObject> stored = new ORMImpl().load(ref.getDynamicObjectType().getName(), new Object[] {ref.getPkValue()});
                if (!stored.isEmpty() && depth > 0) {
                    resolve(stored.get(0), depth - 1);
                }
                e.setValue(stored.isEmpty() ? ref : stored.get(0));
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(row -> resolve(row, depth));
            }
        }
    }

    /**
     * A field the "_fields" section (or a field: step) declares: added, or put in the place of a field of that name the entity learnt otherwise earlier
     * in the JVM (by value, or by another kind), as the host's metadata fixes a field's kind; an entry keeps its rows' type.
     */
    static void declare(DynamicObjectType type, String name, String kind) {
        DynamicProperty declared = Launcher.field(name, kind);
        DynamicProperty held = type.getProperty(name);
        if (held == null) {
            type.addProperty(declared);
        } else if (!(held instanceof kd.bos.entity.property.EntryProp) && (held.getClass() != declared.getClass()
                || held.getPropertyType() != declared.getPropertyType() || !java.util.Objects.equals(held.getDefaultValue(), declared.getDefaultValue())
                || held instanceof BasedataProp && !java.util.Objects.equals(((BasedataProp) held).getBaseEntityId(), ((BasedataProp) declared).getBaseEntityId()))) {
            declared.setOrdinal(held.getOrdinal());
            declared.setParent(type);
            type.getProperties().set(type.getProperties().indexOf(held), declared);
        }
    }

    static DynamicObject record(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!ENTITY.equals(e.getKey())) {
                o.set(e.getKey(), value(type, e.getKey(), e.getValue()));
            }
        }
        return o;
    }

    private static Object value(DynamicObjectType type, String name, Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey(LOCALE)) {
            if (type.getProperty(name) == null) {
                type.addProperty(new DynamicLocaleProperty(name, null));
            }
            return new OrmLocaleValue(((JSONObject) v).getString(LOCALE));
        }
        if (v instanceof String && type.getProperty(name) instanceof DynamicLocaleProperty) {
            return new OrmLocaleValue((String) v);
        }
        if (v instanceof JSONObject) {
            String ref = ((JSONObject) v).getString(ENTITY);
            ref = ref == null ? name : ref;
            if (type.getProperty(name) == null) {
                BasedataProp p = new BasedataProp();
                p.setName(name);
                p.setBaseEntityId(ref);
                type.addProperty(p);
            }
            return record(EntityMetadataCache.getDataEntityType(ref), (JSONObject) v);
        }
        if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
            if (type.getProperty(name) == null) {
                type.addProperty(new kd.bos.entity.property.EntryProp(name, new DynamicObjectType(name)));
            }
            DynamicObjectType item = type.getProperty(name) instanceof kd.bos.entity.property.EntryProp
                    ? ((kd.bos.entity.property.EntryProp) type.getProperty(name)).getItemType() : new DynamicObjectType(name);
            // "_fields" of "<entity>.<entry>" declare the entry rows' fields too
            JSONObject declared = fields.getJSONObject(type.getName() + "." + name);
            if (declared != null) {
                declared.forEach((f, kind) -> declare(item, f, String.valueOf(kind)));
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(item, null);
            for (Object r : (JSONArray) v) {
                rows.add(record(rows.getDynamicObjectType(), (JSONObject) r));
            }
            return rows;
        }
        Class<?> declared = type.getProperty(name) == null ? null : type.getProperty(name).getPropertyType();
        if (v instanceof Number && (declared == Integer.class || declared == int.class)) {
            return ((Number) v).intValue();
        } else if (v instanceof Number && declared == java.math.BigDecimal.class) {
            return new java.math.BigDecimal(v.toString());
        }
        v = v instanceof Integer ? Long.valueOf((Integer) v) : v;
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
            try {
                v = new SimpleDateFormat(DATE).parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (v != null && type.getProperty(name) == null) {
            type.addProperty(new ORMImpl.ValueProperty(name, v));
        }
        return v;
    }

    static void write(Path file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        JSONObject declared = JSON.parseObject(fields.toJSONString(), Feature.OrderedField);
        all.put(FIELDS, declared);
        for (Map<Object, DynamicObject> table : ORMImpl.tables().values()) {
            List<Object> rows = new ArrayList<>();
            synchronized (table) {
                for (DynamicObject o : table.values()) {
                    rows.add(json(o, false));
                    // a record's reference written as a bare id is declared, so the next run reads it as its record
                    DynamicObjectType type = o.getDynamicObjectType();
                    o.getValues().forEach((k, x) -> {
                        if (type instanceof kd.bos.entity.MainEntityType && ORMImpl.bareId(x) && type.getProperty(k) instanceof BasedataProp
                                && !(type.getProperty(k) instanceof kd.bos.entity.property.MulBasedataProp)) {
                            declared.computeIfAbsent(type.getName(), n -> new JSONObject(true));
                            declared.getJSONObject(type.getName()).putIfAbsent(k, ((BasedataProp) type.getProperty(k)).getBaseEntityId());
                        }
                    });
                }
            }
            if (!rows.isEmpty()) {
                all.put(table.values().iterator().next().getDynamicObjectType().getName(), rows);
            }
        }
        if (declared.isEmpty()) {
            all.remove(FIELDS);
        }
        if (!DispatchServiceHelper.ANSWERS.isEmpty()) {
            all.put(SERVICES, DispatchServiceHelper.ANSWERS);
        }
        if (!ORMImpl.names().isEmpty()) {
            all.put(TABLES, ORMImpl.names());
        }
        if (!kd.bos.db.DB.primaryKeys().isEmpty()) {
            all.put(KEYS, kd.bos.db.DB.primaryKeys());
        }
        Map<String, Object> cubes = new LinkedHashMap<>(OlapStore.cells());
        for (String cube : OlapStore.withoutDynamic()) {
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("dynamic", false);
            settings.put("cells", cubes.getOrDefault(cube, Collections.emptyList()));
            cubes.put(cube, settings);
        }
        if (!cubes.isEmpty()) {
            all.put(OLAP, cubes);
        }
        if (SearchServer.indexes() != null) {
            all.put(SEARCH, SearchServer.indexes());
        }
        Map<String, String> files = new java.util.TreeMap<>();
        kd.bos.fileservice.FileServiceFactory.files().forEach((path, content) -> files.put(path, java.util.Base64.getEncoder().encodeToString(content)));
        if (!files.isEmpty()) {
            all.put(FILES, files);
        }
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, JSON.toJSONString(all, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static Object json(Object v, boolean reference) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (reference) {
                m.put(ENTITY, ((DynamicObject) v).getDynamicObjectType().getName());
            }
            DynamicObjectType type = ((DynamicObject) v).getDynamicObjectType();
            ((DynamicObject) v).getValues().forEach((k, x) -> {
                boolean id = !(type instanceof kd.bos.entity.MainEntityType) && type.getProperty(k) instanceof BasedataProp && !(type.getProperty(k) instanceof kd.bos.entity.property.MulBasedataProp)
                        && ORMImpl.bareId(x);
                // a reference field of an entry row holding a bare id is written as the reference it is
                m.put(k, id ? json(new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) type.getProperty(k)).getBaseEntityId()), x), true) : json(x, true));
            });
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                rows.add(json(r, false));
            }
            return rows;
        }
        return v instanceof ILocaleString ? Collections.singletonMap(LOCALE, ((ILocaleString) v).getLocaleValue()) : v instanceof Date ? new SimpleDateFormat(DATE).format((Date) v) : v;
    }
}
