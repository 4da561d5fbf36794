/*
 * Runs the intercompany reconciliation main page. It collects model, consolidation scheme,
 * scenario, year, period, own and counterpart organizations, template catalog and templates from
 * the form, and turns them into a QFilter over bcm_checkrecord. The result is shown either as a
 * paged bill list or as a spreadsheet matrix of own-versus-counterpart differences. Toolbar items
 * start reconciliation or detail export as background jobs, open detail, summary,
 * difference-handling and adjustment pages, or run batch difference processing and un-audit in
 * place. The page cache is the shared state: selected organizations (as JSON and as an "id;scope"
 * list), display style, user precision, and per-model permission maps. initCheckTmplPerm and
 * cacheOrgPerms must fill those maps before filterCompanyByPerm, getOrgMemberPerm and
 * changeCheckTmpByOffsetType can give correct results.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CheckMainPagePlugin extends AbstractTemplateBasePlugin implements DynamicPage, HyperLinkClickListener, IListPlugin {

    /**
     * JSON key of the own-organization list inside the saved user-selection config.
     * setUserSelectF7Value reads it back through initMyorgSelect, and propertyChanged writes at
     * most the first ten picks under it.
     */
    public static final String MY_ORG_LIST_KEY = "check-myorglist";

    /**
     * Config key of the saved create type. When it is missing, setUserSelectF7Value falls back to
     * CHECKADJUST_CREATE before calling changeCreateType.
     */
    public static final String CREATE_TYPE_KEY = "check-ct";

    /**
     * Negative comparison operators. For these, rebuildQFilter joins the extra number condition
     * with AND rather than OR. A row is excluded only when neither its name nor its number
     * matches, while for positive operators a match on either is enough.
     */
    private static final Set<String> AND_CONDITION_SET = Sets.newHashSet("<>", "not like", "is not null");

    /**
     * Config key of the remembered consolidation scheme id. When the scheme changes,
     * propertyChanged also saves an empty own-organization list under MY_ORG_LIST_KEY, so picks
     * made under the old scheme are not restored.
     */
    public static final String CHECK_CSLSCHEME = "check-cslscheme";

    /**
     * Key of the spreadsheet control. Every client call for the matrix view (clear, update, style,
     * span, freeze, lock, delete row or column, export) passes it.
     */
    private static String spreadKey = "report";

    /**
     * Key of the bill list control that shows reconciliation records in list mode.
     * registerListener, refreshBillList, changeCreateType, getSelectEntry and beforeClosed all
     * look the control up by this key.
     */
    private static final String ctl_billlistap = "billlistap";

    /**
     * 维度
     */
    private final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    /**
     * Page cache key holding the display style: "number", "name" or "numbername".
     * afterCreateNewData sets "numbername"; the three show buttons change it; packData,
     * buildMatrixSpreadAndData and the exports read it.
     */
    private static String SHOW_STYLE = "showstyle";
    /**
     * Custom parameter keys under which the year and period ids are handed to the detail, summary
     * and difference pages.
     */
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Page cache key storing "true" or "false" for whether the user has root permission on the
     * model, as found by initCheckTmplPerm. getAdminUserBol reads it back and treats a missing
     * value as false.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";

    /**
     * Page cache key of a JSON map from template id to permission class name, built by
     * initCheckTmplPerm for non-root users only.
     */
    private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";

    /**
     * Page cache key of the JSON id list of templates in the no-permission class.
     * changeCheckTmpByOffsetType removes these from the template combo for non-root users.
     */
    private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";

    /**
     * Page cache key of the JSON id list of templates in the read-only class, filled together with
     * the other class lists in initCheckTmplPerm.
     */
    private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";

    /**
     * Page cache key of the JSON id list of templates in the read-write class, written by
     * initCheckTmplPerm.
     */
    private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";

    /**
     * Page cache key set to "true" by cacheOrgPerms when the model is in the user's limited model
     * list. getOrgMemberPerm then returns read-write for every organization without consulting the
     * permission maps.
     */
    private static final String KEY_ISROOT = "isroot";

    /**
     * Page cache key of a JSON map from organization member id to permission value, as returned by
     * MemberPermHelper for the entity dimension. It is also handed to child pages as KEY_PERMMAP.
     */
    private static final String KEY_PERMMAP = "permMap";

    /**
     * Page cache key of a JSON map from organization id to permission class name. getOrgMemberPerm
     * uses it to lower a member's permission to read-only or none.
     */
    private static final String KEY_PERMCLASSORG = "permclassorg";
    /**
     * ID、NAME、NUMBER
     */
    private static final String ID = "id", NAME = "name", NUMBER = "number";

    /**
     * Shared logger for the class. getUserDefineScale logs precision values that cannot be parsed
     * through it.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckMainPagePlugin.class);

    /**
     * Registers scenario, year and period as single-member F7 fields limited to LEAF members
     * before the base initialization in bcmInit runs. The currency field's extra filter is added
     * later, in initBasedataEditSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 设置单成员F7,靠这个参数来知道那个F7控件是需要设
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        bcmInit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加对控件的点击事件监听
        this.addClickListeners("myorg", "opporg");
        // Toolbar clicks arrive in itemClick. The "myorg" and "opporg" click listeners above open
        // the multi-member organization picker through click.
        this.addItemClickListeners("toolbarap");

        // 添加F7和报表条件的监听
        BasedataEdit currencyEdit = this.getControl("currency");
        // Currency and scheme pickers go through beforeF7Select, which refuses to open them until
        // a model is chosen.
        currencyEdit.addBeforeF7SelectListener(this);

        BasedataEdit cslschemeEdit = this.getControl("cslscheme");
        cslschemeEdit.addBeforeF7SelectListener(this);

        // The bill list gets hyperlinks, per-cell formatting, column pruning, a precision-aware
        // data provider and filter rewriting. All of these read state from the page cache at call
        // time, not at registration time.
        BillList billList = this.getControl(CheckMainPagePlugin.ctl_billlistap);
        billList.addHyperClickListener(this);
        billList.addPackageDataListener(evt -> packData(evt));
        billList.addCreateListColumnsListener(this::afterBindData);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        // Replaces the list data provider so that summary rows use the same precision as the money
        // cells formatted in packData.
        addBillCreateListDataProviderListener(billList);
        // setFilter rewrites the user's list filter rows so that conditions on name fields also
        // match on number fields.
        billList.addSetFilterListener(this::setFilter);


    }

    /**
     * Installs a list data provider that runs the normal query and then forces the precision of
     * each summary result to the user scale. Individual cells are formatted separately in
     * packData; only the totals are adjusted here.
     */
    private void addBillCreateListDataProviderListener(BillList billList) {
        billList.addCreateListDataProviderListener(evt ->
                evt.setListDataProvider(new AbstractBaseListPlugin.LangListDataProvider() {
                    @Override
                    public QueryResult getQueryResult() {
                        QueryResult qr = super.getQueryResult();
                        List<SummaryResult> sumResults = qr.getSummaryResults();
                        if (sumResults != null) {
                        Integer scale = getUserDefineScale();
                            // getUserDefineScale returns null when the parameter is blank, not a
                            // number, or outside 0 to 10, so totals then show two decimals.
                            scale = scale == null ? 2 : scale;
                            for (SummaryResult sumResult : sumResults) {
                                // Summary results without a precision object are left unchanged.
                                if (sumResult.getNumberPrecision() != null) {
                                    sumResult.getNumberPrecision().setPrecision(scale);
                                }
                            }
                        }
                        return qr;
                    }
                }));
    }


    /**
     * Every cache read and write in this class goes through the view's page cache, so selections
     * and permission maps survive between requests for the same page instance.
     */
    @Override
    public IPageCache getPageCache() {
        return this.getView().getPageCache();
    }


    /**
     * 重建列表过滤条件，名称字段同时按编码匹配
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // The filter at index 0 is kept unchanged; each later filter is replaced in place by its
        // rebuilt form. With zero or one filter nothing is changed.
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters.size() > 1) {
            for (int i = 1; i < qFilters.size(); i++) {
                QFilter qFilter = qFilters.get(i);
                QFilter newQFilter = rebuildQFilter(qFilter);
                qFilters.set(i, newQFilter);
            }
        }

    }


    /**
     * Flattens a filter and its nested conditions into separate conditions, then ANDs all kept
     * conditions under a root that is always true. Conditions on checktmpl, entity, myentity or
     * oppositeentity names gain a sibling on the ".number" field. Example: "entity.name like %A%"
     * becomes (entity.name like %A% or entity.number like %A%), while "entity.name <> A" becomes
     * (entity.name <> A and entity.number <> A). The original AND/OR joins between nested parts
     * are not carried over; every kept condition is ANDed.
     */
    private QFilter rebuildQFilter(QFilter qFilter) {
        List<QFilter> allQFilter = new ArrayList<>(16);

        // add root qfilter
        allQFilter.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));

        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            // OR-joined nested conditions that carry the empty value or test "is null" are
            // skipped. An AND-joined condition of the same kind is kept.
            QFilter temp = nest.getFilter();
            // 跳过没有值或为空判断的或条件
            if ((QEmptyValue.value == temp.getValue() || temp.isCP("is null")) && !nest.isAnd()) {
                continue;
            } else {
                allQFilter.add(new QFilter(temp.getProperty(), temp.getCP(), temp
                        .getValue()));
            }
        }

        // The "1 = 1" root is always true, so the result is just the conjunction of the conditions
        // collected above.
        QFilter newQFilter = new QFilter("1", "=", 1);
        for (QFilter filter : allQFilter) {
            String property = filter.getProperty();
            String cp = filter.getCP();
            Object value = filter.getValue();
            if ("checktmpl.name".equals(property) || "entity.name".equals(property) || "myentity.name".equals(property) || "oppositeentity.name".equals(property)) {
                // Only the property name changes; the comparison and the value are reused, so the
                // number field is compared with the same text the user typed for the name.
                property = property.replace(".name", ".number");
                if (AND_CONDITION_SET.contains(cp)) {
                    // and/or are applied to the copied condition in allQFilter, not to the event's
                    // original filter object.
                    filter.and(property, cp, value);
                } else {
                    filter.or(property, cp, value);
                }
            }
            newQFilter.and(filter);
        }
        return newQFilter;
    }


    /**
     * 表体过滤
     *
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // For CHECK_CREATE reports, the adjustnumber, diffmode, status and isautoelim columns are
        // removed before the list is built. changeCreateType later toggles the visibility of the
        // same four columns when the create type changes on an open page.
        Object createtype = this.getModel().getValue("createtype");
        if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype)) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(e -> Arrays
                    .asList("adjustnumber", "diffmode", "status", "isautoelim")
                    .contains(e.getListFieldKey()));
        }

    }

    /**
     * Sets up a new page in one of two ways: from a context passed by the opener (custom param
     * "myorg" present), or from the user's last saved selection. Both paths set the model first,
     * because initCheckTmplPerm and cacheOrgPerms read getModelId(). Both also fill the catalog
     * combo before templates are computed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载缓存
        loadPageRowFromDB();
        // Default display is "number|name" for list cells and "number-name" for matrix headers.
        // The matrix view starts hidden.
        getPageCache().put(SHOW_STYLE, "numbername");
        this.getView().setVisible(Boolean.FALSE, new String[]{"matrixshow"});

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Preset path: model, scheme, scenario, year and period ids come from the custom params
        // and are converted with LongUtil.toLong.
        if (customParams.containsKey("myorg")) {
            this.getModel().setValue("model", LongUtil.toLong(customParams.get("modelId")));
            // Permission caches are built right after the model is set, and before any
            // organization or template logic that filters by permission.
            initCheckTmplPerm();
            cacheOrgPerms();
            this.getModel().setValue("cslscheme", LongUtil.toLong(customParams.get("cslscheme")));
            this.getModel().setValue("scenario", LongUtil.toLong(customParams.get("scenarioId")));
            this.getModel().setValue("year", LongUtil.toLong(customParams.get("yearId")));
            this.getModel().setValue("period", LongUtil.toLong(customParams.get("periodId")));

            JSONObject myorg = (JSONObject) customParams.get("myorg");
            // Only the zh_CN entry of the passed organization name is read; it becomes both the
            // cached name and the field text.
            String myorgName = myorg.getJSONObject("name").getString("zh_CN");

            List<Map<String, String>> list = new ArrayList<Map<String, String>>(1);
            Map<String, String> map = new HashMap<>(4);
            map.put("id", myorg.getString("id"));
            // Scope "10" matches RangeEnum.VALUE_10. For that scope the field shows the bare name,
            // as in initMyorgSelect and checkUnEffectOrg.
            map.put("scope", "10");
            map.put("number", myorg.getString("number"));
            map.put("name", myorgName);
            list.add(map);
            getPageCache().put("myorg", SerializationUtils.toJsonString(list));
            // "myorgCache" holds comma-separated "id;scope" entries, here a single one such as
            // "101;10". checkParams only tests whether it exists; checkUnEffectOrg parses it.
            getPageCache().put("myorgCache", myorg.getString("id") + ";" + "10");
            this.getModel().setValue("myorg", myorgName);
            // Process "ARPT" is the value that enables difference processing and check-and-adjust
            // in itemClick.
            this.getModel().setValue("process", "ARPT");

            // Catalog combo items and then the permitted templates are rebuilt before a specific
            // template is looked up below.
            setOffsetType();
            changeCheckTmpByOffsetType();
            // Looks up the template by number within the passed model and scenario. If it is
            // found, its catalog and id replace the defaults chosen by changeCheckTmpByOffsetType;
            // otherwise those defaults stay.
            QFilter qf = new QFilter("model", "=", LongUtil.toLong(customParams.get("modelId")));
            qf.and("scenario", "=", LongUtil.toLong(customParams.get("scenarioId")));
            qf.and("number", "=", customParams.get("checkImpdNumber"));
            DynamicObject checkImp = QueryServiceHelper
                    .queryOne("bcm_checktmpl", "id,templatecatalog.number", new QFilter[]{qf});
            if (checkImp != null) {
                this.getModel().setValue("offsettype", checkImp.get("templatecatalog.number"));
                this.getModel().setValue("checktmp", checkImp.get("id"));
            }
            // refreshData(true) shows a tip for the first missing required field instead of
            // silently showing an empty list.
            refreshData(true);
        } else {

            // Saved-selection path. Without a known model the list is refreshed with an
            // always-false filter, because checkParams fails, and the method stops before caching
            // the precision.
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
            if (modelId == null) {
                refreshBillList(false);
                return;
            }
            this.getModel().setValue("model", modelId);
            initCheckTmplPerm();
            cacheOrgPerms();
            setUserSelectF7Value(modelId);
            setOffsetType();
            // Catalog "all" means no catalog restriction, both in setOffsetAndTmpl and in
            // changeCheckTmpByOffsetType.
            this.getModel().setValue("offsettype", "all");
            changeCheckTmpByOffsetType();
            // refreshBillList(false) hides the messages about missing fields that a fresh page
            // would otherwise raise.
            refreshBillList(false);
        }
        // 用户自定义精度
        this.getPageCache().put("checkScale", ConfigServiceHelper
                .getStringParam(getModelId(), "checkScale"));
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        // Handles list hyperlinks. The focused record is queried again by id so that a record
        // deleted since the list was loaded gives a "refresh" error instead of opening an empty
        // page.
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        DynamicObject checkRecord = QueryServiceHelper.
                queryOne("bcm_checkrecord", "id,number,adjustnumber"
                        , new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pkId))});
        if (checkRecord == null) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        String opDesc = ResManager.loadKDString("查看明细报告成功", "CheckMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]);
        // The adjustnumber column opens the related adjustment entry after a permission check on
        // the adjustment list. Any other hyperlink column opens the detail report for this single
        // record.
        switch (fieldName) {
            case "adjustnumber":
                // Checks the current user's permission on bcm_rptadjust_list for this model and
                // the "cm" app before anything is opened.
                super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(), getBizAppId());
                openAdjustPage(checkRecord.getString("adjustnumber"));
                opDesc = ResManager.loadKDString("查看对账分录成功", "CheckMainPagePlugin_87", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                openCheckDetailPage(Lists.newArrayList(LongUtil.toLong(pkId)));
                break;
        }
        // The log is written only when the page opened without an exception. opDesc distinguishes
        // viewing an adjustment entry from viewing the detail report.
        writeSuccessLog(ResManager.loadKDString("查看", "CheckMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]),
                opDesc);

    }

    /**
     * 跳转内部分录抵销界面，用于查看
     *
     * @param adjustNumber
     */
    private void openAdjustPage(String adjustNumber) {
        // Finds the adjustment by its number within the current model, scenario, year and period,
        // so the three dimension fields must be filled. A missing entry raises the same "deleted,
        // please refresh" error as a missing record.
        DynamicObject object = QueryServiceHelper
                .queryOne("bcm_rptadjust", "id", new QFilter[]{
                        new QFilter("model", "=", getModelId()),
                        new QFilter("scenario", "=", (Long) getModel().getValue("scenario_id")),
                        new QFilter("year", "=", (Long) getModel().getValue("year_id")),
                        new QFilter("period", "=", (Long) getModel().getValue("period_id")),
                        new QFilter("number", "=", adjustNumber)
                });
        if(object == null){
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        // The adjustment page itself is opened by CheckHelper with the found id and this plugin as
        // the caller.
        CheckHelper.openAdjustPage(getModelId(), (Long) object.getLong("id"), this);
    }

    /**
     * 对账报告 尤其是不平衡的 金额列的格式 精度取系统参数
     *
     * @param e
     */
    private void packData(PackageDataEvent e) {
        // Formats each list cell according to the display style and the user precision. Only
        // sources that are column descriptors are handled; other package events pass through
        // unchanged.
        String showStyle = getPageCache().get(SHOW_STYLE);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("myentity.name".equals(key) || "oppositeentity.name".equals(key) || "entity.name".equals(key) || "checktmpl.name".equals(key)) {
                // The prefix picks the related entity fields. For key "myentity.name" and style
                // "numbername", a row with number C01 and name Alpha shows "C01|Alpha". An unknown
                // style leaves the default value.
                String preffix = key.split("\\.")[0];
                if ("number".equals(showStyle)) {
                    e.setFormatValue(
                            e.getRowData().getString(preffix + ".number"));
                } else if ("name".equals(showStyle)) {
                    e.setFormatValue(
                            e.getRowData().getString(preffix + ".name"));
                } else if ("numbername".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number")
                            + "|" + e.getRowData().getString(preffix + ".name"));
                }
            } else if ("cvtdifmoney".equals(key) || "opcvtmoney".equals(key) || "opecmoney".equals(key) || "mycvtmoney".equals(key) || "myecmoney".equals(key)) {
                BigDecimal money = e.getRowData().getBigDecimal(key);
                Integer scale = getUserDefineScale();

                DecimalFormat decimalFormat = null;
                // With scale 2, HALF_UP rounding turns 1234.567 into 1234.57, with grouping taken
                // from the default locale pattern.
                if (scale != null) {
                    decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(scale);
                    decimalFormat.setMaximumFractionDigits(scale);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                } else {
                    // Without a user scale, up to 15 decimals are kept and trailing zeros dropped,
                    // so 1234.5 shows as "1,234.5".
                    decimalFormat = new DecimalFormat("#,###.###############");
                }
                e.setFormatValue(decimalFormat.format(money));
            }
        }
    }

    /**
     * 获取用户自定义的精度
     *
     * @return
     */
    private Integer getUserDefineScale() {
        // Parses the "checkScale" model parameter cached by afterCreateNewData, refreshData and
        // the model change. Example: " 4 " gives 4; "12" gives null because only 0 to 10 is
        // accepted; "x" is logged and gives null. Callers treat null as their own default: two
        // decimals in totals and in the matrix, free decimals in list cells.
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isBlank(scaleStr)) {
            return null;
        }
        try {
            Integer scale = Integer.valueOf(StringUtils.trim(scaleStr));
            if (scale >= 0 & scale <= 10) {
                return scale;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("获取用户自定义的精度出现异常。", e);
            return null;
        }
    }

    /**
     * Opens the detail report for the given record ids. All ids must still exist, otherwise it
     * throws before opening anything. Context goes to the child page as custom params: model,
     * create type, permission caches, scheme, dimension ids, a serialized CheckParam and the
     * display style.
     */
    private void openCheckDetailPage(List<Long> ids) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.
                query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[]{new QFilter("id", "in", ids)});
        if (dynamicObjects.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
        // Ids are joined with "_" (for example [5, 7] gives "5_7"), and the hash of that string
        // goes into the page id.
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id is built from this page, the app, the user and the selection. Reopening the
        // same selection activates the existing tab instead of adding a new one.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        // An existing tab is reused only when both a main view and a parent view are available and
        // the main view already holds that page id.
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            // Without a main view, this view stands in for it, so the later sendFormAction still
            // has a target.
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 主页面标识
            param.setCustomParam("id", ids);
            // The fixed page id combines with the target key "_submaintab_" to put the report in
            // the sub main tab area.
            param.setPageId(pageId);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", getPageCache().get("isroot"));
            param.setCustomParam("KEY_PERMCLASSORG", getPageCache().get("permclassorg"));
            param.setCustomParam("KEY_PERMMAP", getPageCache().get("permMap"));
            // A missing scheme is passed as null rather than failing.
            Long cslschemeId = this.getModel().getValue("cslscheme") == null ? null : ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
            param.setCustomParam("cslschemeId", cslschemeId);
            param.setCustomParam("KEY_MODEL_ID", this.getModelId());
            // Scenario, year and period ids are read from the form fields and assume all three are
            // filled.
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) this.getModel().getValue(dimKeys.get(0))).getString("id"));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(1))).getString("id"));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(2))).getString("id"));

            // The CheckParam's organization is the merge entity of the first returned record only,
            // even when several records are selected.
            Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
            // 如果存在对方组织，则取用户选择的对方组织
            CheckParam checkParam = getCheckParam(org, true);
            // The CheckParam travels as a byte-serialized object, so the receiving page must
            // deserialize it the same way.
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam(SHOW_STYLE, getPageCache().get(SHOW_STYLE));

            // The close callback id "openPage" reaches closedCallBack, where it goes through the
            // generic organization-picker branch.
            param.setCloseCallBack(new CloseCallBack(this, "openPage"));
            // With no parent view the form is shown from this view and pushed to the main view;
            // otherwise the parent view shows it.
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
        // 明细写日志口径：总记录条数+条日志，查看+"成功"
        if (ids != null && ids.size() > 0) {
            // The log text is the number of records followed by the lookup and success labels, for
            // example "3" + NUMOFLOG + LOOKUP + SUCCESS.
            writeLog(OpItemEnum.DETIALREPORT.getName(),
                    ids.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName()
                            + ResultStatusEnum.SUCCESS.getName());
        }


    }

    /**
     * 重构该方法。去掉默认的refershData
     *
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * 工具栏的点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Routes toolbar items. The process value is read once before the switch because
        // difference processing and check-and-adjust both require "ARPT".
        super.itemClick(evt);
        String key = evt.getItemKey();
        String process = (String) this.getModel().getValue("process");
        switch (key) {
            case "btn_unaudit":
                actionUnAudit();
                break;
            case "btn_diffprocess":
                // Difference processing needs process ARPT. Otherwise only a tip is shown and no
                // record is touched.
                if ("ARPT".equals(process)) {
                    actionDiffProcess(getSelectEntry());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销", "CheckMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_check":
                actionCheck(false);
                break;
            // For check-and-adjust with any other process, the process is switched to ARPT and the
            // user has to click again. No reconciliation runs on this click.
            case "btn_checkandadjust":
                if ("ARPT".equals(process)) {
                    actionCheck(true);
                } else {
                    this.getModel().setValue("process", ScenarioMemberEnum.ARPT);
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。", "CheckMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_hidenodata":
                hideNoDataCell();
                break;
            // Refresh and the "rev" button both reload with messages enabled, so missing required
            // fields are reported.
            case "btn_refresh":
                this.refreshData(true);
                break;
            case "btn_rev":
                refreshData(true);
                break;
            case "detail_report":
                // A null result means nothing was selected and a tip was already shown.
                List<Long> ids = getSelectRowIds();
                if (ids == null) {
                    return;
                }
                openCheckDetailPage(ids);
                break;
            case "sum_report":
                openCheckSumPage();
                break;
            case "btn_export":
                actionExport();
                break;
            case "btn_oldcheck":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checkrecordlist");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            // Each show-style button stores the new style and reloads, so packData and the matrix
            // headers pick it up.
            case "btn_shownumber":
                getPageCache().put(SHOW_STYLE, "number");
                refreshData(true);
                break;
            case "btn_showname":
                getPageCache().put(SHOW_STYLE, "name");
                refreshData(true);
                break;
            case "btn_shownumbername":
                getPageCache().put(SHOW_STYLE, "numbername");
                refreshData(true);
                break;
            // Each batch button passes one DiffModeEnum value to actionBatchDiffProcess, which
            // hands it to CheckServiceHelper.check.
            case "btn_batchfetchbig":
                actionBatchDiffProcess(DiffModeEnum.BIG);
                break;
            case "btn_batchfetchsmall":
                actionBatchDiffProcess(DiffModeEnum.SMALL);
                break;
            case "btn_batchfetchabsbig":
                actionBatchDiffProcess(DiffModeEnum.ABSBIG);
                break;
            case "btn_batchfetchsabsmall":
                actionBatchDiffProcess(DiffModeEnum.ABSSMALL);
                break;
            case "btn_batchfetchzero":
                actionBatchDiffProcess(DiffModeEnum.ZERO);
                break;
            case "btn_batchfetchdebit":
                actionBatchDiffProcess(DiffModeEnum.DEBIT);
                break;
            case "btn_batchfetchcredit":
                actionBatchDiffProcess(DiffModeEnum.CREDIT);
                break;
            case "btn_batchdirect":
                actionBatchDiffProcess(DiffModeEnum.DIRECT);
                break;
            case "btn_exportdetail":
                exportDetail();
                break;
            // 对账报告明细导出
            case "btn_exportdetailUnitTest":
                // Runs the same detail export as exportDetail, but synchronously in this request
                // instead of as a background job.
                exportDetailUnitTest();
                break;
            case "btn_smartnotice":
                CheckHelper.openCheckSmartNoticePage(getModelId(), getSelectRowIds(), getView(), this);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the summary report for all permitted own organizations. Unlike the detail report, the
     * page id comes from the report context (templates, model, scheme, dimensions and organization
     * ids), not from selected records. The CheckParam is built for the first organization and then
     * carries every merge entity id and the scheme id.
     */
    private void openCheckSumPage() {
        if (!checkParams(true)) {
            return;
        }
        // Read-only organizations are kept (isRemoveReadOnly false). The permission note is shown
        // as a tip, but the report still opens for the remaining organizations.
        Pair<List<Pair<Long, String>>, StringBuilder> mergeEntityPair = filterCompanyByPerm(false, "myorg");
        if (mergeEntityPair.p2 != null && mergeEntityPair.p2.length() > 0) {
            this.getView().showTipNotification(mergeEntityPair.p2.toString());
        }
        // Stops with an error when no own organization survives the permission and version
        // filters.
        if (CollectionUtils.isEmpty(mergeEntityPair.p1)) {
            this.getView().showErrorNotification(ResManager.loadKDString("本方单位请选择有效的合并节点。", "CheckMainPagePlugin_93", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Pair<Long, String> orgPair = mergeEntityPair.p1.get(0);
        CheckParam checkParam = getCheckParam(orgPair, true);
        Long cslschemeId = this.getModel().getValue("cslscheme") == null ? null : ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // Example key: templates [11, 12], model 1, no scheme, scenario 2, year 3, period 4 give
        // "11_12_1_2_3_4". The null scheme is dropped by the nonNull filter. The organization ids
        // are then appended before hashing.
        List<Long> keys = new ArrayList<>(Arrays.asList(checkParam.getCheckTmpl().p1));
        keys.add(checkParam.getModel().p1);
        keys.add(cslschemeId);
        keys.add(checkParam.getScene().p1);
        keys.add(checkParam.getYear().p1);
        keys.add(checkParam.getPeriod().p1);
        String keyStr = keys.stream().filter(Objects::nonNull).map(Object::toString)
                .collect(Collectors.joining("_"));
        String obId = mergeEntityPair.p1.stream().map(e -> e.p1.toString()).collect(Collectors.joining("_"));

        // The same page id is reused on later clicks with an identical context, which reactivates
        // the existing summary tab.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + (keyStr + obId).hashCode();
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checksumreport");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPageId(pageId);
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", getPageCache().get("isroot"));
            param.setCustomParam("KEY_PERMCLASSORG", getPageCache().get("permclassorg"));
            param.setCustomParam("KEY_PERMMAP", getPageCache().get("permMap"));
            param.setCustomParam("cslschemeId", cslschemeId);
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) this.getModel().getValue(dimKeys.get(0))).getString("id"));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(1))).getString("id"));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(2))).getString("id"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam(SHOW_STYLE, getPageCache().get(SHOW_STYLE));
            // All organization ids and the scheme go into the CheckParam only when a new page is
            // opened; a reused tab keeps its previous parameters.
            checkParam.setMergeEntityIds(mergeEntityPair.p1.stream().map(e -> e.p1).collect(Collectors.toList()));
            checkParam.setCslschemeId(cslschemeId);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }

        }
        // 明细写日志口径：总记录条数+条日志，查看+"成功"
        if (mergeEntityPair.p1 != null && mergeEntityPair.p1.size() > 0) {
            // The log counts organizations, not records.
            writeLog(OpItemEnum.DETIALREPORT.getName(),
                    mergeEntityPair.p1.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName()
                            + ResultStatusEnum.SUCCESS.getName());
        }


    }

    /**
     * 获取选中行的id
     *
     * @return
     */
    private List<Long> getSelectRowIds() {
        // Returns the selected record ids in on-screen order after confirming that each one still
        // exists. Returns null (with a tip) when nothing is selected; throws when any id has been
        // deleted.
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection idList = billlistap.getSelectedRows();
        if (null == idList || idList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        // Sorting by row key puts the ids in list order, whatever order the rows were clicked in.
        idList.sort(Comparator.comparingInt(ListSelectedRow::getRowKey));
        Object[] id = idList.getPrimaryKeyValues();
        DynamicObjectCollection allRecords = new DynamicObjectCollection();
        // Ids are checked in batches of 10000 to keep each IN list bounded. The count of found
        // records must equal the count selected.
        BatchProcessHelper.batchConsume(Arrays.asList(id), 10000, t -> {
            allRecords.addAll(QueryServiceHelper
                    .query("bcm_checkrecord", "id", new QFilter[]{new QFilter("id", "in", t)}));
        });
        if (allRecords.size() != id.length) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        return Arrays.stream(id).map(e -> LongUtil.toLong(e)).collect(Collectors.toList());
    }

    private void exportDetailUnitTest() {
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        // CheckDetailExport receives the same inputs that exportDetail sends to the background
        // task.
        CheckDetailExport export = new CheckDetailExport(getModelId(), ids, getModel().getValue("createtype").toString(), getPageCache().get(SHOW_STYLE), getUserDefineScale(), null);
        export.initService();
        export.exportDetail();
    }

    /**
     * 联查明细报告界面-明细报告导出
     */
    private void exportDetail() {
        // Starts the detail export as a background job. Its result comes back in closedCallBack
        // under "checkdetailexporttaskclose", which starts the file download or shows the task's
        // error message.
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The keys here must match what CheckDetailExportTask reads from the job parameters.
        Map<String, Object> params = new HashMap<>(5);
        params.put("modelId", getModelId());
        params.put("ids", ids);
        params.put("createType", getModel().getValue("createtype").toString());
        params.put("showStyle", getPageCache().get(SHOW_STYLE));
        params.put("userScale", getUserDefineScale());
        createTask(params, ResManager.loadKDString("导出明细对账报告","CheckMainPagePlugin_84", "fi-bcm-formplugin", new Object[0]), "kd.fi.bcm.formplugin.check.CheckDetailExportTask", "checkdetailexporttaskclose");
    }

    /**
     * Builds a realtime JobInfo that runs the given task class with the params as the current user
     * and in the current language. A random UUID serves as the job id. The close callback id tells
     * closedCallBack which branch handles the finished task.
     */
    private void createTask(Map<String, Object> params, String JobInfoName, String taskClassName, String closeCallBackId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(JobInfoName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
        dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Shows the job progress form for the task with the given close callback. Background running
     * is allowed, the timeout value is 3600, and clicks on the job form are handled by
     * CheckTaskClickPlugin. The parent page id ties the job form to this page.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.check.CheckTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Success logs are written through writeLog with the operation name and the description text.
     */
    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * Returns the id of the "cm" app from the metadata cache, or an empty string when that app is
     * not registered. The id is used in child page ids and in the permission check in
     * hyperLinkClick.
     */
    @Override
    public String getBizAppId() {
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    /**
     * 关闭界面时记住列表的分页大小
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Saves the list's current page size per bill form id, so loadPageRowFromDB can restore it
        // next time the page opens. Then the page-row cache of this page id is cleared.
        super.beforeClosed(e);
        // 缓存billList每页列表
        BillList billList = this.getView().getControl(CheckMainPagePlugin.ctl_billlistap);
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

    /**
     * F7自定义过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Currency and scheme pickers are cancelled with an error while no model is chosen. With a
        // model, the list-style currency picker is limited to leaf members of that model and
        // excludes the preset numbers EC, PC, Currency, DC and OC.
        super.beforeF7Select(beforeF7SelectEvent);

        String conKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Object model = this.getModel().getValue(getModelSign());
        if (("currency".equals(conKey) || "cslscheme".equals(conKey)) && model == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "CheckMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else if ("currency".equals(conKey) && beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
            // 不取自定义币种
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Starts from the filters already on the model control, or from a new list when it has
            // none, and adds three conditions to them.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }

            qFilterList.add(new QFilter(NUMBER, "not in", new Object[]{"EC", "PC", "Currency", "DC", "OC"}));
            qFilterList.add(new QFilter("isleaf", "=", Boolean.TRUE));
            qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get(ID)));
            // The combined filters replace the picker's list filter, with no order-by string.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String) null));
        }
    }

    /**
     * 先初始化再设置过滤参数
     */
    @Override
    public void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Only the single-member currency F7 gets a custom filter: it hides the member numbered
        // "EC". Other single-member F7 fields keep their defaults.
        if ("currency".equals(f7Key)) {
            f7.setCustomFilter(new QFilter(NUMBER, "!=", "EC"));
        }

    }

    /**
     * 隐藏无数据的行列
     */
    private void hideNoDataCell() {
        // Works only in matrix mode (reporttype "2"). Empty rows are removed first, then empty
        // columns, and the spread model is cached so the trimmed sheet survives later requests.
        Sheet sheet = this.getEffectiveSheet();
        String selectValue = (String) this.getModel().getValue("reporttype");

        if ("2".equalsIgnoreCase(selectValue)) {
            deleteNoDataRow(sheet);
            deleteNoDataCol(sheet);
            cacheSpreadModel();
        }
    }

    /**
     * 矩阵视图删除无数据的行，金额列都是“-”的是无数据的行
     *
     * @param sheet
     */
    private void deleteNoDataRow(Sheet sheet) {
        // Rows 0 and 1 hold headers, so the scan starts at row 2 and column 1. A row counts as
        // empty only when each of its cells is "-". A zero amount counts as data, because only
        // missing pairs get "-" in buildMatrixSpreadData.
        List<Integer> noDataRow = new ArrayList<>(sheet.getMaxRowCount());
        // 从第三行开始循环
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            boolean haveData = false;
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataRow.add(rowNum);
            }
        }

        // Deleting from the highest index down keeps the indexes still waiting in the list
        // correct.
        for (int i = noDataRow.size() - 1; i >= 0; i--) {
            sheet.delRow(noDataRow.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
        map.put("status", true);
        map.put("data", noDataRow);
        // The client gets the original row indexes so it can delete the same rows in its own
        // sheet.
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 矩阵视图删除无数据的列 金额列都是“-”的是无数据的列
     *
     * @param sheet
     */
    private void deleteNoDataCol(Sheet sheet) {
        // Mirror of deleteNoDataRow for columns: a column is empty when every data cell from row 2
        // down is "-". Column 0 holds counterpart names and is never a candidate.
        List<Integer> noDataCol = new ArrayList<>(sheet.getMaxRowCount());
        // 从第二列开始循环
        for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
            boolean haveData = false;
            // Runs after deleteNoDataRow, so it scans the already trimmed rows. Removing all-"-"
            // rows cannot turn a column with data into an empty one.
            for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataCol.add(colNum);
            }
        }
        // Deleting from the highest column down keeps the remaining indexes valid, and the client
        // receives them in ascending order.
        for (int i = noDataCol.size() - 1; i >= 0; i--) {
            sheet.delColumn(noDataCol.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
        map.put("status", true);
        map.put("data", noDataCol);
        SpreadClientInvoker.invokeDelCol(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 设置页面select控件的默认值
     */
    private void setUserSelectF7Value(String modelId) {
        // Restores the user's last selection for this model and application. Scenario, year and
        // period ids are taken from the saved record; scheme, own organizations and create type
        // from its JSON config. The scheme is set before the organizations, so a stored
        // organization list is checked under the restored scheme.
        List<String> dimensions = new ArrayList<>(10);
        // For each dimension the saved dimension field, its membermodel and its isleaf flag are
        // selected, together with the config column.
        for (String key : dimKeys) {
            dimensions.add(UserSelectUtil.getDimensionByKey(key));
            dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
            dimensions.add(key + ".isleaf");
        }
        String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions) + ",config";
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, selectFileds, application);
        if (userSelect == null) {
            return;
        }
        String configJsonStr = userSelect.getString("config");
        JSONObject jsonObject = null;
        // A blank config means no saved scheme, so the model's default scheme is applied instead.
        if (StringUtils.isNotBlank(configJsonStr)) {
            jsonObject = JSONObject.parseObject(configJsonStr);
            initCslScheme(jsonObject.getLong(CHECK_CSLSCHEME));
        } else {
            initCslScheme(null);
        }
        for (String key : dimKeys) {
            Long dimensionId = userSelect.getLong(key);
            // A stored id of 0 means nothing was saved for that dimension, and the field keeps its
            // value.
            if (dimensionId != 0) {
                this.getModel().setValue(key, dimensionId);
            }
        }
        if (jsonObject != null) {
            initMyorgSelect(jsonObject.getJSONArray(MY_ORG_LIST_KEY));
        }
        if (jsonObject != null) {
            // A missing create type defaults to CHECKADJUST_CREATE. changeCreateType then applies
            // that type's rules, which may clear own organizations that contain leaf members.
            this.getModel().setValue("createtype", jsonObject.getString(CREATE_TYPE_KEY) == null ? CheckCreateTypeEnum.CHECKADJUST_CREATE.value : jsonObject.getString(CREATE_TYPE_KEY));
            // 查询逻辑不能这么来了
            changeCreateType();
        }
    }

    /**
     * A stored scheme id wins. Otherwise CslSchemeUtils sets the model's default scheme, which
     * requires the model field to be filled. The field is redrawn in both cases.
     */
    private void initCslScheme(Long cslschemeId) {
        if (cslschemeId != null) {
            this.getModel().setValue("cslscheme", cslschemeId);
        } else {
            // 获取默认的多体系
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            CslSchemeUtils.setDefaultCslSchemeValue(model.getString("id"), false, this.getView());
        }
        getView().updateView("cslscheme");
    }

    /**
     * 我的组织设置值和排序，如之前选择id顺序是：5,9,8，返回后可能就变成8,9,5，不能采取这种方式。 或者：数据库中查询的时候，按where in进行排序。
     *
     * @param myOrgList
     */
    private void initMyorgSelect(JSONArray myOrgList) {
        // Restores the saved own-organization picks in their saved order. One query fetches all
        // ids, the results are indexed by id, and the saved JSON list is walked, so the query's
        // order does not matter. Ids the query does not return are dropped. checkUnEffectOrg then
        // validates the remaining picks for the current period and version.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(myOrgList)) {
            int myOrgListSize = myOrgList.size();
            List<Long> idList = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                idList.add(myOrgList.getJSONObject(i).getLong(ID));
            }
            // Requires the model to be set, since getModelId() scopes the query.
            DynamicObjectCollection orgs = OrgServiceHelper.getOrgList(getModelId(), idList);
            Map<String, DynamicObject> orgMap = new HashMap<>(orgs.size());
            for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                DynamicObject orgObj = (DynamicObject) iterator.next();
                orgMap.put(orgObj.getString(ID), orgObj);
            }
            JSONArray myorgListJson = new JSONArray();
            List<String> myorgCache = new ArrayList<>(myOrgListSize);
            List<String> myorg = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                JSONObject item = new JSONObject();
                JSONObject temp = myOrgList.getJSONObject(i);
                String id = temp.getString(ID);
                DynamicObject orgObj = orgMap.get(id);
                if (orgObj != null) {
                    String scope = temp.getString("scope");
                    item.put(ID, id);
                    item.put("pid", temp.getString("pid"));
                    item.put(NUMBER, orgObj.getString(NUMBER));
                    item.put("scope", scope);
                    // The stored name is a LocaleString, and its toString gives the text for the
                    // current language.
                    String orgName = new LocaleString(orgObj.getString(NAME)).toString();
                    item.put(NAME, orgName);
                    myorgListJson.add(item);
                    // Builds the same "id;scope" format that closedCallBack writes and
                    // checkUnEffectOrg parses.
                    myorgCache.add(id + ";" + temp.getString("scope"));
                    // Scope VALUE_10 shows the bare name. Any other scope shows "name的range", for
                    // example "Alpha" plus the range enum's name.
                    if (RangeEnum.VALUE_10.getValue() == Integer.parseInt(scope)) {
                        myorg.add(orgName);
                    } else {
                        myorg.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]),
                                orgName, RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()));
                    }
                }
            }
            getPageCache().put("myorg", myorgListJson.toJSONString());
            getPageCache().put("myorgCache", StringUtils.join(myorgCache, ","));
            this.getModel().setValue("myorg", StringUtils.join(myorg, ","));
            // Re-validates the restored picks; this may clear the field when organizations are no
            // longer effective.
            checkUnEffectOrg();
        }
    }

    /**
     * 点击事件响应，目前只对本方单位和对方单位进行了。
     */
    @Override
    public void click(EventObject evt) {
        // Only the own and counterpart organization fields react. Year, period and scenario must
        // all be chosen first, because the picker shows members valid for that context.
        String key = ((Control) evt.getSource()).getKey();
        if ("myorg".equals(key) || "opporg".equals(key)) {
        	// 用于传递体系，组织字段查询组织时不显示非当前体系组织，与MultiMemberF7相似
        	if(getPairByCtl(dimKeys.get(1)) ==null || getPairByCtl(dimKeys.get(2))==null|| getPairByCtl(dimKeys.get(0))==null) {
                this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
        	}
            FormShowParameter para = new FormShowParameter();
            Map<String, Object> params = new HashMap<String, Object>(16);
			params.put("lockcslscheme", true);
            para.setCustomParams(params);
            // The picker is opened on the "Entity" dimension with the clicked field's key.
            showMulTiF7(key, "Entity");
        }
    }

    /**
     * 调起多成员F7
     *
     * @param key
     * @param number
     */
    private void showMulTiF7(String key, String number) {
        // Opens the multi-member picker as a modal form for the dimension with the given number,
        // matched ignoring case. When that dimension does not exist nothing opens. The allowed
        // scopes depend on the field and on the create type.
        long modelId = getModelId();
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId, number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // Caches the model id under KEY_MODEL_ID for later reads during the picker round trip.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Map<String, Object> params = new HashMap<>(16);
		params.put("lockcslscheme", true);
        params.put("dimension", (dim.getInt("dseq") + ""));
        params.put("sign", key);
        // For own organizations, CHECKADJUST_CREATE allows scopes 10 and 110 and only non-leaf
        // members, because that report type needs merge nodes. Other create types allow 10, 90 and
        // 110. Counterpart picks allow 10 and 90.
        if ("myorg".equals(key)) {
            // 本方单位
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, this.getModel().getValue("createtype"))) {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 110}));
                params.put("customFilter", new QFilter("isleaf", "=", Boolean.FALSE).toSerializedString());
            } else {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90, 110}));
            }
        } else {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
        }
        // 判断是否显示体系和是否锁定体系，增加cslscheme的过滤条件
        DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
        // When a scheme is chosen, its id is passed so the picker only offers that scheme's
        // members; the scheme is also locked.
        if (cslscheme != null) {
            params.put("cslscheme", cslscheme.getLong("id"));
        }
        para.setCustomParams(params);// 这个传值给F7比较QF

        // 显示维度值
        Pair<Long, String> year = getPairByCtl(dimKeys.get(1));
        Pair<Long, String> period = getPairByCtl(dimKeys.get(2));
        // Context data is passed only when year and period are both set; the scenario is added
        // when present.
        if (year != null && period != null) {
            Map<String, Object> customData = new HashMap<>();
            customData.put("yearNum", year.p2);
            customData.put("yearId", year.p1);
            customData.put("periodId", period.p1);
            Pair<Long, String> scene = getPairByCtl(dimKeys.get(0));
            if (scene != null) {
                customData.put("sceneId", scene.p1);
            }
            para.setCustomParam("customData", customData);// F7显示只能设置一次
        }
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "CheckMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]), dim.getString(NAME)));
        // The callback id is the field key, so closedCallBack stores the result under "myorg" or
        // "opporg".
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Handles three kinds of returns. A finished reconciliation task is reported and the page
     * refreshed. A finished detail export is downloaded or its error shown. Everything else is
     * treated as an organization picker return and written to the page cache and the field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);

        String key = cb.getActionId();
        if ("actionchecktaskclose".equals(key)) {
            // A return without "taskinfo" means nothing is known about the task, so nothing is
            // done.
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result == null || !result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr,
                        TaskInfo.class);
                // Only ended tasks are handled. If the form closes while the task still runs,
                // nothing is reported here.
                if (taskInfo.isTaskEnd()) {
                    CheckHelper.handleCheckResult(getView(), taskInfo);
                    // Refreshes quietly, because the check result was already shown by
                    // handleCheckResult.
                    refreshData(false);
                }
            }
            return;
        } else if ("checkdetailexporttaskclose".equals(key))  {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result == null || !result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr,
                        TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (StringUtils.isNotBlank(data)) {
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                        // The export task reports success, the file URL or an error message in its
                        // JSON data. Both outcomes are logged.
                        if (dataObj.getBoolean("success")) {
                            this.getClientViewProxy().addAction("download", dataObj.getString("fileUrl"));
                            writeLog(ResManager.loadKDString("导出","CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]), ResManager
                                    .loadKDString("导出明细对账报告成功。","CheckMainPagePlugin_85", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            this.getView().showErrorNotification(dataObj.getString("message"));
                            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]), ResManager
                                    .loadKDString("导出明细对账报告失败。","CheckMainPagePlugin_86", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
            }
            return;
        }

        // A null return means the picker was cancelled, and the current selection stays.
        if (cb.getReturnData() == null) {
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
        // An empty selection is accepted for the organization fields and clears them. For any
        // other key an empty return is ignored.
        if (doc.size() <= 0 && !"myorg".equals(key) && !"opporg".equals(key)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>(doc.size());
        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < doc.size(); i++) {
            Map<String, String> map = new HashMap<>(16);
            // Picker rows are read by column position: 2 number, 3 name, 4 id, 5 scope, 6 pid.
            map.put(ID, doc.get(i).get(4).toString());
            map.put("scope", doc.get(i).get(5).toString());
            map.put(NUMBER, doc.get(i).get(2).toString());
            map.put(NAME, doc.get(i).get(3).toString());
            map.put("pid", doc.get(i).get(6).toString());
            // A top-level pick (empty pid) the user has no permission on aborts the whole
            // selection. The cache and the field keep their previous values.
            if (StringUtils.isEmpty((String) map.get("pid")) && PermEnum.NOPERM.getValue() ==
                    getOrgMemberPerm(doc.get(i).get(4).toString())) {
                getView().showTipNotification(String.format(ResManager.loadKDString("当前用户对组织%1$s %2$s 无权，请选择其他组织。", "CheckMainPagePlugin_70", "fi-bcm-formplugin", new Object[0]),
                        doc.get(i).get(2).toString(), doc.get(i).get(3).toString()));
                return;
            }
            // Scope VALUE_10 shows the bare name. Other scopes append "的" and the range name,
            // matching the wording of initMyorgSelect.
            if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                sb.append(doc.get(i).get(3).toString()).append(',');
            } else {
                sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的", "CheckMainPagePlugin_7", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
            }
            list.add(map);
            // Builds "id;scope," entries. Picks 101 with scope 10 and 102 with scope 90 give
            // "101;10,102;90" once the trailing comma is cut below.
            idSb.append(doc.get(i).get(4).toString()).append(';')
                    .append(doc.get(i).getInt(5)).append(',');
        }
        getPageCache().put(key, SerializationUtils.toJsonString(list));
        // The trailing separator is removed only when something was appended.
        getPageCache().put(key + "Cache",
                idSb.substring(0, StringUtils.isEmpty(idSb) ? idSb.length() : idSb.length() - 1));
        // Setting the field text triggers propertyChanged, which saves the selection, rebuilds
        // templates and refreshes the data.
        getModel().setValue(key,
                sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));

    }

    /**
     * 刷新数据
     *
     * @param showMsg 是否需要显示各种错误信息，因为cslId等的加入，在情景，组织等变更的时候，均会自动触发刷新数据。所以提供单选的时候轮询使用
     */
    private void refreshData(boolean showMsg) {
        // Without a model a tip is shown even when showMsg is false. The precision parameter is
        // re-read on each refresh so a changed model parameter takes effect.
        if (getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 用户自定义精度
        this.getPageCache().put("checkScale", ConfigServiceHelper
                .getStringParam(getModelId(), "checkScale"));

        String selectValue = (String) this.getModel().getValue("reporttype");
        // List mode ("1") re-applies the create-type settings before reloading the list. Any other
        // value rebuilds the matrix.
        if ("1".equalsIgnoreCase(selectValue)) {
            changeCreateType();
            refreshBillList(showMsg);
        } else {
            refreshSpread(showMsg);
        }
    }

    /**
     * Reloads the list with the filter built from the form. When checkParams fails, the
     * always-false filter "1 = 0" shows no rows instead of all records.
     */
    private void refreshBillList(boolean showMsg) {
        BillList billList = (BillList) this.getView().getControl(CheckMainPagePlugin.ctl_billlistap);
        FilterParameter fp = new FilterParameter();
        if (checkParams(showMsg)) {
            fp.setFilter(setBillListFilter());
            // Same sort as the matrix query and the list export: template, merge entity long
            // number, own entity, counterpart entity.
            fp.setOrderBy("checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        } else {
            // 没有返回数据
            fp.setFilter(new QFilter("1", "=", 0));
        }
        billList.setFilterParameter(fp);
        billList.addPackageDataListener(e -> packData(e));
        addBillCreateListDataProviderListener(billList);
        billList.refresh();
        // Selection is cleared because previously selected rows may not be in the new result.
        billList.clearSelection();

    }

    /**
     * Builds the record filter from the form: model, counterpart and own organizations, scenario,
     * year, period, currency, process, create type, catalog, templates and the zero-difference
     * option. The model field must be set because its id is read directly.
     */
    private QFilter setBillListFilter() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        long modelId = model.getLong(ID);
        QFilter filter = new QFilter("model", "=", modelId);
        setOrgFilterForBillList(filter, modelId);
        setMyEntityFilter(filter);

        // The record field for the scenario is named "scene", while the form field is "scenario".
        setPageDimFilter(filter, "scene", "scenario");
        setPageDimFilter(filter, "year", "year");
        setPageDimFilter(filter, "period", "period");
        setPageDimFilter(filter, "currency", "currency");
        List<String> processNums = new ArrayList<>(16);
        // Process ARPT shows records of both ARPT and ADJ, limited to the current create type. Any
        // other process shows only "Rpt" records and puts no condition on the create type.
        if ("ARPT".equals(this.getModel().getValue("process").toString())) {
			processNums.add("ARPT");
			processNums.add("ADJ");
			if(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value,this.getModel().getValue("createtype"))){
				filter.and("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
			}else{
				filter.and("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
			}
        } else {
			processNums.add("Rpt");
        }
        filter.and("process.number", "in", processNums);

        // Catalog numbers are compared as strings; template ids are converted to long.
        setOffsetAndTmpl(filter, "checktmpl.templatecatalog.number", "offsettype", false);
        setOffsetAndTmpl(filter, "checktmpl", "checktmp", true);
        // Option "2" hides records whose converted difference is exactly zero.
        if ("2".equals(this.getModel().getValue("showzero"))) {
            filter.and("cvtdifmoney", "!=", BigDecimal.ZERO);
        }
        return filter;


    }

    /**
     * Reads a comma-separated multi-select value. "all" or "0" anywhere means no restriction at
     * all, and empty parts are skipped. Example: "11,12," gives in (11, 12); "all,11" adds
     * nothing. A null or empty value also adds nothing.
     */
    private void setOffsetAndTmpl(QFilter filter, String filterName, String selectNumName, boolean isConvertToLong) {
        String selectNum = "";
        if (this.getModel().getValue(selectNumName) != null) {
            selectNum = (String) this.getModel().getValue(selectNumName);
        }
        if (selectNum.length() > 0) {
            String[] split = selectNum.split(",");
            List<String> filterLst = new ArrayList<>(10);
            for (String spt : split) {
                if ("all".equals(spt)) {
                    return;
                }
                if ("0".equals(spt)) {
                    return;
                }
                if (!"".equals(spt)) {
                    filterLst.add(spt);
                }
            }
            if (isConvertToLong) {
                filter.and(filterName, "in", ConvertUtil.convertListToLong(filterLst));
            } else {
                filter.and(filterName, "in", filterLst);
            }
        }

    }

    /**
     * Adds an equality on the record field only when the form field has a value, so an empty
     * currency means any currency.
     */
    private void setPageDimFilter(QFilter filter, String filterName, String entity) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(entity);
        if (obj != null) {
            filter.and(filterName, "=", obj.getLong(ID));
        }
    }

    /**
     * Leaf own organizations match records where they appear as either own or counterpart entity.
     * Merge-node organizations match records whose merge entity is that node. Both groups are
     * combined with OR, and the scheme limits the merge entity. When no permitted and effective
     * organization remains, "entity.id = -1" returns no rows.
     */
    private void setMyEntityFilter(QFilter filter) {
        Pair<List<Pair<Long, String>>, StringBuilder> myEntityPairs = filterCompanyByPerm(false, "myorg");
        if (!CollectionUtils.isEmpty(myEntityPairs.p1)) {
            QFilter qf = null;
            Set<String> leafNums = new HashSet<>(16);
            Set<String> mergeNums = new HashSet<>(16);
            // Tree lookups go through the model number, so each organization id is resolved in
            // that model's entity tree.
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            for (Pair<Long, String> p : myEntityPairs.p1) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, p.p1);
                if (node.isLeaf()) {
                    leafNums.add(node.getNumber());
                } else {
                    mergeNums.add(node.getNumber());
                }
            }
            // 合并的不用管，因为是可以重复计算的，明细需要过滤，展示需要展示全
            if (!CollectionUtils.isEmpty(leafNums)) {
                // For leaf picks, records are matched by number on either side of the pair.
                // Example: leaf L1 matches both (L1 vs X) and (X vs L1).
                qf = new QFilter("myentity.number", "in", leafNums);
                qf.or("oppositeentity.number", "in", leafNums);
            }

            if (!CollectionUtils.isEmpty(mergeNums)) {
                if (qf == null) {
                    qf = new QFilter("entity.number", "in", mergeNums);
                } else {
                    qf.or("entity.number", "in", mergeNums);
                }
            }

            if (qf != null) {
                // The scheme condition is added only when a scheme is chosen.
                Long cslschemeid = this.getModel().getValue("cslscheme") == null ? null : ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
                if (cslschemeid != null) {
                    qf.and("entity.cslscheme", "=", cslschemeid);
                }
                filter.and(qf);
            }
        } else {
            filter.and(new QFilter("entity.id", "=", -1L));
        }
    }

    /**
     * Counterpart picks narrow the records to those where a picked leaf appears on either side. If
     * counterparts were picked but none is a permitted leaf, getInnerComps returns null and
     * "oppositeentity.id = -1" gives an empty list. With no counterpart picked, nothing is added.
     */
    private void setOrgFilterForBillList(QFilter filter, long modelId) {
        String[] innerComps = getInnerComps();
        // 对方单位都是明细节点才对
        if (innerComps != null) {
            // 如果只有一个，也可以进行过滤的。
            QFilter qf = new QFilter("oppositeentity.number", "in", innerComps);
            qf.or("myentity.number", "in", innerComps);
            filter.and(qf);
        } else if (StringUtils.isNotEmpty(getPageCache().get("opporg"))) {
            // 如果对方单位还没数据，那么本方单元中间表的对方单位为-1
            filter.and(new QFilter("oppositeentity.id", "=", -1L));
        }
    }

    /**
     * Style with a 30px left margin and zero margin on the other sides.
     */
    public static Style getStyleForData() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("30px");
        sl.setMargin(mg);
        return sl;

    }

    /**
     * Starts reconciliation, or reconciliation with elimination when isAdjust is set, as a
     * background task for the permitted own organizations whose data period is open. The task
     * result is handled in closedCallBack under "actionchecktaskclose". Elimination requires model
     * parameter CM022 to be true.
     */
    private void actionCheck(boolean isAdjust) {
        if (!checkParams(true)) {
            return;
        }

        if (isAdjust && !ConfigServiceHelper.getBoolParam(getModelId(), "CM022")) {
            this.getView().showTipNotification(ResManager.loadKDString("参数CM022设置为否，无法生成抵销数据。", "CheckMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMC = getPageCache().get("myorgCache");
        // Check-and-adjust clears the counterpart selection, both cache and field, before the
        // CheckParam is built, so no counterpart restriction is passed to the task.
        if (isAdjust) {
			//清除之前选择的对方缓存
			getPageCache().remove("opporgCache");
			getPageCache().remove("opporg");
			this.getModel().setValue("opporg",null);
        }

        if (selectMC != null) {
            // Elimination also drops read-only organizations; a plain check keeps them.
            Pair<List<Pair<Long, String>>, StringBuilder> orgIdPair = filterCompanyByPerm(isAdjust, "myorg");
            List<Long> orgIds = orgIdPair.p1.stream().map(e -> e.p1).collect(Collectors.toList());
            // 本方单位
            DynamicObjectCollection entityCollection = OrgServiceHelper.getOrgList(getModelId(), orgIds);
            List<Tuple<Long, String, String>> entities = entityCollection.stream().map(dyna -> Tuple
                    .create(dyna.getLong("id"), dyna.getString("number"), dyna.getString("longnumber"))).collect(Collectors.toList());
            // Sorted by long number in descending string order, so "A!B!C" comes before "A!B". The
            // first entry, which seeds the CheckParam, is the greatest long number.
            entities.sort((t1, t2) -> (t2.p3).compareTo(t1.p3));
            // With period management on, organizations whose data period is not open are removed
            // from entities in place, and their numbers are returned.
            List<String> unOpenPeriodOrg = checkOrgPeriodStatus(entities);
            if (!entities.isEmpty()) {
                Map<String, Object> params = new HashMap<>(5);
                // 如果存在对方组织，则取用户选择的对方组织
                CheckParam checkParam = getCheckParam(Pair.onePair(entities.get(0).p1, entities.get(0).p2), isAdjust);
                // Counterparts were picked but none is a permitted leaf, so the task is not
                // started.
                if (StringUtils.isNotEmpty(getPageCache().get("opporg")) && checkParam.getIcNumbers() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("对方单位没有找到有效且有权的明细组织，操作失败。", "CheckMainPagePlugin_96", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                // 本方单位，已经排序过了
                params.put("entities", ObjectSerialUtil.toByteSerialized(entities));
                // Skipped organizations and the permission note go to the task, which can report
                // them with its result.
                params.put("unOpenPeriodOrg", ObjectSerialUtil.toByteSerialized(unOpenPeriodOrg));
                params.put("permInfo", orgIdPair.p2.toString());
                params.put("isAdjust",Boolean.toString(isAdjust));
                String jobName = isAdjust ? ResManager.loadKDString("对账并抵销", "CheckMainPagePlugin_88", "fi-bcm-formplugin", new Object[0]):
                        ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]);
                createTask(params, jobName, "kd.fi.bcm.business.check.task.ActionCheckTask", "actionchecktaskclose");
            } else {
                // When no organization remains, the permission note and up to five skipped
                // numbers, followed by "......", are shown in one message.
                StringBuilder sb = new StringBuilder(16);
                if (orgIdPair.p2 != null && orgIdPair.p2.length() > 0) {
                    sb.append(orgIdPair.p2).append("\n");
                }
                if (unOpenPeriodOrg.size() > 0) {
                    String notification = unOpenPeriodOrg.size() <= 5
                            ? Joiner.on(",").join(unOpenPeriodOrg)
                            : Joiner.on(",").join(unOpenPeriodOrg.subList(0, 5)) + "......";
                    sb.append(String.format(ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s","CheckMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
                }
                if (sb.length() > 0) {
                    this.getView().showMessage("", sb.toString(), MessageTypes.Default);
                }
            }
            // 对账日志
            writeLog(ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("对账确认成功", "CheckMainPagePlugin_14", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Checks the required fields in this fixed order: model, scheme, scenario, year, period, own
     * organizations, templates. The first missing one is reported when showMsg is true, and false
     * is returned. Own organizations are checked through their cache entry, not the field text.
     */
    private boolean checkParams(boolean showMsg) {
        Object model = this.getModel().getValue("model");
        Object scene = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object checkTmpl = this.getModel().getValue("checktmp");
        if (model == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (cslscheme == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“视图”。", "CheckMainPagePlugin_69", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (scene == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“情景”。", "CheckMainPagePlugin_16", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (year == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“财年”。", "CheckMainPagePlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (period == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“期间”。", "CheckMainPagePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (getPageCache().get("myorgCache") == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“本方单位”。", "CheckMainPagePlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (checkTmpl == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“对账模板”。", "CheckMainPagePlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;

    }

    /**
     * 获取检查的参数，体系、财年、情景、期间、本方单位、币种、是否包含调整过程、是否生成抵销分录、是否包含ElimType。
     *
     * @param entity
     * @param isGenerateElim 是否生成抵销分录。当用户点击检查报告按钮时，传入false
     * @return
     */
    private CheckParam getCheckParam(Pair<Long, String> entity, boolean isGenerateElim) {
        // Collects the shared CheckParam for one organization. Scenario, year, period and currency
        // may be null pairs, template ids are null when none are selected, and counterpart numbers
        // are null when no permitted leaf counterpart exists. The create type falls back to
        // CHECK_CREATE for any value other than CHECKADJUST_CREATE. Throws when no model is set.
        Pair<Long, String> model = getPairByCtl("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
        }

        Pair<Long, String> scene = getPairByCtl(dimKeys.get(0));
        Pair<Long, String> year = getPairByCtl(dimKeys.get(1));
        Pair<Long, String> period = getPairByCtl(dimKeys.get(2));
        Pair<Long, String> currency = getPairByCtl("currency");
        String elimType = (String) this.getModel().getValue("offsettype");
        Pair<Long[], String> checkTmpl = getPairByCtlTmpl();
        String[] icNumbers = getInnerComps();
        // Elimination is generated only when the caller asks for it and model parameter CM022 is
        // true.
        isGenerateElim = isGenerateElim && ConfigServiceHelper.getBoolParam(model.p1, "CM022");
        // Adjustment records are included only when the process is ARPT.
        boolean isIncludeAdj = "ARPT".equals(this.getModel().getValue("process"));
        CheckCreateTypeEnum createTypeEnum = Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, this.getModel().getValue("createtype")) ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE;
        return new CheckParam(model, scene, year, period, entity, currency, isIncludeAdj, isGenerateElim,
                icNumbers, elimType, checkTmpl, createTypeEnum);
    }

    /**
     * Returns the numbers of the permitted, effective counterpart organizations that are leaf
     * members. Merge nodes are dropped, and read-only ones kept. Returns null rather than an empty
     * array, so callers can tell "no restriction" apart.
     */
    private String[] getInnerComps() {
        Pair<List<Pair<Long, String>>, StringBuilder> opporgs = filterCompanyByPerm(false, "opporg");
        // 对方单位，前端service已经支持 合并节点，到这里只会包括合并节点和明细节点
        Set<String> result = new HashSet<>(16);
        opporgs.p1.forEach(p -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), p.p1);
            if (node.isLeaf()) {
                result.add(p.p2);
            }
        });
        if (result.isEmpty()) {
            return null;
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns (id, number) of a basedata field, or null when it is empty.
     */
    private Pair<Long, String> getPairByCtl(String ctl) {
        DynamicObject dynaObj = (DynamicObject) this.getModel().getValue(ctl);
        if (dynaObj != null) {
            return Pair.onePair(dynaObj.getLong(ID), dynaObj.getString(NUMBER));
        }
        return null;
    }

    /**
     * Saves the user selection, clears and rebuilds dependent fields, and then refreshes quietly
     * for every field except reporttype. Changes made here through setValue can trigger this
     * method again for the changed field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // For create type, scheme, own organizations and the three dimensions, the selection is
        // saved through savetUserSelectWhenOtherChange. Only the config keys relevant to the
        // changed field are filled.
        if ("createtype".equals(keyName) || "cslscheme".equals(keyName) || "myorg".equals(keyName) || dimKeys.contains(keyName)) {
            UserSelectModel usm = new UserSelectModel();
            Map<String, Object> configObj = new HashMap<>(16);
            if ("myorg".equals(keyName)) {
                Object myorgName = this.getModel().getValue("myorg");
                if (myorgName != null && StringUtils.isNotBlank(myorgName.toString())) {
                    String orgListStr = getPageCache().get("myorg");
                    if (StringUtils.isNotBlank(orgListStr)) {
                        JSONArray orgListTemp = JSONArray.parseArray(orgListStr);
                        JSONArray orgList = new JSONArray();
                        // At most the first ten own picks are saved, each with id, scope and pid
                        // only.
                        for (int i = 0; i < orgListTemp.size() && i < 10; i++) {
                            JSONObject item = new JSONObject();
                            JSONObject temp = orgListTemp.getJSONObject(i);
                            item.put(ID, temp.getLong(ID));
                            item.put("scope", temp.getLong("scope"));
                            item.put("pid", temp.getString("pid"));
                            orgList.add(item);
                        }
                        configObj.put(MY_ORG_LIST_KEY, orgList);
                    }
                }
            }
            if ("cslscheme".equals(keyName)) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                DynamicObject obj = (DynamicObject) newValue;
                if (obj != null && StringUtils.isNotBlank(obj.getString(ID))) {
                    configObj.put(CHECK_CSLSCHEME, obj.getLong(ID));
                    // A new scheme is saved with an empty organization list, matching the clearing
                    // of own organizations further down.
                    configObj.put(MY_ORG_LIST_KEY, new JSONArray());
                }
            }
            if ("createtype".equals(keyName)) {
                Object createtype = this.getModel().getValue("createtype");
                configObj.put(CREATE_TYPE_KEY, createtype);
            }
            usm.setConfig(configObj);
            savetUserSelectWhenOtherChange(keyName, usm);
        }

        switch (keyName) {
            // Switching report type shows one panel, hides the other and reloads only the visible
            // one. It also skips the generic refresh at the end.
            case "reporttype":
                String newValue = e.getChangeSet()[0].getNewValue().toString();
                if ("1".equalsIgnoreCase(newValue)) {
                    this.getView().setVisible(true, new String[]{"threelist"});
                    this.getView().setVisible(false, new String[]{"matrixshow"});
                    refreshBillList(false);
                } else {
                    this.getView().setVisible(false, new String[]{"threelist"});
                    this.getView().setVisible(true, new String[]{"matrixshow"});
                    refreshSpread(false);
                }
                break;
            // On a model change the order matters: page size, model id cache, cleared fields,
            // permission caches, template permissions, then the restored selection.
            // setUserSelectF7Value and the filters it triggers depend on the permission caches.
            case "model":
                // 体系发生变更，刷新币别
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null) {
                    long modelId = obj.getLong("id");
                    // 加载缓存
                    loadPageRowFromDB();
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
                    // 清空选择项
                    clearAllData();
                    cacheOrgPerms();
                    this.initCheckTmplPerm();
                    setUserSelectF7Value(String.valueOf(modelId));
                    refreshBillList(false);
                    //默认精度获取客户配置的参数值
                    this.getPageCache().put("checkScale", ConfigServiceHelper
                            .getStringParam(modelId, "checkScale"));
                }
                break;
            case "cslscheme":
                // Choosing a scheme clears both organization fields and all dimension, currency,
                // catalog and template fields. Clearing it to null changes nothing here.
                if (e.getChangeSet()[0].getNewValue() != null) {
                    // 设置了视图，体系、组织都要清空
                    getModel().setValue("myorg", null);
                    getModel().setValue("opporg", null);
                    clearAllData();
                }
                break;
            case "scenario":
                // 情景发生变更，清空财年、期间、对账模板、本方单位、对方单位单位
                setOffsetType();
                // A new scenario reloads the catalog list and clears year, period and own
                // organizations. The catalog resets to "all" before templates are rebuilt.
                this.getModel().setValue("year", null);
                this.getModel().setValue("period", null);
                getModel().setValue("myorg", null);
                this.getModel().setValue("offsettype", "all");
                changeCheckTmpByOffsetType();
                break;
            case "year":
                // Year and period changes re-check own organizations against the versioned
                // structure before templates are recomputed.
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case "period":
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case "myorg":
                // Clearing the own field also drops its cache entries, so checkParams then fails
                // and the list comes back empty.
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().length() == 0) {
                    getPageCache().remove("myorgCache");
                    getPageCache().remove("myorg");
                }
                changeCheckTmpByOffsetType();
                break;
            // Clearing the counterpart field drops its cache entries, so setOrgFilterForBillList
            // stops filtering by counterpart.
            case "opporg":
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().length() == 0) {
                    getPageCache().remove("opporgCache");
                    getPageCache().remove("opporg");
                }
                changeCheckTmpByOffsetType();
                break;
            case "process":
            case "offsettype":
                changeCheckTmpByOffsetType();
                break;
            case "createtype":
                changeCreateType();
                changeCheckTmpByOffsetType();
                break;
            default:
                break;
        }
        // pushCache runs before the quiet refresh for every field except reporttype.
        if (!"reporttype".equals(keyName)) {
            pushCache();
            refreshData(false);
        }
    }

    /**
     * 切换创建方式
     */
    private void changeCreateType() {
        // Applies the rules of the current create type to the form and the list.
        // CHECKADJUST_CREATE needs merge-node own organizations, clears and locks the counterpart,
        // forces process ARPT, and shows the elimination buttons and columns. CHECK_CREATE unlocks
        // counterpart and process and hides those buttons and columns. A null create type changes
        // nothing.
        BillList billList = (BillList) this.getView().getControl(CheckMainPagePlugin.ctl_billlistap);
        Object createtype = this.getModel().getValue("createtype");
        if (createtype != null) {
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, createtype)) {
                // Own picks are expanded through their ranges. If any expanded member is a leaf,
                // the whole own selection is cleared and the user is told to pick again.
                if (checkMyOrgContainsLeaf()) {
                    getPageCache().remove("myorgCache");
                    getPageCache().remove("myorg");
                    this.getModel().setValue("myorg", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btn_check"});
                    this.getView().showTipNotification(ResManager.loadKDString("报告类型为抵销对账报告时，本方单位不能存在明细组织成员，请重新选择。", "CheckMainPagePlugin_97", "fi-bcm-formplugin", new Object[0]));
                }
                getPageCache().remove("opporgCache");
                getPageCache().remove("opporg");
                this.getModel().setValue("opporg", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"opporg"});
                // Process is forced to ARPT and locked, since elimination works only on that
                // process.
                this.getModel().setValue("process", "ARPT");
                this.getView().setEnable(Boolean.FALSE, new String[]{"process"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_checkandadjust", "btn_diffprocess", "btn_unaudit", "sum_report"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_check"});
                // Column visibility is switched on the already built list; beforeCreateListColumns
                // applies the same rule when columns are first created.
                billList.getShowListColumns().forEach(e -> {
                    if (Arrays.asList("adjustnumber", "diffmode", "status", "isautoelim").contains(e.toString())) {
                        e.setVisible(1);
                    }
                });
            } else if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"opporg"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"process"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_checkandadjust", "btn_diffprocess", "btn_unaudit", "sum_report"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_check"});

                billList.getShowListColumns().forEach(e -> {
                    if (Arrays.asList("adjustnumber", "diffmode", "status", "isautoelim").contains(e.toString())) {
                        e.setVisible(0);
                    }
                });
            }
            // The data provider is re-added and the list redrawn so the column changes appear.
            addBillCreateListDataProviderListener(billList);
            this.getView().updateView("billlistap");
        }
    }

    /**
     * Resets every selection below the scheme: scenario, year, period, both organization fields,
     * currency, catalog back to "all", and templates. Model and scheme are kept.
     */
    private void clearAllData() {
        for (String key : dimKeys) {
            this.getModel().setValue(key, null);
        }
        getModel().setValue("myorg", null);
        getModel().setValue("opporg", null);
        getModel().setValue("currency", null);
        getModel().setValue("offsettype", "all");
        getModel().setValue("checktmp", null);
    }

    /**
     * Picks the scheme numbered "DefaultScheme" (ignoring case) within the model, else the first
     * one returned. With no scheme the field is cleared.
     */
    private void setCslScheme(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection cslscheme = QueryServiceHelper.
                query("bcm_cslscheme", "id,name,number", new QFilter[]{qFilter});
        if (cslscheme == null || cslscheme.size() == 0) {
            getModel().setValue("cslscheme", null);
            return;
        }
        long cslId = cslscheme.get(0).getLong(ID);
        for (DynamicObject csl : cslscheme) {
            if ("DefaultScheme".equalsIgnoreCase(csl.getString(NUMBER))) {
                cslId = csl.getLong(ID);
                break;
            }
        }
        getModel().setValue("cslscheme", cslId);
    }

    /**
     * 当期间或者年度或者组织范围变更的时候，刷新组织
     */
    private void checkUnEffectOrg() {
        // Re-validates own picks for the chosen period. Every cached id must still exist in the
        // model and stay effective in the merge structure for scenario, year and period. Otherwise
        // the field is cleared with a tip. Surviving names are rebuilt with scope wording and a
        // marker for nodes that take no part in consolidation.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String orgId = getPageCache().get("myorgCache");
        Map<Long, Integer> orgScopeMap = new HashMap<>();
        // Runs only when model, year, period and the own cache are all present. The scenario is
        // read later without its own check.
        if (model != null && year != null && period != null && orgId != null) {
            List<Long> orgIdList = new ArrayList<>(16);
            for (String orgItem : orgId.split(",")) {
                String[] orgScope = orgItem.split(";");
                // Entries whose id part is not all digits are skipped, and each valid id's scope
                // is kept for the name wording.
                if (NumberUtils.isDigits(orgScope[0])) {
                    orgIdList.add(Long.valueOf(orgScope[0]));
                    orgScopeMap.put(Long.valueOf(orgScope[0]), Integer.valueOf(orgScope[1]));
                }
            }

            DynamicObjectCollection doc = OrgServiceHelper.getOrgList(this.getModelId(), orgIdList);
            // Any id the model no longer has invalidates the whole remembered selection.
            if (doc == null || doc.size() != orgIdList.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }
            // Parents are added to the candidates because the version filter judges an
            // organization together with its ancestors.
            List<DynamicObject> allFilterOrg = findAllParentOrgs(getModelId(), orgIdList);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong(ID), scene.getLong(ID),
                    year.getString(NUMBER), period.getLong(ID));
            orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);
            Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            doc.removeIf(e -> !effectOrgIds.contains(e.getLong(ID)));

            // Any selected organization the version filter removes invalidates the selection, just
            // as a missing id does.
            if (doc == null || doc.size() != orgIdList.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }

            // Organizations reported as not taking part in consolidation keep their place, but
            // their display name gets the CheckMainPagePlugin_92 suffix.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, this.getModelId(), scene.getLong(ID), year.getLong(ID), period.getLong(ID));
            if (noMerge != null && noMerge.size() > 0) {
                // 选中的节点里面，哪些是不参与合并的
                Set<Long> noMergeIds = new HashSet<>(16);
                for (DynamicObject dy : noMerge) {
                    noMergeIds.add(dy.getLong(ID));
                }
                for (DynamicObject dyn : doc) {
                    if (noMergeIds.contains(dyn.getLong(ID))) {
                        dyn.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "CheckMainPagePlugin_92", "fi-bcm-formplugin", new Object[0]), dyn.getString(NAME)));
                    }
                }
            }
            List<String> myOrgNameList = new ArrayList<>(doc.size());
            for (DynamicObject dy : doc) {
                Integer scope = orgScopeMap.get(dy.getLong(ID));
                if (RangeEnum.VALUE_10.getValue() == scope) {
                    myOrgNameList.add(dy.getString(NAME));
                } else {
                    myOrgNameList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]),
                            dy.getString(NAME), RangeEnum.getRangeByVal(scope).getName()));
                }
            }

            // Only the field text is rewritten; the "myorg" and "myorgCache" cache entries stay
            // unchanged.
            getModel().setValue("myorg", StringUtils.join(myOrgNameList, ","));

        }
    }

    /**
     * 找出所有查询组织的辅助组织，包括自己
     *
     * @param orgIdList
     * @return
     */
    private List<DynamicObject> findAllParentOrgs(long modelId, List<Long> orgIdList) {
        // Builds stub objects holding only the id of each given organization and of all its
        // parents in the model. filterOrgsByMergeStruct then removes those that are not effective.
        List<Long> filterOrgIds = new ArrayList<>(orgIdList);
        filterOrgIds.addAll(OrgServiceHelper.findAllParentOrgs(modelId, orgIdList));
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        return filterOrgIds.stream().map(e -> new DynamicObject(orgEntityType, e)).collect(Collectors.toList());
    }

    /**
     * Rebuilds the matrix only when the required fields are set: clear the sheet, build headers
     * and values, then cache the spread model. When a field is missing, the old sheet stays as it
     * was.
     */
    private void refreshSpread(boolean showMsg) {
        Sheet sheet = this.getEffectiveSheet();
        if (!checkParams(showMsg)) {
            return;
        }
        SearchHelper.clearSheet(sheet, spreadKey, getClientViewProxy());
        buildMatrixSpreadAndData(sheet);

        this.cacheSpreadModel();

    }

    /**
     * 当情景，组织等变更的时候，切换过滤条件，对账模板的分配项目与之联动
     */
    private void changeCheckTmpByOffsetType() {
        // Rebuilds the template combo and its selection. Nothing happens until a scenario and own
        // organizations exist. Editable templates are those assigned to the permitted own
        // organizations under the scenario and catalogs and effective for year and period.
        // Templates found on existing records are also listed, but not selected. No-permission
        // templates are removed for non-root users.
        Pair<Long, String> year = getPairByCtl(dimKeys.get(1));
        Pair<Long, String> period = getPairByCtl(dimKeys.get(2));
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        // 本方需要先选
        if (scene == null || StringUtils.isEmpty(getPageCache().get("myorg"))) {
            return;
        }
        String offsettype = this.getModel().getValue("offsettype") == null ? "" : this.getModel().getValue("offsettype").toString();
        // Catalog "all" means every catalog; otherwise the comma-separated catalog numbers limit
        // the query.
        String[] numbers = offsettype.contains("all") ? null : offsettype.split(",");

        // 显示多种类型
		QFilter qFilter = new QFilter("model", "=", getModelId());
		if(numbers != null){
			qFilter.and(new QFilter("templatecatalog.number", "in", numbers));
		}
		DynamicObjectCollection checkTmpCollection = QueryServiceHelper.
				query("bcm_checktmpl", "id,name,number,elimtype", new QFilter[] { qFilter }, "sequence asc,id asc");


        Set<Long> allAccessTmplIds = new HashSet<>(16);// 所有有权限查看的
        Set<Long> orgAccessTmplIds = new HashSet<>(16);// 能编辑的，按机构分配的
        // Under CHECKADJUST_CREATE read-only organizations are removed as well, matching what
        // actionCheck does for elimination.
        List<Long> myOrgIds = filterCompanyByPerm(Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, this.getModel().getValue("createtype")), "myorg").p1.stream().map(e -> e.p1).collect(Collectors.toList());

        if (myOrgIds.size() > 0 && checkTmpCollection.size() > 0) {
            Set<Long> tmplIds = checkTmpCollection.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            Set<String> orgnums = new HashSet(myOrgIds.size());
            for (Long id : myOrgIds) {
                // Template assignment is matched by organization number, so each permitted id is
                // turned into its tree member number.
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", id);
                orgnums.add(memberNode.getNumber());
            }
            Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(getModelId(), scene.getLong(ID), tmplIds, offsettype, orgnums);
            // Assignments are narrowed to templates valid for the chosen year and period; a
            // missing year or period is passed as null.
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(getModelId(), year == null ? null : year.p1, period == null ? null : period.p1, dispensedTmpls);

            orgAccessTmplIds.addAll(tmplIdSet);
            allAccessTmplIds.addAll(tmplIdSet);
        }
        // 截止到这步，可编辑的数据已经确定了,是已经分配的模板
        this.getModel().beginInit();
        // Model init mode stops these temporary values from firing propertyChanged. "all" lets
        // checkParams pass and makes setOffsetAndTmpl skip the template filter, so the record
        // query covers every template.
        this.getModel().setValue("checktmp", "all");
        if (checkParams(false)) {
            // 已经返回的对账记录，跟未来的分配关系无关，都添加进去
            Set<Long> recordTmplIds = QueryServiceHelper
                    .query("bcm_checkrecord", "id, number, checktmpl.id", new QFilter[]{setBillListFilter()})
                    .stream().map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet());
            // Templates of existing records are added to the viewable set only, so old results
            // stay filterable without being selected by default.
            allAccessTmplIds.addAll(recordTmplIds);
        }
        // The temporary value is removed before init mode ends.
        this.getModel().setValue("checktmp", null);
        this.getModel().endInit();

        // When nothing is viewable, the combo is emptied rather than listing every template of the
        // model.
        if (allAccessTmplIds.size() > 0) {
            checkTmpCollection.removeIf(e -> !allAccessTmplIds.contains(e.getLong(ID)));
        }else{
            checkTmpCollection.clear();
        }
        // 如果当前用户是特权用户，就不需要判断管理权限了
        List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
        // Root users see every template left after the steps above.
        if (!getAdminUserBol() && !CollectionUtils.isEmpty(noPermCheckTmpIds)) {
            checkTmpCollection.removeIf(e -> noPermCheckTmpIds.contains(e.getLong(ID)));
        }
        ComboEdit comboEdit = this.getControl("checktmp");
        List<ComboItem> data = new ArrayList<>(10);
        for (DynamicObject obj : checkTmpCollection) {
            // Items are labelled "number|name", with the template id as their value.
            data.add(new ComboItem(new LocaleString(String.join("|", obj.getString(NUMBER), obj.getString(NAME)))
                    , obj.getString(ID)));
        }
        comboEdit.setComboItems(data);
        // The default selection is again written in init mode to avoid re-entering propertyChanged
        // and refresh. Example: editable 11 and 12 give "11,12,"; the trailing comma is harmless
        // because the parsers skip empty parts.
        this.getModel().beginInit();
        if (checkTmpCollection.size() > 0) {
            StringBuilder ids = new StringBuilder();
            checkTmpCollection.forEach(e -> {
                if (orgAccessTmplIds.contains(e.getLong(ID))) {
                    ids.append(e.getLong(ID)).append(",");
                }
            });
            if (ids.length() > 0) {
                this.getModel().setValue("checktmp", ids.toString());
            } else {
                this.getModel().setValue("checktmp", null);
            }
        } else {
            this.getModel().setValue("checktmp", null);
        }

        this.getModel().endInit();
        getView().updateView("checktmp");
    }

    /**
     * Builds the difference matrix. Records under the list filter are merged per own and
     * counterpart pair. Counterpart entities go down column 0 from row 2, own entities go across
     * row 0 from column 1, and each cell holds the summed converted difference or "-". All cell
     * values are sent to the client in one batch, and the sheet is locked.
     */
    private void buildMatrixSpreadAndData(Sheet sheet) {
        QFilter qFilter = setBillListFilter();
        DynamicObjectCollection record = QueryServiceHelper
                .query("bcm_checkrecord",
                        "id,myentity,myentity.name,myentity.number,oppositeentity,oppositeentity.name,oppositeentity.number,cvtdifmoney",
                        new QFilter[]{qFilter},
                        "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        // 主组织身份所属组织有相同情况，需要在此合并一下
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // Walking backwards keeps the record with the highest index for each pair and adds the
        // earlier ones' amounts into it. Example: r0 (5, 9, 100) and r1 (5, 9, -30) leave r1 with
        // 70, and r0 is removed. Removing at i does not shift the indexes still to be visited.
        for (int i = record.size() - 1; i >= 0; i--) {
            DynamicObject rec = record.get(i);
            String key = rec.getString("myentity") + ":" + rec.getString("oppositeentity");
            DynamicObject recIn = recordMap.get(key);
            if (recIn == null) {
                recordMap.put(key, rec);
            } else {
                recIn.set("cvtdifmoney", recIn.getBigDecimal("cvtdifmoney").add(rec.getBigDecimal("cvtdifmoney")));
                record.remove(i);
            }
        }
        // Header entries are "id,label" strings kept in first-seen order. The label follows the
        // display style, with "number-name" joined by "-" here instead of the list's "|".
        List<String> myEntityList = new ArrayList<>(record.size());
        List<String> interEntityList = new ArrayList<>(record.size());
        Map<String, DynamicObject> recMap = new HashMap<>(16);
        String showstyle = getPageCache().get(SHOW_STYLE);
        for (DynamicObject rec : record) {
            String myEntity = rec.getString("myentity");
            String interEntity = rec.getString("oppositeentity");
            // 因为Id已经是唯一值 所以不用管name、number的显示顺序
            recMap.put(myEntity + "," + interEntity, rec);
            String myEntityEle = myEntity + "," + rec.getString("myentity.name");
            if ("number".equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number");
            } else if ("numbername".equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number") + "-" + rec.getString("myentity.name");
            }
            if (!myEntityList.contains(myEntityEle)) {
                myEntityList.add(myEntityEle);
            }
            String interEntityEle = interEntity + "," + rec.getString("oppositeentity.name");
            if ("number".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number");
            } else if ("numbername".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number") + "-" + rec
                        .getString("oppositeentity.name");
            }
            if (!interEntityList.contains(interEntityEle)) {
                interEntityList.add(interEntityEle);
            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(
                (interEntityList.size() + 2) * (myEntityList.size() + 1));

        // 设置标题行标题和标题列标题，行列其实就是合并节点和明细节点
        cellValues.add(packedUpdateCellMap(0, 0, ResManager.loadKDString("本方单位", "CheckMainPagePlugin_22", "fi-bcm-formplugin", new Object[0])));
        // Cells (0,0) and (1,0) hold the own and counterpart captions over the header column.
        cellValues.add(packedUpdateCellMap(1, 0, ResManager.loadKDString("对方单位", "CheckMainPagePlugin_23", "fi-bcm-formplugin", new Object[0])));
        // 设置标题行
        buildTableHead(sheet, interEntityList, 2, cellValues, false);
        // 设置标题列,第一列是标题列，不设置，上面已经设置过了。
        buildTableHead(sheet, myEntityList, 1, cellValues, true);
        // Widths, header style and freeze are applied after the headers are placed, because they
        // use the sheet's column count.
        setColumnWidth(sheet, 200);
        setTableHeadDisplay(sheet, 1);
        setFrozen();
        // 执行合并、单元格格式、一些精度
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);
        // Each own-entity header spans rows 0 and 1. The span calls are batched and sent by
        // startToInvoke.
        for (int i = 1; i < sheet.getMaxColumnCount(); i++) {
            spreadEasyInvoker.setSpan(0, i, 2, 1);
        }
        spreadEasyInvoker.startToInvoke();
        // Values must follow the headers, since each data cell looks up its pair through the
        // header cells' stored ids.
        buildMatrixSpreadData(sheet, recMap, cellValues);
        formatValue(sheet);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey,
                Lists.newArrayList(cellValues));
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), spreadKey,
                Collections.singletonList(sheet.getSheetName()));

    }

    /**
     * Fills each data cell from the merged records, keyed as own id + "," + counterpart id from
     * the header cells. A missing pair becomes "-", which deleteNoDataRow and deleteNoDataCol
     * treat as empty. Each value goes both into the server sheet and into the client update list.
     */
    private void buildMatrixSpreadData(Sheet sheet, Map<String, DynamicObject> recMap,
                                       List<Map<String, Object>> cellValues) {
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                Cell rowCell = sheet.getCell(rowNum, 0);
                Cell colCell = sheet.getCell(0, colNum);
                String ids = colCell.getUserObject("id") + "," + rowCell.getUserObject("id");
                DynamicObject obj = recMap.get(ids);
                if (obj == null) {
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, "-"));
                    cell.setValue("-");
                } else {
                    cell.setValue(obj.get("cvtdifmoney"));
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, obj.get("cvtdifmoney")));
                }
            }
        }
    }

    /**
     * Writes header labels and stores each entity's id as the cell's "id" user object. With isH
     * true, labels go along row 0 from column num; otherwise down column 0 from row num. The label
     * is the part after the first comma of the "id,label" entry.
     */
    private void buildTableHead(Sheet sheet, List<String> entityList, int num, List<Map<String, Object>> cellValues,
                                boolean isH) {
        for (String str : entityList) {
            String[] entitys = str.split(",");
            Cell cell = sheet.getCell(num, 0);
            if (isH) {
                cell = sheet.getCell(0, num);
                cellValues.add(packedUpdateCellMap(0, num, entitys[1]));
            } else {
                cellValues.add(packedUpdateCellMap(num, 0, entitys[1]));
            }
            cell.setUserObject(ID, entitys[0]);
            num++;
        }

    }

    /**
     * Applies a number format to the data block, rows from 2 and columns from 1. The scale
     * defaults to 2. Example: scale 3 gives "#,##0.000", scale 0 gives "#,##0".
     */
    private void formatValue(Sheet sheet) {
        Map<String, Object> rangeMap = new HashMap<>(16);
        // The range starts at row 2, column 1, with the counts reduced by the header rows and
        // column.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount() - 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount() - 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        Integer scale = getUserDefineScale();
        if (scale == null) {
            scale = 2;
        }

        Map<String, Object> styleMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder("#,##0");
        if (scale.intValue() > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < scale; i++) {
            sb.append("0");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey,
                Lists.newArrayList(features));

    }

    /**
     * 设置列宽
     */
    private void setColumnWidth(Sheet sheet, int width) {
        // Sets every column of the sheet to the given width in one client call.
        Map<String, Object> map = new HashMap<>(16);
        int[] colindex = new int[sheet.getMaxColumnCount()];
        for (int i = 0; i < colindex.length; i++) {
            colindex[i] = i;
        }
        map.put("index", colindex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 设置表头显示样式
     */
    private void setTableHeadDisplay(Sheet sheet, int rowCount) {
        // Gives the header band (rowCount rows from row 0, across all columns) a grey background
        // and horizontal alignment 1.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey,
                Lists.newArrayList(features));
    }

    /**
     * 设置冻结
     */
    private void setFrozen() {
        // Freezes the first two rows and the first column so headers stay visible while scrolling.
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 2);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#000000");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(), spreadKey, features);

    }

    /**
     * 反对账方法
     */
    private void actionUnAudit() {
        // Reverses confirmation of the selected records. Each record's merge entity must be
        // writable, and no merge entity may be submitted in the all-in-one flow. With CM012 on,
        // all periods must be open. The records are then un-audited in groups by CheckHelper, the
        // page is refreshed, and one log line is written per record.
        if (!checkParams(true)) {
            return;
        }
        Long[] ids = getSelectEntry();
        if (ids == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一条对账记录进行反确认。", "CheckMainPagePlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        // With period management (CM012) on, every selected record's period must be open;
        // isStatusAllOpen reports the problem itself.
        if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(ids), this, getModelId())) {
            // 期间关闭与否是下沉了的
            return;
        }
        DynamicObjectCollection dos = QueryServiceHelper
                .query("bcm_checkrecord", "id, number, status, diffmode, isautoelim,entity.id,entity.number"
                                + ",entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable",
                        new QFilter[]{new QFilter("id", "in", ids)});
        // 该守护删不掉 因为前面可能有过期的
        if (null != dos && dos.size() > 0) {
            // 用于写日志
            HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
            for (DynamicObject dy : dos) {
                // A single read-only merge entity aborts the whole operation with an exception
                // naming it.
                if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), dy.getString("entity.number")));
                }
                ArrayList<Object> list = new ArrayList<>(10);
                list.add(dy.getString("myentity.name"));
                list.add(dy.getString(NUMBER));
                list.add(dy.getString("checktmpl.name"));
                map.put(dy.getString(ID), list);
            }
            checkAllInOneStatus(dos);
            // The CheckParam is built from the first record's merge entity.
            Pair<Long, String> orgPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
            CheckParam checkParam = getCheckParam(orgPair, true);
            // Returned ids are the records that failed; the logs below mark each record as
            // succeeded or failed.
            List<String> errIds = CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
            refreshData(false);
            for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
                ArrayList<Object> value = entry.getValue();
                String org = (String) value.get(0);
                String number = (String) value.get(1);
                String name = (String) value.get(2);
                if(errIds.contains(entry.getKey())){
                    writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]),
                            org + " " + number +" "+ name + " " + ResManager.loadKDString("反确认失败。", "CheckMainPagePlugin_32", "fi-bcm-formplugin", new Object[0]));
                }else{
                    writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]),
                            org + " " + number +" "+ name + " " + ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin", new Object[0]));
                }
            }
            return;
        }
        throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Returns the selected primary keys in selection order without duplicates, or null when
     * nothing is selected.
     */
    private Long[] getSelectEntry() {
        // 获取选中行数据(已保存的)
        BillList billList = (BillList) this.getView().getControl(CheckMainPagePlugin.ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> values = new ArrayList<>();
        if (rows.size() > 0) {
            Long id;
            for (ListSelectedRow row : rows) {
                id = (Long) row.getPrimaryKeyValue();
                if (!values.contains(id)) {
                    values.add(id);
                }
            }
            return values.toArray(new Long[]{});
        }
        return null;
    }

    /**
     * 差异处理
     */
    private void actionDiffProcess(Long... rows) {

        // Opens the difference-processing page for the selected records. It passes each record's
        // permission on its merge entity, the first record's CheckParam, and the second-level long
        // number of that entity. The page id is this page id plus the first row id, so the same
        // first record reopens the same tab.
        if (!checkParams(true)) {
            return;
        }
        if (rows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条对账记录进行差异处理。", "CheckMainPagePlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 这里在页面可以校验，但是不能保证存储过程发生改变，应该是后台也需要重新校验
        if (rows != null && rows.length > 0) {
            List<Object> ids = new ArrayList<>(rows.length);
            // Permissions are keyed by record id, each taken from getOrgMemberPerm on the record's
            // merge entity.
            Map<Long, Integer> perms = new HashMap<>(rows.length);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.
                    query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[]{new QFilter("id", "in", rows)});
            dynamicObjects.forEach(e -> {
                ids.add(e.get(ID));
                perms.put(e.getLong(ID), getOrgMemberPerm(e.getString("entity")));
            });
            // Fewer found records than selected ids means some were deleted since the list loaded.
            if (ids.size() != rows.length) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            String pageId = getView().getPageId() + rows[0];
            if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                mainPageView = mainPageView == null ? getView() : mainPageView;
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_checkbalance");
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                // 主页面标识
                param.setCustomParam("KEY_MODEL_ID", this.getModelId());
                param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) this.getModel().getValue(dimKeys.get(0))).getString("id"));
                param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(1))).getString("id"));
                param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) this.getModel().getValue(dimKeys.get(2))).getString("id"));

                Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
                CheckParam checkParam = getCheckParam(org, true);
                param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                param.setCustomParam("rows", rows);
                param.setCustomParam("perms", perms);
                // The first record's entity long number is reduced to its second-level long number
                // before being passed on.
                param.setCustomParam("parentLongNumber", EntityServiceHelper.getSecondLongNumber(
                        TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0)
                        .getLong("entity"))));
                param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin", new Object[0]));
                if (parentView == null) {
                    getView().showForm(param);
                    getView().sendFormAction(mainPageView);
                } else {
                    parentView.showForm(param);
                    getView().sendFormAction(parentView);
                }
            }
        }


    }

    /**
     * 获取对账模板id
     *
     * @return
     */
    private Pair<Long[], String> getPairByCtlTmpl() {

        // Wraps the selected template ids in an array pair with a null second part. Returns null
        // when none are selected or the value contains "0".
        List<Long> pkIds = getChecktmplFilterId();
        if (pkIds.size() > 0) {
            Long[] ids = new Long[pkIds.size()];
            int i = 0;
            for (Long id : pkIds) {
                ids[i] = id;
                i++;
            }
            return Pair.onePair(ids, null);
        }
        return null;
    }

    /**
     * 对账模板过滤
     *
     * @return
     */
    private List<Long> getChecktmplFilterId() {
        // Parses the comma-separated template value and skips empty parts. "0" anywhere means no
        // template, so an empty list is returned.
        String checktmpls = (String) this.getModel().getValue("checktmp");
        List<Long> pkIds = new ArrayList<>(10);
        if (!StringUtils.isEmpty(checktmpls)) {
            String[] checktmplsArray = checktmpls.split(",");
            for (String id : checktmplsArray) {
                if ("0".equals(id)) {
                    return new ArrayList<>(10);
                }
                if (!"".equals(id)) {
                    pkIds.add(Long.parseLong(id));
                }
            }
        }
        return pkIds;
    }

    /**
     * 检查组织是否有开启的期间
     *
     */
    private List<String> checkOrgPeriodStatus(List<Tuple<Long, String, String>> entities) {
        // With period management on, removes from entities in place every organization whose data
        // period is not open for scenario, year and period, and returns their numbers. With it
        // off, returns an empty list and leaves entities untouched.
        Set<String> entrystatus = new HashSet<>(0);
        List<String> list = new ArrayList<>(16);
        // 期间关闭与否
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (periodManage) {
            Long scene = ((DynamicObject) this.getModel().getValue(dimKeys.get(0))).getLong("id");
            Long period = ((DynamicObject) this.getModel().getValue(dimKeys.get(2))).getLong("id");
            Long year = ((DynamicObject) this.getModel().getValue(dimKeys.get(1))).getLong("id");
            entrystatus = PeriodSettingHelper
                    .batchSelectPeriodStatusOpen(getModelId(), entities.stream().map(e -> e.p2).collect(Collectors.toSet()), scene, year, period, "datastatus");
            // Walking backwards keeps the indexes stable while removing.
            for (int i = entities.size() - 1; i >= 0; i--) {
                if (!entrystatus.contains(entities.get(i).p2)) {
                    list.add(entities.get(i).p2);
                    entities.remove(i);
                }
            }
        }

        return list;
    }

    /**
     * Caches whether the user has root permission on the model. For non-root users it also caches
     * the template permission classes, both as an id-to-class map and as one id list per class. A
     * missing class is stored as an empty list. Root users get no lists, and
     * changeCheckTmpByOffsetType skips the permission filter for them.
     */
    private void initCheckTmplPerm() {
        // The request's user id string is parsed as a long for the root check.
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        this.getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_checktmpl", String.valueOf(getModelId()), RequestContext.get().getUserId());
            Map<String, String> allCheckTmplPermMap = new HashMap<>();
            for (String key : checkTmplPermMap.keySet()) {
                List<Long> ids = checkTmplPermMap.get(key);
                ids.forEach(id -> {
                    allCheckTmplPermMap.put(id.toString(), key);
                });
            }
            this.getPageCache().put(KEY_ALLCHECKTMPLPERMMAP, SerializationUtils.toJsonString(allCheckTmplPermMap));

            this.getPageCache().put(KEY_NOPERMCHECKTMPL, SerializationUtils.
                            toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null
                                    ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));

            this.getPageCache().put(KEY_READONLYCHECKTMPL, SerializationUtils.
                            toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null
                                    ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));
            this.getPageCache().put(KEY_READWRITEHECKTMPL, SerializationUtils.
                            toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null
                                    ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));
        }
    }

    /**
     * A missing cache entry parses as false, so the user is treated as non-root.
     */
    private Boolean getAdminUserBol() {
        return Boolean.parseBoolean(getPageCache().get(KEY_ADMINUSERBOL));
    }


    /**
     * 返回缓存中指定权限类型的对账模板id
     * @param key
     * @return
     */
    private List<Long> getCheckTmplPermByType(String key) {
        // Reads one cached id list. Each element is normalized with LongUtil.toLong, since JSON
        // numbers may come back as Integer. A missing entry gives an empty list.
        List<Long> result = new ArrayList<>();
        String s = getPageCache().get(key);
        if (StringUtils.isNotEmpty(s)) {
            List<Object> o = (List<Object>) SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> {
                result.add(LongUtil.toLong(e));
            });
        }
        return result;
    }

    /**
     * Returns the cached template id-to-class map, or an empty map when it was never written.
     */
    private Map<String, String> getAllCheckTmplPermMap() {
        String s = getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
        if (StringUtils.isNotEmpty(s)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * 批量推送
     *
     * @param checkMode
     */
    private void actionBatchDiffProcess(DiffModeEnum checkMode) {
        // Batch difference processing in the given mode. Every selected record must exist, have a
        // writable merge entity and a non-empty diffmode, and pass the period and all-in-one
        // checks. Only records with status 1 and either isautoelim "0" or diffmode 3 are
        // processed, grouped by merge entity, with one CheckServiceHelper.check call per entity.
        // Problems from all entities are collected into one tip.
        Long[] rows = getSelectEntry();
        if (rows != null && rows.length > 0) {
            checkParams(true);
            DynamicObjectCollection doc = QueryServiceHelper
                    .query("bcm_checkrecord", "id, entity.id, entity.number, entity.name, number, status, diffmode, isautoelim,createtype,checktmpl.isenable,checktmpl.number",
                            new QFilter[]{new QFilter("id", "in", rows)});
            if (doc.size() != rows.length) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            // 都有组织只读权限
            for (DynamicObject dy : doc) {
                if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), dy.getString("entity.number")));
                }
            }

            // An empty diffmode on any record stops the batch with the "entries deleted, reconcile
            // again" error.
            boolean diffmode = doc.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("diffmode")));
            if (diffmode) {
                throw new KDBizException(ResManager.loadKDString("分录已被删除，请重新对账。", "CheckMainPagePlugin_66", "fi-bcm-formplugin", new Object[0]));
            }
            boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(rows), this, getModelId())) {
                return;
            }
            this.checkAllInOneStatus(doc);
            // Multimap from (merge entity id, number) to record ids, so each entity is checked
            // once with all its eligible records.
            HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
            // 公关、强扣的也要过滤 然后先不抵 只是保存
            doc.forEach(e -> {
                if (("0".equals(e.getString("isautoelim")) || e.getInt("diffmode") == 3) && e.getInt("status") == 1) {
                    mulMap.put(Pair.onePair(e.getLong("entity.id"), e.getString("entity.number"))
                            , e.getLong("id"));
                }
            });
            // When no record is eligible, only a tip is shown and nothing is logged.
            if (mulMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("只能对手工确认且启用状态的对账模板对应的对账记录进行批量差异处理。", "CheckMainPagePlugin_40", "fi-bcm-formplugin", new Object[0]));
            } else {
                StringBuilder msg = new StringBuilder();
                Map<String, Set<Long>> result = new HashMap<>(16);
                List<String> noTmpls = new ArrayList<>(16);
                List<String> quoteLocked = new ArrayList<>(16);
                mulMap.asMap().forEach((entityPair, ids) -> {
                    if (!ids.isEmpty()) {
                        CheckParam checkParam = getCheckParam(entityPair, true);
                        // Restricts the check to these record ids and sets isAutoElim "0", so no
                        // elimination runs automatically here.
                        checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                        // 只设置为0 不能自动抵销
                        checkParam.setIsAutoElim("0");
                        // 此时不考虑权限之类的，只用校验是否是此组织当前需要对账的 model，year,period,去掉dseq = 0之类的
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam),
                                checkMode);
                        // A null result is skipped without any message for that entity.
                        if (checkResult == null) {
                            // 极端条件下 合并规则被删除了或者其他的一些情况
                            return;
                        }
                        // A "fail" result adds its message to the combined tip, and that entity's
                        // data is not merged.
                        if("fail".equals(checkResult.getErrorCode())){
                            msg.append(checkResult.getMessage());
                            msg.append("\n");
                            return;
                        }
                        if (checkResult.getData() instanceof Map) {
                            result.putAll((Map<String, Set<Long>>) checkResult.getData());
                        }
                    }
                });
                for (Map.Entry<String, Set<Long>> entry : result.entrySet()) {
                    String entity = entry.getKey();
                    Set<Long> flag = entry.getValue();
                    if (flag.size() > 0) {
                        // Flag -3 lists the entity under the CheckMainPagePlugin_83 message (no
                        // enabled template effective for the period assigned). Flag -4 lists it
                        // under CheckMainPagePlugin_94.
                        if (flag.stream().anyMatch(e -> e.intValue() == -3)) {
                            noTmpls.add(entity);
                        }
                        if (flag.stream().anyMatch(e -> e.intValue() == -4)) {
                            quoteLocked.add(entity);
                        }
                    }
                }

                // At most five names are listed, followed by "......".
                if (noTmpls.size() > 0) {
                    String notification = noTmpls.size() <= 5
                            ? Joiner.on(",").join(noTmpls)
                            : Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                    msg.append(String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83", "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
                }
                if (quoteLocked.size() > 0) {
                    String notification = quoteLocked.size() <= 5
                            ? Joiner.on(",").join(quoteLocked)
                            : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                    msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
                }

                // The list reloads before the outcome is shown, so the records' new state is
                // visible.
                refreshBillList(true);
                if (msg.length() > 0) {
                    this.getView().showTipNotification(msg.toString());
                    writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(),
                            OpItemEnum.ERRORTIPS.getName());
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("批量差异处理完成", "CheckMainPagePlugin_41", "fi-bcm-formplugin", new Object[0]));
                    if (mulMap.size() > 0) {
                        String log;
                        // mulMap.size() counts eligible records. Example: 10 selected and 7
                        // eligible log "7 … success 3 … fail".
                        if (rows.length > mulMap.size()) {
                            log = mulMap.size() + OpItemEnum.NUMOFLOG.getName()
                                    + ResultStatusEnum.SUCCESS.getName()
                                    + " "
                                    + (rows.length - mulMap.size()) + OpItemEnum.NUMOFLOG.getName()
                                    + ResultStatusEnum.FAIL.getName();
                        } else {
                            log = mulMap.size() + OpItemEnum.NUMOFLOG.getName()
                                    + ResultStatusEnum.SUCCESS.getName();
                        }
                        writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(), log);
                    }
                }

            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_42", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 对账明细
     */
    private void actionExport() {
        // Exports the selected list records through CheckHelper, queried in batches of 10000 with
        // the list's sort order. In matrix mode the client exports the spreadsheet under the
        // CheckMainPagePlugin_43 file name. An exception is logged and recorded as a failed export
        // without being rethrown.
        String selectValue = (String) this.getModel().getValue("reporttype");
        try {
            if ("1".equalsIgnoreCase(selectValue)) {
                BillList billlista = this.getControl("billlistap");
                // 获取选中行数据(已保存的)
                List<Long> idLists = billlista
                        .getSelectedRows()
                        .stream()
                        .map(p -> ((Long) p.getPrimaryKeyValue()))
                        .collect(Collectors.toList());
                // An empty selection shows a tip and returns without writing an export log.
                if (idLists.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection record = new DynamicObjectCollection();
                BatchProcessHelper.batchConsume(idLists, 10000, t -> {
                    record.addAll(QueryServiceHelper
                            .query("bcm_checkrecord",
                                    "checktmpl.name,entity.name,myentity.name,oppositeentity.name,myecmoney,mycvtpath,"
                                            + "mycvtmoney,opecmoney,opcvtpath,opcvtmoney,cvtdifmoney,"
                                            + "adjustnumber,diffmode,status,isautoelim,modifier.name,modifytime,id,"
                                            + "myentity.number,oppositeentity.number,entity.number,checktmpl.number",
                                    new QFilter[]{new QFilter("id", "in", t)},
                                    "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc")
                    );
                });
                CheckHelper checkHelper = new CheckHelper();
                checkHelper.exportBillList(this.getClientViewProxy(), record,
                        getPageCache().get(SHOW_STYLE), (String) getModel().getValue("createtype"));
            } else {
                Map<String, Object> exportParams = new HashMap<>(16);
                exportParams.put(
                        SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin", new Object[0]));
                // Matrix export runs entirely on the client from the currently shown sheet, so
                // hidden-row trimming carries over.
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), spreadKey, exportParams);
            }
            // 对账日志
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出对账报告成功。", "CheckMainPagePlugin_45", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            // 对账日志
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin", new Object[0]));
            log.error(ThrowableHelper.toString(e));
        }

    }

    /**
     * Fills the catalog combo with an "all" entry first, then every catalog of the model except
     * the one whose longnumber is "root". The value is the catalog number, which setOffsetAndTmpl
     * and changeCheckTmpByOffsetType match against templatecatalog.number.
     */
    private void setOffsetType() {
        ComboEdit offsettype = (ComboEdit) this.getControl("offsettype");
        List<ComboItem> offsettypes = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.and("longnumber", "!=", "root");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_checktmplcatalog", "number,name",
                qfBuilder.toArray());
        offsettypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CheckMainPagePlugin_79", "fi-bcm-formplugin", new Object[0])), "all"));
        for (DynamicObject dn : query) {
            offsettypes.add(new ComboItem(new LocaleString(dn.getString(NAME)), dn.getString(NUMBER)));
        }
        offsettype.setComboItems(offsettypes);
    }

    /**
     * 本方单位中含有明细组织则返回true，否则返回false
     *
     * @return
     */
    private boolean checkMyOrgContainsLeaf() {
        // Expands the own picks through their ranges, without permission or version filtering, and
        // returns true at the first leaf member found.
        List<Pair<Long, String>> orgIds = getOrgIds("myorg");
        if (!CollectionUtils.isEmpty(orgIds)) {
            for (Pair<Long, String> id : orgIds) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(),
                        "bcm_entitymembertree", id.p1);
                if (memberNode.isLeaf()) {
                    return Boolean.TRUE;
                }
            }
        }

        return Boolean.FALSE;
    }

    /**
     * 当前体系下成员权限缓存
     */
    private void cacheOrgPerms() {
        // For models in the user's limited model list, the page is marked root and no permission
        // maps are built. Otherwise the member permission map of the entity dimension and the
        // organization permission classes are cached for getOrgMemberPerm.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // 根据模型判断 特权用户也不能更新模板了，为了保持逻辑统一
        if (modelIds.contains(getModelId())) {
            this.getPageCache().put(KEY_ISROOT, "true");
            return;
        }
        // Permissions are fetched for the model's entity dimension, looked up by its preset
        // number.
        Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        Map<Long, Integer> permMap = MemberPermHelper
                .getMemberPermission("bcm_entitymembertree", entityDimensionId, getModelId());
        this.getPageCache().put(KEY_PERMMAP, SerializationUtils.toJsonString(permMap));
        if (!modelIds.contains(getModelId())) {
            // The class map is flattened to organization id to class name, the form
            // getOrgMemberPerm and child pages expect.
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_entitymembertree", String.valueOf(getModelId()), RequestContext.get().getUserId());
            Map<String, String> allorgPermMap = new HashMap<>();
            for (String key : checkTmplPermMap.keySet()) {
                List<Long> ids = checkTmplPermMap.get(key);
                ids.forEach(id -> {
                    allorgPermMap.put(id.toString(), key);
                });
            }
            this.getPageCache().put(KEY_PERMCLASSORG, SerializationUtils.toJsonString(allorgPermMap));
        }
    }

    /**
     * Returns the cached organization id-to-class map, or an empty map when it was never written.
     */
    private Map<String, String> getAllOrgClassPermMap() {
        String s = getPageCache().get(KEY_PERMCLASSORG);
        if (StringUtils.isNotEmpty(s)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * Returns the cached member permission map, or null when cacheOrgPerms did not write it (for
     * example on the root path).
     */
    private Map<String, Integer> getCachePermMap() {
        String permMap = getPageCache().get(KEY_PERMMAP);
        if (permMap == null) {
            return null;
        }
        return (Map<String, Integer>) SerializationUtils.fromJsonString(permMap, Map.class);
    }

    /**
     * Gives the effective permission of one organization. Root pages always get read-write.
     * Otherwise the member permission is lowered by the permission class. Read-only with class
     * no-permission gives no permission; read-write with class no-permission gives no permission,
     * and with class read-only gives read-only. Example: read-write with class read-only returns
     * read-only. An organization not in the map gets no permission.
     */
    private Integer getOrgMemberPerm(String memId) {
        if (Boolean.parseBoolean(this.getPageCache().get(KEY_ISROOT))) {
            return PermEnum.READWRITE.getValue();
        }
        // Ids are compared as strings because the JSON map keys are strings.
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        if (permNum != null) {
            Map<String, String> allOrgClassPermMap = getAllOrgClassPermMap();
            // 权限方案查看
            if (PermEnum.READONLY.getValue() == permNum &&
                    PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) {
                return PermEnum.NOPERM.getValue();
            }
            if (PermEnum.READWRITE.getValue() == permNum) {
                if (PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) {
                    return PermEnum.NOPERM.getValue();
                } else if (PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(allOrgClassPermMap.get(memId))) {
                    return PermEnum.READONLY.getValue();
                }
            }
            return permNum;
        }
        return PermEnum.NOPERM.getValue();
    }

    /**
     * Expands each cached pick with its scope into concrete (id, number) members through
     * MembRangeItem. A set removes duplicates when ranges overlap, so the returned order is not
     * the pick order. A missing or empty cache entry gives an empty list.
     */
    private List<Pair<Long, String>> getOrgIds(String key) {

        Set<Pair<Long, String>> orgids = new HashSet<>(16);
        String orgString = getPageCache().get(key);
        if (StringUtils.isNotEmpty(orgString)) {
            List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);

            for (Object orgObj : orgList) {
                Map<String, String> map = (Map<String, String>) orgObj;
                // A non-empty pid tells MembRangeItem that the pick is not top-level.
                MembRangeItem membItem = new MembRangeItem("bcm_entitymembertree",
                         Long.parseLong(map.get(ID)), map.get(NUMBER), Integer.parseInt(map.get("scope")), !StringUtils.isEmpty(map.get("pid")),getModelId());
                membItem.matchItems(e -> orgids.add(Pair.onePair((Long) e.id, e.number)));
            }
        }
        return new ArrayList<>(orgids);
    }

    /**
     * Narrows the expanded picks to those effective in the merge structure for scenario, year and
     * period. When any of model, year, scenario or period is missing, the list is returned
     * unfiltered.
     */
    private List<Pair<Long, String>> getOrgIdsByVersion(String key) {
        List<Pair<Long, String>> myOrgIds = getOrgIds(key);
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        if (myOrgIds.size() > 0 && model != null && year != null && scene != null && period != null) {
            List<DynamicObject> allFilterOrg = findAllParentOrgs(model.getLong("id"), myOrgIds.stream().map(e->e.p1).collect(Collectors.toList()));
            FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong(ID), scene.getLong(ID),
                    year.getString(NUMBER), period.getLong(ID));
            orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
            // Parents are included in the candidates because filterOrgsByMergeStruct judges
            // organizations together with their ancestors.
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);
            Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            myOrgIds.removeIf(e -> !effectOrgIds.contains(e.p1));
        }
        return myOrgIds;
    }

    /**
     * 1. 过滤无权限组织 ，2.全数据不平衡的情况，可以干掉只读成员，如：我的单位、对方单位下拉值
     *
     * @param isRemoveReadOnly
     * @return 过滤后的组织及提示信息
     */
    private Pair<List<Pair<Long, String>>, StringBuilder> filterCompanyByPerm(boolean isRemoveReadOnly, String key) {
        // Returns the versioned picks without organizations the user has no permission on, and
        // also without read-only ones when isRemoveReadOnly is set. It adds a message naming the
        // removed numbers. Example: A read-write, B read-only, C none, with isRemoveReadOnly true,
        // gives [A] and a message naming C, then B, then the "skipped" sentence.
        List<Pair<Long, String>> orgIds = getOrgIdsByVersion(key);
        Set<Pair<Long, String>> noPermOrg = new HashSet<>(16);
        Set<Pair<Long, String>> readOnlyOrg = new HashSet<>(16);
        for (Pair<Long, String> orgId : orgIds) {
            Integer memberPerm = getOrgMemberPerm(orgId.p1.toString());
            if (PermEnum.NOPERM.getValue() == memberPerm) {
                noPermOrg.add(orgId);
            } else if (PermEnum.READONLY.getValue() == memberPerm) {
                readOnlyOrg.add(orgId);
            }
        }
        StringBuilder msg = new StringBuilder();
        if (noPermOrg.size() > 0) {
            // removeAll works because Pair equality is used both here and in the sets above.
            orgIds.removeAll(noPermOrg);
            String nopermOrgNums = Joiner.on(",").join(noPermOrg.stream().map(e -> e.p2).collect(Collectors.toSet())
            );
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 无权,", "CheckMainPagePlugin_71", "fi-bcm-formplugin", new Object[0]), nopermOrgNums));
        }
        if (readOnlyOrg.size() > 0 && isRemoveReadOnly) {
            orgIds.removeAll(readOnlyOrg);
            String readonlyOrgNums = Joiner.on(",").join(readOnlyOrg.stream().map(e -> e.p2).collect(Collectors.toSet())
            );
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 只读,", "CheckMainPagePlugin_72", "fi-bcm-formplugin", new Object[0]), readonlyOrgNums));
        }
        // The closing sentence is added only when something was removed, so an empty message means
        // nothing was skipped.
        if (msg.length() > 0) {
            msg.append(ResManager.loadKDString("已跳过上述组织的操作。", "CheckMainPagePlugin_73", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(orgIds, msg);
    }

    /**
     * 读取数据的分页的配置
     */
    private void loadPageRowFromDB() {
        // Restores the page size stored by beforeClosed for this bill form. Without a stored
        // config the list keeps its default.
        BillList billList = (BillList) this.getView().getControl(CheckMainPagePlugin.ctl_billlistap);
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
    }

    /**
     * 检查智能合并的情况，如果智能合并默认币别流程处于提交状态，则不允许进行操作
     *
     * @param dos
     */
    private void checkAllInOneStatus(DynamicObjectCollection dos) {
        // Blocks changes to reconciliation entries when any involved merge entity has been
        // submitted in the all-in-one flow, by throwing with its number and name. When year,
        // period, scenario or model is missing, it only shows a tip and returns without checking.
        Pair<Long, String> year = getPairByCtl(dimKeys.get(1));
        Pair<Long, String> period = getPairByCtl(dimKeys.get(2));
        Pair<Long, String> scene = getPairByCtl(dimKeys.get(0));
        Pair<Long, String> model = getPairByCtl("model");

        if (year == null || period == null || scene == null || model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // When two records share a merge entity number, the later name wins; both names are the
        // same entity's.
        Map<String, String> nameMap = dos.stream()
                .collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k2));
        Set<String> orgs = dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        // One batch call returns the submitted flag for each distinct merge entity number.
        Map<String, Boolean> orgStatus = AllInOneUtils
                .isSubmittedBatch(model.p1, orgs,
                        scene.p1, year.p1, period.p1);

        for (Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
            if (entry.getValue()) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]), entry.getKey(), nameMap.get(entry.getKey())));
            }
        }
    }
}
