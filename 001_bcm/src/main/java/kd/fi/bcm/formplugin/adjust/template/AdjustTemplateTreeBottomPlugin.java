/*
 * Drives a form with two tabbed trees, one of organisations and one of report templates, and keeps
 * a second form, "bcm_adjusttree_bottom", told about every selection. On creation it copies show
 * parameters into model fields, builds the org tree, switches to the template tab and builds the
 * template tree. initTree renders into whichever tab is active, so the active tab must be set
 * before each build. State shared between calls lives in the page cache: the active tab key, the
 * selected template id, the selected org id and an ordered org selection path. Search boxes and
 * previous/next buttons delegate to SearchUtil with the tab key under which initTree stored the
 * rendered tree.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AdjustTemplateTreeBottomPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener, ITreePage, TabSelectListener {

	/**
	 * Created lazily by getCtx from the model id and the scenario, year and period parameters;
	 * once created it is reused for the life of the plugin.
	 */
	private AdjustOperationContext ctx;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The order matters: with an empty cache getActiveTreeTabKey falls back to "myorg_tree",
		// so the org build renders into the entity tree. activeTreeTab then switches to the
		// template tab so the next build renders into the template tree.
		setDeaultValue();
		buildOrgLeftTree();
		activeTreeTab("myreport_tree");
		buildTemplateLeftTree();
	}

	private void setDeaultValue() {
		// getCommonParam yields 0 for a missing or "0" parameter, so these fields may be set to id
		// 0.
		getModel().setValue("cslscheme", getCommonParam("cslscheme"));
		getModel().setValue("scenario", getCommonParam("scenarioId"));
		getModel().setValue("year", getCommonParam("yearId"));
		getModel().setValue("period", getCommonParam("perioId"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.<TreeView>getControl("treeview_entity").addTreeNodeClickListener(this);
		this.<TreeView>getControl("treeview_template").addTreeNodeClickListener(this);
		this.<Tab>getControl("tabap").addItemClickListener(this);
		this.<Tab>getControl("tabap").addTabSelectListener(this);
		// The box keyed entitysearchap searches the template tree, and entitysearchap1 searches
		// the entity tree.
		this.<Search>getControl("entitysearchap").addEnterListener(evt -> {
			SearchUtil.searchMember(evt.getText(), false, getView(), getPageCache(), this.<TreeView>getControl("treeview_template"),"myreport_tree");
		});

		this.<Search>getControl("entitysearchap1").addEnterListener(evt -> {
			SearchUtil.searchMember(evt.getText(), false, getView(), getPageCache(), this.<TreeView>getControl("treeview_entity"),"myorg_tree");
		});

		addClickListeners("searchbefore", "searchnext","searchbefore1","searchnext1");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "searchbefore":
		case "searchnext":
			// Each button pair is bound to its own tree view and to the cache key of that tree.
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, this.<TreeView>getControl("treeview_template"), new String[] { "searchbefore", "searchnext" },"myreport_tree");
			break;
		case "searchbefore1":
		case "searchnext1":
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, this.<TreeView>getControl("treeview_entity"), new String[] {"searchbefore1", "searchnext1" },"myorg_tree");
			break;
		default:
			super.click(evt);
			break;
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Dispatch goes by the active tab, not by which view raised the event; any tab key other
		// than "myreport_tree" is handled as an org click.
		if (evt.getSource() instanceof TreeView) {
			switch (getActiveTreeTabKey()) {
			case "myreport_tree":
				templateTreeNodeClick(evt);
				break;
			default:
				orgTreeNodeClick(evt);
				break;
			}
		}
	}
	

	@Override
	public void templateTreeNodeClick(TreeNodeEvent e) {
		// Reflect mode is set on every message forwarded to the bottom form; the selection is
		// recorded after forwarding, and setSelectTmpId sends a second message.
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "templateTreeNodeClick",e);
		com.setReFlect(true);
		sendMsg(getView(),com);
		setSelectTmpId((String) e.getNodeId());
	}

	@Override
	public void orgTreeNodeClick(TreeNodeEvent e) {
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "orgTreeNodeClick",e);
		com.setReFlect(true);
		sendMsg(getView(),com);
		setSelectOrgId((String) e.getNodeId());
	}
	
	@Override
	public void templateTreeNodeCheck(Long templateId) {
		// Uses the model cached by initTree under "cache_treetemplate", so the template tree must
		// already be built and contain the id. The node is focused by its parent id and its own
		// id.
		TreeModel treeModel = getTreeModel(getView(), "cache_treetemplate");
		ITreeNode tempNode = treeModel.searchByNodeId(String.valueOf(templateId));
		this.<TreeView>getControl("treeview_template").focusNode(new TreeNode(tempNode.getParent().getId(), tempNode.getId(), ""));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// A change of org display type rebuilds only the tree of the active tab.
		if ("showorgtype".equals(key)) {
			refreshTree();
		} else {
			super.propertyChanged(e);
		}
	}

	private void refreshTree() {
		switch (getActiveTreeTabKey()) {
		case "myreport_tree":
			buildTemplateLeftTree();
			break;
		default:
			buildOrgLeftTree();
			break;
		}
	}
	
	private void buildOrgLeftTree() {
		// The selected org comes from the "selectOrgId" show parameter. The full org tree is then
		// cut down to the subtree rooted at that org, searched to depth 999. If either step yields
		// nothing, the entity tree is cleared and a tip is shown.
		IDNumberTreeNode selectOrg = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), getCommonParam("selectOrgId"));
		String showType = (String) getModel().getValue("showorgtype");
		AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) initOrgTree(getModelId(), showType, false, true);
		if(root != null){
			root = (AbstractTreeNode<Object>) root.getTreeNode(selectOrg.getId().toString(), 999);
		}
        if (root == null) {
            this.<TreeView>getControl("treeview_entity").deleteAllNodes();
            getView().showTipNotification(ResManager.loadKDString("无任何可用组织。", "AdjustTemplateTreeBottomPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else {
            initTree(root);
        }
	}

	@Override
	public boolean isIgnoreOrgPermFilter() {
		// Org permission filtering is skipped when the business type's process is a related
		// process.
		return OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber());
	}

	private void buildTemplateLeftTree() {
		// Catalogs are those of the model that are template catalogs or numbered "root". Unless
		// the cache flag "isroot" is "true", catalogs the user has NO permission on are excluded;
		// results are sorted by sequence.
		QFBuilder calBuilder = new QFBuilder("model", "=", getCtx().getModelId());
		calBuilder.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType())
				.or(new QFilter("number", "=", "root")));
		List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
        if (!StringUtil.equals("true", getPageCache().get("isroot"))) {
            calBuilder.and(new QFilter("id", "not in", noPerms));
        }
		DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", calBuilder.toArray(), "sequence");
		// Only active templates (status 1) with usage 1 that save by dimension are kept, excluding
		// the MSN, OTHERWP and DYNAMICREPORT types.
		QFBuilder tmpBuilder = new QFBuilder();
		tmpBuilder.add("model", "=", getCtx().getModelId());
		tmpBuilder.add("usage", "=", "1");
		tmpBuilder.add("issavebydim", "=", "1");
		tmpBuilder.add("templatetype", "not in", new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()), Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
		tmpBuilder.add("status", "=", "1");
		DynamicObjectCollection templateColls = QueryServiceHelper.query("bcm_templateentity", "issavebydim,id,number", tmpBuilder.toArray());
		Set<Long> havePermIds = new HashSet<>(16);
		//数据权限
		dealHavePermTemplates(templateColls , getModelId() , havePermIds);


		// When no template passes the permission check, the version and range steps are skipped
		// and the tree filter becomes an id-in on an empty set.
		if (!havePermIds.isEmpty()) {
			// 按年度期间取对应版本的模板
			Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), getCommonParam("yearId"), getCommonParam("perioId"), havePermIds);
			// Source ids are replaced by the ids of the versions valid for the given year and
			// period. If two sources map to the same version, the set keeps it once.
			havePermIds.clear();
			havePermIds.addAll(source2Right.values());

			// 模板范围过滤
			havePermIds.removeIf(tempId -> {
				TemplateModel t = ModelDataProvider.getTemplateModel(tempId);
				return t == null || !TemplateRangeService.isInnerRange("bcm_scenemembertree", t, getCommonParam("scenarioId"));
			});

		}
		PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
		// A synthetic root labelled "all" with id "0" holds the catalog tree. Templates are
		// attached through the supplied filter restricted to the permitted ids.
		AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("0", ResManager.loadKDString("全部", "AdjustTemplateTreeBottomPlugin_2", "fi-bcm-formplugin", new Object[0]));
		root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(doc, (TemplateTreeNode) (Object) root, () -> new QFilter[]{new QFilter("id", "in", havePermIds)}, "2", null);
		root.SetIsOpened(Boolean.TRUE.booleanValue());
		// The id is reset to "0" after building so that findCacheNode reports "0" as the parent of
		// top-level nodes.
		root.setId("0");
		initTree(root);
	}

	private DynamicObjectCollection dealHavePermTemplates(DynamicObjectCollection allTemplates, Long modelId, Set<Long> havePermIds) {
		DynamicObjectCollection havePermTemplates = new DynamicObjectCollection();
		// A user with root permission on the model receives every template unfiltered.
		boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		if(ifUserHasRootPermByModel){
			havePermIds.addAll(allTemplates.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()));
			return allTemplates;
		}

		// Ids stored under key "1" are treated as denied. If that list is empty, every template
		// passes.
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(getUserId()));
		List<Long> noPermIds = map.get("1");


		for(DynamicObject template : allTemplates){
			if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(template.getLong("id"))) {
				havePermTemplates.add(template);
				havePermIds.add(template.getLong("id"));
			}
		}
		return havePermTemplates;
	}


	/**
	 * Returns without touching any view when the root's child list is null. Otherwise it renders
	 * the active tab's tree, focuses the remembered node, caches the tree model for
	 * searchByNodeId, and stores the rendered root as JSON under the tab key.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		String currentTab = getActiveTreeTabKey();
		if (root != null) {
			if (root.getChildren() == null) {
				return;
			}
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			TreeNode selectNode = findCacheNode(root);
			TreeNode rootTreeNode = null;
			if ("myorg_tree".equals(currentTab)) {
				TreeView treeView = this.<TreeView>getControl("treeview_entity");
				rootTreeNode = treemodel.buildEntryTree(treeView);
				treeView.focusNode(selectNode);
				expandAllSelected(treemodel, treeView);
				treemodel.ache2page(getPageCache(), "cache_treeentity");
				// Calls orgTreeNodeClick directly, bypassing treeNodeClick's instanceof check, so
				// the bottom form is notified and the org path is updated as if the user had
				// clicked.
				orgTreeNodeClick(new TreeNodeEvent(new Object(), selectNode.getParentid(), selectNode.getId()));
				if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
					// For related processes only the children of the root are displayed.
					this.<TreeView>getControl("treeview_entity").setRootVisible(false);
				}
			}
			else if ("myreport_tree".equals(currentTab)) {
				TreeView treeView = this.<TreeView>getControl("treeview_template");
				rootTreeNode = treemodel.buildEntryTree(treeView);
				treeView.focusNode(selectNode);
				// Stores the focused id, or "0" when nothing matched, and forwards it to the
				// bottom form.
				setSelectTmpId(selectNode.getId());
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
			}
			getPageCache().put(currentTab, SerializationUtils.toJsonString(rootTreeNode));
		}
	}

	/**
	 * Picks the node to focus. On the org tab the last entry of the selection path wins, for
	 * example B for path [A, B]. With an empty path, related processes take the root's first
	 * child; otherwise the "selectedNodeId" parameter is used, with 0 meaning the root. On the
	 * template tab the cached template id is used. An unmatched id yields a node with id and
	 * parent "0".
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		String currentTab = getActiveTreeTabKey();
		String selectnode = null;
		if ("myorg_tree".equals(currentTab)) {
			List<String> selectOrgPath = getSelectOrgPath();
			if (selectOrgPath.isEmpty()) {
				if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
					selectnode = CollectionUtils.isEmpty(root.getChildren()) ? null : root.getChildren().get(0).getId();
				} else {
					Long selectNodeId = LongUtil.toLong(getCommonParam("selectedNodeId"));
					selectnode = selectNodeId == 0 ? root.getId() : selectNodeId.toString();
				}
			} else {
				selectnode = selectOrgPath.get(selectOrgPath.size() - 1);
			}
		} else if ("myreport_tree".equals(currentTab)) {
			selectnode = getSelectTmpId() == null ? null : getSelectTmpId();
		}
		ITreeNode node = root.getTreeNode(selectnode, 999);
		if (node == null) {
			return new TreeNode("0", "0", "");
		}
		return new TreeNode(node.getParent() == null ? "0" : node.getParent().getId(), node.getId(), "");
	}

	/**
	 * For each path entry it walks upward from the entry's parent, expanding ancestors until the
	 * root. For R > X > Y > N it expands Y, then X, and stops at R. Entries that are missing or
	 * equal to the root are skipped.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		List<String> selects = getSelectOrgPath();
		OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
		for (String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
				continue;
			}
			String parentid = node.getParent().getId();
			while (!(parentid.equals(root.getId()))) {
				treeView.expand(parentid);
				node = (OrgTreeNode) node.getParent();
				parentid = node.getParent().getId();
			}
		}
	}

	private QFBuilder getOrgQfBuilder() {
		// Excludes exchange-rate members; for the two self-level business types it also restricts
		// to non-leaf members.
		QFBuilder qfBuilder = new QFBuilder("isexchangerate", "=", "0");
		if (BusinessTypeEnum.ADJUSTSELFLEVEL == getBusinessTypeEnum() || BusinessTypeEnum.OFFSETSELFLEVEL == getBusinessTypeEnum()) {
			qfBuilder.add("isleaf", "=", "0");
		}
		return qfBuilder;
	}


	private BusinessTypeEnum getBusinessTypeEnum() {
		// The enum is resolved by name from the "bussinessType" show parameter.
		return BusinessTypeEnum.searchByName((String) getView().getFormShowParameter().getCustomParam("bussinessType"));
	}

	public AdjustOperationContext getCtx() {
		if (ctx == null) {
			ctx = new AdjustOperationContext(getModelId(), getCommonParam("scenarioId"), getCommonParam("yearId"), getCommonParam("perioId"));
		}
		return ctx;
	}

	private Long getCommonParam(String param) {
		// A non-numeric value makes Long.parseLong throw NumberFormatException; an absent or "0"
		// value returns 0.
		if (getView().getFormShowParameter().getCustomParam(param) != null && !"0".equals(getView().getFormShowParameter().getCustomParam(param).toString())) {
			return Long.parseLong(getView().getFormShowParameter().getCustomParam(param).toString());
		}
		return 0L;
	}

	@Override
	public void setSelectTmpId(String selectTmpId) {
		getPageCache().put("templateselectedNodeId", selectTmpId);
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectTmpId", selectTmpId);
		com.setReFlect(true);
		sendMsg(getView(),com);
	}

	@Override
	public String getSelectTmpId() {
		return getPageCache().get("templateselectedNodeId");
	}

	@Override
	public String getSelectOrgId() {
		return getPageCache().get("selectOrgId");
	}

	@Override
	public void setSelectOrgId(String selectOrgId) {
		// Removing before adding moves the id to the end, so each id appears once and the most
		// recent selection is last. Selecting B in [A, B, C] gives [A, C, B], which findCacheNode
		// reads back as B.
		List<String> selectnodes = getSelectOrgPath();
		selectnodes.remove(selectOrgId);
		selectnodes.add(selectOrgId);
		getPageCache().put("selectOrgPathStr", ObjectSerialUtil.toByteSerialized(selectnodes));
		getPageCache().put("selectOrgId", selectOrgId);
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectOrgId", selectOrgId);
		com.setReFlect(true);
		sendMsg(getView(),com);
	}

	public List<String> getSelectOrgPath() {
		String selectOrgStr = getPageCache().get("selectOrgPathStr");
		// With nothing cached, a new empty list is returned. Callers that modify the list must
		// store it again, as setSelectOrgId does.
		return selectOrgStr == null ? new ArrayList<>(5) : (List<String>) ObjectSerialUtil.deSerializedBytes(selectOrgStr);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Only the cache is updated; switching tabs does not rebuild either tree.
		setActiveTreeTab(e.getTabKey());
	}

	@Override
	public String getActiveTreeTabKey() {
		String tabKey = getPageCache().get("tabSelected");
		// An empty or missing key counts as the org tab.
		return StringUtils.isEmpty(tabKey) ? "myorg_tree" : tabKey;
	}

	@Override
	public void activeTreeTab(String tabKey) {
		// Unlike setActiveTreeTab, this also switches the visible tab.
		this.<Tab>getControl("tabap").activeTab(tabKey);
		setActiveTreeTab(tabKey);
	}

	private void setActiveTreeTab(String tabKey) {
		getPageCache().put("tabSelected", tabKey);
	}

	@Override
	public String getSender() {
		// Messages from this plugin are identified by this view's form id.
		return getView().getFormShowParameter().getFormId();
	}

}
