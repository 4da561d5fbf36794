// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };

    /**
     * The name is ignored; threads are unnamed daemons.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) { return new ThreadPoolImpl(Executors.newFixedThreadPool(size, DAEMON)); }
    public static ThreadPool newCachedThreadPool(String name) { return new ThreadPoolImpl(Executors.newCachedThreadPool(DAEMON)); }
}
