/*
 * Passes each entry and its rows to AdjustmentServiceHelper.validateSceneVersion and adds p2 as
 * the error when p1 is false. packErrorMsg builds the message for an organization that has not
 * been versioned in a given fiscal year and period of a versioned scene.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 情景版本校验
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Pair<Boolean, String> validateResult
                = AdjustmentServiceHelper.validateSceneVersion(getCtx(), adjust, adjustDataList);
        if (!validateResult.p1) {
            addErrorMessage(adjust, validateResult.p2);
        }
    }


    /**
     * Static and free of instance state; the arguments fill %1 to %3 in the order organization,
     * fiscal year, period.
     */
    public static String packErrorMsg(Object orgNum, String fynum, String periodNum) {
            return String.format(ResManager.loadKDString("当前情景为版本化情景，%1$s组织在%2$s财年、%3$s期间未执行版本化，不允许操作调整分录数据。",
                    "AdjustSceneVersionValidator_3", "fi-bcm-business"), orgNum, fynum, periodNum);

    }

    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionValidator";
    }
}
