/*
 * Base for unary and binary operations: it stores an OperationType code and maps it to the symbol
 * that the subclasses print. Unary plus and add both map to +, and unary minus and subtract both
 * map to -, so the symbol alone does not tell them apart.
 */
package kd.fi.bcm.spread.formula.expr;

/** 
 * 算数运算表达式
 * */
public abstract class OperationExpr extends Expression {

	private int operationType;

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
	
	public String getOperation(){
		String op = null;
		
		// Any code outside 1 to 15, including the default 0 of a field that was never set, throws
		// a RuntimeException when printed.
		switch(operationType){
		case OperationType.UNARYPLUS_OP:
			op = "+";
			break;
		case OperationType.UNARYSUB_OP:
			op = "-";
			break;
		case OperationType.UNARYPERCENT_OP:
			op = "%";
			break;
		case OperationType.POWER_OP:
			op = "^";
			break;
		case OperationType.MULTIPLY_OP:
			op = "*";
			break;
		case OperationType.DIV_OP:
			op = "/";
			break;
		case OperationType.ADD_OP:
			op = "+";
			break;
		case OperationType.SUBSTRACT_OP:
			op = "-";
			break;
		case OperationType.CONCAT_OP:
			op = "&";
			break;
		case OperationType.EQUAL_OP:
			op = "=";
			break;
		case OperationType.GREATEREQUAL_OP:
			op = ">=";
			break;
		case OperationType.GREATERTHAN_OP:
			op = ">";
			break;
		case OperationType.LESSEQUAL_OP:
			op = "<=";
			break;
		case OperationType.LESSTHAN_OP:
			op = "<";
			break;
		case OperationType.NOTEQUAL_OP:
			op = "<>";
			break;
		default:
			throw new RuntimeException("Unknow binary operation : " + operationType);
		}
		return op;
	}
}
