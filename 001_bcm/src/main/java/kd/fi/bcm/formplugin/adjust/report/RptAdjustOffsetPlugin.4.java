package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    private void openShareSearchPage() {
        // The search list is limited to the current adjustment record.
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
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        // Sharing is allowed only for audited records; any other status only shows a tip.
        if(RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = new Object[]{adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * commonDim holds the member ids of model, scenario, year and period, and customData holds the
     * period id and the numbers the share page shows.
     */
    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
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
        // The record ids are passed as a set, so a repeated id appears once.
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
            // The child page id is this page's id plus the record id, so each record gets one tab:
            // a second open of the same record activates the existing tab instead of showing a new
            // one.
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

                // Check-record details are filled in only when the record carries a nonzero
                // check-record id.
                if (am.getCheckrecordId() != 0L) {
                    setCheckrecordInfo(am);
                }
                // This runs after setCheckrecordInfo, so it replaces the string "false" stored
                // there with Boolean false.
                am.put("isIncludeLinkage", false);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                // The model is serialized only after every put above, so the child page receives
                // those flags and members.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                RptAdjustOffsetPlugin.this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                RptAdjustOffsetPlugin.this.getView().sendFormAction(childFormView);
            }
        }

        private AdjustModel getAdjustModel() {
            AdjustModel am = new AdjustModel();
            // The record is reloaded by id rather than read from this form, and a deleted record
            // stops the open with a business exception.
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
            String opentype = "";
            // Matching ignores case, and any process not listed here, including an unknown one,
            // opens as "elim"; sProcess must not be null.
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
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                // The Process member is always looked up from the model's process, even if the
                // entry already has one.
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

            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }

    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {
            List<Map<String, Object>> entryList = (List) com.getParam().get(0);
            addEntryToReport(entryList);
        }else if("changeOrg".equals(com.getOperation())){
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            // The org id cached here is what addEntryToReport later writes into the Entity column
            // of each new row.
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        }else if("addSelectedTap".equals(com.getOperation())){
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager=(ReportTabManager)param.get(0);
            List<ReportTabInfo> selectedTaps=reportTabManager.getTabs();
            StringBuilder repTemplateIds=new StringBuilder();
            for(ReportTabInfo reportTabInfo:selectedTaps){
                // Each key is written with a leading ";", and the first one is cut below, so tabs
                // A and B give ";A;B" and then "A;B".
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue=repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if(currentTabInfo != null){
                currentTabName = currentTabInfo.getTabName();
            }
            // With no tabs nothing is written, so cached ids and the tab name from an earlier call
            // stay in place.
            if(cacheValue.length()>0){
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        }
    }

    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        Sheet sheet = getEffectiveSheet();
        if(!entryList.isEmpty()){
            Map<String, Integer> indexmap = createOrGetIndexMap();
            // New rows start just below the selector start row, one row per entry map, and
            // beginRow advances once per entry.
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());

            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for(Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // Entity values from the entry are skipped because the Entity cell is always
                    // filled from the cached org id below.
                    if("Entity".equalsIgnoreCase(entry.getKey())){
                        continue;
                    }
                    Integer colIndex;
                    // When saving in multiple currencies, summoney goes to the column for the
                    // amount before conversion.
                    if("summoney".equals(entry.getKey()) && isMultiCurrencySave()){
                        colIndex = indexmap.get("cvtbeforesummoney");
                    }else{
                        colIndex = indexmap.get(entry.getKey());
                    }
                    // Keys with no matching column are dropped.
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
            // The fuzzy-query flag is set only for this update and removed right after it.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin",new Object[0]));
        }

    }

    private void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate){
        long modelId = getModelId();
        IPageCache pageCache = getPageCache();
        AdjustOffsetHelper.getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate, modelId, pageCache);
    }

    /**
     * Builds a lock region of exactly one cell at the given row and column.
     */
    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);//row
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);//col
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);//rc
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);//cc

        cells.add(cell);
    }

    private void setSelectCell(int row, int col, int rc ,int cc){
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport",  params);
    }

    /**
     * Every insert uses the same index, which pushes earlier new rows down. For rowNumber 5 and
     * insertCount 3, the client gets [5, 5, 5], rows 5 to 7 are new, and the selection goes to row
     * 7.
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        indexMap = createOrGetIndexMap();

        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount -1, getSelectorStartCol(),  1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        // These are the final indexes of the new rows, 5, 6 and 7 in the example, and they are the
        // rows set up as F7 cells.
        for(int i = rowNumber; i < rowNumber+insertCount; i++){
            nums.add(i);
        }

        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(),"#FFFFFF",false);// 设置单元格背景色
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(),"#C0C0C0");
        Integer currIndex = indexMap.get("Currency");
        // Apart from the RAdj process, the whole Currency column is locked over rows 0 to 3999
        // after each insert.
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
        // isInitPage is true only while the steps below run and is cleared after the spread
        // handling at the end.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        showFromView("bottom_template", "bcm_adjustoffset_bottom");
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        AdvContainer adv = (AdvContainer)getControl("advconap");
        // The advanced panel starts collapsed on a new page.
        adv.setCollapse(true);
        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    private void registSpreadShortcutKey() {
        // These callback names are the same strings as the public methods showAdjustRecomputeLog
        // and showVervsionView below, so a rename must change both.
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
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model", getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin",new Object[0]));
        // Lists logs for the current model, newest first.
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
        super.afterBindData(e);
        // A mutex lock only shows a tip here; the page stays open and editable as far as this code
        // goes.
        tryMutexLock();
    }

    private void tryMutexLock(){
        String mutexLocked = isMutexLocked();
        if(StringUtils.isNotEmpty(mutexLocked)){
            this.getView().showTipNotification(mutexLocked);
        }
    }

}
