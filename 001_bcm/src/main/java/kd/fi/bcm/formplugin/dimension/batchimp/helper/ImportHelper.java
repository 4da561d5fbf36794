/*
 * Static readers for member import: the operation type from the import options, and row properties
 * reached by a dotted path that may pass through JSON strings. It also parses booleans loosely,
 * tests whether row data is a shared storage member, and reads a reference id whether it is stored
 * raw or as a loaded object.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Reads import rows and import options.
 */
public class ImportHelper {

    private ImportHelper() {
    }

    public static ImportOperateType getImportType(ImportContext ctx) {
        // A null context or a missing option passes null to ImportOperateType.of.
        Object type = ctx == null ? null : ctx.getOption().get("importtype");
        return ImportOperateType.of(type == null ? null : type.toString());
    }

    /**
     * Value of a row property; a dotted path such as "model.number" walks into nested objects.
     * A missing value gives "".
     */
    @SuppressWarnings("unchecked")
    public static <T> T getImportBillProp(ImportBillData bill, String prop) {
        Object value = bill.getData();
        // Each segment first turns a JSON object string into a map, then steps into it; any
        // non-map value ends the walk as null. Example: "model.number" on
        // {"model":"{\"number\":\"M1\"}"} parses the string and gives M1.
        for (String key : prop.split("\\.")) {
            if (value instanceof String && ((String) value).startsWith("{")) {
                value = SilentJSONUtils.cast((String) value, Map.class);
            }
            value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        }
        // A missing value becomes the empty string whatever T the caller asked for.
        return (T) (value == null ? "" : value);
    }

    public static boolean getImportBillBooleanProp(ImportBillData bill, String prop) {
        Object value = getImportBillProp(bill, prop);
        // True for Boolean true, any casing of "true", or "1". A missing value arrives as "" and
        // gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
    }

    public static String getNumber(DynamicObject dynamicObject) {
        return dynamicObject.getString("number");
    }

    public static boolean isShareType(Map<String, Object> data) {
        // The stored value is turned into text with String.valueOf before it is compared with the
        // SHARE index; a null map gives false.
        return data != null && Objects.equals(StorageTypeEnum.SHARE.index, String.valueOf(data.get("storagetype")));
    }

    /**
     * Id of a reference property held either as a raw id or as a loaded object; 0 when unset.
     */
    public static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
        Object value = dyn.get(prop);
        if (value == null) {
            return 0L;
        }
        // Example: raw 1001 gives 1001L, and a loaded object gives its id field. Text that is not
        // a number makes Long.parseLong throw NumberFormatException.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : Long.parseLong(value.toString());
    }
}
