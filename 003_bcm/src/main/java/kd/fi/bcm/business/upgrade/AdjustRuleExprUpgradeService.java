/*
 * Copies the rule expression of each default-currency adjustment entry into the adjustment data
 * sub-table. Update parameters are buffered in the shared param list and written in batches. The
 * entity cache is then cleared so that later reads see the new values.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 将默认币种调整分录的规则表达式回写到调整数据子表。
 *
 */
public class AdjustRuleExprUpgradeService extends BcmUpgradeService {

    private List<Object[]> param = new ArrayList<>(10);

    @Override
    public Map<String, Object> upgradeBefore() {
        List<Object> ob = new ArrayList<>(2);
        QFBuilder qfBuilder = new QFBuilder("isdefaultcurrency", "=", "1");
        try ( DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjustdata", "id,ruleexpr", qfBuilder.toArray(), null)){
            ds.forEach(adjust ->{
                String ruleexpr = adjust.getString("ruleexpr");
                if (StringUtils.isNotEmpty(ruleexpr)) {
                    // The order, expression then id, matches the update's placeholders (fruleexpr,
                    // fid). toArray copies the values, so clearing ob afterwards leaves the stored
                    // row intact.
                    ob.add(ruleexpr);
                    ob.add(adjust.getLong("id"));
                    param.add(ob.toArray());
                    ob.clear();
                    // With isEnd false, a batch is written only once more than 100000 rows are
                    // buffered, which keeps the buffer bounded while the DataSet is read.
                    updateAdjustRuleData(false);
                }
            });
        }
        // This writes whatever is left below the threshold; when nothing is buffered, no statement
        // runs.
        updateAdjustRuleData(true);
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        return success();
    }

    private void updateAdjustRuleData(boolean isEnd) {
        if (!param.isEmpty() && (isEnd || param.size() > 100000)) {
            DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjustdata_s set fruleexpr = ? where fid =?", param);
            param.clear();
        }
    }
}
