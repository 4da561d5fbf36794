package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversion that gives null instead of throwing on bad input.
 */
public class SilentJSONUtils {

    private SilentJSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
