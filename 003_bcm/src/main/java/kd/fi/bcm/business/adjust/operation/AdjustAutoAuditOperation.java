/*
 * Runs the automatic audit flow over a list of adjustment ids on top of the shared flow operation.
 * It adds a validator that rejects non-linkage adjustments whose entries fail the debit/credit
 * balance check. After the inherited per-adjustment handling, it rebuilds auto-created linkage
 * entries for saved, returned or temporarily saved adjustments and reports an error when the
 * rebuilt linkage is incomplete.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustAutoAuditOperation extends AdjustFlowOperation {


    public AdjustAutoAuditOperation(Long modelId, List<Long> pkids) {
        super(modelId, pkids, AdjustOperTypeEnum.AUTOAUDITOPERATION);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        // The balance service is built in beforeValidate, using the model id of the validator
        // context, so it exists before validateSingle runs.
        e.addValidator(new AbstractValidator() {

            private AdjustBalanceCheckService balanceCheckService;

            @Override
            protected void beforeValidate() {
                super.beforeValidate();
                balanceCheckService = new AdjustBalanceCheckService(getCtx().getModelId());
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
                // 非联动数据：借贷平衡校验
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() != adjust.getInt("sourcetype")) {
                    if (!balanceCheckService.isBalance(adjust, adjustDatas)) {
                        AdjustAutoAuditOperation.this.addErrorOper(adjust.getString("number"), adjust.getLong("id"), ResManager.loadKDString("分组失败或者借贷不平衡，请检查。", "AdjustAutoAuditOperation_1", "fi-bcm-business", new Object[0]));
                    }
                }
            }

            @Override
            protected String getValidatorKey() {
                return "checkAdjustDataBalance";
            }

        });
    }


    /**
     * 如果已经保存/驳回/暂存的分录自动联动创建了分录，这里需要检查一下是否有维度成员不完整的行
     */
    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        super.dealAdjustDatas(adjustDy, adjustDatas);
        // Only these three statuses are rechecked; any other status keeps just the inherited
        // handling.
        if (RptAdjustStatusEnum.SAVE.status().equals(adjustDy.getString("status")) || RptAdjustStatusEnum.BACK.status().equals(adjustDy.getString("status"))
                || RptAdjustStatusEnum.TEMPSAVE.status().equals(adjustDy.getString("status"))) {
            boolean isCM017 = ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
            Long pkId = adjustDy.getLong("id");
            // The rebuild runs only when parameter CM017 is off, the inherited step left this id
            // among the successes, and linkcreatetype marks the adjustment as auto-created.
            if (!isCM017 && getOperationResult().getSuccessPkIds().contains(pkId) && AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))) {
                // The rebuild is scoped to this single id, with year, scene and period taken from
                // the operation.
                LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), Long.valueOf(getYear()), Long.valueOf(getScene()), Long.valueOf(getPeriod()),  Collections.singleton(pkId), Boolean.FALSE);
                LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
                // A failed check adds an error for this adjustment even though it was already
                // counted as a success.
                if (!linkageDataCollector.createLinkageIsOk(pkId)) {
                    addErrorOper(adjustDy.getString("number"), pkId, ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AdjustAutoAuditOperation_2", "fi-bcm-business", new Object[0]));
                }
            }
        }
    }

    @Override
    protected boolean isSysToMDD() {
        return true;
    }
}
