package kd.fi.bcm.formplugin.dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;

/**
 * List plugin for the dimension member page: routes toolbar clicks to member, import/export, sync
 * and view actions for the model and dimension held in the page cache.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Member-tree form numbers whose import goes straight to invokeOperation; bcm_icmembertree and
     * bcm_structofextend are also accepted in barimportcc.
     */
    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree", "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree",
            "bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_scenemembertree");

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every toolbar action needs a model; an empty or "0" KEY_MODEL_ID stops here, before any
        // selection or scheme check.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        // System import, extended import, cut and paste must first pass the consolidation scheme
        // check for the current member form and clicked scheme node.
        if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste").contains(key)) {
            String entityNumber = this.getPageCache().get(memberformCacheKey);
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            if (!checkCslSchemeOp(entityNumber, cslSchemeId, null))
                return;
        }
        List<Long> selectMembers = getSelectMembers();
        // Keys outside noControlButtons need a valid member selection; checkSelectMember returning
        // true means the click is dropped.
        if (!noControlButtons.contains(key) && checkSelectMember(selectMembers))
            return;

        // isLG and isFin are filled only for "syncmember" and read again in the switch, so this
        // block must run before it.
        Boolean isLG = false;
        Boolean isFin = false;
        String dimensionNum = null;
        String errMsg = null;
        Map<String, Object> param = new HashMap<>();
        if ("syncmember".equals(key)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
            isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
            isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
            TreeView tv = ((TreeView) (this.getControl("treeviewap")));
            // Assumes a focused dimension node; with no focus the id lookup fails before any sync
            // starts.
            String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionKeyID, "bcm_dimension");
            dimensionNum = dimension.getString("number");
            // The sync service receives the model shownumber and the dimension number, which
            // sysMainMember uses to pick the service method.
            param.put("model", ((DynamicObject) getModel().getValue("model")).getString("shownumber"));
            param.put("dimension", dimensionNum);
        } else if ("dimensionmodifylog".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("bcm_dimensionmodifylog");
            parameter.setHasRight(true);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("model", "=", getModelId()));
            parameter.setListFilterParameter(listFilterParameter);
            getView().showForm(parameter);
        } else if ("setmapping".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("bcm_bdmapping");
            // The page id is derived from this view's page id, so each dimension page opens its
            // own mapping tab.
            parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
        switch (key) {
            case "baritemaddsub":
            case "baritemaddlevel":
                addNew(key);
                break;
            case "baritemdel":
                //删除
                deleteMember();
                break;
            case "baritemaddscheme":
                addScheme();
                break;
            case "baritemrefresh":
                baritemrefresh();
                break;
            case "definedproperty":
                definedproperty();
                break;
            case "baritemsysimp":
                // Import, system import and export are refused when the default rate scheme node
                // is selected, see checkIsRate.
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                systemImport();
                break;
            case "newenumtype":
                enumEvent();
                break;
            case "baritemcut":
            case "baritempaste":
                memberCutAndPaste(key);
                break;
            case "baritemdowm":
            case "baritemup":
                downAndUpMember(key);
                break;
            case "baritemaddshare":
                addShare();
                break;
            case "datapermission":
                showMemberPermView();
                break;
            case "barimportcc":
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                barimportcc();
                break;
            case "barsycn":
                sychDimMember();
                break;
            case "barexportcc":
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                barexportcc();
                break;
            case "barorgview":
                dimensionOrgView();
                break;
            case "baraccview":
                dimensionAccView();
                break;
            case "barsycnbymember":
                DynamicObject dim = this.getSelectDimensionDynamicObject();
                String dimmun = null;
                if (dim != null)
                    dimmun = dim.getString("number");
                String cmkey = "barsycnbymember";
                DynamicObject memobject;
                // The intercompany dimension reads the member from the list grid and needs exactly
                // one row; other dimensions use getSelectMember.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
                    BillList billList = getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() != 1) {
                        getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    memobject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), "isleaf,name,number");
                } else {
                    DynamicObject member = getSelectMember();
                    try {
                        // A missing member or dimension is passed on as id 0 or a null entity
                        // number; a RuntimeException from loading becomes the "select a specific
                        // member" error.
                        memobject = BusinessDataServiceHelper.loadSingle(member != null ? member.getLong("id") : 0L, DimEntityNumEnum.getEntieyNumByNumber(dim != null ? dim.getString("number") : null), "isleaf,name,number");
                    } catch (RuntimeException r) {
                        String message = ResManager.loadKDString("未查询到成员信息，请选择具体成员。", "DimensionDisplayList_186", "fi-bcm-formplugin", new Object[0]);
                        getView().showErrorNotification(message);
                        return;
                    }
                }
                // The confirm callback key says whether the member is a leaf, so the callback can
                // handle leaves apart; with no member loaded it stays "barsycnbymember".
                if (memobject != null) {
                    if (memobject.getBoolean("isleaf"))
                        cmkey = "barsycnbymemberleaf";
                    else
                        cmkey = "barsycnbymember";
                }
                String msg = String.format(ResManager.loadKDString("是否同步 %1$s 的动态计算?", "DimensionDisplayList_19", "fi-bcm-formplugin", new Object[0]),
                        (memobject != null ? memobject.getString("number") : null) + "|" + (memobject != null ? memobject.getString("name") : null));
                getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener(cmkey, this));
                break;
            case "syncmember":
                // Member sync is only allowed for LG or FIN model types.
                if (!isLG && !isFin) {
                    throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin", new Object[0]));
                }
                errMsg = sysMainMember(isFin, isLG, param);
                // A non-empty errMsg means partial failure: it is logged, and the success message
                // is not shown.
                if (StringUtils.isNotEmpty(errMsg)) {
                    String log = ResManager.loadKDString("同步成员部分失败", "DimensionDisplayList_21", "fi-bcm-formplugin", new Object[0]);
                    OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log, getModelId());
                } else {
                    getView().showMessage(ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin", new Object[0]));
                    String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin", new Object[0]);
                    OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log, getModelId());
                }
                // Members are refreshed after both success and partial failure, because a partial
                // sync may still have written some members.
                refreshMembers();
                if (StringUtils.isNotEmpty(errMsg)) {
                    // Error text is cut to its first 10000 characters before it goes into the
                    // popup's custom parameter.
                    if (errMsg.length() > 10000) {
                        errMsg = errMsg.substring(0, 10000);
                    }
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bcm_popup_windows");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("info", errMsg);
                    getView().showForm(parameter);
                }
                break;
            case "introducesynchro":
                introduceSynchro();
                // Refreshes after the introduction so newly brought-in members show; this also
                // runs when no dimension is selected and introduceSynchro does nothing.
                this.baritemrefresh();
                break;
            case "lastImportView":
                showLastImportView();
                break;
            case "showconfig":
                openShowConfig();
                break;
            case "adddifprocess":
                PreDimensionUtil.createDifProcess(getView(), getModelId());
                writeLog(OpItemEnum.ADD.getName(), ResManager.loadKDString("合并差额成员生成成功。", "DimensionDisplayList_213", "fi-bcm-formplugin", new Object[0]));
                this.refreshMembers();
                break;
            case "addadjust":
                this.addAdjustPeriod();
                break;
            default:
        }
    }


    private void showMemberlist() {
    }


    /**
     * Opens the last-import comparison list in a new main tab, passing dimension id, model id and
     * member form from the page cache, then logs the lookup.
     */
    private void showLastImportView() {
        IFormView parentView = getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", this.getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(getModelId()));
        parameter.setCustomParam("entityName", this.getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(), OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Runs the system introduction for the selected dimension, then clears the OLAP member cache
     * for the model so later reads see the new members.
     */
    private void introduceSynchro() {
        DynamicObject dim = this.getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, getModelId());
            introductionContext.doIntroduction();
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            // The cache is cleared by the "dimensionNum" page-cache entry, not by the loaded
            // dimension's number.
            OlapServiceHelper.clearDimMemberCache(modelNumber, this.getPageCache().get("dimensionNum"));
            this.getView().showSuccessNotification(ResManager.loadKDString("同步更新完成。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Picks the sync service by dimension number and model type. Entity and Currency sync for any
     * type; Account goes to addAccountMember for FIN, and Account or Custom1 go to createAndUpdate
     * for LG. Anything else throws.
     */
    private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
        String dimensionNum = (String) param.get("dimension");
        String errMsg = null;
        // The "dimension" entry must be non-null, or this comparison throws a
        // NullPointerException.
        if (dimensionNum.equals("Entity")) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[]{param});
        } else if (dimensionNum.equals("Currency")) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[]{param});
        } else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[]{param});
        } else if (isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[]{param});
        } else {
            throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin", new Object[0]));
        }
        // Returns the service's error text; null or empty means full success.
        return errMsg;
    }

    /**
     * True only when the selected dimension is Entity, or no dimension is selected, and the
     * clicked scheme node is the model's "DefaultRateScheme".
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
        // Any non-Entity dimension can never be the rate organisation view.
        if (selectDimensionDynamicObject != null && !"Entity".equals(selectDimensionDynamicObject.getString("number")))
            return false;
        String cslSchemeId = this.getPageCache().get("csltreenodeclick");
        QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model","in",getModelId());
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
        // With no default rate scheme for the model, or no clicked scheme node, the view is not
        // treated as the rate view.
        if (dy != null && cslSchemeId != null)
            return dy.getString("id").equals(cslSchemeId);
        return false;
    }

    /**
     * Import is allowed only for member forms in importSupportedList plus the intercompany and
     * extended-structure forms; an empty form means no dimension is chosen.
     */
    private void barimportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32",
                    "fi-bcm-formplugin", new Object[0]));
        } else if (importSupportedList.contains(entityName)) {
            invokeOperation();
        } else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
            invokeOperation();
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Export needs a chosen member form and, except for intercompany, a focused dimension node.
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        } else {
            TreeView treeView = this.getControl("treeviewap");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (!entityName.equals("bcm_icmembertree") && StringUtils.isEmpty(focusNodeId)) {
                // “请选择报表维度”
                getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35",
                        "fi-bcm-formplugin", new Object[0]), 3000);
            } else {
                // Only the user-defined member tree exports by focused node; every other form
                // exports with a null node id.
                if (!entityName.equals("bcm_userdefinedmembertree")) {
                    focusNodeId = null;
                }
                exportData(entityName, focusNodeId);
            }
        }
    }
}
