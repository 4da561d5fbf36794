// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.sqlscript;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;

/** No database behind the stand-in: the generated script holds no rows. */
public class PreInsDataScriptBuilder {
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy, String extra) {
        Map<String, Object> r = new HashMap<>();
        r.put("sql", "");
        return r;
    }
}
