// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext ctx;

    public RequestContextRunnable(Runnable task, RequestContext ctx) { this.task = task; this.ctx = ctx; }

    public void run() {
        RequestContext old = RequestContext.get();
        RequestContext.set(ctx == null ? old : ctx);
        try {
            task.run();
        } finally {
            RequestContext.set(old);
        }
    }
}
