/*
 * Keeps vertices and their outgoing-edge lists in two parallel lists, so the edges of vertex i are
 * at edges.get(i), and every method keeps the two lists the same length and aligned. Vertices are
 * found by equals through indexOf. Removing a vertex shifts later indices down, so an index
 * returned by add goes stale. visit and visitAllRoad share one depth-first walk.
 */
package kd.fi.bcm.common.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Directed graph kept as a vertex list with, for each vertex, the list of its outgoing edges.
 */
public class ListDGraph<V> implements DGraph<V> {

    private final List<V> vertices = new ArrayList<>();

    private final List<List<Edge<V>>> edges = new ArrayList<>();

    @Override
    public int add(V v) {
        // A vertex already present keeps its index: add(A) gives 0, add(B) gives 1, and add(A)
        // again gives 0.
        int idx = vertices.indexOf(v);
        if (idx >= 0) {
            return idx;
        }
        vertices.add(v);
        edges.add(new ArrayList<>());
        return vertices.size() - 1;
    }

    @Override
    public void add(Edge<V> e) {
        // Both ends are added first, so an edge never refers to an unknown vertex. An equal edge
        // already listed is not added twice.
        int s = add(e.getSrc());
        add(e.getDest());
        if (!edges.get(s).contains(e)) {
            edges.get(s).add(e);
        }
    }

    @Override
    public V remove(V v) {
        int idx = vertices.indexOf(v);
        if (idx < 0) {
            return null;
        }
        vertices.remove(idx);
        edges.remove(idx);
        // After the vertex and its own outgoing list are removed, edges from other vertices into
        // it are removed too.
        for (List<Edge<V>> out : edges) {
            out.removeIf(e -> e.getDest().equals(v));
        }
        return v;
    }

    @Override
    public Edge<V> remove(Edge<V> e) {
        int s = vertices.indexOf(e.getSrc());
        return s >= 0 && edges.get(s).remove(e) ? e : null;
    }

    @Override
    public V get(int idx) {
        return idx >= 0 && idx < vertices.size() ? vertices.get(idx) : null;
    }

    @Override
    public Edge<V> get(int s, int e) {
        if (s < 0 || s >= vertices.size() || e < 0 || e >= vertices.size()) {
            return null;
        }
        for (Edge<V> edge : edges.get(s)) {
            if (edge.getDest().equals(vertices.get(e))) {
                return edge;
            }
        }
        return null;
    }

    /**
     * The vertices between sv and ev on the first path found from one to the other (its caller takes them as the
     * intermediate currencies of a triangular rate); empty when there is none.
     */
    @Override
    public List<V> visit(V sv, V ev) {
        List<List<V>> roads = new ArrayList<>();
        walk(sv, ev, new LinkedHashSet<>(), roads, true);
        // The found path includes both ends, which subList strips. A to B to C to D gives [B, C],
        // and a direct edge from A to D gives []. When sv equals ev the path is just [A], which is
        // under 2 long and so gives an empty list.
        return roads.isEmpty() || roads.get(0).size() < 2 ? Collections.emptyList()
                : roads.get(0).subList(1, roads.get(0).size() - 1);
    }

    /**
     * Every path without a repeated vertex from sv to ev.
     */
    @Override
    public List<List<V>> visitAllRoad(V sv, V ev) {
        List<List<V>> roads = new ArrayList<>();
        walk(sv, ev, new LinkedHashSet<>(), roads, false);
        return roads;
    }

    private boolean walk(V v, V ev, Set<V> path, List<List<V>> roads, boolean first) {
        int idx = vertices.indexOf(v);
        // The index check comes first so an unknown vertex is never put on the path. A failed add
        // means the vertex is already on the path, which cuts cycles.
        if (idx < 0 || !path.add(v)) {
            return false;
        }
        if (v.equals(ev)) {
            roads.add(new ArrayList<>(path));
            path.remove(v);
            // In first mode, true unwinds the whole search; otherwise the walk backtracks and
            // keeps looking.
            return first;
        }
        for (Edge<V> e : edges.get(idx)) {
            if (walk(e.getDest(), ev, path, roads, first)) {
                return true;
            }
        }
        path.remove(v);
        return false;
    }
}
