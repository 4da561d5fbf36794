// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.trace.tracer;

public class MemSpanTrace implements AutoCloseable {
    public static MemSpanTrace create(String type, String name) { return new MemSpanTrace(); }
    public void close() { }
}
