/*
 * A dimension member whose dimension, scope and long number live in the map; getScope returns 10
 * when no scope was stored.
 */
package kd.fi.bcm.business.template.model;

/**
 * 成员对象数据，标准基础数据对象扁平化结构.
 *
 */
public class Member extends DynaEntityObject {

    private static final long serialVersionUID = 1L;


    public void setDimension(Dimension dim) {
        put("dimension", dim);
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setScope(int scopeType) {
        put("scope", scopeType);
    }

    public int getScope() {
        return this.get("scope") == null ? 10 : this.get("scope");
    }

    /**
     * Adding scope makes toString show it alongside id, name and number.
     */
    @Override
    public boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "scope".equals(key);
    }

    public void setLongNumber(String longnumber) {
        put("longnumber", longnumber);
    }

    public String getLongNumber() {
        return get("longnumber");
    }
}
