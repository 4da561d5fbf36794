/*
 * Turns a check formula and its evaluated result into a map from variable name to value, plus a
 * display template. The constructor stores both strings and runs init. init first parses both into
 * abstract form with ExpressParser. It then walks the abstract formula letter by letter, pulls the
 * matching number out of the result text and stores it in this map under the variable name. The
 * template is built during the same walk: each variable becomes "#{name}", negative values are
 * wrapped in parentheses, and the result is read back through getFormulaExpression.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ParseException;

public class ChkResultMapFormulaModel extends HashMap<String, String> {

    private final static Log log = LogFactory.getLog(ChkResultMapFormulaModel.class);

    private static final long serialVersionUID = 1L;
    //具体化的校验合式
    private String concreteFormula;
    //具体化的错误结果
    private String result;
    //参数化公式
    private String abstractFormula;
    //只包含abstractFomula
    private String formulaExpression;
    private String resultMap;

    /**
     * The parse must run before the walk, because the walk reads abstractFormula and the parsed
     * result. Errors from the walk are logged and swallowed, so a failed analysis leaves the map
     * and template partly filled instead of failing construction.
     */
    public final void init() {
        anlysis2AbstractFormula();
        try {
            analysisResult();
        } catch (Exception e) {
            log.error("analysis error!", e);
        }
    }

    /**
     * @param concreteFormula 具体化的校验合式
     * @param result          错误结果
     */
    public ChkResultMapFormulaModel(String concreteFormula, String result) {
        this.concreteFormula = concreteFormula;
        this.result = result;
        init();
    }

    //解析失败时，公式抽象成A
    public final void anlysis2AbstractFormula() {
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(concreteFormula, coder);
            Pair<String, List<IFormula>> pair1 = parser.parse(result, coder);
            abstractFormula = pair.p1;
            result = pair1.p1;
        } catch (final ParseException e) {
            this.abstractFormula = "A";
        } catch (Exception e) {
            log.error("analysis error!", e);
        }
    }

    /**
     * A result carrying the InvalidParamException text adds no entries and leaves the template
     * null. For IF, AND, OR, ROUND, ABS and LEN formulas, the whole result is stored under "A" and
     * used as the template.
     */
    public final void analysisResult() {
        if(result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")){
            return;
        }else if(isJudgeFormula(concreteFormula)){
            formulaExpression = result;
            put("A",result);
            return;
        }

        int length = abstractFormula.length();
        final int startIndex = abstractFormula.indexOf('A');
        //字符转化
        final char[] results = result.toCharArray();
        final char[] formulas = abstractFormula.toCharArray();
        final StringBuilder formulaExpressinSb = new StringBuilder();
        //第一个变量之前的部分
        if (startIndex >= 0) {
            formulaExpressinSb.append(abstractFormula, 0, startIndex);
        } else {
            formulaExpressinSb.append(abstractFormula);
        }
        //替换为变量
        if (startIndex >= 0) {
            // The walk keeps two cursors: currentIndex in the result, and difference, the count of
            // operator characters passed in the formula since the last number. So the result must
            // carry the same separators as the abstract formula. Trace "A+B" against "5+-3": A
            // reads "5" and stops at '+'. The '+' is copied and makes difference 1. B starts at
            // index 2 and reads "-3". The map gets A=5 and B=-3, and the template becomes
            // "#{A}+(#{B})".
            StringBuilder sb = new StringBuilder();
            int currentIndex = startIndex;
            int difference = 0;
            final StringBuilder absF = new StringBuilder();
            for (int i = startIndex; i < length; i++) {
                if (!Character.isUpperCase(formulas[i]) && !Character.isLowerCase(formulas[i])) {
                    // For a true or false result, operators are left out of the template and
                    // difference does not advance.
                    if (result.equalsIgnoreCase("false") || result.equalsIgnoreCase("true")) {
                        continue;
                    }
                    formulaExpressinSb.append(formulas[i]);
                    difference++;
                    continue;
                }
                //读取结果中对应的数字，遇到非数字字符时跳过末尾的位置修正
                readNumber:
                if (currentIndex + difference < results.length) {
                    boolean isNumber = false;
                    do {
                        // A character belongs to the number if it is a digit, '.', ',' or a '-' in
                        // first position. The first other character ends the read, with
                        // currentIndex pointing at it.
                        if (!Character.isDigit(results[currentIndex + difference])
                                && (('.' != results[currentIndex + difference]) && (',' != results[currentIndex + difference])
                                && (isNumber || ('-' != results[currentIndex + difference])))) {
                            break readNumber;
                        }
                        currentIndex += difference;
                        difference = 0;
                        sb.append(results[currentIndex]);
                        isNumber = true;
                        currentIndex++;
                    } while (currentIndex <= results.length - 1);
                    // Reached only when the number runs to the end of the result text;
                    // currentIndex is then pinned to the last index.
                    currentIndex = results.length - 1;
                }
                absF.append(formulas[i]);
                // Consecutive letters form one variable name, so "AB" is read as a single name.
                while (i + 1 < length && (Character.isLowerCase(formulas[i + 1]) || Character.isUpperCase(formulas[i + 1]))) {
                    absF.append(formulas[i + 1]);
                    i++;
                }
                // For a boolean result, the whole result is stored under the last letter of the
                // name. Otherwise the characters read are stored under the full name.
                if (result.equalsIgnoreCase("false") || result.equalsIgnoreCase("true")) {
                    put(String.valueOf(formulas[i]), result);
                } else {
                    put(String.valueOf(absF), sb.toString());
                }
                //转变成简化表达形式
                try{
                    // An empty or non-numeric read, such as "1,000" with its comma, throws
                    // NumberFormatException and falls back to the unwrapped "#{name}" form.
                    if (Double.valueOf(sb.toString()).compareTo(Double.valueOf(0)) < 0) {
                        formulaExpressinSb.append('(');
                        formulaExpressinSb.append("#{");
                        formulaExpressinSb.append(absF);
                        formulaExpressinSb.append('}');
                        formulaExpressinSb.append(')');
                    } else {
                        formulaExpressinSb.append("#{");
                        formulaExpressinSb.append(absF);
                        formulaExpressinSb.append('}');
                    }
                }catch (NumberFormatException e){
                    formulaExpressinSb.append("#{");
                    formulaExpressinSb.append(absF);
                    formulaExpressinSb.append('}');
                }
                //clear
                sb.setLength(0);
                absF.setLength(0);
            }
        }
        this.formulaExpression = formulaExpressinSb.toString();
    }

    public static void main(String[] args) {
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse("(11+7*(9+10))*8", coder);
        } catch (Exception e) {

        }
    }

    public String getConcreteFormula() {
        return concreteFormula;
    }

    public String getResult() {
        return result;
    }

    public String getAbstractFormula() {
        return abstractFormula;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }

    public void setResultMap(String resultMap) {
        this.resultMap = resultMap;
    }

    public String getResultMap() {
        return resultMap;
    }

    /**
     * 判断该公式是否为If,And,Or,等判断公式
     * 增加round,abs取绝对值，len字符串长度的公式
     * @param formula
     * @return
     */
    private boolean isJudgeFormula(String formula){
        // Matching is a substring test on the upper-cased formula. So "if(" counts too, and so
        // does any longer name ending in these letters and followed by '('.
        boolean isJudge = false;
        formula = formula.toUpperCase(Locale.ENGLISH);
        if(formula.contains("IF(") || formula.contains("AND(") || formula.contains("OR(")|| formula.contains("ROUND(")
            || formula.contains("ABS(") || formula.contains("LEN(")){
            isJudge = true;
        }
        return isJudge;
    }
}
