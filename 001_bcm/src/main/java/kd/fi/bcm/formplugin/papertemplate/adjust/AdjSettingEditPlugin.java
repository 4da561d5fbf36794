/*
 * Edits one adjustment setting that belongs to a paper template. The header holds the model, name,
 * business type and number, and each entry row holds an account, a process, dimension members,
 * organisations and a debit or credit source. On create and on bind, the model id is resolved and
 * put in the page cache, where getModelId reads it first. The same pass shapes the grid columns
 * from the model's dimensions, fills the business-type and debit/credit combos and defaults the
 * process to EJE. Member pickers are narrowed in two places: through list filters in
 * beforeF7Select and through custom filters on the single-member F7s. Dimension lookups for both
 * go through getDimKeyCache, which keeps the dimN-to-dimension map in the page cache. Saving can
 * be started by the confirm toolbar button or by a "saveData" message from the parent page; it
 * validates every row, saves, stamps the template's modifier and time, and tells the parent list
 * to refresh.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Runs as a sub page: the parent page drives saving through dealMsg, and validation and success
 * messages are shown on the parent view rather than on this form.
 */
public class AdjSettingEditPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {
    private static final String ctl_model = "model";
    private static final String ctl_account = "account";
    private static final String ctl_changetype = "changetype";
    private static final String ctl_datasort = "datasort";
    private static final String ctl_multigaap = "multigaap";
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_mycompany = "mycompany";
    private static final String ctl_audittrail = "audittrail";
    private static final String ctl_entity = "entity";
    private static final String ctl_debit = "debit";
    private static final String ctl_credit = "credit";
    /**
     * Holds the same key as ctl_entryentity; the two constants are used interchangeably for the
     * entry grid.
     */
    private static final String CTL_ENTRYENTITY = "entryentity";
    /**
     * Page-cache key under which getDimKeyCache stores its serialized dimension map.
     */
    private static final String CACHE_DIM = "cache_dim";
    private static final String ctl_process ="process";
    /**
     * Lists the entry fields that get single-member F7s. Each key maps to itself, and only the key
     * set is read, in initialize and in initBasedataEditSingleMemberF7.
     */
    private final Map<String, String> dimKeys = new HashMap<>();
    /**
     * One name serves three purposes: the custom show parameter, the page-cache key and the model
     * field for the owning template's id.
     */
    private static final String templateid = "templateid";
    private static final String templatenumber = "templatenumber";
    /**
     * Page-cache key for the flag that initEntryEntity writes and getExistsMycompanyDim reads.
     */
    private static final String KEY_EXISTSMYCOMPANYDIM = "existsMyCompanyDim";

    /**
     * Registers the twelve entry field keys: six fixed dimensions plus dim1 to dim6.
     */
    public AdjSettingEditPlugin(){
        dimKeys.put("account", "account");
        dimKeys.put("process", "process");
        dimKeys.put("changetype", "changetype");
        dimKeys.put("audittrail", "audittrail");
        dimKeys.put("datasort", "datasort");
        dimKeys.put("multigaap", "multigaap");
        dimKeys.put("dim1", "dim1");
        dimKeys.put("dim2", "dim2");
        dimKeys.put("dim3", "dim3");
        dimKeys.put("dim4", "dim4");
        dimKeys.put("dim5", "dim5");
        dimKeys.put("dim6", "dim6");
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if(ctl_process.equals(f7Key)){
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // 只显示EJE、ADJ、CADJ、CCADJ以及EJE下的成员
                QFilter number=new QFilter("number","in",new String[]{"EJE","ADJ","CADJ","CCADJ"});
                // A member passes if its long number contains EJE as a segment between '!'
                // separators, or if its number is one of the four listed. This keeps the EJE
                // subtree and the other named processes.
                QFilter qFilter=new QFilter("longnumber","like","%!EJE!%").or(number);
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(ctl_model, "=", getModelId()));
                qFilters.add(qFilter);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);

            }
        } else if(ctl_account.equals(f7Key)){
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // 只显示抵销科目
                QFilter qfilter = new QFilter("accountpart.isaccountoffset", "=", true);
                // Only members whose storage type is one of the real-storage indexes are offered,
                // so members with other storage types are excluded.
                qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(ctl_model, "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);

            }
        }else if(ctl_audittrail.equals(f7Key)){
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // 只显示数据来源为3的审计线索
                QFilter qfilter = new QFilter("datasource", "=", "3");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(ctl_model, "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);

            }
        }else if (f7Key.startsWith("dim")) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // 只显示叶子成员
                QFilter qfilter = new QFilter("isleaf", "=", Boolean.TRUE);
                qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
                qfilter.and("dimension.number", "=", getDimKeyCache().get(f7Key));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(ctl_model, "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if (dimKeys.containsKey(f7Key)) {
            f7.setIncludeVar(true);
        }
        if(ctl_account.equals(f7Key)){
            // 只显示抵销科目
            QFilter qfilter = new QFilter("accountpart.isaccountoffset", "=", true);
            qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            f7.setCustomFilter(qfilter);
        }
        if(ctl_audittrail.equals(f7Key)){
            QFilter qfilter = new QFilter("datasource", "=", "3");
            f7.setCustomFilter(qfilter);
        }

        if (f7Key.startsWith("dim")) {
            QFilter qfilter = new QFilter("isleaf", "=", Boolean.TRUE);
            qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            qfilter.and("dimension.number", "=", getDimKeyCache().get(f7Key));
            f7.setCustomFilter(qfilter);
            f7.setEntity("bcm_userdefinedmembertree");
            // The id is read from the same cache map under the field key plus "id". For field dim2
            // the code reads "dim2id" for the id and "dim2" for the number.
            f7.setDimId(LongUtil.toLong(getDimKeyCache().get(f7Key + "id")));
            f7.setDimNumber(getDimKeyCache().get(f7Key));
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit account = this.getControl(ctl_account);
        BasedataEdit auditTrailEdit = this.getControl(ctl_audittrail);
        BasedataEdit processEdit = this.getControl(ctl_process);
        account.addBeforeF7SelectListener(this);
        auditTrailEdit.addBeforeF7SelectListener(this);
        processEdit.addBeforeF7SelectListener(this);
        addItemClickListeners("toolbarap");
        for (int i = 1; i <= 6; i++) {
            BasedataEdit bd = this.getControl("dim" + i);
            bd.addBeforeF7SelectListener(this);
        }
    }
    /**
     * Builds a map keyed by grid field for each user-defined dimension of the model. The field key
     * gives the dimension number, field+"name" gives its name and field+"id" gives its
     * bcm_dimension id. For user-defined dimensions [A, B] mapped to dim1 and dim2, the result is
     * {dim1:A, dim1name, dim1id, dim2:B, dim2name, dim2id}. The first call serializes the map into
     * the page cache and later calls deserialize it. Each call returns a fresh map, so callers may
     * change it freely.
     */
    public Map<String, String> getDimKeyCache() {
        Map<String,String> dimKeyMap=new HashMap<>(16);
        String cacheDim = getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            String selectFields = "id,name,number,issysdimension,fieldmapped";
            QFilter[] qfilter = new QFilter[] { new QFilter("model", "=", getModelId()) };
            // Reads every dimension of the model ordered by dseq. The result is used only to look
            // up a dimension's id by its number.
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter,
                    "dseq");
            // The map is keyed by dimension number. Collectors.toMap requires those numbers to be
            // distinct within the model.
            Map<String,DynamicObject> dynamicObjectMap=userDefines.stream().
                    collect(Collectors.toMap(e->e.getString("number"),e->e));


            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName = DimensionServiceHelper
                    .getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            for (int i = 1; i <= userDefineds.size(); i++) {
                String userDefinedNumber = userDefineds.get(i - 1);
                dimKeyMap.put(numMapped.get(userDefinedNumber), userDefinedNumber);
                dimKeyMap.put(numMapped.get(userDefinedNumber) + "name", userName.get(userDefinedNumber));
                // Relies on each user-defined dimension number having a bcm_dimension row for this
                // model.
                dimKeyMap.put(numMapped.get(userDefinedNumber) + "id", dynamicObjectMap.get(userDefinedNumber).getString("id"));
            }
            // CACHE_DIM is never removed in this class, so the map built on the first call is
            // reused for the rest of the page's life.
            getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeyMap));
        } else {
            dimKeyMap.putAll((Map)ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return dimKeyMap;
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("saveData".equals(com.getOperation())) {
            actionSave();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_confirm".equals(evt.getItemKey())){
            actionSave();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getModelId returns 0 when neither the page cache nor the custom params hold a model id,
        // and it has already shown a tip. In that case the form is left uninitialised.
        if (getModelId() == 0L) {
            return;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // The custom parameter may be missing or "0". Either case falls back to the model chosen
        // through UserSelectUtil for the model field.
        String modelId = (String) map.get("KEY_MODEL_ID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)||modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);//默认取值
        }
        // The error notification does not stop the method. The remaining steps run with whatever
        // value modelId holds.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)){
            getView().showErrorNotification(ResManager.loadKDString("体系id为空。","AdjSettingEditPlugin_1","fi-bcm-formplugin",new Object[0]));
        }
        // Putting the id in the page cache makes getModelId, which checks the cache first, return
        // this id from here on.
        getPageCache().put("KEY_MODEL_ID", modelId);
        //自定义赋值
        this.getModel().setValue(ctl_model, modelId);
        //展开面板
        Container flexpanelap11 = this.getControl("flexpanelap11");
        flexpanelap11.setCollapse(false);

        // Order of setup: grid columns first, from the model's dimensions, then business-type
        // options, then the debit/credit options from the template's fields.
        initEntryEntity();
        initBusinessType();
        initFiledNameCombos();

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String tempid = (String)this.getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String)this.getView().getFormShowParameter().getCustomParam(templatenumber);
        // A missing template id or number only raises a notification. The values are still cached
        // and written to the model below.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(tempid)||kd.bos.dataentity.utils.StringUtils.isEmpty(tempnumber)){
            getView().showErrorNotification(ResManager.loadKDString("模板id或者模板编码为空。","AdjSettingEditPlugin_2","fi-bcm-formplugin",new Object[0]));
        }
        getPageCache().put(templateid,tempid);
        this.getModel().setValue(templateid,tempid);
        getPageCache().put(templatenumber,tempnumber);
        // The template number is passed directly from the show parameter, because the number
        // prefix comes from the template.
        this.setAdjSetingNumber(tempid,tempnumber,status);

        // A row-less header default: if no process is set yet, it takes the model's EJE process
        // member.
        if(this.getModel().getValue(ctl_process)==null){
            IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
            this.getModel().setValue(ctl_process, eje.getId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModelId() == 0L) {
            return;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String modelId = (String) map.get("KEY_MODEL_ID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)||modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)){
            getView().showErrorNotification(ResManager.loadKDString("体系id为空。","AdjSettingEditPlugin_1","fi-bcm-formplugin",new Object[0]));
        }
        getPageCache().put("KEY_MODEL_ID", modelId);
        //自定义赋值
        this.getModel().setValue(ctl_model, modelId);
        //展开面板
        Container flexpanelap11 = this.getControl("flexpanelap11");
        flexpanelap11.setCollapse(false);

        initEntryEntity();
        initBusinessType();
        initFiledNameCombos();

        String tempid = (String)this.getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String)this.getView().getFormShowParameter().getCustomParam(templatenumber);
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(tempid)||kd.bos.dataentity.utils.StringUtils.isEmpty(tempnumber)){
            getView().showErrorNotification(ResManager.loadKDString("模板id或者模板编码为空。","AdjSettingEditPlugin_2","fi-bcm-formplugin",new Object[0]));
        }

        // Only fills the process when it is empty, so a process stored on an existing setting is
        // kept.
        if(this.getModel().getValue(ctl_process)==null){
            IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
            this.getModel().setValue(ctl_process, eje.getId());
        }

        getPageCache().put(templateid,tempid);
        this.getModel().setValue(templateid,tempid);
        getPageCache().put(templatenumber,tempnumber);

    }

    // 新增时按模板下已有编码的最大序号加1生成编码
    private void setAdjSetingNumber(String tempid,String tempnumber,OperationStatus status ){
        // A number is assigned only in ADDNEW status. Opening an existing setting keeps its
        // number.
        if(OperationStatus.ADDNEW == status){
            int maxNum = 0;
            String selectFields = "id,name,number";
            QFilter fmodelid = new QFilter("model", "=", getModelId());
            QFilter ftemplateid = new QFilter("templateid", "=", ConvertUtil.convertObjToLong(tempid));
            QFilter[] filters = {fmodelid, ftemplateid};
            String orderBys = "id";
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_adjsetting", selectFields, filters, orderBys);
            if (!CollectionUtils.isEmpty(dcs)) {
                // Each existing number of the same model and template is split on "_", and its
                // last segment is parsed as an integer. That segment must be numeric, because
                // Integer.valueOf throws otherwise.
                Optional<Integer> max = dcs.stream().map(e -> {
                    String[] split = e.getString("number").split("_");
                    return Integer.valueOf(split[split.length - 1]);
                }).max(Integer::compareTo);
                if (max.isPresent()) {
                    maxNum = max.get();
                }
            }
            // Pads the next sequence to four digits. For existing numbers T_0003 and T_0007, the
            // max is 7 and the new number is "T_0008". With no rows the result is "T_0001". From
            // 10000 on, the sequence simply grows past four digits.
            getModel().setValue("number", tempnumber+"_"+String.format("%04d", maxNum + 1));
        }
    }

    /**
     * Fills the business-type combo from the enum values of extension field INTR_001. Each value
     * becomes both the label and the stored value. Only the first returned field is used. If
     * nothing is returned, the combo keeps its designed items.
     */
    private void initBusinessType() {
        List<IntrField> intrFields = QueryIntrDataHelper.queryExtFieldByNumbers(
                this.getModelId(), Sets.newHashSet("INTR_001"));
        if (intrFields != null && intrFields.size() > 0){
            List<Object> eunmList = intrFields.get(0).getEunmList();
            if (eunmList != null && eunmList.size() > 0){
                ComboEdit comboEdit = this.getControl("businesstype");
                List<ComboItem> comboItems = new ArrayList<>(10);
                eunmList.forEach(e->{
                    comboItems.add(new ComboItem(new LocaleString(e.toString()), e.toString()));
                });
                comboEdit.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public long getModelId(){
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return 0;
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if(("debit").equals(actionId) || ("credit").equals(actionId)){
            if(e.getReturnData()!=null){
                EntryGrid entityGrid = (EntryGrid) this.getView().getControl(ctl_entryentity);
                int[] selectRows = entityGrid.getSelectRows();
                // The result goes to the first selected grid row. If no row is selected, the
                // return is dropped.
                if (selectRows.length < 1) {
                    return;
                }
                int selectRow = selectRows[0];

                HashMap<String, String> returnData = (HashMap<String, String>) e.getReturnData();
                // The formula goes to dcformula and the name to the column that matches the action
                // id. The opposite column is then cleared, so a row holds at most one side.
                this.getModel().setValue("dcformula",returnData.get("formula"),selectRow);
                this.getModel().setValue(actionId,returnData.get("name"),selectRow);
                if(("debit").equals(actionId)){
                    this.getModel().setValue("credit","",selectRow);
                }else {
                    this.getModel().setValue("debit","",selectRow);
                }
            }
        }
    }

    /**
     * Builds one option list that both the debit and credit combos share. The first option is the
     * balancing item with value "Bn()". It is followed by every currency-type field of the
     * template, each with its extension field id as the value. The template and model ids are read
     * from the show parameters, not from the page cache. When the query returns no rows, the
     * combos keep their designed items.
     */
    private void initFiledNameCombos() {
        String templateId =(String) this.getFormCustomParam("templateid");
        String modelId =(String) this.getFormCustomParam("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(templateId) && StringUtils.isNotEmpty(modelId)){
            QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
            qFilter.and("id","=",LongUtil.toLong(templateId));
            DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("bcm_papertemplate",
                            "id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
                            new QFilter[]{qFilter});
            if (dynamicObjects != null && dynamicObjects.size() > 0){
                ComboEdit debitComboEdit = this.getControl("debit");
                ComboEdit creditComboEdit = this.getControl("credit");
                List<ComboItem> comboItems = new ArrayList<>(10);
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("平衡数","AdjSettingEditPlugin_15","fi-bcm-formplugin",new Object[0])), "Bn()"));
                Map<String, String> map = new HashMap<>(16);
                dynamicObjects.forEach(e->{
                    String number = e.getString("papertemplatefield.extmodelfield.extfield.number");
                    String name = e.getString("papertemplatefield.extmodelfield.extfield.name");
                    String id = e.getString("papertemplatefield.extmodelfield.extfield.id");
                    String dataType = e.getString("papertemplatefield.extmodelfield.extfield.datatype");
                    // Non-currency fields are skipped, because only amount fields can act as a
                    // debit or credit source.
                    if(DataTypeEnum.CURRENCY.index.equals(dataType)){
                        comboItems.add(new ComboItem(new LocaleString( name), id));
                        map.put(id,name);
                    }
                });
                debitComboEdit.setComboItems(comboItems);
                creditComboEdit.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key))
            return;
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Choosing my company always copies the value into entity on the same row.
        if(ctl_mycompany.equals(key)){
            Object value = this.getModel().getValue(ctl_mycompany, rowIndex);
            this.getModel().setValue(ctl_entity,value,rowIndex);
        }
        // The reverse copy, from entity to my company, happens only when the model has the
        // my-company dimension. That flag is cached by initEntryEntity.
        if(ctl_entity.equals(key) && getExistsMycompanyDim()) {
            Object value = this.getModel().getValue(ctl_entity, rowIndex);
            this.getModel().setValue(ctl_mycompany,value,rowIndex);

        }
        if(ctl_debit.equals(key)){
            Object value = this.getModel().getValue(ctl_debit, rowIndex);
            // Only a non-empty value clears the other side. When the cleared side fires its own
            // change with an empty value, it therefore does not clear the first side back.
            if(value!=null && !"".equals(value)){
                this.getModel().setValue(ctl_credit,"",rowIndex);
            }
        }
        if(ctl_credit.equals(key)){
            Object value = this.getModel().getValue(ctl_credit, rowIndex);
            if(value!=null && !"".equals(value)){
                this.getModel().setValue(ctl_debit,"",rowIndex);
            }
        }
    }

    /**
     * Reads the flag cached by initEntryEntity. It returns false when the flag has not been cached
     * yet.
     */
    private Boolean getExistsMycompanyDim() {
        String s = getPageCache().get(KEY_EXISTSMYCOMPANYDIM);
        if (StringUtils.isNotEmpty(s)) {
            return Boolean.valueOf(s);
        }
        return Boolean.FALSE;

    }

    /**
     * Shapes the entry grid from the model in the model field, so that field must already be set.
     * Each of dim1 to dim6 is shown and made mandatory, with the dimension's name as its header,
     * when a user-defined dimension is mapped to it. Otherwise it is hidden.
     */
    private void initEntryEntity(){
        DynamicObject modelDyn = (DynamicObject)this.getModel().getValue(ctl_model);
        EntryGrid grid = this.getControl(CTL_ENTRYENTITY);
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "dim"+i;
            String  userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                String userDefinedName = dimKeyCache.get(userDefinedIndex + "name");
                grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
                grid.setMustInput(userDefinedIndex, true);
                this.getView().setVisible(true,userDefinedIndex);
            }else {
                this.getView().setVisible(false,userDefinedIndex);
            }
        }
        // Audit trail, change type, data sort, multi-GAAP and my company are each shown and made
        // mandatory only when the model has that dimension or supports that feature. The same
        // conditions are checked again at save time.
        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(modelDyn.getLong("id"));
        this.getView().setVisible(existAuditTrail,ctl_audittrail);
        grid.setMustInput(ctl_audittrail,existAuditTrail);
        boolean existChangeType = MemberReader.isExistChangeTypeDimension(modelDyn.getLong("id"));
        this.getView().setVisible(existChangeType,ctl_changetype);
        grid.setMustInput(ctl_changetype,existChangeType);
        boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
        this.getView().setVisible(isspptdatasort,ctl_datasort);
        grid.setMustInput(ctl_datasort,isspptdatasort);
        boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
        this.getView().setVisible(isspptmultrule,ctl_multigaap);
        grid.setMustInput(ctl_multigaap,isspptmultrule);

        boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
        this.getView().setVisible(existsMyCompanyDim,ctl_mycompany);
        grid.setMustInput(ctl_mycompany,existsMyCompanyDim);
        // The flag is cached so that propertyChanged can decide on the entity-to-my-company copy
        // without querying again.
        getPageCache().put(KEY_EXISTSMYCOMPANYDIM, Boolean.toString(existsMyCompanyDim));

        // Refreshes the grid so the header, visibility and mandatory changes made above are shown.
        this.getView().updateView(CTL_ENTRYENTITY);
    }

    /**
     * After validation passes, the steps run in this order: save the setting, put the new id in
     * the parent page cache under "focusnodeid", send "refreshPage" to the setting list, then
     * stamp the template's modifier and modify time. Last come the success message on the parent
     * view and the operation log.
     */
    private void actionSave() {
        if (this.checkDataBeforeSave()) {
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity(true);
            // The returned array is used to read the saved id, which the list can use to focus on
            // the new node after refreshing.
            DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            IPageCache pageCache1 = this.getPageCache(this.getView().getParentView());
            pageCache1.put("focusnodeid", ids[0].getString("id"));
            CommandParam com = new CommandParam("bcm_adjsetting", "bcm_adjsettinglist", "refreshPage");
            this.sendMsg(this.getView(),com);

            // The template id is read from the show parameter. The template must exist, because
            // the loaded object is updated without a null check.
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(getFormCustomParam("templateid")));
            DynamicObject template = BusinessDataServiceHelper.loadSingle("bcm_papertemplate", "id,modifier,modifytime", new QFilter[]{qf});
            template.set("modifier", getUserId());
            template.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{template});
            this.getView().getParentView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "InnerTradeTemplatePlugin_9", "fi-bcm-formplugin", new Object[0]));
            this.writeLog(OpItemEnum.SAVE.getName(), dynamicObject.getString("number") + OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Validates the setting before save. It stops at the first failure and shows the message on
     * the parent view. If the header has no model, all row checks are skipped and the method
     * returns true.
     */
    private boolean checkDataBeforeSave(){
        DynamicObject dyObj = this.getModel().getDataEntity(true);
        String name = dyObj.getString("name");
        String businesstype = dyObj.getString("businesstype");
        if(StringUtils.isEmpty(name)){
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "AdjSettingEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if(StringUtils.isEmpty(businesstype)){
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("业务类型不能为空。", "AdjSettingEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        DynamicObject model = dyObj.getDynamicObject("model");
        if(model !=null){
            Map<String, String> dimKeyCache = getDimKeyCache();
            boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
            boolean existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
            // The model's dimension flags are fetched again here rather than taken from the grid
            // state, so saving does not depend on what initEntryEntity showed.
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));

            boolean isspptdatasort = model.getBoolean("isspptdatasort");
            boolean isspptmultrule = model.getBoolean("isspptmultrule");
            boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));

            DynamicObjectCollection entryCollection = dyObj.getDynamicObjectCollection(CTL_ENTRYENTITY);
            if (entryCollection == null || entryCollection.size() <= 0) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请至少填写一行分录明细。",
                        "AdjSettingEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return false;
            }else {
                int index = 1;
                boolean isContainsBn = false;
                int bnEntryCount = 0;
                for (DynamicObject row : entryCollection) {
                    // The message template takes the 1-based row number (%d) and the label of the
                    // missing field (%s). For example, a missing account on the third row reports
                    // row 3.
                    String msg = ResManager.loadKDString("请填写分录明细第%d行“%s”字段。",
                            "AdjSettingEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    if(row.get(ctl_account)==null){
                        this.getView().getParentView().showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("科目","AdjSettingEditPlugin_5","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(StringUtils.isEmpty(row.getString(ctl_credit)) && StringUtils.isEmpty(row.getString(ctl_debit))){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("借方或贷方","AdjSettingEditPlugin_6","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    // A row counts once even if both of its sides hold the balancing item.
                    if("Bn()".equals(row.getString(ctl_credit)) ||"Bn()".equals(row.getString(ctl_debit)) ){
                        isContainsBn = true;
                        bnEntryCount ++;
                    }
                    if(existChangeType && row.get(ctl_changetype)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("变动类型","AdjSettingEditPlugin_7","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(existAuditTrail && row.get(ctl_audittrail)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("审计线索","AdjSettingEditPlugin_8","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(isspptdatasort && row.get(ctl_datasort)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("数据分类","AdjSettingEditPlugin_9","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(isspptmultrule && row.get(ctl_multigaap)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("准则","AdjSettingEditPlugin_10","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(existsMyCompanyDim && row.get(ctl_mycompany)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("我方组织","AdjSettingEditPlugin_11","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(row.get(ctl_entity)==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("组织","AdjSettingEditPlugin_16","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    if(row.get("opcompany")==null){
                        this.getView().getParentView()
                                .showErrorNotification(String.format(msg,index
                                ,ResManager.loadKDString("往来组织","AdjSettingEditPlugin_17","fi-bcm-formplugin",new Object[0])));
                        return false;
                    }
                    // Every user-defined dimension of the model must be filled in on every row.
                    // The row field key comes from numMapped, and the label in the message comes
                    // from the name cached in getDimKeyCache.
                    for (int i = 1; i <= userDefineds.size(); i++) {
                        if(row.get(numMapped.get(userDefineds.get(i - 1)))==null){
                            this.getView().getParentView()
                                    .showErrorNotification(String.format(msg,index
                                    ,dimKeyCache.get(numMapped.get(userDefineds.get(i - 1)) + "name")));
                            return false;
                        }
                    }
                    index++;
                }
                // Exactly one row must use the balancing item. With zero rows or with two rows
                // using "Bn()", the save is refused.
                if (!isContainsBn || bnEntryCount != 1) {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请设置一行平衡数分录明细。", "AdjSettingEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
}
