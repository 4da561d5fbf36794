/*
 * Runs one upgrade step for the bcm_report_list form: it passes a new and an old permission id
 * with the form number to UpgradeServiceHelper.doUpgrade and returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 在升级步骤中为该功能增加按钮权限表信息
 */
public class SchemePermissionAddUpgradeService extends BcmUpgradeService {
    private static String newPerId = "33TVGPCRD+WM";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_report_list";
    private static String oldPageNum = "bcm_report_list";

    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // All four fields here are non-final statics, but the call has the same shape as the
        // template-list services, with the form number reused as the old page number.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }

}
