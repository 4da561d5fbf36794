/*
 * Shows a dialog with the tree of template catalogs for a model, lets the user search it and step
 * through the matches, and closes on confirm or cancel. initTree loads the catalog rows, drops
 * rows the user has no right to see, builds the tree under the top-level row, focuses a node the
 * caller asks for, and caches the tree as JSON. The search box and the previous/next buttons work
 * on that cached copy: a search stores the matches and a current index in the page cache, and each
 * button press moves the index and recolours the focused node. getCatalogtypeQFilter and
 * getRootName are protected, so a subclass can change which catalogs load and what the root is
 * called.
 */
package kd.fi.bcm.formplugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class FileListEntityMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Page-cache keys as in the search flow: TREEROOT is the tree as JSON, ROWLIST the JSON array
     * of matches, FOCUS the current match index; FOCUS_NODE_ID names the custom parameter holding
     * the node to focus first.
     */
    protected static final String TREEVIEWWAP = "treeviewap";
    protected static final String TREEROOT = "treeroot";
    protected static final String ROWLIST = "rowlist";
    protected static final String FOCUS = "focus";
    private static final String FOCUS_NODE_ID = "focusnodeid";

    @Override
    public void initialize() {
        super.initialize();
        Search se = this.getControl("searchap");
        se.addEnterListener(searchEvent-> {
                if(searchEvent.getText() == null || "".equals(searchEvent.getText())){
                    // Clearing ROWLIST makes previous/next ask for a new search instead of reusing
                    // old matches.
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                // Locale.ENGLISH gives the same lowercasing on every server locale, matching the
                // lowercasing in getTreeNodeListByText.
                searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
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
        initTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_confirm":
                doConfirm();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                break;
        }
        // Previous/next moves FOCUS within the cached matches, stopping at either end; with two
        // matches, "next" from index 1 only shows a tip.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String rowcache = this.getPageCache().get(ROWLIST);
            if(rowcache == null){
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "FileListEntityMovePlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
            if("searchbefore".equals(key)){
                if(0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "FileListEntityMovePlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            }else{
                if(rowList.length-1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "FileListEntityMovePlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            getPageCache().put(FOCUS, String.valueOf(rowCount));
            TreeNode focusNode = rowList[rowCount];
            TreeView treeView = this.getControl(TREEVIEWWAP);
            // The previously highlighted node is restored to no colour before the new one turns
            // blue, so one match is marked at a time.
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

    public void doConfirm() {
        // Confirm only closes the dialog and sends nothing back to the caller.
        this.getView().close();
    }

    private void initTree() {
        //取目录模板
        long modelID = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        TreeNode templatecatalog = new TreeNode();
        String selectFields = "id,name,number,parent,catalogtype";
        QFilter fmodelid = new QFilter("model", "=", modelID);
        // Rows of the catalog types from getCatalogtypeQFilter load, plus any row whose parent is
        // 0, so the top-level catalog is always read even when its type does not match.
        QFilter ftype = getCatalogtypeQFilter().or("parent.id", "=", 0);
        String headid = "";
        String headName = "";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templatecatalog",
                selectFields, new QFilter[]{fmodelid, ftype}, "sequence");
        // Permissions must be cached in the page cache first, because getPermissionMap reads them
        // from there.
        PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(modelID));
        // 添加权限过滤
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelID));
        List<Long> noPerms = PermClassCache.getPermissionMap(this.getPageCache(), DataTypeEnum.NO.getIndex());
        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                // Administrators of the model see every row; others skip rows in the no-access
                // list.
                if(!adminUserBol && noPerms.contains(task.getLong("id"))){
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // The row with parent 0 becomes the root id; if several rows have parent 0, the
                // last one in sequence order wins.
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    headName = this.getRootName();
                    templatecatalog.setId(headid);
                }
            }
        }
        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // Children are attached under headid; if the top-level row was filtered out, headid stays
        // "" and nothing is attached.
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        // Without a root id the tree control is left empty and TREEROOT is never cached, a case
        // searchMember has to handle.
        if(StringUtils.isEmpty(templatecatalog.getId())){
            return;
        }
        TreeView tree = this.getControl(TREEVIEWWAP);
        tree.deleteAllNodes();
        tree.addNode(templatecatalog);

        //定位
        String focusnodeid = (String) this.getView().getFormShowParameter().getCustomParam(FOCUS_NODE_ID);
        // The node named by the caller is focused if it is in the visible tree; otherwise the root
        // is focused.
        TreeNode fo = findFocusNodeById(focusnodeid, templatecatalog);
        if(fo == null){
            fo = templatecatalog;
        }
        tree.focusNode(fo);
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(templatecatalog));
    }

    /**
     * Depth-first search by id that returns the first match, or null for an empty id, a null tree
     * or no match.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if(StringUtils.isEmpty(id) || tree == null){
            return null;
        }
        if(id.equals(tree.getId())){
            return tree;
        }
        if(tree.getChildren() != null) {
            for (TreeNode c : tree.getChildren()) {
                TreeNode fc = findFocusNodeById(id, c);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }

    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        // The tree may never have been cached when initTree returned early, so a search then only
        // shows the "no data" tip.
        if (root == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "FileListEntityMovePlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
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
            // Matches are kept in pre-order, which becomes the previous/next order, and the index
            // starts at 0 on the first match.
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, "0");
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "FileListEntityMovePlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Both sides are lowercased with the English locale, so "Tmp" matches the search "tmp"; a
        // parent is listed before its children.
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }

    /**
     * Filter for the catalog types this dialog lists; initTree ORs it with the parent-is-0 filter.
     */
    protected QFilter getCatalogtypeQFilter() {
        return TemplateCatalogTypeEnum.getTemplateCalcog();
    }

    /**
     * Localized text shown on the root node instead of the top-level row's own name.
     */
    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "FileListEntityMovePlugin_5",
                "fi-bcm-formplugin", new Object[0]);
    }
}
