/*
 * Makes four UpgradeServiceHelper.doUpgrade calls. All of them use page bcm_isschemelist as both
 * new and old page, and all share one old permission id; only the new id varies. The calls run in
 * sequence, and an exception skips the remaining calls and the success result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class IntegrationPermUpgradeThreeService extends BcmUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,"3JMWUSK+60X6","bcm_isschemelist","4715a0df000000ac","bcm_isschemelist");
        UpgradeServiceHelper.doUpgrade(logger,"3JMWX084FW35","bcm_isschemelist","4715a0df000000ac","bcm_isschemelist");

        // IntegrationPermUpgradeService also uses this new id, but pairs it with a different old
        // permission id.
        UpgradeServiceHelper.doUpgrade(logger,"3JMT62IFITGS","bcm_isschemelist","4715a0df000000ac","bcm_isschemelist");
        UpgradeServiceHelper.doUpgrade(logger,"3JMT8KO6=12G","bcm_isschemelist","4715a0df000000ac","bcm_isschemelist");
        return success();
    }
}
