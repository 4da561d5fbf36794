/*
 * One step of control styling: it examines the adjustment context and changes or applies one
 * control model's state.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

public interface IAdjustStrategy {

    void check(AdjustStyleContext context, IControlModel controlModel);
}
