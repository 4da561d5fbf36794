package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin
		implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,
		SelectRowsEventListener, IListPlugin {

	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";


	private void moveUpMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

		int seq = getDSeq(Long.parseLong(id));

		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}

		// getDSeq returns 1 when the row is not found, so only a stored dseq of 0 stops the move
		// here; the query below still reports "first row" when no smaller dseq exists under the
		// same parent.
		if (seq == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));// parent
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));

		QFilter[] filters = {qf1, filter};

		// Fetches only the nearest preceding sibling, largest dseq below the current one, so the
		// swap is always with the immediate neighbour even when dseq values have gaps.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1);
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache
					.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			String selDimension = this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

			// Preset system members keep their position: moving above one is refused when the
			// cached member form belongs to a dimension that isContainDimension accepts.
			if (dyTree2 != null && dyTree2.getInt("issysmember") == 1 && isContainDimension(selDimension)) {
				getView().showTipNotification(
						ResManager.loadKDString("不允许改变预置成员顺序", "DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The two dseq values are exchanged, e.g. current 5 and neighbour 3 become 3 and 5.
			int selectseq = dyTree.getInt("dseq");
			int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;
			if (dyTree2 != null) {
				dyTree2.set("dseq", selectseq);
			}
			dyTree.set("dseq", movedseq);

			DynamicObject[] objs = {dyTree, dyTree2};
			List<DynamicObject> overShares = getOverAllShareMembers(dyTree, dyTree2);
			saveMembers(objs, overShares);
			SaveDimMemberHelper.saveSingleMemberOperateLog(selDimension, Long.parseLong(id), getUserId(), DimMemberOperateTypeEnum.UP);


			// Process, currency and entity member trees skip the extra share pass; every other
			// member form also syncs share nodes under shared parents through moveShare.
			if (dyTree2 != null) {
				if (!getPageCache().get(memberformCacheKey).equals("bcm_processmembertree")) {
					if (!getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree")) {
						if (!getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree")) {
							moveShare(dyTree, dyTree2);
							return;
						}
					}
				}
			}
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void saveMembers(DynamicObject[] objs, List<DynamicObject> overShares) {
		// The tree swap and the share-copy updates commit or roll back together, so a failure
		// never leaves the two siblings holding the same dseq; any error is rethrown as a
		// KDBizException after marking rollback.
		try (TXHandle tx = TX.required("dim_member_move")) {
			try {
				SaveServiceHelper.save(objs[0].getDataEntityType(), objs);

				if (!CollectionUtils.isEmpty(overShares)) {
					// The share copies are saved with the entity type of the first copy, so every
					// element of overShares is expected to be of that same type.
					SaveServiceHelper.save(overShares.get(0).getDynamicObjectType(), overShares.toArray());
				}

			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}

	}

	private List<DynamicObject> getOverAllShareMembers(DynamicObject dyTree, DynamicObject dyTree2) {
		// With no neighbour there is nothing to swap, so an empty, mutable list is returned rather
		// than querying.
		if (dyTree2 == null) {
			return new ArrayList<>(16);
		}
		long id = dyTree.getLong("id");
		long id2 = dyTree2.getLong("id");
		QFilter qFilter = new QFilter("copyfrom", "in", Arrays.asList(id, id2));
		DynamicObject[] allShares = BusinessDataServiceHelper.load(getPageCache().get(memberformCacheKey), "id, parent.storagetype, dseq, copyfrom.id", qFilter.toArray());

		// Only copies whose parent is a share node are kept, grouped by the member they were
		// copied from; copies under other parent storage types keep their own order.
		Map<Long, List<DynamicObject>> groups = Arrays.stream(allShares).filter(x -> StorageTypeEnum.SHARE.getOIndex().equals(x.get("parent.storagetype"))).collect(Collectors.groupingBy(x -> x.getLong("copyfrom.id")));
		Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = groups.entrySet().iterator();
		List<DynamicObject> list = new ArrayList<>(10);
		while (iterator.hasNext()) {
			Map.Entry<Long, List<DynamicObject>> next = iterator.next();
			List<DynamicObject> value = next.getValue();
			// Each group takes the new dseq of its source member, so shared copies end up in the
			// same relative order as the originals after the swap.
			if (id == next.getKey()) {
				value.forEach(x -> x.set("dseq", dyTree.get("dseq")));
			} else {
				value.forEach(x -> x.set("dseq", dyTree2.get("dseq")));
			}

			list.addAll(value);
		}
		return list;
	}


	private void moveDownMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = getDSeq(Long.parseLong(id));//当前选中行的顺序号

		// The parent is looked up twice, here and again below, from the cached member form; an
		// empty sibling set gives a maximum of 0.
		int maxseq = getMaxDSeq(Long.parseLong(queryParentId(id, getPageCache().get(memberformCacheKey))));//当前选中行所在层次的最大顺序号
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		// Equality with the largest sibling dseq means the row is already last; duplicate dseq
		// values among siblings would also stop the move here.
		if (seq == maxseq) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。",
					"DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf1 = new QFilter("dseq", ">", dyTree.getInt("dseq"));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));// parent
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = {filter, qf1};
		// Ascending order with a limit of 1 picks the nearest following sibling to swap with.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq", 1);
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache
					.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			int selectseq = dyTree.getInt("dseq");
			int movedseq = dyTree2.getInt("dseq");
			dyTree2.set("dseq", selectseq);
			dyTree.set("dseq", movedseq);

			DynamicObject[] objs = {dyTree, dyTree2};
			List<DynamicObject> overShares = getOverAllShareMembers(dyTree, dyTree2);
			saveMembers(objs, overShares);

			SaveDimMemberHelper.saveSingleMemberOperateLog(getPageCache().get(memberformCacheKey), Long.parseLong(id), getUserId(), DimMemberOperateTypeEnum.DOWN);


			if (!getPageCache().get(memberformCacheKey).equals("bcm_processmembertree")) {
				if (!getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree")) {
					if (!getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree"))
						moveShare(dyTree, dyTree2);
				}
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。",
					"DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
		}
	}


	/**
	 * For each parent of the two swapped members, finds the share nodes that copy that parent
	 * (share = 1, storagetype '3'), then the shared child of the same member under each, and gives
	 * it the new dseq of its original.
	 */
	private void moveShare(DynamicObject dyTree, DynamicObject dyTree2) {
		List<DynamicObject> list = new ArrayList<>(10);
		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		QFilter filter = new QFilter("member.id", "=", dobj.getLong("member.id"));
		QFilter filter2 = new QFilter("share", "=", 1);
		QFilter filter3 = new QFilter("storagetype", "=", '3');//共享节点
		QFilter[] filters = {filter, filter2, filter3};
		DynamicObjectCollection dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if (dsc != null && !dsc.isEmpty()) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[]{filter, filter2, filter3};
				// loadSingle is expected to find exactly one shared child per share parent; the
				// returned object is used without a null check.
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree.get("dseq"));
				list.add(shareDyTree);

			}
		}
		dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree2.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		filter = new QFilter("member.id", "=", dobj.getLong("member.id"));
		filter2 = new QFilter("share", "=", 1);
		filter3 = new QFilter("storagetype", "=", '3');//共享节点
		filters = new QFilter[]{filter, filter2, filter3};
		dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if (dsc != null && !dsc.isEmpty()) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree2.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[]{filter, filter2, filter3};
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree2.get("dseq"));
				list.add(shareDyTree);

			}
		}
		DynamicObject[] treeDataEntities = new DynamicObject[list.size()];
		for (int i = 0; i < list.size(); i++) {
			treeDataEntities[i] = list.get(i);

		}
		// This save runs outside the transaction in saveMembers, so it commits separately from the
		// swap itself.
		SaveServiceHelper.save(treeDataEntities);
	}

	/**
	 * Returns 1 instead of failing when the id matches no row or more than one row.
	 */
	protected int getDSeq(long id) {//返回当前节点的顺序号
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = {fdimenId};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");
		if (dcs != null && dcs.size() == 1) {
			return dcs.get(0).getInt("dseq");
		}
		return 1;
	}


	/**
	 * The query sorts descending, so the first row holds the maximum; no children gives 0.
	 */
	public int getMaxDSeq(long id) {//某一层级下的子节点的顺序号的最大值
		QFilter fdimenId = new QFilter("parent", "=", id);//其所属层次为当前节点的上级的编号
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq desc");
		if( dcs!=null ) {
			if( dcs.size() == 0 )
				return 0;
			return dcs.get(0).getInt("dseq");
		}
		return 0;
	}

	private void resetUIStatusOnEntryClick(RowClickEvent evt) {

		IPageCache pg = getPageCache();

		getView().setEnable(true, "baritemaddsub");
		getView().setEnable(true, "baritemaddlevel");

		String dimensionID = getPageCache().get(dimensionCacheKey);
		String selectFields = "name,memberform,membermodel,model.id";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = {filter};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
				selectFields, filters, "");

		// The dimension id comes from the page cache; when it does not resolve to exactly one
		// dimension, the cached entity and member form stay unchanged and the buttons are not
		// refreshed.
		if(dcs != null && dcs.size()==1) {
			String memberform = dcs.get(0).getString("memberform");
			String entityId = dcs.get(0).getString("membermodel");

			// 缓存处理
			pg.put("entity", entityId);
			pg.put("memberform", memberform);

			// The member id of the clicked row is cached under "membertreeid" before the button
			// state is recomputed for that row.
			DynamicObject selectDynamicObject = getModel().getEntryRowEntity("treeentryentity", evt.getRow());
			if (selectDynamicObject == null){
				return;
			}

			String selectMemberId = selectDynamicObject.getString("memberid");
			pg.put("membertreeid", selectMemberId);
			refreshButtonOnCurrentRow();
		}
	}

	private void refreshButtonOnCurrentRow() {
		DimNodeType nodeType = getCurrentRowNodeType();
		// For a selected non-stored node, editing is allowed only for SHARE_E; cut, paste, add-sub
		// and add-level are always off, and add-share stays on.
		if (getSelectMember() != null && nodeType != DimNodeType.STORE) {
			editEnable(nodeType == DimNodeType.SHARE_E);
			getView().setEnable(false, "baritemcut");
			getView().setEnable(false, "baritempaste");
			getView().setEnable(true, "baritemaddshare");
			getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
		} else {
			editEnable(true);
		}
		setStatusOfBaritem();

	}

	private DimNodeType getCurrentRowNodeType() {
		IDataModel model = getModel();
		DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
		if (entryRowEntity == null) {
			// With no current row, the node type is treated as SHARE_V.
			return DimNodeType.SHARE_V;
		} else {
			return DimNodeType.getType(entryRowEntity.getString("nodetype"));
		}
	}

	/**
	 * 编辑相关按钮置灰启用
	 */
	protected void editEnable(boolean enable) {
		getView().setEnable(enable,
				"baritemdel",
				"baritemcut", "baritempaste",
				"baritemaddsub", "baritemaddlevel", "baritemaddshare",
				"baritemdowm", "baritemup",
				"barsycnbymember");
	}

	/**
	 * 根据父节点去更新是否末级节点
	 */
	private void updateParentIsLeafByParent(long modelId, long parentId, String entityName) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent", "=", parentId));
		// Marks the parent as a leaf only when no member of the model still points to it as parent
		// and the parent itself still exists.
		if (!QueryServiceHelper.exists(entityName, filter.toArray())
				&& QueryServiceHelper.exists(entityName, parentId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
			dynamicObject.set("isleaf", 1);
			// A dynamic parent that is now a leaf is switched to stored, both in the saved row and
			// in the OLAP cube, since a leaf has no children to derive a value from.
			if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))) {
				dynamicObject.set("storagetype", StorageTypeEnum.STORAGE.index);
				OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number")
						, dynamicObject.getString("dimension.number")
						, dynamicObject.getString("number")
						, MemberStorageTypes.Stored);
			}
			SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
		}
	}


	/**
	 * 根据实体名称获得实体配置属性
	 */
	public List<String> getProperties(String entityName,String appId) {

		DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign(entityName,appId);
		// The list is copied into an ArrayList so the fixed columns below can be appended without
		// changing the enum's own array.
		List<String> properties = new ArrayList<String>(Arrays.asList(dimEnum.getShowlist()));

		properties.add("memberid");
		properties.add("longnumber");
		properties.add("nodetype");
		properties.add("creator");
		properties.add("createtime");
		return properties;
	}
}
