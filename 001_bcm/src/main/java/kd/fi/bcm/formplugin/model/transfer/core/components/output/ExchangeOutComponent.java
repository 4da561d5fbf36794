/*
 * Names the exchange-rate entity types exported for a model: bcm_exchagerate, bcm_specialrate and
 * bcm_trianglebaseinfo. Only the entity list is overridden, so key collection is inherited from
 * AbstractModelOutComponent.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @Description WM汇率
 */
@TransferComponent(entityNumber = "bcm_exchagerate")
public class ExchangeOutComponent extends AbstractModelOutComponent {

    public ExchangeOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList(
                "bcm_exchagerate",
                "bcm_specialrate",
                "bcm_trianglebaseinfo"
        );
    }
}
