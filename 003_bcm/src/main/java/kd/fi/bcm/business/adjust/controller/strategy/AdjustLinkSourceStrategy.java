/*
 * Switches the link-related buttons and the link info field depending on whether the adjustment is
 * opened as a link page.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

public class AdjustLinkSourceStrategy extends AbstractAdjustStrategy{

    @Override
    public void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        // A link page hides btn_viewlinkage and btn_adddiffentry; any other page hides
        // btn_viewadjust instead.
        if (context.isLinkPage()) {
            hideControl("btn_viewlinkage");
            hideControl("btn_adddiffentry");
        } else {
            hideControl("btn_viewadjust");
        }
        // Link creation is offered only outside a link page and only when the link-create type is
        // not the common-adjust status.
        if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(context.getAdjust().getLinkCreateType())
                || context.isLinkPage()) {
            hideControl("btn_createlinkage");
        }
    }

    @Override
    public void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
        if (!context.isLinkPage()) {
            hideControl("linkinfo");
        }
    }
}
