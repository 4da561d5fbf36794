/*
 * Reuses the account handler's argument defaulting under the name given by AcctTypeEnum.ACCTCF.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.common.enums.AcctTypeEnum;

public class AcctCfFormulaHandler extends AcctFormulaHandler{
    @Override
    public String getName() {
        return AcctTypeEnum.ACCTCF.name;
    }
}
