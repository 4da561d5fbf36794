// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task);
    void execute(Runnable task, RequestContext ctx);
    <T> Future<T> submit(Callable<T> task);
    <T> Future<T> submit(Callable<T> task, RequestContext ctx);
    void close();
}
