/*
 * Marks each investment share relation whose share scale is above 50 as controlled, by setting
 * fiscontrol to '1'. The id and share scale of relations in the models from queryBcmModel are
 * streamed, tested in memory, and updated in batches before the base upgrade result is returned.
 */
package kd.fi.bcm.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

public class InvShareRelaIsControlUpgradeService extends BcmUpgradeService {

    @Override
public Map<String, Object> upgrade() {
    QFilter qf =
            new QFilter("model", "in", queryBcmModel().parallelStream().map(p -> p.p1).collect(Collectors.toList()));

    DataSet ds =
            QueryServiceHelper.queryDataSet("", "bcm_invsharerela", "id,sharescale", qf.toArray(), null);
    try (DataSet tmp = ds) {
        List<Object[]> paramsList = new ArrayList<>();
        BigDecimal sign = new BigDecimal("50");
        String sql = "update t_bcm_invsharerela set fiscontrol = '1' where fid = ?";
        tmp.forEachRemaining(p -> {
            // The test is strict, 50 < scale: 50.01 is marked and exactly 50 is not, and rows at
            // or below 50 are left unchanged, not reset.
            if (sign.compareTo(p.getBigDecimal("sharescale")) < 0) {
                Object[] param = new Object[1];
                param[0] = p.getLong("id");
                paramsList.add(param);
                // A batch is sent once it passes 2000 ids, i.e. at 2001, so the list held in
                // memory stays bounded.
                if (paramsList.size() > 2000) {
                    DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                    paramsList.clear();
                }
            }
        });
        // Sends the ids left over after the last full batch.
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
    }
    return super.upgrade();
}
}
