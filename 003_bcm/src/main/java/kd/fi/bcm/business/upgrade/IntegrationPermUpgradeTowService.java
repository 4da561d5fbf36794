/*
 * Makes UpgradeServiceHelper.doUpgrade calls that all share one old permission id, then returns
 * success. The first call uses bcm_isschemelist as both new and old page.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class IntegrationPermUpgradeTowService extends BcmUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,"3JQ5ZEQL2694","bcm_isschemelist","47150e89000000ac","bcm_isschemelist");

        // The next three calls target page bcm_isschemecollectlog, with bcm_isschemecollectlist2
        // as the old page. In the second of them, the new permission id is the same as the old
        // one.
        UpgradeServiceHelper.doUpgrade(logger,"3JN5MVQK34N6","bcm_isschemecollectlog","47150e89000000ac","bcm_isschemecollectlist2");
        UpgradeServiceHelper.doUpgrade(logger,"47150e89000000ac","bcm_isschemecollectlog","47150e89000000ac","bcm_isschemecollectlist2");
        UpgradeServiceHelper.doUpgrade(logger,"4715e1f1000000ac","bcm_isschemecollectlog","47150e89000000ac","bcm_isschemecollectlist2");
        return success();
    }
}
