/*
 * Fails the whole sheet with one error when getEffectRows finds no row below the header that holds
 * a value or a member.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;

/**
 * The sheet must hold at least one entry row.
 */
public class AdjustCheckCommonSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        if (getEffectRows().isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("没有分录数据，请检查。", "AdjustCheckCommonSpreadValidator_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckCommonSpreadValidator";
    }
}
