/*
 * Names the system-setting entity types exported for a model, including bcm_configsetting,
 * bcm_initperiod and the merge-check, ledger-check and adjustment configurations. Only the entity
 * list is overridden, so key collection is left to AbstractModelOutComponent.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @Description WM系统设置
 */
@TransferComponent(entityNumber = "bcm_configsetting")
public class SystemConfigsOutComponent extends AbstractModelOutComponent {

    public SystemConfigsOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList(
                "bcm_mergechkconfig",
                "bcm_checkledgersetting",
                "bcm_adjustbiztypeconfig",
                "bcm_initperiod",
                "bcm_configsetting",
                "bcm_adjustbalanceset");
    }
}
