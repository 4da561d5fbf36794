/*
 * Runs the parent's admin permission upgrade for the common management application after setting
 * app and appId.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * @Descripition: 公共管理  快速新增 增改 补偿处理
 **/
public class DimAddUpdatePermUpgradeService extends CommonAdminPermUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.CM;
        appId = "11H66HLOX4IC";
        return upgradeStart();
    }

}
