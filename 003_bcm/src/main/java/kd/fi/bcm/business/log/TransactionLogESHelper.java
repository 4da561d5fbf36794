/*
 * Queries the Elasticsearch operation-log index of one consolidation model and turns the hits into
 * one page of TransactionLogBill records. Callers build a TransactionLogQueryParam through its
 * Builder and then call search. search resolves the model number and lets AuditLogESIndexStrategy
 * pick the index for the time window. It runs the bool query from buildAuditSummarySearch through
 * doQuery, then maps each hit through convertHits and convertAuditLogToBill, loading the operating
 * user from cache for each hit. ES and parse failures surface as a KDBizException carrying
 * ESClient's error code.
 */
package kd.fi.bcm.business.log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * description: es 事务日志查询
 */
public class TransactionLogESHelper {

    private static final Log LOG = LogFactory.getLog(TransactionLogESHelper.class);

    /**
     * 事务日志查询参数
     */
    public static class TransactionLogQueryParam {

        private final Long modelId;
        private final Long userId;
        private final String transactionType;
        private final Date startTime;
        private final Date endTime;
        /**
         * Starts false and is not copied from the Builder, so both search builders sort
         * newest-first by startTime unless this flag is changed.
         */
        private boolean isSortByTimeAsc = false;

        /**
         * Copies the builder's fields as they stand. The builder keeps modelId as a primitive long
         * that is boxed here, so getModelId never returns null.
         */
        public TransactionLogQueryParam(Builder builder) {
            this.modelId = builder.modelId;
            this.userId = builder.userId;
            this.transactionType = builder.transactionType;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
        }

        public Long getModelId() {
            return modelId;
        }

        public Long getUserId() {
            return userId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public String getTransactionType() {
            return transactionType;
        }

        /**
         * userId and transactionType stay null unless set. A null value means
         * buildAuditSummarySearch adds no term clause for that field.
         */
        public static class Builder {
            private long modelId;
            private Long userId;
            private String transactionType;
            private Date startTime;
            private Date endTime;

            /**
             * The checks run only in this constructor. A modelId of zero or below, or a null date,
             * throws IllegalArgumentException before any field is set.
             */
            public Builder(long modelId, Date startTime, Date endTime) {
                if (modelId <= 0) {
                    throw new IllegalArgumentException("param modelId is 0");
                }
                if (Objects.isNull(startTime)) {
                    throw new IllegalArgumentException("param startTime is null");
                }
                if (Objects.isNull(endTime)) {
                    throw new IllegalArgumentException("param endTime is null");
                }
                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public TransactionLogQueryParam build() {
                return new TransactionLogQueryParam(this);
            }

            public Builder setModelId(long modelId) {
                this.modelId = modelId;
                return this;
            }

            public Builder setUserId(Long userId) {
                this.userId = userId;
                return this;
            }

            public Builder setTransactionType(String transactionType) {
                this.transactionType = transactionType;
                return this;
            }

            public Builder setStartTime(Date startTime) {
                this.startTime = startTime;
                return this;
            }

            public Builder setEndTime(Date endTime) {
                this.endTime = endTime;
                return this;
            }
        }
    }

    public static final String FIELD_FORMID = "formId";

    /**
     * Drives both the time-range filter and the sort order. Values are compared as the UTC strings
     * produced by ESDateUtils.
     */
    private static final String DATA_INDEX_DATE_FIELD = "startTime";

    /**
     * Rejects a null queryParam, page or pageSize with IllegalArgumentException. The modelId
     * argument, not queryParam.getModelId(), selects the bcm_model row. page is only carried into
     * the returned Page, while the hit window comes from buildAuditSummarySearch.
     */
    public static Page<TransactionLogBill> search(long modelId, TransactionLogQueryParam queryParam, Integer page, Integer pageSize) {

        if (queryParam == null) {
            throw new IllegalArgumentException("param 'queryParam' is null");
        }
        if (page == null) {
            throw new IllegalArgumentException("param 'page' is null");
        }
        if (pageSize == null) {
            throw new IllegalArgumentException("param 'pageSize' is null");
        }
        
        // Only id and number are loaded. The number serves as the cube id from which the index
        // strategy derives the log index name.
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_model", "id,number",new QFilter("id", "=", modelId).toArray());
        String modelCubeId = modelDy.getString("number");

        long summarySearchTick = System.currentTimeMillis();
        SearchSourceBuilder summarySearchBuilder = buildAuditSummarySearch(queryParam, pageSize);
        // Caps the search at three seconds on the ES side, where a timed-out search returns what
        // it gathered instead of waiting longer.
        summarySearchBuilder.timeout(TimeValue.timeValueSeconds(3));
        // The index name is derived from the cube number, the oplog index type and both query
        // bounds.
        SearchHits oplog = doQuery(AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId,   
                AuditLogESIndexStrategy.AuditLogIndexType.oplog,queryParam.getStartTime(), queryParam.getEndTime()), 
                summarySearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - summarySearchTick));


        // When nothing matches, an empty page with total 0 is returned, and no user is loaded from
        // the cache.
        if (oplog.getTotalHits().value == 0) {
            return new Page<>(page, pageSize, 0);
        }

        Map<String, Map<String, Object>> eventIdSummaryDocDict = new LinkedHashMap<>(1_000);
        List<TransactionLogBill> billList = convertAuditLogToBill(modelDy.getLong("id"),oplog.getHits(), eventIdSummaryDocDict);
        // The total is ES's hit count for the whole query, while records hold at most pageSize
        // bills. For example, 250 matches with pageSize 50 give total 250 and 50 records. By
        // default ES counts exactly only up to 10,000 hits.
        Page<TransactionLogBill> pageResult = new Page<>(page, pageSize, oplog.getTotalHits().value);
        pageResult.setRecords(billList);

        return pageResult;
    }

    /**
     * The startTime range goes into filter context, so it does not affect scoring.
     * RangeQueryBuilder includes both bounds by default, so a document stamped exactly at
     * startTime or endTime matches. Hits are taken from offset 0, up to pageSize.
     */
    private static SearchSourceBuilder buildAuditSummarySearch(TransactionLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);


        if (Objects.nonNull(qp.getUserId())) {
            // Term queries match exact indexed values, so the user id and the transaction type
            // must equal the stored opUserId and opCategory values.
            conditionBuilder.must(QueryBuilders.termQuery("opUserId", qp.getUserId()));
        }
        if (Objects.nonNull(qp.getTransactionType())) {
            conditionBuilder.must(QueryBuilders.termQuery("opCategory", qp.getTransactionType()));
        }


        // order by date asc or desc
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);

        return searchSourceBuilder;
    }

    /**
     * LENIENT_EXPAND_OPEN ignores missing or unavailable indices and allows a name that resolves
     * to no index. A window with no log index therefore yields zero hits instead of an error.
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        try {
            SearchRequest request = new SearchRequest(indexName);
            request.source(sourceBuilder);
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
 
            SearchResponse search = ESClient.getESClient().search(request, AuditLogESHelper.DEFAULT_REQUEST_OPTIONS);
            return search.getHits();
        } catch (IOException ex) {
            // Only I/O failures are logged, with the index name and the query text. Both catch
            // branches rethrow as KDBizException with ESClient's error code.
            LOG.error(String.format("failed to execute ES query, index: %s, queryBuilder: %s", indexName,
                    sourceBuilder.toString()), ex);
            throw new KDBizException(ESClient.getErrorCode(), ex);
        } catch (Exception e) {
            throw new KDBizException(ESClient.getErrorCode(), e);
        }
    }

    /**
     * Parses each hit's source JSON into a map with the shared ObjectMapper, keeping hit order. An
     * empty array yields an immutable empty list. A source that cannot be parsed stops the whole
     * conversion with a KDBizException that carries the raw source text.
     */
    public static List<Map<String, Object>> convertHits(SearchHit[] hits) {
        if (ArrayUtils.isEmpty(hits)) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();

        return Arrays.stream(hits).map(hit -> {
            try {
                return objectMapper.readValue(hit.getSourceAsString(), new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                throw new KDBizException(ESClient.getErrorCode(), "failed to parse string to map:" + hit.getSourceAsString());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Builds the same inclusive startTime window and sort as the summary search. It adds no user
     * or category terms and sets no from or size, so ES's default of 10 hits applies. The
     * condition text is logged only when debug logging is on.
     */
    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, TransactionLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        // order by date asc or desc
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        if (LOG.isDebugEnabled()) {
            LOG.debug("transaction_log_query condition:" + conditionBuilder.toString());
        }
        return searchSourceBuilder;
    }


    /**
     * Turns each parsed source into a TransactionLogBill in hit order. Fields are read by cast, so
     * opCategory must arrive as an Integer and userIP, subSourceKey and status as strings.
     * opUserId goes through String.valueOf and Long.valueOf, so an Integer or a Long from the
     * parser both work. Its bos_user row is loaded from cache for every hit.
     */
    private static List<TransactionLogBill> convertAuditLogToBill(long modelId, SearchHit[] hits, Map<String, Map<String, Object>> eventIdSummaryDocDict) {
        List<Map<String,Object>> dataDocs = convertHits(hits);
        List<TransactionLogBill> data = new ArrayList<>();
        if (dataDocs.size() > 0) {
            for (int i = 0; i < dataDocs.size(); i++) {
            	Map<String, Object> dataMap = dataDocs.get(i);
            	String userIp = (String)dataMap.get("userIP");
            	Integer operationType =(Integer) dataMap.get("opCategory");
            	String operation = (String)dataMap.get("subSourceKey");
            	String status = (String)dataMap.get("status");
            	BigDecimal result = null;
            	if(null != dataMap.get("cost")) {
            		// cost is read through its string form and divided by 1000, so 2500 becomes
            		// 2.5. Division by 1000 always terminates, so the unscaled divide cannot
            		// throw. A missing cost leaves the bill's cost null.
            		BigDecimal costTime = new BigDecimal(dataMap.get("cost") + "");
                	BigDecimal thousand = new BigDecimal("1000");
                	result = costTime.divide(thousand);
            	}
            	TransactionLogBill transactionLogBill = null;
            	// When endTime is present, the bill gets both parsed UTC times. Otherwise the
            	// shorter constructor receives only the start time.
            	if(null != dataMap.get("endTime")) {
            		transactionLogBill = new TransactionLogBill(BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(String.valueOf(dataMap.get("opUserId"))),"bos_user"),
                            userIp, operationType,operation,
                            ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("startTime"))),
                            ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("endTime"))), result, status);
            	} else {
            		transactionLogBill = new TransactionLogBill(BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(String.valueOf(dataMap.get("opUserId"))),"bos_user"),
                            userIp, operationType,operation,
                            ESDateUtils.parseUTCDate(String.valueOf(dataMap.get("startTime"))),
                            result, status);
            	}
                
                data.add(transactionLogBill);
            }
            return data;
        }
        return data;
    }

}
