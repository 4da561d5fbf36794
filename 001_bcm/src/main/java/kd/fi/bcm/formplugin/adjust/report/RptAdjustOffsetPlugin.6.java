package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Plugin for the offset adjustment report form.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage{

	private void refreshSheetStyle(){
		int maxRow = this.getEffectiveSheet().getMaxRowCount();
		int maxCol = this.getEffectiveSheet().getMaxColumnCount();
		// Row 0 is the header row, so data rows start at 1. A column is processed only when its
		// header cell carries a dimension, and the first dimension decides how the cell's "membid"
		// is resolved.
		this.getEffectiveSheet().iteratorRangeCells(1,maxRow,0,maxCol,cell->{
			if(!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())){
				String dimNumber = ((IDimension) this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
				DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				if(dimMemberNode!=null){
					// Writes the member's display text back over the cell value.
					this.getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(),cell.getCol(),dimMemberNode.toString());
				}
			}

		});
		// A money column matches a sign exactly or by the prefix sign plus "_". For example,
		// "debit" matches both "debit" and "debit_1", but not "debitx".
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
		Map<String, Object> captionInfo = new HashMap<>(16);
		// The cached flag is reset to "0" together with the caption, so both always change as a
		// pair.
		this.getPageCache().put("showMoreCurrencyValue", "0");
		captionInfo.put("text",
				new LocaleString(ResManager.loadKDString("\u663e\u793a\u5176\u4ed6\u5e01\u522b", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
		this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
	}


	/**
	 * True collapses the bottom panel. The bottom form is loaded only when the panel is shown.
	 */
	private void setReportPanel(boolean isHidden) {
		SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
		bottomTemplate.hidePanel(SplitDirection.down, isHidden);
		if (!isHidden) {
			showFromView("bottom_template", "bcm_adjustoffset_bottom");
		}
	}

	/**
	 * Visibility and enablement follow the same flag, so true makes the button both visible and
	 * usable.
	 */
	private void setBtnShowMultiCurrency(boolean isHidden) {
		this.getView().setVisible(isHidden, "btn_showmorecurrency");
		this.getView().setEnable(isHidden, "btn_showmorecurrency");
	}

	private void setProcessValue(String process) {
		QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name",  new QFilter[] { qFilter });
		// With no matching process member, a tip is shown and neither the form fields nor the
		// adjust model are changed.
		if (obj == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4e0d\u5b58\u5728\u8fc7\u7a0b\u6210\u5458:%1$s\uff0c\u8bf7\u5148\u5347\u7ea7\u4f53\u7cfb\u3002", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]),process));
			return;
		}
		getModel().setValue("bcm_processmembertree_process",obj.getLong("id"));
		getModel().setValue("process",obj.getLong("id"));
		// Only the first process entry is updated and cached, then the loop stops.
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

	/**
	 * True selects the member numbered "DC", and false selects "EC". Every currency entry gets
	 * that member, and the model is cached once after the loop.
	 */
	private void setCurrencyValue(boolean isDC) {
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

		Sheet sheet = this.getEffectiveSheet();
		// Stays 0 when no header cell has the entitysign "debit", so the reset then starts at the
		// first column.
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
		// Resets a block that starts at row 1 of the found column and spans 2000 rows by 1 column.
		cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), 1);
		cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), col);
		cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 2000);
		cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
		cellFeatures.add(cellAxis);
		features.put(SpreadProperties.ResetCellMethod.RANGE.k(), cellFeatures);
	
		SpreadClientInvoker.invokeResetCellMethod(this.getClientViewProxy(), "adjustreport", features);
		
		// Column texts are rebuilt only after the client-side reset has been invoked.
		AdjustModelUtil.initColText(this.getAdjustModel(),this.getEffectiveSheet(),createOrGetIndexMap(),this.getClientViewProxy(),"adjustreport");
		
	}
	/**
	 * Adds any of the listed columns a sheet lacks. Existing columns are left as they are.
	 */
	private void updateOldSheet() {

		indexMap = createOrGetIndexMap();
		// 生成汇率列
		if (!indexMap.containsKey("rate")) {
			// Assumes a debit column exists whenever rate is missing. The rate column goes four
			// columns after it; for example, with debit at 5, rate lands at 9 and gets four
			// decimals.
			Integer start = indexMap.get("debit");
			this.getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			this.getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("\u6c47\u7387", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]),false,null);
			this.getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		if (!indexMap.containsKey("summoney")) {
			this.getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("\u91d1\u989d", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]),Boolean.FALSE,null);
			// Formats the handler's current last column, which is the summoney column just
			// appended.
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
		// Queued column changes take effect only here. Anything relying on new column positions
		// must run after this call.
		this.getAdjustSheetHandler().invokeCommands();
		indexMap = null; // 执行完命令后 要重新获取一次index Map

	}

	private void setLock() {

		// Only the presence of the key matters here, not its value.
		if (this.getAdjustModel().get("isAdjustOnlyView")!=null) {
			this.getView().setEnable(false, "entity","fieldsetpanelap");

		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// A clone is handed back so this form can change its entity type without altering the
			// original. The checked clone exception is rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}	

	protected void setDefaultValue() {
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		// Only a non-zero model id is written to the model and to the page cache.
		if (modelId != 0L) {
			this.getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		// A new document takes its header values from the show parameters. A missing
		// templatecatalog becomes "0", and a missing mergeid falls back to the default
		// consolidation org.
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
			DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust",this.getAdjustModel().getId(),getModelId());
			if(perm!=null){
				this.getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// A merge id of 0 is replaced by the default org. Otherwise the org's cslscheme is copied
		// into the model and the show parameter, and the parameter is cached so the value
		// persists.
		if(this.getAdjustModel().getMergeId()==0L){
			this.getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		}else{
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree","cslscheme",new QFilter("id","=",this.getAdjustModel().getMergeId()).toArray());
			if(merge!=null){
				this.getModel().setValue("cslscheme",merge.getLong("cslscheme"));
				this.getView().getFormShowParameter().setCustomParam("cslscheme",merge.getLong("cslscheme"));
				this.getView().cacheFormShowParameter();
			}			
		}
	
		String foreigncurrencytext="";
		long cvtBeforeCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();
		if(cvtBeforeCurrencyId==0L) {
			// A blank or missing name yields an empty text.
			foreigncurrencytext=StringUtils.isBlank((String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))?"":(String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
		}else{
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[] {filter});
			if (currencyObj != null) {
				foreigncurrencytext=currencyObj.getString("name");
			}
		}
		// On a link page, balancetype is forced to 2 before being written to the model below.
		if(isLinkPage()) {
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
		this.getModel().setValue("businesstypetext", bizTypeShow.get(this.getAdjustModel().getBussnesstype()));
		// 重置业务类型下拉项
		ComboEdit combo = (ComboEdit) this.getView().getControl("bussnesstype");
		List<ComboItem> comboItems = new ArrayList<>(10);
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		// 多币别
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		// Only "1" counts as multiple currency. Any other value, including null, shows the second
		// text.
		this.getModel().setValue("multiplecurrencytext", "1".equals(this.getAdjustModel().getMultiplecurrency()) ? strYes : strNo);
		
		// 输入方式
		String inputMode = getInputMode();
		// The comparison ignores case. Any other mode, including null, takes the second caption.
		String inputModeName = "summoney".equalsIgnoreCase(inputMode)
				? ResManager.loadKDString("\u501f\u8d37\u5f0f", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("\u91d1\u989d\u5f0f", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> inputModeCaption = new HashMap<>(16);
		inputModeCaption.put("text",new LocaleString(inputModeName));
		this.getView().updateControlMetadata("btn_inputmode", inputModeCaption);
		this.getModel().setValue("inputmode", inputMode);
		// A copy gets the string "1", while any other case gets the character '0'.
		this.getModel().setValue("combofield", isCopyFrom() ? "1" : Character.valueOf('0'));
		this.getPageCache().put(cache);
		cacheSpreadModel();
		String status = this.getAdjustModel().getStatus();
		if(RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			this.getView().setEnable(false, "permclass");
		}
		// Called after every default has been set, so filling in defaults does not count as a user
		// change.
		this.setModifyStatus(false);
	}

	private boolean isCopyFrom() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		// A page counts as a copy only when its parent page id is non-empty and begins with
		// "copyFrom".
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}


}
