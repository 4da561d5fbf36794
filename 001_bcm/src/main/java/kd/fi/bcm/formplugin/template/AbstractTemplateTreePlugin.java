/*
 * Builds and maintains an editable catalog tree for one catalog type of the current model.
 * refreshTree runs after the page's data is created, after a catalog form closes and after a
 * successful delete; it links every catalog under its parent. The add and edit buttons open the
 * catalog entity's form modally, passing the model, the type and the first selected node as parent
 * or id. Delete asks for confirmation first and only deletes in confirmCallBack when no record and
 * no child catalog refers to the selected ids.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Catalog tree ("templatecatalog") of the catalogs of one type, which class the records of
 * {@link #getEntryEntity()}; catalogs are added, edited and deleted from the toolbar.
 */
public abstract class AbstractTemplateTreePlugin extends AbstractBaseFormPlugin {
    protected static final String TREE = "templatecatalog";
    /**
     * Callback id that ties the confirmation dialog to the check in confirmCallBack.
     */
    private static final String DELETE_CONFIRM = "deletecatalog_comfirm";

    /** The entity whose records are classed by the catalogs (field "templatecatalog"). */
    protected abstract String getEntryEntity();

    /**
     * Value of the catalogtype field; it limits the tree and is passed to the catalog form.
     */
    protected abstract String getCatalogType();

    protected String getTemplateCataLogEntryEntity() {
        return "bcm_templatecatalog";
    }

    protected QFilter getCatalogtypeQFilter() {
        return new QFilter("catalogtype", "=", getCatalogType());
    }

    protected String getRootName() {
        return ResManager.loadKDString("全部", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is not called for the "toolbarap" toolbar.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshTree();
    }

    protected void refreshTree() {
        QFilter filter = new QFilter("model", "=", getModelId()).and(getCatalogtypeQFilter());
        Map<String, TreeNode> nodes = new HashMap<>(16);
        List<TreeNode> roots = new ArrayList<>(1);
        // Every row is indexed by id first, so the second pass finds each parent no matter where
        // it came in the rows.
        List<DynamicObject> rows = QueryServiceHelper.query(getTemplateCataLogEntryEntity(), "id,name,parent", filter.toArray(), "sequence");
        for (DynamicObject row : rows) {
            nodes.put(row.getString("id"), new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            // A node whose parent is not among this model's catalogs of this type becomes a root,
            // for example one with parent "0". Its text becomes the root name and it is shown
            // opened.
            if (parent == null) {
                node.setText(getRootName());
                node.setIsOpened(true);
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeView tree = getControl(TREE);
        tree.deleteAllNodes();
        // The whole tree is redrawn on every refresh.
        tree.addNodes(roots);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Read once for every button; the list may be empty.
        List<String> selected = this.<TreeView>getControl(TREE).getTreeState().getSelectedNodeId();
        switch (evt.getItemKey()) {
            case "btn_addcatalog":
            case "btn_editcatalog":
                FormShowParameter param = new FormShowParameter();
                param.setFormId(getTemplateCataLogEntryEntity());
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                param.setCustomParam("catalogtype", getCatalogType());
                // Add passes the selection as "parentid" and edit passes it as "id"; with nothing
                // selected the value is null.
                param.setCustomParam(evt.getItemKey().equals("btn_addcatalog") ? "parentid" : "id", selected.isEmpty() ? null : selected.get(0));
                // The action id is the catalog entity name, which closedCallBack matches.
                param.setCloseCallBack(new CloseCallBack(this, getTemplateCataLogEntryEntity()));
                getView().showForm(param);
                break;
            case "btn_delcatalog":
                // Nothing selected means no dialog and no delete.
                if (!selected.isEmpty()) {
                    getView().showConfirm(ResManager.loadKDString("确认删除所选分类？", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (DELETE_CONFIRM.equalsIgnoreCase(event.getCallBackId()) && "yes".equalsIgnoreCase(event.getResultValue())) {
            List<Long> ids = new ArrayList<>();
            // The selection is read again when the answer arrives, and every selected id is used,
            // not only the first.
            this.<TreeView>getControl(TREE).getTreeState().getSelectedNodeId().forEach(id -> ids.add(Long.valueOf(id)));
            // All or nothing: if any selected catalog has a record or a child catalog, none of
            // them is deleted.
            if (QueryServiceHelper.exists(getEntryEntity(), new QFilter("templatecatalog", "in", ids).toArray())
                    || QueryServiceHelper.exists(getTemplateCataLogEntryEntity(), new QFilter("parent", "in", ids).toArray())) {
                getView().showTipNotification(ResManager.loadKDString("分类下存在下级分类或记录，不能删除。", "AbstractTemplateTreePlugin_2", "fi-bcm-formplugin"));
                return;
            }
            DeleteServiceHelper.delete(getTemplateCataLogEntryEntity(), new QFilter("id", "in", ids).toArray());
            refreshTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Refreshes on every close of the catalog form, whether or not anything was saved.
        if (getTemplateCataLogEntryEntity().equalsIgnoreCase(event.getActionId())) {
            refreshTree();
        }
    }
}
