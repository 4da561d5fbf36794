/*
 * Calls the shared permission upgrade helper with the member-permission form and the user-group
 * page, logs through a watch logger, and then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class MemberPermQueryUpgradeService extends BcmUpgradeService{

    private static String newPerId = "47150e89000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_memberperm_view";
    private static String oldPageNum = "bcm_usergroupuser_list";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());

        // The helper receives the new id and form before the old id and page, the same argument
        // order the distribute upgrade uses.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);

        return success();
    }
}
