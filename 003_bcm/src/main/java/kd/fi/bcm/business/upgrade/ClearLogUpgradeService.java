/*
 * Runs one upgrade step through UpgradeServiceHelper.doUpgrade, passing a watch logger, the
 * newPerId and oldPerId strings, and the same bcm_datacollection name for both the new and old
 * sides, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 清理日志升级类
 */
public class ClearLogUpgradeService extends BcmUpgradeService{

    private static String newPerId = "232+FUYIE/OK";
    private static String oldPerId = "1GB4V51GHCE/";
    private static String BCM_DATACOLLECTION = "bcm_datacollection";

    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, newPerId, BCM_DATACOLLECTION, oldPerId, BCM_DATACOLLECTION);
        return this.success();
    }
}
