/*
 * Upgrades two permission ids on the bcm_mergecontrollist form from the same old id, calling
 * UpgradeServiceHelper.doUpgrade once for each.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 审核、取消审核合并报表权限类
 * 由原有权限延伸到新增的两个权限类，先审核后取消审核依次升级
 */
public class PermissionClassAddCheckStatusUpgradeService extends BcmUpgradeService {
    private static String newcheckPerId = "35D2Z/B3H9BK";
    private static String oldPerId = "13X5UC=DY6XF";
    private static String newuncheckPerId = "35D3+834WZDG";

    private static String DATAPERMFORM = "bcm_mergecontrollist";
    private static String oldPageNum = "bcm_mergecontrollist";

    /**
     * 重写本方法用于实现升级
     */
    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());

        // The check id runs before the uncheck id; each call gets the same form, old id and page,
        // and an exception from the first would skip the second.
        UpgradeServiceHelper.doUpgrade(logger, newcheckPerId, DATAPERMFORM, oldPerId, oldPageNum);

        UpgradeServiceHelper.doUpgrade(logger, newuncheckPerId, DATAPERMFORM, oldPerId, oldPageNum);

        return success();
    }
}
