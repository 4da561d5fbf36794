/*
 * Shared string constants: entity field names, JSON keys, and punctuation used to build or split
 * text. The private constructor stops the class from being instantiated.
 */
package kd.fi.bcm.business.faranalysis;

/**
 * 常量类
 */
public class NoBusinessConst {
    private NoBusinessConst(){}

    public static final String ID = "id";
    public static final String CHAPTERID = "chapterid";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String URL = "url";
    public static final String MODEL = "model";
    /**
     * Dotted path to the id of the referenced model, while MODEL names the reference field itself.
     */
    public static final String MODEL_ID = "model.id";
    public static final String DMMODEL = "dmmodel";
    /**
     * Camel-case key for a model id, different from the lower-case field names around it.
     */
    public static final String MODELHUMPID = "modelId";
    public static final String MODELTYPE = "modeltype";
    public static final String DIMENSION = "dimension";
    public static final String CREATOR = "creator";
    public static final String CREATEDATE = "createdate";
    public static final String CREATETIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODIFYTIME = "modifytime";
    public static final String VALUETYPE = "valuetype";
    public static final String KEY = "key";
    public static final String MODULE = "module";
    public static final String DATASET = "dataset";
    public static final String ENTRYENTITY = "entryentity";
    public static final String DEFAULTVALUE = "defaultvalue";
    public static final String DIMMEMBERTYPE = "dimmembertype";
    public static final String MEMBER = "member";
    /**
     * Camel-case key, unlike the lower-case member fields before it.
     */
    public static final String SHORTNUMBER = "shortNumber";
    public static final String BTNOK = "btnok";
    public static final String MEMBERNAME = "membername";
    public static final String MEMBERNUM = "membernum";
    public static final String LEFT_BRACKET = "{";
    public static final String RIGHT_BRACKET = "}";
    public static final String SEMICOLON = ";";
    public static final String COMMA = ",";
    /**
     * A comma followed by a double quote. ESCAPE_COMMA wraps a comma in double quotes, for
     * assembling quoted, comma-separated text.
     */
    public static final String COMMA_SEPARATOR = ",\"";
    /**
     * Same value as COMMA.
     */
    public static final String SEPARATOR = ",";
    public static final String ORG_RELA_SIGN = "_";
    public static final String ESCAPE_COMMA = "\",\"";
    public static final String QUOTATION_MARK = "\"";
    public static final String MSG = "msg";
    public static final String ERROR = "error";
    public static final String DATA = "data";
    public static final String ITEM = "item";
    public static final String MEMBER_MODEL = "membermodel";
    /**
     * Spelled modifior, matching the field path modifior.name that DimDefaultValueHelper reads.
     */
    public static final String MODIFIOR = "modifior";
    public static final String DIM_ID = "dimid";
    public static final String DIM_VOS = "dimVos";
    /**
     * Same value as BTNOK.
     */
    public static final String BTN_OK = "btnok";
    public static final String MEMBER_ID = "memberid";


}
