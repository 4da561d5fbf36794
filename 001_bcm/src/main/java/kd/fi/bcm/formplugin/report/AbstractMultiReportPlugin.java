/*
 * Drives one page through many report tabs. Tabs are built from a postman by
 * initReportTabInfoByPostman, selected by switchTab and shown by loadReport. loadReport takes the
 * tab's spread, writes the tab's common members into it, caches it, sends the layout, reads cell
 * data and pushes the values to the client. Before any tab change, forcePushCache stores the
 * outgoing spread so its edits survive. Most queries derive from the selected tab's common
 * members, so they answer empty or null when no tab is selected. Saving is two-step: ask the
 * client for its json, then store the data and the record.
 */
package kd.fi.bcm.formplugin.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

/**
 * Base of report pages showing several reports in tabs ("reporttab"). The tabs a postman carries are
 * kept in a {@link ReportTabManager} in the page cache; each tab holds its template, report id and the
 * common members (entity, scenario, year, period, currency ...) keyed by member entity number with
 * "id", "number" and "name". The selected tab's spread is the spread of the page.
 */
public abstract class AbstractMultiReportPlugin extends SpreadBasePlugin implements IIncreaseReportTab {

    public static final String KEY_TEMPLATE_MODEL = "templatemodel";
    /**
     * Key of the tab control whose selections reach reportTabSelected.
     */
    protected static final String KEY_REPORT_TAB = "reporttab";
    /**
     * Page cache key of the selected tab's key, written by switchTab beside the manager's own
     * selection.
     */
    protected static final String KEY_TAB_SELECTED = "tabkey_selected";
    protected static final String KEY_POSTMAN = "reportpostman";
    /**
     * Page cache key of the JSON that collectCommonDimensionInfo writes and
     * getCommonFilterDimensionInfo reads.
     */
    protected static final String KEY_FILTER_DIMENSION = "FilterDimensinInfo";
    /**
     * Page cache key of the modified flag, stored as the text "true" or "false"; an absent entry
     * reads as false.
     */
    private static final String KEY_MODIFIED = "ismodified";
    /**
     * Page cache key of this page's mutex key; removing it is all that forceReleaseMutex does.
     */
    private static final String KEY_MUTEX = "localmutexkey";
    /**
     * Page cache key of the status bar text; setReportStausBar(null) removes it.
     */
    private static final String KEY_STATUS_BAR = "reportstatusbar";

    /**
     * Built in setView from the page cache, so it is null before the view is set; the tab manager
     * and the tab models are read and written through it.
     */
    protected ReportCacheService cacheService;
    /**
     * The template that getTemplateModel last read, returned as is while no tab is selected.
     */
    protected TemplateModel template;
    protected boolean checkRep;
    /**
     * Cache passed to CellDataTypeUtil on every getCellDataType call; it lasts as long as this
     * plug-in instance.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * Loaded from the cache service on first use; changes reach the page cache only when
     * cacherReportTabManager writes it back, which every method that changes tabs does.
     */
    private ReportTabManager reportTabManager;

    /** A data area matched with the rows or columns of a row or column operation. */
    public static class MatchBaseInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private PositionInfo positioninfo;
        private PositionInfo targetPositioninfo;
        private List<Integer> rowOrcols;
        /**
         * False unless setOnlyOneRowCol sets it; the constructor does not take it.
         */
        private boolean onlyOneRowCol;

        public MatchBaseInfo(PositionInfo positioninfo, PositionInfo targetPositioninfo, List<Integer> rowOrcols) {
            this.positioninfo = positioninfo;
            this.targetPositioninfo = targetPositioninfo;
            this.rowOrcols = rowOrcols;
        }

        public PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public PositionInfo getTargetPositioninfo() {
            return targetPositioninfo;
        }

        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return onlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean onlyOneRowCol) {
            this.onlyOneRowCol = onlyOneRowCol;
        }
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        // The cache service wraps the page cache, which needs the view, so it cannot be built any
        // earlier.
        cacheService = new ReportCacheService(getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A form without the tab control gets no listener; its tabs then change only through
        // switchTab calls in code.
        Tab tab = getControl(KEY_REPORT_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this::reportTabSelected);
        }
        // 单元格录入值后交给页面处理（调整抵销模板页面据此缓存录入值）
        registerAfterEvent(ActionName.UPDATE_VALUE, event -> {
            // The event's source is the edited cell. A null value goes to the null-value hook,
            // which also clears the model cell; any other value only marks the page modified.
            Cell cell = (Cell) event.getSource();
            if (cell.getValue() == null) {
                rptAdjustOffsetTemplateUpdateNullValue(cell);
            } else {
                rptAdjustOffsetTemplateUpdateValue(cell);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // afterInitPage is the hook for a newly created page; here it does nothing.
        afterInitPage();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Save is handled before the hook; afterItemClick then runs for every item, save included.
        if ("btn_save".equals(evt.getItemKey())) {
            actionSave();
        }
        afterItemClick(evt);
    }

    public void afterItemClick(ItemClickEvent evt) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("closeTab".equalsIgnoreCase(e.getEventName())) {
            // The event's argument string is taken as the key of the tab to close.
            closeTab(e.getEventArgs());
        }
    }

    public void afterDealMsg(CommandParam com) {
    }

    /** True when the page was rebuilt from cache rather than opened anew. */
    protected boolean isMockCreateNewData() {
        // Boolean.parseBoolean: only the text "true", in any case, counts; a missing entry is
        // false.
        return Boolean.parseBoolean(getPageCache().get("isMockCreateNewData"));
    }

    protected void afterInitPage() {
    }

    // ---------------------------------------------------------------- tabs

    public ReportTabManager getReportTabInfoManager() {
        if (reportTabManager == null) {
            // Read once per plug-in instance; later calls return the same object, so all methods
            // see each other's in-memory changes.
            reportTabManager = cacheService.getReportTabInfoManager();
        }
        return reportTabManager;
    }

    protected void cacherReportTabManager() {
        // Goes through getReportTabInfoManager, so it loads the manager first if nothing has yet.
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    public ReportTabInfo getCurrentReportTabInfo() {
        return getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

    public ReportTabModel getCurrentTabModel() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // Null when no tab is selected; otherwise the model that the cache service keeps for that
        // tab.
        return tab == null ? null : cacheService.getReportTabModel(tab);
    }

    /** Opens only the tabs of the postman, selects the first and loads it. */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        // The list is cleared in memory; the cleared state reaches the cache when
        // initReportTabInfoByPostman writes the manager.
        getReportTabInfoManager().getTabs().clear();
        initReportTabInfoByPostman(postman);
        List<ReportTabInfo> tabs = getReportTabInfoManager().getTabs();
        // A postman with no pairs leaves no tab, and nothing is loaded.
        if (!tabs.isEmpty()) {
            switchTab(tabs.get(0).getTabKey());
            loadReport();
        }
    }

    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        // The page-level filter JSON is replaced first, from the postman's scenario, year, period
        // and currency.
        collectCommonDimensionInfo(postman);
        for (Pair<Object, Object> pair : postman.getPairs()) {
            // A report id of 0 means no saved report: a pair with report id 0 loads as
            // getLoadReportModelType() (TEMPLATE here), a pair with id 55 as REPORT.
            boolean hasReport = LongUtil.toLong(pair.p2) != 0L;
            ReportTabInfo tab = new ReportTabInfo(postman.getTabKey(pair), String.valueOf(postman.getTemplatePK(pair)), pair.p2,
                    postman.getTemplatePK(pair), hasReport ? ReportModelTypeEnum.REPORT : getLoadReportModelType());
            Object entityPK = postman.getEntityPK(pair);
            // The organisation becomes both a common member and a filter of the tab; a pair
            // without one leaves the tab without an entity, so noEntity is true for it.
            if (entityPK != null) {
                tab.putCommonParam(DimEntityNumEnum.ENTITY.getEntityNum(), memberParam(DimEntityNumEnum.ENTITY.getEntityNum(), entityPK));
                tab.putFilter(DimEntityNumEnum.ENTITY.getEntityNum(), tab.getCommonParamByKey(DimEntityNumEnum.ENTITY.getEntityNum()));
            }
            // Runs after the entity is set, because the tab may be named after that entity.
            dealReportTabInfo(postman, tab);
            getReportTabInfoManager().addTab(tab);
        }
        cacherReportTabManager();
    }

    /** Fills the common members of the postman into the tab. */
    protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {
        Object[][] members = {{DimEntityNumEnum.SCENARIO, postman.getScenarioPK()}, {DimEntityNumEnum.YEAR, postman.getYearPK()},
                {DimEntityNumEnum.PERIOD, postman.getPeriodPK()}, {DimEntityNumEnum.CURRENCY, postman.getCurrencyPK()}};
        for (Object[] member : members) {
            String entityNum = ((DimEntityNumEnum) member[0]).getEntityNum();
            // A missing or 0 key leaves that dimension out of the tab; dimensions not listed, such
            // as process, are never filled from the postman.
            if (member[1] != null && LongUtil.toLong(member[1]) != 0L) {
                tabInfo.putCommonParam(entityNum, memberParam(entityNum, member[1]));
            }
        }
        Map<String, Object> entity = tabInfo.getCommonParamByKey(DimEntityNumEnum.ENTITY.getEntityNum());
        // The tab is named after its organisation unless the postman sorts by entity or the
        // organisation's name is unknown; then the template's name is used, and when no template
        // is found the name stays as it was.
        if (!postman.isSortByEntity() && entity != null && entity.get("name") != null) {
            tabInfo.setTabName((String) entity.get("name"));
        } else {
            TemplateModel tm = ModelDataProvider.getTemplateModel(tabInfo.getTemplateId());
            if (tm != null) {
                tabInfo.setTabName(tm.getName());
            }
        }
    }

    private Map<String, Object> memberParam(String entityNum, Object pk) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("id", LongUtil.toLong(pk));
        // Only id is certain; number, name and isleaf are added when the member is found in the
        // model's member cache, so an unknown id yields a map with id alone, which
        // applyCommonMembers skips.
        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), entityNum, LongUtil.toLong(pk));
        if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
            param.put("number", node.getNumber());
            param.put("name", node.getName());
            param.put("isleaf", node.isLeaf());
        }
        return param;
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // The current tab's spread is pushed first so that its edits survive the switch.
        forcePushCache();
        int count = getReportTabInfoManager().getTabCount();
        initReportTabInfoByPostman(postman);
        List<ReportTabInfo> tabs = getReportTabInfoManager().getTabs();
        // With no pairs nothing is switched or loaded, although initReportTabInfoByPostman has
        // already rewritten the filter JSON.
        if (!postman.getPairs().isEmpty()) {
            // When the list grew, the last tab is selected (3 tabs before and 5 after selects the
            // fifth); otherwise the tab of the postman's first pair is selected by its key.
            String key = tabs.size() > count ? tabs.get(tabs.size() - 1).getTabKey() : postman.getTabKey(postman.getPairs().get(0));
            switchTab(key);
            loadReport();
        }
    }

    protected void switchTab(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            return;
        }
        // The selection is kept in the manager and under KEY_TAB_SELECTED, then the manager is
        // cached; loadReport must follow for the shown spread to change.
        getReportTabInfoManager().selectTab(tabKey);
        getPageCache().put(KEY_TAB_SELECTED, tabKey);
        cacherReportTabManager();
    }

    protected void reportTabSelected(TabSelectEvent evt) {
        ReportTabInfo current = getCurrentReportTabInfo();
        // Clicking the tab already selected reloads nothing.
        if (current != null && current.getTabKey().equals(evt.getTabKey())) {
            return;
        }
        forcePushCache();
        switchTab(evt.getTabKey());
        loadReport();
    }

    protected void closeTab(String key) {
        ReportTabInfo tab = getReportTabInfoManager().searchTab(key);
        if (tab == null) {
            return;
        }
        getReportTabInfoManager().getTabs().remove(tab);
        // The closed tab's cached data is released under its key.
        cacheService.release(key);
        // Closing the selected tab selects and loads the last remaining tab; closing another tab,
        // or the only one, just rewrites the manager.
        if (tab.isSelected() && getReportTabInfoManager().getTabCount() > 0) {
            List<ReportTabInfo> tabs = getReportTabInfoManager().getTabs();
            switchTab(tabs.get(tabs.size() - 1).getTabKey());
            loadReport();
        } else {
            cacherReportTabManager();
        }
    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        // Load type of pairs without a saved report; subclasses override it.
        return ReportModelTypeEnum.TEMPLATE;
    }

    // ---------------------------------------------------------------- loading

    /** Loads the selected tab: its spread goes to the page cache and the client, then data is read. */
    protected void loadReport() {
        ReportTabModel tabModel = getCurrentTabModel();
        if (tabModel == null) {
            return;
        }
        // A tab model marked loaded is handed once to dealSpreadManagerForWp; the flag is cleared
        // first, so a later load of the same tab skips this step.
        if (tabModel.isLoaded() && tabModel.getSpreadModel() != null) {
            tabModel.setLoaded(false);
            dealSpreadManagerForWp();
        }
        // The page's spread becomes the tab's; with no spread, nothing is sent to the client.
        spread = tabModel.getSpreadModel();
        if (spread == null) {
            return;
        }
        // Members are written before caching, so the cached spread holds this tab's members rather
        // than those it was last saved with.
        applyCommonMembers(spread);
        cacheSpreadModel(spread);
        // Order matters: the layout reaches the client before any value, members are checked
        // before data is read, styles follow the data, and values are pushed last; the page then
        // counts as unmodified.
        reloadReportSchema(tabModel.getSpreadJson());
        checkDimensionMembers();
        refreshReport();
        afterLoadReport();
        afterLoadReport4WorkPaper();
        updateClientSpreadValues();
        setModified(false);
    }

    /** Puts the common members of the selected tab into the spread's viewpoint and page dimensions. */
    private void applyCommonMembers(SpreadManager sm) {
        // Precondition: a tab is selected, which both callers ensure.
        ReportTabInfo tab = getCurrentReportTabInfo();
        for (Domain domain : new Domain[]{sm.getFilter().getViewPointDomain(), sm.getFilter().getPageDomain()}) {
            for (IDimension dim : domain.getDimensions()) {
                Map<String, Object> param = tab.getCommonParamByKey(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()));
                // A dimension without a known common member keeps its members; one with a known
                // member is left holding exactly that member.
                if (param != null && param.get("number") != null) {
                    dim.clearAll();
                    dim.addMember(new DimMember((String) param.get("name"), (String) param.get("number"), null, dim));
                }
            }
            // The domain's cached member list is reset so that it reflects the new members.
            domain.resetCachedMemberList();
        }
    }

    /** A member picked in a filter field of the page becomes the common member of the selected tab. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The changed property's name is taken as a member entity number.
        String key = e.getProperty().getName();
        Object value = getModel().getValue(key);
        ReportTabInfo tab = getCurrentReportTabInfo();
        // Ignored without a tab, when the field was cleared or holds no base data, or when the
        // name is no dimension's member entity.
        if (tab == null || !(value instanceof DynamicObject) || DimEntityNumEnum.getNumberByEntieyNum(key).isEmpty()) {
            return;
        }
        DynamicObject member = (DynamicObject) value;
        // Unlike memberParam, no isleaf is stored.
        Map<String, Object> param = new HashMap<>(8);
        param.put("id", member.getLong("id"));
        param.put("number", member.getString("number"));
        param.put("name", member.getString("name"));
        tab.putCommonParam(key, param);
        tab.putFilter(key, param);
        // The new member is cached with the tab, written into the spread, and the data is read
        // again; the layout is not resent.
        cacherReportTabManager();
        SpreadManager sm = getSpreadModel();
        if (sm != null) {
            applyCommonMembers(sm);
            refresh();
        }
    }

    protected void reloadReportSchema() {
        ReportTabModel tabModel = getCurrentTabModel();
        reloadReportSchema(tabModel == null ? null : tabModel.getSpreadJson());
    }

    private void reloadReportSchema(String spreadJson) {
        // An empty json leaves the client's layout as it is; the common style and the shortcut
        // keys are applied again in either case.
        if (!StringUtils.isEmpty(spreadJson)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadJson);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        setSpreadCommonStyle(invoker);
        invoker.startToInvoke();
        registSpreadShortcutKey();
    }

    /** Reads the data of the spread's cells for the current members. */
    protected void refreshReport() {
        SpreadManager sm = getSpreadModel();
        // Nothing is read without a spread or an organisation.
        if (sm == null || noEntity()) {
            return;
        }
        // One organisation supplier serves the query, the cell update and the extension rows, so
        // all of them use the same related members.
        IRelaMembSupplier<String, String> orgSupplier = getOrgRelaMembSupplier();
        MDDataHandleService.updateCellValues(sm, MDDataHandleService.query(sm, getModelNumber(), orgSupplier, getPeriodRelaMembSupplier()), orgSupplier);
        if (isExtReport()) {
            // the extension areas float the organisation's extension rows, a page of them ("show more" reads on)
            ExtReportModelHandle extHandle = new ExtReportModelHandle(getModelId(), MemberReader.findModelSNumberById(getModelId()), sm, getTemplateModel(),
                    new ExtReportViewHandle(getClientViewProxy(), getSpreadKey(), getView()));
            // The page size comes from the model's setting.
            extHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
            extHandle.autoLoadExtReport(sm, orgSupplier);
        }
        handleDebitCreditColum();
        afterDealFloatData();
        // The spread is cached after every data step, so the cache holds the values just read.
        cacheSpreadModel(sm);
        afterRefreshData();
    }

    protected void afterRefreshData() {
    }

    /** Once data is read, a column shown as a debit and a credit column keeps each value on its account's side only (the working-paper page). */
    protected void handleDebitCreditColum() {
    }

    /** Checks the members of the spread's areas before data is read. */
    protected void checkDimensionMembers() {
    }

    protected void refresh() {
        // Reads the data and pushes the values; unlike loadReport, it does not send the layout
        // again.
        refreshReport();
        updateClientSpreadValues();
    }

    protected void actionRefresh() {
        refresh();
    }

    protected void itemClickFresh() {
        refresh();
    }

    protected void afterLoadReport() {
        // A null range styles the whole sheet.
        controlSpreadStyle(null);
    }

    protected void afterLoadReport4WorkPaper() {
    }

    /** A working paper's tab, just read from its template, is laid out for the page's organisation before it is shown (the working-paper page). */
    public void dealSpreadManagerForWp() {
    }

    protected void afterDealFloatData() {
    }

    protected void calculateNewrptinfoFormulas() {
    }

    protected void updateFrontFormulaToData() {
    }

    /** Sends the values of all data cells to the client. */
    public void updateClientSpreadValues() {
        SpreadManager sm = getSpreadModel();
        if (sm == null) {
            return;
        }
        List<Map<String, Object>> values = new ArrayList<>(16);
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // a cell of a floated extension row is data too, though no cube cell
            if (cell.isMdDataDomain() || cell.getUserObject("extrowpkid") != null) {
                values.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        // Every data cell is sent, null values included, so cleared cells are cleared on the
        // client too; with no data cell, nothing is sent.
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
        }
    }

    protected void refreshClientRptValue() {
        updateClientSpreadValues();
    }

    /** Keeps the spread of the page in the page cache and in the selected tab. */
    protected void forcePushCache() {
        SpreadManager sm = getSpreadModel();
        ReportTabModel tabModel = getCurrentTabModel();
        // Without a spread, only the manager is cached.
        if (sm != null) {
            cacheSpreadModel(sm);
            if (tabModel != null) {
                tabModel.setSpreadModel(sm);
            }
        }
        cacherReportTabManager();
    }

    // ---------------------------------------------------------------- template and members

    public TemplateModel getTemplateModel() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        if (tab == null) {
            return template;
        }
        // Read again on every call for the selected tab, and remembered for when no tab is
        // selected.
        template = ModelDataProvider.getTemplateModel(tab.getTemplateId());
        return template;
    }

    protected String getTemplateModelSerial() {
        // Serialized with ObjectSerialUtil, in the form that deSerializedBytes reads back.
        return ObjectSerialUtil.toByteSerialized(getTemplateModel());
    }

    public long getTemplateId() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // 0 when no tab is selected.
        return tab == null ? 0L : LongUtil.toLong(tab.getTemplateId());
    }

    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    /** The given field ("id", "number", "name") of each common member of the selected tab, by dimension. */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String field) {
        Map<DimTypesEnum, Object> params = new HashMap<>(16);
        ReportTabInfo tab = getCurrentReportTabInfo();
        if (tab != null) {
            // A dimension without a common member is absent from the map; a member whose field is
            // missing, such as "number" of a member not found in the cache, is present with null,
            // and both read as null through get.
            for (DimTypesEnum dim : DimTypesEnum.values()) {
                Map<String, Object> param = tab.getCommonParamByKey(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()));
                if (param != null) {
                    params.put(dim, param.get(field));
                }
            }
        }
        return params;
    }

    public Map<String, Object> getCurrentReportCommonParam4StringKey(String field) {
        Map<String, Object> params = new HashMap<>(16);
        getCurrentReportCommonParam(field).forEach((d, v) -> params.put(d.getNumber(), v));
        return params;
    }

    /** Id and number of each common member, by dimension number. */
    public Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        Map<String, Pair<Long, String>> params = new HashMap<>(16);
        // The number is null where the member was not found.
        ids.forEach((d, id) -> params.put(d.getNumber(), Pair.onePair(LongUtil.toLong(id), (String) numbers.get(d))));
        return params;
    }

    /** Member id of each common member, by member entity number. */
    protected Map<String, Long> commonFilterMap() {
        Map<String, Long> map = new LinkedHashMap<>(16);
        // Keyed by member entity number, the key under which the tab stores each member.
        getCurrentReportCommonParam("id").forEach((d, id) -> map.put(DimEntityNumEnum.getEntieyNumByNumber(d.getNumber()), LongUtil.toLong(id)));
        return map;
    }

    /** Json of the common filter members shown on the page, by property name (id, number and name), with the organisation of the selected tab (each tab holds its own) under its member entity. */
    public String getCommonFilterDimensionInfo() {
        String info = getPageCache().get(KEY_FILTER_DIMENSION);
        ReportTabInfo tab = getCurrentReportTabInfo();
        Map<String, Object> entity = tab == null ? null : tab.getCommonParamByKey(DimEntityNumEnum.ENTITY.getEntityNum());
        // Without a tab or an organisation, the cached JSON is returned as is, or null if none was
        // written.
        if (entity == null) {
            return info;
        }
        JSONObject dims = StringUtils.isEmpty(info) ? new JSONObject() : JSONObject.parseObject(info);
        // The selected tab's organisation is added under the entity key, replacing any entry
        // there; the cached JSON itself is not changed.
        dims.put(DimEntityNumEnum.ENTITY.getEntityNum(), new JSONObject(entity));
        return dims.toJSONString();
    }

    protected void clearCommonDimensionInfo() {
        getPageCache().remove(KEY_FILTER_DIMENSION);
    }

    protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
        JSONObject dims = new JSONObject();
        Object[][] members = {{DimEntityNumEnum.SCENARIO, postman.getScenarioPK()}, {DimEntityNumEnum.YEAR, postman.getYearPK()},
                {DimEntityNumEnum.PERIOD, postman.getPeriodPK()}, {DimEntityNumEnum.CURRENCY, postman.getCurrencyPK()}};
        for (Object[] member : members) {
            // Missing or 0 members are left out; the entity is never written here, since each tab
            // holds its own.
            if (member[1] != null && LongUtil.toLong(member[1]) != 0L) {
                String entityNum = ((DimEntityNumEnum) member[0]).getEntityNum();
                dims.put(entityNum, new JSONObject(memberParam(entityNum, member[1])));
            }
        }
        // Each postman replaces the whole cached JSON.
        getPageCache().put(KEY_FILTER_DIMENSION, dims.toJSONString());
    }

    protected Set<Long> getPeriodMemberIds() {
        Set<Long> ids = new HashSet<>(4);
        // At most one id: the selected tab's period.
        Object period = getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD);
        if (period != null) {
            ids.add(LongUtil.toLong(period));
        }
        return ids;
    }

    public boolean noEntity() {
        // Also true when no tab is selected, since the map is then empty.
        return getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY) == null;
    }

    public long getCurrentOrgId() {
        return LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY));
    }

    public Pair<Long, String> getCurrentOrgInfo() {
        return Pair.onePair(getCurrentOrgId(), (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
    }

    /** The org of the selected tab taken to its base member when it is a shared member. */
    public Pair<Long, String> getRealOrgInfo() {
        // A shared member is taken to its base member id, and the number is read for that id.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(getCurrentOrgId());
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), orgId);
        return Pair.onePair(orgId, node == null ? null : node.getNumber());
    }

    protected boolean isLeafNodeOfEntity() {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), getCurrentOrgId());
        // An organisation that is not found is not a leaf.
        return node != null && node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf();
    }

    protected boolean isLeafOrLabel(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, memberNumber);
        // A member that is not found counts as a leaf or label, so isNoneLeafOrLableMember is
        // false for it.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.isLeaf() || node.getStorageType() == StorageTypeEnum.LABEL;
    }

    protected boolean isNoneLeafOrLableMember(IDimMember member) {
        return !isLeafOrLabel(member.getDimension().getNumber(), member.getNumber());
    }

    /** "EC" and "DC" taken to the concrete currency of the current org and process; other members as they are. */
    protected String getConcreteCY(String cur) {
        if (!"EC".equals(cur) && !"DC".equals(cur)) {
            return cur;
        }
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        // A tab without a process member uses "IRpt".
        String process = numbers.get(DimTypesEnum.PROCESS) == null ? "IRpt" : numbers.get(DimTypesEnum.PROCESS).toString();
        // The second part of the returned pair is taken as the currency number.
        return TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getCurrentOrgId(), process, cur, 0L, 0L).p2;
    }

    protected void dealCurrency(Map<String, String> memberMap) {
        String cur = memberMap.get(DimTypesEnum.CURRENCY.getNumber());
        if (cur != null) {
            // Changes the map in place; a map without the currency dimension is left alone.
            memberMap.put(DimTypesEnum.CURRENCY.getNumber(), getConcreteCY(cur));
        }
    }

    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, long yearId, long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
    }

    protected boolean isPC() {
        // True only for the currency member number "PC".
        return "PC".equals(getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY));
    }

    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        return new OrgRelaMembSupplier(getCurrentOrgId(), (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY), getModelId());
    }

    protected IRelaMembSupplier<String, String> getPeriodRelaMembSupplier() {
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        return new PeriodRelaMembSupplier(getModelNumber(), (String) numbers.get(DimTypesEnum.YEAR), (String) numbers.get(DimTypesEnum.PERIOD),
                (String) numbers.get(DimTypesEnum.SCENARIO));
    }

    protected DynamicObject getProcessDefaultMember() {
        return defaultMember(DimEntityNumEnum.PROCESS.getEntityNum(), "IRpt");
    }

    protected DynamicObject getAuditTrialDefaultMember() {
        return defaultMember(DimEntityNumEnum.AUDITTRIAL.getEntityNum(), "EntityInput");
    }

    private DynamicObject defaultMember(String entityNum, String number) {
        // Loaded through the cache by model and member number.
        return BusinessDataServiceHelper.loadSingleFromCache(entityNum, "id,number,name,dimension",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
    }

    protected void initDefaultFirstFilterDomain(ORM orm) {
    }

    // ---------------------------------------------------------------- kinds of page

    protected boolean isCsl() {
        return false;
    }

    protected boolean isCSTE() {
        // The cast makes String.valueOf take its Object form rather than the char[] one; a missing
        // parameter gives the text "null", so the check is false.
        return "cste".equals(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("processtype")));
    }

    protected boolean isFromQuery() {
        return "query".equals(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("processtype")));
    }

    public boolean isAdjust() {
        return false;
    }

    protected boolean isExtReport() {
        return false;
    }

    protected boolean isCanClearExtReport() {
        return false;
    }

    public String getPermEntityId() {
        return getView().getEntityId();
    }

    /** Read-only pages: opened for viewing, or the tab's report is committed. */
    protected boolean isView() {
        // Only a Boolean true counts; the text "true" does not.
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isView"));
    }

    protected boolean isOrgRead() {
        // Read-only also when the tab's report status is committed.
        return isView() || ReportStatusEnum.COMMIT.status().equals(getCurrentReportStatus());
    }

    protected boolean isHasPerm() {
        return !isOrgRead();
    }

    public boolean isCanSave() {
        // Saving needs a page not opened for viewing and an organisation.
        return !isView() && !noEntity();
    }

    protected boolean isVisible(String key, boolean defaultValue) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        // A missing parameter gives the default; otherwise only "true", in any case, is true.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    // ---------------------------------------------------------------- buttons and state

    protected void initBtnState() {
        setSaveBtnEnabe();
    }

    protected void setSaveBtnEnabe() {
        // A committed report, a view page or a tab without an organisation all disable save.
        setRPTEnable(isCanSave() && !isOrgRead(), "btn_save");
    }

    public void setRPTEnable(Boolean value, String... ctlkeys) {
        getView().setEnable(value, ctlkeys);
    }

    /** Shows or hides the panel of the page's dimension filters. */
    protected void setDimVisible(boolean visible) {
        getView().setVisible(visible, "fieldsetpanelap");
    }

    /** Selects the cell on the client. */
    protected void selectCell(int row, int col) {
        Map<String, Object> selection = new HashMap<>(8);
        selection.put("r", row);
        selection.put("c", col);
        // rc and cc are the row and column counts, so the selection is one cell at (row, col).
        selection.put("rc", 1);
        selection.put("cc", 1);
        List<Map<String, Object>> selections = new ArrayList<>(1);
        selections.add(selection);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), getSpreadKey(), selections);
    }

    protected void hideBtn(String... keys) {
        getView().setVisible(false, keys);
    }

    protected void hideContextMenuItem() {
    }

    protected void setPageComponentEnable() {
    }

    protected void lockToolbar(boolean success) {
        // Only the save button follows the flag.
        setRPTEnable(success, "btn_save");
    }

    protected void setReportStausBar(String status) {
        if (status == null) {
            getPageCache().remove(KEY_STATUS_BAR);
        } else {
            getPageCache().put(KEY_STATUS_BAR, status);
        }
    }

    public boolean isModified() {
        return Boolean.parseBoolean(getPageCache().get(KEY_MODIFIED));
    }

    public void setModified(boolean modified) {
        getPageCache().put(KEY_MODIFIED, String.valueOf(modified));
    }

    protected void showConfirm(String msg, String callBackId) {
        // callBackId comes back in confirmCallBack, which routes on it.
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showTipsUpdateTemplate() {
    }

    protected void afterSwitchChangeValue(boolean addTabListener) {
    }

    // ---------------------------------------------------------------- mutex

    protected void mutexControl() {
    }

    protected boolean isNeedMutexLock() {
        return false;
    }

    protected void setLocalMutexKey(String mutexKey) {
        getPageCache().put(KEY_MUTEX, mutexKey);
    }

    protected String getLocalMutexKey() {
        return getPageCache().get(KEY_MUTEX);
    }

    protected String getMutexCacheKey() {
        // Model 1, template 2 and organisation 3 give "1|2|3".
        return getModelId() + "|" + getTemplateId() + "|" + getCurrentOrgId();
    }

    public void forceReleaseMutex() {
        // Only the key kept in the page cache is removed.
        getPageCache().remove(KEY_MUTEX);
    }

    public void closeDataSetCache() {
    }

    // ---------------------------------------------------------------- status and checks

    /** Status of the selected tab's report; a report not saved yet counts as unwoven. */
    public String getCurrentReportStatus() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // The status in the tab's list record wins; the saved report is read only when that is
        // missing and a report id exists.
        Object status = tab == null ? null : tab.getListRecordInfo().get("reportstatus");
        if (status == null && tab != null && LongUtil.toLong(tab.getReportId()) != 0L) {
            DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(tab.getReportId(), "bcm_reportentity", "reportstatus");
            status = report == null ? null : report.getString("reportstatus");
        }
        // With neither, the report counts as unwoven.
        return status == null ? ReportStatusEnum.UNWEAVE.status() : status.toString();
    }

    /** With period management (CM012) on, whether the data period of the selected tab's organisation is closed or not opened. */
    protected boolean checkPeriodCanNotSave() {
        Long[] syp = currentScenarioYearPeriod();
        // Without the selected tab's scenario, year, period and organisation nothing is checked
        // and saving goes on; otherwise a failed period check blocks it.
        return syp != null && !PeriodSettingHelper.checkPeriodStatus(getModelId(), getCurrentOrgInfo().p2, syp[0], syp[1], syp[2], "datastatus");
    }

    /** Whether the smart merge flow of the selected tab's organisation (its default currency) is submitted or archived. */
    protected boolean checkECSubmitStatus() {
        Long[] syp = currentScenarioYearPeriod();
        // Any flow status returned for the organisation counts as submitted or archived.
        return syp != null && !IntegrationUtil.getMergeECFlowstatusOfOrgs(getModelId(), syp[0], syp[1], syp[2], getCurrentOrgId()).isEmpty();
    }

    /** The selected tab's scenario, year and period ids; null without an organisation or one of them. */
    private Long[] currentScenarioYearPeriod() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        if (noEntity() || ids.get(DimTypesEnum.SCENARIO) == null || ids.get(DimTypesEnum.YEAR) == null || ids.get(DimTypesEnum.PERIOD) == null) {
            return null;
        }
        // Scenario, year, period: the order both callers index as 0, 1 and 2.
        return new Long[] {LongUtil.toLong(ids.get(DimTypesEnum.SCENARIO)), LongUtil.toLong(ids.get(DimTypesEnum.YEAR)),
                LongUtil.toLong(ids.get(DimTypesEnum.PERIOD))};
    }

    protected boolean checkmodelWhenSave() {
        // True blocks saving, so without an organisation actionSave stops without a message.
        return noEntity();
    }

    protected boolean checkEffivePeriod() {
        return !noEntity();
    }

    protected boolean checkbyRedirectMembers(NotifyEvent e) {
        return false;
    }

    protected boolean checkAndTipCellLock(Cell cell, boolean tip) {
        // A null cell is not locked.
        boolean locked = cell != null && cell.isLock();
        if (locked && tip) {
            getView().showTipNotification(ResManager.loadKDString("单元格已锁定。", "AbstractMultiReportPlugin_1", "fi-bcm-formplugin"));
        }
        return locked;
    }

    protected void checkAndSendMsgToAnalysisHelper() {
    }

    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
    }

    // ---------------------------------------------------------------- saving

    public void actionSave() {
        if (checkmodelWhenSave()) {
            return;
        }
        // A closed or unopened period stops the save with a tip before the client is asked.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The data is saved only when the client's json comes back.
        invokeSaveSpreadJsonEvent();
    }

    /** Asks the client for its spread json; the answer comes to {@link #actionSaveSpreadJson(String)}. */
    protected void invokeSaveSpreadJsonEvent() {
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), "save");
    }

    protected void invokeSaveSpreadJsonAfterCalculate() {
        // The same request, tagged "calculate" here and "export" below, so each answer can be told
        // apart from a save.
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), "calculate");
    }

    protected void invokeExportEvent() {
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), "export");
    }

    public void actionSaveSpreadJson(String spreadJson) {
        // No status and no commit, so the record is saved as weaving; the page then counts as
        // unmodified.
        saveReportRecord(spreadJson, null, false);
        setModified(false);
        afterSaveReportData();
    }

    protected void afterSaveReportData() {
    }

    protected void saveCvtData2Null() {
    }

    /** Saves the cell data and the report record (layout and status) of the selected tab. */
    protected void saveReportRecord(String spreadJson, String status, boolean isCommit) {
        ReportTabInfo tab = getCurrentReportTabInfo();
        SpreadManager sm = getSpreadModel();
        // Nothing is saved without a selected tab and a spread.
        if (tab == null || sm == null) {
            return;
        }
        // The cell data is saved first, then the report record.
        MDDataHandleService.save(sm, getModelNumber(), getOrgRelaMembSupplier(), null, getPeriodRelaMembSupplier());
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long reportId = LongUtil.toLong(tab.getReportId());
        // A report id of 0 creates a new record; otherwise the saved record is loaded and
        // overwritten.
        DynamicObject report = reportId == 0L ? BusinessDataServiceHelper.newDynamicObject("bcm_reportentity")
                : BusinessDataServiceHelper.loadSingle(reportId, "bcm_reportentity");
        report.set("model", getModelId());
        report.set("template", getTemplateId());
        // Members come from the tab's ids; a dimension without one is set to null.
        report.set("entity", ids.get(DimTypesEnum.ENTITY));
        report.set("scenario", ids.get(DimTypesEnum.SCENARIO));
        report.set("fyear", ids.get(DimTypesEnum.YEAR));
        report.set("period", ids.get(DimTypesEnum.PERIOD));
        report.set("spreadjson", spreadJson);
        report.set("data", toSerialSpreadModel(sm));
        // An explicit status wins; otherwise isCommit chooses between committed and weaving:
        // (null, false) gives weaving, (null, true) committed.
        String newStatus = status != null ? status : isCommit ? ReportStatusEnum.COMMIT.status() : ReportStatusEnum.WEAVING.status();
        report.set("reportstatus", newStatus);
        report.set("modifier", getUserId());
        report.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
        // The key is kept in the tab, so the next save updates this record instead of creating
        // another.
        tab.setReportId(report.getPkValue());
        tab.setReportListStatus(newStatus);
        cacherReportTabManager();
    }

    protected void complete() {
        // Uses the json kept in the tab model rather than a fresh one from the client, and marks
        // the report complete.
        saveReportRecord(getCurrentTabModel() == null ? null : getCurrentTabModel().getSpreadJson(), ReportStatusEnum.COMPLETE.status(), false);
    }

    protected void actionAllClean() {
        showConfirm(ResManager.loadKDString("确定清除整表数据吗？", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin"), "allclean");
    }

    /** The answer to {@link #actionAllClean()}'s question: Yes clears the sheet. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Other callback ids and a No answer reach only the superclass.
        if ("allclean".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            callBackAllClean();
        }
    }

    /** Clears the values of all data cells of the spread. */
    protected void callBackAllClean() {
        SpreadManager sm = getSpreadModel();
        if (sm == null) {
            return;
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // Only data cells without a formula are cleared.
            if (cell.isMdDataDomain() && !cell.hasFormula()) {
                cell.setValue(null);
            }
        });
        cacheSpreadModel(sm);
        updateClientSpreadValues();
        // The cleared values are cached and shown but not saved, and the page is marked modified.
        setModified(true);
    }

    // ---------------------------------------------------------------- business rules

    /** Business rule parameter with the common members of the selected tab. */
    protected BizRuleExecParam getBizRuleExecParam() {
        if (noEntity()) {
            // Null without an organisation; callers check for it.
            return null;
        }
        BizRuleExecParam param = new BizRuleExecParam(getModelNumber());
        // Each common member is added as an id and number pair under its dimension number.
        getCurrentReportCommonParam4Pair().forEach((dim, member) -> param.addCommonParamPair(dim, member));
        return param;
    }

    /** As {@link #getBizRuleExecParam()} with the given process member. */
    protected BizRuleExecParam getBizRuleExecParam(String processNumber) {
        BizRuleExecParam param = getBizRuleExecParam();
        IDNumberTreeNode process = MemberReader.findProcessMemberByNum(getModelNumber(), processNumber);
        // The process is added only when the base parameter exists and the process number is
        // found.
        if (param != null && process != null && process != IDNumberTreeNode.NotFoundTreeNode) {
            param.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), process.getId(), processNumber);
        }
        return param;
    }

    protected boolean willExecuteBizRule() {
        return !isView();
    }

    protected boolean isCommitNotExcuteRule() {
        return ReportStatusEnum.COMMIT.status().equals(getCurrentReportStatus());
    }

    protected void execBizRule(String action, boolean isSync) {
        // Skipped on view pages and for committed reports.
        if (!willExecuteBizRule() || isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param != null) {
            // Runs the rules of the selected tab's template for the report only.
            BizRuleExecStarter.execBizRule(getTemplateId(), param, getApplicationType(), BizRuleExecuteTypeEnum.RPT_ONLY);
        }
    }

    protected void generateDataOfCurrPeriodOrYDT() {
    }

    protected void generateBeginPeriodCarry() {
    }

    // ---------------------------------------------------------------- cells and style

    public SpreadSelector getSpreadSelector(boolean isNew) {
        return getSpreadSelector();
    }

    protected DataTypeEnum getCellDataType(Cell cell) {
        // dataTypeMap is passed along so results are kept across calls.
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
    }

    protected Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        // The selected tab's common member numbers go with the cell.
        return SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), isParSon);
    }

    protected Map<String, Object> getCellInfo() {
        return getCellInfo(false, false);
    }

    /** Row, column, members (dimNumber2MembNumber) and their text (infoText) of the selected cell, or null when no data cell is selected. */
    protected Map<String, Object> getCellInfo(boolean needDataCell, boolean isParSon) {
        SpreadSelector selector = getSpreadSelector();
        if (selector == null || getSpreadModel() == null) {
            return null;
        }
        // The start cell of the selection is used, so a selection of many cells reports only that
        // one.
        Cell cell = getEffectiveSheet().getCell(selector.getStartRow(), selector.getStartCol());
        // Null also when a data cell is required and the start cell is not one.
        if (cell == null || (needDataCell && !cell.isMdDataDomain())) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(8);
        info.put("row", selector.getStartRow());
        info.put("col", selector.getStartCol());
        Map<String, String> members = getCellDimMemberMap(cell, isParSon);
        info.put("dimNumber2MembNumber", members);
        StringBuilder text = new StringBuilder();
        // One line per dimension: {ENTITY=E1} gives "ENTITY|E1;\n"; the StringBuilder itself is
        // stored.
        members.forEach((dim, member) -> text.append(dim).append('|').append(member).append(";\n"));
        info.put("infoText", text);
        return info;
    }

    protected int getReportUnitInfo() {
        Object unit = getSpreadModel() == null ? null : getEffectiveSheet().getUserObject("dataunit");
        // Absent or empty gives 0, and "3" gives 3; a value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        return unit == null || StringUtils.isEmpty(unit.toString()) ? 0 : Integer.parseInt(unit.toString());
    }

    /** Lock and permission styles of the cells in the range (the whole sheet when null) plus attachment marks. */
    protected void controlSpreadStyle(RangeModel rangeModel) {
        // Skipped without a spread or an organisation, or when isReportStyleShow is false.
        if (getSpreadModel() == null || noEntity() || !isReportStyleShow()) {
            return;
        }
        ReportStyleHandle handle = new ReportStyleHandle(this);
        handle.setRangeModel(rangeModel);
        // Lock and permission styles first, then the attachment marks, on the same range.
        handle.statusControl();
        CellControlerByAttachment attachment = new CellControlerByAttachment(this);
        attachment.setRangeModel(rangeModel);
        attachment.controlStyle();
    }

    protected boolean isReportStyleShow() {
        return true;
    }

    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
    }

    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
    }

    protected void setICMemeberBackgroundColor() {
    }

    protected void registSpreadShortcutKey() {
    }

    protected void showAttachmentPanel() {
        new CellControlerByAttachment(this).controlStyle();
    }

    protected void setFloatF7Cell() {
    }

    protected void transOrgEcValue() {
    }

    protected void openDataTrace() {
    }

    protected void loadReportDataSelectScheme(String schemeNumber, boolean refresh) {
        // The scheme number is kept under "shortcut_select"; the data is read again only when
        // refresh is set.
        getPageCache().put("shortcut_select", schemeNumber);
        if (refresh) {
            refresh();
        }
    }

    public Cell getCHKReportFixCell() {
        return null;
    }

    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        return false;
    }

    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems) {
        return newmems;
    }

    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,
            Map<String, Integer> displaySequenceMap) {
        return field -> {
            // A field with a display sequence goes into defaultDisplayField at that position, a
            // later field replacing an earlier one with the same sequence; the others are appended
            // to the more-fields panel. With {a=1}, field a goes to position 1 and field b to the
            // panel.
            Integer seq = displaySequenceMap.get(field.getKey());
            if (seq != null) {
                defaultDisplayField.put(seq, field);
            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
    }

    public void rptAdjustOffsetTemplateUpdateNullValue(Cell selectCell) {
        // Clears the cell's value in the model as well and marks the page modified.
        selectCell.setValue(null);
        setModified(true);
    }

    public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell) {
        setModified(true);
    }
}
