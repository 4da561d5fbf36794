/*
 * Runs the parent's admin permission upgrade for the common management application, with app and
 * appId set first.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * @Descripition: 公共管理  维度树编辑 补偿处理
 **/
public class DimCslEditPermUpgradeService extends CommonAdminPermUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.CM;
        appId = "11H66HLOX4IC";
        return upgradeStart();
    }

}
