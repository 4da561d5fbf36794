/*
 * Adds a data permission item to the bcm_auth form by passing a new permission id, an old
 * permission id and the old list page number to UpgradeServiceHelper.doUpgrade. Success is then
 * reported.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AuthDataAddUpgradeService extends BcmUpgradeService {

    /**
     * The new id and the old id are different values here, unlike the query variant.
     */
    private static String newPerId = "47156aff000000ac";
    private static  String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_auth";
    private static  String oldPageNum = "bcm_usergroupuser_list";

    public AuthDataAddUpgradeService() {
    }

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }
}
