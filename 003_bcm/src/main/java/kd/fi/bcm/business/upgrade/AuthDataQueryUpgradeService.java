/*
 * Runs UpgradeServiceHelper.doUpgrade for the bcm_auth form, using the old permission id and the
 * bcm_usergroupuser_list page number, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AuthDataQueryUpgradeService extends BcmUpgradeService {

    /**
     * The new permission id is the same value as oldPerId, so doUpgrade receives one id in both
     * positions.
     */
    private static String newPerId = "47150e89000000ac";
    private static  String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_auth";
    private static  String oldPageNum = "bcm_usergroupuser_list";

    public AuthDataQueryUpgradeService() {
    }

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }
}
