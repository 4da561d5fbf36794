/*
 * Reassigns every data source row in the bcm database to the current request's account.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * <p>数据集-当前账号机构升级服务</p>
 */
public class DataSourceUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        // Both placeholders take the current account id, so rows already on that account are
        // skipped. The single parameter row runs the update once.
        String updateSql = "update t_bcm_datasource  set faccountid = ? where faccountid != ?";
        List<Object[]> params = new ArrayList<>(2);
        Object[] param = new Object[2];
        param[0] = RequestContext.get().getAccountId();
        param[1] = RequestContext.get().getAccountId();
        params.add(param);
        DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
        return success();
    }
}
