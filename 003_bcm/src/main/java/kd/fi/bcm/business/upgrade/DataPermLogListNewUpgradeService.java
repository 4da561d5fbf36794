/*
 * Moves preset permission data from the bcm_auth page to the bcm_dataperm_log page through
 * doUpgrade. The same permission item id is used as both the source and the target.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DataPermLogListNewUpgradeService extends BcmUpgradeService {

	private static String newPerId = "47150e89000000ac";
	private static String oldPerId = "47150e89000000ac";
	private static String BCM_DATEPERMLOG_LIST = "bcm_dataperm_log";
	private static String oldPageNum = "bcm_auth";
	
	
	@Override
	public Map<String, Object> upgrade() {
		// The watch logger is handed to the helper so the move is logged under this class.
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
		UpgradeServiceHelper.doUpgrade(logger, newPerId, BCM_DATEPERMLOG_LIST, oldPerId, oldPageNum);
		return success();
	}


}
