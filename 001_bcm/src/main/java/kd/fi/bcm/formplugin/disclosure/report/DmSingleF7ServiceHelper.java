/*
 * Builds the dimension-parameter inputs of disclosure report templates. It reads a model's
 * dimensions (from epm_dimension for EB models, otherwise bcm_dimension) and turns each into a
 * slash-joined key of id, lowercase number, name and member entity; getDimDataMap also appends the
 * short number. Each key maps to a set of member ids. createDimensionPage splits those keys back
 * apart to lay out one member picker per dimension on a dynamic page. beforeF7Select splits them
 * again to limit a picker's query to the model, the matching dimension, any listed members and the
 * ids returned by the read-and-write permission lookup. The style builders size each label from
 * the field name and vary the right margin by the field's position in a row.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 单值参数帮助类
 *
 */
public class DmSingleF7ServiceHelper {
    /** 模板 */
    public static final String   TEMPLATE                   = "dm_template";
    /** 维度 */
    public static final String   DIMENSION                  = "paramdimension";
    /** 编码 */
    public static final String   NUMBER                     = "number";
    /** 名称 */
    public static final String   NAME                       = "name";
    /** 维度参数 值类型 */
    public static final String   RANGE                      = "range";

    /** 情景维度编码 */
    public static final String SCENARIO  = "Scenario";
    /**
     * Column of the disclosure model that getDimList reads to tell EB models from the others.
     */
    private static final String                MODLETYPE                    = "modeltype";

    /**
     * 维度参数 维度信息集合
     *
     * @param templateId
     * @param modelId
     *            账套号
     * @return
     */
    public static Map<String, Set<Long>> getTemplateDimKey(Long templateId, Long modelId, String modelType) {
        // Keys go in the order that getDimSortKey gives (Scenario first, then ascending dseq), and
        // LinkedHashMap keeps that order for the page layout built from this map.
        Map<String, Set<Long>> dimMap = new LinkedHashMap<String, Set<Long>>(16);//保证加入map的顺序跟dseq的顺序一样
        String dimNum;
        String dimensionId;
        String dimName;
        String entityName;
        String dimKey;
        // Each parammembentry row of the template names one dimension that the template takes as a
        // parameter.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
        Map<Integer, String> desqList = new LinkedHashMap<>(16);//保证加入map的顺序跟dseq的顺序一样
        //维度顺序范围
        desqList.putAll(getDimSortKey(modelId, modelType));
        // The outer loop runs over the model's dimensions and the inner loop over the template
        // rows. Only dimensions found in both appear, in model order, and template rows whose
        // dimension the model lacks are skipped.
        for (Map.Entry<Integer, String> desq : desqList.entrySet()) {
            for (DynamicObject doc : parammembentry) {
                dimNum = doc.getDynamicObject("paramdimension").getString("number");
                if (dimNum.equals(desq.getValue())) {
                    dimensionId = doc.getDynamicObject("paramdimension").getString("id");
                    dimName = doc.getDynamicObject("paramdimension").getString("name");
                    // EB models resolve the member entity through the local switch; other models
                    // go through DimensionServiceHelper.
                    if(DisModelTypeEnum.EB.getType().equals(modelType)){
                        entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
                    }else{
                        entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum.toLowerCase());
                    }
                    // Example: an EB dimension with id 101, number Entity and name 组织 gives
                    // "101/entity/组织/epm_entitymembertree". Callers read segments 0 to 3 back by
                    // position.
                    dimKey = dimensionId + "/" + dimNum.toLowerCase() + "/" + dimName + "/"
                            + entityName;
                    // Starts empty. In beforeF7Select an empty set adds no id restriction, so
                    // every member of the dimension stays selectable.
                    Set<Long> allMemberIds = new HashSet<Long>(1);/* 对应维度下所有成员id */
                    if (dimMap.get(dimKey) == null) {
                        dimMap.put(dimKey, allMemberIds);
                        // The break ends the scan at the first template row matching this
                        // dimension, so duplicate rows cannot produce a second entry.
                        break;
                    } else {
                        Set<Long> hasMemberIds = dimMap.get(dimKey);
                        hasMemberIds.addAll(allMemberIds);
                        break;
                    }
                }
            }
        }
        return dimMap;
    }

    /**
     * <pre>
     * 根据维度编码获取MemberTree名称
     * 固定维度要单独写
     * </pre>
     *
     * @param dimNum
     * @return
     */
    private static String getDimMembEntityNumByDimNumEpm(String dimNum) {
        // Maps a dimension number to its EB member-tree entity. Any number not listed, such as a
        // custom dimension, falls through to epm_userdefinedmembertree. Locale.ENGLISH keeps the
        // lowercasing from depending on the server's default locale.
        String entityNum;
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                entityNum = "epm_entitymembertree";
                break;
            case "budgetperiod":
                entityNum = "epm_bperiodmembertree";
                break;
            case "currency":
                entityNum = "epm_currencymembertree";
                break;
            case "version":
                entityNum = "epm_versionmembertree";
                break;
            case "audittrail":
                entityNum = "epm_audittrialmembertree";
                break;
            case "changetype":
                entityNum = "epm_changetypemembertree";
                break;
            case "metric":
                entityNum = "epm_metricmembertree";
                break;
            case "internalcompany":
                entityNum = "epm_icmembertree";
                break;
            case "datatype":
                entityNum = "epm_datatypemembertree";
                break;
            default:
                entityNum = "epm_userdefinedmembertree";
        }
        return entityNum;
    }

    /***
     * 构造F7样式 页签生成样式控制
     * 
     * @param F7
     */
    public static void BuildF7StyleForGenrate(BaseEditElement F7, int Index) {
        // 字体样式，位置,高度等
        Style sl = new Style();
        // Lays fields out three to a row. An index divisible by 3 gets a 0px right margin and all
        // others get 60px, so indices 1 and 2 get 60px and index 3 ends the row.
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (Index % 3 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        // Allows 12px per character plus one character of slack. A 4-character name gives (4+1)*12
        // = 60px.
        String LabelLength = ((name.length() + 1) * 12) + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /***
     * 构造F7样式 页签生成样式控制
     * 
     * @param F7
     */
    public static void BuildF7StyleForGenrate(TextEditElement F7, int Index) {
        // 字体样式，位置,高度等
        Style sl = new Style();
        // Same layout as the BaseEditElement overload, applied to a text field.
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (Index % 3 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = ((name.length() + 1) * 12) + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /***
     * 构造F7样式 页签预览样式控制
     * 
     * @param F7
     */
    public static void BuildF7StyleForPreview(BaseEditElement F7, int Index) {
        // 字体样式，位置,高度等
        Style sl = new Style();
        // Lays fields out two to a row. Odd indices get a 60px right margin and even ones get 0px.
        // createDimensionPage passes 1, 2, 3 and so on, so the second field of each pair ends the
        // row.
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (Index % 2 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = ((name.length() + 1) * 12) + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /***
     * 构造F7样式
     * 
     * @param F7
     */
    public static void BuildF7Style(BaseEditElement F7) {
        // 字体样式，位置,高度等
        Style sl = new Style();
        // Uses fixed margins with no change by position, for a field placed on its own.
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = ((name.length() + 1) * 12) + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /***
     * 构造F7样式
     * 
     * @param F7
     */
    public static void BuildF7StyleList(Element F7) {
        // 字体样式，位置,高度等
        Style sl = new Style();
        // List variant: a shorter 28px height and a width of 12% of the container. It sets neither
        // label direction nor the required flag.
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("10px");
        mg.setRight("40px");
        mg.setLeft("5px");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = ((name.length() + 1) * 12) + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("28px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("12%"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
    }

    /**
     * 维度号 按dseq从小到大排序
     *
     * @param modelId
     * @return
     */
    public static Map<Integer, String> getDimSortKey(Long modelId, String modelType) {
        DynamicObjectCollection dimDseq;
        Map<Integer, String> dimNumberSortByDseq;
        // Chooses the dimension table by model type in the same way getDimList does.
        String entityName = "";
        if(DisModelTypeEnum.EB.getType().equals(modelType)){
            entityName = "epm_dimension";
        }else{
            entityName = "bcm_dimension";
        }
        QFilter dimFilter = new QFilter("model", "=", modelId);
        String selectField = "dseq" + "," + NUMBER;
        // Results come back in ascending dseq order, and the second loop below relies on that
        // order.
        dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[]{ dimFilter }, "dseq");
        dimNumberSortByDseq = new LinkedHashMap<Integer, String>(16);
        //情景维度放第一列
        for (DynamicObject dim : dimDseq) {
            // Matches the Scenario number case-sensitively and stops at the first match, so the
            // Scenario entry is inserted before any other.
            if (SCENARIO.equals(dim.getString(NUMBER))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString(NUMBER));
                break;
            }
        }
        // Adds every other dimension in dseq order. Because the map is keyed by dseq, two
        // dimensions sharing a dseq leave only the later number, placed where the first was
        // inserted.
        for (DynamicObject dim : dimDseq) {
            if (!SCENARIO.equals(dim.getString(NUMBER))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString(NUMBER));
            }
        }
        return dimNumberSortByDseq;
    }

    /**
     * 获取维度信息
     *
     * @param dmModelId
     * @return
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId) {
        // The disclosure model supplies both its type and the id of its linked model. The linked
        // id is what the dimension query filters on.
        DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
        String modelType = dmmodel.getString(MODLETYPE);
        Long modelId = dmmodel.getLong("model.id");
        String entityName;
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_dimension";
        } else {
            entityName = "bcm_dimension";
        }
        QFilter dimFilter = new QFilter("model", "=", modelId);
        String selectField = "id" + "," + NAME + "," + NUMBER + ","
                + "shortnumber" + "," + "dseq";
        DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[]{ dimFilter }, "dseq");
        // One map per dimension in ascending dseq order, holding id, number, shortNumber, name and
        // entityName.
        List<Map<String, Object>> list = new ArrayList<>(16);
        for (DynamicObject dim : dimDseq) {
            String dimNum = dim.getString(NUMBER);
            Map<String, Object> item = new HashMap<>(16);
            item.put("id", dim.getString("id"));
            item.put(NUMBER, dimNum);
            item.put("shortNumber", dim.getString("shortnumber"));
            item.put(NAME, dim.getString(NAME));
            if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                // entityName first named the dimension table used by the query above. From here on
                // it holds each dimension's member entity instead.
                entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
            } else {
                entityName = DimensionServiceHelper
                        .getDimMembEntityNumByDimNum(dimNum.toLowerCase());
            }
            item.put("entityName", entityName);
            list.add(item);
        }
        return list;
    }

    /**
     * 获取范围表达式中维度信息
     *
     * @param dmModelId
     * @return
     */
    public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, List<String> filterDimIdList) {
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        Map<String, Set<Long>> dimMap = new HashMap<>(16);
        for (Map<String, Object> dimInfo : dimList) {
            //过滤不存在的维度
            if (null != filterDimIdList && filterDimIdList.size() > 0 && !filterDimIdList.contains(dimInfo.get("id").toString())) {
                continue;
            }
            // The five-part key adds the short number as segment 4. Callers that read only
            // segments 0 to 3 handle this format as well as the four-part one.
            String dimKey = dimInfo.get("id").toString() + "/" +
                    dimInfo.get(NUMBER).toString().toLowerCase() + "/" + dimInfo.get(NAME).toString() + "/"
                    + dimInfo.get("entityName").toString() + "/" + dimInfo.get("shortNumber").toString();
            Set<Long> allMemberIds = new HashSet<Long>(1);/* 对应维度下所有成员id */
            if (dimMap.get(dimKey) == null) {
                dimMap.put(dimKey, allMemberIds);
            } else {
                Set<Long> hasMemberIds = dimMap.get(dimKey);
                hasMemberIds.addAll(allMemberIds);
            }
        }
        // With a non-empty filter list, the map is rebuilt in the list's order, and ids not found
        // among the model's dimensions are dropped. A list of [7, 3] yields dimension 7 before
        // dimension 3. Without a filter, the HashMap comes back with no defined order.
        if (null != filterDimIdList && filterDimIdList.size() > 0) {
            Map<String, Set<Long>> dimOrderMap = new LinkedHashMap<>(16);
            for (String id : filterDimIdList) {
                // Matches on segment 0 of the key, which is the dimension id.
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
     * Builds one picker per map entry from the name, number and member entity parsed out of its
     * key. It places all pickers in one area named by contorlId, then binds the page to the
     * plugin's view.
     */
    public static void createDimensionPage(AbstractBaseFormPlugin plugin, DynamicPage iPage, String contorlId,
                                           Map<String, Set<Long>> templateDimMap) {
        Area area = new Area(contorlId);
        Page page = new Page();
        //构造F7
        String dimKey;
        String[] splitDimKey;
        String dimNumber;
        String dimName;
        String entityName;
        // Starts at 1, so the preview margins alternate 60px, 0px, 60px and so on.
        int Index = 1;
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            dimKey = entry.getKey();
            splitDimKey = dimKey.split("/");
            dimNumber = splitDimKey[1];
            dimName = splitDimKey[2];
            entityName = splitDimKey[3];
            BaseEditElement baseEdit = new BaseEditElement(dimName,dimNumber, entityName);
            BuildF7StyleForPreview(baseEdit, Index);
            Index++;
            // 添加到面板上
            area.addElement(baseEdit);
        }
        // 添加到页面
        page.addArea(area);
        // The page has to be set on the view before updatePage pushes it to that view.
        iPage.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
    }

    public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent, Long modelid,
                                      Map<String, Set<Long>> templateDimMap,
                                      Map<String, Long> f7DimMap, Object scenario, String dimKey) {
            // A period pick is refused while the form has a scenario field but no scenario has
            // been chosen yet.
            if("period".equals(dimKey) && f7DimMap.containsKey("scenario") && scenario == null){
                throw new KDBizException(ResManager.loadKDString("请先选择情景。","AnalysisSingleF7ServiceHelper_0","fi-bcm-formplugin",new Object[0]));
            }
            //拼过滤条件
            Long dimId = 0l;
            String dimMembEntity = "";
            // Base condition limiting members to the model. The matching dimension below adds to
            // it.
            QFilter qFilter = new QFilter("model", "=", modelid);
            for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
                String templatMapKey = templateDim.getKey();
                String[] splitDimKey = templatMapKey.split("/");
                String dimNumber = splitDimKey[1];
                dimId = LongUtil.toLong(splitDimKey[0]);
                dimMembEntity = splitDimKey[3];
                // Only the entry whose number equals dimKey adds conditions. Numbers are stored in
                // lowercase in the keys, so dimKey must be lowercase to match.
                if(!dimKey.equals(dimNumber)){
                    continue;
                }
                Set<Long> memberList = new HashSet<>();
                memberList.addAll(templateDim.getValue());
                // A non-empty set limits the choices to those member ids. An empty set leaves the
                // dimension unrestricted.
                if(memberList.size()!=0){
                    qFilter.and(new QFilter("id", "in", memberList));
                }
                qFilter.and(new QFilter("dimension","=", dimId));
                break;
            }
            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter( qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            // The year and period pickers drop the relative members LastYear/CurrentYear and
            // LastPeriod/CurrentPeriod. dimKey is compared ignoring case here.
            if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter(NUMBER,"!=","LastYear").and(new QFilter(NUMBER,"!=","CurrentYear")));
            } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter(NUMBER,"!=","LastPeriod").and(new QFilter(NUMBER,"!=","CurrentPeriod")));
            }
            // EB dimensions (epm member entities) are loaded from epm_dimension, others from bcm_dimension.
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, dimMembEntity.startsWith("epm_") ? "epm_dimension" : "bcm_dimension");
            // memberform names the member entity, which the permission lookup needs together with
            // the dimension and model ids.
            String oriEntity = dim.getString("memberform");
            //维度越权
            Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modelid);
            // Adds a condition limiting the choices to the ids returned by the read-and-write
            // permission lookup for this dimension.
            filterList.add(new QFilter("id", "in", hasPermIds));
            beforeF7SelectEvent.setCustomQFilters(filterList);

    }
}
