/*
 * Keeps a permission-filtered catalog tree and a template list in step through the page cache.
 * refrushTree queries the model's catalogs and drops those with no permission. It caches the rest
 * as a flat JSON list under TREELIST, with the head id under HEADNODEID, then builds the tree and
 * focuses a node. A node click stores the focused and parent ids and calls refrushBillList, which
 * rebuilds the list filter from that cached JSON. Until refrushTree has run, the list is filtered
 * by model alone; subclasses supply the catalog entity and may narrow the filters.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.TemplateConstant;

/**
 * Base of the template lists: a catalog tree on the left (control "templatecatalog"), the
 * templates of the focused catalog and its children in the list "billlistap". Catalogs without
 * permission are left out of the tree; a read-only catalog disables the editing buttons.
 */
public abstract class AbstractTemplateListPlugin extends AbstractBaseListPlugin {

    /**
     * Page cache key of the focused catalog id; clicks and refrushTree write it, and
     * getCatalogqFilter reads it back.
     */
    protected static final String FOCUS_NODE_ID = TemplateConstant.FOCUSNODEID;
    protected static final String MODEL = "model";
    private static final String TREE_KEY = "templatecatalog";
    private static final String BILL_LIST_KEY = "billlistap";
    protected String[] btnAuth = {"bar_add", "bar_copy", "bar_delete", "bar_enable", "bar_disable"};
    /**
     * Kept as text because dealTemplatePermission compares it with "true"; any other value counts
     * as not read-only.
     */
    protected String isCategoryReadOnly = "false";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = getControl(TREE_KEY);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // Stored before the refresh because refrushBillList reads the focused id back from
                // the page cache, not from the event.
                getPageCache().put(FOCUS_NODE_ID, String.valueOf(evt.getNodeId()));
                getPageCache().put(TemplateConstant.PARENT, String.valueOf(evt.getParentNodeId()));
                refrushBillList();
            }
        });
    }

    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Catalog entity queried for the tree; its name is also the key under which permission classes
     * are cached and read.
     */
    protected abstract String getTemplateCataLogEntryEntity();

    /**
     * refrushTree reads id, number, name and parent from each row, so an override must keep those
     * fields.
     */
    protected String getSelectFields() {
        return "id,name,number,parent,catalogtype";
    }

    protected QFilter getCatalogtypeQFilter() {
        return TemplateCatalogTypeEnum.getTemplateCalcog();
    }

    protected boolean isUsePermissionCross() {
        return false;
    }

    /** Templates of the focused catalog and of its children; with isContainNull also those with no catalog. */
    protected QFilter getCatalogqFilter(boolean isContainNull) {
        // Returned alone when nothing is focused or the tree list is not cached yet, so the list
        // then shows every template of the model.
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        String focus = getPageCache().get(FOCUS_NODE_ID);
        String json = getPageCache().get(TemplateConstant.TREELIST);
        if (StringUtils.isEmpty(focus) || StringUtils.isEmpty(json)) {
            return filter;
        }
        // The walk only follows catalogs that are in the cached list, so children reachable only
        // through a hidden catalog are not included.
        List<Map<String, String>> treeList = treeList(json);
        List<Long> ids = new ArrayList<>(16);
        // For focus "10" with rows {id 11, parent 10} and {id 12, parent 11}, ids becomes [10, 11,
        // 12].
        collectChildren(focus, treeList, ids);
        QFilter catalog = new QFilter("templatecatalog", "in", ids);
        if (isContainNull) {
            // A templatecatalog of 0 marks a template with no catalog, which is what
            // TemplateImport writes when the model has no root catalog.
            catalog.or(new QFilter("templatecatalog", "=", 0L));
        }
        return filter.and(catalog);
    }

    /**
     * Hook for subclasses to narrow the list further; the base returns the filter it is given.
     */
    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        return qFilter;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> treeList(String json) {
        // refrushTree writes this JSON as a list of string maps, so the unchecked cast matches
        // that data.
        return SerializationUtils.fromJsonString(json, List.class);
    }

    /**
     * Depth-first: each node adds its own id and then its children's. Parent links must form a
     * tree, because the walk keeps no visited set.
     */
    private static void collectChildren(String nodeId, List<Map<String, String>> treeList, List<Long> ids) {
        ids.add(Long.valueOf(nodeId));
        for (Map<String, String> node : treeList) {
            if (nodeId.equals(node.get("parentid"))) {
                collectChildren(node.get("id"), treeList, ids);
            }
        }
    }

    protected void refrushBillList() {
        BillList billList = getControl(BILL_LIST_KEY);
        // Passing false leaves out templates without a catalog.
        billList.setFilter(getTemplateIdsQFilter(getCatalogqFilter(false)));
        billList.refresh();
    }

    /** Rebuilds the catalog tree of the model and focuses the cached node, else the root. */
    public void refrushTree() {
        String entityName = getTemplateCataLogEntryEntity();
        QFilter[] filters = {new QFilter(MODEL, "=", getModelId()), getCatalogtypeQFilter()};
        // Rows come ordered by "sequence", so treeList keeps that order for the tree builder.
        DynamicObjectCollection rows = QueryServiceHelper.query(getClass().getName(), entityName, getSelectFields(), filters, "sequence");
        // Permission classes must be cached first, because the next line reads the NO list from
        // that cache.
        cachePermClass(entityName);
        List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), entityName, DataTypeEnum.NO);
        // The cached focus is read before the rebuild; it may point at a catalog that is now gone
        // or hidden, which is checked below.
        String focus = getPageCache().get(FOCUS_NODE_ID);
        TreeNode root = new TreeNode();
        String headId = "";
        List<Map<String, String>> treeList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (noPerms.contains(row.getLong("id"))) {
                continue;
            }
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            node.put("parentid", row.getString("parent"));
            treeList.add(node);
            // The catalog whose parent is "0" is the head. If several rows qualify, the last one
            // wins. If the head is hidden, root keeps no id and the tree stays empty.
            if ("0".equals(row.getString("parent"))) {
                headId = row.getString("id");
                root.setId(headId);
                getPageCache().put(TemplateConstant.HEADNODEID, headId);
            }
        }
        root.setParentid("");
        // The head's own name is replaced by the localized root name.
        root.setText(getRootName());
        // Cached before the tree is built, for the list filter and the read-only parent walk.
        getPageCache().put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(root, treeList, headId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = getControl(TREE_KEY);
        // The tree is cleared even when nothing will be shown; on the early return below
        // FOCUS_NODE_ID keeps its old value.
        tree.deleteAllNodes();
        if (StringUtils.isEmpty(root.getId())) {
            return;
        }
        tree.addNode(root);
        // Falls back to the head when there is no cached focus or the cached node is no longer in
        // the list.
        if (focus == null || getCurTreeNode(treeList, focus) == null) {
            focus = root.getId();
        }
        getPageCache().put(FOCUS_NODE_ID, focus);
        // focusNode needs only the id, so the parent is null and the text is empty.
        tree.focusNode(new TreeNode(null, focus, ""));
    }

    protected void cachePermClass(String entityName) {
        // Cached in the page cache per entity, model and current user, for getPermissionMap to
        // read.
        PermClassCache.cacheNewPermission(getPageCache(), entityName, String.valueOf(getModelId()), RequestContext.get().getUserId());
    }

    /**
     * Linear scan by id. Returns null when no listed node has the id, for example "0", the head's
     * parent.
     */
    protected Map<String, String> getCurTreeNode(List<Map<String, String>> treeList, String nodeId) {
        for (Map<String, String> node : treeList) {
            if (nodeId.equals(node.get("id"))) {
                return node;
            }
        }
        return null;
    }

    /** True when the node or one of its parents is held read-only. */
    protected boolean findReadParentNode(List<Map<String, String>> treeList, Map<String, String> treeNode) {
        List<Long> readOnly = PermClassCache.getPermissionMap(getPageCache(), getTemplateCataLogEntryEntity(), DataTypeEnum.READ);
        Map<String, String> node = treeNode;
        // Walks up through parentid: for node 12 → 11 → 10 → "0", it stops at "0" with false
        // unless one of 12, 11 or 10 is in the READ list.
        while (node != null) {
            if (readOnly.contains(Long.valueOf(node.get("id")))) {
                return true;
            }
            node = getCurTreeNode(treeList, node.get("parentid"));
        }
        return false;
    }

    /** The template opens read-only when its catalog or its own permission class is read-only. */
    protected void dealTemplatePermission(long templateId) {
        // Either the catalog flag or a READ permission class on the template itself makes it
        // read-only.
        boolean readOnly = "true".equals(isCategoryReadOnly)
                || PermClassCache.getPermissionMap(getPageCache(), "bcm_templateentity", DataTypeEnum.READ).contains(templateId);
        // Stored as "true" or "false" under the key "template" for later reads of the page cache.
        getPageCache().put("template", String.valueOf(readOnly));
    }

    protected DynamicObject[] getSelectedTempDynaObjs() {
        BillList billList = getControl(BILL_LIST_KEY);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids.length == 0) {
            // Returns null rather than an empty array when nothing is selected, so callers must
            // check.
            return null;
        }
        // Loads the full template objects for the selected primary keys.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bcm_templateentity"));
    }

    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        DynamicObject[] objs = getSelectedTempDynaObjs();
        // Shows the tip and still returns null, so the caller has to stop on null.
        if (objs == null) {
            getView().showTipNotification(noSelectedMsg);
        }
        return objs;
    }
}
