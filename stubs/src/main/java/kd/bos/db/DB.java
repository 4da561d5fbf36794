// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;

/**
 * Answers the host platform's database calls from the in-memory record store that ORMImpl.tables()
 * holds, not from a database, and never uses the route. Each statement is matched by regular
 * expressions and carried out over those records, so only the SQL forms parsed here take effect;
 * the host platform's class sends the statement to the database the route names.
 */
public class DB {
    /** The primary-key columns of tables, by table (lower case), as the DDL run through execute declared them. */
    private static final Map<String, List<String>> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The primary keys by table that DDL declared (the launcher's data file keeps them between runs). */
    public static Map<String, List<String>> primaryKeys() {
        return KEYS;
    }

    /**
     * DDL: "alter table <t> add constraint <name> primary key(<columns>)" (also behind "if not exists (...)", then only
     * when the table has no key yet) records the table's key columns; "drop table <t>" forgets them and its records.
     */
    private static void define(String sql) {
        // Only these two DDL forms are read; any other DDL, a create table or an added column
        // among them, leaves the store as it was, where a database would carry it out.
        Matcher key = Pattern.compile("(?is)(\\s*if\\s+not\\s+exists\\s*\\(.*?\\))?\\s*alter\\s+table\\s+(\\w+)\\s+add\\s+constraint\\s+\\w+\\s+primary\\s+key\\s*\\(([^)]*)\\)\\s*;?\\s*").matcher(sql);
        Matcher drop = Pattern.compile("(?is)\\s*drop\\s+table\\s+(\\w+)\\s*;?\\s*").matcher(sql);
        if (key.matches() && (key.group(1) == null || !KEYS.containsKey(key.group(2).toLowerCase(Locale.ENGLISH)))) {
            List<String> columns = new ArrayList<>();
            for (String c : key.group(3).split(",")) {
                columns.add(c.trim().toLowerCase(Locale.ENGLISH));
            }
            KEYS.put(key.group(2).toLowerCase(Locale.ENGLISH), columns);
            keyed(key.group(2).toLowerCase(Locale.ENGLISH));
        } else if (drop.matches()) {
            KEYS.remove(drop.group(1).toLowerCase(Locale.ENGLISH));
            write("delete from " + drop.group(1), null);
        }
    }

    /** A t_ table keyed by one column other than fid: its entity's records are keyed by that column's field (fid stays a field). */
    public static void keyed(String table) {
        List<String> key = KEYS.get(table);
        if (key != null && key.size() == 1 && !"fid".equals(key.get(0)) && table.startsWith("t_")) {
            kd.bos.entity.EntityMetadataCache.getDataEntityType(table.substring(2)).setPrimaryKey(
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(column(key.get(0), true), Object.class, null));
        }
    }

    /** Parameters as values: a SqlParameter stands for its value. */
    private static Object[] values(Object[] params) {
        Object[] values = params == null ? null : Arrays.copyOf(params, params.length, Object[].class);
        for (int i = 0; values != null && i < values.length; i++) {
            values[i] = values[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) values[i]).getValue() : values[i];
        }
        return values;
    }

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
        // Every column is reported as VARCHAR whatever its values, where a driver reports each
        // column's declared type.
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
                // Methods other than these getters, a two-argument getter such as
                // getObject(column, type) among them, fall back to the empty result set and answer
                // false, 0 or null, where a driver would read the value or throw.
                return m.invoke(empty, a);
            }
            // A name is looked up with its case as written, and an unknown name reads as null; a
            // JDBC driver matches column labels without regard to case and throws for an unknown
            // one.
            int i = a[0] instanceof Integer ? (Integer) a[0] - 1 : names.indexOf(String.valueOf(a[0]));
            Object v = i < 0 ? null : rows.get(at[0])[i];
            last[0] = v;
            if (v == null || r == Object.class) {
                return v == null && r.isPrimitive() ? m.invoke(empty, a) : v;
            }
            return r == String.class ? v.toString() : r == BigDecimal.class ? new BigDecimal(v.toString())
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
        List<String> names = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        return read(sql, params, names, rows) == null ? emptyResultSet() : resultSet(names, rows);
    }

    /**
     * The names and rows of a plain select (as select's): null when it is none, else whether the store holds its table.
     * Also "<select> union [all] <select>" (each part its own ? parameters; union without all answers each row once) and
     * tables joined ("from <t1> <a>, <t2> <b>" with the join in the where clause, or "[left|inner] join <t2> <b> on <condition>":
     * left, a missing joined record gives null columns; inner, a row per matching pair), a bracketed select's rows as a table;
     * the where clause may name any alias; "group by" with max/min/sum/count; a quoted literal in the select list answers that text.
     */
    private static Boolean read(String sql, Object[] params, List<String> names, List<Object[]> rows) {
        return read(sql, params, names, rows, null);
    }

    /** A select (as read's) inside another, its columns of an alias it doesn't hold read from the enclosing row (outer). */
    private static Boolean read(String sql, Object[] params, List<String> names, List<Object[]> rows, Function<String, Object> outer) {
        params = values(params);
        sql = spaces(sql);
        Matcher union = Pattern.compile("(?is)\\s+union(\\s+all)?\\s+").matcher(sql == null ? "" : sql);
        if (union.find()) {
            String first = sql.substring(0, union.start());
            int n = first.length() - first.replace("?", "").length();
            Object[] rest = params == null || n >= params.length ? null : Arrays.copyOfRange(params, n, params.length);
            List<Object[]> more = new ArrayList<>();
            Boolean a = read(first, params, names, rows);
            Boolean b = read(sql.substring(union.end()), rest, new ArrayList<>(), more);
            rows.addAll(more);
            Set<List<Object>> once = new HashSet<>();
            rows.removeIf(r -> union.group(1) == null && !once.add(Arrays.asList(r)));
            return a == null || b == null ? null : a || b;
        }
        // "select count(*) [as] <name> from (<select>) <alias>": the number of the inner select's rows
        Matcher count = Pattern.compile("(?is)^\\s*select\\s+count\\s*\\(\\s*\\*\\s*\\)\\s+(?:as\\s+)?(\\w+)\\s+from\\s*\\((.*)\\)\\s*\\w*\\s*$").matcher(sql == null ? "" : sql);
        if (count.matches()) {
            List<Object[]> inner = new ArrayList<>();
            Boolean held = read(count.group(2), params, new ArrayList<>(), inner);
            if (Boolean.TRUE.equals(held)) {
                names.add(count.group(1));
                rows.add(new Object[] {inner.size()});
            }
            return held;
        }
        // "select count(<col>|*|1) [as] <name> from <table> ...": the number of its rows (of those whose column holds a value)
        Matcher counted = Pattern.compile("(?is)^\\s*select\\s+count\\s*\\(\\s*([\\w.]+|\\*)\\s*\\)\\s+(?:as\\s+)?(\\w+)\\s+(from\\s+\\w.*)$").matcher(sql == null ? "" : sql);
        if (counted.matches()) {
            boolean any = counted.group(1).matches("\\*|\\d+");
            List<Object[]> inner = new ArrayList<>();
            Boolean held = read("select " + (any ? "'1'" : counted.group(1)) + " " + counted.group(3), params, new ArrayList<>(), inner);
            if (Boolean.TRUE.equals(held)) {
                names.add(counted.group(2));
                rows.add(new Object[] {(int) inner.stream().filter(r -> r[0] != null).count()});
            }
            return held;
        }
        // "group by" the selected columns themselves (no aggregates): the distinct rows
        Matcher grouped = Pattern.compile("(?is)^\\s*select\\s+([\\w.,\\s]+?)\\s+from\\s+(.*?)\\s+group\\s+by\\s+([\\w.,\\s]+?)\\s*$").matcher(sql == null ? "" : sql);
        if (grouped.matches() && grouped.group(1).replaceAll("\\s", "").equalsIgnoreCase(grouped.group(3).replaceAll("\\s", ""))) {
            sql = "select distinct " + grouped.group(1) + " from " + grouped.group(2);
        }
        String text = sql == null ? "" : sql.trim().replaceFirst("(?is)^select\\s+distinct\\s*\\(\\s*([\\w.]+)\\s*\\)", "select distinct $1")
                .replaceFirst("(?is)^select\\s+distinct\\s+", "select ");
        boolean distinct = sql != null && !text.equals(sql.trim());
        List<Object> given = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
        text = subselects(text, given);
        params = params == null ? null : given.toArray();
        // a table joined with its multi-language table (<table>_l) on fid: the same records, their texts in the language
        Matcher locale = Pattern.compile("(?is)\\sfrom\\s+(\\w+)\\s+(?:as\\s+)?(\\w+)\\s*,\\s*\\1_l\\s+(?:as\\s+)?(\\w+)\\s+where\\s+\\2\\.fid\\s*=\\s*\\3\\.fid(?:\\s+and\\s+(.*))?$").matcher(text);
        if (locale.find()) {
            text = text.substring(0, locale.start()) + " from " + locale.group(1) + (locale.group(4) == null ? "" : " where " + locale.group(4));
        }
        text = text.replaceFirst("\\s*;\\s*$", "");
        // Only a trailing order by of one column is recognised; a database also orders by several
        // columns.
        Matcher order = Pattern.compile("(?is)\\s+order\\s+by\\s+([\\w.]+)(?:\\s+(asc|desc))?\\s*$").matcher(text);
        text = order.find() ? text.substring(0, order.start()) : text;
        order.reset();
        List<String> top = outside(text, "(?is)\\s+from\\s+");
        Matcher m = Pattern.compile("(?is)^\\s*select\\s+(.*)$").matcher(top.get(0));
        if (top.size() < 2 || !m.matches()) {
            return null;
        }
        List<String> tail = outside(String.join(" from ", top.subList(1, top.size())), "(?is)\\s+group\\s+by\\s+");
        List<String> fromWhere = outside(tail.get(0), "(?is)\\s+where\\s+");
        String where = fromWhere.size() > 1 ? String.join(" where ", fromWhere.subList(1, fromWhere.size())) : null;
        Object[] args = params;
        int[] at = {0};
        // the from list: tables (or a bracketed select, its rows a table) joined by commas (their join in the where clause) or by
        // [left|inner] join ... on <condition>; each row holds one record of each, a left join's missing one null
        List<Source> sources = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        Matcher sep = Pattern.compile("(?is)\\s*,\\s*|\\s+(?:(left|inner|cross)\\s+(?:outer\\s+)?)?join\\s+").matcher(fromWhere.get(0));
        List<String> parts = outside(fromWhere.get(0), sep.pattern().pattern());
        kinds.add("from");
        while (sep.find()) {
            String before = fromWhere.get(0).substring(0, sep.start());
            if (before.length() - before.replace("(", "").length() == before.length() - before.replace(")", "").length()) {
                kinds.add(sep.group().trim().isEmpty() || sep.group().trim().equals(",") ? "," : sep.group(1) == null ? "inner" : sep.group(1).toLowerCase(Locale.ENGLISH));
            }
        }
        Map<String, Map<Object, DynamicObject>> tables = kd.bos.orm.impl.ORMImpl.tables();
        List<Object[]> found = new ArrayList<>();
        Function<Object[], Function<String, Object>> value = r -> c -> sources.isEmpty() ? null : Source.value(sources, r, c, outer);
        Boolean held = null;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).trim();
            Source s = new Source();
            String rest;
            if (part.startsWith("(")) {
                int close = part.lastIndexOf(')');
                String inner = part.substring(1, close);
                int own = inner.length() - inner.replace("?", "").length();
                Object[] taken = args == null ? null : Arrays.copyOfRange(args, Math.min(at[0], args.length), Math.min(at[0] + own, args.length));
                at[0] += own;
                s.derived = new ArrayList<>();
                List<Object[]> derived = new ArrayList<>();
                if (read(inner, taken, s.derived, derived) == null) {
                    return null;
                }
                s.rows = new ArrayList<>(derived);
                rest = part.substring(close + 1);
            } else {
                Matcher t = Pattern.compile("(?is)^(\\w+)(.*)$").matcher(part);
                if (!t.matches()) {
                    return null;
                }
                String table = table(t.group(1));
                s.prefixed = !tables.containsKey(table) && table.startsWith("t_") && tables.containsKey(table.substring(2));
                Map<Object, DynamicObject> records = tables.get(s.prefixed ? table.substring(2) : table);
                s.prefixed |= records == null && table.startsWith("t_");
                s.rows = records == null ? new ArrayList<>() : new ArrayList<>(records.values());
                held = i == 0 ? records != null : held;
                s.alias = t.group(1);
                rest = t.group(2);
            }
            Matcher a = Pattern.compile("(?is)^\\s*(?:as\\s+)?(?!on\\b)(\\w+)?(?:\\s+on\\s+(.*))?\\s*$").matcher(rest);
            if (!a.matches()) {
                return null;
            }
            s.alias = a.group(1) != null ? a.group(1) : s.alias;
            sources.add(s);
            held = i == 0 && s.derived != null ? Boolean.TRUE : held;
            Predicate<Object[]> on = a.group(2) == null ? r -> true : condition(a.group(2), (r, c) -> value.apply(r).apply(c), args, at);
            List<Object[]> joined = new ArrayList<>();
            for (Object[] r : i == 0 ? java.util.Collections.singletonList(new Object[parts.size()]) : found) {
                boolean any = false;
                for (Object item : s.rows) {
                    Object[] next = r.clone();
                    next[i] = item;
                    if (on.test(next)) {
                        joined.add(next);
                        any = true;
                    }
                }
                if (!any && "left".equals(kinds.get(i))) {
                    joined.add(r.clone());
                }
            }
            found = joined;
        }
        List<Function<Object[], Object>> fields = new ArrayList<>();
        Map<Integer, String> aggregates = new HashMap<>();
        for (String col : outside(m.group(1), ",")) {
            Matcher agg = Pattern.compile("(?is)\\s*(max|min|sum|count)\\s*\\(\\s*([\\w.*]+)\\s*\\)\\s*(?:(?:as\\s+)?(\\w+))?\\s*").matcher(col);
            if (agg.matches()) {
                aggregates.put(fields.size(), agg.group(1).toLowerCase(Locale.ENGLISH));
                names.add(agg.group(3) != null ? agg.group(3) : agg.group(0).trim());
                String c = agg.group(2);
                fields.add(c.equals("*") ? r -> 1 : r -> value.apply(r).apply(c));
                continue;
            }
            if (col.contains("(")) {
                // A column holding any other function or bracketed expression makes the whole
                // select read as nothing (null, so an empty result), where a database would
                // compute it.
                return null;
            }
            String[] p = col.trim().split("(?i)\\s+as\\s+|\\s+");
            String expr = p[0].substring(p[0].indexOf('.') + 1);
            if ("*".equals(expr)) {
                // all columns of the first table (or of the alias named: f<field> of a t_ table); a name already listed keeps its first column
                int i = p[0].contains(".") ? Source.alias(sources, p[0].substring(0, p[0].indexOf('.'))) : 0;
                Source s = sources.get(Math.max(0, i));
                boolean named = p[0].contains(".") && i > 0;
                found.stream().filter(o -> o[Math.max(0, i)] != null).findFirst().ifPresent(o -> s.columns(o[Math.max(0, i)]).forEach(k -> {
                    String n = (named && s.prefixed ? "f" : "") + k;
                    if (!named || !names.contains(n)) {
                        names.add(n);
                        fields.add(r -> r[Math.max(0, i)] == null ? null : s.get(r[Math.max(0, i)], k, false));
                    }
                }));
                continue;
            }
            names.add(p[p.length - 1].substring(p[p.length - 1].indexOf('.') + 1));
            fields.add(expr.matches("'.*'") ? r -> expr.substring(1, expr.length() - 1) : r -> value.apply(r).apply(p[0]));
        }
        if (where != null) {
            // the where clause as an update's (and/or, brackets, =, <>, !=, <, >, is [not] null, in, [not] like, [not] exists), on any alias's columns
            Predicate<Object[]> test = condition(where, (r, c) -> value.apply(r).apply(c), args, at);
            found.removeIf(test.negate());
        }
        if (order.find()) {
            // "order by <col> [asc|desc]": the rows in that column's order
            String by = order.group(1);
            java.util.Comparator<Object[]> up = (x, y) -> kd.bos.orm.query.QFilter.compare(value.apply(x).apply(by), value.apply(y).apply(by));
            found.sort("desc".equalsIgnoreCase(order.group(2)) ? up.reversed() : up);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] o : found) {
            result.add(fields.stream().map(f -> f.apply(o)).toArray());
        }
        // Over no matching rows this gives no row at all, where a database answers one row for
        // aggregates without group by (count 0, the others null).
        if (!aggregates.isEmpty() || tail.size() > 1) {
            // "group by <cols>" (or aggregates over all rows): a row per group, max/min/sum/count of its rows' values
            Map<List<Object>, List<Object[]>> groups = new java.util.LinkedHashMap<>();
            for (int r = 0; r < found.size(); r++) {
                List<Object> key = new ArrayList<>();
                for (String c : tail.size() > 1 ? outside(tail.get(1), ",") : new ArrayList<String>()) {
                    key.add(value.apply(found.get(r)).apply(c.trim()));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(result.get(r));
            }
            result.clear();
            for (List<Object[]> g : groups.values()) {
                Object[] row = g.get(0).clone();
                aggregates.forEach((i, f) -> {
                    List<Object> vs = new ArrayList<>();
                    g.forEach(r -> {
                        if (r[i] != null) {
                            vs.add(r[i]);
                        }
                    });
                    row[i] = "count".equals(f) ? (Object) vs.size() : vs.isEmpty() ? null : "sum".equals(f)
                            ? vs.stream().map(v -> new BigDecimal(v.toString())).reduce(BigDecimal.ZERO, BigDecimal::add)
                            : vs.stream().max((x, y) -> "max".equals(f) ? kd.bos.orm.query.QFilter.compare(x, y) : kd.bos.orm.query.QFilter.compare(y, x)).get();
                });
                result.add(row);
            }
        }
        Set<List<Object>> seen = new HashSet<>();
        for (Object[] row : result) {
            if (!distinct || seen.add(Arrays.asList(row))) {
                rows.add(row);
            }
        }
        return held;
    }

    /** A table of a select's from list: a store's records (an alias, f<field> columns of a t_ table) or a bracketed select's rows. */
    private static final class Source {
        String alias;
        boolean prefixed;
        List<String> derived;
        List<Object> rows;

        /** A column of this table's row: a record's field, or the bracketed select's column of that name. */
        Object get(Object row, String column, boolean read) {
            if (row instanceof DynamicObject) {
                return plain(((DynamicObject) row).get(read ? field((DynamicObject) row, column, prefixed) : column));
            }
            int i = index(derived, column.substring(column.indexOf('.') + 1));
            return i < 0 ? null : ((Object[]) row)[i];
        }

        /** Whether this table's row holds the column. */
        boolean holds(Object row, String column) {
            if (row instanceof DynamicObject) {
                String f = field((DynamicObject) row, column, prefixed);
                return ((DynamicObject) row).getValues().containsKey(f) || ((DynamicObject) row).getDynamicObjectType().getProperty(f) != null;
            }
            return row != null && index(derived, column) >= 0;
        }

        java.util.Collection<String> columns(Object row) {
            return row instanceof DynamicObject ? ((DynamicObject) row).getValues().keySet() : derived;
        }

        static int index(List<String> names, String name) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }

        static int alias(List<Source> sources, String alias) {
            for (int i = 0; i < sources.size(); i++) {
                if (alias.equalsIgnoreCase(sources.get(i).alias)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * A column of a joined row: "<alias>.<col>" of that table (an alias the select doesn't hold: the enclosing select's, for
         * a correlated sub-select), a bare column of the first table holding it, else the first table's.
         */
        static Object value(List<Source> sources, Object[] row, String column, Function<String, Object> outer) {
            String c = column.trim();
            int i = c.indexOf('.') > 0 ? alias(sources, c.substring(0, c.indexOf('.'))) : -1;
            if (i < 0 && c.indexOf('.') > 0 && outer != null) {
                return outer.apply(c);
            }
            for (int j = 0; i < 0 && j < sources.size() && j < row.length; j++) {
                i = sources.get(j).holds(row[j], c) ? j : -1;
            }
            i = Math.max(0, i);
            return i >= row.length || row[i] == null ? null : sources.get(i).get(row[i], c, true);
        }
    }

    /**
     * "<col> in (select <col> from <table> [where ...])" in a where clause: the inner select's values (its first column) in its
     * place, as a list (one that matches nothing when it answers no row); its ? parameters are the statement's, in order.
     */
    private static String subselects(String sql, List<Object> params) {
        Matcher s = Pattern.compile("(?is)\\bin\\s*\\(\\s*select\\s").matcher(sql);
        if (!s.find()) {
            return sql;
        }
        int open = sql.indexOf('(', s.start());
        List<Object[]> rows = new ArrayList<>();
        int close = innerSelect(sql, open, params, rows);
        List<String> values = new ArrayList<>();
        for (Object[] r : rows) {
            values.add(r[0] instanceof Number ? r[0].toString() : "'" + r[0] + "'");
        }
        String list = values.isEmpty() ? "'" + java.util.UUID.randomUUID() + "'" : String.join(",", values);
        return subselects(sql.substring(0, open) + "(" + list + ")" + sql.substring(Math.min(close + 1, sql.length())), params);
    }

    /**
     * "= (select <col> from ...)" in a statement: the inner select's first row's first column in its place (null when it answers
     * none); its ? parameters are the statement's, in order.
     */
    private static String scalars(String sql, List<Object> params) {
        Matcher s = Pattern.compile("(?is)=\\s*\\(\\s*select\\s").matcher(sql);
        if (!s.find()) {
            return sql;
        }
        int open = sql.indexOf('(', s.start());
        List<Object[]> rows = new ArrayList<>();
        int close = innerSelect(sql, open, params, rows);
        Object v = rows.isEmpty() ? null : rows.get(0)[0];
        String value = v == null ? "null" : v instanceof Number ? v.toString() : "'" + v + "'";
        return scalars(sql.substring(0, open) + value + sql.substring(Math.min(close + 1, sql.length())), params);
    }

    /**
     * The select in brackets opening at sql's index open: its rows read into rows. Its ? take the statement's parameters in their
     * order (those before it in the outer statement first); they are used up. Answers the index of its closing bracket.
     */
    private static int innerSelect(String sql, int open, List<Object> params, List<Object[]> rows) {
        int close = open;
        for (int depth = 0; close < sql.length(); close++) {
            depth += sql.charAt(close) == '(' ? 1 : sql.charAt(close) == ')' ? -1 : 0;
            if (depth == 0) {
                break;
            }
        }
        String inner = sql.substring(open + 1, close);
        int before = sql.substring(0, open).length() - sql.substring(0, open).replace("?", "").length();
        int own = inner.length() - inner.replace("?", "").length();
        List<Object> taken = new ArrayList<>();
        for (int i = 0; i < own && before < params.size(); i++) {
            taken.add(params.remove(before));
        }
        read(inner, own == 0 ? null : taken.toArray(), new ArrayList<>(), rows);
        return close;
    }

    /** A table's name in the store, lower case: a table the data file names as another entity's is "t_<that entity>". */
    private static String table(String name) {
        String t = name.toLowerCase(Locale.ENGLISH);
        String entity = kd.bos.orm.impl.ORMImpl.names().get(t);
        return entity == null ? t : t.startsWith("t_") ? "t_" + entity : entity;
    }

    /** The field a column names: "f<field>" of a "t_<entity>" table, else the column itself. */
    private static String column(String name, boolean prefixed) {
        return prefixed && name.toLowerCase(Locale.ENGLISH).startsWith("f") ? name.substring(1) : name;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v;
    }

    /**
     * The handler gets a result set built from the store's records (see select), not one a
     * database returned, and the route goes unused.
     */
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
     * A plain select of a table the store holds answers its rows (as DB.query); else an empty data set whose columns are
     * the select list's names or aliases; a select of aggregates only answers its one row, as a database does over no
     * rows (count 0, the others null).
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // algoKey and route go unused, and the rows are read into memory at once rather than
        // fetched from a database.
        List<String> stored = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        if (Boolean.TRUE.equals(read(sql, params, stored, rows))) {
            // a plain select of a table the store holds: its rows
            kd.bos.algo.DataType[] types = new kd.bos.algo.DataType[stored.size()];
            Arrays.fill(types, kd.bos.algo.DataType.AnyType);
            return new DataSet(kd.bos.algo.RowMetaFactory.createRowMeta(stored.toArray(new String[0]), types), rows);
        }
        List<String> names = new ArrayList<>();
        List<Object> aggregates = new ArrayList<>();
        Matcher m = Pattern.compile("(?is)^\\s*select\\s+(?:distinct\\s+)?(.*?)\\s+from\\s").matcher(sql == null ? "" : sql);
        if (m.find()) {
            int depth = 0;
            StringBuilder col = new StringBuilder();
            for (char c : (m.group(1) + ",").toCharArray()) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    String item = col.toString().trim().toLowerCase(Locale.ENGLISH);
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
        if (!names.isEmpty() && !aggregates.contains("-") && !sql.toLowerCase(Locale.ENGLISH).matches("(?s).*\\sgroup\\s+by\\s.*")) {
            List<Object[]> row = new ArrayList<>();
            row.add(aggregates.toArray());
            kd.bos.algo.DataType[] types = new kd.bos.algo.DataType[names.size()];
            Arrays.fill(types, kd.bos.algo.DataType.AnyType);
            return new DataSet(kd.bos.algo.RowMetaFactory.createRowMeta(names.toArray(new String[0]), types), row);
        }
        return DataSet.empty(names.toArray(new String[0]));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * An update or delete on a table of the store (entity "<table>", or "t_<entity>" with columns "f<field>", a reference's
     * also "f<field>id"): "update <t> set <col> = <value>, ... [where ...]" or "delete from <t> [where ...]". A value is a
     * ? parameter, a number, 'text', null, {ts'yyyy-MM-dd HH:mm:ss'}, NOW(), DATEADD(NOW(), <seconds>), a column, or
     * (case when <condition> then <value> else <value> end); the where clause holds "<col> =|<>|<|<=|>|>= <value>",
     * "<col> is [not] null" and "<col> in (...)" joined by and/or. Answers the number of records changed; other
     * statements change nothing; an insert adds a record (insert).
     */
    private static int write(String sql, Object[] params) {
        params = values(params);
        sql = spaces(sql);
        List<Object> given = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
        // a trailing ";" ends the statement
        String text = scalars(subselects(sql == null ? "" : sql.trim().replaceFirst("\\s*;$", ""), given), given);
        params = params == null ? null : given.toArray();
        Matcher insert = Pattern.compile("(?is)insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*;?").matcher(text);
        if (insert.matches()) {
            return insert(table(insert.group(1)), insert.group(2).split(","), kd.bos.orm.impl.ORMImpl.items(insert.group(3)), params);
        }
        Matcher update = Pattern.compile("(?is)update\\s+(\\w+)\\s+set\\s+(.*?)(?:\\s+where\\s+(.*))?").matcher(text);
        Matcher delete = Pattern.compile("(?is)delete\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?").matcher(text);
        boolean isUpdate = update.matches();
        if (!isUpdate && !delete.matches()) {
            // Any statement but insert, update and delete, such as a merge or a create, changes
            // nothing and counts 0, where the database would run it.
            return 0;
        }
        String table = table((isUpdate ? update : delete).group(1));
        Map<String, Map<Object, DynamicObject>> tables = kd.bos.orm.impl.ORMImpl.tables();
        boolean prefixed = !tables.containsKey(table) && table.startsWith("t_") && tables.containsKey(table.substring(2));
        Map<Object, DynamicObject> records = tables.get(prefixed ? table.substring(2) : table);
        if (records == null) {
            return 0;
        }
        int[] at = {0};
        List<String> columns = new ArrayList<>();
        List<Function<DynamicObject, Object>> values = new ArrayList<>();
        for (String item : isUpdate ? kd.bos.orm.impl.ORMImpl.items(update.group(2)) : new ArrayList<String>()) {
            columns.add(item.substring(0, item.indexOf('=')).trim());
            values.add(term(item.substring(item.indexOf('=') + 1), prefixed, params, at));
        }
        String where = (isUpdate ? update : delete).group(isUpdate ? 3 : 2);
        Predicate<DynamicObject> matches = where == null ? o -> true : condition(where, prefixed, params, at);
        int n = 0;
        Map<String, DynamicObject> changed = new HashMap<>();
        // Changes apply to each record in place as it matches, so if a later value throws, the
        // records already changed stay changed, where a database statement fails as a whole.
        synchronized (records) {
            for (Iterator<DynamicObject> i = records.values().iterator(); i.hasNext();) {
                DynamicObject o = i.next();
                if (!matches.test(o)) {
                    continue;
                }
                n++;
                if (!isUpdate) {
                    i.remove();
                    continue;
                }
                changed.put(String.valueOf(o.getPkValue()), o);
                List<Object> now = new ArrayList<>();
                values.forEach(v -> now.add(v.apply(o)));
                for (int c = 0; c < columns.size(); c++) {
                    String field = field(o, columns.get(c), prefixed);
                    Object v = now.get(c);
                    Object old = o.get(field);
                    kd.bos.dataentity.metadata.IDataEntityProperty declared = o.getDynamicObjectType().getProperty(field);
                    String entity = old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName()
                            : declared instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) declared).getBaseEntityId() : null;
                    if (entity != null && v instanceof Number) {
                        // a reference's column holds the referenced record's id: the stored record (none for 0)
                        List<DynamicObject> ref = new kd.bos.orm.impl.ORMImpl().load(entity, new Object[] {v});
                        v = ref.isEmpty() ? ((Number) v).longValue() == 0 ? null : v : ref.get(0);
                    }
                    // the value takes the type the field holds (a status held as text, a number as decimal)
                    o.set(field, v != null && old instanceof String ? v.toString() : v instanceof Number && old instanceof BigDecimal
                            ? new BigDecimal(v.toString()) : v instanceof Number && old instanceof Integer ? (Object) ((Number) v).intValue() : v);
                }
            }
        }
        // Records hold referenced records as objects, so the copies that other records and their
        // entry rows hold are given the new values; a database stores only the id and has nothing
        // to pass on.
        if (!changed.isEmpty()) {
            String entity = prefixed ? table.substring(2) : table;
            for (Map<Object, DynamicObject> t : tables.values()) {
                synchronized (t) {
                    t.values().forEach(o -> refresh(o, entity, changed, true));
                }
            }
        }
        return n;
    }

    /**
     * "insert into <table>(<columns>) values(<values>)": one record of the store's entity of that table ("<table>", else
     * "t_<entity>" with columns "f<field>", a table the store does not hold yet too), its id from the "id" column (the
     * declared key's column when that is one other than fid) or generated; a column "<field>id" of a reference the entity declares holds that record. Answers 1.
     */
    private static int insert(String table, String[] columns, List<String> values, Object[] params) {
        boolean prefixed = !kd.bos.orm.impl.ORMImpl.tables().containsKey(table) && table.startsWith("t_");
        DynamicObject o = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(prefixed ? table.substring(2) : table));
        int[] at = {0};
        for (int i = 0; i < columns.length && i < values.size(); i++) {
            String c = columns[i].trim().toLowerCase(Locale.ENGLISH);
            String name = column(c, prefixed);
            String base = name.endsWith("id") ? name.substring(0, name.length() - 2) : "";
            kd.bos.dataentity.metadata.IDataEntityProperty ref = o.getDynamicObjectType().getProperty(name) == null ? o.getDynamicObjectType().getProperty(base) : null;
            Object v = term(values.get(i), prefixed, params, at).apply(o);
            if (ref instanceof kd.bos.entity.property.BasedataProp && v != null) {
                List<DynamicObject> found = new kd.bos.orm.impl.ORMImpl().load(((kd.bos.entity.property.BasedataProp) ref).getBaseEntityId(), new Object[] {v});
                o.set(base, found.isEmpty() ? v : found.get(0));
            } else {
                o.set(name, v);
            }
        }
        new kd.bos.orm.impl.ORMImpl().save(new DynamicObject[] {o});
        return 1;
    }

    /** The copies of updated records that records (and their entry rows) hold as references read the update too. */
    private static void refresh(DynamicObject o, String entity, Map<String, DynamicObject> changed, boolean rows) {
        for (Object v : o.getValues().values()) {
            DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : null;
            if (ref != null && entity.equalsIgnoreCase(ref.getDynamicObjectType().getName()) && changed.containsKey(String.valueOf(ref.getPkValue()))
                    && changed.get(String.valueOf(ref.getPkValue())) != ref) {
                ref.getValues().putAll(changed.get(String.valueOf(ref.getPkValue())).getValues());
            } else if (rows && v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(e -> refresh(e, entity, changed, false));
            }
        }
    }

    /** The field of a record a column names: "f<field>" of a t_ table; "<field>id" of a field the record neither holds nor declares is the reference <field>. */
    private static String field(DynamicObject o, String column, boolean prefixed) {
        String c = column.trim().substring(column.trim().indexOf('.') + 1);
        String name = column(c, prefixed);
        String base = name.toLowerCase(Locale.ENGLISH).endsWith("id") ? name.substring(0, name.length() - 2) : "";
        boolean known = o.get(name) != null || o.getDynamicObjectType().getProperty(name) != null;
        return named(o, known || base.isEmpty() ? name : base);
    }

    /** The name the record holds or declares a field under, whatever the case the statement writes it in. */
    private static String named(DynamicObject o, String name) {
        if (o.getValues().containsKey(name)) {
            return name;
        }
        for (String k : o.getValues().keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        kd.bos.dataentity.metadata.IDataEntityProperty p = o.getDynamicObjectType().getProperty(name);
        return p != null && p.getName() != null ? p.getName() : name;
    }

    /** A value of an update or a condition, its ? parameters taken in order. */
    private static Function<DynamicObject, Object> term(String text, boolean prefixed, Object[] params, int[] at) {
        return term(text, columns(prefixed), params, at);
    }

    /** A record's column read as a value: "f<field>" of a t_ table (see field). */
    private static BiFunction<DynamicObject, String, Object> columns(boolean prefixed) {
        return (o, c) -> plain(o.get(field(o, c, prefixed)));
    }

    /** A value of an update or a condition on a row (its columns read by col), its ? parameters taken in order. */
    private static <T> Function<T, Object> term(String text, BiFunction<T, String, Object> col, Object[] params, int[] at) {
        String t = text.trim();
        Matcher when = Pattern.compile("(?is)\\(?\\s*case\\s+when\\s+(.+?)\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end\\s*\\)?").matcher(t);
        if (when.matches()) {
            Predicate<T> test = condition(when.group(1), col, params, at);
            Function<T, Object> yes = term(when.group(2), col, params, at);
            Function<T, Object> no = term(when.group(3), col, params, at);
            return o -> test.test(o) ? yes.apply(o) : no.apply(o);
        }
        Matcher ts = Pattern.compile("(?i)\\{ts\\s*'([^']*)'\\}").matcher(t);
        Matcher dateAdd = Pattern.compile("(?i)dateadd\\(\\s*now\\(\\)\\s*,\\s*([-\\d*\\s]+)\\)").matcher(t);
        Object value;
        if ("?".equals(t)) {
            // A ? beyond the parameters given reads as null, where a driver would fail on a
            // parameter left unset.
            value = params != null && at[0] < params.length ? params[at[0]++] : null;
        } else if (ts.matches()) {
            try {
                value = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ts.group(1));
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(t, e);
            }
        } else if (dateAdd.matches()) {
            long seconds = 1;
            for (String f : dateAdd.group(1).split("\\*")) {
                seconds *= Long.parseLong(f.trim());
            }
            value = new java.util.Date(System.currentTimeMillis() + seconds * 1000);
        } else if (t.matches("(?i)now\\(\\)")) {
            value = new java.util.Date();
        } else if (t.matches("'.*'")) {
            value = t.substring(1, t.length() - 1);
        } else if (t.matches("-?\\d{1,18}")) {
            value = Long.valueOf(t);
        } else if (t.matches("-?\\d*\\.\\d+")) {
            value = new BigDecimal(t);
        } else if ("null".equalsIgnoreCase(t)) {
            value = null;
        } else {
            return o -> col.apply(o, t);
        }
        return o -> value;
    }

    /** The statement with an ideographic space (U+3000) outside quotes read as a plain one, white space as a database's parser takes it. */
    private static String spaces(String sql) {
        if (sql == null || sql.indexOf('\u3000') < 0) {
            return sql;
        }
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            quoted ^= c == '\'';
            b.append(c == '\u3000' && !quoted ? ' ' : c);
        }
        return b.toString();
    }

    /** A where clause: conditions joined by and, those joined by or. */
    private static Predicate<DynamicObject> condition(String where, boolean prefixed, Object[] params, int[] at) {
        return condition(where, columns(prefixed), params, at);
    }

    /**
     * A where clause on a row (its columns read by col): conditions joined by and, those joined by or; a condition in
     * brackets is a where clause of its own; =, <>, !=, <, <=, >, >=, is [not] null, in (...), [not] like, [not] exists (<select>).
     */
    private static <T> Predicate<T> condition(String where, BiFunction<T, String, Object> col, Object[] params, int[] at) {
        Predicate<T> any = o -> false;
        for (String or : outside(where, "(?i)\\s+or\\s+")) {
            Predicate<T> all = o -> true;
            for (String cond : outside(or, "(?i)\\s+and\\s+")) {
                Matcher group = Pattern.compile("(?s)\\s*\\((.*)\\)\\s*").matcher(cond);
                Matcher isNull = Pattern.compile("(?is)\\s*([\\w.]+)\\s+is\\s+(not\\s+)?null\\s*").matcher(cond);
                Matcher exists = Pattern.compile("(?is)\\s*(not\\s+)?exists\\s*\\((.*)\\)\\s*").matcher(cond);
                Matcher in = Pattern.compile("(?is)\\s*([\\w.]+)\\s+in\\s*\\((.*)\\)\\s*").matcher(cond);
                Matcher like = Pattern.compile("(?is)\\s*([\\w.]+)\\s+(not\\s+)?like\\s+(.+?)\\s*").matcher(cond);
                Matcher compare = Pattern.compile("(?is)\\s*([\\w.]+)\\s*(<>|!=|<=|>=|=|<|>)\\s*(.+?)\\s*").matcher(cond);
                Predicate<T> p;
                if (group.matches()) {
                    p = condition(group.group(1), col, params, at);
                } else if (isNull.matches()) {
                    String c = isNull.group(1);
                    boolean not = isNull.group(2) != null;
                    p = o -> (col.apply(o, c) == null) != not;
                } else if (exists.matches()) {
                    // "[not] exists (<select>)": whether the select, its columns of this row's aliases read from the row, answers a row
                    String inner = exists.group(2);
                    int own = inner.length() - inner.replace("?", "").length();
                    Object[] taken = params == null ? null : Arrays.copyOfRange(params, Math.min(at[0], params.length), Math.min(at[0] + own, params.length));
                    at[0] += own;
                    boolean not = exists.group(1) != null;
                    p = o -> {
                        List<Object[]> found = new ArrayList<>();
                        read(inner, taken, new ArrayList<>(), found, c -> col.apply(o, c));
                        return found.isEmpty() == not;
                    };
                } else if (in.matches()) {
                    String c = in.group(1);
                    List<Function<T, Object>> items = new ArrayList<>();
                    for (String item : in.group(2).split(",")) {
                        items.add(term(item, col, params, at));
                    }
                    p = o -> items.stream().anyMatch(v -> kd.bos.orm.query.QFilter.compare(col.apply(o, c), v.apply(o)) == 0);
                } else if (like.matches()) {
                    // "<col> [not] like <pattern>": '%' any run of characters, '_' one; a column holding null matches neither
                    String c = like.group(1);
                    boolean not = like.group(2) != null;
                    Function<T, Object> v = term(like.group(3), col, params, at);
                    p = o -> {
                        Object a = col.apply(o, c);
                        Object pattern = v.apply(o);
                        if (a == null || pattern == null) {
                            return false;
                        }
                        StringBuilder regex = new StringBuilder();
                        for (String part : pattern.toString().split("(?<=[%_])|(?=[%_])")) {
                            regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
                        }
                        return a.toString().matches("(?s)" + regex) != not;
                    };
                } else if (compare.matches()) {
                    String c = compare.group(1);
                    String op = compare.group(2);
                    Function<T, Object> v = term(compare.group(3), col, params, at);
                    p = o -> {
                        Object a = col.apply(o, c);
                        Object b = v.apply(o);
                        // an empty reference or number column holds 0
                        int r = kd.bos.orm.query.QFilter.compare(a == null && b instanceof Number ? (Object) 0L : a, b);
                        return "=".equals(op) ? r == 0 : op.matches("<>|!=") ? r != 0 : "<".equals(op) ? a != null && r < 0
                                : "<=".equals(op) ? a != null && r <= 0 : ">".equals(op) ? a != null && r > 0 : a != null && r >= 0;
                    };
                } else {
                    // A condition of a form not parsed above matches no row, where a database
                    // would evaluate it or reject the statement.
                    p = o -> false;
                }
                all = all.and(p);
            }
            any = any.or(all);
        }
        return any;
    }

    /** The parts of a text between the matches of a separator outside brackets and quotes. */
    private static List<String> outside(String text, String separator) {
        List<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile(separator).matcher(text);
        int from = 0;
        while (m.find()) {
            String before = text.substring(0, m.start());
            int depth = before.length() - before.replace("(", "").length() - (before.length() - before.replace(")", "").length());
            if (depth == 0 && (before.length() - before.replace("'", "").length()) % 2 == 0) {
                parts.add(text.substring(from, m.start()));
                from = m.end();
            }
        }
        parts.add(text.substring(from));
        return parts;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        if (sql != null) {
            define(sql);
        }
        write(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return write(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] changed = new int[params == null ? 0 : params.size()];
        for (int i = 0; i < changed.length; i++) {
            // Each parameter set runs as its own write, with no batch or transaction, so rows
            // changed by earlier sets stay changed if a later one throws.
            changed[i] = write(sql, params.get(i));
        }
        return changed;
    }

    /** A table exists when the store holds records of its entity (or the entity declares fields): "<entity>" or "t_<entity>". */
    public static boolean exitsTable(DBRoute route, String table) {
        // Nothing is asked of a database: an entity type that declares more than one property
        // counts as an existing table even when no record is held.
        String t = table.toLowerCase(Locale.ENGLISH);
        for (String entity : t.startsWith("t_") ? new String[] {t, t.substring(2)} : new String[] {t}) {
            Map<Object, DynamicObject> rows = kd.bos.orm.impl.ORMImpl.tables().get(entity);
            if (rows != null && !rows.isEmpty() || kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().size() > 1) {
                return true;
            }
        }
        return false;
    }

    /** The tables of the store that hold records, by their table names: "t_<entity>" (an entity named "t_..." as it is). */
    public static List<String> getTables(DBRoute route) {
        // Tables without records are left out, where the database would list every table it holds.
        List<String> tables = new ArrayList<>();
        kd.bos.orm.impl.ORMImpl.tables().forEach((entity, rows) -> {
            if (!rows.isEmpty()) {
                tables.add(entity.startsWith("t_") ? entity : "t_" + entity);
            }
        });
        return tables;
    }

    /** A table's columns: of the store's entity of that name, its declared fields (of "t_<entity>", "f<field>"). */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        String t = table.toLowerCase(Locale.ENGLISH);
        boolean prefixed = t.startsWith("t_");
        // Columns come from the entity's declared fields, not from the database, so a field that
        // records hold but no type declares isn't listed.
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.entity.EntityMetadataCache.getDataEntityType(prefixed ? t.substring(2) : t).getProperties()) {
            names.add((prefixed ? "f" : "") + p.getName());
        }
        return names;
    }

    /** A table's primary-key columns, as the DDL that made the table declared them (none when it declared none). */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        // Only keys declared by DDL run through execute are known; the host platform's class reads
        // the key from the database, so a table made any other way answers an empty list here.
        return new ArrayList<>(KEYS.getOrDefault(table.toLowerCase(Locale.ENGLISH), new ArrayList<>()));
    }

    /**
     * The table's columns as the store knows them (its entity's fields; "f<field>" of a t_ table held as its entity) and their
     * types: from the declaration, else the value a record holds (whole numbers bigint/integer, decimals numeric, text varchar).
     */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> infos = new ArrayList<>();
        String t = table(table);
        Map<String, Map<Object, DynamicObject>> tables = kd.bos.orm.impl.ORMImpl.tables();
        boolean prefixed = !tables.containsKey(t) && t.startsWith("t_");
        Map<Object, DynamicObject> records = tables.getOrDefault(prefixed ? t.substring(2) : t, java.util.Collections.emptyMap());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.entity.EntityMetadataCache.getDataEntityType(prefixed ? t.substring(2) : t).getProperties()) {
            if (!prefixed && t.startsWith("t_") && "id".equals(p.getName())) {
                // a table held under its own t_ name: "id" is the store's key of its records, no column of it
                continue;
            }
            Class<?> c = p instanceof kd.bos.entity.property.BasedataProp ? Long.class : p.getPropertyType();
            for (Iterator<DynamicObject> i = records.values().iterator(); (c == null || c == Object.class) && i.hasNext();) {
                Object v = i.next().get(p.getName());
                c = v == null ? c : v instanceof DynamicObject ? Long.class : v.getClass();
            }
            // Types are guessed from the declared class or a held value, a Boolean as "character"
            // and anything unknown as "character varying", not read from the database's column
            // definitions.
            String type = c == Long.class || c == long.class ? "bigint" : c == Integer.class || c == int.class ? "integer"
                    : c != null && Number.class.isAssignableFrom(c) ? "numeric" : c != null && java.util.Date.class.isAssignableFrom(c) ? "timestamp"
                    : c == Boolean.class || c == boolean.class ? "character" : "character varying";
            infos.add(new FieldInfo((prefixed ? "f" : "") + p.getName(), type));
        }
        return infos;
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
