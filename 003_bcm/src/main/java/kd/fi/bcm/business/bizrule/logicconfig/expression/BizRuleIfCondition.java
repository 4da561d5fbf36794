/*
 * Models one if-condition row of a business rule (link, dimension, condition, check method, single
 * or multi value, priority) and renders it as a script fragment. Rows come from a DynamicObject
 * through transferFromDynamicObject, or from parallel number and name strings through
 * parseCondition, whose format toString writes back. generateJsScript calls valid first and throws
 * with the accumulated errorMsg on failure. It then picks one of four output shapes by check
 * method. Only INCLUDE and NOT_INCLUDE use the multi value; every other method reads the single
 * value.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.YesOrNoEnum;
import kd.fi.bcm.computing.util.TreeStructureServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 业务规则 -- if判断条件：联系符、维度、判断条件、判断方法、条件值、优先级
 */
public class BizRuleIfCondition implements JsExpression {
    /**
     * 联系符枚举
     */
    private LinkSymbolEnum linkSymbol;
    /**
     * 维度属性
     */
    private SysDimensionEnum dimension;
    /**
     * 条件 number
     */
    private String conditionNumber;
    /**
     * 条件 name
     */
    private String conditionName;
    /**
     * 方法
     */
    private CheckMethodEnum method;
    /**
     * 条件值
     */
    private String conditionContentNumber;
    /**
     * 条件多选值
     */
    private String multiConditionContentNumber;

    /**
     * 条件值 name
     */
    private String conditionContentName;
    /**
     * 条件多选值 name
     */
    private String multiConditionContentName;
    /**
     * 优先级
     */
    private int priority;


    /**
     * 模型id
     */
    private long modelId;
    /**
     * Accumulates validation messages for this instance and is never cleared.
     */
    private List<String> errorMsg = new ArrayList<>();

    public String getMultiConditionContentNumber() {
        return multiConditionContentNumber;
    }

    public void setMultiConditionContentNumber(String multiConditionContentNumber) {
        this.multiConditionContentNumber = multiConditionContentNumber;
    }

    public String getConditionName() {
        return conditionName;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public String getConditionContentName() {
        return conditionContentName;
    }

    public void setConditionContentName(String conditionContentName) {
        this.conditionContentName = conditionContentName;
    }

    public LinkSymbolEnum getLinkSymbol() {
        return linkSymbol;
    }

    public void setLinkSymbol(LinkSymbolEnum linkSymbol) {
        this.linkSymbol = linkSymbol;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public String getConditionContentNumber() {
        return conditionContentNumber;
    }

    public void setConditionContentNumber(String conditionContentNumber) {
        this.conditionContentNumber = conditionContentNumber;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public SysDimensionEnum getDimension() {
        return dimension;
    }

    public void setDimension(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public CheckMethodEnum getMethod() {
        return method;
    }

    public void setMethod(CheckMethodEnum method) {
        this.method = method;
    }

    @Override
    public String generateJsScript() {
        // All messages gathered so far are joined into the thrown text.
        if (!valid()) {
            throw new KDBizException(errorMsg.toString());
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The link script leads the fragment; BizRuleComponentIfCondition relies on this to cut
        // the joining operator off the front of a group.
        if (linkSymbol != null) {
            stringBuilder.append(linkSymbol.getJsScript());
        }
        // Shape: ["a","b"].<express>(ctx.<short>.<condition>); NOT_INCLUDE then adds the equality
        // operator and the method's default condition.
        if (method == CheckMethodEnum.INCLUDE || method == CheckMethodEnum.NOT_INCLUDE) {
            stringBuilder.append("[").append(appendQuotation(multiConditionContentNumber)).append("]")
                    .append(".")
                    .append(method.getExpress()).append("(").append("ctx").append(".").append(dimension.getShortnumber()).append(".").append(conditionNumber).append(")");
            if (method == CheckMethodEnum.NOT_INCLUDE) {
                stringBuilder.append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
            }
        } else if (BizRuleConstant.COMMON_METHOD.contains(method)) {
            // Common methods compare a ctx property directly:
            // ctx.<short>.<condition><operator>"value".
            stringBuilder.append("ctx").append(".").append(dimension.getShortnumber()).append(".");
            if ("properties".equals(conditionNumber)) {
                // For properties, the name after ctx.<short>. is taken from the long number of the
                // selected property value, up to its first !, instead of the literal condition
                // number.
                String longNumber = TreeStructureServiceHelper.getLongNumber("bcm_definedpropertyvalue", dimension.getNumber(), conditionContentNumber, modelId);
                stringBuilder.append(longNumber.split("!")[0])
                        .append(method.getExpress()).append(appendQuotation(conditionContentNumber));
            } else {
                stringBuilder.append(conditionNumber)
                        .append(method.getExpress()).append(appendQuotation(conditionContentNumber));
            }

        } else if (BizRuleConstant.VALID_METHOD.contains(method)) {
            // Valid-member methods are written without the ctx prefix, unlike the final branch.
            stringBuilder.append(dimension.getShortnumber()).append(".").append(String.format(method.getExpress(), appendQuotation(conditionContentNumber))).append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
        } else {
            // Any other method formats its expression with the quoted value and compares the
            // result to the method's default condition.
            stringBuilder.append("ctx").append(".").append(dimension.getShortnumber()).append(".").append(String.format(method.getExpress(), appendQuotation(conditionContentNumber))).append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
        }
        return stringBuilder.toString();
    }

    /**
     * 为字符串添加引号
     */
    private String appendQuotation(String content) {
        // A value of only whitespace yields empty text.
        if (StringUtils.isEmpty(content.trim())) {
            return "";
        }
        // Example: "a, b" becomes "a","b", with each piece trimmed and quoted.
        String[] split = content.split(",");
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : split) {
            // For isIC and isDependent, each piece is replaced, unquoted, by the yes/no script
            // looked up from the whole single value.
            if (!"isIC".equals(conditionNumber) && !"isDependent".equals(conditionNumber)) {
                stringBuilder.append("\"");
                stringBuilder.append(s.trim());
                stringBuilder.append("\"");
            } else {
                stringBuilder.append(YesOrNoEnum.getEnumByValue(conditionContentNumber).getJsScript());
            }
            stringBuilder.append(",");
        }
        // Drops the comma added after the last piece.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Checks run in order and stop at the first failure; the two condition-number sets limit which
     * methods a condition may use, and the message names the allowed list.
     */
    public boolean valid() {
        //特殊直接判断
        if (BizRuleConstant.SUPPORT_EQUAL_METHOD.contains(conditionNumber) && !BizRuleConstant.EQUAL_METHOD.contains(method)) {
            errorMsg.add(getMsg(BizRuleConstant.EQUAL_METHOD));
            return false;
        }
        if (BizRuleConstant.SUPPORT_EQUAL_AND_INCLUDE_METHOD.contains(conditionNumber) && !BizRuleConstant.EQUAL_AND_INCLUDE_METHOD.contains(method)) {
            errorMsg.add(getMsg(BizRuleConstant.EQUAL_AND_INCLUDE_METHOD));
            return false;
        }
        switch (method) {
            // DETAIL and NOT_DETAIL need no value.
            case DETAIL:
            case NOT_DETAIL:
                break;
            case INCLUDE:
            case NOT_INCLUDE:
                // A blank multi-select value adds a message and fails validation.
                if (StringUtils.isBlank(multiConditionContentNumber)) {
                    errorMsg.add(ResManager.loadKDString("条件值多选不能为空", "BizRuleIfCondition_0", "fi-bcm-business"));
                    return false;
                }
                break;
            // For the Entity dimension there is no break, so control falls through to default and
            // a single value is still required.
            case VALID_LEAF:
            case NOT_VALID_LEAF:
            case VALID_CHILD:
            case NOT_VALID_CHILD:
            case VALID_SUBORDINATE:
            case NOT_VALID_SUBORDINATE:
                //有效明细成员，有效直接下级成员，有效下级成员 仅支持组织维
                if (dimension != SysDimensionEnum.Entity) {
                    errorMsg.add(ResManager.loadKDString("判断有效明细成员/有效直接下级成员/有效下级成员仅适用于组织维度", "BizRuleIfCondition_1", "fi-bcm-business"));
                    return false;
                }
            default:
                // Every method not handled above, including the valid-member ones, needs a
                // non-blank single value.
                if (StringUtils.isBlank(conditionContentNumber)) {
                    errorMsg.add(ResManager.loadKDString("条件值单选不能为空", "BizRuleIfCondition_2", "fi-bcm-business"));
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * 错误信息
     */
    private String getMsg(List<CheckMethodEnum> methodEnums) {
        // The allowed method list appears in the message through the list's own toString.
        return String.format(ResManager.loadKDString("当前判断条件[%1$s]仅支持[%2$s]判断方法", "BizRuleIfCondition_3", "fi-bcm-business"), conditionName, methodEnums);
    }

    /**
     * 动态对象转换为对象
     */
    public static BizRuleIfCondition transferFromDynamicObject(DynamicObject dynamicObject) {
        // modelId is not read from the row and stays 0 until setModelId is called.
        BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
        bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByValue(dynamicObject.getString("link")));
        bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(dynamicObject.getString("main_dimension")));
        bizRuleIfCondition.setConditionName((dynamicObject.getString("check_condition")));
        bizRuleIfCondition.setConditionNumber((dynamicObject.getString("check_condition_number")));
        bizRuleIfCondition.setConditionContentName(dynamicObject.getString("condition_value1"));
        bizRuleIfCondition.setConditionContentNumber(dynamicObject.getString("condition_value1_number"));
        bizRuleIfCondition.setMultiConditionContentName(dynamicObject.getString("condition_value2"));
        bizRuleIfCondition.setMultiConditionContentNumber(dynamicObject.getString("condition_value2_number"));
        bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(dynamicObject.getString("check_method")));
        bizRuleIfCondition.setPriority(dynamicObject.getInt("priority"));
        return bizRuleIfCondition;
    }

    /**
     * 根据判断条件number获取对象列表
     * 条件以;分隔，各列以|分隔，需要解析为多个BizRuleIfCondition对象的属性
     */
    public static List<BizRuleIfCondition> parseCondition(String conditionNum, String conditionName, long modelId) {
        List<BizRuleIfCondition> conditions = new ArrayList<>();
        // Empty or null input gives an empty list; otherwise conditionName must split into at
        // least as many ;-separated entries, or indexing names throws.
        if (StringUtils.isEmpty(conditionNum)) {
            return conditions;
        }
        // Number format: the first entry is dimension|condition|method|value|priority and later
        // entries are link|dimension|condition|method|value|priority; the name string uses the
        // same column positions, and only its condition and value columns are read.
        String[] nums = conditionNum.split(";");
        String[] names = conditionName.split(";");
        for (int i = 0; i < nums.length; i++) {
            int j;
            String num = nums[i];
            String name = names[i];
            String[] numColumns = num.split("\\|");
            String[] nameColumns = name.split("\\|");
            if (i == 0) {
                //第一个无联系符
                j = 0;
                BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
                // The first condition always gets the EMPTY link, so toString leaves the link
                // column out again.
                bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.EMPTY);
                bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[j++]));
                bizRuleIfCondition.setConditionNumber(numColumns[j]);
                bizRuleIfCondition.setConditionName(nameColumns[j]);
                j++;
                // The value column goes to the multi fields only for INCLUDE and NOT_INCLUDE,
                // matching what valid and generateJsScript read.
                String methodVal = numColumns[j];
                bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
                j++;
                //判断是否是可多选
                if (methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                    bizRuleIfCondition.setMultiConditionContentNumber(numColumns[j]);
                    bizRuleIfCondition.setMultiConditionContentName(nameColumns[j]);
                } else {
                    bizRuleIfCondition.setConditionContentNumber(numColumns[j]);
                    bizRuleIfCondition.setConditionContentName(nameColumns[j]);
                }
                j++;

                // Priority must be an integer string, or Integer.parseInt throws
                // NumberFormatException.
                bizRuleIfCondition.setPriority(Integer.parseInt(numColumns[j++]));
                bizRuleIfCondition.setModelId(modelId);
                conditions.add(bizRuleIfCondition);
            } else {
                //其他有联系符
                BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
                // Later entries shift every column right by one to make room for the link.
                bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByValue(numColumns[0]));
                bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[1]));
                bizRuleIfCondition.setConditionNumber(numColumns[2]);
                bizRuleIfCondition.setConditionName(nameColumns[2]);
                String methodVal = numColumns[3];
                bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
                //判断是否是可多选
                if (methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                    bizRuleIfCondition.setMultiConditionContentNumber(numColumns[4]);
                    bizRuleIfCondition.setMultiConditionContentName(nameColumns[4]);
                } else {
                    bizRuleIfCondition.setConditionContentNumber(numColumns[4]);
                    bizRuleIfCondition.setConditionContentName(nameColumns[4]);
                }
                bizRuleIfCondition.setPriority(Integer.parseInt(numColumns[5]));
                bizRuleIfCondition.setModelId(modelId);
                conditions.add(bizRuleIfCondition);
            }
        }
        return conditions;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner("|");
        // Leaving out the EMPTY link reproduces the five-column form that parseCondition expects
        // for a first entry.
        if (linkSymbol != LinkSymbolEnum.EMPTY) {
            joiner.add(linkSymbol.getValue());
        }
        // The single value is written when non-empty; otherwise the multi value goes in the same
        // column.
        joiner.add(dimension.getMemberTreemodel()).
                add(conditionNumber)
                .add(method.getValue())
                .add(StringUtils.isEmpty(conditionContentNumber) ? multiConditionContentNumber : conditionContentNumber)
                .add(String.valueOf(priority));
        // The trailing ; lets BizRuleComponentIfCondition.toString concatenate conditions into the
        // string that parseCondition splits.
        return joiner + ";";
    }

    public void setMultiConditionContentName(String multiConditionContentName) {
        this.multiConditionContentName = multiConditionContentName;
    }

    public String getMultiConditionContentName() {
        return multiConditionContentName;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
