/*
 * Turns a list of if-conditions into one script expression, grouping them by priority so that
 * earlier groups bind tighter. Conditions are grouped by getPriority, and only priorities 1 to 4
 * are read, in ascending order. Within a group, each condition's script is concatenated as
 * BizRuleIfCondition.generateJsScript produces it, and that script already starts with the
 * condition's link script. From the second group on, everything built so far is wrapped in
 * parentheses. It is then joined to the new group by the first condition's link, which is cut from
 * the front of the group text.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;

/**
 * 业务规则 -- 判断条件组件
 */
public class BizRuleComponentIfCondition implements BizRuleComponent {
    private List<BizRuleIfCondition> conditions;

    public BizRuleComponentIfCondition(List<BizRuleIfCondition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        conditions.forEach(condition -> stringBuilder.append(condition.toString()));
        return stringBuilder.toString();
    }

    @Override
    public String generateJsScript() {
        return generateConditionScript(conditions);
    }

    /**
     * 转换得到js脚本，前面各优先级的条件整体加括号，再用当前优先级首个条件的联系符连接当前优先级的条件
     */
    private String generateConditionScript(List<BizRuleIfCondition> bizRuleIfConditions) {
        //按优先级分组
        Map<Integer, List<BizRuleIfCondition>> map = bizRuleIfConditions.stream().collect(Collectors.groupingBy(BizRuleIfCondition::getPriority));
        StringBuilder conditionJsScript = new StringBuilder();
        // Counts the groups already appended, so the first group present is appended bare even
        // when it is not priority 1.
        int j = 1;
        //优先级1,2,3,4依次匹配
        for (int i = 1; i <= 4; i++) {
            // Priorities outside 1 to 4 are never looked up, so such conditions are left out of
            // the script.
            if (map.containsKey(i)) {
                StringBuilder addCondition = new StringBuilder();
                List<BizRuleIfCondition> conditions = map.get(i);
                int linkSymbolLength = 0;
                int size = conditions.size();
                for (int k = 0; k < size; k++) {
                    BizRuleIfCondition bizRuleIfCondition = conditions.get(k);
                    // Only the first condition's link length is kept; it says how many leading
                    // characters of the group text form the joining operator. A null link leaves
                    // the length at 0, so the group is joined with no operator text.
                    if (k == 0 && bizRuleIfCondition.getLinkSymbol() != null) {
                        linkSymbolLength = bizRuleIfCondition.getLinkSymbol().getJsScript().length();
                    }
                    addCondition.append(bizRuleIfCondition.generateJsScript());
                }
                if (j == 1) {
                    conditionJsScript.append(addCondition);
                } else {
                    // Example: with earlier text P and group text L followed by Q, where L is the
                    // first condition's link script, the result is (P)L(Q); a third group with
                    // link L2 and text R then yields ((P)L(Q))L2(R).
                    String oldJsScript = conditionJsScript.toString();
                    conditionJsScript.setLength(0);
                    conditionJsScript.append("(").append(oldJsScript).append(")");
                    conditionJsScript.append(addCondition.substring(0, linkSymbolLength));
                    conditionJsScript.append("(");
                    conditionJsScript.append(addCondition.substring(linkSymbolLength));
                    conditionJsScript.append(")");
                }
                j++;
            }
        }
        return conditionJsScript.toString();
    }
}
