/*
 * Sets the RPT application, the permission type and the application id on inherited fields. It
 * then reads the permission entries of report-type models as model, user and usertype. It hands
 * those rows to upgradeStart and returns its result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 分析报表模型管理员 分配成员升级
 **/
public class RptModelAdminPermDir2RoleUpgradeService extends CommonAdminPermDir2RoleUpgradeService{

    @Override
    public Map<String,Object> upgrade(){

        this.app = ApplicationTypeEnum.RPT;
        this.permType = "DIM_BCM_MODEL";
        this.appId = "L/B5N23NCFS";
        QFilter appfilter = new QFilter("model.ReportType","=", this.app.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm",
                "model.id as model," +
                        "modelpermentry.eusers as user," +
                        "modelpermentry.etype as usertype",
                new QFilter[]{appfilter});

        return upgradeStart(doc);
    }
}
