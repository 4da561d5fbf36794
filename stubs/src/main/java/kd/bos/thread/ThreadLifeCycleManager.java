// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    /**
     * Returns the executor itself, unwrapped.
     */
    public static ExecutorService wrapExecutorService(ExecutorService executor) { return executor; }
}
