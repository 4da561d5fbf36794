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
    public void execute(Runnable task, RequestContext ctx) {
        Runnable run = new RequestContextRunnable(task, copy(ctx));
        begin();
        try {
            executor.execute(() -> {
                try {
                    run.run();
                } finally {
                    end();
                }
            });
        } catch (RuntimeException e) {
            end();
            throw e;
        }
    }
    public <T> Future<T> submit(Callable<T> task) { return submit(task, RequestContext.get()); }
    public <T> Future<T> submit(final Callable<T> task, RequestContext ctx) {
        final RequestContext c = copy(ctx);
        begin();
        try {
            return executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    RequestContext.set(c);
                    try {
                        return task.call();
                    } finally {
                        RequestContext.set(null);
                        end();
                    }
                }
            });
        } catch (RuntimeException e) {
            end();
            throw e;
        }
    }
    public void close() { executor.shutdown(); }

    /** Tasks handed to the pools and not yet ended: a launcher run waits for them before it prints and writes the store back. */
    private static int pending;

    private static synchronized void begin() { pending++; }

    private static synchronized void end() {
        pending--;
        ThreadPoolImpl.class.notifyAll();
    }

    /** Waits until no pool task is pending, at most the given milliseconds. */
    public static synchronized void awaitIdle(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (pending > 0 && System.currentTimeMillis() < until) {
            ThreadPoolImpl.class.wait(Math.max(1, until - System.currentTimeMillis()));
        }
    }

    private static RequestContext copy(RequestContext ctx) { return ctx == null ? null : RequestContext.copy(ctx); }
}
