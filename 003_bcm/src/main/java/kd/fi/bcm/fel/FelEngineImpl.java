/*
 * Adapts the Fel library engine to the project interface. It keeps one context in step on both
 * sides and turns library evaluation errors into the project's EvalException.
 */
package kd.fi.bcm.fel;

import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.context.MapContext;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.parser.FelNode;

public class FelEngineImpl implements FelEngine {

    private final com.greenpineyu.fel.FelEngine engine;

    private FelContext context;

    public FelEngineImpl(com.greenpineyu.fel.FelEngine engine) {
        this.engine = engine;
        // Starts with an empty MapContext so eval(exp) works before any setContext call.
        setContext(new MapContext());
    }

    public com.greenpineyu.fel.FelEngine getEngine() {
        return engine;
    }

    @Override
    public Object eval(String exp) {
        return eval(exp, context);
    }

    @Override
    public Object eval(String exp, FelContext ctx) {
        try {
            return engine.eval(exp, ctx);
        } catch (EvalException e) {
            // The project exception extends the library one, so it is caught first and passed on
            // unwrapped.
            throw e;
        } catch (com.greenpineyu.fel.exception.EvalException e) {
            throw new EvalException(e.getMessage(), e);
        }
    }

    @Override
    public FelNode parse(String exp) {
        return FelNode.of(engine.parse(exp));
    }

    @Override
    public FelContext getContext() {
        return context;
    }

    @Override
    public void setContext(FelContext ctx) {
        this.context = ctx;
        // Set on both, so getContext returns what the library engine evaluates with.
        engine.setContext(ctx);
    }
}
