/*
 * Sets the inherited application to RPT and its application id, then runs the shared upgradeStart
 * and returns its result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 分析报表模型管理员 实体负责人升级
 **/
public class RptModelPermEaDataUpgradeService extends CommonAdminPermUpgradeService{

    @Override
    public Map<String,Object> upgrade(){

        this.app = ApplicationTypeEnum.RPT;
        this.appId = "L/B5N23NCFS";

        return upgradeStart();
    }

}
