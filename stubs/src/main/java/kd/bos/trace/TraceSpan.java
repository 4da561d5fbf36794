// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    void addTag(String key, String value);
    void close();
}
