/*
 * Provides a null-safe emptiness check and set algebra over Integer, Long and String collections,
 * returning LinkedHashSet results. Intersection is built from union, and difference from
 * intersection. Each result therefore follows the order of its inputs and collapses duplicates.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 集合工具类
 *
 */
public final class CollectionUtil {

    public static boolean isEmpty(final Collection<?> col) {
        return col == null || col.isEmpty();
    }

    /**
     * 并集
     */
    public static Set<Integer> union(final Collection<Integer> a, final Collection<Integer> b) {
        final Set<Integer> unite = new LinkedHashSet<>();
        // Elements of a come first, then the new ones from b; duplicates keep their first
        // position.
        unite.addAll(a);
        unite.addAll(b);
        return unite;
    }
    public static Set<Long> unionLong(final Collection<Long> a, final Collection<Long> b) {
        final Set<Long> unite = new LinkedHashSet<>();
        unite.addAll(a);
        unite.addAll(b);
        return unite;
    }
    public static Set<String> unionObject(final Collection<String> a, final Collection<String> b) {
        final Set<String> unite = new LinkedHashSet<>();
        unite.addAll(a);
        unite.addAll(b);
        return unite;
    }

    /**
     * 交集
     */
    public static Set<Integer> intersection(final Collection<Integer> a, final Collection<Integer> b) {
        // Worked case: a={1,2,3}, b={3,4,2}. The union {1,2,3,4} minus a leaves {4}, the elements
        // found only in b. Removing those from a copy of b gives {3,2}, the common elements in b's
        // order.
        final Set<Integer> unite = union(a, b);
        final Set<Integer> cloneFromB = new LinkedHashSet<>(b);
        unite.removeAll(a);
        cloneFromB.removeAll(unite);
        return cloneFromB;
    }
    public static Set<Long> intersectionLong(final Collection<Long> a, final Collection<Long> b) {
        final Set<Long> unite = unionLong(a, b);
        final Set<Long> cloneFromB = new LinkedHashSet<>(b);
        unite.removeAll(a);
        cloneFromB.removeAll(unite);
        return cloneFromB;
    }
    public static Set<String> intersectionObject(final Collection<String> a, final Collection<String> b) {
        final Set<String> unite = unionObject(a, b);
        final Set<String> cloneFromB = new LinkedHashSet<>(b);
        unite.removeAll(a);
        cloneFromB.removeAll(unite);
        return cloneFromB;
    }

    /**
     * 集合差：存在于集合A且不存在于集合B的元素
     */
    public static Set<Integer> differenceA2B(final Collection<Integer> a, final Collection<Integer> b) {
        final Set<Integer> intersection = intersection(a, b);
        final Set<Integer> cloneFromA = new LinkedHashSet<>(a);
        // Removing the common elements from a copy of a keeps a's order; with the sets above the
        // result is {1}.
        cloneFromA.removeAll(intersection);
        return cloneFromA;
    }

    /**
     * 集合差：存在于集合B且不存在于集合A的元素
     */
    public static Set<Integer> differenceB2A(final Collection<Integer> a, final Collection<Integer> b) {
        // Swapping the arguments gives b minus a, which is {4} for the sets above.
        return differenceA2B(b, a);
    }
}
