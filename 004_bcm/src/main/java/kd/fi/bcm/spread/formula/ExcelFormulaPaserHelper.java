/*
 * Parses formula text into an expression tree and offers utilities over that tree. The utilities
 * are three pre-order walkers that visit a node before its children, a search for the rightmost
 * function reached through binary right operands, a printer that writes the tree with brackets
 * only where operator types need them, and a check for reference or area nodes. The recursive
 * helpers descend through the same node kinds: binary left then right, the unary operand, function
 * parameters in order, and the inner area or reference of the 3D wrappers. Text is tokenised by
 * Parse2RPN before ExcelFormulaParser builds the tree, and the string overload of
 * getOuterLastFunction goes through parse.
 */
package kd.fi.bcm.spread.formula;

import java.util.List;

import kd.fi.bcm.spread.formula.expr.Area3DExpr;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.Ref3DExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class ExcelFormulaPaserHelper {

    /**
     * 解析公式文本, 开头的 '=' 可省略
     */
    public static Expression parse(String line) throws Exception {
        if (line == null)
            throw new NullPointerException("invalid line: null is not allowed");
        // Only a '=' at index 0 is dropped, so ' =A1' keeps it; the trim check keeps charAt away
        // from an empty string.
        if (line.trim().length() > 0 && line.charAt(0) == '=') {
            line = line.substring(1);
        }
        // Parse2RPN tokenises the text, and its token list then feeds ExcelFormulaParser, which
        // returns the root of the tree.
        Parse2RPN parser = new Parse2RPN(line);
        parser.parse();
        ExcelFormulaParser formulaParser = new ExcelFormulaParser(parser.getTokens());
        return formulaParser.parse();
    }

    public static FunctionExpr getOuterLastFunction(String line) throws Exception {
        if (line == null)
            throw new NullPointerException("invalid line: null is not allowed");
        if (line.trim().length() > 0 && line.charAt(0) == '=') {
            line = line.substring(1);
        }
        Expression ex = ExcelFormulaPaserHelper.parse(line);
        return getOuterLastFunction(ex);
    }

    /**
     * Returns null when the rightmost chain ends in anything but a function. For example,
     * A1+SUM(B1) gives the SUM node, while SUM(A1)+1 gives null.
     */
    public static FunctionExpr getOuterLastFunction(Expression ex) throws Exception {
        ex = walkToLast(ex);
        return (FunctionExpr) ex;
    }

    /**
     * Follows only the right operands of binary nodes. A unary node, a leaf or any other node kind
     * ends the search with null, and a function at the root is returned as is.
     */
    private static Expression walkToLast(Expression ex) {
        if (ex instanceof FunctionExpr) {
            return ex;
        } else if (ex instanceof BinaryOperationExpr) {
            Expression expression = ((BinaryOperationExpr) ex).getRight();
            return walkToLast(expression);
        }
        return null;
    }

    /**
     * Calls the handler on each node before its children. Function parameters are cast to
     * Expression, so a parameter of another type throws ClassCastException.
     */
    public static void walk(Expression exp, IExpressionHandler handler) {
        handler.handle(exp);
        if (exp instanceof BinaryOperationExpr) {
            walk(((BinaryOperationExpr) exp).getLeft(), handler);
            walk(((BinaryOperationExpr) exp).getRight(), handler);
        } else if (exp instanceof UnaryOperationExpr) {
            walk(((UnaryOperationExpr) exp).getOperand(), handler);
        } else if (exp instanceof FunctionExpr) {
            List<Object> ps = ((FunctionExpr) exp).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                walk((Expression) ps.get(i), handler);
            }
        } else if (exp instanceof Area3DExpr) {
            walk(((Area3DExpr) exp).getArea(), handler);
        } else if (exp instanceof Ref3DExpr) {
            walk(((Ref3DExpr) exp).getRef(), handler);
        }
    }

    /**
     * Returning false skips only this node's subtree; its siblings and the rest of the tree are
     * still visited.
     */
    public static void walk(Expression exp, IBreakableExpressionHandler handler) {
        boolean keepWalking = handler.handle(exp);
        if (!keepWalking) {
            return;
        }
        if (exp instanceof BinaryOperationExpr) {
            walk(((BinaryOperationExpr) exp).getLeft(), handler);
            walk(((BinaryOperationExpr) exp).getRight(), handler);
        } else if (exp instanceof UnaryOperationExpr) {
            walk(((UnaryOperationExpr) exp).getOperand(), handler);
        } else if (exp instanceof FunctionExpr) {
            List<Object> ps = ((FunctionExpr) exp).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                walk((Expression) ps.get(i), handler);
            }
        } else if (exp instanceof Area3DExpr) {
            walk(((Area3DExpr) exp).getArea(), handler);
        } else if (exp instanceof Ref3DExpr) {
            walk(((Ref3DExpr) exp).getRef(), handler);
        }
    }

    /**
     * The parent stores the handler's result in place of this node. The children walked and
     * rewritten, however, are those of the original node, not those of the replacement.
     */
    public static Expression walk(Expression exp, IEditableExpressionHandler handler) {
        Expression expression = handler.handle(exp);
        if (exp instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) exp).setLeft(walk(((BinaryOperationExpr) exp).getLeft(), handler));
            ((BinaryOperationExpr) exp).setRight(walk(((BinaryOperationExpr) exp).getRight(), handler));
        } else if (exp instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) exp).setOperand(walk(((UnaryOperationExpr) exp).getOperand(), handler));
        } else if (exp instanceof FunctionExpr) {
            // Parameters are replaced in place through List.set, so the list must allow set.
            List<Object> ps = ((FunctionExpr) exp).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                Expression param = (Expression) ps.get(i);
                ps.set(i, walk(param, handler));
            }
        } else if (exp instanceof Area3DExpr) {
            ((Area3DExpr) exp).setArea((AreaExpr) walk(((Area3DExpr) exp).getArea(), handler));
        } else if (exp instanceof Ref3DExpr) {
            ((Ref3DExpr) exp).setRef((ReferenceExpr) walk(((Ref3DExpr) exp).getRef(), handler));
        }

        // A replacement for the inner node of an Area3DExpr or Ref3DExpr must be an AreaExpr or
        // ReferenceExpr, or the casts above throw.
        return expression;

    }

    /**
     * The value -1 marks the root as having no parent operator. Each function argument also
     * restarts from -1, so no argument is bracketed because of its surroundings.
     */
    public static String toReducedBracketsString(Expression exp) {
        StringBuffer sb = new StringBuffer();
        reducedBrackets(sb, exp, -1);
        return sb.toString();
    }

    private static void reducedBrackets(StringBuffer sb, Expression expr, int lastOperationType) {
        if (expr instanceof FunctionExpr) {

            FunctionExpr functionExpr = (FunctionExpr) expr;
            // Arguments are joined with ', ', so a function named SUM with two arguments prints as
            // SUM(x, y).
            sb.append(functionExpr.getFuncionName());
            sb.append('(');
            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                Object obj = functionExpr.getParameters().get(i);
                if (i > 0) {
                    sb.append(',').append(' ');
                }
                reducedBrackets(sb, (Expression) obj, -1);
            }
            sb.append(')');
        } else if (expr instanceof BinaryOperationExpr) {
            reducedBinaryBrackets(sb, (BinaryOperationExpr) expr, lastOperationType);
        } else if (expr instanceof UnaryOperationExpr) {
            reducedUnaryBrackets(sb, (UnaryOperationExpr) expr, lastOperationType);
        } else {
            // Leaves print through their toString via StringBuffer.append(Object).
            sb.append(expr);
        }
    }



    /**
     * Only a binary operand of type 5 or 6 under a non-percent operator goes unbracketed, and
     * every other operand, leaf or not, is wrapped. For example, an operation '-' over leaf X
     * prints -(X), and percent over X prints (X) followed by the percent sign.
     */
    private static void reducedUnaryBrackets(StringBuffer sb, UnaryOperationExpr expr, int lastOperationType) {
        // Plus and minus go before the operand; percent, type 3, goes after it.
        if (expr.getOperationType() != 3) {
            sb.append(expr.getOperation());
        }
        if (expr.getOperand() instanceof BinaryOperationExpr) {
            BinaryOperationExpr binaryExpr = (BinaryOperationExpr) expr.getOperand();

            if ((binaryExpr.getOperationType() == 5
                    || binaryExpr.getOperationType() == 6)
                    && (expr.getOperationType() != 3)) {
                reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
            } else {
                sb.append('(');
                reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
                sb.append(')');
            }
        } else {
            sb.append('(');
            reducedBrackets(sb, expr.getOperand(), expr.getOperationType());
            sb.append(')');
        }
        if (expr.getOperationType() == 3) {
            sb.append(expr.getOperation());
        }
    }



    /**
     * Writes left, operator and right. The lastOperationType passed in plays no part here, since
     * each child's brackets are chosen in the left and right helpers from this node's own type.
     */
    private static void reducedBinaryBrackets(StringBuffer sb, BinaryOperationExpr expr, int lastOperationType) {
        reducedLeftBrackets(sb, expr.getLeft(), expr.getOperationType());
        sb.append(expr.getOperation());
        reducedRightBrackets(sb, expr.getRight(), expr.getOperationType());
    }

    /**
     * Non-binary left operands print through reducedBrackets with the parent's type. For example,
     * a left child of type 5 under parent type 4 prints (a op b) op c, while a left child of type
     * 4 under parent type 5 stays bare.
     */
    private static void reducedLeftBrackets(StringBuffer sb, Expression left, int lastOperationType) {
        if (left instanceof BinaryOperationExpr) {
            BinaryOperationExpr expr = (BinaryOperationExpr) left;

            int operationType = expr.getOperationType();
            // A left child of type 7 or 8 gets brackets when the parent is type 5 or 6, and any
            // left child of a type above 4 gets them when the parent is type 4.
            if ((lastOperationType == 5
                    || lastOperationType == 6)
                    && (operationType == 7
                    || operationType == 8)
                    || (lastOperationType == 4 && operationType > 4)) {
                sb.append('(');
                reducedBinaryBrackets(sb, expr, operationType);
                sb.append(')');
            } else {
                reducedBinaryBrackets(sb, expr, operationType);
            }

        } else {
            reducedBrackets(sb, left, lastOperationType);
        }
    }

    /**
     * Parent types 5 and 8 bracket a right child of type 7 or 8. For example, parent type 8 over a
     * right child of type 7 prints a op (b op c), while parent type 7 over a right child of type 8
     * leaves it bare.
     */
    private static void reducedRightBrackets(StringBuffer sb, Expression right, int lastOperationType) {
        if (right instanceof BinaryOperationExpr) {
            BinaryOperationExpr expr = (BinaryOperationExpr) right;
            int operationType = expr.getOperationType();
            // A right child under type 6 or 4 always gets brackets, whatever its own type.
            if (6 == lastOperationType || 4 == lastOperationType) {
                sb.append('(');
                reducedBinaryBrackets(sb, expr, operationType);
                sb.append(')');

            } else if ((lastOperationType == 5
                    || lastOperationType == 8)
                    && (operationType == 7
                    || operationType == 8)) {
                sb.append('(');
                reducedBinaryBrackets(sb, expr, operationType);
                sb.append(')');
            } else {
                reducedBinaryBrackets(sb, expr, operationType);
            }

        } else {
            reducedBrackets(sb, right, lastOperationType);
        }
    }

    /**
     * Short-circuits on the first ReferenceExpr or AreaExpr found in pre-order, including one
     * wrapped in an Area3DExpr or Ref3DExpr. A tree holding neither gives false.
     */
    public static boolean isHavSpecialExpr(Expression exp) {
        if (isReferenceExprORareaExpr(exp)) {
            return true;
        }
        if (exp instanceof BinaryOperationExpr) {
            if (isHavSpecialExpr(((BinaryOperationExpr) exp).getLeft()))
                return true;
            if (isHavSpecialExpr(((BinaryOperationExpr) exp).getRight()))
                return true;
        } else if (exp instanceof UnaryOperationExpr) {
            if (isHavSpecialExpr(((UnaryOperationExpr) exp).getOperand()))
                return true;
        } else if (exp instanceof FunctionExpr) {
            List<Object> ps = ((FunctionExpr) exp).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                if (isHavSpecialExpr((Expression) ps.get(i)))
                    return true;
            }
        } else if (exp instanceof Area3DExpr) {
            if (isHavSpecialExpr(((Area3DExpr) exp).getArea()))
                return true;
        } else if (exp instanceof Ref3DExpr) {
            if (isHavSpecialExpr(((Ref3DExpr) exp).getRef()))
                return true;
        }
        return false;
    }

    public static boolean isHavCommonRptExpr(Expression exp) {
        if (exp instanceof BinaryOperationExpr) {
            if (isHavCommonRptExpr(((BinaryOperationExpr) exp).getLeft()))
                return true;
            if (isHavCommonRptExpr(((BinaryOperationExpr) exp).getRight()))
                return true;
        } else if (exp instanceof UnaryOperationExpr) {
            if (isHavCommonRptExpr(((UnaryOperationExpr) exp).getOperand()))
                return true;
        } else if (exp instanceof FunctionExpr) {
            List<Object> ps = ((FunctionExpr) exp).getParameters();
            for (int i = 0; i < ps.size(); i++) {
                if (isHavCommonRptExpr((Expression) ps.get(i)))
                    return true;
            }
        } else if (exp instanceof Area3DExpr) {
            if (isHavCommonRptExpr(((Area3DExpr) exp).getArea()))
                return true;
        } else if (exp instanceof Ref3DExpr) {
            if (isHavCommonRptExpr(((Ref3DExpr) exp).getRef()))
                return true;
        }
        return false;
    }

    
    
    /**
     * instanceof is false for null, so a null node gives false; subclasses of either type count.
     */
    private static boolean isReferenceExprORareaExpr(Expression expr) {
    	if ((!(expr instanceof ReferenceExpr)) && (!(expr instanceof AreaExpr))) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
}
