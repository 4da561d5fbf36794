/*
 * Calls the queryrpt method of a fresh instance of a class resolved by name at run time. The
 * Base64 input is deserialized to a map and handed to that method, and the method's result is
 * serialized back to Base64. Empty input or a null result yields an empty string.
 */
package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ReportToVoucherServiceHelper {

    private static final String CLASSS_PATH="kd.fi.bcm.formplugin.util.ReportToVoucherUtil";
    private static final String METHOD_NAME="queryrpt";

    public static String query(String json){
        String returnjson = "";
        if (!StringUtils.isEmpty(json)){
            try{
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(json);
                Object result = null;
                Class<?> clazz = Class.forName(CLASSS_PATH);
                Object obj = clazz.newInstance();
                Method method = clazz.getMethod(METHOD_NAME,Map.class);
                result = method.invoke(obj, map);
                returnjson = (result == null)?"":SerializationUtils.serializeToBase64(result);
            }catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | NoSuchMethodException | RuntimeException e  ){
                throw new KDBizException(ThrowableHelper.toString(e));
            }catch (InvocationTargetException e){
                // When the invoked method throws a KDBizException, only its message is rethrown,
                // so callers see the business message rather than the reflection wrapper. Other
                // failures, including a failed cast of the deserialized object, become a
                // KDBizException with ThrowableHelper's text.
                if (e.getTargetException() instanceof KDBizException){
                    throw new KDBizException(e.getTargetException().getMessage());
                }
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        return returnjson;
    }
}
