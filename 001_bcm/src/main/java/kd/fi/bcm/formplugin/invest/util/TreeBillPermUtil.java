/*
 * Wraps a form view with fluent settings for the model id and the tree and bill entity names, and
 * returns the bill ids the current user has no permission for. setModelId and setEntityNameRBill
 * should be called before noPermEntryIds, because both feed its permission query.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Permission of the bills listed under a catalog tree: the bills the user may not see by their
 * permission class.
 */
public class TreeBillPermUtil {
    private final IFormView view;
    private String modelId;
    private String entityNameLTree;
    private String entityNameRBill;

    public TreeBillPermUtil(IFormView view) {
        this.view = view;
    }

    public TreeBillPermUtil setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public TreeBillPermUtil setEntityNameLTree(String entityNameLTree) {
        this.entityNameLTree = entityNameLTree;
        return this;
    }

    public TreeBillPermUtil setEntityNameRBill(String entityNameRBill) {
        this.entityNameRBill = entityNameRBill;
        return this;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityNameLTree() {
        return entityNameLTree;
    }

    /** Ids of the bills held in permission group "1" (no permission) for the current user. */
    public List<Long> noPermEntryIds() {
        List<Long> ids = PermClassEntityHelper.getPermissionMap(entityNameRBill, modelId, RequestContext.get().getUserId()).get("1");
        // A missing group gives an empty list. Otherwise the ids are copied into a new list, so
        // callers may change it without touching the permission map.
        return ids == null ? new ArrayList<>(0) : new ArrayList<>(ids);
    }
}
