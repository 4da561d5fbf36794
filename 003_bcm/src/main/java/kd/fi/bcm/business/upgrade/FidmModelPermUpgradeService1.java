/*
 * Sets the inherited app to FIDM and sets appId, then leaves the rest to the no-argument
 * upgradeStart.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class FidmModelPermUpgradeService1 extends CommonAdminPermUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.FIDM;
        appId = "2IFNVZ0SS0W4";

        return upgradeStart();
    }

}
