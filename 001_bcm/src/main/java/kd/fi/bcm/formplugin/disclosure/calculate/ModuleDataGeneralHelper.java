/*
 * Computes the display data of one disclosure-report module and stores it under "dataResult" in
 * the module's own properties object. getData dispatches on the module type. The table of contents
 * gets a fixed label, report sections are read through the linked component and template, and
 * report info is built elsewhere. Tables and every other known type fetch rows through a dataset
 * and run a calculator chosen by CalculateHelper. Fetch and calculation failures come back as an
 * "errorMsg" entry in a plain map, which getDataError prefixes with the module name and turns into
 * a failure result.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureExceptionHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;

public class ModuleDataGeneralHelper {

    /**
     * Each caught exception is logged here before being turned into a short user message, so the
     * stack trace is only in the log.
     */
    private static WatchLogger logger=BcmLogFactory.getWatchLogInstance(ModuleDataGeneralHelper.class);

    /**
     * Writes into the caller's moduleProperties and returns that same object with a success or
     * failure result under "dataResult". Exceptions thrown inside the branches are logged and
     * become a generic failure instead of propagating.
     */
    public static JSONObject getData(Long dmModelId,Long reportId,Long chapterId,JSONObject moduleProperties) {
        JSONObject dataResult=null;
        String msg="";
        String moduleName=moduleProperties.getString("name");
        String moduleType=moduleProperties.getString("type");
        try {
            // Unknown types stop here with a failure result, so the branches below only ever see
            // types known to ModuleEnum.
            if (!ModuleEnum.containsType(moduleType)){
                msg=String.format(ResManager.loadKDString("%s:的组件类型还未实现计算业务。","ModuleDataGeneralHelper_1","fi-bcm-formplugin",new Object[0]), moduleName);
                moduleProperties.put("dataResult", dataResultFail(msg));
                return moduleProperties;
            }
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                dataResult=createTOC();
            }else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                // 报表切片
                dataResult=createReportSection(reportId,moduleProperties);
            }else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                // Report info is built entirely by ReportInfoCalculate and stored exactly as it
                // returns it.
                dataResult=ReportInfoCalculate.createReportInfo(dmModelId,reportId,moduleProperties);
            }else if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                dataResult=createTable(dmModelId,reportId,chapterId,moduleProperties);
            }else {
                // The remaining known types use the dataset path directly with the report's
                // default dimension members. TABLE runs the same path after first writing its
                // column split into specialMap.
                Map<String, String> dimDefaultMembers = new DataSetService().getDefaultMember(reportId, true);
                Map<String, Object> dataMap=getDataSetInfo(dmModelId,chapterId,moduleProperties,dimDefaultMembers);
                // getDataError returns null when there is no error, and StringUtils.isEmpty treats
                // that null as success.
                String errorInfo=getDataError(moduleName,dataMap);
                if (!StringUtils.isEmpty(errorInfo)){
                    dataResult=dataResultFail(errorInfo);
                }else {
                    dataResult=dataResultSuccess(dataMap);
                }
            }
            moduleProperties.put("dataResult", dataResult);
        } catch (Exception e) {
            // The user sees only the module name in this message; details are in the log written
            // on the next line.
            msg=String.format(ResManager.loadKDString("%s数据计算异常，详情请查看日志。","ModuleDataGeneralHelper_11","fi-bcm-formplugin",new Object[0]), moduleName);
            logger.error(msg, e);
            moduleProperties.put("dataResult", dataResultFail(msg));
            return moduleProperties;
        }

        return moduleProperties;


    }

    /**
     * The table of contents has no data to compute, so a fixed label is wrapped as a success
     * result.
     */
    private static JSONObject createTOC() {
        JSONObject result=new JSONObject();
        result.put("labelName", "Table of Contents");
        return dataResultSuccess(result);
    }

    /**
     * Checks the saved slice in three steps before fetching: the reportSection node must exist,
     * the componentId in specialMap must match a bcm_component_info row, and that component's
     * template must still exist in bcm_templateentity. The first failing step returns a failure
     * that names the module, and nothing further is queried.
     */
    private static JSONObject createReportSection(Long reportId,JSONObject moduleProperties) {
        String msg="";
        String moduleName=moduleProperties.getString("name");
        JSONObject reportSection=moduleProperties.getJSONObject("reportSection");
        if (reportSection==null){
            msg=String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。","ModuleDataGeneralHelper_2","fi-bcm-formplugin",new Object[0]), moduleName);
            return dataResultFail(msg);
        }

        String componentId=DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,template.id", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if (null == component) {
            msg=String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。","ModuleDataGeneralHelper_3", "fi-bcm-formplugin",new Object[0]), moduleName);
            return dataResultFail(msg);
        }
        //报表模板
        DynamicObject rptTemplate = QueryServiceHelper.queryOne("bcm_templateentity","id", new QFilter("id", "=", component.getLong("template.id")).toArray());
        if(null == rptTemplate){
            msg=String.format(ResManager.loadKDString("%s: 报表切片来源的报表模板已被删除。", "ModuleDataGeneralHelper_12", "fi-bcm-formplugin", new Object[0]), moduleName);
            return dataResultFail(msg);
        }

        // Flattens each dimension object into a string map: null values become empty strings and
        // other values use toString, so {"k":null,"n":12} becomes {"k":"","n":"12"}. Null array
        // elements are skipped.
        JSONArray reportDims=reportSection.getJSONArray("reportDims");
        List<Map<String, String>> dimList = new ArrayList<>(10);
        for (Object o : reportDims) {
            JSONObject dim = (JSONObject) o;
            if (dim != null) {
                Map<String, String> dimItem = new HashMap<>(5);
                for (Map.Entry<String, Object> entry : dim.entrySet()) {
                    dimItem.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                }
                dimList.add(dimItem);
            }
        }

        // The flattened dimensions and the component id select this report's slice data.
        Map<String, Object> dataMap=ReportDatasetHelper.getDataByReportSection(reportId,dimList,LongUtil.toLong(componentId));
        // An error from the slice fetch takes priority. A result without a "sheet" entry is still
        // rejected as invalid.
        String errorInfo=getDataError(moduleName,dataMap);
        if (!StringUtils.isEmpty(errorInfo)){
            return dataResultFail(errorInfo);
        }
        Object sheetmap = dataMap.get("sheet");
        if (Objects.isNull(sheetmap)){
            msg=String.format(ResManager.loadKDString("%s:报表切片数据Sheet无效，请重新操作报表切片保存。","ModuleDataGeneralHelper_4", "fi-bcm-formplugin",new Object[0]), moduleName);
            return dataResultFail(msg);
        }
        return dataResultSuccess(dataMap);
    }

    /**
     * Splits the table's configured columns into money columns (the numeric keys of the dataset)
     * and plain fields. It writes them into specialMap as "y" and "fields", then runs the same
     * dataset path as the other types, so the calculator sees the split.
     */
    private static JSONObject createTable(Long dmModelId, Long reportId, Long chapterId, JSONObject moduleProperties) {
        String msg="";
        String moduleName=moduleProperties.getString("name");
        // The money keys are looked up by the dataset id, which is 0 when it is missing.
        long moduleId  = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        Set<String>moneyKeySet=ReportDatasetHelper.getMoneyKeySet(dmModelId,moduleId);

        JSONArray tableProperty =  DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        // The array starts one slot shorter than the column count and grows by one whenever more
        // plain columns arrive. With three columns: one money column fills both slots exactly, no
        // money column grows the array to three, and two money columns leave the last slot null.
        String[] fields = new String[tableProperty.size()-1];
        int index=0;//类型为数值的不需要加到fields数组里
        List<String> moneyList = new ArrayList<>(2);//类型为数值的需要放在y数组里
        for (Object column1 : tableProperty) {
            JSONObject column = (JSONObject) column1;
            String columnName = column.getString("column");
            // A money column listed twice is added to y only once. Repeated plain columns are not
            // filtered and appear in fields again.
            if (moneyList.contains(columnName))continue;
            if (moneyKeySet.contains(columnName)) {
                moneyList.add(columnName);
                continue;
            }
            if (index >= fields.length) {
                fields = Arrays.copyOf(fields, index + 1);
            }
            fields[index] = columnName;
            index++;
        }
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        // Without specialMap there is nowhere to store the split, so the module fails before the
        // dataset is queried.
        if (specialMap==null){
            msg=String.format(ResManager.loadKDString("%s:的组件specialMap节点数据不存在。","ModuleDataGeneralHelper_7","fi-bcm-formplugin",new Object[0]), moduleName);
            return dataResultFail(msg);
        }
        specialMap.put("y",moneyList.toArray(new String[0]));
        specialMap.put("fields",fields);

        Map<String, String> dimDefaultMembers = new DataSetService().getDefaultMember(reportId, true);
        Map<String, Object> dataMap= getDataSetInfo(dmModelId,chapterId,moduleProperties,dimDefaultMembers);
        String errorInfo=getDataError(moduleName,dataMap);
        if (!StringUtils.isEmpty(errorInfo)){
            return dataResultFail(errorInfo);
        }
        return dataResultSuccess(dataMap);
    }

    // 按数据集取数并执行组件计算，出错时在errorMsg中返回
    private static Map<String,Object> getDataSetInfo(Long dmModelId, Long chapterId, JSONObject moduleProperties, Map<String, String> dimDefaultMembers){
        // An empty map means success with no data. A dataset without an id returns it as is, and
        // getDataError then finds no errorMsg.
        Map<String, Object> returnData = new HashMap<>();
        JSONObject datasetObject =moduleProperties.getJSONObject("dataset");
        if (null==datasetObject.get("id") || StringUtils.isEmpty(datasetObject.getString("id"))){
            return returnData;
        }
        // Inputs are resolved in order: variable values from saved overrides and dataset defaults,
        // filter items parsed from JSON, and dimension members from the report defaults overlaid
        // with the module's choices.
        Long datasetId=LongUtil.toLong(datasetObject.get("id"));
        Map<String,Object> varParams=getVarParams(dmModelId,chapterId,datasetId,datasetObject.getJSONArray("varParams"));
        List<DatasetFilterItem> datesetFilterItems= getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
        Map<String,String> dimMembers=getDimMembers(dimDefaultMembers,datasetObject.getJSONArray("dimParams"));
        // Rows are requested together with member names.
        Boolean isWithName = true;
        Object sourceData;
        Map<String, Object> formular;
        try {
            DataSetService dataSetService=new DataSetService();
            // getDataByDataSet may report a failure by returning a RuntimeException instead of
            // throwing it. Both forms end up as the same errorMsg entry through returnDataError.
            sourceData=dataSetService.getDataByDataSet(datasetId, varParams, isWithName, dimMembers,true, chapterId);
            if (sourceData instanceof RuntimeException){
                returnDataError(returnData, (RuntimeException) sourceData);
                return returnData;
            }
            // 获取计算字段公式
            formular = new DataSetTurnFormulaUtil().getFormulaTextByDataSet(datasetId, varParams, dimMembers,true, chapterId);
        } catch (Exception e1) {
            returnDataError(returnData,e1);
            return returnData;
        }
        try {
            // The calculator's returned map replaces returnData entirely. The formula map is added
            // to it only when it is non-null.
            AbstractCalculate calculateService=CalculateHelper.calInstance(dmModelId,sourceData, moduleProperties, datesetFilterItems);
            if (calculateService == null){
                String errorMsg= ResManager.loadKDString("组件计算缺失，无任何计算类","ModuleDataGeneralHelper_9","fi-bcm-formplugin",new Object[0]);
                returnData.put("errorMsg",errorMsg);
            }else {
                returnData=calculateService.calculate();
                if (Objects.nonNull(formular)){
                    returnData.put("formular", formular);
                }
            }
        }catch (Exception e){
            String title= ResManager.loadKDString("组件数据计算异常","ModuleDataGeneralHelper_8","fi-bcm-formplugin",new Object[0]);
            String errorMsg;
            // Business exceptions already carry a user-facing message and are shown unchanged.
            // Other exceptions get a message built by DisclosureExceptionHelper under the title.
            if (e instanceof KDBizException){
                errorMsg=e.getMessage();
            } else {
                errorMsg=DisclosureExceptionHelper.buildExceptionMsg(title, e, 30);
            }
            logger.error(title, e);
            returnData.put("errorMsg",errorMsg);
        }
        return returnData;
    }

    /**
     * Logs the exception and stores "title:exception message" under errorMsg, the key that
     * getDataError looks for.
     */
    private static void returnDataError(Map<String, Object> returnData, Exception e1) {
        String excepMsg= ResManager.loadKDString("组件数据集取数异常","ModuleDataGeneralHelper_8","fi-bcm-formplugin",new Object[0]);
        logger.error(excepMsg, e1);
        StringBuilder errorMsg=new StringBuilder();
        errorMsg.append(excepMsg).append(":").append(e1.getMessage());
        returnData.put("errorMsg",errorMsg.toString());
    }

    /**
     * Null input gives an empty list. Otherwise the array is serialized back to JSON and parsed by
     * Jackson into DatasetFilterItem objects.
     */
    private static List<DatasetFilterItem> getDatasetFilterItems(JSONArray filterItemsObject) {
        List<DatasetFilterItem> datesetFilterItems=new ArrayList<>();
        if(Objects.nonNull(filterItemsObject)){
            datesetFilterItems=JacksonUtils.fromJson(filterItemsObject.toJSONString(),new TypeReference<List<DatasetFilterItem>>() {});
        }
        return datesetFilterItems;
    }

    /**
     * Returns one entry per variable defined on the dataset, keyed by its number; blank numbers
     * are skipped. A non-blank saved modifyvalue wins: a map override contributes its "number"
     * entry, or the default if it has none, and any other override is used as is. Otherwise the
     * default, possibly null, is used. For example, defaults {A:1,B:2} with B overridden by
     * {"number":"X"} give {A:1,B:"X"}. If the varParams array is absent, the result is empty.
     */
    public static Map<String, Object> getVarParams(Long dmModelId, Long chapterId, Long datasetId,JSONArray varParamsObject) {
        // A variable whose default value is null is stored with a null value.
        Map<String, Object> varParams=new HashMap<>(2);
        if(Objects.isNull(varParamsObject)){
            return varParams;
        }
        boolean isNeedRepalce=false;
        for (Object object : varParamsObject) {
            JSONObject varJsonObject = (JSONObject) object;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if (Objects.nonNull(modifyvalue) && !StringUtils.isEmpty(modifyvalue.toString())) {
                isNeedRepalce = true;
                break;
            }
        }

        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List) varAndDimResult.get("variableList");
        if (varSourceList.size() == 0) {
            return varParams;
        }else {
            for (Map<String, Object> varObject : varSourceList) {
                String number = varObject.get("number").toString();
                Object defaultvalue = varObject.get("defaultvalue");
                if (StringUtils.isEmpty(number)) {
                    continue;
                }
                JSONObject findDim=null;
                // The first saved entry with a matching number wins. Saved entries for variables
                // the dataset no longer defines are never looked at.
                for (Object object : varParamsObject) {
                    JSONObject varJsonObject = (JSONObject) object;
                    if (number.equals(varJsonObject.get("number"))){
                        findDim=varJsonObject;
                        break;
                    }
                }

                if (findDim!=null) {
                    Object modifyvalue = findDim.get("modifyvalue");
                    if (modifyvalue != null && !StringUtils.isEmpty(modifyvalue.toString())) {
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
                }else {
                    // A variable with no saved entry falls back to its dataset default.
                    varParams.put(number, defaultvalue);
                }

            }
        }
        return varParams;
    }


    /**
     * Copies the report defaults, then overlays the module's choices keyed by shortNumber, so a
     * choice replaces the default for the same dimension. Entries with a blank short name, no
     * member object or a blank member number are skipped and leave the default in place. Hashtable
     * rejects null keys and values, so the defaults must not contain nulls.
     */
    private static Map<String,String> getDimMembers(Map<String,String> dimDefaultMembers,JSONArray dimParamsObject) {
        Map<String,String> dimMembers=new Hashtable<>();
        if(Objects.nonNull(dimDefaultMembers)){
            for (Map.Entry<String, String> dim : dimDefaultMembers.entrySet()){
                dimMembers.put(dim.getKey(), dim.getValue());
            }
        }
        if(Objects.nonNull(dimParamsObject)){
            for (Object object : dimParamsObject) {
                JSONObject dimJsonObject = (JSONObject) object;
                String shortName= dimJsonObject.getString("shortNumber");
                if (StringUtils.isEmpty(shortName)){
                    continue;
                }
                JSONObject member=dimJsonObject.getJSONObject("member");
                if (Objects.isNull(member)){
                    continue;
                }
                String number=member.getString("number");
                if (StringUtils.isEmpty(number)){
                    continue;
                }
                dimMembers.put(shortName,number);
            }

        }
        return dimMembers;
    }


    /**
     * Delegates to CalculateHelper so results built here share its success and failure format.
     */
    public static JSONObject dataResultSuccess(Object data) {
        return CalculateHelper.dataResultSuccess(data);
    }

    public static JSONObject dataResultFail( String msg) {
        return CalculateHelper.dataResultFail(msg);
    }

    /**
     * Returns "module:message" when a fetch or calculation stored errorMsg, else null. Only the
     * key's presence is checked, so a null message still yields an error text ending in "null".
     */
    private static String getDataError(String moduleName, Map<String,Object> dataMap){
        if (dataMap.containsKey("errorMsg")){
            return moduleName+":"+dataMap.get("errorMsg");
        }
        return null;
    }
}
