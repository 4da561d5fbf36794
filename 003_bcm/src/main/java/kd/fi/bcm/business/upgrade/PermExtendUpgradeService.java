/*
 * Runs one permission upgrade via UpgradeServiceHelper.doUpgrade, with bcm_report_list serving as
 * both the form for the new id and the page for the old id.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
 * 权限延伸版本升级服务
 *
 */
public class PermExtendUpgradeService extends BcmUpgradeService {
	 private static String newPerId = "2/C6CJ2+62BM";
	 private static String DATAPERMFORM = "bcm_report_list";
	 private static String oldPerId = "4715a0df000000ac";
	 private static String oldPage = "bcm_report_list";
	 
	 @Override
	 public Map<String, Object> upgrade() {
    	final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
    	// Argument order is new id, form, old id, old page; success follows once the call returns.
    	UpgradeServiceHelper.doUpgrade(logger, newPerId, DATAPERMFORM, oldPerId, oldPage);
        return success();
    }
}
