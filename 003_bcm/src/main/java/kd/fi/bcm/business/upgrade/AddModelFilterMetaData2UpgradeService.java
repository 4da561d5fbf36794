/*
 * Hands the upgrade straight to the base service, without making any data changes of its own.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

/**
 * @description: 数据权限字段 数据升级
 */
public class AddModelFilterMetaData2UpgradeService extends BcmUpgradeService {

	private static final String FI_BCM_BUSINESS = "fi-bcm-business";

	@Override
	public Map<String, Object> upgrade() {
		return super.upgrade();
	}
}
