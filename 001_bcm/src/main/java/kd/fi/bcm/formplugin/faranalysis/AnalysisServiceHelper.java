/*
 * Loads, previews and saves analysis designs whose content is JSON: a page config, a query config
 * that holds the dimension list, and a list of items. These are stored as module rows linked from
 * chapter entries, as personal-analysis records or as theme boards. getQueryConfig and getDataInit
 * split a chapter's stored JSON back into these three parts and generate defaults for any part
 * that is missing. save does the reverse and writes every item, then the query and page configs,
 * as modules of the chapter. The preview paths go through getResult: when every F7 dimension has a
 * member, it returns previewResult's JSON at once; otherwise an empty string leads previewDesign
 * to open the far_preview_config modal. Writes that touch several records run in one transaction,
 * which is rolled back and rethrown as KDBizException on any failure.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.components.AbstractCompoments;
import kd.fi.bcm.formplugin.faranalysis.components.CompomentsFactory;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisVariableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 分析服务层
 */
public class AnalysisServiceHelper {

    /**
     * Key under which getResult gathers plain variables as variable number to default value;
     * previewResult reads it to fill defaultvalue on dimList entries.
     */
    public final static String VARINFO = "varinfo";//局部变量
    /**
     * A dimList entry that has any value under this key is a variable; without it, isF7Var treats
     * the entry as a dimension picked through F7.
     */
    public final static String VARTYPE = "vartype";//普通变量标识
    /**
     * Key for the dimension-variable map, keyed by variable number. It holds whole dimList entries
     * so that previewResult can copy their member name, number, default value and member.
     */
    public final static String DIMVARINFO = "dimvarinfo";//维度变量
    /**
     * Key of the dimension array inside a query config; every reader and writer in this class uses
     * it.
     */
    public final static String DIMLIST = "dimList";//维度列表配置
    /**
     * A variable entry carrying this key is a dimension variable; without it, getResult treats the
     * entry as a plain variable, and isDimQueryConfig treats a DIM value type as a fixed
     * parameter.
     */
    public final static String DIMID = "dimid";//维度变量标识

    /**
     * Lower-case dimension numbers kept by getDimList when the model's modeltype is "1".
     */
    public static final List<String> BCM_FIXEDDIM = Arrays.asList("entity", "year", "period");
    /**
     * Lower-case dimension numbers kept by getDimList when the model's modeltype is "2".
     */
    public static final List<String> EPM_FIXEDDIM = Arrays.asList("entity", "budgetperiod", "version");

    /**
     * @Description 获取默认章节ID
     **/
    public static Long getDefaultChapterId(Long dmModelId, Long templateId) {
        // Creates the default chapter on first use, so the lookup below has a chapter to return
        // for this model and template.
        boolean havDefaultChapter = AnalysisDesignChapterServiceHelper.isHavDefaultChapter(dmModelId, templateId);
        if (!havDefaultChapter) {
            AnalysisDesignChapterServiceHelper.initDefaultChapter(dmModelId, templateId);
        }
        return AnalysisDesignChapterServiceHelper.getDefaultChapterId(dmModelId, templateId);
    }

    /**
     * 获取所有dataInit
     */
    public static Object dataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {
        // Stored or default page config, query config and item list for the chapter; when isReset
        // is true, only generated defaults are used.
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, chapterId, isReset);
        //全局和局部变量
        List<Map<String, String>> localVarList = AnalysisVariableHelper.getChapterVariableList(dmModelId, chapterId);
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(dmModelId);
        // Local (chapter) and global variables are converted into the same parameter shape before
        // being handed to the designer.
        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(localVarList, dmModelId);
        List<Map<String, Object>> gbNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(gbVarList, dmModelId);
        //全局和局部数据集
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId);
        // Datasets are likewise split into chapter-local ones and model-wide ones.
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId);

        // Full dimension list of the model, offered to the designer for building the query
        // dimensions.
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);

        //所有组件列表
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId);
        //前端所需的返回参数
        return AnalysisDesignHelper.dataInit(dataInit.get("itemList"), dataInit.get("pageConfig"), dataInit.get("queryConfig"),
                gbNewVarList, localNewVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset, chapterId);
    }

    /**
     * @Description 获取IteamList queryConfig pageConfig
     * isReset 是否是重置，如果是重置仅查询动态配置项
     **/
    public static Map<String, Object> getDataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {
        //itemList
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        // Fills realModules as a side effect with every stored item that is neither a page config
        // nor a query config; returns an empty map when isReset is true.
        Map<String, Object> config = getQueryConfig(isReset, chapterId, realModules);
        //pageConfig
        Object pageConfig = config.get("pageconfig");
        // A chapter without a stored page config, or a reset, gets a freshly generated default
        // with a new id.
        if (Objects.isNull(pageConfig)) {
            pageConfig = getDefaultPageConfig();
        }
        //queryConfig
        Object queryConfig = config.get("queryconfig");
        // Without a stored query config, the default built from the model's fixed dimensions is
        // used.
        if (Objects.isNull(queryConfig)) {
            //默认配置
            queryConfig = getDefaultQueryConfig(dmModelId, modelId);
        } else {//有值时，可能没有默认floatButton配置
            JSONObject queryConfigObject = (JSONObject) queryConfig;
            queryConfigObject.getJSONArray(DIMLIST);
            //设置floatButton
            JSONObject floatButtonObject = queryConfigObject.getJSONObject("floatButton");
            // Stored configs may lack the hidden flag, so it is filled with false and the float
            // button shows; a missing floatButton object stays absent.
            if (floatButtonObject != null && floatButtonObject.getBoolean("hidden") == null) {
                floatButtonObject.put("hidden", false);
            }

        }
        // The returned keys are camelCase, while the map from getQueryConfig uses lowercase keys.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        //返回章节信息
        result.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        return result;
    }

    /**
     * 获取pageconfig和queryConfig
     */
    private static Map<String, Object> getQueryConfig(boolean isReset, Long chapterId, List<JSONObject> realModules) {
        // Each chapter entry's module properties are parsed and routed by their type field: the
        // page and query types fill this map, and every other type is appended to realModules in
        // entry order. When several entries share the page or query type, the last one wins.
        Map<String, Object> config = Maps.newHashMapWithExpectedSize(2);
        if (!isReset) {
            // Only the entry fields needed to read each module's properties are loaded; a chapter
            // id that finds nothing returns an empty map.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                    "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties", new QFilter("id", "=", chapterId).toArray());

            if (Objects.nonNull(dynamicObject)) {
                //分离一下pageConfig queryConfig
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject m : modules) {
                    String jsonStr = m.getString("module.properties");
                    // Entries whose module has empty properties are skipped and do not appear in
                    // any of the three parts.
                    if (!StringUtil.isEmptyString(jsonStr)) {
                        JSONObject jsonObject = JSON.parseObject(jsonStr);
                        if (ModuleEnum.Analysis_PAGE.getNumber().equals(jsonObject.getString("type"))) {
                            config.put("pageconfig", jsonObject);
                        } else if (ModuleEnum.Analysis_QUERY.getNumber().equals(jsonObject.getString("type"))) {
                            config.put("queryconfig", jsonObject);
                        } else {
                            realModules.add(jsonObject);
                        }
                    }
                }
            }

        }
        return config;
    }

    /**
     * 根据组件ID去获取queryConfig
     */
    public static JSONObject setItemListAndQueryConfig(Long dmModelId, Long modelId, Long moduleId, List<JSONObject> realModules) {
        // A missing module leaves realModules untouched and falls through to the default query
        // config with an empty dimList.
        DynamicObject moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        JSONObject queryConfig = null;
        if (Objects.nonNull(moduleDy)) {
            String moduleProperties = moduleDy.getString("properties");
            String type = moduleDy.getString("type");
            // Types listed in FIDMCOMBOITEM keep the older disclosure layout. Their fields are
            // copied into a map, converted to the new layout and then converted again by the
            // type's component into analysis properties; a null first conversion becomes an empty
            // string before the component step.
            if (ModuleServiceHelper.FIDMCOMBOITEM.contains(type)) {
                //兼容老版本的组件
                AbstractCompoments compoments = CompomentsFactory.getInstance(moduleDy);
                Map<String, Object> moduleMap = new HashMap<String, Object>(2);
                moduleMap.put("id", moduleDy.getString("id"));
                moduleMap.put("name", moduleDy.getString("name"));
                moduleMap.put("number", moduleDy.getString("number"));
                moduleMap.put("parent", moduleDy.getString("catalog.id"));
                moduleMap.put("type", moduleDy.getString("type"));
                moduleMap.put("properties", moduleDy.getString("properties"));
                JSONObject moduleControl = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
                moduleProperties = moduleControl == null ? "" : moduleControl.toJSONString();
                moduleProperties = compoments.changeToAnalysisProporties(moduleProperties, dmModelId, modelId, 0l);
            }
            // The module JSON becomes the only item in realModules, and its dataset, if any,
            // decides which dimensions the query config offers.
            JSONObject itemList = JSON.parseObject(moduleProperties);
            realModules.add(itemList);
            //根据datesetId 去查转为维度列表
            JSONObject dataset = (JSONObject) itemList.get("dataset");
            if (Objects.nonNull(dataset)) {
                // The dimension list is narrowed to the dataset's display dimensions.
                queryConfig = (JSONObject) getModuleQueryConfig(dmModelId, modelId, dataset.getLong("id"));
            }
        }
        if (Objects.isNull(queryConfig)) {
            // With no module or no dataset, the default query config is used but its dimension
            // list is emptied, so the preview asks for no dimension.
            queryConfig = (JSONObject) getDefaultQueryConfig(dmModelId, modelId);
            queryConfig.put(DIMLIST, new ArrayList<>());
        }
        return queryConfig;
    }

    /**
     * 组件的queryConfig
     */
    public static Object getModuleQueryConfig(Long dmModelId, Long modelId, Long dataSetId) {
        // Starts from the default query config (new id, float button) and replaces its dimList
        // with the model dimensions whose shortNumber is in the dataset's display list. The order
        // follows the model's list: a display list [C, A] against model dimensions A, B, C keeps A
        // and then C.
        JSONObject defaultQueryConfig = (JSONObject) getDefaultQueryConfig(dmModelId, modelId);
        List<Map<String, Object>> dimSourceList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        Map<String, Object> displayDimsP = DatasetServiceHelper.getDisplayDims(dmModelId,
                dataSetId, false);
        List<String> shortNumberList = (List<String>) displayDimsP.get("shortNumberList");
        List<Map<String, Object>> displayDims = new ArrayList<>();
        dimSourceList.stream().forEach(v -> {
            // Every model dimension must have a non-null shortNumber here, because toString is
            // called on it.
            if (shortNumberList.contains(v.get("shortNumber").toString())) {
                displayDims.add(v);
            }

        });
        defaultQueryConfig.put(DIMLIST, displayDims);
        return defaultQueryConfig;
    }

    /**
     * @Description 保存分析设计页面默认维度参数
     **/
    public static boolean saveDesginDefaultParam(Long dmModelId, Long chapterId, String shortDimNumber, Map<String, Object> memberMap) {
        // The chapter must belong to the model; when it does not, nothing loads and false is
        // returned.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", chapterId);
        String colStr = "entryentity.key, entryentity.module,entryentity.module.id,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", colStr, new QFilter[]{filter});
        if (Objects.isNull(chapter)) {
            return false;
        }
        DynamicObjectCollection anlysisList = chapter.getDynamicObjectCollection("entryentity");
        if (anlysisList.size() == 0) {
            return false;
        }
        // Picks any entry whose module type is the query type; save writes exactly one query
        // config per chapter.
        DynamicObject anlysis = anlysisList.stream()
                .filter(x -> ModuleEnum.Analysis_QUERY.getType().equals(x.getString("module.type")))
                .findAny().orElse(null);
        if (Objects.nonNull(anlysis)) {
            String queryConfigStr = anlysis.getString("module.properties");
            if (!StringUtil.isEmptyString(queryConfigStr)) {
                JSONObject queryConfig = JSONObject.parseObject(queryConfigStr);
                // Returns false, without writing, when the stored query config has no dimList.
                if (Objects.nonNull(queryConfig.get(DIMLIST))) {
                    //更新数据库中dimList数据
                    JSONArray dimListObject = queryConfig.getJSONArray(DIMLIST);
                    // Only the first dimension with the given shortNumber gets the new member.
                    // When none matches, the unchanged config is still written and true is
                    // returned.
                    for (Object dim : dimListObject) {
                        JSONObject dimObject = (JSONObject) dim;
                        String shortNumber = dimObject.getString("shortNumber");
                        if (Objects.nonNull(shortNumber) && shortNumber.equals(shortDimNumber)) {
                            //找到目标值,更新,跳出循环
                            dimObject.put("member", memberMap);
                            break;
                        }
                    }
                    //记录才是存储成功
                    try (TXHandle tx = TX.required()) {
                        try {
                            //更新queryconfig配置
                            DynamicObject module = BusinessDataServiceHelper.loadSingle("fidm_modulerepository",
                                    "id,type,number,name,properties",
                                    new QFilter[]{new QFilter("id", "=", anlysis.getLong("module.id"))});
                            module.set("properties", queryConfig.toJSONString());
                            SaveServiceHelper.save(new DynamicObject[]{module});
                        } catch (Exception ex) {
                            // Rollback covers the save above; the original message is kept in the
                            // rethrown KDBizException.
                            tx.markRollback();
                            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
                        }
                    }
                    return true;
                }

            }

        }

        return false;

    }

    /**
     * @Description 根据分析id获取数据
     **/
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId, boolean modelFilter) {
        QFilter filter = new QFilter("id", "=", myAnlysisId);
        if (modelFilter) {
            // With modelFilter false, a personal analysis is read by id alone, whatever its model.
            filter.and("model", "=", dmModelId);
        }
        DynamicObject myAnlysis = QueryServiceHelper.queryOne("far_myanalysis", "viewdata,defaultparam", new QFilter[]{filter});
        // A stored analysis goes through previewResult with its saved default members as the
        // member source, so dataset items get an error when any saved member is null.
        if (Objects.nonNull(myAnlysis)) {
            String viewdataStr = myAnlysis.getString("viewdata");
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<String, Object>(5);
            if (!StringUtil.isEmptyString(defaultparamStr)) {
                // defaultparam maps a dimension shortNumber to a member map, or to null when no
                // member was chosen.
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }
            return previewResult(viewdataStr, dimMemberList);
        } else {
            // When no record is found, a default page and query config with an empty item list is
            // returned, serialized to JSON like the other branch.
            Map<String, Object> result = new HashMap<>(5);
            List<JSONObject> realModules = new ArrayList<>();
            result.put("pageConfig", getDefaultPageConfig());
            result.put("queryConfig", getDefaultQueryConfig(dmModelId, modelId));
            result.put("itemList", realModules);
            result.put("i18n", getI18n());
            return JSON.toJSONString(result);
        }
    }

    /**
     * Same lookup, restricted to the given model.
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId) {
        return getDataInitByMyAnlysis(dmModelId, modelId, myAnlysisId, true);
    }

    /**
     * @Description 保存自定义分析默认参数
     **/
    public static boolean saveMyAnlysisDefaultParam(Long dmModelId, Long myAnlysisId, String shortDimNumber, Map<String, Object> memberMap) {
        // Replaces the saved member of one dimension of a personal analysis. Only keys already
        // present in defaultparam are replaced; an empty defaultparam, an unknown shortNumber or a
        // missing record returns false and saves nothing.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", myAnlysisId);
        DynamicObject myAnlysis = BusinessDataServiceHelper.loadSingle("far_myanalysis", "id,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(myAnlysis)) {
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<String, Object>(5);
            if (!StringUtil.isEmptyString(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if (dimMemberList.containsKey(shortDimNumber)) {
                    dimMemberList.put(shortDimNumber, memberMap);
                    myAnlysis.set("defaultparam", SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{myAnlysis});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description 根据分析id获取主题数据
     **/
    private static Map<String, Object> getThemeData(Long dmModelId, Long themeAnlysisId, String boardId) {
        // Builds the theme's header fields, left out when the theme is not found in the model, and
        // its boards ordered by sequence.
        Map<String, Object> result = new HashMap<>(6);
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = QueryServiceHelper.queryOne("far_themeanalysis", "id,number,name,description,viewdata", new QFilter[]{filter});
        if (Objects.nonNull(themeAnlysis)) {
            result.put("id", themeAnlysis.getString("id"));
            result.put("number", themeAnlysis.getString("number"));
            result.put("name", themeAnlysis.getString("name"));
            result.put("description", themeAnlysis.getString("description"));
            result.put("viewdata", themeAnlysis.getString("viewdata"));
        }
        List<Map<String, Object>> pageList = new ArrayList<>(6);
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        // Boards are read by model and theme and sorted by the sequence that themeSave assigns.
        DynamicObjectCollection boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard",
                "id,name,number",
                new QFilter[]{boardfilter}, "sequence");
        Map<String, Object> currentBoard = new HashMap<>(3);
        boolean isFirst = true;
        for (DynamicObject m : boardAnlysisList) {
            Map<String, Object> board = new HashMap<>(3);
            board.put("id", m.getString("id"));
            board.put("number", m.getString("number"));
            board.put("name", m.getString("name"));
            pageList.add(board);
            // The first board becomes current and is then replaced by any later board whose id
            // equals boardId. With boards b1, b2, b3 and boardId b2, current is b2; when no id
            // matches, it stays b1.
            if (isFirst || m.getString("id").equals(boardId)) {
                currentBoard = board;
                isFirst = false;
            }
        }
        result.put("pageList", pageList);
        // currentPage is set only when at least one board exists.
        if (!isFirst) {
            result.put("currentPage", currentBoard);
        }
        return result;
    }

    /**
     * @Description 根据主题参数获取编辑数据
     **/
    public static Map<String, Object> getDataEditByThemeAnalysis(Long dmModelId, Long themeAnlysisId) {
        // An empty boardId keeps the first board as the current page.
        Map<String, Object> themeAnalysis = getThemeData(dmModelId, themeAnlysisId, "");
        // Each board gets its own preview data under data_init; a board whose record is not found
        // gets no data_init.
        if (Objects.nonNull(themeAnalysis.get("id"))) {
            List<Map<String, Object>> pageList = (List<Map<String, Object>>) themeAnalysis.get("pageList");
            for (Map<String, Object> page : pageList) {
                Object resultObject = getPageDataThemeAnalysis(dmModelId, LongUtil.toLong(page.get("id")));
                if (Objects.nonNull(resultObject)) {
                    page.put("data_init", resultObject);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(5);
        Object viewdataTag = themeAnalysis.get("viewdata");
        // pageConfig comes from the theme's saved viewdata when present, else from the generated
        // theme default with tab styles.
        if (!Objects.isNull(viewdataTag) && !StringUtil.isEmptyString(viewdataTag.toString())) {
            JSONObject viewData = JSON.parseObject(viewdataTag.toString());
            result.put("pageConfig", viewData.get("pageConfig"));
        } else {
            result.put("pageConfig", getThemeDefaultPageConfig());
        }
        // The raw viewdata string is removed from the theme map because its parsed page config is
        // already sent at the top level.
        themeAnalysis.remove("viewdata");
        result.put("i18n", getI18n());
        result.put("theme", (Object) themeAnalysis);
        return result;
    }

    /**
     * @Description 获取主题页签
     **/
    private static Object getPageDataThemeAnalysis(Long dmModelId, Long boardId) {
        // The board must belong to the model; otherwise null is returned. Its viewdata goes
        // through previewThemeResult with its saved members and is parsed back into a JSON object.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "viewdata,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(themeAnlysis)) {
            String viewdataStr = themeAnlysis.getString("viewdata");
            //默认数据集参数
            String defaultparamStr = themeAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if (!StringUtil.isEmptyString(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }
            String previewResultStr = previewThemeResult(viewdataStr, dimMemberList);
            return JSON.parseObject(previewResultStr);
        }
        return null;
    }

    /**
     * @Description 保存主题分析默认参数
     **/
    public static boolean saveThemeAnlysisDefaultParam(Long dmModelId, Long boardId, String shortDimNumber, Map<String, Object> memberMap) {
        // Same rules as saveMyAnlysisDefaultParam, applied to a theme board's defaultparam.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeBoard = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "id,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(themeBoard)) {
            String defaultparamStr = themeBoard.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<String, Object>(5);
            if (!StringUtil.isEmptyString(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if (dimMemberList.containsKey(shortDimNumber)) {
                    dimMemberList.put(shortDimNumber, memberMap);
                    themeBoard.set("defaultparam", SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{themeBoard});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description 保存主题信息
     **/
    public static boolean themeSave(Long dmModelId, Long themeAnlysisId, String eventArgs) {
        // The payload must carry theme, with the same id as themeAnlysisId, and a non-empty
        // pageList; otherwise a KDBizException is thrown before anything is loaded.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject themeObject = jsonObject.getJSONObject("theme");
        if (Objects.isNull(themeObject)) {
            throw new KDBizException(ResManager.loadKDString("主题对象不存在", "AnalysisServiceHelper_3", "fi-bcm-formplugin"));
        }
        if (!themeAnlysisId.toString().equals(themeObject.getString("id"))) {
            throw new KDBizException(ResManager.loadKDString("主题数据不一致", "AnalysisServiceHelper_4", "fi-bcm-formplugin"));
        }
        JSONArray themePageListObject = themeObject.getJSONArray("pageList");
        if (Objects.isNull(themePageListObject) || themePageListObject.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("主题看板列表不能全部为空", "AnalysisServiceHelper_5", "fi-bcm-formplugin"));
        }
        //原始对象
        QFilter filter = new QFilter("model", "=", dmModelId);
        // The theme must belong to the model, or the same not-found error is raised.
        filter.and("id", "=", themeAnlysisId);
        //保存主题领域
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", "id,number,name,viewdata", new QFilter[]{filter});
        if (Objects.isNull(themeAnlysis)) {
            throw new KDBizException(ResManager.loadKDString("主题对象不存在", "AnalysisServiceHelper_3", "fi-bcm-formplugin"));
        }
        //保存page
        Map<String, Object> saveViewdata = new HashMap<>(2);
        // Only pageConfig is kept in the theme's viewdata; the content of each page is stored on
        // its board.
        saveViewdata.put("pageConfig", pageConfig);
        themeAnlysis.set("viewdata", JSON.toJSONString(saveViewdata));
        //移除被删除的数据
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObject[] boardAnlysisList = BusinessDataServiceHelper.load("far_themeanalysisboard",
                "id,name,number,viewdata,sequence",
                new QFilter[]{boardfilter});
        // A theme with no stored boards returns false without saving even the theme record.
        if (boardAnlysisList.length == 0) {
            return false;
        }
        List<Long> deleteIdList = new ArrayList<>(5);
        List<DynamicObject> saveBoardList = new ArrayList<>(10);
        // Boards are renumbered 1, 2, 3 in payload order, counting only pages that match a stored
        // board. Example: payload pages [b3, x, b1] with stored b1, b2, b3 give b3 = 1 and b1 = 2;
        // x is ignored and b2 is queued for deletion.
        int sequence = 0;
        for (Object page : themePageListObject) {
            JSONObject pageObject = (JSONObject) page;
            String boardId = pageObject.getString("id");
            DynamicObject findBoard = Arrays.stream(boardAnlysisList).filter(x -> Objects.equals(x.getString("id"), boardId))
                    .findAny().orElse(null);
            if (Objects.nonNull(findBoard)) {
                sequence += 1;
                findBoard.set("name", pageObject.getString("name"));
                // Every matched page must carry data_init, whose JSON becomes the board's
                // viewdata.
                findBoard.set("viewdata", pageObject.getJSONObject("data_init").toJSONString());
                findBoard.set("sequence", sequence);
                saveBoardList.add(findBoard);
            }
        }
        // Stored boards missing from the saved list are collected for deletion.
        for (DynamicObject board : boardAnlysisList) {
            String boardId = board.getString("id");
            DynamicObject findBoard = saveBoardList.stream().filter(x -> Objects.equals(x.getString("id"), boardId))
                    .findAny().orElse(null);
            if (Objects.isNull(findBoard)) {
                deleteIdList.add(LongUtil.toLong(boardId));
            }
        }
        //记录才是存储成功
        try (TXHandle tx = TX.required()) {
            try {
                //删除看板
                if (deleteIdList.size() > 0) {
                    DeleteServiceHelper.delete("far_themeanalysisboard", new QFilter[]{new QFilter("id", "in", deleteIdList)});
                }
                if (saveBoardList.size() > 0) {
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[0]));
                }
                //保存主题
                SaveServiceHelper.save(new DynamicObject[]{themeAnlysis});
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        return true;
    }

    /**
     * 保存设计信息
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs) {
        // The payload needs pageConfig, queryConfig and itemList, and the chapter must exist,
        // because its entries are read without a null check.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        //原始对象
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");

        // Module ids referenced by the chapter before this save, ignoring 0 (an empty reference)
        // and duplicates.
        List<Long> moduleIds = chapterModules.stream().map(entry -> entry.getLong("module.id")).filter(moduleId -> !moduleId.equals(0L)).distinct().collect(Collectors.toList());

        //章节对应的模版
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");

        //存储所有更新和新建的组件
        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);
        //新建成员
        chapterModules.clear();
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            // Each item's dataset expression is checked first; a failing check throws before
            // anything is written.
            checkItemObject(dmModelId, itemObject);

            saveToModule(deleteModules, chapterModules, saveModules, itemObject);

        }
        saveToModule(deleteModules, chapterModules, saveModules, queryConfig);
        saveToModule(deleteModules, chapterModules, saveModules, pageConfig);

        //修改作者
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set("modifytime", TimeServiceHelper.now());

        // Ids of the modules about to be saved are added so that stored copies with the same ids
        // are deleted before the new rows are inserted; the list is then de-duplicated.
        if (saveModules.size() > 0) {
            moduleIds.addAll(saveModules.stream().map(module -> module.getLong("id")).filter(moduleId -> !moduleId.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }
        //记录才是存储成功
        try (TXHandle tx = TX.required()) {
            try {
                //删除被移除的组件
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        return true;
    }

    /**
     * Checks an item's dataset expression against its variable parameters; items without a
     * dataset, or with an empty dataset id, are skipped.
     */
    private static void checkItemObject(Long dmModelId, JSONObject itemObject) {
        if (Objects.isNull(itemObject)) {
            return;
        }
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(datasetObject)) {
            String datsetId = datasetObject.getString("id");
            if (!StringUtil.isEmptyString(datsetId)) {
                Map<String, Object> varParams = AnalysisCalcHelper.getVarParams(dmModelId, LongUtil.toLong(datsetId), datasetObject.getJSONArray("varParams"));
                // A formula id above 0 selects the check against that formula; a missing formula
                // or an id of 0 checks the dataset's own expression.
                long datasetMutId = 0L;
                if (Objects.nonNull(datasetObject.getJSONObject("formula"))) {
                    datasetMutId = LongUtil.toLong(datasetObject.getJSONObject("formula").getString("id"));
                }
                if (datasetMutId > 0) {
                    //校验公式
                    DatasetExpressionHelper.checkExpression(dmModelId, LongUtil.toLong(datsetId), datasetMutId, varParams);
                } else {
                    //校验公式
                    DatasetExpressionHelper.checkExpression(dmModelId, LongUtil.toLong(datsetId), varParams);
                }
            }
        }
    }

    /**
     * Turns one JSON item into a new repository module that keeps the item's id, and appends a
     * chapter entry pointing at it with a fresh entry id and an empty key.
     */
    private static void saveToModule(List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules, JSONObject itemObject) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", itemObject.getString("id"));
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        // The front-end type number is mapped through ModuleEnum to the stored module type.
        module.set("type", ModuleEnum.getModuleByNumber((itemObject.getString("type"))).getType());
        // 0 when the item has no dataset.
        module.set("datasetid", getDatasetId(itemObject));
        module.set("scope", "2");//私有组件（分析模版下）
        module.set("properties", itemObject.toJSONString());
        //先删除同样的
        deleteModules.add(itemObject.getLong("id"));
        //新增组件
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemObject.getString("id"));
        dyn.set("key", "");
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);
        saveModules.add(module);
    }

    public static Boolean isF7Var(JSONObject itemObject) {
        // An entry without a vartype value is a dimension chosen through F7; any vartype value
        // makes it a variable.
        if (itemObject.get(VARTYPE) != null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 预览通用方法核心功能提取
     */
    private static String getResult(JSONObject jsonObject, boolean isNeedSelectWindow,
                                    String eventArgs, boolean isEmptyDimMember) {
        // Builds a member source from the query config's dimList and returns previewResult's JSON
        // when nothing is missing. Returns "emptydimmember" when a member is missing and
        // isEmptyDimMember is set, and "" otherwise, always when isNeedSelectWindow is true.
        // previewDesign opens the parameter dialog on "".
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        //直接调用公共方法查询
        boolean needSelected = isNeedSelectWindow;
        if (!needSelected) {
            Map<String, Object> memberInfo = Maps.newHashMapWithExpectedSize(10);
            Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(4);
            Map<String, JSONObject> dimVarInfo = Maps.newHashMapWithExpectedSize(4);
            if (dimListObject.size() > 0) {
                for (Object item : dimListObject) {
                    JSONObject itemObject = (JSONObject) item;
                    JSONObject memberObject = itemObject.getJSONObject("member");
                    // Example: an F7 dimension with shortNumber ENT and member E1, plus a variable
                    // v1 with defaultvalue 10 and no dimid, give {ENT: {id, number, name of E1},
                    // varinfo: {v1: "10"}}.
                    if (isF7Var(itemObject)) {
                        if (Objects.isNull(memberObject)) {
                            // One F7 dimension without a member forces the dialog, but the loop
                            // still collects the rest.
                            needSelected = true;
                        } else {
                            //验证是否需要弹框
                            Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                            member.put("id", memberObject.getString("id"));
                            member.put("number", memberObject.getString("number"));
                            member.put("name", memberObject.getString("name"));
                            memberInfo.put(itemObject.getString("shortNumber"), member);
                        }
                    } else {
                        //验证是否有值
                        String dimId = itemObject.getString(DIMID);
                        String varNum = itemObject.getString("number");
                        String defaultValue = itemObject.getString("defaultvalue");
                        // Variables with a dimid keep their whole entry for previewResult; the
                        // others keep only their default value, which may be null.
                        if (Objects.nonNull(dimId)) {
                            dimVarInfo.put(varNum, itemObject);
                        } else {
                            varInfo.put(varNum, defaultValue);
                        }
                    }
                }
            }
            if (!needSelected) {
                //存在普通变量取值
                if (varInfo.size() > 0) {
                    memberInfo.put(VARINFO, varInfo);
                }
                //存在维度变量取值
                if (dimVarInfo.size() > 0) {
                    memberInfo.put(DIMVARINFO, dimVarInfo);
                }
                //避免每次都弹框
                return previewResult(eventArgs, memberInfo);
            } else {
                //空成员信息校验
                if (isEmptyDimMember && needSelected) {
                    return "emptydimmember";
                }
            }
        }
        return "";
    }

    /**
     * Preview path: a missing member gives "" and so opens the dialog.
     */
    private static String getPreviwResult(JSONObject jsonObject, boolean isNeedSelectWindow, String eventArgs) {
        return getResult(jsonObject, isNeedSelectWindow, eventArgs, false);
    }

    /**
     * Search path: never forces the dialog and reports missing members as "emptydimmember".
     */
    private static String getDimListResult(JSONObject jsonObject, String eventArgs) {
        return getResult(jsonObject, false, eventArgs, true);
    }

    public static String previewSelect(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long templateId) {
        // Previews the template's default chapter. previewList passes isNeedSelectWindow true, so
        // getResult returns "" and the parameter dialog always opens.
        Long defaultChapterId = getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, defaultChapterId, false);
        dataInit.put("primaryKey", "normal");
        return previewList(plugin, dmModelId, pageId, JSON.toJSONString(dataInit), true);
    }

    /**
     * @Description 设计器预览服务
     **/
    public static String previewDesign(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        // far_preview_config is passed on as the close-callback key that the plugin receives.
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
    }

    public static String preview(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        // With an empty source, no previewsource parameter reaches the dialog.
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config", "");
    }

    public static String previewList(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
    }

    /**
     * @Description 左侧动态设计列表查询 查询维度列表查询
     **/
    public static String doSearch(String eventArgs) {
        // Returns the preview JSON, "emptydimmember" or ""; no dialog is opened on this path.
        return searchDimList(eventArgs);
    }

    private static String searchDimList(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getDimListResult(jsonObject, eventArgs);
        if (StringUtils.isNotEmpty(previewResult)) {
            return previewResult;
        } else {
            return "";
        }
    }

    /**
     * @Description 前端预览
     **/
    public static String previewDesign(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow,
                                       String formId, String previewSource) {
        // A non-empty result is returned as is. Otherwise the modal far_preview_config opens over
        // pageId with the raw payload and chapterId, and "" is returned.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getPreviwResult(jsonObject, isNeedSelectWindow, eventArgs);
        if (StringUtils.isNotEmpty(previewResult)) {
            return previewResult;
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("modelId", dmModelId);
            params.put("previewData", eventArgs);
            // Any non-empty previewSource results in the design-analysis source name being sent,
            // whatever value was passed.
            if (StringUtils.isNotEmpty(previewSource)) {
                //指定预览的来源
                params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
            }
            params.put("chapterId", jsonObject.get("chapterId"));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_preview_config");
            formShowParameter.setCustomParams(params);
            formShowParameter.setParentPageId(pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // formId only names the close callback on the plugin; the form opened is
            // far_preview_config.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
            formShowParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(formShowParameter);
        }
        return "";
    }

    /**
     * @Description 前端预览二次处理
     **/
    public static String previewResult(String eventArgs, Map<String, Object> memberSource) {
        // Merges a member source into a preview payload and clears stale data. memberSource maps
        // shortNumber to member maps and may also hold the VARINFO and DIMVARINFO maps.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        //验证是否全部选择
        boolean notSelectDefaultParam = false;
        // Any null value in memberSource means that a default member was never chosen.
        for (Map.Entry<String, Object> entry : memberSource.entrySet()) {
            Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
            if (Objects.isNull(memberMap)) {
                notSelectDefaultParam = true;
            }
        }

        //默认余版数据处理
        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (Objects.nonNull(datasetObject)) {
                // In that case every dataset item gets a localized error; otherwise its previous
                // data is removed so it is computed again.
                if (notSelectDefaultParam) {
                    Map<String, Object> error = new HashMap<>();
                    error.put("msg", ResManager.loadKDString("请设置默认的维度成员", "AnalysisServiceHelper_6", "fi-bcm-formplugin"));
                    itemObject.put("error", error);
                } else {
                    //删除上次数据
                    itemObject.remove("data");
                }
            }
        }
        //维度默认值
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        // dimList is changed only when variables are present; F7 members alone do not reach this
        // merge.
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum = dimObject.getString("number");
                    //判断是否有值
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    //判断是否有维度变量值
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    // A member keyed by the entry's shortNumber is applied last, overriding a
                    // member copied from a dimension variable.
                    String shortNumber = dimObject.getString("shortNumber");
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }


                });
            }
        }
        // The current language tag is attached so the front end localizes the result.
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * @Description 主题前端预览二次处理
     **/
    public static String previewThemeResult(String eventArgs, Map<String, Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Same dimList merge as previewResult, but without the missing-member check and without
        // clearing old item data.
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum = dimObject.getString("number");
                    //判断是否有值
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    //判断是否有维度变量值
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }


    /**
     * @Description 组件预览服务
     **/
    public static String previewModule(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long moduleId) {
        // Builds the page config, query config and single-item list for one repository module,
        // marks it with primaryKey normal, and lets openPreviewParamView choose between a direct
        // preview and the parameter dialog.
        Map<String, Object> dataInit = getMoudleDataInit(dmModelId, modelId, moduleId);
        dataInit.put("primaryKey", "normal");
        return openPreviewParamView(plugin, dmModelId, pageId, JSON.toJSONString(dataInit),
                DynamicControlSourceEnum.MODULEANALYSIS.getSourceName());
    }

    /**
     * Unlike getDataInit, pageConfig is always a fresh default and no chapterId key is returned.
     */
    public static Map<String, Object> getMoudleDataInit(Long dmModelId, Long modelId, Long moduleId) {
        //pageConfig
        Object pageConfig = getDefaultPageConfig();
        //itemList
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);

        //queryConfig
        JSONObject queryConfig = setItemListAndQueryConfig(dmModelId, modelId, moduleId, realModules);

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        return result;

    }

    /**
     * @Description 组件预览数据预处理
     **/
    public static String previewModuleResult(String eventArgs) {
        // Clears previous data from every dataset item and adds the language tag; no member merge
        // is done here.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        //默认余版数据处理
        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (Objects.nonNull(datasetObject)) {
                //删除上次数据
                itemObject.remove("data");
            }
        }

        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * @Description 一个组件预览弹出参数窗口
     **/
    public static String openPreviewParamView(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs,
                                              String previewSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        JSONObject itemList = null;
        // The item comes from the first itemList element, or from item when itemList is absent;
        // one of the two must be present.
        if (Objects.nonNull(itemListInfo)) {
            itemList = (JSONObject) itemListInfo.get(0);
        }
        if (Objects.isNull(itemList)) {
            itemList = jsonObject.getJSONObject("item");
        }

        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        JSONObject dataSet = itemList.getJSONObject("dataset");
        //判断参数中是否有变量
        List<Map<String, Object>> variableList = Lists.newArrayListWithCapacity(4);
        // With a dataset, dimList is rebuilt from the dataset's variables and its dimParams;
        // without one, the incoming dimList is kept.
        if (Objects.nonNull(dataSet)) {
            dimList.clear();
            //注入维度信息和变量信息
            addDimListVarInfo(dataSet, dmModelId, dimList);
            //根据数据集ID获取数据集变量列表
            Long dataSetId = dataSet.getLong("id");
            // The dataset's variable list, read with chapter id 0, is what the dialog receives.
            Map<String, Object> result = DatasetServiceHelper.getVarAndDimVars(dmModelId, dataSetId, 0L, true);
            variableList = (List<Map<String, Object>>) result.get("variableList");
        }
        //维度和变量都为空时不弹框，直接返回预览结果
        if (dimList.isEmpty() && (variableList.isEmpty() || variableList == null)) {
            //此处已经是新的数据不待转换,需要更新的入参数据样式
            return previewModuleResult(moduleStyleRest(eventArgs));
        }
        // Reached only when dimensions or variables remain to be asked; otherwise the payload has
        // already been normalized by moduleStyleRest and previewed directly.
        setModulePreviewForm(dmModelId, variableList, jsonObject, plugin, pageId, previewSource);
        return "";
    }

    /**
     * 向维度列表中添加数据集变量和维度参数
     */
    private static void addDimListVarInfo(JSONObject dataSet, Long dmModelId, JSONArray dimList) {
        // Appends the dataset's variables, converted with the model id of the dm model record, and
        // then every dimParams entry to dimList. dimParams must be present, because its size is
        // read unconditionally.
        Long dataSetId = dataSet.getLong("id");
        DynamicObject[] dynamicObjectCollection = DatasetServiceHelper.queryDatasetVariable(dataSetId, null, 0L);
        if (dynamicObjectCollection != null && dynamicObjectCollection.length > 0) {
            DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
            // Variables are left out when the dm model record is not found.
            if (Objects.nonNull(dmmodel)) {
                Long modelId = dmmodel.getLong("model.id");
                DynamicObjectCollection newDynamicObjectCollection = new DynamicObjectCollection();
                boolean existCollection = newDynamicObjectCollection.addAll(Arrays.asList(dynamicObjectCollection));
                if (existCollection) {
                    // Variables are shaped as global variables before conversion into designer
                    // parameters.
                    List<Map<String, String>> sourceData = AnalysisVariableHelper.setVarStructure(newDynamicObjectCollection, modelId, AnalysisVariableHelper.VariableType.GLOBAL.getType());
                    List<Map<String, Object>> dimVarList = AnalysisDesignVarsHelper.buildCommonVarParams(sourceData, modelId);
                    dimVarList.forEach(divVar -> {
                        dimList.add(divVar);
                    });
                }
            }
        }

        if (dataSet.getJSONArray("dimParams").size() > 0) {
            dataSet.getJSONArray("dimParams").forEach(dataset -> {
                JSONObject dateSetObject = (JSONObject) dataset;
                dimList.add(dateSetObject);
            });

        }
    }

    /**
     * @Description 组件参数弹框
     **/
    private static void setModulePreviewForm(Long dmModelId, List<Map<String, Object>> variableList, JSONObject jsonObject, AbstractFormPlugin plugin, String pageId, String previewSource) {
        // Opens far_preview_config modally under pageId with the whole payload, the variable list,
        // the given preview source and chapterId; the form id also serves as the close-callback
        // key.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", SerializationUtils.toJsonString(jsonObject));
        params.put("variablelist", variableList);
        //指定预览的来源
        params.put("previewsource", previewSource);
        params.put("chapterId", jsonObject.get("chapterId"));
        String formId = "far_preview_config";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * @Description 组件预览核心执行计算逻辑
     **/
    public static JSONObject moduleCalcute(Long dmModelId, String eventArgs, AnaLysisDataHandler anaLysisDataHandler) {
        // The payload must carry item. Previous data is always removed. With a dataset, data is
        // recomputed and either an error message is set or a previous error is cleared; an item
        // without a dataset keeps any old error.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        //异常信息
        Map<String, Object> error = new HashMap<>();
        //删除上次数据
        itemObject.remove("data");
        //判断是否有数据集
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(datasetObject)) {
            Map<String, Object> dataMap = AnalysisCalcHelper.getPreviewDataSetInfo(dmModelId, jsonObject, anaLysisDataHandler);
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg", dataMap.get("errorMsg").toString());
            } else {
                //移除异常信息
                itemObject.remove("error");
            }
            // errorMsg and data may both come back, in which case the item gets both.
            if (dataMap.containsKey("data")) {
                itemObject.put("data", dataMap.get("data"));
            }
        }
        if (error.size() > 0) {
            itemObject.put("error", error);
        }
        return itemObject;
    }

    /**
     * @Description 全版预览
     **/
    public static void previewWindow(AbstractFormPlugin plugin, Long dmModelId, String previewResult, Long templateId) {
        //保存默认参数
        JSONObject queryConfig = JSONObject.parseObject(previewResult).getJSONObject("queryConfig");
        // Each dimension with a chosen member is saved to the default chapter, so the next preview
        // starts from it; dimensions without a member keep their stored value.
        if (Objects.nonNull(queryConfig)) {
            Long defaultChapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
            JSONArray dimListObject = queryConfig.getJSONArray(DIMLIST);
            for (Object dim : dimListObject) {
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                JSONObject memberObject = dimObject.getJSONObject("member");
                if (Objects.nonNull(memberObject)) {
                    //赋值到模型中去，下次预览取数据
                    Map<String, Object> memberMap = SerializationUtils.fromJsonString(memberObject.toJSONString(), Map.class);
                    // Each call reloads and saves the chapter's query module on its own, one
                    // transaction per dimension.
                    AnalysisServiceHelper.saveDesginDefaultParam(dmModelId, defaultChapterId, shortNumber, memberMap);
                }
            }
        }

        //获取主动面板
        String formId = "far_analysispreviewresult";
        IFormView parentView = plugin.getView().getParentView();
        // The page id joins a new global id with the form id, so each preview opens in its own
        // tab.
        String newPageId = GlobalIdUtil.genGlobalLongId() + "_" + formId;
        Map<String, Object> customParams = new HashMap<>(8);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("previewResultStr", previewResult);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        formShowParameter.setCaption(ResManager.loadKDString("预览", "AnalysisServiceHelper_0", "fi-bcm-formplugin"));
        formShowParameter.setPageId(newPageId);
        // Without a parent view nothing is shown, although the defaults above have already been
        // saved.
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 弹框指定组件
     */
    public static void openPreviewModuleView(AbstractFormPlugin plugin, Long dmModelId, String previewResult, String scope) {
        // Opens a modal sized to the first item, after rejecting type "10" and items that lack h
        // or w.
        String formId = "far_module_preview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(4);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("previewResultStr", previewResult);
        //判断有没有子组件，报表切片不支持预览
        JSONObject jsonObject = JSONObject.parseObject(previewResult);
        JSONArray modules = jsonObject.getJSONArray("itemList");
        JSONObject module = (JSONObject) modules.get(0);
        String moduleType = module.getString("type");
        if ("10".equals(moduleType)) {
            throw new KDBizException(ResManager.loadKDString("报表切片类型组件不支持预览", "AnalysisServiceHelper_11", "fi-bcm-formplugin"));
        }
        if (Objects.isNull(module.get("h")) || Objects.isNull(module.get("w"))) {
            throw new KDBizException(ResManager.loadKDString("当前组件不支持预览", "AnalysisServiceHelper_12", "fi-bcm-formplugin"));
        }
        //设置宽高
        Integer minHeight = (Integer) module.get("h") + 56;
        // The dialog adds 56 px to the height and 18 px to the width of the item: h 300 and w 400
        // give 356px by 418px. h and w must hold Integer values for the casts.
        Integer minWidth = (Integer) module.get("w") + 18;
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(minHeight.toString() + "px");
        inlineStyleCss.setWidth(minWidth.toString() + "px");
        formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件预览", "AnalysisServiceHelper_９", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }


    /**
     * @Description 获取数据集F7值
     **/
    public static Object dsF7Result(Long dmModelId, Long modelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // Null input or a missing dataset returns null; the dataset expression is checked first
        // and throws on failure.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        Long datasetId = newVaule.getLong("id");
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        if (dataset == null) {
            return null;
        }
        String type = dataset.getString("type");//1:公式，2：模板筛选
        //校验数据集公式
        DatasetExpressionHelper.checkExpression(dmModelId, datasetId);
        //如果是模版筛选带出列属性
        List<Map<String, Object>> columnList = new ArrayList<>(2);
        // For type "2", as the inline note says, the dataset's filter columns are included and
        // each column's id is replaced by its number text.
        if ("2".equals(type)) {
            columnList = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
            //ID统一转为编码
            columnList.forEach(m -> {
                m.put("id", m.get("number").toString());
            });
        }
        //全部维度列表
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        //调用公共方法获取数据集参数中的变量和维度
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        //数据集对应的参数列表
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
        //变量参数赋值
        List<Map<String, Object>> variableList = new ArrayList<>(varSourceList.size());
        for (Map<String, Object> varObject : varSourceList) {
            //初始化修改值
            varObject.put("modifyvalue", null);
            // A DIM-type variable gets the model dimension whose id equals its disc_dim, or else
            // the first model dimension, so the model needs at least one dimension here.
            if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    varObject.put("dim", findDim);
                } else {
                    varObject.put("dim", dimList.get(0));
                }
            }
            List<Map<String, Object>> entryentity = new ArrayList<>();
            // Enumeration entries become plain maps holding locale values of number and name,
            // replacing the collection stored in the variable.
            if (Objects.nonNull(varObject.get("entryentity"))) {
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                    Map<String, Object> newItem = new HashMap<String, Object>(3);
                    newItem.put("id", entry.getString("id"));
                    newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                    newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                    entryentity.add(newItem);
                }
                varObject.put("entryentity", entryentity);
            }
            variableList.add(varObject);
        }
        //维度值赋值
        List<Map<String, Object>> dimParamList = new ArrayList<>(shortNumberList.size());
        // Dataset dimension parameters are the model dimensions whose shortNumber is listed, each
        // given an empty member map; unknown shortNumbers are dropped.
        for (String shortNumber : shortNumberList) {
            Map<String, Object> findDim = dimList.stream().filter(m -> m.get("shortNumber").equals(shortNumber)).findAny().orElse(null);
            if (Objects.nonNull(findDim)) {
                findDim.put("member", new LinkedHashMap(1));
                dimParamList.add(findDim);
            }
        }
        // Packaged as the dataset F7 props result for primaryKey, with an empty list of filter
        // items.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        dataObj.put("type", type);
        //数据集公式，模版中均有的变量参数
        dataObj.put("columns", columnList);
        dataObj.put("varParams", variableList);
        dataObj.put("dimParams", dimParamList);
        dataObj.put("datesetFilterItems", new ArrayList<>());
        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);

    }

    /**
     * @Description 获取数据集公式F7值
     **/
    public static Object datasetFormulaResult(DynamicObject newVaule, String primaryKey, String cache) {
        // Returns null for null input; a mark found in the cached JSON is copied into the result.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        if (StringUtils.isNotBlank(cache)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(cache, Map.class);
            if (map.containsKey("mark")) {
                dataObj.put("mark", map.get("mark"));
            }
        }
        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }


    /**
     * @Description 组件另存方法
     **/
    public static void saveModule(AbstractBaseFormPlugin plugin, Long dmModelId, String pageId, String eventArgs) {
        // Opens the save-as dialog modally with the item JSON; the plugin's close callback is
        // keyed by the form id.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("itemJsonData", eventArgs);
        String formId = "far_module_reportity_bak";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件另存为", "AnalysisServiceHelper_1", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }


    /**
     * @Description 向章节中添加组件
     **/
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs) {
        // Copies a repository module into the chapter as a new item. A dataset id above 0 is
        // copied to the chapter and the item points at the first copy; a null copy result throws
        // the not-found error, and an empty one keeps the original id.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("moduleId"));
        Map<String, Object> module = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (!Objects.nonNull(module)) {
            throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "fi-bcm-formplugin"));
        }
        JSONObject itemObject = JSON.parseObject(module.get("properties").toString());
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(datasetObject)) {
            long datasetId = LongUtil.toLong(datasetObject.get("id"));
            if (datasetId > 0) {
                //复制数据集到章节
                long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                if (Objects.isNull(dsList)) {
                    throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "fi-bcm-formplugin"));
                }
                if (dsList.length > 0) {
                    itemObject.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                }
            }
        }
        Map<String, Object> copyfrom = new LinkedHashMap<>(2);
        copyfrom.put("id", moduleId.toString());
        copyfrom.put("type", "module");
        // The item gets a new id, and copyfrom records the source module id with type module.
        String itemId = String.valueOf(ID.genLongId());
        itemObject.put("id", itemId);
        itemObject.put("copyfrom", copyfrom);
        return itemObject;
    }


    /**
     * @Description 获取默认的查询配置项
     **/
    public static Object getDefaultQueryConfig(Long dmModelId, Long modelId) {
        // Each call draws a new global id, so two defaults never share an id; dimList holds only
        // the model's fixed dimensions.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "QueryConfig");
        dataObj.put("number", "QueryConfig");
        dataObj.put("type", ModuleEnum.Analysis_QUERY.getNumber());
        List<Map<String, Object>> dimList = getDimList(dmModelId, modelId);
        dataObj.put(DIMLIST, dimList);
        // The float button defaults to visible at X 10, Y 500.
        Map<String, Object> floatButton = getDefaultFloatButton();
        dataObj.put("floatButton", floatButton);
        return dataObj;
    }

    /**
     * The dm model must exist, because modeltype is read without a null check. Numbers are
     * lowercased before matching, so Entity matches entity; a modeltype other than "1" or "2"
     * yields an empty list. The order follows the source list.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        List<Map<String, Object>> dimSourceList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        List<Map<String, Object>> dimList = Lists.newArrayListWithCapacity(6);
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        List<String> defaultDim = Lists.newArrayListWithCapacity(5);
        if ("1".equals(modelType)) {
            defaultDim = BCM_FIXEDDIM;
        } else if ("2".equals(modelType)) {
            defaultDim = EPM_FIXEDDIM;
        }
        for (Map<String, Object> dim : dimSourceList) {
            if (Objects.nonNull(dim.get("number"))) {
                String dimNumber = dim.get("number").toString().toLowerCase();
                if (defaultDim.contains(dimNumber)) {
                    dimList.add(dim);
                }
            }
        }
        return dimList;
    }

    /**
     * 默认floatButton配置
     */
    public static Map<String, Object> getDefaultFloatButton() {
        Map<String, Object> floatButton = Maps.newHashMapWithExpectedSize(4);
        floatButton.put("hidden", false);
        floatButton.put("X", 10);
        floatButton.put("Y", 500);
        return floatButton;
    }

    /**
     * @Description 获取添加一个默认的配置项（未持久化）
     **/
    public static Object getDefaultPageConfig() {
        // A 1024 by 768 page of the page type, with size "2" and a background stretched to 100%;
        // each call gets a new id.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type", ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2");
        dataObj.put("width", "1024");
        dataObj.put("height", "768");
        dataObj.put("backgroundSize", "100% 100%");
        return dataObj;
    }

    /**
     * Theme variant of the page config with tab settings: switchMode hand, switchTime 10, tabs at
     * the bottom with height 40, and separate normal and selected tab styles that differ only in
     * background colour.
     */
    private static Object getThemeDefaultPageConfig() {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type", ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2");
        dataObj.put("width", "1024");
        dataObj.put("height", "768");
        dataObj.put("backgroundSize", "100% 100%");
        dataObj.put("switchMode", "hand");
        dataObj.put("switchTime", 10);
        dataObj.put("tabPosition", "bottom");
        dataObj.put("tabHeight", "40");
        Map<String, Object> tabStyle = new HashMap<>(5);
        tabStyle.put("fontStyle", "normal");
        tabStyle.put("fontWeight", "normal");
        tabStyle.put("underline", "none");
        tabStyle.put("fontSize", "16");
        tabStyle.put("foreColor", "#000000");
        tabStyle.put("backColor", "rgba(211, 203, 183, 0.5)");
        dataObj.put("tabStyle", tabStyle);
        Map<String, Object> selectedTabStyle = new HashMap<>(5);
        selectedTabStyle.put("fontStyle", "normal");
        selectedTabStyle.put("fontWeight", "normal");
        selectedTabStyle.put("underline", "none");
        selectedTabStyle.put("fontSize", "16");
        selectedTabStyle.put("foreColor", "#000000");
        selectedTabStyle.put("backColor", "rgba(255, 255, 255, 1)");
        dataObj.put("selectedTabStyle", selectedTabStyle);
        return dataObj;
    }

    /**
     * @Description 获取国际化
     **/
    public static Object getI18n() {
        // Only the current language tag is sent.
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     * @Description 获取数据集主键
     **/
    public static Long getDatasetId(JSONObject itemObject) {
        // 0 when the item has no dataset; otherwise the dataset id passed through LongUtil.
        Long retVal = 0L;
        JSONObject dataset = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(dataset)) {
            retVal = LongUtil.toLong(itemObject.getJSONObject("dataset").getLong("id"));
        }
        return retVal;
    }

    /**
     * @param dimListArray 传入 字符串对象 JSONArray类型数据
     * @Description 从传入参数中获取自定义维度方案需要的默认参数
     **/
    public static Map<String, Object> getDefaultparamData(JSONArray dimListArray) {
        // Collects fixed dimension parameters only, meaning DIM value type without dimid. JSON
        // entries map shortNumber to their member object or null; plain map entries map
        // shortNumber to the entry's id; other entries are ignored.
        Map<String, Object> dimMemberMap = new HashMap<>(5);
        for (Object dim : dimListArray) {
            if (dim instanceof JSONObject) {
                JSONObject dimObject = (JSONObject) dim;
                //取出维度类型且非维度变量的参数（即固定参数）
                if (AnalysisServiceHelper.isDimQueryConfig(dimObject)) {
                    JSONObject memberObject = dimObject.getJSONObject("member");
                    dimMemberMap.put(dimObject.getString("shortNumber"), Objects.isNull(memberObject) ? null : memberObject);
                }
            } else if (dim instanceof Map) {
                Map dimMap = (HashMap) dim;
                if (AnalysisServiceHelper.isDimQueryConfig(dimMap)) {
                    dimMemberMap.put((String) dimMap.get("shortNumber"), dimMap.get("id"));
                }
            }
        }
        return dimMemberMap;
    }

    /**
     * @Description 将老版组件预览入参数据样式处理成新版数据样式
     **/
    public static String moduleStyleRest(String newEventArgs) {
        // The payload must have pageConfig; its background is set to white.
        JSONObject jsonObject = JSONObject.parseObject(newEventArgs);
        /* 设置默认背景色，默认白色*/
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        pageConfig.put("backgroundColor", "rgba(255, 255, 255, 1)");
        /*遍历全部子组件，调整分割线子组件的宽高，所有子组件横坐标为0、纵坐标为48*/
        JSONArray modules = jsonObject.getJSONArray("itemList");
        if (Objects.nonNull(modules)) {
            for (Object module : modules) {
                JSONObject m = (JSONObject) module;
                //设置分割线宽高
                if (StringUtils.equals(m.getString("type"), "analysis_divided_line")) {
                    JSONObject c = m.getJSONObject("c");
                    m.put("w", 400);
                    m.put("h", 150);
                    c.put("lw", 600);
                }
                // Every item is placed at x 0, y 48.
                m.put("x", 0);
                m.put("y", 48);
            }
        }
        return JSONObject.toJSONString(jsonObject);
    }

    /**
     * @Description 变量为维度类型且不是维度变量（即固定参数）时返回true
     **/
    public static boolean isDimQueryConfig(JSONObject dimObject) {
        // True only for a DIM value type without dimid; a null valuetype gives false.
        Integer valuetype = dimObject.getInteger("valuetype");
        if (Objects.nonNull(valuetype)) {
            String dimId = dimObject.getString("dimid");
            if (valuetype == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId) ) {
                return true;
            }
        }
        return false;
    }
    /**
     * Map form of the same test; valuetype may be any value whose text parses as an int, otherwise
     * Integer.parseInt throws NumberFormatException.
     */
    public static boolean isDimQueryConfig(Map dimMap) {
        if (dimMap.get("valuetype") != null){
            int valueType = Integer.parseInt(String.valueOf(dimMap.get("valuetype")));
            String dimId = (String)dimMap.get("dimid");
            if (valueType == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId) ){
                return true;
            }
        }
        return false;
    }

    /**
     * @Description 视图中的维度列表与库中不一致时更新库中的维度列表
     **/
    public static void updateDynamicObject(String eventArgs, String formId, String formNum) {
        // Loads record formId of entity formNum and replaces the dimList in its stored viewdata
        // query config with the view's when the two differ by JSONArray equality. Equal lists
        // cause no write, and the stored viewdata must contain queryConfig.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject viewQueryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray viewDimList = viewQueryConfig.getJSONArray(DIMLIST);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(formId), formNum);
        String dbViewData = dynamicObject.getString("viewdata");
        JSONObject dbJsonObject = JSON.parseObject(dbViewData);
        JSONObject dbQueryConfig = dbJsonObject.getJSONObject("queryConfig");
        JSONArray dbDimList = dbQueryConfig.getJSONArray(DIMLIST);
        if (!viewDimList.equals(dbDimList)) {
            dbQueryConfig.remove(DIMLIST);
            dbQueryConfig.put(DIMLIST, viewDimList);
            dynamicObject.set("viewdata", SerializationUtils.toJsonString(dbJsonObject));
            SaveServiceHelper.update(dynamicObject);
        }
    }


}
