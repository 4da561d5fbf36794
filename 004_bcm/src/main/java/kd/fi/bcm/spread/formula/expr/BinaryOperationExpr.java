/*
 * Prints a two-operand operation as left operand, operator symbol, right operand, in three modes
 * that share one layout. output prints the plain formula with format hooks, outputCalcuteExpr
 * substitutes supplied values, and outputEncodeExpr substitutes codes. Each mode recurses into the
 * children in the same mode, and packOperationExprWalk adds the brackets that multiply, divide and
 * power need around a looser child. Bracketing of the right operand compares raw OperationType
 * codes, not comparePRI ranks.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Consumer;

import kd.fi.bcm.spread.formula.ICodeSupplier;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.IValueSupplier;

/** 
 * 双目表达式
 * <li> 运算符要求第一个(左)和第二个(右)算符都必须被求值后才能使用
 * */
public class BinaryOperationExpr extends OperationExpr {
	private Expression left;
	private Expression right;
	
	/**
	 * The type is stored without checking, and getOperation throws at print time if it is not one
	 * of the OperationType codes.
	 */
	public BinaryOperationExpr(int type){
		setOperationType(type);
	}
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		// The left operand never gets precedence brackets here, only the extra brackets that
		// packOperationExprWalk adds under multiply, divide or power.
		if (left instanceof OperationExpr){
			packOperationExprWalk(buffer,(OperationExpr)left, expr -> expr.output(buffer, c));
		}
		else
			left.output(buffer,c);
		
		String op = getOperation();
		
		if (c != null)
			buffer.append(c.formatOP(op));
		else
			buffer.append(op);
		
		if (right instanceof OperationExpr){
			// A binary right child gets brackets when its code is lower than or equal to this
			// node's code. So a-(b+c) keeps its brackets (7 <= 8), while a+(b-c) prints as a+b-c
			// (8 > 7). With a format, needBracket must also agree, and unary children get no
			// brackets here.
			boolean needBracelet = false;
			
			if (right instanceof BinaryOperationExpr){
				if (c == null)
					needBracelet = ((BinaryOperationExpr) right).getOperationType() <= getOperationType();  
				else
					needBracelet = ((BinaryOperationExpr) right).getOperationType() <= getOperationType() && c.needBracket(this, (BinaryOperationExpr)right);
			}
			if (needBracelet)
				buffer.append('(');
			
			packOperationExprWalk(buffer,(OperationExpr)right, expr -> expr.output(buffer, c));
			
			if (needBracelet)
				buffer.append(')');
		}
		else
			right.output(buffer,c);
		
		if (c != null)
			c.afterOutput(this, buffer);
	}

	/**
	 * Mirrors output without format hooks and writes the operator symbol unchanged. Leaf operands
	 * fall back to Expression.outputCalcuteExpr, which prints a supplied value when one is keyed
	 * by their UUID.
	 */
	@Override
	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String, ?> s) {
		if (left instanceof OperationExpr){
			boolean needBracelet = false;
			
			if (right instanceof BinaryOperationExpr){
				needBracelet = ((BinaryOperationExpr) right).getOperationType() <= getOperationType();  
			}
			if (needBracelet)
				buffer.append('(');
			
			packOperationExprWalk(buffer,(OperationExpr)left, expr -> expr.outputCalcuteExpr(buffer, s));
			
			if (needBracelet)
				buffer.append(')');
		}
		else
			left.outputCalcuteExpr(buffer,s);
		
		String op = getOperation();
		buffer.append(op);
		
		if (right instanceof OperationExpr){
			boolean needBracelet = false;
			
			if (right instanceof BinaryOperationExpr){
				needBracelet = ((BinaryOperationExpr) right).getOperationType() <= getOperationType();  
			}
			if (needBracelet)
				buffer.append('(');
			
			packOperationExprWalk(buffer,(OperationExpr)right, expr -> expr.outputCalcuteExpr(buffer, s));
			
			if (needBracelet)
				buffer.append(')');
		}
		else
			right.outputCalcuteExpr(buffer,s);
	}
	
	/**
	 * Uses the same layout for encoding: Functional leaves become codes through
	 * Expression.outputEncodeExpr, and the left operand again gets only the brackets from
	 * packOperationExprWalk.
	 */
	@Override
	public void outputEncodeExpr(StringBuffer buffer,ICodeSupplier s) {
		if (left instanceof OperationExpr){
			packOperationExprWalk(buffer,(OperationExpr)left, expr -> expr.outputEncodeExpr(buffer, s));
		}
		else
			left.outputEncodeExpr(buffer,s);
		
		String op = getOperation();
		
		buffer.append(op);
		
		if (right instanceof OperationExpr){
			boolean needBracelet = false;
			
			if (right instanceof BinaryOperationExpr){
				needBracelet = ((BinaryOperationExpr) right).getOperationType() <= getOperationType();  
			}
			if (needBracelet)
				buffer.append('(');
			
			packOperationExprWalk(buffer,(OperationExpr)right, expr -> expr.outputEncodeExpr(buffer, s));
			
			if (needBracelet)
				buffer.append(')');
		}
		else
			right.outputEncodeExpr(buffer,s);
			
	}

	/**
	 * Wraps an operation child in brackets when this node is multiply or divide and the child is
	 * not itself multiply or divide, or when this node is power and the child is a looser
	 * operation. Example: (1+2)*3 and (1*2)^3 keep their brackets. This can stack with the
	 * caller's own brackets, giving doubled brackets.
	 */
	private void packOperationExprWalk(StringBuffer buffer,OperationExpr boexpr,Consumer<OperationExpr> c){
		// Under a MULTIPLY node, a child -x has the symbol '-' and counts as low priority, so it
		// prints as a*(-x). Under a POWER node, only children with codes above POWER_OP are
		// bracketed, so 2^-1 stays without brackets.
		boolean isLowPriority = isLowPriorityOprt(boexpr) && (this.getOperationType() == OperationType.MULTIPLY_OP || this.getOperationType() == OperationType.DIV_OP)
				|| this.getOperationType() == OperationType.POWER_OP && boexpr.getOperationType() > OperationType.POWER_OP;
		if (isLowPriority)
			buffer.append('(');
		
		c.accept(boexpr);
		
		if (isLowPriority)
			buffer.append(')');
	}
	
	/**
	 * 判断oprt的优先级是否低于'/''*'
	 */
	private boolean isLowPriorityOprt(OperationExpr oprt){
		return !oprt.getOperation().equals("/") && !oprt.getOperation().equals("*");
	}
	
	public Expression getLeft() {
		return left;
	}

	public void setLeft(Expression left) {
		this.left = left;
	}

	public Expression getRight() {
		return right;
	}

	public void setRight(Expression right) {
		this.right = right;
	}
}
