/*
 * Extends the merge-preparation permissions through one helper call, logs through a watch logger,
 * and then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * description:合并准备的权限扩展升级
 */
public class MergeContributionPermUpgradeService extends BcmUpgradeService{
    /** 合并参与单元数据权限 */
    private static String MERGE_CONTRIBUTION_ITEM = "3K=EGTE/9ZIR";
    /** 内部占比及投资扩展权限*/
    private static String EXTEND_PERM = "13X5UC=DY6XF";
    /** 扩展权限所在表单 */
    private static String EXTEND_PERM_FORM = "bcm_mergecontrollist";

    @Override
    public Map<String, Object> upgrade() {


        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());

        // bcm_mergecontrollist is passed twice, so the same form number fills both the form
        // argument after the contribution item and the page argument after the extended
        // permission.
        UpgradeServiceHelper.doUpgrade(logger, MERGE_CONTRIBUTION_ITEM, EXTEND_PERM_FORM, EXTEND_PERM, EXTEND_PERM_FORM);

        return success();
    }
}
