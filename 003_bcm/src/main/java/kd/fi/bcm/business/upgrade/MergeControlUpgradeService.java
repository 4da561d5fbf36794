/*
 * Runs one permission upgrade through UpgradeServiceHelper.doUpgrade and then returns success().
 * The call passes the item id and the earlier item id, with bcm_mergecontrol as the form for both.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class MergeControlUpgradeService extends BcmUpgradeService {

    private static String entityName = "bcm_mergecontrol";
    private static String permItemId = "244JF5CRKW/K";
    private static String prePermItemId = "13X5UC=DY6XF";//upgrade用

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger,permItemId, entityName, prePermItemId, entityName);
        return success();
    }



}
