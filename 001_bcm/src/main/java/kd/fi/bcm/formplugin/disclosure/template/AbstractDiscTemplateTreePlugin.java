/*
 * Drives a list page whose left side is a tree of template catalogs for the current model, with
 * toolbar buttons to add, edit, delete and reorder catalogs. initTree queries the model's catalogs
 * in sequence order, drops those the user may not see, caches the flat rows as JSON under
 * "treelist" and builds the tree. Read-only checks and refocusing after a dialog closes read that
 * cached list, so initTree must have run first. Clicking a node caches its id, parent and
 * read-only state in the page cache, then calls the list refresh hook. Moving a catalog swaps
 * sequence values with its neighbouring sibling. Deleting moves the templates of the catalog and
 * its descendants to the parent catalog inside a new transaction.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.disclosure.util.AppUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Subclasses extend this plugin; refrushBillList is empty here, so the template list only reloads
 * when a subclass overrides it.
 */
public class AbstractDiscTemplateTreePlugin extends AbstractBaseDMListPlugin {

    /**
     * The same key names the tree control and the template field holding the catalog id, which
     * queryTemplateByCatalogIds filters on.
     */
    public static final String TEMPLATECATALOG = "templatecatalog";
    protected static final String MODEL = "model";
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Lower-cased button keys that click refuses while the focused catalog is read-only; the same
     * keys are registered for clicks in addListeners.
     */
    protected Set<String> permControlButton = new HashSet<>(Arrays.asList("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down"));
    // page cache key of the read-only catalog ids
    protected static final String READONLYLIST = "readonlylist";

    // page cache key of the permission level of the focused node
    protected static final String NODEPERM = "nodeperm";
    // page cache key telling whether the focused catalog is read-only
    protected static final String ISTEMPLATEONLYREAD = "template";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once the page's data exists; later rebuilds go through refrushTree.
        refrushTree();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are added on every initialize, covering both the toolbar buttons and the tree
        // control.
        addListeners();
    }

    protected void addListeners() {
        addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");
        TreeView tview = getControl(TEMPLATECATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Caching the node id and its parent lets click and newTemplateCatalog act on the
                // node later without reading the tree state again.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                getPageCache().put("parent", evt.getParentNodeId().toString());

                // isNodeReadOnly reads the cached "treelist", so this relies on initTree having
                // stored it.
                if (isNodeReadOnly(evt.getNodeId().toString())) {
                    // The cached level is "2" for a read-only node and "3" otherwise; with
                    // read-only, setButtonEnable(false, true) disables bar_add as well as the
                    // other bar buttons.
                    getPageCache().put(NODEPERM, "2");
                    getPageCache().put(ISTEMPLATEONLYREAD, "true");
                    setButtonEnable(Boolean.FALSE, Boolean.TRUE);
                } else {
                    getPageCache().put(NODEPERM, "3");
                    getPageCache().put(ISTEMPLATEONLYREAD, "false");
                    setButtonEnable(Boolean.TRUE, Boolean.TRUE);
                }

                // Runs after the cache is updated, so an override of refrushBillList can read the
                // new focusnodeid.
                refrushBillList();
            }
        });
    }

    /**
     * Hook left empty here so subclasses can reload the list side for the focused catalog.
     */
    protected void refrushBillList() {
    }


    /**
     * Enables or disables the list toolbar buttons.
     *
     * @param status
     * @param isTreeNode
     */
    protected void setButtonEnable(Boolean status, Boolean isTreeNode) {
        // With isTreeNode true, bar_add is switched as well; with false, bar_add keeps its current
        // state.
        if (isTreeNode) {
            getView().setEnable(status, "bar_add", "bar_copy", "bar_delete", "bar_enable", "bar_disable");
        } else {
            getView().setEnable(status, "bar_copy", "bar_delete", "bar_enable", "bar_disable");
        }
    }

    protected void initTree() {
        TreeNode templatecatalog = new TreeNode();
        // The previous focus is read before it is removed below, so the same node can be refocused
        // once the tree is rebuilt.
        String nodeid = getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();
        String modelID = String.valueOf(getDMModelId());
        String entityName = getTemplateCataLogEntryEntity();
        String selectFields = getSelectFields();
        QFilter fmodelid = new QFilter(MODEL, "=", getDMModelId());
        QFilter ftype = getCatalogtypeQFilter();
        QFilter[] filters = new QFilter[]{fmodelid, ftype};
        String orderBys = "sequence";
        String headid = "";
        // Rows come back ordered by sequence, so siblings appear in that order in treeList.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        // The permission map must be cached before getNoPermIds, because its non-FIDM branch reads
        // it from the page cache.
        PermClassCache.cachePermission(getPageCache(), entityName, modelID);

        List<Long> noPerms = getNoPermIds(entityName,getDMModelId(),RequestContext.get().getUserId());

        List<Map<String, String>> treeList = new ArrayList(16);
        // Cleared so that focusnodeid stays absent when no root row is found, which makes click
        // show its tip instead of acting on a stale id.
        getPageCache().remove("focusnodeid");

        // When several rows have parent 0, the last one in sequence order becomes headid and the
        // cached root.
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                // catalogs without permission are not shown
                if (noPerms.contains(task.getLong("id"))) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // parent 0 marks the root catalog
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    templatecatalog.setId(headid);
                    getPageCache().put("focusnodeid", headid);
                    getPageCache().put("headnodeid", headid);
                }
            }
        }
        // The root's own parentid is blank, while its children point to it through headid.
        templatecatalog.setParentid("");
        templatecatalog.setText(getRootName());
        // The cached list holds only the catalogs the user may see; isNodeReadOnly and
        // closedCallBack depend on it.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        // With no root row the root node has no id, so nothing is added to the control and the
        // method ends without focusing.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }
        TreeView tree = getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        // Falls back to the root when the previous node is gone; for example, after node 123 is
        // deleted the search returns null and the root is focused, with focusnodeid still holding
        // headid from the loop.
        TreeNode fo = findFocusNodeById(nodeid, templatecatalog);
        if (fo == null) {
            fo = templatecatalog;
        } else {
            getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    protected String getRootName() {
        // The root caption comes from the catalog type bound to the current business app.
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getName();
    }

    protected QFilter getCatalogtypeQFilter() {
        // Narrows catalogs to the type of the current business app; initTree and confirmCallBack
        // both apply it.
        return DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
    }

    protected String getSelectFields() {
        // initTree reads id, number, name and parent from these fields; an override must keep
        // them.
        return  "id,name,number,parent,catalogtype";
    }

    /**
     * In FIDM mode the ids come from the helper's map under key "1"; otherwise they come from the
     * page-cached permission map at the DataTypeEnum.NO index.
     */
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), getView().getFormShowParameter().getAppId()).get("1"));
        } else {
            noPerms.addAll(PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        return noPerms;
    }

    /**
     * Reads the same helper map as getNoPermIds but takes key "2", which isNodeReadOnly treats as
     * read-only catalogs.
     */
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), getView().getFormShowParameter().getAppId()).get("2"));
        return readOnlyPerms;
    }
    /**
     * Finds the node with the given id in the tree.
     *
     * @param id   id
     * @param tree tree
     * @return the node, or null
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        // Depth-first search that returns the first node whose id matches, or null for an empty
        // id.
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
     * Collects the ids of all descendants of a node.
     *
     * @param nodeid      id of the node
     * @param allnodelist collected descendant ids
     * @return
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Collects descendants depth-first into allnodelist and returns that same list; the start
        // node itself is not added. Example: with A, then B under A, then C under B, a call for A
        // adds B and then recursion adds C, giving [B, C].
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
        // validator comes from the base class; when it fails no button action runs.
        if (!validator()) {
            return;
        }
        String nodeId = getPageCache().get("focusnodeid");
        // With no focused catalog, for example when the tree had no root, every button only shows
        // a tip.
        if (StringUtil.isEmptyString(nodeId)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u6a21\u677f\u5206\u7c7b\u6811\u8282\u70b9\u540e\u518d\u64cd\u4f5c\u3002", "AbstractTemplateTreePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The read-only check runs before the switch, so each button in permControlButton is
        // blocked on a read-only catalog or a catalog under one.
        if (permControlButton.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && isNodeReadOnly(nodeId)) {
            getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u5206\u7c7b\u60a8\u4ec5\u6709\u201c\u53ea\u8bfb\u201d\u6743\u9650\uff0c\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002", "DiscTemplateListPlugin_18", FI_BCM_FORMPLUGIN));
            return;
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew":
                newTemplateCatalog(nodeId, true);
                break;
            case "btn_delete":
                // The root is recognised by the id cached as headnodeid in initTree.
                if (nodeId.equals(getPageCache().get("headnodeid"))) {
                    getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u80fd\u5220\u9664\u3002", "AbstractTemplateTreePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }

                // Only the confirmation text depends on the app; both variants use the callback id
                // "deletecatalog_comfirm", which confirmCallBack handles.
                if (AppUtils.isFidmReport(getBizAppId())) {
                    getView().showConfirm(ResManager.loadKDString("\u88ab\u5220\u6a21\u677f\u5206\u7c7b\u4e0b\u7684\u6a21\u677f\u5c06\u4f1a\u88ab\u79fb\u52a8\u5230\u5176\u76f4\u63a5\u4e0a\u7ea7\u6a21\u677f\u5206\u7c7b\u4e0a\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f", "AbstractTemplateTreePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                } else {
                    getView().showConfirm(ResManager.loadKDString("\u88ab\u5220\u7ee9\u6548\u5206\u6790\u5206\u7c7b\u4e0b\u7684\u5206\u6790\u8bbe\u8ba1\u5c06\u4f1a\u88ab\u79fb\u52a8\u5230\u5176\u76f4\u63a5\u4e0a\u7ea7\u7ee9\u6548\u5206\u6790\u5206\u7c7b\u4e0a\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f", "AbstractTemplateTreePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                }

                break;
            case "btn_modify":
                newTemplateCatalog(nodeId, false);
                break;
            case "btn_up":
                // Up and down share downAndUpMember, which branches again on the lower-cased key.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            case "btn_down":
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            default:
                break;
        }
    }

    /**
     * Tells whether the node or one of its ancestors is read-only for the user.
     * @param nodeId node id
     * @return
     */
    protected boolean isNodeReadOnly(String nodeId) {
        // Finds the node's own row in the cached list; when the id is absent, node stays empty and
        // the ancestor walk returns false.
        List<Map<String,String>> treeList  = SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String,String> node = new HashMap<>(4);
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (next.get("id").equals(nodeId)) {
                parentNodeId = next.get("parentid");
                node.putAll(next);
                break;
            }
        }
        List<Long> readOnlyIds = new ArrayList<>(16);
        // Read-only ids are fetched once per page and kept as JSON under READONLYLIST, so later
        // checks on the same page reuse them.
        if (getPageCache().get(READONLYLIST) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds(getTemplateCataLogEntryEntity(), getDMModelId(), String.valueOf(getUserId())));

            getPageCache().put(READONLYLIST, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll(SerializationUtils.fromJsonString(getPageCache().get(READONLYLIST), List.class));
        }

        // A catalog listed as read-only itself needs no ancestor check.
        if (readOnlyIds.contains(LongUtil.toLong(nodeId))) {
            return true;
        }

        // Read-only status is inherited: with C under B under A and only A read-only, C still
        // counts as read-only.
        if (hasOnlyReadParentNode(treeList, node, readOnlyIds)) {
            return true;
        }

        return false;
    }

    // walks up the ancestors of the node; true if any of them is read-only
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyIds) {
        // Each step finds the row whose id equals the current node's parentid and recurses from
        // it; the walk ends with false at a node whose parent is not in the list, such as the root
        // with parent 0 or a catalog hidden from the user.
        for (Map<String, String> next: treeList){
            String parentNodeId = node.get("parentid");
            String nextId = next.get("id");
            if(Objects.nonNull(parentNodeId) && Objects.nonNull(nextId) && parentNodeId.equals(nextId)){
                if (readOnlyIds.contains(LongUtil.toLong(nextId))) {
                    return true;
                } else {
                    return hasOnlyReadParentNode(treeList, next, readOnlyIds);
                }
            }
        }
        return false;
    }

    /**
     * Moves the selected catalog up or down.
     *
     * @param key
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = ((TreeView) this.getView().getControl("templatecatalog"));
        TreeView.TreeState treeState = treeView.getTreeState();
        // Uses the tree's current selection rather than the cached focusnodeid, and acts on the
        // last selected id.
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds != null && selectNodeIds.size() != 0) {
            String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
            if ("btn_up".equals(key)) {
                // Renumbering runs first so that siblings with sequence 0 get distinct values
                // before any swap.
                checkCatalogSeq(selectedNodeId);
                moveCatelogUp(selectedNodeId, getTemplateCataLogEntryEntity());
            } else if ("btn_down".equals(key)) {
                checkCatalogSeq(selectedNodeId);
                moveCatalogDown(selectedNodeId, getTemplateCataLogEntryEntity());
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u4e2a\u6a21\u677f\u5206\u7c7b\u3002", "AbstractTemplateTreePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    /**
     * Renumbers the siblings of the selected node if needed.
     *
     * @param selectNodeId
     */
    protected void checkCatalogSeq(String selectNodeId) {
        // The parent comes from the database row, not from the cached tree, so it covers siblings
        // hidden from the user as well.
        String parentId = queryParentId(selectNodeId, getTemplateCataLogEntryEntity());
        dealChildSeq(parentId);
    }

    /**
     * Swaps the catalog with its previous sibling.
     *
     * @param id
     * @param formId
     */
    protected void moveCatelogUp(String id, String formId) {
        // seq is read through getDSeq, which returns 1 when the row is not found, so a missing row
        // also gets the "already at top" tip.
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        int seq = getDSeq(Long.parseLong(id), formId);
        if (seq == 1) {
            if (AppUtils.isFidmReport(getBizAppId())) {
                getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u76ee\u5f55\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002", "AbstractTemplateTreePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ee9\u6548\u5206\u6790\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002", "AbstractTemplateTreePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        } else {
            // The previous sibling is the row with the highest sequence below this one under the
            // same parent, fetched with a limit of 1.
            QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
            String parentId = queryParentId(id, formId);
            QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
            QFilter[] filters = new QFilter[]{qf1, filter};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence",
                    filters, "sequence desc", 1);
            // A sequence of 0 leaves everything unchanged; checkCatalogSeq normally replaces zeros
            // before this point.
            if (seq != 0) {
                if (dcs != null && dcs.size() > 0) {
                    // Swaps the two sequences and saves both objects in one call; for example,
                    // this catalog at 5 and its previous sibling at 3 become 3 and 5.
                    DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(formId));
                    int seq2 = dyTree2.getInt("sequence");
                    dyTree2.set("sequence", seq);
                    dyTree.set("sequence", seq2);
                    SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
                    ((TreeView) getControl(TEMPLATECATALOG)).deleteAllNodes();
                    initTree();
                    TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                    ((TreeView) getControl(TEMPLATECATALOG)).focusNode(node);
                } else {
                    // No sibling with a lower sequence exists, so the catalog is already first
                    // under its parent.
                    if (AppUtils.isFidmReport(getBizAppId())) {
                        getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u76ee\u5f55\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002", "AbstractTemplateTreePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ee9\u6548\u5206\u6790\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u9876\u5c42\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002", "AbstractTemplateTreePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Queries the parent id of a catalog.
     *
     * @param id
     * @param entityId
     * @return
     */
    protected String queryParentId(String id, String entityId) {
        // Returns the parent id as a string, or an empty string unless exactly one row matches.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "parent", filters, "");
        if (dcs == null || dcs.size() != 1) {
            return "";
        } else {
            return dcs.get(0).getString("parent");
        }

    }

    /**
     * Renumbers the children of a parent when any of them has sequence 0.
     *
     * @param parentId parent id
     */
    protected void dealChildSeq(String parentId) {
        // Children are read ordered by longnumber; nothing is written unless at least one child
        // has sequence 0.
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTemplateCataLogEntryEntity(), "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList(16);
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            if (map.values().contains(0)) {
                // The new object is only used to get the entity type name for loading and saving.
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load(arrayList.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                // Numbers the loaded catalogs 1 to n in array order; for example, sequences 0, 0,
                // 2 become 1, 2, 3.
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    /**
     * Returns the sequence of a catalog, or 1 if it isn't found.
     *
     * @param id
     * @param formId
     * @return
     */
    protected int getDSeq(long id, String formId) {
        // Returns 1 whenever there is not exactly one matching row, which moveCatelogUp treats as
        // the top position.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence", filters, "sequence");
        if (dcs == null || dcs.size() != 1) {
            return 1;
        } else {
            return dcs.get(0).getInt("sequence");
        }
    }

    /**
     * Swaps the catalog with its next sibling.
     *
     * @param id
     * @param formId
     */
    protected void moveCatalogDown(String id, String formId) {
        // Mirrors moveCatelogUp but has no up-front bottom check; being last is detected when no
        // next sibling is found.
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        int seq = getDSeq(Long.parseLong(id), formId);
        // The next sibling is the row with the lowest sequence above this one under the same
        // parent.
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence",
                filters, "sequence asc", 1);
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(formId));
                int seq2 = dyTree2.getInt("sequence");
                // Same swap as moving up; for example, this catalog at 2 and its next sibling at 4
                // become 4 and 2.
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
                ((TreeView) getControl(TEMPLATECATALOG)).deleteAllNodes();
                initTree();
                TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                ((TreeView) getControl(TEMPLATECATALOG)).focusNode(node);
            } else {
                // No sibling with a higher sequence exists, so the catalog is already last under
                // its parent.
                if (AppUtils.isFidmReport(getBizAppId())) {
                    getView().showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u76ee\u5f55\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u5e95\u5c42\uff0c\u4e0d\u80fd\u4e0b\u79fb\u3002", "AbstractTemplateTreePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ee9\u6548\u5206\u6790\u5206\u7c7b\u5df2\u662f\u5f53\u524d\u7236\u8282\u70b9\u7684\u6700\u5e95\u5c42\uff0c\u4e0d\u80fd\u4e0b\u79fb\u3002", "AbstractTemplateTreePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
                }
            }
        }
    }

    /**
     * Opens the catalog form for adding or editing.
     *
     * @param nodeId
     * @param isAddNew
     */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap(16);
        params.put("model", getDMModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalog");
        // nodeId must be numeric; Long.parseLong throws NumberFormatException otherwise.
        long id = Long.parseLong(nodeId);
        if (isAddNew) {
            // Adding opens the catalog form with the focused node as parent and primary key 0, so
            // showForm opens it as new.
            params.put("parent", id);
            params.put("catcalogType",getCatalogType());
            params.put("type", "add");
            showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0);
        } else {
            params.put("catcalogType",getCatalogType());
            // Editing passes the parent cached by the last node click or dialog close, and opens
            // the focused catalog by its id.
            params.put("parent", getPageCache().get("parent"));
            params.put("type", "edit");
            showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * Shows a form.
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     * @param id
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // "entity" is always added, so a map passed here is never empty when the size check below
        // runs.
        params.put("entity", getTemplateCataLogEntryEntity());

        // A caption is set only for the FAR_CATALOG type; other types keep the form's default
        // caption.
        if (DiscTemplateCatalogTypeEnum.FAR_CATALOG.getType().equals(params.get("catcalogType"))) {
            param.setCaption(ResManager.loadKDString("\u5206\u6790\u770b\u677f\u5206\u7c7b", "DiscTemplateListPlugin_26", FI_BCM_FORMPLUGIN));
        }

        // A non-zero id opens the existing record in EDIT status; 0 leaves the form to create a
        // new record.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }


    /**
     * Loads the templates selected in the list.
     *
     * @param noSelectedMsg message shown when nothing is selected
     * @return the selected templates, or null
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        // Reads the selection of the "billlistap" list and returns null when nothing is selected;
        // the tip is shown only when a message is given.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        // Full objects are loaded by primary key using the list's own entity type.
        DynamicObject[] objects = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        return objects;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Acts only on the delete confirmation and only when the result is Yes.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // templates of the deleted catalogs move to the parent catalog
            PlatUtil.executeWithTXNew((tx) -> {
                TreeView tree = ((TreeView) this.getControl(TEMPLATECATALOG));
                // The catalog to delete is taken from the tree's focus state, not from the cached
                // focusnodeid.
                Map<String, Object> map = tree.getTreeState().getFocusNode();
                String nodeId = (String) map.get("id");
                String parentId = (String) map.get("parentid");
                // All catalogs of the model are read, including those hidden from the user, so no
                // child keeps a deleted parent.
                List<Map<String, String>> treeList = new ArrayList<>(16);
                QFilter[] catalogFilters = new QFilter[]{new QFilter(MODEL, "=", getDMModelId()), getCatalogtypeQFilter()};
                for (DynamicObject row : QueryServiceHelper.query(this.getClass().getName(), getTemplateCataLogEntryEntity(), "id,parent", catalogFilters, "sequence")) {
                    Map<String, String> m = new HashMap<>(4);
                    m.put("id", row.get("id").toString());
                    m.put("parentid", row.get("parent").toString());
                    treeList.add(m);
                }
                List<String> list = new ArrayList<>(16);
                // The list holds the descendants first and then the focused catalog itself; all of
                // them are deleted.
                list = queryAllChildNodeList(nodeId, treeList, list);
                list.add(nodeId);

                // Each template in any of those catalogs is pointed at the deleted catalog's
                // parent and saved before the catalogs are deleted.
                DynamicObject[] oo = (DynamicObject[]) queryTemplateByCatalogIds(LongUtil.toLongList(list));
                for (DynamicObject dd : oo) {
                    dd.set("templatecatalog", parentId);
                }
                SaveServiceHelper.save(oo);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()), list.toArray());
                getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "AbstractTemplateTreePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));

            });

            // The tree and list are rebuilt after the transaction block returns.
            refrushTree();
            refrushBillList();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("fidm_tmplcatalog".equals(actionId)) {
            // The catalog form is expected to return a list of ids; with no return data or an
            // empty list nothing is refreshed.
            List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList) closedCallBackEvent.getReturnData();
            if (ids != null && ids.size() > 0) {

                // The rebuild refreshes "treelist" before it is searched for the returned id.
                refrushTree();
                String nodeid = ids.get(0).toString();
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                // A returned catalog that is hidden from the user is not in the list, so focus
                // stays where initTree put it.
                for (Map<String, String> m : treeList) {
                    if (nodeid.equals(m.get("id"))) {
                        TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                        ((TreeView) getControl(TEMPLATECATALOG)).focusNode(node);
                        // Cached like a node click, so later edits and adds apply to the returned
                        // catalog.
                        getPageCache().put("focusnodeid", nodeid);
                        getPageCache().put("parent", m.get("parentid"));
                    }
                }
                refrushBillList();
            }
        }
    }

    private Object[] queryTemplateByCatalogIds(List<Long> pks) {
        QFilter filter1 = new QFilter(TEMPLATECATALOG, "in", pks);
        // Finds the ids of templates whose catalog field is in pks, then loads full objects so
        // confirmCallBack can change and save them; no match yields an empty array.
        DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>(dcs.size());

        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }

    @Override
    public String getBizEntityNumber() {
        // Both the business entity number and the template entity name are "fidm_template", but
        // each can be overridden separately.
        return "fidm_template";
    }


    protected String getEntryEntity() {
        return "fidm_template";
    }

    protected String getCatalogType() {
        // Passed to the catalog form as "catcalogType"; showForm compares it with FAR_CATALOG.
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getType();
    }

    protected String getTemplateCataLogEntryEntity() {
        // Used as the catalog query entity, the form opened by showForm and the entity given to
        // delete and save.
        return "fidm_tmplcatalog";
    }

    public void refrushTree() {
        // initTree only adds nodes, so the existing nodes are removed first to rebuild the tree
        // from the database.
        TreeView Tree = getControl(TEMPLATECATALOG);
        Tree.deleteAllNodes();
        initTree();

    }


}
