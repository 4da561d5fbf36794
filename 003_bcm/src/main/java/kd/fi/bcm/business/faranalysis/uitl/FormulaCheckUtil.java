/*
 * Checks that one quoted argument of a formula names each dimension at most once. checkDimRepeat
 * asks getParamIndex which quoted argument to read for the formula's function prefix, and collects
 * every quoted argument with getParamIndexExp. It then passes the chosen argument to
 * checkDimRepeatExpression, which throws a KDBizException on the first repeated dimension.
 */
package kd.fi.bcm.business.faranalysis.uitl;

import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Pair;

import org.apache.commons.lang3.StringUtils;

public class FormulaCheckUtil {

    public static final String V_DM_V = "V_DM_V";
    public static final String VS_DM_V = "VS_DM_V";
    public static final String V_DM_EX = "V_DM_EX";
    public static final String VS_DM_EX = "VS_DM_EX";
    public static final String V_DS_EX = "V_DS_EX";
    public static final String VS_DS_EX = "VS_DS_EX";

    /**
     * 检查公式中维度成员变量中的维度值是否重复
     * @param formula
     * @param varNumber
     */
    public static void checkDimRepeat(String formula, String varNumber) {

        String formulaExpression = null;

        List<String> formulaPartList = new LinkedList<>();
        formulaPartList.clear();

        // For V_DM_V("p","Entity.A,Account.B,Entity.C") the index is 1, so the second quoted part
        // is checked and it fails on Entity.
        Pair<Integer, Integer> pair = getParamIndex(formula);
        if(pair.p2 == -1) {
            return;
        }

        getParamIndexExp(formula,formulaPartList);

        // Throws IndexOutOfBoundsException when the formula has fewer quoted arguments than the
        // index asks for.
        formulaExpression = formulaPartList.get(pair.p2);

        checkDimRepeatExpression(formulaExpression, varNumber);
    }

    /**
     * 检查是否有维度重复
     * @param expression
     * @param varNumber
     */
    public static void checkDimRepeatExpression(String expression, String varNumber) {
        if(StringUtils.isEmpty(expression)) {
            return;
        }
        String[] dims = expression.split(",");
        Set<String> dimSet = Sets.newHashSetWithExpectedSize(dims.length);
        for(String dim: dims) {
            // Only items with a dot are compared; the text before the first dot of the trimmed
            // item is the dimension key.
            int first = dim.trim().indexOf('.');
            if(first != -1) {
                String dimStr = dim.trim().substring(0, first);
                if(!dimSet.add(dimStr)) {
                    // The message shows the untrimmed item, wrapped as varNumber(item) when a
                    // variable number is given.
                    String varValue = StringUtils.isEmpty(varNumber) ? dim : varNumber + "(" + dim + ")";
                    throw new KDBizException(String.format(ResManager.loadKDString("%s与维度变量重复，请修改数据集设置。", "DataSetTurnFormulaUtil_5", "fi-bcm-business"), varValue));
                }
            }
        }
    }

    public static void getParamIndexExp(String formula, List<String> formulaPartList) {
        // The lazy match takes each double-quoted run separately, and a trailing unmatched quote
        // is dropped; parts are appended to the caller's list in order.
        String regex = "\"([^\"]*?)\"";
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(formula);
        while (matcher.find()) {
            formulaPartList.add(matcher.group().replaceAll("\"", ""));
        }
    }

    public static Pair<Integer, Integer> getParamIndex(String formula) {
        int dimIndex = 0;
        int valueIndex = -1;
        // The prefix match ignores case through English-locale upper casing. Any other prefix
        // leaves the -1 index that tells checkDimRepeat to skip, and the first index is 0 in every
        // case.
        if (formula.toUpperCase(Locale.ENGLISH).startsWith(V_DM_V + "(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith(VS_DM_V + "(")) {
            dimIndex = 0;
            valueIndex = 1;
        } else if (formula.toUpperCase(Locale.ENGLISH).startsWith(V_DM_EX + "(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith(VS_DM_EX + "(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith(V_DS_EX + "(")
                || formula.toUpperCase(Locale.ENGLISH).startsWith(VS_DS_EX + "(")) {
            dimIndex = 0;
            valueIndex = 2;
        }
        return Pair.onePair(dimIndex, valueIndex);
    }

}
