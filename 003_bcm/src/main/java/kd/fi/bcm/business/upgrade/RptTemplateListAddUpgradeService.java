/*
 * Runs a single upgrade step: it passes a fixed new permission id, the bcm_templatelist form
 * number and an old permission id to UpgradeServiceHelper.doUpgrade, then returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 动态表新增按钮-数据权限
 */
public class RptTemplateListAddUpgradeService extends BcmUpgradeService {
    private static final String newPerId = "31YKTG=ROWXC";
    private static final String oldPerId = "4715a0df000000ac";
    private static final String DATAPERMFORM = "bcm_templatelist";
    private static final String oldPageNum = "bcm_templatelist";

    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        // The one form number fills both the data-permission form argument and the old page number
        // argument; among the four template-list services only newPerId differs.
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }

}
