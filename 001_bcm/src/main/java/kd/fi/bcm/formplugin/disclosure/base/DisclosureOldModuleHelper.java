/*
 * Converts a disclosure module's stored properties from an older layout, which keeps settings
 * under "commonProperty" and "specialProperty" sections, into a flat fastjson JSONObject with
 * nodes such as title, legend, dataFormat, axis, gridLine, border, specialMap and dataset.
 * converToNewVersion reads the basic fields from the given map and returns early when the
 * properties are empty or already flat. Otherwise it calls private builders that read old keys
 * through DisclosureJsonHelper.getValue, each with a default for absent keys. The dataset node
 * reads the same properties string again through Jackson and queries the dataset, its variables,
 * its dimensions and its filters. The finished tree is reparsed from its JSON text, has its Long
 * values converted to strings, and is passed to repair.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DatalabelEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 过渡类
 */
public class DisclosureOldModuleHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureOldModuleHelper.class);
    /**
     * Keys of the two top-level sections of the old layout; when both are absent the properties
     * count as already converted.
     */
    public static final String commonPropertyName = "commonProperty";
    public static final String specialPropertyName = "specialProperty";

    /**
     *  过渡方法，旧模块属性转为新属性
     */
    public static JSONObject converToNewVersion(Long dmModelId, Long chapterId, Map<String, Object> oldModuleDy) {
        // A null map gives null, and so does any non-TOC module without properties, so callers
        // must handle a null result.
        if (oldModuleDy == null) {
            return null;
        }
        // Every field is read with toString and a missing key becomes "", so a properties value
        // stored as null text reaches the check below as the literal string "null".
        String modulePropertiesStr = oldModuleDy.get("properties") == null ? "" : oldModuleDy.get("properties").toString();
        String moduleType = oldModuleDy.get("type") == null ? "" : oldModuleDy.get("type").toString();
        String moduleId = oldModuleDy.get("id") == null ? "" : oldModuleDy.get("id").toString();
        String moduleNumber = oldModuleDy.get("number") == null ? "" : oldModuleDy.get("number").toString();
        String moduleName = oldModuleDy.get("name") == null ? "" : oldModuleDy.get("name").toString();
        // Seeded with id, number and name before any branch so that the TOC early return still
        // carries them.
        JSONObject newModule = new JSONObject();
        newModule.put("id", moduleId);
        newModule.put("number", moduleNumber);
        newModule.put("name", moduleName);
        // 没有properties或properties为空的旧模块
        if (StringUtils.isEmpty(modulePropertiesStr) || modulePropertiesStr.equals("null")) {
            // 1、目录
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                // A table-of-contents module without properties becomes just id, number and name,
                // with no type or other nodes.
                return newModule;
            }
            // 2、其他模块
            return null;
        }
        JSONObject oldModule = JSON.parseObject(modulePropertiesStr);
        // 已经是新模块结构
        if (oldModule.get(commonPropertyName) == null && oldModule.get(specialPropertyName) == null) {
            // Already flat: the parsed properties are returned after repair, and the id, number
            // and name taken from the map are not merged in.
            repair(oldModule);
            return oldModule;
        }
        // 过渡数据转换
        String type = DisclosureJsonHelper.getValue(oldModule, specialPropertyName, "type", "");
        // The new type comes from specialProperty; the map's own "type" was used only for the TOC
        // check above.
        newModule.put("type", DisclosureJsonHelper.getValue(oldModule, specialPropertyName, "type", ""));
        // Defaults when the old keys are absent: alignment "2", width 15, height 10.
        newModule.put("alignment", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "alignment", "2"));
        newModule.put("width", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "width", 15));
        newModule.put("height", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "height", 10));
        // 标题
        JSONObject title = createTitle(oldModule);
        newModule.put("title", title);
        // 图例
        JSONObject legend = createLegend(oldModule);
        newModule.put("legend", legend);
        // 数据点样式
        JSONObject dataFormat = new JSONObject();
        newModule.put("dataFormat", dataFormat);
        // The content of dataFormat depends on type: variable gives dataPoint, pie or doughnut
        // gives pie, table gives table, and the eight bar, line and area types give y1 and y2; any
        // other type leaves it as an empty object.
        if (ModuleEnum.VAR.getType().equals(type)) {
            JSONObject dataPoint = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
            dataFormat.put("dataPoint", dataPoint);
        }
        if (ModuleEnum.PIE.getType().equals(type) || ModuleEnum.DOUGHNUT.getType().equals(type)) {
            JSONObject pie = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
            dataFormat.put("pie", pie);
        }
        if (ModuleEnum.TABLE.getType().equals(type)) {
            JSONObject table = createTalbe(oldModule);
            newModule.put("table", table);
            JSONObject tableDataFormat = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
            dataFormat.put("table", tableDataFormat);
        }
        // 堆积柱形，堆积条形、簇状柱形、簇状条形、折线图、堆积折线图、簇状折线图、面积图
        if (ModuleEnum.STACKED_COLUMNAR.getType().equals(type) || ModuleEnum.STACKED_BAR.getType().equals(type)
                || ModuleEnum.CLUSTERED_BAR.getType().equals(type) || ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(type)
                || ModuleEnum.LINE.getType().equals(type) || ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(type)
                || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(type) || ModuleEnum.AREA.getType().equals(type)) {
            // y1 and y2 are built from the same old settings, so their content matches, but they
            // are separate objects that can be edited independently.
            dataFormat.put("y1", createGeneralDataFormat(oldModule, DatalabelEnum.CTR));
            dataFormat.put("y2", createGeneralDataFormat(oldModule, DatalabelEnum.CTR));
            JSONObject axis = createAxis(oldModule);
            newModule.put("axis", axis);
            JSONObject gridLine = createGridLine(oldModule);
            newModule.put("gridLine", gridLine);
        }
        if (ModuleEnum.REPORT_SECTION.getType().equals(type)) {
            JSONObject reportSection = DisclosureReportSectionHelper.createReportSection(dmModelId, oldModule);
            newModule.put("reportSection", reportSection);
        }
        // 边框
        JSONObject border = createBorder();
        newModule.put("border", border);
        // specialMap
        JSONObject specialMap = new JSONObject();
        // If specialProperty exists, specialMap becomes its "specialMap" child, which is null when
        // that key is absent; the empty object is kept only when specialProperty itself is
        // missing.
        if (oldModule.getJSONObject(specialPropertyName) != null) {
            specialMap = oldModule.getJSONObject(specialPropertyName).getJSONObject("specialMap");
        }
        newModule.put("specialMap", specialMap);
        // 创建dataset
        JSONObject dataset = createDatasetNode(dmModelId, chapterId, modulePropertiesStr);
        // The dataset node is null unless commonProperty holds a positive dataset id.
        newModule.put("dataset", dataset);
        // 重新序列化为普通JSON结构
        newModule = JSONObject.parseObject(newModule.toJSONString());
        // Long 值转为字符串
        DisclosureJsonHelper.convertLongToStringFromJson(newModule);
        // The text round trip above has turned nested maps, lists and beans such as
        // DatasetFilterItem into plain JSONObject and JSONArray nodes, so repair sees the same
        // node types as for stored flat JSON.
        repair(newModule);
        return newModule;
    }

    /**
     * Edits the object in place and acts only when its top-level "type" is the report section
     * type; other modules pass through unchanged. It reads "type" at the top level, so it expects
     * the flat layout.
     */
    public static void repair(JSONObject moduleProperties) {
        String moduleType = moduleProperties.getString("type");
        if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
            DisclosureReportSectionHelper.repairReportSection(moduleProperties);
        }
    }

    private static JSONObject createTitle(JSONObject oldModule) {
        JSONObject title = new JSONObject();
        title.put("name", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "title", ""));
        // Visible only when the old title is non-empty: a missing title gives name "" and visible
        // false.
        title.put("visible", !"".equals(DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "title", "")));
        title.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "titileSize", 10));
        return title;
    }

    private static JSONObject createLegend(JSONObject oldModule) {
        JSONObject legend = new JSONObject();
        // Old legend settings map one to one, with defaults overlay false, visible false, position
        // "1" and font size 10.
        legend.put("overlay", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendOverlay", false));
        legend.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendVisibale", false));
        legend.put("position", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendPosition", "1"));
        legend.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendSize", 10));
        return legend;
    }

    /**
     * If the old dataLabel is empty or equals the NULL label, visibility is turned off and the
     * label falls back to the given default, so the stored label is never empty or NULL. For
     * example, a NULL label with default CTR gives dataLabel CTR and visible false.
     */
    private static JSONObject createGeneralDataFormat(JSONObject oldModule, DatalabelEnum defaultDatalabel) {
        boolean visible = true;
        String dataLabel = DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataLabel", defaultDatalabel.getNumber());
        if (StringUtil.isEmptyString(dataLabel) || dataLabel.equals(DatalabelEnum.NULL.getNumber())) {
            visible = false;
            dataLabel = defaultDatalabel.getNumber();
        }
        JSONObject dataFormat = new JSONObject();
        dataFormat.put("dataLabel", dataLabel);
        // Number formatting comes from the nested "dataPattern" object, with defaults unit "1",
        // decimal "2", thousandth true, numbertype "1" and currencysign "".
        dataFormat.put("unit", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "unit", "1"));
        dataFormat.put("decimal", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "decimal", "2"));
        dataFormat.put("thousandth", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "thousandth", true));
        dataFormat.put("numbertype", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "numbertype", "1"));
        dataFormat.put("currencysign", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "currencysign", ""));
        dataFormat.put("visible", visible);

        return dataFormat;
    }

    private static JSONObject createTalbe(JSONObject oldModule) {
        JSONObject table = new JSONObject();
        JSONArray property = null;
        // The old tableProperty array is copied as it is; when specialProperty or the array is
        // missing, the property node is null.
        if (oldModule.getJSONObject(specialPropertyName) != null
                && oldModule.getJSONObject(specialPropertyName).getJSONArray("tableProperty") != null) {
            property = oldModule.getJSONObject(specialPropertyName).getJSONArray("tableProperty");
        }
        table.put("property", property);
        return table;
    }

    /**
     * All three axes share the old axisSize font size and get a fixed angle 0 and an empty title.
     * x takes its visibility from bottomAxisTitleVisible, while y1 and y2 both take it from
     * leftAxisTitleVisible and get min and max of -1.
     */
    private static JSONObject createAxis(JSONObject oldModule) {
        JSONObject axis = new JSONObject();
        JSONObject xAxis = new JSONObject();
        xAxis.put("angle", 0);
        xAxis.put("title", "");
        xAxis.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
        xAxis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "bottomAxisTitleVisible", false));
        // Called once per axis so that each axis holds its own format object.
        xAxis.put("dataFormat", createAxisDataFormat(oldModule));
        axis.put("x", xAxis);
        JSONObject y1Axis = new JSONObject();
        y1Axis.put("angle", 0);
        y1Axis.put("title", "");
        y1Axis.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
        y1Axis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "leftAxisTitleVisible", false));
        y1Axis.put("min", -1);
        y1Axis.put("max", -1);
        y1Axis.put("dataFormat", createAxisDataFormat(oldModule));
        axis.put("y1", y1Axis);
        JSONObject y2Axis = new JSONObject();
        y2Axis.put("angle", 0);
        y2Axis.put("title", "");
        y2Axis.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
        y2Axis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "leftAxisTitleVisible", false));
        y2Axis.put("min", -1);
        y2Axis.put("max", -1);
        y2Axis.put("dataFormat", createAxisDataFormat(oldModule));
        axis.put("y2", y2Axis);
        return axis;
    }

    /**
     * Same keys and defaults as the data label format, but read from the nested "axisDataPattern"
     * object.
     */
    private static JSONObject createAxisDataFormat(JSONObject oldModule) {
        JSONObject dataFormat = new JSONObject();
        dataFormat.put("unit", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisDataPattern", "unit", "1"));
        dataFormat.put("decimal", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisDataPattern", "decimal", "2"));
        dataFormat.put("thousandth", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisDataPattern", "thousandth", true));
        dataFormat.put("numbertype", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisDataPattern", "numbertype", "1"));
        dataFormat.put("currencysign", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisDataPattern", "currencysign", ""));
        return dataFormat;
    }

    private static JSONObject createGridLine(JSONObject oldModule) {
        JSONObject gridLine = new JSONObject();
        // One old flag, cbxShownetline, drives the overall grid visibility and all three axes.
        gridLine.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
        gridLine.put("x", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
        gridLine.put("y1", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
        gridLine.put("y2", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
        return gridLine;
    }

    /**
     * Converted modules always get a visible border, whatever the old settings were.
     */
    private static JSONObject createBorder() {
        JSONObject border = new JSONObject();
        border.put("visible", true);
        return border;
    }

    private static JSONObject createDatasetNode(Long dmModelId, Long chapterId, String propertieStr) {
        // The whole properties string is deserialized again into ModuleProperty. A missing
        // commonProperty or a dataset id of zero or less makes the method return null.
        ModuleProperty moduleProperty = JacksonUtils.fromJson(propertieStr, ModuleProperty.class);
        CommonProperty commonProperty = moduleProperty.getCommonProperty();
        if (commonProperty != null && commonProperty.getDatasetId() > 0) {
            JSONObject jsonObject = JSON.parseObject("{}");
            String id = "";
            String number = "";
            String name = "";
            String type = "";
            Map<String, String> formula = new LinkedHashMap<>(2);
            List<Map<String, Object>> details = new ArrayList<>(2);
            List<Map<String, Object>> varParams = new ArrayList<>(2);
            List<Map<String, Object>> dimParams = new ArrayList<>(2);
            List<DatasetFilterItem> datesetFilterItems = new ArrayList<>(2);
            String datesetFilterItemsStr = "";
            // 数据集查询
            DynamicObject datasetDy = DMDataReader.getDataSet(commonProperty.getDatasetId(), false);
            if (datasetDy != null) {
                Long datasetId = datasetDy.getLong("id");
                id = datasetDy.getString("id");
                number = datasetDy.getString("number");
                name = datasetDy.getString("name");
                type = datasetDy.getString("type");
                // formula stays an empty map unless a positive multi-dataset id resolves to a
                // record; then it holds that record's id, number and name.
                if (commonProperty.getDatasetMultiId() > 0) {
                    DynamicObject datasetMutiDy = DMDataReader.getMultiDataSetValue(commonProperty.getDatasetMultiId(), false);
                    if (datasetMutiDy != null) {
                        formula.put("id", datasetMutiDy.getString("id"));
                        formula.put("number", datasetMutiDy.getString("number"));
                        formula.put("name", datasetMutiDy.getString("name"));
                    }
                }
                // Only for dataset type "2" is detail filled with the dataset's filter columns,
                // and each column's id is overwritten with its number.
                if ("2".equals(type)) {
                    details = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
                    details.forEach(m -> m.put("id", m.get("number").toString()));
                }
                // 生成variable和dim变量
                createVarParams(dmModelId, chapterId, datasetId, commonProperty, varParams, dimParams);
                // 生成数据集过滤条件
                datesetFilterItemsStr = createDatasetFilters(dmModelId, datasetId, commonProperty, datesetFilterItems);
            }
            // The key spellings, including "datesetFilterItems", are the ones written into the
            // stored JSON and must match its readers.
            jsonObject.put("id", id);
            jsonObject.put("number", number);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            jsonObject.put("formula", formula);
            jsonObject.put("varParams", varParams);
            jsonObject.put("dimParams", dimParams);
            jsonObject.put("detail", details);
            jsonObject.put("datesetFilterItems", datesetFilterItems);
            jsonObject.put("datesetFilterItemsStr", datesetFilterItemsStr);
            return jsonObject;
        }

        return null;
    }

    /**
     * Fills the two lists passed in rather than returning them. Variables come from the dataset
     * and chapter, and are enriched with dimension defaults, enum entries and any value overridden
     * in commonProperty. Dimension parameters come from the short numbers those same calls return,
     * and each is matched to a model dimension with the member picked in the report dims.
     */
    private static void createVarParams(Long dmModelId, Long chapterId, Long datasetId, CommonProperty commonProperty,
                                        List<Map<String, Object>> variableList, List<Map<String, Object>> dimParamList) {
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        // 变量数据
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
        // 修改过的参数
        Map<String, Object> sourceVarParams = commonProperty.getVarParams();
        for (Map<String, Object> varObject : varSourceList) {
            String varNumber = varObject.get("number").toString();
            String valuetype = varObject.get("valuetype").toString();
            // Cleared first so that the only modifyvalue left is an override found in
            // commonProperty's varParams.
            varObject.put("modifyvalue", null);
            // 添加dim默认值
            if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                if (findDim != null) {
                    varObject.put("dim", findDim);
                } else {
                    varObject.put("dim", dimList.get(0));
                }
            }
            // 如果有枚举
            List<Map<String, Object>> entryentity = new ArrayList<>(2);
            if (varObject.get("entryentity") != null) {
                // The DynamicObjectCollection is replaced with plain maps of id, enum_number and
                // enum_name. The two text fields are wrapped in LocaleString and read back with
                // getLocaleValue.
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                    Map<String, Object> newItem = new HashMap<>(3);
                    newItem.put("id", entry.getString("id"));
                    newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                    newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                    entryentity.add(newItem);
                }
                varObject.put("entryentity", entryentity);
            }
            // 如果有修改过参数
            if (sourceVarParams.get(varNumber) != null) {
                varObject.put("modifyvalue", sourceVarParams.get(varNumber));
                if ("4".equals(valuetype)) {
                    varObject.put("modifyvalue", ((Map<String, Object>) sourceVarParams.get(varNumber)).get("number").toString());
                }
            }
            // 添加变量参数
            variableList.add(varObject);
        }
        // 报表维度
        List<Map<String, String>> sourceDimParams = commonProperty.getReportDims();
        // The model number is needed to find the member entity that belongs to each overridden
        // dimension.
        String modelNumber = MemberReader.findModelNumberById(dmModelId);
        // 维度参数
        for (String shortNumber : shortNumberList) {
            // Short numbers with no matching model dimension are skipped. Note the key case: the
            // model dims use "shortNumber", while the stored report dims use "shortnumber".
            Map<String, Object> findDim = dimList.stream().filter(m -> m.get("shortNumber").equals(shortNumber)).findAny().orElse(null);
            if (findDim != null) {
                Map<String, String> member = new LinkedHashMap<>(2);
                Map<String, String> sourceDimParam = sourceDimParams.stream().filter(m -> m.get("shortnumber").equals(shortNumber)).findAny().orElse(null);
                // A member is filled only when the report dim has a non-empty member_id and that
                // member is found in the model. In that case number and id come from the stored
                // entry and name from the member tree; otherwise member stays an empty map.
                if (sourceDimParam != null && !StringUtil.isEmptyString(sourceDimParam.get("member_id"))) {
                    String entityName = MemberReader.getEntityNumberByDim(modelNumber, sourceDimParam.get("dim_number"));
                    IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmModelId, entityName, LongUtil.toLong(sourceDimParam.get("member_id")));
                    if (sourceMember != null) {
                        member.put("number", sourceDimParam.get("member_number"));
                        member.put("name", sourceMember.getName());
                        member.put("id", sourceDimParam.get("member_id"));
                    }
                }
                // The map found in dimList itself receives the member and is added, not a copy.
                findDim.put("member", member);
                dimParamList.add(findDim);
            }
        }

    }

    /**
     * With no stored filter items it returns "" and leaves the output list empty. Otherwise it
     * joins the text of each item's view and appends all items to the given list.
     */
    private static String createDatasetFilters(Long dmModelId, Long datasetId, CommonProperty commonProperty, List<DatasetFilterItem> datesetFilterItems) {
        List<DatasetFilterItem> filterEntry = commonProperty.getDatasetFilterItems();
        if (filterEntry == null || filterEntry.size() == 0) {
            return "";
        }
        StringBuilder filterView = new StringBuilder();
        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(dmModelId);
        // Despite the variable name, this value is the data source id looked up from the dataset,
        // not from the model pair above.
        Long sourceModelId = ReportDatasetHelper.getDatasrcId(LongUtil.toLong(datasetId));
        String modelType = "";
        if (Objects.nonNull(sourcePair)) {
            // modelType stays "" when no source pair exists for the model.
            modelType = sourcePair.p3;
        }
        List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
        int index = 0;
        for (DatasetFilterItem e : filterEntry) {
            // The flag marks the final item; with three filters it is false, false, true, and the
            // view text may differ for that item.
            filterView.append(ReportDatasetHelper.getFilterView(e, columnList, index == filterEntry.size() - 1, modelType, sourceModelId));
            index++;
        }
        datesetFilterItems.addAll(filterEntry);
        return filterView.toString();
    }
}
