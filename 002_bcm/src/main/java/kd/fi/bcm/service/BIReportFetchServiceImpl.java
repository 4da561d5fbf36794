/*
 * Loads a helper class by name at run time, creates it through its no-argument constructor and
 * calls its query method with the given map, returning whatever map that method produces. Loading,
 * lookup and instantiation failures, and any unchecked exception, are turned into a KDBizException
 * whose message ThrowableHelper builds from the exception.
 */
package kd.fi.bcm.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.ThrowableHelper;

// 集成取数实现
public class BIReportFetchServiceImpl implements BIReportFetchService {

    /**
     * 类路径
     */
    private static final String CLASSS_PATH = "kd.fi.bcm.formplugin.intergration.bifetch.BIReportFetchMsServiceHelper";
    /**
     * 执行的方法名
     */
    private static final String METHOD_NAME = "query";


    /**
     * 根据反射调用 查询取数结果
     */
    public Map<String,Object> execute(Map<String, Object> json) {
        Map<String, Object> result = null;
        // The cast of the returned value is unchecked for its generic types, but a result that is
        // not a Map at all raises ClassCastException, which the RuntimeException branch below
        // wraps.
        try {
            // 传参
            Map<String, Object> map = json;
            // 加载传入的类路径
            Class<?> clazz = Class.forName(CLASSS_PATH);
            // 实例化
            Object obj = clazz.newInstance();
            // 加载指定方法
            Method method = clazz.getMethod(METHOD_NAME, Map.class);

            // 执行的有返回值
            result = (Map<String, Object>) method.invoke(obj, map);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | RuntimeException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } catch (InvocationTargetException e) {
            // An InvocationTargetException is rethrown as KDBizException, whatever its target is.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        // This is null when the invoked query returned null.
        return result;
    }

}
