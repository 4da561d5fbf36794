// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private final String name;
    private final TXHandle outer;
    private boolean rollback;
    /** The store as it was when this transaction began (the outermost one, or a new one); put back on rollback. */
    private final java.util.Map<String, java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject>> before;

    TXHandle(String name) {
        this(name, false);
    }

    TXHandle(String name, boolean requiresNew) {
        this.name = name;
        this.outer = CURRENT.get();
        this.before = outer == null || requiresNew ? snapshot() : null;
        CURRENT.set(this);
    }

    private static java.util.Map<String, java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject>> snapshot() {
        java.util.Map<String, java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject>> copy = new java.util.HashMap<>();
        kd.bos.orm.impl.ORMImpl.tables().forEach((k, t) -> {
            synchronized (t) {
                copy.put(k, new java.util.LinkedHashMap<>(t));
            }
        });
        return copy;
    }

    public static TXHandle get() {
        return CURRENT.get();
    }

    public String getName() {
        return name;
    }

    /** The transaction's writes are undone when it ends (a joined transaction undoes the one it joined). */
    public void markRollback() {
        rollback = true;
        if (before == null && outer != null) {
            outer.markRollback();
        }
    }

    /**
     * This does nothing in this stub. Writes are already in the shared in-memory tables, and only
     * a marked rollback undoes them, at close. The platform's handle commits a database
     * transaction instead.
     */
    public void commit() {
    }

    public void close() {
        if (rollback && before != null) {
            java.util.Map<String, java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject>> tables = kd.bos.orm.impl.ORMImpl.tables();
            tables.clear();
            before.forEach((k, t) -> tables.put(k, java.util.Collections.synchronizedMap(t)));
        }
        if (CURRENT.get() == this) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
