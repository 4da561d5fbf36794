/*
 * Organization tree node holding a number, storage type and final name, plus a child count that
 * addChild, removeChild and removeAll keep in step with the inherited child list.
 */
package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;
    private String number;
    private String storagetype;
    private String finalname;
    /**
     * Counts only changes made through the overrides below; it starts at 0 and is never recomputed
     * from the list.
     */
    private int childsize = 0;

    public OrgTreeNode(String id, String name) {
        super(id, name);
    }

    public OrgTreeNode(String id, String name, String number) {
        super(id, name);
        this.number = number;
    }

    public OrgTreeNode(String id, String name, String number, String storagetype, String finalname) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.finalname = finalname;
    }

    /**
     * Uses finalname as both display name and final name, the source node's id as a string, and
     * the storage type's OIndex value.
     */
    public OrgTreeNode(IDNumberTreeNode normalNode, String finalname) {
        this(String.valueOf(normalNode.getId()), finalname,normalNode.getNumber() ,normalNode.getStorageType().getOIndex(),finalname);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getFinalname() {
        return finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    public int getChildSize() {
        return childsize;
    }

    @Override
    public void addChild(ITreeNode<Object> child) {
        super.addChild(child);
        childsize++;
    }

    /**
     * Decrements only when the parent class reports a removal, so removing an absent child leaves
     * the count unchanged.
     */
    @Override
    public boolean removeChild(ITreeNode<Object> child) {
        boolean isremove = super.removeChild(child);
        if (isremove) {
            childsize--;
        }
        return isremove;
    }

    /**
     * The count is reset before delegating, whatever the result.
     */
    @Override
    public boolean removeAll() {
        childsize = 0;
        return super.removeAll();
    }
}
