/*
 * Adds no state or behaviour to AbstractDimensionMemTree; its constructors keep the defaults or
 * pass model and dimension through.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class InternalCompanyMemTree extends AbstractDimensionMemTree {
  private static final long serialVersionUID = 1L;

  public InternalCompanyMemTree() {}

  public InternalCompanyMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }
}
