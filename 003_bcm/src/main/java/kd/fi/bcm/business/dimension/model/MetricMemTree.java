/*
 * Extends AbstractDimensionMemTree with three string attributes: versiontype, datatype and isagg.
 * They are reached only through plain getters and setters.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class MetricMemTree extends AbstractDimensionMemTree {
  private static final long serialVersionUID = 1L;
  /**
   * All three fields stay null until their setters are called, because neither constructor assigns
   * them.
   */
  private String versiontype;
  private String datatype;
  private String isagg;

  public MetricMemTree() {}

  public MetricMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }

  public String getVersiontype() {
    return versiontype;
  }

  public void setVersiontype(String versiontype) {
    this.versiontype = versiontype;
  }

  public String getDatatype() {
    return datatype;
  }

  public void setDatatype(String datatype) {
    this.datatype = datatype;
  }

  public String getIsagg() {
    return isagg;
  }

  public void setIsagg(String isagg) {
    this.isagg = isagg;
  }
}
