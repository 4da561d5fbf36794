package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialEntityTree;

/**
 * Entity dimension tree; flags the exchange-rate members.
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
    // The preset rate scheme and the rate root above it (the exchange-rate tree's root, as the
    // rate upgrade also flags it) are exchange-rate members; a null number throws here.
    if (super.getNumber().equals("RatePreset") || super.getNumber().equals("RateEntity")) {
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
