/*
 * Edits the data collection plans (bcm_datacollectplan) of one model in an entry grid. On new data
 * it loads the user's own plans and the model's public plans (scope 1) into rows. Each row picks
 * organizations, template catalogs, templates and execution statuses, and OK writes all changes
 * back in one transaction. The three pickers are narrowed to the model and the user's permissions,
 * and statuses arrive from a modal form as a JSON integer list shown as a semicolon string. Page
 * cache flags (ischange, save, close) decide whether closing needs a confirmation.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registers itself as the F7 listener of its own fields so beforeF7Select can narrow each picker;
 * every query takes its model id from the "model" custom parameter of the form.
 */
public class DataScreenPlanPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MiddleLibOutPut.class);
    /**
     * Page cache keys; SAVE and CLOSE are put only just before the view closes itself, which lets
     * beforeClosed tell a deliberate close from the user's close.
     */
    private static final String ROWCOUNT = "rowcount";
    private static final String CLOSE = "close";
    private static final String SAVE = "save";
    private static final String EXECSTATUS = "execstatus";
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // These three keys must match the ones beforeF7Select tests, or a picker opens without its
        // extra filters.
        BasedataEdit organization = (BasedataEdit) this.getControl("entity");
        BasedataEdit catalog = (BasedataEdit) this.getControl("catalog");
        BasedataEdit template = (BasedataEdit) this.getControl("template");
        organization.addBeforeF7SelectListener(this);
        catalog.addBeforeF7SelectListener(this);
        template.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_ok", "btn_cancel", EXECSTATUS);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // 判断是第一次选择方案，还是之前已经选择过方案
        int rowcount = (int) entryGrid.getEntryData().getData().get(ROWCOUNT);
        // A non-zero row count from the grid data is remembered under ROWCOUNT; confirmCallBack
        // removes it on a confirmed close.
        if (rowcount != 0) {
            this.getView().getPageCache().put(ROWCOUNT, ROWCOUNT);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
        case "btn_ok":
            this.operaPlans();
            break;
        case "btn_cancel":
            this.getView().close();
            break;
        case EXECSTATUS:
            // Modal status picker; the callback id EXECSTATUS routes its return value to
            // closedCallBack.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_execstatus");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, EXECSTATUS));
            this.getView().showForm(formShowParameter);
            break;
        default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field edit marks the form dirty, which beforeClosed checks.
        this.getView().getPageCache().put("ischange", "true");
    }

    /**
     * 执行操作
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Deleting a row is an operation, not a property change, so it has to set the dirty flag
        // here as well.
        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().getPageCache().put("ischange", "true");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 未保存、未确认关闭且有修改时，提示确认
        if (this.getView().getPageCache().get(SAVE) == null && this.getView().getPageCache().get(CLOSE) == null
                && this.getView().getPageCache().get("ischange") != null) {
            // The close is cancelled and a question shown instead; a Yes in confirmCallBack puts
            // CLOSE and closes again, and this check then lets it through.
            this.getView().showConfirm(ResManager.loadKDString("修改不会保存，确认关闭窗口。", "DataScreenPlanPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE, this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            // Only a Yes closes; any other answer keeps the form open with its edits.
            this.getView().getPageCache().remove(ROWCOUNT);
            this.getView().getPageCache().put(CLOSE, CLOSE);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The status text goes to the row that is current when the modal closes.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);

        if (returnData != null && EXECSTATUS.equals(actionId)) {

            // An empty list leaves the row's status unchanged.
            List<Integer> execStatus = JSON.parseObject(returnData.toString(), List.class);
            StringBuilder stringBuilder = new StringBuilder();
            if (execStatus.size() > 0) {
                getExecStatus(execStatus, stringBuilder);
                this.getModel().setValue(EXECSTATUS, stringBuilder.toString(), currentRowIndex);
            }
        }
    }

    /**
     * Validates the user's rows, splits them into updates (id set) and additions (id 0), deletes
     * stored plans whose rows were removed, checks names against all stored plans and saves, all
     * in one transaction. Any validation failure shows a message and returns before anything is
     * written, leaving the form open.
     */
    private void operaPlans() {
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        // 只能修改自己的方案及新增行（creator为0），方案名不能重复，根据id区分是否为更新操作
        List<DynamicObject> dataLists =
                datas.stream().filter(row -> row.getLong("creator") == userId.longValue() || row.getLong("creator")==0).collect(Collectors.toList());
        List<DynamicObject> updatePlans = new ArrayList<>(16);
        List<DynamicObject> addPlans = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);
        // Holds only the current user's plans in model 0 and the current model. Those of the
        // current model with no matching row in the entry end up deleted.
        DynamicObject[] existPlans = queryExistPlans(userId, false);
        // Plan ids are primary keys, so toMap sees no duplicate keys.
        Map<Long,DynamicObject> existPlanDys = Arrays.stream(existPlans).collect(Collectors.toMap(row -> row.getLong("id"),row -> row));
        for (DynamicObject data : dataLists) {
            // The name is compared in the current locale only.
            String planName = data.getLocaleString("planname").getLocaleValue();
            if(StringUtils.isEmpty(planName)){
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为空。","DataScreenPlanPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Duplicates are checked here only among the rows kept above; names of other users'
            // plans are checked against stored data inside the transaction.
            if(nameList.contains(planName)){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s方案名称重复。","DataScreenPlanPlugin_4", "fi-bcm-formplugin", new Object[0]),planName));
                return;
            }
            nameList.add(planName);
            // A plan needs at least one criterion: an organization, a catalog, a template or a
            // status.
            if (data.getDynamicObjectCollection("entity").size() == 0 && data.getDynamicObjectCollection("catalog").size() == 0
                    && data.getDynamicObjectCollection("template").size() == 0 && StringUtils.isEmpty(data.getString("execstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("组织、模板分类、模板和执行状态不能全为空。","DataScreenPlanPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Sets drop repeated ids; each is stored as a JSON array such as [101,102], and an
            // empty selection becomes [].
            Set<Long> entitySet = data.getDynamicObjectCollection("entity").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> catalogSet = data.getDynamicObjectCollection("catalog").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> templateSet = data.getDynamicObjectCollection("template").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toSet());
            String entityIds = JSON.toJSONString(entitySet);
            String catalogIds = JSON.toJSONString(catalogSet);
            String templateIds = JSON.toJSONString(templateSet);
            String execStatusStr = data.getString("execstatus");
            String execStatus = "";
            if (StringUtils.isNotEmpty(execStatusStr)) {
                // A trailing ";" as written by getExecStatus yields no empty element, because
                // String.split drops trailing empty strings. Statuses are matched in enum order,
                // not in the order typed.
                List<String> statusList = Arrays.asList(execStatusStr.split(";"));
                List<Integer> status = new ArrayList<>();
                for (DataCollectRecordEnum value : DataCollectRecordEnum.values()) {
                    if (statusList.contains(value.getValue())) {
                        // Stores index minus 48, the same offset getExecStatus subtracts when
                        // reading, so saved lists read back into the same text.
                        status.add(value.index - 48);
                    }
                }
                execStatus = JSON.toJSONString(status);
            }
            String scope = data.getString("scope");
            // An empty scope is saved as "0"; buildEntry treats scope "1" as a public plan other
            // users also see.
            scope = StringUtils.isEmpty(scope)?"0":scope;
            long id = data.getLong("id");
            //方案id不为0，为编辑场景
            if(id != 0){
                // Removing the matched id from the map means that, after the loop, the map holds
                // only the user's stored plans whose rows were taken out of the entry. Those of
                // the current model are deleted below.
                DynamicObject plan = existPlanDys.remove(id);
                // updatePlan also sets the creator to the current user.
                updatePlan(plan,planName,entityIds,templateIds,catalogIds,execStatus,scope);
                updatePlans.add(plan);
            }else {
                DynamicObject plan = collectPlan(planName,entityIds,templateIds,catalogIds,execStatus,scope);
                addPlans.add(plan);
            }
        }
        // Nothing to delete, update or add, for example when every row belongs to another user and
        // the user has no stored plans.
        if(existPlanDys.isEmpty() && updatePlans.isEmpty() && addPlans.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("只能修改自己创建的方案。","DataScreenPlanPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The delete, updates and additions commit together; markRollback in the catch undoes all
        // of them.
        try(TXHandle tx = TX.required()){
            try{
                //删除已从分录中移除的方案
                if(!existPlanDys.isEmpty()){
                    // Limited to the current model, so the user's model-0 plans left in the map
                    // are never deleted here.
                    DeleteServiceHelper.delete("bcm_datacollectplan", new QFilter("id", "in",existPlanDys.keySet()).and("model", "=", getmodelId()).toArray());
                }
                //重新查询采集方案,为了方案名校验
                DynamicObject[] plans = queryExistPlans(0L,false);
                // If two stored plans share a name, the later one's id wins.
                Map<Object,Long> name2id = new HashMap<>(10);
                for(DynamicObject plan : plans){
                    name2id.put(plan.getLocaleString("planname").getLocaleValue(),plan.getLong("id"));
                }
                //方案名不能重复 (priavte和public都不能重复),更新集合校验
                if(!updatePlans.isEmpty()){
                    for(DynamicObject dy : updatePlans){
                        String planname = dy.getLocaleString("planname").getLocaleValue();
                        //非当前编辑的方案名和其他人的方案名重复
                        if(name2id.containsKey(planname)){
                            Long id = name2id.get(planname);
                            // A plan may keep its own name: plan 7 saved as "A" maps A to 7 and
                            // passes, but if stored plan 8 is named "A" it fails. Names are
                            // compared with stored names before any update is written.
                            if(id.longValue() != dy.getLong("id")){
                                throw new KDBizException(String.format(ResManager.loadKDString("方案名称: %s 已存在。","DataScreenPlanPlugin_6", "fi-bcm-formplugin", new Object[0]),planname));
                            }
                        }
                    }
                    SaveServiceHelper.update(updatePlans.toArray(new DynamicObject[updatePlans.size()]));
                }
                //方案名不能重复 (priavte和public都不能重复),新增方案重复
                if(!addPlans.isEmpty()){
                    // Any stored plan of any user with the same name blocks a new plan.
                    List<String> addNames = addPlans.stream().map(row -> row.getLocaleString("planname").getLocaleValue()).collect(Collectors.toList());
                    for(String saveName : addNames){
                        //保存方案名和其他人的方案名重复
                        if(name2id.containsKey(saveName)){
                            throw new KDBizException(String.format(ResManager.loadKDString("方案名称: %s 已存在。","DataScreenPlanPlugin_6", "fi-bcm-formplugin", new Object[0]),saveName));
                        }
                    }
                    SaveServiceHelper.save(addPlans.toArray(new DynamicObject[addPlans.size()]));
                }
            }catch(Exception ex){
                // The error is shown and the form stays open with its edits; nothing returns to
                // the parent.
                tx.markRollback();
                this.getView().showErrorNotification(ex.getMessage());
                log.error(ThrowableHelper.toString(ex));
                return;
            }
        }
        // SAVE makes beforeClosed skip the confirmation for this close.
        this.getView().returnDataToParent(true);
        this.getView().getPageCache().put(SAVE, SAVE);
        this.getView().close();
    }

    /**
     * Loads plans of model 0 and the current model; a non-zero user id narrows them to that
     * creator, and withScope adds the current model's public plans with an OR.
     */
    private DynamicObject[] queryExistPlans(Long userId,boolean withScope) {
        List<Long> modelIds = new ArrayList<>(2);
        Long modelId = getmodelId();
        modelIds.add(0L);
        modelIds.add(modelId);
        QFilter qFilter = new QFilter("model", "in", modelIds);
        // The Long is unboxed, so 0L and a null-free id compare by value.
        if (userId != 0) {
            //1. 全局： 查询公共方案和当前模型的方案，包括所有人创建的，所以不应该有creator
            //2. 个人：只能查询自己创建的
            qFilter.and("creator", "=", userId);
        }
        // Both callers pass false, so the OR branch is unused by them.
        if(withScope){
            qFilter.or(new QFilter("model", "=", modelId).and("scope", "=", '1'));
        }
        DynamicObject[] existPlans = BusinessDataServiceHelper.load("bcm_datacollectplan", "mulcatalog,planname, mulentity, multemplate, execstatus, creator, scope", qFilter.toArray());
        return existPlans;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are loaded only when the form creates new data, not on every bind.
        buildEntry();
    }

    /**
     * Builds an unsaved plan in the current model owned by the current user; the id fields are the
     * JSON arrays built in operaPlans.
     */
    private DynamicObject collectPlan(String planName, String mulentity,String multemplate,String mulcatalog,String execStatus,String scope){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectplan");
        dy.set("model", getmodelId());
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("execstatus", execStatus);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        dy.set("scope",scope);
        return dy;
    }

    /**
     * Overwrites the loaded plan in place; the caller saves it later with
     * SaveServiceHelper.update.
     */
    private void updatePlan(DynamicObject dy, String planName, String mulentity,String multemplate,String mulcatalog,String execStatus,String scope){
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("execstatus", execStatus);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        dy.set("scope",scope);
    }

    /**
     * 将当前用户的方案和当前模型的公共方案加载到分录中
    */
    private void buildEntry() {
        IDataModel model = this.getModel();
        Long modelId = getmodelId();
        //查询个人方案和公共方案
        QFilter qf = new QFilter("model", "=", modelId).and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        // The model condition is repeated in the OR branch so public plans of other models are not
        // matched; plans of model 0 are not loaded into the entry.
        qf.or(new QFilter("model","=",modelId).and("scope","=", '1'));
        DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datacollectplan", "id, planname, mulentity, multemplate, mulcatalog,execstatus,scope, creator", new QFilter[]{qf});
        if (CollectionUtils.isEmpty(plans)) {
            return;
        }
        // Rows are created in one batch and filled in query order.
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, plans.size());
        for (int i = 0; i < plans.size(); i++) {
            int rowNum = rows[i];
            DynamicObject plan = plans.get(i);
            model.setValue("planname", plan.get("planname"), rowNum);
            if (StringUtils.isNotEmpty(plan.getString("mulentity"))) {
                // The stored JSON array of ids is set on the multi-select field as an array; an
                // empty array leaves the field blank.
                List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
                if (mulentity.size() > 0) {
                    model.setValue("entity", mulentity.toArray(), rowNum);
                }
            }
            if (StringUtils.isNotEmpty(plan.getString("multemplate"))) {
                List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
                if (multemplate.size() > 0) {
                    model.setValue("template", multemplate.toArray(), rowNum);
                }
            }
            if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
                List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
                if (mulcatalog.size() > 0) {
                    model.setValue("catalog", mulcatalog.toArray(), rowNum);
                }
            }
            if (StringUtils.isNotEmpty(plan.getString(EXECSTATUS))) {
                // Integers are turned back into status text by getExecStatus.
                List<Integer> execStatus = JSON.parseObject(plan.getString(EXECSTATUS), List.class);
                StringBuilder stringBuilder = new StringBuilder();
                if (execStatus.size() > 0) {
                    getExecStatus(execStatus, stringBuilder);
                    model.setValue(EXECSTATUS, stringBuilder.toString(), rowNum);
                }
            }
            String scope = plan.getString("scope");
            scope = StringUtils.isEmpty(scope)?"0":scope;
            model.setValue("scope",scope,rowNum);
            // Creator and id are kept on the row so operaPlans can filter rows by owner and choose
            // update or add.
            model.setValue("creator",plan.getLong("creator"),rowNum);
            model.setValue("id",plan.getLong("id"),rowNum);
        }
    }
    /**
     * 获取执行状态字符串
    */
    private void getExecStatus(List<Integer> execStatus, StringBuilder stringBuilder) {
        DataCollectRecordEnum[] values = DataCollectRecordEnum.values();
        for (DataCollectRecordEnum value : values) {
            if (execStatus.contains(value.index - 48)) {
                stringBuilder.append(value.getValue()).append(";");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Long modelId = getmodelId();    //获取模型id
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        // Hides the approved filter of the list picker for all three fields.
        parameter.setShowApproved(false);
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // The catalog picker uses the generic list form with its own caption.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("catalog")) {
            formShowParameter.setCaption(ResManager.loadKDString("模板分类", "FormulaParamListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setFormId("bos_listf7");
        }
        // Without a model id, the picker is limited to records whose model is null and the
        // permission filters are skipped.
        if (modelId == null) {
            modelFilterNull(listParameter);
            return;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        List<QFilter> qFilterList = listParameter.getQFilters();
        qFilterList.add(qFilter);

        // Permitted organizations and the model's catalogs are computed for every field, though
        // each is used by only one branch.
        DynamicObjectCollection havePermOrgSet = TemplateRangeService.getHavePermOrgSet(modelId);
        Set<Long> orgIds = havePermOrgSet.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> catalogs = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id", qFilter.toArray());
        Set<Long> catalogIds = catalogs.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")) {
            // Organizations are limited to those the user has permission on in this model.
            listParameter.getQFilters().add(new QFilter("id", "in", orgIds));
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("catalog")) {
            QFilter filter = new QFilter("id", "in", catalogIds);
            // Only catalog records of the template catalog type, inside the model's catalogs, are
            // offered.
            qFilterList.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType() + ""));
            qFilterList.add(filter);
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("template")) {
            // 通用模板
            Set<Long> perm = getPerm();        //获取无录入数据权限的模板
            // Templates the user has no entry permission on are excluded; the set is empty for
            // model managers, so nothing is excluded for them.
            qFilterList.add(new QFilter("id", "not in", perm));
            qFilterList.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
            // Templates of the common types, ordered by their sequence.
            listParameter.setOrderBy("sequence");
        }
    }

    private Long getmodelId() {
        // Reads the id from the "model" JSON custom parameter; a missing id returns null, which
        // beforeF7Select handles.
        JSONObject model = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("model");
        Long modelId = model.getLong("id");
        return modelId;
    }

    private void modelFilterNull(ListFilterParameter listParameter) {
        List<QFilter> qFilterList = listParameter.getQFilters();
        // A model filter of null limits the picker to records with no model.
        QFilter filter = new QFilter("model", "=", null);
        qFilterList.add(filter);
    }

    //获取无录入数据权限的模板
    private Set<Long> getPerm() {
        // Model managers get an empty set, so no template is excluded for them.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        // The permission map links a permission type key to template ids for this model and user.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            // Only entries whose key equals the NO permission index are collected; other
            // permission types are ignored.
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }
}
