/*
 * Collects the separator characters and strings used to split and join codes, such as the '!' in
 * long numbers like SysMembConstant.IC_LN_ICEntity. Some separators appear twice, as a char and as
 * a String. DOT_SPLIT and TRANS_NAME_AND_NUMBER are regex-escaped forms for String.split, where a
 * bare "." or "|" would act as a metacharacter.
 */
package kd.fi.bcm.common;

/**
 * 系统中的分隔字符集合
 */
public final class SystemSeparator {
    /**
     * 长编码分隔符
     */
    public final static char LONGNUMBER_SEPARAROT = '!';

    /**
     * Same character as LONGNUMBER_SEPARAROT, but as a String.
     */
    public final static String TEMP_V = "!";

    /**
     * Same value as SEMICOLON.
     */
    public final static String ADJUST_ACCOUNT = ";";

    public final static String ORG_RELA_SIGN = "_";

    /**
     * 名称与编码分隔符
     **/
    public final static char NAME_AND_NUMBER = '|';

    /**
     * 名称与编码分隔符
     **/
    public final static String STR_NAME_AND_NUMBER = "|";

    /**
     * 正则转义的名称与编码分隔符
     **/
    public final static String TRANS_NAME_AND_NUMBER = "\\|";

    /**
     * Same value as AT_SIGN.
     */
    public final static String ACCT_ANALYSIS_NUMBER = "@";

    /**
     * Regex form of DOT. String.split(".") would match every character and return an empty array.
     */
    public final static String DOT_SPLIT = "\\.";


    public final static char DOUBLE_QUOTATION_MARKS = '\"';

    public final static char S_SPLIT = '#';

    public final static String COLON_SPLIT = ":";

    /**
     * 维度与成员分隔符
     */
    public final static char DIM_MEMB_SEPARATOR = '.';

    public final static String AT_SIGN = "@";

    //region 字符符号
    /**
     * 半角逗号
     */
    public final static String COMMA = ",";
    /**
     * 顿号
     */
    public final static String CAESURA_SIGN = "、";

    /**
     * 半角句点
     */
    public final static String DOT = ".";


    /**
     * 半角空格
     */
    public final static String SPACE = " ";

    /**
     * 半角分号
     */
    public final static String SEMICOLON = ";";

    /**
     * 半角减号以及连字号
     */
    public final static String SEPA_SHORT_HORI_LINE = "-";

    /**
     * OLAP 组合连接符
     */
    public final static String JOIN_ON_OLAPCOMBO = "|";
    //endregion 字符符号

    /**
     * 半角句点
     */
    public final static String SPOT = ".";

}
