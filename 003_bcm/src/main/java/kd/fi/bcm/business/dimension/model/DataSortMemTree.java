/*
 * Member tree node for the data-path dimension that adds a single string data type to the base
 * preset node.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *  <p>数据路径维度下成员的树模型构建类</p>
 */
public class DataSortMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;
    /**
     *  数据类型
     */
    private String datatype;

    public DataSortMemTree() {
    }

    /**
     * Delegates to the base constructor, which converts the dimension to a DynamicObject.
     */
    public DataSortMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
