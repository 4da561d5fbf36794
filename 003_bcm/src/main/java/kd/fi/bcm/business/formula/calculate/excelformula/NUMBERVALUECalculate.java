/*
 * Converts text to a number the way the spreadsheet NUMBERVALUE function does. The parameters are
 * the text, an optional decimal separator and an optional group separator, taken from paramMap,
 * which is filled by the text-formula base class. Only the first character of each separator
 * counts. The steps run in order: null or error checks, separator validation, removal of spaces
 * and group separators, normalising the decimal separator to ".", then stripping trailing percent
 * signs, each of which divides the value by 100. For example, "1.234,5%" with "," and "." becomes
 * "1234.5%", which gives 12.345.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.lang.StringUtils;

public class NUMBERVALUECalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula f) {

        String text = paramMap.get(0);
        String decimalSeparator = paramMap.get(1);
        String groupSeparator = paramMap.get(2);

        // A null text yields zero rather than an error.
        if (invalidResult(f, text)) return;//入参的空、错判断

        if (StringUtils.isNotEmpty(decimalSeparator)) {
            decimalSeparator = decimalSeparator.substring(0, 1);//只取第一个
        }

        if (StringUtils.isNotEmpty(groupSeparator)) {
            groupSeparator = groupSeparator.substring(0, 1);
        }

        if (invalidDecimalAndGroup(f, text, decimalSeparator, groupSeparator)) return;// 判断小数、分组

        // Spaces are always removed, even when no group separator was given.
        text = text.replace(" ", "");//去除空格，分组分隔符
        if (groupSeparator != null) {
            text = text.replace(groupSeparator, "");
        }
        if (StringUtils.isNotEmpty(decimalSeparator)) {
            text = text.replace(decimalSeparator, ".");
        }

        calculatePercent(f, text);//计算%
    }

    /**
     * 空值，错误判断
     */
    private static boolean invalidResult(IFormula f, Object result) {
        if (result == null) {
            f.setValue(BigDecimal.ZERO);
            return true;
        } else if (result instanceof Exception) {
            f.setException((Exception) result);
            return true;
        }
        return false;
    }

    /**
     * Returns true once it has stored a result. More than one decimal separator is an error, and
     * so is a group separator whose first occurrence comes after the decimal separator. For
     * example, "1,234.5" with "." and "," passes, but "1.234,5" with "." and "," fails.
     */
    private boolean invalidDecimalAndGroup(IFormula f, String text, String decimalSeparator, String groupSeparator) {
        if (decimalSeparator != null) {
            // Counts occurrences by measuring how much shorter the text gets when the separator is
            // removed.
            int decLen = text.length() - text.replace(decimalSeparator, "").length();
            if (decLen > 1) {
                f.setException(new KDBizException(String.format(ResManager.loadKDString("小数分隔符[%s]不允许有多个",
                        "NUMBERVALUECalculate_3", "fi-bcm-business", new Object[0]), decimalSeparator)));
                return true;
            } else if (groupSeparator != null && text.indexOf(decimalSeparator) >= 0 && (text.indexOf(groupSeparator) > text.indexOf(decimalSeparator))) {
                f.setValue(new KDBizException(String.format(ResManager.loadKDString("分组分隔符[%1$s]不允许在小数分隔符[%2$s]后面",
                        "NUMBERVALUECalculate_4", "fi-bcm-business", new Object[0]), groupSeparator, decimalSeparator)));
                return true;
            }
        }
        return false;
    }

    /**
     * Only trailing percent signs are accepted. "50%%" strips to "50" with a count of 2 and gives
     * 0.005, while "5%0" is rejected because its "%" is not the last character.
     */
    private void calculatePercent(IFormula f, String text) {
        BigDecimal value;
        int countPercent = 0;
        while (text.contains("%")) {
            if (text.lastIndexOf("%") != text.length() - 1) {
                f.setValue(new KDBizException(String.format(ResManager.loadKDString("文本内容[%s]格式不正确，无法转成数字",
                        "NUMBERVALUECalculate_6", "fi-bcm-business", new Object[0]), text)));
                return;
            }
            text = text.substring(0, text.length() - 1);
            countPercent++;
        }
        try {
            // The decimal separator has already been converted to "." before this point.
            value = new BigDecimal(text);
            for (int i = 0; i < countPercent; i++) {
                // Dividing by 100 always terminates, so the unbounded BigDecimal.divide never hits
                // a non-terminating expansion here.
                value = value.divide(BigDecimal.valueOf(100));
            }
            f.setValue(value);
        } catch (Exception e) {
            f.setValue(new KDBizException(String.format(ResManager.loadKDString("文本内容[%s]格式不正确，无法转成数字",
                    "NUMBERVALUECalculate_6", "fi-bcm-business", new Object[0]), text)));
        }
    }

    @Override
    protected int getMaxParamSize() {
        return 3;
    }

    @Override
    protected int getMinParamSize() {
        return 1;
    }

}
