/*
 * Base ITreeNode implementation holding an id, a name, a payload, a detail map, a root id and an
 * opened flag, with children kept in a mutable list. addChild sets the parent link, while the
 * three-argument constructor only records a parent without joining its children. Child removal
 * matches by id, not by identity.
 */
package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 抽象树节点模型
 *
 * @param <T> 节点数据类型
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

	private static final long serialVersionUID = 1L;
	protected String id;
	protected String name;
	protected ITreeNode<T> parent;
	/**
	 * getChildren returns this list itself, so callers that change the returned list change this
	 * node's children.
	 */
	protected List<ITreeNode<T>> children = new ArrayList<>();
	private T userData;
	private Map<String,Object> detailData = new HashMap<>();
	private Long rootid;
	private boolean isOpened = false;
	
	public AbstractTreeNode(String id, String name) {
		this(id, name, null);
	}

	public AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
		this.id = id;
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public T getData() {
		return userData;
	}
	
	public void setData(T userData) {
		this.userData = userData;
	}
	
	public Map<String, Object> getDetailData() {
		return detailData;
	}

	public void setDetailData(Map<String, Object> detailData) {
		this.detailData = detailData;
	}
	
	public Long getRootid() {
		return rootid;
	}

	public void setRootid(Long rootid) {
		this.rootid = rootid;
	}

	@Override
	public ITreeNode<T> getParent() {
		return parent;
	}

	@Override
	public void setParent(ITreeNode<T> parent) {
		this.parent = parent;
	}

	@Override
	public List<ITreeNode<T>> getChildren() {
		return children;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addChild(ITreeNode<T> child) {
		children.add(child);
		// Keeps the back-link in step, so getParent on the child then returns this node.
		child.setParent(this);
	}
	
	public void setId(String id) {
		this.id = id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeChild(ITreeNode<T> child) {
		// Removes every child whose id equals the given node's id and returns true if at least one
		// was removed.
		return children.removeIf(p -> child.getId().equals(p.getId()));
	}
	
	@Override
	public boolean isOpened() {
		return isOpened;
	}
	
	@Override
	public void SetIsOpened(boolean isOpened) {
		this.isOpened =isOpened;
	}
	
	@Override
	public String toString() {
		// Printing the list calls each child's toString, so for nodes of this class the text
		// descends through the whole subtree.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(getId()).append(getName())
				.append(getData()).append(getChildren()).build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeAll() {
		// Replaces the list instead of clearing it, so a list obtained earlier from getChildren
		// still holds the old children, and their parent links are left unchanged.
		children = new ArrayList<>();
		return true;
	}

	@Override
	public boolean addAllChild(List<ITreeNode<T>> children) {
		// Unlike addChild, this does not set the parent links of the added nodes.
		return this.children.addAll(children);
	}

}
