/*
 * Holds the string tokens used when parsing rule formulas: ignored function names, separator and
 * adaptive signs, tag names and function keywords.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Arrays;
import java.util.List;

/**
 * 规则公式常量类
 */
public class FormulaConstant {

    /**
     * 这里主要是表示函数情况 关键字的
     */
    public static final List IGNORFORMULAS =  Arrays.asList(new String[]{"v_dm","get_dim_attr"});
    /**
     * 解析公式的标识符号
     */
    public static final String FORMULANUMBERSIGN = "|";

    /**
     * String.split takes a regex, and a bare "|" there matches the empty string and splits between
     * every character, so this escaped form is the one to use for splitting.
     */
    public static final String FORMULANUMBERSIGN_SPLIT = "\\|";

    public static final String ADAPTIVESIGN = "@";

    /**
     *公式中 Tag 对照
     */
    public static final String ISNUMBER = "isNumber";
    public static final String FITNUMBER = "fitNumber";
    public static final String FITDIM = "fitDim";
    public static final String ERROR = "error";


    public static final String GET_DIM_ATTR = "get_dim_attr";
    public static final String GETJLENTRY = "getjlentry";

    public static final String NUMBERVALUE = "numbervalue";
}
