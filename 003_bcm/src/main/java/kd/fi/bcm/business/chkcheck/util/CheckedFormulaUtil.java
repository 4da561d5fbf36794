/*
 * Converts check formulas between stored expression text and display text made of quoted item
 * tokens, and validates formulas by evaluating them. buildDatabyFormula and buildDatabyXFormula
 * parse a formula, store each item's expression text in the page cache under a random key, and
 * emit a {"key","text"} token for it. transToFormula and transToFormulaJudge go the other way:
 * they look each token's key up in the same cache and rebuild the left and right sides, with and
 * without template parameters, inside a FormulaBuilder. Because the page cache is the shared
 * state, a token can only be resolved in the cache that produced it. The checkCan* methods
 * evaluate formulas through CalculateService, and the pack* methods wrap results in JSON commands
 * with an operate field.
 */
package kd.fi.bcm.business.chkcheck.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class CheckedFormulaUtil {

    /**
     * Receives parse failures from the two formula-to-display converters and parse errors from
     * validFormulaTextItem.
     */
    public static final Log LOG = LogFactory.getLog(CheckedFormulaUtil.class);

    /**
     * Splits the display data into left side, comparison operator and right side, character by character
     */
    public static FormulaBuilder transToFormulaOld(String data, IPageCache pageCache){
        // Scans the display text once, character by character. A token such as {"k1"} is resolved
        // through putToFb, and a comparison operator ends the left side. Every other character
        // must pass FormulaBuilder.append's character check.
        FormulaBuilder fb = new FormulaBuilder();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if(c == '{'){
                // Skips the '{' and the opening quote. For {"k1"} at index 0, i becomes 2, and the
                // key k1 ends at the quote at index 4. The two later increments then leave the
                // next pass at index 6, just after the '}'.
                i = i+2;
                StringBuilder keysb = new StringBuilder();
                while (i < data.length()) {
                    c = data.charAt(i);
                    if(c=='"'){
                        break;
                    }
                    keysb.append(c);
                    i++;
                }
                String key = keysb.toString();
                putToFb(fb,pageCache,key);
                //Read additional ,"
                i++;
            }else if(c=='>'||c=='<'||c=='=') {
                // The operator must not be the last character, because the character after it is
                // read unconditionally. A second operator character, as in "<=", is folded into
                // the same comparison. switchSide rejects any further comparison in the same text.
                fb.compsb.append(c);
                char next = data.charAt(i + 1);
                if(next=='>'||next=='<'||next=='=') {
                    fb.compsb.append(next);
                    i+=1;
                }
                fb.switchSide();
                // the right side may start with '-', but not with '+', '*' or '/'
                if("+*/".contains(String.valueOf(data.charAt(i + 1)))){
                    throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }else{
                // FormulaBuilder.append accepts only digits, parentheses, '.', and + - * /.
                // Letters, spaces or quotes outside a token therefore end the scan with the
                // check-formula error.
                fb.append(c);
            }
        }

        return fb;
    }

    /**
     * Splits the display data at the comparison operator into left side, operator and right side
     */
    public static FormulaBuilder transToFormula(String data, IPageCache pageCache){
        // Unlike transToFormulaOld, this splits the text once at the comparison and hands each
        // side to transToFormulaJudge. Free text between tokens is copied through appendString,
        // without the per-character check.
        FormulaBuilder fb = new FormulaBuilder();
        String leftStr="";
        String rightStr="";
        String comStr="";
        //Get comparison symbol position
        int beginPosition=data.indexOf('<')>-1?data.indexOf('<'):data.indexOf('>')>-1?data.indexOf('>'):data.indexOf('=')>-1?data.indexOf('='):-1;
        if(beginPosition==-1) {
            throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        //What appears before and after the comparison symbol is divided into two parts.
        leftStr=data.substring(0,beginPosition);
        String tempData=data.substring(beginPosition+1);
        comStr = data.substring(beginPosition, beginPosition + 1);
        //For special symbols with two length     
        if(tempData.startsWith("=")||tempData.startsWith(">")){
            // A following '=' or '>' makes a two-character comparison such as "<=", ">=" or "<>".
            // Any other following character leaves the comparison one character long.
            comStr = data.substring(beginPosition, beginPosition + 2);
            rightStr=data.substring(beginPosition+2);
        }else {
            rightStr=data.substring(beginPosition+1);
        }

        // Receives the left side, the comparison and the right side, with every item replaced by
        // 3.186. Only the builder is returned from this method.
        StringBuilder checkFormula = new StringBuilder();
        transToFormulaJudge(leftStr, pageCache, fb, checkFormula);
        fb.switchSide();
        checkFormula.append(comStr);
        transToFormulaJudge(rightStr, pageCache, fb, checkFormula);
        // The comparison is stored only after both sides are built. transToFormulaJudge never
        // writes compsb, so compsb holds just comStr.
        fb.compsb.append(comStr);
        return fb;
    }

    /**
     * Returns the builder and the check formula in which every item is replaced by a number
     */
    public static Object[] transToFormulaJudge(String data, IPageCache pageCache,
                                                  FormulaBuilder fb, StringBuilder checkFormula) {
        // Each dealJudgeFormula call consumes either the plain text before the next '{' or one
        // whole token, and returns the remainder. The loop ends when nothing is left. An empty
        // input still reaches appendString, which reads the last character, so each side must hold
        // at least one character. Callers read index 0 as the builder and index 1 as the check
        // formula.
        String tempData=dealJudgeFormula(data, fb, checkFormula, pageCache);
        while(tempData.length()>0){
            tempData=dealJudgeFormula(tempData, fb, checkFormula, pageCache);
        }
        Object[] result = new Object[] { fb, checkFormula.toString() };
        return result;
    }

    /**
     * Three cases, decided by the position of the first '{'. Text before it is copied to both
     * builder texts and to the check formula. With no '{', everything is copied and "" ends the
     * loop. At position 0, the token up to the first '}' is resolved. Example: "2*{"k1"}+1" copies
     * "2*" and returns "{"k1"}+1"; the next call resolves key k1 and returns "+1". Every '{' needs
     * a later '}'.
     */
    private static String dealJudgeFormula(String data, CheckedFormulaUtil.FormulaBuilder fb,
                                          StringBuilder checkFormula, IPageCache pageCache) {
        int beginPosition=data.indexOf('{');
        if(beginPosition>0){
            fb.appendString(data.substring(0,beginPosition));
            checkFormula.append(data.substring(0,beginPosition));
            return data.substring(beginPosition,data.length());
        }else if (beginPosition == -1) {
            fb.appendString(data);
            checkFormula.append(data);
            return "";
        } else {
            // All double quotes between the braces are removed, so {"k1"} gives the key k1.
            String key = data.substring(beginPosition+1,data.indexOf('}')).replaceAll("\"", "");
            putToFb(fb,pageCache,key);
            // placeholder number standing for the item in the check formula
            checkFormula.append(3.186);
            return data.substring(data.indexOf('}')+1,data.length());
        }
    }

    /**
     * Writes one cached item into the current side. The no-template text gets the entry under key.
     * The with-template text prefers key + "formula_withtemp", which only template items from
     * buildDatabyFormula store. If key is absent, the no-template text stays unchanged and
     * StringBuilder appends "null" to the with-template text. Both appenders reset lastChar, so an
     * operator right after an item is never treated as a repeat.
     */
    private static void putToFb(FormulaBuilder fb,IPageCache pageCache,String key) {
        if(pageCache.get(key) != null){
            fb.appendNoTmp(pageCache.get(key));
        }
        if(pageCache.get(key+"formula_withtemp") != null){
            fb.appendWithTmp(pageCache.get(key+"formula_withtemp"));
        }else{
            fb.appendWithTmp(pageCache.get(key));
        }
    }

    /**
     * Converts a formula into display data, caching every formula item in the page cache
     */
    public static String buildDatabyFormula(String formula,IPageCache pageCache,long modelid){
        // Formulas recognised by isXdmFormula go to the X-formula converter, which keeps no
        // separate template form.
        if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
            return buildDatabyXFormula(formula, pageCache);
        }
        StringBuilder sb = new StringBuilder();
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair;
        try {
            // A formula that cannot be parsed is logged and converted to an empty string instead
            // of raising an error.
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            LOG.error(String.format("parse formula[%s] error!", formula), e);
            return sb.toString();
        }

        // flag is the index into pair.p2. In p1, uppercase letters are tested as item positions,
        // and flag advances only where checkFactorComplete confirms a complete item. The n-th
        // complete item in p1 is therefore paired with the n-th parsed formula. Letters at other
        // positions emit nothing, and every non-letter character is copied as an operator.
        int flag = 0;
        for (int i = 0; i < pair.p1.length(); i++) {
            if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                // equals factor
                boolean isFactor = ExpressionServiceHelper.checkFactorComplete(i, pair.p1);
                if (isFactor) {
                    IFormula f = pair.p2.get(flag);
                    String tmpnum = "";
                    String withtmp = f.toString();
                    boolean istmp=false;
                    // Numeric literal parameters are dropped, and the first "@TMP.x" parameter is
                    // taken out and remembered. notmp is the formula without them, and withtmp is
                    // the original text captured before removal. The index steps back after
                    // each numeric removal so the following element is still visited.
                    for (int j = 0; j < f.getParamList().size(); j++) {
                        ParamItem pi=f.getParamList().get(j);
                        if(!(pi.getParam() instanceof IntExpr)&&!(pi.getParam() instanceof NumberExpr)){
                            // The parameter text is split at its first '.' only; for example,
                            // "@TMP.T01" gives "@TMP" and "T01". Index 1 exists only when the text
                            // contains a dot.
                            String sn = pi.toString().split("\\.",2)[0];
                            String sm = pi.toString().split("\\.",2)[1];
                            if("@TMP".equals(sn)){
                                tmpnum = sm;
                                // The loop breaks right after this removal by object, so no
                                // element is skipped. The removal changes the parsed formula
                                // itself, so f.toString() below no longer shows the removed
                                // parameters, while withtmp keeps the earlier text.
                                f.getParamList().remove(pi);
                                istmp = true;
                                break;
                            }
                        }else{
                            f.getParamList().remove(pi);
                            j--;
                        }
                    }
                    String notmp = f.toString();
                    String key = "";
                    String text = "";
                    // Template items store three cache entries: key holds the text without the
                    // template, key + "formula_withtemp" holds the full text, and key +
                    // "formula_temp" holds the template number. Their display text is translated
                    // from the full text. Other items store only key. Each key is its prefix plus
                    // five random lowercase letters or digits.
                    if(istmp==true){
                        key = "formula_temp_"+RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                        pageCache.put(key,notmp);
                        pageCache.put(key+"formula_withtemp",withtmp);
                        pageCache.put(key+"formula_temp",tmpnum);
                        text = ChkFormulaServiceHelper.translateChkformla(withtmp,modelid,1);
                    }else{
                        key = "formula_fx_"+RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                        pageCache.put(key,notmp);
                        text = ChkFormulaServiceHelper.translateChkformla(notmp,modelid,1);
                    }
                    // Emits the item as {"key","text"}, the same layout that packAddText produces.
                    sb.append("{\"");
                    sb.append(key);
                    sb.append("\",\"");
                    sb.append(text);
                    sb.append("\"}");
                    flag++;
                }
            } else {
                String oper = String.valueOf(pair.p1.charAt(i));
                sb.append(oper);
            }
        }

        return sb.toString();
    }

    /**
     * Converts all items starting with the given prefix in a judge formula into display data
     */
    public static String buildDatabyFormulaJudge(String formula,IPageCache pageCache,long modelid,String formulaPrefix){
        // Walks the formula prefix by prefix. Each buildJudgeFormulaDisplay call returns the
        // unconsumed rest, and the loop ends when that rest is an empty string.
        StringBuffer sb = new StringBuffer();
        String tempData=buildJudgeFormulaDisplay(formula,sb,pageCache,modelid,formulaPrefix);
        while(tempData.length()>0){
            tempData=buildJudgeFormulaDisplay(tempData,sb,pageCache,modelid,formulaPrefix);
        }
        return sb.toString();
    }

    /**
     * Converts the next part of the data and returns the rest
     */
    private static String buildJudgeFormulaDisplay(String data,StringBuffer sb,IPageCache pageCache,long modelid,String formulaPrefix){
        // An item runs from the prefix to the first ')' in the remaining text, so an item with
        // nested parentheses is cut at the inner ')'. Example with prefix "V(": "IF(V(a)>0,1,0)"
        // first copies "IF(". It then converts "V(a)" and returns ">0,1,0)", which is copied on
        // the last pass. Any exception returns "", which ends the walk and drops the text that was
        // left.
        int beginPosition=data.indexOf(formulaPrefix);
        if(beginPosition>0){
            sb.append(data.substring(0,beginPosition));
            return data.substring(beginPosition);
        }else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {
            try{
                String item = data.substring(beginPosition,data.indexOf(")")+1);
                sb.append(buildDatabyFormula(item,pageCache,modelid));
                return data.substring(data.indexOf(')')+1);
            }catch(Exception e){
                return "";
            }
        }
    }

    /**
     * Builds display text for a saved model from its with-template formulas. Sides containing IF,
     * AND, OR, ROUND, ABS or LEN are parsed whole by buildDatabyFormula; other sides only have
     * their V and X items converted. The comparison text comes from the enum whose index is stored
     * as a string in comparetype, so that value must parse as an integer. The result is an
     * updateText command.
     */
    public static Object packFormula(ChkFormulaModel model, IPageCache pageCache) {
        String left = model.getLformulatemp();
        if(CheckedFormulaUtil.isJudgeFormula(left)){
            left = buildDatabyFormula(left,pageCache,model.getModelId());
        }else {
            left=dealJudgeFormula(left,model,pageCache);
        }
        String right = model.getRformulatemp();
        if(CheckedFormulaUtil.isJudgeFormula(right)){
            right = buildDatabyFormula(right,pageCache,model.getModelId());
        }else{
            right=dealJudgeFormula(right,model,pageCache);
        }
        String compare = CHKTypeEnum.getCHKTypeEnumByIndex(Integer.parseInt(model.getComparetype())).getName();
        String formula = left + compare + right;
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", formula);
        return data;
    }

    /**
     * Whether the formula contains judge functions
     * */
    public static boolean isJudgeFormula(String formula){
        // A plain, case-sensitive substring test. "IF(" also matches inside a longer name such as
        // "XIF(", and a formula with only V or X items returns false.
        boolean isJudge=false;
        if(formula.contains("IF(")||formula.contains("AND(")||formula.contains("OR(")||formula.contains("ROUND(")||formula.contains("ABS(") || formula.contains("LEN(") ){
            isJudge=true;
        }
        return isJudge;
    }

    /**
     * Data conversion to be displayed at the front end
     * */
    private static String dealJudgeFormula(String formula,ChkFormulaModel model,
                                           IPageCache pageCache) {
        // Each V item, and then each X item, is swapped for its display tokens with replaceOnce,
        // which replaces the first occurrence in the current text. Text outside these items,
        // including operators and constants, is kept as it is.
        String newFormula=formula;
        //build V Function item
        List<String> vList=ChkFormulaServiceHelper.getVList(formula);
        for( String v :vList){
            String newV=CheckedFormulaUtil.buildDatabyFormula(v, pageCache,model.getModelId());
            newFormula=StringUtils.replaceOnce(newFormula,v, newV);
        }
        //bulid X(...) Function item
        List<String> xList=ChkFormulaServiceHelper.getXList(formula);
        for( String xformula :xList){
            String newV=CheckedFormulaUtil.buildDatabyXFormula(xformula, pageCache);
            newFormula=StringUtils.replaceOnce(newFormula,xformula, newV);
        }
        return newFormula;
    }

    /**
     * Follows the same walk as buildDatabyFormula, but keeps all parameters. The whole item text
     * is cached under a single formula_extends_ key, so putToFb uses that entry for both texts.
     * The display text comes from getXdmFormula, and parse failures are logged and give an empty
     * string.
     */
    private static String buildDatabyXFormula(String xformula, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair;
        try {
            pair = parser.parse(xformula, coder);
        } catch (Exception e) {
            LOG.error(String.format("parse formula[%s] error!", xformula), e);
            return sb.toString();
        }

        int flag = 0;
        for (int i = 0; i < pair.p1.length(); i++) {
            if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                // equals factor
                boolean isFactor = ExpressionServiceHelper.checkFactorComplete(i, pair.p1);
                if (isFactor) {
                    IFormula f = pair.p2.get(flag);
                    String withtmp = f.toString();
                    String text = ChkFormulaServiceHelper.getXdmFormula(f, 1);
                    String key = getComboSign("formula_extends_");
                    pageCache.put(key, withtmp);
                    sb.append("{\"");
                    sb.append(key);
                    sb.append("\",\"");
                    sb.append(text);
                    sb.append("\"}");
                    flag++;
                }
            } else {
                String oper = String.valueOf(pair.p1.charAt(i));
                sb.append(oper);
            }
        }

        return sb.toString();
    }

    private static String extractTemplateNumber(String xdmScript) {
        int tmpIndex = xdmScript.indexOf("@TMP.");
        if (tmpIndex > -1) {
            int commaIndex = xdmScript.indexOf(",", tmpIndex);
            if (commaIndex > -1) {
                return xdmScript.substring(tmpIndex + "@TMP.".length(), commaIndex);
            }
        }
        return "";
    }

    /**
     * Builds the display data of a judge formula
     * */
    public static Object buildJudgeFormula(ChkFormulaModel model,IPageCache pageCache){
        // Both passes read only the left with-template formula. The V pass runs first, and the X
        // pass works on its output.
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        String value = CheckedFormulaUtil.buildDatabyFormulaJudge(model.getLformulatemp(),pageCache,model.getModelId(),"V(");
        value = buildDatabyFormulaJudge(value,pageCache,model.getModelId(),"X(");
        data.put("data",value);
        return data;
    }

    /**
     * packet  formula item
     * */
    public static Object packAddText(String key, String text){
        // Wraps one item token {"key","text"} in an addText command.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * packet  formula item
     * */
    public static Object packAddTextNoEdit(String key, String text){
        // Builds the same token as packAddText, sent with the addTextNoEdit operation.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addTextNoEdit");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * Parses the display text into the model's four sides and comparison, then evaluates each side
     * of expr on its own. An empty formula does nothing. Any failure while splitting or looking up
     * the comparison name, including an unknown operator, becomes the generic chkFormulaError.
     */
    public static void checkFormula(String formula, IPageCache pageCache, ChkFormulaModel model, String expr) {
        if(kd.bos.util.StringUtils.isNotEmpty(formula)){
            FormulaBuilder formulas;
            try {
                formulas = CheckedFormulaUtil.transToFormula(formula, pageCache);
                model.setLeftformula(formulas.leftsb.toString());
                model.setLformulatemp(formulas.leftwithtmpsb.toString());
                model.setRightformula(formulas.rigntsb.toString());
                model.setRformulatemp(formulas.rihhtwithtmpsb.toString());
                model.setComparetype(
                        String.valueOf(CHKTypeEnum.getCHKTypeEnumByName(formulas.compsb.toString()).getIndex()));
            } catch (Exception e) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
            }

            if (kd.bos.util.StringUtils.isEmpty(formulas.compsb.toString())) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
            }
            // expr goes through the same splitting, so its tokens must also be in the page cache.
            // Errors raised here keep their own messages. Text results are allowed and are then
            // checked against this comparison.
            FormulaBuilder numFormula = CheckedFormulaUtil.transToFormula(expr, pageCache);
            checkCanExcecuteDiff(numFormula.leftsb.toString(),numFormula.compsb.toString(),true);
            checkCanExcecuteDiff(numFormula.rigntsb.toString(),numFormula.compsb.toString(),true);
        }
    }

    public static void checkCanExcecute(Object[] resultList) {
        // Evaluates the check formula at index 1 twice: first with every IF condition forced to
        // true, then to false, so both branches must yield a boolean. Any exception, including the
        // specific messages from checkResult, is reported as the generic chkFormulaError.
        ICalContext ctx = ChkCheckServiceHelper.getICalContext();
        CalculateService service = new CalculateService(ctx);
        Object result;
        try {
            String formula = (String) resultList[1];
            formula = ChkCheckServiceHelper.changePercentToDec(formula);
            result = getResult(service, formula, true);
            checkResult(service, result);
            result = getResult(service, formula, false);
            checkResult(service, result);
        } catch (Exception e) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
        }
    }

    /**
     * Checks run in this order. An InvalidParamException anywhere in the result map is reported
     * with its own message. An EvalException result is accepted with no further checks. Any other
     * RuntimeException reports its cause's message, and a null or empty result fails. Only a
     * Boolean or the strings "true" and "false", in any case, pass: "TRUE" passes, while a result
     * of 5 raises the result error with 5 appended.
     */
    private static void checkResult(CalculateService service, Object result) {
        service.getResultMap().forEach((k, v) -> {
            if (v instanceof InvalidParamException) {
                throw new KDBizException(((InvalidParamException) v).getMessage());
            }
        });
        if (result instanceof RuntimeException) {
            if (result instanceof EvalException) {
                return;
            } else {
                throw new KDBizException(((RuntimeException) result).getCause().getMessage());
            }
        }
        if (result == null || result.toString().length() <= 0) {
            throw new KDBizException("result is null");
        }
        String resultStr = result.toString();
        if ((result instanceof String && (resultStr.equalsIgnoreCase("false") || resultStr.equalsIgnoreCase("true")))
                || (result instanceof Boolean)) {
            return;
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("公式执行的结果错误。结果只能是“通过”或者是“不通过”。请检查公式。%s", "CheckedFormulaUtil_2",
                        "fi-bcm-formplugin", new Object[0]),
                result.toString()));
    }

    /**
     * The IF formulas are pulled after addCalculateExpress and fixed before batchCalculate, so the
     * forced condition is in place when the batch runs. flag goes to the first parameter of each
     * IF formula.
     */
    private static Object getResult(CalculateService service, String formula, boolean flag) {
        ExpressStatus expressStatus = service.addCalculateExpress(formula);
        FormulaPoolManager poolMng = service.getPoolMng();
        List<IFormula> ifFormulas = poolMng.pull("IF");
        if (CollectionUtils.isNotEmpty(ifFormulas)) {
            ifFormulas.forEach(ifFormula -> ifFormula.getParamList().get(0).fixParam(flag));
        }
        service.batchCalculate();
        Object result = service.evalExpress(expressStatus);
        return result;
    }

    /**
     * Judging whether difference formula can be implemented
     */
    public static void checkCanExcecuteDiff(String formula, String compareType, boolean canBeChar) {
        // Evaluates one side on its own with singleCalculate. Integer, Long, BigInteger and
        // BigDecimal results pass. Any other type is an error unless canBeChar is set; then
        // checkFormulaStr allows only a String under the EQUAL or NOT_EQUALS comparison. A Double
        // is not in the numeric list, so it takes the text path.
        ICalContext ctx = ChkCheckServiceHelper.getICalContext();
        CalculateService service = new CalculateService(ctx);
        Object result;
        try {
            formula = ChkCheckServiceHelper.changePercentToDec(formula);
            result = service.singleCalculate(formula);
            service.getResultMap().forEach((k, v) -> {
                if (v instanceof InvalidParamException) {
                    throw new KDBizException(((InvalidParamException) v).getMessage());
                }
            });
            if (result instanceof RuntimeException) {
                if (result instanceof EvalException) {
                    return;
                }
                if (kd.bos.util.StringUtils.isEmpty(((RuntimeException) result).getCause().getMessage())) {
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
                }
                throw new KDBizException(((RuntimeException) result).getCause().getMessage());
            }
            if (result == null) {
                // A null result becomes a NullPointerException, which the catch below turns into
                // the generic chkFormulaError.
                throw new NullPointerException("result is null");
            }

            // non-numeric results are only allowed as text
            if (!(result instanceof Integer) && !(result instanceof Long) && !(result instanceof BigInteger)
                    && !(result instanceof BigDecimal)) {
                if (!canBeChar) {
                    throw new KDBizException(ResManager.loadKDString("公式执行的结果错误。结果只能是数值。请检查公式。",
                            "CheckedFormulaUtil_3", "fi-bcm-formplugin", new Object[0]));
                } else {
                    checkFormulaStr(result, compareType);
                }
            }
        } catch (Exception e) {
            // Business exceptions are rethrown with their own message; everything else becomes the
            // generic chkFormulaError.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
        }

    }

    /**
     * compareType is matched against the enum names, which are the same strings checkFormula looks
     * up from the operator text.
     */
    private static void checkFormulaStr(Object result, String compareType) {
        if (result instanceof String) {
            String res = (String) result;
            if (CHKTypeEnum.EQUAL.getName().equals(compareType) || CHKTypeEnum.NOT_EQUALS.getName().equals(compareType)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("目前文本只支持“=”和“<>”比较，请检查公式。",
                    "CheckedFormulaUtil_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            throw new KDBizException(ResManager.loadKDString("公式执行的结果错误。结果只能是数值或文本。请检查公式。",
                    "CheckedFormulaUtil_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * transfor V Function
     **/
    public static Object[] changeVFuntionToNumber(String formula, IPageCache pageCache) {
        // A fresh builder never switches side, so the whole formula lands in the left side. Index
        // 1 of the result is the copy with every item replaced by 3.186. Any failure becomes the
        // generic chkFormulaError.
        try {
            FormulaBuilder fb = new FormulaBuilder();
            StringBuilder checkFormula = new StringBuilder();
            return transToFormulaJudge(formula, pageCache,fb, checkFormula);
        } catch (Exception e) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaError"));
        }
    }

    //Output object to formulaString
    public static String getFormulaFromObjectResult(Object[] result) {
        // Reads only the left no-template text, which is where changeVFuntionToNumber puts the
        // whole formula.
        FormulaBuilder formulas = (FormulaBuilder) result[0];
        return formulas.getLeftsb().toString();
    }

    // Judging formula
    public static void checkFormulaJudge(Object[] resultList, ChkFormulaModel model) {
        // Copies each of the four sides from the builder into the model, calling a setter only
        // when the value differs. For a builder from changeVFuntionToNumber, both right texts are
        // empty, so the model's right formulas are set to empty text whenever they differ.
        FormulaBuilder formulas = (FormulaBuilder) resultList[0];
        if(!StringUtil.equals(model.getLeftformula(),formulas.leftsb.toString())){
            model.setLeftformula(formulas.leftsb.toString());
        }
        if(!StringUtil.equals(model.getLformulatemp(),formulas.leftwithtmpsb.toString())){
            model.setLformulatemp(formulas.leftwithtmpsb.toString());
        }
        if(!StringUtil.equals(model.getRightformula(),formulas.rigntsb.toString())){
            model.setRightformula(formulas.rigntsb.toString());
        }
        if(!StringUtil.equals(model.getRformulatemp(),formulas.rihhtwithtmpsb.toString())){
            model.setRformulatemp(formulas.rihhtwithtmpsb.toString());
        }
    }

    public static String[] getFormulaForDiff(String formula, IPageCache pageCache) {
        // Index 0 is the left side without template, 1 is the left side with template, and 2 is
        // the formula with each item replaced by 3.186.
        String[] resultList = new String[3];
        Object[] transList = changeVFuntionToNumber(formula, pageCache);
        FormulaBuilder fb = (FormulaBuilder) transList[0];
        resultList[0] = fb.leftsb.toString();
        resultList[1] = fb.leftwithtmpsb.toString();
        resultList[2] = (String) transList[1];
        return resultList;
    }

    /**
     * Generate combo key
     */
    public static String getComboSign(String type) {
        // Appends five random letters or digits in lower case to the prefix. Uniqueness within the
        // page cache is not checked.
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    public static boolean validFormulaTextItem(String formula) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        try {
            // Any NameExpr among the parsed expressions raises the text-format error. The first
            // catch rethrows that error unchanged, so the generic catch below does not replace it.
            // Other parse failures are logged and reported with the check-formula message.
            List<Expression> exprs = parser.parseAll(formula, encoder);
            boolean hasErrStr = exprs.stream().anyMatch(p -> p instanceof NameExpr);
            if (hasErrStr) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaTextFormatError"));
            }
            return true;
        } catch (KDBizException kde) {
            throw kde;
        } catch (Exception e) {
            LOG.info("--> parse formula error:", e);
            throw new KDBizException(
                    ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /** Remove the account item with text format( Double quotation marks） */
    public static String removeTextFormulaItem(String formula) {
        int start, end;
        // Removes quoted segments from the left, one pair at a time. replace drops every
        // occurrence of the segment, so A+"x"-"x" becomes A+- in one pass. An odd number of quotes
        // leaves an opening quote without a partner and raises the missing-symbol error.
        while ((start = formula.indexOf("\"")) != -1) {
            end = formula.indexOf("\"", start + 1);
            if (end == -1) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaMissingSymbol"));
            }
            formula = formula.replace(formula.substring(start, end + 1), "");
        }
        return formula;
    }

    /**
     * Splicing formula objects
     **/
    public static class FormulaBuilder {
        private StringBuilder leftsb;// left side without template
        private StringBuilder leftwithtmpsb;// left side with template
        private StringBuilder compsb;// comparison operator
        private StringBuilder rigntsb;// right side without template
        private StringBuilder rihhtwithtmpsb;// right side with template
        private boolean isLeft;// whether the left side is being built
        /**
         * Only append checks lastChar. appendString sets it to its last character, and the two
         * cache appenders reset it to a space.
         */
        private char lastChar;// Judging legitimacy of last added character

        public FormulaBuilder() {
            leftsb = new StringBuilder();
            leftwithtmpsb = new StringBuilder();
            compsb = new StringBuilder();
            rigntsb = new StringBuilder();
            rihhtwithtmpsb = new StringBuilder();
            isLeft = true;
            lastChar = ' ';
        }

        /**
         * A one-way switch: the first call moves output to the right side, and any later call
         * raises the CheckedFormulaUtil_4 error.
         */
        public void switchSide() {
            if (isLeft) {
                isLeft = false;
            } else {
                throw new KDBizException(ResManager.loadKDString("请检查公式正确性，带有两个比较符。", "CheckedFormulaUtil_4",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }

        /**
         * Rejects any character other than digits, parentheses, '.', and + - * /. It also rejects
         * the same operator twice in a row, as in "1++2". "1+-2" passes, because only identical
         * repeats are checked.
         */
        public void append(char str) {
            String op = "+-*/";
            if (!((str >= '0' && str <= '9') || str == '(' || str == ')' || str == '.' || op.contains(String.valueOf(str)))) {
                throw new KDBizException(
                        ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0", "fi-bcm-formplugin", new Object[0]));
            }

            if (op.contains(String.valueOf(str)) && lastChar == str) {
                throw new KDBizException(
                        ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0", "fi-bcm-formplugin", new Object[0]));
            }

            if (isLeft) {
                leftsb.append(str);
                leftwithtmpsb.append(str);
            } else {
                rigntsb.append(str);
                rihhtwithtmpsb.append(str);
            }
            lastChar = str;
        }

        public void appendString(String str) {
            if (isLeft) {
                leftsb.append(str);
                leftwithtmpsb.append(str);
            } else {
                rigntsb.append(str);
                rihhtwithtmpsb.append(str);
            }
            // str must be non-empty, since its last character is read. Unlike append, it checks
            // none of the characters.
            lastChar = str.charAt(str.length() - 1);
        }

        /**
         * Writes to only one text of the current side; putToFb calls this and appendWithTmp with
         * the two cached texts of one item.
         */
        public void appendNoTmp(String str) {
            if (isLeft) {
                leftsb.append(str);
            } else {
                rigntsb.append(str);
            }
            lastChar = ' ';
        }

        public void appendWithTmp(String str) {
            if (isLeft) {
                leftwithtmpsb.append(str);
            } else {
                rihhtwithtmpsb.append(str);
            }
            lastChar = ' ';
        }

        public StringBuilder getLeftsb() {
            return leftsb;
        }

        public StringBuilder getRigntsb() {
            return rigntsb;
        }

        public StringBuilder getCompsb() {
            return compsb;
        }
    }

    /**
     * Refreshes item text from the page cache. Each {"key"} token becomes {"key","text"}, with the
     * text translated again for modelid and the with-template entry preferred. Trace for {"k1"}:
     * the '{' and the quote are copied, k1 is collected, and the closing quote at index 4 is
     * copied. Then ,"text" is added, and the '}' at index 5 closes the token. Characters outside
     * tokens are copied unchanged.
     */
    public static String rebuildDatabyFormula(String data,IPageCache pageCache,long modelid){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if(c == '{'){
                sb.append(c);
                i++;
                sb.append(data.charAt(i));
                i = i+1;
                StringBuilder keysb = new StringBuilder();
                while (i < data.length()) {
                    c = data.charAt(i);
                    sb.append(c);
                    if(c=='"'){
                        break;
                    }
                    keysb.append(c);
                    i++;
                }
                String key = keysb.toString();
                String text = "";
                if(pageCache.get(key+"formula_withtemp") != null){
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key+"formula_withtemp"),modelid,1);
                }else{
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key),modelid,1);
                }
                sb.append(",\"");
                sb.append(text);
                sb.append('"');
                i++;
                sb.append(data.charAt(i));
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a getText command whose data is the current timestamp from TimeServiceHelper.
     */
    public static Object packGetText(){
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    /**
     * Raises an error when another setting in the same model already has value in column prop.
     * Excluding chkFormulaId keeps a saved record from matching itself. name is inserted into the
     * message.
     */
    public static void existsFormula(String prop, String value, String name, long chkFormulaId, long modelId) {
        boolean exists = QueryServiceHelper.exists("bcm_chkformulasetting",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)),
                        new QFilter(prop, "=", value),
                        new QFilter("id", "!=", Long.valueOf(chkFormulaId))});
        if (exists) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前体系已存在该%s。", "CheckedFormulaUtil_7",
                    "fi-bcm-formplugin", new Object[0]), name));
        }
    }
}
