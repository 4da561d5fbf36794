/*
 * Prints a one-operand operation, with plus and minus as prefixes and percent as a suffix. The
 * operand is bracketed whenever it is itself an operation, so -(a+b) and (a+b)% keep their
 * grouping. The calculate mode keeps this layout while substituting values. The encode mode
 * instead turns percent into arithmetic, folding literals into a decimal and dividing anything
 * else by 100.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bcm.spread.formula.ICodeSupplier;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.IValueSupplier;

/** 
 * 单目表达式
 * <li> -10 </li> <li>-(...)</li> <li>10%</li> 
 * */
public class UnaryOperationExpr extends OperationExpr {

	private Expression operand;
	
	/**
	 * Only the three unary codes are accepted, so a binary code such as ADD_OP throws here rather
	 * than at print time.
	 */
	public UnaryOperationExpr(int type){
		
		if (type != OperationType.UNARYPLUS_OP && type != OperationType.UNARYSUB_OP && type != OperationType.UNARYPERCENT_OP)
			throw new RuntimeException("Unsupported unary operation type :" + type);
		
		this.setOperationType(type);
	}
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		if(this.getOperationType() == OperationType.UNARYPLUS_OP)
			buffer.append('+');
		else if (this.getOperationType() == OperationType.UNARYSUB_OP)
			buffer.append('-');
		
		// Brackets depend only on the operand's class, not on its rank, so -(2^3) is bracketed
		// even though ^ binds tighter.
		if (operand instanceof OperationExpr)
			buffer.append('(');
			
		operand.output(buffer,c);
			
		if (operand instanceof OperationExpr)
			buffer.append(')');
		
		if(this.getOperationType() == OperationType.UNARYPERCENT_OP)
			buffer.append('%');
		
		if (c != null)
			c.afterOutput(this, buffer);
	}

	@Override
	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String, ?> s) {
		if(this.getOperationType() == OperationType.UNARYPLUS_OP)
			buffer.append('+');
		else if (this.getOperationType() == OperationType.UNARYSUB_OP)
			buffer.append('-');
		
		if (operand instanceof OperationExpr)
			buffer.append('(');
			
		operand.outputCalcuteExpr(buffer,s);

		if (operand instanceof OperationExpr)
			buffer.append(')');
		
		if(this.getOperationType() == OperationType.UNARYPERCENT_OP)
			buffer.append('%');
	}
	
	@Override
	public void outputEncodeExpr(StringBuffer buffer,ICodeSupplier s) {
		// Percent of a literal is folded into its value when encoding. The scale is the literal's
		// text length plus 2, so 5% becomes 0.050 (scale 3). Any other operand is encoded divided by 100.
		if (this.getOperationType() == OperationType.UNARYPERCENT_OP){
			if(operand instanceof NumberExpr){
				// Example: 12.5% has operand text of length 4, so the scale is 6 and the result
				// prints as 0.125000. For an IntExpr of 250 the scale is 5, giving 2.50000.
				buffer.append(new BigDecimal (operand.toString()).divide(new BigDecimal("100"),operand.toString().length()+2,RoundingMode.HALF_UP));
			} else if (operand instanceof IntExpr) {
				buffer.append(new BigDecimal (IntExpr.class.cast(operand).getValue().toString())
						.divide(new BigDecimal("100"),IntExpr.class.cast(operand).getValue().toString().length()+2,RoundingMode.HALF_UP));
			} else {
				// The operand's encoding is enclosed in two bracket pairs, and the outer pair also
				// encloses /100, so the division stays grouped under any surrounding operator.
				buffer.append("((");
				operand.outputEncodeExpr(buffer,s);
				buffer.append(")/100)");
			}
		}else{
			if(this.getOperationType() == OperationType.UNARYPLUS_OP)
				buffer.append('+');
			else if (this.getOperationType() == OperationType.UNARYSUB_OP)
				buffer.append('-');
			
			if (operand instanceof OperationExpr)
				buffer.append('(');
				
			operand.outputEncodeExpr(buffer,s);

			if (operand instanceof OperationExpr)
				buffer.append(')');
			
			if(this.getOperationType() == OperationType.UNARYPERCENT_OP)
				buffer.append('%');
		}
	}

	public Expression getOperand() {
		return operand;
	}

	public void setOperand(Expression operand) {
		this.operand = operand;
	}
}
