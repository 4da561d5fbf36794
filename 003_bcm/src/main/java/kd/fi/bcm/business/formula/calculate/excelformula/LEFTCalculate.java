/*
 * Takes the leading characters of a text. The optional second argument gives the count and
 * defaults to 1.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.lang.StringUtils;

public class LEFTCalculate extends TextFormulaCalculate {
    protected void fillBackValue(IFormula f) {
        String text = paramMap.get(Integer.valueOf(0));
        // The count is parsed before the text is checked, so a non-integer second argument makes
        // Integer.parseInt throw even when the text is empty.
        int cutPos = paramMap.get(Integer.valueOf(1)) == null ? 1 : Integer.parseInt(paramMap.get(Integer.valueOf(1)));


        if (StringUtils.isEmpty(text)) {
            f.setValue(null);
        } else if (cutPos >= 0) {
            String substring = text.substring(0, Math.min(text.length(), cutPos));
            f.setValue(substring);
        } else {
            f.setException(new KDBizException(ResManager.loadKDString("参数错误，请检查公式设置!", "LEFTCalculate_3",
                    "fi-bcm-business", new Object[0])));
        }
    }

    protected int getMaxParamSize() {
        return 2;
    }

    protected int getMinParamSize() {
        return 1;
    }
}
