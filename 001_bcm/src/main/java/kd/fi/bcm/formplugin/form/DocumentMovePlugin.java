/*
 * Shows a dialog with a tree of document directories so the user can pick a target and move a list
 * of documents under it. beforeBindData builds the tree from the directory rows and keeps a JSON
 * copy in the page cache. The search box and the previous/next buttons work only on that cached
 * copy: a search stores the matching nodes and a current index, and each button press moves the
 * index and highlights that node. Confirming checks the user's right on the target, rewrites each
 * document's parentid, returns the target id to the caller and closes the dialog.
 */
package kd.fi.bcm.formplugin.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

public class DocumentMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Control key of the tree plus page-cache keys: TREEROOT holds the whole tree as JSON, ROWLIST
     * the JSON array of search matches, and FOCUS the index of the current match in that array.
     */
    protected static final String TREEVIEWWAP = "treeviewap";
    protected static final String TREEROOT = "treeroot";
    protected static final String ROWLIST = "rowlist";
    protected static final String FOCUS = "focus";

    @Override
    public void initialize() {
        super.initialize();
        Search se = this.getControl("searchap");
        se.addEnterListener(searchEvent-> {
                if(searchEvent.getText() == null || "".equals(searchEvent.getText())){
                    // Clearing ROWLIST makes the previous/next buttons ask for a search again
                    // instead of stepping through stale matches.
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                // Search text is lowercased and trimmed here, and getTreeNodeListByText lowercases
                // node text, so matching ignores case.
                searchMember(searchEvent.getText().toLowerCase().trim());
        });

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The tree must exist before data binding, because both search and moveDoc read the tree
        // control's state.
        initTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_confirm":
                moveDoc();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
        }
        // Previous/next steps through the matches from the last search; FOCUS is always written
        // together with ROWLIST by searchMember, so it can be parsed here.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String rowcache = this.getPageCache().get(ROWLIST);
            if(rowcache == null){
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DocumentMovePlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
            if("searchbefore".equals(key)){
                // At index 0 there is no earlier match, so the button only shows a tip and leaves
                // the focus unchanged.
                if(0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DocumentMovePlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            }else{
                // With three matches, index 2 is the last one, so "next" stops there instead of
                // running past the array.
                if(rowList.length-1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DocumentMovePlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            getPageCache().put(FOCUS, String.valueOf(rowCount));
            TreeNode focusNode = rowList[rowCount];
            TreeView treeView = this.getControl(TREEVIEWWAP);
            // The node highlighted last time is kept Base64-encoded under "oldnode" and its colour
            // is cleared first, so only the current match stays blue.
            String oldnode = getPageCache().get("oldnode");
            TreeNode old = oldnode == null ? null : (TreeNode)SerializationUtils.deSerializeFromBase64(oldnode);
            if(old != null){
                old.setColor("");
                treeView.updateNode(old);
            }

            focusNode.setColor("blue");
            treeView.updateNode(focusNode);
            treeView.focusNode(focusNode);
            getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
        }
    }

    private void moveDoc() {
        TreeView tree = this.getControl(TREEVIEWWAP);
        // The focused node is the target directory; id "0" is the synthetic root built in
        // initTree.
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String docId = (String)map.get("id");
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // 目标目录需要有写入权限才能移动
        Collection<Long> permIds = DocumentUtils.getPermIds(modelId,DataTypeEnum.READ, DataTypeEnum.NO);
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(this.getModelId()));
        // The root "0" is never checked, so moving to the top level is always allowed.
        if(!"0".equals(docId) && permIds.contains(Long.valueOf(docId)) && !admin){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有目录【%s】的写入权限",
                    "DocumentMovePlugin_4", "fi-bcm-formplugin", new Object[0]), map.get("text")));
            return;
        }
        // The caller passes the ids of the documents to move as the "ids" custom parameter.
        List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("ids");

        for(Long id: ids){
            DynamicObject movedDoc = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
            // For the root target the parent becomes 0; otherwise it becomes the id loaded from
            // the selected directory row.
            if("0".equals(docId)){
                movedDoc.set("parentid", 0);
            }else{
                DynamicObject selectedDoc = BusinessDataServiceHelper.loadSingle(docId, "bcm_docmodel");
                movedDoc.set("parentid", selectedDoc.getLong("id"));
            }
            // Each document is saved on its own, so a failure partway leaves the earlier documents
            // already moved.
            BusinessDataWriter.save(movedDoc.getDynamicObjectType(), new Object[]{movedDoc});
        }
        // The caller receives the target directory id, or "0" for the root.
        this.getView().returnDataToParent(docId);
        this.getView().close();
    }

    private void initTree() {
        // 取目录
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFBuilder qfBuilder = new QFBuilder();
        // Only directory rows (type '1') of this model load, and the localized report-compilation
        // directory is left out of the targets.
        qfBuilder.add(new QFilter("model", "=", modelId));
        qfBuilder.add(new QFilter("type", "=", '1'));
        qfBuilder.add(new QFilter("name", "!=", ResManager.loadKDString("报表编制", "DocumentMovePlugin_5",
                "fi-bcm-formplugin", new Object[0])));
        // 添加权限过滤
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if(!adminUserBol) {
            // A non-administrator does not see directories they have no access to.
            qfBuilder.add(new QFilter("id", "not in", DocumentUtils.getPermIds(modelId, DataTypeEnum.NO)));
        }

        DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel",
                "id,name,parentid,fseq", qfBuilder.toArray(),"fseq ASC");
        TreeNode catalog = new TreeNode();
        List<Map<String, String>>  treeList = new ArrayList<>(10);
        if(!CollectionUtils.isEmpty(nodes)){
            for (DynamicObject node: nodes){
                Map<String, String>  memberMap=new HashMap<>(16);
                memberMap.put("id", node.getString("id"));
                memberMap.put("name", node.getString("name"));
                memberMap.put("parentid", node.getString("parentid"));
                treeList.add(memberMap);
            }
        }
        // The synthetic root has id "0", matching the parentid of top-level rows, so setEntryNode
        // hangs those rows under it; a row whose parent was filtered out is not reachable and is
        // not shown.
        catalog.setParentid("");
        catalog.setText(ResManager.loadKDString("根", "DocumentMovePlugin_6",
                "fi-bcm-formplugin", new Object[0]));
        catalog.setId("0");
        catalog.setIcon("kdfont kdfont-wenjianjia");;
        setEntryNode(catalog, treeList, catalog.getId());
        TreeView tree = this.getControl(TREEVIEWWAP);
        // Removing all nodes first keeps a repeated bind from adding a second root.
        tree.deleteAllNodes();
        tree.addNode(catalog);
        tree.expand(catalog.getId());
        tree.focusNode(catalog);
        // Search rebuilds its nodes from this JSON copy, not from the control.
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
    }

    /**
     * 创建树节点数据
     */
    private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Groups rows by parentid: rows A(parent 0) and B(parent A) give {"0":[A], "A":[B]}, which
        // createNode walks from headId.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(10);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /**
     * 构建节点的子节点
     */
    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // 根据head获取子节点
        List<Map<String, String>> list = nodeMap.get(headId);
        // A node with no entry in the map keeps null children, so leaves have no child list and
        // getTreeNodeListByText checks for null.
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if(children==null){
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setIcon("kdfont kdfont-wenjianjia");;
                String entryHeadId = map.get("id");
                // Recursion builds each child's subtree before the child is added, giving a
                // depth-first build of the whole tree.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    private void searchMember(String text) {
        // A fresh copy of the tree is read from the cache, so setting flags on these nodes does
        // not touch the cached JSON.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = this.getControl(TREEVIEWWAP);
        List<TreeNode> treeNodes = new ArrayList<>(10);
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<>(10);
        // 拿到全部树节点  ，展开全部树，之后 全部树更新到树控件
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes,"" );
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);

        // 更新完毕后再获取树把搜索出的树节点 定位 选中到树上
        if(treeNodes.size() > 0) {
            // Matches are stored in pre-order, which is the order previous/next walk through them;
            // FOCUS starts at the first match.
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, "0");
            // The first match is focused but not coloured and "oldnode" is not set; the blue
            // highlight starts with the first button press.
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DocumentMovePlugin_7",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Pre-order walk: a node is added before its children, so in root→A→B all three can match,
        // in that order.
        if (node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }
}
