// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;
    private boolean timeToLive = true;
    private int maxMemSize;

    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
    public void setMaxMemSize(int maxMemSize) { this.maxMemSize = maxMemSize; }
    public void setTimeToLive(boolean timeToLive) { this.timeToLive = timeToLive; }
}
