/*
 * Runs the investment relation query page: an org tree, 25 static relation grids, a dynamic stock
 * ratio grid with suffix 100, a one-row merge data source entry and a merge structure grid, all
 * scoped to the header's model, scenario, year and period. State shared between requests sits in
 * the page cache: nodeSelected, KEY_MODEL_ID, the visit history selectorgs, the dirty flag
 * dataChange and the pending edit changedOrgMerge. Tree clicks and header changes reload every
 * grid through refreshBillList, after a confirm when edits are pending. Saving validates, then
 * saveOp writes static relations, merge data source, merge structure and dynamic ratios, saves the
 * change log and rebuilds.
 */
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
import java.math.BigDecimal;
import java.util.Date;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import java.util.StringJoiner;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmTypes;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import java.util.Comparator;
import java.util.function.Function;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.StyleCss;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.util.UserUtils;
import java.util.stream.Stream;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import com.google.common.collect.Sets;
import java.util.Iterator;
import kd.bos.entity.EntryType;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.container.AdvContainer;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 投资关系查询
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener
        , TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * Scenario, year and period. They are registered as leaf-only single-member F7s, and a change
     * to any of them is saved back as the user's selection. Several loops and callbacks also use
     * this list to decide whether a changed field is one of the header dimensions.
     */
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
    /**
     * Number of static relation grids. Their controls carry the suffixes 1 to 25. The suffix 100
     * belongs to the dynamic stock ratio grid and is added separately wherever the controls are
     * listed.
     */
    private static final int STATIC_RELATION_TYPE_SUM = 25;
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin" ;

    /**
     * Callback id of the confirm shown by validateTemplationRef; confirmCallBack matches on the
     * same text.
     */
    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";


    /**
     * 组织无关按钮白名单
     */
    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation", "set_invrelation", "btn_relationlog", "btn_exit");

    /**
     * Built in initialize over the investee company fields of every grid and given its filter
     * chain in registerListener, so initialize has to run before registerListener.
     */
    private OrgF7Com directOrgF7Com;

    /**
     * Extra text that logOperation appends to export log lines. Each export sets it just before
     * exporting, so a log line names the data set that was exported.
     */
    private String logDesc = "";

    /**
     * Localized operation names used as the operation column of the log entries this page writes.
     */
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

    /**
     * Left empty. This page reloads itself through refreshPage and rebuildList instead.
     */
    @Override
    public void refreshList() {
        // Empty Implementation.
    }

    /**
     * Reapplies the relation grid titles and visibility for the selected model, then rebuilds the
     * tree and reloads the grids. Reached from the refresh button on a clean page, or from its
     * confirm callback after the user agrees to drop edits.
     */
    private void refreshPage() {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model != null) {
            initConfig(model.getString("id"));
        }
        rebuildList();
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Empty Implementation.
    }

    /**
     * Registers the custom shareholder controls so that onGetControl can replace them, makes the
     * three dimension fields leaf-only single-member F7s, and wraps the investee company fields of
     * all grids in an OrgF7Com.
     */
    @Override
    public void initialize() {

        super.initialize();
        // 维度单选F7初始化
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        //增加股东
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        // Produces shareholder1 to shareholder25, one custom control for each static grid.
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        // shareholder100 is the shareholder field of the dynamic stock ratio grid.
        this.getView().addCustomControls(new String[]{"shareholder100"});
        initSingleMemberF7(map);
        // Same naming for the investee company fields: investeecompany1 to investeecompany25, then
        // investeecompany100.
        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, 25).mapToObj(i -> "investeecompany" + i).collect(Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");
        directOrgF7Com = new OrgF7Com(this.getView(), otherRltInvStedCompany);
    }


    /**
     * Initial load. The model comes from the user's last choice, parameters from an opening page
     * may override model, dimensions and org, then the tree is built and every grid filled for the
     * resolved org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a model nothing else is set up and the page stays blank.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        getModel().setValue(MODEL, modelId);
        // Dimensions come from the user's saved selection first; initParentParam then overwrites
        // any of them that the opening page passed in.
        refreshBillByUserSelect(dimKeys, false);
        initParentParam();
        // An org passed by the opening page is stashed under parentOrg. findCacheNode reads and
        // removes it once, so it decides only the first tree focus.
        String orgid = this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        String pModelid = getFormCustomParam("modelId");
        // A model id passed by the opening page takes precedence over the one from the user's
        // selection.
        modelId = pModelid != null ? pModelid : modelId;
        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            // 数据初始化，加载列表
            refreshTree(modelId);
            // Falls back to the node that building the tree just focused and stored as
            // nodeSelected.
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }
            // "1 != 1" never matches, so with no org known the grids are loaded empty.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                // Relations are stored against the org's base member, so the tree node id is
                // mapped through getEntityBaseMemberId first.
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid) ? getEntityBaseMemberId(Long.parseLong(orgid)) : orgid);
            }
            // Rows flagged isdelete stay in the table but are not shown here; they appear only in
            // the deleted list opened by the showdelete items.
            qf.and("isdelete", "=", "0");
            refreshBillList(qf);
            setFilter();

        } else {
            // With no model there is no period to copy a merge structure into.
            getView().setEnable(Boolean.FALSE, "copymergestruct");
        }
        checkGradeOrgScheme();
        if (!StringUtil.isEmptyString(orgid)) {
            // Editing buttons show only when the user can read and write the org and the org is
            // not marked read-only for them.
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                setBtnVisible(true);
            } else {
                setBtnVisible(false);
            }
        }
        // Loading set field values, which must not count as edits; the page starts out clean.
        setDataChanged(false);
        // Exactly one of the two menu entries is shown, depending on the configuration check; both
        // open the same settings page through openInvRelation.
        this.getView().setVisible(ConfigServiceHelper.isHwApp(), "bar_invrelation");
        this.getView().setVisible(!ConfigServiceHelper.isHwApp(), "set_invrelation");
        //cmcste中投资关系中合并信息隐藏合并数据源
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            // Under the CMCSTE feature the merge data source column is hidden.
            this.getView().setVisible(false, MERGE_FIELD);
        }
    }


    /**
     * Copies model, scenario, year and period ids given as custom parameters by the opening page
     * into the header. A parameter that is absent leaves the current value in place.
     */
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

    /**
     * Wires button clicks, tree node clicks, item clicks of the toolbars advcontoolbarap0 to
     * advcontoolbarap25 and advcontoolbarap100, the before-F7 hooks, and the investee company F7
     * filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        this.<TreeView>getControl("tree_org").addTreeNodeClickListener(this);
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");
        addItemClickListeners(toolbars.toArray(new String[0]));
        addBeforeF7SelectListeners("scenario", "year", "period", "mergemethod", "mergeorg", "changetype");
        // The filter chain is keyed on the model field; registerFilters attaches it to the
        // investee company fields given to the component in initialize.
        directOrgF7Com.addModelFilter(MODEL)
                .addPermFilter(MODEL)
                .addExchangeRateFilter()
                .addIndependentFilter().registerFilters();
    }

    /**
     * Keys without a matching control on the form are skipped, so listing a field the form lacks
     * does no harm.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    /**
     * Narrows three F7 fields: merge methods to leaf methods of the model, merge orgs to direct
     * children of the focused tree node not used by other rows, and change types to the set built
     * by getChangeTypeFilter.
     */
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
            // checkDim throws when model, scenario, year or period is empty, which aborts the F7.
            checkDim();
            // 查询左树
            TreeView tree = this.getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // A focused node with a parent id is needed because the candidates are that node's
            // direct children.
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                // 排除已经选择的组织
                Set<Long> selectedOrg = getSelectedOrg();
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and("model", "=", getModelId())
                        .and("id", "not in", selectedOrg);
                // 查询当前节点的直接下级组织
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                // "1 = 2" forces an empty list; without it the F7 would offer every org the
                // remaining filters allow.
                if (ids.isEmpty()) {
                    // 没有可合并的组织
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("1", "=", 2).toList());
                } else {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("id", "in", ids).toList());
                }
            } else {
                // No usable focus node: the user is told and the F7 is cancelled.
                getView().showTipNotification(ResManager.loadKDString("请选择合并节点。", "InvRelationSearchPlugin_59", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (key.equals("changetype")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(getChangeTypeFilter());
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    /**
     * Builds an id filter over enabled change types, where a type defined in the model hides the
     * preset type of model 0 with the same number. Rows come sorted by model descending, so the
     * model's own record is met first and computeIfAbsent keeps it; e.g. number T1 in model 0 with
     * id 5 and in model 12 with id 9 yields only id 9.
     */
    private QFilter getChangeTypeFilter() {
        QFilter filter = new QFilter("enable", "=", "1").and("model", "in", new Long[]{0L, getModelId()});
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype", "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for (DynamicObject invChangeType : invChangeTypes) {
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), number -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * 获取已经选择的所有组织
     */
    private Set<Long> getSelectedOrg() {
        // The row at selectRows[0] is taken as the one being edited, so its own org stays
        // selectable; a row has to be selected when this runs.
        int[] selectRows = ((EntryGrid) this.getView().getControl("mergestruct")).getSelectRows();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
        Set<Long> selectedOrg = new HashSet<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            if (i != selectRows[0]) {
                selectedOrg.add(entryColl.get(i).getLong("mergeorg.id"));
            }

        }
        return selectedOrg;
    }

    /**
     * Switches the focused org. Without read-write permission the grids are emptied, buttons
     * hidden and the click reported. Otherwise the org's consolidation scheme is cached and focus
     * either reloads at once or leaves a confirm with callback treeNodeClickTip to ask about
     * unsaved edits.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            // "1 = 0" matches nothing, so every grid ends up empty.
            refreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // Long.valueOf needs a numeric node id here; the consolidation scheme is cached only when
        // the member is found.
        DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());
        if (!org.isEmpty())
            this.getPageCache().put("selectorg_cslscheme", org.get(0).getString("cslscheme"));
        // focus returns false only when edits are pending and the node differs from the last one,
        // which is the case that needs the confirm.
        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        this.getPageCache().put("isModelChange", "1");
    }

    /**
     * Stores the new node as nodeSelected before any check, so a cancelled confirm must restore it
     * from selectorgs. Returns true when it handled the switch itself: a blank id, no pending
     * edits, or a click on the same node; false when the caller has to ask first.
     */
    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        if (StringUtils.isBlank(selectedNodeId)) {
            refreshBillListByTabKey(selectedNodeId);
            return true;
        }
        // For a read-only org the choice is still saved as the user's selected entity, but editing
        // buttons are hidden.
        if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
        // getDataChanged is this page's own flag in the page cache and getModel().getDataChanged()
        // the model's flag; either one counts as pending edits.
        if ((!getDataChanged() && !getModel().getDataChanged()) || selectedNodeId.equals(oldNodeId)) {
            gotoNode();
            return true;
        }
        return false;
    }

    /**
     * Shows or hides every editing button and enables or disables every grid container, for all 25
     * static grids and grid 100. The last two calls depend only on the isMergeInfoStruct model
     * parameter, so addstruct and delstruct follow that parameter whatever visible was, and the
     * merge org column appears either as the F7 or as the plain mergeorgnumber text.
     */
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
        getView().setVisible(isOpenMergeInfoStruct, new String[]{"addstruct", "delstruct", "mergeorg"});
        getView().setVisible(!isOpenMergeInfoStruct, new String[]{"mergeorgnumber"});
    }

    /**
     * Replaces each shareholder custom control with an LTreeRListEdit bound to the intercompany
     * member tree of the current model, offering only leaf members other than ICNone and searching
     * by number.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("shareholder")) {
            long modelId = this.getModelId();
            // "shareholder7".split("shareholder") gives ["", "7"], so index 1 is the grid suffix;
            // for shareholder100 it is "100", which binds the edit to entryentity100.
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
            bsEdit.getQFilters().add(new QFilter("number", "!=", "ICNone"));
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }


    /**
     * Relabels and shows or hides the advconap container of each static relation type configured
     * for the model, through updateAdvancedControl.
     */
    protected void initConfig(String modelId) {
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (TripleConsumer) (number, name, isUse) -> updateAdvancedControl((String) number,
                        (ILocaleString) name, (Boolean) isUse));
    }


    /**
     * Sets F7 filters for grids 6 to 25 only. Shareholders must be leaf members of the model;
     * investee companies must be leaf members or independent non-leaf orgs, never the root
     * "Entity". Nothing happens until afterCreateNewData has cached KEY_MODEL_ID.
     */
    private void setFilter() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter("model", "=", this.getModelId());
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            isLeafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = (BasedataEdit) this.getControl("shareholder" + i);
                shareholderX.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));

                BasedataEdit investedCompanyX = (BasedataEdit) this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }

    /**
     * Moves the selected node to the end of the selectorgs history, so history A, B, C and a click
     * on B gives A, C, B. It then logs a view and reloads the grids for that node; an empty id
     * loads nothing and logs a failure instead.
     */
    private void gotoNode() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        List<String> selectnodes = new ArrayList<>(10);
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
        // The history is kept serialized in the page cache; findCacheNode and the cancel branch of
        // confirmCallBack read its last entry.
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        if (selectedNodeId.isEmpty()) {
            writeOperationLog(getOperationView(), getOperationStstusFail());
            refreshBillList(new QFilter("1", "=", "0"));
        } else {
            writeOperationLog(getOperationView(), getOperationStstusSuccess());
            refreshBillListByTabKey(selectedNodeId);
        }
    }

    /**
     * Handles the answers to the confirms shown by this page, keyed by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId=messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        if ("treeNodeClickTip".equals(callBackId)){
            // Cancelled switch. focus already overwrote nodeSelected, but gotoNode has not
            // appended the new node yet, so the last entry of selectorgs is still the previous
            // org; the tree focus and nodeSelected are put back to it.
            if (messageBoxClosedEvent.getResult()!=MessageBoxResult.Yes){
                //若选择取消操作 则树不变动至原来的节点
                TreeView tree=(TreeView)getControl("tree_org");
                String selectnode=null;
                if (getPageCache().get("selectorgs") != null) {
                    List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
                    selectnode = selects.get(selects.size() - 1);
                }
                AbstractTreeNode root = new OrgTreeNode(selectnode,"");
                TreeNode focusRoot = findCacheNode(root);
                tree.focusNode(focusRoot);
                getPageCache().put("nodeSelected",selectnode);
                return;
            }
            // Confirmed switch: cached value maps and the dirty flag are dropped, then the new
            // node is loaded.
            getPageCache().put("valueCacheMap",null);
            getPageCache().put("usedInvRuleCacheMap",null);
            this.setDataChanged(false);
            gotoNode();
        }else if ("propertyChangedTip".equals(callBackId)){
            // Confirmed header change: the model config is reapplied when the model changed,
            // cached edits are dropped and the page reloads for the new value.
            if (messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
                if (getPageCache().get("ischangeModel")!= null){
                    initConfig(getModelIdCache());
                }
                getPageCache().put("valueCacheMap",null);
                getPageCache().put("usedInvRuleCacheMap",null);
                getPageCache().put("ischangeModel",null);
                this.setDataChanged(false);
                doDimChange(getPageCache().get("doDimChangeKey"));
            }else {
                // Declined header change: the old value saved by propertyChanged is written back.
                // refillData is set before each setValue because propertyChanged clears it on
                // first use and then skips the reload and the confirm.
                String json=getPageCache().get("doDimChangeOldValue");
                String key=getPageCache().get("doDimChangeKey");
                DynamicObject dy= (DynamicObject) deSerializedBytes(json);
                getPageCache().put("refillData","1");
                getModel().setValue(key,dy.get("id"));
                if (dimKeys.contains(key)){
                    savetUserSelectWhenOtherChange(key,new UserSelectModel());
                }
                // A scenario change may also have reset the period, so the period cached before
                // the change is restored as well and saved as the user's selection.
                if ("scenario".equals(key)){
                    String periodCache = getPageCache().get("oldPeriodCache");
                    DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
                    getPageCache().put("refillData","1");
                    getModel().setValue("period",period.get("id"));
                    getPageCache().put("oldPeriodCache",null);
                    savetUserSelectWhenOtherChange("period",new UserSelectModel());
                }
                if ("cslscheme".equals(key)){
                    saveUserChangedCslscheme(dy);
                }
                // Reverting the model re-runs the model-dependent setup for scenario, year and
                // period.
                if ("model".equals(key)){
                    propertyChangedModelUse(dimKeys);
                }
            }

        }else if ("exitTip".equals(callBackId)){
            if (messageBoxClosedEvent.getResult()!=MessageBoxResult.Yes) {
                return;
            }
            getView().close();
        }else if("refreshPage".equals(callBackId) && resultObj == MessageBoxResult.Yes){
            getPageCache().put("valueCacheMap",null);
            getPageCache().put("usedInvRuleCacheMap",null);
            this.setDataChanged(false);
            refreshPage();
        }else if ("validateTemplationRef".equals(callBackId)){
            if (resultObj == MessageBoxResult.Yes) {
                //清除不可引用的模板结果
                clearNotRefTemplation();
            }
            saveOp();
        }
    }

    /**
     * Reacts to field edits. Header dimensions either reload at once or, with unsaved edits, stash
     * the old value and ask first. Grid fields mark the page dirty and keep derived columns in
     * step.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName=e.getProperty().getName();
        // Cached before super.propertyChanged, which is where a scenario change can alter the
        // period, so a declined confirm can put the earlier period back.
        if ("scenario".equals(propertyName) && this.getDataChanged()){//修改前缓存历史期间
            Object oldValue = getValue("period");
            if (oldValue != null){
                String json = toByteSerialized(oldValue);
                getPageCache().put("oldPeriodCache",json);
            }
        }
        super.propertyChanged(e);
        // Set by the confirm callback while it writes an old value back; that write must neither
        // reload nor ask again.
        if (getPageCache().get("refillData") != null){
            getPageCache().put("refillData",null);
            return;
        }
        if ("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName) ||"cslscheme".equals(propertyName)) {
            ChangeData []data =e.getChangeSet();
            DynamicObject oldValue=(DynamicObject)data[0].getOldValue();
            DynamicObject newValue=(DynamicObject)data[0].getNewValue();
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            if(dimKeys.contains(propertyName)){
                savetUserSelectWhenOtherChange(propertyName,new UserSelectModel());
            }
            if ("cslscheme".equals(propertyName)){
                saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }
            // On a clean page the change applies at once; a model change first reapplies the
            // relation grid config for the new model.
            if(!getDataChanged()){
                if ("model".equals(propertyName) && newValue!= null){
                    initConfig(String.valueOf(newValue.getLong("id")));
                    propertyChangedModelUse(dimKeys);
                }
                doDimChange(propertyName);
            }else{
                // With no old value there is nothing to restore on cancel, so no confirm is shown
                // and the grids are left as loaded.
                if (oldValue != null){
                    String json = toByteSerialized(oldValue);
                    getPageCache().put("doDimChangeKey", propertyName);
                    getPageCache().put("doDimChangeOldValue", json);
                    if ("model".equals(propertyName)){
                        getPageCache().put("ischangeModel","1");
                    }
                    this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作","InvRelationSearchPlugin_6","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
                }
            }

        } else if ("showorgtype".equals(propertyName)) {
            // The display type is cached because buildLeftTree reads it from the page cache when
            // it rebuilds the tree.
            String showType = (String) getModel().getValue("showorgtype");
            getPageCache().put("showorgtype", showType);
            String modelId = getPageCache().get("KEY_MODEL_ID");
            refreshTree(modelId);
        } else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))){
            changeScale(propertyName);
            this.setDataChanged(true);
        } else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") ||propertyName.startsWith("equvscale") )){
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("shareholder")){
            // The suffix names the grid, e.g. "shareholder12" gives 12. The investee company in
            // the same row of the same grid is compared by number, ignoring case, and an equal
            // pair is refused with an error.
            int index=Integer.parseInt(propertyName.substring("shareholder".length()));
            DynamicObject shareholder=(DynamicObject)this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
            DynamicObject investeecompany=(DynamicObject)this.getModel().getValue("investeecompany"+index,e.getChangeSet()[0].getRowIndex());
            if(null != shareholder && null != investeecompany && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。","InvRelationSearchPlugin_8","fi-bcm-formplugin",new Object[]{}));
            }
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("investeecompany")) {
            // Mirror of the shareholder check, started from the investee side of the row.
            int index=Integer.parseInt(propertyName.substring("investeecompany".length()));
            DynamicObject investeecompany=(DynamicObject)this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
            DynamicObject shareholder=(DynamicObject)this.getModel().getValue("shareholder"+index,e.getChangeSet()[0].getRowIndex());
            if(null != shareholder && null != investeecompany && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。","InvRelationSearchPlugin_8","fi-bcm-formplugin",new Object[]{}));
            }
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("linktemptxt")){
            this.getModel().setDataChanged(true);
        } else if ("mergedatasource".equals(propertyName)){
            // The new source is recorded for the org of the single mergeentry row and written
            // later by saveMergeDataSet.
            Object newMergeSource = e.getChangeSet()[0].getNewValue();
            DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry",0);
            String orgid = mergeEntryData.getString("orgid");
            cacheOrgMerge(orgid,newMergeSource == null? null : newMergeSource.toString());
            this.setDataChanged(true);
        } else if ("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) || "userdefined1".equals(propertyName) || "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)){
            this.setDataChanged(true);
        } else if ("mergeorg".equals(propertyName)) {
            // The merge org columns are derived only when all three dimensions are set.
            DynamicObject period=(DynamicObject)this.getModel().getValue("period");
            DynamicObject year=(DynamicObject)this.getModel().getValue("year");
            DynamicObject scenario=(DynamicObject)this.getModel().getValue("scenario");
            if(null==period||null==year||null==scenario) {
                return;
            }
            ChangeData[] data=e.getChangeSet();
            DynamicObject newValue=(DynamicObject)data[0].getNewValue();
            int rowIndex=data[0].getRowIndex();
            OrgToStruct orgToStruct = new OrgToStruct();
            // Clearing the org leaves an empty OrgToStruct, which blanks the four derived columns.
            if (Objects.nonNull(newValue)) {
                orgToStruct=buildOrgToStruct(period, year, scenario, newValue);
            }
            IDataModel rowObj = this.getModel();
            rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
            rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
            rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
            rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
            this.setDataChanged(true);
        } else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
            // confirmchangescale = confirmsharescale − confirmopenscale on the edited row; e.g. 30
            // and 45 give 15. Nothing is derived while either end is empty.
            Object start = getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
            Object end = getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
            if (start != null && end != null) {
                getModel().setValue("confirmchangescale", ((BigDecimal) end).subtract((BigDecimal) start), e.getChangeSet()[0].getRowIndex());
            }
        }
    }


    /**
     * Derives the merge structure columns for one org in the selected period: loads the org with
     * its change records, gets the period's first and last day, and looks up the org name valid
     * for that year, period and scenario.
     */
    private OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
        //获取组织
        long id=newValue.getLong("id");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
        //周期
        String periodNum=period.getString("number");
        //年
        String yearNum=year.getString("number");
        DynamicObject modelDo= EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
        DynamicObject periodDo=EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
        Date firstDate=EntityVersioningUtil.getFilterDay(true,modelDo,yearNum,periodDo);
        Date lastDate=EntityVersioningUtil.getFilterDay(false,modelDo,yearNum,periodDo);
        // Without period boundaries no change record can be judged, so all derived columns stay
        // empty.
        if(Objects.isNull(firstDate)||Objects.isNull(lastDate)) {
            return new OrgToStruct();
        }
        //取orgName
        long scenarioId = scenario.getLong("id");
        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        Map<Long, String> orgNameByFYAndPeriodById = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum, periodNum, scenarioId);
        String orgName = orgNameByFYAndPeriodById.get(org.getLong("id"));
        OrgToStruct orgToStruct=getOrgToStruct(yearNum,firstDate,lastDate,orgName,org);
        return orgToStruct;
    }



    /**
     * 缓存组织的合并数据来源，解析失败时返回null
     */
    private Map<String,String> cacheOrgMerge(String orgid,String val) {
        // With both arguments set, the pending map is replaced by the single entry orgid → value
        // and stored as JSON; with null arguments the stored map is only read. A missing cache
        // entry reads as an empty map.
        String mergeStr = getPageCache().get("changedOrgMerge");
        try{
            if (mergeStr == null){
                mergeStr = "{}";
            }
            Map<String,String> mergeMap = (Map<String,String>) JSONUtils.cast(mergeStr,Map.class);
            if (orgid !=null && val != null){
                mergeMap = new HashMap<>();
                mergeMap.put(orgid,val);
                getPageCache().put("changedOrgMerge",JSONUtils.toString(mergeMap));
            }
            return mergeMap;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 设置数据变更标识
     */
    private void setDataChanged(boolean flag){
        // Kept in the page cache under dataChange so it lasts as long as the page; a null entry
        // means clean.
        getPageCache().put("dataChange",flag?"1":null);
    }

    /**
     * 获得数据变更标识
     */
    private boolean getDataChanged(){
        return getPageCache().get("dataChange") != null;
    }


    /**
     * Reloads after a confirmed or clean header change. A model change first refreshes
     * KEY_MODEL_ID and the consolidation scheme, or clears KEY_MODEL_ID when the model was
     * emptied.
     */
    private void doDimChange(String propertyName){
        String modelId = null;
        if ("model".equals(propertyName)){
            Object value = getModel().getValue("model");
            if (value != null) {
                modelId = ((DynamicObject) value).getString("id");
                getPageCache().put("KEY_MODEL_ID", modelId);
                initCslschemeValue(modelId, false);
            }  else if (value == null){
                getPageCache().put("KEY_MODEL_ID",null);
            }
        }
        rebuildList();
    }

    /**
     * Keeps confirm scale plus minority scale at 100 on the first selected row of the edited grid;
     * e.g. confirmscale1 set to 60 gives minconfirmscale1 = 40.
     */
    private void changeScale(String propertyName) {
        // Grids 4 and 5 are skipped: on save their confirm scale is taken from the minority scale.
        if ("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)){
            return;
        }
        String [] split = null;
        if (propertyName.startsWith("confirmscale")){
            split = propertyName.split("confirmscale");
        }else if (propertyName.startsWith("minconfirmscale")){
            split = propertyName.split("minconfirmscale");
        }else if ("equvscale2".equals(propertyName)){
            split = propertyName.split("equvscale");
        }else {
            return;
        }
        // "confirmscale3".split("confirmscale") gives ["", "3"], so the suffix picks entryentity3.
        String key = split[1];
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity"+key);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0){
            return;
        }
        this.setDataChanged(true);
        BigDecimal value = BigDecimal.ZERO;
        // For grids 6 to 8 a minority scale edit marks the page dirty without deriving anything.
        if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)){
            return;
        }
        if (propertyName.startsWith("confirmscale")){
            // Setting minconfirmscale fires propertyChanged again and comes back here with a
            // minconfirmscale key, which matches neither setter branch, so the pair does not loop.
            // The selected row is used, not the row of the event.
            value = (BigDecimal)getModel().getValue("confirmscale"+key,selectRows[0]);
            BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
            getModel().setValue("minconfirmscale"+key,subtract,selectRows[0]);
        } else if (propertyName.equalsIgnoreCase("equvscale2")) {
            value = (BigDecimal) getModel().getValue("equvscale2", selectRows[0]);
            BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
            getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
        }
    }


    /**
     * 计算股权关系数据表
     * @param isCalcStaticStock 是否重算静态股权结构数据
     * @param isCalcDynamicStock 是否重算动态股权结构数据
     * @param calcType 试算类型
     * @param calcRange 试算范围：本组织，本组织及下级
     * @param checkCtrlOrgSetting 是否检查控股公司设置
     * @return 试算是否成功：成功true
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock,
                                       int calcType, int calcRange,
                                       boolean checkCtrlOrgSetting) {
        // 参数处理
        String model = getPageCache().get("KEY_MODEL_ID");
        // Scenario, year and period ids are read through the model's _id properties.
        Long scenario = (Long) getModel().getValue("scenario_id");
        Long year = (Long) getModel().getValue("year_id");
        Long period = (Long) getModel().getValue("period_id");
        String selectedNodeId = getPageCache().get("nodeSelected");
        // 检查控股公司设置
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) &&
                QueryServiceHelper.exists("bcm_entitymembertree",
                        QFilter.of("id = ?", Long.valueOf(selectedNodeId)).and("ctrlorg", "=", 0L).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。",
                    "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Rebuilt from the tree model that initTree cached under cache_treeentity.
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        // 被计算的组织范围组装
        Set<Long> orgNodes = new HashSet<>(16);
        orgNodes.add(LongUtil.toLong(selectedNodeId));
        // For the includeSub range every descendant node with an id is added; e.g. a focused group
        // with two subsidiaries yields three org ids.
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            orgNodes.addAll(treeModel.seekAllChildren(selectedNodeId,
                            p -> StringUtils.isNotEmpty(p.getId())).stream()
                    .map(t -> LongUtil.toLong(t.getId()))
                    .collect(Collectors.toSet()));
        }
        Long modelId = LongUtil.toLong(model);
        // 过滤掉无权限范围
        InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
        // 过滤掉当前期间未开启期间的组织
        InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
        // 调用投资算法试算
        InvRelationSearchConfig config = new InvRelationSearchConfig(LongUtil.toLong(model),
                scenario, year, period, LongUtil.toLong(selectedNodeId));
        InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config,
                isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
        // doCheck returns the problems found before calculating; any problem stops here without
        // calculating.
        List<String> checkRs = reCalService.doCheck();
        if (!checkRs.isEmpty()) {
            getView().showTipNotification(String.join("\n", checkRs));
            return false;
        }
        List<String> calculateRs = reCalService.doCalculate();
        Long mergeOrgId = LongUtil.toLong(selectedNodeId);
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period,
                MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
        // Recalculation is logged without per-row static change records.
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        // 记录日志
        invRelationLogService.logReCalculate(isCalcStaticStock,
                isCalcDynamicStock, calcType, calcRange,
                reCalService.isSupportRuleExc());
        // 保存日志
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
        getView().showSuccessNotification(String.join("\n", calculateRs));
        return true;
    }

    /**
     * Dispatches toolbar and menu items. Apart from the white-listed items nothing runs while the
     * root is focused.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
         super.itemClick(evt);
         String itemKey = evt.getItemKey();
         if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
              getView().showErrorNotification(ResManager.loadKDString("请选择组织！", "InvRelationSearchPlugin_115", "fi-bcm-formplugin", new Object[0]));
              return;
         }
         // Save runs its checks in this order and stops at the first failure: write permission and
         // open period, dynamic and static grid validation, merge structure numbers, then whether
         // the merge data source may still change.
         if ("btn_save".equals(itemKey)) {
              if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
                   return;
              }
              List<String> validateDynamicRs = validateDynamicStockRadio();
              List<String> validateStaticRs = validateStaticStockRadio();
              // Messages from both validations are shown together, so the user sees every grid
              // error at once.
              if (!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
                   List<String> validateMsg = new ArrayList<>(validateDynamicRs);
                   validateMsg.addAll(validateStaticRs);
                   showValidateMsg(getView(), validateMsg);
                   return;
              }
              if (validateMergeStruct()) {
                   return;
              }
              // When the merge data of the org is already submitted, the pending merge data source
              // edit is thrown away by reloading the mergeentry row from storage.
              if (validatorMergeData()) {
                   getModel().deleteEntryData("mergeentry");
                   loadMergeData();
                   getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              // With no mismatched links validateTemplationRef saves at once. Otherwise saving waits
              // for the user's answer in the "validateTemplationRef" callback.
              validateTemplationRef();
         } else if ("btn_refresh".equals(itemKey)) {
              if (getDataChanged()) {
                   String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
                   getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
                   return;
              }
              refreshPage();
         } else if ("btn_recalculate".equals(itemKey)) {
              String selectedNodeId = getPageCache().get("nodeSelected");
    
              // Recalculation needs a concrete org, not the root of the cached tree.
              if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) || ((AbstractTreeNode)TreeModel.toTreeModel(getPageCache(), "cache_treeentity").getRoot()).getId().equals(selectedNodeId)) {
                   getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              // Recalculation needs at least one static relation type in use for the model.
              if (!InvRelationTypeHelper.haveUsingStaticRlt(getModelId())) {
                   getView().showTipNotification(ResManager.loadKDString("股权查询参数配置.预置持股类型或自定义持股类型不允许全空，至少需勾选1项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              FormShowParameter showParameter = new FormShowParameter();
              showParameter.setFormId("bcm_recalculateform");
              showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
              showParameter.getOpenStyle().setShowType(ShowType.Floating);
              // The options chosen in that form come back in closedCallBack under
              // bcm_recalculateform.
              FormShowUtil.openDynamicPage(getView(), "bcm_recalculateform", null, new CloseCallBack(this, "bcm_recalculateform"));
         } else if ("btn_mergemethod".equals(itemKey)) {
              if (null == getModel().getValue("model")) {
                   getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              Map<String, Object> paramMap = new HashMap<>();
              paramMap.put("model", Long.valueOf(getModelId()));
              FormShowUtil.openDynamicPage(getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
         } else if ("btn_import".equals(itemKey)) {
              String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]);
              // Imports report back through the importdataback callback, which rebuilds the page.
              super.invokeOperation("bcm_invrelation", InvRelationSearchImportNewPlugin.class.getName(), str, "importdataback");
         } else if ("btn_export".equals(itemKey)) {
              // Two exports in sequence, static and then dynamic ratios; logDesc is set before
              // each so each log line names its own data set.
              String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
              this.logDesc = String.format(exportDesc, new Object[] { ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]) });
              super.exportData("bcm_invrelation", getQFilter());
              this.logDesc = String.format(exportDesc, new Object[] { ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]) });
              super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray());
         } else if ("dyshareholdingimport".equals(itemKey)) {
              String selectedNodeId = getPageCache().get("nodeSelected");
              Long selectedOrgId = Long.valueOf(LongUtil.toLong(selectedNodeId));
              String checkRs;
              // checkF7 returns a message when model, scenario, year, period or org is missing,
              // otherwise null.
              if ((checkRs = checkF7(selectedOrgId)) != null) {
                   getView().showErrorNotification(checkRs);
                   return;
              }
              String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin", str, "importdataback");
         } else if ("structimport".equals(itemKey)) {
              String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportPlugin", str, "importdataback");
         } else if ("structexport".equals(itemKey)) {
              String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
              // The scope chosen in that form comes back under structexport_confirm, where "2"
              // means include all descendants.
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
         } else if ("nodeimport".equals(itemKey)) {
              String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");
         } else if ("nodeexport".equals(itemKey)) {
              String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));
         } else if ("btn_exit".equals(itemKey)) {
              // Both the page's own flag and the model's flag count as unsaved edits.
              if (getDataChanged() || getModel().getDataChanged()) {
                   getView().showConfirm(
                       ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
                       MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
              } else {
                   getView().close();
              }
         } else if (itemKey.startsWith("addentry")) {
              checkDim();
              addRow(itemKey);
         } else if (itemKey.startsWith("btn_linktemp")) {
              openTempList(itemKey);
         } else if ("btn_copydata".equals(itemKey)) {
              checkDim();
              DynamicObject dyYear = (DynamicObject)getModel().getValue("year");
              DynamicObject dyPeriod = (DynamicObject)getModel().getValue("period");
              FormShowParameter showParameter = new FormShowParameter();
              showParameter.setFormId("bcm_mergestructcopy");
              String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14",
                                                                   "fi-bcm-formplugin", new Object[0]), new Object[] { dyYear.getString("name"),
                              dyPeriod.getString("name") });
              Map<String, Object> paramMap = new HashMap<>();
              paramMap.put("model", Long.valueOf(getModelId()));
              paramMap.put("scenario", (Long)getModel().getValue("scenario_id"));
              paramMap.put("year", (Long)getModel().getValue("year_id"));
              paramMap.put("period", (Long)getModel().getValue("period_id"));
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
         } else if ("showdelete100".equals(itemKey)) {
              openDeleteStockRadioList();
         } else if (itemKey.startsWith("showdelete")) {
              openDeleteList(itemKey);
         } else if ("bar_invrelation".equals(itemKey)) {
              openInvRelation();
         } else if ("set_invrelation".equals(itemKey)) {
              openInvRelation();
         } else if ("btn_relationlog".equals(itemKey)) {
              ListShowParameter listShowParameter = new ListShowParameter();
              listShowParameter.setFormId("bcm_invrelationloglist");
              // Shown through the parent view when this page has one, else through this page.
              IFormView parentView = getView().getParentView();
              openPage(listShowParameter, parentView == null ? getView() : parentView);
         }
    }

    /**
     * Export logs get the current model, dimensions and org in their text through logOperation;
     * other operations go to the default log. An export log line is written only when all four
     * header values and an org are set.
     */
    @Override
    public void writeOperationLog(String opName, String result) {
         String operationExport = getOperationExport();
         if (!operationExport.equals(opName)) {
              super.writeOperationLog(opName, result);
              return;
         }
         consumerF7((model, scenario, year, period, selectedNodeId) -> logOperation(opName, result,
                   model, scenario, year, period, selectedNodeId));
    }

      
    /**
     * Hands the header values and the selected org to the consumer only when every one of them is
     * present; otherwise nothing happens.
     */
    private void consumerF7(PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
         String selectedNodeId = getPageCache().get("nodeSelected");
         DynamicObject model = (DynamicObject)getModel().getValue("model");
         DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
         DynamicObject year = (DynamicObject)getModel().getValue("year");
         DynamicObject period = (DynamicObject)getModel().getValue("period");
         if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year) && Objects.nonNull(period) && Objects.nonNull(selectedNodeId)) {
              consumer.accept(model, scenario, year, period, selectedNodeId);
         }
    }
    
    /**
     * Runs the save steps in order against one log service, so static and dynamic changes land in
     * the same log, saved at the end. saveData and saveDynamicStockRadio each open their own
     * TX.required scope and rethrow on failure, which skips the later steps, the log save and the
     * rebuild.
     */
    private void saveOp() {
         InvRelationLogService logService = getInvRelationLogService();
         saveData(logService);
         saveMergeDataSet();
         saveMergeStructInfo();
         saveDynamicStockRadio(logService);
         logService.saveLogs(InvRelationLogService.OperationEnum.PAGE_SAVE);
         // Reloading from storage also clears this page's dirty flag.
         rebuildList();
         getModel().setDataChanged(false);
    }
    
    /**
     * 
     *投资对已关联的权益抵销模板不是其当前变更类型的模板时，提示"***-->***投资对已关联变更类型为***的权益抵销模板"，
     * 并询问是否清除该关联。
     */
    private void validateTemplationRef() {
         // Checks the templates linked to each dynamic ratio row against the row's change type. A
         // link does not match when the template is not of the change-type category, the row has
         // no change type, or the template's relation type number differs from the row's change
         // type number; e.g. a row with change type CT1 linked to a template of type CT2.
         DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
         // Every template linked anywhere in the grid is loaded with one query.
         Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);

         StringJoiner msgStr = new StringJoiner("\n");

         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {

                   return;
              }
              // Stored ids are separated by ";". split drops a trailing empty piece, so "11;12;"
              // and "11;12" parse alike.
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              String changetype = row.getString("changetype.number");
              String shareholder = row.getString("shareholder100.number");
              String investeecompany = row.getString("investeecompany100.number");

              idsets.stream().forEach(id -> {
                   DynamicObject temp = tempsMap.get(id);
                   if (!InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized"))
                                   || StringUtils.isBlank(changetype) || !changetype.equals(temp.getString("invrelatypebase.number"))) {
                        String msg = String.format(ResManager.loadKDString("%1$s-->%2$s投资对已关联变更类型为%3$s的权益抵销模板,", "InvRelationSearchPlugin_112", "fi-bcm-formplugin", new Object[0]), new Object[] { shareholder,
                                        investeecompany, temp.getString("invrelatypebase.number") });
                        msgStr.add(msg);
                   }
              });
         });
         // Messages exist only when a mismatch was found; the question is then added and the save
         // waits for the answer.
         if (!StringUtils.isBlank(msgStr.toString())) {
              msgStr.add(ResManager.loadKDString("是否清除该关联？", "InvRelationSearchPlugin_113", "fi-bcm-formplugin", new Object[0]));
              getView().showConfirm(msgStr.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("validateTemplationRef", this));
         } else {
              saveOp();
         }
    }
    
    /**
     * Removes from each dynamic row the template links that validateTemplationRef flags. The id
     * list is rewritten with ";" and the display text with the kept templates' billno joined by
     * ","; e.g. ids "11;12" with 12 mismatched become "11".
     */
    private void clearNotRefTemplation() {
         DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
         Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {
                   return;
              }
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              String changetype = row.getString("changetype.number");
              StringJoiner linkNums = new StringJoiner(",");
              StringJoiner linkIds = new StringJoiner(";");
              idsets.stream().forEach(id -> {
                   DynamicObject temp = tempsMap.get(id);
                   if (!InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized"))
                                   || StringUtils.isBlank(changetype) || !changetype.equals(temp.getString("invrelatypebase.number"))) {
                        return;
                   }
            
                   linkNums.add(temp.getString("billno"));
                   linkIds.add(String.valueOf(temp.getLong("id")));
              });
              row.set("linktempid100", linkIds.toString());
              row.set("linktemptxt100", linkNums.toString());
         });
    }
    
    /**
     * Collects the template ids linked by all rows and loads them at once, keyed by id; duplicate
     * ids keep the first record.
     */
    private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
         Set<Long> tempIds = new HashSet<>(16);
         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {

                   return;
              }
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              tempIds.addAll(idsets);
         });

         DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate", "id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized", new QFilter[] { new QFilter("id", "in", tempIds) }); 
         
         Map<Long, DynamicObject> tempsMap = (Map)temps.stream().collect(Collectors.toMap(k -> Long.valueOf(k.getLong("id")), v -> v, (v1, v2) ->v1));
         return tempsMap;
    }
       
    /**
     * Log service for a page save, keyed on the base member of the selected org and set to collect
     * static row changes. nodeSelected must hold a numeric id here.
     */
    private InvRelationLogService getInvRelationLogService() {
            DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
            DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
            DynamicObject year = (DynamicObject)getModel().getValue("year");
            DynamicObject period = (DynamicObject)getModel().getValue("period");
            String orgIdStr = getPageCache().get("nodeSelected");
            long orgId = Long.parseLong(orgIdStr);

        InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"),
        		 scenario.getLong("id"), year.getLong("id"), period.getLong("id"), 
        		 getEntityBaseMemberId(orgId));
        InvRelationLogService logService = InvRelationLogService.logWithStaticChange(ctx);
        return logService;
    }

	/**
	 * 保存动态股比
	 */
	private void saveDynamicStockRadio(InvRelationLogService logService) {
		//先收集数据，再统一入库
		Set<DynamicObject> needUpdateData = new HashSet<>(16);
		// Merges the dynamic grid into stored records. A row whose stockradioid matches an active
		// record updates it; a row matching a deleted record by shareholder, investee and change
		// type numbers revives that record; any other row becomes a new record. Active records
		// missing from the grid are marked deleted, and seqnum follows grid order from 0.
		Set<DynamicObject> needNewSaveData = new HashSet<>(16);
		Set<Long> needDeleteData = new HashSet<>(16);
		//包括标记删除的
		DynamicObjectCollection doc = queryDynamicStockRadio("-1");
		// Status "0" marks active records and "1" deleted ones; records are grouped by it.
		Map<String, List<DynamicObject>> groupBystatusMap =
				doc.stream().collect(Collectors.groupingBy(entry -> entry.getString("status")));

		//key为id
		Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0")
				.stream().collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry, (
						first, second) -> first))
				: new HashMap<>(16);

		//被标记删除的动态股比
		//key为 '持股企业（投资单位）编码&被投企业编码&变动类型编码'
		Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ?
				groupBystatusMap.get("1").stream().collect(Collectors.toMap(
						entry -> generateKey(entry, false), entry -> entry, (first, second) -> first)) :
				new HashMap<>(16);

		//页面数据
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

		//查出页面数据和页面删除数据
		Set<Long> rowIds = rows.stream().map(entry -> entry.getLong("stockradioid")).collect(
				Collectors.toSet());
		// An active record whose id no grid row carries was removed on the page.
		needDeleteData.addAll(
				dyns.keySet().stream().filter(id -> !rowIds.contains(id)).collect(Collectors.toSet()));
		// Deletions are logged with the stored record before anything is written.
		needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

		int seq = 0;
		for (DynamicObject row : rows) {
			DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
			if (dataOld != null) {
				needUpdateData.add(copyRowDataToDyn(row, dataOld, seq));
				// 动态股比更新
				logService.logDynamicModify(row, dataOld, row.getDynamicObject("changetype"));
			} else if (deletedDyns.get(generateKey(row, true)) != null) {
				// The revived record gets status "0" from copyRowDataToDyn, so it becomes active
				// again under its old id; it is logged as an addition.
				needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq));
				// 新增动态股比
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			} else {
				DynamicObject newDynObject =
						BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
				//预先生成全局ID
				newDynObject.set("id", GlobalIdUtil.genGlobalLongId());
				needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq));
				// 新增动态股比
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			}
			seq++;
		}
		// The three writes share one transaction and run in this order: mark deleted, insert,
		// update. Any failure writes a failed save log, rolls back and rethrows, so saveOp stops
		// at this step.
		try (TXHandle txHandle = TX.required()) {
			try {
				//先标删除
				InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData, "1");
				//再新增
				InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
				//最后更新
				InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
			} catch (Throwable throwable) {
				writeOperationLog(getOperationSave(), getOperationStstusFail());
				txHandle.markRollback();
				throw throwable;
			}
		}
	}

	/**
	 * 将entryentity100的属性拷到动态股比的属性
	 *
	 * @param row    当前行
	 * @param oldDyn 旧动态股比
	 * @return 新的动态股比
	 */
	private DynamicObject copyRowDataToDyn(DynamicObject row, DynamicObject oldDyn, int seq) {
		// Builds the record to save from a stored or fresh record. It clones the record so unset
		// fields carry over, keeps its id, overwrites dimensions, org, row values and audit
		// fields, and sets status "0" and level 2; the deleted-ratio list of showdelete100 filters
		// on the same level.
		DynamicObject newDynObject =
				BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
		//先克隆数据
		DynamicObjectUtils.copy(oldDyn, newDynObject);
		//使用旧ID
		newDynObject.set("id", oldDyn.getLong("id"));
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		selectedOrgId = getEntityBaseMemberId(selectedOrgId);
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		Date now = TimeServiceHelper.now();

		newDynObject.set("model", model.getLong("id"));
		newDynObject.set("scenario", scenario.getLong("id"));
		newDynObject.set("year", year.getLong("id"));
		newDynObject.set("scenario", scenario.getLong("id"));
		newDynObject.set("period", period.getLong("id"));
		// merge holds the base member of the selected org, as the stored relations do.
		newDynObject.set("merge", selectedOrgId);

		newDynObject.set("shareholder", row.getLong("shareholder100.id"));
		newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
		newDynObject.set("invchangetype", row.getLong("changetype.id"));
		newDynObject.set("confirmopenscale", row.getBigDecimal("confirmopenscale"));
		newDynObject.set("confirmchangescale", row.getBigDecimal("confirmchangescale"));
		newDynObject.set("confirmsharescale", row.getBigDecimal("confirmsharescale"));
		newDynObject.set("modifierid", userId);
		newDynObject.set("modifytime", now);
		newDynObject.set("status", "0");
		newDynObject.set("level", 2);
		newDynObject.set("seqnum", seq);

		//关联模板设置
		DynamicObjectCollection invelimtemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
		// The template links are rebuilt from the row's ";" separated ids, dropping empty pieces.
		invelimtemplate.clear();
		//获取设置的模板字符串
		if (StringUtils.isNotEmpty(row.getString("linktempid100"))) {
			String[] split = row.getString("linktempid100").split(";");
			for (String id : split) {
				if (StringUtils.isNotEmpty(id)) {
					DynamicObject dynamicObject = invelimtemplate.addNew();
					dynamicObject.set("fbasedataid", id);
				}
			}
		}
		return newDynObject;
	}

	/**
	 * 生成唯一主键
	 */
	private String generateKey(DynamicObject e, boolean isRowData) {
		// Key that matches a grid row to a deleted stored record. Row data uses the grid's field
		// names and stored data its own, and both yield the same form, e.g. S1&S2&CT1.
		if (isRowData) {
			return String.join("&", e.getString("shareholder100.number"),
					e.getString("investeecompany100.number"), e.getString("changetype.number"));
		} else {
			return String.join("&", e.getString("shareholder.number"),
					e.getString("investeecompany.number"), e.getString("invchangetype.number"));
		}
	}

	/**
	 * 校验动态股比数据
	 */
	private List<String> validateDynamicStockRadio() {

		// Returns no messages, which lets the save go on, when no org is selected, a dimension is
		// missing or checkF7 reports a problem.
		String selectedNodeId = this.getPageCache().get("nodeSelected");

		if (StringUtil.isEmptyString(selectedNodeId)) {
			return Collections.emptyList();
		}
		if (!checkValue()) {
			return Collections.emptyList();
		}
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (this.checkF7(selectedOrgId) != null) {
			return Collections.emptyList();
		}
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

		long modelId = getModelId();
		// %1$s is filled with the 1-based row number.
		String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5",
				"fi-bcm-formplugin", new Object[]{});
		return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);

	}

	/**
	 * 校验体系、情景、财年、期间及合并节点是否已选择
	 */
	private String checkF7(Long selectedOrgId) {
		// A message when model, year, scenario, period or the org is missing, null when all are
		// set; an org id of 0 counts as missing.
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		if (model == null || year == null || scenario == null || period == null
				|| selectedOrgId == 0L) {
			return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9",
					"fi-bcm-formplugin", new Object[0]);
		}
		return null;
	}

	/**
	 * Validates each dynamic row: required fields, ratios between 0 and 100, independent orgs,
	 * shareholder not equal to investee, and each change type once per shareholder and investee
	 * pair. Failing rows are selected in the grid and each message gets its row header.
	 */
	private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows,
			long modelId, String msgHead) {
		AtomicInteger atomicInteger = new AtomicInteger(0);
		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

		String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101",
				"fi-bcm-formplugin", new Object[]{});
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102",
				"fi-bcm-formplugin", new Object[]{});

		// Checks run in the order added; doValidate returns one message list per row, empty when
		// the row passes.
		InvValidateHelper<DynamicObject> validate =
				new InvValidateHelper<DynamicObject>(validator).add(() -> validator.notNull("shareholder100",
								shareholderPropName))
						.add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
						.add(() -> validator.notNull("changetype",
								ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmopenscale",
								ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmsharescale",
								ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.notNull("confirmchangescale",
								ResManager.loadKDString("确认确认变动持股比例", "InvRelationSearchPlugin_106",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.ratioBetween0To100("confirmopenscale",
								ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.ratioBetween0To100("confirmsharescale",
								ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105",
										"fi-bcm-formplugin", new Object[]{})))
						.add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
						.add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
						.add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
						.add(() -> validator.uniqueComboByKey("changetype.number",
								new String[]{"shareholder100.number", "investeecompany100.number"}));

		List<Integer> errorRows = new ArrayList<>(16);

		// The counter rises once per row in filter. The stream is sequential, so when flatMap
		// receives a failing row's messages the counter holds that row's 1-based number; e.g. row
		// 1 passes and row 2 fails: the counter is 2, index 1 is recorded and the header names row
		// 2.
		List<String> collect = rows.stream().map(validate::doValidate).filter((list) -> {
			atomicInteger.getAndIncrement();
			return !list.isEmpty();
		}).flatMap((list) -> {
			int i = atomicInteger.get();
			errorRows.add(i - 1);

			String head = Optional.ofNullable(msgHead)
					.map((h) -> h.contains("%1$s") ? String.format(h, i) : h).orElse("");
			return list.parallelStream().map((msg) -> head + msg);

		}).collect(Collectors.toList());
		// Selects the failing rows, or clears the selection when none failed.
		selectRows("entryentity100", errorRows);
		return collect;
	}

	/**
	 * 校验非动态股比
	 *
	 * @return 校验消息
	 */
	private List<String> validateStaticStockRadio() {
		// Validates each of the 25 static grids, naming the relation type in each message and
		// selecting failing rows, then checks that direct holdings into one investee stay within
		// 100 percent.
		List<String> rs = new ArrayList<>(16);
		long modelId = getModelId();
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId)) {
			return Collections.emptyList();
		}
		if (!checkValue()) {
			return Collections.emptyList();
		}
		Map<String, String> number2NameMap = new HashMap<>(16);
		List<String> checkDirectRs = new ArrayList<>(16);
		// Relation type number → localized name, used in the message headers.
		InvRelationTypeHelper.consumeStaticRelationsType(modelId,
			(TripleConsumer) (number, name, isUse) -> putStockNameByNumber(number2NameMap,
					(String) number, (ILocaleString) name, (Boolean) isUse));

		// i runs from 0 to 24; the grid suffix and relation type number are i + 1.
		for (int i = 0; i < 25; i++) {
			InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);

			int type = i + 1;
			String entity = "entryentity" + type;
			//获得页签名称
			String relationType = number2NameMap.get(String.valueOf(type));
			String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ", "InvRelationSearchPlugin_107",
					"fi-bcm-formplugin", new Object[]{});
			AtomicInteger atomicInteger = new AtomicInteger(0);
			DynamicObjectCollection rows = this.getModel().getEntryEntity(entity);

			List<Integer> errorRows = new ArrayList<>(16);
			rs.addAll(rows.stream()
					.map(validate::doValidate)
					.filter((list) -> {
						atomicInteger.incrementAndGet();
						return !list.isEmpty();
					}).flatMap((list) -> {
						// Same counting as validateBeforeSave; e.g. when the third row of the grid
						// named X fails, the header reads "X第3条数据 ".
						String head = Optional.ofNullable(msgHead).map((h) -> {
							int rowNumber = atomicInteger.get();
							errorRows.add(rowNumber - 1);
							return String.format(h, relationType, rowNumber);
						}).orElse("");
						return list.parallelStream().map((msg) -> head + msg);

					}).collect(Collectors.toList()));
			selectRows(entity, errorRows);
			// Only the direct relation type grid gets the sum check.
			if (InvRelaTypeEnum.DirectRelaType.getType().equals(String.valueOf(type))) {
				checkDirectRs = checkDirectRelas(rows, String.valueOf(type));
			}
		}

		// A sum problem alone only warns and lets the save continue; together with other errors it
		// is returned and blocks the save.
		if (!checkDirectRs.isEmpty()
				&& rs.isEmpty()) {
			this.getView().showTipNotification(String.join("\n", checkDirectRs));
		} else {
			rs.addAll(checkDirectRs);
		}

		return rs;
	}

	/**
	 * selectRows(-1) clears the current selection; the failing rows are then selected with the
	 * focus on the last one.
	 */
	private void selectRows(String entity, List<Integer> errorRows) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
		entryGrid.selectRows(-1);
		if (!errorRows.isEmpty()) {
			int[] rowNumbers = new int[errorRows.size()];
			for (int j = 0; j < errorRows.size(); j++) {
				rowNumbers[j] = errorRows.get(j);
			}
			entryGrid.selectRows(rowNumbers, rowNumbers[rowNumbers.length - 1]);
		}
	}

	/**
	 * Validator for static grid i + 1: both orgs present and their relation record not deleted,
	 * both orgs independent, and each shareholder and investee pair once. Grids 1 to 3 also
	 * require confirm plus minority scale ≤ 100, the others the minority scale alone.
	 */
	private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
		int type = i + 1;
		String relaType = String.valueOf(type);
		String shareholder = "shareholder" + type;
		String investedCompany = "investeecompany" + type;
		String shareholderNumber = "shareholder" + type + ".number";
		String investedCompanyNumber = "investeecompany" + type + ".number";
		String minConfirmScale = "minconfirmscale" + type;
		// Property holding the id of the stored relation record behind a row, e.g.
		// invrelation4_id.
		String rowPkKey = "invrelation" + type + "_id";

		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(getModelId());
		String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101",
				"fi-bcm-formplugin", new Object[]{});
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102",
				"fi-bcm-formplugin", new Object[]{});
		InvValidateHelper<DynamicObject> validate =
				new InvValidateHelper<DynamicObject>(validator).add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation",
								rowPkKey, shareholder, "shareholder", shareholderPropName))
						.add(() -> validator.nonEmptyAndUndeletedDependentSource(
								"bcm_invrelation", rowPkKey, investedCompany, "investeecompany", investedCompanyPropName))
						.add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
						.add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))
						.add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber}));

		if (i < 3) {
			String confirmScale = "confirmscale" + type;
			return validate.add(() -> validator.stockRadioSumLessThen100(
					ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationSearchPlugin_108",
							"fi-bcm-formplugin", new Object[]{}), new String[]{confirmScale, minConfirmScale}));
		}
		return validate.add(() -> validator.stockRadioSumLessThen100(
				ResManager.loadKDString("持股比例", "InvRelationSearchPlugin_109", "fi-bcm-formplugin",
						new Object[]{}), new String[]{minConfirmScale}));
	}

	/**
	 * A single message goes to a tip; several go into the detail of a message box.
	 */
	private void showValidateMsg(IFormView view, List<String> result) {
		if (result.isEmpty()) {
			return;
		} else if (result.size() == 1) {
			view.showTipNotification(result.get(0));
		} else {
			view.showConfirm(ResManager.loadKDString("校验不通过！", "InvRelationSearchPlugin_110",
					"fi-bcm-formplugin", new Object[]{}), String.join("\n", result), MessageBoxOptions.OK,
					ConfirmTypes.Default, null);
		}
	}

	/**
	 * Returns true, blocking the save, when a merge structure row lacks an org number or an org
	 * number occurs more than once; e.g. numbers A, B, A report A.
	 */
	private boolean validateMergeStruct() {
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
		long numberBlankCount =
				entryColl.stream().map((en) -> en.get("mergeorgnumber")).filter(StringUtils::isBlank)
						.count();
		if (numberBlankCount > 0) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能为空，%1$s条数据存在编码为空。", "MergeDataSetListPlugin_12", "fi-bcm-formplugin", new Object[0]), numberBlankCount));
			return true;
		} else {
			Map<String, Long> number2Count = entryColl.stream().collect(Collectors.groupingBy((en) -> en.getString("mergeorgnumber"), Collectors.counting()));
			Set<String> repNumbers = number2Count.entrySet().stream().filter((en) -> en.getValue() > 1L).map(Map.Entry::getKey).collect(Collectors.toSet());
			if (!repNumbers.isEmpty()) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，%1$s存在重复。", "MergeDataSetListPlugin_13", "fi-bcm-formplugin", new Object[0]), String.join(",", repNumbers)));
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Matters only when a merge data source edit is pending. Returns true when the merge control
     * flow of that org for the selected scenario, year and period is already submitted, so the
     * edit may not be saved; missing dimensions or model let the save go on.
     */
    private boolean validatorMergeData(){
        if (getPageCache().get("changedOrgMerge") == null) {
            return Boolean.FALSE;
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if(scenario ==null || year ==null || period ==null || modelId ==null) {
            return Boolean.FALSE;
        }
        DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry",0);
        String orgid = mergeEntryData.getString("orgid");
        McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId),LongUtil.toLong(orgid),scenario.getPkValue(),year.getPkValue(),period.getPkValue());
        return  mcStatus.getFlow().isSubmit();
    }

    /**
     * 获取注册的动态股比表单已删除列表
     *
     */
    private void openDeleteStockRadioList() {
        // Opens a modal list of the selected org's dynamic ratio records for the current header
        // that are marked deleted, i.e. status "1" at level 2.
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            return;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        if (model == null || year == null || scenario == null || period == null) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
        qFilter.and(new QFilter("year", "=", year.getLong("id")));
        qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
        qFilter.and(new QFilter("period", "=", period.getLong("id")));
        qFilter.and(new QFilter("merge", "=", selectedOrgId));
        qFilter.and(new QFilter("level", "=", 2));
        qFilter.and(new QFilter("status", "=", "1"));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_dynamicstockratio");
        showParameter.getListFilterParameter().setFilter(qFilter);
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已删除的 注册的投资关系变更表单列表
     *
     */
    private void openDeleteList(String itemKey) {

        // The item key suffix is the relation type, e.g. showdelete7 gives "7". The list shows
        // deleted static relations of the focused org for that type; an unknown org opens nothing.
        String  invrelationType= itemKey.replace("showdelete","");
        // 当前选择的组织树
        String orgId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(orgId))
            return;
        // 当前选择维度成员
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), Long.parseLong(orgId));
        if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode))
            return;
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_invrelation");
        QFilter dimQFilter = getDimFilter(false);
        dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
        dimQFilter.and("invrelatype", "=", invrelationType);
        dimQFilter.and("isdelete", "=", "1");
        showParameter.getListFilterParameter().setFilter(dimQFilter);
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    /**
     * 导出单组织 或者 包含子级组织
     *
     * @param exportType
     */
    private void exportNodeData(String exportType) {
        // 获取组织树 节点
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Exports merge data source settings as bcm_mergesetentity rows for the selected org and,
        // with exportType "2", its permitted non-leaf descendants that pass the merge structure
        // filter. Orgs without a stored setting export source "1".
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String parentNumber = parent.getString("number");
        String parentLongNumber = parent.getString("longnumber");
        Set<String> orgNumbers = new HashSet<>();
        List<DynamicObject> allorgs = new ArrayList<>();
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        orgNumbers.add(parentNumber);
        allorgs.add(parent);
        if ("2".equals(exportType)) {
            QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
            unitOrgQf.add("isleaf", "=", false);
            // Long numbers join ancestor numbers with "!", so parent + "!%" matches every
            // descendant; e.g. P!A matches P!A!B.
            unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
            Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();
            // 从全部范围的组织 获取当前有权限的组织
            allorgs.addAll(unitOrgs.stream().filter(org -> this.checkOrgMemberIsReadWrite(String.valueOf(org.get("id")))).collect(Collectors.toList()));
            // 过滤有合并关系的组织
            String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
            FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum, period.getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
            Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number")).collect(Collectors.toSet());
            orgNumbers.addAll(numbers);
        }
        // Stored settings are looked up by the storage member ids of the collected numbers.
        Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());
        String mergedatasource = "1";
        // 获取数据填写规则数据
        QFBuilder qf = new QFBuilder("org", "in", orgIds);
        qf.add("model", "=", model.getPkValue());
        qf.and("scenario", "=", scenario.getPkValue());
        qf.and("year", "=", year.getPkValue());
        qf.and("period", "=", period.getPkValue());
        DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
                "org, mergedatasource, modifier, modifytime", qf.toArray());
        // Stored settings keyed by org number; the first record wins.
        Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).collect(Collectors.toMap(m -> (String) m.getDynamicObject("org").get("number"), t -> t, (t, o) -> t));
        DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
        AtomicInteger index = new AtomicInteger();
        allorgs.stream().forEach(org -> {
            String number = (String) org.get("number");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
            dynamicObject.set("model", model);
            dynamicObject.set("scenario", scenario);
            dynamicObject.set("year", year);
            dynamicObject.set("period", period);
            dynamicObject.set("org", org);
            if (mcMap.containsKey(number)) {
                dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
            } else {
                dynamicObject.set("mergedatasource", mergedatasource);
            }
            resultDy[index.get()] = dynamicObject;
            index.getAndIncrement();
        });
        exportAndLog(resultDy, "bcm_mergesetentity");
    }

    /**
     * 导出
     *
     * @param allChild
     */
    private void exportStructData(boolean allChild) {
        // Exports the merge structure of the selected org as bcm_mergestructinfo rows. allChild
        // widens the org query and the saved-row query from direct children to all descendants.
        // Org number and name are indented by two spaces per level below the selected org, so a
        // grandchild gets four.
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        HookFunction hookFunction = new HookFunction(() -> this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！",
                "InvRelationSearchPlugin_15", "fi-bcm-formplugin")), () -> {
            this.getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！",
                    "InvRelationSearchPlugin_16", "fi-bcm-formplugin"));
        }, (qf, parent) -> {
            qf.add("parent", "=", parent.getLong("id"));
            if (allChild) {
                QFBuilder allQf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
                allQf.and("model", "=", modelId);
                qf.or(allQf);
            }
        }, (parentNumber, orgList) -> {
            QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
            if (allChild) {
                sqf.or("orgpnumber", "in", orgList);
            }
            return sqf;
        });
        Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param -> {
            List<DynamicObject> allOrgs = param.getAllOrgs();
            DynamicObject parent = param.getParent();
            // The selected org leads the list so it becomes the first row.
            allOrgs.add(0, parent);
            int sz = allOrgs.size();
            List<DynamicObject> resultList = new ArrayList<>(sz);
            int plevel = parent.getInt("level");
            DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo").getDynamicObjectType();
            Set<Long> parentIdSet = new HashSet<>(16);
            for (int i = 0; i < sz; i++) {
                DynamicObject orgDy = allOrgs.get(i);
                String oNumber = orgDy.getString("number");
                String oPNumber = orgDy.getString("parent.number");
                String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                int level = orgDy.getInt("level");
                String key = oPNumber + "|" + oNumber;
                boolean hadSave = param.getMcMap().containsKey(key);
                String yearNum = param.getYear().getString("number");
                Date firstDate = param.getFirstDate();
                Date lastDate = param.getLastDate();
                OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
                long pId = orgDy.getLong("parent.id");
                // An org never saved in the structure is left out when its change type is null or
                // says disposed and crossed fiscal year. After the first kept row, an org is kept
                // only when its parent was kept, so the export stays a connected tree.
                if ((!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals("处置且已跨财年")))
                        || (!parentIdSet.isEmpty() && !parentIdSet.contains(pId))) {
                    continue;
                }
                parentIdSet.add(orgDy.getLong("id"));
                DynamicObject rowObj = new DynamicObject(entityType);
                if (hadSave) {
                    DynamicObject msi = param.getMcMap().get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                }
                String oName = orgToStruct.getMergeOrgName();
                StringBuilder pre = new StringBuilder();
                for (int j = 0; j < level - plevel; j++) {
                    pre.append("  ");
                }
                rowObj.set("orgnumber", pre.append(oNumber).toString());
                // Removing the number leaves only the indent, which is reused for the name.
                pre.delete(pre.length() - oNumber.length(), pre.length());
                rowObj.set("orgname", pre.append(oName).toString());
                rowObj.set("orgpnumber", oPNumber);
                rowObj.set("model", param.getModel());
                rowObj.set("scenario", param.getScenario());
                rowObj.set("year", param.getYear());
                rowObj.set("period", param.getPeriod());
                resultList.add(rowObj);
            }
            return resultList;
        });

        if (results.p1.isEmpty()) {
            return;
        }
        exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo");
    }

    /**
     * 构建合并结构表BillList
     *
     * @param hookFunction
     * @param renderDataCompute
     */
    private Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
        // 获取组织树 节点
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Shared loader for the merge structure grid and its export. It loads orgs per
        // hookFunction and their period names, keys saved rows by "parentNumber|orgNumber", keeps
        // orgs passing the versioned structure filter, appends saved ones the filter dropped,
        // removes orgs whose parent lacks permission, then calls renderDataCompute. The second
        // value holds the appended orgs' numbers.
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            hookFunction.getCheckErrorTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        long periodId = period.getLong("id");
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without the period boundaries nothing is loaded.
        if (firstDate == null || lastDate == null) {
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 加载组织
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate," +
                " currencychangerds.currencyrds, currencychangerds.currencyeffdate," +
                " currencychangerds.currencyexpdate,longnumber,level,parent";
        // 获取所有组织成员
        QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            DynamicObject cslscheme = (DynamicObject) dataModel.getValue("cslscheme");
            qf.add("cslscheme", "=", cslscheme.getLong("id"));
        }
        qf.add("status", "!=", "A");

        // The hook adds the parent filter, or the descendant filter for a full export.
        hookFunction.getAllChildFun().accept(qf,parent);
        // Sorted by long number, then level.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(),"longnumber,level");
        if (orgs.length == 0) {
            hookFunction.getNullOrgTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 取出所有的组织
        List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
        List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"),
                orgnumbers, year.getString("number"), period.getString("number"), scenario.getLong("id"));
        // 已经保存数据
        String parentNumber = parent.getString("number");
        List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
        String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
        QFilter dqf = getDimFilter(false);
        QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
        // The hook may widen the saved-row query to children of the loaded orgs; a null result
        // keeps it to the selected org.
        QFilter orQf = hookFunction.getIncludeChildStructInfoFun().apply(parentNumber,orgnumblst);
        if (Objects.nonNull(orQf)){
            sqf.or(orQf);
        }
        sqf.and(dqf);
        DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
        Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"), t -> t, (t, o) -> t));
        // 存在合并关系的组织
        Set<String> orgSettings = Arrays.stream(msis).map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber")).collect(Collectors.toSet());
        Set<DynamicObject> orgDySettings = allorgs.stream().filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number"))).collect(Collectors.toSet());
        // 合并结构按照跨账套的设置 过滤合并关系
        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId).longValue(), scenario.getLong("id"), yearNum, periodId);
        param.setCheckStructInfo(false);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
        List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber")).collect(Collectors.toList());
        Set<String> outTimeOrgNumbers = new HashSet<>(16);
        // Saved orgs that the versioned filter dropped. The last sort is by level and, being
        // stable, keeps long number order within a level.
        List<DynamicObject> outTimeOrgs = orgDySettings.stream().filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
                .peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
                .sorted(Comparator.comparing(dy -> dy.getString("longnumber")))
                .sorted(Comparator.comparing(dy -> dy.getString("level"))).collect(Collectors.toList());
        // 以有合并关系的 存储用于判断是否无数据
        allorgs.addAll(outTimeOrgs);
        // 判断是有组织权限
        Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id")).collect(Collectors.toSet());
        // Permission is checked on the parent of each org, and orgs under a parent without
        // permission are dropped.
        Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId)).matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"), "bcm_entitymembertree", parentOrgIds);
        allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));
        BuildResultCtx buildResultCtx = new BuildResultCtx();
        buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period)
                .setFirstDate(firstDate).setLastDate(lastDate).setParent(parent)
                .setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
                .setMcMap(mcMap);
        Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
        return Pair.onePair(results, outTimeOrgNumbers);
    }

    /**
     * Download and success log happen only when the export produced a url; an exception shows its
     * message and logs a failure.
     */
    private void exportAndLog(DynamicObject[] data, String number) {
        try {
            String routeAppId = getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(data, routeAppId, number);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
                writeOperationLog(getOperationExport(), getOperationStstusSuccess());
            }
        } catch (Exception e) {
            getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25\uff1a%s", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            writeOperationLog(getOperationExport(), getOperationStstusFail());
        }
    }

    private void openTempList(String key) {
        // Opens the template picker for the selected rows of one grid. The dynamic grid requires
        // all selected rows to share one change type, which becomes the picker's filter. The
        // selected rows and grid suffix are cached for closedCallBack.
        String[] strs = key.split("btn_linktemp");
        // suffix of the button key is the relation type of the entry grid
        String invRelaType = strs[1];
        EntryGrid eg = (EntryGrid) this.getControl("entryentity" + invRelaType);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u884c\u5206\u5f55\u3002", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        Set<String> changeTypeNumber = new HashSet<>(16);
        if ("100".equals(invRelaType)) {
            DynamicObject[] dataEntitys = eg.getEntryData().getDataEntitys();
            for (int i : selectRows) {
                changeTypeNumber.add(dataEntitys[i].getString("changetype.number"));
            }
            // Zero or several distinct change types are refused; a row without change type counts
            // as one value.
            if (changeTypeNumber.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6295\u8d44\u5bf9\u53d8\u66f4\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "InvRelationSearchPlugin_100", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        }
        JSONArray ja = new JSONArray();
        for (int i : selectRows) {
            String ids = (String) this.getModel().getValue("linktempid" + invRelaType, i);
            if (StringUtils.isNotEmpty(ids)) {
                String[] split = ids.split(";");
                for (String id : split) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    ja.add(jsonObject);
                }
            }
        }
        // closedCallBack bcm_invtemplist writes the picked templates back into these cached rows.
        getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
        getPageCache().put("linkTempSelectKey", invRelaType);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invtemplist");
        if (!ja.isEmpty()) {
            // preselect the templates already linked to the selected rows
            showParameter.setCustomParam("value", ja);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invtemplist"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("invrelatype", invRelaType);
        // Static grids filter templates by their relation type number, the dynamic grid by the
        // shared change type.
        showParameter.setCustomParam("invrelatypeNumber", "100".equals(invRelaType) ? new ArrayList<>(changeTypeNumber).get(0) : invRelaType);
        showParameter.setCustomParam("categorized", "100".equals(invRelaType) ? InvRelationTypeConstant.CatalogEnum.change_type.getCode() : InvRelationTypeConstant.CatalogEnum.relation.getCode());
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8d22\u5e74\u3001\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvRelationSearchPlugin_114", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        showParameter.setCustomParam("yearId", year.getLong("id"));
        showParameter.setCustomParam("periodId", period.getLong("id"));
        showParameter.setCustomParam("orgId", getPageCache().get("nodeSelected"));
        DynamicObject dyn = (DynamicObject) getModel().getValue("cslscheme");
        if (dyn != null) {
            showParameter.setCustomParam("cslscheme", dyn.getLong("id"));
        }
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        if (scenario != null) {
            showParameter.setCustomParam("scenario", scenario.getLong("id"));
        }
        getView().showForm(showParameter);
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        openPage(showParameter, getView());
    }

    /**
     * Passes model, dimensions (0 when empty) and the selected org to the opened page. Its page id
     * joins this page's id, the model id and the form id, so opening the same form again from this
     * page reuses that id.
     */
    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("scenario", Optional.ofNullable(getModel().getValue("scenario")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("yearId", Optional.ofNullable(getModel().getValue("year")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("periodId", Optional.ofNullable(getModel().getValue("period")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("orgId", getPageCache().get("nodeSelected"));
        showParameter.setPageId(this.getView().getPageId() + getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
        getView().sendFormAction(view);
    }

    /**
     * "addentry7" becomes "entryentity7".
     */
    private void addRow(String key) {
        String tabKey = key.replace("addentry", "entryentity");
        getModel().createNewEntryRow(tabKey);
    }

    /**
     * Throws KDBizException, ending the current action, when any header dimension is empty.
     */
    private void checkDim() {
        Object model = getModel().getValue("model");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");

        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\uff0c\u60c5\u666f\uff0c\u8d22\u5e74\uff0c\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    /**
     * Writes the static relation grids inside a transaction; on failure it logs the failed save,
     * rolls back and rethrows.
     */
    private void saveData(InvRelationLogService logService) {
        try (TXHandle tx = TX.required()) {
            try {
                this.handleCustomEntry(logService);
                writeOperationLog(getOperationSave(), getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[]{}));
            } catch (Throwable e) {
                writeOperationLog(getOperationSave(), getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }

        // Reached only after success, so a failed save keeps the page dirty.
        setDataChanged(false);
    }

    /**
     * Writes the pending merge data source edit with org ids converted to Long, then drops it from
     * the page cache. Missing dimensions skip both.
     */
    private void saveMergeDataSet() {
        String model = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> Long.valueOf(t.getKey()), Map.Entry::getValue));

            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
        }
        // Removed even when the map was empty or unreadable, so a later save does not write it
        // again.
        this.getPageCache().remove("changedOrgMerge");
    }


    /**
     * Replaces the stored merge structure rows of the selected org in the current header with the
     * grid's rows, then clears the cached structure settings for those dimensions. Rows are keyed
     * by the parent's number, not its id.
     */
    private void saveMergeStructInfo() {
        if (!checkValue()) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId)) {
            return;
        }
        if (!checkValue()) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber");
        String parentNumber = parentOrg.getString("number");

        // replace the existing structure rows of the selected parent org
        QFilter qcf = getDimFilter(false);
        qcf.and("orgpnumber", "=", parentNumber);
        DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());

        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        List<DynamicObject> list = new ArrayList<>(10);
        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));
            msi.set("modifier", modifier);
            msi.set("modifytime", now);
            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }
        // All rows go in one save call after the old rows were deleted.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

        // Cleared after saving so later reads pick up the new rows.
        InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
    }

    /**
     * Rebuilds the stored static relations of the selected org from the 25 grids. Each row becomes
     * a new bcm_invrelation record with values derived per relation type and relaseq counted from
     * 1 in each grid; each is handed to the log together with its previous record.
     */
    private void handleCustomEntry(InvRelationLogService logService) {
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgIdStr = getPageCache().get("nodeSelected");

        // Without dimensions or an org there is nothing to save and no error is raised.
        if (modelDy == null || scenario == null || year == null || period == null || StringUtils.isEmpty(orgIdStr)) {
            return;
        }

        long orgId = Long.parseLong(orgIdStr);
        // Relations are stored against the base member of the selected node.
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(orgId)).toArray());
        QFilter dimQFilter = getDimFilter(false);
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));

        // relation type -> "shareholder!investee" keys present in the grids
        HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
        List<DynamicObject> list = new ArrayList<>(10);
        Map<Long, DynamicObject> relas = new HashMap<>(16);

        Map<String, String> number2NameMap = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"), (String numberVal, ILocaleString nameVal, Boolean useVal) -> {
            number2NameMap.put(numberVal, nameVal.getLocaleValue());
        });
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        for (int i = 1; i <= 25; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);

            int seq = 1;
            for (DynamicObject en : entryColl) {
                DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                // Only types 1 to 5 register pairs, which decides below whether their old records
                // are deleted outright or flagged.
                if (i < 6) {
                    newInvRelas.put(i, String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));
                }
                BigDecimal confirmscale;
                BigDecimal minconfirmscale;
                BigDecimal equvscale;
                boolean isusedinvrule = false;
                boolean isconfirmed = false;
                // Types 1 and 3 take all three scales; type 2 also the two flags. Types 4 and 5
                // store the minority scale as confirm scale too. Types 6 to 25 derive minority as
                // 100 minus confirm and equity as confirm, e.g. confirm 70 gives minority 30 and
                // equity 70.
                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        confirmscale = minconfirmscale;
                        if (dynamicObject != null) {
                            // keep the old record comparable: its confirm scale follows the min confirm scale
                            dynamicObject.set("confirmscale",dynamicObject.get("minconfirmscale"));
                        }
                        break;
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = BigDecimal.valueOf(100).subtract(en.getBigDecimal("confirmscale" + i));
                        equvscale = confirmscale;
                        break;
                }
                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                dy.set("model", modelDy);
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("orgunit", orgDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investedCompany);
                dy.set("invrelatype", i);
                dy.set("creator", currUserId);
                dy.set("createtime", now);
                dy.set("modifier", currUserId);
                dy.set("modifytime", now);
                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);
                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);
                dy.set("relaseq", seq++);

                // linked elimination templates, stored as ids separated by ";"
                String tempIds = en.getString("linktempid" + i);
                DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
                coll.clear();
                if (!StringUtils.isEmpty(tempIds)) {
                    String[] split = tempIds.split(";");
                    // Ids are resolved against bcm_invelimtemplatebase, so only templates that
                    // exist are linked.
                    DynamicObjectCollection dys = QueryServiceHelper.query("bcm_invelimtemplatebase",
                            "id",
                            new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(split))).toArray());
                    for (DynamicObject dy1 : dys) {
                        DynamicObject obj = coll.addNew();
                        obj.set("fbasedataid", dy1.getLong("id"));
                    }
                }
                list.add(dy);
                // Rows without a previous record share key 0, so this map is only meaningful for
                // previous ids.
                relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);
                logService.collectStaticChange(dy, dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(dynamicObject));
            }
        }

        // existing relations of types 1-5 missing from the grids are marked deleted, all others are removed
        Set<Long> toDeleteRelas = new HashSet<>(16);
        Set<Long> toClearRelas = new HashSet<>(16);
        // Existing records of the org in the current header.
        try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation",
                "bcm_invrelation",
                "id,invrelatype,isdelete,shareholder.number,investeecompany.number",
                dimQFilter.toArray(), null)) {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                // A record of type above 5 or without type, or a type 1 to 5 record whose pair is
                // still in a grid, is deleted physically because a new record replaces it.
                if (invrelatype == null || invrelatype > 5
                        || newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"), row.getString("investeecompany.number")))) {
                    toClearRelas.add(row.getLong("id"));
                } else {
                    // A type 1 to 5 record whose pair left the grids is flagged deleted unless it
                    // already is.
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
        }
        if (!toDeleteRelas.isEmpty()) {
            DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
            Arrays.stream(toDeleteDatas)
                    .forEach(p -> {
                        // An old record that still backs a grid row but lost its pair, because the
                        // row's shareholder or investee was changed, is flagged modified together
                        // with its new record; e.g. S1!S2 edited to S1!S3 leaves S1!S2 flagged
                        // deleted and modified.
                        if (relas.containsKey(p.getLong("id"))) {
                            relas.get(p.getLong("id")).set("ismodified", "1");
                            p.set("ismodified", "1");
                        }
                        p.set("isdelete", "1");
                        logService.collectStaticDelete(p);
                        list.add(p);
                    });
        }
        if (!toClearRelas.isEmpty()) {
            DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
        }
        // New records and flagged old ones are saved in one call.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

    }

	@Override
	public long getEntityBaseMemberId(Object orgId) {
		String modelStr = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelStr)) {
			return 0l;
		}
		Long modelId = LongUtil.toLong(modelStr);
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));

		return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId) : orgTreeNode.getBaseTreeNode().getId();
	}

   
    /**
     * Warns without blocking when holdings into one investee within one relation type exceed 100
     * percent; the summed field per type comes from getChkField. E.g. two shareholders with 60 and
     * 50 into one investee total 110.
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");
        String errormsg = ResManager.loadKDString("%1$s 类型下，被投资单位[ %2$s ]持股之和大于100%%，请检查！",
                "InvRelationSearchPlugin_35", "fi-bcm-formplugin");
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas)
                .collect(Collectors.groupingBy(t -> t.getString("invrelatype")));
        Map<String, String> rltNumber2name = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(this.getModelId(),
                (TripleConsumer) (given0, given1, given2) -> putNameByNumber(rltNumber2name,
                        (String) given0, (ILocaleString) given1, (Boolean) given2));
        typeGrpMap.forEach((k, v) -> {
            String field = getChkField(k);
            Map<String, BigDecimal> itemGrpMap = v.stream()
                    .collect(Collectors.toMap(t -> t.getString("investeecompany.number"), t -> t.getBigDecimal(field),
                            BigDecimal::add));
            // The configured type name is used, otherwise the enum description.
            String typeName = rltNumber2name.getOrDefault(k, InvRelaTypeEnum.valueof(k).getDesc());
            itemGrpMap.entrySet().stream().filter(t -> maxpercent.compareTo(t.getValue()) < 0)
                    .forEach(t -> msg.append(String.format(errormsg, typeName, t.getKey())).append("\n"));
        });
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
        }

    }
    
    /**
     * Type 2 sums equity scale, types 4 and 5 minority scale, all others confirm scale.
     */
    private String getChkField(String type) {
        String field = "confirmscale";
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }
    
	/**
	 * Sums confirm scale per investee in the direct grid, skipping rows without investee. A
	 * message is added every time the running sum is above 100 after a row, so rows of 60, 50 and
	 * 10 give two messages for that investee.
	 */
	private List<String> checkDirectRelas(Collection<DynamicObject> list, String type) {
		if (!InvRelaTypeEnum.DirectRelaType.getType().equals(type)) {
			return Collections.emptyList();
		}
		List<String> rs = new ArrayList<>(16);
		Map<String, List<DynamicObject>> invCompany2dysMap = list.stream()
				.filter(dy -> StringUtils.isNotBlank(dy.getString("investeecompany" + type + ".number")))
				.collect(Collectors.groupingBy(dy -> dy.getString("investeecompany" + type + ".number")));
		invCompany2dysMap.forEach((number, dys) -> {
			BigDecimal sum = new BigDecimal("0");
			for (DynamicObject dy : dys) {
				sum = sum.add(dy.getBigDecimal("confirmscale" + type));
				if (sum.compareTo(new BigDecimal("100")) > 0) {
					String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。",
							"InvRelationSearchPlugin_24", "fi-bcm-formplugin");
					rs.add(String.format(msg, number));
				}
			}
		});
		return rs;
	}

	/**
	 * True when model, year, scenario and period are all set.
	 */
	private boolean checkValue() {
		IDataModel dataModel = this.getModel();
		if (dataModel.getValue("model") != null && dataModel.getValue("year") != null
				&& dataModel.getValue("scenario") != null && dataModel.getValue("period") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Export filter for static relations: active rows of enabled relation types in the current
	 * header whose org is among the storage members matching the orgs cached as delOrgMenberPerm
	 * by getTreeListORM. Without that cache the user is told and an empty filter array comes back.
	 */
	private QFilter[] getQFilter() {
		long modelId = Long.parseLong(this.getModelIdCache());
		QFilter modelFilter = new QFilter("model", "=", modelId);
		String temp = this.getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织列表不能为空。",
                    "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
            return new QFilter[] {};
        }
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
		QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
		QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
		QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
		Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
		if (!invRelaTypeSet.isEmpty()) {
			// 只查询启用的静态关系类型
			shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
		}

		return new QFilter[] { modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter,
				orgUnitFilter };
	}

    /**
     * Same org scope for the dynamic ratio export; without the cached list it throws instead.
     */
    private QFBuilder getQfBuilder() {
        String temp = this.getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            throw new KDBizException(ResManager.loadKDString("组织列表不能为空。",
                    "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
        }
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));
        long scenarioId = (long) this.getModel().getValue("scenario_id");
		long yearId = (long) this.getModel().getValue("year_id");
		long periodId = (long) this.getModel().getValue("period_id");
        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }

    /**
	 * 按编码找到所选组织在当前体系下存储类型为2且已审核的成员id
	 * 
	 * @param selectOrgRanges
	 * @return
	 */
	private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
		// 根据id查询出number
		Set<Long> newOrgSet = new HashSet<>(selectOrgRanges.size());
		// Two queries: ids to numbers, then numbers to audited members of storage type "2" in the
		// model. Empty input or no match gives an empty set.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", "number",
				new QFilter[] { new QFilter("id", "in", selectOrgRanges) });
		if (load == null || load.length == 0) {
			return newOrgSet;
		}
		Set<String> newOrgNumSet = new HashSet<>(load.length);
		for (DynamicObject dynamicObject : load) {
			newOrgNumSet.add(dynamicObject.getString("number"));
		}
		// 按number查询存储类型为2的已审核成员id
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("number", "in", newOrgNumSet);
		qFilter.and("storagetype", "=", "2");
		qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[] { qFilter });
		if (orgs == null || orgs.length == 0) {
			return newOrgSet;
		}
		for (DynamicObject dynamicObject : orgs) {
			newOrgSet.add(dynamicObject.getLong("id"));

		}
		return newOrgSet;
	}

	/**
	 * Drops the template cache, rebuilds the tree and reloads the grids for the node the tree
	 * focused. focus gets the id just read from nodeSelected, so it sees the same old and new id
	 * and reloads regardless of the dirty flag; the flag is cleared last.
	 */
	private void rebuildList() {
		this.getPageCache().remove("tempCacheMap");
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
		if (modelObj != null) {
			String modelId = modelObj.getString("id");
			if (!StringUtils.isEmpty(modelId)) {
				this.refreshTree(modelId);
				String selectedNodeId = this.getPageCache().get("nodeSelected");
				this.focus(selectedNodeId);
			}
		}
		this.setDataChanged(false);
	}

	/**
	 * Receives the results of forms opened by this page, keyed by action id.
	 */
	@Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
       

        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }

            // The recalculation form returns a map with staticstock, dynamicstock, calcType and
            // calcRange.
            HashMap radios = (HashMap) returnData;
            
            if (!reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
                this.writeOperationLog(this.getOperationVrecalculateEquity(), this.getOperationStstusFail());
                return;
            }
            this.rebuildList();
            this.getPageCache().remove("tempCacheMap");
            this.writeOperationLog(this.getOperationVrecalculateEquity(), this.getOperationStstusSuccess());
        }else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invtemplist")) {
			// Picked template ids become a name list joined by "," and an id list with a trailing
			// ";".
			List<ListSelectedRow> returnData = (List<ListSelectedRow>) evt.getReturnData();
			List<Long> list = new ArrayList<>(10);
			if (returnData == null) {
				this.getPageCache().remove("tempCachemap");
				return;
			}
			for (ListSelectedRow row : returnData) {
				Object primaryKeyValue = row.getPrimaryKeyValue();
				list.add((Long) primaryKeyValue);
			}
			String selectKey = this.getPageCache().get("linkTempSelectKey");
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "id,name",
					new QFilter("id", "in", list).toArray());
			StringJoiner nameSb = new StringJoiner(",");
			StringBuilder idSb = new StringBuilder();
			for (DynamicObject dy : load) {
				nameSb.add(dy.getString("name"));
				idSb.append(dy.getLong("id")).append(';');
			}
			String json = this.getPageCache().get("linkTempSelectRows");
			int[] selectRows = (int[]) deSerializedBytes(json);
			// Every row selected when the picker opened gets the same links.
			for (int i : selectRows) {
				this.getModel().setValue("linktemptxt" + selectKey, nameSb.toString(), i);
				this.getModel().setValue("linktempid" + selectKey, idSb.toString(), i);
			}
			// For grids other than 6, 7, 8 and 100 the links are also cached by relation id in
			// tempCacheMap.
			if (!"6".equals(selectKey) && !"7".equals(selectKey) && !"8".equals(selectKey) && !"100".equals(selectKey)) {
				this.handleTempCache(selectKey, idSb.toString(), selectRows);
			}
			this.getView().updateView("entryentity" + selectKey);
			this.setDataChanged(true);
		}else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
			handleCopyAllData((Map) evt.getReturnData());
       }else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）",
                        "InvRelationSearchPlugin_19", "fi-bcm-formplugin");
                String title = ResManager.loadKDString("合并架构信息导出",
                        "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
                this.logDesc = String.format(exportDesc, title);
                // "2" asks for all descendants.
                this.exportStructData("2".equals(data));
            }
        }else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）",
                        "InvRelationSearchPlugin_19", "fi-bcm-formplugin");
                String title = ResManager.loadKDString("合并节点信息导出",
                        "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
                this.logDesc = String.format(exportDesc, title);
                // The scope string goes straight to exportNodeData, where "2" includes
                // descendants.
                this.exportNodeData((String) data);
            }
            // 导入返回后调用
        }else if("importdataback".equals(evt.getActionId())){
        	rebuildList();//刷新当前单据
        }

	}
	
	/**
	 * Copies data from another period into the selected org and period. The copy is logged before
	 * it runs, so the log is kept whatever the outcome. The tuple carries a status, a header and a
	 * detail: a blank header means success, a false status means the source period had no data,
	 * anything else shows the detail and counts as failure.
	 */
	private void handleCopyAllData(Map returnData) {
        if (returnData == null) {
            return;
        }
		//返回后，树需要重新定位。
		String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
		DynamicObject selectedNode = BusinessDataServiceHelper
				.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree",
						"name, number, longnumber");
		Long mode = getModelId();
		
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");
        InvRelationLogContext logContext = new InvRelationLogContext(mode, scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        //复制不记录持股变更日志
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode, scenario.getLong("id"),
                year.getLong("id"),period.getLong("id"));

        Boolean resultStatus = (Boolean) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        if (StringUtils.isBlank(header)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                    "InvRelationSearchPlugin_28", "fi-bcm-formplugin"));
            logStatus = this.getOperationStstusSuccess();
        } else if (!resultStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("所选复制自的财年期间未设置数据。",
                    "InvRelationSearchPlugin_27", "fi-bcm-formplugin"));
            logStatus = this.getOperationStstusFail();
        } else {
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = this.getOperationStstusFail();
        }
        String yearNameFrom = (String) returnData.get("yearName");
        String periodNameFrom = (String) returnData.get("periodName");
        String periodNameTo = period.getLocaleString("name").getLocaleValue();
        String yearNameTo = year.getLocaleString("name").getLocaleValue();
        String orgName = selectedNode.getLocaleString("name").getLocaleValue();

        this.writeCopyLog(copyway, yearNameFrom, periodNameFrom, periodNameTo, yearNameTo, orgName, logStatus);
		this.rebuildList();
	}

    private void writeCopyLog(String copyway, String yearNameFrom, String periodNameFrom, String periodNameTo,
                              String yearNameTo, String orgName, String status) {
        String from = ResManager.loadKDString("从", "InvRelationSearchPlugin_39", "fi-bcm-formplugin");
        String copyTo = ResManager.loadKDString("复制到", "InvRelationSearchPlugin_38", "fi-bcm-formplugin");
        // Log text: the org in brackets, the copy way, source year and period, target year and
        // period, then the status.
        String log = String.format("[%s]%s%s,%s%s%s%s%s,%s", orgName, from, InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(), yearNameFrom, periodNameFrom, copyTo, yearNameTo, periodNameTo, status);
        this.writeLog(getOperationCopy(), log);
    }

	@SuppressWarnings("unchecked")
	private void handleTempCache(String selectKey, String sb, int[] selectRows) {
		String json = this.getPageCache().get("tempCacheMap");
		Map<Long, String> map = null;
		if ((map = (Map<Long, String>) deSerializedBytes(json)) == null) {
			map = new HashMap<>(16);
		}
		for (int i : selectRows) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + selectKey);
			DynamicObject invrelation = entryEntity.get(i).getDynamicObject("invrelation" + selectKey);
			if (invrelation != null) {
				map.put(invrelation.getLong("id"), sb);
			}
		}
		this.getPageCache().put("tempCacheMap", toByteSerialized(map));
	}

	/**
	 * 更新value字段存储在pagecache中的真实值
	 */
	@SuppressWarnings("unchecked")
	private void refillChangeValue() {
		
		// After a reload, writes back values kept in the page cache by relation id: confirm scales
		// for grids 1 and 3, minority scale and the two flags for grid 2. A missing cache entry is
		// skipped.
		String valueJson = getPageCache().get("valueCacheMap");
		String usedInvRuleJson = getPageCache().get("usedInvRuleCacheMap");
		String confirmedJson = getPageCache().get("confirmedCacheMap");
		String minValueJson = getPageCache().get("minValueCacheMap");
		Map<Long, BigDecimal> valueMap = null;
		Map<Long, BigDecimal> minValueMap = null;
		Map<Long, Boolean> usedInvRuleMap = null;
		Map<Long, Boolean> confirmedMap = null;
		if (valueJson != null) {
			valueMap = (Map<Long, BigDecimal>) deSerializedBytes(valueJson);
		}
		if (usedInvRuleJson != null) {
			usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(usedInvRuleJson);
		}
		if (confirmedJson != null) {
			confirmedMap = (Map<Long, Boolean>) deSerializedBytes(confirmedJson);
		}
		if (minValueJson != null) {
			minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(minValueJson);
		}
		// Nothing cached: the grids are left as loaded.
		if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null)
			return;
		if (valueMap != null) {
			resetBigDecimal(valueMap);
		}
		if(minValueMap != null) {
			resetMinBigDecimal(minValueMap);
		}
		if (usedInvRuleMap != null) {
			resetButton(usedInvRuleMap, "isusedinvrule2");
		}
		if (confirmedMap != null) {
			resetButton(confirmedMap, "isconfirmed2");
		}
		
		getView().updateView("entryentity1");
		getView().updateView("entryentity2");
		getView().updateView("entryentity3");
		getView().updateView("entryentity4");
		getView().updateView("entryentity5");
		getView().updateView("entryentity6");
		getView().updateView("entryentity7");
		getView().updateView("entryentity8");

	}

    /**
     * 重置关联比
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {

        // Applies each cached minority scale to the grid 2 row with the matching relation id and
        // removes the entry from the map; entries without a match stay.
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    getModel().setValue("minconfirmscale2", value);
                    it.remove();
                    break;
                }
            }
        }

    }

    /**
     * 重置确认比例及其剩余比例
     */
    private void resetBigDecimal(Map<Long, BigDecimal> valueMap) {
        // Grid 1 is searched first, then grid 3. seq is 1-based, so the row index is seq − 1; e.g.
        // value 80 on the row with seq 3 sets confirm 80 and minority 20 on row 2.
        Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection entryEntity3 = getModel().getEntryEntity("entryentity3");
            boolean flag = false;
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    getModel().setValue("confirmscale1", value, index - 1);
                    getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index - 1);
                    it.remove();
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                for (DynamicObject dy : entryEntity3) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if (invId.equals(id)) {
                        getModel().setValue("confirmscale3", value, index - 1);
                        getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index - 1);
                        it.remove();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Same lookup for a grid 2 boolean column named by key.
     */
    private void resetButton(Map<Long, Boolean> map, String key) {
        Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            boolean usedInvRule = en.getValue();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    getModel().setValue(key, usedInvRule, index - 1);
                    it2.remove();
                    break;
                }
            }
        }
    }

    /**
     * 重新计算关联关系
     */
    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        // Recalculation started from the page always checks the holding company setting.
        return calculateShareRela(isCalcStaticstock, isCalcdynamicStock, calcType, calcRange, true);
    }

    /**
     * 根据NODE的值刷新分录详细信息
     */
    private void refreshBillListByTabKey(String orgId) {
        // Relations are stored under the base member; a blank id goes into the filter as it is.
        QFilter qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgId) ? getEntityBaseMemberId(Long.parseLong(orgId)) : orgId);
        qf.and("isdelete", "=", "0");

        refreshBillList(qf);

        //关联关系参数刷新
        refillChangeValue();
    }

    /**
     * 根据模型ID刷新树
     */
    private void refreshTree(String modelid) {
        // Without a model the tree is emptied and the permitted org list dropped, which makes the
        // exports refuse to run.
        if (modelid != null) {
            buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 根据QFilter刷新分录数据详细信息
     */
    private void refreshBillList(QFilter qf) {
        // Clears and refills every section for the filter: the 25 static grids, the mergeentry
        // row, the merge structure and the dynamic grid. Save is enabled only with write
        // permission on the focused node, and both dirty flags are reset at the end because
        // filling set values.
        getView().setEnable(focusNodeWritePerm(), "btn_save");

        for (int i = 1; i <= 25; i++) {
            getModel().deleteEntryData("entryentity" + i);
        }
        getModel().deleteEntryData("mergeentry");

        // qf is added to the current header filter.
        DynamicObject[] collection = getInvData(qf);
        //按照财年和查询财年的更新名称
        changeNameByFyandPeriod(collection);

        genEntity(collection);

        //被投资方无变更并未录入数据通知
        chkInvesteeDataNotice(collection);

        //加载合并体系单位维护表中的数据
        loadMergeData();

        //填充合并结构设置
        fillMergeStructInfo();

        //刷新动态股比数据
        refreshDynamicStockRadio();

        setDataChanged(false);
        getModel().setDataChanged(false);
    }

    /**
     * 加载动态股比所需的数据集
     */
    private DynamicObjectCollection queryDynamicStockRadio(String status) {
        // Dynamic ratio records of the selected org's base member for the current header. "-1"
        // passes no status, loading every status; any other value loads only that status. A
        // missing org or dimension gives an empty collection.
        DynamicObjectCollection result = new DynamicObjectCollection();
        Long selectedOrgId = selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (model == null || year == null || scenario == null || period == null) {
            return result;
        }
        long yearId = year.getLong("id");
        long scenarioId = scenario.getLong("id");
        long periodId = period.getLong("id");

        if ("-1".equals(status)) {
            return InvDynamicStockRatioHelper
                    .loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId,
                            InvDynamicStockRatioConstant.getSelectFields());
        } else {
            return InvDynamicStockRatioHelper
                    .loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status),
                            selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }


    }

    /**
     * 获取当前选中单位的基础成员ID
     */
    private Long selectedOrgBaseId() {
        // Null when no org is selected or a dimension is missing.
        String selectedNodeId = getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    /**
     * 刷新动态股比数据
     */
    private void refreshDynamicStockRadio() {
        // Refills grid 100 from active records in seqnum order, the order saveDynamicStockRadio
        // wrote.
        getModel().deleteEntryData("entryentity100");
        DynamicObjectCollection doc = queryDynamicStockRadio("0");
        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (doc.size() > 0) {
            // Values are set between beginInit and endInit as initial data.
            getModel().beginInit();
            int row = 0;
            getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            for (DynamicObject dynaObj : doc) {
                // A record without a sharecase was entered by hand; only such rows keep
                // shareholder, investee and change type editable.
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                getView().setEnable(isMannal, row, "shareholder100", "investeecompany100", "changetype");
                getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);

                DynamicObjectCollection invTemp = dynaObj.getDynamicObjectCollection("invelimtemplate");
                if (invTemp != null && invTemp.size() > 0) {
                    StringJoiner nameSb = new StringJoiner(",");
                    StringBuilder idSb = new StringBuilder();

                    for (DynamicObject dy : invTemp) {
                        nameSb.add(dy.getDynamicObject("fbasedataid").getString("name"));
                        idSb.append(dy.getDynamicObject("fbasedataid").getLong("id")).append(';');
                    }
                    // Names joined by "," and ids with a trailing ";", the form the save side
                    // splits on.
                    getModel().setValue("linktemptxt100", nameSb.toString(), row);
                    getModel().setValue("linktempid100", idSb.toString(), row);
                }
                row++;
            }
            getModel().endInit();
        }
        getView().updateView("entryentity100");
    }

    /**
     * 更换单位名称
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        // Renames the shareholder and investee objects of the loaded relations to the names valid
        // for the selected year, period and scenario. Investees the merge structure filter drops,
        // and names not found, keep the stored name.
        if (collection.length == 0) {
            return;
        }

        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if (shareholder == null || investeecompany == null) {
                return;
            }
            numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
            numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
        });
        String selectedNodeId = getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        // 当前查询单位
        final DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");
        //(当前查询单位)包含的股东单位 和 被投企业
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", getModelId()));
        // Only members under the selected org's long number are considered.
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent", qf.toArray());

        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());


        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenarioId, yearNum, period.getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Members under the org that are not in the merge structure for the period.
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);
        //查询
        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers, year.getString("number"), period.getString("number"), scenarioId);

        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (shareholder == null || investeecompany == null) {
                return;
            }
            String shareholdernumber = shareholder.getString("number");
            String investeecompanynumber = investeecompany.getString("number");
            String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
            String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
            if (StringUtils.isBlank(shareholderName)) {
                shareholderName = coll.getString("shareholder.name");
            }
            if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                investeecompanyName = coll.getString("investeecompany.name");
            }
            shareholder.set("name", shareholderName);
            investeecompany.set("name", investeecompanyName);
        });
    }

    /**
     * 填充合并体系表中的单位信息
     */

    private void loadMergeData() {
        // Fills the single mergeentry row for the selected org with its number and name, parent,
        // holding company and the merge data source stored for the org and header, default "1".
        // Any pending edit in changedOrgMerge is dropped because the row now shows storage.
        String orgid = getPageCache().get("nodeSelected");
        if (orgid == null) {
            return;
        }

        // 校验权限
        if (!checkOrgMemberIsReadWrite(orgid)) {
            // Without read-write permission the row stays empty.
            return;
        }

        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj != null) {
            String model = getPageCache().get("KEY_MODEL_ID");
            DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            if (scenario == null || year == null || period == null) {
                return;
            }
            ArrayList<String> orgs = new ArrayList<>();
            orgs.add(orgobj.getString("number"));
            orgs.add(orgobj.getString("parent.number"));
            orgs.add(orgobj.getString("ctrlorg.number"));
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"), scenario.getLong("id"));
            getModel().createNewEntryRow("mergeentry");
            DynamicObject entryentity = getModel().getEntryRowEntity("mergeentry", 0);
            // orgid is the member found by the org number in the model.
            entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
            entryentity.set("orgnumber", orgobj.get("number"));
            entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));

            entryentity.set("parentorgnumber", orgobj.get("parent.number"));
            entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
            entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
            entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));
            Object mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
            qf.add("model", "=", LongUtil.toLong(model));
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
            if (mergeobj != null) {
                mergedatasource = mergeobj.get("mergedatasource");
                entryentity.set("modifier", mergeobj.get("modifier"));
                entryentity.set("modifytime", mergeobj.get("modifytime"));
            }
            entryentity.set("mergedatasource", mergedatasource);
            getPageCache().remove("changedOrgMerge");
            getView().updateView("mergeentry");
        }
    }

    /**
     * Fills the merge structure grid with the direct children of the selected org through
     * buildMergeStructInfoDys. Saved children that the versioned structure filter dropped are
     * still shown, on a grey background.
     */
    private void fillMergeStructInfo() {
        getModel().deleteEntryData("mergestruct");
        // Hooks: disable copy when the selection check fails, nothing when no children load,
        // direct children only, and no extra saved-row filter.
        HookFunction hookFunction = new HookFunction(() -> getView().setEnable(false, "copymergestruct"), () -> {
        }, (qf, parent) -> qf.add("parent", "=", parent.getLong("id")), (parentNumber, orgList) -> null);
        Pair<Collection<DynamicObject>, Set<String>> result = this.buildMergeStructInfoDys(hookFunction, param -> {
            List<DynamicObject> allOrgs = param.getAllOrgs();
            int sz = allOrgs.size();
            EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
            DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);
            for (int i = 0; i < sz; i++) {
                DynamicObject orgDy = allOrgs.get(i);
                String oNumber = orgDy.getString("number");
                String oPNumber = orgDy.getString("parent.number");
                String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                String key = oPNumber + '|' + oNumber;
                boolean hadSave = param.getMcMap().containsKey(key);
                String yearNum = param.getYear().getString("number");
                Date firstDate = param.getFirstDate();
                Date lastDate = param.getLastDate();
                OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
                if (!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {//首次保存取change结果正常数据,已经保存数据取合并结构数据
                    continue;
                }
                DynamicObject rowObj = new DynamicObject(entityType);
                if (hadSave) {
                    DynamicObject msi = param.getMcMap().get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                }
                rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
                rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
                rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
                rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
                rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
                resultList.add(rowObj);
            }
            return resultList;
        });

        if (result.p1.isEmpty()) {
            return;
        }
        Set<String> orgSettings = result.p2;
        List<String> properties = Arrays.asList("mergeorgnumber", "mergeorg", "mergeorgname", "orglnumber", "orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
        List<Integer> rowIndexes = new ArrayList<>();
        AtomicInteger rowIndex = new AtomicInteger(0);
        // Turns each row into values in properties order and records the row index of the orgs
        // listed in the second pair value for highlighting.
        bs.batchCreateNewEntryRow(this.getView(), result.p1, mcData -> {
            List<Object> mcRowData = new ArrayList<>(10);
            properties.forEach(p -> mcRowData.add(mcData.get(p)));
            int andIncrement = rowIndex.getAndIncrement();
            if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
                rowIndexes.add(andIncrement);
            }
            return mcRowData.toArray();
        });
        setRowBackcolor(rowIndexes);
    }

    /**
     * Colours the given grid rows grey.
     */
    private void setRowBackcolor(List<Integer> rowIndexes){
        EntryGrid control = this.getControl("mergestruct");
        int[] rows = new int[rowIndexes.size()];
        for(int i = 0; i< rows.length; i++){
            rows[i] = rowIndexes.get(i);
        }
        control.setRowBackcolor("#e5e5e5", rows);
    }

    /**
     * 生成合并主体
     * @param yearNum 当前所选时间
     * @param firstDate 第一天
     * @param lastDate 最后一天
     */
    private OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
        // Builds the merge structure values for one org. The name falls back to the org name. The
        // currency comes from the last currency record in effect on the period's last day; the
        // change type is the text of the last business change record that yields one.
        OrgToStruct orgToStruct = new OrgToStruct();
        orgToStruct.setMergeOrg(org);
        orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
        orgToStruct.setMergeOrgNumber(org.getString("number"));
        // 设置货币
        DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");
        for (DynamicObject currencyrd : currencychangerds) {
            //如果在时间范围内，并且货币不为空
            if (currencyrd.getDate("currencyeffdate").getTime() <= lastDate.getTime()
                    && (currencyrd.getDate("currencyexpdate") == null
                    || currencyrd.getDate("currencyexpdate").getTime() >= lastDate.getTime())) {
                DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
                if (Objects.nonNull(currencyrds)) {
                    orgToStruct.setOrgCurrency(currencyrds.getString("name"));
                }
            }
        }

        // 设置组织变更类型
        DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
        for (DynamicObject bizrd : bizchangerds) {
            String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd,yearNum);
            if (temporaryChangeType != null) {
                orgToStruct.setOrgBizChangeType(temporaryChangeType);
            }
        }
        fillChangeType(orgToStruct);
        return orgToStruct;
    }

    /**
     * 合并主体变更类型填充
     */
    private void fillChangeType(OrgToStruct orgToStruct) {
        // A missing change type becomes "未到生效期"; getOrgToStruct always ends with this step, so its
        // result never has a null change type.
        String orgBizChangeType = orgToStruct.getOrgBizChangeType();
        if (Objects.isNull(orgBizChangeType)) {
            orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin"));
        }
    }


    /**
     *
     * @param orgs 机构
     * @return 变更信息
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {

        // Reads id, name, number, long number, leaf flag, business change and name change records
        // for the given orgs, ordered by dseq and then the seq of each record list.
        Set<Long> set = new HashSet<>(orgs.size());
        for (int i = 0; i < orgs.size(); i++) {
            set.add(orgs.get(i).getLong("id"));
        }
        QFilter qcs = new QFilter("id", "in", set.toArray());

        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");

    }

    /**
     * Text for one business change record in the period: null when it takes effect after the
     * period; the type's own text when it takes effect within the period; for an earlier
     * liquidation or same-control disposal a fiscal year comparison; "无变更" otherwise.
     */
    private String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd,String yearNum) {
        Boolean result = checkOrgbizchangetype(bizrd);
        //最后一天小于生效日期时不返回变更类型
        if (lastDate.getTime() < bizrd.getDate("bizeffdate").getTime()){
            return null;
        }
        String bizchangetypetext;
        //如果生效日期在时间范围内，则发生变更

        if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime()
                &&
                lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()){
            // 枚举转文本
            String modelId = getPageCache().get("KEY_MODEL_ID");
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"),Optional.ofNullable(modelId).map(Long::valueOf).orElseGet(()->0L));
        } else if (result) {
            Calendar c = Calendar.getInstance();
            c.setTime(bizrd.getDate("bizeffdate"));
            int bizeffYear = c.get(Calendar.YEAR);
            // The fiscal year is the year number without its first two characters; a fiscal year
            // not later than the disposal year reads "以前期间已处置", a later one "处置且已跨财年".
            int year = Integer.parseInt(yearNum.substring(2));
            if (year <= bizeffYear){
                bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin");
            }else {
                bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin");
            }

        }else {
            bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin");
        }


        return bizchangetypetext;

    }

    /**
     * 校验组织变更类型
     * @param bizrd 业务变更记录
     */
    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        // Maps the record's change type through the model's change type settings to a real change
        // type when one exists; true only for liquidation disposal and same-control disposal.
        Map<String,ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
        //如果找得到
        ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
        String value = (invChangeModel == null) ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();

        //如果为清算处置或同控处置
        if (value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                ||value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询投资关系数据
     * @param qf 附加过滤条件
     */
    private DynamicObject[] getInvData(QFilter qf) {
        // Loads the static relations for the current header plus qf, ordered by org, type and
        // relaseq. Stored shareholder or investee names that differ from the member cache mark
        // those ids for removal from the data caches.
        QFilter filter = getDimFilter(false);
        if(qf != null){
            filter.and(qf);
        }
        QFilter[] qfs = {
                filter
        };
        DynamicObject[] collection = BusinessDataServiceHelper.load(
                "bcm_invrelation", "id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate", qfs,
                "orgunit,invrelatype,relaseq");


        Set<Long> shareholderIds  = new HashSet<>(16);
        Set<Long> investeecompanyIds = new HashSet<>(16);

        Arrays.stream(collection).forEach(col ->{

            // 股东名称
            String shareholderName = col.getString("shareholder.name");
            // 被投资单位名称
            String investeecompanyName = col.getString("investeecompany.name");
            IDNumberTreeNode shareholderNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), col.getString("shareholder.number"));

            // 如果存储的股东名称与成员缓存中的最新名称不一致，则记录其id以清除数据缓存。
            if (!StringUtils.isEmpty(shareholderName) && shareholderNode != IDNumberTreeNode.NotFoundTreeNode){
                String shareholderLastestName = shareholderNode.getName();
                if (!shareholderName.equals(shareholderLastestName)){
                    shareholderIds.add(col.getLong("shareholder.id"));
                }
            }
            // 如果存储的被投资单位名称与成员缓存中的最新名称不一致，则记录其id以清除数据缓存。
            IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), col.getLong("investeecompany.id"));

            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyNode != IDNumberTreeNode.NotFoundTreeNode){
                String investeecompanyLastestName = investeecompanyNode.getName();
                if (!investeecompanyName.equals(investeecompanyLastestName)){
                    investeecompanyIds.add(col.getLong("investeecompany.id"));
                }
            }
        });

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
        DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
        DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
        // Shareholder ids are removed from the entity member cache and investee ids from the
        // intercompany member cache.
        entityTypeDataManager.removeByPrimaryKey(new Object[]{shareholderIds});
        icTypeDataManager.removeByPrimaryKey(new Object[]{investeecompanyIds});
        return collection;
    }

    /**
     * 是否查询上一期，True则为查询上一期，False则为查询当期。
     * @param isQueryLastPeriod True：查询上一期，False：查询当期。
     */
    private QFilter getDimFilter(boolean isQueryLastPeriod){
        // With false, matches the current year and period; with true, years up to the current one
        // and periods before it. A missing piece, including the periods M_M01, M_Q1 and HF_HF1 in
        // the true case, adds "1 != 1", so the filter matches nothing.
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter filter2 = null;
        QFilter filter3 = null;
        QFilter filter4 = null;
        if(scenario != null){
            filter2 = new QFilter("scenario", "=",scenario.get("id"));
        }
        if(isQueryLastPeriod){
            if(year != null){
                filter3 = new QFilter("year.number", "<=", year.getString("number"));
            }
            if(period != null && !period.getString("number").equals("M_M01") && !period.getString("number").equals("M_Q1")
                    && !period.getString("number").equals("HF_HF1")){
                filter4 = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if(year != null){
                filter3 = new QFilter("year", "=", year.get("id"));
            }
            if(period != null){
                filter4 = new QFilter("period", "=", period.get("id"));
            }
        }
        filter.and(filter2).and(filter3).and(filter4);
        if(filter2== null || filter3== null || filter4== null){
            filter.and("1", "!=", 1);
        }
        return filter;
    }


    private void genEntity(DynamicObject[] collection) {
        // Fills the static grids from the loaded relations, each into the grid numbered by its
        // relation type. rowNumbers[t − 1] counts the rows filled in grid t; types without an
        // InvRelaTypeEnum value are skipped.
        int[] rowNumbers = new int[25];//25为绘制的投资关联关系表格个数
        Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values())
                .collect(Collectors.toMap(InvRelaTypeEnum::getType, invRelaTypeEnum1 -> invRelaTypeEnum1));
        for (DynamicObject dy : collection) {
            String invRelaType = dy.getString("invrelatype");
            InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);
            if (!Objects.isNull(invRelaTypeEnum)){
                fillData(invRelaTypeEnum.getType(), dy, rowNumbers);
            }
        }
        for(int i=0;i<rowNumbers.length; i++){
            AdvContainer egX = this.getControl("advconap"+(i+1));
            // 没有数据的表格折叠
            egX.setCollapse(rowNumbers[i] == 0);
            this.getView().updateView("entryentity"+(i+1));
        }
    }

    /**
     * 填充数据到投资关联表
     */
    private void fillData( String entryKey, DynamicObject dy, int[] rowNumbers){
        // Appends one row to grid entryKey and copies the relation's values per type; types 6 to
        // 25 show confirm and 100 minus confirm, e.g. 35 gives 65. Template names are looked up
        // one template at a time, and ids of templates not found are left out.
        int key = Integer.parseInt(entryKey);
        int i = rowNumbers[key -1]; //表格行号
        rowNumbers[key -1] = i + 1;
        this.getModel().createNewEntryRow("entryentity"+entryKey);
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity"+entryKey, i);
        entryentity.set("invrelation"+entryKey, dy);
        entryentity.set("shareholder"+entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany"+entryKey, dy.getDynamicObject("investeecompany"));
        //关联关系类型为第六~第二十五
        if(key > 5){
            entryentity.set("confirmscale"+entryKey, dy.getBigDecimal("confirmscale"));
            entryentity.set("minconfirmscale"+entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else if(InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) || InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)){
            //间接或多重关联关系
            BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
            entryentity.set("confirmscale"+entryKey,  confirmscale);
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
        } else if(InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)){
            //直接关联关系
            boolean isusedinvrule = dy.getBoolean("isusedinvrule");
            boolean isconfirmed = dy.getBoolean("isconfirmed");
            entryentity.set("isusedinvrule2", isusedinvrule);
            entryentity.set("isconfirmed2", isconfirmed);
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("confirmscale"+entryKey, dy.getBigDecimal("confirmscale"));
        }else{
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
        // 用以存储相关的文本描述
        StringJoiner nameSb = new StringJoiner(",");
        // 用以存储相关的id
        StringBuilder idSb = new StringBuilder();

        if(coll.size() >0){
            coll.forEach(e->{
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invelimtemplatebase", "name", new QFilter("id", "=", e.getLong("fbasedataid_id")).toArray());
                if (!ObjectUtils.isEmpty(dynamicObject)){
                    nameSb.add(dynamicObject.getString("name"));
                    idSb.append(e.getLong("fbasedataid_id")).append(';');
                }
            });
        }

        entryentity.set("linktemptxt"+entryKey, nameSb.toString());
        entryentity.set("linktempid"+entryKey, idSb.toString());
    }


    /**
     * Builds the org tree from the model's non-leaf orgs using the display type cached by
     * showorgtype; no orgs empties the tree and drops the permitted org list.
     */
    private void buildLeftTree(Long modelid) {
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        TreeView tree = null;
        if ((rootNodecollection == null) || (rootNodecollection.size() == 0)) {
            tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        } else {
            String showType = getPageCache().get("showorgtype");
            AbstractTreeNode<Object> root = null;
            root = (AbstractTreeNode) new OrgTreeNode("root", ResManager.loadKDString("全部", "InvRelationSearchPlugin_30", "fi-bcm-formplugin", new Object[0]));
            root = (AbstractTreeNode) TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
            root = (AbstractTreeNode) (OrgTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        }
    }

    /**
     * Puts the tree on the control, focuses the node from findCacheNode, stores it in
     * nodeSelected, expands the path to visited nodes and caches the tree model under
     * cache_treeentity for recalculation. A root without children stops after building, leaving
     * nodeSelected and the cached tree as they were.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl("tree_org");
        if (root != null) {
            final TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            //设置组织树（左侧树结构）
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                // 全部没有下级
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), "cache_treeentity");
        }
    }

    /**
     * 查找已选择的组织节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {

        //判断是否由上层页面指定主体
        DynamicObject org = getParentPageOrg();
        // Chooses the node to focus: an org passed by the opening page, once; else the last
        // visited node in selectorgs; else the user's saved org. The root is used when the choice
        // is empty, is the root, or is not found by the breadth-first search.
        if (org != null) {
            return new TreeNode(org.getString("parent"), org.getString("id"),
                    org.getString("name"));
        }

        // 获取缓存的节点内容
        String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);

        //假如存在多节点选择，则获取最后一个节点
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }

        if ((selectnode == null) || selectnode.equals(root.getId())) {
            return new TreeNode("0", root.getId(), root.getName());
        }

        Queue<ITreeNode<Object>> queue = new LinkedList();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = (ITreeNode) queue.poll();
            if (selectnode.equals(node.getId())) {
                // Only parent id and id are needed to focus the node.
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }

            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() != 0) {
                queue.addAll(children);
            }
        }
        return new TreeNode("0", root.getId(), root.getName());
    }


    //获取上层页面的主体
    private DynamicObject getParentPageOrg() {
        // Removed from the cache on first read, so only the first tree build uses it.
        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) {
            return null;
        } else {
            getPageCache().remove("parentOrg");
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
        }
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // Non-leaf orgs of the model for the current header, passed through delOrgMenberPerm;
        // their ids are cached as delOrgMenberPerm for the exports. Missing dimensions return
        // null, which empties the tree.
        if(!checkValue()) return null;
        DynamicObjectCollection doc = null;
        if(getModel().getValue("year") != null && getModel().getValue("period") != null ) {
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);
            doc = this.getCustomOrgDynamicObjectCollection(modelid, builder);
            if(doc != null){
                //设置组织权限标识
                delOrgMenberPerm(doc,modelid);
                if(doc.size()>0){
                    getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                }
            }else {
                getPageCache().remove("delOrgMenberPerm");
            }
        }else {
            getPageCache().remove("delOrgMenberPerm");
        }
        return doc;
    }



    public String getModelIdCache() {
        return getPageCache().get("KEY_MODEL_ID");
    }

    private List<String> toList(DynamicObjectCollection docs, String param ){
        List<String> temp = new ArrayList<>(10);
        for(DynamicObject doc: docs){
            temp.add(doc.getString(param));
        }
        return temp;
    }

    /**
     * Expands every ancestor of each visited node and of the current node, up to but not including
     * the root; nodes not in the tree are skipped.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = new ArrayList(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }

        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }

        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {

            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            if ((node != null) && (node.getId() != null)) {

                if (!node.getId().equals(root.getId())) {
                    String parentid = node.getParent().getId();

                    while (!parentid.equals(root.getId())) {

                        treeView.expand(parentid);
                        node = (OrgTreeNode) node.getParent();
                        parentid = node.getParent().getId();
                    }
                }
            }
        }
    }

    /**
     * 获取当前焦点节点是否有写权限
     */
    private boolean focusNodeWritePerm() {
        // True only when the focused tree node has write permission on the entity dimension; no
        // tree or no focus gives false.
        long modelId = this.getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        return Optional.ofNullable(this.<TreeView>getControl("tree_org")).map(TreeView::getTreeState)
                .map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
                .map(focusNodeId -> PermissionServiceImpl.getInstance(modelId)
                        .isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(focusNodeId)))
                .orElseGet(() -> false);
    }

    /**
     * 校验当前选择组织的数据期间是否开启，未开启时提示
     */
    private boolean checksNodePeriodOpen() {
        // checkDim throws first on empty dimensions; then the "datastatus" of the org's period
        // must be open.
        long modelId = this.getModelId();
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), selectedOrgId);

        checkDim();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验当前焦点节点是否为根节点 Entity
     */
    private boolean selectedIsRoot() {
        // No focus maps to id 0; the result is true when the focused member's number is "Entity".
        long modelId = this.getModelId();
        long orgId = Optional.ofNullable(this.getView().getControl("tree_org"))
                .map(control -> (TreeView) control)
                .map(TreeView::getTreeState)
                .map(TreeView.TreeState::getFocusNodeId)
                .map(LongUtil::toLong).orElseGet(() -> 0L);
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
        return "Entity".equals(entityMemberById.getNumber());
    }

    /**
     * Collects relation type number → localized name; the use flag is ignored.
     */
    private static void putNameByNumber(Map rltNumber2name, String number, ILocaleString name, Boolean isUse) {
        rltNumber2name.put(number, name.getLocaleValue());
    }

    private static void putEntryNameByNumber(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    private static void putStockNameByNumber(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    /**
     * Log text names the model shownumber, the scenario, year and period numbers and the org long
     * number, then logDesc and the localized result.
     */
    private void logOperation(String opName, String result, DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        String f7Msg = String.format(ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchPlugin_33", "fi-bcm-formplugin"),
                model.getString("shownumber"),
                scenario.getString("number"),
                year.getString("number"),
                period.getString("number"), MemberReader.findEntityMemberById(Long.valueOf(model.getLong("id")), LongUtil.toLong(selectedNodeId)).getLongNumber());
        this.writeLog(opName, f7Msg + logDesc + ResManager.loadKDString(result, "AbstractBaseListPlugin_7", "fi-bcm-formplugin"));
    }

    /**
     * Sets the container title to the relation type name and shows the container only when the
     * type is in use.
     */
    private void updateAdvancedControl(String number, ILocaleString name, Boolean isUse) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("text", name);
        this.getView().updateControlMetadata("advconap" + number, map);
        this.getView().setVisible(isUse, new String[]{"advconap" + number});
        this.getView().updateView("advconap" + number);
    }

    /**
     * Lets buildMergeStructInfoDys serve both grid fill and export: a tip when the selection check
     * fails, a tip when no orgs load, a function adding the child scope to the org query, and a
     * function returning an extra saved-row filter or null.
     */
    private static class HookFunction {
        private final Runnable checkErrorTipFun;
        private final Runnable nullOrgTipFun;
        private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
        private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

        private HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun, BiConsumer<QFBuilder, DynamicObject> allChildFun, BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
            this.checkErrorTipFun = checkErrorTipFun;
            this.nullOrgTipFun = nullOrgTipFun;
            this.allChildFun = allChildFun;
            this.includeChildStructInfoFun = includeChildStructInfoFun;
        }

        public Runnable getCheckErrorTipFun() {
            return checkErrorTipFun;
        }

        public Runnable getNullOrgTipFun() {
            return nullOrgTipFun;
        }

        public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
            return allChildFun;
        }

        public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
            return includeChildStructInfoFun;
        }
    }

    /**
     * Everything buildMergeStructInfoDys loaded, handed to the render function; setters return
     * this for chaining.
     */
    static class BuildResultCtx {
        private DynamicObject model;
        private DynamicObject year;
        private DynamicObject scenario;
        private DynamicObject period;
        private Date firstDate;
        private Date lastDate;
        private DynamicObject parent;
        private List<DynamicObject> allOrgs;
        private Map<String, String> orgNameByFYAndPeriod;
        private Map<String, DynamicObject> mcMap;

        public Date getFirstDate() {
            return firstDate;
        }

        public BuildResultCtx setFirstDate(Date firstDate) {
            this.firstDate = firstDate;
            return this;
        }

        public Date getLastDate() {
            return lastDate;
        }

        public BuildResultCtx setLastDate(Date lastDate) {
            this.lastDate = lastDate;
            return this;
        }

        public BuildResultCtx setModel(DynamicObject model) {
            this.model = model;
            return this;
        }

        public BuildResultCtx setYear(DynamicObject year) {
            this.year = year;
            return this;
        }

        public BuildResultCtx setScenario(DynamicObject scenario) {
            this.scenario = scenario;
            return this;
        }

        public BuildResultCtx setPeriod(DynamicObject period) {
            this.period = period;
            return this;
        }

        public BuildResultCtx setParent(DynamicObject parent) {
            this.parent = parent;
            return this;
        }

        public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
            this.allOrgs = allOrgs;
            return this;
        }

        public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
            this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
            return this;
        }

        public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
            this.mcMap = mcMap;
            return this;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getParent() {
            return parent;
        }

        public List<DynamicObject> getAllOrgs() {
            return allOrgs;
        }

        public Map<String, String> getOrgNameByFYAndPeriod() {
            return orgNameByFYAndPeriod;
        }

        public Map<String, DynamicObject> getMcMap() {
            return mcMap;
        }
    }

    /**
     * Derived merge structure values for one org; an empty instance leaves all of them null.
     */
    static class OrgToStruct {
        private String mergeOrgNumber;
        /**
         * 合并组织
         */
        private DynamicObject mergeOrg;
        private String mergeOrgName;
        private String orgCurrency;
        private String orgBizChangeType;

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public DynamicObject getMergeOrg() {
            return mergeOrg;
        }

        public void setMergeOrg(DynamicObject mergeOrg) {
            this.mergeOrg = mergeOrg;
        }

        public String getMergeOrgName() {
            return mergeOrgName;
        }

        public void setMergeOrgName(String mergeOrgName) {
            this.mergeOrgName = mergeOrgName;
        }

        public String getOrgCurrency() {
            return orgCurrency;
        }

        public void setOrgCurrency(String orgCurrency) {
            this.orgCurrency = orgCurrency;
        }

        public String getOrgBizChangeType() {
            return orgBizChangeType;
        }

        public void setOrgBizChangeType(String orgBizChangeType) {
            this.orgBizChangeType = orgBizChangeType;
        }
    }
}
