// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    private static final Pattern COND = Pattern.compile(
            "\\s*\\(?\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*\\)?\\s*",
            Pattern.CASE_INSENSITIVE);
    private String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        this.value = value;
        this.expressValue = expressValue;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter of(String expression, Object... params) {
        int[] next = {0};
        QFilter root = null;
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        for (String part : parts) {
            String p = part.trim();
            boolean or = p.toLowerCase(Locale.ENGLISH).startsWith("or ");
            if (or || p.toLowerCase(Locale.ENGLISH).startsWith("and ")) {
                p = p.substring(or ? 3 : 4);
            }
            QFilter f = parse(p, params, next);
            root = root == null ? f : or ? root.or(f) : root.and(f);
        }
        return root;
    }

    private static QFilter parse(String text, Object[] params, int[] next) {
        Matcher m = COND.matcher(text);
        if (!m.matches()) {
            return new QFilter(text, "=", null, true);
        }
        String rhs = m.group(3).trim().replaceAll("^\\(+|\\)+$", "").trim();
        Object v;
        if ("?".equals(rhs)) {
            v = params != null && next[0] < params.length ? params[next[0]++] : null;
        } else if (m.group(2).toLowerCase(Locale.ENGLISH).endsWith("in")) {
            List<Object> list = new ArrayList<>();
            for (String item : rhs.split(",")) {
                list.add(item.trim().replaceAll("^'|'$", ""));
            }
            v = list;
        } else if (rhs.startsWith("'") && rhs.endsWith("'") && rhs.length() > 1) {
            v = rhs.substring(1, rhs.length() - 1);
        } else if (rhs.matches("-?\\d+(\\.\\d+)?")) {
            v = new BigDecimal(rhs);
        } else {
            v = rhs.isEmpty() ? null : rhs.matches("(?i)true|false") ? (Object) Boolean.valueOf(rhs) : rhs;
        }
        return new QFilter(m.group(1), m.group(2), v);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter[] recombine() {
        return new QFilter[] {copy()};
    }

    public String getCP() {
        return cp;
    }

    public boolean isCP(String cp) {
        return this.cp != null && this.cp.equalsIgnoreCase(cp);
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public void clearNests() {
        nests.clear();
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expressValue);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.isAnd(), n.getFilter().copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        List<Object> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(Arrays.asList(n.isAnd(), JSON.parseObject(n.getFilter().toSerializedString())));
        }
        o.put("n", list);
        return o.toJSONString();
    }

    public boolean test(DynamicObject obj) {
        boolean r = testSelf(obj);
        for (QFilterNest n : nests) {
            r = n.isAnd() ? r && n.getFilter().test(obj) : r || n.getFilter().test(obj);
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj) {
        if (expressValue || property == null || cp == null) {
            return true;
        }
        if (property.matches("-?\\d+")) {
            return match(new BigDecimal(property));
        }
        List<Object> vals = new ArrayList<>();
        collect(obj, property, vals);
        for (Object v : vals) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                collect(o, path, out);
            }
            if (((Collection<?>) obj).isEmpty()) {
                out.add(null);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(path.equals("id") ? obj : null);
            return;
        }
        DynamicObject d = (DynamicObject) obj;
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : d.get(path.substring(0, dot));
        if (head instanceof Collection && !d.getValues().containsKey(path)) {
            collect(head, path.substring(dot + 1), out);
        } else {
            out.add(d.get(path));
        }
    }

    /**
     * The database keeps an empty text as a single blank and an empty number or reference as 0, so a blank matches a
     * text saved empty or null, 0 a field never set, and false a boolean never set.
     */
    private boolean blank(Object v) {
        return " ".equals(value) && (v == null || v.toString().trim().isEmpty()) || value instanceof Number && ((Number) value).longValue() == 0L && v == null
                || Boolean.FALSE.equals(value) && v == null;
    }

    private boolean match(Object v) {
        v = plain(v);
        switch (cp) {
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
            case "is not null":
                return !(v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L));
            case "=":
                return blank(v) || compare(v, value) == 0;
            case "!=":
            case "<>":
                return !blank(v) && compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            default:
                return true;
        }
    }

    private boolean in(Object v) {
        for (Object o : items(value)) {
            if (compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return String.valueOf(v).matches(regex);
    }

    private static List<?> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        try {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } catch (NumberFormatException e) {
            if (a instanceof Comparable && a.getClass() == b.getClass()) {
                return ((Comparable) a).compareTo(b);
            }
            return a.toString().compareTo(b.toString());
        }
    }

    public String toString() {
        // an array value by its elements, as a collection's
        Object shown = value;
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            shown = items;
        }
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + shown);
        for (QFilterNest n : nests) {
            sb.append(n.isAnd() ? " and (" : " or (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
