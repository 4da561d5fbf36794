/*
 * Edits a disclosure template's settings on a form. The dimensions of the chosen model are laid
 * out as member pickers in two dynamically built panels: one gives a dimension a default member,
 * the other marks it as a template parameter. A grid of report name rules defines how report names
 * are composed. Shared state lives in the page cache as serialized maps keyed by the lower-case
 * dimension number plus "_f7", so initCache must run before the panels, the name-rule combo and
 * the member cache are built. Before an operation runs, number and name are checked, the default
 * and parameter entries are regenerated from the cache, and copies go into the thread cache.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.util.AppUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 披露模板参数
 */
public class DiscTemplateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, IBillPlugin {

    private final static String DEFDIMPANEL = "defdimpanel";
    private final static String PARAMPANEL = "parampanel";
    private final static String MODEL = "model";
    private final static String SEQUENCE = "sequence";
    private final static String TEMPLATE_CATALOG = "templatecatalog";
    /**
     * Page cache keys. DIMF7MAP maps a dimension key to its id, and DIM2NAMEANDMODEL maps it to a
     * name and member-model pair in dseq order. DIM2NAMEANDMODELMEMBER maps it to the selected
     * member's id, name and number. PARAMDIM holds the keys now in the parameter panel, and
     * PARAMDIMMAP holds the parameter data that initDimCombolEdit reads.
     */
    private final static String DIMF7MAP = "dimf7map";
    private final static String DIM2NAMEANDMODEL = "dim2NameAndModel";
    private final static String DIM2NAMEANDMODELMEMBER = "dim2NameAndModelMember";
    private final static String REALMODELID = "realModelId";
    private final static String PARAMDIM = "paramDim";
    /**
     * ALLOWABLEDRAG lists the keys whose fields may be dragged between panels; MODELTYPE keeps the
     * raw model type string, where "2" selects the EPM dimension entity and fixed list.
     */
    private final static String ALLOWABLEDRAG = "allowableDrag";
    private final static String MODELTYPE = "modelType";
    private final static String PARAMDIMMAP = "paramDimName";
    private final static String VALUETYPE = "valuetype";
    private final static String PERMCLASS= "permclass";

    /**
     * Keys entity_f7, year_f7 and period_f7: for a new BCM template these start in the parameter
     * panel and cannot be dragged out of it.
     */
    private final static List<String> BCM_FIXEDDIM = Arrays.asList("Entity".toLowerCase(Locale.ENGLISH) + "_f7", "Year".toLowerCase(Locale.ENGLISH) + "_f7", "Period".toLowerCase(Locale.ENGLISH) + "_f7");
    /**
     * EPM counterpart; for EPM models these three are never draggable, whether the template is new
     * or edited.
     */
    private final static List<String> EPM_FIXEDDIM = Arrays.asList("entity_f7", "budgetperiod_f7", "version_f7");

    private final static String FIDMMODEL = "fidmmodel";

    /**
     * Action types for changeNameRule. Only CHANGEDATA limits the work to the selected row and
     * clears its value fields; the others reapply the rules to every row.
     */
    private final static String MOVEROWUP = "moveRowUp";
    private final static String MOVEROWDOWN = "moveRowDown";
    private final static String CHANGEDATA = "changeData";
    private final static String EDITINIT = "editinit";



    /**
     * For a new template the order matters: setDefaultValue fills the page cache through initCache
     * and setPanelContent, which initDimCombolEdit and saveCacheDimMember then read. False is
     * passed so the serial-number item is shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultTabViewVisiable();
        setDefaultValue();
        initDimCombolEdit(false);
        saveCacheDimMember();
    }

    /**
     * Rebuilds the fieldname combo of the name rule grid. It adds one item per parameter
     * dimension, labelled with its name and valued "dim" plus its PARAMDIMMAP key, then constant,
     * serial number, system date, template name and template number. Every value starts with a
     * three-letter type that the rest of the plugin reads with substring(0,3). When hasdsq is true
     * the serial-number item is hidden.
     */
    private void initDimCombolEdit(boolean hasdsq) {
        Map<String,String> paramDimMap = new HashMap<>(16);
        // PARAMDIMMAP is written by setPanelContent, so that must have run first; copying into a
        // HashMap leaves the order of the dimension items unspecified.
        paramDimMap.putAll((Map<String, String>) deSerializedBytes(getPageCache().get(PARAMDIMMAP)));
        ComboEdit dimComboEdit = (ComboEdit) this.getControl("fieldname");
        List<ComboItem> fieldData = new ArrayList<>(16);
        for(Entry<String,String> paramDim : paramDimMap.entrySet()) {
            ComboItem comboItem = new ComboItem(new LocaleString(paramDim.getValue()),"dim" + paramDim.getKey());
            fieldData.add(comboItem);
        }

        fieldData.add(new ComboItem(new LocaleString(ResManager.loadKDString("常量", "DiscTemplateEditPlugin_4", "fi-bcm-formplugin")),"val"));
        ComboItem desq = new ComboItem(new LocaleString(ResManager.loadKDString("流水号", "DiscTemplateEditPlugin_5", "fi-bcm-formplugin")),"dsq");
        if(hasdsq){
            desq.setItemVisible(false);
        }
        fieldData.add(desq);
        fieldData.add(new ComboItem(new LocaleString(ResManager.loadKDString("系统日期", "DiscTemplateEditPlugin_6", "fi-bcm-formplugin")),"dat"));
        fieldData.add(new ComboItem(new LocaleString(ResManager.loadKDString("模板名称", "DiscTemplateEditPlugin_7", "fi-bcm-formplugin")),"tna"));
        fieldData.add(new ComboItem(new LocaleString(ResManager.loadKDString("模板编码", "DiscTemplateEditPlugin_8", "fi-bcm-formplugin")),"tnm"));

        dimComboEdit.setComboItems(fieldData);
    }

    /**
     * For an existing template: loads it from the id passed in, then snapshots the selected
     * members into the cache for repairData and the save path.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setEditValue();
        saveCacheDimMember();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Outside a disclosure report app, as decided by AppUtils.isFidmReport, the params and
     * reportname sections are hidden.
     */
    private void setDefaultTabViewVisiable() {
        if(!AppUtils.isFidmReport(this.getBizAppId())){
            this.getView().setVisible(false,new String[]{"params"});
            this.getView().setVisible(false,new String[]{"reportname"});
        }
    }

    /**
     * Returns true as soon as a name rule row uses the serial-number type; rows without a field
     * type are skipped, so an empty grid gives false.
     */
    private boolean checkHasDesq(){
        DynamicObjectCollection nameRuleDefined = this.getModel().getEntryEntity("reportnamedefined");
        for(DynamicObject nameRule : nameRuleDefined){
            String fieldName = nameRule.getString("fieldname");
            if(StringUtil.isEmptyString(fieldName)){
                continue;
            }
            String fieldType = fieldName.substring(0,3);
            if("dsq".equals(fieldType)){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless a templateId custom parameter is present. Parameter dimension numbers
     * become keys the same way as in initCache, for example Entity becomes entity_f7, so they
     * match the cached maps. The order is: cache, panels, combo (serial number hidden if a row
     * uses it), row enable states for all rows, then stored value type codes shown as labels.
     */
    private void setEditValue() {
        Long templateId =(Long) this.getFormCustomParam("templateId");
        if(templateId != null){
            DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(templateId);
            List<String> paramDim = new ArrayList<>(10);
            discTemplateModel.getParamDimensionEntries().forEach(p -> paramDim.add(p.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + "_f7"));

            initCache(discTemplateModel.getModelId(),paramDim);
            setPanelContent(paramDim);

            initDimCombolEdit(checkHasDesq());
            changeNameRule("fieldname",EDITINIT);

            initDimCombolShowText();

            // Default members are set only after the panels exist, because the keys are those of
            // the dynamically built member fields; the value set is the member id.
            discTemplateModel.getDefaultDimensionEntries().forEach(p -> this.getModel().setValue(p.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + "_f7", p.getMember().getId()));
            // Clears the changed flag so that loading the template does not count as an edit by
            // the user.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Converts each row's stored value type code, 1 to 5, into its localized label for display;
     * any other code becomes an empty string. beforeDoOperation converts the labels back before
     * saving.
     */
    private void initDimCombolShowText() {
        DynamicObjectCollection nameRules = this.getModel().getEntryEntity("reportnamedefined");
        for(DynamicObject nameRule : nameRules){
            nameRule.set(VALUETYPE,changeValuetoText(nameRule.getString(VALUETYPE)));
        }
    }

    /**
     * Hooks the template catalog F7 so beforeF7Select can replace it with the catalog selector,
     * the value type field so click can open the format picker, and the name-rule toolbar for
     * itemClick; the permission class filter is also set here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = getControl(TEMPLATE_CATALOG);
        TextEdit textEdit = getControl(VALUETYPE);

        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if (textEdit != null) {
            textEdit.addClickListener(this);
        }

        addItemClickListeners("advcontoolbarap");
        setPermClassFilter();
    }

    /**
     * Reads the dimensions of the model that underlies the disclosure model and stores five
     * derived values in the page cache with one put. Model type "2" switches to the EPM dimension
     * entity and leaves out Account. Dimensions load sorted by dseq, and the LinkedHashMap keeps
     * that order for the panels. paramDim is null for a new template and holds the template's
     * parameter keys when editing.
     */
    private void initCache(Long modelId,List<String> paramDim){
        DynamicObject fidmModel = DMDataReader.getModel(modelId);
        long realModelId = fidmModel.getLong("model.id");
        String modelType = fidmModel.getString("modeltype");
        boolean isEpm = Objects.equals("2", modelType);
        QFilter qFilter = new QFilter("model", QCP.equals, realModelId);
        String dimEntity = "bcm_dimension";
        if(isEpm){
            dimEntity = "epm_dimension";
            qFilter.and("number","!=","Account");
        }
        Map<Object, DynamicObject> bcmDims = BusinessDataServiceHelper.loadFromCache(dimEntity, "id, number, name, membermodel, issysdimension",
                qFilter.toArray(), "dseq");

        Map<String, Long> dimF7Map = new HashMap<>(bcmDims.size());
        Map<String, Pair<String, String>> dim2NameAndModel = new LinkedHashMap<>(bcmDims.size());
        List<String> allowableDrag = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> dim : bcmDims.entrySet()) {
            DynamicObject dimDy = dim.getValue();

            String dimNumber = dimDy.getString("number").toLowerCase(Locale.ENGLISH) + "_f7";

            // The loaded map's key is the dimension id; converting it through its string form
            // yields the Long stored here.
            dimF7Map.put(dimNumber, Long.valueOf(dim.getKey().toString()));
            dim2NameAndModel.put(dimNumber, Pair.onePair(dimDy.getString("name"), dimDy.getString("membermodel")));

            if(isEpm){
                if (!EPM_FIXEDDIM.contains(dimNumber)) {
                    allowableDrag.add(dimNumber);
                }
            }else {
                // New BCM template: every dimension except entity, year and period may be dragged.
                if(paramDim == null){
                    if (!BCM_FIXEDDIM.contains(dimNumber)) {
                        allowableDrag.add(dimNumber);
                    }
                }else {
                    // Edited BCM template: a non-fixed dimension is always draggable, and a fixed
                    // one only when the template does not hold it as a parameter. For example,
                    // year_f7 stays put if it is a parameter but can be dragged if it was saved
                    // with a default member.
                    if (!BCM_FIXEDDIM.contains(dimNumber) || !paramDim.contains(dimNumber)) {
                        allowableDrag.add(dimNumber);
                    }
                }
            }
        }

        Map<String, String> cache = new HashMap<>();
        cache.put(REALMODELID, Long.toString(realModelId));
        cache.put(DIMF7MAP, toByteSerialized(dimF7Map));
        cache.put(DIM2NAMEANDMODEL, toByteSerialized(dim2NameAndModel));
        cache.put(ALLOWABLEDRAG, toByteSerialized(allowableDrag));
        cache.put(MODELTYPE,modelType);

        this.getPageCache().put(cache);
    }

    /**
     * Fills model, catalog and sequence from the caller's custom parameters for a new template,
     * then builds the cache and the panels. The fixed dimensions of the model type are the
     * starting parameters; MODELTYPE is read back only after initCache has written it.
     */
    private void setDefaultValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long templateCatalogId = (Long) formShowParameter.getCustomParam("templateCatalogId");
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        this.getModel().setValue(MODEL, modelId);
        this.getModel().setValue(TEMPLATE_CATALOG, templateCatalogId);
        int seq = getCurrMaxSequence(modelId);
        this.getModel().setValue(SEQUENCE, seq);
        initCache(modelId,null);
        List<String> paramDim = new ArrayList<>(BCM_FIXEDDIM);
        if(Objects.equals("2", this.getPageCache().get(MODELTYPE))){
            paramDim = new ArrayList<>(EPM_FIXEDDIM);
        }
        setPanelContent(paramDim);
    }

    /**
     * The model id comes from the custom parameter, or else from the record's model field; the
     * helper then restricts the permission class F7 to that model.
     */
    private void setPermClassFilter(){
        BasedataEdit permClass = getControl(PERMCLASS);
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        if(modelId == null){
            modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong("id");
        }
        PermClassEntityHelper.setPermClassFilter(permClass,modelId,FIDMMODEL,this.getView().getFormShowParameter().getAppId());
    }

    /**
     * After a successful save, the first saved primary key is handed back to the parent form as
     * return data.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
        }
    }
    /**
     * Runs for every operation, not only save. It validates the number and name and checks the
     * number is unique. It then regenerates the default and parameter member entries from the page
     * cache and converts the name rule rows to their stored form. Each failed check cancels the
     * operation with a tip and returns at once.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        String number = this.getModel().getValue("number").toString();
        String name = this.getModel().getValue("name").toString();
        if(!(StringUtils.isEmpty(number) || StringUtils.isEmpty(name))){
            // Number rule: only ASCII letters, digits, dots and hyphens, no leading dot or hyphen,
            // and no two dots in a row; for example "A1.2-b" passes, while "a..b" and "-ab" are
            // rejected.
            Pattern pNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$");
            Matcher matcherNumber = pNumber.matcher(number);
            if(!matcherNumber.matches()||number.contains("..")|| number.startsWith(".")|| number.startsWith("-")){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEditPlugin_0", "fi-bcm-formplugin"),5000);
                return;
            }
            // The whole name must be free of "%", and the same dot and hyphen checks as for the
            // number apply too, so ".x" is also rejected.
            Pattern pName = Pattern.compile("[^%]+");
            Matcher matcherName = pName.matcher(name);
            if (!matcherName.matches()||name.contains("..")|| name.startsWith(".")|| name.startsWith("-")){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("名称不可包含特殊字符“%“。", "DiscTemplateEditPlugin_1", "fi-bcm-formplugin"),5000);
                return;
            }
            // Uniqueness is checked within the current DM model and the catalog type of the
            // business app. For a saved record (id not "0") its own row is excluded, so resaving
            // with an unchanged number passes.
            Object id = this.getModel().getValue("id");
            QFilter qf = new QFilter("model", "=", getDMModelId());
            qf.and("number", "=", number);
            qf.and("templatecatalog.catalogtype", "=", DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType());
            if(!"0".equals(id.toString())){
                qf.and("id", "!=",id);
            }
            if(QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "DiscTemplateEditPlugin_16", "fi-bcm-formplugin"),5000);
                return ;
            }

            Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
            List<String> paramDim = (List<String>) deSerializedBytes(this.getPageCache().get(PARAMDIM));

            DynamicObjectCollection defMembEntry = (DynamicObjectCollection) model.getValue("defmembentry");
            DynamicObjectType defEntryType = defMembEntry.getDynamicObjectType();
            DynamicObjectCollection paramMembEntry = (DynamicObjectCollection) model.getValue("parammembentry");
            DynamicObjectType paramEntryType = paramMembEntry.getDynamicObjectType();

            String dimType = Objects.equals(DisModelTypeEnum.EB.getType(), this.getPageCache().get(MODELTYPE)) ? "epm_dimension" : "bcm_dimension";
            // Separate counters number the default and parameter rows, each from 1.
            int defSeq = 1;
            int paramSeq = 1;
            // repairData refills dimension fields that are empty but still have a cached member,
            // before the cache is read and the entries are cleared and rebuilt from it.
            this.repairData();

            Map<String, Map<String, String>> dim2NameAndModelMembers = (Map<String, Map<String, String>>) deSerializedBytes(this.getPageCache().get(DIM2NAMEANDMODELMEMBER));
            // Both entries are emptied and refilled, so rows from an earlier save are replaced,
            // never merged.
            defMembEntry.clear();
            paramMembEntry.clear();
            // Rows follow the iteration order of the deserialized dimension map, and seq numbers
            // are assigned in that order. A non-parameter dimension becomes a default row only
            // when a member is cached for it. Without one, the fidm app cancels with a
            // required-field tip, while other apps simply omit the row.
            for (Entry<String, Long> entry : f7DimMap.entrySet()) {
                String dimKey = entry.getKey();
                if (!paramDim.contains(dimKey)) {
                    if(dim2NameAndModelMembers.get(dimKey) != null){
                        DynamicObject param = new DynamicObject(defEntryType);
                        param.set("defdimtype", dimType);
                        param.set("defdimension", entry.getValue());
                        param.set("defmemberid", LongUtil.toLong(dim2NameAndModelMembers.get(dimKey).get("id")));
                        param.set("seq", defSeq++);
                        defMembEntry.add(param);
                    }else {
                        if(this.getBizAppId().equals("fidm")){
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("请输入参数页签的必填项。", "DiscTemplateEditPlugin_2", "fi-bcm-formplugin"));
                            return ;
                        }
                    }
                } else {
                    // Parameter rows carry no member, only the dimension id and the dimension
                    // entity it comes from.
                    DynamicObject param = new DynamicObject(paramEntryType);
                    param.set("paramdimtype", dimType);
                    param.set("paramdimension", entry.getValue());
                    param.set("seq", paramSeq++);
                    paramMembEntry.add(param);
                }
            }
            // desq records each rule's 0-based position. The value type label shown in the grid is
            // turned back into its stored code; for example, the year+month+day label becomes "5".
            DynamicObjectCollection reportNameRule = this.getModel().getEntryEntity("reportnamedefined");
            int index = 0;
            for(DynamicObject reportName: reportNameRule){
                reportName.set("desq",index);
                String valuetype = String.valueOf(this.getModel().getValue(VALUETYPE, index));
                reportName.set(VALUETYPE, this.changeValueTypeItem(valuetype));
                index++;
            }

            // Plain map copies of both entries and the dimension keys are put into the thread
            // cache, so later code on the same thread can read them without the data model.
            List<Map<String, Object>> defmembentryList = new ArrayList<>(5);
            for(DynamicObject defDy : defMembEntry){
                Map<String, Object> defMap = new HashMap<>(2);
                defMap.put("defdimtype",defDy.get("defdimtype"));
                defMap.put("defdimension",defDy.get("defdimension"));
                defMap.put("defmemberid",defDy.get("defmemberid"));
                defMap.put("seq",defDy.get("seq"));
                defmembentryList.add(defMap);
            }

            List<Map<String, Object>> paramMembEntryList = new ArrayList<>(5);
            for(DynamicObject paramDy : paramMembEntry){
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("paramdimtype",paramDy.get("paramdimtype"));
                paramMap.put("paramdimension",paramDy.get("paramdimension"));
                paramMap.put("seq",paramDy.get("seq"));
                paramMembEntryList.add(paramMap);
            }

            ThreadCache.put("dimNumbers", f7DimMap.keySet());
            ThreadCache.put("defmembentry", defmembentryList);
            ThreadCache.put("parammembentry", paramMembEntryList);
        }else{
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEditPlugin_15", "fi-bcm-formplugin"));
        }
    }


    /**
     * Every property change passes through changeNameRule, which acts only for fieldname. The
     * member cache is then refreshed, so after each edit it mirrors the current dimension fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        changeNameRule(propertyName,CHANGEDATA);
        saveCacheDimMember();
    }

    /**
     * Snapshots, for each dimension key, the member now in the form as id, name and number
     * strings. A dimension with no member is stored with a null value rather than left out;
     * beforeDoOperation treats that as missing and repairData skips it.
     */
    private void saveCacheDimMember() {
        Map<String, Map<String, String>> memberCacheList = new HashMap<>(2);
        Map<String, Pair<String, String>> dim2NameAndModel = (Map<String, Pair<String, String>>) deSerializedBytes(this.getPageCache().get(DIM2NAMEANDMODEL));
        for (Map.Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String dimNumber = entry.getKey();
            DynamicObject dy =   (DynamicObject) getModel().getValue(dimNumber);
            if(dy == null){
                memberCacheList.put(dimNumber, null);
            }else{
                Map<String, String> memberMap = new HashMap<>(2);
                memberMap.put("id", dy.getString("id"));
                memberMap.put("name", dy.getString("name"));
                memberMap.put("number", dy.getString("number"));
                memberCacheList.put(dimNumber, memberMap);
            }
        }
        this.getPageCache().put(DIM2NAMEANDMODELMEMBER, toByteSerialized(memberCacheList));

    }

    /**
     * Applies the editing rules for a name row's field type and keeps the combo's serial-number
     * item in step with the grid; nothing happens for properties other than fieldname. With
     * CHANGEDATA only the first selected row is handled, otherwise every row is.
     */
    private void changeNameRule(String propertyName,String actionType) {
        if("fieldname".equals(propertyName)){
            EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
            List<Integer> moveRowList = new ArrayList<>(16);
            if(CHANGEDATA.equals(actionType)){
                int row = reportNameEntry.getSelectRows()[0];
                moveRowList.addAll(getMoveRow(row,actionType));
            }else{
                moveRowList.addAll(getMoveRow(0,actionType));
            }

            for(int curRow : moveRowList){
                String fieldName = String.valueOf(this.getModel().getValue("fieldname",curRow));
                if(!StringUtil.isEmptyString(fieldName)){
                    String fieldType = fieldName.substring(0,3);
                    // Serial number: neither value nor value type is editable. Constant: only the
                    // value. System date and dimension: only the value type, picked in a separate
                    // form. Template name or number: neither. Other prefixes leave the state
                    // unchanged.
                    switch (fieldType){//模板名称tna  模板编码tnm 系统日期dat 流水号dsq 常量val
                        case "dsq":{
                            this.getView().setEnable(false,curRow,new String[]{"value"});
                            this.getView().setEnable(false,curRow,new String[]{VALUETYPE});
                            break;
                        }
                        case "val":{
                            this.getView().setEnable(true,curRow,new String[]{"value"});
                            this.getView().setEnable(false,curRow,new String[]{VALUETYPE});
                            break;
                        }
                        case "dat" :
                        case "dim":{
                            this.getView().setEnable(false,curRow,new String[]{"value"});
                            this.getView().setEnable(true,curRow,new String[]{VALUETYPE});
                            break;
                        }
                        case "tna":
                        case "tnm":{
                            this.getView().setEnable(false,curRow,new String[]{"value"});
                            this.getView().setEnable(false,curRow,new String[]{VALUETYPE});
                            break;
                        }
                        default: break;
                    }
                    // A newly chosen field type makes the old entries meaningless, so value type
                    // and value are cleared through the setValue overload without a row index.
                    if(CHANGEDATA.equals(actionType)){
                        this.getModel().setValue(VALUETYPE,"");
                        this.getModel().setValue("value","");
                    }
                }else{
                    this.getModel().setValue("value","",curRow);
                    this.getModel().setValue(VALUETYPE,null,curRow);
                }
            }
            // The grid is rescanned from the top. If any row uses the serial number, the combo is
            // rebuilt with that item hidden; otherwise it is shown again. The flag is cached as
            // "1" or "0" so customEvent can rebuild the combo the same way.
            int rows = this.getModel().getEntryRowCount("reportnamedefined");
            String hasDsqFlag = "0";
            for (int rowline = 0; rowline < rows; rowline++) {
                String value = String.valueOf(this.getModel().getValue("fieldname", rowline));
                String valueType = "";
                if(!StringUtil.isEmptyString(value)){
                    valueType = value.substring(0, 3);
                }
                if("dsq".equals(valueType)){
                    hasDsqFlag = "1";
                    initDimCombolEdit(true);
                    break;
                }
            }
            if("0".equals(hasDsqFlag)){
                initDimCombolEdit(false);
            }
            this.getPageCache().put("hasdeq",hasDsqFlag);
        }
    }

    /**
     * Rows to reprocess: only the given row for CHANGEDATA, otherwise every row index from 0, so
     * an empty grid gives an empty list.
     */
    private List<Integer> getMoveRow(int row,String actionType){
        List<Integer> rowList = new ArrayList<>(2);
        if(!CHANGEDATA.equals(actionType)){
            int rows = this.getModel().getEntryRowCount("reportnamedefined");
            for (int currow = 0; currow < rows; currow++) {
                rowList.add(currow);
            }
        }else{
            rowList.add(row);
        }
        return rowList;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Returns one more than the highest sequence stored for the model in bcm_templateentity, taken
     * as the first row of a descending sort. A blank value counts as 0, and no rows gives 1; for
     * example, a top value of "7" yields 8.
     */
    private int getCurrMaxSequence(long modelId) {
        QFilter model = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {model};
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_templateentity", "sequence", filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            int seq = strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq);
            return seq + 1;
        }
        return 1;
    }

    /**
     * Handles three kinds of return. When the action id is a dimension key, the returned member is
     * copied into a new object of that dimension's member entity and set on the field. A null
     * return leaves the field unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
        if (f7DimMap.containsKey(actionId)) {
            DynamicObject dy = (DynamicObject) closedCallBackEvent.getReturnData();
            if (dy != null) {
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(actionId);
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                memberDyna.set("id", dy.getLong("id"));
                memberDyna.set("name", dy.getString("name"));
                memberDyna.set("number", dy.getString("number"));
                this.getModel().setValue(actionId, memberDyna);
                this.getView().updateView(actionId);
            }
        } else if ("fidm_tmplcatalogselect".equals(actionId)) {
            Map<String,Object> result =(Map<String,Object>) closedCallBackEvent.getReturnData();
            if (result == null) {
                return;
            }
            long catalogId = Long.parseLong(result.get("id").toString());
            if (catalogId == 0) {
                this.getModel().setValue(TEMPLATE_CATALOG,null);
                return;
            }
            this.getModel().setValue(TEMPLATE_CATALOG, catalogId);
        } else if ("value_type_edit".equals(actionId)){
            EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
            int row = reportNameEntry.getSelectRows()[0];
            if(closedCallBackEvent.getReturnData() != null) {
                String valueType = String.valueOf(closedCallBackEvent.getReturnData());
                this.getModel().setValue(VALUETYPE,valueType,row);
            }
        }
    }

    /**
     * Rebuilds both panels from scratch on every call. Each dimension, in dseq order, becomes a
     * 190px member F7 element, mandatory only in the fidm app. Parameter dimensions are disabled,
     * put in the parameter panel and recorded in PARAMDIMMAP under member model, a slash and the
     * key; initDimCombolEdit turns that into a value such as "dim" + "<membermodel>/entity_f7".
     * All others go to the default panel and stay editable.
     */
    private void setPanelContent(List<String> paramDim) {
        this.getControl(DEFDIMPANEL).setDroppable(true);
        this.getControl(PARAMPANEL).setDroppable(true);

        Area defDimPanel = new Area(DEFDIMPANEL);
        Area paramPanel = new Area(PARAMPANEL);

        Map<String, Pair<String, String>> dim2NameAndModel = (Map<String, Pair<String, String>>) deSerializedBytes(this.getPageCache().get(DIM2NAMEANDMODEL));
        Map<String,String> paramDimMap = new HashMap<>(paramDim.size());
        for (Map.Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String dimNumber = entry.getKey();
            Pair<String, String> pair = entry.getValue();
            BaseEditElement baseEdit = new BaseEditElement(pair.p1, dimNumber, pair.p2);
            DmSingleF7ServiceHelper.BuildF7Style(baseEdit);
            baseEdit.setWidth(new LocaleString("190px"));
            if(this.getBizAppId().equals("fidm")){
                baseEdit.setMustInput(true);
            }else{
                baseEdit.setMustInput(false);
            }
            if (paramDim.contains(dimNumber)) {
                this.getView().setEnable(false, new String[]{dimNumber});
                paramPanel.addElement(baseEdit);
                paramDimMap.put(pair.p2+"/"+dimNumber,pair.p1);
            } else {
                this.getView().setEnable(true, new String[]{dimNumber});
                defDimPanel.addElement(baseEdit);
            }
        }
        // The page is stored on the view before it is updated, since onGetControl looks up its
        // elements through getPage when the view asks for their controls.
        Page page = new Page();
        page.addArea(defDimPanel);
        page.addArea(paramPanel);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());

        // Only keys in ALLOWABLEDRAG get drag and drop enabled, while both panels accept drops.
        // The parameter list is cached last, so customEvent and beforeDoOperation read what is on
        // screen.
        List<String> allowableDrag = (List<String>) deSerializedBytes(this.getPageCache().get(ALLOWABLEDRAG));
        for (String dim : allowableDrag) {
            this.getControl(dim).setDraggable(true);
            this.getControl(dim).setDroppable(true);
        }
        this.getPageCache().put(PARAMDIM, toByteSerialized(paramDim));
        this.getPageCache().put(PARAMDIMMAP,toByteSerialized(paramDimMap));
    }

    /**
     * For a key belonging to an element of the dynamic page, supplies a single-member F7 bound to
     * the underlying model and that dimension's id, with the cached model type parsed as an
     * integer. The callback class is this plugin, so picks come back through closedCallBack under
     * the dimension key. Other keys are left to the default lookup.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        Page page = getPage(this.getView());
        if (page != null) {
            Element c = page.findElementBySign(e.getKey());
            if (c != null) {
                Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
                Long dimId = f7DimMap.get(e.getKey());

                String modelType = this.getPageCache().get(MODELTYPE);
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), LongUtil.toLong(this.getPageCache().get(REALMODELID)), dimId, e.getKey(), this, false,SingleF7TypeEnum.DM,false, Integer.parseInt(modelType));
                f7.setCallBackClassName(this.getClass().getName());
                f7.setDisplayProp("name");
                e.setControl(f7);
            }
        }
    }

    /**
     * The catalog field's own F7 is cancelled and a modal catalog tree opens instead, focused on
     * the current catalog if one is set; its result returns as fidm_tmplcatalogselect.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if(TEMPLATE_CATALOG.equals(dimKey)){
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fidm_tmplcatalogselect");
            showParameter.setCaption(ResManager.loadKDString("分类", "DiscTemplateEditPlugin_3", "fi-bcm-formplugin"));
            showParameter.setCustomParam("modelId",getDMModelId());
            DynamicObject catalog = (DynamicObject) getModel().getValue(TEMPLATE_CATALOG);
            if (catalog != null) {
                showParameter.setCustomParam("focusnodeid", catalog.getString("id"));
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalogselect");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else{
            // For a dimension field, members are limited to the underlying model and that
            // dimension's id; the same filter is set on the control and on the event.
            Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
            Long dimId = f7DimMap.get(dimKey);
            Long modelid = LongUtil.toLong(this.getPageCache().get(REALMODELID));
            QFilter qFilter = new QFilter("model", QCP.equals, modelid);
            qFilter.and("dimension", QCP.equals, dimId);
            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    /**
     * Handles drops between the two panels. The source must be draggable, and a move happens only
     * when the target is the other panel: dropping on the parameter panel adds the key to the
     * parameter list, dropping on the default panel removes it. A drop onto the panel the key is
     * already in is ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = this.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            List<String> paramDim = (List<String>) deSerializedBytes(this.getPageCache().get(PARAMDIM));
            List<String> allowableDrag = (List<String>) deSerializedBytes(this.getPageCache().get(ALLOWABLEDRAG));
            if (allowableDrag.contains(source)) {
                if ((PARAMPANEL.equals(target) && !paramDim.contains(source)) ||
                        (DEFDIMPANEL.equals(target) && paramDim.contains(source))) {
                    if (PARAMPANEL.equals(target)) {
                        paramDim.add(source);
                    } else {
                        paramDim.remove(source);
                    }
                    // After the panels are rebuilt, the combo is rebuilt with the cached
                    // serial-number state and cached members are put back into empty fields. Then
                    // the moved dimension's own member is cleared and the form is marked changed.
                    setPanelContent(paramDim);
                    String hasDsq=this.getPageCache().get("hasdeq");
                    if("1".equals(hasDsq)){
                        initDimCombolEdit(true);
                    }else{
                        initDimCombolEdit(false);
                    }
                    this.repairData();
                    this.getModel().setValue(source, null);
                    this.getModel().setDataChanged(true);
                }
            }
        }
    }

    /**
     * Writes cached member ids back into dimension fields that are empty while the cache still
     * holds a member for them. Fields with a value, and dimensions cached as null, are left as
     * they are.
     */
    private void repairData() {
        Map<String, Map<String, String>> dim2NameAndModelMembers = (Map<String, Map<String, String>>) deSerializedBytes(this.getPageCache().get(DIM2NAMEANDMODELMEMBER));
        for (Entry<String, Map<String, String>> item : dim2NameAndModelMembers.entrySet()) {
            DynamicObject data = (DynamicObject) this.getModel().getValue(item.getKey());
            Map<String, String> redis = item.getValue();
            if (data == null && redis != null) {
                this.getModel().setValue(item.getKey(), LongUtil.toLong(redis.get("id")));
            }
        }
    }

    /**
     * Clicking the value type field opens the format picker for the first selected row, passing
     * its three-letter field type; a row without a field type only gets a tip.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase(Locale.ENGLISH);
        if(VALUETYPE.equals(key)){
            EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
            int row = reportNameEntry.getSelectRows()[0];
            String nameField= String.valueOf(this.getModel().getValue("fieldname",row));
            if(StringUtil.isEmptyString(nameField)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段名称。", "DiscTemplateEditPlugin_17", "fi-bcm-formplugin"));
                return ;
            }else{
                String nameType = nameField.substring(0,3);
                this.openCombolEdit(nameType);
            }
        }
    }

    /**
     * Dispatches the name-rule toolbar items; any other item key is ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("addnew".equals(itemKey)) {
            addNewEntryData();
        } else if("delete".equals(itemKey)){
            deleteEntryRow();
        }else if("moveup".equals(itemKey)){
            entryRowMoveUp();
        }else if("movedown".equals(itemKey)){
            entryRowMovedown();
        }
    }

    private void addNewEntryData(){
        this.getModel().createNewEntryRow("reportnamedefined");
    }

    /**
     * Deletes only the first selected row; with no selection a tip is shown instead.
     */
    private void deleteEntryRow(){
        EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "fi-bcm-formplugin"));
            return ;
        }
        int row = reportNameEntry.getSelectRows()[0];
        this.getModel().deleteEntryRow("reportnamedefined",row);
    }
    /**
     * The first row cannot move up. After the move, the grid is refreshed and the selection
     * follows the row. The name rules are then reapplied to all rows, because enabled states are
     * set per row index and do not travel with the data.
     */
    private void entryRowMoveUp(){
        EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "fi-bcm-formplugin"));
            return ;
        }
        int row = reportNameEntry.getSelectRows()[0];
        if(row!=0){
            this.getModel().moveEntryRowUp("reportnamedefined",row);
            this.getView().updateView("reportnamedefined");
            reportNameEntry.selectRows(row-1);
            changeNameRule("fieldname",MOVEROWUP);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("该行已经是第一行，不能上移。", "DiscTemplateEditPlugin_18", "fi-bcm-formplugin"));
        }
    }
    private void entryRowMovedown(){
        EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9", "fi-bcm-formplugin"));
            return ;
        }
        int row = reportNameEntry.getSelectRows()[0];
        int rowCount = this.getModel().getEntryRowCount("reportnamedefined");
        // A row can move down only when it is not the last; with 3 rows, index 2 fails because 3 -
        // 1 > 2 is false.
        if (rowCount - 1>row){
            this.getModel().moveEntryRowDown("reportnamedefined",row);
            this.getView().updateView("reportnamedefined");
            reportNameEntry.selectRows(row+1);
            changeNameRule("fieldname",MOVEROWDOWN);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("该行已经是最后一行，不能下移。", "DiscTemplateEditPlugin_19", "fi-bcm-formplugin"));
        }
    }
    /**
     * Opens the fidm_comboitem form modally with the field type; the choice comes back under
     * value_type_edit.
     */
    private void openCombolEdit(String nameType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fidm_comboitem");
        showParameter.setCustomParam("nametype",nameType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "value_type_edit");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps a localized value type label to its stored code, 1 to 5. A string that matches no
     * label, such as an already stored code, is returned as it is; an empty one gives an empty
     * string.
     */
    private String changeValueTypeItem(String valueType){
        if(ResManager.loadKDString("编码","DiscTemplateEditPlugin_10", "fi-bcm-formplugin").equals(valueType)){
            return "1";
        }else if(ResManager.loadKDString("名称","DiscTemplateEditPlugin_11", "fi-bcm-formplugin").equals(valueType)){
            return "2";
        }else if(ResManager.loadKDString("日","DiscTemplateEditPlugin_12", "fi-bcm-formplugin").equals(valueType)){
            return "3";
        }else if(ResManager.loadKDString("月+日","DiscTemplateEditPlugin_13", "fi-bcm-formplugin").equals(valueType)){
            return "4";
        }else if(ResManager.loadKDString("年+月+日","DiscTemplateEditPlugin_14", "fi-bcm-formplugin").equals(valueType)) {
            return "5";
        }
        if(!StringUtil.isEmptyString(valueType)){
           return valueType;
        }
        return "";
    }

    /**
     * Inverse of changeValueTypeItem for codes 1 to 5; any other input, including null, gives an
     * empty string.
     */
    private String changeValuetoText(String valueType){
        if("1".equals(valueType)){
            return ResManager.loadKDString("编码","DiscTemplateEditPlugin_10", "fi-bcm-formplugin");
        }else if("2".equals(valueType)){
            return ResManager.loadKDString("名称","DiscTemplateEditPlugin_11", "fi-bcm-formplugin");
        }else if("3".equals(valueType)){
            return ResManager.loadKDString("日","DiscTemplateEditPlugin_12", "fi-bcm-formplugin");
        }else if("4".equals(valueType)){
            return ResManager.loadKDString("月+日","DiscTemplateEditPlugin_13", "fi-bcm-formplugin");
        }else if("5".equals(valueType)){
            return ResManager.loadKDString("年+月+日","DiscTemplateEditPlugin_14", "fi-bcm-formplugin");
        }
        return "";
    }

    /**
     * Parses the drop event arguments: strips the first and last character of the whole text,
     * splits on commas, then strips the first and last character of each piece. For example,
     * ["parampanel","entity_f7"] gives parampanel and entity_f7, which customEvent reads as target
     * then source.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }

        return msg;
    }
}
