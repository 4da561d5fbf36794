/*
 * Returns the month number (1 to 12) of the single parameter of a MONTH formula and stores it on
 * the formula as a BigInteger, or stores an error. A null, numeric zero or "0" parameter gives 12.
 * Text is tried in order: an "/OADate(n)" serial day count, a "编制日期：" label followed by a date, a
 * year-plus-month/period/quarter phrase, then a numeric "yyyy-MM", "yyyy/MM" or "yyyyMM" prefix.
 * The private helpers each return 0 when their pattern does not apply, and calculateFormula reads
 * that 0 as "try the next form" or as "unsupported format".
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class MonthCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 1) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("month函数只能有1个参数，但当前设置了%1$s个。", "MonthCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }

        Object param = pl.get(0).getParam();
        // Zero is checked both as an Integer object and as text, so a numeric 0 and a string "0"
        // both take the default-to-12 branch.
        if (param != null && !param.equals(0) && !param.toString().contentEquals("0")) {
            Integer result = 0;
            try {
                if (param.toString().startsWith("/OADate")) {
                    // The serial number is the text between the first "(" and the first ")", for
                    // example "/OADate(45000)" gives 45000.0.
                    double d = Double.parseDouble(param.toString().substring(param.toString().indexOf("(") + 1, param.toString().indexOf(")")));
                    result = covertFromOADateMonth(d);
                } else if (param.toString().contains("编制日期：")) {
                    // The label and the date are separated by the full-width colon. If nothing
                    // follows the label, the split has one element, split[1] throws, and the catch
                    // below records that exception.
                    String[] split = param.toString().split("：");
                    result = getMonthByPatern(split[1]);
                    // A numeric prefix after the label is returned at once; only when it yields 0
                    // is the Chinese year/month wording tried.
                    if (!result.equals(0)) {
                        f.setValue(BigInteger.valueOf(result));
                        return;
                    } else if (split.length == 2 && split[1].contains("年") && (split[1].contains("月") || split[1].contains("期") || split[1].contains("季"))) {
                        result = getMonthStr(split[1]);
                    } else {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型（%1$s）的日期格式", "MonthCalculate_1", "fi-bcm-business", new Object[0]), param.toString())));
                        return;
                    }
                } else if (param.toString().contains("年") && (param.toString().contains("月") || param.toString().contains("期") || param.toString().contains("季"))) {
                    result = getMonthStr(param.toString());
                } else {
                    result = getMonthByPatern(param.toString());
                    if (result.equals(0)) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型（%1$s）的日期格式", "MonthCalculate_1", "fi-bcm-business", new Object[0]), param.toString())));
                        return;
                    }
                }
            } catch (Exception e) {
                f.setException(e);
                return;
            }
            f.setValue(BigInteger.valueOf(result));
        } else {
            f.setValue(BigInteger.valueOf(12));
        }
    }

    /**
     * For dashed or slashed text, SimpleDateFormat.parse reads only the leading year-month and
     * ignores the rest, so "2023-05-10" gives 5. Six leading digits are sliced directly, so
     * "202307 report" gives 7. Any other text returns 0.
     */
    private Integer getMonthByPatern(String text) throws ParseException {
        String pattern = "";
        if (text.matches("^\\d{4}[-]\\d{2}.*")) {
            pattern = "yyyy-MM";
        } else if (text.matches("^\\d{4}[/]\\d{2}.*")) {
            pattern = "yyyy/MM";
        } else if (text.matches("^\\d{6}.*")) {
            return Integer.parseInt(text.substring(4, 6));
        } else {
            return 0;
        }
        SimpleDateFormat s = new SimpleDateFormat(pattern);
        Date d = s.parse(text);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.MONTH) + 1;
    }

    /**
     * Reads the number between "年" and "期" (or "季" when there is no "期"), keeping only its digits.
     * "2023年3期" gives 3, and "2023年2季" gives 2 × 3 = 6, capped at 12. With only "月", "2023年11月"
     * gives 11. Text with none of these markers returns 0.
     */
    private Integer getMonthStr(String text) {
        Integer result = 0;
        if (text.contains("期") || text.contains("季")) {
            String tempStr = text.substring(text.indexOf("年") + 1, text.indexOf("期") == -1 ? text.indexOf("季") : text.indexOf("期")).trim();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tempStr.length(); i++) {
                if (tempStr.charAt(i) >= '0' && tempStr.charAt(i) <= '9') {
                    sb.append(tempStr.charAt(i));
                }
            }
            result = Integer.parseInt(sb.toString());
            if (text.indexOf("期") == -1) {
                // A quarter maps to its last month, so quarter 4 gives 12; any larger quarter
                // number is clamped to 12.
                result = result * 3 > 12 ? 12 : result * 3;
            }
        } else if (text.contains("月")) {
            result = Integer.parseInt(text.substring(text.indexOf("年") + 1, text.indexOf("月")).trim());
        }
        return result;
    }

    /**
     * Adds the whole days of an OLE Automation date to its epoch of 30 Dec 1899, dropping any
     * fractional part. For example, 45000 lands on 15 Mar 2023 and gives 3.
     */
    private Integer covertFromOADateMonth(double d) throws ParseException {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
        Date baseDate = myFormat.parse("30 12 1899");
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        c.add(Calendar.DATE, (int) d);
        return c.get(Calendar.MONTH) + 1;
    }
}
