/*
 * Save instruction for extended-model data that changes three EDSaveComInfo hooks: size failures
 * surface as BizRuleException, checkValue accepts every value array, and the source prefix is
 * fixed.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * SaveCommand extends EDSaveComInfo
 */
public class SaveCommand extends EDSaveComInfo {

    private String srcStr = "RLE_";

    public SaveCommand(String modelNum, String extGroup, String extendModelNum) {
        super(modelNum, extGroup, extendModelNum);
    }

    @Override
    protected boolean checkSize(Object[] value, String[] dimValues) {
        // Any exception from the parent size check is rethrown wrapped in BizRuleException, so
        // callers only need to catch that type.
        try {
            return super.checkSize(value, dimValues);
        } catch (Exception e) {
            throw new BizRuleException(e);
        }
    }


    @Override
    protected boolean checkValue(Object[] values) {
        return true;
    }

    @Override
    public String getSrcStr() {
        return this.srcStr;
    }
}
