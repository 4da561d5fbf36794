/*
 * Static helpers for business rules: saving execution records, looking up a model's period and
 * process dimension ids and template number-to-id maps, validating a rule's number, name and
 * script before save, and turning parsed formula parameters into script text. Validation runs the
 * empty checks, then duplicate queries against non-deleted rules of the same model, then the
 * script analyzer, and joins the localized messages so that an empty result means valid. getExpr
 * prints an expression tree through callbacks that rename function nodes before each node is
 * written and uppercase them afterwards, so printing changes the tree itself.
 */
package kd.fi.bcm.business.bizrule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

public class BizRuleUtil {

    /**
     * Creates one execution-info object per rule id, in the same order, each tied to the same
     * model, and saves them all in one batch call; the saved objects are returned.
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        return SaveServiceHelper.save(execInfos);
    }

    /**
     * Marks the record as executing, with the start time in epoch milliseconds and the current
     * request user as executor; no end time or final status is set here.
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("model", modelId);
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }

    /**
     * Expects the model to have a dimension whose number is the period type's number, because the
     * single queried row is read without a check.
     */
    public static long getPeriodDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension","id",new QFilter[]{filter}).getLong("id");
    }

    /**
     * Same lookup as the period dimension, but for the dimension whose number is the process
     * type's number.
     */
    public static long getProcessDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension","id",new QFilter[]{filter}).getLong("id");
    }

    /**
     * Only first-version templates (versionnumber 1) of the common template types are mapped; if
     * two rows share a number, the later row's id replaces the earlier one.
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<String, Long>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,name,number", new QFilter[] { filter });
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return (map);
    }

    /**
     * 校验编码是否合法
     */
    public static String validBizRuleNumber(String number) {
        // The lookahead rejects a leading underscore, and the body allows at least one letter,
        // digit, hyphen, underscore or dot.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";// 非法字符校验
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);// 当前传入的字符串是否符合正则规则
        // The extra checks catch what the regex lets through: "a..b" matches the pattern but fails
        // on "..", and ".a" or "-a" fail the prefix tests; a valid number returns an empty string.
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "BizRuleUtil_3",
                    "fi-bcm-business", new Object[] {});
        }
        return "";
    }

    /**
     * Removes double quotes only from the first two comma-separated segments and rejoins with
     * commas, e.g. "USD","CNY","x" becomes USD,CNY,"x"; String.split drops trailing empty
     * segments, so "a,b," becomes a,b.
     */
    public static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i <= 1) {
                sb.append(strs[i].replace("\"", ""));
            } else {
                sb.append(strs[i]);
            }
            if (i != strs.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Maps a range value to the member function call text; a value not listed here gives an empty
     * string.
     */
    public static String getFunctionNameByScope(int scopeInt) {
        if (scopeInt == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        } else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        } else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        } else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
            return "descendant()";
        }
        return "";

    }

    /**
     * Returns an empty string when everything passes; otherwise it returns the concatenated
     * localized messages.
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();

        String result = checkNumberAndName(name, number);
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            QFilter filter3 = new QFilter("model", "=", modelId);
            // The id must parse as a long, since it excludes the rule being edited from its own
            // duplicate check.
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            QFilter filter5 = new QFilter("deletestatus", "!=", true);

            QFilter[] qFilters1 = {filter1, filter3, filter4,filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                msgFlag = 1;
            }
            QFilter[] qFilters2 = {filter2, filter3, filter4,filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }
            // msgFlag adds 1 for a duplicate number and 2 for a duplicate name, so when both are
            // duplicates it is 1+2=3 and the combined message is chosen.
            switch (msgFlag) {
                case 1:
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9",
                            "fi-bcm-business", new Object[] {}));
                    break;
                case 2:
                    msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10",
                            "fi-bcm-business", new Object[] {}));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleUtil_11",
                            "fi-bcm-business", new Object[] {}));
                    break;
                default:
                    break;
            }

        }
        // The script is checked even when name or number is missing, so one string can carry both
        // kinds of message.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();

    }

    /**
     * Returns whatever message the analyzer's validity check produces for the script.
     */
    public static String checkScriptGrammar(String script) {
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    /**
     * The number is checked first, so when both are empty only the number message is returned.
     */
    private static String checkNumberAndName( String name,String number) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12",
                    "fi-bcm-business", new Object[] {});
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13",
                    "fi-bcm-business", new Object[] {});
        }
        return "";

    }

    /**
     * Returns true only for a non-common rule whose process value or process name is empty; common
     * rules never need them.
     */
    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
        if (isCommon) {
            return false;
        }
        if (!StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname)) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to bcm_bizrulelogicalcal when the type is empty or maps to no non-empty form key.
     */
    public static String getLogicForm(String logicType) {
        if (StringUtils.isEmpty(logicType) || StringUtils.isEmpty(BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
            return "bcm_bizrulelogicalcal";
        }
        return BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
    }

    /**
     * These getters return localized log labels; the leading spaces in the start and finish texts
     * are part of the output.
     */
    public static String getDesc5() {
        return ResManager.loadKDString("  执行完成", "BizRuleUtil_8", "fi-bcm-business", new Object[]{});
    }

    public static String getDesc4() {
        return ResManager.loadKDString("  开始执行", "BizRuleUtil_7", "fi-bcm-business", new Object[]{});
    }

    public static String getDesc3() {
        return ResManager.loadKDString("日志输出", "BizRuleUtil_6", "fi-bcm-business", new Object[]{});
    }

    public static String getDesc2() {
        return ResManager.loadKDString("逻辑名称", "BizRuleUtil_5", "fi-bcm-business", new Object[]{});
    }

    public static String getDesc1() {
        return ResManager.loadKDString("逻辑编码", "BizRuleUtil_4", "fi-bcm-business", new Object[]{});
    }

    /**
     * Conditions count only when the component is non-null and generates a non-empty script; the
     * script is generated again on each call.
     */
    public static boolean hasConditions(BizRuleComponent conditions) {
        return conditions != null && StringUtils.isNotEmpty(conditions.generateJsScript());
    }

    /**
     * Like the common-template map, but over paper templates whose catalog long number starts with
     * root.InvElim.
     */
    public static Map<String, Long> getAllInvTemplateNumberAndIdMap(long modelId) {

        Map<String, Long> map = new HashMap<String, Long>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("versionnumber", "=", 1).and("templatecatalog.longnumber", "like", "root.InvElim%");
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", new QFilter[] { filter });
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return (map);
    }
    /**
     * Joins each parameter's text with commas inside one single-quoted argument, e.g. parameters
     * p1 and p2 give v('p1,p2'), and an empty list gives v('').
     */
    public static String convert2Js(VFormula vFormula) {

        StringJoiner sj = new StringJoiner(",");
        vFormula.getParamList().forEach(p-> sj.add(p.toString()));

        return String.format("%s('%s')","v",sj);
    }
    /**
     * Wraps the text in double quotes without escaping quotes already inside it, e.g. abc becomes
     * "abc".
     */
    public static String wrapQuote(String str){
        return "\""+str+"\"";
    }
    /**
     * Produces "+x+" so that, placed inside a double-quoted script string, x is concatenated as an
     * expression, e.g. "a x b" becomes "a "+x+" b".
     */
    public static String appendQuote(String str){
        return String.format("\"+%s+\"",str);
    }

    public static String replaceSpecialJs(String str) {
        String wrappedParam = "\"ctx.E.number\"";
        String wrappedParam1 = "\"ctx.E.parent().controlOrg\"";
        String replacedStr = str;

        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam, unWrapQuote(wrappedParam));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam1, unWrapQuote(wrappedParam1));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastYearEnd()", appendQuote("getLastYearEnd()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "FY@ctx.FY.lastYear()", "FY@"+appendQuote("ctx.FY.lastYear()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastPeriod()", appendQuote("getLastPeriod()"));
        return replacedStr;
    }

    /**
     * Null or empty input is returned unchanged; otherwise every double quote is removed.
     */
    public static String unWrapQuote(String str){
        if(StringUtils.isEmpty(str))
            return  str;

        return str.replace("\"", "");

    }

    /**
     * By default script comparison operators are used: = becomes == and <> becomes !=.
     */
    public static String getExpr(ParamItem expression) {
        return getExpr(expression, true);
    }

    public static String getExpr(ParamItem expression, boolean replaceEqualOperation) {

        StringBuffer sb = new StringBuffer();
        // Operation and function parameters are printed through format callbacks; any other
        // parameter is appended as its own text.
        if(expression.getParam() instanceof OperationExpr){

            OperationExpr operationExpr = (OperationExpr)(expression.getParam());
            operationExpr.output(sb, new ICustomerFormat() {

                @Override
                public void beforeOutput(Expression ex,StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);

                }

                @Override
                public String formatOP(String op) {
                    // When the flag is false, operators are written exactly as parsed.
                    if(replaceEqualOperation) {
                        if("=".equals(op)){
                            return "==";
                        }
                        else if("<>".equals(op)) {
                            return "!=";
                        }
                    }

                    return op;
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
                    // Brackets are added only when comparePRI of this node's operation against the
                    // other returns a positive value; equal ranks give none.
                    if(OperationType.comparePRI(myself.getOperationType(), expression.getOperationType())>0){
                        return true;
                    }
                    return false;
                }
            });

        }else if(expression.getParam() instanceof FunctionExpr){

            ((FunctionExpr)expression.getParam()).output(sb, new ICustomerFormat() {
                // The function branch renames function names the same way but passes every
                // operator through unchanged, whatever the flag.
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }
                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);

                }
                @Override
                public String formatOP(String op) {
                    return op;
                }

            });

        }else{
            // Falls back to the parameter item's own string form.
            sb.append(expression);
        }
        // The printed text is passed through replaceSpace before it is returned.
        return ChkFormulaServiceHelper.replaceSpace(sb.toString());
    }

    /**
     * Runs after each node is printed and uppercases with an English locale, so after output a
     * name written as getRate is stored as GETRATE.
     */
    private static void restoreFunctionExpr(Expression ex) {
        if(ex instanceof  FunctionExpr){
            FunctionExpr functionExpr  = (FunctionExpr)ex;
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * GETRATE is written as getRate, X is kept as is, and any other name is lowercased, e.g. SUM
     * becomes sum; the English locale keeps case mapping the same whatever the server's default
     * locale.
     */
    private static void formatFunctionExpr(Expression ex) {

        if(ex instanceof  FunctionExpr){
            FunctionExpr functionExpr  = (FunctionExpr)ex;
            String functionName = functionExpr.getFuncionName();
            if("GETRATE".equals(functionName)) {
                functionExpr.setFuncionName("getRate");
            }
            else if("X".equals(functionName)) {
                //do nothing .
            }
            else{
                functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
            }
        }
    }

}
