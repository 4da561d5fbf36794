/*
 * Extracts part of a text, starting at a 1-based position and running for a given length. All
 * three arguments are required, and any failure, including a non-integer position or length, is
 * recorded as the formula's exception.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * @description mid函数计算: mid(文本,截取位置,截取长度)
 */
public class MIDCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula f) {
        try {
            String text = paramMap.get(0);
            int cutPos = Integer.parseInt(paramMap.get(1));
            int cutLength = Integer.parseInt(paramMap.get(2));
            if (cutPos < 1) {
                throw new KDBizException(ResManager.loadKDString("截取位置不允许小于1", "MIDCalculate_1",
                        "fi-bcm-business", new Object[0]));
            }
            if (cutLength < 0) {
                throw new KDBizException(ResManager.loadKDString("截取长度不允许小于0", "MIDCalculate_2",
                        "fi-bcm-business", new Object[0]));
            }
            // A start past the end gives null rather than an empty string, e.g. position 4 in
            // "ABC".
            if (cutPos > text.length()) {
                f.setValue(null);
                return;
            }

            // Converts to a 0-based index and clamps the end to the text length. For example,
            // "ABCDEF", 2, 3 covers indexes 1 to 4 and gives "BCD", while "ABC", 3, 5 gives "C".
            int beginIndex = cutPos - 1;
            String substring = text.substring(beginIndex, Math.min(text.length(), (beginIndex + cutLength)));
            f.setValue(substring);
        } catch (Exception e) {
            f.setException(e);
        }
    }


    @Override
    protected int getMaxParamSize() {
        return 3;
    }

    @Override
    protected int getMinParamSize() {
        return 3;
    }
}
