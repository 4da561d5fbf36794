/*
 * Runs the account many-to-many upgrade by delegating entirely to
 * CheckTmplCatalogServiceHelper.upgradeAccountMul, then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.check.helper.CheckTmplCatalogServiceHelper;

/**
 * 账户多对多升级
 *
 */
public class AccountMulUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        CheckTmplCatalogServiceHelper.upgradeAccountMul();
        return success();
    }

}
