// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public boolean equals(Object o) {
        return o instanceof DBRoute && routeKey.equals(((DBRoute) o).routeKey);
    }

    public int hashCode() {
        return routeKey.hashCode();
    }

    public String toString() {
        return routeKey;
    }
}
