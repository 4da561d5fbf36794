// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.logorm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.dataentity.entity.DynamicObject;

/** Log rows kept in memory. */
public class LogORM {
    static final List<DynamicObject> ROWS = new CopyOnWriteArrayList<>();

    public static LogORM create() { return new LogORM(); }

    public void insert(List<DynamicObject> rows) { ROWS.addAll(rows); }
}
