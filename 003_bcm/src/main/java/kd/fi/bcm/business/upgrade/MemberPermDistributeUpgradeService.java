/*
 * Runs the shared permission upgrade helper with fixed ids and form numbers, logs through a watch
 * logger, and then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class MemberPermDistributeUpgradeService extends BcmUpgradeService{

    private static String newPerId = "80513208000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_memberperm_view";
    private static String oldPageNum = "bcm_usergroupuser_list";

    @Override
    public Map<String, Object> upgrade() {

        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());

        // The arguments go in this order: new permission id, data-permission form, old permission
        // id, old page number.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);

        return success();
    }
}
