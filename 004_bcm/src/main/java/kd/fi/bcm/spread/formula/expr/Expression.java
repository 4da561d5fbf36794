/*
 * Base for every formula node: subclasses implement output, and toString prints through it with no
 * format. The encode and calculate outputs are linked through uuId. outputEncodeExpr stores the
 * supplier's code for Functional nodes in uuId, and outputCalcuteExpr later looks values up by
 * getUUID, which then returns that code.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.UUID;

import kd.fi.bcm.spread.formula.ICodeSupplier;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.IValueSupplier;

/**
 * 定义基本的公式表达式
 *
 */
public abstract class Expression {

	/**
	 * 公式按照原始的格式进行输出
	 * 
	 * @param buffer
	 */
	public void output(StringBuffer buffer) {
		output(buffer, null);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		output(sb);

		return sb.toString();
	}

	/**
	 * Null until getUUID generates a random value, or until an encode pass or setUUID assigns one.
	 */
	protected String uuId;

	/**
	 * 定制化输出
	 * 
	 * @param buffer
	 * @param c
	 */
	public abstract void output(StringBuffer buffer, ICustomerFormat c);

	/**
	 * 输出计算公式：值提供者中有本表达式标识对应的值时输出该值，否则按原始格式输出
	 * 
	 * @param buffer
	 * @param s
	 */
	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String, ?> s) {

		if (s != null && s.containsKey(getUUID())) {
			buffer.append(s.get(getUUID()));
		} else {
			buffer.append(this.toString());
		}

	}

	/**
	 * 根据代码编码输出
	 * 
	 * @param buffer
	 * @param s
	 */
	public void outputEncodeExpr(StringBuffer buffer, ICodeSupplier s) {
		// s is used only for Functional nodes, and for those it must be non-null.
		String code;
		if (this instanceof Functional) {
			code = s.getCode(this);
			this.uuId = code;
		} else {
			code = this.toString();
		}
		buffer.append(code);
	}

	/**
	 * 返回唯一标识，内部生成UUID（如果uuId为空）
	 */
	public String getUUID() {
		if (uuId == null) {
			uuId = UUID.randomUUID().toString();
		}
		return uuId;
	}

	/**
	 * 为uuId属性设值
	 * 
	 * @param uuid
	 */
	public void setUUID(String uuid) {
		this.uuId = uuid;
	}

}
