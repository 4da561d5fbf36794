/*
 * Adds no state or behaviour to AbstractDimensionMemTree; its constructors keep the defaults or
 * pass model and dimension through.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiGAAPMemTree extends AbstractDimensionMemTree {
  private static final long serialVersionUID = 1L;

  public MultiGAAPMemTree() {}

  public MultiGAAPMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }
}
