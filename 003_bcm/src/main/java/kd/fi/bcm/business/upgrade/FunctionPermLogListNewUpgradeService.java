/*
 * Makes one UpgradeServiceHelper.doUpgrade call for page bcm_functionperm_log, with
 * bcm_usergroupuser_list as the old page, then returns success. newPerId and oldPerId hold the
 * same value, so only the page arguments differ between new and old.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class FunctionPermLogListNewUpgradeService extends BcmUpgradeService{


    private static String newPerId="47150e89000000ac";
    private static String oldPerId="47150e89000000ac";
    private static String BCM_FUNCTIONPERMLOG_LIST="bcm_functionperm_log";
    private static String oldPageNum="bcm_usergroupuser_list";
    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,newPerId,BCM_FUNCTIONPERMLOG_LIST,oldPerId,oldPageNum);

        return success();
    }
}
