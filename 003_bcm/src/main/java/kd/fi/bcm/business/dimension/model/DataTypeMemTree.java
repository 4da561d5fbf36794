/*
 * Member tree node for the data-type dimension that adds a single string version type to the base
 * preset node.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *  <p>数据类型维度下成员的树模型构建类</p>
 */
public class DataTypeMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;
    /**
     *  版本类型
     */
    private String versiontype;

    public DataTypeMemTree() {
    }

    /**
     * Delegates to the base constructor, which converts an IDimensionComponent dimension to a
     * DynamicObject.
     */
    public DataTypeMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public String getVersiontype() {
        return versiontype;
    }

    public void setVersiontype(String versiontype) {
        this.versiontype = versiontype;
    }


}
