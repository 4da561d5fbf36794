/*
 * Edits a linkage mapping configuration made of up to ten groups, each shown as a tab holding an
 * entry grid whose rows pair dimension members with a linkage type, weight and operator. Rows are
 * filled either from a selected cell of the loaded template spread or from a dimension picker
 * dialog, and both paths end in setRowText. Most state lives in the page cache under the keys
 * declared below: dimension maps, current tab and row, visible tabs, group names, the per-row
 * member map "setDimension" and the id list used for previous/next paging. afterCreateNewData must
 * run initCaches (which also builds the template tree) before setEditData loads a stored mapping.
 * Saving goes actionSave, then saveLinkageMapping, then refresh.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.ReportListPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * 联动配置
 */
public class LinkageMappingAddPlugin extends AbstractTemplateBasePlugin implements TreeNodeClickListener, MainPage {

	/**
		 模板树
	 **/
	private static final String treeview_template = "treeview_template";
	/**
	 * Page-cache key under which initTemplateTree stores the template tree model; searchMember and
	 * the previous/next search buttons rebuild the tree from it.
	 */
	private static final String cache_treetemplate = "cache_treetemplate";
	/**
	 * Prefix of the ten entry grids; grid i is "entity" + i, and every field of that grid carries
	 * the same numeric suffix, for example "weight3" in grid three.
	 */
	private static final String entity = "entity";
	/**
	 * Prefix of the tab page keys; tabSelected splits a key such as "tabpageap3" on it, giving ""
	 * and "3", and keeps the second part as the current tab index.
	 */
	private static final String tabpageap = "tabpageap";
	/**
	 * Holds the serialized map from dimension number to its id, name, number, member model, system
	 * flag, mapped field and sequence, in the order the query returned them.
	 */
	private static final String dimensions_cache_key = "dimensions_cache_key";
	/**
	 * Holds the same per-dimension maps, restricted to non-system (user-defined) dimensions; its
	 * key set is what marks a dimension as user-defined elsewhere.
	 */
	private static final String userdim_cache_key = "userdim_cache_key";
	private static final String dimmembers_cache_key = "dimmembers_cache_key";
	/**
	 * Row index last clicked in any grid, set by the row click listener and read by the picker
	 * callback and by linkage-type changes.
	 */
	private static final String select_table_row = "select_table_row";
	/**
	 * Position of the shown mapping inside the cached id list; with previous_or_next it drives
	 * previous/next paging.
	 */
	private static final String current_index = "current_index";
	/**
	 * Index of the active group tab as a string, "1" to "10".
	 */
	private static final String current_tabindex = "current_tabindex";
	/**
	 * Id of the template whose sheet is loaded in the spread; also used as the cache key of that
	 * template's viewpoint and page members.
	 */
	private static final String current_templateId = "current_templateId";
	/**
	 * Number of the template the form was entered with, or "DEFAULT"; it prefixes the number
	 * proposed for a new configuration.
	 */
	private static final String enter_templateNumber = "enter_templateNumber";
	/**
	 * Serialized list of mapping ids for the current model and scenario, filled by refresh.
	 */
	private static final String ids_key = "ids_key";
	/**
	 查询定位
	 **/
	private static final String ROWRLIST = "rlist";
	/**
	 * Index into the cached search hit list of the node currently focused.
	 */
	private static final String RFOCUS = "rfocus";
	/**
	 * Direction of the last paging step, "previous" or "next"; it lets the next step correct the
	 * off-by-one index that dealMsg leaves in current_index.
	 */
	private static final String previous_or_next = "previous_or_next";
	/**
	 * Either "name" or "number"; decides whether row texts show member names or member numbers.
	 */
	private static final String showStyle_key = "showStyle_key";
	/**
	 * Serialized list of dimension numbers shown in row text in name mode; initCaches stores the
	 * same default list here and under the number-mode key.
	 */
	private static final String selectnames_cache_key = "selectnames_cache_key";
	private static final String selectnumbers_cache_key = "selectnumbers_cache_key";
	/**
	 * Serialized map from tab index string to that tab's group name.
	 */
	private static final String groupNames_key = "groupNames_key";

	/**
	 * Localized strings for the operation log written after a successful save.
	 */
	private String getOperationSave() {
		return ResManager.loadKDString("保存", "LinkageMappingAddPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "LinkageMappingAddPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "LinkageMappingAddPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Localized default group names; entry i-1 belongs to tab i and is restored whenever a tab is
	 * reset or hidden.
	 */
	private String[] groupNames_default = {ResManager.loadKDString("组一", "LinkageMappingAddPlugin_3", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组二", "LinkageMappingAddPlugin_4", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组三", "LinkageMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组四", "LinkageMappingAddPlugin_6", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组五", "LinkageMappingAddPlugin_7", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组六", "LinkageMappingAddPlugin_8", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组七", "LinkageMappingAddPlugin_9", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组八", "LinkageMappingAddPlugin_10", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组九", "LinkageMappingAddPlugin_11", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("组十", "LinkageMappingAddPlugin_12", "fi-bcm-formplugin", new Object[0])};

	/**
	 * Base field names of a grid row; code addresses them by position, so the order matters: 0
	 * showtext, 1 linkagetype, 2 weight, 3 operator, 4 template, 5 to 9 account, audittrial,
	 * changetype, mycompany, intercompany, 10 to 15 userdefined1 to 6, 16 dimshow, 17 to 20 the
	 * account, changetype, mycompany and intercompany ranges, 21 to 26 userdefinedrange1 to 6. The
	 * audit trail range is not in the list and is always written by its literal name. Example:
	 * columes[23] + 2 gives "userdefinedrange32".
	 */
	private static String[] columes = new String[] {
			"showtext", "linkagetype", "weight", "operator", "template", "account", "audittrial", "changetype", "mycompany", "intercompany", "userdefined1", "userdefined2", "userdefined3",
			"userdefined4", "userdefined5", "userdefined6", "dimshow", "accountrange", "changetyperange", "mycompanyrange", "intercompanyrange",
			"userdefinedrange1", "userdefinedrange2", "userdefinedrange3", "userdefinedrange4", "userdefinedrange5",
			"userdefinedrange6"
	};

	/**
	 * Dimension field names paired by position with the member model arrays below; the variants
	 * that include mycompany are used only when the model has that dimension.
	 */
	private static String[] dimWhitMyCompanyArray = new String[] { "account", "changetype", "mycompany", "intercompany", "audittrial" };
	private static String[] dimArray = new String[] { "account", "changetype", "intercompany", "audittrial" };
	private static String[] memberModelsWhitMyCompany = new String[] { "bcm_accountmembertree", "bcm_changetypemembertree",
			"bcm_mycompanymembertree", "bcm_icmembertree", "bcm_audittrialmembertree" };
	private static String[] memberModels = new String[] { "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_icmembertree", "bcm_audittrialmembertree" };

	/**
	 * Cache key of the unsaved-changes flag: "1" after an edit, null after a save or a load; it
	 * gates closing, paging and enabling.
	 */
	private static final String CHANGEDATA = "changedatasave";

	@Override
	public void initialize() {
		// Registers the spread cell-select handler, the tree search box, tab tracking and the
		// listeners on all ten grids.
		super.initialize();
		//单元格选择后，把单元格的维度成员回填到当前分组的选中行
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, (e) -> {
			IPageCache pageCache = this.getPageCache();
			//从列表新增进入时，忽略首次的单元格选择
			if (StringUtils.isNotEmpty(pageCache.get("isAddFromListPage"))) {
				pageCache.remove("isAddFromListPage");
				pageCache.remove("isTreeClick");
				return;
			} else if (StringUtils.isNotEmpty(pageCache.get("isTreeClick"))) {
				//模板树点击后，忽略一次单元格选择
				pageCache.remove("isTreeClick");
				return;
			}
			SpreadPostDataInfo data = (SpreadPostDataInfo)e.getSource();
			// Only the first selected cell counts, and only cells inside the model data area carry
			// dimension members worth copying.
			Integer row = data.getSelRows().get(0);
			Integer col = data.getSelCols().get(0);
			Cell cell = this.getEffectiveSheet().getCell(row, col);
			if (!cell.isMdDataDomain()) {
				return;
			}
			int currentTabIndex = Integer.parseInt(pageCache.get(current_tabindex));
			EntryGrid entryentity = this.getControl(entity + currentTabIndex);
			//没有选中行时默认第一行；查看已有配置时不处理
			int selectRow = 0;
			int[] selectRows = entryentity.getSelectRows();
			if (selectRows.length == 0) {
				if (pageCache.get("viewId")!=null){
					return;
				}
			} else {
				selectRow = selectRows[0];
			}
			// Starts from the members cached for the loaded template and overlays those of the
			// clicked cell; isFromSelectCell is true so the template id is stored on the row and
			// the change-type leaf rule applies.
			Map<String, String> showDimmembers = getShowDimmembers(cell, pageCache.get(current_templateId), currentTabIndex, selectRow);
			setRowText(currentTabIndex, selectRow, showDimmembers, false,true);
			setIsChange(true);
		});

		Search sr = this.getControl("templatesearchap");
		sr.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					// Clearing the hit list makes the previous/next search buttons ask for a
					// search first.
					getPageCache().put(ROWRLIST, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				} else {
					// Matching is case-insensitive, so the text is lowercased and trimmed before
					// the tree is scanned.
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
				}
			}
		});

		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(new TabSelectListener() {

			@Override
			public void tabSelected(TabSelectEvent event) {
				String tab = event.getTabKey();
				IPageCache pageCache = getPageCache();
				pageCache.put(current_tabindex, tab.split(tabpageap)[1]);
			}
		});

		// Wires the same listeners into all ten grids; the fixed bound of 10 matches the ten tabs
		// and the ten default group names.
		for (int i = 1; i <= 10; i++) {
			EntryGrid entryentity = this.getControl(entity + i);
			entryentity.addCellClickListener(new CellClickListener() {
				
				public void cellClick(CellClickEvent event) {
				}

				/* 双击显示文本列时打开维度选择界面。 */
				public void cellDoubleClick(CellClickEvent event) {
					// A double click on the show-text column, whose key is "showtext" plus the tab
					// index, opens the dimension picker for that row.
					if (event.getFieldKey().contains(columes[0])) {
						openLinkageDimSelectForm(event.getRow());
					}

				}
			});

			entryentity.addRowClickListener(new RowClickEventListener() {

				@Override
				public void entryRowClick(RowClickEvent evt) {
					// Remember the clicked row; the picker callback and linkage-type changes write
					// into this row.
					getPageCache().put(select_table_row, String.valueOf(evt.getRow()));
				}
			});

		}

	}

	/**
	 * 调用联动维度选择界面
	 * 
	 * @param row
	 */
	private void openLinkageDimSelectForm(int row) {
		// Opens the dimension picker modally; when the row already has text, its current members
		// are passed as defaults so the picker starts from them. The result comes back through
		// closedCallBack under "backfill".
		int tabIndex = Integer.parseInt(getPageCache().get(current_tabindex));
		DynamicObject toView = this.getModel().getEntryRowEntity(entity + tabIndex, row);
		List<Map<String, Object>> list = null;
		if (toView.get("showtext" + tabIndex) != null && !StringUtils.isBlank(toView.get("showtext" + tabIndex).toString())) {

			boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(this.getModelId());
			// Whether the model has a mycompany dimension decides which pair of field and
			// member-model arrays is walked; both arrays of a pair share indexes.
			String[] dims = isSpptMyCompany ? dimWhitMyCompanyArray : dimArray;
			String[] membermodels = isSpptMyCompany ? memberModelsWhitMyCompany : memberModels;

			list = new ArrayList<>(dims.length);
			for (int i = 0; i < dims.length; i++) {
				// The row stores member ids; each one is looked up in its member model and skipped
				// when no member is found, so unset dimensions add nothing.
				String memId = toView.getString(dims[i] + tabIndex);
				DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(memId, membermodels[i]);
				if (memMsg != null) {
					Map<String, Object> mem = new HashMap<>();
					mem.put("id", memId);
					mem.put("name", memMsg.getString("name"));
					mem.put("number", memMsg.get("number"));
					mem.put("isleaf", memMsg.get("isleaf"));
					mem.put("membermodel", membermodels[i]);
					mem.put("dimNum", memMsg.get("dimension.number"));
					list.add(mem);
				}
			}

			for (int i = 1; i <= 6; i++) {
				// An id of 0 means the user-defined slot is empty; every non-zero id is looked up
				// in the user-defined member model.
				long id = toView.getLong("userdefined" + i + tabIndex);
				if (id != 0) {
					DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(id), "bcm_userdefinedmembertree");
					Map<String, Object> mem = new HashMap<>();
					mem.put("id", id);
					mem.put("name", memMsg.getString("name"));
					mem.put("number", memMsg.get("number"));
					mem.put("isleaf", memMsg.get("isleaf"));
					mem.put("membermodel", "bcm_userdefinedmembertree");
					mem.put("dimNum", memMsg.get("dimension.number"));
					list.add(mem);
				}
			}

		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_linkagedimselect");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("modelId", getModelId());
		if (list != null) {
			// The list is serialized into the show parameter because custom parameters must travel
			// to the dialog.
			showParameter.setCustomParam("defaultDim", toByteSerialized(list));
		}
		CloseCallBack callBack = new CloseCallBack(this, "backfill");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Dispatches the results of the dialogs this form opens, keyed by the action id each
		// CloseCallBack was created with; a null result means the dialog was cancelled and changes
		// nothing.
		String actionId = evt.getActionId();
		if ("backfill".equals(actionId)) {
			IPageCache pageCache = getPageCache();
			Map<String, String> showDimmembers = (Map<String, String>) evt.getReturnData();
			if (showDimmembers != null) {
				setIsChange(true);
				// Picker results are written into the row recorded by the last row click, with all
				// member, range and template fields updated.
				setRowText(Integer.parseInt(pageCache.get(current_tabindex)), Integer.parseInt(pageCache.get(select_table_row)), showDimmembers, false,false);
			}
		} else if ("dimShowSelect".equals(actionId)) {
			Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
			if (returnData != null) {
				// The returned key/value pairs go straight into the page cache, replacing any
				// same-named entries, and then every cached row is redrawn.
				this.getPageCache().put(returnData);
				refreshNameOrNumber();
			}
		} else if ("baseInfo".equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData != null) {
				setIsChange(true);
				// Kept serialized until save, where saveLinkageMapping reads number, name,
				// description and effective period from it.
				this.getPageCache().put("baseInfo", toByteSerialized(returnData));
			}
		} else if ("addBaseInfo".equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData != null) {
				// A new configuration was started: the form is reset around the returned base info
				// and a bar_add command is sent through the MainPage messaging.
				clearShowData(returnData);
				CommandParam com = new CommandParam("bcm_linkagemappingconfig", "bcm_linkagescopeofcreate", "bar_add");
				sendMsg(getView(), com);
			}
		} else if ("modifyGroupName".equals(actionId)) {
			IPageCache pageCache = getPageCache();
			String returnData = (String) evt.getReturnData();
			if (returnData != null) {
				setIsChange(true);
				// Renames only the active tab, both its caption and its entry in the cached
				// group-name map that save reads.
				String currentTabIndex = pageCache.get(current_tabindex);
				TabPage page = this.getControl(tabpageap + currentTabIndex);
				page.setText(new LocaleString(returnData));
				Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
				groupNames.put(currentTabIndex, returnData);
				pageCache.put(groupNames_key, toByteSerialized(groupNames));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Hooks the template tree, the two search buttons, the toolbar and a data-model listener
		// that guards row deletion and marks added rows as changes.
		super.registerListener(e);
		TreeView modelTreeView = this.getControl(treeview_template);
		modelTreeView.addTreeNodeClickListener(this);
		this.addClickListeners("searchbefore", "searchnext");
		this.addItemClickListeners("toolbar");
		this.getModel().addDataModelChangeListener(new IDataModelChangeListener() {

			@Override
			public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
				// Throwing KDBizException aborts the deletion, so every grid keeps at least one
				// row; groups are removed as a whole through bar_delgroup instead.
				int size = LinkageMappingAddPlugin.this.getModel().getEntryEntity(e.getEntryProp().getName()).size();
				if (size == 1) {
					throw new KDBizException(ResManager.loadKDString("至少保留一行，如有需要请删除该组。", "LinkageMappingAddPlugin_13", "fi-bcm-formplugin", new Object[0]));
				}
				setIsChange(true);
			}

			@Override
			public void afterAddRow(AfterAddRowEventArgs e) {
				// An insert row index of -1 leaves the unsaved-changes flag untouched; any other
				// added row sets it.
				if (e.getInsertRow() == -1) {
					return;
				} else {
					setIsChange(true);
				}
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initCaches must run first because setEditData and the spread handlers read the dimension
		// and show-style entries it puts into the cache.
		super.afterCreateNewData(e);
		initCaches();
		//去掉spread中非必要的样式
		SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "template_spread", true);
		SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), "template_spread");
		SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "template_spread", Collections.singletonList(this.getEffectiveSheet().getSheetName()));

		setEditData();
	}

	/**
	 * True only when a stored mapping can be loaded and its status is true; new or unloadable
	 * configurations count as not enabled.
	 */
	private boolean isEnable() {
		DynamicObject currentLinkage = getCurrentLinkage();
		return currentLinkage == null ? false : currentLinkage.getBoolean("status");
	}

	/**
	 * The cached viewId wins over the one in the show parameters; any failure while loading is
	 * turned into null, so callers treat the configuration as new.
	 */
	private DynamicObject getCurrentLinkage() {
		String viewId = getPageCache().get("viewId");
		if (StringUtils.isBlank(viewId)) {
			viewId = (String) this.getView().getFormShowParameter().getCustomParam("viewId");
			if (StringUtils.isBlank(viewId)) {
				return null;
			}
		}
		try {
			return BusinessDataServiceHelper.loadSingle(viewId, "bcm_linkagemapping");
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * An enabled configuration is read-only here: save, add group, rename group and add are
	 * disabled until it is disabled again.
	 */
	private void setToolBarStyle() {
		boolean flag = !isEnable();
		this.getView().setEnable(flag, new String[] { "bar_save" });
		this.getView().setEnable(flag, new String[] { "bar_addgroup" });
		this.getView().setEnable(flag, new String[] { "bar_modifygroupname" });
		this.getView().setEnable(flag, new String[] { "bar_add" });

	}

	/**
	 * Runs only when the form was opened on a stored mapping: it fills the grids, activates the
	 * first group that has rows (tab "1" if none) and finds the mapping's position in the id list
	 * so paging starts from it.
	 */
	private void setEditData() {
		String viewId = (String) this.getView().getFormShowParameter().getCustomParam("viewId");
		if (StringUtils.isBlank(viewId)) {
			return;
		}
		setToolBarStyle();

		IPageCache pageCache = getPageCache();
		// Rows come grouped by group number, which is also the tab index they are shown in.
		Map<Integer, List<DynamicObject>> viewData = queryById(Long.parseLong(viewId));

		viewDimensionInfo(Long.valueOf(viewId), viewData);
		// 默认显示第一个有数据的分组
		setSelect(pageCache.get(current_tabindex));

		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) deSerializedBytes(pageCache.get(ids_key));
		// The id list is the one refresh stored during initTemplateTree; when viewId is not in it,
		// current_index keeps whatever refresh set.
		for (int i = 0; i < ids.size(); i++) {
			if (viewId.equals(ids.get(i).toString())) {
				pageCache.put(current_index, String.valueOf(i));
				break;
			}
		}
	}

	/**
	 *页面加载之后在afterCreateNewData中初始化缓存
	 */
	private void initCaches() {
		// Builds the dimension caches from the model's dimensions and, for a new configuration,
		// the starting tab layout and group names, then builds the template tree.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Long modelId = (Long) fsp.getCustomParam("modelId");
		DynamicObjectCollection dimensionBaseInfos = QueryDimensionServiceHelper.getDimensionBaseInfos(modelId);

		Map<String, Map<String, Object>> dimensions = new LinkedHashMap<>();
		Map<String, Map<String, Object>> userDimensions = new HashMap<>();
		List<String> defaultSelectDims = new ArrayList<>();
		dimensionBaseInfos.forEach(d -> {
			String number = d.getString("number");
			Map<String, Object> map = new HashMap<>();
			map.put("id", d.getLong("id"));
			map.put("name", d.getString("name"));
			map.put("number", number);
			map.put("membermodel", d.getString("membermodel"));
			map.put("issysdimension", d.getBoolean("issysdimension"));
			map.put("fieldmapped", d.getString("fieldmapped"));
			map.put("dseq", d.getInt("dseq"));
			dimensions.put(number, map);
			// Default dimensions shown in row text: account, intercompany, change type, mycompany,
			// audit trail and every non-system dimension.
			if (DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
					|| DimTypesEnum.CHANGETYPE.getNumber().equals(number) || !d.getBoolean("issysdimension")
					|| DimTypesEnum.MYCOMPANY.getNumber().equals(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
				defaultSelectDims.add(number);
			}
			if (!d.getBoolean("issysdimension")) {
				userDimensions.put(d.getString("number"), map);
			}
		});
		// Collected in one map and put with a single cache call.
		Map<String, String> batchCache = new HashMap<>();
		batchCache.put(dimensions_cache_key, toByteSerialized(dimensions));
		batchCache.put(userdim_cache_key, toByteSerialized(userDimensions));
		batchCache.put(current_tabindex, "1");
		batchCache.put("KEY_MODEL_ID", modelId.toString());
		batchCache.put("KEY_SCENARIO_ID", (String) fsp.getCustomParam("scenarioId"));
		batchCache.put(selectnames_cache_key, toByteSerialized(defaultSelectDims));
		batchCache.put(selectnumbers_cache_key, toByteSerialized(defaultSelectDims));
		batchCache.put(showStyle_key, "name");
		String viewId = (String) fsp.getCustomParam("viewId");
		// A new configuration takes its base info from the caller, shows two empty groups and
		// skips the first cell-select event.
		if (StringUtils.isBlank(viewId)) {
			batchCache.put("baseInfo", toByteSerialized(fsp.getCustomParam("baseInfo")));
			batchCache.put("isAddFromListPage", "true");
			setTabPageApVisible(new boolean[] { true, true, false, false, false, false, false, false, false, false });
			//分组
			Map<String, String> groupNames = new HashMap<>(10);
			for (int i = 1; i <= 10; i++) {
				groupNames.put(String.valueOf(i), groupNames_default[i - 1]);
			}
			batchCache.put(groupNames_key, toByteSerialized(groupNames));
		}
		String enterTemplateId = (String) fsp.getCustomParam("templateId");
		// The cache is written before the tree is built because loading the entered template reads
		// the user-dimension map through initPageviewPanelValues.
		getPageCache().put(batchCache);
		initTemplateTree(modelId, enterTemplateId, null);
	}

	/**
	 * 搜索定位
	 * 
	 * @param text
	 */
	private void searchMember(String text) {
		// Scans the cached template tree for names containing the text, stores the hit ids,
		// focuses and clicks the first hit and expands its ancestors so it is visible.
		List<String> list = new ArrayList<>();
		TreeView treeView = this.getControl(treeview_template);
		TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treetemplate);
		ITreeNode<Object> root = treeModel.getRoot();
		Queue<ITreeNode<Object>> queue = Queue.class.cast(ReportListPlugin.getQueue(root));
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			// 放到list里包含传入的搜索内容的成员的id
			if (node.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
				list.add(node.getId());
			}
		}
		// No hit leaves the previous hit list in the cache untouched and only shows a tip.
		if (list.size() <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "LinkageMappingAddPlugin_14", "fi-bcm-formplugin", new Object[0]));
		} else {
			getPageCache().put(ROWRLIST, SerializationUtils.toJsonString(list));
			// Focus restarts at the first hit for each new search.
			getPageCache().put(RFOCUS, "0");
			String focusnode = list.get(0);
			TreeNode param = null;
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
			String parentId = parent == null ? null : parent.getId();
			param = new TreeNode(parentId, focusnode, "");

			treeView.focusNode(param);
			treeView.treeNodeClick(param.getParentid(), param.getId());
			String temp;
			// Walks up the parent chain expanding each ancestor, stopping at the node whose parent
			// is null.
			while (parentId != null) {
				temp = parentId;
				treeView.expand(temp);
				if (treeModel.searchByNodeId(temp).getParent() == null) {
					break;
				}
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}
		}
	}

	/**
	 * 获取选择行应该显示的维度成员信息
	 * 
	 * @param cell
	 * @param currentTemplateId
	 * @param currentTabIndex
	 * @param selectRow
	 * @return
	 */
	private Map<String, String> getShowDimmembers(Cell cell, String currentTemplateId, int currentTabIndex, int selectRow) {
		// Returns the template's cached dimension members (keyed by template id, filled by
		// initPageviewPanelValues) with the clicked cell's members laid over them for the same
		// relevant dimensions. Example: template gives account A1 and the cell carries account A2,
		// so the result maps account to A2 while other cached dimensions stay.
		IPageCache pageCache = getPageCache();
		Map<String, Map<String, Object>> userDimensions = (Map<String, Map<String, Object>>) deSerializedBytes(pageCache.get(userdim_cache_key));
		Map<String, String> showDimmembers = (Map<String, String>) deSerializedBytes(pageCache.get(currentTemplateId));
		List<IDimMember> userObject = cell.getMemberFromUserObject();
		if (userObject != null && userObject.size() > 0) {
			ListIterator<IDimMember> idimmember = userObject.listIterator();
			while (idimmember.hasNext()) {
				IDimMember idim = idimmember.next();
				String number = idim.getDimension().getNumber();
				if (DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
						|| DimTypesEnum.CHANGETYPE.getNumber().equals(number) || userDimensions.containsKey(number)
						|| DimTypesEnum.MYCOMPANY.getNumber().equals(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
					// Member numbers are stored, not ids; setRowText resolves them again through
					// MemberReader.
					showDimmembers.put(number, idim.getNumber());
				}
			}
		}
		return showDimmembers;
	}

	/**
	 * 把维度成员拼接到表格中显示
	 * 
	 * @param currentTabIndex
	 * @param selectRow
	 * @param showDimmembers
	 * @param isChangeStyle
	 * @param isFromSelectCell 
	 */

	private void setRowText(int currentTabIndex, int selectRow, Map<String, String> showDimmembers, boolean isChangeStyle, boolean isFromSelectCell) {
		// Renders one row from a map of dimension number to member number. It always rewrites the
		// show text; with isChangeStyle false it also stores member ids, ranges, the template, the
		// full-name text and the row's entry in the "setDimension" cache. isFromSelectCell marks
		// calls from a spread cell, which store the current template id and reject non-leaf or
		// label change-type members.
		IPageCache pageCache = getPageCache();
		String selectTable = entity + currentTabIndex;
		DynamicObject select = this.getModel().getEntryRowEntity(selectTable, selectRow);
		// Appends rows until the target index exists; with three rows (0 to 2) and selectRow 4,
		// two rows are created.
		while (select == null) {
			this.getModel().createNewEntryRow(selectTable);
			select = this.getModel().getEntryRowEntity(selectTable, selectRow);
		}
		boolean isShowName = "name".equals(pageCache.get(showStyle_key));
		// The shown-dimension list depends on the current style, so switching between names and
		// numbers can show different dimensions.
		List<String> selectDims = isShowName ? (List<String>) deSerializedBytes(pageCache.get(selectnames_cache_key))
				: (List<String>) deSerializedBytes(pageCache.get(selectnumbers_cache_key));
		String account = null;
		int accountRange = 0;
		String audittrial = null;
		String changetype = null;
		int changetypeRange = 0;
		String mycompany = null;
		int mycompanyRange = 0;
		String intercompany = null;
		int intercompanyRange = 0;
		int audittrialRange = 0;
		String[] userDefined = new String[6];
		int[] userDefinedRange = new int[6];
		//showOrder,dimShowData下标依次为：账户，审计线索，变动类型，我方公司，往来组织，用户自定义维度
		String[] showOrder = new String[11];
		String[] dimShowData = new String[11];
		Map<String, Map<String, Object>> userDimensions = (Map<String, Map<String, Object>>) deSerializedBytes(pageCache.get(userdim_cache_key));
		for (Map.Entry<String, String> entry : showDimmembers.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> dimensionInfo = getDimensionInfo(key);
			Map<String, Object> memberInfo = getMemberInfo(key, entry.getValue());
			boolean isleaf = Boolean.parseBoolean(memberInfo.get("isleaf").toString());
			// 存储类型
			String storagetype = memberInfo.get("storagetype").toString();
			// From a cell, a change-type member that is not a leaf, or has the label storage type,
			// aborts the whole row update with a tip, leaving every field as it was.
			if (isFromSelectCell && DimTypesEnum.CHANGETYPE.getNumber().equals(key) && (!isleaf || StorageTypeEnum.LABEL.index.equals(storagetype))) {
				this.getView().showTipNotification(ResManager.loadKDString("非明细成员或标签类成员不允许选择单元格。", "LinkageMappingAddPlugin_15", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			// Non-leaf members get a suffix meaning all detail members below them, and their range
			// becomes VALUE_90 instead of VALUE_10.
			String rangeText = isleaf ? "" : ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin", new Object[0]);
			// Account and audit trail text is added to the show text without checking the
			// shown-dimension list; the dimensions below are shown only when selected.
			if (DimTypesEnum.ACCOUNT.getNumber().equals(key)) {
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				// The dimshow text always uses names, whatever the current show style.
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				account = memberInfo.get("id").toString();
				showOrder[0] = sb.toString();
				dimShowData[0] = dimShow;
				accountRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
				continue;
			}
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(key)) {
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				audittrial = memberInfo.get("id").toString();
				showOrder[1] = sb.toString();
				dimShowData[1] = dimShow;
				audittrialRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
				continue;
			}
			// Without a change-type dimension in the model, a change-type entry matches no branch
			// and is left out of the row.
			if (isExistChangeTypeDimension() && DimTypesEnum.CHANGETYPE.getNumber().equals(key)) {
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				changetype = memberInfo.get("id").toString();
				if (selectDims.contains(key)) {
					showOrder[2] = sb.toString();
				}
				dimShowData[2] = dimShow;
				changetypeRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
				continue;
			}
			if (DimTypesEnum.MYCOMPANY.getNumber().equals(key)) {
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				mycompany = memberInfo.get("id").toString();
				if (selectDims.contains(key)) {
					showOrder[3] = sb.toString();
				}
				dimShowData[3] = dimShow;
				mycompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
				continue;
			}
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(key)) {
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				intercompany = memberInfo.get("id").toString();
				if (selectDims.contains(key)) {
					showOrder[4] = sb.toString();
				}
				dimShowData[4] = dimShow;
				intercompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
				continue;
			}
			if (userDimensions.containsKey(key)) {
				String fieldmapped = dimensionInfo.get("fieldmapped").toString();
				// The slot is parsed from the mapped field name starting at its fourth character;
				// a mapped field whose remainder is "2" fills userDefined[1] and text slot 6.
				int userDefinedIndex = Integer.parseInt(fieldmapped.substring(3));
				userDefined[userDefinedIndex - 1] = memberInfo.get("id").toString();
				int fieldIndex = 4 + userDefinedIndex;
				StringBuilder sb = new StringBuilder().append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
						.append(isShowName ? memberInfo.get("name") : memberInfo.get("number")).append(rangeText).append("】 ");
				String dimShow = "【" + dimensionInfo.get("name") + "！" + memberInfo.get("name") + rangeText + "】 ";
				if (selectDims.contains(key)) {
					showOrder[fieldIndex] = sb.toString();
				}
				dimShowData[fieldIndex] = dimShow;
				userDefinedRange[userDefinedIndex - 1] = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
			}
		}
		StringBuilder showSb = new StringBuilder();
		StringBuilder dimShow = new StringBuilder();
		for (int i = 0; i < showOrder.length; i++) {
			if (!StringUtils.isBlank(showOrder[i])) {
				showSb.append(showOrder[i]);
			}
		}
		for (int i = 0; i < dimShowData.length; i++) {
			if (!StringUtils.isBlank(dimShowData[i])) {
				dimShow.append(dimShowData[i]);
			}
		}
		// Show text is written in both modes; a style refresh stops here so member ids and ranges
		// are kept.
		this.getModel().setValue(columes[0] + currentTabIndex, showSb.toString(), selectRow);
		if (isChangeStyle) {
			return;
		}
		// Standard dimensions missing from the map are written as null ids with range 0, clearing
		// any value the row held.
		this.getModel().setValue(columes[5] + currentTabIndex, account, selectRow);
		this.getModel().setValue(columes[17] + currentTabIndex, accountRange, selectRow);
		this.getModel().setValue(columes[6] + currentTabIndex, audittrial, selectRow);
		this.getModel().setValue("audittrialrange" + currentTabIndex, audittrialRange, selectRow);
		this.getModel().setValue(columes[7] + currentTabIndex, changetype, selectRow);
		this.getModel().setValue(columes[18] + currentTabIndex, changetypeRange, selectRow);
		this.getModel().setValue(columes[8] + currentTabIndex, mycompany, selectRow);
		this.getModel().setValue("mycompanyrange" + currentTabIndex, mycompanyRange, selectRow);
		this.getModel().setValue(columes[9] + currentTabIndex, intercompany, selectRow);
		this.getModel().setValue(columes[20] + currentTabIndex, intercompanyRange, selectRow);

		// A cell pick stores the template the cell came from; picker input keeps the existing
		// template and writes 0 only when the field is blank.
		if (isFromSelectCell) {
			this.getModel().setValue(columes[4] + currentTabIndex, pageCache.get(current_templateId), selectRow);
		} else if (StringUtils.isBlank(this.getModel().getValue(columes[4] + currentTabIndex, selectRow).toString())) {
			this.getModel().setValue(columes[4] + currentTabIndex, 0, selectRow);
		}

		// Empty user-defined slots get id 0, which save and the picker treat as unset; their range
		// fields are left as they were.
		for (int i = 0; i < userDefined.length; i++) {
			if (!StringUtils.isBlank(userDefined[i])) {
				this.getModel().setValue(columes[10 + i] + currentTabIndex, userDefined[i], selectRow);
				this.getModel().setValue(columes[21 + i] + currentTabIndex, userDefinedRange[i], selectRow);
			} else {
				this.getModel().setValue(columes[10 + i] + currentTabIndex, 0, selectRow);
			}
		}
		this.getModel().setValue(columes[16] + currentTabIndex, dimShow.toString(), selectRow);

		// Records the row's members under the key tab index plus row index, for example tab 2 row
		// 13 gives "213", so refreshNameOrNumber can redraw and deletions can move the entry.
		Map<String, Map<String, Object>> setDimensionMap = null;
		String setDimensionStr = pageCache.get("setDimension");
		if (setDimensionStr != null) {
			setDimensionMap = (Map<String, Map<String, Object>>) deSerializedBytes(setDimensionStr);
		} else {
			setDimensionMap = new LinkedHashMap<>();
		}
		Map<String, Object> map = new HashMap<>();
		map.put("currentTabIndex", currentTabIndex);
		map.put("selectRow", selectRow);
		map.put("showDimmembers", showDimmembers);
		setDimensionMap.put(String.valueOf(currentTabIndex) + selectRow, map);
		pageCache.put("setDimension", toByteSerialized(setDimensionMap));
	}

	/**
	 * 获取维度基础信息
	 * 
	 * @param dimemsionNumber
	 * @return
	 */
	private Map<String, Object> getDimensionInfo(String dimemsionNumber) {
		IPageCache pageCache = getPageCache();
		String strDimensions = pageCache.get(dimensions_cache_key);
		Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>) deSerializedBytes(strDimensions);
		return dimensions.get(dimemsionNumber);
	}

	/**
	 * 获取成员信息
	 * 
	 * @param dimemsionNumber
	 * @param memberNumber
	 * @return
	 */
	private Map<String, Object> getMemberInfo(String dimemsionNumber, String memberNumber) {
		// Resolves a member by model, dimension and member number and returns id, name, number,
		// leaf flag and storage type index in a map.
		IDNumberTreeNode memNode = MemberReader.findMemberByNumber(this.getCurModelNumber(), dimemsionNumber, memberNumber);
		Map<String, Object> map = new HashMap<>();
		map.put("id", memNode.getId());
		map.put("name", memNode.getName());
		map.put("number", memNode.getNumber());
		map.put("isleaf", memNode.isLeaf());
		map.put("storagetype", memNode.getStorageType().index);
		return map;
	}

	@Override
	public void click(EventObject evt) {
		// Handles the previous/next buttons of the tree search by moving through the hit list
		// stored by searchMember; other buttons are ignored.
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			int rowCount = 0;
			TreeView treeView = this.getControl(treeview_template);
			TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treetemplate);
			String rowcache = getPageCache().get(ROWRLIST);
			String count = getPageCache().get(RFOCUS);
			if (count != null) {
				rowCount = Integer.parseInt(count);
			}
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "LinkageMappingAddPlugin_17", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			@SuppressWarnings("unchecked")
			List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
			// Stops with a tip at either end: with three hits, "next" at index 2 or "previous" at
			// index 0 changes nothing.
			if ("searchbefore".equals(key)) {
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "LinkageMappingAddPlugin_18", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
				rowCount--;
			} else if ("searchnext".equals(key)) {
				if (rowList.size() - 1 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "LinkageMappingAddPlugin_19", "fi-bcm-formplugin",
							new Object[0]));
					return;
				}
				rowCount++;
			}
			// The new focus index is cached before the tree is moved so the next click continues
			// from it.
			String focusnode = String.valueOf(rowList.get(rowCount));
			getPageCache().put(RFOCUS, String.valueOf(rowCount));
			TreeNode param = null;
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
			String parentId = parent == null ? null : parent.getId();
			param = new TreeNode(parentId, focusnode, "");
			treeView.focusNode(param);
			treeView.treeNodeClick(param.getParentid(), param.getId());
			String temp;
			while (parentId != null) {
				temp = parentId;
				treeView.expand(temp);
				if (treeModel.searchByNodeId(temp).getParent() == null) {
					break;
				}
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}
			return;
		}
	}

	@Override
	public void checkPerm(String opkey) {
		// Show-only actions need no permission; enable and disable are checked as themselves;
		// everything else needs the update permission on the mapping list.
		if ("bar_close".equals(opkey) || "bar_next".equals(opkey) || "bar_previous".equals(opkey) || "bar_showname".equals(opkey)
				|| "bar_shownum".equals(opkey)) {
			return;
		} else if ("bar_disable".equals(opkey) || "bar_enable".equals(opkey)) {
			super.checkPerm(opkey, "bcm_linkagemappinglist");
		} else {
			// 检查修改权限
			super.checkPerm("bar_updatelinktag", "bcm_linkagemappinglist");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Dispatches toolbar items; every branch is followed by setToolBarStyle so the enabled
		// state of the editing buttons follows the stored status.
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("bar_add".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_linkagebaseinfoset");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// Proposes a number built from the entered template number, a hyphen and the code-rule
			// number for bcm_linkagemapping.
			showParameter.setCustomParam("number", getPageCache().get(enter_templateNumber) + "-" + CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
			showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			showParameter.setCustomParam("KEY_SCENARIO_ID", this.getScenarioId());
			CloseCallBack callBack = new CloseCallBack(this, "addBaseInfo");
			showParameter.setCloseCallBack(callBack);
			this.getView().showForm(showParameter);

		} else if ("bar_save".equals(key)) {
			actionSave();
		} else if ("bar_previous".equals(key)) {
			// Paging back: current_index may be one off after a previous step. Example with five
			// ids shown at 2 and no direction cached: index 1 is sent, dealMsg loads it and leaves
			// current_index 0 with "previous", so the next back step uses 0 as is; after a "next"
			// step current_index is one ahead, so 2 is subtracted.
			IPageCache pageCache = getPageCache();
			String indexStr = pageCache.get(current_index);
			if (StringUtils.isBlank(indexStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无映射信息。", "LinkageMappingAddPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			int indexInt = Integer.parseInt(indexStr);
			String previousOrNext = pageCache.get(previous_or_next);
			if (StringUtils.isBlank(previousOrNext)) {
				indexInt--;
			} else {
				if ("next".equals(previousOrNext)) {
					indexInt = indexInt - 2;
				}
			}
			if (indexInt < 0) {
				this.getView().showTipNotification(ResManager.loadKDString("已经是第一条数据。", "LinkageMappingAddPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<Long> ids = (List<Long>) deSerializedBytes(pageCache.get(ids_key));
			Long id = ids.get(indexInt);
			Map<String, Object> param = new HashMap<>();
			param.put("id", id);
			param.put("indexInt", indexInt);
			// The actual loading happens in dealMsg when this command comes back through MainPage
			// messaging.
			CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_previous", param);
			sendMsg(this.getView(), com);
		} else if ("bar_next".equals(key)) {
			IPageCache pageCache = getPageCache();
			String indexStr = pageCache.get(current_index);
			if (StringUtils.isBlank(indexStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无映射信息。", "LinkageMappingAddPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Mirror of the back case: blank direction adds 1, after a "previous" step 2 is added
			// to undo the index dealMsg left one behind, after a "next" step the cached value is
			// used unchanged.
			int indexInt = Integer.parseInt(indexStr);
			String previousOrNext = pageCache.get(previous_or_next);
			if (StringUtils.isBlank(previousOrNext)) {
				indexInt++;
			} else {
				if ("previous".equals(previousOrNext)) {
					indexInt = indexInt + 2;
				}
			}
			@SuppressWarnings("unchecked")
			List<Long> ids = (List<Long>) deSerializedBytes(pageCache.get(ids_key));
			if (indexInt > ids.size() - 1) {
				this.getView().showTipNotification(ResManager.loadKDString("已经是最后一条数据。", "LinkageMappingAddPlugin_24", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Long id = ids.get(indexInt);
			Map<String, Object> param = new HashMap<>();
			param.put("id", id);
			param.put("indexInt", indexInt);
			CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_next", param);
			sendMsg(this.getView(), com);
		} else if ("bar_showname".equals(key)) {
			this.getPageCache().put(showStyle_key, "name");
			refreshNameOrNumber();
		} else if ("bar_shownum".equals(key)) {
			this.getPageCache().put(showStyle_key, "number");
			refreshNameOrNumber();
		} else if ("bar_selectdim".equals(key)) {

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_linkagedimshowselect");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("modelId", this.getModelId());
			// The dialog receives the serialized dimension map and both shown-dimension lists; its
			// result is merged into the cache by closedCallBack.
			showParameter.setCustomParam("dimensions", this.getPageCache().get(dimensions_cache_key));
			showParameter.setCustomParam(selectnames_cache_key, this.getPageCache().get(selectnames_cache_key));
			showParameter.setCustomParam(selectnumbers_cache_key, this.getPageCache().get(selectnumbers_cache_key));
			CloseCallBack callBack = new CloseCallBack(this, "dimShowSelect");
			showParameter.setCloseCallBack(callBack);
			this.getView().showForm(showParameter);
		} else if ("bar_baseinfo".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_linkagebaseinfoset");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("baseInfo", this.getPageCache().get("baseInfo"));
			showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			showParameter.setCustomParam("KEY_SCENARIO_ID", this.getScenarioId());
			showParameter.setCustomParam("viewId", this.getPageCache().get("viewId"));
			CloseCallBack callBack = new CloseCallBack(this, "baseInfo");
			showParameter.setCloseCallBack(callBack);
			this.getView().showForm(showParameter);
		} else if ("bar_addgroup".equals(key)) {
			// Shows and activates the first hidden tab; tabs are only ever hidden from the end by
			// deletion, so visible tabs stay contiguous after a delete.
			boolean[] visibleValue = (boolean[]) deSerializedBytes(this.getPageCache().get("visibleValue"));
			boolean isSuccess = false;
			for (int i = 0; i < visibleValue.length; i++) {
				if (!visibleValue[i]) {
					visibleValue[i] = true;
					isSuccess = true;
					this.getView().setVisible(true, tabpageap + (1 + i));
					Tab tab = this.getControl("tabap");
					tab.activeTab(tabpageap + (1 + i));
					break;
				}
			}
			if (isSuccess) {
				setIsChange(true);
				this.getPageCache().put("visibleValue", toByteSerialized(visibleValue));
			} else {
				getView().showTipNotification(ResManager.loadKDString("最多只能有10个分组。", "LinkageMappingAddPlugin_25", "fi-bcm-formplugin",
						new Object[0]));
			}

		} else if ("bar_delgroup".equals(key)) {
			// Deletion is refused when exactly two tabs are visible; otherwise it waits for the
			// confirm callback "comfirm_delete".
			boolean[] visibleValue = (boolean[]) deSerializedBytes(this.getPageCache().get("visibleValue"));
			int visible = 0;
			for (int i = 0; i < visibleValue.length; i++) {
				if (visibleValue[i]) {
					visible++;
				}
			}
			if (visible == 2) {
				getView().showTipNotification(ResManager.loadKDString("至少保留2个分组。", "LinkageMappingAddPlugin_26", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("是否删除当前分组？", "LinkageMappingAddPlugin_27", "fi-bcm-formplugin",
					new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_delete", this));

		} else if ("bar_modifygroupname".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_modifygroupname");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			IPageCache pageCache = getPageCache();
			@SuppressWarnings("unchecked")
			Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
			// The rename dialog starts from the active tab's cached name.
			showParameter.setCustomParam("groupName", groupNames.get(pageCache.get(current_tabindex)));
			CloseCallBack callBack = new CloseCallBack(this, "modifyGroupName");
			showParameter.setCloseCallBack(callBack);
			this.getView().showForm(showParameter);
		}else if ("bar_enable".equals(key)) {
			//启用
			updateStatus("1");
		} else if ("bar_disable".equals(key)) {
			//禁用
			updateStatus("0");
		}

		setToolBarStyle();
	}

	/**
	 * Writes the status straight to the stored mapping; enabling is refused while unsaved changes
	 * exist, and a new configuration gets the save-first tip for either status.
	 */
	private void updateStatus(String status) {
		DynamicObject currentLinkage = getCurrentLinkage();
		String statusName = "0".equals(status) ? OpItemEnum.DISABLE.getName(): OpItemEnum.ENABLE.getName();
		if (currentLinkage != null && (!(getPageCache().get(CHANGEDATA)!=null && "1".equals(status)))) {
			// Compares the stored status string with the requested "0" or "1" and stops with a tip
			// when nothing would change.
			if (currentLinkage.getString("status").equals(status)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("已%1$s，无需再%2$s。", "LinkageMappingAddPlugin_46", "fi-bcm-formplugin", new Object[0]),statusName,statusName));
				return;
			}
			currentLinkage.set("status", status);
			SaveServiceHelper.update(currentLinkage);
			setDisplayContent(statusName);
			getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "LinkageMappingAddPlugin_45", "fi-bcm-formplugin", new Object[0]),statusName));
		} else {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("请先保存联动配置，再设置状态:%s。", "LinkageMappingAddPlugin_44", "fi-bcm-formplugin", new Object[0]),statusName));
		}
	}

	/**
	 * Refuses to save an enabled configuration and any form where no row in any tab has show text;
	 * the two-group and weight checks happen in saveLinkageMapping. On success the paging cache is
	 * refreshed.
	 */
	private boolean actionSave() {
		if (isEnable()) {
			this.getView().showTipNotification(ResManager.loadKDString("该联动配置已启用，不可保存。", "LinkageMappingAddPlugin_43", "fi-bcm-formplugin",
					new Object[0]));
			return false;
		}
		boolean isEmpty = true;
		for (int i = 1; i <= 10; i++) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity + i);

			for (int j = 0; j < entryEntity.size(); j++) {
				Object showtext = entryEntity.get(j).get(columes[0] + i);
				if (showtext != null && !StringUtils.isBlank(showtext.toString())) {
					isEmpty = false;
				}
			}
		}
		if (isEmpty) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少配置两组有效的数据。", "LinkageMappingAddPlugin_20", "fi-bcm-formplugin",
					new Object[0]));
			return false;
		} else {
			if (saveLinkageMapping()) {
				// 刷新上下翻页缓存
				refresh();
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LinkageMappingAddPlugin_21", "fi-bcm-formplugin",
						new Object[0]));
				return true;
			} else {
				return false;
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void dealMsg(CommandParam com) {
		// Loads the mapping chosen by previous/next; messages without parameters and unsaved
		// changes stop it, the latter with only a tip.
		String operation = com.getOperation();
		if (com.getParam() == null) {
			return;
		}
		if ("bar_previous".equals(operation) || "bar_next".equals(operation)) {
			if (getPageCache().get(CHANGEDATA) != null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已修改，是否要保存？", "LinkageMappingAddPlugin_42", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			Map<String, Object> param = (Map<String, Object>) com.getParam().get(0);
			long id = Long.parseLong(param.get("id").toString());
			int indexInt = Integer.parseInt(param.get("indexInt").toString());
			Map<Integer, List<DynamicObject>> viewData = queryById(id);
			// Loading replaces every grid, the group names, the visible tabs and the
			// "setDimension" cache.
			viewDimensionInfo(id, viewData);
			IPageCache pageCache = getPageCache();
			Map<String, String> batchCache = new HashMap<>();

			setSelect(pageCache.get(current_tabindex));

			// The cached index is left one step past the loaded record in the paging direction;
			// itemClick compensates with the cached direction.
			if ("bar_previous".equals(operation)) {
				indexInt--;
				batchCache.put(previous_or_next, "previous");
			} else {
				indexInt++;
				batchCache.put(previous_or_next, "next");
			}
			batchCache.put(current_index, String.valueOf(indexInt));
			pageCache.put(batchCache);
			setIsChange(false);
			setToolBarStyle();
		}
	}

	/**
	 * 切换显示名称/编号
	 */
	private void refreshNameOrNumber() {
		// Redraws only the show text of every row recorded in "setDimension", for example after
		// switching between names and numbers.
		String setDimensionStr = this.getPageCache().get("setDimension");
		if (setDimensionStr != null) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> setDimensionMap = (Map<String, Map<String, Object>>) deSerializedBytes(setDimensionStr);
			setDimensionMap.values().forEach(map -> {
				setRowText(Integer.parseInt(map.get("currentTabIndex").toString()), Integer.parseInt(map.get("selectRow").toString()), (Map<String, String>)map.get("showDimmembers"), true, false);
			});
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// Handles the group-delete confirmation and the save-before-close question.
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case "comfirm_delete":
			// Deleting tab k shifts every later visible tab one to the left. Example with tabs 1
			// to 4 visible, deleting 2: tab 3 is copied into 2, tab 4 into 3, tab 4 is cleared to
			// three blank rows, its caption reset and it is hidden.
			if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				IPageCache pageCache = getPageCache();
				boolean[] visibleValue = (boolean[]) deSerializedBytes(pageCache.get("visibleValue"));
				int currentTabIndex = Integer.parseInt(pageCache.get(current_tabindex));
				Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
				int toHide = 0;
				Map<String, Map<String, Object>> setDimensionMap = new HashMap<>();
				String setDimensionStr = pageCache.get("setDimension");
				if (pageCache.get("setDimension") != null) {
					setDimensionMap = (Map<String, Map<String, Object>>) deSerializedBytes(setDimensionStr);
				}
				// Each tab from the deleted one onward is emptied and its "setDimension" entries
				// removed before being refilled from its right neighbour.
				for (int i = currentTabIndex; i <= 10; i++) {
					this.getModel().deleteEntryData(entity + i);
					Recorder<Integer> tabIndex = new Recorder<>(i);
					setDimensionMap.entrySet().removeIf((entry) -> {
						if (entry.getKey().startsWith(String.valueOf(tabIndex.getRecord()))) {
							return true;
						}
						return false;
					});
					if (i < 10) {

						// The first hidden neighbour ends the shift; the current tab becomes the
						// one to hide and gets three blank rows.
						if (!visibleValue[i]) {
							toHide = i;
							this.getModel().batchCreateNewEntryRow(entity + i, 3);
							break;
						} else {
							String nextTabName = groupNames.get(String.valueOf(i + 1));
							groupNames.put(String.valueOf(i), nextTabName);
							TabPage page = this.getControl(tabpageap + i);
							page.setText(new LocaleString(nextTabName));
							DynamicObjectCollection nextEntity = this.getModel().getEntryEntity(entity + (i + 1));
							DynamicObjectType currentType = this.getModel().getEntryEntity(entity + i).getDynamicObjectType();
							// Rows are copied field by field, renaming the suffix from i+1 to i;
							// the audit trail range is copied separately because it is not in
							// columes.
							for (int j = 0; j < nextEntity.size(); j++) {
								DynamicObject dy = new DynamicObject(currentType);
								for (int k = 0; k < columes.length; k++) {
									dy.set(columes[k] + i, nextEntity.get(j).get(columes[k] + (i + 1)));
								}
								dy.set("audittrialrange" + i, nextEntity.get(j).get("audittrialrange" + (i + 1)));
								this.getModel().batchCreateNewEntryRow(entity + i, dy, 1);
								if (!StringUtils.isBlank(nextEntity.get(j).getString(columes[0] + (i + 1)))) {
									boolean isSource = LinkageTypeEnum.SOURCE.getIndex()
											.equals(nextEntity.get(j).getString(columes[1] + (i + 1)));
									// Source rows keep weight disabled; other rows get the weight
									// set again through the model.
									if (isSource) {
										this.getView().setEnable(false, j, columes[2] + i);
									} else {
										this.getModel().setValue(columes[2] + i,
												nextEntity.get(j).getInt(columes[2] + (i + 1)), j);
									}
									// The neighbour's cached members move to the same row of this
									// tab; the neighbour's own entries are removed when the loop
									// reaches it.
									Map<String, Object> nextMap = setDimensionMap
											.get(String.valueOf(i + 1) + j);
									if (nextMap != null) {
										Map<String, Object> map = new HashMap<>();
										map.put("currentTabIndex", i);
										map.put("selectRow", j);
										map.put("showDimmembers", nextMap.get("showDimmembers"));
										setDimensionMap.put(String.valueOf(i) + j, map);
									}
								}
							}
						}
					} else {
						// When the shift reaches tab 10 it is cleared, refilled with three blank
						// rows and hidden.
						this.getModel().batchCreateNewEntryRow(entity + i, 3);
						toHide = i;
					}
				}
				TabPage page = this.getControl(tabpageap + toHide);
				page.setText(new LocaleString(groupNames_default[toHide - 1]));
				Tab tab = this.getControl("tabap");
				tab.activeTab(tabpageap + 1);
				groupNames.put(String.valueOf(toHide), groupNames_default[toHide - 1]);
				pageCache.put(groupNames_key, toByteSerialized(groupNames));
				pageCache.put("setDimension", toByteSerialized(setDimensionMap));
				visibleValue[toHide - 1] = false;
				setTabPageApVisible(visibleValue);
				setIsChange(true);
			}
			break;
		case "change2save_comfirm":
			// "No" closes without saving; the flag is cleared first so beforeClosed does not ask
			// again. "Yes" closes only when the save succeeds.
			if (mbce.getResult().getValue() == MessageBoxResult.No.getValue()) {
				setIsChange(false);
				this.getView().close();
			} else if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				if (actionSave()) {
					this.getView().getParentView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "LinkageMappingAddPlugin_21", "fi-bcm-formplugin", new Object[0]));
					this.getView().close();
				}

			}
		default:
			break;
		}

	}

	/**
	 * Applies the tab visibility array and caches it; save, add group and delete group read the
	 * cached copy.
	 */
	private void setTabPageApVisible(boolean[] visibleValue) {
		for (int i = 0; i < visibleValue.length; i++) {
			this.getView().setVisible(visibleValue[i], tabpageap + (1 + i));
		}
		this.getPageCache().put("visibleValue", toByteSerialized(visibleValue));
	}

	/**
	 * 查看映射方案
	 * 
	 * @param id
	 * @param viewData
	 */
	private void viewDimensionInfo(Long id, Map<Integer, List<DynamicObject>> viewData) {

		// Fills all ten tabs from groups keyed by group number: groups with rows become visible
		// tabs with their names and rows, the rest are hidden with default names. The first
		// non-empty group also supplies the base info, the status shown in the spread and the tab
		// to activate.
		IPageCache pageCache = getPageCache();
		Map<String, String> cache = new HashMap<>();
		cache.put("viewId", id.toString());
		boolean isShowName = "name".equals(pageCache.get(showStyle_key));
		List<String> selectDims = isShowName ? (List<String>) deSerializedBytes(pageCache.get(selectnames_cache_key))
				: (List<String>) deSerializedBytes(pageCache.get(selectnumbers_cache_key));
		boolean[] visibleValue = new boolean[10];
		boolean isCacheBaseInfo = false;
		Map<String, String> groupNames = new HashMap<>();
		Map<String, Map<String, Object>> setDimensionMap = new LinkedHashMap<>();
		boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(this.getModelId());
		for (int i = 1; i <= 10; i++) {
			List<DynamicObject> list = viewData.get(i);
			if (list != null && list.size() > 0) {
				visibleValue[i - 1] = true;
				if (!isCacheBaseInfo) {
					isCacheBaseInfo = true;
					Map<String, Object> baseInfo = new HashMap<>();
					baseInfo.put("name", list.get(0).getString("name"));
					baseInfo.put("number", list.get(0).getString("number"));
					baseInfo.put("description", list.get(0).getString("description"));
					cache.put("baseInfo", toByteSerialized(baseInfo));
					setDisplayContent( list.get(0).getBoolean("status") ?  OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName());
					cache.put("editStatus", list.get(0).getString("status"));
					cache.put(current_tabindex, String.valueOf(i));
				}

				// The grid is emptied and recreated with exactly as many rows as the group has.
				this.getModel().deleteEntryData(entity + i);
				this.getModel().batchCreateNewEntryRow(entity + i, list.size());
				String groupName = list.get(0).getString("entryentity.groupname");
				TabPage page = this.getControl(tabpageap + i);
				page.setText(new LocaleString(groupName));
				groupNames.put(String.valueOf(i), groupName);
				// 下面对分组内的每一行进行赋值
				for (int j = 0; j < list.size(); j++) {
					DynamicObject linkage = list.get(j);
					DynamicObject toView = this.getModel().getEntryRowEntity(entity + i, j);
					StringBuilder showText = new StringBuilder();
					StringBuilder dimShow = new StringBuilder();
					toView.set("id", linkage.getLong("entryentity.id"));
					String linkagetype = linkage.getString("entryentity.linkagetype");
					toView.set(columes[1] + i, linkagetype);
					// Weight and operator are editable only for rows whose linkage type is not
					// source.
					this.getView().setEnable(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype), j, columes[2] + i, columes[3] + i);
					toView.set(columes[2] + i, linkage.getInt("entryentity.weight"));
					toView.set(columes[3] + i, linkage.getString("entryentity.operator"));
					toView.set(columes[4] + i, linkage.getString("entryentity.template.id"));
					toView.set(columes[5] + i, linkage.getString("entryentity.account.id"));
					toView.set(columes[6] + i, linkage.getString("entryentity.audittrial.id"));
					toView.set(columes[7] + i, linkage.getString("entryentity.changetype.id"));
					toView.set(columes[8] + i, linkage.getString("entryentity.mycompany.id"));
					toView.set(columes[9] + i, linkage.getString("entryentity.intercompany.id"));
					toView.set(columes[17] + i, linkage.getInt("entryentity.accountrange"));
					toView.set("audittrialrange" + i, linkage.getInt("entryentity.audittrialrange"));
					toView.set(columes[18] + i, linkage.getInt("entryentity.changetyperange"));
					toView.set("mycompanyrange" + i, linkage.getInt("entryentity.mycompanyrange"));
					toView.set(columes[20] + i, linkage.getInt("entryentity.intercompanyrange"));
					// A stored range of 10 shows the member alone; any other value appends the
					// text for all detail members below it.
					String accountRangeName = linkage.getInt("entryentity.accountrange") == 10 ? ""
							: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
									new Object[0]);
					// Account text is always included; standard dimension labels come from
					// DimTypesEnum, while user-defined labels come from the cached dimension info.
					showText.append("【").append(isShowName ? DimTypesEnum.ACCOUNT.getName() : DimTypesEnum.ACCOUNT.getNumber()).append('！')
							.append(isShowName ? linkage.getString("entryentity.account.name") : linkage.getString("entryentity.account.number"))
							.append(accountRangeName).append("】 ");
					dimShow.append("【").append(DimTypesEnum.ACCOUNT.getName()).append('！').append(linkage.getString("entryentity.account.name"))
							.append(accountRangeName).append("】 ");

					String audittrialRangeName = linkage.getInt("entryentity.audittrialrange") == 10 ? ""
							: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
									new Object[0]);
					// Missing audit trail name or number becomes an empty string in the show text.
					String audittrialName = linkage.getString("entryentity.audittrial.name") == null ? ""
							: linkage.getString("entryentity.audittrial.name");
					String audittrialNumber = linkage.getString("entryentity.audittrial.number") == null ? ""
							: linkage.getString("entryentity.audittrial.number");
					if (selectDims.contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
						showText.append("【").append(isShowName ? DimTypesEnum.AUDITTRIAL.getName() : DimTypesEnum.AUDITTRIAL.getNumber()).append('！')
							.append(isShowName ? audittrialName : audittrialNumber).append(audittrialRangeName).append("】 ");
					}
					dimShow.append("【").append(DimTypesEnum.AUDITTRIAL.getName()).append('！').append(linkage.getString("entryentity.audittrial.name"))
							.append(audittrialRangeName).append("】 ");

					String changetypeRangeName = linkage.getInt("entryentity.changetyperange") == 10 ? ""
							: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
									new Object[0]);
					if (selectDims.contains(DimTypesEnum.CHANGETYPE.getNumber())) {
						showText.append("【")
								.append(isShowName ? DimTypesEnum.CHANGETYPE.getName() : DimTypesEnum.CHANGETYPE.getNumber()).append('！')
								.append(isShowName ? linkage.getString("entryentity.changetype.name") : linkage.getString("entryentity.changetype.number"))
								.append(changetypeRangeName).append("】 ");
					}
					dimShow.append("【").append(DimTypesEnum.CHANGETYPE.getName()).append('！').append(linkage.getString("entryentity.changetype.name"))
							.append(changetypeRangeName).append("】 ");

					String mycompanyRangeName = linkage.getInt("entryentity.mycompanyrange") == 10 ? ""
							: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
									new Object[0]);
					if (selectDims.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
						showText.append("【")
								.append(isShowName ? DimTypesEnum.MYCOMPANY.getName() : DimTypesEnum.MYCOMPANY.getNumber()).append('！')
								.append(isShowName ? linkage.getString("entryentity.mycompany.name") : linkage.getString("entryentity.mycompany.number"))
								.append(mycompanyRangeName).append("】 ");
					}
					dimShow.append("【").append(DimTypesEnum.MYCOMPANY.getName()).append('！').append(linkage.getString("entryentity.mycompany.name"))
							.append(mycompanyRangeName).append("】 ");

					String intercompanyRangeName = linkage.getInt("entryentity.intercompanyrange") == 10 ? ""
							: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
									new Object[0]);
					if (selectDims.contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
						showText.append("【")
								.append(isShowName ? DimTypesEnum.INTERCOMPANY.getName() : DimTypesEnum.INTERCOMPANY.getNumber()).append('！')
								.append(isShowName ? linkage.getString("entryentity.intercompany.name") : linkage.getString("entryentity.intercompany.number"))
								.append(intercompanyRangeName).append("】 ");
					}
					dimShow.append("【").append(DimTypesEnum.INTERCOMPANY.getName()).append('！').append(linkage.getString("entryentity.intercompany.name"))
							.append(intercompanyRangeName).append("】 ");
					// 用户自定义维度
					for (int k = 1; k <= 6; k++) {
						long userdefinedId = linkage.getLong("entryentity.userdefined" + k + ".id");
						toView.set(columes[9 + k] + i, userdefinedId);
						toView.set(columes[20 + k] + i, linkage.getInt("entryentity.userdefinedrange" + k));
						if (userdefinedId != 0) {
							Map<String, Object> dimensionInfo = getDimensionInfo(linkage.getString("entryentity.userdefined" + k + ".dimension.number"));
							String userdefinedrangeRangeName = linkage.getInt("entryentity.userdefinedrange" + k) == 10 ? ""
									: ResManager.loadKDString("的所有下级明细成员", "LinkageMappingAddPlugin_16", "fi-bcm-formplugin",
											new Object[0]);
							if (selectDims.contains(dimensionInfo.get("number"))) {
								showText.append("【").append(isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number")).append('！')
									.append(isShowName ? linkage.getString("entryentity.userdefined" + k + ".name") : linkage.getString("entryentity.userdefined" + k + ".number")).append(userdefinedrangeRangeName).append("】 ");
							}
							dimShow.append("【").append(dimensionInfo.get("name")).append('！').append(linkage.getString("entryentity.userdefined" + k + ".name"))
									.append(userdefinedrangeRangeName).append("】 ");
						}
					}
					toView.set(columes[0] + i, showText.toString());
					toView.set(columes[16] + i, dimShow.toString());
					// Caches the row's members so a later style switch or group shift can redraw
					// it.
					setRowDataCache(setDimensionMap, i, j, linkage, isSpptMyCompany);
				}

			} else {
				visibleValue[i - 1] = false;
				groupNames.put(String.valueOf(i), groupNames_default[i - 1]);
			}
			// Each grid is refreshed on the client after its rows are set, empty or not.
			this.getView().updateView(entity + i);
		}
		setTabPageApVisible(visibleValue);
		cache.put(groupNames_key, toByteSerialized(groupNames));
		cache.put("setDimension", toByteSerialized(setDimensionMap));
		pageCache.put(cache);
	}

	/**
	 * 设置每一行单元格对应的维度成员
	 * 
	 * @param setDimensionMap
	 * @param tabIndex
	 * @param rowIndex
	 * @param linkage
	 * @param isSpptMyCompany 
	 */
	private void setRowDataCache(Map<String, Map<String, Object>> setDimensionMap, int tabIndex, int rowIndex, DynamicObject linkage, boolean isSpptMyCompany) {
		// Builds the member map for one stored row, keyed by dimension number; change type, audit
		// trail and mycompany are added only when the model has them, and user-defined slots only
		// when their id is non-zero.
		Map<String, String> showDimmembers = new HashMap<>();
		showDimmembers.put(linkage.getString("entryentity.account.dimension.number"), linkage.getString("entryentity.account.number"));
		if (isExistChangeTypeDimension()) {
			showDimmembers.put(linkage.getString("entryentity.changetype.dimension.number"), linkage.getString("entryentity.changetype.number"));
		}
		if (isExistAuditTrailDimension()) {			
			showDimmembers.put(linkage.getString("entryentity.audittrial.dimension.number"), linkage.getString("entryentity.audittrial.number"));
		}
		if (isSpptMyCompany) {
			showDimmembers.put(linkage.getString("entryentity.mycompany.dimension.number"), linkage.getString("entryentity.mycompany.number"));
		}
		showDimmembers.put(linkage.getString("entryentity.intercompany.dimension.number"), linkage.getString("entryentity.intercompany.number"));
		for (int i = 1; i <= 6; i++) {
			long userdefinedId = linkage.getLong("entryentity.userdefined" + i + ".id");
			if (userdefinedId != 0) {
				showDimmembers.put(linkage.getString("entryentity.userdefined" + i + ".dimension.number"), linkage.getString("entryentity.userdefined" + i + ".number"));
			}
		}
		// Drops any entry whose dimension number came back null, so the map only holds real
		// dimensions.
		showDimmembers.remove(null);
		Map<String, Object> map = new HashMap<>();
		map.put("currentTabIndex", tabIndex);
		map.put("selectRow", rowIndex);
		map.put("showDimmembers", showDimmembers);
		setDimensionMap.put(String.valueOf(tabIndex) + rowIndex, map);
	}

	/**
	 * 刷新上下翻页缓存
	 */
	private void refresh() {
		// Reloads the ids of all mappings of this model and scenario for paging; with none, the
		// paging position is removed. A missing position is set to the last id, for example "3"
		// with four ids.
		IPageCache pageCache = getPageCache();
		long modelId = this.getModelId();
		long scenarioId = this.getScenarioId();
		List<Long> ids = LinkageMappingServiceHelper.queryIds(modelId, scenarioId);
		if (ids.size() == 0) {
			pageCache.remove(current_index);
			return;
		}

		Map<String, String> map = new HashMap<>();
		map.put(ids_key, toByteSerialized(ids));
		if (StringUtils.isBlank(pageCache.get(current_index))) {
			map.put(current_index, String.valueOf(ids.size() - 1));
		}

		pageCache.put(map);
	}

	/**
	 * 通过id获取联动配置
	 * 
	 * @param id
	 * @return
	 */
	private Map<Integer, List<DynamicObject>> queryById(long id) {
		// Groups the flat entry rows by their group number, keeping query order inside a group;
		// rows with groups 1, 1, 3 give {1: [a, b], 3: [c]}.
		DynamicObjectCollection linkageMappings = LinkageMappingServiceHelper.queryById(id);
		Map<Integer, List<DynamicObject>> map = new HashMap<>();

		linkageMappings.forEach(link -> {
			int groupnum = link.getInt("entryentity.groupnum");
			List<DynamicObject> cols = map.get(groupnum);
			if (cols == null) {
				cols = new ArrayList<>();
				map.put(groupnum, cols);
			}
			cols.add(link);
		});

		return map;
	}

	/**
	 * 保存联动配置
	 * 返回true保存成功
	 */
	private boolean saveLinkageMapping() {
		// Validates the grids and writes the mapping with one entry per filled row; any failed
		// check returns false with a tip before the grids or the database are touched.
		DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
		modifier.set("id", RequestContext.get().getUserId());
		modifier.set("name", RequestContext.get().getUserName());
		IPageCache pageCache = getPageCache();
		long modelId = this.getModelId();
		long scenarioId = this.getScenarioId();

		// The base info must already be cached, either from the caller, from the base-info dialog
		// or from a loaded mapping.
		Map<String, Object> baseInfo = (Map<String, Object>) deSerializedBytes(pageCache.get("baseInfo"));
		String number = baseInfo.get("number").toString();
		String name = baseInfo.get("name").toString();
		/*
		 * 保存后为禁用状态
		 */
		String status = "0";
		// 已有配置则更新，否则新建
		DynamicObject linkageMapping = getCurrentLinkage();
		// Only a new configuration is checked for a duplicate number within the same model and
		// scenario.
		if (linkageMapping == null) {

			linkageMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
			QFilter[] array = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("number", "=", number).toArray();
			if (QueryServiceHelper.exists("bcm_linkagemapping", array)) {
				getView().showTipNotification(
						String.format("%1$s%2$s%3$s", ResManager.loadKDString("编码“", "LinkageMappingAddPlugin_30", "fi-bcm-formplugin", new Object[0]), number,
								ResManager.loadKDString("”已存在。", "LinkageMappingAddPlugin_31", "fi-bcm-formplugin", new Object[0])));
				return false;
			}
		}
		int effectiveGroupNum = 0;
		linkageMapping.set("model", modelId);
		linkageMapping.set("scenario", scenarioId);
		linkageMapping.set("number", number);
		linkageMapping.set("name", baseInfo.get("name"));
		linkageMapping.set("status", status);
		linkageMapping.set("description", baseInfo.get("description"));
		linkageMapping.set("modifier", modifier);
		linkageMapping.set("modifytime", TimeServiceHelper.now());
		EffectiveYearPeriodUtil.saveEffectiveInfo(linkageMapping, (Map<String, Object>) baseInfo.get("effective"));
		DynamicObjectCollection entryentitys = linkageMapping.getDynamicObjectCollection("entryentity");
		// Entries are cleared and rebuilt from the grids, so the stored entry set always mirrors
		// the visible tabs.
		entryentitys.clear();
		DynamicObjectType entryType = entryentitys.getDynamicObjectType();

		// 获取分组
		Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
		boolean[] visibleValue = (boolean[]) deSerializedBytes(this.getPageCache().get("visibleValue"));
		Map<Integer, List<Integer>> toDelete = new HashMap<>();
		for (int i = 1; i <= 10; i++) {
			// Hidden tabs are skipped even if their grids still hold rows.
			if (visibleValue[i - 1]) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity + i);
				int targetWeight = 0;
				boolean isEffective = false;
				String groupName = groupNames.get(String.valueOf(i));
				for (int j = 0; j < entryEntity.size(); j++) {// j rowIndex

					DynamicObject dy = entryEntity.get(j);
					Object showtext = dy.get(columes[0] + i);
					// Rows without show text are not saved and are collected for removal from the
					// grid after all checks pass.
					if (showtext != null && !StringUtils.isBlank(showtext.toString())) {
						DynamicObject entry = new DynamicObject(entryType);
						entry.set("groupnum", i);
						entry.set("groupname", groupName);
						// Sequence is the grid position plus one, so a blank first row makes the
						// next saved row seq 2.
						entry.set("seq", j + 1);
						entry.set("operator", dy.get(columes[3] + i));
						String linkagetype = dy.getString(columes[1] + i);
						if (linkagetype == null) {
							this.getView().showTipNotification(String.format(
									ResManager.loadKDString("请选择分组“%1$s“第 %2$d行联动类型。", "LinkageMappingAddPlugin_32", "fi-bcm-formplugin",
											new Object[0]),
									groupName, j + 1));
							return false;
						}
						entry.set("linkagetype", linkagetype);
						int weight = dy.getInt(columes[2] + i);
						// For all and target rows a weight is required and added to the group
						// total; other types are saved with weight 0.
						if (LinkageTypeEnum.ALL.getIndex().equals(linkagetype) || LinkageTypeEnum.TARGET.getIndex().equals(linkagetype)) {
							if (weight == 0) {
								this.getView().showTipNotification(String
										.format(ResManager.loadKDString("请选择分组“%1$s“第 %2$d行权重值。", "LinkageMappingAddPlugin_35", "fi-bcm-formplugin", new Object[0]),
												groupName, j + 1));
								return false;
							}
							targetWeight += weight;
						} else {
							weight = 0;
						}
						entry.set("weight", weight);
						entry.set("template", dy.getLong(columes[4] + i));
						entry.set("account", dy.getLong(columes[5] + i));
						entry.set("audittrial", dy.getLong(columes[6] + i));
						entry.set("changetype", dy.getLong(columes[7] + i));
						entry.set("mycompany", dy.getLong(columes[8] + i));
						entry.set("intercompany", dy.getLong(columes[9] + i));

						for (int k = 1; k <= 6; k++) {
							entry.set("userdefined" + k, dy.getLong(columes[9 + k] + i));
							entry.set("userdefinedrange" + k, dy.getInt(columes[20 + k] + i));
						}
						entry.set("accountrange", dy.getInt(columes[17] + i));
						entry.set("audittrialrange", dy.getLong("audittrialrange" + i));
						entry.set("changetyperange", dy.getInt(columes[18] + i));
						entry.set("mycompanyrange", dy.getInt("mycompanyrange" + i));
						entry.set("intercompanyrange", dy.getInt(columes[20] + i));
						entry.set("dimshow", showtext);
						entryentitys.add(entry);
						isEffective = true;
					} else {
						List<Integer> nullValueRowIndexs = toDelete.get(i);
						if (nullValueRowIndexs == null) {
							nullValueRowIndexs = new ArrayList<>();
							toDelete.put(i, nullValueRowIndexs);
						}
						nullValueRowIndexs.add(j);
					}
				}
				if (isEffective) {
					// A group's target weights must total 0 or 100; targets of 60 and 30 give 90
					// and stop the save.
					if (targetWeight != 0 && targetWeight != 100) {
						this.getView()
								.showTipNotification(String.format(
										ResManager.loadKDString("分组“%1$s”目标权重之和不等于%2$s，请修改。",
												"LinkageMappingAddPlugin_37", "fi-bcm-formplugin", new Object[0]),
										groupName, "100%"));
						return false;
					}
					effectiveGroupNum++;
				}

			}
		}
		// At least two groups must contain a filled row.
		if (effectiveGroupNum < 2) {
			this.getView().showTipNotification(ResManager.loadKDString("至少需要配置两组有效的数据。",
					"LinkageMappingAddPlugin_39", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// Blank rows are removed from each grid, using the indexes collected for that tab.
		toDelete.forEach((groupIdx, nullValueRowIndexs) -> {
			int[] del = new int[nullValueRowIndexs.size()];
			for (int m = 0; m < del.length; m++) {
				del[m] = nullValueRowIndexs.get(m);
			}
			this.getModel().deleteEntryRows(entity + groupIdx, del);
		});
		// Cached row indexes follow the rows left after blank rows are removed.
		String setDimensionStr = pageCache.get("setDimension");
		if (setDimensionStr != null && !toDelete.isEmpty()) {
			Map<String, Map<String, Object>> oldDimensionMap = (Map<String, Map<String, Object>>) deSerializedBytes(setDimensionStr);
			Map<String, Map<String, Object>> newDimensionMap = new LinkedHashMap<>();
			for (Map<String, Object> rowMap : oldDimensionMap.values()) {
				int tab = Integer.parseInt(rowMap.get("currentTabIndex").toString());
				int row = Integer.parseInt(rowMap.get("selectRow").toString());
				List<Integer> deleted = toDelete.get(tab);
				if (deleted != null) {
					if (deleted.contains(row)) {
						continue;
					}
					int shift = 0;
					// Each cached row moves up by the number of removed rows above it; with row 1
					// removed in tab 2, cached row 3 becomes row 2 under key "22", and removed
					// rows lose their entry.
					for (Integer d : deleted) {
						if (d < row) {
							shift++;
						}
					}
					row -= shift;
					rowMap.put("selectRow", row);
				}
				newDimensionMap.put(String.valueOf(tab) + row, rowMap);
			}
			pageCache.put("setDimension", toByteSerialized(newDimensionMap));
		}
		SaveServiceHelper.save(new DynamicObject[] { linkageMapping });
		Map<String, String> batchCache = new HashMap<>();
		// Caching the new id turns the form into an edit of the stored mapping for later saves and
		// status changes.
		batchCache.put("viewId", linkageMapping.getString("id"));
		batchCache.put("editStatus", status);
		batchCache.put("baseInfo", toByteSerialized(baseInfo));
		pageCache.put(batchCache);
		setDisplayContent("0".equals(status) ?  OpItemEnum.DISABLE.getName() : OpItemEnum.ENABLE.getName());
		setIsChange(false);
		this.writeOperationLog(getOperationSave(), number, name, getOperationStstusSuccess());
		return true;

	}

	/**
	 * 初始化模板树
	 * 
	 * @param modelId
	 * @param templateId
	 * @param showType
	 */
	private void initTemplateTree(long modelId, String templateId, String showType) {
		// Builds the template tree under a root node; model id 0 builds nothing. showType is null
		// on first load and the chosen value on a show-type change, where it defaults to "2".
		if (modelId != 0) {

			// Catalogs are the model's template catalogs plus the root catalog, ordered by long
			// number.
			DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog",
					new QFilter[] { new QFilter("model", "=", modelId),
							// 属于模板目录或根目录
							new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()).or("number", "=", "root") }, "longnumber");

			QFBuilder filter = new QFBuilder("model", "=", modelId);
			filter.add("usage", "=", "1");
			filter.add("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");// 过滤掉多维度填报表
			filter.add("status", "=", "1");
			// Users without root permission on the model do not see templates listed under key "1"
			// of their permission map.
			if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
				ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()),
						String.valueOf(this.getUserId()));
				Collection<Long> collection = map.get("1");
				filter.add("id", "not in", collection);
			}

			AbstractTreeNode root = (AbstractTreeNode) new TemplateTreeNode("root",
					ResManager.loadKDString("全部", "LinkageMappingAddPlugin_41", "fi-bcm-formplugin", new Object[0]));
			root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(doc, (TemplateTreeNode) root, filter::toArray,
					showType != null ? showType : "2", null);
			root.SetIsOpened(true);
			TreeView tree = this.getControl(treeview_template);
			List<String> templateCatalogs = new ArrayList<>();
			// Catalog ids are cached so treeNodeClick can ignore clicks on catalogs.
			doc.forEach(d -> templateCatalogs.add(d.getString("id")));
			getPageCache().put("templateCatalogs", toByteSerialized(templateCatalogs));
			TreeModel<AbstractTreeNode<?>> treemodel = new TreeModel(root);
			treemodel.buildEntryTree(tree);
			if (root.getChildren() == null) {
				return;
			}
			tree.focusNode(new TreeNode("0", "0".equals(templateId) ? root.getId() : templateId, root.getName()));
			// A show-type rebuild stops after focusing, so the loaded template, the paging cache
			// and cache_treetemplate keep their values.
			if (showType != null) {
				return;
			}
			// Template id "0" focuses the root and uses "DEFAULT" as the number prefix; any other
			// id is loaded, falling back to "DEFAULT" when no such template exists.
			if ("0".equals(templateId)) {

				tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
				getPageCache().put(enter_templateNumber, "DEFAULT");
				refresh();
			} else {
				// 定位到传入的模板
				tree.focusNode(new TreeNode("0", templateId, ""));
				TemplateModel template = loadTreeClick(templateId);
				if (template != null) {
					getPageCache().put(enter_templateNumber, template.getNumber());
				} else {
					getPageCache().put(enter_templateNumber, "DEFAULT");
					refresh();
				}
			}
			treemodel.ache2page(getPageCache(), cache_treetemplate);
		}
	}

	@Override
	protected boolean isTemplatePlugin() {
		return false;
	}

	/**
	 * 点击模板树
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		// Loads a clicked template; empty ids, the root (blank parent id) and catalog nodes are
		// ignored.
		String selectedNodeId = (String) event.getNodeId();
		if (selectedNodeId.isEmpty()) {
			return;
		} else if (StringUtils.isBlank((String) event.getParentNodeId())) {
			// 点击根节点，不做响应
			return;
		}

		@SuppressWarnings("unchecked")
		List<String> templateCatalogs = (List<String>) deSerializedBytes(getPageCache().get("templateCatalogs"));
		if (templateCatalogs != null && templateCatalogs.contains(selectedNodeId)) {
			// 点击目录，不做响应
			return;
		}
		loadTreeClick(selectedNodeId);
	}

	/**
	 * 点击模板树，加载数据。
	 * 
	 * @param selectedNodeId
	 *                           模板id
	 */
	private TemplateModel loadTreeClick(String selectedNodeId) {
		// Returns null without changes for ids that are not templates; otherwise caches the
		// template model, its spread data, its id and number, loads it into the spread and caches
		// its viewpoint and page members.
		IPageCache pageCache = getPageCache();
		if (!QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(selectedNodeId))) {
			return null;
		} else {
			DynamicObject templateInfo = BusinessDataServiceHelper.loadSingle(selectedNodeId, "bcm_templateentity");
			TemplateModel template = new TemplateModel();
			template.loadDynaObj2Model(templateInfo);
			pageCache.put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
			pageCache.put(KEY_SPREAD_MODEL, template.getRptData());
			pageCache.put(current_templateId, selectedNodeId);
			pageCache.put("number", templateInfo.getString("number"));
			// Makes the spread handler skip the next cell-select event.
			pageCache.put("isTreeClick", "true");
			// 把模板内容加载到spread组件
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", this.getTemplateModel().getRptSpreadJson());

			//去掉spread中非必要的样式
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "template_spread", Collections.singletonList(this.getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "template_spread", true);
			refresh();
			initPageviewPanelValues(selectedNodeId);
			return template;
		}
	}

	/**
	 * Resets the form for a new configuration: ten default-named tabs with three blank rows each,
	 * two visible, tab 1 active, no status text and no cached row members.
	 */
	private void clearShowData(Map<String, Object> returnData) {
		IPageCache pageCache = getPageCache();
		Map<String, String> batchCache = new HashMap<>();
		batchCache.put("baseInfo", toByteSerialized(returnData));
		batchCache.put(current_tabindex, "1");
		Map<String, String> groupNames = new HashMap<>(10);
		for (int i = 1; i <= 10; i++) {
			TabPage page = this.getControl(tabpageap + i);
			page.setText(new LocaleString(groupNames_default[i - 1]));
			groupNames.put(String.valueOf(i), groupNames_default[i - 1]);
			this.getModel().deleteEntryData(entity + i);
			this.getModel().batchCreateNewEntryRow(entity + i, 3);
		}
		this.getView().updateView();
		setDisplayContent("");
		setTabPageApVisible(new boolean[] { true, true, false, false, false, false, false, false, false, false });
		setSelect("1");
		batchCache.put(groupNames_key, toByteSerialized(groupNames));
		pageCache.remove("setDimension");
		pageCache.remove("viewId");
		// viewId is removed from both the cache and the show parameters because getCurrentLinkage
		// falls back to the show parameter; otherwise the next save would update the previously
		// loaded mapping.
		this.getView().getFormShowParameter().getCustomParams().remove("viewId");
		this.getView().cacheFormShowParameter();

		pageCache.put(batchCache);
	}

	/**
	 * Activates the tab with the given index string.
	 */
	private void setSelect(String currentTabIndex) {
		Tab tab = this.getControl("tabap");
		tab.activeTab(tabpageap + currentTabIndex);
	}

	/**
	 * 按模板id缓存模板视点维度和页面维度中参与联动的维度成员
	 * 
	 * @param selectedNodeId
	 */
	private void initPageviewPanelValues(String selectedNodeId) {
		// Caches, under the template id, the members of the template's viewpoint and page
		// dimensions for the linkage dimensions; page entries run second and take their first
		// member, so they win when both list a dimension.
		IPageCache pageCache = getPageCache();
		Map<String, Map<String, Object>> userDimensions = (Map<String, Map<String, Object>>) deSerializedBytes(pageCache.get(userdim_cache_key));
		Map<String, String> allDims = new HashMap<>();
		// 过滤选择行应该去组装的维度
		this.getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			String number = e.getDimension().getNumber();
			if (DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
					|| DimTypesEnum.CHANGETYPE.getNumber().equals(number) || userDimensions.containsKey(number)
					|| DimTypesEnum.MYCOMPANY.getNumber().equals(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
				allDims.put(number, e.getMember().getNumber());
			}
		});

		this.getTemplateModel().getPageDimensionEntries().forEach(e -> {
			String number = e.getDimension().getNumber();
			if (DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
					|| DimTypesEnum.CHANGETYPE.getNumber().equals(number) || userDimensions.containsKey(number)
					|| DimTypesEnum.MYCOMPANY.getNumber().equals(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
				allDims.put(number, e.getMembers().get(0).getNumber());
			}
		});
		pageCache.put(selectedNodeId, toByteSerialized(allDims));
	}

	/**
	 * 在spread状态栏显示启用/禁用状态。
	 * 
	 * @param status
	 */
	private void setDisplayContent(String status) {
		// A null status is ignored; an empty string clears the status bar text.
		if (status != null) {
			StatusBarModel statusBarModel = new StatusBarModel();
			statusBarModel.setStatus(status);
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "template_spread", statusBarModel);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Any property change marks the form changed; linkage type and show type need extra work.
		String propName = e.getProperty().getName();
		setIsChange(true);
		if (propName.contains("linkagetype")) {
			IPageCache pageCache = getPageCache();
			int currentTabIndex = Integer.parseInt(pageCache.get(current_tabindex));
			// The edited row is taken from the last row click, not from the event.
			int selectTableRow = Integer.parseInt(pageCache.get(select_table_row));
			String linkagetype = (String) this.getModel().getValue(columes[1] + currentTabIndex, selectTableRow);
			// Source rows lose weight and operator; other rows get operator 1 and, when their
			// weight is 0, whatever is left of 100 in the tab.
			if (LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)) {
				this.getModel().setValue(columes[2] + currentTabIndex, 0, selectTableRow);
				this.getModel().setValue(columes[3] + currentTabIndex, null, selectTableRow);
			} else {
				int weight = (int) this.getModel().getValue(columes[2] + currentTabIndex, selectTableRow);
				if (weight == 0) {
					this.getModel().setValue(columes[2] + currentTabIndex, calculateCurrentWeight(currentTabIndex), selectTableRow);
				}
				this.getModel().setValue(columes[3] + currentTabIndex, 1, selectTableRow);
			}
			// Weight and operator stay editable only when the row is not source.
			this.getView().setEnable(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype), selectTableRow, columes[2] + currentTabIndex, columes[3] + currentTabIndex);
		} else if (propName.equals("showtype")) {
			String showtype = (String) this.getModel().getValue("showtype");
			IPageCache pageCache = getPageCache();
			// Rebuilds the template tree in the chosen show type, keeping the current template id
			// for focusing.
			initTemplateTree(getModelId(), pageCache.get(current_templateId), showtype);
		}

	}

	/**
	 * Returns 100 minus the sum of all weights in the tab, never below 0: rows of 40 and 30 give
	 * 30, rows of 60 and 50 give 0.
	 */
	private int calculateCurrentWeight(int currentTabIndex) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity + currentTabIndex);
		int result = 100;
		for (DynamicObject row : entryEntity) {
			int rowWeight = row.getInt(columes[2] + currentTabIndex);
			result -= rowWeight;
		}
		return result < 0 ? 0 : result;
	}

	@Override
	public void showFormulaPanel(int row, int col) {
	}

	/**
	 * Stores "1" or null under the unsaved-changes key.
	 */
	private void setIsChange(boolean isChange) {
		if (isChange) {
			this.getPageCache().put(CHANGEDATA, "1");
		} else {
			this.getPageCache().put(CHANGEDATA, null);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Unsaved changes cancel the close and ask whether to save; the answer is handled as
		// "change2save_comfirm".
		super.beforeClosed(e);
		if (getPageCache().get(CHANGEDATA) != null) {
			e.setCancel(true);
			this.getView().showConfirm(ResManager.loadKDString("数据已修改，是否要保存？", "LinkageMappingAddPlugin_42", "fi-bcm-formplugin",
					new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("change2save_comfirm", this));
		}
	}

	/**
	 * Scenario id cached by initCaches; a missing or unparsable value gives 0.
	 */
	private long getScenarioId() {
		Long id = LongUtil.toLong(getPageCache().get("KEY_SCENARIO_ID"));
		return id == null ? 0L : id;
	}

	private boolean isExistChangeTypeDimension() {
		return isExistChangeTypeDimension(getModelId());
	}
}
