/*
 * Sets the inherited app to FAR and sets appId, then delegates the whole upgrade to the
 * no-argument upgradeStart.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class FarModelPermUpgradeService1 extends CommonAdminPermUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.FAR;
        appId = "2K++OWYYMS5J";
        return upgradeStart();
    }

}
