// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> shared = new ConcurrentHashMap<>();
    private final MemTempFileCache tempFileCache = new MemTempFileCache();

    public static CacheFactory getCommonCacheFactory() { return COMMON; }

    /**
     * Drops every cached value (the launcher does so when it loads a fresh database from a data file); the caches stay,
     * emptied, so that those who hold one read the new database.
     */
    public static void clear() {
        COMMON.locals.values().forEach(c -> ((MemCache) c).clear());
        COMMON.shared.values().forEach(c -> ((MemCache) c).clear());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return locals.computeIfAbsent(region + "/" + type, k -> new MemCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() { return getDistributeSessionlessCache(""); }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return shared.computeIfAbsent(region, k -> new SharedCache());
    }

    public TempFileCache getTempFileCache() { return tempFileCache; }

    static class MemCache implements LocalMemoryCache {
        final Map<String, Object> map = new ConcurrentHashMap<>();

        public Object get(String key) { return map.get(key); }
        public void put(String key, Object value) { if (value == null) map.remove(key); else map.put(key, value); }
        public boolean contains(String key) { return map.containsKey(key); }
        public void remove(String key) { map.remove(key); }
        public void remove(String... keys) { for (String k : keys) map.remove(k); }
        public void clear() { map.clear(); }
    }

    static class SharedCache extends MemCache implements DistributeSessionlessCache {
        public String get(String key) { Object v = map.get(key); return v == null ? null : v.toString(); }
        public void put(String key, String value) { put(key, (Object) value); }
        /**
         * This stub ignores the timeout and keeps the value until it is removed or cleared,
         * whereas the platform's distributed cache lets it expire after timeoutSeconds.
         */
        public void put(String key, String value, int timeoutSeconds) { put(key, (Object) value); }
    }

    static class MemTempFileCache implements TempFileCache, TempFileCacheDownloadable {
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final Map<String, String> names = new ConcurrentHashMap<>();

        /**
         * timeoutSeconds is ignored here as well, so a saved file stays until remove is called,
         * unlike the platform's temp file cache, which drops it after the timeout.
         */
        public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
            String id = UUID.randomUUID().toString();
            files.put(id, data);
            names.put(id, fileName);
            return "tempfile/download.do?configKey=tempfile&id=" + id;
        }
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) { return saveAsUrl(fileName, read(in), timeoutSeconds); }
        public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) { return saveAsUrl(fileName, in, timeoutSeconds); }
        /** As a host stream, it can't be read once closed. */
        public InputStream getInputStream(String url) {
            byte[] b = files.get(id(url));
            return b == null ? null : new FilterInputStream(new ByteArrayInputStream(b)) {
                private boolean closed;
                @Override public void close() { closed = true; }
                @Override public int read() throws IOException { if (closed) throw new IOException("Stream closed"); return super.read(); }
                @Override public int read(byte[] buf, int off, int len) throws IOException { if (closed) throw new IOException("Stream closed"); return super.read(buf, off, len); }
            };
        }
        public boolean exists(String url) { return files.containsKey(id(url)); }
        public void remove(String url) { files.remove(id(url)); names.remove(id(url)); }
        public Content get(String configKey, String id) {
            byte[] b = files.get(id);
            return b == null ? null : new Content(names.get(id), new ByteArrayInputStream(b));
        }

        private static String id(String url) {
            int i = url == null ? -1 : url.lastIndexOf("id=");
            return i < 0 ? String.valueOf(url) : url.substring(i + 3);
        }

        private static byte[] read(InputStream in) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
