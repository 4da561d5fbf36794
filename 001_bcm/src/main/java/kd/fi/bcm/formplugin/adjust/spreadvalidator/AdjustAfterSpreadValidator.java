/*
 * Runs no check; it only works out and caches the entry rows, which a caller can then read through
 * getEffectRows.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

/**
 * Checks nothing; run to learn the rows of the sheet that hold entries.
 */
public class AdjustAfterSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        getEffectRows();
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustAfterSpreadValidator";
    }
}
