/*
 * Passes a logger, the ids held in newPerId and oldPerId, and the entity name bcm_dimensionmanager
 * to UpgradeServiceHelper.doUpgrade, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class ExtendsModelUpgradeService extends BcmUpgradeService {
    private static String newPerId = "2FB5=5G8ZPPY";
    private static String oldPerId = "47150e89000000ac";
    //业务表名
    private static String BCM_DATEPERMLOG_LIST = "bcm_dimensionmanager";


    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // The same entity name is given for both the new and the old side. The arguments follow
        // the order new id, entity, old id, entity.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, BCM_DATEPERMLOG_LIST, oldPerId, BCM_DATEPERMLOG_LIST);
        return success();
    }
}
