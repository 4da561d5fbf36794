/*
 * Builds the filterable column list of a disclosure dataset, gathers the dimension members needed
 * to fetch data for a report slice, and renders filter items and variable values for display.
 * Column lookup takes the dataset's dimension list from DatasetServiceHelper.getDimList, removes
 * duplicate numbers, tags each column as dimension ("1") or money ("2"), then expands a
 * row-transfer dimension into one measure column per member; the type-filtered overloads and
 * getMoneyKeySet all reuse that path. Report slice fetching first runs getDefaultMemberId, which
 * layers members from the caller's list, then the report's own fields and dimension rows, then the
 * template defaults. getDimensionParam then checks the five system dimensions, and ComponentUtil
 * fetches the data. Failures come back as an "errorMsg" entry in the returned map rather than as
 * exceptions.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureDimensionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.FidmDataTypeEnum;
import kd.fi.bcm.formplugin.disclosure.util.ComponentUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class ReportDatasetHelper {
    private static final Log log = LogFactory.getLog(ReportDatasetHelper.class);
    public static final String KEY_DATASET_FILTER_COLUMN = "KEY_DATASET_FILTER_COLUMN";
    /**
     * Stored under COLTYPE for columns that hold dimension members; their filters show a member
     * name in getFilterView.
     */
    public static final String COLUMNTYPE_DIM = "1";
    /**
     * Stored under COLTYPE for amount columns (DM, LEM and REM types and the generated measure
     * columns); their filters show the raw value.
     */
    public static final String COLUMNTYPE_MONEY = "2";
    public static final String COLTYPE = "col_type";

    public static Long modelIdTest = 1489156729286438912L;
    public static Long templateTest = 1505090559084069888L;


    /**
     * Opens the dataset filter entry form as a modal child of the plugin's page. The close
     * callback's action id is the form id, so the plugin's close handler can tell which form
     * returned.
     */
    public static void openEdit(AbstractFormPlugin plugin, Long modelId, Long datasetId, String filterSerial) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_dsfilter_entry");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dsfilter_entry"));
        // The same model id goes under two keys, "KEY_MODEL_ID" and "dmmodelid", so the child form
        // can read either one; filterSerial is passed through unparsed.
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("dmmodelid", modelId);
        formShowParameter.setCustomParam("datasetId", datasetId);
        formShowParameter.setCustomParam("filter", filterSerial);
        plugin.getView().showForm(formShowParameter);
    }

    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        // Same as the three-argument overload with ignoreOrderby set to false.
        List<Map<String, Object>> columnList = invokeDatasetFilterColumn(modelId, datasetId, false);
        return columnList;
    }

    /**
     * Builds one money column for a single member of the row-transfer dimension. For example,
     * dimNumber "D1" and member "M1" give number "D1='M1'", id "M1", type "DM" and col_type "2".
     * The display name is the member's name from the model tree, or the member number itself when
     * the tree has no such member.
     */
    private static Map<String, Object> getMeasureMap(String dimNumber, String memberNumber, Long modelId) {
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, memberNumber);
        String name = IDNumberTreeNode.NotFoundTreeNode.equals(memberByNumber) ? memberNumber : memberByNumber.getName();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("number", dimNumber + "='" + memberNumber + "'");
        map.put("name", String.format(ResManager.loadKDString("度量值- %s", "AnalysisServiceHelper_7", "fi-bcm-formplugin", new Object[0]), name));
        map.put("id", memberNumber);
        map.put("type", "DM");
        map.put("col_type", COLUMNTYPE_MONEY);
        return map;
    }

    /**
     * Returns every filterable column of the dataset, each tagged with col_type, with row-transfer
     * members already expanded into measure columns. ignoreOrderby takes no part in the result.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, boolean ignoreOrderby) {
        List<Map<String, Object>> sourceColumnMapList = new DatasetServiceHelper().getDimList(datasetId, true);
        //按number去重

        List<Map<String, Object>> columnMapList = new ArrayList<>(sourceColumnMapList.size());
        // Keeps the first map for each number and drops later ones, so the order of the source
        // list decides which duplicate survives. The check is a linear scan per item.
        for (Map<String, Object> item : sourceColumnMapList) {
            Map<String, Object> findDim = columnMapList.stream().filter(m -> m.get("number").toString().equals(item.get("number").toString())).findAny().orElse(null);
            if (Objects.isNull(findDim)) {
                columnMapList.add(item);
            }
        }
        //增加辨别维度列，度量列
        if (CollectionUtils.isNotEmpty(columnMapList)) {
            // Columns of type DM, LEM or REM become money columns. If their id is empty it is
            // filled from number, so every money column has a usable id. All other types,
            // including a missing type, become dimension columns.
            columnMapList.forEach(e -> {
                String type = (String) e.get("type");
                if (Objects.equals(type, FidmDataTypeEnum.DM.getType()) || Objects.equals(type, FidmDataTypeEnum.LEM.getType()) || Objects.equals(type, FidmDataTypeEnum.REM.getType())) {
                    e.put(COLTYPE, COLUMNTYPE_MONEY);
                    if(StringUtils.isEmpty(Objects.toString(e.get("id"), null))){
                        e.put("id", e.get("number"));
                    }
                }else {
                    e.put(COLTYPE, COLUMNTYPE_DIM);
                }
            });
        }

        // Member names for measure columns are resolved in the caller's model unless the dataset
        // reads from one of these four source kinds and has a positive datasrcid. In that case the
        // source model is used, because that is where the members live.
        Long realModelId = modelId;
        DynamicObject dyn = DMDataReader.getSingleDS(datasetId, false);
        if (dyn != null) {
            String datasrctype = dyn.getString("datasrctype");
            if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(datasrctype)
                    || DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasrctype)
                    || DataSrcTypeEnum.COMPONENT.getType().equals(datasrctype)
                    || DataSrcTypeEnum.RPT_MODEL.getType().equals(datasrctype)) {
                Long datasrcid = dyn.getLong("datasrcid");
                if (datasrcid != null && datasrcid > 0) {
                    realModelId = dyn.getLong("datasrcid");
                }
            }
        }
        rowTransferHandler(columnMapList, datasetId, realModelId);
        return columnMapList;
    }

    /**
     * Replaces the dataset's row-transfer dimension (field "dimnum") with one measure column per
     * member number in the JSON list "membernum", and drops the "FMONEY" column. The new columns
     * are appended after all the others. For example, columns [E, D1, FMONEY] with dimnum "D1" and
     * members ["M1","M2"] become [E, D1='M1', D1='M2']. The list is left untouched when the
     * dataset is missing or has no dimnum.
     */
    private static void rowTransferHandler(List<Map<String, Object>> columnList, Long datasetId, Long modelId) {

        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject dataSetSingle = DMDataReader.getSingleDS(datasetId, false);
        if (Objects.isNull(dataSetSingle) || kd.fi.bcm.fel.common.StringUtils.isEmpty(dataSetSingle.getString("dimnum"))) {
            return;
        }
        String dimNum = dataSetSingle.getString("dimnum");
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dimNum)) {
            return;
        }
        String memberNums = dataSetSingle.getString("membernum");
        List<String> memberNumList = (List<String>) SerializationUtils.fromJsonString(memberNums, List.class);
        // An explicit iterator is used so columns can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map<String, Object>> iterator = columnList.iterator();
        List<Map<String, Object>> measureList = Lists.newArrayList();

        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            String number = (String) next.get("number");

            if (Objects.equals(dimNum, number)) {
                for (String memberNum : memberNumList) {
                    measureList.add(getMeasureMap(dimNum, memberNum, modelId));
                }
                iterator.remove();
            } else if (Objects.equals("FMONEY", number)) {
                iterator.remove();
            }
        }
        // Measure columns are collected separately and appended only after iteration ends, so they
        // are never revisited or removed by the loop.
        columnList.addAll(measureList);
    }


    /**
     * 数据集构建筛选使用，按列类型过滤
     *
     * @param modelId
     * @param datasetId
     * @param type
     * @return
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, String type) {
        // 获取指定类型的列
        List<Map<String, Object>> columnMapList = invokeDatasetFilterColumn(modelId, datasetId).stream().filter(e -> Objects.equals(e.get(COLTYPE), type)).collect(Collectors.toList());
        // Keeps only the columns whose col_type equals type. Passing COLUMNTYPE_MONEY, for
        // example, returns the money columns plus the generated measure columns.
        return columnMapList;
    }


    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, String type, boolean ignoreOrderby) {

        // Same filter, but ignoreOrderby is passed through to the underlying column lookup.
        List<Map<String, Object>> columnMapList = invokeDatasetFilterColumn(modelId, datasetId, ignoreOrderby).stream().filter(e -> Objects.equals(e.get(COLTYPE), type)).collect(Collectors.toList());
        return columnMapList;
    }

    /**
     * Maps each dimension's shortnumber to its row (id, number, name, shortnumber, dseq) in the
     * source model that backs the disclosure model. Returns an empty map when getSourceModelId
     * finds no source.
     */
    private static Map<String, DynamicObject> getDimensionList(Long dmmodelId) {
        Tuple<String, Long, String> sourcePair = getSourceModelId(dmmodelId);
        if (Objects.isNull(sourcePair)) {
            return new HashMap<>();
        }
        String entityName = sourcePair.p1;
        Long sourceModelId = sourcePair.p2;
        QFilter filter = new QFilter("model", "=", sourceModelId);

        // p1 of the tuple is used as the entity to query and p2 as the model id; rows come back
        // ordered by dseq.
        DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name,shortnumber,dseq", new QFilter[]{filter}, "dseq");
        Map<String, DynamicObject> map = new HashMap<>(list.size());
        // If two rows share a shortnumber, the later row in dseq order replaces the earlier one in
        // the map.
        list.forEach(e -> {
            DynamicObject object = map.put(e.getString("shortnumber"), e);
        });

        return map;
    }

    public static Tuple<String, Long, String> getSourceModelId(Long dmmodelId) {

        // Delegates to DisclosureDimensionHelper; callers here read p1 as the dimension entity
        // name and p2 as the source model id.
        return DisclosureDimensionHelper.getSourceModelId(dmmodelId);
    }

    public static Set<String> getMoneyKeySet(Long modelId, Long datasetId) {
        // The result includes the "dim='member'" keys of the measure columns that row transfer
        // generates, because these carry col_type "2".
        List<Map<String, Object>> columnMapList = invokeDatasetFilterColumn(modelId, datasetId, COLUMNTYPE_MONEY);
        return columnMapList.stream().map(e -> (String) e.get("number")).collect(Collectors.toSet());
    }

    /**
     * @param reportId      报表ID
     * @param dimList       维度过滤后的维度和成员列表
     * @param componentId   报表组件ID
     * @return
     */
    public static Map<String, Object> getDataByReportSection(Long reportId, List<Map<String, String>> dimList, Long componentId) {
        // On a validation failure or an exception, this map is returned holding only "errorMsg";
        // otherwise the component's data map is returned instead.
        Map<String, Object> returnData = new HashMap<>();
        Map<String, Long> params = null;
        try {
            params = getDimensionParam(reportId, dimList, componentId, returnData);
            if (returnData.containsKey("errorMsg")) {
                log.error(String.valueOf(returnData.get("errorMsg")));
                return returnData;
            }
            return ComponentUtil.getComponentWithData(params);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("报表切片取数异常", "ReportDatasetHelper_2", "fi-bcm-formplugin", new Object[0]);
            // params is still null here if getDimensionParam itself threw, so the log then shows
            // "null" as the parameters.
            log.error(errorMsg + ":" + params, e);
            returnData.put("errorMsg", errorMsg);
            return returnData;
        }
    }

    /**
     * 组装报表切片取数参数，缺少维度成员时在returnData中写入错误信息
     *
     * @param reportId
     * @param dimList
     * @param componentId
     * @param returnData
     * @return
     */
    public static Map<String, Long> getDimensionParam(Long reportId, List<Map<String, String>> dimList, Long componentId, Map<String, Object> returnData) {
        // The dimensions are checked in a fixed order: entity, year, period, scenario, currency.
        // At the first one missing, a message naming it goes into returnData and the empty params
        // map is returned, so only one missing dimension is ever reported.
        Map<String, Long> params = new HashMap<>();
        //取经过筛选时的系统默认维度成员
        Map<String, String> contextMap = getDefaultMemberId(reportId, dimList);
        // The context map holds member ids as strings plus "modelId". It is empty unless the
        // report's model is of type CM, so for any other type the entity check fails first.
        String model = contextMap.get("modelId");
        String entity = contextMap.get(SysDimensionEnum.Entity.getNumber());
        String year = contextMap.get(SysDimensionEnum.Year.getNumber());
        String period = contextMap.get(SysDimensionEnum.Period.getNumber());
        String scenario = contextMap.get(SysDimensionEnum.Scenario.getNumber());
        String currency = contextMap.get(SysDimensionEnum.Currency.getNumber());

        String excepMsg = ResManager.loadKDString("报表切片参数异常:“%s”维度成员为空，请先在模板默认维指定参数。", "ReportDatasetHelper_3", "fi-bcm-formplugin", new Object[0]);
        if (StringUtils.isEmpty(entity)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("组织", "ReportDatasetHelper_4", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        if (StringUtils.isEmpty(year)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("财年", "ReportDatasetHelper_5", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        if (StringUtils.isEmpty(period)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("期间", "ReportDatasetHelper_6", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        if (StringUtils.isEmpty(scenario)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("情景", "ReportDatasetHelper_7", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        if (StringUtils.isEmpty(currency)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("币别", "ReportDatasetHelper_8", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        // Ids are parsed with Long.valueOf, so a non-numeric value throws NumberFormatException.
        // getDataByReportSection catches it and turns it into its generic slice error. Note the
        // key renames (scenario becomes "scene").
        params.put("model", Long.valueOf(model));
        params.put("year", Long.valueOf(year));
        params.put("period", Long.valueOf(period));
        params.put("scene", Long.valueOf(scenario));
        params.put("currency", Long.valueOf(currency));
        params.put("entity", Long.valueOf(entity));
        params.put("component", componentId);

        return params;
    }

    //组织维成员若为副本，取其主身份作为参数组织维的成员
    private static void convertEntityId(Map<String, String> dimMembers) {
        // Reads "modelId" from the same map, so it must run after getCMDefaultMemberId has put it
        // there. When the entity member is a copy, it is swapped for the member it was copied from
        // (copyfromId); otherwise the map is left as it is.
        if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
            return;
        }
        String modelId = dimMembers.get("modelId");
        String entityId = dimMembers.get(SysDimensionEnum.Entity.getNumber());
        // 根据成员id和模型id获取组织成员
        IDNumberTreeNode memberNumber = MemberReader.findMemberById(Long.parseLong(modelId), "bcm_entitymembertree",
                Long.valueOf(entityId));
        Long copyfromId = memberNumber.getCopyfromId();
        if (LongUtil.isvalidLong(copyfromId)) {
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), copyfromId.toString());
        }
    }

    /**
     * 跟公告取数的时候获取级联维默认值逻辑
     *
     * @param dimList 维度成员表
     * @return dimDefaultMembers
     */
    public static Map<String, String> getDefaultMemberId(Long reportId, List<Map<String, String>> dimList) {
        /*
         * 一、如果维度成员表存在最优先维度成员表
         * 二、如果维度成员表中不存在，取报表里面的级联维成员。
         * 三、如果维度成员表中和报表维度都不存在，取模版里的默认维度成员
         * */
        Map<String, String> dimDefaultMembers = new HashMap<>();
        // The report is loaded with every field of fidm_report so that the cascade fields
        // (bcmentity_id, year_id, period_id, scenario_id, template_id) read later are all present.
        QFilter reportQF = new QFilter("id", "in", reportId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("fidm_report", String.join(",", EntityMetadataCache.getDataEntityType("fidm_report").getAllFields().keySet()), new QFilter[]{reportQF});
        Long dmModelId = report.getLong("model_id");
        DynamicObject dmModel = DMDataReader.getModel(dmModelId);
        String modelType = dmModel.getString("modeltype");
        // Only CM-type disclosure models get members. For any other type the map stays empty, with
        // no "modelId".
        if (DisModelTypeEnum.CM.getType().equalsIgnoreCase(modelType)) {
            // step 1
            dimDefaultMembers = getSettingMemberId(dmModel.getLong("model.id"), dimList);
            //step 2
            getCMDefaultMemberId(report, dmModel.getLong("model.id"), dimDefaultMembers);
            //组织维成员若为副本，取其主身份
            convertEntityId(dimDefaultMembers);
        }
        return dimDefaultMembers;
    }

    /**
     * 从新对级联维赋值，如果配了维度成员值以维度成员值为主，没有则跟着原有的跑
     * </P>
     *
     * @param dimDefaultMembers
     * @param report
     * @return
     */
    private static Map<String, String> getCMDefaultMemberId(DynamicObject report, Long bcmModelID, Map<String, String> dimDefaultMembers) {
        // "modelId" must be present before convertEntityId and getDimensionParam run, since both
        // read it from this map.
        dimDefaultMembers.put("modelId", bcmModelID.toString());
        // Each system dimension is filled from the report only when the caller's list did not set
        // it and the report field is non-zero. For example, a caller year of 10 wins over a report
        // year_id of 20. Each id is looked up in its member tree, and the tree node's id is
        // stored.
        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Entity.getNumber()) && report.getLong("bcmentity_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_entitymembertree",
                    Long.valueOf(report.getLong("bcmentity_id")));
            dimDefaultMembers.put(SysDimensionEnum.Entity.getNumber(), memberNumber.getId().toString());
        }

        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Year.getNumber()) && report.getLong("year_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_fymembertree",
                    Long.valueOf(report.getLong("year_id")));
            dimDefaultMembers.put(SysDimensionEnum.Year.getNumber(), memberNumber.getId().toString());
        }

        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Period.getNumber()) && report.getLong("period_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_periodmembertree",
                    Long.valueOf(report.getLong("period_id")));
            dimDefaultMembers.put(SysDimensionEnum.Period.getNumber(), memberNumber.getId().toString());
        }
        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Scenario.getNumber()) && report.getLong("scenario_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_scenemembertree",
                    Long.valueOf(report.getLong("scenario_id")));
            dimDefaultMembers.put(SysDimensionEnum.Scenario.getNumber(), memberNumber.getId().toString());
        }
        final QFilter reportFilter = new QFilter("report", "in", report.getLong("id"));
        final DynamicObject[] reportDims = BusinessDataServiceHelper.load("fidm_report_dim", String.join(",", EntityMetadataCache.getDataEntityType("fidm_report_dim").getAllFields().keySet()), new QFilter[]{reportFilter});
        // Extra dimension rows saved on the report fill any dimensions that are still missing. The
        // presence check uses the number from the bcm_dimension cache, while the put uses the
        // number on the dimid reference object.
        for (DynamicObject dim : reportDims) {
            final String dimensionNumber = getDimensionNumById(dim.getLong("dimid_id"));
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID
                    , getDimensionModelById(dim.getLong("dimid_id"))
                    , Long.valueOf(dim.getLong("dimmemberid")));
            if (!dimDefaultMembers.containsKey(dimensionNumber)) {
                dimDefaultMembers.put(dim.getDynamicObject("dimid").getString("number"),
                        memberNumber.getId().toString());
            }
        }
        // 取默认维度的时候，补充模板上的默认成员
        Long templateId = report.getLong("template_id");
        // Template defaults have the lowest priority: they only fill dimensions not already set by
        // the caller, the report fields or the report dimension rows.
        if (templateId != null && templateId > 0) {
            DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(templateId);
            for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
                if (dimDefaultMembers.containsKey(d.getDimension().getNumber())) {
                    continue;
                }
                String dimensionNum = getDimensionNumById(d.getDimension().getId());
                Long memberId = d.getMember().getId();
                dimDefaultMembers.put(dimensionNum, String.valueOf(memberId));

            }

        }
        return dimDefaultMembers;
    }

    private static String getDimensionModelById(long dimId) {
        // Reads the dimension's member entity (membermodel) from the cache, which names the member
        // tree to search. Returns an empty string when the dimension is not found.
        final DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dimId), "bcm_dimension", "membermodel");
        return dy != null ? dy.getString("membermodel") : "";
    }

    private static String getDimensionNumById(long dimId) {
        // Returns an empty string when the dimension is not found, so a lookup keyed by it finds
        // nothing.
        final DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dimId), "bcm_dimension", "number");
        return dy != null ? dy.getString("number") : "";
    }

    /**
     * 此方法用来过滤取值的时候的维度成员的拼装
     *
     * @param modelId
     * @param dimList
     * @return
     */
    private static Map<String, String> getSettingMemberId(Long modelId, final List<Map<String, String>> dimList) {
        // Entries with an empty member_id are skipped, so those dimensions fall through to the
        // report and template defaults. memberentitynumber names the member tree to search. If two
        // entries share a dim_number, the later one wins.
        if (CollectionUtils.isEmpty(dimList)) {
            return new HashMap<>();
        }
        Map<String, String> dimDefaultMembers = new HashMap<>(dimList.size());
        for (Map<String, String> dim : dimList) {
            String dimNumber = dim.get("dim_number");
            String memberId = dim.get("member_id");
            String entityNmber = dim.get("memberentitynumber");
            if (StringUtils.isEmpty(memberId)) {
                continue;
            }
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(modelId, entityNmber, Long.valueOf(memberId));
            dimDefaultMembers.put(dimNumber, memberNumber.getId().toString());
        }
        return dimDefaultMembers;
    }

    /**
     * 获取报表模型ID
     *
     * @param datasetId
     * @return
     */
    public static Long getDatasrcId(Long datasetId) {
        // Returns null when the dataset does not exist; the raw datasrcid is returned without the
        // source-type check used in invokeDatasetFilterColumn.
        Long datasrcid = null;
        DynamicObject dyn = DMDataReader.getSingleDS(datasetId, false);
        if (Objects.nonNull(dyn)) {
            datasrcid = dyn.getLong("datasrcid");
        }
        return datasrcid;
    }

    /**
     * @param dyn          过滤项数据
     * @param columnList   数据集维度成员列表
     * @param lastRow      是否是最后一行
     * @param modelType    模型类型
     * @param sourceModelId
     * @return 过滤内容
     */
    public static String getFilterView(DatasetFilterItem dyn, List<Map<String, Object>> columnList, boolean lastRow, String modelType, Long sourceModelId) {
        // 当前维度
        Map<String, Object> map = columnList.stream().filter(e -> Objects.equals(dyn.getDimensionNumber(), e.get("number"))).findFirst().orElse(null);
        // If the filter's dimension is not in columnList, it is treated as a money column, so its
        // raw value is shown and dimensionName stays null.
        String dimensionName = null;
        String type = "2";
        if (Objects.nonNull(map)) {
            dimensionName = (String) map.get("name");
            type = (String) map.get(ReportDatasetHelper.COLTYPE);
        }

        StringBuilder view = new StringBuilder();
        view.append(dimensionName).append(" ").append(getName(dyn.getCondition())).append(" ");
        // Dimension columns show the member's display name resolved in the source model; money
        // columns show the typed value as it is. For example, a dimension filter reads
        // "dimension-name equals member-name".
        if (Objects.equals(COLUMNTYPE_DIM, type)) {
            view.append(DisclosureDimensionHelper
                    .getMemberName(modelType, sourceModelId, dyn.getDimensionNumber(), dyn.getMemberNumber(), null));
        } else {
            view.append(dyn.getValue());
        }
        // Every row except the last ends with the localized link word and a newline, so the rows
        // join into a multi-line description with no trailing connector.
        if (!lastRow) {
            view.append(" ").append(getName(dyn.getLink())).append("\n");
        }
        return view.toString();
    }

    /**
     * Maps a filter operator or link keyword to its localized label. Any key not listed, including
     * link words other than "and", yields an empty string.
     */
    public static String getName(String key) {
        String name = "";
        switch (key) {
            case "=":
                name = ResManager.loadKDString("等于", "DatasetFilterEntryPlugin_5", "fi-bcm-formplugin", new Object[0]);
                break;
            case "!=":
                name = ResManager.loadKDString("不等于", "DatasetFilterEntryPlugin_6", "fi-bcm-formplugin", new Object[0]);
                break;
            case ">":
                name = ResManager.loadKDString("大于", "DatasetFilterEntryPlugin_7", "fi-bcm-formplugin", new Object[0]);
                break;
            case ">=":
                name = ResManager.loadKDString("大于等于", "DatasetFilterEntryPlugin_8", "fi-bcm-formplugin", new Object[0]);
                break;
            case "<":
                name = ResManager.loadKDString("小于", "DatasetFilterEntryPlugin_9", "fi-bcm-formplugin", new Object[0]);
                break;
            case "<=":
                name = ResManager.loadKDString("小于等于", "DatasetFilterEntryPlugin_10", "fi-bcm-formplugin", new Object[0]);
                break;
            case "is null":
                name = ResManager.loadKDString("为空", "DatasetFilterEntryPlugin_11", "fi-bcm-formplugin", new Object[0]);
                break;
            case "is not null":
                name = ResManager.loadKDString("不为空", "DatasetFilterEntryPlugin_12", "fi-bcm-formplugin", new Object[0]);
                break;
            case "and":
                name = ResManager.loadKDString("并且", "DatasetFilterEntryPlugin_13", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Returns a value for each dataset variable whose number is not empty: the saved value when it
     * is non-empty, or the default otherwise. A null savedVarParams gives an empty map, not the
     * defaults.
     */
    public static Map<String, Object> getVarParams(Long datasetId, Map<String, Object> savedVarParams) {
        // 获取已保存的变量真实值：结果返回varParams，格式：Map<变量number, 变量真实值>
        // 重新获取变量缺省值，并以已保存的真实值覆盖
        Map<String, Object> varParams = new HashMap<>();
        if (Objects.isNull(savedVarParams)) {
            return varParams;
        }
        // The second argument is passed as 0L.
        List<Map<String, Object>> varSourceList = DatasetServiceHelper.getDatasetVariableList(datasetId, 0L);
        if (varSourceList.size() == 0) {
            return varParams;
        }
        for (Map<String, Object> varObject : varSourceList) {
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
                continue;
            }
            // 获取真实值：分两步：
            // 1、判断实体字段是否有保存：若没有则置默认值，有则赋值；
            if (savedVarParams.containsKey(number)) {
                Object modifyvalue = savedVarParams.get(number);
                if (Objects.nonNull(modifyvalue) && !StringUtil.isEmptyString(modifyvalue.toString())) {
                    // 2、判断实体字段是否真实保存，若没有则置默认值，有则赋值
                    if (modifyvalue instanceof Map) {
                        if (((Map<?, ?>) modifyvalue).containsKey("number")) {
                            varParams.put(number, ((Map<?, ?>) modifyvalue).get("number"));
                        } else {
                            varParams.put(number, defaultvalue);
                        }
                    } else {
                        varParams.put(number, modifyvalue);
                    }
                } else {
                    varParams.put(number, defaultvalue);
                }
            } else {
                varParams.put(number, defaultvalue);
            }
        }
        return varParams;
    }
}
