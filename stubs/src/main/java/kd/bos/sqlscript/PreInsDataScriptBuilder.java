// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.sqlscript;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The insert script of a table's rows, read as DB.query reads them (the store's records). */
public class PreInsDataScriptBuilder {
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy, String extra) {
        String sql = "select " + fields + " from " + table + (where == null || where.trim().isEmpty() ? "" : " where " + where);
        StringBuilder script = DB.query(route, sql, rs -> {
            StringBuilder b = new StringBuilder();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                b.append("insert into ").append(table).append(" (").append(fields).append(") values (");
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    b.append(i > 1 ? "," : "").append(v == null || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v.toString().replace("'", "''") + "'");
                }
                b.append(");\n");
            }
            return b;
        });
        Map<String, Object> r = new HashMap<>();
        r.put("sql", script.toString());
        return r;
    }
}
