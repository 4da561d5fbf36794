/*
 * Wraps a big-number FEL engine so that expression variables are resolved on demand through an
 * ICalculateContext. calculate evaluates an expression to a BigDecimal, and parse returns the
 * syntax tree without evaluating it.
 */
package kd.fi.bcm.business.convert.convertor.calculate;

import java.math.BigDecimal;

import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.FelBuilder;
import kd.fi.bcm.fel.context.AbstractContext;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * 计算引擎
 */
public class CalculateEngine {

    private ICalculateContext _ctx;

    private FelEngine bigfel;

    private CalculateEngine(ICalculateContext ctx){
        this._ctx = ctx;

        this.bigfel = FelBuilder.bigNumberEngine(16);
        // Variable lookups are delegated to _ctx each time a name is read, so values change with
        // the context between evaluations.
        FelContext felctx = new AbstractContext() {
            @Override
            public Object get(String name) {
                return CalculateEngine.this._ctx.get(name);
            }
        };
        this.bigfel.setContext(felctx);
    }

    /**
     * Each call builds a new engine bound to the given context.
     */
    public static CalculateEngine engine(ICalculateContext ctx){
        return new CalculateEngine(ctx);
    }


    public BigDecimal calculate(String express){
        Object val = this.bigfel.eval(express);
        // A null result becomes BCMConstant.Zero, a BigDecimal passes through, and any other value
        // goes through toString, e.g. an Integer 5 becomes new BigDecimal("5").
        return val == null? BCMConstant.Zero : val instanceof BigDecimal? (BigDecimal)val : new BigDecimal(val.toString());
    }

    public FelNode parse(String express){
        return this.bigfel.parse(express);
    }
}
