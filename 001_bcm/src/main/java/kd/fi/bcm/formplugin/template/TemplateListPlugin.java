/*
 * Drives the report-template list page of a consolidation model: a catalog tree with a bill list
 * of templates, plus toolbar actions to create, copy, version, delete, import, export, distribute,
 * enable or disable templates and to reset or clean up their report data. The page has two views,
 * the template-catalog tree and the cycle-table tree, chosen by the page-cache key "currentview";
 * tree entity, root caption, catalog filter and visible buttons all follow it. afterCreateNewData
 * or a model change in propertyChanged runs modelChange, which caches KEY_MODEL_ID, filters the
 * list by model and reloads tree and list. itemClick sends each button to its operation. Popups
 * report back through closedCallBack by action id, and deletion goes through confirmCallBack.
 * getTemplateIdsQFilter narrows the listed rows using the focused node, the tree checkbox and the
 * hide-history flag.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateDeleteUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 报表模板列表
 */
public class TemplateListPlugin extends AbstractTemplateListPlugin implements IRefreshList {
	/**
	 * Callback action id of the import popup; closedCallBack only refreshes the list for it.
	 */
	private static final String IMPORTDATABACK = "importdataback";
	/**
	 * Serves both as the form id of the move popup and as its close-callback action id, so
	 * closedCallBack logs the move under the same key.
	 */
	private static final String MOVEBACK = "bcm_templatemove";
	private static final String BTN_VERSION = "btn_version";
	private static final String MODEL = "model";
	private static final String MODELBD = "modelbd";
	private static final String SEQUENCE = "sequence";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String TEMPLATE = "template";
	/**
	 * Key of the bill list control; every selection-based action reads its selected rows through
	 * this key.
	 */
	private static final String BILL_LIST_AP = "billlistap";
	private static final String GROUP = "group";
	private static final String VERSION_NUMBER = "versionnumber";
	/**
	 * Toolbar key that switches to hide-history mode; itemClick compares the clicked key against
	 * it to decide which mode to enter.
	 */
	private static final String BTN_HIDEHISTORY = "btn_hidehistory";
	/**
	 * Page-cache key that showBtnhistory sets while only the highest version of each template
	 * should be listed; getTemplateIdsQFilter tests only whether it is present.
	 */
	private static final String IS_HIDEHISTORY = "isHideHistory";
	/**
	 * Callback id shared by all four delete confirmations in deleteTemplate; confirmCallBack
	 * starts the real deletion only for this id.
	 */
	private static final String DELETE_TEMPLATE_CONFIRM = "deletetemplate_comfirm";

	/**
	 * The getters below return localized operation names and result labels for writeOperationLog.
	 * They are loaded on each call, so they follow the current user's language.
	 */
	private static final String getOperationDel() {
		return ResManager.loadKDString("删除", "TemplateListPlugin_0", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationViewe() {
		return ResManager.loadKDString("查看", "TemplateListPlugin_1", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationCopy() {
		return ResManager.loadKDString("复制", "TemplateListPlugin_2", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationExport() {
		return ResManager.loadKDString("导出", "TemplateListPlugin_3", "fi-bcm-formplugin", new Object[] {});
	}
	
	private static final String getOperationExportMem() {
		return ResManager.loadKDString("成员组合导出", "TemplateListPlugin_26", "fi-bcm-formplugin", new Object[] {});
	}

	private static final String getOperationVersion() {
		return ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationReset() {
		return ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin", new Object[] {});
	};

	/**
	 * Result labels that go into the status column of each operation-log entry; callers pick
	 * success or fail for each template.
	 */
	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "TemplateListPlugin_6", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "TemplateListPlugin_7", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationDisadle() {
		return ResManager.loadKDString("禁用", "TemplateListPlugin_8", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationAdle() {
		return ResManager.loadKDString("启用", "TemplateListPlugin_9", "fi-bcm-formplugin", new Object[] {});
	};

	private static final String getOperationMove() {
		return ResManager.loadKDString("移动", "TemplateListPlugin_10", "fi-bcm-formplugin", new Object[] {});
	};
	
	/**
	 * Operation name for the log entry that updateLinkInfo writes once per run, not once per
	 * template.
	 */
	private static String  getOperationAnalysisLink() {
		return ResManager.loadKDString("解析V公式联查成员", "TemplateListPlugin_71", "fi-bcm-formplugin", new Object[] {});
	}

	/**
	 * The cycle-table view labels its tree root as cycle tables; every other value of
	 * "currentview", including none, uses the template-catalog caption.
	 */
	@Override
	protected String getRootName() {
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin", new Object[] {});
		}
		return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[] {});
	}

	/**
	 * In cycle-table view the "1 = 1" filter matches every row, so no catalog-type restriction
	 * applies. In template view the parent's catalog-type filter is widened with parent.id = 0 so
	 * that top-level catalog rows are kept as well.
	 */
	@Override
	protected QFilter getCatalogtypeQFilter() {
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return new QFilter("1", QCP.equals, 1);
		}
		return super.getCatalogtypeQFilter().or("parent.id", QCP.equals, 0);
	}

	/**
	 * Entity that holds the tree nodes: cycle tables in cycle-table view, template catalogs
	 * otherwise. Permission caching and isUsePermissionCross depend on this choice.
	 */
	@Override
	protected String getTemplateCataLogEntryEntity() {
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return "bcm_cycletable";
		}
		return "bcm_templatecatalog";
	}

	/**
	 * Keeps the parent's filter and only replaces the sort order with the template list ordering
	 * from TemplateUtil.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy(TemplateUtil.getListEntryOrderBy(true));
	}

	/**
	 * Tree query fields; the cycle-table view also needs scenario, while the catalog view needs
	 * catalogtype for its type filter.
	 */
	@Override
	protected String getSelectFields() {
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return "id,name,number,scenario,parent";
		}
		return "id,name,number,parent,catalogtype";
	}

	/**
	 * The model id is resolved in a fixed order. A KEY_MODEL_ID custom parameter from the opener
	 * wins and is stored as the user's selection. Otherwise the user's last model selection on
	 * MODELBD is used. Null, an empty string and "0" all count as no model.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODELBD);
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId.toString());
		}
		// With no model the list gets the impossible filter 1 != 1, so it shows no rows, a tip is
		// shown, and the buttons are still set up before returning.
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			BillList billList = this.getView().getControl(BILL_LIST_AP);
			billList.setFilter(new QFilter("1", QCP.not_equals, 1));
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			showOrHideBtn();
			return;
		}
		// The model F7 is filled first, then modelChange caches the id and reloads tree and list,
		// and button visibility is set last.
		this.getModel().setValue(MODELBD, modelId);
		this.modelChange(modelId.toString());
		showOrHideBtn();
	}

	/**
	 * The formula-sync buttons appear only while the global parameter isShowSynscFormulas is on.
	 * showBtnhistory(true, false) starts the page in hide-history mode without writing a log
	 * entry.
	 */
	private void showOrHideBtn() {
		getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowSynscFormulas"),
				"btn_sync_formulas", "btn_sync_formulas_report");
		showBtnofView();
		setVisibleByIsHwApp();
		showBtnhistory(true, false);
	}

	/**
	 * The two button groups never show together. Each view hides its own switch button and shows
	 * the switch to the other view.
	 */
	private void showBtnofView() {
		getView().setVisible(isCycleTableView(), "btn_distocycletable", "btn_distoentity", "template_view");
		getView().setVisible(!isCycleTableView(), "btn_movetemplate", "btn_distribution", "cycletable_view");
	}
	private boolean isCycleTableView() {
		return "cycletableview".equals(getPageCache().get("currentview"));
	}

	/**
	 * Add, modify, delete, up and down are refused while "categoryReadOnly" is in the page cache,
	 * whatever its value. The message names a cycle table or a catalog according to the view. All
	 * other keys, and these keys when the flag is absent, go on to the parent's check.
	 */
	@Override
	public void checkPerm(String opkey) {
		if (((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete")
				|| opkey.equals("btn_up") || opkey.equals("btn_down")) && getPageCache().get("categoryReadOnly") != null)) {
			String tips = isCycleTableView()
					? ResManager.loadKDString("当前套表您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_14",
							"fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_12",
							"fi-bcm-formplugin", new Object[0]);
			throw new KDBizException(tips);
		}
		super.checkPerm(opkey);
	}

	/**
	 * When a tree node is focused, this also decides whether btnAuth is enabled. A model manager
	 * always gets it enabled. Anyone else gets it disabled, and isCategoryReadOnly set to "true",
	 * when the focused node is missing from the cached tree list or findReadParentNode reports a
	 * read-only parent. The filter returned is the parent's, unchanged.
	 */
	@Override
	protected QFilter getCatalogqFilter(boolean isContainNull) {
		QFilter qf = super.getCatalogqFilter(isContainNull);
		if (getPageCache().get(FOCUS_NODE_ID) != null) {
			List<Map<String, String>> treeList = SerializationUtils
					.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
			String nodeid = getPageCache().get(FOCUS_NODE_ID);
			Map<String, String> treeNode = getCurTreeNode(treeList, nodeid);
			boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
			if (!modelManager) {
				// For non-managers the permission classes of the current tree entity are cached
				// first, because the read-only parent check below depends on them.
				cachePermClass(this.getTemplateCataLogEntryEntity());
			}
			if (!modelManager && (treeNode == null || findReadParentNode(treeList, treeNode))) {
				getView().setEnable(false, btnAuth);
				this.isCategoryReadOnly = "true";
			} else {
				getView().setEnable(true, btnAuth);
			}
		}
		return qf;
	}

	/**
	 * barnewdytemp is hidden only when the app is not a Hw app; no branch here makes it visible
	 * again.
	 */
	private void setVisibleByIsHwApp() {
		boolean isHwApp = ConfigServiceHelper.isHwApp();
		if (!isHwApp) {
			getView().setVisible(false, new String[] { "barnewdytemp" });
		}
	}

	/**
	 * Only the MODELBD field is handled. A null F7 selection, such as a cleared field, puts back
	 * the cached model id. Reselecting the current model returns early, so no reload happens. A
	 * new model is stored as the user's selection, reloaded through modelChange, and treecheckbox
	 * is ticked.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The event is dropped when validator() fails, before any model switch is attempted.
		if (!this.validator()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
		case MODELBD:
			String modelId = UserSelectUtil.getF7SelectId(getView(), MODELBD);
			if (modelId == null) {
				getModel().setValue(MODELBD, getPageCache().get("KEY_MODEL_ID"));
				return;
			} else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
				return;
			}
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			modelChange(modelId);
			getModel().setValue("treecheckbox", true);
			break;
		default:
			break;
		}
	}

	/**
	 * Permission caches and the cached tree list are cleared first, so refrushTree rebuilds from
	 * the database. Without that it could show nodes or read-only flags from before a model or
	 * view switch.
	 */
	private void refreshPage() {
		this.clearPermClassCache();
		getPageCache().remove(TemplateConstant.TREELIST);
		// 更新树
		this.refrushTree();

		// 更新列表
		this.refrushBillList();
	}

	/**
	 * Permission caches of all three tree and list entities are dropped, because a refresh can
	 * follow a switch between catalog view and cycle-table view.
	 */
	private void clearPermClassCache() {
		getPageCache().remove("permClass");
		PermClassCache.removePermissionCache(this.getPageCache(), "bcm_templateentity");
		PermClassCache.removePermissionCache(this.getPageCache(), "bcm_templatecatalog");
		PermClassCache.removePermissionCache(this.getPageCache(), "bcm_cycletable");
		getPageCache().remove("readOnlytemplates");
		getPageCache().remove("categoryReadOnly");
	}

	/**
	 * 变更体系
	 * 
	 * @param modelid
	 */
	private void modelChange(String modelid) {

		// KEY_MODEL_ID is cached first because addNewRoot, refreshPage and most actions read the
		// model id from the page cache or getModelId.
		getPageCache().put("KEY_MODEL_ID", modelid);
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, QCP.equals, LongUtil.toLong(modelid));
		fp.setFilter(filter);
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		billList.setFilterParameter(fp);

		// The view is read before the root check. In cycle-table view the focused node and its
		// parent are dropped, so the new tree starts unselected. Any other value, including none,
		// becomes "templateview".
		String istemplateview = getPageCache().get("currentview");
		//新增套表根节点
		addNewRoot(modelid);
		if ("cycletableview".equals(istemplateview)) {
			getPageCache().put("currentview", "cycletableview");
			// 树上面选中项的缓存，用于记录当前选中项
			getPageCache().remove(FOCUS_NODE_ID);
			getPageCache().remove(TemplateConstant.PARENT);
		} else {
			getPageCache().put("currentview", "templateview");
		}
		refreshPage();
	}

	/**
	 * 新增根节点
	 * @param modelid
	 */
	private void addNewRoot(String modelid) {
		// Runs on every model change and creates the non-leaf cycle-table root, numbered "root",
		// only when the model has no row with that number. Once created, later calls just query
		// and return.
		QFilter mqFilter = new QFilter(MODEL, QCP.equals, LongUtil.toLong(modelid));
		QFilter nqFilter = new QFilter(NUMBER, QCP.equals, "root");
		boolean exists = QueryServiceHelper.exists("bcm_cycletable", new QFilter[] {mqFilter,nqFilter});
		if(!exists) {
			DynamicObject cycleTable = BusinessDataServiceHelper.newDynamicObject("bcm_cycletable");
			cycleTable.set(MODEL,modelid);
			cycleTable.set(NUMBER,"root");
			cycleTable.set(NAME,ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin", new Object[] {}));
			cycleTable.set("isleaf",false);
			SaveServiceHelper.save(cycleTable.getDynamicObjectType(), new Object[] {cycleTable});
		}
		
	}
	
	/**
	 * The parent's handler and validator() run before the switch. New template, import and copy
	 * are refused in cycle-table view with a tip to switch to template view.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!this.validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addcustomtemplate": // 新建模板
			if ("cycletableview".equals(getPageCache().get("currentview"))) {
				getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// isnofinancial false opens the basic-info form, whose callback id is its form id,
			// bcm_templateentity.
			openFormPage("bcm_templateentity", false, false);
			break;
		case "btn_template_order":// 模板顺序管理
			showTemplateOrderView();
			break;
		case "btn_deltemplate":// 模板删除
			deleteTemplate();
			break;
		case "btn_refrush":
			refreshPage();
			break;
		case "btn_export":// 报表模板导出
			export(false);
			break;
		case "btn_import":// 导入模板
			if ("cycletableview".equals(getPageCache().get("currentview"))) {
				getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			importTemplate(false);
			break;
		case "btn_setorder":// 取数顺序设置
			setDataCollectOrder();
			break;
		case "btn_distribution":
			showDistributionView("bcm_template_distribution");
			break;
		case "barcopy":// 复制
			if ("cycletableview".equals(getPageCache().get("currentview"))) {
				getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			copyReportTemp();
			break;
		case "btn_reset":// 状态重置
			deleteRoport();
			break;
		case "btn_movetemplate":// 移动
			moveTemplate();
			break;
		case "btn_clearrepeat":
			repeatRoport();
			break;
		case BTN_VERSION:
			versionReportTpl();
			break;
		case "btn_enable":
		case "btn_disable":
			statusControl(key);
			break;
		// Clicking btn_hidehistory passes true, so showBtnhistory sets IS_HIDEHISTORY.
		// btn_showhistory passes false and removes it. The list refresh then rebuilds its id
		// filter through getTemplateIdsQFilter.
		case "btn_showhistory":
		case "btn_hidehistory":
			boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
			showBtnhistory(isShowHistory, true);
			refrushBillList();
			break;
		// 公式取数模板默认页面维设置
		case "btn_setreportdata":
			getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal,
			ResManager.loadKDString("默认页面维成员设置", "TemplateListPlugin_14", "fi-bcm-formplugin", new Object[0]),
					null, null, this.getModelId()));
			break;
		case "btn_sync_formulas":
			// 系统参数开关开启才显示菜单
			repairTemplateFormulas(getModelId());
			break;
		// Opens the list of sync reports written by repairTemplateFormulas and
		// syncSingleTempFormulas in a main-page tab, scoped to the current model.
		case "btn_sync_formulas_report":
			// 系统参数开关开启才显示菜单
			ListShowParameter param = new ListShowParameter();
			param.setFormId("bcm_formulasreport_list");
			if (getView().getParentView() != null)
				param.setRootPageId(getView().getParentView().getPageId());
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCustomParam("KEY_MODEL_ID", this.getModelId());
			param.setCaption(ResManager.loadKDString("模板公式同步报告详情列表", "TemplateListPlugin_51", "fi-bcm-formplugin", new Object[0]));
			getView().showForm(param);
			break;
		// Switching to template view drops the focused node and its parent, because ids from the
		// cycle-table tree mean nothing in the catalog tree. Switching to cycle-table view keeps
		// the cached focus.
		case "template_view": // 模板视图
			getPageCache().put("currentview", "templateview");
			getPageCache().remove(FOCUS_NODE_ID);
			getPageCache().remove(TemplateConstant.PARENT);
			showBtnofView();
			refreshPage();
			break;
		case "cycletable_view": // 套表视图
			getPageCache().put("currentview", "cycletableview");
			showBtnofView();
			refreshPage();
			break;
		case "btn_distocycletable":
			showDistributionView("bcm_tempdis_cycletable");
			break;
		case "btn_distoentity":
			showDistributionView("bcm_cycletabledis_entity");
			break;
		case "btn_analysis_link_member":
			this.updateLinkInfo();
			break;
		// Formula import and export have no permission key of their own, so the plain import and
		// export checks are run explicitly before going on.
		case "btn_formula_import":
			this.checkPerm("btn_import");
			this.importTemplate(true);
			break;
		case "btn_formula_export":
			this.checkPerm("btn_export");
			this.export(true);
			break;
		case "btn_modulelist":
			moduleList();
			break;
		case "btn_dc_pagesetting":
			showPageDimSetting();
			break;
		case "btn_export_memcomb":
			exportMemCombin();
			break;
		// baritemnofinancial and unknown keys do nothing here; super.itemClick has already handled
		// them.
		case "baritemnofinancial":
		default:
		}
	}

	/**
	 * Exports member combinations only for templates saved by dimension (issavebydim). The others
	 * are named in a message instead. For example, selecting A, which is dimensional, and B, which
	 * is not, exports A and then reports that B was skipped.
	 */
	private void exportMemCombin() {
		Object[] selectTemplateIds = getSelectTemplate();
		if (Objects.isNull(selectTemplateIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要导出的报表模板", "TemplateListPlugin_29", "fi-bcm-formplugin", new Object[]{}));
			return;
		}
		List<Long> ids = new ArrayList<>(selectTemplateIds.length);
		Arrays.stream(selectTemplateIds).forEach(id -> ids.add(LongUtil.toLong(id)));
		// Rows are keyed by id so the loop below keeps the selection order. Ids whose template no
		// longer exists are skipped without a message.
		Map<Long, DynamicObject> map = QueryServiceHelper
				.query("bcm_templateentity",
						"id,model,name,number,versionnumber,issavebydim,rptdata,rptspreadjson",
						new QFilter("id", QCP.in, ids).toArray())
				.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		List<DynamicObject> dyos = new ArrayList<>(ids.size());
		StringBuffer message = new StringBuffer();
		ids.forEach(id -> {
			DynamicObject dynamicObject = map.get(id);
			if (Objects.nonNull(dynamicObject)) {
				if (dynamicObject.getBoolean("issavebydim")) {
					dyos.add(dynamicObject);
				} else {
					message.append(String.format(
							ResManager.loadKDString("模板【%1$s V%2$s.0】是无维度报表模板，未导出；",
									"TemplateListPlugin_17", "fi-bcm-formplugin", new Object[]{}),
							dynamicObject.getString(NAME), dynamicObject.getInt(VERSION_NUMBER)));
				}
			}
		});
		// When every selected template is non-dimensional, nothing is exported and only a tip is
		// shown.
		if (dyos.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("勾选模板皆为无维度模板，不执行导出。", "TemplateListPlugin_18",
					"fi-bcm-formplugin", new Object[]{}));
			return;
		}
		// A non-empty download URL is pushed to the client, and one success entry is logged for
		// each exported template.
		getView().showLoading(ResManager.getLocaleString("成员组合导出中...", "TemplateListPlugin_19", "fi-bcm-formplugin"));
		boolean hasException = false;
		try {
			String url = new TemplateExportPlugin().exportMemCombin(dyos);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
			for (int i = 0; i < dyos.size(); i++) {
				writeOperationLog(getOperationExportMem(), dyos.get(i).getString(NUMBER),
						dyos.get(i).getString(NAME),
						getOperationStstusSuccess());
			}
		} catch (Exception e) {
			// On failure the first cause message, up to a depth of 15, is logged as a failure and
			// rethrown as a business error.
			hasException = true;
			String info = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 15);
			writeLog(getOperationExportMem() + getOperationStstusFail(), info);
			throw new KDBizException(info);
		} finally {
			// The skipped-template message is shown only when the export did not throw. Each entry
			// ends with a full-width semicolon, and the last one is swapped for a full stop. The
			// loading mask is removed in every case.
			if (!hasException && org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
				message.deleteCharAt(message.length() - 1);
				message.append("。");
				writeLog(getOperationExportMem() + getOperationStstusFail(), message.toString());
				this.getView().showMessage(message.toString());
			}
			getView().hideLoading();
		}
	}

	/**
	 * Needs exactly one selected row whose template is dimensional and has at least one
	 * page-dimension or page-property entry. If the template model cannot be loaded, it returns
	 * without a message.
	 */
	private void showPageDimSetting() {
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if (CollectionUtils.isEmpty(dys)) {
			throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
		if (dys.size() != 1) {
			throw new KDBizException(ResManager.loadKDString("公式取数默认页面维设置不支持多个模板同时设置，请选择一行后操作。", "TemplateListPlugin_78", "fi-bcm-formplugin", new Object[0]));
		}
		Object pkId = dys.get(0).getPrimaryKeyValue();
		TemplateModel tm = ModelDataProvider.getTemplateModel(dys.get(0).getPrimaryKeyValue());
		if (tm == null) {
			return;
		}
		if (!tm.isSaveByDim()) {
			throw new KDBizException(ResManager.loadKDString("无维度模板不支持设置公式取数默认页面维设置，请选择有维度模板再操作。", "TemplateListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
		if ( tm.getPageDimensionEntries().isEmpty() && tm.getPagePropEntries().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("选中模板无页面维，不需要设置公式取数默认页面维设置。", "TemplateListPlugin_68", "fi-bcm-formplugin", new Object[0]));
		}
		Map<String,Object> map = new HashMap<>(16);
		map.put("modelId", getModelId());
		map.put("pkId", pkId);
		// The popup receives the model id and template id as custom parameters in a map.
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter(
				"bcm_templatepagemember", ShowType.Modal,
				ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin", new Object[]{}),
				null, "", map));
	}

	/**
	 * 模板启用、禁用
	 * 
	 * @param key
	 */
	private void statusControl(String key) {
		// Enables or disables the selected templates: btn_enable maps to ENABLE and any other key
		// to DISABLE.
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if (dys == null || dys.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(dys.size());
		TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE : TemplateModel.TplStatus.DISABLE;
		// Current status rows are loaded by primary key. updateReportStatus changes them and
		// records the ids it succeeded on in operationResult.
		Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
		TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, false, getModelId());
		// One log entry per loaded template, marked success when its id is among the result's
		// success ids and fail otherwise.
		if (!templateStatus.isEmpty()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
			templateStatus.forEach((k, v) -> {
				writeOperationLog(operation, v.getString(NUMBER), v.getString(NAME),
						successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail());
			});
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
		this.refrushBillList();
	}

	/**
	 * Queues a formula sync for every common-type, non-old template of the model. It returns
	 * straight away with a notification, and results are read later from bcm_sync_formulas_report.
	 */
	public void repairTemplateFormulas(Long modelId) {
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
				"bcm_templateentity",
				new QFilter(MODEL, QCP.equals, modelId)
						.and("templatetype",QCP.in,TemplateTypeEnum.getCommonTemplateType())
						.and("isOldTemplate",QCP.equals, "0").toArray(),
				null, -1);
		if(ids.isEmpty()) {
			this.getView().showSuccessNotification( ResManager.loadKDString("没有可以执行公式同步的新模板，不需要同步。", "TemplateListPlugin_55", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Templates that already have a queued or running sync are removed first. The rest are
		// marked READYTOEXECUTE before any task starts.
		ids = getTemplateId(ids);
		TemplateUtil.updateSyncFormulasStatus(ids,modelId, TemplateSyncFormulaStatusEnum.READYTOEXECUTE);
		ids.forEach(object-> {
			// The task loads the template once it is running, so the sync works on the latest
			// saved template; error reporting needs only the id.
			ThreadPoolService.runTemplateFormularsSyncThread(()->{
				try {
					// Inside the pool task the template is marked INEXECUTION before syncing;
					// isSynchronizingFormula blocks editing while that status holds.
					TemplateUtil.updateSyncFormulasStatus(Collections.singletonList(object),modelId, TemplateSyncFormulaStatusEnum.INEXECUTION);
					syncSingleTempFormulas(BusinessDataServiceHelper.loadSingle(object, "bcm_templateentity"));
				} catch (Exception e) {
					// A failed sync is recorded on that template's existing report row through
					// getErrorLog, with the cause text inside the localized failure message.
					DynamicObject errorLog = getErrorLog(LongUtil.toLong(object),String.format(ResManager.loadKDString("公式同步失败：%s", "TemplateListPlugin_56", "fi-bcm-formplugin", new Object[0]), DataCollectUtil.getErrorMsg(e)));
					SaveServiceHelper.save(new DynamicObject[] { errorLog });
				}
			});
		});
		this.getView().showSuccessNotification( ResManager.loadKDString("模板公式批量同步修复中，请稍后查看结果。", "TemplateListPlugin_50", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Loads the model and template's existing sync report row and marks it EXECUTED with the
	 * current user and time. Error text over 500 characters is cut to its first 500 and prefixed
	 * with "traceId:" and the request trace id; for example, an 800-character message keeps
	 * characters 0 to 499. Returns null when no row exists.
	 */
	private DynamicObject getErrorLog(long templateId,String error) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report", "reportdetails,status,creator,createtime",
				new QFilter(MODEL, QCP.equals, this.getModelId()).and(TEMPLATE, QCP.equals, templateId).toArray());
		if(dynamicObject != null) {
			dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
			dynamicObject.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
			dynamicObject.set("createtime", TimeServiceHelper.now());
			if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
				dynamicObject.set("reportdetails",error.length() > 500 ? "traceId:"+RequestContext.get().getTraceId()+error.substring(0, 500) : error);
			}
		}
		return dynamicObject;
	}

	/**
	 * Removes from the given list, in place, every template that has a report row in INEXECUTION
	 * or READYTOEXECUTE, so pressing the button again does not queue the same template twice. The
	 * same list is returned.
	 */
	private List<Object> getTemplateId(List<Object> ids) {
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status",
				new QFilter(MODEL, QCP.equals, this.getModelId())
						.and("status", QCP.in, Arrays.asList(TemplateSyncFormulaStatusEnum.INEXECUTION.getIndex(),TemplateSyncFormulaStatusEnum.READYTOEXECUTE.getIndex())).toArray());
		if(query != null && !query.isEmpty()) {
			query.forEach(dynamicObject -> ids.remove(dynamicObject.get("template")));
		}
		return ids;
	}

	/**
	 * Syncs the spreadJson formulas into both the data and the rptdata spread models. A non-empty
	 * message from syncFormulaToSm means that model changed, so it is serialized back into its
	 * field and the template is flagged for update.
	 */
	private void syncSingleTempFormulas(DynamicObject template) {
		boolean flag = Boolean.FALSE;
		// 数据sm平台
		SpreadManager dataSm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
		StringBuffer sb = new StringBuffer();
		String message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), dataSm, template.getString("name"));
		if (StringUtils.isNotEmpty(message)) {
			sb.append("data :").append(message);
			template.set("data", JsonSerializerUtil.toJson(dataSm));
			flag = Boolean.TRUE;
		}
		SpreadManager rptdataSm = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
		message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), rptdataSm, template.getString("name"));
		if (StringUtils.isNotEmpty(message)) {
			// The rptdata message is appended after the data message, so the report detail can
			// describe both parts of one template.
			sb.append("。 rptdata :").append(message);
			template.set("rptdata", JsonSerializerUtil.toJson(rptdataSm));
			flag = Boolean.TRUE;
		}
		
		long currUserId = LongUtil.toLong(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
		// All writes share one transaction: the template update when something changed, the
		// replacement of the report row, and the cache eviction. Any throwable marks it for
		// rollback and is rethrown with the template number.
		try (TXHandle tx = TX.required("bcm_template_sync_formulas")) {
			try {
				// 保存模板数据，有公式不一致场景
				if (flag) {
					template.set("modifier", currUserId);
					template.set("modifytime", now);
					SaveServiceHelper.update(Collections.singletonList(template).toArray(new DynamicObject[0]));
				}
				// 保存模板公式同步报告详情
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
				dynamicObject.set(TEMPLATE, template.getLong("id"));
				dynamicObject.set(MODEL, this.getModelId());
				dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
				dynamicObject.set("creator", currUserId);
				dynamicObject.set("createtime", now);
				// When nothing changed, the detail records that front-end and back-end formulas
				// already match.
				dynamicObject.set("reportdetails",
						flag ? sb : ResManager.loadKDString("前后端公式一致，不需要同步。", "TemplateListPlugin_52", "fi-bcm-formplugin", new Object[0]));
				// The old report rows for this model and template are deleted before the new one
				// is saved, so each template keeps one current sync report per model.
				DeleteServiceHelper.delete("bcm_sync_formulas_report", 
						new QFilter(MODEL,QCP.equals,this.getModelId())
						.and(TEMPLATE,QCP.equals,template.getLong("id")).toArray());
				SaveServiceHelper.save(Collections.singletonList(dynamicObject).toArray(new DynamicObject[0]));
				// Both caches are evicted so the next open of the template reads the synced
				// formulas instead of a cached model.
				AppCacheServiceHelper.remove(template.getString("id"));
				GlobalCacheServiceHelper.invalidateTemplateModel(template.getString("id"));
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(String.format(ResManager.loadKDString("编码为%1$s报表模板，公式同步失败 ： 失败原因为：%2$s", "TemplateListPlugin_53", "fi-bcm-formplugin", new Object[0]),template.getString("number"),ThrowableHelper.toString(e)));
			}
		}
		
	}
	
	/**
	 * 显示模板删除提示界面
	 */
	private void showTemplateDeleteInfoView(List<Long> templateId) {
		// Opened instead of deleting when report data exists for the templates. Its "showRecord"
		// callback passes its return data on to showTemplateOrganizationRecodeView.
		Map<String, Object> customs = new HashMap<>(16);
		customs.put("KEY_MODEL_ID", this.getModelId());
		customs.put("templateId", templateId);

		getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_deleteinfo_popup", ShowType.Modal,
				ResManager.loadKDString("报表模板删除提示", "TemplateListPlugin_67", "fi-bcm-formplugin", new Object[0]),
				new CloseCallBack(this, "showRecord"), null, customs));

	}


	/**
	 * 显示模板组织编制记录
	 */
	private void showTemplateOrganizationRecodeView(Object returnData) {
		// Opens the templates' organization preparation records in a main-page tab under
		// _submaintab_, keyed by the ids that the delete-info popup returned.
		Map<String, Object> customs = new HashMap<>(16);
		customs.put("KEY_MODEL_ID", this.getModelId());
		customs.put("templateId", returnData);
		FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter("bcm_organizationrecord",ShowType.MainNewTabPage,
				ResManager.loadKDString("报表模板编制记录", "TemplateListPlugin_75", "fi-bcm-formplugin", new Object[0]), null, null, customs);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		getView().showForm(formShowParameter);
	}
	/**
	 * 模板顺序管理
	 */
	private void showTemplateOrderView() {
		// The root page id is passed only when a parent view exists. The popup's "refresh"
		// callback returns a boolean, and closedCallBack reloads the list only on true.
		String rootPageId = null;
		if (getView().getParentView() != null) {
			rootPageId = getView().getParentView().getPageId();
		}
		getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_template_order_popup", ShowType.Modal,
				ResManager.loadKDString("模板顺序（支持拖拽移动排序）", "TemplateListPlugin_15", "fi-bcm-formplugin", new Object[] {}),
				new CloseCallBack(this, "refresh"), rootPageId, getPageCache().get("KEY_MODEL_ID")));
	}

	/**
	 * 
	 * 显示历史记录处理
	 * 
	 */
	private void showBtnhistory(Boolean isShowHistory, boolean isClick) {
		// A true argument means hide-history mode. btn_showhistory becomes visible,
		// btn_hidehistory is hidden, and IS_HIDEHISTORY is cached. A log entry is written only for
		// a real click (isClick), so the startup call from showOrHideBtn logs nothing.
		getView().setVisible(isShowHistory, new String[] { "btn_showhistory" });
		getView().setVisible(!isShowHistory, new String[] { "btn_hidehistory" });

		if (isShowHistory) {
			getPageCache().put(IS_HIDEHISTORY, "true");
		} else {
			getPageCache().remove(IS_HIDEHISTORY);
		}
		String opName = isShowHistory ? OpItemEnum.HIDEHISTORY.getName() : OpItemEnum.SHOWHISTORY.getName();
		if (isClick) {
			this.writeLog(opName, opName + "," + ResultStatusEnum.SUCCESS.getName());
		}
	}

	/**
	 * 
	 * 复制报表
	 * 
	 */
	private void copyReportTemp() {
		// Copies each selected template into a new template with "copy" appended to its name and
		// number. A name or number longer than 56 characters is cut to its first 55 and then
		// suffixed. For example, "ABC" becomes "ABCcopy", and a 60-character number becomes 59
		// characters.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。", "TemplateListPlugin_20", "fi-bcm-formplugin", new Object[0]));
		if (tempObjs == null || tempObjs.length <= 0) {
			return;
		}
		List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
		List<String> numberList = new ArrayList<>(tempObjs.length);
		Map<Long, DynamicObject> map = new HashMap<>(tempObjs.length);
		//选中模板编码查重
		Set<String> numbers = new HashSet<>(16);
		List<Long> ids = new ArrayList<>(16);
		for (DynamicObject obj : tempObjs) {
			TemplateModel model = new TemplateModel();
			model.loadDynaObj2Model(obj);
			model.setName(model.getName().length() > 56 ? (model.getName().substring(0, 55) + "copy") : model.getName() + "copy");
			if(numbers.contains(model.getNumber())) {
				throw new KDBizException(ResManager.loadKDString("所选数据存在编码一致不同版本的模板，请重新勾选数据后再重试。",
						"TemplateListPlugin_69", "fi-bcm-formplugin", new Object[0]));
			}
			numbers.add(model.getNumber());
			model.setNumber(model.getNumber().length() > 56 ? (model.getNumber().substring(0, 55) + "copy") : model.getNumber() + "copy");
			// 编码唯一
			numberList.add(model.getNumber());
			// Must follow setName, because the sheets inside spreadJson are renamed to the new
			// name.
			setSpreadJsonCopyName(model);
			// The copy and all its entry rows get fresh global ids, so nothing is shared with the
			// source's rows.
			model.setId(GlobalIdUtil.genGlobalLongId());
			model.getAreaRangeEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPageDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getViewPointDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPagePropEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getFilterDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			Date time = new Date();
			model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
			model.setCreateTime(time);
			model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
			model.setModifyTime(time);
			// Each copy starts as a new version chain: status 0, version 1.0, versionstatus 1 and
			// a new group id, so it is not listed among the source's versions.
			DynamicObject t = model.genDynamicObject();
			t.set("status", "0");
			t.set(VERSION_NUMBER, "1.0");
			t.set("versionstatus", "1");
			t.set(GROUP, GlobalIdUtil.genGlobalLongId());
			saveObj.add(t);
			// Maps each source template id to its copy; copyExtModelRefTemplate uses it to
			// re-point cloned references.
			map.put(obj.getLong("id"), t);
			// Only non-dimensional copies are collected for the default organization distribution.
			if(!model.isSaveByDim()){
				ids.add(model.getId());
			}
		}
		// Checked after all copies are built and before anything is saved. Any copied number over
		// 50 characters aborts the copy; for example, a 47-character number plus "copy" is 51.
		boolean isLarge = numberList.stream().anyMatch(e -> e.length() > 50);
		if (isLarge) {
			throw new KDBizException(ResManager.loadKDString("所选数据复制时编码超长，请先修改编码。", "TemplateListPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
		//一个体系下编码唯一
		QFilter qfnumber = new QFilter("number", QCP.in, numberList);
		QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
		QFilter templatetypeFilter = new QFilter("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
		DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[] {qfnumber,modelFilter,templatetypeFilter});
		if (numberCol != null && !numberCol.isEmpty()) {
			List<String> tip = new ArrayList<>();
			for (DynamicObject num : numberCol) {
				tip.add(num.getString("number"));
			}
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选数据复制时会产生重复的编码：（%s）请先修改编码。", "TemplateListPlugin_22", "fi-bcm-formplugin", new Object[0]),String.join(",", tip)));
		}
		// All copies are saved in one call using the first copy's entity type. The array cannot be
		// empty because an empty selection returned earlier.
		BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
		//默认添加分配组织
		if(!ids.isEmpty()){
			defautDistribu(ids);
		}
		copyExtModelRefTemplate(map);
		// The log uses the number and name of the selected rows, which are the source templates,
		// not the copies.
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationCopy(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());
		}
		refrushBillList();
		getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "TemplateListPlugin_24", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Runs only when model parameter CM016 is on. Each given template gets a distribution row to
	 * the root member of the entity dimension, with range VALUE_40, which includes the preparing
	 * unit, and effect way APPLY. The model's template dispense cache is then cleared.
	 */
	private void defautDistribu(List<Long> ids) {
		long modelId = this.getModelId();
		if (ConfigServiceHelper.getBoolParam(modelId, "CM016")) {
			//默认根节点单位
			IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber());
			List<DynamicObject> dynamicObjects = new ArrayList<>(16);

			ids.forEach(id-> {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				dd.set(MODEL,modelId);
				dd.set(TEMPLATE,id);
				dd.set("entity",treeNode.getId());
				//包含编制单位取值
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[] {}));
				dynamicObjects.add(dd);
			});
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));

			AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
		}
	}

	/**
	 * Finds the bcm_extmodelref rows of the source templates in this model and loads them in full.
	 * Each row is cloned and pointed at its copied template through the map, and the clones are
	 * saved; the loaded source rows are not changed.
	 */
	private void copyExtModelRefTemplate(Map<Long, DynamicObject> map) {
		if(!map.isEmpty()){
			QFilter filter = new QFilter("template", QCP.in, map.keySet());
			filter.and(MODEL, QCP.equals, this.getModelId());
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_extmodelref", "id", filter.toArray());
			if(!dynamicObjectCollection.isEmpty()){
				List<DynamicObject> saveList=new ArrayList<>(dynamicObjectCollection.size());
				DynamicObject[] load = BusinessDataServiceHelper.load(dynamicObjectCollection.stream()
						.map(v -> v.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("bcm_extmodelref"));
				if(load != null && load.length > 0){
					// 克隆实体
					CloneUtils cloneUtil = new CloneUtils(true, true);
					// template.id of a loaded row is a source id and so a key of the map; its
					// value is the copy's DynamicObject.
					Stream.of(load).forEach(c -> {
						DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
						temp.set(TEMPLATE, map.get(c.getLong("template.id")));
						saveList.add(temp);
					});
				}
				if(!saveList.isEmpty()){
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			}
		}

	}

	/**
	 * spreadJson拷贝重命名
	 * @param model
	 */
	private void setSpreadJsonCopyName(TemplateModel model) {
		// spreadJson is stored as the 6-character prefix "base64" followed by Base64 of
		// GZIP-compressed JSON. The prefix is cut off before decoding and added back after
		// re-encoding.
		String ssjson = new String(
				GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))), StandardCharsets.UTF_8);
		// OrderedField keeps the original key order of the spread JSON while it is rebuilt.
		JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
		JSONObject sheets = (JSONObject) object.get("sheets");
		String temName = model.getName();
		JSONObject reNameSheets = new JSONObject();
		// Each sheet is cloned, its name set to the template name, and stored under that name as
		// its key in a new sheets object, which then replaces the old one.
		for (Map.Entry<String, Object> kv : sheets.entrySet()) {
			JSONObject copyValue = (JSONObject) ObjectUtils.clone(kv.getValue());
			copyValue.put("name", temName);
			reNameSheets.put(temName, copyValue);
		}
		object.put("sheets", reNameSheets);
		byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
		String bbs = new String(bb);
		model.setSpreadJson("base64" + bbs);
	}

	/**
	 * 
	 * 选择模板操作
	 * 
	 */
	private void versionReportTpl() {
		// Versioning needs exactly one selected template. Its group id is passed to
		// bcm_tplversionlist, and the BTN_VERSION callback returns the chosen version's id for
		// closedCallBack to open.
		String loadKDString = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			this.getView().showTipNotification(loadKDString);
		} else if (selectedRows.size() == 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// The template is queried again by id because a row may have been deleted since the
			// list loaded; a missing row gives a tip to refresh.
			DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_templateentity", "number, name, group", QFilter.of("id = ?", primaryKeyValues[0]).toArray());
			if (tempSimple != null) {
				FormShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setFormId("bcm_tplversionlist");
				formShowParameter.setCustomParam(GROUP, tempSimple.getLong(GROUP));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				String strVersion = ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]);
				formShowParameter.setCaption(String.format(strVersion + "-%s %s ", tempSimple.getString(NUMBER),tempSimple.getString(NAME)));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_VERSION));
				this.getView().showForm(formShowParameter);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("模板不存在，刷新后重试。", "TemplateListPlugin_27", "fi-bcm-formplugin", new Object[] {}));
			}
			
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "TemplateListPlugin_28", "fi-bcm-formplugin", new Object[] {}));
		}

	}

	/**
	 * Needs a selection but passes only the model id to the reset popup. The selected rows are
	 * read again when the popup returns, in deleteReportData.
	 */
	private void deleteRoport() {
		String loadKDString = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(loadKDString);
		} else {
			billList.getSelectedRows().getPrimaryKeyValues();
			String modelkey = getPageCache().get("KEY_MODEL_ID");
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bcm_reportentry_delete");
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_reportentry_delete");
			fsp.setCloseCallBack(closeCallBack);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("KEY_MODEL_ID", modelkey);
			this.getView().showForm(fsp);

		}

	}

	private void repeatRoport() {
		String loadKDString = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(loadKDString);
		} else {
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// ReportRecordHelper returns how many duplicate report records it deleted for the
			// selected templates, and that count is shown.
			int num = ReportRecordHelper.clearRepeatRoport(primaryKeyValues);
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s张重复记录", "TemplateListPlugin_72", "fi-bcm-formplugin", new Object[0]),num));
		}

	}

	/**
	 * Both the null check and the export call read the current selection through
	 * getSelectTemplate.
	 */
	private void export(boolean isExportFormula) {
		if (getSelectTemplate() != null) {
			exportTemplate(getSelectTemplate(),isExportFormula);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要导出的报表模板", "TemplateListPlugin_29", "fi-bcm-formplugin", new Object[] {}));
		}
	}

	/**
	 * 
	 * Description: 调用导出接口
	 * 
	 * @param selectTemplateIds
	 */
	private void exportTemplate(Object[] selectTemplateIds, boolean isExportFormula) {
		// The export file prefix depends on the mode. A formula export uses the model's short
		// number with a formula label, and a plain export uses a generic template import/export
		// label.
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		TemplateExportPlugin exportor;
		try {
			exportor = new TemplateExportPlugin();
			String url = exportor.export("bcm_templateentity", selectTemplateIds,
					isExportFormula ? 
							String.format(ResManager.loadKDString("%s_模板公式_", "TemplateListPlugin_73", "fi-bcm-formplugin", new Object[0]),
					MemberReader.findModelSNumberById(this.getModelId())) :
					ResManager.loadKDString("报表模板导入导出_", "TemplateListPlugin_30", "fi-bcm-formplugin", new Object[0]),
					isExportFormula);
			if (StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}

			for (int i = 0; i < selectedRows.size(); i++) {
				writeOperationLog(getOperationExport(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
						getOperationStstusSuccess());
			}
		} catch (IOException e) {
			// Only an IOException logs a failure for each selected row and becomes a business
			// error. Other exceptions propagate without log entries.
			for (int i = 0; i < selectedRows.size(); i++) {
				writeOperationLog(getOperationExport(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
						getOperationStstusFail());
			}
			throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateListPlugin_31", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * 
	 * 导入模板
	 * 
	 */
	private void importTemplate(boolean isImportFormula) {
		// Opens the import popup for the current model. A plain import also passes the focused
		// catalog, which may be null when no node is selected. A formula import gets its own
		// caption instead. The IMPORTDATABACK callback reloads the list.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templateimport");
		showParameter.setCustomParam("modelid", getModelId());
		if (isImportFormula) {
			showParameter.setCaption(ResManager.loadKDString("模板公式导入", "TemplateListPlugin_74", "fi-bcm-formplugin", new Object[0]));
		} else {
			showParameter.setCustomParam("templatecatalog", getPageCache().get(FOCUS_NODE_ID));
		}
		showParameter.setCustomParam("importFormulas", isImportFormula);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, IMPORTDATABACK);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	private void deleteTemplate() {

		// Runs the checks and then asks for confirmation; the actual deletion happens in
		// comfirmDeleteTemplate after a Yes answer.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要删除的模板记录。", "TemplateListPlugin_32", "fi-bcm-formplugin", new Object[0]));
		if (tempObjs == null) {
			return;
		}

		String modelId = getPageCache().get("KEY_MODEL_ID");

		// Collects the names of selected templates that are distributed to organizations, each
		// followed by a full-width comma, for the confirmation text.
		StringBuilder distributedNames = new StringBuilder();

		List<String> numberList = new ArrayList<>(tempObjs.length);
		Set<String> version1 = new HashSet<>(tempObjs.length);
		for (DynamicObject tempObj : tempObjs) {
			Set<Long> orgIds = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, tempObj.getLong("id"));
			if (!orgIds.isEmpty()) {
				distributedNames.append(tempObj.getString(NAME)).append("， ");
			}
			//勾选模板包含所有版本的模板
			numberList.add(tempObj.getString(NUMBER));
			if(tempObj.getInt(VERSION_NUMBER)==1){
				version1.add(tempObj.getString(NUMBER));
			}
		}
		// Finds versions other than 1 for any selected number. If version 1 of such a number is
		// selected too, deletion is refused. For example, selecting ABC v1 while ABC v2 exists is
		// refused, even when v2 is also selected.
		QFilter filter1 = new QFilter(MODEL, QCP.equals, Long.valueOf(modelId));
		QFilter filter3 = new QFilter("multitemplate.fbasedataid.number", QCP.in, numberList);
		// 待删除模板的高版本
		QFilter filter4 = new QFilter(NUMBER,QCP.in,numberList);
		QFilter filter5 = new QFilter(VERSION_NUMBER,QCP.not_equals,1);
		DynamicObjectCollection versions=QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{filter1,filter4,filter5});
		if(!versions.isEmpty()){
			Set<String> versionnumber=versions.stream().map(o->o.getString(NUMBER)).collect(Collectors.toSet());
			// 1.低版本包含在待删除编码中 且需要删除的编码高版本依旧存在
			version1.retainAll(versionnumber);
			if(!version1.isEmpty()){
				StringBuilder sb=new StringBuilder();
				for (DynamicObject version : versions) {
					sb.append(version.getString(NUMBER)).append(' ').append(version.getString(NAME)).append(", ");
				}
				// Removes the last comma of the listing, which leaves its trailing space.
				sb.deleteCharAt(sb.lastIndexOf(","));
				getView().showTipNotification(String.format(ResManager.loadKDString("模板%s存在高版本模板，请先删除高版本模板再删除低版本模板。",
						"TemplateListPlugin_70", "fi-bcm-formplugin", new Object[0]),sb.toString()));
				return;
			}
		}
		QFilter[] filter = { filter1, filter3 };

		// Finds check-formula settings whose multi-template field contains any selected number;
		// they decide which confirmation text is shown.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting","id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid", filter);
		// Four texts: distributed and linked to settings, distributed only, linked only, or a
		// plain delete prompt. All of them use the same callback id.
		if (StringUtils.isNotEmpty(distributedNames.toString()) && !doc.isEmpty()) {
			getView().showConfirm(
					String.format(ResManager.loadKDString("%s已经分配且已关联相关勾稽设置，是否继续删除？", "TemplateListPlugin_34", "fi-bcm-formplugin", new Object[0]),
							distributedNames),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
		} else if (StringUtils.isNotEmpty(distributedNames.toString())) {
			getView().showConfirm(
					String.format(ResManager.loadKDString("%s已经分配，是否继续删除？", "TemplateListPlugin_33", "fi-bcm-formplugin", new Object[0]), distributedNames),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
		} else if (!doc.isEmpty()) {
			getView().showConfirm(ResManager.loadKDString("当前所选模板已关联相关勾稽设置，删除将会删除相关勾稽设置及报告信息，是否继续删除？",
					"TemplateListPlugin_59", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
		} else if (StringUtils.isEmpty(distributedNames.toString())) {
			// Reached only when nothing is distributed or linked; this condition holds on every
			// path that gets here.
			getView().showConfirm(
					ResManager.loadKDString("是否删除？", "TemplateListPlugin_35",
							"fi-bcm-formplugin", new Object[] {}),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));

		}

	}

	/**
	 * A template that is used by any task config is refused with a message such as
	 * "TplA已经被Cat1，Cat2引用。", listing the task catalog names. Any other template is added to the
	 * success ids and numbers passed in.
	 */
	private void verifyTemp(DynamicObject tempObj, OperationResult operationResult, List<Object> successIds,
			List<String> successNums) {
		QFilter filter3 = new QFilter("templates.template.id", QCP.in, tempObj.getLong("id"));
		DynamicObjectCollection tasks = QueryServiceHelper.query("bcm_taskconfig",
				"id, templates.template.id, templates.template.name, name, taskcatalog.name", new QFilter[] { filter3 });

		if (tasks != null && !tasks.isEmpty()) {
			StringBuilder taskNames = new StringBuilder();
			for (int i = 0; i < tasks.size() - 1; i++) {
				taskNames.append(tasks.get(i).getString("taskcatalog.name")).append('，');
			}
			taskNames.append(tasks.get(tasks.size() - 1).getString("taskcatalog.name"));
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setLevel(ErrorLevel.Error);
			operateErrorInfo.setMessage(taskNames.insert(0, ResManager.loadKDString("已经被", "TemplateListPlugin_37", "fi-bcm-formplugin", new Object[0]))
					.insert(0, tempObj.getString(NAME)).append(ResManager.loadKDString("引用。", "TemplateListPlugin_38", "fi-bcm-formplugin", new Object[0])).toString());
			operationResult.addErrorInfo(operateErrorInfo);
		} else {
			successIds.add(tempObj.get("id"));
			successNums.add(tempObj.getString(NUMBER));
			operationResult.addSuccessPkId(tempObj.get("id"));
			operationResult.setMessage(ResManager.loadKDString("删除成功。", "TemplateListPlugin_39", "fi-bcm-formplugin", new Object[] {}));
		}

	}

	/**
	 * 执行删除操作
	 * 
	 * @param modelId
	 */
	private void comfirmDeleteTemplate(String modelId) {
		// Reads the selection again without a prompt. Each template is checked by verifyTemp, but
		// every selected id goes into templateId for the report check below.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs();
		if (tempObjs == null) {
			return;
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(tempObjs.length);
		List<Object> successIds = new ArrayList<>(16);
		List<String> successNums = new ArrayList<>(16);

		List<Long> templateId = new ArrayList<>(16);
		for (DynamicObject tempObj : tempObjs) {
			verifyTemp(tempObj, operationResult, successIds, successNums);
			templateId.add(tempObj.getLong("id"));
		}
		// 是否有对应的单位表
		QFilter filter1 = new QFilter(MODEL, QCP.equals, Long.valueOf(modelId));
		// If any report entity exists for any selected template, including one that verifyTemp
		// refused, the delete-info popup opens and nothing is deleted.
		QFilter filter2 = new QFilter(TEMPLATE + ".id", QCP.in, templateId);
		QFilter[] filters = { filter1, filter2 };
		boolean flag = QueryServiceHelper.exists("bcm_reportentity", filters);
		if (flag) {
			this.showTemplateDeleteInfoView(templateId);
			return;
		}

		// Success entries are logged from the template rows before the batch delete runs.
		QFilter filter = new QFilter("id", QCP.in, ConvertUtil.convertObjsToLongs(successIds));

		DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_templateentity", "id, number, name", new QFilter[] { filter });

		for (DynamicObject object : tempCollection) {
			writeOperationLog(getOperationDel(), object.getString(NUMBER), object.getString(NAME),
					getOperationStstusSuccess());
		}
		// 批量删除
		if (!successIds.isEmpty()) {

			// TemplateDeleteUtil removes the verified templates and adds its outcome to the same
			// operationResult that holds verifyTemp's errors.
			TemplateDeleteUtil.deleteTemplates(ConvertUtil.convertStrToLong(modelId), successIds, successNums,
					operationResult);
		}
		refrushBillList();
		this.getView().showOperationResult(operationResult);

	}

	@Override
	public String getBizEntityNumber() {
		// Entity number of the listed business data, used by the parent list plugin.
		return "bcm_templateentity";
	};

	/**
	 * 
	 * 显示分配界面
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void showDistributionView(String form) {
		// Opens a distribution page in a main-page tab, passing the model id and the selected
		// template numbers as "rows" when any are selected.
		FormShowParameter param = new FormShowParameter();
		param.setFormId(form);
		if (getView().getParentView() != null) {
			param.setRootPageId(getView().getParentView().getPageId());
		}
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		Set<String> rows = this.getSelectTemplateNumber();
		if (rows != null && !rows.isEmpty())
			param.setCustomParam("rows", rows.toArray(new String[rows.size()]));

		if ("bcm_template_distribution".equals(form)) {
			param.setCaption(
					ResManager.loadKDString("模板分配组织", "TemplateListPlugin_40", "fi-bcm-formplugin", new Object[0]));
		} else if ("bcm_tempdis_cycletable".equals(form)) {
			// Distributing templates to a cycle table needs a focused sub-node. It is refused when
			// PARENT is missing or empty, when no node is focused, or when the focused node equals
			// PARENT.
			String currentnode = getPageCache().get(FOCUS_NODE_ID);
			String parent = getPageCache().get(TemplateConstant.PARENT);
			if(parent == null || "".equals(parent) || currentnode == null || currentnode.equals(parent)){
				getView().showTipNotification(
						ResManager.loadKDString("请选择下级套表后再操作。", "TemplateListPlugin_62", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			param.setCaption(
					ResManager.loadKDString("模板分配套表", "TemplateListPlugin_63", "fi-bcm-formplugin", new Object[0]));
			param.setCustomParam("cycletableid", currentnode);
			param.setCustomParam(TemplateConstant.PARENT, parent);
		} else if ("bcm_cycletabledis_entity".equals(form)) {
			param.setCaption(
					ResManager.loadKDString("套表分配组织", "TemplateListPlugin_64", "fi-bcm-formplugin", new Object[0]));
		}
		getView().showForm(param);
	}

	/**
	 * Sends the selected template ids for V-formula member parsing and reports that parsing is
	 * running. One log entry is written with no template number.
	 */
	private void updateLinkInfo() {
		Object[] selectTemplate = getSelectTemplate();
		if(selectTemplate == null){
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Long> templateIds = new ArrayList<>(10);
		// Each primary key is cast straight to Long, so the list keys must be Long values.
		for(Object o : selectTemplate){
			templateIds.add((Long) o);
		}
		kd.fi.bcm.business.util.TemplateUtil.updateTemplateMemberInfos(templateIds);
		writeOperationLog(getOperationAnalysisLink(), getOperationStstusSuccess());
		this.getView().showTipNotification(ResManager.loadKDString("V公式联查解析中，请稍后查看。", "TemplateListPlugin_76", "fi-bcm-formplugin", new Object[0]));
	}


	/**
	 * Opens the catalog picker (TemplateMovePlugin) for the selected templates; the move is logged
	 * when it returns (MOVEBACK).
	 */
	private void moveTemplate() {
		if (getSelectTemplate() == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(MOVEBACK);
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
		// The current catalog-type filter is serialized for the move popup, so the picker offers
		// the same kind of catalogs as this tree.
		showParameter.setCustomParam(TemplateMovePlugin.CUSTOM_QFITER, toByteSerialized(getCatalogtypeQFilter()));
		showParameter.setCustomParam("entryentity", "bcm_templateentity");
		showParameter.setCustomParam("cataLogEntryentity", getTemplateCataLogEntryEntity());
		showParameter.setCustomParam("pluginName", TemplateListPlugin.class.getName());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, MOVEBACK));
		getView().showForm(showParameter);
	}

	/**
	 * Returns the selected primary keys in selection order, or null when nothing is selected.
	 * Callers test for null, not for an empty array.
	 */
	private Object[] getSelectTemplate() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		getModel().getDataEntity();
		if (!rows.isEmpty()) {
			List<Object> list = new ArrayList<>(16);
			rows.forEach(e -> {
				list.add(e.getPrimaryKeyValue());
			});
			return list.toArray(new Object[0]);
		}
		return null;
	}
	
	/**
	 * Returns a set, so several selected versions of one number appear only once.
	 */
	private Set<String> getSelectTemplateNumber() {
		Set<String> templateNumber = new HashSet<>();
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		rows.stream().forEach(p->templateNumber.add(p.getNumber()));
		return templateNumber;
	}

	/**
	 * 新增报表模板
	 */
	private void openFormPage(String formId, boolean isnofinancial, boolean isEdit) {

		// Needs a model, where id 0 is refused, and a focused catalog node. The catalog goes to
		// the form as JSON with its id and an empty name.
		if (getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "TemplateListPlugin_41", "fi-bcm-formplugin", new Object[0]));
		}
		String catelogId = getPageCache().get(FOCUS_NODE_ID);
		if(catelogId==null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "TemplateListPlugin_57", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		//把选择的分类传递到表单上
		JSONObject catalog=new JSONObject();
		catalog.put("id", catelogId);
		catalog.put(NAME, "");
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParam("modelId", getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("catalog", catalog.toJSONString());
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = null;
		// Non-financial mode sets caption, the "yes" flag and the "nofinancialClose" callback. In
		// edit mode it also passes the serialized template that handleOpenProcess put in the page
		// cache.
		if (isnofinancial) {
			formShowParameter.setCaption(ResManager.loadKDString("非财务信息", "TemplateListPlugin_42", "fi-bcm-formplugin", new Object[0]));
			if (isEdit) {
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("template_model", getPageCache().get("template_model"));
			}
			formShowParameter.setCustomParam("isnofinancial", "yes");
			closeCallBack = new CloseCallBack(this, "nofinancialClose");
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TemplateListPlugin_43", "fi-bcm-formplugin", new Object[0]));
			closeCallBack = new CloseCallBack(this, formId);
		}
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 弹窗的关闭后回调处理交互
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Dispatches popup results by action id. Each handled case ignores a null return, except
		// import and process close, which only reload the list.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
		case "eb_fixedtemplateentity":
		case "bcm_templateentity":
			if (evt.getReturnData() != null) {
				// The basic-info form returns the new TemplateModel as a serialized string, which
				// is turned back into the model before the design page opens.
				String tempser = (String) evt.getReturnData();
				TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);

				PeriodUtils.getLastPeriod(this.getModel().getDataEntity().getDynamicObject(MODELBD).getString(NUMBER), "M_M01", true);
				
				this.openTemplateProcessPage(template);
			}
			break;
			
		case "nofinancialClose":
			if (evt.getReturnData() != null) {
				// 直接保存模板
				saveData(evt);
			}
			break;
			
		case IMPORTDATABACK:
		case "processClosedCallBack":
			refrushBillList();
			break;
		case "bcm_reportentry_delete":
			if (evt.getReturnData() != null) {
				deleteReportData(evt);
			}

			break;
		case BTN_VERSION:
			if (returnData != null) {
				// The version list returns a template id; that version is loaded, opened like a
				// double-click, and logged as a versioning operation.
				DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData, "bcm_templateentity");
				handleOpenProcess(dyna);
				writeOperationLog(getOperationVersion(), dyna.getString(NUMBER), dyna.getString(NAME),
						getOperationStstusSuccess());
				// A "newversion" entry in the page cache gets a one-time success notification and
				// is then removed.
				if (getPageCache().get("newversion") != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("新增好了", "TemplateListPlugin_44", "fi-bcm-formplugin", new Object[0]));
					getPageCache().remove("newversion");
				}
			}
			break;
		case MOVEBACK:
			if (returnData != null) {
				String selectData = getPageCache().get("selectData");
				// Move logging reads the rows from the serialized "selectData" page-cache entry,
				// not from the current list selection.
				ListSelectedRowCollection data = (ListSelectedRowCollection) deSerializedBytes(selectData);
				for (int i = 0; i < data.size(); i++) {
					ListSelectedRow dy = data.get(i);
					writeOperationLog(getOperationMove(), dy.getNumber(), dy.getName(),
							getOperationStstusSuccess());
				}
			}
			break;

		case "refresh":
			if (returnData != null) {
				boolean isRefresh = (boolean) returnData;
				if (isRefresh) {
					getView().showSuccessNotification(ResManager.loadKDString("修改成功", "TemplateListOrderPlugin_0", "fi-bcm-formplugin", new Object[] {}));
					refrushBillList();
				}
			}
			break;
			
		case "showRecord":
			if (returnData != null) {
				showTemplateOrganizationRecodeView(returnData);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * 状态重置：删除所选模板的报表数据
	 * 
	 * @param evt
	 */
	@SuppressWarnings("unchecked")
	private void deleteReportData(ClosedCallBackEvent evt) {
		// The reset popup returns the chosen years, the periods and the isresetreportprocess flag.
		// The base filter matches this model's reports for the selected templates, years and
		// periods whose status is not UNWEAVE.
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		List<Object> yearColl = (List<Object>) returnData.get("year");
		List<Object> periodColl = (List<Object>) returnData.get("period");
		boolean isResetReportProcess = (boolean) returnData.get("isresetreportprocess");
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationReset(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());
		}
		String modelkey = getPageCache().get("KEY_MODEL_ID");
		OperationResult operationResult = new OperationResult();
		QFBuilder qfBuilder = new QFBuilder(MODEL, QCP.equals, LongUtil.toLong(modelkey));
		qfBuilder.add(new QFilter(TEMPLATE, QCP.in, primaryKeyValues));
		qfBuilder.add(new QFilter("fyear", QCP.in, yearColl));
		qfBuilder.add(new QFilter("period", QCP.in, periodColl));
		qfBuilder.add(new QFilter("reportstatus", QCP.not_equals, ReportStatusEnum.UNWEAVE.status()));
		// Without process reset, only WEAVING and BACK reports are matched, and the else branch at
		// the end deletes them in one call.
		if (!isResetReportProcess)
			qfBuilder.add(new QFilter("reportstatus", QCP.in,
					new Object[] { ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status() }));
		if (isResetReportProcess) {

			String selectFields = "id,template,reportstatus,template.id,template.number,template.versionnumber,fyear.id,fyear.number,fyear.name,period.id,period.number,period.name,"
					+ "entity.id,entity.number,entity.name,scene.id,scene.number,scene.name";
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", selectFields,
					qfBuilder.toArray());
			
			Set<Long> successIds = new HashSet<>(10);
			Set<Long> failIds = new HashSet<>(10);
			Set<Long> successTemplateIds = new HashSet<>(10);
			Set<Long> failTemplateIds = new HashSet<>(10);
			boolean periodManage = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelkey), "CM012");
			// Per report: with no entity it passes and skips all checks. With model parameter
			// CM012 on, a closed or unset data status fails it. Independently, any merge flow
			// status returned for the organization fails it. A report can land in both sets.
			doc.forEach(p -> {
				Long sceneId1 = p.getLong("scene.id");
				Long yearId1 = p.getLong("fyear.id");
				Long periodId1 = p.getLong("period.id");
				Long entityId = p.getLong("entity.id");
				Long reportId = p.getLong("id");

				Long templateId = p.getLong("template.id");
				String entityNumber = p.getString("entity.number");
				String templateNumber = p.getString("template.number");
				String sceneNumber = p.getString("scene.number");
				String yearNumber = p.getString("fyear.number");
				String periodNumber = p.getString("period.number");
				String templateVersion = p.getString("template.versionnumber");
				// 无组织直接认为通过
				if (StringUtils.isEmpty(entityNumber)) {
					successIds.add(reportId);
					successTemplateIds.add(templateId);
					return;
				}
				if (periodManage) {
					Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(modelkey), entityNumber,
							sceneId1, yearId1, periodId1, "datastatus");
					
					if (dataStatus == null || !dataStatus) {
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因:期间管理状态已关闭或未开启。",
								"TemplateListPlugin_80", "fi-bcm-formplugin", new Object[0]), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
						operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
						operateErrorInfo.setTitle(
						ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
						operationResult.addErrorInfo(operateErrorInfo);
						failIds.add(reportId);
						failTemplateIds.add(templateId);
					}else {
						successIds.add(reportId);
						successTemplateIds.add(templateId);
					}
				}
				Set<Long> orgMap = IntegrationUtil.getMergeECFlowstatusOfOrgs(LongUtil.toLong(modelkey), sceneId1, yearId1,
						periodId1, new Long[] { entityId });
				// 存在提交则提示
				if (!orgMap.isEmpty()) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因:智能合并流程状态已提交或已归档。",
							"TemplateListPlugin_77", "fi-bcm-formplugin", new Object[0]), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
					operateErrorInfo.setTitle(
					ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_76", "fi-bcm-formplugin", new Object[0]));
					operationResult.addErrorInfo(operateErrorInfo);
					failIds.add(reportId);
					failTemplateIds.add(templateId);
				}else {
					successIds.add(reportId);
					successTemplateIds.add(templateId);
				}
			});
			// Failures win. A report that passed the period check but failed the flow check stays
			// failed, and a template with any failed report is kept out of cycle-table cleanup.
			successIds.removeAll(failIds);
			// 删除状态在已提交及已完成的周期表报表
			successTemplateIds.removeAll(failTemplateIds);

			// Deletes COMMIT and COMPLETE cycle-table reports that contain the successful
			// templates in the chosen years and periods.
			if (!successTemplateIds.isEmpty()) {
				QFBuilder qf = new QFBuilder(MODEL, QCP.equals, LongUtil.toLong(modelkey));
				qf.add(new QFilter("report_entry.template", QCP.in, successTemplateIds));
				qf.add(new QFilter("fyear", QCP.in, yearColl));
				qf.add(new QFilter("period", QCP.in, periodColl));
				qf.add(new QFilter("cycletabstatus", QCP.in,
						new Object[] { ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status() }));
				DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id", qf.toArray());
				if(!objects.isEmpty()){
					Set<Long> ids = objects.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_cycletablereport"), ids.toArray());
				}
			}
			// 智能合并组织 检查是否执行版本化
			QFBuilder qf = new QFBuilder("id", QCP.in, successIds);
			DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields,
							qf.toArray());
			// 按照情景分组报表
			Map<Long, List<DynamicObject>> reportByScene = reports.stream()
							.collect(Collectors.groupingBy(r -> r.getLong("scene.id")));
			Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
			for (Map.Entry<Long, List<DynamicObject>> scene2eports : reportByScene.entrySet()) {
				Long sceneId = scene2eports.getKey();
				if (MergeControlHelper.isQuoteScene(modelId, sceneId)) {
					// 按照财年期间分组
					Map<Long, Map<Long, List<DynamicObject>>> reportByYearAndPeriod = scene2eports.getValue().stream()
							.collect(Collectors.groupingBy(r -> r.getLong("fyear.id"),
									Collectors.groupingBy(r -> r.getLong("period.id"))));
					for (Map.Entry<Long, Map<Long, List<DynamicObject>>> year2period2report : reportByYearAndPeriod
							.entrySet()) {
						Long yearId = year2period2report.getKey();
						Map<Long, List<DynamicObject>> period2reports = year2period2report.getValue();
						for (Map.Entry<Long, List<DynamicObject>> period2report : period2reports.entrySet()) {
							Long periodId = period2report.getKey();
							Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, sceneId, yearId,
									periodId);
							List<DynamicObject> reportList = period2report.getValue();
							for (DynamicObject report : reportList) {
								String orgNum = report.getString("entity.number");
								if (StringUtils.isNotEmpty(orgNum) && !versionOrgs.contains(orgNum)) {
									recordVersionOrgFail(operationResult, failIds, failTemplateIds, report);
								}
							}
						}
					}
				}
			}

			// Failures from the versioning check are removed before the remaining reports are
			// deleted.
			successIds.removeAll(failIds);
			// 删除重置的报表
			if (!successIds.isEmpty()) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), successIds.toArray());
			}
			// With no failures only the count is shown. Otherwise success and failure counts open
			// the detailed result with its error list.
			if (failIds.isEmpty()) {
				getView().showMessage(String.format(
						ResManager.loadKDString("状态重置成功，共重置%s条记录。", "TemplateListPlugin_78", "fi-bcm-formplugin", new Object[0]),
						successIds.size()));
			} else {
				String message = String.format(ResManager.loadKDString("状态重置成功%1$s条,失败%2$s条，可点击查看更多查看或下载错误日志。",
				"TemplateListPlugin_79", "fi-bcm-formplugin",
				new Object[0]), successIds.size(), failIds.size());
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, null,
						getView(), message, failIds.size(), 0);
			}
		} else {
			int delete = DeleteServiceHelper.delete("bcm_reportentity", qfBuilder.toArray());
			getView().showMessage(String.format(
					ResManager.loadKDString("状态重置成功，共重置%s条记录。", "TemplateListPlugin_78", "fi-bcm-formplugin", new Object[0]),
					delete));
		}

	}

	/**
	 * Adds the versioning error for one report, with template, version, scene, year, period and
	 * organization numbers, and marks both the report id and its template id as failed.
	 */
	private static void recordVersionOrgFail(OperationResult operationResult, Set<Long> failIds,
			Set<Long> failTemplateIds, DynamicObject report) {
		Long reportId = report.getLong("id");
		Long templateId = report.getLong("template.id");
		String entityNumber = report.getString("entity.number");
		String templateNumber = report.getString("template.number");
		String sceneNumber = report.getString("scene.number");
		String yearNumber = report.getString("fyear.number");
		String periodNumber = report.getString("period.number");
		String templateVersion = report.getString("template.versionnumber");
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo
				.setMessage(String.format(
						ResManager.loadKDString(
								"%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因: 版本化情景下，未执行版本化的组织不可状态重置。",
								"TemplateListPlugin_83", "fi-bcm-formplugin", new Object[0]),
						templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		operateErrorInfo.setTitle(
				ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
		operationResult.addErrorInfo(operateErrorInfo);
		failIds.add(reportId);
		failTemplateIds.add(templateId);
	}

	private void saveData(ClosedCallBackEvent evt) {
		// Saves a non-financial template. Modifier and time are overwritten while creator and
		// create time are kept; isfintemplate is set to "0" and the version number to a single
		// space.
		TemplateModel template = (TemplateModel) evt.getReturnData();
		
		// 覆盖修改人/时间 创建人/时间不做修改
		template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
		template.setModifyTime(TimeServiceHelper.now());
		// 填报模板建模字段不用填充，但是为了保存和删除不用更改，需要修复一下默认值
		DynamicObject t = template.genDynamicObject();
		t.set("isfintemplate", "0");
		// 版本号置空格
		t.set(VERSION_NUMBER, " ");
		// 先删除再保存
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
				BusinessDataWriter.save(t.getDataEntityType(), new Object[] { t });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
		this.refrushBillList();
	}

	/**
	 * 打开页面
	 * 
	 * @param template
	 */
	public static void openTemplateProcessPage(TemplateModel template, IFormView view, IFormPlugin plugin) {
		// Dynamic-report templates open in bcm_dynamictemplate. Every other type, including a null
		// type, passes null and leaves the form choice to SaveTemplateUtil.
		if (template.getTemplateType() !=null && TemplateTypeEnum.DYNAMICREPORT.getType() == template.getTemplateType()) {
			SaveTemplateUtil.openTemplateProcessPage(template, "bcm_dynamictemplate", view, plugin);
		} else {
			SaveTemplateUtil.openTemplateProcessPage(template, null, view, plugin);
		}
	}

	/**
	 * The page id is the list page id plus the template id, so each template gets one tab per
	 * list, and an open tab is activated again instead of duplicated. Old templates only get a
	 * tip.
	 */
	private void openTemplateProcessPage(TemplateModel template) {
		IFormView mainPageView = getView().getMainView();
		String pageId = getView().getPageId() + template.getId();
		IFormView parentView = getView().getParentView();

		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			boolean isNewPage = !template.isOldTemplate();
			if (!isNewPage) {
				SaveTemplateUtil.showOldTemplateTips(this.getModelId(), this.getView());
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();

			formShowParameter.setFormId("bcm_multiviewtemplate");
			formShowParameter.setPageId(pageId);
			formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setCustomParam("listPageID", getView().getPageId());
			formShowParameter.setCustomParam("isNew", true);
			// The version number must be a BigDecimal; it is shown with one decimal, so 2 becomes
			// "V2.0".
			BigDecimal versionNumber = (BigDecimal)template.get(VERSION_NUMBER);
			String version = String.format("V%.1f", versionNumber.floatValue());
			formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin", new Object[0]), template.getName(), version));
			formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
			formShowParameter.setCustomParam("rank", getPageCache().get("rank"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
			formShowParameter.setCloseCallBack(closeCallBack);
			// With a parent view, the tab opens through it with parent page and form ids set, and
			// sendFormAction pushes the request to the client.
			if (parentView == null) {
				getView().showForm(formShowParameter);
			} else {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(formShowParameter);
				getView().sendFormAction(parentView);
			}
		}
	}

	/**
	 * Deletion runs only for the delete callback id with a Yes result, using the model id cached
	 * for the page.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String modelId = getPageCache().get("KEY_MODEL_ID");
		String callBackId = mbce.getCallBackId();
		if (DELETE_TEMPLATE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes == mbce.getResult()) {
			comfirmDeleteTemplate(modelId);
		}
	}

	/**
	 * 双击进入报表模板编辑页面
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Opens the focused row when any row is selected, and always cancels the list's default
		// open.
		BillList list = (BillList) evt.getSource();
		if (!list.getSelectedRows().isEmpty()) {
			DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
			handleOpenProcess(dyna);
		}
		evt.setCancel(true);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Logs a view entry for each selected row, opens the focused row through
		// handleOpenProcess, and cancels the default hyperlink action.
		super.billListHyperLinkClick(args);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		for (int i = 0; i < selectedRows.size(); i++) {
			writeOperationLog(getOperationViewe(), selectedRows.get(i).getNumber(), selectedRows.get(i).getName(),
					getOperationStstusSuccess());
		}
		handleOpenProcess(dyna);
		args.setCancel(true);
	}

	/**判断是否有公式同步进程
	 *
	 * @param pkId
	 * @return
	 */
	private boolean isSynchronizingFormula(Object pkId) {
		// Only a running sync (INEXECUTION) blocks editing, with a tip. A sync that is only queued
		// (READYTOEXECUTE) does not.
		if(QueryServiceHelper.exists("bcm_sync_formulas_report",
				new QFilter(MODEL,QCP.equals, getModelId()).and(TEMPLATE, QCP.equals, pkId)
						.and("status",QCP.equals,TemplateSyncFormulaStatusEnum.INEXECUTION.index).toArray())) {
			getView().showTipNotification( ResManager.loadKDString("当前模板正在执行公式同步，请稍后再编辑模板。",
					"TemplateListPlugin_54", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 新页面打开，需要增加权限控制
	 */

	private void handleOpenProcess(DynamicObject dyna) {
		//判断公式同步
		if((isSynchronizingFormula(dyna.get("id")))) {
			return;
		}
		// Editing stops at a running formula sync, then template permissions are applied.
		// isfintemplate false opens the non-financial edit form through the page cache; true opens
		// the template design page.
		this.dealTemplatePermission(dyna.getLong("id"));
		/**
		 * 非财务模板 isfintemplate = false
		 */
		TemplateModel template = constructTemplateModel(dyna);
		boolean isnofi = dyna.getBoolean("isfintemplate");
		if (!isnofi) {
			getPageCache().put("template_model", ObjectSerialUtil.toByteSerialized(template));
			openFormPage("bcm_templateentity", true, true);
		} else {
			openTemplateProcessPage(template, this.getView(), this);
		}
	}

	/**
	 * 构造Template模型
	 * 
	 * @param dyna
	 * @return
	 */
	private TemplateModel constructTemplateModel(DynamicObject dyna) {
		// Wraps loadDynaObj2Model so the loaded object is turned into a TemplateModel in one
		// place.
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		return template;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
	}

	/**
	 * Builds the id filter for the list. In cycle-table view it lists templates distributed to the
	 * focused cycle table. At the head node it lists the whole model, or only templates with
	 * cycletable 0 when treecheckbox is unticked. At the head node with treecheckbox ticked, the
	 * filter is also ANDed with the model.
	 */
	@Override
	protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
		if ("cycletableview".equals(getPageCache().get("currentview"))) {
			qFilter1 = getCycletableFilter();
			if (getPageCache().get(TemplateConstant.HEADNODEID).equals(getPageCache().get(FOCUS_NODE_ID))) {
				qFilter1 = new QFilter(MODEL, QCP.equals, this.getModelId());
				if (!Boolean.parseBoolean(getModel().getValue("treecheckbox").toString())) {
					qFilter1 = qFilter1.and(new QFilter("cycletable", QCP.equals, 0));
				}
			}
		}
		if (getPageCache().get(TemplateConstant.HEADNODEID).equals(getPageCache().get(FOCUS_NODE_ID))
				&& Boolean.parseBoolean(getModel().getValue("treecheckbox").toString())) {
			String modelID = getPageCache().get("KEY_MODEL_ID");
			QFilter qFilterOld = qFilter1;
			qFilter1 = new QFilter(MODEL, QCP.equals, ConvertUtil.convertStrToLong(modelID));
			// and() is called here for its effect on qFilter1, which keeps the old filter under
			// the model condition; the same holds for the template-type condition below.
			qFilter1.and(qFilterOld);
		}
		qFilter1.and("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
		// Ids, numbers and versions are read so that hide-history mode can narrow them in place
		// before the id list is built.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber", qFilter1.toArray());
		Map<Object, DynamicObject> templates = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			templates.put(dynamicObject.getLong("id"),
					dynamicObject);
		}
		// 判断是否显示历史记录 默认名称分类结构树及列表不显示历史记录，仅显示最高版本
		if (getPageCache().get(IS_HIDEHISTORY) != null) {
			Collection<DynamicObject> values = templates.values();
			kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(values);
			List<Long> ids = new ArrayList<>(16);
			values.forEach(t -> ids.add(t.getLong("id")));
			return new QFilter("id", QCP.in, ids);
		}
		return new QFilter("id", QCP.in, new ArrayList<>(templates.keySet()));
	}

	private QFilter getCycletableFilter() {
		// Reads which templates are distributed to the focused cycle table from
		// bcm_tempdiscycletable and returns an id filter; no distributions give an empty id list.
		QFilter filter = new QFilter(MODEL, QCP.equals, this.getModelId());
		filter.and("cycletable", QCP.equals, LongUtil.toLong(getPageCache().get(FOCUS_NODE_ID)));
		String selectFields = "id, model, template, cycletable";
		DynamicObjectCollection disObjs =  QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, new QFilter[] { filter });
		List<Long> tempIds = new ArrayList<>(16);
		disObjs.forEach(o->tempIds.add(o.getLong("template")));
		return new QFilter("id", QCP.in, tempIds);
	}
	
	/**
	 * 取数顺序设置
	 */
	private void setDataCollectOrder() {

		// Opens the data-collection order popup for the current model with callback id "setOrder".
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacol_setorder");
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setOrder");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);

	}

	/**
	 * 组件列表页面
	 */
	private void moduleList() {
		// Opens the section list only when a fidm_model row has this model's id. An open tab is
		// activated again. A new tab, keyed by list page id plus form id, opens only through a
		// parent view.
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		String formId = "fidm_sectionlist";
		String pageId = getView().getPageId() + formId;
		QFilter filter = new QFilter("id", "=", this.getModelId());
		Boolean exists = QueryServiceHelper.exists("fidm_model", new QFilter[]{filter});
		if (!exists){
			getView().showErrorNotification(ResManager.loadKDString("当前体系未启用披露管理功能无法查看组件列表", "TemplateListPlugin_77", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			Map<String, Object> customParams = new HashMap<>(8);
			DynamicObject modelDy = (DynamicObject) getModel().getValue(MODELBD);
			customParams.put("dmmodelid", modelDy == null ? "" : modelDy.getString("id"));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(formId);
			formShowParameter.setCustomParams(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setPageId(pageId);
			if (parentView != null){
				parentView.showForm(formShowParameter);
				getView().sendFormAction(parentView);
			}
		}
	}

	/**
	 * Permission crossing applies only in catalog view, with bcm_templatecatalog as the tree
	 * entity, and only while the model's IS_USE_PERMISSION_CROSS parameter is on.
	 */
	@Override
	protected boolean isUsePermissionCross() {
		return ConfigServiceHelper.getBoolParam(this.getModelId(),
				ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())
				&& "bcm_templatecatalog".equals(this.getTemplateCataLogEntryEntity());
	}
}
