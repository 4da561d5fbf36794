/*
 * Moves permissions to a role: it passes a fixed new role identifier, an old permission identifier
 * and the old page number bcm_audit_visible_control to UpgradeServiceHelper.doUpgradeRole, logging
 * through a watch logger, and then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 分析报表 审核分组可覆盖控制 权限管理
 **/
public class RptAuditVisibleItem2RoleUpgradeService extends BcmUpgradeService {

    private static String newRole = "34EB6C1I3ULI";
    private static String oldPerId = "322QDDWABL2L";
    private static String oldPageNum = "bcm_audit_visible_control";

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgradeRole(logger,newRole,oldPerId,oldPageNum);
        return success();
    }

}
