/*
 * Shows a tree of disclosure template catalogs for one model in a selection dialog and returns the
 * focused node to the caller when the user confirms. The tree is built in beforeBindData and
 * cached as JSON under TREEROOT. Pressing Enter in the search box matches node text against that
 * cached copy, stores the matches under ROWLIST and the current match index under FOCUS. The
 * previous and next buttons read both keys to move the index. The highlighted node is kept
 * base64-serialized under "oldnode" so its colour can be cleared when focus moves on, which means
 * searching depends on the tree having been built first.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DiscTemplateCatalogSelectPlugin extends AbstractBaseFormPlugin {

    protected static final String TREEVIEWWAP = "treeviewap";

    /**
     * Page-cache key where initTree stores the built tree as JSON for searchMember to read back.
     */
    protected static final String TREEROOT = "treeroot";

    /**
     * Page-cache key for the JSON array of nodes matched by the last search; it is set to null
     * when the search text is empty, and the step buttons then show a tip instead of moving.
     */
    protected static final String ROWLIST = "rowlist";

    /**
     * Page-cache key for the index, kept as a string, of the match that currently has focus within
     * ROWLIST.
     */
    protected static final String FOCUS = "focus";

    /**
     * Custom parameter carrying the id of the node that should have focus when the tree first
     * opens.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";

    @Override
    public void initialize() {
        super.initialize();

        Search se = this.getControl("searchap");
        // Search runs on Enter. The text is lower-cased with the English locale and trimmed before
        // matching.
        se.addEnterListener(searchEvent -> {
            if(searchEvent.getText() != null && !"".equals(searchEvent.getText())){
                searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put(ROWLIST,null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }

        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // searchbefore and searchnext have no cases in the switch in click; they are handled after
        // it.
        this.addClickListeners("btn_confirm","btn_cancel","searchbefore","searchnext");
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
        switch (key){
            case "btn_confirm":
                doConfirm();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                break;
        }
        // Steps to the previous or next match. Example: with three matches and FOCUS at 1,
        // searchnext moves to 2. A further searchnext is then refused because 2 equals length-1,
        // and searchbefore at 0 is refused in the same way.
        if ("searchbefore".equals(key) || "searchnext".equals(key)){
            String rowcache = this.getPageCache().get(ROWLIST);
            if(rowcache == null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u9700\u8981\u641c\u7d22\u7684\u5185\u5bb9\u540e\u6309\u56de\u8f66\u952e\u3002", "DiscTemplateCatalogSelectPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The match list written by searchMember is rebuilt from its JSON form.
            TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
            if("searchbefore".equals(key)){
                if(0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "DiscTemplateCatalogSelectPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }else{
                    rowCount--;
                }
            }else{
                if((rowList.length-1) == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "DiscTemplateCatalogSelectPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }else{
                    rowCount++;
                }
            }
            // The new index is stored first so the next click continues from this match.
            this.getPageCache().put(FOCUS,String.valueOf(rowCount));
            TreeNode focusNode = rowList[rowCount];
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            // The node highlighted on the previous step, if any, loses its colour before the new
            // match is coloured blue, so only the latest stepped-to match stays highlighted.
            String oldnode = this.getPageCache().get("oldnode");
            TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
            if(old != null){
                old.setColor("");
                treeView.updateNode(old);
            }
            focusNode.setColor("blue");
            treeView.updateNode(focusNode);
            treeView.focusNode(focusNode);
            // The focused node is remembered here so the next step can clear its colour.
            this.getPageCache().put("oldnode",SerializationUtils.serializeToBase64(focusNode));
        }

    }

    /**
     * Returns the tree's focused node, as the map the tree state provides, to the parent form and
     * closes the dialog. That node is the one set by initTree, by searching, or by the user's own
     * selection.
     */
    public void doConfirm(){
        TreeView tree = (TreeView) this.getControl("treeviewap");
        Map<String,Object> map = tree.getTreeState().getFocusNode();
        this.getView().returnDataToParent(map);
        this.getView().close();

    }

    private void initTree(){
        // modelId must be passed as a Long custom parameter.
        long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        TreeNode templatecatalog = new TreeNode();
        String selectFields = "id,name,number,parent,catalogtype";
        // Only catalogs that belong to this model and match the app's catalog-type filter are
        // loaded, ordered by sequence.
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter ftype = getCatalogtypeQFilter();

        DynamicObjectCollection dcs;
        String headid = "";
        String headName = "";
        dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_tmplcatalog", selectFields, new QFilter[] { fmodelid, ftype }, "sequence");
        // A flat list of id, number, name and parentid maps, which BCMTreeUtils.setEntryNode
        // receives together with the root id.
        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject catalogDy : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", catalogDy.get("id").toString());
                memberMap.put("number", (String) catalogDy.get("number"));
                memberMap.put("name", (String) catalogDy.get("name"));
                memberMap.put("parentid", catalogDy.get("parent").toString());
                treeList.add(memberMap);
                // A row whose parent is "0" is taken as the root. If there are several such rows,
                // the last one in sequence order wins.
                if("0".equals(catalogDy.get("parent").toString())){
                    headid = catalogDy.get("id").toString();
                    headName = catalogDy.getString("name");
                    templatecatalog.setId(headid);
                }
            }
        }
        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        // If no root row was found, the root has no id and the tree control is left unchanged.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }
        TreeView tree = (TreeView) this.getControl("treeviewap");
        tree.deleteAllNodes();
        tree.addNode(templatecatalog);

        String focusnodeid = (String) this.getView().getFormShowParameter().getCustomParam(FOCUS_NODE_ID);

        // Focuses the node named by focusnodeid if it exists in the built tree. Otherwise,
        // including when the parameter is empty, the root gets focus.
        TreeNode fo = findFocusNodeById(focusnodeid, templatecatalog);
        if(fo==null){
            fo = templatecatalog;
        }
        tree.focusNode(fo);
        // Cached for searchMember, which searches this copy rather than the control.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(templatecatalog));
    }

    /**
     * Depth-first search that returns the first node, in child order, whose id equals the given
     * id. It returns null for an empty id, a null tree or no match.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree){
        if (StringUtils.isEmpty(id) || tree==null){
            return null;
        }else if (id.equals(tree.getId())){
            return tree;
        }else{
            if (tree.getChildren()!=null){
                for (TreeNode c: tree.getChildren()) {
                    TreeNode fc = findFocusNodeById(id, c);
                    if (fc!=null){
                        return fc;
                    }
                }
            }
        }
        return null;
    }

    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = (TreeView) this.getControl("treeviewap");
        List<TreeNode> treeNodes = new ArrayList<>(10);
        getTreeNodeListByText(root, treeNodes, text);
        // Collecting with empty text matches every node, because every string contains the empty
        // string. All nodes are then marked opened so that any match is visible.
        List<TreeNode> alltreeNodes = new ArrayList<>(10);
        getTreeNodeListByText(root, alltreeNodes, "");
        for(TreeNode treeNode : alltreeNodes){
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if(treeNodes.size() > 0){
            // Matches are stored in tree pre-order and the first one gets focus. FOCUS is reset to
            // 0 on every new search.
            this.getPageCache().put(ROWLIST,SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            this.getPageCache().put(FOCUS,"0");
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "DiscTemplateCatalogSelectPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Walks the tree in pre-order and adds each node whose text contains the given text, ignoring
     * case; searchMember already passes the text lower-cased and trimmed.
     */
    private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
    }

    /**
     * Overridable hook that supplies the catalog-type filter; by default it comes from the current
     * business app id.
     */
    protected QFilter getCatalogtypeQFilter(){
        return DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
    }

}
