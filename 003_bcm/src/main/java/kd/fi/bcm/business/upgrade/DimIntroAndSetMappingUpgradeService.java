/*
 * Derives two permission items on the dimension manager page, NEW_PERM_ID_INTRO and
 * NEW_PERM_ID_SETMAP, from one existing item on the same page through
 * UpgradeServiceHelper.doUpgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DimIntroAndSetMappingUpgradeService extends BcmUpgradeService {
    private static String NEW_PERM_ID_INTRO = "3E7+0T0CWIJR";
    private static String NEW_PERM_ID_SETMAP = "3E7+2X6S09FC";
    private static String OLD_PERM_ID = "47150e89000000ac";
    private static String PAGE_NUM = "bcm_dimensionmanager";
    @Override
    public Map<String, Object> upgrade() {
        // 日志集中式打印日志
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // Both calls use the same old id and page, with the shared logger, and run one after the
        // other.
        UpgradeServiceHelper.doUpgrade(logger, NEW_PERM_ID_INTRO, PAGE_NUM, OLD_PERM_ID, PAGE_NUM);
        UpgradeServiceHelper.doUpgrade(logger, NEW_PERM_ID_SETMAP, PAGE_NUM, OLD_PERM_ID, PAGE_NUM);
        return success();
    }
}
