/*
 * Callback that applies special processing to one formula object.
 */
package kd.fi.bcm.business.formula.model;

@FunctionalInterface
public interface IFormulaHandle {
	
	/**
	 * 定义特殊数据处理
	 */
	void handle(IFormula formula);
}
