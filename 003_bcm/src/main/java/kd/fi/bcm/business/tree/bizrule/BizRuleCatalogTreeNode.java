/*
 * Catalog node for business rules, built from a catalog row found by its scene id.
 */
package kd.fi.bcm.business.tree.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class BizRuleCatalogTreeNode extends AbstractTreeNode<Object> {

    public BizRuleCatalogTreeNode(String id, String name) {
        super(id, name);
    }

    public BizRuleCatalogTreeNode(String id, String name, ITreeNode<Object> parent) {
        super(id, name, parent);
    }

    /**
     * Scans rows in order and builds a node from the first row whose scene.id equals scenarioId,
     * using the row's id, its name, and its number as data. Returns null when no row matches or
     * the collection is empty.
     */
    public static BizRuleCatalogTreeNode constructBizRuleCatalogTreeNodeById(long scenarioId, DynamicObjectCollection collection) {
        for (DynamicObject dynamicObject : collection) {
            if(dynamicObject.getLong("scene.id") == scenarioId){
                BizRuleCatalogTreeNode node = new BizRuleCatalogTreeNode(String.valueOf(dynamicObject.getLong("id")),dynamicObject.getString("name"));
                node.setData(dynamicObject.getString("number"));
                return node;
            }
        }
        return null;
    }
}
