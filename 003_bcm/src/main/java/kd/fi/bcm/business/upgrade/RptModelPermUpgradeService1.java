/*
 * Sets the RPT application and its id on inherited fields and returns the result of the shared
 * upgradeStart.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class RptModelPermUpgradeService1 extends CommonAdminPermUpgradeService {


    @Override
    public Map<String,Object> upgrade(){
        this.app = ApplicationTypeEnum.RPT;
        this.appId = "L/B5N23NCFS";

        return upgradeStart();
    }
}
