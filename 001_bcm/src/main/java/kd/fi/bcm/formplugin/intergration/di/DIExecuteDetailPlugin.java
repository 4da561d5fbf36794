/*
 * Shows, one step at a time, the rows of a single data-integration execute record: imported source
 * rows (step1), converted rows (step2) and exported rows (step3). When the user changes the model,
 * scheme, org view, entity, scenario, year, period or currency, the choice is checked and then
 * resolved to an execute record id and two extension table names. These are kept as strings in the
 * page cache. beforeQuery copies the cached values into the report query's custom parameters,
 * together with column labels and an extra SQL filter fragment. Toolbar buttons run import,
 * convert or export for the cached record, switch the active tab, and link a selected row to its
 * rows in the previous step.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;

/**
 * The plugin registers itself as the F7 listener and the tab listener. It keeps no state in
 * instance fields, so every handler re-reads CURSTEP, EXECUTEID, SCHEME, the dimension ids and the
 * table names from the page cache.
 */
public class DIExecuteDetailPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Shared logger for failures in formatting measure values, in import and in the execute-record
     * lookup.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExecuteDetailPlugin.class);

    private static final String BTN_LOOK = "btn_look";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_TURN = "btn_turn";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_LINK = "btn_link";
    /**
     * Page cache key whose value is STEP1, STEP2 or STEP3. The step chooses the table beforeQuery
     * reads (STEP1 the import table, the others the copy table), the filter fragment and which
     * buttons are enabled.
     */
    public static final String CURSTEP = "curStep";
    public static final String STEP1 = "step1";
    public static final String STEP2 = "step2";
    public static final String STEP3 = "step3";
    /**
     * Value that templatecatalog.type must have for a scheme to be offered in the scheme F7.
     */
    private static final String DI_CATALOG_TYPE = "2";
    private static final String SCHEME = "scheme";
    public static final String EXECUTEID = "executeId";
    public static final String EXTENDSTABLE = "extendstable";
    public static final String EXTENDSTABLE_CP = "extendstable_cp";
    public static final String COLUMNNAMES = "columnNames";
    /**
     * Page cache key for the scheme's singlemetric value. packageData and initNameLable build
     * measure column names as "f" + value + suffix.
     */
    private static final String MONEY_ATTR = "money_attr";
    private static final String TEXT_ATTR = "text_attr";
    /**
     * Column name suffixes: _s marks a source column, _t a target dimension column, and _sum is
     * placed before _s for summed measures. For singlemetric "amount" this gives "famount_s" and
     * "famount_sum_s".
     */
    private static final String FILED_SOURCE = "_s";
    private static final String FILED_TARGET = "_t";
    private static final String FILED_SUM = "_sum";
    public static final String NAMELABLE = "nameLable";
    public static final String ISSRC = "isSrc";
    public static final String OTHERFILTER = "otherFilter";
    /**
     * Fragment appended to the query when the export step is shown. The leading " and " lets it
     * follow an existing where clause. It keeps only the rows whose fidnew equals their ftraceid.
     */
    public static final String OTHERFILTER_CONDITION = " and fidnew = ftraceid ";
    public static final String LINKFILTER = "linkFilter";
    private static final String IMPORT_TAB = "tabpageap";
    private static final String TURN_TAB = "tabpageap1";
    private static final String EXPORT_TAB = "tabpageap2";
    private static final String REPORTFILTERAP = "reportfilterap";
    private static final String TABAP = "tabap";
    /**
     * Column left out when getImpLinkFilter looks for the import table's own primary key.
     */
    private static final String DEFAULT_PK = "fexecuteid";
    /**
     * Holds "1" when a link has just set OTHERFILTER. The next tab handler then keeps that filter
     * once instead of clearing it, and clears this marker.
     */
    public static final String FROM_LINK = "fromLink";
    /**
     * Set when fillUserSelect did not resolve the tables. beforeQuery consumes it and skips
     * building parameters for exactly one search.
     */
    private static final String IS_FIRST_SEARCH = "isFirstSearch";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same plugin instance handles F7 opening for all eight base-data fields.
        // beforeF7Select tells them apart by control key.
        BasedataEdit model = (BasedataEdit) getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit scheme = (BasedataEdit) getControl(SCHEME);
        scheme.addBeforeF7SelectListener(this);
        BasedataEdit entity = (BasedataEdit) getControl("entity");
        entity.addBeforeF7SelectListener(this);
        BasedataEdit scene = (BasedataEdit) getControl("scenario");
        scene.addBeforeF7SelectListener(this);
        BasedataEdit year = (BasedataEdit) getControl("year");
        year.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit cslScheme = (BasedataEdit) getControl("cslscheme");
        cslScheme.addBeforeF7SelectListener(this);
        BasedataEdit currency = (BasedataEdit) getControl("currency");
        currency.addBeforeF7SelectListener(this);
        // Selecting a tab drives step switching through tabSelected.
        Tab bizTab = getControl(TABAP);
        bizTab.addTabSelectListener(this);
        // Clicks on toolbar items are routed to itemClick.
        String[] buts = new String[]{"toolbarap"};
        this.addItemClickListeners(buts);
    }



    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Order matters here: the filter panel is hidden, CURSTEP is taken from the show
        // parameters, and then the selections are filled in. The IS_FIRST_SEARCH marker is written
        // only after fillUserSelect returns, so it affects the doSearch at the end of this method.
        this.getView().setVisible(Boolean.FALSE,  new String[] {REPORTFILTERAP});
        // getCurStepByShowParam may also set FROM_LINK and OTHERFILTER and activate the conversion
        // tab.
        getPageCache().put(CURSTEP, getCurStepByShowParam());
        // fillUserSelect returns true only when both extension table names were resolved.
        // Otherwise the marker makes the next beforeQuery return at once.
        if (!fillUserSelect()) {
            getPageCache().put(IS_FIRST_SEARCH, "1");
        }
        doSearch();
    }


    private String getCurStepByShowParam() {
        // The step is STEP1 unless the caller passed a "linkId". In that case it is STEP2,
        // filtered by ftraceid: linkId 1001 gives " and ftraceid = 1001". The literal key
        // "otherFilter" is the same string as OTHERFILTER.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long linkId = (Long) formShowParameter.getCustomParam("linkId");
        String curStep = STEP1;
        if (linkId != null ) {
            curStep = STEP2;
            String linkFilter = " and ftraceid = " + linkId;
            getPageCache().put(FROM_LINK, "1");
            getPageCache().put("otherFilter", linkFilter);
            this.activeTab(TURN_TAB);
        }
        return curStep;
    }

    /**
     *  触发查询按钮
     */
    private void doSearch() {
        // search() runs the report query. Its parameters are filled in by beforeQuery.
        ReportFilter rf = this.getControl(REPORTFILTERAP);
        rf.search();
    }


    @Override
    public void packageData(PackageDataEvent e) {
        // Rewrites the display value of each cell. Code columns become localized words and measure
        // columns become plain numbers. The three measure column names are rebuilt on every call
        // from MONEY_ATTR, so they follow the scheme loaded by the latest beforeQuery.
        ReportColumn rc = (ReportColumn) e.getSource();
        String money1 = "f" + getPageCache().get(MONEY_ATTR);
        String money2 = "f" + getPageCache().get(MONEY_ATTR) + FILED_SOURCE;
        String money3 = "f" + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE;
        if ("fdatafrom".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            // Only "0" shows the import label. Any other value, null included, shows the rule
            // label. The next two branches work the same way: only "1" counts as success or as
            // yes.
            e.setFormatValue("0".equals(data) ? ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business") : ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business"));
        } else if ("fmatchingstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data) ? ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-business") : ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-business"));
        } else if ("folapstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data) ? ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business") : ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business"));
        } else if ("fmsg".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            // A stored code that DIOlapDescEnum can name is shown by that name. Any other text is
            // shown unchanged.
            e.setFormatValue(StringUtils.isEmpty(DIOlapDescEnum.getNameByIndex(data)) ? data : DIOlapDescEnum.getNameByIndex(data));
        } else if (money1.equals(rc.getFieldKey()) || money2.equals(rc.getFieldKey()) || money3.equals(rc.getFieldKey())) {
            Object data = e.getFormatValue();
            try {
                // A null cell is treated as zero. stripTrailingZeros turns "12.500" into 12.5 and
                // "100.00" into 1E+2. A value that is not a number is logged and keeps its
                // original display.
                BigDecimal dataBig = new BigDecimal(data == null ? "0" : data.toString());
                e.setFormatValue(dataBig.stripTrailingZeros());
            } catch (Exception e1) {
                log.error("BigDecimal turn error:", e1);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs once after the marker is set. The marker is cleared and the method returns before
        // any custom parameter is set, so that search runs with the defaults only.
        if (getPageCache().get(IS_FIRST_SEARCH) != null) {
            getPageCache().put(IS_FIRST_SEARCH, null);
            return;
        }
        String executeId = getPageCache().get(EXECUTEID);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // executeId is passed even when it is null, so the query side sees an explicit null. In
        // that case no other parameter is added.
        customParam.put(EXECUTEID, executeId);
        if (executeId == null) {
            return;
        }
        String extendstable_cp = getPageCache().get(EXTENDSTABLE_CP);
        String extendstable = getPageCache().get(EXTENDSTABLE);

        // getScheme parses SCHEME from the cache, which setParentCache stores together with the
        // record id. MONEY_ATTR is refreshed from the scheme on every query.
        DynamicObject scheme = getScheme();
        getPageCache().put(MONEY_ATTR, scheme.getString("singlemetric"));
        String isSrc = getSchemeSrc(scheme);
        customParam.put(ISSRC, isSrc);
        String curStep = getPageCache().get(CURSTEP);
        customParam.put(CURSTEP, curStep);
        customParam.put(EXTENDSTABLE_CP, extendstable_cp);
        customParam.put(EXTENDSTABLE, extendstable);
        // STEP1 reads the import table. STEP2 and STEP3 both read the copy table. The data query
        // service matching the scheme's source supplies the column list for that table and step.
        String tableName = extendstable_cp;
        if (STEP1.equals(curStep)) {
            tableName = extendstable;
        }
        List<String> columnNames = DIDataQueryFactory.getDataQueryService(isSrc).getColumnNames(curStep, Long.parseLong(executeId), tableName);
        customParam.put(COLUMNNAMES, columnNames);
        // Labels are keyed by lowercase column name. OTHERFILTER may be null, a link filter or the
        // export condition.
        Map<String, String> nameLable = initNameLable(scheme.getLong("id"), isSrc);
        customParam.put(NAMELABLE, nameLable);
        customParam.put(OTHERFILTER, getPageCache().get(OTHERFILTER));
    }

    private Map<String, String> initNameLable(Long schemeId, String isSrc) {
        // Maps column names to header text. Each base entry of the scheme gives "f"+number and
        // "f"+number+"_s". Each model dimension gives "f"+lowercase number+"_t". Fixed system and
        // measure columns and any extra mapping labels follow. A later put replaces an earlier one
        // with the same key. Example: base entry "Acct" named "Account" yields "facct" → "Account"
        // and "facct_s" → "Account" with the source suffix text after lowercasing.
        Map<String, String> nameLableMap = new HashMap<>(16);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number, name", new QFilter[]{new QFilter(SCHEME, "=", schemeId)});
        final String preStr = "f";
        for (DynamicObject obj : load) {
            nameLableMap.put(preStr + obj.getString("number"), obj.getString("name"));
            nameLableMap.put(preStr + obj.getString("number") + FILED_SOURCE, String.format(ResManager.loadKDString("%s_源", "DIDataHandleService_2", "fi-bcm-business"), obj.getString("name")));
        }
        // The model id comes from the "model" cache key that setParentCache writes.
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(Long.parseLong(getPageCache().get("model")));
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            nameLableMap.put(preStr + map.getKey().toLowerCase() + FILED_TARGET, String.format(ResManager.loadKDString("%s_目标", "DIDataHandleService_3", "fi-bcm-business"), map.getValue()));
        }
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SOURCE, ResManager.loadKDString("度量数值", "DIDataHandleService_4", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SOURCE, ResManager.loadKDString("度量文本", "DIDataHandleService_5", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE, ResManager.loadKDString("汇总度量数值", "DIDataHandleService_8", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SUM + FILED_SOURCE, ResManager.loadKDString("汇总度量文本", "DIDataHandleService_9", "fi-bcm-business"));
        nameLableMap.put("fmatchingstatus", ResManager.loadKDString("匹配状态", "DIDataHandleService_6", "fi-bcm-business"));
        nameLableMap.put("folapstatus", ResManager.loadKDString("入库状态", "DIDataHandleService_7", "fi-bcm-business"));
        nameLableMap.put("fidnew", ResManager.loadKDString("ID_转换", "DIDataHandleService_11", "fi-bcm-business"));
        nameLableMap.put("fmsg", ResManager.loadKDString("备注_转换", "DIDataHandleService_12", "fi-bcm-business"));
        nameLableMap.put("fdatafrom", ResManager.loadKDString("来源", "DIDataHandleService_13", "fi-bcm-business"));
        setExtLable(nameLableMap, schemeId, isSrc);
        return nameLableMapToLow(nameLableMap);
    }

    private Map<String, String> nameLableMapToLow(Map<String, String> nameLableMap) {
        // Lowercases every key so that labels match lowercase column names. If two keys differ
        // only in case, one of them survives, and which one depends on HashMap iteration order.
        Map<String, String> resMap = new HashMap<>(16);
        for (Map.Entry<String, String> map : nameLableMap.entrySet()) {
            resMap.put(map.getKey().toLowerCase(), map.getValue());
        }
        return resMap;
    }

    /**
     *  为映射类型为5的维度映射补充列名
     * @param nameLableMap 字段名称集合
     * @param schemeId 方案id
     * @param isSrc 集成来源
     */
    private void setExtLable(Map<String, String> nameLableMap, Long schemeId, String isSrc) {
        // DI and DIMID sources get no extra labels. For other sources, every dimension mapping
        // with mappedtype 5 adds a "__src__tag" key labelled "srcName_tagName".
        if (IntegrateProductEnum.DIProduct.getNumber().equals(isSrc) || IntegrateProductEnum.DIMIDProduct.getNumber().equals(isSrc)) {
            return;
        }
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap", "id, number, tagdimension, srcdimension, mappedtype", new QFilter[]{schemeQf});
        for (DynamicObject dynamicObject : dimMapping) {
            int mappedtype = dynamicObject.getInt("mappedtype");
            if (mappedtype == 5) {
                // Only the first entry of each collection is read. An empty collection makes
                // get(0) throw IndexOutOfBoundsException.
                DynamicObject isdimmaptargentry = dynamicObject.getDynamicObjectCollection("isdimmaptargentry").get(0);
                DynamicObject isdimmapsrcentry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry").get(0);
                String srcdimensionNumber = isdimmapsrcentry.getDynamicObject("srcdimension").getString("number");
                String srcdimensionName = isdimmapsrcentry.getDynamicObject("srcdimension").getString("name");
                String tagdimensionNumber = isdimmaptargentry.getDynamicObject("tagdimension").getString("number");
                String tagdimensionName = isdimmaptargentry.getDynamicObject("tagdimension").getString("name");
                nameLableMap.put("__" + srcdimensionNumber + "__" + tagdimensionNumber, srcdimensionName + "_" + tagdimensionName);
            }
        }
    }

    private  String getSchemeSrc(DynamicObject scheme) {
        // The number of the issrc base data. It is compared with IntegrateProductEnum numbers and
        // chooses the query, handle and import services.
        return scheme.getDynamicObject("issrc").getString("number");
    }

    private DynamicObject getScheme() {
        // Long.valueOf throws NumberFormatException if SCHEME is not cached yet.
        Long id = Long.valueOf(getPageCache().get(SCHEME));
        return BusinessDataServiceHelper.loadSingle("bcm_isscheme", "number,name,extendstable,singlemetric,textfield,issrc", new QFilter[]{new QFilter("id", "=", id)});
    }

    private void setParentCache(Long modelId, Long sceneId, Long yearId, String yearNumber, Long periodId, String periodNumber, Long currencyId, Long schemeId, Long entityId,
                                String entityNumber) {
        // Ids are stored as decimal strings and numbers as given. The model id is stored under
        // both "KEY_MODEL_ID" and "model". Every id argument must be non-null because toString is
        // called on it.
        getPageCache().put(SCHEME, schemeId.toString());
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        getPageCache().put("model", modelId.toString());
        getPageCache().put("scenario", sceneId.toString());
        getPageCache().put("year", yearId.toString());
        getPageCache().put("yearNumber", yearNumber);
        getPageCache().put("period", periodId.toString());
        getPageCache().put("periodNumber", periodNumber);
        getPageCache().put("currency", currencyId.toString());
        getPageCache().put("entity", entityId.toString());
        getPageCache().put("entityNumber", entityNumber);
    }


    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // After the default setup, filtering is enabled on columns whose database type contains
        // "char" (varchar, character varying, character) and on the two status columns. Mapping
        // columns named "__src__tag" are looked up by their source column's type.
        super.setSortAndFilter(allColumns);
        Map<String, String> fildTypeMap = getFildTypeMap();
        for (SortAndFilterEvent event : allColumns) {
            String columnName = getRealColumnName(event.getColumnName());
            if (( fildTypeMap.get(columnName) != null && fildTypeMap.get(columnName).contains("char")) || "fmatchingstatus".equals(columnName) || "folapstatus".equals(columnName)) {
                event.setFilter(true);
            }
        }

    }

    private String getRealColumnName(String columnName) {
        // Example: "__acct__account" splits into ["", "acct", "account"], which has length 3 and
        // gives "facct". "__x" splits into only two parts and is returned unchanged.
        if (columnName.startsWith("__")) {
            String[] split = columnName.split("__");
            if (split.length > 2) {
                columnName = "f" + split[1];
            }
        }
        return columnName;
    }

    private Map<String, String> getFildTypeMap() {
        // Types are collected from both tables. The copy table is read second, so its type wins
        // for a column both tables share.
        String extendstable = getPageCache().get(EXTENDSTABLE);
        Map<String, String> fildTypeMap = new HashMap<>();
        addFildTypeMap(fildTypeMap, extendstable);
        String extendstable_cp = getPageCache().get(EXTENDSTABLE_CP);
        addFildTypeMap(fildTypeMap, extendstable_cp);
        return fildTypeMap;
    }

    private void addFildTypeMap(Map<String, String> fildTypeMap, String table) {
        // A null table name, for example before any import, adds nothing.
        if (table != null) {
            List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, table);
            // Collectors.toMap throws IllegalStateException if two field names become equal after
            // lowercasing.
            fildTypeMap.putAll(fieldInfo.stream().collect(Collectors.toMap(fild -> fild.getFieldName().toLowerCase(), fild -> fild.getDataType().toLowerCase())));
        }
    }




    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Convert and export share collect and differ only in the operation passed. Refresh
        // re-runs the search with the current step's filter.
        switch (evt.getItemKey()) {
            case BTN_LINK:
                // 联查
                linkData();
                break;
            case BTN_LOOK:
                // 查看
                lookData();
                break;
            case BTN_IMPORT:
                // 导入
                importData();
                break;
            case BTN_TURN:
                // 转换
                collect(DIOperationEnum.OpConvert);
                break;
            case BTN_EXPORT:
                // 导出
                collect(DIOperationEnum.OpExport);
                break;
            case BTN_REFRESH:
                // 刷新
                actionRefresh();
                break;
            default:
                break;
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // scenario, year, cslscheme and currency are restricted to the chosen model only. entity
        // is restricted by org view, period by the scenario's periods, scheme by model, catalog
        // and status, and model by permission.
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit baseData = (BasedataEdit) e.getSource();
            if (SCHEME.equals(baseData.getKey())) {
                setSchemeFilter(e);
            } else if ("entity".equals(baseData.getKey())) {
                setEntityFilter(e);
            } else if ("scenario".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("year".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("period".equals(baseData.getKey())) {
                setPeriodMemberByRange(e);
            } else if ("cslscheme".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("currency".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("model".equals(baseData.getKey())) {
                setModelFilter(e);
            }
        }
    }

    private void setPeriodMemberByRange(BeforeF7SelectEvent e) {
        // Both model and scenario must be chosen; otherwise a tip is shown and the F7 is
        // cancelled.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        if (scenario == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择情景。", "BCMBaseFunction_2", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // If the scenario has no period rows configured, the method returns without a filter and
        // the F7 lists are not narrowed.
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(model.getLong("id"), scenario.getLong("id"));

        if (coll == null || coll.size() <= 0) {
            return;
        }
        List<Long> list = new ArrayList<Long>();
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        coll.forEach(p -> {
            // Each row's fbasedataid period id is collected. The filter keeps periods of the model
            // whose id is in that list.
            DynamicObject period = p.getDynamicObject("fbasedataid");
            if (period != null) {
                list.add(period.getLong("id"));
            }
        });
        filter.and("id", "in", list.toArray());
        e.getCustomQFilters().add(filter);
    }

    /**
     * 体系默认过滤
     *
     * @param e 事件.
     */
    private void setModelFilter(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        // The union of three id sets: the user's limited models, models with effective function
        // permission, and models reached through the user's roles. The two addAll calls add into
        // the set returned by getLimitedModelListByUser.
        Set<Long> superid = MemberPermHelper.getLimitedModelListByUser();
        Set<Long> haspermid = BcmFunPermissionHelper
                .getEffectiveByPermModel(view.getEntityId(), ModelUtil.queryApp(view));
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model", ModelUtil.queryApp(view), view.getEntityId(), "47150e89000000ac");
        superid.addAll(haspermid);
        superid.addAll(perRoleids);
        List<QFilter> qfilters = new ArrayList<QFilter>();
        QFilter qf = new QFilter("id", "in", superid);
        qfilters.add(qf);
        // setCustomQFilters replaces the event's filter list instead of adding to it, unlike the
        // other F7 handlers.
        e.setCustomQFilters(qfilters);
    }

    private void setSchemeFilter(BeforeF7SelectEvent e) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Only schemes of the chosen model, in catalog type DI_CATALOG_TYPE and with status "1"
        // are offered. checkExistDisableScheme treats status "0" as disabled.
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
        e.getCustomQFilters().add(new QFilter("templatecatalog.type", "=", DI_CATALOG_TYPE));
        e.getCustomQFilters().add(new QFilter("status", "=", "1"));
    }

    private void setSceneFilter(BeforeF7SelectEvent e) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
    }




    private void setEntityFilter(BeforeF7SelectEvent e) {
        // The entity F7 needs an org view and lists only members of that cslscheme.
        DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        if (cslScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter cslQf = new QFilter("cslscheme", "=", cslScheme.getLong("id"));
        e.getCustomQFilters().add(cslQf);
    }


    private void actionRefresh() {
        // STEP1 and STEP2 drop any link filter, and STEP3 restores the export condition. For any
        // other step value the cached filter is left as it is.
        String curStep = getPageCache().get(CURSTEP);
        if (STEP1.equals(curStep) || STEP2.equals(curStep)) {
            getPageCache().put(OTHERFILTER, null);
        } else if (STEP3.equals(curStep)) {
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        }
        doSearch();
    }



    private void collect(DIOperationEnum operation) {
        // The guards run in order: a record exists, it is not queued or running, the scheme is not
        // disabled, and the period is open. Each failure shows a tip and returns before the
        // loading mask appears.
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID));
        if (checkExecuting(executeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。", "DIExecuteDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long schemeId = Long.valueOf(getPageCache().get(SCHEME));
        if (checkExistDisableScheme(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。", "DIExecuteDetailPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Long modelId = Long.valueOf(getPageCache().get("model"));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        // 判断当前期间是否启用
        if (!checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间未开启，不能操作。", "DIExecuteDetailPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String tip = operation == DIOperationEnum.OpConvert ? ResManager.loadKDString("转换中......", "ISImpModeSetPlugin_1", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("导出中......", "ISImpModeSetPlugin_1", "fi-bcm-formplugin", new Object[0]);
        LocaleString loadingText = new LocaleString(tip);
        getView().showLoading(loadingText);
        try {
            Long currencyId = Long.valueOf(getPageCache().get("currency"));
            Long orgId = Long.valueOf(getPageCache().get("entity"));
            // 将缓存中的维度ID，转换为维度编码。
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
            IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
            IDNumberTreeNode scenMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,number");

            IntegrateEntity intEntity = new IntegrateEntity();
            intEntity.setModel(modelId, modelNumber);
            intEntity.setScene(scenarioId, scenMember.getNumber());
            intEntity.setYear(yearId, fyMember.getNumber());
            intEntity.setPeriod(periodId, periodMember.getNumber());
            // Currency id 0 means no currency was chosen, as fillUserSelect and
            // setExeIdFromPropertyChanged store it. The number is then empty and the member lookup
            // result is not used.
            intEntity.setCurrency(currencyId, currencyId == 0 ? "" : currencyMember.getNumber());
            intEntity.putCustomParam("operation", operation);
            // The operation, FIRST_TYPE 2 and the execute record id are passed as custom
            // parameters. The org is paired with the scheme's id and number.
            intEntity.putCustomParam(DIContextParam.FIRST_TYPE, 2);
            intEntity.putCustomParam("executeId", executeId);
            intEntity.addOrgSchemePair(orgId, entityMember.getNumber(), scheme.getLong("id"), scheme.getString("number"));
            // A false result only adds a notice that the task continues in the background. The
            // completion notice below is shown in either case.
            if (!DIIntegrateDispatcher2.submitTask2(intEntity, true)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business error holding at most 30 lines of the first
            // cause. The loading mask is hidden first.
            getView().hideLoading();
            // Any failure is rethrown as a business error holding at most 30 lines of the first
            // cause. The loading mask is hidden first.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        String s = operation == DIOperationEnum.OpConvert ? ResManager.loadKDString("转换完成。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("导出完成。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin", new Object[0]);
        this.getView().showSuccessNotification(s);

        // Convert moves to STEP2 with no filter and enables the look button. Export moves to STEP3
        // with the export condition and disables the look button. Both enable the link button.
        if (operation == DIOperationEnum.OpConvert) {
            // isCurTab is read before CURSTEP is overwritten. The search runs here only when the
            // step was already current; for a new step the tab handler run by tabSelected performs
            // the search.
            boolean isCurTab = STEP2.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP2);
            getPageCache().put(OTHERFILTER, null);
            if (isCurTab) {
                doSearch();
            }
            this.activeTab(TURN_TAB);
            setLookEnable();
        } else {
            boolean isCurTab = STEP3.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP3);
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
            if (isCurTab) {
                doSearch();
            }
            this.activeTab(EXPORT_TAB);
            setLookGrayedOut();
        }
        setLinkEnable();
        getView().hideLoading();
    }



    /**
     *  导入点击事件
     */
    private void importData() {
        // Same guards as collect, in the same order.
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 判断是否在排队或执行中
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID));
        if (checkExecuting(executeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。", "DIExecuteDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long schemeId = Long.valueOf(getPageCache().get(SCHEME));
        if (checkExistDisableScheme(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。", "DIExecuteDetailPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 判断是否启用期间
        Long modelId = Long.valueOf(getPageCache().get("model"));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        if (!checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间未开启，不能操作。", "DIExecuteDetailPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The start time is taken after the guards, so the logged duration covers only plan
        // creation and import.
        long startTime = new Date().getTime();
        LocaleString loadingText = new LocaleString(ResManager.loadKDString("导入中...", "ISImpModeSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
        getView().showLoading(loadingText);
        Long currencyId = Long.valueOf(getPageCache().get("currency"));
        Long orgId = Long.valueOf(getPageCache().get("entity"));
        DynamicObject scheme = getScheme();
        String issrc = getSchemeSrc(scheme);
        Map<String, Object> result;
        try {
            // A plan for the scheme, year and period is created before the import service runs.
            DIDataHandleFactory.getDataHandleService(issrc).createPlan(schemeId, yearId, periodId);
            result = DIImportDataFactory.getImportDataService(issrc)
                    .importData(schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志", "DIExecuteDetailPlugin_20", "fi-bcm-formplugin", new Object[0]));
                log.error("data import error:", e);
            }
            getView().hideLoading();
            return;
        }
        // The result must hold a Boolean "success"; a missing value would fail on unboxing. On
        // failure a FAIL log with "import failed" followed by msg is written, and the method still
        // goes on to cache the tables and show the import step.
        boolean success = (boolean) result.get("success");
        if (!success) {
            String errorMgs = "import failed" + result.get("msg");
            writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId, CollectStatusEnum.FAIL.getValue(), errorMgs, startTime, scenarioId);
            getView().showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志", "DIExecuteDetailPlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
        // total_count and msg are formatted into the success log. For example, the completed text,
        // 120 and a filter string give "completed：120。filter：…" in the resource's pattern.
        Integer totalCount = (Integer) result.get("total_count");

        String successLog = ResManager.loadKDString("导入完成", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin", new Object[0]);
        // The "import completed" notice is shown only when success is true. Otherwise a FAIL
        // log has already been written.
        if (success) {
            getView().showSuccessNotification(successLog);
            writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId, CollectStatusEnum.SUCCESS.getValue(),
                    String.format(ResManager.loadKDString("%1$s：%2$s。过滤条件为：%3$s", "DIExecuteDetailPlugin_21", "fi-bcm-formplugin", new Object[0]),
                            successLog, totalCount, result.get("msg")), startTime, scenarioId);
        }
        // cacheTable throws when the tables cannot be created. It hides the loading mask before
        // throwing.
        cacheTable(schemeId, getPageCache().get("yearNumber"), getPageCache().get("periodNumber"));
        // Whatever step was shown before, the page ends on STEP1 with no filter and the import tab
        // active, and the grid is made visible.
        boolean isCurTab = STEP1.equals(getPageCache().get(CURSTEP));
        getPageCache().put(CURSTEP, STEP1);
        getPageCache().put(OTHERFILTER, null);
        if (isCurTab) {
            doSearch();
        }
        this.activeTab(IMPORT_TAB);
        getView().hideLoading();
        setLookGrayedOut();
        getView().setVisible(Boolean.TRUE,  new String[] {"reportlistap"});
    }

    private boolean checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Uses the cached entityNumber. The check passes only when the open set for "datastatus"
        // contains that number.
        Set<String> orgnumberset = new HashSet<>();
        String orgNumber = getPageCache().get("entityNumber");
        orgnumberset.add(orgNumber);
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgnumberset, scenarioId, yearId,periodId,"datastatus");
        return periodOpenOrgSet.contains(orgNumber);
    }



    private void activeTab(String curTab) {
        // Selects the tab page by key.
        Tab bizTab = this.getControl(TABAP);
        bizTab.activeTab(curTab);
    }



    /**
     *  生成扩展表
     * @param schemeId 方案id
     * @param yearNumber 年
     * @param periodNumber 期间
     */
    private void cacheTable(Long schemeId, String yearNumber, String periodNumber) {
        // Same lookup as getTableAndSendMsg, but failure throws instead of clearing the cached
        // names.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber, periodNumber);
        if (!levelTable.p1) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("导入表初始化失败。", "DIExecuteDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put(EXTENDSTABLE, levelTable.p2.p1);
        getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);
    }

    private boolean checkExistDisableScheme(Long schemeId) {
        // True when the scheme exists with status "0". A missing scheme also returns false.
        return QueryServiceHelper.exists("bcm_isscheme", new QFilter[]{new QFilter("id", "=", schemeId), new QFilter("status", "=", "0")});
    }

    /**
     *  日志记录
     * @param executeId 执行记录id
     * @param modelId 模型id
     * @param yearId 年id
     * @param periodId 期间id
     * @param currencyId 币别id
     * @param orgId 组织id
     * @param schemeId 方案id
     * @param status 状态 成功or失败
     * @param errorMsg 错误信息
     * @param startTime 开始执行时间
     * @param scenarioId 情景id
     */
    private static void writeExecuteLogs(long executeId, long modelId, long yearId, long periodId, long currencyId, long orgId,
                                         long schemeId, int status, String errorMsg, long startTime, long scenarioId) {
        // Writes a new di_isschemecollectlog row with a new global id and step "C". spend is the
        // elapsed milliseconds; for example, a start 2500 ms earlier passes 2500 to calculate. The
        // row is saved at once.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", modelId);
        dyObj.set("fy", yearId);
        dyObj.set("period", periodId);
        dyObj.set("scenario", scenarioId);
        dyObj.set("currency", currencyId);
        dyObj.set("org", orgId);
        dyObj.set(SCHEME, schemeId);
        dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(schemeId));
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getCurrUserId());
        dyObj.set("collectorstate", status);
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", executeId);
        dyObj.set("step", "C");
        long spend = new Date().getTime() - startTime;
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());
        SaveServiceHelper.save(new DynamicObject[]{dyObj});
    }

    /**
     * 根据执行id判断日志状态是否正在执行中或排队中
     *
     * @param executeId 执行记录id
     */
    private boolean checkExecuting(Long executeId) {
        // Collect statuses "2" and "8" are the ones treated as queued or executing.
        QFBuilder filters = new QFBuilder();
        filters.add("id", "=", executeId);
        filters.add("collectstatus", "in", new String[]{"2", "8"});
        return QueryServiceHelper.exists("bcm_isschemeexecuterec", filters.toArray());
    }

    /**
     *  查看映射明细
     */
    private void lookData() {
        // Works only on the conversion step and with exactly one row selected. The row's fidnew is
        // passed as the match data id.
        String curStep = getPageCache().get(CURSTEP);
        if (!STEP2.equals(curStep)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据", "DIExecuteDetailPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ReportList reportList = this.getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据", "DIExecuteDetailPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        String idStr = (String) rowData.get("fidnew");
        String executeId = this.getView().getPageCache().get(EXECUTEID);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_mappingdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("exeid", executeId);
        formShowParameter.setCustomParam("matchdataid", idStr);
        // schemeid and modelid come from this form's own show parameters, not from the cache, so
        // they are null when the form was opened without them.
        formShowParameter.setCustomParam("schemeid", this.getView().getFormShowParameter().getCustomParam("schemeId"));
        formShowParameter.setCustomParam("modelid", this.getView().getFormShowParameter().getCustomParam("modelId"));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // needSetExeId runs first and may clear dependent fields. Because of &&,
        // checkNumberMapping runs only for the names it accepts. The record is resolved only when
        // both return true.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (needSetExeId(name) && checkNumberMapping(name)) {
            setExeIdFromPropertyChanged();
        }
    }

    /**
     *  校验维度成员的方案分配、权限和成员映射
     * @param splitNumber 维度number
     * @return boolean
     */
    private boolean checkNumberMapping(String splitNumber) {
        // A cleared field other than currency also clears EXECUTEID and stops resolution. A
        // cleared currency passes, because currency is optional elsewhere.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(splitNumber);
        if (obj == null) {
            if (!"currency".equals(splitNumber)) {
                this.getView().getPageCache().put(EXECUTEID, null);
                return false;
            }
            else {
                return true;
            }
        }
        // The five dimension fields need a chosen scheme. model, cslscheme and scheme pass without
        // further checks.
        if ("scenario".equals(splitNumber) || "entity".equals(splitNumber) || "year".equals(splitNumber) || "period".equals(splitNumber) ||
                "currency".equals(splitNumber)) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
            if (scheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择方案。", "DIExecuteDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue(splitNumber, null);
                return false;
            }
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            List<Long> ids = new ArrayList<>(16);
            ids.add(scheme.getLong("id"));
            long modelId = model.getLong("id");

            // An entity must be assigned to the scheme and the user must have write permission on
            // it. Otherwise the field is cleared with a tip.
            if ("entity".equals(splitNumber)) {
                obj = (DynamicObject) this.getModel().getValue("entity");
                Set<Long> assIds = DIIntegrationUtil.filterSchemeAssignOrg(modelId, ids, obj.getString("number"));
                if (assIds.size() == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未分配给当前方案。", "DIExecuteDetailPlugin_14", "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
                    this.getModel().setValue(splitNumber, null);
                    return false;
                }

                Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
                List<Long> memList = new ArrayList<>();
                memList.add(obj.getLong("id"));
                if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", memList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("没有该组织读写权限。", "DIExecuteDetailPlugin_25", "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
                    this.getModel().setValue(splitNumber, null);
                    return false;
                }
            }
            return checkNumberMappingByNumber(splitNumber, modelId, obj, ids);
        }
        return true;
    }

    /**
     *  根据number查询
     * @param splitNumber 维度字段
     * @param modelId 体系id
     * @param obj 维度值
     * @param ids 方案id
     * @return boolean
     */
    private Boolean checkNumberMappingByNumber(String splitNumber, long modelId, DynamicObject obj, List<Long> ids) {
        // The member passes if the scheme has a mapping for its dimension and number; failing
        // that, if it has a default mapping for the number. On a pass the selection is handed to
        // DIUserSelectUtil.propertyChangedUse; otherwise the field is cleared.
        if(obj == null) {
            return false;
        }
        String number = obj.getString("number");
        String name = obj.getString("name");
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, getRealDimenNum(splitNumber));
        Set<Long> mapIds = DIIntegrationUtil.filterSchemeByDimNumber(modelId, dimensionId, number, ids);
        if (mapIds.size() > 0) {
            DIUserSelectUtil.propertyChangedUse(this.getView(), splitNumber, (DynamicObject) this.getModel().getValue(splitNumber), true, Boolean.FALSE);
            return true;
        }
        Set<Long> defIds = DIIntegrationUtil.filterSchemeByDimNumberDef(modelId, number, ids);
        if (defIds.size() > 0) {
            DIUserSelectUtil.propertyChangedUse(this.getView(), splitNumber, (DynamicObject) this.getModel().getValue(splitNumber), true, Boolean.FALSE);
            return true;
        }
        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未查询到成员映射。", "DIExecuteDetailPlugin_15", "fi-bcm-formplugin", new Object[0]), name));
        this.getModel().setValue(splitNumber, null);
        return false;
    }

    private String getRealDimenNum(String splitNumber) {
        // Translates a form field key to its dimension type number. Any other key returns null;
        // callers pass only the five dimension fields.
        switch (splitNumber) {
            case "scenario":
                return DimTypesEnum.SCENARIO.getNumber();
            case "year":
                return DimTypesEnum.YEAR.getNumber();
            case "period":
                return DimTypesEnum.PERIOD.getNumber();
            case "entity":
                return DimTypesEnum.ENTITY.getNumber();
            case "currency":
                return DimTypesEnum.CURRENCY.getNumber();
            default:
                return null;
        }
    }

    /**
     *  触发重新查id
     * @param name 属性变更名称
     * @return boolean
     */
    private boolean needSetExeId(String name) {
        // A change clears the fields that depend on it. model resets the six dimension fields
        // through DIUserSelectUtil, scenario clears year and period, cslscheme clears entity, and
        // scheme clears all six. Each of these returns true.
        if ("model".equals(name)) {
            DIUserSelectUtil.propertyChangedModelUse(this.getView(), Arrays.asList("scenario", "year", "period", "currency", "cslscheme",
                    "entity"));
            return true;
        } else if ("scenario".equals(name)) {
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
            return true;
        } else if ("cslscheme".equals(name)) {
            this.getModel().setValue("entity", null);
            DIUserSelectUtil.propertyChangedUse(this.getView(), name, (DynamicObject) this.getModel().getValue(name), true, Boolean.FALSE);
            return true;
        } else if (SCHEME.equals(name)) {
            this.getModel().setValue("cslscheme", null);
            this.getModel().setValue("entity", null);
            this.getModel().setValue("scenario", null);
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            return true;
        }
        // year, period, currency and entity also return true. Any other property name returns
        // false and does not resolve a record.
        boolean scene = "year".equals(name) || "period".equals(name) || "currency".equals(name) || SCHEME.equals(name)
                || "entity".equals(name);
        if (scene && this.getModel().getValue(name) != null && SCHEME.equals(name)) {
            DIUserSelectUtil.propertyChangedUse(this.getView(), name, (DynamicObject) this.getModel().getValue(name), true, Boolean.FALSE);
        }
        return scene;
    }

    /**
     *  联查
     */
    private void linkData() {
        String curStep = getPageCache().get(CURSTEP);
        // Links from export to conversion, or from conversion to import, for exactly one selected
        // row. On the import step a tip is shown.
        if (!STEP3.equals(curStep) && !STEP2.equals(curStep)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换或导出的数据", "DIExecuteDetailPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ReportList reportList = this.getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换或导出的数据", "DIExecuteDetailPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        String idStr = (String) rowData.get("fidnew");
        String linkFilter = null;
        String curTab = null;
        if (STEP3.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP2);
            // Long.parseLong lets only a number into the SQL fragment. fidnew "123" gives " and
            // ftraceid = 123".
            linkFilter = " and ftraceid = " + Long.parseLong(idStr);
            getPageCache().put(FROM_LINK, "1");
            curTab = TURN_TAB;
        }
        else if (STEP2.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP1);
            // The import row is found through the import table's own primary key. See
            // getImpLinkFilter.
            linkFilter = getImpLinkFilter(idStr);
            getPageCache().put(FROM_LINK, "1");
            curTab = IMPORT_TAB;
        }
        // The filter and FROM_LINK are picked up by the tab handler, which keeps the filter once.
        getPageCache().put(OTHERFILTER, linkFilter);
        this.activeTab(curTab);
    }

    private String getImpLinkFilter(String idStr) {
        // Builds a where fragment on the import table's single primary key other than fexecuteid.
        // Zero or more than one such key throws.
        String extendstable = this.getView().getPageCache().get(EXTENDSTABLE);
        List<String> pkFileds = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendstable);
        pkFileds = pkFileds.stream().filter(x -> !DEFAULT_PK.equals(x)).collect(Collectors.toList());
        if (pkFileds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到源表主键信息。", "DIExecuteDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else if (pkFileds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("源表主键超过两个，不支持联查到导入表。", "DIExecuteDetailPlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
        }
        String primaryFiled = pkFileds.get(0);
        List<FieldInfo> filedInfos = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
        Optional<FieldInfo> fieldInfoOpt = filedInfos.stream().filter(x -> x.getFieldName().equals(primaryFiled)).findFirst();
        if (!fieldInfoOpt.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("未找到主键字段信息。", "DIExecuteDetailPlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
        FieldInfo fieldInfo = fieldInfoOpt.get();
        String dataType = fieldInfo.getDataType();
        // Example: key "fbillid" of type bigint with import id 456 gives " and fbillid = 456".
        // With a varchar key it gives " and fbillid = '456'". Any other type throws.
        boolean isLongType = "bigint".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType);
        boolean isStringType = "character varying".equalsIgnoreCase(dataType) || "varchar".equalsIgnoreCase(dataType) ||
                    "character".equalsIgnoreCase(dataType);
        Long idImport = getIdImport(idStr);
        if (isLongType) {
            return " and " + primaryFiled + " = " + idImport;
        } else if (isStringType) {
            return " and " + primaryFiled + " = '" + idImport + "'";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持联查的主键类型[%1$s]。", "DIExecuteDetailPlugin_19", "fi-bcm-formplugin", new Object[0]), dataType));
        }
    }

    private Long getIdImport(String idStr) {
        // Reads the import id of the converted row from the copy table and converts it with
        // LongUtil.toLong.
        String extendstable = this.getView().getPageCache().get(EXTENDSTABLE_CP);
        String impId = getMatchDataId(extendstable, idStr);
        return LongUtil.toLong(impId);
    }

    /**
     * 根据目标ID取导入数据ID
     *
     * @param table 表
     * @param fidNew     目标ID
     * @return matchdataid: fimpid
     */
    private String getMatchDataId(String table, String fidNew) {
        // Returns the fimpid of the first row whose fidnew matches, and "" when no row matches.
        String fimpid = "";
        StringBuilder sql = new StringBuilder();
        sql.append("select fimpid from ");
        sql.append(table);
        sql.append(" where fidnew = ?");
        String queryKey = "getCompositeMapping";
        DataSet ds = DB.queryDataSet(queryKey, BCMConstant.DBROUTE, sql.toString(), new Object[]{Long.parseLong(fidNew)});
        if (ds != null && ds.hasNext()) {
            Row row = ds.next();
            fimpid = row.getString("fimpid");
        }
        return fimpid;
    }

    /**
     * 通过上层传递过来的参数做用户选定
     * @return 是否取到扩展表
     */
    private boolean fillUserSelect() {
        // With a "schemeId" parameter, all selections and the record id come from the caller.
        // Without it, the user's earlier selections are restored and the record is resolved from
        // them.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");

        if (schemeId != null) {
            Long modelId = (Long) formShowParameter.getCustomParam("modelId");
            Long yearId = (Long) formShowParameter.getCustomParam("yearId");
            String yearNumber = (String) formShowParameter.getCustomParam("yearNumber");
            Long periodId = (Long) formShowParameter.getCustomParam("periodId");
            String periodNumber = (String) formShowParameter.getCustomParam("periodNumber");
            // The currency id is read through its string form, so any numeric parameter type
            // works. A missing value becomes 0.
            Long currencyId = Long.valueOf(formShowParameter.getCustomParam("currencyId") == null ? "0" : formShowParameter.getCustomParam("currencyId") + "");
            Long scenarioId = (Long) formShowParameter.getCustomParam("scenarioId");
            Long executeId = (Long) formShowParameter.getCustomParam("executeId");
            Long entityId = (Long) formShowParameter.getCustomParam("orgId");
            Long cslschemeId = (Long) formShowParameter.getCustomParam("cslschemeId");
            // Each field is set after the fields whose change handling in needSetExeId clears it
            // (scheme clears cslscheme and the dimensions, scenario clears year and period), so an
            // earlier set value does not wipe a later one.
            getModel().setValue("model", modelId);
            getModel().setValue(SCHEME, schemeId);
            getModel().setValue("cslscheme", cslschemeId);
            getModel().setValue("entity", entityId);
            getModel().setValue("scenario", scenarioId);
            getModel().setValue("year", yearId);
            getModel().setValue("period", periodId);
            getModel().setValue("currency", currencyId);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
            // The entity must resolve to an object, because its number is read here.
            setParentCache(modelId, scenarioId, yearId, yearNumber, periodId, periodNumber, currencyId, schemeId, entityId, entity.getString("number"));
            this.getView().getPageCache().put(EXECUTEID, executeId + "");
            return getTableAndSendMsg(schemeId, yearNumber, periodNumber);
        } else {
            List<String> propertyName = Arrays.asList("model", "scenario", "year", "period", "currency", "cslscheme",
                    "entity");
            // This path returns false, so initDefaultQueryParam sets IS_FIRST_SEARCH after it.
            DIUserSelectUtil.useSelectAfterCreateNewData(this.getView(), propertyName);
            setExeIdFromPropertyChanged();
            return false;
        }
    }

    /**
     *  触发重新查询id
     */
    private void setExeIdFromPropertyChanged() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
        // Every field but currency is required. A missing currency becomes id 0.
        if (model != null && scene != null && year != null && period != null && cslScheme != null && entity != null && scheme != null) {
            Long modelId = model.getLong("id");
            Long sceneId = scene.getLong("id");
            Long yearId = year.getLong("id");
            Long periodId = period.getLong("id");
            Long currencyId = currency == null ? 0 : currency.getLong("id");
            Long schemeId = scheme.getLong("id");
            Long entityId = entity.getLong("id");
            IDNumberTreeNode entityMem = MemberReader.findEntityMemberById(modelId, entityId);
            // The entity id is changed to its base tree node id. The cache, the execute-record
            // filter and a newly inserted record all use this base id.
            entityId = entityMem.getBaseTreeNode().getId();
            QFBuilder filters = getExeFilter(modelId, sceneId, yearId, periodId, currencyId, schemeId, entityId);

            setParentCache(modelId, sceneId, yearId, year.getString("number"), periodId, period.getString("number"),
                    currencyId, schemeId, entityId, entity.getString("number"));

            String currencyNumber = currency == null ? "" : currency.getString("number");
            // The lock key is built from the model, scenario, year, period and currency numbers.
            // Scheme and entity are not part of it, so choices that differ only in those contend
            // for the same lock.
            DLock lock = DLock.create("DIIntegrateDispatcher2." + MemberReader.findModelSNumberById(modelId) +
                    scene.getString("number") + year.getString("number") + period.getString("number") + currencyNumber);

            try {
                // If tryLock fails, the business error thrown here is caught below and rethrown
                // with the same message.
                if (!lock.tryLock(1000L)) {
                    throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
                }
                // The first existing record that matches all seven conditions is reused. Otherwise
                // a new one is inserted with the same values, so a later lookup finds it.
                DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id", filters.toArray());
                if (existLogs.length > 0) {
                    this.getView().getPageCache().put(EXECUTEID, existLogs[0].getLong("id") + "");
                } else {
                    this.getView().getPageCache().put(EXECUTEID, insertExeLog(model.getLong("id"), scene.getLong("id"), year.getLong("id"), period.getLong("id"),
                            currencyId, entityId, scheme.getLong("id")) + "");
                }
            } catch (Throwable e) {
                log.error("update executeLog fail:", e);
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
            // The search runs only when both extension tables exist.
            if (getTableAndSendMsg(schemeId, year.getString("number"), period.getString("number"))) {
                doSearch();
            }
        } else {
            // If any required field is missing, EXECUTEID is cleared, and checkCanChandgeLable
            // then blocks tab switching.
            this.getView().getPageCache().put(EXECUTEID, null);
        }
    }

    private Long insertExeLog(long model, long scene, long fy, long period, Long currency, long org, long scheme) {
        // The new record starts with READY check and collect statuses. The id is read from the
        // object after saving.
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        dynaObj.set("model", model);
        dynaObj.set(SCHEME, scheme);
        dynaObj.set("org", org);
        dynaObj.set("scenario", scene);
        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
        dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue());
        dynaObj.set("fy", fy);
        dynaObj.set("period", period);
        dynaObj.set("currency", currency);
        dynaObj.set("paramjson", " ");
        SaveServiceHelper.save(new DynamicObject[]{dynaObj});
        return dynaObj.getLong("id");
    }

    /**
     * 拼接执行记录查询条件
     *
     * @param modelId   模型id
     * @param sceneId   情景id
     * @param yearId    年id
     * @param periodId  期间id
     * @param currencyId 币别id
     * @param schemeId  方案id
     * @param entityId  组织id
     * @return 查询条件
     */
    private QFBuilder getExeFilter(Long modelId, Long sceneId, Long yearId, Long periodId, Long currencyId, Long schemeId, Long entityId) {
        // Seven equality conditions. A currency id of 0 matches records inserted without a
        // currency.
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", modelId);
        filters.add("scenario", "=", sceneId);
        filters.add("fy", "=", yearId);
        filters.add("period", "=", periodId);
        filters.add("currency", "=", currencyId);
        filters.add(SCHEME, "=", schemeId);
        filters.add("org", "=", entityId);
        return filters;
    }

    /**
     *  缓存扩展表名，返回是否取到扩展表
     * @param schemeId 方案id
     * @param yearNumber 年
     * @param periodNumber 期间
     * @return boolean
     */
    private boolean getTableAndSendMsg(Long schemeId, String yearNumber, String periodNumber) {
        // p1 tells whether the tables exist. p2.p1 is the import table name and p2.p2 the copy
        // table name. Both names are cached, or both are cleared.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber, periodNumber);
        if(levelTable.p1) {
            getPageCache().put(EXTENDSTABLE, levelTable.p2.p1);
            getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);
        } else {
            getPageCache().put(EXTENDSTABLE, null);
            getPageCache().put(EXTENDSTABLE_CP, null);
        }
        return levelTable.p1;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The model's data-changed flag is reset before the handler for the chosen tab runs.
        String tabKey = event.getTabKey();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.setDataChanged(false);
        switch (tabKey) {
            case IMPORT_TAB:
                showImportEntryGridData();
                break;
            case TURN_TAB:
                showTurnEntryGridData();
                break;
            case EXPORT_TAB:
                showExportEntryGridData();
                break;
            default:
                break;
        }
    }

    private void showImportEntryGridData() {
        // Shows the import rows. A link filter survives only when FROM_LINK was set, and the
        // marker is then cleared so the next manual switch drops the filter. Link and look are
        // disabled on this step.
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP1);
        if(getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        clearTableHeadFilter();
        doSearch();
        setLinkGrayedOut();
        setLookGrayedOut();
    }

    private void showTurnEntryGridData() {
        // Same pattern for the conversion step. handle4Report runs after the FROM_LINK check, so a
        // form opened with "linkId" gets its ftraceid filter back each time this tab is chosen.
        if (!checkCanChandgeLable()) {
            return;
        }
        if(getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        getPageCache().put(CURSTEP, STEP2);
        handle4Report();
        clearTableHeadFilter();
        doSearch();
        setLookEnable();
        setLinkEnable();
    }

    private void clearTableHeadFilter() {
        // Clears column header filters, so a header filter chosen on one step is not sent with the
        // next step's search.
        ReportQueryParam queryParam = getQueryParam();
        if (queryParam.getFilter() != null && queryParam.getFilter().getTableHeadFilterItems() != null) {
            queryParam.getFilter().getTableHeadFilterItems().clear();
        }
    }

    private void handle4Report() {
        // Sets the ftraceid filter from the "linkId" show parameter when there is one.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long linkId = (Long) formShowParameter.getCustomParam("linkId");
        if (linkId != null) {
            String linkFilter = " and ftraceid = " + linkId;
            getPageCache().put("otherFilter", linkFilter);
        }
    }

    private void showExportEntryGridData() {
        // The export step always uses the export condition, with link enabled and look disabled.
        if (!checkCanChandgeLable()) {
			return;
		}
        getPageCache().put(CURSTEP, STEP3);
        getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        clearTableHeadFilter();
        doSearch();
        setLinkEnable();
        setLookGrayedOut();
    }

    private boolean checkCanChandgeLable() {
        // Tab switching needs a resolved record and an import table. The first tip is given 2000
        // as its duration argument.
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        if (getPageCache().get(EXTENDSTABLE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先导入数据。", "DIExecuteDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;

        }
        return true;
    }

    private void setLinkGrayedOut() {
        // Turns the link button off or on by key.
        this.getView().setEnable(false, new String[]{BTN_LINK});
    }

    private void setLookGrayedOut() {
        // Turns the look button off or on by key.
        this.getView().setEnable(false, new String[]{BTN_LOOK});
    }

    private void setLinkEnable() {
        this.getView().setEnable(true, new String[]{BTN_LINK});
    }

    private void setLookEnable() {
        this.getView().setEnable(true, new String[]{BTN_LOOK});
    }

}
