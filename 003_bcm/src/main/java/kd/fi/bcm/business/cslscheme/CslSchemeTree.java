/*
 * Builds a platform TreeNode tree from this string-keyed node and all its descendants. It walks
 * the inherited child list depth first.
 */
package kd.fi.bcm.business.cslscheme;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class CslSchemeTree  extends AbstractTreeNode<String> {

    private static final long serialVersionUID = 1L;

    public CslSchemeTree(String id, String name) {
        super(id, name);
    }

    /**
     * Copies id and name into a new TreeNode, then converts each child recursively and sets the
     * child's parent id to this node's id. Every child must be a CslSchemeTree, because it is cast
     * before the recursive call.
     */
    public TreeNode trans2TreeNode(){
        TreeNode node = new TreeNode();
        node.setId(this.getId());
        node.setText(this.getName());

        List<ITreeNode<String>> children = this.getChildren();
        if(!children.isEmpty()){
            for(ITreeNode<String> child:children){
                CslSchemeTree temp = (CslSchemeTree) child;
                TreeNode treeNode = temp.trans2TreeNode();
                if(treeNode!=null){
                    node.addChild(treeNode);
                    treeNode.setParentid(node.getId());
                }

            }
        }

        return node;
    }
}
