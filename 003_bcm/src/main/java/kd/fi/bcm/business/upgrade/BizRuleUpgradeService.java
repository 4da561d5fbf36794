/*
 * Upgrades business rule catalogs for every model through
 * BizRuleCatalogServiceHelper.upgradeAllModel, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.bizrule.BizRuleCatalogServiceHelper;

/**
 * kd.fi.bcm.business.upgrade.BizRuleUpgradeService
 */
public class BizRuleUpgradeService extends BcmUpgradeService {

    public BizRuleUpgradeService() {
    }

    @Override
    public Map<String, Object> upgrade() {
        BizRuleCatalogServiceHelper.upgradeAllModel();
        return success();
    }
}
