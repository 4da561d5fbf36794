/*
 * Upgrade step whose upgrade() does no work and only returns success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

public class RptadjustOlapOrgUpgradeService  extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        return this.success();
    }

}
