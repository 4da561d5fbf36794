/*
 * Makes a single UpgradeServiceHelper.doUpgrade call for page bcm_systemperm_report, with
 * bcm_usergroupuser_list as the old page, then returns success. newPerId and oldPerId hold the
 * same value, so only the page arguments differ.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class FuncPermReportUpgradeService extends BcmUpgradeService{

    private static String newPerId="47150e89000000ac";
    private static String oldPerId="47150e89000000ac";
    private static String DATAPERMFORM="bcm_systemperm_report";
    private static String oldPageNum="bcm_usergroupuser_list";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,newPerId,DATAPERMFORM,oldPerId,oldPageNum);

        return success();
    }
}
