/*
 * A tree node for a report template hierarchy that is either a template or a grouping node, and
 * carries a code, a final name, a usage string and a validity flag. Two recursive walks share one
 * rule: a template node stops the descent, and a grouping node passes it on to its children only
 * while it has children and is still valid. getAllChilds gathers template ids into the caller's
 * set, while dealAllChilds marks as invalid any template whose id is not in a given set.
 */
package kd.fi.bcm.business.tree.report;

import java.util.Set;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class TemplateTreeNode extends AbstractTreeNode<Object> {


    private static final long serialVersionUID = -8457519203715858566L;

    /**
     *是否是模板
     */
    private boolean istemplate = false;

    private boolean isvalid = true;
    /**
     * 编码
     */
    private String number;

    /**
     * Set from the name only by the four-argument constructor; the two-argument constructor leaves
     * it null.
     */
    private String finalname;

    private String usage;

    public TemplateTreeNode(String id, String name) {
        super(id, name);
    }


    public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
        super(id, name);
        this.number = number;
        this.istemplate = istemplate;
        this.finalname = name;
    }

    public boolean isIstemplate() {
        return this.istemplate;
    }

    public void setIstemplate(boolean istemplate) {
        this.istemplate = istemplate;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUsage() {
        return this.usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public boolean isIsvalid() {
        return this.isvalid;
    }

    public void setIsvalid(boolean isvalid) {
        this.isvalid = isvalid;
    }

    public String getFinalname() {
        return this.finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    /**
     * Adds template ids under this node to tempIds, including this node's own id if it is a
     * template. Ids must parse as long, or Long.valueOf throws NumberFormatException. Each child
     * is cast to TemplateTreeNode, so a child of any other node type ends the walk with a
     * ClassCastException.
     */
    public void getAllChilds(Set<Long> tempIds) {
        if (this.istemplate) {
            tempIds.add(Long.valueOf(this.getId()));
        } else if (!this.isLeaf() && this.isIsvalid()) {
            for (ITreeNode<Object> childNode : getChildren()) {
                ((TemplateTreeNode) childNode).getAllChilds(tempIds);
            }
        }
    }

    /**
     * A template whose id is missing from validTemps is set invalid, and a template that is
     * already invalid stays invalid. An invalid grouping node is skipped together with its whole
     * subtree.
     */
    public void dealAllChilds(Set<Long> validTemps) {
        if (this.istemplate) {
            if (!validTemps.contains(Long.valueOf(this.getId()))) {
                this.setIsvalid(false);
            }
        } else if (!this.isLeaf() && this.isIsvalid()) {
            for (ITreeNode<Object> childNode : getChildren()) {
                ((TemplateTreeNode) childNode).dealAllChilds(validTemps);
            }
        }
    }
}
