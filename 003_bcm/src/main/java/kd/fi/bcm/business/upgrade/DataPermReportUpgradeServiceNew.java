/*
 * Moves the report data permission item from the member permission view page to the report data
 * permission form. It passes the logger, the new item id and page, and the old item id and page to
 * UpgradeServiceHelper.doUpgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DataPermReportUpgradeServiceNew  extends BcmUpgradeService {

    private static String newPerId = "47150e89000000ac";

    /**
     * Same id as newPerId; only the page changes.
     */
    private static String oldPerId = "47150e89000000ac";

    private static String DATAPERMFORM = "bcm_dataperm_report";

    private static String oldPageNum = "bcm_memberperm_view";

    @Override
    public Map<String, Object> upgrade() {
        // 日志集中式打印日志
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade( logger,  newPerId,  DATAPERMFORM,  oldPerId,  oldPageNum);
        return success();
    }
}
