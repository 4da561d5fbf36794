package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;

/**
 * 维度管理
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    // 存在缓存中的树菜单key
    protected static String dimensionCacheKey = "select";

    protected static String memberformCacheKey = "memberformCache";

    /**
     * 剪切时查询的成员字段
     *
     * @return
     */
    private String getCutSelectProties() {
        return "number,isleaf,parent,longnumber,level,dseq,id,modifytime,modifier,member.id";
    }

    /**
     * 检查维度成员是否有多维数据
     *
     * @param memberNums
     * @param dimensionNum
     * @return true：存在数据，false：不存在数据
     */
    public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
        String modelNum = dynamicObject.getString("number");
        return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
    }

    /**
     * 同步维度成员
     */
    private void sychDimMember() {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(formShow);
    }

    // 组织关系视图
    private void dimensionOrgView() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除科目存储结构
     *
     * @param pks
     */
    private void deleteAccountpart(Object[] pks) {
        // A null or empty key array means nothing to delete, and the method also does nothing
        // unless the cached member form is the account tree.
        if (pks == null || pks.length <= 0) {
            return;
        }
        String menberentityid = this.getPageCache().get(memberformCacheKey);
        if ("bcm_accountmembertree".equals(menberentityid)) {
            DynamicObjectType dtType = (DynamicObjectType) BusinessDataServiceHelper.newDynamicObject(menberentityid).getDataEntityType();
            Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
            DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
            // Only accounts whose storage type is STORAGE have a structure record, so only their
            // accountpart ids are deleted; other account types are left untouched.
            pks = Arrays.asList(records).stream().filter(x -> (StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype")))//获取存储类型的科目
            ).map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
        }
    }

    /**
     * 不允许在个体组织为控股组织成员下建立组织层次关系。
     *
     * @param dimensionID
     */
    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
        String dimensionNum = dimension.getString("number");
        // The rule applies only to the entity dimension. A member already named as the controlling
        // organization of another member in this model cannot get children, so a query hit throws
        // a business exception.
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(selectMemberId), "bcm_entitymembertree");
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", this.getModelId());
            qfBuilder.add("ctrlorg", "=", member.getLong("id"));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null) {
                throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "DimensionDisplayList_158", "fi-bcm-formplugin",
                        new Object[]{}));
            }
        }
    }

    /**
     * TreeView 展示 一级组织管理视图
     */
    protected void buildCslTree() {
        TreeView treeView = this.getControl("cslschemetree");
        long modelId = this.getModelId();
        // Model id 0 means no model is selected, so the tree is not built.
        if (modelId == 0) {
            return;
        }
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
            IPageCache pageCache = this.getPageCache();
            String schemeId = pageCache.get("csltreenodeclick");
            pageCache.put("cache_root", root.getId());
            if (StringUtils.isEmpty(schemeId)) {
                schemeId = (String) this.getFormCustomParam("cslschemeId");
            }

            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);

            // With no remembered or passed-in scheme, the first enabled node of type 1 (an
            // organization view rather than a category) is focused and remembered. If none exists,
            // the root is used.
            if (schemeId == null) {
                for (TreeNode tn : nodeList) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()),
                            "bcm_cslscheme");
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            // Firing the node click makes the member grid load for the chosen node, the same as a
            // user click.
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemaddscheme"});
        } catch (KDBizException ex) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddscheme"});
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 组织视图分类新增
     */
    private void addCslSchemeGroup() {
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }

        //a.获取页面上挂载的树形控件对象
        TreeView treeView = getControl("cslschemetree");

        //b.获取当前的树节点id
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
        // Node type 1 is an organization view, which cannot hold categories; only category nodes
        // can have new categories added under them.
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //c.组件设置对象，设置目标动态表单
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal); // 弹出方式
        parameter.setFormId("bcm_cslscheme"); // 组织视图

        /*
         * d.设定父节点，设置页面交互监听
         */
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", this.getModelId());
        // The "btnaddgroup" callback id lets the close handler tell that a category was added.
        parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
        getView().showForm(parameter);
    }

    /**
     * 组织视图分类修改
     */
    private void editCslSchemeGroup() {
        TreeView treeView = getControl("cslschemetree");
        //获取当前的树节点id
        String focusNodeId = treeView.getTreeState().getFocusNodeId();

        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类", "DimensionDisplayList_162",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 如果组织视图被其他人删除了，需要给出提示
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(focusNodeId))});
        if (dy == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);

        // Node type "0" marks a category, which gets the category caption; views keep the form's
        // default caption.
        if ("0".equals(dy.getString("nodetype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207",
                    "fi-bcm-formplugin", new Object[0]));
        }
        getView().showForm(baseShowParameter);
    }

    /**
     * 组织视图点击之后刷新页面
     *
     * @param cslTree
     */
    private void cslTreeNodeClick(TreeView cslTree) {
        // Member search caches are dropped on every view switch, since search results from the
        // previous view no longer match the new member set.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");

        // The entry rows are cleared first so that a click which returns no members leaves an
        // empty grid rather than the previous view's rows.
        getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();
        //需要去赋对应的成员
        if (state.getFocusNode() != null) {
            TreeView dimTree = (TreeView) this.getView().getControl("treeviewap");
            String dimensionID = this.getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", "=", modelId);
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));

            // 根节点取所有启用的组织视图id，非根节点取该节点的组织视图id
            List<Long> cslschemeIds = null;
            // A focus node whose parent id is empty or "0" is treated as the root: it shows levels
            // 1 and 2 across every enabled scheme the user may see. Any other node shows levels 2
            // and 3 of its own scheme only.
            if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString())
                    || "0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", "in", Arrays.asList(1, 2));
                QFilter qFilter = new QFilter("model", "=",
                        LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                qFilter.and("isenable", "=", "1");
                DynamicObjectCollection dyc = QueryServiceHelper
                        .query("bcm_cslscheme", "id", qFilter.toArray());
                CslSchemeServiceHelper.filterByPerm(dyc,
                        LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // Members that belong to no organization view carry scheme id 0, so 0 is added to
                // keep them in the root listing. The list returned by Collectors.toList is mutable
                // here, which the add relies on.
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", "in", cslschemeIds);
            } else {
                memberFilters.add("level", "in", Arrays.asList(2, 3));
                memberFilters.add("cslscheme", "=",
                        ConvertUtil.convertStrToLong(state.getFocusNodeId()));
                cslschemeIds = Collections.singletonList(
                        ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            }

            // The invalidated cache key ends in an empty scheme part when several scheme ids were
            // collected (the root case, which always adds 0L), and in the single scheme id
            // otherwise; for model 12, dimension 34 and scheme 56 the key is "<formId>_12_34_56".
            String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(
                    this.getView().getFormShowParameter().getFormId() + "_" + modelId + "_"
                            + dimensionID + "_" + cslId);

            // 刷新分录树，缓存当前选中的左侧视图树节点
            this.getPageCache().put("csltreenodeclick", state.getFocusNodeId());
            String selectMemberFields = this.getSelectMemberFields(menberentity);
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity,
                    selectMemberFields, memberFilters.toArray(), "dseq");
            // Must run before the tree is built so the RateEntity member ends up as the last row.
            setRateEntityLast(members);
            // Lazy fetch used by the tree builder to load further members by id with the same
            // field list, so nodes added later match the rows loaded here.
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(menberentity, selectMemberFields,
                        filters, null).toArray(new DynamicObject[0]);
            };
            // With no members, the edit buttons are disabled and the method returns before the
            // final updateView, so the just-cleared entry grid is not refreshed.
            if (members.size() == 0) {
                this.getView().setEnable(Boolean.valueOf(false),
                        new String[]{"baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm"});
                return;
            } else {
                this.getView().setEnable(Boolean.valueOf(true),
                        new String[]{"baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm"});
            }
            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> properties = getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = getControl("treeentryentity");
            String keepTree = this.getPageCache().get("keepTree");
            Long parentId = 0L;
            String id = state.getFocusNode().get("parentid").toString();
            if (!StringUtils.isEmpty(id) && !"0".equals(id)) {
                // Under a non-root node the tree is rooted at the parent of the first level-2
                // member. If no level-2 member exists the parent resolves to 0, the data is logged
                // as broken and the grid stays empty.
                Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
                parentId = first.orElse(0L);
                if (0L == parentId) {
                    DimensionDisplayList.log.error(members.toString());
                    this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin",
                            new Object[]{}));
                    return;
                }
            }
            updateMember(menberentity, memberFilters.toArray(), selectMemberFields);
            TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
            DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
            // All view-specific columns are hidden first, then only those of the entity member
            // list are shown again, so columns from another dimension do not linger.
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());
            // Expanded node ids are kept only when the "keepTree" flag is "true"; otherwise the
            // saved expansion is reset for the new tree.
            if (!"true".equals(keepTree)) {
                this.getPageCache().put("expendIds", null);
            }
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", Boolean.valueOf(false));
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
            treeEntry.selectRows(0);
        }
        this.getView().updateView("treeentryentity");
    }

    /**
     * 新组织视图上的新增方法
     */
    private void addScheme() {
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject scheme = focusNodeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId),
                "bcm_cslscheme",
                "nodetype");
        // A missing or view-type focus node is dropped as parent, so the new scheme is created at
        // top level rather than under another view.
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin",
                new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", this.getModelId());
        parameter.setCustomParam("isScheme", true);
        // Shares the "btneditgroup" callback with editing, so the close handling for both is the
        // same.
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        getView().showForm(parameter);

    }

    /**
     * 科目账表视图
     */
    private void dimensionAccView() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // rateentity成员要放在最后
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

}
