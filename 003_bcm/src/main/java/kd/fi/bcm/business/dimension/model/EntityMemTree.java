package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialEntityTree;

/**
 * Entity dimension tree; flags the exchange-rate preset member.
 */
public class EntityMemTree extends AbstractDimensionMemTree implements IInitSpecialEntityTree {
  private static final long serialVersionUID = 1L;
  private boolean isexchangerate = false;
  private Long currency = 0L;

  public EntityMemTree() {}

  public EntityMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }

  public void initDimensionMem() {
    super.initDimensionMem();
    // Compares the number returned by the superclass with "RatePreset"; a null number throws here.
    if (super.getNumber().equals("RatePreset")) {
      isexchangerate = true;
    }
  }

  public void initSpecialEntityTrees() {}

  public Long getCurrency() {
    return currency;
  }

  public void setCurrency(Long currency) {
    this.currency = currency;
  }
}
