/*
 * Runs the report adjustment entry page. Its body is a spreadsheet control keyed "adjustreport",
 * and its header holds one F7 field for each common dimension of the AdjustModel.
 * afterCreateNewData starts the page: setDefaultValue fills the header, showFromView embeds the
 * "bcm_adjustoffset_bottom" form, and initPage builds the F7 panel and then the sheet. Toolbar
 * clicks, property changes, F7 selections, lookups and dialog callbacks edit the sheet through the
 * inherited sheet handler, then re-cache the adjust and spread models. State that must survive
 * between requests lives in the page cache, and the bottom form is reached through CommandParam
 * messages.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCM003SpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSceneVersionSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import java.util.ArrayList;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import org.apache.commons.compress.utils.Sets;
import com.google.common.collect.Maps;
import java.util.EventObject;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.AdvContainer;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import com.google.common.collect.Lists;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import java.util.Optional;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.spread.model.DimMember;
import com.google.common.collect.HashMultimap;
import java.util.Collection;
import java.util.Locale;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.util.ConvertScopeUtil;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.UserObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.model.Dimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	private static final String BTN_COPY = "btn_copy";

	private static final int UPDATE_VALUE = 1;

	/**
	 * Page-cache key and values behind the "show other currencies" toggle. The code itself writes
	 * the literals "showMoreCurrencyValue", "0" (extra currency columns hidden) and "1" (shown).
	 */
	private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
	private static final String UN_DISPLAY = "0";
	private static final String DISPLAY = "1";

	/**
	 * Names of the page-cache entries that viewDimensionInfo writes when a row maps to more than
	 * one linkage mapping: the serialized mapping list and the id of the mapping being shown.
	 */
	private static final String MAPPINGLIST_KEY = "dyList";
	private static final String MAPPING_CURRENTID = "currentID";

	private static final String PERMISSION_CLASS = "permclass";
	private static final String ENTITY = "entity";

	private static final String SCENARIO_ID = "scenarioId";
	private static final String TEMPLATE_CATALOG = "templatecatalog";

	/**
	 * Name of the page-cache flag that the btn_modifyrate callback sets while it runs
	 * rateSethandle. While the flag is present, rateSethandle skips per-entry exchange rules and
	 * queries rates for the merge node only.
	 */
	private static final String MODIFY_RATE = "modifyrate";

	private static final String btn_sharesetting = "btn_sharesetting";
	private static final String btn_shareentrysearch = "btn_shareentrysearch";

	/**
	 * bindCtrlMapping must run before anything reads the model. It re-adds the dynamic
	 * common-dimension F7 properties that an earlier initPageViewPanel recorded under
	 * "f7MapFields". On the first request that cache entry is empty and nothing is added. The
	 * "entity" field is then registered as a single-member F7 that only offers non-leaf members.
	 */
	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		this.asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
		this.initSingleMemberF7(map);
	}

	/**
	 * Formulas are rejected in every column for which getHeader returns a header cell. The row
	 * gets an error message, the event is cancelled, and the cell's formula is cleared while its
	 * current value is written back. The literal value therefore stays and only the formula is
	 * removed.
	 */
	@Override
	protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		if (getHeader(cell.getCol())!= null){
			this.getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1", "fi-bcm-formplugin", new Object[0]));
			e.setCancel(true);
			this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
			this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
		}
	}

	@Override
	protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
		// Both the group number and sequence columns must exist in the index map. Unboxing a
		// missing entry to int would throw before any value is filtered.
		int groupIndex = createOrGetIndexMap().get("groupnum");
		int seqIndex = createOrGetIndexMap().get("dseq");
		// Columns the user may not fill by paste or multi-cell input. Outside the "RAdj" process
		// the Currency column is added too, because repairSpreadStyle and insertSpaceRow lock it
		// there.
		Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream().map(p-> createOrGetIndexMap().get(p)).collect(Collectors.toSet());
		if (!"RAdj".equals(getAdjustModel().getProcess())) {
			noNeedManualChangedColSet.add(createOrGetIndexMap().get("Currency"));
		}
		// Pasting can reach past the current sheet size. New rows then get their F7, lock and
		// number styles first. For example, a paste over rows 5 to 12 on a sheet with 10 rows
		// calls repairSpreadStyle(5, 8): the start row and a count of endRow - startRow + 1.
		if (values.size() > 0) {
			int startRow = Integer.parseInt(values.get(0).get("r").toString());
			int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
			if (endRow > this.getEffectiveSheet().getMaxRowCount()) {
				repairSpreadStyle(startRow, endRow - startRow + 1);
			}
		}
		// Entries for which the lambda returns true are dropped from values. Data rows in editable
		// columns are kept, except group-number and sequence cells, which are cleared instead of
		// taking the pasted text. Header-row cells and protected columns are dropped as well.
		values.removeIf(cellData->{
			int row = Integer.parseInt(cellData.get("r").toString());
			int col = Integer.parseInt(cellData.get("c").toString());
			if (row >= 1 && !noNeedManualChangedColSet.contains(col)){
				if (seqIndex == col || groupIndex == col) {
					this.getAdjustSheetHandler().setCellValue(row, col, null);
					return true;
				}
				return  false;
			}
			// For a dropped cell the value already held in the server-side sheet is sent back, so
			// the client cell shows its old content again rather than the rejected input.
			this.getAdjustSheetHandler().setCellValue(row, col,this.getEffectiveSheet().getCell(row, col).getValue(),true);
			return true;
		});
	}

	/**修复调整页面新增行的样式，如币种没有选择
	 * @param r 起始行
	 * @param rc 行数
	 */
	private void repairSpreadStyle(int r, int rc){
		// The loop walks every keyed column. Dimension columns (keys in the context's number map)
		// get an F7 style over the rc new rows. Currency outside "RAdj" is locked instead, since
		// only that process lets users type a currency.
		Map<String, Integer> indexMap = createOrGetIndexMap();
		for (String colmn : indexMap.keySet()) {
			if (getCtx().getSctx().getNumberMap().containsKey(colmn)) {
				//非RAdj流程不可以手工改币种
				if ("Currency".equals(colmn) && !"RAdj".equals(getAdjustModel().getProcess())) {
					getAdjustSheetHandler().setCellLock(r, rc,  createOrGetIndexMap().get(colmn), 1);//设置不可编辑
					continue;
				}
				getAdjustSheetHandler().setCellF7Style(r, createOrGetIndexMap().get(colmn), rc, 1, 0, 0);
				continue;
			}
			// The key text decides the number format. Keys containing "rate" get four decimals.
			// Converted-before, debit, credit and summoney keys get two. The rate check comes
			// first, so a key matching both patterns is formatted as a rate.
			if (colmn.contains("rate")) {
				getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1,
						"#,##0.0000");
				continue;
			}
			if (colmn.contains("cvtbefore") || colmn.contains("debit") || colmn.contains("credit") || colmn.contains("summoney")) {
				getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1,
						"#,##0.00");
			}
		}
	}

	/**获取调整方案权限样式
	 * @return 管理员或权限为"3"时返回true
	 */
	private boolean getAdjustPermClassStyle() {
		// 非调整管理员，获取权限样式
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
		// A user whose limited model list contains this model gets true at once, and so does an
		// entry with no permission class. Otherwise the result is true only when the data
		// permission string returned for the user, the class id and the model equals "3".
		if (!modelManage) {
			if (getAdjustModel().getPermClass() != null) {
				String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
						UserTypeEnum.USER.getIndex(),
						((DynamicObject) getAdjustModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
				return "3".equals(permission);
			}
		}
		return true;
	}

	/**
	 * The base validators are added first. The block that follows applies only to buttons that
	 * AdjustControlConstant marks as controlled by data permission. It adds a mutual-exclusion
	 * check, a scene-version check, a member permission check (with TRUE), an archive-status check
	 * and a CM003 check.
	 */
	@Override
	protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
		super.initSpreadValidators(e);
		// 按钮受数据权限控制时追加校验
		if(AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())){
			//分录互斥校验
			e.addValidator(new AbstractSpreadValidator() {
				@Override
				protected void beforeValidate() {}

				@Override
				protected void dealValidate() {
					// isMutexLocked returns a message when the entry is held by someone else. A
					// non-empty message becomes an error at row -1, which the validator framework
					// takes as an error for the whole sheet rather than for one row.
					String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
					if (StringUtils.isNotEmpty(mutexLocked)) {
						this.addErrorMessage(-1, mutexLocked);
					}
				}

				@Override
				protected String getValidatorKey() {
					// The key only has to be unique among validators. It is built from a fixed
					// prefix and the abstract class name, because an anonymous class has no usable
					// simple name.
					return "mutexLocked#"+AbstractSpreadValidator.class.getSimpleName();
				}
			});

			e.addValidator(new AdjustSceneVersionSpreadValidator());
			e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(Boolean.TRUE));
			e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
			e.addValidator(new AdjustCheckCM003SpreadValidator());
		}

		// Validators added per operation: temporary save only runs the common check, save and
		// submit add not-null and dimension-member checks, the diff-entry and linkage buttons run
		// the last two without the common check, and balance checking runs member permission with
		// FALSE.
		switch (e.getOperationKey()) {
			case "btn_tempsave":
				e.addValidator(new AdjustCheckCommonSpreadValidator());
				break;
			case "btn_save":
			case "btn_submit":
				// The debit/credit sort flag, set by showSortDc, is handed to the validators so
				// they can see that the row order was rearranged on this page.
				e.getCtx().addUserObject("sortFlag", this.getPageCache().get("sortFlag"));

				e.addValidator(new AdjustCheckCommonSpreadValidator());
				//校验数据是否为空
				e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
				//校验维度成员
				e.addValidator(new AdjustCheckDimMemSpreadValidator());
				break;
			case "btn_adddiffentry":
			case "btn_createlinkage":
				//校验数据是否为空
				e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
				//校验维度成员
				e.addValidator(new AdjustCheckDimMemSpreadValidator());
				break;
			case "btn_saveastmp":
				e.addValidator(new AdjustCheckDimMemSpreadValidator());
				break;
			case "btn_checkbalance":
				e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(Boolean.FALSE));
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the member selector for the clicked cell. The choice is made from the first dimension
	 * on the column header: account, entity, audit trial, or any other dimension. Columns without
	 * a header or dimensions are ignored. Each branch loads the "bcm_dimension" row for the number
	 * within this model and builds a single-member F7 with "cellF7" or "org" as its key.
	 */
	@Override
	public void spreadF7Click(int row, int col) {
		Cell header = getHeader(col);
		if(header==null ||CollectionUtils.isEmpty(header.getDimensions())){
			return;
		}
		String number = header.getDimensions().get(0).getNumber();
		// The parameter is removed on every click so that it is present only when the entity
		// branch puts it back for a related process. Otherwise it would carry over to a later
		// click on another column.
		getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");
		if (PresetConstant.ACCOUNT_DIM.equals(number)) {//科目
			QFilter numberFilter = new QFilter("number", "=", number);
			numberFilter.and("model", "=", this.getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel", new QFilter[] { numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
					this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true,
					AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			Map<String, Object> customData = new HashMap<>(16);
			customData.put("yearId", this.getAdjustModel().getYearId());
			customData.put("periodId", this.getAdjustModel().getPeriodId());
			f7.setCustomData(customData);
			// The dimension row is passed as the event's original value.
			// beforeSingleMemberF7Select reads its number: "Account" gets the leaf/non-calculated
			// filter and mapped dimensions get the account-based filter.
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		} else if (PresetConstant.ENTITY_DIM.equals(number)) {//组织
			String entitysign = (String) getHeader(col).getUserObject("entitysign");
			int scope = parseOrgScope();//获取组织维度追溯范围
			// A merge-node column, or trace scope 1, allows only non-leaf organisations. Other
			// entity columns use the common selector.
			SingleF7TypeEnum f7TypeEnum = entitysign.equals("bcm_mergenode") || 1 == scope ? SingleF7TypeEnum.NOLEAF : SingleF7TypeEnum.COMMON;
			QFilter numberFilter = new QFilter("number", "=", number);
			numberFilter.and("model", "=", this.getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[] { numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
					this.getModel(), this.getModelId(), dimObj.getLong("id"), "org", null, true, f7TypeEnum);
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			f7.addBeforeF7SelectListener(this);
			Map<String, Object> customParam = new HashMap<>(16);
			//年及年成员编码
			DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
			customParam.put("periodId", getAdjustModel().getPeriodId());
			customParam.put(SCENARIO_ID, getAdjustModel().getScenarioId());
			customParam.put("yearNum", year.getString("number"));
			customParam.put("enableScheme", false);

			// In related processes the entity selector is flagged to skip permission filtering.
			// This matches checkCellPerm and spreadF7LookUpData, which also leave Entity out of
			// permission checks in those processes.
			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				customParam.put("isNotPermFilterF7", "1");
			}
			//单据上的方案
			customParam.put("cslscheme", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
			f7.setCustomData(customParam);
			// parseOrgScope is called again here. The filter limits choices to the subtree that
			// getOrgFilter derives for this row.
			f7.setCustomFilter(getOrgFilter(parseOrgScope(), row, entitysign));//组织追溯主体过滤
			f7.click();
		} else if(PresetConstant.AUDITTRIAL_DIM.equals(number)){ // 审计试算表
			QFilter numberFilter = new QFilter("number", "=", number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[] {new QFilter("model", "=", getModelId()), numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setCallBackClassName(this.getClass().getName());
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
			this.beforeSingleMemberF7Select(evt);
			// 审计试算表分类下所有末级节点
			QFilter qf = new QFilter("model", "=", this.getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			qf.and("datasource", "=", "3");
			QFilter[] filters = { qf };
			// Only leaf audit-trial members of this model with datasource "3" can be chosen. Their
			// ids go into custom data under "filter", and an empty result leaves the selector
			// without that restriction.
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
			Map<String, Object> customParam = new HashMap<>(16);
			if (!idList.isEmpty()) {
				customParam.put("filter",
						idList.stream().map(p -> (Long) p).collect(Collectors.toList()));
			}
			f7.setCustomData(customParam);
			f7.click();
		} else {
			QFilter numberFilter = new QFilter("number", "=", number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[] {new QFilter("model", "=", getModelId()), numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true, AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setCallBackClassName(this.getClass().getName());
			// My-company cells may also pick system variables, which beforeF7Select and
			// initBasedataEditSingleMemberF7 allow for the header field as well.
			if (PresetConstant.MYCOMPANY_DIM.equals(number)){
				f7.setIncludeVar(true);
			}
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		}
	}

	/**
	 * Builds the organisation filter used by the entity selector and by typed lookups. It starts
	 * from the long number of the header "entity" field, then narrows by column sign, process and
	 * trace scope. A present "opentype" parameter also excludes exchange-rate organisations.
	 */
	protected QFilter getOrgFilter(int orgScopeType, int row, String entitysign){
		String value = (String)getFormCustomParam("opentype");
		QFilter orgQFb = new QFilter("model", "=", getAdjustModel().getModelId());
		if (value != null) {
			orgQFb.and("isexchangerate", "=", "0");
		}
		String plongnumber = ((DynamicObject) getModel().getValue(ENTITY)).getString("longnumber");
		// Merge-node columns ignore the scope argument and are handled as scope 1: the subtree of
		// the header entity, non-leaf members only.
		if(entitysign.equals("bcm_mergenode")){
			orgScopeType = 1;//合并节点按追溯范围1处理
		}else {
			indexMap = createOrGetIndexMap();
			//合并节点start
			//只有多维关联调整取合并节点成员
			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				// In a related process the row's own merge-node cell, when set and found in the
				// member cache, replaces the header entity as the root of the subtree.
				Integer mergeIndex = indexMap.get("bcm_mergenode");
				if (mergeIndex != null) {
					IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), (Long) getEffectiveSheet().getCell(row, mergeIndex).getUserObject("membid"));
					if (!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
						//存在合并节点成员则使用其长编码
						plongnumber = mergeTree.getLongNumber();
					}
				}
			} else {
				// A non-related process drops the header entity entirely, so the filter falls back
				// to the default consolidation organisation below.
				plongnumber = null;
			}
			//合并节点end
		}

		// With no root, the filter is the default consolidation organisation and everything below
		// it, whatever the scope. Scope 2 is then not applied.
		if (plongnumber == null) {
			DynamicObject org = getDefaultCslOrg();
			plongnumber = org.getString("longnumber");
			orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%").or("longnumber", "=", plongnumber));
		} else {
			// Scope 2 excludes the root itself. With merge-in-spread only direct children are
			// allowed (parent long number equals the root); otherwise every descendant is. For
			// example, root "A!B" matches "A!B!C" through the like pattern "A!B!%". Other scopes
			// take the root plus its descendants.
			if(orgScopeType==2){
				orgQFb.and("longnumber", "!=", plongnumber);
				if(getAdjustModel().isMergeinspread()){
					orgQFb.and("parent.longnumber", "=", plongnumber);
				}else{
					orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%"));
				}
			}else{
				orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%").or("longnumber", "=", plongnumber));
			}
		}
		// 追溯范围为1时只能选非末级组织成员
		if(orgScopeType==1){
			orgQFb.and("isleaf", "=", "0");
		}
		return orgQFb;
	}


    /**
     * Walks up the audit-trial member tree by repeated single queries until parent is 0, adding
     * ids along the way. Each parent id is added once as parentId and again as id in the next
     * call, so callers get duplicates for every ancestor.
     */
    void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if (parentId != 0) {
            idList.add(parentId);
            QFilter qf = new QFilter("id", "=", parentId);
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", qf.toArray());
            getALLParent(idList, parentData);
        }
    }

    /**
     * Dispatches toolbar buttons after the base class has handled its own. Most branches open a
     * form, toggle a display setting, or run an operation wrapped in a loading indicator.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_addentry".equalsIgnoreCase(key)){
            // Asks the embedded bottom form for the entries it has collected. The entries come
            // back through dealMsg's "returnEntry" operation, which inserts them with
            // addEntryToReport.
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
            sendMsg(getView(), com);
            refreshSheetStyle();

        }else if ("btn_inputmode".equalsIgnoreCase(key)) {
            // Toggles between amount mode ("summoney") and debit/credit mode ("debit").
            // setInputMode saves the choice as the user's default, so getInputMode restores it
            // next time. The caption is then set to the name shown for the other mode, and
            // setColumnVisble switches the columns.
            String inputMode = getModel().getValue("inputmode").toString();
            Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
            if("summoney".equals(inputMode)) {
                setInputMode(false);
                getModel().setValue("inputmode" , "debit");
                captionInfo2.put("text", new LocaleString(ResManager.loadKDString("\u91d1\u989d\u5f0f"/*"金额式"*/, "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin",
                        new Object[0])));
            }else {
                setInputMode(true);
                getModel().setValue("inputmode" , "summoney");
                captionInfo2.put("text", new LocaleString(ResManager.loadKDString("\u501f\u8d37\u5f0f"/*"借贷式"*/, "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin",
                        new Object[0])));
            }
            getView().updateControlMetadata("btn_inputmode", captionInfo2);
            setColumnVisble();

        } else if ("btn_showcalcount".equals(key)) {
            switchoverCalcount();
        } else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
            // Back, audit and ratify change the entry status, so amounts are recalculated and
            // control visibility follows the new state.
            resetMoney();
            setVisible();
        } else if ("btn_cancel_submit".equals(key)) {
            // Cancelling a submit also re-enables editing and shows the bottom panel again.
            // setReportPanel(false) re-embeds the bottom form.
            resetMoney();
            setVisible();
            setEnable();
            setReportPanel(false);
        } else if ("btn_cancel_ratify".equals(key)) {
            setReportPanel(true);
        } else if ("btn_sharesetting".equals(key)) {
            openShareSettingPage();
        } else if ("btn_shareentrysearch".equals(key)) {
            openShareSearchPage();
        } else if ("btn_saveastmp".equals(key)) {
            // Opens the save-as-template dialog with the header's business, balance and journal
            // types. On close, closedCallBack's "saveAsTmp" branch opens a new entry page from the
            // template.
            BaseShowParameter bs = new BaseShowParameter();
            bs.setFormId("bcm_adjusttemplate");
            bs.setCustomParam("KEY_MODEL_ID" , getModelId());
            bs.setCustomParam("bussnesstype" , getModel().getValue("bussnesstype"));
            bs.setCustomParam("balancetype" , getModel().getValue("balancetype"));
            bs.setCustomParam("journaltype" , getModel().getValue("journaltype"));
            bs.setCustomParam("cslscheme" , getView().getFormShowParameter().getCustomParam("cslscheme"));
            bs.getOpenStyle().setShowType(ShowType.Modal);
            bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
            getView().showForm(bs);
        } else if ("btn_adddiffentry".equals(key)) {
            // Unsaved changes trigger a Yes/No prompt. confirmCallBack saves on Yes and runs
            // adddiffentry in both cases.
            if (isModifyStatus()) {
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？"
                        , "RptAdjustOffsetPlugin_7"
                        , "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
            } else {
                adddiffentry();
            }
        } else if ("btn_showmorecurrency".equals(key)) {
            // Only a cached "0" counts as hidden and switches the extra currency columns on. Any
            // other value, including a missing entry, takes the hide branch and stores "0".
            String showValue = getPageCache().get("showMoreCurrencyValue");
            boolean isShow = "0".equals(showValue);
            Map<String, Object> captionInfo = new HashMap<String, Object>(16);
            if (isShow) {
                getPageCache().put("showMoreCurrencyValue", "1");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("\u9690\u85cf\u5176\u4ed6\u5e01\u522b"/*"隐藏其他币别"*/, "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin",
                        new Object[0])));
                setMultiCurrencyColumnVisble(true);
            } else {
                getPageCache().put("showMoreCurrencyValue", "0");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("\u663e\u793a\u5176\u4ed6\u5e01\u522b"/*"显示其他币别"*/, "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin",
                        new Object[0])));
                setMultiCurrencyColumnVisble(false);
            }
            getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
        } else if ("btn_layout".equals(key)) {
            openDimSettingPage();
        } else if ("dcsort".equals(key)) {
            showSortDc(true);
        } else if ("cdsort".equals(key)) {
            showSortDc(false);
        } else if ("btn_set_style".equals(key)) {
            showSetStyle();
        } else if ("btn_refresh_style".equals(key)) {
            // Reloads header fields and sheet at once when nothing is modified. Otherwise the user
            // is asked first and confirmCallBack does the reload under "refreshSpreadData".
            if (!isModifyStatus()) {
                refreshBaseData();
                refreshSpreadData();
            } else {
                getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？"
                        , "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refreshSpreadData", this));
            }
        } else if ("btn_viewcheckrecord".equals(key)) {
            // Finds the link record of business type CHECK_RECORD whose elim id is this entry. Its
            // linkid is the entry-row id of a reconciliation record, which the next query
            // resolves.
            DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkadjust_mapping", "elim.id,elimentry.id,linkid", new QFilter[] {
                    new QFilter("model", "=", getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                    new QFilter("elim.id", "=", getAdjustModel().getId()) });
            if(mapping == null) {
                getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            // The reconciliation record supplies the consolidation scheme and check template that
            // the opened page needs. The model, scenario, year and period come from this entry.
            QFilter qfCheck = new QFilter("entryentity.id", "=", mapping.getLong("linkid"));
            DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
            if(checkRecord == null) {
                getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_checkmainpage");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("modelId", getAdjustModel().getModelId());
            showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
            showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
            showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
            showParameter.setCustomParam("cslscheme", checkRecord.getLong("entity.cslscheme"));
            showParameter.setCustomParam("checkImpdNumber", checkRecord.getString("checktmpl.number"));
            //对账
            showParameter.setCaption(ResManager.loadKDString("对账","RptAdjustOffsetPlugin_55", "fi-bcm-formplugin",new Object[0]));
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity != null) {
                showParameter.setCustomParam("myorg", entity);
            }
            getView().showForm(showParameter);
        } else if("btn_checkTarLinkRepeat".equals(key)) {
        	try {
        		// Runs the target-link repeat check for this entry alone. The finally block hides
        		// the loading mask even when the check throws.
        		getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
	        	AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
	        			getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
	        	tarLinkCheckService.excute();
	        	OperationResult result = tarLinkCheckService.getOperationResult();
	        	ShowOperationMsgUtil.showOperationResultMulti(result, "", getView(), null);
        	} finally {
        		getView().hideLoading();
        	}
        } else if ("btn_recollectdata".equals(key)) {
        	// Recomputes amounts from rule expressions. Failure only shows a tip with the
        	// exception message, and the operation log is written in both cases with the success
        	// flag.
        	boolean flag = Boolean.TRUE;
        	try {
        		getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
        		recollectdata();
        		getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
        	} catch (Exception e) {
        		flag = Boolean.FALSE;
        		getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[] {e.getMessage()} ));
        	} finally {
        		getView().hideLoading();
        		//记录操作日志
        		writeOperationLogForConsole(ResManager.loadKDString("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", new Object[0]), flag);
        	}
        } else if("btn_attachment".equals(key)) {
        	FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			getView().showForm(showParameter);
        }

    }

    /**
     * 是展示计算内容余 备注列
     */
    private boolean isShowCalculateContent() {
        // The remark column is shown when the page cache holds a "calculatecontent" value that
        // ConfigServiceHelper resolves to true. switchoverCalcount stores "1" or removes the
        // entry.
        return ConfigServiceHelper.resolverConfigParam(getPageCache()
            .get("calculatecontent"));
    }

    /**
     * 切换 展示计算内容/备注
     */
    private void switchoverCalcount() {
        // Flips the remark column. The caption names the action the next click performs, and
        // doAfterSpreadEventHandle pushes the resulting sheet commands.
        Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
        if (isShowCalculateContent()) {
            getPageCache().remove("calculatecontent");
            captionInfo2.put("text", new LocaleString(ResManager.loadKDString("显示备注列"
                    , "RptAdjustOffsetPlugin_51", "fi-bcm-formplugin",new Object[0])));
        } else {
            getPageCache().put("calculatecontent", "1");
            captionInfo2.put("text", new LocaleString(ResManager.loadKDString("隐藏备注列"
                    , "RptAdjustOffsetPlugin_52", "fi-bcm-formplugin",new Object[0])));
        }
        setColumnVisble();
        getView().updateControlMetadata("btn_showcalcount", captionInfo2);
        doAfterSpreadEventHandle();
    }

    /**
     * 重新收集数据
     */
    private void recollectdata() {

        // Re-evaluates the amount rule expressions stored on each row's summoney cell, then writes
        // the results into the debit or credit column. It first collects one value per data row
        // into a table keyed by group text and row. After one batch calculation it walks each
        // group, and "BN()" rows receive the balance of their group.
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer sumIndex = createOrGetIndexMap().get("summoney");
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell summoryCell = null;
        String ruleexpr = null;
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                getAdjustModel().getModelId(),
                getAdjustModel().getYearId(),
                getAdjustModel().getPeriodId(),
                getAdjustModel().getScenarioId());
        CalculateService calcService = new CalculateService(calContext);
        // Row 0 is the header. Empty rows and separator rows carry no entry data and are skipped.
        for (int row = 1; row < maxRow; row++) {
            if (!isEmptyRow(row) && !isSeparateRow(getEffectiveSheet(), row)) {
                summoryCell = getEffectiveSheet().getCell(row, sumIndex);
                ruleexpr = (String) summoryCell.getUserObject("ruleexpr");
                // A row without an expression keeps its current amount as a BigDecimal. "BN()" is
                // kept as a marker string for the balancing row. Any other expression is
                // registered with the calculator and its ExpressStatus stored, so everything is
                // evaluated together in batchCalculate.
                if(StringUtils.isEmpty(ruleexpr) ) {
                	value = InvestUtils.convertToBigDecimal(summoryCell.getValue());

				}else if("BN()".equalsIgnoreCase(ruleexpr)){
					value = ruleexpr;
                }else {
                	value = calcService.addCalculateExpress(ruleexpr);
                }
                // The group key is the group cell's value plus "", so rows without a group number
                // all fall into a single "null" group.
                calTable
                        .put(getEffectiveSheet().getCell(row, groupIndex).getValue()
                                + "", row, value);
            }
        }
        calcService.batchCalculate();

        // Multi-currency entries are entered in the before-conversion columns, so those hold the
        // debit and credit used here.
        Integer deIndex = createOrGetIndexMap()
                .get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        Integer ceIndex = createOrGetIndexMap()
                .get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");

        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        // realIndex is shared with the lambda through an AtomicReference, because a plain local
        // could not be reassigned inside it.
        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;

            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb=rowData.getValue();
                BigDecimal cellValue = getAdjustSheetHandler()
                    .getCellValue(rowData.getKey(),deIndex,
                        BigDecimal.class);

                // A row whose debit cell is non-zero takes its result in the debit column. Any
                // other row, including one with an empty debit, takes it in credit.
                if(Objects.nonNull(cellValue) && cellValue.compareTo(BigDecimal.ZERO)!=0){
                    realIndex.set(deIndex);
                }else {
                    realIndex.set(ceIndex);
                }

                // The balancing row is remembered and left out of the sums, because its amount is
                // derived from the other rows once the loop ends.
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                    continue;
                }

                // Expression rows are evaluated and written immediately, one cell per call. A null
                // result becomes zero so the sums below still add up.
                if (valueOb instanceof ExpressStatus) {
                    valueOb=InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus)valueOb));
                    if (Objects.isNull(valueOb)) valueOb= BigDecimal.ZERO;

                    summoryDataTable.put(rowData.getKey(),realIndex.get(),valueOb);
                    handleMutiUpdateSummuryValue(summoryDataTable);
                    summoryDataTable.clear();
                }

                // The sums read the debit and credit cells after any write above, so they include
                // amounts just produced from expressions.
                debitSum = debitSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex.intValue()).getValue()));
                creditSum = creditSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex.intValue()).getValue()));
            }
            // The balancing row gets debits minus credits, negated when a cell exists at its debit
            // position. Example: debits 150 and credits 30 give 120, or -120 in the negated case.
            if (blRow != null) {
                summoryDataTable.put(blRow,realIndex.get(),
                    getEffectiveSheet().getCell(blRow, deIndex.intValue()) == null
                        ? debitSum.subtract(creditSum)
                        : debitSum.subtract(creditSum).negate());
            }

        });
        handleMutiUpdateSummuryValue(summoryDataTable);
    }


	private void adddiffentry() {
		// Runs only when the entry already exists in the database and the model has entry exchange
		// rates enabled. Otherwise a tip lists the possible causes.
		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper
				.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
		if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
			OperationResult op = AdjustConvertUtil.calRateDiff(this.getAdjustModel().getModelId(),
					this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(),
					this.getAdjustModel().getPeriodId(), Sets.newHashSet(getAdjustModel().getId()));
			// Zero processed bills also counts as done. The cached sheet JSON and data are cleared
			// on the model and the client sheet is cleared, so buildSpreadData builds a fresh
			// sheet instead of laying the new amounts over old cells.
			if (op.isSuccess() || op.getBillCount() == 0) {
				AdjustModel adjustModel = getAdjustModel();
				adjustModel.setSpreadJson(null);
				adjustModel.setData(null);
				SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
				buildSpreadData();
				getView().showSuccessNotification(
						ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
				setModifyStatus(false);
			} else {
				ShowOperationMsgUtil.showOperationResultMulti(op,
						ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]),
						getView(), null);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin",
					new Object[0]));
		}
	}

	/**
	 * 从数据库重新读取分录基础信息并回填到页面
	 */
	private void refreshBaseData() {
		// Reads the saved header fields of this entry back into the form. If the record no longer
		// exists, the fields are left unchanged.
		QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
		DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
		if (adjust != null) {
			IDataModel model = getModel();
			model.setValue("number", adjust.getString("number"));
			model.setValue("name", adjust.getString("name"));
			model.setValue("journaltype", adjust.getString("journaltype"));
			model.setValue("bussnesstype", adjust.getString("bussnesstype"));
			model.setValue("balancetype", adjust.getString("balancetype"));
			model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
			model.setValue("description", adjust.getString("description"));
		}
	}

	/**
	 * 点击确定,弹窗消息响应处理
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The base handler runs first for its own callback ids. Both ids handled here match the
		// listeners created in itemClick.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("refreshSpreadData".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				refreshBaseData();
				refreshSpreadData();
			}
		} else if ("save_comfirm_adddiffentry".equals(callBackId)) {
			// Yes validates as a save and stores the entry with SAVE status before the differences
			// are computed. The computation therefore works from the stored version.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				spreadValidate("btn_save");
				invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				setModifyStatus(false);
			}
			// Runs on No as well, in which case the difference is computed without saving the
			// unsaved edits first.
			adddiffentry();
		}
		// Called for every callback id that reaches this method, handled here or not.
		this.destory();
	}

	private void showSetStyle() {
		// The adjust model is serialized twice: into the page cache and into the dialog's
		// parameters. On close, the "setstyle" callback reapplies sheet and permission styles.
		AdjustModel adjustModel = getAdjustModel();
		getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_spread_setstyle");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", getModelId());
		param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
		param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin", new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	private void showSortDc(boolean isDc) {
		// 先贷后借/先借后贷
		String message = isDc
				? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
		// isDc true means debit rows first within each group, false credit rows first. The message
		// names that order for the tips.
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		// A table with only the header row has nothing to sort.
		if (sheetTable.size() == 1) {
			getView()
					.showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20",
							"fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// getSortDc lists old row numbers in their new order. The sheet is already sorted when
		// every position i holds row i+1. For example, [2,1,3] fails at the first position (1 ≠
		// 2), so sorting goes ahead.
		List<Integer> sortDc = getSortDc(isDc);
		boolean sortFlag = false;
		for (int i = 0; i < sortDc.size(); i++) {
			int index = i + 1;
			if (index == sortDc.get(i)) {
				continue;
			} else {
				sortFlag = true;
				break;
			}
		}
		if (!sortFlag) {
			String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。",
					"RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
			getView().showSuccessNotification(msg);
			return;
		}
		Map<String, Integer> indexMap = createOrGetIndexMap();
		// The table is copied before getEffectiveSheet().clear(). Rows are then rebuilt from this
		// snapshot, while the model's cells are written anew.
		List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
		int maxcount = indexMap.size();
		int maxRow = getEffectiveSheet().getMaxRowCount();
		List<Map<String, Object>> cellColors = new ArrayList<>(10);
		String entrysource = null;
		String entryrowtype = null;
		// 清空原来的数据
		SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount(), "#FFFFFF", false);
		getEffectiveSheet().clear();
		// New row r (r ≥ 1) takes the content of old row sortDc.get(r-1), and the header stays at
		// row 0. Value, formula, change flags and every user object move with the row.
		for (int row = 0; row < maxRow; row++) {
			// 获取原始表格分录的先借后贷序号
			List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
			// 行中列数据
			for (int col = 0; col < maxcount; col++) {
				Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);//缓存列表获取单元格
				Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);//模型中单元格
				// Null and BigDecimal values go through the helper that keeps decimal values in
				// the model's expected form. Other values are copied as they are.
				if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
					AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
				} else {
					newcell.setValue(oldcell.getValue());
				}
				newcell.setFormula(oldcell.getFormula());
				newcell.setChangeVal(oldcell.isChangeVal());
				newcell.setMdDataDomain(oldcell.isMdDataDomain());
				//将原来单元格中自定义键值对赋值到新的单元格对象中
				oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
				// Data cells are queued for one client update at the end. The header row is not
				// sent, but its first dimension is restored so getHeader and the F7 code still
				// find the column's dimension.
				if (row != 0) {
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col,
							null != oldcell ? oldcell.getValue() : null));
				} else {//表头行单独处理
					if (oldcell.getDimensions().size() > 0) {
						newcell.addDimension(oldcell.getDimensions().get(0));
					}
				}
			}
			if (row != 0) {
				// Row colours are reapplied because clearing removed them. Formula rows (type
				// starting "=") and rows with source "2", "4" or "6" stay plain. Type "1" gets
				// #ffff56, type "2" gets #ffd4aa, and other rows on a link page get #cccccc.
				Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
				entryrowtype = null == entryRowTypeCell || entryRowTypeCell.getValue() == null ? ""
						: entryRowTypeCell.getValue().toString();
				if (entryrowtype != null && entryrowtype.startsWith("=")) {
					// 公式行不设置底色
				} else {
					Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
					entrysource = null == entrySourceCell || entrySourceCell.getValue() == null ? ""
							: entrySourceCell.getValue().toString();
					if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
						// 这些来源的分录行不设置底色
					} else {
						if ("1".equals(entryrowtype)) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
						} else if ("2".equals(entryrowtype)) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
						} else if (isLinkPage()) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
						}
					}

				}
			}
		}

		// "sortFlag" = "1" is read by handleCellSelectEvent, which refuses edits on link pages
		// after a sort, and is passed to save and submit validators.
		cacheSpreadModel(getSpreadModel());
		cacheTrueOrFalseFlag("close_window", false);

		getPageCache().put("sortFlag", "1");
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		refreshSheetStyle();
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		loadSpreadTableDataAndLockCol();
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
				sheet.getMaxColumnCount() + 1, "#C0C0C0");
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount());
		refreshSheetPermStyle();
	}

	private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
		// Splits the data rows into runs of consecutive rows that share a group-number value and
		// the same "entity empty" flag. Rows without a group cell or value are run together
		// separately. The LinkedHashMap keeps the runs in sheet order, which getSortDc depends on.
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
		int rowCount = 0;
		for (int i = 1; i < sheetTable.size(); i++) {
			List<Integer> list = new ArrayList<>(sheetTable.size());
			Cell groupCell = sheetTable.get(i).get(groupIndex);
			Cell entityCell = sheetTable.get(i).get(entityIndex);
			String groupName = "";
			String entity = "";
			boolean flag = false;
			// A missing group cell or entity cell makes the group name null. The run then only
			// takes rows whose group is also empty.
			if (groupCell != null && entityCell != null) {
				groupName = (String) groupCell.getValue();
				entity = (String) entityCell.getValue();
			} else if (groupCell == null && entityCell == null) {
				groupName = null;
				entity = null;
			} else if (groupCell == null && entityCell != null) {
				entity = (String) entityCell.getValue();
				groupName = null;
			} else {
				groupName = null;
				entity = null;
			}

			// flag is true when the row has no entity value. A run only continues with rows whose
			// entity emptiness matches.
			flag = entity == null ? true : false;
			if (!list.contains(i)) {
				list.add(i);
			}
			// The inner loop extends the run until a row no longer matches. It then sets i = j -
			// 1, so the outer i++ resumes exactly at that row.
			for (int j = i + 1; j < sheetTable.size(); j++) {
				Cell groupCell2 = sheetTable.get(j).get(groupIndex);
				Cell entityCell2 = sheetTable.get(j).get(entityIndex);
				if (groupCell2 != null && entityCell2 != null) {
					if ((groupName == null ? false : groupName.equals(groupCell2.getValue()))
							&& flag == (entityCell2.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else if (flag == (entityCell2.getValue() == null) && groupName == null
							&& groupCell2.getValue() == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				} else if (groupCell2 == null && entityCell2 == null) {
					if (groupName == null && entity == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				} else if (groupCell2 == null && entityCell2 != null) {
					if (groupName == null && flag == (entityCell2.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				} else {
					if (groupName == null && flag) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				}
				// Records how far the scan got, so the method can return once a run has reached
				// the last row.
				rowCount = j + 1;
			}
			// The start row is part of the key, so two runs with the same group number never
			// merge. Example: a run of group "G1" starting at row 1 with entities set becomes
			// "G11_false", and an ungrouped run at row 4 becomes "null4".
			groupName = groupName == null ? "null" + i : groupName + i + "_" + flag;
			if (groupMap.containsKey(groupName)) {
				List<Integer> tempList = groupMap.get(groupName);
				tempList.addAll(list);
				groupMap.put(groupName, tempList);
			} else {
				groupMap.put(groupName, list);
			}
			if (rowCount == sheetTable.size()) {
				return groupMap;
			}
		}
		return groupMap;
	}

	/**
	 * 通过分录组直接拼接排序的序号
	 *
	 * @param flag
	 * @return
	 */
	private List<Integer> getSortDc(boolean flag) {
		// 获取分录组-组内借方行序号-贷方行序号
		Sheet sheet = getEffectiveSheet();
		// Returns the old row numbers in sorted order. Within each group, rows are split into
		// debit and credit lists and then joined in the requested order. Group order itself is not
		// changed.
		List<List<Cell>> sheetTable = sheet.getTable();
		int debitIndex = 0;
		int creditIndex = 0;
		int groupIndex = 0;
		int entityIndex = 0;
		List<Cell> cells = sheetTable.get(0);
		// Columns are located by the header's "entitysign". Any sign not found leaves its index at
		// 0, the first column.
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i).getUserObject("entitysign") != null) {
				String entitysign = cells.get(i).getUserObject("entitysign").toString();
				switch (entitysign) {
					case "debit":
						debitIndex = i;
						break;
					case "credit":
						creditIndex = i;
						break;
					case "groupnum":
						groupIndex = i;
						break;
					case "bcm_entitymembertree":
						entityIndex = i;
						break;
					default:
						break;
				}
			}
		}
		List<Integer> sortList = new ArrayList<>(sheetTable.size());
		LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
		for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
			List<Integer> debitList = new ArrayList<>(sheetTable.size());
			List<Integer> creditList = new ArrayList<>(sheetTable.size());

			List<Integer> valueList = entry.getValue();
			for (Integer value : valueList) {
				Cell dcCell = sheetTable.get(value).get(debitIndex);
				Cell cdCell = sheetTable.get(value).get(creditIndex);
				// A row with no debit or credit cell goes to the side listed first. One with only
				// a missing debit cell, or an empty debit value, counts as credit. Example: rows 1
				// (credit) and 2 (debit) with flag true give [2, 1].
				if (null == dcCell && null == cdCell) {
					if (flag) {
						debitList.add(value);
					} else {
						creditList.add(value);
					}
				} else if (dcCell == null) {
					creditList.add(value);
				} else {
					// 借方无值则归入贷方，否则归入借方
					if (null == dcCell.getValue()) {
						creditList.add(value);
					} else {
						debitList.add(value);
					}
				}
			}
			// 顺序调整
			if (flag) {
				// 先借后贷
				sortList.addAll(debitList);
				sortList.addAll(creditList);
			} else {
				// 先贷后借
				sortList.addAll(creditList);
				sortList.addAll(debitList);
			}
		}
		return sortList;

	}

	/**
	 * 页面布局
	 */
	private void openDimSettingPage() {
		// Opens the layout dialog with the current model serialized. On close, the "dim_setting"
		// callback rebuilds the sheet through dealDimSetting.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);
		AdjustModel adjustModel = getAdjustModel();
		// The merge-node entry is given a member holding the current merge id before
		// serialization, so the dialog sees the selected node.
		for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
			if ("bcm_mergenode".equals(cd.getNumber())) {
				Member member = new Member();
				member.setId(adjustModel.getMergeId());
				cd.setMember(member);
			}
		}
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		/** 获取当前年的编码 */
		DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
				new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
		param.setCustomParam("periodId", getAdjustModel().getPeriodId());
		param.setCustomParam("yearNum", year.getString("number"));
		param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", adjustModel.getMergeId());
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		String openType = (String) this.getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);
	}

	private void setMultiCurrencyColumnVisble(boolean isShow) {
		// Pages without multiple currencies have no per-currency columns, so there is nothing to
		// toggle.
		if (!isMultipleCurrency()) {
			return;
		}

		String inputMode = this.getModel().getValue("inputmode").toString();

		Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
		AdjustOffsetHelper.setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap, "adjustreport",
				getClientViewProxy(), this.isConvert(), isShow);

	}


    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    private void openShareSearchPage() {
        // Opens the share search list restricted to this entry's id. On close,
        // "btn_shareentrysearch" opens the chosen entry through openShareAdjustPage.
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    private void openShareSettingPage() {
        // Sharing is offered only for audited entries. The dialog gets the entry id plus the
        // model, scenario, year and period from prepareProperty.
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        if(RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = new Object[]{adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin",new Object[0]));
        }
    }

    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
        // Reads the model, scenario, year and period from the bound data entity. Their ids go into
        // "commonDim" and their numbers into "customData". A missing scenario, year or period
        // object would stop this with an exception.
        Map<String, Long> commonDim = Maps.newHashMap();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        commonDim.put("model", dataEntity.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
        commonDim.put("scenario", scenarioDyn.getLong("id"));
        DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
        commonDim.put("year", yearDyn.getLong("id"));
        DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDyn.getLong("id");
        commonDim.put("period", periodId);
        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId", periodId);
        customData.put("scenarioNum", scenarioDyn.getString("number"));
        customData.put("periodNum", periodDyn.getString("number"));
        customData.put("yearNum", yearDyn.getString("number"));

        Map<String, Object> formParameter = Maps.newHashMap();
        formParameter.put("commonDim", commonDim);
        formParameter.put("customData", customData);
        formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
        formParameter.put("model", modelId);
        return formParameter;
    }

    @Override
    public boolean getOperationPerm() {
        // 复制来源的单据没有操作权限
        if(isCopyFrom())
        {
            return false;
        }
        return super.getOperationPerm();
    }

    /**
     * Opens another adjustment entry, found from the share search, in a sub-tab of the main view.
     * The entry is loaded fresh from the database rather than taken from this page.
     */
    private class OpenAdjustPage{

        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();
            IFormView mainPageView = RptAdjustOffsetPlugin.this.getView().getMainView();
            IFormView parentView = RptAdjustOffsetPlugin.this.getView().getParentView();
            // The page id joins this page's id with the entry id. Opening the same entry twice
            // activates the existing tab instead of creating a new one.
            String pageId = RptAdjustOffsetPlugin.this.getView().getPageId() + pkId;
            if (mainPageView.getView(pageId) == null) {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", RptAdjustOffsetPlugin.this.getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am.getMultiplecurrency());

                // Entries linked to a reconciliation record get their process and currency members
                // filled in and are opened as view-only.
                if (am.getCheckrecordId() != 0L) {
                    setCheckrecordInfo(am);
                }
                // Set after setCheckrecordInfo, so this Boolean false replaces the "false" string
                // that method stores.
                am.put("isIncludeLinkage", false);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                // Passes the actions queued on this view to the view that must open or activate
                // the page, since the request was handled here.
                RptAdjustOffsetPlugin.this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                RptAdjustOffsetPlugin.this.getView().sendFormAction(childFormView);
            }
        }

        private AdjustModel getAdjustModel() {
            // Builds a new AdjustModel from the stored record. A deleted record stops the open
            // with a business exception.
            AdjustModel am = new AdjustModel();
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24", "fi-bcm-formplugin",new Object[0]));
            } else {
                am.loadDynaObj2Model(dy);
                return am;
            }
        }

        /**
         * 根据流程获取打开实体
         */
        protected String getOpenTypeByProcess(String sProcess) {
            // Case-insensitive: IRpt, CS, DADJ and DEJE open as "rpt"; ADJ, CCADJ, CADJ and EJE as
            // "adjust"; any other process as "elim". A null process throws at the first
            // comparison.
            String opentype = "";
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS") || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am) {
            // The Process entry always gets the member whose number equals the entry's process.
            // Currency is filled only when empty, from the merge node's currency for the entry's
            // year and period, matched by number within the model.
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                if ("Process".equals(entry.getDimension().getNumber())) {
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                    DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                    DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", (new QFilter("number", "=", currency.getString("currency.number"))).and("model", "=", am.getModelId()).toArray());
                    Member member = new Member();
                    member.setId(currencyDim.getLong("id"));
                    member.setName(currencyDim.getString("name"));
                    member.setNumber(currencyDim.getString("number"));
                    entry.setMember(member);
                }
            }

            // "isAdjustOnlyView" is the flag setLock looks for to disable the entity field and the
            // header panel.
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }

    }

    @Override
    public void dealMsg(CommandParam com) {
        // Handles messages from the embedded bottom form: new entries to insert, a changed entry
        // organisation, or the selected report tabs.
        if ("returnEntry".equals(com.getOperation())) {
            List<Map<String, Object>> entryList = (List) com.getParam().get(0);
            addEntryToReport(entryList);
        }else if("changeOrg".equals(com.getOperation())){
            // The organisation id is cached first, because buildOrgCache reads it back from
            // "entryOrgId".
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        }else if("addSelectedTap".equals(com.getOperation())){
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager=(ReportTabManager)param.get(0);
            List<ReportTabInfo> selectedTaps=reportTabManager.getTabs();
            // Each key is prefixed with ";" and the first character is removed afterwards. Tabs
            // "a" and "b" give ";a;b" and then "a;b". With no tabs nothing is cached, and the
            // current tab name is kept only together with the ids.
            StringBuilder repTemplateIds=new StringBuilder();
            for(ReportTabInfo reportTabInfo:selectedTaps){
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue=repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if(currentTabInfo != null){
                currentTabName = currentTabInfo.getTabName();
            }
            if(cacheValue.length()>0){
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        }
    }

    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        // Inserts one blank row per entry below the current selection, then fills all cells in one
        // update so derived values see a complete row. An empty list only shows a tip.
        Sheet sheet = getEffectiveSheet();
        if(!entryList.isEmpty()){
            Map<String, Integer> indexmap = createOrGetIndexMap();
            // Rows go just below the selection start. With the selection at row 3, two entries
            // fill rows 4 and 5.
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());

            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for(Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // The entry's own Entity value is skipped. Every inserted row instead takes
                    // the cached entry organisation (set by dealMsg "changeOrg") and the "manual
                    // entry" description.
                    if("Entity".equalsIgnoreCase(entry.getKey())){
                        continue;
                    }
                    Integer colIndex;
                    // Multi-currency entries hold the entered amount in the before-conversion
                    // column. Keys with no column on this sheet are dropped.
                    if("summoney".equals(entry.getKey()) && isMultiCurrencySave()){
                        colIndex = indexmap.get("cvtbeforesummoney");
                    }else{
                        colIndex = indexmap.get(entry.getKey());
                    }
                    if(colIndex != null){
                        postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }
                //描述
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("description"),
                        ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin",new Object[0])));
                //主体
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"), entryOrgId));
                beginRow++;
            }
            // Fuzzy member matching is switched off for these values, which arrive as ids, and the
            // flag is removed once the update is done.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin",new Object[0]));
        }

    }

    private void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate){
        // Delegates with this page's model id and page cache. row2Rate is filled in place with a
        // rate type for each row in effectiveRows.
        long modelId = getModelId();
        IPageCache pageCache = getPageCache();
        AdjustOffsetHelper.getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate, modelId, pageCache);
    }

    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        // Builds one lock-range map covering a single cell. Callers collect these and send them to
        // the client in one call.
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);//row
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);//col
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);//rc
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);//cc

        cells.add(cell);
    }

    private void setSelectCell(int row, int col, int rc ,int cc){
        // Moves the client selection to the given range of the adjust sheet.
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport",  params);
    }

    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Inserts insertCount rows at rowNumber on the server and client sheets, then styles them
        // like existing rows. Returns the count.
        indexMap = createOrGetIndexMap();

        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        // The rows are inserted repeatedly at the same index, each pushing the earlier ones down,
        // so the client list repeats that index. Example: rowNumber 4 and count 2 send [4, 4],
        // style rows 4 and 5, and select row 5.
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount -1, getSelectorStartCol(),  1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        for(int i = rowNumber; i < rowNumber+insertCount; i++){
            nums.add(i);
        }

        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(),"#FFFFFF",false);// 设置单元格背景色
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(),"#C0C0C0");
        // Outside "RAdj" the currency column is locked over the first 4000 rows at once, covering
        // the new rows along with everything else.
        Integer currIndex = indexMap.get("Currency");
        if(currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));
        }
        return insertCount;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // isInitPage is true only during this sequence. Defaults are set before the bottom form is
        // embedded and the sheet built, because both read header values and the cached adjust
        // model.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        showFromView("bottom_template", "bcm_adjustoffset_bottom");
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        AdvContainer adv = (AdvContainer)getControl("advconap");
        adv.setCollapse(true);
        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    private void registSpreadShortcutKey() {
        // F10 and F9 call the public methods of the same names below, via the spread control.
        SpreadClientInvoker
                .invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport",
                        "showAdjustRecomputeLog", "F10", true,true, true);
        SpreadClientInvoker
                .invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport",
                        "showVervsionView", "F9", true,true, true);
    }

    /**
     * 查看分录入库日志列表
     */
    public void showAdjustRecomputeLog() {
        // Lists entry storage logs for this model only, newest first, with the quick filter shown.
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model", getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin",new Object[0]));
        listShowParameter2.setListFilterParameter(new ListFilterParameter(
                Collections.singletonList(new QFilter("model", "in", getModelId())), "createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        this.getView().showForm(listShowParameter2);
    }

    /**
     * 查看版本视图窗口
     */
    public void showVervsionView(){
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After data binding, the user is warned when another session holds the entry lock.
        // Editing is not blocked here; the mutex validator stops protected operations.
        super.afterBindData(e);
        tryMutexLock();
    }

    private void tryMutexLock(){
        String mutexLocked = isMutexLocked();
        if(StringUtils.isNotEmpty(mutexLocked)){
            this.getView().showTipNotification(mutexLocked);
        }
    }


	private void initCodeRuleData() {
		// Applies only to new entries opened with "isUseCodeRule". The reserved number and flag
		// are cached so pageRelease can hand the number back if the page closes unsaved.
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = this.getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = this.getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = this.getView().getFormShowParameter().getCustomParam("isModifiable");
			// "showNumber" must be present whenever "isUseCodeRule" is true, because toString is
			// called on it directly.
			String showNumber = this.getView().getFormShowParameter().getCustomParam("showNumber").toString();
			this.getPageCache().put("showNumber", showNumber);
			this.getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			if (Boolean.FALSE.equals(isAddView)) {
				this.getView().setVisible(false, new String[]{"number"});
			} else {
				if (Boolean.FALSE.equals(isModifiable)) {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
				}
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	/**
	 * @Description: 批量加载表格数据和锁定列表
	 */
	private void loadSpreadTableDataAndLockCol() {
		// Existing entries are locked according to their audit state. New ones only have the
		// header row locked.
		if (!this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			lockAuditedSheet();
		} else {
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
					getEffectiveSheet().getMaxColumnCount());
		}

		Map<String, Integer> indexmap = createOrGetIndexMap();// 获取/构建代号维值索引
		hideEntryRowTypeColumn(indexmap);
		setCellLockForCvtDiffRow();
		// On link pages, rows whose source is not "2", "4" or "6" are locked across every column.
		if (isLinkPage()) {
			// 来源不是2、4、6的行锁定前几列
			Sheet sheet = getEffectiveSheet();
			for (int i = 1; i < sheet.getMaxRowCount(); i++) {
				Cell cell = sheet.getCell(i, indexmap.get("entrysource"));
				if (!"2".equals(cell.getValue()) && !"4".equals(cell.getValue()) && !"6".equals(cell.getValue())) {
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, i,
							0, 1, sheet.getMaxColumnCount());
				}
			}
		}
		restAjustLockCell();

	}

	/**
	 * @Description: 按分录行类型锁定科目、变动类型、往来组织及自定义维度列
	 */
	private void setCellLockForCvtDiffRow() {
		Sheet sheet = getEffectiveSheet();
		// Locks dimension cells on generated difference rows. Type "1" rows lock Account and
		// ChangeType. Type "2" rows also lock InterCompany and every user-defined dimension
		// column. All locks go to the client in one call.
		int size = getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
		List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);
		// A user-defined dimension column is one whose key maps to the user-defined member entity
		// and is not a non-dimension column or a rate, credit, debit or summoney column.
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			if ("bcm_userdefinedmembertree"
					.equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))) {
				if (!AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
						&& !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")
						&& !dimNumber.startsWith("summoney")) {
					useDefinedDimensionColindexs.add(entry.getValue());
				}

			}
		}
		List<Map<String, Object>> cells = new ArrayList<>(10);
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() != null) {
				String entryRowType = String.valueOf(entryRowTypeCell.getValue());
				if ("1".equals(entryRowType)) {
					getlockCell(i, accountColIndex, cells);
					if (changeTypeColIndex != null) {
						getlockCell(i, changeTypeColIndex, cells);
					}
				} else if ("2".equals(entryRowType)) {
					getlockCell(i, accountColIndex, cells);
					if (changeTypeColIndex != null) {
						getlockCell(i, changeTypeColIndex, cells);
					}
					if (interComanyColIndex != null) {
						getlockCell(i, interComanyColIndex, cells);
					}

					if (!useDefinedDimensionColindexs.isEmpty()) {
						for (Integer colIndex : useDefinedDimensionColindexs) {
							getlockCell(i, colIndex, cells);
						}
					}
				}
			}
		}
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
		}
	}

	protected void showFromView(String tab, String form) {
		// Embeds a form (here always the bottom form) in a container of this page under a page id
		// cached for that form, and passes it the entry's context: model, organisation, period
		// data and lock state.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);// 页面展现类型，container嵌入到容器中显示
		formShowParameter.getOpenStyle().setTargetKey(tab);// 页面容器ID
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form, true));
		// 设置自定义参数，方便其它规则获取当前单据的属性
		formShowParameter.setCustomParam("model", getModelId());
		// With merge-in-spread, the bottom form's organisation is the default consolidation
		// organisation rather than the entry's merge node.
		Long mergeid = getAdjustModel().getMergeId();
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		formShowParameter.setCustomParam("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
		// Existing entries use the first row whose entity cell has a member id. New entries keep
		// the "selectedNodeId" of this page's own parameters.
		if (!isAddNew()) {
			Integer maxRow = getEffectiveSheet().getMaxRowCount();
			Integer entityIndex = createOrGetIndexMap().get("Entity");
			for (int row = 1; row <= maxRow; row++) {
				selectedNodeId = getEffectiveSheet().getCell(row, entityIndex).getUserObject("membid");
				if (selectedNodeId != null) {
					break;
				}
			}
		}

		formShowParameter.setCustomParam("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		formShowParameter.setCustomParam("yearId", getAdjustModel().getYearId());
		formShowParameter.setCustomParam("perioId", getAdjustModel().getPeriodId());
		formShowParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
		formShowParameter.setCustomParam("cslscheme", getValue("cslscheme_id"));

		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				formShowParameter.setCustomParam("currencyId", com.getDimension().getNumber());
				break;
			}
		}

		// Committed and audited entries open the bottom form locked.
		formShowParameter
				.setCustomParam("isLock",
						RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
								|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		formShowParameter.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		formShowParameter.setCustomParam("bussinessTypeName", getValue("businesstypetext"));
		formShowParameter.setCustomParam("mergeinSpread", getAdjustModel().isMergeinspread());
		getView().showForm(formShowParameter);
	}

	@Override
	protected void initPage() {
		// The F7 panel must exist before buildSpreadData, which sets header fields and reads them.
		this.initCommonF7();
		buildSpreadData();
		hideContextMenuItems();
	}

	protected void initCommonF7() {

		// The order matters. initPageViewPanel records the F7 keys, bindCtrlMapping adds them as
		// properties, and only then can default members be set on those properties.
		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();

	}

	@Override
	protected void buildSpreadData() {
		// 如果是联动或者切换至其它页面，则重新构建一下单元格的数据
		if (isLinkPage()) {
			// Clearing the cached sheet JSON and data makes refreshSheetData rebuild the sheet
			// rather than reuse the cached copy.
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
			SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		}

		refreshSheetData();// 刷新表格数据(新增、切页、联动均调用)
		refreshSheetStyle();// 刷新表格样式信息

		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);// 重新加载所有单元格的默认状态
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
		// 禁止粘贴时带入excel样式
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper
				.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		// Existing entries first get any missing columns, then cell reset and permission styles.
		// New entries get their process member, a "DC" currency in "RAdj" (otherwise "EC"), full
		// operation permission, and visibility and enable states.
		if (!isAddNew()) {
			updateOldSheet();
			invokeJsReSetCellMethod();// 重新初始化单元格
			refreshSheetPermStyle();// 刷新表格权限样式(编辑、权限样式)
		} else {
			this.setProcessValue(getAdjustModel().getProcess());
			this.setCurrencyValue("RAdj".equals(this.getAdjustModel().getProcess()));
			setOperationPerm(true);
			setVisible();
			setEnable();
		}
		// Column visibility and amount calculation run after either path, and the models are
		// cached only then, so the cache holds the finished sheet.
		setColumnVisble();
		setMultipleColumnVisble();
		calMoney();
		cacheSpreadModel();// 缓存表格相关数据
		this.getView().updateView("fieldsetpanelap");
		setLock();
		// The row count when the sheet was built, kept in the page cache for later comparison.
		getPageCache().put("oldSheetRowCount", String.valueOf(getEffectiveSheet().getMaxRowCount()));
		loadSpreadTableDataAndLockCol();
		// A "read" parameter locks every cell after all other locking.
		if (getFormCustomParam("read") != null) {
			lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
		}
		this.formatCells(getAdjustModel());
		setTitle();

	}

	protected void refreshSheetData() {
		// A page opened from a template re-lays the sheet it already holds. Otherwise the sheet is
		// built from the adjust model.
		if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
			refreshSheetDataBySm(this.getEffectiveSheet());
		} else {
			AdjustModelUtil.buildSpread(this, this.getAdjustModel(), this.getSpreadModel(),
					"adjustreport", this.isMultipleCurrency());
			// The remark column's header text is set here, because buildSpread does not give it
			// one.
			Cell cal = getHeaderBySign("calculatecontent");
			if (cal != null) {
				this.getAdjustSheetHandler().setCellValue((Integer) 0, (Integer) cal.getCol(),
						ResManager.loadKDString("备注", "RptAdjustOffsetPlugin_53", "fi-bcm-formplugin", new Object[]{}));
			}

		}
	}

	protected void refreshSheetDataBySm(Sheet sheet) {
		// Turns the current sheet into per-row maps keyed by row number, clears the sheet, and
		// rebuilds only the headers. The saved values are then sent back in one batch.
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		getEffectiveSheet().clear();
		AdjustModelUtil.buildSpreadNoLoadData(this, this.getAdjustSheetHandler(), this.isMultipleCurrency());
		int row = 0;
		// 处理单元格后续之间可能存在依赖关系 所以刷数据时 需要统一先把数据刷上去 然后执行计算等 不能边设置单元格值边执行刷新 因为可能其他单元格并未设置值
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {

			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				// Keys without a column in the rebuilt layout map to -1 and are dropped.
				int col = createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, cellSet.getValue()));
				}
			}
			// Rows of type "2" are coloured #ffd4aa and locked, as elsewhere on this page.
			if ("2".equals(entry.getValue().getOrDefault("entryrowtype", "0"))) {
				this.getAdjustSheetHandler().setCellColorStyle(row, 1, 0, 1, "#ffd4aa", 0);
				this.getAdjustSheetHandler().setCellLock(row, 1, 0, 1);
			}
		}
		this.handleUpdateMulvalueAfterEvent(postDataInfoList);

	}

	/**
	 * @Description: 实体这一行要多币种处理
	 */
	private void updateEntityCellCurrency() {
		// Re-enters each row's entity member id through the normal cell update, so values that
		// depend on the entity, such as its currency, are derived again after the header entity
		// changes. Rows without a member number are skipped.
		Integer entityCol = createOrGetIndexMap().get("Entity");
		int maxRow = getEffectiveSheet().getMaxRowCount();
		for (int i = 1; i < maxRow; i++) {
			Cell orgCell = getEffectiveSheet().getCell(i, entityCol);
			if (orgCell.getUserObject("membnumber") != null) {
				this.handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
			}
		}
	}

	private void refreshSheetPermStyle() {
		// indexMap is reset so the columns are read again from the current sheet.
		indexMap = null;
		indexMap = createOrGetIndexMap();// 获取/构建代号维值索引
		refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrySource = indexMap.get("entrysource");
		// A value of "8" in the first data row's entry source removes operation permission for the
		// whole entry. A sheet without that column keeps it.
		if (entrySource != null) {
			hasOperationPerm = !"8".equals(
					getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		// 单据状态判断, 没有数据权限则禁止编辑
		setOperationPerm(
				hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());

		// Without operation permission the whole sheet and its toolbar are locked on the client.
		if (!getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(),
					"adjustreport", true);
		}

		setVisible();
		setEnable();
	}

	private void refreshAdjustDataPermStyle() {
		// Model managers get read-write. For others, the data permission is the combination of the
		// header dimensions' permission and the per-row cell checks.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
				.contains(getAdjustModel().getModelId());

		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			int comPerm = checkCommDimDataPermStyle();
			int spreadPerm = PermEnum.READWRITE.getValue();
			List<SpreadDimensionEntry> spreadDims = getAdjustModel().getSpreadDimensionEntries();
			int maxRow = getEffectiveSheet().getMaxRowCount();

			// A row without permission on any column dimension, or any row when a header dimension
			// has none, has its amount columns masked with asterisks.
			for (int row = 1; row <= maxRow; row++) {
				if (!isEmptyRow(row)) {
					int finalRow = row;
					if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream()
							.anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(),
									PermEnum.NOPERM))) {
						for (int col : bigicmalColSet) {
							getAdjustSheetHandler().setCellValue(row, col,
									"********************************************************************************",
									true);
						}
						spreadPerm = PermEnum.NOPERM.getValue();

					} else if (spreadPerm == PermEnum.READWRITE.getValue() && spreadDims.stream().anyMatch(
							dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
						// The read-only check runs only while no stricter result has been found. A
						// later no-permission row still sets NOPERM.
						spreadPerm = PermEnum.READONLY.getValue();
					}
				}
			}
			// The two results are combined by taking the larger enum value.
			setDataPerm(Math.max(comPerm, spreadPerm));
			this.getAdjustSheetHandler().invokeCommands(false);
		}
	}

	private Set<Integer> getBigicmalColSet() {
		// Returns the column indexes whose keys AdjustmentServiceHelper counts as amount columns,
		// which are the ones masked when permission is missing.
		return createOrGetIndexMap().entrySet().parallelStream()
				.filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(indexEntry -> indexEntry.getValue())
				.collect(Collectors.toSet());
	}

	private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
		// In related processes the Entity column is never checked, so it cannot make a row
		// read-only or hidden.
		if ("Entity".equals(dimNum) && OrgRelaProcessMembPool
				.isRelaProcess(getAdjustModel().getProcess())) {
			return false;
		}
		return (targetEnum.getValue() == (AdjustmentServiceHelper.getDimensionNoPermAndRead(Long.valueOf(getModelId()),
				LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
				dimNum)));
	}

	private int checkCommDimDataPermStyle() {
		// Checks each header dimension that has a member. A member without permission is replaced
		// in its field with a "***" placeholder, and the result is NOPERM when at least one was
		// replaced.
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				// The merge node is checked with the entry's merge id and shown in the "entity"
				// field, not under an F7 key of its own.
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(),
							getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(),
							com.getMember().getId(), com.getDimension().getNumber());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper
							.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);

				}
			}
		});

		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	private void setMultipleColumnVisble() {

		// The "show other currencies" button appears only for multi-currency entries whose source
		// is neither "1" nor "3". It then starts in the hidden state.
		if (isMultipleCurrency() && !"1".equals(adjust.getEntrySource()) && !"3".equals(adjust.getEntrySource())) {
			setBtnShowMultiCurrency(true);
			setDefaultBtnShowMoreCurrency();
			setMultiCurrencyColumnVisble(false);
		} else {
			setBtnShowMultiCurrency(false);
		}

	}


	private void refreshSheetStyle(){
		// Rewrites each data cell of a dimension column with the display text of its member id,
		// changing only cells whose text differs. Then it right-aligns every money column,
		// including per-currency copies like "debit_USD".
		int maxRow = this.getEffectiveSheet().getMaxRowCount();
		int maxCol = this.getEffectiveSheet().getMaxColumnCount();
		this.getEffectiveSheet().iteratorRangeCells(1,maxRow,0,maxCol,cell->{
			if(!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())){
				String dimNumber = this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
				DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				if(dimMemberNode!=null){
					this.getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(),cell.getCol(),dimMemberNode.toString());
				}
			}

		});
		Map<String, Integer> indexMap = createOrGetIndexMap();
		AdjustModelUtil.moneyCols.forEach(sign->{
			indexMap.entrySet().forEach(map->{
				String key = map.getKey();
				Integer col = map.getValue();
				if(key!=null && (key.equals(sign) || key.startsWith(sign+"_")) && col!=null){
					this.getAdjustSheetHandler().setAlign(1,maxRow,col,1,2);
				}
			});
		});		
	}



	private void setDefaultBtnShowMoreCurrency() {
		// Resets the toggle to hidden: cache value "0" and caption "show other currencies".
		Map<String, Object> captionInfo = new HashMap<>(16);
		this.getPageCache().put("showMoreCurrencyValue", "0");
		captionInfo.put("text",
				new LocaleString(ResManager.loadKDString("\u663e\u793a\u5176\u4ed6\u5e01\u522b", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
		this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
	}


	private void setReportPanel(boolean isHidden) {
		// Showing the panel again re-embeds the bottom form, so it picks up the current status and
		// lock state.
		SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
		bottomTemplate.hidePanel(SplitDirection.down, isHidden);
		if (!isHidden) {
			showFromView("bottom_template", "bcm_adjustoffset_bottom");
		}
	}

	private void setBtnShowMultiCurrency(boolean isHidden) {
		// The argument makes the button both visible and enabled when true, and both hidden and
		// disabled when false.
		this.getView().setVisible(isHidden, "btn_showmorecurrency");
		this.getView().setEnable(isHidden, "btn_showmorecurrency");
	}

	private void setProcessValue(String process) {
		// Looks up the process member by number within the model given in the show parameters. If
		// none exists, the user is told to upgrade the model and the fields are left unchanged.
		QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name",  new QFilter[] { qFilter });
		if (obj == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4e0d\u5b58\u5728\u8fc7\u7a0b\u6210\u5458:%1$s\uff0c\u8bf7\u5148\u5347\u7ea7\u4f53\u7cfb\u3002", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]),process));
			return;
		}
		getModel().setValue("bcm_processmembertree_process",obj.getLong("id"));
		getModel().setValue("process",obj.getLong("id"));
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (!DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
				continue;
			}
			Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
			member.setDimension(com.getDimension());
			com.setMember(member);
			cacheAdjustModel(this.getAdjustModel());
			break;
		}

	}

	private void setCurrencyValue(boolean isDC) {
		// Sets the header currency to "DC" when isDC, otherwise "EC", and stores it on the
		// Currency entry. A model without that member would fail on cur.get.
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
				QFilter currencyFilter = new QFilter("model", "=", this.getAdjustModel().getModelId());
				currencyFilter.and("number", "=", isDC ? "DC" : "EC");
				DynamicObject cur = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"),"id,number,name", new QFilter[] { currencyFilter });
				getModel().setValue(sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()), cur.get("id"));
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
				member.setDimension(com.getDimension());
				com.setMember(member);				
			}
		}
		cacheAdjustModel(this.getAdjustModel());
	
	}

	private void invokeJsReSetCellMethod() {

		// Finds the debit column by its header sign (0 if none) and asks the client to reset 2000
		// rows of it from row 1, then re-initialises column texts.
		Sheet sheet = this.getEffectiveSheet();
		int col = 0;
		for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
			Cell cell = sheet.getCell(0, i);
			if (cell.getUserObject("entitysign") != null) {
				String entitysign = cell.getUserObject("entitysign").toString();
				if ("debit".equals(entitysign)) {
					col = i;
					break;
				}
			}
		}
		Map<String, List<Map<String, Object>>> features = new HashMap<>(16);
		List<Map<String, Object>> cellFeatures = new ArrayList<>(10);
		Map<String, Object> cellAxis = new HashMap<>(16);
		cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), 1);
		cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), col);
		cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 2000);
		cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
		cellFeatures.add(cellAxis);
		features.put(SpreadProperties.ResetCellMethod.RANGE.k(), cellFeatures);
	
		SpreadClientInvoker.invokeResetCellMethod(this.getClientViewProxy(), "adjustreport", features);
		
		AdjustModelUtil.initColText(this.getAdjustModel(),this.getEffectiveSheet(),createOrGetIndexMap(),this.getClientViewProxy(),"adjustreport");
		
	}
	private void updateOldSheet() {

		// Adds columns that an entry's stored sheet lacks, so older layouts behave like new ones.
		// Each column is added only when its key is absent.
		indexMap = createOrGetIndexMap();
		// 生成汇率列
		if (!indexMap.containsKey("rate")) {
			// The rate column goes four positions after the debit column's index, next to the
			// before-conversion columns added there.
			Integer start = indexMap.get("debit");
			this.getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			this.getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("\u6c47\u7387", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]),false,null);
			this.getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		if (!indexMap.containsKey("summoney")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("\u91d1\u989d", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]),Boolean.FALSE,null);
			this.getAdjustSheetHandler().setColumnFormat(adjustSheetHandler.getCurrentMaxCol(), 1, "#,##0.00");
		}

		if (!indexMap.containsKey("entryrowtype")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("\u5206\u5f55\u884c\u7c7b\u578b", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), Boolean.FALSE,null);
		}
		
		if (!indexMap.containsKey("entrysource")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("\u5206\u5f55\u6765\u6e90", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), Boolean.FALSE,null);
		}
		if (!indexMap.containsKey("linksource")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("\u5173\u8054\u4e3b\u9644\u8054\u52a8", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), Boolean.FALSE,null);
		}
		if (!indexMap.containsKey("ischanged")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("\u662f\u5426\u624b\u5de5\u4fee\u6539", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), Boolean.FALSE,null);
		}
		if (!indexMap.containsKey("calculatecontent")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("\u5907\u6ce8", "AdjustModelUtil_19", "fi-bcm-formplugin", new Object[0]), Boolean.FALSE,null);
		}
		this.getAdjustSheetHandler().invokeCommands();
		indexMap = null; // 执行完命令后 要重新获取一次index Map

	}

	private void setLock() {

		// Only entries opened through setCheckrecordInfo carry "isAdjustOnlyView", so only they
		// get the entity field and header panel disabled.
		if (this.getAdjustModel().get("isAdjustOnlyView")!=null) {
			this.getView().setEnable(false, "entity","fieldsetpanelap");

		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Gives this page its own copy of the entity type. bindCtrlMapping then adds its dynamic
		// F7 properties to that copy rather than to the instance passed in as the original type.
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}	

	protected void setDefaultValue() {
		// Fills header fields from show parameters for a new entry, or from the stored entry
		// otherwise. It also caches the model id and resets the modified flag at the end. The
		// "model" parameter must be present, since it is unboxed for the zero check.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		if (modelId != 0L) {
			this.getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		// A new entry takes every field from the parameters. Its source is "0", update cycle "0"
		// and source type manual.
		if (isAddNew()) {
			this.getAdjustModel().setYearId((Long) this.getView().getFormShowParameter().getCustomParam("yearId"));
			this.getAdjustModel().setPeriodId((Long) this.getView().getFormShowParameter().getCustomParam("perioId"));
			this.getAdjustModel().setScenarioId((Long) this.getView().getFormShowParameter().getCustomParam("scenarioId"));
			this.getAdjustModel().setLinkCreateType((String) this.getView().getFormShowParameter().getCustomParam("linkcreatetype"));
			this.getAdjustModel().setBussnesstype((String) this.getView().getFormShowParameter().getCustomParam("bussnesstype"));
			this.getAdjustModel().setName((String) this.getView().getFormShowParameter().getCustomParam("name"));
			this.getAdjustModel().setNumber((String) this.getView().getFormShowParameter().getCustomParam("number"));
			this.getAdjustModel().setProcess((String) this.getView().getFormShowParameter().getCustomParam("process"));
			this.getAdjustModel().setTemplatecatalog(this.getView().getFormShowParameter().getCustomParam("templatecatalog")==null?"0":this.getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
			this.getAdjustModel().setDescription((String) this.getView().getFormShowParameter().getCustomParam("description"));
			// Without a "mergeid" parameter, the default consolidation organisation becomes both
			// merge node and owning organisation.
			long mergeid=this.getView().getFormShowParameter().getCustomParam("mergeid")==null?getDefaultCslOrg().getLong("id"):Long.parseLong(this.getView().getFormShowParameter().getCustomParam("mergeid").toString());
			this.getAdjustModel().setMergeId(mergeid);
			this.getAdjustModel().setBelongOrg(mergeid);
			this.getAdjustModel().setEntrySource("0");		
			this.getAdjustModel().setBalancetype(Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("balancetype").toString()));
			this.getAdjustModel().setUpdatecycle("0");
			this.getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue()+ "");
			this.getAdjustModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
			this.getAdjustModel().setPermClass(this.getView().getFormShowParameter().getCustomParam("permclass"));
		} else {
			// Existing entries look up their permission class; when none is found the model keeps
			// whatever it holds.
			DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust",this.getAdjustModel().getId(),getModelId());
			if(perm!=null){
				this.getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// A merge id of 0 is replaced with the default consolidation organisation. Otherwise the
		// merge member's consolidation scheme is copied onto the form and its show parameters.
		if(this.getAdjustModel().getMergeId()==0L){
			this.getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		}else{
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree","cslscheme",new QFilter("id","=",this.getAdjustModel().getMergeId()).toArray());
			if(merge!=null){
				this.getModel().setValue("cslscheme",merge.getLong("cslscheme"));
				this.getView().getFormShowParameter().setCustomParam("cslscheme",merge.getLong("cslscheme"));
				// Re-caching the show parameters makes the added "cslscheme" visible to later
				// requests, which read the parameters from the cache.
				this.getView().cacheFormShowParameter();
			}			
		}
	
		String foreigncurrencytext="";
		long cvtBeforeCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();
		// With no before-conversion currency, the name comes from the "foreigncurrencyName"
		// parameter (blank if absent). Otherwise it is that currency member's name.
		if(cvtBeforeCurrencyId==0L) {
			foreigncurrencytext=StringUtils.isBlank((String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))?"":(String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
		}else{
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[] {filter});
			if (currencyObj != null) {
				foreigncurrencytext=currencyObj.getString("name");
			}
		}
		if(isLinkPage()) {
			// Link pages always use balance type 2, whatever was loaded.
			this.getAdjustModel().setBalancetype(2);
		}
		this.getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		this.getModel().setValue("linkcreatetype", this.getAdjustModel().getLinkCreateType());
		this.getModel().setValue("templatecatalog", this.getAdjustModel().getTemplatecatalog());
		this.getModel().setValue("number", this.getAdjustModel().getNumber());
		this.getModel().setValue("name", this.getAdjustModel().getName());
		this.getModel().setValue("journaltype", this.getAdjustModel().getJournaltype());
		this.getModel().setValue("description", this.getAdjustModel().getDescription());
		this.getModel().setValue("entity", this.getAdjustModel().getMergeId());
		this.getModel().setValue("updatecycle", this.getAdjustModel().getUpdatecycle());
		this.getModel().setValue("entrysource", this.getAdjustModel().getEntrySource());
		this.getModel().setValue("balancetype", this.getAdjustModel().getBalancetype());
		this.getModel().setValue("permclass", this.getAdjustModel().getPermClass());
		this.getModel().setValue("bussnesstype", this.getAdjustModel().getBussnesstype());
		
		
		//业务类型根据体系维护设置为不同的值
		Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
		// The business-type text comes from the model's own labels for the stored type.
		this.getModel().setValue("businesstypetext", bizTypeShow.get(this.getAdjustModel().getBussnesstype()));
		// 重置业务类型下拉项
		ComboEdit combo = (ComboEdit) this.getView().getControl("bussnesstype");
		// The combo is rebuilt with only the two adjustment business types, labelled with the
		// model's texts.
		List<ComboItem> comboItems = new ArrayList<>(10);
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		// 多币别
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		this.getModel().setValue("multiplecurrencytext", "1".equals(this.getAdjustModel().getMultiplecurrency()) ? strYes : strNo);
		
		// 输入方式
		String inputMode = getInputMode();
		// The caption names the other mode: amount mode shows the debit/credit label and the other
		// way round.
		String inputModeName = "summoney".equalsIgnoreCase(inputMode)
				? ResManager.loadKDString("\u501f\u8d37\u5f0f", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("\u91d1\u989d\u5f0f", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> inputModeCaption = new HashMap<>(16);
		inputModeCaption.put("text",new LocaleString(inputModeName));
		this.getView().updateControlMetadata("btn_inputmode", inputModeCaption);
		this.getModel().setValue("inputmode", inputMode);
		// Pages opened as a copy get "1"; others get '0'.
		this.getModel().setValue("combofield", isCopyFrom() ? "1" : Character.valueOf('0'));
		this.getPageCache().put(cache);
		cacheSpreadModel();
		String status = this.getAdjustModel().getStatus();
		// A committed entry can no longer change its permission class.
		if(RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			this.getView().setEnable(false, "permclass");
		}
		this.setModifyStatus(false);
	}

	private boolean isCopyFrom() {
		// Copies are recognised by a parent page id that starts with "copyFrom".
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}


    /**
     * 获取当前用户选择模型的输入方式
     */
    private String getInputMode() {
        // With no saved user selection the page starts in amount mode. Otherwise the saved "is
        // summary" flag picks amount or debit/credit mode.
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(this.getView()));
        return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";
    }

    /**
     * 设置当前用户选择模型的输入方式
     */
    private void setInputMode(boolean isSummury) {
        // Saves the mode as the user's default. setOnlyModel(false) is written together with it,
        // so the saved selection is not limited to the model.
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(this.getView()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /**
     * 缓存分录组织信息并设置表头显示字段
     *
     */
    private void buildOrgCache() {

        // Caches name, number and currency of the organisation chosen in the bottom form, then
        // refreshes header texts. Both "KEY_MODEL_ID" and "entryOrgId" must already be cached.
        Long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        Long orgId = Long.parseLong(this.getPageCache().get("entryOrgId"));
        AdjustModel am = getAdjustModel();
        DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
        this.getPageCache().put("entryOrgName", mem.getString("name"));
        this.getPageCache().put("entryOrgNumber", mem.getString("number"));
        //用编码+模型获取币种
        QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", modelId);
        // The organisation's currency is matched by number within this model. If no member
        // matches, earlier cached currency values stay as they were.
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{filter1, filter2});
        //币种存在时缓存币种信息
        if(currency != null){
            this.getPageCache().put("entryOrgCurrency", currency.getString("id"));
            this.getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
        }
        //业务类型
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        // Refreshes the business type, multi-currency and before-conversion currency texts, using
        // the same rules as setDefaultValue.
        this.getModel().setValue("businesstypetext", bizTypeShow.get(this.getModel().getValue("bussnesstype")));
        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin");
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin");
        // 多货币
        this.getModel().setValue("multiplecurrencytext",
                "1".equals(this.getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
        //折算前币种
        String foreigncurrencytext = "";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        if (cvtBeforeCurrencyId == 0) {
            foreigncurrencytext = !StringUtils.isBlank(
                    (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
                    ? (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName") : "";
        } else {
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
                    new QFilter[]{filter});
            if (currencyObj != null) {
                foreigncurrencytext = currencyObj.getString("name");
            }
        }
        this.getModel().setValue("foreigncurrencytext", foreigncurrencytext);
    }

    /**
     * 设置分录列的显隐及锁定
     */
    private void setColumnVisble() {
        // Source, link-source and changed-flag columns are always hidden. The helper then shows
        // debit/credit or amount columns by mode, with the extra currency columns only when the
        // toggle is on.
        String inputMode = this.getModel().getValue("inputmode").toString();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        getAdjustSheetHandler().setColumnVisible(new int[] { indexmap.get("entrysource"), indexmap.get("linksource"),
                indexmap.get("ischanged") }, false);
        boolean isShow = false;
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (isMultipleCurrency()) {
            String showValue = getPageCache().get("showMoreCurrencyValue");
            isShow = "1".equals(showValue);
            muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        }
        AdjustOffsetHelper.setColumnVisble(inputMode, indexmap, "adjustreport", getClientViewProxy(), this.isConvert(),
                isShow, muitlCurrencyIndexMap);
        // The remark column is locked for direct input and shown by the page-cache toggle. The
        // currency column is always locked.
        Integer calculatecontentIndex = indexmap.get("calculatecontent");
        if (calculatecontentIndex != null) {
            getAdjustSheetHandler().setColumnLock(calculatecontentIndex, 1);
            getAdjustSheetHandler().setColumnVisible(new int[]{calculatecontentIndex}, this.isShowCalculateContent());
        }
        Integer curIndex = indexmap.get("Currency");
        if (curIndex != null) {
            getAdjustSheetHandler().setColumnLock(curIndex, 1);
        }
    }

    /**
     * 按单据状态和权限设置界面控件可见性
     */
    @Override
    public void setVisible() {
        // Shared style logic runs first. Ratified, committed or audited entries, and users without
        // operation permission, get the bottom panel hidden.
        AdjustShowStyleController.refreshSpreadShowStyle(getView(), getOperationPerm(), isLinkPage(), getAdjustModel());
        boolean isHiden = Arrays
                .asList(RptAdjustStatusEnum.RATIFY.status(),
                        RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status())
                .contains(getAdjustModel().getStatus());
        setReportPanel(isHiden || !getOperationPerm());
        // When the "CMLink" feature is listed, linkage buttons and fields are hidden.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            getView().setVisible(false,
                    new String[]{"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
        }

    }

    /**
     * 数据实体属性值变化监听
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every change marks the data as changed. Most changes also set the modified status at the
        // end, which prompts before refresh and difference calculation.
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        // Switching input mode is a display setting and does not count as a modification.
        if (("inputmode").equalsIgnoreCase(changesign)) {
            return;
        }
        if (changesign.startsWith("bcm_")) {//公共维度
            // Header dimension keys end in "_" plus the lowercased dimension number. For
            // "bcm_currencymembertree_currency" the match is "currency", compared ignoring case.
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);//维度编码
            for (CommDimensionEntry com1 : this.getAdjustModel().getCommDimensionEntries()) {
                if (!com1.getDimension().getNumber().equalsIgnoreCase(number)) {
                    continue;
                }
                DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
                Member member = null;
                // A parent member is redirected to a child. A member that cannot be resolved or is
                // not a leaf is refused and the field cleared. Clearing raises this event again
                // with a null value, which stores a null member.
                if (temp != null) {
                    IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(this.getModelId(),
                            com1.getNumber(), temp);
                    // The member on the entry stays null for both refusals, since member is set
                    // only in the accepting branch.
                    if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin"));
                        this.getModel().setValue(changesign, null);
                    }
                    //我司主体不允许选择关联主体以外的系统变量
                    else if (DimTypesEnum.MYCOMPANY.getNumber().equals(com1.getDimension().getNumber()) //我司主体
                            && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
                            && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())
                    ) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48",
                                        "fi-bcm-formplugin"));
                        //清空，然后往下执行
                        this.getModel().setValue(changesign, null);
                    } else  {
                        member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper
                                .getDimMembEntityNumByDimNum(node.getDimNumber()));
                        member.setDimension(com1.getDimension());
                        // When the selection was redirected, the child id is written back to the
                        // field. That write raises this event again with the child.
                        if (node.getId() != temp.getLong("id")) {// 父成员重定向到子成员时回写所选值
                            this.getModel().setValue(e.getProperty().getName(), node.getId());
                        }
                        // 处理分录行转换
                        if ("ChangeType".equalsIgnoreCase(com1.getDimension().getNumber())) {
                            // A change of ChangeType recomputes the summary values of every
                            // effective row.
                            convertRowData(getRealEffectRows());
                        }
                    }
                }
                // Stores the accepted member, or null when cleared, and caches the model.
                com1.setMember(member);
                this.cacheAdjustModel(adjust);
                break;
            }
            // A scenario change checks the scenario's SP configuration against the period field.
            if ("bcm_scenemembertree_scenario".equals(changesign)) {
                DimensionServiceHelper.checkSPConfig(false, (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"), this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
            }
            //币种维度变化时按场景中的币种精度设置金额格式
            if (("bcm_currencymembertree_currency").equals(changesign)) {
                // While a dimension-setting rebuild is running, currency changes are ignored. That
                // rebuild sets the field itself and applies formats afterwards.
                String dimSetting = this.getPageCache().get("DIM_SETTING");
                if (dimSetting != null) {
                    return;
                }
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Clearing the currency is not allowed. The old value is restored inside
                // beginInit/endInit so the restore raises no new change event.
                if (obj == null) {
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    this.getModel().beginInit();
                    this.getModel().setValue(changesign, oldValue);
                    this.getModel().endInit();
                    return;
                }
                // The new currency id is cached and the bottom form is told about it with
                // "changeCurrency".
                this.getPageCache().put("currencyId", obj.getString("id"));
                CommandParam com1 = new CommandParam("bcm_adjustoffset_entry",
                        "bcm_adjustoffset_bottom", "changeCurrency");
                sendMsg(this.getView(), com1);
                Object scenarioId = getView().getFormShowParameter().getCustomParam("scenarioId");
                String selectFields = "scaleentry.currency.id as id," + "scaleentry.currency.name as name,"//货币名
                        + "scaleentry.currency.number as number," + "scaleentry.scale as scale";
                DynamicObjectCollection scenarioColl = QueryServiceHelper.query("bcm_scenemembertree", selectFields,
                        new QFilter("id", "=", scenarioId).toArray());
                // The scale configured for this currency on the scenario sets the decimals, with 2
                // when it is absent. Scale 4 gives "#,##0.0000".
                int scale = 2;
                for (DynamicObject dy: scenarioColl) {
                    if (dy.getLong("id") == obj.getLong("id")) {
                        scale = dy.getInt("scale");
                        break;
                    }
                }
                StringBuilder sb = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
                Map<String, Object> features = new HashMap<>(16);
                List<Map<String, Object>> rangeList = new ArrayList<>(10);
                Map<String, Object> rangeMap = new HashMap<>(16);
                Map<String, Object> styleMap = new HashMap<>(16);
                // The format applies to the last three columns of the index map, over 2000 rows
                // from the header.
                rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
                Map<String, Integer> indexmap = this.createOrGetIndexMap();
                int size = indexmap.size();
                rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), size - 3);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 2000);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 3);
                rangeList.add(rangeMap);
                styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
                features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
                features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
                SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),
                        "adjustreport", Lists.newArrayList(features));
                //更新列显示
                AdjustModelUtil.setCvtBeforeColText(getEffectiveSheet(), this.createOrGetIndexMap(), null, null, this.getClientViewProxy(), "adjustreport");
                // The before-conversion currency is reset, so the next conversion starts over.
                this.getAdjustModel().setCvtBeforeCurrencyId(0L);
                this.setColumnVisble();
                this.cacheSpreadModel();
            }
            this.setTitle();
        } else if (changesign.equals("entity")) {// 主体值改变,更新分录币种
            // A new header entity re-derives each row's entity-based values and caches both
            // models.
            updateEntityCellCurrency();
            this.cacheAdjustModel(this.getAdjustModel());
            this.cacheSpreadModel();
        } else if (changesign.equals("bussnesstype")) {
            // An empty business type is refused by restoring the old value.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
                return;
            }
            String processNumber = null;
            // Only the two adjustment types are accepted: layer level sets process "CADJ", sub
            // level "ADJ". Any other value is reverted, processNumber stays null, and the process
            // lookup below finds nothing.
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                this.getAdjustModel().setProcess(processNumber);// 切换业务类型也要切换流程成员
            }
            else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                this.getAdjustModel().setProcess(processNumber);// 切换业务类型也要切换流程成员
            }
            else {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                this.getModel().setValue("businesstypetext", newValue.getText());
                this.getAdjustModel().setBussnesstype(newValue.getName());
            }
            // The process member for the new number replaces the Process entry's member on the
            // cached model. The header process field is then set without leaving the data marked
            // as changed.
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number",
                    new QFilter[] {new QFilter("model", "=", this.getAdjustModel().getModelId()),
                            new QFilter("number", "=", processNumber) });
            if (process != null) {
                //更新缓存中调整模型的流程成员
                for (CommDimensionEntry temp : this.getAdjustModel().getCommDimensionEntries()) {
                    if (temp.getDimension().getNumber().equals("Process")) {
                        temp.getMember().setId(process.getLong("id"));
                        temp.getMember().setNumber(process.getString("number"));
                        temp.getMember().setName(process.getString("name"));
                    }
                }
                this.cacheAdjustModel(this.getAdjustModel());
                // Clearing the field makes the next getAdjustModel call fetch the model again,
                // presumably from the cache just written.
                this.adjust = null;
                this.getModel().setDataChanged(false);//不需要弹框提示
                this.getModel().setValue(this.sugarF7Key("bcm_processmembertree", "Process"), process);
                this.getModel().setDataChanged(false);//清除脏数据
            }
        }
        else if ("number".equals(changesign)) {
            // Number, name and balance type are copied straight into the cached adjust model so it
            // stays in step with the header.
            this.getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            this.cacheAdjustModel(this.getAdjustModel());
        }
        else if ("name".equals(changesign)) {
            this.getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            this.cacheAdjustModel(this.getAdjustModel());
        }
        else if ("balancetype".equals(changesign)) {
            this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            this.cacheAdjustModel(this.getAdjustModel());
        }

        // Linkage display fields and the multi-currency text are display-only and do not mark the
        // entry as modified.
        if ("linkagename".equals(changesign) || "linkagenumber".equals(changesign)
                || ("multiplecurrencytext").equals(changesign)) {
            return;
        }
        setModifyStatus(true);
    }

    private void convertRowData(List<Integer> effectRows) {
        // 处理分录行转换
        Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create(); // 分录表格行转换需要处理的数据
        effectRows.forEach(row -> {
            groupDataTable.put(row, 0, "");
        });
        // 更新汇总数据
        handleMutiUpdateSummuryValue(groupDataTable);
        //处理动作事件
        doAfterSpreadEventHandle();
    }

    private void bindCtrlMapping() {
        // Adds a dynamic F7 property for each key in "f7MapFields" that the entity type does not
        // have yet. The field name minus its last "_" part is used as the base data entity.
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // 属性不存在时才新增F7字段
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"),
                        mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * 从F7字段标识中截取最后一个下划线之前的实体编码
     */
    private String unpackEntityNumber(String f7Key) {
        // "bcm_currencymembertree_currency" gives "bcm_currencymembertree". A key without "_"
        // throws, because lastIndexOf returns -1.
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies control instances for dynamic keys that have no designed control.
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Keys ending in "entity", other than the header "entity", reuse the "org" control under
        // the requested key, with merge-node filtering and this page as the F7 listener.
        if(ctrlKey.endsWith("entity")&& !ctrlKey.equals("entity")){
            BasedataEdit ed= (BasedataEdit) this.getControl("org");
            ed.setKey(ctrlKey);
            setOrgFilter(ed,-1,"bcm_mergenode");
            ed.addBeforeF7SelectListener(this);//向控件添加F7选择事件侦听器。
            e.setControl(ed);
        }else if (ctrlKey.startsWith("bcm_")){
            // "bcm_" keys get a single-member F7 for the dimension id cached under the key's last
            // segment in "f7KeyValueMap". An id of 0 stops with an exception.
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0) {
                throw new KDBizException("not found dimension number ->"+dimNum);
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimId, ctrlKey, this, false, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
                QFilter qf = new QFilter("model", "=", Long.valueOf(getAdjustModel().getModelId()));
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
            }
            e.setControl(sf7);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Results of the process and organisation selectors are written into the cell at the start
        // of the current selection. Empty results are ignored.
        if(evt.getActionId().endsWith("process")||evt.getActionId().endsWith("entity")||evt.getActionId().equals("org")){
            if(ObjectUtils.isEmpty(evt.getReturnData())){//过滤掉关闭返回空结果的情况
                return;
            }
            setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            Object input;
            // A list selection is written as "name|number" text, which the cell update resolves. A
            // single record is written as its id.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
            handleUpdateCellvalue(row, col, input);
        }else if("btn_copy".equals(actionId)){//复制
            String isSure= evt.getReturnData()==null?"false":(String) evt.getReturnData();
            if("true".equals(isSure)){
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。","RptAdjustOffsetPlugin_37","fi-bcm-formplugin",new Object[0]));
            }
        }else if("btn_cvtcurrencyset".equals(actionId)){//折算
            //先重新转换单元格中的原币值为本位币，然后再折算
            DynamicObject foreignCurrency = (DynamicObject) evt.getReturnData();
            //（校验）
            if (foreignCurrency != null){
                // Conversion needs a multi-currency configuration for the organisation and
                // business type. Without one the user is told where to set it up, and nothing
                // changes.
                boolean isExist = isExistMultipleCurrencyConfig();
                if(!isExist){
                    this.getView().showTipNotification(ResManager.loadKDString("未通过表所属组织和业务类型找到对应的币别，请在“调整抵销分录列表-分录折算设置”中进行配置。", "RptAdjustOffsetPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Storing the before-conversion currency first makes the later rate lookups use it
                // as their source currency.
                getAdjustModel().setCvtBeforeCurrencyId(foreignCurrency.getLong("id"));
                String cvtCurrNum = this.getCvtCurrencyNum();  //折算后币别编码

                setColumnVisble(); //设置列隐藏和显示

                // 恢复原币列的值
                Sheet sheet = getEffectiveSheet();
                final List<Integer> effectiveRows = new ArrayList<>(10);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int accountIndex = indexmap.get("Account");
                int entryRowTypeIndex = indexmap.get("entryrowtype");
                boolean isLinkPage = isLinkPage();
                int entrySourceIndex = indexmap.get("entrysource");
                // Normal rows (entry row type empty or "0") with an account are gathered into a
                // segment. The first row of another type rates the segment so far, recalculates,
                // and starts a new one. Example: rows 1 and 2 normal, 3 type "1", 4 normal rates
                // {1, 2} at row 3 and {4} after the loop.
                for (int i = 1; i < sheet.getMaxRowCount(); i++) {
                    if(isLinkPage){
                        //穿透进来时跳过分录来源为3的行
                        final String rowEntrySource = String.valueOf(sheet.getCell(i, entrySourceIndex).getValue());
                        if ("3".equals(rowEntrySource)) {
                            continue;
                        }
                    }
                    Object membid = sheet.getCell(i, accountIndex).getUserObject("membid");
                    Object entryRowValue = sheet.getCell(i, entryRowTypeIndex).getValue();
                    if(entryRowValue == null || "0".equals(String.valueOf(entryRowValue))){
                        if(membid != null){
                            effectiveRows.add(i);
                        }
                    }else {
                        Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                        getRow2RateMap(sheet,indexmap,effectiveRows,row2Rate);
                        rateSethandle(row2Rate,sheet,null);

                        if(isMultipleCurrency()) { //启用时回写并设一次列表头显值
                            AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"),cvtCurrNum, this.getClientViewProxy(), "adjustreport");
                        }
                        //计算当前行折本金额列
                        calMoney();
                        //重新开始一段分录的计算
                        effectiveRows.clear();
                    }
                }

                //恢复 “原币” 原折算前列显值
                AdjustModelUtil.setCvtBeforeColText(sheet,createOrGetIndexMap(),foreignCurrency.getString("name"), getPageCache().get("currencyName"),this.getClientViewProxy(),"adjustreport");

                // With no normal rows left there is nothing further to rate or convert.
                if (effectiveRows.size() == 0){
                    //没有有效分录行，无需执行汇率、折算和折本的计算
                    return;
                }
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet,indexmap,effectiveRows,row2Rate);

                rateSethandle(row2Rate,sheet,null);
                if(isMultipleCurrency()) { //启用时回写并设一次列表头显值
                    AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"),cvtCurrNum, this.getClientViewProxy(), "adjustreport");
                }
                //计算当前行折本金额列
                calMoney();
            }
        }else if("btn_modifyrate".equals(actionId)){//修改汇率
            // The dialog returns a rate type number, or "SuitRate" to pick each row's rate from
            // its account. Rows come from the cached selection in "spread_selectrows".
            String rateNumber = (String) evt.getReturnData();
            if (rateNumber != null){
                String selectRowsStr = this.getPageCache().get("spread_selectrows");
                if (selectRowsStr != null) {
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
                    Map<Integer, String> row2Rate = new HashMap<>(16);
                    //基于当前选中的行获得 row->userobj（id/number） 的MAP关系
                    Sheet sheet = getEffectiveSheet();
                    List<Long> accountIds = new ArrayList<>(10);
                    int entryRowTypeIndex = indexMap.get("entryrowtype");
                    Integer accountIndex;
                    Long accountId;
                    for (Integer row : selectRows) {
                        Object entryRowValue = sheet.getCell(row, entryRowTypeIndex).getValue();
                        // Only normal rows (entry row type empty) get a new rate. Generated rows
                        // keep theirs.
                        if(entryRowValue != null){//非正常分录不做处理
                            continue;
                        }
                        // For "SuitRate", the account id is stored first and replaced below by the
                        // account's rate type.
                        if("SuitRate".equals(rateNumber)){ //先记录科目，稍后按科目确定汇率
                            accountIndex = indexMap.get("Account");
                            accountId = (Long) sheet.getCell(row, accountIndex).getUserObject("membid");
                            if (accountId != null) {
                                accountIds.add(accountId);
                                row2Rate.put(row, accountId.toString());
                            }
                        }else {
                            row2Rate.put(row, rateNumber);
                        }
                    }
                    //按科目确定汇率时，加载科目的汇率类型
                    if (!accountIds.isEmpty()){
                        // Account exchange code "1" maps to ClosingRate, "2" to AverageRate and
                        // "3" to UserdefinedRate, and anything else to "1". Rows whose account is
                        // missing from the result would fail here.
                        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "exchange", new QFBuilder("id", "in", accountIds.toArray(new Long[0])).toArray());
                        Map<Integer, String> row2SuitRate = new HashMap<>(16);
                        row2Rate.forEach((row, rate) -> {
                            String exchange = accounts.get(Long.parseLong(rate)).getString("exchange");
                            switch (exchange) {
                                case "1":
                                    row2SuitRate.put(row, "ClosingRate");
                                    break;
                                case "2":
                                    row2SuitRate.put(row, "AverageRate");
                                    break;
                                case "3":
                                    row2SuitRate.put(row, "UserdefinedRate");
                                    break;
                                default:
                                    row2SuitRate.put(row, "1");
                                    break;
                            }
                        });
                        row2Rate = row2SuitRate;
                    }
                    // The flag makes rateSethandle use the chosen rate type as given and query
                    // rates for the merge node. It is removed once the call returns.
                    getPageCache().put("modifyrate", String.valueOf(true));
                    rateSethandle(row2Rate,sheet,null);
                    getPageCache().remove("modifyrate");
                }
            }
        }else if("btn_sharesetting".equals(actionId)) {// 股权投资分录关闭 提示设置结果
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {// 股权投资分录查询穿透
            openShareAdjustPage(evt);
        }else if("saveAsTmp".equals(actionId)) {
            // Opens the common entry page seeded with the saved template, this sheet and the
            // adjust model, with group numbering starting at 0.
            if(evt.getReturnData() != null){
                DynamicObject obj = (DynamicObject)evt.getReturnData();
                FormShowParameter fs =new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model",ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model",getModelId());
                fs.setCustomParam("maxgroup",0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fs);
            }
        }else if("dim_setting".equals(actionId)){//维度设置
            dealDimSetting(evt);
            refreshSheetStyle();
            setTitle();
        }else if("setstyle".equals(actionId)){//样式
            refreshSheetStyle();
            refreshSheetPermStyle();
        }
        doAfterSpreadEventHandle();
    }



    private void dealDimSetting(ClosedCallBackEvent evt) {
        // A dialog closed without a result leaves the page unchanged. "DIM_SETTING" is cached
        // during the rebuild so propertyChanged ignores the currency changes it causes.
        if(evt.getReturnData() != null){
            //维度设置
            getPageCache().put("DIM_SETTING","dimsetting");
            //1.获取之前数据，处理列的值
            AdjustModel oldAdjustModel = getAdjustModel();
            Sheet oldSheet = getEffectiveSheet();
            // The cached extra-currency map is cleared because the new layout may have different
            // currency columns.
            getPageCache().put("otherCurrencyMap",null);
            //2.维度重新初始化
            batchLoadAfterDimSettingSheet(oldAdjustModel,oldSheet,(AdjustModel) evt.getReturnData());

            showFromView("bottom_template","bcm_adjustoffset_bottom");
            getPageCache().remove("DIM_SETTING");
            // 列隐藏显示，计算金额这些
            setColumnVisble();
            convertRowData(getRealEffectRows()); //handle的计算金额都是有效成员行才能设置
        }
    }

    /**
     * 调整抵销分录分析表-维度设置后，批量重新加载表数据
     */
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel){
        //原维度的设置，除实体以外
        Map<String, Long> oldComMap = new HashMap<>(16);
        // Keeps the member id of each old header dimension except Entity, with 0 when unset. A
        // dimension moved from the header into the sheet can then fill its new column.
        oldAdjustModel.getCommDimensionEntries().stream().filter(dimEntry -> !"Entity".equals(dimEntry.getDimension().getNumber())).forEach(dimEntry -> {
            Long previous = oldComMap.put(dimEntry.getDimension().getNumber(), dimEntry.getMember() == null ? 0L : dimEntry.getMember().getId());
        });
        //转换为列的值 ，key=每一行  ，value= key(表穿动态列number) value= 表单列的值
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        // Old row values and effective rows are captured before the adjust model is replaced,
        // since initPage rebuilds the sheet from the new model.
        List<Integer> effectRows = this.getRealEffectRows();

        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        clearSpreadModel();
        adjust = newAdjustModel;
        initPage();
        // Rows up to the larger of the old and new row counts are written, so no old row is lost.
        int maxRow=Math.max(oldSheet.getMaxRowCount(),this.getEffectiveSheet().getMaxRowCount());
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        Object value = null;
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> entry : createOrGetIndexMap().entrySet()) {
                if ("Currency".equals(entry.getKey())) continue;
                // Effective rows take the former header member for a column whose dimension used
                // to be common. Example: Product set to 123 in the header and now a column gives
                // every effective row 123. Other cells keep their old value by column key.
                // Currency is skipped.
                if (isEffectiveRow && oldComMap.containsKey(entry.getKey())) {
                    value = oldComMap.get(entry.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(entry.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, entry.getValue(), value));
            }
        }
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        // If the new layout's merge-node member differs from the stored merge id, both the model
        // and the "entity" field take the new one.
        Optional<CommDimensionEntry> op = adjust.getCommDimensionEntries().stream().filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode")).findFirst();
        if (op.isPresent() && adjust.getMergeId() != op.get().getMember().getId()) {
            adjust.setMergeId(op.get().getMember().getId());
            this.getModel().setValue("entity", op.get().getMember().getId());
        }
        // 更新数据
        cacheAdjustModel(adjust);
        cacheSpreadModel();
    }


    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = this.getHeader(args.getC());
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        String number = header.getDimensions().get(0).getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        QFilter filtdetail = new QFilter("1", "=", 1);

        // Shared members are excluded except on organisation columns.
        if (!entitysign.equals("bcm_entitymembertree")&&!entitysign.equals("bcm_mergenode")) {
            //不是实体维度则排除共享成员
            filtdetail.and( new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        }
                // Year, period and scenario default to the entry's own. Account lookups instead
                // use the header year and period fields when they are set.
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(this.getAdjustModel().getModelId()), this.getAdjustModel().getYearId()).getNumber();
                String periodId = this.getAdjustModel().getPeriodId() + "";
                String sceneId = this.getAdjustModel().getScenarioId() + "";
                if (!entitysign.equals("bcm_entitymembertree")&&!entitysign.equals("bcm_mergenode")) {
                    if (entitysign.equals("bcm_accountmembertree")) {//科目的年
                        DynamicObject tempFy = (DynamicObject) this.getModel().getValue("bcm_fymembertree_year");
                        if (tempFy != null) {
                            yearNum = tempFy.getString("number");
                        }

                        DynamicObject tempPeriod = (DynamicObject) this.getModel().getValue("bcm_periodmembertree_period");
                        if (tempPeriod != null) {
                            periodId = tempPeriod.getString("id");
                        }
                    } else if (entitysign.equals("bcm_audittrialmembertree")) {
                        QFilter qf = new QFilter("datasource", "=", "3");
                        qf.and("isleaf", "=", "1");
                        qf.and("model","=", getModelId());
                        filtdetail.and(qf);
                    }else if (entitysign.equals("bcm_currencymembertree")){//币别
                        QFilter qf = new QFilter("isleaf", "=", "1");
                        qf.and("number","not in", new String[]{"EC","DC"});
                        filtdetail.and(qf);
                    } else if(AdjustDimRedirectHelper.isNoSupportRedirct(number)){//不支持重定向的维度只取明细成员
                        filtdetail.and(new QFilter("isleaf", "=", "1"));
                    }
                }else {
                    // Organisation columns use the same subtree rules as getOrgFilter. The sign is
                    // then normalised, so merge-node columns search the entity member tree.
                    for (QFilter qf : this.getOrgFilterList(this.parseOrgScope(), args.getR(), entitysign)) {
                        filtdetail.and(qf);
                    }
                    entitysign = "bcm_entitymembertree";
                }
                this.spreadF7LookUpDataFilter(filtdetail,args);
                args.setCountEnd(10);
                // Permission filtering is off only for organisation columns in related processes.
                boolean needPerm = (!entitysign.equals("bcm_entitymembertree")) || !OrgRelaProcessMembPool.isRelaProcess(this.adjust.getProcess());
                SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entitysign, number, args, this.getModelId(), filtdetail, yearNum, periodId, true, sceneId, needPerm);
    }

    /**
     * 股权投资分录设置结果提示
     */
    private void showShareentirySettingTip(ClosedCallBackEvent evt ) {
        // Shows the result of the share-setting dialog when it returned an OperationResult.
        Object returnData = evt.getReturnData();
        if (returnData instanceof OperationResult) {
            OperationResult handleShare= (OperationResult)returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", this.getView(), null);
        }
    }

    /**
     * 股权投资分录查询穿透：打开返回的分录（当前分录除外）
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        // Opens the entry chosen in the share search unless it is this one. The result is expected
        // to be a Long id.
        Object returnData = evt.getReturnData();
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }


	/**
	 * 给定汇率组
	 * 
	 * @param row2Rate
	 */
	private void rateSethandle(Map<Integer, String> row2Rate, Sheet effectiveSheet, Set<String> fillColIndexSet) {

		// Fills the rate column of each given row, and the per-currency rate columns when the
		// entry is multi-currency, then lets updateByRate derive the converted amounts. Any
		// exception in the loop only sets notExistRate, so the rows done before it keep their
		// values and the user sees a tip.
		List<String> dimensionNumList = DimensionServiceHelper.getDimensionNumListByModel(getModelId());
		IPageCache pageCache = this.getPageCache();
		String srcCurrencyNum = getSrcCurrencyNum();
		String cvtCurrNum = getCvtCurrencyNum();

		Long sourceCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();

		long modelId = getModelId();
		List<Map<String, Object>> cellValues = new ArrayList<>(10);

		boolean notExistRate = false, existPartRate = false;

		// 是否来自修改汇率处理
		boolean isFromModifyRate = pageCache.get("modifyrate") != null;
		// Rate models are cached per organisation and target currency within this call, so rows of
		// the same organisation query rates once.
		Map<String, RateModel> orgRateModel = new HashMap<>(16);

		try {
			Map<String, Integer> indexmap = createOrGetIndexMap();

			boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(getModelId());

			RateModel rateModel = null;
			BigDecimal rateAnnexed = null;
			Map acctTypeAndChangeWay = null;
			Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter = null;
			Map<String, Pair<Long, String>> yearAndScenAndPeriod = getYearAndScenAndPeriod();

			// Account types and change-type rules are loaded once for all rows, and only when
			// entry exchange rates apply and the call does not come from the modify-rate dialog.
			if (!isFromModifyRate && isEntryExchangeRate) {
				acctTypeAndChangeWay = getAccAndChange(row2Rate, effectiveSheet, indexmap);
				seqUserDefGroupNotFilter = RptAdjustEntryCopyHelper.getSeqGroupNotFilter(modelId, yearAndScenAndPeriod);
			}

			List<String> cvtCurrencyNumbers = getCvtCurrencyNumberList(cvtCurrNum);

			for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {

				for (String cvtCurrencyNumber : cvtCurrencyNumbers) {

					Integer rowIndex = entry.getKey();
					String rateNumber = entry.getValue();
					String realCvtCurrencyNumber = resloveRowCurrency(rowIndex, cvtCurrencyNumber).p2;

					// The primary currency fills "rate". Other currencies fill "rate_" plus their
					// number.
					int orgCol = indexmap.get("Entity"), col = indexmap.get("rate");

					if (!cvtCurrNum.equals(cvtCurrencyNumber)) {
						col = indexmap.get(getCvtColumnKey("rate", cvtCurrencyNumber));
					}

					// A non-null set limits filling to the listed "row_col" cells.
					if (fillColIndexSet != null && !fillColIndexSet.contains(rowIndex + "_" + col)) {
						continue;
					}

					boolean isMultiply = true;
					BigDecimal rateValue = BigDecimal.ZERO;

					realCvtCurrencyNumber = resloveRowCurrency(rowIndex, realCvtCurrencyNumber).p2;

					// In a multi-currency entry, a target currency equal to the source gets rate 1
					// without any lookup.
					if (isMultipleCurrency() && srcCurrencyNum.equals(realCvtCurrencyNumber)) {
						rateValue = BigDecimal.ONE;
					} else {
						Cell orgCell = effectiveSheet.getCell(rowIndex, orgCol);

						// Rows without an entity member are skipped and keep their current rate.
						if (orgCell == null || orgCell.getUserObject("membid") == null)
							continue;

						String orgId = String.valueOf(orgCell.getUserObject("membid"));

						// The cache key uses the row's organisation even when the query below uses
						// the merge node.
						String orgRateModelKey = orgId + "_" + cvtCurrencyNumber;
						if (orgRateModel.containsKey(orgRateModelKey)) {
							rateModel = orgRateModel.get(orgRateModelKey);
						} else {
							// Without entry exchange rates, or from the modify dialog, rates are
							// read for the merge node rather than the row's organisation.
							if (!isEntryExchangeRate || isFromModifyRate) {
								orgId = Long.toString(getAdjustModel().getMergeId());
							}

							// A failed rate query clears this row's rate and moves to the next
							// currency.
							try {
								rateModel = ExchangeQueryService.queryExchange(modelId, getAdjustModel().getScenarioId(),
										getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
										Long.parseLong(orgId), srcCurrencyNum, realCvtCurrencyNumber);
							} catch (Exception e) {
								notExistRate = true;
								setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber,
										rowIndex, col);
								continue;
							}
							orgRateModel.put(orgRateModelKey, rateModel);
						}

						isMultiply = rateModel.isMultiply();
						rateValue = rateModel.getRateByNumber(rateNumber);

						// Per-entry exchange rules may replace the rate type: a user-defined
						// rule's rate type, or an adaptive rate from account type and change type.
						if (!isFromModifyRate && isEntryExchangeRate) {

							int accCol = indexmap.get("Account"), changeCol = indexmap.get("ChangeType");
							Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
							Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);

							String orgNumber = null;

							// An organisation cell without a member number falls back to the merge
							// node, using its id and number.
							if (orgCell.getUserObject("membnumber") == null) {
								orgId = Long.toString(getAdjustModel().getMergeId());

								QFilter filter = new QFilter("id", "=", orgId);
								DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree",
										"id,number", new QFilter[] { filter });
								orgNumber = member.getString("number");
							} else {
								orgNumber = String.valueOf(orgCell.getUserObject("membnumber"));
							}

							// Without both an account and a change type, the rate chosen by rate
							// type is left unwritten for this row.
							if (accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null
									|| changeCell.getUserObject("membnumber") == null) {
								continue;
							}

							String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
							String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
							Map<String, String[]> scopeMap = getScope(effectiveSheet, dimensionNumList, indexmap,
									rowIndex);

							String rateAnnexedNumber = RptAdjustEntryCopyHelper.getConvertRateNumber4UserDef(modelId,
									yearAndScenAndPeriod, scopeMap, orgId, orgNumber, seqUserDefGroupNotFilter,
									sourceCurrencyId, srcCurrencyNum,
									Long.parseLong(getCvtCurrencyId(realCvtCurrencyNumber)),
									realCvtCurrencyNumber);

							// "hasCvtNumber" keeps the rate already chosen by rate type. An empty
							// result uses the adaptive rate.
							if (!"hasCvtNumber".equals(rateAnnexedNumber)) {
								if (StringUtils.isEmpty(rateAnnexedNumber)) {
									try {
										rateAnnexed = RptAdjustEntryCopyHelper.getAdaptiveRate(rateModel,
												acctTypeAndChangeWay, accNumber, changeTypeNumber);
									} catch (Exception e) {
										notExistRate = true;
										setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber,
												rowIndex, col);
										continue;
									}
								} else {
									rateAnnexed = rateModel.getRateByNumber(rateAnnexedNumber);
								}

								if (rateAnnexed != null) {
									rateValue = new BigDecimal(rateAnnexed.toString());
								}
							}

						}
					}

					// A zero rate counts as missing: the cell is cleared and the tip is shown at
					// the end.
					if (BigDecimal.ZERO.compareTo(rateValue) == 0) {
						notExistRate = true;
						setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber, rowIndex, col);
						continue;
					}

					// Rates quoted the other way round are inverted to 16 decimals, rounded half
					// up; a quoted 8 becomes 0.125.
					BigDecimal rate = isMultiply ? rateValue : BigDecimal.ONE.divide(rateValue, 16,
							BigDecimal.ROUND_HALF_UP);

					getAdjustSheetHandler().setCellValue(rowIndex, Integer.valueOf(col), rate);

					// The primary currency is passed as null so the helper updates the base
					// converted columns. Other currencies pass their number.
					AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues,
							rate, cvtCurrNum.equals(cvtCurrencyNumber) ? null : cvtCurrencyNumber);
				}
			}
		} catch (Exception e) {
			notExistRate = true;
		}

		// Updates are sent to the client in one batch before the amounts are recalculated.
		mergeInvokeUpdateValueCommands(cellValues);
		calMoney();

		// One tip for all rows without a rate.
		if (notExistRate) {

			String msg = ResManager.loadKDString("无相关汇率，请先在汇率管理中维护，或者直接输入汇率。",
					"RptAdjustOffsetPlugin_39", "fi-bcm-formplugin", new Object[0]);
			String str = ResManager.loadKDString("部分分录行的科目", "RptAdjustOffsetPlugin_40",
					"fi-bcm-formplugin", new Object[0]);

			this.getView().showTipNotification(existPartRate ? (str + msg) : msg);
		}

	}

	private void setNullRate(Sheet effectiveSheet, String cvtCurrNum, List<Map<String, Object>> cellValues,
			Map<String, Integer> indexmap, String cvtCurrencyNumber, Integer rowIndex, int col) {

		// Does nothing when the rate cell is already empty. Otherwise it clears the cell and its
		// derived amounts, pushes the update to the client and caches the sheet.
		Cell cell = effectiveSheet.getCell(rowIndex, col);

		if (cell.getValue() != null) {
			AdjustModelUtil.setBigDecimalValue(cell, null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, col, null));
			AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, null,
					cvtCurrNum.equals(cvtCurrencyNumber) ? null : cvtCurrencyNumber);

			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
			cacheSpreadModel();
		}
	}

	private List<String> getCvtCurrencyNumberList(String cvtCurrencyNum) {
		// The primary currency comes first, followed by each other currency found in the sheet's
		// per-currency columns. Non-multi-currency entries get only the primary.
		List<String> cvtCurrencyNumbers = new ArrayList<>(10);

		if (isMultipleCurrency()) {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
			List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String cvtCurrNum = dimMember.getNumber();

				if (!cvtCurrencyNum.equals(cvtCurrNum)) {
					cvtCurrencyNumbers.add(cvtCurrNum);
				}
			}
		} else {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
		}
		return cvtCurrencyNumbers;
	}

	private String getCvtColumnKey(String key, String cvtCurrencyNumber) {
		// "rate" with "USD" gives "rate_USD", the form getMultipleCurrency parses back.
		return key + "_" + cvtCurrencyNumber;
	}

	private String getCvtCurrencyNum() {
		// A sheet with a Currency column converts to "EC". Without one, the header currency field
		// decides and must be set.
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		String cvtCurrencyNum;
		if (currIndex == null) { // 没有币种列时取表头币种
			DynamicObject curr = (DynamicObject) getModel().getValue("bcm_currencymembertree_currency");
			cvtCurrencyNum = curr.getString("number");
		} else { // 有币种列时使用EC
			cvtCurrencyNum = "EC";
		}
		return cvtCurrencyNum;
	}

	private String getCvtCurrencyId(String number) {

		// The id is kept in the page cache under the currency number plus "_id" after the first
		// query.
		String cvtCurrencyId = this.getPageCache().get(number + "_id");
		// A number with no member in this model would fail on the missing record.
		if (cvtCurrencyId == null) {
			QFilter idFilter = new QFilter("number", "=", number);
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
					"id", new QFilter[] { idFilter, modelFilter });

			cvtCurrencyId = currency.getString("id");
			getPageCache().put(number + "_id", cvtCurrencyId);
		}

		return cvtCurrencyId;
	}

	private String getSrcCurrencyNum() {
		// The source currency is the member for the entry's before-conversion currency id, looked
		// up in the model's member cache.
		return MemberReader.findCurrencyMemberById(
				MemberReader.findModelNumberById(getAdjustModel().getModelId()),
				getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Sets up selectors for header fields before they open: callbacks and captions, filters
		// per dimension, and refusals where changes are not allowed.
		super.beforeF7Select(event);
		String key = event.getProperty().getName();

		if ("bcm_mycompanymembertree_mycompany".equals(key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
			source.setIncludeVar(true);
		}
		FormShowParameter formShowParameter = event.getFormShowParameter();
		// Process selectors return through closedCallBack under their own key. The caption names
		// the adjust type for the page's "opentype".
		if (key.endsWith("process")) {
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(
					String.format(ResManager.loadKDString("过程成员-%s", "RptAdjustOffsetPlugin_42",
							"fi-bcm-formplugin", new Object[0]),
							AdjustTypeEnum.getAdjustTypeByVal((String) this.getFormCustomParam("opentype")).getName()));
		} else if (key.equals("entity")) {

			// Once the Entity dimension has a member, or ifComCanChange refuses, the merge node
			// cannot change, and the exception stops the selector from opening.
			for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
				if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())
						&& com.getMember() != null) {
					throw new KDBizException(
							ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。",
									"RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
				}
			}

			if (!ifComCanChange())
				throw new KDBizException(
						ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。",
								"RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));

		} else if (key.endsWith("entity") || key.equals("org")) {
			// Other organisation selectors return through closedCallBack, which writes the choice
			// into the selected cell. The consolidation scheme and de-duplication flag go with
			// them.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(
					ResManager.loadKDString("组织成员-", "RptAdjustOffsetPlugin_44", "fi-bcm-formplugin",
							new Object[0]));
			formShowParameter.setCustomParam("modelId", this.getModelId());
			DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
			if (cslScheme != null) {
				formShowParameter.setCustomParam("cslscheme", cslScheme.getLong("id"));
			}

			formShowParameter.setCustomParam("isAdjustOrg", "1");
			formShowParameter.setCustomParam("needDistinctNumber", "true"); // 查询成员是否需要去重
		} else if (key.endsWith("period")) {
			// 校验情景的SP配置，并按情景过滤期间
			DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario");
			// Periods are checked against the scenario's SP configuration and then filtered for
			// that scenario.
			DimensionServiceHelper.checkSPConfig(true, scenarioDy, this.getModelId(), this.getModel(),
					"bcm_periodmembertree_period");
			DimensionServiceHelper.buildPeriodFilter(this.getModelId(), scenarioDy.getLong("id"),
					formShowParameter);
		}
		
		// User-defined selectors are limited to this model and this dimension's members. The
		// dimension id is read from the cached "f7KeyValueMap".
		if (key.startsWith("bcm_userdefinedmembertree")) {
			String number = splitDimNumByF7key(key);
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
			bdEdit.getQFilters().add(new QFilter("model", "=", getAdjustModel().getModelId()));
			bdEdit.getQFilters().add(new QFilter("dimension.number", "=", number));
			// 按维度过滤
			Map<String, Object> f7map = (Map<String, Object>) SerializationUtils
					.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);// Key为维度编码
			Long dimId = Long.parseLong(String.valueOf(f7map.get(number)));
			event.getCustomQFilters().add(new QFilter("dimension.id", "=", dimId));
		}
		// Catalogs of type "3" or at root level. Non-administrators see only those their
		// permission class allows.
		if (key.equalsIgnoreCase("templatecatalog")) {
			PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
			QFilter model = new QFilter("model", "=", getModelId());
			QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);

			boolean isAdmin = MemberPermHelper
					.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
			QFilter finalFilters = model.and(type);
			if (!isAdmin) {
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id",
						finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps.values());
				// With no permitted catalogs, "1 = 0" makes the filter match nothing.
				if (CollectionUtils.isEmpty(ids)) {
					finalFilters.and("1", "=", 0);
				} else {
					finalFilters.and("id", "in", ids);
				}
			}
			event.setCustomQFilters(Collections.singletonList(finalFilters));

		} 
		// The audit-trial field offers only leaf members with datasource "3", as its cell selector
		// does.
		if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
			QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			qf.and("datasource", "=", "3");
			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}
			event.getCustomQFilters().add(qf);

		}
		
	}


    @Override
    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
        // Typed lookups in dimension-mapped columns are narrowed to members mapped to the row's
        // account. Account lookups exclude calculated members.
        Cell cell = getHeader(args.getC());
        if (cell.getDimensions().size() == 0) {
            return;
        }

        // 维度编码
        String number = cell.getDimensions().get(0).getNumber();
        String entitysign = (String) cell.getUserObject("entitysign");
        if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {
            int row = args.getR();
            QFilter dimMapFilter = getDimMapFilter(number, row);
            if (dimMapFilter != null) {
                filter.and(dimMapFilter);
            }
        } else if ("bcm_accountmembertree".equals(entitysign)) {
            filter.and(new QFilter("iscaltype", "=", false));
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // The "mycompany" selector also offers system variables.
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            f7.setIncludeVar(true); // 被组织F7
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        // The original value is the dimension record passed by spreadF7Click. Its number picks the
        // filter.
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            Object originalValue = event.getOriginalValue();
            if (originalValue instanceof DynamicObject) {
                DynamicObject orgVal = (DynamicObject) originalValue;
                String dimNumber = orgVal.getString("number");
                // 科目则过滤非叶子及计算数
                if ("Account".equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    // Account: non-leaf members or members that are not calculated. Currency:
                    // anything except "EC" and "DC".
                    f7.setCustomFilter(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
                } else if ("Currency".equals(dimNumber)) {//币种，过滤条件为DC和EC之外
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    f7.setCustomFilter(new QFilter("number", "not in", new String[]{"EC", "DC"}));
                } else {
                    String fieldmapped = orgVal.getString("fieldmapped");
                    // 维度控制
                    // fieldmapped有值说明维度有映射关系
                    if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || !StringUtils.isEmpty(fieldmapped)) {
                        // Mapped dimensions are limited to members mapped to the row's account.
                        // InterCompany is also limited to leaves, even when no mapping applies.
                        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                        int row = event.getRow();
                        QFilter dimMapFilter = getDimMapFilter(dimNumber, row);
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                            if (dimMapFilter == null) {
                                dimMapFilter = new QFilter("isleaf", "=", "1");
                            } else {
                                dimMapFilter.and("isleaf", "=", "1");
                            }
                        }
                        if (dimMapFilter != null) {
                            f7.setCustomFilter(dimMapFilter);
                        }
                    }
                }
            }
        }
    }

    private QFilter getDimMapFilter(String dimNumber, int row) {
        // Returns null, meaning no restriction, when the row has no account or the account has no
        // mapping for this dimension.
        QFilter qFilter = null;
        Cell account = getHeaderBySignAndRow("bcm_accountmembertree", row);
        if (account != null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, getPageCache());
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            if (dimIds != null) {
                qFilter = new QFilter("id", "in", dimIds);
            }
        }
        return qFilter;
    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        this.setModifyStatus(true);

    }

    /**
     * 初始化页面视图面板
     * 将该实体下的维度信息设置到视图中
     */
    private void initPageViewPanel() {
        // Builds the header panel with one F7 per common dimension, pushes its metadata to the
        // client, and records the keys starting with "bcm_" so later requests can re-add the
        // fields.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap, getAdjustModel(), false);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        // 处理各个维度的缓存
        StringBuilder sb = new StringBuilder();
        // Keys are joined with ";" and the trailing one removed, for example "bcm_a_x;bcm_b_y".
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // 缓存处理,去除最后一个;
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
        // 刷新视图
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * 按调整模型的公共维度成员设置F7默认值
     */
    private void initDefaultFirstMemberFromModel() {
        // Each preset member is shown in its field with id, number and name taken from the member
        // cache, not loaded from the database.
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            // 组织维度不带默认值；往来组织维度在checkIcEnt不通过时也不带
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())
                    || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() != null) {
                IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(),
                        entityNum, Long.valueOf(e.getMember().getId()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            }
        }
        // Reports any errors collected while the defaults were set.
        this.afterCollectError();
    }

    private void addF7Items(ContainerAp<Container> pageviewpanel, AdjustModel amodel, boolean locked) {
        // 公共F7
        BasedataField basedata = null;

        // 放置公共F7 kv
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());

        // The process in the show parameters decides which dimensions are locked.
        String process = (String) this.getView().getFormShowParameter().getCustomParam("process");
        // 锁定的f7
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);

        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            // 调整报表隐藏合并节点
            if ("bcm_mergenode".equals(e.getNumber())) {
                continue;
            }
            // 往来组织维度在checkIcEnt不通过时跳过
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) &&
                    !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }

            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            // 不显示展开按钮
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            // 处理需要锁定的框
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            // The key is the member entity and dimension number joined with "_" and lowercased.
            // The cached dimension ids are therefore keyed by lowercase numbers, matching
            // splitDimNumByF7key on any field key.
            String f7key = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber())
                    .toLowerCase(Locale.ENGLISH);
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("h");
            f7Field.setField(basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            // 隐藏控制
            f7Field.setHidden(this.isConmmonF7Hidden());
            // Every dimension listed for the process locks its own field. The flag is reset
            // afterwards so the next field starts unlocked.
            if (locked) {
                f7Field.setLock("new,edit,view");
                // 当且仅当只要锁定一次
                locked = false;
            }

            // 判断自定义维度维度值设置
            if ((boolean) this.queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                // Dimensions for which the user-defined setting returns true get an empty
                // visibility setting.
                f7Field.setVisible("");
            }
            // 设置字段展示的属性
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            // 设置实体,仅支持成员基础资料
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);

            // 缓存处理,缓存键值取f7key中最后一个_之后的维度编码
            f7KeyValueMap.put(splitDimNumByF7key(f7key), e.getDimension().getId());


            pageviewpanel.getItems().add(f7Field);

        }

        // The cache is read by onGetControl and beforeF7Select to find dimension ids.
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));

    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        // Looks up the user-defined setting for this dimension under the entry's permission class.
        // Only its first element is read here.
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    /**
     * 重写F7是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        return false;
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // For "bcm_currencymembertree" and "Currency" this gives
        // "bcm_currencymembertree_currency", the key propertyChanged checks.
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 根据f7key分割维度使用
     */
    private String splitDimNumByF7key(String f7key) {
        // "bcm_userdefinedmembertree_ud1" gives "ud1". A key without "_" is returned whole.
        return f7key.substring(f7key.lastIndexOf('_') + 1);

    }

    /**
     * 是否是自定义维度
     **/
    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        // Reads the zoom from the "zoomChange" parameter, with 1 when absent.
        String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
        if (StringUtils.isNotEmpty(zoom)) {
            return new BigDecimal(zoom);
        }
        return BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Zoom changes are passed on to the embedded bottom form.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(this.getView(), com);
    }

    @Override
    public void registerListener(EventObject evt) {
        // The template catalog field needs this page as listener so beforeF7Select can filter
        // catalogs. On link pages the ten page-up and page-down buttons for the mapping tabs are
        // registered.
        super.registerListener(evt);
        BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        if (isLinkPage()) {
            this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7",
                    "pageup8", "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
                    "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");

        }
        BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
        if (permissionClass != null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        // The helper works out which other cells change with the edited one. Those values go
        // through the sheet handler, amounts are recalculated, and the row is marked changed.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell,
                indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);
        cellValues.forEach(cell -> getAdjustSheetHandler().setCellValue((Integer) cell.get(SpreadProperties.UpdataValueMethod.R.k()), (Integer) cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k())));
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());

    }

    /**
     * 重写处理单据行列变更后事件,刷新金额
     */
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Inserted or removed rows and columns change totals, so the entry is marked modified and
        // amounts recalculated.
        super.RemoveOrAddRowCol(e);
        this.setModifyStatus(true);
        calMoney();
    }

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        // Rows added by column-to-row handling get the same styles as pasted rows. The first
        // operation datum is the start row and the list size the count.
        super.handleDealCol2RowAfterEvent(e);
        // 增加保持样式
        if(EventConstant.ActionName.ADD_ROW==e.getActionName()){
            repairSpreadStyle(((AskExcuteInfo) e.getSource()).getOperationdata().get(0),((AskExcuteInfo) e.getSource()).getOperationdata().size());
        }
    }

    @Override
    protected void dealSpecialCellValue(Cell selectCell) {
        // Any special-cell edit marks the entry modified. The row flags below are adjusted only on
        // link pages.
        this.setModifyStatus(true);
        if (isLinkPage()) {
            // 处理影响行中各个标记
            Sheet sheet = this.getEffectiveSheet();
            Integer rowNum = selectCell.getRow();
            Integer colNum = selectCell.getCol();
            Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());

            // Editing source marks it 4. Editing row type resets it to 0. Editing group or
            // sequence clears the cell and removes the row's background, detaching it from its
            // group.
            if (colNum.equals(indexMap.get("entrysource"))) {
                cell.setValue(4);
            } else if (colNum.equals(indexMap.get("entryrowtype"))) {
                cell.setValue(0);
            } else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
                // 清除影响关系，行样式，是否脏行
                cell.setValue(null);
                List<Map<String, Object>> cellValues = new ArrayList<>(8);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                // 增加样式
                SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNum,
                        0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
                // 设置边框
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNum, 0,
                        1, sheet.getMaxColumnCount(), "#C0C0C0");
            }
            addChangeDataSign(selectCell.getRow());
        }
    }

    @Override
    protected void afterSubmit() {
        // After submit the bottom panel is hidden and the bottom form locked. After back both are
        // undone. After ratify only the panel is hidden.
        setReportPanel(true);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(this.getView(), com);
    }

    @Override
    protected void afterBack() {
        setReportPanel(false);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(this.getView(), com);
    }

    @Override
    protected void afterRatify() {
        setReportPanel(true);
    }


    @Override
    public void setEnable() {
        super.setEnable();
    }

    /**
     * 获取科目及变动字
     */
    private Map getAccAndChange(Map<Integer, String> row2Rate, Sheet effectiveSheet, Map<String, Integer> indexmap) {
        // Collects the account and change-type numbers of rows that have both and loads their
        // account types and change rules in one call.
        List<String> changeTypeNums = new ArrayList<>(10);
        List<String> acctNums = new ArrayList<>(10);
        for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {
            Integer rowIndex = entry.getKey();
            int accCol = indexmap.get("Account");
            int changeCol = indexmap.get("ChangeType");

            Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
            Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
            if (accCell != null && changeCell != null && accCell.getUserObject("membnumber") != null && changeCell.getUserObject("membnumber") != null) {
                // 科目编码
                String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
                // 变动字编码
                String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
                if (!StringUtils.isEmpty(changeTypeNumber)) {
                    changeTypeNums.add(changeTypeNumber);
                }
                if (!StringUtils.isEmpty(accNumber)) {
                    acctNums.add(accNumber);
                }
            }


        }
        return RptAdjustEntryCopyHelper.getAcctTypeAndChangeWay(this.getModelId(), acctNums, changeTypeNums);
    }

    private Map<String, String[]> getScope(Sheet effectiveSheet, List<String> dimensionNumList, Map<String,
            Integer> indexmap, Integer rowIndex) {
        // Builds the dimension scope used by per-entry exchange rules: the row's member number for
        // each dimension that adjustments include, or for each user-defined dimension column.
        // Entity and dimensions missing from the sheet are left out.
        HashMultimap<String, String> multiMap = HashMultimap.create();
        Map<String, String[]> scopeMap = new HashMap<>(16);
        for (String dimNumber : dimensionNumList) {
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            if (!indexmap.containsKey(dimNumber)) {
                continue;
            }
            Integer colIndex = indexmap.get(dimNumber);
            Cell cell = effectiveSheet.getCell(rowIndex, colIndex);
            // A cell without a member number yields the string "null", because String.valueOf
            // receives a null object.
            String memNumber = String.valueOf(cell.getUserObject("membnumber"));
            // 调整包含的维度
            if (!StringUtils.isEmpty(dimNumber) && ConvertScopeUtil.isIncludeDim4Adjust(dimNumber)
                    // 自定义维度
                    || "bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))
                    // 不在NOT_DIMENSION中，且不以rate、credit、debit开头
                    && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate") && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")) {
                multiMap.put(dimNumber, memNumber);
            }
        }

        // 处理多值维度
        multiMap.asMap().forEach((key, value) -> {
            // Each dimension ends up with the distinct member numbers collected for it, here at
            // most one per row.
            String[] ss = scopeMap.put(key, value.toArray(new String[0]));
        });
        return scopeMap;
    }


	/**
	 * 根据调整裸数据模型获取年+期间+场景的索引
	 */
	private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {

		// Delegates to the helper that keys the entry's year, scenario and period.
		return AdjustOffsetHelper.getYearAndScenAndPeriod(getAdjustModel());
	}

	/* 多币别计算时排除差额辅助币别计算行 */
	@Override
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// Only multi-currency entries exclude rows. Rows whose entry row type passes the
		// difference test are left out of calculation. An empty type counts as 0.
		if (!isMultipleCurrency()) {
			return true;
		}
		if (!indexmap.containsKey("entryrowtype")) {
			return true;
		}
		int entryRowTypeColIndex = indexmap.get("entryrowtype");

		Cell cell = effectiveSheet.getCell(rowIndex, entryRowTypeColIndex);

		int rowTypeCol = cell.getValue() == null ? 0
				: Integer.parseInt(StringUtils.isEmpty(cell.getValue().toString()) ? "0" : cell.getValue().toString());

		return !AdjustConvertUtil.getDiffTest().test(rowTypeCol);

	}

	/*
	 * 是否支持多币别录入 由表单自定义参数MULTIPLECURRENCY或根据多币别调整裸数据生成的调整单带入
	 */
	private boolean isMultipleCurrency() {
		// Multi-currency applies when the page converts, when the "multiplecurrency" parameter is
		// "1", or when the entry itself is marked "1".
		return isConvert() || "1".equals(getFormCustomParam("multiplecurrency"))
				|| "1".equals(getAdjustModel().getMultiplecurrency());
	}

	/**
	 * 从页面数据提取币别编码（按动态列顺序） 返回的是币别维度成员集合
	 */
	@Override
	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		// Currency numbers come from the keys of per-currency columns. "debit_USD", "credit_USD"
		// and "rate_HKD" give USD and then HKD. The LinkedHashSet keeps column order without
		// repeats, and unknown numbers are skipped.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Set<String> numberSet = new LinkedHashSet<>();
		for (java.util.Map.Entry<String, Integer> item : indexmap.entrySet()) {
			String key = item.getKey();
			if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_")
					|| key.startsWith("summoney_"))) {
				String[] split = key.split("_");
				if (split != null && split.length > 1) {
					numberSet.add(key.split("_")[1]);
				}
			}
		}
		List<DimMember> memberList = new ArrayList<>(10);
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		if (!numberSet.isEmpty()) {
			for (String curNum : numberSet) {
				IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
				if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
					continue;
				}
				Dimension dim = new Dimension(null, "Currency", null);
				DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
				memb.setId(orgNode.getId());
				memberList.add(memb);
			}
		}

		// 把本位币也加入
		if (isIncludeDefaultCurrency) {
			// The default currency comes from "selectOrgId", "yearId" and "perioId" in the page
			// cache, which must all be present when it is requested.
			DynamicObject de = OrgCurrencyServiceHelper
					.getCurrencyDynByIdThrow(
							Long.valueOf(Long.parseLong(this.getPageCache().get("selectOrgId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("yearId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("perioId"))));
			long id = de.getLong("id");
			String name = de.getString("name");
			String number = de.getString("number");
			Dimension dim = new Dimension(null, "Currency", null);
			DimMember memb = new DimMember(name, number, null, dim);
			memb.setId(id);
			memberList.add(memb);
		}
		return memberList;
	}

	private String getBusinessType() {
		// New entries read the business type from the show parameters. Saved entries read it from
		// the model.
		String businessType = null;
		if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			businessType = (String) this.getView().getFormShowParameter().getCustomParam("bussnesstype");
		} else {
			businessType = this.getAdjustModel().getBussnesstype();
		}
		return businessType;
	}

	@Override
	protected boolean isCalcBefore() {
		// Multi-currency entries calculate from and save the before-conversion amounts.
		return isMultipleCurrency();
	}

	@Override
	protected boolean isMultiCurrencySave() {
		return isMultipleCurrency();
	}

	@SuppressWarnings("unused")
	private boolean isExistMultipleCurrencyConfig() {
		// Pages that are not multi-currency need no configuration. Otherwise at least one currency
		// must be configured for the merge node and business type.
		if (isMultipleCurrency()) {
			List<DimMember> multipleCurrency = RptAdjustEntryCopyHelper.getMultipleCurrency(getModelId(),
					getAdjustModel().getMergeId(), getBusinessType());
			return multipleCurrency != null && multipleCurrency.size() > 0;
		}

		return true;
	}

	/*
	 * 选中行第二列编码不含“-”或为分隔行时，锁定当前选中单元格
	 */
	private void lockSingleSelectCell(SpreadPostDataInfo data) {
		// 锁定当前选择单元格
		int rowIdx = data.getSelRows().get(0);
		// The code in column 1 of the first selected row decides. Without "-", or with a separator
		// of "=" characters, the selected cell is locked. An empty code locks nothing.
		Cell cell = getEffectiveSheet().getCell(rowIdx, 1);

		if (cell.getValue() != null) { // 编码不为空时才锁定
			String value = cell.getValue().toString();

			if (!value.contains("-") || value.contains("===============")) {

				List<Map<String, Object>> cells = new ArrayList<>(10);

				Map<String, Object> cel = new HashMap<>(16);

				cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
				cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
				cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cel);

				SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
			}
		}

	}

	@Override
	protected void handleCellSelectEvent(NotifyEvent e) {
		// On link pages, after a debit/credit sort, selecting a cell only shows the read-only tip.
		// Otherwise the selection is locked where needed and the row's linkage mapping is
		// displayed.
		super.handleCellSelectEvent(e);

		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();

		if (isLinkPage()) { // 联动抵销

			if ("1".equals(this.getPageCache().get("sortFlag"))) {
				getView().showTipNotification(
						ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46",
								"fi-bcm-formplugin", new Object[] {}));
				return;
			}

			lockSingleSelectCell(data);

			viewDimensionInfo(data.getSelRows());

		}

	}

	private void viewDimensionInfo(List<Integer> rowList) {
		// Clears the ten mapping tabs, then shows the linkage mapping behind the row's group cell.
		// Rows without one show the picture panel instead.
		Cell cell = getEffectiveSheet().getCell(rowList.get(0), 0);
		getModel().deleteEntryData("entity1");
		getModel().deleteEntryData("entity2");
		getModel().deleteEntryData("entity3");
		getModel().deleteEntryData("entity4");
		getModel().deleteEntryData("entity5");
		getModel().deleteEntryData("entity6");
		getModel().deleteEntryData("entity7");
		getModel().deleteEntryData("entity8");
		getModel().deleteEntryData("entity9");
		getModel().deleteEntryData("entity10");
		getModel().setValue("linkagedescription", null);
		Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
		if (adjust != null) {
			getView().setVisible(Boolean.TRUE, new String[] { "tabap" });
			getView().setVisible(Boolean.FALSE, new String[] { "picflex" });
			DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata",
					"id,entryentity.mappingentry,account",
					new QFilter("id", "=", adjust.get("id")).toArray());
			long mappingentryId = 0L;
			Set<Long> sourceSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dataColl) {
				mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
				sourceSet.add(mappingentryId);
			}
			// 找到所属原匹配
			DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",
					"id,name,number,description,entryentity.id", new QFilter("entryentity.id", "in", sourceSet).toArray());
			// Rows whose entries have no mapping hide all tabs and clear the linkage fields.
			if (mappingColl.isEmpty()) {// 未分组匹配数据
				String[] items = new String[10];
				for (int i = 0; i < 10; i++) {
					items[i] = "tag" + (i + 1);
				}
				getView().setVisible(Boolean.FALSE, items);
				getView().setVisible(Boolean.FALSE, new String[] { "tabap" });
				getView().setVisible(Boolean.TRUE, new String[] { "picflex" });
				IDataModel model = getModel();
				model.setValue("linkagenumber", null);
				model.setValue("linkagename", null);
				model.setValue("linkagedescription", null);
				return;
			}
			DynamicObject mappingObj = mappingColl.get(0);
			boolean single = false;
			// 一对一不显示翻页按钮
			if (mappingColl.size() == 1) {
				// A single mapping disables paging. Several mappings are cached for paging, with
				// the first as current.
				single = true;
			} else {
				IPageCache pageCache = this.getPageCache();
				List<DynamicObject> dyList = new ArrayList<>(10);
				dyList.addAll(mappingColl);
				pageCache.put("dyList", toByteSerialized(dyList));
				pageCache.put("currentID", mappingObj.get("id").toString());
			}
			initTag(mappingObj, single);

		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "tabap" });
			getView().setVisible(Boolean.TRUE, new String[] { "picflex" });
			IDataModel model = getModel();
			model.setValue("linkagenumber", null);
			model.setValue("linkagename", null);
			model.setValue("linkagedescription", null);
		}
	}

	private void initTag(DynamicObject mappingObj, boolean single) {
		// Shows the mapping's name, its number (tagged when status is "0") and its description.
		// All mappings with that number in this model and scenario are then grouped by group
		// number into tabs "tag1" to "tag10".
		IDataModel model = getModel();
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
				"id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
		model.setValue("linkagename", queryOne.get("name"));
		model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status"))
				? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[] {})
				: ""));
		model.setValue("linkagedescription", queryOne.get("description"));
		// 按模型、情景和编码查询同一匹配下的全部分录
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", Long.valueOf(getModelId()));
		qf.add("scenario", "=", Long.valueOf(getScenarioId()));
		qf.add("number", "=", queryOne.get("number"));
		DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
				LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
		HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
		HashMap<Long, String> groupNameMap = new HashMap<>(16);
		for (DynamicObject toViewSource : viewData) {
			long groupnum = toViewSource.getLong("entryentity.groupnum");
			String groupName = toViewSource.getString("entryentity.groupname");
			groupNameMap.put(groupnum, groupName);
			List<DynamicObject> dataSet = null;
			if ((dataSet = groupMap.get(groupnum)) == null) {
				dataSet = new ArrayList<>(10);
			}
			// 当前选中的匹配分录
			if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
				// 加到第一个
				dataSet.add(0, toViewSource);
				// The selected entry goes first in its group, and its tab is made active.
				Tab tab = (Tab) this.getControl("tabap");
				tab.activeTab("tag" + groupnum);
			} else {
				dataSet.add(toViewSource);
			}
			groupMap.put(groupnum, dataSet);
		}
		List<String> pageItem = new ArrayList<>(16);
		List<String> visibleItem = new ArrayList<>(16);
		List<String> disVisibleItem = new ArrayList<>(16);
		// Tabs without a group are hidden. Each present group shows its tab and paging buttons,
		// and all paging buttons are disabled for a single mapping.
		for (int i = 1; i <= 10; i++) {
			if (!groupMap.containsKey((long) i)) {
				disVisibleItem.add("tag" + i);
			} else {
				visibleItem.add("tag" + i);
				visibleItem.add("pageup" + i);
				visibleItem.add("pagedown" + i);
			}
			pageItem.add("pageup" + i);
			pageItem.add("pagedown" + i);
		}
		// 不可见tab
		if (!disVisibleItem.isEmpty()) {
			getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
		}
		if (!visibleItem.isEmpty()) {
			// 可见tab
			getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
		}
		getView().setEnable(!single, pageItem.toArray(new String[0]));
		// 处理tabName
		for (java.util.Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
			TabPage page = (TabPage) this.getControl("tag" + entry.getKey());
			page.setText(new LocaleString(entry.getValue()));
		}
		fillEntryDataForTag(groupMap);

	}

	private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
		// Each group's rows go into entry "entity" plus the group number. That entry's columns
		// carry the same suffix, for example "source3" in "entity3".
		for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> valueSet = entry.getValue();
			int rowCount = 0;
			Long groupKey = entry.getKey();
			getModel().deleteEntryData("entity" + groupKey);
			for (DynamicObject rowData : valueSet) {
				getModel().createNewEntryRow("entity" + groupKey);
				DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
				entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
				entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
				entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
				entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
				
			}
			getView().updateView("entity" + groupKey);

		}
	}

	@Override
	public void actionSave(String spreadJson) {
		// Visibility is refreshed after saving, since saving can change status and permission.
		super.actionSave(spreadJson);
		setVisible();

	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// When a code-rule number was reserved for this page, it is handed back on release.
		if (getPageCache().get("isUseCodeRule") != null
				&& Boolean.parseBoolean(getPageCache().get("isUseCodeRule"))
				&& getPageCache().get("showNumber") != null) {
			CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust",
					getPageCache().get("showNumber"));
		}
	}

	/**
	 * 将维度列和计算内容列设置为文本格式
	 * 
	 * @param adjust
	 */
	private void formatCells(AdjustModel adjust) {
		// Sets the text format "@" from the description column over the spread dimension columns,
		// and on the remark column, for 2000 rows, so member codes stay text.
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer startCol = indexMap.get("description");
		Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();
		int endCol = startCol + size - 1;
		int maxrow = 2000;
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, startCol, maxrow, endCol, styleMap);
		if (indexMap.containsKey("calculatecontent")) {
			invoker.setStyle(0, indexMap.get("calculatecontent"), maxrow, 1, styleMap);
		}
	}

	/**
	 * 弹出左右选择新增共享组织，返回共享组织的值
	 * 
	 * @param modelId
	 *            模型id
	 * @param callback
	 *            回调
	 * @param commonDim
	 *            自定义页面参数
	 */
	private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback,
			Map<String, Object> commonDim) {
		IFormView view = plugin.getView();
		// Opens the shared-organisation selector with the entity dimension of this model. If the
		// model has none, a tip is shown and nothing opens.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_multif7_adjshareorg");
		// 自定义参数key value
		formShowParameter.setCustomParams(commonDim);
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
				QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
		if (queryOne == null) {
			view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));

		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setCustomParam("modelId", modelId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCloseCallBack(callback);
		view.showForm(formShowParameter);
	}
}
