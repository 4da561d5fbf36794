/*
 * Repeats the separators from SystemSeparator as boxed Character constants, for code that needs
 * objects rather than char primitives, such as map keys. Each value matches its SystemSeparator
 * namesake.
 */
package kd.fi.bcm.common;

/**
 * 系统分隔字符（Character 形式）
 */

public class SystemSeparatorChar {
    public final static Character LONGNUMBER_SEPARAROT = '!';

    public final static Character TEMP_V = '!';

    public final static Character ADJUST_ACCOUNT = ';';

    public final static Character ORG_RELA_SIGN = '_';


    public final static Character NAME_AND_NUMBER = '|';


    public final static Character ACCT_ANALYSIS_NUMBER = '@';

    public final static Character DOUBLE_QUOTATION_MARKS = '\"';

    public final static Character S_SPLIT = '#';


    public final static Character COLON_SPLIT = ':';


    public final static Character DIM_MEMB_SEPARATOR = '.';


    public final static Character AT_SIGN = '@';


}
