/*
 * Shows a chapter-category tree for the current model and handles adding, editing, deleting and
 * reordering its nodes, with a bill list of chapters beside it. initTree queries the catalog rows
 * sorted by sequence and drops rows the user has no permission on. It saves the remaining rows as
 * a flat JSON list under "treelist" in the page cache and builds the tree from them, with the row
 * whose parent is "0" as the root. The page cache holds the state the handlers share:
 * "focusnodeid", "parent", "headnodeid", "treelist" and the cached read-only ids. A node counts as
 * read-only when it, or any ancestor reached through the cached parentid links, is in the
 * read-only id list. Button clicks check that state before opening the edit form, swapping
 * sequences or asking to confirm a delete.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Several hook methods here return empty strings or null. The entity names, catalog type filter
 * and page form number used by the queries and forms all come from those hooks.
 */
public class AbstractChapterTreePlugin extends AbstractBaseDMListPlugin {
    // 目录树控件标识
    protected static final String MODULE_CATALOG = "catalog_tree";
    // 模型字段
    protected static final String MODEL = "model";
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    protected static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    // 缓存树节点的权限类型，包括只读，空节点
    protected static final String TREENODEPERM = "treenodeperm";
    protected static final String FIDMMODEL = "fidmmodel";
    // 只读节点id
    protected static final String READONLY = "readOnlyList";

    // 只读节点需要控制的按钮
    protected Set<String> noControlButtons = new HashSet<>(
            Arrays.asList("btn_addnew", "btn_modify", "btn_delete", "btn_up", "btn_down"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // refrushTree clears the tree before initTree runs, so the same entry point also rebuilds
        // after edits.
        refrushTree();
    }

    /**
     * Used both as the action id of the edit form's close callback and as the entity name for the
     * no-permission lookup in initTree.
     */
    public String getPageFormNumber() {
        return "";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are registered after the base initialization, so the tree control already
        // exists when it is fetched by key.
        addListeners();
    }

    @Override
    public String getModelSign() {
        return MODEL;
    }

    protected void addListeners() {
        // These are the same five keys listed in noControlButtons, so every button registered here
        // is blocked on read-only nodes.
        this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");
        TreeView tview = this.getControl(MODULE_CATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The parent id cached here is what newCatalog later sends as the parent parameter
                // when editing a node.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                getPageCache().put("parent", evt.getParentNodeId().toString());
                // The permission is cached before refreshBillList runs, so a subclass's refresh
                // can read TREENODEPERM for the newly clicked node.
                cacheTreeNodePerm(evt.getNodeId().toString());
                refreshBillList();
            }
        });
    }

    /**
     * An empty id stores "noperm" instead of running the read-only check, which needs a node
     * present in the cached tree list.
     */
    protected void cacheTreeNodePerm(String treeNodeId) {
        if (!StringUtil.isEmptyString(treeNodeId)) {
            boolean isNodeOnlyRead = isNodeReadOnly(treeNodeId);
            getPageCache().put(TREENODEPERM, String.valueOf(isNodeOnlyRead));
        } else {
            getPageCache().put(TREENODEPERM, "noperm");
        }
    }

    // 判断树节点权限是否只读
    protected boolean isNodeReadOnly(String nodeId) {
        // Relies on initTree having already stored "treelist". The map matching nodeId is copied
        // so that its parentid can start the ancestor walk below.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("treelist"), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String, String> node = new HashMap<>(4);
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (next.get("id").equals(nodeId)) {
                parentNodeId = next.get("parentid");
                node.putAll(next);
                break;
            }
        }
        // Worked example: with read-only ids [5], node 5 returns true directly; node 7 whose
        // parentid is "5" returns true through hasOnlyReadParentNode; node 8 under an unrestricted
        // parent returns false.
        List<Long> readOnlyIds = new ArrayList<>(16);
        // The read-only ids are computed once and stored as JSON under READONLY. Later checks
        // reuse that list, and this class never removes it.
        if (getPageCache().get(READONLY) == null) {
            readOnlyIds
                    .addAll(getReadOnlyCataLogIds(getCatalogEntryEntity(), this.getModelId(), String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            // Ids read back from the JSON text may be Integers; they are turned back into Longs.
            ((List<Object>) SerializationUtils.fromJsonString(getPageCache().get(READONLY), List.class))
                    .forEach(id -> readOnlyIds.add(LongUtil.toLong(id)));
        }
        // 只读，不允许新增，修改，删除节点
        if (readOnlyIds.contains(LongUtil.toLong(nodeId))) {
            return true;
        }
        // 上级节点是只读，则不允许新增，修改，删除节点
        if (hasOnlyReadParentNode(treeList, node, readOnlyIds)) {
            return true;
        }
        return false;
    }

    // 任一节点只读即视为只读
    protected boolean isNodeReadOnly(Set<String> nodeIds) {
        // Applies the same read-only and ancestor rules as the single-id overload, but to a set of
        // node ids.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("treelist"), List.class);
        List<Long> readOnlyIds = new ArrayList<>(16);
        if (getPageCache().get(READONLY) == null) {
            readOnlyIds
                    .addAll(getReadOnlyCataLogIds(getCatalogEntryEntity(), this.getModelId(), String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll((Collection<? extends Long>) SerializationUtils
                    .fromJsonString(getPageCache().get(READONLY), List.class));
        }
        // Walks the cached list and returns true at the first listed node that is read-only or has
        // a read-only ancestor. Ids not found in the tree list are ignored, so a set with no known
        // ids gives false.
        Iterator<Map<String, String>> iterator = treeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (nodeIds.contains(next.get("id"))) {
                // 只读，不允许新增，修改，删除节点
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                }
                // 上级节点是只读，则不允许新增，修改，删除节点
                if (hasOnlyReadParentNode(treeList, next, readOnlyIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 获取只读权限的目录id
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
        // The permission map entry under key "2" is taken as the read-only catalog ids.
        // getNoPermIds takes the no-permission ids from key "1" of the same map.
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(
                PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).get("2"));
        return readOnlyPerms;
    }

    // 判断上级节点是否只读,递归
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyIds) {
        // Each call climbs one level by finding the row whose id equals the node's parentid.
        // Example: for chain 9 → 7 → 5 → root (parent "0") with read-only ids [5], node 9 checks 7
        // (not read-only), recurses with 7, then finds 5 and returns true. The root's parent "0"
        // matches no row, so the climb ends with false.
        for (Map<String, String> next : treeList) {
            if (node.get("parentid").equals(next.get("id"))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                } else {
                    return hasOnlyReadParentNode(treeList, next, readOnlyIds);
                }
            }
        }
        return false;
    }

    /**
     * These keys are toolbar items, separate from the btn_ tree buttons that noControlButtons
     * guards.
     */
    protected void controlButtonEnable(Boolean status) {
        this.getView().setEnable(status, new String[]{"bar_delete", "bar_enable", "bar_disable"});
    }

    // 刷新树节点下的数据
    protected void refreshBillList() {

    }

    /**
     * Returning null here puts a null entry into the filter array that initTree builds.
     */
    protected QFilter getCatalogTypeQFilter() {
        return null;
    }

    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        return null;
    }

    // 查询目录的字段
    protected String getSelectFields() {
        // initTree reads id, number, name and parent from these fields, so an override must keep
        // them.
        return "id,name,number,parent,catalogtype";
    }

    protected void initTree() {
        TreeNode catalog = new TreeNode();
        // The previous focus is read before the cache entry is removed below, so it can be
        // restored after the rebuild.
        String nodeId = getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();
        // The permission cache is keyed by getDiscModelId, while the row query below filters by
        // getModelId.
        String modelID = getDiscModelId().toString();
        String entityName = getCatalogEntryEntity();
        String selectFields = getSelectFields();
        QFilter[] filters = null;
        QFilter fmodelid = new QFilter(MODEL, "=", Long.valueOf(this.getModelId()));
        // 按目录类型过滤
        QFilter ftype = getCatalogTypeQFilter();
        filters = new QFilter[]{fmodelid, ftype};
        // Rows arrive sorted by sequence, which is also the field the up and down moves swap.
        String orderBys = "sequence";
        String headid = "";
        String headName = "";
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        // The permission cache must be filled first, because the non-FIDM branch of getNoPermIds
        // reads the no-permission ids from the page cache.
        PermClassCache.cachePermission(this.getPageCache(), entityName, modelID);
        List<Long> noPerms = getNoPermIds(getPageFormNumber(), this.getModelId(), RequestContext.get().getUserId());
        List<Map<String, String>> treeList = new ArrayList<>(16);
        // With the old value removed, focusnodeid ends up set only if a root row is found below.
        getPageCache().remove("focusnodeid");
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                // Rows without permission are left out of both the tree and the cached tree list,
                // so the read-only checks never see them.
                if (noPerms.contains(task.getLong("id"))) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", (task.get("id")).toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", (task.get("parent")).toString());
                treeList.add(memberMap);
                // The row with parent "0" is the root. Its text comes from getRootName rather than
                // its stored name, and its id becomes the focus and "headnodeid". If several rows
                // have parent "0", the last one wins.
                if ("0".equals((task.get("parent")).toString())) {
                    headid = (task.get("id")).toString();
                    headName = getRootName();
                    catalog.setId(headid);
                    getPageCache().put("focusnodeid", headid);
                    getPageCache().put("headnodeid", headid);
                }
            }
        } else {
            // With no rows for the model, a root row is fetched or created, and the tree holds
            // only that node.
            DynamicObject task = DesignChapterHelper.getAndCreateChapterCatalogRoot(this.getModelId());
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", (task.get("id")).toString());
            memberMap.put("number", (String) task.get("number"));
            memberMap.put("name", getRootName());
            memberMap.put("parentid", (task.get("parent")).toString());
            treeList.add(memberMap);
            if ("0".equals((task.get("parent")).toString())) {
                headid = (task.get("id")).toString();
                headName = getRootName();
                catalog.setId(headid);
                getPageCache().put("focusnodeid", headid);
                getPageCache().put("headnodeid", headid);
            }
        }
        // The root has an empty parent id. Every other node hangs under it by the parentid values
        // in treeList.
        catalog.setParentid("");
        catalog.setText(headName);
        // The list is cached even when no root was found, so the read-only checks still have data.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(catalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(catalog);
        // If every row was filtered out, including the root, no id was ever set, and the tree
        // control is left empty.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }
        TreeView tree = this.getControl(MODULE_CATALOG);
        tree.addNode(catalog);
        // 聚焦节点
        TreeNode fo = findFocusNodeById(nodeId, catalog);
        // If the previous node no longer exists, focus falls back to the root, whose id is already
        // cached as focusnodeid.
        if (fo == null) {
            fo = catalog;
        } else {
            // 恢复上一次聚焦的节点
            getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    /**
     * The FIDM path reads the disclosure permission map directly, while the other path uses what
     * PermClassCache stored in the page cache for the "no permission" data type. The user id
     * string is converted to a Long for the map lookup.
     */
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(
                    PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId())
                    .get("1"));
        } else {
            noPerms.addAll(PermClassCache.getPermissionMap(this.getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        return noPerms;
    }

    /**
     * Localized root text used instead of the root row's stored name, both when building the tree
     * and when creating a root.
     */
    protected String getRootName() {
        return ResManager.loadKDString("章节分类", "ChapterRepoChapterCategory_0", FI_BCM_FORM_PLUGIN, new Object[0]);
    }

    /**
     * Depth-first search that returns the first node whose id matches. An empty id or a null tree
     * yields null.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        } else if (id.equals(tree.getId())) {
            return tree;
        } else {
            if (tree.getChildren() != null) {
                for (TreeNode c : tree.getChildren()) {
                    TreeNode fc = findFocusNodeById(id, c);
                    if (fc != null) {
                        return fc;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Adds every descendant of nodeid to allnodelist depth-first, but not nodeid itself. Example:
     * root 1 with children 2 and 3, and 4 under 2, gives [2, 4, 3] for nodeid "1".
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // 必要的校验(如果校验没通过，会弹出相应的信息)
        if (!validator()) {
            // When validation fails it has already shown its own message, so the handler just
            // stops.
            return;
        }
        // Uses the cached focus, which is set by a tree click, by initTree and by closedCallBack,
        // rather than the tree control's selection.
        String nodeId = getPageCache().get("focusnodeid");
        if (StringUtil.isEmptyString(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中章节分类树节点后再操作。","AbstractModuleTreePlugin_11", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        // The permission is worked out for the focused node here, as focus can move without a
        // click (page open, tree rebuild). Only buttons in noControlButtons are blocked on
        // read-only nodes.
        boolean isNodeOnlyRead = isNodeReadOnly(nodeId);
        // Keys are lowercased with a fixed locale, so a mixed-case control key still matches the
        // lowercase names in noControlButtons and in the switch.
        if (noControlButtons.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && isNodeOnlyRead) {
            this.getView().showTipNotification(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。","AbstractModuleTreePlugin_12", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew":
                newCatalog(nodeId, true);
                break;
            case "btn_delete":
                // The root is recognized by the "headnodeid" stored in initTree.
                if (nodeId.equals(getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。","AbstractModuleTreePlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]));
                    return;
                }
                // Deletion itself runs in confirmCallBack. The callback id given here must match
                // the one checked there.
                this.getView().showConfirm(ResManager.loadKDString(
                        "被删章节分类下的组件将会被移动到其直接上级章节分类上，是否继续删除？",
                        "AbstractModuleTreePlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deletecatalog_comfirm", this));
                break;
            case "btn_modify":
                newCatalog(nodeId, false);
                break;
            case "btn_up":
            case "btn_down":
                // Up and down act on the tree's selected node, not on the cached focusnodeid.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            default:
                break;
        }
    }

    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl(MODULE_CATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个章节分类。","AbstractModuleTreePlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        // When several nodes are selected, only the last selected one is moved.
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        if ("btn_up".equals(key)) {
            // Sequences of the node's siblings are normalized first, so that zero values are
            // renumbered before the swap reads them.
            checkCatalogSeq(selectedNodeId);
            moveCatalogUp(selectedNodeId, getCatalogEntryEntity());
        } else if ("btn_down".equals(key)) {
            checkCatalogSeq(selectedNodeId);
            moveCatalogDown(selectedNodeId, getCatalogEntryEntity());
        }
    }

    // 给子节点设置序列号
    protected void checkCatalogSeq(String selectNodeId) {
        // Example: for a node whose parent is 10, every child of 10 is checked, and they are
        // renumbered only if one of them has sequence 0.
        String parentId = queryParentId(selectNodeId, getCatalogEntryEntity());
        dealChildSeq(parentId);
    }

    // 替换相邻序列号
    protected void moveCatalogUp(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // getDSeq returns 1 when the row is not found, so a missing row is reported as already
        // top-most. A sequence of 1 is treated as the top without checking siblings.
        int seq = getDSeq(Long.parseLong(id), formId);
        if (seq == 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该章节分类已是当前父节点的最顶层，不能上移。","AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        // The query picks the nearest sibling above: same parent, same catalog type, smaller
        // sequence, sorted descending and limited to one row. Example: siblings at 1, 2 and 4;
        // moving the node at 4 picks the one at 2, then the moved node becomes 2 and the other
        // becomes 4.
        QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter catalogtype = new QFilter("catalogtype", "=", AppCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType());
        QFilter[] filters = {qf1, filter, catalogtype};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters,"sequence desc", 1);
        // A sequence of 0 skips the swap without any message.
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该章节分类已是当前父节点的最顶层，不能上移。","AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
                return;
            }
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            // Both rows are saved in one call, so the two sequences change together.
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            ((TreeView) this.getControl(MODULE_CATALOG)).deleteAllNodes();
            // The tree is rebuilt from the saved order and focus moves to the moved node. The
            // TreeNode only carries ids and text, to tell the control which node to focus.
            initTree();
            TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
            ((TreeView) this.getControl(MODULE_CATALOG)).focusNode(node);
        }
    }

    /**
     * Returns "" unless exactly one row matches the id.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = {new QFilter("id", "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return "";
    }

    /**
     * Children are read in longnumber order. If any child has sequence 0, every loaded child gets
     * its position plus one. Example: sequences [0, 0, 3] become 1, 2, 3. With no zero present
     * nothing is saved, so duplicate sequences stay as they are.
     */
    protected void dealChildSeq(String parentId) {
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = {parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntryEntity(), "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList<>(16);
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            if (map.values().contains(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getCatalogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load(arrayList.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    /**
     * Falls back to 1 when the id does not match exactly one row.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = {new QFilter("id", "=", Long.valueOf(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence", filters,"sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        }
        return 1;
    }

    /**
     * Mirrors moveCatalogUp, with some differences. There is no early check for the last position,
     * and the sibling query filters by parent only, not by catalog type. It picks the nearest
     * larger sequence, sorted ascending and limited to one row.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(Long.parseLong(id), formId);
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = {qf1, filter};
        // Example: siblings at 1, 3 and 5; moving the node at 3 picks the one at 5, and they swap
        // to 5 and 3.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, "sequence asc", 1);
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该章节分类已是当前父节点的最底层，不能下移。","AbstractModuleTreePlugin_5", FI_BCM_FORM_PLUGIN, new Object[0])
                );
                return;
            }
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            ((TreeView) this.getControl(MODULE_CATALOG)).deleteAllNodes();
            initTree();
            TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
            ((TreeView) this.getControl(MODULE_CATALOG)).focusNode(node);
        }
    }

    /**
     * Both branches open the catalog entity's form modally. The close callback's action id is
     * getPageFormNumber, so closedCallBack handles it only when that matches a case there. A
     * non-numeric node id makes Long.parseLong throw before any form opens.
     */
    protected void newCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, getPageFormNumber());
        if (isAddNew) {
            // Adding passes the focused node as the new row's parent and primary key 0, so
            // showForm opens an empty record.
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("catcalogType", getCatalogType());
            params.put("type", "add");
            this.showForm(getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal, 0L);
        } else {
            long id = Long.parseLong(nodeId);
            params.put("catcalogType", getCatalogType());
            // Editing takes the parent from the "parent" cache entry, which only a tree click or
            // closedCallBack sets. If focus came from initTree, this entry may be absent.
            params.put("parent", getPageCache().get("parent"));
            params.put("type", "edit");
            this.showForm(getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * A primary key of 0 opens a new record. Any other value loads that record in EDIT status.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Because "entity" is always added here, params is never empty at the size check, and the
        // custom params are always set.
        params.put("entity", getCatalogEntryEntity());
        param.setCaption(ResManager.loadKDString("章节分类", "AbstractModuleTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]));
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        // Returns null when nothing is selected, showing the tip only if a message was given.
        // Otherwise it loads the full objects for the selected primary keys of the "billlistap"
        // list.
        BillList billList = this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        } else {
            return BusinessDataServiceHelper.load(
                    billList.getSelectedRows().getPrimaryKeyValues(),
                    billList.getEntityType());
        }
    }

    protected DynamicObject[] getSelectedTempDynaObjs() {
        return getSelectedTempDynaObjs(null);
    }

    /**
     * Focus is restored by initTree from the cached focusnodeid, if that node still exists.
     */
    public void refrushTree() {
        TreeView Tree = this.getControl(MODULE_CATALOG);
        Tree.deleteAllNodes();
        initTree();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // The model id from the page cache selects which template model cache entries are removed
        // after the chapters move.
        String modelId = (this.getPageCache().get("KEY_MODEL_ID"));
        String callBackId = mbce.getCallBackId();
        // Only a Yes on the delete confirmation does anything. Other callback ids and results fall
        // through.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // Moving the chapters and deleting the catalog rows run together in a new transaction.
            PlatUtil.executeWithTXNew((tx) -> {
                TreeView tree = this.getControl(MODULE_CATALOG);
                // The node to delete comes from the tree control's focus state, not from the
                // cached focusnodeid.
                Map<String, Object> map = tree.getTreeState().getFocusNode();
                String nodeId = (String) map.get("id");
                String parentId = (String) map.get("parentid");
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);
                // The deleted set is the node plus all its descendants. Example: deleting node 2,
                // with child 4, under root 1 gives [4, 2].
                queryAllChildNodeList(nodeId, treeList, list);
                list.add(nodeId);
                // 更新章节归属关系
                DynamicObject[] oo = (DynamicObject[]) queryTemplateByCatalogIds(LongUtil.toLongList(list));
                // Every chapter whose group is in the deleted set is moved to the deleted node's
                // direct parent. In the example, chapters in groups 2 and 4 move to group 1.
                List<Long> idList = new ArrayList<>(oo.length);
                for (DynamicObject dd : oo) {
                    dd.set("group", parentId);
                    idList.add(dd.getLong("id"));
                }
                SaveServiceHelper.save(oo);
                // Cached template models for the moved chapters are dropped, so later reads see
                // the new group.
                TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, idList.toArray());
                // 删除章节分类
                List<Long> ids = list.stream().map(a -> Long.parseLong(a)).collect(Collectors.toList());
                QFilter qfilter = new QFilter("id", "in", ids);
                BusinessDataServiceHelper.load(getCatalogEntryEntity(), "id,number,name",new QFilter[]{qfilter});
                // Catalog rows are deleted only after their chapters have been moved to the
                // parent.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getCatalogEntryEntity()), list.toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","AbstractModuleTreePlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]));
            });
            // The tree and bill list are refreshed after the transaction block, so they show the
            // saved state.
            refrushTree();
            refreshBillList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The close callback from newCatalog uses getPageFormNumber as its action id, so it
        // reaches this branch only when that value is "fidm_modulerepository".
        switch (actionId) {
            case "fidm_modulerepository":
                // The return data is expected to be a list of catalog ids. A null or empty list
                // leaves the tree as it is.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null
                        : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids != null && ids.size() > 0) {
                    refrushTree();
                    // After the rebuild, the first returned id is looked up in the fresh tree
                    // list. If found, it is focused and its id and parent are cached, as a tree
                    // click would do.
                    String nodeid = ids.get(0).toString();
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                            .fromJsonString(getPageCache().get("treelist"), List.class);
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                            ((TreeView) this.getControl(MODULE_CATALOG)).focusNode(node);
                            getPageCache().put("focusnodeid", nodeid);
                            getPageCache().put("parent", m.get("parentid"));
                        }
                    }
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * First collects the ids of chapters whose group is in pks. It then loads the full objects so
     * their group can be changed and saved.
     */
    private Object[] queryTemplateByCatalogIds(List<Long> pks) {
        QFilter filter1 = new QFilter("group", "in", pks);
        DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>(dcs.size());
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(),EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }

    /**
     * Chapter entity whose "group" field links each chapter to a catalog node.
     */
    protected String getEntryEntity() {
        return "fidm_chapter";
    }

    protected String getCatalogType() {
        return "";

    }

    protected String getCatalogEntryEntity() {
        return "";
    }

    /**
     * Prefers the model id stored in the page cache under KEY_MODEL_ID and falls back to the base
     * class when that entry is empty.
     */
    @Override
    public long getModelId() {
        if (StringUtils.isNotEmpty(getPageCache().get("KEY_MODEL_ID"))) {
            return LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        }
        return super.getModelId();
    }

}
