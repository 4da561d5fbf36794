// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) { this.executor = executor; }

    public void execute(Runnable task) { execute(task, RequestContext.get()); }
    public void execute(Runnable task, RequestContext ctx) { executor.execute(new RequestContextRunnable(task, copy(ctx))); }
    public <T> Future<T> submit(Callable<T> task) { return submit(task, RequestContext.get()); }
    public <T> Future<T> submit(final Callable<T> task, RequestContext ctx) {
        final RequestContext c = copy(ctx);
        return executor.submit(new Callable<T>() {
            public T call() throws Exception {
                RequestContext.set(c);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(null);
                }
            }
        });
    }
    public void close() { executor.shutdown(); }

    private static RequestContext copy(RequestContext ctx) { return ctx == null ? null : RequestContext.copy(ctx); }
}
