/*
 * Describes a fixed two-level tree of scheme nodes. Root sits at level 0 with no parent, and two
 * leaves sit at level 1 whose parent is Root's number. Each longnumber is the parent's number and
 * the node's own number joined by a dot, e.g. "root.DefaultScheme".
 */
package kd.fi.bcm.common.enums;

public enum CslSchemeEnum {

    Root("组织视图分类","root","root",null,0,true,0,false),
    Default("默认组织视图","DefaultScheme","root.DefaultScheme","root",1,true,1,true),
    DefaultRate("汇率组织视图","DefaultRateScheme","root.DefaultRateScheme","root",1,true,1,true);

    private String name;
    private String number;
    private String longnumber;
    /**
     * Holds the parent node's number string, not an enum reference; it is null only for Root.
     */
    private String parent;
    private int level;
    private boolean isenable;
    /**
     * Root uses 0 and both children use 1, matching their level values.
     */
    private int nodetype;
    private boolean isleaf;

    CslSchemeEnum(String name, String number, String longnumber, String parent, int level, boolean isenable, int nodetype, boolean isleaf) {
        this.name = name;
        this.number = number;
        this.longnumber = longnumber;
        this.parent = parent;
        this.level = level;
        this.isenable = isenable;
        this.nodetype = nodetype;
        this.isleaf = isleaf;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public int getNodetype() {
        return nodetype;
    }

    public boolean isIsenable() {
        return isenable;
    }

    public boolean isLeaf() {
        return isleaf;
    }
}
