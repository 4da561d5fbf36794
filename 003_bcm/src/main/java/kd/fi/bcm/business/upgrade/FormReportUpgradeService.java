/*
 * Calls UpgradeServiceHelper.doUpgrade once for each entry of newPerIds, in array order, with the
 * same oldPerId and bcm_report_list as both new and old page, then returns success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class FormReportUpgradeService extends BcmUpgradeService {

    private static String BCM_REPORT_LIST="bcm_report_list";
    private static String [] newPerIds={"23IOPC+JNCU=","23IOXSB73402","23IOZFNJ2NWB"};
    private static String oldPerId="4715a0df000000ac";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        // An exception from any call ends the loop before success is returned.
        for (String newPerId:newPerIds) {
            UpgradeServiceHelper.doUpgrade(logger,newPerId,BCM_REPORT_LIST,oldPerId,BCM_REPORT_LIST);
        }

        return success();
    }
}
