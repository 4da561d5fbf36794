/*
 * Lets a user enter adjustment amounts by typing into report template sheets, one tab per
 * template, and turns those cells into adjustment entry rows for the entry page
 * "bcm_adjustoffset_entry". Typed values are stored per tab key and cell position in an
 * AdjustSpreadDataCacheManager backed by the page cache. The cached values are painted onto the
 * sheet in light blue, and they are converted into dimension-to-member maps with a "summoney"
 * value when an entry is requested or the organization changes. Linkage mappings with status 1
 * that apply to the current year, period, templates and filter members are matched against each
 * cell's members to draw corner marks and store "linkIds". Those ids are then used by the two
 * linkage context-menu actions. The selected template id and organization id live in the page
 * cache, so they survive between requests.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.adjust.model.AdjustPostmanByTemplate;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadDataCacheManager;
import kd.fi.bcm.formplugin.adjust.model.AdjustTabDataInfo;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整分录填写报表 - 按模板(工作表)填写
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractMultiReportPlugin implements ITreePage {
	/**
	 * Custom event name that customEvent compares case-insensitively; only this event is handled
	 * there, and closing the last remaining tab is refused.
	 */
	private static final String CMDNAMEKEY       = "closeTab";
	/**
	 * Close-callback action id of the linkage template list; closedCallBack passes its returned
	 * data on as a template tree node id.
	 */
	private static final String querylinktmpl    = "querylinktmpl";
	/**
	 * Corner-mark letters indexed by a linkage entry's "linkagetype"; index 0 is used when a mark
	 * is hidden, so tagType must stay within 0 to 3.
	 */
	private static final String[] tag = {"", "A", "T", "S"};
	/**
	 * Context-menu item names that addLinkageMenu hides whenever the linkage menu items are shown.
	 */
	private static final String[] needHide = {"copy", "cut", "pasteOptions", "clearContents", "filter", "sort",
			"pasteAll", "pasteFormula", "pasteValues", "pasteFormatting", "pasteValuesFormatting",
			"pasteFormulaFormatting","insertComment" };
	/**
	 * Built lazily by getCtx from the model, scenario, year and period custom parameters, and
	 * reused for the rest of the plugin instance.
	 */
	private AdjustOperationContext ctx;
	/**
	 * 只读，请用getSpreadDataCacheManager()方法
	 */
	private AdjustSpreadDataCacheManager manager;
	/**
	 * Created lazily by getAdjustSheetHandler; its spread manager is re-bound on every call so it
	 * follows the current tab.
	 */
	private AdjustSheetHandler adjustSheetHandler;

	/**
	 * Hooks the report tab click and replaces formula edits: a formula update is cancelled and the
	 * cell's cached amount is cleared instead. The CELL_SELECT after-event is registered with an
	 * empty handler.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//监听报表页签点击
		Tab reportTab = getControl("reporttab");
		reportTab.addItemClickListener(this);
		//监听删除公式事件
		registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e1 -> {
			// Cancelling keeps the formula from being applied; putValueInCache then removes the
			// formula and drops the cell from the cache.
			e1.setCancel(true);
			putValueInCache((Cell) e1.getSource(), null);
		});
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, a -> {
		});
	}

	@Override
	public void rptAdjustOffsetTemplateUpdateNullValue(Cell selectCell) {
		// Runs the parent's handling first, then records the removal in the tab cache so the cell
		// no longer produces an entry.
		super.rptAdjustOffsetTemplateUpdateNullValue(selectCell);
		putValueInCache(selectCell, null);
	}

	@Override
	public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell) {
		// The value the parent has just written to the cell is what goes into the tab cache for
		// this row and column.
		super.rptAdjustOffsetTemplateUpdateValue(selectCell);
		putValueInCache(selectCell, selectCell.getValue());
	}


	/**
	 * Stores or removes one cell's amount in the current tab's cache and strips any formula from
	 * that cell. Cells flagged "floatmember" are ignored and never produce entries. If the cache
	 * manager returns null (for example when value is null), the cell's highlight goes back to
	 * white.
	 */
	private void putValueInCache(Cell selectCell, Object value) {
		if (selectCell.getUserObject("floatmember", false)) {
			return;
		}
		// The cache is keyed by the current tab key and the cell's row and column, so identical
		// positions on different tabs do not clash.
		BigDecimal cacheValue = getSpreadDataCacheManager().putValueInCache(getCurrentReportTabInfo().getTabKey(),
				selectCell.getRow(), selectCell.getCol(), value);
		if (cacheValue == null) {
			getAdjustSheetHandler().setCellColorStyle(selectCell.getRow(), 1, selectCell.getCol(), 1,
					"#ffffff", 2);
		}
		getAdjustSheetHandler().setFormula(selectCell.getRow(), selectCell.getCol(), null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A mock creation skips both the parent setup and opening the template tree.
		if (isMockCreateNewData()) {
			return;
		}
		super.afterCreateNewData(e);
		showAdjustTemplateTreeView();
	}

	/**
	 * Embeds the "bcm_adjusttree_bottom" tree form in "splitpanelap" with a cached page id. It
	 * passes on this view's custom parameters plus KEY_MODEL_ID, so the tree reads the same model,
	 * year and period.
	 */
	private void showAdjustTemplateTreeView() {
		FormShowParameter fs = new FormShowParameter();
		fs.getOpenStyle().setShowType(ShowType.InContainer);
		fs.getOpenStyle().setTargetKey("splitpanelap");
		fs.setFormId("bcm_adjusttree_bottom");
		fs.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttree_bottom"));
		fs.setCustomParams(getView().getFormShowParameter().getCustomParams());
		fs.setCustomParam("KEY_MODEL_ID", getModelId());
		getView().showForm(fs);
	}

	@Override
	public void dealMsg(CommandParam com) {
		// "getEntry" sends the cached amounts to the entry page first, then empties every tab
		// cache and reloads. Clearing before sending would leave nothing to send.
		if ("getEntry".equals(com.getOperation())) {
			sendToMainPage();
			clearSpreadDataCacheManager();
			loadReport();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		refreshAdjustSpreadstyle();
	}

	@Override
	public void orgTreeNodeClick(TreeNodeEvent e) {
		// The new organization id is stored before any branch, so both loadReport paths and the
		// confirm callback read the new value.
		ITreePage.super.orgTreeNodeClick(e);
		setSelectOrgId(e.getNodeId().toString());
		// If any tab holds typed amounts, the user is asked whether to generate entries first, and
		// confirmCallBack finishes the switch. Otherwise the entry page is told about the new
		// organization right away and the report reloads.
		if (needUpdateListToMainPage()) {
			getView().showConfirm(
					ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_12",
							"fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
		} else {
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry",
					"changeOrg", getSelectOrgId());
			sendMsg(getView(), newCom);
			loadReport();
		}
	}

	/**
	 * True if at least one open tab has a non-empty cache entry; tabs without a cache record count
	 * as empty.
	 */
	private boolean needUpdateListToMainPage() {
		return getReportTabInfoManager().getTabs().stream().anyMatch(tab -> {
			AdjustTabDataInfo tabInfo = getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
			return tabInfo != null && !tabInfo.isEmpty();
		});
	}

	@Override
	public void templateTreeNodeClick(TreeNodeEvent e) {
		ITreePage.super.templateTreeNodeClick(e);
		// The tree node id is taken as the template id; if no template model exists for it,
		// nothing is opened.
		setSelectTmpId((String) e.getNodeId());
		TemplateModel tmpModel = ModelDataProvider.getTemplateModel(LongUtil.toLong(getSelectTmpId()));
		if (tmpModel == null) {
			return;
		}
		// May throw when the template has no version in effect for the year and period; in that
		// case no tab is added and no message is sent.
		increaseTemplateTab(getSelectTmpId());
		Map<String, Object> params = new HashMap<>(16);
		// Applies the zoom passed in by the opener to the new tab, and then sends the updated tab
		// list to the entry page.
		params.put("zoom", getZoom());
		SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(), getSpreadKey(), params);
		CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "addSelectedTap",
				getReportTabInfoManager());
		sendMsg(getView(), newCom);
	}
	
	@Override
	protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField, Map<String, Integer> displaySequenceMap) {
		Consumer<EntryFieldAp> defaultConsumer = super.getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, displaySequenceMap);
		return field -> {
			defaultConsumer.accept(field);
			if ("bcm_fymembertree".equals(field.getKey()) || "bcm_periodmembertree".equals(field.getKey()) 
					|| "bcm_scenemembertree".equals(field.getKey()) || "bcm_currencymembertree".equals(field.getKey())) {
				field.setVisible("audit");
			}
		};
	}

	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		// After the parent switches tabs, the entry page receives the tab list, and the tree is
		// asked to check the node of the selected tab's template.
		super.reportTabSelected(evt);
		CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "addSelectedTap", getReportTabInfoManager());
		sendMsg(getView(), newCom);
		templateTreeNodeCheck(LongUtil.toLong(getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId()));
	}

	@Override
	public void templateTreeNodeCheck(Long templateId) {
		ITreePage.super.templateTreeNodeCheck(templateId);
		CommandParam newCom = new CommandParam(getSender(), "bcm_adjusttree_bottom",
				"templateTreeNodeCheck", templateId);
		// The message to the tree form is sent with the reflect flag set, unlike the messages to
		// the entry page.
		newCom.setReFlect(true);
		sendMsg(getView(), newCom);
	}

	@Override
	public String getSender() {
		// Messages identify this page by its own form id.
		return getView().getFormShowParameter().getFormId();
	}

	/**
	 * Stores the template id and checks for a versioned template in effect for the opener's
	 * "yearId" and "perioId". For example, with source id 5, a map of {5 -> 9} opens a tab, while
	 * an empty map or {5 -> null} throws a business exception. The tab is built from
	 * getCurrentPostman, which reads the stored id back from the page cache.
	 */
	private void increaseTemplateTab(String selectTmpId) {
		setSelectTmpId(selectTmpId);
		Long tmpId = LongUtil.toLong(selectTmpId);
		Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), getCommonParam("yearId"),
				getCommonParam("perioId"), Collections.singleton(tmpId));
		if (!source2Right.isEmpty() && source2Right.get(tmpId) != null) {
			increaseReportTab(getCurrentPostman());
		} else {
			throw new KDBizException(
					ResManager.loadKDString("当前模板在已选财年期间不存在生效的版本，请检查模板版本化信息。",
							"RptAdjustOffsetTemplatePlugin_13", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		// Common dimension information is collected from the postman before the parent builds the
		// tab.
		collectCommonDimensionInfo(postman);
		super.increaseReportTab(postman);
	}

	@Override
	protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {
		// The tab title becomes the template's name, and its source type is marked "adjust".
		super.dealReportTabInfo(postman, tabInfo);
		tabInfo.setTabName(ModelDataProvider.getTemplateModel(tabInfo.getTemplateId()).getName());
		tabInfo.setSourcetype("adjust");
	}

	@Override
	protected void loadReport() {
		// Without a current tab nothing loads. Otherwise the selected organization is written as
		// both the entity filter and the entity common parameter, and the tab manager is cached,
		// before the parent loads the report.
		ReportTabInfo tabModel = getCurrentReportTabInfo();
		if (tabModel != null) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getCtx().getModelId()),
					LongUtil.toLong(getSelectOrgId()));
			Map<String, Object> orgMap = MapInitHelper.ofMap("id", orgNode.getId(), "number",
					orgNode.getNumber(), "name", orgNode.getName(), "isleaf", orgNode.isLeaf());
			tabModel.putFilter("bcm_entitymembertree", orgMap);
			tabModel.putCommonParam("bcm_entitymembertree", orgMap);
			cacherReportTabManager();
			super.loadReport();
		}
	}

	public boolean checkPage() {
		return true;
	}

	/**
	 * Recomputes linkage corner marks for the current sheet. Active linkage mappings for this
	 * report's templates are kept when their effective range covers the current year and period
	 * and their entry members match every filter member chosen on the page. Each kept entry
	 * becomes a tuple of member nodes for the remaining dimensions, the linkage id and the linkage
	 * type. A cell gets a mark when all tuple nodes match its own members.
	 */
	private void updateFloatCellCornerMark() {
		// 取出当前报表模板对应的模板id集合
		List<Long> tempIdList = TemplateUtil.getTemplateIds(Long.valueOf(getTemplateModel().getId()));
		// 查询与这些模板相关且状态为1的联动关系
		DynamicObject[] linkages = BusinessDataServiceHelper.load("bcm_linkagemapping", getLinkSelectFieldStr(),
				new QFilter("entryentity.template", "in", tempIdList)
						.and("status", "=", "1").toArray());
		// With no active linkage for these templates, the method returns before touching any cell,
		// so existing marks stay as they are.
		if (linkages.length == 0) {
			return;
		}
		//获取过滤视图可以决定的联动维度,包括财年期间
		Set<String> keys = getView().getModel().getDataEntityType().getAllFields().keySet();
		// Only dimensions in the linkage check set or non-system dimensions take part;
		// getLinkSelectFieldStr loads entry fields for exactly this set.
		List<Dimension> dims = getCtx().getSctx().getDimensions().stream()
				.filter(e -> LinkageMappingService.toCheckDimSet.contains(e.getNumber()) || !e.isIssys())
				.collect(Collectors.toList());
		List<Pair<Dimension, IDNumberTreeNode>> pageMembers = new ArrayList<>(dims.size());
		// Splits the dimensions. Those that have a field on this form are removed from dims and,
		// when a member is chosen, kept as page members to compare with linkage entries. The rest
		// stay in dims and are compared with cell members. Non-system field keys are entity plus
		// "_" plus the lower-case number, e.g. entity "x" and number "AB" give "x_ab".
		dims.removeIf(dim -> {
			String keyField = dim.isIssys() ? dim.getEntity() :
					dim.getEntity() + "_" + dim.getNumber().toLowerCase(Locale.ENGLISH);
			if (keys.contains(keyField)) {
				DynamicObject value =  (DynamicObject) getModel().getValue(keyField);
				if (value != null) {
					pageMembers.add(Pair.onePair(dim, BcmThreadCache.findNodeById(getCtx().getModelNum(), dim.getNumber(), value.getLong("id"))));
				}
				return true;
			}
			return false;
		});
		// All fiscal year ids in the model, which the effective-range check receives together with
		// the current year and period.
		List<Long> yearIdsList = new ArrayList<>(MemberReader.getAllNodeFromCache("bcm_fymembertree", getCtx().getModelNum()).keySet());
		List<Tuple<IDNumberTreeNode[], String, Integer>> tuples = new ArrayList<>(16);
		for (DynamicObject linkage : linkages) {
			if (ConvertDifferenceHandle.isApply(getCtx().getFyId(), getCtx().getPeriodId(),
					linkage.getDynamicObjectCollection("effective"), yearIdsList)) {
				for (DynamicObject linkEntry : linkage.getDynamicObjectCollection("entryentity")) {
					if (tempIdList.contains(linkEntry.getLong("template.id"))) {
						// An entry is kept only if every page member matches the member stored on
						// the entry; with no page members, allMatch is true and every entry of a
						// matching template is kept.
						if (pageMembers.stream().allMatch(e -> {
							IDNumberTreeNode linkNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), e.p1.getNumber(),  DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e.p1)));
							 return LinkageMappingServiceHelper.checkIsMatch(linkNode, e.p2, false);
						})) {
							// Node order follows dims, so tuple index i lines up with dimIndex[i]
							// in the cell loop below.
							IDNumberTreeNode[] idNumberTreeNodes = dims.stream().map(e -> BcmThreadCache.findNodeById(getCtx().getModelNum(), e.getNumber(), DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e))))
									.toArray(IDNumberTreeNode[]::new);
							tuples.add(Tuple.create(idNumberTreeNodes, linkage.getString("id"), linkEntry.getInt("linkagetype")));
						}
					}
				}
			}
		}
		//为成员匹配联动关系的单元格设置角标
		int[] dimIndex = new int[dims.size()];
		dimIndex[0] = -1;
		getEffectiveSheet().iteratorCells(cell -> {
			if (cell.getUserObject() != null && CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
				List<IDimMember> userObject = cell.getMemberFromUserObject();
				//第一次找到下标加快加速度
				if (dimIndex[0] == -1) {
					// If a dimension is not found in the cell, the sentinel is reset and the cell
					// is skipped, so the search is retried on the next cell.
					for (int i = 0; i < dimIndex.length; i++) {
						for (int j = 0; j < userObject.size(); j++) {
							if (userObject.get(j).getDimension().getNumber().equals(dims.get(i).getNumber())) {
								dimIndex[i] = j;
								break;
							}
						}
						if (dimIndex[i] == -1) {
							dimIndex[0] = -1;
							return;
						}
					}
				}
				List<Tuple<IDNumberTreeNode[], String, Integer>> collect = tuples.stream().filter(tuple -> {
					for (int i = 0; i < dimIndex.length; i++) {
						// A position past the end of this cell's member list rejects the tuple,
						// since a cell with fewer members cannot match.
						if (dimIndex[i] >= userObject.size()
								|| !(userObject.get(dimIndex[i]) instanceof IDimMember)) {
							return false;
						}
						IDimMember iDimMember = userObject.get(dimIndex[i]);
						IDNumberTreeNode cellNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(),
								iDimMember.getDimension().getNumber(), iDimMember.getNumber());

						if (!LinkageMappingServiceHelper.checkIsMatch(tuple.p1[i], cellNode, false)) {
							return false;
						}
					}
					return true;
				}).collect(Collectors.toList());
				//有符合的联动关系则设置角标，否则清除原有角标
				if (!collect.isEmpty()) {
					// Linkage ids of all matching tuples are stored comma-joined without
					// duplicates, and the letter comes from the first match's type. A cell that
					// matches nothing loses its old ids and mark only if it had them.
					cell.setUserObject("linkIds", collect.stream().map(e -> e.p2)
							.distinct().collect(Collectors.joining(",")));
					setFloatLinkTag(cell, collect.get(0).p3, true);
				} else if (cell.getUserObject().remove("linkIds") != null) {
					setFloatLinkTag(cell, 0, false);
				}
			}
		});
		// The queued sheet commands are sent to the client in one batch.
		doAfterSpreadEventHandle();
	}

	/**
	 * Builds the select list for loading linkage mappings: the effective-range fields, each
	 * checked dimension's entry field, and the template and linkage type. A set is used so that
	 * repeated keys appear only once.
	 */
	private String getLinkSelectFieldStr() {
		Set<String> linkSelectField = new HashSet<>(16);
		linkSelectField.add("effective.applytype");
		linkSelectField.add("effective.yearscope");
		linkSelectField.add("effective.effectiveyear");
		linkSelectField.add("effective.effectiveperiod");
		linkSelectField.add("effective.effectiveyear.id");
		linkSelectField.add("effective.effectiveperiod.id");
		getCtx().getSctx().getDimensions().forEach(dim -> {
			if (LinkageMappingService.toCheckDimSet.contains(dim.getNumber()) || !dim.isIssys()) {
				linkSelectField.add("entryentity." + LinkageMappingService.findRealFieldKey(dim));
			}
		});
		linkSelectField.add("entryentity.template");
		linkSelectField.add("entryentity.linkagetype");
		return String.join(",", linkSelectField);
	}

	@Override
	public void doAfterNotify(NotifyEvent event) {
		super.doAfterNotify(event);
		// After a multi-cell value or formula update, the cache is persisted, every cached cell is
		// repainted and the commands are flushed.
		if (EventConstant.ActionName.UPDATE_MULVALUE == event.getActionName()
				|| (EventConstant.ActionName.UPDATE_MULFORMULA == event.getActionName())) {
			cacheSpreadDataCacheManager();
			updateCellValue2CoclorCache();
			doAfterSpreadEventHandle();
		}
	}

	/**
	 * Rewrites every cached amount of the current tab into its cell and paints it light blue.
	 * Positions are Excel-style keys turned into points, with y used as the row and x as the
	 * column.
	 */
	private void updateCellValue2CoclorCache() {
		AdjustTabDataInfo currentTabInfo = getSpreadDataCacheManager().getInfoByTabKey(getCurrentReportTabInfo().getTabKey());
		currentTabInfo.forEach((pos, value) -> {
			Point p = ExcelUtils.pos2Point(pos);
			getAdjustSheetHandler().setCellValue(p.y, p.x, value, true);
			getAdjustSheetHandler().setCellColorStyle(p.y, 1, p.x,
					1, "#ADD8E6", 2);
		});
		doAfterSpreadEventHandle();
	}

	private AdjustPostmanByTemplate getCurrentPostman() {
		// The postman uses the "DC" currency member and the selected template, scenario, year,
		// period and model. The selected organization is paired with report id 0.
		IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), "DC");
		AdjustPostmanByTemplate postman = new AdjustPostmanByTemplate(LongUtil.toLong(getSelectTmpId()),
				Long.valueOf(getCtx().getScenarioId()),
				Long.valueOf(getCtx().getFyId()),
				Long.valueOf(getCtx().getPeriodId()),
				curNode.getId(), Long.valueOf(getModelId()));
		postman.addEntityAndRptPair(LongUtil.toLong(getSelectOrgId()), 0L);
		return postman;
	}

	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// Shows the default context menu, locks menu items and cells, and turns on clipboard
		// options before adding the formula-clearing and dimension-info items.
		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report",
				MapInitHelper.ofMap("isHide", false));
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
		SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");

		SpreadEasyInvoker adjInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");

		// 开启剪贴板选项
		adjInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
		//清除公式
		adjInvoker.addContextMenuItem("clearCellFormula",
				ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
		//维度信息
		adjInvoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "AbstractMultiReportPlugin_23", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});

		// The linkage menu items are hidden when the page cache has "linkageEntryIdsMaybe"; when
		// they are shown, the clipboard and editing items are hidden instead.
		addLinkageMenu(getPageCache().get("linkageEntryIdsMaybe") != null);

		hideContextMenuItem();
	}

	private void clearFloatCornerMark() {
		List<Cell> needClearCells = new ArrayList<>(10);
		getEffectiveSheet().iteratorCells(cell1 -> {
			if (cell1.getUserObject("linkIds") != null) {
				cell1.removeUserObject("linkIds");
				needClearCells.add(cell1);
			}
		});
		for (Cell cell : needClearCells) {
			setFloatLinkTag(cell, 0, false);
		}
		doAfterSpreadEventHandle();
	}

	/**
	 * 设置单元格联动关系角标
	 */
	private void setFloatLinkTag(Cell cell, int tagType, boolean visible) {
		// Draws or hides a blue corner mark with white text on the single cell at the cell's row
		// and column.
		getAdjustSheetHandler().setCornerMark(cell.getRow(), cell.getCol(), 1, 1,
				visible, tag[tagType], "#5582f3", "white", new int[]{0});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			// Returning from a cell F7 picker can change the members of floating cells, so the
			// linkage marks are recomputed.
			case "cellF7":
				updateFloatCellCornerMark();
				break;
			case querylinktmpl:
				// A list closed without a selection returns null data and opens nothing.
				if (evt.getReturnData() == null){
					return;
				}
				templateTreeNodeClick(new TreeNodeEvent(evt, null, evt.getReturnData()));
				break;
			default:break;
		}
	}

	/**
	 * Reads a custom parameter as a long. Missing or "0" gives 0, e.g. "123" gives 123, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private Long getCommonParam(String param) {
		if (getView().getFormShowParameter().getCustomParam(param) == null
				|| "0".equals(getView().getFormShowParameter().getCustomParam(param).toString())) {
			return 0L;
		}
		return Long.parseLong(getView().getFormShowParameter().getCustomParam(param).toString());
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// Only the close-tab event is forwarded to the parent; every other custom event is ignored
		// here.
		if (RptAdjustOffsetTemplatePlugin.CMDNAMEKEY.equalsIgnoreCase(e.getEventName())) {
			if (getReportTabInfoManager().getTabCount() == 1) {
				getView().showTipNotification(
						ResManager.loadKDString("最后一个页签无法关闭。", "RptAdjustOffsetTemplatePlugin_15", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			super.customEvent(e);
		}
	}

	@Override
	protected void closeTab(String key) {
		// After the parent closes the tab, a non-empty key updates the entry page's tab list and
		// discards that tab's typed amounts, so they never become entries.
		super.closeTab(key);
		if (key != null && !key.isEmpty()) {
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "addSelectedTap",
					getReportTabInfoManager());
			sendMsg(getView(), newCom);
			getSpreadDataCacheManager().clearInfoByTabKey(key);
			cacheSpreadDataCacheManager();
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Answering Yes sends the typed amounts as entries; either answer then clears every tab
		// cache, reloads for the new organization and tells the entry page. A No discards the
		// typed values.
		if ("addEntry_comfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				sendToMainPage();
			}
			clearSpreadDataCacheManager();
			loadReport();
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry", "changeOrg", getSelectOrgId());
			sendMsg(getView(), newCom);
		}
	}

	private void sendToMainPage() {
		List<Map<String, Object>> entryList = getUpdateListFromCache();
		// With no cached cell that carries dimension flags, a tip is shown on the parent view and
		// no message is sent.
		if (entryList.size() > 0) {
			CommandParam newCom = new CommandParam(getSender(), "bcm_adjustoffset_entry",
					"returnEntry", entryList);
			sendMsg(getView(), newCom);
		} else {
			getView().getParentView().showTipNotification(
					ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetTemplatePlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void clearSpreadDataCacheManager() {
		// Empties each open tab's cache and releases its report model from the cache service, then
		// persists the emptied manager.
		getReportTabInfoManager().getTabs().forEach(tab -> {
			getSpreadDataCacheManager().clearInfoByTabKey(tab.getTabKey());
			cacheService.release(tab.getTabKey());
		});
		cacheSpreadDataCacheManager();
	}

	/**
	 * Writes the manager's state and then pushes the cache, in that order, so the pushed cache
	 * includes the update.
	 */
	private void cacheSpreadDataCacheManager() {
		getSpreadDataCacheManager().updateCache();
		pushCache();
	}

	/**
	 * Turns cached amounts into entry rows. For each tab with data, every cached cell carrying
	 * "KEY_DIM_FLAG" gives a copy of the tab's filter members, overwritten by the cell's own
	 * members except "$Cur", plus "summoney". For example, a base of {Entity: E1}, cell members
	 * [Account A1, $Cur] and amount 100 give {Entity: E1, Account: A1, summoney: 100}.
	 */
	private List<Map<String, Object>> getUpdateListFromCache() {
		List<Map<String, Object>> updateEntryList = new ArrayList<>(16);
		for (ReportTabInfo reportTabInfo : getReportTabInfoManager().getTabs()) {
			AdjustTabDataInfo tabDataInfo = getSpreadDataCacheManager().queryInfoByTabKey(reportTabInfo.getTabKey());
			if (tabDataInfo != null && !tabDataInfo.isEmpty()) {
				SpreadManager sm = getSpreadModel(reportTabInfo.getTabKey());
				HashMap<String, Object> filterViewMap = initFilterViewMap(sm);
				tabDataInfo.forEach((pos, value) -> {
					Point point = ExcelUtils.pos2Point(pos);
					// Cells are read from sheet 0 of the tab's own spread model, not from the
					// sheet on screen.
					Cell cell = sm.getBook().getSheet(0).getCell(point.y, point.x);
					if (cell.getUserObject("KEY_DIM_FLAG") != null) {
						Map<String, Object> entryData = (Map<String, Object>) filterViewMap.clone();
						((List<DimMember>) cell.getUserObject("KEY_DIM_FLAG")).forEach((Consumer<DimMember>) dim -> {
							if (!"$Cur".equalsIgnoreCase(dim.getNumber())) {
								entryData.put(dim.getDimension().getNumber(), dim.getNumber());
							}
						});
						entryData.put("summoney", value);
						updateEntryList.add(entryData);
					}
				});
			}
		}
		return updateEntryList;
	}

	/**
	 * Maps each view-point, page and filter dimension to the number of its first member. A
	 * dimension number found in a later domain overwrites the earlier one.
	 */
	private HashMap<String, Object> initFilterViewMap(SpreadManager sm) {
		HashMap<String, Object> filterViewMap = new HashMap<>(10);
		sm.getFilter().getViewPointDomain().getDimIterator().forEachRemaining(dim ->
				filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		sm.getFilter().getPageDomain().getDimIterator().forEachRemaining(dim ->
				filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		sm.getFilter().getFilterDomain().getDimIterator().forEachRemaining(dim ->
				filterViewMap.put(dim.getNumber(), dim.getMembers().get(0).getNumber()));
		return filterViewMap;
	}

	@Override
	public boolean isAdjust() {
		return true;
	}

	@Override
	protected void afterLoadReport() {
		super.afterLoadReport();
		ReportTabInfo tabModel = getCurrentReportTabInfo();
		if (tabModel != null) {
			// The organization node's base tree node id is checked against the organizations the
			// template is distributed to.
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity",
					LongUtil.toLong(getSelectOrgId()));
			Long tempId = LongUtil.toLong(tabModel.getTemplateId());
			Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(getModelId()), Collections.singleton(tempId));
			//被授权
			if (distributeMap.getOrDefault(tempId, Collections.emptySet()).contains(orgNode.getBaseTreeNode().getId())) {
				// A distributed template gets the adjustment styling, cached values and linkage
				// marks. Otherwise an empty sheet is loaded, locked with its toolbar, and both
				// field panels are replaced by empty ones.
				refreshAdjustSpreadstyle();
			} else {//未被授权
				//显示空模板
				SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", getInitSpreadJson());
				SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), getSpreadKey(),
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "report", true);
				FlexPanelAp emptyFlex = new FlexPanelAp();
				emptyFlex.setKey("fieldsetpanelap");
				getView().updateControlMetadata("fieldsetpanelap", emptyFlex.createControl());
				emptyFlex.setKey("morefieldsetpanel");
				getView().updateControlMetadata("morefieldsetpanel", emptyFlex.createControl());
				getView().showTipNotification(ResManager.loadKDString("当前组织未分配报表模板，无法展示。", "RptAdjustOffsetTemplatePlugin_25", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * For dynamic reports, the floating F7 cells and the special-cell markers are set first. After
	 * that, the status controls are applied, cached amounts are repainted and the linkage marks
	 * are recomputed.
	 */
	private void refreshAdjustSpreadstyle() {
		if (DynamicUtils.isDynamicReport(getSpreadModel())) {
			//动态报表设置浮动F7单元格并标记特殊单元格
			setFloatF7Cell();
			MarkSpecialCell.drawMarkPoint(getPageCache(), getView(), getSpreadModel(), "report");
		}
		new ReportStyleHandle(this).statusAdjustControl();
		updateCellValue2CoclorCache();
		updateFloatCellCornerMark();
	}

	/**
	 * Removes every formula on the sheet; a cell whose current value is a JSONObject also has its
	 * value cleared.
	 */
	public void clearAllSpreadFormula() {
		getEffectiveSheet().iteratorCells(cell -> {
			if (cell.hasFormula()) {
				Object value = getAdjustSheetHandler().getCellValue(cell.getRow(), cell.getCol(), Object.class);
				if (value instanceof JSONObject) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
				getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
			}
		});
		doAfterSpreadEventHandle();
	}

	/**
	 * Client JSON for a single empty sheet of 150 rows by 20 columns, shown when the organization
	 * has no distribution for the template.
	 */
	private String getInitSpreadJson() {
		return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"150\",\"columnCount\":\"20\",\"data\":"  +
				" {\"dataTable\": {}}}}}";
	}

	/**
	 * Adds the two linkage items to the context menu and then hides or shows them together with
	 * the ishide flag.
	 */
	private void addLinkageMenu(boolean ishide) {
		Map<String, Object> tmplParameter = new HashMap<>(16);
		tmplParameter.put("callback","invokeAction");
		Map<String,Object> tmplItems = new HashMap<>(16);
		tmplItems.put("name","queryLinkageEntryTemplate");
		tmplItems.put("text",ResManager.loadKDString("联动模板清单","RptAdjustOffsetTemplatePlugin_16", "fi-bcm-formplugin", new Object[0]));
		tmplItems.put("workArea", new String[] {"viewport"});
		tmplParameter.put("items",new Map[]{tmplItems});
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "addContextMenuItems", "report", tmplParameter);

		Map<String, Object> parameter = new HashMap<>(16);
		parameter.put("callback","invokeAction");
		Map<String,Object> items = new HashMap<>(16);
		items.put("name","queryLinkageEntry");
		items.put("text",ResManager.loadKDString("查看联动信息","RptAdjustOffsetTemplatePlugin_17", "fi-bcm-formplugin", new Object[0]));
		items.put("workArea",new String[]{"viewport"});
		parameter.put("items",new Map[]{items});
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "addContextMenuItems", "report", parameter);

		Map<String,Boolean> param = new HashMap<>(16);
		param.put("isHide",ishide);
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "hideContextMenuItems", "report", param);

		if (!ishide){
            // When the linkage items are visible, every item in needHide is hidden with a single
            // client call.
            Map<String, Object>[] paramsHide = new Map[needHide.length];
			for (int i = 0; i < needHide.length; i++) {
				Map<String, Object> pa = new HashMap<>(16);
				pa.put("name",needHide[i]);
				pa.put("isHide",true);
				paramsHide[i] = pa;
			}
			SpreadClientInvoker.invokeMethod(getClientViewProxy(), "hideContextMenuItems", "report", paramsHide);
		}
	}

	/**
	 * Uses the "linkIds" of the top-left selected cell to build the list of linked templates. Only
	 * templates that are present in the cached template tree are kept, and a tip is shown when the
	 * cell has no ids or none remain.
	 */
	public void queryLinkageEntryTemplate() {
		Cell selectedCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		if (selectedCell.getUserObject("linkIds") != null) {
			String linkIds = (String) selectedCell.getUserObject("linkIds");
			Map<Long, String> tmplIds2name = getEffectiveTmpl(getTemplateId(), linkIds, getTreeModel(getView(), "cache_treetemplate"));
			if (tmplIds2name.size()>0) {
				ListShowParameter param = new ListShowParameter();
				param.setFormId("bcm_linkagerpttmplquery");
				param.setBillFormId("bcm_linkagerpttmplquery");
				param.setCustomParam("tmplIds2name", tmplIds2name);
				param.setCloseCallBack(new CloseCallBack(this, querylinktmpl));
				param.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(param);
			}else{
				getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板", "RptAdjustOffsetTemplatePlugin_18", "fi-bcm-formplugin", new Object[0]));
			}
		}else {
			getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板", "RptAdjustOffsetTemplatePlugin_18" , "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Opens a modal single-select list of the linkage mappings stored in the selected cell's
	 * "linkIds"; if the cell has none, a tip is shown.
	 */
	public void queryLinkageEntry() {
		Cell selectedCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		if (selectedCell.getUserObject("linkIds") != null) {
			String linkIds = (String) selectedCell.getUserObject("linkIds");
			ListShowParameter listparam = new ListShowParameter();
			listparam.setFormId("bcm_showlinkageentry");
			listparam.setBillFormId("bcm_linkagemapping_layout");
			listparam.setCustomParam("modelid", getModelId());
			listparam.setCustomParam("linkageIds", linkIds);
			listparam.getOpenStyle().setShowType(ShowType.Modal);
			listparam.setMultiSelect(false);
			getView().showForm(listparam);
		} else {
			getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息", "RptAdjustOffsetTemplatePlugin_19", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Maps linked template ids to a role label. Entries whose template number is found in the tree
	 * add their linkage type under the template id. A set holding 1, or both 2 and 3, is labelled
	 * source and target; 2 alone is target; anything else is source. For example, {2, 3} gives
	 * "源、目标" and {3} gives "源".
	 */
	private Map<Long, String> getEffectiveTmpl(Long currentTmplId, String linkIds, TreeModel<?> treeModel) {
		Map<Long, String> id2name = new HashMap<>(16);
		String[] linkageIds = linkIds.split(",");
		List<Long> linkageIsList = new ArrayList<>(linkageIds.length);
		for (String s : linkageIds) {
			linkageIsList.add(Long.valueOf(s));
		}
		// The split gives at least one element, so this branch always runs; an empty or
		// non-numeric element throws NumberFormatException in the loop above.
		if (linkageIsList.size()>0){
			QFilter qf = new QFilter("id", "in", linkageIsList);
			DynamicObjectCollection linkMappingCol = QueryServiceHelper.query("bcm_linkagemapping",
					"entryentity.template.id,entryentity.template.number, entryentity.template.name, entryentity.linkagetype", new QFilter[]{qf});
			Map<Long, Set<Integer>> id2type = new HashMap<>(16);
			for (DynamicObject dyn : linkMappingCol) {
				Long id = dyn.getLong("entryentity.template.id");
				String number = dyn.getString("entryentity.template.number");
				if (treeModel.searchByNodeAttribute(tree ->
						((TemplateTreeNode) tree).getNumber().equals(number)) != null){
					Set<Integer> types;
					if (id2type.get(id) == null){
						types = new HashSet<>(16);
						types.add(dyn.getInt("entryentity.linkagetype"));
					}else {
						types = id2type.get(id);
						types.add(dyn.getInt("entryentity.linkagetype"));
					}
					id2type.put(id, types);
					id2name.put(id, dyn.getString("entryentity.template.name"));
				}
			}
			for (Map.Entry<Long, String> entry : id2name.entrySet()) {
				Long id = entry.getKey();
				String showname = entry.getValue();
				Set<Integer> types = id2type.get(id);
				if (types.contains(1) || (types.contains(2) && types.contains(3))){
					showname = ResManager.loadKDString("源、目标", "RptAdjustOffsetTemplatePlugin_20", "fi-bcm-formplugin", new Object[0]);
				}else if (types.contains(2)) {
					showname = ResManager.loadKDString("目标", "RptAdjustOffsetTemplatePlugin_21", "fi-bcm-formplugin", new Object[0]);
				}else {
					showname = ResManager.loadKDString("源", "RptAdjustOffsetTemplatePlugin_22", "fi-bcm-formplugin", new Object[0]);
				}
				id2name.put(id, showname);
			}
		}

		return id2name;
	}

    @Override
    protected Set<Long> getPeriodMemberIds() {
    	// Sets the scenario field from the "scenarioId" custom parameter before the parent reads
    	// period members, so they are resolved for that scenario.
    	DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
		scene.set("id", getView().getFormShowParameter().getCustomParam("scenarioId"));
		getModel().getDataEntity().set("bcm_scenemembertree", scene);
        return super.getPeriodMemberIds();
    }

    @Override
    protected void afterInitPage() {
    	super.afterInitPage();
		// Year, period, scenario and entity come from the opener and the organization tree, so
		// each of those fields that exists on the form is made read-only.
		Predicate<String> testControl = t -> getModel().getProperty(t) != null;
		if (testControl.test("bcm_fymembertree")) {
			getView().setEnable(false, "bcm_fymembertree");
		}
		if (testControl.test("bcm_periodmembertree")) {
			getView().setEnable(false, "bcm_periodmembertree");
		}
		if (testControl.test("bcm_scenemembertree")) {
			getView().setEnable(false, "bcm_scenemembertree");
		}
		if (testControl.test("bcm_entitymembertree")) {
			getView().setEnable(false, "bcm_entitymembertree");
		}
    }

    public SpreadManager getSpreadModel(String tabKey) {
        // Looks up the tab by key and returns the spread model that the cache service keeps for
        // it.
        return cacheService.getReportTabModel(getReportTabInfoManager().searchTab(tabKey)).getSpreadModel();
    }

	/**
	 * Left empty, so the parent's spreadsheet shortcut keys are not registered on this page.
	 */
	@Override
	protected void registSpreadShortcutKey() {

	}
	@Override
	public void setSelectTmpId(String selectTmpId) {
		// Stored in the page cache so the template chosen in one request is still known in later
		// requests.
		getPageCache().put("templateselectedNodeId", selectTmpId);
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
		getPageCache().put("selectOrgId", selectOrgId);
	}

	public BigDecimal getZoom() {
		// Zoom comes from the "zoomChange" custom parameter; for example, "1.25" gives 1.25, and a
		// missing or empty value gives 1.
		String zoom = (String) getView().getFormShowParameter().getCustomParam("zoomChange");
		return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
	}

	@Override
	public void zoomChange(BigDecimal zoomChange) {
		// 缩放时把缩放值通知分录页面
		CommandParam com = new CommandParam(getSender(), "bcm_adjustoffset_entry",
				"zoomChange", zoomChange);
		sendMsg(getView(), com);
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	public AdjustOperationContext getCtx() {
		// Built once from the current custom parameters; later changes to those parameters do not
		// reach an existing context.
		if (ctx == null) {
			ctx = new AdjustOperationContext(getModelId(), getCommonParam("scenarioId"),
					getCommonParam("yearId"), getCommonParam("perioId"));
		}
		return ctx;
	}

	@Override
	public long getModelId() {
		// Reads the "model" custom parameter, or 0 when it is missing or "0".
		return getCommonParam("model");
	}

	@Override
	public void afterDealMsg(CommandParam com) {
		doAfterSpreadEventHandle();
	}

	@Override
	public void afterItemClick(ItemClickEvent evt) {
		super.afterItemClick(evt);
		doAfterSpreadEventHandle();
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		// Flushes the queued cell commands before the cache is persisted after a multi-cell value
		// or formula update.
		if ((EventConstant.ActionName.UPDATE_MULVALUE == actionName)
				|| (EventConstant.ActionName.UPDATE_MULFORMULA == actionName)) {
			doAfterSpreadEventHandle();
			cacheSpreadDataCacheManager();
		}
	}

	protected void doAfterSpreadEventHandle() {
		// Sends the handler's queued commands to the client; the methods above call it after
		// queuing style, value or mark changes.
		getAdjustSheetHandler().invokeCommands(false);
	}

	public AdjustSheetHandler getAdjustSheetHandler() {//报表只有一个sheet
		if (adjustSheetHandler == null) {
			adjustSheetHandler = new AdjustSheetHandler(getView(), getSpreadKey());
		}
		// Without a current tab, the handler keeps whichever spread manager it was given last.
		if (getCurrentReportTabInfo() != null) {
			adjustSheetHandler.setSpreadManager(getSpreadModel());
		}
		return adjustSheetHandler;
	}

	public AdjustSpreadDataCacheManager getSpreadDataCacheManager() {
		if (manager == null){
			// Backed by the page cache, so cached amounts persist across requests until they are
			// cleared.
			manager = new AdjustSpreadDataCacheManager(getPageCache());
		}
		return manager;
	}

	@Override
	protected boolean willExecuteBizRule() {
		// Business rules are never run on this page.
		return false;
	}

	@Override
	protected int getReportUnitInfo() {
		return 0;
	}

	@Override
	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		// The numbers and range are not used; any floating style change just reruns the full
		// adjustment styling.
		refreshAdjustSpreadstyle();
	}

	@Override
	protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
		// Single value updates are queued on the sheet handler using the row, column and value
		// keys of the command map.
		getAdjustSheetHandler().setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
				(Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()), e.get(SpreadProperties.UpdataValueMethod.V.k()));
	}

	@Override
	protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
		// Each map in a batch is queued the same way as a single update.
		item.forEach(e -> getAdjustSheetHandler().setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()), (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()), e.get(SpreadProperties.UpdataValueMethod.V.k())));
	}

	@Override
	protected void refreshReport() {
		// Formulas are removed first, so neither refresh path keeps any formulas.
		clearAllSpreadFormula();
		// When the model's CM045 setting is on, the parent refresh runs. Otherwise every
		// data-domain cell with a value is emptied, and the process stops there when no entity is
		// chosen.
		boolean showReportData = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM045.getNumber());
		if(showReportData) {
			super.refreshReport();
		} else {
			//卸载旧数据
			getEffectiveSheet().iteratorCells(cell -> {
				if (cell.isMdDataDomain() && cell.getValue() != null) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null, true);
				}
			});
			if (noEntity()) {
				return;
			}
			//刷新新数据
			refreshClientRptValue();
			transOrgEcValue();
			//复制公式并处理成员组单元格
			ReportFormulaUtil.copyExcel(getSpreadModel(),
					getView().getService(IClientViewProxy.class), "report");
			ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
			setModified(false);
		}
	}
}
