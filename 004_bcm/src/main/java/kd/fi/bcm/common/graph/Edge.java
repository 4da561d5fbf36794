/*
 * A value type for a directed edge. Two edges are equal only when both ends match in order by
 * Objects.equals, so A->B differs from B->A and null ends are allowed. hashCode uses the same two
 * fields, which keeps edges consistent as set elements and map keys.
 */
package kd.fi.bcm.common.graph;

import java.util.Objects;

/**
 * 有向边：从 src 指向 dest
 */
public class Edge<V> {

    private final V src;

    private final V dest;

    public Edge(V src, V dest) {
        this.src = src;
        this.dest = dest;
    }

    public V getSrc() {
        return src;
    }

    public V getDest() {
        return dest;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Edge && Objects.equals(src, ((Edge<?>) obj).src) && Objects.equals(dest, ((Edge<?>) obj).dest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(src, dest);
    }

    @Override
    public String toString() {
        return src + "->" + dest;
    }
}
