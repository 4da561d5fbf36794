package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * 树节点接口
 *
 * @param <T> 节点数据类型
 */
public interface ITreeNode<T> extends Serializable {

	/**
	 * get uni node id
	 * @return id
	 */
	String getId();

	/**
	 * get node name
	 * @return name
	 */
	String getName();
	
	/**
	 * get node user data
	 * @return user data
	 */
	T getData();
	
	/**
	 * get parent node
	 * @return parent node
	 */
	ITreeNode<T> getParent();

	/**
	 * set parent node
	 * @param parent parent node
	 * @see ITreeNode
	 */
	void setParent(ITreeNode<T> parent);

	/**
	 * get children list
	 * @return children list
	 */
	List<ITreeNode<T>> getChildren();
	
	/**
	 * add a child node
	 * @param child child node
	 */
	void addChild(ITreeNode<T> child);

	/**
	 * remove a child node
	 * @param child to be removed
	 * @return operation state
	 */
	boolean removeChild(ITreeNode<T> child);
	
	/**
	 * remove all children nodes
	 * @return operation state
	 */
	boolean removeAll();

	
	/**
	 * add all children nodes
	 * @param children list
	 * @return operation state
	 */
	boolean addAllChild(List<ITreeNode<T>> children);
	
	/**
	 * is opened in treeview
	 * @return is opened
	 */
	boolean isOpened();
	
	/**
	 * opened in treeview
	 */
	void SetIsOpened(boolean isOpened);
	
	/**
	 * query a tree node (depth first search)
	 * 
	 * @param id node id (case insensitive)
	 * @param maxLevel 0--only this node  n-- descend at most n levels
	 * @return tree node
	 */
	default ITreeNode<T> getTreeNode(String id, int maxLevel) {
		// 节点匹配
		if(getId().equalsIgnoreCase(id)) {
			// Id match ignores case; a null id throws because equalsIgnoreCase is called on this
			// node's id.
			return this;
		} else if(maxLevel > 0 && getChildren() != null){
			for(ITreeNode<T> child : getChildren()) {
				// Each step down spends one level, e.g. maxLevel 1 checks this node and its direct
				// children only.
				ITreeNode<T> node = child.getTreeNode(id, maxLevel - 1);
				if (node != null) {
					return node;
				}
			}
		}
		// not match node finds
		return null;
	}

	/**
	 * is the node a leaf node;
	 * 
	 * @return true if it is a leaf node (which has no children) otherwise false
	 */
	default boolean isLeaf() {
		// A null children list counts as a leaf as well as an empty one.
		return getChildren() == null || getChildren().size() == 0;
	}

	/**
	 * iterate all nodes of an tree node
	 * 
	 * @param maxLevel 0--only this node  n-- descend at most n levels
	 * @param callback iterate a node method
	 */
	default void iterate(int maxLevel, Consumer<ITreeNode<T>> callback) {
		// Pre-order: the node is visited before its children, and maxLevel 0 visits only this
		// node.
		callback.accept(this);
		if (maxLevel > 0 && getChildren() != null) {
			for (ITreeNode<T> child : getChildren()) {
				child.iterate(maxLevel - 1, callback);
			}
		}
	}
}
