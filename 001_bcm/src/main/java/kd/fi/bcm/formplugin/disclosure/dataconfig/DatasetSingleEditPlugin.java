/*
 * Runs the edit dialog for one single-entry dataset: type "1" holds one measure value plus a
 * default, and type "2" holds a multi-value query with group-by, order-by and top.
 * afterCreateNewData fills the source-type choices, then either loads a stored dataset through
 * fillForm or readies empty controls. propertyChanged then cascades source type → source id →
 * extension model or report slice → measure and column-dimension choices, and keeps the combined
 * "details" text in step with the separate fields in both directions. Page-cache keys carry state
 * between requests. Saving runs prepareSave (page to DatasetDto, then valid) and then addDataset
 * or editDataset.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.util.ComponentUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 修改数据集
 */
public class DatasetSingleEditPlugin extends AbstractBaseDMFormPlugin {

    private final static String btn_ok = "btn_ok";
    private final static String ctl_preview = "preview";
    private final static String PREVIEWLABEL = "previewlabel";
    private final static String ctl_guide = "guide";
    private final static String ctl_memberselect = "memberselect";
    /**
     * The one measure value allowed when the "extends" box is unchecked. setValue makes it the
     * only combo choice and locks the field, fillForm maps a stored "money" to it, and valid
     * rejects any other value in that case.
     */
    private final static String MONEY = "FMONEY";

    private final static String FORMULA_DETAILS_PANEL = "formuladetailspanel";
    private final static String ctl_expression = "expression";
    private final static String ctl_defvalue = "defvalue";
    private final static String ctl_groupby = "groupby";
    private final static String ctl_orderby = "orderby";

    private final static String ctl_top = "top";
    private final static String ctl_radioasc = "radioasc";
    private final static String ctl_radiodesc = "radiodesc";

    private final static String COPY_POSTFIX = "_copy";

    /**
     * Page-cache key for a serialized set of extension field numbers. buildExtSelect writes it,
     * and trimExtSelectNumbers reads it to drop measure values typed into the details text that
     * the chosen extension model does not offer.
     */
    private final static String EXTENDS_SELECT_NUMBERS_CACHE = "EXTENDS_SELECT_NUMBERS_CACHE";

    /**
     * PROPERTY_CHANGED marks unsaved edits: every propertyChanged sets it and prepareSave clears
     * it, so preview asks to save first only after a change. CLICK_BTN_OK is set by prepareSave
     * and tells beforeClosed to signal the parent on close.
     */
    private final static String PROPERTY_CHANGED = "propertyChanged";
    private final static String CLICK_BTN_OK = "click_btn_ok";

    /**
     * Callback ids that route confirm and close events back to confirmCallBack and closedCallBack.
     */
    private final static String DATASET_PREVIEW_CONFIRM = "dataset_preview_confirm";
    private final static String DATASET_GUIDE_CLOSE = "dataset_guide_close";
    private final static String SELECT_MEMBER_CLOSE = "select_member_close";

    private final static String PERMCLASS = "permclass";
    private final static String FIDMMODEL = "fidmmodel";
    private final static String DIMNUM = "dimnum";

    private FIDMDimService fidmDimService = new FIDMDimService();
    /**
     * Prefix of a page-cache key. getShortNumberByCache appends the current datasrcid value, so
     * each source model keeps its own dimension-number to short-number map.
     */
    private static final String SHORT_NUMBER_MAP = "short_number_map";
    /**
     * Page-cache key holding the selected column-dimension members as a JSON array. It mirrors the
     * memnum field, is passed to the member selector as its preselection, and is copied into the
     * DTO on save.
     */
    private static final String MEMBER_NUMBER_LIST = "member_number_list";

    /**
     * Set when the user edits defvalue. The next change of "details" then skips copying the
     * default parsed from the text, which would overwrite the user's edit, and the flag is reset.
     */
    private boolean devValueHasChange = false;


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permission-class picker is filtered to the current disclosure model and app, so only
        // classes of that model can be chosen.
        addClickListeners(btn_ok, ctl_preview, ctl_guide, ctl_memberselect);
        BasedataEdit permclass = this.getView().getControl(PERMCLASS);
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case DATASET_GUIDE_CLOSE:
                // The dimension guide returns the rebuilt expression as a string. A null return,
                // for example a dialog closed without confirming, leaves the expression as it was.
                if (evt.getReturnData() != null) {
                    String ex = (String) evt.getReturnData();
                    this.getModel().setValue(ctl_expression, ex);
                }
                break;
            case SELECT_MEMBER_CLOSE:
                setMemberNum(evt.getReturnData());
                break;
        }
    }

    /**
     * Takes the rows returned by the member selector and keeps their member numbers, read from
     * column index 2 of each row. More than five rows are rejected with a tip, and the previous
     * selection is kept. Otherwise the same JSON text goes into the page cache, where it becomes
     * the selector's next preselection, and into memnum, which checkMemberNum tests.
     */
    private void setMemberNum(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        DynamicObjectCollection newdoc = (DynamicObjectCollection) returnData;
        if (newdoc.size() > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("列维成员最多选择5个。", "DatasetSingleEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<String> memberList = newdoc.stream().map(t -> t.getString(2)).collect(Collectors.toList());
        //初始化当前维度成员选中值
        this.getPageCache().put(MEMBER_NUMBER_LIST, SerializationUtils.toJsonString(memberList));
        this.getModel().setValue("memnum", SerializationUtils.toJsonString(memberList));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The caller must pass "1" or "2" as type. Any other value aborts the form before any
        // control is set up.
        String type = (String) this.getFormCustomParam("type");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw new KDBizException(ResManager.loadKDString("数据集类型错误。", "DatasetSingleNewPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        // Type "1" offers three sources. Type "2" also offers the report-slice (COMPONENT) source,
        // whose expression is derived from a slice's cells.
        if (!"2".equals(type)) {
            // 单值取数，去掉切片
            ComboEdit comboEdit = (ComboEdit) this.getControl("datasrctype");
            List<ComboItem> items = new ArrayList<>(16);
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.CURRENT_MODEL.getName()), DataSrcTypeEnum.CURRENT_MODEL.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()), DataSrcTypeEnum.MERGE_MODEL.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()), DataSrcTypeEnum.RPT_MODEL.getType()));
            comboEdit.setComboItems(items);
        } else {
            ComboEdit comboEdit = (ComboEdit) this.getControl("datasrctype");
            List<ComboItem> items = new ArrayList<>(16);
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.CURRENT_MODEL.getName()), DataSrcTypeEnum.CURRENT_MODEL.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()), DataSrcTypeEnum.MERGE_MODEL.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.COMPONENT.getName()), DataSrcTypeEnum.COMPONENT.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()), DataSrcTypeEnum.RPT_MODEL.getType()));
            comboEdit.setComboItems(items);
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In EDIT status the stored dataset is loaded. A copy keeps number editable so a new
        // unique number can be typed and hides preview. A plain edit locks number, because valid
        // checks uniqueness against the dataset's own id.
        if (status != null && status.equals(OperationStatus.EDIT)) {
            //编辑
            fillForm();
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            if (Boolean.TRUE.equals(isCopy)) {
                this.getView().setVisible(false, ctl_preview, PREVIEWLABEL);
            } else {
                this.getView().setEnable(false, "number");
            }
        } else {
            // For a new dataset the disclosure model id comes from the caller and is cached under
            // dmmodelid. Preview stays hidden until the first save gives the dataset an id.
            String fidmmodelId = (String) this.getFormCustomParam("dmmodelid");
            this.getPageCache().put("dmmodelid", fidmmodelId);
            setModelComboEdit();
            setExtendsModelIdVisible();
            buildOrderbySortby();
            buildDetails();
            this.getView().setVisible(false, ctl_preview, PREVIEWLABEL);
        }
        // These steps run for new, edited and copied datasets alike and depend on values that
        // fillForm or the new-data branch has already set.
        showGuide();
        showDetails();

        showPermTip();
        setDimNumVisible();
        // Rebuilds the source-id combo for whatever source type is now set, outside EDIT status.
        // When editing, fillForm has already done this; setDataSrcIdComboEdit resets datasrcid to
        // 0L and refills it through buildComboEdit.
        Object datasrctype = this.getModel().getValue("datasrctype");
        if (datasrctype != null && (status == null || !status.equals(OperationStatus.EDIT))) {
            setDataSrcIdComboEdit(datasrctype.toString());
        }
    }

    /**
     * 加载列维维度
     */
    private void loadDimNum() {
        Object datasrcid = this.getModel().getValue("datasrcid");
        // No valid source model means no dimension lookup is possible, so the combo and the
        // current value are left unchanged.
        if (!LongUtil.isvalidLong(datasrcid)) {
            return;
        }
        String dimValue = (String) this.getModel().getValue("dimnum");
        Long modelId = LongUtil.toLong(datasrcid);
        ComboEdit comboEdit = (ComboEdit) this.getControl("dimnum");
        List<ComboItem> data = new ArrayList<>(16);
        List<String> dims = DatasetExpressionHelper.getExpressionDimList(this.getStringValue(ctl_expression), modelId);

        //只计算用户选择的内容
        String groupBy = (String) this.getModel().getValue(ctl_groupby);
        if (StringUtils.isNotEmpty(groupBy)) {
            String[] split = groupBy.split(",");
            if (split.length > 0) {
                dims = Lists.newArrayList(split);
            }
        }
        // Each map value is split at ";": part 0 becomes the item value compared with dimnum, and
        // part 1 becomes the caption.
        Map<String, String> map = MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId));
        boolean needClear = true;
        for (String dim : dims) {
            String s = map.get(dim);
            if (StringUtils.isBlank(s)) continue;
            String[] split = s.split(";");
            data.add(new ComboItem(new LocaleString(split[1]), split[0]));
            if (Objects.equals(dimValue, split[0])) {
                needClear = false;
            }
        }
        //如果原先的列维值没有在下拉中，则清空
        if (needClear) {
            this.getModel().setValue("dimnum", "");
        }
        comboEdit.setComboItems(data);
    }

    private void showPermTip() {
        // The caller marks a read-only dataset by passing the string "true" as custom parameter
        // "dataset". This only warns on open; checkPerm uses the same test to block the save
        // itself.
        String isReadOnly = (String) this.getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DatasetSingleEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private boolean checkPerm() {
        String isReadOnly = (String) this.getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        }
        return true;
    }

    private void showGuide() {

        long dataSrcId = this.getLongValue("datasrcid");
        String dataSrcType = this.getStringValue("datasrctype");
        if (!LongUtil.isvalidLong(dataSrcId)) {
            return;
        }

        if (checkSameAddress(dataSrcType, dataSrcId)) {
            this.getView().setVisible(true, ctl_guide);
        } else {
            // 集成系统如果不是自研的，还是隐藏维度向导
            this.getView().setVisible(false, ctl_guide);
        }

    }

    private void showDetails() {
        // When showdetails is checked, the panel is opened and the fields matching the dataset
        // type are shown: expression, single value and default for type "1"; expression, multi
        // value, group-by, order-by, top and the sort radios for type "2". For a report-slice
        // source, fillIsComponent then hides the fields that the slice fills in itself.
        Boolean showDetails = (Boolean) this.getModel().getValue("showdetails");
        if (showDetails != null && !Boolean.FALSE.equals(showDetails)) {
            this.getView().setVisible(true, FORMULA_DETAILS_PANEL);

            if ("1".equals(this.getFormCustomParam("type"))) {
                this.getView().setVisible(true, ctl_expression, "singlevalue", ctl_defvalue);
                this.getView().setVisible(false, ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc);
            } else {
                this.getView().setVisible(true, ctl_expression, "mulvalue", ctl_groupby, ctl_orderby, ctl_top, ctl_radioasc, ctl_radiodesc);
                this.getView().setVisible(false, ctl_defvalue);
            }

            String dataSrcType = (String) this.getModel().getValue("datasrctype");
            if (DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
                fillIsComponent(true);
            }

        } else {
            this.getView().setVisible(false, FORMULA_DETAILS_PANEL);
        }
    }

    private void fillForm() {
        // Loads the dataset header (fidm_dataset) and its single entry (fidm_dataset_single) by
        // the dataset_id parameter and copies them onto the page. A missing header or entry stops
        // the form with a data-error exception.
        String id = (String) this.getFormCustomParam("dataset_id");
        long datasetId = Long.parseLong(id);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset", "id,name,number,discmodel.id");
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject entry = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum",
                qFilter.toArray());
        if (dyn == null || entry == null) {
            throw new KDBizException(ResManager.loadKDString("数据错误。", "DatasetSingleNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        String fidmmodelId = dyn.getString("discmodel.id");
        this.getPageCache().put("dmmodelid", fidmmodelId);
        DatasetDto dto = new DatasetDto();
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
        // A copy gets number + "_copy", a postfixed name and no id, so saving it creates a new
        // record. A plain edit keeps id, number and a name that may be multilingual (a Map) or
        // plain text.
        if (Boolean.TRUE.equals(isCopy)) {
            dto.setNumber(dyn.getString("number") + COPY_POSTFIX);
            dto.setName(DatasetServiceHelper.addPostfix(dyn.getLocaleString("name"), COPY_POSTFIX));
        } else {
            dto.setId(dyn.getLong("id"));
            dto.setNumber(dyn.getString("number"));
            Object name = dyn.get("name");
            if (name instanceof Map) {
                dto.setName(LocaleString.fromMap((Map<String, String>) name));
            } else {
                dto.setName(name.toString());
            }
        }
        dto.setDataSrcType(entry.getString("datasrctype"));
        dto.setDataSrcId(entry.getLong("datasrcid"));
        dto.setExtendsModelId(entry.getLong("extendsmodelid"));
        dto.setComponentId(entry.getLong("component.id"));
        dto.setExtendsModelNumber(entry.getString("extendsmodelnumber"));
        dto.setExpression(entry.getString("expression"));
        dto.setValue(entry.getString("value"));
        dto.setDefValue(entry.getString("defvalue"));
        dto.setGroupBy(entry.getString("groupby"));
        dto.setOrderBy(entry.getString("orderby"));
        dto.setAsc(entry.getString("asc"));
        dto.setTop(entry.getInt("top"));

        //column维度
        dto.setDimNum(entry.getString("dimnum"));
        dto.setMemberNum(entry.getString("membernum"));

        // The loaded DTO is cached as JSON. buildComboEdit reads it to reselect the stored
        // datasrcid and extendsmodelid after the combos are rebuilt, and the key being present
        // marks the page as edit rather than new.
        this.getPageCache().put("datasetDto", SerializationUtils.toJsonString(dto));

        IDataModel dataModel = this.getModel();
        dataModel.setValue("number", dto.getNumber());
        dataModel.setValue("name", dto.getName());
        dataModel.setValue(ctl_expression, dto.getExpression());
        dataModel.setValue(ctl_defvalue, dto.getDefValue());
        dataModel.setValue(ctl_groupby, dto.getGroupBy());
        dataModel.setValue(ctl_orderby, dto.getOrderBy());
        dataModel.setValue("asc", dto.getAsc());
        dataModel.setValue("top", dto.getTop());
        dataModel.setValue("details", dto.buildDetails((String) this.getFormCustomParam("type")));

        //数据集授权设置
        fillPermClass(datasetId);

        // The order matters. setDataSrcIdComboEdit resets datasrcid to 0 and rebuilds the source
        // list for the type just set, so the stored datasrcid has to be written after it.
        // "extends" and extendsmodelid are set before setExtendsModelIdVisible so that the
        // extension combo and the measure choices are built for the stored model.
        dataModel.setValue("datasrctype", dto.getDataSrcType());
        setDataSrcIdComboEdit(dto.getDataSrcType());
        dataModel.setValue("datasrcid", dto.getDataSrcId());
        if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
            dataModel.setValue("extends", true);
            dataModel.setValue("extendsmodelid", dto.getExtendsModelId());
        }
        setExtendsModelIdVisible();
        buildOrderbySortby();
        // Without an extension model, a stored lowercase "money" is changed to FMONEY so it
        // matches the only measure item that setValue offers.
        if (!isShowExtends()) {
            // 单值有可能不是money
            String value = entry.getString("value");
            if (value != null && "money".equals(value)) {
                dto.setValue(MONEY);
            }
        }
        dataModel.setValue("1".equals(this.getFormCustomParam("type")) ? "singlevalue" : "mulvalue", dto.getValue());

        dataModel.setValue("dimnum", dto.getDimNum());
        if (StringUtils.isNotEmpty(dto.getMemberNum())) {
            String memberNum = dto.getMemberNum();
            dataModel.setValue("memnum", memberNum);
            this.getPageCache().put(MEMBER_NUMBER_LIST, memberNum);
        }

        // For a report-slice source, extendsmodelid holds the slice id rather than an extension
        // model. initExtendsmodel first fills that combo with the model's slices so the stored
        // component id has a matching item.
        if (DataSrcTypeEnum.COMPONENT.getType().equals(entry.getString("datasrctype"))) {
            initExtendsmodel(dto.getDataSrcId());
            dataModel.setValue("extendsmodelid", dto.getComponentId());
            fillIsComponent(true);
        }

    }

    private void fillPermClass(long datasetId) {
        // The permission-class link is stored apart from the dataset. When none exists the
        // permclass field stays empty.
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", datasetId, getDMModelId(), FIDMMODEL, "");
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // CLICK_BTN_OK is set at the start of prepareSave, before validation, so a save attempt
        // that failed validation still makes the parent receive return data on close.
        if (this.getPageCache().get(CLICK_BTN_OK) != null) {
            this.getView().returnDataToParent("");
        }
    }

    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");

        // Saving first checks the read-only flag, then builds and validates the DTO; any
        // validation failure surfaces as the KDBizException thrown by prepareSave.
        if (btn_ok.equals(key)) {

            //判断数据校验数据集权限
            if (!checkPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DatasetSingleEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            DatasetDto dto = prepareSave();

            // A copy is always inserted as a new dataset, whatever the form status. The parent
            // view gets the success message because this dialog closes straight away.
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                //另存为，直接新增
                DatasetServiceHelper.addDataset(dto, this.getModel());
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DatasetSingleNewPlugin_18", "fi-bcm-formplugin", new Object[0]));
                this.getView().returnDataToParent("");
                this.getView().close();
                return;
            }

            // 用什么模式打开页面，保存方式是不一样的。
            if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.EDIT)) {
                editDataset(dto);
            } else {
                long datasetId = DatasetServiceHelper.addDataset(dto, this.getModel());
                this.getView().setEnable(false, "number");
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setCustomParam("dataset_id", "" + datasetId);
                this.getView().setVisible(true, ctl_preview, PREVIEWLABEL);
                this.getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "fi-bcm-formplugin", new Object[0]));
        } else if (ctl_preview.equals(key)) {
            // 预览，首先需要判断存不存在修改过的内容，如果有，需要提示存储并预览
            String propertyChanged = this.getPageCache().get(PROPERTY_CHANGED);
            if (propertyChanged != null) {
                showConfirmOnPreview();
            } else {
                openPreviewPage();
            }
        } else if (ctl_guide.equals(key)) {
            openGuidePage();
        } else if (ctl_memberselect.equals(key)) {
            openSelectPage();
        }
    }

    /**
     * Passes when no column dimension is chosen. When one is chosen, at least a non-blank memnum
     * is required; for example dimnum set with memnum empty fails.
     */
    private boolean checkMemberNum() {
        String dimNum = this.getStringValue("dimnum");
        if (StringUtils.isBlank(dimNum)) {
            return true;
        }
        String memNum = this.getStringValue("memnum");
        if (StringUtils.isBlank(memNum)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the multi-member selector for the chosen column dimension of the selected source
     * model. It passes the dimension's dseq and membermodel, the model id and the cached selection
     * as preselection. The rows chosen come back through SELECT_MEMBER_CLOSE to setMemberNum. No
     * chosen dimnum means only a tip is shown.
     */
    private void openSelectPage() {

        String dimnum = this.getStringValue("dimnum");
        if (StringUtils.isBlank(dimnum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择列维字段。", "DatasetSingleEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Object datasrcid = this.getModel().getValue("datasrcid");
        Long modelId = LongUtil.toLong(datasrcid);
        DynamicObject dimDy = QueryDimensionServiceHelper.getDimByNumber(dimnum, modelId);
        String dimName = dimDy.getString("name");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multiplememberf7b_per");
        formShowParameter.setCustomParam("dimension", dimDy.getString("dseq"));
        formShowParameter.setCustomParam("IS_VISIBLE_RANGE", Boolean.TRUE);
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId.toString());
        formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", Boolean.TRUE);
        formShowParameter.setCustomParam("dimensionIden", dimDy.getString("membermodel"));
        formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER", this.getPageCache().get(MEMBER_NUMBER_LIST));
        // The loaded caption has one %s, which is filled with the dimension name followed by " -
        // ".
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s成员选择", "MemberPermEditPlugin_13", "fi-bcm-formplugin", new Object[0]), dimName + " - "));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_MEMBER_CLOSE);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_PREVIEW_CONFIRM:
                // On a Yes result the page is saved as in the OK-button path (insert for a copy,
                // update otherwise) and then the preview opens. Any other result leaves the page
                // unsaved and no preview opens.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    DatasetDto dto = prepareSave();

                    if (Objects.equals(Boolean.TRUE, this.getFormCustomParam("isCopy"))) {
                        DatasetServiceHelper.addDataset(dto, this.getModel());
                    } else {
                        editDataset(dto);
                    }

                    openPreviewPage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the unsaved-edit flag and sets the save-attempt flag before building and validating.
     * Both flags stay that way even when valid throws.
     */
    private DatasetDto prepareSave() {
        // 消除警告
        this.getPageCache().remove(PROPERTY_CHANGED);
        this.getPageCache().put(CLICK_BTN_OK, "");

        DatasetDto dto = buildDatasetDtoFromPage();
        valid(dto);
        return dto;
    }

    /**
     * Builds the DTO from the current field values for both save paths. Every value goes through
     * getStringValue, so values are trimmed and line breaks are removed.
     */
    private DatasetDto buildDatasetDtoFromPage() {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(this.getDMModelId());
        dto.setType((String) this.getFormCustomParam("type"));
        dto.setNumber(this.getStringValue("number"));

        //column维度保存, 数据转换在此处进行
        dto.setDimNum(this.getStringValue(DIMNUM));
        // Member numbers are kept only together with a column dimension, so clearing dimnum also
        // drops any member selection on save.
        if (StringUtils.isNotEmpty(dto.getDimNum())) {
            String memberListStr = this.getPageCache().get(MEMBER_NUMBER_LIST);
            if (StringUtils.isNotEmpty(memberListStr)) {
                dto.setMemberNum(memberListStr);
            }
        }

        Object name = this.getModel().getValue("name");
        // A multilingual name with no entries leaves the DTO name null, which valid then rejects
        // as empty.
        if (name instanceof Map) {
            if (!((Map<String, String>) name).isEmpty()) {
                dto.setName(LocaleString.fromMap((Map<String, String>) name));
            }
        } else {
            dto.setName(name.toString());
        }
        dto.setDataSrcType(this.getStringValue("datasrctype"));
        dto.setDataSrcId(this.getLongValue("datasrcid"));
        // extendsmodelid holds two kinds of id. For a report-slice source it is the component id;
        // otherwise it is an extension model id, whose number is looked up in the "extmodel"
        // id-to-number map that cacheExtmodel cached.
        if (LongUtil.isvalidLong(this.getLongValue("extendsmodelid"))) {
            if (DataSrcTypeEnum.COMPONENT.getType().equals(this.getStringValue("datasrctype"))) {
                dto.setComponentId(this.getLongValue("extendsmodelid"));
            } else {
                dto.setExtendsModelId(this.getLongValue("extendsmodelid"));
                Map<String, String> id2number = new HashMap<>(2);
                if (this.getPageCache().get("extmodel") != null) {
                    id2number = (Map<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("extmodel"));
                }
                dto.setExtendsModelNumber(id2number.get(this.getStringValue("extendsmodelid")));
            }

        }
        dto.setExpression(this.getStringValue(ctl_expression));
        dto.setValue(this.getStringValue(Objects.equals("1", this.getFormCustomParam("type")) ? "singlevalue" : "mulvalue"));
        dto.setDefValue(this.getStringValue(ctl_defvalue));
        dto.setGroupBy(this.getStringValue(ctl_groupby));
        dto.setOrderBy(this.getStringValue(ctl_orderby));
        dto.setAsc(this.getStringValue("asc"));
        dto.setTop(this.getIntValue("top"));

        // 范围为2时，记录章节参数
        String scope = (String) this.getFormCustomParam("scope");
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            dto.setScope(scope);
            dto.setChapterId((Long) this.getFormCustomParam("chapterid"));
        } else {
            dto.setScope("1");
        }


        // The value is finally replaced by whatever DatasetDto.value() derives from the fields set
        // above, so the stored measure can differ from the raw combo text.
        dto.setValue(dto.value());
        return dto;
    }

    /**
     * Runs the checks in a fixed order and throws a KDBizException at the first failure, so the
     * user sees one message at a time. Cheap field checks (required fields, length, sign of top,
     * measure rules, column members) come before the checks that query the model, the expression
     * parser and number uniqueness.
     */
    private void valid(DatasetDto dto) {
        String expression = dto.getExpression();
        String type = dto.getType();

        checkNotBlank(dto.getType(), ResManager.loadKDString("“数据集类型”不能为空。", "DatasetSingleNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
        checkNotBlank(dto.getNumber(), ResManager.loadKDString("“数据集编码”不能为空。", "DatasetSingleNewPlugin_5", "fi-bcm-formplugin", new Object[0]));
        //数据集名称校验
        if (dto.getName() == null || StringUtils.isBlank(dto.getName())) {
            throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        if (dto.getNumber().length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“数据集编码”长度不能超过50。", "DatasetSingleNewPlugin_53", "fi-bcm-formplugin", new Object[0]));
        }
        // A name may be plain text or a LocaleString. Its current-locale text is limited to 50
        // characters, and the limit is checked only when that text exists.
        LocaleString name = dto.getName() instanceof String ? new LocaleString((String) dto.getName()) : (LocaleString) dto.getName();
        if (name == null || name.getLocaleValue() == null) {
        }else {
            if (name.getLocaleValue().length() > 50) {
                throw new KDBizException(ResManager.loadKDString("“数据集名称”长度不能超过50。", "DatasetSingleNewPlugin_54", "fi-bcm-formplugin", new Object[0]));
            }
        }
        checkNotBlank(dto.getDataSrcType(), ResManager.loadKDString("“数据来源”不能为空。", "DatasetSingleNewPlugin_7", "fi-bcm-formplugin", new Object[0]));

        if (dto.getDataSrcId() == null || dto.getDataSrcId() == 0) {
            throw new KDBizException(ResManager.loadKDString("“取数来源体系”不能为空。", "DatasetSingleNewPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }

        checkNotBlank(expression, ResManager.loadKDString("“维度组合”不能为空。", "DatasetSingleNewPlugin_9", "fi-bcm-formplugin", new Object[0]));

        if ("1".equals(type)) {
            checkNotBlank(dto.getDefValue(), ResManager.loadKDString("“缺省值”不能为空。", "DatasetSingleNewPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }

        if (dto.getTop() != null && dto.getTop() < 0) {
            throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。", "DatasetSingleNewPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        checkNotBlank(dto.getValue(), ResManager.loadKDString("“度量值”不能为空。", "DatasetSingleNewPlugin_27", "fi-bcm-formplugin", new Object[0]));

        boolean showExtends = isShowExtends();
        // When "extends" is checked an extension model is mandatory. When it is unchecked the
        // measure must be exactly FMONEY, as setValue forces.
        if (showExtends && (dto.getExtendsModelId() == null || dto.getExtendsModelId() == 0L)) {
            throw new KDBizException(ResManager.loadKDString("请选择“拓展模型”。", "DatasetSingleNewPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }

        if (!showExtends && !"FMONEY".equals(dto.getValue())) {
            throw new KDBizException(ResManager.loadKDString("“度量值”必须是FMONEY。", "DatasetSingleNewPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }

        // A single-value dataset takes one measure, so a value such as "a,b" is refused for type
        // "1".
        if ("1".equals(type) && dto.getValue().contains(",")) {
            throw new KDBizException(ResManager.loadKDString("“度量值”只能有一个值。", "DatasetSingleNewPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }

        if (expression.length() > 500) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”长度不能超过500。", "DatasetSingleNewPlugin_20", "fi-bcm-formplugin", new Object[0]));
        }

        if (dto.getValue().length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“度量值”长度不能超过50。", "DatasetSingleNewPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

        if (dto.getGroupBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“分组字段”长度不能超过100。", "DatasetSingleNewPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }

        if (dto.getOrderBy().length() > 100) {
            throw new KDBizException(ResManager.loadKDString("“排序字段”长度不能超过100。", "DatasetSingleNewPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }

        //判断column维度
        if (!checkMemberNum()) {
            throw new KDBizException(ResManager.loadKDString("请选择列维成员。", "DatasetSingleEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        checkSameAddress(dto.getDataSrcType(), dto.getDataSrcId());
        DynamicObject fidmmodel = DMDataReader.getModel(dto.getDiscmodelId());

        String modelsourcetype = fidmmodel.getString("modelsourcetype");
        // Expression errors with error code "tips" are shown as a tip, and the save continues. Any
        // other expression error aborts the save.
        try {
            DatasetExpressionHelper.checkExpression(expression, modelsourcetype, dto.getDiscmodelId(), this.getStringValue("datasrctype"), this.getLongValue("datasrcid"), true, null);
        } catch (KDBizException kdEx) {
            if ("tips".equals(kdEx.getErrorCode().getCode())) {
                this.getView().showTipNotification(kdEx.getMessage());
            } else {
                throw kdEx;
            }
        }

        //检查维度重复，如果重复，报错
        FormulaCheckUtil.checkDimRepeatExpression(expression, null);

        // The group-by and order-by checks return messages that are joined, and any non-empty
        // result aborts the save. checkValidDimsForOrderby can also throw directly.
        String msg = checkValidDimsForGroupby(dto.getGroupBy()) + checkValidDimsForOrderby(dto.getOrderBy());
        if (StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Number uniqueness is checked within the disclosure model and chapter. New datasets and
        // copies pass 0 as the excluded id. A plain edit passes its own id so the dataset's
        // unchanged number does not clash with itself.
        if (status != null && status.equals(OperationStatus.EDIT)) {
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            if (Boolean.TRUE.equals(isCopy)) {
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), 0L, dto.getChapterId());
            } else {
                String datasetId = (String) this.getFormCustomParam("dataset_id");
                DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), Long.parseLong(datasetId), dto.getChapterId());
            }
        } else {
            DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), 0L, dto.getChapterId());
        }
    }

    /**
     * 判断集成数据源和当前示例中的自建数据源是否一样
     */
    private boolean checkSameAddress(String datasrctype, Long datasrcid) {
        if (DataSrcTypeEnum.COMPONENT.getType().equals(datasrctype)
                || DataSrcTypeEnum.CURRENT_MODEL.getType().equals(datasrctype)
                || DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasrctype)) {
            // 报表切片，当前模型，合并模型。这里是相同的，都是主实例
            return true;
        } else if (DataSrcTypeEnum.INTEGRATION_SCHEME.getType().equals(datasrctype)) {
        } else if (DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(datasrctype)) {
            QFilter qf = new QFilter("id", "=", datasrcid);
            DynamicObject isNgModel = BusinessDataServiceHelper.loadSingle("bcm_isngmodel", String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()),
                    new QFilter[]{qf});
            boolean isSelfDataSource = FIDMDimService.checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {
                if ("1".equals(appType) || "2".equals(appType)) {
                    return true;
                } else if ("3".equals(appType)) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 判断分组字段选择的维度是否在选择的维度中，且是否有重复项
     *
     * @param expression 被选择的字段是一个英文的默认用户分隔的字符串（groupby）
     */
    private String checkValidDimsForGroupby(String expression) {
        String[] expressions = expression.split(",");
        Set<String> set = new HashSet<>(8);
        Set<String> items = this.getComboItems("groupby");
        if (items.size() == 0) {
            return "";
        }
        for (String s : expressions) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (!items.contains(s) || set.contains(s)) {
                if (!items.contains(s)) {
                    return String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。", "DatasetSingleNewPlugin_34", "fi-bcm-formplugin", new Object[0]), expression, s);
                } else if (set.contains(s)) {
                    return String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。", "DatasetSingleNewPlugin_35", "fi-bcm-formplugin", new Object[0]), expression, s);
                }
            }

            if (items.contains(s)) {
                set.add(s);
            }
        }
        return "";
    }

    /**
     * 判断排序字段选择的维度是否在分组字段选择的维度中 （基于检查分组字段正确的情况下）
     *
     * @param expression 被选择的字段是一个英文的默认用户分隔的字符串（orderby）
     */
    private String checkValidDimsForOrderby(String expression) {
        String[] expressions = expression.split(",");
        String[] groupbys = this.getStringValue("groupby").split(",");
        Set<String> set = new HashSet<>(8);
        Set<String> items = this.getComboItems("groupby");

        if (items.size() == 0) {
            return "";
        }
        List<String> grouplist = Arrays.stream(groupbys).filter(s1 -> StringUtils.isNotEmpty(s1)).collect(Collectors.toList());
            if (Objects.nonNull(grouplist) && grouplist.size() > 0) {
                for (String g : expressions) {
                    if (StringUtils.isEmpty(g)) {
                        continue;
                    }
                    if (!grouplist.contains(g)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("排序字段%1$s 不在分组字段%2$s中 。", "DatasetSingleNewPlugin_43", "fi-bcm-formplugin", new Object[0]), g, this.getStringValue("groupby")));
                    } else {
                        set.add(g);
                    }
                }
            } else {
                for (String s : expressions) {
                    if (StringUtils.isEmpty(s)) {
                        continue;
                    }
                    if (!items.contains(s) || set.contains(s)) {
                        if (!items.contains(s)) {
                            return String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。", "DatasetSingleNewPlugin_34", "fi-bcm-formplugin", new Object[0]), expression, s);
                        } else if (set.contains(s)) {
                            return String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。", "DatasetSingleNewPlugin_35", "fi-bcm-formplugin", new Object[0]), expression, s);
                        }
                    }
                    if (items.contains(s)) {
                        set.add(s);
                    }
                }
            }

        return "";
    }

    /**
     * Reads the combo's item list from the client view state (map key "st") and collects every
     * string inside each item's list. For groupby the items are built from dimension numbers, so
     * the set can be matched against typed dimensions. State that is not a Map gives an empty set,
     * which makes the callers skip their checks.
     */
    private Set<String> getComboItems(String comboEditKey) {
        Object controlMetaState = this.getClientViewProxy().getControlMetaState(comboEditKey);
        Set<String> valueSet = new HashSet<>();
        if (controlMetaState instanceof Map) {
            Object metaState = ((Map<?, ?>) controlMetaState).get("st");
            ArrayList<Object> viewStateList = (ArrayList<Object>) metaState;
            for (int i = 0; i < viewStateList.size(); i++) {
                Object comboItem = viewStateList.get(i);
                if (comboItem instanceof List) {
                    Iterator iterator = ((List<?>) comboItem).iterator();
                    while (iterator.hasNext()) {
                        Object comboContent = iterator.next();
                        if (comboContent instanceof String) {
                            valueSet.add((String) comboContent);
                        }
                    }
                }
            }
        }
        return valueSet;
    }

    /**
     * 编辑后保存
     */
    private void editDataset(DatasetDto dto) {

        String id = (String) this.getFormCustomParam("dataset_id");

        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset", "id,scope,name,number,modifier,modifytime");
                QFilter qFilter = new QFilter("dataset", "=", Long.valueOf(id));
                DynamicObject entry = BusinessDataServiceHelper.loadSingle("fidm_dataset_single", "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum",
                        qFilter.toArray());
                if (dataSet == null || entry == null) {
                    return;
                }
                dataSet.set("number", dto.getNumber());
                if (dto.getName() != null && !StringUtils.isEmpty(dto.getName().toString())) {
                    dataSet.set("name", dto.getName());
                }
                dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dataSet});
                // PermClass
                PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_dataset", dataSet.getLong("id"), this.getDMModelId(), OperationStatus.EDIT, FIDMMODEL, "");

                entry.set("datasrctype", dto.getDataSrcType());
                entry.set("datasrcid", dto.getDataSrcId());
                entry.set("extendsmodelid", dto.getExtendsModelId());
                entry.set("component", dto.getComponentId());
                entry.set("dimnum", dto.getDimNum());
                entry.set("membernum", dto.getMemberNum());
                // The stored extension model number is kept only with a valid extension model id
                // and is blanked otherwise, so a stale number never stays behind an emptied id.
                if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                    entry.set("extendsmodelnumber", dto.getExtendsModelNumber());
                } else {
                    entry.set("extendsmodelnumber", "");
                }
                entry.set("expression", dto.getExpression());
                entry.set("value", dto.getValue());
                // Type "1" writes only the default value. Type "2" writes group-by and order-by
                // with empty comma parts dropped (for example "A,,B" becomes "A,B"), plus top and
                // sort direction. Fields of the other type keep whatever the entry held before.
                if ("1".equals(dto.getType())) {
                    //缺省值
                    entry.set("defvalue", dto.getDefValue());
                } else {
                    entry.set("groupby", formatMultiSelectStr(dto.getGroupBy()));
                    entry.set("orderby", formatMultiSelectStr(dto.getOrderBy()));
                    entry.set("top", dto.getTop());
                    entry.set("asc", dto.getAsc());
                }
                SaveServiceHelper.save(new DynamicObject[]{entry});
                // 删除已存在的变量后重新添加
                DeleteServiceHelper.delete("fidm_dataset_variable", new QFBuilder("dataset", "=", Long.valueOf(id)).toArray());
                dto.setScope(dataSet.getString("scope"));
                DatasetServiceHelper.addDatasetVar(dto, Long.parseLong(id));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void batchSetVisible(boolean b, String... keys) {
        this.getView().setVisible(b, keys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every property change marks unsaved edits, including changes made by code through
        // setValue, so preview then asks to save first.
        this.getPageCache().put(PROPERTY_CHANGED, "");
        IDataModel dataModel = this.getModel();
        String propertyName = e.getProperty().getName();
        String dataSrcType = (String) dataModel.getValue("datasrctype");

        switch (propertyName) {
            case "datasrctype":

                // A new source type rebuilds the source-id list (datasrcid restarts from 0), the
                // guide visibility, the report-slice layout, and empties extendsmodelid by calling
                // initExtendsmodel with null.
                if (StringUtils.isEmpty(dataSrcType)) {
                    return;
                }
                setDataSrcIdComboEdit(dataSrcType);
                showGuide();
                fillIsComponent(DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType));
                initExtendsmodel(null);
                break;
            case ctl_expression:
            case "singlevalue":
            case "mulvalue":
            case ctl_defvalue:
            case ctl_groupby:
            case ctl_orderby:
            case "top":
                // A cleared default value is put back to "3", so the default field never stays
                // empty.
                if (ctl_defvalue.equals(propertyName)) {
                    // 标识缺省值已经修改
                    devValueHasChange = true;
                    // 缺省值被清空时重置为默认值
                    Object newValue = e.getChangeSet()[0].getNewValue();
                    if (newValue == null || newValue.toString().isEmpty()) {
                        dataModel.setValue("defvalue", "3");
                    }
                }
                // If the edited field already matches its slot in the parsed details text, nothing
                // is rebuilt. Without this check, rebuilding details would loop back through the
                // "details" case.
                if (checktheSame(propertyName)) {
                    return;
                }
                buildOrderbySortby();
                buildDetails();
                loadDimNum();
                break;
            case "details":
                if (checktheSame(propertyName)) {
                    return;
                }
                // The details text is parsed back into its parts: for type "1" [expression,
                // measure, default-value name], for type "2" [expression, measure, groupby,
                // orderby, top]. checktheSame has already thrown when the part count does not fit
                // the type.
                List<String> list = findExpression();
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                String type = (String) this.getFormCustomParam("type");
                if ("1".equals(type)) {
                    dataModel.setValue(ctl_expression, list.get(0));
                    // The measure from the text is applied only with an extension model, and only
                    // the field numbers that model offers are kept. Without one, the measure stays
                    // FMONEY.
                    if (isShowExtends()) {
                        dataModel.setValue("singlevalue", trimExtSelectNumbers(list.get(1)));
                    }
                    if (!devValueHasChange) {
                        dataModel.setValue(ctl_defvalue, DatasetDto.getDefValueByName(list.get(2)));
                    } else {
                        devValueHasChange = false;
                    }
                } else {
                    dataModel.setValue(ctl_expression, list.get(0));
                    if (isShowExtends()) {
                        dataModel.setValue("mulvalue", trimExtSelectNumbers(list.get(1)));
                    }
                    dataModel.setValue(ctl_groupby, list.get(2));
                    dataModel.setValue(ctl_orderby, list.get(3));
                    dataModel.setValue("top", list.get(4));
                    // Group-by and order-by problems in the typed text are shown as an error
                    // notification but not thrown, so the user can keep editing.
                    String msg = checkValidDimsForGroupby(list.get(2)) + checkValidDimsForOrderby(list.get(3));
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showErrorNotification(msg);
                    }
                }
                buildOrderbySortby();
                break;
            case "showdetails":
                showDetails();
                break;
            case "extends":
                setExtendsModelIdVisible();
                setDimNumVisible();
                break;
            case "datasrcid":
                // The column-dimension list is reloaded for the new source before the empty-type
                // check. The expression and member selection are then cleared because they refer
                // to the old model's dimensions.
                loadDimNum();
                if (StringUtils.isEmpty(dataSrcType)) {
                    return;
                }

                // 清空条件和列维成员
                initEmptyValueByKey(ctl_expression, "memnum");
                // For merge, financial-report and integrated data-source types, any extension
                // model is reset to 0 and the extension controls and guide are recomputed for the
                // new source.
                if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                        || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)
                        || DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(dataSrcType)) {
                    getModel().setValue("extendsmodelid", 0);
                    setExtendsModelIdVisible();
                    showGuide();
                }
                initExtendsmodel(getModel().getValue("datasrcid"));
                break;
            case "extendsmodelid":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // For a report-slice source the selected slice id drives buildExpression, which
                // writes the expression derived from the slice.
                if (DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
                    buildExpression(newValue);
                    break;
                }
                // 清空拓展字段选项
                if (newValue == null || newValue.toString().isEmpty()) {
                    buildExtSelect(0);
                    return;
                }
                long extendsModelId = Long.parseLong(newValue.toString());
                if (extendsModelId == 0) {
                    buildExtSelect(0);
                    return;
                }
                // A valid extension model clears the current measure and reloads the measure
                // choices from that model's extension fields. An empty or 0 id stops here without
                // clearing the measure.
                getModel().setValue("1".equals(this.getFormCustomParam("type")) ? "singlevalue" : "mulvalue", "");
                buildExtSelect(extendsModelId);
                break;
            case DIMNUM:
                // A new column dimension invalidates the chosen members, so both the memnum field
                // and the cached selection are cleared.
                initEmptyValueByKey("memnum");
                this.getPageCache().put(MEMBER_NUMBER_LIST, null);
                break;

        }

    }

    private void initEmptyValueByKey(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, "");
        }
    }

    private void fillIsComponent(boolean isComponent) {
        // In report-slice mode the extends box, guide, expression, details and showdetails
        // controls are hidden because the expression is derived from the slice. The shared
        // extendsmodelid combo is captioned as report slice and shown. Otherwise it is captioned
        // as extension model and hidden here.
        batchSetVisible(!isComponent, "extends", ctl_guide, ctl_expression, "details", "showdetails");
        ComboEdit edit = (ComboEdit) this.getControl("extendsmodelid");
        String msg = isComponent ? ResManager.loadKDString("报表切片", "DatasetSingleEditPlugin_2", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("拓展模型", "DatasetSingleEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
        edit.setCaption(new LocaleString(msg));
        edit.setVisible("", isComponent);

    }

    /**
     * Derives the expression from a report slice. Each page dimension becomes "<short>.$Cur". Each
     * dimension met in the selected area's cells lists its members, as "<short>.m" for one member
     * or "<short>.{m1;m2}" for several. For example, page dim P plus members m1 and m2 of
     * dimension Q give "P.$Cur,Q.{m1;m2}". Null, blank or invalid ids are ignored.
     */
    private void buildExpression(Object newValue) {
        if (newValue == null || StringUtil.isEmptyString(newValue.toString()) || !LongUtil.isvalidLong(newValue)) {
            return;
        }
        Long componentId = LongUtil.toLong(newValue);
        DynamicObject component = BusinessDataServiceHelper.loadSingleFromCache(componentId, "bcm_component_info");

        SpreadManager spread = JsonSerializerUtil.toSpreadManager(component.getString("rptdata"));
        String area = component.getString("selectedarea");
        // A slice whose selected area crosses a floating area is refused: a tip is shown and the
        // slice choice is reset to 0.
        if (checkArea(component, spread)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前切片包含浮动区域暂不支持选择", "DatasetSingleEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
            getModel().setValue("extendsmodelid", 0L);
            return;
        }

        String pageDim = component.getString("pagedim");
        List<String> list = JacksonUtils.fromJson(pageDim, List.class);

        StringBuilder sb = new StringBuilder();
        for (String dim : list) {
            String shortNumber = getShortNumber(dim);
            sb.append(shortNumber).append(".$Cur").append(",");
        }

        // The selected area is an Excel-style range such as "B2:D6". Its two ends become points,
        // and every cell between them is scanned for the dimension members attached under
        // KEY_DIM_FLAG.
        String[] split = area.split(":");
        Point pointX = ExcelUtils.pos2Point(split[0]);
        Point pointY = ExcelUtils.pos2Point(split[1]);

        // 弄成维度组合{xx;yyy}拼接起来
        Map<String, Set<String>> dimMap = Maps.newHashMap();
        spread.getBook().getSheet(0).iteratorRangeCells(pointX.y, pointY.y, pointX.x, pointY.x, c -> {
            Object userObject = c.getUserObject("KEY_DIM_FLAG");
            if (userObject instanceof List) {
                List<DimMember> dimMemberList = (List<DimMember>) userObject;
                for (DimMember dimMember : dimMemberList) {
                    dimMap.computeIfAbsent(dimMember.getDimension().getNumber(), k -> Sets.newHashSet()).add(dimMember.getNumber());
                }
            }

        });

        for (Map.Entry<String, Set<String>> entry : dimMap.entrySet()) {
            String shortNumber = getShortNumber(entry.getKey());
            Set<String> value = entry.getValue();

            sb.append(shortNumber).append(".");
            // Members are gathered in sets, so a member repeated across cells appears once. Their
            // order inside braces follows set iteration.
            if (value.size() == 1) {
                value.forEach(sb::append);
                sb.append(",");
            } else {
                sb.append("{");
                value.forEach(t -> sb.append(t).append(";"));
                sb.deleteCharAt(sb.length() - 1);
                sb.append("},");
            }
        }
        // Removes the trailing comma left after the last part.
        sb.deleteCharAt(sb.length() - 1);
        getModel().setValue(ctl_expression, sb.toString());
    }

    /**
     * 是否存在与动态区域交叉的
     */
    private boolean checkArea(DynamicObject component, SpreadManager spread) {
        Iterator<PositionInfo> iterator = spread.getAreaManager().getPostionInfoSet().iterator();
        while (iterator.hasNext()) {
            PositionInfo next = iterator.next();
            String areaRange = next.getAreaRange();
            if (next.isFloatPosition()) {
                List<BasePointInfo> basePoints = next.getBasePoints();
                Set<String> dynaRanges = basePoints.stream().map(o -> o.getDynaRange()).collect(Collectors.toSet());
                // 只要相交就认为存在无法选择
                if (ComponentUtil.isAreaCross(component.getString("selectedarea"), areaRange, dynaRanges)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Short numbers of standard dimensions come from DimTypesEnum. Any other dimension is looked
     * up in the source model's cached map.
     */
    private String getShortNumber(String number) {
        String shortNumber = DimTypesEnum.getShortNumberByNumber(number);
        if (StringUtils.isNotEmpty(shortNumber)) {
            return shortNumber;
        }
        return getShortNumberByCache(number);
    }

    /**
     * On the first call for a model, all its dimensions are queried once and the
     * number-to-short-number map is cached as JSON under a key that includes the datasrcid value.
     * Later calls only parse that JSON. An unknown number gives null.
     */
    private String getShortNumberByCache(String number) {
        Object modelId = getModel().getValue("datasrcid");
        String mapStr = this.getPageCache().get(SHORT_NUMBER_MAP + modelId);
        if (StringUtils.isNotEmpty(mapStr)) {
            return JSONObject.parseObject(mapStr, new TypeReference<Map<String, String>>() {
            }).get(number);
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))});
        Map<String, String> map = Maps.newHashMapWithExpectedSize(dcs.size());
        dcs.forEach(t -> {
            String s = map.put(t.getString("number"), t.getString("shortnumber"));
        });
        this.getPageCache().put(SHORT_NUMBER_MAP + modelId, JSON.toJSONString(map));
        return map.get(number);
    }

    /**
     * Fills the extendsmodelid combo with the report slices (bcm_component_info) of the given
     * model, each captioned by name with its id as value. A null source id instead sets
     * extendsmodelid to 0 and leaves the combo items unchanged.
     */
    private void initExtendsmodel(Object datasrcid) {
        if (Objects.isNull(datasrcid)) {
            this.getModel().setValue("extendsmodelid", 0L);
            return;
        }
        Long modelId = LongUtil.toLong(datasrcid);
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_component_info", "id,name,number", new QFilter[]{new QFilter("model", "=", modelId)});

        ComboEdit comboEdit = (ComboEdit) this.getControl("extendsmodelid");
        List<ComboItem> items = new ArrayList<>(16);
        if (array != null && array.size() > 0) {
            for (DynamicObject dyn : array) {
                items.add(new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id")));
            }
            comboEdit.setComboItems(items);
            return;
        }
        comboEdit.setComboItems(items);

    }

    /**
     * Rebuilds the combined details text from the separate fields. propertyChanged calls it after
     * a field edit, so the text and the fields stay in step.
     */
    private void buildDetails() {
        DatasetDto dto = new DatasetDto();
        dto.setExpression(this.getStringValue(ctl_expression));
        dto.setValue(this.getStringValue(Objects.equals("1", this.getFormCustomParam("type")) ? "singlevalue" : "mulvalue"));
        dto.setDefValue(this.getStringValue(ctl_defvalue));
        dto.setGroupBy(this.getStringValue(ctl_groupby));
        dto.setOrderBy(this.getStringValue(ctl_orderby));
        dto.setTop(this.getIntValue("top"));
        this.getModel().setValue("details", dto.buildDetails((String) this.getFormCustomParam("type")));
    }

    /**
     * Reports whether the page already matches the parsed details text. For "details" it compares
     * every part with its field: three parts for type "1", five for type "2", and any other count
     * throws. For a single field it compares that field with one slot: expression 0, measure 1,
     * defvalue or groupby 2, orderby 3, top 4. defvalue and groupby share slot 2 because type "1"
     * and type "2" lists differ in layout.
     */
    private boolean checktheSame(String key) {
        String currentValue = this.getStringValue(key);
        List<String> list = findExpression();
        if (CollectionUtils.isEmpty(list)) {
            throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "fi-bcm-formplugin", new Object[0]));
        }
        String type = (String) this.getFormCustomParam("type");
        int index = 0;
        if ("details".equals(key)) {
            if ("1".equals(type)) {
                if (list.size() != 3) {
                    throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "fi-bcm-formplugin", new Object[0]));
                }
                if (Objects.equals(list.get(0), this.getStringValue(ctl_expression))
                        && Objects.equals(list.get(1), this.getStringValue("singlevalue"))
                        && Objects.equals((DatasetDto.getDefValueByName(list.get(2))), this.getStringValue(ctl_defvalue))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (list.size() != 5) {
                    throw new KDBizException(ResManager.loadKDString("取数表达式中参数数量与应有数量不符，请检查取数表达式设置。", "DatasetSingleNewPlugin_52", "fi-bcm-formplugin", new Object[0]));
                }
                if (Objects.equals(list.get(0), this.getStringValue(ctl_expression))
                        && Objects.equals(list.get(1), this.getStringValue("mulvalue"))
                        && Objects.equals(list.get(2), this.getStringValue("groupBy"))
                        && Objects.equals(list.get(3), this.getStringValue("orderBy"))
                        && Objects.equals(list.get(4), this.getStringValue("top"))) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        switch (key) {
            case ctl_expression:
                index = 0;
                break;
            case "singlevalue":
            case "mulvalue":
                index = 1;
                break;
            case ctl_defvalue:
                index = 2;
                break;
            case ctl_groupby:
                index = 2;
                break;
            case ctl_orderby:
                index = 3;
                break;
            case "top":
                index = 4;
                break;
        }
        if (Objects.equals(currentValue, list.get(index))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With "extends" checked, the extension-model combo is shown and filled from the source.
     * Unchecked, it is reset to 0 and hidden. setValue then rebuilds the measure choices to match,
     * so the call order keeps the measure field consistent with the extension state.
     */
    private void setExtendsModelIdVisible() {
        ComboEdit comboEdit = (ComboEdit) this.getControl("extendsmodelid");
        if (isShowExtends()) {
            comboEdit.setVisible("", true);
            setExtendsComboEdit();
        } else {
            getModel().setValue("extendsmodelid", 0);
            comboEdit.setVisible("", false);
        }
        setValue();
    }

    /**
     * The column dimension and member selection apply only to type "2" datasets without an
     * extension model. In every other case all three controls are hidden.
     */
    private void setDimNumVisible() {
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIMNUM);
        String type = (String) this.getFormCustomParam("type");
        if (isShowExtends() || Objects.equals("1", type)) {
            comboEdit.setVisible("", false);
            batchSetVisible(false, "memnum", "memberselect");
        } else {
            comboEdit.setVisible("", true);
            batchSetVisible(true, "memnum", "memberselect");
            loadDimNum();
        }
    }

    /**
     * Group-by choices are the dimensions used in the expression, read against the disclosure
     * model. Order-by choices are narrowed to the current group-by parts when there are any. Both
     * current values are then cleaned against their new choices.
     */
    private void buildOrderbySortby() {
        List<String> dims = DatasetExpressionHelper.getExpressionDimList(this.getStringValue(ctl_expression), this.getDMModelId());
        setGroupComboEdit(dims, this.getStringValue(ctl_groupby), ctl_groupby);
        setOrderComboEdit(dims, this.getStringValue(ctl_orderby), this.getStringValue(ctl_groupby), ctl_orderby);
    }

    private boolean isShowExtends() {
        Boolean showExtends = (Boolean) this.getModel().getValue("extends");
        return Boolean.TRUE.equals(showExtends);
    }

    /**
     * With an extension model, the measure choices are loaded from its fields (an empty id counts
     * as 0) and the measure field is enabled. Without one, the measure combo gets the single
     * FMONEY item, is set to it and is locked. In both cases the measure field of the other
     * dataset type is hidden.
     */
    private void setValue() {
        if (isShowExtends()) {
            String s = this.getStringValue("extendsmodelid");
            long extendsModelId = (s != null && !s.isEmpty()) ? Long.parseLong(s) : 0L;
            buildExtSelect(extendsModelId);
            getView().setEnable(true, "1".equals(this.getFormCustomParam("type")) ? "singlevalue" : "mulvalue");
        } else {
            String type = (String) this.getFormCustomParam("type");
            String controlKey;
            if (Objects.equals("1", type)) {
                controlKey = "singlevalue";
                this.getView().setVisible(false, "mulvalue");
            } else {
                controlKey = "mulvalue";
                this.getView().setVisible(false, "singlevalue");
            }
            ComboEdit comboEdit = (ComboEdit) this.getControl(controlKey);

            List<ComboItem> items = new ArrayList<>(4);
            items.add(new ComboItem(new LocaleString(MONEY), MONEY));
            comboEdit.setComboItems(items);
            getModel().setValue(controlKey, MONEY);
            getView().setEnable(false, new String[]{controlKey});
        }
    }

    /**
     * Loads the extension fields of the given model as measure choices, each captioned "number
     * name" with the number as value, and caches the set of numbers for trimExtSelectNumbers. An
     * empty result empties the combo and leaves the cached set as it was. An invalid id returns
     * before anything changes.
     */
    private void buildExtSelect(long extendsModelId) {
        if (!LongUtil.isvalidLong(extendsModelId)) {
            return;
        }

        String type = (String) this.getFormCustomParam("type");
        String controlKey;
        if (Objects.equals("1", type)) {
            controlKey = "singlevalue";
            this.getView().setVisible(false, "mulvalue");
        } else {
            controlKey = "mulvalue";
            this.getView().setVisible(false, "singlevalue");
        }

        long dataSrcId = this.getLongValue("datasrcid");
        String dataSrcType = this.getStringValue("datasrctype");

        ComboEdit comboEdit = (ComboEdit) this.getControl(controlKey);
        List<ComboItem> items = new ArrayList<>(16);
        Map<String, String> extSelects = fidmDimService.getExtendsFields(dataSrcType, dataSrcId, extendsModelId, "");
        if (extSelects != null && !extSelects.isEmpty()) {
            Set<String> extSelectNums = new HashSet<>(extSelects.size());
            for (Map.Entry<String, String> ext : extSelects.entrySet()) {
                items.add(new ComboItem(new LocaleString(ext.getKey() + " " + ext.getValue()), ext.getKey()));
                extSelectNums.add(ext.getKey());
            }

            this.getPageCache().put(EXTENDS_SELECT_NUMBERS_CACHE, toByteSerialized(extSelectNums));
        }

        comboEdit.setComboItems(items);
    }

    /**
     * Keeps only the comma parts that are cached extension field numbers, trimming spaces,
     * dropping repeats and keeping the first-seen order. For example, "a, b,a,z" with cached {a,b}
     * gives "a,b". FMONEY passes through unchanged, and anything else gives "" when no field
     * numbers are cached.
     */
    private String trimExtSelectNumbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }

        if (MONEY.equals(value)) {
            return value;
        }

        String[] array = value.split(",");
        if (array == null || array.length <= 0) {
            return "";
        }

        String cache = this.getPageCache().get(EXTENDS_SELECT_NUMBERS_CACHE);
        if (cache == null || cache.isEmpty()) {
            return "";
        }

        Set<String> extSelectNums = (Set<String>) deSerializedBytes(cache);
        if (extSelectNums == null || extSelectNums.isEmpty()) {
            return "";
        }

        List<String> list = new ArrayList<>(8);
        for (String ele : array) {
            ele = ele.trim();
            if (extSelectNums.contains(ele) && !list.contains(ele)) {
                list.add(ele);
            }
        }

        return list.isEmpty() ? "" : String.join(",", list);
    }

    private List<String> findExpression() {
        String details = this.getStringValue("details");
        return DatasetServiceHelper.findExpressionRegex(details);
    }

    /**
     * Rebuilds the source-id combo for a source type. datasrcid is first reset to 0 so no id from
     * the previous type survives. The type decides the caption, the visibility of the extends box
     * and which list is loaded. setExtendsModelIdVisible runs at the end so the extension and
     * measure controls follow the new state.
     */
    private void setDataSrcIdComboEdit(String dataSrcType) {
        if (StringUtils.isEmpty(dataSrcType)) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit) this.getControl("extends");
        ComboEdit extendsModelIdComboEdit = (ComboEdit) getControl("extendsmodelid");
        ComboEdit dataSrcIdComboEdit = (ComboEdit) getControl("datasrcid");
        DynamicObject dmModel = this.getDMModel();
        this.getModel().setValue("datasrcid", 0L);
        switch (DataSrcTypeEnum.getByType(dataSrcType)) {
            case CURRENT_MODEL:
            case COMPONENT:
                // 非合并类型的披露模型隐藏拓展字段
                if (dmModel != null && !dmModel.getString("modeltype").equals(DisModelTypeEnum.CM.getType())) {
                    fieldEdit.setVisible("", false);
                } else {
                    fieldEdit.setVisible("", true);
                }
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("当前体系", "DatasetSingleNewPlugin_44", "fi-bcm-formplugin", new Object[0])));
                setModelComboEdit();
                break;
            case MERGE_MODEL:
                fieldEdit.setVisible("", true);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("合并体系", "DatasetSingleNewPlugin_11", "fi-bcm-formplugin", new Object[0])));
                setModelComboEdit();
                break;
            case RPT_MODEL:
                fieldEdit.setVisible("", false);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("财务体系", "DatasetSingleNewPlugin_52", "fi-bcm-formplugin", new Object[0])));
                setModelComboEdit();
                break;
            case INTEGRATION_SCHEME:
                // Integration schemes cannot use extension models, so "extends" is forced off as
                // well as hidden.
                getModel().setValue("extends", false);
                fieldEdit.setVisible("", false);
                extendsModelIdComboEdit.setVisible("", false);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("集成方案", "DatasetSingleNewPlugin_12", "fi-bcm-formplugin", new Object[0])));
                // 集成方案不显示拓展和拓展模型
                setSchemeComboEdit();
                break;
            case INTEGRATED_DATA_SOURCE:
                fieldEdit.setVisible("", true);
                extendsModelIdComboEdit.setVisible("", true);
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("集成数据源", "DatasetSingleNewPlugin_13", "fi-bcm-formplugin", new Object[0])));
                setNGModelComboEdit();
                break;
            default:
                break;
        }

        setExtendsModelIdVisible();
    }


    private void setModelComboEdit() {
        // Current-model and report-slice sources offer just the origin source model, preselected.
        // Merge sources offer every other model the user may use in the CM application.
        // Financial-report sources offer every other RPT-permitted model whose reporttype is not
        // the CM index. Without an origin source model the list is left as it was.
        DynamicObject sourceModel = this.getOriginSourceModel();
        if (Objects.isNull(sourceModel)) {
            return;
        }
        String dataSrcType = this.getStringValue("datasrctype");
        if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            collection.add(sourceModel);
            buildComboEdit(collection, "datasrcid", sourceModel.getString("id"), true);
        } else if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)) {
            QFilter qf = new QFilter("id", "!=", sourceModel.getLong("id"));
            QFilter qf2 = MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM);
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber", new QFilter[]{qf, qf2});
            buildComboEdit(array, "datasrcid", null, true);
        } else if (DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
            QFilter qf = new QFilter("id", "!=", sourceModel.getLong("id"));
            QFilter qf2 = MemberPermHelper.getModelPermFilter("id", "report_modelperm_manager", ApplicationTypeEnum.RPT);
            QFilter qf3 = new QFilter("reporttype", "!=", ApplicationTypeEnum.CM.index);
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber", new QFilter[]{qf, qf2, qf3, qf3});
            buildComboEdit(array, "datasrcid", null, true);
        }
    }

    private void setSchemeComboEdit() {
        // Every integration scheme is listed by name, with no filter.
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_isscheme", "id,name,number", new QFilter[0]);
        buildComboEdit(array, "datasrcid", null, false);
    }

    private void setNGModelComboEdit() {
        // Integrated data sources are listed in number order, and each row's name is replaced by
        // its connection tag, which becomes the caption.
        DynamicObjectCollection array = QueryServiceHelper.query("bcm_isngmodel", "id,name,number,connecttag", new QFilter[0], "number");
        if (array != null && array.size() > 0) {
            // 名称显示为连接标识
            for (DynamicObject dyn : array) {
                dyn.set("name", dyn.getString("connecttag"));
            }
        }
        buildComboEdit(array, "datasrcid", null, false);
    }

    /**
     * The tuples hold the extension model number in p1, a caption part in p2 and the id in p3. The
     * id-to-number map is cached before the combo is filled, so buildDatasetDtoFromPage can later
     * find the number for the chosen id. A 0 source id does nothing.
     */
    private void setExtendsComboEdit() {
        Long modelId = this.getLongValue("datasrcid");
        if (modelId == 0) {
            return;
        }
        String dataSrcType = (String) this.getValue("datasrctype");
        List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);
        cacheExtmodel(data);
        buildComboEditForTuple(data, "extendsmodelid");
    }

    private void cacheExtmodel(List<Tuple<String, String, String>> data) {
        Map<String, String> id2number = new HashMap<>(data.size());
        for (Tuple<String, String, String> one : data) {
            id2number.put(one.p3, one.p1);
        }
        this.getPageCache().put("extmodel", SerializationUtils.serializeToBase64(id2number));
    }

    /**
     * Offers the given dimensions, then rewrites the current value without blank parts; for
     * example "A,,B" becomes "A,B". Parts no longer among the choices are kept.
     */
    private void setGroupComboEdit(List<String> dims, String value, String comboEditKey) {
        buildComboEdit(dims, comboEditKey);
        if (StringUtils.isEmpty(value)) {
            return;
        }
        String[] all = value.split(",");
        String newvalue = Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim())).collect(Collectors.joining(","));
        getModel().setValue(comboEditKey, newvalue);
    }

    /**
     * Order-by choices are the non-blank group-by parts when any exist, otherwise all expression
     * dimensions. The current value keeps only parts found in those choices; for example groupby
     * "A,B" with orderby "B,C" leaves "B".
     */
    private void setOrderComboEdit(List<String> dims, String value, String groupby, String comboEditKey) {


        log.debug("groupby" + this.getStringValue(ctl_groupby));
        if (!StringUtils.isEmpty(groupby)) {
            if (!Arrays.stream(groupby.split(",")).allMatch(s -> StringUtils.isEmpty(s) || StringUtils.isEmpty(s.trim()))) {
                String[] scope = groupby.split(",");
                log.debug("scope" + scope);
                dims = Arrays.stream(scope).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim())).collect(Collectors.toList());
                buildComboEdit(dims, comboEditKey);
            } else {
                buildComboEdit(dims, comboEditKey);
            }
        } else {
            buildComboEdit(dims, comboEditKey);
        }


        if (StringUtils.isEmpty(value)) {
            return;
        }


        String[] all = value.split(",");
        List<String> finalDims = dims;
        String newvalue = Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && finalDims.contains(s) && StringUtils.isNotEmpty(s.trim())).collect(Collectors.joining(","));
        getModel().setValue(comboEditKey, newvalue);
    }


    private void buildComboEditForTuple(List<Tuple<String, String, String>> data, String comboEditKey) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboEditKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (data != null && data.size() > 0) {
            for (Tuple<String, String, String> s : data) {
                items.add(new ComboItem(new LocaleString(s.p1 + " " + s.p2), s.p3));
            }
            comboEdit.setComboItems(items);
            return;
        }
        comboEdit.setComboItems(items);
    }

    private void buildComboEdit(List<String> dims, String comboEditKey) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboEditKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (dims != null && dims.size() > 0) {
            for (String dim : dims) {
                items.add(new ComboItem(new LocaleString(dim), dim));
            }
            comboEdit.setComboItems(items);
            return;
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Fills a combo from rows, captioned "shownumber name" or name alone, with the id as value. On
     * a new page (no cached datasetDto) only datasrcid is preselected, with matchId. On a loaded
     * page the stored datasrcid or extendsmodelid is reselected if the list has it. Otherwise
     * matchId is kept, or for datasrcid the first row is used. An empty result just empties the
     * combo.
     */
    private void buildComboEdit(DynamicObjectCollection array, String comboEditKey, String matchId, boolean isShowNumberAndName) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboEditKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (array != null && array.size() > 0) {
            for (DynamicObject dyn : array) {
                if (isShowNumberAndName) {
                    items.add(new ComboItem(new LocaleString(dyn.getString("shownumber") + " " + dyn.getString("name")), dyn.getString("id")));
                } else {
                    items.add(new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id")));
                }
            }
            comboEdit.setComboItems(items);
            // 回填值
            String datasetDto = this.getPageCache().get("datasetDto");
            // 新增的情况下，datasrcid有匹配值时设置默认值
            if (StringUtils.isEmpty(datasetDto)) {
                if ("datasrcid".equals(comboEditKey) && matchId != null && !matchId.isEmpty()) {
                    getModel().setValue(comboEditKey, matchId);
                }
                return;
            }
            DatasetDto dto = SerializationUtils.fromJsonString(datasetDto, DatasetDto.class);
            // Every row is checked, so when several rows match, the last match decides matchId.
            for (DynamicObject arr : array) {
                if ("datasrcid".equals(comboEditKey) && dto.getDataSrcId() != null && dto.getDataSrcId().equals(arr.getLong("id"))) {
                    matchId = "" + dto.getDataSrcId();
                } else if ("extendsmodelid".equals(comboEditKey) && dto.getExtendsModelId() != null && dto.getExtendsModelId().equals(arr.getLong("id"))) {
                    matchId = "" + dto.getExtendsModelId();
                }
            }
            if (StringUtils.isNotEmpty(matchId)) {
                getModel().setValue(comboEditKey, matchId);
            } else {
                // 数据源，拓展模型为空
                if ("datasrcid".equals(comboEditKey)) {
                    getModel().setValue(comboEditKey, array.get(0).getString("id"));
                }
            }
        } else {
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Every field read goes through here: null becomes "", values are trimmed and CR and LF
     * characters are removed, so values pasted over several lines are stored on one line.
     */
    private String getStringValue(String key) {
        Object value = getModel().getValue(key);
        if (value == null) {
            return "";
        }
        return removeSpecialValue(value.toString().trim());
    }

    /**
     * An empty field reads as 0. Non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    private Long getLongValue(String key) {
        String stringValue = getStringValue(key);
        if (StringUtils.isEmpty(stringValue)) {
            return 0L;
        }
        return Long.valueOf(stringValue);
    }

    /**
     * An empty field reads as 0. Non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private Integer getIntValue(String key) {
        String stringValue = getStringValue(key);
        if (StringUtils.isEmpty(stringValue)) {
            return 0;
        }
        return Integer.valueOf(stringValue);
    }

    private void checkNotBlank(String s, String msg) {
        if (StringUtils.isBlank(s)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * Drops empty comma parts, so "A,,B," becomes "A,B". Null or empty input gives "".
     */
    private String formatMultiSelectStr(String by) {
        if (StringUtils.isEmpty(by)) {
            return "";
        }
        List<String> list = new ArrayList<>(8);
        String[] a = by.split(",");
        for (String one : a) {
            if (StringUtils.isNotEmpty(one)) {
                list.add(one);
            }
        }
        return String.join(",", list);
    }


    /**
     * The answer returns to confirmCallBack under DATASET_PREVIEW_CONFIRM.
     */
    private void showConfirmOnPreview() {
        this.getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存并跳转至预览页面？", "DatasetSingleNewPlugin_40", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DATASET_PREVIEW_CONFIRM, this)
        );
    }

    /**
     * Preview needs a saved dataset: no dataset_id, or a form still in ADDNEW status, means
     * nothing opens.
     */
    private void openPreviewPage() {
        String id = (String) this.getFormCustomParam("dataset_id");
        if (id == null) {
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.ADDNEW)) {
            return;
        }
        DatasetServiceHelper.openPreviewPage(this, this.getDMModelId(), Long.parseLong(id));
    }

    /**
     * The expression is checked before the guide opens. A part starting with "$" refers to a
     * variable the guide cannot parse, so the guide stays closed; for example "$X.a,Y.b" fails on
     * its first part.
     */
    private void openGuidePage() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_dim_guide");
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_GUIDE_CLOSE));
        fsp.setCustomParam("modelId", this.getLongValue("datasrcid"));
        fsp.setCustomParam("expression", this.getStringValue(ctl_expression));
        checkExpression(this.getStringValue(ctl_expression));
        this.getView().showForm(fsp);
    }

    private void checkExpression(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        String[] split = expression.split(",");
        for (String s : split) {
            if (s.startsWith("$")) {
                throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Groups rows by dimension short number and builds "S.m" for a single member or "S.{a;b}" for
     * several, joined by commas. Rows missing either the short number or the member number are
     * skipped, and member order inside braces follows the multimap's set iteration.
     */
    private String getDimExpression(DynamicObjectCollection doc) {
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        doc.forEach(s -> {
            if (StringUtils.isNotEmpty(s.getString("dimshortnumber")) && StringUtils.isNotEmpty(s.getString("membernumber"))) {
                dim2MembMap.put(s.getString("dimshortnumber"), s.getString("membernumber"));
            }
        });
        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        List<String> result = new ArrayList<>(dim2members.size());

        dim2members.forEach((key, value) -> {
            StringBuilder sb = new StringBuilder();
            sb.append(key);
            sb.append(".");
            if (value.size() == 1) {
                // 排除外面包{}
                result.add(sb.append(String.join("", value)).toString());
            } else if (value.size() > 1) {
                sb.append("{");
                sb.append(String.join(";", value));
                sb.append("}");
                result.add(sb.toString());
            }
        });
        return String.join(",", result);
    }

    /**
     * 清除输入的所有换行符
     */
    private String removeSpecialValue(String strIn) {
        if (StringUtils.isEmpty(strIn)) {
            return strIn;
        }
        return strIn.replace("\r", "").replace("\n", "");
    }

    /**
     * Returns an empty model sign for this form.
     */
    @Override
    public String getModelSign() {
        return "";
    }
}
