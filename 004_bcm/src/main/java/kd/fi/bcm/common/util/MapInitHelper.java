/*
 * Builds insertion-ordered maps from argument lists: ofMap pairs up alternating keys and values,
 * and ofCvMap makes a three-entry cell map keyed r, c and v.
 */
package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以键值对快速构建有序 Map
 */
public class MapInitHelper {

    private MapInitHelper() {
    }

    /**
     * 参数依次为 key1, value1, key2, value2 ...，个数须为偶数
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... kvs) {
        if (kvs.length % 2 != 0) {
            throw new IllegalArgumentException("key and value must be in pairs");
        }
        Map<K, V> map = new LinkedHashMap<>(kvs.length);
        for (int i = 0; i < kvs.length; i += 2) {
            // The casts are unchecked, so a wrong key or value type fails only later, when the
            // entry is read. A repeated key keeps its first position but takes the last value.
            map.put((K) kvs[i], (V) kvs[i + 1]);
        }
        return map;
    }

    /**
     * 单元格值：r 行, c 列, v 值
     */
    public static LinkedHashMap<String, Object> ofCvMap(int row, int col, Object value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(3);
        map.put("r", row);
        map.put("c", col);
        map.put("v", value);
        return map;
    }
}
