/*
 * Copies the context's data permission onto the control, then has the control write its state to
 * the context's form view, using no hide or disable lists.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

public class AfterCheckStrategy implements IAdjustStrategy{
    public AfterCheckStrategy(){
    }

    @Override
    public void check(AdjustStyleContext context, IControlModel controlModel){
        controlModel.setDataPerm(context.getDataPerm());
        controlModel.showView(context.getView());
    }
}
