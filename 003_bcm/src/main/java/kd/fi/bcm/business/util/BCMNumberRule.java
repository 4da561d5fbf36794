package kd.fi.bcm.business.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description: 编码校验规则
 *
 */

public class BCMNumberRule {

    /**
     * 检验编码是否合法
     * @return 合法true, 非法false
     */
    public static boolean checkNumber(String number){
        // ^  这个符号表示为从开始位置进行判断，防止前面出现不合法的符号
        //符号将是否合法的字符限定在给出的字符之内
        // $  这个符号表示为进行终值判断
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // The lookahead only rejects a leading "_", so the startsWith checks also reject numbers
        // that begin with "." or "-", and two dots in a row are refused. An empty string fails
        // because the pattern needs at least one character.
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-") && !number.contains("..");
    }
    /**
     * 校验模板编码是否合法
     * @param number 模板编码合法, 必须是字母和数字，短横线、下划线、点、小括号组成,首字母不可包含特殊字符
     * @return 合法true, 非法false
     */
    public static boolean checkTemplateNum(String number){
        // Same rule as checkNumber, with parentheses also allowed. A leading "(" or ")" is
        // rejected by the checks below.
        String regEx = "^(?!_)[A-Za-z0-9-\\(\\)_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-") && !number.startsWith("(") && !number.startsWith(")");
    }
}
