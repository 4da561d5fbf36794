/*
 * Converts between objects and JSON with Jackson. One shared ObjectMapper serves every call that
 * has no date format, and a new mapper is built per call when a format is given. Every mapper
 * ignores unknown properties and reads untyped integers as Long. Each IOException is rethrown as a
 * KDException with a system error code.
 */
package kd.fi.bcm.common.json;

import java.io.IOException;
import java.text.DateFormat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 基于 jackson 的 JSON 转换，未知字段忽略
 */
public class JacksonUtils {

    /**
     * Built once and shared. setDateFormat is applied only to freshly built mappers, so the
     * date-format overloads never change this one.
     */
    private static final ObjectMapper MAPPER = newMapper(null);

    private JacksonUtils() {
    }

    private static ObjectMapper newMapper(DateFormat dateFormat) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Ids come back as Long: callers read untyped numbers as Long (a Tuple's p2, List<Long> of template ids).
        mapper.configure(DeserializationFeature.USE_LONG_FOR_INTS, true);
        if (dateFormat != null) {
            mapper.setDateFormat(dateFormat);
        }
        return mapper;
    }

    public static String toJson(Object obj) {
        return toJson(MAPPER, obj);
    }

    /**
     * 日期按 dateFormat 输出
     */
    public static String toJson(Object obj, DateFormat dateFormat) {
        // Building a new mapper for each call keeps the date format out of the shared MAPPER, at
        // the cost of a new mapper every time.
        return toJson(newMapper(dateFormat), obj);
    }

    private static String toJson(ObjectMapper mapper, Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, clazz, null);
    }

    /**
     * 日期按 dateFormat 解析
     */
    public static <T> T fromJson(String json, Class<T> clazz, DateFormat dateFormat) {
        // Null text returns null without reaching Jackson; toJson has no such check and passes
        // null on to Jackson.
        if (json == null) {
            return null;
        }
        try {
            // MAPPER is reused only when no date format is given.
            return (dateFormat == null ? MAPPER : newMapper(dateFormat)).readValue(json, clazz);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * A TypeReference keeps generic element types, such as List<Long>, that a Class argument would
     * lose.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
