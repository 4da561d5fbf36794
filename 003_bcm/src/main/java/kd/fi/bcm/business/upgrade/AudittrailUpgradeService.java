/*
 * Upgrades audit trail data by calling CheckTmplCatalogServiceHelper.upgradeAudittrail, then
 * reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.check.helper.CheckTmplCatalogServiceHelper;

/**
 * 审计追踪升级
 */
public class AudittrailUpgradeService extends BcmUpgradeService {

    public AudittrailUpgradeService() {

    }

    @Override
    public Map<String, Object> upgrade() {
        CheckTmplCatalogServiceHelper.upgradeAudittrail();
        return success();
    }
}
