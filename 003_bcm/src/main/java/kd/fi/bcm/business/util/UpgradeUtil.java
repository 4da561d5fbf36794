/*
 * Reports whether upgrade records for dynamic calculation hold exception-period information for a
 * model, either for one fiscal year or for any of the model's years. Both public checks build
 * model and enable-year filters and share one private query. That query first tests whether a row
 * exists, then loads the exception period and data fields from the cache.
 */
package kd.fi.bcm.business.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class UpgradeUtil {
    private static final String MODELCONSTANT = "model";
    private static final String BCM_UPGRADE_DYNCALCINFO = "bcm_upgrade_dyncalcinfo";
    private static final String EXCEPERIOD = "exceperiod";
    private static final String ENABLEYEAR = "enableyear";
    private static final String DATA = "data";
    private UpgradeUtil() {
    }

    /**
     * currentYear is matched against the enableyear field as text.
     */
    public static boolean existPeriodInfo(Long modelId, String currentYear) {
        QFilter modelFilter = new QFilter(MODELCONSTANT, "=", modelId);
        QFilter yearFilter = new QFilter(ENABLEYEAR, "=", currentYear);
        QFilter[] filters = {modelFilter, yearFilter};
        return doPeriodInfoExistQuery(filters);
    }
    public static boolean existPeriodInfoForModel(Long modelId) {
        QFilter modelFilter = new QFilter(MODELCONSTANT, "=", modelId);
        // All fiscal-year member numbers of the model feed an in filter, so a record for any of
        // those years counts.
        DynamicObjectCollection FYCollection = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[]{modelFilter});
        List<String> FYList = FYCollection.stream().map(x->x.getString("number")).collect(Collectors.toList());
        QFilter yearFilter = new QFilter(ENABLEYEAR, "in", FYList);
        QFilter[] filters = {modelFilter, yearFilter};
        return doPeriodInfoExistQuery(filters);
    }


    private static boolean doPeriodInfoExistQuery(QFilter[] filters) {
        Boolean dynamicCalcInfoExist = QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
        // The cache load runs only after the existence check has matched a row.
        if (dynamicCalcInfoExist) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                BCM_UPGRADE_DYNCALCINFO,
                EXCEPERIOD + "," + DATA,
                filters);
            String expPeriod = (String) dynamicObject.get(EXCEPERIOD);
            String expPeriodData = (String) dynamicObject.get(DATA);
            // A record counts only when its data or its exception period is non-empty; when both
            // are empty the result is false.
            if (StringUtils.isNotEmpty(expPeriodData)) {
                return true;
            } else if (StringUtils.isNotEmpty(expPeriod)) {
                return true;
            }
        }
        return false;
    }
}
