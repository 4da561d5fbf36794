// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.trace;

public class Tracer {
    public static boolean isTracing() { return false; }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan() {
            public void addTag(String key, String value) { }
            public void close() { }
        };
    }
}
