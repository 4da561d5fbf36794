/*
 * Fills in the years that adjustment periods apply to, for every model returned by
 * getCmAndRptModel. First it links the sub-rows of periods numbered M_M13 to M_M16 to M_M12 and
 * flags them as adjustment periods. Then, for each model, it writes a comma-delimited list of that
 * model's level-3 year members into each linked row whose use-year is still blank. A failure in
 * one model is logged, and the loop moves on to the next model.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 应用到全部年度
 */
public class AdjustPeriodUpgradeService extends BcmUpgradeService {

    WatchLogger logger = BcmLogFactory.getWatchLogInstance(AdjustPeriodUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        List<Pair<Long, String>> allModels = getCmAndRptModel();
        if (allModels.isEmpty()) return success();
        // This must run before the per-model loop, because getAdjustPeriods selects only rows that
        // are already related to M_M12.
        updateRelatedNumber();
        allModels.forEach(m -> {
            try {
                QFilter filter1 = new QFilter("model", "=", m.p1);
                QFilter filter2 = new QFilter("level", "=", 3);
                DynamicObjectCollection years = QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[]{filter1, filter2}, "number");
                // Returning from the lambda only skips this model, when it has no year members.
                if (years == null || years.size() <= 0) return;
                StringBuilder sb = new StringBuilder();
                years.forEach(y -> sb.append(",").append(y.getString("number")));
                // The list is wrapped in commas at both ends, so years A and B give ",A,B,". Every
                // period row of the model gets this same string.
                sb.append(",");
                List<Map<String, Object>> ids = getAdjustPeriods(m.p1);
                List<Object[]> params = new ArrayList<>(20);
                ids.forEach(id -> {
                    Object[] param = new Object[2];
                    param[0] = sb.toString();
                    param[1] = id.get("id");
                    params.add(param);
                });
                updateUseYear(params);
            } catch (Exception e) {
                log.error(String.format("AdjustPeriodUpgradeService - model: %s message: %s", m.p2 , e.getMessage()));
            }
        });
        return success();
    }

    private List<Map<String, Object>> getAdjustPeriods(long modelId) {
        // Only rows whose use-year is still a single blank are chosen, so rows that already have
        // years are left untouched on a rerun.
        String sql = "select b.fid,a.fnumber from t_bcm_structofperiod a join t_bcm_structofperiod_s b on b.fid=a.fid" +
                " where a.fmodelid = ? and b.frelatednumber='M_M12' and b.fuseyear = ' '";
        return DB.query(DBRoute.of("bcm"), sql, new Object[]{modelId}, rs -> {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while(rs.next()) {
                Map<String, Object> map = new HashMap<>(10);
                map.put("id", rs.getLong("fid"));
                map.put("number", rs.getString("fnumber"));
                result.add(map);
            }
            return result;
        });
    }

    private void updateUseYear(List<Object[]> params) {
        String updateSql = "update t_bcm_structofperiod_s  set fuseyear = ? where fid = ?";
        if (params != null && params.size() > 0)
            DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
    }

    private void updateRelatedNumber() {
        // The frelatednumber = ' ' condition leaves rows that already carry a related number
        // unchanged. This statement is not limited to one model.
        String updateSql = "update t_bcm_structofperiod_s set frelatednumber = 'M_M12',fisadjust = '1' where fid in(select fid from t_bcm_structofperiod p where fnumber in('M_M13','M_M14','M_M15','M_M16')) and frelatednumber = ' '";
        DB.execute(DBRoute.of("bcm"), updateSql);
    }

}
