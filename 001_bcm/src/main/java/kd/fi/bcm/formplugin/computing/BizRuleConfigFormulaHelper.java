/*
 * Assembles a rule script as text: a comment header, then the rule's live logic blocks joined into
 * a bracketed, comma-separated list.
 */
package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Builds the script of a configured business rule from its logic blocks.
 */
public class BizRuleConfigFormulaHelper {

    private BizRuleConfigFormulaHelper() {
    }

    /**
     * A comment line naming the processes the rule runs in, then the blocks not marked deleted as
     * a list, each as its commit expression or, without one, as built from its fields.
     */
    public static String buildScript(DynamicObject bizrule) {
        // For example, process name P1 with blocks whose expressions are A and B gives
        // "//P1\n[\nA,\nB\n]". A null name is written as "//null".
        StringBuilder script = new StringBuilder("//").append(bizrule.getString("alloprocessname")).append("\n[\n");
        DynamicObjectCollection logics = bizrule.getDynamicObjectCollection("entryentity");
        boolean first = true;
        for (DynamicObject logic : logics) {
            if (BizRuleHelper.isDelete(logic)) {
                continue;
            }
            // The separator is written before every block except the first kept one, so skipped
            // deleted blocks leave no stray commas.
            if (!first) {
                script.append(",\n");
            }
            String expr = logic.getString("logic_commitexpr");
            // A null or blank commit expression falls back to the JSON text of the block's
            // exported bean.
            script.append(expr == null || expr.trim().isEmpty() ? BizRuleExportHelper.getRuleInfoBean(logic).toString() : expr);
            first = false;
        }
        return script.append("\n]").toString();
    }
}
