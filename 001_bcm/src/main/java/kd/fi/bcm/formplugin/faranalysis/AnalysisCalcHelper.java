/*
 * Produces the preview payload for one analysis component. It runs the item's dataset calculation
 * and passes the raw result to an ICalculate picked by module type and dataset type. Before that
 * step, China-map requests get a list of child member names. After it, dashboards get their
 * interval settings checked, and filled in from multi-value datasets when those are marked
 * dynamic. Failures at either stage become an "errorMsg" entry instead of being thrown. Once data
 * exists, drilling and linkage dimensions are written back into the item JSON. getVarParams merges
 * variable edits sent from the page with the dataset's default values.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.faranalysis.calculate.CalculateHelper;
import kd.fi.bcm.business.faranalysis.calculate.ICalculate;
import kd.fi.bcm.business.faranalysis.dataset.AnalysisDataSetCalculate;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.faranalysis.domain.DrillingData;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisExceptionHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalysisCalcHelper {

    private static final Log log = LogFactory.getLog(AnalysisDesignHelper.class);

    /**
     * Expects jsonObject.item.dataset to carry the id, request and filter items. It returns the
     * map built by the module calculator, or a map holding only "errorMsg" if fetching fails. The
     * item JSON is changed in place.
     */
    public static Map<String, Object> getPreviewDataSetInfo(Long dmModelId, JSONObject jsonObject, AnaLysisDataHandler anaLysisDataHandler){
        Map<String, Object> returnData = new HashMap<String, Object>();
        JSONObject itemObject = jsonObject.getJSONObject("item");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        // A missing or blank dataset id gives back an empty map with no error, and no drilling
        // info is written.
        if (Objects.isNull(datasetObject.get("id")) || StringUtil.isEmptyString(datasetObject.getString("id"))){
            return returnData;
        }
        Long datasetId = LongUtil.toLong(datasetObject.get("id"));
        Object sourceData = null;
        try {
            AnalysisDataSetCalculate calculate = new AnalysisDataSetCalculate(datasetId, jsonObject);
            sourceData = calculate.getResult(anaLysisDataHandler);
            // The dataset calculation can report failure by returning a RuntimeException rather
            // than throwing one. Both routes record an error and stop before any module
            // calculation or drilling info.
            if (sourceData instanceof RuntimeException){
                returnDataError(returnData,(RuntimeException) sourceData);
                return returnData;
            }
        } catch (Exception e) {
            returnDataError(returnData,e);
            return returnData;
        }
        Set<String> moneyKeySet = null;
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        String datasetType = dataset.getString("type");
        // Only datasets of type "2" get a money key set; every other type passes null to the
        // calculator.
        if (Objects.equals("2", datasetType)){
            moneyKeySet = ReportDatasetHelper.getMoneyKeySet(dmModelId, datasetId);
        }
        JSONObject requestJson = datasetObject.getJSONObject("request");
        try {
            //calculate module
            String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
            // The request JSON is the same object nested inside itemObject. Any "memeberNameList"
            // added here is therefore visible to the calculator built on the next lines.
            specialFilter(dmModelId,moduleType,requestJson);

            List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
            ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType,
                    sourceData, itemObject, datesetFilterItems, moneyKeySet, true);
            // If calculate() throws, returnData is still the empty map from above, so the caller
            // gets only "errorMsg".
            returnData = calculateService.calculate();
            // Dashboard validation errors thrown here are caught below. Their "errorMsg" is then
            // added beside the data already calculated.
            fillStyle(moduleType,itemObject,sourceData,datasetId,returnData);
        } catch (Exception e) {
            String title = ResManager.loadKDString("组件数据计算异常", "AnalysisCalcHelper_0", "fi-bcm-formplugin", new Object[0]);
            String errorMsg;
            // Business exceptions already carry a message fit for users and are shown unchanged;
            // any other exception is formatted together with the title.
            if (e instanceof KDBizException){
                errorMsg = e.getMessage();
            }else {
                errorMsg = AnalysisExceptionHelper.buildExceptionMsg(title, e, 30);
            }
            log.error(title, e);
            returnData.put("errorMsg", errorMsg);
        }
        // Runs even when the module calculation failed, as long as the dataset itself produced
        // data.
        buildDrillingDims(itemObject, datasetObject, sourceData);
        //设置联动钻取信息
        buildLinkageDims(itemObject, datasetObject, sourceData);
        return returnData;
    }

    /**
     * Only for item types whose name contains "chart", case-insensitive. The drilling dimensions
     * are the legend, y-axis and x-axis numbers from the request.
     */
    private static void buildDrillingDims(JSONObject itemObject,JSONObject datasetObject, Object sourceData){
        DrillingData drillingData = new DrillingData();
        try {
            if (itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")){
                Set<String> dimNumbers = null;
                JSONObject request = datasetObject.getJSONObject("request");
                if (request != null){
                    String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");

                    // An axis number containing "money" in any case, such as "MoneyAmount", counts
                    // as a measure, not a dimension, and is replaced by "".
                    String yAxisNumber = Objects.isNull(request.getString("yAxisNumber")) || request.getString("yAxisNumber").toLowerCase().contains("money") ? "" : request.getString("yAxisNumber");

                    String xAxisNumber = Objects.isNull(request.getString("xAxisNumber")) || request.getString("xAxisNumber").toLowerCase().contains("money") ? "" : request.getString("xAxisNumber");
                    // Putting the values in a set merges duplicates. Two blank axes plus legend
                    // "entity" give {"entity", ""}.
                    dimNumbers = new HashSet<>(Arrays.asList(legendNumber, yAxisNumber, xAxisNumber));
                }

                drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<String>(3));
            }
        } catch (Exception e) {

        }
        // Runs outside the try, so "drillingdim" is set for every item, chart or not, even after
        // an exception.
        itemObject.put("drillingdim", drillingData.getDataDrillingInfo());
    }
    //连接钻取维度
    private static void buildLinkageDims(JSONObject itemObject,JSONObject datasetObject, Object sourceData){
        // Same as buildDrillingDims but also includes legendDetailNumber. Failures are logged, and
        // the result goes under "linkageDims".
        DrillingData drillingData = new DrillingData();
        try {
            if (itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")){
                Set<String> dimNumbers = null;
                JSONObject request = datasetObject.getJSONObject("request");
                if (request != null){
                    String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");
                    String legendDetailNumber = Objects.isNull(request.getString("legendDetailNumber")) ? "" : request.getString("legendDetailNumber");
                    String yAxisNumber = Objects.isNull(request.getString("yAxisNumber")) || request.getString("yAxisNumber").toLowerCase().contains("money") ? "" : request.getString("yAxisNumber");
                    String xAxisNumber = Objects.isNull(request.getString("xAxisNumber")) || request.getString("xAxisNumber").toLowerCase().contains("money") ? "" : request.getString("xAxisNumber");
                    dimNumbers = new HashSet<>(Arrays.asList(legendNumber,legendDetailNumber, yAxisNumber, xAxisNumber));
                }
                drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<String>(3));
            }
        } catch (Exception e) {
            log.error("Exception occurred:", e);
        }
        itemObject.put("linkageDims", drillingData.getDataDrillingInfo());
    }

    /**
     * Applies only to dashboards. Without dynamic dataset types, the configured min, max and
     * aimValues are checked as they are. Otherwise each slot may first be overwritten from a
     * multi-value dataset result, and then checked.
     */
    private static void fillStyle(String moduleType, JSONObject itemObject,Object sourceData, Long datasetId, Object data) {
        if (!Objects.equals(moduleType, ModuleEnum.Analysis_DASHBOARD.getType())){
            return;
        }
        JSONObject jsonObject = itemObject.getJSONObject("c").getJSONObject("config").getJSONObject("dashboard");
        JSONArray datasetTypes = jsonObject.getJSONArray("datasetTypes");
        Object targetValueCountObj = jsonObject.get("targetValueCount");
        JSONArray aimValues = jsonObject.getJSONArray("aimValues");
        if (Objects.isNull(targetValueCountObj)){
            throw new KDBizException(ResManager.loadKDString("区间值数量不能为空。", "AnalysisCalcHelper_10", "fi-bcm-formplugin", new Object[0]));
        }
        // The count goes through BigDecimal and takes the absolute value, so "3", "3.7" and "-3"
        // all give 3.
        int targetValueCount = Math.abs(new BigDecimal(targetValueCountObj.toString()).intValue());
        // The dynamic branch is taken if any entry of datasetTypes equals "dynamic".
        if (Objects.isNull(datasetTypes) || datasetTypes.stream().noneMatch(t->Objects.equals("dynamic", t))){
            checkValue(jsonObject.get("min"),jsonObject.get("max"),aimValues,data,targetValueCount);
        }else{
            QFilter qFilter = new QFilter("dataset", "=", datasetId);
            // Maps each multi-value record id of this dataset to its number. The number is the key
            // looked up in sourceData.
            DynamicObjectCollection query = QueryServiceHelper.query("fidm_dataset_multivalue", "id,number", qFilter.toArray());
            if (CollectionUtils.isEmpty(query)){
                return;
            }
            Map<Long, String> numbermap = query.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
            // 保存 取数公式配置
            JSONArray datasetIds = jsonObject.getJSONArray("datasetFormula");
            // Slots are laid out as min, max, then one per interval. With targetValueCount 3, i
            // runs 0..4: 0 sets min, 1 sets max, and 2..4 set aimValues[0..2].
            for (int i = 0; i < targetValueCount+2; i++) {
                // A blank type keeps the configured value for that slot.
                if (Objects.equals("", datasetTypes.get(i))){
                    continue;
                }
                Object o = ((JSONObject)datasetIds.get(i)).get("id");
                if (!LongUtil.isvalidLong(o)) {
                    continue;
                }
                Long datasetMultiId = LongUtil.toLong(o);
                String datasetMultiNumber = numbermap.get(datasetMultiId);
                if (StringUtil.isEmptyString(datasetMultiNumber)) {
                    continue;
                }
                // In the dynamic case sourceData is expected to be a map keyed by multi-value
                // number. A missing key leaves the configured value in place.
                HashMap mapData = (HashMap) sourceData;
                Object obj = mapData.get(datasetMultiNumber);
                if (Objects.isNull(obj)) {
                    continue;
                }
                if (i==0){
                    jsonObject.put("min", new BigDecimal(obj.toString()));
                }else if (i==1){
                    jsonObject.put("max", new BigDecimal(obj.toString()));
                }else {
                    aimValues.set((i-2), new BigDecimal(obj.toString()));
                }
            }
            checkValue(jsonObject.get("min"),jsonObject.get("max"),aimValues,data,targetValueCount);
        }
    }

    /**
     * Throws KDBizException on the first rule broken. Min and max must be present with min <= max.
     * The first element of data's "data" list must lie within them. The first targetValueCount aim
     * values must be non-null, within [min, max] and strictly increasing.
     */
    private static void checkValue(Object min, Object max, JSONArray aimValues,Object data, int targetValueCount) {
        if (Objects.isNull(min)){
            throw new KDBizException(ResManager.loadKDString("最小值不能为空。", "AnalysisCalcHelper_7", "fi-bcm-formplugin", new Object[0]));
        }
        if (Objects.isNull(max)){
            throw new KDBizException(ResManager.loadKDString("最大值不能为空。", "AnalysisCalcHelper_8", "fi-bcm-formplugin", new Object[0]));
        }
        BigDecimal minValue = new BigDecimal(min.toString());
        BigDecimal maxValue = new BigDecimal(max.toString());
        Object listData = ((Map) data).get("data");
        String value = ((List)listData).get(0).toString();
        // A "NaN" value means the dataset has members the user has no permission for, and is
        // reported as that rather than as a number format error.
        if (Objects.equals(value, "NaN")) {
            throw new KDBizException(ResManager.loadKDString("当前数据集存在无权成员。", "IDataSet_1", "fi-bcm-formplugin", new Object[0]));
        }
        BigDecimal dataValue = new BigDecimal(value);
        if (minValue.compareTo(maxValue) > 0){
            //区间值范围定义错误,最小值不能大于最大值
            throw new KDBizException(ResManager.loadKDString("区间值范围定义错误,最小值不能大于最大值。", "AnalysisCalcHelper_3", "fi-bcm-formplugin", new Object[0]));
        }
        if(!(dataValue.compareTo(minValue) >= 0 && dataValue.compareTo(maxValue) <= 0)){
            throw new KDBizException(ResManager.loadKDString("目标值超出范围。", "AnalysisCalcHelper_2", "fi-bcm-formplugin", new Object[0]));
        }
        // Starting one below min lets the first interval equal min. With min 0 and max 100, [0,
        // 50, 100] passes, while [50, 50] fails on interval 2.
        BigDecimal last = minValue.subtract(new BigDecimal("1"));
        for (int i = 0; i < targetValueCount; i++) {
            Object aimValue = aimValues.get(i);
            if (Objects.isNull(aimValue)){
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能为空。", "AnalysisCalcHelper_9", "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            BigDecimal cur = new BigDecimal(aimValue.toString());
            if (cur.compareTo(minValue) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能小于最小值。", "AnalysisCalcHelper_4", "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            if (cur.compareTo(maxValue) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能大于最大值。", "AnalysisCalcHelper_5", "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            if (cur.compareTo(last) <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s顺序定义错误,后续区间值不能小于前序区间值。", "AnalysisCalcHelper_6", "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            last = cur;
        }
    }

    private static void returnDataError(Map<String, Object> returnData,Exception e) {
        // The error text is the localized title, a colon, then the exception message.
        String excepMsg = ResManager.loadKDString("组件数据集取数异常", "AnalysisCalcHelper_1", "fi-bcm-formplugin", new Object[0]);
        log.error(excepMsg, e);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * Only for China-map charts that have both a map name and an x-axis number. It looks up the
     * member named by "map" in the x-axis dimension and stores its direct children's names in the
     * request. Any lookup that comes back empty leaves the request unchanged.
     */
    private static void specialFilter(long dmModelId,String moduleType,JSONObject requestJson) {
        if(ModuleEnum.Analysis_CHART_CHINAMAP.getType().equals(moduleType)){
            String map = requestJson.getString("map");
            String xAxisNumber = requestJson.getString("xAxisNumber");
            if(StringUtil.isEmptyString(map) || StringUtil.isEmptyString(xAxisNumber)){
                return;
            }
            DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
            if(Objects.isNull(dmmodel)){
                return;
            }
            long modelId = dmmodel.getLong("model.id");
            // The x-axis number selects the dimension, and that dimension's entityName is the
            // table the members are queried from.
            List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId,modelId);
            Map<String, Object> findDim = dimList.stream().filter(x -> Objects.equals(x.get("number").toString(), xAxisNumber)).findAny().orElse(null);
            if(Objects.isNull(findDim)){
                return;
            }
            String entityName = findDim.get("entityName").toString();
            DynamicObject mapMember = QueryServiceHelper.queryOne(entityName, "id,name,parent",
                    new QFilter[]{new QFilter("model", "=", modelId),
                            new QFilter("name", "=", map)});
            if(Objects.isNull(mapMember)){
                return;
            }
            List<String> memeberNameList = new ArrayList<>(10);
            QFilter dimFilter = new QFilter("model", "=", modelId);
            QFilter parentidFilter = new QFilter("parent.id", "=", mapMember.getLong("id"));
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, "name",
                    new QFilter[]{dimFilter, parentidFilter});
            for (DynamicObject item : members) {
                // Names are upper-cased before they are stored.
                memeberNameList.add(item.get("name").toString().toUpperCase());
            }
            requestJson.put("memeberNameList", memeberNameList);
        }
    }

    //获取指标级明细筛选
    private static List<DatasetFilterItem> getDatasetFilterItems(JSONArray filterItemsObject) {
        // Null input gives an empty list. Otherwise the fastjson array is serialized and read back
        // through Jackson into typed filter items.
        List<DatasetFilterItem> datesetFilterItems = new ArrayList<>();
        if (Objects.nonNull(filterItemsObject)) {
            datesetFilterItems = JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<DatasetFilterItem>>() {});
        }
        return datesetFilterItems;
    }
    //根据前台传入的变量修改值构建变量参数
    public static Map<String, Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varParamsObject) {
        // Returns an empty map when nothing was sent, or when every modifyvalue is null or blank.
        // Otherwise every dataset variable with a number gets an entry: the edited value if one
        // was given, else its default.
        Map<String, Object> varParams = new HashMap<String, Object>();
        if (Objects.isNull(varParamsObject)){
            return varParams;
        }
        //判断参数modifyvalue是否全部为空，如果全部为空则无需替换
        boolean isNeedRepalce = false;
        for( Object varObject : varParamsObject ) {
            JSONObject varJsonObject = (JSONObject) varObject;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if(Objects.nonNull(modifyvalue) && ! StringUtil.isEmptyString(modifyvalue.toString())){
                isNeedRepalce = true;
                break;
            }
        }
        if(!isNeedRepalce){
            return varParams;
        }
        // If the dataset is not found, chapter id 0 is passed on to the variable lookup.
        Long chapterId = 0L;
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        if (Objects.nonNull(dataset)){
            chapterId = dataset.getLong("chapterId");
        }
        //获取数据集的变量列表
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        if(varSourceList.size() == 0){
            return varParams;
        }
        //获取每一个变量的编码与默认值，并取出对应的修改值
        for( Map<String, Object> varObject : varSourceList ) {
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            if(StringUtils.isEmpty(number)){
                continue;
            }
            //判断前台传入的var参数中有没有当前变量的number
            JSONObject findDim = null;
            // Linear search; the first entry sent with the same number is used.
            for( Object object : varParamsObject ) {
                JSONObject varJsonObject = (JSONObject) object;
                if(number.equals(varJsonObject.get("number"))){
                    findDim = varJsonObject;
                    break;
                }
            }
            //如果当前变量的参数modifyvalue不为空则取修改值
            if(findDim != null){
                Object modifyvalue = findDim.get("modifyvalue");
                if(modifyvalue != null && !StringUtil.isEmptyString(modifyvalue.toString())){
                    //对象类型的修改值需要取number
                    if(modifyvalue instanceof Map){
                        if(((Map) modifyvalue).containsKey("number")){
                            varParams.put(number, ((Map) modifyvalue).get("number"));
                        }else{
                            varParams.put(number, defaultvalue);
                        }
                    }else{
                        // The map accepts null values, so a null default is kept as null.
                        varParams.put(number, modifyvalue);
                    }
                }else{
                    //如果为空,则寻找变量默认值参数
                    varParams.put(number, defaultvalue);
                }
            }else{
                //如果找不到前台传入的变量,则寻找默认值参数
                varParams.put(number, defaultvalue);
            }

        }
        return varParams;
    }

}
