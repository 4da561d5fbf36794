/*
 * Makes one UpgradeServiceHelper.doUpgrade call that passes newPerId with page
 * bcm_tempformula_view and oldPerId with page bcm_report_list, then returns success. Here, unlike
 * the report-list upgrade, the new and old page arguments differ.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class FormulaViewUpgradeService extends BcmUpgradeService{

    private static String newPerId="0=KX5+QVF5+R";
    private static String oldPerId="4715a0df000000ac";
    private static String BCM_TEMPFORMULA_VIEW="bcm_tempformula_view";
    private static String oldPageNumber="bcm_report_list";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
        UpgradeServiceHelper.doUpgrade(logger,newPerId,BCM_TEMPFORMULA_VIEW,oldPerId,oldPageNumber);

        return success();
    }
}
