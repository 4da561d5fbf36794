/*
 * Runs the configuration upgrade across all models from queryBcmModel, then transConfig.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;

public class ConfigUpgradeService extends BcmUpgradeService{

    @Override
    public Map<String, Object> upgradeBefore() {
        // The first element of each model pair is what is passed as the model list.
        ConfigServiceHelper.batchUpgradeConfig(queryBcmModel().stream().map(p->p.p1).collect(Collectors.toList()), true);
        ConfigServiceHelper.transConfig();
        return success();
    }
}
