/*
 * Fastjson field serializer that writes a value as a JSON long, with null written as 0. It hands
 * the boxed result to serializer.write instead of writing to the output directly.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import kd.fi.bcm.common.util.LongUtil;

public class CustomLong2ConvertSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        long val = 0;
        if(object!=null)
        {
            // A primitive long field arrives boxed as Long, so a direct cast is enough.
            if(fieldType.equals(Long.TYPE)){
                val = (Long)object;
            }
            else{
                val = LongUtil.toLong(object);
            }
        }
        serializer.write(val);
    }
}
