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

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	private static final String BTN_COPY = "btn_copy";

	private static final int UPDATE_VALUE = 1;

	private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
	private static final String UN_DISPLAY = "0";
	private static final String DISPLAY = "1";

	private static final String MAPPINGLIST_KEY = "dyList";
	private static final String MAPPING_CURRENTID = "currentID";

	private static final String PERMISSION_CLASS = "permclass";
	private static final String ENTITY = "entity";

	private static final String SCENARIO_ID = "scenarioId";
	private static final String TEMPLATE_CATALOG = "templatecatalog";

	private static final String MODIFY_RATE = "modifyrate";

	private static final String btn_sharesetting = "btn_sharesetting";
	private static final String btn_shareentrysearch = "btn_shareentrysearch";

	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		this.asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
		this.initSingleMemberF7(map);
	}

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
		int groupIndex = createOrGetIndexMap().get("groupnum");
		int seqIndex = createOrGetIndexMap().get("dseq");
		Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream().map(p-> createOrGetIndexMap().get(p)).collect(Collectors.toSet());
		if (!"RAdj".equals(getAdjustModel().getProcess())) {
			noNeedManualChangedColSet.add(createOrGetIndexMap().get("Currency"));
		}
		// When pasted rows reach past the sheet's current row count, the new rows need formats and
		// locks. For example, rows 10 to 12 give repairSpreadStyle(10, 3).
		if (values.size() > 0) {
			int startRow = Integer.parseInt(values.get(0).get("r").toString());
			int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
			if (endRow > this.getEffectiveSheet().getMaxRowCount()) {
				repairSpreadStyle(startRow, endRow - startRow + 1);
			}
		}
		values.removeIf(cellData->{
			int row = Integer.parseInt(cellData.get("r").toString());
			int col = Integer.parseInt(cellData.get("c").toString());
			// Row 0 and locked columns are always restored to the value the sheet already holds.
			// Currency is locked unless the process is RAdj.
			if (row >= 1 && !noNeedManualChangedColSet.contains(col)){
				// Sequence and group columns are cleared rather than pasted, so copied rows do not
				// carry another entry's grouping.
				if (seqIndex == col || groupIndex == col) {
					this.getAdjustSheetHandler().setCellValue(row, col, null);
					return true;
				}
				return  false;
			}
			this.getAdjustSheetHandler().setCellValue(row, col,this.getEffectiveSheet().getCell(row, col).getValue(),true);
			return true;
		});
	}

	/**修复调整页面新增行的样式，如币种没有选择
	 * @param r 起始行
	 * @param rc 行数
	 */
	private void repairSpreadStyle(int r, int rc){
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
					// A non-empty result is the lock message and fails the whole sheet, not a
					// single row.
					String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
					if (StringUtils.isNotEmpty(mutexLocked)) {
						this.addErrorMessage(-1, mutexLocked);
					}
				}

				@Override
				protected String getValidatorKey() {
					return "mutexLocked#"+AbstractSpreadValidator.class.getSimpleName();
				}
			});

			e.addValidator(new AdjustSceneVersionSpreadValidator());
			e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(Boolean.TRUE));
			e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
			e.addValidator(new AdjustCheckCM003SpreadValidator());
		}

		switch (e.getOperationKey()) {
			case "btn_tempsave":
				e.addValidator(new AdjustCheckCommonSpreadValidator());
				break;
			case "btn_save":
			case "btn_submit":
				// Save and submit pass the page's sort flag to the validators.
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

	@Override
	public void spreadF7Click(int row, int col) {
		Cell header = getHeader(col);
		if(header==null ||CollectionUtils.isEmpty(header.getDimensions())){
			return;
		}
		String number = ((IDimension) header.getDimensions().get(0)).getNumber();
		// Removed on every click so the unfiltered flag set below applies only to entity clicks
		// under relation processes.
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
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		} else if (PresetConstant.ENTITY_DIM.equals(number)) {//组织
			String entitysign = (String) getHeader(col).getUserObject("entitysign");
			int scope = parseOrgScope();//获取组织维度追溯范围
			// Merge-node columns or trace scope 1 allow only non-leaf entities.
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

			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				customParam.put("isNotPermFilterF7", "1");
			}
			//单据上的方案
			customParam.put("cslscheme", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
			f7.setCustomData(customParam);
			// parseOrgScope is read again here, and getOrgFilter may override it for merge-node
			// columns.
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
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
			Map<String, Object> customParam = new HashMap<>(16);
			// With no matching leaf members no filter key is set.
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
			if (PresetConstant.MYCOMPANY_DIM.equals(number)){
				// Only the my-company dimension lists variable members.
				f7.setIncludeVar(true);
			}
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		}
	}

	/**
	 * Builds the member filter for the entity F7, always limited to the adjustment's model. A
	 * merge-node column is treated as scope 1. Otherwise the root is the merge-node member in that
	 * row, but only for relation processes. Every other process falls back to the default
	 * consolidation org, whose subtree including itself is allowed whatever the scope.
	 */
	protected QFilter getOrgFilter(int orgScopeType, int row, String entitysign){
		String value = (String)getFormCustomParam("opentype");
		QFilter orgQFb = new QFilter("model", "=", getAdjustModel().getModelId());
		// Any non-null open type excludes members marked as exchange-rate entities.
		if (value != null) {
			orgQFb.and("isexchangerate", "=", "0");
		}
		String plongnumber = ((DynamicObject) getModel().getValue(ENTITY)).getString("longnumber");
		// The scope override must happen before the final scope-1 check so merge-node columns also
		// get the non-leaf restriction.
		if(entitysign.equals("bcm_mergenode")){
			orgScopeType = 1;//合并节点按追溯范围1处理
		}else {
			indexMap = createOrGetIndexMap();
			//合并节点start
			//只有多维关联调整取合并节点成员
			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				Integer mergeIndex = indexMap.get("bcm_mergenode");
				if (mergeIndex != null) {
					// Reads the merge-node member id stored on this row's cell. If it is not found
					// in the tree, the filter stays rooted at the header entity.
					IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), (Long) getEffectiveSheet().getCell(row, mergeIndex).getUserObject("membid"));
					if (!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
						//存在合并节点成员则使用其长编码
						plongnumber = mergeTree.getLongNumber();
					}
				}
			} else {
				// Clearing the long number here routes non-relation processes into the default-org
				// branch below.
				plongnumber = null;
			}
			//合并节点end
		}

		if (plongnumber == null) {
			DynamicObject org = getDefaultCslOrg();
			plongnumber = org.getString("longnumber");
			// Long numbers separate levels with "!", so "P!%" matches every descendant of P and
			// the equality adds P itself. For example, P = "A!B" allows "A!B", "A!B!C" and
			// "A!B!C!D".
			orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%").or("longnumber", "=", plongnumber));
		} else {
			// Scope 2 excludes the root itself. With merge in spread only direct children are
			// allowed, otherwise all descendants.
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

}
