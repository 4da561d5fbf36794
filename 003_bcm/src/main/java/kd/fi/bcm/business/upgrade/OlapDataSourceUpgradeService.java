/*
 * Rewrites stored OLAP data source passwords into a prefixed form, then defers to the base
 * upgrade. Rows from bcm_datasourceedit with a non-empty password lacking the OlapPwd_ prefix get
 * OlapPwd_ plus the SerializationUtils.serializeToBase64 result. The new values are written to
 * t_bcm_datasource by id in batches; rows already prefixed are skipped, so a second run changes
 * nothing.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 
 * 版本升级服务
 *
 */
public class OlapDataSourceUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        QFilter qf = new QFilter("password", "is not null", null);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_datasourceedit", "id,password", qf.toArray());
        List<DynamicObject> dys = result.stream().filter(x -> StringUtils.isNotEmpty(x.getString("password")))
                .filter(x -> !x.getString("password").startsWith("OlapPwd_")).map(x -> {
                    x.set("password", "OlapPwd_" + SerializationUtils.serializeToBase64(x.getString("password")));
                    return x;
                }).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>();
        String sql = "update t_bcm_datasource set fpassword = ? where fid = ?";
        dys.forEach(p -> {
            Object[] param = new Object[2];
            param[0] = p.getString("password");
            param[1] = p.getLong("id");
            paramsList.add(param);
            // The list is flushed once it exceeds 2000, so each full batch holds 2001 rows; the
            // remainder is written after the loop.
            if (paramsList.size() > 2000) {
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }

        // Runs only after all batches are written.
        return super.upgrade();
    }
}
