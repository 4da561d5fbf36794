/*
 * Upgrades permission items for the check template list by passing the edit and query item ids,
 * each paired with the bcm_checktmpllist form, to UpgradeServiceHelper.doUpgrade with a watch
 * logger, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级权限产品项
 */
public class CheckTemplatePermUpgradeService extends BcmUpgradeService {
	private static final String EDIT_PERM_ITEM = "4715a0df000000ac";
	private static final String QUERY_PERM_ITEM = "47150e89000000ac";
	private static final String BCM_CHECK_TMPL_LIST = "bcm_checktmpllist";
	
	@Override
	public Map<String, Object> upgrade() {
		WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
		
		// Arguments alternate item id and form: edit item first, query item second.
		UpgradeServiceHelper.doUpgrade(logger, EDIT_PERM_ITEM, BCM_CHECK_TMPL_LIST, QUERY_PERM_ITEM, BCM_CHECK_TMPL_LIST);
		
		return success();
	}

	
}
