/*
 * Validates a reference column of an import row. It reads the number from the row's nested object
 * and appends a localized error to the row's logs when the number is empty or not in the given
 * map. Otherwise it runs the caller's check and hands back the object found.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.util.StringUtils;

/**
 * Checks of referenced members in import rows.
 */
public class BatchImportHelper {

    private BatchImportHelper() {
    }

    /**
     * Finds the object whose number the row gives under key; logs a message and gives null when
     * the number is empty or unknown, else runs check on the object and returns it.
     */
    public static DynamicObject doCheckNumberThenGet(List<ImportLogger.ImportLog> rowLogs, JSONObject data, String key, String name,
            Map<String, DynamicObject> dynamicObjectMap, Consumer<DynamicObject> check) {
        Object value = data.get(key);
        // Only a map value counts; a plain string or any other value under the key is treated as
        // empty. Example: {"number":"E01"} yields E01, while "E01" yields null.
        String number = value instanceof Map ? (String) ((Map<?, ?>) value).get("number") : null;
        if (StringUtils.isEmpty(number)) {
            rowLogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%s不能为空。", "BatchImportHelper_0", "fi-bcm-formplugin"), name)));
            return null;
        }
        // A null map makes every number unknown, so the row is logged as referring to a missing
        // object.
        DynamicObject dynamicObject = dynamicObjectMap == null ? null : dynamicObjectMap.get(number);
        if (dynamicObject == null) {
            rowLogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%1$s【%2$s】不存在。", "BatchImportHelper_1", "fi-bcm-formplugin"), name, number)));
            return null;
        }
        // check runs only on a found object, and anything it throws reaches the caller before the
        // return.
        check.accept(dynamicObject);
        return dynamicObject;
    }
}
