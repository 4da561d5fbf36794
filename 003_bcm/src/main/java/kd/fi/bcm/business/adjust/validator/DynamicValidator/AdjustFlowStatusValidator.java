/*
 * Checks that each entry's current status is one the operation accepts. beforeValidate fills the
 * allowed-status list from the operation type, and the rules for back and audit depend on isHwApp.
 * validateSingle rejects any entry whose status is not in the list and names the allowed statuses
 * in the message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * 流程状态校验
 */
public class AdjustFlowStatusValidator extends AbstractValidator {

   /**
    * Stays empty for operation types without a case, so every entry is then rejected.
    */
   private final List<RptAdjustStatusEnum> advancedStatus = new ArrayList<>();

    @Override
    protected void beforeValidate() {
        switch (getOperationType()) {
            case SAVEOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.TEMPSAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);
                break;
            case COMITOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);
                break;
            case RATIFYOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                break;
            // Example: when isHwApp is false, send-back accepts AUDIT and COMMIT; when it is true,
            // it accepts only AUDIT.
            case BACKOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.AUDIT);
                if (!ConfigServiceHelper.isHwApp()){
                    advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                }
                break;
            case AUDITOPERATION:
                // Audit requires RATIFY under isHwApp and COMMIT otherwise.
                advancedStatus.add(ConfigServiceHelper.isHwApp() ? RptAdjustStatusEnum.RATIFY : RptAdjustStatusEnum.COMMIT);
                break;
            case CANCELCOMITOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                break;
            case CANCELRATIFYOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.RATIFY);
                break;
            case AUTOAUDITOPERATION:
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.TEMPSAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);
                advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                break;
            default:
                break;
        }

    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        RptAdjustStatusEnum currentStatus = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status"));
        if (!advancedStatus.contains(currentStatus)) {
            // The whole list is formatted through its toString into the first placeholder, and the
            // operation name goes into the second.
            addErrorMessage(adjust, String.format(ResManager.loadKDString("只有%1$s状态的分录支持%2$s操作。",
                    "AdjustFlowOperation_2", "fi-bcm-business"),
                    advancedStatus, getOperationType().getName()
            ));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustFlowStatusValidator";
    }
}
