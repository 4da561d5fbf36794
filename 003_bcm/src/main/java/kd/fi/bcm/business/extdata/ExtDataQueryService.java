/*
 * Reads extended-data records for one model and data model, filtered by dimension members, and
 * returns them as an array of EDRow objects that follow the column layout in the result metadata.
 * populate is the entry point: queryDataset checks the dimension filter and decides whether rows
 * must be aggregated. It then builds the filter in two passes (setFilter, then finallyFilter),
 * queries bcm_extenddata or bcm_extenddata_bus, joins sort keys, applies the top-N limit and
 * orders the rows; fillRows then maps each row onto the metadata columns. While the filter is
 * built, the query object's dimension filter is rewritten in place, and originalMap and
 * orgSetForOrder record values that later steps read. The aggregation decision and the list of
 * unique fields are cached per thread.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances keep state between calls (metadata, original process and audit-trail picks,
 * organisation ids for entity sorting), so one query's filter building and ordering should run on
 * one instance in the order queryDataset uses.
 */
public class ExtDataQueryService {

    /**
     * Column layout used by fillRows to create rows. populate sets it; callers that use fillRows
     * directly must call setMetaData first.
     */
    private EDResultSetMetaData metaData;

    /**
     * Entity, process and audit-trail filters are written by setFilter after they have been
     * expanded or rewritten. finallyFilter writes every other dimension, so each dimension's
     * condition is added in exactly one of the two passes.
     */
    public static final Set<String> changeDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
    /**
     * Process members that getSwitchProcess maps to another process before its children are
     * collected.
     */
    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * Holds the process and audit-trail values as selected, before
     * resetFilterByProcessAndAuditTrail widens them; isCCTotalTree and isCTTree read the process
     * entry from here. Each setFilter call overwrites it.
     */
    private Map<String, String[]> originalMap = new HashMap<>(4);
    /**
     * Ids of the merge-participating child organisations found by getAllOrgNums.
     * getMemberOrderFilter uses them to limit the entity member-order rows it joins. This stays
     * null until an entity filter is expanded to its children.
     */
    private Set<Long> orgSetForOrder;

    /**
     * Caches the queried dataset and reads all of its rows before closing the cache, so the rows
     * can be reused by index. metaData is assigned first because fillRows builds each row from it.
     */
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        this.metaData = metaData;
        DataSet ds = queryDataset(edQueryComInfo);
        String cache = DataSetUtil.cacheDataSet(ds);
        EDRow[] result = fillRows(DataSetUtil.getAllData(cache), edQueryComInfo);
        DataSetUtil.close(cache);
        return result;

    }

    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Original-data queries skip the check. Otherwise all seven fixed dimensions must be present,
     * because needSum, getChildAllProcessDataFilter and resetOrgFilter read the first value of
     * each one without a null check.
     */
    private static void checkQueryInfo(EdQueryComInfo edQueryComInfo) {
        if (edQueryComInfo.isQueryOriData()) {
            return;
        }
        if (!edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber()) || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber())
                || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber())
                || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber())
                || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber())
                || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber())
                || !edQueryComInfo.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
        }
    }


    /**
     * Returns either detail rows (with id and sid, ordered and limited) or rows grouped and summed
     * by getSumDataSet, depending on needSum. In both cases the column totals requested in sumcols
     * are stored back on the query object.
     */
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
        checkQueryInfo(edQueryComInfo);
        String select;
        QFilter qf;
        DataSet ds;
        // The COMMON group type reads bcm_extenddata; every other group type reads
        // bcm_extenddata_bus.
        String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
        if (!needSum(edQueryComInfo)) {
            select = getSelectCols(edQueryComInfo, false);
            // setFilter must run before finallyFilter: it expands process, audit trail and entity
            // in the shared dimension-filter map, and then adds their conditions.
            qf = setFilter(edQueryComInfo, true, false);
            finallyFilter(edQueryComInfo, qf);
            ds = QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, select, new QFilter[]{qf}, null);
            // orderDs returns null when sort info is absent or the query is for organisation save;
            // topDs tests the same conditions, so the top-N limit is applied only on the branch
            // where ods is not null. The limit is applied before the final orderBy, so the sort
            // order picks among the rows already kept.
            OrderResult ods = orderDs(edQueryComInfo, ds, select);
            if (ods != null) {
                ds = ods.getDs();
                ds = topDs(edQueryComInfo, ds);
                ds = ds.orderBy(ods.getOrder());
            }
        } else {
            ds = getSumDataSet(edQueryComInfo, extendEntity);
        }
        // Totals are computed on the dataset that is returned, after filtering, grouping and the
        // top-N limit, so they match the rows the caller will read.
        getSumValue(edQueryComInfo, ds);
        return ds;
    }

    /**
     * Computes one grand total per requested sum column over the whole dataset. Only columns whose
     * mapped field name contains numext are summed; with sumcols [A, B] where only A maps to a
     * numext field, a non-empty result stores {A: total}. An empty dataset stores null for every
     * requested column instead, e.g. {A: null, B: null}. Any failure is rethrown as a business
     * exception carrying a localized "aggregation formula calculation error" message.
     */
    private static void getSumValue(EdQueryComInfo edQueryComInfo, DataSet ds) {
        try {
            if (edQueryComInfo.getSumcols() != null && !edQueryComInfo.getSumcols().isEmpty()) {
                String[] extselects = edQueryComInfo.getExtselects();
                if (extselects != null) {
                    String fm;
                    Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
                    // The dataset is copied before grouping so that the caller can still iterate
                    // the original. groupBy with no key fields produces at most one row holding
                    // the totals.
                    GroupbyDataSet gds = ds.copy().groupBy();
                    for (String sc : edQueryComInfo.getSumcols()) {
                        if (fieldMappedForCols.containsKey(sc)) {
                            fm = fieldMappedForCols.get(sc);
                            if (fm.contains("numext")) {
                                gds.sum(fm);
                            }
                        }
                    }

                    DataSet sds = gds.finish();
                    Map<String, BigDecimal> re = new HashMap<>();
                    if (sds.hasNext()) {
                        Row r = sds.next();
                        for (String sc : edQueryComInfo.getSumcols()) {
                            if (fieldMappedForCols.containsKey(sc)) {
                                fm = fieldMappedForCols.get(sc);
                                if (fm.contains("numext")) {
                                    re.put(sc, r.getBigDecimal(fieldMappedForCols.get(sc)));
                                }

                            }
                        }
                    } else {
                        for (String sc : edQueryComInfo.getSumcols()) {
                            re.put(sc, null);
                        }
                    }

                    edQueryComInfo.setSumValue(re);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("聚合公式计算错误。", "ExtDataQueryService_1", "fi-bcm-business", new Object[0]));
        }


    }

    /**
     * Maps dimension and extended-column keys to their physical columns. Column mappings are added
     * second, so they replace dimension mappings that share a key.
     */
    private static Map<String, String> getKeytosqlcol(EdQueryComInfo edQueryComInfo) {
        Map<String, String> keytosqlcol = new HashMap<>();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForDims(dimselects));
        }

        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
        }
        return keytosqlcol;
    }

    /**
     * Builds the sort plan. Each sort entry is either a plain column order or a join against a
     * member table that supplies an ordering key named seq1, seq2, and so on. It returns the
     * joined dataset, the order expressions and the seq columns that grouping must keep. The sort
     * entries are reordered in place by priority on the query's own list.
     */
    private OrderResult orderDs(EdQueryComInfo edQueryComInfo, DataSet ds, String select) {
        if (!edQueryComInfo.isUseForOrgSave() && edQueryComInfo.getSortInfo() != null) {
            Map<String, String> keytosqlcol = getKeytosqlcol(edQueryComInfo);
            List<String> order = new ArrayList<>();
            int seqindex = 1;
            // selects starts as the columns of the base query. Each join appends its seq column,
            // so later joins carry earlier sort keys forward.
            List<String> selects = new ArrayList(Arrays.asList(select.split(",")));
            List<String> gruopbyAdd = new ArrayList();
            List<SortInfo> sis = edQueryComInfo.getSortInfo().getSortInfos();
            sis.sort(Comparator.comparingInt(SortInfo::getSortpriority));
            Iterator sl = sis.iterator();
            while (sl.hasNext()) {
                SortInfo sortInfo = (SortInfo) sl.next();
                boolean sortorg = DimTypesEnum.ENTITY.getNumber().equals(sortInfo.getSortField());
                // An entity sort is applied only when rows are aggregated; on the detail path the
                // entity entry adds nothing to the order.
                if (sortorg && !needSum(edQueryComInfo)) {
                    continue;
                }
                // Member-order sorts are always ascending on the joined key. Intercompany uses the
                // member longnumber as its key, while other dimensions use dseq from
                // bcm_memberorder.
                if (sortInfo.getSortType() == SortInfo.SortType.MEMB) {
                    String seqfield;
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(sortInfo.getSortField())) {
                        seqfield = "seq" + seqindex++;
                        DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "longnumber");
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                    } else {
                        seqfield = "seq" + seqindex++;
                        QFilter qf = getMemberOrderFilter(edQueryComInfo, sortInfo, sortorg);
                        DataSet sort = QueryServiceHelper.queryDataSet("", "bcm_memberorder", "dseq as " + seqfield + ",number", new QFilter[]{qf}, null);
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                    }
                } else if (PositionInfo.FloatMemDisplayPattern.NAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                } else if (PositionInfo.FloatMemDisplayPattern.SIMPLENAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "simplename");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);

                    seqfield = "seq" + seqindex++;
                    sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                } else {
                    // Plain sorts order on the mapped column directly. Any sort type other than
                    // ASC gives desc. Example: a sort on a column mapped to numext1 with type DESC
                    // adds "numext1 desc".
                    order.add(keytosqlcol.get(sortInfo.getSortField()) + ' ' + (sortInfo.getSortType() == SortInfo.SortType.ASC ? "asc" : "desc"));
                }
            }

            // Example: the sorts (intercompany by member, account by name descending, amount
            // ascending) give the order [seq1 asc, seq2 desc collate zh_cn, <amount column> asc]
            // and the group-by additions [seq1, seq2].
            return new OrderResult(ds, order.toArray(new String[0]), gruopbyAdd.toArray(new String[0]));
        } else {
            return null;
        }
    }

    /**
     * Refreshes the member sort data before it is read, using the consolidation scheme only for
     * entity sorts and 0 for other dimensions. For entity sorts, the rows are limited to the
     * scheme and, once child organisations are known, to their ids plus the main organisation id.
     * Adding the main organisation id changes orgSetForOrder itself.
     */
    private QFilter getMemberOrderFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, boolean sortorg) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(edQueryComInfo.getModelId(), sortorg ? edQueryComInfo.getSortInfo().getCslschemeId() : 0L, dimid);
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimid", "=", dimid);
        if (sortorg) {
            qf.and("cslschemeid", "=", edQueryComInfo.getSortInfo().getCslschemeId());
            if (orgSetForOrder != null && !orgSetForOrder.isEmpty()) {
                orgSetForOrder.add(edQueryComInfo.getMainOrgId());
                qf.and("memberid", "in", orgSetForOrder);
            }
        }
        return qf;
    }

    /**
     * Queries the dimension's member table, chosen by the sort field, returning the requested
     * attribute renamed to seqfield together with number, which is the join key.
     */
    private static DataSet getOrderRightData(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, String seqfield, String select) {
        QFilter qf = getDimFilter(edQueryComInfo, sortInfo);
        return QueryServiceHelper.queryDataSet("", DimEntityNumEnum.getEntieyNumByNumber(sortInfo.getSortField()), select + " as " + seqfield + ",number", new QFilter[]{qf}, null);
    }

    /**
     * Limits the member rows to the model and the sort dimension, and leaves out rows whose
     * storage type is SHARE.
     */
    private static QFilter getDimFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimension", "=", dimid);
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        return qf;
    }


    private static DataSet joinDataSet(DataSet ds, DataSet sort,
                                       String onleft, String onright, List<String> order, List<String> selects,
                                       List<String> gruopbyAdd, String seqfield, boolean isDesc) {
        return joinDataSet(ds, sort, onleft, onright, order, selects, gruopbyAdd, seqfield, isDesc, false);
    }

    /**
     * Joins on the left column equal to the member number and keeps the current left columns plus
     * the new seq column. The seq column is then recorded in all three lists: selects (so the next
     * join keeps it), order, and the group-by list (so getSumDataSet keeps it through aggregation
     * and can still order by it).
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright,
                                       List<String> order, List<String> selects,
                                       List<String> gruopbyAdd, String seqfield, boolean isDesc, boolean sortByPy) {
        ds = ds.join(sort)
                .on(onleft, onright)
                .select(selects.toArray(new String[0]), new String[]{seqfield})
                .finish();
        selects.add(seqfield);
        String orderstring = seqfield + (isDesc ? " desc" : " asc");
        if (sortByPy) {
            orderstring += " collate zh_cn";
        }
        order.add(orderstring);
        gruopbyAdd.add(seqfield);
        return ds;
    }

    /**
     * Keeps the top-count rows with the largest value in the top field. That field is looked up
     * only among the extended-column mappings.
     */
    private DataSet topDs(EdQueryComInfo edQueryComInfo, DataSet ds) {
        if (!edQueryComInfo.isUseForOrgSave() && edQueryComInfo.getSortInfo() != null
                && edQueryComInfo.getSortInfo().getTopField() != null) {
            Map<String, String> keytosqlcol = new HashMap<>();
            String[] extselects = edQueryComInfo.getExtselects();
            if (extselects != null) {
                keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
            }
            ds = ds.topBy(edQueryComInfo.getSortInfo().getTopCount(),
                    new String[]{keytosqlcol.get(edQueryComInfo.getSortInfo().getTopField()) + " desc"});
        }
        return ds;
    }

    /**
     * Aggregated query. Dimension columns and non-numeric extended columns form the group key, and
     * every numext column is summed under its own name. Example: dimensions mapped to {account}
     * and columns {numext1, textext1} give group key {account, textext1} and sum(numext1). A
     * member-order sort adds seq1 to the key.
     */
    private DataSet getSumDataSet(EdQueryComInfo edQueryComInfo, String extendEntity) {
        String select;
        GroupbyDataSet gds;
        String[] extselects = edQueryComInfo.getExtselects();
        Set<String> groupby = new HashSet<>();
        List<String> sumfelds = new ArrayList<>();


        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null && dimselects.length > 0) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            groupby.addAll(fieldMappedForDims.values());
        }


        if (extselects != null && extselects.length > 0) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            for (Map.Entry<String, String> map : fieldMappedForCols.entrySet()) {
                if (!map.getValue().startsWith("numext")) {
                    groupby.add(map.getValue());
                } else {
                    sumfelds.add(map.getValue());
                }
            }
        }


        // The select omits id and sid because an aggregated row has no single record behind it.
        select = getSelectCols(edQueryComInfo, true);
        // setFilter rewrites process, audit trail and entity in the query's own filter map. A copy
        // of the map is restored afterwards, so that getChildAllProcessDataFilter and
        // finallyFilter see the selected members rather than the expanded lists.
        Map<String, String[]> oriDimFilter = new HashMap<>(edQueryComInfo.getDimFilter());
        QFilter baseFilter = setFilter(edQueryComInfo, true, false);
        edQueryComInfo.setDimFilter(oriDimFilter);
        // May OR in extra conditions that also bring in the children's process data; see
        // getChildAllProcessDataFilter.
        QFilter qf = getChildAllProcessDataFilter(edQueryComInfo, baseFilter);
        finallyFilter(edQueryComInfo, qf);
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, select, new QFilter[]{qf}, null);
        OrderResult ods = orderDs(edQueryComInfo, ds, select);
        if (ods != null) {
            ds = ods.getDs();
        }

        if (ods != null) {
            groupby.addAll(Arrays.asList(ods.getGroupby()));
        }
        // Without any group key, groupBy(null) aggregates the whole result into totals.
        gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
        if (!sumfelds.isEmpty()) {
            for (String sumfeld : sumfelds) {
                gds = gds.sum(sumfeld, sumfeld);
            }
        }
        ds = gds.finish();


        // The top-N limit and the sort run after aggregation, so they act on summed values and on
        // seq columns carried through the group key.
        ds = topDs(edQueryComInfo, ds);
        if (ods != null) {
            ds = ds.orderBy(ods.getOrder());
        }
        return ds;
    }

    private static boolean needSum(final EdQueryComInfo edQueryComInfo) {
        // The answer is cached per query object on the thread, so later calls for the same query
        // reuse the first answer even after its dimension filter is widened.
        return ThreadCache.get("ext.needsum" + edQueryComInfo.getDatamodel() + "_" + System.identityHashCode(edQueryComInfo), () -> {
            // Aggregation is forced for explicit sum requests and for organisation-save queries,
            // and never used for original-data queries. Otherwise it depends on member structure
            // and on the business status result.
            if (edQueryComInfo.isNeedSum() || edQueryComInfo.isUseForOrgSave()) {
                return true;
            }
            if (edQueryComInfo.isQueryOriData()) {
                return false;
            }

            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];

            String scValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
            String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
            String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];
            String curValue = dimFilter.get(DimTypesEnum.CURRENCY.getNumber())[0];
            String orgNumber;
            // Entity members are stored as parent_number + "_" + org number, for example parent P1
            // and org E1 give P1_E1. The parent comes from the query when it is set, or from the
            // tree structure when it is not.
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue);
                orgNumber = parentOrgBaseNumber + "_" + orgValue;
            }
            //是否合并
            IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
            IDNumberTreeNode process = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), processValue);
            IDNumberTreeNode adt = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atValue);
            // The group's isparticipmerge value must be the string "true", and the entity must
            // have children.
            boolean entityneedsum = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) && !entity.isLeaf();
            // When the status query returns no entries, the data is read as entered and never
            // summed, whatever the member structure.
            boolean canedit = isCanEdit(edQueryComInfo, scValue, yearValue, periodValue, curValue, orgNumber, process.getNumber(), adt.getNumber());
            if (canedit) {
                return false;
            }
            // Aggregation is needed when a merge group's entity has children (except for rule
            // QueryCommand queries), or when the selected process or audit-trail member has
            // children. Example: a leaf entity with a non-leaf process and a non-empty status
            // result gives true.
            return entityneedsum && !(edQueryComInfo instanceof QueryCommand) || !process.isLeaf() || !adt.isLeaf();
        });

    }

    /**
     * Asks the business-status service for the ExtBizControl status of one cell: entity and
     * currency are fixed, and process, audit trail, scenario, year and period each have one
     * member. Returns true only when the result map is empty.
     */
    private static boolean isCanEdit(EdQueryComInfo edQueryComInfo, String scValue, String yearValue, String periodValue, String curValue, String orgNumber, String process, String adt) {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(edQueryComInfo.getModelNum());
        comm.addFixDimension(DimTypesEnum.ENTITY.getNumber(), orgNumber);
        comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), curValue);
        // The cross dimensions and the cross members are matched by position, so the two lists
        // must stay in the same order.
        comm.setCrossDimensions(Arrays.asList(new String[]{DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()}));
        comm.addCrossMembers(Arrays.asList(new String[]{process, adt, scValue, yearValue, periodValue}));
        comm.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode()));
        comm.setBizGroupInMerge(edQueryComInfo.getGroupObject().getBoolean("isparticipmerge"));
        BizStatusContext extCT = new BizStatusContext(comm);
        Map<String, StatusResult> re = BizStatusServer.queryStatus(extCT);
        return re.isEmpty();
    }

    /**
     * Keeps the first record for each id and drops later ones with the same id, preserving order.
     */
    private List<DynamicObject> removeRepeatData(DynamicObject[] allDatas) {
        List<DynamicObject> realDatas = new ArrayList<>(allDatas.length);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject data : allDatas) {
            if (ids.add(data.getLong("id"))) {
                realDatas.add(data);
            }
        }
        return realDatas;
    }

    /**
     * 如果是查询已生成数据但是勾选合并情况下的手工录入节点数据的权限，需要查询初始和调整的所有数据
     *
     * @param edQueryComInfo
     * @param filter
     */
    private QFilter getChildAllProcessDataFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
        // Original-data queries return the base filter unchanged. For a non-leaf entity, the extra
        // conditions are added when the process is on the EIRpt chain with the audit trail on the
        // EntityInput chain, or when the process is on the ERpt chain with ATTotal as the audit
        // trail.
        if (edQueryComInfo.isQueryOriData()) {
            return filter;
        }
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
        String[] atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
        String orgNumber;
        if (edQueryComInfo.getParentOrg() != null) {
            orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
        } else {
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue[0]);
            orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
        }
        IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
        if (isProcessOnEIRpt(processValue[0]) && isAuditTrailOnEntityInput(atValue[0]) && !entity.isLeaf()
                || isProcessOnERpt(processValue[0]) && "ATTotal".equals(atValue[0]) && !entity.isLeaf()) {
            // The widened filters are built on a copy of the dimension-filter map, installed
            // temporarily as the query's filter, because setFilter reads and rewrites the query's
            // own map.
            Map<String, String[]> dimFilter2AllBp = new HashMap<>(dimFilter);
            String[] bps = new String[]{"CCTotal"};
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), bps);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // First added branch: process CCTotal and its ADD children with audit trail
            // AuditTrail, built with isIncludeSelfOrg false. That drops EIRpt and IRpt and removes
            // the selected organisation itself from the child list.
            QFilter childAllBPFilter = setFilter(edQueryComInfo, false, false);
            filter.or(childAllBPFilter);
            String[] mergeBPs = new String[]{"DADJ", "DEJE"};
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), mergeBPs);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // Second added branch: processes DADJ and DEJE with audit trail AuditTrail, built with
            // isOnlySelf true so that the entity is not expanded to children. The copy still holds
            // the entity list written by the first pass.
            childAllBPFilter = setFilter(edQueryComInfo, true, true);
            filter.or(childAllBPFilter);
        }
        // The original map is restored; the extra setFilter calls above widened only the copy.
        edQueryComInfo.setDimFilter(dimFilter);
        return filter;
    }

    /**
     * True when the process is a member of either the ERpt chain or the Rpt chain, split on "!".
     * Example: "CC" and "Rpt" give true; "EIRpt" gives false.
     */
    private boolean isProcessOnERpt(String process) {
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt".split("!")).contains(process)
                || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt".split("!")).contains(process);
    }


    /**
     * Same test against the longer chains ending in EIRpt and IRpt, so every member accepted by
     * isProcessOnERpt is accepted here too.
     */
    private boolean isProcessOnEIRpt(String process) {
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt!EIRpt".split("!")).contains(process)
                || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt".split("!")).contains(process);
    }

    /**
     * Despite its parameter name, this tests an audit-trail number against the chain AuditTrail,
     * ATTotal, RptDS, EntityInput.
     */
    private boolean isAuditTrailOnEntityInput(String process) {
        return Arrays.asList("AuditTrail!ATTotal!RptDS!EntityInput".split("!")).contains(process);
    }


    /**
     * Starts from the model's display number and the data model. The steps run in a fixed order:
     * expand process and audit trail, optionally drop EIRpt and IRpt, rewrite the entity, then add
     * conditions for entity, process and audit trail only. The query's dimension filter is left
     * holding the rewritten values.
     */
    private QFilter setFilter(EdQueryComInfo edQueryComInfo, boolean isIncludeSelfOrg, boolean isOnlySelf) {
        QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber()).and("datamodel", "=", edQueryComInfo.getDatamodel());
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        resetFilterByProcessAndAuditTrail(dimFilter, fieldMappedForDims, edQueryComInfo);
        // The EIRpt and IRpt removal runs after the process expansion, so it also strips them when
        // they were added as ADD children.
        if (!isIncludeSelfOrg) {
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), Arrays.stream(processValue).filter(c -> !"EIRpt".equals(c) && !"IRpt".equals(c)).collect(Collectors.toList()).toArray(new String[0]));
        }
        // resetOrgFilter reads originalMap, which resetFilterByProcessAndAuditTrail has just
        // filled, so the two calls must stay in this order.
        resetOrgFilter(dimFilter, fieldMappedForDims, edQueryComInfo, isIncludeSelfOrg, isOnlySelf);
        // Rule queries carry their own operator per dimension; other queries always use "in".
        if (edQueryComInfo instanceof QueryCommand) {
            QueryCommand queryCommand = (QueryCommand) edQueryComInfo;
            setRuleFilter(qFilter, dimFilter, fieldMappedForDims, queryCommand, true);
        } else {
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
        }
        return qFilter;
    }

    /**
     * Second filter pass: extended-column filters as "in" conditions, then every dimension that is
     * not entity, process or audit trail, then the optional custom filter. Column filters are
     * added only when at least one filter key has a column mapping.
     */
    private void finallyFilter(EdQueryComInfo edQueryComInfo, QFilter qFilter) {
        Map<String, Object[]> filter = edQueryComInfo.getFilter();
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(filter.keySet().toArray(new String[0]));
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        if (fieldMappedForCols.size() != 0) {
            filter.forEach((dimNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(dimNumber);
                qFilter.and(mapped, "in", filterValue);
            });
        }
        if (edQueryComInfo instanceof QueryCommand) {
            QueryCommand queryCommand = (QueryCommand) edQueryComInfo;
            setRuleFilter(qFilter, dimFilter, fieldMappedForDims, queryCommand, false);
        } else {
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);
        }
        if (edQueryComInfo.getCustomFilter() != null) {
            qFilter.and(edQueryComInfo.getCustomFilter());
        }
    }

    private static void setRuleFilter(QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, QueryCommand queryCommand, boolean setChangeDim) {
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                // canset is true for changeDim members when setChangeDim is true, and for all
                // other dimensions when it is false.
                boolean canset = setChangeDim == changeDim.contains(dimNumber);
                if (canset) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    String qcp = queryCommand.getDimQcpMap().get(dimNumber);
                    if (filterValue != null) {
                        // A single comma-separated value is split into separate members. For
                        // example ["A,B"] becomes the condition (column, operator, [A, B]); null
                        // values add no condition.
                        if (filterValue[0].contains(",")) {
                            qFilter.and(mapped, qcp, filterValue[0].split(","));
                        } else {
                            qFilter.and(mapped, qcp, filterValue);
                        }
                    }
                }
            });

        }
    }

    /**
     * Adds "in" conditions for the dimensions selected by setChangeDim. Intercompany and MyCompany
     * can use the shorter complement list instead.
     */
    private static void setDimfilter(EdQueryComInfo edQueryComInfo, QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, boolean setChangeDim) {
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                boolean canset = setChangeDim == changeDim.contains(dimNumber);
                if (canset) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && !DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
                        qFilter.and(mapped, "in", filterValue);
                    } else {
                        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                        int memberSize = allNodeFromCache.size();
                        // Switches to "not in" over the unselected members when they are fewer
                        // than the selected ones. With 10 members and 7 selected, 3 < 7, so the
                        // filter becomes not in the other 3; with 4 selected, 6 < 4 is false, so
                        // it stays in those 4.
                        if ((memberSize - filterValue.length) < filterValue.length) {
                            Set<String> in_Filter = Sets.newHashSet(filterValue);
                            Set<String> numbers = allNodeFromCache.values().stream().map(v -> v.getNumber()).collect(Collectors.toSet());
                            numbers.removeAll(in_Filter);
                            qFilter.and(mapped, "not in", numbers);
                        } else {
                            qFilter.and(mapped, "in", filterValue);
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the entity filter with the organisation numbers to read, and points the entity
     * mapping at the org column. The default is the pair {org, parent_org}. A merge-participating
     * entity with children (or an organisation-save query) is widened to its merging children, but
     * only when the selected process lies in the CCTotal tree.
     */
    private void resetOrgFilter(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo, boolean isIncludeSelfOrg, boolean isOnlySelf) {
        if (edQueryComInfo.isQueryOriData()) {
            return;
        }
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            fieldMappedForDims.put(DimTypesEnum.ENTITY.getNumber(), "org");
            String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
            String orgNumber;
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue[0]);
                orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
            }
            if (isCCTotalTree(edQueryComInfo)) {
                IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
                // A non-zero main organisation id takes precedence over the number lookup in
                // choosing the entity node whose children are read.
                if (edQueryComInfo.getMainOrgId() != 0L) {
                    entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
                }
                boolean isPart = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) || edQueryComInfo.isUseForOrgSave();
                //isUseForOrgSave表示是否用于组织维录入，因为与其他的不同，所以不需要考虑合并情况
                if (!entity.isLeaf() && isPart) {
                    if (!isOnlySelf) {
                        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, orgValue[0], entity);
                        // With isIncludeSelfOrg false, both forms of the selected organisation
                        // number are removed, leaving only the children.
                        if (!isIncludeSelfOrg) {
                            allOrgNums.remove(orgValue[0]);
                            allOrgNums.remove(orgNumber);
                        }
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), allOrgNums.toArray(new String[0]));
                    } else {
                        // isOnlySelf keeps the entity limited to the selected organisation, even
                        // when it has merging children.
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                    }
                } else {
                    dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                }
            } else {
                dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
            }
        }
    }

    /**
     * 获取到所有参与合并的子节点以及其自身
     */
    private Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
        // Scenario, year and period are looked up from the first values of the current dimension
        // filter. Together with the entity they select the organisations marked as not merging,
        // which are then left out.
        IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(),
                edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0]);
        IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(),
                edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0]);
        IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(),
                edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0]);
        // getNoMergeOrgIdWithChildrenByNumber returns the organisation ids that are marked not to
        // merge for this scenario, year and period under the entity's long number.
        Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId(), entity.getLongNumber());

        Set<String> allOrgNums = Sets.newHashSet(orgNum);
        // Organisation-save queries take direct children only; other queries take all descendants.
        // The result always starts with the plain selected organisation number.
        if (edQueryComInfo.isUseForOrgSave()) {
            getAllOrgNums(entity.getChildren(), allOrgNums, notMergeSet);
        } else {
            getAllOrgNums(entity.getAllChildren(), allOrgNums, notMergeSet);
        }
        return allOrgNums;
    }

    /**
     * 判断所选处理阶段是否为CCTotal或其下级节点（不含ERAdj、RAdj）
     */
    private boolean isCCTotalTree(EdQueryComInfo edQueryComInfo) {
        // Checks the first process value as originally selected (not the expanded list) against
        // CCTotal and all its descendants, minus ERAdj and RAdj.
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());
        numbers.add("CCTotal");
        numbers.remove("ERAdj");
        numbers.remove("RAdj");
        return numbers.contains(process[0]);
    }

    /**
     * 判断所选处理阶段是否为CT的下级节点
     */
    private boolean isCTTree(EdQueryComInfo edQueryComInfo) {
        // Same test against the descendants of CT, excluding CT itself.
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CT");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());
        return numbers.contains(process[0]);
    }

    /**
     * Each child that is not in the no-merge set contributes both its plain number and
     * parent_number + "_" + number, e.g. E2 under P1 adds E2 and P1_E2.
     */
    private void getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums, Set<Long> notMergeSet) {
        Map<String, Long> numbertoid = new HashMap<>();
        for (IDNumberTreeNode idNumberTreeNode : allChildrens) {
            if (!notMergeSet.contains(idNumberTreeNode.getId())) {
                String parentNumber = idNumberTreeNode.getParent().getNumber();
                String number = idNumberTreeNode.getNumber();
                allOrgNums.add(number);
                allOrgNums.add(parentNumber + "_" + number);
                numbertoid.putIfAbsent(number, idNumberTreeNode.getId());
            }
        }
        // Replaces any earlier set, keeping one id per number (the first one met), for later use
        // by entity member-order sorting.
        orgSetForOrder = new HashSet<>(numbertoid.values());
    }


    /**
     * 将处理阶段和审计线索的过滤扩展为其下所有加总子节点
     *
     * @param dimFilter
     * @param fieldMappedForDims
     * @param edQueryComInfo
     */
    private void resetFilterByProcessAndAuditTrail(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo) {
        // Runs only when an entity filter is mapped. The selected values are saved to originalMap
        // before the map entries are replaced.
        if (edQueryComInfo.isQueryOriData()) {
            return;
        }
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            // Example: ERpt is switched to Rpt, and the ADD-aggregated descendants of Rpt are
            // collected; ERpt itself is then added back as a selected value.
            String switchProcess = getSwitchProcess(processValue[0]);
            String[] auditTrailValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
            Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), switchProcess);
            originalMap.put(DimTypesEnum.PROCESS.getNumber(), processValue);
            for (String bp : processValue) {
                allProcessNumbers.add(bp);
            }
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), allProcessNumbers.toArray(new String[0]));
            // 自定义环境下直接查询当前选择，不需要添加子节点
            if (edQueryComInfo instanceof QueryCommand) {
                // Rule queries keep the audit trail exactly as selected; other queries add its
                // ADD-aggregated descendants.
                originalMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue);
            } else {
                Set<String> allAudittrialNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue[0]);
                allAudittrialNumbers.add(auditTrailValue[0]);
                originalMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue);
                dimFilter.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudittrialNumbers.toArray(new String[0]));
            }
        }
    }


    /**
     * Builds the select list in a fixed order: id and sid (detail queries only), then the mapped
     * dimension columns, then the mapped extended columns, all in selection order.
     */
    private String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        if (!needSum) {
            stringJoiner.add("id").add("sid");
        }

        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            Arrays.stream(dimselects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
        }
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            Arrays.stream(extselects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }
        return stringJoiner.toString();
    }

    /**
     * Returns a new array sorted by id in ascending order. A null or empty input is returned as
     * is.
     */
    private DynamicObject[] orderRowById(DynamicObject[] mergeRows) {
        DynamicObject[] orderRows = mergeRows;
        if (mergeRows != null && mergeRows.length != 0) {
            orderRows = Arrays.stream(mergeRows).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        }
        return orderRows;
    }


    /**
     * Builds one row per dataset row. An empty list returns an empty array, and metaData must
     * already be set.
     */
    public EDRow[] fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        if (dynamicObjects.size() == 0) {
            return new EDRow[0];
        }
        EDRow[] rows = new EDRow[dynamicObjects.size()];
        String[] extselects = edCommandInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        // 扩展属性映射
        if (extselects != null) {
            fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extselects);
        }
        String[] dimselects = edCommandInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        // 维度属性映射
        if (dimselects != null) {
            fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimselects);
        }

        // needSum returns the thread-cached answer, so it matches the path queryDataset took and
        // tells whether id and sid exist in the rows.
        boolean needSum = needSum(edCommandInfo);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Row dynamicObject = dynamicObjects.get(i);
            EDRow row;
            // Rule queries get ExtendRow instances; all other queries get plain EDRow.
            if (edCommandInfo instanceof QueryCommand) {
                row = new ExtendRow(metaData);
            } else {
                row = new EDRow(metaData);
            }
            List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
            for (EDColumn edColumn : colMetaDatas) {
                String dimNumber = edColumn.getMdName();
                String mapped = null;
                // A column is looked up in the extended-column mapping first, and in the dimension
                // mapping only when that gives an empty name. Columns with neither mapping add no
                // value to the row.
                if (fieldMappedForCols != null) {
                    mapped = fieldMappedForCols.get(dimNumber);
                }
                if (StringUtils.isEmpty(mapped) && fieldMappedForDims != null) {
                    mapped = fieldMappedForDims.get(dimNumber);
                }
                if (mapped != null) {
                    Object v = dynamicObject.get(mapped);
                    // With date conversion on, Date values are stored as OLE Automation date
                    // numbers; other values pass through.
                    if (edCommandInfo.isTransDate() && v instanceof Date) {
                        row.addValue(DateTimeUtils.convertToOADate(dynamicObject.getDate(mapped)));
                    } else {
                        row.addValue(v);
                    }

                }
            }
            // Aggregated rows carry no id or sid, so primary keys are set only on detail rows.
            if (!needSum) {
                row.setPkId(dynamicObject.getLong("id"));
                row.setSpkId(dynamicObject.getString("sid"));
            }
            rows[i] = row;
        }
        return rows;
    }


    /**
     * Groups records by their non-numeric key and adds every numext value into the first record of
     * each group, changing that record. A null value counts as 0.00; for example 5 and null give
     * 5.00 for that field.
     */
    private DynamicObject[] mergeRow(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        Map<String, List<DynamicObject>> groupByNonNumMap = groupByNonNumFields(querys, edQueryComInfo);
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = new HashMap<>(1);
        // 扩展属性映射
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }

        int count = 0;
        DynamicObject[] results = new DynamicObject[groupByNonNumMap.size()];
        for (Map.Entry<String, List<DynamicObject>> groupByNonNum : groupByNonNumMap.entrySet()) {
            List<DynamicObject> queryValues = groupByNonNum.getValue();
            for (int i = 1; i < queryValues.size(); i++) {
                for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = queryValues.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") :
                                queryValues.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = queryValues.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") :
                                queryValues.get(i).getBigDecimal(fieldMapped.getValue());
                        queryValues.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            results[count++] = queryValues.get(0);
        }
        return results;
    }

    /**
     * Collects the descendants whose aggregation operator is ADD, plus the member itself when it
     * is ADD. Descendants with any other operator are left out.
     */
    private Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        Set<String> numbers = Sets.newHashSet();
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
                numbers.add(idNumberTreeNode.getNumber());
            }
        }
        if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
            numbers.add(memberByNumber.getNumber());
        }
        return numbers;
    }

    /**
     * Same summing as mergeRow, but records are grouped by sid. Each group's first record receives
     * the totals and is returned.
     */
    private DynamicObject[] groupBySid(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        // getLong on sid also serves as the grouping key, so records with equal sid values fall
        // into one group.
        Map<Long, List<DynamicObject>> groupMap = Arrays.stream(querys).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sid")));
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = new HashMap<>(1);
        // 扩展属性映射
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }
        DynamicObject[] dynamicObjects = new DynamicObject[groupMap.size()];
        int conut = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            for (int i = 1; i < value.size(); i++) {
                for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = value.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") :
                                value.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = value.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") :
                                value.get(i).getBigDecimal(fieldMapped.getValue());
                        value.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            dynamicObjects[conut++] = value.get(0);
        }
        return dynamicObjects;
    }

    /**
     * Maps ERpt to Rpt, EIRpt to IRpt and ERAdj to RAdj; any other process number is returned
     * unchanged.
     */
    public static String getSwitchProcess(String process) {
        //将ERpt、EIRpt、ERAdj转换为对应的Rpt、IRpt、RAdj
        if (processByRpt.contains(process)) {
            switch (process) {
                case "ERpt":
                    return "Rpt";
                case "EIRpt":
                    return "IRpt";
                case "ERAdj":
                    return "RAdj";
                default:
                    return "Rpt";
            }


        }
        return process;
    }

    private Map<String, List<DynamicObject>> groupByNonNumFields(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        Map<String, List<DynamicObject>> groupByNonNumMap = Arrays.stream(querys).collect(Collectors.groupingBy(dynamicObject -> getNoNumFieldKeys(dynamicObject, edQueryComInfo)));
        return groupByNonNumMap;
    }

    /**
     * Without unique-check fields in the data model, the key is the record id, so no two records
     * share a group. Otherwise the key joins the non-numeric column values, the dimension values
     * and the values of unique fields that are not dimensions and exist on the record's type.
     */
    private String getNoNumFieldKeys(DynamicObject dynamicObject, EdQueryComInfo edQueryComInfo) {
        StringBuilder keyBuilder = new StringBuilder();
        List<String> uniqueList = getExtModelUniqueFields(edQueryComInfo);
        if (uniqueList.isEmpty()) {
            return dynamicObject.getString("id");
        }
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        Map<String, String> fieldMappedForUniqueCols = null;
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        } else {
            fieldMappedForCols = Maps.newHashMap();
        }
        String[] dimselects = edQueryComInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
        } else {
            fieldMappedForDims = Maps.newHashMap();
        }
        // Unique fields that are also selected dimensions are dropped here, since their values are
        // already part of the key.
        uniqueList.removeAll(fieldMappedForDims.keySet());
        fieldMappedForCols.forEach((dimNum, mapped) -> {
            if (!mapped.contains("numext")) {
                keyBuilder.append(dynamicObject.get(mapped));
            }
        });
        fieldMappedForDims.forEach((dimNum, mapped) -> keyBuilder.append(dynamicObject.get(mapped)));
        if (!uniqueList.isEmpty()) {
            fieldMappedForUniqueCols = edQueryComInfo.getFieldMappedForCols(uniqueList.toArray(new String[0]));
            fieldMappedForUniqueCols.forEach((dimNum, mapped) -> {
                if (mapped != null && dynamicObject.getDynamicObjectType().getProperties().containsKey(mapped)) {
                    keyBuilder.append(dynamicObject.get(mapped));
                }
            });

        }
        return keyBuilder.toString();
    }

    /**
     * The result is cached for the thread under the model id and data model. It reads the extends
     * model whose number equals the data model and lists the numbers of its fields that have the
     * unique check enabled.
     */
    public List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
        return ThreadCache.get("edqs" + edQueryComInfo.getModelId() + edQueryComInfo.getDatamodel(), () -> {
            QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
            extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extModelFileter});
            ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
            List<FieldEntry> fieldList = extModel.getFieldEntry();
            List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
            return uniqueList;
        });
    }
}
