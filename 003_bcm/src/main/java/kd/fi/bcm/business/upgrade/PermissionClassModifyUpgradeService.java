/*
 * Hands UpgradeServiceHelper.doUpgrade a fixed new permission item on bcm_permissionclass_list,
 * together with the same old item and bcm_usergroupuser_list page used by the Add service. It
 * returns success() without checking the helper's outcome.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PermissionClassModifyUpgradeService extends BcmUpgradeService {
    private static String newPerId = "4715a0df000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_permissionclass_list";
    private static String oldPage = "bcm_usergroupuser_list";
    @Override
    public Map<String, Object> upgrade() {
        WatchLogger log= BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(log,newPerId,DATAPERMFORM,oldPerId,oldPage);
        return success();
    }
}
