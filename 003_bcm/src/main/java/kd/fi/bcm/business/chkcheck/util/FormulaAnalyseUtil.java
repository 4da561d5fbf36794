/*
 * Turns a check report's stored result map, JSON holding leftResultMap and rightResultMap, into
 * display forms of its left or right formula. packageFormulaResult serves a list column: it
 * rewrites the formula into a template of #{factor} slots on the TemplateTextItem and adds one row
 * of formatted values per factor to the data list. packFormulaResult instead builds plain strings
 * with each factor replaced by its value. The fieldKey leftresultcol selects the left side
 * throughout; any other key selects the right.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

public class FormulaAnalyseUtil {
    protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);

    /**
     * Each factor found by PATTERN_FORMULA is looked up in that side's map; if resultMap cannot be
     * parsed the error is only logged and the template is not set.
     */
    public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result, String resultMap, String fieldKey, TemplateTextItem templateTextItem) {
        try {
            //解析resultmap json字符串
            Map<String, Object> allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
            //获取公式
            String formula = getFormula(fieldKey, allFormulaMap);
            //没有公式时直接显示保存的结果
            if (StringUtils.isBlank(formula)) {
                // With no formula, or no map for that side, the template is just the row's saved
                // leftresult or rightresult.
                templateTextItem.setTem(getResult(e, fieldKey));
                return;
            }
            Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(formula);
            // Factor names, compared ignoring case, so names differing only in case collapse to
            // one entry. The template below is built match by match, so a name that is a prefix
            // of another cannot corrupt it.
            Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
            Set<String> negativeNumber = new HashSet<>();
            Map<String, Object> formulaMap = new HashMap<>(16);
            while (matcher.find()) {
                String group = matcher.group();
                //将公式中的计算项倒序存储，便于转换成前端定义的模板
                treeSet.add(group);
                //获取计算项的取数结果
                Object value = getFormulaMap(fieldKey, allFormulaMap).get(group);
                if (value instanceof String) {
                    // String values are wrapped in double quotes so they show as text; other
                    // values are kept, and a negative number marks its factor for brackets.
                    formulaMap.put(group, String.format("\"%s\"", value));
                } else {
                    String valueString = Objects.toString(value);
                    if (NumberUtils.isNumber(valueString)) {
                        if (new BigDecimal(valueString).compareTo(BigDecimal.ZERO) < 0) {
                            negativeNumber.add(group);
                        }
                    }
                    formulaMap.put(group, value);
                }
            }
            //如果公式中只有一个因素，则不需要生成括号
            boolean onlyOneFactor = "".equals(formula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
            matcher.reset();
            StringBuffer template = new StringBuffer();
            // Second pass over the same matches: with A2 = -5 in A1+A2 the template becomes
            // #{A1}+(#{A2}); with A2 alone it stays #{A2}.
            while (matcher.find()) {
                String s = matcher.group();
                //如果计算因素为负数，则在模板中用括号包裹
                if (negativeNumber.contains(s) && !onlyOneFactor) {
                    matcher.appendReplacement(template, Matcher.quoteReplacement(String.format("(#{%s})", s)));
                } else {
                    matcher.appendReplacement(template, Matcher.quoteReplacement(String.format("#{%s}", s)));
                }
            }
            matcher.appendTail(template);
            formula = template.toString();
            templateTextItem.setTem(formula);

            //计算因素中是否有字符串（分组&文本）
            AtomicBoolean hasText = new AtomicBoolean(false);
            formulaMap.forEach((k1, v1) -> {
                if (!hasText.get() && treeSet.contains(k1)) {
                    if (v1 instanceof String) {
                        hasText.set(true);
                    }
                }
            });

            //将计算结果转换为前端模板数据
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (treeSet.contains(k)) {
                    // A factor with no value shows as "" when text is present and as 0 otherwise;
                    // every other value becomes its string form.
                    if (v == null) {
                        if (hasText.get()) {
                            v = "\"\"";
                        } else {
                            v = "0";
                        }
                    } else {
                        v = String.valueOf(v);
                    }
                } else {
                    v = String.valueOf(v);
                }
                //将转换后的计算因素回写到map中
                formulaMap.put(k, v);
                Map<String, Object> map = new HashMap<>(3);
                map.put("key", k);
                map.put("id", e.getRowData().getLong("id"));
                // Each entry becomes one data row keyed by factor name and row id; numeric text
                // gets thousands separators and two decimals, so 1234.5 shows as 1,234.50, quoted
                // text stays as it is, and a blank value falls back to the given result.
                if (StringUtils.isBlank(Objects.toString(v))) {
                    map.put("text", result);
                } else {
                    map.put("text", NumberQuantileValueUtil.change2QuantileValue(Objects.toString(v)));
                }
                data.add(map);
            }
        } catch (IOException ioException) {
            log.error("resultmap json2object error!", ioException);
        }
    }


    /**
     * Returns at most two entries, left and right, each present only when its map carries the
     * formula key; an unparsable resultMap gives an empty map.
     */
    public static Map<String, String> packFormulaResult(String resultMap) {
        Map<String, String> leftAndRightResultMap;
        Map<String,Object> allFormulaMap = null;
        try {
            allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
        } catch(IOException e){
            return new HashMap<>();
        }
        leftAndRightResultMap = new HashMap();
        if (allFormulaMap.containsKey("leftResultMap")) {
            Object lmap = allFormulaMap.get("leftResultMap");
            if (lmap instanceof Map) {
                Map<String,Object> lresultMap = (Map<String,Object>)lmap;
                if(lresultMap.containsKey("leftformula")) {
                    String leftFormula = Objects.toString(lresultMap.get("leftformula"));
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(leftFormula);
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    boolean onlyOneFactor = "".equals(leftFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String leftResult =leftFormula;
                    // The reversed case-insensitive order puts A10 before A1, so the longer name
                    // is replaced first and replacing A1 cannot cut into A10.
                    for(String key:treeSet){
                        Object result = lresultMap.get(key);
                        // A missing value shows as formatted zero; a negative one is bracketed
                        // unless the formula is a single factor; others are inserted as they are,
                        // without thousands separators.
                        if(result ==null) {
                            leftResult = leftResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                        }else if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            leftResult = leftResult.replace(key, String.format("(%s)", result));
                        }else {
                            leftResult = leftResult.replace(key, Objects.toString(result));
                        }
                    }
                    leftAndRightResultMap.put("left",leftResult);
                }
            }
        }
        if (allFormulaMap.containsKey("rightResultMap")) {
            Object lmap = allFormulaMap.get("rightResultMap");
            if (lmap instanceof Map) {
                Map<String,Object> rresultMap = (Map<String,Object>)lmap;
                if(rresultMap.containsKey("rightformula")) {
                    String rightFormula = Objects.toString(rresultMap.get("rightformula"));
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(rightFormula);
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    boolean onlyOneFactor = "".equals(rightFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String rightResult =rightFormula;
                    // Same substitution as on the left side, applied to rightformula and its
                    // values.
                    for(String key:treeSet){
                        Object result = rresultMap.get(key);
                        if(result ==null) {
                            rightResult = rightResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                        }else if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            rightResult = rightResult.replace(key, String.format("(%s)", result));
                        }else {
                            rightResult = rightResult.replace(key, Objects.toString(result));
                        }
                    }
                    leftAndRightResultMap.put("right",rightResult);
                }
            }
        }
        return leftAndRightResultMap;
    }

    /**
     * Returns null when that side's map or its formula key is missing, which packageFormulaResult
     * treats as no formula.
     */
    private static String getFormula(String fieldKey,Map<String,Object> allFormulaMap) {
        Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
        if(formulaMap==null){
            return null;
        }
        if("leftresultcol".equals(fieldKey)) {
            return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
        }else {
            return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
        }
    }

    /**
     * Picks leftResultMap for leftresultcol and rightResultMap for any other key; yields null when
     * the JSON lacks that map.
     */
    private static Map<String,Object> getFormulaMap(String fieldKey,Map<String,Object> allFormulaMap){
        if("leftresultcol".equals(fieldKey)) {
            return (Map<String, Object>)allFormulaMap.get("leftResultMap");
        }else {
            return (Map<String, Object>)allFormulaMap.get("rightResultMap");
        }
    }

    /**
     * Reads the row's full left or right formula column by the same leftresultcol rule.
     */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        if(fieldKey.equals("leftresultcol")){
            return e.getRowData().getString("fulllformula");
        }else {
            return e.getRowData().getString("fullrformula");
        }
    }

    /**
     * Saved left or right result of the row, shown as it is when no formula can be found.
     */
    public static String getResult(PackageDataEvent e, String fieldKey) {
        if(fieldKey.equals("leftresultcol")){
            return e.getRowData().getString("leftresult");
        }else {
            return e.getRowData().getString("rightresult");
        }
    }


}
