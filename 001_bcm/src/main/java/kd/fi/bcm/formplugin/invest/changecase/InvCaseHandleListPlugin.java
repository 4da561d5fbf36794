/*
 * Lists org-change-case processing records (bcm_invcasepagedim) for the chosen model, scenario,
 * year and consolidation scheme, and lets the user generate, delete, execute and recall them. The
 * left tree lists the change cases the user may access. The id of the focused case is kept in the
 * page cache under focusCase, so buildLeftTree can refocus it after rebuilding the tree, and
 * refrushBillList then narrows the list by the tree's focus; for this reason the tree is always
 * rebuilt before the list. Loading orgs opens a modal form, and its close callback drives
 * handleLoadOrg, which builds one record per case, org and target period, skips existing ones, and
 * saves them in one batch. Execute and recall both go through viewAction, which holds a
 * distributed lock while the case service processes the selected records and then reports success
 * and failure counts.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimRunService;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 组织变动方案数据处理页面
 */
public class InvCaseHandleListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Key of the tree control; node "0" is the synthetic root, and every child node id is a change
     * case id, which is why selected ids can be parsed as longs.
     */
    private static final String CTL_TEMCATALOGTREE = "temcatalogtree";
    public static final String LOADORG = "loadorg";
    public static final String BILLLISTAP = "billlistap";
    public static final String TARPERIOD = "period";
    public static final String TARENTITY = "entity";
    /**
     * Scenario, year and period use leaf-only single-member F7s and are restored from the user's
     * last selection when the page opens.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Entity uses the common F7 type, so non-leaf members can be chosen as well.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * Passed to propertyChangedModelUse when the model changes, so all four dimension selections
     * are reset together.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseHandleListPlugin.class);

    /**
     * Maps each F7 field key to its selection type (leaf for the dimKeys, common for entity)
     * before initSingleMemberF7 registers them, so the map must be complete before that call.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A tree click caches the clicked case id and reloads the list; an empty node id leaves
        // the previous focusCase in place.
        TreeView treeView = this.getControl("temcatalogtree");
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent event) {
                String nodeId = (String)event.getNodeId();
                if (StringUtils.isNotEmpty(nodeId)) {
                    InvCaseHandleListPlugin.this.getPageCache().put("focusCase", nodeId);
                }
                InvCaseHandleListPlugin.this.refrushBillList();
            }
        });
        // Routes the entity F7 through beforeF7Select so its member filter is built from the
        // current model and scheme.
        BasedataEdit entityEdit = this.getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
    }
    
    /**
     * Returns the first selected tree node as a case id. It throws a business exception when
     * nothing is selected or only the root "0" is selected, so single-case loading always works on
     * a real case.
     */
    private long getTreeNodeSelectedId() {
        TreeView treeView =  (TreeView)this.getControl("temcatalogtree");
        List<String> checkedNodeIds = treeView.getTreeState().getSelectedNodeId();
        if (checkedNodeIds == null || checkedNodeIds.isEmpty() || "0".equals(checkedNodeIds.get(0))) {
            throw new KDBizException(ResManager.loadKDString("请先选择方案。", "InvCaseHandleListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        return Long.parseLong(checkedNodeIds.get(0));
    }

    /**
     * Order matters: saved dimension selections and the consolidation scheme are restored first,
     * then the tree is built, then the list, because refrushBillList reads both the selections and
     * the tree focus.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillByUserSelect(dimKeys, false);
        String modelId = String.valueOf(getModelId());
        // The consolidation scheme is initialised only when the model id string is non-empty.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            initCslschemeValue(modelId, false);
        }
        buildLeftTree();
        refrushBillList();
    }

    /**
     * Every property change rebuilds the tree and the list. Only a model change also resets all
     * dimension selections and reloads the consolidation scheme, using the model id cached under
     * KEY_MODEL_ID.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            propertyChangedModelUse(ALL_KEYS);
            String modelid = getPageCache().get("KEY_MODEL_ID");
            initCslschemeValue(modelid, false);
        }
        buildLeftTree();
        refrushBillList();
    }

    /**
     * Limits the entity F7 to members of the selected model and consolidation scheme, and adds the
     * write-permission filter on member id. Long.valueOf throws if model or scheme has no
     * selection.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if ("entity".equals(f7Key)) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
            QFilter qFilters = new QFilter("model", "=", Long.valueOf(modelId));
            qFilters.and(new QFilter("cslscheme", "=", Long.valueOf(cslschemeId)));
            this.permFilter(PermEnum.READWRITE, qFilters, "id", ConvertUtil.convertStrToLong(modelId));
            BasedataEdit entityEdit = this.getControl("entity");
            entityEdit.setQFilter(qFilters);
        }

    }

    /**
     * Supplies the entity F7 with year, period and scenario context. Each key is added only when
     * that value is selected; other F7 keys get null.
     */
    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = this.getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            DynamicObject scenarioDy = this.getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }
    
    /**
     * Reads a base-data field value as a DynamicObject; it returns null when nothing is selected.
     */
    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject)this.getModel().getValue(ctl);
    }

    /**
     * All toolbar actions, including the base-class handling, are blocked with a tip until model,
     * scenario, year and consolidation scheme are all chosen, so the handlers below can assume
     * these four values are set.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (this.getModel().getValue("model") == null
            || this.getModel().getValue("scenario") == null
            || this.getModel().getValue("year") == null
            || this.getModel().getValue("cslscheme") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        super.itemClick(evt);
        switch (key) {
            case "btn_loadorg":
                this.openLoadOrg();
                writeOperationLog(OpItemEnum.LOADORG.getName(),ResultStatusEnum.SUCCESS.getName());
                break;
            // Deletion is offered only if at least one selected record is not in SUCCESS status.
            // Example: 3 rows selected, 1 successful gives pages.length 1, not 3, so the confirm
            // box is shown and confirmCallBack later deletes the other 2; with 3 of 3 successful
            // only a tip is shown.
            case "btn_delete":
                BillList billList = getView().getControl(BILLLISTAP);
                if (billList.getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                }else{
                    Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                    DynamicObject[] pages = BusinessDataServiceHelper.load("bcm_invcasepagedim","id", new QFilter("id", "in", ids).and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
                    if(ids.length == pages.length) {
                        getView().showTipNotification(ResManager.loadKDString("成功执行记录，无法删除。", "InvCaseHandleListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    }else {
                        this.getView().showConfirm(ResManager.loadKDString("将要删除组织变动数据处理记录，是否继续删除？", "InvCaseHandleListPlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_confirm", this));
                    }
                }
                break;
            // The current focus is copied into focusCase before the rebuild, because buildLeftTree
            // deletes all nodes and only restores focus from the cache.
            case "btn_refresh":
                TreeView treeView = (TreeView)this.getControl(CTL_TEMCATALOGTREE);
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                if (focusNode != null && focusNode.get("id") != null && !"0".equals(focusNode.get("id"))) {
                    this.getPageCache().put("focusCase", focusNode.get("id").toString());
                }
                buildLeftTree();
                refrushBillList();
                writeOperationLog(OpItemEnum.REFRESH.getName(),ResultStatusEnum.SUCCESS.getName());
                break;
            // The list is reloaded after executing or recalling so the new statuses show; the
            // operation log entry is written as success whatever the per-record outcome was.
            case "btn_handle":
                this.execute();
                refrushBillList();
                writeOperationLog(OpItemEnum.EXCUTE.getName(),ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_back":
                this.recall();
                refrushBillList();
                writeOperationLog(OpItemEnum.CALLBACK.getName(),ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_log":
                this.openLogPage();
                writeOperationLog(OpItemEnum.OPENLOG.getName(),ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
    }

    /**
     * On Yes, the current selection is read again and deleted, with status != SUCCESS in the
     * filter so successful records survive even when they are selected.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = getView().getControl(BILLLISTAP);
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            DeleteServiceHelper.delete("bcm_invcasepagedim", new QFilter("id", "in", ids).and("status", "!=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
            refrushBillList();
            writeOperationLog(OpItemEnum.DELETE.getName(),ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Opens the execution log list in a new main tab, passing the current context. cslSchemeId is
     * passed as a Long, while the other ids are passed as strings.
     */
    private void openLogPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invcasehandleloglist");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("scenarioId", scenarioId);
        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("cslSchemeId", cslSchemeId);
        formShowParameter.setCaption(ResManager.loadKDString("执行日志列表", "InvCaseHandleLogListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * The lambda returns the failure count that viewAction reports. verifyChangeCase checks each
     * record with executeCheck, writing reasons into dealInfo and building log rows. When the
     * first map of dimAndCase is empty, only the log rows are saved; otherwise doExecute runs and
     * every FAIL log row adds its reason, so the returned size counts all failures.
     */
    private void execute() {
        String operationName = ResManager.loadKDString("执行", "InvCaseHandleListPlugin_28", "fi-bcm-formplugin", new Object[0]);
        ExecuteContext context = getCovertContext();
        viewAction(context, operationName, (dimAndCase, dealInfo) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo, (dimPageObject, caseObject) -> invCasePageDimRunService.executeCheck(dealInfo, dimPageObject, caseObject));
            if (dimAndCase.p1.isEmpty()) {
                // 无可执行数据
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            // 处理数据
            List<DynamicObject> allPageDimRun = invCasePageDimRunService.getPageDimRunLogDys(dimAndCase, logList);
            invCasePageDimRunService.doExecute(dimAndCase, logList, allPageDimRun);
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy.getString("status"))).forEach(dy -> dealInfo.add(dy.getString("reason")));
            return dealInfo.size();
        });
    }

    /**
     * Same flow as execute, but it uses recallCheck, and doRecall runs only when
     * getRecallPageDimIds returns page ids. Here only the verification messages make up dealInfo,
     * and therefore the failure count.
     */
    private void recall() {
        String operationName = ResManager.loadKDString("撤回", "InvCaseHandleListPlugin_29", "fi-bcm-formplugin", new Object[0]);
        ExecuteContext context = getCovertContext();
        viewAction(context, operationName, (dimAndCase, dealInfo) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo, (dimPageObject, caseObject) -> invCasePageDimRunService.recallCheck(dealInfo, dimPageObject, caseObject));
            if (dimAndCase.p1.isEmpty()) {
                // 无可撤回数据
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            // 处理数据
            List<Long> pageIds = invCasePageDimRunService.getRecallPageDimIds(dimAndCase, logList);
            if (!pageIds.isEmpty()) {
                invCasePageDimRunService.doRecall(dimAndCase, logList, pageIds);
            }
            return dealInfo.size();
        });
    }
    
    /**
     * Builds the execution context from model (its shownumber), year and scenario. The itemClick
     * guard ensures these values are non-null before this method is reached.
     */
    private ExecuteContext getCovertContext() {
        DynamicObject modelDo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDo = (DynamicObject) this.getModel().getValue("year");
        return new ExecuteContext(SimpleItem.newOne(modelDo.get("id"), modelDo.getString("shownumber")), null, SimpleItem.newOne(yearDo.get("id"), yearDo.getString("number")), null, SimpleItem.newOne(scenarioDo.get("id"), scenarioDo.getString("number")), false);
    }

    /**
     * Shared driver for execute and recall: it returns early with a tip when there is no
     * selection, and runs the action while holding the context's lock.
     */
    private void viewAction(ExecuteContext context, String operationName, BiFunction<Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>>, List<String>, Integer> action) {
        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int selectedRowsNum = selectedRows.size();
        if (selectedRowsNum == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<String> dealInfo = new ArrayList<>(10);
        Object[] selectedKey = selectedRows.getPrimaryKeyValues();
        // The lock key comes from the context, so concurrent execute or recall runs on the same
        // model, year and scenario are serialised; try-with-resources closes the lock.
        try (DLock lock = DLock.create(InvChangeHandleServiceHelper.getLockKey(context))) {
            try {
                lock.lock();
                // Maps the selected record ids to their page-dimension and case objects; these
                // maps are what the action validates and processes.
                Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(selectedKey);
                int fail = action.apply(dimAndCase, dealInfo);
                // Success is derived from the selection size. Example: 5 rows selected and 2
                // messages collected gives success 3 and fail 2.
                int success = selectedRowsNum - fail;
                // With any messages, a message box shows the counts plus one message per line;
                // otherwise a plain success notification shows the counts.
                if (!dealInfo.isEmpty()) {
                    StringBuilder message = new StringBuilder();
                    dealInfo.forEach(s -> message.append(s).append("\r\n"));
                    getView().showMessage(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]), operationName, success, fail), message.toString(), MessageTypes.Default);
                } else {
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]), operationName, success, fail));
                }
                lock.unlock();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Opens the org-loading form as a modal with the current context; its result comes back to
     * closedCallBack under the action id loadorg.
     */
    private void openLoadOrg() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_invcaseloadorg");
        param.getOpenStyle().setShowType(ShowType.Modal);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("scenarioId", scenarioId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("cslschemeId", cslschemeId);
        param.setCloseCallBack(new CloseCallBack(this, "loadorg"));
        this.getView().showForm(param);
    }

    /**
     * Rebuilds the case tree from scratch. If the scheme or scenario is missing, it returns after
     * clearing, leaving the tree without even a root.
     */
    private void buildLeftTree() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        treeView.deleteAllNodes();
        TreeNode focusNode = null;
        String focusCase = this.getPageCache().get("focusCase");
        Long modelId = this.getModelId();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme")) || kd.bos.dataentity.utils.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(this.getView(), "scenario"))) {
            return;
        }
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));

        // Cases are those of the model and scenario that are distributed to the selected scheme,
        // minus the ids from getNoPermCase, sorted by number.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        List<Long> noPermCase = getNoPermCase(modelId);
        if(!noPermCase.isEmpty()) {
        	filter.and("id", "not in", noPermCase);
        }
        DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", filter.toArray(), "number");

        // 构建左树
        TreeNode tempNode = new TreeNode();
        tempNode.setId("0");
        tempNode.setParentid("");
        tempNode.setText(ResManager.loadKDString("方案分类", "InvCaseHandleListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        tempNode.setExpend(true);
        tempNode.setIsOpened(true);
        for (DynamicObject aCase : cases) {
            TreeNode childNode = new TreeNode();
            childNode.setId(aCase.getString("id"));
            childNode.setParentid(tempNode.getId());
            childNode.setText(buildShowName(aCase));
            tempNode.addChild(childNode);
            // Refocuses the cached case only if it is still among the loaded cases; otherwise the
            // tree is shown with no focus.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(focusCase) && aCase.getString("id").equals(focusCase)) {
                focusNode = childNode;
            }
        }
        treeView.addNode(tempNode);
        if (focusNode != null) {
            treeView.focusNode(focusNode);
        }
    }

    /**
     * showorgtype "1" shows the case number, "2" the name, and any other value shows the number
     * and name separated by four spaces.
     */
    private String buildShowName(DynamicObject aCase) {
        String showType = (String)this.getModel().getValue("showorgtype");
        String showName;
        if ("1".equals(showType)) {
            showName = aCase.getString("number");
        } else if ("2".equals(showType)) {
            showName = aCase.getString("name");
        } else {
            showName = aCase.getString("number") + "    " + aCase.getString("name");
        }
        return showName;
    }

    /**
     * After a loadorg close, the returned data is processed first. A null return ends the method
     * without reloading the list; every other close reloads it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("loadorg".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> retrueData = (Map)closedCallBackEvent.getReturnData();
            if (retrueData == null) {
                return;
            }
            this.handleLoadOrg(retrueData);
        }
        this.refrushBillList();
    }

    /**
     * Reads periodId, isAllCase and entityId from the load form's return data and generates
     * records either for every accessible case or for the tree-selected case.
     */
    private void handleLoadOrg(Map<String, Object> retrueData) {
        Long modelId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "model"));
        String scenarioNum = ((DynamicObject)getModel().getValue("scenario")).getString("number");
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
        String yearNum = ((DynamicObject)getModel().getValue("year")).getString("number");
        Long yearId = ((DynamicObject)getModel().getValue("year")).getLong("id");
        Long periodId = (Long)retrueData.get("periodId");
        String isAllCase = (String)retrueData.get("isAllCase");
        Long entityId = (Long)retrueData.get("entityId");
        DynamicObjectCollection allPeriods = getAllPeriod(modelId, scenarioNum);
        // The selected period must be one of the scenario's periods; otherwise get() throws.
        DynamicObject thisPeriod = allPeriods.stream().filter(p -> p.getLong("id") == periodId.longValue()).findFirst().get();
        int effMonth = thisPeriod.getInt("effmonth");
        String periodNum = thisPeriod.getString("number");
        // 本期以及本期之后期间
        List<DynamicObject> tarPeriods = allPeriods.stream().filter(p -> p.getInt("effmonth") >=effMonth ).collect(Collectors.toList());
        List<DynamicObject> pageDims = new ArrayList<>(10);
        // With isAllCase "1", the same case query as the tree is run without sorting, and each
        // case is handled in turn.
        if ("1".equals(isAllCase)) {
            Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("scenario", "=", scenarioId);
            filter.and("distributeentry.cslscheme", "=", cslSchemeId);
            List<Long> noPermCase = getNoPermCase(modelId);
            if(!noPermCase.isEmpty()) {
            	filter.and("id", "not in", noPermCase);
            }
            DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", filter.toArray());
            List<String> dealInfo = new ArrayList<>(10);
            if (cases.size() > 0) {
                for (DynamicObject aCase : cases) {

                    // The pageDims size before and after each case decides the message: new
                    // records, only existing duplicates (caseHadDeal), or no changed orgs in the
                    // period.
                    int beforeSize = pageDims.size();
                    boolean caseHadDeal = this.handleCaseOrg(aCase.getLong("id"), modelId, scenarioId, yearId, yearNum, periodId, entityId, pageDims, tarPeriods);
                    String number = aCase.getString("number");
                    if (pageDims.size() > beforeSize) {
                    	dealInfo.add(String.format(ResManager.loadKDString("方案%1$s，变动组织获取成功。", "InvCaseHandleListPlugin_31", "fi-bcm-formplugin", new Object[0]), number));
                    }else if(caseHadDeal) {
                        dealInfo.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月存在组织获取记录。", "InvCaseHandleListPlugin_39", "fi-bcm-formplugin", new Object[0]), number,periodNum));
                    }else {
                        dealInfo.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月不存在变动组织。", "InvCaseHandleListPlugin_32", "fi-bcm-formplugin", new Object[0]), number,periodNum));
                    }
                }
                StringBuilder message = new StringBuilder();
                dealInfo.forEach(s -> message.append(s).append("\r\n"));
                this.getView().showMessage("", message.toString(), MessageTypes.Default);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前没有可用方案。", "InvCaseHandleListPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            // Otherwise only the case focused in the tree is used; getTreeNodeSelectedId throws if
            // there is none.
            Long caseId = getTreeNodeSelectedId();
            DynamicObject caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");

            boolean caseHadDeal = this.handleCaseOrg(caseId, modelId, scenarioId, yearId, yearNum, periodId, entityId, pageDims, tarPeriods);
            String number = caseObject.getString("number");
            // The three branches match the all-cases messages: no change found, only existing
            // records found, or new records generated.
            if (!caseHadDeal && pageDims.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("方案%1$s，%2$s月不存在变动组织。", "InvCaseHandleListPlugin_32", "fi-bcm-formplugin", new Object[0]), number,periodNum));
            } else if (caseHadDeal && pageDims.isEmpty()) {
                getView().showSuccessNotification(String.format(ResManager.loadKDString("方案%1$s，%2$s月存在组织获取记录。", "InvCaseHandleListPlugin_39", "fi-bcm-formplugin", new Object[0]), number,periodNum));
            } else {
                getView().showSuccessNotification(String.format(ResManager.loadKDString("方案%1$s，变动组织获取成功。", "InvCaseHandleListPlugin_31", "fi-bcm-formplugin", new Object[0]), number));
            }
        }
        // Records from every handled case are saved together in one batch at the end.
        if (!pageDims.isEmpty()) {
            SaveServiceHelper.save(pageDims.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Appends to pageDims the new records for one case and returns true when at least one wanted
     * record already existed. Candidate orgs are the model's non-exchange-rate entity members,
     * narrowed by the optional entity and the selected scheme, ordered by dseq, and then filtered
     * by the merge structure of the selected period.
     */
    private boolean handleCaseOrg(Long caseId, Long modelId, Long scenarioId, Long yearId, String yearNum, Long periodId, Long entityId, List<DynamicObject> pageDims, List<DynamicObject> allPeriods) {
        boolean caseHadDeal = false;
        DynamicObject caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("isexchangerate", "=", false);
        if (entityId != null) {
            qf.and("id", "=", entityId);
        }
        if (getModel().getValue("cslscheme") != null) {
            qf.and("cslscheme", "=", ((DynamicObject)getModel().getValue("cslscheme")).getLong("id"));
        }
        String selectStr = "id, name, number,parent.id,parent.number,longnumber, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, currencychangerds.currencyexpdate";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "dseq");
        List<DynamicObject> orgList = new ArrayList<>(Arrays.asList(orgs));
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId.longValue(), scenarioId.longValue(), yearId.longValue(), periodId.longValue());
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, orgList);
        // 根据期间获取时间范围
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return caseHadDeal;
        }
        String chargeAgainst = caseObject.getString("chargeagainst");
        String changeType = caseObject.getString("changetype");
        // For parent-change case types, an org number that appears at least twice (the same org
        // under several parents) is a candidate. It needs one occurrence with a CONTROLNEW change
        // and one with a CONTROLDEAL change effective in the period.
        if (InvCaseChangeTypeEnum.DEALPARENT.getIndex().equals(changeType) || InvCaseChangeTypeEnum.NEWPARENT.getIndex().equals(changeType)) {
            Map<String, List<DynamicObject>> orgMap = orgList.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
            for (Map.Entry<String, List<DynamicObject>> orgListEntry : orgMap.entrySet()) {
                if (orgListEntry.getValue().isEmpty() || orgListEntry.getValue().size() < 2) {
                    continue;
                }
                boolean isNew = false;
                boolean isDeal = false;
                DynamicObject orgNew = null;
                DynamicObject orgDeal = null;
                for (DynamicObject org : orgListEntry.getValue()) {
                    DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                    for (DynamicObject bizchangerd : bizchangerds) {
                        if (filterBizChangeType(firstDate, lastDate, bizchangerd, InvCaseChangeTypeEnum.CONTROLNEW.getIndex())) {
                            isNew = true;
                            orgNew = org;
                        }
                        if (filterBizChangeType(firstDate, lastDate, bizchangerd, InvCaseChangeTypeEnum.CONTROLDEAL.getIndex())) {
                            isDeal = true;
                            orgDeal = org;
                        }
                    }
                }
                if (!isNew || !isDeal) {
                    continue;
                }
                String parentSonNew = "";
                String parentSonDeal = "";
                // The longnumber paths are split on "!" and reversed, so index 0 is the org itself
                // and higher indexes are its ancestors.
                String[] orgNewString = new String[1];
                if (orgNew != null) {
                    orgNewString = orgNew.getString("longnumber").split("!");
                }
                String[] orgDealString = new String[1];
                if (orgDeal != null) {
                    orgDealString = orgDeal.getString("longnumber").split("!");
                }
                List<String> orgNewList = Arrays.asList(orgNewString);
                Collections.reverse(orgNewList);
                List<String> orgDealList = Arrays.asList(orgDealString);
                Collections.reverse(orgDealList);
                // Finds the nearest common ancestor. Example: the new path A!B!X reverses to X,B,A
                // and the deal path A!C!X to X,C,A; at i=1, B is not found; at i=2, A matches j=2;
                // this gives parentSonNew "A_B" and parentSonDeal "A_C", each being the ancestor
                // and the child just below it.
                boolean breakFlag = true;
                for (int i = 1; i < orgNewList.size() && breakFlag; ++i) {
                    for (int j = 1; j < orgDealList.size(); ++j) {
                        if (orgNewList.get(i).equals(orgDealList.get(j))) {
                            parentSonNew = orgNewList.get(i) + "_" + orgNewList.get(i - 1);
                            parentSonDeal = orgDealList.get(j) + "_" + orgDealList.get(j - 1);
                            breakFlag = false;
                            break;
                        }
                    }
                }
                QFilter dealOrgFilter = new QFilter("model", "=", modelId);
                if (getModel().getValue("cslscheme") != null) {
                    dealOrgFilter.and("cslscheme", "=", ((DynamicObject)getModel().getValue("cslscheme")).getLong("id"));
                }
                DynamicObject dealOrg = null;
                DynamicObject srcOrg = null;
                // A DEALPARENT case takes the disposed occurrence as source and the child under
                // the common ancestor on the deal path as target; otherwise the new occurrence and
                // the new path are used.
                if (InvCaseChangeTypeEnum.DEALPARENT.getIndex().equals(caseObject.getString("changetype"))) {
                    srcOrg = orgDeal;
                    dealOrgFilter.and("number", "=", parentSonDeal.split("_")[1]);
                    dealOrgFilter.and("parent.number", "=", parentSonDeal.split("_")[0]);
                } else {
                    srcOrg = orgNew;
                    dealOrgFilter.and("number", "=", parentSonNew.split("_")[1]);
                    dealOrgFilter.and("parent.number", "=", parentSonNew.split("_")[0]);
                }
                // The target must be a single member whose parent the user can write; with zero or
                // several matches the number is skipped.
                permFilter(PermEnum.READWRITE,dealOrgFilter,"parent",modelId);
                DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, dealOrgFilter.toArray(), "dseq");
                if (load == null || load.length != 1){
                    continue;
                }
                dealOrg = load[0];
                // One record per target period. When chargeagainst is "1", the record's period
                // becomes each target period; otherwise it keeps the selected period.
                for (DynamicObject tarPeriod : allPeriods) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(chargeAgainst) && "1".equals(chargeAgainst)) {
                        periodId = tarPeriod.getLong("id");
                    }
                    boolean isDuplicate = checkDuplicate(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, srcOrg);
                    caseHadDeal = caseHadDeal || isDuplicate;
                    if (!isDuplicate){
                        // 不存在相同记录时生成
                        pageDims.add(createNewPageDim(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, srcOrg));
                    }
                }
            }
        } else {
            // For the other case types, an org qualifies when one of its change records has the
            // case's change type with an effective date inside the period.
            List<DynamicObject> dealOrgs = new ArrayList<>(10);
            //此处需要过滤 1.当前用户是否对父组织有写权限 【管理员可以看到全部】
            Map<String, Integer> permMap = getPermMapFromCache();
            for (DynamicObject org : orgList) {
                //2.如果是管理员，则父组织全部pass；如果是普通用户，则父组织对当前用户有写权限。
                Integer permValue = permMap.get(org.getString("parent.id"));
                if (!Boolean.parseBoolean(this.getPlugin().getPageCache().get("isroot")) && permValue != null && PermEnum.READWRITE.getValue() != permValue){
                    continue;
                }
                DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                for (DynamicObject bizchangerd : bizchangerds) {
                    if (filterBizChangeType(firstDate, lastDate, bizchangerd, caseObject.getString("changetype"))) {
                        // An org is added once per matching change record, so the same org can
                        // appear several times here.
                        dealOrgs.add(org);
                    }
                }
            }
            // Deduplicates by parent number plus org number, so each placement of an org is
            // handled once.
            Set<String> deduplication = new HashSet<>(dealOrgs.size());
            for (DynamicObject dealOrg : dealOrgs) {
                String pNumber = dealOrg.getString("parent.number");
                String number = dealOrg.getString("number");
                if (!deduplication.add(pNumber + "_" + number)) {
                    continue;
                }
                for (DynamicObject tarPeriod : allPeriods) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(chargeAgainst) && "1".equals(chargeAgainst)) {
                        periodId = tarPeriod.getLong("id");
                    }
                    // For these types, the source org and the target org are the same member.
                    boolean isDuplicate = checkDuplicate(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, dealOrg);
                    caseHadDeal = caseHadDeal || isDuplicate;
                    if (!isDuplicate){
                        pageDims.add(createNewPageDim(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, dealOrg));
                    }
                }

            }
        }
        return caseHadDeal;
    }

    /**
     * A record counts as existing when it matches the case, the context, the period and the target
     * period, the source org by number and parent number, and the target org by number alone.
     */
    private boolean checkDuplicate(Long caseId, Long modelId, Long scenarioId, Long yearId, Long periodId, DynamicObject dealOrg, DynamicObject tarPeriod, DynamicObject srcOrg) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("case", "=", caseId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("tarperiod", "=", tarPeriod.getLong("id"));
        filter.and("org.number", "=", srcOrg.getString("number"));
        filter.and("org.parent.number", "=", srcOrg.getString("parent.number"));
        filter.and("tarorg.number", "=", dealOrg.getString("number"));
        return QueryServiceHelper.exists("bcm_invcasepagedim", filter.toArray());
    }

    /**
     * Builds an unsaved record in NOHANDLE status with sourcetype "1". tarorgnumber stores the
     * target's parent number, and the creator and modifier are set to the current user and time.
     */
    private DynamicObject createNewPageDim(Long caseId, Long modelId, Long scenarioId, Long yearId, Long periodId, DynamicObject dealOrg, DynamicObject tarPeriod, DynamicObject srcOrg) {
        DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
        tempObject.set("model", modelId);
        tempObject.set("scenario", scenarioId);
        tempObject.set("case", caseId);
        tempObject.set("year", yearId);
        tempObject.set("period", periodId);
        tempObject.set("tarperiod", tarPeriod.getLong("id"));
        tempObject.set("org", srcOrg.getLong("id"));
        tempObject.set("tarorg", dealOrg.getLong("id"));
        tempObject.set("tarparentorg", dealOrg.getLong("parent.id"));
        tempObject.set("tarorgnumber", dealOrg.getString("parent.number"));
        tempObject.set("status", InvCaseHandleRunStatusEnum.NOHANDLE.getIndex());
        tempObject.set("sourcetype", "1");
        tempObject.set("modifier", RequestContext.get().getCurrUserId());
        tempObject.set("modifydate", TimeServiceHelper.now());
        tempObject.set("creator", RequestContext.get().getCurrUserId());
        tempObject.set("createdate", TimeServiceHelper.now());
        return tempObject;
    }

    /**
     * Finds the scenario by number within the model, collects the period ids from its sceneperiod
     * entries, and loads those periods with effmonth, sorted by number.
     */
    private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", sceneNumber);
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[] { qFilter });
        DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
        Set<Long> periodIdSet = new HashSet<>();
        if (periodCollection != null && !periodCollection.isEmpty()) {
            for (DynamicObject member : periodCollection) {
                periodIdSet.add(member.getLong("fbasedataid_id"));
            }
        }
        QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
        DynamicObject[] periodArray = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,effmonth", new QFilter[] { filter1 }, "number");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(periodArray));
        return collection;
    }

    /**
     * True when the change type matches and the effective date lies in [firstDate, lastDate], both
     * ends included; the expiry date is not checked. Example: a period spanning the 1st to the
     * 31st keeps a change effective on the 31st.
     */
    private boolean filterBizChangeType(Date firstDate, Date lastDate, DynamicObject bizrd, String caseChangeType) {
        return caseChangeType.equals(bizrd.getString("changetype")) && firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime();
    }

    /**
     * Applies the list filter. Without model, scenario, year and scheme it shows a tip and clears
     * the list, and it also clears the list when the scheme has no entity members.
     */
    protected void refrushBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
        String tarperiodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String tarentityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId) || kd.bos.dataentity.utils.StringUtils.isEmpty(scenarioId) || kd.bos.dataentity.utils.StringUtils.isEmpty(yearId) || kd.bos.dataentity.utils.StringUtils.isEmpty(cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            billList.clearData();
            return;
        }
        DynamicObject[] org = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("cslscheme", "=", Long.valueOf(cslschemeId))});
        if (org == null || org.length == 0){
            billList.clearData();
            return;
        }
        Set<Long> orgIds = Arrays.stream(org).map(o->o.getLong("id")).collect(Collectors.toSet());

        TreeView treeView = (TreeView)this.getControl("temcatalogtree");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(scenarioId)) {
            filter.and("scenario", "=", Long.valueOf(scenarioId));
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(yearId)) {
            filter.and("year", "=", Long.valueOf(yearId));
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cslschemeId)) {
            // Only records whose source org belongs to the selected scheme are shown; target
            // entity and target period narrow the list only when they are selected.
            filter.and("org", "in", orgIds);
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tarentityId)) {
            filter.and("tarorg", "=", Long.valueOf(tarentityId));
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tarperiodId)) {
            filter.and("tarperiod", "=", Long.valueOf(tarperiodId));
        }
        // A focused case restricts the list to that case; otherwise the list shows all cases
        // distributed to the scheme, without the no-permission exclusion the tree uses, which is
        // then added below.
        if (focusNode != null && focusNode.get("id") != null && !"0".equals(focusNode.get("id"))) {
            filter.and("case", "=", Long.valueOf(focusNode.get("id").toString()));
        }else {
            Long cslSchemeId = Long.valueOf(cslschemeId);
            QFilter caseFilter = new QFilter("model", "=", Long.valueOf(modelId));
            caseFilter.and("scenario", "=", Long.valueOf(scenarioId));
            caseFilter.and("distributeentry.cslscheme", "=", cslSchemeId);
            DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", caseFilter.toArray(), "number");
            Set<Long> casesIds = cases.stream().map(c->c.getLong("id")).collect(Collectors.toSet());
            filter.and("case", "in", casesIds);
        }
        List<Long> noPermCase = getNoPermCase(Long.valueOf(modelId));
        if(!noPermCase.isEmpty()) {
        	filter.and("case", "not in", noPermCase);
        }
        // Also requires write permission on the record's target parent org.
        permFilter(PermEnum.READWRITE,filter,"tarparentorg", ConvertUtil.convertStrToLong(modelId));
        // The selection is cleared before the filter changes, so later delete or execute actions
        // do not act on rows that are no longer shown.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, null));
        billList.refresh();
    }

    /**
     * Looks up the model's entity dimension and ANDs its write-permission filter on filterKey into
     * the caller's filter in place, so the caller's filter object is changed.
     */
    private void permFilter(PermEnum permenum, QFilter filter, String filterKey, Long modelId) {
        Long dimId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        QFilter permFilter = PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, "bcm_entitymembertree", filterKey);
        filter.and(permFilter);
    }
    
    /**
     * Returns the ids of cases from bcm_invchangecaseentity, organised under the
     * bcm_templatecatalog tree, that callers exclude from the tree, from the list and from
     * loading.
     */
    private List<Long> getNoPermCase(Long modelId) {
        return new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(modelId)).setEntityNameLTree("bcm_templatecatalog").setEntityNameRBill("bcm_invchangecaseentity").noPermEntryIds();
    }
}
