package kd.fi.bcm.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

/**
 * Binds ctx only when the thread has no context yet, and then clears it after the consumer runs.
 * An existing context is used in place of ctx. If the consumer throws, the context is still cleared.
 */
public class RequestContextUtil {

    public static void runWithCtx(RequestContext ctx, Consumer<RequestContext> c) {
        if (RequestContext.get() != null) {
            c.accept(RequestContext.get());
        } else {
            RequestContext.set(ctx);
            try {
                c.accept(ctx);
            } finally {
                RequestContext.set(null);
            }
        }
    }

}
