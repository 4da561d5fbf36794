// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

public class CacheHint {
    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
