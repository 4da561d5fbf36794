/*
 * Bridges a custom front-end control (customcontrolap) and the server side of a form. customEvent
 * receives front-end events, caches each event's arguments in the page cache by event type, and
 * routes them to handler methods that build a result through AnalysisDesignHelper and push it back
 * with SendToVue. Handlers that open another form (member F7, image upload, preview settings)
 * finish in closedCallBack, which reads the cached arguments again to learn which item and
 * primaryKey the answer belongs to. The dimension F7 flow relies on two page-cache entries,
 * KEY_TEMPLATEDIMMAP and KEY_DIMF7MAP, which initDimF7 or evDimF7 fill and beforeF7Select reads.
 * Many handlers are empty here and do nothing unless a subclass overrides them.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.MoudleLinkageEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.CallBackType;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.PropsDataType;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisExceptionHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AbstractAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Page-cache key for the JSON of the map returned by
     * AnalysisSingleF7ServiceHelper.getDimDataMap, whose keys have the form
     * "dimensionId/dimensionNumber" and whose values are sets of Long ids.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";
    /**
     * Page-cache key for the JSON of a map from lower-cased dimension number to dimension id.
     * initDimF7 fills it with every template dimension, and evDimF7 overwrites it with only the
     * dimensions of the current click.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";
    /**
     * Key of the custom control that receives every result sent by SendToVue.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Serves both as the close-callback action id of the member F7 and as the property name that
     * beforeF7Select reacts to, so the two must stay equal.
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";
    /**
     * Close-callback action id of the image upload form, routed to selectImageReturn.
     */
    protected static final String CALLBACKIMAGECLOSE = "imageclosecallback";
    /**
     * 记录操作lookup事件
     */
    protected static final String KEY_CUSTOM_OPERATION = "KEY_CUSTOM_OPERATION";

    /**
     * Key added to item refresh results so the front end can tell a linkage answer from a drilling
     * answer.
     */
    private static final String EVENT_NAME = "eventName";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //重置appId
        resetAppId();

        //初始化数据集维度成员f7配置
        if (Objects.nonNull(getDmModelId())) {
            initDimF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A close without return data stops here for every action id, and nothing is sent to the
        // control.
        if (Objects.isNull(returnData)) {
            return;
        }
        switch (actionId) {
            // The preview form returns a byte-serialized string, which previewCallBack turns back
            // into JSON.
            case "far_analysis_preview":
                previewCallBack(returnData);
                break;
            // The return data only has to be non-null here; the module list is reloaded from the
            // service instead of being read from it.
            case "far_module_reportity_bak":
                moduleSaveCallBack();
                break;
            case "far_preview_config":
                //individualized configuration return
                Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                String previewSource = returnInfo.get("previewsource");
                String previewResult = returnInfo.get("previewresult");
                // ICONPARAMETERS is the same source name that evIndividualizedPreview passes when
                // it opens the settings view; any other source is shown as a data preview that is
                // not in design mode.
                if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                    //Icon preview
                    eventIndividualizedResult(previewResult);
                } else {
                    //data preview
                    previewWithNoDeSerialized(previewResult, false);
                }
                break;
            case CLOSEDCALLBACK_FILTER_VALUE:
                // The member F7 returns the chosen member as a DynamicObject.
                dimMemberReturn((DynamicObject) returnData);
                break;
            case CALLBACKIMAGECLOSE:
                selectImageReturn(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the single-member property is handled. The cached arguments come from EVENT_DIM_F7
        // when it was the last recorded event, and otherwise from EVENT_DIM_PARAM_F7.
        String key = evt.getProperty().getName();
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                CallBackType callBackType = CallBackType.EVENT_DIM_F7;
                if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
                    callBackType = CallBackType.EVENT_DIM_PARAM_F7;
                }
                JSONObject jsonObject = getCallBackType(callBackType);
                if (Objects.nonNull(jsonObject)) {
                    // The number is lower-cased because the keys in KEY_DIMF7MAP are stored
                    // lower-case by both evDimF7 and initDimF7.
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();

                    if (StringUtil.isEmptyString(dimKey)) {
                        return;
                    }

                    Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(
                            getPageCache().get(AbstractAnalysisPlugin.KEY_DIMF7MAP), Map.class);

                    // When the clicked dimension is not in the current F7 map, no filter is
                    // applied here and the event stays as the base class left it.
                    if (Objects.isNull(f7DimMap.get(dimKey))) {
                        return;
                    }

                    Map<String, Set<Long>> templateDimMap
                            = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                    // The scenario id is passed as extra context only when the map holds a
                    // "scenario" entry. After evDimF7 that is the case only if the event's dimList
                    // included scenario.
                    Object scenario = f7DimMap.containsKey("scenario") ? f7DimMap.get("scenario") : null;

                    AnalysisSingleF7ServiceHelper.beforeF7Select(evt, getSourceModelId(), templateDimMap, f7DimMap, scenario, dimKey);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void customEvent(CustomEventArgs evt) {

        String eventName = evt.getEventName();

        // Events without a name are logged and ignored before anything is cached.
        if (StringUtils.isEmpty(eventName)) {
            log.info("eventName is empty");
            return;
        }

        String eventArgs = evt.getEventArgs();

        //event cache
        try {
            // valueOf throws for a name that is not a CallBackType, so such events are logged and
            // dropped. Caching the arguments before dispatch lets the close callbacks of forms
            // opened by a handler read them later. The event name is also recorded as the last
            // operation, which beforeF7Select and dimMemberReturn use.
            CallBackType callBackType = CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
            setCustomF7KeyOperation(eventName);
        } catch (Exception ex) {
            log.error(ex);
            return;
        }

        //handle event
        if (eventName.equals(CallBackType.EVENT_GETITEMID.toString())) {
            evGetItemId(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_COPY.toString())) {
            evCopy(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_F7.toString())) {
            evDSF7(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_SAVE.toString())) {
            evSave(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_ADD.toString())) {
            evVarAdd(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_DELETE.toString())) {
            evVarDelete(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_EDIT.toString())) {
            evVarEdit(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_ADD.toString())) {
            evDSAdd(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_DELETE.toString())) {
            evDSDelete(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_EDIT.toString())) {
            evDSEdit(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_FILTER.toString())) {
            evDSFilter(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_PREVIEW.toString())) {
            evPreview(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_INDIVIDUALIZED_SETTING.toString())) {
            evIndividualizedPreview(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_PREVIEW2.toString())) {
            evPreview2(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MODULE_SAVE.toString())) {
            evSaveModule(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            evModuleAddItem(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_SELECTIMAGE.toString())) {
            evSelectImage(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DIM_F7.toString())) {
            // Both F7 events open the same selector. They differ only later, through the recorded
            // operation name, which decides which cached arguments and which result type are used.
            evDimF7(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DIM_PARAM_F7.toString())) {
            evDimF7(eventArgs);
        } else if (eventName.equals(CallBackType.DATA_THEME_PAGE_REFRESH.toString())) {
            evRefreshThemePreview(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_THEME_SAVE.toString())) {
            evThemeSave(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MYANALYSIS.toString())) {
            evMyAnalysis(eventArgs);
            //item Linkage refresh/drilling
        } else if (eventName.equals(CallBackType.EVENT_ITEM_REFRESH.toString())) {
            evItemRefresh(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_ITEM_DRILLING.toString())) {
            evItemDrilling(eventArgs, eventName);
        } else if (eventName.equals(CallBackType.EVENT_DATASET_VIEW.toString())) {
            evDatasetView(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DATASET_FORMULA.toString())) {
            evDatasetFormula(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_ITEM_LINKAGE.toString())) {
            evItemlinkage(eventArgs, eventName);
        }

    }

    /**
     * Gives each copied item a new generated id and a "_copy" name suffix, and records old id to
     * new id. A second pass then points child items at their copied parents.
     */
    private void evCopy(final String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemList = (JSONArray) jsonObject.get("itemList");
        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(itemList.size());
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            String id = String.valueOf(ID.genLongId());
            idMap.put(itemObj.get("id").toString(), id);
            itemObj.put("id", id);
            itemObj.put("name", itemObj.get("name").toString() + "_copy");
        });

        // The second pass runs only after idMap is complete, so a child that comes before its
        // parent in the list is still remapped. For items {id:1} and {id:2,pid:1} copied to ids A
        // and B, B's pid becomes A. A pid outside the copied set keeps its value through
        // getOrDefault.
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            // Pids that LongUtil.isvalidLong rejects are left as they are.
            if (LongUtil.isvalidLong(itemObj.get("pid"))) {
                itemObj.put("pid",
                        idMap.getOrDefault(itemObj.get("pid").toString(), itemObj.get("pid").toString()));
            }
        });

        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_COPY_RESULT, itemList, null);
        SendToVue(result);
    }

    /**
     * Hands the front end a fresh id from ID.genLongId and echoes the requested "type". The result
     * is tagged with the request's primaryKey so the caller can match the answer.
     */
    protected void evGetItemId(final String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        String itemId = String.valueOf(ID.genLongId());

        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);

        Object result =
                AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_GETITEMID_RESULT, data,
                        jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * This and the other empty handlers below still run after customEvent has cached and recorded
     * their event.
     */
    protected void evDSF7(final String eventArgs) {

    }

    protected void evSave(final String eventArgs) {

    }

    protected void evVarAdd(final String eventArgs) {

    }

    protected void evVarDelete(final String eventArgs) {

    }

    protected void evVarEdit(final String eventArgs) {

    }

    protected void evDSAdd(final String eventArgs) {

    }

    protected void evDSDelete(final String eventArgs) {

    }

    protected void evDSEdit(final String eventArgs) {

    }

    protected void evDSFilter(final String eventArgs) {

    }

    protected void evPreview(final String eventArgs) {
        // Design preview (flag true). The result is byte-serialized so it can go through
        // previewCallBack, the same path used by the far_analysis_preview close callback. A null
        // or empty result sends nothing.
        String previewResult = AnalysisServiceHelper.previewDesign(this, getDmModelId(), this.getView().getPageId(), eventArgs, true);
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    protected void evPreview2(final String eventArgs) {
        // Same as evPreview but calls preview with the flag false.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), this.getView().getPageId(), eventArgs, false);
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    protected void doSearch(final String eventArgs) {
        String previewResult = AnalysisServiceHelper.doSearch(eventArgs);
        // The "emptydimmember" marker makes the search arguments themselves be shown as the
        // preview, through the JSON path without deserialization.
        if ("emptydimmember".equals(previewResult)) {
            previewWithNoDeSerialized(eventArgs, false);
            return;
        }
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    //Customize preview parameter preview
    protected void evIndividualizedPreview(final String eventArgs) {
        // Passes the ICONPARAMETERS source name, which closedCallBack tests under
        // far_preview_config to choose the icon result path. A non-empty direct result is shown as
        // a normal preview.
        String previewResult = AnalysisServiceHelper.openPreviewParamView(this, getDMModelId(), getView().getPageId(), eventArgs, DynamicControlSourceEnum.ICONPARAMETERS.getSourceName());
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    //refresh preview
    protected void evRefreshThemePreview(final String eventArgs) {
        // Builds a theme-page refresh answer instead of a data preview. The result is serialized
        // and deserialized back to JSON text, and chapterId is not passed on.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), this.getView().getPageId(), eventArgs, false);
        if (!StringUtil.isEmptyString(previewResult)) {
            String pre = (String) deSerializedBytes(ObjectSerialUtil.toByteSerialized(previewResult));
            JSONObject jsonObject = JSON.parseObject(pre);
            Object result = AnalysisDesignHelper.themePageRefreshPreviewResult(false, jsonObject.getJSONArray("itemList"), jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"));
            SendToVue(result);
        }
    }

    protected void evSaveModule(final String eventArgs) {

    }

    protected void evSelectImage(final String eventArgs) {
        // The item id is passed as "pkId" together with this form's id. The upload form reports
        // back through CALLBACKIMAGECLOSE, and selectImageReturn then takes the item id from the
        // cached EVENT_SELECTIMAGE arguments.
        Map<String, Object> params = new HashMap<>(16);
        params.put("pkId", JSON.parseObject(eventArgs).get("itemId"));
        params.put("formId", getView().getFormShowParameter().getFormId());

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysisupploadimage");
        param.setStatus(OperationStatus.ADDNEW);
        param.setCloseCallBack(new CloseCallBack(this, CALLBACKIMAGECLOSE));
        param.setCustomParams(params);
        getView().showForm(param);
    }

    protected void evModuleAddItem(final String eventArgs) {

    }

    protected void evDimF7(final String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        // "dimid" takes priority over "id" when it is present: for {id:10, dimid:20} the F7 opens
        // dimension 20, while the map below still stores id 10.
        Long dimensionId = dimJsonObject.getLong("id");
        Long dimId = dimJsonObject.getLong("dimid");
        if (Objects.nonNull(dimId)) {
            dimensionId = dimId;
        }

        // Loads the template map on demand when afterCreateNewData did not cache it.
        if (Objects.isNull(getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            initDimF7();
        }

        Map<String, Set<Long>> templateDimMap
                = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);

        // The map is sized from the template map but filled only from this event. When "dimList"
        // has entries, each one becomes an entry and the single "dim" is ignored; otherwise only
        // "dim" is stored. Numbers are lower-cased to match the lookup in beforeF7Select.
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());

        if (Objects.nonNull(dimListObject) && dimListObject.size() > 0) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }

        // Overwrites the map from initDimF7, so beforeF7Select sees only the dimensions of this
        // click.
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));

        // The callback key CLOSEDCALLBACK_FILTER_VALUE routes the selection to dimMemberReturn
        // through closedCallBack. Registering this plugin as BeforeF7SelectListener makes
        // beforeF7Select apply the dimension filter, and click() opens the selector. The runtime
        // class name is passed, so a subclass instance is named rather than this base class.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(),
                getModel(), getSourceModelId(), dimensionId, CLOSEDCALLBACK_FILTER_VALUE,
                null, false, SingleF7TypeEnum.DM, false,
                getDMModel().getInt("modelType"));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayProp("name");
        f7.addBeforeF7SelectListener(this);
        f7.click();
    }


    protected void evThemeSave(final String eventArgs) {

    }
    /**
     * analysis report
     */
    protected void evMyAnalysis(final String eventArgs) {
        // Does nothing unless both the arguments and their "number" are present.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String myAnaNumber = jsonObject.getString("number");
        if (StringUtil.isEmptyString(myAnaNumber)) {
            return;
        }

        // Looks the analysis report up by the current model and the report number. If there is no
        // match, an error notice is shown and nothing is opened.
        QFilter mqFilter = new QFilter("model", "=", this.getDmModelId());
        QFilter nqFilter = new QFilter("number", "=", myAnaNumber);
        DynamicObject templateDy =
                BusinessDataServiceHelper.loadSingle("far_myanalysis", "id, name, number",
                        new QFilter[]{mqFilter, nqFilter});
        if (Objects.isNull(templateDy)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("关联的分析报告不存在或已删除，请检查数据链接是否正确。",
                            "AbstractAnalysisPlugin_2", "fi-bcm-formplugin", new Object[] {}));
            return;
        }

        long myAnalysisId = templateDy.getLong("id");

        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page id is built from the report id and the form id, so the same report always maps
        // to the same page. That lets the tab branch find and reactivate an existing page instead
        // of opening a second one.
        String pageId = String.valueOf(myAnalysisId) + "far_myanalysisview";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("myAnalysisId", myAnalysisId);
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", getBizAppId());
        customParams.put("dmmodelid", getDMModelId());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_myanalysisview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);
        String openStyle = jsonObject.getString("openStyle");
        // "newWindows" opens the report modally at 1100x800 px from this view; any other value
        // uses a main-page tab.
        if (StringUtils.equals(openStyle, "newWindows")) {
            //set size
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("800px");
            inlineStyleCss.setWidth("1100px");
            formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else {
            if (mainPageView.getView(pageId) == null) {
                //创建新的tab
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            } else {
                //激活已有的tab
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

    }

    protected void evItemlinkage(final String eventArgs, final String eventName) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject eventArgsObj = JSON.parseObject(eventArgs);
        // Reads item.c.config.compLinkage.dimMap and passes it to the calculation through a
        // LINKAGE data handler.
        Map<String, String> availableDims = eventArgsObj.getJSONObject("item")
                .getJSONObject("c").getJSONObject("config").getJSONObject("compLinkage")
                .getObject("dimMap", Map.class);

        JSONObject data = new JSONObject(2);

        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, new AnaLysisDataHandler(MoudleLinkageEnum.LINKAGE, availableDims));
        data.fluentPut("item", itemResult);
        // Unlike the refresh handlers, the result is keyed by the recalculated item's own id
        // instead of the request's primaryKey.
        Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, itemResult.getString("id"));

        JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
        result.put(EVENT_NAME, eventName);
        SendToVue(result);
    }

    protected void evItemDrilling(String eventArgs, final String eventName) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject drilling = jsonObject.getJSONObject("drilling");
        if (Objects.nonNull(drilling)) {
            String type = drilling.getString("type");
            JSONArray path = drilling.getJSONArray("path");
            // Only drilling type "1" is handled. The last entry of drilling.path is the member
            // that was clicked, and it is looked up in the member tree of the model's number.
            if (StringUtils.equals("1", type)) {
                JSONObject member = (JSONObject) path.get(path.size() - 1);
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getDmModelId()), member.getString("dimensionNumber"), member.getString("number"));
                JSONObject data = new JSONObject(2);
                JSONObject item = jsonObject.getJSONObject("item");
                JSONArray pathArray = getDrillingPath(item);

                // Drilling on a leaf member sends the item back unchanged, without recalculating
                // it.
                if (memberByNumber.isLeaf()) { //not have child
                    data.fluentPut("item", item);
                } else {
                    //下钻到当前维度里的下一个成员时，item.c.config.dataDrillingDown.path数组格式为：
                    //   [{维度A:成员},{维度B:成员},……]
                    //   将path数组按照维度对成员分组，若同一对象拥有多个维度成员，则仅保留path中靠后的一项。
                    if (!pathArray.contains(member)) {
                        // The member is added only once. pathArray belongs to the parsed event, so
                        // the arguments are serialized again on the next step, and the calculation
                        // then sees the longer path.
                        pathArray.add(member);
                    }
                    eventArgs = JSONObject.toJSONString(jsonObject);

                    Map<String, String> availableDims = getAvailableDims(pathArray);

                    JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, new AnaLysisDataHandler(MoudleLinkageEnum.DRILLING, availableDims));
                    data.fluentPut("item", itemResult);
                }
                // The result is keyed by the request's primaryKey and tagged with the event name,
                // as in linkage.
                Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
                JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
                result.put(EVENT_NAME, eventName);
                SendToVue(result);
            }

        }
    }

    /**
     * Returns the item's own drilling path at item.c.config.dataDrillingDown.path, which is a
     * separate array from drilling.path in the event.
     */
    private JSONArray getDrillingPath(JSONObject item) {
        return item.getJSONObject("c").getJSONObject("config").getJSONObject("dataDrillingDown").getJSONArray("path");
    }

    private Map<String, String> getAvailableDims(JSONArray pathArray) {
        Map<String, String> availableDims = Maps.newHashMapWithExpectedSize(pathArray.size());
        // Walks the path backwards so the first value seen for a dimension, which is the latest
        // one in the path, wins. [{Entity:E1},{Account:A1},{Entity:E2}] gives Entity=E2 and
        // Account=A1.
        for (int i = pathArray.size() - 1; i >= 0; i--) {
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String dimensionNumber = pathItemObj.getString("dimensionNumber");
            if (!availableDims.containsKey(dimensionNumber)) {
                availableDims.put(dimensionNumber, pathItemObj.getString("number"));
            }
        }
        return availableDims;
    }

    protected void evItemRefreshAndSave(final String eventArgs) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // A null data handler recalculates the item without linkage or drilling dimensions.
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);

        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);
        Object result =
                AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                        jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    protected void evItemRefresh(final String eventArgs) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Plain recalculation with no linkage handler. The result goes back keyed by the request's
        // primaryKey.
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);

        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);

        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));

        SendToVue(result);
    }


    protected void evDatasetView(final String eventArgs) {

    }

    protected void evDatasetFormula(final String eventArgs) {

    }

    protected void SendToVue(Object data) {
        // Every answer to the front end goes through this control's data, so each call replaces
        // what the control last received.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 点击事件时把类型数据放在缓存中
     */
    protected void putCallBackType(CallBackType callBackType, String value) {
        // There is one cache slot per event type, so each new event overwrites the earlier
        // arguments of the same type, and callbacks always see the latest click.
        this.getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 获取事件类型数据
     */
    protected JSONObject getCallBackType(CallBackType callBackType) {
        // Returns null when nothing is cached for that type.
        String data = this.getPageCache().get("KEY_" + callBackType.toString());
        if (!StringUtil.isEmptyString(data)) {
            return JSON.parseObject(data);
        } else {
            return null;
        }
    }

    /**
     * 获取事件类型数据中的primaryKey，没有时返回空串
     */
    protected String getCallBackPrimaryKey(CallBackType callBackType) {
        // Both a missing cache entry and a missing or empty primaryKey give "".
        String result = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtil.isEmptyString(result)) {
                result = "";
            }
        }
        return result;
    }

    /*
     *  Get DM model id
     */
    protected Long getDmModelId() {
        //从当前界面获取DM模型信息
        return getDMModelId();
    }

    protected void initDimF7() {
        // A model id of 0 or less returns before anything is cached, so both page-cache entries
        // stay unset.
        if (getDmModelId() <= 0) {
            return;
        }
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(getDmModelId(), getSourceModelId(), null);

        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());

        // Each key is split on "/": "123/Entity" becomes {"entity":123}. The LinkedHashMap keeps
        // the template map's iteration order.
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }

        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    protected boolean previewCallBack(Object returnData) {
        // Default preview path, not in design mode.
        return previewCallBack(returnData, false);
    }

    protected boolean previewCallBack(Object returnData, boolean isDesignMode) {
        if (Objects.isNull(returnData)) {
            return false;
        }

        //返回的将是一个序列化的对象，需要反序列化回来
        String eventArgs = (String) deSerializedBytes((String) returnData);
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        // Reads itemList, pageConfig, queryConfig, i18n and chapterId from the payload. It returns
        // true once the result is sent, and false only for null input.
        Object result =
                AnalysisDesignHelper.dataPreviewResult(isDesignMode, jsonObject.getJSONArray("itemList"),
                        jsonObject.getJSONObject("pageConfig"), jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"),
                        jsonObject.getLong("chapterId"));

        SendToVue(result);

        return true;
    }

    protected void moduleSaveCallBack() {
        // Reloads the model's module list. The answer is keyed by the primaryKey of the cached
        // EVENT_MODULE_SAVE arguments, or by "" if there is none.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(getDmModelId());
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_MODULE_REFRESH, moduleList,
                getCallBackPrimaryKey(CallBackType.EVENT_MODULE_SAVE));
        SendToVue(result);
    }

    protected void previewWithNoDeSerialized(String eventArgs, boolean isDesignMode) {
        // Takes plain JSON that is not serialized. A null argument sends nothing.
        if (Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");

            // When there is no "itemList", a single "item" is wrapped into a one-element list; if
            // neither exists, an empty list is sent.
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }
            }
            Object result =
                    AnalysisDesignHelper.dataPreviewResult(isDesignMode, itemList, jsonObject.getJSONObject("pageConfig"),
                            jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"),
                            jsonObject.getLong("chapterId"));
            SendToVue(result);
        }
    }

    protected void eventIndividualizedResult(String previewData) {
        if (Objects.isNull(previewData)) {
            return;
        }
        // Builds a parameter preview for one item, taking the primaryKey from the payload itself
        // rather than from the event cache.
        JSONObject jsonObject = JSON.parseObject(previewData);
        JSONObject data = new JSONObject(2);
        JSONObject item = jsonObject.getJSONObject("item");
        data.fluentPut("item", item);
        Object result =
                AnalysisDesignHelper.paramPreviewResult(false, data, jsonObject.getJSONObject("pageConfig"),
                        jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"),
                        jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    protected boolean dimMemberReturn(DynamicObject returnData) {

        if (Objects.isNull(returnData)) {
            return false;
        }

        CallBackType callBackType = CallBackType.EVENT_DIM_F7;
        PropsDataType propsDataType = PropsDataType.DATA_DIM_F7_RESULT;
        // Uses the same choice of event as beforeF7Select, together with the matching result type,
        // so the member goes back to the request that opened the F7.
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            callBackType = CallBackType.EVENT_DIM_PARAM_F7;
            propsDataType = PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            // The dimension number is sent as cached, not lower-cased. It returns false when no
            // arguments are cached for the chosen event.
            String dimKey = jsonObject.getJSONObject("dim").getString("number");
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            memberMap.put("number", returnData.getString("number"));

            JSONObject data = new JSONObject(2);
            data.fluentPut("dimNumber", dimKey);
            data.fluentPut("member", memberMap);
            Object result =
                    AnalysisDesignHelper.getPropsDataResult(propsDataType, data, jsonObject.getString("primaryKey"));
            SendToVue(result);
            return true;
        }

        return false;
    }

    /**
     * Stored for every valid custom event, not only the F7 events. Any later event therefore
     * changes which branch beforeF7Select and dimMemberReturn take.
     */
    private void setCustomF7KeyOperation(String customKey) {
        this.getView().getPageCache().put(KEY_CUSTOM_OPERATION, customKey);
    }

    private String getCustomF7KeyOperation() {
        return this.getView().getPageCache().get(KEY_CUSTOM_OPERATION);
    }

    /**
     * get the image info, and return it to vue;
     */
    protected boolean selectImageReturn(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }

        //返回的将是一个序列化的对象，需要反序列化回来
        Map<String, String> uploaDataMap = (Map<String, String>) deSerializedBytes((String) returnData);
        if (uploaDataMap.isEmpty()) {
            return false;
        }

        //获取iconView组件json字符串以供插入vue
        JSONObject jsonObject = getCallBackType(CallBackType.EVENT_SELECTIMAGE);
        // The item id comes from the cached EVENT_SELECTIMAGE arguments, so the picture goes back
        // to the item that started the upload.
        if (Objects.nonNull(jsonObject)) {
            JSONObject data = new JSONObject(2);
            data.fluentPut("url", uploaDataMap.get("url"));
            data.fluentPut("itemId", jsonObject.getString("itemId"));

            Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_SELECTIMAGE_RESULT, data,
                    getCallBackPrimaryKey(CallBackType.EVENT_SELECTIMAGE));
            SendToVue(result);
        }

        return false;
    }

    /**
     * 用自定义参数中的appId重置表单的appId
     */
    protected void resetAppId() {
        // A missing "appId" custom parameter passes null to setAppId.
        this.getView().getFormShowParameter().setAppId((String) this.getView().getFormShowParameter().getCustomParam("appId"));
    }

    /**
     * The initialization report data is incorrect
     */
    protected void dataError(Throwable ex) {
        // Logs the failure under the localized title, then builds a message from the exception
        // with AnalysisExceptionHelper and sends it through dataError(String).
        String title = ResManager.loadKDString("初始化失败", "AbstractAnalysisPlugin_1", "fi-bcm-formplugin", new Object[] {});
        log.error(title, ex);
        String errorMsg = AnalysisExceptionHelper.buildExceptionMsg(title, ex, 30);
        dataError(errorMsg);
    }

    /**
     * The initialization report data is incorrect
     */
    protected void dataError(String errorMsg) {
        // Sends {error:{msg}} to the front end as a DATA_ERROR result with an empty primaryKey.
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ERROR, data, "");
        SendToVue(result);
    }
}
