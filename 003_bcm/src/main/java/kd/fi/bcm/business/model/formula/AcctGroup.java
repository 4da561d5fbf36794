package kd.fi.bcm.business.model.formula;

/**
 * 对应科目 行
 */
public class AcctGroup extends Group {	
	
}
