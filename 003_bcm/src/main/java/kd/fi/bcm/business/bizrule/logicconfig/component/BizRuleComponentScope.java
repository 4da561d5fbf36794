/*
 * Builds the scope clause of a business rule from per-dimension include and exclude member lists,
 * in the form scope(includes).except(excludes). valid rejects a dimension whose include and
 * exclude strings are identical, and generateJsScript throws when it fails. Each list is split on
 * commas. Plain members become shortNumber.in(...), and member@n entries become
 * shortNumber["member"] followed by the function that BizRuleUtil maps n to. The dimension's short
 * number is found by reverse lookup in the model's short-number map from MemberReader, and error
 * messages collect in errorMsg, which both methods share.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang.StringUtils;

/**
 * 业务规则 -- 作用范围组件
 */
public class BizRuleComponentScope implements BizRuleComponent {
    private List<BizRuleScope> scopes;
    /**
     * 模型id
     */
    private Long modelId;

    /**
     * modelId is kept for looking up the model number, and from it the dimension short-number map,
     * each time a list is rendered.
     */
    public BizRuleComponentScope(List<BizRuleScope> scopes, long modelId) {
        this.scopes = scopes;
        this.modelId = modelId;
    }

    /**
     * Grows across calls: valid and the private renderer both add to it, and the thrown messages
     * read from it; nothing clears it.
     */
    private List<String> errorMsg = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        scopes.forEach(scope -> stringBuilder.append(scope.toString()));
        return stringBuilder.toString();
    }

    @Override
    public String generateJsScript() {
        // A failed check throws with every message gathered so far, not just the latest.
        if (!valid()) {
            throw new KDBizException(errorMsg.toString());
        }
        StringBuilder scopeInScripe = new StringBuilder();
        StringBuilder scopeExceptScripe = new StringBuilder();
        int includeCount = 0;
        int excludeCount = 0;
        for (BizRuleScope scope : scopes) {
            // Each side's script is built twice, once to test and once to append; a dimension
            // without a short number adds a message to errorMsg and is raised when its list has
            // members.
            if (StringUtils.isNotEmpty(generateJsScript(scope, scope.getIncludeNumber()))) {
                // Entries from different scopes are separated by commas only after the first
                // non-empty one; for example, two dimensions give E.in("a"),A.in("b").
                if (includeCount != 0) {
                    scopeInScripe.append(",");
                }
                scopeInScripe.append(generateJsScript(scope, scope.getIncludeNumber()));
                includeCount++;
            }
            if (StringUtils.isNotEmpty(generateJsScript(scope, scope.getExcludeNumber()))) {
                if (excludeCount != 0) {
                    scopeExceptScripe.append(",");
                }
                scopeExceptScripe.append(generateJsScript(scope, scope.getExcludeNumber()));
                excludeCount++;
            }
        }
        // Both sides empty yields an empty string rather than scope(); a rule with only excludes
        // still emits scope() with an empty include list.
        if (0 == scopeInScripe.length() && 0 == scopeExceptScripe.length()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("scope(");
        stringBuilder.append(scopeInScripe).append(")");
        if (0 != scopeExceptScripe.length()) {
            stringBuilder.append(".except(").append(scopeExceptScripe).append(")");
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean valid() {
        for (BizRuleScope scope : this.scopes) {
            // Only an exact string match of the two lists counts, so the same members in a
            // different order pass; checking stops at the first offending dimension.
            if (StringUtils.isNotEmpty(scope.getDimension())
                    && StringUtils.isNotEmpty(scope.getExcludeNumber())
                    && StringUtils.isNotEmpty(scope.getIncludeNumber())
                    && scope.getExcludeNumber().equals(scope.getIncludeNumber())) {
                errorMsg.add(String.format(ResManager.loadKDString("维度[%s]包含成员和排除成员相同", "BizRuleFunctionScope_0", "fi-bcm-business"), scope.getDimension()));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private String generateJsScript(BizRuleScope bizRuleScope, String scopeStr) {
        StringBuilder stringBuilder = new StringBuilder();
        // The model number and short-number map are fetched on every call, which is up to four
        // times per scope in generateJsScript.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimensionMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        List<String> scopeNumsOnlyMyself = new ArrayList<>(10);
        List<String> scopeNumsOther = new ArrayList<>(10);
        // Empty pieces, such as those from a doubled comma, are skipped below.
        String[] scopeNums = scopeStr.split(",");
        //区分仅成员本身与带@范围的成员
        for (String str : scopeNums) {
            if (StringUtils.isNotEmpty(str)) {
                // An @ marks a member followed by a range code; anything without one is matched as
                // the member itself.
                if (str.contains("@")) {
                    scopeNumsOther.add(str);
                } else {
                    scopeNumsOnlyMyself.add(str);
                }
            }
        }
        // A null result means no short number maps to this dimension's number.
        String shortNumber = this.getShortnumberFromMap(dimensionMap, bizRuleScope.getDimension());
        if (StringUtils.isNotEmpty(shortNumber)) {
            if (!scopeNumsOnlyMyself.isEmpty()) {
                int count = 0;
                // Example: short number E and the list a,b,c@1 give E.in("a","b"),E["c"]. followed
                // by the function name for 1.
                stringBuilder.append(shortNumber).append(".in(");
                for (String strMyself : scopeNumsOnlyMyself) {
                    if (count == scopeNumsOnlyMyself.size() - 1) {
                        stringBuilder.append("\"").append(strMyself).append("\"");
                    } else {
                        stringBuilder.append("\"").append(strMyself).append("\",");
                    }
                    count++;
                }
                stringBuilder.append(")");
            }

            if (!scopeNumsOther.isEmpty()) {
                if (!(scopeNumsOnlyMyself).isEmpty()) {
                    //已有成员本身的脚本时用逗号分隔
                    stringBuilder.append(",");
                }
                int count = 0;
                for (String strOther : scopeNumsOther) {
                    stringBuilder.append(shortNumber).append("[\"");
                    // Text before the first @ is the member; the rest must parse as an int, or
                    // Integer.parseInt throws NumberFormatException.
                    String memberStr = strOther.substring(0, strOther.indexOf("@"));
                    String scopeInt = strOther.substring(strOther.indexOf("@") + 1);
                    stringBuilder.append(memberStr).append("\"].").append(BizRuleUtil.getFunctionNameByScope(Integer.parseInt(scopeInt)));
                    if (count != scopeNumsOther.size() - 1) {
                        stringBuilder.append(",");
                    }
                    count++;
                }
            }
        } else {
            // The message is recorded even when the list is empty; it is thrown only when the list
            // had members, and otherwise an empty string is returned.
            errorMsg.add(String.format(ResManager.loadKDString("维度[%s]没有对应的简码", "BizRuleFunctionScope_1", "fi-bcm-business"), bizRuleScope.getDimension()));
            if (!scopeNumsOnlyMyself.isEmpty() || !scopeNumsOther.isEmpty()) {
                throw new KDBizException(errorMsg.get(errorMsg.size() - 1));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Reverse lookup: returns the first key, in the map's iteration order, whose value equals the
     * dimension number, or null if none does.
     */
    private String getShortnumberFromMap(Map<String, String> dimensionMap, String dimension) {
        for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
            if (entry.getValue().equals(dimension)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
