// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SqlUtil {
    public static void syncInsert(List<Object[]> params, String sql, int batchSize, DBRoute route, boolean sync) {
        for (int i = 0; i < params.size(); i += batchSize) {
            DB.executeBatch(route, sql, params.subList(i, Math.min(params.size(), i + batchSize)));
        }
    }
}
