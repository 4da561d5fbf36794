/*
 * Before the main upgrade, passes the first value of each queryBcmModel entry to
 * AdjustmentServiceHelper.updateDefaultCvtRate, then continues with the inherited upgradeBefore.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

/**
 * @description 变动类型汇率处理（升级）
 */
public class ChangetypeRateCvtUpgradeService extends BcmUpgradeService {
	
	@Override
	public Map<String, Object> upgradeBefore() {
		AdjustmentServiceHelper.updateDefaultCvtRate(
				queryBcmModel().stream().map(p -> p.p1).collect(Collectors.toList())
				);
		return super.upgradeBefore();
	}
	

}
