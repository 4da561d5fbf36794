/*
 * Reads and writes extended-data rows for the extend areas of a spreadsheet view. On the read
 * path, each area whose PositionInfo carries an ExtendInfo becomes an EdQueryComInfo built from
 * page, viewpoint and floating-dimension members. That query goes through ExtDataServiceHelper,
 * its DataSet is cached, and rows are filled either in full or one page at a time, with
 * ThreadCache holding the cache id and next-page cursor for each original area range. On the save
 * path, the changed sheet rows of an area are split into inserts, updates and deletes, checked for
 * required and unique fields, and optionally aggregated. They are then deleted and inserted in one
 * new transaction, after which the sheet cells receive the new row ids. Instance fields carry
 * state for one save or clear run, while the static query methods share state only through
 * ThreadCache keys.
 */
package kd.fi.bcm.spread.model.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ExtDataHandleService {
    /**
     * Maps an area range to the extend model number for each area skipped because its extend model
     * is disabled; filled by saveExtData and clearExtData and read through getMessage.
     */
    private Map<String, String> message = new HashMap<>(16);
    private List<String> mergeMessage = new ArrayList<String>(16);
    /**
     * Row ids supplied from outside through setDelExtIds; buildSaveInfo adds them to the ids
     * deleted before saving, and checkAllExtdataByExtModel uses their count to skip that many more
     * leading stored rows.
     */
    private Set<Long> delExtIds = new HashSet<Long>(16);
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtDataHandleService.class);
    /**
     * Original area ranges that saveExtData skips entirely; putLockAreas adds to this set instead
     * of replacing it.
     */
    private Set<String> lockAreas = new HashSet<String>(16);
    /**
     * ThreadCache key of a map from original area range to the id of the cached DataSet, read when
     * a later page of that area is requested.
     */
    public static final String DATAMODEL2DATASETCACHEID = "datamodel2datasetcacheid";
    /**
     * ThreadCache key of a map from original area range to the start index of the next page for
     * that area.
     */
    public static final String ORIGINRANGE2CURSORS = "originRange2Cursors";
    /**
     * ThreadCache key of the one original area range a query is limited to; when absent it reads
     * as NONESELPOS and every extend area is queried.
     */
    public static final String SELECTORIGINRANGE = "selectoriginRange";
    /**
     * ThreadCache key set to "1" when an area is queried for the first time in paging mode.
     */
    public static final String FIRSTOPEN = "firstopen";
    public static final String NONESELPOS = "noneselpos";
    /**
     * Default page size, used when the model has no CM047 configuration or that configuration has
     * no config_num entry.
     */
    public static final int pageSize = 1000;
    private static final String CONFIG_NUM = "config_num";
    public static final String ONCEUSE = "onceuse";

    /**
     * Queries every extend area without paging, so each area's rows are loaded in full and the
     * page-size setting only reaches the unused paging branch; the supplier is cast, so it must be
     * an OrgRelaMembSupplier.
     */
    public static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm, String cube,
                                                              IRelaMembSupplier<String, String> orgSupplier) {

        List<DataModelDataSetInfo> dataSetInfos =
                queryExtDataByDataSet(false, sm, cube, (OrgRelaMembSupplier) orgSupplier, false, ExtDataHandleService.getPageSizeSetting(MemberReader.findModelIdByNum(cube)));
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        // If two results share an equal PositionInfo, the later one overwrites the earlier in the
        // map.
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
        }
        return pos2EDResult;
    }

    /**
     * Re-keys already queried results by PositionInfo; like queryExtData, later entries with an
     * equal key replace earlier ones.
     */
    public static Map<PositionInfo, EDResultSet> transDataSetInfo2PResult(List<DataModelDataSetInfo> dataSetInfos) {
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
        }
        return pos2EDResult;
    }

    /**
     * Produces the range-to-cache-id map in the same shape that queryExtDataByDataSet reads from
     * ThreadCache under DATAMODEL2DATASETCACHEID.
     */
    public static Map<String, String> transDataSetInfo2DataModelNumCacheId(List<DataModelDataSetInfo> dataSetInfos) {
        Map<String, String> originRange2CacheId = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            originRange2CacheId.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cacheId);
        }
        return originRange2CacheId;
    }

    /**
     * Produces the range-to-cursor map read under ORIGINRANGE2CURSORS; results queried without
     * paging carry cursor -1, while paged results carry the start index of the next page.
     */
    public static Map<String, Integer> transDataSetInfo2OriginRange2Cursors(List<DataModelDataSetInfo> dataSetInfos) {
        Map<String, Integer> originRange2Cursors = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            originRange2Cursors.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cursor);
        }
        return originRange2Cursors;
    }

    /**
     * Convenience overload that always queries for display rather than for an organisation save
     * (forOrgSave false).
     */
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube,
                                                                   OrgRelaMembSupplier orgSupplier, boolean isSplitPage, int bizPageSize) {
        return queryExtDataByDataSet(isOnlyRead, sm, cube, orgSupplier, isSplitPage, false, bizPageSize);
    }

    /**
     * Returns the page size for a model, caching the CM047 addition map per thread under the
     * config number joined with the model id, so the configuration service is read at most once
     * per thread and model. For example, a model with no CM047 settings gets a default map and the
     * result is 1000. The stored value is cast to Integer, so a config_num saved as another type
     * would not be accepted.
     */
    public static Integer getPageSizeSetting(long modelId) {
        Map<String, Object> jsonMap = ThreadCache.get(ConfigEnum.CM047.getNumber() + modelId,
            () -> {
                Map<String, Object> map = ConfigServiceHelper.getAdditionFieldMap(modelId, ConfigEnum.CM047.getNumber());
                // A null map is replaced by a default map, so the cached value is never null and
                // the lookup below always has a map.
                if (map == null) {
                    Map<String, Object> defalutmap = new HashMap<>();
                    defalutmap.put(CONFIG_NUM, ExtDataHandleService.pageSize);
                    return defalutmap;
                }
                return map;
            });
        // A map that exists but lacks config_num also falls back to pageSize.
        return  (Integer)jsonMap.getOrDefault(CONFIG_NUM,ExtDataHandleService.pageSize);
    }

    /**
     * For each extend area, or only the selected one, this builds a query from fixed page and
     * viewpoint members plus floating-dimension member ranges. It sets the real currency for the
     * main organisation and the parent organisation number, then reads rows. In paging mode, an
     * area that already has a cache id continues from its saved cursor, and a new area is queried
     * from index 0. Without paging, all rows are read and the DataSet cache is closed at once.
     * Sum-formula values from every area are gathered and written back to the sheet at the end.
     */
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube,
                                                                   OrgRelaMembSupplier orgSupplier, boolean isSplitPage, boolean forOrgSave, int bizPageSize) {
        // These three ThreadCache values are only read here and default to empty maps or
        // NONESELPOS, so paging state must be stored by earlier code on the same thread.
        Map<String, String> pos2EDResultCacheId = ThreadCache.get(DATAMODEL2DATASETCACHEID, () -> new HashMap<>(16));
        Map<String, Integer> originRange2Cursors = ThreadCache.get(ORIGINRANGE2CURSORS, () -> new HashMap<>(16));
        String sel_oriRange = ThreadCache.get(SELECTORIGINRANGE, () -> NONESELPOS);
        List<DataModelDataSetInfo> dataSetInfos = new ArrayList<>(16);
        Map<String, String> sumdata = null;
        Map<String, BigDecimal> sumvalues = new HashMap<String, BigDecimal>();
        // checkSumFormula runs first because it may place the SUMDATA object on sheet 0 that the
        // next lines read.
        EDFormulaUtil.checkSumFormula(sm);
        if (sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA) != null) {
            sumdata = (Map<String, String>) sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA);
        }
        // 循环position
        for (Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator(); it.hasNext(); ) {
            // Only the PositionInfo key of each area entry is used; the row and column domains are
            // ignored.
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            // For an organisation save, areas are skipped when checkMergeOrgSave says the main
            // organisation may not save into them.
            if (forOrgSave) {
                // 检查当前组织是否参与合并
                boolean canSave = checkMergeOrgSave(orgSupplier, posInfo);
                if (!canSave) {
                    continue;
                }
            }

            ExtendInfo extendInfo = posInfo.getExtendInfo();
            // An area qualifies when it has an ExtendInfo and either no area was selected or its
            // original range is the selected one.
            if (extendInfo != null && (NONESELPOS.equals(sel_oriRange)
                    || posInfo.getOriginalAreaRange().equals(sel_oriRange))) {
                EdQueryComInfo edQueryComInfo = new EdQueryComInfo(cube, extendInfo.getExtGroup(),
                        extendInfo.getExtModelNumber());
                // Setting the org-save flag before building filters matters because
                // buildQueryFilter reads it to force the process and audit-trail values.
                edQueryComInfo.setUseForOrgSave(forOrgSave);
                // 获取固化维度
                buildQueryFilter(sm.getFilter().getPageDomain(), edQueryComInfo);
                // 获取视点维度
                buildQueryFilter(sm.getFilter().getViewPointDomain(), edQueryComInfo);
                // The first process and currency members are captured here, before the currency
                // filter is overwritten, because they are inputs to the currency conversion below.
                String oriBpNum = "";
                String oriCurNum = "";
                for (Map.Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
                    if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                        oriBpNum = dimFilter.getValue()[0];
                    } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                        oriCurNum = dimFilter.getValue()[0];
                    }
                }

                // 获取浮动维度
                for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
                    // Floating dimensions are filtered one by one: a fixed member gives a
                    // one-member filter, a dimension with no scopes gets no filter, and otherwise
                    // every member matched by each scope's range is collected.
                    List<String> numbers = new ArrayList<>();
                    if (floatdim.isFixMember() && floatdim.getMember() != null) {
                        edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(),
                                new String[]{floatdim.getMember().getNumber()});
                        continue;
                    }
                    // Skipping here leaves the dimension without any filter, which does not
                    // restrict it by this dimension.
                    if (floatdim.getDynaMembScopes().isEmpty()) {
                        continue;
                    }
                    for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
                        // Scopes without a member contribute nothing; if no scope has a member, an
                        // empty filter array is still added for the dimension.
                        if (scope.getMember() != null) {
                            IDNumberTreeNode membNode = MemberReader.findMemberById(edQueryComInfo.getModelId(),
                                    scope.getMember().getDimension().getUqCode(), scope.getMember().getId());
                            String longnumber = membNode.getLongNumber();
                            // 获取自定义成员范围
                            MembRangeItem item = new MembRangeItem(scope.getMember().getDimension().getUqCode(),
                                    scope.getMember().getId(), longnumber, scope.getMember().getNumber(),
                                    scope.getRangeId(), scope.isCustom(), edQueryComInfo.getModelId());
                            // The lambda below needs an effectively final reference, so the list
                            // is captured through this copy.
                            List<String> finalNumbers = numbers;
                            item.matchItems(c -> finalNumbers.add(c.getNumber()));
                    }
                    }
                    edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
            }
            // From here on the code runs once per qualifying area, after all floating filters are
            // set.
            OrgRelaMembSupplier orgRelaMembSupplier = orgSupplier;
            // p2 of the returned pair is the currency number that applies to the main organisation
            // for the captured process and currency.
            String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(orgRelaMembSupplier.get_modelId(),
                    orgRelaMembSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0L, 0L).p2;
            IDNumberTreeNode treeNode = MemberReader.findMemberById(orgRelaMembSupplier.get_modelId(),
                    "bcm_entitymembertree", orgRelaMembSupplier.get_mainOrgId());
            String parentOrgNum = "";
            // A root organisation has no parent, so its parent org number stays the empty string.
            if (treeNode.getParent() != null) {
                parentOrgNum = treeNode.getParent().getNumber();
            }
            edQueryComInfo.setParentOrg(parentOrgNum);
            edQueryComInfo.setNeedSum(isOnlyRead);
            // Only element 0 of the currency filter array is replaced, in place, so the map entry
            // keeps its array; the process filter is left as it was.
            for (Map.Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
                if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                    continue;
                } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    dimFilter.getValue()[0] = realCurNum;
                }
            }
            // A copy is taken so that adding the Entity column does not change the ExtendInfo's
            // own list.
            List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
            // The data-source organisation column is selected only for display, never for an
            // organisation save.
            if (!forOrgSave && extendInfo.isShowDataSourceOrg()) {
                floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
            }
            edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
            // Extended columns are the area's columns minus floating dimensions and Entity, so a
            // column is never both a dimension and a value.
            List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
            edQueryComInfo.setExtselects(extcols.toArray(new String[0]));
            // 获取数据
            if (sumdata != null) {
                // Sum columns are set only when the sheet holds SUMDATA, picked for this area's
                // data model.
                Set<String> scs = EDFormulaUtil.getSumColByModel(sumdata, edQueryComInfo.getDatamodel());
                edQueryComInfo.setSumcols(scs);
            }
            if (isSplitPage) {
                try {
                    String cacheId = pos2EDResultCacheId.get(posInfo.getOriginalAreaRange());
                    if (cacheId != null) {
                        // The cursor map must hold an entry for every range that has a cache id,
                        // since the value is unboxed here.
                        int startIndex = originRange2Cursors.get(posInfo.getOriginalAreaRange());
                        edQueryComInfo.setTransDate(true);
                        EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cacheId, startIndex, bizPageSize), edQueryComInfo);
                        DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(),
                            cacheId, posInfo, edResultSet, startIndex + edResultSet.getFetchSize());
                        dataSetInfos.add(dataSetInfo);
                    } else {
                        // Marks that at least one area was opened for the first time in this
                        // thread.
                        ThreadCache.put(FIRSTOPEN, "1");
                        Pair<String, EDResultSet> edResultSet =
                            ExtDataHandleService.queryData(edQueryComInfo, extendInfo, 0, bizPageSize,
                                orgSupplier);
                        DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(),
                                edResultSet.p1, posInfo, edResultSet.p2, bizPageSize);
                        dataSetInfos.add(dataSetInfo);
                    }
                } catch (Exception e) {
                    // A failure is logged and the area is left out of the result while the loop
                    // continues; its sum values are still collected below.
                    log.error(e);
                }

            } else {
                Pair<String, EDResultSet> edResultSet =
                    ExtDataHandleService.queryData(edQueryComInfo, extendInfo, 0, -1, orgSupplier);
                DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(),
                    edResultSet.p1, posInfo, edResultSet.p2, -1);
                dataSetInfos.add(dataSetInfo);
                // The cache is closed right after the full read, so this result cannot be paged
                // later.
                DataSetUtil.close(edResultSet.p1);
            }
            // Sum values from all areas are merged into one map; a key repeated across areas keeps
            // the last area's value.
            sumvalues.putAll(EDFormulaUtil.getSumValue(edQueryComInfo));
        }
        }
        // Sum values are written back to the sheet once, after every area has been read.
        EDFormulaUtil.fixSumValueToSm(sm, sumdata, sumvalues);
        return dataSetInfos;
    }

    /**
     * Adds sort, top-N, consolidation-scheme and float display settings from the ExtendInfo, plus
     * the main organisation, to the query. It then runs the query, caches the DataSet and fills
     * either one page or every row. The cache id is returned with the rows so the caller can read
     * later pages or close the cache. A positive bizPageSize reads rows from startIndex up to
     * bizPageSize rows; zero or less reads all rows.
     */
    public static Pair<String, EDResultSet> queryData(EdQueryComInfo comInfo, ExtendInfo extendInfo, int startIndex,
                                                      int bizPageSize, OrgRelaMembSupplier orgSupplier) {
        if (extendInfo != null) {
            EDSortInfo esi = new EDSortInfo();
            esi.setSortInfos(extendInfo.getSortInfos());
            esi.setTopField(extendInfo.getTopField());
            esi.setTopCount(extendInfo.getTopCount());
            if (orgSupplier != null) {
                // The consolidation scheme of the main organisation is read from its entity member
                // record by id.
                QFBuilder qfBuilder = new QFBuilder("id", "=", orgSupplier.get_mainOrgId());
                DynamicObject entityObj = QueryServiceHelper.queryOne("bcm_entitymembertree",
                        "cslscheme", qfBuilder.toArray());
                esi.setCslschemeId(entityObj.getLong("cslscheme"));
            }
            // Records each floating dimension's display pattern by dimension number, sized to the
            // number of floating dimensions.
            Map<String, PositionInfo.FloatMemDisplayPattern> st = new HashMap<String, PositionInfo.FloatMemDisplayPattern>(extendInfo.getFloatdims().size());
            for (FloatDimInfo fd : extendInfo.getFloatdims()) {
                st.put(fd.getDimension().getNumber(), fd.getFloatMemDisplayPattern());
            }
            esi.setShowType(st);
            comInfo.setSortInfo(esi);
        }
        if (orgSupplier != null) {
            comInfo.setMainOrgId(orgSupplier.get_mainOrgId());
        }
        DataSet ds = ExtDataServiceHelper.queryDataset(comInfo);
        String cache = DataSetUtil.cacheDataSet(ds);
        // setTransDate(true) is set after the DataSet is built and before rows are filled, on both
        // the paged and the full path.
        comInfo.setTransDate(true);
        if (bizPageSize > 0) {
            EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cache, startIndex, bizPageSize), comInfo);
            Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
            return pair;
        }
        EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cache), comInfo);
        Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
        return pair;
    }

    /**
     * Finds how many rows of the area, counted from its top, reach down to the lowest row holding
     * any non-null value within the area's columns. Rows are scanned from the bottom up and the
     * scan stops at the first hit. For example, an area spanning rows 5 to 20 whose lowest value
     * is in row 12 gives 12 - 5 + 1 = 8. An area with no values gives 0.
     */
    public static Integer getHasDataRowMaxCount(SpreadManager sm, PositionInfo pos) {
        RangeModel rangeModel = new RangeModel(pos.getAreaRange());
        int y_start = rangeModel.getY_start();
        int y_end = rangeModel.getY_end();
        int x_start = rangeModel.getX_start();
        int x_end = rangeModel.getX_end();
        Sheet sheet = sm.getBook().getSheet(0);
        int lastHasVauleIndex = -1;
        for (int cur_Index = y_end; cur_Index >= y_start; cur_Index--) {
            for (Cell cell : sheet.getRow(cur_Index)) {
                if (cell.getCol() >= x_start && cell.getCol() <= x_end && cell.getValue() != null) {
                    lastHasVauleIndex = cur_Index;
                    break;
                }
            }
            if (lastHasVauleIndex != -1) {
                break;
            }
        }
        return lastHasVauleIndex < 0 ? 0 : (lastHasVauleIndex - y_start + 1);
    }

    /**
     * Bundles one area's query result with the extend model number, the DataSet cache id and the
     * paging cursor; the cursor is -1 when all rows were read at once.
     */
    public static class DataModelDataSetInfo {
        public String dataModelNumber;
        public String cacheId;
        // 下一页的开始索引
        public Integer cursor;
        public PositionInfo positionInfo;
        public EDResultSet edResultSet;

        public DataModelDataSetInfo(String dataModelNumber, String cacheId, PositionInfo positionInfo,
                EDResultSet edResultSet, Integer cursor) {
            this.dataModelNumber = dataModelNumber;
            this.cacheId = cacheId;
            this.positionInfo = positionInfo;
            this.edResultSet = edResultSet;
            this.cursor = cursor;
        }
    }

    /**
     * Adds a filter for each dimension of the domain that is in ExtDataUtil.fixDims and has at
     * least one non-null member; other dimensions and empty ones add nothing. For an organisation
     * save, the values go through addFilterForOrgSave, which forces fixed process and audit-trail
     * members. The member set is reused and cleared for each dimension, and its contents are
     * turned into an array before the next clear.
     */
    private static void buildQueryFilter(Domain domain, EdQueryComInfo edQueryComInfo) {
        Set<String> memberSets = new HashSet<String>(16);
        for (IDimension d : domain.getDimensions()) {
            memberSets.clear();
            if (ExtDataUtil.fixDims.contains(d.getNumber())) {
                for (IDimMember m : d.getMembers()) {
                    if (m != null) {
                        memberSets.add(m.getNumber());
                    }
                }
                if (!memberSets.isEmpty()) {
                    if (edQueryComInfo.isUseForOrgSave()) {
                        addFilterForOrgSave(edQueryComInfo, d.getNumber(), memberSets.toArray(new String[0]));
                    } else {
                        edQueryComInfo.addDimFilter(d.getNumber(), memberSets.toArray(new String[0]));
                    }
                }
            }
        }
    }

    /**
     * Sorts every member of the domain by its dimension: members of fixDims go onto the save info
     * as fixed dimensions, and others go into the returned map under the dimension number. A later
     * member of the same dimension overwrites an earlier one in the map, and the map keeps
     * insertion order.
     */
    private static Map<String, String> buildSaveFilter(Domain domain, EDSaveComInfo edSaveComInfo) {
        Map<String, String> mddDim = new LinkedHashMap<String, String>(16);
        for (IDimension d : domain.getDimensions()) {
            for (IDimMember m : d.getMembers()) {
                if (ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
                    edSaveComInfo.addfixedDimension(d.getNumber(), m.getNumber());
                } else {
                    mddDim.put(d.getNumber(), m.getNumber());
                }
            }
        }

        return mddDim;
    }

    /**
     * For each extend area that is not locked and whose model is not disabled, this builds the
     * insert, update and delete sets from the sheet. It deletes old rows and saves new ones in a
     * fresh transaction, then updates the sheet. Rows whose ids were deleted have their
     * organisation cell cleared and lose extrowpkid. Newly inserted rows get the main organisation
     * in their entity column and the new ids on every cell in the area's columns. Validation
     * failures from buildSaveInfo propagate as KDBizException before anything is deleted.
     */
    public Map<PositionInfo, EDResultSet> saveExtData(SpreadManager sm, String showNumber,
            IRelaMembSupplier<String, String> orgSupplier, Map<String, String> dataModelNum2CacheId) {
        // 保存视图中拓展数据

        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        // Disabled extend models are loaded once for the model before the loop, keyed by model
        // number.
        Map<String, String> disableExtModels = ExtDataUtil
                .getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        // 循环position
        for (Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager()
                .iterator(); it.hasNext();) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            // Locked areas are checked first, so they are skipped without a message even when
            // their model is disabled.
            if (getLockAreas().contains(posInfo.getOriginalAreaRange())) {
                continue;
            }
            if (extendInfo != null) {
                if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                    // A disabled area is recorded by its current area range so the caller can
                    // report it.
                    message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
                    continue;
                }
                EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(),
                        extendInfo.getExtModelNumber());
                // 根据视图构建保存数据，并收集需要删除的旧数据
                Pair<Set<Long>, List<Integer>> del_newRows = buildSaveInfo(sm, (OrgRelaMembSupplier) orgSupplier, edSaveComInfo,
                    posInfo, dataModelNum2CacheId);
                // The clear info copies fixed dimensions, parent org, dims and cols from the save
                // info, so it must be built after buildSaveInfo has filled them.
                EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(),
                        extendInfo.getExtModelNumber());
                edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
                edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
                edclearComInfo.setDims(edSaveComInfo.getDims());
                edclearComInfo.setCols(edSaveComInfo.getCols());
                // 删除需要删除和更新的数据
                long[] ids;
                // Delete and insert run in their own new transaction, so either both are committed
                // or, after markRollback, neither is.
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        ExtDataServiceHelper.deleteDataBySaveInfo(del_newRows.p1, edclearComInfo);
                        // 保存数据
                        ids = ExtDataServiceHelper.saveData(edSaveComInfo);
                    } catch (Exception e) {
                        // On any failure the transaction is rolled back and the error becomes an
                        // EDSaveException carrying the generated kernel message joined by line
                        // breaks.
                        th.markRollback();
                        throw new EDSaveException(e,
                                new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))),
                                new Object[0]);
                    }
                }

                Sheet sheet = sm.getBook().getSheet(0);
                RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
                int startColIndex = rangeModel.getX_start();
                int endColIndex = rangeModel.getX_end();
                // The entity column index is -1 when the area has no data-source organisation
                // column, and then neither org clearing nor org filling happens.
                Integer entityIndex = sm.getExtEntityHeadCol(posInfo);
                // 清理行数据
                if (entityIndex != -1 && !del_newRows.p1.isEmpty()) {
                    // Only the entity-column cell's value is cleared for a deleted row, but
                    // extrowpkid is removed from every cell of that row in the area.
                    for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                        Cell cell = sheet.getCell(i, entityIndex);
                        if (del_newRows.p1.contains(cell.getEXTROWPKID())) {
                            // 清空数据
                            cell.setValue(null);
                            for (int j = rangeModel.getX_start(); j <= rangeModel.getX_end(); j++) {
                                cell = sheet.getCell(i, j);
                                cell.removeUserObject("extrowpkid");
                            }
                        }
                    }
                }
                // 刷新行数据
                PositionInfo.FloatMemDisplayPattern orgisplayEnum = extendInfo.getOrgDisplayPattern();
                // The i-th new sheet row is paired with ids[i], so new rows and returned ids are
                // expected in the same order.
                for (int i = 0; i < del_newRows.p2.size(); i++) {
                    for (Cell cell : sheet.getRow(del_newRows.p2.get(i))) {
                        if ((entityIndex == cell.getCol())) {
                            // Each new row's organisation cell is set to the main organisation,
                            // looked up by id in the entity member tree.
                            IDNumberTreeNode org = MemberReader.findMemberById(edSaveComInfo.getModelNum(),
                                    "bcm_entitymembertree",
                                    ((OrgRelaMembSupplier) orgSupplier).get_mainOrgId());
                            // 自动填充组织
                            IDimMember member = new DimMember(org.getName(), org.getNumber(), null,
                                    new Dimension("", org.getDimNumber(), null));
                            // Existing members on the cell are cleared first so the main
                            // organisation becomes the only member.
                            if (cell.getMemberFromUserObject() != null) {
                                cell.getMemberFromUserObject().clear();
                            }

                            cell.addDim2UserObject(member);
                            // The shown text follows the area's organisation display pattern.
                            cell.setValue(cell.displayDimMsg(orgisplayEnum.getIndex()));
                        }
                        if ((startColIndex <= cell.getCol() && endColIndex >= cell.getCol())) {
                            // 刷新id
                            cell.getUserObject().put("extrowpkid", ids[i]);
                            // The extrowSpkid flag is set to "1" next to the id on the same cells.
                            cell.getUserObject().put("extrowSpkid", "1");
                        }
                    }
                }

            }
        }
        return pos2EDResult;
    }

    /**
     * Saves one area for a client that has already filled the save info, passing deleted ids and
     * source organisations. It corrects the currency and parent org, runs the required and unique
     * checks on the save info's own rows with no stored-data comparison, and aggregates. It adds
     * blank update rows to the delete list and then deletes and saves in a new transaction.
     * Nothing happens when the model is disabled or when checkMergeOrgSave refuses the main
     * organisation; that refusal is checked only after validation and aggregation.
     */
    public static void saveExtDatasForExcelClient(String showNumber, IRelaMembSupplier<String, String> orgSupplier,
            PositionInfo posInfo, EDSaveComInfo edSaveComInfo, List<String> sourceOrgs, List<String> headSeqExtCols,
            List<Long> delIds) {
        // 保存视图中拓展数据
        Map<String, String> disableExtModels = ExtDataUtil
            .getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        // Without an ExtendInfo the method returns without doing anything.
        ExtendInfo extendInfo = posInfo.getExtendInfo();
        if (extendInfo != null) {
            if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                return;
            }
            correctFilter(((OrgRelaMembSupplier) orgSupplier), edSaveComInfo);
            ExtDataHandleService service = new ExtDataHandleService();
            // 检查唯一性与必录项
            service.checkExtDataByExtModel(null, edSaveComInfo, posInfo, sourceOrgs, null, 0);
            // 做汇总
            autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
            // This is the caller's list itself, so the ids added below, including 0L, are also
            // visible to the caller.
            List<Long> del_pkIds = delIds;
            del_pkIds.add(0L);
            // 补全取消选择数据时的数据删除
            Map<Long, Object[]> updateRows = edSaveComInfo.getUpdateValues();
            for (Map.Entry<Long, Object[]> valueRow : updateRows.entrySet()) {
                boolean isEffectiveRow = false;
                for (Object o : valueRow.getValue()) {
                    if (o != null) {
                        isEffectiveRow = true;
                    }
                }
                if (!isEffectiveRow) {
                    del_pkIds.add(valueRow.getKey());
                }
            }
            EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(),
                    extendInfo.getExtModelNumber());
            edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
            edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
            edclearComInfo.setDims(edSaveComInfo.getDims());
            edclearComInfo.setCols(edSaveComInfo.getCols());
            // The merge check runs after validation and aggregation, so invalid data is still
            // reported for an organisation that may not save.
            boolean canSave = checkMergeOrgSave((OrgRelaMembSupplier) orgSupplier, posInfo);
            if (!canSave) {
                return;
            }
            // 删除需要删除和更新的数据
            try (TXHandle th = TX.requiresNew()) {
                try {
                    ExtDataServiceHelper.deleteDataBySaveInfo(del_pkIds, edclearComInfo);
                    // 保存数据
                    ExtDataServiceHelper.saveData(edSaveComInfo);
                } catch (Exception e) {
                    th.markRollback();

                    // The failure is rethrown with a fixed message rather than the kernel message
                    // used by saveExtData.
                    throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
                }
            }

        }
    }

    /**
     * Deletes all stored extended data matching each area's fixed page and viewpoint members, real
     * currency and parent organisation. Each area is handled in its own new transaction. Areas
     * with a disabled model are recorded in message and skipped, and lockAreas is not consulted
     * here.
     */
    public void clearExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
        // 清除视图中拓展数据
        Map<String, String> disableExtModels = ExtDataUtil
                .getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        // 循环position
        for (Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager()
                .iterator(); it.hasNext();) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            if (extendInfo != null) {
                if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                    message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
                    continue;
                }
                EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(),
                        extendInfo.getExtModelNumber());
                // buildSaveFilter fills the clear info's fixed dimensions, first from the page
                // domain and then from the viewpoint domain.
                Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
                mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));
                // 清理数据
                correctFilter(((OrgRelaMembSupplier) orgSupplier), edclearComInfo);
                // Each area is cleared in its own transaction, so an error in a later area does
                // not undo the clearing of earlier ones.
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
                    } catch (Exception e) {
                        th.markRollback();
                        throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
                    }
                }
            }

        }
    }

    /**
     * 检查当前组织是否参与合并
     */
    public static boolean checkMergeOrgSave(OrgRelaMembSupplier orgSupplier, PositionInfo posInfo) {
        // Decides whether the main organisation may save into an area. Areas without an ExtendInfo
        // give false. A leaf organisation always gives true. A non-leaf organisation gives true
        // only when the area's extend group, looked up by number within the model, does not
        // participate in merge. For example, a parent organisation with isparticipmerge true gives
        // false.
        if (posInfo.getExtendInfo() == null) {
            return false;
        }
        OrgRelaMembSupplier orgRelaMembSupplier = orgSupplier;
        // 1.根据组织ID查询对应的组织信息
        IDNumberTreeNode treeNode = MemberReader.findMemberById(orgRelaMembSupplier.get_modelId(),
            "bcm_entitymembertree",
            orgRelaMembSupplier.get_mainOrgId());
        boolean isLeaf = treeNode.isLeaf();
        // 2.查询对应的拓展模型
        String extGroup = posInfo.getExtendInfo().getExtGroup();
        // The extend group record is found by model id and group number.
        QFilter modelQF = new QFilter("model.id", "=", orgRelaMembSupplier.get_modelId());
        QFilter numQF = new QFilter("number", "=", extGroup);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",
                new QFilter[] {modelQF, numQF});
        if (!isLeaf && dy.getBoolean("isparticipmerge")) {
            // 3.非末级组织且参与合并：不保存
            return false;
        }
        return true;
    }

    /**
     * Builds the save info for one area from sheet 0 and returns the ids to delete together with
     * the sheet row indexes of new rows. Header cells above the area map each column to a floating
     * dimension, an extended column or the Entity source-org column. Every row then yields a value
     * array and a dimension array. Effective rows are collected for the uniqueness check, but only
     * changed rows become inserts (no row id), updates (row id present) or deletes (blank row with
     * an id). Validation and auto-aggregation run before returning.
     */
    @SuppressWarnings("unchecked")
    private Pair<Set<Long>, List<Integer>> buildSaveInfo(SpreadManager sm, OrgRelaMembSupplier orgSupplier,
            EDSaveComInfo edSaveComInfo, PositionInfo posInfo, Map<String, String> dataModelNum2CacheId) {
        // Fixed page and viewpoint members go onto the save info first, so correctFilter can then
        // rewrite the currency and set the parent org.
        Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
        mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));
        correctFilter(orgSupplier, edSaveComInfo);
        // This list stays empty in this method, so the dimension array size equals the number of
        // float-dimension header columns.
        List<String> pvMddDims = new ArrayList<>(16);
        List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber())
                .collect(Collectors.toList());
        // 非浮动维度的拓展列
        List<String> extCols = posInfo.getExtendInfo().getCols().stream().filter(c -> !mddColDims.contains(c))
                .collect(Collectors.toList());
        // The area range has the form start:end, and rows and columns are taken from each corner
        // cell.
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        int startColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[0]);
        int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
        int endColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[1]);
        // The header is the row just above the area, for example area start row 5 gives header row
        // 4; an area starting at row 0 uses its own first row.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        List<String> headSeqMddCols = new ArrayList<>(16);
        List<String> headSeqExtCols = new ArrayList<>(16);
        List<Integer> headMddColIndexs = new ArrayList<>(16);
        List<Integer> headExtColIndexs = new ArrayList<>(16);
        // Fixed floating members are kept by dimension number so they replace whatever the sheet
        // cell holds.
        Map<String, String> mddDdim2FixMembers = new HashMap<>(16);
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.isFixMember()) {
                mddDdim2FixMembers.put(floatdim.getDimension().getNumber(), floatdim.getMember().getNumber());
            }
        }
        int sourceOrgIndex = -1;
        RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
        Sheet sheet = sm.getBook().getSheet(0);
        // The left-to-right order of header cells fixes the order of cols, dims and every value
        // array built below.
        for (Cell cell : sheet.getRow(headerRow)) {
            if (cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()
                    && !cell.getEXTColNumber().isEmpty()) {
                if (mddColDims.contains(cell.getEXTColNumber())) {
                    headSeqMddCols.add(cell.getEXTColNumber());
                    headMddColIndexs.add(cell.getCol());
                } else if (extCols.contains(cell.getEXTColNumber())) {
                    headSeqExtCols.add(cell.getEXTColNumber());
                    headExtColIndexs.add(cell.getCol());
                } else if ("Entity".equals(cell.getEXTColNumber())) {
                    sourceOrgIndex = cell.getCol();
                }
            }
        }
        // The save info's column and dimension order set here must match the arrays passed to
        // addValue and putUpdateValues.
        edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
        headSeqMddCols.addAll(pvMddDims);
        edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));
        int mddDimSize = headMddColIndexs.size() + pvMddDims.size();
        List<String> sourceOrgs = new ArrayList<>(16);
        Set<Long> del_pkIds = new HashSet<>(16);
        List<Integer> newRows = new ArrayList<>(16);
        List<Object[]> sheetExtRows = new ArrayList<>(16);
        for (int i = startRowIndex; i <= endRowIndex; i++) {
            // Arrays are filled by position as cells are met, so a row's cells are expected in the
            // same column order as the header.
            Object[] valueRow = new Object[headExtColIndexs.size()];
            String[] dimValueRow = new String[mddDimSize];
            int extV = 0;
            int mddV = 0;
            long pkId = 0L;
            List<Cell> row = sheet.getRow(i, true);
            for (Cell cell : row) {
                if (cell.getCol() >= startColIndex && cell.getCol() <= endColIndex) {
                    if (headExtColIndexs.contains(cell.getCol())) {
                        valueRow[extV] = cell.getValue();
                        extV++;
                    } else if (headMddColIndexs.contains(cell.getCol())) {
                        // A cell without a member gives the empty string as its dimension value.
                        dimValueRow[mddV] = cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()
                                ? ""
                                : cell.getMemberFromUserObject().get(0).getNumber();
                        // A fixed floating member always overrides the cell, even when the cell is
                        // empty.
                        if (mddDdim2FixMembers.containsKey(
                                headSeqMddCols.get(headMddColIndexs.indexOf(cell.getCol())))) {
                            String fixMemNum = mddDdim2FixMembers
                                    .get(headSeqMddCols.get(headMddColIndexs.indexOf(cell.getCol())));
                            dimValueRow[mddV] = fixMemNum;
                        }
                        mddV++;
                    } else if (sourceOrgIndex == cell.getCol()) {
                        // A source-org cell without a member falls back to the fixed Entity member
                        // of the save info.
                        sourceOrgs.add(cell.getMemberFromUserObject() == null
                                ? edSaveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber())
                                : cell.getMemberFromUserObject().get(0).getNumber());
                    }
                    // The first cell in the area that carries extrowpkid gives the stored row id;
                    // Long and Integer values are both accepted, and 0 means the row was never
                    // saved.
                    if (pkId == 0L) {
                        Object rowPkId = cell.getUserObject("extrowpkid");
                        pkId = rowPkId != null
                                ? (rowPkId instanceof Long ? ((Long) rowPkId).longValue() : ((Integer) rowPkId).intValue())
                                : 0L;

                    }
                }
            }
            // check is effective row
            boolean isEffectiveRow = false;
            // A row counts as effective when any extended value is non-null.
            for (Object o : valueRow) {
                if (o != null) {
                    isEffectiveRow = true;
                    break;
                }
            }
            try {
                // A row with no values is still effective when any non-fixed dimension column
                // holds a member number; columns of fixed dimensions are ignored because they are
                // filled on every row.
                if (!isEffectiveRow) {
                    int index = 0;
                    for (String o : dimValueRow) {
                        String headDim = headSeqMddCols.get(index);
                        index++;
                        if (mddDdim2FixMembers.containsKey(headDim)) {
                            continue;
                        }
                        {
                            if (StringUtils.isNotEmpty(o)) {
                                if (mddDdim2FixMembers.containsKey(o)) {
                                    continue;
                                }
                                isEffectiveRow = true;

                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An error in this check is logged and the row keeps its state as found so far.
                log.error(e);
            }

            // collect effective rows for the uniqueness check
            if (isEffectiveRow) {
                // Effective rows go into the uniqueness check whether or not they changed, so
                // unchanged rows still clash with edited ones.
                Object[] extRow = edSaveComInfo.getRowValue(valueRow, dimValueRow);
                sheetExtRows.add(extRow);
            }
            // Only rows recorded as changed on the sheet are inserted, updated or deleted.
            if (sheet.getChangedRows().contains(i)) {
                if (isEffectiveRow) {
                    // No stored id means a new row, which is recorded by sheet index so its new id
                    // can be written back later.
                    if (pkId == 0L) {
                        newRows.add(i);
                        edSaveComInfo.addValue(valueRow, dimValueRow);
                    } else {
                        edSaveComInfo.putUpdateValues(pkId, valueRow, dimValueRow);
                    }
                } else {
                    // A changed row that is now blank is deleted only when it was stored before; a
                    // blank new row is ignored.
                    if (pkId != 0L) {
                        del_pkIds.add(pkId);
                    }
                }
            }
        }

        // Ids supplied through setDelExtIds are deleted together with the blank rows found here.
        del_pkIds.addAll(delExtIds);
        // Validation runs on the rows as entered, before aggregation merges them.
        checkExtDataByExtModel(sheetExtRows, edSaveComInfo, posInfo, sourceOrgs, dataModelNum2CacheId, newRows.size());
        autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
        Pair<Set<Long>, List<Integer>> del_AddRows = Pair.onePair(del_pkIds, newRows);
        return del_AddRows;
    }

    /**
     * Checks unique keys of stored rows against keys already taken by sheet rows. The area's
     * cached DataSet is re-read in full with filters rebuilt from the fixed dimensions and
     * floating ranges. The leading stored rows that match rows loaded in the sheet are skipped, as
     * are rows being updated. A stored row whose key is already present triggers an error. With no
     * cache map or no cache id for the area the check is skipped.
     */
    @SuppressWarnings("unchecked")
    private void checkAllExtdataByExtModel(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> notNumUniques,
            Map<String, Integer> key2Rows, Map<String, String> dataModelNum2CacheId, int newSize) {
        if (dataModelNum2CacheId == null) {
            return;
        }
        String cacheId = dataModelNum2CacheId.get(posInfo.getOriginalAreaRange());
        if (null == cacheId) {
            return;
        }
        ExtendInfo extendInfo = posInfo.getExtendInfo();
        if (extendInfo != null) {
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(edSaveComInfo.getShowNumber(), extendInfo.getExtGroup(),
                    extendInfo.getExtModelNumber());

            // Fixed dimensions come from the save info, so the currency there has already been
            // converted by correctFilter.
            for (Map.Entry<String, String> entry : edSaveComInfo.getfixedDimension().entrySet()) {
                edQueryComInfo.addDimFilter(entry.getKey(), new String[] {entry.getValue()});
            }

            for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
                List<String> numbers = new ArrayList<>();
                if (floatdim.isFixMember() && floatdim.getMember() != null) {
                    edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(),
                            new String[] {floatdim.getMember().getNumber()});
                    continue;
                }
                for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
                    // Custom scopes read their member numbers from the defined range; other scopes
                    // use the standard range query and need a member.
                    if (scope.isCustom()) {
                        numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                                scope.getMember().getDimension().getUqCode(), scope.getMember().getId(),
                                scope.getMember().getNumber(), scope.getRangeId(),
                                String.valueOf(edQueryComInfo.getModelId()), DetailTypeEnum.OTHERS));
                    } else {
                        if (scope.getMember() != null) {
                            numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
                                    scope.getMember().getDimension().getUqCode(), scope.getMember().getId(),
                                    scope.getMember().getNumber(), scope.getRangeId(),
                                    String.valueOf(edQueryComInfo.getModelId()), DetailTypeEnum.OTHERS));
                        }
                    }
                }
                edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
            }
            // The parent org must match the save info so the re-filled rows use the same
            // organisation context.
            edQueryComInfo.setParentOrg(edSaveComInfo.getParentOrg());
            List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
            if (extendInfo.isShowDataSourceOrg()) {
                floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
            }
            edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
            List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
            edQueryComInfo.setExtselects(extcols.toArray(new String[0]));
            // 获取数据
            if (cacheId != null) {
                edQueryComInfo.setTransDate(true);
                EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cacheId),
                        edQueryComInfo);
                // Reading every row moves the result set to its end, so it is only used through
                // this list.
                List<EDRow> rows = getRows(edResultSet);
                Set<Long> updatePkIDs = edSaveComInfo.getUpdateValues().keySet();
                // Keys in key2Rows counts distinct sheet keys, and subtracting the new rows gives
                // rows that came from stored data, for example 12 keys with 2 new rows gives 10.
                int sheetLoadRowSize = key2Rows.size() - newSize;
                int cursor = 0;
                for (EDRow row : rows) {
                    ++cursor;
                    // The first rows of the stored data stand for rows already shown in the sheet,
                    // plus one per externally deleted id, for example 10 loaded and 1 deleted skip
                    // the first 11 stored rows.
                    if (cursor <= sheetLoadRowSize + (delExtIds.size())) {
                        continue;
                    }
                    //更新行的对比做过滤
                    if (updatePkIDs.contains(row.getPkId()))
                        continue;
                    // Stored rows from 829 onward are keyed by the same unique fields, joined with
                    // the same separator as the sheet rows.
                    StringBuilder sb = new StringBuilder();
                    if (notNumUniques.size() > 0) {
                        for (String unique : notNumUniques) {
                            Object value = row.getOriginalValue(unique);
                            // The date-error marker and numeric zero both become "null", so they
                            // compare equal to each other in keys.
                            if (value instanceof Integer && EDSaveComInfo.dateError == (int) value
                                    || value instanceof Number && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                                sb.append("null").append("|");
                                continue;
                            }
                            sb.append(value).append("|");
                        }

                        String key = sb.toString();
                        if (key2Rows.containsKey(key)) {
                            int rowIndex = key2Rows.get(key);
                            // A stored value of -1 means the clash is between two stored rows,
                            // which have no sheet line to report.
                            if (rowIndex == -1)
                                throw new KDBizException(ResManager.loadKDString("拓展数据区域唯一性校验，数据存在重复记录，请展开全部数据检查后再保存。",
                                        "ExtDataHandleService_05", "fi-bcm-report", new Object[0]));
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("拓展数据区域唯一性校验，Line:%s 数据存在重复记录，请检查数据后再保存。",
                                            "ExtDataHandleService_04", "fi-bcm-report", new Object[0]),
                                    rowIndex));
                        } else {
                            // A new stored key is kept with -1 so later stored rows with the same
                            // key are also caught.
                            key2Rows.put(key, -1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Loads the extend model by number within the model and keeps only the fields that appear
     * among the save info's columns or dimensions. For each row it builds a key from the unique
     * fields and rejects a second row with the same key, reporting both sheet lines. It also
     * rejects rows missing any required field, naming each as number|name. It then passes the
     * collected keys to the stored-data comparison.
     */
    private void checkExtDataByExtModel(List<Object[]> sheetExtRows, EDSaveComInfo edSaveComInfo, PositionInfo posInfo,
            List<String> sourceOrgs, Map<String, String> dataModelNum2CacheId, int newSize) {
        String extModelNum = posInfo.getExtendInfo().getExtModelNumber();
        QFilter extModelFileter = new QFilter("number", "=", extModelNum);
        extModelFileter.and(new QFilter("model", "=", edSaveComInfo.getModelId()));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,name",
                new QFilter[] {extModelFileter});
        String extModelName = dy.getString("name");
        // The model's field entries are taken from an ExtendsModel built from the queried id.
        ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
        List<FieldEntry> fieldList = extModel.getFieldEntry();
        List<String> cols = Lists.newArrayList();
        List<String> dims = Lists.newArrayList();
        cols.addAll(Lists.newArrayList(edSaveComInfo.getCols()));
        dims.addAll(Lists.newArrayList(edSaveComInfo.getDims()));
        // Fields are filtered against columns and dimensions before dimensions are appended to
        // cols, so the filter sees each list only once.
        fieldList.removeIf(f -> !cols.contains(f.getNumber()) && !dims.contains(f.getNumber()));
        // After this, an index in cols is a position in a row array, which assumes rows list
        // extended values first and dimension values after them.
        cols.addAll(Lists.newArrayList(edSaveComInfo.getDims()));
        // Field numbers must be unique among kept fields, or toMap throws.
        Map<String, String> num2Names = fieldList.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName()));
        List<String> inputList = fieldList.stream().filter(f -> f.getIsNecessary()).map(f -> f.getNumber())
                .collect(Collectors.toList());
        List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber())
                .collect(Collectors.toList());
        List<String> notNumUniques = new ArrayList<>(16);
        notNumUniques.addAll(uniqueList);

        Map<String, Integer> key2Rows = new HashMap<>(16);
        int rowIndex = 0;
        // When no sheet rows are passed, as from the client path, the save info's own rows are
        // checked instead.
        for (Object[] row : sheetExtRows != null ? sheetExtRows : edSaveComInfo.getAllValues()) {
            ++rowIndex;
            StringBuilder sb = new StringBuilder();
            if (notNumUniques.size() > 0) {
                for (String unique : notNumUniques) {
                    if (cols.indexOf(unique) < 0) {
                        continue;
                    }
                    Object value = row[cols.indexOf(unique)];
                    // The date-error marker and numeric zero become "null" in the key, so two rows
                    // differing only in these compare equal.
                    if (value instanceof Integer && EDSaveComInfo.dateError == (int) value
                            || value instanceof Number && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                        sb.append("null").append("|");
                        continue;
                    }
                    sb.append(value).append("|");
                }

                String key = sb.toString();
                RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
                // The reported line is the area's first row plus this row's 1-based counter, for
                // example first row 4 and the third checked row give 7.
                int y_index = rangeModel.getY_start() + rowIndex;
                if (key2Rows.containsKey(key)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "拓展数据区域唯一性校验，请检查数据后再保存：Line:%1$s与Line:%2$s重复。",
                                    "ExtDataHandleService_03", "fi-bcm-report", new Object[0]),
                            key2Rows.get(key), y_index));
                } else {
                    key2Rows.put(key, y_index);
                }
            }
            List<String> mustInput = new ArrayList<>(16);
            for (String input : inputList) {
                if (cols.indexOf(input) < 0) {
                    continue;
                }
                // A null value or one whose text is empty counts as missing.
                if (row[cols.indexOf(input)] == null || StringUtils.isEmpty(row[cols.indexOf(input)].toString())) {
                    mustInput.add(input + "|" + num2Names.get(input));
                }
            }
            if (!mustInput.isEmpty()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "拓展数据区域所属的拓展数据模型%1$s设置了%2$s为必录项，请补充完整信息后再保存。",
                                "ExtDataHandleService_02", "fi-bcm-report", new Object[0]),
                        posInfo.getExtendInfo().getExtModelNumber() + "|" + extModelName,
                        String.join("、", mustInput)));
            }
        }
        // Keys from the sheet rows are passed on so stored rows can be checked against them.
        checkAllExtdataByExtModel(edSaveComInfo, posInfo, notNumUniques, key2Rows, dataModelNum2CacheId, newSize);
    }

    /**
     * Merges insert rows of an area that has auto-aggregation on. Columns mapped to a field whose
     * name starts with "num" are summed, and the other columns form the grouping key. For example,
     * rows [A, 10], [A, 5] and [B, 3] become [A, 15] and [B, 3]. The save info's row list is
     * replaced by one row per group, in the order of the multimap's key set.
     */
    private static void autoDataAgg(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> headSeqExtCols) {
        if (!posInfo.getExtendInfo().isRepAutoAgg()) {
            return;
        }
        Map<String, String> fieldMaps = edSaveComInfo
                .getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
        List<Integer> numCols = new ArrayList<>(16);
        ArrayListMultimap<String, Object[]> key2Rows = ArrayListMultimap.create();
        for (Map.Entry<String, String> fieldMap : fieldMaps.entrySet()) {
            // Numeric positions are found by header order, and a column missing from the header
            // adds index -1.
            if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
                numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
            }
        }
        for (Object[] row : edSaveComInfo.getValue()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                if (numCols.contains(i)) {
                    continue;
                }
                // Null cells add nothing to the key, so a null and an empty string group together.
                sb.append(row[i] == null ? "" : row[i].toString());
            }
            key2Rows.put(sb.toString(), row);
        }
        // The list is emptied only after every row has been grouped, since the grouping reads from
        // it.
        edSaveComInfo.getValue().clear();
        for (String key : key2Rows.keySet()) {
            List<Object[]> group = key2Rows.get(key);
            if (group.size() > 1) {
                for (Integer numCol : numCols) {
                    BigDecimal aggNum = BigDecimal.ZERO;
                    for (Object[] row : group) {
                        if (row[numCol] != null) {
                            aggNum = aggNum.add((BigDecimal) row[numCol]);
                        }
                    }
                    // The sum is written into the first row of the group, which is the one kept.
                    group.get(0)[numCol] = aggNum;
                }
                edSaveComInfo.getValue().add(group.get(0));
            } else {
                edSaveComInfo.getValue().add(group.get(0));
            }
        }

    }

    /**
     * When the area shows numeric sums, appends one row holding the total of each numeric column,
     * with every other cell null. It reads the first row to size the new one, so the save info
     * must hold at least one row.
     */
    private static void showNumSum(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> headSeqExtCols) {
        if (!posInfo.getExtendInfo().isNumShowSum()) {
            return;
        }
        Map<String, String> fieldMaps = edSaveComInfo
                .getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
        List<Integer> numCols = new ArrayList<>(16);
        ArrayListMultimap<String, Object[]> key2Rows = ArrayListMultimap.create();
        for (Map.Entry<String, String> fieldMap : fieldMaps.entrySet()) {
            if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
                numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
            }
        }
        // The sum row has the same length as the first row, so the numeric indexes stay valid.
        Object[] sumRow = new Object[edSaveComInfo.getValue().get(0).length];
        for (Integer numCol : numCols) {
            BigDecimal aggNum = BigDecimal.ZERO;
            for (Object[] row : edSaveComInfo.getValue()) {
                if (row[numCol] != null) {
                    aggNum = aggNum.add((BigDecimal) row[numCol]);
                }
            }
            sumRow[numCol] = aggNum;
        }
        edSaveComInfo.getValue().add(sumRow);

    }

    /**
     * Reads the process and currency from the save info's fixed dimensions and converts the
     * currency for the main organisation. It writes the converted currency back into the
     * fixed-dimension map and sets the parent organisation's number, which is empty for a root
     * organisation. The process value is left as it was.
     */
    public static void correctFilter(OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo) {
        String oriBpNum = "";
        String oriCurNum = "";
        for (Map.Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
            if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                oriBpNum = dimFilter.getValue();
            } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                oriCurNum = dimFilter.getValue();
            }
        }
        OrgRelaMembSupplier orgRelaMembSupplier = orgSupplier;
        // 按组织换算实际币种
        String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(orgRelaMembSupplier.get_modelId(),
                orgRelaMembSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0L, 0L).p2;
        // The result of this call is not stored.
        ProcessUtils.getRealProcess(oriBpNum);
        IDNumberTreeNode treeNode = MemberReader.findMemberById(orgRelaMembSupplier.get_modelId(),
                "bcm_entitymembertree",
                orgRelaMembSupplier.get_mainOrgId());
        String parentOrgNum = "";
        if (treeNode.getParent() != null) {
            parentOrgNum = treeNode.getParent().getNumber();
        }
        edSaveComInfo.setParentOrg(parentOrgNum);
        for (Map.Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
            if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                continue;
            } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                // setValue on the entry writes through to the fixed-dimension map.
                dimFilter.setValue(realCurNum);
            }
        }
    }

    /**
     * Drains the result set into a list; afterwards the result set is at its end.
     */
    private static List<EDRow> getRows(EDResultSet setmap) {
        List<EDRow> rows = new ArrayList<>(16);
        while (setmap.next()) {
            rows.add(setmap.getRow());
        }
        return rows;
    }

    public Map<String, String> getMessage() {
        return message;
    }

    public List<String> getMergeMessage() {
        return mergeMessage;
    }

    public Set<Long> getDelExtIds() {
        return delExtIds;
    }

    /**
     * The set is replaced by reference, so later changes by the caller are seen by buildSaveInfo
     * and checkAllExtdataByExtModel.
     */
    public void setDelExtIds(Set<Long> delExtIds) {
        this.delExtIds = delExtIds;
    }

    /**
     * Adds a dimension filter for an organisation save, forcing the process to EIRpt and the audit
     * trail to EntityInput whatever the view held; other dimensions keep their values.
     */
    private static void addFilterForOrgSave(EdQueryComInfo edQueryComInfo, String col, String... values) {
        if (DimTypesEnum.PROCESS.getNumber().equals(col)) {
            values = new String[] {"EIRpt"};
        }
        if (DimTypesEnum.AUDITTRIAL.getNumber().equals(col)) {
            values = new String[] {"EntityInput"};
        }
        edQueryComInfo.addDimFilter(col, values);
    }

    public Set<String> getLockAreas() {
        return lockAreas;
    }

    /**
     * Ranges are added to the existing set, so repeated calls accumulate locked areas.
     */
    public void putLockAreas(Set<String> lockAreas) {
        this.lockAreas.addAll(lockAreas);
    }
}
