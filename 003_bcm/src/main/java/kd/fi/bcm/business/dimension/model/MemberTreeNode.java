/*
 * Tree node whose children are kept in a list in the order they were added. addChild does not set
 * the child's parent, so setParent must be called separately for getSiblings to find anything.
 * getAllChildren collects the whole subtree depth-first, each parent before its children, filtered
 * by leaf status; getDescendants and getSiblings build on that list and on the parent link.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemberTreeNode {
  private Long id;
  private String number;
  private String name;
  private Long copyFromId;
  private MemberTreeNode parent;
  private List<MemberTreeNode> children;
  private Map<String, Object> data;

  public MemberTreeNode(Long id, String number, String name, Long copyFromId) {
    this.id = id;
    this.number = number;
    this.name = name;
    this.copyFromId = copyFromId;
  }

  public Map<String, Object> getData() {
    return this.data;
  }

  public void setData(Map<String, Object> data) {
    this.data = data;
  }

  public void addChild(MemberTreeNode child) {
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(child);
  }

  public MemberTreeNode getParent() {
    return parent;
  }

  public void setParent(MemberTreeNode parent) {
    this.parent = parent;
  }

  public Long getId() {
    return this.id;
  }

  public String getNumber() {
    return this.number;
  }

  public String getName() {
    return this.name;
  }

  public Long getCopyFromId() {
    return this.copyFromId;
  }

  /**
   * Returns null for a node that never had a child added, whereas getAllChildren returns an empty
   * list.
   */
  public List<MemberTreeNode> getChildren() {
    return this.children;
  }

  public boolean isLeaf() {
    return (children == null) || (children.isEmpty());
  }

  /**
   * childType 0 keeps every descendant, 1 keeps only inner nodes and 2 keeps only leaves; any
   * other value keeps none. Example: if A has children B (with child C) and D, type 0 gives [B, C,
   * D], 1 gives [B] and 2 gives [C, D].
   */
  public List<MemberTreeNode> getAllChildren(int childType) {

    List<MemberTreeNode> nodes = new ArrayList<>();
    if (children == null) return nodes;
    for (MemberTreeNode node : children) {
      switch (childType) {
        case 0:
          nodes.add(node);
          break;
        case 1:
          if (!node.isLeaf()) {
            nodes.add(node);
          }
          break;
        case 2:
          if (node.isLeaf()) {
            nodes.add(node);
          }
          break;
      }

      // Recursion does not depend on the filter, so leaves under an inner node that was left out
      // are still collected.
      if (!node.isLeaf()) {
        nodes.addAll(node.getAllChildren(childType));
      }
    }
    return nodes;
  }

  public List<MemberTreeNode> getDescendants() {
    return getAllChildren(0);
  }

  /**
   * Siblings are told apart by id, so this node's id must be non-null, and any other child with
   * the same id is left out as well.
   */
  public List<MemberTreeNode> getSiblings() {
    List<MemberTreeNode> ids = new ArrayList<>();
    if (getParent() == null) {
      return ids;
    }
    for (MemberTreeNode node : getParent().getChildren()) {
      if (!node.getId().equals(this.id)) {
        ids.add(node);
      }
    }
    return ids;
  }
}
