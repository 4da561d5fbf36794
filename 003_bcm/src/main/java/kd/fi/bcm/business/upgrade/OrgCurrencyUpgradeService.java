/*
 * Changes no data: upgrade returns success at once, whatever the state of the system.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class OrgCurrencyUpgradeService extends BcmUpgradeService {

    /**
     * 外部调用实现升级的方法
     */
    @Override
    public Map<String, Object> upgrade() {
        return success();

    }
}
