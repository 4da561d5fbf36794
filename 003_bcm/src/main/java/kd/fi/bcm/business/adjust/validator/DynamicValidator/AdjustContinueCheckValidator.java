/*
 * Allows the continue operation only for adjustment entries whose journal type is YEAR or PERIOD
 * and whose status is audited. The journal type is checked first, and each failing entry gets one
 * message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * 延续校验
 */
public class AdjustContinueCheckValidator extends AbstractValidator {

    /**
     * Only delegates to the parent; no batch state is prepared here.
     */
    @Override
    protected void beforeValidate() {
        super.beforeValidate();
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (!(JournalTypeEnum.YEAR.getKey().equals(adjust.getString("journaltype")) ||
                JournalTypeEnum.PERIOD.getKey().equals(adjust.getString("journaltype")))) {
            addErrorMessage(adjust, ResManager.loadKDString("该分录不是延续类分录，无法进行操作。",
                    "AdjustContinueOperation_0", "fi-bcm-business"));
            // The return keeps an entry that is not a continuation entry from also getting the
            // status message.
            return ;
        }
        // 调整状态只能是已审核
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("仅能对已审核状态的调整抵销分录，执行延续操作。",
                    "AdjustContinueCheckValidator_1", "fi-bcm-business"));
            return ;
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustContinueCheckValidator";
    }
}
