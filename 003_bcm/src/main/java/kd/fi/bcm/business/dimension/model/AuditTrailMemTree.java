/*
 * Preset audit-trail member tree node that adds two plain string attributes, a data-collect flag
 * and a data source, to the base node.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *  <p>审计维度预置成员的树模型构建类</p>
 */
public class AuditTrailMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;
    /**
     * <p>维度成员属性</p>
     */
    private String isdatacollect;
    /**
     * <p>审计维度成员属性: 数据源</p>
     */
    private String datasource;

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getIsdatacollect() {
        return isdatacollect;
    }

    public void setIsdatacollect(String isdatacollect) {
        this.isdatacollect = isdatacollect;
    }

    /**
     * Leaves model and dimension null until setModel and setDimension are called.
     */
    public AuditTrailMemTree() {
    }
    public AuditTrailMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }
}
