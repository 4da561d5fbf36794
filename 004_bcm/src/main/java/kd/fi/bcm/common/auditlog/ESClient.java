/*
 * Connects to the Elasticsearch service configured for the audit region and writes audit documents
 * to it. getServerConfig parses the system property elasticsearch.server.audit as Properties text
 * and fills in defaults. getESClient uses that map to build a RestHighLevelClient, with basic
 * credentials when both username and password are set, and caches it by ip plus port. The insert
 * methods fetch the client on every call, while the index helpers take a client from the caller,
 * and I/O failures are rethrown as KDException. A static observer on the same key closes and drops
 * every cached client, so the next getESClient call builds a fresh one.
 */
package kd.fi.bcm.common.auditlog;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * ES客户端
 * 1. 密码以加密形式配置，使用时解密
 * 2. 按region读取不同的服务配置，审计日志使用audit。
 *
 */
public class ESClient {
    /**
     * The full configuration key is SERVER_PREFIX, a dot and the region, e.g.
     * elasticsearch.server.audit; the names after it are property keys inside that key's value.
     */
    public static final String SERVER_PREFIX = "elasticsearch.server";
    public static final String SERVER_REGION = "audit";
    public static final String SERVER_IP = "ip";
    public static final String SERVER_PORT = "port";
    public static final String SERVER_HTTP_PORT = "httpport";
    public static final String SERVER_INDEX = "index";
    public static final String SERVER_ENABLE = "enable";
    public static final String SERVER_CLUSTERNAME = "clustername";

    public static final String SERVER_TOTAL_FIELDS = "totalfields";
    public static final String SERVER_SHARDS_NUMBER = "shardsnumber";
    public static final String SERVER_REPLICAS_NUMBER = "replicasnumber";

    public static final String SERVER_USERNAME = "username";
    public static final String SERVER_PW = "password";
    public static final String SERVER_BATCH_SIZE = "batchSize";

    /**
     * Fallbacks used by getServerConfig when a property is absent; they are stored as strings and
     * only turned into integers by getIndexSettings.
     */
    public static final int DEFAULT_TOTAL_FIELDS = 8000;
    public static final int DEFAULT_BATCH_SIZE = 1000;
    public static final int DEFAULT_SHARDS_NUMBER = 2;
    public static final int DEFAULT_REPLICAS_NUMBER = 1;

    /**
     * Cache keyed by ip plus port. It is a plain HashMap shared by every caller and cleared by the
     * config listener below, so both reach it only under the ESClient class lock.
     */
    private static final Map<String, RestHighLevelClient> CLIENT_CACHE_MAP = new HashMap<>(8);

    private static final Log LOG = LogFactory.getLog(ESClient.class);

    static {
        String auditKey = "elasticsearch.server." + ESClient.SERVER_REGION;
        ConfigurationUtil.observeChange(auditKey, (k, v) -> {
            // Only a non-null new value resets the cache; a null change leaves existing clients in
            // use.
            if (v != null) {
                // Same class lock as the static synchronized getESClient, so no client is created
                // or handed out while the map is being closed and cleared.
                synchronized (ESClient.class) {
                    CLIENT_CACHE_MAP.forEach((key, esClient) -> {
                        try {
                            // A failed close is only logged, so the remaining clients are still
                            // closed and the map is still cleared.
                            esClient.close();
                        } catch (IOException e) {
                            LOG.info("--bcm-- reset es client to close error:", e);
                        }
                    });
                    CLIENT_CACHE_MAP.clear();
                }
                LOG.info(String.format("--bcm-- reset es client success: %s", k));
            }
        });
    }

    /**
     * @return ErrorCode
     */
    public static ErrorCode getErrorCode() {
        // A new ErrorCode with code bcm.audit. and a localized message is built on every call;
        // insert and configuration failures all use it.
        return new ErrorCode("bcm.audit.", ResManager.loadKDString("ES服务配置不正确，请检查。", "ESClient_0", "fi-bcm-common", new Object[0]));
    }

    /**
     * 创建index
     *
     * @param index
     */
    public static void createIndex(RestHighLevelClient client, String index, Map<String, Integer> settings) {
        CreateIndexRequest req = new CreateIndexRequest(index);
        try {
            // Settings come as integers, such as the map from getIndexSettings; only IOException
            // is wrapped, and other client exceptions pass through unchanged.
            client.indices().create(req.settings(settings), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    /**
     * 创建 index mapping
     *
     * @param index
     * @param type
     * @param fieldsMapping
     */
    public static void createIndexMapping(RestHighLevelClient client, String index,
                                          String type, String fieldsMapping) {
        PutMappingRequest req = new PutMappingRequest(index);
        // Sets a mapping type on the request; fieldsMapping must be JSON text for that type.
        req.type(type);
        req.source(fieldsMapping, XContentType.JSON);
        AcknowledgedResponse res = null;
        try {
            res = client.indices().putMapping(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
        // res is never null here because an IOException has already thrown; an unacknowledged
        // reply fails with the index name and the response in the message.
        if (!res.isAcknowledged()) {
            throw new KDException(BosErrorCode.fulltextException, new Object[]{"Failed to create index:" + index + res});
        }
    }

    /**
     * 判断index是否存在
     *
     * @param index
     * @return
     */
    public static boolean isIndexExist(RestHighLevelClient client, String index) {
        GetIndexRequest req = new GetIndexRequest(index);
        try {
            return client.indices().exists(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    public static void insertDoc(String summaryIndexName, Map<String, Object> doc) {
        // Each insert fetches the client anew, which reparses the configuration property on every
        // call but reuses the cached client for the same ip and port.
        RestHighLevelClient esClient = getESClient();
        try {
            esClient.index(new IndexRequest(summaryIndexName).type("_doc")
                    .source(doc, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            // Any exception, runtime ones included, is rewrapped with the audit error code and its
            // message.
            throw new KDException(getErrorCode(), "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    /**
     * 未设置id，es自动生成
     *
     * @param summaryIndexName
     * @param docJson
     */
    public static void insertDoc(String summaryIndexName, String docJson) {
        RestHighLevelClient esClient = getESClient();
        try {
            // No id is set, so Elasticsearch generates one, and repeating the call stores a second
            // copy.
            esClient.index(new IndexRequest(summaryIndexName).type("_doc").source(docJson, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(getErrorCode(), "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    public static void insertDoc(String summaryIndexName, String docJson, String id) {
        RestHighLevelClient esClient = getESClient();
        try {
            // With an explicit id, indexing the same id again replaces the stored document.
            esClient.index(new IndexRequest(summaryIndexName).type("_doc").id(id).source(docJson, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(getErrorCode(), "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    /**
     * 批量添加日志
     *
     * @param summaryIndexName
     * @param batchSummaryDocs
     */
    public static void insertBatchDocs(String summaryIndexName, List<Map<String, Object>> batchSummaryDocs) {
        if (batchSummaryDocs == null) {
            throw new IllegalArgumentException("param batchSummaryDocs is null");
        }
        BulkRequest bulkRequest = new BulkRequest();
        // IMMEDIATE refresh makes the batch searchable as soon as the call returns, at the cost of
        // one refresh per call.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        // The whole list goes into one bulk request; splitting it by size is left to the caller.
        batchSummaryDocs.forEach(x -> bulkRequest.add(new IndexRequest(summaryIndexName).type("_doc")
                .source(x, XContentType.JSON)));

        RestHighLevelClient esClient = getESClient();
        BulkResponse bulkResponse = null;
        try {
            bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(getErrorCode(), "failed to insert batch data to es: " + e.getMessage(), e);
        }
        // 部分文档写入失败时，只记录错误日志。
        if (bulkResponse.hasFailures()) {
            for (BulkItemResponse resp : bulkResponse.getItems()) {
                if (resp.isFailed()) {
                    LOG.error("failed to insert summary doc: " + resp.getFailureMessage());
                }
            }
        }
    }

    public static synchronized RestHighLevelClient getESClient() {
        // The configuration is read before the cache lookup, so a changed ip or port yields a new
        // key and a new client.
        Map<String, String> configMap = getServerConfig(SERVER_REGION);
        String httpport = configMap.get(ESClient.SERVER_HTTP_PORT);
        // httpport takes precedence over port when configured, since getServerConfig stores
        // httpport only when it is non-empty.
        String port = httpport == null? configMap.get(ESClient.SERVER_PORT): httpport;
        String userName = configMap.get(SERVER_USERNAME);
        String pwd = configMap.get(SERVER_PW);
        String ip = configMap.get(SERVER_IP);
        // The key is plain concatenation, e.g. ip eshost and port 9200 give eshost9200;
        // credentials are not part of it, so a changed password alone keeps the old client until
        // the observer clears the cache.
        return CLIENT_CACHE_MAP.computeIfAbsent(ip + port, i -> {
            String password = pwd;
            // Without both username and password the client has no credentials and the password is
            // not decoded; a non-numeric port throws NumberFormatException from parseInt.
            if (userName == null || password == null) {
                return new RestHighLevelClient(RestClient.builder(new HttpHost(ip, Integer.parseInt(port), "http")));
            }
            // The configured password is kept encoded and decoded only here, just before it goes
            // into the credentials provider.
            password = Encrypters.decode(password);
            final CredentialsProvider credentialsProvider =
                    new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(userName, password));

            return new RestHighLevelClient(
                    RestClient.builder(new HttpHost(ip, Integer.parseInt(port)))
                            .setHttpClientConfigCallback(httpClientBuilder -> {
                                // With auth caching off, requests are not sent with credentials
                                // preemptively; the client answers a 401 challenge by resending
                                // with them.
                                httpClientBuilder.disableAuthCaching();
                                return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                            })
            );
        });
    }

    public static Map<String, String> getServerConfig(String region) {
        String key = SERVER_PREFIX + '.' + region;
        // Read from a JVM system property, not from ConfigurationUtil, on every call.
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new KDException(getErrorCode(), new Object[]{key + " the audit service is not configured."});
        }
        Map<String, String> result = new HashMap<>(16);
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            // The value is Properties text, e.g. lines ip=eshost and port=9200; that alone yields
            // a map with those two plus batchSize 1000, enable true, index audit, clustername
            // elasticsearch, totalfields 8000, shardsnumber 2 and replicasnumber 1.
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(getErrorCode(), key + " configuration resolution error.", e);
        }

        String ipStr = prop.getProperty(SERVER_IP);
        if (StringUtils.isEmpty(ipStr)) {
            throw new KDException(getErrorCode(), new Object[]{key + " configuration error: ip can't be empty."});
        }
        // ip, port, httpport, enable and index are trimmed and lower-cased; the other values are
        // stored as written.
        result.put(SERVER_IP, ipStr.trim().toLowerCase(Locale.ENGLISH));

        String portStr = prop.getProperty(SERVER_PORT);
        if (StringUtils.isEmpty(portStr)) {
            throw new KDException(getErrorCode(), new Object[]{key + " configuration error: port can't be empty."});
        }
        result.put(SERVER_PORT, portStr.trim().toLowerCase(Locale.ENGLISH));

        String httpPortStr = prop.getProperty(SERVER_HTTP_PORT);
        if (!StringUtils.isEmpty(httpPortStr)) {
            result.put(SERVER_HTTP_PORT, httpPortStr.trim().toLowerCase(Locale.ENGLISH));
        }

        String username = prop.getProperty(SERVER_USERNAME);
        // The username and password keys are left out of the map when not configured, which
        // getESClient reads as null and treats as no authentication.
        if (username != null) {
            result.put(SERVER_USERNAME, username);
        }

        String password = prop.getProperty(SERVER_PW);
        if (password != null) {
            result.put(SERVER_PW, password);
        }

        String batchSize = prop.getProperty(SERVER_BATCH_SIZE, String.valueOf(DEFAULT_BATCH_SIZE));
        result.put(SERVER_BATCH_SIZE, batchSize);

        String enableStr = prop.getProperty(SERVER_ENABLE, "true");
        result.put(SERVER_ENABLE, enableStr.trim().toLowerCase(Locale.ENGLISH));

        String indexStr = prop.getProperty(SERVER_INDEX, region);
        result.put(SERVER_INDEX, indexStr.trim().toLowerCase(Locale.ENGLISH));

        String clusterNameStr = prop.getProperty(SERVER_CLUSTERNAME, "elasticsearch");
        result.put(SERVER_CLUSTERNAME, clusterNameStr);

        String totalFieldsStr = prop.getProperty(SERVER_TOTAL_FIELDS, String.valueOf(DEFAULT_TOTAL_FIELDS));
        result.put(SERVER_TOTAL_FIELDS, totalFieldsStr);

        String shardsNumberStr = prop.getProperty(SERVER_SHARDS_NUMBER, String.valueOf(DEFAULT_SHARDS_NUMBER));
        result.put(SERVER_SHARDS_NUMBER, shardsNumberStr);

        String replicasNumberStr = prop.getProperty(SERVER_REPLICAS_NUMBER, String.valueOf(DEFAULT_REPLICAS_NUMBER));
        result.put(SERVER_REPLICAS_NUMBER, replicasNumberStr);
        return result;
    }

    public static Map<String, Integer> getIndexSettings() {
        Map<String, Integer> result = new HashMap<>(16);
        Map<String, String> configMap =  getServerConfig(SERVER_REGION);
        // Integer.valueOf throws NumberFormatException for a non-numeric value; with the defaults
        // the settings are a field limit of 8000, 1 replica and 2 shards.
        result.put("index.mapping.total_fields.limit", Integer.valueOf(configMap.get(SERVER_TOTAL_FIELDS)));
        result.put("number_of_replicas", Integer.valueOf(configMap.get(SERVER_REPLICAS_NUMBER)));
        result.put("number_of_shards", Integer.valueOf(configMap.get(SERVER_SHARDS_NUMBER)));
        return result;
    }
}
