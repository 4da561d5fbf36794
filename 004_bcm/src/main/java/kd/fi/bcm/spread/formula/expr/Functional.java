/*
 * Marks the nodes that outputEncodeExpr replaces with a supplier code.
 */
package kd.fi.bcm.spread.formula.expr;

public interface Functional {
	
	/**
	 * 返回唯一标识，内部生成UUID（如果uuId为空）
	 */ 
	public String getUUID();
}
