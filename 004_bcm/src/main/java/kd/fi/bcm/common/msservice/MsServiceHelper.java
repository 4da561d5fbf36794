/*
 * Calls business services through the platform dispatch layer and turns their results into
 * objects. Most helpers go through the private invokeBizService. It fixes the cloud to "fi" and
 * the app to "bcm_calcnode", and passes string arguments such as a JSON context.
 * invokeBizServiceByGivenClassPath instead looks up a DispatchService for any app and wraps the
 * call in a trace span. JSON results are parsed by castJson2Object.
 */
package kd.fi.bcm.common.msservice;

import java.io.IOException;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.msservice.param.ConvertParam;

public class MsServiceHelper {

    /**
     * The cast to T is unchecked. A result of another type only fails with ClassCastException
     * where the caller assigns it.
     */
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

    private static String invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode", serviceName, methodName, params);
    }

    public static <T> T invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath,
                                                         String serviceName, String methodName,
                                                         Object... paras) {
        // The span is named appId.serviceName plus the method name. Try-with-resources closes it
        // even when invoke throws.
        try (TraceSpan traceSpan = Tracer.create(appId + "." + serviceName, methodName)) {

            DispatchService service = serviceLookup(appId);

            return (T) service.invoke(clazzPath, serviceName, methodName, paras);
        }
    }

    private static DispatchService serviceLookup(String appId) {
        DispatchService service = null;
        // The given app id is first mapped to its service app id, and the lookup uses the mapped
        // id.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
        return service;

    }

    public static List<String> invokeConvertService(ConvertParam param){
        // The parameter travels as the JSON text from ConvertParam.toString. The reply is JSON
        // that is parsed as a raw List.
        String zipId = invokeBizService("ConvertService", "convert", param.toString());
        return castJson2Object(zipId, List.class);
    }

    public static void invokeMcDataCollectService(String ctx) {
        invokeBizService("McDataCollectMsService", "mcDataCollect", ctx);
    }

    public static void invokeMcCalculateService(String ctx) {
        invokeBizService("McCalculateMsService", "mcCalculate", ctx);

    }

    public static String invokeMcConvertService(String ctx) {
        return invokeBizService("McConvertMsService", "mcConvert", ctx);

    }

    public static void invokeCslService(String ctx, String orgNode) {
        invokeBizService("CslService", "cslCalculate", ctx, orgNode);
    }

    public static void invokeInvalidateOutlineCache(String processId) {
        // Sends the invalidation to the CslService. invalidateAllCurrOutlineCache below calls
        // GlobalCacheServiceHelper directly instead.
        invokeBizService("CslService", "invalidateAllCurrOutlineCache", processId);
    }

    private static <T> T castJson2Object(String json, Class<T> clazz) {
        try {
            return JSONUtils.cast(json, clazz);
        } catch (IOException e) {
            // The error message is filled in order with the JSON text, the target class name and
            // the parse error text.
            throw new KDBizException(
                    new ErrorCode("fi.bcm.msJsonCastErr", "parse Json %s to %s fail,cause:%s"),
                    json,
                    clazz.getName(),
                    e.getMessage());
        }
    }

    public static void invalidateAllCurrOutlineCache(String processId) {
        GlobalCacheServiceHelper.invalidateAllCurrentCache(processId);
    }
}
