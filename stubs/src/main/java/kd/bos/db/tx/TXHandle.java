// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private final String name;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        this.outer = CURRENT.get();
        CURRENT.set(this);
    }

    public static TXHandle get() {
        return CURRENT.get();
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
    }

    public void close() {
        if (CURRENT.get() == this) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
