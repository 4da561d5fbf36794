/*
 * Builds and walks a generic tree in which each node holds a key, a data value, a parent link and
 * a list of children. createTreeFromDyn turns a flat array of DynamicObject rows into a tree in
 * two passes: it maps each id to a new node, then links each node under the node of its parent id.
 * The traversals (pre-order, post-order, indexed pre-order, breadth-first) and count all recurse
 * or queue through the children lists. Cycle checking walks the same links and keeps only the
 * current root-to-node path in a set, so meeting a node that is already on its own path counts as
 * a cycle.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

import org.apache.commons.collections.CollectionUtils;

public class DimensionTree<K, V> {

  private K key;
  private V data;
  private DimensionTree<K, V> parent;
  /**
   * The constructor always sets an empty list here, and every traversal iterates it without a null
   * check, so it must not be replaced with null.
   */
  private List<DimensionTree<K, V>> children;

  public DimensionTree(K key, V data) {
    this.key = key;
    this.data = data;
    this.children = new ArrayList<>(4);
  }

  /**
   * 将平铺的dynamic对象组装成一颗树。
   * 
   * @param objs
   * @return 返回所有节点的根节点
   */
  public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] objs) {
    // Null or empty input gives null rather than a one-node tree.
    if (objs == null || objs.length == 0) {
      return null;
    }
    // 判断是否基础资料类型
    final boolean isBaseData =
        objs[0].getDataEntityType().getProperties().get("parent") instanceof BasedataProp;
    // The first row's entity type decides the field for every row. When its parent property is a
    // BasedataProp, the id is read from parent_id; otherwise it is read from parent.
    final String parentIdField = isBaseData ? "parent_id" : "parent";

    DimensionTree<String, DynamicObject> result = null;

    // Insertion order is kept, so children are attached in the order their rows appear in objs. A
    // repeated id replaces the earlier node under that key.
    Map<Long, DimensionTree<String, DynamicObject>> idTreeMap = new LinkedHashMap<>(16);
    // 1. 建立id到节点的映射
    for (DynamicObject obj : objs) {
      long id = obj.getLong("id");
      String number = obj.getString("number");
      // 将每个成员建树
      DimensionTree<String, DynamicObject> member = new DimensionTree<>(number, obj);
      idTreeMap.put(id, member);
    }

    // 2. pid建立到子节点的关系
    for (DimensionTree<String, DynamicObject> value : idTreeMap.values()) {
      DynamicObject obj = value.getData();
      long pid = obj.getLong(parentIdField);
      // 如果不是根节点 则添加进孩子
      if (pid != 0) {
        DimensionTree<String, DynamicObject> parent = idTreeMap.get(pid);
        // A row whose parent id matches no row in the array stays unattached and cannot be reached
        // from the returned root.
        if (parent != null) {
          addChild(parent, value);
        }
      } else {
        result = value;
      }
    }
    return result;
  }

  // 给通用树 root 添加一个孩子
  private static <K, V> void addChild(DimensionTree<K, V> parent, final DimensionTree<K, V> child) {
    List<DimensionTree<K, V>> children = parent.getChildren();
    if (children == null) {
      children = new ArrayList<>(10);
      children.add(child);
      parent.setChildren(children);
    } else {
      children.add(child);
    }
    child.setParent(parent);
  }

  /**
   * Adds children through getChildren directly, so parent links stay unset. The last add points
   * node 4 back to node 1, which forms the loop 1 → 2 → 4 → 1.
   */
  public static void main(String[] args) {
    DimensionTree<String, Integer> tree1 = new DimensionTree<>("1", 1);
    DimensionTree<String, Integer> tree2 = new DimensionTree<>("2", 2);
    DimensionTree<String, Integer> tree3 = new DimensionTree<>("3", 3);
    DimensionTree<String, Integer> tree4 = new DimensionTree<>("4", 4);
    tree1.getChildren().add(tree2);
    List<DimensionTree<String, Integer>> children = tree2.getChildren();
    children.add(tree3);
    children.add(tree4);
    tree4.getChildren().add(tree1);

  }

  /**
   * 当前树有环检测
   * 
   * @return 有环 true 无环 false
   */
  public boolean checkCircle(final Function<DimensionTree<K, V>, DimensionCircleNode> buildCircleNodeFunc) {
    Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
    // 如果有环重复访问 true 无环 false
    return _checkCircle(visited, buildCircleNodeFunc).isPresent();

  }

  /**
   * 当前树有环检测,有环时返回环中路径，无环返回空列表
   *
   * @return 环中路径
   */
  public List<DimensionCircleNode> checkCircleWithPath(final Function<DimensionTree<K, V>, DimensionCircleNode> buildCircleNodeFunc) {
    Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
    Optional<DimensionCircleNode> keyNode = _checkCircle(visited, buildCircleNodeFunc);
    if (keyNode.isPresent()) {
      // When a repeat is found, the search returns at once without removing anything, so visited
      // still holds the path in visit order. Appending the repeated node closes the loop. For
      // links A→B→C→A the result is [A, B, C, A].
      List<DimensionCircleNode> circlePath = new ArrayList<>(visited);
      circlePath.add(keyNode.get());
      return circlePath;
    }
    return Collections.emptyList();
  }

  // 有环返回检测到的first key node ,无环返回 optional empty
  private Optional<DimensionCircleNode> _checkCircle(final Set<DimensionCircleNode> visited,
                                                     final Function<DimensionTree<K, V>, DimensionCircleNode> buildCircleNodeFunc) {
    final DimensionCircleNode curNode = buildCircleNodeFunc.apply(this);
    if (visited.contains(curNode)) {
      return Optional.of(curNode);
    }
    // The node is added before its children are visited and removed once all of them are done. The
    // set therefore holds only the current path, and a node reached through two different branches
    // is not reported as a cycle.
    visited.add(curNode);
    for (DimensionTree<K, V> child : getChildren()) {
      Optional<DimensionCircleNode> keyNode = child._checkCircle(visited, buildCircleNodeFunc);
      // 一旦检测到就不在继续
      if (keyNode.isPresent()) {
        return keyNode;
      }
    }
    visited.remove(curNode);
    return Optional.empty();
  }

  public void dfs(Consumer<DimensionTree<K, V>> consumer) {
    dfsPreOrder(consumer);
  }

  public void dfsPreOrder(Consumer<DimensionTree<K, V>> consumer) {
    consumer.accept(this);
    for (DimensionTree<K, V> child : getChildren()) {
      child.dfsPreOrder(consumer);
    }
  }

  public void dfsPostTravel(Consumer<DimensionTree<K, V>> consumer) {
    for (DimensionTree<K, V> child : getChildren()) {
      child.dfsPostTravel(consumer);
    }
    consumer.accept(this);
  }

  public void dfsWithoutRoot(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
    // A one-element array lets the counter keep rising across sibling subtrees. For a root with
    // children a (which has child b) and c, starting at 5, the numbers are a=5, b=6, c=7, and the
    // root gets none. startRow must not be null because it is unboxed.
    final int[] row = {startRow};
    for (DimensionTree<K, V> child : getChildren()) {
      child._dfsWithIdx(consumer, row);
    }
  }

  public void dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
    final int[] row = {startRow};
    _dfsWithIdx(consumer, row);
  }

  private void _dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, final int[] idx) {
    // Post-increment gives this node the current number before its children get theirs, which
    // makes the numbering pre-order.
    consumer.accept(this, idx[0]++);
    for (DimensionTree<K, V> child : getChildren()) {
      child._dfsWithIdx(consumer, idx);
    }
  }

  /**
   * bfs遍历.
   *
   * @param consumer
   */
  public void bfs(Consumer<DimensionTree<K, V>> consumer) {
    // 根节点先被遍历
    consumer.accept(this);

    // The root is consumed before it is queued, and each other node is consumed when its parent is
    // dequeued. The order is therefore level by level: the root, then its children left to right,
    // then the grandchildren.
    final LinkedList<DimensionTree<K, V>> list = new LinkedList<>();
    // root入队
    list.addLast(this);

    // 循环节点的儿子，对所有儿子作为新的root bfs，并添加后续的所有孩子节点
    // 最后所有的孩子节点都被遍历
    while (list.size() > 0) {
      // root Dequeue
      DimensionTree<K, V> next = list.removeFirst();
      // 所有的子节点 bfs ,递归添加
      for (DimensionTree<K, V> child : next.getChildren()) {
        // 孩子节点被遍历
        consumer.accept(child);
        // 只排队孩子
        list.addLast(child);
      }
    }

  }

  // 获取节点总数
  public int count() {
    // A one-element array lets the lambda change the count. The root is included.
    final int[] count = {0};
    dfs(c -> count[0]++);
    return count[0];
  }

  public K getKey() {
    return key;
  }

  public void setKey(K key) {
    this.key = key;
  }

  public V getData() {
    return data;
  }

  public void setData(V data) {
    this.data = data;
  }

  public DimensionTree<K, V> getParent() {
    return parent;
  }

  public void setParent(DimensionTree<K, V> parent) {
    this.parent = parent;
  }

  public List<DimensionTree<K, V>> getChildren() {
    return children;
  }

  public void setChildren(List<DimensionTree<K, V>> children) {
    this.children = children;
  }

  @Override
  public String toString() {
    // If data is null, the text "null" is returned instead of throwing.
    return data == null ? "null" : data.toString();
  }

  /**
   * Sorts each child list in place by dseq, smallest first, at every level below this node, with a
   * null dseq treated as 0. For example, dseqs null, 3, -1 become -1, null, 3. List.sort is
   * stable, so children with equal dseq keep their order.
   */
  public static void sort(DimensionTree<String, DimensionNode> node) {
    if (CollectionUtils.isNotEmpty(node.getChildren())) {
      node.getChildren().sort(Comparator.comparingInt(t -> t.getData().getDseq() == null ? 0 : t.getData().getDseq()));
      node.getChildren().forEach(c -> sort(c));
    }
  }

}
