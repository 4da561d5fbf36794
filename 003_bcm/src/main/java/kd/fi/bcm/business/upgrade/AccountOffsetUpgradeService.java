/*
 * For each model returned by getCmAndRptModel, resets faccountpart on account-structure rows of
 * storage type '3' to the value on the row named by their fcopyfrom, when the two differ. Failures
 * are logged per model, so the remaining models still run.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AccountOffsetUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        List<Pair<Long, String>> allModels = getCmAndRptModel();
        if (allModels.isEmpty()) {
            return success();
        }
        // The self-join pairs each copied row b with its source a, and the exists clause keeps
        // only pairs whose faccountpart differs, so rows that already match are not rewritten.
        String sql = "select b.fid ,a.faccountpart from t_bcm_structofaccount b left join t_bcm_structofaccount a on b.fcopyfrom=a.fid where b.fmodelid = ? and b.fstoragetype='3' and exists (select 1 from  t_bcm_structofaccount c where b.fcopyfrom=c.fid and b.faccountpart != c.faccountpart)";
        String update = "update t_bcm_structofaccount set faccountpart = ? where fid = ?";

        allModels.forEach(m -> {
            try {
                List<Object[]> paramsList = new ArrayList<>(16);
                DB.query(DBRoute.of("bcm"), sql, new Object[]{m.p1}, rs -> {
                    while (rs.next()) {
                        // Parameter order follows the update statement: the source's faccountpart
                        // first, then the copied row's fid.
                        paramsList.add(new Object[]{
                                rs.getLong("faccountpart"),
                                rs.getLong("fid")
                        });
                    }
                    return paramsList;
                });  // 反向查询fid 的勾稽账户，如果勾稽帐户和被勾稽账户不一致，才进行升级

                if (!paramsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("bcm"), update, paramsList);
                }

            } catch (Exception e) {
                // p2 appears only in this log message; p1 is the model id bound to the query.
                log.error(String.format("AccountOffsetUpgradeService - model: %s message: %s", m.p2, ThrowableHelper.toString(e)));
            }
        });


        return success();
    }
}
