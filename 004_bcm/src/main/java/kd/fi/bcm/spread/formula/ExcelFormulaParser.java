/*
 * Turns a token list in postfix order into one Expression tree using a stack. Operand tokens
 * (numbers, strings, booleans, cell and area references, sheet-qualified references, names and
 * empty arguments) become leaf expressions pushed onto the stack. Operator tokens pop their
 * operands and push a combined node, so after the last token the top of the stack is the whole
 * formula. Binary operators share buildBinaryOp, while function calls and unary operators build
 * their nodes inline.
 */
package kd.fi.bcm.spread.formula;

import java.util.List;
import java.util.Stack;

import kd.fi.bcm.spread.formula.expr.Area3DExpr;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.BoolExpr;
import kd.fi.bcm.spread.formula.expr.EmptyArgExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.Ref3DExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.formula.ptg.AddPtg;
import kd.fi.bcm.spread.formula.ptg.Area3DPtg;
import kd.fi.bcm.spread.formula.ptg.AreaPtg;
import kd.fi.bcm.spread.formula.ptg.BoolPtg;
import kd.fi.bcm.spread.formula.ptg.ConcatPtg;
import kd.fi.bcm.spread.formula.ptg.DividePtg;
import kd.fi.bcm.spread.formula.ptg.EmptyArgPtg;
import kd.fi.bcm.spread.formula.ptg.EqualPtg;
import kd.fi.bcm.spread.formula.ptg.FuncVarPtg;
import kd.fi.bcm.spread.formula.ptg.GreaterEqualPtg;
import kd.fi.bcm.spread.formula.ptg.GreaterThanPtg;
import kd.fi.bcm.spread.formula.ptg.IntPtg;
import kd.fi.bcm.spread.formula.ptg.LessEqualPtg;
import kd.fi.bcm.spread.formula.ptg.LessThanPtg;
import kd.fi.bcm.spread.formula.ptg.MultiplyPtg;
import kd.fi.bcm.spread.formula.ptg.NamePtg;
import kd.fi.bcm.spread.formula.ptg.NotEqualPtg;
import kd.fi.bcm.spread.formula.ptg.NumberPtg;
import kd.fi.bcm.spread.formula.ptg.OperationPtg;
import kd.fi.bcm.spread.formula.ptg.PercentPtg;
import kd.fi.bcm.spread.formula.ptg.PowerPtg;
import kd.fi.bcm.spread.formula.ptg.Ref3DPtg;
import kd.fi.bcm.spread.formula.ptg.ReferencePtg;
import kd.fi.bcm.spread.formula.ptg.StringPtg;
import kd.fi.bcm.spread.formula.ptg.SubtractPtg;
import kd.fi.bcm.spread.formula.ptg.UnaryMinusPtg;
import kd.fi.bcm.spread.formula.ptg.UnaryPlusPtg;

public class ExcelFormulaParser {
	/**
	 * Holds the caller's list as given; parse reads it by index and never modifies it.
	 */
	private final List<Object> tokens;

	public ExcelFormulaParser(List<Object> tokensCollection) {
		this.tokens = tokensCollection;
	}

	public Expression parse() throws Exception {

		// Null or empty input yields null rather than an expression, so callers must check for
		// null.
		if (tokens == null || 0 == tokens.size()) {
			return null;
		}

		// Holds finished subexpressions; input with too few operands makes a pop throw
		// EmptyStackException.
		final Stack<Expression> stack = new Stack<Expression>();

		int numPtgs = tokens.size();
		for (int i = 0; i < numPtgs; i++) {
			Object token = tokens.get(i);
			// Token types matched by none of the branches below are skipped and leave the stack
			// unchanged.
			if (token instanceof OperationPtg) {

				// operator type codes of BinaryOperationExpr
				if (token instanceof AddPtg) {
					buildBinaryOp(stack, 7);
				} else if (token instanceof SubtractPtg) {
					buildBinaryOp(stack, 8);
				} else if (token instanceof MultiplyPtg) {
					buildBinaryOp(stack, 5);
				} else if (token instanceof DividePtg) {
					buildBinaryOp(stack, 6);
				} else if (token instanceof PowerPtg) {
					buildBinaryOp(stack, 4);
				} else if (token instanceof LessEqualPtg) {
					buildBinaryOp(stack, 13);
				} else if (token instanceof EqualPtg) {
					buildBinaryOp(stack, 10);
				} else if (token instanceof LessThanPtg) {
					buildBinaryOp(stack, 14);
				} else if (token instanceof NotEqualPtg) {
					buildBinaryOp(stack, 15);
				} else if (token instanceof GreaterEqualPtg) {
					buildBinaryOp(stack, 11);
				} else if (token instanceof GreaterThanPtg) {
					buildBinaryOp(stack, 12);
				} else if (token instanceof ConcatPtg) {
					buildBinaryOp(stack, 9);
				} else if (token instanceof FuncVarPtg) {

					// A function node consumes as many stack entries as the token declares
					// operands.
					FunctionExpr bop = new FunctionExpr(((FuncVarPtg) token).getName());
					int numOperands = ((FuncVarPtg) token).getNumberOfOperands();

					for (int j = 0; j < numOperands; j++) {
						// Inserting each popped operand at index 0 restores call order: for
						// SUM(A1,B1) the tokens A1, B1, SUM(2) pop B1 then A1, giving parameters
						// [A1, B1].
						bop.getParameters().add(0, stack.pop());
					}
					stack.push(bop);

				} else if (token instanceof UnaryMinusPtg || token instanceof UnaryPlusPtg
						|| token instanceof PercentPtg) {
					// Unary plus, minus and percent each take exactly one operand, the latest
					// expression on the stack.
					Expression expr = stack.pop();
					// unary type codes: 1 plus, 2 minus, 3 percent
					int type = 3;
					// The type starts at 3, so percent needs no change; the checks below overwrite
					// it for plus and minus.
					if (token instanceof UnaryPlusPtg)
						type = 1;
					else if (token instanceof UnaryMinusPtg)
						type = 2;
					else if (token instanceof PercentPtg)
						type = 3;
					UnaryOperationExpr e = new UnaryOperationExpr(type);
					e.setOperand(expr);
					stack.push(e);
				}
			} else if (token instanceof IntPtg) {
				IntExpr e = new IntExpr();
				e.setValue(((IntPtg) token).getValue());
				stack.push(e);
			} else if (token instanceof NumberPtg) {
				NumberExpr e = new NumberExpr(((NumberPtg) token).getValue());
				stack.push(e);
			} else if (token instanceof StringPtg) {
				StringExpr e = new StringExpr(((StringPtg) token).getValue());
				stack.push(e);
			} else if (token instanceof BoolPtg) {
				BoolExpr e = new BoolExpr(((BoolPtg) token).getValue());
				stack.push(e);
			} else if (token instanceof AreaPtg) {
				AreaPtg p = (AreaPtg) token;
				// All four relative flags are copied so the area keeps its row and column
				// anchoring.
				AreaExpr exp = new AreaExpr(p.getFirstRow(), p.getFirstColumn(), p.getLastRow(), p.getLastColumn());
				exp.setFirstColRel(p.isFirstColRelative());
				exp.setLastColRel(p.isLastColRelative());
				exp.setFirstRowRel(p.isFirstRowRelative());
				exp.setLastRowRel(p.isLastRowRelative());
				stack.push(exp);
			} else if (token instanceof ReferencePtg) {
				ReferencePtg p = (ReferencePtg) token;
				ReferenceExpr exp = new ReferenceExpr();
				exp.col = p.getColumn();
				exp.row = p.getRow();
				exp.setColRel(p.isColRelative());
				exp.setRowRel(p.isRowRelative());
				stack.push(exp);
			} else if (token instanceof Area3DPtg) {

				Area3DPtg p = (Area3DPtg) token;
				Area3DExpr exp = new Area3DExpr();
				exp.setSheetName(p.getSheetName());
				// A sheet-qualified area wraps a plain AreaExpr built the same way as above, plus
				// the sheet name.
				AreaExpr area = new AreaExpr(p.getFirstRow(), p.getFirstColumn(), p.getLastRow(), p.getLastColumn());
				area.setFirstColRel(p.isFirstColRelative());
				area.setLastColRel(p.isLastColRelative());
				area.setFirstRowRel(p.isFirstRowRelative());
				area.setLastRowRel(p.isLastRowRelative());
				exp.setArea(area);
				stack.push(exp);
			} else if (token instanceof Ref3DPtg) {
				Ref3DPtg p = (Ref3DPtg) token;

				// Likewise, a sheet-qualified cell wraps a ReferenceExpr holding the row, the
				// column and both relative flags.
				Ref3DExpr expr = new Ref3DExpr();
				expr.setSheetName(p.getSheetName());

				ReferenceExpr ref = new ReferenceExpr();
				ref.row = p.getRow();
				ref.col = p.getColumn();
				ref.setColRel(p.isColRelative());
				ref.setRowRel(p.isRowRelative());
				expr.setRef(ref);

				stack.push(expr);
			} else if (token instanceof NamePtg) {
				stack.push(new NameExpr(((NamePtg) token).getText()));
			} else if (token instanceof EmptyArgPtg) {
				stack.push(new EmptyArgExpr());
			}
		}
		// Returns only the top entry; for well-formed postfix input that is the single remaining
		// root, and any entries left beneath it are not returned.
		return stack.pop();
	}

	/**
	 * Combines the two most recent expressions into one binary node with the given type code.
	 */
	public void buildBinaryOp(Stack<Expression> stack, int type) {

		BinaryOperationExpr bop = new BinaryOperationExpr(type);
		// The right operand is popped first because it was pushed last: for A1-B1 the tokens A1,
		// B1, minus give right B1 and left A1, that is A1 - B1; swapping the pops would reverse
		// subtraction, division and comparisons.
		bop.setRight(stack.pop());
		bop.setLeft(stack.pop());
		stack.push(bop);
	}
}
