/*
 * Drives the list of bcm_chkreport rows shown beside a report. The list is narrowed by a JSON
 * filter from the form's custom parameters and by result-type values cached per report tab. A note
 * link opens a modal editor, and the list is reloaded when that editor closes. A formula link is
 * turned into navigation to the matching cell of a template report: getfixCellPosition (or
 * xdmFormulaJump2TemplateReport) resolves members, ids and a template, then handleFinTemplate
 * opens or reuses a report tab and fixCellPosition with focusCell selects and caches the cell.
 * Most custom parameters are read from this view, but getFormCustomParam and getSpreadModel work
 * on the parent view.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * List plugin for the billlistap control. It listens for column creation, row packaging, filter
 * setting and both kinds of hyperlink click, and hands column layout and row packaging to
 * ChkCheckReportListHelper.
 */
public class CheckReportListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, CreateListColumnsListener {

	private static final String PREFIX_ENT = "Prefix_Ent_";
	protected static final String BILL_LISTAP = "billlistap";//勾稽报告列表控件Key

	protected static final String SPREAD_KEY = "report";//报表控件Key
	protected static final String QFILTER = "qfilter";
	protected static final String MODEL_ID = "modelid";

	protected static final String REPORT_PERIOD_ID = "report_period_id";
	protected static final String REPORT_PERIOD_NUMBER = "report_period_number";
	protected static final String REPORT_YEAR_ID = "report_year_id";
	protected static final String REPORT_YEAR_NUMBER = "report_year_number";
	protected static final String REPORT_ENTITY = "report_entity";

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String CHK_RESULT_TYPE = "chkresulttype";//校验结果类型
	private static final String FULL_FORMULA = "fulllformula";//左公式
	private static final String FULL_RIGHT_FORMULA = "fullrformula";//右公式
	private static final String GROUP = "group";

	private static final String NUMBER = "number";

	/**
	 * Fallback result-type values used when nothing is cached for the current tab: this four-value
	 * list in query mode, and the two-value list below in calculation mode.
	 */
	private static final List<String> chkStsForReportQuery = Arrays.asList("1", "2", "3", "4");
	private static final List<String> chkStsForReportCSL = Arrays.asList("2", "3");
	protected TemplateModel template;//报表主模板
	/**
	 * Filled on first use by getSpreadModel from a parent-view plugin and reused afterwards; null
	 * until then.
	 */
	protected SpreadManager spread;
	/**
	 * Page-cache key on the parent view holding the last focused cell as row@col.
	 * handleFinTemplate removes it before navigating, and focusCell writes it.
	 */
	public static final String CHK_SELECTCELL = "chk_SelectCell";

	protected static final String MODEL = "model";

	@Override
	public void initialize() {
		super.initialize();
		// The list control may be missing, so the listeners and the default descending sort on
		// result type are attached only when it exists.
		BillList billList = this.getView().getControl(BILL_LISTAP);
		if(billList != null){
			billList.addCreateListColumnsListener(this);  // 在创建列表前事件
			billList.addPackageDataListener(this::packageData); //列表渲染事件
			//设置默认排序
			billList.setOrderBy("chkresulttype desc");
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = this.getView().getControl(BILL_LISTAP);
		// When present and non-empty, the JSON filter from the show parameter replaces the list's
		// filter; otherwise the filter is left as it is.
		JSONArray qFilter = getQFilter();
		if (qFilter != null && !qFilter.isEmpty()) {
			billList.getFilterParameter().setFilter(ReportListUtil.fromJsonArrayToQFilter(qFilter));
		}
		// Query mode adds no result-type filter here. In calculation mode the values come from the
		// app cache keyed by the currrentreport parameter; a missing parameter becomes the key
		// nokey, and a cache miss falls back to chkStsForReportCSL.
		if(!isOnlyQuery()){//勾稽计算，按页签缓存的校验结果类型过滤
			billList.getFilterParameter().getQFilters().add(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("currrentreport")).orElseGet(()->"nokey").toString())).orElseGet(()->chkStsForReportCSL)));

		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if(!isOnlyQuery()) {//勾稽计算
			// Sends the same cached-or-default result-type values to the client grid as a filter
			// item, so the grid's filter shows the same values the server filter uses.
			List<Object> feature = new ArrayList();
			Map<String, Object> item = new HashMap<>();
			item.put("fieldName", CHK_RESULT_TYPE);
			item.put("value", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("currrentreport")).orElseGet(()->"nokey").toString())).orElseGet(()->chkStsForReportCSL));
			item.put("compare", Collections.singletonList("17"));
			feature.add(item);
			this.getView().executeClientCommand("setGridFilter", new Object[]{"billlistap", feature});
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getView().getControl(BILL_LISTAP);
		// Read once when the listeners are registered, and used inside the filter listener below.
		String currentselecttab = (String)this.getView().getFormShowParameter().getCustomParam("currrentreport");
		isOnlyQuery();
		// Each time the list sets its filters, the JSON filter is appended again. Then every
		// result-type filter's value is stored in the app cache under the tab key, with a timeout
		// argument of 30*60. beforeBindData, afterCreateNewData, hyperLinkClick and closedCallBack
		// read that value back.
		billList.addSetFilterListener(evt -> {
			JSONArray qFilter = getQFilter();
			if (qFilter != null && !qFilter.isEmpty() && evt.getQFilters() != null) {
				evt.getQFilters().add(ReportListUtil.fromJsonArrayToQFilter(qFilter));
			}
			Objects.requireNonNull(evt.getQFilters()).stream().filter(p -> {
				return CHK_RESULT_TYPE.equals(p.getProperty());
			}).forEach(qf -> {
				// Nothing is cached when the tab key is empty, so such tabs never write values
				// under an empty key.
				if (StringUtils.isNotEmpty(currentselecttab)) {
					AppCacheServiceHelper.put(currentselecttab, qf.getValue(), 30*60);
				}
			});
		});
		//录入备注
		billList.addHyperClickListener(this);
		//参考表点击，直接定位到当前节点
		billList.addListHyperLinkClickListener(this::hyperLinkClick);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the note column reacts. The row id is taken from the first selected row, so a
		// selection must exist.
		if (arg.getFieldName().equals("note")) {//录入备注
			String currentselecttab = (String)this.getView().getFormShowParameter().getCustomParam("currrentreport");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bcm_chknoteedit");
			formShowParameter.setCustomParam("id", ((BillList)arg.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
			if(!isOnlyQuery()) {
				// The editor's filter joins the JSON filter with the tab's cached result types.
				// The two branches differ only in the fallback list: the two CSL values in
				// calculation mode, and all four query values in query mode.
				formShowParameter.setCustomParam("filter", ReportListUtil.fromJsonArrayToQFilter(getQFilter()).and(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(()->"nokey"))).orElseGet(()->chkStsForReportCSL))).recombine());
			}else{//查询-也需要根据页签筛选
				formShowParameter.setCustomParam("filter", ReportListUtil.fromJsonArrayToQFilter(getQFilter()).and(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(()->"nokey"))).orElseGet(()->chkStsForReportQuery))).recombine());
			}
			// cslscheme comes from the parent show parameter through getFormCustomParam, while the
			// model id comes from this view's own parameters.
			formShowParameter.setCustomParam("cslschemeId", LongUtil.toLong(getFormCustomParam("cslscheme")));
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			// The action id bcm_chknoteedit is what closedCallBack switches on to refresh the
			// list.
			CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
			formShowParameter.setCloseCallBack(cb);
			this.getView().showForm(formShowParameter);
		}
	}


	@Override
	public void createListColumns(BeforeCreateListColumnsArgs e) {
		ChkCheckReportListHelper.createListColumns(e);
	}

	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		// The link key is matched against the formula UUIDs, and the column id tells a left
		// formula from a right one.
		this.getfixCellPosition(e.getKey(),e.getColId(),e.getIndex());
	}
	@Override
	public void packageData(PackageDataEvent e) {
		ChkCheckReportListHelper.packageData(e);
	}
	/**
	 * @param colKey : 左右公式区分
	 */
	private void getfixCellPosition(String fkey,String colKey,int index){
		BillList billList = this.getView().getControl(BILL_LISTAP);
		DynamicObject dy = null;
		try {
			// Both the cast and the load sit in the try, so a missing selection and a row that no
			// longer exists end in the same KDBizException.
			long selectPK = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			dy = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
		} catch (Exception e) {//找不到数据
			log.error("\u52fe\u7a3d\u62a5\u544a\u70b9\u51fb\u8d85\u94fe\u63a5\u5b9a\u4f4d\u5355\u5143\u683c\u9519\u8bef\uff01", e);
			throw new KDBizException(ResManager.loadKDString("\u52fe\u7a3d\u62a5\u544a\u5df2\u91cd\u65b0\u751f\u6210\uff0c\u8bf7\u5237\u65b0\u52fe\u7a3d\u62a5\u544a\uff0c\u91cd\u65b0\u9009\u62e9\u884c\u3002", "CheckReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
		}
		long modelId = getModelId();
		// The model number is needed by PeriodUtils to translate relative period and year numbers
		// into concrete ones.
		String modelNum = QueryServiceHelper.queryOne("bcm_model", "number",new QFilter[]{new QFilter("id", "=", modelId)}).getString("number");

		String vformula = "";//全公式
		if(colKey.startsWith("l")){//判断点击的是左公式还是右公式
			vformula = dy.getString(FULL_FORMULA);
		}else {
			vformula = dy.getString(FULL_RIGHT_FORMULA);
		}
		try {
			// Formulas that ChkCheckServiceHelper treats as special have nothing to locate and end
			// here.
			if(ChkCheckServiceHelper.isSpecialFormula(vformula))
				return;
			VTFormula vtFormula = new VTFormula(vformula);
			//通过fkey来拿到公式
			String formula = "";
			// Only the pair's p2 list is searched. If no UUID matches, formula keeps its initial
			// value and is handled by the checks below.
			for (IFormula iFormula : vtFormula.getPair().p2) {
				if(iFormula.getUUID().equals(fkey)){
					formula = iFormula.toString();
					break;
				}
			}
			if(ChkFormulaServiceHelper.isXdmFormula(formula)){
				xdmFormulaJump2TemplateReport(formula,dy);
			}else{
				//进一步进行公式解析,看是否跳转到固定单元格,没有@TMP,则return
				if (formula.indexOf("V(\"@TMP.") < 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002", "CheckReportListPlugin_4",FI_BCM_FORMPLUGIN, new Object[0] ));
					return;
				}
				VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
				// Maps dimension short numbers to member numbers. The map is updated in place with
				// the resolved entity, period and year before being re-keyed into linkMap.
				Map<String, String> sNumToMems = fs.getDimToMem_Num();
				//组织成员为空或含下划线时取勾稽结果的当前组织
				String entityMemeberNumber = sNumToMems.get(DimTypesEnum.ENTITY.getShortNumber());
				// Example: an empty entity, or a number such as A_B, is replaced by the row's org
				// number and written back. The jump then targets the row's own organisation.
				if (StringUtils.isEmpty(entityMemeberNumber) || entityMemeberNumber.contains("_")) {
					entityMemeberNumber = dy.getDynamicObject("org").getString("number");
					sNumToMems.put(DimTypesEnum.ENTITY.getShortNumber(), entityMemeberNumber);
				}
				QFilter qfilter = new QFilter(MODEL, "=", getModelId());
				qfilter.and(NUMBER, "=", entityMemeberNumber);
				// The entity id comes from the entity member tree filtered by model and number;
				// the other dimensions go through getMemberDy.
				DynamicObject entityMemberDy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
				long entityId = entityMemberDy.getLong("id");

				long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
				long yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
				// Keeps the year number exactly as written in the formula, before any translation
				// below. handleFinTemplate receives it for the tab caption.
				String yearNum = sNumToMems.get(DimTypesEnum.YEAR.getShortNumber());
				long periodId = 0;
				// For CurrentPeriod and LastPeriod, the report's period param is the base. The
				// relative number is translated into a specific period number, whose id is used and which is
				// written back into the map so cell matching uses the concrete member. The same
				// applies to the year at 288. The yearId from 274 is always overwritten in one of
				// those branches.
				if(sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") || sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")){
					periodId = this.getRptPeriodId();
					String periodRuntimeNum = this.getRptPeriodNumber();
					Optional<String> oPeriod= PeriodUtils.trans2SpecificPeriod(modelNum, periodRuntimeNum, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()),true);
					// If the translation yields nothing, periodId stays the report period
					// parameter and the map keeps the relative number.
					if(oPeriod.isPresent()){
						sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), oPeriod.get());
						periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, oPeriod.get()).getLong("id");
					}
				}else{
					periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
				}

				if(sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") || sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")){
					yearId = this.getRptYearId();
					String yearRuntimeNum = this.getRptYearNumber();
					Optional<String> oYear=PeriodUtils.trans2SpecificFy(modelNum,yearRuntimeNum,sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
					// If the translation yields nothing, yearId stays the report year parameter
					// and the map keeps CurrentYear or LastYear.
					if(oYear.isPresent()){
						sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), oYear.get());
						yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, oYear.get()).getLong("id");
					}
				}else{
					yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
				}
				long currencyId=DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId,
						sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");
				//构建映射维map
				Map<String, String> linkMap = new LinkedHashMap(16);
				// The keys become full dimension numbers for this model, in the parsed map's
				// order. fixCellPosition compares these keys with each cell member's dimension
				// number.
				for(Map.Entry<String, String> entry:sNumToMems.entrySet()){
					linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId),entry.getValue());
				}
				// Zero comes back only when the formula names no template that resolves and the
				// row itself has template id zero.
				long temId = getShowTemplateId(dy, yearId, periodId, modelId, fs.getTempNum());
				if(temId == 0){
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002", "CheckReportListPlugin_4",FI_BCM_FORMPLUGIN, new Object[0] ));
					return;
				}
				// Same keys as jump2TemplateReport builds, except that this path sets no orgparent
				// entry.
				Map<String,Long> map  = new HashMap();
				map.put("entity",entityId);
				map.put("scene",scenarioId);
				map.put("fyear",yearId);
				map.put("period",periodId);
				map.put("currency",currencyId);
				map.put(MODEL,this.getModelId());
				map.put("tem",temId);

				// An absent isselectentitytab counts as true. handleFinTemplate then keys the
				// postman pair by template id; when it is false, the pair is keyed by org id.
				boolean isSortByEntity = getView().getFormShowParameter().getCustomParam("isselectentitytab") == null ? true
						: ((Boolean) getView().getFormShowParameter().getCustomParam("isselectentitytab")).booleanValue();
				AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity,map);
				this.handleFinTemplate(linkMap, postman, temId,entityId,yearNum,periodId,scenarioId);
			}
		} catch (ParseException p){
			return;
		} catch (Exception ext) {
			log.error("\u52fe\u7a3d\u62a5\u544a\u70b9\u51fb\u8d85\u94fe\u63a5\u5b9a\u4f4d\u5355\u5143\u683c\u9519\u8bef\uff01", ext);
			throw new KDBizException(StringUtils.isEmpty(ext.getMessage())?ResManager.loadKDString("\u516c\u5f0f\u5f02\u5e38\u3002", "CheckReportListPlugin_5",FI_BCM_FORMPLUGIN, new Object[0]):ext.getMessage());
		}
	}

	/**
	 * Deserialises the parsed XDM formula into a CommonFormulaModel. Entity, scenario, year,
	 * period and currency each take the formula's dimension id when present, and the row's own id
	 * otherwise. The template comes from the formula's template condition. linkMap holds only
	 * extendsfield and the row's org number, so fixCellPosition can match by the extension field.
	 * Any exception is only logged, so a failed jump shows the user nothing.
	 */
	private void xdmFormulaJump2TemplateReport(String vformula,DynamicObject dy){
		try {
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(
					ChkFormulaServiceHelper.parseXdmFormula(vformula));
			// Example: when the formula carries no entity id, entityId is the row's org.id.
			long entityId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.ENTITY.getNumber())==null?dy.getLong("org.id")
					:xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.ENTITY.getNumber());
			long scenarioId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.SCENARIO.getNumber())==null?dy.getLong("scenario.id")
					:xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.SCENARIO.getNumber());
			long yearId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.YEAR.getNumber())==null?dy.getLong("year.id")
					:xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.YEAR.getNumber());
			long periodId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.PERIOD.getNumber())==null?dy.getLong("period.id")
					:xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.PERIOD.getNumber());
			long currencyId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.CURRENCY.getNumber())==null?dy.getLong("currency.id")
					:xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.CURRENCY.getNumber());
			long temId = getShowTemplateId(dy, yearId, periodId, getModelId(), (String)xdmFormulaBuilder.getCondition("template"));
			if(temId == 0){
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0] ));
				return;
			}
			// Insertion order keeps extendsfield first, ahead of the entity entry.
			Map<String, String> linkMap = new LinkedHashMap();
			linkMap.put("extendsfield",xdmFormulaBuilder.getCondition("extendsfield"));
			linkMap.put(DimTypesEnum.ENTITY.getNumber(),dy.getString("org.number"));
			// The row's orgparent id is passed on into the postman parameters.
			jump2TemplateReport(entityId,scenarioId,yearId,periodId,currencyId,linkMap,temId,dy.getLong("orgparent.id"));
		}catch (Exception e){
			log.error("deSerializedBytes error!" + e);
		}
	}

	private void jump2TemplateReport(long entityId, long scenarioId, long yearId, long periodId,long currencyId,
	 Map<String, String> linkMap,long temId,long orgParentId){
		Map<String,Long> map  = new HashMap();
		map.put("entity",entityId);
		map.put("scene",scenarioId);
		map.put("fyear",yearId);
		map.put("period",periodId);
		map.put("currency",currencyId);
		map.put(MODEL,this.getModelId());
		map.put("tem",temId);
		map.put("orgparent",orgParentId);
		Boolean isselectentitytab = (Boolean)this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
		boolean isSortByEntity = isselectentitytab == null ? true
				: isselectentitytab.booleanValue();
		AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity,map);
		this.handleFinTemplate(linkMap, postman, temId,entityId,
				MemberReader.findFyMemberById(getCurModelNumber(), yearId).getNumber(),periodId,scenarioId);
	}

	/**
	 * @param dy             : 勾稽结果MainEntity
	 * @param fyid           : 报表年度
	 * @param periodid       : 报表期间
	 * @param modelid        : 模型id
	 * @param tempNum        : 勾稽公式中指明的模板编码
	 * @return long          : 报表模板id
	 * @description          : 获取报表模板id，勾稽公式中有指明模板的，取指明的模板，否则取报表主模板
	 */
	private long getShowTemplateId(DynamicObject dy,long fyid,long periodid,long modelid, String tempNum) {
		QFBuilder qfBuilder = new QFBuilder();
		long tempId = dy.getLong("template.id");
		if (!StringUtil.isEmptyString(tempNum)) {
			qfBuilder.add(NUMBER, "=", tempNum);
			qfBuilder.add(MODEL, "=", getModelId());
			// Templates of type MSN and OTHERWP are left out of the lookup by number.
			qfBuilder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType()+"", TemplateTypeEnum.OTHERWP.getType()+""));
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity",
					"id", qfBuilder.toArray());
			Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			// The matched ids are mapped to the template version valid for the given year and
			// period. With several entries, the last one iterated wins; with none, the row's
			// template id is kept.
			Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
			for (Map.Entry<Long, Long> entry : id2Right.entrySet()) {
				tempId = entry.getValue();
			}
		}
		return tempId;
	}
	/**
	 * 通过模板、组织id，年度，期间，场景，货币获取报表id
	 */
	private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
		QFBuilder qf = new QFBuilder();
		qf.add(MODEL, "=", postman.getModelPK());
		qf.add("fyear", "=", postman.getYearPK());
		qf.add("period", "=", postman.getPeriodPK());
		qf.add("scene", "=", postman.getScenarioPK());
		qf.add("currency", "=", postman.getCurrencyPK());
		qf.add("entity", "=", orgid);
		qf.add("template", "=", temId);
		// Returns 0 when no report matches this exact combination of dimensions and template. That
		// 0 still goes into the postman pair.
		DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
		return report == null ? 0 : report.getLong("id");//找不到报表实体
	}

	/***
	 * 打开一个模板报表(财务报表/比例报表)
	 * @param linkMap
	 * @param postman
	 * @param temId
	 * @param orgId
	 * @param yearNum
	 * @param periodId
	 * @param scenarioId
	 */
	private void handleFinTemplate(Map<String, String> linkMap,
			AbstractReportPostman postman, Long temId,Long orgId,String yearNum, long periodId, long scenarioId) {

		//参数准备
		if (postman.isSortByEntity()) {
			// The pair's value is the report id. Its key is the template id when tabs sort by
			// entity, and the org id otherwise.
			postman.addPair(temId, getReportId(postman, orgId, temId));
		} else {
			postman.addPair(orgId, getReportId(postman, orgId, temId));
		}
		String entityNum = getRptEntity();
		// view is the parent report view; a new multi-report tab is shown on that view's own
		// parent.
		IFormView view = this.getView().getParentView();// 组件+ 上下文
		boolean isFromGuide = GuidePageUtils.isFromGuide(this.getView());


		//清除已缓存的选中单元格
		IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
		// The old cached cell is removed first, so a navigation that finds no cell leaves no stale
		// row@col entry.
		parentPlugin.getPageCache().remove(CHK_SELECTCELL);

		// The report's entity parameter decides the branch: a different org from the linkMap
		// entity opens a new tab, and the same org reuses the parent report view.
		if(!entityNum.equals(linkMap.get(DimTypesEnum.ENTITY.getNumber()))){//组织不为选中组织则新开页签

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_multireportprocess");
			formShowParameter.setParentPageId(view.getParentView().getPageId());
			formShowParameter.setParentFormId(view.getParentView().getEntityId());
			// From the guide page the caption is the template number and name. Otherwise it is the
			// org name found by getOpenFormCaption.
			if(isFromGuide) {
				//不用计算主模板名称
				TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(temId);
				formShowParameter.setCaption(templateModel.getNumber()+" "+templateModel.getName());
			}else{
				formShowParameter.setCaption(getOpenFormCaption(postman, yearNum,periodId,scenarioId));
			}
			// The postman travels serialised. numtomems is the same key that fixCellPosition reads
			// from the parent show parameter, and listPageID points back to this list.
			formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
			formShowParameter.setCustomParam("listPageID", getView().getPageId());
			formShowParameter.setCustomParam("numtomems", linkMap);
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			view.getParentView().showForm(formShowParameter);
			this.getView().sendFormAction(view.getParentView());
		}else{
			IFormView childFormView = this.getView().getParentView();
			// linkMap is put both into the parent's show parameter, which is then recached, and
			// into ThreadCache. fixCellPosition uses the ThreadCache entry only when the parameter
			// is null.
			childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
			ThreadCache.put("numtomems", linkMap);
			childFormView.cacheFormShowParameter();
			childFormView.activate();
			FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
			AbstractReportPostman pm = postman;
			// The cell is focused before the plugins below add or switch report tabs.
			this.fixCellPosition();
			// For each parent plugin, report-tab plugins receive the postman. Then the tab whose
			// first two |-separated key parts equal those of the first pair's tab key is
			// activated; for example, a|b|c matches a cached tab a|b|x. This search runs once per
			// plugin.
			pluginProxy.getPlugIns().forEach(e -> {
				if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {//判断插件类型后做强制类型转换
					IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
				}

				String[] selectStrs = pm.getTabKey(pm.getPairs().get(0)).split("\\|");
				//定位至指定页签
				ReportCacheService cacheService = new ReportCacheService(this.getView().getParentView().getService(IPageCache.class));
				for (ReportTabInfo tab : cacheService.getReportTabInfoManager().getTabs()) {
					String[] strs = tab.getTabKey().split("\\|");
					if (selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
						Tab tabCtrl = (Tab) childFormView.getControl("reporttab");
						tabCtrl.activeTab(tab.getTabKey());
						break;
					}
				}
			});
			// Sends the actions queued on the parent view to the client.
			this.getView().sendFormAction(childFormView);
		}
	}

	/**
	 * @description : 定位单元格
	 */
	private void fixCellPosition() {//定位单元格
		Map<String, String> map;
		// numtomems from the parent show parameter wins. The ThreadCache entry written by
		// handleFinTemplate in the same thread is the fallback.
		if(getFormCustomParam("numtomems") == null){
			map =(Map<String, String>) ThreadCache.get("numtomems");
		}
		else{
			 map = (Map<String, String>)this.getFormCustomParam("numtomems");
		}
		SpreadManager spreadModel= this.getSpreadModel();
		final String extFieldNumber = map.get("extendsfield");

		this.getEffectiveSheet().iteratorCellsByPredicateBreak(c -> {
			if(c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)){
				// Example: with linkMap {D1=m1, D2=m2}, a cell with members m1, m2 and any third
				// dimension passes, while a cell with D2 member m3 sets flag to false.
				boolean flag = true;
				for(IDimMember dimMember:c.getMemberFromUserObject()){
					for (Map.Entry<String, String> entry : map.entrySet()) {
						if(entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())){
							flag = false;
						}
					}
				}
				if(flag){
					focusCell(c);
					return true;
				}
				else {
					return false;
				}
			}
			else if(spreadModel.getExtHeadCol2(c.getRow(), c.getCol()).equals(extFieldNumber)) {
				focusCell(c);
				return true;
			}
			else{
				return false;
			}
		});
	}

	/**
	 * @description : 选中并缓存单元格
	 */
	private void focusCell(Cell c){
		Map<String, Object> params = new HashMap();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
		params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
		this.getView().getParentView().activate();
		SpreadClientInvoker.invokeSetSelectionsMethod(this.getView().getParentView().getService(IClientViewProxy.class), SPREAD_KEY, params);
		this.getView().sendFormAction(this.getView().getParentView());
		try {
			//缓存单元格信息
			IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
			parentPlugin.getPageCache().put(CHK_SELECTCELL,c.getRow()+"@"+c.getCol());
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * Query mode only when the parent's isonlyquery parameter parses as true, ignoring case. An
	 * absent parameter or any other text means calculation mode.
	 */
	private boolean isOnlyQuery(){
		return Boolean.parseBoolean((String) this.getFormCustomParam("isonlyquery"));
	}

	/**
	 * 拿到同步代理
	 *
	 * @return
	 */
	public IClientViewProxy getClientViewProxy() {
		return this.getView().getParentView().getService(IClientViewProxy.class);
	}

	/**
	 * 获得当前报表主sheet
	 *
	 * @return
	 */
	protected Sheet getEffectiveSheet() {
		return this.getSpreadModel().getBook().getSheet(0);
	}

	/**
	 * 拿到SpreadModel
	 *
	 * @return
	 */
	public SpreadManager getSpreadModel() {
		// Takes the model of the first parent plugin implementing ISpreadModelSupplier and keeps
		// it. If there is none, spread stays null and the search repeats on the next call.
		if (spread == null) {
			FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
			Iterator iterator = pluginProxy.getPlugIns().iterator();
			while (iterator.hasNext()) {
				IFormPlugin plugin = (IFormPlugin) iterator.next();
				if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
					spread = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
					break;
				}
			}
		}
		return this.spread;
	}

	@SuppressWarnings("unchecked")
	public <T> T getFormCustomParam (String key) {
		return (T) this.getView().getParentView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 新页签的名称，取组织名称
	 *
	 * @param pm
	 * @param yearNum
	 * @param periodid
	 * @param scenarioId
	 * @return 组织名称
	 */
	private String getOpenFormCaption(AbstractReportPostman pm, String yearNum, long periodid, long scenarioId) {
		// Reads the sort view's record from the tab sort's entity, passes it through
		// filterOrgsByMergeStruct for this model, scenario, year and period, and returns the name
		// from the object it first loaded.
		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{
				new QFilter("id", "=", pm.getSortViewPK())});
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),scenarioId,yearNum,periodid);
		EntityVersioningUtil.filterOrgsByMergeStruct(param,dys);
		return entity.getString("name");
	}

	private JSONArray getQFilter() {
		return (JSONArray)this.getView().getFormShowParameter().getCustomParam(QFILTER);
	}

	public long getModelId() {
		// Cast then unboxed: the modelid parameter must be present and a Long, or this throws. The
		// period and year id getters below behave the same way.
		return (long)this.getView().getFormShowParameter().getCustomParam(MODEL_ID);
	}

	private long getRptPeriodId() {
		return (long)this.getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_ID);
	}

	private String getRptPeriodNumber() {
		return (String)this.getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_NUMBER);
	}

	private long getRptYearId() {
		return (long)this.getView().getFormShowParameter().getCustomParam(REPORT_YEAR_ID);
	}

	private String getRptYearNumber() {
		return (String)this.getView().getFormShowParameter().getCustomParam(REPORT_YEAR_NUMBER);
	}

	private String getRptEntity() {
		return (String) this.getView().getFormShowParameter().getCustomParam(REPORT_ENTITY);
	}

	private String getMenuPagePrefix() {
		return PREFIX_ENT;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId){
			case "bcm_chknoteedit":
				BillList billList = this.getView().getControl(BILL_LISTAP);
				JSONArray qFilter = getQFilter();
				String currentselecttab = (String)this.getView().getFormShowParameter().getCustomParam("currrentreport");
				List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
				if(!isOnlyQuery()) {//勾稽计算，按页签缓存的校验结果类型过滤
					qFilters.add(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(()->"nokey"))).orElseGet(()->chkStsForReportCSL)));
				}
				if (qFilter != null && !qFilter.isEmpty()) {
					qFilters.add(ReportListUtil.fromJsonArrayToQFilter(qFilter));
				}
				billList.clearSelection();
				billList.refresh();
				break;
			default:
				break;

		}
	}

}
