/*
 * Runs the dimension-member management page. The left tree lists the model's dimensions. A tree
 * grid, or for some member entities a bill list, shows the members of the selected dimension. For
 * the entity dimension a second tree lists organisation views (csl schemes). Work is split across
 * requests, so state passes through the page cache: KEY_MODEL_ID, the selected dimension id
 * ("select"), its member entity ("memberformCache"), the clicked scheme ("csltreenodeclick"), and
 * the cut and delete selections. Toolbar clicks arrive in itemClick and run checks before opening
 * child forms or asking for confirmation. confirmCallBack and closedCallBack do the database, OLAP
 * and cache work, then rebuild the tree through searchDimension and reload members through
 * refreshMembers.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import java.util.stream.Collectors;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import java.util.function.Consumer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.Pair;
import com.google.common.collect.HashMultimap;
import java.util.Collection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import com.google.common.cache.Cache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import java.util.function.Predicate;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import java.util.Iterator;
import kd.bos.data.BusinessDataReader;
import kd.bos.form.IPageCache;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import java.util.LinkedHashMap;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import java.util.Collections;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
/**
* 维度成员页面
*/


public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

/**
 * Shared logger for the class. It records search failures, errors while lazily loading child rows
 * and failures of the currency-import log; none of these stop the page.
 */
private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

private static final String ALL_MEMBERS = "allMembers";

private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";

/**
 * Close-callback action id for forms that can change the dimension list itself: dimension edit,
 * new dimension, new extended dimension and the share list. For it, closedCallBack rebuilds the
 * dimension tree, or the bill list in table mode.
 */
protected static String dimenRefreshKey = "research";

/**
 * Close-callback action id for member forms such as add, edit and system import. When it fires,
 * closedCallBack rebuilds the dimension tree, reloads the members and stamps the dimension change
 * time.
 */
protected static String dimenMemRefreshKey = "memresearch";

/**
 * Page-cache key holding the id of the dimension the user last selected. Almost every toolbar
 * action reads it; treeOnClick and searchDimension keep it current.
 */
protected static String dimensionCacheKey = "select";

/**
 * Page-cache key holding the member entity of the selected dimension, for example
 * bcm_accountmembertree. buildMemberTrees and buildMembersData write it; queries, import, export,
 * cut, paste and move read it to know which table to touch.
 */
protected static String memberformCacheKey = "memberformCache";

private static final String userselectsign = "userselectsign";

private static final String allshowrowid = "allshowrowid";

private static final String rowlist = "rowlist";

private static final String rowcount = "rowcount";

protected static final String CSLTREENODECLICK = "csltreenodeclick";

protected static final String cslschemetree = "cslschemetree";

private static final String cache_root = "cache_root";

private static final String btnaddgroup = "btnaddgroup";

private static final String btneditgroup = "btneditgroup";

private static final String btndelgroup = "btndelgroup";

/**
 * Member entities whose dimensions barimportcc sends to the batch import form. The intercompany
 * tree and bcm_structofextend are allowed by a second branch there; any other entity gets a
 * not-supported tip.
 */
private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree", // 实体
"bcm_accountmembertree", // 科目
"bcm_changetypemembertree", // 变动类型
"bcm_userdefinedmembertree", // 自定义
"bcm_currencymembertree", // 币种
"bcm_audittrialmembertree",
"bcm_scenemembertree");

private static final String introducesynchro = "introducesynchro";

private static final String treeviewap = "treeviewap";

private static final String treeentryentity = "treeentryentity";// 树表

private static final String billlistap_com = "billlistapcom";// 列表

/**
 * Page-cache key for the member model of the last selected standard dimension. getCacheSource
 * defaults it to the entity tree, and setBillListFormId uses it to bind the table-mode bill list.
 */
protected static final String PRE_SOURCE = "presource";// 记录切入维度进来时候的维度模型

protected static final String flexpanelap7 = "flexpanelap7";// 面板容器

private static final String isDeleteForce = "isDeleteForce";// 是否强制删除

/**
* 判断是扩展维度还是标准维度
*/
protected static final String ISEXTDIM = "isExtDim";

private static final String NAME = "name";

private static final String ID = "id";

private static final String MEMNUMBER = "number";

private static final String KeyOlapData = "ishasdata";//是否有Olap数据字段

private static final String hasData = "yes";//有olap数据

private static final String noData = "no";//无olap数据

protected static final String PAGE_ITEM = "pageItem";

protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";

protected static final String SHOW_TREE = "show_tree";

protected static final String SHOW_TABLE = "show_table";

/**
 * Member entities for which deleteMemberImpl also clears the assostoremem link of other rows that
 * point at the deleted members.
 */
public static final List<String> memberModels = Arrays.asList(
	"bcm_accountmembertree", "bcm_icmembertree", "bcm_userdefinedmembertree", "bcm_processmembertree",
	"bcm_audittrialmembertree", "bcm_mycompanymembertree", "bcm_rulemembertree");

/**
 * These helpers load localized status and operation labels for the operation log. Each call
 * resolves the text in the current language, so they are methods rather than constants.
 */
private String getOperationStstusFail() {
	return ResManager.loadKDString("失败", "DimensionDisplayList_9", "fi-bcm-formplugin", new Object[0]);
}

protected String getOperationStstusSuccess() {
	return ResManager.loadKDString("成功", "DimensionDisplayList_8", "fi-bcm-formplugin", new Object[0]);
}

private String getOperationCreateandmodify() {
	return ResManager.loadKDString("同步成员（新增、修改）", "DimensionDisplayList_4", "fi-bcm-formplugin", new Object[0]);
}

private String getOperationSynchronousDynamicComputing() {
	return ResManager.loadKDString("同步动态计算", "DimensionDisplayList_1", "fi-bcm-formplugin", new Object[0]);
}

private String getOperationView() {
	return ResManager.loadKDString("查看", "DimensionDisplayList_0", "fi-bcm-formplugin", new Object[0]);
}

/**
 * Toolbar keys exempt from the selection check in itemClick. Any other key is blocked unless
 * exactly one member is selected, except that the entity dimension also lets an empty selection
 * through (see checkSelectMember). A key listed twice is stored once by the set.
 */
protected Set<String> noControlButtons = new HashSet<>(Arrays.asList(
	"baritemdel", // 删除维度
	"baritemsysimp", // 同步系统符号
	"baritemmember", // 添加成员
	"setmapping", // 码表映射
	"baritemaddscheme", // 添加共享维度
	"baritemrefresh", // 刷新
	"baritemrefresh",
	"definedproperty", // 自定义属性
	"enumtype", // 枚举
	"barorgview",
	"baraccview",
	"barimportcc",
	"barexportcc",
	"barsycn",
	"newenumtype", // 枚举值
	"dimensionmodifylog", // 日志
	"syncmember", // 同步成员（新增）
	"lastImportView", // 上次动态计算结果
	"introducesynchro", // 引入同步
	"baritemaddshare", // 新建共享维度成员
	"adddifprocess", // 添加差异流程
	"showconfig"));

/**
 * Member entities whose preset members (issysmember = 1) must keep their order. checkMove refuses
 * to move such a member, and moveUpMember refuses to swap with a preset neighbour.
 */
private static final String[] dims = new String[] { "bcm_fymembertree", "bcm_periodmembertree",
"bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
"bcm_changetypemembertree", "bcm_icmembertree", };

/**
 * Dimension numbers named in systemImport's refusal tip in the report application. Other
 * applications use the longer list on the next line, which adds Entity and Scenario.
 */
private static final String[] numberWithoutOrg = new String[] { "Account", "Currency" };

private static final String[] number = new String[] { "Entity", "Account", "Currency", "Scenario" };

/**
 * Runs on every request for this page, so it only wires listeners; all state lives in the page
 * cache. Toolbar items go to itemClick and buttons to click. Dimension-tree clicks go to the
 * handler below, and grid rows and cells refresh button state. Grid expansion goes to
 * queryTreeNodeChildren and search enter to the member search; the scheme tree and the bill list
 * get their own handlers.
 */
@Override
public void initialize() {
	// 注册主要的按钮监听
	addItemClickListeners("toolbarap");
	TreeView tree = getView().getControl(DimensionDisplayList.treeviewap);
	TreeEntryGrid treeEntry = getControl(DimensionDisplayList.treeentryentity);
	BillList billlistap = getView().getControl(DimensionDisplayList.billlistap_com);
	// 默认进入的维度模型是实体模型
	if (getPageCache().get(DimensionDisplayList.PRE_SOURCE) == null) {
		getPageCache().put(DimensionDisplayList.PRE_SOURCE, "bcm_entitymembertree");
	}

	// The bill list keeps its bound form between requests, so it is bound here only when empty; a
	// later dimension click rebinds it.
	if (StringUtils.isEmpty(billlistap.getBillFormId())) {
		setBillListFormId();
	}

	// 是否展示枚举的按钮
	getView().setVisible(true, "enumtype");
	// 是不是开启了CM维度管理,只有CM没开的情况下,"添加共享维度和码表映射如果是开启了要隐藏"
	if (BlackListUtils.hasFeatureInCm("CMMeta")) {
		getView().setVisible(false, "baritemaddscheme", "setmapping");
	}
	treeEntry.addHyperClickListener(this);// 单元格超链接点击事件
	addClickListeners("btnadd",
		"btndel",
		"btnedit",
		"imageup",
		"imagedown", DimensionDisplayList.btnaddgroup,
		DimensionDisplayList.btneditgroup, DimensionDisplayList.btndelgroup);// 添加、删除、编辑按钮
	// 树的点击
	tree.addTreeNodeClickListener(new TreeNodeClickListener() {

		// Handles a click on a dimension node. It records whether the dimension is extended or
		// standard and caches its number. It prepares special members for InternalCompany and
		// Process, sets dimension-specific buttons, and finally reloads members through
		// treeOnClick.
		@Override
		public void treeNodeClick(TreeNodeEvent evt) {
			TreeView.TreeState state = tree.getTreeState();
			if (state.getFocusNode() != null) {
				// 只有 ID是必须的字段,其他的字段不保证真实状态下用不用
				String dimensionKeyID = state.getFocusNode().get(DimensionDisplayList.ID).toString();
				// Only the id of the focus node is relied on; the rest comes from getDimension,
				// which checks the extended-dimension table before the standard one.
				DynamicObject dimension = getDimension(dimensionKeyID);
				// 需要管理扩展维度和标准维度的成员页面模型

				// 标准维度会在缓存中维护最后选中的维度的成员模型
				// 添加一个缓存,来判断标准维度还是扩展维度
				if (QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID)) {
					getPageCache().put(DimensionDisplayList.ISEXTDIM, Boolean.TRUE.toString());
				} else {
					getPageCache().put(DimensionDisplayList.ISEXTDIM, Boolean.FALSE.toString());
					// Only standard dimensions update PRE_SOURCE and rebind the bill list, so
					// table mode keeps the last standard dimension's list form while an extended
					// dimension is shown.
					getPageCache().put(DimensionDisplayList.PRE_SOURCE, dimension.getString("membermodel"));
					setBillListFormId();
				}

				String dimensionNumber = dimension.getString("number");
				getPageCache().put("dimensionnumber", dimensionNumber);
				// Intercompany members are listed from bcm_icmembertree. The ICO entity node is
				// created for the model if needed, and both the memberform and entity cache keys
				// point at that tree before members load.
				if ("InternalCompany".equals(dimensionNumber)) {
					DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
					getPageCache().put("memberform", "bcm_icmembertree");
					getPageCache().put("entity", "bcm_icmembertree");
				} else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
					DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
				}

				// 年、期间、变动类型维度不显示引入同步按钮
				if (!("Year".equals(dimensionNumber) || "Period".equals(dimensionNumber)
					|| "ChangeType".equals(dimensionNumber))) {
					// The introduction-sync button is shown for every dimension except Year,
					// Period and ChangeType; the difference-process button only for Process.
					DimensionDisplayList.this.getView().setVisible(true, "introducesynchro");
				} else {
					getView().setVisible(false, DimensionDisplayList.introducesynchro);
				}
				// 若不是流程维，则不显示添加差异流程按钮
				if ("Process".equals(dimensionNumber)) {
					getView().setVisible(true, "adddifprocess");
				} else {
					getView().setVisible(false, "adddifprocess");
				}

				// The adjust-period button shows only on the Period dimension, and only when the
				// model's isOpenAdjust parameter is true.
				if ("Period".equals(dimensionNumber)) { // 若维度是期间维且已启用调整参数，则显示添加调整期按钮。
					getView().setVisible(
						ConfigServiceHelper.getBoolParam(getModelId(), "isOpenAdjust"),
						"addadjust");
				} else {
					getView().setVisible(false, "addadjust");
				}

				if ("Entity".equals(dimensionNumber)) {// 如果是实体维度
					// 初始化【业务变动类型】字段
					DimensionUtil.initBizChangeType(getModelId(), (ComboEdit) getControl("bizchangetype"));
				}
			}

			// Called even when no node has focus; treeOnClick then falls back to the dimension id
			// already cached.
			DimensionDisplayList.this.treeOnClick(tree);
		}
	});
	// 明细树表
	treeEntry.addRowClickListener(new RowClickEventListener() {

		@Override
		public void entryRowClick(RowClickEvent evt) {
			// Clicks that report a negative row index leave the button state unchanged.
			if (evt.getRow() >= 0) {
				resetUIStatusOnEntryClick(evt);
			}
		}
	});

	// Toolbar state is refreshed on every cell click, so the buttons match the clicked row; children
	// are loaded through the tree-node query listener.
	treeEntry.addCellClickListener(evt -> {
		setStatusOfBaritem();
	});
	treeEntry.addTreeNodeQueryListener(this);

	// 搜索框回车时查询成员
	Search se = getControl("searchap");
	// The search runs only when a grid row is selected and the text is not empty. The whole event
	// is cached as JSON so the up and down buttons can replay it. The selected member and row are
	// cached as the starting point, and searchType 1 searches forward.
	se.addEnterListener(searchEvent -> {
		Object selectPk = treeEntry.getView().getModel().getValue("memberid");
		int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(DimensionDisplayList.treeentryentity);

		if (selectPk == null) { return; }

		if (StringUtils.isNotEmpty(searchEvent.getText())) {
			String searchContent = JSON.toJSONString(searchEvent);
			getPageCache().put("search", searchContent);
			getPageCache().put("searchText", searchEvent.getText());
			getPageCache().put("lastsearch", selectPk.toString());
			getPageCache().put("lastselect", selectRow + "");
			dimensionMemberSearchAndUpdateShowView(searchContent, 1);
		}
	});

	// 方案树的点击
	TreeView cslTree = getView().getControl(cslschemetree);
	// A scheme-tree click reloads the entity members of the clicked organisation view or category
	// through cslTreeNodeClick.
	cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {

		@Override
		public void treeNodeClick(TreeNodeEvent evt) {
			cslTreeNodeClick(cslTree);
		}
	});
	// 列表超链接点击事件
	billlistap.addHyperClickListener(new HyperLinkClickListener() {

		@Override
		public void hyperLinkClick(HyperLinkClickEvent e) {
			// The list is keyed by member id, so the focused row's key loads the row with its
			// parent number. The member is always opened as a non-shared member.
			long id = (long) billlistap.getFocusRowPkId();
			DynamicObject curMember = QueryServiceHelper.queryOne(billlistap.getEntityId(),
				"id,number,name,parent.number,longnumber", new QFilter[] { new QFilter(DimensionDisplayList.ID,
						"in", new long[] { id }) });
			onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"), false);
		}
	});

	// Every list query is limited to the current model and skips shared rows. User-defined members
	// of several dimensions live in one entity, so that list also filters by the focused
	// dimension. Entity rows sort by scheme, level and dseq; the others sort by level, parent
	// number and dseq.
	billlistap.addSetFilterListener(event -> {
		// 动态设置列表过滤条件
		QFilter qf = new QFilter("model", "=", getModelId());
		qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		event.getQFilters().add(qf);
		if ("bcm_userdefinedmembertree".equals(billlistap.getEntityId())) {
			String dimensionKeyID = tree.getTreeState().getFocusNode().get(DimensionDisplayList.ID).toString();
			event.getQFilters().add(new QFilter("dimension", "=", Long.parseLong(dimensionKeyID)));
		}
		if ("bcm_entitymembertree".equals(billlistap.getEntityId())) {
			event.setOrderBy("cslscheme.id,level,dseq");
		} else {
			event.setOrderBy("level,parent.number,dseq");
		}
	});

	// Per-cell package events fill computed columns (account scale, shield rule, permission
	// class); the data provider below rewrites the status column.
	billlistap.addPackageDataListener(e -> DimensionDisplayList.this.setValueOfDim(e, billlistap));
	billlistap.addCreateListDataProviderListener(DimensionDisplayList.this::beforeCreateListDataProvider);
}

/**
 * Accepts the id as text and delegates to the long overload.
 */
public DynamicObject getDimension(String dimensionID) {
	return getDimension(LongUtil.toLong(dimensionID).longValue());
}

/**
 * An id found in bcm_dimension_ext is loaded as an extended dimension, otherwise as a standard
 * one, so callers get either kind through one call. Both lookups go to the database on every call.
 */
public DynamicObject getDimension(long dimensionID) {
	DynamicObject dimension = null;
	if (QueryServiceHelper.exists("bcm_dimension_ext", dimensionID)) {
		dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension_ext");
	} else {
		dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
	}
	return dimension;
}

/**
 * Handles plain buttons. Nothing works without a model: an empty or "0" KEY_MODEL_ID gives a tip
 * and stops. btnadd, btnedit, the scheme-group buttons and the search arrows are dispatched by
 * key.
 */
@Override
public void click(EventObject evt) {
	super.click(evt);
	//没有模型的情况不允许操作
	if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID"))
		|| getPageCache().get("KEY_MODEL_ID").equals("0")) {
		getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
		return;
	}

	Control control = (Control) evt.getSource();
	String key = control.getKey();
	if (evt.getSource() instanceof Button) {
		if ("btnadd".equals(((Button) evt.getSource()).getKey())) {
			// In the consolidation application the user first picks the kind of dimension to add;
			// the choice comes back as addNewDim in closedCallBack. Elsewhere the design-principle
			// confirm opens directly.
			if (isCM()) {
				FormShowParameter param = new FormShowParameter();
				param.setStatus(OperationStatus.ADDNEW);
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.getOpenStyle().setTargetKey("_submaintab_");
				param.setCaption(ResManager.loadKDString("新增维度选择", "ExtDimEditPlugin_180", "fi-bcm-formplugin",
					new Object[0]));
				param.setFormId("bcm_newdim");
				param.setCustomParam("model", getModelId());
				param.setCloseCallBack(new CloseCallBack(this, "addNewDim"));
				getView().showForm(param);
			} else {
				addNewDimConfirm("addnewdim_confirm_two");
			}

		} else if ("btnedit".equals(((Button) evt.getSource()).getKey())) {
			// Edits the cached dimension; closing the form rebuilds the dimension tree through
			// dimenRefreshKey.
			String nodeID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setPkId(nodeID);
			showParameter.setFormId("bcm_dimension");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "DimensionDisplayList_10", "fi-bcm-formplugin",
				new Object[0]));
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, DimensionDisplayList.dimenRefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		} else if (btnaddgroup.equals(key)) {
			addCslSchemeGroup();
		} else if (btneditgroup.equals(key)) {
			editCslSchemeGroup();
		}
		else if ("imageup".equals(key)) {
			// The arrows need a prior search. The cached search event is replayed with searchType
			// -1 (backward) for up and 1 (forward) for down.
			if (StringUtils.isEmpty(getPageCache().get("search"))) {
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			String text = getPageCache().get("search");
			dimensionMemberSearchAndUpdateShowView(text, -1);
		} else if ("imagedown".equals(key)) {
			if (StringUtils.isEmpty(getPageCache().get("search"))) {
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			TreeEntryGrid treeEntry = getControl(DimensionDisplayList.treeentryentity);
			Object selectPk = treeEntry.getView().getModel().getValue("memberid");
			int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(DimensionDisplayList.treeentryentity);
			String text = getPageCache().get("search");
			if (StringUtils.isNotEmpty(text)) {
				// Down first records the current member and row as the new starting point, so the
				// next match is looked for after it; a grid row must be selected here, since
				// selectPk is converted to text.
				getPageCache().put("lastsearch", selectPk.toString());
				getPageCache().put("lastselect", selectRow + "");
				dimensionMemberSearchAndUpdateShowView(text, 1);
			}
		}
	}
}

/**
 * Shows an OK/Cancel confirm with the dimension-design principle as detail text. The answer
 * arrives in confirmCallBack under the given id; the addnewdim_confirm_two branch there checks the
 * custom-dimension limit before opening the new-dimension form.
 */
private void addNewDimConfirm(String confirmCallBack) {
	String detailMsg = ResManager.loadKDString(
			"维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。",
			"DimensionDisplayList_11", "fi-bcm-formplugin", new Object[0]);
	this.getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
		"DimensionDisplayList_12", "fi-bcm-formplugin", new Object[0]), detailMsg, MessageBoxOptions.OKCancel,
		ConfirmTypes.Default, new ConfirmCallBackListener(confirmCallBack, this));
}


    /**
     * Dispatches toolbar items, with checks in a fixed order. First a model must be present. Then,
     * in the consolidation application, entity import, cut and paste need an organisation view.
     * Last, keys outside noControlButtons must pass the one-member selection rule. A few keys are
     * prepared before the switch, which then runs the action.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        // For these four keys checkCslSchemeOp requires, on the entity dimension in the
        // consolidation application, that the clicked scheme node exists and is an organisation
        // view (nodetype 1) rather than a category.
        if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste").contains(key)) {
            String entityNumber = this.getPageCache().get(memberformCacheKey);
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            if (!checkCslSchemeOp(entityNumber, cslSchemeId, null))
                return;
        }
        // checkSelectMember shows its own tip whenever it returns true, so this line only stops.
        List<Long> selectMembers = getSelectMembers();
        if (!noControlButtons.contains(key) && checkSelectMember(selectMembers))
            return;

        Boolean isLG = false;
        Boolean isFin = false;
        String dimensionNum = null;
        String errMsg = null;
        Map<String, Object> param = new HashMap<>();
        // syncmember is supported only for LG and FIN model types. Both flags are computed here
        // and checked in the switch. The dimension number comes from the focused dimension node,
        // and param carries the model's shownumber and that number to sysMainMember.
        if ("syncmember".equals(key)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
            isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
            isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
            TreeView tv = ((TreeView) (this.getControl("treeviewap")));
            String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionKeyID, "bcm_dimension");
            dimensionNum = dimension.getString("number");
            param.put("model", ((DynamicObject) getModel().getValue("model")).getString("shownumber"));
            param.put("dimension", dimensionNum);
        } else if ("dimensionmodifylog".equals(key)) {
            // Opens the dimension modification log list in a new tab, filtered to the current
            // model.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("bcm_dimensionmodifylog");
            parameter.setHasRight(true);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("model", "=", getModelId()));
            parameter.setListFilterParameter(listFilterParameter);
            getView().showForm(parameter);
        } else if ("setmapping".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("bcm_bdmapping");
            parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
        switch (key) {
            case "baritemaddsub":
            case "baritemaddlevel":
                addNew(key);
                break;
            case "baritemdel":
                //删除
                deleteMember();
                break;
            case "baritemaddscheme":
                addScheme();
                break;
            case "baritemrefresh":
                baritemrefresh();
                break;
            case "definedproperty":
                definedproperty();
                break;
            case "baritemsysimp":
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                systemImport();
                break;
            case "newenumtype":
                enumEvent();
                break;
            case "baritemcut":
            case "baritempaste":
                memberCutAndPaste(key);
                break;
            case "baritemdowm":
            case "baritemup":
                downAndUpMember(key);
                break;
            case "baritemaddshare":
                addShare();
                break;
            case "datapermission":
                showMemberPermView();
                break;
            case "barimportcc":
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                barimportcc();
                break;
            case "barsycn":
                sychDimMember();
                break;
            case "barexportcc":
                if (checkIsRate()) {
                    getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                barexportcc();
                break;
            case "barorgview":
                dimensionOrgView();
                break;
            case "baraccview":
                dimensionAccView();
                break;
            // Intercompany members sit in the bill list, so exactly one list row is required;
            // other dimensions use the selected grid member.
            case "barsycnbymember":
                DynamicObject dim = this.getSelectDimensionDynamicObject();
                String dimmun = null;
                if (dim != null)
                    dimmun = dim.getString("number");
                String cmkey = "barsycnbymember";
                DynamicObject memobject;
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
                    BillList billList = getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() != 1) {
                        getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    memobject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), "isleaf,name,number");
                } else {
                    DynamicObject member = getSelectMember();
                    try {
                        // With no member selected the id 0 is passed. Any runtime failure while
                        // loading is reported as member not found and stops the action.
                        memobject = BusinessDataServiceHelper.loadSingle(member != null ? member.getLong("id") : 0L, DimEntityNumEnum.getEntieyNumByNumber(dim != null ? dim.getString("number") : null), "isleaf,name,number");
                    } catch (RuntimeException r) {
                        String message = ResManager.loadKDString("未查询到成员信息，请选择具体成员。", "DimensionDisplayList_186", "fi-bcm-formplugin", new Object[0]);
                        getView().showErrorNotification(message);
                        return;
                    }
                }
                // A leaf member gets the callback id barsycnbymemberleaf, which confirmCallBack
                // turns into repairMemberAggFactor(true). Non-leaf or unloaded members keep
                // barsycnbymember, which gives isAll false.
                if (memobject != null) {
                    if (memobject.getBoolean("isleaf"))
                        cmkey = "barsycnbymemberleaf";
                    else
                        cmkey = "barsycnbymember";
                }
                String msg = String.format(ResManager.loadKDString("是否同步 %1$s 的动态计算?", "DimensionDisplayList_19", "fi-bcm-formplugin", new Object[0]),
                        (memobject != null ? memobject.getString("number") : null) + "|" + (memobject != null ? memobject.getString("name") : null));
                getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener(cmkey, this));
                break;
            case "syncmember":
                // Models other than LG or FIN stop here with a business exception shown to the
                // user.
                if (!isLG && !isFin) {
                    throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin", new Object[0]));
                }
                // A non-empty error text means a partial failure. The log records it and a popup
                // shows the text, cut to its first 10000 characters. Members are refreshed in both
                // cases.
                errMsg = sysMainMember(isFin, isLG, param);
                if (StringUtils.isNotEmpty(errMsg)) {
                    String log = ResManager.loadKDString("同步成员部分失败", "DimensionDisplayList_21", "fi-bcm-formplugin", new Object[0]);
                    OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log, getModelId());
                } else {
                    getView().showMessage(ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin", new Object[0]));
                    String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin", new Object[0]);
                    OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log, getModelId());
                }
                refreshMembers();
                if (StringUtils.isNotEmpty(errMsg)) {
                    if (errMsg.length() > 10000) {
                        errMsg = errMsg.substring(0, 10000);
                    }
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bcm_popup_windows");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("info", errMsg);
                    getView().showForm(parameter);
                }
                break;
            case "introducesynchro":
                introduceSynchro();
                this.baritemrefresh();
                break;
            case "lastImportView":
                showLastImportView();
                break;
            case "showconfig":
                openShowConfig();
                break;
            // Creates the consolidation difference member for the Process dimension, logs the
            // addition and reloads the members.
            case "adddifprocess":
                PreDimensionUtil.createDifProcess(getView(), getModelId());
                writeLog(OpItemEnum.ADD.getName(), ResManager.loadKDString("合并差额成员生成成功。", "DimensionDisplayList_213", "fi-bcm-formplugin", new Object[0]));
                this.refreshMembers();
                break;
            case "addadjust":
                this.addAdjustPeriod();
                break;
            default:
        }
    }


    private void showMemberlist() {
    }


    /**
     * Opens the last dynamic-computing result list in a new tab for the cached dimension, model
     * and member entity, then logs the lookup as a success.
     */
    private void showLastImportView() {
        IFormView parentView = getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", this.getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(getModelId()));
        parameter.setCustomParam("entityName", this.getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(), OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Runs the introduction sync for the selected dimension. It then clears the OLAP member cache
     * for the model and the dimension number cached under dimensionNum. With no dimension cached
     * nothing happens.
     */
    private void introduceSynchro() {
        DynamicObject dim = this.getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, getModelId());
            introductionContext.doIntroduction();
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            OlapServiceHelper.clearDimMemberCache(modelNumber, this.getPageCache().get("dimensionNum"));
            this.getView().showSuccessNotification(ResManager.loadKDString("同步更新完成。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Picks the remote sync method from the dimension number and model type. Entity uses
     * syncEntityMember, Currency uses addCurrencyMember, Account on FIN uses addAccountMember, and
     * Account or Custom1 on LG uses createAndUpdate; anything else throws. Example: Account on an
     * LG model fails the FIN test and reaches createAndUpdate. Returns the service's error text.
     */
    private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
        String dimensionNum = (String) param.get("dimension");
        String errMsg = null;
        if (dimensionNum.equals("Entity")) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[]{param});
        } else if (dimensionNum.equals("Currency")) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[]{param});
        } else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[]{param});
        } else if (isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)) {
            errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[]{param});
        } else {
            throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin", new Object[0]));
        }
        return errMsg;
    }

    /**
     * True only on the model's default rate organisation view. A selected dimension other than
     * Entity returns false at once. Otherwise the DefaultRateScheme id is compared with the
     * clicked scheme id, and a missing scheme or clicked node gives false.
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
        if (selectDimensionDynamicObject != null && !"Entity".equals(selectDimensionDynamicObject.getString("number")))
            return false;
        String cslSchemeId = this.getPageCache().get("csltreenodeclick");
        QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model","in",getModelId());
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
        if (dy != null && cslSchemeId != null)
            return dy.getString("id").equals(cslSchemeId);
        return false;
    }

    /**
     * Decides between the batch import form and a tip, from the cached member entity;
     * invokeOperation does the opening.
     */
    private void barimportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32",
                    "fi-bcm-formplugin", new Object[0]));
        } else if (importSupportedList.contains(entityName)) {
            invokeOperation();
        } else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
            invokeOperation();
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Export needs a focused dimension node, except for intercompany members, which come from the
     * bill list.
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        } else {
            TreeView treeView = this.getControl("treeviewap");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (!entityName.equals("bcm_icmembertree") && StringUtils.isEmpty(focusNodeId)) {
                // “请选择报表维度”
                getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35",
                        "fi-bcm-formplugin", new Object[0]), 3000);
            } else {
                // Only the user-defined entity keeps the node id, passed on as userDimId; for
                // every other entity it becomes null.
                if (!entityName.equals("bcm_userdefinedmembertree")) {
                    focusNodeId = null;
                }
                exportData(entityName, focusNodeId);
            }
        }
    }


    /**
     * 导出数据
     *
     * @param entityName 成员树实体标识
     * @param focusNodeId 当前选中节点ID
     */
    private void exportData(String entityName, String focusNodeId) {
        // Derives the import entity from the member tree: bcm_structofextend maps to
        // bcm_extmemberimp, and others swap "tree" for "imp", so bcm_accountmembertree becomes
        // bcm_accountmemberimp.
        String entityNameImp;
        if ("bcm_structofextend".equals(entityName)) {
            entityNameImp = "bcm_extmemberimp";
        } else {
            entityNameImp = entityName.replace("tree", "imp");
        }
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);

        List<Long> selectTreeNode = getSelectTreeNodeID(isINCOMBol);  //获取表格中选中的行
        int entryRowCount = getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId = getModelId();

        // 查询预制模板数据
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // Templates typed IMPT or with no type qualify.
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));

        // The entity dimension is pinned to one named template, chosen by whether the current
        // application is the report application.
        if ("bcm_entitymembertree".equals(entityName)) {
            String template = isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
            qb.add(new QFilter("number", "=", template));
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        // Without a template there is nothing to export from, so the user is asked to preset one.
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin"));
            return;
        }
        String schemeId = null;
        // The entity export needs a scheme. In the consolidation application it is the focused
        // view, with a tip and stop if none; in the report application it is the report default
        // scheme.
        if (entityName.equals("bcm_entitymembertree")) {
            if (this.isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
                if (Objects.isNull(schemeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin"));
                    return;
                }
            } else if (this.isRPT()) {
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
        }
        // Several templates let the user choose in a modal form. Exactly one exports at once, and
        // the returned URL is downloaded on the client.
        if (pkIds.size() > 1) {
            // 有多个预制导入模板 弹出选择模板界面
            FormShowParameter showParameter = new FormShowParameter();
            //导入选择页面
            showParameter.setFormId("bcm_selectexporttemplate");
            showParameter.setCustomParam("TemplateType", "IMPT");
            showParameter.setCustomParam("billFormId", entityNameImp);
            showParameter.setCustomParam("modelId", modelId);
            // 组织视图ID
            showParameter.setCustomParam("schemeId", schemeId);
            // 带有选择数据功能
            if (isINCOMBol) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            } else {
                // Selected ids are passed only for a partial selection, for example 3 of 10 loaded
                // rows. Selecting none or all 10 exports everything. Intercompany always passes
                // its list selection.
                if (size > 0 && size < entryRowCount) {
                    showParameter.setCustomParam("selectData", selectTreeNode);
                }
            }

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            try {
                FormView formView = (FormView) this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                Map<String, Object> outputParams = new HashMap<>();
                outputParams.put("modelId", modelId);
                outputParams.put("userDimId", focusNodeId);
                outputParams.put("schemeId", schemeId);
                if (isINCOMBol) {
                    outputParams.put("selectData", selectTreeNode);
                } else {
                    if (size > 0 && size < entryRowCount) {
                        outputParams.put("selectData", selectTreeNode);
                    }
                }
                ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);

                if (StringUtils.isNotEmpty(url)) {
                    getClientViewProxy().addAction("download", url);
                }
                // The export log is written only when the grid holds rows.
                DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                if (datas != null && !datas.isEmpty()) {
                    OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin"), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin"), this.getModelId());
                }
            } catch (IOException e) {
                // The IOException is wrapped in a business exception with an empty error code.
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
    }

    /**
     * 获取勾选树节点ID
     */
    private List<Long> getSelectTreeNodeID(boolean bol) {
        // Intercompany selections come from the bill list's primary keys; others come from the
        // grid's selected rows, each mapped to its id column. The result keeps selection order and
        // is empty when nothing is selected.
        List<Long> dynamicIds = new ArrayList<>(16);
        if (bol) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues) {
                dynamicIds.add(LongUtil.toLong(o));
            }
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            if (selectRows.length > 0) {
                for (int i : selectRows) {
                    // 选中行数据
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        }
        return dynamicIds;
    }

    /**
     * 判断当前节点是否为ICOEntity
     *
     * @return true:是   false:否
     */
    private boolean checkICOEntity() {

        // Reads the focus of a control keyed treeleft and returns true only when that id is the
        // ICOEntity member of bcm_icmembertree. No focus gives false.
        TreeView treeleft = this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if ("ICOEntity".equals(number)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新
     */
    private void baritemrefresh() {

        //将树的缓存清空
        DeleteSearchCache();
        // Search state is cleared first in every case. Without a cached member entity there is
        // nothing more to refresh.
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        //清空移动记录的数据
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        //启用删除按钮
        this.getView().setEnable(true, "baritemdel");
        //设置刷新标志
        ThreadCache.put("isRefresh", true);
        // Table mode for the three list-capable entities reloads the bill list and disables member
        // editing, as treeOnClick does. Every other case reloads the tree grid and keeps its
        // expansion through refreshMembers.
        if ("show_table".equals(this.getPageCache().get("pageItem")) && ("bcm_entitymembertree".equals(entityName)
                || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
            buildMemberList();
            //表格页面禁用成员操作按钮
            this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme",
                    "baritemmove", "baritemap", "baritemdel");
            this.getView().setVisible(false, "barsycnbymember");
        } else {
            this.getView().setVisible(true, "barsycnbymember");
            refreshMembers();
        }

    }

    private void definedproperty() {
        // Opens the custom-property editor for the cached dimension, with its name in the caption.
        // If the dimension row is not found nothing opens.
        String dimensionID = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            //设置页面为模态打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42",
                    "fi-bcm-formplugin"), dimensionName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 进入新增共享页面
     */
    private void addShare() {
        // Adding a shared member is refused on the default rate view, where rate management owns
        // the members.
        if (checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin"));
            return;
        }
        //模型ID
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        //维度ID
        String dimId = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        //维度对应的成员表标识
        String entityName = this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

        // Without a selected dimension the user is asked to pick a row.
        if (StringUtils.isNotEmpty(dimId)) {
            String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));

            // These dimensions cannot gain members by sharing.
            if ("Process".equals(dimNum)
                    || "Currency".equals(dimNum)
                    || "InternalCompany".equals(dimNum)
                    || "Scenario".equals(dimNum)
                    || "DataSort".equals(dimNum)
                    || "DataType".equals(dimNum)
                    || "Actual".equals(dimNum)
                    || "MyCompany".equals(dimNum)) {

                this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin"));
                return;
            }
            DeleteSearchCache();
            // 弹出成员共享列表
            FormShowParameter showParameter = new FormShowParameter();
            // For Entity the share list needs a scheme. In the consolidation application it is a
            // focused organisation view, and a category (nodetype 0) is refused; in the report
            // application it is the default scheme.
            if ("Entity".equals(dimNum)) {
                if (this.isCM()) {
                    String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if (Objects.isNull(focusNodeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin"));
                        return;
                    }
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                    // 节点类型为0表示组织视图分类
                    if (scheme.getInt("nodetype") == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能新增共享", "DimensionDisplayList_46", "fi-bcm-formplugin"));
                        return;
                    }
                    showParameter.setCustomParam("cslscheme", focusNodeId);
                } else if (this.isRPT()) {
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
                    showParameter.setCustomParam("cslscheme", schemeId);
                }
            }
            showParameter.setCustomParam("opType", "new");
            showParameter.setFormId("bcm_sharinglist");
            showParameter.setCustomParam("dimensionId", dimId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("memberentity", entityName);
            showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
            showParameter.setCustomParam("dimensionnumber", dimNum);
            //设置页面为模态打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the share list rebuilds the dimension tree through dimenRefreshKey.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
        }

    }

    /**
     * 上下移动成员
     *
     * @param key 按钮标识
     */
    private void downAndUpMember(String key) {
        // Refusals come first: intercompany members, no selection, adjustment periods, preset
        // members (checkMove) and virtual share rows. Then the member swaps dseq with its
        // neighbour and the members reload. The moved row is selected again, caches are
        // invalidated and the dimension change time is stamped.
        String dimensionNumber = this.getPageCache().get("dimensionnumber");
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            // 往来组织成员不支持上下移动
            this.getView().showTipNotification(ResManager.loadKDString("往来组织成员不支持上下移动。", "DimensionDisplayList_47", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject dot = getSelectMember();
        if (dot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNumber)) {
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNumber, dot.getString("number"));
            // Period nodes come from the cached period tree; a true isadjust property marks an
            // adjustment period.
            if (period.isPresent() && (Boolean) period.get().getProperty("isadjust")) {
                this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin"));
                return;
            }
        }
        String message = checkMove(dot.getString("id"));
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        //移动成员,首先清除缓存中的选中节点
        DeleteSearchCache();

        // The node type of the current grid row decides whether the move is allowed; a virtual
        // share node cannot be moved.
        DimNodeType nodeType = getCurrentRowNodeType();
        if (nodeType == DimNodeType.SHARE_V) {
            this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin"));
            return;
        }

        if ("baritemup".equals(key)) {
            moveUpMember(dot.getString("id"));
        } else if ("baritemdowm".equals(key)) {
            //下移
            moveDownMember(dot.getString("id"));
        }
        refreshMembers();
        //移动后，选中移动节点，便于连续上下移动
        DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
        // The moved row is found again by longnumber because reloading changes row indexes.
        // Selecting it lets the user press up or down repeatedly.
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getString("longnumber"));
        }
        int fo = ids.indexOf(dot.getString("longnumber"));
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        tEntry.selectRows(fo);

        //移动成员后，清除以模型编码开头的缓存
        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        // Drops every common-cache entry whose key starts with the model number. It also publishes
        // a message to clear members cached by number for this dimension.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
        // 清除根据编码缓存的维度成员
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNumber, dimensionNumber);

        // 更新维度变更时间
        Long cslschemeId = 0L;
        // The change time is keyed by scheme for Entity: DefaultScheme in the report application,
        // the clicked view in the consolidation application, and 0 for every other dimension.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
            if (this.isRPT()) {
                QFilter qf = new QFilter("number", "=", "DefaultScheme");
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                cslschemeId = dynamicObject.getLong("id");
            } else if (this.isCM()) {
                cslschemeId = Long.parseLong(this.getPageCache().get("csltreenodeclick"));
            }
        }
        DimMemberSortUtil.upadteDimChangeTime(this.getModelId(), cslschemeId, Long.parseLong(dimensionID), "changetime");
    }

    /**
     * Cut records a member subtree in the page cache; paste validates the target and asks for
     * confirmation. The move runs later in confirmCallBack (paste_comfirm) through pasteUpdate.
     * That step reads the cached cutmember, allcutmember, selectedpasteId and selectedpastelevel,
     * so both halves must run in this order on the same page.
     */
    private void memberCutAndPaste(String key) {
        List<Long> selectMembers = getSelectMembers();
        // Exactly one member must be selected. checkOrgSelect is also needed for the entity
        // dimension, because checkSelectMember lets its empty selection pass.
        if (checkSelectMember(selectMembers))   //选中多个或者是0个
            return;
        if (checkOrgSelect(selectMembers)) return;
        //选中成员
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String dimensionNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimensionID));
        Long selectMemberId = selectMembers.get(0);
        final String memberFormKey = this.getPageCache().get(memberformCacheKey);
        if ("baritemcut".equals(key)) {
            TreeView treeView = this.getControl("cslschemetree");
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId),"", memberFormKey, "",this.getPageCache().get("KEY_MODEL_ID"), schemeId);
            String message = action.checkCutOperation(selectMemberId, schemeId);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // getpks returns the member and all its descendants from the cached id/parent list; ls
            // holds them as longs.
            Set<String> lsStrSet = getpks(selectMembers.get(0));
            List<Long> ls = lsStrSet.stream().map(LongUtil::toLong).collect(Collectors.toList());
            //校验是否有共享关系
            String entityId = this.getPageCache().get(memberformCacheKey);
            IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(getModelId(), entityId, selectMemberId);
            long parentId = idNumberTreeNode.getParent().getId();
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            // A shared copy of the member's parent anywhere in the model blocks the cut and clears
            // any earlier cut state.
            boolean exists = QueryServiceHelper.exists(entityId, new QFilter[]{
                    new QFilter("model", "=", LongUtil.toLong(modelId)),
                    new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
                    new QFilter("copyfrom", "=", LongUtil.toLong(parentId))});
            if(exists){
                getPageCache().put("cutmember", null);
                this.getPageCache().put("allcutmember", null);
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin"));
                return;
            }
            this.getPageCache().put("cutmember", String.valueOf(selectMemberId));
            this.getPageCache().put("cutMemberParentId", String.valueOf(parentId));
            List<IDNumberTreeNode> data = MemberReader.getSomeNodeByDimNum(dimensionNum,
                    MemberReader.findModelNumberById((this.getModelId())),ls);
            List<String> memberNums =  new ArrayList<>(16);
            //是标签成员时，选中的成员可以容许出现数据
            final String[] selectMemberStorageType = {""};
            // selectMemberStorageType is a one-element array so the lambda can record the cut
            // member's storage type; memberNums collects the numbers of the whole subtree.
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> {
                    if(selectMemberId.equals(oneData.getId())){
                        selectMemberStorageType[0] = oneData.getStorageType().getOIndex();
                    }
                    memberNums.add(oneData.getNumber());
                });
            }
            // A subtree with OLAP data may only be cut when the cut member is a label. ishasdata
            // records yes or no for the paste checks.
            if (checkHasDataB4DelMemb(memberNums, dimensionNum)) {
                if(!StorageTypeEnum.LABEL.index.equals(selectMemberStorageType[0])){
                 this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin"));
                 return;
                }
                this.getPageCache().put("ishasdata", "yes");
            } else {
                this.getPageCache().put("ishasdata", "no");
            }
            // The ids are cached comma-separated without spaces, so [101, 102] becomes "101,102".
            String str = ls.toString();
            this.getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));
            //成员日志 剪切操作 异步保存
            BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.saveSingleMemberOperateLog(memberFormKey, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT));
        } else if ("baritempaste".equals(key)) {
            // checkAddEnable runs as for add-sub, since a paste makes the cut member a child of
            // the target.
            DynamicObject mem = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(selectMemberId),this.getPageCache().get(memberformCacheKey));
            DimemberBaseAction action = new DimemberBaseAction("","",this.getPageCache().get(memberformCacheKey),"",  this.getPageCache().get("KEY_MODEL_ID"));
            String message = action.checkAddEnable(mem.getString("number"), this.getPageCache().get("KEY_MODEL_ID"),
                    mem.getString("dimension.number"), this.getPageCache().get(memberformCacheKey),"baritemaddsub", mem.getString("issysmember"),true);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            if (StringUtils.isEmpty( this.getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin"));
                return;
            }
            message = action.checkPasteOperation(selectMemberId, this.getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            //有数据的和多级的选中的成员不支持粘贴到其下级
            QFilter qcf = new QFilter("id", "=", selectMemberId);
            DynamicObject data = QueryServiceHelper.queryOne(getPageCache().get(memberformCacheKey), "number,name,isleaf,storagetype,level", new QFilter[]{qcf});
            // If the cut subtree has data, the target must be a label member or sit at level 2,
            // and must have no data itself. If the subtree has none, only a leaf target with data
            // is refused.
            List<String> selectNums =  new ArrayList<>(10);
            if(data != null) {
                selectNums.add(data.getString("number"));
            }
            //不是标签成员或者二级成员时，不容许出现数据
            if("yes".equals(getPageCache().get("ishasdata"))){
                if ((data != null && data.get(0) != null && !StorageTypeEnum.LABEL.index.equals(data.getString("storagetype")) && !"2".equals(data.getString("level")))
                        || checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的对象非标签成员和根成员，或已存在数据，无法粘贴。", "DimensionDisplayList_190", "fi-bcm-formplugin"));
                    return;
                }
            } else if("no".equals(getPageCache().get("ishasdata"))) {
                if((data != null && data.getBoolean("isleaf") && checkHasDataB4DelMemb(selectNums, dimensionNum))) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。", "DimensionDisplayList_51", "fi-bcm-formplugin"));
                    return;
                }
            }
            QFilter qf = new QFilter("id", "=", selectMemberId);
            DynamicObject dyTree = QueryServiceHelper.queryOne(this.getPageCache().get(memberformCacheKey),
                    "level,storagetype", qf.toArray());
            //记录下要粘贴的id
            this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            // The target's level is cached; pasteUpdate gives the cut root that level plus one.
            this.getPageCache().put("selectedpastelevel", String.valueOf(dyTree.getInt("level")));
            String cutid = this.getPageCache().get("cutmember");
            DynamicObject cutMem = BusinessDataServiceHelper.loadSingle(cutid, this.getPageCache().get(memberformCacheKey), "aggoprt");
            // checkCanPaste weighs the target's storage type against the cut member's aggregation
            // operator.
            if(!DynamicOlapHelper.checkCanPaste(dyTree.getString("storagetype") , cutMem)){
                this.getView().showTipNotification(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "DimensionDisplayList_52", "fi-bcm-formplugin"));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？", "DimensionDisplayList_53", "fi-bcm-formplugin")
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * Returns true, after a tip, only for the entity dimension with nothing selected. It is used
     * where checkSelectMember's exemption for that case must not apply.
     */
    private boolean checkOrgSelect(List<Long> selectMembers) {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if(dim!=null){
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            if("bcm_entitymembertree".equals(entityName)&&selectMembers.size()==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true (stop) after a tip when nothing is selected on a non-entity dimension, or when
     * more than one member is selected. An empty selection on the entity dimension, or with no
     * dimension cached, returns false.
     */
    private boolean checkSelectMember(List<Long> selectMembers) {
        if (selectMembers.size() == 0) {
            DynamicObject dim = getSelectDimensionDynamicObject();
            if(dim!=null){
                String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
                if("bcm_entitymembertree".equals(entityName)) {
                    return false;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
                return true;
            }
        }else if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    private void enumEvent() {
        //如果是维度，则将流程拆分为：维度：需要校验的部分确定是可以编辑枚举的维度，不可以的给出对应提示；是可以编辑的，则继续走原来的逻辑
        //自定义维度：不做校验
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        //获取存放在cache 中的体系ID
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        //根据维度ID在维度库中查询对应的记录
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        // Two queries on the same filter: one reads issysdimension, the other name and number;
        // both are expected to return exactly the one dimension row.
        DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_dimension", "issysdimension", filters);
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension", selectFields, filters);

        if(dcs2!=null&&dcs2.size()==1){
            Boolean temp = (Boolean) dcs1.get(0).get("issysdimension");
            //<判断是不是科目、情景、变动类型>
            String dimensionName = dcs2.get(0).getString("name");
            String dimensionNumber = dcs2.get(0).getString("number");
            // System dimensions other than Account, Scenario and ChangeType cannot use enums. The
            // tip names the allowed ones from doc: three names when the model has a change-type
            // dimension, two otherwise. Non-system dimensions go straight to the enum editor.
            if(!DimTypesEnum.ACCOUNT.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.SCENARIO.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber)
                    &&temp) {
                Set<String> dimNums = new HashSet<>();
                dimNums.add(DimTypesEnum.ACCOUNT.getNumber());
                dimNums.add(DimTypesEnum.SCENARIO.getNumber());
                dimNums.add(DimTypesEnum.CHANGETYPE.getNumber());
                QFilter qf = new QFilter("number", "in", dimNums);
                QFilter qf1 = new QFilter("model", "=", LongUtil.toLong(modelid));
                QFilter[] qfs = {qf, qf1};
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "name", qfs);
                if(doc==null ||doc.size()==0){
                    return;
                }
                StringBuilder sb = new StringBuilder();
                if (isExistChangeTypeDimension(LongUtil.toLong(modelid))){
                    sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin")).append(doc.get(0).getString("name")).append('、').append(doc.get(1).getString("name")).append('、').append(doc.get(2).getString("name")).append('、').append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin")).append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin"));
                }else{
                    sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin")).append(doc.get(0).getString("name")).append('、').append(doc.get(1).getString("name")).append('、').append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin")).append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin"));
                }
                this.getView().showTipNotification(sb.toString());
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_enumedit");
            showParameter.setCustomParam("dimensionName",dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin"),dimensionName));
            this.getView().showForm(showParameter);
        }
    }

    private void systemImport() {
        // Opens the system-import form that fits the selected dimension, passing its name, member
        // model, dimension id and model id. Closing the form reloads members through
        // dimenMemRefreshKey.
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        QFilter fdimennum;
        // The refusal tip lists this model's eligible dimensions, ordered by dseq: Account and
        // Currency in the report application, plus Entity and Scenario elsewhere.
        if(ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())){
            fdimennum = new QFilter("number", "in", numberWithoutOrg);
        } else {
            fdimennum = new QFilter("number", "in", number);
        }
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter[] numfilters = {fmodel,fdimennum};
        DynamicObjectCollection dcsCheck = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, numfilters,"dseq");
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = dcs.get(0).getString("name");
            String dimensionNumber = dcs.get(0).getString("number");
            Boolean issysdimension = dcs.get(0).getBoolean("issysdimension");
            StringBuffer checkNames = new StringBuffer();
            // System dimensions outside Account, DataType, Entity, Currency, InternalCompany and
            // Scenario are refused. Non-system dimensions are always allowed.
            if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber)
                    && !PresetConstant.ENTITY_DIM.equals(dimensionNumber) && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) &&
                    !PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
                for (DynamicObject dim : dcsCheck) {
                    if (checkNames.length() > 0) {
                        checkNames.append('、');
                    }
                    checkNames.append(dim.getString("name"));
                }
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有%s、外部组织以及自定义维度可以通过系统导入创建成员。","DimensionDisplayList_184","fi-bcm-formplugin",new Object[0]),checkNames));
                return;
            }
            // For InternalCompany the ICOEntity node must have focus.
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()) {
                this.getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。","DimensionDisplayList_183","fi-bcm-formplugin",new Object[0]));
                return;
            }
            String membermodel = dcs.get(0).getString("membermodel");
            FormShowParameter showParameter = new FormShowParameter();
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            } else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_org");
                // In the consolidation application only a legal organisation view may import; it
                // is taken from the focused node, or the last clicked one. A category (nodetype 0)
                // or a non-legal view is refused. The report application uses its default scheme.
                if (isCM()) {
                    String focusNodeId = ((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if (Objects.isNull(focusNodeId)) {
                        focusNodeId = this.getPageCache().get("csltreenodeclick");
                    }
                    if(Objects.isNull(focusNodeId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                    if(scheme.getInt("nodetype") ==0){
                        this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    //非法定视图不允许直接导入
                    if( !scheme.getBoolean("islegalorgview")){
                        this.getView().showTipNotification(ResManager.loadKDString("非法定视图不能导入组织", "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // 获取选中的节点的ID
                    showParameter.setCustomParam("schemeid", focusNodeId);
                }else if(isRPT()){
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                    showParameter.setCustomParam("schemeid", schemeId);
                }
            } else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
                // Currency opens the F7 list of the bdcurrency field instead of a form.
                // beforeF7Select limits that list, and closedCallBack (bdcurrency) creates the
                // chosen currencies.
                BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                return;
            } else if(PresetConstant.SCENE_DIM.equals(dimensionNumber)){
                showParameter.setFormId("bcm_import_scenario");
            }
            // Later assignments win: a non-system dimension replaces any form id set above, and
            // DataType and InternalCompany replace it again below.
            if (!issysdimension) {
                showParameter.setFormId("bcm_import_userdefinedmem");
            }
            DeleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            showParameter.setCaption(String.format(ResManager.loadKDString("系统导入-%s","DimensionDisplayList_59","fi-bcm-formplugin",new Object[0]),dimensionName));
            if("DataType".equals(dimensionNumber)){
                showParameter.setFormId("bgmd_datatype_import");
                showParameter.setCaption( ResManager.loadKDString("系统导入-数据类型","DimensionDisplayList_60","fi-bcm-formplugin",new Object[0]));
            }
            
           if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
               showParameter.setFormId("bcm_import_ico_entity");
               showParameter.setCaption( ResManager.loadKDString("系统导入-外部往来组织","DimensionDisplayList_187","fi-bcm-formplugin",new Object[0]));
           }
            
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Runs the checks for deleting the selected members and opens the delete confirmation. The
     * deletion itself happens in closedCallBack under delete_close or delete_close_share, using
     * the ids cached here.
     */
    protected void deleteMember() {
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        if(selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。","DimensionDisplayList_30","fi-bcm-formplugin",new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // OLAP data checks run unless the model sets isSkipOlapCheck.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        // Basic checks fail fast with a message before any subtree expansion.
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        // getALLNodeIds widens the selection to all descendants, their shared copies and those
        // copies' descendants.
        Set<String> list = getALLNodeIds(modelId, dimNum, entityName, selectMembers);
        String selectField =  "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityName))
            selectField += ",isinnerorg,parent.storagetype";

        //  根据 id 查询标准成员，避免根据number删除多个都查询出
        List<Long> memberIds = LongUtil.toLongList(list);
        // Querying by id keeps members with the same number elsewhere in the tree from being
        // picked up.
        DynamicObjectCollection dys = QueryServiceHelper.query(this.getPageCache().get(memberformCacheKey), selectField, new QFilter[]{
                new QFilter("id", "in", memberIds)});
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());
        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy :dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // For entity members whose parent is not shared, the derived parent-child number built
            // from the long number is gathered for the reference checks.
            if("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))){
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            if(!StorageTypeEnum.isShare(storageType)){
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName) && dy.getBoolean("isinnerorg")){
                internalCompanyMembers.add(number);
            }
        }

        // Clears report data of earlier checks, so the reference report holds only this run's
        // results.
        clearQuotePageCache();
        // The original selection is kept for the share-delete path, which expands it again from
        // this cache.
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if(StringUtils.isNotEmpty(errMsg)){
            // The reference check decides how to report. SHOW_FORM opens an operation tip whose
            // close (dimension_quote_report) can open the full reference report. SHOW_MESSAGE
            // shows a message box; anything else is a tip.
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin"));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
                this.getView().showForm(parameter);
                return;
            } else if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())){
                this.getView().showMessage(ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206", "fi-bcm-formplugin"), errMsg, MessageTypes.Default);
            } else{
                this.getView().showTipNotification(errMsg);
            }
            return;
        }
        getPageCache().put("allMembers",SerializationUtils.toJsonString(list));
        // The current row's node type picks the path. A shared entity row deletes only shared
        // copies, a virtual share row is refused, and any other row deletes the members with their
        // subtrees.
        DimNodeType nodeType = getCurrentRowNodeType();
        if(nodeType == DimNodeType.SHARE_E){
            String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin",new Object[0]);
            openDimDelTip(tipShowDys, title,"delete_close_share");
        } else if (nodeType == DimNodeType.SHARE_V){
            this.getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin", new Object[0]));
        } else {
            String title = ResManager.loadKDString("将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                    "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title,"delete_close");
        }
    }

    /**
     * The listed rows are serialized into the form. closedCallBack acts on actionId only when the
     * form returns MessageBoxResult.Yes.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Passes (returns true) for anything but the entity dimension in the consolidation
     * application. There it requires a clicked scheme id, an existing scheme row and nodetype 1,
     * an organisation view. Then the optional consumer runs; a business exception it throws
     * becomes a tip and false.
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        if (isCM() && "bcm_entitymembertree".equals(entityNumber)) {
            // 判断选择的是不是组织视图
            if (cslSchemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin",
                        new Object[0]));
                return false;
            }

            QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());

            if (cslScheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76",
                        "fi-bcm-formplugin", new Object[0]));
                return false;
            }

            if (cslScheme.getInt("nodetype") != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin",
                        new Object[0]));
                return false;
            }

            if (cslSchemeConsumer != null) {
                try {
                    cslSchemeConsumer.accept(cslScheme);
                }catch (KDBizException e){
                    this.getView().showTipNotification(e.getMessage());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Opens the member form for add-sub (child) or add-level (sibling) after a chain of checks; it
     * is refused on the default rate view.
     */
    private void addNew(String key) {
        if(checkIsRate()){
            getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin"
                    , new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            selectMemberId = selectMembers.get(0).toString();
        }

        String entityNumber = getPageCache().get(DimensionDisplayList.memberformCacheKey);
        String cslSchemeId = getPageCache().get("csltreenodeclick");

        // exchangeTemp is a two-slot array so the scheme callback can replace the member id and
        // action. On an empty entity grid the root member Entity becomes the parent and the action
        // becomes add-sub.
        String[] exchangeTemp = new String[]{ selectMemberId, key };
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) return;
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];

        if (StringUtils.isEmpty(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);

        if (key.equals("baritemaddsub")) {
            // Throws when another entity member names the selected member as its holding
            // organisation.
            checkCtrlOrgNumber(dimensionID,selectMemberId);
        }
        // AccountMemberUtil decides whether the member accepts children (add-sub) or siblings
        // (add-level).
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
            String message = "baritemaddsub".equals(key) ?
                ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin",
                    new Object[0]) :
                ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin",
                    new Object[0]);
            getView().showTipNotification(message);
            return;
        }

        String selectFields = "name,number,memberform,membermodel,model.id";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{ fdimenId };

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
            selectFields, filters, "");

        if (dcs != null && dcs.size() == 1) {
            String dimensionNumber = dcs.get(0).getString("number");
            String dimensionName = dcs.get(0).getString("name");
            String entityId = dcs.get(0).getString("membermodel");
            String modelId = dcs.get(0).getString("model.id");

            DeleteSearchCache();

            TreeEntryGrid treeEntry = getControl("treeentryentity");
            // The last selected row counts. With nothing selected it is row 0, the root, so
            // add-level there is refused for Entity.
            int selectIndex = 0;
            int[] selectIndexs = treeEntry.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                selectIndex = selectIndexs[selectIndexs.length - 1];
            }

            if ("Entity".equals(dimensionNumber) && selectIndex == 0
                && "baritemaddlevel".equals(key)) {
                getView().showTipNotification(ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员！",
                    "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // A leaf that already has OLAP data cannot get a child.
            if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
                List<String> memberNums = new ArrayList<>(10);
                QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
                DynamicObjectCollection data = QueryServiceHelper.query(entityNumber,
                    "isleaf,number,name,storagetype", new QFilter[] { qcf });
                if (data != null && !data.isEmpty()) {
                    data.forEach(oneData -> memberNums.add(oneData.getString("number")));
                    if (data.get(0).getBoolean("isleaf")) {
                        if (checkHasDataB4DelMemb(memberNums, dimensionNumber)) {
                            getView().showTipNotification(
                                ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。",
                                    "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            // The dimension-specific action runs its own open check on the selected member before
            // the form opens.
            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            action.setAppId(getView().getFormShowParameter().getAppId());

            String message = action.checkOpen(selectMemberId);

            if (!StringUtils.isEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setCustomParam("id", selectMemberId);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);

            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("pageid", getView().getPageId());

            // The entity form gets a scheme id: the report default in the report application, or
            // the clicked scheme in the consolidation application.
            if ((isCM() || isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
                if (isRPT()) {
                    cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
                }
                showParameter.setCustomParam("cslscheme", cslSchemeId);
            }

            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84",
                "fi-bcm-formplugin", new Object[0]), dimensionName));
            selectFields = "level,number,issysmember,isleaf";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
            filters = new QFilter[] { fdimenId };
            dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                DimemberBaseAction daction = new DimemberBaseAction("", "",
                    getPageCache().get(DimensionDisplayList.memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
                message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber, entityId,
                    key, dcs.get(0).getString("issysmember"), false);
                // For AuditTrail in the consolidation application the checkAddEnable result is
                // overridden. Only add-sub under a preset leaf is refused; everything else passes.
                if ("AuditTrail".equals(dimensionNumber) && isCM()) {
                    if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf") && dcs.get(0)
                        .getBoolean("issysmember")) {
                        message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。",
                            "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);
                    } else {
                        message = "";
                    }
                }
                if (!StringUtils.isEmpty(message)) {
                    getView().showTipNotification(message);
                    return;
                }
                // Sets the new member's level. Add-sub uses level + 1 and add-level the same
                // level, so a selected level-3 member gives 4 or 3.
                int level = dcs.get(0).getInt("level");
                if ("baritemaddsub".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level + 1));
                } else if ("baritemaddlevel".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level));
                }
            }

            showParameter.setCustomParam("opType", "new");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");

            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    private void addAdjustPeriod() {

        // Opens the period form as add-level beside the selected month, so the adjustment period
        // takes that period's level. More than one selection is refused, and a non-monthly period
        // gets a tip.
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。",
                "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper
                .queryOne("bcm_periodmembertree", "number,level", new QFilter[] {
                    new QFilter("id", "=", selectMembers.get(0))
        });
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。",
                    "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString());
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName", "baritemaddlevel");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin",
                new Object[0]),MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID))));
        showParameter.setCustomParam("opType", "new");
        showParameter.setCustomParam("level",period.getString("level"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");

        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Returns true when adding must stop. It wraps checkCslSchemeOp with the empty-grid rule
     * described in addNew.
     */
    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
        return !checkCslSchemeOp(entityNumber, cslSchemeId, (cslScheme) -> {
            DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
            if (dyc == null || dyc.size() == 0) {
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", getModelId());
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[] { filter });
                if (root != null) {
                    // without any rows, add a child under the entity root member instead
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }

    /**
     * Removes reference-report data cached by an earlier delete check.
     */
    private void clearQuotePageCache() {
        getPageCache().remove("reportTemplate");
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }

    /**
     * Opens member permission assignment for the cached dimension. Entity members also get a
     * scheme: the focused view in the consolidation application if any, or the report default.
     */
    protected void showMemberPermView() {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_memberperm_view");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("dimensionId", getPageCache().get(DimensionDisplayList.dimensionCacheKey));

        String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = getControl("cslschemetree");
                String schemeId = treeView.getTreeState().getFocusNodeId();
                if (!Objects.isNull(schemeId)) { param.setCustomParam("cslscheme", schemeId); }
            }else if(isRPT()){
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        getView().showForm(param);
    }

    //刷新（成员）
    private void refreshMembers() {
        // Reloads the grid while keeping the user's view. It records the memberids of expanded
        // rows and re-clicks the dimension node, rebuilding the grid with keepTree true so the
        // collapse state and expendIds survive. It then re-expands those members level by level,
        // reselects the previous row index and resets button states.
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        int selectedRow = getModel().getEntryCurrentRowIndex("treeentryentity");
        getPageCache().put("keepTree", "true");
        List<String> expandIds = (List) tEntry.getExpandNodes();
        List<String> expandMembers = new ArrayList(10);

        DynamicObjectCollection entityObj = getModel().getEntryEntity("treeentryentity");
        for (DynamicObject obj : entityObj) {
            String id = obj.getString("id");
            if (expandIds != null && expandIds.contains(id)) { expandMembers.add(obj.getString("memberid")); }
        }

        TreeView tree = getView().getControl("treeviewap");
        String nodeID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        tree.treeNodeClick("root", nodeID);

        List<Integer> expandRows = new ArrayList<>(10);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // Each pass loads the children of one remembered member, which can bring deeper remembered
        // members into the grid. Example: A expanded, with its child B also expanded. Pass one
        // finds A and loads its children, pass two finds B, pass three finds nothing and stops.
        while (expandMembers.size() > 0) {
            List<Integer> rows = new ArrayList(10);
            entityObj = getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < entityObj.size(); i++) {
                if (expandMembers.contains(entityObj.get(i).getString("memberid"))) {
                    rows.add(Integer.valueOf(i));
                    expandMembers.remove(entityObj.get(i).getString("memberid"));
                    break;
                }
            }

            if (rows.size() == 0) { break; }

            for (Integer rid : rows) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("rowkey", rid);
                map.put("id", entityObj.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                expandRows.add(rid);
            }
        }

        if (expandRows.size() > 0) {
            int[] expandArray = new int[expandRows.size()];
            for (int i = 0; i < expandRows.size(); i++) {
                expandArray[i] = expandRows.get(i);
            }
            // Collapse everything, then expand only the restored rows.
            treeEntry.setCollapse(true);
            treeEntry.expandOne(expandArray);
        }
        treeEntry.selectRows(selectedRow, true);

        getPageCache().put("keepTree", "false");
        refreshButtonOnCurrentRow();
    }

    //获取选中的成员
    private DynamicObject getSelectMember() {
        // Returns the last selected grid row, or row 0 when nothing is selected, so with no
        // selection the first member comes back. Returns null for an empty grid or an index past
        // its end.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int selectIndex = 0;
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length > 0) {
            selectIndex = selectIndexs[selectIndexs.length - 1];
        }

        if (selectIndex < 0) { return null; }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        if (null != dyc && !dyc.isEmpty()) {
            if (dyc.size() > selectIndex) {
                DynamicObject selectDynamicObject = dyc.get(selectIndex);
                return selectDynamicObject;
            }
        }
        return null;
    }

    //获取选中的成员id集合
    private List<Long> getSelectMembers() {
        // Returns the selected member ids. Intercompany uses bill-list primary keys; the grid maps
        // selected rows to their id column, skipping indexes with no row. The list is empty when
        // nothing is selected or the grid holds no loaded data.
        IDataModel model = getModel();
        if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) { return new ArrayList<>(10); }
            return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        }

        TreeEntryGrid control = getControl("treeentryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0){
            return new ArrayList<>(10);
        }
        List<Long> result = Arrays.stream(selectRows).filter(f -> null != model.getEntryRowEntity("treeentryentity", f))
            .mapToLong(index -> model.getEntryRowEntity("treeentryentity", index).getLong("id")).boxed().collect(Collectors.toList());
        return result;
    }// 当前成员实体名的缓存键

    /**
     * Tells searchDimension what to focus after a rebuild. A, B and D use the cached focusNodeId
     * or else the first dimension; C uses the last dimension; E refocuses the cached dimension
     * without clicking it. getTimer gives B on first load and A afterwards.
     */
    public enum EnumTime {
        A, B, C, D, E
    }

    /**
     * Removes members with the given numbers from the dimension named by dimNum: their tree rows
     * and their base rows in memberEntityNameForDel. Rows from models with reporttype 9, or under
     * ICOEntity, are not dropped from OLAP; if none are left to drop, the method returns before
     * deleting anything.
     */
    private void deleteAdditionalMember(String dimNum,String memberEntityNameForDel, Set<String> members) {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimemEntityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<String> ids = new HashSet(16);
        Set<Long> mId = new HashSet(16);
        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        qf.add("number", "in", members);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(dimemEntityName,
            "id, number, member.id,model.reporttype, aggoprt, parent.number", qf.toArray());
        Set<String> exitsNumber = Sets.newHashSet();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            ids.add(dynamicObject.getString("id"));
            mId.add(dynamicObject.getLong("member.id"));
            if (!dynamicObject.getString("model.reporttype").equals("9")&&!"ICOEntity".equals(dynamicObject.getString("parent.number"))) {
                exitsNumber.add(dynamicObject.getString("number"));
            }
        }
        if(exitsNumber.isEmpty()){
            return;
        }
        OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(dimemEntityName), ids.toArray());
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(memberEntityNameForDel), mId.toArray());
    }


    /**
     * Deletes this model's task-status rows whose entity is one of the given ids.
     */
    private void deleteTaskStatus(Set<String> orgids) {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
        DeleteServiceHelper.delete("bcm_taskstatus", new QFilter[]{qf4Model, qf4Org});
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_dimension";
    }

    /**
     * Handles answers from confirm dialogs by callback id. Each branch reads page-cache values its
     * caller left behind: member entity, dimension, model, dimensionNum and selections.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Shared-node delete: expands the selected members into their shared copies with their
        // subtrees, and deletes them in one transaction.
        if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            String entityName = getPageCache().get(memberformCacheKey);// 当前管理的成员实体的名字
            String dimId = getPageCache().get(dimensionCacheKey);
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimNum = getPageCache().get("dimensionNum");
            Set<String> deleteTreeMember = new HashSet(16);
            // 获取所有树信息<树号，  树数据map信息>
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimId, getPageCache().get("KEY_MODEL_ID"));
            // 需要删除的成员,包含 自己和所有的下级（父子）
            Set<String> setchild = new HashSet(16);
            // currentSelectMember was written by deleteMember; the ids are walked through the
            // copy-aware tree to collect affected shared nodes.
            List<Long> list = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"), List.class);
            list.forEach(li -> {
                // 根据成员ID，查询是否有子孙节点
                setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(li.toString(), treesMap, new HashSet()));
            });
            Set<Long> setParent = new HashSet(16);
            // The transaction name includes the callback id. Any failure marks rollback and is
            // rethrown as a business exception for the platform to show.
            try (TXHandle tx = TX.required("bcm_" + mbce.getCallBackId())) {
                try {
                    /**
                     * 删除前收集聚合注册信息，删除后统一移除
                     */
                    Multimap<String, Pair<String, Integer>> aggfactors = ArrayListMultimap.create();
                    List<String> opDescriptions = new ArrayList<>(10);
                    for (String s : setchild) {

                        // 收集节点及其全部下级
                        deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet()));
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(s, entityName,
                            "id,number,name,parent.id,parent.number,aggoprt");
                        opDescriptions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
                            dynamicObject.getString("number"), dynamicObject.getString("name")));
                        setParent.add(dynamicObject.getLong("parent.id"));
                        String parentNumber = dynamicObject.getString("parent.number");
                        String storageType = dynamicObject.getString("parent.storagetype");
                        if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                            OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
                                OlapPresetHelper.getDeriveNum(dynamicObject, parentNumber));
                        }
                        int aggOprt = dynamicObject.getInt("aggoprt");
                        // Aggregation registrations are collected per parent number during the
                        // loop and dropped together after the rows are deleted.
                        aggfactors.put(parentNumber, Pair.onePair(dynamicObject.getString("number"), aggOprt));
                    }
                    // 写操作日志
                    if (opDescriptions.size() > 0) {
                        opDescriptions = opDescriptions.stream()
                            .map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                            .collect(Collectors.toList());
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]),
                            opDescriptions,
                            getModelId());
                    }

                    // Account part structures and change logs are written before the tree rows go,
                    // while the ids still resolve.
                    deleteAccountpart(deleteTreeMember.toArray());
                    addDimensionChangeLog(deleteTreeMember);
                    DeleteServiceHelper.delete(
                        BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(),
                        deleteTreeMember.toArray());
                    // 更新父节点是否叶节点属性
                    for (Long pid : setParent) {
                        // Parents that lost their last child become leaves.
                        updateParentIsLeafByParent(getModelId(), pid, entityName);
                    }
                    //删除聚合注册
                    OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, aggfactors);
                } catch (Throwable e) {
                    tx.markRollback();
                    // 转成BOS平台业务异常，供平台异常处理框架使用
                    throw new KDBizException(e.getMessage());
                }
            }
            // After the transaction the dimension tree is rebuilt with EnumTime.E, keeping the
            // focus, and the members reload.
            DeleteSearchCache();
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            searchDimension(EnumTime.E, null);
            refreshMembers();
        } else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // paste_comfirm runs the move, clears the cut state and reloads. It also resyncs
            // shared structures, updates the old parent's shared copies, stamps the change time
            // and writes logs asynchronously.
            String cutMemberParentId = this.getPageCache().get("cutMemberParentId");
            // 清空剪切缓存前取出被剪切成员，供后续写日志使用
            String cutMemberId = this.getPageCache().get("cutmember");
            pasteUpdate();
            this.getPageCache().put("cutmember", null);
            this.getPageCache().put("cutMemberParentId", null);
            this.getPageCache().put("allcutmember", null);
            DeleteSearchCache();
            refreshMembers();
            String nodeID = getPageCache().get(dimensionCacheKey);
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.treeNodeClick("root", nodeID);
            String entityId = getPageCache().get(memberformCacheKey);
            long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
            long dimensionId = Long.parseLong(getPageCache().get(dimensionCacheKey));
            // Shared-node structures of the whole dimension are resynchronised after the move.
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionId);
            updateShareIsLeaf(modelId, entityId, LongUtil.toLong(cutMemberParentId));
            Long cslschemeId = 0L;
            if ("bcm_entitymembertree".equals(entityId)) {
                if (isRPT()) {
                    QFilter qf = new QFilter("number", "=", "DefaultScheme");//默认合并方案
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                    cslschemeId = dynamicObject.getLong("id");
                } else if (isCM()) {
                    cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                }
            }
            DimMemberSortUtil.upadteDimChangeTime(modelId,cslschemeId, dimensionId, "changetime");
            // The async task reads selectedpasteId from the page cache when it runs; cutMemberId
            // was captured before cutmember was cleared.
            BatchProcessHelper.handleAsync(()->{
                String selectedPasteId =getPageCache().get("selectedpasteId");
                String memberFormKey = getPageCache().get(memberformCacheKey);
                SaveDimMemberHelper.savePasteMemberOperateLog(memberFormKey, Long.parseLong(cutMemberId), Long.parseLong(selectedPasteId), getUserId());
                writePasteOpLog(Long.parseLong(cutMemberId),Long.parseLong(selectedPasteId),memberFormKey);
            });
        } else if ("barsycnbymember".equals(callBackId)) {
            // Yes synchronizes the chosen members with isAll false; Cancel or any other answer
            // does nothing.
            if (MessageBoxResult.Cancel.equals(mbce.getResult())) {
                return;
            }
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(false);
            }
        } else if ("barsycnbymemberleaf".equals(callBackId)) {
            // Same as above for a leaf member, with isAll true.
            if (MessageBoxResult.Cancel.equals(mbce.getResult())) {
                return;
            }
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(true);
            }
        } else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // isViable checks the custom-dimension limit; the tip says a model holds at most 6.
            if(DimensionUtil.isViable(getPageCache().get("KEY_MODEL_ID"))){
                //新增
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setFormId("bcm_dimension");
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCaption(ResManager.loadKDString("自定义维度-新增", "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("同体系内的自定义维度数不能大于6个。", "DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取维度名字
     */
    private String getDimensionName() {
        // Name of the cached dimension, or an empty string when not exactly one row matches;
        // writePasteOpLog then skips logging.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("name");
        }
        return StringUtils.getEmpty();
    }

    /**
     * 粘贴成员写操作记录
     */
    protected void writePasteOpLog(Long sourMemberId, Long targetMemberId,String entityId) {
        // Loads the source and target members and logs "source pasted under target" with a success
        // status; it is skipped when the dimension name is empty.
        String dimensionName = getDimensionName();
        if (StringUtils.isNotEmpty(dimensionName)) {
            DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(sourMemberId,entityId);
            DynamicObject targetDataEntity = BusinessDataServiceHelper.loadSingle(targetMemberId,entityId);
            String opName = String.format("%s",OpItemEnum.PASTE.getName());
            String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s到%4$s %5$s下级,%6$s%7$s","DimensionDisplayList_189", "fi-bcm-formplugin", new Object[0]),
                sourceDataEntity.getString("number"), sourceDataEntity.getString("name"),
                OpItemEnum.PASTE.getName(),
                targetDataEntity.getString("number"), targetDataEntity.getString("name"),OpItemEnum.PASTE.getName(),
                ResultStatusEnum.SUCCESS.getName());
            writeLog(opName, logs);
        }
    }

    private void repairMemberAggFactor(boolean isAll) {
        // Synchronizes dynamic computing for the chosen members: every selected bill-list row for
        // intercompany, otherwise the selected grid member. The loading mask is hidden in finally,
        // even when the repair throws.
        DynamicObject dim = getSelectDimensionDynamicObject();
        String dimmun = null;
        if (dim != null) {
            dimmun = dim.getString("number");
        }
        List<Long> parentids = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        // 往来维度按列表中所有选中行处理
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection coll = billList.getSelectedRows();
            coll.forEach(s -> {
                parentids.add(Long.parseLong(s.getPrimaryKeyValue().toString()));
                sb.append(s.getName());
                sb.append(' ');
            });

        } else {
            DynamicObject member = getSelectMember();
            if (member != null) {
                parentids.add(member.getLong("id"));
                sb.append(member.getString("name"));
            }
        }
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
            String modelNumber = ((DynamicObject) this.getModel().getValue("model")).getString("number");
            DynamicComputingServiceHelper.repairModelByParents(modelNumber, dimmun, isAll, parentids);
            sb.append(ResManager.loadKDString("同步成功。", "DimensionDisplayList_103", "fi-bcm-formplugin", new Object[0]));
            getView().showSuccessNotification(sb.toString());
            //写日志
            String log = ResManager.loadKDString("同步动态计算成功", "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
            OperationLogUtil.writeOperationLog(this.getView(), this.getOperationSynchronousDynamicComputing(), log, this.getModelId());

        } finally {
            getView().hideLoading();
        }
    }

    private void deleteMemberImpl() {
        // Deletes the members deleteMember cached under allMembers, in one transaction, then
        // rebuilds the dimension tree and reloads the members. An empty list does nothing.
        List<String> toDelMembers = SerializationUtils.fromJsonString(getPageCache().get("allMembers"),List.class);
        if(CollectionUtils.isEmpty(toDelMembers)){
            return;
        }
        List<String> memberIds = new ArrayList<>(toDelMembers.size());
        Set<String> numberSets = new HashSet<>(16);
        //是否是智能科目
        Set<String> rateAccountNum = new HashSet<>(16);

        Set<String> parentChildNum = Sets.newHashSet();
        Multimap<String, Pair<String,Integer>> multiMap= ArrayListMultimap.create();
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimensionId = getPageCache().get(dimensionCacheKey);
        String dimNum= MemberReader.getDimensionNumById(LongUtil.toLong(dimensionId));
        String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

        try(TXHandle tx = TX.required()){
            try {
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityNumber,selectFields,
                        new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(toDelMembers)) });
                Map<String, DynamicObject> memberMap =new HashMap<>(docs.size());
                docs.forEach(d->{
                    DynamicObject object = memberMap.put(d.getString("id"), d);
                });
                List<String>opDescriptions = new ArrayList<>(16);
                for (String id : toDelMembers) {
                    DynamicObject obj = memberMap.get(id);
                    // Shared rows are skipped here and removed later with the tree rows. For each
                    // other row the base member id, number, log text, OLAP name and aggregation
                    // factor are collected.
                    if(obj!=null && !StorageTypeEnum.SHARE.index.equals(obj.getString("storagetype"))){
                        memberIds.add(obj.getString("member"));
                        String number=obj.getString("number");
                        String name=obj.getString("name");
                        String parentNumber=obj.getString("parent.number");
                        int aggOprt=obj.getInt("aggoprt");
                        numberSets.add(number);
                        opDescriptions.add(number+"  "+name);
                        parentChildNum.add(number);
                        multiMap.put(parentNumber,Pair.onePair(number,aggOprt));
                        //组织维度同时删除衍生成员
                        if("bcm_entitymembertree".equals(entityNumber)) {
                            // Entity members also drop their derived parent-child number from the
                            // cube.
                            parentChildNum.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                        }
                        // Account numbers containing UserdefinedRate with text after it also
                        // remove a BOY counterpart, for example UserdefinedRateA1 adds
                        // BOYUserdefinedRateA1 for deleteAccountYA.
                        if("bcm_accountmembertree".equals(entityNumber) && number.contains("UserdefinedRate")
                                && number.replace("UserdefinedRate","").length()>0){
                            rateAccountNum.add("BOY"+"UserdefinedRate"+number.replace("UserdefinedRate",""));
                        }
                    }
                }
                if(opDescriptions.size()>0){
                    opDescriptions = opDescriptions.stream().map(desc->
                            String.format(ResManager.loadKDString("%1$s 删除成功","DimensionDisplayList_94","fi-bcm-formplugin",new Object[0]),desc)
                    ).collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除","DimensionDisplayList_95","fi-bcm-formplugin",new Object[0]), opDescriptions,Long.valueOf(getModelId()));
                }

                if(parentChildNum.size()>0){
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum,dimNum,parentChildNum);
                }


                // Base member rows go first, by the member ids taken from the tree rows.
                deleteMembers(entityNumber, memberIds);
                // The "entity" key is set on row click. For the entity tree, distribution and
                // scheme-assignment rows of the deleted members are also removed.
                if("bcm_entitymembertree".equals(getPageCache().get("entity"))){
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity",new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity",new QFilter[]{filter});
                }

                Set<String> lstreeparent = new HashSet<>();
                Set<String> memberTreeIds = new HashSet<>(16);
                List<Map<String,String>> allNodes =QueryTreenodeHelper.getallnode(entityNumber,dimensionId,modelId);

                // Finds every tree row in this model with one of the deleted numbers, which covers
                // the member and its shared copies. User-defined members are narrowed to this
                // dimension because that entity holds several.
                QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
                filter.and("number","in",numberSets);
                if("bcm_userdefinedmembertree".equals(entityNumber)){
                    filter.and("dimension.number","=",dimNum);
                }
                DynamicObjectCollection docs2 =  QueryServiceHelper.query(entityNumber, "id,parent,number",
                        filter.toArray());

                // A multimap, since one number can have several tree rows.
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                docs2.forEach(d->{
                    numberMap.put(d.getString("number"),d);
                });

                for(String number:numberSets){
                    Collection<DynamicObject> dcs1 = numberMap.get(number);
                    if(dcs1 == null || dcs1.size() == 0) {
                        continue;
                    }
                    for (DynamicObject obj: dcs1){
                        String treeid = obj.getString("id");
                        String treeparent = obj.getString("parent");
                        lstreeparent.add(treeparent);
                        // Each row's subtree ids join memberTreeIds, and its parent joins
                        // lstreeparent for the leaf update below.
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid,allNodes,new HashSet<>());
                        memberTreeIds.addAll(setchild);
                    }
                }
                deleteAccountpart(memberTreeIds.toArray());
                // 判断删除维度是否有用YA，有则删除YA
                deleteAccountYA(rateAccountNum, modelNum, dimNum);

                addDimensionChangeLog(memberTreeIds);

                // For entity members, shared nodes that were selected for deletion and sit under a
                // non-shared parent also drop their derived OLAP member, built from the node's
                // long number.
                if("bcm_entitymembertree".equals(entityNumber)){
                    Set<String> dropOlapMember = new HashSet<>(16);
                    Map<String, DynamicObject> allOrgMap =
                            QueryServiceHelper.query(entityNumber, "id,parent,storagetype,parent.storagetype", new QFilter[] {new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("id", "in", LongUtil.toLongList(memberTreeIds))}).stream()
                                    .collect(Collectors.toMap(p -> p.getString("id"), p -> p, (v1, v2) -> v2));
                    for (Map<String, String> map: allNodes) {
                        for (String sid: memberTreeIds) {
                            if (sid.equals(map.get("id")) && toDelMembers.contains(sid)) {
                                DynamicObject node = allOrgMap.get(sid);
                                if (node == null) {
                                    continue;
                                }
                                String storageType = node.getString("storagetype");
                                if(storageType.equals(StorageTypeEnum.SHARE.getOIndex())) {
                                    String parentType = node.getString("parent.storagetype");
                                    if(parentType != null && !parentType.equals(StorageTypeEnum.SHARE.getOIndex())) {
                                        dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
                                    }
                                }
                            }
                        }
                    }
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum,dimNum,dropOlapMember);
                }

                // All collected tree rows are deleted in one call.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityNumber).getDataEntityType(), memberTreeIds.toArray());


                //更新父节点的叶子标识
                for(String ss:lstreeparent){
                    // Each former parent is re-checked and becomes a leaf once it has no children.
                    updateParentIsLeafByParent(this.getModelId(), Long.parseLong(ss), entityNumber);
                }
                // 组织维度删除成员时在成员表中删除对应成员
                if ("bcm_entitymembertree".equals(entityNumber)) {

                    // Removing entity members also removes the matching intercompany members and
                    // task-status rows, and the my-company members when the model has that
                    // dimension. Removing currency members removes the matching process members.
                    deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numberSets);
                    deleteTaskStatus(memberTreeIds);
                    if (DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(modelId))) {
                        deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numberSets);
                    }
                } else if ("bcm_currencymembertree".equals(entityNumber)) {
                    deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember",numberSets);
                }
                else if("bcm_scenemembertree".equals(entityNumber)){
                }
                // Permissions, default values and saved analysis data that name the deleted tree
                // rows are cleaned up next.
                deleteMemberPerm(memberTreeIds,dimensionId, modelId );

                //删除分析主键的缺省值相关的过滤数据
                QFilter qcf = new QFilter("id", "=", Long.valueOf(dimensionId));
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", new QFilter[]{qcf});
                Long modelID = Long.parseLong(modelId);
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds,dim.getString("number"),modelID);

                //检查删除的数据是否在个人分析model缓存中有保存，在也需要删除
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);
                // 删除时更新跳转维度成员设置
                if (memberModels.contains(entityNumber)) {
                    // Other rows pointing at deleted members are unlinked, and account mappings to
                    // custom dimensions are updated.
                    updateRedirectMember(docs, entityNumber);
                }
                // 更新科目自定义维度映射表里的科目成员
                if (AccountMemberUtil.dimMapEntityIds.contains(entityNumber)) {
                    AccountMemberUtil.updateDimMapMember(memberTreeIds,Long.parseLong(dimensionId),modelID);
                }
                // The change time is keyed by scheme, as in downAndUpMember.
                Long cslschemeId =  0L;
                if("bcm_entitymembertree".equals(entityNumber)){
                    if(isRPT()){
                        QFilter qf = new QFilter("number", "=", "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        cslschemeId = dynamicObject.getLong("id");
                    }
                    else if(isCM()){
                        cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }

                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId),cslschemeId,Long.parseLong(dimensionId),"changetime");
            }
            catch (Throwable e2) {
                // Any failure rolls back all database work of this transaction and surfaces as a
                // business exception.
                tx.markRollback();
                throw new KDBizException(e2.getMessage());
            }
        }

        DeleteSearchCache();
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DimensionDisplayList_96","fi-bcm-formplugin",new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();

    }

    /**
     * Deletes base member rows from the member entity that DimensionUtil.getMemberName maps the
     * tree entity to; an empty list is a no-op.
     */
    private void deleteMembers(String entityName, List<String> members) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        String member = DimensionUtil.getMemberName(entityName);
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), members.toArray());
    }

    /**
     * Writes the delete log for the given tree ids against the cached member entity and the
     * current user.
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {


        String menberentityid = getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

    /**
     * Deletes member permission rows for these members within the given dimension and model.
     */
    protected void deleteMemberPerm(Set<String> deleteTreeMember, String dimensionID, String modelId) {

        QFilter qff1 = new QFilter("member", "in", LongUtil.toLongList(deleteTreeMember))
                .and("dimension", "=", LongUtil.toLong(dimensionID))
                .and("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters1 = new QFilter[]{qff1};
        DeleteServiceHelper.delete("bcm_memberperm", filters1);
    }

    /**
     * Deletes the named account tree rows of the model, together with their base members,
     * aggregation registrations and OLAP members. An empty set does nothing.
     */
    private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
        if(accountNumber.size() > 0){
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree",
                    "id, member, parent.number, aggoprt, number",
                    new QFilter("number", "in", accountNumber).and(QFilter.of("model.number = ?", new Object[]{modelNum})).toArray());
            Set<Long> ids = new HashSet<>(16);
            Set<Long> memberids = new HashSet<>(16);
            Multimap<String, Pair<String,Integer>> multimap= ArrayListMultimap.create();
            if(query.size() > 0){
                query.forEach(v -> {
                    ids.add(v.getLong("id"));
                    memberids.add(v.getLong("member"));
                    multimap.put(v.getString("parent.number"),
                            Pair.onePair(v.getString("number"),v.getInt("aggoprt")));
                });
            }
            DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", "in", ids).toArray());
            DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", "in", memberids).toArray());
            OlapServiceHelper.batchDropAggFactor(modelNum,dimNum,multimap);
            OlapServiceHelper.batchDropDimensionMembers(modelNum,dimNum,accountNumber);
        }
    }

    /**
     * Chooses the model when the page opens and builds the dimension tree for it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());

        if(ApplicationTypeEnum.RPT.toString().equals(application.toString())){
            getView().setVisible(false,"baritemegimp");
        }

        // The model comes from the KEY_MODEL_ID parameter. With showIC true, or with no usable
        // parameter, the user's last F7 choice is used instead; an explicitly passed model is
        // saved as the new choice.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");

        String showIC =  (String) getView().getFormShowParameter().getCustomParam("showIC");
        boolean isShowIC = "true".equals(showIC);
        if(isShowIC){
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model");
        }


        // 未传入模型时取用户上次选择的模型
        if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
            getPageCache().put("userselectsign",application.toString());
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model");
        }else{
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
        }
        // The report application accepts only RPT or PUB models; otherwise the first permitted one
        // is taken. If none exists the member panels are hidden.
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString()) && !isRptModel(modelId)) {
            modelId = getOneRptModel();

            if (modelId == null) {
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                SplitContainer container = getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return;
            }
        }
        // Still no model: the panels are hidden and a tip is shown.
        if (modelId == null || modelId.equals("0")) {

            getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap3", "flexpanelap7" });

            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());

            return;
        }

        if(ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(getView()).toString())){
            getView().setVisible(true,"enumtype");
        }
        // From here KEY_MODEL_ID is valid. searchDimension builds the tree and clicks a dimension,
        // which loads its members.
        getPageCache().put("KEY_MODEL_ID", modelId);
        searchDimension(getTimer(), null);
        getModel().setValue("model",modelId);


        settingButtonIsVisibleByConfigParam();
    }

    private void settingButtonIsVisibleByConfigParam() {
        // The sync and member buttons show only in the HW application.
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "syncmember", "baritemmember");
        }
    }


    /**
     * 指定模型是否是RPT模型
     */
    private boolean isRptModel(String modelid) {
        // True when the model exists and its reporttype is RPT or PUB.
        QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf,typeqf});
    }

    /**
     * 获取一个可用模型
     */
    private String getOneRptModel() {
        // Finds one model the user may open. Candidates are models with function permission for
        // this entity type, models whose admin entries list the user or one of the user's groups,
        // and permitted dimension objects when not all are permitted. Returns the id of one RPT or
        // PUB model among them, or null.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD, "=", userId);
        QFilter permfilter2 = new QFilter("entryentity.entitytype", "=", this.getView().getEntityId());
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { permfilter, permfilter2 });
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[] { adminfilter }).forEach(
                p -> adminmodelIds.add(p.getLong("model")));
        set.addAll(adminmodelIds);

        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId,
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(this.getView()).getAppnum()).getId(),
                this.getView().getEntityId(), "47150e89000000ac");
        if (!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }
        QFilter qfilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        QFilter haspermfilter = new QFilter("id", "in", set);
        // 只取一个模型
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] { qfilter, haspermfilter });
        if (model != null) {
            return model.getString("id");
        }
        return null;
    }

    /**
     * Rebuilds the dimension tree for a model and, by timeClick, focuses and clicks a dimension. A
     * blank modelId falls back to the cached one.
     */
    protected void searchDimension(EnumTime timeClick, String modelId) {

        if (StringUtils.isEmpty(modelId)) {
            modelId = getPageCache().get("KEY_MODEL_ID");
        }

        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter[] filters = new QFilter[] { fmodelid };
        String orderBys = "dseq";

        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(),
                "bcm_dimension",
                selectFields, filters, orderBys);

        DynamicObject extDim = null;
        // The model's extended dimension, if any, is appended so it shows last.
        if (modelId != null && !"0".equals(modelId)) {
            selectFields = "id,name,number,shortnumber,dseq";
            extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        }

        boolean flag = false;
        if (extDim != null) {
            dcs.add(extDim);
            flag = true;
        }
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet<>();
            String sign = ModelUtil.queryApp(this.getView()).toString();
            if (sign == null) {
                sign = ApplicationTypeEnum.RPT.toString();
            }
            // The report application hides Process and AuditTrail.
            if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
                eb_hideDim = Sets
                        .newHashSet(DimTypesEnum.PROCESS.getNumber(),
                                DimTypesEnum.AUDITTRIAL.getNumber());
            }
            for (DynamicObject task : dcs) {
                if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
                    // 我的公司维下没有非系统成员时不显示
                    selectFields = "count(*) as num";
                    QFilter fmodelid2 = new QFilter("issysmember", "!=", Integer.valueOf(1));
                    filters = new QFilter[] { fmodelid, fmodelid2 };
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
                    int num = 1;
                    if (dcs2 != null && dcs2.size() > 0) {
                        num = Integer.parseInt(dcs2.get(0).get("num").toString());
                    }
                    if (num == 0) {
                        continue;
                    }
                }
                // DataType shows only when the isstate form parameter is set and is not "2".
                if (eb_hideDim.contains(task.getString("number")) || (SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))
                        && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) || (this.getView().getFormShowParameter().getCustomParam("isstate") == null
                        && SysDimensionEnum.DataType.getNumber().equals(task.getString("number")))) {
                    continue;
                }
                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));

                // Node text is the name with the short number, so name Account with short number A
                // gives "Account(A)". The whole row is kept as node data.
                dimensionNode.setText(
                        String.format("%s(%s)", task.getString("name"),
                                task.getString("shortnumber")));

                dimensionNode.setData(task);
                root.addChild(dimensionNode);

            }
            tree.deleteAllNodes();
            tree.addNode(root); //添加树根，更新树
            tree.expand("root");

            // A, B and D click the cached focusNodeId, or else the first dimension, and cache it.
            // Clicking fires the tree handler, which loads members. C picks the last dimension and
            // is used after one is added; E only refocuses.
            if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) { //选中缓存的节点，没有则选中第一个维度

                String focusNodeId = getPageCache().get("focusNodeId");
                if (null == focusNodeId) {
                    tree.focusNode(root.getChildren().get(0));

                    tree.treeNodeClick("root", root.getChildren().get(0).getId());
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                } else {
                    tree.focusNode(root.getTreeNode(focusNodeId, 10));
                    tree.treeNodeClick("root", focusNodeId);
                    getPageCache().put(dimensionCacheKey, focusNodeId);
                }

            } else if (timeClick == EnumTime.C) {    //选中最后一个维度

                tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
                getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() - 1).getId());


            } else if (timeClick == EnumTime.E) {
                tree.focusNode(searchTreeNode(root, getPageCache().get(dimensionCacheKey)));
            }

            // Removes the appended extended dimension from dcs again.
            if (flag) {
                dcs.remove(dcs.size() - 1);
            }

        } else {
            // With no dimensions at all the panels are hidden.
            this.getView().setVisible(false, "splitcontainerap2");
            this.getView().setVisible(false, "splitcontainerap1");
            this.getView().setVisible(false, "splitcontainerap3");
        }
    }

    /**
     * 只在根节点的直接子节点中查找，找不到时返回第一个子节点。
     */
    private TreeNode searchTreeNode(TreeNode root, String nodeId) {
        for (TreeNode node : root.getChildren()) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return root.getChildren().get(0);
    }

	/**
	 * Reacts to closed child forms by action id. Most branches rebuild the dimension tree or
	 * member grid so the page shows what the child form changed.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A dimension change in tree mode: a return value of addNew focuses the last dimension and
		// updates the extended-model button. Otherwise the current dimension is refocused and its
		// members reloaded. Table mode reloads the list.
		if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (!"show_table".equals(getPageCache().get("pageItem"))) {
				TreeView tree = getView().getControl("treeviewap");
				tree.deleteAllNodes();
				if ("addNew".equals(closedCallBackEvent.getReturnData() == null ? "" :closedCallBackEvent.getReturnData().toString())) {
					searchDimension(EnumTime.C, null);
					switchExtendsModelBtnMode();
				} else {
					searchDimension(EnumTime.E, null);
					refreshMembers();
				}
			} else {
				buildMemberList();
			}
		} else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// A member change in tree mode rebuilds the tree. For Entity, a single selected
			// virtual share row keeps editing disabled; then the change time is stamped.
			if (!"show_table".equals(getPageCache().get("pageItem"))) {
				TreeView tree = getView().getControl("treeviewap");
				tree.deleteAllNodes();
				searchDimension(EnumTime.E, null);
				String memberId = getPageCache().get(memberformCacheKey);
				// The first test holds whenever the action id equals dimenMemRefreshKey exactly.
				// Otherwise members reload only if the form returned the current member entity.
				if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId()) || closedCallBackEvent.getReturnData() != null && memberId.equals(closedCallBackEvent.getReturnData().toString())) {
					refreshMembers();
				}
				DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
				if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
					TreeEntryGrid control = (TreeEntryGrid) getControl("treeentryentity");
					int[] selectRows = control.getSelectRows();
					if (selectRows.length == 1) {
						if (control.getEntryData().getEndIndex() != 0) {
							DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
							if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
								editEnable(false);
							}
						}
					}
				}
				String dimensionID = getPageCache().get(dimensionCacheKey);
				String modelID = getPageCache().get("KEY_MODEL_ID");
				Long cslschemeId = 0L;
				if ("bcm_entitymembertree".equals(memberId)) {
					if (this.isRPT()) {
						QFilter qf = new QFilter("number", "=", "DefaultScheme");
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
						cslschemeId = dynamicObject.getLong("id");
					} else if (this.isCM()) {
						cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
					}
				}
				DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID), cslschemeId, Long.parseLong(dimensionID), "changetime");
			} else {
				buildMemberList();
			}
		} else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
			// Currency import from the F7 list. Each chosen currency becomes a currency member and
			// a process member in one transaction. Modify and operation logs follow and members
			// reload; no selection does nothing.
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			TXHandle tx = TX.required("bcm_CYImp");
			try {
				ListSelectedRowCollection returnData1 = (ListSelectedRowCollection) returnData;
				List<ListSelectedRow> collect = (returnData1).stream().collect(Collectors.toList());
				List<String> opDescriotions = new ArrayList<>();
				for (ListSelectedRow bdCY : collect) {
					DynamicObject curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(), ((DynamicObject) this.getModel().getValue("model")).getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
					// A null result skips the process member and the log line for that currency.
					if (curr != null) {
						DimensionServiceHelper.createProcessMember(this.getModelId(), curr, ((DynamicObject) this.getModel().getValue("model")).getString("number"), this.getClass().getName());
						curr.set("dimension.number", "Currency");
						opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
					}
				}
				batchCurrencyModifyLog(returnData1);
				if (opDescriotions.size() > 0) {
					opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 系统引入成功", "DimensionDisplayList_106", "fi-bcm-formplugin"), desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("系统引入", "DimensionDisplayList_107", "fi-bcm-formplugin"), opDescriotions, this.getModelId());
				}
			} catch (Throwable e) {
				tx.markRollback();
				log.error("error", e);
				throw new KDBizException(e.getMessage());
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			refreshMembers();
		} else if ("importPage".equals(closedCallBackEvent.getActionId())) {
			refreshMembers();
		} else if ("btnaddgroup".equals(closedCallBackEvent.getActionId()) || "btneditgroup".equals(closedCallBackEvent.getActionId())) {
			// Adding or editing a scheme group rebuilds the scheme tree.
			buildCslTree();
		} else if ("isfileimport".equals(closedCallBackEvent.getActionId())) {
			// nothing to do after a file import
		} else if ("dimension_quote_report".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			// The reference report is built from whatever check results deleteMember cached;
			// missing ones are not passed.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dimensionreport");
			parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin"));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			Map<String, Object> map;
			if (getPageCache().get("reportTemplate") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("reportTemplate"), Map.class);
				parameter.setCustomParam("reportTemplate", map);
			}
			if (getPageCache().get("bizRule") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("bizRule"), Map.class);
				parameter.setCustomParam("bizRule", map);
			}
			if (getPageCache().get("convertDiff") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("convertDiff"), Map.class);
				parameter.setCustomParam("convertDiff", map);
			}
			if (getPageCache().get("convertSetting") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("convertSetting"), Map.class);
				parameter.setCustomParam("convertSetting", map);
			}
			this.getView().showForm(parameter);
		} else if ("delete_close".equals(closedCallBackEvent.getActionId()) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			// Normal delete confirmed. The force flag is set false for this request,
			// deleteMemberImpl runs and the add buttons come back.
			ThreadCache.put("isDeleteForce", false);
			deleteMemberImpl();
			// 删除成功后置为可用
			getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
			String entityName = getPageCache().get(memberformCacheKey);
			long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
			long dimensionID = Long.parseLong(getPageCache().get(dimensionCacheKey));
			// Afterwards shared structures are resynced and permission-class entries of all
			// deleted ids are removed.
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimensionID);
			List<String> list = SerializationUtils.fromJsonString(getPageCache().get("allMembers"), List.class);
			List<Long> listLong = list.stream().map(java.lang.Long::valueOf).collect(Collectors.toList());
			PermClassEntityHelper.deleteEntities(listLong, modelId);
		} else if ("delete_close_share".equals(closedCallBackEvent.getActionId()) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			// Shared delete confirmed: the same flow as delete_comfirm_share in confirmCallBack,
			// plus cleanup of analysis data, then the tree is rebuilt and members reload.
			String entityName = getPageCache().get(memberformCacheKey);
			String dimensionID = getPageCache().get(dimensionCacheKey);
			Set<String> deleteTreeMember = new HashSet<>(16);
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimensionID, getPageCache().get("KEY_MODEL_ID"));
			Set<String> setchild = new HashSet<>(16);
			List<Long> nodeIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			nodeIds.forEach(sid -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(sid.toString(), treesMap, new HashSet<>())));
			Set<Long> setParent = new HashSet<>(16);
			// Unlike the try-with-resources form elsewhere, this transaction is closed in finally.
			TXHandle tx = TX.required("bcm_delete_comfirm_share");
			try{
				String modelId = getPageCache().get("KEY_MODEL_ID");
				String modelNum = MemberReader.findModelNumberById(modelId);
				String dimNum = getPageCache().get("dimensionNum");
				Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
				List<String> opDescriptions = new ArrayList<>(10);
				for (String s : setchild) {
					deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
					DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName, "id,number,name,parent.id,parent.number,aggoprt");
					opDescriptions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin"), current.getString("number"), current.getString("name")));
					setParent.add(current.getLong("parent.id"));
					String parentNumber = current.getString("parent.number");
					String storageType = current.getString("parent.storagetype");
					// drop the derived entity member from the cube unless its parent is a shared node
					if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
						OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
								OlapPresetHelper.getDeriveNum(current,parentNumber));
					}
					int aggOprt = current.getInt("aggoprt");
					multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
				}
				if (opDescriptions.size() > 0) {
					opDescriptions = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin"), desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"), opDescriptions, this.getModelId());
				}
				deleteAccountpart(deleteTreeMember.toArray());
				// 添加维度修改记录
				addDimensionChangeLog(deleteTreeMember);
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());
				AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);
				for (Long pid : setParent) {
					updateParentIsLeafByParent(this.getModelId(), pid, entityName);
				}
				OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			DeleteSearchCache();
			TreeView tree = getView().getControl("treeviewap");
			tree.deleteAllNodes();
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin"));
			searchDimension(EnumTime.E,null);
			refreshMembers();
		} else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
			// Choice "2" adds the extended dimension, allowed once per model; any other non-empty
			// choice goes to the design-principle confirm.
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty()) {
				return;
			}
			if (dimChoice.equals("2")) {
				QFilter qf = new QFilter("model", "=", getModelId());
				boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
				if (exists) {
					getView().showMessage(ResManager.loadKDString("一个体系里面只能创建一个拓展维", "ExtDimEditPlugin_179", "fi-bcm-formplugin"));
				} else {
					FormShowParameter param = new FormShowParameter();
					param.setStatus(OperationStatus.ADDNEW);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin"));
					param.setFormId("bcm_extdimedit");
					param.setCustomParam("model", getModelId());
					CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
					param.setCloseCallBack(closeCallBack);
					this.getView().showForm(param);
				}
			} else {
				String confirmCallBack = "addnewdim_confirm_two";
				addNewDimConfirm(confirmCallBack);
			}
		} else if (closedCallBackEvent.getActionId().equals("show_config_callback")) {
			// The returned show_tree or show_table is cached as pageItem, and the selected
			// dimension is rebuilt in that form.
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty()) {
				return;
			}
			String dimensionID = getPageCache().get(dimensionCacheKey);
			if (StringUtils.isEmpty(dimensionID)) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
			}
			DynamicObject dimension = getDimension(dimensionID);
			getPageCache().put("pageItem", dimChoice);
			buildMembersData(dimension);
		}
	}

	/**
	 * 币种引入日志批量创建
	 */
	private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
		// Writes one system-import modify log per selected currency against the model's Currency
		// dimension. Any failure is only logged, so it cannot roll back the currency import.
		try {
			List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
			DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
			long memberId = d.getLong("id");
			for (ListSelectedRow listSelectedRow : listSelectedRows) {
				DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(),
						memberId,
						(Long) listSelectedRow.getPrimaryKeyValue(),
						listSelectedRow.getNumber(),
						listSelectedRow.getName(),
						DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(),
						DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
						null,
						null
						, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
				logs.add(modifyLog);
			}
			SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
		} catch (Exception e) {
			log.error("system_import:" + e.getMessage());
		}
	}

	private EnumTime getTimer() {
		// Returns B on the first call for this page and A after that; the isAlreadyInit flag makes
		// the difference.
		if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
			return EnumTime.A;
		} else {
			// 第一次
			getPageCache().put("isAlreadyInit", "1");
			return EnumTime.B;
		}
	}

    /**
     * Adjusts F7 lists. bdcurrency shows only base currencies with status C and sends the choice
     * to closedCallBack; in the report application the model F7 shows only RPT and PUB models.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(event);
        }
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            event.getFormShowParameter().setCloseCallBack(callBack);
        }
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) && "model".equals(key)) {
            QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    /**
     * Grid hyperlink: opens the clicked member. The parent number is the second-to-last segment of
     * the longnumber, so "Entity!East!E01" gives "East"; a one-segment number gives "".
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        DynamicObject selectMember = this.getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        String parentNumber = "";
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    /**
     * Opens the member form for a clicked row. The real id comes from getTrueId, and when no row
     * matches an error and a fail log follow. A success log is written after opening, and also
     * when the dimension row is not found.
     */
    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
       DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
         if(dimension != null) {
                long trueId = this.getTrueId(dimension, data, memberId);
                String entityName = dimension.getString("membermodel");
                DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
                if (member == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[0]), data.getLong("id"), memberId));
                    this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusFail());
                    return;
                }

                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                String issysmember = member.getString("issysmember");
                DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
                this.showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
            }

            this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusSuccess());
    }

    /**
     * Intercompany members use the clicked id as is. Others are looked up by long number within
     * the dimension, which finds the member row behind a grid row. Entity numbers lacking the root
     * get it, so "East!E01" becomes "Entity!East!E01"; no match returns the clicked id.
     */
    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        } else {
            String trueLongNumber = data.getString("longnumber");
            // 长编码不以Entity开头时补全根节点
            if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
                String startNumber = trueLongNumber.split("!")[0];
                if (!"Entity".equalsIgnoreCase(startNumber)) {
                    trueLongNumber = "Entity!" + trueLongNumber;
                }
            }
            QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
            qf.add(new QFilter("longnumber", "=", trueLongNumber));
            DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
            if (loadDy != null) {
                return loadDy.getLong("id");
            }
            return memberId;
        }
    }

    /**
     * Opens a member in a sub-tab. The page id joins this page id and the member id, so the same
     * member reopens the same page. Virtual shares and the default rate view open read-only,
     * others open for edit. Closing reloads members through dimenMemRefreshKey.
     */
    private void showMemberView(
            String modelId,
            DynamicObject dimension,
            String selectMemberId,
            DimNodeType type,
            String issysmember) {
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        if (type == DimNodeType.SHARE_V || isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslSchemeId = getPageCache().get("csltreenodeclick");
            if (isRPT()) {
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }
        showParameter.setPageId(pageId);
        // Any node type other than STORE marks the form as showing a shared member.
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", this.getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", this.getPageCache().get("pageItem"));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * True when the dimension is Entity and the focused scheme node's text equals the DefaultRate
     * scheme name.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = this.<TreeView>getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode)) {
                if (CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key holds the entity name, model id and filters, so each dimension and scheme gets its
        // own entry until the "MemberSearch_" entries are invalidated.
        String key = "MemberSearch_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
        // On a miss the supplied query runs and its result is cached under the key.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> QueryServiceHelper.query(entityName, fields, filters));
    }

    /**
     * Finds the next or previous member matching the cached search and focuses it; searchType is 1
     * for forward and -1 for backward. The dimension comes from the focused tree node, or else the
     * cache.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        TreeView tree = this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        if (state.getFocusNode() != null) {
            dimensionId = state.getFocusNode().get("id").toString();
        }
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String entityName = this.getPageCache().get(memberformCacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
        String searchText = this.getPageCache().get("searchText");
        // The search-object key joins model id, dimension id and text without separators, plus the
        // focused scheme id for entity members. For example model 5, dimension 12 and text "ab"
        // give "512ab".
        String searchKey = getModelId() + dimensionId + searchText;
        // Entity searches skip members with a business expiry date. They also follow the scheme:
        // the report default (or the root Entity member) in the report application, otherwise the
        // clicked scheme when a non-root view is focused.
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
            searchKey += cslTree.getTreeState().getFocusNodeId();
            if (this.isRPT()) {
                filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            } else if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isNotEmpty(cslTree.getTreeState().getFocusNode()
                    .get("parentid").toString()) && !"0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                // Outside the report application the last clicked scheme filters members only when
                // the focused scheme node is not the root, i.e. its parentid is non-empty and not "0".
                filter.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
            }
        }
        // Rows with status A are left out, as in every member query on this page.
        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = new QFilter[]{filter, statusFilter};
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject[] members = getAllMembersByCache(modelId, entityName,
                selectMemberFields, memberFilters).toArray(new DynamicObject[0]);
        // 获取字段属性列表
        List<String> properties = getProperties(entityName, null);
        // 从缓存获取或创建Search对象
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(entityName,
                        selectMemberFields, filters,
                        "level,dseq").toArray(new DynamicObject[]{});
            };
            // The search object is created only on a cache miss; the member list and properties
            // are captured then. Later changes therefore need DeleteSearchCache to take effect. A
            // failure is logged and the search stops.
            dimensionMemberSearch =
                    dimensionMemberSearchLoadingCache
                            .get(searchKey, () -> createDimensionMemberSearch(members, fetch, properties, searchContent, this.getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
        }
        if (null == dimensionMemberSearch) {
            return;
        }
        // 切换维度等需重置索引
        if ("true".equals(this.getPageCache().get("dimensionChange"))) {
            // After a dimension switch the find index starts over.
            dimensionMemberSearch.reSetFindListIndex();
        }
        // 给dimensionSearch对象的查找索引赋值，返回提示信息时直接提示用户
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        // A non-empty result from moving the index is shown to the user and ends the search.
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }
        // 搜索定位
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(),
                properties, "treeentryentity");
        // 无查询结果提示
        if (focusRowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Expands the parents of the found row and focuses it. Setting dimensionChange to false
        // lets the next search continue from here.
        dimensionMemberSearch.expandSearchedMemberRow(this,
                this.getModel(), "treeentryentity", focusRowIndex);
        this.getPageCache().put("dimensionChange", "false");
    }

    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers,
                                                                StoredMemberFetch fetch,
                                                                List<String> entryFields,
                                                                String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, fetch, entryFields, searchText, formId);
    }

    /**
     * Clears all search state: page-cache keys, the search box on the client and on the control,
     * every cached search object, and every member list cached under MemberSearch_. Run it before
     * reloading members, since cached results refer to the old rows.
     */
    protected void DeleteSearchCache() {
        this.getPageCache().remove("allshowrowid");
        this.getPageCache().remove("rowlist");
        this.getPageCache().remove("rowcount");
        IClientViewProxy proxy =
                this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");
        this.getPageCache().remove("search");
        this.getPageCache().remove("searchText");
        this.getPageCache().remove("lastsearch");
        this.getPageCache().remove("lastselect");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * Resets the page for a newly shown dimension. It clears the search, the bill-list sort and
     * filter state and the cut state, and re-enables editing. Then it sets per-dimension buttons:
     * search off for intercompany, add-scheme only for Entity outside the report application,
     * add-share off for Period, cut and paste off for intercompany.
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        DeleteSearchCache();
        AbstractGrid control = this.getControl("billlistap");
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        this.editEnable(true);// 解除禁用，再设置
        if ("InternalCompany".equals(dimensionNum)) {
            this.getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            this.getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }
        // 仅Entity维度且非报表应用时显示添加方案按钮
        if ("Entity".equals(dimensionNum) && !this.isRPT()) {
            this.getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            this.getView().setVisible(false, new String[]{"baritemaddscheme"});
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            this.getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            this.getView().setVisible(true, new String[]{"baritemaddshare"});
        }
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * Focused dimension node id, or the cached one when nothing has focus.
     */
    protected String getSelectDimensionId(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID;
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = this.getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;
    }

    /**
     * 重新加载成员树
     *
     * @param tree 维度树控件
     */
    protected void treeOnClick(TreeView tree) {
        // Clears the grid and caches the dimension. It sets dimensionChange so the next search
        // restarts, then loads members. Table mode for entity, account and user-defined members
        // shows the bill list with member edits disabled; otherwise the tree loads with edits
        // enabled.
        String dimensionID = getSelectDimensionId(tree);
        this.getModel().deleteEntryData("treeentryentity");
        this.getPageCache().put(dimensionCacheKey, dimensionID);
        this.getPageCache().put("dimensionChange", "true");
        // 查询对应维度
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = this.getPageCache().get("pageItem");
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                //表形态显示
                this.buildMemberList();
                this.getView().setEnable(false, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                this.getView().setVisible(false, new String[]{"barsycnbymember"});
            } else {
                this.buildMemberTrees(dimension, dimensionID);
                this.getView().updateView("treeentryentity");// 强制刷新
                this.getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                this.getView().setVisible(true, new String[]{"barsycnbymember"});
            }
        }
    }

    /**
     * 批量更新成员排序
     */
    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        // Loads full rows with the same filters and hands them to
        // TreeEntryEntityUtil.updateMemeberForSeq before the grid is built.
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, null);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }

	/**
	 * Model F7 change. A null choice puts the cached model back, and the same model does nothing.
	 * A new model clears cached state, saves the choice and caches its id. It then rebuilds the
	 * dimension tree, which loads members, rebuilds the scheme tree in the consolidation
	 * application and clears the search box.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		if("model".equals(e.getProperty().getName())){
			final String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			if (modelId == null) {
				this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			} else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
				return;
			} else {
				getPageCache().remove("notsysdim");
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.getPageCache().put("KEY_MODEL_ID", modelId); // 把当前账套id缓存一下
				
				// 账套改变以后树清空，应该又重新去查维度的根节点和根节点的非只读树
				TreeView tree = this.getControl("treeviewap");
				tree.deleteAllNodes();

				searchDimension(getTimer(), modelId);
				if(isCM()){
					// The last clicked scheme belongs to the old model, so it is dropped before
					// buildCslTree picks one.
					this.getPageCache().remove("csltreenodeclick");
					buildCslTree();
				}
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[] { "" });
				Search search = this.getControl("searchap");
				search.setSearchKey("");
				switchExtendsModelBtnMode();
			}
		}


	}

	/**
	 * Shows extendsmodel only when the current model has an extended dimension.
	 */
	protected void switchExtendsModelBtnMode() {

		QFBuilder qb = new QFBuilder("model", "=", Long.valueOf(getModelId()));
		if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {
			getView().setVisible(false, "extendsmodel");
		} else {
			getView().setVisible(true, "extendsmodel");
		}
		
	}
	
	
	protected Set<String> getpks(Long nodeId){	
		
		// Returns the member and all its descendants as string ids, read from the cached id/parent
		// list of the cached dimension.
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		final List<Map<String,String>> treelist = getallnode(dimensionID, this.getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<String>();
		 if(!pks.contains(nodeId.toString())) {			
			 pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treelist, new HashSet<>()));
		 }
		
		 return pks;
	}
		
	/**
	 * Cached id/parentid pairs for every row of the member entity in this dimension. The cache key
	 * joins entity, model and dimension without separators.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,String>> getallnode(final String dimensionID,final String modelId){
			
		final String entityId = this.getPageCache().get(memberformCacheKey);
		final QFilter qf=new QFilter("model", "=", Long.parseLong(modelId));
		qf.and("dimension", "=", Long.parseLong(dimensionID));
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_"+entityId+modelId+dimensionID, ()->{
			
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
	 * Expands the selected ids: each member and its descendants, then every shared copy (copyfrom)
	 * of any of them, then those copies' descendants. Example: selecting A with child B, where S
	 * copies B, gives A, B, S and S's children. Returned as strings.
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
	 * Adds memberId and, recursively through the cached tree, all its descendants to ids; ids must
	 * be mutable.
	 */
	private void getChildren(long modelId,String entityName,long memberId,Set<Long> ids){
		ids.add(memberId);
		MemberReader.findMemberById(modelId, entityName, memberId).getChildrenIds()
				.forEach(child -> getChildren(modelId, entityName, child, ids));
	}
	
	private Set<Long> getShareIdsFromNodeId(Long nodeId, List<Map<String, String>> treeList) {
		Set<Long> shareIds = new HashSet<>();
		for (Map<String, String> map : treeList) {
			if (map.get("copyfrom") != null && map.get("copyfrom").equals(nodeId.toString())) {
				shareIds.add(Long.parseLong(map.get("id")));
			}
		}
		return shareIds;
	}
	
	/**
	 * Moves the cut subtree under the paste target. The cut root takes the target as parent, level
	 * target+1, and long number target long number + "!" + its own number. Its dseq is one above
	 * the target's largest child, so children 1 to 4 give 5. Descendants shift level and long
	 * number, leaf flags are updated, and everything is saved in one transaction with the OLAP and
	 * cache updates.
	 */
	private void pasteUpdate() {
		String[] pk = this.getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);

		final DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("cutmember"),
				this.getPageCache().get(memberformCacheKey));
		final DynamicObject pasteDyTree = BusinessDataServiceHelper
				.loadSingle(this.getPageCache().get("selectedpasteId"), this.getPageCache().get(memberformCacheKey));

		// 更新移动之前的对象
		final DynamicObject oldParent = this.updateNoChildTree(dyTree.getString("parent.id"), pks);
		// With no dimension cached, updateNoChildTree returns null and nothing moves.
		if (oldParent == null) {
			return;
		}
		final int newlevel = Integer.parseInt(this.getPageCache().get("selectedpastelevel")) + 1;
		final int oldlevel = dyTree.getInt("level");
		dyTree.set("parent", this.getPageCache().get("selectedpasteId"));
		dyTree.set("level", newlevel);
		int dseq = this.getMaxDSeq(Long.parseLong(this.getPageCache().get("selectedpasteId")));
		dyTree.set("longnumber", pasteDyTree.getString("longnumber") + '!' + dyTree.getString("number"));
		dyTree.set("dseq", ++dseq);

		// Slot 0 holds the cut root and the last slot the target. Descendants fill the slots
		// between; unused slots stay null and are filtered out before saving.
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
		
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				// Entity members also move their derived OLAP member from the old parent to the
				// new one.
				if ("bcm_entitymembertree".equals(entityId)) {
					String newParentNum = pasteDyTree.getString("number");
					String oldParentNum = oldParent.getString("number");
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, oldParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, newParentNum));
				}
				// Shared copies left at the old place are removed first, for entities that support
				// sharing.
				if (this.isHaveShare(this.getPageCache().get(memberformCacheKey))) {
					pasteShare2();
				}
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				// Then aggregation under the target is repaired, task status refreshed and
				// template caches dropped. Any failure rolls back and rethrows.
				afterPasteRepairAggFactors(pasteDyTree, modelNum, dimNum);
				MyTaskStatusHelper.refreshTaskStatusRecord4Model(modelId);
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}

	}

	/**
	 * Repairs dynamic computing under the paste target with isAll true.
	 */
	private void afterPasteRepairAggFactors(DynamicObject pasteDyTree,String modelNum,String dimNum){
		final List<Long> parentids = new ArrayList<>();
		parentids.add(pasteDyTree.getLong("id"));
		DynamicComputingServiceHelper.repairModelByParents(modelNum,dimNum,true,parentids);
	}
	
	/**
	 * Currency, intercompany and process members have no shared copies to clean up on paste; every
	 * other entity does.
	 */
	private boolean isHaveShare(String entityName) {
		if (!"bcm_currencymembertree".equals(entityName)
				&& !"bcm_icmembertree".equals(entityName)
				&& !"bcm_processmembertree".equals(entityName)) {
			return true;
		}
		return false;
	}

	/**
	 * The cached standard dimension, read through the platform cache, or null when no dimension is
	 * cached.
	 */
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

	/**
	 * Loads the cut member's old parent and sets isleaf to 0 if it keeps a child outside the moved
	 * ids, 1 otherwise. The model filter takes the model F7's value. The row is returned for
	 * pasteUpdate to save; it is not saved here.
	 */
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
	 * Sets isleaf on every shared copy of parentId after a move: 0 when the parent still has
	 * children, 1 otherwise. A parent of 0, or no copies, does nothing.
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

	/**
	 * Re-levels and re-paths the descendants of the cut root (pks) into treeDataEntities. The
	 * level shift is new = newlevel + (old - oldlevel), so a root moved from level 3 to level 2
	 * moves a level-5 child to level 4. Long numbers are rebased against slot 0, the moved root;
	 * with share true, clones get new ids and shared storage.
	 */
	private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, int newlevel, int oldlevel, DynamicObject[] treeDataEntities, boolean share, Map<String, Long> numId) {
		int cutlevel = dyTree.getInt("level"); // 拷贝源分支成员级次，层级计算方式为：(拷贝分支根节点的分支级次-被拷贝的成员级次) + 被拷贝的成员分支的级次
		DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());
		for (int i = 0; i < dys.length; i++) {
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
				int levelshort = dysubShareTree.getInt("level") > cutlevel ? (dysubShareTree.getInt("level") - cutlevel) : cutlevel - dysubShareTree.getInt("level");
				dysubShareTree.set("level", newlevel + levelshort);
				assemSysField(dysubShareTree); // 与这几个系统维护字段有关
				this.getLongNum(dysubShareTree, treeDataEntities[0]);
				for (int j = 0; j < pks.length; j++) {
					if (treeDataEntities[i + j] == null) {
						treeDataEntities[i + j] = dysubShareTree;
						break;
					}
				}
			} else {
				// The cut root itself was skipped above, so only its descendants reach this level
				// shift.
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

	/**
	 * Stamps the current user as modifier and the server time as modify time.
	 */
	protected void assemSysField(DynamicObject dyTree) {
		RequestContext context = RequestContext.get();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", context.getUserId());
		dyTree.set("modifier", user);
		dyTree.set("modifytime", TimeServiceHelper.now());
	}
    /**
     * After shared copies of the cut members go, any shared parent of the cut member's copies that
     * has no other shared child outside dyls becomes a leaf. Only rows that load are saved.
     */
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
	
	/**
	 * Rebases a descendant's long number onto the moved root. Example: the root is now
	 * "Entity!B!X" and the child is "Entity!A!X!Y". The root's last segment X is found in the
	 * child as "!X!", and the prefix "Entity!A" before it is replaced by "Entity!B", giving
	 * "Entity!B!X!Y".
	 */
	private void getLongNum(DynamicObject dy, DynamicObject pasteDy) {
		String dyLongNumber = dy.getString("longnumber");
		String pasteLongNumber = pasteDy.getString("longnumber");
		int index = pasteLongNumber.lastIndexOf('!');// 得到路径的最后一级，剩余的数据是粘贴目标父节点的实例路径
		String afterbasestr = pasteLongNumber.substring(index + 1, pasteLongNumber.length());
		// 获得路径的首部。用于与被拷贝成员的longnumber的首部进行替换
		String pasteParentPath = pasteLongNumber.substring(0, index);
		int index2 = dyLongNumber.lastIndexOf("!" + afterbasestr + "!");
		if (index2 < 0) {
			index2 = dyLongNumber.lastIndexOf("!" + afterbasestr);
		}
		String commonPrefix = dyLongNumber.substring(0, index2);
		pasteLongNumber = dyLongNumber.replace(commonPrefix, pasteParentPath);
		dy.set("longnumber", pasteLongNumber);
	}
	
	/**
	 * Parent id as text, or an empty string when not exactly one row matches.
	 */
	protected String queryParentId(String id, String entityId) {
		String parent = "";
		String selectFields = "parent";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
		if (dcs != null && dcs.size() == 1) {
			parent = dcs.get(0).getString("parent");
		} else {
			return parent;
		}
		return parent;
	}


	/**
	 * Swaps dseq with the previous sibling, the one with the largest smaller dseq under the same
	 * parent. A dseq of 0, or no such sibling, means the member is already first. A preset
	 * previous sibling in the protected entities is refused. Shared copies follow through
	 * getOverAllShareMembers and moveShare.
	 */
	private void moveUpMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

		int seq = getDSeq(Long.parseLong(id));

		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}

		if (seq == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));// parent
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));

		QFilter[] filters = {qf1, filter};

		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1);
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache
					.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			String selDimension = this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

			// Preset members of the protected entities keep their place, so a swap with one is
			// refused.
			if (dyTree2 != null && dyTree2.getInt("issysmember") == 1 && isContainDimension(selDimension)) {
				getView().showTipNotification(
						ResManager.loadKDString("不允许改变预置成员顺序", "DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
				return;
			}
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


			// Process, currency and entity members skip moveShare; the rest also reorder the
			// shared copies under shared copies of the parent.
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


	/**
	 * Saves the two swapped members and their shared copies in one transaction; a failure rolls
	 * back and is rethrown as a business exception.
	 */
	private void saveMembers(DynamicObject[] objs, List<DynamicObject> overShares) {
		try (TXHandle tx = TX.required("dim_member_move")) {
			try {
				SaveServiceHelper.save(objs[0].getDataEntityType(), objs);

				if (!CollectionUtils.isEmpty(overShares)) {
					SaveServiceHelper.save(overShares.get(0).getDynamicObjectType(), overShares.toArray());
				}

			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}

	}

	/**
	 * Shared copies (copyfrom) of either swapped member whose parent is shared take their source's
	 * new dseq, so their order follows. None are returned when the neighbour is null.
	 */
	private List<DynamicObject> getOverAllShareMembers(DynamicObject dyTree, DynamicObject dyTree2) {
		if (dyTree2 == null) {
			return new ArrayList<>(16);
		}
		long id = dyTree.getLong("id");
		long id2 = dyTree2.getLong("id");
		QFilter qFilter = new QFilter("copyfrom", "in", Arrays.asList(id, id2));
		DynamicObject[] allShares = BusinessDataServiceHelper.load(getPageCache().get(memberformCacheKey), "id, parent.storagetype, dseq, copyfrom.id", qFilter.toArray());

		Map<Long, List<DynamicObject>> groups = Arrays.stream(allShares).filter(x -> StorageTypeEnum.SHARE.getOIndex().equals(x.get("parent.storagetype"))).collect(Collectors.groupingBy(x -> x.getLong("copyfrom.id")));
		Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = groups.entrySet().iterator();
		List<DynamicObject> list = new ArrayList<>(10);
		while (iterator.hasNext()) {
			Map.Entry<Long, List<DynamicObject>> next = iterator.next();
			List<DynamicObject> value = next.getValue();
			if (id == next.getKey()) {
				value.forEach(x -> x.set("dseq", dyTree.get("dseq")));
			} else {
				value.forEach(x -> x.set("dseq", dyTree2.get("dseq")));
			}

			list.addAll(value);
		}
		return list;
	}


	/**
	 * Mirror of moveUpMember: swaps dseq with the next sibling, the one with the smallest larger
	 * dseq. A member whose dseq equals the parent's largest is already last.
	 */
	private void moveDownMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = getDSeq(Long.parseLong(id));//当前选中行的顺序号

		int maxseq = getMaxDSeq(Long.parseLong(queryParentId(id, getPageCache().get(memberformCacheKey))));//当前选中行所在层次的最大顺序号
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		if (seq == maxseq) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。",
					"DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf1 = new QFilter("dseq", ">", dyTree.getInt("dseq"));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));// parent
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = {filter, qf1};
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


			// Process, currency and entity members skip moveShare, as in moveUpMember.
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
	 * For each shared copy of each member's parent, finds that copy's shared child for the member
	 * and gives it the member's dseq, then saves them all. The storage type is compared with the
	 * char '3'.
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
		SaveServiceHelper.save(treeDataEntities);
	}

	/**
	 * dseq of the member, or 1 when not exactly one row matches.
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
	 * Largest dseq among the children of id, or 0 when it has none; used to append after the last
	 * child.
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

	/**
	 * Row click: re-enables the add buttons and caches the dimension's member entity and form
	 * under entity and memberform. It caches the clicked member under membertreeid, then resets
	 * buttons for the row's node type.
	 */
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

		if(dcs != null && dcs.size()==1) {
			String memberform = dcs.get(0).getString("memberform");
			String entityId = dcs.get(0).getString("membermodel");

			// 缓存处理
			pg.put("entity", entityId);
			pg.put("memberform", memberform);

			DynamicObject selectDynamicObject = getModel().getEntryRowEntity("treeentryentity", evt.getRow());
			if (selectDynamicObject == null){
				return;
			}

			String selectMemberId = selectDynamicObject.getString("memberid");
			pg.put("membertreeid", selectMemberId);
			refreshButtonOnCurrentRow();
		}
	}

	/**
	 * Shared rows (any type other than STORE) keep edits only as SHARE_E. They never allow cut,
	 * paste or adding children, but may add shares. Stored rows enable all edits;
	 * setStatusOfBaritem then applies the non-legal view rules.
	 */
	private void refreshButtonOnCurrentRow() {
		DimNodeType nodeType = getCurrentRowNodeType();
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

	/**
	 * Node type of the current grid row. With no current row it reports SHARE_V, so callers handle
	 * that case as a virtual row.
	 */
	private DimNodeType getCurrentRowNodeType() {
		IDataModel model = getModel();
		DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
		if (entryRowEntity == null) {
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
		// Once a parent has no children left in the model, and still exists, it becomes a leaf. A
		// parent stored as dynamic is also switched to stored, in its row and in the OLAP cube.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent", "=", parentId));
		if (!QueryServiceHelper.exists(entityName, filter.toArray())
				&& QueryServiceHelper.exists(entityName, parentId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
			dynamicObject.set("isleaf", 1);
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

		// The columns the dimension shows, plus memberid, longnumber, nodetype, creator and
		// createtime, which the grid always needs.
		DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign(entityName,appId);
		List<String> properties = new ArrayList<String>(Arrays.asList(dimEnum.getShowlist()));

		properties.add("memberid");
		properties.add("longnumber");
		properties.add("nodetype");
		properties.add("creator");
		properties.add("createtime");
		return properties;
	}


    /**
     * Query field list for the member grid. It aliases id as memberid and adds names for the
     * modifier, creator and up to ten custom properties. Entity-specific fields follow;
     * eb_datetypemembertree replaces the whole list with its own.
     */
    public String getSelectMemberFields(String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,"
                + "number,dseq,parent,aggoprt,storageType,modifier.name as modifier"
                + ",modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator "
                + ",description,model,dimension ,dpropertyid1.name as dpname1,"
                + "dpropertyid1.propertyid.name as dppaname1,"
                + "dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,"
                + "dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,"
                + "dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,"
                + "dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,"
                + "dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,"
                + "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,"
                + "dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,"
                + "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,"
                + "dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";

        if("bcm_entitymembertree".equals(menberentityid)) {
            selectMemberFields += ",cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";

        }
        if("bcm_accountmembertree".equals(menberentityid)) {
            selectMemberFields += ",accounttype,drcrdirect,datatype";
        }
        if( "bcm_periodmembertree".equals(menberentityid)) {
            selectMemberFields +=",effdate,expdate";
        }
        if("bcm_scenemembertree".equals(menberentityid)) {
            selectMemberFields += ",enablehisrec,dchangetype";
        }
        if ("bcm_eb_versionmembertree".equals(menberentityid)){
            selectMemberFields += ",vtype";
        }

        if("eb_datetypemembertree".equals(menberentityid)){
            selectMemberFields = "id,id as memberid,name,"
                    + "number,dseq,parent,aggoprt,storageType,modifier.name as modifier"
                    + ",modifyTime,isleaf,level,description"
                    + ",versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
        }
        return selectMemberFields;
    }

    // 禁止操作预置成员
    private String checkMove(String entityId) {
        // Empty string when moving is allowed; a message when the member is preset in a protected
        // entity.
        String selDimension = getPageCache().get(memberformCacheKey);
        if(isContainDimension(selDimension)){
            String entityName = getPageCache().get(memberformCacheKey);
            QFilter filter1 = new QFilter("id", "=", LongUtil.toLong(entityId));
            DynamicObject dy = QueryServiceHelper.queryOne(entityName, "issysmember", new QFilter[]{filter1});
            if (dy != null && dy.getInt("issysmember") == 1) {
               return String.format(ResManager.loadKDString("%s预置成员不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", new Object[0]), getDimensionNameBySelect(selDimension));
            }
        }

        return "";
    }



    private boolean isContainDimension(String selDimension) {
        return Arrays.asList(dims).contains(selDimension);
    }

    /**
     * Localized possessive name of the protected entity, used in the tip; other entities get a
     * generic word.
     */
    private String getDimensionNameBySelect(String selDimension) {
        if(selDimension.equals("bcm_fymembertree")){
            return ResManager.loadKDString("财年的","DimensionDisplayList_141","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_periodmembertree")){
            return ResManager.loadKDString("期间的","DimensionDisplayList_142","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_processmembertree")){
            return ResManager.loadKDString("过程的","DimensionDisplayList_143","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_currencymembertree")){
            return ResManager.loadKDString("币别的","DimensionDisplayList_144","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_audittrialmembertree")){
            return ResManager.loadKDString("审计线索的","DimensionDisplayList_145","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_changetypemembertree")){
            return ResManager.loadKDString("变动类型的","DimensionDisplayList_146","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_icmembertree")){
            return ResManager.loadKDString("往来组织的","DimensionDisplayList_147","fi-bcm-formplugin",new Object[0]);
        }


        return ResManager.loadKDString("该","DimensionDisplayList_148","fi-bcm-formplugin",new Object[0]);
    }



    /**
     * Lazy load of a grid row's children when the row is expanded.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

        String dimensionID = getPageCache().get(dimensionCacheKey);

        DynamicObject obj = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");
        // 判断下级成员是否已经拉取过，避免每次都从服务器上拉取
        try {
            // If the next row is already a named child of this row, the children were loaded and
            // nothing is queried. Errors in this check are logged and loading goes on.
            DynamicObject next = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
            if (next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter dimFilter = new QFilter("dimension", "=", Long.parseLong(dimensionID));

        // The parent is fetched together with its children, so members holds one row more than the
        // children; that is why collapseExpNode gets size - 1.
        QFilter memFilter = new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId));
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status", "!=", "A"));
        String menberentityid = getPageCache().get(memberformCacheKey);
        // Entity children skip expired members and keep only enabled schemes; share pop-up data is
        // prepared for the insert.
        if("bcm_entitymembertree".equals(menberentityid)) {
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            setNotOpenSchemeFilter(qFilters, modelFilter);
            //处理共享成员的弹出框
            sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[]{}), "dseq");
        if (members.size() < 1) {
            return;
        }
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, null).toArray(new DynamicObject[0]);
        };

        // 获取当前界面的appId;
        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        updateMember(menberentityid, qFilters.toArray(new QFilter[]{}),selectMemberFields);
        // Inserts the rows below the expanded row. The share data is then removed from ThreadCache
        // so it does not leak into later work on the same thread.
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, fetch, menberentityid);
        ThreadCache.remove("sharePop_cache_01");    //移除缓存
        ThreadCache.remove("sharePop_cache_02");
        ThreadCache.remove("sharePop_cache_03");

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        getView().updateView("treeentryentity", evt.getRowKey());
        this.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // 并重新选中当前行
        int[] selectRows = treeEntry.getSelectRows();
        // Adds the expanded row to the selection and caches its node id as expanded.
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));

    }

    /**
     * Description: 共享成员弹出框属性设置
     */
    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter, String longnumber) {
        // Caches pop-up data for shared entity members in the expanded subtree, that is, with a
        // long number equal to or below it. For each, the last business-change entry's type and
        // effective date and the member name go into ThreadCache, keyed by long number. Members
        // with no change entries are skipped, and empty maps are not cached.
        QFilter storageTypeQf = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index);

        // Long numbers are matched with the Entity root prefix, added when missing.
        longnumber = longnumber.startsWith("Entity") ? longnumber : "Entity!" + longnumber;
        QFilter longNumberQf = new QFilter("longnumber", "like", longnumber + "!%").or("longnumber", "=", longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree", "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,longnumber", new QFilter[]{modelFilter, dimFilter, storageTypeQf, longNumberQf});
        //一个map放变动类型  一个map放生效日期  一个map放名称
        Map<String, String> mapChangeType = new HashMap<>(16);
        Map<String, String> mapEffDate = new HashMap<>(16);
        Map<String, String> mapName = new HashMap<>(16);    //因为longnumber是唯一的  可以用这个来区分共享成员
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            // 须判断是否存在 为空则不添加到map中  为空则不展示弹窗
            if (collections.size() == 0) {
                continue;
            }
            mapChangeType.put(shareDy.getString("longnumber"), collections.get(collections.size() - 1).getString("changetype"));
            mapEffDate.put(shareDy.getString("longnumber"), collections.get(collections.size() - 1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"), shareDy.getString("name"));
        }
        if (mapChangeType.size() > 0) {
            ThreadCache.put("sharePop_cache_01", mapChangeType);
            ThreadCache.put("sharePop_cache_02", mapEffDate);
        }
        if (mapName.size() > 0) {
            ThreadCache.put("sharePop_cache_03", mapName);
        }
    }

    /**
     * Collapses rowCount rows starting at beginRow; a count of zero does nothing.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }


    /**
     * 获取已启用的合并方案，按方案过滤成员
     */
    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter) {
        // Limits members to the model's enabled schemes; with none enabled, no scheme filter is
        // added.
        QFilter openCls = new QFilter("isenable", "=", "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("bcm_cslscheme",
                "id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = Arrays.stream(clsSchemes).map(x -> x.getLong("id")).collect(Collectors.toSet());
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }


    private void invokeOperation() {
        // Opens the batch import start form with one plugin entry naming the import class for the
        // cached member entity, plus the model id. The bill form is the import entity:
        // bcm_extmemberimp for extended structures, otherwise the entity with tree replaced by
        // imp, so bcm_scenemembertree becomes bcm_scenememberimp.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> param = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin1 = new LinkedHashMap<>();
        plugin1.put("Type", 0);
        plugin1.put("_Type_", "Plugin");
        plugin1.put("ClassName", getPluginClassName());
        plugin1.put("Enabled", true);
        plugin1.put("rowKey", null);
        plugin1.put("modelid", getModelId());
        plugins.add(plugin1);
        param.put("plugins", plugins);
        showParam.setCustomParams(param);
        DynamicObject select;
        if("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))){
            select = getSelectExtDimensionDynamicObject();
            showParam.setCustomParam("BillFormId", "bcm_extmemberimp");
        }else {
            select = getSelectDimensionDynamicObject();
            showParam.setCustomParam("BillFormId", getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
        }

        if (select != null) {
            showParam.setCustomParam("ListName", select.getLocaleString("name").getLocaleValue());
        }
        showParam.setCustomParam("ServiceAppId", getBizAppId());
        showParam.setCustomParam("modelid", getModelId());
        showParam.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
        showParam.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("isfileimport", "1");
        showParam.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        getView().showForm(showParam);
    }


    @SDKMark
    public String getPluginClassName() {
        // Import plugin class for the cached member entity; an empty string for any other entity.
        String pluginClassName;
        switch (getPageCache().get(memberformCacheKey))
        {
            case "bcm_entitymembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                break;
            case "bcm_accountmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                break;
            case "bcm_changetypemembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                break;
            case "bcm_userdefinedmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                break;
            case "bcm_icmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                break;
            case "bcm_currencymembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                break;
            case "bcm_audittrialmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                break;
            case "bcm_scenemembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                break;
            case "bcm_structofextend":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                break;
            default:
                pluginClassName = "";
        }


        return pluginClassName;
    }

    /**
     * The bdcurrency control is created with this page as its F7 listener, so beforeF7Select can
     * filter it.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().equals("bdcurrency")) {
            BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }


    /**
     * Deletes shared copies left at the old place by a paste, unless the target itself is shared.
     * Shared copies (share 1) of the cut members are removed when their parent copies the cut
     * member's old parent; leaf flags are fixed first. The cut row, target row and old parent must
     * all be found.
     */
    private void pasteShare2() {
        String entityId = getPageCache().get(memberformCacheKey);
        String[] pkStr = getPageCache().get("allcutmember").split(",");
        Long[] pks = LongUtil.toLongList(Arrays.asList(pkStr)).toArray(new Long[pkStr.length]);
        long cutmember = Long.parseLong(getPageCache().get("cutmember"));
        long pasteId = Long.parseLong(getPageCache().get("selectedpasteId"));
        QFilter qf = new QFilter("id", "=", cutmember);
        qf.or("id", "=", pasteId);
        // 得到剪切与粘贴的树形成员节点
        DynamicObjectCollection cutAndPaste = QueryServiceHelper.query(entityId, "id, member, parent, share", qf.toArray());
        // 过滤出剪切出来的树形成员节点
        DynamicObject cutDyTree = cutAndPaste.stream().filter(x -> x.getLong("id") == cutmember).findFirst().get();
        // 过滤出粘贴的树形成员节点
        DynamicObject pasteDyTree = cutAndPaste.stream().filter(x -> x.getLong("id") == pasteId).findFirst().get();
        if (pasteDyTree.getInt("share") != 1) { //判断所选节点是否是共享节点
            List<Long> dyls = new ArrayList<>();
            List<Long> memberls = new ArrayList<>();
            if (pks.length != 0) {
                // 得到父节点
                long parentId = cutDyTree.getLong("parent");
                // 得到剪切数据和父节点数据集
                QFilter qFilter = new QFilter("id", "in", pks);
                qFilter.or("id", "=", parentId);
                DynamicObjectCollection cutAndParTrees = QueryServiceHelper.query(entityId, "id, member.id", qFilter.toArray());
                // 过滤出父节点
                DynamicObject cutParentDyTree = cutAndParTrees.stream().filter(x -> x.getLong("id") == parentId).findFirst().get();
                // 移除父节点
                cutAndParTrees.remove(cutParentDyTree);
                // memberls为剪切出来的树形成员的 源数据的id
                for (DynamicObject cutDy : cutAndParTrees) {
                    memberls.add(cutDy.getLong("member.id"));
                }
                // 过滤获取对应的共享树形数据(剪切出来的源数据id和父节点都相同)
                QFilter filter2 = new QFilter("member.id", "in", memberls);
                QFilter filter21 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
                QFilter filter3 = new QFilter("share", "=", 1);
                QFilter[] filters = new QFilter[]{filter2, filter21, filter3};
                DynamicObjectCollection dcs = QueryServiceHelper.query(entityId, "id,parent.member", filters);
                // 收集删除的共享树形id,如果共享节点存在剪切的父节点上则删除(目标位置不删除原有的成员)
                if (dcs != null && !dcs.isEmpty()) {
                    for (DynamicObject dy : dcs) {
                        if (dy.getLong("parent.member") == cutParentDyTree.getLong("member.id")) {
                            dyls.add(dy.getLong("id"));
                        }
                    }
                }

            }
            afterDelShareUpdateIsleaf(cutDyTree, dyls);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId), dyls.toArray());// 删除共享树形数据
        }
    }

    /**
     * 剪切时查询的成员字段
     *
     * @return
     */
    private String getCutSelectProties() {
        return "number,isleaf,parent,longnumber,level,dseq,id,modifytime,modifier,member.id";
    }

    /**
     * 检查维度成员是否有多维数据
     *
     * @param memberNums
     * @param dimensionNum
     * @return true：存在数据，false：不存在数据
     */
    public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
        // True when any of the numbers has OLAP data in the model chosen in the model F7.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
        String modelNum = dynamicObject.getString("number");
        return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
    }

    /**
     * 同步维度成员
     */
    private void sychDimMember() {
        // Opens the member sync form in a sub-tab.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(formShow);
    }

    // 组织关系视图
    private void dimensionOrgView() {
        // Opens the organisation relation view for the cached dimension and model in a new tab.
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除科目存储结构
     *
     * @param pks
     */
    private void deleteAccountpart(Object[] pks) {
        // For account members only: among the given tree rows, stored ones have their account part
        // structure rows deleted. Other entities, or an empty input, do nothing.
        if (pks == null || pks.length <= 0) {
            return;
        }
        String menberentityid = this.getPageCache().get(memberformCacheKey);
        if ("bcm_accountmembertree".equals(menberentityid)) {
            DynamicObjectType dtType = BusinessDataServiceHelper.newDynamicObject(menberentityid).getDataEntityType();
            Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
            DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
            pks = Arrays.asList(records).stream().filter(x -> (StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype")))//获取存储类型的科目
            ).map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
        }
    }

    /**
     * 不允许在个体组织为控股组织成员下建立组织层次关系。
     *
     * @param dimensionID
     */
    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId) {
        // Entity only: throws when another member names the selected one as its ctrlorg.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
        String dimensionNum = dimension.getString("number");
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(selectMemberId), "bcm_entitymembertree");
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", this.getModelId());
            qfBuilder.add("ctrlorg", "=", member.getLong("id"));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null) {
                throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "DimensionDisplayList_158", "fi-bcm-formplugin",
                        new Object[]{}));
            }
        }
    }

    /**
     * TreeView 展示 一级组织管理视图
     */
    protected void buildCslTree() {
        // Builds the scheme tree and clicks a node, which loads entity members through the click
        // listener. The node is the last clicked scheme, else the cslschemeId form parameter, else
        // the first enabled organisation view (nodetype 1), else the root. Errors disable
        // add-scheme and are shown.
        TreeView treeView = this.getControl("cslschemetree");
        long modelId = this.getModelId();
        if (modelId == 0) {
            return;
        }
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
            IPageCache pageCache = this.getPageCache();
            String schemeId = pageCache.get("csltreenodeclick");
            pageCache.put("cache_root", root.getId());
            if (StringUtils.isEmpty(schemeId)) {
                schemeId = (String) this.getFormCustomParam("cslschemeId");
            }

            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);

            if (schemeId == null) {
                for (TreeNode tn : nodeList) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()),
                            "bcm_cslscheme");
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemaddscheme"});
        } catch (KDBizException ex) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddscheme"});
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 组织视图分类新增
     */
    private void addCslSchemeGroup() {
        // Adds a category under the focused category; a focused organisation view (nodetype 1) is
        // refused. Closing the form rebuilds the tree.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }

        //a.获取页面上挂载的树形控件对象
        TreeView treeView = getControl("cslschemetree");

        //b.获取当前的树节点id
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //c.组件设置对象，设置目标动态表单
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal); // 弹出方式
        parameter.setFormId("bcm_cslscheme"); // 组织视图

        /*
         * d.设定父节点，设置页面交互监听
         */
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", this.getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
        getView().showForm(parameter);
    }

    /**
     * 组织视图分类修改
     */
    private void editCslSchemeGroup() {
        // Edits the focused view or category; a row deleted in the meantime gives a tip. Closing
        // the form rebuilds the tree.
        TreeView treeView = getControl("cslschemetree");
        //获取当前的树节点id
        String focusNodeId = treeView.getTreeState().getFocusNodeId();

        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类", "DimensionDisplayList_162",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 如果组织视图被其他人删除了，需要给出提示
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(focusNodeId))});
        if (dy == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);

        if ("0".equals(dy.getString("nodetype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207",
                    "fi-bcm-formplugin", new Object[0]));
        }
        getView().showForm(baseShowParameter);
    }

    /**
     * 组织视图点击之后刷新页面
     *
     * @param cslTree
     */
    private void cslTreeNodeClick(TreeView cslTree) {
        // Reloads entity members for the clicked scheme node, clearing search caches first since
        // results depend on the scheme.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");

        getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();
        //需要去赋对应的成员
        if (state.getFocusNode() != null) {
            TreeView dimTree = (TreeView) this.getView().getControl("treeviewap");
            String dimensionID = this.getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", "=", modelId);
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));

            // 根节点取所有启用的组织视图id，非根节点取该节点的组织视图id
            List<Long> cslschemeIds = null;
            // A root node (parentid empty or "0") loads levels 1 and 2 of every enabled scheme the
            // user may use, plus scheme 0. Any other node loads levels 2 and 3 of that scheme.
            if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString())
                    || "0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", "in", Arrays.asList(1, 2));
                QFilter qFilter = new QFilter("model", "=",
                        LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                qFilter.and("isenable", "=", "1");
                DynamicObjectCollection dyc = QueryServiceHelper
                        .query("bcm_cslscheme", "id", qFilter.toArray());
                CslSchemeServiceHelper.filterByPerm(dyc,
                        LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", "in", cslschemeIds);
            } else {
                memberFilters.add("level", "in", Arrays.asList(2, 3));
                memberFilters.add("cslscheme", "=",
                        ConvertUtil.convertStrToLong(state.getFocusNodeId()));
                cslschemeIds = Collections.singletonList(
                        ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            }

            // The cache key gets an empty scheme part when more than one id is listed, so the root
            // always clears the same entry; for example [7, 9, 0] gives "".
            String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(
                    this.getView().getFormShowParameter().getFormId() + "_" + modelId + "_"
                            + dimensionID + "_" + cslId);

            // 刷新分录树，缓存当前选中的左侧视图树节点
            this.getPageCache().put("csltreenodeclick", state.getFocusNodeId());
            String selectMemberFields = this.getSelectMemberFields(menberentity);
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity,
                    selectMemberFields, memberFilters.toArray(), "dseq");
            setRateEntityLast(members);
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(menberentity, selectMemberFields,
                        filters, null).toArray(new DynamicObject[0]);
            };
            // No members disables member edits and leaves the grid empty.
            if (members.size() == 0) {
                this.getView().setEnable(Boolean.valueOf(false),
                        new String[]{"baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm"});
                return;
            } else {
                this.getView().setEnable(Boolean.valueOf(true),
                        new String[]{"baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm"});
            }
            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> properties = getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = getControl("treeentryentity");
            String keepTree = this.getPageCache().get("keepTree");
            Long parentId = 0L;
            String id = state.getFocusNode().get("parentid").toString();
            // A non-root view needs a level-2 member with a parent; without one it is a data
            // error.
            if (!StringUtils.isEmpty(id) && !"0".equals(id)) {
                Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
                parentId = first.orElse(0L);
                if (0L == parentId) {
                    DimensionDisplayList.log.error(members.toString());
                    this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin",
                            new Object[]{}));
                    return;
                }
            }
            updateMember(menberentity, memberFilters.toArray(), selectMemberFields);
            TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
            DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());
            if (!"true".equals(keepTree)) {
                this.getPageCache().put("expendIds", null);
            }
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", Boolean.valueOf(false));
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
            treeEntry.selectRows(0);
        }
        this.getView().updateView("treeentryentity");
    }

    /**
     * 新组织视图上的新增方法
     */
    private void addScheme() {
        // Adds a new view. The focused node becomes its parent only when it is a category; a
        // focused view, or none, gives no parent.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject scheme = focusNodeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId),
                "bcm_cslscheme",
                "nodetype");
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin",
                new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", this.getModelId());
        parameter.setCustomParam("isScheme", true);
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        getView().showForm(parameter);

    }

    /**
     * 科目账表视图
     */
    private void dimensionAccView() {
        // Opens the account view modally for the cached dimension and model.
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // rateentity成员要放在最后
    private void setRateEntityLast(DynamicObjectCollection members) {
        // Moves members numbered RateEntity, compared ignoring case, to the end of the list.
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }
	/**
	 * 打开显示方式配置
	 */
	private void openShowConfig() {
		// The tree/table choice is offered only for entity, account and user-defined members;
		// extended and intercompany members are already lists.
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		if(StringUtils.isEmpty(dimensionID)){
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dimension = getDimension(dimensionID);
		String membermodel = dimension.getString("membermodel");
		if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
			return;
		}
		if(!"bcm_entitymembertree".equals(membermodel) && !"bcm_accountmembertree".equals(membermodel)
				&& !"bcm_userdefinedmembertree".equals(membermodel)){
			this.getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
			return;
		}else{
			FormShowParameter showParameter = new FormShowParameter();
			String showconfig = this.getPageCache().get("pageItem")==null?"show_tree":this.getPageCache().get("pageItem");
			showParameter.setCustomParam("pageItem", showconfig);
			showParameter.setFormId("bcm_dim_showconfig");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"show_config_callback");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Rebuilds the dimension in the mode just chosen. Table mode for the three entities sets the
	 * member entity and reloads. Entity in the consolidation application shows and builds the
	 * scheme tree. Anything else reloads the tree and hides the left panel.
	 */
	private void buildMembersData(DynamicObject dimension) {
		String dimensionNumber = dimension.getString("number");
		String dimMemberSign = dimension.getString("membermodel");
		getPageCache().put("dimensionNum", dimensionNumber);
		String pageItem = getPageCache().get("pageItem");
		if ("show_table".equals(pageItem)) {
			if("bcm_entitymembertree".equals(dimMemberSign)
					|| "bcm_accountmembertree".equals(dimMemberSign)
					|| "bcm_userdefinedmembertree".equals(dimMemberSign)){
				getPageCache().put(memberformCacheKey, dimMemberSign);
				TreeView tree = (TreeView) this.getView().getControl("treeviewap");
				treeOnClick(tree);
			}
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
			getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
			buildCslTree();
			this.getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap3", "flexpanelap7" });
			this.getView().setVisible(true, new String[] { "splitcontainerap2", "flexpanelap3" });
			SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
			container.hidePanel(SplitDirection.left, false);
			this.getView().setEnable(true, new String[] { "baritemaddsub", "baritemaddlevel", "baritemaddshare",
					"baritemaddscheme", "baritemmove", "baritemap" });
		} else {
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			treeOnClick(tree);
			this.getView().setVisible(true, new String[] { "splitcontainerap2", "flexpanelap3" });
			this.getView().setVisible(false, new String[] { "splitcontainerap1" });
			this.getView().setVisible(false, new String[] { "splitcontainerap3" });
			this.getView().setVisible(false, new String[] { "flexpanelap7" });
			SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
			container.hidePanel(SplitDirection.left, true);
		}
	}

	/**
	 * 组织树形维度
	 * @param dimension
	 */
	protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
		// Loads the tree grid for a standard dimension; extended dimensions only set the member
		// entity and return.
		String membEntityId = null;
		String dimensionNum = dimension.getString("number");
		getPageCache().put("dimensionNum", dimensionNum);
		if ("true".equals(getPageCache().get("isExtDim"))) {
			getPageCache().put(memberformCacheKey, "bcm_dimension_ext"); // 扩展维度只有一个本身
			return;
		}
		membEntityId = dimension.getString("membermodel");
		String menberentityid = membEntityId;
		getPageCache().put(memberformCacheKey, menberentityid);
		handleOnClickCommonEvent(dimensionNum);
		QFBuilder memberFilters = new QFBuilder();
		memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		memberFilters.add("status", "!=", "A");
		QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
		ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
		memberFilters.add(qcd);
		// Large entities load only levels 1 and 2 at first; deeper levels arrive through
		// queryTreeNodeChildren.
		boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
		if (isVirtual) {
			memberFilters.add("level", "in", Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)));
		}
		if ("bcm_entitymembertree".equals(menberentityid)) {
			memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
		}
		String selectMemberFields = getSelectMemberFields(menberentityid);
		DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid,
				selectMemberFields, memberFilters.toArray(), "dseq");
		StoredMemberFetch fetch = (ids) -> {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, "dseq")
					.toArray(new DynamicObject[0]);
		};
		// 如果成员空，不加载。
		if (members.size() == 0)
			return;

		// Period dates stored as month-day text starting with a digit, such as "1月31日", are split
		// into month 1 and day 31 and converted with PeriodLangENEnum. When both months are "0",
		// both dates are blanked.
		if ("bcm_periodmembertree".equals(menberentityid)) {
			members.stream().forEach(dynamicObject -> {
				String effdate = dynamicObject
						.getString("effdate");
				String expdate = dynamicObject
						.getString("expdate");
				if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate)
						&& effdate.substring(0, 1).matches("[0-9]+")) {
					String effmouth = effdate.substring(0, effdate.indexOf("月"));
					String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
					String expmouth = expdate.substring(0, expdate.indexOf("月"));
					String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));

					String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth),
							Integer.parseInt(effday));
					String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth),
							Integer.parseInt(expday));
                    if("0".equals(effmouth) && "0".equals(expmouth)){
                        dynamicObject.set("effdate","");
                        dynamicObject.set("expdate","");
                    }else{
                        dynamicObject.set("effdate",neweffdate);
                        dynamicObject.set("expdate",newexpdate);
                    }
				}
			});
		}

		String appId = getView().getFormShowParameter().getAppId();
		List<String> properties = getProperties(menberentityid, appId);
		TreeEntryGrid treeEntry = this.getControl("treeentryentity");
		String keepTree = this.getPageCache().get("keepTree");
		updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
		TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
		// 只展开到第二级，或按需折叠
		if (isVirtual) {
			// With virtual loading the root stays expanded and the rest collapsed; otherwise
			// everything expands, unless keepTree asks for refreshMembers's state to be kept.
			treeEntry.setCollapse(true);
			treeEntry.expandOne(0);
		} else if (!"true".equals(keepTree)) {
			treeEntry.setCollapse(false);
		}

		// 匹配成员树的列属性
		DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
		// All property columns are hidden, then this entity's are shown.
		DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
		this.getView().setVisible(false, allp.getShowlist());
		this.getView().setVisible(true, showpro.getShowlist());
		if (!"true".equals(keepTree)) {
			this.getPageCache().put("expendIds", null);
		}
		// The cycle column is hidden for every dimension except DataType.
		if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
			List<String> list = new ArrayList<String>();
			list.add("cycle");
			Map<String, Object> visableMap = new HashMap<String, Object>();
			visableMap.put("visible", Boolean.valueOf(false));
			visableMap.put("keys", list.toArray());
			getClientViewProxy().addAction("setVisible", visableMap);
		}
		treeEntry.selectRows(0);
	}

	/**
	 * 列表成员
	 */
	protected void buildMemberList() {
		// Reloads the table-mode bill list for the model without shared rows, ordered by level and
		// dseq, and clears the selection.
		BillList billlist = (BillList) this.getControl("billlistapcom");
		QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
		qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		billlist.setClearSelection(Boolean.TRUE);
		billlist.setOrderBy("level,dseq");
		billlist.setFilter(qf);
		billlist.refresh();
	}

	/**
	 * 清除指向这些成员的关联存储成员
	 */
	private void updateRedirectMember(DynamicObjectCollection docs,String entityNumber) {
		// 非共享成员ID
		Set<Long> ids = docs.stream()
				.filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))
				.map(x -> x.getLong("id")).collect(Collectors.toSet());

		// Rows of the same entity whose assostoremem points at a deleted non-shared member get 0,
		// then are updated.
		QFilter qf = new QFilter("assostoremem", "in", ids);
		DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id, assostoremem", qf.toArray());
		if(load == null || load.length ==0) {
			return;
		}
		List<DynamicObject> assostoremem = Arrays.stream(load).map(x -> {
			x.set("assostoremem", Long.valueOf(0L));
			return x;
		}).collect(Collectors.toList());
		SaveServiceHelper.update( assostoremem.toArray(new DynamicObject[0]));
	}

	/**
	 * In table mode for the three list entities, each row's status column is replaced by the names
	 * of custom properties 1 to 10 joined with ";", so "A", empty, "B" give "A;B;". Scanning stops
	 * at a name that already holds ";".
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int arg0, int arg1) {
				DynamicObjectCollection rows = super.getData(arg0, arg1);
				String dimMemberSign = DimensionDisplayList.this.getPageCache().get(memberformCacheKey);
				if (!"show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))){
					return rows;
				}
				if(!"bcm_entitymembertree".equals(dimMemberSign)
						&& !"bcm_accountmembertree".equals(dimMemberSign)
						&& !"bcm_userdefinedmembertree".equals(dimMemberSign)){
					return rows;
				}
				if (rows.isEmpty()){
					return rows;
				}
				for (DynamicObject row : rows) {
					StringBuilder dpropertyId = new StringBuilder();
					for (int i = 1; i <= 10; i++) {
						if (Objects.isNull(row.get("dpropertyid" + i + ".name"))){
							continue;
						}
						String str = row.getString("dpropertyid" + i + ".name");
						if (!StringUtils.isNotEmpty(str)){
							continue;
						}
						if (!str.contains(";")){
							dpropertyId.append(str).append(";");
						} else {
							break;
						}
					}
					if (StringUtils.isNotEmpty(dpropertyId.toString())) {
						row.set("status", dpropertyId.toString());
					} else {
						row.set("status", "");
					}
				}
				return rows;
			}
		});
	}

	/**
	 * Table-mode list form for a member tree entity; null for any other entity.
	 */
	private String mappedList2TreeOfDim(String membermodel) {
		switch (membermodel){
			case "bcm_entitymembertree":
				return "bcm_entitymember_list";
			case "bcm_accountmembertree":
				return "bcm_accountmember_list";
			case "bcm_userdefinedmembertree":
				return "bcm_udefinedmember_list";
			default:
				return null;
		}
	}

	/**
	 * Binds the bill list to the list form and entity of the current member model, and clears the
	 * cached entry entity descriptions.
	 */
	protected void setBillListFormId() {
		String memberModel = getCacheSource();
		String memberList = mappedList2TreeOfDim(memberModel);
		BillList billList = (BillList) this.getView().getControl("billlistapcom");
		billList.setBillFormId(memberList);
		billList.getContext().getEntryEntityDtos().clear();
		billList.setEntityId(memberModel);
		billList.setEntryEntity(memberModel);
	}

	/**
	 * Returns PRE_SOURCE, or stores and returns the entity tree when it is unset.
	 */
	protected String getCacheSource() {
		if (this.getPageCache().get("presource") != null)
			return this.getPageCache().get("presource");
		else
			this.getPageCache().put("presource", "bcm_entitymembertree");
		return "bcm_entitymembertree";
	}

	/**
	 * 设置列表字段对应的值
	 */
	private void setValueOfDim(PackageDataEvent e,BillList billlistap){
		// Fills computed cells. Account scale is looked up by account number; for user-defined
		// members the shield rule is shown with its trailing comma cut, and the permission class
		// number is matched by entity id. Each lookup runs for every cell.
		ColumnDesc cd=(ColumnDesc) e.getSource();
		String key=	cd.getKey();
		String entityName = billlistap.getEntityId();
		if("bcm_accountmembertree".equals(entityName) && "accountscale".equals(key)){
			String selectField = "accountnumber,scale";
			QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
			Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bcm_accountscale",selectField,qfBuilder.toArray());
			if(accountMap!=null&&accountMap.size()>0){
				Iterator<Map.Entry<Object, DynamicObject>> iterator=accountMap.entrySet().iterator();
				while(iterator.hasNext()){
					DynamicObject value=iterator.next().getValue();
					if(value!=null&&e.getRowData().getString("number").equals(value.getString("accountnumber"))){
						e.setFormatValue(value.getInt("scale"));
					}
				}
			}
		}

		else if("bcm_userdefinedmembertree".equals(entityName)){
			if("shielddim".equals(key)){
				String value = ShieldRuleBulider.getRuleStrByMem(getPageCache().get(dimensionCacheKey) , e.getRowData().getLong("id"));
				if (value != null && value.endsWith(",")) {
					value = value.substring(0, value.length() - 1);
				}
				e .setFormatValue(value);
			}
			if("permclass.number".equals(key)){
				QFilter qFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
				qFilter.and("entityname", "=", billlistap.getEntityId());
				Map<Object, DynamicObject> dyMaps = BusinessDataServiceHelper.loadFromCache("bcm_permclass_entity",
						"permclass.number, entityid",qFilter.toArray());
				if(dyMaps==null|| dyMaps.size()==0)return;
				Iterator<Map.Entry<Object, DynamicObject>> iterator=dyMaps.entrySet().iterator();
				while(iterator.hasNext()){
					DynamicObject value=iterator.next().getValue();
					if(value!=null&&value.getLong("entityid")==e.getRowData().getLong("id")){
						e .setFormatValue(value.getString("permclass.number"));
					}
				}
			}
		}

	}
	/**
	 * On a non-legal organisation view of Entity, add-sub and add-level are disabled, and
	 * add-share follows the model's isAllowImpNonStatutoryView. Legal views, unknown schemes and
	 * other dimensions keep the current state.
	 */
	private void setStatusOfBaritem(){
		String cslSchemeId = this.getPageCache().get("csltreenodeclick");
		Long dimId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
		DynamicObject dimension = getDimension(dimId.longValue());
		String number = dimension.getString("number");
		if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber().equals(number)) {
			DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray());
			if (org == null || org.getBoolean("islegalorgview")) {
				return;
			}
			this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isAllowImpNonStatutoryView")) {
				this.getView().setEnable(true, "baritemaddshare");
			}else{
				this.getView().setEnable(false, "baritemaddshare");
			}
		}
	}
}
