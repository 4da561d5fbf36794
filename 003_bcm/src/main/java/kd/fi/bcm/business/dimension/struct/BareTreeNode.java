/*
 * Tree node that carries a dimension member as its data and is used by BareTree for both loaded
 * and newly created members. The parent-taking constructor also registers the node among its
 * parent's children, so the parent link and the child list stay consistent.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class BareTreeNode extends AbstractTreeNode<DynamicObject> {


    public BareTreeNode(String id, String name, DynamicObject data) {
        super(id,name);
        setData(data) ;
    }


    public BareTreeNode(String id,String name,  DynamicObject data, ITreeNode<DynamicObject> parent) {
        super(id, name, parent) ;
        // The contains check prevents adding the same node to the parent's child list twice.
        if (!parent.getChildren().contains(this)) {
            parent.addChild(this);
        }
        setData(data);
    }

    @Override
    public String toString() {
        if (CollectionUtils.isEmpty(getChildren())) {
            return String.format("BareTreeNode{ %s -> %s}", getName(), "[]");
        }
        // Prints the node's name followed by its direct children's names, for example
        // "BareTreeNode{ A -> B,C}"; a node without children prints "[]".
        return String.format("BareTreeNode{ %s -> %s}", getName() , String.join(",", getChildren().stream().map(x->x.getName()).collect(Collectors.toList())));
    }
}
