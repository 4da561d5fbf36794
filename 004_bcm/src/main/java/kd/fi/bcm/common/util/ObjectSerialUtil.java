/*
 * Turns objects into text and back in three ways: Java serialization carried as Base64, JSON
 * through fastjson, and GZIP-compressed UTF-8 text as Base64 behind the ISupportGZip.MAGIC_FLAG
 * prefix. A collection of DynamicObject is serialized twice, first each object and then the list
 * of their texts. Every IOException and every missing class is rethrown as a KDException with a
 * system error code.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 对象序列化工具：Java 序列化为 Base64 文本、JSON 转换与 GZIP 压缩
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /**
     * Java 序列化后转为 Base64 文本
     */
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its block buffer, so bos is read only after the
        // try; reading it inside could miss the tail.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    /**
     * toByteSerialized 的逆过程，空文本返回 null
     */
    public static <T> T deSerializedBytes(String serial) {
        return readObject(serial, false);
    }

    /**
     * 同 deSerializedBytes，但忽略类版本号(serialVersionUID)不一致
     */
    public static Object deSerializedBytesAdjust(String serial) {
        return readObject(serial, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T readObject(String serial, boolean ignoreVersion) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        // Base64 decoding happens outside the try, so malformed text throws
        // IllegalArgumentException directly rather than KDException.
        InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(serial));
        try (ObjectInputStream ois = ignoreVersion ? new LocalClassInputStream(in) : new ObjectInputStream(in)) {
            // The cast is unchecked; a caller that expects the wrong type gets a
            // ClassCastException only where it uses the result.
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 以本地类的描述代替流中的描述，类已变更版本号时仍可读取
     */
    private static class LocalClassInputStream extends ObjectInputStream {
        LocalClassInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            // The stream's descriptor is read first to learn the class name. Returning the local
            // descriptor makes the version check compare the class with itself.
            ObjectStreamClass desc = super.readClassDescriptor();
            try {
                ObjectStreamClass local = ObjectStreamClass.lookup(Class.forName(desc.getName(), false,
                        Thread.currentThread().getContextClassLoader()));
                // lookup returns null for a class that is not serializable. In that case, and when
                // the class cannot be found, the stream's own descriptor is kept and normal
                // resolution decides.
                return local == null ? desc : local;
            } catch (ClassNotFoundException e) {
                return desc;
            }
        }
    }

    public static String toSerializedToDynaObj(DynamicObject obj) {
        return toByteSerialized(obj);
    }

    /**
     * 逐个序列化集合中的对象，再序列化这些文本组成的列表
     */
    public static String toSerializedToDynaObj(DynamicObjectCollection objs) {
        // An empty collection still yields a serialized empty list, not null.
        ArrayList<String> serials = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            serials.add(toSerializedToDynaObj(obj));
        }
        // Reading this form back takes deSerializedBytes into a list of strings and then a second
        // deserialization of each element; deSerializedToDynaObj reads only the single-object
        // form.
        return toByteSerialized(serials);
    }

    /**
     * 还原 entityName 实体的一个数据包
     */
    public static DynamicObject deSerializedToDynaObj(String entityName, String serial) {
        return deSerializedBytes(serial);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> T parseObject(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }

    /**
     * GZIP 压缩后 Base64，并加上 {@link ISupportGZip#MAGIC_FLAG} 前缀
     */
    public static String compress4GZip(String str) {
        // Null stays null, while an empty string still compresses to the prefix plus a short GZIP
        // header.
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the trailer, so the bytes are taken only after the
        // try block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return ISupportGZip.MAGIC_FLAG + Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    /**
     * compress4GZip 的逆过程；没有前缀的文本原样返回
     */
    public static String uncompress4GZip(String str) {
        if (str == null || !str.startsWith(ISupportGZip.MAGIC_FLAG)) {
            return str;
        }
        return uncompress(str.substring(ISupportGZip.MAGIC_FLAG.length()));
    }

    /**
     * 解压 Base64 编码的 GZIP 数据（可带前缀）
     */
    public static String uncompress(String compressedStr) {
        if (compressedStr == null || compressedStr.isEmpty()) {
            return compressedStr;
        }
        // Unlike in uncompress4GZip, the prefix is optional here. Unprefixed text is treated as
        // raw Base64 GZIP data and fails if it is anything else.
        if (compressedStr.startsWith(ISupportGZip.MAGIC_FLAG)) {
            compressedStr = compressedStr.substring(ISupportGZip.MAGIC_FLAG.length());
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressedStr)))) {
            byte[] buffer = new byte[4096];
            int n;
            // Copies the data in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            while ((n = gzip.read(buffer)) >= 0) {
                bos.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
