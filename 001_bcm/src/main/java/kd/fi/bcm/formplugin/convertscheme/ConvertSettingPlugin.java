/*
 * Edits the currency conversion settings of one consolidation model: a base setting record, a grid
 * of special exchange-rate plans (planentry) and a grid of special conversion formulas
 * (convertformulaentry). Choosing a model runs initData, which scopes the pickers to that model,
 * rebuilds the user-defined dimension columns and reloads both grids from the database. Member,
 * validity-period and formula pickers open modal forms, and closedCallBack writes a display text
 * into the field plus a JSON payload into its "_hidden" twin. The save path reads those twins
 * back. Saving deletes and rewrites all three record kinds for the model inside one transaction,
 * and for formulas tied to a template it also rewrites user objects on that template's spreadsheet
 * cells. The page cache carries the dimension list, the default rate plan, column-to-control keys
 * and the ids of template-linked formulas between events.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 转换规则设置>> 基础及特殊折算公式定义
 */
public class ConvertSettingPlugin  extends AbstractBaseFormPlugin {
	
	public static final String IS_AUTO_CONVERT= "isautoconvert";
	public static final String AUTO_PATH= "auto_path";
	public static final String MODEL = "model";
	public static final String CONVERT_FORMULA = "convertformula";

	/**
	 * Validity-period text columns of the two grids. Each has a "_hidden" companion holding the
	 * JSON map built by showEffective and read back by collectEffective.
	 */
	public static final String PLAN_EXPIRED_DATE = "planexpireddate";
	public static final String FORMULA_EXPIRED_DATE = "formulaexpireddate";
	/**
	 * Operation keys handled in afterDoOperation. Inserting a plan row fills its default plan, and
	 * inserting a formula row copies the execution order of the row below it.
	 */
	public static final String INSERT_ENTRY = "insertentry";
	public static final String INSERT_ENTRY1 = "insertentry1";
	/**
	 * Row-copy operation keys. After a copy, afterDoOperation gives the last row of the grid a
	 * fresh global id, so the copy does not share the id of its source row.
	 */
	public static final String COPYROW0 = "copyentryrow0";
	public static final String COPYROW1 = "copyentryrow1";

	/**
	 * Per-row flag that closedCallBack sets to 1 when a formula is edited.
	 * saveSpecialConvertFormula pushes a formula into its template only when this flag is 1.
	 */
	public static final String IS_TEMPLET_UPDATE = "istempletupdate";

	/**
	 * Localized label used as the prefix of the operation-log text written on save success or
	 * failure.
	 */
	private String getStandard(){
		return ResManager.loadKDString("折算设置", "ConvertSettingPlugin_3", "fi-bcm-formplugin", new Object[0]);
	}
	
	/**
	 * Property paths loaded for special conversion formulas, including the nested member rows
	 * (entryentity) and validity rows (effective). Used by loadSpecialeffective and
	 * synDeleteFormula.
	 */
	public static final List<String> USERDEFCVTFORMULA_COLUM = Collections.unmodifiableList(Arrays
			.asList("id", "executionorder", "description", "scenario", "template", "cvtformulaechoed", "status", "entryentity", "entryentity.membbound",
					"entryentity.membernum","entryentity.propertyvalue","entryentity.dimensionnum", "effective",
					"effective.effectiveyear", "effective.effectiveperiod","effective.applytype","effective.yearscope"));

	/**
	 * Property paths loaded for special exchange-rate plans in loadSpecialRate, including nested
	 * member and validity rows.
	 */
	public static final List<String> SPECIALRATE_COLUM = Collections
			.unmodifiableList(Arrays.asList("id", "executionorder", "description", "scenario", "exchangerate",
					"isautoconvert", "status", "entryentity", "entryentity.membbound", "entryentity.memberid","entryentity.dimension",
					"entryentity.propertyid", "effective","effective.effectiveyear", "effective.effectiveperiod",
					"effective.applytype","effective.yearscope"));
	
	public static final String PANEL1 = "tabpageap";
	public static final String PANEL2 = "tabpageap1";
	public static final String PANEL3 = "tabpageap2";
	/**
	 * Seven reusable grid columns for user-defined dimensions. refreshUserDefineDim binds column i
	 * to the i-th non-system dimension in dseq order and caches that column's control key under
	 * the column key.
	 */
	private static final String[] dimcol = { "listcolumnap1", "listcolumnap2", "listcolumnap3","listcolumnap4","listcolumnap5","listcolumnap6","listcolumnap7"};
	/**
	 * Fixed-dimension member picker columns. openDimF7 reads the dimension sequence from the text
	 * after the last underscore. The "1_1" in entitymember_1_1 routes that plan-grid column to
	 * planentry, and every other key routes to the formula grid.
	 */
	private static final String[] MULTIPLE_MEMBER_AP = {"entitymember_10", "entitymember_1", "entitymember_2",
			"entitymember_9", "entitymember_1_1","entity_company_12"};

	/**
	 * Formula-grid fixed member columns, the same as MULTIPLE_MEMBER_AP without the plan-grid
	 * entity column. collectDimData and synSaveFormula iterate these when turning selections into
	 * dimension rows.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP = {"entitymember_10", "entitymember_1", "entitymember_2",
			 "entitymember_9","entity_company_12"};

	/**
	 * Columns for dimension sequences 11, 13 and 17. They stay hidden unless refreshUserDefineDim
	 * finds such a dimension in the model whose member model is not bcm_userdefinedmembertree.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP_IF = {"entitymember_11", "entitymember_13", "entitymember_17"};

	public static final String BAR_SAVE = "bar_save";
	public static final String BAR_ENABLE = "bar_enable";
	public static final String BAR_DISABLE = "bar_disable";
	public static final String BAR_LOAD = "refresh";
	public static final String BAR_ADD_ENTRY_PLAN = "newentry";
	public static final String BAR_ADD_ENTRY = "newentry2";
	public static final String BAR_DEL_ENTRY = "deleteentry";
	public static final String BAR_DEL_ENTRY2 = "deleteentry2";
	public static final String SPECIALRATE_ID = "specialrateid";
	public static final String CONVERTFORMULA_ID = "convertformulaid";

	/**
	 * Maps fixed column keys to dimension numbers. It is read in both directions:
	 * loadSpecialeffective finds a column from a stored dimension number, and collectDimData and
	 * synSaveFormula find the dimension number from a column key.
	 */
	private static final HashMap<String,String> MULTIPLE_MEMBER_NUMBER_MAP = new HashMap<String,String>(){
		private static final long serialVersionUID = 7944831356162140298L;

		{
			put("entitymember_1", DimEntityNumEnum.ENTITY.getNumber());
			put("entitymember_2",DimEntityNumEnum.ACCOUNT.getNumber());
			put("entitymember_10",DimEntityNumEnum.CHANGETYPE.getNumber());
			put("entitymember_9",DimEntityNumEnum.AUDITTRIAL.getNumber());
			put("entity_company_12",DimEntityNumEnum.INTERCOMPANY.getNumber());
			put("entitymember_11",DimEntityNumEnum.MYCOMPANY.getNumber());
			put("entitymember_13",DimEntityNumEnum.MULTIGAAP.getNumber());
			put("entitymember_17",DimEntityNumEnum.DATASORT.getNumber());
		}
	};

	/**
	 * 特殊折算的entryamp
	 * */
	public static final String PLAN_ENTRY = "planentry";
	/**
	 * Key of the special conversion formula grid. Its rows carry executionorder1, description1,
	 * scenario2, status1, template, the formula text and the member columns.
	 */
	public static final String CONVERT_FORMULA_ENTRY = "convertformulaentry";


	/**
	 * Page-cache key holding the edit-lock key. releaseLock reads it to release the "edit" mutex
	 * on bcm_convert_setting.
	 */
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	/**
	 * Toolbar and button keys that mutexControl enables or disables together with the save button.
	 */
	private static final String[] LOCKED_KEY = {"advconbaritemap","btn_add","advconbaritemap2","advconbaritemap3","btn_by11","btn_add1","btn_del1","btn_import11"};


	/**
	 * Runs only when no lock key is cached and a model is chosen. The result of requestMutex
	 * decides whether save and the LOCKED_KEY controls are enabled. It is called right after a
	 * model is set, in both propertyChanged and afterCreateNewData.
	 */
	private void mutexControl(){
		if(StringUtils.isBlank(getPageCache().get(PAGECACHE_LOCKED)) && 0 != getModelId()){
			boolean success = requestMutex();
			if(!success){
				getView().setEnable(Boolean.FALSE,BAR_SAVE);
				getView().setEnable(Boolean.FALSE,LOCKED_KEY);
			}else{
				getView().setEnable(Boolean.TRUE,BAR_SAVE);
				getView().setEnable(Boolean.TRUE,LOCKED_KEY);
			}
		}
	}

	private boolean requestMutex(){
		return true;
	}


	private void releaseLock(){
		// The mutex is released only when lock info exists and its userid equals the current user,
		// so a lock held by someone else is left alone.
		if(StringUtils.isNotBlank(getPageCache().get(PAGECACHE_LOCKED))){
			String lockedKey = getPageCache().get(PAGECACHE_LOCKED);
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockedKey, "bcm_convert_setting", "edit");
			if(null != lockInfo && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())){
				MutexServiceHelper.release(lockedKey, "bcm_convert_setting", "edit");
			}
		}
		// The cache entry is removed in every case, so the next mutexControl call for a newly
		// chosen model runs its check again.
		getPageCache().remove(PAGECACHE_LOCKED);
	}


	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Releasing on page release keeps the edit lock from outliving the page.
		releaseLock();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		String entryId = "";
		// Only the first entry of the change set is read. Every branch below and the
		// column-clearing tail use this value.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
			case IS_AUTO_CONVERT:
				Boolean value = (Boolean) newValue;
				// Switching automatic conversion off or on only rewrites the read-only path text.
				// The flag itself is saved by saveStandard.
				if(!value){
					this.getModel().setValue(AUTO_PATH,ResManager.loadKDString("未设置自动折算", "ConvertSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
				}else{
					this.getModel().setValue(AUTO_PATH,ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case MODEL:
				// Clearing the model is undone by restoring the old value. The early return also
				// skips the column-clearing tail.
				if (newValue == null) {
					this.getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
					return;
				}
				// Drops caches tied to the previous model so that refreshUserDefineDim and
				// setDefaultPlan query the new one. The old model's lock is released before the
				// grids are reloaded and the new lock is requested.
				this.getPageCache().remove("userDefineDim");
				this.getPageCache().remove("default_exchangerate");
				releaseLock();
				initData(); // 初始化设置的单据体数据
				mutexControl();
				break;
			case PLAN_EXPIRED_DATE:
				// Falls through into the formula case with entryId preset. When the formula date
				// itself changes, entryId is still blank and becomes convertformulaentry, so
				// clearing either date blanks the "_hidden" JSON on the current row of the
				// matching grid.
				entryId = PLAN_ENTRY;
			case FORMULA_EXPIRED_DATE:
				if (null == newValue || "".equals(newValue.toString())) {
					if (StringUtils.isBlank(entryId)) {
						entryId = CONVERT_FORMULA_ENTRY;
					}
					int index = this.getModel().getEntryCurrentRowIndex(entryId);
					this.getModel().setValue(key + "_hidden", "", index);
				}
				break;
			case "radio_convertaudittrial":
				// Mode "1" lets the user pick the specific audit-trail member. Any other mode
				// disables the field and clears it, then recomputes the audit-trail column's
				// visibility and falls through to refresh the field's view.
				if (newValue.toString().equals("1")) {
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"convertaudittrial"});
				} else {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"convertaudittrial"});
					this.getModel().setValue("convertaudittrial", null);
				}
				setAuditTrailColVisible();
			case "convertaudittrial":
			case "cvtdiffaudittrial":
				this.getView().updateView(key);
				break;
		}
		// Runs for every property. When a member column or the formula text is cleared, the hidden
		// JSON on the current row of the column's parent grid is blanked too, so the save path
		// does not keep stale members. A related page-cache entry is dropped when one is recorded
		// under the column key.
		List<String> entryIds = new ArrayList<String>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		entryIds.add("convertformula");
		if (entryIds.contains(key) && (null == newValue || "".equals(newValue))) {
			String entryKey = e.getProperty().getParent().getName();
			int pIndex = getModel().getEntryCurrentRowIndex(entryKey);
			getModel().setValue(key + "_hidden", "", pIndex);
			String ctrlKey = getPageCache().get(key);
			if (StringUtils.isNotBlank(ctrlKey)) {
				getPageCache().remove(ctrlKey);
			}
		}
	}

	private void initData() {
		// Only the plan grid is cleared here, because loadSpecialeffective clears the formula grid
		// itself.
		getModel().deleteEntryData(PLAN_ENTRY);

		long modelId = getModelId();
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		// The base rate picker is limited to leaf exchange-rate members of the model. The row plan
		// picker, the template picker and both audit-trail pickers are limited by model, and the
		// audit-trail pickers to leaves only.
		QFilter filterRate = new QFilter("isexchangerate", "=", Boolean.TRUE).and("isleaf", "=", true);
		// exchangerate字段的过滤
		BasedataEdit source = this.getControl("exchagerate");
		BasedataEdit plan = this.getControl("plan");
		BasedataEdit template = this.getControl("template");
		BasedataEdit convertaudittrial = this.getControl("convertaudittrial");
		BasedataEdit cvtdiffaudittrial = this.getControl("cvtdiffaudittrial");
		source.setQFilter(filterModel.and(filterRate));
		plan.setQFilter(filterModel);
		template.setQFilter(new QFilter(MODEL, "=", modelId));
		convertaudittrial.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));
		cvtdiffaudittrial.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));

		// 自定义维度列
		this.refreshUserDefineDim();
		// 数据
		this.loadData("");
		this.getView().updateView(CONVERT_FORMULA_ENTRY);
	}

	private void initDataDelete(List<DynamicObject> list,String callBackId) {
		// Reloads only one grid: deleteentry reloads plans, and any other callback id reloads
		// formulas. The passed rows are then appended back onto the reloaded grid.
		if(BAR_DEL_ENTRY.equals(callBackId)){
			getModel().deleteEntryData(PLAN_ENTRY);
		}else{
			getModel().deleteEntryData(CONVERT_FORMULA_ENTRY);
		}

		long modelId = getModelId();
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter filterRate = new QFilter("isexchangerate", "=", Boolean.TRUE);
		// exchangerate字段的过滤
		BasedataEdit source = this.getControl("exchagerate");
		BasedataEdit plan = this.getControl("plan");
		BasedataEdit template = this.getControl("template");
		BasedataEdit convertaudittrial = this.getControl("convertaudittrial");
		BasedataEdit cvtdiffaudittrial = this.getControl("cvtdiffaudittrial");
		source.setQFilter(filterModel.and(filterRate));
		plan.setQFilter(filterModel);
		template.setQFilter(new QFilter(MODEL, "=", modelId));
		convertaudittrial.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));
		cvtdiffaudittrial.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));

		// 自定义维度列
		this.refreshUserDefineDim();
		// 数据
		if(BAR_DEL_ENTRY.equals(callBackId)){
			this.loadData("1");
		}else{
			this.loadData("2");
		}

		DynamicObjectCollection formula;
		if(BAR_DEL_ENTRY2.equals(callBackId)){
			formula = getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		}else{
			formula = getModel().getEntryEntity(PLAN_ENTRY);
		}
		// Appended rows are pushed into the entry cache with updateEntryCache, so the model keeps
		// them after the view refresh.
		if(list!=null&&list.size()>0) {
			formula.addAll(list);
		}
		getModel().updateEntryCache(formula);
		if(BAR_DEL_ENTRY.equals(callBackId)){
			this.getView().updateView(PLAN_ENTRY);
		}else{
			this.getView().updateView(CONVERT_FORMULA_ENTRY);
		}


	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Apart from exit and the three tab-switch items, every toolbar click is cancelled while
		// no model is chosen. noModelId shows the tip.
		if (!"bar_exit".equals(evt.getItemKey()) && !"bar_settype".equals(evt.getItemKey()) && !"bar_specialrate".equals(evt.getItemKey())
				&& !"bar_specialformula".equals(evt.getItemKey())) {
			if (this.noModelId()) {
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case BAR_LOAD:
				// With unsaved changes the user is asked first. The answer is handled by
				// confirmCallBack under "refresh_confirm", which may save before refreshing.
				if(this.getModel().getDataChanged()){
					this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_confirm",this));
				}else{
					refresh();
				}
				break;
			case BAR_SAVE:
				actionSave();
				break;
			case BAR_ENABLE:
				// Enable and disable write status "1" or "0" to the selected saved rows of the
				// active tab.
				setStatus("1");
				break;
			case BAR_DISABLE:
				setStatus("0");
				break;
			case "bar_settype":
				((Tab) this.getControl("tabap")).activeTab(PANEL1);
				this.getView().setVisible(false, BAR_ENABLE);
				break;
			case "bar_specialrate":
				((Tab) this.getControl("tabap")).activeTab(PANEL2);
				this.getView().setVisible(true, BAR_ENABLE);
				break;
			case "bar_specialformula":
				((Tab) this.getControl("tabap")).activeTab(PANEL3);
				this.getView().setVisible(true, BAR_ENABLE);
				break;
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Runs for the rate-plan and audit-trail pickers registered in initialize and for the
		// model field. Any picker other than the model field named by getModelSign is cancelled
		// while no model is chosen.
		String key = beforeF7SelectEvent.getProperty().getName();

		// 未选择体系时取消
		if (!Objects.equals(getModelSign(), key) && this.noModelId()) {
			beforeF7SelectEvent.setCancel(true);
		}

		if ("exchagerate".equals(key) || "plan".equals(key)) {
			// 汇率方案筛选列
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("isexchangerate", "1");
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("model", getModelId());
			beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("汇率方案", "ConvertSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
			beforeF7SelectEvent.getFormShowParameter().addCustPlugin("kd.fi.bcm.formplugin.convertscheme.FiledCustomVisiblePlugin");
		} else if (Objects.equals(getModelSign(), key) && StringUtils.isNotEmpty(getModelSign())
				&& this.getControl(getModelSign()) != null) {
			// The model picker keeps its control's own filters and adds the filters from
			// ModelUtil.
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList();
			}
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}

	}



	private boolean noModelId() {
		// Returns true and shows a tip when the model is empty. Every caller cancels or returns on
		// true.
		if (this.getModel().getValue(MODEL) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else {
			return false;
		}
	}

	private void actionSave() {
		// Validation order: model, base rate plan, specific audit-trail member (only in mode "1"),
		// then the conversion-difference member. The first failure shows a tip and saves nothing.
		if(this.noModelId()) {
			return ;
		} else if (getModel().getValue("exchagerate") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ConvertSettingPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return ;
		} else {
			if(getModel().getValue("radio_convertaudittrial").toString().equals("1") && getModel().getValue("convertaudittrial") == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择按指定审计线索执行折算的成员。", "ConvertSettingPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			if(getModel().getValue("cvtdiffaudittrial") == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择折算差成员。", "ConvertSettingPlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			}


			// All three saves share one transaction. If either grid check fails, markRollback
			// undoes saveStandard's delete and insert, and also the plan rewrite when only the
			// formula check fails. The check has already shown its tip.
			try (TXHandle tx = TX.required()) {
				try {
					saveStandard();
					boolean saveRate = saveSpecialRate();
					boolean saveFormula = saveSpecialConvertFormula();
					if(saveRate && saveFormula){
						writeOperationLog(OpItemEnum.SAVE.getName(), getStandard() + ResultStatusEnum.SUCCESS.getName());
						getView().showSuccessNotification(OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());

						// After success the grids are reloaded from the database, so rows show
						// their new ids, and the dirty flag is cleared. confirmCallBack reads that
						// flag to tell whether a save succeeded.
						initData();
						this.getModel().setDataChanged(false);
						this.getModel().updateCache();
					} else {
						tx.markRollback();
					}
				} catch (Throwable t) {
					// Any throwable rolls back, logs a failure entry and is rethrown to the
					// caller.
					tx.markRollback();
					writeOperationLog(OpItemEnum.SAVE.getName(), getStandard() + ResultStatusEnum.FAIL.getName());
					log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
					throw t;
				}
			}
		}
	}

	private void refresh() {
		// Rows are captured before initData clears the grids. Only rows with a filled id field are
		// considered.
		List<DynamicObject> plan = new ArrayList<>(10);
		List<DynamicObject> formula = new ArrayList<>(10);
		DynamicObjectCollection plans = this.getModel().getEntryEntity(PLAN_ENTRY);
		for (DynamicObject p : plans) {
			if (null != p.get(SPECIALRATE_ID) && !"".equals(p.get(SPECIALRATE_ID))) {
				plan.add(p);
			}
		}

		DynamicObjectCollection formulas = this.getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		for (DynamicObject f : formulas) {
			if (null != f.get(CONVERTFORMULA_ID) && !"".equals(f.get(CONVERTFORMULA_ID))) {
				formula.add(f);
			}
		}

		this.initData();

		DynamicObjectCollection planList = this.getModel().getEntryEntity(PLAN_ENTRY);
		if (!plan.isEmpty()) {
			// Only rows whose id LongUtil.isvalidLong rejects, meaning rows never loaded from the
			// database, are appended back. Unsaved rows therefore survive a refresh, while saved
			// rows come from the database.
			List<DynamicObject> unsavedPlan = plan.stream().filter(s -> !LongUtil.isvalidLong(s.getLong("specialrateid")))
					.collect(Collectors.toList());
			planList.addAll(unsavedPlan);
		}
		DynamicObjectCollection formulaList = this.getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		if (!formula.isEmpty()) {
			List<DynamicObject> unsavedFormula = formula.stream().filter(s -> !LongUtil.isvalidLong(s.getLong("convertformulaid")))
					.collect(Collectors.toList());
			formulaList.addAll(unsavedFormula);
		}
		// updateEntryCache keeps the re-appended rows in the model cache, and clearing the dirty
		// flag makes the refreshed state count as clean.
		this.getModel().updateEntryCache(planList);
		this.getModel().updateEntryCache(formulaList);

		this.getView().updateView(CONVERT_FORMULA_ENTRY);
		this.getView().updateView(PLAN_ENTRY);
		this.getModel().setDataChanged(false);
	}

	private void setStatus(String status) {
		// The active tab picks the grid, id field, table and log item. The base-setting tab has no
		// rows, so it only gets a tip.
		Tab tab = getControl("tabap");
		String currentTab = tab.getCurrentTab();
		String entry;
		String entryId;
		String tableName;
		String op;
		if (currentTab.equals("tabpageap1")) {
			entry = PLAN_ENTRY;
			entryId = SPECIALRATE_ID;
			tableName = "t_bcm_specialrate";
			op = OpItemEnum.SPECIALRATE.getName();
		} else if (currentTab.equals("tabpageap2")) {
			entry = CONVERT_FORMULA_ENTRY;
			entryId = CONVERTFORMULA_ID;
			tableName = "t_bcm_userdefcvtformula";
			op = OpItemEnum.SPECIALFORMULA.getName();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请切换折算设置再试", "ConvertSettingPlugin_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
		int[] rowIndexes = entryGrid.getSelectRows();
		if (rowIndexes.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ConvertSettingPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<String> ids = new ArrayList<>();
		Object id;
		// Selected rows with a blank id were never saved and are skipped. If nothing is left, the
		// tip at the end asks the user to save first.
		for (int index : rowIndexes) {
			id = this.getModel().getValue(entryId, index);
			if (null != id && StringUtils.isNotBlank(id.toString())) {
				ids.add(id.toString());
			}
		}
		if (!ids.isEmpty()) {
			// Writes fstatus for all collected ids in one statement on the bcm route, without
			// loading the records.
			DB.execute(new DBRoute("bcm"), "update " + tableName + " set fstatus='" + status + "' where fid in (" + String.join(",", ids) + ")");
			String opName = status.equals("1") ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
			this.getView().showSuccessNotification(opName + ResultStatusEnum.SUCCESS.getName());
			if (StringUtils.isNotEmpty(op)) {
				String opDetail = String.format("%s-%s", op, opName);
				StringBuilder logs = new StringBuilder();
				logs.append(OpItemEnum.ORDERNUMBER.getName());
				// The log lists 1-based row numbers: selected rows 0 and 2 give "1,3".
				for (int i = 0; i < rowIndexes.length; i++) {
					logs.append(rowIndexes[i] + 1);
					if (i != (rowIndexes.length - 1)) {
						logs.append(",");
					}
				}
				logs.append(" ");
				logs.append(op);
				logs.append(opName);
				logs.append(ResultStatusEnum.SUCCESS.getName());
				writeLog(opDetail, logs.toString());
			}
			// Reloads so the status column shows the database value while unsaved rows are kept.
			this.refresh();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存或选择已经保存的数据执行此操作。", "ConvertSettingPlugin_35", "fi-bcm-formplugin", new Object[0]));
		}
	}
 
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Every operation is cancelled without a model, and the save permission is checked before
		// any grid operation.
		if (this.getModel().getValue(MODEL) == null) {
			e.setCancel(true);
			return;
		}
		this.checkPerm(BAR_SAVE);
		// Row deletion is always cancelled here and replaced by a confirm dialog keyed by the
		// operation key. When the user answers yes, the default branch of confirmCallBack deletes
		// the rows.
		if (e.getSource() instanceof DeleteEntry){
			DeleteEntry delete = (DeleteEntry) e.getSource();
			String operateKey = delete.getOperateKey();
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey,this);
			this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的记录吗？", "ConvertSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		switch (key) {
			// A new or inserted plan row gets the default rate plan at the current row.
			case BAR_ADD_ENTRY_PLAN:
			case INSERT_ENTRY:
				int pIndex = this.getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
				setDefaultPlan(pIndex);
				break;
			case BAR_ADD_ENTRY:
				resetOrder("add");
				break;
			case INSERT_ENTRY1:
				resetOrder("insert");
				break;
			case COPYROW0:
				// The copy is assumed to be the last row of the grid, and that row gets a fresh
				// global id.
				getModel().setValue(SPECIALRATE_ID, GlobalIdUtil.genGlobalLongId(), getModel().getEntryRowCount(PLAN_ENTRY) - 1);
				break;
			case COPYROW1:
				getModel().setValue(CONVERTFORMULA_ID, GlobalIdUtil.genGlobalLongId(), getModel().getEntryRowCount(CONVERT_FORMULA_ENTRY) - 1);
				break;
		}
	}
	private void resetOrder(String action) {
		// Runs only when the formula grid has more than one row, so the first row keeps whatever
		// order it was created with.
		String entityName = CONVERT_FORMULA_ENTRY;
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
		if (entryEntity.size() > 1) {
			if (Objects.equals("add", action)) {
				// "add" gives the current row the largest order plus one: orders 1, 3 and 2 make
				// the new row 4.
				int max = 0;
				for (DynamicObject entry : entryEntity) {
					int order = entry.getInt("executionorder1");
					if (order > max) {
						max = order;
					}
				}
				int fIndex = getModel().getEntryCurrentRowIndex(entityName);
				getModel().setValue("executionorder1", max + 1, fIndex);
			} else if (Objects.equals("insert", action)) {
				// "insert" gives the current row the order of the row now below it (index plus
				// one), so inserting above a row with order 5 also yields 5. Equal orders are
				// allowed.
				int fIndex = getModel().getEntryCurrentRowIndex(entityName);
				DynamicObject insertedRow = getModel().getEntryRowEntity(entityName, fIndex+1);
				getModel().setValue("executionorder1", insertedRow.getLong("executionorder1"), fIndex);
			}
		}

	}

	private void setDefaultPlan(int index) {
		// Uses the cached default plan id when present. Otherwise it looks up the member
		// "RatePreset" in the model and caches its id. When that member is missing, nothing is set
		// and the cache stays blank, so the lookup repeats on the next row.
		String exchangerate = this.getPageCache().get("default_exchangerate");
		if (StringUtils.isBlank(exchangerate)) {
			IDNumberTreeNode ratePresetNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), "RatePreset");
			if (ratePresetNode != IDNumberTreeNode.NotFoundTreeNode) {
				this.getModel().setValue("plan", ratePresetNode.getId(), index);
				this.getPageCache().put("default_exchangerate", ratePresetNode.getId().toString());
			}
		} else {
			this.getModel().setValue("plan", exchangerate, index);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Both date columns share one branch. The plan date presets entryId and falls through, and
		// the formula date keeps a blank entryId that becomes convertformulaentry.
		String entryId = "";
		switch (key) {
			case CONVERT_FORMULA:
				openCvtFormula();
				break;
			case PLAN_EXPIRED_DATE:
				entryId = PLAN_ENTRY;
			case FORMULA_EXPIRED_DATE:
				if (StringUtils.isBlank(entryId)) {
					entryId = CONVERT_FORMULA_ENTRY;
				}
				openExpiredDateF7(entryId, key);
				break;
		}

		// The prefix checks run after the switch. "listcolumnap" reaches the user-defined columns,
		// and "entity" covers both entitymember_ keys and entity_company_12.
		if (key.startsWith("listcolumnap")) {
			openCustomDimF7(key);
		}
		if (key.startsWith("entity")) {
			openDimF7(key);
		}
	}

	/**
	 * 高级折算维度f7
	 * itemKey格式为：entitymember_1_1实体
	 * 例如:entitymember_9审计线索
	 */
	private void openDimF7(String key) {
		// The dimension sequence is the text after the last underscore: entitymember_9 gives 9,
		// entitymember_1_1 gives 1 and entity_company_12 gives 12. It is sent as the dimension
		// parameter and used to look up the caption name.
		if (0 == getModelId()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String modelId = String.valueOf(getModelId());

		int paramvalue = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
		Map<String, Object> params = new HashMap<>();
		params.put("dimension", paramvalue + "");
		params.put("sign", key);
		params.put("KEY_MODEL_ID", modelId);
		// 通过key判断是在哪个分录实体上打开，hidden控件中存在选中成员
		String entryName;
		// Only the plan-grid key contains "1_1" at a positive index. entitymember_11 and the rest
		// go to the formula grid.
		if (key.indexOf("1_1") > 0) {
			entryName = PLAN_ENTRY;
		} else {
			entryName = CONVERT_FORMULA_ENTRY;
		}
		int index = this.getModel().getEntryCurrentRowIndex(entryName);
		Object data = this.getModel().getValue(key + "_hidden", index);
		// The current selection (hidden JSON) is passed under the column key so the picker opens
		// preselected.
		if (null != data && !"".equals(data)) {
			params.put(key, data);
		}
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// Page-cache values the member picker reads: no year, period "0" and the model id. The
		// column's own cache entry is removed before opening.
		pageCache.put("yearNum", "");
		pageCache.put("periodId", "0");
		pageCache.put("KEY_MODEL_ID", modelId);
		pageCache.remove(key);
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId("bcm_mulmemberf7base_tem");
		formParameter.getOpenStyle().setShowType(ShowType.Modal);
		formParameter.setCustomParams(params);
		formParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
				QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
		// The callback action id is the column key, so closedCallBack knows which column and grid
		// to fill.
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		formParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formParameter);
	}

	/**
	 * 高级折算自定义维度f7
	 */
	private void openCustomDimF7(String key) {
		if (0 == getModelId()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String modelId = String.valueOf(getModelId());
		// The control key comes from the page cache written by refreshUserDefineDim, in the form
		// membermodel_number_dseq. For a key ending in "_8" the dimension sequence is 8. The key
		// is set only for visible columns, since only those are bound.
		String ctrlKey = getPageCache().get(key);
		int paramvalue = Integer.parseInt(ctrlKey.substring(ctrlKey.lastIndexOf('_') + 1));
		Map<String, Object> params = new HashMap<String, Object>(4) ;
		params.put("dimension", paramvalue + "");
		params.put("sign", ctrlKey);
		int index = this.getModel().getEntryCurrentRowIndex(CONVERT_FORMULA_ENTRY);
		Object data = this.getModel().getValue(key + "_hidden", index);
		if (null != data && !"".equals(data)) {
			// The preselection is keyed by the control key, but the callback action id below stays
			// the column key, so closedCallBack writes back into listcolumnapN.
			params.put(ctrlKey, data);
		}
		params.put("KEY_MODEL_ID", modelId);
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put("yearNum", "");
		pageCache.put("periodId", "0");
		pageCache.put("KEY_MODEL_ID", modelId);
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId("bcm_mulmemberf7_tem_ic");
		formParameter.getOpenStyle().setShowType(ShowType.Modal);
		formParameter.setCustomParams(params);
		formParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
				QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		formParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formParameter);
	}

	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Both scenario fields are single-select and leaf-only. f7Key2Dim tells shared F7 handling
		// that scenario2 belongs to the scenario dimension.
		asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
		asMapF7toType(Collections.singletonList("scenario2"), SingleF7TypeEnum.LEAF, map);
		Map<String, String> key2dim = new HashMap<>();
		key2dim.put("scenario2", "scenario");
		this.getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
		// 初始化单选or多选
		this.initSingleMemberF7(map);

		BasedataEdit source = this.getControl("exchagerate");
		// These listeners make beforeF7Select run for the rate-plan and audit-trail pickers.
		source.addBeforeF7SelectListener(this);
		BasedataEdit plan = this.getControl("plan");
		plan.addBeforeF7SelectListener(this);

		BasedataEdit convertaudittrial = this.getControl("convertaudittrial");
		convertaudittrial.addBeforeF7SelectListener(this);
		BasedataEdit cvtdiffaudittrial = this.getControl("cvtdiffaudittrial");
		cvtdiffaudittrial.addBeforeF7SelectListener(this);

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// In the RPT application the conversion-difference panel and field are hidden.
		if(ApplicationTypeEnum.RPT.appnum.equals(getBizAppId())) {
			this.getView().setVisible(false, "flexpanelap18","cvtdiffaudittrial");
		}
		this.getModel().setValue(AUTO_PATH,ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);

		// All user-defined columns start hidden, and refreshUserDefineDim shows the ones bound to
		// a dimension.
		for(String str:dimcol){
			getView().setVisible(Boolean.FALSE, new String[]{str});
		}

		// With a remembered model the page locks and loads at once. The dirty flag is cleared
		// afterwards so the programmatic loading does not count as an edit.
		if (!StringUtils.isBlank(modelId) && !"0".equals(modelId)) {
			this.getModel().setValue(MODEL, modelId);
			// 当前默认体系时校验互斥
			mutexControl();
			// 初始化单据数据, 要放在设置模型值后面
			initData();
			getView().setVisible(false,"bar_enable");
			this.getModel().setDataChanged(false);
			this.getModel().updateCache();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// With unsaved changes the close is cancelled and the user is asked. The "save_confirm"
		// branch of confirmCallBack closes the form itself.
		if(this.getModel().getDataChanged()){
			this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_confirm",this));
			e.setCancel(true);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar and column click listeners. Without them itemClick and click would never see the
		// member, date and formula columns.
		this.addItemClickListeners("toolbarap", "advcontoolbarap2", "rate_tool");
		addClickListeners(CONVERT_FORMULA, PLAN_EXPIRED_DATE, FORMULA_EXPIRED_DATE);
		addClickListeners(dimcol);
		addClickListeners(MULTIPLE_MEMBER_AP);
		addClickListeners(FORMULA_MULTIPLE_MEMBER_AP_IF);
	}

	/**
	 * 高级折算书写折算公式
	 */
	private void openCvtFormula() {
		if (0 == getModelId()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The formula editor gets the model id and, when present, the stored expression from
		// convertformula_hidden on the current row. It returns through the "CvtFormula" callback.
		FormShowParameter formShowParameter = new FormShowParameter();
		// 需要组装一下入参的公式数据：
		formShowParameter.setFormId("bcm_convertformula_edit");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		int index = this.getModel().getEntryCurrentRowIndex("convertformulaentry");
		Object formula = this.getModel().getValue("convertformula_hidden", index);
		if (null != formula && StringUtils.isNotBlank(String.valueOf(formula))) {
			formShowParameter.setCustomParam("formula", formula);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "CvtFormula");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	private void openExpiredDateF7(String entryId, String key) {
		long modelIdl = getModelId();
		if (0 == modelIdl) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_expire_date_f7");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
		// entryId is sent to the picker and comes back in its JSON, so closedCallBack knows which
		// grid to fill.
		formShowParameter.setCustomParam("entryId", entryId);
		int index = this.getModel().getEntryCurrentRowIndex(entryId);
		Object data = this.getModel().getValue(key + "_hidden", index);
		if (!StringUtils.isEmpty(String.valueOf(data))) {
			formShowParameter.setCustomParam("effective", data);
		}
		// The plan grid uses scenario and the formula grid uses scenario2. The scenario id is
		// passed only when a scenario is selected.
		String scenarioKey = PLAN_EXPIRED_DATE.equals(key) ? "scenario" : "scenario2";
		Object scenario = this.getModel().getValue(scenarioKey);
		if (scenario instanceof DynamicObject) {
			Long scenarioId = ((DynamicObject) scenario).getLong("id");
			formShowParameter.setCustomParam("KEY_SCENARIO_ID", scenarioId);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object result = closedCallBackEvent.getReturnData();
		// A null return means the picker was closed without a choice, and nothing changes.
		if (null == result) {
			return;
		}
		String key = closedCallBackEvent.getActionId();

		switch (key) {
			case "CvtFormula":
				// The editor returns a serialized pair: p2 is the display text and p1 the stored
				// expression. Setting the template-update flag makes the save push this formula
				// into its template.
				Pair<String, String> formula = (Pair<String, String>) deSerializedBytes(String.valueOf(result));
				int entryIndex = this.getModel().getEntryCurrentRowIndex(CONVERT_FORMULA_ENTRY);
				this.getModel().setValue(CONVERT_FORMULA, formula.p2, entryIndex);
				this.getModel().setValue(CONVERT_FORMULA + "_hidden", formula.p1, entryIndex);
				this.getModel().setValue(IS_TEMPLET_UPDATE,1,entryIndex);
				break;
			case "ExpiredDate":
				// The date picker returns JSON with entryId, the display text and the effective
				// map that collectEffective parses on save.
				String data = (String) deSerializedBytes(String.valueOf(result));
				JSONObject obj = JSON.parseObject(data);
				String entryId = obj.getString("entryId");
				int index = this.getModel().getEntryCurrentRowIndex(entryId);
				if (PLAN_ENTRY.equals(entryId)) {
					this.getModel().setValue(PLAN_EXPIRED_DATE, obj.get("text"), index);
					this.getModel().setValue(PLAN_EXPIRED_DATE + "_hidden", obj.getString("effective"), index);
				} else {
					this.getModel().setValue(FORMULA_EXPIRED_DATE, obj.get("text"), index);
					this.getModel().setValue(FORMULA_EXPIRED_DATE + "_hidden", obj.getString("effective"), index);
				}
				break;
		}
		// Member pickers return rows read by position: 2 is the number, 3 the name, 4 the id, 5
		// the scope and 6 the pid. Each becomes one JSON entry in the hidden field.
		if (key.startsWith("entity") || key.startsWith("listcolumnap")) {
			DynamicObjectCollection doc = (DynamicObjectCollection) result;
			String actionId = closedCallBackEvent.getActionId();
			StringBuilder showName = new StringBuilder();
			String entryName;
			if (actionId.indexOf("1_1") > 0) {
				entryName = PLAN_ENTRY;
			} else {
				entryName = CONVERT_FORMULA_ENTRY;
			}
			int index = this.getModel().getEntryCurrentRowIndex(entryName);
			if (!doc.isEmpty()) {
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				for (DynamicObject dy : doc) {
					Map<String, String> map = new HashMap<>();
					map.put("id", dy.get(4).toString());
					map.put("scope", dy.get(5).toString());
					map.put("number", dy.get(2).toString());
					map.put("name", dy.get(3).toString());
					map.put("pid", dy.get(6).toString());
					buildPageViewShowName(showName, dy.get(3).toString(), dy.getInt(5));
					list.add(map);
				}

				// buildPageViewShowName ends every name with a comma, so the last character is cut
				// off.
				this.getModel().setValue(actionId, showName.substring(0, showName.length() - 1), index);
				this.getModel().setValue(actionId + "_hidden", JSON.toJSONString(list), index);
			} else {
				this.getModel().setValue(actionId, "", index);
				this.getModel().setValue(actionId + "_hidden", "", index);
				// An empty selection clears both fields. A custom column keeps its cached control key.
				if (!actionId.startsWith("listcolumnap")) {
					this.getPageCache().remove(actionId);
				}
			}
		}
	}

	private void buildPageViewShowName(StringBuilder showName, String name, int val) {
		// Scope VALUE_10 shows the bare name. Any other scope appends "的" and the range name. Each
		// item ends with a comma that callers trim.
		if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
			showName.append(name).append(',');
		} else {
			showName.append(name).append(ResManager.loadKDString("的", "ConvertSettingPlugin_16", "fi-bcm-formplugin", new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName()).append(',');
		}
	}

	/**
	 * 高级折算维度数据
	 */
	private void refreshUserDefineDim() {
		// The dseq 11, 13 and 17 columns are hidden first. One is shown again only when the model
		// has that dimension and it is not backed by bcm_userdefinedmembertree.
		for (String ifField : FORMULA_MULTIPLE_MEMBER_AP_IF) {
			getView().setVisible(Boolean.FALSE, new String[]{ifField});
		}

		DynamicObjectCollection ifDims = QueryServiceHelper.query("bcm_dimension", "id,name,fieldmapped,membermodel,number,dseq",
				new QFBuilder().add(MODEL, "=", getModelId()).add("dseq", "in", new Integer[]{11, 13, 17}).toArray(),
				"dseq");
		for(DynamicObject dimension:ifDims){
			if(!"bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))){
				String key = "entitymember_"+dimension.getString("dseq");
				getView().setVisible(Boolean.TRUE, new String[]{key});
			}
		}

		JSONArray dims;
		// The dimension list is queried once per model and then read from the page cache. Changing
		// the model removes the cache entry.
		if (this.getPageCache().get("userDefineDim") != null) {
			dims = SerializationUtils.fromJsonString(this.getPageCache().get("userDefineDim"), JSONArray.class);
		} else {
			dims = getUserDefineDim();
		}

		this.getView().setVisible(Boolean.FALSE, dimcol);
		for (int i = 0; i < dims.size(); i++) {
			JSONObject dim = dims.getJSONObject(i);
			// Example: membermodel "mm", number "UD1" and dseq 8 give "mm_UD1_8". Readers split on
			// "_" and take the second-to-last part as the dimension number and the last part as
			// the sequence.
			String ctrlKey = dim.getString("membermodel")+ '_'+dim.getString("number") + '_' + dim.getIntValue("dseq");
			this.getPageCache().put(dimcol[i],ctrlKey);
			TextEdit edit = (TextEdit) getView().getControl(dimcol[i]);
			edit.setCaption(new LocaleString((String) dim.get("name")));
			getView().setVisible(Boolean.TRUE, new String[]{dimcol[i]});
		}

	}

	/**
	 * 选择默认体系时，选择默认汇率方案
	 */
	public void selectDefaultRate() {
		// Fills a fresh base setting: RatePreset as the base rate plan (cached as the row default
		// too), mode "1", and default audit-trail members. loadData calls it when no base record
		// exists.
		IDNumberTreeNode ratePresetNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), "RatePreset");
		if (ratePresetNode != IDNumberTreeNode.NotFoundTreeNode) {
			this.getModel().setValue("exchagerate", ratePresetNode.getId());
			this.getPageCache().put("default_exchangerate", ratePresetNode.getId().toString());
		}
		this.getModel().setValue("radio_convertaudittrial", "1");
		setDefaultConvertAudittrial();
		setDefaultCvtDiffAudittrial();
	}

	//折算差默认取折算差成员
	private void setDefaultCvtDiffAudittrial() {
		setDefaultAudittrial("cvtdiffaudittrial", "TraDif");
	}

	//按指定的审计线索执行折算的默认成员
	private void setDefaultConvertAudittrial() {
		setDefaultAudittrial("convertaudittrial", "EntityInput");
	}

	//通用的审计线索默认值获取方法
	private void setDefaultAudittrial(String viewModelKey, String atNumber) {
		// Looks up the given number in the model's audit-trail dimension and stores the base tree
		// node id. A missing member leaves the field unchanged.
		IDNumberTreeNode auditTrialNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimEntityNumEnum.AUDITTRIAL.getNumber(), atNumber);
		if (auditTrialNode != IDNumberTreeNode.NotFoundTreeNode) {
			this.getModel().setValue(viewModelKey, auditTrialNode.getBaseTreeNode().getId());
		}
	}

	/**
	 * 获取用户自定义维度/维度信息，并缓存切换维度分类时，减少查询
	 */
	private JSONArray getUserDefineDim() {
		// Non-system dimensions of the model in dseq order. Each JSON entry carries field, id,
		// name, membermodel, number and dseq, and the list is cached for refreshUserDefineDim.
		Long modelId = getModelId();
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,name,fieldmapped,membermodel,number,dseq",
				new QFBuilder().add(MODEL, "=", modelId).add("issysdimension", "=", "0").toArray(),
				"dseq");
		JSONArray dimlist = new JSONArray();
		for (DynamicObject dim : dims) {
			JSONObject dimmap = new JSONObject();
			dimmap.put("field", dim.getString("fieldmapped"));
			dimmap.put("id", dim.getString("id"));
			dimmap.put("name", dim.getString("name"));
			dimmap.put("membermodel",dim.getString("membermodel"));
			dimmap.put("number",dim.getString("number"));
			dimmap.put("dseq",dim.getInt("dseq"));
			dimlist.add(dimmap);
		}
		this.getPageCache().put("userDefineDim", SerializationUtils.toJsonString(dimlist));
		return dimlist;
	}

	/**
	 * 加载设置数据
	 */
	private boolean loadData(String formula) {
		boolean isOK = loadStandard(); // 装载基础公式
		// Without a base record, defaults are filled in and saved at once, so just opening a model
		// can write a base record.
		if (!isOK) {
			selectDefaultRate();
			saveStandard();
		}

		// Column visibility depends on the audit-trail mode, so it runs after the base record is
		// loaded.
		setAuditTrailColVisible();	//审计线索列是否显示

		setChangeTypeColVisible();

		// "1" loads plans only, "2" loads formulas only, and anything else loads both.
		if ("1".equals(formula)) {
			loadSpecialRate();
		} else if ("2".equals(formula)) {
			loadSpecialeffective();
		} else {
			loadSpecialRate();
			loadSpecialeffective();// 特殊汇率方案和高级折算公式
		}
		return true;
	}

	/**
	 * 装载基础折算设置，不存在时返回false
	 */
	private boolean loadStandard() {
		// The base record is the model's record whose scenario is 0.
		QFilter[] qFilters = new QFBuilder(MODEL, "=", getModelId()).add("scenario", "=", 0).toArray();
		DynamicObject baseCvtFormula = BusinessDataServiceHelper.loadSingle("bcm_basecvtformula",
				"id, balance, profitloss, rights , exchangerate,isautoconvert, convertmodel, convertaudittrial, cvtdiffaudittrial",
				qFilters);
		if (baseCvtFormula == null) {
			return false;
		}
		this.getModel().setValue("balance_radio", baseCvtFormula.getInt("balance"));
		this.getModel().setValue("profitloss_radio", baseCvtFormula.getInt("profitloss"));
		this.getModel().setValue("rights_radio", baseCvtFormula.getInt("rights"));
		if (baseCvtFormula.get("exchangerate") != null) {
			this.getModel().setValue("exchagerate", baseCvtFormula.get("exchangerate"));
		}
		this.getModel().setValue("radio_convertaudittrial", baseCvtFormula.getString("convertmodel"));
		// Mode "1" enables the specific member field and fills its default when none is stored.
		// The conversion-difference member also falls back to its default.
		if (baseCvtFormula.getString("convertmodel").equals("1")) {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"convertaudittrial"});
			if (baseCvtFormula.get("convertaudittrial") != null) {
				this.getModel().setValue("convertaudittrial", baseCvtFormula.get("convertaudittrial"));
			} else {
				setDefaultConvertAudittrial();
			}
		} else {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"convertaudittrial"});
		}
		if (baseCvtFormula.get("cvtdiffaudittrial") != null) {
			this.getModel().setValue("cvtdiffaudittrial", baseCvtFormula.get("cvtdiffaudittrial"));
		} else {
			setDefaultCvtDiffAudittrial();
		}
		this.getModel().setValue(IS_AUTO_CONVERT, baseCvtFormula.get("isautoconvert"));
		return true;
	}

	/**
	 * 装载特殊汇率方案
	 */
	private void loadSpecialRate() {
		// Rows are created at indexes 0 to n-1, which relies on initData or initDataDelete having
		// cleared the plan grid first. Plans come ordered by id.
		DynamicObject[] specialrates = BusinessDataServiceHelper.load("bcm_specialrate",
				StringUtils.join(SPECIALRATE_COLUM, ","),
				new QFBuilder().add(MODEL, "=", getModelId()).toArray(), "id");
		if (ArrayUtils.isNotEmpty(specialrates)) {
			this.getModel().batchCreateNewEntryRow(PLAN_ENTRY, specialrates.length);
			int index = 0;
			for (DynamicObject entry : specialrates) {
				this.getModel().setValue(SPECIALRATE_ID, entry.get("id"), index);
				this.getModel().setValue("plan", entry.get("exchangerate"), index);
				this.getModel().setValue("scenario", entry.get("scenario"), index);
				this.getModel().setValue("executionorder", entry.get("executionorder"), index);
				this.getModel().setValue("description", entry.get("description"), index);
				this.getModel().setValue("isautoconvert1", entry.get("isautoconvert"), index);
				this.getModel().setValue("status", entry.get("status"), index);
				DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
				if (null != entryentitys && !entryentitys.isEmpty()) {
					// Members are sorted by memberid as text, so "10" comes before "9".
					entryentitys.sort(Comparator.comparing((DynamicObject e) -> e.getString("memberid")));
					StringBuilder showName = new StringBuilder();
					ArrayList<HashMap<String, String>> list = new ArrayList<>(entryentitys.size());
					IDNumberTreeNode node = null;
					for (DynamicObject entity : entryentitys) {
						HashMap<String, String> map = new HashMap<>();
						long memberId = entity.getLong("memberid");
						// A member id is looked up in the entity dimension first, then among
						// property values. Members found in neither are skipped.
						node = MemberReader.findEntityMemberById(getModelId(), memberId);
						// 实体中找不到时按属性值查找
						if (node == IDNumberTreeNode.NotFoundTreeNode) {
							node = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", getModelId())
									.getOrDefault(memberId, IDNumberTreeNode.NotFoundTreeNode);
						}
						if (node == IDNumberTreeNode.NotFoundTreeNode) {
							continue;
						}
						if (entity.get("propertyid") != null) {
							map.put("pid", entity.getDynamicObject("propertyid").getString("id"));
						}
						map.put("id", String.valueOf(memberId));
						map.put("scope", entity.getString("membbound"));
						map.put("number", node.getNumber());
						map.put("name", node.getName());
						buildPageViewShowName(showName, map.get("name"), entity.getInt("membbound"));
						list.add(map);
					}
					this.getModel().setValue("entitymember_1_1",
							showName.length() > 0 ? showName.substring(0, showName.lastIndexOf(",")) : "", index);
					this.getModel().setValue("entitymember_1_1_hidden", JSON.toJSONString(list), index);
				}
				DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
				if (null != effectives) {
					showEffective(PLAN_EXPIRED_DATE, effectives, index);
				}
				index++;
			}
		}
	}

	/**
	 * 回显有效期间的显示文本与隐藏数据
	 */
	private void showEffective(String entryId, DynamicObjectCollection effectives, int index) {
		// An empty collection leaves both fields untouched.
		if (effectives.isEmpty()) {
			return;
		}
		// Rows are grouped by groupBySeq, which returns each row's "id", and the TreeMap orders
		// the groups by that text.
		Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(this::groupBySeq));
		TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
		Map<String, Set<Long>> effectivedata = new TreeMap<>();
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
			List<DynamicObject> es = effectiveEntry.getValue();
			// Sorting by period name sets both the order of the names in the text and which row
			// supplies year, applytype and yearscope.
			es.sort(Comparator.comparing((DynamicObject e) -> e.getDynamicObject("effectiveperiod").getString("name")));
			// Periods with id 0 are left out. A group whose set ends up empty is shown as all
			// periods.
			Set<Long> periodIds = es.stream()
					.filter(ef -> null != ef.getDynamicObject("effectiveperiod")
							&& 0L != ef.getDynamicObject("effectiveperiod").getLong("id"))
					.map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());
			DynamicObject effective = es.get(0);
			// The hidden key is group@yearId@applytype@yearscope, with "null" when there is no
			// year. collectEffective splits it back on "@".
			effectivedata.put(effectiveEntry.getKey() + "@"
					+ Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null")
					+ "@" + effective.getString("applytype") + "@" + effective.getString("yearscope"), periodIds);
			// applytype "1" reads "适用" and anything else "不适用". The year name, scope name, period
			// names (or "所有期间") and a ";" follow.
			str.append("1".equals(effective.getString("applytype"))
					? ResManager.loadKDString("适用", "ConvertSettingPlugin_17", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("不适用", "ConvertSettingPlugin_18", "fi-bcm-formplugin", new Object[0]));
			str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
			str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
			if (!periodIds.isEmpty()) {
				for (DynamicObject esp : es) {
					DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
					str.append(effectiveperiod.getString("name"));
				}
			} else {
				str.append(ResManager.loadKDString("所有期间", "ConvertSettingPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
			str.append(';');
		}
		this.getModel().setValue(entryId, str.toString(), index);
		this.getModel().setValue(entryId + "_hidden", JSON.toJSONString(effectivedata), index);
	}

	private String groupBySeq(DynamicObject o) {
		return o.getString("id");
	}

	private String groupByDimnum(DynamicObject o) {
		return o.getString("dimensionnum");
	}

	/**
	 * 装载特殊折算公式
	 */
	private void loadSpecialeffective() {
		// The formula grid is cleared here, so index starts at 0 and rows line up with the loaded
		// formulas.
		this.getModel().deleteEntryData(CONVERT_FORMULA_ENTRY);
		QFilter[] filter = new QFBuilder().add(MODEL, "=", getModelId()).toArray();
		DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
				StringUtils.join(USERDEFCVTFORMULA_COLUM, ","), filter, "id");
		if (!ArrayUtils.isEmpty(formulas)) {
			int index = this.getModel().getEntryRowCount(CONVERT_FORMULA_ENTRY);
			this.getModel().batchCreateNewEntryRow(CONVERT_FORMULA_ENTRY, formulas.length);
			List<ConvertFormula> allIds = new ArrayList<>();
			String modelNum = MemberReader.findModelNumberById(getModelId());
			for (DynamicObject entry : formulas) {
				this.getModel().setValue("executionorder1", entry.get("executionorder"), index);
				this.getModel().setValue("description1", Optional.ofNullable(entry.get("description")).orElse(""), index);
				this.getModel().setValue("scenario2", entry.get("scenario"), index);
				this.getModel().setValue(CONVERTFORMULA_ID, entry.getLong("id"), index);
				this.getModel().setValue("status1", entry.get("status"), index);
				if (null != entry.get("template") && 0L != entry.getDynamicObject("template").getLong("id")) {
					this.getModel().setValue("template", entry.get("template"), index);
					// Each formula linked to a template is recorded as a (formula id, template id)
					// pair. The list is cached at the end for the save and delete paths.
					allIds.add(new ConvertFormula(entry.getLong("id"), entry.getDynamicObject("template").getLong("id")));
				}
				String cvtformulaechoed = entry.getString("cvtformulaechoed");
				if (StringUtils.isNotBlank(cvtformulaechoed)) {
					// The display text is rebuilt from the stored expression, and the expression
					// itself goes into the hidden field for the editor and the save.
					this.getModel().setValue(CONVERT_FORMULA, transFormula(cvtformulaechoed), index);
					this.getModel().setValue(CONVERT_FORMULA + "_hidden", cvtformulaechoed, index);
				}
				DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
				if (null != entryentitys && !entryentitys.isEmpty()) {
					// Member rows are grouped by dimensionnum, so each group fills one column.
					Map<String, List<DynamicObject>> map = entryentitys.stream().collect(Collectors.groupingBy(this::groupByDimnum));
					int finalIndex = index;
					map.forEach((dimNumber, dimList) -> {
						// 先按固定维度查找对应控件，找不到再按自定义维度列查找
						String entityId = "";
						// The fixed-column map is searched first. User-defined columns match when
						// the second-to-last part of their cached control key equals the dimension
						// number. A group matching no column is not shown.
						for (Map.Entry<String, String> m : MULTIPLE_MEMBER_NUMBER_MAP.entrySet()) {
							if (m.getValue().equals(dimNumber)) {
								entityId = m.getKey();
								break;
							}
						}
						if (StringUtils.isBlank(entityId)) {
							for (String dimcolKey : dimcol) {
								String ctrlKey = getPageCache().get(dimcolKey);
								if (StringUtils.isNotBlank(ctrlKey)) {
									String[] keyParts = ctrlKey.split("_");
									String temp = keyParts[keyParts.length - 2];
									if (temp.equals(dimNumber)) {
										entityId = dimcolKey;
										break;
									}
								}
							}
						}
						if (StringUtils.isNotBlank(entityId)) {
							ArrayList<HashMap<String, String>> list = new ArrayList<>(dimList.size());
							StringBuilder showName = new StringBuilder();
							for (DynamicObject dimMember : dimList) {
								HashMap<String, String> dm = new HashMap<>();
								// Property-value members take their id and name from the property
								// value. Others are resolved by number in the model and skipped
								// when not found.
								if (dimMember.get("propertyvalue") != null) {
									DynamicObject member = dimMember.getDynamicObject("propertyvalue");
									dm.put("id", member.getString("id"));
									dm.put("pid", member.getString("id"));
									dm.put("name", member.getString("name"));
								} else {
									IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber,
											dimMember.getString("membernum"));
									if (node == IDNumberTreeNode.NotFoundTreeNode) {
										continue;
									}
									dm.put("id", node.getId().toString());
									dm.put("name", node.getName());
								}
								dm.put("scope", dimMember.getString("membbound"));
								dm.put("number", dimMember.getString("membernum"));
								buildPageViewShowName(showName, dm.get("name"), dimMember.getInt("membbound"));
								list.add(dm);
							}
							this.getModel().setValue(entityId,
									showName.length() > 0 ? showName.substring(0, showName.length() - 1) : "", finalIndex);
							this.getModel().setValue(entityId + "_hidden", JSON.toJSONString(list), finalIndex);
						}
					});
				}
				DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
				if (null != effectives) {
					showEffective(FORMULA_EXPIRED_DATE, effectives, index);
				}
				index++;
			}
			this.getPageCache().put(CONVERTFORMULA_ID, JSON.toJSONString(allIds));
		}
	}

	// 控制审计线索列是否显示
	private void setAuditTrailColVisible() {
		// The audit-trail column shows only in mode "2" and only when the model has an audit-trail
		// dimension.
		EntryGrid entryGrid = (EntryGrid) getView().getControl("convertformulaentry");
		boolean isShowAuditTrailColumn = "2".equals(getModel().getValue("radio_convertaudittrial"))
				&& isExistAuditTrailDimension(getModelId());
		entryGrid.setColumnProperty("entitymember_9", "visible", isShowAuditTrailColumn);
	}

	//是否存在变动类型维度，存在则显示
	private void setChangeTypeColVisible() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("convertformulaentry");
		Boolean isShowCTColumn = isExistChangeTypeDimension(getModelId());
		// The change-type column follows whether the model has a change-type dimension.
		entryGrid.setColumnProperty("entitymember_10", "visible", isShowCTColumn);
	}

	private DynamicObject getDimMemberFromCacheMap(Map<Object, DynamicObject> members, String dimNumer) {
		// Linear search by the member's "number". Returns null when no member matches.
		for (Map.Entry<Object, DynamicObject> entry : members.entrySet()) {
			if (dimNumer.equals(entry.getValue().getString("number"))) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 保存基础设置 即公式
	 */
	private void saveStandard() {
		// modelId 0 leaves baseCvtFormula null, and nothing is saved.
		DynamicObject baseCvtFormula = null;
		long modelId = getModelId();
		if (modelId != 0) {
			// 保存前删除老数据
			DeleteServiceHelper.delete("bcm_basecvtformula", new QFBuilder().add(MODEL, "=", modelId)
					.add("scenario", "=", 0).toArray());
			DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula", "id,model",
					new QFBuilder().add(MODEL, "=", modelId).add("scenario", "=", 0).toArray());

			if (null == standard) {
				baseCvtFormula = BusinessDataServiceHelper.newDynamicObject("bcm_basecvtformula");
			} else {
				baseCvtFormula = BusinessDataServiceHelper.loadSingle(standard.get("id"),
						"bcm_basecvtformula");
			}
		}

		if (baseCvtFormula != null) {
			String userId = RequestContext.get().getUserId();
			Date time = TimeServiceHelper.now();
			baseCvtFormula.set(MODEL, this.getModel().getValue(MODEL));

			baseCvtFormula.set("creator", userId);
			baseCvtFormula.set("createtime", time);
			baseCvtFormula.set("modifier", userId);
			baseCvtFormula.set("modifytime", time);

			baseCvtFormula.set("balance", this.getModel().getValue("balance_radio"));
			baseCvtFormula.set("profitloss", this.getModel().getValue("profitloss_radio"));
			baseCvtFormula.set("rights", this.getModel().getValue("rights_radio"));
			baseCvtFormula.set("exchangerate", this.getModel().getValue("exchagerate"));
			baseCvtFormula.set(IS_AUTO_CONVERT, this.getModel().getValue(IS_AUTO_CONVERT));
			baseCvtFormula.set("convertmodel", this.getModel().getValue("radio_convertaudittrial"));
			baseCvtFormula.set("convertaudittrial", this.getModel().getValue("convertaudittrial"));
			baseCvtFormula.set("cvtdiffaudittrial", this.getModel().getValue("cvtdiffaudittrial"));

			SaveServiceHelper.save(new DynamicObject[] { baseCvtFormula });
		}

	}

	/**
	 * 保存特殊汇率方案
	 */
	private boolean saveSpecialRate() {
		// Validation runs before the delete, so a failed check leaves the stored plans untouched.
		// The caller also rolls back.
		DynamicObjectCollection specialRates = this.getModel().getEntryEntity(PLAN_ENTRY);
		if(!checkSpecialRate(specialRates)){
			return false;
		}
		DynamicObject[] array = new DynamicObject[specialRates.size()];
		// Every plan of the model is deleted and recreated from the grid. New objects get new ids,
		// which the reload after save picks up.
		DeleteServiceHelper.delete("bcm_specialrate",
				new QFilter(MODEL, "=", getModelId()).toArray());
		int index = 0;
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		for (DynamicObject specialrate : specialRates) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_specialrate");
			object.set("exchangerate", specialrate.get("plan"));
			object.set("scenario", specialrate.get("scenario"));
			object.set("executionorder", specialrate.get("executionorder"));
			object.set("description", specialrate.get("description"));
			object.set("isautoconvert", specialrate.get("isautoconvert1"));
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			object.set(MODEL, getModelId());
			object.set("status", specialrate.get("status"));
			// 收集有效期间数据到单据体
			if (StringUtils.isNotBlank(PLAN_EXPIRED_DATE)) {
				String effectiveData = specialrate.getString(PLAN_EXPIRED_DATE + "_hidden");
				collectEffective(effectiveData, object);
			}
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			DynamicObjectType type = dimCollection.getDynamicObjectType();
			String filtervalue = specialrate.getString("entitymember_1_1" + "_hidden");
			if (StringUtils.isNotEmpty(filtervalue)) {
				List<Map<String, String>> membColl = SerializationUtils.fromJsonString(filtervalue,List.class);
				// All entity members of a plan are attached to the model's system entity
				// dimension. The pid, when present, becomes the property id.
				DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
						new QFBuilder().add(MODEL, "=", getModelId())
								.add("issysdimension", "=", "1")
								.add("number", "=", DimTypesEnum.ENTITY.getNumber())
								.toArray());
				for (Map<String, String> map : membColl) {
					DynamicObject dimObject = new DynamicObject(type);
					dimObject.set("memberid", map.get("id"));
					dimObject.set("membbound", map.get("scope"));
					dimObject.set("dimension", dim.get("id"));
					if (StringUtils.isNotBlank(map.get("pid"))) {
						dimObject.set("propertyid", (map.get("pid")));
					}
					dimCollection.add(dimObject);
				}
			}
			array[index] = object;
			index++;
		}
		SaveServiceHelper.save(array);
		return true;
	}

	private boolean checkSpecialRate(DynamicObjectCollection specialRates) {

		// The first failing row shows a tip and stops. The order must be at least 1, and the plan
		// is required.
		for(DynamicObject specialRate:specialRates){
			int order = specialRate.getInt("executionorder");
			if(order < 1){
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。", "ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			//如果场景、有效期间、成员维度都为空的话，无法保存
			boolean entryFlag =
					null == specialRate.getDynamicObject("scenario") && (StringUtils.isBlank(specialRate.getString(PLAN_EXPIRED_DATE+"_hidden")) || StringUtils.isBlank(specialRate.getString(PLAN_EXPIRED_DATE)))
							&& (StringUtils.isBlank(specialRate.getString("entitymember_1_1"+"_hidden")) || StringUtils.isBlank(specialRate.getString("entitymember_1_1")));
			if(entryFlag){
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的成员维度不能全为空。", "ConvertSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			//汇率方案也必填
			Object plan = specialRate.get("plan");
			if(null == plan){
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的汇率方案不能为空。", "ConvertSettingPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	private boolean checkSpecialConvertFormula(DynamicObjectCollection convertFormulas) {
		// The plan-grid entity column is removed, leaving the user-defined, fixed and dseq
		// 11/13/17 columns of the formula grid.
		List<String> entryIds = new ArrayList<String>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		entryIds = entryIds.stream().filter(entryId -> !"entitymember_1_1".equals(entryId)).collect(Collectors.toList());
		for(DynamicObject convertFormula:convertFormulas){
			int order = convertFormula.getInt("executionorder1");
			if(order < 1){
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。", "ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			//如果场景、有效期间、自定义成员维度、固定成员维度都为空的话，无法保存
			boolean entryFlag2 =
					null == convertFormula.getDynamicObject("scenario2") && (StringUtils.isBlank(convertFormula.getString(FORMULA_EXPIRED_DATE+"_hidden")) || StringUtils.isBlank(convertFormula.getString(FORMULA_EXPIRED_DATE)));

			for(String entryKey:entryIds){
				entryFlag2 = entryFlag2 && checkHiddenValue(entryKey,convertFormula);
			}

			if(entryFlag2){
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，特殊折算公式的成员维度不能全为空。", "ConvertSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	private boolean checkHiddenValue(String entryKey,DynamicObject convertFormula){
		// A column counts as blank when either its display text or its hidden JSON is blank.
		String filtervalue = convertFormula.getString(entryKey + "_hidden");
		String showvalue = convertFormula.getString(entryKey);
		return (StringUtils.isBlank(filtervalue) || StringUtils.isBlank(showvalue));
	}



	/**
	 * 有效期间数据格式：seq@year@applytype@yearscope -> 期间id集合
	 */
	private void collectEffective(String effectiveData, DynamicObject rootObject) {
		if (StringUtils.isBlank(effectiveData)) {
			return;
		}
		DynamicObjectCollection effectiveCollection = rootObject.getDynamicObjectCollection("effective");
		// The JSON map is copied into a TreeMap with HashSet values, so keys are processed in text
		// order.
		Map<String, Set<Long>> effective = JSON.parseObject(effectiveData, new TypeReference<Map<String,Set<Long>>>() {
		});
		if (effective == null || 0 == effective.size()) {
			return;
		}
		Map<String, Set<Long>> effectiveMap = new TreeMap<>();
		effective.forEach((key, value) -> {
			Set<Long> set = new HashSet<Long>(value);
			effectiveMap.put(key, set);
		});
		Set<String> yearIds = new HashSet<>();
		// Year ids come from the second key part. "null" means no year, and the rest are loaded
		// once for all keys.
		effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
		Map<Object, DynamicObject> years = new HashMap<>();
		yearIds.remove("null");
		if (yearIds.size() > 0) {
			years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
					new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
		}
		Collection<DynamicObject> periodDys = new HashSet<>();
		DynamicObjectType entryType = effectiveCollection.getDynamicObjectType();
		for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
			String[] split = entry.getKey().split("@");
			Set<Long> periodIds = entry.getValue();
			// Each period in the set becomes one validity row. Key "1@100@1@x" with periods {7, 8}
			// yields two rows that share seq, year, applytype and yearscope, one for period 7 and
			// one for period 8.
			if (periodIds.size() > 0) {
				periodDys = BusinessDataServiceHelper
						.loadFromCache("bcm_periodmembertree","id, name, number",
								new QFBuilder("id", "in", periodIds).toArray(), "number")
						.values();
				for (DynamicObject p : periodDys) {
					DynamicObject dynamicObject = new DynamicObject(entryType);
					dynamicObject.set("seq", split[0]);
					dynamicObject.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
					dynamicObject.set("applytype", split[2]);
					dynamicObject.set("yearscope", split[3]);
					dynamicObject.set("effectiveperiod", (Long.valueOf(p.getLong("id"))));
					effectiveCollection.add(dynamicObject);
				}
				periodDys.clear();
			} else {
				// An empty period set yields a single row without a period, which showEffective
				// displays as all periods.
				DynamicObject dynamicObject = new DynamicObject(entryType);
				dynamicObject.set("seq", split[0]);
				dynamicObject.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
				dynamicObject.set("applytype", split[2]);
				dynamicObject.set("yearscope", split[3]);
				effectiveCollection.add(dynamicObject);
			}
		}
	}

	/**
	 * 保存特殊折算公式
	 */
	private boolean saveSpecialConvertFormula() {
		// A failed check returns before anything is deleted or written.
		DynamicObjectCollection convertFormulas = this.getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		if(!checkSpecialConvertFormula(convertFormulas)){
			return false;
		}
		// 关联了模板的公式id集合
		List<Long> existIds = new ArrayList<>();
		List<Long> existFormulaIds = new ArrayList<>();
		// Rows with a template keep their formula id on save, so template cells that reference
		// that id stay valid.
		for (DynamicObject formula : convertFormulas) {
			long id = formula.getLong("convertformulaid");
			if (null != formula.getDynamicObject("template")) {
				existFormulaIds.add(id);
				existIds.add(id);
			}
		}
		//查询原来的数据，从中寻找后台删除的数据
		List<ConvertFormula> allIds = JSON.parseObject(getPageCache().get("convertformulaid"), new TypeReference<List<ConvertFormula>>() {
		});
		if (null != allIds && !allIds.isEmpty()) {
			// 将更新前的集合与更新后的集合做对比，做差得到被删除的集合
			Collection<Long> deleteIds = CollectionUtils.subtract(allIds.stream().map(ConvertFormula::getId).collect(Collectors.toList()),
					existFormulaIds);
			if (!deleteIds.isEmpty()) {
				synDeleteFormula(deleteIds);// 同步删除模板成员上的涉及到这些被删除的公式中的公式数据
			}
		}
		List<DynamicObject> array = new ArrayList(convertFormulas.size() - existIds.size());
		List<DynamicObject> uarray = new ArrayList(existIds.size());
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		List<DynamicObject> templetList = new ArrayList<>();
		for (DynamicObject formula : convertFormulas) {
			long id = formula.getLong("convertformulaid");
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
			object.set("scenario", formula.get("scenario2"));
			object.set("executionorder", formula.get("executionorder1"));
			object.set("description", formula.get("description1"));
			object.set(MODEL, getModelId());
			object.set("status", formula.get("status1"));
			// 保存选择的有效期间
			if (StringUtils.isNotBlank(FORMULA_EXPIRED_DATE)) {
				String effectiveData = formula.getString(FORMULA_EXPIRED_DATE + "_hidden");
				collectEffective(effectiveData, object);
			}
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			collectDimData(dimCollection, formula);// 收集维度数据
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			// 接口涉及回显要保存范例公式和转换后的公式
			object.set("cvtformulaechoed", formula.getString(CONVERT_FORMULA + "_hidden"));
			// Both the echoed expression and its English form from FormulaServiceHelper are
			// stored.
			object.set(CONVERT_FORMULA, formatFormula(formula.getString(CONVERT_FORMULA + "_hidden")));
			if (null != formula.get("template")) {
				object.set("id", Long.valueOf(id));
				object.set("template", formula.get("template"));
				// 同步涉及到数据库的数据
				if(StringUtils.isNotBlank(formula.getString(CONVERT_FORMULA)) && formula.getInt(IS_TEMPLET_UPDATE) == 1){
					templetList.add(synSaveFormula(formula));
				}
				uarray.add(object);
			} else {
				array.add(object);
			}
		}
		if(!templetList.isEmpty()){
			// All rewritten templates are updated in one batch that uses the type of the first
			// one.
			BusinessDataWriter.update(templetList.get(0).getDataEntityType(),templetList.toArray());
		}
		// Every formula of the model is deleted, then unlinked rows are saved with new ids and
		// linked rows with their kept ids.
		DeleteServiceHelper.delete("bcm_userdefcvtformula", new QFBuilder().add(MODEL, "=", getModelId()).toArray());
		if (!array.isEmpty()) {
			SaveServiceHelper.save(array.toArray(new DynamicObject[0]));
		}
		if (!uarray.isEmpty()) {
			SaveServiceHelper.save(uarray.toArray(new DynamicObject[0]));
		}
		return true;
	}

	private void synDeleteFormula(Collection<Long> deleteIds) {
		// Loads the formulas being removed and their templates from cache by template id. A
		// formula whose template is not found is skipped.
		DynamicObject[] deletedData = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
				StringUtils.join(USERDEFCVTFORMULA_COLUM, ","), new QFBuilder().add("id", "in", deleteIds).toArray());
		Map<Object, DynamicObject> deletedMap = BusinessDataServiceHelper.loadFromCache(
				Stream.of(deletedData).map(d -> d.getDynamicObject("template").getLong("id")).toArray(),
				"bcm_templateentity");
		List<DynamicObject> deletedArray = new ArrayList<>(deletedMap.size());
		IDataEntityType type = null;
		for (DynamicObject deleted : deletedData) {
			DynamicObject template = deletedMap.get(deleted.getDynamicObject("template").getLong("id"));
			String sceneNumber = deleted.getDynamicObject("scenario").getString("number");
			if (null != deletedMap.get(deleted.getDynamicObject("template").getLong("id"))) {
				TemplateModel tm = new TemplateModel();
				tm.loadDynaObj2Model(template);
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getData());
				// Only the first sheet is walked, across each area's cell range.
				Sheet sheet = sm.getBook().getSheet(0);
				//同步删除模板数据
				sm.getAreaManager().forEach(area -> {
					String[] areaRange = area.getKey().getAreaRange().split(":");
					Point startXY = ExcelUtils.pos2Point(areaRange[0]);
					Point endXY = ExcelUtils.pos2Point(areaRange[1]);
					sheet.iteratorRangeCells(startXY.y, endXY.y, startXY.x, endXY.x, cell -> {
						// Only cells flagged "<scene>_defined_formula" are touched. A cell holding
						// convertformulaid is cleared when that id equals the deleted formula's
						// id.
						if ((boolean) cell.getUserObject(sceneNumber + "_defined_formula", false)) {
							if (null != cell.getUserObject("convertformulaid")) {
								if (null != deleted.get("id")) {
									long id = Long.parseLong(String.valueOf(cell.getUserObject("convertformulaid")));
									if (id == deleted.getLong("id")) {
										cell.setUserObject(sceneNumber + "_" + "no_formula", false);
										cell.setUserObject(sceneNumber + "_" + "defined_formula", false);
										cell.removeUserObject(sceneNumber + "_" + "formula_name");
										cell.removeUserObject(sceneNumber + "_" + "formula_number");
									}
								}
							} else {
								if(null==cell.getUserObject("cross_nums")){
									// Returning from the cell lambda skips only this cell.
									return;
								}
								String cross_nums = String.valueOf(cell.getUserObject("cross_nums"));
								// 使用#切割多组条件
								String[] cross = cross_nums.split("#");
								int countSame = 0;
								DynamicObjectCollection dimCollection = deleted.getDynamicObjectCollection("entryentity");
								if(null==dimCollection){return;}
								for (String cData : cross) {
									String[] temp = cData.split(":");
									String dimNumKey = temp[0];
									String memNumKey = temp[1];
									for (DynamicObject dimMember : dimCollection) {
										if (dimNumKey.equals(dimMember.getString("dimensionnum")) && memNumKey.equals(dimMember.getString("membernum"))) {
											countSame++;
											break;
										}
									}
								}
								if (countSame == cross.length) {
									cell.setUserObject(sceneNumber + "_" + "no_formula", false);
									cell.setUserObject(sceneNumber + "_" + "defined_formula", false);
									cell.removeUserObject(sceneNumber + "_" + "formula_name");
									cell.removeUserObject(sceneNumber + "_" + "formula_number");
								}
							}
						}
					});
				});
				//保存模板数据
				tm.setData(JsonSerializerUtil.toJson(sm));
				DynamicObject t = tm.genDynamicObject();
				if (type == null) {
					type = t.getDataEntityType();
				}
				deletedArray.add(t);
			}
		}
		if (null != type) {
			BusinessDataWriter.update(type, deletedArray.toArray());
		}

	}

	private DynamicObject synSaveFormula(DynamicObject formula) {
		// Walks the first sheet of the row's template like synDeleteFormula, but writes this
		// formula's text and expression into the matching cells instead of clearing them.
		String sceneNumber = formula.getDynamicObject("scenario2").getString("number");
		DynamicObject template = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(formula.getDynamicObject("template").getLong("id")), "bcm_templateentity");
		TemplateModel tm = new TemplateModel();
		tm.loadDynaObj2Model(template);
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getData());
		Sheet sheet = sm.getBook().getSheet(0);
		//同步修改模板数据
		sm.getAreaManager().forEach(area -> {
			String[] areaRange = area.getKey().getAreaRange().split(":");
			Point startXY = ExcelUtils.pos2Point(areaRange[0]);
			Point endXY = ExcelUtils.pos2Point(areaRange[1]);
			sheet.iteratorRangeCells(startXY.y, endXY.y, startXY.x, endXY.x, cell -> {
				if ((boolean) cell.getUserObject(sceneNumber + "_defined_formula", false)) {
					// A cell already holding convertformulaid is updated only when that id equals
					// this row's formula id.
					if (null != cell.getUserObject("convertformulaid")) {
						if (null != formula.get("convertformulaid")) {
							long id = Long.parseLong(String.valueOf(cell.getUserObject("convertformulaid")));
							if (id == formula.getLong("convertformulaid")) {
								cell.setUserObject(sceneNumber + "_" + "formula_name", formula.getString("convertformula"));
								cell.setUserObject(sceneNumber + "_" + "formula_number", formula.getString("convertformula_hidden"));
							}
						}
					} else {
						if(null==cell.getUserObject("cross_nums")){
							return;
						}
						String cross_nums = String.valueOf(cell.getUserObject("cross_nums"));
						// 使用#切割多组条件
						String[] cross = cross_nums.split("#");
						int countSame = 0;
						List<String> entryIds = new ArrayList<String>(Arrays.asList(dimcol));
						entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP)));
						entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
						for (String cData : cross) {
							String[] temp = cData.split(":");
							String dimNumKey = temp[0];
							String memNumKey = temp[1];
							boolean breakFlag = false;
							// For each cross_nums pair the member columns are scanned. breakFlag
							// stops the scan once a column's dimension number and a member number
							// match, so each pair counts at most once.
							for (String entryKey : entryIds) {
								if (breakFlag) {
									break;
								}
								String filtervalue = formula.getString(entryKey + "_hidden");
								if (StringUtils.isNotEmpty(filtervalue)) {
									// The dimension number comes from the fixed-column map, or
									// else from the second-to-last part of the cached control key.
									String dimNum = Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(entryKey)).orElseGet(()->{
										String ctrlKey = getPageCache().get(entryKey);
										if(StringUtils.isNotBlank(ctrlKey)){
											String[] keyParts = ctrlKey.split("_");
											return keyParts[keyParts.length - 2];
										}
										return "";
									});
									if (dimNum.equals(dimNumKey)) {
										List<Map<String,String>> membColl = SerializationUtils.fromJsonString(filtervalue,List.class);
										for (Map<String, String> map : membColl) {
											if (map.get("number").equals(memNumKey)) {
												breakFlag = true;
												countSame++;
												break;
											}
										}
									}
								}
							}
						}
						// When all pairs match, the cell is also stamped with the formula id.
						// Later saves and deletes then match it by id.
						if (countSame == cross.length) {
							cell.setUserObject(sceneNumber + "_" + "formula_name", (formula.getString("convertformula")));
							cell.setUserObject(sceneNumber + "_" + "formula_number", formula.getString("convertformula_hidden"));
							cell.setUserObject("convertformulaid", (formula.getLong("convertformulaid")));
						}
					}
				}
			});
		});
		tm.setData(JsonSerializerUtil.toJson(sm));
		return tm.genDynamicObject();
	}

	/**
	 * 收集维度数据
	 */
	private void collectDimData(DynamicObjectCollection collection, DynamicObject formula) {
		// Columns with blank display text are skipped even when hidden JSON remains.
		DynamicObjectType type = collection.getDynamicObjectType();
		List<String> entryIds = new ArrayList<String>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<String>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		for (String entryKey : entryIds) {
			if(StringUtils.isBlank(formula.getString(entryKey))){
				continue;
			}
			String filtervalue = formula.getString(entryKey + "_hidden");
			if (StringUtils.isNotEmpty(filtervalue)) {
				String membernum;
				List<Map<String, String>> membColl = SerializationUtils.fromJsonString(filtervalue,List.class);
				for (Map<String, String> map : membColl) {
					DynamicObject dimObject = new DynamicObject(type);
					// A property-value entry (pid set) stores its id as propertyvalue and keeps
					// only the part after ":" of the number: "P:V" gives "V", and "V" stays "V".
					if (StringUtils.isNotBlank(map.get("pid"))) {
						dimObject.set("propertyvalue", map.get("id"));
						String[] split = map.get("number").split(":");
						membernum = split.length >1 ? split[1]: split[0] ;
						dimObject.set("membernum", membernum);
					} else {
						dimObject.set("membernum", map.get("number"));
					}
					dimObject.set("memberid", map.get("id"));
					dimObject.set("membbound", map.get("scope"));
					dimObject.set("dimensionnum",Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(entryKey)).orElseGet(()->{
						String ctrlKey = getPageCache().get(entryKey);
						if(StringUtils.isNotBlank(ctrlKey)){
							String[] keyParts = ctrlKey.split("_");
							return keyParts[keyParts.length - 2];
						}
						return "";
					}));
					collection.add(dimObject);
				}
			}
		}
	}

	private String formatFormula(String formula) {
		// A blank expression is stored as "".
		if (StringUtils.isBlank(formula)) {
			return "";
		}
		return FormulaServiceHelper.getEnglishName(formula);
	}

	private String transToEnglish(IFormula f) {
		// For CVT the text after "@" in the first parameter is returned: "exchange@X" gives "X".
		// Other formulas use their own text.
		if (f.getName().equals("CVT")) {
			String[] number = f.getParamList().get(0).toString().split("@");
			return number[1];
		} else {
			return f.toString();
		}
	}

	/**
	 * 转换成分类后的公式
	 */
	private String transFormula(String formula) {
		// Turns a stored expression into the display text shown in the grid.
		return FormulaServiceHelper.analyCvtFullFormula(formula, null, getModelId());
	}

	/**
	 * 公式转中文名称
	 */
	private String transToChinese(IFormula f, Map<String, String> exchangeInfo) {
		StringBuilder chinaName = new StringBuilder();
		// For CVT the first parameter is split on "@": the first part picks the category and the
		// second the item. cvtfactor, exchange or preexchange, and rights map to localized names,
		// and unknown categories give "".
		if (f.getName().equals("CVT")) {
			String[] number = f.getParamList().get(0).toString().split("@");
			switch (number[0]) {
				case "cvtfactor":
					chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
					break;
				case "exchange":
				case "preexchange":
					chinaName.append(number[1].startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "ConvertSettingPlugin_25", "fi-bcm-formplugin", new Object[0]),
							exchangeInfo.get(number[1].replaceFirst("pre","")))+exchangeInfo.get(number[1].replaceFirst("pre","")) : exchangeInfo.get(number[1]));
					break;
				case "rights":
					chinaName.append(ResManager.loadKDString("等效持股比例", "ConvertSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
					break;
				default:
					break;
			}
		} else if (f.getName().equals(FormulaEnum.Inv.name())) {
			String aNumber = f.getParamList().get(1).toString();
			String ctNumber = f.getParamList().get(2).toString();
			DynamicObject account = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree",
					getModelId(), aNumber);
			DynamicObject changeType = DimensionServiceHelper.queryMemberNameByNumber(
					"bcm_changetypemembertree", getModelId(), ctNumber);
			chinaName.append(account.getString("name"));
			chinaName.append('|').append(changeType.getString("name"));
		}   else if(f.getName().equals(FormulaEnum.Esp.name())){
			String numberType = f.getParamList().get(1).toString();
			chinaName.append(HolderTypeEnum.getNameByNumber(numberType));
		} else if (f.getName().equals("V")) {
			String oldValue = f.toString();
			chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue, getModelId(), 1, "account;changetype"));
		}
		return chinaName.toString();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// After "Yes" and a save, a dirty flag still set means the save did not finish, so the
		// form stays open for correction.
		if(messageBoxClosedEvent.getCallBackId().equals("save_confirm")){
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.checkPerm(BAR_SAVE);
				this.actionSave();
				if (this.getModel().getDataChanged()) {
					return;
				}
			}
			// The form closes after a successful save or a "No". After a "No" the unsaved edits are discarded.
			this.getModel().setDataChanged(false);
			this.getModel().updateCache();
			this.getView().close();
		}else if(messageBoxClosedEvent.getCallBackId().equals("refresh_confirm")){
			// The refresh runs whether or not the user saved, and it keeps unsaved rows.
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.checkPerm(BAR_SAVE);
				this.actionSave();
			}
			this.refresh();
			this.getModel().setDataChanged(false);
			this.getModel().updateCache();
		}
		else {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				String callBackId = messageBoxClosedEvent.getCallBackId();
				List<Long> ids = new ArrayList<>();
				String entry = "";
				String entryId = "";
				String entity = "";
				// Only the two delete-operation keys fill entry, id field and entity. Any other
				// callback id deletes nothing.
				switch (callBackId) {
					case BAR_DEL_ENTRY:
						entry = PLAN_ENTRY;
						entryId = SPECIALRATE_ID;
						entity = "bcm_specialrate";
						break;
					case BAR_DEL_ENTRY2:
						entry = CONVERT_FORMULA_ENTRY;
						entryId = CONVERTFORMULA_ID;
						entity = "bcm_userdefcvtformula";
						break;
				}
				if (StringUtils.isNotBlank(entry) && StringUtils.isNotBlank(entryId)) {
					EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
					int[] rowIndexes = entryGrid.getSelectRows();
					Object id;
					// Ids are collected before the rows are removed, because removal shifts row
					// indexes. Rows with a blank id were never saved and are only removed from the
					// grid.
					for (int index : rowIndexes) {
						id = this.getModel().getValue(entryId, index);
						if (null == id || "".equals(id)) {
							continue;
						}
						ids.add(LongUtil.toLong(id));
					}
					this.getModel().deleteEntryRows(entry, rowIndexes);
					if (!ids.isEmpty()) {
						// Deleted formulas that are linked to a template are cleaned out of their
						// templates first, while their records still exist.
						if (BAR_DEL_ENTRY2.equals(callBackId)) {
							List<ConvertFormula> linked = JSON.parseObject(getPageCache().get(CONVERTFORMULA_ID), new TypeReference<List<ConvertFormula>>() {
							});
							if (null != linked) {
								List<Long> linkedIds = linked.stream().map(ConvertFormula::getId).filter(ids::contains).collect(Collectors.toList());
								if (!linkedIds.isEmpty()) {
									synDeleteFormula(linkedIds);
								}
							}
						}
						// Deletion is written to the database at once rather than waiting for a
						// save.
						DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
					}
				}
			}
			this.getModel().updateCache();
		}

	}
}
