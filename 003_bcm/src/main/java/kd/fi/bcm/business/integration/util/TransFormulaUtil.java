/*
 * Turns a general-ledger member combination string into this platform's ACCT formula text. The
 * string is checked and split into dimension to value pairs, and the fixed dimensions are then
 * removed from that map one by one. Whatever remains besides AccountView becomes auxiliary
 * dimensions joined to the account.
 */
package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;

/**
 * 转换总账公式的工具类
 */

public class TransFormulaUtil {

    /**
     * 转换总账表达式为本平台的ACCT表达式
     * @param glMemberGroup 总账成员组合,成员间以全角逗号分隔,成员值以全角冒号分隔
     * @return                   ACCT("CNY00000000","A","60010001|Department|000001|Client|00005|Project|0000000002","1001",2019,11,"")
     */
    public static String transGLGroup2Acct(String glMemberGroup)
    {
        // Rejects only empty strings or strings containing ASCII whitespace, returning null; the
        // \S in the character class lets any other text through to parsing.
        if (!check(glMemberGroup))  return null;
        final Map<String, String> memberMap = getMemberMap(glMemberGroup);
        // Removing the fixed dimensions, rather than reading them, leaves only the account and
        // auxiliary members for getAccountAndAsst. An absent fixed dimension is appended as the
        // text null, and Period must be present.
        String entity = memberMap.remove("Entity");
        String bookType = memberMap.remove("AccountBookType");
        Pair<String,String> period = getGLPeriod(memberMap.remove("Period"));
        String changeType = memberMap.remove("ChangeType");
        String currency = memberMap.remove("Currency");
        // The localized name of the combined base currency maps to an empty currency argument.
        if(ResManager.loadKDString("综合本位币","TransFormulaUtil_0","fi-bcm-business", new Object[0]).equals(currency))
        {
            currency = "";
        }
        String account = getAccountAndAsst(memberMap);
        final StringBuilder sb = new StringBuilder();
        sb.append("ACCT(\"");
        sb.append( entity);
        sb.append( "\",\"");
        sb.append( bookType);
        sb.append( "\",\"");
        sb.append( account);
        sb.append( "\",\"");
        sb.append( changeType);
        // Year and period are written unquoted as numbers; for example, "201810" becomes
        // ,2018,10,.
        sb.append( "\",");
        sb.append( period.p1);
        sb.append( ",");
        sb.append( period.p2);
        sb.append( ",\"");
        sb.append( currency);
        sb.append( "\")");
        return sb.toString();
    }

    /**
     * 解析成员组合,键取|前的部分,值取全角冒号后的部分
     */
    private static Map<String, String> getMemberMap(String glMemberGroup)
    {
        // For a member such as "Entity|x：CNY00000000", the key is "Entity" and the value is
        // "CNY00000000". A member without a full-width colon throws, and a repeated key keeps its
        // last value.
        final String[] members = glMemberGroup.split("，");// 所有member
        final Map<String, String> memberMap = new HashMap<>(members.length);
        for (String member : members) {
            String value = member.split("：")[1]; // 00001
            String key = member.split("\\|")[0];    // 需要用|分隔其后的内容
            memberMap.put(key,value);
        }
        return memberMap;
    }

    /**
     * 获取科目+核算维度
     */
    private static String getAccountAndAsst(Map<String, String> memberMap)
    {
        final String account = memberMap.remove("AccountView");
        final StringBuilder sb = new StringBuilder();
        sb.append(account);
        sb.append("|");
        // Auxiliary dimensions follow HashMap iteration order, not input order.
        memberMap.forEach((k, v) -> {
            if(v != null && !"null".equals(v))
            {
                sb.append(k).append("|").append(v).append("|");
            }
        });
        // A trailing | is always present here and is cut off. For example, account "60010001" with
        // Department "000001" gives "60010001|Department|000001", and with no auxiliaries the
        // result is just "60010001".
        if(sb.length()>0) return sb.substring(0,sb.length() - 1);
        return sb.toString();
    }


    /**
     * 前四位为年,其余为期间,13T按13处理
     * @param glPeriod 201810
     */
    private static Pair<String,String> getGLPeriod(String glPeriod){
        // Input shorter than four characters throws; "201813T" gives year "2018" and period "13".
        final String year = glPeriod.substring(0, 4);
        String period = glPeriod.substring(4);
        if("13T".equals(period)) period = "13";
        return Pair.onePair(year,period);
    }

    private static boolean check(String glMemberGroup)
    {
        final String regex = "[a-zA-Z0-9|\\S:a-zA-Z0-9，]+";
        Pattern compiled = Pattern.compile(regex);
        Matcher matcher = compiled.matcher(glMemberGroup);
        return matcher.matches();
    }
}
