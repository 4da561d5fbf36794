/*
 * Builds project engines over the Fel library. bigNumberEngine swaps the library's arithmetic and
 * comparison operators for wrappers that evaluate their arguments first. When all arguments are
 * numbers, the wrappers work in BigDecimal with one MathContext; any other argument sends the call
 * back to the wrapped operator.
 */
package kd.fi.bcm.fel.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.compile.SourceBuilder;
import com.greenpineyu.fel.function.CommonFunction;
import com.greenpineyu.fel.function.Function;
import com.greenpineyu.fel.function.FunMgr;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;

public class FelBuilder {

    /**
     * The operators bigNumberEngine wraps; call picks the operation by name, with ">=" taking the
     * default branch.
     */
    private static final String[] BIG_OPERATORS = {"+", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">="};

    public static FelEngine engine() {
        return new kd.fi.bcm.fel.FelEngineImpl(new FelEngineImpl());
    }

    /**
     * Engine whose arithmetic and comparison on numbers run on BigDecimal with the given precision.
     */
    public static FelEngine bigNumberEngine(int precision) {
        FelEngineImpl engine = new FelEngineImpl();
        FunMgr funMgr = engine.getFunMgr();
        MathContext mc = new MathContext(precision);
        for (String op : BIG_OPERATORS) {
            // Each wrapper keeps the original function and reports its name, so it is registered
            // under the same operator.
            funMgr.add(new BigNumberOperator(funMgr.getFun(op), mc));
        }
        return new kd.fi.bcm.fel.FelEngineImpl(engine);
    }

    private static class BigNumberOperator implements Function {

        private final Function origin;

        private final MathContext mc;

        BigNumberOperator(Function origin, MathContext mc) {
            this.origin = origin;
            this.mc = mc;
        }

        @Override
        public String getName() {
            return origin.getName();
        }

        @Override
        public Object call(com.greenpineyu.fel.parser.FelNode node, com.greenpineyu.fel.context.FelContext ctx) {
            Object[] args = CommonFunction.evalArgs(node, ctx);
            // With no arguments, or with any non-number argument such as a string under "+", the
            // original operator handles the call.
            if (args.length == 0) {
                return origin.call(node, ctx);
            }
            for (Object arg : args) {
                if (!(arg instanceof Number)) {
                    return origin.call(node, ctx);
                }
            }
            String op = getName();
            BigDecimal left = toBig(args[0]);
            // With one argument, unary "-" negates and every other operator returns the value as a
            // BigDecimal.
            if (args.length == 1) {
                return "-".equals(op) ? left.negate() : left;
            }
            BigDecimal right = toBig(args[1]);
            // Arithmetic rounds to the MathContext precision: with precision 4, 10 / 3 gives
            // 3.333, and a zero divisor throws ArithmeticException. Comparisons use compareTo, so
            // 1.0 == 1.00 is true. Arguments past the second are ignored.
            switch (op) {
                case "+": return left.add(right, mc);
                case "-": return left.subtract(right, mc);
                case "*": return left.multiply(right, mc);
                case "/": return left.divide(right, mc);
                case "%": return left.remainder(right, mc);
                case "==": return left.compareTo(right) == 0;
                case "!=": return left.compareTo(right) != 0;
                case "<": return left.compareTo(right) < 0;
                case "<=": return left.compareTo(right) <= 0;
                case ">": return left.compareTo(right) > 0;
                default: return left.compareTo(right) >= 0;
            }
        }

        private static BigDecimal toBig(Object o) {
            if (o instanceof BigDecimal) {
                return (BigDecimal) o;
            }
            // Other numbers go through toString, so the double 0.1 becomes exactly 0.1 rather than
            // its binary value.
            return o instanceof BigInteger ? new BigDecimal((BigInteger) o) : new BigDecimal(o.toString());
        }

        @Override
        public SourceBuilder toMethod(com.greenpineyu.fel.parser.FelNode node, com.greenpineyu.fel.context.FelContext ctx) {
            // Generated source comes from the wrapped operator unchanged.
            return origin.toMethod(node, ctx);
        }
    }
}
