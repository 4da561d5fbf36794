// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    @SafeVarargs
    public static <T> boolean addAll(Collection<T> c, T... items) {
        return items != null && Collections.addAll(c, items);
    }

    private static Map<Object, Integer> counts(Collection<?> c) {
        Map<Object, Integer> m = new HashMap<>();
        for (Object o : c) {
            m.merge(o, 1, Integer::sum);
        }
        return m;
    }

    public static <T> Collection<T> intersection(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> out = new ArrayList<>();
        Map<Object, Integer> cb = counts(b);
        for (T o : a) {
            if (cb.getOrDefault(o, 0) > 0) {
                cb.merge(o, -1, Integer::sum);
                out.add(o);
            }
        }
        return out;
    }

    public static <T> Collection<T> subtract(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> out = new ArrayList<>(a);
        for (T o : b) {
            out.remove(o);
        }
        return out;
    }

    public static <T> Collection<T> union(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> out = new ArrayList<>(a);
        out.addAll(subtract(b, a));
        return out;
    }

    public static <T> Collection<T> disjunction(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> out = new ArrayList<>(subtract(a, b));
        out.addAll(subtract(b, a));
        return out;
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEqualCollection(Collection<?> a, Collection<?> b) {
        return a.size() == b.size() && counts(a).equals(counts(b));
    }
}
