/*
 * Searches audit logs kept in Elasticsearch in two stages and turns the hits into AuditLogBill
 * rows. search first queries the summary index by operate time, user and transaction type to get
 * one page of events. It then queries the data index for detail rows limited to those event ids
 * and to the dimension member filters in AuditLogQueryParam. convertAuditLogToBill resolves the
 * member numbers stored in each detail row to member objects from the member tree entities, and
 * fills user, ip, operate type and transaction type from the matching summary document. Static
 * initializers build shared state at class load: the transaction type maps parsed from
 * configuration JSON, the process conversion table, the request options, and the
 * dimension-to-member-tree table. Callers build an AuditLogQueryParam through its Builder and pass
 * it to search together with a page number and page size.
 */
package kd.fi.bcm.business.log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.auditlog.LogTransactionType;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Holds no instance state; every method is static and reads maps that the static blocks fill once
 * at class load.
 */
public class AuditLogESHelper {
    private static final Log LOG = LogFactory.getLog(AuditLogESHelper.class);

    /**
     * Summary document field holding the form id; the summary search matches it against
     * transaction type meta entities, and the bill conversion maps it to a display name.
     */
    public static final String FIELD_FORMID = "formId";
    /**
     * Links summary documents to data documents: the data search filters on it, and each detail
     * row finds its summary through it.
     */
    public static final String EVENT_ID = "eventId";

    /**
     * Each dimension key is both the field name inside data documents and a key of
     * dataMappingDimensionToMainEntityType, so a rename has to match both the indexed field and
     * the member tree lookup.
     */
    public static final String ENTITY = "Entity";

    /**
     * These keys also name the terms filters in buildAuditDataSearch and the member maps built in
     * convertAuditLogToBill.
     */
    public static final String ACCOUNT = "Account";
    public static final String YEAR = "Year";
    public static final String PERIOD = "Period";
    public static final String SCENARIO = "Scenario";
    public static final String PROCESS = "Process";
    public static final String CURRENCY = "Currency";
    public static final String AUDITTRIAL = "AuditTrail";
    public static final String CHANGETYPE = "ChangeType";
    public static final String INTERNALCOMPANY = "InternalCompany";
    public static final String MULTIGAAP = "MultiGAAP";
    public static final String MYCOMPANY = "MyCompany";
    public static final String DATASORT = "DataSort";

    /**
     * es上面审计日志数据索引的创建时间字段
     */
    private static final String DATE_FIELD = "created";
    /**
     * membertree 上面的number字段
     */
    private static final String NUMBER = "number";
    /**
     * membertree 上面的name字段
     */
    private static final String NAME = "name";
    /**
     * Currency numbers that are not currencies themselves; if a query contains any of them,
     * buildAuditDataSearch stops using plain currency filtering and resolves each one to a real
     * currency per entity and process.
     */
    private static final Set<String> SPECIAL_CURRENCY = new HashSet<>(Arrays.asList("EC", "DC", "PC"));

    /**
     * Returns the mutable set itself rather than a copy, so anything a caller adds or removes
     * changes the special-currency check used here.
     */
    public static Set<String> getSpecialCurrency() {
        return SPECIAL_CURRENCY;
    }

    /**
     * 前后处理的特殊流程
     */
    protected static final Map<String, String> PROCESS_NUMBER_CONVERT_MAP = new HashMap<>(3);
    /**
     * Assigned once in the static block; doQuery passes it to every search request.
     */
    protected static RequestOptions DEFAULT_REQUEST_OPTIONS;



    /**
     * Keyed by LogTransactionType key; buildAuditSummarySearch looks the requested transaction tag
     * up here to get its meta entities.
     */
    private static Map<String, LogTransactionType> transactionLogTypes;
    /**
     * Maps each meta entity, or the type key when a type lists no meta entities, to the type's
     * show name; bills get their transaction type label from it by form id.
     */
    private static Map<String, String> metaEntityTransactionTypeMap;

    static {
        // Each E-prefixed process number maps to its plain counterpart, so filters on ERpt, EIRpt
        // or ERAdj search for Rpt, IRpt or RAdj.
        PROCESS_NUMBER_CONVERT_MAP.put("ERpt", "Rpt");
        PROCESS_NUMBER_CONVERT_MAP.put("EIRpt", "IRpt");
        PROCESS_NUMBER_CONVERT_MAP.put("ERAdj", "RAdj");

        // The heap-buffered consumer allows a buffered response body of up to 1024 * 1024 * 1024
        // bytes, which is 1 GiB, for every search made through doQuery.
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.setHttpAsyncResponseConsumerFactory(
                new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));

        DEFAULT_REQUEST_OPTIONS = builder.build();
        metaEntityTransactionTypeMap = new HashMap<>(16);
        // Collectors.toMap throws on a duplicate key, so two configured types sharing a key make
        // the class fail to initialize and every later use of it fail too.
        String json = LogESHelper.getTransactionLogTypeConfigurationJson();
        List<LogTransactionType> typeList = JacksonUtils.fromJson(json, new TypeReference<List<LogTransactionType>>() {});
        transactionLogTypes = typeList.stream().collect(Collectors.toMap(x -> x.getKey(), x -> x));
        // When two types list the same meta entity, put overwrites, so the type visited last in
        // the HashMap's iteration order decides that entity's label.
        transactionLogTypes.values().forEach(x -> {
            if (!CollectionUtils.isEmpty(x.getMetaEntities())) {
                x.getMetaEntities().forEach(t -> {
                    String s = metaEntityTransactionTypeMap.put(t, x.getShowName());
                });
            } else if (StringUtils.isNotEmpty(x.getKey())) {
                metaEntityTransactionTypeMap.put(x.getKey(), x.getShowName());
            }
        });
    }

    /**
     * 查询审计日志。日志数据有时间范围要求。
     *
     * @param modelId
     *            模型id
     * @param queryParam
     *            查询条件
     * @param page
     *            从1开始
     * @param pageSize
     *            每页大小
     */
    public static Page<AuditLogBill> search(long modelId, AuditLogQueryParam queryParam, Integer page,
        Integer pageSize) {

        // Only null is rejected here; page counts from 1, and page 0 would give a negative from of
        // -pageSize.
        if (queryParam == null) {
            throw new IllegalArgumentException("param 'queryParam' is null");
        }
        if (page == null) {
            throw new IllegalArgumentException("param 'page' is null");
        }
        if (pageSize == null) {
            throw new IllegalArgumentException("param 'pageSize' is null");
        }

        // The model number is what AuditLogESIndexStrategy uses as the cube id when it picks index
        // names from the time range.
        String modelCubeId = MemberReader.findModelNumberById(modelId);

        long summarySearchTick = System.currentTimeMillis();

        SearchSourceBuilder summarySearchBuilder = AuditLogESHelper.buildAuditSummarySearch(queryParam, pageSize);
        // The summary search is built with its own size, and from/size here replace it. For
        // example, page 3 with pageSize 20 gives from 40 and size 20.
        summarySearchBuilder.from((page - 1) * pageSize);
        summarySearchBuilder.size(pageSize);
        // This is a search timeout sent to Elasticsearch, which then returns the hits it has
        // gathered and flags the response as timed out rather than failing the request.
        summarySearchBuilder.timeout(TimeValue.timeValueSeconds(10)); // 10s超时

        // Summary and data documents live in separate indices; both are named from the same cube
        // and time range, so the two stages cover the same period.
        SearchHits summaryHits = AuditLogESHelper.doQuery(AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId,
            AuditLogESIndexStrategy.AuditLogIndexType.summary, queryParam.getStartTime(), queryParam.getEndTime()),
            summarySearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - summarySearchTick));

        // No event matched at all, so the result is an empty page whose total is 0.
        if (summaryHits.getTotalHits().value == 0) {
            return new Page<AuditLogBill>(page, pageSize, 0L);
        } else {
            List<Map<String, Object>> summaryDocs = AuditLogESHelper.convertHits(summaryHits.getHits());
            // LinkedHashMap keeps the summary hits in their operateTime sort order, so the event
            // id list logged below follows page order; a repeated eventId keeps the later
            // document.
            Map<String, Map<String, Object>> eventIdSummaryDocDict = new LinkedHashMap<>(1000);
            for (Map<String, Object> x : summaryDocs) {
                eventIdSummaryDocDict.put((String)x.get(EVENT_ID), x);
            }
            LOG.info("audit_log_search_summary all event ids: {}", String.join(",", eventIdSummaryDocDict.keySet()));

            long dataSearchTick = System.currentTimeMillis();
            // The detail query is limited to this page's event ids plus every dimension filter in
            // queryParam.
            SearchSourceBuilder dataSearchBuilder =
                AuditLogESHelper.buildAuditDataSearch(eventIdSummaryDocDict.keySet(), queryParam);
            dataSearchBuilder.from(0);
            // Detail rows are not paged on their own; page 3 with pageSize 20 asks for from 0 and
            // size 60, and all of them are converted for the 20 events of that page.
            dataSearchBuilder.size(page * pageSize);
            dataSearchBuilder.timeout(TimeValue.timeValueSeconds(10)); // 10s超时
            SearchHits dataHits = AuditLogESHelper.doQuery(AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId,
                AuditLogESIndexStrategy.AuditLogIndexType.data, queryParam.getStartTime(), queryParam.getEndTime()),
                dataSearchBuilder);
            LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - dataSearchTick));

            // Events matched, but no detail row passed the dimension filters, so the page again
            // reports a total of 0.
            if (dataHits.getHits().length == 0) {
                return new Page<AuditLogBill>(page, pageSize, 0L);
            } else {
                long s = System.currentTimeMillis();
                List<AuditLogBill> billList =
                    convertAuditLogToBill(modelId, dataHits.getHits(), eventIdSummaryDocDict);
                LOG.info("audit_log_search_convert cost time:" + (System.currentTimeMillis() - s));

                // 构造翻页结果
                Page<AuditLogBill> pageResult =
                    new Page<AuditLogBill>(page, pageSize, summaryHits.getTotalHits().value);
                pageResult.setRecords(billList);
                return pageResult;
            }
        }
    }

    private static List<String> listCustomDimensionNumbers(long modelId) {
        // 获取自定义维度编码
        DynamicObjectCollection customDimensions = QueryServiceHelper.query("bcm_dimension", "number",
            new QFilter[] {new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "0")}, "dseq asc");
        // Custom dimensions come in dseq order, and convertAuditLogToBill relies on that order to
        // fill C1 to C6.
        return customDimensions.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toList());
    }

    /**
     * 执行查询
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        try {
            // A single index is named, and the time range decides which one. LENIENT_EXPAND_OPEN
            // ignores missing or closed indices, so a range with no index returns no hits instead
            // of an error.
            SearchRequest request = new SearchRequest(new String[] {indexName});
            request.source(sourceBuilder);
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchResponse search = ESClient.getESClient().search(request, DEFAULT_REQUEST_OPTIONS);
            return search.getHits();
        } catch (IOException e) {
            // Only IOException is logged with the index and query and rethrown as KDBizException
            // carrying the ES client error code; runtime exceptions from the client pass through
            // unchanged.
            LOG.error(
                String.format("failed to execute ES query, index: %s, queryBuilder: %s", indexName, sourceBuilder), e);
            throw new KDBizException(ESClient.getErrorCode(), e);
        }
    }

    /**
     * 构造审计日志摘要查询
     * <p>
     * 需要的索引字段有：
     * 1. 时间范围：operateTime 开始时间-结束时间的时间段
     * 2. 用户id：userId
     *
     * @param qp
     *     查询参数
     * @param pageSize
     *     页面大小
     */
    private static SearchSourceBuilder buildAuditSummarySearch(AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        // Summary documents are filtered on operateTime. From and to are inclusive by default, and
        // the dates are formatted as UTC strings. Because the range sits in filter context, it
        // does not score results.
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("operateTime");
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);
        // Without a userId, events of every user match.
        if (Objects.nonNull(qp.getUserId())) {
            conditionBuilder.must(QueryBuilders.termsQuery("userId", new Long[] {qp.getUserId()}));
        }
        if (StringUtils.isNotEmpty(qp.getTransactionTag())) {
            // The tag must be a configured key of transactionLogTypes, because its type's meta
            // entities are read directly.
            LogTransactionType transactionType = transactionLogTypes.get(qp.getTransactionTag());
            if (!CollectionUtils.isEmpty(transactionType.getMetaEntities())) {
                // A type that lists meta entities matches events whose formId is one of them.
                conditionBuilder.must(QueryBuilders.termsQuery(FIELD_FORMID, transactionType.getMetaEntities()));
            } else {
                // A type with no meta entities acts as the catch-all: its events are those whose
                // formId belongs to no other type. With types A{f1,f2}, B{f3} and C{} and tag C,
                // the query excludes formId in {f1,f2,f3}.
                List<String> antiEntities = new ArrayList<>(10);
                transactionLogTypes.entrySet().stream()
                    .filter(x -> !qp.getTransactionTag().equalsIgnoreCase(x.getKey()))
                    .forEach(x -> {
                        antiEntities.addAll(x.getValue().getMetaEntities());
                    });
                conditionBuilder.mustNot(QueryBuilders.termsQuery(FIELD_FORMID, antiEntities));
            }

        }

        // The from and size set below are defaults; search overwrites both from the page number.
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }

    /**
     * 构造审计日志详情数据查询
     * <p>
     * 需要的索引字段有：
     * 1. 时间范围：created 开始时间-结束时间的时间段
     * 2. 事件id：eventId，以及各维度成员编码
     *
     * @param qp
     *     查询参数
     */
    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        // Data documents are filtered on their created field, not on operateTime, over the same
        // UTC start and end.
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        // An empty or null set adds no eventId clause, so the query is then limited only by time
        // and the dimension filters.
        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
        }

        // Each non-empty dimension set adds a terms clause: members within one dimension are ORed,
        // and dimensions are ANDed together.
        if (!CollectionUtils.isEmpty(qp.getAccountDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(ACCOUNT, qp.getAccountDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getScenarioDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(SCENARIO, qp.getScenarioDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getYearDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(YEAR, qp.getYearDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getPeriodDims())) {
            conditionBuilder.must((QueryBuilders.termsQuery(PERIOD, qp.getPeriodDims())));
        }

        // When any special currency is requested, entity, process and currency are filtered
        // together as groups instead of as three independent clauses.
        if (!CollectionUtils.isEmpty(qp.getCurrencyDims()) && CollectionUtils.containsAny(qp.getCurrencyDims(), SPECIAL_CURRENCY)) {
            // 存在特殊(ec, dc)币种的情况下， 只支持单个实体的查询
            if (qp.getEntityDims().size() != 1) {
                throw new IllegalArgumentException("only one entity is specified if the currency include 'EC', or 'DC'");
            }
            if (CollectionUtils.isEmpty(qp.getProcessDims())) {
                throw new IllegalArgumentException(
                    "the process dimension must be specified if the currency include 'EC', or 'DC'");
            }
            // Example: entity E1, processes {ERpt, Rpt}, currencies {CNY, EC}. This gives one
            // group E1/{Rpt}/{CNY}, since ERpt maps to Rpt, and two EC groups, one resolved for
            // ERpt and one for Rpt, each with process Rpt.
            List<CurrencyConditionGrp> currencyConGrp =
                buildCurrencyConditionGroup(qp.getModelId(), qp.getEntityDims().iterator().next(), qp.getProcessDims(),
                    qp.getCurrencyDims());
            if (!currencyConGrp.isEmpty()) {
                // This bool holds only should clauses and sits in a must, so a row has to match at
                // least one whole group of entity, process and currency.
                BoolQueryBuilder currencyQueryBuilder = QueryBuilders.boolQuery();
                for (CurrencyConditionGrp currencyConditionGrp : currencyConGrp) {
                    BoolQueryBuilder oneGrpCondition = QueryBuilders.boolQuery();
                    oneGrpCondition.must(QueryBuilders.termsQuery(ENTITY, currencyConditionGrp.getEntityNum()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(PROCESS, currencyConditionGrp.getProcessNums()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(CURRENCY, currencyConditionGrp.getCurrencyNums()));
                    currencyQueryBuilder.should(oneGrpCondition);
                }
                conditionBuilder.must(currencyQueryBuilder);
            }
        } else {
            // Without special currencies, each of the three dimensions filters on its own, and
            // process numbers pass through the conversion table first.
            if (!CollectionUtils.isEmpty(qp.getEntityDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(ENTITY, qp.getEntityDims()));
            }
            if (!CollectionUtils.isEmpty(qp.getProcessDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(PROCESS, mapSpecialProcess(qp.getProcessDims())));
            }
            if (!CollectionUtils.isEmpty(qp.getCurrencyDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(CURRENCY, qp.getCurrencyDims()));
            }
        }

        if (!CollectionUtils.isEmpty(qp.getAuditTrailDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(AUDITTRIAL, qp.getAuditTrailDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getChangeTypeDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(CHANGETYPE, qp.getChangeTypeDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getInternalCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(INTERNALCOMPANY, qp.getInternalCompanyDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getDataSortDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(DATASORT, qp.getDataSortDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getMultiGAAPDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MULTIGAAP, qp.getMultiGAAPDims()));
        }
        if (!CollectionUtils.isEmpty(qp.getMyCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MYCOMPANY, qp.getMyCompanyDims()));
        }

        // Each key is a custom dimension number used directly as the field name in data documents;
        // entries with an empty set add no clause.
        if (!CollectionUtils.isEmpty(qp.getCustomDefinedFilters())) {
            for (Map.Entry<String, Set<String>> custEntry : qp.getCustomDefinedFilters().entrySet()) {
                Set<String> custDims = custEntry.getValue();
                if (!CollectionUtils.isEmpty(custDims)) {
                    conditionBuilder.must(QueryBuilders.termsQuery(custEntry.getKey(), custDims));
                }
            }
        }

        // The order follows the same isSortByTimeAsc flag as the summary search, applied to
        // created.
        searchSourceBuilder.sort(DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder);
        }
        return searchSourceBuilder;
    }

    /**
     * 构造 币种/流程的过滤条件
     * <p>
     * 非特殊币种按全部流程组成一组条件；特殊币种（EC, DC, PC）按每个流程分别转换为实际币种后各组成一组条件。
     *
     * @param modelId
     *     模型id
     * @param entityNumber
     *     实体编码，对于 DC,EC 币种来说，必须且只能指定一个实体
     * @param processNumbers
     *     流程编码
     * @param currencyNumbers
     *     币种编码
     */
    private static List<CurrencyConditionGrp> buildCurrencyConditionGroup(long modelId, String entityNumber,
        Set<String> processNumbers, Set<String> currencyNumbers) {
        if (StringUtils.isEmpty(entityNumber)) {
            throw new IllegalArgumentException("param entityNumber is empty");
        }
        if (CollectionUtils.isEmpty(processNumbers)) {
            throw new IllegalArgumentException("param processNumbers can not be empty");
        }
        if (CollectionUtils.isEmpty(currencyNumbers)) {
            throw new IllegalArgumentException("param currencyNumbers can not be empty");
        }

        List<CurrencyConditionGrp> result = new ArrayList<>(8);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The entity is looked up by number so that its id can be passed to the currency
        // conversion below.
        IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNum, entityNumber);
        // 非特殊币种
        Set<String> nonSpecialCurs =
            currencyNumbers.stream().filter(x -> !SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());
        // All ordinary currencies share one group covering every requested process, after
        // conversion.
        if (!nonSpecialCurs.isEmpty()) {
            result.add(new CurrencyConditionGrp(entityNumber, mapSpecialProcess(processNumbers), nonSpecialCurs));
        }

        // 特殊币种
        Set<String> specialCurs =
            currencyNumbers.stream().filter(x -> SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());
        // 按实体和流程把特殊币种转换为实际币种
        for (String specialCur : specialCurs) {
            for (String process : processNumbers) {

                // The second element of the returned pair is taken as the real currency number
                // that the special currency stands for under this entity and process.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
                    entityTreeNode.getId(), process, specialCur, 0L, 0L);
                String newCurrency = pair.p2;

                // The process is converted only after the currency lookup, so the lookup sees the
                // original ERpt-style number while the filter uses Rpt.
                result.add(new CurrencyConditionGrp(entityNumber,
                    Collections.singleton(mapSpecialProcess(process)), Collections.singleton(newCurrency)));
            }
        }
        return result;
    }

    /**
     * One OR branch of the currency filter: buildAuditDataSearch turns each instance into an AND
     * of entity, process and currency terms.
     */
    private static class CurrencyConditionGrp {
        public CurrencyConditionGrp(String entityNum, Set<String> processNums, Set<String> currencyNums) {
            this.entityNum = entityNum;
            this.processNums = processNums;
            this.currencyNums = currencyNums;
        }

        private String entityNum;

        private Set<String> processNums;

        private Set<String> currencyNums;

        public String getEntityNum() {
            return entityNum;
        }

        public Set<String> getProcessNums() {
            return processNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }
    }

    /**
     * Built only through Builder. It keeps references to the builder's sets and map rather than
     * copies, so a change to a collection after build shows through.
     */
    public static class AuditLogQueryParam {
        private final Long modelId;
        private final Long userId;
        private final Date startTime;
        private final Date endTime;
        /**
         * 交易类型
         */
        private final String transactionTag;
        private final Set<String> entityDims;
        private final Set<String> accountDims;
        private final Set<String> scenarioDims;
        private final Set<String> yearDims;
        private final Set<String> periodDims;
        private final Set<String> processDims;
        private final Set<String> currencyDims;
        private final Set<String> auditTrailDims;
        private final Set<String> changeTypeDims;
        private final Set<String> internalCompanyDims;
        private final Set<String> dataSortDims;
        private final Set<String> multiGAAPDims;
        private final Set<String> myCompanyDims;
        private final Map<String, Set<String>> customDefinedFilters;
        /**
         * buildAuditSummarySearch and buildAuditDataSearch read this field directly to choose
         * ascending or descending time order.
         */
        private boolean isSortByTimeAsc = false;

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

        public String getTransactionTag() {
            return transactionTag;
        }

        public Set<String> getEntityDims() {
            return entityDims;
        }

        public Set<String> getAccountDims() {
            return accountDims;
        }

        public Set<String> getScenarioDims() {
            return scenarioDims;
        }

        public Set<String> getYearDims() {
            return yearDims;
        }

        public Set<String> getPeriodDims() {
            return periodDims;
        }

        public Set<String> getProcessDims() {
            return processDims;
        }

        public Set<String> getCurrencyDims() {
            return currencyDims;
        }

        public Set<String> getAuditTrailDims() {
            return auditTrailDims;
        }

        public Set<String> getChangeTypeDims() {
            return changeTypeDims;
        }

        public Set<String> getInternalCompanyDims() {
            return internalCompanyDims;
        }

        public Set<String> getDataSortDims() {
            return dataSortDims;
        }

        public Set<String> getMultiGAAPDims() {
            return multiGAAPDims;
        }

        public Set<String> getMyCompanyDims() {
            return myCompanyDims;
        }

        public boolean isSortByTimeAsc() {
            return isSortByTimeAsc;
        }

        public Map<String, Set<String>> getCustomDefinedFilters() {
            return customDefinedFilters;
        }

        private AuditLogQueryParam(Builder builder) {
            this.modelId = builder.modelId;
            this.userId = builder.userId;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
            this.transactionTag = builder.transactionTag;
            this.entityDims = builder.entityDims;
            this.accountDims = builder.accountDims;
            this.scenarioDims = builder.scenarioDims;
            this.yearDims = builder.yearDims;
            this.periodDims = builder.periodDims;
            this.processDims = builder.processDims;
            this.currencyDims = builder.currencyDims;
            this.auditTrailDims = builder.auditTrailDims;
            this.changeTypeDims = builder.changeTypeDims;
            this.internalCompanyDims = builder.internalCompanyDims;
            this.dataSortDims = builder.dataSortDims;
            this.multiGAAPDims = builder.multiGAAPDims;
            this.myCompanyDims = builder.myCompanyDims;
            this.customDefinedFilters = builder.customDefinedFilters;
            this.isSortByTimeAsc = builder.isSortByTimeAsc;
        }

        /**
         * The constructor enforces the required fields: modelId above 0 and non-null start and end
         * times. Every other filter is optional, and a null or empty set adds no condition. Only
         * setUserId returns the builder for chaining.
         */
        public static class Builder {
            private long modelId;
            private Long userId;
            private Date startTime;
            private Date endTime;
            private String transactionTag;
            private Set<String> entityDims;
            private Set<String> accountDims;
            private Set<String> scenarioDims;
            private Set<String> yearDims;
            private Set<String> periodDims;
            private Set<String> processDims;
            private Set<String> currencyDims;
            private Set<String> auditTrailDims;
            private Set<String> changeTypeDims;
            private Set<String> internalCompanyDims;
            private Set<String> dataSortDims;
            private Set<String> multiGAAPDims;
            private Set<String> myCompanyDims;
            /**
             * Starts as an empty map so addCustomDims can put without a null check; every param
             * built from this builder shares this map.
             */
            private Map<String, Set<String>> customDefinedFilters = new HashMap<>(2);
            private boolean isSortByTimeAsc = false;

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

            /**
             * Can be called more than once; each result shares this builder's collections, so
             * later setter or addCustomDims calls on a reused builder can change earlier results.
             */
            public AuditLogQueryParam build() {
                return new AuditLogQueryParam(this);
            }

            public Builder setUserId(Long userId) {
                this.userId = userId;
                return this;
            }

            public void setTransactionTag(String transactionTag) {
                this.transactionTag = transactionTag;
            }

            public void setEntityDims(Set<String> entityDims) {
                this.entityDims = entityDims;
            }

            public void setAccountDims(Set<String> accountDims) {
                this.accountDims = accountDims;
            }

            public void setScenarioDims(Set<String> scenarioDims) {
                this.scenarioDims = scenarioDims;
            }

            public void setYearDims(Set<String> yearDims) {
                this.yearDims = yearDims;
            }

            public void setPeriodDims(Set<String> periodDims) {
                this.periodDims = periodDims;
            }

            public void setProcessDims(Set<String> processDims) {
                this.processDims = processDims;
            }

            public void setCurrencyDims(Set<String> currencyDims) {
                this.currencyDims = currencyDims;
            }

            public void setAuditTrailDims(Set<String> auditTrailDims) {
                this.auditTrailDims = auditTrailDims;
            }

            public void setChangeTypeDims(Set<String> changeTypeDims) {
                this.changeTypeDims = changeTypeDims;
            }

            public void setInternalCompanyDims(Set<String> internalCompanyDims) {
                this.internalCompanyDims = internalCompanyDims;
            }

            public void setDataSortDims(Set<String> dataSortDims) {
                this.dataSortDims = dataSortDims;
            }

            public void setMultiGAAPDims(Set<String> multiGAAPDims) {
                this.multiGAAPDims = multiGAAPDims;
            }

            public void setMyCompanyDims(Set<String> myCompanyDims) {
                this.myCompanyDims = myCompanyDims;
            }

            /**
             * The key is the custom dimension number and the value is the member numbers to match;
             * adding the same key again replaces its set.
             */
            public void addCustomDims(String customDimName, Set<String> internalCompanyDims) {
                this.customDefinedFilters.put(customDimName, internalCompanyDims);
            }

            /**
             * @param isSortByTimeAsc
             *     操作时间正序，即最早的排在最上
             */
            public void setIsSortByTimeAsc(boolean isSortByTimeAsc) {
                // Ascending puts the earliest events first. Both the summary and the data search
                // use this, so by default the newest come first.
                this.isSortByTimeAsc = isSortByTimeAsc;
            }
        }
    }

    /**
     * 把指定的搜索结果转换为Map
     */
    public static List<Map<String, Object>> convertHits(SearchHit[] hits) {
        // An empty array gives an immutable empty list, so callers must not add to the result.
        if (ArrayUtils.isEmpty(hits)) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();

        // Only each hit's _source is parsed, so document metadata such as the hit id is not part
        // of the map.
        return Arrays.stream(hits).map(hit -> {
            try {
                Map<String, Object> src = objectMapper.readValue(hit.getSourceAsString(),
                    new TypeReference<Map<String, Object>>() {});
                return src;
            } catch (IOException e) {
                // One unparsable hit aborts the whole conversion; the raw source is put into the
                // message, and the IOException is not attached as the cause.
                throw new KDBizException(ESClient.getErrorCode(),
                    "failed to parse string to map:" + hit.getSourceAsString());
            }
        }).collect(Collectors.toList());
    }

    /**
     * ES：维度成员，存的是成员的编码 number。
     * <p>
     * 转换到实体成员，是根据编码去找名字。
     */
    private static List<AuditLogBill> convertAuditLogToBill(long modelId, SearchHit[] hits,
        Map<String, Map<String, Object>> eventIdSummaryDocDict) {
        // Each dimension's members are loaded once for the whole batch, so every row afterwards
        // resolves its members from in-memory maps.
        List<Map<String, Object>> dataDocs = convertHits(hits);
        // 维度
        Map<Object, DynamicObject> entityNumberIdMap = mapMemberNumberToID(dataDocs, ENTITY, modelId);
        Map<Object, DynamicObject> accountNumberIdMap = mapMemberNumberToID(dataDocs, ACCOUNT, modelId);
        Map<Object, DynamicObject> scenarioNumberIdMap = mapMemberNumberToID(dataDocs, SCENARIO, modelId);
        Map<Object, DynamicObject> yearNumberIdMap = mapMemberNumberToID(dataDocs, YEAR, modelId);
        Map<Object, DynamicObject> periodNumberIdMap = mapMemberNumberToID(dataDocs, PERIOD, modelId);
        Map<Object, DynamicObject> processNumberIdMap = mapMemberNumberToID(dataDocs, PROCESS, modelId);
        Map<Object, DynamicObject> currencyNumberIdMap = mapMemberNumberToID(dataDocs, CURRENCY, modelId);
        Map<Object, DynamicObject> auditTrailNumberIdMap = mapMemberNumberToID(dataDocs, AUDITTRIAL, modelId);
        Map<Object, DynamicObject> changeTypeNumberIdMap = mapMemberNumberToID(dataDocs, CHANGETYPE, modelId);
        Map<Object, DynamicObject> internalCompanyNumberIdMap = mapMemberNumberToID(dataDocs, INTERNALCOMPANY, modelId);
        Map<Object, DynamicObject> multiGAAPNumberIdMap = mapMemberNumberToID(dataDocs, MULTIGAAP, modelId);
        Map<Object, DynamicObject> myCompanyNumberIdMap = mapMemberNumberToID(dataDocs, MYCOMPANY, modelId);
        Map<Object, DynamicObject> dataSortNumberIdMap = mapMemberNumberToID(dataDocs, DATASORT, modelId);


        // The custom dimension order from dseq decides which custom values become C1 through C6
        // below.
        List<String> custDimNums = listCustomDimensionNumbers(modelId);

        Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap = new HashMap<>(custDimNums.size());
        for (String custDim : custDimNums) {
            Map<Object, DynamicObject> oneNumberIdMap = mapMemberNumberToID(dataDocs, custDim, modelId);
            customDimsionNumberIdMap.put(custDim, oneNumberIdMap);
        }

        // User ids are stored as strings in summary documents; a non-numeric value would throw
        // NumberFormatException here and stop the conversion.
        Set<Long> userIds = eventIdSummaryDocDict.values().stream() //
            .map(x -> (String)x.get("userId")) //
            .filter(x -> StringUtils.isNotEmpty(x)) //
            .map(x -> Long.parseLong(x)) //
            .collect(Collectors.toSet());

        Map<Object, DynamicObject> userCache =
            BusinessDataServiceHelper.loadFromCache(userIds.toArray(new Long[0]), "bos_user");

        // The system property fi.bcm.auditlog.islog set to true logs every converted data document
        // in full at info level.
        boolean isShowAuditLogData =
            Boolean.parseBoolean(System.getProperty("fi.bcm.auditlog.islog", Boolean.FALSE.toString()));

        return dataDocs.stream().map(x -> {
            AuditLogBill logBill = new AuditLogBill();

            String eventId = (String)x.get("eventId");

            if (isShowAuditLogData) {
                LOG.info("audit_log_search_log: eventId:{} {}", eventId, JacksonUtils.toJson(x));
            }
            logBill.setEventId(eventId);
            // Read from the parsed source map, so it is set only when the stored document itself
            // has a field named _id.
            logBill.setDataDocId((String)x.get("_id"));

            Map<String, Object> summaryDoc = eventIdSummaryDocDict.get(eventId);
            // A detail row whose summary is missing keeps null user, ip, operate type and
            // transaction type and is only logged.
            if (Objects.nonNull(summaryDoc)) {
                logBill.setTraceId((String)summaryDoc.get("traceId"));
                String userId = (String)summaryDoc.get("userId");
                if (StringUtils.isNotEmpty(userId)) {
                    logBill.setUserDy(userCache.get(Long.parseLong(userId)));
                }
                logBill.setIp((String)summaryDoc.get("ip"));
                logBill.setOperateType((String)summaryDoc.get("operateType"));
                // Form ids with no configured type fall back to the show name registered under
                // biz_rule.
                logBill.setTransactionType(metaEntityTransactionTypeMap.getOrDefault(summaryDoc.get("formId"),
                    metaEntityTransactionTypeMap.get("biz_rule")));
                // A summary whose user could not be loaded is logged in full so the missing user
                // can be traced.
                if (Objects.isNull(logBill.getUserDy())) {
                    LOG.info("audit_log_search_blank summary: {}", JacksonUtils.toJson(summaryDoc));
                }
            } else {
                LOG.info("audit_log_search_without_summary: eventID[{}], is involved into filter event ids: {}",
                    eventId, eventIdSummaryDocDict.containsKey(eventId));
            }

            // An unparsable created value leaves the operate time null instead of dropping the
            // row.
            try {
                logBill.setOperateTime(ESDateUtils.parseUTCDate((String)x.get("created")));
            } catch (Exception e) {
                LOG.error("failed_to_parse_es_dat_formate: " + x.get("created"), e);
                logBill.setOperateTime(null);
            }

            // Only the entity lookup passes true, which enables the underscore fallback in
            // tolerateRetrieveMember.
            logBill.setEntityDy(tolerateRetrieveMember(entityNumberIdMap, x.get(ENTITY), true));
            logBill.setAccountDy(tolerateRetrieveMember(accountNumberIdMap, x.get(ACCOUNT)));
            logBill.setScenarioDy(tolerateRetrieveMember(scenarioNumberIdMap, x.get(SCENARIO)));
            logBill.setYearDy(tolerateRetrieveMember(yearNumberIdMap, x.get(YEAR)));
            logBill.setPeriodDy(tolerateRetrieveMember(periodNumberIdMap, x.get(PERIOD)));
            logBill.setProcessDy(tolerateRetrieveMember(processNumberIdMap, x.get(PROCESS)));
            logBill.setCurrencyDy(tolerateRetrieveMember(currencyNumberIdMap, x.get(CURRENCY)));
            logBill.setAuditTrailDy(tolerateRetrieveMember(auditTrailNumberIdMap, x.get(AUDITTRIAL)));
            logBill.setChangeTypeDy(tolerateRetrieveMember(changeTypeNumberIdMap, x.get(CHANGETYPE)));
            logBill.setInternalCompanyDy(tolerateRetrieveMember(internalCompanyNumberIdMap, x.get(INTERNALCOMPANY)));
            logBill.setDataSortDy(tolerateRetrieveMember(dataSortNumberIdMap, x.get(DATASORT)));
            logBill.setMultiGAAPDy(tolerateRetrieveMember(multiGAAPNumberIdMap, x.get(MULTIGAAP)));
            logBill.setMyCompanyDy(tolerateRetrieveMember(myCompanyNumberIdMap, x.get(MYCOMPANY)));

            // Missing old or new values become empty strings, and any other type is rendered with
            // String.valueOf.
            logBill.setOldValue(Objects.isNull(x.get("oldValue")) ? "" : String.valueOf(x.get("oldValue")));
            logBill.setNewValue(Objects.isNull(x.get("newValue")) ? "" : String.valueOf(x.get("newValue")));
            logBill.setTypeChange((String)x.get("typeChange"));

            // Only the first six custom dimensions are shown; a seventh or later custom dimension
            // is never put on the bill.
            if (custDimNums.size() > 0) {
                String firstCustDimNum = custDimNums.get(0);
                logBill.setC1Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(firstCustDimNum), x.get(firstCustDimNum)));
            }
            if (custDimNums.size() > 1) {
                String secondCustDim = custDimNums.get(1);
                logBill.setC2Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(secondCustDim), x.get(secondCustDim)));
            }
            if (custDimNums.size() > 2) {
                String thirdCustDimNum = custDimNums.get(2);
                logBill.setC3Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(thirdCustDimNum), x.get(thirdCustDimNum)));
            }
            if (custDimNums.size() > 3) {
                String fourthCustDimNum = custDimNums.get(3);
                logBill.setC4Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fourthCustDimNum), x.get(fourthCustDimNum)));
            }
            if (custDimNums.size() > 4) {
                String fifthCustDimNum = custDimNums.get(4);
                logBill.setC5Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fifthCustDimNum), x.get(fifthCustDimNum)));
            }
            if (custDimNums.size() > 5) {
                String sixCustDimNum = custDimNums.get(5);
                logBill.setC6Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(sixCustDimNum), x.get(sixCustDimNum)));
            }
            return logBill;
        }).collect(Collectors.toList());
    }

    /**
     * 对于指定的纬度编码，容错获取prop
     */
    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // Non-entity dimensions use exact number matching only.
        return tolerateRetrieveMember(indexData, memberNumber, false);
    }

    /**
     * 对于指定的纬度编码，容错获取prop；找不到时返回只带编码的新成员对象
     *
     * @param isEntityDimension
     *     是否是实体纬度，实体纬度的值包含_时，去掉第一个_及其之前的部分后再按编码匹配
     */
    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber,
        boolean isEntityDimension) {
        // A dimension whose value appears in no document gets an empty map from
        // mapMemberNumberToID, so every bill gets null for it.
        if (indexData.values().isEmpty()) {
            return null;
        }

        // The number property is resolved once from the first member's type and reused for every
        // member, since all members come from the same entity type.
        IDataEntityProperty numberProp = null;
        // The map is keyed by member id, not by number, so each row scans every member; the cost
        // grows with rows times members.
        for (Map.Entry<Object, DynamicObject> entry : indexData.entrySet()) {
            DynamicObject dyn = entry.getValue();
            if (numberProp == null) {
                numberProp = dyn.getDataEntityType().getProperties().get(NUMBER);
            }
            String number = dyn.getString(numberProp);
            // memberNumber is an Object, so only a String value equal to the member number matches
            // here.
            if (StringUtils.isNotEmpty(number) && number.equals(memberNumber)) {
                return dyn;
            }
        }

        // Runs only for the entity dimension with a value containing an underscore. Everything up
        // to and including the first underscore is dropped, so ORG_E001 is matched as E001.
        for (Map.Entry<Object, DynamicObject> entry : indexData.entrySet()) {
            if (isEntityDimension) {
                if (Objects.nonNull(memberNumber) && memberNumber.toString().contains("_")) {
                    DynamicObject dyn = entry.getValue();

                    String number = dyn.getString(numberProp);

                    String memberNumberStr = memberNumber.toString();
                    String finalMemberNumberStr = memberNumberStr.substring(memberNumberStr.indexOf("_") + 1);
                    if (StringUtils.isNotEmpty(number) && number.equals(finalMemberNumberStr)) {
                        return dyn;
                    }
                }
            }
        }

        // When nothing matches, a blank member carrying only the raw number is returned, so the
        // bill still shows the stored number.
        return getNewDynamic(indexData, memberNumber);
    }

    private static DynamicObject getNewDynamic(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // The map is non-empty here because of the check above; any member serves as the template
        // for the entity type.
        DynamicObject sample = indexData.values().iterator().next();
        DynamicObject newDy = (DynamicObject)sample.getDynamicObjectType().createInstance();
        newDy.set(NUMBER, memberNumber);
        newDy.set(NAME, "");
        return newDy;
    }

    /**
     * Any dimension key not listed here is treated as a custom dimension and is read from
     * bcm_userdefinedmembertree.
     */
    private static Map<String, String> dataMappingDimensionToMainEntityType = new HashMap<>(10);
    static {
        dataMappingDimensionToMainEntityType.put(ENTITY, "bcm_entitymembertree");
        dataMappingDimensionToMainEntityType.put(ACCOUNT, "bcm_accountmembertree");

        dataMappingDimensionToMainEntityType.put(SCENARIO, "bcm_scenemembertree");
        dataMappingDimensionToMainEntityType.put(YEAR, "bcm_fymembertree");
        dataMappingDimensionToMainEntityType.put(PERIOD, "bcm_periodmembertree");
        dataMappingDimensionToMainEntityType.put(PROCESS, "bcm_processmembertree");
        dataMappingDimensionToMainEntityType.put(CURRENCY, "bcm_currencymembertree");
        dataMappingDimensionToMainEntityType.put(AUDITTRIAL, "bcm_audittrialmembertree");
        dataMappingDimensionToMainEntityType.put(CHANGETYPE, "bcm_changetypemembertree");
        dataMappingDimensionToMainEntityType.put(INTERNALCOMPANY, "bcm_icmembertree");
        dataMappingDimensionToMainEntityType.put(MYCOMPANY, "bcm_mycompanymembertree");
        dataMappingDimensionToMainEntityType.put(DATASORT, "bcm_datasortmembertree");
        dataMappingDimensionToMainEntityType.put(MULTIGAAP, "bcm_rulemembertree");
    }

    /**
     * 建立 编码-纬度实体成员动态对象 的映射关系
     *
     * @param targetDimensionKey
     *     数据纬度编码（如Entity, Account或自定义维度编码）
     */
    private static Map<Object, DynamicObject> mapMemberNumberToID(List<Map<String, Object>> auditDataDocs,
        String targetDimensionKey, long modelId) {
        // A key is a custom dimension exactly when it is missing from
        // dataMappingDimensionToMainEntityType.
        boolean isCustomDimension = !dataMappingDimensionToMainEntityType.containsKey(targetDimensionKey);

        String mainEntity = isCustomDimension ? "bcm_userdefinedmembertree"
            : dataMappingDimensionToMainEntityType.get(targetDimensionKey);

        // Collects the distinct member numbers that actually occur in the documents for this
        // dimension.
        Set<String> entityNumbers = auditDataDocs.stream()
            .filter(x -> x.containsKey(targetDimensionKey))
            .map(x -> (String)x.get(targetDimensionKey))
            .collect(Collectors.toSet());

        // No document carries this dimension, so nothing is loaded and callers get an empty map.
        if (entityNumbers.isEmpty()) {
            return Collections.emptyMap();
        }

        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        // Below 100 distinct numbers, the load is limited to those numbers; at 100 or more, all of
        // the model's members in that tree are loaded instead. For example, 150 distinct account
        // numbers load every account member of the model.
        if (entityNumbers.size() < 100) {
            memberFilters.add(NUMBER, "in", entityNumbers);
        }
        // Shared-storage members are excluded, so each number should resolve to one non-shared
        // member.
        memberFilters.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        // Custom members of every custom dimension share one tree entity, so members are limited
        // to the dimension whose number equals this key.
        if (isCustomDimension) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId).add(NUMBER, "=", targetDimensionKey).add("issysdimension", "=",
                "0");
            DynamicObject customDimension = QueryServiceHelper.queryOne("bcm_dimension", "id", qf.toArray());
            memberFilters.add("dimension", "=", customDimension.getLong("id"));
        }

        // The result is keyed by member id, which is why tolerateRetrieveMember matches numbers by
        // scanning values instead of looking keys up.
        Map<Object, DynamicObject> members =
            BusinessDataServiceHelper.loadFromCache(mainEntity, "id,number,name", memberFilters.toArray());
        return members;
    }

    /**
     * 对一批流程编码做特殊流程转换（如 ERpt 转为 Rpt），不在转换表中的保持不变
     */
    private static Set<String> mapSpecialProcess(Set<String> processNumbers) {
        // Null or empty input gives an immutable empty set.
        if (CollectionUtils.isEmpty(processNumbers)) {
            return Collections.emptySet();
        }

        // Distinct inputs can merge into one, so {ERpt, Rpt} becomes {Rpt}.
        return processNumbers.stream().map(x -> PROCESS_NUMBER_CONVERT_MAP.getOrDefault(x, x))
            .collect(Collectors.toSet());
    }

    /**
     * 对单个流程编码做特殊流程转换，不在转换表中的保持不变
     */
    private static String mapSpecialProcess(String processNumber) {
        // Used per process when building special-currency groups, so each group keeps exactly one
        // converted process.
        return PROCESS_NUMBER_CONVERT_MAP.getOrDefault(processNumber, processNumber);
    }
}
