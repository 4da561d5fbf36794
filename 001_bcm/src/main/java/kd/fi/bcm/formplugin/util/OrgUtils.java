/*
 * Passes the ids of the form's model, scenario, year and period fields to OrgServiceHelper
 * together with the organisation rows. One method returns the processed collection; the other
 * works on a given tree root.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/** 按界面上的模型、情景、财年、期间处理不参与合并的组织 */
public class OrgUtils {

    private static Long getId(IDataModel model, String key) {
        Object value = model.getValue(key);
        // An empty field, or a value that is not a DynamicObject, is passed on as a null id.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, IDataModel model) {
        return OrgServiceHelper.dealNoMergeOrgList(doc, getId(model, "model"), getId(model, "scenario"), getId(model, "year"), getId(model, "period"));
    }

    public static void dealNoMergeOrgs(DynamicObjectCollection doc, IDataModel model, OrgTreeNode root) {
        OrgServiceHelper.dealNoMergeOrgs(doc, getId(model, "model"), getId(model, "scenario"), getId(model, "year"), getId(model, "period"), root);
    }
}
