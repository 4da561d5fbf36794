/*
 * Before the upgrade, copies ratios within investment relations using direct SQL. For relation
 * type 2 the equity ratio goes into the confirmed ratio, and for types 4 and 5 the lower confirmed
 * bound replaces the equity ratio. The entity cache is then cleared so that later reads return the
 * updated values.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 投资关系表中的股权比例改造
 */
public class InvEquvScaleUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgradeBefore() {
        //将股权比例拷贝到确认比例中去
        DB.execute(new DBRoute("bcm"), "update t_bcm_invrelation set fconfirmscale = fequvscale where finvrelatype = '2'");
        //把股权的下限拷贝到股权比例中
        DB.execute(new DBRoute("bcm"), "update t_bcm_invrelation set fequvscale = fminconfirmscale where finvrelatype in ('4','5')");
        SaveServiceHelper.clearDataEntityCache("bcm_invrelation");
        // The parent's upgradeBefore still runs after the copies, and its result is returned.
        return super.upgradeBefore();
    }
}
