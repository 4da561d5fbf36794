/*
 * Adds a permission item to bcm_unionperm_report through UpgradeServiceHelper.doUpgrade. It passes
 * a new and an old permission item id, which hold the same value here, plus the target form and an
 * old page number. upgrade reports success once that call returns.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description  追加"联合权限数表"的"查询"权限项
 */
public class UnionPermReportUpgradeService  extends BcmUpgradeService {
    private static String newPerId = "47150e89000000ac";
    private static String oldPerId = "47150e89000000ac";
    private static String DATAPERMFORM = "bcm_unionperm_report";
    private static String oldPageNum = "bcm_usergroupuser_list";

    @Override
    public Map<String, Object> upgrade(){
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPageNum);
        return success();
    }
}
