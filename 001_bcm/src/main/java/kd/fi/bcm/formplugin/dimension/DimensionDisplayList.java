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

/**
* 维度成员页面
*/


public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

private static final String ALL_MEMBERS = "allMembers";

private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";

protected static String dimenRefreshKey = "research";

protected static String dimenMemRefreshKey = "memresearch";

protected static String dimensionCacheKey = "select";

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

public static final List<String> memberModels = Arrays.asList(
	"bcm_accountmembertree", "bcm_icmembertree", "bcm_userdefinedmembertree", "bcm_processmembertree",
	"bcm_audittrialmembertree", "bcm_mycompanymembertree", "bcm_rulemembertree");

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

private static final String[] dims = new String[] { "bcm_fymembertree", "bcm_periodmembertree",
"bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
"bcm_changetypemembertree", "bcm_icmembertree", };

private static final String[] numberWithoutOrg = new String[] { "Account", "Currency" };

private static final String[] number = new String[] { "Entity", "Account", "Currency", "Scenario" };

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

	// The form id is set only when the list has none yet, which avoids resetting a list already
	// bound to a member model.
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

		@Override
		public void treeNodeClick(TreeNodeEvent evt) {
			TreeView.TreeState state = tree.getTreeState();
			if (state.getFocusNode() != null) {
				// 只有 ID是必须的字段,其他的字段不保证真实状态下用不用
				String dimensionKeyID = state.getFocusNode().get(DimensionDisplayList.ID).toString();
				DynamicObject dimension = getDimension(dimensionKeyID);
				// 需要管理扩展维度和标准维度的成员页面模型

				// 标准维度会在缓存中维护最后选中的维度的成员模型
				// 添加一个缓存,来判断标准维度还是扩展维度
				if (QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID)) {
					getPageCache().put(DimensionDisplayList.ISEXTDIM, Boolean.TRUE.toString());
				} else {
					getPageCache().put(DimensionDisplayList.ISEXTDIM, Boolean.FALSE.toString());
					getPageCache().put(DimensionDisplayList.PRE_SOURCE, dimension.getString("membermodel"));
					setBillListFormId();
				}

				String dimensionNumber = dimension.getString("number");
				getPageCache().put("dimensionnumber", dimensionNumber);
				// Selecting the internal-company dimension creates its entity node first and then
				// points both "memberform" and "entity" at the internal-company member model.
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

				// The adjustment-period button follows the model's "isOpenAdjust" parameter and is
				// hidden for every dimension other than Period.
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

			// Runs even when no node is focused, so treeOnClick must cope with an empty selection.
			DimensionDisplayList.this.treeOnClick(tree);
		}
	});
	// 明细树表
	treeEntry.addRowClickListener(new RowClickEventListener() {

		@Override
		public void entryRowClick(RowClickEvent evt) {
			// A negative row index means no real row was clicked, so the UI state is left
			// unchanged.
			if (evt.getRow() >= 0) {
				resetUIStatusOnEntryClick(evt);
			}
		}
	});

	// Toolbar state is refreshed before children are loaded, so the buttons match the clicked row
	// even if loading its children fails.
	treeEntry.addCellClickListener(evt -> {
		setStatusOfBaritem();
		queryTreeNodeChildren(evt);
	});

	// 搜索框回车时查询成员
	Search se = getControl("searchap");
	se.addEnterListener(searchEvent -> {
		Object selectPk = treeEntry.getView().getModel().getValue("memberid");
		int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(DimensionDisplayList.treeentryentity);

		// Searching needs a selected member as its starting point; with none selected the enter
		// key does nothing.
		if (selectPk == null) { return; }

		if (StringUtils.isNotEmpty(searchEvent.getText())) {
			// The whole search event is kept as JSON so the up and down arrows can repeat the same
			// search later without the search box.
			String searchContent = JSON.toJSONString(searchEvent);
			getPageCache().put("search", searchContent);
			getPageCache().put("searchText", searchEvent.getText());
			getPageCache().put("lastsearch", selectPk.toString());
			getPageCache().put("lastselect", selectRow + "");
			// Direction 1 searches forward from the current row; the up arrow passes -1.
			dimensionMemberSearchAndUpdateShowView(searchContent, 1);
		}
	});

	// 方案树的点击
	TreeView cslTree = getView().getControl(cslschemetree);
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
			// The focused row key is cast straight to long, so the list's primary keys are
			// expected to be longs; queryOne then must find the row or curMember is null.
			long id = (long) billlistap.getFocusRowPkId();
			DynamicObject curMember = QueryServiceHelper.queryOne(billlistap.getEntityId(),
				"id,number,name,parent.number,longnumber", new QFilter[] { new QFilter(DimensionDisplayList.ID,
						"in", new long[] { id }) });
			onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"), false);
		}
	});

	billlistap.addSetFilterListener(event -> {
		// 动态设置列表过滤条件
		QFilter qf = new QFilter("model", "=", getModelId());
		qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		event.getQFilters().add(qf);
		if ("bcm_userdefinedmembertree".equals(billlistap.getEntityId())) {
			// The focused node's id narrows user-defined members to that dimension; this assumes a
			// dimension node is focused whenever the list shows bcm_userdefinedmembertree,
			// otherwise getFocusNode() yields null here.
			String dimensionKeyID = tree.getTreeState().getFocusNode().get(DimensionDisplayList.ID).toString();
			event.getQFilters().add(new QFilter("dimension", "=", Long.parseLong(dimensionKeyID)));
		}
		// Entity members sort by consolidation scheme first; every other model sorts by level,
		// then parent number, then dseq.
		if ("bcm_entitymembertree".equals(billlistap.getEntityId())) {
			event.setOrderBy("cslscheme.id,level,dseq");
		} else {
			event.setOrderBy("level,parent.number,dseq");
		}
	});

	billlistap.addPackageDataListener(e -> DimensionDisplayList.this.setValueOfDim(e, billlistap));
	billlistap.addCreateListDataProviderListener(DimensionDisplayList.this::beforeCreateListDataProvider);
}

public DynamicObject getDimension(String dimensionID) {
	return getDimension(LongUtil.toLong(dimensionID).longValue());
}

/**
 * Extension dimensions are checked first; an id found in neither table loads from bcm_dimension.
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
			// In CM mode a modal chooser for the new dimension opens and reports back through
			// "addNewDim"; otherwise the user must first confirm the irreversible add.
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
			// The id of the dimension to edit comes from the page cache under "select"; closing
			// the editor triggers the refresh handled under "research".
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
			// Up and down arrows only repeat a search already stored in the page cache by pressing
			// enter in the search box.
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
				// Unlike the enter handler, no null check is made on the selected member here, so
				// a search stored earlier with no current selection throws at toString().
				getPageCache().put("lastsearch", selectPk.toString());
				getPageCache().put("lastselect", selectRow + "");
				dimensionMemberSearchAndUpdateShowView(text, 1);
			}
		}
	}
}

private void addNewDimConfirm(String confirmCallBack) {
	String detailMsg = ResManager.loadKDString(
			"维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。",
			"DimensionDisplayList_11", "fi-bcm-formplugin", new Object[0]);
	// The confirm result returns to the given callback key, which lets each caller tell its own
	// confirmation apart.
	this.getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
		"DimensionDisplayList_12", "fi-bcm-formplugin", new Object[0]), detailMsg, MessageBoxOptions.OKCancel,
		ConfirmTypes.Default, new ConfirmCallBackListener(confirmCallBack, this));
}
}
