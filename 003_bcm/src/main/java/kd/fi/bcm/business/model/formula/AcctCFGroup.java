package kd.fi.bcm.business.model.formula;

/**
 * 对应现金流量表 行
 */
public class AcctCFGroup extends Group {

}
