/*
 * Sets app to CM and sets appId, then returns the inherited upgradeStart() result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelPermEaDataUpgradeService extends CommonAdminPermUpgradeService {
	

	
	@Override
	public Map<String, Object> upgrade() {
		app=ApplicationTypeEnum.CM;
		appId="11H66HLOX4IC";
		return upgradeStart();
	}

	
}
