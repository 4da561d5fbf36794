/*
 * Memoizes database lookups for the length of one member import. Each public method builds a key
 * from its arguments and passes a loader to get, which runs the query once per key and stores the
 * result in the thread's import context cache. Outside an import, when no context is set, every
 * call queries afresh.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lookups that do not change during an import, kept in the import context after the first query.
 */
public class BatchImportReadOnlyCache {

    private BatchImportReadOnlyCache() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String key, Supplier<T> loader) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        if (context == null) {
            return loader.get();
        }
        Map<String, Object> cache = context.getCache();
        // Uses containsKey rather than a null check, so a lookup that found nothing is stored as
        // null and not queried again.
        if (!cache.containsKey(key)) {
            cache.put(key, loader.get());
        }
        // The unchecked cast relies on each key prefix being used with one result type; a clash
        // would surface as ClassCastException at the caller.
        return (T) cache.get(key);
    }

    public static DynamicObject getPermClass(String permNumber, long modelId) {
        // Keys join a prefix and the arguments with '|'. Example: model 5 and number P1 give
        // permclass|5|P1. The prefix keeps lookups with equal arguments apart.
        return get("permclass|" + modelId + '|' + permNumber, () -> BusinessDataServiceHelper.loadSingle("bcm_permissionclass", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", permNumber)}));
    }

    public static DynamicObject getEnumItem(String enumName, long dimId) {
        return get("enumitem|" + dimId + '|' + enumName, () -> BusinessDataServiceHelper.loadSingle("bcm_enumitem", "id,name,datatype",
                new QFilter[]{new QFilter("dimension", "=", dimId), new QFilter("name", "=", enumName)}));
    }

    /** Enum items of the dimension with their data types. */
    public static List<DynamicObject> getEnumDatatype(long dimId) {
        // Arrays.asList returns a fixed-size list backed by the loaded array, and every caller in
        // the import receives this same instance.
        return get("enumdatatype|" + dimId, () -> Arrays.asList(BusinessDataServiceHelper.load("bcm_enumitem", "id,name,datatype",
                new QFilter[]{new QFilter("dimension", "=", dimId)})));
    }

    /** Children of a parent in an extended dimension, with their data types and mapped fields. */
    public static List<DynamicObject> getDatatype(long dimId, String parentNum) {
        return get("datatype|" + dimId + '|' + parentNum, () -> Arrays.asList(BusinessDataServiceHelper.load("bcm_structofextend",
                "id,number,datatype,fieldmapped,enumitem.id,enumitem.datatype",
                new QFilter[]{new QFilter("dimension", "=", dimId), new QFilter("parent.number", "=", parentNum)})));
    }
}
