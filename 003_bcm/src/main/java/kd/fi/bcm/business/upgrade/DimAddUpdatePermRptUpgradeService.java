/*
 * Runs the parent's admin permission upgrade for the report application after setting app and
 * appId.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * @Descripition: 报表维度编辑 补偿处理
 **/
public class DimAddUpdatePermRptUpgradeService extends CommonAdminPermUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.RPT;
        appId = "L/B5N23NCFS";
        return upgradeStart();
    }

}
