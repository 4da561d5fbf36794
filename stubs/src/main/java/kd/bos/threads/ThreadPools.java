// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.threads;

import java.util.concurrent.Executors;
import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) { return new ThreadPoolImpl(Executors.newFixedThreadPool(size)); }
    public static ThreadPool newCachedThreadPool(String name) { return new ThreadPoolImpl(Executors.newCachedThreadPool()); }
}
