// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.audit;

public class Audit {
    public static Auditable audit(String type, String action, Object info) {
        return new Auditable() {
            public void close() { }
        };
    }
}
