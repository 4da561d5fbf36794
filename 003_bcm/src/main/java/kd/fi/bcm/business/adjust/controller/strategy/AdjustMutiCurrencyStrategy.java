/*
 * Hides the currency-conversion buttons and foreign-currency text fields for an adjustment with no
 * multiple-currency flag and no pre-conversion currency.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

public class AdjustMutiCurrencyStrategy extends AbstractAdjustStrategy{

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        // Both conditions must hold: multiplecurrency equals "0" and the pre-conversion currency
        // id is 0. A null flag string fails the first test, so nothing is hidden.
        if ("0".equals(context.getAdjust().getMultiplecurrency())
                && context.getAdjust().getCvtBeforeCurrencyId() == 0L) {
            hideControl("btn_cvtcurrencyset");
            hideControl("btn_adddiffentry");
            hideControl("btn_showmorecurrency");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        if ("0".equals(context.getAdjust().getMultiplecurrency())
                && context.getAdjust().getCvtBeforeCurrencyId() == 0L) {
            hideControl("multiplecurrencytext");
            hideControl("foreigncurrencytext");
        }
    }
}
