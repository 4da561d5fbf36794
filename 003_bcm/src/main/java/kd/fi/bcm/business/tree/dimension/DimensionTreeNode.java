/*
 * Dimension member node carrying storage type, copy source, member id, level, sequence, leaf flag
 * and a "!"-joined long number alongside id and name. Static helpers walk a tree either
 * breadth-first through getQueue or depth-first with a stack, casting every node reached to
 * DimensionTreeNode. changeId copies a subtree as share nodes with fresh global ids, each copy
 * re-linked under its copied parent. deleteChild removes a node with its direct copies, with
 * updateInfo shifting later siblings' sequence.
 */
package kd.fi.bcm.business.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DimensionTreeNode extends AbstractTreeNode<Object> implements Cloneable {

	private static final long serialVersionUID = 1L;
	private String number;
	private String storagetype;
	/**
	 * Id of the node this one was copied from, or "0" for an original; changeId keeps copies
	 * pointing at the first source, and getCopyNode matches on it when deleting.
	 */
	private String copyfrom;
	private String memberid;
	private boolean ischanged;
	private boolean neadsave;
	private int share;
	private int level;
	private int dseq;
	private boolean isleaf;
	private String longnumber;
	private Map<String, Object> properties;
	private static final String FI_BCM_BUSINESS = "fi-bcm-business";
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimensionTreeNode.class);

	public DimensionTreeNode(String id, String name) {
		super(id, name);
	}

	public DimensionTreeNode(String id, String name, String number, String storagetype, String copyfrom,
			String memberid, int share, int level, int dseq, boolean isleaf, boolean ischanged, boolean neadsave,
			String longnumber) {
		super(id, name);
		this.number = number;
		this.storagetype = storagetype;
		this.copyfrom = copyfrom;
		this.memberid = memberid;
		this.share = share;
		this.level = level;
		this.dseq = dseq;
		this.isleaf = isleaf;
		this.ischanged = ischanged;
		this.neadsave = neadsave;
		this.longnumber = longnumber;
	}

	/**
	 * Breadth-first listing of root and all descendants, parents before children, which changeId
	 * relies on; siblings keep their list order.
	 */
	public static Queue<DimensionTreeNode> getQueue(DimensionTreeNode root) {
		Queue<DimensionTreeNode> queue = new LinkedList<>();
		Queue<DimensionTreeNode> result = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			result.add(node);
			final List<ITreeNode<Object>> children = node.getChildren();
			children.forEach(e -> queue.add((DimensionTreeNode) e));
		}
		return result;
	}

	/**
	 * Depth-first search collecting every node whose number equals the given one, case-sensitive;
	 * siblings are popped last-first, and a node with a null number throws.
	 */
	public static List<DimensionTreeNode> searchNode(DimensionTreeNode root, String number) {
		List<DimensionTreeNode> nodes = new ArrayList<>();
		Stack<DimensionTreeNode> stack = new Stack<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			DimensionTreeNode node = stack.pop();
			if (node.getNumber().equals(number)) {
				nodes.add(node);
			}
			node.getChildren().forEach((e) -> stack.push((DimensionTreeNode) e));
		}
		return nodes;
	}

	/**
	 * Returns the first node reached depth-first whose number matches ignoring case and whose
	 * storage type differs from the share code, or null when none does.
	 */
	public static DimensionTreeNode searchNoShareNode(DimensionTreeNode root, String number) {
		Stack<DimensionTreeNode> stack = new Stack<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			DimensionTreeNode node = stack.pop();
			if (node.getNumber().equalsIgnoreCase(number)
					&& !node.getStoragetype().equals(StorageTypeEnum.SHARE.index)) {
				return node;
			}
			node.getChildren().forEach((e) -> stack.push((DimensionTreeNode) e));
		}
		return null;
	}

	public static List<DimensionTreeNode> searchShareNode(DimensionTreeNode root, String number) {
		List<DimensionTreeNode> nodeList = new ArrayList<>();
		Stack<DimensionTreeNode> stack = new Stack<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			DimensionTreeNode node = stack.pop();
			if (node.getNumber().equals(number) && node.getStoragetype().equals(StorageTypeEnum.SHARE.index)) {
				nodeList.add(node);
			}
			node.getChildren().forEach((e) -> stack.push((DimensionTreeNode) e));
		}
		return nodeList;
	}

	/**
	 * Flattens the tree breadth-first into maps of id, parentid and member.id, where the node
	 * without a parent gets parentid "0".
	 */
	public static List<Map<String, String>> getAllNode(DimensionTreeNode root) {
		List<Map<String, String>> treeList = new ArrayList<>(10);
		Queue<DimensionTreeNode> queue = getQueue(root);
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			treeList.add(getMap(node));
		}
		return treeList;
	}

	private static Map<String, String> getMap(DimensionTreeNode node) {
		Map<String, String> map = new HashMap<>();
		map.put("id", node.getId());
		map.put("parentid", node.getParent() == null ? "0" : node.getParent().getId());
		map.put("member.id", node.getMemberid());
		return map;
	}

	/**
	 * Builds a share copy of the subtree under root and returns the copy of root, left unattached;
	 * rootParent supplies the long number prefix and the root's recorded parent id, so it must not
	 * be null.
	 */
	public static DimensionTreeNode changeId(DimensionTreeNode root, DimensionTreeNode rootParent) {
		Queue<DimensionTreeNode> queue = getQueue(root);
		List<Pair<String, String>> id_parent = new ArrayList<>();
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			if (node.getParent() != null) {
				id_parent.add(Pair.onePair(node.getId(), node.getParent().getId()));
			} else {
				id_parent.add(Pair.onePair(node.getId(), rootParent.getId()));
			}
		}
		root.setLongnumber(rootParent.getLongnumber() + "!" + root.getNumber());
		queue = getQueue(root);
		List<DimensionTreeNode> parenttemp = new ArrayList<>();
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			String oldid = node.getId();
			String newid = String.valueOf(DBServiceHelper.genGlobalLongId());
			for (int i = 0; i < id_parent.size(); i++) {
				Pair<String, String> id = id_parent.get(i);
				if (id.p1.equals(oldid)) {
					// Length of the storage suffix to cut from the name; "4" and "5" have longer
					// labels, e.g. 5 and 6 chars versus 4.
					int length = node.getStoragetype().equals("4") ? 5 : node.getStoragetype().equals("5") ? 6 : 4;
					// The copy is a share node (type "3", share 1, unchanged, needing save) whose
					// copyfrom is the node's own id for an original ("0") and its existing source
					// otherwise.
					DimensionTreeNode nodenew = new DimensionTreeNode(newid, node.getName(), node.getNumber(), "3",
							node.getCopyfrom().equals("0") ? node.getId() : node.getCopyfrom(), node.getMemberid(), 1,
							node.getLevel(), node.getDseq(), node.getIsleaf(), false, true, node.getLongnumber());
					// Cuts the old storage suffix and appends the share label; e.g. type "5" with
					// a 10-character name keeps the first 4 characters. A name shorter than the
					// cut throws StringIndexOutOfBoundsException.
					nodenew.setName(
							nodenew.getName().substring(0, node.getName().length() - length) + getStorage("3"));
					parenttemp.add(nodenew);
					// Parents are copied earlier in breadth-first order, so the new parent is
					// already in parenttemp under the rewritten id; the root copy finds none
					// because its pair still holds rootParent's id.
					for (DimensionTreeNode parent : parenttemp) {
						if (parent.getId().equals(id.p2)) {
							parent.addChild(nodenew);
							nodenew.setParent(parent);
							nodenew.setLongnumber(parent.getLongnumber() + "!" + nodenew.getNumber());
						}
					}
				}
				// Redirects this node's children to its new id before they are visited: with pairs
				// (10,1),(11,10), copying 10 as 100 turns the second into (11,100), so the copy of
				// 11 attaches under 100.
				if (id.p2.equals(oldid)) {
					id_parent.set(i, Pair.onePair(id.p1, newid));
				}
			}
		}
		// The root is polled first, so index 0 holds its copy.
		return parenttemp.get(0);
	}

	/**
	 * Collects every node, breadth-first, with selectednode's member id, including selectednode
	 * itself when it lies in this tree.
	 */
	public static List<DimensionTreeNode> getAllShareNode(DimensionTreeNode root, DimensionTreeNode selectednode) {
		Queue<DimensionTreeNode> queue = getQueue(root);
		List<DimensionTreeNode> result = new ArrayList<>();
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			if (node.getMemberid().equals(selectednode.getMemberid())) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Adds deletenode and every node whose copyfrom equals its id to the caller's set, which is
	 * mutated, then removes every node in that set from its parent. Each node in the set needs a
	 * parent, so root itself cannot be removed.
	 */
	public static DimensionTreeNode deleteChild(DimensionTreeNode deletenode, DimensionTreeNode root,
			Set<DimensionTreeNode> nodes) {
		Set<DimensionTreeNode> temp = new HashSet<>(16);
		nodes.add(deletenode);
		// getCopyNode adds to and returns the same set, so temp lags one pass behind; only direct
		// copies of deletenode match, so the loop stops after the pass that adds nothing.
		do {
			temp.addAll(nodes);
			nodes = getCopyNode(nodes, deletenode, root);
		} while (nodes.size() != temp.size());
		for (DimensionTreeNode node : nodes) {
			// Sequence and leaf flag are adjusted while the node is still in its parent's child
			// list.
			node.updateInfo(node);
			node.getParent().removeChild(node);
		}
		return root;
	}

	private static Set<DimensionTreeNode> getCopyNode(Set<DimensionTreeNode> nodeset, DimensionTreeNode deletenode,
			DimensionTreeNode root) {
		Queue<DimensionTreeNode> queue = getQueue(root);
		while (!queue.isEmpty()) {
			DimensionTreeNode node = queue.poll();
			if (node.getCopyfrom().equals(deletenode.getId())) {
				nodeset.add(node);
			}
		}
		return nodeset;
	}

	/**
	 * With node still listed under its parent, a sole child makes the parent a leaf and clears its
	 * changed flag; otherwise each later sibling's dseq drops by one, e.g. siblings 1,2,3 with the
	 * second removed leave 1,2.
	 */
	private void updateInfo(DimensionTreeNode node) {
		DimensionTreeNode parent = node.getParent();
		if (parent.getChildren().size() == 1) {
			parent.setIsleaf(true);
			parent.setIschanged(false);
			return;
		}
		boolean before = true;
		for (ITreeNode e : parent.getChildren()) {
			DimensionTreeNode child = (DimensionTreeNode) e;
			if (child.equals(node)) {
				before = false;
				continue;
			}
			if (!before) {
				child.setDseq(child.getDseq() - 1);
			}
		}
	}

	/**
	 * Maps codes "1" to "5" to labels from the fi-bcm-business resources; any other code gives
	 * null, and a null code throws NullPointerException from the switch.
	 */
	public static String getStorage(String storagetype) {
		switch (storagetype) {
		case "1":
			return ResManager.loadKDString("（标签）", "DimensionTreeNode_0", "fi-bcm-business");
		case "2":
			return ResManager.loadKDString("（存储）", "DimensionTreeNode_1", "fi-bcm-business");
		case "3":
			return ResManager.loadKDString("（共享）", "DimensionTreeNode_2", "fi-bcm-business");
		case "4":
			return ResManager.loadKDString("（不共享）", "DimensionTreeNode_3", "fi-bcm-business");
		case "5":
			return ResManager.loadKDString("（动态计算）", "DimensionTreeNode_4", "fi-bcm-business");
		default:
			return null;
		}
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}

	public String getCopyfrom() {
		return copyfrom;
	}

	public void setCopyfrom(String copyfrom) {
		this.copyfrom = copyfrom;
	}

	public String getMemberid() {
		return memberid;
	}

	public void setMemberid(String memberid) {
		this.memberid = memberid;
	}

	public boolean getIschanged() {
		return ischanged;
	}

	public void setIschanged(boolean ischanged) {
		this.ischanged = ischanged;
	}

	public boolean isNeadsave() {
		return neadsave;
	}

	public void setNeadsave(boolean neadsave) {
		this.neadsave = neadsave;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int seq) {
		this.dseq = seq;
	}

	public boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public int getShare() {
		return share;
	}

	public void setShare(int shareall) {
		this.share = shareall;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public void setProperty(String key, Object t) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, t);
	}

	public Object getProperty(String key) {
		if (properties == null) {
			return null;
		}
		return properties.get(key);
	}

	@Override
	public DimensionTreeNode getParent() {
		return (DimensionTreeNode) super.getParent();
	}

	@Override
	public DimensionTreeNode clone() {
		DimensionTreeNode node = null;
		try {
			node = (DimensionTreeNode) super.clone();
			Map<String, Object> temp = new HashMap<>();
			if (node.getProperties() != null) {
				temp.putAll(node.getProperties());
			}
			node.setProperties(temp);
		} catch (CloneNotSupportedException e) {
			logger.error(e);
		}
		return node;
	}
}
