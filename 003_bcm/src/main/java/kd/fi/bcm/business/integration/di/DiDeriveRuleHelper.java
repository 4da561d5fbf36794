/*
 * Evaluates a derive rule's condition against one field value and drives derive-rule generation
 * for an intermediate table. filter picks a comparison from the rule's condition enum and field
 * type: numeric fields compare as BigDecimal, integer fields as Long, and anything else as String.
 * generateDeriveRuleData loads every enabled derive-rule scheme under an integration scheme. It
 * wraps each scheme in a DIDeriveRuleContext carrying the batch id and table name, runs a
 * DIDeriveRuleETLService on it and sums the returned counts. reGenerateDeriveRuleData first
 * deletes the batch's previously derived rows and then calls generateDeriveRuleData, both under
 * one transaction handle.
 */
package kd.fi.bcm.business.integration.di;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIDeriveRuleContext;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;
import kd.fi.bcm.business.integration.di.service.DIDeriveRuleETLService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DiDeriveRuleHelper {

    /**
     * Returns true when the value satisfies the rule's condition, and a rule with no condition
     * accepts every value. The casts below assume the value already has the type the field type
     * implies: BigDecimal for NUMBERIC, Long for INT, String otherwise. The condition value must
     * be a single value of that type or, for IN, NOT_IN and BETWEEN, a List of it.
     */
    public static boolean filter(DIDeriveRule rule, Object value) {
        if (rule.getConditionEnum() != null) {
            // Conditions that take no operand are decided only by emptiness: the result is true
            // just when the condition is NULL and the value is absent, so any other operand-less
            // condition yields false.
            if (rule.getConditionEnum().isNonCondValue()) {
                // Numeric and integer values count as absent only when null.
                if (rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC||rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT ) {
                    return value == null && rule.getConditionEnum() == DiConditionEnum.NULL;
                }
                return StringUtils.isEmpty((String)value) && rule.getConditionEnum() == DiConditionEnum.NULL;
            } else {
                // Every operand-taking condition fails for a null value, including NOT_EQUALS and
                // NOT_IN, so null never passes a negative test either.
                if (value == null) {
                    return false;
                }
                switch (rule.getConditionEnum()) {
                    case LT:
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            return ((BigDecimal) value).compareTo((BigDecimal) rule.getConditionValue()) < 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            return ((Long) value).compareTo((Long) rule.getConditionValue()) < 0;
                        }
                        // Strings compare lexicographically, so "9" counts as greater than "10";
                        // GT, GTE and LTE below compare the value's toString in the same way.
                        return ((String) value).compareTo((String) rule.getConditionValue()) < 0;
                    case GT:
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            return ((BigDecimal) value).compareTo((BigDecimal) rule.getConditionValue()) > 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            return ((Long) value).compareTo((Long) rule.getConditionValue()) > 0;
                        }
                        return value.toString().compareTo((String) rule.getConditionValue()) > 0;
                    case GTE:
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            return ((BigDecimal) value).compareTo((BigDecimal) rule.getConditionValue()) >= 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            return ((Long) value).compareTo((Long) rule.getConditionValue()) >= 0;
                        }
                        return value.toString().compareTo((String) rule.getConditionValue()) >= 0;
                    case LTE:
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            return ((BigDecimal) value).compareTo((BigDecimal) rule.getConditionValue()) <= 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            return ((Long) value).compareTo((Long) rule.getConditionValue()) <= 0;
                        }
                        return value.toString().compareTo((String) rule.getConditionValue()) <= 0;
                    case IN: {
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            List<BigDecimal> conditionValues = (List<BigDecimal>) rule.getConditionValue();
                            // For NUMBERIC, each list entry is compared numerically with the value,
                            // so 12.70 matches 12.7 regardless of scale.
                            return conditionValues.stream().anyMatch(e -> e.compareTo((BigDecimal) value) == 0);
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            // Matching uses Long.equals, so the value must be a Long: an Integer 5
                            // does not match a Long 5.
                            List<Long> conditionValues = (List<Long>) rule.getConditionValue();
                            return conditionValues.stream().anyMatch(e -> e.equals(value));
                        }
                        List<String> conditionValues = (List<String>) rule.getConditionValue();
                        return conditionValues.stream().anyMatch(e -> e.equals(value));
                    }
                    // The LIKE family works on the value's toString and takes the condition as a
                    // plain substring with no wildcards: with condition "AB", the value "ABC"
                    // passes LIKE and LLIKE but fails RLIKE.
                    case LIKE:
                        return value.toString().contains((String)rule.getConditionValue());
                    case LLIKE:
                        return value.toString().startsWith((String)rule.getConditionValue());
                    case RLIKE:
                        return value.toString().endsWith((String)rule.getConditionValue());
                    case NOT_LIKE:
                        return !value.toString().contains((String)rule.getConditionValue());
                    case EQUALS: {
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            BigDecimal conditionValue = (BigDecimal) rule.getConditionValue();
                            // Compared with compareTo, so 1.0 equals 1.00 regardless of scale.
                            return conditionValue.compareTo((BigDecimal) value) == 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            Long conditionValue = (Long) rule.getConditionValue();
                            return conditionValue.equals(value);
                        }
                        String conditionValue = (String) rule.getConditionValue();
                        return conditionValue.equals(value.toString());
                    }
                    case NOT_IN: {
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            List<BigDecimal> conditionValues = (List<BigDecimal>) rule.getConditionValue();
                            return conditionValues.stream().noneMatch(e -> e.compareTo((BigDecimal) value) == 0);
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            List<Long> conditionValues = (List<Long>) rule.getConditionValue();
                            return conditionValues.stream().noneMatch(e -> e.equals(value));
                        }
                        List<String> conditionValues = (List<String>) rule.getConditionValue();
                        return conditionValues.stream().noneMatch(e -> e.equals(value));
                    }
                    // Bounds are list entries 0 (lower) and 1 (upper), both inclusive and never
                    // reordered: for [5, 10], 5 and 10 pass and 11 fails, while a reversed list
                    // [10, 5] matches nothing.
                    case BETWEEN: {
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            List<BigDecimal> conditionValues = (List<BigDecimal>) rule.getConditionValue();
                            int start = ((BigDecimal)value).compareTo(conditionValues.get(0));
                            int end = ((BigDecimal)value).compareTo(conditionValues.get(1));
                            return (start >= 0) && (end <= 0);
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            List<Long> conditionValues = (List<Long>) rule.getConditionValue();
                            int start = ((Long)value).compareTo(conditionValues.get(0));
                            int end = ((Long)value).compareTo(conditionValues.get(1));
                            return (start >= 0) && (end <= 0);
                        }
                        List<String> conditionValues = (List<String>) rule.getConditionValue();
                        int start = ((String)value).compareTo(conditionValues.get(0));
                        int end = ((String)value).compareTo(conditionValues.get(1));
                        return (start >= 0) && (end <= 0);
                    }
                    // For NUMBERIC this uses compareTo, so 2.0 against 2.00 counts as equal and
                    // the result is false.
                    case NOT_EQUALS: {
                        if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.NUMBERIC){
                            BigDecimal conditionValue = (BigDecimal) rule.getConditionValue();
                            return conditionValue.compareTo((BigDecimal) value) != 0;
                        }else if(rule.getFieldTypeEnum()==DiDeriveRuleFieldTypeEnum.INT){
                            Long conditionValue = (Long) rule.getConditionValue();
                            return !(conditionValue.equals(value));
                        }
                        String conditionValue = (String) rule.getConditionValue();
                        return !conditionValue.equals(value.toString());
                    }
                    // Condition enums not listed above never match.
                    default:
                        return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * 获取所有中间表数据 遍历所有启用状态的付值规则方案依次进行赋值
     *
     * @param schemeId  集成方案id
     * @param executeId 批次id
     * @param tableName 中间表物理名
     */
    public static int generateDeriveRuleData(long schemeId, long executeId, String tableName) {
        // Status "1" selects only the enabled derive-rule schemes of this integration scheme. The
        // loaded fields include each entry row's base field, code rule, condition type, condition
        // value and field type.
        QFilter qf = new QFilter("scheme", "=", schemeId).and("status", "=", "1");//启用的付值方案
        DynamicObject[] docs = BusinessDataServiceHelper.load("di_deriverule", "id,name,number,entryentity.basefield,entryentity.coderule,entryentity.conditontype,entryentity.conditonvalue,entryentity.coderulevalue,entryentity.fieldtype", qf.toArray());
        // Stays 0 when no scheme is enabled, and in that case the integration scheme record is not
        // read.
        int sum=0;
        if (docs != null && docs.length > 0) {
            DynamicObject scheme=QueryServiceHelper.queryOne("bcm_isscheme","sourceobj,datasrctype", new QFilter[]{new QFilter("id","=",schemeId)});
            // Table fields need a prefix only when the scheme has a non-zero source object and its
            // data source type equals DIDataSrcTypeEnum.InServiceObj's value.
            boolean needTableFieldPrefix=scheme.getLong("sourceobj")!=0L&& DIDataSrcTypeEnum.InServiceObj.getValue().equals(scheme.getString("datasrctype"));
            for (DynamicObject doc : docs) {
                // Each scheme gets its own context, so the batch id and table name are set again
                // for each scheme before its service runs; the setter lowercases the table name.
                DIDeriveRuleContext context = new DIDeriveRuleContext(doc,needTableFieldPrefix);
                context.setExecuteId(executeId);
                context.setTableName(tableName);
                DIDeriveRuleETLService service = new DIDeriveRuleETLService(context);
                // Adds the count each ETL run returns, so the method's result is the total over
                // all schemes.
                sum+=service.excute();
            }
        }
        return sum;
    }
    /**
     * Rebuilds the derived rows of one batch: it deletes from the given table the rows matching
     * this execute id with fdatafrom '1', then runs generation again. The count from
     * generateDeriveRuleData is not returned.
     */
    public static void reGenerateDeriveRuleData(long schemeId, long executeId, String tableName) {
        try (TXHandle  txHandle= TX.required()){
            try {
                // Only rows of this batch marked fdatafrom '1' are removed; the batch's other rows
                // stay.
                String sql = String.format("delete from %s where fexecuteId=%s and fdatafrom='1'", tableName, executeId);
                DB.execute(BCMConstant.DBROUTE, sql);
                generateDeriveRuleData(schemeId, executeId, tableName);
            } catch (Exception e) {
                // Any failure in the delete or in generation marks the handle for rollback before
                // it closes, and the failure resurfaces as a KDBizException carrying the cause's
                // text.
                txHandle.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

}
