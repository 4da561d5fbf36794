/*
 * Preset change-type member tree node that adds a change direction, data type and merge flag, all
 * stored as strings, plus a char data source.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;

/**
 *  <p>变动预置成员的树模型构建类</p>
 */
public class ChangeTypeMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    /**
     *  持股变动方向
     */
    private String changeway;

    /**
     *  数据类型
     */
    private String datatype;
    
    /**
     *  合并标识属性,是否为合并节点
     */
    private String ismerge;
    
    /**
     *  数据来源
     */
    private char datafrom = DataFromEnum.NULL.getValue();

    /**
     * Leaves model and dimension null; the base class needs both before a node can be built into
     * entities.
     */
    public ChangeTypeMemTree() {
    }

    public ChangeTypeMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
    
    public String getIsmerge() {
        return ismerge;
    }

    public void setIsmerge(String ismerge) {
        this.ismerge = ismerge;
    }

    public String getChangeway() {
        return changeway;
    }

    public void setChangeway(String changeway) {
        this.changeway = changeway;
    }

    /**
     * Returns DataFromEnum.NULL's value unless setDatafrom has been called.
     */
    public char getDatafrom() {
        return datafrom;
    }

    public void setDatafrom(char datafrom) {
        this.datafrom = datafrom;
    }
}
