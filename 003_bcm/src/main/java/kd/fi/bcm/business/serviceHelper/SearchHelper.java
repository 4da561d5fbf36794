/*
 * Builds tree views of dimension members from flat record collections, either to find which
 * members match a search text or to fill the "treeentryentity" entry grid of a form model. Each
 * entry point first groups members by parent id into child collections sorted by dseq, then walks
 * from one root member depth-first so that every descendant follows its parent in pre-order. The
 * grid fillers write row N of the grid for the N-th node visited and report the row of the focused
 * member through the static focusrow field, which they reset at the start of each call.
 * removeExistNodeForSearchShow separately trims a parent-id chain against rows already shown.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Description:
 *   查询时展示树形
 */
public class SearchHelper {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SearchHelper.class);

	public static final String treeentryentity = "treeentryentity";

	/**
	 * Shared by every call of the fill methods: reset to 0 at their start, set by the grid-filling
	 * expandNextLevel when it meets the focus id, then returned.
	 */
	private static int focusrow = 0;

	/**
	 * 按维度名搜索返回所有满足条件的成员
	 * 用treemap的原因 是按照dseq排序过
	 * @param searchText
	 * @param members
	 * @param parentId
	 * @return
	 */
	public static TreeMap<Integer, Long> getSearchItemId(String searchText, DynamicObjectCollection members, long parentId) {

		TreeMap<Integer, Long> resultMap = new TreeMap<>();
		DynamicObject root = null;
		// Parent id to its children keyed by dseq; the TreeMap keeps each sibling group in
		// ascending dseq order for the walk.
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>(16);

		// 先遍历一遍，拿到所有层级关系
		if (members != null && members.size() > 0) {
			for (DynamicObject memberObject : members) {
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// The member whose parent equals parentId becomes the root; if several qualify,
				// the last one in the collection wins, and members not reachable from it are never
				// visited.
				if (parent == parentId) {
					root = memberObject;
				} else {
					TreeMap<Integer, DynamicObject> treeMap = searchChild.get(parent);
					if (null != treeMap) {
						// A repeated dseq is re-keyed after the current highest key, e.g. siblings
						// at 1 and 3 plus a second 1 gives keys 1, 3 and 4.
						if (treeMap.containsKey(dseq)) {// dseq发生重复时
							log.error("getSearchItemId dseq repeat dseq:" + dseq + " last seq:" + treeMap.lastKey());
							// 自动修复dseq
							treeMap.put(treeMap.lastKey() + 1, memberObject);
						} else {
							treeMap.put(dseq, memberObject);
						}
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		// Without a root nothing can be walked, so the result is an empty map.
		if (root == null) {
			log.error("getSearchItemId root is null,parentId:" + parentId);
			return resultMap;
		}

		// 找根节点下匹配的成员
		if (root.getString("number").toLowerCase(Locale.ENGLISH).contains(searchText)
				|| root.getString("name").toLowerCase(Locale.ENGLISH).contains(searchText)) {
			// Number and name are lower-cased with the English locale before contains, so
			// searchText must already be lower case for matches to ignore case; the root match
			// takes key 0 and descendants follow in visit order.
			resultMap.put(0, root.getLong("id"));
		}
		// 逐层找匹配的成员
		expandNextLevel(0, root, searchChild, searchText, resultMap);
		return resultMap;
	}
	/**
	 * 用treeset的原因 是按照dseq排序过
	 * @return
	 */
	public static Comparator getMembDseqComparator() {
		// 节点dseq相等的去重(CompareTo方法在dseq相等时返回0treeset会将其去重，所以重写Comparator方法 dseq相等时返回2)
		Comparator comparator = new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// Any non-zero difference is collapsed to 1 or -1 by sign.
				int dseq = o1.getInt("dseq") - o2.getInt("dseq");
				if (dseq > 0) {
					return 1;
				} else if (dseq < 0) {
					return -1;
				} else {
					// Equal dseq never returns 0, so a TreeSet keeps both members; a member added
					// later compares greater and lands after earlier ones with the same dseq.
					return 2;
				}
			}
		};
		return comparator;
	}
	/**
	 * 逐层匹配成员，满足条件的记入map
	 * @param row
	 * @param parent
	 * @param treeMap
	 * @param searchText
	 * @param resultMap
	 * @return
	 */
	private static int expandNextLevel(int row, DynamicObject parent, Map<Long, TreeMap<Integer, DynamicObject>> treeMap,
									   String searchText, Map<Integer, Long> resultMap) {
		// Depth-first search over the dseq-ordered children; row counts matches, not tree rows.
		long parentId = parent.getLong("id");
		if (treeMap.containsKey(parentId)) {
			TreeMap<Integer, DynamicObject> childrenMap = treeMap.get(parentId);
			for (DynamicObject child : childrenMap.values()) {
				if (child.getString("number").toLowerCase(Locale.ENGLISH).contains(searchText) || child.getString("name")
						.toLowerCase(Locale.ENGLISH).contains(searchText)) {
					// Only matching members advance the counter, so result keys run 1, 2, 3 over
					// matches in pre-order and do not reflect grid positions.
					row++;
					resultMap.put(row, child.getLong("id"));
				}
				// The subtree is searched whether or not the child matched, and the returned count
				// carries on to the next sibling.
				row = expandNextLevel(row, child, treeMap, searchText, resultMap);
			}
		}
		return row;
	}

	/**
	 * 逐层匹配成员，满足条件的记入map
	 * @param row
	 * @param parent
	 * @param searchChild
	 * @param searchitem
	 * @param rowmap
	 * @param rowTreeMapAll
	 * @return
	 */
	private static int expand2NextLevel(int row, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild,
										String searchitem, Map<Integer, Long> rowmap, Map<Integer, Long> rowTreeMapAll){
		// Unlike the search walk, row advances for every node, so rowTreeMapAll maps every
		// pre-order position to its id and rowmap keeps only the positions that match.
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> children = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : children) {
				row++;
				rowTreeMapAll.put(row, child.getLong("id"));
				if (child.getString("number").toLowerCase(Locale.ENGLISH).contains(searchitem)
						|| child.getString("name").toLowerCase(Locale.ENGLISH).contains(searchitem)) {
					rowmap.put(row, child.getLong("id"));
				}
				row = expand2NextLevel(row, child, searchChild, searchitem, rowmap, rowTreeMapAll);
			}
		}
		return row;
	}

	/**
	 * 查找父级nodelist
	 * @param modelid
	 * @param dimensionid
	 * @param nodeid
	 * @param entityname
	 * @return
	 */
	public static List<String> getOrgParentNodeList(String modelid, String dimensionid, String nodeid, String entityname) {
		// Loads all nodes of the entity for the dimension and model, then collects the parent
		// chain of nodeid from that list through QueryTreenodeHelper.
		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityname, dimensionid, modelid);
		List<String> orgparent = new ArrayList<>();
		orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(nodeid, new ArrayList<>(), treeList));
		return orgparent;
	}

	/**
	 *填充成员树结构数据（成员管理用）
	 * @param model
	 * @param memberColls
	 * @param propertyList 展示字段
	 * @param focusID 聚焦节点id
	 * @return
	 */
	public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, String focusID) {
		// A parent id of 0 makes the root the member whose parent is 0.
		return fillTreeEntryEntityUserSeq(model, memberColls, propertyList, focusID, 0L);
	}
	/**
	 *填充成员树结构数据（成员管理用）
	 * @param model
	 * @param memberColls
	 * @param propertyList 展示字段
	 * @param focusID 聚焦节点id
	 * @return
	 */
	public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, String focusID, Long parentId) {
		boolean isTrue = true;
		// Cleared first so a focus found by an earlier call is not returned.
		focusrow = 0;
		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>();
		if (memberColls != null && memberColls.size() > 0) {
			// Creates one grid row per member up front; the walk then fills rows 0 to size-1 by
			// pre-order position.
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			for(int i = 0; i< memberColls.size(); i++) {
				DynamicObject memberObject =memberColls.get(i);
				Long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// Long.equals compares values, so a boxed parent id matches parentId by value.
				if (parent.equals(parentId)) {
					root = memberObject;
				} else {
					TreeMap<Integer, DynamicObject> treeMap = searchChild.get(parent);
					if (null != treeMap) {
						if (treeMap.containsKey(dseq)) {// dseq发生重复时
							// A repeated dseq is keyed as dseq plus the member id cast to int,
							// which places it after its duplicate when ids are positive.
							treeMap.put(dseq + memberObject.getInt("id"), memberObject);
						} else {
							treeMap.put(dseq, memberObject);
						}
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}

		// No root leaves the created rows empty and returns 0.
		if (root == null) {
			return focusrow;
		}

		// The root always occupies row 0 with pid 0.
		DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
		// The last entry of propertyList is not copied into the row.
		for (int k = 0; k < propertyList.size() - 1; k++) {
			String property = propertyList.get(k);
			if ("showdproperty".equals(property)) {
				StringBuilder sb = new StringBuilder();
				// Joins up to ten pairs as "dppaname:dpname;", skipping any pair with an empty
				// part.
				for (int i = 1; i <= 10; i++) {
					String dpname = root.getString("dpname" + i);
					String dppaname = root.getString("dppaname" + i);
					if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname).append(';');
					}
				}
				rowObj.set(property, sb.toString());
			} else if ("cycle".equals(property)) {
				rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
				rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
			} else if ("drcrdirect1".equals(property)) {
				// 借贷方向 字段不一样
				rowObj.set(property, root.get("drcrdirect"));
			} else {
				rowObj.set(property, root.get(property));
			}
		}

		if(!root.getBoolean("isleaf")) {
			// For the entity dimension root, the group flag is set only when
			// ExchageRateServiceHelper reports children besides the one it excludes; other
			// non-leaf roots are always flagged.
			if(DimTypesEnum.ENTITY.getNumber().equals(root.getString("number"))){
				if(ExchageRateServiceHelper.ifOrgHaveChildExceptExc(root.get("id"))) {
					rowObj.set("isgroupnode", isTrue);
				}
			}else {
				rowObj.set("isgroupnode", isTrue);
			}
		}
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", 0);

		// focusID must not be null because equals is called on it.
		if (focusID.equals(root.getString("id"))) {
			focusrow = 0;
		}
		// Children start at row 1 because the walk increments row before writing.
		expandNextLevel(model, propertyList, 0, root, searchChild, focusID);

		return focusrow;
	}

	/**
	 * 填充成员树结构数据（通用方法）
	 * 用treemap的原因 是按照dseq排序过
	 * @param model
	 * @param memberColls
	 * @param propertyList
	 * @param focusID
	 * @return
	 */
	public static int fillTreeEntryEntity(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, String focusID, int parentRow, String parentId) {
		focusrow = 0;
		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>();
		if (memberColls != null && memberColls.size() > 0) {
			model.beginInit();
			// Inserts size-1 rows after parentRow, room for every member but the root; beginInit
			// and endInit wrap the insertion.
			model.batchInsertEntryRow(treeentryentity, parentRow, memberColls.size() - 1);
			model.endInit();
			for(int i = 0; i< memberColls.size(); i++) {
				DynamicObject memberObject =memberColls.get(i);
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// Here the root is chosen by its own id, not by its parent.
				if (memberObject.getString("id").equals(parentId)) {
					root = memberObject;
				} else {
					TreeMap<Integer, DynamicObject> treeMap = searchChild.get(parent);
					if (null != treeMap) {
						// No duplicate handling: a later member with the same dseq replaces the
						// earlier one in its sibling group.
						treeMap.put(dseq, memberObject);
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		if(root != null) {
			// Drops the group holding the root and its siblings, so only the root's descendants
			// are written, into rows parentRow+1 onward.
			searchChild.remove(root.getLong("parent"));
			expandNextLevel(model, propertyList, parentRow, root, searchChild, focusID);
		}
		return focusrow;
	}
	/**
	 * 父级-子级成员数组（通用方法）
	 * 用treeset的原因 是按照dseq排序过
	 * @param memberColls
	 * @return
	 */
	public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection memberColls) {
		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
		if (memberColls != null && memberColls.size() > 0) {
			String parentKey = "parent";
			// Only the last member is checked: if its "parent" value is not a Long, every member
			// is read through "parent.id".
			if(!(memberColls.get(memberColls.size()-1).get("parent") instanceof Long)){
				parentKey = "parent.id";
			}
			Comparator<DynamicObject> comparator = getMembDseqComparator();
			for(int i = 0; i< memberColls.size(); i++) {
				DynamicObject memberObject =memberColls.get(i);
				long parent = memberObject.getLong(parentKey);
				memberObject.getInt("dseq");
				TreeSet<DynamicObject> treeSet = searchChild.get(parent);
				if (null!= treeSet){
					treeSet.add(memberObject);
				} else {
					// With this comparator, equal dseq values stay as separate entries.
					TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
					children.add(memberObject);
					searchChild.put(parent, children);
				}
			}
		}
		return searchChild;
	}
	/**
	 * 逐层扩展节点
	 * @param model
	 * @param propertyList
	 * @param row
	 * @param parent
	 * @param searchChild
	 * @param focusID
	 * @return
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String focusID) {
		boolean isTrue = true;
		// Pre-order writer: each child takes the next row, so with a root at row 0 having children
		// A (with child A1) and B, rows are A=1, A1=2, B=3.
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size() - 1; k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString("dpname" + i);
							String dppaname = child.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						// 借贷方向 字段不一样
						rowObj.set(property, child.get("drcrdirect"));
					} else {
						rowObj.set(property, child.get(property));
					}
				}
				// Any non-leaf child is flagged as a group node, without the entity check used for
				// the root.
				if(!child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", isTrue);
				}
				rowObj.set("id", child.getLong("id"));
				// pid links the row to its parent's id, building the tree in the grid.
				rowObj.set("pid", parent.getLong("id"));
				if (focusID.equals(child.getString("id"))) {
					// The last row whose id matches focusID is returned by the caller.
					focusrow = row;
				}
				// The subtree's last row becomes the base for the next sibling.
				row = expandNextLevel(model, propertyList, row, child, searchChild, focusID);
			}
		}
		return row;
	}

	/**
	 * <br>去掉已经存在也展示过的父级Id，只显示新增的<br>
	 * @param parentlist 根据nodeid查询的全部父级上级节点id
	 * @param currentRowObjs 当前已经展示过所有父级节点id
	 *
	 */
	public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist, DynamicObjectCollection currentRowObjs) {
		// Example: parentlist [A,B,C] and shown rows [X,C,Y,B]: C at row 1 (index 2), then B at
		// row 3 (index 1); returns [1,3] and parentlist becomes [A,B].
		int rowIndex = 0;
		int lastIndex = parentlist.size();
		int currentIndex = lastIndex;
		List<Integer> pRowIndexs = new ArrayList<Integer>();
		if(!currentRowObjs.isEmpty()) {
			for(DynamicObject row : currentRowObjs) {
				// 找到已经展示过并且与父级匹配
				String rowId = row.getString("memberid");
				if(parentlist.contains(rowId)) {
					// 成员树结构发生变更
					if(parentlist.indexOf(rowId) > currentIndex) {
						throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新","SearchHelper_0","fi-bcm-business",new Object[0]));
					}
					pRowIndexs.add(rowIndex);
					currentIndex = parentlist.indexOf(rowId);
				}
				// 找到根节点（父级数只有一级）
				if(currentIndex == 0) {
					break;
				}
				rowIndex ++;
			}
		}
		// Also fails when the deepest match is the last entry of a chain longer than one.
		if(currentIndex == lastIndex-1 && lastIndex != 1){
			throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请进行刷新", "SearchHelper_0", "fi-bcm-business", new Object[0]));
		}
		// 去掉已经展示过的index之前的父级id
		for(int i = lastIndex - 1; i >= 0; i--) {
			if(currentIndex < i) {
				parentlist.set(i, null);
			}
		}
		parentlist.removeIf(pid -> pid == null);
		return pRowIndexs;
	}
}
