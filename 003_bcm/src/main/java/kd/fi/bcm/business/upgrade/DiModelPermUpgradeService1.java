/*
 * Runs the shared admin permission upgrade for the integration application. It sets the parent's
 * app and appId fields, then returns upgradeStart().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * @Descripition: 集成模版批量添加权限处理
 **/
public class DiModelPermUpgradeService1 extends CommonAdminPermUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.DI;
        appId = "2Q=F/KOPM/UW";
        return upgradeStart();
    }

}
