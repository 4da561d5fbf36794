/*
 * Defines the integer codes for every operator the formula parser recognises and ranks them by
 * binding strength. comparePRI returns the difference of the two ranks from getPRI. Unary
 * operators rank 5, power 4, multiply and divide 3, add and subtract 2, concatenation 1,
 * comparisons 0, and unknown codes -1.
 */
package kd.fi.bcm.spread.formula.expr;

public class OperationType {

	/**
	 * 公式语法分析时识别到的运算类型：
	 * <li>正号运算</li>
	 * <li>负号运算，取反</li>
	 * <li>百分号运算，后缀运算，除以100</li>
	 * <li>乘幂运算</li>
	 * <li>乘运算</li>
	 * <li>除运算</li>
	 * <li>加运算</li>
	 * <li>减运算</li>
	 * <li>连接运算</li>
	 * <li>等号运算</li>
	 * <li>大于等于运算</li>
	 * <li>大于运算</li>
	 * <li>小于等于运算</li>
	 * <li>小于运算</li>
	 * <li>不等于运算</li>
	 * 
	 *
	 */

	final public static int UNARYPLUS_OP = 1;

	final public static int UNARYSUB_OP = 2;

	final public static int UNARYPERCENT_OP = 3;

	/**
	 * BinaryOperationExpr compares these raw codes with <=, so renumbering them changes where it
	 * prints brackets.
	 */
	final public static int POWER_OP = 4;

	final public static int MULTIPLY_OP = 5;

	final public static int DIV_OP = 6;

	final public static int ADD_OP = 7;

	final public static int SUBSTRACT_OP = 8;

	final public static int CONCAT_OP = 9;

	final public static int EQUAL_OP = 10;

	final public static int GREATEREQUAL_OP = 11;

	final public static int GREATERTHAN_OP = 12;

	final public static int LESSEQUAL_OP = 13;

	final public static int LESSTHAN_OP = 14;

	final public static int NOTEQUAL_OP = 15;

	private static final int PRI_ERROR = -1;

	private static final int PRI0 = 5;
	private static final int PRI1 = 4;
	private static final int PRI2 = 3;
	private static final int PRI3 = 2;
	private static final int PRI4 = 1;
	private static final int PRI5 = 0;

	/**
	 * 比较两个运算符的优先级.
	 * 
	 * @param oper1
	 *			运算符1
	 * @param oper2
	 *			运算符2
	 * @return 负整数、0 或正整数，当oper1在中缀中优先级低于、等于或高于oper2，返回值（<0、0、>0）
	 */
	public static int comparePRI(int oper1, int oper2) {
		// Identical codes return 0 at once, but different codes of the same rank also give 0:
		// ADD_OP against SUBSTRACT_OP is 2-2. MULTIPLY_OP against ADD_OP gives 3-2=1, and an
		// unknown code against EQUAL_OP gives -1-0=-1.
		if (oper1 == oper2)
			return 0;
		return getPRI(oper1) - getPRI(oper2);
	}

	/**
	 * 得到运算符的优先级编码
	 * 
	 * @param oper
	 *			运算符类型
	 * @return int 优先级编码（值越大，优先级越高；未知运算符返回-1）
	 */
	private static int getPRI(int oper) {
		int PRI = PRI_ERROR;

		switch (oper) {
		case UNARYPLUS_OP:
		case UNARYSUB_OP:
		case UNARYPERCENT_OP:
			PRI = PRI0;
			break;
		case POWER_OP:
			PRI = PRI1;
			break;
		case MULTIPLY_OP:
		case DIV_OP:
			PRI = PRI2;
			break;
		case ADD_OP:
		case SUBSTRACT_OP:
			PRI = PRI3;
			break;
		case CONCAT_OP:
			PRI = PRI4;
			break;
		case EQUAL_OP:
		case GREATEREQUAL_OP:
		case GREATERTHAN_OP:
		case LESSEQUAL_OP:
		case LESSTHAN_OP:
		case NOTEQUAL_OP:
			PRI = PRI5;
			break;
		default:
			break;
		}

		return PRI;
	}
}
