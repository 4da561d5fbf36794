package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * (树) 模型
 *
 * @param <E> 实现接口
 * @see ITreeNode
 */
public class TreeModel<E extends ITreeNode<?>> implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String CACHE_KEY = "key_treemodel";
	public static final String CACHE_DICT_KEY = "key_dickeyset";
	private E root;
	private Map<String, ITreeNode<?>> dict = new HashMap<>();
	/**
	 * The dictionary is built once on first lookup and never refreshed, so nodes added or removed
	 * afterwards are not seen by id searches.
	 */
	private boolean isBuiltDict = false;

	public TreeModel(E root) {
		Objects.requireNonNull(root);
		this.root = root;
	}

	/**
	 * get tree root
	 * @return root
	 * @see E
	 */
	public E getRoot() {
		return this.root;
	}

	/**
	 * search node by node id
	 * 
	 * @param nodeId node id
	 * @return node
	 * @see E
	 */
	public E searchByNodeId(String nodeId) {
		if (!isBuiltDict) {
			buildNodeDictionary();
		}
		return (E) dict.get(nodeId);
	}

	/**
	 * search node by node attribute
	 * @param test  custom test strategy
	 * @return an instance of {@link E}
	 */
	public E searchByNodeAttribute(Predicate test) {
		if (!isBuiltDict) {
			buildNodeDictionary();
		}
		// HashMap order, so "first" match is not tree order when several nodes qualify.
		Optional<ITreeNode<?>> op = dict.values().stream().filter(tree -> test.test(tree)).findFirst();
		return op.isPresent() ? (E) op.get() : null;
	}

	/**
	 * build node dictionary for performance uses
	 */
	private void buildNodeDictionary() {
		cycleIterateNode(root);
		isBuiltDict = true;
	}
	
	/**
	 * put node into dictionary
	 */
	private void cycleIterateNode(ITreeNode<?> node){
		// put node
		dict.put(node.getId(), node);
		// iterate children
		for(ITreeNode<?> n : node.getChildren()){
			cycleIterateNode(n);
		}
	}

	/**
	 * seek a node that can satisfy the condition
	 * 
	 * @param p     custom tester
	 * @param pNodeId search node id
	 * @return qualified node
	 * @see E
	 * @see ITreeNode
	 */
	public E seekChildIf(String pNodeId, Predicate<E> p) {
		ITreeNode<?> node = searchByNodeId(pNodeId);
		checkNode(node, pNodeId);
		Recorder<ITreeNode<?>> r = new Recorder(null);
		// Searches descendants only, not the start node; anyMatch stops at the first hit in
		// depth-first order, and null is returned when none match.
		this.cycleSeekNode(node, p, r);
		return (E) r.getRecord();
	}

	/**
	 * cycle seek target node
	 */
	private boolean cycleSeekNode(ITreeNode<?> node, Predicate<E> p, Recorder<ITreeNode<?>> r) {
		// termination condition has met, result out
		return node.getChildren().stream().anyMatch(t -> {
			if (((Predicate) p).test(t)) {
				r.setRecord(t);
				return true;
			} else {
				return cycleSeekNode(t, p, r);
			}
		});
	}

	/**
	 * seek a list of nodes that can satisfy the condition 
	 * 
	 * only for the children (one level)
	 * 
	 * @see E
	 * @see Predicate
	 * @see ITreeNode
	 * @param p     custom tester
	 * @param pNodeId search node id
	 * @param isIncludeSelf is or is not to include parent
	 * @return qualified nodes list
	 */
	public List<E> seekChildrenIf(String pNodeId, boolean isIncludeSelf, Predicate<E> p) {
		E node = searchByNodeId(pNodeId);
		checkNode(node, pNodeId);
		// Despite the name, only direct children are tested, plus the start node itself when
		// isIncludeSelf is set, whether or not it passes the test.
		Recorder<List<E>> r = new Recorder(new ArrayList<>());
		if (isIncludeSelf) {
			r.getRecord().add(node);
		}
		this.cycleSeekNodes(node, p, r);
		return r.getRecord();
	}

	/**
	 * seek target nodes among the direct children
	 * 
	 * @see E
	 * @see Predicate
	 * @see ITreeNode
	 */
	private void cycleSeekNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r) {
		node.getChildren().forEach(t -> {
			if (((Predicate) p).test(t)) {
				((List) r.getRecord()).add(t);
			}
		});
	}

	/**
	 * seek a list of nodes that can satisfy the condition 
	 * 
	 * all the nodes of the given parent node (recursively)
	 * 
	 * @see E
	 * @see Predicate
	 * @see ITreeNode
	 * @param p     custom tester
	 * @param pNodeId search node id
	 * @return qualified nodes list
	 */
	public List<E> seekAllChildren(String pNodeId, Predicate<E> p) {
		ITreeNode<?> node = searchByNodeId(pNodeId);
		checkNode(node, pNodeId);
		Recorder<List<E>> r = new Recorder(new ArrayList<>());
		// The start node is included only if it passes the test, and comes before its descendants.
		if (((Predicate) p).test(node)) { // add parent first
			((List) r.getRecord()).add(node);
		}
		this.cycleSeekAllNodes(node, p, r);
		return r.getRecord();
	}
	
	/**
	 * seek a list of the whole tree nodes that can satisfy the condition
	 * @see E
	 * @see Predicate
	 * @see ITreeNode
	 * @param p     custom tester
	 * @param pNodeId search node id
	 * @return qualified nodes list
	 */
	public List<E> seekAllChildrenIf(String pNodeId, Predicate<E> p) {
		return seekAllChildren(pNodeId, p);
	}

	/**
	 * cycle seek target node
	 * @see E
	 * @see Predicate
	 * @see ITreeNode
	 */
	private void cycleSeekAllNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r) {
		node.getChildren().forEach(t -> {
			if (((Predicate) p).test(t)) {
				((List) r.getRecord()).add(t);
			}
			// Recursion continues below non-matching nodes, so matches deeper in a rejected branch
			// are still collected.
			this.cycleSeekAllNodes(t, p, r);
		});
	}

	/**
	 * seek all the children and parent (whether is includes) 
	 * 
	 * from a given node 
	 * @see E
	 * @see ITreeNode
	 * @param pNodeId parent node id
	 * @param isIncludeSelf is or is not to include parent
	 * @return nodes collection
	 */
	public List<E> seekChildrenByGivenNode(String pNodeId, boolean isIncludeSelf) {
		List<E> children = new ArrayList<>();
		E pnode = searchByNodeId(pNodeId);
		checkNode(pnode, pNodeId);
		if(isIncludeSelf){
			children.add(pnode);
		}
		// Every descendant in depth-first pre-order, without any filter.
		cycleNode(pnode, c -> children.add((E)c));
		return children;
	}

	/**
	 * 递归节点
	 * 
	 * @param pNode
	 * @param cs
	 */
	private void cycleNode(ITreeNode<?> pNode, Consumer<ITreeNode<?>> cs) {
		pNode.getChildren().forEach(c -> {
			cs.accept(c);
			cycleNode(c, cs);
		});
	}

	/**
	 * check the given node
	 * @see E
	 * @see ITreeNode
	 * @param node ITreeNode instance
	 * @param pNodeId node id
	 */
	private void checkNode(ITreeNode<?> node, String pNodeId) {
		if (node == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("传入的节点ID：%s在树中不存在。","TreeModel_0","fi-bcm-business"), pNodeId));
		}
	}

	/**
	 * build an tree view
	 * 
	 * @param tree bos tree
	 * @return root tree node
	 */
	public TreeNode buildEntryTree(TreeView tree) {
		if (!isBuiltDict) {
			buildNodeDictionary();
		}
		// Clears the view first, so the rebuilt tree fully replaces what was shown.
		tree.deleteAllNodes();
		TreeNode troot = new TreeNode();
		cloneTreeNode(true, troot, root);
		tree.addNode(troot);
		return troot;
	}

	/**
	 * clone tree node recursively 
	 * 
	 * @param isRoot  is root node 
	 * @param parentNode   parent tree node
	 * @param currNode current tree node
	 */
	private void cloneTreeNode(boolean isRoot,TreeNode parentNode,ITreeNode<?> currNode) {
		TreeNode pNode = parentNode;//知道哪个是父节点，哪个是他父亲
		if(isRoot) {
			parentNode.setId(currNode.getId());
			parentNode.setText(currNode.getName());
			parentNode.setIsOpened(currNode.isOpened());
			if(!currNode.isLeaf())
				parentNode.setChildren(new ArrayList<>());
		} else {
			// Non-root nodes record the parent id and whether they have children, so the view can
			// show an expand marker.
			TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
			child.setIsOpened(currNode.isOpened());
			parentNode.addChild(child);
			pNode = child;
		}
		for(ITreeNode<?> c : currNode.getChildren()){
			cloneTreeNode(false, pNode, c);
		}
	}
	
	/**
	 * cache the object
	 * 
	 * @param cache bos page cache
	 */
	public void cache2page(IPageCache cache){
		// The dictionary is not serialized with the model (its key set is cached separately), only
		// when it has already been built.
		cache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
		if(isBuiltDict){
			cache.put(CACHE_DICT_KEY, ObjectSerialUtil.toByteSerialized(new HashSet<>(dict.keySet())));
		}
	}

	public void ache2page(IPageCache cache,String pagecachekey){
		cache.put(pagecachekey, ObjectSerialUtil.toByteSerialized(this));
		if(isBuiltDict){
			cache.put(CACHE_DICT_KEY, ObjectSerialUtil.toByteSerialized(new HashSet<>(dict.keySet())));
		}
		// Drops the thread-level copy so the next toTreeModel with this key reads the new bytes
		// from the page cache.
		ThreadCache.remove(pagecachekey);
	}

	/**
	 * return tree model instance
	 * @param cache bos page cache
	 * @param pagecachekey page cache key
	 * @return tree model instance
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static TreeModel<?> toTreeModel(IPageCache cache,String pagecachekey) {
		// Cached per thread under the page key; an empty page entry yields null.
		return (TreeModel<?>) ThreadCache.get(pagecachekey, () -> {
			String serial = cache.get(pagecachekey);
			if(StringUtils.isNotEmpty(serial)){
				return (TreeModel) ObjectSerialUtil.deSerializedBytes(serial);
			}
			return null;
		});
	}

	/**
	 * get dict node string set of the tree model
	 * @param cache page cache
	 * @return dictionary node string set
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getDictNodeSet(IPageCache cache){
		// Returns null when the tree was cached before its dictionary was built.
		return ThreadCache.get(CACHE_DICT_KEY, ()->{
			String serial = cache.get(CACHE_DICT_KEY);
			if(StringUtils.isNotEmpty(serial)){
				return (Set<String>) ObjectSerialUtil.deSerializedBytes(serial);
			}
			return null;
		});
	}

	/**
	 * return tree model instance
	 * @param cache bos page cache
	 * @return tree model instance
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static TreeModel<?> toTreeModel(IPageCache cache) {
		return (TreeModel<?>) ThreadCache.get(CACHE_KEY, () -> {
			String serial = cache.get(CACHE_KEY);
			if(StringUtils.isNotEmpty(serial)){
				return (TreeModel) ObjectSerialUtil.deSerializedBytes(serial);
			}
			return null;
		});
	}
	
	/**
	 * find a node by id in the subtree of the given node (recursively)
	 * @param root subtree root node
	 * @param selectedNodeId node id to find
	 * @return the found node, or null
	 */
	public static AbstractTreeNode<Object> QueryTreeNodeById(AbstractTreeNode<Object> root,String selectedNodeId){
	AbstractTreeNode<Object> theNode = null;
	// Exact, case-sensitive match, unlike getTreeNode; searches the whole subtree depth first and
	// returns null when not found.
	if(!root.getId().equals(selectedNodeId)){
		List<ITreeNode<Object>> children = root.getChildren();
    	for(ITreeNode<Object> node : children){
    		if(node.getId().equals(selectedNodeId)){
    			theNode = (AbstractTreeNode<Object>) node;
    			break;
    		}
    		else {
    			theNode = QueryTreeNodeById((AbstractTreeNode<Object>) node, selectedNodeId);
    			if(theNode != null){
    				break;
    			}
    		}
    	}
	  }else{
		    theNode = root;
	    }
	return theNode;
	}

	/**
	 * return node dictionary
	 * 
	 * @return node ID to node dictionary
	 */
	public Map<String,ITreeNode<?>> getDict() {
		return dict;
	}
	
	/**
	 * load the tree view node by node id
	 * 
	 * @param tree bos tree view
	 * @param nodeId node id
	 * @return a paired node
	 */
    public Pair<TreeNode, Set<String>> loadtoNode(TreeView tree, String nodeId) {
        if (!isBuiltDict) {
            buildNodeDictionary();
        }
        // Checked ids are read before the view is cleared, since deleting nodes would lose the
        // tree state.
        List<String> selectedNodeId = tree.getTreeState().getCheckedNodeIds();
        tree.deleteAllNodes();
        TreeNode troot = new TreeNode();
        // The node id must exist in the dictionary, otherwise find is null and getParent throws.
        ITreeNode<?> find = dict.get(nodeId);
        Set<String> openedNodeIdSets = new HashSet<>();
        ITreeNode<?> parent = find.getParent();
        // All ancestors of the focus node are opened so it is visible.
        while(parent != null){
            openedNodeIdSets.add(parent.getId());
            parent = parent.getParent();
        }
        if(!find.isLeaf())
            openedNodeIdSets.add(find.getId());
        //selectedNodeId中的上级节点都要展开
        if(!selectedNodeId.isEmpty()){
            for(String s : selectedNodeId){
                if(!openedNodeIdSets.contains(s)){
                    // A checked id absent from the dictionary throws here.
                    find = dict.get(s);
                    parent = find.getParent();
                    while(parent != null){
                        // Climbing stops at the first ancestor already opened, because its own
                        // ancestors were added earlier.
                        if(!openedNodeIdSets.contains(parent.getId())){
                            openedNodeIdSets.add(parent.getId());
                            parent = parent.getParent();
                        }else
                            break;
                    }
                }
            }
        }
        loadOpenedTreeNode(true, troot, root, openedNodeIdSets);
        TreeNode focusNode = new TreeNode();
        focusNode.setId(nodeId);
        tree.addNode(troot);
        // Nodes are expanded after the root is added, so the view already holds them.
        openedNodeIdSets.forEach(e->tree.expand(e));
        tree.focusNode(focusNode);
        for(String s : selectedNodeId){
        	TreeNode selectNode = new TreeNode();
            selectNode.setId(s);
            tree.checkNode(selectNode);
        }
        return Pair.of(troot, openedNodeIdSets);
    }

	/**
	 * clone tree node recursively, descending only into opened nodes
	 * @see E
	 * @see ITreeNode
	 * @param isRoot  is root node
	 * @param parentNode   parent tree node
	 * @param currNode current tree node
	 * @param openedNodeIdSets ids of the opened nodes
	 */
	private void loadOpenedTreeNode(boolean isRoot,TreeNode parentNode,ITreeNode<?> currNode, Set<String> openedNodeIdSets){
		TreeNode pNode = parentNode;//知道哪个是父节点，哪个是他父亲
		if(isRoot) {
			parentNode.setId(currNode.getId());
			parentNode.setText(currNode.getName());
			parentNode.setIsOpened(currNode.isOpened());
			if(!currNode.isLeaf())
				parentNode.setChildren(new ArrayList<>());
		} else {
			TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(), !currNode.isLeaf());
			parentNode.addChild(child);
			pNode = child;
		}
		// Children are built only under opened nodes; closed ones still show an expand marker but
		// hold no child nodes yet.
		if(openedNodeIdSets.contains(currNode.getId())){
			for(ITreeNode<?> c : currNode.getChildren()){
				loadOpenedTreeNode(false, pNode, c, openedNodeIdSets);
			}
		}
	}
}
