/*
 * Serializable member node that keeps its parent as an id and its children in a set ordered by
 * dseq. The otherData map and the children set are both created lazily on first access. iterate
 * walks the subtree depth-first, visiting each parent before its children, down to a given depth.
 */
package kd.fi.bcm.business.dimension.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

public class MemberEntity implements Serializable {
  private Long id = 0L;
  private String number;
  private String name;
  private int storagetype = 1;
  private Long parentId = 0L;
  private boolean enable = true;
  private int dseq;
  private Map<String, Object> otherData;
  private Set<MemberEntity> childs;

  /**
   * enable starts as true. otherData and childs stay null until first accessed.
   */
  public MemberEntity(long id, long parentId, String name, String number, int storagetype, int dseq) {
    this.id = id;
    this.name = name;
    this.parentId = parentId;
    this.number = number;
    this.storagetype = storagetype;
    this.dseq = dseq;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Creates the map on first call so callers can put entries into the returned map directly; after
   * setOtherData(null), the next call creates a new one.
   */
  public Map<String, Object> getOtherData() {
    if (otherData == null) {
      otherData = new HashMap<>();
    }
    return otherData;
  }

  public void setOtherData(Map<String, Object> otherData) {
    this.otherData = otherData;
  }

  public long getParentId() {
    return parentId;
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }

  /**
   * The lazily created set orders children by dseq through MembComparator.
   */
  public Set<MemberEntity> getChilds() {
    if (childs == null) {
      childs = new TreeSet<>(new MembComparator());
    }
    return childs;
  }

  /**
   * A replacement set that was not built with MembComparator does not keep dseq order for children
   * added later.
   */
  public void setChilds(Set<MemberEntity> childs) {
    this.childs = childs;
  }

  public void addChild(MemberEntity child) {
    if (childs == null) {
      childs = new TreeSet<>(new MembComparator());
    }
    childs.add(child);
  }

  /**
   * Visits this node, then recurses with maxLevel minus one. With maxLevel 0 or below, only this
   * node is visited; with 2, the root, its children and its grandchildren are visited.
   */
  public void iterate(int maxLevel, Consumer<MemberEntity> callback) {
    callback.accept(this);
    if ((maxLevel <= 0) || (getChilds().isEmpty())) return;
    for (MemberEntity child : getChilds()) {
      child.iterate(maxLevel - 1, callback);
    }
  }

  public int getStoragetype() {
    return storagetype;
  }

  public void setStoragetype(int storagetype) {
    this.storagetype = storagetype;
  }

  public int getDseq() {
    return this.dseq;
  }

  public void setDseq(int dseq) {
    this.dseq = dseq;
  }

  public boolean isEnable() {
    return this.enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  static class MembComparator implements Comparator<MemberEntity>, Serializable {

    /**
     * A tie returns a positive value, so a newly added child with the same dseq is placed after
     * the existing one: adding a second child with dseq 3 puts it behind the first.
     */
    public int compare(MemberEntity o1, MemberEntity o2) {

      int sub = o1.dseq - o2.dseq;
      // never report equality, so children with the same dseq are all kept in the set
      return sub == 0 ? 2 : sub;
    }
  }
}
