/*
 * Lets users open and close data periods and adjustment-entry periods for organizations shown in a
 * lazily loaded tree grid, for the selected model, scenario, year and period. Changing a dimension
 * or the chosen root organization rebuilds the grid through loadEntityMember. That method loads
 * the root and its direct children, filters them by merge structure and non-merge rules, and
 * overlays stored bcm_periodmanageentity records through queryPeriodManagementEntity. Expanding a
 * node calls addChildRows, which adds the next level in the same way. A toolbar click puts the
 * status field, direction and button key into the page cache, then either opens a range-confirm
 * dialog (when a non-leaf row is selected) or calls modifyStatus directly. modifyStatus checks
 * each organization's current status, saves or updates records, mirrors the changes into the grid,
 * writes operation logs and clears those cache keys.
 */
package kd.fi.bcm.formplugin.prepare;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 期间管理：按组织树开关数据期间与调整分录期间
 */
public class PeriodSettingPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    /**
     * Dimensions whose single-member pickers are limited to leaf members. A change to any of them
     * runs the dimension branch of propertyChanged, and afterCreateNewData restores them from the
     * user's saved selection.
     */
    private static List<String> dimKeys =
        Lists.newArrayList("scenario", "year",
            "period");
    /**
     * The entity picker uses the COMMON type, so non-leaf organizations can be chosen as the tree
     * root.
     */
    private static List<String> noLeafKeys = Lists.newArrayList("entity");
    /**
     * Passed as a list to propertyChangedModelUse when the model changes, so all four header
     * fields are reset together.
     */
    private static Set<String> allKeys = Sets.newHashSet("scenario", "year", "period", "entity");

    /**
     * 树形控件实体
     */
    private static final String treeentryentity = "treeentryentity";
    /**
     * 页面缓存key 存放当前切换的模型
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * 页面缓存key 存放无权限的组织ids
     */
    private static final String key_noPermMembers = "noPermMembers";
    /**
     * 页面缓存key 存放选中行的行号
     */
    private static final String key_rowIndex = "rowIndex";


    /**
     * Registers toolbar clicks plus cell and row clicks on the tree grid, then sets the picker
     * type for each header field. Row clicks only enable or grey out the four period buttons.
     */
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");

        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        treeEntry.addCellClickListener(this);
        // 行选中事件，按钮灰度
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick();
            }
        });

        // One map collects the picker types: the three dimensions as LEAF and entity as COMMON,
        // before initSingleMemberF7 is called.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    /**
     * The before-select hook is added only when the entity control exists on the form, so layouts
     * without it do not fail here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("entity");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * For the entity picker, cancels with a tip unless year, period and scenario are all set.
     * Otherwise, when the picker is a list, it rebuilds the list filters without any part that
     * tests isexchangerate, so exchange-rate organizations stay selectable. It then turns off the
     * scheme options.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")) {
            if (getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("scenario") == null) {
                getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "PeriodSettingPlugin_23", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                    List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                    // recombine splits each composite filter into its parts, so only the
                    // isexchangerate parts are dropped and the other conditions of the same filter
                    // are kept.
                    List<QFilter> result = new ArrayList<>(filters.size());
                    filters.forEach(s->{
                        QFilter[] origin = s.recombine();
                        Arrays.stream(origin).forEach(v->{
                            if (!v.getProperty().contains("isexchangerate")){
                                result.add(v);
                            }
                        });
                    });
                    ((ListShowParameter) showParameter).getListFilterParameter().setQFilters(result);
                }
                // Both flags are passed as the string "false", not as booleans, in the picker's
                // custom parameters.
                showParameter.setCustomParam("isShowCslScheme", "false");
                showParameter.setCustomParam("needSchemeFlag", "false");
            }
        }
    }

    /**
     * Only the entity picker gets custom data: year number and id, period id and scenario id, each
     * added only when selected, plus the fuzzy-search flag. Any other key gets an immutable empty
     * map.
     */
    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        if ("entity".equals(f7Key)) {
            String f7SelectId;
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue("scenario");
            // The period id comes from the user-select helper as a string, while year and scenario
            // ids are read from the model objects as longs.
            f7SelectId = UserSelectUtil.getF7SelectId(getView(), "period");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (f7SelectId != null) {
                customData.put("periodId", f7SelectId);
            }
            if (scenarioDynamicObject != null) {
                customData.put("scenarioId", scenarioDynamicObject.getLong("id"));
            }
            customData.put("org_fuzzySearch_flag", 1);

            return customData;
        }
        return Collections.emptyMap();
    }

    /**
     * Row keys are zero-based, so a node with rowKey 4 needs at least 5 rows. Otherwise the event
     * is ignored.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // 展开的行不存在时不处理
        if (this.getModel().getEntryEntity(treeentryentity).size() < treeNodeEvent.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // addChildRows returns the indices of the inserted rows. When it has rows, they are all
        // collapsed so only one new level shows, and the expanded node stays selected. Any empty
        // array shows the tip and collapses the node.
        int[] re = addChildRows(treeNodeEvent.getRowKey());
        if (re != null && re.length >= 1) {
            IClientViewProxy po = getView().getService(IClientViewProxy.class);
            po.invokeControlMethod(treeentryentity, "collapseAllNode", re);
            // 选中该节点
            treeEntry.selectRows(treeNodeEvent.getRowKey());
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "PeriodSettingPlugin_6", "fi-bcm-formplugin"));
            // 收起本节点
            treeEntry.collapse(treeNodeEvent.getRowKey());
        }
    }

    /**
     * Loads one level of children under the row at rowKey, using that row's id as parent id. It
     * returns an empty array when the row is missing, when the next row is already its child with
     * a non-blank number, or when model, scenario, year or period is unselected. Otherwise it
     * filters the children like loadEntityMember and inserts them below the row.
     */
    private int[] addChildRows(int rowKey) {
        // 懒加载树节点数据
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
        if (obj == null) {
            return new int[0];
        }
        // The cast needs the id to be stored as a Long. Any other type throws here.
        long pid = (long) obj.get("id");
        try {
            // 判读是否已经主动展开了节点
            DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
            if (next != null &&
                    next.getLong("pid") == pid
                    && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return new int[0];
            }
        } catch (Throwable t) {
            // 如果header行是最后一行，走到这里，不影响后面操作
            log.error(String.format("PeriodSettingPlugin - addChildRows:\n%s", ThrowableHelper.toString(t)));
        }
        // 判断是否加载
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        if (null == modelId || null == sceneId || null == yearId || null == periodId) {
            return new int[0];
        }
        IPageCache pageCache = this.getPageCache();
        // The parent's children are fetched with the model id held in the page cache under
        // modelCacheKey, not the picker's model id. Both queryPeriodManagementEntity calls in this
        // method use that cached id too.
        DynamicObjectCollection orgChildren = PeriodSettingHelper.getOrgChildren(false, pageCache.get(modelCacheKey), pid, null, true);
        //过滤合并组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(sceneId), ((DynamicObject) getModel().getValue("year")).getString("number"), LongUtil.toLong(periodId));
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        // 处理不参与合并的组织
        OrgServiceHelper.dealNoMergeOrgList(orgChildren, modelId, sceneId, yearId, periodId);
        // With no children left, the "org" property list is used for the empty insert. Otherwise
        // the rows are overlaid with period status and the null property list is used.
        String entityType = "org";
        if (!orgChildren.isEmpty()) {
            entityType = null;
            orgChildren = queryPeriodManagementEntity(orgChildren, pageCache.get(modelCacheKey), sceneId, yearId, periodId);
        }
        List<String> properties = PeriodConstant.getProperties(entityType);
        int[] re = TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, properties, rowKey, pid, false);
        return re;
    }

    /**
     * Turns organization rows into grid rows carrying period status. One bulk load fetches the
     * records for the four ids and these org numbers. Each org gets default statuses from the
     * CM012 initial setting, then the stored "periodsetting" columns when a record with its number
     * exists. The row numbered "Entity" has all status fields cleared.
     */
    private DynamicObjectCollection queryPeriodManagementEntity(DynamicObjectCollection orgTree,
                                                                String modelId, String scenarioId, String yearId, String periodId) {
        // New rows use the grid's own entry type, so they carry every column that insertTreeEntry
        // and createTreeEntryFp write.
        EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get(treeentryentity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject org : orgTree) {
            orgNumbers.add(org.getString("number"));
        }
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", ConvertUtil.convertStrToLong(scenarioId));
        qf.add("year", "=", ConvertUtil.convertStrToLong(yearId));
        qf.add("period", "=", ConvertUtil.convertStrToLong(periodId));
        qf.add("model", "=", ConvertUtil.convertStrToLong(modelId));
        qf.add("orgnumber", "in", orgNumbers);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.number,orgnumber", qf.toArray());
        // Keyed by orgnumber. If two records share a number, the one loaded last wins.
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject mc : docs) {
            mcMap.put(mc.getString("orgnumber"), mc);
        }
        // Example: if the initial status is true, a normal org gets data A and entry A. If it is
        // false, an exchange-rate org gets data C and entry D. executeaction always starts as E.
        boolean initPeriodStatus = ConfigServiceHelper.getCM012InitPeriodStatus(ConvertUtil.convertStrToLong(modelId));
        for (DynamicObject org : orgTree) {
            DynamicObject rowObj = new DynamicObject(entityType);
            for (String col : PeriodConstant.getProperties("org")) {
                rowObj.set(col, org.get(col));
            }
            rowObj.set("datastatus", initPeriodStatus ? "A" : "C");
            rowObj.set("entrystatus",
                    initPeriodStatus ? (org.getBoolean("isexchangerate") ? "D" : "A") : (org.getBoolean("isexchangerate") ? "D" : "C"));
            rowObj.set("executeaction", "E");
            // A stored record overrides the defaults just set, so defaults apply only to orgs that
            // have no record for this period.
            if (mcMap.containsKey(org.getString("number"))) {
                DynamicObject mc = mcMap.get(org.getString("number"));
                for (String col : PeriodConstant.getProperties("periodsetting")) {
                    rowObj.set(col, mc.get(col));
                }
            }
            // 在加载实体成员时，对非模式成员 Entity 特殊处理，对于Entity 不存在 数据期间，分录期间，调整当前录期间 等概念
            // 所以在这个地方将Entity 的状态清空
            if ("Entity".equals(org.getString("number"))) {
                rowObj.set("datastatus", null);
                rowObj.set("entrystatus", null);
                rowObj.set("executeaction", null);
                rowObj.set("operator", null);
                rowObj.set("optime", null);
            }
            // Output order follows orgTree, so the root stays first when the caller puts it first.
            result.add(rowObj);
        }
        return result;
    }

    /**
     * Order matters: restore the dimensions from the user's selection, then choose a default root
     * organization, and only then build the grid that needs both.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, true);
        //给组织赋默认值
        setDefaultEntityValue(Long.toString(getModelId()), getView());
        refreshData(); //刷新整个数据
    }

    //刷新全部数据
    private void refreshData() {
        loadEntityMember();
        //合并组织从树形数据第一行去赋值
        DynamicObject entityDyn = (DynamicObject) getModel().getValue("entity");
        DynamicObject entryRowEntity = getView().getControl(treeentryentity).getModel().getEntryRowEntity(treeentryentity, 0);
        if (entityDyn != null && entryRowEntity != null) {
            entityDyn.set("name", entryRowEntity.getString("name"));
            getView().updateView("entity");
        }
    }

    //给组织赋默认值
    private void setDefaultEntityValue(String modelId, IFormView iFormView) {
        IDataModel dataModel = iFormView.getModel();
        Object org = null;
        UserSelectModel userSelectByForm = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ApplicationTypeEnum.CM, " ");
        if (userSelectByForm != null) {
            org = userSelectByForm.getOrg();
        }

        dataModel.beginInit();
        if (org == null || "0".equals(org) || !existsOrg(org, Long.valueOf(modelId))) {
            org = null;
        }
        dataModel.setValue("entity", org);
        dataModel.endInit();
    }

    /**
     * True when bcm_entitymembertree has a row with this org id in the given model. The org object
     * is converted with LongUtil.toLong.
     */
    private boolean existsOrg(Object org, Long modelId) {

        return QueryServiceHelper.exists("bcm_entitymembertree", QFilter.of("id = ? and model = ? ", new Object[]{LongUtil.toLong(org), modelId}).toArray());
    }

    /**
     * Clears the cached row index and every grid row first, so a missing selection leaves an empty
     * grid. It loads the root and its direct children, excluding members in the no-permission set
     * and keeping only permitted non-rate consolidation schemes, ordered by dseq. It then filters
     * by merge structure and non-merge rules, overlays period status, builds the tree and selects
     * row 0.
     */
    private void loadEntityMember() {
        this.getPageCache().remove(key_rowIndex);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(getView(), "entity");
        this.getModel().deleteEntryData(treeentryentity);
        if (null == modelId || null == sceneId || null == yearId
                || null == periodId || null == entityId) {
            return;
        }
        QFilter qcf = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter qcf1 = new QFilter("id", "=", ConvertUtil.convertStrToLong(entityId));
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(),
                new QFilter[]{qcf, qcf1});
        // If the selected organization no longer exists in this model, entity is cleared and the
        // grid stays empty.
        if (null == root) {
            getModel().setValue("entity", null);
            return;
        }

        // Children are one level below the root. For example, a root at level 2 gives a child
        // filter of level = 3.
        int parentlevel = (int) root.get("level");
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        orgTree.add(root);
        // qcf was already used for the root query, so the conditions added from here on only
        // narrow the children query.
        qcf.and("level", "=", parentlevel + 1);
        // The id set is fetched twice, and the second call is served from the page cache. The
        // not-in condition is added only when the set is non-null and non-empty.
        if (getHavePermOrgSet() != null && getHavePermOrgSet().toArray().length != 0) {
            qcf.and("id", "not in", getHavePermOrgSet().toArray());
        }
        qcf.and("parent", "=", ConvertUtil.convertStrToLong(entityId));
        // Children must belong to a consolidation scheme the current user has permission on. The
        // helper's name shows that exchange-rate schemes are left out.
        qcf.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(modelId, true));
        QFilter[] memberFilters = {qcf};
        orgTree.addAll(QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), memberFilters, "dseq"));
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(sceneId), yearNum, LongUtil.toLong(periodId));
        //过滤合并组织
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
        // 处理不参与合并的组织
        OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, sceneId, yearId, periodId);
        if (!orgTree.isEmpty()) {
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            orgTree = queryPeriodManagementEntity(orgTree, modelId, sceneId, yearId, periodId);
            List<String> properties = PeriodConstant.getProperties(null);
            // The root's level is passed as a string so the tree builder can place the rows
            // relative to it.
            int[] re = TreeEntryEntityUtil.createTreeEntryFp(this.getView(), orgTree, properties, String.valueOf(parentlevel), false);
            treeEntry.setCollapse(false);
            treeEntry.collapse(re);
            treeEntry.selectRows(0);
        }
        // The view is pushed even when nothing was added, so a cleared grid shows as empty.
        this.getView().updateView(treeentryentity);
    }

    /**
     * Finds the level-1 member of the model. When found, it sets entity to that id and returns the
     * id as a string; otherwise it returns null.
     */
    private String getEntityRoot(String modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ConvertUtil.convertStrToLong(modelId));
        qf.add("level", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
        if (dy != null) {
            getModel().setValue("entity", dy.getLong("id"));
        }

        return dy == null ? null : dy.getString("id");
    }

    /**
     * Returns the ids of entity members without permission, which loadEntityMember excludes with
     * "not in". The set is computed once per page, stored as JSON under "noPermMembers" (the same
     * string as key_noPermMembers) and read back later. An IOException gives an empty set.
     */
    private Set<Long> getHavePermOrgSet() {
        Set<Long> noPermMembers = null;
        try {
            String noPermMembersStr = this.getPageCache().get(key_noPermMembers);
            if (null == noPermMembersStr) {
                noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", this.getPageCache().get(modelCacheKey));
                // The literal key equals key_noPermMembers. The model branch of propertyChanged
                // removes it so the set is recomputed for the new model.
                this.getPageCache().put("noPermMembers", JSONUtils.toString(noPermMembers));
            } else {
                noPermMembers = (Set<Long>) JSONUtils.cast(noPermMembersStr, Set.class);
            }
        } catch (IOException e) {
            log.error("获取无权限组织失败", e);
            noPermMembers = new HashSet<>();
        }
        return noPermMembers;
    }

    /**
     * Edits to grid columns and edits that keep the same id return at once. Otherwise the changed
     * header field decides which checks run, and every branch that does not return ends by
     * rebuilding the grid and syncing the entity name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // The values are read after the change has been applied, so they already hold the new
        // selection.
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Status columns written by refreshView(Set) are grid properties, so returning here keeps
        // those writes from reloading the whole grid.
        if (PeriodConstant.getProperties(null).contains(propName)) {
            return;
        }
        // Only the first change-set entry is read, and it is assumed to be a data object such as a
        // picker field value.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        if (newValue != null && oldValue != null) {
            if (newValue.getLong("id") == oldValue.getLong("id")) {
                return;
            }
        }

        // When the "chooseBackModel" flag is set, the change is ignored. Otherwise all four
        // dependent fields are reset, and the flag is removed in finally even if the reset throws.
        if ("model".equals(propName)) {
            if (this.getPageCache().get("chooseBackModel") != null) {
                return;
            }
            try {
                propertyChangedModelUse(new ArrayList<>(allKeys));
            } finally {
                this.getPageCache().remove("chooseBackModel");
            }

            // 使用模型已经发生变化，无权限的组织记录需要清空
            this.getPageCache().remove("noPermMembers");
            getModel().deleteEntryData(treeentryentity);
        } else if (dimKeys.contains(propName)) {
            // A false result from the shared dimension handler stops processing. After that, all
            // three dimensions and an existing entity are required before the entity is checked
            // again.
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
            if (getModel().getValue("year") == null || getModel().getValue("scenario") == null || getModel().getValue("period") == null) {
                getModel().setValue("entity", null);
                return;
            }
            DynamicObject entityOld = (DynamicObject) getModel().getValue("entity");
            if (entityOld == null) {
                return;
            }
            doc.add(entityOld);
            // The dimension objects are non-null here because of the earlier check. The year is
            // passed by number, scenario and period by id.
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(getModelId(), scenarioDy.getLong("id"), yearDy.getString("number"), periodDy.getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, doc);
            // An empty result means the remembered root is not in the merge structure for the new
            // period, so it is cleared with a tip.
            if (doc.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin"));
                getModel().setValue("entity", null);
                return;
            }
            // When the root does not take part in consolidation for this period, a tip names it.
            // The entity is kept only when model parameter CM030 is on.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, getModelId(), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"));
            if (!noMerge.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s,在此期间不参与合并。", "PeriodSettingPlugin_24", "fi-bcm-formplugin"), noMerge.get(0).getString("name")));
                if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM030")) {
                    getModel().setValue("entity", null);
                    return;
                }
            }
        } else if ("cslscheme".equals(propName)) {
            // The changed scheme is saved to the user's selection, and entity is cleared because
            // the old root may not fit the new scheme.
            saveUserChangedCslscheme(newValue);
            getModel().setValue("entity", null);
        } else if ("entity".equals(propName)) {
            // An organization picked for a model that does not contain it is cleared with a tip.
            // The user selection is saved in both cases.
            long modelId = loadModelId();
            if (null != newValue && modelId > 0) {
                QFilter changeOrgFilter = new QFilter("model", "=", modelId).and("id", "=", newValue.getLong("id"));
                DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
                if (null == changeToOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "PeriodSettingPlugin_16", "fi-bcm-formplugin"));
                    this.getModel().setValue("entity", null);
                }
                savetUserSelectWhenOtherChange("entity", new UserSelectModel());
            }
        }

        // Reached by every branch that did not return early, so the grid always matches the header
        // after a change.
        loadEntityMember();
        //处理不参与合并的组织
        if (!doc.isEmpty()) {
            OrgUtils.dealNoMergeOrgList(doc, getModel());
            DynamicObject entityDyn = (DynamicObject) getModel().getValue("entity");
            // entityDyn is non-null here because the dimension branch returned earlier when entity
            // was null.
            entityDyn.set("name", doc.get(0).getString("name"));
            getView().updateView("entity");
        } else {

            DynamicObject entityDyn = (DynamicObject) getModel().getValue("entity");
            DynamicObject entryRowEntity = getView().getControl(treeentryentity).getModel().getEntryRowEntity(treeentryentity, 0);
            if (entityDyn != null && entryRowEntity != null) {
                entityDyn.set("name", entryRowEntity.getString("name"));
                getView().updateView("entity");
            }
        }
    }

    /**
     * Delegates to loadModelId, so every caller in this form reads the model id the same way.
     */
    @Override
    public long getModelId() {

        return loadModelId();
    }

    /**
     * Refresh works with no selection. Every other button needs at least one selected row. The
     * four open/close buttons also need model parameter CM012. The data buttons act on
     * "datastatus" and the adjustment buttons on "entrystatus", with true meaning open.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = getView().getControl(treeentryentity);
        int[] selecRows = treeEntryGrid.getSelectRows();
        // Unknown keys with rows selected pass through and then hit the default case, which does
        // nothing.
        if (selecRows.length == 0 && !"refresh".equals(key)) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "PeriodSettingPlugin_7", "fi-bcm-formplugin"));
            return;
        }

        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012") && (key.equals("opendataperiod") || key.equals("closedataperiod")
                || key.equals("openadjustperiod") || key.equals("closeadjustperiod"))) {
            getView().showTipNotification(ResManager.loadKDString("使用期间管理功能需开启系统参数，请联系体系管理员前往参数列表开启参数CM012。", "PeriodSettingPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        // 功能开启的前提下
        switch (key) {
            // 打开数据期间
            case "opendataperiod":
                refreshView(treeEntryGrid, "datastatus", true, key);
                break;
            // 关闭数据期间
            case "closedataperiod":
                refreshView(treeEntryGrid, "datastatus", false, key);
                break;
            // 打开调整分录期间
            case "openadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", true, key);
                break;
            // 关闭调整分录期间
            case "closeadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", false, key);
                break;
            case "refresh":
                refreshData();
                break;
            default:
                break;
        }
    }

    /**
     * Enables the four period buttons only while at least one row is selected.
     */
    private void rowClick() {
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        int[] selects = treeentry.getSelectRows();
        this.getView().setEnable(
                selects.length > 0,
                "opendataperiod", "closedataperiod", "openadjustperiod", "closeadjustperiod");
    }

    /**
     * 操作组织范围弹窗关闭
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles only the range-confirm dialog. A null return means it was closed without a
        // choice. It re-reads the selection and all four dimensions, takes the status field and
        // direction that refreshView put into the page cache, and applies them to every
        // organization in the chosen range.
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_rangeconfirm")) {
            Integer orgRange = (Integer) evt.getReturnData();
            if (orgRange == null) {
                // 未选择，直接关闭
                return;
            }
            TreeEntryGrid treeentry = this.getControl(treeentryentity);
            int[] selects = treeentry.getSelectRows();
            if (selects.length == 0) {
                return;
            }
            DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }
            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");
            // 从页面缓存取操作状态
            String operationKey = this.getPageCache().get("selectButton_period");
            // A missing cache value parses as false, which means close.
            boolean switchFlag = Boolean.parseBoolean(this.getPageCache().get("switch_period"));

            // 根据操作组织范围数据返回（在组织范围确定的公司组织集合中同步）
            DynamicObjectCollection orgs = dealOrgDataByRange(modelId, sceneId, yearId, periodId, orgRange);
            modifyStatus(modelId, sceneId, yearId, periodId, operationKey, switchFlag, orgs);
        }
    }

    /**
     * 执行组织范围确定后选中组织的期间开关操作
     *
     * @param modelId       模型id
     * @param sceneId       情景id
     * @param yearId        年份id
     * @param periodId      期间id
     * @param operationKey  控制的状态 （开启\关闭数据期间）、（开启\关闭调整期间）
     * @param switchFlag    开启还是关闭
     * @param treeEntityOrg 组织范围确定后的所有组织集合
     */
    private void modifyStatus(long modelId, long sceneId, long yearId, long periodId, String operationKey, boolean switchFlag, DynamicObjectCollection treeEntityOrg) {
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject org : treeEntityOrg) {
            if (!"Entity".equals(org.getString("number"))) {
                orgNumbers.add(org.getString("number"));
            }
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("orgnumber", "in", orgNumbers);

        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.id,org.number,orgnumber", qfBuilder.toArray());

        // Keyed by orgnumber, like queryPeriodManagementEntity. Whether an org has a key here
        // decides between save and update later on.
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject dmc : docs) {
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }
        Date time = TimeServiceHelper.now();

        List<DynamicObject> dynamicUpdateList = new ArrayList<>(treeEntityOrg.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(treeEntityOrg.size());

        // 阻止开关数据期间，分录期间时一些关系，修改状态
        String msg1 = ResManager.loadKDString("数据期间", "PeriodSettingPlugin_9", "fi-bcm-formplugin");
        String msg2 = ResManager.loadKDString("调整分录期间", "PeriodSettingPlugin_10", "fi-bcm-formplugin");
        // The period label used in the messages: "data period" for datastatus and "adjustment
        // entry period" for anything else.
        String message = operationKey.equals("datastatus") ? msg1 : msg2;
        // The set is reused from here on: it now collects the numbers actually changed, which both
        // skips duplicate orgs and tells refreshView which grid rows to update.
        orgNumbers.clear();
        // sbr collects entry-period changes blocked because the data period is not open. sb
        // collects closes of periods that were never opened. sbf collects orgs already in the
        // target state.
        StringBuilder sbr = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        StringBuilder sbf = new StringBuilder();
        // Initial status used when an org has no record: true means data periods start open (A),
        // false means not yet opened (C).
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        // 汇率组织编码
        List<String> rateOrgNumberList = new ArrayList<>(10);
        for (DynamicObject org : treeEntityOrg) {
            // Skips orgs already handled in this call and the "Entity" root row, which has no
            // period status.
            if (orgNumbers.contains(org.getString("number")) || "Entity".equals(org.getString("number"))) {
                continue;
            }
            DynamicObject mc = null;
            if (mcMap.containsKey(org.getString("number"))) {
                // mc不为null,说明当前组织已有期间记录
                mc = mcMap.get(org.getString("number"));
                // Status of the field being changed. Example: closing a data period whose
                // datastatus is B puts the org into sbf and skips it.
                String status = mc.getString(operationKey);
                // 当前要关闭，若本期间已经关闭，跳过
                if (!switchFlag && "B".equals(status)) {
                    sbf.append(mc.getString("orgnumber"))
                            .append(" ");
                    continue;
                }
                // 当前要打开，若本期间已经打开，跳过
                if (switchFlag && "A".equals(status)) {
                    sbf.append(mc.getString("orgnumber"))
                            .append(" ");
                    continue;
                }
                // 当前要关闭，若本期间为未开启，不能直接关闭
                if (!switchFlag && "C".equals(status)) {
                    sb.append(mc.getString("orgnumber"))
                            .append(" ");
                    continue;
                }
                // 如果是汇率组织，直接略过
                if ("true".equals(org.getString("isexchangerate")) && "entrystatus".equals(operationKey)) {
                    rateOrgNumberList.add(mc.getString("orgnumber"));
                    continue;
                }
                // An entry-period change needs the data period to be open (A). Example: datastatus
                // B with an entry change requested goes to sbr.
                if ("entrystatus".equals(operationKey)
                        && !"A".equals(mc.get("datastatus"))) {
                    sbr.append(mc.getString("orgnumber"))
                            .append(" ");
                    continue;
                }
            } else if ("entrystatus".equals(operationKey)) {
                // 如果以前没有该组织的参数，并且更改的是分录期间参数

                // 是汇率组织
                if ("true".equals(org.getString("isexchangerate"))) {
                    rateOrgNumberList.add(org.getString("number"));
                    continue;
                }

                if (!defaultInitPeriod) {
                    // 当前要打开分录期间，并初始化设置为data期间关闭，则弹出信息，要打开分录期间需要先打开数据期间
                    if (switchFlag) {
                        sbr.append(org.getString("number"))
                                .append(" ");
                    } else {
                        // 当前要关闭分录期间，并初始化设置为data期间关闭，则弹出信息，分录期间为未开启
                        sb.append(org.getString("number"))
                                .append(" ");
                    }
                    continue;
                }

            }
            // 当前组织没有对应的记录时，需要新建一个
            DynamicObject dyo = null;
            // In this branch mc is always null, so the org's own number becomes orgnumber.
            if (!mcMap.containsKey(org.getString("number"))) {
                dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                dyo.set("model", modelId);
                dyo.set("scenario", sceneId);
                dyo.set("year", yearId);
                dyo.set("period", periodId);
                dyo.set("orgnumber", mc == null ? org.getString("number") : mc.getString("orgnumber"));
            } else {
                // 如果中间表里有该组织，则直接修改已有记录
                dyo = mc;
            }
            // Recorded before saving, so the grid is updated for every org placed in the save or
            // update lists.
            orgNumbers.add(org.getString("number"));
            if (dyo != null) {
                //如果是数据期间开关操作，执行状态设置为开或关
                if ("datastatus".equals(operationKey)) {
                    // Changing the data period also sets the entry status the same way, except
                    // that any isexchangerate value other than "false" forces D. executeaction
                    // becomes A or B.
                    dyo.set("datastatus", switchFlag ? "A" : "B");
                    //不是汇率组织，联动分录期间
                    if ("false".equals(org.getString("isexchangerate"))) {
                        dyo.set("entrystatus", switchFlag ? "A" : "B");
                    } else {
                        // 汇率组织不适用分录期间管理
                        dyo.set("entrystatus", "D");
                    }
                    // 当前要执行操作状态为打开或关闭操作
                    dyo.set("executeaction", switchFlag ? "A" : "B");
                } else {
                    //执行状态设置为开或关
                    dyo.set("entrystatus", switchFlag ? "A" : "B");
                    //数据期间保持原状态，无记录时取初始化状态
                    dyo.set("datastatus", (mc == null) ? (defaultInitPeriod ? "A" : "C") :
                            mc.getString("datastatus"));
                    dyo.set("executeaction", switchFlag ? "C" : "D");
                }
                //更新日期
                dyo.set("optime", time);
                //更新人
                dyo.set("operator", RequestContext.getOrCreate().getUserId());
            }

            // Orgs that had a record are updated; orgs without one get a new record to save.
            if (mcMap.containsKey(org.getString("number"))) {
                dynamicUpdateList.add(dyo);
            } else {
                dynamicSaveList.add(dyo);
            }
        }// for all OrgTree nodes end

        // The message parts are added in the order blocked entry change, never opened, already in
        // the target state. Each builder only decides whether its part is included.
        StringBuilder notificationMessage = new StringBuilder();
        if (sbr.length() > 0) {
            String message1 = ResManager.loadKDString("组织的数据期间已经关闭，不能单独打开分录期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_12", "fi-bcm-formplugin");
            notificationMessage.append(message1);
        }
        if (sb.length() > 0) {
            String message1 = String.format(ResManager.loadKDString("组织的%s为未开启，不能直接关闭，如需关闭请先打开后再关闭。", "PeriodSettingPlugin_13", "fi-bcm-formplugin"), message);
            notificationMessage.append(message1);
        }
        if (sbf.length() > 0) {
            String message1;
            if (switchFlag) {
                message1 = String.format(ResManager.loadKDString("组织的%s已经打开，不需要再打开。", "PeriodSettingPlugin_14", "fi-bcm-formplugin"), message);
            } else {
                message1 = String.format(ResManager.loadKDString("组织的%s已经关闭，不需要再关闭。", "PeriodSettingPlugin_15", "fi-bcm-formplugin"), message);
            }
            notificationMessage.append(message1);
        }
        //保存组织的期间参数设置
        if (!dynamicSaveList.isEmpty()) {
            // The save and update run even when some orgs were skipped with messages, so the valid
            // changes are kept either way.
            SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
        }
        if (!dynamicUpdateList.isEmpty()) {
            SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
        }
        refreshView(orgNumbers);
        this.getView().updateView(treeentryentity);
        // 记录操作日志
        String opName = getOpName(this.getPageCache().get("operationKey"));
        try {
            PairList<String, String> logs = new PairList<>();
            // Each log line starts with the scenario, year and period numbers, followed by the org
            // number and the operation with a success status. Any error while logging is only
            // written to the error log, so the saved changes stand.
            String sceneNumber = MemberReader.findScenaMemberById(modelId, sceneId)
                    .getNumber();
            String fyNumber = MemberReader.findFyMemberById(modelId, yearId)
                    .getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelId, periodId)
                    .getNumber();
            String opDesPre = String.format("%s %s %s", sceneNumber, fyNumber, periodNumber);
            if (!dynamicSaveList.isEmpty()) {
                for (DynamicObject record : dynamicSaveList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }
            if (!dynamicUpdateList.isEmpty()) {
                for (DynamicObject record : dynamicUpdateList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }

            // 日志写入
            writeBatchLogs(logs, modelId);
        } catch (Exception e) {
            log.error("batch insert log error:", e);
        }
        // Priority of the notices: collected messages first, then the exchange-rate org list,
        // otherwise a success notice. The cached operation keys are removed on all three paths.
        if (notificationMessage.length() > 0) {
            this.getView().showTipNotification(notificationMessage.toString());
            // 添加消息异常提示，并将控制用的页面变量remove
            removeCacheKey();
            return;
        } else if (rateOrgNumberList.size() > 0) {
            String msg = String.format(ResManager.loadKDString("%1$s 汇率组织不适用分录期间管理。", "PeriodSettingPlugin_11", "fi-bcm-formplugin"), String.join(",", rateOrgNumberList));
            this.getView().showTipNotification(msg);
            removeCacheKey();
            return;
        }
        showOpResult(opName, ResultStatusEnum.SUCCESS);
        // 移除页面会话过程中的缓存值
        removeCacheKey();
    }

    /**
     * 移除关联数据的缓存值
     */
    private void removeCacheKey() {
        this.getPageCache().remove("operationKey");
        this.getPageCache().remove("selectButton_period");
        this.getPageCache().remove("switch_period");
    }

    /**
     * 根据组织选择的组织范围获得所有受影响的组织
     *
     * @param modelId   模型id
     * @param sceneId   情景id
     * @param yearId    年份id
     * @param periodId  期间 id
     * @param orgRange  组织范围（当前组织/直接下级组织/所有下级组织）
     * @return 返回受影响组织行树形数据
     */
    private DynamicObjectCollection dealOrgDataByRange(long modelId, long sceneId, long yearId, long periodId, int orgRange) {
        Set<Long> orgIdSet = new HashSet<>(16);
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        int[] selects = treeEntry.getSelectRows();
        for (int i : selects) {
            DynamicObject selectOrgDy = this.getModel().getEntryRowEntity(treeentryentity, i);
            long orgId = selectOrgDy.getLong("id");
            orgIdSet.add(orgId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode.getId() > 0) {
                if (orgRange == 2) { // 直接下级组织
                    orgIdSet.addAll(orgNode.getChildrenIds());
                } else if (orgRange == 3) { // 所有下级组织
                    orgIdSet.addAll(orgNode.getAllChildrenIds());
                }
            }
        }
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        DynamicObjectCollection orgList = PeriodSettingHelper.getOrgListByIds(modelId, orgIdSet);
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, fyNode.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        return orgList;
    }

    /**
     * 刷新页面数据
     * @param orgNumbers 组织集合
     */
    private void refreshView(Set<String> orgNumbers) {
        String key = this.getPageCache().get("selectButton_period");
        boolean swichFlag = Boolean.parseBoolean(this.getPageCache().get("switch_period"));
        int size = this.getModel().getEntryEntity(treeentryentity).size();
        int count = 0;
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(treeentryentity);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (orgNumbers.contains(dynamicObject.getString("number"))) {
                for (int i = 0; i < size; i++) {
                    if (dynamicObject.get("memberid").equals(this.getModel().getValue(
                            "memberid", i))) {
                        count = i;
                        if ("datastatus".equals(key)) {
                            getModel().setValue("datastatus", swichFlag ? "A" : "B", count);
                            // The entry status in the grid follows a data change only for rows
                            // whose isexchangerate is "false", matching the linked update in
                            // modifyStatus.
                            if ("false".equals(dynamicObject.getString("isexchangerate"))) {
                                this.getModel().setValue(
                                        "entrystatus",
                                        swichFlag ? "A" : "B", count);
                            }
                            this.getModel().setValue(
                                    "executeaction",
                                    swichFlag ? "A" : "B", count);
                        } else {
                            this.getModel().setValue("entrystatus", swichFlag ? "A" : "B", count);
                            this.getModel().setValue(
                                    "executeaction",
                                    swichFlag ? "C" : "D", count);
                        }
                        this.getModel().setValue(
                                "operator",
                                RequestContext.getOrCreate().getUserId(), count);
                        this.getModel().setValue("optime", TimeServiceHelper.now(), count);
                    }
                }
            }
        }
    }

    /**
     * Checks whether any selected row is non-leaf (isleaf "false"). The operation is cached before
     * branching because both the dialog callback and modifyStatus read it. Non-leaf selections
     * open the modal range dialog. Leaf-only selections are loaded by id and passed straight to
     * modifyStatus, without the merge-structure filter that the range path applies.
     */
    private void refreshView(TreeEntryGrid treeEntryGrid, String key, boolean flag, String operationKey) {
        int[] selectRows = treeEntryGrid.getSelectRows();
        // 判断选择的是否存在非末级组织
        boolean existUnitOrg = false;
        for (int i : selectRows) {
            if (this.getModel().getEntryRowEntity(treeentryentity, i).get("isleaf")
                    .equals("false")) {
                existUnitOrg = true;
                break;
            }
        }

        this.getPageCache().put("selectButton_period", key);
        this.getPageCache().put("switch_period", Boolean.toString(flag));
        this.getPageCache().put("operationKey", operationKey);
        if (existUnitOrg) {
            // 提供操作组织范围选择，数据弹窗
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_rangeconfirm");
            // The dialog is told the selection is only the "Entity" root when exactly one row is
            // selected and its number is "Entity".
            if (selectRows.length == 1 && "Entity".equals(this.getModel().getEntryRowEntity(treeentryentity, selectRows[0]).get("number"))) {
                param.setCustomParam("isOnlyEntity", "true");
            }
            param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin"));
            param.setCloseCallBack(new CloseCallBack(this, "bcm_rangeconfirm"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(param); // 显示弹出模态对话框
        } else {
            // 所选均为末级组织，直接开、关期间
            DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }
            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");
            Set<Long> orgIdSet = new HashSet<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject selectOrgDy = this.getModel().getEntryRowEntity(treeentryentity, i);
                long orgId = selectOrgDy.getLong("id");
                orgIdSet.add(orgId);
            }
            DynamicObjectCollection orgList = PeriodSettingHelper.getOrgListByIds(modelId, orgIdSet);
            modifyStatus(modelId, sceneId, yearId, periodId, key, flag, orgList);
        }
    }

    // 根据操作码，获取写入日志的操作名称
    private String getOpName(String operationKey) {
        String opName = "";
        switch (operationKey) {
            case "opendataperiod":
                opName = OpItemEnum.OPEN_PERIOD.getName();
                break;
            case "closedataperiod":
                opName = OpItemEnum.CLOSE_PERIOD.getName();
                break;
            case "openadjustperiod":
                opName = OpItemEnum.OPEN_ADJUSTPERIOD.getName();
                break;
            case "closeadjustperiod":
                opName = OpItemEnum.CLOSE_ADJUSTPERIOD.getName();
                break;
            default:
                break;
        }
        return opName;
    }

    /**
     * 操作完成后，提示执行结果状态
     *
     * @param opName     操作项名称
     * @param statusEnum 执行结果状态
     */
    private void showOpResult(String opName, ResultStatusEnum statusEnum) {
        if (statusEnum == ResultStatusEnum.SUCCESS) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "PeriodSettingPlugin_25", "fi-bcm-formplugin"), opName));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败。", "PeriodSettingPlugin_26", "fi-bcm-formplugin"), opName));
        }
    }
}
