/*
 * Fastjson field serializer that writes a value as a JSON int, with null written as 0.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import kd.fi.bcm.common.util.LongUtil;

public class CustomIntConvertSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        int val = 0;
        if(object!=null)
        {
            // The value is converted by LongUtil.toLong and then narrowed by intValue, which keeps
            // only the low 32 bits, so longs outside the int range wrap around.
            val = LongUtil.toLong(object).intValue();
        }
        serializer.write(val);
    }
}
