package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.componet.OrgF7Com;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系查询
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener
        , TreeNodeClickListener, IRefreshList, RowClickEventListener {

    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year",
            "period");
    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    private static final String SCENARIO = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String MERGEENTRY_ENTITY = "mergeentry";
    private static final String MERGE_FIELD = "mergedatasource";
    private static final String CHANGEDORG_KEY = "changedOrgMerge";
    private static final String TWOSPACE = "  ";
    private static final String PARENT_ORG = "parentOrg";
    private static final String CHECK_TYPE_FOR_DELETE = "处置且已跨财年";
    private static final String dynentryentity = "entryentity100";
    private static final int STATIC_RELATION_TYPE_SUM = 25;
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin" ;

    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";


    /**
     * 组织无关按钮白名单
     */
    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation", "set_invrelation", "btn_relationlog", "btn_exit");

    private OrgF7Com directOrgF7Com;

    private String logDesc = "";

    private String getOperationSave() {
        return ResManager.loadKDString("保存", "InvRelationSearchPlugin_0", SYSTEM_TYPE, new Object[0]);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "InvRelationSearchPlugin_1", SYSTEM_TYPE, new Object[0]);
    }


    private String getOperationVrecalculateEquity() {
        return ResManager.loadKDString("重算股权", "InvRelationSearchPlugin_3", SYSTEM_TYPE, new Object[0]);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("从其他期间复制", "InvRelationSearchPlugin_37", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    public void refreshList() {
        // Empty Implementation.
    }

    private void refreshPage() {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        // Relation types are reloaded only when a model is set. The list is rebuilt either way.
        if (model != null) {
            initConfig(model.getString("id"));
        }
        rebuildList();
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Empty Implementation.
    }

    @Override
    public void initialize() {

        super.initialize();
        // 维度单选F7初始化
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Scenario, year and period use single-select F7s limited to leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        //增加股东
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        // Creates shareholder1 to shareholder25. Slot 100 is added separately below. The same
        // 1..25 plus 100 numbering is used for the investee companies, toolbars and row buttons.
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        this.getView().addCustomControls(new String[]{"shareholder100"});
        initSingleMemberF7(map);
        // The literal 25 must stay equal to STATIC_RELATION_TYPE_SUM, or the investee company F7s
        // and shareholder controls fall out of step.
        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, 25).mapToObj(i -> "investeecompany" + i).collect(Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");
        directOrgF7Com = new OrgF7Com(this.getView(), otherRltInvStedCompany);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a model id nothing else on the page is initialised.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        getModel().setValue(MODEL, modelId);
        refreshBillByUserSelect(dimKeys, false);
        initParentParam();
        String orgid = this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        String pModelid = getFormCustomParam("modelId");
        // A modelId form parameter from the opening page takes precedence over the user's saved
        // model selection.
        modelId = pModelid != null ? pModelid : modelId;
        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            // 数据初始化，加载列表
            refreshTree(modelId);
            // If the caller passed no org, the node last selected in this page's cache is used.
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }
            // "1 != 1" matches nothing, so with no org known the list loads empty rather than
            // showing every org's rows.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid) ? getEntityBaseMemberId(Long.parseLong(orgid)) : orgid);
            }
            qf.and("isdelete", "=", "0");
            refreshBillList(qf);
            setFilter();

        } else {
            // Copying the merge structure needs a model, so it is disabled when none is known.
            getView().setEnable(Boolean.FALSE, "copymergestruct");
        }
        checkGradeOrgScheme();
        if (!StringUtil.isEmptyString(orgid)) {
            // Buttons are shown only when the org is writable and not read-only. If no org is
            // known, visibility is left as it is.
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                setBtnVisible(true);
            } else {
                setBtnVisible(false);
            }
        }
        setDataChanged(false);
        // Exactly one of the two relation-setting entries is shown, depending on the app type.
        this.getView().setVisible(ConfigServiceHelper.isHwApp(), "bar_invrelation");
        this.getView().setVisible(!ConfigServiceHelper.isHwApp(), "set_invrelation");
        //cmcste中投资关系中合并信息隐藏合并数据源
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            this.getView().setVisible(false, MERGE_FIELD);
        }
    }


    private void initParentParam() {
        String pModelid = this.getFormCustomParam("modelId");
        String pSceneid = this.getFormCustomParam("sceneId");
        String pYearid = this.getFormCustomParam("yearId");
        String pPeriodid = this.getFormCustomParam("periodId");
        if (pModelid != null) {
            getModel().setValue(MODEL, pModelid);
        }

        if (pSceneid != null) {
            getModel().setValue(SCENARIO, pSceneid);
        }

        if (pYearid != null) {
            getModel().setValue(YEAR, pYearid);
        }

        if (pPeriodid != null) {
            getModel().setValue(PERIOD, pPeriodid);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        // Toolbar 0 and toolbar 100 lie outside the 1..25 loop, so they are registered explicitly.
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");
        addItemClickListeners(toolbars.toArray(new String[0]));
        addBeforeF7SelectListeners("scenario", "year", "period", "mergemethod", "mergeorg", "changetype");
        directOrgF7Com.addModelFilter(MODEL)
                .addPermFilter(MODEL)
                .addExchangeRateFilter()
                .addIndependentFilter().registerFilters();
    }

    private void addBeforeF7SelectListeners(String... keys) {
        // Keys with no control on this form are skipped. Every key that is present must be a
        // BasedataEdit, or the cast fails.
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        } else if (key.equals("mergeorg")) {
            checkDim();
            // 查询左树
            TreeView tree = this.getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // A focus node with a blank parentid (a root node) is not accepted as a merge node.
            // The user gets a tip and the F7 is cancelled.
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                // 排除已经选择的组织
                Set<Long> selectedOrg = getSelectedOrg();
                // Offers only the direct children of the focused node in this model, minus orgs
                // already used in other merge rows.
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and("model", "=", getModelId())
                        .and("id", "not in", selectedOrg);
                // 查询当前节点的直接下级组织
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                if (ids.isEmpty()) {
                    // 没有可合并的组织
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("1", "=", 2).toList());
                } else {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("id", "in", ids).toList());
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择合并节点。", "InvRelationSearchPlugin_59", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (key.equals("changetype")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(getChangeTypeFilter());
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    private QFilter getChangeTypeFilter() {
        // Shared change types are stored with model 0, so both the shared ones and this model's
        // enabled ones are read.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "in", new Long[]{0L, getModelId()});
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype", "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for (DynamicObject invChangeType : invChangeTypes) {
            // Rows are read with "model desc", so when the model id is positive this model's own
            // change types come before the shared ones stored under model 0. computeIfAbsent keeps
            // the first row for each number, so a model-specific type overrides a shared type with
            // the same number.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), number -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * 获取已经选择的所有组织
     */
    private Set<Long> getSelectedOrg() {
        // Reads the grid selection together with the whole merge structure entry, so each row's
        // org can be checked against the first selected row.
        int[] selectRows = ((EntryGrid) this.getView().getControl("mergestruct")).getSelectRows();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
        Set<Long> selectedOrg = new HashSet<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            // The first selected grid row is skipped, so the org already in that row stays
            // selectable in the F7. This needs at least one selected row.
            if (i != selectRows[0]) {
                selectedOrg.add(entryColl.get(i).getLong("mergeorg.id"));
            }

        }
        return selectedOrg;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        // Without read-write rights the node is still cached as selected, but the list is cleared
        // with the never-true filter "1 = 0" and the buttons are hidden.
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            refreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", SYSTEM_TYPE, new Object[0]));
            return;
        }
        DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());
        if (!org.isEmpty())
            this.getPageCache().put("selectorg_cslscheme", org.get(0).getString("cslscheme"));
        // focus returns true once the switch is fully handled. Otherwise unsaved data exists, and
        // the switch waits for the "treeNodeClickTip" confirmation.
        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        this.getPageCache().put("isModelChange", "1");
    }

    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        // The new node is cached before the checks below, so the old value has to be read first
        // for the re-click comparison.
        this.getPageCache().put("nodeSelected", selectedNodeId);
        if (StringUtils.isBlank(selectedNodeId)) {
            refreshBillListByTabKey(selectedNodeId);
            return true;
        }
        if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
            // Only a read-only node is stored as the user's entity selection here.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
        // The node switches directly when nothing is unsaved, or when the same node is clicked
        // again. Otherwise false is returned and the caller asks for confirmation.
        if ((!getDataChanged() && !getModel().getDataChanged()) || selectedNodeId.equals(oldNodeId)) {
            gotoNode();
            return true;
        }
        return false;
    }

    private void setBtnVisible(boolean visible) {
        List<String> visibleAps = Lists.newArrayList("btn_save", "btn_recalculate",
                "btn_import1", "btn_export1", "btn_mergemethod", "btn_copydata", "addstruct", "delstruct"
        );
        List<String> enableAps = Lists.newArrayList("advconap", "advconap0");
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            visibleAps.add("moveon" + i);
            visibleAps.add("movedown" + i);
            visibleAps.add("addentry" + i);
            visibleAps.add("delentry" + i);
            visibleAps.add("btn_linktemp" + i);
            enableAps.add("advconap" + i);
        }
        visibleAps.addAll(Arrays.asList("moveon100", "movedown100", "addentry100", "delentry100", "btn_linktemp100"));
        enableAps.add("advconap100");
        getView().setVisible(visible, visibleAps.toArray(new String[0]));
        getView().setEnable(Boolean.valueOf(visible), enableAps.toArray(new String[0]));
        boolean isOpenMergeInfoStruct = ConfigServiceHelper.getBoolParam(this.getModelId(), "isMergeInfoStruct");
        // This must run after the generic visibility call above, because addstruct and delstruct
        // are also in visibleAps. The merge-structure setting has the final say over them, and
        // over mergeorg versus mergeorgnumber.
        getView().setVisible(isOpenMergeInfoStruct, new String[]{"addstruct", "delstruct", "mergeorg"});
        getView().setVisible(!isOpenMergeInfoStruct, new String[]{"mergeorgnumber"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("shareholder")) {
            long modelId = this.getModelId();
            // Splitting on the prefix leaves an empty first element, e.g. "shareholder12" gives
            // ["", "12"]. The suffix "12" then binds the F7 to entry "entryentity12".
            String[] shareholders = key.split("shareholder");
            String index = shareholders[1];
            // 创建F7，做一些初始化
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "InvRelationSearchPlugin_7", SYSTEM_TYPE, new Object[0]));
            bsEdit.setModelId(modelId);
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(key);
            bsEdit.setKey(key);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            // 绑定的分录标识
            bsEdit.setEntryKey("entryentity" + index);
            bsEdit.setDisplayProp("name");
            bsEdit.setFieldKey(key);
            bsEdit.setEditSearchProp(NUMBER);
            bsEdit.setQFilter(new QFilter("model", "=", modelId));
            bsEdit.getQFilters().add(new QFilter("isleaf", "=", "1"));
            // Only leaf intercompany members of this model are offered, without the "ICNone"
            // member.
            bsEdit.getQFilters().add(new QFilter("number", "!=", "ICNone"));
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }


    protected void initConfig(String modelId) {
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (TripleConsumer) (number, name, isUse) -> _lambda$initConfig$6((String) number,
                        (ILocaleString) name, (Boolean) isUse));
    }


    private void setFilter() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter("model", "=", this.getModelId());
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            // Investee companies are leaf orgs, or non-leaf orgs flagged as independent. The root
            // member "Entity" is always excluded.
            isLeafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            // Only slots 6 to 25 get these filters here. Shareholders are limited to leaf members
            // of the cached model id.
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = (BasedataEdit) this.getControl("shareholder" + i);
                shareholderX.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));

                BasedataEdit investedCompanyX = (BasedataEdit) this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }

    private void gotoNode() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        List<String> selectnodes = new ArrayList<>(10);
        // "selectorgs" holds the visited node ids as a serialized list, with the most recent one
        // last.
        if (this.getPageCache().get("selectorgs") != null) {
            selectnodes = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }
        if (!selectnodes.contains(selectedNodeId)) {
            selectnodes.add(selectedNodeId);
        } else {
            // 如果已经存在 放到最后
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
        }
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        // An empty node id is logged as a failed view and loads an empty list. Any other id is
        // logged as success and loads that node's rows.
        if (selectedNodeId.isEmpty()) {
            writeOperationLog(getOperationView(), getOperationStstusFail());
            refreshBillList(new QFilter("1", "=", "0"));
        } else {
            writeOperationLog(getOperationView(), getOperationStstusSuccess());
            refreshBillListByTabKey(selectedNodeId);
        }
    }
}
