/*
 * Runs one upgrade step for the bcm_templatelist form: it hands its new and old permission ids and
 * the form number to UpgradeServiceHelper.doUpgrade, then returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 动态表菜单删除按钮-数据权限
 */
public class RptTemplateListDeleteUpgradeService extends BcmUpgradeService {
    /**
     * newPerId is a non-final static, unlike the other three fields, so any assignment to it
     * before upgrade() runs changes the id the helper receives.
     */
    private static String newPerId = "31YKWAZX7HCX";
    private static final String oldPerId = "4715a0df000000ac";
    private static final String DATAPERMFORM = "bcm_templatelist";
    private static final String oldPageNum = "bcm_templatelist";

    @Override
    public Map<String, Object> upgrade() {
        final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }

}
