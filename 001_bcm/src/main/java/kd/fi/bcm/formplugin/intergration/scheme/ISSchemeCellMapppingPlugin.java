/*
 * Edits the cell-to-cell mapping between a template spread shown on the left (control "bcmreport")
 * and a source sheet shown in an embedded child form ("bcm_iscellmappingspread"). The working
 * mapping lives in the page cache as JSON keyed "leftRow#leftCol", each value a list of
 * "srcRow#srcCol" plus a fixed value; it is loaded lazily from bcm_iscellmappingdata and persisted
 * only on save through CellMappingHandle. Toolbar actions change that map in four ways: a manual
 * pairing of the two current selections, a bulk pass over the template's float and fixed areas, a
 * header-similarity ("smart") match, and deletion. A modified flag in the page cache makes exit,
 * refresh and sheet switching ask before unsaved edits are dropped. The two forms also exchange
 * selection messages so that mapped cells on one side are highlighted from the other.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.xmlbeans.impl.common.Levenshtein;

/**
 * model : ISSchemeCellMapppingPlugin
 * Description : 集成模块 sheet单元格映射编辑。
 */
public class ISSchemeCellMapppingPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier, MainPage {
	
	
    /**
     * Control key of the left spread; every SpreadEasyInvoker and SpreadClientInvoker call in this
     * plugin targets it.
     */
    private static String BCMREPORT = "bcmreport";

    /**
     * Page-cache key of the working mapping JSON. When absent, getDataCacheMap rebuilds it from
     * storage, so putting null here discards unsaved edits.
     */
    private static String BCM_CACHE_DATA = "bcm_cache_data";
    /**
     * Page-cache keys for the three area-range lists written by cacheFloatArea and read back
     * through getNeedArea and getAreaInt.
     */
    private static String FLOAT_AREA = "float_area";
    private static String FIXED_AREA = "fixed_area";
    private static String ALL_AREA = "all_area";

    /**
     * Page-cache key of the latest left-side selection, stored as JSON with "selRows" and
     * "selCols" by setBcmCacheData and cleared after a manual mapping.
     */
    private static String BCMREPORT_CELLDATA = "bcmreport_data";
    /**
     * Key read from the child form's page cache, where the child keeps its own latest selection in
     * the same selRows/selCols shape.
     */
    private static String JQREPORT_CELLDATA = "jqreport_data";
    private static String SHEET_MAPPING_ID = "sheetmappingid";
    private static String SCHEME_ID = "scheme";
    /**
     * Set to "true" by every saveDataCacheMap call and back to "false" after a save or a confirmed
     * discard; exit, refresh and sheet switching all check it.
     */
    private static String HASMODIFY = "hasModify";
    private static String TRUE_STR = "true";
    private static String FALSE_STR = "false";
    /**
     * First-event markers: while the key is null, the first cell-select event only sets it to ""
     * and does nothing else, so the selection event raised while the spread loads is ignored.
     */
    private static String JQREPORT_CELLDATA_1 = "jqreport_data_1";
    private static String JQREPORT_CELLLIGHT_1 = "jqreport_light_1";
    /**
     * Separator for the mapping-cache keys and source coordinates ("5#2"); the smart-match code
     * uses ";" instead and converts when it writes into the cache.
     */
    private static String KEY_SPLIT = "#";
    
	/**
	 * Child page-cache key holding the source sheet name, used only in the save log text.
	 */
	private static String JQSHEETNAME = "jqsheetname" ;
    /**
     * Coordinates painted green by handCellLight, kept so blackPreLight can paint them back to
     * white on the next highlight.
     */
    private static String JQLIGHT_ROWS = "jqlight_rows" ;
    private static String JQLIGHT_COLS = "jqlight_cols" ;
	/**
	 * Page-cache key for the scheme's source number; the value "JQ" enables the bracket-content
	 * checks in the manual and bulk mapping.
	 */
	private static String SRCNUMBER = "srcNumber" ;
	private static String KEY_SEMICOLON = ";";
    /**
     * Page-cache key for the entries added by the last smart match, kept so removeAiMappingCell
     * can undo just those; save and sheet switching drop it.
     */
    private static String AI_CACHE_DATA = "ai_cache_data";
	
    /**
     * Left spread model. When it is null, getSpreadModel rebuilds it from the page-cache entry
     * "KEY_SPREAD_MODEL".
     */
    private SpreadManager spread;
    
    // 保存
    public static String getOperationSave() {
        // Localized operation name used as the operation for both the success and the failure log
        // entries written by saveMappingCell.
        return ResManager.loadKDString("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * The order matters: initBcmSpread puts the sheet-mapping id into the page cache, and
     * initJqIfame then reads it from there to hand it to the child form.
     */
    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        initBtnGroupSetting();
        getView().setVisible(false, "sheetmappingbase");
        // Builds the left spread and writes the text of the existing mappings into it.
        initBcmSpread();
        // Embeds the source sheet form; it has to follow initBcmSpread, which caches the id this
        // form is given.
        initJqIfame();
    }

    private void initBtnGroupSetting() {
        // The scheme id here comes straight from the form parameter, not from the page cache that
        // initBcmSpread fills later.
        Long schemeId = LongUtil.toLong(getFormCustomParam(SCHEME_ID));
        getView().setVisible(CellMappingHandle.getXmlAttachment(schemeId) != null, "btn_groupsetting");
    }

    /**
     * Returns a fresh map each call, so callers must pass their changes to saveDataCacheMap or
     * they are lost. If the cache is empty, loads "mappingjson" of the current sheet mapping and
     * flattens its "data" list into one map. It caches that map and, when present, the group
     * settings as serialized triples. With no stored row or an empty JSON, an empty map is
     * returned and nothing is cached, so the next call queries storage again.
     */
    private Map<String, Object> getDataCacheMap() {
        Map<String, Object> dataCacheMap = new HashMap<String, Object>();
        String dataStr = getPageCache().get(BCM_CACHE_DATA);
        if (dataStr == null) {
            String id = getPageCache().get(SHEET_MAPPING_ID);
            // Requires SHEET_MAPPING_ID to be cached already, which initBcmSpread ensures.
            QFilter filter = new QFilter("sheetmappingid", "=", Long.valueOf(id));
            DynamicObject[] data = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "mappingjson", new QFilter[]{filter});
            if (data.length > 0) {
                dataStr = data[0].getString("mappingjson");
                if (StringUtils.isEmpty(dataStr)) {
                    return dataCacheMap;
                }
                // Expected shape: {"data":[{name:[{"r#c":[...]}, ...]}, ...],
                // "groupSetting":[...]}.
                Map<String, Object> dataMap = JSONObject.parseObject(dataStr, HashMap.class);
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataMap.get("data");
                Map<String, Object> map = null;
                List<Map<String, Object>> listLInner = null;
                // Flattening example: data [{"a":[{"1#2":v1},{"3#4":v2}]}] gives
                // {"1#2":v1,"3#4":v2}; a key that appears twice keeps the value read last.
                for (int i = 0; i < dataList.size(); i++) {
                    map = dataList.get(i);
                    for (Map.Entry<String, Object> mapIndex : map.entrySet()) {
                        listLInner = (List) mapIndex.getValue();
                        for (Map<String, Object> mapInner : listLInner) {
                            dataCacheMap.putAll(mapInner);
                        }
                    }
                }
                // The flattened map is cached before the group settings are parsed, so later calls
                // on this page use the cache branch.
                getPageCache().put(BCM_CACHE_DATA, JSONObject.toJSONString(dataCacheMap));

                // Each stored group setting {left, middle, right:{p1,p2}} is rebuilt as
                // Triple(left, middle, Pair(p1,p2)), the same shape the group-setting dialog
                // returns and saveMappingCell deserializes.
                if (dataMap.get("groupSetting") != null) {
                    List<Map<String, Object>> groupSetting = (List<Map<String, Object>>) dataMap.get("groupSetting");
                    List<Triple<String, String, Pair<String, String>>> returnData = new ArrayList<>(10);
                    for (Map o : groupSetting) {
                        Map<String, String> pair = (Map<String, String>) o.get("right");
                        returnData.add(Triple.of((String) o.get("left"), (String) o.get("middle"), Pair.onePair(pair.get("p1"), pair.get("p2"))));
                    }
                    getPageCache().put("groupSetting", ObjectSerialUtil.toByteSerialized(returnData));
                }


                return dataCacheMap;
            } else {
                return dataCacheMap;
            }
        }
        // Cached path: the JSON round trip is what makes every call return a new, independent map.
        dataCacheMap = JSONObject.parseObject(dataStr, HashMap.class);
        return dataCacheMap;
    }

    /**
     * Always marks the page as modified, even when the caller changed nothing (for example a
     * delete that hit no mapped cell).
     */
    private void saveDataCacheMap(Map<String, Object> dataCacheMap) {
        getPageCache().put(BCM_CACHE_DATA, JSONObject.toJSONString(dataCacheMap));
        getPageCache().put(HASMODIFY, TRUE_STR);
    }


    /**
     * Opens the source-sheet form inside the container "flexpanelap2" and remembers its page id
     * under "spreadPageId". Every later read of the child's cache (selection, spread model, cell
     * list, sheet name) goes through getView().getView with that id.
     */
    private void initJqIfame() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_iscellmappingspread");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap2");
        // Reuses or creates the page id tied to this form id, so rebuilding after a sheet switch
        // targets the same child page.
        String pageId = getPageIdAndCache(getPageCache(), "bcm_iscellmappingspread");
        showParameter.setPageId(pageId);
        showParameter.setCustomParam(SHEET_MAPPING_ID, getView().getPageCache().get(SHEET_MAPPING_ID));
        getPageCache().put("spreadPageId", pageId);
        getView().showForm(showParameter);
    }


    /**
     * Handles messages from the child form: "hideBtn" turns off the editing buttons, and
     * "lightCell" carries the child's selection so that mapped left cells get highlighted.
     */
    @Override
    public void dealMsg(CommandParam com) {
        MainPage.super.dealMsg(com);
        String operation = com.getOperation();
        if ("hideBtn".equals(operation)) {
            getView().setEnable(false, "btn_save", "btn_mapping", "btn_excelmapping", "btn_delete");
        } else if ("lightCell".equals(operation)) {
            handCellLight(com);
        }

    }

    /**
     * Highlights the left cells mapped to the source cells selected in the child. The mapping is
     * inverted (source to left), every row×column pair of the child selection is looked up, and
     * each hit gets a green background. Example: cache {"5#2":["10#3",…]} inverts to
     * {"10#3":"5#2"}; selecting source row 10, column 3 paints left cell (5,2).
     */
    private void handCellLight(CommandParam command) {
        // Clears the previous highlight first, so only the current selection's matches stay green.
        blackPreLight();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        List<Object> param = command.getParam();
        List<Integer> selRows = (List<Integer>) param.get(0);
        List<Integer> selCols = (List<Integer>) param.get(1);
        List<Integer> newSelRows = new ArrayList<>();
        List<Integer> newSelCols = new ArrayList<>();
        Map<String, Object> dataCacheMap = getDataCacheMap();
        // Inverted once so each selected source cell costs one lookup instead of a scan of all
        // mappings.
        Map<String, String> dataStrCacheMap = turnDataCacheMap(dataCacheMap);
        HashMap styleMap = new HashMap();
        styleMap.put("bkc", "#00ff00");
        String key = null;
        for (int i = 0; i < selRows.size(); i++) {
            for (int j = 0; j < selCols.size(); j++) {
                // Keys use the same "row#col" form as the first element of each cached mapping
                // value.
                key = selRows.get(i) + KEY_SPLIT + selCols.get(j);
                if (dataStrCacheMap.containsKey(key)) {
                    String locationStr = dataStrCacheMap.get(key);
                    String[] split = locationStr.split(KEY_SPLIT);
                    Integer newSelRow = Integer.valueOf(split[0]);
                    newSelRows.add(newSelRow);
                    Integer newSelCol = Integer.valueOf(split[1]);
                    newSelCols.add(newSelCol);
                    invoker.setStyle(newSelRow, newSelCol, 1, 1, styleMap);
                }
            }
        }
        invoker.startToInvoke();
        // Rows and columns are stored as two separate lists; blackPreLight later resets their full
        // cross product.
        getPageCache().put(JQLIGHT_ROWS, JSONObject.toJSONString(newSelRows));
        getPageCache().put(JQLIGHT_COLS, JSONObject.toJSONString(newSelCols));
    }

    /**
     * Builds source coordinate → left key from the first element of each mapping value. When two
     * left cells point at the same source cell, only one of them is kept.
     */
    private Map<String, String> turnDataCacheMap(Map<String, Object> dataCacheMap) {
        Map<String, String> turnDataCacheMap = new HashMap<>(dataCacheMap.size());
        String key = null;
        List<Object> objList = null;
        for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
            key = map.getKey();
            objList = (List) map.getValue();
            String locationStr = (String) objList.get(0);
            turnDataCacheMap.put(locationStr, key);
        }
        return turnDataCacheMap;
    }

    /**
     * Resolves the sheet-mapping and scheme ids (page cache first, then form parameters) and stops
     * with a tip if the template is gone. It caches the template id and whether the template saves
     * by dimension, sets the button states, and builds the spread model from the template data. It
     * then sends the spread JSON to the client, locks sheet 0, hides the toolbar and writes the
     * display text of every cached mapping into its left cell.
     */
    private void initBcmSpread() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The page cache is checked first because refresh and sheet switching re-enter this method
        // after replacing the ids there.
        String sheetmappingidStr = getPageCache().get(SHEET_MAPPING_ID);
        if (StringUtils.isEmpty(sheetmappingidStr)) {
            sheetmappingidStr = formShowParameter.getCustomParam(SHEET_MAPPING_ID).toString();
            getPageCache().put(SHEET_MAPPING_ID, sheetmappingidStr);
        }
        String schemeId = getPageCache().get(SCHEME_ID);
        if (StringUtils.isEmpty(schemeId)) {
            schemeId = (String) formShowParameter.getCustomParam(SCHEME_ID);
            getPageCache().put(SCHEME_ID, schemeId);
        }

        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(Long.valueOf(sheetmappingidStr), "bcm_issheetmapping");
        // When the template no longer exists, the method stops here, before any spread model is
        // built or cached.
        boolean exists = QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(sheetMapping.getLong("template_id")));
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("当前模板已不存在", "TplVersionEditPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        getPageCache().put("template_id", String.valueOf(sheetMapping.getLong("template_id")));
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(sheetMapping.getLong("template_id"));
        // Read by lightCell (the 200-cell limit) as the string "true" or "false".
        getPageCache().put("isSaveByDim", String.valueOf(templateModel.isSaveByDim()));

        setUnableBtn(sheetMapping, schemeId, templateModel);

        String spreadjsonBcm = templateModel.getRptSpreadJson();
        String data = templateModel.getRptData();
        // buildSpread must run before cacheFloatArea, which reads the areas from the model this
        // call stores in the field.
        buildSpread(data);
        // Float, fixed and all-area ranges are taken from the freshly built model and cached for
        // the mapping checks.
        cacheFloatArea();
        // 初始化报表表格
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), BCMREPORT, spreadjsonBcm);
        // 锁定sheet
        SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), BCMREPORT, Collections.singletonList(getSpreadModel().getBook().getSheet(0).getSheetName()));
        // 屏蔽工具栏条
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), BCMREPORT);
        // Toolbar items are locked and the clear-contents menu item is hidden only after the
        // spread JSON has been sent.
        setToolbarLock();
        setItemHide();
        // With no mappings there is nothing to write; the model is cached and loading ends.
        Map<String, Object> dataCacheMap = getDataCacheMap();
        if (dataCacheMap.isEmpty()) {
            cacheSpreadModel(spread);
            return;
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        // Batch mode collects all updates and sends them in the single startToInvoke call below.
        invoker.setBatch(true);
        String[] keyArr = null;
        String[] value = null;
        Object cellValue = null;
        for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
            keyArr = map.getKey().split(KEY_SPLIT);
            // The first list element is "srcRow#srcCol"; getNewValue turns it into the display
            // text, e.g. source "9#0" shows as "[" + TurnSystem26Util.ToNumberSystem26(1) +
            // ",10]".
            value = ((String) ((List) map.getValue()).get(0)).split(KEY_SPLIT);
            cellValue = getNewValue(Integer.valueOf(value[0]), Integer.valueOf(value[1]));
            invoker.updataValue(Integer.parseInt(keyArr[0]), Integer.parseInt(keyArr[1]), cellValue);
        }
        invoker.startToInvoke();
        cacheSpreadModel(spread);
    }

    /**
     * Sets the editing buttons. An effective sheet mapping (effectstatus 1) or a scheme with
     * status "1" disables all of them. Otherwise the group-setting button is enabled only for DYNA
     * templates or templates whose areas carry extend info, and Excel mapping only for templates
     * that save by dimension.
     */
    private void setUnableBtn(DynamicObject sheetMapping, String schemeId, TemplateModel templateModel) {
        int effectstatus = sheetMapping.getInt("effectstatus");
        // This early return also skips caching SRCNUMBER, so for such mappings the "JQ" checks
        // elsewhere never apply.
        if (1 == effectstatus) {
            getView().setEnable(false, "btn_save", "btn_mapping", "btn_excelmapping", "btn_delete", "btn_groupsetting");
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "bcm_isscheme");
        // Cached source number; "JQ" switches on the bracket-content checks in mappingCell and
        // excelMappingCell.
        String srcNumber = scheme.getString("issrc.number");
        getPageCache().put(SRCNUMBER, srcNumber);
        if ("1".equals(scheme.getString("status"))) {
            getView().setEnable(false, "btn_save", "btn_mapping", "btn_excelmapping", "btn_delete", "btn_groupsetting");
            return;
        }

        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        boolean isContainsExtendInfo = postionInfoSet.stream().anyMatch(p -> p.getExtendInfo() != null);
        // Group setting stays off only when the template is not DYNA and no position carries
        // extend info.
        if (TemplateTypeEnum.DYNA.getType() != templateModel.getTemplateType() && !isContainsExtendInfo) {
            getView().setEnable(false, "btn_groupsetting");
        } else {
            getView().setEnable(true, "btn_groupsetting");
        }
        getView().setEnable(true, "btn_save", "btn_mapping", "btn_excelmapping", "btn_delete");
        // Bulk Excel mapping relies on the dimension-based layout, so it is turned off for
        // templates not saved by dimension.
        if (!templateModel.isSaveByDim()) {
            getView().setEnable(false, "btn_excelmapping");
        }
    }

    /**
     * Locks the client toolbar items for file upload, row/column delete, row/column insert and
     * merge. The grid shape that the "row#col" keys refer to therefore cannot be changed from the
     * toolbar.
     */
    private void setToolbarLock() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.UploadFile, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true)); // 锁定xlsx上传按钮
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true)); // 锁定删除行列按钮
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true)); // 锁定插入行列按钮
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.MergeCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        // 锁定合并按钮
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), BCMREPORT, toolbarItems);
    }

    /**
     * Hides the "clearContents" context-menu item of the left spread, so cell text is only removed
     * through the delete button, which also updates the mapping cache.
     */
    private void setItemHide() {
        Map<String, Object>[] paramsHide = new Map[1];
        Map<String, Object> pa = new HashMap<String, Object>(16);
        pa.put("name", "clearContents");
        pa.put("isHide", true);
        paramsHide[0] = pa;
        SpreadClientInvoker.invokeMethod(getClientViewProxy(), "hideContextMenuItems", BCMREPORT, paramsHide);
    }

    /**
     * Caches the "float", "fixed" and "all" range lists returned by CellMappingHandle.getFloatArea
     * for the current model as JSON.
     */
    private void cacheFloatArea() {
        // float_area 获取已经配置的浮动区域
        Map<String, List<String>> areaMap = CellMappingHandle.getFloatArea(getSpreadModel());
        List<String> areaRangeList = areaMap.get("float");
        getPageCache().put(FLOAT_AREA, JSONObject.toJSONString(areaRangeList));
        List<String> areaFixedList = areaMap.get("fixed");
        getPageCache().put(FIXED_AREA, JSONObject.toJSONString(areaFixedList));
        List<String> areaAllList = areaMap.get("all");
        getPageCache().put(ALL_AREA, JSONObject.toJSONString(areaAllList));
    }

    /**
     * Returns an empty list when the key was never cached; otherwise it returns the cached JSON
     * parsed back into a list.
     */
    private List<String> getNeedArea(String type) {
        String floatAreaStr = getPageCache().get(type);
        List<String> areaRangeList = new LinkedList<>();
        if (floatAreaStr == null) {
            return areaRangeList;
        }
        areaRangeList = JSONObject.parseObject(floatAreaStr, LinkedList.class);
        return areaRangeList;
    }

    /**
     * Wires toolbar clicks, the before-F7 hook of "sheetmappingbase" and the left spread's
     * cell-select handler.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit sheetmappingbase = this.getControl("sheetmappingbase");
        sheetmappingbase.addBeforeF7SelectListener(this);
        // Without this, left selections would not be recorded and the delete and manual mapping
        // buttons would find no selection.
        initSpreadListener();
    }


    /**
     * Each toolbar key is routed to one action; keys not listed here fall through without effect.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_mapping":
                mappingCell();
                break;
            case "btn_save":
                saveMappingCell();
                break;
            case "btn_delete":
                deleteMappingCell();
                break;
            case "btn_excelmapping":
                excelMappingCell();
                break;
            case "btn_changesheet":
                changeSheetMapping();
                break;
            case "btn_groupsetting":
                groupSetting4Export();
                break;
            case "btn_refresh":
                refreshSpread();
                break;
            case "btn_exit":
                exitPage();
                break;
            // 智能映射
            case "btn_aimapping":
                aiMappingCell();
                break;
            case "btn_removeaimapping":
                removeAiMappingCell();
                break;
        }
    }

    /**
     * Undoes the last smart match. Every key recorded in the AI cache is removed from the mapping,
     * those cells are blanked on the client, and then the mapping is saved to the page cache and
     * the AI record dropped. When no smart match has run since the last save or sheet switch,
     * nothing happens.
     */
    private void removeAiMappingCell() {
        String aiDataStr = getPageCache().get(AI_CACHE_DATA);
        if (aiDataStr == null) {
            return;
        }
        Map<String, Object> aiDataCacheMap = JSONObject.parseObject(aiDataStr, HashMap.class);
        Map<String, Object> dataCacheMap = getDataCacheMap();

        // An entry is removed whenever its key matches, whatever value it holds now.
        aiDataCacheMap.forEach((k, v) -> {
            if (dataCacheMap.containsKey(k)) {
                dataCacheMap.remove(k);
            }
        });


        SpreadManager spreadBcm = getSpreadModel();
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        // Only cells inside area ranges are cleared on the client, the same ranges the smart fill
        // writes into.
        positionInfoSet.forEach(positionInfo -> {
            removeLeftReportDataByPosition(positionInfo, aiDataCacheMap, invoker);
        });
        invoker.startToInvoke();
        saveDataCacheMap(dataCacheMap);
        // Removing the record makes a second click a no-op.
        getPageCache().remove(AI_CACHE_DATA);

    }

    /**
     * Scans the rectangle of one position (Y = rows, X = columns, both inclusive) and sets each
     * cell that was filled by the smart match to null. A position without a range is skipped.
     */
    private void removeLeftReportDataByPosition(PositionInfo pi, Map<String, Object> aiDataCacheMap, SpreadEasyInvoker invoker) {
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();
        for (int r = fromRow; r <= endRow; ++r) {
            for (int c = fromCol; c <= endCol; ++c) {
                if (aiDataCacheMap.containsKey(r + KEY_SPLIT + c)) {
                    invoker.updataValue(r, c, null);
                }
            }
        }
    }

    /**
     * Opens the group-setting dialog as a modal with the model, template and cached group
     * settings. On close, closedCallBack caches the returned triples and saves the whole mapping
     * at once.
     */
    private void groupSetting4Export() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_isgroupsetting4export");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "bcm_isgroupsetting4export" is how closedCallBack recognizes this dialog's
        // result.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_isgroupsetting4export"));
        param.setCustomParam("modelId", getModelId());
        param.setCustomParam("template_id", getPageCache().get("template_id"));
        param.setCustomParam("groupSetting", getPageCache().get("groupSetting"));
        getView().showForm(param);
    }

    /**
     * With unsaved changes, asks first: Yes saves then closes, No closes without saving (both in
     * confirmCallBack). Otherwise it closes right away.
     */
    private void exitPage() {
        String hasModify = getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            // The callback id "exitPage" is the only one whose No answer still acts.
            getView().showConfirm(ResManager.loadKDString("单元格映射发生变化，是否进行保存？", "SheetMappingPlugin_16", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitPage", this));
        } else {
            getView().close();
        }
    }

    /**
     * Reloads the left spread from storage. Unsaved changes need confirmation first;
     * confirmCallBack then resets the flag and calls this again so it passes the check.
     */
    private void refreshSpread() {
        String hasModify = getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            getView().showConfirm(ResManager.loadKDString("数据已修改，未保存会导致数据丢失，是否继续操作？", "DimMemberMapping_12", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshSpread", this));
            return;
        }
        // Dropping the cached mapping makes getDataCacheMap reload the stored version, so unsaved
        // edits are discarded.
        getPageCache().put(BCM_CACHE_DATA, null);
        initBcmSpread();
    }

    /**
     * Opens a list of sheet mappings of the same scheme with a template set. After confirming any
     * unsaved changes, the chosen row comes back through closedCallBack under "sheetmappingbase".
     */
    private void changeSheetMapping() {
        String hasModify = getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            getView().showConfirm(ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出么？", "AdjustExchangeSettingPlugin_1", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_confirm", this));
            return;
        }
        String schemeId = getPageCache().get(SCHEME_ID);
        QFilter schemef = new QFilter("scheme", "=", Long.valueOf(schemeId));
        // Sheet mappings without a template (id 0) are left out because initBcmSpread needs one.
        schemef.and("template", "!=", 0L);
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_issheetmapping", false);
        lsp.getListFilterParameter().setFilter(schemef);
        CloseCallBack closeCallBack = new CloseCallBack(this, "sheetmappingbase");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }


    /**
     * A null return from the group dialog means it was closed without a result, and nothing is
     * saved.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "sheetmappingbase":
                // Rebuilding is skipped inside changeSheetMappingRebuild when the list returned
                // nothing.
                changeSheetMappingRebuild((ListSelectedRowCollection) evt.getReturnData());
                break;
            case "bcm_isgroupsetting4export":
                if (evt.getReturnData() != null) {
                    List<Triple<String, String, Pair<String, String>>> returnData = (List<Triple<String, String, Pair<String, String>>>) evt.getReturnData();
                    // Stored before saveMappingCell, which deserializes the cached group settings
                    // and saves them with the mapping.
                    getPageCache().put("groupSetting", ObjectSerialUtil.toByteSerialized(returnData));
                    saveMappingCell();
                }
                break;
        }
    }

    /**
     * Any No answer stops here; only exitPage still closes the form. For the other ids, Yes clears
     * the modified flag first so the re-invoked action skips its own confirm.
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // No on the exit prompt means leave without saving.
        if (MessageBoxResult.No.equals(mbce.getResult()) && "exitPage".equals(callBackId)) {
            getView().close();
            return;
        }
        if (MessageBoxResult.No.equals(mbce.getResult())) {
            return;
        }
        // For "exitPage", saveMappingCell throws on failure, so in that case the form stays open.
        switch (callBackId) {
            case "close_save_confirm":
                // Without resetting the flag, changeSheetMapping would ask the same question
                // again.
                getPageCache().put(HASMODIFY, FALSE_STR);
                changeSheetMapping();
                break;
            case "refreshSpread":
                getPageCache().put(HASMODIFY, FALSE_STR);
                refreshSpread();
                break;
            case "exitPage":
                saveMappingCell();
                getView().close();
                break;
        }
    }


    /**
     * Switches to another sheet mapping. It caches its id and scheme, clears every per-sheet cache
     * entry (mapping, areas, group settings, AI record, selection marker), re-enables the editing
     * buttons and rebuilds both spreads.
     */
    private void changeSheetMappingRebuild(ListSelectedRowCollection returnData) {
        if (returnData == null) {
            return;
        }
        // Only the first selected row is used; the list is opened with multi-select off.
        Long sheetmappingid = (Long) returnData.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
        getPageCache().put(SHEET_MAPPING_ID, sheetmappingid.toString());
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetmappingid, "bcm_issheetmapping");
        Long scheme_id = sheetMapping.getLong("scheme_id");
        getPageCache().put(SCHEME_ID, scheme_id.toString());
        // Clearing the mapping forces getDataCacheMap to load the new sheet's stored mapping.
        getPageCache().put(BCM_CACHE_DATA, null);
        getPageCache().put(FLOAT_AREA, null);
        getPageCache().remove("groupSetting");
        getPageCache().remove(AI_CACHE_DATA);
        // Resetting the marker means the first selection event after the rebuild is ignored again.
        getPageCache().put(JQREPORT_CELLDATA_1, null);
        getView().setEnable(true, "btn_save", "btn_mapping", "btn_excelmapping", "btn_delete");
        // setUnableBtn inside this call may turn the buttons enabled above back off for effective
        // mappings or closed schemes.
        initBcmSpread();
        initJqIfame();
    }


    //智能映射
    private void aiMappingCell() {
        // Smart mapping pairs unmapped left cells with source cells by the edit distance of their
        // header text. Candidates are gathered in both directions, sorted by distance and then
        // insertion order, and passed to CellMappingHandle.getCouple. The resulting pairs are
        // written into the spread and recorded so removeAiMappingCell can undo them.
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        // Any position with base points counts as a float table, which this feature refuses.
        boolean DynaTable = positionInfoSet.stream().anyMatch(positionInfo -> positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty());
        if (DynaTable) {
            getView().showTipNotification(ResManager.loadKDString("浮动表暂不支持智能映射。", "ISSchemeCellMapppingPlugin_4", "fi-bcm-formplugin"));
            return;
        }
        //获取缓存数据
        Map<String, Object> dataCacheMap = getDataCacheMap();
        //获取jq报表
        String pageId = getPageCache().get("spreadPageId");
        IFormView childFormView = getView().getView(pageId);
        // Null when the child has not cached its spread model yet; insertToDataCacheMap then
        // records nothing.
        SpreadManager spreadChild = getChildSpreads(childFormView);
        // 右表单元格
        String jsonStr = childFormView.getPageCache().get("rightCellList");
        // Source cells prepared by the child, keyed "row;col", each with a "RowColHeader" string;
        // setData adds a "CellPointModelList" of left candidates to each.
        Map<String, Map<String, Object>> rightCellMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        // 左表单元格
        Set<String> keys = rightCellMap.keySet();
        List<PositionInfo> positionInfoList = new ArrayList<>(positionInfoSet);
        Map<String, Map<String, Object>> leftCellMap = new LinkedHashMap<>(keys.size());
        // Fills leftCellMap with one entry per unmapped left cell that has header text, and adds
        // candidates to rightCellMap at the same time.
        positionInfoList.forEach(pi -> {
            setData(pi, dataCacheMap, sheet, leftCellMap, rightCellMap);
        });
        // Both candidate lists are sorted with customComparator, so the closest header comes first
        // and ties keep insertion order.
        leftCellMap.forEach((key, innerMap) -> {
            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
            if (rightCellPointModelList != null) {
                Collections.sort(rightCellPointModelList, customComparator);
            }
        });
        rightCellMap.forEach((key, innerMap) -> {
            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
            if (rightCellPointModelList != null) {
                Collections.sort(rightCellPointModelList, customComparator);
            }
        });
        // Read afterwards as left "r;c" → source "r;c".
        Map<String, String> aiFixValue = new HashMap<>(16);
        Set<String> hasMatchCell = new HashSet<>();
        log.info("leftCellMap:" + JSONObject.toJSONString(leftCellMap));
        log.info("rightCellMap:" + JSONObject.toJSONString(rightCellMap));

        CellMappingHandle cellMappingHandle = new CellMappingHandle();
        // The pairs chosen by getCouple are read from aiFixValue by the fill and caching steps
        // that follow.
        cellMappingHandle.getCouple(leftCellMap, null, rightCellMap, aiFixValue, hasMatchCell, 1);

        // 表格数据填充
        fillLeftReportData(aiFixValue);
        // 缓存记录
        insertToDataCacheMap(aiFixValue, spreadChild);
    }

    /**
     * Reads the scheme's "bcm_distance" setting from bcm_aimappingsetting; without a row the
     * default is 7. A non-numeric stored value makes parseInt throw.
     */
    private int getDistancePoint(Long schemeId) {
        // SchemeId查询映射设置表的 value
        QFilter schemeQFilter = new QFilter("scheme", "=", Long.parseLong(schemeId + ""));
        QFilter distanceQFilter = new QFilter("optionid", "=", SchemeDimHelper.getMappingOptionId("bcm_distance"));

        DynamicObject point = QueryServiceHelper.queryOne("bcm_aimappingsetting", "value", new QFilter[]{schemeQFilter,distanceQFilter});
        if (Objects.isNull(point)) {
            // Default 7 gives setData a threshold of 1 − 0.7, about 0.3.
            return 7;
        }
        return Integer.parseInt(point.getString("value"));
    }

    /**
     * For each cell of one position's range that is not mapped yet, it builds a header string from
     * the nearest non-empty cells to its left and above. It compares that string with every source
     * header and records each source whose relative distance is within the threshold. The pair is
     * recorded on both sides: the source key in the left list and the left key in the source's
     * list.
     */
    private void setData(PositionInfo pi, Map<String, Object> dataCacheMap, Sheet sheet, Map<String, Map<String, Object>> leftCellMap,
                         Map<String, Map<String, Object>> rightCellMap) {
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();
        // The setting is queried again for every position passed in.
        Long SchemeId = Long.parseLong(getPageCache().get(SCHEME_ID));
        int distancePoint = getDistancePoint(SchemeId);
        // Threshold from the setting: 10 → 0, only identical headers; 5 → 0.5; 0 → 1, every source
        // qualifies.
        Double distance = 1.0 - distancePoint/10.0;

        for (int r = fromRow; r <= endRow; ++r) {
            for (int c = fromCol; c <= endCol; ++c) {
                // Cells that already have a mapping are never offered as candidates.
                if (dataCacheMap.containsKey(r + KEY_SPLIT + c)) {
                    continue;
                }
                // Starts one cell above and one cell left of the target so the cell's own value is
                // not part of its header.
                List<Integer> rowHeaderList = findRowHeaderList(sheet, r - 1, c);
                List<Integer> columnHeaderList = findColumnHeaderList(sheet, r, c - 1);
                if (rowHeaderList.size() == 0 && columnHeaderList.size() == 0){
                    continue;
                }
                String rowHeaderName = getRowHeadName(sheet, rowHeaderList, c);
                String columnHeaderName = getColumnHeaderName(sheet, r, columnHeaderList);
                // Column-header text comes first, then ";", then row-header text; the source
                // headers are expected in the same form.
                String leftRowColHeader = columnHeaderName + ";" + rowHeaderName;
                int finalR = r;
                int finalC = c;

                Map<String, Object> leftCell = new HashMap<>(4);
                List<CellPointModel> leftCellPointModelList = new ArrayList<>(8);
                // 右表单元格的插入顺序
                AtomicInteger insertIndex = new AtomicInteger(1);

                rightCellMap.forEach((key, innerMap) -> {
                    // Left-side candidates are numbered by the source cell's position in
                    // rightCellMap's iteration, which is used to break ties.
                    int currentIndex = insertIndex.getAndIncrement();

                    int point;
                    Levenshtein levenshtein;
                    levenshtein = new Levenshtein();
                    point = Levenshtein.distance(leftRowColHeader, (String) innerMap.get("RowColHeader"));
                    // 编辑距离占较长表头长度的比例不超过阈值时作为候选
                    Double score = Double.parseDouble((point + "")) / Double.parseDouble((Math.max(leftRowColHeader.length(), ((String) innerMap.get("RowColHeader")).length()) + ""));
                    // Worked example: "ab;cd" vs "ab;ce" has distance 1 over length 5, score 0.2,
                    // accepted at the default threshold (about 0.3). The left string always
                    // contains ";", so the divisor is never 0.
                    if (score <= distance) {
                        String[] RowCol = key.split(";");
                        // Source coordinates are kept in "row;col" form here; caCheAiBcmData
                        // converts them to "#" form later.
                        CellPointModel leftcpm = new CellPointModel(point, RowCol[0] + KEY_SEMICOLON + RowCol[1], currentIndex);
                        leftCellPointModelList.add(leftcpm);
                        if (innerMap.get("CellPointModelList") == null) {
                            // On the source side, a left cell's tie-break index is its arrival
                            // order in that source cell's list, starting at 1.
                            CellPointModel rightcpm = new CellPointModel(point, finalR + KEY_SEMICOLON + finalC, 1);
                            List<CellPointModel> rightCellPointModelList = new ArrayList<>(8);
                            rightCellPointModelList.add(rightcpm);
                            innerMap.put("CellPointModelList", rightCellPointModelList);
                        } else {

                            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
                            CellPointModel rightcpm = new CellPointModel(point, finalR + KEY_SEMICOLON + finalC, rightCellPointModelList.size()+1);
                            rightCellPointModelList.add(rightcpm);
                            innerMap.put("CellPointModelList", rightCellPointModelList);

                        }
                    }
                });

                leftCell.put("RowColHeader", leftRowColHeader);
                leftCell.put("CellPointModelList", leftCellPointModelList);
                // An entry is added even when no source qualified; its list is then empty.
                leftCellMap.put(r + ";" + c, leftCell);

            }
        }

    }

    /**
     * Concatenates the texts of the header cells in row r in list order, nearest first, with no
     * separator between them.
     */
    private String getColumnHeaderName(Sheet sheet, int r, List<Integer> columnHeaderList) {
        StringBuilder name = new StringBuilder();
        for (Object c : columnHeaderList) {
            name.append(sheet.getCell(r, (int) c).getValue().toString());
        }
        return name.toString();
    }

    /**
     * Same concatenation for the header cells above, in column c, nearest row first.
     */
    private String getRowHeadName(Sheet sheet, List rowHeaderList, int c) {
        StringBuilder name = new StringBuilder();
        for (Object r : rowHeaderList) {
            name.append(sheet.getCell((int) r, c).getValue().toString());
        }
        return name.toString();
    }

    /**
     * Adds each smart-match pair to the mapping and to a separate AI record. The fixed value is
     * derived from the source cell's text as getFixValue does for manual mapping. Left cells that
     * already have a mapping keep it and are left out of the AI record.
     */
    private void insertToDataCacheMap(Map<String, String> aiFixValue, SpreadManager spreadChild) {
        Map<String, Object> dataCacheMap = getDataCacheMap();
        Map<String, Object> aiDataCacheMap = new HashMap<>();
        aiFixValue.forEach((k, v) -> {
            String[] bcmCoo = k.split(";");
            String[] jqCoo = v.split(";");
            // Without the child model no pair is recorded, yet the empty AI record and the
            // modified flag are still written.
            if (spreadChild != null) {
                Cell jqCell = spreadChild.getBook().getSheet(0).getCell(Integer.parseInt(jqCoo[0]), Integer.parseInt(jqCoo[1]));
                String fixValue = getFixValue(jqCell.valueToString(), spreadChild.getBook().getSheet(0), Integer.parseInt(jqCoo[0]));
                caCheAiBcmData(bcmCoo, jqCoo, fixValue, dataCacheMap, aiDataCacheMap);
            }
        });

        // This record replaces any earlier one, so only the latest smart match can be undone.
        getPageCache().put(AI_CACHE_DATA, JSONObject.toJSONString(aiDataCacheMap));
        saveDataCacheMap(dataCacheMap);
    }

    /**
     * Converts the "r;c" pairs of the smart match into the "r#c" keys and values used by the
     * mapping cache; existing keys are not overwritten.
     */
    private void caCheAiBcmData(String[] bcmCoo, String[] jqCoo, String cellValue, Map<String, Object> dataCacheMap, Map<String, Object> aiDataCacheMap) {
        String key = bcmCoo[0] + KEY_SPLIT + bcmCoo[1];
        List<Object> value = new LinkedList<>();
        value.add(jqCoo[0] + KEY_SPLIT + jqCoo[1]);
        value.add(cellValue);
        // This guard keeps manual mappings intact and keeps them out of the AI record.
        if (!dataCacheMap.containsKey(key)) {
            dataCacheMap.put(key, value);
            aiDataCacheMap.put(key, value);

        }
    }

    /**
     * Writes the display text of each smart-match pair into the left spread, one batched client
     * call for all positions.
     */
    private void fillLeftReportData(Map<String, String> aiFixValue) {
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        positionInfoSet.forEach(positionInfo -> {
            fillLeftReportDataByPosition(positionInfo, sheet, aiFixValue, invoker);
        });
        invoker.startToInvoke();
    }

    /**
     * Fills only cells inside this position's inclusive range whose model value is null and that
     * have a pair. Each such cell gets the source reference text and a blue font.
     */
    private void fillLeftReportDataByPosition(PositionInfo pi, Sheet sheet, Map<String, String> aiFixValue, SpreadEasyInvoker invoker) {
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();
        for (int r = fromRow; r <= endRow; ++r) {
            for (int c = fromCol; c <= endCol; ++c) {
                // The null-value check keeps header and label cells from being overwritten;
                // aiFixValue uses "r;c" keys.
                if (sheet.getCell(r, c).getValue() == null && aiFixValue.get(r + ";" + c) != null) {
                    String[] rightCoordinates = aiFixValue.get(r + ";" + c).split(";");
                    Object cellValue = getNewValue(Integer.parseInt(rightCoordinates[0]), Integer.parseInt(rightCoordinates[1]));
                    invoker.updataValue(r, c, cellValue);
                    // The style is sent as its own client call per cell, outside the batch of the
                    // invoker.
                    SetCellColor(r, c);
                }
            }
        }
    }

    /**
     * Sets the font color of the single cell (r, c) on the left spread, which marks values filled
     * by smart mapping.
     */
    private void SetCellColor(int r, int c) {
        Map<String, Object> rangeMap2 = new HashMap<>(1);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        List<Map<String, Object>> rangeList = new ArrayList<>();
        rangeList.add(rangeMap2);

        Map<String, Object> features = new HashMap<>();
        Map<String, Object> styleMap = new HashMap<>();

        styleMap.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), "#0000ff"); // 字体颜色
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);

        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), BCMREPORT, Lists.newArrayList(features));

    }

    /**
     * Orders candidates by ascending edit distance, then by insertion index. Example: (point 2,
     * index 5) and (point 2, index 3) sort as index 3 first; point 1 precedes both.
     */
    Comparator<CellPointModel> customComparator = (model1, model2) -> {
        if (model1.getPoint() != model2.getPoint()) {
            return model1.getPoint() - model2.getPoint();
        } else {
            return model1.getInsertIndex() - model2.getInsertIndex();
        }

    };

    /**
     * Walks up column c from row r and collects up to five adjacent rows with values. Leading
     * empty rows are skipped until the first value, and the walk stops at the first empty row
     * after that. Example: rows 9 and 8 empty, 7 and 6 filled, 5 empty gives [7, 6]. A start of −1
     * gives an empty list.
     */
    private List<Integer> findRowHeaderList(Sheet sheet, int r, int c) {
        List<Integer> resList = new LinkedList<>();
        while (r >= 0) {
            Cell cell = sheet.getCell(r, c);
            if (cell != null && cell.getValue() != null) {
                resList.add(r);
            } else if (resList.size() > 0) {
                break;
            }
            r--;
            // At most five header rows feed into the header string.
            if (resList.size() >= 5) {
                break;
            }
        }

        return resList;
    }

    /**
     * Same walk leftwards along row r: up to five adjacent filled columns, nearest first, ending
     * at the first gap after a value.
     */
    private List<Integer> findColumnHeaderList(Sheet sheet, int r, int c) {
        List<Integer> resList = new LinkedList<>();
        while (c >= 0) {
            Cell cell = sheet.getCell(r, c);
            if (cell != null && cell.getValue() != null) {
                resList.add(c);
            } else if (resList.size() > 0) {
                break;
            }
            c--;
            if (resList.size() >= 5) {
                break;
            }
        }

        return resList;
    }

    /**
     * Bulk mapping. Every left cell from 0 to the max row and column counts (inclusive) that lies
     * in a fixed area or a float area is mapped to the source cell in the same column. The source
     * row comes from CellMappingHandle.getTrueJqJ. Existing mappings at those cells are
     * overwritten.
     */
    private void excelMappingCell() {
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        String pageId = getPageCache().get("spreadPageId");
        IFormView childFormView = getView().getView(pageId);
        SpreadManager spreadChild = getChildSpreads(childFormView);

        Map<String, Object> dataCacheMap = getDataCacheMap();

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);

        Object newValue = null;
        String fixValue = null;
        // Type codes: 1 float, 2 fixed, 3 all; see getAreaInt.
        List<Integer[]> floatAreaInt = getAreaInt(1);
        List<Integer[]> fixedAreaInt = getAreaInt(2);
        List<Integer[]> allAreaInt = getAreaInt(3);
        int isInFloatArea = 0;
        int isInFixedArea = 0;
        boolean hasMapping = false;
        int jqI = 0;
        // Both bounds are inclusive, so one extra row and column beyond the reported counts are
        // also visited.
        for (int i = 0; i <= maxRowCount; ++i) {
            for (int j = 0; j <= maxColumnCount; ++j) {
                isInFloatArea = CellMappingHandle.isInFloatArea(i, j, floatAreaInt, allAreaInt);
                isInFixedArea = CellMappingHandle.isInFloatArea(i, j, fixedAreaInt, allAreaInt);
                // Accepted statuses: fixed-area result 1 or 2, float-area result 1 or 3. Other
                // results, and a missing child model, leave the cell unmapped.
                if (spreadChild != null && (isInFixedArea == 1 || isInFixedArea == 2 || isInFloatArea == 1 || isInFloatArea == 3)) {
                    // The source row is derived from the left row and the float ranges, so rows of
                    // a float area line up with the source rows.
                    jqI = CellMappingHandle.getTrueJqJ(i, floatAreaInt);
                    Cell jqCell = spreadChild.getBook().getSheet(0).getCell(jqI, j);
                    // For a "JQ" source without an XML attachment, source cells whose text is not
                    // bracketed are skipped.
                    if ("JQ".equals(getPageCache().get(SRCNUMBER)) && !checkNotStandardContent(jqCell) && !hasXmlAttachment()) {
                        continue;
                    }
                    newValue = getNewValue(jqI, j);
                    invoker.updataValue(i, j, newValue);
                    fixValue = getFixValue(jqCell == null ? null : jqCell.valueToString(), spreadChild.getBook().getSheet(0), jqI);
                    // Stores the mapping unconditionally, replacing any earlier one for this left
                    // cell.
                    caCheBcmData(i, j, jqI, j, fixValue, dataCacheMap);
                    hasMapping = true;
                }
            }
        }

        invoker.startToInvoke();
        saveDataCacheMap(dataCacheMap);
        // The tip appears only when not a single cell qualified; the modified flag is set in any
        // case.
        if (!hasMapping) {
            getView().showTipNotification(ResManager.loadKDString("没有可映射的单元格。", "SheetMappingPlugin_15", "fi-bcm-formplugin"));
        }
    }


    /**
     * Maps a type code to a cached range list (1 float, 2 fixed, 3 all) and converts it with
     * CellMappingHandle.getFloatAreaInt; any other code converts an empty list.
     */
    private List<Integer[]> getAreaInt(int type) {
        List<String> areaList = new LinkedList<>();

        if (type == 1) {
            areaList = getNeedArea(FLOAT_AREA);
        } else if (type == 2) {
            areaList = getNeedArea(FIXED_AREA);
        } else if (type == 3) {
            areaList = getNeedArea(ALL_AREA);
        }
        return CellMappingHandle.getFloatAreaInt(areaList);
    }

    /**
     * Deletes the mappings in the last left selection, taken as every row×column pair. Only cells
     * that are mapped are blanked and removed. With no recorded selection nothing happens.
     */
    private void deleteMappingCell() {
        String bcmDataStr = getPageCache().get(BCMREPORT_CELLDATA);
        if (bcmDataStr == null) {
            return;
        }
        JSONObject bcmObject = JSONObject.parseObject(bcmDataStr);
        List<Object> bcmSelRows = bcmObject.getJSONArray("selRows");
        List<Object> bcmSelCols = bcmObject.getJSONArray("selCols");
        Map<String, Object> dataCacheMap = getDataCacheMap();

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);

        Integer bcmSelRowInt = null;
        Integer bcmSelColInt = null;
        // The selection lists are JSON arrays; their elements are cast to Integer as they come out
        // of the parsed JSON.
        for (int i = 0; i < bcmSelRows.size(); ++i) {
            for (int j = 0; j < bcmSelCols.size(); ++j) {
                bcmSelRowInt = (Integer) bcmSelRows.get(i);
                bcmSelColInt = (Integer) bcmSelCols.get(j);
                if (dataCacheMap.containsKey(bcmSelRowInt + KEY_SPLIT + bcmSelColInt)) {
                    invoker.updataValue(bcmSelRowInt, bcmSelColInt, null);
                    dataCacheMap.remove(bcmSelRowInt + KEY_SPLIT + bcmSelColInt);
                }
            }
        }
        invoker.startToInvoke();
        // The model is re-cached after the client update, before the mapping is written back.
        cacheSpreadModel(getSpreadModel());
        saveDataCacheMap(dataCacheMap);
    }

    /**
     * Persists the working mapping, current model, float ranges and group settings (null when none
     * were set) through CellMappingHandle.saveMappingCell. Success clears the modified flag, drops
     * the smart-match undo record and logs the sheet name. On failure it logs and rethrows.
     */
    private void saveMappingCell() {
        String pageId = getPageCache().get("spreadPageId");
        IFormView childFormView = getView().getView(pageId);
        // Looked up before the try block, so a failure here is not logged as a failed save.
        String sheetName = childFormView.getPageCache().get(JQSHEETNAME) ;
        try {
            Map<String, Object> dataCacheMap = getDataCacheMap();
            String id = getPageCache().get(SHEET_MAPPING_ID);
            String schemeId = getPageCache().get(SCHEME_ID);

            SpreadManager spread = getSpreadModel();
            List<String> floatArea = getNeedArea(FLOAT_AREA);
            // Group settings are cached as serialized bytes; a missing entry is passed on as null.
            List<Triple<String, String, Pair<String, String>>> groupSetting = getPageCache().get("groupSetting") == null ? null : (List<Triple<String, String, Pair<String, String>>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("groupSetting"));
            CellMappingHandle.saveMappingCell(dataCacheMap, Long.valueOf(id), Long.valueOf(schemeId), spread, floatArea, groupSetting);
            getPageCache().put(HASMODIFY, FALSE_STR);
            // After a save, the last smart match can no longer be undone.
            getPageCache().remove(AI_CACHE_DATA);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ISSchemeCellMapppingPlugin_2", "fi-bcm-formplugin"));
            writeLog(getOperationSave(), String.format(
                    ResManager.loadKDString("%s保存成功", "ISSchemeCellMapppingPlugin_0", "fi-bcm-formplugin"),sheetName));
        } catch (Exception e) {
            writeLog(getOperationSave(), String.format(
                    ResManager.loadKDString("%s保存失败", "ISSchemeCellMapppingPlugin_1", "fi-bcm-formplugin"),sheetName));
            throw e;
        }

    }

    /**
     * 注册beforeEvent事件
     */
    private void initSpreadListener() {
        // 注册操作事件
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, (e) -> {
            // Every left cell selection is recorded for delete and manual mapping first, and then
            // the matching source cells are highlighted.
            SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getSource();
            setBcmCacheData(dataInfo);
            lightCell(dataInfo);
        });

    }

    /**
     * Asks the child form to highlight the source cells mapped from the current left selection.
     * The first event after load is skipped, and the previous highlight is always cleared. For
     * templates not saved by dimension, a selection of more than 200 cells shows a tip instead (15
     * rows × 14 columns = 210 is refused).
     */
    private void lightCell(SpreadPostDataInfo dataInfo) {
        String first = getPageCache().get(JQREPORT_CELLLIGHT_1);
        // This marker is separate from the one in setBcmCacheData, although both skip the same
        // first event.
        if (first == null) {
            getPageCache().put(JQREPORT_CELLLIGHT_1, "");
            return;
        }
        blackPreLight();
        List<Integer> selRows = dataInfo.getSelRows();
        List<Integer> selCols = dataInfo.getSelCols();

        // The 200-cell limit applies only when the flag was cached, which initBcmSpread does only
        // for an existing template.
        if (getPageCache().get("isSaveByDim") != null) {
            Boolean isNotDimReport = !Boolean.parseBoolean(getPageCache().get("isSaveByDim"));
            // Only templates not saved by dimension are limited, because for them the request
            // carries the whole selection grid.
            if (isNotDimReport && dataInfo.getSelRows().size() * dataInfo.getSelCols().size() > 200) {
                getView().showTipNotification(ResManager.loadKDString("所选的单元格超过200，不会进行高亮显示。", "ISSchemeCellMapppingPlugin_3", "fi-bcm-formplugin"), 3000);
                return;
            }
        }
        Map<String, Object> dataCacheMap = getDataCacheMap();
        // The command carries the left rows, columns and the whole mapping map, so the child can
        // resolve the source cells itself.
        CommandParam com = new CommandParam("bcm_iscellmapping", "bcm_iscellmappingspread", "lightCell", selRows, selCols, dataCacheMap);
        sendMsg(getView(), com);
    }

    /**
     * Paints every cell in the cross product of the stored highlight rows and columns white,
     * whatever its earlier background was. The stored lists stay in the cache, and the client call
     * is sent even when nothing is stored.
     */
    private void blackPreLight() {
        String lightRow = getPageCache().get(JQLIGHT_ROWS);
        String lightCol = getPageCache().get(JQLIGHT_COLS);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        Map<String, Object> styleMap = new HashMap<>();
        // The stored coordinates are left-spread cells painted by handCellLight.
        styleMap.put("bkc", "#ffffff");
        if (lightRow != null && lightCol != null) {
            List<Integer> selRows = JSONObject.parseObject(lightRow, List.class);
            List<Integer> selCols = JSONObject.parseObject(lightCol, List.class);
            for (int i = 0; i < selRows.size(); ++i) {
                for (int j = 0; j < selCols.size(); ++j) {
                    invoker.setStyle(selRows.get(i), selCols.get(j), 1, 1, styleMap);
                }
            }
        }
        invoker.startToInvoke();
    }

    /**
     * Stores the left selection for delete and manual mapping, skipping the first event after load
     * or sheet switch.
     */
    private void setBcmCacheData(SpreadPostDataInfo dataInfo) {
        String first = getPageCache().get(JQREPORT_CELLDATA_1);
        if (first == null) {
            getPageCache().put(JQREPORT_CELLDATA_1, "");
            return;
        }
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("selRows", dataInfo.getSelRows());
        dataMap.put("selCols", dataInfo.getSelCols());
        getPageCache().put(BCMREPORT_CELLDATA, JSONObject.toJSONString(dataMap));
    }

    /**
     * Manual mapping pairs the i-th selected left row with the i-th selected source row, and
     * likewise for columns, up to the shorter of the two. Example: left rows [4,5,6] and source
     * rows [10,11] give 4→10 and 5→11, and row 6 is skipped. Existing mappings are overwritten and
     * both selections are cleared afterwards.
     */
    private void mappingCell() {
        String pageId = getPageCache().get("spreadPageId");
        IFormView childFormView = getView().getView(pageId);
        String jqDataStr = childFormView.getPageCache().get(JQREPORT_CELLDATA);
        // Nothing is selected in the child yet, so there is nothing to pair and nothing is shown.
        if (jqDataStr == null) {
            return;
        }
        JSONObject jqObject = JSONObject.parseObject(jqDataStr);

        List<Object> jqSelRows = jqObject.getJSONArray("selRows");
        List<Object> jqSelCols = jqObject.getJSONArray("selCols");
        SpreadManager spreadChild = getChildSpreads(childFormView);

        // For "JQ" sources without an XML attachment, every selected source cell must hold
        // bracketed text such as [36,1] or [MX4].
        if ("JQ".equals(getPageCache().get(SRCNUMBER)) && spreadChild != null && !hasXmlAttachment()) {
            boolean isStandardContent = checkNotStandardContent(jqSelRows, jqSelCols, spreadChild);
            if (!isStandardContent) {
                getView().showTipNotification(ResManager.loadKDString("久其单元格需为：[,]、[]；例如：[36,1]、[MX4]", "SheetMappingPlugin_17", "fi-bcm-formplugin"));
                return;
            }
        }

        Cell cell = null;
        String bcmDataStr = getPageCache().get(BCMREPORT_CELLDATA);
        if (bcmDataStr == null) {
            return;
        }

        JSONObject bcmObject = JSONObject.parseObject(bcmDataStr);

        List<Object> bcmSelRows = bcmObject.getJSONArray("selRows");
        List<Object> bcmSelCols = bcmObject.getJSONArray("selCols");

        // Left cells classed as status 2 in a float area block the whole mapping with the
        // first-row message.
        boolean floatInFirst = checkFloatInFirst(bcmSelRows, bcmSelCols);
        if (!floatInFirst) {
            getView().showTipNotification(ResManager.loadKDString("浮动区域只能映射在第一行。", "SheetMappingPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        Map<String, Object> dataCacheMap = getDataCacheMap();

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);

        Integer jqSelRowInt = null;
        Integer jqSelColInt = null;
        Integer bcmSelRowInt = null;
        Integer bcmSelColInt = null;
        Object newValue = null;
        String fixValue = null;
        // Both loop conditions stop at the shorter list, so extra selected rows or columns on
        // either side are ignored.
        for (int i = 0; i < bcmSelRows.size() && jqSelRows.size() >= i + 1; ++i) {
            for (int j = 0; j < bcmSelCols.size() && jqSelCols.size() >= j + 1; ++j) {
                jqSelRowInt = (Integer) jqSelRows.get(i);
                jqSelColInt = (Integer) jqSelCols.get(j);
                if (spreadChild != null) {
                    cell = spreadChild.getBook().getSheet(0).getCell(jqSelRowInt, jqSelColInt);
                    bcmSelRowInt = (Integer) bcmSelRows.get(i);
                    bcmSelColInt = (Integer) bcmSelCols.get(j);
                    newValue = getNewValue(jqSelRowInt, jqSelColInt);
                    invoker.updataValue(bcmSelRowInt, bcmSelColInt, newValue);
                    fixValue = getFixValue(cell.valueToString(), spreadChild.getBook().getSheet(0), jqSelRowInt);
                    // The value stored is the fixed value from getFixValue, not the display text
                    // written to the spread.
                    caCheBcmData(bcmSelRowInt, bcmSelColInt, jqSelRowInt, jqSelColInt, fixValue, dataCacheMap);
                }
            }
        }

        invoker.startToInvoke();
        getSpreadModel().getBook();
        // Both selections are cleared, so clicking again does nothing until new cells are selected
        // on both sides.
        childFormView.getPageCache().put(JQREPORT_CELLDATA, null);
        getPageCache().put(BCMREPORT_CELLDATA, null);
        saveDataCacheMap(dataCacheMap);
    }

    /**
     * True when any template URL of the scheme ends in ".xml", compared case-insensitively.
     */
    private boolean hasXmlAttachment() {
        List<String> urls = CellMappingHandle.getTempUrls(LongUtil.toLong(getPageCache().get(SCHEME_ID)), false);
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every cell in the cross product of the selected source rows and columns holds
     * bracketed text. An empty selection returns true.
     */
    private boolean checkNotStandardContent(List<Object> jqSelRows, List<Object> jqSelCols, SpreadManager spreadChild) {
        Sheet sheet = spreadChild.getBook().getSheet(0);
        Cell cell = null;
        for (int i = 0; i < jqSelRows.size(); ++i) {
            for (int j = 0; j < jqSelCols.size(); ++j) {
                cell = sheet.getCell((int) jqSelRows.get(i), (int) jqSelCols.get(j));
                if (!checkNotStandardContent(cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the cell's text starts with "[" and ends with "]": "[36,1]" and "[MX4]" pass, "36"
     * fails, and a null cell or null text fails.
     */
    private boolean checkNotStandardContent(Cell cell) {
        if (cell == null) {
            return false;
        }
        String valueToString = cell.valueToString();
        if (valueToString == null) {
            return false;
        }
        // Only the brackets are checked; the content between them is not.
        if (valueToString.startsWith("[") && valueToString.endsWith("]")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as any selected left cell gets status 2 from
     * CellMappingHandle.isInFloatArea against the float and all-area ranges, and true otherwise.
     */
    private boolean checkFloatInFirst(List<Object> bcmSelRows, List<Object> bcmSelCols) {
        // 浮动区域只能映射在第一行
        List<Integer[]> floatAreaInt = getAreaInt(1);
        List<Integer[]> allAreaInt = getAreaInt(3);
        int isInFloatArea = 0;
        int row = 0;
        int col = 0;
        for (int i = 0; i < bcmSelRows.size(); ++i) {
            for (int j = 0; j < bcmSelCols.size(); ++j) {
                row = (int) bcmSelRows.get(i);
                col = (int) bcmSelCols.get(j);
                isInFloatArea = CellMappingHandle.isInFloatArea(row, col, floatAreaInt, allAreaInt);
                // Status 2 is the only case rejected here; the caller reports it as a float area
                // that may only be mapped on its first row.
                if (isInFloatArea == 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the fixed value stored with a mapping from the source text. Empty text is returned as
     * it is, and bracketed text with a comma is returned unchanged. Otherwise the row code is
     * taken from the first "[row,...]" cell in the same source row. Examples: "[MX4]" in a row
     * containing "[36,1]" gives "[36,MX4]"; "Total" with no such cell gives "[-1,Total]".
     */
    private String getFixValue(String value, Sheet sheet, Integer row) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            // A comma means the text already carries its row code.
            if (value.contains(",")) {
                return value;
            } else {
                // "[MX4]" becomes "MX4" before the row code is added.
                value = value.split("\\[")[1].split("\\]")[0];
            }
        }
        int maxColumnCount = sheet.getMaxColumnCount();
        Cell cell = null;
        String valueToString = null;
        String realRow = null;
        // Only columns below the max column count are scanned; the first qualifying cell wins.
        for (int i = 0; i < maxColumnCount; ++i) {
            cell = sheet.getCell(row, i);
            if (cell != null) {
                valueToString = cell.valueToString();
                if (!StringUtils.isEmpty(valueToString) && valueToString.startsWith("[") && valueToString.endsWith("]") && valueToString.contains(",")) {
                    // From "[36,1]", the part before the comma without "[" gives "36".
                    realRow = valueToString.split(",")[0].substring(1);
                    return "[" + realRow + "," + value + "]";
                }
            }
        }
        // −1 marks that no row code was found in the source row.
        return "[-1," + value + "]";
    }

    /**
     * 获取新值
     *
     * @param jqSelRowInt
     * @param jqSelColInt
     * @return
     */
    private Object getNewValue(Integer jqSelRowInt, Integer jqSelColInt) {
        // Display text for a source cell, built from 0-based indexes: the column plus one
        // converted by TurnSystem26Util, then the row plus one, inside brackets.
        return "[" + TurnSystem26Util.ToNumberSystem26(jqSelColInt + 1) + "," + (jqSelRowInt + 1) + "]";
    }

    /**
     * Stores or replaces the mapping for one left cell as ["srcRow#srcCol", fixedValue].
     */
    private void caCheBcmData(Integer bcmSelRowInt, Integer bcmSelColInt, Integer jqSelRowInt, Integer jqSelColInt, Object cellValue,
                              Map<String, Object> dataCacheMap) {
        String key = bcmSelRowInt + KEY_SPLIT + bcmSelColInt;
        List<Object> value = new LinkedList<>();
        value.add(jqSelRowInt + KEY_SPLIT + jqSelColInt);
        value.add(cellValue);
        // Put without a check, so manual and bulk mapping overwrite any earlier entry, unlike
        // caCheAiBcmData.
        dataCacheMap.put(key, value);
    }

    /**
     * Rebuilds the child's spread model from the "KEY_SPREAD_MODEL" entry of its page cache;
     * returns null when the child has not cached one.
     */
    private SpreadManager getChildSpreads(IFormView childFormView) {
        SpreadManager spreadChild = null;
        String schema = childFormView.getPageCache().get("KEY_SPREAD_MODEL");
        if (StringUtils.isNotEmpty(schema)) {
            spreadChild = JsonSerializerUtil.toSpreadManager(schema);
        }
        return spreadChild;
    }

    /**
     * Lazy: the cached JSON is parsed only once per instance, and null is returned while nothing
     * has been cached.
     */
    @Override
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            String schema = getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(schema)) {
                spread = JsonSerializerUtil.toSpreadManager(schema);
            }
        }
        return spread;
    }

    /**
     * Replaces the field and the cached JSON together, so the next getSpreadModel call returns
     * this model.
     */
    private void buildSpread(String data) {
        spread = JsonSerializerUtil.toSpreadManager(data);
        cacheSpreadModel(spread);
    }

    /**
     * Serializes the model to JSON under the key getSpreadModel reads.
     */
    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        getPageCache().put("KEY_SPREAD_MODEL", JsonSerializerUtil.toJson(sm));
    }

    /**
     * Writes an application log entry with the given operation name and description for the
     * current model and business entity; the model id must parse as a Long.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
                opDescriotion,
                Long.valueOf(getModelId()),
                getBizEntityNumber());
        logService.addLog(logInfo);
    }
}
