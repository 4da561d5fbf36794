/*
 * LEN formula: gives the character length of the text of its single parameter.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.collections.CollectionUtils;

public class LENCalculate extends ExcelFormulaCalculate {
    
    @Override
    protected void calculateFormula(IFormula f) {
        // Exactly one parameter is accepted. An empty list or more than one parameter sets an
        // exception and leaves the value unset.
        if(CollectionUtils.isEmpty(f.getParamList())) {
            f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空!", "LENCalculate_0", "fi-bcm-business", new Object[0])));
            return;
        }
        if(f.getParamList().size()>1) {
            f.setException(new KDBizException(ResManager.loadKDString("参数只允许为1个!", "LENCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }
        Object value = f.getParamList().get(0).getParam();
        // A null parameter counts as length 0; otherwise the length of its toString is used, e.g.
        // the text abc gives 3.
        f.setValue(value == null ? 0 : value.toString().length());
    }
}
