/*
 * Allows a charge-against only for audited adjustment entries that have not been charged against
 * before. beforeValidate loads the extend field of every charge-against entry for the model and
 * the context's target year and period. validateSingle treats those values as ids of entries
 * already charged against and rejects any entry whose id matches.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustChargeCheckValidator extends AbstractValidator {

    // 记录已被冲销的调整分录 id
    private List<Long> hasCharged;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        // Because of the null guard, the query runs only on the first call, and later calls on the
        // same instance reuse the list.
        if (hasCharged == null) {
            hasCharged = new ArrayList<>(30);
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add("year", "=", getTarYear());
            qf.add("period", "=", getTarPeriod());
            qf.add("journaltype", "=", JournalTypeEnum.CHARGE_AGAINST.getKey());
            try (DataSet oldChargeSet = QueryServiceHelper.queryDataSet("AdjustChargeCheckValidator","bcm_rptadjust","extend",
                    qf.toArray(),null)) {
                oldChargeSet.forEachRemaining((row -> {
                    hasCharged.add(row.getLong("extend"));
                }));
            }
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Status is checked first, so an entry that is not audited gets only that message, even if
        // it was already charged against.
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("仅能对已审核状态的调整抵销分录，执行冲销操作。",
                    "AdjustChargeOperation_1", "fi-bcm-business", new Object[]{}));
        } else if (hasCharged.contains(adjust.getLong("id"))){
            addErrorMessage(adjust, ResManager.loadKDString("仅能对未冲销过的调整抵销分录，执行冲销操作。",
                    "AdjustChargeOperation_0", "fi-bcm-business", new Object[]{}));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustChargeCheckValidator";
    }
    
    protected long getTarYear() {
		// The context properties tarYear and tarPeriod must hold Long values; a missing value
		// fails when it is unboxed.
		return (Long) getCtx().getProperty("tarYear");
	}
    protected long getTarPeriod() {
		return (Long) getCtx().getProperty("tarPeriod");
	}
}
