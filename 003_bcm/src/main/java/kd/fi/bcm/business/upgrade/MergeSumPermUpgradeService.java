/*
 * Runs a single UpgradeServiceHelper.doUpgrade call and then returns success(). The call passes
 * bcm_mergecontrollist both as the item's form and as the extended item's form.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class MergeSumPermUpgradeService extends BcmUpgradeService {


   //终审 merge_end_sum
    private static String MERGE_SUM_ITEM = "3DFKALKMTJ+I";


    /**
     * The same id serves as the pre-upgrade item in MergeControlUpgradeService.
     */
    private static String EXTEND_PERM = "13X5UC=DY6XF";

    private static String EXTEND_PERM_FORM = "bcm_mergecontrollist";


    //合并列表扩展权限

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger,MERGE_SUM_ITEM, EXTEND_PERM_FORM, EXTEND_PERM, EXTEND_PERM_FORM);
        return success();
    }



}
