/*
 * Delegates the whole upgrade to DynamicComputingServiceHelper.upgradeAllModel, then reports
 * success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;

public class DynComputingUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        DynamicComputingServiceHelper.upgradeAllModel();
        return success();
    }
}
