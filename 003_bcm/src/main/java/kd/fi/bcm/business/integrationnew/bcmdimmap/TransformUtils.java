/*
 * Converts raw dimension values into the expression strings used by dimension maps, and parses
 * those strings back into a scope, an item list and a priority. The four-argument transform
 * lower-cases its keys and routes reportitemcode and sourcec1 to special rules. Everything else
 * goes to the two-argument transform, which handles comma lists, all-star values, a>b ranges and
 * trailing stars, then change-sign codes, then per-dimension defaults for empty or NA values.
 * analysisScope reads the in(, between(, like( or plain forms that transform produces and ranks
 * source-account keys by how specific the pattern is. The remaining methods are small string
 * helpers.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * @description: 转换工具类
 */
public class TransformUtils {
    private static final String CHANGESIGN_NAME = "changesign";

    /**
     * The workaccount.
     */
    public static final String WORK_ACCOUNT_NAME = "workaccount";

    private static final String CUSTOM2_NAME = "custom2";

    private static final String CUSTOM3_NAME = "custom3";

    private static final String CUSTOM4_NAME = "custom4";

    private static final String SICP_CODE_NAME = "icpcode";

    private static final String MOVEMENT_ITEM_CODE_NAME = "movementitemcode";

    /**
     * The Constant REPORTITEMCODE_NAME.
     */
    public static final String REPORTITEMCODE_NAME = "reportitemcode";

    private static final String SOURCE_ACCOUNT_NAME = "sourceaccount";

    /**
     * The Constant SOURCE_C1_NAME.
     */
    public static final String SOURCE_C1_NAME = "sourcec1";

    private static final String SOURCE_C2_NAME = "sourcec2";

    private static final String SOURCE_C3_NAME = "sourcec3";

    private static final String SOURCE_C4_NAME = "sourcec4";

    private static final String SOURCE_ICP_NAME = "sourceicp";

    /**
     * The Constant location_NAME.
     */
    public static final String location_NAME = "location";

    /**
     * These defaults are returned by transform when movementitemcode, custom2, custom3, custom4 or
     * icpcode is empty or NA; movementitemcode falls back to C1None.
     */
    private static final String C1NONE_VALUE = "C1None";

    private static final String C2NONE_VALUE = "C2None";

    private static final String C3NONE_VALUE = "C3None";

    private static final String C4NONE_VALUE = "C4None";

    private static final String ICNONE_VALUE = "ICNone";

    /**
     * NA is compared case-sensitively, so na or Na is treated as an ordinary value.
     */
    private static final String NA_VALUE = "NA";
    private static final String PR_VALUE = "PR";
    private static final String AN_VALUE = "AN";

    private static final String STAR_VALUE = "*";

    /**
     * 将维度值转换为映射要求的格式
     *
     * @param key1
     *            维度（为reportitemcode或sourcec1时特殊处理）
     * @param value1
     *            值
     * @param key2
     *            维度
     * @param value2
     *            值
     *
     **/

    public static String transform(String key1, String value1, String key2, String value2) {
        // Keys are lower-cased only here. The two-argument transform compares against lower-case
        // names without normalising the key, so direct callers must pass lower-case keys.
        key1 = toLowerCase(key1);
        key2 = toLowerCase(key2);
        if (REPORTITEMCODE_NAME.equals(key1)) {
            return reportitemcodeTransform(key1, value1, key2, value2);
        } else if (SOURCE_C1_NAME.equals(key1)) {
            return sourceC1Transform(key1, value1, value2);
        } else {
            return transform(key1, value1);
        }
    }

    /**
     * 将维度值转换为映射要求的格式
     *
     * @param workAccounKey
     *            维度（workAccounValue不为空且不为NA时使用）
     * @param workAccounValue
     *            值
     *
     **/
    public static String reportitemcodeTransform(String key, String value, String workAccounKey, String workAccounValue) {
        // Example: reportitemcode R100 with workaccount W200 yields W200; with workaccount NA or
        // blank it yields R100.
        if (isEmptyOrNa(workAccounValue)) {
            return transform(key, value);
        } else {
            return transform(workAccounKey, workAccounValue);
        }
    }

    /**
     * 将维度值转换为映射要求的格式
     *
     * @param key
     *            维度（取值为sourceC1）
     * @param value
     *            值
     *
     * @param locationValue
     *            location转换后的值
     *
     **/
    public static String sourceC1Transform(String key, String value, String locationValue) {
        String result = transform(key, value);
        // An empty, NA or star result collapses to a single *, so this method never returns an
        // empty value.
        if (isEmptyOrNaOrStar(result)) {
            result = STAR_VALUE;
        }
        return result;
    }

    /**
     * 将维度值转换为映射要求的格式
     *
     * @param key
     *            维度名称
     * @param value
     *            维度值
     *
     **/
    public static String transform(String key, String value) {
        StringBuilder result = new StringBuilder();
        //若为value为多个用逗号分隔，维度成员为In即可选集的该维度成员
        List<String> list = Arrays.asList(WORK_ACCOUNT_NAME, CUSTOM2_NAME, CUSTOM3_NAME, CUSTOM4_NAME,
                SICP_CODE_NAME, MOVEMENT_ITEM_CODE_NAME, REPORTITEMCODE_NAME, SOURCE_ACCOUNT_NAME,
                SOURCE_C1_NAME, SOURCE_C2_NAME, SOURCE_C3_NAME,
                SOURCE_C4_NAME, SOURCE_ICP_NAME);
        // The checks run in a fixed order and the first hit wins: comma list, all stars, a>b
        // range, trailing star. Example: 1001, 1002 ,1003 becomes in(1001,1002,1003), with each
        // item trimmed.
        if (list.contains(key) && value != null && value.contains(",")) {
            String[] strs = value.split(",");
            result.append("in(");
            for (int i = 0; i < strs.length; i++) {
                String str = strs[i].trim();
                if (i != strs.length - 1) {
                    result.append(str).append(",");
                } else {
                    result.append(str);
                }
            }
            result.append(")");
            return result.toString();
        }

        //若为value是全*，则等于*即可
        String regex = "^\\*+$";
        // This runs after the comma check, so *** becomes *, while *,* has already become in(*,*).
        if (list.contains(key) && value != null && Pattern.matches(regex, value)) {
            return STAR_VALUE;
        }
        //若为value为a>b,则维度成员为Between
        if (list.contains(key) && value != null && value.contains(">")) {
            // Only the first two pieces are used: 100>200 gives between(100,200).
            String[] strs = value.split(">");
            result.append("between(").append(strs[0].trim()).append(",").append(strs[1].trim()).append(")");
            return result.toString();
        }
        //若为value为a*，则维度成员为like
        regex = ".*\\*$";
        if (list.contains(key) && value != null && Pattern.matches(regex, value)) {
            result.append("like(");
            // Every star is replaced by %), so 1001* becomes like(1001%); the closing parenthesis
            // comes from the replacement, not from a separate append.
            result.append(value.replace("*", "%)"));
            return result.toString();
        }

        // changesign is not in the pattern key list, so it reaches this block with its raw value.
        // CS01 or FALSE give 1 and CS02 or TRUE give -1, case-insensitively; empty or NA give
        // null; anything else passes through.
        if (CHANGESIGN_NAME.equals(key)) {
            if (isEmptyOrNa(value)) {
                return null;
            }
            if ("CS01".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                return "1";
            } else if ("CS02".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value)) {
                return "-1";
            }
            return value;
        }

        List<String> starValueKeys = Arrays.asList(SOURCE_ACCOUNT_NAME, SOURCE_C2_NAME, SOURCE_C3_NAME, SOURCE_C4_NAME, SOURCE_ICP_NAME);
        // Empty or NA values for source account, C2, C3, C4 and ICP become * rather than a None
        // member.
        if (starValueKeys.contains(key) && isEmptyOrNa(value)) {
            return STAR_VALUE;
        }
        if (MOVEMENT_ITEM_CODE_NAME.equals(key) && isEmptyOrNa(value)) {
            return C1NONE_VALUE;
        }
        if (CUSTOM2_NAME.equals(key) && isEmptyOrNa(value)) {
            return C2NONE_VALUE;
        }
        if (CUSTOM3_NAME.equals(key) && isEmptyOrNa(value)) {
            return C3NONE_VALUE;
        }
        if (CUSTOM4_NAME.equals(key) && isEmptyOrNa(value)) {
            return C4NONE_VALUE;
        }
        if (SICP_CODE_NAME.equals(key) && isEmptyOrNa(value)) {
            return ICNONE_VALUE;
        }
        // Any key not handled above, or a value that is not empty or NA, is returned unchanged,
        // and null stays null.
        if (result.length() == 0) {
            return value;
        }
        return result.toString();
    }

    /**
     * Checks if is empty or na.
     *
     * @param value
     *            the value
     * @return true, if is empty or na
     **/
    public static boolean isEmptyOrNa(String value) {
        boolean flag = false;
        if (isEmpty(value) || NA_VALUE.equals(value)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Checks if is empty or na or star.
     *
     * @param value
     *            the value
     * @return true, if is empty or na or star
     **/
    public static boolean isEmptyOrNaOrStar(String value) {
        boolean flag = false;
        if (isEmpty(value) || NA_VALUE.equals(value) || STAR_VALUE.equals(value)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Checks if is empty.
     *
     * @param value
     *            the value
     * @return true, if is empty
     **/
    public static boolean isEmpty(String value) {
        boolean flag = false;
        if (value == null || value.trim().length() == 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * To lower case.
     *
     * @param key
     *            the key
     * @return the string
     **/
    public static String toLowerCase(String key) {
        if (isEmpty(key)) {
            return key;
        }
        // Locale.ENGLISH makes the conversion independent of the default locale; null and blank
        // keys are returned as they are.
        return key.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @param key
     *            维度key
     * @param accountNum
     *            科目维度编码
     * @param value
     *            维度value
     * @return Map
     * @description: 解析映射范围
     */
    public static Map<String, Object> analysisScope(String key, String accountNum, Object value) {
        Map<String, Object> result = new HashMap<>(16);
        // The cast requires value to be a String. Null or empty input gives an empty map, so
        // callers must cope with missing scope, items and priority keys.
        if (value == null || StringUtils.isEmpty((String) value)) {
            return result;
        }
        String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
        // The lookbehind captures the text after each ( up to the next ), and the loop keeps only
        // the last match. Matching runs on the original value while the keyword checks use the
        // upper-cased copy, so keywords are case-insensitive but items keep their case.
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher((String) value);
        String content = "";
        while (matcher.find()) {
            content = matcher.group();
        }
        if (str.contains("BETWEEN(")) {
            result.put("scope", MapScopeEnum.RANGE.getIndex());
            // Example: between(100,200) gives items [100, 200] and, for an account key, priority
            // 999.
            result.put("items", Arrays.asList(content.split(",")));
            result.put("priority", getPriority(key, accountNum, 999));
            return result;
        } else if (str.contains("LIKE(")) {
            result.put("scope", MapScopeEnum.LIKE.getIndex());
            // Percent signs are stripped and, for account keys, the prefix length becomes the
            // priority: like(1001%) yields item 1001 and priority 4, so longer prefixes get larger
            // numbers.
            String contentnew = content.replace("%", "");
            result.put("items", Collections.singletonList(contentnew));
            result.put("priority", getPriority(key, accountNum, contentnew.length()));
            return result;
        } else if (str.contains("IN(")) {
            result.put("scope", MapScopeEnum.INCLUDE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            result.put("priority", getPriority(key, accountNum, 999));
            return result;
        } else {
            result.put("scope", MapScopeEnum.EQUALS.getIndex());
            result.put("items", Collections.singletonList(value));
            // Without a keyword the raw value is matched exactly; a lone * gets -1, lower than the
            // 999 given to a specific member.
            if ("*".equals(value)) {
                result.put("priority", getPriority(key, accountNum, -1));
            } else {
                result.put("priority", getPriority(key, accountNum, 999));
            }
            return result;
        }
    }

    public static Integer getPriority(String key, String accountNum, Integer priority) {
        // Keys that are not source accounts always get -2, whatever their pattern; only
        // source-account keys keep the computed value.
        if (isSrcAccount(key, accountNum)) {
            return priority;
        } else {
            return -2;
        }
    }

    public static boolean isSrcAccount(String key, String accountNum) {
        // Matches sourceaccount exactly, account and AccountView case-insensitively, or the
        // account dimension number passed as accountNum.
        return SOURCE_ACCOUNT_NAME.equals(key) || "account".equalsIgnoreCase(key)
                || "AccountView".equalsIgnoreCase(key) || key.equalsIgnoreCase(accountNum);
    }

    /**
     * @param list
     *            集合
     * @param tag
     *            标签 比如 ","
     * @return java.lang.String
     * @description 集合转字符串
     */
    public static String toString(List<String> list, String tag) {
        if (list != null) {
            // The first element seeds the builder, so the list must hold at least one entry; each
            // later element is preceded by tag, so [a, b, c] with , gives a,b,c. A null list
            // returns null.
            StringBuilder sb = new StringBuilder(list.get(0));
            for (int i = 1; i < list.size(); i++) {
                sb.append(tag);
                sb.append(list.get(i));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * @param str
     *            名称
     * @return 去除后的字符串
     * @description 去除名称中的空格和括号
     */
    public static String removeIllegalConform(String str) {
        if (null == str) {
            return str;
        } else if (str.contains(" ") || str.contains("(") || str.contains(")") || str.contains("（") || str.contains("）")) {
            // The replacement runs only when a space or a half- or full-width parenthesis is
            // present, and it then also strips any whitespace: Cash (CNY) becomes CashCNY.
            return str.replaceAll("[\\s | \\( | \\（ | \\) | \\）]", "");
        }
        return str;
    }

    /**
     * @param str 字段名称
     * @return 字符串
     * @description 截取50字符
     */
    public static String subString(String str) {
        if (null != str && str.length() > 50) {
            // Keeps the first 50 characters; null and shorter strings are returned unchanged.
            return str.substring(0, 50);
        }
        return str;
    }
}
