/*
 * Runs the edit form for a disclosure variable, whose value is always stored as a string in the
 * hidden defaultvalue field while the user edits it through one typed control chosen by valuetype.
 * On create or bind, the model id, scope and chapter come from the form's custom parameters into
 * the data model and page cache. Dimensions of the source model fill the disc_dim combo, and their
 * membermodel values are cached as JSON for later lookups. Toolbar save syncs defaultvalue,
 * validates, then saves in a transaction. The page-cache "isNew" flag decides how the
 * duplicate-number check treats a match.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @Description 披露管理-变量-编辑页面插件
 */
public class VariableEditPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener {
    //披露模型
    public static final String disc_model="model";
    //高级按钮组
    public static final String advconap="advconap";
    //变量类型
    public static final String valuetype="valuetype";
    //分录
    public static final String ctl_entryentity="entryentity";
    //是否默认
    public static final String isdefault="isdefault";
    // 模型ID 关键字
    public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
    /**
     * Hidden string holding the variable's value for every type: text and number as entered, a
     * date as yyyy-MM-dd, a dimension member as its id, and an enum as the enum_number of the
     * default entry row.
     */
    public static final String defaultvalue = "defaultvalue";
    //文本（公式）
    public static final String textareavalue = "textareavalue";
    //数值
    public static final String decimalvalue = "decimalvalue";
    //日期
    public static final String datevalue = "datevalue";
    //维度类型
    public static final String dimmembertype = "dimmembertype";
    //维度成员值
    public static final String membervalue = "membervalue";
    //披露维度
    public static final String disc_dim = "disc_dim";
    //用途
    public static final String VAR_SCOP="varscop";

    /**
     * Chapter id only narrows the duplicate-number check when scope is "2"; it comes from the form
     * parameters, defaulting to 0.
     */
    public static final String VAR_CHAPTERID="chapterid";

    /**
     * Page-cache key for a JSON map from dimension id to that dimension's membermodel. initDimInfo
     * writes it, propertyChanged reads it when disc_dim changes, and beforeClosed removes it.
     */
    public static final String KEY_ALL_DIM_ENTITY_MAP = "key_all_dim_entity_map";
    @Override
    public void initialize() {
        super.initialize();
        // Registering membervalue as a custom control makes the form request it through
        // onGetControl, where the member F7 is built.
        getPlugin().getView().addCustomControls(new String[] { "membervalue"  });
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap",advconap);
        // The permission-class F7 is filtered by whatever the page cache holds under KEY_MODEL_ID
        // when listeners are registered; afterCreateNewData and afterBindData are the methods here
        // that write that key.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getPageCache().get("KEY_MODEL_ID"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the membervalue member F7 is affected. The same model filter is set both on the
        // control and as the event's custom filter list.
        if (beforeF7SelectEvent.getSource() instanceof BasedataEditSingleMemberF7
                && "membervalue".equals(((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).getKey())) {
            QFilter qFilter =new QFilter("model", "=",getSourceModelId());
            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The member F7 is rebuilt from the currently selected disc_dim each time the control is
        // requested. With no dimension chosen, the method returns without supplying a control.
        if(e.getKey().equals("membervalue")){
            DynamicObject dmModel = getDMModel();
            String dimId = (String) getValue("disc_dim");
            if (StringUtils.isEmpty(dimId)) {
                return;
            }
            //变量值为维度单成员类型
            String modelType = dmModel.getString("modeltype");
            // The disclosure model's modeltype string is parsed to an int and handed to the F7
            // factory together with the source model id and the chosen dimension id.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(), getModel(), getSourceModelId(), Long.parseLong(dimId), e.getKey(),
                    null, false, SingleF7TypeEnum.DM, false,Integer.parseInt(modelType));
            f7.setDisplayProp("name");
            f7.addBeforeF7SelectListener(this);
            PermissionService instance = PermissionServiceImpl.getInstance(getSourceModelId());

            // The dimension is loaded once, outside the listener; its membermodel becomes the
            // entity name for the permission check during fuzzy search.
            DynamicObject dim = MemberReader.getDimensionDynById(Long.parseLong(dimId));
            f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                @Override
                public void handleData(BasedataFuzzySearchEvent event) {
                    List<Object> queryData = event.getQueryData();
                    if (CollectionUtil.isEmpty(queryData)) {
                        return;
                    }
                    String entityName = "";
                    if (Objects.nonNull(dim)) {
                        entityName = dim.getString("membermodel");
                    }
                    // Each fuzzy-search row is a list with the member id at index 0 and a value at
                    // index 1. Rows whose value is CurrentPeriod or LastPeriod are removed. For
                    // example, rows [1,A], [2,CurrentPeriod], [3,B] with no-permission ids {3} end
                    // as just [1,A].
                    queryData.removeIf(data -> {
                        String value = ((List<?>)data).get(1).toString();
                        return Objects.equals("CurrentPeriod", value) || Objects.equals("LastPeriod", value);
                    });
                    Set<Long> ids = queryData.stream().map(data -> ConvertUtil.convertObjToLong(((List<?>) data).get(0))).collect(Collectors.toSet());
                    Set<Long> noPermIds = instance.matchNoPermMembers(Long.parseLong(dimId), entityName, ids);
                    // filter builds a new list rather than changing the event's list, so it has to
                    // be passed back through setQueryData; the earlier removeIf had changed the
                    // list in place.
                    queryData = queryData.stream().filter(data -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List<?>) data).get(0)))).collect(Collectors.toList());
                    event.setQueryData(queryData);
                }
            });

            e.setControl((BasedataEdit)f7);
        }
    }

    /**
     * 新建时加载数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();

        // Only an ADDNEW open marks the form new; opening an existing record leaves "isNew"
        // absent, so the duplicate check compares ids instead.
        if(OperationStatus.ADDNEW.equals(status)){
            getPageCache().put("isNew","true");
        }
        // The disclosure model id goes into the model field and under two page-cache keys;
        // KEY_MODEL_ID is the one read by the permission-class filter.
        String discModelId = (String)getFormCustomParam(KEY_DISC_MODEL_ID);
        getModel().setValue(disc_model,discModelId);
        getPageCache().put(KEY_DISC_MODEL_ID, discModelId);
        getPageCache().put("KEY_MODEL_ID", discModelId);
        // Scope defaults to "1" when the caller passes none.
        getModel().setValue("scope", getFormCustomParam(VAR_SCOP,"1"));
        getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID,0));
        initControlVisibleByType();
        initDimInfo();
        getView().setVisible(Boolean.FALSE, "permclass");
    }

    private void initDimInfo(){
        DynamicObject dm = getDMModel();
        String entity = "bcm_dimension";
        // EB-type disclosure models take their dimensions from epm_dimension; every other type
        // uses bcm_dimension. Dimensions are loaded for the source model, ordered by dseq.
        if(DisModelTypeEnum.EB.getType().equals(dm.getString("modeltype"))){
            entity = "epm_dimension";
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity,  "id,name,number,shortnumber,membermodel,issysdimension,dseq", new QFBuilder().add("model", "=", getSourceModelId()).toArray(), "dseq");
        Map<String, String> dimMap = new HashMap<>(16);
        ComboEdit comboEdit = (ComboEdit) getControl(disc_dim);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for(DynamicObject dim : dynamicObjects){
            // A blank localized name falls back to the plain name property, so no combo item is
            // shown without text.
            String comboName = dim.getLocaleString("name").getLocaleValue();
            if(comboName == null || StringUtils.isEmpty(comboName.trim())){
                comboName = dim.getString("name");
            }
            // The combo value is the dimension id as a string, which is why disc_dim is read back
            // as a String and used as the key into the cached map.
            comboItems.add(new ComboItem(new LocaleString(comboName),dim.getString("id")));
            dimMap.put(dim.getString("id"),dim.getString("membermodel") );
        }
        comboEdit.setComboItems(comboItems);
        getView().updateView(disc_dim);
        // The id-to-membermodel map is kept in the page cache so a later propertyChanged on
        // disc_dim can fill dimmembertype without querying again.
        getPageCache().put(KEY_ALL_DIM_ENTITY_MAP, SerializationUtils.toJsonString(dimMap));
    }

    @Override
    public void afterBindData(EventObject e) {


        // Repeats the setup of afterCreateNewData, then also spreads the stored defaultvalue into
        // the control for its type.
        super.afterBindData(e);
        String discModelId = (String)getFormCustomParam(KEY_DISC_MODEL_ID);
        getModel().setValue(disc_model,discModelId);
        getPageCache().put(KEY_DISC_MODEL_ID, discModelId);
        getPageCache().put("KEY_MODEL_ID", discModelId);
        getModel().setValue("scope", getFormCustomParam(VAR_SCOP,"1"));
        getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID,0));
        initControlVisibleByType();
        initDimInfo();
        // Filling the typed control from defaultvalue happens during binding, so the dirty flag is
        // reset afterwards and these writes don't count as user edits.
        initDefaultValueByType();
        getView().setVisible(Boolean.FALSE, "permclass");
        // 设置属性变更为false
        getModel().setDataChanged(false);
        //编码是否可以修改
        getView().setEnable(!VariableService.isVariableUsed(getModel().getDataEntity().getLong("id"), "").p1,
                new String[]{"number"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        // btn_save saves and closes the form; btn_addnew saves and keeps it open for another
        // entry.
        switch(key){
            case "btn_save":
                actionSave(false);
                break;
            case "btn_addnew":
                actionSave(true);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Switching the value type clears defaultvalue, so a value from the old type can't be
        // saved under the new one, then shows only the matching control.
        if (valuetype.equals(keyName)){
            getModel().setValue(defaultvalue,"");
            initControlVisibleByType();
        }
        if (VariableEditPlugin.textareavalue.equals(keyName)){
            getModel().setValue(defaultvalue,getValue(keyName));
        }
        if (VariableEditPlugin.decimalvalue.equals(keyName)){
            getModel().setValue(defaultvalue,getValue(keyName));
        }
        // Clearing the date leaves defaultvalue as it was; only a non-null date is written,
        // formatted as yyyy-MM-dd.
        if (VariableEditPlugin.datevalue.equals(keyName)){
            Date value = (Date)getValue(keyName);
            if (value != null){
                getModel().setValue(defaultvalue,DateTimeUtils.format(value,"yyyy-MM-dd"));
            }
        }
        if (VariableEditPlugin.membervalue.equals(keyName)){
            DynamicObject value = (DynamicObject)getValue(keyName);
            if (value != null){
                // The member id is written to defaultvalue inside beginInit/endInit.
                getModel().beginInit();
                getModel().setValue(defaultvalue,value.getString("id"));
                getModel().endInit();
            }
        }
        // Ticking isdefault on an enum row copies that row's enum_number into defaultvalue and
        // unticks every other row, so at most one row stays default. For example, ticking row 1 of
        // three sets rows 0 and 2 to false. Unticking a row changes nothing.
        if (isdefault.equals(keyName)){
            ChangeData changeData = e.getChangeSet()[0];
            EntryGrid entryentity = (EntryGrid)getControl("entryentity");
            if((Boolean)changeData.getNewValue()){
                getModel().beginInit();
                getModel().setValue(defaultvalue,changeData.getDataEntity().getString("enum_number"));
                for(int row = 0; row < entryentity.getEntryData().getDataEntitys().length; row++) {
                    if(changeData.getRowIndex() != row){
                        getModel().setValue(isdefault,false,row);
                    }
                }
                getModel().endInit();
                getView().updateView("entryentity");
            }
        }
        // Choosing a dimension stores its membermodel in dimmembertype; checkDataBeforeSave
        // rejects a dimension-type variable whose dimmembertype is empty.
        if (disc_dim.equals(keyName)){
            String discDimid = (String) getModel().getValue(disc_dim);
            String dimMapStr = getPageCache().get(KEY_ALL_DIM_ENTITY_MAP);
            if (dimMapStr != null && kd.bos.util.StringUtils.isNotEmpty(discDimid)) {
                Map<String,String> dimMap = (Map<String,String>)SerializationUtils.fromJsonString(dimMapStr, Map.class);
                getModel().setValue(dimmembertype, dimMap.get(discDimid));
            }
        }
    }

    /**
     * Rebuilds defaultvalue from the control of the current type right before validation, using
     * the same formats as propertyChanged. A null date or member leaves the previous value. For
     * ENUM, any row marked default with a non-empty enum_number supplies the value.
     */
    private void setDefaultValeBeforeSave(){
        String valuetype = (String)getValue(VariableEditPlugin.valuetype);
        if(DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)){
            getModel().setValue(defaultvalue,getValue(VariableEditPlugin.textareavalue));
        }else if(DmVariableTypeEnum.NUM.getIndex().equals(valuetype)){
            getModel().setValue(defaultvalue,getValue(VariableEditPlugin.decimalvalue));
        }else if(DmVariableTypeEnum.DATE.getIndex().equals(valuetype)){
            Date value = (Date) getValue(VariableEditPlugin.datevalue);
            if (value != null){
                getModel().setValue(defaultvalue,DateTimeUtils.format(value,"yyyy-MM-dd"));
            }
        }else if(DmVariableTypeEnum.DIM.getIndex().equals(valuetype)){
            DynamicObject value = (DynamicObject)getValue(VariableEditPlugin.membervalue);
            if (value != null){
                getModel().beginInit();
                getModel().setValue(defaultvalue,value.getString("id"));
                getModel().endInit();
            }
        }else if(DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)){
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(VariableEditPlugin.ctl_entryentity);
            if(Objects.nonNull(entryentity)&&entryentity.size()>0){
                DynamicObject find = entryentity.stream().filter(x -> x.getBoolean(VariableEditPlugin.isdefault)).findAny().orElse(null);
                if(Objects.nonNull(find)
                        &&StringUtils.isNotEmpty(find.getString("enum_number"))){
                    getModel().setValue(defaultvalue,find.getString("enum_number"));
                }
            }
        }

    }

    /**
     * Does the reverse of the save step: the stored string is loaded into the typed control. A
     * date that can't be parsed as yyyy-MM-dd is logged, and today's date is used instead. A
     * dimension member is set by its id string. ENUM needs nothing, because the default is already
     * held by the entry rows' isdefault flags.
     */
    private void initDefaultValueByType(){
        String valuetype = (String)getValue(VariableEditPlugin.valuetype);
        String defaultvalue=(String)getValue(VariableEditPlugin.defaultvalue);
        if(DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)){
            getModel().setValue(VariableEditPlugin.textareavalue,defaultvalue);
        }else if(DmVariableTypeEnum.NUM.getIndex().equals(valuetype)){
            getModel().setValue(VariableEditPlugin.decimalvalue,defaultvalue);
        }else if(DmVariableTypeEnum.DATE.getIndex().equals(valuetype)){
            Date date = new Date();
            try {
                date = DateTimeUtils.parseDate(defaultvalue,"yyyy-MM-dd");
            } catch (ParseException e) {
                log.error(String.format("VariableEditPlugin.initDefaultValueByType DateTimeUtils parseDate error: %s ",e));
            }
            getModel().setValue(VariableEditPlugin.datevalue,date);
        }else if(DmVariableTypeEnum.DIM.getIndex().equals(valuetype)){
            getModel().setValue(VariableEditPlugin.membervalue,defaultvalue);
        }else if(DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)){}
    }

    private void initControlVisibleByType(){
        // defaultvalue and dimmembertype are always hidden; users only see the typed control, and
        // propertyChanged keeps the hidden fields in step.
        this.getView().setVisible(false,defaultvalue,dimmembertype);
        Container container = getControl(advconap);
        // The advanced panel is expanded but shown only for ENUM. The DIM type also shows
        // disc_dim, because the member F7 depends on the chosen dimension.
        container.setCollapse(false);
        String valtype = (String)getValue(valuetype);
        this.getView().setVisible(DmVariableTypeEnum.ENUM.getIndex().equals(valtype), VariableEditPlugin.advconap);
        this.getView().setVisible(DmVariableTypeEnum.TEXT.getIndex().equals(valtype), VariableEditPlugin.textareavalue);
        this.getView().setVisible(DmVariableTypeEnum.NUM.getIndex().equals(valtype), VariableEditPlugin.decimalvalue);
        this.getView().setVisible(DmVariableTypeEnum.DATE.getIndex().equals(valtype), VariableEditPlugin.datevalue);
        this.getView().setVisible(DmVariableTypeEnum.DIM.getIndex().equals(valtype), VariableEditPlugin.membervalue,disc_dim);
    }

    /**
     * With isContinue the form is reset for another entry with the same model, scope and chapter
     * and flagged new; otherwise "OK" is returned to the caller and the form closes. Both happen
     * only after validation passes and the save itself succeeded.
     */
    private void actionSave(boolean isContinue){
        // defaultvalue is synced before validation, because checkDataBeforeSave reads it from the
        // data entity and rejects an empty value.
        setDefaultValeBeforeSave();
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        if(checkDataBeforeSave(dynamicObject,isContinue)){
            if (!saveData(dynamicObject)) {
                return;
            }
            if (isContinue) {
                // A fresh record is created with the same model, scope and chapter as the one just
                // saved. The cleared dirty flag and the restored "isNew" mark it as an unsaved new
                // entry; saveData had removed that flag.
                getModel().createNewData();
                getModel().setValue(disc_model, getFormCustomParam(KEY_DISC_MODEL_ID));
                getModel().setValue("scope", getFormCustomParam(VAR_SCOP,"1"));
                getModel().setValue(VAR_CHAPTERID, getFormCustomParam(VAR_CHAPTERID,0));
                getView().updateView();
                getModel().setDataChanged(false);
                //保存（新增）后，新增标记
                getPageCache().put("isNew","true");
            } else {
                // 保存后关闭界面，回传更新ID
                returnDataToParent("OK");
                getView().close();
            }
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure, showing one error notification
     * and returning false: the text "$cur" check, number format, duplicate number, name,
     * dimension, enum rows, and finally a non-empty default value.
     */
    private boolean checkDataBeforeSave(DynamicObject dynamicObject,boolean isContinue){
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String valuetype = dynamicObject.getString("valuetype");
        String dimmembertype = dynamicObject.getString("dimmembertype");
        String defaultvalue = dynamicObject.getString("defaultvalue");
        String scope=dynamicObject.getString("scope");
        String chapterid=dynamicObject.getString("chapterid");
        // A text-type default containing "$cur" in any letter case is rejected.
        if (Objects.equals(VariableTypeEnum.TEXT.getStringCode(), valuetype) && defaultvalue.toLowerCase().contains("$cur")) {
            getView().showErrorNotification(ResManager.loadKDString("文本类型变量的默认值不能含有$符。", "VariableEditPlugin_15", "fi-bcm-formplugin"));
            return false;
        }
        if(number != null && !StringUtils.isEmpty(number.trim())){
            if(!BCMNumberRule.checkNumber(number)){
                getView().showErrorNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "VariableEditPlugin_14", "fi-bcm-formplugin"));
                return false;
            }
            // Numbers must be unique within the same model and scope; for scope "2" the chapter is
            // also matched, so the same number may repeat across chapters.
            QFBuilder qb1 = new QFBuilder();
            qb1.add(new QFilter("model", "=", dynamicObject.getLong("model.id")));
            qb1.add(new QFilter("number", "=", number));
            qb1.add(new QFilter("scope", "=", scope));
            if("2".equals(scope)){
               qb1.add(new QFilter("chapterid", "=", Long.valueOf(chapterid)));
            }
            DynamicObject queryOne = QueryServiceHelper.queryOne("fidm_disc_variable", "id,number", qb1.toArray());
            // With "isNew" set, any match is a duplicate. Otherwise a match counts only if it is a
            // different record. For example, editing id 100 and finding id 100 passes, while
            // finding id 205 fails.
            if((getPageCache().get("isNew")!=null&&(queryOne!=null))||(getPageCache().get("isNew")==null&&(queryOne!=null&&queryOne.getLong("id")!=dynamicObject.getLong("id")))){
                getView().showErrorNotification(ResManager.loadKDString("编码重复。", "VariableEditPlugin_2", "fi-bcm-formplugin"));
                return false;
            }
        }else{
            getView().showErrorNotification(ResManager.loadKDString("请输入编码。", "VariableEditPlugin_1", "fi-bcm-formplugin"));
            return false;
        }
        if(name != null && !StringUtils.isEmpty(name.trim())){
            if (DmVariableTypeEnum.DIM.getIndex().equals(valuetype) && StringUtils.isEmpty(dimmembertype)){
                getView().showErrorNotification(ResManager.loadKDString("请输入维度。", "VariableEditPlugin_4", "fi-bcm-formplugin"));
                return false;
            }
            //变量类型为枚举时，检验枚举值
            if(DmVariableTypeEnum.ENUM.getIndex().equals(valuetype)){
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(VariableEditPlugin.ctl_entryentity);
                if (entryentity == null || entryentity.size() ==0){
                    getView().showErrorNotification(ResManager.loadKDString("请输入枚举项。", "VariableEditPlugin_5", "fi-bcm-formplugin"));
                    return false;
                }
                // Each enum row needs a non-empty, rule-valid number and a name, and numbers must
                // be unique. With rows A, B, A, the set rejects the third row.
                Set<String> enumNumCheck=new HashSet<>(16);
                for(DynamicObject dy:entryentity){
                    if(StringUtils.isEmpty(dy.getString("enum_number"))){
                        getView().showErrorNotification(ResManager.loadKDString("请输入枚举项编码。", "VariableEditPlugin_6", "fi-bcm-formplugin"));
                        return false;
                    }
                    if(!BCMNumberRule.checkNumber(dy.getString("enum_number"))){
                        getView().showErrorNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "VariableEditPlugin_14", "fi-bcm-formplugin"));
                        return false;
                    }
                    if(StringUtils.isEmpty(dy.getString("enum_name"))){
                        getView().showErrorNotification(ResManager.loadKDString("请输入枚举项名称。", "VariableEditPlugin_7", "fi-bcm-formplugin"));
                        return false;
                    }
                    if(!enumNumCheck.add(dy.getString("enum_number"))){
                        getView().showErrorNotification(ResManager.loadKDString("枚举项编码重复。", "VariableEditPlugin_13", "fi-bcm-formplugin"));
                        return false;
                    }
                }
                // At least one row must be default; propertyChanged keeps it to at most one.
                if(!entryentity.stream().anyMatch(e -> e.getBoolean(isdefault))){
                    getView().showErrorNotification(ResManager.loadKDString("请设置一个默认枚举项。", "VariableEditPlugin_8", "fi-bcm-formplugin"));
                    return false;
                }
            }
            //检验值
            if(StringUtils.isEmpty(defaultvalue)){
                getView().showErrorNotification(ResManager.loadKDString("请输入默认值。", "VariableEditPlugin_9", "fi-bcm-formplugin"));
                return false;
            }

        }else{
            getView().showErrorNotification(ResManager.loadKDString("请输入名称。", "VariableEditPlugin_3", "fi-bcm-formplugin"));
            return  false;
        }
        return true;
    }
    private boolean saveData(DynamicObject dynamicObject){
        // modifier and modifydate are set inside the transaction just before saving. Any exception
        // shows its message, marks the transaction for rollback and returns false, so actionSave
        // neither resets nor closes the form.
        try ( TXHandle tx = TX.required()) {
            try {
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId()); // 编辑人
                dynamicObject.set("modifydate",  TimeServiceHelper.now()); // 编辑时间
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VariableEditPlugin_10", "fi-bcm-formplugin"));
                // Once saved, the record is no longer new, so later saves of it compare ids in the
                // duplicate check.
                getPageCache().remove("isNew");
                initControlVisibleByType();
                return true;
            }catch(Exception e){
                getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                return false;
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the cached dimension map when the form closes.
        getPageCache().remove(KEY_ALL_DIM_ENTITY_MAP);
    }
}
