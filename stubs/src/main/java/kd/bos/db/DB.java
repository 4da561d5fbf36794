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

    /**
     * A result set over rows (column names for its meta data); values are read by index or name, converted to the
     * getter's type as a driver does.
     */
    private static ResultSet resultSet(List<String> names, List<Object[]> rows) {
        int[] at = {-1};
        Object[] last = {null};
        java.sql.ResultSetMetaData meta = (java.sql.ResultSetMetaData) Proxy.newProxyInstance(DB.class.getClassLoader(),
                new Class<?>[] {java.sql.ResultSetMetaData.class}, (p, m, a) -> "getColumnCount".equals(m.getName()) ? (Object) names.size()
                        : m.getName().matches("getColumn(Name|Label)") ? names.get((Integer) a[0] - 1) : "getColumnType".equals(m.getName()) ? (Object) java.sql.Types.VARCHAR : null);
        ResultSet empty = emptyResultSet();
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if ("next".equals(m.getName())) {
                return ++at[0] < rows.size();
            } else if ("getMetaData".equals(m.getName())) {
                return meta;
            } else if ("wasNull".equals(m.getName())) {
                return last[0] == null;
            } else if (!m.getName().startsWith("get") || a == null || a.length != 1 || at[0] < 0 || at[0] >= rows.size()) {
                return m.invoke(empty, a);
            }
            int i = a[0] instanceof Integer ? (Integer) a[0] - 1 : names.indexOf(String.valueOf(a[0]));
            Object v = i < 0 ? null : rows.get(at[0])[i];
            last[0] = v;
            if (v == null || r == Object.class) {
                return v == null && r.isPrimitive() ? m.invoke(empty, a) : v;
            }
            return r == String.class ? v.toString() : r == java.math.BigDecimal.class ? new java.math.BigDecimal(v.toString())
                    : r == long.class ? (Object) Long.parseLong(v.toString()) : r == int.class ? (Object) Integer.parseInt(v.toString())
                    : r == double.class ? (Object) Double.parseDouble(v.toString()) : r == boolean.class ? (Object) Boolean.valueOf(v.toString())
                    : r == java.sql.Timestamp.class && v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v;
        });
    }

    /**
     * A select on a table: the records of the store's entity of that name (or of "t_<entity>", columns "f<field>"),
     * filtered by its where clause of "col = value" (or ?) joined by and; other statements read no rows.
     */
    private static ResultSet select(String sql, Object[] params) {
        Matcher m = Pattern.compile("(?is)^\\s*select\\s+(.*?)\\s+from\\s+(\\w+)(?:\\s+\\w+)?(?:\\s+where\\s+(.*))?$").matcher(sql == null ? "" : sql.trim());
        if (!m.find() || m.group(1).contains("(")) {
            return emptyResultSet();
        }
        String table = m.group(2).toLowerCase(java.util.Locale.ENGLISH);
        java.util.Map<String, java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject>> tables = kd.bos.orm.impl.ORMImpl.tables();
        boolean prefixed = !tables.containsKey(table) && table.startsWith("t_") && tables.containsKey(table.substring(2));
        java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> records = tables.get(prefixed ? table.substring(2) : table);
        List<kd.bos.dataentity.entity.DynamicObject> found = new ArrayList<>(records == null ? java.util.Collections.emptyList() : records.values());
        List<String> names = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        for (String col : m.group(1).split(",")) {
            String[] p = col.trim().split("(?i)\\s+as\\s+|\\s+");
            String expr = p[0].substring(p[0].indexOf('.') + 1);
            if ("*".equals(expr)) {
                found.stream().findFirst().ifPresent(o -> o.getValues().keySet().forEach(k -> {
                    names.add(k);
                    fields.add(k);
                }));
            } else {
                names.add(p[p.length - 1].substring(p[p.length - 1].indexOf('.') + 1));
                fields.add(prefixed && expr.toLowerCase(java.util.Locale.ENGLISH).startsWith("f") ? expr.substring(1) : expr);
            }
        }
        int param = 0;
        for (String cond : m.group(3) == null ? new String[0] : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = Pattern.compile("\\s*(?:\\w+\\.)?(\\w+)\\s*=\\s*(\\?|'([^']*)'|(-?\\d+))\\s*").matcher(cond);
            Matcher in = Pattern.compile("(?i)\\s*(?:\\w+\\.)?(\\w+)\\s+in\\s*\\(([^)]*)\\)\\s*").matcher(cond);
            if (in.matches()) {
                String field = prefixed && in.group(1).toLowerCase(java.util.Locale.ENGLISH).startsWith("f") ? in.group(1).substring(1) : in.group(1);
                List<String> values = new ArrayList<>();
                for (String v : in.group(2).split(",")) {
                    values.add(v.trim().replaceAll("^'|'$", ""));
                }
                found.removeIf(o -> !values.contains(String.valueOf(plain(o.get(field)))));
            } else if (c.matches()) {
                String field = prefixed && c.group(1).toLowerCase(java.util.Locale.ENGLISH).startsWith("f") ? c.group(1).substring(1) : c.group(1);
                Object value = "?".equals(c.group(2)) ? (params != null && param < params.length ? params[param++] : null) : c.group(3) != null ? c.group(3) : c.group(4);
                found.removeIf(o -> !String.valueOf(value).equals(String.valueOf(plain(o.get(field)))));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : found) {
            rows.add(fields.stream().map(f -> plain(o.get(f))).toArray());
        }
        return resultSet(names, rows);
    }

    private static Object plain(Object v) {
        return v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue()
                : v instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return handler.handle(select(sql, params));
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

    /** A table exists when the store holds records of its entity (or the entity declares fields): "<entity>" or "t_<entity>". */
    public static boolean exitsTable(DBRoute route, String table) {
        String t = table.toLowerCase(java.util.Locale.ENGLISH);
        for (String entity : t.startsWith("t_") ? new String[] {t, t.substring(2)} : new String[] {t}) {
            java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.orm.impl.ORMImpl.tables().get(entity);
            if (rows != null && !rows.isEmpty() || kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().size() > 1) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getTables(DBRoute route) {
        return new ArrayList<>();
    }

    /** A table's columns: of the store's entity of that name, its declared fields (of "t_<entity>", "f<field>"). */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        String t = table.toLowerCase(java.util.Locale.ENGLISH);
        boolean prefixed = t.startsWith("t_");
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.entity.EntityMetadataCache.getDataEntityType(prefixed ? t.substring(2) : t).getProperties()) {
            names.add((prefixed ? "f" : "") + p.getName());
        }
        return names;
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
