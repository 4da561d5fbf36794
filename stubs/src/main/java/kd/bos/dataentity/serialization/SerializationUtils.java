// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    /**
     * Data entities (alone, in arrays or collections) are written as their properties by name: references nested, entries
     * as rows, dates as "yyyy-MM-dd HH:mm:ss" text, a multi-language text as {"<language>": text} in the current language.
     */
    private static Object plain(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
            ((kd.bos.dataentity.entity.DynamicObject) value).getValues().forEach((k, v) -> fields.put(k,
                    v instanceof kd.bos.dataentity.entity.ILocaleString
                            ? java.util.Collections.singletonMap(kd.bos.lang.Lang.get().name(), ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue())
                            : v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) : plain(v)));
            return fields;
        }
        java.util.Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value instanceof java.util.Collection ? (java.util.Collection<?>) value : null;
        if (items != null && items.stream().anyMatch(i -> i instanceof kd.bos.dataentity.entity.DynamicObject)) {
            List<Object> rows = new java.util.ArrayList<>();
            items.forEach(i -> rows.add(plain(i)));
            return rows;
        }
        return value;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null ? null : (List<T>) JSON.parseArray(json, type);
    }

    public static ObjectMapper getObjectMapper2() {
        return new ObjectMapper();
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Serializable> T clone(T value) {
        return org.apache.commons.lang3.SerializationUtils.clone(value);
    }
}
