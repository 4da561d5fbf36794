/*
 * Creates charge-against copies of adjustments in a target scene, year and period. Each copy is
 * marked as a charge, points back to its source, describes the source entry and carries every
 * amount with its sign flipped, so the copy cancels the original.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustChargeCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 调整分录冲销操作
 */
public class AdjustChargeOperation extends AdjustCopyOperation {

    public AdjustChargeOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        super(modelId, tarScene, tarYear, tarPeriod, pkids, true);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // The target year and period ids go into the validator context first;
        // super.onAddValidators is not called, so only the validators added below run.
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
        // 权限校验
        e.addValidator(new AdjustCheckPermValidator());
        // 调整分录维度成员，仅警告
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        // 调整分录值，仅警告
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        // Unlike the dimension and value checks, which only warn, this charge check and the
        // permission check are added with addValidator.
        e.addValidator(new AdjustChargeCheckValidator());
    }

    @Override
    public void beforeExcute() {
        super.beforeExcute();
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        newElim.set("journaltype", JournalTypeEnum.CHARGE_AGAINST.getKey());
        // extend holds the source adjustment id, linking the charge to the entry it reverses.
        newElim.set("extend", adjustDy.getLong("id"));
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CHARGE.getValue());

        String[] strings = new String[]{
                adjustDy.getString("number"),
                adjustDy.getString("name"),
                adjustDy.getString("year.number"),
                adjustDy.getString("period.number")};
        // Source number, name, year number and period number are joined with a comma and space, so
        // J1, Adj, Y1 and P1 give J1, Adj, Y1, P1.
        newElim.set("description", String.format(ResManager.loadKDString("源分录信息:%s", "AdjustChargeOperation_3", "fi-bcm-business", new Object[0]), String.join(", ", strings)));
    }

    @Override
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
        // All six amounts are negated, so debit 100 becomes -100 and credit -30 becomes 30.
        entryClone.set("debit", entryClone.getBigDecimal("debit").negate());
        entryClone.set("credit", entryClone.getBigDecimal("credit").negate());
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").negate());
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").negate());
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").negate());
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").negate());
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHARGEOPERATION;
    }

}
