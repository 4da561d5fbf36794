/*
 * Hands UpgradeServiceHelper.doUpgrade one permission item id as both the new item on
 * bcm_permissionclass_list and the old item on bcm_usergroupuser_list. It returns success()
 * without checking the helper's outcome.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PermissionClassQueryUpgradeService extends BcmUpgradeService {
    private static String newPerId = "47150e89000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String oldPage = "bcm_usergroupuser_list";
    private static String DATAPERMFORM = "bcm_permissionclass_list";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger log= BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(log,newPerId,DATAPERMFORM,oldPerId,oldPage);
        return success();
    }
}
