/*
 * Sends a formula's guide page to a show parameter, and lower-cases formula text while leaving
 * quoted literals as they are.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * Opening the guide page of a formula for editing.
 */
public class ShowFormulaUtil {

    private ShowFormulaUtil() {
    }

    /** Points the parameter at the formula's guide page. */
    public static void selectGuidePage(Formula formula, FormShowParameter parameter, long modelId) {
        // A null formula and a formula without a guide page both end in the same business
        // exception, so callers need no null check of their own.
        if (formula == null || StringUtils.isEmpty(formula.getGuidepage())) {
            throw new KDBizException(ResManager.loadKDString("该公式没有编辑向导。", "ShowFormulaUtil_0", "fi-bcm-formplugin"));
        }
        parameter.setFormId(formula.getGuidepage());
        parameter.setCustomParam("formulanumber", formula.getNumber());
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
    }

    /** Lower-cases the formula outside quoted texts. */
    public static String formula2LowerCase(String formula) {
        StringBuilder sb = new StringBuilder(formula.length());
        // Holds the opening quote while inside a literal and 0 outside it. A literal ends only at
        // the same kind of quote, so SUM("A'B") gives sum("A'B") and the single quote has no
        // effect.
        char quote = 0;
        for (char c : formula.toCharArray()) {
            if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
            sb.append(quote == 0 ? String.valueOf(c).toLowerCase(Locale.ENGLISH) : String.valueOf(c));
        }
        return sb.toString();
    }
}
