/*
 * Runs UpgradeServiceHelper.doUpgrade twice, once for the delete item and once for the stop item,
 * and then returns success(). Both calls use the bcm_mergeoperationlog form and the same extended
 * item on bcm_mergecontrollist.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 日志列表权限升级
 */
public class MergeLogPermUpgradeService extends BcmUpgradeService {

    private static String MERGE_LOG_DELETE = "38T6IU=NE39D";

    private static String MERGE_LOG_STOP = "3=RYT098KPS9";

    private static String NEW_PERM_FORM = "bcm_mergeoperationlog";


    /**
     * The extended permission item on bcm_mergecontrollist that both upgrade calls share.
     */
    private static String EXTEND_PERM = "47150e89000000ac";

    private static String EXTEND_PERM_FORM = "bcm_mergecontrollist";


    //合并列表扩展权限

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger,MERGE_LOG_DELETE, NEW_PERM_FORM, EXTEND_PERM, EXTEND_PERM_FORM);
        UpgradeServiceHelper.doUpgrade(logger,MERGE_LOG_STOP, NEW_PERM_FORM, EXTEND_PERM, EXTEND_PERM_FORM);
        return success();
    }



}
