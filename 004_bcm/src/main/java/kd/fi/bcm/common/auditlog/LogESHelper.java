/*
 * Creates the Elasticsearch indices for audit and operation logs on demand and builds audit
 * summary documents. Index creation first asks isIndexNotExists, which consults a process-local
 * set before asking the server, then takes a lock and checks again so a thread that waited does
 * not recreate an index. Each new index gets its settings from ESClient and a mapping read from a
 * classpath JSON file under esmapping. The same resource reader also serves the transaction log
 * type configuration.
 */
package kd.fi.bcm.common.auditlog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.OperationContext;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.CustOperationContexts;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * 日志ES工具类
 *
 */
public class LogESHelper {
    /**
     * 缓存存在的索引，防止频繁访问es
     */
    private final static Set<String> EXISTING_INDICES = Collections.synchronizedSet(new HashSet<String>(16));

    private LogESHelper() {
        // NOP
    }

    /**
     * 创建mapping
     */
    public static void createAuditDetailIndex(String summaryIndexName, String dataIndexName) {
        // Either index being missing triggers the locked path; each is then rechecked and created
        // on its own, so one run may create one, both or neither.
        if (isIndexNotExists(dataIndexName) || isIndexNotExists(summaryIndexName)) {
            synchronized (ESClient.getErrorCode()) {
                Map<String, Integer> settingsMap = ESClient.getIndexSettings();
                RestHighLevelClient esClient = ESClient.getESClient();
                if (isIndexNotExists(dataIndexName)) {
                    ESClient.createIndex(esClient, dataIndexName, settingsMap);
                    String dataMapping = getResourceFileAsString("esmapping/audit_data.json");
                    ESClient.createIndexMapping(esClient, dataIndexName, "_doc", dataMapping);
                    // Names enter EXISTING_INDICES only after both the index and its mapping calls
                    // return, so if either throws the next call tries again.
                    EXISTING_INDICES.add(dataIndexName);
                }
                if (isIndexNotExists(summaryIndexName)) {
                    ESClient.createIndex(esClient, summaryIndexName, settingsMap);
                    String summaryMapping = getResourceFileAsString("esmapping/audit_summary.json");
                    ESClient.createIndexMapping(esClient, summaryIndexName, "_doc", summaryMapping);
                    EXISTING_INDICES.add(summaryIndexName);
                }
            }
        }
    }

    /**
     * 创建mapping
     */
    public static void createOpLogIndex(String indexName) {
        // Same check, lock and recheck sequence as the audit indices, with the op_log.json
        // mapping.
        if (isIndexNotExists(indexName)) {
            synchronized (ESClient.getErrorCode()) {
                Map<String, Integer> settingsMap = ESClient.getIndexSettings();
                RestHighLevelClient esClient = ESClient.getESClient();
                if (isIndexNotExists(indexName)) {
                    ESClient.createIndex(esClient, indexName, settingsMap);
                    String dataMapping = getResourceFileAsString("esmapping/op_log.json");
                    ESClient.createIndexMapping(esClient, indexName, "_doc", dataMapping);
                    EXISTING_INDICES.add(indexName);
                }
            }
        }
    }

    private static boolean isIndexNotExists(String indexName) {
        // True only when the name is absent from the local set and the server also reports it
        // missing. An index found on the server is not added to the set, so later checks for it
        // ask the server again.
        if (!EXISTING_INDICES.contains(indexName)) {
            RestHighLevelClient esClient = ESClient.getESClient();
            if (!ESClient.isIndexExist(esClient, indexName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 操作日志类型三级联动的展示
     * @return log_transaction_type json String
     */
    public static String getTransactionLogTypeConfigurationJson() {
        return getResourceFileAsString("bcm/log_transaction_type.json");
    }

    private static String getResourceFileAsString(String resourceFilePath) {
        // Reads a classpath resource in the platform default charset; try-with-resources closes
        // the stream, and an IOException becomes a KDBizException carrying ESClient's error code.
        try (InputStream summaryInputStream = LogESHelper.class.getClassLoader().getResourceAsStream(resourceFilePath)) {
            return IOUtils.toString(summaryInputStream, Charset.defaultCharset());
        } catch (IOException e) {
            throw new KDBizException(ESClient.getErrorCode(), "resource file:" + resourceFilePath + " read error.");
        }
    }

    /**
     * Build audit summary doc info map.
     *
     * @param traceId     the trace id
     * @param eventId     the event id
     * @param hostIp      the host ip
     * @param operateType the operate type
     * @param operateData the operate data
     * @param userId      the user id
     * @param userName    the user name
     * @return the map
     */
    public static Map<String, Object> buildAuditSummaryDoc(String traceId, String eventId, String hostIp, String operateType, String operateData, String userId, String userName) {
        // basic param check
        if (StringUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException();
        }

        // build doc
        final Map<String, Object> data = new HashMap<>(16);
        data.put("traceId", traceId);
        data.put("eventId", eventId);
        data.put("ip", "[0:0:0:0:0:0:0:1]".equals(hostIp) ? "127.0.0.1" : hostIp);
        data.put("operateType", operateType);
        data.put("operateData", operateData);
        // The operation time is taken when the document is built, not supplied by the caller.
        data.put("operateTime", new Date());
        data.put("userId", userId);
        data.put("userName", userName);

        OperationContext operationContext = OperationContext.get();
        // App, form, method and key fields are added only when the current thread has an
        // OperationContext; otherwise the document holds just the eight fields above.
        if (Objects.nonNull(operationContext)) {
            data.put("appId", operationContext.getAppId());
            data.put("formId", CustOperationContexts.decideTargetFormId(operationContext));
            data.put("opMethod", operationContext.getOpMethod());
            data.put("opKey", operationContext.getOpKey());
        }
        return data;
    }
}
