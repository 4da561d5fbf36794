/*
 * Turns the rows of a rule collection into typed rule objects. transform reads each row's base
 * field number, code rule, condition type, code rule value and field type. It then parses the
 * condition text according to two things: whether the condition takes one value or several, and
 * whether the field is numeric, integer or text. conditionValue is therefore untyped. It holds a
 * BigDecimal, Long or String for single-value conditions, a List of those for multi-value ones, or
 * null when no condition type is set.
 */
package kd.fi.bcm.business.integration.di.model;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class DIDeriveRule {

    /**
     * Separator for multi-value condition text, as in "10,20,30".
     */
    public static final String MULIT_VALUE_SPLIT = ",";

    private String fieldName;

    private DiDeriveRuleFieldTypeEnum fieldTypeEnum;

    private DiConditionEnum conditionEnum;

    private Object conditionValue;

    private DIRuleEnum codeRuleEnum;

    private String codeRuleValue;


    public static List<DIDeriveRule> transform(DynamicObjectCollection rule, String prefix) {
        return rule.stream().map(e -> {
            DIDeriveRule diDeriveRule = new DIDeriveRule();

            // setFieldName lowercases the joined name with the English locale, so prefix "T_" and
            // number "Amount" give "t_amount".
            diDeriveRule.setFieldName(prefix + e.getString("basefield.number"));
            diDeriveRule.setCodeRuleEnum(DIRuleEnum.getEnumByCode(e.getString("coderule")));
            diDeriveRule.setConditionEnum(DiConditionEnum.getEnumByCode(e.getString("conditontype")));
            diDeriveRule.setCodeRuleValue(e.getString("coderulevalue"));
            diDeriveRule.setFieldTypeEnum(DiDeriveRuleFieldTypeEnum.getEnumByCode(e.getString("fieldtype")));

            // With no condition type, conditionValue is left null and only the other fields are
            // filled.
            if (diDeriveRule.getConditionEnum() != null) {
                if (diDeriveRule.getConditionEnum().isSingleCondValue()) {
                    if (diDeriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.NUMBERIC) {
                        // Text that is not a number throws NumberFormatException here, which
                        // escapes the stream and fails the whole transform, not just this row.
                        diDeriveRule.setConditionValue(new BigDecimal(e.getString("conditonvalue")));
                    } else if (diDeriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.INT) {
                        diDeriveRule.setConditionValue(Long.parseLong(e.getString("conditonvalue")));
                    } else {
                        diDeriveRule.setConditionValue(e.getString("conditonvalue"));
                    }
                } else if (diDeriveRule.getConditionEnum().isMultiCondValue()) {
                    // String.split keeps inner empty pieces but drops trailing ones, so "10,,20,"
                    // gives "10", "" and "20".
                    String[] conditonvalues = e.getString("conditonvalue").split(MULIT_VALUE_SPLIT);
                    if (diDeriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.NUMBERIC) {
                        // Empty pieces are filtered out before parsing, so "10,,20" becomes the
                        // list [10, 20].
                        diDeriveRule.setConditionValue(Arrays.stream(conditonvalues).filter(a -> StringUtils.isNotEmpty(a)).map(a -> new BigDecimal(a)).collect(Collectors.toList()));
                    } else if (diDeriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.INT) {
                        diDeriveRule.setConditionValue(Arrays.stream(conditonvalues).filter(a -> StringUtils.isNotEmpty(a)).map(a -> Long.parseLong(a)).collect(Collectors.toList()));
                    } else {
                        // Text values are not filtered, so an inner empty piece stays in the list
                        // as an empty string.
                        diDeriveRule.setConditionValue(Arrays.stream(conditonvalues).collect(Collectors.toList()));
                    }
                }

            }
            return diDeriveRule;
        }).collect(Collectors.toList());
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        // A null field name throws NullPointerException here.
        this.fieldName = fieldName.toLowerCase(Locale.ENGLISH);
    }

    public DiDeriveRuleFieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public void setFieldTypeEnum(DiDeriveRuleFieldTypeEnum fieldTypeEnum) {
        this.fieldTypeEnum = fieldTypeEnum;
    }

    public DiConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(DiConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    public Object getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Object conditionValue) {
        this.conditionValue = conditionValue;
    }

    public DIRuleEnum getCodeRuleEnum() {
        return codeRuleEnum;
    }

    public void setCodeRuleEnum(DIRuleEnum codeRuleEnum) {
        this.codeRuleEnum = codeRuleEnum;
    }

    public String getCodeRuleValue() {
        return codeRuleValue;
    }

    public void setCodeRuleValue(String codeRuleValue) {
        this.codeRuleValue = codeRuleValue;
    }
}
