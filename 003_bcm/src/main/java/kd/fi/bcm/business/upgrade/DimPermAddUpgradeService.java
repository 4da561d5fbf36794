/*
 * Passes four different new ids, each with the same old id and the bcm_dimensionmanager page
 * number, to UpgradeServiceHelper.doUpgrade, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DimPermAddUpgradeService extends BcmUpgradeService {

    private static String newPerIdDefi = "3JMW19RGNO4I";
    private static String newPerIdEnum = "3JMWB9DDZVHD";
    private static String newPerIdAdjut = "3JMWKAIQ9E78";
    private static String newPerIdMerge = "3JMWPCGA0A0K";
    private static String oldPerId = "4715a0df000000ac";
    private static String PageNum = "bcm_dimensionmanager"; // 页面编码
    
    /**
     * The calls run in sequence with one shared logger; success() is reached only if all four
     * return without throwing.
     */
    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        // 根据页面权限添加控件权限
        UpgradeServiceHelper.doUpgrade(logger, newPerIdDefi, PageNum, oldPerId, PageNum);
        // 根据页面权限添加控件权限
        UpgradeServiceHelper.doUpgrade(logger, newPerIdEnum, PageNum, oldPerId, PageNum);

        // 根据页面权限添加控件权限
        UpgradeServiceHelper.doUpgrade(logger, newPerIdAdjut, PageNum, oldPerId, PageNum);

        // 根据页面权限添加控件权限
        UpgradeServiceHelper.doUpgrade(logger, newPerIdMerge, PageNum, oldPerId, PageNum);
        return success();
    }

}
