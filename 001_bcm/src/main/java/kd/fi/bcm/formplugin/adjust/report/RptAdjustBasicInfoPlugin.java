/*
 * Drives the dialog that collects the header of a new report adjustment (number, name, journal
 * type, business type, merge node, currencies, template) and hands it back to the calling page. On
 * creation it fills defaults from the show parameters and may reserve a preview number from the
 * "bcm_rptadjust" code rule. Visibility of the merge node and currency fields is recomputed
 * whenever the business type or entity changes. F7 pickers are narrowed to the current model and
 * consolidation scheme. The page cache carries the code-rule state from creation to the OK click
 * and then to closing, so an unused preview number can be recycled.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Used as a child dialog: it reads model, cslscheme, year, period, scenario and tree-type flags
 * from the custom parameters the parent supplies, and answers with returnDataToParent.
 */
public class RptAdjustBasicInfoPlugin extends AbstractBaseFormPlugin {

	
	/**
	 * Filled from the "model" custom parameter in afterCreateNewData and again in
	 * refreshMultipleCurrency before it is used there.
	 */
	private Long modelId;

	/**
	 * Key under which the chosen permission class primary key is put into the returned map; it is
	 * only present when a class was picked.
	 */
	private static final String PERMISSION_CLASS = "permclass";

	/**
	 * 是否启用了编码规则
	 */
	private static final String IS_USE_CODE_RULE = "isUseCodeRule";


	/**
	 * 是否可以新增
	 */
	private static final String IS_ADD_VIEW = "isAddView";

	/**
	 * 是否可以修改
	 */
	private static final String IS_MODIFIABLE = "isModifiable";
	/**
	 * 编码
	 */
	private static final String SHOW_NUMBER = "showNumber";
	
	/**
	 * 是否回收了编码
	 */
	private static final String IS_RECYCLE_RULE_NUMBER = "is_recycle_rule_number";

	@Override
	public void initialize() {
		// Registers the "entity" field as a single-member F7 of the NOLEAF type, which routes its
		// filtering through setSingleF7Filter below.
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
        asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
	}

	
	
	/**
	 * For the entity dimension, narrows the picker to non-leaf members that are not exchange-rate
	 * members and that belong to the consolidation scheme passed in by the parent.
	 */
	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
		super.setSingleF7Filter(bdEdit);
		String entity = bdEdit.getDimNumber();
        if ("entity".equals(entity)) {
            QFilter qf = new QFilter("cslscheme", "=", getView().getFormShowParameter().getCustomParam("cslscheme"));
            qf.and("isleaf", "=", "0");
            qf.and("isexchangerate", "=", "0");
 
            // The primary keys are cast to Long, so the member entity is expected to use long
            // keys.
            List<Long> filterList = QueryServiceHelper.queryPrimaryKeys(bdEdit.getEntity(), qf.toArray(), null, -1)
                    .stream()
                    .map(p -> (Long) p)
                    .collect(Collectors.toList());
 
            // Custom data may not exist yet, so it is created before the scheme flags and filter
            // are stored in it.
            if (bdEdit.getCustomData() == null) {
                bdEdit.setCustomData(new HashMap<>(16));
            }
            bdEdit.getCustomData().put("cslschemeisselect", true);
            bdEdit.getCustomData().put("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
            // The id filter is only attached when at least one member matched; with no match only
            // the scheme flags are passed.
            if (filterList != null && !filterList.isEmpty()) {
                bdEdit.getCustomData().put("filter", filterList);
            }
        }
	}
	
	/**
	 * Unboxes the "isOrgTreeType" custom parameter, so the parent must always supply it.
	 */
	private boolean isOrgTreeType() {
        return (Boolean) getView().getFormShowParameter().getCustomParam("isOrgTreeType");
    }


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs first so the number field already holds the code-rule preview before the other
		// defaults are written.
		initCodeRuleData();
		modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		this.getModel().setValue("model", modelId);
		this.getModel().setValue("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
		// 设置分录类型
		String journaltype = (String) this.getView().getFormShowParameter().getCustomParam("journaltype");
		// Journal type falls back to "1" when the parent passes none.
		this.getModel().setValue("journaltype", journaltype == null ? "1" : journaltype);
		Boolean orgIsLeaf = (Boolean) this.getView().getFormShowParameter().getCustomParam("selectedNodeIsLeaf");
		// The business type combo is filled from the model and from whether the selected node is a
		// leaf; the offered types then decide which templates are listed.
		List<ComboItem> bussnesstypeComboItemList = AdjustModelUtil.setBusinessType(this.getModel(),
				(ComboEdit) this.getControl("bussnesstype"), modelId, orgIsLeaf, true, null,false);
		QFilter modelFilter = new QFilter("model", "=", this.modelId);
		QFilter numFilter = new QFilter("number", "=", "root");
		// Takes the model's "root" template catalog as the default, fetching at most one key; with
		// no root catalog the field stays empty.
		List<Object> temcalogs = QueryServiceHelper.queryPrimaryKeys("bcm_templatecatalog", new QFilter[] { modelFilter, numFilter },
				null, 1);
		this.getModel().setValue("templatecatalog", temcalogs.isEmpty() ? null : temcalogs.get(0));
		setAdjustTemplateComboEdit(AdjustModelUtil.getBussnesstypesFromCombo(bussnesstypeComboItemList));
		// Last step, because refresh reads the business type and entity values set above.
		this.refresh();

	}

	/**
	 * Merge status runs before currencies because it may set the entity, and
	 * refreshMultipleCurrency reads entity_id to decide whether the currency fields apply.
	 */
	private void refresh() {
		refreshMergeStatus();
		refreshMultipleCurrency();
		// The link creation type field is hidden whenever the "CMLink" feature check returns true.
		if (BlackListUtils.hasFeatureInCm("CMLink")) {
			this.getView().setVisible(false, new String[] { "linkcreatetype" });
		}
	}

	/**
	 * 编码规则初始化
	 */
	private void initCodeRuleData() {
		// 获取活动编码规则
		CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_rptadjust");
		// 是否使用编码规则
		if (null == codeRuleInfo) {
			// Without an active rule the number stays blank for manual entry, and only this flag
			// is cached, so SHOW_NUMBER is never set.
			getPageCache().put(IS_USE_CODE_RULE, String.valueOf(false));
			return;
		}
		// 编码规则 首选项
		Boolean isAddView = codeRuleInfo.getIsAddView();
		Boolean isModifiable = codeRuleInfo.getIsModifiable();
		String showNumber = "";
		// The rule's preferences drive the number field: hidden when numbers are not shown on add,
		// read-only when shown but not modifiable, editable otherwise.
		if (!isAddView) {
			this.getView().setVisible(false, new String[] { "number" });
		} else {
			if (!isModifiable) {
				this.getView().setEnable(false, new String[] { "number" });
			}
		}
		// 获取编码规则预览值
		showNumber = CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime");
		this.getModel().setValue("number", showNumber);
		// 是否使用编码规则，在closed时会使用到
		getPageCache().put(IS_USE_CODE_RULE, String.valueOf(true));
		// 编码预览值，在关闭时如果回收了这个号码，会给予标识，避免重复回收。
		getPageCache().put(SHOW_NUMBER, showNumber);
		// Cached so the OK click can pass the rule preferences to the parent with the returned
		// data.
		getPageCache().put(IS_ADD_VIEW, String.valueOf(isAddView));
		getPageCache().put(IS_MODIFIABLE, String.valueOf(isModifiable));

	}

	/**
	 * 关联节点下存在多币别时显示多币别选择框及外币，并按组织带出默认币别
	 */
	private void refreshMultipleCurrency() {
		// Currency fields appear only when the business type is a related process, a merge node is
		// chosen (non-null, non-zero), and that node has at least one multiple currency. Example:
		// a related-process type with entity_id 0 hides them.
		modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		String bussnesstype = (String) this.getModel().getValue("bussnesstype");
		boolean isShowMultipleCurrency = true;

		Long mergeid = (Long) this.getModel().getValue("entity_id");
		// BusinessTypeEnum.searchByName is given the current combo value, so a business type must
		// already be selected.
		if (OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber()) && mergeid != null
				&& mergeid != 0) {
			List<DimMember> multipleCurrencyList = RptAdjustEntryCopyHelper.getMultipleCurrency(this.modelId, mergeid, bussnesstype);
			isShowMultipleCurrency = multipleCurrencyList.size() > 0;
		} else {
			isShowMultipleCurrency = false;
		}

		// When shown, the option is forced to "1", the foreign currency becomes mandatory and
		// defaults to the merge node's currency for the year and period parameters.
		if (!ConfigServiceHelper.isHwApp() && isShowMultipleCurrency) {
			this.getView().setVisible(true, new String[] { "multiplecurrency", "foreigncurrency" });

			getView().setEnable(true, new String[] { "multiplecurrency", "foreigncurrency" });
			((BasedataEdit) this.getControl("foreigncurrency")).setMustInput(true);
			this.getModel().setValue("multiplecurrency", "1");
			Long yearId = Long.parseLong(getView().getFormShowParameter().getCustomParam("year").toString());
			Long periodId = Long.parseLong(getView().getFormShowParameter().getCustomParam("period").toString());
			DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(mergeid, yearId, periodId);
			this.getModel().setValue("foreigncurrency", defaultCurrency);
		} else {
			// Otherwise the fields are hidden and reset, so stale values are never returned to the
			// parent.
			this.getView().setVisible(false, new String[] { "multiplecurrency", "foreigncurrency" });
			this.getModel().setValue("multiplecurrency", "0");
			this.getModel().setValue("foreigncurrency", null);
		}

	}

	/**
	 * 合并类型只在表头上显示到合并节点
	 */
	private void refreshMergeStatus() {
		// Uses the same related-process test as refreshMultipleCurrency, but visibility also
		// requires the org-tree view.
		BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName((String) this.getModel().getValue("bussnesstype"));
		// The merge node field is shown only for related-process business types, and only when
		// the form is opened from an org-tree view.
		boolean needMerge = isOrgTreeType()&&OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber());
		// 不显示合并节点,提交时设置为根节点
		this.getView().setVisible(needMerge, new String[] { "entity" });
		// 若显示合并节点，默认为反查时的节点
        if (OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber())
        	&& this.getView().getFormShowParameter().getCustomParams().containsKey("selectedNodeId")) {
            this.getModel().setValue("entity", this.getView().getFormShowParameter().getCustomParam("selectedNodeId"));
        }
	}

	/**
	 * Builds the template combo: a "默认" item with value "0", followed by one item per adjustment
	 * template of the model whose business type is in the given set. It then selects "0"; click
	 * maps a missing value to 0L.
	 */
	private void setAdjustTemplateComboEdit(Set<String> bussnesstypes) {
		QFilter modelFilter = new QFilter("model", "=", this.getModelId());
		QFilter bussnesstypeFilter = new QFilter("bussnesstype", "in", bussnesstypes);
		DynamicObjectCollection templateArray = QueryServiceHelper.query("bcm_adjusttemplate", "id, name, number",
				new QFilter[] { modelFilter, bussnesstypeFilter });
		List<ComboItem> items = new ArrayList<>(10);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("默认", "RptAdjustBasicInfoPlugin_0", "fi-bcm-formplugin", new Object[0])),
				"0"));
		if (templateArray != null && templateArray.size() > 0) {
			for (DynamicObject template : templateArray) {
				items.add(new ComboItem(new LocaleString(template.getString("name")), template.getString("id")));
			}
		}
		ComboEdit comboEdit = (ComboEdit) this.getControl("template");
		comboEdit.setComboItems(items);
		this.getModel().setValue("template", 0);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the OK button is registered, so click does not need to check which control fired.
		this.addClickListeners("btn_ok");
		BasedataEdit templatecatalog = (BasedataEdit) this.getControl("templatecatalog");
		// Each control is looked up and null-checked before a listener or filter is attached, as a
		// field may be absent from the form.
		if(templatecatalog != null) {
			templatecatalog.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit fcurrency = (BasedataEdit) this.getControl("foreigncurrency");
		if(fcurrency != null) {
			fcurrency.addBeforeF7SelectListener(this);
		}
		BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
		if(permissionClass != null) {
			// The permission-class picker is limited to classes of the current model.
			PermClassEntityHelper.setPermClassFilter(permissionClass, Long.valueOf(getModelId()));
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);

		String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		// Template catalogs are limited to the model and to either adjustment catalogs or root
		// catalogs (parent id 0).
		if ("templatecatalog".equalsIgnoreCase(chooseBaseDataEditName)) {
			PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter model = new QFilter("model", "in", getView().getFormShowParameter().getCustomParam("model"));
			QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
					.or("parent.id", "=", Long.valueOf(0L));
			QFilter finalFilters = model.and(catalogtype);
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
					String.valueOf(getModelId()));
			// Users without root permission on the model see only catalogs whose ids
			// PermClassCache allows; an empty set adds the condition 1 = 0, so the list comes up
			// empty.
			if (!isAdmin) {
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id",
						finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps.values());
				if (CollectionUtils.isEmpty(ids)) {
					finalFilters.and("1", "=", 0);
				} else {
					finalFilters.and("id", "in", ids);
				}

			}
			showParameter.getListFilterParameter().getQFilters().add(finalFilters);
		}else if("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)) {
			QFilter filter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
            filter.and("isleaf", "=", true);
            filter.and("number", "<>", "EC");
            filter.and("number", "<>", "DC");
            filter.and("number", "<>", "PC");
            filter.and("number", "<>", "OC");
            filter.and("number", "<>", "CNone");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The list filter parameter is replaced outright, not appended to, so only this filter
            // applies.
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), "dseq"));
		}
	}

	/**
	 * 校验录入信息后将基本信息返回给父页面
	 */
	@Override
	public void click(EventObject evt) {
		IDataModel model = this.getModel();
		String number = (String) model.getValue("number");
		String name = (String) model.getValue("name");
		String journaltype = (String) model.getValue("journaltype");
		String updatecycle = (String) model.getValue("updatecycle");
		String bussnesstype = (String) model.getValue("bussnesstype");
		String balancetype = (String) model.getValue("balancetype");
		String multiplecurrency = (String) model.getValue("multiplecurrency");
		Long foreigncurrency = (Long) model.getValue("foreigncurrency_id");
		Long tmplog = (Long) model.getValue("templatecatalog_id");
		Long mergid = (Long) model.getValue("entity_id");
		String templateId = (String) model.getValue("template");
		String description = (String) model.getValue("description");
		DynamicObject permissionClass = (DynamicObject)model.getValue("permclass");

		// The currency name is read only when a currency is set; otherwise an empty name is
		// returned.
		String foreigncurrencyName = "";
		if (model.getValue("foreigncurrency") != null) {
			foreigncurrencyName = ((DynamicObject) model.getValue("foreigncurrency")).getString("name");
		}

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Long modeId = (Long) formShowParameter.getCustomParam("model");

		// isAllInput shows its own tip on the first failed check, so a false result simply leaves
		// the dialog open.
		if (isAllInput(number, name, journaltype, updatecycle, bussnesstype, tmplog, foreigncurrency, mergid)) {
			Map<String, Object> map = new HashMap<>(16);
			map.put("number", number);
			map.put("name", name);
			map.put("journaltype", journaltype);
			map.put("updatecycle", updatecycle);
			map.put("bussnesstype", bussnesstype);
			map.put("model", modeId);
			boolean isRAdj = "ERAdj".equals(bussnesstype) || "RAdj".equals(bussnesstype);
			// When no usable merge node exists (not in an org-tree view, none chosen, or a
			// business type of ERAdj or RAdj), the first member under "Entity" in the scheme's
			// member tree is used.
			if (!isOrgTreeType() || mergid == null ||  mergid == 0 || isRAdj) {
				List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree",
						new QFilter[] { new QFilter("model", "=", modeId),
								new QFilter("cslscheme", "=", this.getView().getFormShowParameter().getCustomParam("cslscheme")),
								new QFilter("parent.number", "=", "Entity") },
						null, 1);
				// A scheme with no member under "Entity" stops the OK action with a business
				// exception.
				if (pkids == null || pkids.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("当前组织视图下不存在任何可用组织，请维护。",
                            "RptAdjustBasicInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
				}
				mergid = (Long) pkids.get(0);
			}
			map.put("merge", mergid);
			map.put("templatecatalog", tmplog);
			map.put("multiplecurrency", multiplecurrency);
			map.put("foreigncurrency", foreigncurrency);
			map.put("linkcreatetype", this.getValue("linkcreatetype"));
			map.put("foreigncurrencyName", foreigncurrencyName);
			// The template combo stores strings; a missing value becomes 0L, matching the "默认"
			// item.
			map.put("template", templateId == null ? 0L : Long.parseLong(templateId));
			map.put("balancetype", balancetype);
			map.put("description", description);

			// Along with the rule preferences and preview number, it marks the number as handed
			// over, so beforeClosed does not recycle a number the parent is about to use.
			if (isUseCodeRule()) {
				map.put(IS_USE_CODE_RULE, true);
				map.put(IS_ADD_VIEW, Boolean.valueOf(getPageCache().get(IS_ADD_VIEW)));
				map.put(IS_MODIFIABLE, Boolean.valueOf(getPageCache().get(IS_MODIFIABLE)));
				map.put(SHOW_NUMBER, getPageCache().get(SHOW_NUMBER));
				getPageCache().put(IS_RECYCLE_RULE_NUMBER, "0");
			} else {
				map.put(IS_USE_CODE_RULE, false);
			}
			if(permissionClass != null) {
				map.put(PERMISSION_CLASS, permissionClass.getPkValue());
			}
			// Closing right after returning the data also triggers beforeClosed, which reads the
			// recycle flag set above.
			this.getView().returnDataToParent(map);
			this.getView().close();
		}

	}

	private boolean isUseCodeRule() {
		// Returns true only when the cached flag exists and parses as "true".
		return null != getPageCache().get(IS_USE_CODE_RULE) && Boolean.parseBoolean(getPageCache().get(IS_USE_CODE_RULE));
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		switch (name) {
		case "bussnesstype":
			// A new business type changes the visibility of the merge node and currency fields, so
			// both are recomputed.
			refresh();
			break;
		case "multiplecurrency":
			BasedataEdit foreigncurrency = (BasedataEdit) this.getControl("foreigncurrency");
			// Turning multiple currency on shows the foreign currency field and makes it
			// mandatory, then defaults it from the parent's selected node.
			if ("1".equals(model.getValue("multiplecurrency"))) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "foreigncurrency" });
				foreigncurrency.setMustInput(true);

				Object yearObj = this.getView().getFormShowParameter().getCustomParam("year");
				Object periodObj = this.getView().getFormShowParameter().getCustomParam("period");
				String selectedOrgId = this.getView().getParentView().getPageCache().get("selectedNodeId");
				// When the year, period or parent's selected node is missing, the field stays
				// required but no default is filled in.
				if (yearObj == null || periodObj == null || selectedOrgId == null) {
					return;
				}
				DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(
						Long.valueOf(Long.parseLong(selectedOrgId)), Long.valueOf(Long.parseLong(yearObj.toString())),
						Long.valueOf(Long.parseLong(periodObj.toString())));

				model.setValue("foreigncurrency", defaultCurrency);
			} else {
				// Any value other than "1" hides the field, drops the requirement and clears the
				// currency so validation will not demand it.
				this.getView().setVisible(Boolean.FALSE, new String[] { "foreigncurrency" });
				foreigncurrency.setMustInput(false);
				model.setValue("foreigncurrency", null);
			}
			break;
		case "entity":
			// A new entity can change whether multiple currencies exist, so refresh runs again.
			refresh();
			break;
        default:
            break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "loadInfoByTemplate":
			// Null return data means the template list was closed without a choice; only the first
			// selected row is used.
			if (evt.getReturnData() != null) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
				Object templateId = selectedRows.get(0).getPrimaryKeyValue();
				this.getModel().setValue("template", templateId);
			}
			break;
        default:
            break;
		}
	}

	private void setDefaultValueByTemplateId(long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjusttemplate",
				"id,bussnesstype,number,name,journaltype,spreaddim",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(templateId)) });
		String journalType = template.getString("journaltype");
		String bussnessType = template.getString("bussnesstype");
		this.getModel().setValue("journaltype", journalType);
		this.getModel().setValue("bussnesstype", bussnessType);
	}

	private boolean isAllInput(String number, String name, String journaltype, String updatecycle, String bussnesstype, Long tmplog,
			Long foreigncurrency, Long mergid) {
		// Checks run in this order and stop at the first failure, which shows one tip message.
		if (number == null || number.length() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码不能为空。", "RptAdjustBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// Syntax is checked with BCMNumberRule.checkNumber before any other field.
		if (!BCMNumberRule.checkNumber(number)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
					"RptAdjustBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (name == null || name.length() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("名称不能为空。", "RptAdjustBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (journaltype == null || journaltype.length() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("分录类型不能为空。", "RptAdjustBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (updatecycle == null || updatecycle.length() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("更新周期不能为空。", "RptAdjustBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (bussnesstype == null || bussnesstype.length() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("业务类型不能为空。", "RptAdjustBasicInfoPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		// The mandatory foreign currency is enforced only when multiple currency is set to "1"; a
		// zero id counts as empty.
		if ("1".equals(this.getModel().getValue("multiplecurrency")) && (foreigncurrency == null || foreigncurrency == 0)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("外币不能为空。", "RptAdjustBasicInfoPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
		// The merge node is required only in an org-tree view with a related-process type, the
		// same case where refreshMergeStatus shows the field.
		if (isOrgTreeType()&& OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber()) && (mergid == null || mergid == 0)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("合并节点不能为空。", "RptAdjustBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		
		// Uniqueness is checked only when a preview number was cached and the user changed it.
		// Without a code rule SHOW_NUMBER is never cached, so this check is skipped here.
		String showNumber = getPageCache().get(SHOW_NUMBER);
		if (null != showNumber && !StringUtil.equals(showNumber, number)) {
			Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
			Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
			Object scenarioId = this.getView().getFormShowParameter().getCustomParam("scenario");
			Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
			// Uniqueness is scoped to the model, year, scenario and period passed in by the
			// parent.
			if (AdjustmentServiceHelper.newAdjustNumberIsExist(modelId, yearId, scenarioId, periodId, number)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("编码已存在。", "RptAdjustBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	
	@Override
    public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Unless the OK click marked the number as used, the reserved preview number goes back to
		// the code rule on close, so cancelling does not consume it.
		if (isUseCodeRule() && !"0".equals(getPageCache().get(IS_RECYCLE_RULE_NUMBER))) {
			//回收编码规则
			String showNumber = getPageCache().get(SHOW_NUMBER);
			// An empty preview is skipped, since there is nothing to recycle.
			if (!StringUtils.isEmpty(showNumber)) {
				CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust", showNumber);
			}
		}
			
    }
}
