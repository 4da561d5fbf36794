/*
 * Builds and manages a folder (catalog) tree beside a list page, filling it from catalog rows of
 * the current model filtered by catalog type and by the user's permissions. initTree stores the
 * flat node list as JSON in the page cache, and the permission checks, delete and focus restore
 * all read that list back. Tree clicks record the focused node and its parent in the cache and
 * then call refreshBillList. Toolbar clicks add, edit, delete or reorder folders, blocked on
 * read-only folders. Subclasses supply the catalog entity, catalog type and type filter through
 * protected hooks whose defaults here are empty or null.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.fi.bcm.spread.common.util.StringUtil;

public class AbstractAnalysisTreePlugin extends AbstractBaseDMListPlugin {
    /**
     * Key of the TreeView control that shows the folder tree.
     */
    protected static final String FAR_ANALYSIS_CATALOG = "catalog";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String PARENT = "parent";
    /**
     * Key in each tree-list entry that holds the parent folder id as a string; the root row holds
     * "0".
     */
    private static final String PARENTID = "parentid";
    private static final String SEQUENCE = "sequence";
    /**
     * Page-cache key for the JSON list of folder maps that initTree writes; each map has only
     * string keys and values.
     */
    private static final String TREE_LIST = "treelist";
    /**
     * Page-cache key for the focused folder id, written by tree clicks, initTree and
     * closedCallBack and read by click.
     */
    private static final String FOCUS_NODEID = "focusnodeid";
    private static final String CATCALOGTYPE = "catcalogType";
    protected static final String FAR_MYANALYSIS_BASEDATA = "far_myanalysis";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_MODIFY = "btn_modify";
    private static final String BTN_DELETE = "btn_delete";
    protected static final String MODEL = "model";
    /**
     * Page-cache key for the focused node's permission: "true" or "false" for read-only, or
     * "noperm" when no node id was given.
     */
    protected static final String TREENODEPERM = "treenodeperm";
    protected static final String FIDMMODEL = "fidmmodel";
    /**
     * Page-cache key for the JSON list of read-only folder ids; it is filled on the first
     * permission check and reused by later checks.
     */
    protected static final String READONLY = "readOnlyList";

    protected static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    protected static final String FAR_ANALYSIS_CATALOG_BASEDATA = "far_myanalysiscatalog";

    /**
     * Callback id of the delete confirmation box, matched again in confirmCallBack.
     */
    private static final String DELETECATALOG_COMFIRM = "deletecatalog_comfirm";

    //只读文件夹下不能使用的按钮
    protected Set<String> noControlButtons = new HashSet<>(Arrays.asList(BTN_ADDNEW, BTN_MODIFY, BTN_DELETE, BTN_UP, BTN_DOWN));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refrushTree();
    }

    @Override
    public void initialize() {
        // Listeners are registered here so they are in place before any button or tree event
        // arrives.
        super.initialize();
        addListeners();
    }

    @Override
    public String getModelSign() {
        return "modelbd";
    }

    protected void addListeners() {
        // Registers the five toolbar buttons and a node-click listener on the folder tree.
        addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN);

        TreeView tview = (TreeView)this.getControl(FAR_ANALYSIS_CATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The parent id is kept so that editing a folder can pass it to the catalog form.
                AbstractAnalysisTreePlugin.this.getPageCache().put(FOCUS_NODEID, evt.getNodeId().toString());
                AbstractAnalysisTreePlugin.this.getPageCache().put(PARENT, evt.getParentNodeId().toString());

                // Caches the clicked node's read-only flag before the list refresh runs.
                AbstractAnalysisTreePlugin.this.cacheTreeNodePerm(evt.getNodeId().toString());

                AbstractAnalysisTreePlugin.this.refreshBillList();
            }
        });
    }

    /**
     * 缓存当前节点的权限
     *
     * @param treeNodeId 树节点ID
     */
    protected void cacheTreeNodePerm(String treeNodeId) {
        // An empty id stores "noperm" rather than a true/false flag.
        if (!StringUtil.isEmptyString(treeNodeId)) {
            // 存放至缓存中
            boolean isNodeOnlyRead = isNodeReadOnly(treeNodeId);

            this.getPageCache().put(TREENODEPERM, String.valueOf(isNodeOnlyRead));
        } else {
            // 存放至缓存中
            this.getPageCache().put(TREENODEPERM, "noperm");
        }
    }

    /**
     * 判断当前树节点是否是只读权限
     */
    protected boolean isNodeReadOnly(String nodeId) {
        // Finds the node in the cached tree list, then returns true if the node or any of its
        // ancestors is read-only. For example, with A as root, B under A and C under B, and only A
        // read-only, C is not in the list itself, but the walk goes from C to B to A and returns
        // true. The tree list must already be cached by initTree.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TREE_LIST), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String, String> node = new HashMap<>(4);

        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            // If no entry matches, node stays empty, so nodeId has to be an id present in the
            // current tree list for the ancestor walk to work.
            if (next.get(ID).equals(nodeId)) {
                parentNodeId = next.get(PARENTID);
                node.putAll(next);
                break;
            }
        }

        List<Long> readOnlyIds = new ArrayList<>(16);
        // The first call asks the permission service and caches the result as JSON; later calls
        // only parse the cached list.
        if (this.getPageCache().get(READONLY) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds(FAR_ANALYSIS_CATALOG_BASEDATA, Long.valueOf(this.getModelId()), String.valueOf(this.getUserId())));

            this.getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            // Ids read back from the JSON text may be Integers; they are turned back into Longs.
            ((List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get(READONLY), List.class)).forEach(id -> readOnlyIds.add(LongUtil.toLong(id)));
        }

        // The node itself is read-only.
        if (readOnlyIds.contains(LongUtil.toLong(nodeId)))
            return true;

        // Otherwise the node inherits read-only from the nearest read-only ancestor.
        if (hasOnlyReadParentNode(treeList, node, readOnlyIds))
            return true;

        return false;
    }

    /**
     * 判断给定树节点中是否有只读权限的节点
     */
    protected boolean isNodeReadOnly(Set<String> nodeIds) {
        // Set version: returns true as soon as any listed id that appears in the tree list is
        // read-only itself or has a read-only ancestor. Ids that are not in the tree list are
        // ignored.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TREE_LIST), List.class);
        List<Long> readOnlyIds = new ArrayList<>(16);
        if (this.getPageCache().get(READONLY) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds(FAR_ANALYSIS_CATALOG_BASEDATA, Long.valueOf(this.getModelId()), String.valueOf(this.getUserId())));

            this.getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll((List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get(READONLY), List.class));
        }

        Iterator<Map<String, String>> iterator = treeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            // Only entries whose id is in the given set are checked.
            if (nodeIds.contains(next.get(ID))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get(ID)))) {
                    return true;
                }

                if (hasOnlyReadParentNode(treeList, next, readOnlyIds))
                    return true;
            }
        }

        return false;
    }

    /**
     * 获取只读权限的分类Id
     *
     * @param entityName 实体
     * @param modelId    模型ID
     * @param userId     用户ID
     * @return 只读权限分类Id
     */
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
        List<Long> readOnlyPerms = new ArrayList<>();
        // Takes the list under key "2" of the permission map for this entity, model, user and app
        // id, which the method's doc calls the read-only folder ids.
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).get("2"));

        return readOnlyPerms;
    }

    /**
     * 判断当前节点的上级节点中是否有只读权限的节点
     */
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyIds) {
        // Looks for the entry whose id equals this node's parentid. The root's parentid "0"
        // matches no entry, and a parent left out of the tree list for lack of permission matches
        // none either, so the walk ends with false.
        for (Map<String, String> next : treeList) {
            if (node.get(PARENTID).equals(next.get(ID))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get(ID)))) {
                    return true;
                }

                // A node has one parent, so the result of the recursive call is returned without
                // scanning further.
                return hasOnlyReadParentNode(treeList, next, readOnlyIds);
            }
        }

        return false;
    }

    /**
     * Queries the model's catalog rows of this type in sequence order and drops the ids the user
     * may not see. It builds one string map per row, takes the row whose parent is "0" as the
     * root, stores the list, and builds and expands the TreeNode hierarchy. It then adds the tree
     * to the control and refocuses the folder that was focused before, falling back to the root.
     */
    protected void initTree() {
        TreeNode catalog = new TreeNode();

        // The previous focus is read before it is removed below, so it can be restored after the
        // rebuild.
        String nodeId = this.getPageCache().get(FOCUS_NODEID);

        String algoKey = this.getClass().getName();
        // The model id under "dmmodelid" is used for permission caching, while the query filters
        // by getModelId().
        String modelID = this.getPageCache().get("dmmodelid");
        String entityName = getCatalogEntryEntity();
        String selectFields = getSelectFields();
        QFilter[] filters = null;
        QFilter fmodelid = new QFilter(MODEL, "=", Long.valueOf(this.getModelId()));
        QFilter ftype = this.getCatalogTypeQFilter();
        filters = new QFilter[]{fmodelid, ftype};
        String orderBys = SEQUENCE;

        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        // Fills the page-cache permission map that getNoPermIds reads in the non-FIDM branch, so
        // it must run before that call.
        PermClassCache.cachePermission(this.getPageCache(), entityName, modelID);
        List<Long> noPerms = this.getNoPermIds(FAR_ANALYSIS_CATALOG_BASEDATA, this.getModelId(), RequestContext.get().getUserId());

        //存放到Pagecache里的treelist里的map元素必须key,value都是string，否则页面端会解析失败
        List<Map<String, String>> treeList = new ArrayList(16);
        // Focus is cleared; it is set again to the root below, or to the restored node. It stays
        // cleared if no root row is found.
        this.getPageCache().remove(FOCUS_NODEID);
        String headid = "";
        String headName = "";

        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                //如果用户没有权限查看当前类型分类，则不显示
                if (noPerms.contains(task.getLong("id")))
                    continue;
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put(ID, task.get("id").toString());
                memberMap.put(NUMBER, ((String)task.get("number")));
                memberMap.put(NAME, ((String)task.get("name")));
                // parent is stored as a string, so the root test below compares it with "0".
                memberMap.put(PARENTID, task.get("parent").toString());
                memberMap.put("type", "catalog");
                treeList.add(memberMap);

                // Marks the root row; if several rows had parent "0", the last one processed would
                // become root.
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    headName = getRootName();
                    catalog.setId(headid);
                    catalog.setIcon("kdfont kdfont-wenjianjia");

                    // The root is the default focus, and headnodeid is what click compares against
                    // to refuse deleting the root.
                    this.getPageCache().put(FOCUS_NODEID, headid);
                    this.getPageCache().put("headnodeid", headid);
                }
            }
        }

        //设置root节点
        catalog.setParentid("");
        catalog.setText(headName);
        // The tree list is cached before the return below, so it is stored even when no root is
        // found.
        this.getPageCache().put(TREE_LIST, SerializationUtils.toJsonString(treeList));
        // Passes the flat list and the root id to BCMTreeUtils to fill the root node, then expands
        // every node.
        BCMTreeUtils.setEntryNodeDm(catalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(catalog);

        // Without a root id, for example when there are no rows or the root is filtered out,
        // nothing is added to the control.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }

        TreeView tree = (TreeView)this.getControl(FAR_ANALYSIS_CATALOG);
        tree.addNode(catalog);

        // If the old focus no longer exists the root is focused; FOCUS_NODEID already holds the
        // root id in that case.
        TreeNode fo = findFocusNodeById(nodeId, catalog);
        if (fo == null) {
            fo = catalog;
        } else {
            this.getPageCache().put(FOCUS_NODEID, fo.getId());
        }

        tree.focusNode(fo);
    }

    /**
     * 获取当前无权限查看的分类ID
     *
     * @param entityName 实体
     * @param modelId    模型
     * @param userId     用户
     * @return 无权限分类Id
     */
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        // Under FIDM the ids come from the list under key "1" of the permission map; otherwise
        // they come from the page-cache permission map for DataTypeEnum.NO.
        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).get("1"));
        } else {
            noPerms.addAll(PermClassCache.getPermissionMap(this.getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        return noPerms;
    }

    protected String getRootName() {
        // Localized caption of the root node; subclasses can override it.
        return ResManager.loadKDString("我的分析", "MyAnalysisListPlugin_11", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 递归查找树结点
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        // Depth-first search that returns the first node with the given id, or null for an empty
        // id or a missing node.
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }

        if (id.equals(tree.getId())) {
            return tree;
        }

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

    /**
     * 获取所有的节点列表
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Depth-first collection of every descendant id, not the node itself, appended to
        // allnodelist, which is also returned. With A above B and D, and C under B, calling it for
        // A gives [B, C, D] when B comes before D in the list.
        for (Map<String, String> m : treeList) {
            if (m.get(PARENTID).equals(nodeid)) {
                allnodelist.add(m.get(ID));
                queryAllChildNodeList(m.get(ID), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The base validator can stop any button action before the focus check.
        if (!validator()) {
            return;
        }

        String nodeId = this.getPageCache().get(FOCUS_NODEID);
        // The focus is empty when the tree has no root, so every button asks the user to pick a
        // folder first.
        if (StringUtil.isEmptyString(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中文件夹后再操作。", "AbstractAnalysisTreePlugin_0", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }

        //如果按钮需要无权不能使用，则通过当前节点权限值进行处理
        // The permission is worked out for the focused node here, as focus can move without a
        // click (page open, tree rebuild). The button key is lowercased to match the lowercase
        // constants. Only a read-only node blocks the action.
        boolean treeNodeReadOnly = this.isNodeReadOnly(nodeId);
        if (this.noControlButtons.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && treeNodeReadOnly) {
            this.getView().showTipNotification(ResManager.loadKDString("当前文件夹您仅有“只读”权限，不能进行此操作。", "AbstractAnalysisTreePlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }

        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_ADDNEW: {
                newCatalog(nodeId, true);
                break;
            }
            case BTN_DELETE: {
                // The root is identified by the headnodeid that initTree cached.
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根文件夹不能删除。", "AbstractAnalysisTreePlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]));
                    return;

                } else {
                    // The actual delete runs in confirmCallBack once the user confirms under
                    // DELETECATALOG_COMFIRM.
                    this.getView().showConfirm(ResManager.loadKDString("被删文件夹下的文件将会被移动到其直接上级文件夹上，是否继续删除？", "AbstractAnalysisTreePlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETECATALOG_COMFIRM, this));
                }

                break;
            }
            case BTN_MODIFY: {
                newCatalog(nodeId, false);
                break;
            }
            case BTN_UP:
            case BTN_DOWN: {
                // The lowercased key is passed on because downAndUpMember compares it with the
                // lowercase constants.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            }
        }
    }

    /******************** 移动树节点 ***********************/
    protected void downAndUpMember(String key) {
        // Moves the last selected node in the tree state, which may differ from the cached focus
        // id.
        TreeView treeView = (TreeView)this.getView().getControl(FAR_ANALYSIS_CATALOG);
        //获取被选中的树节点
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个文件夹。", "AbstractAnalysisTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
        } else {
            String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
            if (BTN_UP.equals(key)) {
                // Sibling sequences are renumbered first so that no sibling holds 0 when the swap
                // query compares sequence values.
                checkCatalogSeq(selectedNodeId);
                moveCatalogUp(selectedNodeId, this.getCatalogEntryEntity());

            } else if (BTN_DOWN.equals(key)) {
                checkCatalogSeq(selectedNodeId);
                moveCatalogDown(selectedNodeId, this.getCatalogEntryEntity());
            }
        }
    }

    protected void checkCatalogSeq(String selectNodeId) {
        // The parent is read from the database, not from the cached tree list.
        String parentId = queryParentId(selectNodeId, this.getCatalogEntryEntity());
        dealChildSeq(parentId);
    }

    protected void moveCatalogUp(String id, String formId) {
        // The new objects are used only to get the entity type name for loading; both variables
        // are replaced by loaded rows.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // getDSeq returns 1 when the row is not found, so a missing row is reported as already at
        // the top.
        int seq = this.getDSeq(Long.parseLong(id), formId);
        if (seq == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该文件夹已是当前父节点的最顶层，不能上移。", "AbstractAnalysisTreePlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }

        // Finds the sibling with the largest sequence below this node's. For siblings 1, 2, 3,
        // moving the node at 3 finds the one at 2; the two values are swapped and the node ends at
        // 2.
        QFilter qf1 = new QFilter(SEQUENCE, "<", dyTree.getInt(SEQUENCE));
        String parentId = this.queryParentId(id, formId);
        QFilter filter = new QFilter(PARENT, "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, "sequence desc", 1);
        // A sequence of 0 does nothing; checkCatalogSeq has already renumbered any zeros among the
        // siblings.
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该文件夹已是当前父节点的最顶层，不能上移。", "AbstractAnalysisTreePlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
                return;
            }
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt(SEQUENCE);
            dyTree2.set(SEQUENCE, Integer.valueOf(seq));
            dyTree.set(SEQUENCE, Integer.valueOf(seq2));
            // Both rows are saved in one call so the swapped sequence values are written together.
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            ((TreeView)this.getControl(FAR_ANALYSIS_CATALOG)).deleteAllNodes();
            this.initTree();

            // Focuses the moved folder again after the tree rebuild.
            TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));
            ((TreeView)this.getControl(FAR_ANALYSIS_CATALOG)).focusNode(node);
        }
    }

    protected String queryParentId(String id, String entityId) {
        // Returns the parent as a string, or "" when the query does not give exactly one row.
        QFilter[] filters = new QFilter[]{new QFilter(ID, "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "parent", filters, "");
        String parentId = "";
        if (dcs != null && dcs.size() == 1) {
            parentId = dcs.get(0).getString(PARENT);
        } else {
            parentId = "";
        }
        return parentId;
    }

    protected void dealChildSeq(String parentId) {
        // Loads the children of parentId ordered by longnumber, keeping each id and its sequence.
        QFilter parent = new QFilter(PARENT, "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.getCatalogEntryEntity(), "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap(16);
            List<Long> ids = new ArrayList(16);
            Iterator<DynamicObject> iterator = dcs.iterator();

            while (iterator.hasNext()) {
                DynamicObject dy = iterator.next();
                Long id = dy.getLong("id");
                ids.add(id);
                map.put(id, dy.getInt(SEQUENCE));
            }

            // 存在未设置顺序的节点时，重新编排同级节点的顺序
            if (map.values().contains(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(this.getCatalogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load(ids.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));

                for (int i = 0; i < dyDealSeq.length; ++i) {
                    dyDealSeq[i].set(SEQUENCE, Integer.valueOf(i + 1));
                }

                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    protected int getDSeq(long id, String formId) {
        // Reads one folder's sequence; any result other than exactly one row gives 1.
        QFilter[] filters = new QFilter[]{new QFilter(ID, "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, SEQUENCE, filters, SEQUENCE);
        int seq = 0;
        if (dcs != null && dcs.size() == 1) {
            seq = dcs.get(0).getInt(SEQUENCE);
        } else {
            seq = 1;
        }

        return seq;
    }

    /**
     * Mirror of moveCatalogUp: swaps with the sibling that has the smallest larger sequence. For
     * siblings 1, 2, 3, moving the node at 1 swaps it with the node at 2. There is no early check
     * for the last position; an empty query result produces the bottom message instead.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = this.getDSeq(Long.parseLong(id), formId);
        QFilter qf1 = new QFilter(SEQUENCE, ">", dyTree.getInt(SEQUENCE));
        String parentId = this.queryParentId(id, formId);
        QFilter filter = new QFilter(PARENT, "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, "sequence asc", 1);
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该文件夹已是当前父节点的最底层，不能下移。", "AbstractAnalysisTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]));
                return;
            }
            // The neighbour is loaded in full so that both rows can be saved with their new
            // sequence values.
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt(SEQUENCE);
            dyTree2.set(SEQUENCE, Integer.valueOf(seq));
            dyTree.set(SEQUENCE, Integer.valueOf(seq2));
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            ((TreeView)this.getControl(FAR_ANALYSIS_CATALOG)).deleteAllNodes();
            this.initTree();

            TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));
            ((TreeView)this.getControl(FAR_ANALYSIS_CATALOG)).focusNode(node);
        }
    }

    /******************** 增删改 **********************/
    protected void newCatalog(String nodeId, boolean isAddNew) {
        // Opens the catalog entity form as a modal. Adding passes the focused node as parent with
        // pk 0, while editing opens the node's own pk. Both pass the catalog type and "add" or
        // "edit", and the close callback FAR_MYANALYSIS_BASEDATA brings control back to
        // closedCallBack.
        Map<String, Object> params = new HashMap(16);
        params.put(MODEL, this.getPageCache().get("dmmodelid"));
        CloseCallBack closeCallBack = new CloseCallBack(this, FAR_MYANALYSIS_BASEDATA);

        long id;
        if (isAddNew) {
            id = Long.parseLong(nodeId);
            params.put(PARENT, id);
            params.put(CATCALOGTYPE, this.getCatalogType());
            params.put("type", "add");
            this.showForm(this.getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal, 0L);
        } else {
            id = Long.parseLong(nodeId);
            params.put(CATCALOGTYPE, this.getCatalogType());
            // The edit parent comes from the last tree click or closedCallBack, not from initTree.
            params.put(PARENT, this.getPageCache().get(PARENT));
            params.put("type", "edit");
            this.showForm(this.getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }

    }

    /**
     * An id of 0 opens a new record; any other id opens that record in EDIT status.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);

        // The catalog entity name is always added to the custom parameters.
        params.put("entity", this.getCatalogEntryEntity());
        param.setCaption(ResManager.loadKDString("文件夹创建", "AbstractAnalysisTreePlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]));
        if (id != 0L) {// 编辑
            param.setPkId(Long.valueOf(id));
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

    /******************* 树的刷新 ***********************/
    public void refrushTree() {
        // Clears every node before rebuilding, since initTree adds a fresh root each time.
        TreeView tree = (TreeView)this.getControl(FAR_ANALYSIS_CATALOG);
        tree.deleteAllNodes();
        this.initTree();
    }

    /******************Ok-Cancel回调 ======================*/
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // On a confirmed delete, a new transaction moves every template in the focused folder or
        // its descendants to that folder's parent. It then drops those templates from the model
        // cache and deletes all the collected folders. The tree and the list are refreshed after
        // the transaction block.
        super.confirmCallBack(mbce);

        String modelId = this.getPageCache().get("dmmodelid");
        String callBackId = mbce.getCallBackId();

        if (callBackId.equals(DELETECATALOG_COMFIRM) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            PlatUtil.executeWithTXNew(( tx) -> {
                TreeView tree = (TreeView) this.getControl(FAR_ANALYSIS_CATALOG);
                // The folder comes from the tree control's focus node, not from the cached focus
                // id.
                Map<String, Object> map = tree.getTreeState().getFocusNode();
                String nodeId = (String) map.get("id");
                String parentId = (String) map.get("parentid");

                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TREE_LIST), List.class);
                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, list);
                // The folder itself is added after its descendants, so the list covers the whole
                // subtree.
                list.add(nodeId);

                // 被删文件夹下的文件移动到上级文件夹
                DynamicObject[] templates = (DynamicObject[]) this.queryTemplateByCatalogIds(LongUtil.toLongList(list));
                List<Long> idList = new ArrayList<>(templates.length);
                for (DynamicObject dd : templates) {
                    // Every template in the subtree goes straight to the deleted folder's parent;
                    // a file in C under deleted B moves to B's parent A, not to B.
                    dd.set("catalog", parentId);
                    idList.add(dd.getLong("id"));
                }

                SaveServiceHelper.save(templates);
                // The template cache entries are removed after the save, keyed by model id and
                // template id.
                TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, idList.toArray());

                List<Long> ids = list.stream().map(catalogId -> Long.parseLong(catalogId)).collect(Collectors.toList());
                QFilter filter = new QFilter(ID, "in", ids);

                // Deletes the folder and all its descendant folders by id.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(this.getCatalogEntryEntity()), list.toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractAnalysisTreePlugin_8", FI_BCM_FORM_PLUGIN, new Object[0]));
                String formId = this.getView().getFormShowParameter().getFormId();
            });
            // The tree is rebuilt from the database so the deleted folders disappear and focus
            // returns to the root.
            refrushTree();
            refreshBillList();
        }
    }

    /************** 关闭回调事件，刷新树形节点和单据列表 ***********/
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the catalog form's callback is handled; any other action id does nothing here.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case FAR_MYANALYSIS_BASEDATA: {
                // The catalog form may return a list of saved ids; no data means nothing was saved
                // and nothing is refreshed.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList)closedCallBackEvent.getReturnData();
                // 如果有新增修改，把树刷新一下
                if (ids != null && ids.size() > 0) {
                    this.refrushTree();
                    // The first returned id is the folder to focus once the tree has been rebuilt.
                    String nodeid = ids.get(0).toString();

                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(TREE_LIST), List.class);
                    // Focus and parent are cached only if the id is in the rebuilt tree list, for
                    // example not when the user lacks permission for it.
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get(ID))) {
                            TreeNode node = new TreeNode(m.get(PARENTID), m.get(ID), m.get(NAME));
                            ((TreeView)this.getControl(FAR_ANALYSIS_CATALOG)).focusNode(node);
                            this.getPageCache().put(FOCUS_NODEID, nodeid);
                            this.getPageCache().put(PARENT, m.get(PARENTID));
                        }
                    }

                    refreshBillList();
                }
            }
        }
    }

    private Object[] queryTemplateByCatalogIds(List<Long> pks) {
        // First queries only the ids of entries in getEntryEntity whose catalog is one of pks,
        // then loads the full objects so the caller can change and save them.
        QFilter filter1 = new QFilter("catalog", "in", pks);
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getEntryEntity(), "id", new QFilter[]{filter1});

        List<Long> ids = new ArrayList(dcs.size());
        Iterator<DynamicObject> iterator = dcs.iterator();

        while (iterator.hasNext()) {
            DynamicObject dd = iterator.next();
            ids.add(dd.getLong("id"));
        }

        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(this.getEntryEntity()));
    }

    /**
     * Entity that holds the files placed in folders; the delete step moves its rows.
     */
    protected String getEntryEntity() {
        return FAR_MYANALYSIS_BASEDATA;
    }

    protected String getCatalogType() {
        // Default catalog type passed to the catalog form; subclasses supply a real one.
        return "";
    }

    protected String getCatalogEntryEntity() {
        // Default is empty; the queries, saves, deletes and form opening all take the catalog
        // entity from this hook.
        return "";
    }

    protected void controlButtonEnable(Boolean status) {
        // Enables or disables the control with key "tbldel".
        this.getView().setEnable(status, new String[]{"tbldel"});
    }

    /**
     * Hook run after focus changes and tree updates; empty here.
     */
    protected void refreshBillList() {
    }

    protected QFilter getCatalogTypeQFilter() {
        // Hook for the catalog-type filter that initTree adds to its query; null here.
        return null;
    }

    protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
        // Hook returning a template filter; null here.
        return null;
    }

    protected String getSelectFields() {
        // Fields read by initTree for each catalog row.
        return "id,name,number,parent,catalogtype";
    }
}
