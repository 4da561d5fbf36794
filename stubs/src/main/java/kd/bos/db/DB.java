// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;

public class DB {
    private static ResultSet emptyResultSet() {
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class || r == long.class || r == short.class || r == byte.class) {
                return r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : r == short.class ? (Object) (short) 0 : (Object) (byte) 0;
            }
            if (r == double.class || r == float.class) {
                return r == double.class ? (Object) 0d : (Object) 0f;
            }
            return null;
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return handler.handle(emptyResultSet());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /**
     * No database: an empty data set whose columns are the select list's names or aliases; a select of aggregates only
     * answers its one row, as a database does over no rows (count 0, the others null).
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> names = new ArrayList<>();
        List<Object> aggregates = new ArrayList<>();
        Matcher m = Pattern.compile("(?is)^\\s*select\\s+(?:distinct\\s+)?(.*?)\\s+from\\s").matcher(sql == null ? "" : sql);
        if (m.find()) {
            int depth = 0;
            StringBuilder col = new StringBuilder();
            for (char c : (m.group(1) + ",").toCharArray()) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    String item = col.toString().trim().toLowerCase(java.util.Locale.ENGLISH);
                    aggregates.add(item.matches("count\\s*\\(.*") ? (Object) 0 : item.matches("(sum|max|min|avg)\\s*\\(.*") ? null : "-");
                    String[] p = col.toString().trim().split("\\s+");
                    String n = p[p.length - 1];
                    names.add(n.substring(n.lastIndexOf('.') + 1).replace("\"", ""));
                    col.setLength(0);
                } else {
                    col.append(c);
                }
            }
        }
        if (!names.isEmpty() && !aggregates.contains("-") && !sql.toLowerCase(java.util.Locale.ENGLISH).matches("(?s).*\\sgroup\\s+by\\s.*")) {
            List<Object[]> row = new ArrayList<>();
            row.add(aggregates.toArray());
            kd.bos.algo.DataType[] types = new kd.bos.algo.DataType[names.size()];
            java.util.Arrays.fill(types, kd.bos.algo.DataType.AnyType);
            return new DataSet(kd.bos.algo.RowMetaFactory.createRowMeta(names.toArray(new String[0]), types), row);
        }
        return DataSet.empty(names.toArray(new String[0]));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return true;
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return 0;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return new int[params == null ? 0 : params.size()];
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return false;
    }

    public static List<String> getTables(DBRoute route) {
        return new ArrayList<>();
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return new ArrayList<>();
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return new ArrayList<>();
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return new ArrayList<>();
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static String[] genStringIds(String table, int count) {
        return ID.genStringIds(count);
    }

    public static String genStringId(String table) {
        return ID.genStringId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
