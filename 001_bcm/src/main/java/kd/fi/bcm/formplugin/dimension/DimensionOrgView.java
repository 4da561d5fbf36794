/*
 * Shows the organization (entity) dimension member tree of a model as a lazily loaded tree grid.
 * Which members appear depends on a consolidation scheme, or on the report default scheme in RPT
 * mode, and on scenario, year and period. Changing any of those four fields rebuilds the top of
 * the tree from bcm_entitymembertree, and expanding a node queries its direct children and inserts
 * them under that row. The search box and the previous/next buttons share page-cache entries and a
 * cached DimensionMemberSearch, so repeated searches step through matches. Rebuilding the tree
 * clears those search caches, and the toolbar export sends either the selected row ids or all
 * loaded rows plus the root Entity member to an export strategy.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.strategy.DimOrgViewExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;

/**
 * 组织视图界面.
 */
public class DimensionOrgView extends AbstractBaseListPlugin implements TreeNodeQueryListener {

	private static final String tree_entryentity = "treeentryentity";
	/**
	 * Fields whose F7 pickers initialize() limits to leaf members through initSingleMemberF7.
	 */
	private static final List<String> dimKeys = Arrays.asList("year", "period", "scenario");

	@Override
	public void initialize() {
		super.initialize();
		// The model id is copied into the page cache because
		// dimensionMemberSearchAndUpdateShowView reads it back from there and reports that there
		// is no model when it resolves to 0.
		this.getPageCache().put("KEY_MODEL_ID", (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		// 初始化单成员维度的F7
		this.initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] { "searchbefore", "searchnext" });
		TreeEntryGrid treeEntry = this.getControl(tree_entryentity);

		// Without this registration, expanding a collapsed row would never reach
		// queryTreeNodeChildren, and nodes below the first level would stay empty.
		treeEntry.addTreeNodeQueryListener(this);

		Search sl = this.getControl("searchap");
		// Pressing Enter always starts a forward search (direction 1) from the member on the
		// current row.
		sl.addEnterListener((event) -> {
			Object selectPk = treeEntry.getView().getModel().getValue("memberid");
			int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);

			// With no selected member there is no start point, so the search quietly does nothing.
			if(selectPk == null) return;

			DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
			DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
			DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
			DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
			// This is the same four-field check that tree building uses; in RPT mode the scheme
			// may be empty because the report default scheme is used instead.
			if ((!this.isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请检查视图、情景、财年或期间是否有值。", "DimensionDisplayList_210", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// Empty text does nothing and leaves any earlier search in the page cache, so
			// previous/next keep working on the old search.
			if (StringUtils.isNotEmpty(event.getText())) {
				// 将本次搜索条件缓存到页面缓存
				String searchContent = JSON.toJSONString(event);
				this.getPageCache().put("search", searchContent);
				this.getPageCache().put("searchText", event.getText());
				// lastsearch and lastselect record the member id and row index the search starts
				// from.
				this.getPageCache().put("lastsearch", selectPk.toString());
				this.getPageCache().put("lastselect", selectRow + "");
				dimensionMemberSearchAndUpdateShowView(searchContent, 1);
			}
		});

		BasedataEdit scheme = this.getControl("cslscheme");
		scheme.addBeforeF7SelectListener(this);
	}

	/**
	 * before 视图 F7
	 * 
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme")) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The scheme picker lists only this model's schemes with nodetype '1' and excludes the
			// default rate scheme.
			QFilter filter = new QFilter("model", "=", this.getModelId());
			filter.and("nodetype", "=", '1');
			filter.and("number", "!=", CslSchemeEnum.DefaultRate.getNumber());
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			// 先判断页面缓存中是否有搜索条件，没有则提示输入搜索条件
			if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			String text = null;
			// Previous searches with direction -1 and, unlike next, does not record the current
			// row as the new start point.
			if ("searchbefore".equals(key)){
				text = this.getPageCache().get("search");
				dimensionMemberSearchAndUpdateShowView(text, -1);
			}else {
				TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
				Object selectPk = treeEntry.getView().getModel().getValue("memberid");
				int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);

				if(selectPk == null) return;

				text = this.getPageCache().get("search");
				if(StringUtils.isNotEmpty(text)){
					this.getPageCache().put("lastsearch", selectPk.toString());
					this.getPageCache().put("lastselect", selectRow + "");
					dimensionMemberSearchAndUpdateShowView(text, 1);
				}
			}
		}
	}

	/**
	 * 创建一条数据的事件
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		this.getPageCache().put("model", modelId);
		// Fills the bizchangetype control's options for the current model.
		DimensionUtil.initBizChangeType(this.getModelId(), this.getControl("bizchangetype"));
	}

	/**
	 * 属性值改变事件, 视图、情景、财年或期间改变时重新构建组织树.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
		Object newData = e.getChangeSet()[0].getNewValue();
		Object oldData = e.getChangeSet()[0].getOldValue();
		DynamicObject newValue = newData instanceof DynamicObject ? (DynamicObject) newData : null;
		DynamicObject oldValue = oldData instanceof DynamicObject ? (DynamicObject) oldData : null;
		// Re-picking the same record (same primary key) is ignored so the tree is not rebuilt; a
		// change to or from an empty value still goes through.
		if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
			return;
		}
		switch (key) {
		case "scenario":
		case "year":
		case "period":
		case "cslscheme":
			// propertyChangedDimUse decides whether the change is accepted; a false result stops
			// before the tree is rebuilt.
			Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, Boolean.FALSE, Boolean.FALSE);
			if (!isSureReturn) {
				return;
			}
			buildTreeByCslschemeId();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据选择的方案的id 查询符合条件的成员树节点构建分录
	 */
	private void buildTreeByCslschemeId() {
		DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
		// If a required field is missing, the method returns before the rows are deleted, so the
		// old tree stays visible.
		if ((!this.isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
			return;
		}
		TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
		// Rows are cleared before the query, so if the query or the version filter below returns
		// nothing the grid is left empty.
		this.getModel().deleteEntryData(tree_entryentity);
		Long modelId = this.getModelId();
		// 按体系和方案查询成员，按层次和顺序排序
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		if (this.isRPT()) {
			// In RPT mode a member matches if it belongs to the report default scheme or if its
			// number equals the entity dimension number (the root row).
			qf.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
					.or("number", "=", DimTypesEnum.ENTITY.getNumber()));
		} else {
			qf.and("cslscheme", "=", dyCslScheme.getLong("id"));
		}

		// Sorting by level and then dseq gives TreeEntryNewUtil the members level by level, and
		// within a level in display order.
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", this.getSelector(), qf.toArray(), "level, dseq");

		// Lets TreeEntryNewUtil load further members by id from the same entity with the same
		// fields.
		StoredMemberFetch fetch = ids -> {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query("bcm_entitymembertree", this.getSelector(), filters, null).toArray(new DynamicObject[0]);
		};
		if (members.size() == 0) {
			return;
		}
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
		// Keeps the members that the versioning util accepts for this model, scenario id, year
		// number and period id.
		members = EntityVersioningUtil.filterOrgsByVersion(members, param);

		if (members.size() == 0) {
			return;
		}
		List<String> properties = getProperties();
		TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
		// Collapses the tree, expands only the first row and selects it, so the user starts from
		// the top node.
		treeEntry.setCollapse(true);
		treeEntry.expandOne(0);
		treeEntry.selectRows(0);
		getView().updateView(tree_entryentity);
		// Fills names that came back empty after the grid has been rebuilt; the helper refreshes
		// the grid again itself.
		setNameOfRootAndRateOrg(this.getModel().getEntryEntity(tree_entryentity));
		// 清理搜索相关缓存
		SearchCacheManager searchCacheManager = new SearchCacheManager();
		searchCacheManager.clearDimensionMemberSearch();
		// Drops every member collection cached by getAllMembersByCache, so the next search queries
		// the rebuilt state.
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("orgView_memberSearch_");
		String pageid = getView().getFormShowParameter().getFormId();
		long cslId = 0l;
		if(this.isRPT()){
			cslId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
		}else{
			cslId = dyCslScheme.getLong("id");
		}
		long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		// The prefix is form id, model, dimension and scheme joined by underscores; for form F,
		// model 10, dimension 20 and scheme 0 it is "F_10_20_", which matches the keys of every
		// scheme for that form, model and dimension.
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(pageid + "_" + modelId + "_" + dimId + "_" + (cslId == 0 ? "" : cslId));

	}

	private String getSelector() {
		// Aliases such as currency.name as currency and namechangerds.namerds as name flatten
		// related records into the row fields; because name comes from name-change records it can
		// be empty, which setNameOfRootAndRateOrg later fills.
		return "id,number,parent,dseq,level,storageType,share,isleaf,copyfrom,aggoprt,modifytime,longnumber,model,dimension,cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg,bizchangerds.id,bizchangerds.changetype as bizchangetype,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds as name, namechangerds.nameeffdate, namechangerds.nameexpdate";
	}

	/**
	 * 查询子节点，并将其在父节点下构建树
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {

		DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
		if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
			return;
		}
		// The tree event's row key is used as the row index of the node being expanded.
		DynamicObject obj = this.getModel().getEntryRowEntity(tree_entryentity, evt.getRowKey());
		long pMemberId = obj.getLong("id");
		String storagetype = obj.getString("storageType");
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		// Queries the expanded node itself along with its direct children; the node's own row is
		// why the collapse below skips one row.
		qFilter.and(new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId)));
		if (this.isRPT()) {
			qFilter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(this.getModelId())).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
		} else {
			qFilter.and("cslscheme", "=", dyCslScheme.getLong("id"));
		}
		// 排除状态为A的成员
		qFilter.and(new QFilter("status", "!=", "A"));
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", this.getSelector(), qFilter.toArray(), "level, dseq");
		if (members.size() < 1) {
			return;
		}
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
		// The versioning util is called for its effect on the collection, whose size is then
		// checked again before inserting.
		EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
		if (members.size() < 1) {
			return;
		}
		StoredMemberFetch fetch = ids -> {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query("bcm_entitymembertree", this.getSelector(), filters, null).toArray(new DynamicObject[0]);
		};
		List<String> properties = getProperties();
		// Inserts the children under the expanded row and passes the parent's id and storage type
		// so the util can place them.
		TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, fetch,"bcm_entitymembertree");
		TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
		getView().updateView(tree_entryentity, evt.getRowKey());
		// The children sit right below the parent, so for a parent on row 4 with three children
		// (four members including itself) rows 5, 6 and 7 are collapsed.
		collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
		// 当前新增展开的行选中状态
		int[] selectRows = treeEntry.getSelectRows();
		// Grows the selection by one slot and appends the expanded row, so earlier selections stay
		// and the expanded row gets focus.
		int[] newSelectRows = new int[selectRows.length + 1];
		System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
		newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
		treeEntry.selectRows(newSelectRows, evt.getRowKey());

		//展开父节点，缓存信息
		VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));
	}

	/**
	 * 折叠展开行
	 * 
	 * @param beginRow
	 * @param rowCount
	 * @param entryGrid
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// Zero rows means the node had no children left to collapse.
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		// Builds consecutive indexes beginRow through beginRow + rowCount - 1, so the rows must be
		// contiguous.
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "bar_export":
			exportOrgMembers();
			break;
		case "bar_quit": // 退出
			this.getView().close();
			break;
		default:
			break;
		}

	}

	private void exportOrgMembers() {
		// An empty message means the export may go ahead; in RPT mode validate always returns
		// empty.
		String msg = this.validate();
		if (StringUtils.isNotEmpty(msg)) {
			getView().showTipNotification(msg);
			return;
		}
		// Turns the tree entity name into the import entity name bcm_entitymemberimp, which the
		// template lookup and the export call use.
		String entityNameImp = "bcm_entitymembertree".replace("tree",
				"imp");
		Long modelId =getModelId();
		Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		List<Long> selectTreeNode = new ArrayList<Long>(16);
		TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
		int[] selectRows = treeEntryGrid.getSelectRows();
		// Selected rows export only their own ids; with no selection every loaded row is exported,
		// and the root Entity member's id is added as well.
		if (selectRows.length > 0) {
			for (int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
				long id = entryRowEntity.getLong("id");
				selectTreeNode.add(id);
			}
		} else {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
			for (DynamicObject dynamicObject : entryEntity) {
				selectTreeNode.add(dynamicObject.getLong("id"));
			}
			// 组织 -- entity
			QFilter qf = new QFilter("model", "=", this.getModelId());
			qf.and(new QFilter("number", "=", SysDimensionEnum.Entity.getNumber()));
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
			selectTreeNode.add(dy.getLong("id"));
		}
		// 获取导入模板
		QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
		// A template matches when its type is IMPT or unset and its number fits the mode, RPT or
		// not.
		qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
		String template = this.isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
		qb.add(new QFilter("number", "=", template));
		// Only the first matching template key is passed to the export below.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
		if (pkIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String schemeId = null;
		// In CM mode the scheme id comes from the form, and in RPT mode from the report default
		// scheme; in any other mode it is passed as null.
		if (isCM()) {
			schemeId = ((DynamicObject) this.getValue("cslscheme")).getString("id");
			if (StringUtils.isEmpty(schemeId)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		} else if (this.isRPT()) {
			schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
		}
		try {
			FormView formView = (FormView) getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			Map<String, Object> outputParams = new HashMap<>();
			outputParams.put("modelId", modelId);
			outputParams.put("userDimId", dimId);
			outputParams.put("schemeId", schemeId);
			outputParams.put("selectData", selectTreeNode);
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new DimOrgViewExportStrategy());
			String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp,
					"bcm_entitymembertree", outputParams);
			// The strategy returns a download URL; an empty one means nothing is sent to the
			// client.
			if (StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}

			DynamicObjectCollection datas = this.getModel().getEntryEntity(tree_entryentity);
			// An operation log entry is written only when the grid has rows.
			if (datas != null && !datas.isEmpty()) {
				OperationLogUtil.writeOperationLog(getView(),
						ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin",
								new Object[0]),
						ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin",
								new Object[0]),
						this.getModelId());
			}
		} catch (IOException e) {
			log.error(e);
			// The I/O failure is logged and rethrown as a business exception carrying its message.
			throw new KDBizException(e, new ErrorCode("", ""), new Object[] { e.getMessage() });
		}
	}

	/**
	 * 查询符合条件的并搜索，得到搜索的结果，并将其显示到前端视图上
	 * 
	 * @param searchContent
	 * @param searchType
	 */
	private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
		// 获取体系id
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		// A model id of 0 means the page cache had no model, so there is nothing to search.
		if (modelId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 根据体系id查询组织维度的id
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		// 查询过滤条件
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimensionId));
		String searchText = this.getPageCache().get("searchText");
		// The cache key joins model id, search text and dimension id, plus the scheme id outside
		// RPT mode; model 5, text "ab", dimension 7 and scheme 9 give "5ab79".
		String searchKey = this.getModelId() + searchText + dimensionId;
		if (this.isRPT()) {
			filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
		} else {
			DynamicObject cslData = (DynamicObject) this.getModel().getValue("cslscheme");
			Long cslId = cslData.getLong("id");
			Long parentId = cslData.getLong("parent.id");
			searchKey = searchKey + cslId;
			// The scheme filter is added only when the chosen scheme has a non-zero parent;
			// otherwise members of the dimension are searched regardless of scheme.
			if (parentId != null && parentId != 0L) {
				filter.and("cslscheme", "=", cslId);
			}
		}
		// 排除状态为A的成员
		filter.and("status", "!=", "A");

		// 根据过滤条件从缓存中获取组织维度下的成员
		String selectMemberFields = this.getSelector();
		// Members are read through the shared cache, so repeated searches with the same filters
		// skip the database until the tree is rebuilt.
		DynamicObjectCollection members = getAllMembersByCache(modelId, "bcm_entitymembertree",
				selectMemberFields, filter.toArray());

		// 给根节点、组织汇率赋值
		setNameOfRootAndRateOrg(members);
		// 设置对应视图的成员
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), ((DynamicObject) this.getValue("scenario")).getLong("id"),
				((DynamicObject) this.getValue("year")).getString("number"), ((DynamicObject) this.getValue("period")).getLong("id"));
		EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
		if (members.size() < 1) {
			return;
		}
		// 设置成员实体要显示的字段
		List<String> properties = getProperties();
		SearchCacheManager searchCacheManager = new SearchCacheManager();
		Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
		DimensionMemberSearch dimensionMemberSearch = null;
		try {
			// 构造一个保存实体id ---
			// 对应实体的映射 function
			StoredMemberFetch fetch = ids -> {
				QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
				return QueryServiceHelper.query("bcm_entitymembertree", selectMemberFields, filters, "level,dseq").toArray(new DynamicObject[0]);
			};
			// 从缓存获取搜索对象，没有则新建
			dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members.toArray(new DynamicObject[0]), fetch, properties, searchContent, this.getView().getFormShowParameter().getFormId()));
		} catch (Exception e) {
			// Any failure while loading, including the checked exception Guava wraps around loader
			// errors, is logged and rethrown as a business exception.
			log.error("dimension search error." + ThrowableHelper.toString(e));
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()), new Object[] { e.getMessage() });
		}
		if (dimensionMemberSearch == null) {
			return;
		}
		// 初始化 findListIndex
		if ("true".equals(this.getPageCache().get("dimensionChange"))) {
			dimensionMemberSearch.reSetFindListIndex();
		}
		// 利用findListIndex 记录本次搜索成功的次数信息
		String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
		if (StringUtils.isNotEmpty(setResult)) {
			this.getView().showTipNotification(setResult);
			return;
		}
		int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties,
				tree_entryentity);
		// A negative row index means no match was placed in the grid.
		if (focusRowIndex < 0) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 展开搜索的节点，设置焦点
		dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), tree_entryentity, focusRowIndex);
		// Clears the flag after a successful search so later searches continue from the stored
		// position.
		this.getPageCache().put("dimensionChange", "false");
	}

	private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
		// Arrays.toString renders the filters into the key, so different filter contents give
		// different cache entries.
		String key = "orgView_memberSearch_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
		// Results are cached per model, entity name and filters, so each scheme (and RPT versus
		// non-RPT) keeps its own collection;
		// buildTreeByCslschemeId clears every key with this prefix when the tree is rebuilt.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> QueryServiceHelper.query(entityName, fields, filters));
	}

	private List<String> getProperties() {
		String appId = this.getView().getFormShowParameter().getAppId();
		// Only these fields may appear as columns, whatever the display configuration lists.
		List<String> fields = Arrays.asList("number", "name", "storagetype", "currency", "ctrlorg", "isinnerorg", "bizchangetype");
		DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign("bcm_entitymembertree", appId);
		// Keeps the configured show-list order but drops fields outside the allowed list; a show
		// list of number, name and aggoprt yields number and name, and memberid and longnumber are
		// then appended.
		List<String> properties = Arrays.asList(dimEnum.getShowlist()).stream().filter(x -> fields.contains(x)).collect(Collectors.toList());
		// The list returned by Collectors.toList is mutable, so longnumber can be added; it is
		// always appended last, whether or not it is configured; memberid is the row's member that the search starts from.
		properties.add("memberid");
		properties.add("longnumber");
		return properties;
	}

	/**
	 * 
	 * @param dimensionMembers
	 *            成员实体的集合
	 * @param fetch
	 *            映射对象
	 * @param entryFields
	 *            要展示的字段
	 * @param searchText
	 *            搜索的内容
	 * @param formId
	 * @return DimensionMemberSearch 成员搜索的工具对象
	 */
	private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, StoredMemberFetch fetch, List<String> entryFields, String searchText, String formId) {
		// Builds a new search helper from the members and search content; it is called only as the
		// cache loader when searchKey has no entry yet.
		return new DimensionMemberSearch(dimensionMembers, fetch, entryFields, searchText, formId);
	}

	/**
	 * Returns an error message to show, or an empty string when export may proceed.
	 */
	private String validate() {

		if (this.isRPT()) {
			return "";
		}

		DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
		// Any missing filter field blocks export with a single generic message.
		if ((!this.isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
			return ResManager.loadKDString("请选择正确的过滤条件", "DimensionOrgView_3", "fi-bcm-formplugin", new Object[0]);
		}
		String cslscheme = ((DynamicObject) this.getModel().getValue("cslscheme")).getString("number");
		// Members of the rate scheme cannot be exported, so that scheme number is rejected here.
		if ("DefaultRateScheme".equals(cslscheme)) {
			return ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionOrgView_5", "fi-bcm-formplugin", new Object[0]);
		}
		DynamicObjectCollection datas = this.getModel().getEntryEntity(tree_entryentity);
		// Export also needs at least one loaded row in the grid.
		if (datas == null || datas.size() == 0) {
			return ResManager.loadKDString("没有可导出的数据", "DimensionOrgView_4", "fi-bcm-formplugin", new Object[0]);
		}
		return "";
	}

	/**
	 * 给根节点、组织汇率赋值
	 * 
	 * @param dys
	 */
	private void setNameOfRootAndRateOrg(List<DynamicObject> dys) {
		// Works both on grid rows and on query results; only entries with an empty name are
		// touched.
		long modelId = this.getModelId();
		for (DynamicObject dy : dys) {
			if (StringUtils.isEmpty(dy.getString("name"))) {
				IDNumberTreeNode memberTree = MemberReader.findMemberById(modelId, "bcm_entitymembertree", dy.getLong("id"));
				// The NotFoundTreeNode sentinel means the member is not in the member cache, so
				// its name stays empty.
				if (IDNumberTreeNode.NotFoundTreeNode != memberTree) {
					dy.set("name", memberTree.getName());
				}
			}
		}
		// The grid is refreshed even when only a query result was changed, so callers need not
		// refresh it themselves.
		getView().updateView(tree_entryentity);
	}
}
