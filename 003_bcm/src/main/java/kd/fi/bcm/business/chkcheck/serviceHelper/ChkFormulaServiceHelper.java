/*
 * Turns stored check formulas into display text and supplies the formula utilities around them. A
 * formula string holds V("...") cell references and X("...") extended references. The tran*
 * methods cut each reference out in order, hand it to a single-reference translator, and splice
 * the result back into the surrounding text. How a reference is rendered depends on the model's
 * bcm_chkdisplaysetting row, whose selectdims lists the dimensions to show. Style 2 rebuilds a
 * shorter V(...) expression; any other style produces template, dimension and member names. The
 * rest of the file formats X expressions, checks that ROUND and ABS only wrap numeric V data, and
 * parses formulas through one shared parser and encoder.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.MapUtils;

/**
 * Stateless static helper; the only shared state is the parser and encoder pair below, and every
 * method that uses the encoder resets it after parsing.
 */
public class ChkFormulaServiceHelper {

    /**
     * Maps the stored comparison code to its operator and back; for example changeSymbol2Num(">=")
     * returns "3".
     */
    public static final List<Pair<String,String>> SYMBOLS = Arrays.asList(Pair.onePair("1","="), Pair.onePair("2",">"), Pair.onePair("3",">="),Pair.onePair("4","<"),Pair.onePair("5","<="),Pair.onePair("6","<>"));
    private static final Log LOG=LogFactory.getLog(ChkFormulaServiceHelper.class);
    /**
     * Shared by the "Quick" single-reference translator and the parse helpers; the other
     * translators build their own parser and encoder per call.
     */
    private static final ExpressParser PARSER = new ExpressParser();
    /**
     * Every use is followed by ENCODER.reset() in a finally block, so one parse leaves no encoding
     * state behind for the next.
     */
    private static final EncoderService ENCODER = new EncoderService();

    /**
     * Linear scan of SYMBOLS; an unknown or null code gives "" rather than an exception.
     */
    public static String changeNum2Symbol(String Number) {
        for (Pair<String,String> symbol : SYMBOLS) {
            if (symbol.p1.equals(Number)) {

                return symbol.p2;

            }
        }
        return "";
    }

    /**
     * Inverse of changeNum2Symbol; the match is exact, so ">=" matches but "=>" or " >=" returns
     * "".
     */
    public static String changeSymbol2Num(String sym) {
        for (Pair<String,String> symbol : SYMBOLS) {

            if (symbol.p2.equals(sym)) {
                return symbol.p1;

            }
        }
        return "";
    }

    /**
     * Translates every V( and X( reference in formula, leaving the text between them untouched;
     * the model and style select the display setting that each reference is rendered with.
     */
    public static String tranFormulas(String formula,long modelid,int style){
        QFilter qFilter=new QFilter("model", "=", modelid);
        QFilter qFilter2=new QFilter("type", "=", style);

        // Only the setting's existence and its selectdims value are used here. A setting whose
        // selectdims is a single space means nothing should be shown, and it is checked before any
        // parsing.
        DynamicObject dot=QueryServiceHelper.queryOne("bcm_chkdisplaysetting", "selectdims", new QFilter[]{qFilter,qFilter2});

        if(dot != null && dot.getString("selectdims").equals(" ")){
            return "";
        }

        // ""+formula turns a null formula into the text "null" instead of throwing at the first
        // indexOf.
        String tempFormula=""+formula;
        StringBuilder doneFormula=new StringBuilder();
        try {
            // Runs while a V( or X( is left and a closing quote-bracket appears after position 0;
            // each pass moves one reference plus its leading text from tempFormula into
            // doneFormula.
            while((tempFormula.indexOf("V(")>-1||tempFormula.indexOf("X(")>-1)&&tempFormula.indexOf("\")")>0){
                String str;
                // Picks whichever of V( and X( occurs first. X( wins when there is no V(, or when
                // X( appears before V(; the two indexes can only be equal when both are -1.
                if(tempFormula.indexOf("V(")<0){
                    str="X(";
                }else if(tempFormula.indexOf("X(")>=0 && tempFormula.indexOf("V(")>=tempFormula.indexOf("X(")){
                    str="X(";
                }else {
                    str="V(";
                }
                // The closing `")` is searched only after the chosen opener, so a closing pair
                // that belongs to an earlier reference is not reused.
                int endPosition=tempFormula.indexOf("\")",tempFormula.indexOf(str));
                // Passes the prefix up to and including the closing pair, so the text before the
                // reference stays in front of its translation.
                doneFormula.append(getTempFormula(tempFormula.substring(0,endPosition+2),str,modelid,style));
                tempFormula=tempFormula.substring(endPosition+2);
            }
            return doneFormula.append(tempFormula).toString();
        }catch (Exception e){
            // Any failure while slicing, such as a reference with no closing pair after it, is
            // rethrown as KDBizException carrying the full throwable text.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Replaces the first reference of kind str in tempFormula with its translation and keeps the
     * text before it. The caller guarantees that the reference ends at the end of the string.
     */
    private static String getTempFormula(String tempFormula,String str, long modelid, int style) {
        int beginPosition = tempFormula.indexOf(str);
        int endPosition = tempFormula.indexOf("\")", beginPosition);
        String v = tempFormula.substring(beginPosition, endPosition + 2);
        tempFormula = tempFormula.substring(0, beginPosition) + tranSingleFormula(v, modelid, style)
                + tempFormula.substring(endPosition + 2);
        return tempFormula;
    }

    /**
     * Same splicing as tranFormulas, but the display setting dot and the template list are
     * supplied by the caller, so nothing is queried per formula here.
     */
    public static String tranFormulasQuick(String formula,long modelid,int style,DynamicObject dot,DynamicObjectCollection templates){
        if(dot != null && dot.getString("selectdims").equals(" ")){
            return "";
        }
        String tempFormula=""+formula;
        // Two copies are kept. tempFormula loses each reference as it is found, so the next search
        // starts clean. resultFormula receives the translations at shifted positions.
        String resultFormula=""+formula;
        try {
            // Total length of all inserted translations so far. A position p in tempFormula
            // corresponds to p + newVLength in resultFormula, because every earlier reference was
            // removed from one copy and replaced by its translation in the other.
            int newVLength=0;
            while((tempFormula.indexOf("V(")>-1||tempFormula.indexOf("X(")>-1)&&tempFormula.indexOf("\")")>0){
                int beginPosition;
                int endPosition;
                String v;
                String newV;
                if(tempFormula.indexOf("V(")<0){
                    beginPosition=tempFormula.indexOf("X(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates);
                    // Worked trace for V("a")+V("b"), where the first translation is "AA". The
                    // first pass has begin 0 and end 4, so resultFormula becomes AA+V("b") and
                    // newVLength is 2. The second pass finds begin 1 and end 5 in tempFormula
                    // +V("b"). It keeps resultFormula.substring(0,3) and resumes at index 5+2+2=9.
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }else if(tempFormula.indexOf("X(")>=0 && tempFormula.indexOf("V(")>=tempFormula.indexOf("X(")){
                    beginPosition=tempFormula.indexOf("X(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates);
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }else {
                    beginPosition=tempFormula.indexOf("V(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates);
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }
            }
            return resultFormula;
        }catch (Exception e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Same as the five-argument tranFormulasQuick, except that V( references are translated with
     * the type-aware translator. X( references ignore type.
     */
    public static String tranFormulasQuick(String formula,long modelid,int style,DynamicObject dot,DynamicObjectCollection templates,String type){
        if(dot != null && dot.getString("selectdims").equals(" ")){
            return "";
        }
        String tempFormula=""+formula;
        String resultFormula=""+formula;
        try {
            int newVLength=0;
            while((tempFormula.indexOf("V(")>-1||tempFormula.indexOf("X(")>-1)&&tempFormula.indexOf("\")")>0){
                int beginPosition;
                int endPosition;
                String v;
                String newV;
                if(tempFormula.indexOf("V(")<0){
                    beginPosition=tempFormula.indexOf("X(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates);
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }else if(tempFormula.indexOf("X(")>=0 && tempFormula.indexOf("V(")>=tempFormula.indexOf("X(")){
                    beginPosition=tempFormula.indexOf("X(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates);
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }else {
                    beginPosition=tempFormula.indexOf("V(");
                    endPosition = tempFormula.indexOf("\")", beginPosition);
                    v = tempFormula.substring(beginPosition, endPosition + 2);
                    tempFormula = tempFormula.substring(0, beginPosition) + tempFormula.substring(endPosition + 2);
                    // Only this V( branch forwards type; the two X( branches above call the
                    // overload without it.
                    newV=tranSingleFormulaQuick(v, modelid, style,dot,templates,type);
                    resultFormula = resultFormula.substring(0,beginPosition+newVLength) + newV
                            + resultFormula.substring(endPosition + newVLength + 2);
                    newVLength=newVLength+newV.length();
                }
            }
            return resultFormula;
        }catch (Exception e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Parses one reference and rebuilds the text from the parser's encoded string p1. Characters
     * outside A-Z are copied as they are. At each letter position accepted by
     * ExpressionServiceHelper.checkFactorComplete, the next parsed formula from p2 is translated,
     * in order. Any exception yields "".
     */
    private static String tranSingleFormula(String formula,long modelid,int style){
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();
        try{
            final Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            final StringBuilder sb = new StringBuilder();
            // Index into pair.p2. It advances only when a factor is emitted, so the letters
            // accepted in p1 must line up one-to-one with the parsed formulas.
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) < 'A' || pair.p1.charAt(i) > 'Z') {
                    sb.append(pair.p1.charAt(i));
                }
                else if(ExpressionServiceHelper.checkFactorComplete(i,pair.p1)){
                    sb.append(translateChkformla(pair.p2.get(flag).toString(),modelid,style));
                    flag++;
                }
            }
            return sb.toString();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Translates one reference with a caller-supplied setting. An X(" reference is deserialized
     * into a CommonFormulaModel and shown directly: style 2 gives the generated expression, any
     * other style gives its "chinesename" condition. Any other reference is parsed with the shared
     * PARSER and ENCODER.
     */
    private static String tranSingleFormulaQuick(String formula,long modelid,int style,DynamicObject dot,DynamicObjectCollection templates){
        // The X branch runs outside the try, so a deserialization failure reaches the caller's
        // catch instead of becoming "".
        if (isXdmFormula(formula)) {
            String xdmFormula = parseXdmFormula(formula);
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
                    .deSerializedBytes(xdmFormula);
            if (style == 2) {
                return XdmExpressionGenerator.generateFormulaExpressionNotNullMember(xdmFormulaBuilder);
            } else {
                return (String) xdmFormulaBuilder.getCondition("chinesename");
            }
        }
        try{
            final Pair<String, List<IFormula>> pair = PARSER.parse(formula, ENCODER);
            final StringBuilder sb = new StringBuilder();
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) < 'A' || pair.p1.charAt(i) > 'Z') {
                    sb.append(pair.p1.charAt(i));
                }
                else if(ExpressionServiceHelper.checkFactorComplete(i,pair.p1)){
                    sb.append(translateChkformlaQuick(pair.p2.get(flag).toString(),modelid,style,dot,templates));
                    flag++;
                }
            }
            return sb.toString();
        }catch (Exception e){
            return "";
        } finally {
            // Resets the shared encoder even after a parse failure.
            ENCODER.reset();
        }
    }

    /**
     * Type-aware variant of tranSingleFormula. It builds its own parser and encoder, so it never
     * touches the shared pair, and it has no X(" branch.
     */
    private static String tranSingleFormulaQuick(String formula,long modelid,int style,DynamicObject dot,DynamicObjectCollection templates,String type){
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();
        try{
            final Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            final StringBuilder sb = new StringBuilder();
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) < 'A' || pair.p1.charAt(i) > 'Z') {
                    sb.append(pair.p1.charAt(i));
                }
                else if(ExpressionServiceHelper.checkFactorComplete(i,pair.p1)){
                    sb.append(translateChkformlaQuick(pair.p2.get(flag).toString(),modelid,style,dot,templates,type));
                    flag++;
                }
            }
            return sb.toString();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Renders one V(...) reference. The selectdims setting picks which dimension short numbers are
     * kept, and style picks the output form: style 2 gives a reduced V(...) expression, and any
     * other style gives template!dimName!member|... names.
     */
    public static String translateChkformlaQuick(String formula, long modelid, int style,DynamicObject dot,DynamicObjectCollection templates) {
        // Without a stored setting, style 1 shows only account and every other style shows account
        // and changetype; dot is replaced locally, so the caller's reference is not changed.
        if(dot==null){
            dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
            dot.set("selectdims", style == 1 ? "account" : "account;changetype");
        }
        if(dot.getString("selectdims").equals(" ")){
            return "";
        }
        // Lower-cased so the comparison with dimension numbers, also lower-cased, ignores case.
        List<String> selectdims = Arrays.stream(dot.getString("selectdims").split(";")).map(dim -> dim.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        String modelNumber = MemberReader.findModelNumberById(modelid);
        final Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        List<String> selectShort = new ArrayList<>();
        // Turns selected dimension numbers into the short numbers used inside the reference. For
        // example, if short number A maps to account, then A is selected.
        for (Map.Entry<String, String> entry : dimShortNumber2NumberMap.entrySet()) {
            if (selectdims.contains(entry.getValue().toLowerCase(Locale.ENGLISH))) {
                selectShort.add(entry.getKey());
            }
        }
        // Split into an optional template and short.member pairs; see Formula and DimFormula
        // below.
        Formula fm=new Formula(formula);

        for(DimFormula df:fm.getDimFormulas()){
            if(selectShort.contains(df.getShortNum())){
                df.setIsselect(true);
            }
        }

        StringBuilder result=new StringBuilder();

        if(style==2){
            result.append("V(");
            // The template is copied as parsed and keeps its surrounding quotes, because only
            // getTemplateName strips them.
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":fm.getTemplate()+'!');
            for(DimFormula df:fm.getDimFormulas()){
                if(df.isselect)
                {
                    result.append('"');
                    result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
                }
            }
            // Drops the trailing comma after the last selected member, or the '!' or '(' when no
            // member was selected.
            result.deleteCharAt(result.length()-1);
            result.append(')');
        }else{
            // In name form the template number is replaced by its name from templates; an unknown
            // template gives an empty name followed by '!'.
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":getTemplateName(fm.getTemplate(),templates)+'!');
            final Map<String, String> dimNumber2NameMap = MemberReader.getDimNumberMapNameById(modelid);
            String name=null;
            String dimname=null;

            for(DimFormula df:fm.getDimFormulas()){

                if(df.isselect){

                    // In this overload a selected dimension whose short number is unknown, or
                    // whose member cannot be found, always raises a KDBizException with the
                    // localized message instead of being skipped.
                    if (!dimShortNumber2NumberMap.containsKey(df.getShortNum())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("导入的维度%1$s不存在，请检查后重试","ChkFormulaServiceHelper_2", "fi-bcm-business"), df.getShortNum()));
                    }
                    String dimNumber = dimShortNumber2NumberMap.get(df.getShortNum());
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, df.getMemberNum());

                    if(node == IDNumberTreeNode.NotFoundTreeNode){
                        throw new KDBizException(String.format(ResManager.loadKDString("导入的维度%1$s不存在编码为%2$s的成员，请检查后重试","ChkFormulaServiceHelper_1", "fi-bcm-business"), df.getShortNum(), df.getMemberNum()));
                    }

                    name = node.getName();
                    dimname = dimNumber2NameMap.get(dimNumber);
                    result.append(dimname);
                    result.append('!');
                    result.append(name);
                    result.append('|');
                }
            }
            // Removes the trailing '|'. An empty result means nothing was selected and no template
            // was present, so a localized prompt is returned instead.
            if (result.length() > 0) {
                result.deleteCharAt(result.length()-1);
            } else {
                result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business"));
            }
        }

        return result.toString();
    }

    /**
     * Variant driven by type. "name" gives template and dimension names with member names. Any
     * other value gives number-name pairs such as dimNumber-dimName!memberNumber-memberName.
     * Unlike the overload above, it does not check whether a member exists.
     */
    public static String translateChkformlaQuick(String formula, long modelid, int style,DynamicObject dot,DynamicObjectCollection templates,String type) {
        if(dot==null){
            dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
            dot.set("selectdims", style == 1 ? "account" : "account;changetype");
        }
        if(dot.getString("selectdims").equals(" ")){
            return "";
        }
        List<String> selectdims = Arrays.asList(dot.getString("selectdims").split(";"));
        String modelNumber = MemberReader.findModelNumberById(modelid);
        final Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        List<String> selectShort = new ArrayList<>();
        for (Map.Entry<String, String> entry : dimShortNumber2NumberMap.entrySet()) {
            if (selectdims.contains(entry.getValue().toLowerCase(Locale.ENGLISH))) {
                selectShort.add(entry.getKey());
            }
        }
        Formula fm=new Formula(formula);

        for(DimFormula df:fm.getDimFormulas()){
            if(selectShort.contains(df.getShortNum())){
                df.setIsselect(true);
            }
        }

        StringBuilder result=new StringBuilder();

        if(style==2){
            result.append("V(");
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":fm.getTemplate()+'!');
            for(DimFormula df:fm.getDimFormulas()){
                if(df.isselect)
                {
                    result.append('"');
                    result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
                }
            }
            result.deleteCharAt(result.length()-1);
            result.append(')');
        }else{
            String modelNum=MemberReader.findModelNumberById(modelid);
            Map<String, String> dimShortNum2NumMap=MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            Map<String, String> dimNumber2NameMap = MemberReader.getDimNumberMapNameById(modelid);
            if("name".equals(type)){
                result.append(StringUtils.isEmpty(fm.getTemplate())?"":getTemplateName(fm.getTemplate(),templates)+'!');
                for(DimFormula df:fm.getDimFormulas()){

                    if(df.isselect){
                        String dimNum= dimShortNum2NumMap.get(df.getShortNum());
                        // The member node is used without comparing it to NotFoundTreeNode, so a
                        // missing member contributes whatever name and number that node reports.
                        IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNum,dimNum,df.getMemberNum());
                        String name= memberNode.getName();
                        String dimname = dimNumber2NameMap.get(dimNum);
                        result.append(dimname);
                        result.append('!');
                        result.append(name);
                        result.append('|');
                    }
                }
            }else{
                // Prefixes the template with its number, for example T01-name!, using the
                // quote-stripped lookup for the name part.
                result.append(StringUtils.isEmpty(fm.getTemplate())?"":fm.getTemplate()+"-"+getTemplateName(fm.getTemplate(),templates)+  '!');

                for(DimFormula df:fm.getDimFormulas()){
                    if(df.isselect){
                        String dimNum= dimShortNum2NumMap.get(df.getShortNum());
                        IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNum,dimNum,df.getMemberNum());
                        String name= memberNode.getName();
                        String number= memberNode.getNumber();
                        String dimname = dimNumber2NameMap.get(dimNum);
                        result.append(dimNum).append("-").append(dimname);
                        result.append('!');
                        result.append(number).append("-").append(name);
                        result.append('|');
                    }
                }
            }

            if (result.length() > 0) {
                result.deleteCharAt(result.length()-1);
            } else {
                result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business"));
            }
        }

        return result.toString();
    }

    /**
     * Convenience overload with no dimension callback and no member check, so dimensions or
     * members that cannot be found are left out of the output.
     */
    public static String translateChkformla(String formula, long modelid, int style) {
        return translateChkformla(formula, modelid, style, dimNumber -> {}, false);
    }

    /**
     * Only a formula that starts with X(" counts as a full X reference; hasXdmFormula accepts one
     * anywhere in the text.
     */
    public static boolean isXdmFormula(String formula) {
        return formula.startsWith("X(\"");
    }

    public static boolean hasXdmFormula(String formula) {
        return formula.contains("X(\"");
    }

    public static String translateChkformla(String formula, long modelid, int style, Consumer<String> checkDim, boolean throwExIfNoMember) {
        return translateChkformla(formula, modelid, style, checkDim, null, throwExIfNoMember);
    }


    /**
     * Main single-reference translator. An X reference returns its deserialized "chinesename" at
     * once. For a V reference, the display setting is read per model and style, every short number
     * is reported to checkDim, and the result is built. func can veto individual dimensions, and
     * throwExIfNoMember decides between failing and silently skipping unknown dimensions or
     * members.
     */
    public static String translateChkformla(String formula, long modelid, int style, Consumer<String> checkDim, BiFunction<String, String, Boolean> func, boolean throwExIfNoMember) {
        if (isXdmFormula(formula)) {
            return (String) ((CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(parseXdmFormula(formula))).getCondition("chinesename");
        }
        QFilter qFilter=new QFilter("model", "=", modelid);
        QFilter qFilter2=new QFilter("type", "=", style);
        // Looked up through ThreadCache under the key modelid_style, so repeated translations for
        // the same model and style can reuse the queried setting.
        DynamicObject dot=ThreadCache.get(modelid+"_"+style, ()->
                QueryServiceHelper.queryOne("bcm_chkdisplaysetting", "selectdims", new QFilter[]{qFilter,qFilter2})
        );

        if(dot==null){
            dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
            // The default includes changetype only for styles other than 1 and only when the model
            // has a changetype dimension; otherwise it is account alone.
            dot.set("selectdims", style != 1 && MemberReader.isExistChangeTypeDimension(modelid) ? "account;changetype" : "account");
        }
        if(dot.getString("selectdims").equals(" ")){
            return "";
        }
        List<String> selectdims = Arrays.stream(dot.getString("selectdims").split(";")).map(dim -> dim.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        List<String> selectShort=new ArrayList<>();

        String modelNum=MemberReader.findModelNumberById(modelid);
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // 设计时选择了那些维度.
        dimensionShortNumber2NumberMap.forEach((shortNumber, number) -> {
            if(selectdims.contains(number.toLowerCase(Locale.ENGLISH))){
                selectShort.add(shortNumber);
            }
        });
        Formula fm=new Formula(formula);

        for(DimFormula df:fm.getDimFormulas()){
            // Called for every dimension in the reference, selected or not, before selection is
            // decided, so a consumer can validate or collect all short numbers.
            checkDim.accept(df.getShortNum());
            if(selectShort.contains(df.getShortNum())){
                df.setIsselect(true);
            }
        }

        StringBuilder result=new StringBuilder();


        if(style==2){
            result.append("V(");
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":fm.getTemplate()+'!');
            for(DimFormula df:fm.getDimFormulas()){
                if(df.isselect)
                {
                    result.append('"');
                    result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
                }
            }
            result.deleteCharAt(result.length()-1);
            result.append(')');
        }else{

            // Only fixed and dynamic templates with status 1 are loaded. Sorting by versionnumber
            // descending means that getTemplateName, which takes the first match, returns the name
            // of the highest version.
            QFilter tempFilter = new QFilter("templatetype", "in", Arrays.asList(new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())})).and(new QFilter("status", "=", "1"));
            DynamicObjectCollection dycol = ThreadCache.get("alltemplates" + modelNum, ()->
                    QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{qFilter,tempFilter}, "versionnumber desc"));
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":getTemplateName(fm.getTemplate(),dycol)+'!');
            for (DimFormula df : fm.getDimFormulas()) {
                // A func that returns true for a short number and member drops that dimension
                // completely: it gets no existence check and no output.
                if(func != null && func.apply(df.getShortNum(), df.getMemberNum()))  {
                    continue;
                }
                // An unknown short number gives a null dimNumber, which leaves mem null and, with
                // throwExIfNoMember, raises the dimension-not-found error.
                String dimNumber = dimensionShortNumber2NumberMap.get(df.getShortNum());
                DynamicObject mem = null;
                if (org.apache.commons.lang.StringUtils.isNotEmpty(dimNumber)) {
                    Long dimId = MemberReader.getDimensionIdByNum(modelid, dimNumber);
                    if (dimId != null) {
                        mem = MemberReader.getDimensionDynById(dimId);
                    }
                }
                // These existence checks run for every dimension not vetoed by func, not only the
                // selected ones, so an import fails on any bad dimension in the reference.
                if (mem == null && throwExIfNoMember) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入的维度%1$s不存在，请检查后重试", "ChkFormulaServiceHelper_2", "fi-bcm-business"), df.getShortNum()));
                }
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, dimNumber, df.getMemberNum());
                if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode && throwExIfNoMember) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入的维度%1$s不存在编码为%2$s的成员，请检查后重试", "ChkFormulaServiceHelper_1", "fi-bcm-business"), df.getShortNum(), df.getMemberNum()));
                }
                // Output needs three things: the dimension is selected, its dimension record
                // exists, and its member exists. When throwExIfNoMember is false, a failing
                // dimension is left out quietly.
                if (df.isselect && mem != null && memberByNumber != IDNumberTreeNode.NotFoundTreeNode) {
                    // The dimension name comes from the dimension record's "name" field rather
                    // than from a number-to-name map.
                    result.append(mem.getString("name"));
                    result.append('!');
                    result.append(memberByNumber.getName());
                    result.append('|');
                }
            }

            if (result.length() > 0) {
                result.deleteCharAt(result.length()-1);
            } else {
                result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business"));
            }
        }

        return result.toString();
    }

    /**
     * Overload whose selected dimensions come from the semicolon-separated dims argument instead
     * of a stored setting. Entries match lower-cased dimension numbers from bcm_dimension, so they
     * must be lower case.
     */
    public static String translateChkformla(String formula, long modelid, int style,String dims) {
        QFilter qFilter=new QFilter("model", "=", modelid);
        String[] dim=dims.split(";");
        List<String> selectdims = Arrays.asList(dim);
        List<String> selectShort=new ArrayList<>();
        DynamicObjectCollection col=QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{qFilter});
        for (DynamicObject dy : col) {
            if(selectdims.contains(dy.getString("number").toLowerCase(Locale.ENGLISH))){
                selectShort.add(dy.getString("shortnumber"));
            }
        }
        Formula fm=new Formula(formula);

        for(DimFormula df:fm.getDimFormulas()){
            if(selectShort.contains(df.getShortNum())){
                df.setIsselect(true);
            }
        }

        StringBuilder result=new StringBuilder();

        if(style==2){
            result.append("V(");
            result.append(StringUtils.isEmpty(fm.getTemplate())?"":fm.getTemplate()+'!');
            for(DimFormula df:fm.getDimFormulas()){
                if(df.isselect)
                {
                    result.append('"');
                    result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
                }
            }
            result.deleteCharAt(result.length()-1);
            result.append(')');
        }else{
            // All templates of the model are queried here, with no type, status or version filter,
            // so with duplicate numbers the first row returned wins.
            DynamicObjectCollection dycol=QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{qFilter});

            result.append(StringUtils.isEmpty(fm.getTemplate())?"":getTemplateName(fm.getTemplate(),dycol)+'!');
            for(DimFormula df:fm.getDimFormulas()){
                if(df.isselect)
                {
                    // Name output lists member names only, for example Cash|Beijing, without
                    // dimension names. The member entity is found from the short number.
                    String entityName=DimensionServiceHelper.getDimMembEntityNumByShortNum(df.getShortNum());
                    result.append(DimensionServiceHelper.queryDimensionMemberByNumber(entityName,modelid,df.getMemberNum()).getString("name"));
                    result.append('|');
                }
            }
            if (result.length() > 0) {
                result.deleteCharAt(result.length()-1);
            } else {
                result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business"));
            }
        }

        return result.toString();
    }

    /**
     * Quotes are stripped first, so both "T01" and T01 match number T01. The first match in col is
     * returned, or "" when there is none.
     */
    public static String getTemplateName(String name,DynamicObjectCollection col){

        name=name.replaceAll(String.valueOf('"'),"");

        for (DynamicObject dot : col) {
            if(dot.getString("number").equals(name)){
                return dot.getString("name");
            }
        }
        return "";
    }

    /**
     * Builds the member selector dim['number']; a null number gives the placeholder dim['null'],
     * which formatXdmExpression searches for.
     */
    public static String formatDim(String dim, String dimNumber) {
        return String.format("%s['%s']", dim, dimNumber);
    }

    /**
     * 解析扩展公式，返回最终公式样式
     */
    public static String formatXdmExpression(String extendsFormula) {
        // Payload between the first X(" and the next quote; the process and audit-trail numbers
        // are matched against the whole original text, not the payload.
        String xdmFormula = parseXdmFormula(extendsFormula);
        String processNum = null;
        String atNum = null;
        Matcher matcher = ParamConstant.PATTERN_BP.matcher(extendsFormula);
        Matcher matcher1 = ParamConstant.PATTERN_AT.matcher(extendsFormula);
        if (matcher.find()) {
            // Takes the part after the first '.' in the match and removes quotes, so a "XX.abc"
            // style match yields abc; a match without '.' would throw.
            processNum = matcher.group().split("\\.")[1].replace("\"", "");
        }
        if (matcher1.find()) {
            atNum = matcher1.group().split("\\.")[1].replace("\"", "");
        }
        CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
                .deSerializedBytes(xdmFormula);
        String expression = (String) xdmFormulaBuilder.getCondition("extendsFormula");
        // For each context dimension, a process or audit-trail placeholder is first filled with
        // the number found above. Then any placeholder that is still left is removed. A number
        // that was not found leaves D['null'], which the removal step deletes.
        for (DimTypesEnum dimTypesEnum : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            if (dimTypesEnum == DimTypesEnum.PROCESS) {
                if (expression.contains(formatDim(dimTypesEnum.getNumber(), null))) {
                    expression = expression.replace(formatDim(dimTypesEnum.getNumber(), null),
                            formatDim(dimTypesEnum.getNumber(), processNum));
                }
            }
            if (dimTypesEnum == DimTypesEnum.AUDITTRIAL) {
                if (expression.contains(formatDim(dimTypesEnum.getNumber(), null))) {
                    expression = expression.replace(formatDim(dimTypesEnum.getNumber(), null),
                            formatDim(dimTypesEnum.getNumber(), atNum));
                }
            }
            // 移除无效维度成员条件。
            expression = expression
                    .replace(formatDim(dimTypesEnum.getNumber(), null), "")
                    .replace(",,", ",").replace("(,", "(").replace(",)", ")");
        }
        return expression;
    }

    /**
     * Rejects a formula in which a V reference inside ROUND or ABS points to a member whose data
     * type is not numeric. It returns early when the pool holds no V formulas at all.
     */
    public static void checkSpecialFunctionIsNumber(FormulaPoolManager poolMng, long modelId) {
        // 特殊函数（ROUND/ABS）的V取数函数指定的数据只能是：默认类型、数值、货币、比例
        Map<String, String> dimShortNumbers = new HashMap<String, String>();
        // Fills dimShortNumbers as a side effect; the returned list order sets which dimension is
        // checked first in checkVFunctionIsNumberType.
        List<String> dims = getNeedCheckDims(modelId, dimShortNumbers);
        Map<String, Integer> dataTypes = getVllDataType(modelId, dims);
        List<IFormula> vFormulaList = poolMng.pull("V");
        if (vFormulaList == null) {
            return;
        }

        checkFunctionDataType("ROUND", poolMng, dimShortNumbers, dims, dataTypes, vFormulaList);
        checkFunctionDataType("ABS", poolMng, dimShortNumbers, dims, dataTypes, vFormulaList);
    }

    /**
     * A V formula belongs to a function call when its text occurs inside the call's text with
     * spaces removed. The first such non-numeric V raises KDBizException with the function name in
     * lower case.
     */
    private static void checkFunctionDataType(String funName, FormulaPoolManager poolMng, Map<String, String> dimShortNumbers, List<String> dims, Map<String, Integer> dataTypes, List<IFormula> vFormulaList) {
        if (poolMng.pull(funName) != null) {
            for (IFormula formula : poolMng.pull(funName)) {
                String tempFormula = formula.toString().replace(" ", "");
                if (vFormulaList.stream().anyMatch(iFormula -> tempFormula.contains(iFormula.toString())
                        && !checkVFunctionIsNumberType(iFormula, dataTypes, dims, dimShortNumbers))){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s函数里的数据类型只能是：默认类型、数值、货币、比例。请检查公式", "ChkCheckServiceHelper_16",
                            "fi-bcm-business", new Object[] {}), funName.toLowerCase(Locale.ENGLISH)));
                }
            }
        }
    }

    /**
     * Flattens each dimension's member data types into their integer codes.
     * checkVFunctionIsNumberType expects keys of the form dim_member, and dim_member_item for the
     * item type of an enumeration member.
     */
    private static Map<String, Integer> getVllDataType(long modelId, List<String> dims) {
        Map<String, Integer> dataTypes = new HashMap<>();
        for (String dim : dims) {
            Map<String, DataTypeEnum> memberDataType = MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
            memberDataType.forEach((k,v) -> {
                dataTypes.put(k, v.getCode());
            });
        }
        return dataTypes;
    }

    /**
     * Starts from the dimensions that DataTypeEnum returns with their preset short numbers. Then
     * it appends every non-system dimension whose model or membermodel is modelId, adding to the
     * returned list itself.
     */
    private static List<String> getNeedCheckDims(long modelId, Map<String, String> dimShortNumbers) {
        List<String> dims = DataTypeEnum.getDataTypePerSetDims(modelId);
        for (String dim : dims) {
            dimShortNumbers.put(dim, DimTypesEnum.getShortNumberByNumber(dim));
        }
        DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_dimension", "number,shortnumber", new QFilter[] {
                new QFilter("model,membermodel", "=", modelId),
                new QFilter("issysdimension", "=", "0")
        }, null);
        if (ds != null) {
            while (ds.hasNext()) {
                Row dataRow = ds.next();
                dims.add(dataRow.getString("number"));
                dimShortNumbers.put(dataRow.getString("number"), dataRow.getString("shortnumber"));
            }
        }
        return dims;
    }

    /**
     * Finds the data type of the first dimension, in dims order, that has a matching parameter in
     * vf. Within a dimension only the first parameter whose short number matches, ignoring case,
     * is examined. A parameter is read as shortNumber.member, split at the first '.'.
     */
    private static boolean checkVFunctionIsNumberType(IFormula vf, Map<String, Integer> dataTypes, List<String> dims, Map<String, String> dimShortNumbers) {
        boolean isNumberType = false;
        int dataType = 0;
        for (String dim : dims) {
            // Once a type has been found the remaining dimensions are skipped; a zero code,
            // meaning nothing found yet, keeps the search going.
            if (dataType > 0) {
                break;
            }
            String dimShortNumber = dimShortNumbers.get(dim);
            for (int k = 0; k < vf.getParamList().size(); k++) {
                ParamItem pi = vf.getParamList().get(k);
                String sn = pi.toString().split("\\.")[0];
                String sm = pi.toString().split("\\.")[1];
                if (sn.equalsIgnoreCase(dimShortNumber)) {
                    String key = dim + "_" + sm;
                    if (dataTypes.get(key) != null) {
                        dataType = dataTypes.get(key);
                        // An enumeration member is judged by its item type when one is stored;
                        // otherwise the enumeration code itself is kept.
                        if (dataType == DataTypeEnum.ENUMTP.getCode() && dataTypes.get(key + "_item") != null) {
                            dataType = dataTypes.get(key + "_item");
                        }
                    }
                    break;
                }
            }
        }
        // Codes below 3 and code 5 pass. Code 0, which is left when no parameter matched any
        // dimension or no type was stored, also passes.
        if (dataType < 3 || dataType == 5) {
            isNumberType = true;
        }
        return isNumberType;
    }

    /**
     * True when the pool holds at least one IF, AND or OR formula.
     */
    public static boolean includeExcelFormula(FormulaPoolManager poolMng) {
        boolean isExcel = false;
        if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
            isExcel = true;
        }

        return isExcel;
    }

    /**
     * Cached per formula text with a "|getVList" suffix, so the V and X lists for the same formula
     * do not overwrite each other.
     */
    public static List<String> getVList(String formula) {
        return GlobalCacheServiceHelper.getOrLoadChkCheckCache(String.format("%s|getVList", formula),
                () -> getFormulaStringList(formula, VFormula.getVName()));
    }

    public static List<String> getXList(String formula) {
        return GlobalCacheServiceHelper.getOrLoadChkCheckCache(String.format("%s|getXList", formula),
                () -> getFormulaStringList(formula, "X"));
    }

    /**
     * Returns the parsed formulas whose name equals formulaName exactly. A parse failure is logged
     * and gives an empty list, so an empty result can mean either no match or a bad formula.
     */
    public static List<IFormula> getIFormulaList(String fullformula, String formulaName) {
        Pair<String, List<IFormula>> pair;
        try {
            pair = PARSER.parse(fullformula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula error! formula[%s]",fullformula),e);
            return new ArrayList<>();
        } finally {
            ENCODER.reset();
        }
        return pair.p2.stream().filter(f -> formulaName.equals(f.getName())).collect(Collectors.toList());
    }

    /**
     * String form of the list above; empty or null input returns an empty list without parsing.
     */
    public static List<String> getFormulaStringList(String fullformula, String formulaName) {
        if (StringUtils.isEmpty(fullformula)) {
            return new ArrayList<>();
        }
        Pair<String, List<IFormula>> pair;
        try {
            pair = PARSER.parse(fullformula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula error! formula[%s]",fullformula),e);
            return new ArrayList<>();
        } finally {
            ENCODER.reset();
        }
        return pair.p2.stream().filter(f -> formulaName.equals(f.getName())).map(IFormula::toString).collect(Collectors.toList());
    }

    /**
     * Groups the parsed formulas whose name is in formulaNames by that name. Names with no match
     * are absent from the map rather than mapped to empty lists.
     */
    public static Map<String, List<IFormula>> getFormulaStringList(String fullformula, List<String> formulaNames) {
        if (StringUtils.isEmpty(fullformula)) {
            return new HashMap<>();
        }
        Pair<String, List<IFormula>> pair;
        try {
            pair = PARSER.parse(fullformula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula error! formula[%s]",fullformula),e);
            return new HashMap<>();
        } finally {
            ENCODER.reset();
        }
        return pair.p2.stream().filter(f -> formulaNames.contains(f.getName())).collect(Collectors.groupingBy(IFormula::getName));
    }

    public static boolean isJudgeFormula(String formula) {
        // True when the formula contains any IF, AND or OR call; the answer is cached per formula
        // text, including a false one.
        return GlobalCacheServiceHelper.getOrLoadChkCheckCache("isJudgeFormula" + formula, () -> {
            Map<String, List<IFormula>> formulaStringList = getFormulaStringList(formula,
                    Arrays.asList("IF", "AND", "OR"));
            return MapUtils.isNotEmpty(formulaStringList);
        });
    }

    static class Formula{
        private List<DimFormula> formulas=new ArrayList<>(10);
        private String template="";

        public Formula(String formula){
            // Removes the leading two characters and the final one, such as V( and ), so the input
            // must be at least three characters long and wrapped that way.
            formula=formula.substring(2,formula.length()-1);
            List<String> dims=new ArrayList<>();
            // Splits on every comma, so a comma inside a quoted member number would break that
            // member in two.
            String[] temp=formula.split( ",");
            boolean hasTemplate=false;
            if(temp[0].contains("@TMP")){
                // replaceAll takes a regex, so the '.' after @TMP matches any character. The
                // quotes stay, giving "T01" from "@TMP.T01".
                template=temp[0].replaceAll("@TMP.","");
                hasTemplate=true;
            }
            Collections.addAll(dims,temp);
            if(hasTemplate){
                dims.remove(0);
            }

            for(String s:dims){
                formulas.add(new DimFormula(s.replaceAll(String.valueOf('"'),"")));
            }
        }

        public List<DimFormula> getDimFormulas(){
            return formulas;
        }

        public String getTemplate(){
            return template;
        }

    }

    /**
     * One shortNumber.member pair with its display flag, which starts false and is set by the
     * translators once the short number is found among the selected dimensions.
     */
    static class DimFormula{
        private String shortNum;
        private String memberNum;
        private boolean isselect;

        public DimFormula(String dimformula){
            // Splits at the first '.', so member numbers may contain dots, but an argument without
            // any dot throws StringIndexOutOfBoundsException.
            int pointIndex=dimformula.indexOf('.');
            shortNum=dimformula.substring(0,pointIndex);
            memberNum=dimformula.substring(pointIndex+1,dimformula.length());
            isselect=false;

        }

        public String  getShortNum(){
            return shortNum;
        }

        public String getMemberNum(){
            return memberNum;
        }

        public boolean isIsselect() {
            return isselect;
        }

        public void setIsselect(boolean isselect) {
            this.isselect = isselect;
        }
    }

    /**
     * Returns the text between the first X(" and the next quote, or the input unchanged when there
     * is no X(". For example X("abc")+1 gives abc: start 0, subStart 3, end 6.
     */
    public static String parseXdmFormula(String extendsFormula) {
        if (!hasXdmFormula(extendsFormula)) {
            return extendsFormula;
        }
        int start = extendsFormula.indexOf("X(\"");
        int subStart = start + "X(\"".length();
        int end = extendsFormula.indexOf("\"", subStart);
        return extendsFormula.substring(subStart, end);
    }

    /**
     * Deserializes the X payload; for a formula without X(" the whole text is deserialized.
     */
    public static CommonFormulaModel parseXdmFormulaModel(String extendsFormula) {
        String formula = parseXdmFormula(extendsFormula);
        return (CommonFormulaModel) ObjectSerialUtil
                .deSerializedBytes(formula);
    }

    /**
     * Reads the serialized model from the first parameter of an X formula: style 2 returns its
     * "extendsFormula" condition, any other style returns its "chinesename" condition.
     */
    public static String getXdmFormula(IFormula f, int style) {
        CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
                .deSerializedBytes(f.getParamList().get(0).toString());
        if (style == 2) {
            return (String) xdmFormulaBuilder.getCondition("extendsFormula");
        } else {
            return (String) xdmFormulaBuilder.getCondition("chinesename");
        }
    }

    /**
     * On a parse failure it logs and returns a pair whose p1 and p2 are both null, so callers must
     * check them before use.
     */
    public static Pair<String,List<IFormula>> parseFormula(String formula){
        Pair<String,List<IFormula>> pair = Pair.onePair(null,null);
        try{
            pair = PARSER.parse(formula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula[%s] error!",formula), e);
            return pair;
        } finally {
            ENCODER.reset();
        }
        return pair;
    }

    /**
     * Removes only ordinary spaces; tabs and other whitespace remain.
     */
    public static String replaceSpace(String formula){
        return formula.replace(" ","");
    }

}
