/*
 * Builds a tree-shaped entry grid, the "treeentryentity" entry of a form data model, from flat
 * member collections in which each member carries its own id, a parent id and a sort sequence.
 * Most fill methods first group members by parent into ordered child collections: TreeSets sorted
 * by dseq then id, or TreeMaps keyed by dseq with clashes moved to the next free key. They then
 * write the rows depth-first through one of the expandNextLevel overloads, which share a running
 * row index so that each child follows its parent and pid holds the parent id. Rows must exist,
 * through batchCreateNewEntryRow or batchInsertEntryRow, before expansion writes into them by
 * index. The permission-aware variants drop members using a permission map before sizing the rows,
 * while the insertTreeEntry family appends child rows under a chosen row and can push them to the
 * client.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

/**
 * 
 * @description 填充分录
 */
public class TreeEntryEntityUtil {

	/**
	 * Entry key that the fill and insert methods write rows into; a few calls spell the same
	 * literal inline instead.
	 */
	public static final String treeentryentity = "treeentryentity";
	public static final String NAME = "name";
	/**
	 * Refers to the same list object that InvrelationSearchSetPlugin holds when this class
	 * initialises, so isContainsNumber sees any later changes made to that list.
	 */
	public static List<String> noIntroduceInvType=InvrelationSearchSetPlugin.noIntroduceInvType;

	/**
	 * Delegates with parentid 0, so the root is the first member whose parent is 0.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
		fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, 0L);
	}
	/**
	 * One empty row per member is created before anything is written, so when no root is found the
	 * rows stay blank. Every member except the root rows is grouped under its parent, and rows are
	 * then written depth-first starting at row 0.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {
		// Called for its effect on the model before rows are created; the returned entity is not
		// used.
		model.getDataEntity(true);
		DynamicObject root = null;

		List<Long> allMembIds = new ArrayList<Long>();
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			String parentKey = "parent";
			// Only the last member is inspected: when its parent value is not a Long, such as a
			// referenced parent object, every member's parent is read through "parent.id" instead,
			// so the collection is expected to be uniform.
			if(!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
		    for (DynamicObject memb :memberColls){
		    	// The root is the first member in collection order whose parent equals parentid.
		    	// Any later member with that same parent is skipped during grouping, so no row
		    	// content is written for it.
		    	if (root == null && memb.getLong(parentKey)==parentid.longValue())
		    		root = memb;
		    	// Ids are gathered first so that the grouping pass can tell whether a member's
		    	// parent is present in this collection.
		    	allMembIds.add(memb.getLong("id"));
		    }
			
			// 填充树形子成员
			Map<Long, TreeSet<DynamicObject>> searchChild  = new HashMap<Long, TreeSet<DynamicObject>>();
			if (root != null) {
				Comparator<DynamicObject> comparator = getMembDseqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					long parent = memberObject.getLong(parentKey);
					if (parent == parentid.longValue())
						continue;
					// A member whose parent is not in the collection is attached under the root.
					// For example, with root id 10, a member whose parent is 99 and no member 99
					// is present becomes a child of 10.
					if (!allMembIds.contains(parent))
						parent = root.getLong("id");

					TreeSet<DynamicObject> treeSet = searchChild.get(parent);
					if (treeSet != null) {
						treeSet.add(memberObject);
					} else {
						// The comparator orders by dseq and then id, so two members with equal
						// dseq and equal id count as one element and only the first is kept.
						TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}

				// The root always goes into row 0; expandNextLevel then writes its descendants
				// into rows 1 and onwards.
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					// Joins up to ten "dppaname:dpname;" pairs and skips any pair in which either
					// part is empty; dppaname1 "Region" with dpname1 "East" and all other pairs
					// empty gives "Region:East;".
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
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
					} else if("drcrdirect1".equals(property)){
						rowObj.set("drcrdirect1","");
					} else if ("memberid".equals(property)) {
						rowObj.set(property, root.getLong("id"));
					} else {
						rowObj.set(property, root.get(property));
					}
				}
				// A pid of 0 marks the root as top level; every child row's pid is the id of its
				// parent member.
				rowObj.set("id", root.getLong("id"));
				rowObj.set("pid", 0);
				// searchChild.size() counts parent groups, not children. A non-leaf root whose
				// children have no children of their own yields a size of 1, so it is not flagged
				// as a group node.
				if (checkIsLeaf && !root.getBoolean("isleaf")  && searchChild.size()>1) {
					rowObj.set("isgroupnode", true);
				}
				
				// The returned index of the last row written is not needed here because every row
				// was created beforehand.
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}
	}

	/**
	 * 填充树形分录,用于维度成员选择基础资料
	 * @param model
	 * @param memberColls
	 * @param propertyList
	 * @param checkIsLeaf
	 * @param parentid
	 * @param modelId
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid, Long modelId) {
		// Works like the overload without modelId, but it also rewrites each member's
		// bizchangetype code into the display name of that change type for the model before any
		// rows are written.
		model.getDataEntity(true);
		DynamicObject root = null;
 
		List<Long> allMembIds = new ArrayList<Long>();
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			String parentKey = "parent";
			if(!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
		    for (DynamicObject memb :memberColls){
		    	if (root == null && memb.getLong(parentKey)==parentid.longValue())
		    		root = memb;
		    	allMembIds.add(memb.getLong("id"));
		    }
			
			// 填充树形子成员
			Map<Long, TreeSet<DynamicObject>> searchChild  = new HashMap<Long, TreeSet<DynamicObject>>();
			if (root != null) {
				
				// Selects change types of this model that are enabled and are either the default
				// or have a change value other than "0", ordered by number.
				QFilter qf = new QFilter("model", "=", modelId);
				qf.and(new QFilter("enable", "=", "1"));
				QFilter filter2 = new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0"));
				qf.and(filter2);
				String selectFields = "id,name,number,isdefault";
				DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_invchangetype", selectFields, qf.toArray(), "number");
				// Change types whose number appears in noIntroduceInvType are dropped, so the
				// codes of those types map to null below.
				List<DynamicObject> dcs=dyc.stream().filter(x ->  !isContainsNumber(x.getString("number"))).collect(Collectors.toList());
				// When two rows share a number, the first name is kept. A fixed entry labelled as
				// disabled is then added to the map.
				Map<String, String> result = dcs.stream().collect(Collectors.toMap(x -> x.getString("number"),y -> y.getString("name"),(v1, v2) -> v1));
				//增加禁用
				result.put("BD000", ResManager.loadKDString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
				
				
				Comparator<DynamicObject> comparator = getMembDseqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					// The bizchangetype of every member, the root included, is overwritten in
					// place on the caller's objects before the root-level check below; a code with
					// no entry in the map becomes null.
					long parent = memberObject.getLong(parentKey);
					// 变动类型显示名称
					memberObject.set("bizchangetype", result.get(memberObject .getString("bizchangetype")));
					if (parent == parentid.longValue())
						continue;
					if (!allMembIds.contains(parent))
						parent = root.getLong("id");
 
					TreeSet<DynamicObject> treeSet = searchChild.get(parent);
					if (treeSet != null) {
						treeSet.add(memberObject);
					} else {
						TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}

				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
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
					} else if("drcrdirect1".equals(property)){
						rowObj.set("drcrdirect1","");
					} else if ("memberid".equals(property)) {
						rowObj.set(property, root.getLong("id"));
					} else {
						rowObj.set(property, root.get(property));
					}
				}
				rowObj.set("id", root.getLong("id"));
				rowObj.set("pid", 0);
				// Same group-node rule as the other overload: it counts parent groups in
				// searchChild, not children of the root.
				if (checkIsLeaf && !root.getBoolean("isleaf")  && searchChild.size()>1) {
					rowObj.set("isgroupnode", true);
				}
				
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}
	}
	/**
	 *
	 * @param model
	 * @param allMember 所有维度的基础信息
	 * @param memberIds 去除重复后的成员id,用于筛选维度基础信息，过滤掉无分录数据用
	 * @param propertyList
	 * @param dynamicObjecPpropertyList
	 * @param noRoot 成员范围展示是否单根节点
	 */
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, List<String> propertyList, List<String> dynamicObjecPpropertyList,Boolean noRoot) {

		// Removes the members that may not be shown, groups the survivors by parent in dseq order,
		// counts the rows reachable from the root keys under the per-level limit, creates exactly
		// that many rows and fills them depth-first. The caller's allMember collection is modified
		// by the filtering.
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
		LinkedHashMultimap<Long, Long> multimap = LinkedHashMultimap.create();
		//根节点之间保持顺序
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			multimap.put(parent, member.getLong("id"));
		}
		//过滤未被选择的
		DynamicObjectCollection allMemberCopy=new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		for (DynamicObject member : allMemberCopy) {
			// With a null permission map, memberCanShow reduces to a membership check against
			// memberIds.
			if (!memberCanShow(member.getLong("id"),memberIds,multimap,null)) {
				allMember.remove(member);
			}
		}
		// The relation map is rebuilt from the survivors only, so root detection below sees just
		// the members that remain.
		multimap.clear();
		//筛选及排序
		for (DynamicObject memberObject : allMember) {
			Long parent = memberObject.getLong("parent");
			int dseq = memberObject.getInt("dseq");

			if (searchChild.containsKey(parent)) {
				// Siblings with the same dseq are not overwritten: if 3 is already taken, the
				// second member is stored under 4, or under 5 if 4 is also taken.
				dseq = getNewSeq(dseq, searchChild.get(parent));
				searchChild.get(parent).put(dseq, memberObject);
			} else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(dseq, memberObject);
				searchChild.put(parent, children);
			}
			multimap.put(parent, memberObject.getLong("id"));

		}

		// Roots are parent keys that never occur as a child id. For example, members (id 1, parent
		// 0) and (id 2, parent 1) give the single root key 0.
		Set<Long> rootIdSets = getAllRootIds(multimap);
		List<Long> rootIds = new ArrayList<>(16);
		int realRows = 0;
		for (Long rootId : rootIdSets) {
			// The row count is capped with this class's getMaxCount, while expansion caps each
			// sibling group with BCMTreeUtils.getMaxCount.
			realRows += countRows(searchChild, rootId, 0, getMaxCount(0));
		}
		// rootIds follows the order in which parent keys were first added to searchChild.
		for (Map.Entry<Long, TreeMap<Integer, DynamicObject>> entry : searchChild.entrySet()) {
			if (rootIdSets.contains(entry.getKey())) {
				rootIds.add(entry.getKey());
			}
		}
		//根节点不显示时,根节点不计入行数
		if (noRoot) {
			// With noRoot one row fewer is created, on the basis that one counted top-level row is
			// not written.
			realRows--;
		}
		if (realRows > 0) {
			// beginInit and endInit bracket the bulk row creation and writes; endInit below is
			// reached on both branches.
			model.beginInit();
			int row = 0;
			model.batchCreateNewEntryRow("treeentryentity", realRows);
			// With noRoot and several root keys, key 0 is skipped and each other root key has its
			// children written. Otherwise each root's children are either hidden, through
			// expandNextLevelNoRoot, or written.
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId == 0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}
		}
		model.endInit();

	}

	/**
	 * Returns the configured per-level row limit, where 0 means no limit to callers. With modelId
	 * 0 the model id is taken from the thread cache under "getModelId"; if it is still 0, or if
	 * reading or parsing "dimMaxCount" throws, 0 is returned.
	 */
	public static int getMaxCount(long modelId) {
		int maxCount = 0;
		try {
			if (modelId == 0) {
				Object modelObj = ThreadCache.get("getModelId");
				modelId = LongUtil.toLong(modelObj);
			}
			if (modelId == 0) {
				return maxCount;
			}
			maxCount = Integer.parseInt(ConfigServiceHelper.getStringParam(modelId, "dimMaxCount"));
		} catch (Exception ex) {
		}
		return maxCount;
	}

	/**
	 * A member outside memberIds is never shown. If it is inside and has no permission map or no
	 * entry, or an entry other than NOPERM, it is shown. If its entry is NOPERM, it is shown only
	 * when some child in relationMap can be shown, checked recursively. For example, A is NOPERM
	 * and its child B has read access, both in memberIds: A is kept and shown as unselected.
	 */
	private static boolean memberCanShow(Long memberId,Set<Long> memberIds,SetMultimap<Long, Long> relationMap,Map<Long, Integer> permMap) {
		if (memberIds.contains(memberId)) {
			if (permMap!=null&&permMap.get(memberId)!=null&&permMap.get(memberId)!=PermEnum.NOPERM.getValue()) {
				return true;
			}
			if (permMap==null||permMap.get(memberId)==null) {
				return true;
			}
			// 无权限,但有权限的下级显示,上级以未选中样式显示
			if (relationMap.get(memberId)!=null) {
				for (long id:relationMap.get(memberId)) {
					if (memberCanShow(id,memberIds,relationMap,permMap)) {
						return true;
					}
				}
			}
			
		}
		return false;
	}
	
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember,
			Set<Long> memberIds,Map<Long, Integer> permission, List<String> propertyList, List<String> dynamicObjecPpropertyList,
			Boolean noRoot) {

		// Permission-aware variant of the method above. Unlike it, the relation map is not rebuilt
		// after filtering, so the root keys come from all members, and the number of rows is the
		// size of the trimmed permission map rather than a tree count. Both allMember and
		// permission are modified.
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
		LinkedHashMultimap<Long, Long> multimap = LinkedHashMultimap.create();
		// 根节点之间保持顺序
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			multimap.put(parent, member.getLong("id"));
		}
		//过滤数据包含范围外的成员，情况如下{根节点,其他节点}
		DynamicObjectCollection allMemberCopy=new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		for (DynamicObject member : allMemberCopy) {
			if (!memberCanShow(member.getLong("id"),memberIds,multimap,permission)) {
				allMember.remove(member);
			}
		}

		// 筛选及排序
		for (DynamicObject memberObject : allMember) {
			// Grouping and dseq clash handling are the same as in the overload without
			// permissions.
			Long parent = memberObject.getLong("parent");
			int dseq = memberObject.getInt("dseq");

			if (searchChild.containsKey(parent)) {
				dseq = getNewSeq(dseq, searchChild.get(parent));
				searchChild.get(parent).put(dseq, memberObject);
			} else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(dseq, memberObject);
				searchChild.put(parent, children);
			}
		}
		// Keeps only the permission entries of the members that survived, so the map's size equals
		// the number of permitted, shown members.
		filterPermission(permission, allMember);
		if (permission.size() > 0) {
			// For example, 5 surviving permission entries with noRoot gives 4 rows; an empty or
			// single-entry result with noRoot returns without touching the model.
			int rows = permission.size() - (noRoot ? 1 : 0);
			if (rows<=0) {
				return;
			}
			model.beginInit();
			model.batchCreateNewEntryRow(treeentryentity, rows);
			int row = 0;
			// The root keys are read from the unfiltered relation map built at the start.
			Set<Long> rootIds = getAllRootIds(multimap);
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId == 0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild,
								dynamicObjecPpropertyList);
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}
			model.endInit();
		}

	}

	/**
	 * Writes one top-level row for each member whose parent is 0, each directly followed by its
	 * descendants. Rows for the whole collection are created first.
	 */
	public static void fillMultiRootProperties(IDataModel model, DynamicObjectCollection memberColls, 
			List<String> propertyList) {
		model.getDataEntity(true);
		List<DynamicObject> roots = new ArrayList<DynamicObject>();
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
		    for (DynamicObject memb :memberColls){
		    	// Roots are found only by parent 0, unlike the single-root methods, which also
		    	// accept a "parent.id" key.
		    	if (memb.getLong("parent") == 0)
		    		roots.add(memb);
		    }
			
			// 填充树形子成员
			Map<Long, TreeSet<DynamicObject>> searchChild  = new HashMap<Long, TreeSet<DynamicObject>>();
			if (roots.size()>0) {
				Comparator<DynamicObject> comparator = getMembDseqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					long parent = memberObject.getLong("parent");
					if (parent == 0)
						continue;
					
					TreeSet<DynamicObject> treeSet = searchChild.get(parent);
					if (treeSet != null) {
						treeSet.add(memberObject);
					} else {
						TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}
				
				// index is the row that the next root goes into.
				int index = 0;
				for (DynamicObject root : roots) {
					DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, index);
					for (int k = 0; k < propertyList.size(); k++) {
						String property = propertyList.get(k);
						// Root rows get a plain copy of every listed property, while their
						// children pass through the special cases in expandNextLevel.
						rowObj.set(property, root.get(property));
					}
					rowObj.set("id", root.getLong("id"));
					rowObj.set("pid", 0);
					
					if (searchChild.get(root.getLong("id"))!=null) {
						// expandNextLevel returns the last row it wrote, so the next root starts
						// one row later. For example, a root at row 0 with two leaf children
						// returns 2, and the next root goes to row 3.
						index = 1 + expandNextLevel(model, propertyList, index, root, searchChild, false);
					} else {
						index++;
					}
				} 
			}
		}
		
	}
	
	/**
	 * Renumbers repeated dseq values within each sibling group and saves only the members whose
	 * value changed; nothing is saved when there are no repeats.
	 */
	public static void updateMemeberForSeq(DynamicObjectCollection memberColls) {
		Map<Long, TreeSet<DynamicObject>> searchChild = SearchHelper.fillParentMapChild(memberColls);
		List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
		for (TreeSet<DynamicObject> treeSet : searchChild.values()) {
			List<Long> seqs = new ArrayList<Long>();
			// New values count up from the dseq of the set's last element. For example, siblings
			// iterated as 1, 2, 2, 5 turn the second 2 into 6, and a further repeat would get 7.
			long dseqMax = treeSet.last().getLong("dseq");
			for (DynamicObject dy : treeSet) {
				long dseq = dy.getLong("dseq");
				if (seqs.contains(dseq)) {
					dy.set("dseq", ++dseqMax);
					dynamicObjects.add(dy);
				} else {
					seqs.add(dseq);
				}
			}
		}
		if (dynamicObjects.size()>0) {
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
		}
	}
	
	/**
	 * 排序成员树
	 */
	private static Comparator<DynamicObject> getMembDseqComparator() {
		// Orders members by ascending dseq and breaks ties by ascending id, so siblings with equal
		// sequence keep a stable order.
		Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				int dseq = o1.getInt("dseq") - o2.getInt("dseq");
				if (dseq == 0) {
					Long id1 = o1.getLong("id");
					Long id2 = o2.getLong("id");
					return id1.compareTo(id2);
				}
				return dseq;
			}
		};
		return comparator;
	}

	/**
	 * Writes the subtree of parent depth-first. row is the last row already written: each child
	 * pre-increments it, writes its row, recurses, and the last row written is returned. For
	 * example, a parent at row 0 with children c1, which has child g, and c2 fills c1 at 1, g at
	 * 2, c2 at 3 and returns 3. Enough rows must already exist.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row,
			DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : childrenMap) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size(); k++) {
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
					} else if("drcrdirect1".equals(property)){
						// Child rows take their direction from the member's "drcrdirect" field,
						// unlike the root row, which is set to empty.
						rowObj.set("drcrdirect1", child.get("drcrdirect"));
					} else if ("memberid".equals(property)) {
						rowObj.set(property, child.getLong("id"));
					} else {
						rowObj.set(property, child.get(property));
					}
				}
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				// The flag depends only on the member's own isleaf value, not on whether it has
				// children in this collection.
				if (checkIsLeaf && !child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", true);
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
			}

		}
		return row;

	}

	/**
	 * Map-based variant: each row copies the listed keys from a map. Members are grouped by parent
	 * under their integer "kseq". Every member with parent 0 replaces the previous one as root, so
	 * the last such member wins. Row 0 gets pid 0 even when no root was found.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, List<Map<String, Object>> memberColls, List<String> propertyList) {
		Map<String, Object> root = null;

		Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild  = new LinkedHashMap<Long, TreeMap<Integer, Map<String, Object>>>(16);
		if (memberColls != null && memberColls.size()>0) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());			
		    for (Map<String, Object> dd : memberColls){
		    	Object data = dd.get("parent");
		   		// The parent must be an Integer or a Long; null or any other type fails here.
		   		long parent = data instanceof Integer ? (int)data : (long) data;
		    	
		    	// kseq must be a String holding an int; anything else throws before rows are
		    	// filled.
		    	int dseq = Integer.parseInt((String)dd.get("kseq"));
		    	if (parent == 0) {
					root = dd;
					continue;
				} else if (searchChild.containsKey(parent)) {
					TreeMap<Integer, Map<String, Object>> treeMap = searchChild.get(parent);
					// A duplicate kseq is bumped to the next free key, so no sibling is
					// overwritten.
					while(treeMap.containsKey(dseq)) {
						dseq++ ;
					}
					treeMap.put(dseq, dd); 
				} else {
					TreeMap<Integer, Map<String, Object>> children = new TreeMap<Integer, Map<String, Object>>();
					children.put(dseq, dd);
					searchChild.put(parent, children);
				}
		    }
		}
	    
	    
		// Row 0 is fetched whether or not a root was found, so an empty input still reaches this
		// call.
		DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
		for (int k = 0; k < propertyList.size(); k++) {
			String property = propertyList.get(k);
			if (root != null)
				rowObj.set(property, root.get(property));
		}
		rowObj.set("pid", 0);
		
		if (root != null)
			expandNextLevel(model, propertyList, 0, root, searchChild);
	}

	/**
	 * Same depth-first, pre-increment row scheme as the DynamicObject overload, but it copies
	 * properties without special cases and does not set "id".
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row,
			Map<String, Object> parent, Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild) {
		// Child maps are keyed by Long, so a child lookup succeeds only when the map's "id" value
		// is a Long.
		if (searchChild.containsKey(parent.get("id"))) {
			TreeMap<Integer, Map<String, Object>> childrenMap = searchChild.get(parent.get("id"));
			Collection<Map<String, Object>> children = childrenMap.values();
			for (Map<String, Object> child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					rowObj.set(property, child.get(property));
				}
				rowObj.set("pid", parent.get("id"));
				row = expandNextLevel(model, propertyList, row, child, searchChild);
			}	
		}
		return row;
		
	}

	/**
	 * 填充树形,虚拟列表
	 * @param view
	 * @param model
	 * @param memberColls
	 * @param propertyList
	 * @param dynamicObjecPpropertyList 填充树形需要缺省的属性
	 * @param insertIdx 默认-1
	 */
	@SuppressWarnings("unchecked")
	public static void fillTreeEntryEntity4Virture(IFormView view, IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, List<String> dynamicObjecPpropertyList, int insertIdx) {
		// With insertIdx -1, or 0, rows are appended from row 0; otherwise the rows are inserted
		// at insertIdx and writing starts at insertIdx + 1, so insertIdx 4 writes rows 5 and
		// onwards. Members are written in the given order, with pid taken straight from each
		// member's parent, and no tree grouping is done.
		int insertFrom = insertIdx == -1 ? 0 : insertIdx;
		int insertSize = memberColls.size();

		if (insertSize == 0)
			return;

		model.getDataEntity(true);
		model.beginInit();
		if (insertFrom == 0) {
			model.batchCreateNewEntryRow(treeentryentity, insertSize);
		} else {
			model.batchInsertEntryRow(treeentryentity, insertFrom, insertSize);
		}
		model.endInit();
		DataEntityPropertyCollection props = null;

		// propertyList[k] names the row field and dynamicObjecPpropertyList[k] names the member
		// field it is read from, so both lists must be the same length and aligned by position.
		int row = insertFrom == 0 ? 0 : insertIdx + 1;
		EntryProp entryProp = (EntryProp) model.getProperty("treeentryentity");
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		for (DynamicObject child : memberColls) {
			DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
			// Property descriptors are taken once from the first row, since all rows of the entry
			// share a type.
			if (props == null) {
				props = rowObj.getDataEntityType().getProperties();
			}
			rowObj.set("id", child.getLong("id"));
			rowObj.set("pid", child.getLong("parent"));
			for (int k = 0; k < propertyList.size(); k++) {
				String property = propertyList.get(k);
				// The stored storage type index is turned into its enum name through
				// StorageTypeEnum.
				if ("storagetype".equals(property)) {
					rowObj.set(props.get(property), StorageTypeEnum
							.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
				} else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
					// 基础资料装载dynaObj
					int idx = k;
					// The dimension object is cached under "dimesnion-dy" and reused for later
					// rows and later calls while the cache holds it, so its id is the one from the
					// member that first built it.
					DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
						MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
						DynamicObject dynaObj = new DynamicObject(entityType, null);
						dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
						return dynaObj;
					});
					rowObj.set(props.get(property), dimension);
				} else if ("isleaf".equals(property)) {
					//setValue 有内联校验事件，提高性能
					rowObj.set(props.get(property),
							((Boolean) child.get(dynamicObjecPpropertyList.get(k))) ? 1 : 0);
					// Non-leaf members are also flagged as group nodes with setValueFast, which
					// avoids the events that setValue fires.
					if(!((Boolean)child.get(dynamicObjecPpropertyList.get(k)))) {
						isgroupnodeProp.setValueFast(rowObj, true);
					}
				} else {
					rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
				}
			}
		}

	}
	
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, List<String> dynamicObjecPpropertyList,Boolean noRoot) {

		// Unfiltered variant of fillTreeEntryEntityUserSeqDm: every member is grouped by parent
		// with dseq clash handling, rows are counted from the root keys under the per-level limit,
		// and then written or hidden by noRoot.
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild  = new LinkedHashMap<Long, TreeMap<Integer, DynamicObject>>(16);
		LinkedHashMultimap<Long, Long> multimap = LinkedHashMultimap.<Long, Long>create();
		//根节点之间保持顺序
		for (DynamicObject member : members) {
			Long parent = member.getLong("parent");
			
			int dseq = member.getInt("dseq");
			
			if(searchChild.containsKey(parent)) {
				dseq=getNewSeq(dseq, searchChild.get(parent));
				searchChild.get(parent).put(dseq, member);
			}else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
				children.put(dseq, member);
				searchChild.put(parent, children);
			}
            multimap.put(parent, member.getLong("id"));
		}

        Set<Long> rootIdSets = getAllRootIds(multimap);
        List<Long> rootIds=new ArrayList<>(16);
        int realRows=0;
        for (Long rootId:rootIdSets) {
            // Counting and expandNextLevel both use BCMTreeUtils.getMaxCount, so the rows created
            // match the rows the capped expansion writes.
            realRows+=countRows(searchChild,rootId,0,BCMTreeUtils.getMaxCount(0l));
        }
		for(Map.Entry<Long,TreeMap<Integer, DynamicObject>> entry: searchChild.entrySet()) {
			if(rootIdSets.contains(entry.getKey())) {
				rootIds.add(entry.getKey());
			}
		}
		// Same noRoot adjustment as the Dm variants: one counted top-level row is not expected to
		// be written.
		if(noRoot) {
			realRows--;
		}
		if(realRows>0) {
			model.beginInit();
			int row = 0;
			model.batchCreateNewEntryRow(treeentryentity, realRows);
			if (noRoot&&rootIds.size()>1) {
				for (Long rootId:rootIds) {
					if (rootId==0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}else {
				for (Long rootId:rootIds) {
					if(noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}else {
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}		
				}	
			}
		}
		model.endInit();
	}
	
	/**
	 * Probes upward until a free key is found; with keys {3, 4} taken, dseq 3 becomes 5.
	 */
	private static int getNewSeq(int dseq, TreeMap<Integer, DynamicObject> map) {
		while(map.keySet().contains(dseq)) {
			dseq++;
		}
		return dseq;
	}
	
	/**
	 * Returns rows plus the number of descendants of rootId, excluding rootId itself, counted
	 * depth-first. When maxCount > 0, only the first maxCount children of each sibling group are
	 * counted or descended into. For example, a root with 3 children, a limit of 2 and one
	 * grandchild under the first child gives 2 + 1 = 3.
	 */
	private static int countRows(Map<Long, TreeMap<Integer, DynamicObject>> searchChild,long rootId,int rows,int maxCount) {
		TreeMap<Integer, DynamicObject> children = searchChild.get(rootId);
		if (children==null||children.isEmpty()) {
			return rows;
		}
		int i=0;
		for (DynamicObject child:children.values()) {
			if (maxCount>0) {
				i++;
				if (i>maxCount) {
					break;
				}
			}
			rows=rows+1;
			rows=countRows(searchChild,child.getLong("id"),rows,maxCount);
		}
		return rows;
	}
	
	
	/**
	 * Permission-driven fill: each member must have a permission entry under its copy-from id, or
	 * the method throws. NOPERM members are removed from the map and skipped, the map is trimmed
	 * to the ids present, and rows are counted from the tree under the per-level limit. The
	 * caller's permission map is modified.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,Map<Long, Integer> permission, List<String> propertyList, List<String> dynamicObjecPpropertyList,
			Boolean noRoot	) {

		Map<Long, TreeMap<Integer, DynamicObject>> searchChild  = new LinkedHashMap<Long, TreeMap<Integer, DynamicObject>>(16);
		LinkedHashMultimap<Long, Long> multimap = LinkedHashMultimap.<Long, Long>create();
		//根节点之间保持顺序
		Set<Long> removeSet=new HashSet<>(16);
		for (DynamicObject memberObject : memberColls) {
				Long child = memberObject.getLong("id");
				Long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// copyfrom分录字段
				DynamicProperty copyfromObj = memberObject.getDynamicObjectType().getProperty("copyfrom");
				// When the member type has a "copyfrom" property with a non-zero value, permission
				// is checked under that id; for example, member 7 copied from 3 needs an entry for
				// 3.
				Long copyfrom = child;
				if(copyfromObj != null) {
					copyfrom = memberObject.getLong("copyfrom");
					if (copyfrom == 0) {
						copyfrom = child;
					}
				}
				// A missing entry is tolerated only when that id was already removed earlier in
				// this loop as NOPERM; the message shows the member's number.
				if(!permission.containsKey(copyfrom)&&!removeSet.contains(copyfrom)) {
					throw new KDBizException(String.format(ResManager.loadKDString("维度成员权限字典中没有%s对应权限。", "TreeEntryEntityUtil_0","fi-bcm-formplugin",new Object[0]),memberObject.getString("number")));
				}
				// The member is removed from the map and remembered in removeSet, so later members
				// copied from it do not throw. Being skipped, it gets no place in searchChild.
				if(permission.containsKey(child) && PermEnum.NOPERM.getValue()==permission.get(child)) {
					permission.remove(child);
					removeSet.add(child);
					continue;
				}
				//如果上级已经无权限,则父节点显示为无权限防止无权限上级,下级显示样式异常
				if(permission.containsKey(parent) && parent!=0 && PermEnum.NOPERM.getValue() ==permission.get(parent)) {
					permission.put(parent,0);
				}
				if(searchChild.containsKey(parent)) {
					dseq=getNewSeq(dseq, searchChild.get(parent));
					searchChild.get(parent).put(dseq, memberObject);
				}else {
					TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
					children.put(dseq, memberObject);
					searchChild.put(parent, children);
				}
                multimap.put(parent, memberObject.getLong("id"));
			
		}

		// Trims the permission map to ids present in memberColls; its size then only decides
		// whether any rows are built.
		filterPermission(permission, memberColls);
		if (permission.size()>0) {
			// This value is used only for the early return; the row count actually created is
			// computed from the tree below.
			int rows=permission.size()-(noRoot?1:0);
			if (rows<=0) {
				return;
			}
			model.beginInit();
			Set<Long> rootIds=getAllRootIds(multimap);
			int row = 0;
			int realRows=0;
	        for (Long rootId:rootIds) {
	            realRows+=countRows(searchChild,rootId,0,BCMTreeUtils.getMaxCount(0l));
	        }
	        if(noRoot) {
				realRows--;
			}
			model.batchCreateNewEntryRow(treeentryentity, realRows);
			if (noRoot&&rootIds.size()>1) {
				for (Long rootId:rootIds) {
					if (rootId==0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}else {
				for (Long rootId:rootIds) {
					if(noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}else {
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}		
				}	
			}
			model.endInit();
		}
	}
	
	/**
	 * Returns the keys of relationMap that never appear among its values, in key insertion order.
	 * For example, pairs 0→1, 1→2 and 5→6 give {0, 5}.
	 */
	@SuppressWarnings("unchecked")
	private static Set<Long> getAllRootIds(SetMultimap<Long, Long> relationMap){
		Set<Long> set = new LinkedHashSet<>(16);
		(relationMap.keySet()).forEach(key -> {
			Collection<Long> values = relationMap.values();
			if (!values.contains(key)) {
				set.add(key);
			}
		});
		return set;
	}
	

	/**
	 * Writes the children of parentid depth-first. Unlike the DynamicObject overload, row is the
	 * next free row: it is post-incremented before writing, and the next free row is returned.
	 * Each sibling group stops after BCMTreeUtils.getMaxCount entries when that value is positive.
	 * For example, starting at 0 with children a, which has child x, and b, the rows are a 0, x 1,
	 * b 2, and 3 is returned.
	 */
	@SuppressWarnings("unchecked")
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row,
			Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {

		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			DataEntityPropertyCollection props = null;
			long maxCount = BCMTreeUtils.getMaxCount(0l);
			int index = 0;
			for (DynamicObject child : children) {
				//限制加载条数
				if(maxCount>0) {
					index++;
					if(index>maxCount) {
						break;
					}
				}
				// The row index advances even when the child or row is null and the write is
				// skipped.
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
				if (child == null||rowObj==null) {
					continue;
				}
				if (props == null) {
					props = rowObj.getDataEntityType().getProperties();
				}
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parentid);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("storagetype".equals(property)) {
						rowObj.set(props.get(property), StorageTypeEnum
								.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
					} else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
						// 基础资料装载dynaObj
						int idx = k;
						DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
							MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
							DynamicObject dynaObj = new DynamicObject(entityType, null);
							dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
							return dynaObj;
						});
						rowObj.set(props.get(property), dimension);
					} else if ("isleaf".equals(property)) {
						rowObj.set(props.get(property), ((Boolean) child.get(dynamicObjecPpropertyList.get(k)))?1:0);
					} else {
						rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
					}
				}
				row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
			}	

		}
		return row;
		
	}
	
	/**
	 * Hides the direct children of parentid: no rows are written for them, and each child's
	 * descendants are written through expandNextLevel. The visible top rows then have the hidden
	 * child's id as their pid, and the per-level limit is not applied at this hidden level.
	 */
	private static int expandNextLevelNoRoot(IDataModel model, List<String> propertyList, int row,
			Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {

		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
			}	
		}
		return row;
		
	}

	/**
	 * insert one tree node/root node
	 * @param view
	 * @param memberColls
	 * @param propertyList
	 * @param level
	 * @param updateView 是否更新view
	 * @return
	 */
	public static int[] createTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		// Picks the first member whose "level" equals level as the root, inserts it as a new row 0
		// with pid 0, removes it from the caller's collection and hands the remaining members to
		// insertTreeEntry as children of row 0.
		DynamicObject root = null;
		for(DynamicObject obj : memberColls){
			if(level.equals(obj.getString("level"))){
				root = obj;
				break;
			}
		}
		// A missing root stops the method before the model is changed.
		if(root == null)
			throw new KDBizException("root is null");

		MainEntityType maintype = view.getModel().getDataEntityType();

		EntryType entityType = (EntryType)maintype.getAllEntities().get(treeentryentity);
		
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {
			if ("showdproperty".equals(property)) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= 10; i++) {
					String dpname = root.getString("dpname" + i);
					String dppaname = root.getString("dppaname" + i);
					if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname).append(';');
					}
				}
				rowObj.set(property, sb.toString());
			} else {
				rowObj.set(property, root.get(property));
			}
		}
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", 0);
		view.getModel().beginInit();
		// Both ids are read from the built row object before insertion and written back through
		// setValue at row 0, so they pass through the model's setter rather than only the object
		// handed to createNewEntryRow.
		Long ecdataid = rowObj.getLong("ecdataid");
		Long pcdataid = rowObj.getLong("pcdataid");
		view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);

		view.getModel().setValue("ecdataid", ecdataid, 0);
		view.getModel().setValue("pcdataid", pcdataid, 0);
		view.getModel().endInit();
		memberColls.remove(root);
		return TreeEntryEntityUtil.insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}

	public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		// Same as createTreeEntry, but it copies every listed property as is, with no
		// showdproperty formatting and no separate ecdataid or pcdataid step.
		DynamicObject root = null;
		for(DynamicObject obj : memberColls){
			if(level.equals(obj.getString("level"))){
				root = obj;
				break;
			}
		}
		if(root == null)
			throw new KDBizException("root is null");

		MainEntityType maintype = view.getModel().getDataEntityType();

		EntryType entityType = (EntryType)maintype.getAllEntities().get(treeentryentity);
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {

				rowObj.set(property, root.get(property));
		}
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", 0);
		view.getModel().beginInit();
		view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);
		view.getModel().endInit();
		memberColls.remove(root);
		return TreeEntryEntityUtil.insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}


	/**
	 * Returns the sorted row indexes of every ancestor of row by following pid values up through
	 * the rows' ids, which are compared as strings, until a pid matches no row. For example, rows
	 * id 10 pid 0, id 20 pid 10 and id 30 pid 20 give [0, 1] for row 2; row -1 gives an empty
	 * array.
	 */
	public static int[] focus(IDataModel model, int row){

		if(row==-1){
			return new int[0];
		}
		List<Integer> pids = new ArrayList<>();
		DynamicObjectCollection objs = model.getEntryEntity("treeentryentity");
		List<String> ids =new ArrayList<>(10);
		for(int i = 0;i<objs.size();i++){
			ids.add(objs.get(i).getString("id"));
		}
		DynamicObject oo = objs.get(row);
		String pid = oo.getString("pid");
		// An empty pid, or a pid with no matching row, ends the climb.
		while(StringUtils.isNotEmpty(pid)){
			int i = -1;
			if(ids.contains(pid)){
				i = ids.indexOf(pid);
				pids.add(Integer.valueOf(i));
			}
			if(i!=-1){
				pid = objs.get(i).getString("pid");
			}else{
				pid = "";
			}

		}
		Collections.sort(pids);
		int[] exids = new int[pids.size()];
		for(int i = 0;i<exids.length;i++){
			exids[i]= pids.get(i).intValue();
		}
		return exids;

	}

	/**
	 *
	 * @param view
	 * @param memberColls
	 * @param propertyList
	 * @param row  current row
	 * @param pid
	 * @param isDel
	 * @return
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls,
			List<String> propertyList, int row, long pid, boolean isDel) {
		// Defaults updateView to true, so that outside model initialisation the new rows are also
		// pushed to the client.
		return insertTreeEntry(view, memberColls, propertyList, row, pid, isDel, true);
	}

	/**
	 * @param view
	 * @param memberColls
	 * @param propertyList
	 * @param row
	 * @param pid
	 * @param isDel
	 * @param checkIsLeaf 是否校验成员的是否叶子节点为非叶子节点时,显示分组成员,true进行校验
	 */
	public static void insertTreeEntryRows(IFormView view, DynamicObjectCollection memberColls,
			List<String> propertyList, int row, long pid, boolean isDel, boolean checkIsLeaf) {

		// Inserts memberColls.size() rows at row, groups the members by parent and writes the
		// children of the row now at index row into the following rows, flagging non-leaf members
		// when checkIsLeaf is set. An empty collection changes nothing.
		IDataModel model = view.getModel();
		if(memberColls.size() == 0) {
			return;
		}

		// Deletes the single row just below row before inserting; the flag has no effect for row
		// 0.
		if(isDel && row != 0) {
			model.beginInit();
			model.deleteEntryRow(treeentryentity, row + 1);
			model.endInit();
		}

		model.getDataEntity(true);
		model.beginInit();
		// Rows must be inserted before expandNextLevel runs, because that method writes into
		// existing rows by index.
		model.batchInsertEntryRow(treeentryentity, row, memberColls.size());
		model.endInit();
		
		Map<Long,TreeSet<DynamicObject>> rowObjs = SearchHelper.fillParentMapChild(memberColls);
		DynamicObject pRow = model.getEntryRowEntity(treeentryentity, row);
		expandNextLevel(model, propertyList, row, pRow, rowObjs, checkIsLeaf);
	}
	/**
	 * @param view
	 * @param memberColls 非当前点击正式节点
	 * @param propertyList
	 * @param row 当前点击正式节点
	 * @param pid
	 * @param isDel
	 * @return 返回当前点击正式节点下增加的子节点行索引(不包括当前点击正式节点行索引)
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, 
			int row, long pid, boolean isDel, boolean updateView) {

		// Adds every member as a direct child of row, appended at the end of the entry, and
		// returns the indexes of the new rows, or null when there are no members. When the model
		// is not in its initialised state and updateView is set, each new row is also sent to the
		// client.
		IDataModel model = view.getModel();
		if(memberColls.size()==0)
			return null;
		// index is the row just below row, the only row removed when isDel is set and row is not
		// 0.
		int index = row + 1;
		if(isDel&&row!=0) {
			model.beginInit();
			model.deleteEntryRow("treeentryentity", index);
			model.endInit();
		}
		TreeEntryGrid treeEntry = (TreeEntryGrid) view.getControl(treeentryentity);
		Map<Integer, DynamicObject> returnMap = doInsertTreeEntry(model, memberColls, propertyList,row);
		int[] list = new int[returnMap.size()];
		int i = 0;
		// Indexes are taken from the map in its iteration order, which is not sorted explicitly.
		if(model.isInitialized()){
			for(Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()){
				list[i++] = entry.getKey();
			}
		}else{
			// Bound values for each new row are built by the grid control and sent to the client
			// view one row at a time.
			ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
			for(Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()){
				if(updateView){
					BindingContext bindCtx = new BindingContext(entry.getValue().getDataEntityType(),entry.getValue(),entry.getKey());
					List<Object> rowValues = null;
					rowValues = treeEntry.getRowBindValue(bindCtx);
					client.insertRow(treeentryentity, entry.getKey(), rowValues);
				}
				list[i++] = entry.getKey();
			}
		}
		return list;
	}

	private static Map<Integer, DynamicObject> doInsertTreeEntry(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, int row){
		// Appends one row per member to the end of the entry collection, all with pid equal to the
		// primary key of the row at index row, which is marked as a group node. Property
		// descriptors come from the first member's type, so all members are expected to share it.
		// The result maps each new row index to its object.
		DynamicObjectCollection treeEntryRows = (DynamicObjectCollection)model.getDataEntity(true).get(treeentryentity);
		EntryProp entryProp = (EntryProp)model.getProperty(treeentryentity);
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicObject activeRow = treeEntryRows.get(row);
		activeRow.set("isGroupNode", true);
		Object pkVal = activeRow.getPkValue();
		DynamicObjectType objEntityType = memberColls.get(0).getDynamicObjectType();
		DataEntityPropertyCollection objAllProps = objEntityType.getProperties();
		Map<String, DynamicProperty> objnotShowdpProps =new HashMap<>();
		List<DynamicProperty> treeEntryProperties =new ArrayList<>(10);
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		// Every listed name must exist on the entry type, and names other than showdproperty,
		// drcrdirect1 and memberid must also exist on the member type; a missing one leaves a null
		// descriptor that fails when used below.
		for(int k = 0; k < propertyList.size(); k++) {
			String propertyName = propertyList.get(k);
			treeEntryProperties.add(dt.getProperty(propertyName));
			if(!"showdproperty".equals(propertyName)){
				objnotShowdpProps.put(propertyName,(DynamicProperty) objAllProps.get(propertyName));
			}
		}

		Map<String, DynamicProperty> objDPProps =new HashMap<>(16);
		Map<String, DynamicProperty> objDPPAProps =new HashMap<>(16);
		// Descriptors for dpname1 to dpname10 and dppaname1 to dppaname10 are resolved once and
		// reused for every member's showdproperty text.
		for (int i = 1; i <= 10; i++) {
			String propName = "dpname" + i;
			String dppaname = "dppaname" + i;
			objDPProps.put(propName,(DynamicProperty) objAllProps.get(propName));
			objDPPAProps.put(dppaname,(DynamicProperty) objAllProps.get(dppaname));
		}
		Map<Integer, DynamicObject> returnMap =new HashMap<>();
		// New rows are numbered on from the current last index; with 5 existing rows and 2
		// members, the results are 5 and 6.
		int curindex = treeEntryRows.size()-1;
		for(DynamicObject obj : memberColls) {
			DynamicObject newInsertObj = new DynamicObject(dt);
			newInsertObj.beginInit();

			newInsertObj.set("pid", pkVal);
			// The new row's key is generated to match the key type: a string id for a varchar key,
			// a global long id for a long key; other types get none.
			IDataEntityProperty entryIdProp = dt.getPrimaryKey();
			if(entryIdProp instanceof VarcharProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
			}else if(entryIdProp instanceof LongProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genGlobalLongId());
			}
			IDataEntityProperty dpSeq = dt.getProperty("seq");
			// seq is set to the row's index, and the row is added to the collection before its
			// fields are filled inside beginInit and endInit.
			dpSeq.setValueFast(newInsertObj, ++curindex);
			treeEntryRows.add(newInsertObj);
			for(DynamicProperty property: treeEntryProperties){

				if("showdproperty".equals(property.getName())) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= 10; i++) {
						String dpname = (String) objDPProps.get("dpname" + i).getValueFast(obj);
						String dppaname = (String) objDPPAProps.get("dppaname" + i).getValueFast(obj);
						if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
							sb.append(dppaname).append(':').append(dpname).append(';');
						}
					}
					property.setValueFast(newInsertObj, sb.toString());
				}else if("drcrdirect1".equals(property.getName())){
					property.setValueFast(newInsertObj,obj.getString("drcrdirect"));
				}else if("memberid".equals(property.getName())){
					property.setValueFast(newInsertObj,obj.getString("id"));
				}else{
					property.setValueFast(newInsertObj,objnotShowdpProps.get(property.getName()).getValueFast(obj));
				}
			}

			// Non-leaf members become group nodes, so the grid can show them as expandable.
			if(!obj.getBoolean("isleaf")) {
				isgroupnodeProp.setValueFast(newInsertObj,true);
			}

			newInsertObj.endInit();
			returnMap.put(curindex,newInsertObj);

		}
		return returnMap;
	}


	/**
	 * Removes from the caller's permission map every key that is not the id of a member in
	 * memberColls.
	 */
	private static void filterPermission(Map<Long, Integer> permission, DynamicObjectCollection memberColls) {
		Set<Long> ids = new HashSet<>();
		memberColls.forEach(member -> {
			ids.add(member.getLong("id"));
		});
		permission.keySet().retainAll(ids);
	}
	
	/** 判断是否是排除类型的变动类型
	 * @param number
	 * @return
	 */
	public static boolean isContainsNumber(String number) {
		// True when the change-type number is in noIntroduceInvType; the modelId fill uses this to
		// leave those types out of its name map.
		return noIntroduceInvType.contains(number);
	}
}
