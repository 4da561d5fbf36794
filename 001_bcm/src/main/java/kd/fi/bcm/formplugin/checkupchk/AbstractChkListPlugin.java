/*
 * Drives a list page whose rows are filtered by model, by the organisation picked in a tree and by
 * dimension fields that subclasses define. The page cache carries the selected and root node ids
 * between requests. initialize rebuilds orgTabInfo from those ids, and tree clicks and
 * initLeftTree rewrite both the cache and orgTabInfo. Changes to model, cslscheme or a dimension
 * re-run setup in a fixed order and then call refreshBillList. That method either applies the
 * given filter with the subclass ordering or shows no rows, while getQFilter builds the full
 * condition from model, orgTabInfo and getUserSelectF7Filter.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * Base of the check report lists: the organisation tree on the left, the dimension fields on top
 * and the bill list filtered by both. The selected organisation is kept in the page.
 */
public abstract class AbstractChkListPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener, TreeNodeClickListener {

    protected static final String TREE_ENTITY = "treeview_entity";
    /**
     * The page-cache value is the node id as text; an empty or "null" value is read as no
     * selection.
     */
    protected static final String SELECTED_NODE = "entityselectedNodeId";
    /**
     * The cached root id is compared with the selected id to decide whether the whole tree is
     * selected.
     */
    private static final String ROOT_NODE = "entityrootNodeId";

    /**
     * An id of 0 means no organisation is selected. The object is replaced rather than changed
     * whenever the selection moves.
     */
    protected OrgTabInfo orgTabInfo = new OrgTabInfo(0L, false);

    /** The selected organisation of the tree, and whether it is the tree's root. */
    public static class OrgTabInfo {
        private final long id;
        private final boolean ifSelectRoot;

        public OrgTabInfo(long id, boolean ifSelectRoot) {
            this.id = id;
            this.ifSelectRoot = ifSelectRoot;
        }

        public long getId() {
            return id;
        }

        public boolean isIfSelectRoot() {
            return ifSelectRoot;
        }
    }

    /** Dimension fields that must all be set before the list shows rows. */
    public abstract List<String> getDimKeys();

    /** Dimension fields remembered as the user's choice. */
    public abstract List<String> getUserSelectDimKeys();

    /**
     * Called right after initCslschemeValue, both on new data and on a model change, and only when
     * a model is set.
     */
    public abstract void setDefaultProcess();

    /** Condition added for reports whose formula has no template. */
    public abstract QFilter getTmpSpecialHandleQfilter();

    /** Condition on the list from the dimension fields. */
    public abstract QFilter getUserSelectF7Filter();

    public abstract String getFyNum();

    public abstract long getPeriodId();

    public abstract long getScenarioId();

    /**
     * When false, refreshBillList ignores its filter and empties the list.
     */
    abstract boolean isRefreshBilllist();

    /**
     * Called only after the filter has been set on the list.
     */
    abstract void billistOrderBy(BillList billList);

    @Override
    public void initialize() {
        super.initialize();
        String selected = getPageCache().get(SELECTED_NODE);
        // For example, a cached "1234" gives 1234, while a missing, empty or "null" value gives 0;
        // any other non-numeric text makes parseLong throw.
        long id = selected == null || selected.isEmpty() || "null".equals(selected) ? 0L : Long.parseLong(selected);
        // The root flag is true only when a selection exists and equals the cached root id.
        orgTabInfo = new OrgTabInfo(id, selected != null && selected.equals(getPageCache().get(ROOT_NODE)));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE_ENTITY);
        // The tree control may be absent from a subclass form, so the listener is registered only
        // when the tree exists.
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Remembered dimension values are applied first. Scheme and process setup run only for a
        // non-zero model, and the tree is built last because it reads cslscheme.
        refreshBillByUserSelect(getUserSelectDimKeys(), false);
        if (getModelId() != 0L) {
            initCslschemeValue(String.valueOf(getModelId()), false);
            setDefaultProcess();
        }
        initLeftTree();
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The order matters: initLeftTree reads the cslscheme value that initCslschemeValue has
        // just set.
        if ("model".equals(key)) {
            propertyChangedModelUse(getUserSelectDimKeys());
            initCslschemeValue(String.valueOf(getModelId()), true);
            setDefaultProcess();
            initLeftTree();
        } else if ("cslscheme".equals(key)) {
            // Only the first entry of the change set is saved as the user's choice.
            saveUserChangedCslscheme(e.getChangeSet()[0].getNewValue());
            initLeftTree();
        } else if (getDimKeys().contains(key)) {
            if (getUserSelectDimKeys().contains(key)) {
                propertyChangedDimUse(key, e.getChangeSet()[0].getNewValue(), false, false);
            }
        } else {
            // Changes to any other field return here, so they never refresh the list.
            return;
        }
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // A null node id becomes "" and so id 0; a non-numeric id would make parseLong throw.
        String nodeId = e.getNodeId() == null ? "" : e.getNodeId().toString();
        getPageCache().put(SELECTED_NODE, nodeId);
        orgTabInfo = new OrgTabInfo(nodeId.isEmpty() ? 0L : Long.parseLong(nodeId), nodeId.equals(getPageCache().get(ROOT_NODE)));
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    /** Rebuilds the organisation tree of the model and view, keeping the selected node when still there. */
    @SuppressWarnings("unchecked")
    protected void initLeftTree() {
        TreeView tree = getControl(TREE_ENTITY);
        // Old nodes are cleared first so that a rebuild never stacks a second tree.
        tree.deleteAllNodes();
        String showType = getPageCache().get("showType");
        AbstractTreeNode<Object> root = getModelId() == 0L ? null
                : (AbstractTreeNode<Object>) initOrgTree(getModelId(), showType == null ? "name" : showType, getModel().getValue("cslscheme") != null, true);
        // Without a root, the root key is dropped and the selection is reset to 0, but
        // SELECTED_NODE is kept for a later rebuild.
        if (root == null) {
            getPageCache().remove(ROOT_NODE);
            orgTabInfo = new OrgTabInfo(0L, false);
            return;
        }
        TreeNode rootNode = new TreeModel<>(root).buildEntryTree(tree);
        getPageCache().put(ROOT_NODE, root.getId());
        String selected = getPageCache().get(SELECTED_NODE);
        // The earlier selection survives the rebuild only if its id is found in the new tree;
        // otherwise the root is focused and cached as the selection.
        TreeNode focus = selected == null ? null : rootNode.getTreeNode(selected, 20);
        if (focus == null) {
            focus = rootNode;
            getPageCache().put(SELECTED_NODE, root.getId());
        }
        tree.focusNode(focus);
        orgTabInfo = new OrgTabInfo(Long.parseLong(focus.getId()), focus.getId().equals(root.getId()));
    }

    /** The list's condition: the model, the selected organisation (none for the root) and the dimension fields. */
    public QFilter getQFilter() {
        QFilter filter = new QFilter("model", "=", getModelId());
        // If the root is selected, or nothing is (id 0), no org condition is added, so the list
        // covers every organisation of the model.
        if (orgTabInfo.getId() != 0L && !orgTabInfo.isIfSelectRoot()) {
            filter.and(new QFilter("org", "=", orgTabInfo.getId()));
        }
        QFilter userFilter = getUserSelectF7Filter();
        if (userFilter != null) {
            filter.and(userFilter);
        }
        return filter;
    }

    /**
     * Changes the given filter in place, adding the subclass condition only when that condition is
     * non-null.
     */
    protected void setNoneTempalteFilter(QFilter filter) {
        QFilter special = getTmpSpecialHandleQfilter();
        if (special != null) {
            filter.and(special);
        }
    }

    /** Shows the rows matching the filter, or none while a dimension field is empty. */
    protected void refreshBillList(QFilter filter) {
        BillList billList = getControl("billlistap");
        // Clearing the selection stops rows picked under the old filter from staying selected.
        billList.clearSelection();
        if (isRefreshBilllist()) {
            billList.setFilter(filter);
            billistOrderBy(billList);
        } else {
            // The condition 1 = 0 never matches, so the list refreshes with no rows.
            billList.setFilter(new QFilter("1", "=", 0));
        }
        billList.refresh();
    }

    /** The user's permission on the organisation; everything for a model manager. */
    protected Integer getOrgMemberPerm(String orgId) {
        // When the cached "isroot" value is "true", the permission map is skipped and READWRITE is
        // returned.
        if ("true".equals(getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        }
        Object perm = getPermMapFromCache().get(orgId);
        // An id missing from the map gives NOPERM; otherwise the stored value's text is parsed,
        // for example "2" gives 2.
        return perm == null ? PermEnum.NOPERM.getValue() : Integer.valueOf(perm.toString());
    }

    protected boolean isOrgMemberHavePerm(String orgId) {
        // False only when the resolved permission is NOPERM, which includes ids missing from the
        // permission map.
        return getOrgMemberPerm(orgId) != PermEnum.NOPERM.getValue();
    }
}
