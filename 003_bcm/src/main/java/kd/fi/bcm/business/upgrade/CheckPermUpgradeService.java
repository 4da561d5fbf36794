/*
 * Upgrades permission items for the check main page by passing two permission item ids, each
 * paired with the bcm_checkmainpage form, to UpgradeServiceHelper.doUpgrade with a watch logger,
 * then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级权限产品项
 */
public class CheckPermUpgradeService extends BcmUpgradeService {
	
	private static final String CHECK_PERM_ITEM = "4730fc9f000008ae";
	private static final String CHECKAUJUST_PERM_ITEM = "1I6PHKCS9/D7";
	private static final String BCM_CHECKMAINPAGE = "bcm_checkmainpage";
	
	@Override
	public Map<String, Object> upgrade() {
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
		
		// Arguments alternate item id and form: the first pair is the adjust item, the second the
		// check item.
		UpgradeServiceHelper.doUpgrade(logger, CHECKAUJUST_PERM_ITEM, BCM_CHECKMAINPAGE, CHECK_PERM_ITEM, BCM_CHECKMAINPAGE);
		
		return success();
	}

	
}
