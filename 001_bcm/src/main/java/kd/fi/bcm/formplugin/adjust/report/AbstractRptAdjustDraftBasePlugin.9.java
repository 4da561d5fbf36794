package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
    implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Base fields copied from the template object onto each new entry row.
     */
    private static final String[] pro = {
            "adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap",
            "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4","dim5","dim6"
    };

  /**
     * 判断是否采用多币种调整录入
     */
    protected boolean isCurrInSpread() {
        // A currency column in the sheet means amounts are entered for several currencies.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

  /**
   * Builds one bcm_rptadjustdata object from sheet row effectRow.get(effectRowIndex) and appends
   * it to datalist. It also adds each process member number to model.getProcess(), separated by
   * ';'. For example, A then B gives "A;B". Every column looked up in indexmap must be present, or
   * unboxing the null index throws.
   */
  private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
      Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow, AdjustModel model,
      String curNumber, String curid, List<DynamicObject> datalist, String orgid,
      Sheet effectiveSheet, int effectRowIndex, boolean isMultiCurrency,
      String currrntOrgCurNumber, Object seqNumber, boolean isDefaultCurr) {
    Cell cell = null;
    DynamicObject newDy =
        BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    copyDyObject(datetmp, newDy);
    int row = effectRow.get(effectRowIndex).intValue();
    for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
      String sign = sp.getDimension().getMemberEntityNumber();
      int col = indexmap.get(sp.getDimension().getNumber()).intValue();
      cell = effectiveSheet.getCell(row, col);
      // A column with no member keeps whatever value copyDyObject took from the template object.
      if (CollectionUtils.isEmpty(cell.getMemberFromUserObject()))
        continue;
      IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
      Long memId = (Long) cell.getUserObject("membid");
      // User-defined dimensions are stored under their mapped field. All others are stored under
      // the lower-case dimension number.
      if ("bcm_userdefinedmembertree".equals(sign)) {
        newDy.set(sp.getDimension().getFieldmapped(), memId);
      } else {
        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
            memId);
      }
      if ("bcm_processmembertree".equals(sign)) {
        if (kd.bos.util.StringUtils.isEmpty(model.getProcess())) {
          model.setProcess(mem.getNumber());
        } else {
          if (!model.getProcess().contains(mem.getNumber()))
            model.setProcess(model.getProcess() + ";" + mem.getNumber());
        }
      }
    }
    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
    // The "1"/"0" flag is read back below to decide whether the stored id is reused.
    newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
    // 折算前
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit").intValue());
    newDy.set("cvtbeforedebit",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit").intValue());
    newDy.set("cvtbeforecredit",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney").intValue());
    newDy.set("cvtbeforesummoney",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    // Single-currency input, and rows in the organisation's own currency, read the plain rate and
    // amount columns. Other currencies read the columns suffixed with the currency number.
    if (!isMultiCurrency) {
      dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
    } else {
      if (currrntOrgCurNumber.equals(curNumber)) {
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
      } else {
        multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
      }
    }
    cell = effectiveSheet.getCell(row, indexmap.get("dseq").intValue());
    if (isLinkPage()) {
      newDy.set("dseq", cell.getValue());
    } else {
      newDy.set("dseq", cell.getValue());
      // showseq is 1-based: a seqNumber of 0 gives 1. seqNumber must be an Integer. On the link
      // page, showseq is not set.
      newDy.set("showseq", Integer.valueOf(((Integer) seqNumber).intValue() + 1));
    }

    cell = effectiveSheet.getCell(row, indexmap.get("description"));
    newDy.set("description", cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
    newDy.set("groupnum", cell.getValue());

    // Only default-currency rows take the stored id from the group number cell, so saving updates
    // that record. Other currency rows keep a new id. An id of 0 means no stored record.
    if("1".equals(newDy.getString("isdefaultcurrency"))) {
      Map<String, Object> adjustDataInfo=AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
      if(adjustDataInfo!=null) {
        long id=(long) adjustDataInfo.getOrDefault("id", 0l);
        if(id!=0) {
          newDy.set("id", id);
        }
      }
    }

    cell = effectiveSheet.getCell(row, indexmap.get("entrysource").intValue());
    // A cell value of one character is kept as the entry source. An empty or longer value falls
    // back to 4 on the link page and 3 elsewhere. For example, "2" is kept, while "" or "12"
    // becomes 3.
    newDy.set("entrysource",
        (!ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1)
            ? cell.getValue()
            : Integer.valueOf((isLinkPage()) ? 4 : 3));

    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
    newDy.set("entryrowtype", cell.getValue());
    
    cell = effectiveSheet.getCell(row, indexmap.get("ischanged").intValue());
    // An empty changed flag is saved as "0".
    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
    
    cell = effectiveSheet.getCell(row, indexmap.get("linksource").intValue());
    newDy.set("linksource", LongUtil.toLong(cell.getValue()));
    
    // 处理计算过程
    cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent").intValue());
    newDy.set("calculatecontent", cell.getValue());
    
    // 往调整分录添加业务组织成员
    AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(),adjust.getProcess(),newDy);
    AdjustOperationHelper.transformMyCompanyVars( getCtx().getModelNum(),newDy);

    datalist.add(newDy);
  }

  /**
   * 多币种录入，处理非默认币种：汇率，借方，贷方，发生额
   */
  private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
      Sheet effectiveSheet, DynamicObject newDy, int row) {
    // If there is no rate column for this currency, the row keeps no rate or amounts. When the
    // rate column exists, the debit, credit and summoney columns must also exist. Values are
    // stored as they are, without BigDecimal conversion.
    if (muitlCurrencyIndexMap.containsKey("rate" + "_" + curNumber)) {
      Cell cell;
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("rate" + "_" + curNumber).intValue());
      newDy.set("rate",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("debit" + "_" + curNumber).intValue());
      newDy.set("debit",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("credit" + "_" + curNumber).intValue());
      newDy.set("credit",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("summoney" + "_" + curNumber).intValue());
      newDy.set("summoney",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    }
  }

  /**
   * 处理默认币种时的金额和汇率
   */
  private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet,
      DynamicObject newDy, int row) {
    Cell cell;
    cell = effectiveSheet.getCell(row, indexmap.get("rate").intValue());
    // Non-null values are parsed from their text, so non-numeric text throws
    // NumberFormatException. An empty cell is stored as 0.
    newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("debit").intValue());
    newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("credit").intValue());
    newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("summoney").intValue());
    newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
  }

  // 复制非空的基础字段
  private void copyDyObject(DynamicObject temp, DynamicObject obj) {
    // Null template fields are skipped, so the target keeps its own value for them.
    for (String string : pro) {
      if (temp.get(string) != null) {
        obj.set(string, temp.get(string));
      }
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    String opkey = closedCallBackEvent.getActionId();
    // The permission check runs before any callback handling.
    checkPerm(opkey);
    super.closedCallBack(closedCallBackEvent);

    String actionId = closedCallBackEvent.getActionId();
    // After the layout dialog returns data, the cached spread model, data and JSON are dropped so
    // initPage rebuilds the sheet from the new layout.
    if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {

      cacheReturnAdjustSerial(closedCallBackEvent);
      if (closedCallBackEvent.getReturnData() != null) {
        getPageCache().remove(KEY_SPREAD_MODEL);
        getAdjustModel().setData(null);
        getAdjustModel().setSpreadJson(null);
        spread = null;
        initPage();
      }
    } else if ("confirm_creatlinkage".equals(actionId)) {
      if (closedCallBackEvent.getReturnData() != null) {
        String result = (String) closedCallBackEvent.getReturnData();
        // Passes true only when the dialog returned "2".
        doRebuildLinkage("2".equals(result));
      }
    } else if ("cellF7".equals(actionId)) {
      if (closedCallBackEvent.getReturnData() == null)
        return;

      int row = getSpreadSelector().getStartRow();
      int col = getSpreadSelector().getStartCol();
      String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
      DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
      // Entity and merge node columns store the selected id. All other columns store the member
      // number.
      String input = (!"Entity".equalsIgnoreCase(entitysign))
          && (!"bcm_mergenode".equalsIgnoreCase(entitysign)) ? result.get("number").toString()
              : result.get("id").toString();
      handleUpdateCellvalue(row, col, input);
    } else if ("action_audit".equals(actionId)) {
      Map<String, Long> yearPeriod = null;
      Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
      // Closing without return data shows no message.
      if (returnData == null)
        return;
      yearPeriod = returnData;
      if (yearPeriod != null) {
        QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
            .and(new QFilter("extend", "=", getAdjustModel().getId())).toArray();
        DynamicObjectCollection query =
            QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
        if (query != null && query.size() > 0) {
          getView()
              .showSuccessNotification(
                  ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77",
                      "fi-bcm-formplugin",
                      new Object[0]));
          return;
        }
      }
      getView()
          .showSuccessNotification(
              ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77",
                  "fi-bcm-formplugin",
                  new Object[0]));
    }

  }


  /**
   * intputcell变化后触发
   */
  protected void afterF7ValueChanged(Cell newCell) {

  }

  protected boolean isAddNew() {
    return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
  }

  /**
   * 打开布局返回数据：调整布局关闭时更新调整模型
   */
  private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
    if (closedCallBackEvent.getReturnData() == null) {
      return;
    }
    AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
    if (model != null) {
      // The layout's model replaces both the cached model and the adjust field.
      cacheAdjustModel(model);
      adjust = model;
    }
  }

  protected void initPage() {

  }

  protected void buildSpreadData() {

  }


  @Override
  public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    super.beforeF7Select(beforeF7SelectEvent);
  }

  private String getFiledNameByNumber(long modelid, String number) {
    String selectFields = "fieldmapped";
    QFilter fmodelid = new QFilter("model", "=", modelid);
    QFilter fmodelid2 = new QFilter("number", "=", number);
    // Throws NullPointerException when the model has no dimension with this number.
    String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields,
        new QFilter[] {fmodelid, fmodelid2}).getString("fieldmapped");
    return field;
  }

  /**
   * Scans the given row for the header whose entitysign equals sign, and returns null if none
   * matches. sign must not be null.
   */
  protected Cell getHeaderBySignAndRow(String sign, int row) {
    Sheet sheet = getEffectiveSheet();
    int maxcol = sheet.getMaxColumnCount();
    for (int col = 0; col < maxcol; col++) {
      Cell cell = sheet.getCell(row, col);
      if (sign.equals(cell.getUserObject("entitysign"))) {
        return cell;
      }
    }
    return null;
  }

  @Override
  protected ISpreadAction getSpreadDataModelService() {
    return new SpreadDataModel(this);
  }


  /**
   * Looks for linked entries in the base currency with entry source 2, 4 or 6, in the current
   * adjustment or its linked one. The linked id must not be null, because it is unboxed when
   * compared with 0. The linkage mapping is rebuilt only in temp-save, save or back status. That
   * rebuild writes the first linked id, or 0 if there is none, into the cached model.
   */
  private boolean hasLinkage() {
    boolean hasLinkPage = false;
    AdjustModel adjust = getAdjustModel();
    Long linkageAdjustId = adjust.getLinkagelinksourceId();
    QFBuilder linkBuilder = new QFBuilder();
    // 匹配当前调整分录和当前调整关联的联动调整
    linkBuilder.add("model", "=", adjust.getModelId());
    if (linkageAdjustId != 0L) {
      linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
    } else {
      linkBuilder.add("adjust", "=", adjust.getId());
    }
    // 本位币的联动分录
    linkBuilder.add("entrysource", "in",
        new String[] {"2", "4", "6"});
    linkBuilder.add("isdefaultcurrency", "=", "1");
    if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
      // 暂存、保存、打回状态下重置联动映射
      if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus())
          || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
          || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {

        Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(),
            adjust.getYearId(), adjust.getScenarioId(), adjust.getPeriodId(),
            Collections.singletonList(adjust.getId())).resetHistoryLinkageAdjustData();
        Long linkPageId =
            source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
        adjust.setLinkagelinksourceId(linkPageId);
        cacheAdjustModel(adjust);
      }
      hasLinkPage = true;
    }
    return hasLinkPage;
  }


  private void actionViewLinkage() {
    if (!hasLinkage()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78",
              "fi-bcm-formplugin", new Object[0]));
      return;
    }
    AdjustModel adjustModel = getAdjustModel();
    // When a linked adjustment id is set, the linked adjustment is shown instead. If loading it
    // fails, the current model is used quietly.
    if (adjustModel.getLinkagelinksourceId() != 0) {
      AdjustModel linkageAdjust = new AdjustModel();
      try {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
            EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        linkageAdjust.loadDynaObj2Model(dy);
        adjustModel = linkageAdjust;
      } catch (Exception ignored) {
      }
    }
    adjustModel.put("isIncludeLinkage", "true");
    IFormView mainPageView = this.getView().getMainView();
    IFormView parentView = getView().getParentView();
    // The page id is the current page id up to its first '-', plus the target adjustment id and
    // "link". For example, "abc-123" with id 55 gives "abc-55link". Opening the same linkage again
    // activates the existing tab instead of opening a new one.
    String pageId =
        this.getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
    if (mainPageView != null && mainPageView.getView(pageId) != null) {
      IFormView childFormView = mainPageView.getView(pageId);
      childFormView.activate();
      getView().sendFormAction(childFormView);
    } else {
      FormShowParameter param = new FormShowParameter();
      param.setFormId("bcm_adjustoffset_entry");
      param.setCustomParam("isLinkPage", true);
      param.setStatus(OperationStatus.EDIT);
      param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79",
          "fi-bcm-formplugin",
          new Object[0]));
      param.setPageId(pageId);
      param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
      param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      param.getOpenStyle().setTargetKey("_submaintab_");
      // KEY_MODEL_ID must be in the page cache, because Long.valueOf cannot parse null.
      param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
      param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
      DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
      if (scenario != null) {
        if (scenario.get("id") != null) {
          param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));
        }
      }
      param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
      param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
      param.setCustomParam("frompage", "editpage");
      param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
      param.setCustomParam("opentype", getFormCustomParam("opentype"));
      param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
      // A year must be selected, or this dereferences null.
      param.setCustomParam("yearNum",
          ((DynamicObject) getModel().getValue("bcm_fymembertree_year")).getString("number"));
      param.setCustomParam("periodId", getAdjustModel().getPeriodId());
      param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
      param.setCustomParam("multiplecurrency",
          adjustModel != null ? adjustModel.getMultiplecurrency() : null);
      // When a parent view exists, the tab is opened there, and the action is sent to the parent
      // so it takes effect.
      if (parentView == null) {
        getView().showForm(param);
      } else {
        // 统一在父页面打开
        parentView.showForm(param);
        getView().sendFormAction(parentView);
      }
    }
  }
}
