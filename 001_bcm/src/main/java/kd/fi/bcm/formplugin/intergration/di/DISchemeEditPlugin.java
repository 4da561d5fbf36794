/*
 * Backs the edit form of an integration scheme record (bcm_isscheme). On open it either loads a
 * stored scheme or starts a new one, and it keeps the scheme id in the page cache, where every
 * later action reads it. The target type and data source type decide which header fields are shown
 * and required. They also decide which columns feed the source-parameter dropdowns, and each
 * change to them rebuilds the parameter grid. Saving runs the validators, then compares the
 * special-mapping switch with the stored value and may ask the user first; the actual write
 * happens in one transaction that also creates dimension mappings and base entities. The confirm
 * and unconfirm buttons switch the scheme's enable flag and write an operation log.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 集成方案编辑插件
 */
public class DISchemeEditPlugin extends AbstractBaseListPlugin implements UploadListener, IOperationLog,
        BeforeF7SelectListener {

    /**
     * Field and control keys of the scheme form; the same strings are used as property names on
     * the bcm_isscheme record, so a key here must match both the form field and the entity
     * property.
     */
    private static final String MODEL = "model";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String VERSIONNUMBER = "versionnumber";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRINGDATE = "expiringdate";
    private static final String ISTARG = "istarg";
    private static final String ISSRC = "issrc";
    private static final String DATASRCTYPE = "datasrctype";
    private static final String SOURCESYS = "sourcesys";
    private static final String SOURCEOBJ = "sourceobj";
    private static final String EXTENDSMODEL = "extendsmodel";
    private static final String EXTENDSTABLE = "extendstable";
    private static final String SERVICEFLOW = "serviceflow";
    private static final String TARGETSYS = "targetsys";
    private static final String TARGETTYPE = "targtype";
    private static final String TARGETOBJ = "targetobj";
    private static final String ISCDATACOPY = "iscdatacopy";
    private static final String ISCDATACOPYTRIGGER = "iscdatacopytrigger";
    private static final String SINGLEMETRIC = "singlemetric";
    private static final String TEXTFIELD = "textfield";
    private static final String IMPORTMODEID = "importmodeid";
    /**
     * 外部数据系统
     */
    private static final String EXTENDDATASYSTEM = "2";
    private static final String ENTRYENTITY = "entryentity";
    private static final String PARAMNAME = "paramname";
    private static final String CANBENULL = "canbenull";
    private static final String ISSYSPRESET = "issyspreset";
    private static final String SRCPARAMNUMBER = "srcparamnumber";
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String FLOWPARAM = "flowparam";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_EXIT = "btn_exit";
    /**
     * Page-cache key for the scheme id as a string; only afterCreateNewData puts it, and every
     * other method parses it with Long.parseLong, so it has to be set before any button or field
     * handler runs.
     */
    private static final String DISCHEME_ID = "discheme_id";
    private static final String NEWLINE = "newline";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    /**
     * Page-cache dirty flag: propertyChanged puts "1", and saveScheme and the confirm callbacks
     * remove it; beforeClosed asks to save only while it is "1".
     */
    private static final String IS_CHANGED = "is_changed";
    private static final String ADD_NEW_CALLBACK = "ADD_NEW_CALLBACK";
    private static final String MODIFY_CALLBACK = "MODIFY_CALLBACK";
    private static final String DELETE_MAPPING = "deletebtn";
    private static final String ACTION_DELETE = "action_delete";
    private static final String CACHE_FLAGE = "CACHE_FLAGE";
    private static final String IS_SPECIAL_MAPPING = "specialmappingable";
    private static final String STARTODEFAULT = "startodefault";

    /**
     * Header properties copied from the stored record into the form by fillMainData and back onto
     * the record by doSaveScheme; a header field missing from this list is neither loaded nor
     * saved.
     */
    private static final String[] mainDataSelector = new String[]{
            MODEL, NUMBER, NAME, TEMPLATECATALOG,
            VERSIONNUMBER, EFFECTIVEDATE, EXPIRINGDATE, ISTARG,
            ISSRC, DATASRCTYPE, SOURCEOBJ, SOURCESYS, TARGETTYPE,
            TARGETSYS, TARGETOBJ, ISCDATACOPY, ISCDATACOPYTRIGGER, SINGLEMETRIC, IMPORTMODEID, EXTENDSMODEL, EXTENDSTABLE,
            SERVICEFLOW, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT
    };
    /**
     * Dotted entry paths so that fillMainData loads the parameter rows in the same loadSingle call
     * as the header fields.
     */
    private static final String[] paramSelector = new String[]{
            ENTRYENTITY + "." + PARAMNAME, ENTRYENTITY + "." + CANBENULL,
            ENTRYENTITY + "." + ISSYSPRESET, ENTRYENTITY + "." + SRCPARAMNUMBER,
            ENTRYENTITY + "." + DEFAULTVALUE, ENTRYENTITY + "." + FLOWPARAM
    };
    /**
     * Parameter-row properties that doSaveScheme copies from each grid row into a new row of the
     * stored entry.
     */
    private static final String[] entryFields = new String[]{
            PARAMNAME, CANBENULL, ISSYSPRESET, SRCPARAMNUMBER, DEFAULTVALUE, FLOWPARAM
    };

    /**
     * Fields required whatever the target and source types are; checkMustInputNotSaveInValidator
     * merges them with the type-dependent list cached under "mustInput".
     */
    private static final String[] mustInput4All = new String[]{
            NUMBER, NAME, EFFECTIVEDATE, TARGETTYPE, DATASRCTYPE, IMPORTMODEID
    };

    /**
     * Localized name of the confirm operation, passed as the operation name to writeLog after
     * checkDimCompletion succeeds.
     */
    public static String operationEnable() {
        return ResManager.loadKDString("确认", "DISchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Localized name of the unconfirm operation, logged by disableDim.
     */
    public static String operationDisable() {
        return ResManager.loadKDString("反确认", "DISchemeEditPlugin_2", "fi-bcm-formplugin",
                new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * 添加按钮监听, 字段的值改变监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks from both toolbars are routed to itemClick, and F7 lookups on the import
        // mode and extension model fields go to beforeF7Select. A click or double-click on the
        // source-parameter cell rebuilds the dropdown items, so the choices reflect the source
        // object or table selected at that moment rather than when the form opened.
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        BasedataEdit importmode = this.getControl(IMPORTMODEID);
        importmode.addBeforeF7SelectListener(this);
        BasedataEdit extendsModelId = this.getControl("extendsmodel");
        extendsModelId.addBeforeF7SelectListener(this);
        EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
        entry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
                    setSrcParamItems();
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
                    setSrcParamItems();
                }
            }
        });


    }


    /**
     * @Description 方案参数源参数下拉项
     */
    private void setSrcParamItems() {
        // Builds one item list and gives it to three combos: source parameter, single metric and
        // text field. For an in-service object, it loads the chosen isc_metadata_schema record and
        // turns each property row into an item (caption prop_label, value prop_name), and it also
        // copies the schema's group into sourcesys. For a current-system table, the items are the
        // table's column names. With any other source type, or no source, the list is empty and
        // the combos lose their options.
        String dataSrcType = (String) this.getModel().getValue("datasrctype");
        List<ComboItem> itemlist = new ArrayList<>();
        if (getModel().getValue("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
            DynamicObject srcObj = (DynamicObject) this.getModel().getValue("sourceobj");
            DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj.getLong("id"),
                    "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
            DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
            prop_entryentity.forEach(p -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(p.getString("prop_label")));
                item.setValue(p.getString("prop_name"));
                itemlist.add(item);
            });
            this.getView().getModel().setValue("sourcesys", src.get("group"));
        } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
            String value = (String) this.getView().getModel().getValue(EXTENDSTABLE);
            // The table counts as present when a table in the route has exactly this name, or this
            // name plus "$0", ignoring case. For example, "t_abc" matches a stored "T_ABC$0". The
            // columns are then read using the name as the user typed it.
            if (StringUtils.isNotEmpty(value) && DB.getTables(BCMConstant.DBROUTE).stream()
                    .anyMatch(e -> e.equalsIgnoreCase(value) || e.equalsIgnoreCase(value + "$0"))) {
                List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, value);
                // Column names are lowercased with Locale.ENGLISH so the result does not depend on
                // the server's default locale; for example, the Turkish locale maps "I" to a
                // dotless i.
                columnNames.forEach(p -> itemlist.add(new ComboItem(new LocaleString(p.toLowerCase(Locale.ENGLISH)),
                        p.toLowerCase(Locale.ENGLISH))));
            }
        }
        ComboEdit srcParamNumber = this.getControl("srcparamnumber");
        srcParamNumber.setComboItems(itemlist);
        ComboEdit singleMetric = this.getControl(SINGLEMETRIC);
        singleMetric.setComboItems(itemlist);
        ComboEdit textField = this.getControl(TEXTFIELD);
        textField.setComboItems(itemlist);


    }

    /**
     * @Description 方案参数：重建分录，默认生成 Entity, Year, Period, Currency 四行
     */
    private void updateSchemeParam() {
        // Rebuilds the parameter grid from scratch, which discards every row the user had.
        // propertyChanged calls it after each change of source object, target type, source type or
        // table, and fillMainData calls it for a stored scheme that has no rows.
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<String> preDatas = Arrays.asList("Entity", "Year", "Period", "Currency");
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, preDatas.size());
        // The entry was just emptied, so the returned indices are 0..3 and line up with preDatas:
        // row 0 gets "Entity" with flow number 1, and row 3 gets "Currency" with flow number 4.
        // "0" in issyspreset marks a row as preset, so the name, nullable and preset columns are
        // locked.
        for (int i : rows) {
            this.getModel().setValue(PARAMNAME, preDatas.get(i), i);
            this.getModel().setValue(CANBENULL, "1", i);
            this.getModel().setValue(ISSYSPRESET, "0", i);
            this.getModel().setValue(SRCPARAMNUMBER, "", i);
            this.getModel().setValue(DEFAULTVALUE, "", i);
            this.getModel().setValue(FLOWPARAM, "" + (i + 1), i);
            this.getView().setEnable(false, i, CANBENULL, PARAMNAME, ISSYSPRESET);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameters decide the mode: a "scheme" id opens a stored scheme, and a
        // "templatecatalog" key starts a new one. With neither, the method returns before caching
        // an id, so later handlers that parse DISCHEME_ID have nothing to read.
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(map.get("scheme"))) {
            // The parameter is cast to Long, so the caller must pass the id as a Long value.
            Long schemeId = (Long) map.get("scheme");
            this.getPageCache().put(DISCHEME_ID, String.valueOf(schemeId));
            fillMainData(schemeId);
            // false keeps the loaded values; the key fields are then locked by setControlEnable
            // because a stored scheme's type and source cannot change here.
            setFieldVisibleAndMustInput(false);
            setControlEnable();
        } else if (map.containsKey(TEMPLATECATALOG)) {
            setNewSchemeFields(map);
            // The defaults set just above are not counted as user edits, so a form closed without
            // changes is not reported as modified.
            this.getModel().setDataChanged(false);
            // The id is generated before anything is saved. doSaveScheme checks whether this id
            // exists to choose between inserting and updating, and every later action uses the
            // same id.
            this.getPageCache().put(DISCHEME_ID, String.valueOf(GlobalIdUtil.genGlobalLongId()));
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
            setFieldVisibleAndMustInput(false);
        } else {
            return;
        }
        setSrcParamItems();
    }

    /**
     * Shows and requires fields according to target type and source type. Target type "2" with a
     * service object requires targetsys, sourceobj, sourcesys and extendsmodel; "2" with a table
     * requires extendsmodel and extendstable. Any other target type always requires singlemetric
     * and also shows textfield, the special-mapping switch and startodefault. With isClearValue
     * true, the controlled fields are emptied first, as after a type change.
     */
    private void setFieldVisibleAndMustInput(boolean isClearValue) {
        String[] needControlFields = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC, TEXTFIELD,
                EXTENDSMODEL, EXTENDSTABLE, IS_SPECIAL_MAPPING, STARTODEFAULT};
        String tarType = (String) this.getModel().getValue(TARGETTYPE);
        String dataSrcType = this.getModel().getValue(DATASRCTYPE) == null ? "" : (String) this.getModel().getValue(DATASRCTYPE);
        String[] mustInput;
        String[] show;
        if (EXTENDDATASYSTEM.equals(tarType)) {
            if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
                mustInput = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL};
                show = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL};
            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
                mustInput = new String[]{EXTENDSMODEL, EXTENDSTABLE};
                show = new String[]{EXTENDSMODEL, EXTENDSTABLE};
            } else {
                mustInput = new String[0];
                show = new String[0];
            }
            // For target type "2", extendsmodel is taken out of the controlled set, so it is never
            // cleared, hidden or unrequired by the steps below; for other target types it stays in
            // the set and is hidden and emptied.
            needControlFields = Arrays.stream(needControlFields).filter(e -> !e.equals(EXTENDSMODEL)).toArray(String[]::new);
        } else {
            if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
                mustInput = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC};
                show = new String[]{TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT};
            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
                mustInput = new String[]{EXTENDSTABLE, SINGLEMETRIC};
                show = new String[]{EXTENDSTABLE, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT};
            } else {
                mustInput = new String[0];
                show = new String[0];
            }
        }
        if (isClearValue) {
            for (String e : needControlFields) {
                this.getModel().setValue(e, null);
            }
        }
        // Hiding every controlled field before showing the chosen subset, and unrequiring before
        // requiring, is needed: in the reverse order the shown or required fields would be
        // switched off again.
        this.getView().setVisible(false, needControlFields);
        this.getView().setVisible(true, show);
        setMustInput(needControlFields, false);
        setMustInput(mustInput, true);
        // When the source type matches neither branch, mustInput and show are empty, so no
        // controlled field is shown or required and an empty list is cached.
        this.getPageCache().put("mustInput", String.join(",", mustInput));
    }

    /**
     * Each key must name a FieldEdit control, because the control is cast before its required flag
     * is set.
     */
    private void setMustInput(String[] fields, boolean mustInput) {
        Arrays.stream(fields).forEach(f -> {
            ((FieldEdit) getControl(f)).setMustInput(mustInput);
        });
    }

    /**
     * The effective date defaults to the model's begin date. istarg and issrc are set to product
     * ids looked up by number, or 0 when a product is not found. doSaveScheme may later replace
     * issrc according to the chosen types.
     */
    private void setNewSchemeFields(Map<String, Object> map) {
        this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
        this.getModel().setValue(TEMPLATECATALOG, map.get(TEMPLATECATALOG));
        // 生效日期默认为模型开始日期
        this.getModel().setValue("effectivedate", EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
        this.getModel().setValue(ISTARG, getProduct(IntegrateProductEnum.NGProduct.getNumber()));
        this.getModel().setValue(ISSRC, getProduct(IntegrateProductEnum.DIProduct.getNumber()));
    }

    /**
     * 将保存的集成方案, 填入数据
     *
     * @param schemeId
     */
    private void fillMainData(Long schemeId) {
        // Header and parameter rows are read in one load, using the joined header and entry field
        // lists.
        DynamicObject schemeDyn = BusinessDataServiceHelper
                .loadSingle(schemeId, "bcm_isscheme", String.join(",", mainDataSelector) + ","
                        + String.join(",", paramSelector));
        Arrays.stream(mainDataSelector)
                .forEach(field -> this.getModel().setValue(field, schemeDyn.get(field)));
        DynamicObjectCollection dynCols = schemeDyn.getDynamicObjectCollection(ENTRYENTITY);
        // A stored scheme that has no parameter rows is shown with the four default rows instead
        // of an empty grid.
        if (dynCols.size() == 0) {
            updateSchemeParam();
            return;
        }

        // The loop writes rows by position 0..size-1 in the stored order, copying every entry
        // field. Only rows whose preset flag is "0" get their name, nullable and preset columns
        // locked.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dynCols.size());
        for (int i = 0; i < dynCols.size(); i++) {
            this.getModel().setValue(PARAMNAME, (dynCols.get(i)).get(PARAMNAME), i);
            this.getModel().setValue(CANBENULL, (dynCols.get(i)).get(CANBENULL), i);
            this.getModel().setValue(ISSYSPRESET, (dynCols.get(i)).get(ISSYSPRESET), i);
            this.getModel().setValue(SRCPARAMNUMBER, (dynCols.get(i)).get(SRCPARAMNUMBER), i);
            this.getModel().setValue(DEFAULTVALUE, (dynCols.get(i)).get(DEFAULTVALUE), i);
            this.getModel().setValue(FLOWPARAM, (dynCols.get(i)).get(FLOWPARAM), i);
            if ("0".equals(dynCols.get(i).getString(ISSYSPRESET))) { // 系统预置
                this.getView().setEnable(false, i, CANBENULL, PARAMNAME, ISSYSPRESET);
            }
        }
    }

    /**
     * Handles the confirm button. It needs the scheme to be stored, since getScheme returns null
     * for an unsaved id. MappingService.checkDim returns a list of messages: a non-empty list
     * blocks confirmation and is shown through its toString form, for example "[msgA, msgB]". An
     * empty list sets enable to true, saves it, and logs the model name and scheme number.
     */
    protected void checkDimCompletion() {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请确认方案基本信息。", "DISchemeEditPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }

        MappingService service = new MappingService(scheme);
        List<String> error = service.checkDim();
        if (error.size() > 0) {
            this.getView().showErrorNotification(error.toString());
        } else {
            scheme.set(ENABLE, true);
            // The scheme is reloaded with only the id, enable, name and number fields so that the
            // save writes back just those; the set before the reload is lost.
            scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
                    "id, " + ENABLE + ",model.name,name,number");
            scheme.set(ENABLE, true);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            String modelName = scheme.getString("model.name");
            String schemeNumber = scheme.getString("number");
            String result = String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,确认成功。", "DISchemeEditPlugin_4",
                    "fi-bcm-formplugin", new Object[0]), modelName, schemeNumber);
            writeLog(operationEnable(), result);
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("确认成功。", "DISchemeEditPlugin_5", "fi-bcm-formplugin",
                            new Object[0]));
        }
    }

    /**
     * 执行反确认操作
     */
    private void disableDim() {
        // Handles the unconfirm button. It refuses while the scheme's status is true. Otherwise it
        // saves enable false and logs the change. For schemes with no extension table it switches
        // the import mode to merge import, and for every scheme it deletes the scheme's clear-data
        // configuration rows.
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请选择方案。", "DISchemeEditPlugin_6", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }

        if (scheme.getBoolean("status")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行反确认。",
                    "DISchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 方案是否使用了扩展表
        boolean isExtendstable = org.apache.commons.lang3.StringUtils.isNotBlank(scheme.getString(EXTENDSTABLE));

        scheme.set(ENABLE, false);
        // The reload reads only id, enable, status, model name, number and name, so the save
        // writes back only those. extendstable is not in that list, which is why isExtendstable
        // had to be taken from the first load before this line.
        scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
                "id, " + ENABLE + ", status,model.name,number,name");
        scheme.set(ENABLE, false);
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        String modelName = scheme.getString("model.name");
        String schemeNumber = scheme.getString("number");
        String result = String.format(
                ResManager.loadKDString("model:%1$s, scheme:%2$s,反确认成功。", "DISchemeEditPlugin_8",
                        "fi-bcm-formplugin", new Object[0]),
                modelName, schemeNumber);
        writeLog(operationDisable(), result);

        // 未使用扩展表的方案
        if (!isExtendstable) {
            // 设置导入模式为 追加导入
            ISImportModeUtil.updateImportMode(Tuple.create(scheme.getLong("id"), scheme.getString("number"), scheme.getString("name")), ISImpModeEnum.MERGEIMPORT);
        }
        // 删除清空数据配置
        DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[]{
                new QFilter("isscheme", "=", scheme.getLong("id"))
        });

        getView().showSuccessNotification(ResManager
                .loadKDString("反确认成功。", "DISchemeEditPlugin_9", "fi-bcm-formplugin",
                        new Object[0]));
    }

    /**
     * Returns false, with a message, when the scheme is not stored or its enable flag is already
     * true; the operation name passed in is put into the 1.5-second tip.
     */
    private boolean checkEnableStatus(String operate) {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        IFormView view = this.getView();
        if (scheme == null) {
            view.showErrorNotification(ResManager
                    .loadKDString("请选择方案。", "DISchemeEditPlugin_6", "fi-bcm-formplugin",
                            new Object[0]));
            return false;
        }

        if (scheme.getBoolean(ENABLE)) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("已确认，不允许执行%s操作。", "DISchemeEditPlugin_10",
                            "fi-bcm-formplugin", new Object[0]), operate), 1500);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the scheme under the cached id exists; otherwise it asks the user to
     * save the scheme before mapping dimensions.
     */
    private boolean beforeDimMappingCheckSaveScheme() {
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        DynamicObject scheme = getScheme(schemeId);
        IFormView view = this.getView();
        if (scheme == null) {
            view.showTipNotification(ResManager.loadKDString("请先保存方案再进行维度映射。", "DISchemeEditPlugin_11",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return Boolean.TRUE;
    }

    /**
     * 根据集成产品的编码，获得对应的集成产品
     *
     * @param name
     * @return
     */
    private Long getProduct(String name) {
        // Looks up an integration product by number and returns its id, or 0 when no product has
        // that number.
        DynamicObject product = QueryServiceHelper.queryOne("bcm_isproduct", "id",
                new QFilter[]{
                        new QFilter("number", "=", name)
                });
        return product == null ? 0L : product.getLong("id");
    }

    /**
     * @Description 执行删除操作前，任意一行时系统预置则不可删除
     * @param args the args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before rows are deleted from the grid, every selected row is checked. If any of them is
        // preset (issyspreset "0"), the whole deletion is cancelled and no row is removed. For
        // example, selecting rows 2 and 5 where row 5 is preset removes neither.
        super.beforeDoOperation(args);
        // 预制行不能删除
        if (args.getSource() instanceof DeleteEntry) {
            EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject dy = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
                if ("0".equals(dy.getString(ISSYSPRESET))) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不可删除。", "DISchemeEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a row is added, its preset column is locked and its flow number is set to one more
        // than the highest in the grid. The maximum also covers the new row's own value. For
        // example, with rows numbered 1 to 4, the new row gets 5.
        super.afterDoOperation(args);
        if (args.getSource() instanceof NewEntry) {
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            this.getView().setEnable(false, selectRow, ISSYSPRESET);
            // 设置流程参数值
            Optional<Integer> flowparam = this.getModel().getEntryEntity(ENTRYENTITY).stream().map(e -> e.getInt(FLOWPARAM)).max(Comparator.comparing(x -> x));
            if (flowparam.isPresent()) {
                this.getModel().setValue(FLOWPARAM, (flowparam.get() + 1), selectRow);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Save, enable and disable are dispatched here; exit, new line and delete-mapping keys do
        // nothing in this method.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                actionSave();
                break;
            case ENABLE:
                checkDimCompletion();
                break;
            case DISABLE:
                disableDim();
                break;
            case BTN_EXIT:
                break;
            case NEWLINE:
                break;
            case DELETE_MAPPING:
                break;
            default:
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // The save key is checked as the add permission when the form was opened for a new record,
        // and as the edit permission otherwise; other keys are checked unchanged.
        if (BTN_SAVE.equals(opkey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                opkey = "btn_add";
            } else {
                opkey = "btn_edit";
            }
        }
        super.checkPerm(opkey);
    }

    @Override
    public String getPermEntity(String entityId) {
        // Permissions are always checked against the scheme list entity, whatever entity id is
        // passed.
        return "di_schemelist";
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts per field, then marks the form dirty. Changes to the source object, target type,
        // data source type and table all end by rebuilding the parameter grid. Target type and
        // source type first re-run visibility with clearing, so values that no longer apply are
        // emptied.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case SOURCEOBJ:
                // Replacing an existing source object, where the old value is non-null and not the
                // same reference as the new one, deletes the scheme's stored base entity list and
                // its dimension mappings; choosing the first source object deletes nothing.
                if (e.getChangeSet()[0].getOldValue() != null
                        && e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
                    Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
                    cleanBaseEntList(schemeId);
                    cleanMapping(schemeId);
                    this.getModel();
                }
                //  方案参数Tab页:源参数编码，下拉值通过集成源对象中的字段清单设置
                setSrcParamItems();
                updateSchemeParam();
                break;
            case TARGETTYPE:
                setFieldVisibleAndMustInput(true);
                //  方案参数Tab页:源参数编码，下拉值通过集成源对象中的字段清单设置
                setSrcParamItems();
                updateSchemeParam();
                break;
            case DATASRCTYPE:
                setFieldVisibleAndMustInput(true);
                updateSchemeParam();
                break;
            case EXTENDSTABLE:
                setSrcParamItems();
                updateSchemeParam();
                break;
            case TEXTFIELD:
            case SINGLEMETRIC:
                // Single metric and text field may not point at the same column. The field the
                // user did not just edit is cleared, so the new choice stays. For example, with
                // single metric "amt", setting text field to "amt" clears single metric.
                if (StringUtils.isNotEmpty((String) getValue(TEXTFIELD)) &&
                        StringUtils.isNotEmpty((String) getValue(SINGLEMETRIC)) &&
                        (getValue(TEXTFIELD)).equals(getValue(SINGLEMETRIC))) {
                    this.getModel().setValue(TEXTFIELD.equals(name) ? SINGLEMETRIC : TEXTFIELD, null);
                    this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。", "DISchemeEditPlugin_12",
                            "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "flowparam":      // 验证序号重复
                Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
                // Grid seq is 1-based while the change set's row index is 0-based, so adding 1
                // excludes the edited row itself. For example, editing row index 2 (seq 3) to 1
                // while seq 1 already holds 1 restores the old value and returns, skipping the
                // dirty flag.
                int rowIndex = e.getChangeSet()[0].getRowIndex() + 1;
                if (this.getModel().getEntryEntity(ENTRYENTITY).stream().filter(a -> a.getInt("seq") != rowIndex).anyMatch(a -> a.getInt(name) == newValue.intValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("流程参数序号不可存在相同值。", "DISchemeEditPlugin_31",
                            "fi-bcm-formplugin", new Object[0]));
                    this.getView().getModel().setValue(name, e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getRowIndex());
                    return;
                }
                break;
            default:
                break;
        }
        // Any other change whose old and new values are not the same reference marks the form
        // dirty for beforeClosed.
        if (e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
            this.getPageCache().put(IS_CHANGED, "1");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing with unsaved edits on a scheme whose stored status is not true is cancelled and
        // replaced by a Yes/No prompt; confirmCallBack with "save_comfirm" then saves or closes.
        super.beforeClosed(e);
        if ("1".equals(this.getPageCache().get(IS_CHANGED)) && !isEnable()) {
            this.getView().showConfirm(ResManager.loadKDString("方案发生了变化，是否进行保存？",
                            "DISchemeEditPlugin_13",
                            "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }
    }

    /**
     * 清除方案的维度映射
     *
     * @param schemeId
     */
    private void cleanMapping(Long schemeId) {
        // Sorts the scheme's mappings by type with getDeleteMappingIds and deletes them in one new
        // transaction through doDeleteMapping.
        Map<String, Set<Long>> ids = getDeleteMappingIds(schemeId);
        Set<Long> deleteIds = new HashSet<>(ids.get("deleteIds"));
        Set<Long> deleteTagIds = new HashSet<>(ids.get("deleteTagIds"));
        Set<Long> deleteSrcIds = new HashSet<>(ids.get("deleteSrcIds"));
        doDeleteMapping(deleteIds, deleteTagIds, deleteSrcIds);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        closedCallBackEvent.getActionId();

    }

    /**
     * 维度映射修改
     *
     * @param row
     */
    protected void openModifyWindow(int row) {
        // Opens the mapping editor in a modal window with MODIFY_CALLBACK. The row's dimmappingid
        // may be the id of a mapping or of one of its target or source entry rows. The query
        // resolves any of these to the owning mapping, and the first key found is opened.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("bcm_isdimmap");
        // 获取到目标维度Id
        Object rowId = this.getModel().getValue("dimmappingid", row);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
                QFilter.of("id = ?", rowId)
                        .or(QFilter.of("isdimmaptargentry.id = ?", rowId))
                        .or(QFilter.of("isdimmapsrcentry.id = ?", rowId))
                        .toArray(), null, -1);
        formShowParameter.setPkId(queryPrimaryKeys.get(0));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(
                new CloseCallBack(this, MODIFY_CALLBACK));
        formShowParameter.setCaption(
                ResManager.loadKDString("维度映射修改", "DISchemeEditPlugin_14", "fi-bcm-formplugin",
                        new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * Loads every dimension mapping of a scheme with its source, target and type fields, ordered
     * by ascending sequence.
     */
    public static DynamicObject[] queryDimMapping(Long schemeId) {
        QFilter[] filters = new QFilter[]{new QFilter("scheme", "=", schemeId)};
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom," +
                        " mappedtype, srcmemname, tagmemname, mappedtype", filters, "sequence asc");
    }

    /**
     * 删除保存的动态实体属性数据
     *
     * @param schemeId
     */
    private void cleanBaseEntList(Long schemeId) {
        // Deletes every base entity list row that belongs to the scheme.
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DeleteServiceHelper.delete("bcm_isbaseentlist",
                new QFilter[]{filter});
    }

    /**
     * 将源对象的属性保存为基础实体数据
     *
     * @param schemeId
     */
    private void setBaseEntData(Long schemeId) {
        // The query returns one flattened row per property of the source schema. Each row becomes
        // one bcm_isbaseentlist record with number prop_name, name prop_label and entity number
        // isc_metadata_schema, and all of them are saved in a single call.
        Long sourceObjId = LongUtil.toLong(this.getModel().getValue("sourceobj_id"));
        DynamicObjectCollection dynamicObjects = getDataProperty(sourceObjId);
        List<DynamicObject> dyList = new ArrayList<>();
        dynamicObjects.forEach(k -> {
            DynamicObject bcmBaseMapParams = BusinessDataServiceHelper
                    .newDynamicObject("bcm_isbaseentlist");
            bcmBaseMapParams.set(NUMBER, k.getString("prop_entryentity.prop_name"));
            bcmBaseMapParams.set(NAME, k.getString("prop_entryentity.prop_label"));
            bcmBaseMapParams.set("scheme", schemeId);
            bcmBaseMapParams.set("entitynumber", "isc_metadata_schema");
            dyList.add(bcmBaseMapParams);
        });

        SaveServiceHelper.save(dyList.toArray(new DynamicObject[]{}));
    }

    /**
     * Loads only the fields the confirm, unconfirm and status checks read, including extendstable
     * for disableDim; returns null when no record has the id.
     */
    private DynamicObject getScheme(Long Id) {
        return BusinessDataServiceHelper
                .loadSingle("bcm_isscheme",
                        "id,sourceobj,enable,issrc,istarg,model,status,extendstable", new QFilter[]{
                                new QFilter("id", "=", Id)
                        });
    }

    private DynamicObjectCollection getDataProperty(Long id) {
        return QueryServiceHelper.query("isc_metadata_schema",
                "prop_entryentity.prop_name,prop_entryentity.prop_label", new QFilter[]{
                        new QFilter("id", "=", id)
                });
    }

    /**
     * 判断方案是否已保存基础实体
     *
     * @param id
     * @return
     */
    private Boolean isSavedBaseEntList(Long id) {
        // Returns whether any base entity list row exists for the scheme.
        return QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[]{
                new QFilter("scheme", "=", id)
        });
    }

    /**
     * 弹窗事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles three dialogs. "save_comfirm": Yes runs the full save, which may stop on a
        // validation message; No drops the dirty flag before closing, so beforeClosed does not
        // prompt again. "specialmapping", shown when the switch is turned off: Yes saves and also
        // deletes the special mapping; No only saves; both clear the table route. Any answer
        // removes the dirty flag, even Cancel, which saves nothing.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                actionSave();
            } else {
                this.getPageCache().remove(IS_CHANGED);
                this.getView().close();
            }
        } else if ("specialmapping".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                saveScheme();
                //删除特殊映射数据
                deleteSpecialMappingData();
                //删除表路由
                clearTableRout();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                saveScheme();
                clearTableRout();
            }
            this.getPageCache().remove(IS_CHANGED);
        } else if ("mapping".equals(callBackId)) {
            // "mapping" is shown when the switch is turned on while table route data exists. Yes
            // saves and clears the route. No sets the switch back to off and drops the dirty flag.
            // Cancel changes nothing.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //开启特殊映射开关并清除表路由
                saveScheme();
                clearTableRout();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().setValue(IS_SPECIAL_MAPPING, 0);
                this.getPageCache().remove(IS_CHANGED);
            }
        }
    }

    /**
     * Clears the scheme's table route only when route data exists for the cached id.
     */
    private void clearTableRout() {
        if (DIIntegrationUtil.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
            DIIntegrationUtil.clearTableRoute(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
            log.info("do clearTableRoute。");
        }
    }

    /**
     * Writes the scheme, locks its key fields, shows a five-second success message and drops the
     * dirty flag; every save path that reaches the database goes through here.
     */
    private void saveScheme() {
        doSaveScheme();
        setControlEnable();
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DISchemeEditPlugin_17", "fi-bcm-formplugin",
                        new Object[0]), 5000);
        this.getPageCache().remove(IS_CHANGED);
    }

    /**
     * 删除方案的特殊映射数据
     */
    private void deleteSpecialMappingData() {
        // Finds the scheme's special-type dimension mapping and deletes its default mapping, the
        // mapping itself and its member mappings, in that order. Only one mapping id is taken from
        // queryOne.
        Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
        QFBuilder qf = new QFBuilder();
        qf.add("scheme", "=", schemeId);
        qf.add("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
        Long mapTypeId = QueryServiceHelper.queryOne("bcm_isdimmap", "id", qf.toArray())
                .getLong("id");

        // 删除集成方案默认映射
        DISchemeUtil.deleteDefMapping(Collections.singleton(mapTypeId));
        // 删除集成方案维度映射
        DeleteServiceHelper.delete("bcm_isdimmap",
                new QFilter("id", "in", mapTypeId).toArray());
        // 删除成员映射
        DISchemeUtil.deleteMemberMap(Collections.singleton(mapTypeId));
    }


    /**
     * Sorts the scheme's mappings into three id sets. Single mappings go to deleteIds as whole
     * mappings. Target-default mappings contribute only the ids of their target entry rows, and
     * source-default mappings the ids of their source entry rows. Mappings of any other type, such
     * as special, are left out.
     */
    private Map<String, Set<Long>> getDeleteMappingIds(Long schemeId) {
        Map<String, Set<Long>> ids = new HashMap<>();
        Set<Long> deleteIds = new HashSet<>();
        Set<Long> deletetagIds = new HashSet<>();
        Set<Long> deletesrcIds = new HashSet<>();
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,mappedtype,isdimmaptargentry,isdimmapsrcentry", new QFilter[]{filter});
        for (DynamicObject dyo : dynamicObjects) {
            String mappedtype = dyo.getString("mappedtype");
            if (DimMappTypeEnum.SINGLE.getCode().equals(mappedtype)) {
                deleteIds.add(dyo.getLong("id"));
            } else if (DimMappTypeEnum.TARGET_DEFAULT.getCode()
                    .equals(mappedtype)) {
                DynamicObjectCollection dynamicObjectTag = (DynamicObjectCollection) dyo.get("isdimmaptargentry");
                for (DynamicObject dynamicObject : dynamicObjectTag) {
                    deletetagIds.add(dynamicObject.getLong("id"));
                }

            } else if (DimMappTypeEnum.SRC_DEFAULT.getCode()
                    .equals(mappedtype)) {
                DynamicObjectCollection dynamicObjectSrc = (DynamicObjectCollection) dyo.get("isdimmapsrcentry");
                for (DynamicObject dynamicObject : dynamicObjectSrc) {
                    deletesrcIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        ids.put("deleteIds", deleteIds);
        ids.put("deleteTagIds", deletetagIds);
        ids.put("deleteSrcIds", deletesrcIds);
        return ids;
    }

    /**
     * Runs in a new transaction. Default entry rows are removed first, because deleteDefMapping
     * adds a mapping's id to deleteIds once its last default row is gone; the whole-mapping
     * deletes then also cover those mappings and their single and group member maps. An inner
     * failure is logged and rolls the transaction back, and errors from opening or closing it are
     * logged. In both cases the caller gets no exception.
     */
    private void doDeleteMapping(Set<Long> deleteIds, Set<Long> deletetagIds,
                                 Set<Long> deletesrcIds) {
        try {
            try (TXHandle th = TX.requiresNew()) {
                try {
                    // 删除集成方案默认映射、维度映射
                    if (deletetagIds.size() > 0) {
                        deleteDefMapping(deleteIds, deletetagIds, "isdimmaptargentry");
                    }
                    if (deletesrcIds.size() > 0) {
                        deleteDefMapping(deleteIds, deletesrcIds, "isdimmapsrcentry");
                    }
                    if (deleteIds.size() > 0) {
                        DeleteServiceHelper.delete("bcm_isdimmap",
                                new QFilter("id", "in", deleteIds).toArray());
                        // 删除转换和成员映射
                        DeleteServiceHelper.delete("bcm_issinglemap",
                                new QFilter("dimmapid", "in", deleteIds).toArray());
                        DeleteServiceHelper.delete("bcm_isgroupmap",
                                new QFilter("dimmapid", "in", deleteIds).toArray());
                    }
                } catch (Exception e) {
                    log.error(String.format("delete mapping inner failed: %s",
                            ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                    th.markRollback();
                }
            }
        } catch (Exception e) {
            log.error(String.format("delete mapping out failed: %s",
                    ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
        }
    }

    /**
     * Localized name of the delete operation, used in mapping-deletion log entries.
     */
    public static String operationDel() {
        return ResManager.loadKDString("删除", "DISchemeEditPlugin_15",
                "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "DISchemeEditPlugin_16", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Builds the log text as "model: <name>, scheme: <number>, " plus the delete name, then
     * appends the localized success word and passes the model id read from the loaded scheme.
     */
    private void writeMappingLog(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper
                .loadSingle("bcm_isscheme", "model.number,model.name,number",
                        new QFilter[]{
                                new QFilter("id", "=", schemeId)
                        });
        String modelName = scheme.getString("model.name");
        String schemeNumber = scheme.getString("number");
        String result =
                "model: " + modelName + ", " + "scheme: " + schemeNumber + ", " + operationDel();
        writeLog(operationDel(), result + getOperationStatusSuccess(), Long.valueOf(scheme.getLong("model.id")));
    }

    /**
     * 删除集成方案默认映射、维度映射
     *
     * @param deleteIds
     * @param deletetagIds
     */
    private void deleteDefMapping(Set<Long> deleteIds, Set<Long> deletetagIds, String entry) {
        // Loads every mapping that owns at least one of the listed entry rows and removes those
        // rows from the named entry. A mapping left with no rows has its id added to the caller's
        // deleteIds set. For example, with target rows {11, 12}, deleting {11} keeps row 12, while
        // deleting {11, 12} empties the entry and queues the mapping for deletion. All loaded
        // mappings are then saved.
        MainEntityType dataEntityType = MetadataServiceHelper
                .getDataEntityType("bcm_isdimmap");

        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
                new QFilter(entry + ".id", "in", deletetagIds).toArray(), null, -1);
        DynamicObject[] loads = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), dataEntityType);
        for (DynamicObject load : loads) {
            // 删除默认
            DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection(entry);
            Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (deletetagIds.contains(next.getLong("id"))) {
                    iterator.remove();
                }
            }
            // 维度映射无默认值删除
            if (dynamicObjectCollection.size() <= 0) {
                deleteIds.add(load.getLong("id"));
            }
        }
        // 默认更新
        SaveServiceHelper.save(loads);

    }

    /**
     * The save button path. A scheme whose stored status is true is not saved. Otherwise the
     * validators run in order and stop at the first one that shows a message. For a stored scheme,
     * the switch on the page is compared with the stored one. Turning it off always asks first;
     * turning it on asks only when table route data exists. For example, stored on and page off
     * opens the "specialmapping" dialog, and saving waits for its answer.
     */
    private void actionSave() {
        if (isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("方案已启用不能保存。", "DISchemeEditPlugin_24", "fi-bcm-formplugin",
                    new Object[0]), 3000);
        } else if (checkMustInputNotSaveInValidator() && validateNumber()
                && validateDate() && validateSchemeParam()) {

            // 已存在的方案需比较特殊映射开关的变化
            if (QueryServiceHelper
                    .exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
                Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);
                Boolean DBFlag = DIIntegrationUtil.getSpecialMappingStatus(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
                Boolean existTableRoute = DIIntegrationUtil.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
                if (!pageFlag && DBFlag) {
                    doConfirm(existTableRoute);
                } else if (!DBFlag && pageFlag && existTableRoute) {
                    doSpecialMapping();
                } else {
                    saveScheme();
                }
            } else {
                saveScheme();
            }
        }
    }

    /**
     * 开启特殊映射开关前的提醒
     */
    private void doSpecialMapping() {
        // Warns that turning on special mapping changes the mapping fields and clears history
        // data; the Yes/No/Cancel answer arrives at confirmCallBack as "mapping".
        String noticeStr = ResManager.loadKDString("开启特殊映射开关将会改变维度映射字段并清除集成方案历史数据。"
                , "DISchemeEditPlugin_37", "fi-bcm-formplugin", new Object[0]);
        String checkStr = ResManager.loadKDString("请选择是否开启特殊映射开关?"
                , "DISchemeEditPlugin_38", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(checkStr, noticeStr, MessageBoxOptions.YesNoCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener("mapping", this));
    }

    /**
     * 关闭特殊映射开关前的提醒
     */
    private void doConfirm(Boolean existTableRoute) {
        // Both branches use the "specialmapping" callback. When route data exists, the dialog also
        // carries the notice that history data will be cleared; otherwise it only asks whether to
        // delete the special and member mappings.
        String noticeStr = ResManager.loadKDString("关闭特殊映射开关将会改变维度映射字段并清除集成方案历史数据。",
                "DISchemeEditPlugin_35", "fi-bcm-formplugin", new Object[]{});
        String checkStr = ResManager.loadKDString("请选择是否删除方案特殊映射及成员映射?",
                "DISchemeEditPlugin_36", "fi-bcm-formplugin", new Object[]{});
        if (existTableRoute) {
            //提示是否删除特殊映射
            this.getView().showConfirm(checkStr, noticeStr, MessageBoxOptions.YesNoCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("specialmapping", this));
        } else {
            String prompt = ResManager.loadKDString("关闭特殊映射开关，是否删除方案的特殊映射及成员映射?",
                    "DISchemeEditPlugin_32", "fi-bcm-formplugin",
                    new Object[0]);
            this.getView().showConfirm(prompt, MessageBoxOptions.YesNoCancel,
                    new ConfirmCallBackListener("specialmapping", this));
        }
    }

    /**
     * 设置方案关键字段不可编辑
     */
    private void setControlEnable() {
        // Locks target type, source object, source type and table, since stored mappings and base
        // entities were built from them.
        this.getView().setEnable(Boolean.FALSE, "targtype", "sourceobj", "datasrctype",
                "extendstable");
    }

    /**
     * 日期的校验
     *
     * @return
     */
    private boolean validateDate() {
        // Fails only when an expiring date is set and the effective date is later; the same day
        // passes because after is strict. The effective date is required earlier, so it is read
        // without a null check.
        Date expiringDate = this.getModel().getValue("expiringdate") == null ? null : (Date) this.getModel().getValue("expiringdate");
        Date effectiveDate = (Date) this.getModel().getValue("effectivedate");
        if (expiringDate != null && effectiveDate.after(expiringDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。",
                    "DISchemeEditPlugin_18", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 编号的校验
     *
     * @return
     */
    private boolean validateNumber() {
        // "^\\w+$" accepts only ASCII letters, digits and underscore, for example "A_1" but not
        // "A-1". The same pattern is reused for the table name.
        String number = (String) this.getModel().getValue(NUMBER);
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            "编码不可包含数字，字母和下划线以外的字符，请修改后重试。",
                            "DISchemeEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        if (StringUtils.isNotEmpty((String) getValue(TEXTFIELD)) &&
                StringUtils.isNotEmpty((String) getValue(SINGLEMETRIC)) &&
                (getValue(TEXTFIELD)).equals(getValue(SINGLEMETRIC))
        ) {
            this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。", "DISchemeEditPlugin_12",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        String extendstable = (String) this.getModel().getValue(EXTENDSTABLE);
        // The table name must also not start with a digit: "tab1" passes and "1tab" fails.
        if (StringUtils.isNotEmpty(extendstable) && (!pattern.matcher(extendstable).matches() || extendstable.matches("^\\d.*"))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据表不可包含数字，字母和下划线以外的字符，不能以数字开头，请修改后重试。", "DISchemeEditPlugin_33",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        String targetType = (String) this.getModel().getValue(TARGETTYPE);
        // For target types other than "2", the table must exist in the route under its own name or
        // with the "$map" suffix.
        if (!"2".equals(targetType) && StringUtils.isNotEmpty(extendstable) &&
                !DB.exitsTable(BCMConstant.DBROUTE, extendstable) && !DB.exitsTable(BCMConstant.DBROUTE, extendstable + "$map")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前数据表不存在。",
                            "DISchemeEditPlugin_34", "fi-bcm-formplugin",
                            new Object[0]), 5000);
            return false;
        }
        // The duplicate check covers other schemes of the same model, excluding this scheme's own
        // id. Numbers are compared ignoring case, so "ABC" clashes with a stored "abc", while
        // names must match exactly.
        QFBuilder qf = new QFBuilder(MODEL,
                "=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id"));
        qf.add("id", "!=", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number,name", qf.toArray());
        if (schemes.stream().anyMatch(scheme -> number.equalsIgnoreCase(scheme.getString(NUMBER)))) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。",
                            "DISchemeEditPlugin_20", "fi-bcm-formplugin",
                            new Object[0]), 5000);
            return false;
        }
        if (schemes.stream().anyMatch(scheme -> scheme.getString(NAME).equals(getValue(NAME).toString()))) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("存在相同名称的方案, 修改名称后重试。",
                            "DISchemeEditPlugin_21", "fi-bcm-formplugin",
                            new Object[0]), 5000);
            return false;
        }
        return true;
    }

    /**
     * 表格必输值校验
     *
     * @return
     */
    private boolean validateSchemeParam() {
        // Reads the single-metric combo's client state; its "st" list holds the items set by
        // setSrcParamItems, with the value first in each item. All three combos get the same list,
        // so these values are also the valid source parameters. When the state has no "st" key,
        // every grid check is skipped.
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> controlMetaState = viewProxy.getControlMetaState(SINGLEMETRIC);
        if (!controlMetaState.containsKey("st")) {
            return true;
        }
        List<List<String>> st = (List<List<String>>) controlMetaState.get("st");
        Set<String> itemLists = st.stream().map(e -> e.get(0)).collect(Collectors.toSet());
        List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<Integer> flowParams = new HashSet<>(16);
        Set<String> names = new HashSet<>(16);
        // Rows are checked in order and the first failure stops the save, naming the row's seq. A
        // row fails with an empty name, a name already seen, canbenull "0" without a default
        // value, or a flow number already seen.
        for (DynamicObject dy : entryentity) {
            if (StringUtils.isEmpty(dy.getString(PARAMNAME))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行参数名称不可为空", "DISchemeEditPlugin_26",
                        "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                return false;
            }
            if (names.contains(dy.getString(PARAMNAME))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行参数名称已重复", "DISchemeEditPlugin_27",
                        "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                return false;
            } else {
                names.add(dy.getString(PARAMNAME));
            }
            if ("0".equals(dy.getString(CANBENULL)) && StringUtils.isEmpty(dy.getString(DEFAULTVALUE))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行默认值不可为空", "DISchemeEditPlugin_25",
                        "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                return false;
            }
            if (flowParams.contains(dy.getInt(FLOWPARAM))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中第%s行流程参数序号已重复", "DISchemeEditPlugin_30",
                        "fi-bcm-formplugin", new Object[0]), dy.get("seq")), 3000);
                return false;
            }
            flowParams.add(dy.getInt(FLOWPARAM));
        }
        // 源参数编码须在下拉项中
        List<String> errorFields = entryentity.stream().map(e -> e.getString(SRCPARAMNUMBER))
                .filter(e -> StringUtils.isNotEmpty(e) && !itemLists.contains(e)).collect(Collectors.toList());
        if (!errorFields.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案参数列表中源字段设置中存在不可用的值：%s", "DISchemeEditPlugin_29",
                    "fi-bcm-formplugin", new Object[0]), String.join(",", errorFields)), 3000);
            return false;
        }
        return true;
    }

    /**
     * 是否已确认状态
     *
     * @return
     */
    private boolean isEnable() {
        // Uses the stored status field, not the enable flag; an unsaved scheme, or one whose
        // record cannot be loaded, counts as not enabled.
        if (QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(this.getPageCache().get(DISCHEME_ID)),
                    "bcm_isscheme", "status");
            if (scheme != null && scheme.getBoolean("status")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 保存方案
     */
    private void doSaveScheme() {
        // Updates the stored record when the cached id exists, and otherwise creates a record and
        // sets its id from the cache.
        boolean newAdd = !QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
        DynamicObject diScheme;
        if (!newAdd) {
            diScheme = BusinessDataServiceHelper
                    .loadSingle(Long.parseLong(this.getPageCache().get(DISCHEME_ID)),
                            "bcm_isscheme");
        } else {
            diScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        }
        diScheme.set("id", this.getPageCache().get(DISCHEME_ID));
        // The route-clearing decision is made before the form values are copied onto the record;
        // after the copy, the stored and form metric and text fields would always be equal.
        boolean isSynClearRouteTable = !newAdd && (ObjectUtils.notEqual(diScheme.get(SINGLEMETRIC), this.getModel().getValue(SINGLEMETRIC))
                || ObjectUtils.notEqual(diScheme.get(TEXTFIELD), this.getModel().getValue(TEXTFIELD)));
        Arrays.stream(mainDataSelector).forEach(f -> diScheme.set(f, this.getModel().getValue(f)));
        // Each save sets the current user as creator and resets status to "0".
        diScheme.set("creator", RequestContext.get().getCurrUserId());
        diScheme.set("status", "0");

        // 集成产品设置
        String tarType = diScheme.getString(TARGETTYPE);
        String dataSrcType = diScheme.getString(DATASRCTYPE);
        String issrcNumber = null;
        // issrc is chosen from the types. A service object uses the DI product, or DIISCEX for
        // target type "2"; a table uses DIMID, or DIMIDEX for "2". When no number is chosen or no
        // product is found, the value copied from the form stays.
        if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
            issrcNumber = EXTENDDATASYSTEM.equals(tarType) ? IntegrateProductEnum.DIISCEXProduct.getNumber() : IntegrateProductEnum.DIProduct.getNumber();
        } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
            issrcNumber = EXTENDDATASYSTEM.equals(tarType) ? IntegrateProductEnum.DIMIDEXProduct.getNumber() : IntegrateProductEnum.DIMIDProduct.getNumber();
        }
        if (StringUtils.isNotEmpty(issrcNumber)) {
            DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id,name,number",
                    new QFilter[]{
                            new QFilter("number", "=", issrcNumber)
                    });
            if (middle != null) {
                diScheme.set("issrc", middle);
            }
        }
        List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> entryEntityList = new ArrayList<>(entryentity.size());
        // Parameter rows are rebuilt from the grid into fresh rows of the stored entry's type, and
        // rows without a name are dropped.
        for (DynamicObject dyn : entryentity) {
            if (ObjectUtils.isEmpty(dyn.get(PARAMNAME))) {
                continue;
            }
            DynamicObject dyo = new DynamicObject(diScheme.getDynamicObjectCollection(ENTRYENTITY).getDynamicObjectType());
            Arrays.stream(entryFields).forEach(f -> dyo.set(f, dyn.get(f)));
            entryEntityList.add(dyo);
        }
        diScheme.set(ENTRYENTITY, entryEntityList);
        Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);
        // The record save, the default mappings, the base entities, the special mappings and the
        // route clearing all run in one transaction. Default mappings are added only while the
        // scheme has no mapping at all, and special mappings only when the switch is on.
        PlatUtil.executeWithTX(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{diScheme});
            if (needAddDimMap(diScheme.getLong("id"))) {
                // 存储默认维度映射
                saveDefDimMap(diScheme.getLong("id"));
            }
            // 创建基础实体
            new DIBaseEntAutoCreateService(diScheme.getLong("id")).excute();
            if (pageFlag) {
                // 存储特殊映射维度映射
                saveAllDimMap(diScheme.getLong("id"));
            }

            // 单度量字段或文本字段变化时清除表路由
            if (isSynClearRouteTable) {
                DIIntegrationUtil.clearTableRoute(diScheme.getLong("id"));
            }
        });
    }


    /**
     * 是否需要保存默认维度映射
     */
    private Boolean needAddDimMap(Long schemeId) {
        // True when no dimension mapping references the scheme yet.
        QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
        return !QueryServiceHelper.exists("bcm_isdimmap", filter.toArray());
    }

    /**
     * 保存默认维度映射
     */
    private void saveDefDimMap(Long schemeId) {
        // Reloads the just-saved scheme with its model and extension fields and passes it to
        // DimMapService.insertDimPerData.
        QFilter qfScheme = new QFilter("id", "=", schemeId);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
                "id, name, number,model.id,extendstable,extendsmodel", qfScheme.toArray());
        DimMapService dimMapService = new DimMapService(schemeDy);
        dimMapService.insertDimPerData();
    }

    /**
     * Same reload as saveDefDimMap, but calls createSpecialDimMap on the service.
     */
    private void saveAllDimMap(Long schemeId) {
        QFilter qfScheme = new QFilter("id", "=", schemeId);
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
                "id, name, number,model.id,extendstable,extendsmodel", qfScheme.toArray());
        DimMapService dimMapService = new DimMapService(schemeDy);
        dimMapService.createSpecialDimMap();
    }

    /**
     * Checks the always-required fields, then the fields cached by setFieldVisibleAndMustInput,
     * keyed by display name. The LinkedHashMap keeps that order and merges keys found in both
     * lists. Multilingual values are turned into strings before the emptiness test. Every empty
     * field gets focus and adds its quoted display name, so two empty fields give one message
     * listing both names joined by "，".
     */
    private boolean checkMustInputNotSaveInValidator() {
        boolean canSave = true;
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        Arrays.stream(mustInput4All).forEach(f -> fieldMap.put(f, ((FieldEdit) getControl(f)).getProperty().getDisplayName().getLocaleValue()));
        String mustInput = this.getPageCache().get("mustInput");
        if (StringUtils.isNotEmpty(mustInput)) {
            String[] inputs = mustInput.split(",");
            Arrays.stream(inputs).forEach(f -> fieldMap.put(f, ((FieldEdit) getControl(f)).getProperty().getDisplayName().getLocaleValue()));
        }
        StringJoiner message = new StringJoiner("，");
        fieldMap.forEach((k, v) -> {
            Object value = this.getModel().getValue(k);
            if (value instanceof OrmLocaleValue) {
                value = value.toString();
            }
            if (ObjectUtils.isEmpty(value)) {
                ((FieldEdit) getControl(k)).setFocus(true);
                message.add("\"" + v + "\"");
            }
        });
        if (message.length() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("%s 等为必填项，不可为空。", "DISchemeEditPlugin_23",
                            "fi-bcm-formplugin",
                            new Object[]{message.toString()}),
                    3000);
            canSave = false;
        }
        return canSave;
    }


    /**
     * F7过滤
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The import mode lookup lists only entries of the current model whose scheme is 0. The
        // extension model lookup lists only entries of the current model. The model is read before
        // the switch, so it must be set for any lookup.
        String key = evt.getProperty().getName();
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        switch (key) {
            case IMPORTMODEID:
                List<QFilter> qfList = new ArrayList<>();
                qfList.add(new QFilter("model", "=", modelId));
                qfList.add(new QFilter("scheme", "=", 0L));
                evt.setCustomQFilters(qfList);
                break;
            case "extendsmodel":
                List<QFilter> qfList1 = new ArrayList<>();
                qfList1.add(new QFilter("model", "=", modelId));
                evt.setCustomQFilters(qfList1);
                break;
            default:
                break;
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The log entity is the name of this form's data entity type.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // The log app id is the app id of the form's show parameter.
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 记录业务日志
     *
     * @param opName
     * @param opDescriotion
     */
    public void writeLog(String opName, String opDescriotion, Long modelId) {
        // Builds the log record from the operation name, description, model id and business entity
        // number, then hands it to the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

}
