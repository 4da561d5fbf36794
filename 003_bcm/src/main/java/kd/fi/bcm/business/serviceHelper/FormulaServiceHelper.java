/*
 * Turns parsed formula expressions into display text and back again. analyFullFormula parses an
 * expression with ExpressParser and walks the encoded string, in which each complete uppercase
 * letter stands for the next parsed factor. It writes each factor as {"sign","name"} and, given a
 * page cache, stores sign → formula text and sign+"name" → display name both there and in the
 * application cache "invchangeformulacache". transFormula(String, IPageCache) and rebuildFormula
 * read those same keys back to restore formula text or refresh names, so they depend on
 * analyFullFormula having filled the cache for that page. The Long-model transFormula and
 * transToChinese give plain translated text for conversion formulas, using the exchange-rate names
 * from getExchangeInfoMap, and the pack methods wrap text into JSON objects keyed by "operate".
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;

public class FormulaServiceHelper {

    private final static String FORMULA = "formula";
    private final static String EXCHANGE = "exchange";
    private final static String PRE_EXCHANGE = "preexchange";
    private final static String EXCHANGE_INFO = "exchangeInfo";
    private final static String CVT_FACTOR = "cvtfactor";
    /**
     * Formula group names that analyCvtFullFormula rewrites into tokens; groups with other names,
     * such as Getinvper, Getinvact or Desp, are left as raw text there.
     */
    private final static HashSet<String> TRANS_FORMULA = Sets.newHashSet(FormulaEnum.Inv.name(), FormulaEnum.Esp.name(), FormulaEnum.Gev.name(), FormulaEnum.Lyv.name(), FormulaEnum.Dvb.name(), FormulaEnum.Pn.name(), FormulaEnum.Mf.name(), FormulaEnum.Bn.name(), "V", "CVT");

    /**
     * Restores formula text from tokens. The input is split on both '{' and '}', and any segment
     * containing one of the sign prefixes below is treated as a quoted key: its first and last
     * characters (the quotes) are dropped before the cache lookup. For "{\"formula_fx_ab12c\"}+1"
     * the pieces are "\"formula_fx_ab12c\"" and "+1". The first gives the cached formula text and
     * the cached name, and the second is copied to both. Keys must appear as {"key"} with nothing
     * else inside the braces. Matching is by substring, so any segment containing "bn" also counts
     * as a key. The result is the text and the names joined by "@@@".
     */
    public static String transFormula(String formula, IPageCache pageCache) {
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            strLs.addAll(Arrays.asList(rightStrs));
        }

        Set<String> formulaSet = new HashSet<>();
        formulaSet.add("formula_fx_");
        formulaSet.add("invformulacb");
        formulaSet.add("gevformulacb");
        formulaSet.add("espformulacb");
        formulaSet.add("bn");
        formulaSet.add("lyvformulacb");
        formulaSet.add("dvbformulacb");
        formulaSet.add("mfformulacb");
        formulaSet.add("pnformulacb");
        formulaSet.add("getinvperformulacb");
        formulaSet.add("getinvactformulacb");
        formulaSet.add("despformulacb");

        StringBuilder text = new StringBuilder();
        StringBuilder name = new StringBuilder();
        for (String str : strLs) {
            boolean flag = formulaSet.stream().anyMatch(str::contains);
            if (flag) {
                String s = str.subSequence(1, str.length() - 1).toString();
                text.append(pageCache.get(s));
                name.append(pageCache.get(s + "name"));
            } else {
                text.append(str);
                name.append(str);
            }
        }
        return text.append("@@@").append(name).toString();

    }

    // 重新构建公式，名称从缓存中重新取值
    public static String rebuildFormula(String formula, IPageCache pageCache) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            // Expects each brace group to hold only a quoted key, as in {"k"}, and outputs
            // {"k","name"}. The character right after the key's closing quote is copied as the
            // closing brace.
            if (c == '{') {
                // 拼装{"invformulacb1","持有某公司股权"}
                str.append(c);
                i++;
                // 双引号，直接拷贝
                str.append(formula.charAt(i));
                i++;
                // 截取key
                StringBuilder keystr = new StringBuilder();
                // Reads the key up to the next double quote; that quote is copied into the output
                // and ends the scan.
                while (i < formula.length()) {
                    c = formula.charAt(i);
                    str.append(c);
                    if (c == '"') {
                        // 认为key中没有双引号
                        break;
                    }
                    keystr.append(c);
                    i++;
                }
                // 重新放值
                String key = keystr.toString();
                // The name is fetched only when the key itself is cached; otherwise an empty name
                // is written, giving {"k",""}.
                String text = "";
                if (pageCache.get(key) != null) {
                    text = pageCache.get(key + "name");
                }
                str.append(",\"");
                str.append(text);
                str.append('"');

                // 剩余右大括号拷贝进入
                i++;
                str.append(formula.charAt(i));
            } else {
                str.append(c);
            }
        }

        return str.toString();
    }

    /**
     * Passes no custom mapper, so Gev, Lyv, Dvb and Pn show their raw parameter text.
     */
    public static String analyFullFormula(String formulaExpress, IPageCache pageCache, long modelId) {
        return analyFullFormula(formulaExpress, pageCache, modelId, null);
    }

    /**
     * 指标公式转换，转英文
     */
    public static String getEnglishName(String formulaExpress) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder str = new StringBuilder();
        String result = "";
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formulaExpress, coder);
            // Maps each factor's UUID to its English form and to its original text. A CVT factor
            // shows the part after '@' in its first parameter; every other factor shows its own
            // toString.
            int size = pair.p2.size();
            Map<String, String> uuid2en = new HashMap<>(size);
            Map<String, String> uuid2origin = new HashMap<>(size);
            // 变量对应英文
            for (int i = 0; i < size; i++) {
                IFormula formula = pair.p2.get(i);
                String englishName = formula.toString();
                if ("CVT".equals(formula.getName())) {
                    String[] number = formula.getParamList().get(0).toString().split("@");
                    englishName = number[1];
                }
                uuid2origin.put(formula.getUUID(), formula.toString());
                uuid2en.put(formula.getUUID(), englishName);
            }

            // Each complete uppercase letter is looked up by that letter itself, so this relies on
            // a factor's UUID being its placeholder letter. A used entry is removed so the loop
            // below does not substitute it again. Uppercase letters that checkFactorComplete
            // rejects are not copied.
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        String key = String.valueOf(pair.p1.charAt(i));
                        str.append(uuid2en.get(key));
                        uuid2en.remove(key);
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    str.append(oper);
                }
            }
            result = str.toString();
            // Entries not used during the walk are applied by replacing their original text inside
            // the result with their English form.
            for (Map.Entry<String, String> data : uuid2en.entrySet()) {
                result = result.replace(uuid2origin.get(data.getKey()), data.getValue());
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return result;
    }


    public static String analyCvtFullFormula(String formulaExpress, IPageCache pageCache, long modelId) {
        // Takes formula groups keyed by formula name; only groups named in TRANS_FORMULA are
        // rewritten.
        Iterator<Map.Entry<String, List<IFormula>>> iterator = ChkCheckServiceHelper.getPoolMng(formulaExpress).iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<IFormula>> data = iterator.next();
            if (TRANS_FORMULA.contains(data.getKey())){
                for (IFormula s : data.getValue()) {
                    // Replaces the first literal occurrence of each formula's text with its
                    // {"sign","name"} rendering; with a non-null pageCache, each rendering also
                    // fills the caches. Pattern.LITERAL keeps characters such as '(' or '.' in the
                    // formula text from being read as regex syntax.
                    formulaExpress = Pattern.compile(s.toString(), Pattern.LITERAL).matcher(formulaExpress)
                            .replaceFirst(analyFullFormula(s.toString(), pageCache, modelId, null));
                }
            }
        }
        return formulaExpress;
    }

    /**
     * 返回值形如 :{"cvtformulacbu7rtx","调整后期末"}+{"cvtformulacbk3m9a","调整前期末"}
     */
    public static String analyFullFormula(String formulaExpress, IPageCache pageCache, long modelId, Function custom) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder str = new StringBuilder();
        Map<String, String> cache = Maps.newHashMap();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formulaExpress, coder);
            // flag indexes the parsed factors in order and advances once per complete placeholder
            // letter, so the n-th complete letter maps to the n-th factor.
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        IFormula formula = pair.p2.get(flag);
                        str.append("{\"");
                        StringBuilder chinaName = new StringBuilder();
                        // sign stays empty when a name matches no branch, which yields {"",""} and
                        // caches under the keys "" and "name".
                        String sign = "";
                        if (FormulaEnum.Inv.name().equalsIgnoreCase(formula.getName())) {
                            // getComboSign adds five random lowercase alphanumerics, so
                            // "invformulacb" becomes something like "invformulacbk3m9a" and
                            // repeated factors of one kind get distinct cache keys.
                            sign = getComboSign("invformulacb");
                            str.append(sign);
                            // Inv takes parameter 1 as the account number and parameter 2 as the
                            // change-type number. Its name reads "account|changetype", with a side
                            // left empty when that member is not found in this model.
                            String aNumber = formula.getParamList().get(1).toString();
                            String ctNumber = formula.getParamList().get(2).toString();
                            DynamicObject a = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, aNumber);
                            DynamicObject ct = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelId, ctNumber);
                            chinaName.append(a == null ? "" : a.getString("name"));
                            chinaName.append('|').append(ct == null ? "" : ct.getString("name"));
                        } else if (FormulaEnum.Esp.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("espformulacb");
                            str.append(sign);
                            // Esp shows the holder-type name for parameter 1.
                            String numberType = formula.getParamList().get(1).toString();
                            chinaName.append(HolderTypeEnum.getNameByNumber(numberType));
                        } else if (FormulaEnum.Gev.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("gevformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Gev.getText());
                            chinaName.append("(");
                            // When custom is given, it maps each parameter's text before display;
                            // Gev, Lyv, Dvb and Pn use it, but Mf does not.
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Lyv.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("lyvformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Lyv.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Dvb.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("dvbformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Dvb.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(",");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(1).toString() : custom.apply(formula.getParamList().get(1).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Pn.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("pnformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Pn.getText());
                            chinaName.append("(");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(0).toString() : custom.apply(formula.getParamList().get(0).toString()));
                            chinaName.append(",");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(1).toString() : custom.apply(formula.getParamList().get(1).toString()));
                            // Pn renders as its text followed by (p0,p1—p2,p3).
                            chinaName.append("—");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(2).toString() : custom.apply(formula.getParamList().get(2).toString()));
                            chinaName.append(",");
                            chinaName.append(Objects.isNull(custom) ? formula.getParamList().get(3).toString() : custom.apply(formula.getParamList().get(3).toString()));
                            chinaName.append(")");
                        } else if (FormulaEnum.Mf.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("mfformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Mf.getText());
                            chinaName.append("(");
                            chinaName.append(formula.getParamList().get(0).toString());
                            chinaName.append(")");
                        } else if (FormulaEnum.Bn.name().equalsIgnoreCase(formula.getName())) {
                            // Bn uses the fixed sign "bn" with no random part, so several Bn
                            // factors in one expression share one cache key and the last one
                            // stored wins.
                            sign = "bn";
                            str.append(sign);
                            chinaName.append(FormulaEnum.Bn.getText());
                        } else if (FormulaEnum.Getinvper.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("getinvperformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Getinvper.getText());
                        } else if (FormulaEnum.Getinvact.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("getinvactformulacb");
                            str.append(sign);
                            chinaName.append(FormulaEnum.Getinvact.getText());
                        } else if (FormulaEnum.Desp.name().equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("despformulacb");
                            str.append(sign);
                            // Desp shows the fetch-type description for parameter 1.
                            String numberType = formula.getParamList().get(1).toString();
                            chinaName.append(InvFetchType.getDescByName(numberType));
                        } else if ("V".equalsIgnoreCase(formula.getName())) {
                            sign = getComboSign("formula_fx_");
                            str.append(sign);
                            // V scans every parameter: "A.xxx" adds the account member name,
                            // "CT.xxx" adds "|" and the change-type name, and any other parameter
                            // is ignored.
                            for (ParamItem paramItem : formula.getParamList()) {
                                String s = paramItem.toString();
                                if (s.startsWith("A.")) {
                                    String aNumber = s.substring(2);
                                    DynamicObject a = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, aNumber);
                                    chinaName.append(a == null ? "" : a.getString("name"));
                                } else if (s.startsWith("CT.")) {
                                    String ctNumber = s.substring(3);
                                    DynamicObject ct = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelId, ctNumber);
                                    chinaName.append('|').append(ct == null ? "" : ct.getString("name"));
                                }
                            }
                        } else if ("CVT".equals(formula.getName())) {
                            sign = getComboSign("cvtformulacb");
                            str.append(sign);
                            // The first CVT parameter has the form "kind@number", e.g.
                            // "exchange@CurYearAvgRate".
                            String[] number = formula.getParamList().get(0).toString().split("@");
                            switch (number[0]) {
                                case CVT_FACTOR:
                                    chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
                                    break;
                                case EXCHANGE:
                                    // Only CurYearAvgRate breaks here; any other exchange number
                                    // falls through to the preexchange case and is named after its
                                    // account member.
                                    if ("CurYearAvgRate".equals(number[1])) {
                                        chinaName.append(CvtFactorEnum.CurYearAvgRate.getName());
                                        break;
                                    }
                                case PRE_EXCHANGE:
                                    // 其他汇率取对应科目成员的名称
                                    String exchangeNum = number[1].replaceFirst("pre", "");
                                    DynamicObject a = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, exchangeNum);
                                    chinaName.append(number[1].startsWith("pre") ? ResManager.loadKDString("上期%s", "FormulaServiceHelper_1", "fi-bcm-business", new Object[]{a.getString("name")}) : a.getString("name"));
                                    break;
                                case "rights":
                                    chinaName.append(ResManager.loadKDString("等效持股比例", "FormulaServiceHelper_2", "fi-bcm-business", new Object[0]));
                                    break;
                            }
                        }
                        // The keys are exactly sign and sign+"name", which transFormula and
                        // rebuildFormula read back.
                        cache.put(sign, formula.toString());
                        cache.put(sign + "name", chinaName.toString());
                        str.append("\",\"");
                        str.append(chinaName);
                        str.append("\"}");

                        // With no page cache, str is replaced by this factor's name builder and
                        // later text is appended to it. For a single-factor expression the result
                        // is just the factor's name, and nothing is cached.
                        if (pageCache == null) {
                            str = chinaName;
                        }
                        flag++;
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    str.append(oper);
                }
            }
            // The caches are written once, after the whole expression has been rendered.
            if (pageCache != null && !cache.isEmpty()) {
                pageCache.put(cache);
                cacheFormula(cache);
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return str.toString();
    }

    /**
     * Merges the entries into the application cache "invchangeformulacache" and re-puts it with
     * timeout 1800, so the expiry restarts. When nothing is cached yet, the given map itself is
     * stored.
     */
    public static void cacheFormula(Map<String, String> dataCache) {
        LinkedHashMap cache = (LinkedHashMap) AppCacheServiceHelper.get("invchangeformulacache");
        if (cache != null) {
            cache.putAll(dataCache);
            AppCacheServiceHelper.put("invchangeformulacache", cache, 1800);
        } else {
            AppCacheServiceHelper.put("invchangeformulacache", dataCache, 1800);
        }
    }

    /**
     * Holds operate "getText" with the current timestamp as data.
     */
    public static Object packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    /**
     * data is the token string {"key","text"}, the same form analyFullFormula emits, and "time"
     * holds the current time.
     */
    public static Object packAddText(String key, String text) {
        StringBuilder data = new StringBuilder();
        data.append("{\"");
        data.append(key);
        data.append("\",\"");
        data.append(text);
        data.append("\"}");
        JSONObject obj = new JSONObject();
        obj.put("operate", "addText");
        obj.put("data", data.toString());
        obj.put("time", TimeServiceHelper.now());
        return obj;
    }

    public static Object packUpdateText(String text) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", text);
        data.put("time", TimeServiceHelper.now());
        return data;
    }

    /**
     * Builds an updateText object, then adds ishide through the JSONObject overload; operate stays
     * "updateText" because it is already set.
     */
    public static Object packUpdateTextWithHide(String text, String functions) {
        Object data = packUpdateText(text);
        packUpdateTextWithHide((JSONObject) data, functions);
        return data;
    }

    /**
     * Sets operate to "init" only when the object has none, then stores the functions string under
     * "ishide"; the same object is changed and returned.
     */
    public static Object packUpdateTextWithHide(JSONObject data, String functions) {
        if (!data.containsKey("operate")) {
            data.put("operate", "init");
        }
        data.put("ishide", functions);
        return data;
    }

    /**
     * Same shape as packAddText, but with operate "updateText".
     */
    public static Object packUpdateText(String key, String text) {
        StringBuilder data = new StringBuilder();
        data.append("{\"");
        data.append(key);
        data.append("\",\"");
        data.append(text);
        data.append("\"}");
        JSONObject obj = new JSONObject();
        obj.put("operate", "updateText");
        obj.put("data", data.toString());
        obj.put("time", TimeServiceHelper.now());
        return obj;
    }

    /**
     * Appends five random alphanumerics, lowercased with the English locale, to type.
     */
    public static String getComboSign(String type) {
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Translates a conversion formula into readable text and returns the original formula paired
     * with it. Factors are taken in parse order, one per complete uppercase placeholder, and
     * passed to transToChinese; other characters are copied. Any failure becomes a generic "check
     * the conversion formula" KDBizException, and the cause is dropped.
     */
    public static Pair<String, String> transFormula(Long modelId, String formula, Map<String, String> exchangeInfo) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder chinese = new StringBuilder();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        chinese.append(transToChinese(modelId, pair.p2.get(flag), exchangeInfo));
                        flag++;
                    }
                } else {
                    chinese.append(pair.p1.charAt(i));
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请检查折算公式", "CvtFormulaEditPlugin_5", "fi-bcm-business", new Object[0]));
        }
        return Pair.onePair(formula, chinese.toString());
    }


    /**
     * Returns the display text for one factor. CVT reads "kind@number" from its first parameter,
     * Inv and Esp are named as in analyFullFormula, and V goes to
     * ChkFormulaServiceHelper.translateChkformla for account and change type. Any other name
     * yields an empty string.
     */
    public static String transToChinese(Long modelId, IFormula f, Map<String, String> exchangeInfo) {
        StringBuilder chinaName = new StringBuilder();
        if (f.getName().equals("CVT")) {
            String[] number = f.getParamList().get(0).toString().split("@");
            if (number[0].equals("cvtfactor")) {
                chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
            } else if (number[0].equals("exchange") || number[0].equals("preexchange")) {
                // Exchange names come from exchangeInfo keyed by account number, as built by
                // getExchangeInfoMap. A "pre" number drops the prefix for the lookup and is
                // formatted as the previous-period label.
                chinaName.append(number[1].startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", "fi-bcm-business", new Object[0]), exchangeInfo.get(number[1].replaceFirst("pre", ""))) : exchangeInfo.get(number[1]));
            } else if (number[0].equals("rights")) {
                chinaName.append(ResManager.loadKDString("等效持股比例", "CvtFormulaEditPlugin_6", "fi-bcm-business", new Object[0]));
            }
        } else if (f.getName().equals(FormulaEnum.Inv.name())) {
            String aNumber = f.getParamList().get(1).toString();
            String ctNumber = f.getParamList().get(2).toString();
            DynamicObject a = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelId, aNumber);
            DynamicObject ct = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelId, ctNumber);
            chinaName.append(a.getString("name"));
            chinaName.append('|').append(ct.getString("name"));
        } else if (f.getName().equals(FormulaEnum.Esp.name())) {
            String numberType = f.getParamList().get(1).toString();
            chinaName.append(HolderTypeEnum.getNameByNumber(numberType));
        } else if (f.getName().equals("V")) {
            String oldValue = f.toString();
            chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue, modelId, 1, "account;changetype"));
        }
        return chinaName.toString();
    }

    /**
     * Builds, once per thread cache, a map from number to name for the account members of this
     * model whose parent is ExchangeRate, ordered by dseq. The cache key includes modelId, so
     * models keep separate maps.
     */
    public static Map getExchangeInfoMap(Long modelId) {
        return (Map) ThreadCache.get("exchangeinfomap" + modelId, () -> {
            Map<String, String> exchangeInfo = new HashMap<>();
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("parent.number", "=", "ExchangeRate");
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "name,number", new QFilter[]{qFilter}, "dseq");
            for (DynamicObject dot : cols) {
                String name = dot.getString("name");
                String number = dot.getString("number");
                exchangeInfo.put(number, name);
            }
            return exchangeInfo;
        });
    }

}
