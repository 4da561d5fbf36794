/*
 * Builds the dimension controls for analysis pages and limits what their member pickers offer.
 * getDimList and getVarDimList read a model's dimensions and attach the member entity each one is
 * picked from. getDimDataMap, getMyAndDesignAnalysisDim and getVarDimDataMap turn those rows into
 * keys of the form id/number/name/entityName/shortNumber, each mapped to a member-id set. The page
 * builders split the same keys by '/' to create one styled BaseEditElement per key. When a picker
 * opens, beforeF7Select splits them again to restrict it to the model, the dimension, any listed
 * members and the user's read or write permission.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.faranalysis.enums.ModelSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 单个F7
 * 
 */
public class AnalysisSingleF7ServiceHelper {
    
    /**
     * Maps a dimension number to its EB member tree entity, ignoring case; any number not listed
     * here falls back to the user-defined member tree.
     */
    private static String getDimMembEntityNumByDimNumEpm(String dimNum) {
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
        case "entity":
            return "epm_entitymembertree";
        case "budgetperiod":
            return "epm_bperiodmembertree";
        case "currency":
            return "epm_currencymembertree";
        case "version":
            return "epm_versionmembertree";
        case "audittrail":
            return "epm_audittrialmembertree";
        case "changetype":
            return "epm_changetypemembertree";
        case "metric":
            return "epm_metricmembertree";
        case "internalcompany":
            return "epm_icmembertree";
        case "datatype":
            return "epm_datatypemembertree";
        default:
            return "epm_userdefinedmembertree";
        }
    }
    
    /**
     * Applies the shared preview look to one control; index and sourceName choose the style
     * through setCustomControlStyle, so callers number their controls from 1 in display order.
     */
    public static void BuildF7StyleForPreview(BaseEditElement F7, int index, String sourceName) {
        //设置各控件背景色
        Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
        String name = F7.getName();
        //设置各控件大小
        String LabelLength = (name.length() + 1) * 12 +"px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(style);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        // The label is placed above the field, inside the fixed 210px by 40px box set above.
        F7.setLabelDirection("v");
    }
    
    /**
     * 获取维度列表.
     * @param dmModelId 财务编报模型ID
     * @param modelId 数据模型
     * @return
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        // 查询出来维度类型
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        // 默认财务云
        String entityName = "bcm_dimension";// 获取维度
        // DisModelTypeEnum.EB decides which table holds the dimensions, while the member entity
        // below is chosen through ModelSourceEnum.
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_dimension";
        }
        QFilter dimFilter = new QFilter("model", "=", modelId);
        String selectField = "id,name,number,shortnumber,dseq";
        // Rows come back sorted by dseq, so the list keeps the model's dimension order.
        DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[] {dimFilter}, "dseq");
        List<Map<String, Object>> list = new ArrayList<>(16);
            for (DynamicObject dim : dimDseq) {
                String dimNum = dim.getString("number");
                Map<String, Object> item = new HashMap<>(16);
                item.put("id", dim.getString("id"));
                item.put("number", dimNum);
                item.put("shortNumber", dim.getString("shortnumber"));
                item.put("name", dim.getString("name"));
                // Value type 4 and isDim "1" mark every entry as a dimension.
                item.put("valuetype", 4);
                item.put("isDim", "1");
                // entityName is reassigned for each dimension to its member entity; if the model
                // type is none of CM, RPT or EB, no branch runs and the entry carries the
                // dimension table name chosen above.
                if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
                    entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum.toLowerCase());
                } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                    entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
                }
                item.put("entityName", entityName);
                list.add(item);
            }
            return list;
    }
    
    /**
     * 获取维度列表.
     * @param dmModelId 财务编报模型ID
     * @return
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId) {
        // 查询出来维度类型
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        // Unlike the two-argument overload, the data model id is read from the loaded record, and
        // a missing record returns an empty result instead of failing. That empty result is the
        // shared list from Collections, which cannot be added to.
        List<Map<String, Object>> list = Collections.EMPTY_LIST;
        if (Objects.nonNull(dmmodel)) {
            String modelType = dmmodel.getString("modeltype");
            // The model reference is read as a string and used directly as the filter value.
            String modelId = dmmodel.getString("model");
            // 默认财务云
            String entityName = "bcm_dimension";// 获取维度
            if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                entityName = "epm_dimension";
            }
            QFilter dimFilter = new QFilter("model", "=", modelId);
            String selectField = "id,name,number,shortnumber,dseq";
            DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[] {dimFilter}, "dseq");
            // A list sized to the row count replaces the empty one only when rows exist.
            if (dimDseq.size() > 0) {
                list = Lists.newArrayListWithExpectedSize(dimDseq.size());
                for (DynamicObject dim : dimDseq) {
                    String dimNum = dim.getString("number");
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(7);
                    item.put("id", dim.getString("id"));
                    item.put("name", dim.getString("name"));
                    item.put("number", dimNum);
                    item.put("shortNumber", dim.getString("shortnumber"));
                    item.put("valuetype", 4);
                    item.put("isDim", "1"); // 维度必须有
                    if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
                        entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum.toLowerCase());
                    } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                        entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
                    }
                    item.put("entityName", entityName);
                    list.add(item);
                }
            }
        }

        return list;
    }

    /**
     * 获取维度列表，业务规则使用 会包含变量维度，要区分出来
     * @param dmModelId 财务编报模型ID
     * @param dimensionIds 业务规则关联数据模型对应已选择维度
     * @return
     */
    public static List<Map<String, Object>> getVarDimList(Long dmModelId, List<Long> dimensionIds) {
        // 查询出来维度类型
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        // 默认财务云
        String entityName = "bcm_dimension";// 获取维度
        if (ModelSourceEnum.EB.getType().equals(modelType)) {
            entityName = "epm_dimension";
        }
        // Dimensions are chosen by id from dimensionIds rather than by model, and no sort order is
        // requested, so the list follows the query's row order.
        QFilter dimFilter = new QFilter("id", "in", dimensionIds);
        String selectField = "id,name,number,shortnumber,dseq";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityName, selectField, new QFilter[]{dimFilter});
        List<Map<String, Object>> ids = Lists.newArrayListWithExpectedSize( 5);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
            item.put("id", dynamicObject.getString("id"));
            String dimNum = dynamicObject.getString("number");
            item.put("number", dimNum);
            item.put("shortNumber", dynamicObject.getString("shortnumber"));
            item.put("name", dynamicObject.getString("name"));
            // The value type comes from VariableTypeEnum.DIM instead of the literal 4 used by
            // getDimList, and no isDim flag is set.
            item.put("valuetype", VariableTypeEnum.DIM.getCode());
            // CM and RPT are mapped to their member tree entities, EB to the EB member tree.
            if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
                entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum.toLowerCase());
            } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
            }
            item.put("entityName", entityName);
            ids.add(item);
        }
        return  ids;
    }

    /**
     * 获取变量维度 选择成员Map.
     * @param dmModelId  财务编报模型ID
     * @param dimensionIds 业务规则关联数据模型对应已选择维度
     * @param dimVariableObject 变量维度
     * @return
     */
    public static Map<String, Set<Long>> getVarDimDataMap(Long dmModelId, List<Long> dimensionIds, JSONArray dimVariableObject, Set<String> filterDimIdList) {
        // Only the given dimensions are read; a null or empty filterDimIdList keeps all of them,
        // otherwise ids not in it are skipped.
        List<Map<String, Object>> varDimList = getVarDimList(dmModelId, dimensionIds);
        Map<String, Set<Long>> dimMap = new HashMap<>(16);
        for (Map<String, Object> dimInfo : varDimList) {
            if (Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0) {
                // 过滤数据
                if (!filterDimIdList.contains(dimInfo.get("id").toString())) {
                    continue;
                }
            }

            String dimId = dimInfo.get("id").toString();
            String dimNumber = dimInfo.get("number").toString().toLowerCase();
            String dimName = dimInfo.get("name").toString();
            String entityName = dimInfo.get("entityName").toString();
            String showrtNumber = dimInfo.get("shortNumber").toString();
            for (Object object : dimVariableObject) {
                JSONObject itemObject = (JSONObject) object;
                String objectDimId = itemObject.getString("dimid");
                // A variable entry whose dimid matches overrides the number and name. Each
                // dimension yields exactly one key. A null dimid throws.
                if (objectDimId.equals(dimId)) {
                    // A number taken from a variable entry is used as given, while the dimension's
                    // own number is lowercased; when several entries match, the last one wins.
                    dimNumber = itemObject.getString("number");
                    dimName = itemObject.getString("name");
                }
            }
            // Example: id 1001, number x, name Y, entity epm_entitymembertree and short number E
            // give 1001/x/Y/epm_entitymembertree/E/globaldim. The sixth segment comes after the
            // five positions that the split-based readers use.
            String dimKey = dimId + '/' + dimNumber + '/' + dimName + '/' + entityName + '/' + showrtNumber + "/globaldim";
            // The member set always starts empty, so an existing key is left as it is.
            dimMap.putIfAbsent(dimKey, Sets.newLinkedHashSetWithExpectedSize(1));
        }
        return dimMap;
    }

    /**
     * 获取模板维度对应的成员数据集合.
     * @param dmModelId 财务编报模型ID
     * @param modelId 数据模型ID
     * @param filterDimIdList 附加维度
     * @return Map<String, Set<Long>>
     */
    public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, Long modelId, Set<String> filterDimIdList) {
        // Passing false means an empty or null filter yields every dimension of the model rather
        // than nothing.
        return getMyAndDesignAnalysisDim(dmModelId, modelId, filterDimIdList, false);
    }
    
    /**
     * 获取维度成员数据配置信息.
     * 
     * @param dmModelId 财务编报模型ID
     * @return Map<String, Set<Long>>
     */
    public static Map<String, Set<Long>> getMyAndDesignAnalysisDim(Long dmModelId, Long modelId,
        Set<String> filterDimIdList, Boolean isMyAndDesignAnalysisDim) {
        Map<String, Set<Long>> dimMap = Maps.newHashMapWithExpectedSize(16);
        // With the flag set, an empty filter means nothing was chosen, so the empty map is
        // returned before any query.
        if (isMyAndDesignAnalysisDim && filterDimIdList.size() == 0) {
            return dimMap;
        }

        List<Map<String, Object>> dimList = getDimList(dmModelId, modelId);
        for (Map<String, Object> dimInfo : dimList) {
            if (Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0) {
                // 过滤数据
                if (!filterDimIdList.contains(dimInfo.get("id").toString())) {
                    continue;
                }
            }
            // Example key: 1001/entity/Entity/epm_entitymembertree/E. The number is lowercased
            // here, so anything that compares against segment 1 must use the lowercase number.
            String dimKey = dimInfo.get("id").toString() + '/' + dimInfo.get("number").toString().toLowerCase() + '/'
                    + dimInfo.get("name").toString() + '/' + dimInfo.get("entityName").toString()  + '/' + dimInfo.get("shortNumber").toString();
            // Member sets start empty; when two dimensions produce the same key, the first set is
            // kept and the empty addAll leaves it unchanged.
            Set<Long> allMemberIds = new HashSet<Long>(1);
            if (dimMap.get(dimKey) == null) {
                dimMap.put(dimKey, allMemberIds);
            } else {
                Set<Long> hasMemberIds = dimMap.get(dimKey);
                hasMemberIds.addAll(allMemberIds);
            }

        }

        // 按过滤维度的顺序排列
        if (Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0) {
            // dimMap is a HashMap, so without a filter its iteration order is not the dseq order;
            // with a filter the result is rebuilt as a LinkedHashMap in the iteration order of
            // filterDimIdList.
            Map<String, Set<Long>> dimOrderMap = Maps.newLinkedHashMapWithExpectedSize(filterDimIdList.size());
            for (String id : filterDimIdList) {
                // Segment 0 of each key is the dimension id; a filter id with no matching key is
                // skipped, and findAny takes one key if several share that id.
                String findKey = dimMap.keySet().stream().filter(x -> x.split("/")[0].equals(id)).findAny().orElse(null);
                if (!StringUtil.isEmptyString(findKey)) {
                    dimOrderMap.put(findKey, dimMap.get(findKey));
                }
            }

            dimMap = dimOrderMap;
        }

        return dimMap;
    }
    
    /**
     * 添加分析控件
     * @param area
     * @param templateDimMap
     * @param sourceName
     * @return
     */
    public static Integer addF7DimensionPage(Area area, Map<String, Set<Long>> templateDimMap, String sourceName) {
        // 添加分析控件
        Integer index = 1;
        // Segments 1 to 3 of each key give the number, name and member entity; segment 0 and any
        // later segments are not used here.
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];
            // Unlike the two Create methods, this lowercases the number again, which changes keys
            // from getVarDimDataMap whose number may come from a variable entry.
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
            AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
            index++;
            area.addElement(baseEdit);
        }
        
        // Returns the next free index, one past the last control: three dimensions give 4 and an
        // empty map gives 1, so a caller can keep numbering further controls.
        return index;
    }
    
    /**
     * 创建动态多维分析控件.
     * @param plugin 插件信息
     * @param iPage 动态页面
     * @param contorlId 控件标识
     * @param templateDimMap 维度成员数据Map<String, Set<Long>>
     * @param sourceName 分析页签标识
     */
    public static void CreateDimensionPage(AbstractBaseFormPlugin plugin, DynamicPage iPage, String contorlId, Map<String, Set<Long>> templateDimMap, String sourceName) {
        // 页面面板，与页面标识一致
        Area area = new Area(contorlId);
        // 创建页面
        Page page = new Page();
        // 添加分析控件
        int index = 1;
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];
            // The number is used exactly as stored in the key, without lowercasing.
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
            AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
            index++;
            area.addElement(baseEdit);
        }
        
        // The area goes into a new page, which is set on the view through iPage before updatePage
        // pushes it out.
        page.addArea(area);
        iPage.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
    }
    
    /**
     * 创建动态多值分析控件.
     * @param area 页面面板
     * @param plugin 插件信息
     * @param iPage 动态页面
     * @param contorlId 控件标识
     * @param templateDimMap 模板维度，对应成员 Map<String, Set<Long>>
     * @param sourceName 分析页签标识
     */
    public static void CreateDimensionF7Page(Area area, AbstractBaseFormPlugin plugin, DynamicPage iPage, String contorlId, Map<String, Set<Long>> templateDimMap, String sourceName) {
        // 添加分析控件
        int index = 1;
        // Fills the caller's area the same way CreateDimensionPage does, but builds no page and
        // refreshes nothing, so attaching the area and updating the view are left to the caller.
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
            AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
            index++;
            area.addElement(baseEdit);
        }
    }
    
    /**
     * F7事件时执行,设置自定义过滤
     * @param beforeF7SelectEvent
     * @param modelid
     * @param templateDimMap
     * @param f7DimMap
     * @param scenario
     * @param dimKey
     */
    public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent, Long modelid, 
        Map<String,Set<Long>> templateDimMap, Map<String,Long> f7DimMap, Object scenario, String dimKey) {
        // 判断是否选择情景
        if ("period".equals(dimKey) && f7DimMap.containsKey("scenario")) {
            if (scenario == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // 按模型过滤
        QFilter qFilter = new QFilter("model", "=", modelid);
        Long dimId = 0L;
        String dimMembEntity = "";
        
        // 查找当前维度
        for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
            String templatMapKey = templateDim.getKey();
            String[] splitDimKey = templatMapKey.split("/");
            String dimNumber = splitDimKey[1];
            // dimId and dimMembEntity are set before the match test, so if no key's number equals
            // dimKey they hold the last key's values when the loop ends, and no dimension or
            // member condition is added.
            dimId = LongUtil.toLong(splitDimKey[0]);
            dimMembEntity = splitDimKey[3];
            // The comparison is exact and case-sensitive against segment 1 of the key.
            if (!dimKey.equals(dimNumber)) {
                continue;
            }
            Set<Long> memberList = new HashSet<>();
            memberList.addAll(templateDim.getValue());
            // An empty member set adds no id condition, so every member of the dimension stays
            // selectable.
            if (memberList.size() != 0) {
                qFilter.and(new QFilter("id", "in", memberList));
            }
            qFilter.and(new QFilter("dimension", "=", dimId));
            break;
        }
        BasedataEditSingleMemberF7 basedataEdit = (BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource();
        // The control's own custom filter gets only the model, dimension and member condition,
        // while the event's list built below also carries the exclusions and the permission
        // filter.
        basedataEdit.setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // For year and period dimensions, members numbered LastYear and CurrentYear, or LastPeriod
        // and CurrentPeriod, are left out of the list.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
        }
            
        // EB dimensions (epm member entities) are loaded from epm_dimension, others from
        // bcm_dimension. A missing dimension yields null and throws on the next line.
        DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, dimMembEntity.startsWith("epm_") ? "epm_dimension" : "bcm_dimension");
        // The dimension's memberform names the member entity that the permission filter checks,
        // matching members by id.
        String oriEntity = dim.getString("memberform");
        QFilter filter = PermissionServiceImpl.getInstance(modelid).getReadOrWritePermFilter(dimId, oriEntity, "id");
        filterList.add(filter);
        // The event receives two filters, or three for year and period dimensions.
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }
}
