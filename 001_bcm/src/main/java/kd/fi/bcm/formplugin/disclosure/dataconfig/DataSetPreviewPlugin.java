/*
 * Drives a preview dialog for a disclosure data set. When new data is created it reads the data
 * model, caches the model type and the underlying model id, and builds a page of input fields for
 * the data set's preset variables and dimension variables. All shared state lives in the page
 * cache as strings or serialized bytes: the variable list, the dimension lookup maps, and flags
 * for changed properties and repeated previews. When the data set has neither kind of variable,
 * the result is queried and shown at once. Otherwise the user fills in the fields and presses OK,
 * which checks the expression, collects the chosen member numbers, queries the data set and opens
 * a child form with the result, shaped by the data set type.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.lang.RandomStringUtils;

/**
 * description:数据集预览
 */
public class DataSetPreviewPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
    /**
     * Control keys for the buttons. OK and cancel are visible while input panels are shown; close
     * replaces them when there is nothing to enter.
     */
    private static final String btn_ok = "btnok";
    private static final String btn_close = "btnclose";
    private static final String btn_cancel = "btncancel";
    private static final String VAR_PANEL = "varpanel";
    private static final String DIM_PANEL = "dimpanel";
    /**
     * Cache key for the serialized map from lower-cased dimension number to dimension id.
     * getDimMap writes it; onGetControl and beforeF7Select read it.
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * Cache key for the id of the underlying model referenced by the data model, stored as decimal
     * text.
     */
    private static final String REAL_MODEL_ID = "realModelId";
    /**
     * Cache key for the data model's model type text, which onGetControl parses as an int.
     */
    private static final String MODEL_TYPE = "modelType";

    private static final String DATASET_TYPE_CACHE = "datasetType";
    private static final String VARIABLE_LIST_CACHE = "variableList";
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";
    /**
     * Cache key for the serialized map from dimension number to the short number shown to the
     * user. The mere presence of this entry marks that dimension variables exist.
     */
    private static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    private static final String DATASET_CHAPTERID_CACHE = "datasetChapterId";

    /**
     * Cache flag put on every property change and removed after each OK click. Only its presence
     * matters; its value is always empty.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    // 是否是再次预览
    private static final String PREVIEW_AGAIN_CACHE = "preview_again";


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only the OK button is registered here, so click handles no other key.
        this.addClickListeners(btn_ok);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        //数据模型
        DynamicObject fidmModel = DMDataReader.getModel(this.getModelId());
        // Both values must be cached before initPanel, because the F7 controls created later in
        // onGetControl read them from the page cache.
        getPageCache().put(MODEL_TYPE, fidmModel.getString("modeltype"));
        // Concatenated with an empty string because the page cache holds text; readers convert it
        // back with LongUtil.toLong.
        getPageCache().put(REAL_MODEL_ID, fidmModel.getLong("model.id") + "");//底层模型
        // Builds the panels and fills the variable and dimension caches, and runs the query
        // immediately when there is nothing to enter.
        initPanel();
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The list comes from the cache filled by initPanel, or is loaded from the data set when
        // absent. Each entry needs non-null number and defaultvalue, since both go through
        // toString; the number is also the field key.
        List<Map<String, Object>> varList = this.getVariableList();
        if (varList != null && !varList.isEmpty()) {
            for (Map<String, Object> varMap : varList) {
                this.getModel().setValue(varMap.get("number").toString(), varMap.get("defaultvalue").toString());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Base handling runs first, then the changed flag is set. click clears the flag after
        // every OK, so its presence means a field changed since the last preview attempt.
        bcmProChange(args);
        getPageCache().put(PROPERTY_CHANGED, "");
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // For a dynamic page element, replaces the default control with a single-member F7 bound
        // to that element's dimension. Keys with no page element, no cached dimension id or no
        // cached model type keep the default control.
        if (getPage(getView()) != null) {
            Element element = getPage(getView()).findElementBySign(args.getKey());
            if (element == null) {
                return;
            }
            // The control key is the lower-cased dimension number, which matches both the keys
            // written by getDimMap and the signs given to BaseEditElement.
            Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(getPageCache().get(DIMF7MAP));
            if (f7DimMap == null || f7DimMap.isEmpty()) {
                return;
            }
            Long dimId = f7DimMap.get(args.getKey());
            String modelType = getPageCache().get(MODEL_TYPE);
            if (dimId == null || modelType == null) {
                return;
            }
            // The model type must be numeric text because of Integer.parseInt. The member lookup
            // is scoped by the underlying model id, not by the data model id.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(), getModel(),
                    LongUtil.toLong(getPageCache().get(REAL_MODEL_ID)), dimId, args.getKey(),
                    null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
            f7.setDisplayProp("name");
            f7.addBeforeF7SelectListener(this);
            // The permission service and the dimension are resolved once here and captured by the
            // listener, so every fuzzy search reuses them.
            PermissionService permissionService = PermissionServiceImpl.getInstance(LongUtil.toLong(getPageCache().get(REAL_MODEL_ID)));
            DynamicObject dim = MemberReader.getDimensionDynById(dimId);
            f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                @Override
                public void handleData(BasedataFuzzySearchEvent event) {
                    // Each row is a list whose first item is the member id and whose second item
                    // is the member number, as read below.
                    List<Object> queryData = event.getQueryData();
                    if (CollectionUtil.isEmpty(queryData)) {
                        return;
                    }

                    // When the dimension is not found, the entity name stays empty, so the period
                    // filter below is skipped.
                    String entityName = "";
                    if (Objects.nonNull(dim)) {
                        entityName = dim.getString("membermodel");
                    }

                    // For period dimensions, the relative members CurrentPeriod and LastPeriod are
                    // removed from search results, in line with the filter applied in
                    // beforeF7Select.
                    if (Objects.equals("bcm_periodmembertree", entityName)) {
                        queryData.removeIf(data -> {
                            String value = ((List<Object>) data).get(1).toString();
                            return Objects.equals("CurrentPeriod", value) || Objects.equals("LastPeriod", value);
                        });
                    }

                    // Ids are gathered into a set so that permission is checked in one call; rows
                    // whose id is in the returned no-permission set are dropped. For example, ids
                    // 1, 2 and 3 with no permission on 2 leave rows 1 and 3.
                    Set<Long> ids = queryData.stream().map(data -> ConvertUtil.convertObjToLong(((List) data).get(0)))
                            .collect(Collectors.toSet());
                    Set<Long> noPermIds = permissionService.matchNoPermMembers(dimId, entityName, ids);
                    queryData = queryData.stream().filter(data -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List) data).get(0))))
                            .collect(Collectors.toList());

                    //过滤
                    event.setQueryData(queryData);
                }
            });
            args.setControl(f7);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The control key doubles as the dimension number. It is used both to look up the
        // dimension id and to choose the extra year or period filter.
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(getPageCache().get(DIMF7MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        String realModelId = getPageCache().get(REAL_MODEL_ID);
        if (dimId == null || realModelId == null) {
            return;
        }
        Long modelId = LongUtil.toLong(realModelId);
        // Members are limited to the underlying model and the chosen dimension. The same filter is
        // set as the custom filter and as the first entry of the custom QFilter list.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // Year and period dimensions also exclude the listed relative member numbers, so those
        // numbers never appear in the selection list.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (btn_ok.equals(key)) {
            // The expression is checked before any query runs. If the check throws, nothing below
            // executes and the flags stay as they were.
            DatasetExpressionHelper.checkExpression(getModelId(), getDatasetId());
            // The changed flag is removed in finally, so it is cleared even when the preview
            // throws. The preview-again flag is set only after a preview returns normally.
            try {
                showDatasetResults();
                getPageCache().put(PREVIEW_AGAIN_CACHE, "");
            } finally {
                getPageCache().remove(PROPERTY_CHANGED);
            }
            // When no dimension variables were cached, OK and cancel are hidden and close is
            // shown. With dimension variables the buttons stay, so members can be changed and
            // previewed again.
            if (getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) == null) {
                //没有需要隐藏
                getView().setVisible(false, btn_ok, btn_cancel);
                getView().setVisible(true, btn_close);
            }
        }
    }


    /**
     * True only when a preview has already run, dimension variables exist, and no field changed
     * since the last OK click.
     */
    private boolean isNeedChangeDimensinF7OnPreviewAgain() {
        boolean dimensionF7Present = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) != null;
        boolean propertyNoChanged = getPageCache().get(PROPERTY_CHANGED) == null;
        return isPreviewAgain() && dimensionF7Present && propertyNoChanged;
    }


    private boolean isPreviewAgain() {
        return getPageCache().get(PREVIEW_AGAIN_CACHE) != null;
    }

    private void showDatasetResults() {
        Object result = null;
        try {
            // Member numbers for the dimension variables are collected while the call's arguments
            // are built, so an empty dimension field stops the query before it starts.
            result = new DataSetService().getDataByDataSet((getDatasetId()), new HashMap<>(2), true, getDefaultMemberParams(), false);
        } catch (KDException e) {
            getView().showErrorNotification(e.getMessage());
            return;
        }
        // Errors can also come back as the returned value. A null result is reported as no data,
        // invalid parameters are shown as a notification, and any other exception is rethrown as
        // KDBizException.
        if (result == null) {
            getView().showErrorNotification(ResManager.loadKDString("查询不到结果。", "DataSetPreviewPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (result instanceof InvalidParamException) {
            Exception ex = (Exception) result;
            getView().showErrorNotification(String.format(ResManager.loadKDString("无法获取数据：%s", "DataSetPreviewPlugin_11", "fi-bcm-formplugin", new Object[0]), ex.getMessage()));
            return;
        }
        if (result instanceof RuntimeException) {
            throw new KDBizException(((RuntimeException) result).getMessage());
        }
        if (result instanceof Exception) {
            throw new KDBizException(((Exception) result).getMessage());
        }
        showTableView(result);
    }

    private void showTableView(Object result) {
        FormShowParameter showParam = new FormShowParameter();
        // The child form opens inside this page's previewtable container, with a fresh page id
        // that is recorded in the page pool cache.
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey("previewtable");
        String formId = "fidm_preview_multi_line";
        showParam.setFormId(formId);
        showParam.setPageId(getPageIdAndCache(getPageCache(), formId));
        showParam.setFormId("fidm_preview_multi_line");
        showParam.setParentPageId(getView().getPageId());
        // The child form receives the data model id as text.
        showParam.setCustomParam("dmmodelid", getModelId() + "");
        String type = getDatasetType();
        // An exception or null result returns without opening the form.
        if (result instanceof Exception || Objects.isNull(result)) {
            return;
        }
        // For type 1 the result is converted to text and wrapped as one row under FMONEY; for
        // example, a result of 100.5 becomes a list holding the single row FMONEY=100.5.
        if ("1".equals(type)) {
            List<Map<String, Object>> dataList = new ArrayList<>(1);
            Map<String, Object> row = new HashMap<>(2);
            row.put("FMONEY", result.toString());
            dataList.add(row);
            showParam.setCustomParam("result", toByteSerialized(dataList));
        } else if ("2".equals(type)) {
            // For type 2 the result is serialized exactly as returned.
            showParam.setCustomParam("result", toByteSerialized(result));
        } else if ("3".equals(type)) {
            // For type 3 the result must be a map, and it becomes a single row whose columns
            // follow the data set's stored value order. A non-map type 3 result opens no form,
            // while an unknown type opens the form with no result parameter.
            if (!(result instanceof Map)) {
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>) result;
            List<Map<String, Object>> dataList = new ArrayList<>(4);
            dataList.add(sortByOriginalOrder(resultMap));
            showParam.setCustomParam("result", toByteSerialized(dataList));
        }
        getView().showForm(showParam);
    }

    /**
     * 获取维度成员参数
     */
    private Map<String, String> getDefaultMemberParams() {
        // Returns an empty map when no dimension variables were cached; otherwise every cached
        // dimension field must hold a value.
        Map<String, String> contextParams = new HashMap<>(16);
        String cacheValue = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        if (cacheValue == null) {
            return contextParams;
        }
        Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(cacheValue);
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return contextParams;
        }
        // The context map is keyed by the short number, not by the field key. For example, the
        // entry acct to A with member 1001 selected gives A to 1001.
        for (Map.Entry<String, String> dimensionNumberEntry : dimensionNumberMap.entrySet()) {
            String dimNumber = dimensionNumberEntry.getKey();
            String displayName = dimensionNumberEntry.getValue();
            Object dyn = this.getModel().getValue(dimNumber);
            // An empty field throws, with the short number in the message, and so stops the
            // preview.
            if (dyn == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("请选择维度变量 %s 的值", "DataSetPreviewPlugin_13", "fi-bcm-formplugin", new Object[0]), displayName));
            }
            // A value that is not a DynamicObject is skipped and adds no parameter.
            if (!(dyn instanceof DynamicObject)) {
                continue;
            }
            String memberValue = ((DynamicObject) dyn).getString("number");
            contextParams.put(displayName, memberValue);
        }
        return contextParams;
    }

    /**
     * 初始化面板
     */
    private void initPanel() {
        //预置变量面板
        Area varPanel = new Area(VAR_PANEL);
        //维度变量面板
        Area dimPanel = new Area(DIM_PANEL);
        // The helper returns both lists in one map. variableList must be non-null, since its size
        // is read below.
        Map<String, Object> result = DatasetServiceHelper.getVarAndDimVars(getModelId(), getDatasetId(), getChapterId(), true);
        List<Map<String, Object>> variableList = (List<Map<String, Object>>) result.get("variableList");
        List<String> shortNumberList = (List<String>) result.get("shortNumberList");
        // Building the dimension panel also fills the dimension number cache and the F7 dimension
        // map, which isShowPanel and onGetControl read later.
        buildVarPanel(varPanel, variableList);
        buildDimPanel(dimPanel, shortNumberList);
        // Variables are cached only when present, so a missing cache entry means there are none;
        // isShowPanel and beforeBindData rely on this.
        if (variableList.size() > 0) {
            getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
        }
        // When any variable exists, the dynamic page is built and OK and cancel are shown. When
        // none exists, the content panels are hidden and the results are queried immediately.
        if (this.isShowPanel()) {
            Page page = new Page();
            page.addArea(varPanel);
            page.addArea(dimPanel);
            setPage(this.getView(), page);
            page.updatePage(this.getView());
            getView().setVisible(true, btn_ok, btn_cancel);
            getView().setVisible(false, btn_close);
        } else {
            getView().setVisible(false, "contentpanel", "contentpanel1");
            getView().setVisible(false, btn_ok, btn_cancel);
            getView().setVisible(true, btn_close);
            // No input fields exist on this path, so the query runs with an empty member map.
            this.showDatasetResults();
        }
    }

    /**
     * 创建预置变量面板
     *
     * @param varPanel
     * @param variableList
     */
    private void buildVarPanel(Area varPanel, List<Map<String, Object>> variableList) {
        if (variableList == null || variableList.isEmpty()) {
            return;
        }
        for (Map<String, Object> dataMap : variableList) {
            // Each variable becomes a text field labelled with its name and keyed by its number,
            // which is the key beforeBindData uses to set defaults.
            TextEditElement textEditElement = createTextEditElement(dataMap.get("name").toString(), dataMap.get("number").toString());
            varPanel.addElement(textEditElement);
        }
    }

    private void buildDimPanel(Area dimPanel, List<String> shortNumberList) {
        if (shortNumberList == null || shortNumberList.isEmpty()) {
            return;
        }
        // Dimensions are looked up by upper-cased short number, the key form built in getDimMap.
        Map<String, Map<String, String>> allDimMap = this.getDimMap();
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        // Short numbers must match those keys exactly, including case, or addBaseEditElement
        // throws.
        for (String shortNumber : shortNumberList) {
            addBaseEditElement(dimPanel, shortNumber, allDimMap);
        }
    }

    private void addBaseEditElement(Area dimPanel, String shortNumber, Map<String, Map<String, String>> allDimMap) {
        // An unknown short number throws and stops panel construction.
        Map<String, String> dimMap = allDimMap.get(shortNumber);
        if (dimMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在维度 %s。", "DataSetPreviewPlugin_2", "fi-bcm-formplugin", new Object[0]), shortNumber));
        }
        // The first dimension creates the number map; later dimensions are added to it unless
        // their dimension number is already present, so a repeated short number yields only one
        // field.
        String cacheValue = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        if (cacheValue == null) {
            // The label joins the name and the short number, for example Account(A), and the field
            // key is the lower-cased dimension number.
            BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
            dimPanel.addElement(baseEditElement);
            Map<String, String> dimensionNumberMap = new HashMap<>(16);
            dimensionNumberMap.put(dimMap.get("number"), shortNumber);
            getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
            return;
        }
        Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(cacheValue);
        // An empty deserialized map stops here without adding a field.
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return;
        }
        //判断重复
        if (dimensionNumberMap.containsKey(dimMap.get("number"))) {
            return;
        }
        BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
        dimPanel.addElement(baseEditElement);
        // The updated map is written back because the cache holds only its serialized form.
        dimensionNumberMap.put(dimMap.get("number"), shortNumber);
        getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
    }

    private TextEditElement createTextEditElement(String name, String sign) {
        // Fields start with an empty value; beforeBindData fills in the defaults later.
        TextEditElement element = new TextEditElement(name, sign, "");
        addStyle(element);
        element.setEditStyle(1);
        element.setLock("new,edit,view");
        return element;
    }

    private static void addStyle(TextEditElement element) {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("30px");
        margin.setRight("0");
        margin.setLeft("20px");
        style.setMargin(margin);

        String name = element.getName();
        // The label width allows 12px per character plus one spare character; a four-character
        // name gives (4+1)*12 = 60px.
        String labelLength = (name.length() + 1) * 12 + "px";
        element.setLabelWidth(new LocaleString(labelLength));
        element.setHeight(new LocaleString("40px"));
        element.setStyle(style);
        element.setWidth(new LocaleString("185px"));
        element.setFontSize(12);
        element.setFieldTextAlign("left");
        element.setLabelDirection("v");
        element.setMustInput(false);
    }

    private BaseEditElement createBaseEditElement(String name, String sign, String entity) {
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
        // Styling comes from the shared single-member F7 helper, and the width is then set to
        // 185px to match the text fields.
        DmSingleF7ServiceHelper.BuildF7Style(baseEdit);
        baseEdit.setWidth(new LocaleString("185px"));
        return baseEdit;
    }

    @Override
    public long getModelId() {
        // The page cache is checked first, then the form's custom parameter. If both are empty it
        // throws, and non-numeric text fails in Long.parseLong.
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = (String) this.getFormCustomParam("dmmodelid");
        }
        if (StringUtils.isEmpty(modelId)) {
            throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14", "fi-bcm-formplugin", new Object[0]));
        }
        return Long.parseLong(modelId);
    }

    private long getDatasetId() {
        // The custom parameter must be a Long; a missing or zero id throws.
        Long datasetId = (Long) this.getFormCustomParam("dataset_id");
        if (datasetId == null || datasetId == 0) {
            throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。", "DataSetPreviewPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        return datasetId;
    }

    /**
     * 从数据库查，需要再获取数据集的时候就设进去
     */
    private String getDatasetType() {
        // The type is read from the cache, or loaded together with the data set, which also caches
        // it.
        String type = getPageCache().get(DATASET_TYPE_CACHE);
        if (type != null) {
            return type;
        }
        DynamicObject dataset = this.getDataset();
        type = dataset.getString("type");
        getPageCache().put(DATASET_TYPE_CACHE, type);
        return type;

    }

    private long getChapterId() {
        String chapterId = getPageCache().get(DATASET_CHAPTERID_CACHE);
        // The chapter id is cached as text and parsed back on every call.
        if (chapterId != null) {
            return Long.parseLong(chapterId);
        }
        DynamicObject dataset = this.getDataset();
        chapterId = dataset.getLong("chapterid") + "";
        getPageCache().put(DATASET_CHAPTERID_CACHE, chapterId);
        return Long.parseLong(chapterId);
    }

    /**
     * 缓存未命中才去加载，平时不用加载
     */
    private DynamicObject getDataset() {
        // Each load refreshes both the type cache and the chapter cache, so whichever getter runs
        // first saves the other one a query.
        long datasetId = this.getDatasetId();
        DynamicObject dataset = DMDataReader.getDataSet(datasetId);
        if (dataset == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询不到数据集 %s。", "DataSetPreviewPlugin_1", "fi-bcm-formplugin", new Object[0]), datasetId));
        }
        getPageCache().put(DATASET_TYPE_CACHE, dataset.getString("type"));
        getPageCache().put(DATASET_CHAPTERID_CACHE, dataset.getLong("chapterid") + "");
        return dataset;
    }

    private List<Map<String, Object>> getVariableList() {

        // A cached list is returned after deserializing. Otherwise the list is loaded by data set
        // id and cached only when non-empty; an empty load returns null.
        String cacheValue = getPageCache().get(VARIABLE_LIST_CACHE);
        if (cacheValue != null) {
            return (List<Map<String, Object>>) deSerializedBytes(cacheValue);
        }
        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(getDatasetId());
        if (variableList != null && !variableList.isEmpty()) {
            getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
            return variableList;
        }
        return null;
    }

    private Map<String, Map<String, String>> getDimMap() {
        String cacheValue = getPageCache().get(ALL_DIM_MAP_CACHE);
        if (cacheValue != null) {
            return (Map<String, Map<String, String>>) deSerializedBytes(cacheValue);
        }
        // Reads the dimensions of the underlying model, using the epm dimension entity when the
        // model type equals the EB type and the bcm entity otherwise.
        DynamicObject fidmModel = DMDataReader.getModel(this.getDMModelId());
        long realModelId = fidmModel.getLong("model.id");
        String modelType = fidmModel.getString("modeltype");
        String dimEntity = "bcm_dimension";
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            dimEntity = "epm_dimension";
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity,
                "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", realModelId).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        // Short numbers are upper-cased and numbers lower-cased in the English locale, so lookups
        // by short number and by field key must use those cases. A later row with the same short
        // number replaces an earlier one.
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            // The member entity name is translated through DmDimMemberEntityEnum before it becomes
            // the base data entity of the F7 field.
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber, Long.parseLong(dimensionId));
        }
        // The F7 map is cached as a side effect, so onGetControl and beforeF7Select find it only
        // after getDimMap has run.
        getPageCache().put(DIMF7MAP, toByteSerialized(dimF7Map));
        return allDimMap;
    }

    private Map<String, Object> sortByOriginalOrder(Map<String, Object> map) {
        // A LinkedHashMap already carries an order and is returned unchanged. The same happens
        // when the data set type is not 3 or no stored values are found.
        if (map == null || map instanceof LinkedHashMap) {
            return map;
        }
        if (!"3".equals(getDatasetType())) {
            return map;
        }
        QFilter qFilter = new QFilter("dataset", "=", getDatasetId());
        DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_dataset_multivalue", "number", qFilter.toArray(), "desq");
        if (dyns == null || dyns.isEmpty()) {
            return map;
        }
        // Entries are copied in stored order. Map keys missing from the stored list are dropped,
        // and stored numbers missing from the map are skipped; for example, stored A, B, C with
        // map keys C, A, X gives A, C.
        List<String> originalOrderNumberList = dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toList());
        Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size());
        for (String number : originalOrderNumberList) {
            if (!map.containsKey(number)) {
                continue;
            }
            linkedHashMap.put(number, map.get(number));
        }
        return linkedHashMap;
    }

    private String getPageIdAndCache(IPageCache pageCache, String formId) {
        // The page id is the form id plus ten random letters or digits. It is recorded in a JSON
        // map from page id to form id under pagePool, which gains one entry per preview.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }

    /**
     * <p>数据集既没有预置变量、也没有维度变量时，不需要进入面板，直接预览就行了</p>
     *
     * @return 是否显示面板（预置变量 + 维度变量）
     */
    private boolean isShowPanel() {
        //维度不为空，则显示面板
        String dimension = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        //预置变量不为空，则显示面板
        String variable = getPageCache().get(VARIABLE_LIST_CACHE);
        //维度不为空，或者预置变量不为空，则显示面板
        return dimension != null || variable != null;
    }
}
