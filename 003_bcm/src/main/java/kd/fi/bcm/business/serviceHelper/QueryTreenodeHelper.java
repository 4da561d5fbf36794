/*
 * Loads one model's dimension member tree as flat string maps and walks those maps recursively to
 * collect descendants, ancestors, member ids and the ancestors of other nodes that share a member.
 * The walkers match nodes on the "id", "parentid" and "member.id" keys that getallnode writes, so
 * a tree list must be built by a loader that fills the keys the chosen walker reads. saveEntity
 * uses the tree to copy a node, alone or with its subtree, under a new parent as new records,
 * giving each copy a generated id kept under a "shareid" key. queryChildNodeCopy works on the
 * id-keyed map from getallnodeAndCopy and follows copyfrom links between source and copied nodes.
 */
package kd.fi.bcm.business.serviceHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class QueryTreenodeHelper {

	/*
	 * 获取一颗树中的全部结点
	 * 
	 * */
	public static List<Map<String,String>> getallnode(String entityName,String dimension,String modelId){
		// The filter is built before the cache call and captured by the loader, so it is only used
		// when the cache has to load.
		QFilter filter=new QFilter("model.id", QCP.equals, LongUtil.toLong(modelId));
		if(StringUtils.isNotEmpty(dimension)) {
			filter.and(new QFilter("dimension.id",QCP.equals,LongUtil.toLong(dimension)));
		}
		// The cache key joins the entity name, model id and dimension id, so each tree is loaded
		// through the loader only when the common cache returns nothing for that key.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_"+entityName+modelId+dimension, ()->{
			String select = "id,parent,member.id,longnumber,copyfrom";
			DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, select, filter.toArray());
			List<Map<String,String>> treeList = new ArrayList<Map<String,String>>(dcs.size());
			for (DynamicObject node : dcs) {
				Map<String, String> map = new HashMap<>();
				// Values are read by position, in select order. String.valueOf turns a null field
				// into the text "null", so every value in these maps is a non-null string and the
				// walkers can call equals on them directly.
				map.put("id", String.valueOf(node.get(0)));
				map.put("parentid", String.valueOf(node.get(1)));
				map.put("member.id", String.valueOf(node.get(2)));
				map.put("longnumber", String.valueOf(node.get("longnumber")));
				map.put("copyfrom", String.valueOf(node.get("copyfrom")));
				treeList.add(map);
			}
			return treeList;
		});
		
	}

	/*
	 * 获取一颗树中的全部结点
	 * 
	 * */
	public static List<Map<String, String>> getallnode(String entityname, String modelid) {
		// Reads no cache and fills only "id" and "parentid", so its maps cannot be used with the
		// walkers that read "member.id".
		String select = "id,parent,member.id";
		List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
		QFilter dimenqf = new QFilter("model.id", QCP.equals, LongUtil.toLong(modelid));
		QFilter qf[] = { dimenqf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, select, qf, null);
		for (DynamicObject node : dcs) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(node.get(0)));
			map.put("parentid", String.valueOf(node.get(1)));
			treeList.add(map);
		}
		return treeList;
	}
	
	public static Map<String, Map<String, String>> getallnodeAndCopy(String entityname, String dimensionid, String modelid){
		Map<String, Map<String, String>> treesMap = new HashMap<String, Map<String, String>>();
		// Values come from getString, so a missing parent or copyfrom is stored as null rather
		// than as text. The result is keyed by node id so that queryChildNodeCopy can look up a
		// node and its parent directly.
		String select = "id,parent.id,member.id,copyfrom.id,storagetype";
		QFilter dimenqf = new QFilter("dimension.id", QCP.equals, LongUtil.toLong(dimensionid));
		QFilter modelqf = new QFilter("model.id", QCP.equals, LongUtil.toLong(modelid));
		QFilter qf[] = { dimenqf, modelqf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, select, qf, null);
		for (DynamicObject node : dcs) {
			Map<String, String> map = new HashMap<String, String>();
			String id = node.getString("id");
			map.put("id", id);
			map.put("parentid", node.getString("parent.id"));
			map.put("member.id", node.getString("member.id"));
			map.put("copyfrom", node.getString("copyfrom.id"));
			map.put("storagetype", node.getString("storagetype"));
			treesMap.put(id, map);
		}
		return treesMap;
	}

	/*
	 * 给定节点，获取其中所有子节点
	 * 
	 * */
	public static List<String> queryChildNodeList(String nodeid, List<String> allnodelist,
			List<Map<String, String>> treeList) {
		// Depth-first walk: each direct child is appended and then its own descendants, so the
		// start node itself is never included. The whole list is rescanned for every visited node.
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryChildNodeList(m.get("id"), allnodelist, treeList);
			}
		}
		return allnodelist;
	}

	/*
	 * 给定节点，递归获取其中所有子节点
	 * 
	 * */
	public static List<String> queryAllChildNodeList(String nodeid, List<String> allnodelist,
			List<Map<String, String>> treeList) {
		allnodelist.addAll(queryChildNodeList(nodeid, allnodelist, treeList));
		// The start node is appended after its descendants.
		allnodelist.add(nodeid);// 添加进父节点
		return allnodelist;
	}

	/*
	 * 给定节点，获取其自身及所有子节点的成员id
	 * */
	public static List<String> queryAllChildNodeMemberList(String nodeid, String entityname, List<String> allnodelist,
			List<Map<String, String>> treeList) {
		// Same depth-first walk as queryChildNodeList, but it collects member ids. Each call,
		// including the ones for leaves, runs one query for its own node's member id and appends
		// it after its descendants' ids.
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("member.id"));
				queryAllChildNodeMemberList(m.get("id"), entityname, allnodelist, treeList);
			}
		}
		DynamicObject node = QueryServiceHelper.queryOne(entityname, "member.id",
				new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(nodeid)) });
		allnodelist.add(node.getString("member.id"));
		return allnodelist;
	}

	/*
	 * 递归获取id对应的所有父节点id
	 * */
	public static List<String> queryAllParentNodeList(String nodeid, String entityname, String dimensionid,
			String modelid, List<String> allparentnodelist) {
		// Uses the cached three-argument loader, so dimensionid narrows the tree when it is not
		// empty.
		List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
		return queryAllParentNodeList(nodeid, allparentnodelist, treeList);
	}

	/*
	 * 递归获取id对应的所有父节点id (tree)
	 * 
	 * */
	public static List<String> queryAllParentNodeList(String nodeid, List<String> allparentnodelist,
			List<Map<String, String>> treeList) {
		// First finds the node's parent id, then appends that parent and recurses from it, so the
		// nearest ancestor comes first. Example: with 3→2→1, starting at "3" gives ["2","1"]. The
		// walk stops when no node carries the current parent id.
		String parentid = null;
		for (Map<String, String> m : treeList) {
			if (m.get("id").equals(nodeid)) {
				parentid = m.get("parentid");
				break;
			}
		}
		for (Map<String, String> n : treeList) {
			if (n.get("id").equals(parentid)) {
				allparentnodelist.add(n.get("id"));
				String id = n.get("id");
				queryAllParentNodeList(id, allparentnodelist, treeList);
			}
		}

		return allparentnodelist;
	}

	/*
	 * 给定id获取它的所有父节点的对应数字
	 * 
	 * */
	public static List<String> queryParentNodeMemberList(String nodeid, String entityname, String dimensionid,
			String modelid, List<Map<String, String>> treeList, List<String> allparentnodelist) {
		// A tree loaded here is passed down the recursion, so it is fetched at most once per
		// top-level call.
		if (treeList == null)
			treeList = getallnode(entityname, dimensionid, modelid);
		String parentid = null;
		for (Map<String, String> m : treeList) {
			if (m.get("id").equals(nodeid)) {
				parentid = m.get("parentid");
				break;
			}
		}
		for (Map<String, String> n : treeList) {
			if (n.get("id").equals(parentid)) {
				allparentnodelist.add(n.get("member.id"));
				String id = n.get("id");
				// Each ancestor contributes its member id. Higher ancestors are added by
				// recursing on this method.
				queryParentNodeMemberList(id, entityname, dimensionid, modelid, treeList, allparentnodelist);
			}
		}

		return allparentnodelist;
	}

	/*
	 * 递归获取共享的所有父节点id
	 * 
	 * */
	public static List<String> queryallShareParentNodeList(String nodeid, String entityname, String dimensionid,
			String modelid, List<String> allparentnodelist) {
		List<Map<String, String>> treeList = null;
		if (treeList == null)
			treeList = getallnode(entityname, dimensionid, modelid);
		List<String> allShareParentNodeList = new ArrayList<String>();// 存放有share的全部父节点
		// parentnode is the caller's list itself. After the node is added, its contents are copied
		// into par and the list is cleared, so it can collect the ancestors of each sharing node
		// below.
		List<String> parentnode = queryAllParentNodeList(nodeid, allparentnodelist, treeList);
		parentnode.add(nodeid);// 把自己算作shareid
		List<String> par = new ArrayList<String>();
		par.addAll(parentnode);
		parentnode.clear();
		for (int i = 0; i < par.size(); i++) {
			String parnode = par.get(i);
			QFilter qf = new QFilter("id", "=", parnode);
			QFilter qfs[] = { qf };
			DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "member.id", qfs, null);
			// Each id in par must exist in the entity, because the first row is read without a
			// check.
			String fnumber = dcs.get(0).getString(0);// 父结点id得到parentnumber
			for (Map<String, String> m : treeList) {
				// Another node with the same member id that is not the current one counts as a
				// shared copy, and the ancestors of that copy are gathered.
				if (m.get("member.id").equals(fnumber) && !m.get("id").equals(parnode)) {
					String fid = m.get("id");// !=nodeid 的fnumber的父节点

					allShareParentNodeList.addAll(queryAllParentNodeList(fid, allparentnodelist, treeList));

				}
			}
		}
		return allShareParentNodeList;
	}

	/*
	 * 给定节点，获取其中所有子节点id Set表示
	 * */
	public static Set<String> queryChildNodeSet(String nodeid, Collection<Map<String, String>> treeList,
			Set<String> allnodelist) {
		for (Map<String, String> m : treeList) {
			// Checked for null because this variant also accepts maps from getallnodeAndCopy,
			// where parentid can be null.
			if (m.get("parentid") != null) {
				if (m.get("parentid").equals(nodeid)) {
					allnodelist.add(m.get("id"));
					queryChildNodeSet(m.get("id"), treeList, allnodelist);
				}
			}
		}
		return allnodelist;
	}

	/*
	 * 给定节点，递归获取其中所有子节点id Set表示
	 * 
	 * */
	public static Set<String> queryAllChildNodeSet(String nodeid, Collection<Map<String, String>> treeList,
			Set<String> allnodelist) {
		Set<String> set = queryChildNodeSet(nodeid, treeList, allnodelist);
		// Unlike the list variant, the start node is included, and the Set removes any repeats.
		set.add(nodeid);// 添加进父节点
		return set;
	}

	/*
	 * 给定在树的节点，获取其中所有子节点id 为了复制而写 自己构造了map
	 * 
	 * */
	public static List<Map<String, String>> queryChildNodeL(String nodeid, List<Map<String, String>> allnodelist,
			List<Map<String, String>> treeList) {
		// Each descendant keeps its original parentid and gets a freshly generated shareid.
		// saveEntity later maps that parentid to the parent's shareid to link the copies.
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", m.get("id"));
				map.put("parentid", m.get("parentid"));
				map.put("shareid", String.valueOf(DBServiceHelper.genGlobalLongId()));
				allnodelist.add(map);
				queryChildNodeL(m.get("id"), allnodelist, treeList);
			}
		}
		return allnodelist;
	}

	/*
	 * 给定树复制 树自且全包含
	 * 
	 * */
	public static List<Map<String, String>> queryMe(String nodeid, List<Map<String, String>> allnodelist,
			List<Map<String, String>> treeList, String id) {
		// Collects only the entry for nodeid itself. If id is non-null it is reused as the
		// shareid, otherwise a new one is generated. If the node is not in the tree, the list
		// stays empty.
		for (Map<String, String> m : treeList) {
			if (m.get("id").equals(nodeid)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", m.get("id"));
				map.put("parentid", m.get("parentid"));
				if (id == null)
					map.put("shareid", String.valueOf(DBServiceHelper.genGlobalLongId()));
				else
					map.put("shareid", id);
				allnodelist.add(map);
			}
		}
		return allnodelist;
	}

	public static String saveEntity(String selectid, String parentselectid, String entityname, Boolean isall,
			String dimensionid, String modelid, String firstid) {

		List<Map<String, String>> allchild = new ArrayList<Map<String, String>>();// 放复制要创建的自己和子
		List<Map<String, String>> listme = null;// 仅复制自身时的节点（id、parentid、shareid）
		List<Map<String, String>> treeList = null;
		if (treeList == null)
			treeList = getallnode(entityname, dimensionid, modelid);
		// With isall the selected node is copied with its whole subtree. Otherwise only the node
		// is copied, and listme keeps it so its shareid can be returned.
		if (isall) {
			allchild.addAll(queryMe(selectid, new ArrayList<Map<String, String>>(), treeList, firstid));
			allchild.addAll(queryChildNodeL(selectid, new ArrayList<Map<String, String>>(), treeList));
		} else {
			listme = queryMe(selectid, new ArrayList<Map<String, String>>(), treeList, firstid);
			allchild.addAll(listme);
		}
		DynamicObject dynaSelect = QueryServiceHelper.queryOne(entityname, "id,parent",
				new QFilter("id", QCP.equals, selectid).toArray());
		// Returns null when the selected node no longer exists.
		if (dynaSelect == null) {
			return null;
		}
		long selectParent = dynaSelect.getLong("parent");
		DynamicObject dynaselectParent = QueryServiceHelper.queryOne(entityname, "id,longnumber,level",
				new QFilter("id", QCP.equals, selectParent).toArray());
		// The old parent's longnumber is the prefix that gets cut from each copied longnumber; the
		// new parent's longnumber replaces it. Example: old parent "R_P", node "R_P_C", new parent
		// "Q" gives "Q_C".
		String slongnumber = dynaselectParent.getString("longnumber");
		int slevel = dynaselectParent.getInt("level");
		DynamicObject dynaparent = QueryServiceHelper.queryOne(entityname, "longnumber,number,cslscheme,level",
				new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(parentselectid)) });
		String plongnumber = dynaparent.getString("longnumber");
		String pnumber = dynaparent.getString("number");
		Object csl = null;
		boolean isEntity = "bcm_entitymembertree".equals(entityname);
		if (isEntity)
			csl = dynaparent.get("cslscheme");
		int plevel = dynaparent.getInt("level");
		List<DynamicObject> listobj = new ArrayList<DynamicObject>();

		QFilter dimFilterID = new QFilter("id", QCP.equals, Long.valueOf(dimensionid));
		DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[] { dimFilterID });

		QFilter modelFilterID = new QFilter("id", QCP.equals, Long.valueOf(modelid));
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[] { modelFilterID });
		for (Map<String, String> map : allchild) {
			String mid = map.get("id");
			DynamicObject shared = null;
			// When firstid is given, the selected node is not reloaded or saved here. Its children
			// still link to firstid, because queryMe stored firstid as its shareid.
			if (!mid.equals(selectid) || (mid.equals(selectid) && firstid == null)) {
				DynamicObject mdyna = BusinessDataServiceHelper.loadSingle(mid, entityname);
				String nlongnumber = plongnumber + mdyna.getString("longnumber").substring(slongnumber.length());

				// For the entity dimension, an OLAP member is created only for the root of the
				// copy.
				if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getString("number")) && mid.equals(selectid)) {
					// 实体维时且移动的是根
					String deriveNum = OlapPresetHelper.getDeriveNum(mdyna, pnumber);
					OlapServiceHelper.createMember(model.getString("number"), dimension.getString("number"), deriveNum);
				}
				mdyna.set("longnumber", nlongnumber);
				// Levels shift by the depth difference between the two parents. Example: level 3
				// under an old parent at level 2, moved under a new parent at level 5, becomes 6.
				mdyna.set("level", mdyna.getInt("level") + plevel - slevel);
				if (selectid.equals(mid)) {
					// Only the copied root is placed after the current last child of the new
					// parent.
					mdyna.set("dseq", getMaxDSeq(parentselectid, entityname) + 1);
				}
				mdyna.set("storagetype", "3");
				mdyna.set("issysmember", 4);
				Date createTime = TimeServiceHelper.getCurrentSystemTime();
				mdyna.set("modifytime", createTime);
				mdyna.set("createtime", createTime);
				DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
				RequestContext requestContext = RequestContext.get();
				user.set("id", requestContext.getUserId());
				mdyna.set("modifier", user);

				if (isall) {
					mdyna.set("share", 1);
				} else {
					mdyna.set("share", 0);
				}
				if ("bcm_entitymembertree".equals(entityname)) {
					mdyna.set("isclearorg", "0");
					mdyna.set("expdate", null);
				}

				DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityname);
				String pid = null;
				// The copied root hangs under the new parent. Every other copy hangs under the
				// shareid of its source parent's entry, so the new subtree links to copies rather
				// than to the original nodes.
				if (mid.equals(selectid))
					pid = parentselectid;
				else {
					for (Map<String, String> m1 : allchild) {
						if (map.get("parentid").equals(m1.get("id"))) {
							pid = m1.get("shareid");
						}
					}
				}
				parent.set("id", pid);
				mdyna.set("parent", parent);

				// The clone is taken before copyfrom is set, so the stored copyfrom object carries
				// no copyfrom of its own. The saved record is a second clone that gets the new
				// shareid as its id.
				DynamicObject mdynaclone = (DynamicObject) OrmUtils.clone(mdyna, mdyna.getDataEntityType(), true,
						false);// mdyna copyfrom为空
				mdyna.set("copyfrom", mdynaclone);
				shared = (DynamicObject) OrmUtils.clone(mdyna, mdyna.getDataEntityType(), true, true);
				shared.set("id", map.get("shareid"));
				if (isEntity)
					shared.set("cslscheme", csl);
				listobj.add(shared);

			}

		}
		// All copies are saved in one call, using the type of the row read for the new parent.
		if (listobj.size() > 0)
			BusinessDataServiceHelper.save(dynaparent.getDynamicObjectType(), listobj.toArray());
		// A shareid is returned only for a copy of the node alone. A subtree copy returns null.
		if (listme != null && listme.size() > 0) {
			return listme.get(0).get("shareid");
		} else {
			return null;
		}

	}

	/**
	 * 获取父节点下最大的下级的dseq
	 * */
	public static int getMaxDSeq(String parentselectid, String entityname) {
		// Rows are sorted by dseq, so the last row holds the highest value. A parent with no
		// children gives 0, so its first child gets 1.
		QFilter fdimenId = new QFilter("parent", QCP.equals, LongUtil.toLong(parentselectid));
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "dseq", filters, "dseq");
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 0;
			} else {
				return dcs.get(dcs.size() - 1).getInt("dseq");
			}
		} else
			return 0;
	}

	/**
	 * For a shared node, it collects the other nodes with the same copyfrom whose parent is a
	 * shared node copied from this node's parent. For any other node, it collects the nodes copied
	 * from it. In both cases the node itself is added. An unknown id returns an immutable empty
	 * set, and the caller's set is left untouched.
	 */
	public static Set<String> queryChildNodeCopy(String nodeId, Map<String, Map<String, String>> treesMap, Set<String> allnodelist) {
		Map<String, String> map = treesMap.get(nodeId);
		if (Objects.isNull(map)) {
			return Collections.EMPTY_SET;
		}
		Collection<Map<String, String>> trees = treesMap.values();
		if (StorageTypeEnum.SHARE.getOIndex().equals(map.get("storagetype"))) {
			for (Map<String, String> tmp : trees) {
				if (map.get("copyfrom").equals(tmp.get("copyfrom"))) {
					//id相同，优先上级相同
					Map<String, String> otherShareParent = treesMap.get(tmp.get("parentid"));
					if (otherShareParent != null
							&& MessageDigest.isEqual(StorageTypeEnum.SHARE.getOIndex().getBytes(), otherShareParent.get("storagetype").getBytes())
							&& MessageDigest.isEqual(otherShareParent.get("copyfrom").getBytes(), map.get("parentid").getBytes())) {
						allnodelist.add(tmp.get("id"));
					}
				}
			}
		} else {
			for (Map<String, String> tmp : trees) {
				if (nodeId.equals(tmp.get("copyfrom"))) {
					allnodelist.add(tmp.get("id"));
				}
			}
		}
		allnodelist.add(nodeId);
		return allnodelist;
	}
	
	/**
	 * Returns only the direct children whose parent.id matches. Unlike the other child walkers, it
	 * does not recurse.
	 */
	public static Set<DynamicObject> queryChildNodeSet(String nodeid, List<DynamicObject> treeList) {
		Set<DynamicObject> dys = new HashSet<>();
		for (DynamicObject node : treeList) {
			if (node.getString("parent.id") != null) {
				if (node.getString("parent.id").equals(nodeid)) {
					dys.add(node);
				}
			}
		}
		return dys;
	}

}
