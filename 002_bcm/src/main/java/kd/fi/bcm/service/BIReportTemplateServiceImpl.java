/*
 * Calls getTemplates on the same helper class by reflection, passing the list of model numbers,
 * and returns the map it produces; any exception becomes a KDBizException.
 */
package kd.fi.bcm.service;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 集成取数获取BI模板内容实现
 */
public class BIReportTemplateServiceImpl implements BIReportTemplateService {

    /**
     * 类路径
     */
    private static final String CLASS_PATH = "kd.fi.bcm.formplugin.intergration.bifetch.BIReportFetchMsServiceHelper";
    /**
     * 执行的方法名
     */
    private static final String METHOD = "getTemplates";


    /**
     * 根据反射调用 查询模板内容
     */
    public Map<String,Object> getTemplates(List<String> modelNumbers) {
        try {
            // 加载传入的类路径
            Class<?> clazz = Class.forName(CLASS_PATH);
            // 实例化
            Object obj = clazz.newInstance();
            // 加载指定方法
            Method method = clazz.getMethod(METHOD, List.class);
            // 执行的有返回值
            Map<String, Object> result = (Map<String, Object>) method.invoke(obj, modelNumbers);
            return result;
        } catch (Exception e) {
            // Catching Exception also covers InvocationTargetException and ClassCastException, so
            // errors raised inside the helper reach the caller only in wrapped form.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

}
