/*
 * Returns the last n characters of the text parameter, where n defaults to 1 when the second
 * parameter is absent. Empty or null text yields a null value, and a negative count is stored as
 * an error.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.lang.StringUtils;

public class RIGHTCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula f) {
        String text = paramMap.get(0);
        // A non-numeric count throws NumberFormatException from here; it is not caught in this
        // method.
        int cutPos = paramMap.get(1) == null ? 1 : Integer.parseInt(paramMap.get(1));
        if (StringUtils.isEmpty(text)) {
            f.setValue(null);
        } else if (cutPos >= 0) {
            // A count larger than the text is clamped to 0, so "abc" with 10 gives "abc". "abcdef"
            // with 2 starts at index 4 and gives "ef", and a count of 0 gives "".
            String substring = text.substring(Math.max(text.length() - cutPos, 0));
            f.setValue(substring);
        } else {
            f.setException(new KDBizException(ResManager.loadKDString("参数错误，请检查公式设置!", "RIGHTCalculate_3", "fi-bcm-business", new Object[0])));
        }
    }

    @Override
    protected int getMaxParamSize() {
        return 2;
    }

    @Override
    protected int getMinParamSize() {
        return 1;
    }
}
