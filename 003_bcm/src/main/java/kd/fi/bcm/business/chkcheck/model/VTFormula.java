/*
 * Parses a formula expression into its component formulas and indexes each one by its string form.
 * For each formula, FormulaWithTempMemStr reads the template number and the dimension-to-member
 * pairs out of the text. The parsing constructor runs ExpressParser with a fresh EncoderService,
 * keeps the resulting pair, and fills formulaToMemStr from the pair's formula list. Formulas with
 * the same string form share one map entry, and the later one replaces the earlier. The
 * no-argument constructor leaves pair null and the map empty.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Universal Formula to VT Formula
 *
 *
 */
public class VTFormula {

    private Pair<String, List<IFormula>> pair;

    /**
     * key:公式
     * value:公式中包含的模板和维度成员表达式
     */
    private Map<String, FormulaWithTempMemStr> formulaToMemStr = new HashMap<>(16);

    public VTFormula() {

    }

    public VTFormula(String express) throws Exception {
        ExpressParser expressParser = new ExpressParser();
        EncoderService encoderService = new EncoderService();
        this.pair = expressParser.parse(express, encoderService);
        // Keys come from formula.toString(), so a lookup through getFormulaToMemStr(String) must
        // use that same text form.
        for (IFormula formula : pair.p2) {
            String formulaStr = formula.toString();
            this.formulaToMemStr.put(formulaStr, new FormulaWithTempMemStr(formulaStr));
        }
    }

    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }

    public Map<String, FormulaWithTempMemStr> getFormulaToMemStr() {
        return formulaToMemStr;
    }

    public FormulaWithTempMemStr getFormulaToMemStr(String formula) {
        return this.formulaToMemStr.get(formula);
    }

    public static class FormulaWithTempMemStr {

        /**
         * 是否电子表标记
         */
        private boolean appointCell = false;
        private String formula;
        /**
         * key:维度名称
         * value:成员code或是影子编码
         */
        private Map<String, String> dimToMem_Num = new HashMap<>();
        private long templateId;
        /**
         * 指标所在的模板
         */
        private String tempNum;

        public FormulaWithTempMemStr(String formula) {
            this.formula = formula;
            int start = 0;
            int end = 0;
            //如果是电子表取数公式
            if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
                // Formulas that read from an electronic sheet return at this point, which leaves
                // appointCell false, tempNum null and the dimension map empty.
                return;
            }
            if (formula.contains("@TMP")) {
                this.appointCell = true;
                // The `",` found by end closes the template segment. The member segment then
                // starts two characters after it, skipping both the quote and the comma.
                start = formula.indexOf("V(@TMP.");
                end = formula.indexOf("\",");
                // 模板编码位于 V(@TMP. 之后两个字符起，到第一个 ", 为止
                this.tempNum = formula.substring(start + 9, end);
                start = end + 2;
                end = formula.indexOf(')');
            } else {
                // Without @TMP the member list starts right after the first `",` and ends at the
                // first `)` anywhere in the formula.
                start = formula.indexOf("\",") + 2;
                end = formula.indexOf(')');
            }

            parserExpressToMap(formula.substring(start, end));
        }

        public boolean isAppointCell() {
            return appointCell;
        }

        public String getFormula() {
            return formula;
        }

        public String getTempNum() {
            return tempNum;
        }

        public Map<String, String> getDimToMem_Num() {
            return dimToMem_Num;
        }

        public long getTemplateId() {
            return templateId;
        }

        /**
         * Each comma-separated piece splits at its first dot after the first and last characters
         * are dropped. For example, the piece xA.By gives dimension A and member B. If a dimension
         * repeats, the later piece replaces the earlier one in the map.
         */
        public final void parserExpressToMap(String dimMemExpress) {
            String[] dimMems = dimMemExpress.split(",");
            for (String dimMem : dimMems) {
                int index = dimMem.indexOf(".");
                // 去掉首尾字符后，按第一个 . 拆分为维度和成员
                this.dimToMem_Num.put(dimMem.substring(1, index), dimMem.substring(index + 1, dimMem.length() - 1));
            }
        }

    }

}
