/*
 * Runs one upgrade step for the bcm_templatelist form: UpgradeServiceHelper.doUpgrade receives
 * this class's new permission id with the shared old permission id and form number, then success()
 * is returned.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 动态表菜单调序按钮-数据权限
 */
public class RptTemplateListMoveUpgradeService extends BcmUpgradeService {
    private static String newPerId = "31YKXAUS/V3Y";
    private static final String oldPerId = "4715a0df000000ac";
    private static final String DATAPERMFORM = "bcm_templatelist";
    private static final String oldPageNum = "bcm_templatelist";

    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // The form number is reused as the old page number argument, and the logger is created
        // fresh on each call for this class.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }

}
