/*
 * Reads the adjustment's entry source and asks the context whether entries of that source may be
 * operated on; a refusal becomes one sheet-wide error.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * An adjustment made automatically may be changed only when parameter CM003 allows it for its
 * source; rule-made ones never.
 */
public class AdjustCheckCM003SpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        String source = getAdjustModel().getEntrySource();
        // A blank source is not treated as an automatic entry, so no check runs.
        if (source == null || source.trim().isEmpty()) {
            return;
        }
        // A non-numeric source makes parseInt throw NumberFormatException.
        int entrySource = Integer.parseInt(source.trim());
        if (!getCtx().checkCanOperAutoElim(entrySource)) {
            // Rule-created entries get their own message; every other refused source gets the
            // CM003 message.
            addErrorMessage(-1, EntrySourceEnum.RULECREATE.getValue() == entrySource
                    ? ResManager.loadKDString("不可操作规则生成的分录。", "AdjustFlowStatusValidator_1", "fi-bcm-business")
                    : ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
                            "AdjustSaveOperation_21", "fi-bcm-business"));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckCM003SpreadValidator";
    }
}
