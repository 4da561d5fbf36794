// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bill parameters, held in memory per form. */
public class ParameterWriter {
    static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();

    public static void saveBillParameter(String formId, Map<String, Object> params) {
        BILL_PARAMS.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()).putAll(params);
    }
}
