/*
 * Holds only protected string constants, each a short JSON key for one cell attribute, reachable
 * from same-package code and subclasses; the class has no methods or state.
 */
package kd.fi.bcm.spread.domain.view;

/**
 * Cell对象字段常量
 *
 */
public class CellSerializer {

    /**
     * Same string as JsonSerializerUtil.V, the key that getSpreadStyleJson gives to a renamed cell
     * value.
     */
    protected static final String CELLDATA = "v";

    protected static final String FORMULA = "f";

    //是否是数据域改值
    protected static final String ISCHANGEVAL = "c";
    //是否数据域
    protected static final String ISMDDATADOMAIN = "m";

    //行数据所属的维度成员
    protected static final String DIMMEMBERS = "d";

    //所属Dimension number
    protected static final String DIMENSION_NUMBER = "di";

    //所属Dimension name
    protected static final String DIMENSION_NAME = "din";

    //所属DimensionMember number
    protected static final String DIMMEMBSER_NUMBER = "dm";


    /**
     * The one dimension-member key without its own description; like "dmn", "dmt" and "dmo", it
     * builds on the "dm" prefix.
     */
    protected static final String DIMMEMBSER_PAR_SON_NUMBER = "dmp";

    //所属DimensionMember name
    protected static final String DIMMEMBSER_NAME = "dmn";

    //所属DimensionMember 原number
    protected static final String DIMMEMBSER_TEMP = "dmt";
    //该单元格绑定的对象，该对象可为任意对象，基本上这个对象会在回写的时候进行解析。
    protected static final String USEROBJECT = "o";

    //维度成员数据
    protected static final String DIMMEMBSER_ORIGNNUMBER = "dmo";
}
