/*
 * Sends an external formula's parameters to the microservice registered for that formula and
 * returns the reply as a map. The registered service config supplies the method name, choosing
 * between the batch and single variants. It also decides whether the call goes through an explicit
 * class path.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public final class FormulaDispatchServiceHelper {

    /**
     * 根据执行方式（批量或单个）调用外部函数配置的微服务，返回解析后的结果
     */
    public static Map<String,Object> dispatchCalculate2MService(String formulaName, String params, boolean isBatchCalc) {

        ExternalFormulaServiceConfig service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(formulaName);
        String result = "";
        String method = isBatchCalc ? service.getBatchMethod() : service.getMethod();
        // A missing method name is treated as a configuration error and raised before any remote
        // call is made.
        if(StringUtils.isEmpty(method))
            throw new KDException(String.format("%s not config invoke %s method ",service.getClazzPath(), isBatchCalc ? "batch" : ""));
        if(StringUtils.isNotEmpty(service.getClazzPath()))
            result = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(service.getCloudId(),service.getAppId(),
                service.getClazzPath(),
                service.getService(),
                method,
                new Object[]{formulaName,params});
        else
            result = (String) MsServiceHelper.invokeService(service.getCloudId(),service.getAppId(),
                service.getService(),
                method,
                new Object[]{formulaName,params});

        // The reply is expected to be a JSON object string, and its top-level keys become the keys
        // of the returned map.
        Map<String,Object> values = (Map)JSONObject.parse(result);

        return values;
    }
}
