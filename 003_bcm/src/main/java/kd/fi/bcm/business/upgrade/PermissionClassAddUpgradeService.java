/*
 * Hands UpgradeServiceHelper.doUpgrade a fixed new permission item on the bcm_permissionclass_list
 * page, together with a fixed old item on bcm_usergroupuser_list, using a watch logger. It returns
 * success() without checking the helper's outcome.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PermissionClassAddUpgradeService extends BcmUpgradeService{
    private static String newPerId = "47156aff000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_permissionclass_list";
    private static String oldPageNum = "bcm_usergroupuser_list";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger log= BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(log,newPerId,DATAPERMFORM,oldPerId,oldPageNum);
        return success();
    }
}
