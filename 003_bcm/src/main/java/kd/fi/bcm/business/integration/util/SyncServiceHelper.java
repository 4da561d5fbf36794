/*
 * Static wrappers that forward each call, by method name, to ISCDataCopyService of app iscb in
 * cloud isc through DispatchServiceHelper. None of them adds logic, so parameters and return
 * values pass through unchanged. The class cannot be instantiated.
 */
package kd.fi.bcm.business.integration.util;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 来源系统数据同步到中间库（DS），由集成云的数据复制服务执行。
 */
public class SyncServiceHelper {

    private SyncServiceHelper() {
    }

    /**
     * Only the List type is checked at runtime; the element types are not, so a wrong element
     * shape fails later, where an element is used.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> copyToDsAsync(Map<String, Object> syncParam) {
        return (List<Map<String, Object>>) invoke("copyToDsAsync", syncParam);
    }

    public static Object getEASBDCopySchemes() {
        return invoke("getEASBDCopySchemes");
    }

    public static void syncToDs(Map<String, Object> syncParam) {
        invoke("syncToDs", syncParam);
    }

    public static void syncPreset2Ds(Map<String, Object> syncParam) {
        invoke("syncPreset2Ds", syncParam);
    }

    /**
     * Varargs: a method called with no parameters, such as getEASBDCopySchemes, sends an empty
     * array.
     */
    private static Object invoke(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", method, params);
    }
}
