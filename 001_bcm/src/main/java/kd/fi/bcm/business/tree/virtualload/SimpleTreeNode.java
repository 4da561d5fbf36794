/*
 * Adds two plain text properties, member number and storage type, to the generic tree node and
 * leaves id and name to the superclass constructor. Both extra properties start null and are
 * filled only through their setters after construction.
 */
package kd.fi.bcm.business.tree.virtualload;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * Light tree node of a member: id and shown name, plus the member number and storage type.
 */
public class SimpleTreeNode extends AbstractTreeNode<Object> {
    private static final long serialVersionUID = 1L;
    private String number;
    private String storagetype;

    public SimpleTreeNode(String id, String name) {
        super(id, name);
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
}
