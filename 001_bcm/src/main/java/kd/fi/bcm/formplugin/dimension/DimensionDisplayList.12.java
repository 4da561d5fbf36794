package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin{
	
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";

	public void propertyChanged(PropertyChangedArgs e) {
		if("model".equals(((PropertyChangedArgs) e).getProperty().getName())){
			final String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			// Clearing the model field puts the cached model back. Choosing the same model again
			// does nothing.
			if (modelId == null) {
				this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			} else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
				return;
			} else {
				// The cached flags and the tree are reset before the tree is rebuilt for the new
				// model.
				getPageCache().remove("notsysdim");
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.getPageCache().put("KEY_MODEL_ID", modelId); // 把当前账套id缓存一下
				
				// 账套改变以后树清空，应该又重新去查维度的根节点和根节点的非只读树
				TreeView tree = this.getControl("treeviewap");
				tree.deleteAllNodes();

				searchDimension(getTimer(), modelId);
				if(isCM()){
					this.getPageCache().remove("csltreenodeclick");
					buildCslTree();
				}
				IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[] { "" });
				Search search = this.getControl("searchap");
				search.setSearchKey("");
				switchExtendsModelBtnMode();
			}
		}


	}

	protected void switchExtendsModelBtnMode() {

		QFBuilder qb = new QFBuilder("model", "=", Long.valueOf(getModelId()));
		// The extension-model button is shown only when the current model has at least one
		// dimension extension.
		if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {
			getView().setVisible(false, "extendsmodel");
		} else {
			getView().setVisible(true, "extendsmodel");
		}
		
	}
	
	
	protected Set<String> getpks(Long nodeId){	
		
		String dimensionID = (String)this.getPageCache().get(dimensionCacheKey);
		final List<Map<String,String>> treelist = getallnode(dimensionID, (String)this.getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<String>();
		 // pks is always empty at this point, so this check always passes.
		 if(!pks.contains(nodeId.toString())) {			
			 pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treelist, new HashSet<>()));
		 }
		
		 return pks;
	}
		
	@SuppressWarnings("unchecked")
	private List<Map<String,String>> getallnode(final String dimensionID,final String modelId){
			
		final String entityId = (String)this.getPageCache().get(memberformCacheKey);
		final QFilter qf=new QFilter("model", "=", Long.parseLong(modelId));
		qf.and("dimension", "=", Long.parseLong(dimensionID));
		// The node list is cached under the entity, model and dimension ids joined with no
		// separator. Each entry maps "id" and "parentid" to string values.
		return (List<Map<String,String>>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_"+entityId+modelId+dimensionID, ()->{
			
			final List<Map<String,String>> treelist=new ArrayList<Map<String,String>>(10);
			final DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id, parent", qf.toArray());
			query.forEach(x->{
				Map<String,String> map=new HashMap<>();
				map.put("id", x.getString("id"));
				map.put("parentid", x.getString("parent"));
				treelist.add(map);
			});
			return treelist;
		});
		
	}
	
	/**
	 * The result covers the given nodes, all their descendants, every shared copy of any of them,
	 * and the descendants of those copies. Ids are returned as strings.
	 */
	private Set<String> getALLNodeIds(long modelId,String dimNum,String entityName,List<Long> nodeIds){
		String modelNum = MemberReader.findModelNumberById(modelId);
		Set<Long> ids = new HashSet<>(nodeIds.size());
		nodeIds.forEach(id->getChildren(modelId, entityName, id, ids));
		Set<Long> shareIds = new HashSet<>(16);
		MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityName, modelNum).get(dimNum).values()
				.forEach(v -> v.forEach(d -> {
					if(d.getCopyfromId()!=null&&ids.contains(d.getCopyfromId())){
						shareIds.add(d.getId());
					}
				}));
		ids.addAll(shareIds);
		shareIds.forEach(id->getChildren(modelId, entityName, id, ids));
		Set<String> allIds = new HashSet<>(ids.size());
		ids.forEach(id->allIds.add(String.valueOf(id)));
		return allIds;
	}
	
	/**
	 * Recursion depth follows tree depth. The set collects the ids but does not stop a visit to an
	 * id it already holds.
	 */
	private void getChildren(long modelId,String entityName,long memberId,Set<Long> ids){
		ids.add(memberId);
		MemberReader.findMemberById(modelId, entityName, memberId).getChildrenIds()
				.forEach(child -> getChildren(modelId, entityName, child, ids));
	}
	
	/**
	 * This reads a "copyfrom" key that getallnode never fills, so given lists from there it
	 * returns an empty set.
	 */
	private Set<Long> getShareIdsFromNodeId(Long nodeId, List<Map<String, String>> treeList) {
		Set<Long> shareIds = new HashSet<>();
		for (Map<String, String> map : treeList) {
			if (map.get("copyfrom") != null && map.get("copyfrom").equals(nodeId.toString())) {
				shareIds.add(Long.parseLong(map.get("id")));
			}
		}
		return shareIds;
	}
	
	private void pasteUpdate() {
		String[] pk = this.getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);

		final DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("cutmember"),
				this.getPageCache().get(memberformCacheKey));
		final DynamicObject pasteDyTree = BusinessDataServiceHelper
				.loadSingle(this.getPageCache().get("selectedpasteId"), this.getPageCache().get(memberformCacheKey));

		// 更新移动之前的对象
		final DynamicObject oldParent = this.updateNoChildTree(dyTree.getString("parent.id"), pks);
		if (oldParent == null) {
			return;
		}
		final int newlevel = Integer.parseInt(this.getPageCache().get("selectedpastelevel")) + 1;
		final int oldlevel = dyTree.getInt("level");
		dyTree.set("parent", this.getPageCache().get("selectedpasteId"));
		dyTree.set("level", newlevel);
		// The moved member is placed after the current highest display sequence under the new
		// parent.
		int dseq = this.getMaxDSeq(Long.parseLong(this.getPageCache().get("selectedpasteId")));
		dyTree.set("longnumber", pasteDyTree.getString("longnumber") + '!' + dyTree.getString("number"));
		dyTree.set("dseq", ++dseq);

		// The array is sized pks.length + 1 to leave room for the moved root plus the descendants.
		// Slots left empty are filtered out below.
		DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];
		treeDataEntities[0] = dyTree;
		assemTreeDataEntities(pks, dyTree, newlevel, oldlevel, treeDataEntities, false, null);
		pasteDyTree.set("isleaf", 0); 
		treeDataEntities[pks.length] = pasteDyTree;
		// 跟新树
		Predicate<DynamicObject> notNull = a -> a != null;
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject treeDataEntity : treeDataEntities) {
			if( notNull.test(treeDataEntity)) {
				list.add(treeDataEntity); 
			}			
		}
		list.add(oldParent);
		
		String entityId = this.getPageCache().get(memberformCacheKey);
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		String modelNum = MemberReader.findModelNumberById(modelId);
		String dimNum = this.getPageCache().get("dimensionNum");
		
		// The OLAP member drop and create, the share handling, the save and the aggregation repair
		// all run in one transaction. Any throwable marks it for rollback and is then rethrown.
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				// Only entity members have their derived OLAP member dropped under the old parent
				// number and recreated under the new one.
				if ("bcm_entitymembertree".equals(entityId)) {
					String newParentNum = pasteDyTree.getString("number");
					String oldParentNum = oldParent.getString("number");
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, oldParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, newParentNum));
				}
				if (this.isHaveShare(this.getPageCache().get(memberformCacheKey))) {
					pasteShare2();
				}
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				// Aggregation factors are rebuilt from the paste target. This runs only after the
				// save, so the repair reads the new parent links.
				afterPasteRepairAggFactors(pasteDyTree, modelNum, dimNum);
				MyTaskStatusHelper.refreshTaskStatusRecord4Model(modelId);
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}

	}

	private void afterPasteRepairAggFactors(DynamicObject pasteDyTree,String modelNum,String dimNum){
		final List<Long> parentids = new ArrayList<>();
		parentids.add(pasteDyTree.getLong("id"));
		DynamicComputingServiceHelper.repairModelByParents(modelNum,dimNum,true,parentids);
	}
	
	/**
	 * Every member tree except currency, intercompany and process is treated as able to hold
	 * shared copies.
	 */
	private boolean isHaveShare(String entityName) {
		if (!"bcm_currencymembertree".equals(entityName)
				&& !"bcm_icmembertree".equals(entityName)
				&& !"bcm_processmembertree".equals(entityName)) {
			return true;
		}
		return false;
	}

	private DynamicObject getSelectDimensionDynamicObject() {
		String dimensionId = this.getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension");
	}
	
	private DynamicObject getSelectExtDimensionDynamicObject() {
		String dimensionId = this.getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension_ext");
	}

	private DynamicObject updateNoChildTree(String parentId, Long[] pks) {
		DynamicObject dimension = this.getSelectDimensionDynamicObject();
		if (dimension == null) {
			return null;
		}
		String entityName = dimension.getString("membermodel");
		QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), "model")));
		qFilter.and("parent", "=", LongUtil.toLong(parentId));
		qFilter.and("id", "not in", Arrays.stream(pks).map(x -> LongUtil.toLong(x)).collect(Collectors.toSet()));
		DynamicObject parentTree = BusinessDataServiceHelper.loadSingle(parentId, entityName);
		if (QueryServiceHelper.exists(entityName, qFilter.toArray())) {
			parentTree.set("isleaf", 0);
		} else {
			parentTree.set("isleaf", 1);
		}
		return parentTree;
	}

	/**
	 * A parent id of 0 means there is no parent. Every share copy of the parent has isleaf set
	 * from whether the original parent still has any child.
	 */
	private void updateShareIsLeaf(long modelId, String entityId, long parentId) {
		if (parentId == 0) {
			return;
		}
		DynamicObject[] shareNode = BusinessDataServiceHelper.load(entityId, "id,isleaf", new QFilter[] { new QFilter("model", "=", modelId ), 
				new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),	new QFilter("copyfrom", "=", parentId ) });
		if(shareNode==null || shareNode.length == 0 ) {
			return;
		}
		boolean exists = QueryServiceHelper.exists(entityId, new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId) });
		for (DynamicObject node : shareNode) {
			if(exists) {
				node.set("isleaf", 0);		
			}else {
				node.set("isleaf", 1);
			}
		}
		SaveServiceHelper.save(shareNode);
	}

	private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, int newlevel, int oldlevel, DynamicObject[] treeDataEntities, boolean share, Map<String, Long> numId) {
		int cutlevel = dyTree.getInt("level"); // 拷贝源分支成员级次，层级计算方式为：(拷贝分支根节点的分支级次-被拷贝的成员级次) + 被拷贝的成员分支的级次
		DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());
		for (int i = 0; i < dys.length; i++) {
			// The cut member itself is skipped because the caller has already updated it and
			// stored it in slot 0.
			if (dys[i].getString("id").trim().equals(this.getPageCache().get("cutmember").trim())) {
				continue;
			}
			DynamicObject dysubTree = dys[i];
			if (share) {
				DynamicObject dysubShareTree = (DynamicObject) OrmUtils.clone(dysubTree, dysubTree.getDataEntityType(), false, true);
				dysubShareTree.set("id", DBServiceHelper.genGlobalLongId());
				numId.put(dysubShareTree.getString("number"), dysubShareTree.getLong("id"));
				dysubShareTree.set("share", 1);
				dysubShareTree.set("storagetype", 3);
				// In the share branch the level offset is the absolute distance from the cut
				// member's level. Example: cutlevel 3 and a member at level 5 give offset 2, so
				// the copy lands at newlevel + 2.
				int levelshort = dysubShareTree.getInt("level") > cutlevel ? (dysubShareTree.getInt("level") - cutlevel) : cutlevel - dysubShareTree.getInt("level");
				dysubShareTree.set("level", newlevel + levelshort);
				assemSysField(dysubShareTree); // 与这几个系统维护字段有关
				this.getLongNum(dysubShareTree, treeDataEntities[0]);
				// Each member goes into the first empty slot from index i onward. Slot 0 already
				// holds the moved root, and the caller puts the paste target in the last slot
				// afterwards, so it can overwrite a member written there.
				for (int j = 0; j < pks.length; j++) {
					if (treeDataEntities[i + j] == null) {
						treeDataEntities[i + j] = dysubShareTree;
						break;
					}
				}
			} else {
				// The level offset is kept relative to the moved root. Example: oldlevel 2, a
				// child at level 4 and newlevel 6 put the child at level 8.
				int levelshort = dysubTree.getInt("level") - oldlevel;
				dysubTree.set("level", newlevel + levelshort);
				assemSysField(dysubTree);// 与这几个系统维护字段有关
				this.getLongNum(dysubTree, treeDataEntities[0]);
				for (int j = 0; j < pks.length; j++) {
					if (treeDataEntities[i + j] == null) {
						treeDataEntities[i + j] = dysubTree;
						break;
					}
				}
			}
		}

	}

	protected void assemSysField(DynamicObject dyTree) {
		RequestContext context = RequestContext.get();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", context.getUserId());
		dyTree.set("modifier", user);
		dyTree.set("modifytime", TimeServiceHelper.now());
	}
    private void afterDelShareUpdateIsleaf(DynamicObject cutDyTree,List<Long> dyls) {
	     String entityName = this.getPageCache().get(memberformCacheKey);
	     QFilter filter = new QFilter("member.id", "=", cutDyTree.get("member.id"));
	     QFilter filter2 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
		 QFilter[] filters = new QFilter[] { filter, filter2};
		 DynamicObjectCollection dcs2 = QueryServiceHelper.query(entityName, "id,parent,isleaf", filters);
		 List<DynamicObject> list = new ArrayList<>(10);
		 if (dcs2 != null && dcs2.size() > 0) {
			 List<Long> parIds = new ArrayList<>(10);
			 for (int i = 0; i < dcs2.size(); i++) {
				 filter = new QFilter("parent.id", "=", dcs2.get(i).get("parent"));
				 filter2 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
				 QFilter filter3 = new QFilter("id", "not in", dyls);
				 filters = new QFilter[] { filter, filter2,filter3 };
				 // A share copy's parent becomes a leaf when no other share child remains once the
				 // ids in dyls are left out.
				 if (!QueryServiceHelper.exists(entityName, filters)) {
					 parIds.add(dcs2.get(i).getLong("parent"));
				 }
				 
			 }
			 if (parIds.size() > 0) {
				 DynamicObject[] dys = BusinessDataServiceHelper.load(parIds.toArray(), BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
				 for (DynamicObject dy : dys) {
					if (dy != null) {
						dy.set("isleaf", 1);
						list.add(dy);
					}
				}
				 if (!list.isEmpty()) {
					 SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
				 }
			 }
		}
	}
	
	private void getLongNum(DynamicObject dy, DynamicObject pasteDy) {
		String dyLongNumber = dy.getString("longnumber");
		String pasteLongNumber = pasteDy.getString("longnumber");
		// The target path is split at its last '!': the last segment is matched inside this
		// member's path, and everything before it is the new parent path. Example: target "A!B!C"
		// gives "C" and "A!B", and member path "X!C!D" becomes "A!B!C!D".
		int index = pasteLongNumber.lastIndexOf('!');// 得到路径的最后一级，剩余的数据是粘贴目标父节点的实例路径
		String afterbasestr = pasteLongNumber.substring(index + 1, pasteLongNumber.length());
		// 获得路径的首部。用于与被拷贝成员的longnumber的首部进行替换
		String pasteParentPath = pasteLongNumber.substring(0, index);
		// The "!seg!" form is tried first so a segment that only starts with the same text is not
		// matched. The bare "!seg" form is the fallback for a path that ends in that segment.
		int index2 = dyLongNumber.lastIndexOf("!" + afterbasestr + "!");
		if (index2 < 0) {
			index2 = dyLongNumber.lastIndexOf("!" + afterbasestr);
		}
		String commonPrefix = dyLongNumber.substring(0, index2);
		// replace() swaps every occurrence of the prefix, not just the leading one. The prefix is
		// rarely repeated deeper in a path, but when it is, that part of the path changes too.
		pasteLongNumber = dyLongNumber.replace(commonPrefix, pasteParentPath);
		dy.set("longnumber", pasteLongNumber);
	}
	
	protected String queryParentId(String id, String entityId) {
		String parent = "";
		String selectFields = "parent";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
		// An empty string comes back unless the query finds exactly one row.
		if (dcs != null && dcs.size() == 1) {
			parent = dcs.get(0).getString("parent");
		} else {
			return parent;
		}
		return parent;
	}
    
}
