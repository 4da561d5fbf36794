/*
 * Drives the check-report list page: a bill list of bcm_chkreport rows, filtered by scenario,
 * year, period, process, the org tree node and the template node, with toolbar actions to check,
 * recheck, force pass, recover and export. Filters are built in getQFilter and
 * getUserSelectF7Filter and added to every list query by the set-filter listener registered in
 * initialize. packageData then rewrites the formula, dimension, process, org and template cells to
 * match the name/number/mix display mode, which is kept in the page cache under showType. Force
 * pass takes two steps: itemClick checks the selection and stores the chosen ids in the page
 * cache, opens a note dialog, and closedCallBack reads the ids back and calls pass. Pass and
 * recover save the rows and rebuild the check status inside one transaction. Checks run once per
 * organization on a thread pool, and a latch makes the page wait for every task before it shows
 * the errors together.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 勾稽校验报告界面插件
 */
public class CheckUpChkReportPlugin extends AbstractChkListPlugin implements CreateListColumnsListener {

	private final static String PREFIX_ENT = "Prefix_Ent_";
	private final static String PREFIX_TEMPLATE = "Prefix_Template_";
	/**
	 * Key of the multi-select process field. It also appears in the dimension key lists, and
	 * getCurrentFilterParam treats it apart because its value is a collection, not a single
	 * object.
	 */
	private final static String process = "process";
	/**
	 * Dimensions registered in initialize as single-member pickers that accept leaf members only.
	 */
	protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
	/**
	 * Maps ids to short numbers for the export. Export fills it on its first row when it is empty,
	 * and the filled map is then kept on this plugin instance for later exports.
	 */
	private Map<Long, String> id2ShortNum = new HashMap<>();
	/**
	 * Member cache for the current model, created lazily by the export on its first row.
	 */
	private MemberMsgCache memCache;

	/**
	 * Page-cache key for the display mode. Its values are NAME, NUMBER or MIX. afterCreateNewData
	 * sets it to NAME, and show switches it when a display button is clicked.
	 */
	private static final String SHOWTYPE = "showType";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String MIX = "mix";
	/**
	 * Page-cache key for a flag that is true when the selection includes an org where the user has
	 * only read permission. setBtnEnableStatus writes it and the note editor receives it.
	 */
	private static final String IS_CONTAIN_READONLY_ORG = "isContainReadOnlyOrg";
	/**
	 * Page-cache key for the serialized report ids chosen for force pass. They are kept there
	 * between opening the note dialog and handling its close callback.
	 */
	private static final String FORCE_PASS_IDS = "forcePassIds";
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUpChkReportPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl("billlistap");
		// Each list query gets the page filter and a restriction to enabled check formulas, so
		// reports of disabled formulas never show in the list.
		billList.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters()
				.add(getQFilter().and(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()))));
		billList.addCreateListColumnsListener(this);
		billList.addPackageDataListener(this::packageData);
		billList.addListHyperLinkClickListener(this::hyperLinkClick);
		billList.addHyperClickListener(this::hyperLink);
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Scenario, year and period are registered as leaf-only single pickers.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.getContext();
		// Binds the filter container to the check report entity, so its filter fields resolve
		// against bcm_chkreport.
		fc.setBillFormId("bcm_chkreport");
	}

	/**
	 * Loads the formula and fixed-dimension texts of one check setting. The result is memoized in
	 * the thread cache under the id plus the entity name, so packageData, which runs once per
	 * cell, queries at most once per formula on each request thread.
	 */
	private DynamicObject queryChkSetting(long chkid) {
		if (ThreadCache.exists(chkid + "bcm_chkformulasetting")) {
			return (DynamicObject) ThreadCache.get(chkid + "bcm_chkformulasetting");
		} else {
			// Three formula texts and three fixed-dimension texts: the name form, the v (number)
			// form and the m (mixed) form. The display mode picks one of each.
			String selectFields = "vformula,chineseformula,mformula,fixdimtxt,vfixdimtxt,mfixdimtxt";
			QFilter qFilters = new QFilter("id", "=", chkid);
			DynamicObject chksetting = QueryServiceHelper.queryOne("bcm_chkformulasetting", selectFields,
					qFilters.toArray());
			ThreadCache.put(chkid + "bcm_chkformulasetting", chksetting);
			return chksetting;
		}
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@SDKMark
	public void hyperLink(HyperLinkClickEvent event) {
		String opDescriotion = "";
		// In isCM mode an org view must be chosen before any hyperlink works, because the note
		// editor receives cslschemeId.
		if (this.getModel().getValue("cslscheme") == null && isCM()) {
			throw new KDBizException(ResManager.loadKDString("请选择组织视图", "CheckUpChkReportPlugin_41",
					"fi-bcm-formplugin", new Object[0]));
		}
		if (event.getFieldName().equals("note")) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bcm_chknoteedit");
			// The clicked row's primary key identifies the report. The current list filter is
			// passed in recombined form, so the dialog can reproduce the list's scope and
			// permissions.
			formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue());
			formShowParameter.setCustomParam("cslschemeId", this.getCslschemeId());
			formShowParameter.setCustomParam("filter", this.getQFilter().recombine());
			formShowParameter.setCustomParam("isContainReadOnlyOrg", this.getView().getPageCache().get(IS_CONTAIN_READONLY_ORG));
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			// This callback id matches a case in closedCallBack, which reloads the list after the
			// note editor closes.
			CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
			formShowParameter.setCloseCallBack(cb);
			this.getView().showForm(formShowParameter);
			opDescriotion = ResManager.loadKDString("查看批注成功", "CheckUpChkReportPlugin_1", "fi-bcm-formplugin", new Object[0]);
		} else if (event.getFieldName().equals("chkformula_number")) {
			// This dialog gets no close callback, so closing it does not refresh the list.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bcm_chknoteedit_inh");
			formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue());
			QFilter filter = this.getQFilter();
			formShowParameter.setCustomParam("filter", filter.recombine());
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			this.getView().showForm(formShowParameter);
			opDescriotion = ResManager.loadKDString("查看成功", "CheckUpChkReportPlugin_2", "fi-bcm-formplugin", new Object[0]);
		} else if (event.getFieldName().equals("rightresult")) {
			// The two result columns only set a log description here; the jump to their report
			// cells happens in hyperLinkClick.
			opDescriotion = ResManager.loadKDString("查看左等式结果成功", "CheckUpChkReportPlugin_3", "fi-bcm-formplugin", new Object[0]);
		} else if (event.getFieldName().equals("leftresult")) {
			opDescriotion = ResManager.loadKDString("查看右等式结果成功", "CheckUpChkReportPlugin_4", "fi-bcm-formplugin", new Object[0]);
		}
		// An empty description means the clicked field is none of the four handled here, so
		// nothing is logged. Otherwise one log line is written for each selected row, using that
		// row's formula number and name.
		if(StringUtils.isNotEmpty(opDescriotion)){
			String finalOpDescriotion = opDescriotion;
			getlogMessageMap().forEach((key,value)->{
				String number=(String) value.get(0);
				String name=(String) value.get(1);
				writeLog(ResManager.loadKDString("查看","CheckUpChkReportPlugin_5", "fi-bcm-formplugin"),String.format("%s %s,%s",number,name, finalOpDescriotion));
			});
		}

	}

	private long getCslschemeId() {
		// Returns 0 when no org view is selected.
		return this.getModel().getValue("cslscheme") == null ? 0L
				: ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs e) {
		ChkCheckReportListHelper.createListColumns(e);
	}

	@Override
	public void packageData(PackageDataEvent e) {
		// The helper formats every cell first. The branches below only override the display text
		// of chosen columns; in all other cases the helper's text stays.
		ChkCheckReportListHelper.packageData(e);
		// Org number to display name, deserialized from the page cache once per request thread. It
		// is only read by the org branches in NAME and MIX mode.
		Map<String, String> number2realName = ThreadCache.get("bcm_chkreportorgrealnames", () -> (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			long chkid = e.getRowData().getLong("chkformula.id");
			// Each branch tests the display mode. If the mode is missing or unknown, no branch
			// matches and the helper's text stays.
			if ("mapdim".equals(key)) {
				DynamicObject chksetting = this.queryChkSetting(chkid);
				String showType = getPageCache().get(SHOWTYPE);
				if (NAME.equals(showType)) {
					e.setFormatValue(chksetting.getString("fixdimtxt"));
				} else if (NUMBER.equals(showType)) {
					e.setFormatValue(chksetting.getString("vfixdimtxt"));
				} else if (MIX.equals(showType)) {
					e.setFormatValue(chksetting.getString("mfixdimtxt"));
				}
			}
			if ("chkformula.chineseformula".equals(key) || "chineseformula".equals(key)) {
				DynamicObject chksetting = this.queryChkSetting(chkid);
				String showType = getPageCache().get(SHOWTYPE);
				if (NAME.equals(showType)) {
					e.setFormatValue(chksetting.getString("chineseformula"));
				} else if (NUMBER.equals(showType)) {
					e.setFormatValue(chksetting.getString("vformula"));
				} else if (MIX.equals(showType)) {
					e.setFormatValue(chksetting.getString("mformula"));
				}
			}
			// A process id of 0, or a member not found in the model's process tree, leaves the
			// cell unchanged.
			if ("process.name".equals(key)) {
				long processId = e.getRowData().getLong("process.id");
				if (processId != 0) {
					IDNumberTreeNode node = MemberReader.findProcessMemberById(getCurModelNumber(), processId);
					if (node != IDNumberTreeNode.NotFoundTreeNode) {
						String showType = getPageCache().get(SHOWTYPE);
						if (NAME.equals(showType)) {
							e.setFormatValue(node.getName());
						} else if (NUMBER.equals(showType)) {
							e.setFormatValue(node.getNumber());
						} else if (MIX.equals(showType)) {
							// Mixed mode joins name and number with a dash, e.g. name A and number
							// 01 give A-01.
							e.setFormatValue(node.getName() + "-" + node.getNumber());
						}
					}
				}
			}



			if ("org.name".equals(key) || "orgparent.name".equals(key)) {
				// The id property comes from the column key: org.name reads org.id and
				// orgparent.name reads orgparent.id.
				String property = key.replace("name", "id");
				long orgId = e.getRowData().getLong(property);
				if (orgId != 0) {
					IDNumberTreeNode node = MemberReader.findEntityMemberById(getCurModelNumber(), orgId);
					if (node != IDNumberTreeNode.NotFoundTreeNode) {
						String showType = getPageCache().get(SHOWTYPE);
						if (NAME.equals(showType)) {
							// Names come from the cached number-to-name map and not from the tree
							// node, so the text follows the display names that map holds.
							e.setFormatValue(number2realName.get(node.getNumber()));
						} else if (NUMBER.equals(showType)) {
							e.setFormatValue(node.getNumber());
						} else if (MIX.equals(showType)) {
							e.setFormatValue(number2realName.get(node.getNumber()) + "-" + node.getNumber());
						}
					}
				}
			}

			if ("template.name".equals(key)) {
				// Template cells need an org selected in the left tree. Without one, or when the
				// formula links no templates, the helper's text stays.
				String originalOrgId = getPageCache().get("entityselectedNodeId");
				if (StringUtils.isEmpty(originalOrgId)) {
					return;
				}
				// Template ids come from the formula's multi-select template field on this row.
				List<Long> templateIds = ((DynamicObjectCollection) ((DynamicObject) e.getRowData().get("chkformula")).get("multitemplate")).stream().map(dy -> dy.getLong("fbasedataid.id"))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(templateIds)) {
					return;
				}
				Collection<DynamicObject> lastTemplates;
				// The resolved templates are cached per formula id for the request thread. The
				// formula id alone is enough as the key, because the org used comes from the page
				// cache and not from the row.
				if (ThreadCache.exists(chkid + "bcm_status")) {
					lastTemplates = (Collection<DynamicObject>) ThreadCache.get(chkid + "bcm_status");
				} else {
					QFilter qFilter = getBcmStatusFilter(originalOrgId);
					qFilter.and("tmp", "in", templateIds);
					// Finds the numbers of templates that have a status record for the selected
					// org, scenario, year and period, among the templates linked to the formula.
					Set<String> tempNumbers = QueryServiceHelper.query("bcm_status", "tmp.name,tmp.number", qFilter.toArray()).stream().map(s -> s.getString("tmp.number")).collect(Collectors.toSet());
					// Loads the enabled fixed and dynamic templates of this model that carry those
					// numbers, with the highest version number first.
					DynamicObjectCollection enableVersionTmps = QueryServiceHelper.query("bcm_templateentity",
							"number,name,group,versionnumber", new QFilter[] {
									new QFilter("model", "=", getModelId()),
									new QFilter("number", "in", tempNumbers),
									new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),
											String.valueOf(TemplateTypeEnum.DYNA.getType()))),
									new QFilter("status", "=", "1") }, "versionnumber desc");
					HashMap<String, DynamicObject> group2TempMap = new HashMap<>(enableVersionTmps.size());
					for (DynamicObject temp : enableVersionTmps) {
						// putIfAbsent keeps the first template of each group. Under the descending
						// version sort that is the newest, e.g. versions 3 and 2 in one group
						// leave version 3.
						group2TempMap.putIfAbsent(temp.getString("group"), temp);
					}
					lastTemplates = group2TempMap.values();
					ThreadCache.put(chkid + "bcm_status", lastTemplates);
				}
				String showType = getPageCache().get(SHOWTYPE);
				if (NAME.equals(showType)) {
					// Duplicate texts are removed and the rest are joined with commas, e.g. two
					// templates T1 and T2 show as T1,T2.
					List<String> name = lastTemplates.stream().map(dy -> dy.getString("name")).distinct().collect(Collectors.toList());
					e.setFormatValue(String.join(",", name));
				} else if (NUMBER.equals(showType)) {
					List<String> number = lastTemplates.stream().map(dy -> dy.getString("number")).distinct().collect(Collectors.toList());
					e.setFormatValue(String.join(",", number));
				} else if (MIX.equals(showType)) {
					List<String> nameAndNumber = lastTemplates.stream().map(dy -> dy.getString("name") + "-" + dy.getString("number")).distinct()
							.collect(Collectors.toList());
					e.setFormatValue(String.join(",", nameAndNumber));
				}

			}

		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer fc = this.getControl("filtercontainerap");
		// Search clicks go to doRefreshBillList, which rebuilds the list filter from the model id
		// and the search conditions.
		fc.addSearchClickListener(this::doRefreshBillList);

		MulBasedataEdit mulf7Process = this.getControl(process);
		// Lets beforeF7Select limit the members offered by the process picker.
		mulf7Process.addBeforeF7SelectListener(this);

		BillList billList = this.getView().getControl("billlistap");
		// A row click, select-all and clear-selection each re-evaluate which toolbar actions are
		// enabled.
		billList.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
				setBtnEnableStatus();
			}
		});
		// 表头复选框单击事件
		billList.addListRowSelectAllListeners(event -> setBtnEnableStatus());
		// 清除所有已选
		billList.addClearSelectionListener(event -> setBtnEnableStatus());
	}

	private void setBtnEnableStatus() {
		BillList billList = this.getView().getControl("billlistap");
		// Decides whether check, recheck, pass and recover are enabled for the current selection,
		// and caches the read-only flag that the note editor later receives.
		Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
		boolean isContainReadOnlyOrg = false;
		boolean hasCommit = false;
		// With no selection both flags stay false: the cache flag becomes false and the four
		// buttons are enabled.
		if (!ids.isEmpty()) {
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObjectCollection checkReports = QueryServiceHelper.query(billList.getEntityType().getName(), "org.id", new QFilter[] { filter });
			if (!checkReports.isEmpty()) {
				for (DynamicObject checkReport : checkReports) {
					// Stops at the first org with read-only permission, because one such org is
					// enough to disable the actions.
					if (PermEnum.READONLY.getValue() == getOrgMemberPerm(checkReport.getString("org.id"))) {
						isContainReadOnlyOrg = true;
						break;
					}
				}
				Set<Long> orgIds = checkReports.stream().map(chk -> chk.getLong("org.id")).collect(Collectors.toSet());
				DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
				DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
				DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
				DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
				// If any page dimension is empty, the method returns before it touches the cache
				// or the buttons, so their previous state stays.
				if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null || periodDynamicObject == null) {
					return;
				}
				Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(modelDynamicObject.getLong("id"), orgIds, scenarioDynamicObject.getLong("id"), fyearDynamicObject.getLong("id"), periodDynamicObject.getLong("id"));
				// hasCommit becomes true when the flow of any selected org is submitted.
				hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
					if (statusEntry.getValue().getFlow().isSubmit()) {
						return true;
					}
					return false;
				});
			}
		}
		// The cached flag is always cleared. When a selected org is submitted, it is not written
		// back and the button state is left as it was.
		this.getView().getPageCache().remove(IS_CONTAIN_READONLY_ORG);
		if (!hasCommit) {
			this.getView().getPageCache().put(IS_CONTAIN_READONLY_ORG, Boolean.toString(isContainReadOnlyOrg));
			this.getView().setEnable(!isContainReadOnlyOrg, "bar_check", "bar_recheck", "bar_pass", "bar_recover");
		}
	}

	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		super.hyperLinkClick(e);
		if (this.getModel().getValue("cslscheme") == null && isCM()) {
			throw new KDBizException(ResManager.loadKDString("请选择组织视图", "CheckUpChkReportPlugin_41",
					"fi-bcm-formplugin", new Object[0]));
		}
		BillList billList = this.getView().getControl("billlistap");
		// Loads the full report for the clicked row. A failed load is reported as the result
		// having been refreshed, and the user is asked to reload the list first.
		Object selectPK = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		DynamicObject report = null;
		try {
			report = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");

		} catch (Exception exp) {
			throw new KDBizException(
					ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "CheckUpChkReportPlugin_10",
							"fi-bcm-formplugin", new Object[0]));
		}

		// Selects the clicked row, so the list selection matches the row being opened.
		billList.selectRows(e.getIndex());
		String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
		String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");

		// Checks permission on the report list function. A result of 0 blocks the jump, unless the
		// user has root permission on the model.
		int is = BcmBasePluginUtil.checkPermission(this.getUserId(), this.getModelId(), this.getBizAppId(),
				"bcm_report_list", "47150e89000000ac");
		if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4",
					"fi-bcm-formplugin", new Object[0]));
		}
		// Opens the report cell for the clicked column, using the report id, the model and the
		// page's year and period numbers.
		ChkReportJump2CellUtil.showReport(this.getView(), e.getKey(), e.getColId(), report.getLong("id"),
				this.getModelId(), yearNum, periodNum);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "bcm_chknoteedit":
			// After the note editor closes, the list is reloaded for the model.
			this.refreshBillList(new QFilter("model", "=", getModelId()));
			break;
		case "bcm_chkforcepassnote":
			// A null return means the note dialog closed without confirmation. Then nothing is
			// passed and the stored ids stay in the page cache.
			if (evt.getReturnData() != null) {
				String note = (String) deSerializedBytes(evt.getReturnData().toString());
				// The bar_pass action stored these ids before it opened the dialog.
				List<Object> ids = (List<Object>) deSerializedBytes(getPageCache().get(FORCE_PASS_IDS));
				this.pass(ids, note);
				HashMap<String, ArrayList<Object>> map=null;
				try {
					 // Logging runs after the pass and reads the current selection. A logging
					 // failure is only written to the logger, so it never undoes the pass.
					 map =getlogMessageMap();
					for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
						ArrayList<Object> value = entry.getValue();
						String number = (String) value.get(0);
						String name = (String) value.get(1);
						writeLog(ResManager.loadKDString("强制通过",
								"CheckUpChkReportPlugin_17",
								"fi-bcm-formplugin", new Object[0]), String.format(
								ResManager.loadKDString(
										"%1$s %2$s，强制通过成功",
										"CheckUpChkReportPlugin_18",
										"fi-bcm-formplugin",
										new Object[0]),
								number, name));
					}
				}catch (Exception e) {
					this.logger.error(e);
				}

				this.refreshBillList(new QFilter("model", "=", getModelId()));
				// The stored ids are removed only after a confirmed pass and the refresh.
				getPageCache().remove(FORCE_PASS_IDS);
			}
			break;

		default:
			break;
		}
	}

	// 1.get reportid from entity
	private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
		// Finds the report of the given org and template for the postman's model, year, period,
		// scenario and currency. Returns 0 when no report exists.
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", postman.getModelPK());
		qf.add("fyear", "=", postman.getYearPK());
		qf.add("period", "=", postman.getPeriodPK());
		qf.add("scene", "=", postman.getScenarioPK());
		qf.add("currency", "=", postman.getCurrencyPK());
		qf.add("entity", "=", orgid);
		qf.add("template", "=", temId);
		DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
		return report == null ? 0 : report.getLong("id");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		// The log map is built from the selection before the action runs. Check and recheck log
		// with this snapshot, while recover and export build it again.
		HashMap<String, ArrayList<Object>> map = getlogMessageMap();
		switch (key) {
		case "bar_refresh": {
			// Refresh rebuilds the left tree before it reloads the list.
			this.initLeftTree();
			this.refreshBillList(new QFilter("model", "=", getModelId()));
			break;

		}
		case "bar_check":
		case "bar_recheck": {
			// checkUpCheck shows its own tips or errors and returns false, and on errors it
			// refreshes the list itself. Only on full success are the notice, the logs and the
			// refresh done here.
			boolean result = this.checkUpCheck(evt);
			if (result) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("勾稽检查完成。", "CheckUpChkReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
				try {
					for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
						ArrayList<Object> value = entry.getValue();
						String number = (String) value.get(0);
						String name = (String) value.get(1);
						// Check and recheck differ here only in the log action name. The context
						// source type is set in addCtxList.
						String optionName = isAllRecheck(evt) ?
								ResManager.loadKDString("重新勾稽",
										"CheckUpChkReportPlugin_35",
										"fi-bcm-formplugin",
										new Object[0])
								:
								ResManager.loadKDString("勾稽检查",
										"CheckUpChkReportPlugin_15",
										"fi-bcm-formplugin",
										new Object[0]);
						writeLog(optionName, String.format(
								ResManager.loadKDString(
										"%1$s %2$s，勾稽检查成功",
										"CheckUpChkReportPlugin_16",
										"fi-bcm-formplugin",
										new Object[0]),
								number, name));

					}
				}catch (Exception e) {
					this.logger.error(e);
				}
				this.refreshBillList(new QFilter("model", "=", getModelId()));
			}
			break;
		}
		case "bar_pass": {
			// beforeOperate shows a tip and returns null when nothing is selected or the root org
			// is chosen. It throws when a single selected report has a locked scenario version.
			BillList list = beforeOperate();
			if (list == null) {
				return;
			}
			List<Object> ids = new ArrayList<>();
			list.getSelectedRows().forEach(e1 -> ids.add(e1.getPrimaryKeyValue()));
			// Reports are read from the cache, and ids whose result is not UNPASS are dropped.
			// E.g. selecting one failed and one passed report leaves only the failed id.
			Map<Object, DynamicObject> chkReportMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_chkreport");
			// 获取“不通过”状态的数据
			chkReportMap.forEach((id, report) -> {
				if (!String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(report.getString("chkresulttype"))) {
					ids.remove(id);
				}
			});
			if (ids.isEmpty()) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("所选报告未包含“不通过”状态的数据，无需进行强制通过操作。",
										"CheckUpChkReportPlugin_34", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("model", "scenario", "year", "period"), "id");
			boolean isQuoteScene = MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
			Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
					LongUtil.toLong(f7IdMap.get("period")));
			// In a quote scene, only reports whose org number is among the versioned orgs for this
			// scenario, year and period stay.
			if (isQuoteScene) {
				chkReportMap.forEach((id, report) -> {
					if (!allVersionedOrgs.contains(report.getString("org.number"))) {
						ids.remove(id);
					}
				});
			}
			// If version filtering leaves nothing, a scenario-version error is thrown rather than
			// a tip shown.
			if (ids.isEmpty()) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
			}
			// An id missing from the cache maps to null here, and checkPeriodFlowStatusAndPerm
			// turns that null into a refresh-the-list error.
			List<DynamicObject> reports = ids.stream().map(chkReportMap::get).collect(Collectors.toList());

			// Stops if any org fails the period or flow status checks or the permission check. The
			// errors are shown by that method.
			if (!checkPeriodFlowStatusAndPerm(reports.toArray(new DynamicObject[0]))) {
				return;
			}

			// The ids are serialized into the page cache because the pass itself runs in
			// closedCallBack, after the note dialog returns.
			getPageCache().put(FORCE_PASS_IDS, toByteSerialized(ids));
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_chkforcepassnote");
			showParameter.setCaption(ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17",
					"fi-bcm-formplugin", new Object[0]));
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_chkforcepassnote"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
			break;
		}
		case "bar_recover": {
			BillList recoverList = beforeOperate();
			if (recoverList == null) {
				return;
			}
			// Logging and the list refresh below run after recover returns, whether or not any row
			// changed.
			recover(recoverList);
			try {
				map= getlogMessageMap();
				for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
					ArrayList<Object> value = entry.getValue();
					String number = (String) value.get(0);
					String name = (String) value.get(1);
					writeLog(ResManager.loadKDString("恢复验证",
							"CheckUpChkReportPlugin_19",
							"fi-bcm-formplugin",
							new Object[0]), String.format(
							ResManager.loadKDString(
									"%1$s %2$s，恢复验证成功",
									"CheckUpChkReportPlugin_20",
									"fi-bcm-formplugin",
									new Object[0]),
							number, name));

				}
			}catch (Exception e) {
				this.logger.error(e);
			}
			this.refreshBillList(new QFilter("model", "=", getModelId()));
			break;
		}
		case "bar_export": {
			// When nothing is selected, the export only shows a tip; the log map is then empty, so
			// nothing is logged. A failed export throws, so the success log lines are skipped.
			exportChkReport(billList);
			try {
				map=  getlogMessageMap();
				for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
					ArrayList<Object> value = entry.getValue();
					String number = (String) value.get(0);
					String name = (String) value.get(1);
					writeLog(
							ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21",
									"fi-bcm-formplugin",new Object[0]),
							String.format(ResManager.loadKDString("%1$s %2$s，导出成功。", "CheckUpChkReportPlugin_22",
									"fi-bcm-formplugin",new Object[0]), number, name));

				}
			}catch (Exception e) {
				this.logger.error(e);
			}
			break;
		}
		case "btn_showname":
		case "btn_shownumber":
		case "btn_showmix":
			// show stores the mode and refreshes the list. The case then falls through to default,
			// which does nothing.
			show(key);
		default:
			break;
		}
	}

	private boolean checkPeriodFlowStatusAndPerm(DynamicObject[] reports) {
		// Checks each report's org before pass or recover and gathers every failure into one
		// notification. Returns false if a page dimension is unset or any error was found.
		List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
		Map<String, String> idMap = getCurrentFilterParam(pageDims, "id");
		Map<String, String> numberMap = getCurrentFilterParam(pageDims, "number");
		// getCurrentFilterParam returns null when any of these dimensions is empty. Both maps read
		// the same dimensions, so they are null together.
		if (idMap == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		String orgId = this.getPageCache().get("entityselectedNodeId");
		Map<String, Boolean> checkedOrg = new HashMap<>();
		List<String> errorMsg = new ArrayList<>();
		for (DynamicObject report : reports) {
			if (report == null) {
				// 刷新列表
				throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。",
						"CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
			}
			// The currency number decides below which flow status applies to this report.
			String currency = report.getString("currency.number");
			// 校验过一次的报告，每个原币只需校验一次
			String checkedKey = String.format("%d|%d|%s", report.getLong("org.id"), report.getLong("orgparent.id"),
					report.getString("currency.number"));
			// checkedOrg holds two kinds of keys: org|parent|currency keys for status results, and
			// plain org ids for permission results. A status key seen before is skipped, whether
			// it passed or failed. E.g. two reports for org 5, parent 0 and currency CNY are
			// checked once.
			if (checkedOrg.containsKey(checkedKey)) {
				continue;
			}
			// 校验勾稽报告组织是否在当前组织下
			IDNumberTreeNode node = findNode(orgId,
					MemberReader.findEntityMemberById(getModelId(), report.getLong("org.id")));
			// A report whose org is not under the selected tree node, directly or through a shared
			// copy, is skipped without any error.
			if (node == null) {
				continue;
			}
			// putIfAbsent returns null the first time an org is seen, so its stored result then
			// decides. When a later report repeats an org without permission it is skipped
			// silently, so that org's error appears only once.
			Boolean hasPerm = checkedOrg.putIfAbsent(report.getString("org.id"), checkForcePerm(report.getLong("org.id")));
			if (hasPerm == null) {
				if (!checkedOrg.get(report.getString("org.id"))) {
					errorMsg.add(String.format(ResManager.loadKDString("组织%1$s无法执行对应操作,需要有上级组织成员权限才可操作。",
							"CheckUpChkReportPlugin_45", "fi-bcm-formplugin", new Object[0]), node.getNumber()));
					continue;
				}
			} else if (!hasPerm) {
				continue;
			}
			// 勾稽的时候只要检查本组织和本组织功能币（有本位币者加上本位币）金额环境是否符合条件（时期流程状态、数值流程状态）
			ICalContext context = new CalContext();
			// The context takes year, period, scenario and model from the page. orgId is the
			// selected tree node, while org is the number of the report's own org node.
			context.setProperty("year", numberMap.get("year"));
			context.setProperty("period", numberMap.get("period"));
			context.setProperty("modelId", getModelId());
			context.setProperty("scenarioId", LongUtil.toLong(idMap.get("scenario")));
			context.setProperty("yearId", LongUtil.toLong(idMap.get("year")));
			context.setProperty("periodId", LongUtil.toLong(idMap.get("period")));
			context.setProperty("orgId", LongUtil.toLong(orgId));
			context.setProperty("org", node.getNumber());
			String ecCurrency = ChkCheckServiceHelper.getEcCurrency(context, getModelId());
			try {
				ChkCheckServiceHelper.checkPeriodStatus(context);
				// When the report currency equals the org's own currency, the EC flow is checked.
				// Otherwise the parent EC flow is checked if the report has a parent org, else the
				// PC flow.
				if (org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
					ChkCheckServiceHelper.checkEcFlowStatus(context);
				}
				if (!org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
					if (report.getLong("orgparent.id") != 0) {
						context.setProperty("orgparent", report.getLong("orgparent.id"));
						ChkCheckServiceHelper.checkParentEcFlowStatus(context);
					} else {
						ChkCheckServiceHelper.checkPcFlowStatus(context);
					}
				}
				// Only the status key is marked, so a report for the same org in another currency
				// is still checked.
				checkedOrg.put(checkedKey, true);
			} catch (Exception e) {
				// The message of each exception thrown by the status helpers is included in that
				// org's error text.
				errorMsg.add(String.format(ResManager.loadKDString("组织%1$s无法执行对应操作,请重新选择。具体原因: %2$s",
						"CheckUpChkReportPlugin_40", "fi-bcm-formplugin", new Object[0]), node.getNumber(), e.getMessage()));
				checkedOrg.put(checkedKey, false);
			}

		}
		// 统一提示错误信息
		if (CollectionUtils.isNotEmpty(errorMsg)) {
			this.getView().showErrorNotification(String.join(System.lineSeparator(), errorMsg));
			return false;
		}
		return true;
	}

	private boolean isAllRecheck(ItemClickEvent evt) {
		// True only for the recheck button; the plain check button gives false.
		return "bar_recheck".equals(evt.getItemKey());
	}

	private void show(String key) {
		// Stores the chosen mode and shows only the matching indicator button. The list is
		// refreshed so packageData formats the cells again in the new mode.
		if ("btn_showname".equals(key)) {
			this.getPageCache().put(SHOWTYPE, NAME);
			this.getView().setVisible(true, "btn_show");
			this.getView().setVisible(false, "btn_show1");
			this.getView().setVisible(false, "btn_show2");
		} else if ("btn_shownumber".equals(key)) {
			this.getPageCache().put(SHOWTYPE, NUMBER);
			this.getView().setVisible(true, "btn_show1");
			this.getView().setVisible(false, "btn_show");
			this.getView().setVisible(false, "btn_show2");
		} else if ("btn_showmix".equals(key)) {
			this.getPageCache().put(SHOWTYPE, MIX);
			this.getView().setVisible(true, "btn_show2");
			this.getView().setVisible(false, "btn_show");
			this.getView().setVisible(false, "btn_show1");
		}
		this.refreshBillList(new QFilter("model", "=", getModelId()));
	}

	/**
	 * 报告列表导出
	 */
	private void exportChkReport(BillList billList) {

		// The outer catch writes an export-failure log line for each selected row, then rethrows
		// as a business exception carrying the inner message.
		try {
			ListSelectedRowCollection ls = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(ls)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择数据。", "CheckUpChkReportPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// A set drops duplicate primary keys.
			Set<Object> set = new HashSet<>();
			for (ListSelectedRow row : ls) {
				set.add(row.getPrimaryKeyValue());
			}

			String entityNameImp = "bcm_chkreport";
			// Looks up export templates registered for this entity with type IMPT or no type, at
			// most two. The first one found is used.
			QFilter[] filters = new QFilter[] { new QFilter("bizobject.number", "=", entityNameImp),
					(new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", null)) };
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);

			String routeAppId;
			try {
				FormView formView = (FormView) this.getView();
				routeAppId = formView.getFormShowParameter().getServiceAppId();

				// Loads the selected reports from the cache and overwrites their formula and
				// mapdim fields in memory with the display-mode texts; nothing here saves these
				// objects.
				DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityNameImp,
						new QFilter("id", "in", set).toArray()).values().toArray(new DynamicObject[0]);
				for (DynamicObject dynamic : dys) {
					if (id2ShortNum == null || id2ShortNum.isEmpty()) {
						id2ShortNum = ChkCheckServiceHelper.getId2ShortNum(getModelId());
					}
					if (memCache == null) {
						memCache = new MemberMsgCache(getModelId());
					}

					String showType = getPageCache().get(SHOWTYPE);
					DynamicObject chksetting = this.queryChkSetting(dynamic.getLong("chkformula.id"));
					if (NAME.equals(showType)) {
						dynamic.set("chineseformula", chksetting.get("chineseformula"));
					} else if (NUMBER.equals(showType)) {
						dynamic.set("chineseformula", chksetting.get("vformula"));
					} else if (MIX.equals(showType)) {
						dynamic.set("chineseformula", chksetting.get("mformula"));
					}
					// mapdim always takes the name form, unlike the list cells, which follow the
					// display mode.
					dynamic.set("mapdim", chksetting.get("fixdimtxt"));
				}
				// Any failure in this block, including an empty template list at get(0), becomes
				// the error asking the user to check that the export template exists.
				String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityNameImp, ResManager.loadKDString("勾稽校验报告导出.xlsx", "CheckUpChkReportPlugin_24", "fi-bcm-formplugin", new Object[0]));
				if (StringUtils.isNotEmpty(url)) {
					// The file reaches the user as a download action carrying the returned URL,
					// sent to the client.
					this.getClientViewProxy().addAction("download", url);
				}
			} catch (Exception e) {
				throw new KDBizException(e,
						new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！", "CheckUpChkReportPlugin_25", "fi-bcm-formplugin", new Object[0])),
						new Object[0]);
			}
		} catch (Exception ex) {
			HashMap<String, ArrayList<Object>> map=null;
			try {
				map=  getlogMessageMap();

				for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
					ArrayList<Object> value = entry.getValue();
					String number = (String) value.get(0);
					String name = (String) value.get(1);
					writeLog(
							ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21",
									"fi-bcm-formplugin",new Object[0]),
							String.format(ResManager.loadKDString("%1$s %2$s，导出失败。", "CheckUpChkReportPlugin_26",
									"fi-bcm-formplugin",new Object[0]), number, name));

				}
			}catch (Exception e) {
				this.logger.error(e);
			}
			throw new KDBizException(ex.getMessage());
		}
	}

	private  HashMap<String, ArrayList<Object>>  getlogMessageMap(){
		// Maps each selected report id, as a string, to a two-item list of its formula number and
		// name, read fresh from the database. Rows deleted since they were selected are absent
		// from the map.
		ArrayList<Object> selectIdList = new ArrayList<>();
		BillList billlistap = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),
				"id,chkformula.number,chkformula.name",
				new QFilter("id", "in", selectIdList).toArray());

		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list = new ArrayList<>();
			list.add(dynamicObject.getString("chkformula.number"));
			list.add(dynamicObject.getString("chkformula.name"));
			map.put(dynamicObject.getString("id"),list);
		}

		return  map;

	}

	private void pass(List<Object> ids, String note) {
		// Only reports that are still UNPASS in the database are changed. Ids whose status changed
		// since the dialog opened are ignored.
		DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
				"id,org,process,chkformula,chkresulttype,forcedpasser,forcedpasstime,note,orgparent", new QFilter[] {
						new QFilter("id", "in", ids), new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())) });
		for (DynamicObject obj : objs) {
			// Records the current user and the server time as forced passer and pass time, and
			// stores the note typed in the dialog.
			obj.set("chkresulttype", ChkResultTypeEnum.FORCEPASS.getIndex());
			obj.set("forcedpasser", RequestContext.get().getUserId());
			obj.set("forcedpasstime", TimeServiceHelper.now());
			obj.set("note", note);
		}
		// The save and the status update share one transaction. Any failure marks it for rollback,
		// so report results and status stay consistent. Both pass and recover rethrow the
		// error.
		try (TXHandle tx = TX.required("bcm_chkreport_forcepass")) {
			try {
				SaveServiceHelper.save(objs);
				// When the global parameter isTPChkStausIgnoreScheme is on, a helper rebuilds the
				// status for the page's scenario, year, period and org view, which must then be
				// selected. When it is off, syncStatus rebuilds it for each org.
				boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
				if (isIgnoreScheme) {
					ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(),
							((DynamicObject) this.getModel().getValue("scenario")).getLong("id"),
							((DynamicObject) this.getModel().getValue("year")).getLong("id"),
							((DynamicObject) this.getModel().getValue("period")).getLong("id"),
							((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id"), objs);
				} else {
					syncStatus(objs);
				}
				this.getView().showSuccessNotification(
						ResManager.loadKDString("强制通过成功,此操作仅对状态为“不通过”的报告生效。",
								"CheckUpChkReportPlugin_28", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				logger.error("勾稽强制通过失败：", e);
				// markRollback undoes the save together with any status change made in the same
				// transaction, then the error is rethrown.
				tx.markRollback();
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkForcePassError"), e.getMessage());
			}
		}
	}

	private void recover(BillList list) {
		List<Object> ids = new ArrayList<>();
		list.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
		// Only reports that are currently FORCEPASS are loaded. The effect type and the note are
		// read to decide which result each one goes back to.
		DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
				"id,org,process,chkformula,chkresulttype,note,chkformula.chkeffecttype,currency,orgparent", new QFilter[] {
						new QFilter("id", "in", ids), new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())) });
		if (objs.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("所选报告未包含“强制通过”状态的数据，无需进行恢复验证操作。",
							"CheckUpChkReportPlugin_46", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario", "year", "period"), "id");
		boolean isQuoteScene = MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
		// In a quote scene, reports whose org number is not among the versioned orgs are dropped.
		// If none stay, a scenario-version error is thrown.
		if (isQuoteScene) {
			Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
					LongUtil.toLong(f7IdMap.get("period")));
			objs = Arrays.stream(objs).filter(o -> allVersionedOrgs.contains(o.getString("org.number"))).toArray(DynamicObject[]::new);
		}
		if (objs.length == 0) {
			throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
		}

		// Permission and status validation runs only on the reports that passed the version
		// filter.
		if (!checkPeriodFlowStatusAndPerm(objs)) {
			return;
		}

		for (DynamicObject obj : objs) {
			// When the formula's effect type is NoteAndReport and the report has a note, the
			// report becomes PASS; in every other case it goes back to UNPASS. E.g. a forced pass
			// with a note under a NoteAndReport formula becomes PASS.
			if (CHKCheckEffectEnum.NoteAndReport.getIndex().equals(obj.get("chkformula.chkeffecttype"))
					&& StringUtils.isNotEmpty(obj.getString("note"))) {
				obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
			} else {
				obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
			}
		}

		// Same transaction pattern as pass: the save and the status rebuild commit together, or
		// both roll back.
		try (TXHandle tx = TX.required("bcm_chkreport_recover")) {
			try {
				SaveServiceHelper.save(objs);
				boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
				if (isIgnoreScheme) {
					ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(),
							((DynamicObject) this.getModel().getValue("scenario")).getLong("id"),
							((DynamicObject) this.getModel().getValue("year")).getLong("id"),
							((DynamicObject) this.getModel().getValue("period")).getLong("id"),
							((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id"), objs);
				} else {
					syncStatus(objs);
				}
				this.getView().showSuccessNotification(
						ResManager.loadKDString("恢复成功。", "CheckUpChkReportPlugin_29", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				logger.error("勾稽报告恢复验证失败：", e);
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 强制通过及恢复验证后，基于修改后的最新勾稽报告，重新设置勾稽状态
	 */
	private void syncStatus(DynamicObject[] objs) {
		// Collects the orgs touched by the changed reports, then rebuilds the check status once
		// for each distinct org from the latest report data.
		Set<Long> orgs = new HashSet<>();
		String modelNumber = getCurModelNumber();
		Arrays.stream(objs).forEach(obj -> {
			// For a report with a parent org, it takes the parent's child whose number equals the
			// report org's number, i.e. the node under that parent. When no child matches, the
			// report adds no org.
			if (obj.getLong("orgparent.id") != 0) {
				IDNumberTreeNode parent = MemberReader.findEntityMemberById(modelNumber, obj.getLong("orgparent.id"));
				IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, obj.getLong("org.id"));
				Optional<IDNumberTreeNode> first = parent.getChildren().stream().filter(child -> child.getNumber().equals(node.getNumber())).findFirst();
				if (first.isPresent()) {
					orgs.add(first.get().getId());
				}
			} else {
				orgs.add(obj.getLong("org.id"));
			}
		});
		// The ids sit in a set, so each org is rebuilt once even when several reports share it.
		orgs.forEach(orgId -> {
			String scenario = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
			String year = ((DynamicObject) this.getModel().getValue("year")).getString("number");
			String period = ((DynamicObject) this.getModel().getValue("period")).getString("number");
			IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, orgId);
			String org = node.getNumber();
			Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			CalContext ctx = new CalContext(modelNumber, org, year, period, scenario, "");
			ctx.setProperty("modelId", getModelId());
			ctx.setProperty("scenarioId", scenarioId);
			ctx.setProperty("yearId", yearId);
			ctx.setProperty("periodId", periodId);
			// orgId takes the id of the node's base tree node, while originalOrgId keeps the
			// node's own id.
			ctx.setProperty("orgId", node.getBaseTreeNode().getId());
			ctx.setProperty("originalOrgId", node.getId());
			ctx.setProperty("ecCurrency", node.getCurrency());
			// The PC currency is the org's own currency when its parent is the Entity node, and
			// the parent's currency otherwise.
			ctx.setProperty("pcCurrency", "Entity".equals(node.getParent().getNumber()) ? node.getCurrency() : node.getParent().getCurrency());
			ChkStatusBuilder chkStatusBuilder = new ChkStatusBuilder(ctx, true);
			chkStatusBuilder.syncStatus(false);
		});
	}

	private BillList beforeOperate() {
		BillList list = this.getControl("billlistap");
		if (list.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		// 不允许在组织根节点上操作
		String selectNode = getPageCache().get("entityselectedNodeId");
		// When a tree node is selected, the root node, the one with no parent, is refused. With no
		// node in the cache this check is skipped.
		if (selectNode != null) {
			IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectNode));
			if (node.getParent() == null) {
				this.getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行此操作。",
						"CheckUpChkReportPlugin_44", "fi-bcm-formplugin", new Object[0]));
				return null;
			}
		}
		Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario", "year", "period"), "id");
		// The version lock is checked here only when exactly one row is selected. Larger
		// selections are filtered by version later, in pass and recover.
		if (list.getSelectedRows().size() == 1) {
			DynamicObjectCollection chkReport = QueryServiceHelper.query("bcm_chkreport", "id,org.id,org.number", new QFilter("id", "=", list.getCurrentSelectedRowInfo().getPrimaryKeyValue()).toArray());
			// 校验场景版本是否最新，如果是已淘汰的版本，则不能操作
			if (!chkReport.isEmpty()) {
				if (MergeControlHelper.isQuoteLocked(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
						LongUtil.toLong(f7IdMap.get("period")), chkReport.get(0).getLong("org.id"))) {
					throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
				}
			}
		}
		return list;
	}

	private boolean checkForcePerm(Long orgId) {
		// Grants permission when the org is a root or sits directly under the Entity node.
		// Otherwise it walks up the ancestors and grants at the first one where the user has
		// member permission. E.g. org C under B under A checks B, then A. A null org id gives
		// false.
		if (orgId != null) {
			IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), orgId);
			// checkforceperm 上级组织用
			if (node.getParent() == null || "Entity".equals((node.getParent().getNumber()))) {
				return true;
			}
			IDNumberTreeNode parentNode = node.getParent();
			do {
				if (isOrgMemberHavePerm(parentNode.getId().toString())) {
					return true;
				}
				parentNode = parentNode.getParent();
			} while (parentNode != null);
		}
		return false;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The display mode always starts as name.
		getPageCache().put(SHOWTYPE, NAME);
		String mergedim = (String) getFormCustomParam("mergedim");
		String sourceFrom = (String) this.getFormCustomParam("sourceFrom");
		// There are three ways in: from merge control, with dimensions serialized in mergedim;
		// from Excel, with plain custom parameters; or a normal opening, which uses the base
		// defaults and the default processes.
		if (mergedim != null) {
			this.initFromMergeControl(mergedim);
		} else if ("excel".equals(sourceFrom)) {
			initFromExcel();
		} else {
			super.afterCreateNewData(e);
			this.setDefaultProcess();
		}
		this.getView().setVisible(true, "btn_show");
		this.getView().setVisible(false, "btn_show1");
		this.getView().setVisible(false, "btn_show2");
		if (this.getFormCustomParam("KEY_MODEL_ID") != null) {
			// A passed model id is kept in the page cache as a string.
			getPageCache().put("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID").toString());
		}

	}

	private void initFromExcel() {
		// Sets the page dimensions from the caller's parameters inside a begin/end init block,
		// then stores the org node, sets the default processes and builds the left tree.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().beginInit();
		this.getModel().setValue("model", customParams.get("model"));
		this.getModel().setValue("cslscheme", customParams.get("cslscheme"));
		this.getModel().setValue("scenario", customParams.get("scenario"));
		this.getModel().setValue("year", customParams.get("year"));
		this.getModel().setValue("period", customParams.get("period"));
		this.getModel().endInit();
		this.getPageCache().put("entityselectedNodeId", String.valueOf(customParams.get("org")));
		setDefaultProcess();
		initLeftTree();
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		// Limits the process picker to the members found under CCTotal and CT in the model's
		// process tree.
		if (evt.getSource() instanceof MulBasedataEdit && process.equals(((MulBasedataEdit) evt.getSource()).getKey())) {
			evt.setCustomQFilters(Collections.singletonList(
					new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))));
		}
	}

	private void initFromMergeControl(String mergedim) {
		FormShowParameter params = this.getView().getFormShowParameter();
		// mergedim is a serialized map from dimension name to a pair; only its first part, the id,
		// is used.
		Map<String, Pair<Long, String>> dim = (Map<String, Pair<Long, String>>) deSerializedBytes(mergedim);
		Pair<Long, String> org = dim.get("org");
		this.getModel().beginInit();
		this.getModel().setValue("model", dim.get("model").p1);
		// The org view is read from the cslscheme.id property of the org member.
		this.getModel().setValue("cslscheme",
				MemberReader.findEntityMemberById(getCurModelNumber(), org.p1).getProperty("cslscheme.id"));
		this.getModel().setValue("scenario", dim.get("scenario").p1);
		this.getModel().setValue("year", dim.get("year").p1);
		this.getModel().setValue("period", dim.get("period").p1);
		// The process field gets the single process id that the caller passed.
		this.getModel().setValue(process, new Object[] { params.getCustomParam("processId") });
		this.getModel().endInit();
		// Stores the org node, so the left tree and later filters use the org given by merge
		// control.
		this.getPageCache().put("entityselectedNodeId", String.valueOf(org.p1));
		this.initLeftTree();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("combofield".equals(key)) {
			// Changing combofield refreshes the list under a loading mask. The mask is hidden in
			// finally, even if the refresh throws.
			this.getView().showLoading(new LocaleString());
			try {
				this.refreshBillList(new QFilter("model", "=", getModelId()));
			} finally {
				this.getView().hideLoading();
			}
		}
	}

	@Override
	public String getFyNum() {
		// Returns an empty string when no year is chosen.
		DynamicObject yearDyn = (DynamicObject) this.getModel().getValue("year");
		String fyNum = "";
		if (yearDyn != null) {
			fyNum = yearDyn.getString("number");
		}
		return fyNum;
	}

	@Override
	public long getPeriodId() {
		// Returns 0 when no period is chosen.
		DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
		long id = 0;
		if (periodDyn != null) {
			id = periodDyn.getLong("id");
		}
		return id;
	}

	@Override
	public long getScenarioId() {
		// Returns 0 when no scenario is chosen.
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		long id = 0;
		if (sceneDyn != null) {
			id = sceneDyn.getLong("id");
		}
		return id;
	}

	@Override
	boolean isRefreshBilllist() {
		boolean flag = true;
		for (String dim : this.getDimKeys()) {
			flag = this.getModel().getValue(dim) != null;
		}
		return flag;
	}

	@Override
	void billistOrderBy(BillList billList) {
		FilterParameter filterParameter = billList.getFilterParameter();
		// List order: org name, then result type descending, then formula number.
		filterParameter.setOrderBy("org.name asc,chkresulttype desc,chkformula.number");
	}

	@Override
	public QFilter getUserSelectF7Filter() {
		// Unless scenario, year, period and process are all set, returns 1=0, so no rows match.
		if (!isFilterNull()) {
			long senceId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			DynamicObjectCollection proDOC = ((DynamicObjectCollection) this.getModel().getValue(process));
			QFilter filter = new QFilter("scenario", "=", senceId);
			filter.and(new QFilter("year", "=", yearId));
			filter.and(new QFilter("period", "=", periodId));
			// An empty process selection adds no process condition.
			if (!proDOC.isEmpty()) {
				filter.and(new QFilter("process", "in",
						proDOC.stream().map(dyn -> dyn.getDynamicObject("fbasedataid").getPkValue())
								.collect(Collectors.toList())));
			}
			// When the tree root is chosen and an org view is set, orgs are limited to the stored
			// members of that view plus the members its shared entries copy from.
			if (orgTabInfo.isIfSelectRoot() && this.getModel().getValue("cslscheme") != null) {
				long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
				QFilter qf = new QFilter("model", "=", getModelId())
						.and(new QFilter("cslscheme", "=", cslschemeId));
				List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree",
						new QFilter[] { qf, new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index) }, "",
						-1);
				DynamicObjectCollection copyfromOrg = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom",
						new QFilter[] { qf, new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index) });
				copyfromOrg.forEach(o -> orgIds.add(o.get("copyfrom")));
				filter.and(new QFilter("org", "in", orgIds));
			}
			return filter;
		} else {
			return new QFilter("1", "=", 0);
		}
	}

	private QFilter getBcmStatusFilter(String originalOrgId) {
		long senceId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
		long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
		long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
		// Turns the selected node id into its number, then takes the id of the member found for
		// that number. Status records are filtered on that id.
		long storageOrgId = MemberReader
				.findEntityMemberByNum(getCurModelNumber(), MemberReader
						.findEntityMemberById(getCurModelNumber(), Long.parseLong(originalOrgId)).getNumber())
				.getId();
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and(new QFilter("year", "=", yearId));
		filter.and(new QFilter("period", "=", periodId));
		filter.and(new QFilter("scenario", "=", senceId));
		filter.and(new QFilter("org", "=", storageOrgId));
		return filter;
	}

	private boolean isFilterNull() {
		// True when scenario, year, period or process has no value.
		if (this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null
				|| this.getModel().getValue("period") == null
				|| this.getModel().getValue(process) == null) {
			return true;
		}
		return false;
	}

	public QFilter getCHKReportFilter() {
		String chkresult = (String) this.getModel().getValue("chkresult");
		String chkeffect = (String) this.getModel().getValue("chkeffect");
		// Equality filter on the chkresult and chkeffect combo values.
		QFilter filter = new QFilter("chkresulttype", "=", chkresult);
		filter.and(new QFilter("chkformula.chkeffecttype", "=", chkeffect));
		return filter;
	}

	@Override
	public List<String> getDimKeys() {
		// The full dimension list includes process, unlike getUserSelectDimKeys.
		return Lists.newArrayList("scenario", "year", "period", process);
	}

	@Override
	public List<String> getUserSelectDimKeys() {
		return Lists.newArrayList("scenario", "year", "period");
	}

	@Override
	public void setDefaultProcess() {
		// The default process selection is EIRpt, ERAdj and ERpt, set inside an init block.
		Long eirptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "EIRpt").getId();
		Long eradjId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERAdj").getId();
		Long erptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERpt").getId();
		this.getModel().beginInit();
		this.getModel().setValue(process, new Long[] { eirptId, eradjId, erptId });
		this.getModel().endInit();
	}

	@Override
	public QFilter getTmpSpecialHandleQfilter() {
		// Always-true filter.
		return new QFilter("1", "=", 1);
	}

	@Override
	public QFilter getQFilter() {
		QFilter filter = super.getQFilter();
		long currUserId = Long.parseLong(RequestContext.get().getUserId());
		// Whether the merge-status check applies is cached for the user and model on the request
		// thread.
		boolean checkMGStatus = ThreadCache.get("checkMGStatus_" + currUserId + getModelId(),
				() -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, getModelId()));
		if (checkMGStatus) {
			// When it applies, the audit filter is 1=1 if the selected org's flow is submitted and
			// 1=0 otherwise, which hides every row. This result is cached as well.
			QFilter auditPermFilter = ThreadCache.get("checkMGStatus_noperm_" + currUserId + getModelId(),
					this::checkAuditPerm);
			filter.and(auditPermFilter);
		}
		// 没有绑定模板的单独处理
		this.setNoneTempalteFilter(filter);
		// TemplateNone selects formulas with no template. Root or an empty value adds no template
		// condition, and any other number filters on that template.
		String templateNumber = getPageCache().get("templateselectedNodeNumber");
		if (StringUtils.isNotEmpty(templateNumber) && "TemplateNone".equals(templateNumber)) {
			filter.and(new QFilter("chkformula.multitemplate.fbasedataid", "=", null));
		} else if (StringUtils.isNotEmpty(templateNumber) && !"root".equals(templateNumber)) {
			filter.and(new QFilter("chkformula.multitemplate.fbasedataid.number", "=", templateNumber));
		}

		// Parameters from merge control narrow the list to one formula and one process only on the
		// first build. The page-cache flag stops later builds from applying them again.
		if (getFormCustomParam("mergedim") != null && getPageCache().get("fromMergeControlExecuted") == null) {
			Long chkSettingId = (Long) getFormCustomParam("chksettingid");
			if (chkSettingId != null) {
				filter.and(new QFilter("chkformula", "=", chkSettingId));
			}
			Long processId = (Long) getFormCustomParam("processId");
			if (processId != null) {
				filter.and(new QFilter("process", "=", processId));
			}
			getPageCache().put("fromMergeControlExecuted", "true");
		}
		/** 选择框增加过滤组织视图 **/
		DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		// With an org view chosen, a report matches when it is stored under that view, or when it
		// has view 0 and its formula is tied to no view or to this one.
		QFilter cslFilter = new QFilter("chkformula.mulcslscheme.fbasedataid", "=", null);
		if (cslScheme != null) {
			cslFilter.or("chkformula.mulcslscheme.fbasedataid", "=", cslScheme.getLong("id"));
			filter.and(new QFilter("cslscheme", "=", 0).and(cslFilter).or("cslscheme", "=", cslScheme.getLong("id")));
		}
		return filter;
	}

	private QFilter checkAuditPerm() {
		long orgId = this.orgTabInfo.getId();
		McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgId, getId("scenario"), getId("year"),
				getId("period"));
		if (mcStatus.getFlow().isSubmit()) {
			return new QFilter("1", "=", 1);
		}
		return new QFilter("1", "=", 0);
	}

	/**
	 * 获取指定集的页面过滤条件参数集合。
	 * 
	 * @param dims     指定维度集
	 * @param property number 、id、name
	 */
	protected Map<String, String> getCurrentFilterParam(List<String> dims, String property) {
		// Returns null as soon as a named dimension is empty. Process is only checked for
		// emptiness and never added to the map. E.g. scenario and year with property id give a map
		// of those two ids.
		Map<String, String> map = new HashMap<>();
		for (String key : dims) {
			if (process.equals(key)) {
				DynamicObjectCollection doc = ((DynamicObjectCollection) this.getModel().getValue(key));
				if (doc.isEmpty()) {
					return null;
				}
			} else {
				DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
				if (dynamicObject == null) {
					return null;
				} else {
					map.put(key, dynamicObject.getString(property));
				}
			}
		}
		return map;
	}

	private boolean checkUpCheck(ItemClickEvent evt) {
		List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
		// Numbers feed the check contexts and ids feed the version checks; both are null together
		// when a dimension is empty.
		Map<String, String> map = getCurrentFilterParam(pageDims, "number");
		Map<String, String> f7IdMap = getCurrentFilterParam(pageDims, "id");
		if (map == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 校验报告有效性
		BillList list = this.getControl("billlistap");
		if (CollectionUtils.isEmpty(list.getSelectedRows())) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
		DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,org.id,org.number", new QFilter("id", "in", ids).toArray());
		// Fewer rows than selected ids means some reports were deleted since the list loaded.
		if (chkReports.size() < ids.length) {
			// 刷新列表 防止报告被清理
			throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。",
					"CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
		}
		String orgId = this.getPageCache().get("entityselectedNodeId");
		// A tree node must be in the page cache; its id is parsed as a long.
		IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId));
		// 组织不能为组织的根节点，校验组织权根节点不能选择
		if (entityMemberById.getParent() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行勾稽检查。",
					"CheckUpChkReportPlugin_36", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 按勾稽报告的组织归类勾稽报告ids
		Map<Long, List<Long>> orgId2ReportIds = new HashMap<>();
		// Groups report ids by org, e.g. reports 1 and 2 of org 10 and report 3 of org 11 give
		// {10=[1,2], 11=[3]}.
		chkReports.forEach(v -> orgId2ReportIds.computeIfAbsent(v.getLong("org.id"), p -> new ArrayList<>()).add(v.getLong("id")));
		if (chkReports.size() == 1) {
			// 校验场景版本是否最新，如果是已淘汰的版本，则不能操作
			if (MergeControlHelper.isQuoteLocked(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
					LongUtil.toLong(f7IdMap.get("period")), chkReports.get(0).getLong("org.id"))) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
			}
		}
		// In a quote scene, orgs that are not versioned are dropped. If none stay, a
		// scenario-version error is thrown.
		if (MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")))) {
			Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
					LongUtil.toLong(f7IdMap.get("period")));
			chkReports.forEach(o -> {
				if (!allVersionedOrgs.contains(o.getString("org.number"))) {
					orgId2ReportIds.remove(o.getLong("org.id"));
				}
			});
			if (orgId2ReportIds.isEmpty()) {
				throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
			}
		}
		// 按组织构建勾稽检查上下文
		List<ICalContext> ctxList = new ArrayList<>();
		// Builds one context per org. addCtxList drops orgs that are not under the selected node.
		orgId2ReportIds.forEach((k, v) -> {
			IDNumberTreeNode node = MemberReader
					.findEntityMemberById(getModelId(), k);
			addCtxList(evt, map, orgId, ctxList, v, node);
		});
		// 多线程并发写入，需同步
		List<String> errorMsg = Collections.synchronizedList(new ArrayList<>());
		// The latch counts one per context and is counted down in finally, so await returns after
		// every task has ended, failed or not. An empty context list gives a zero latch, which
		// returns at once.
		CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());
		ctxList.forEach(ctx -> ThreadPoolService.runReportListChkThread(() -> {
			try {
				ChkCheckServiceHelper.check(ctx);
			} catch (Exception e1) {
				errorMsg.add(String.format(
						ResManager.loadKDString("组织%1$s已经跳过勾稽检查,具体原因: %2$s", "CheckUpChkReportPlugin_39",
								"fi-bcm-formplugin", new Object[0]),
						ctx.getOrg(), e1.getMessage()));
			} finally {
				countDownLatch.countDown();
			}
		}));
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			// On interruption the flag is restored and the method goes on to report the errors
			// already collected.
			log.error("ChkCheckError--Interrupted!", e);
			Thread.currentThread().interrupt();
		}
		// 统一提示错误信息
		if (CollectionUtils.isNotEmpty(errorMsg)) {
			this.getView().showErrorNotification(String.join(System.lineSeparator(), errorMsg));
			this.refreshBillList(new QFilter("model", "=", getModelId()));
			return false;
		}
		return true;
	}

	private IDNumberTreeNode findNode(String orgId, IDNumberTreeNode node) {
		// Walks up from the node to the root looking for orgId. If that fails and the node is not
		// itself shared, it searches the same way from each of its shared copies. A direct hit
		// returns the original node; otherwise the shared copy whose ancestors include orgId is
		// returned.
		IDNumberTreeNode copyNode = node;
		List<IDNumberTreeNode> shareNodes = null;
		if (!copyNode.isShare()) {
			shareNodes = copyNode.getShareNodes();
		}
		// 向上查找是否位于所选组织下
		do {
			if (String.valueOf(copyNode.getId()).equals(orgId)) {
				return node;
			}
			copyNode = copyNode.getParent();
		} while (copyNode != null);
		if (shareNodes != null) {
			for (IDNumberTreeNode shareNode : shareNodes) {
				IDNumberTreeNode found = findNode(orgId, shareNode);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void addCtxList(ItemClickEvent evt, Map<String, String> map, String orgId, List<ICalContext> ctxList, List<Long> v, IDNumberTreeNode node) {
		IDNumberTreeNode findNode = findNode(orgId, node);
		if (findNode != null) {
			// The context carries the report org's number, the page numbers and that org's report
			// ids. originalOrgId is the node findNode returned, which may be a shared copy.
			ICalContext ctx = new CalContext(map.get("model"), node.getNumber(), map.get("year"),
					map.get("period"), map.get("scenario"), null);
			ctx.setProperty("reportIds", v);
			ctx.setProperty("originalOrgId", findNode.getId());
			// 来源于勾稽报告列表 ChkSourceEnum.CHECK_REPORT 重新勾稽时采用 ChkSourceEnum.RECHECK_REPORT
			// 其他不进行区分 统一采用 ChkSourceEnum.CHECK_REPORT
			ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT);
			// Recheck replaces the source type set just above with RECHECK_REPORT.
			if (isAllRecheck(evt)) {
				ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT);
			}
			ctxList.add(ctx);
		}
	}

	private void doRefreshBillList(SearchClickEvent evt) {
		FilterParameter filterParameter = evt.getFilterParameter();
		List<QFilter> fastQFilters = evt.getFastQFilters();
		List<QFilter> commonFilters = filterParameter.getQFilters();
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		// Without a model value nothing is filtered or refreshed.
		if (modelDy != null) {
			QFilter qFilter = new QFilter("model", "=", modelDy.getLong("id"));
			if (CollectionUtils.isNotEmpty(fastQFilters)) {
				for (QFilter fastFilter : fastQFilters) {
					// processfilter conditions are rewritten to compare process.number with the
					// same operator and value. Other conditions are added unchanged.
					if (fastFilter.getProperty().equals("processfilter")) {
						qFilter.and("process.number", fastFilter.getCP(), fastFilter.getValue().toString());
					} else {
						qFilter.and(fastFilter);
					}
				}
			}
			if (CollectionUtils.isNotEmpty(commonFilters)) {
				for (QFilter commonFilter : commonFilters) {
					if (commonFilter.getProperty().equals("processfilter")) {
						qFilter.and("process.number", commonFilter.getCP(), commonFilter.getValue().toString());
					} else {
						qFilter.and(commonFilter);
					}
				}
			}
			BillList billList = this.getView().getControl("billlistap");
			// The selection is cleared before the new filter is applied, so rows from the old
			// result do not stay selected.
			billList.clearSelection();
			billList.setFilter(qFilter);
			billList.refresh();
		}

	}

	public Long getId(String f7Name) {
		// Returns the id of a base-data value. Any other value is cast to Long, and null stays
		// null.
		Object value = this.getModel().getValue(f7Name);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return (Long) value;
	}

}
