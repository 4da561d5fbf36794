/*
 * Points the Process dimension entries of a model's adjustment query plans at the IRpt process
 * member when they are empty, zero or hold the CS id from context.getDel_bps(). readyUpgradeData
 * loads and edits the plans and keeps them in dys; saveData then updates every loaded plan,
 * changed or not.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RptAdjustQuerySchemeUpgradeService extends AbstractUpgradeService {
    public RptAdjustQuerySchemeUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    /**
     * Plans loaded by readyUpgradeData and written by saveData, so saveData depends on
     * readyUpgradeData having run.
     */
    Collection<DynamicObject> dys;

    @Override
    protected void readyUpgradeData() {
        dys = BusinessDataServiceHelper.loadFromCache(
                "bcm_rptadjustqueryplan",
                "commembentry," +
                        "commembentry.comdimension," +
                        "commembentry.commembid",
                new QFilter("model", "=", context.getModelId()).toArray()
        ).values();
        Map<String, Long> processMap = context.getDel_bps();
        DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree", "id", new QFilter("model", "=", context.getModelId()).and("number", "=", "IRpt").toArray());
        // With no plans or no IRpt member in the model, nothing is edited, though dys still holds
        // any plans that were loaded.
        if (dys == null || dys.isEmpty() || process == null) {
            return;
        }
        dys.forEach(queryDy -> {
            if (queryDy == null || queryDy.getDynamicObjectCollection("commembentry").isEmpty()) {
                return;
            }
            Long csid = processMap.get("CS");
            queryDy.getDynamicObjectCollection("commembentry").forEach(queryChildDy -> {
                // For example, an entry on Process with commembid 0 gets the IRpt id, while an
                // entry on another dimension, or on Process with some other member, is left as it
                // is.
                if ("Process".equals(queryChildDy.getDynamicObject("comdimension").getString("number")) && (queryChildDy.get("commembid") == null || queryChildDy.getLong("commembid") == 0 || csid == queryChildDy.getLong("commembid"))) {
                    queryChildDy.set("commembid", process.getLong("id"));
                }
            });
        });
    }


    @Override
    protected void saveData() {
        SaveServiceHelper.update(dys.toArray(new DynamicObject[dys.size()]));
    }
}
