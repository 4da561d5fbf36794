/*
 * Makes three UpgradeServiceHelper.doUpgrade calls that share one old permission id, then returns
 * success. The first covers page bcm_isrptschemelist; the other two cover bcm_isschemelist with
 * different new ids. Each call passes the same page as new and old page.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class IntegrationPermUpgradeService extends BcmUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,"1G931RKUD4/X","bcm_isrptschemelist","47150e89000000ac","bcm_isrptschemelist");

        UpgradeServiceHelper.doUpgrade(logger,"3JMT62IFITGS","bcm_isschemelist","47150e89000000ac","bcm_isschemelist");
        UpgradeServiceHelper.doUpgrade(logger,"3JQ3QAIERJKV","bcm_isschemelist","47150e89000000ac","bcm_isschemelist");
        return success();
    }
}
