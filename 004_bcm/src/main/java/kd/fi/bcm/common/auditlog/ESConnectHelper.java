/*
 * Reports whether the audit Elasticsearch server answers, caching the answer per server address so
 * callers rarely touch the network. isConnecting reads the audit server settings, builds a key of
 * the form ES_<ip>_<port>, and returns the cached ESConnectStatus while it is unexpired. Otherwise
 * it takes a class-wide lock, checks the cache again and calls tryConnectESAndCacheStatus, which
 * sends a one-hit search and caches the outcome. Each status carries its own expiry, one hour for
 * success and ten minutes for failure, on top of the cache's one-hour idle eviction.
 */
package kd.fi.bcm.common.auditlog;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * description: es是否可连接工具类
 */

public class ESConnectHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ESConnectHelper.class);

    private static final String ES = "ES";

    /**
     * Connection result whose fields are set once in the constructor, with an expiry measured on
     * System.nanoTime so wall-clock changes neither shorten nor stretch it.
     */
    public static class ESConnectStatus {

        private Boolean connectStatus;

        private long createTime;

        private long expireTime;

        /**
         * Constructor
         */
        public ESConnectStatus(Boolean linkStatus, long duration, TimeUnit timeUnit) {
            connectStatus = linkStatus;
            createTime = System.nanoTime();
            // Example: duration 10 with TimeUnit.MINUTES adds 600,000,000,000 ns to the creation
            // time.
            expireTime = createTime + timeUnit.toNanos(duration);
        }

        /**
         * Returns true if ESConnectStatus expired, false otherwise.
         * @return true if ESConnectStatus expired, false otherwise
         */
        public boolean isExpire() {
            return System.nanoTime() > expireTime;
        }

        /**
         * Returns the connectStatus of ESConnectStatus
         * @return the connectStatus
         */
        public Boolean getConnectStatus() {
            return connectStatus;
        }
    }

    private static Cache<String, ESConnectStatus> ES_CONNECT_CACHE = CacheBuilder.<String, ESConnectStatus>newBuilder()
            .recordStats()
            .expireAfterAccess(1L, TimeUnit.HOURS)
            .build();

    /**
     * Used by the probe search; built once in the static block so a response may be buffered in
     * heap up to 1024*1024*1024 bytes.
     */
    protected static RequestOptions DEFAULT_REQUEST_OPTIONS = null;

    /* initial static variable */
    static {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory
                .HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));
        //1 gb

        DEFAULT_REQUEST_OPTIONS = builder.build();
    }

    /**
     * Checks whether the audit ES server is reachable; the result is cached per server address.
     *
     * @return true if the ES server can be connected, false otherwise
     */
    public static boolean isConnecting() {
        try {
            Map<String, String> configMap = ESClient.getServerConfig("audit");
            String httpPort = configMap.get("httpport");
            // httpport wins when present, otherwise the generic port setting is used; a null ip or
            // port makes Joiner throw, and the catch below turns that into false.
            String port = (httpPort == null) ? configMap.get("port") : httpPort;
            String ip = configMap.get("ip");
            String key = Joiner.on('_').join(ES, ip, port);
            // 尝试1：从缓存获取
            ESConnectStatus ES_LINK_STATUS = ES_CONNECT_CACHE.getIfPresent(key);
            if (ES_LINK_STATUS == null || ES_LINK_STATUS.isExpire()) {
                // 尝试2：同步缓存获取
                synchronized (ESConnectHelper.class) {
                    // The second lookup inside the lock lets threads that queued behind a probe
                    // reuse its fresh result instead of probing again.
                    ES_LINK_STATUS = ES_CONNECT_CACHE.getIfPresent(key);
                    if (ES_LINK_STATUS == null || ES_LINK_STATUS.isExpire()) {
                        // 尝试3：连接ES
                        ES_LINK_STATUS = tryConnectESAndCacheStatus(key);
                    }
                }
            }
            return ES_LINK_STATUS.getConnectStatus();
        } catch (Exception e) {
            // Failures reaching here come from reading the config or building the key, since the
            // probe catches its own errors, so nothing is cached for them.
            log.error("es connect fail;", e);
            return false;
        }
    }

    private static volatile ESConnectStatus temp = null;

    private static ESConnectStatus tryConnectESAndCacheStatus(String key) {
        try {
            //prepare search request
            SearchRequest request = new SearchRequest(new String[]{key});
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(1);
            request.source(searchSourceBuilder);
            // The cache key is used as the index name, and LENIENT_EXPAND_OPEN lets a missing
            // index pass without error, so success only shows that the server answered.
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            ESClient.getESClient().search(request, DEFAULT_REQUEST_OPTIONS);
            temp = new ESConnectStatus(true, 1, TimeUnit.HOURS);
        } catch (Exception e) {
            log.error("es connect fail;", e);
            // A failure is cached for ten minutes, so a down server is retried sooner than a
            // healthy one is rechecked.
            temp = new ESConnectStatus(false, 10, TimeUnit.MINUTES);
        }
        ES_CONNECT_CACHE.put(key, temp);
        return temp;
    }
}
