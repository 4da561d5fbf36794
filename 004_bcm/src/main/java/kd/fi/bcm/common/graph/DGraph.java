/*
 * Graph contract where vertices get an int index on add and edges are looked up by endpoint
 * indices.
 */
package kd.fi.bcm.common.graph;

import java.util.List;

public interface DGraph<V> {

	int add(V v);

	void add(Edge<V> e);

	V remove(V v);

	Edge<V> remove(Edge<V> e);

	V get(int idx);

	Edge<V> get(int s, int e);

	// 单路径
	List<V> visit(V sv, V ev);

	// 所有路径
	List<List<V>> visitAllRoad(V sv, V ev);

}
