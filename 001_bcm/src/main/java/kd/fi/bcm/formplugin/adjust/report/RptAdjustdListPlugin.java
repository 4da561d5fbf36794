/*
 * Drives the list page for adjustment and elimination entries (`bcm_rptadjust`). A left
 * organisation tree, a set of dimension F7 fields and a bill list work together, sharing their
 * state through the page cache. `afterCreateNewData` fills model, scenario, year, period and
 * consolidation scheme from the user's saved selection or from the open parameters. It then builds
 * the tree, caches the tree and the chosen node, and refreshes the list. Tree clicks, scope
 * checkboxes, F7 changes and filter searches update page-cache keys such as `selectedNodeId`,
 * `cache_orgScope` and `selectorgs`, then call `refreshBillList`, which rebuilds the list filter
 * from those keys. Toolbar items open dialogs or start asynchronous operations, and their results
 * come back through `closedCallBack`, which mostly refreshes the list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBalanceCheckReportOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustContinueOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCreateLinkageOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.factory.AdjustFilterColumnFactory;
import kd.fi.bcm.formplugin.adjust.factory.AdjustSchemeContext;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整抵销分录列表插件
 */
@SuppressWarnings("all")
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin
        implements IDataPermControl, SetFilterListener, TreeNodeClickListener, FilterContainerInitListener, BeforeFilterF7SelectListener {

    /**
     * Shared logger used by the hyperlink, export and batch-log paths to record messages and
     * errors before they are rethrown or swallowed.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustdListPlugin.class);

    /**
     * The four base dimensions every list query needs; `collectDimensionF7Map` returns an empty
     * map unless all four have a value, and the export path throws if any one is missing.
     */
    protected static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period");
    /**
     * Dimensions registered as single-member F7s with `SingleF7TypeEnum.LEAF` in `initialize` and
     * restored from the user's saved selection in `initF7Value`; unlike `f7KEYS` it leaves out
     * model and adds currency.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
    private static final String model = "model";
    /**
     * Control key of the left organisation tree, used for focus, expand and click calls in the
     * search, click and tree-building code.
     */
    private static final String treeId = "treeview_entity";
    /**
     * Page-cache key for a byte-serialized `List<String>` of tree node ids the user has visited,
     * most recent last; `findCacheNode` reopens the last one and `expandAllSelected` expands the
     * parents of every one.
     */
    private static final String selectorgs = "selectorgs";
    /**
     * Page-cache key for the JSON list of node ids matched by the last quick search; while it is
     * null the previous/next buttons refuse to move and ask for a search first.
     */
    protected static final String ROWLLIST = "llist";
    /**
     * Page-cache key under which `initTree` stores the `TreeModel` with `ache2page`; search, click
     * and batch generation read it back with `TreeModel.toTreeModel`, so the tree must be built
     * before those run.
     */
    private static final String cache_treeorg = "cache_treeentity"; //组织树缓存
    /**
     * Page-cache key holding, as a string, the index within `ROWLLIST` of the match now focused;
     * `searchMember` resets it to "0".
     */
    protected static final String LFOCUS = "lfocus";

    /**
     * Model field keys of the two scope checkboxes; `propertyChanged` keeps them mutually
     * exclusive and maps each to a range value in `cache_orgScope`.
     */
    private static final String allsubordinate = "alllevel";
    private static final String directLevel = "directlevel";

    /**
     * Page-cache key whose value "detail" or "detail_link" switches the list to entry-level
     * display, which changes the visible columns and the fields kept by the data provider.
     */
    protected static final String DISPLAY_FLAG = "display_flag";


    /**
     * Close-callback ids of the selection dialog opened for the elimination and continue buttons;
     * `closedCallBack` sends both to `handleActionECs`.
     */
    private static final String action_elim = "action_elim";
    private static final String action_continue = "action_continue";

    /**
     * 组织树根节点缓存
     */
    private static final String cache_rootentity = "cache_rootentity";

    /**
     * Page-cache key of a JSON map from dimension key to selected id; it is written in
     * `afterCreateNewData` and updated when scenario, year or period change.
     */
    private static final String f7CACHEKEY = "f7Cache";
    /**
     * Maps an adjustment number to the text `packageData` shows in the `currencytext` column; a
     * missing number yields a null display value.
     */
    private Map<String, String> adjNumtocys = Maps.newHashMap();

    private static final String JOURNAL_TYPE = "journaltype";
    /**
     * Toolbar item keys for the three journal-type conversions, all routed by `itemClick` to
     * `batchChangeJournalType`.
     */
    private final static String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private final static String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private final static String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

    /**
     * Values stored under page-cache key `adjustListStype`: "1" selects the flat list style and
     * "0" the organisation-tree style.
     */
    private static final String adjust_ListType = "1";
    private static final String adjust_OrgTreeType = "0";

    /**
     * Holds the number and name of each selected row, keyed by primary key string, so
     * `handleOperationLog` can write one log line per row; being static, one map serves every
     * instance of this plugin, and it is reset to null after logging.
     */
    private static Map<String, ArrayList<String>> logMessageMap = null;

    /**
     * 判断当前这套体系是否启用了审批流,默认没有
     **/
    private boolean existAuditFlow = false;

    /**
     * Organisation-tree mode is forced outside the HW application; inside it, the tree is used
     * only when the cached style is exactly "0", so an empty cache there means the flat list.
     */
    private boolean isOrgTreeType() {
        return !ConfigServiceHelper.isHwApp() || "0".equals(getPageCache().get("adjustListStype"));
    }

    /**
     * Records the list style in the page cache and, when `isAotoUser` is true, also persists it to
     * the user's saved selection, clearing the only-model flag so the saved record keeps its
     * dimension values.
     */
    private void changeAdjListStype(String adjustType, boolean isAotoUser) {
        getPageCache().put("adjustListStype", adjustType);
        if (isAotoUser) {
            // The field list loaded here is the set of columns present on the selection object
            // that is saved back below.
            UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                    ApplicationTypeEnum.CM);
            user.setAdjustListType("1".equals(adjustType));
            user.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(user);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        BillList billList = (BillList) getView().getControl("billlistap");
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());

        PageRowCacheUtils.clearPageRowcache(getView().getPageId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.setBillFormId("bcm_rptadjust");
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);

        FilterContainer fc = getControl("filtercontainerap");

        fc.getContext();
        fc.setBillFormId("bcm_rptadjust");
        fc.setTitle(new LocaleString(ResManager.loadKDString("调整抵销分录序时簿", "RptAdjustdListPlugin_0",
                "fi-bcm-formplugin", new Object[0])));
        fc.addFilterContainerInitListener(this);
        fc.addBeforeF7SelectListener(this);

        // Scenario, year, period and currency are registered so their F7 pickers offer only leaf
        // members.
        final Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }



    /**
     * Adds the scheme filter columns built for the current model; with no model selected there is
     * nothing to build them from, so the container keeps its defaults.
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        if (getModelId() == 0) {
            return;
        }
        AdjustFilterColumnFactory filterFactory = new AdjustFilterColumnFactory(getModelId(), getView());
        filterContainerInitEvent.getSchemeFilterColumns().addAll(filterFactory.createSchemeFilterColumn());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        // When the `CMTraJur` feature flag is set, the multiple-currency column is hidden in every
        // mode.
        if(BlackListUtils.hasFeatureInCm("CMTraJur")) {
            for(IListColumn listColumn : e.getListColumns()) {
                if("multiplecurrency".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
            }
        }
        // 非分录列表隐藏分录列
        if (!"detail".equals(getPageCache().get(DISPLAY_FLAG)) && !"detail_link".equals(getPageCache().get(DISPLAY_FLAG))) {
            for (IListColumn listColumn : e.getListColumns()) {
                if ("id".equals(listColumn.getListFieldKey())
                        || "cancelsubmitter.name".equals(listColumn.getListFieldKey())
                        || "cancelsubmittime".equals(listColumn.getListFieldKey())
                        || "ratifier.name".equals(listColumn.getListFieldKey())
                        || "ratifytime".equals(listColumn.getListFieldKey())
                        || "cancelratifier.name".equals(listColumn.getListFieldKey())
                        || "cancelratifytime".equals(listColumn.getListFieldKey())
                        || "dseq".equals(listColumn.getListFieldKey())
                        || "sumary".equals(listColumn.getListFieldKey())
                        || "org".equals(listColumn.getListFieldKey())
                        || "account".equals(listColumn.getListFieldKey())
                        || "changetype".equals(listColumn.getListFieldKey())
                        || "mycompany".equals(listColumn.getListFieldKey())
                        || "icorg".equals(listColumn.getListFieldKey())
                        || "multigaap".equals(listColumn.getListFieldKey())
                        || "process".equals(listColumn.getListFieldKey())
                        || "entrysource".equals(listColumn.getListFieldKey())
                        || "allshareorg".equals(listColumn.getListFieldKey())
                        || "currencytext".equals(listColumn.getListFieldKey())
                        || "dim1".equals(listColumn.getListFieldKey())
                        || "dim2".equals(listColumn.getListFieldKey())
                        || "dim3".equals(listColumn.getListFieldKey())
                        || "dim4".equals(listColumn.getListFieldKey())
                        || "dim5".equals(listColumn.getListFieldKey())
                        || "dim6".equals(listColumn.getListFieldKey())
                        || "debit".equals(listColumn.getListFieldKey())
                        || "audittrail.name".equals(listColumn.getListFieldKey())
                        || "credit".equals(listColumn.getListFieldKey())
                ) {
                    if ("debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
                        ((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
                        ((DecimalListColumn) listColumn).setZeroShow(false);
                    }
                    listColumn.setVisible(0);
                }
                // The status column becomes a hyperlink only when an audit flow exists;
                // `hyperLinkClick` then opens the status history for that row.
                if ("status".equals(listColumn.getListFieldKey()) && isExistAuditFlow()) {
                    listColumn.setHyperlink(true);
                }
            }
        } else {
            // Detail mode: cancel-submit and ratify history columns are hidden, while core entry
            // fields get `setVisible(63)`, the value this method uses to show a column, as opposed
            // to 0 for hiding.
            for (IListColumn listColumn : e.getListColumns()) {
                if ("cancelsubmitter.name".equals(listColumn.getListFieldKey())
                        || "cancelsubmittime".equals(listColumn.getListFieldKey())
                        || "ratifier.name".equals(listColumn.getListFieldKey())
                        || "ratifytime".equals(listColumn.getListFieldKey())
                        || "cancelratifier.name".equals(listColumn.getListFieldKey())
                        || "cancelratifytime".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
                if ("id".equals(listColumn.getListFieldKey())
                        || "dseq".equals(listColumn.getListFieldKey())
                        || "sumary".equals(listColumn.getListFieldKey())
                        || "org".equals(listColumn.getListFieldKey())
                        || "account".equals(listColumn.getListFieldKey())
                        || "changetype".equals(listColumn.getListFieldKey())
                        || "mycompany".equals(listColumn.getListFieldKey())
                        || "icorg".equals(listColumn.getListFieldKey())
                        || "multigaap".equals(listColumn.getListFieldKey())
                        || "modifier.name".equals(listColumn.getListFieldKey())
                        || "dim1".equals(listColumn.getListFieldKey())
                        || "dim2".equals(listColumn.getListFieldKey())
                        || "dim3".equals(listColumn.getListFieldKey())
                        || "dim4".equals(listColumn.getListFieldKey())
                        || "dim5".equals(listColumn.getListFieldKey())
                        || "dim6".equals(listColumn.getListFieldKey())
                        || "debit".equals(listColumn.getListFieldKey())
                        || "credit".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(63);
                }
                // These source and process columns stay hidden even in detail mode, after the
                // earlier check may have shown some of them.
                if ("process".equals(listColumn.getListFieldKey())
                        || "currencytext".equals(listColumn.getListFieldKey())
                        || "entrysource".equals(listColumn.getListFieldKey())
                        || "extendfrom".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
                // My-company and multi-GAAP columns show only if the current model defines those
                // dimensions.
                if ("mycompany".equals(listColumn.getListFieldKey()) && !DimensionServiceHelper.existsMyCompanyDim(getModelId())) {
                    listColumn.setVisible(0);
                }
                if ("multigaap".equals(listColumn.getListFieldKey()) && !DimensionServiceHelper.existsMGMultiGAAPDim(getModelId())) {
                    listColumn.setVisible(0);
                }
                // The model id comes from the `KEY_MODEL_ID` open parameter, not from
                // `getModelId()`; user-defined dimensions the model has stay shown and other
                // `dimN` columns are hidden, so a model defining dim1 and dim2 hides dim3 to dim6.
                Object modelid = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
                if (DimensionServiceHelper.getExitUserDefinedDim(modelid).contains(listColumn.getListFieldKey())) {
                    listColumn.setVisible(63);
                } else if (listColumn.getListFieldKey() != null
                        && listColumn.getListFieldKey().startsWith("dim")) {
                    listColumn.setVisible(0);
                }
            }
        }
    }

    /**
     * Entry-level `adjustdata.*` fields that the custom data provider gave a property of their
     * own; `beforePackageData` adds their properties to each page's data type, and in header mode
     * they are removed from the query.
     */
    private List<ListField> newListFields = new ArrayList<>(10);

    private final static String btn_sharesetting = "btn_sharesetting";
    private final static String btn_shareentrysearch = "btn_shareentrysearch";
    private final static String action_delete = "action_delete";

    @Override
    public void packageData(PackageDataEvent e) {
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "currencytext":
                    e.setFormatValue(adjNumtocys.get(e.getRowData().getString("number")));
                    break;
                case "debit":
                case "credit":
                    // 格式化借贷金额
                    DynUtils.formatNumber(e);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        String displayFlag = getPageCache().get(DISPLAY_FLAG);
        if ("detail".equals(displayFlag) || "detail_link".equals(displayFlag)) {
            // 分录列表主要部分展示
            DynamicObjectCollection pageData = e.getPageData();
            DynamicObjectType dt = pageData.getDynamicObjectType();
            for (ListField listField : newListFields) {
                if ("adjustdata.id".equals(listField.getFieldName())
                        || "adjustdata.dseq".equals(listField.getFieldName())
                        || "adjustdata.sumary".equals(listField.getFieldName())
                        || "adjustdata.org".equals(listField.getFieldName())
                        || "adjustdata.account".equals(listField.getFieldName())
                        || "adjustdata.entryaudittrail".equals(listField.getFieldName())
                        || "adjustdata.entrydatasort".equals(listField.getFieldName())
                        || "adjustdata.entrycurrency".equals(listField.getFieldName())
                        || "adjustdata.changetype".equals(listField.getFieldName())
                        || "adjustdata.mycompany".equals(listField.getFieldName())
                        || "adjustdata.icorg".equals(listField.getFieldName())
                        || "adjustdata.multigaap".equals(listField.getFieldName())
                        || "adjustdata.dim1".equals(listField.getFieldName())
                        || "adjustdata.dim2".equals(listField.getFieldName())
                        || "adjustdata.dim3".equals(listField.getFieldName())
                        || "adjustdata.dim4".equals(listField.getFieldName())
                        || "adjustdata.dim5".equals(listField.getFieldName())
                        || "adjustdata.dim6".equals(listField.getFieldName())
                        || "adjustdata.debit".equals(listField.getFieldName())
                        || "adjustdata.credit".equals(listField.getFieldName())
                        || "adjustdata.merge".equals(listField.getFieldName())
                ) {
                    dt.addProperty(listField.getFieldProp());
                }
            }
        }
    }

    /**
     * Linear search of the provider's entry fields by full name, such as "adjustdata.debit"; it
     * returns false until the data provider has run.
     */
    protected boolean isContainField(String key) {
        for (ListField listField : newListFields) {
            if (key.equals(listField.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProviderExt4Adjust() {
            @Override
            public void setListFields(List<ListField> listFields) {
                // Each recognised `adjustdata.*` field gets a new property named after the field
                // and is recorded in `newListFields`; `continue` skips the later checks once a
                // match is found.
                for (ListField listField : listFields) {
                    if ("adjustdata.id".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.id");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dseq".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dseq");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.sumary".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.sumary");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.org".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.org");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.account".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.account");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.entryaudittrail".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.entryaudittrail");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.entrydatasort".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.entrydatasort");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.entrycurrency".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.entrycurrency");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.changetype".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.changetype");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.mycompany".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.mycompany");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.icorg".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.icorg");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.multigaap".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.multigaap");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim1".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim1");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim2".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim2");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim3".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim3");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim4".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim4");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim5".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim5");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.dim6".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim6");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.debit".equals(listField.getFieldName())) {
                        // Debit and credit get a `DecimalProp` with zero display turned off, so
                        // zero amounts show blank rather than 0.
                        DecimalProp dp = new DecimalProp();
                        dp.setZeroShow(false);
                        dp.setName("adjustdata.debit");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.credit".equals(listField.getFieldName())) {
                        DecimalProp dp = new DecimalProp();
                        dp.setZeroShow(false);
                        dp.setName("adjustdata.credit");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("adjustdata.merge".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.merge");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    // The business-type combo property is cloned and its items replaced with the
                    // types defined for the current model (value from `p2`, label from `p1`); any
                    // failure, including the clone, surfaces as a `KDBizException`.
                    if ("bussnesstype".equals(listField.getFieldName())) {
                        try {
                            ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
                            List<ValueMapItem> comboItems = new ArrayList<>();
                            List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(RptAdjustdListPlugin.this.getModelId(), false);
                            for (Pair<LocaleString, String> pair : bussinessType) {
                                comboItems.add(new ValueMapItem(null, pair.p2, pair.p1));
                            }
                            comboProp.setComboItems(comboItems);
                            listField.setSrcFieldProp(comboProp);
                            continue;
                        } catch (Exception e) {
                            throw new KDBizException(ThrowableHelper.toString(e));
                        }
                    }
                }
                // In header mode the entry fields are taken out of the query fields, so the list
                // reads only header columns; detail modes keep them.
                if (!"detail".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))
                        && !"detail_link".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))) {
                    listFields.removeAll(newListFields);
                }
                super.setListFields(listFields);
            }
        });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = getControl("filtercontainerap");
        fc.addSearchClickListener(this::doRefreshBillList);

        TreeView orgTreeView = getControl(treeId);
        orgTreeView.addTreeNodeClickListener(this);
        BillList billList = getView().getControl("billlistap");
        billList.addHyperClickListener(this::hyperLinkClick);
        // 列表树快捷查找按钮定位
        addClickListeners("searchbefore", "searchnext");

        Search sl = getControl("entitysearchap");
        // Enter in the organisation search box: blank text clears the stored matches and shows a
        // tip; otherwise the text is trimmed and lower-cased with the English locale before
        // matching.
        sl.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                getPageCache().put(ROWLLIST, null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        });
        // The catalog and scheme fields may not exist on every form layout, so their F7 listeners
        // are attached only when the control is found.
        BasedataEdit templatecatalog = getControl("templatecatalog");
        if(templatecatalog != null) {
            templatecatalog.addBeforeF7SelectListener(this);
        }
        BasedataEdit cslscheme = getControl("cslscheme");
        if(cslscheme != null) {
            cslscheme.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 组织快捷查找
     *
     * @param text 查询的关键字
     **/
    private void searchMember(String text) {
        // Finds every descendant of the root whose name contains the text, ignoring case, stores
        // their ids for previous/next stepping, then focuses the first match and expands its
        // ancestors.
        TreeView treeView = getControl(treeId);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(getPageCache(), cache_treeorg);
        // The tree is read from the page cache; if `initTree` has not cached one, for example with
        // no model chosen, the search fails with a no-data message.
        if (treeModel == null) {
            throw new KDBizException(ResManager.loadKDString("暂无相关数据。", "RptAdjustdListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        ITreeNode<?> root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        List<String> list = new ArrayList<>(lists.size());
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        if (list.size() > 0) {
            // Storing the match list and resetting the index to "0" lets `searchbefore` and
            // `searchnext` step from the first match.
            getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            getPageCache().put(LFOCUS, "0");
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            // Firing `treeNodeClick` as well as focusing runs this plugin's tree click handler, so
            // the list and business types follow the matched organisation.
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            // Walks up from the match's parent, expanding each ancestor until one with no parent
            // is reached; for C under B under root A it expands B, then A, then stops.
            while (parentId!=null) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }

        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RptAdjustdListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 监听按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Steps through the stored search matches, moving the index one back or forward, refusing
        // at either end, and then focuses, clicks and expands the tree as `searchMember` does.
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            // 组织快捷查找按钮事件
            int rowCount = 0;
            TreeView treeView = getControl(treeId);
            TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
            String rowcache = getPageCache().get(ROWLLIST);
            String count = getPageCache().get(LFOCUS);
            // A missing index is treated as 0, the first match.
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                        "RptAdjustdListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The stored ids were written as strings by `searchMember`; `String.valueOf` below
            // turns the element back into the node id whatever type the JSON read produces.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            if ("searchbefore".equals(key)) {
                // With three matches the index runs 0 to 2: previous at 0 and next at 2 only show
                // a tip and leave the focus unchanged.
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "RptAdjustdListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                --rowCount;
            } else if ("searchnext".equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "RptAdjustdListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                ++rowCount;
            }
            String focusnode = String.valueOf(rowList.get(rowCount));
            getPageCache().put(LFOCUS, String.valueOf(rowCount));
            ITreeNode<?> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            while (parentId!=null) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        }
    }

    public TreeModel getTreeModel() {
        // Memoised per thread under "getTreeModel", so repeated calls in one request deserialize
        // the cached tree only once.
        return (TreeModel) ThreadCache.get("getTreeModel", () -> TreeModel.toTreeModel(getPageCache(), cache_treeorg));
    }

    /**
     * 获取TreeView中选择的组织范围
     *
     * @return
     */
    private Set<Long> getResolvedSelectOrgRange() {
        // Expands the selected node by the chosen scope (`VALUE_10` when no scope is cached),
        // then, if a dictionary node set is cached, keeps only ids in that set whose Entity
        // permission is not `NOPERM`.
        SchemeContext schemeContext = new SchemeContext(getModelId());
        DimensionScope ds = new DimensionScope(Long.toString(getModelId()),
                schemeContext.getDimensionByNumber("Entity"));
        String orgScope = getPageCache().get("cache_orgScope");
        ds.addDimeMemRange(LongUtil.toLong(getPageCache().get("selectedNodeId")),
                orgScope == null ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(orgScope));

        Set<Long> resolveScopeIds = ds.getResolveScopeIds();
        // An empty expansion is returned at once, so the query it feeds finds no organisations.
        if (CollectionUtil.isEmpty(resolveScopeIds)) {
            return resolveScopeIds;
        }
        Set<String> dictNodeSet = TreeModel.getDictNodeSet(getPageCache());
        if (!CollectionUtil.isEmpty(dictNodeSet)) {
            resolveScopeIds.removeIf(orgId -> (!(dictNodeSet.contains(Long.toString(orgId)))
                    || (PermEnum.NOPERM.getValue() == AdjustmentServiceHelper
                    .getDimensionNoPermAndRead(getModelId(), orgId, "Entity"))));
        }
        return resolveScopeIds;
    }

    /**
     * 列表超链接事件
     *
     * @param hyperLinkClickEvent
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Runs the permission check for this entity, reloads the clicked row, opens the entry page
        // for the number column or the status history for the status column, and records a success
        // or failure log line named from number and name.
        String entityId = getView().getEntityId();
        doCheckPermission(entityId, "47150e89000000ac");
        String fieldName = hyperLinkClickEvent.getFieldName();
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        // The row is queried again because it may have been deleted since the list page was
        // loaded; in that case the user is told to refresh.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFilter("id", "=", pkId).toArray());
        if (null == dynamicObject) {
            getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String opName = OpItemEnum.LOOKUP.getName();
        String objNumber = number + " " + name;
        try {
            if ("number".equals(fieldName)) {
                openAdjustPage(pkId);
            } else if ("status".equals(fieldName)) {
                openDealInfoPage(pkId);
            }
            writeSuccessLog(opName, objNumber);
        } catch (Exception e) {
            writeFailLog(opName, objNumber);
            log.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private void openDealInfoPage(Object pkId) {
        // Opens the status-history form modally for the clicked adjustment id, passing `module`
        // "2".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("mcid", pkId);
        parameter.setCustomParam("module", "2");
        parameter.setFormId("bcm_viewdealinfo");
        parameter.setCaption(ResManager.loadKDString("分录状态历史查看", "RptAdjustdListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    private void openAdjustPage(Object pkId) {
        // Opens the entry form for one adjustment in a main-view tab, reusing the tab if it is
        // already open. Before that, it serialises an `AdjustModel` with permission class, linkage
        // and currency information and chooses view or edit status from the organisation's
        // permission.
        String sProcess = "";
        DynamicObject col = (DynamicObject) this.getModel().getValue(model);
        QFilter qFilter = new QFilter(model, "=", col.getLong("id"));
        qFilter.and("id", "=", pkId);
        // The header is reloaded within the current model; a null result means the record no
        // longer exists here, and only a tip is shown.
        DynamicObject solu = QueryServiceHelper.queryOne("bcm_rptadjust", "process,entrysource,linkcreatetype", qFilter.toArray());
        //判断调整分录是否被删除，如果被删除，则提示
        if (solu != null) {
            sProcess = solu.getString("process");
            AdjustModel am = getAdjustModel(pkId);
            //获取主界面
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            //用于做唯一key
            boolean isLinkagePage = solu.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                    || solu.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            // The page id joins this page id, app id, user id, the adjustment id and "link" or
            // "source", so reopening the same entry reaches the same tab, while the linkage and
            // source views of one id keep separate tabs.
            String pageId = this.getView().getPageId() + getBizAppId() + getUserId() + "-" + am.getId() + (isLinkagePage ? "link" : "source");
            //是否已经打开指定界面
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setPageId(pageId);

                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");

                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
                param.setCustomParam("opentype", opentype);

                param.setCustomParam("model", col.getLong("id"));
                param.setCustomParam("modelNumber", col.getString("number"));

                param.setCustomParam("OpenSource", "hyperLink");
                // The tree node passed on is the adjustment's own owning organisation when a model
                // was loaded, and otherwise the node selected in this list.
                param.setCustomParam("selectedNodeId", am == null ? getPageCache().get("selectedNodeId") : am.getBelongOrg().toString());
                param.setCustomParam("process", sProcess);
                param.setCustomParam("templatecatalog", am != null ? am.getTemplatecatalog() : null);
                param.setCustomParam("inputMode", "summoney");
                DynamicObject cslscheme = (DynamicObject) getModel().getValue("cslscheme");
                param.setCustomParam("cslscheme", cslscheme != null ? cslscheme.getLong("id") : null);
                param.setCustomParam("read", getPageCache().get("read")); // 是否只读
                AdjustModel adjust = null;
                // Without a loaded model a default one is built; a loaded model with a non-zero
                // check-record id first has its check-record details filled in.
                if (am == null) {
                    adjust = buildDefaultAdjustModel(null, new AdjustModel());
                } else {
                    if (am.getCheckrecordId() != 0L) {
                        setCheckrecordInfo(am);
                    }
                    adjust = am;
                }
                adjust.put("isIncludeLinkage", isLinkagePage);
                // Adds the permission class to the model and may override the `read` parameter set
                // above with "true" if the row was flagged read-only by `addPermClassFilter`.
                putPermClassCache(adjust, param, pkId);
                if (isLinkagePage) {
                    param.setCustomParam("yearNum", MemberReader.findFyMemberById(getModelId(), am.getYearId()).getNumber());
                    param.setCustomParam("periodId", am.getPeriodId());
                }
                adjust.setLinkCreateType(solu.getString("linkcreatetype"));
                param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);//多币种赋值在获取model之后
                param.setFormId("bcm_adjustoffset_entry");
                // The highest group index of the adjustment's entries is passed on as `maxgroup`.
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("isLinkPage", isLinkagePage);
                // 传入序列化的byte
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

                param.setCaption(isLinkagePage ? ResManager.loadKDString("联动分录", "RptAdjustdListPlugin_10",
                        "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("调整抵销分录",
                        "RptAdjustdListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                // The "openPage" close callback makes `closedCallBack` refresh this list when the
                // entry tab closes.
                param.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "openPage"));

                // Status is view-only when the organisation selected in the tree is read-only for
                // the user, and edit otherwise.
                if (checkOrgMemberIsOnlyRead(getPageCache().get("selectedNodeId"))) {
                    param.setStatus(OperationStatus.VIEW);
                } else {
                    param.setStatus(OperationStatus.EDIT);
                }
                //如果父视图为空，则用此视图
                if (parentView == null) {
                    this.getView().showForm(param);
                    //否则用父视图打开
                } else {
                    parentView.showForm(param);
                    this.getView().sendFormAction(parentView);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。", "RptAdjustdListPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void putPermClassCache(AdjustModel adjust, FormShowParameter param, Object pkId) {
        // Copies the record's permission class onto the model and marks the page read-only when
        // the id is in the page's cached `readOnly` list; `pkId` is cast to `Long`, so the primary
        // key must be a `Long`.
        DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", (Long) pkId, getModelId());
        if (perm != null) {
            adjust.setPermClass(perm.get("permclass"));
        }
        //判断单据是否为只读
        String readOnly = getPageCache().get("readOnly");
        if (null != readOnly) {
            List<Long> onlyRead = (List<Long>) SerializationUtils.fromJsonString(readOnly, List.class);
            if (onlyRead.contains(pkId)) {
                param.setCustomParam("read", "true");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        checkGradeOrgScheme();
        if (!isMergeOpenView() && !isIntrOpenView() && !isInvOpenView()) {
            initF7Value();
        } else {
            setPageDimForMergeOpenView();
        }

        Map<String, Object> f7KeyMap = new HashMap<String, Object>(16);

        for (String key : f7KEYS) {
            String f7id = UserSelectUtil.getF7SelectId(getView(), key);
            if (!StringUtils.isEmpty(f7id)) {
                f7KeyMap.put(key, f7id);
            }
        }
        // With no model the page stops here, leaving tree and list empty until a model is chosen.
        if (getModelId() == 0L) {
            return;
        }
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
        // 查询用户选择
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM);
        // Restores the saved list style into the page cache only; `false` means nothing is written
        // back to the user's selection.
        this.changeAdjListStype(user.isAdjustListType() ? "1" : "0", false); // 初始化一次

        // Copy/share opens must set their dimensions before the tree is built; `setBusinessType`
        // needs the tree's focused node, and the list refresh needs the `selectedNodeId` that
        // `initTree` writes.
        initCopyFromPage();
        refreshTree();
        setBusinessType();
        //控制菜单
        setVisilble();
        refreshBillList();
        loadPageRowFromDB();
        // Feature flags `CMTraJur` and `CMLink` hide their groups of linkage and share buttons;
        // `refreshRigthList` hides them again on every refresh.
        if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
            this.getView().setVisible(false,new String[]{"btn_entrysearch","btn_createlinkage","btn_sharefromother","btn_shareentrysearch","adjustcvtsetting"});
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(false,new String[]{"btn_entrysearch","btn_createlinkage","btn_detail_link","btn_checkTarLinkRepeat"});
        }
    }

    /**
     * These three checks read the `enterType` open parameter, which marks the merge, intercompany
     * and investment entry points respectively.
     */
    private boolean isMergeOpenView() {
        return getFormCustomParam("enterType") != null && "mergeView".equals(getFormCustomParam("enterType"));
    }

    private boolean isIntrOpenView() {
        return getFormCustomParam("enterType") != null && "intrView".equals(getFormCustomParam("enterType"));
    }

    private boolean isInvOpenView() {
        return getFormCustomParam("enterType") != null && "invView".equals(getFormCustomParam("enterType"));
    }

    /**
     * Takes model, scenario, year, period and organisation from open parameters (note the key
     * "perioId"). Each is cast to a primitive `long`, so all must be present `Long` values. It
     * sets the consolidation scheme from the organisation's member record.
     */
    private void setPageDimForMergeOpenView() {
        long modelId = (long) getFormCustomParam("modelId");
        long scenarioId = (long) getFormCustomParam("scenarioId");
        long yearId = (long) getFormCustomParam("yearId");
        long periodId = (long) getFormCustomParam("perioId");
        long orgId = (long) getFormCustomParam("selectedOrgid");
        // 获取上下文中的体系/情景/年度/期间/组织
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", scenarioId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getModel().setValue("cslscheme",
                QueryServiceHelper.queryOne(
                                "bcm_entitymembertree",
                                "cslscheme",
                                new QFilter[]{new QFilter("id", "=", orgId)})
                        .get("cslscheme"));

        // Seeding `selectorgs` with only this organisation makes `findCacheNode` choose it when
        // the tree is built.
        List<String> selectnodes = new ArrayList<>(10);
        Map<String, String> batch = new HashMap<String, String>(16);
        selectnodes.add(String.valueOf(orgId));
        batch.put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        getPageCache().put(batch);
        getPageCache().put("selectedNodeId", String.valueOf(orgId));
    }

    private void setVisilble() {
        // Hides the entry-level filter fields, ignoring any failure if they are absent. The
        // linkage button shows only when `isCM017()` holds, and the currency field only on
        // copy-from pages.
        try {
            this.getView().setVisible(false,
                    new String[]{"dseq", "sumary", "org", "account", "changetype", "mycompany", "icorg", "debit", "credit"});
        } catch (Exception e) {
            // ignore
        }
        if(!isCM017()) {
            this.getView().setVisible(false, new String[]{"btn_createlinkage"});
        }
        this.getView().setVisible(isCopyFrom(), new String[]{"currency"});
    }

    private void setBusinessType() {
        // Uses the tree's focused node to decide whether the business-type combo offers leaf or
        // non-leaf types; a cached scope means a level scope is in force. With no focused node the
        // combo is left as is.
        TreeView tree = getControl(treeId);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            boolean isleaf = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_entitymembertree",
                    "isleaf").getBoolean("isleaf");
            boolean iscontainslevel = getPageCache().get("cache_orgScope") != null;
            AdjustModelUtil.setBusinessType(getModel(), (ComboEdit) getControl("bussnesstype"), getModelId(),
                    isleaf, false, null, iscontainslevel);
        }
    }

    /**
     * Restores the dimension F7s from the user's saved selection. A `selectedOrgid` open parameter
     * overrides the scheme with that organisation's own scheme, and also becomes both the user's
     * saved entity and the selected node.
     */
    private void initF7Value() {
        // 从用户选择中初始化界面值
        refreshBillByUserSelect(dimKeys, false);
        String selectedOrgid = (String) getFormCustomParam("selectedOrgid");
        if (StringUtil.isEmptyString(selectedOrgid)) {
            initCslschemeValue(String.valueOf(getModelId()), false);
        } else {
            getModel().setValue("cslscheme", QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(selectedOrgid))}).get("cslscheme"));
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
            getPageCache().put("selectedNodeId", selectedOrgid);
        }
    }

    /**
     * Copy-from pages (page id prefix "copyFrom") hide the selection panel, lock the model, and
     * take dimensions from the caller with currency "DC". The year and period are then moved to
     * the previous period and the caller's scope flags and organisation are applied.
     */
    private void initCopyFromPage() {
        if (this.getView().getPageId().startsWith("copyFrom")) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
            // Global parameter `P003` also hides the journal-type and business-type fields.
            if(ConfigServiceHelper.getGlobalBoolParam("P003")) {
                this.getView().setVisible(false, new String[]{JOURNAL_TYPE, "bussnesstype"});
            }
            this.getView().setEnable(false, new String[]{model});
            FormShowParameter parameter = this.getView().getFormShowParameter();
            getModel().setValue(model, parameter.getCustomParam("KEY_MODEL_ID"));
            getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
            getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
            getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
            getModel().setValue("cslscheme", parameter.getCustomParam("cslscheme"));
            getModel().setValue("currency", MemberReader.findCurrencyMemberByNum(getCurModelNumber(), "DC").getId());

            // 将复制的年度及期间转化为上一期间
            String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(getCurModelNumber(), ((DynamicObject) getModel()
                    .getValue("year")).getString("number"), ((DynamicObject) getModel().getValue("period")).getString("number"), true);
            if (lastPeriod[0] != null) {
                getModel().setValue("year", MemberReader.findFyMemberByNum(getCurModelNumber(), lastPeriod[0]).getId());
                getModel().setValue("period",
                        MemberReader.findPeriodMemberByNum(getCurModelNumber(), lastPeriod[1]).getId());
            }
            refreshOrgScope(parameter.getCustomParam(directLevel), parameter.getCustomParam(allsubordinate),
                    parameter.getCustomParam("bcm_entitymembertree"));
        } else if (this.isShareFrom()) { // 共享打开时隐藏选择面板并带入维度
            this.getView().setVisible(false, new String[]{"flexpanelap"});
            if(ConfigServiceHelper.getGlobalBoolParam("P003")) {
                this.getView().setVisible(false, new String[]{JOURNAL_TYPE, "bussnesstype"});
            }
            this.getView().setEnable(false, new String[]{model, "scenario", "period", "year"});
            FormShowParameter parameter = this.getView().getFormShowParameter();
            getModel().setValue(model, parameter.getCustomParam("KEY_MODEL_ID"));
            getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
            getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
            getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
        }
    }

    private void refreshOrgScope(Object directLevelValue, Object allsubordinateValue, Object selectedNodeId) {
        // Direct level wins when both flags are "true" and maps to `VALUE_30`; all-subordinate
        // alone maps to `VALUE_50`; neither leaves no cached scope, which
        // `getResolvedSelectOrgRange` treats as `VALUE_10`.
        getPageCache().remove("cache_orgScope");
        if (directLevelValue != null && "true".equals(directLevelValue + "")) {
            getModel().setValue(directLevel, true);
            getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_30.getValue()));
        } else if (allsubordinateValue != null
                && "true".equals(allsubordinateValue + "")) {
            getModel().setValue(allsubordinate, true);
            getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_50.getValue()));
        }
        if (selectedNodeId != null) {
            getPageCache().put("selectedNodeId", selectedNodeId + "");
        }
    }

    private void refreshTree() {
        // Rebuilds the tree only when a model is selected; otherwise the existing tree stays
        // untouched.
        Long modelId = 0L;
        DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue(model);
        if (null != modelDynamicObject) {
            modelId = modelDynamicObject.getLong("id");
            buildLeftTree(modelId);
        }
    }

    /**
     * 构建组织树,并默认选中树一节点。 步骤1：加载组织树的所有节点，并构建TreeModel树形。 步骤2：加载缓存中的选中节点ID。 步骤3：
     * 根据加载的节点信息转换TreeModel组织树。
     *
     * @param modelid 体系ID
     */
    private void buildLeftTree(Long modelid) {
        // The org tree is built for the chosen show type. A null root means the user has no
        // organisation members, so the tree is cleared with a tip. Otherwise the root and the
        // nodes visited by `iterate(1, …)` are marked opened before display.
        String showType = (String) getModel().getValue("showorgtype");
        AbstractTreeNode<Object> root = (AbstractTreeNode) initOrgTree(modelid, showType, false, false);
        if (root == null) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "AbstractChkListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            TreeView tree = getControl(treeId);
            tree.deleteAllNodes();
            return;
        }
        root = (OrgTreeNode) TreeBuilder.setOpen(root);
        root.SetIsOpened(true);
        root.iterate(1, child -> {
            AbstractTreeNode<Object> temp = (AbstractTreeNode<Object>) child;
            temp.SetIsOpened(true);
        });
        initTree(root);
    }

    private void initTree(AbstractTreeNode<Object> root) {
        // Renders the tree, then (if the root has children) focuses the remembered node, records
        // it as selected, sets write permission, expands visited nodes and caches the tree and
        // root id. A childless root returns early, so none of that cache state is written.
        TreeView tree = getControl(treeId);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            // 更新选择的组织节点
            getPageCache().put("selectedNodeId", selectnode.getId());
            // 管理员/读写权限可写
            setDataPerm(isModelManager(getModelId()) || getCachePermMap().getOrDefault(selectnode.getId(), PermEnum.READWRITE.getValue()) == PermEnum.READWRITE.getValue());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), cache_treeorg);
            getPageCache().put(cache_rootentity, root.getId());
        }
    }

    /**
     * Picks the node to focus. A visited list in `selectorgs` wins (its last entry), else the
     * user's last saved organisation, which then seeds `selectorgs`. A breadth-first search
     * confirms the id is in this tree, falling back to the root's first child or, if childless,
     * the root itself.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // 优先级, 共享写入的缓存---> 用户上次选择的组织 ---> 组织树第一个节点
        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), this.getModelId(), false, false);
        if (null != getPageCache().get(selectorgs)) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
            selectnode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>(10);
            selectnodes.add(selectnode);
            getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        List<ITreeNode<Object>> rootChildren = root.getChildren();
        // The breadth-first search runs only for a remembered id other than the root; an id not
        // found, for example from another scheme, falls through to the first-child fallback below.
        if (selectnode != null && !selectnode.equals(root.getId())) {

            getPageCache().put("selectedNodeId", selectnode);
            // 需要防止缓存的id不正确
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectnode)) {
                    return new TreeNode(node.getParent().getId(), node.getId(), "");
                } else {
                    List<ITreeNode<Object>> children = node.getChildren();
                    if (children.size() != 0) {
                        queue.addAll(children);
                    }
                }
            }
            if (rootChildren != null && rootChildren.size() > 0) {
                ITreeNode<Object> temp = rootChildren.get(0);
                getPageCache().put("selectedNodeId", temp.getId());
                return new TreeNode("0", temp.getId(), temp.getName());
            } else {
                // With no children the root is focused and `selectedNodeId` becomes "0", which
                // `showSearchView` treats as no organisation.
                getPageCache().put("selectedNodeId", "0");
                return new TreeNode("0", root.getId(), root.getName());
            }
        } else {
            if (rootChildren != null && rootChildren.size() > 0) {
                ITreeNode<Object> temp = rootChildren.get(0);
                getPageCache().put("selectedNodeId", temp.getId());
                return new TreeNode("0", temp.getId(), temp.getName());
            } else {
                return new TreeNode("0", root.getId(), root.getName());
            }
        }
    }

    /**
     * For each visited id, walks up the parent chain expanding every ancestor below the root; ids
     * not in this tree and the root itself are skipped.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        if (null != getPageCache().get(selectorgs)) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeid : selects) {
                OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
                    continue;
                }
                String parentid;
                for (parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent()
                        .getId()) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        BillList billList = (BillList) getControl("billlistap");
        if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Clearing the consolidation scheme is undone by writing the old id back, which runs
            // this handler again with a non-null value.
            if (newValue == null && oldValue != null) {
                getModel().setValue(((Object) e.getProperty()).toString(), oldValue.getLong("id"));
                return;
            }
        }
        if ("showorgtype".equals(propertyName)) {
            String showType = (String) getModel().getValue("showorgtype");
            // The show type is cached and the tree rebuilt, since it decides how `initOrgTree`
            // lays out organisations.
            getPageCache().put("showorgtype", showType);
            refreshTree();
        } else if ("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName)
                || "period".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String key = e.getProperty().getName();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // A cleared base dimension is restored to its old id, and a change to the same primary
            // key is ignored so nothing is rebuilt.
            if (newValue == null && oldValue != null) {
                getModel().setValue(((Object) e.getProperty()).toString(), oldValue.getLong("id"));
                return;
            }
            if ((newValue != null && oldValue != null) && (newValue.getPkValue().equals(oldValue.getPkValue()))) {
                return;
            }
            String f7Str = getPageCache().get(f7CACHEKEY);
            Map<String, Object> f7KeyMap = new HashMap<String, Object>();
            if (f7Str != null) {
                f7KeyMap = SerializationUtils.fromJsonString(f7Str, Map.class);
            }
            switch (key) {
                case "model":
                    loadPageRowFromDB();
                    // The new model id goes into the thread cache under "getModelId" for the rest
                    // of this request; the other dimensions are reset for the new model unless
                    // this is a copy or share page.
                    ThreadCache.put("getModelId", newValue.getLong("id"));
                    if (!isCopyFrom() && !isShareFrom()) {
                        propertyChangedModelUse(dimKeys);
                    }
                    refreshCommonDim();
                    f7KeyMap.clear();
                    // Every cached organisation and audit-permission value belonged to the old
                    // model, so each is dropped before the tree is rebuilt and the list refreshed.
                    getPageCache().put("allPoint", null);
                    getPageCache().remove("selectedNodeId");
                    getPageCache().remove("selectorgs");
                    getPageCache().remove("isExistAuditFlow");
                    getPageCache().remove("radifyPerm");
                    if (isCM017()) {
                        getView().setVisible(true, new String[]{"btn_createlinkage"});
                    } else {
                        getView().setVisible(false, new String[]{"btn_createlinkage"});
                    }
                    buildLeftTree(getModelId());
                    refreshBillList();
                    break;
                case "period":

                case "year":

                case "scenario":
                    // Scenario, year and period share this branch; a false result from
                    // `propertyChangedDimUse` stops processing without updating caches, tree or
                    // list.
                    if (!this.isCopyFrom() && !this.isShareFrom()) {
                        Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
                        if (isSureReturn == false) {
                            return;
                        }
                    }
                    // 维度#组织需要更新左树
                    if (newValue != null) {
                        f7KeyMap.put(key, newValue.getLong("id"));
                    } else {
                        f7KeyMap.remove(key);
                    }
                    // The F7 id cache is rewritten, audit-flow and ratify-permission caches are
                    // cleared, and the tree is rebuilt because organisation membership can differ
                    // by dimension.
                    getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
                    getPageCache().remove("isExistAuditFlow");
                    getPageCache().remove("radifyPerm");
                    refreshTree();
                    refreshBillList();
                    break;
                default:
                    break;
            }
        } else if ("journaltype".equals(propertyName) || "bussnesstype".equals(propertyName) || "templatecatalog".equals(propertyName)) {
            refreshBillList();
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 如果是复制, 共享打开系统了则不需要更新缓存
            if (!isCopyFrom() && !isShareFrom()) {
                // 用户参数的UserSelect处理
                saveUserChangedCslscheme(newValue);
            }
            // 重新加载组织树
            buildLeftTree(getModelId());
            // 刷新列表
            refreshBillList();
        } else if (allsubordinate.equals(propertyName)) {
            // Checking all-subordinate clears direct level first, and only then sets `VALUE_50`;
            // if that nested change runs this handler and removes `cache_orgScope`, the put that
            // follows restores the correct scope. Unchecking removes the scope.
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().setValue(directLevel, false);
                getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_50.getValue()));
            } else {
                getModel().setValue(allsubordinate, false);
                getPageCache().remove("cache_orgScope");
            }
            refreshBillList();
        } else if (directLevel.equals(propertyName)) {
            // Mirror of the branch above for direct level: checking it clears all-subordinate and
            // stores `VALUE_30`, unchecking removes the scope.
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().setValue(allsubordinate, false);
                getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_30.getValue()));
            } else {
                getModel().setValue(directLevel, false);
                getPageCache().remove("cache_orgScope");
            }
            refreshBillList();
        }
    }

    protected void refreshBillList() {
        // Refresh with no extra header or entry filters, so only dimensions, organisation range,
        // catalog and open-parameter filters apply.
        refreshRigthList(null, null);
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        // Handles the filter container's search. It builds header filters from the model, fast
        // filters and the filter parameter, and splits the scheme filters into header (`p1`) and
        // entry (`p2`) lists. Entry filters on "merge" are further limited to processes in the
        // related-process pool. Nothing happens when no model is chosen.
        QFBuilder qf = new QFBuilder();
        /** 体系 */
        DynamicObject modelDy = (DynamicObject) getModel().getValue(model);
        if (modelDy != null) {
            qf.add(model, "=", modelDy.getLong("id"));
            if (evt.getFastQFilters() != null) {
                qf.add(evt.getFastQFilters());
            }
            if (evt.getFilterParameter().getQFilters() != null) {
                qf.add(evt.getFilterParameter().getQFilters());
            }
            Pair<List<QFilter>, List<QFilter>> schemeQFilter = AdjustSchemeContext.batchConvertQFilter((List) evt.getFilterValues().get("schemefilter"));
            schemeQFilter.p1.addAll(qf.toList());
            schemeQFilter.p2.parallelStream().filter(p -> "merge".equals(p.getProperty()))
                    .forEach(p -> p.and(new QFilter("process.number", "in", OrgRelaProcessMembPool.getRelaProcessMembPool())));
            refreshRigthList(schemeQFilter.p1, schemeQFilter.p2);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        this.openRptAdjustEntry(OperationStatus.EDIT, getAdjustModel(pkId));
        evt.setCancel(true);
    }


    @Override
    protected AdjustModel getAdjustModel(Object pkId) {
        AdjustModel adjust = null;
        try {
            adjust = super.getAdjustModel(pkId);
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
        return adjust;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.getModelId() == 0) {
            e.getQFilters().add(new QFilter("1", "=", 0));
            return;
        }
        dealSpecialField(e);
        addPermClassFilter(e);
    }

    /**
     * Rewrites each filter on "process": the filter is retargeted to "name", limited to the
     * current model and run against the process member tree. It is replaced by "process in" the
     * matched numbers, so a process name typed by the user becomes a number match. Other filters
     * pass unchanged.
     */
    private void dealSpecialField(SetFilterEvent e) {
        List<QFilter> allFilters = new ArrayList<>(16);
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qf : qFilters) {
            if (StringUtil.equals(qf.getProperty(), "process")) {
                qf.__setProperty("name");
                List<String> process = QueryServiceHelper.query("bcm_processmembertree", "number",
                        qf.and("model", "=", getModelId()).toArray()).stream().map(t -> t.getString("number")).collect(Collectors.toList());
                allFilters.add(new QFilter("process", "in", process));
            } else {
                allFilters.add(qf);
            }
        }
        e.setQFilters(allFilters);
    }

    /**
     * Share and copy pages are recognised only by their page id prefix, which the caller must set
     * when opening them.
     */
    protected boolean isShareFrom() {
        return this.getView().getPageId().startsWith("shareFrom");
    }

    protected boolean isCopyFrom() {
        return this.getView().getPageId().startsWith("copyFrom");
    }

    private void addPermClassFilter(SetFilterEvent e) {
        // The cached permission sets are cleared on every filter pass so stale values never
        // survive a model change. Model managers get no exclusions; others have ids under key "1"
        // excluded and cached as `noPerm`, and ids under "2" cached as `readOnly`.
        getPageCache().remove("readOnly");
        getPageCache().remove("read");
        getPageCache().remove("noPerm");
        // 列表权限过滤
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), String.valueOf(getUserId()));
            //过滤无权限
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                QFilter qFilter = new QFilter("id", "not in", noPermIds);
                e.getQFilters().add(qFilter);
                getPageCache().put("noPerm", SerializationUtils.toJsonString(noPermIds));
            }
            //过滤只读
            if (map.get("2") != null) {
                getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
            }
        }
    }

    /**
     * Builds the catalog part of the list filter. A selected non-root catalog (parent id neither
     * "0" nor empty) filters to that catalog. Otherwise root-permission users get no filter, and
     * others see entries with no catalog or the "root" catalog plus the adjustment catalogs they
     * may use.
     */
    private QFilter getAdjCaltlogQFilter() {
        // The catalog permission cache must be filled before `getPermissionIds` below reads it.
        PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog",
                String.valueOf(this.getModelId()));
        DynamicObject adjCaltlog = (DynamicObject) this.getValue("templatecatalog");
        if (adjCaltlog != null && !StringUtil.equals(adjCaltlog.getString("parent.id"), "0")
                && !StringUtil.isEmptyString(adjCaltlog.getString("parent.id"))) {
            return new QFilter("templatecatalog",
                    "=", adjCaltlog.getLong("id"));
        } else {
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()),
                    String.valueOf(this.getModelId()));
            if (isAdmin) {
                return null;
            } else {
                QFilter fmodelid = new QFilter(model, "=",
                        this.getModelId());
                QFilter ftype = new QFilter("catalogtype", "=",
                        TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                                .or("parent.id", "=", 0);
                QFilter tempFilter = new QFilter("templatecatalog.id", "is null", null)
                        .or("templatecatalog.number", "=", "root");
                DynamicObjectCollection maps = QueryServiceHelper.query("bcm_templatecatalog",
                        "id, parent.id", fmodelid.and(ftype).toArray(), "level");
                Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps);
                return ids.size() > 0 ? tempFilter.or("templatecatalog.id", "in", ids) : tempFilter;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if(!getModelSign().equals(key) && getModelId() == 0L){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
        }
        // 模板目录按权限过滤
        if("templatecatalog".equals(key)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter fmodelid = new QFilter("model", "=",
                    this.getModelId());
            QFilter ftype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                    .or("parent.id", "=", 0);
            QFilter finalFilters = fmodelid.and(ftype);
            // 非管理员按权限过滤目录

            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
            if (!isAdmin) {
                Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog",
                        "id, parent.id", finalFilters.toArray(), "level");
                Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps.values());
                if(CollectionUtils.isEmpty(ids)) {
                    finalFilters.and( "1", "=", 0 );
                }else{
                    finalFilters.and(  "id", "in", ids );
                }
            }
            showParameter.setF7ClickByFilter(false);
            showParameter.getListFilterParameter().setFilter(finalFilters);
            // 不走公共方法
            return;
        }
        // 排除默认汇率方案
        if("cslscheme".equals(key)){
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number","!=","DefaultRateScheme"));
        }
        super.beforeF7Select(beforeF7SelectEvent);

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        String fieldName = e.getFieldName();
        fieldName = fieldName.replace("detail.", "");
        // 构造字段编辑控件复用F7过滤逻辑
        BasedataEdit fieldEdit = new BasedataEdit();
        fieldEdit.setFieldKey(fieldName);
        fieldEdit.setKey(fieldName);
        BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, -1, null);
        beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
        beforeF7Select(beforeF7SelectEvent);
        List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                .getListFilterParameter().getQFilters();
        qFilterList.add(new QFilter(model, "=", getModelId()));
        e.setQfilters(qFilterList);
    }

    protected void moveAdjReport() {
        // Needs at least one selected row still present in `bcm_rptadjust`; then opens the catalog
        // move dialog modally for adjustment catalogs. Its "bcm_templatemove" callback refreshes
        // the list.
        BillList billList = (BillList) getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要移动的模板记录。",
                    "RptAdjustdListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (QueryServiceHelper.exists("bcm_rptadjust",
                new QFBuilder("id", "in", billList.getSelectedRows().getPrimaryKeyValues()).toArray())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
            QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", "0");
            showParameter.setCustomParam("cataLogType", catalogtype.recombine());
            showParameter.setCustomParam("entryentity", "bcm_rptadjust");
            showParameter.setCustomParam("cataLogEntryentity", "bcm_templatecatalog");
            showParameter.setCustomParam("nodeid", this.getValue("templatecatalog_id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void checkPerm(String opkey) {
        if ("btn_cancel_submit".equals(opkey)) {
            opkey = "btn_submit";
        } else if ("btn_cancel_ratify".equals(opkey)) {
            opkey = "btn_ratify";
        }
        super.checkPerm(opkey);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) getControl("billlistap");
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject csl = (DynamicObject) getModel().getValue("cslscheme");
        if (model == null || year == null || scenario == null || period == null || csl == null) {
            getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织视图为必选项。", "RptAdjustdListPlugin_14",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 列表维度成员权限控制
        if (isOrgTreeType() && AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ListPage, itemKey)
                && !getDataPerm()) {
            getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "RptAdjustdListPlugin_89", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        switch (itemKey) {
            case "btn_catalog":
                // 弹出目录维护界面
                showAdjManger();
                break;
            case "btn_move":
                moveAdjReport();
                break;
            case "btn_copyfrom":
                showCopyFrom();
                break;
            case "btn_addnew":
                openAddNewAdjustPage();
                break;
            case "btn_addbytmp":
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_adjusttemplate", false);
                lsp.setBillFormId("bcm_adjusttemplate");
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                // The leaf check runs only in tree mode; the template list is filtered by model
                // and by the business types the combo would offer for that node, even in the flat
                // style.
                boolean selectedNodeIsLeaf = isOrgTreeType() && isSelectLeafEntity();
                List<ComboItem> bussnesstypeComboItemList = AdjustModelUtil.setBusinessType(this.getModel(), (ComboEdit) this.getControl("bussnesstype"), getModelId(), selectedNodeIsLeaf, true, null, false);
                // 即使是平铺,也需要根据业务类型过滤
                qFilter.and("bussnesstype", "in", AdjustModelUtil.getBussnesstypesFromCombo(bussnesstypeComboItemList));
                lsp.getListFilterParameter().setFilter(qFilter);
                lsp.setCloseCallBack(new CloseCallBack(this, "addbytmp"));
                this.getView().showForm(lsp);
                break;
            case "btn_refresh":
                // 需要单独刷新树的情况
                getPageCache().remove("isExistAuditFlow");
                getPageCache().remove("radifyPerm");
                refreshTree();
                refreshBillList();
                break;
            case "btn_delete":
                doDelete();
                break;
            case "btn_search":
                showSearchView();
                break;
            case "btn_continue":
                String caption = ResManager.loadKDString("延续", "RptAdjustdListPlugin_50", "fi-bcm-formplugin", new Object[0]);
                openAdjustSelectPage(action_continue, caption);
                break;
            case "btn_elim":
                openAdjustSelectPage(action_elim, AdjustOperTypeEnum.CHARGEOPERATION.getName());
                break;
            case "btn_audit":
                // Model parameter `CM046` switches the audit button to the automatic audit
                // operation.
                if(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM046")) {
                    flowStatusClickEvent(AdjustOperTypeEnum.AUTOAUDITOPERATION, false);
                } else {
                    flowStatusClickEvent(AdjustOperTypeEnum.AUDITOPERATION, false);
                }
                break;
            case "btn_ratify":
            case "btn_submit":
            case "btn_autoaudit":
                // The operation type comes from the button key; back and the two cancel buttons
                // run the cancel variant of the flow operation.
                flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), false);
                break;
            case "btn_back":
            case "btn_cancel_submit":
            case "btn_cancel_ratify":
                flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), true);
                break;

            case "btn_adddiffentry":
                // 获取选中的单据
                Map<String, Object> f7KeyMap = collectDimensionF7Map();
                Object[] adjustids = billList.getSelectedRows().getPrimaryKeyValues();
                // Exchange-rate differences are calculated synchronously for the selected ids;
                // failures go through `handleOperationLog`, which shows the result and refreshes,
                // and a success log line is written in both cases.
                if (adjustids.length > 0) {
                    // 计算汇率差
                    OperationResult op = AdjustConvertUtil.calRateDiff((Long) f7KeyMap.get("model"),
                            (Long) f7KeyMap.get("scenario"),
                            (Long) f7KeyMap.get("year"),
                            (Long) f7KeyMap.get("period"),
                            Arrays.stream(adjustids).map(p -> (Long) p).collect(Collectors.toSet()));

                    if (op.isSuccess()) {
                        this.getView().showSuccessNotification(
                                /* 提示信息：计算汇率差成功 */
                                ResManager.loadKDString("计算汇率差成功。",
                                        "RptAdjustdListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        // 汇率差计算
                        handleOperationLog(op,
                                ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17",
                                        "fi-bcm-formplugin", new Object[0]));
                    }
                    writeSuccessLog(ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17",
                            "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString(
                            /* 提示信息：计算汇率差成功 */
                            "计算汇率差成功。",
                            "RptAdjustdListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                } else {
                    /* 提示信息：请至少选择一条数据。 */
                    getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一条数据。", "RptAdjustdListPlugin_18",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_invannacc":
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bcm_invelimannacc");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> params = new HashMap<>(16);
                params.put("model", getModelId());
                para.setCustomParams(params);
                getView().showForm(para);
                break;
            // Both detail buttons open the entry-level list in a new tab, passing the button key
            // so it knows which detail mode to use.
            case "btn_detailed":
                // 新开页面查询
            case "btn_detail_link":
                // 新开页面查询
                showDetailList(itemKey);
                break;
            case "btn_sharefromother":
                showShareFromOther();
                break;
            case "btn_shareentrysearch":
                openShareSearchPage();
                break;
            case "btn_gencontinue":
                // 生成延续分录
                generateContinueJournal();
                refreshBillList();
                break;
            case ACTION_NORMAL_TO_PERIOD:
            case ACTION_NORMAL_TO_YEAR:
            case ACTION_CONTINUE_TO_NORMAL:
                batchChangeJournalType(evt.getItemKey());
                break;
            case "btn_export":
                this.isNotHwP002Export();
                break;
            case "btn_import":
                this.importExcel();
                break;
            case "btn_createlinkage":
                // Linkage creation first asks for confirmation in a modal; the answer arrives in
                // `closedCallBack` under "confirm_creatlinkage".
                ListSelectedRowCollection colls = billList.getSelectedRows();
                if (colls != null && colls.size() > 0) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                    parameter.setFormId("bcm_confirm_creatlinkage");
                    parameter.setCaption(ResManager.loadKDString("生成联动分录", "RptAdjustdListPlugin_26", "fi-bcm-formplugin", new Object[0]));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_save":
                // The save dialog returns an `AdjustDataSaveParam` to `closedCallBack`, which
                // saves the rows selected at that moment.
                ListSelectedRowCollection selectRows = billList.getSelectedRows();
                if (selectRows != null && !selectRows.isEmpty()) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bcm_adjust_save");
                    showParameter.setCustomParam("model", getModelId());
                    showParameter.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "bcm_adjust_save"));
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    getView().showForm(showParameter);
                } else {
                    /* 提示信息：请至少选择一行数据进行操作。 */
                    getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一行数据进行操作。", "RptAdjustdListPlugin_28",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_changeliststyle":
            case "btn_changeorgstyle":
                // Switching style persists it to the user's selection, so the next open restores
                // the same style.
                boolean isDirList = "btn_changeliststyle".equalsIgnoreCase(itemKey);
                String adjustType = isDirList ? "1" : "0";
                this.changeAdjListStype(adjustType, true);
                this.setVisilble();
                this.refreshBillList();
                break;
            case "showoperlog":
                FormShowParameter para1 = new FormShowParameter();
                para1.setFormId("bcm_modelolap_recordpage");
                para1.setCustomParam("model", getModelId());
                para1.setCustomParam("adjust", true);
                para1.setCaption(ResManager.loadKDString("操作日志", "RptAdjustdListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                para1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(para1);
                break;
            case "showadjusttemplatelist":
                FormShowParameter para2 = new FormShowParameter();
                para2.setFormId("bcm_adjusttemplatelist");
                para2.setCustomParam("model", getModelId());
                para2.setCustomParam("cslscheme", getObjId(this.getModel().getValue("cslscheme")));
                para2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(para2);
                break;
            case "btn_checkTarLinkRepeat":
                ListSelectedRowCollection selectRows3 = billList.getSelectedRows();
                if (selectRows3 != null && !selectRows3.isEmpty()) {
                    // 目标期间联动重复性核对
                    Map<String, Object> f7Map = this.collectDimensionF7Map();
                    // The target-period linkage check and the balance check each open the
                    // operation log page before starting the asynchronous run, so the log page
                    // shows it from the start.
                    AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(getModelId(),
                            (Long) f7Map.get("scenario"),
                            (Long) f7Map.get("year"),
                            (Long) f7Map.get("period"),
                            Arrays.stream(selectRows3.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList())
                    );
                    this.openAdjustOperLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
                    tarLinkCheckService.asynexcute();
                } else {
                    this.getView().showSuccessNotification(
                            // 请至少选择一行数据进行操作。
                            ResManager.loadKDString("请至少选择一行数据进行操作。", "RptAdjustdListPlugin_28",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "adjustcvtsetting":
                this.openAdjustcvtSetting();
                break;
            case "bcm_createautoelim":
                // Automatic elimination needs the selected node to resolve to an Entity member of
                // this model; the dialog's result is handled under "bcm_createautoelim".
                IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), LongUtil.toLong(getPageCache().get("selectedNodeId")));
                if (IDNumberTreeNode.NotFoundTreeNode.equals(org)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_createautoelimset");
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("selectNodeId", getPageCache().get("selectedNodeId"));
                showParameter.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "bcm_createautoelim"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
                break;
            case "btn_adjustbalancecheck":
                ListSelectedRowCollection selectRows4 = billList.getSelectedRows();
                if (selectRows4 != null && !selectRows4.isEmpty()) {
                    // 调整抵销平衡检查表
                    Map<String, Object> f7Map2 = this.collectDimensionF7Map();
                    AdjustBalanceCheckReportOperation ser = new AdjustBalanceCheckReportOperation(getModelId(),
                            (Long) f7Map2.get("scenario"),
                            (Long) f7Map2.get("year"),
                            (Long) f7Map2.get("period"),
                            Arrays.stream(selectRows4.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList())
                    );
                    this.openAdjustOperLog(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION);
                    ser.asynexcute();
                } else {
                    this.getView().showTipNotification(
                            // 请至少选择一行数据进行操作。
                            ResManager.loadKDString("请至少选择一行数据进行操作。", "RptAdjustdListPlugin_28",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_continuehis":
                this.openContinueAdjustHisPage();
                break;
            default:
                break;
        }
    }

    private void openAddNewAdjustPage() {
        // Opens the basic-info dialog for a new entry, passing dimensions, journal and business
        // type. In tree mode a selected organisation is required, and it must not be the Entity
        // dimension root. The "newPage" callback then opens the entry page.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", model.get("id"));
        showParameter.setCustomParam("modelNumber", model.get("number"));
        String journaltype = (String) this.getModel().getValue("journaltype");
        String bussnesstype = (String) this.getModel().getValue("bussnesstype");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject csl = (DynamicObject) this.getModel().getValue("cslscheme");
        if (journaltype != null) {
            showParameter.setCustomParam("journaltype", journaltype);
        }
        if (bussnesstype != null) {
            showParameter.setCustomParam("bussnesstype", bussnesstype);
        }
        if (isOrgTreeType()) {
            String selectedNodeId = getPageCache().get("selectedNodeId");
            if (selectedNodeId == null || selectedNodeId.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织节点。", "RptAdjustdListPlugin_113",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject focusOrg = QueryDimensionServiceHelper.getMemMsgById(selectedNodeId, "bcm_entitymembertree");
            // A node that cannot be found, or whose number equals the Entity dimension's own
            // number, counts as no organisation selected.
            if (null == focusOrg || DimTypesEnum.ENTITY.getNumber().equals(focusOrg.getString("number"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织节点。", "RptAdjustdListPlugin_113",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            showParameter.setCustomParam("selectedNodeId", selectedNodeId);
        }
        showParameter.setCustomParam("isOrgTreeType", isOrgTreeType());
        showParameter.setCustomParam("cslscheme", csl.getLong("id"));
        showParameter.setCustomParam("period", period.getLong("id"));
        showParameter.setCustomParam("scenario", scenario.getLong("id"));
        showParameter.setCustomParam("year", year.getLong("id"));
        // 只有组织树的时候才触发
        showParameter.setCustomParam("selectedNodeIsLeaf", isOrgTreeType() && isSelectLeafEntity());
        showParameter.setFormId("bcm_adjust_basicinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "newPage"));
        getView().showForm(showParameter);
    }

    private void openAdjustcvtSetting() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_adjustcvtsetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void isNotHwP002Export() {
        // Exports either the selected rows or, with none selected, the rows matched by the current
        // list filter when a node is selected. Each of the four base dimensions must be set. A
        // download action is sent when a URL comes back, and success or failure is logged per
        // selected row.
        BillList billList = (BillList) getControl("billlistap");
        QFBuilder qfBuilder = new QFBuilder();
        for (String key : f7KEYS) {
            Object f7Id = getModel().getValue(key + "_id");
            if (Objects.isNull(f7Id)) {
                throw new KDBizException(ResManager.loadKDString("体系情景财年期间不能为空。",
                        "RptAdjustdListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
            qfBuilder.add(key, "=", f7Id);
        }
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            if (!StringUtil.isEmptyString(getPageCache().get("selectedNodeId"))) {
                qfBuilder.add(this.getRefreshRightListFilter(null, null).getQFilters());
            }
        } else {
            qfBuilder.add("id", "in", ids);
        }
        HashMap<String, ArrayList<String>> map = null;
        String opName = ResManager.loadKDString("导出", "RptAdjustdListPlugin_21",
                "fi-bcm-formplugin", new Object[0]);
        try {
            map = getlogMessageMap();
            String url = AbjustExportUtil.export(getModelId(), getBizAppId(),
                    qfBuilder, true, "detail_link".equals(getPageCache().get(DISPLAY_FLAG)));
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
            if (map != null) {
                for (ArrayList<String> mv : map.values()) {
                    writeSuccessLog(opName, mv.get(0) + " " + mv.get(1));
                }
            }
        } catch (IOException e) {
            if (map != null) {
                for (ArrayList<String> mv : map.values()) {
                    writeFailLog(opName, mv.get(0) + " " + mv.get(1));
                }
            }
            log.error("export adjust record error.", e);
            throw new RuntimeException(e);
        }
    }

    private void importExcel() {
        // Launches the shared import operation with the adjustment import plugin; its
        // "IMPORT_CLOSE" callback falls to the default branch of `closedCallBack`, which refreshes
        // the list.
        String msg = ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_24",
                "fi-bcm-formplugin", new Object[0]);
        String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin";
        this.invokeOperation("bcm_rptadjust", plugin, msg, "IMPORT_CLOSE");
    }

    private void batchGenAutoElim(String selectedNodeId, AdjustBatchCreateParam param) {
        // Starts automatic elimination for the selected node on a worker thread. The reported
        // count is 1 for current-organisation-only scope, and otherwise the number of nodes
        // `iterate(10, …)` visits under the node, which the thread helper reads through
        // `getCount`.
        Map<String, Object> f7Map = this.collectDimensionF7Map();
        AdjustOperationContext actx = new AdjustOperationContext(
                getModelId(),
                (Long) f7Map.get("scenario"),
                (Long) f7Map.get("year"),
                (Long) f7Map.get("period")
        );
        actx.setCslId((Long) this.getModel().getValue("cslscheme_id"));
        IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(actx.getModelNum(),
                LongUtil.toLong(selectedNodeId));
        if (nodeTree == IDNumberTreeNode.NotFoundTreeNode) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
        } else {
            // The tree is read from the page cache, so it must have been built by `initTree` for
            // this model.
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(getPageCache(), cache_treeorg);
            ITreeNode<?> node = treeModel.searchByNodeId(selectedNodeId);
            AtomicInteger count = new AtomicInteger();
            if (param.getScope() == 1) { // 仅当前组织
                count.set(1);
            } else {
                node.iterate(10, tree -> count.getAndIncrement());
            }
            AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION, f7Map, new OperationRunable() {
                @Override
                public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                    AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx, LongUtil.toLong(selectedNodeId), param, log);
                    excutor.setOrgTreeNode((OrgTreeNode) node);
                    excutor.excute();
                }

                @Override
                public int getCount() {
                    return count.get();
                }
            });
        }
    }

    /**
     * 打开分类维护界面
     */
    private void showAdjManger() {
        // Opens the catalog maintenance dialog modally; its "bcm_adjustmange" callback falls to
        // the default branch, which refreshes the list.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjustmange"));
        parameter.setFormId("bcm_adjustmange");
        parameter.setCaption(ResManager.loadKDString("调整抵销分录分类维护",
                "RptAdjustdListPlugin_34", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * 打开分录明细列表
     *
     * @param key 按钮标识
     */
    public void showDetailList(String key) {
        // Opens the entry-level list in a tab whose page id is fixed per list page, activating an
        // existing one first. It passes the current dimensions, the selected organisation (0L when
        // none) and the button key as both `key` and `isnewopen`.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(this.getView().getPageId() + "bcm_rptadjust_list_dt");
        Map<String, Object> currentViewFilter = this.getCurrentViewFilter();
        formShowParameter.setCustomParams(currentViewFilter);
        String treeNodeId = getPageCache().get("selectedNodeId");
        formShowParameter.setCustomParam("orgId", org.apache.commons.lang3.StringUtils.isEmpty(treeNodeId) ? 0L : Long.valueOf(treeNodeId));
        formShowParameter.setCustomParam("key", key);
        if (this.getView().getParentView() != null) {
            formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
        }
        formShowParameter.setCustomParam("isnewopen", key);
        formShowParameter.setFormId("bcm_rptadjust_list_dt");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        if (this.getView().getMainView() != null) {
            IFormView view = this.getView().getMainView()
                    .getView(getView().getPageId() + "bcm_rptadjust_list_dt");
            if (view != null)
                view.activate();
        }
        this.getView().showForm(formShowParameter);
    }

    protected Map<String, Object> getCurrentViewFilter() {
        // Missing dimensions become 0 through `getObjId`, so the receiving page always gets five
        // long values.
        long modelId = getObjId(getModel().getValue(model));
        long cslschemeId = getObjId(getModel().getValue("cslscheme"));
        long scenarioId = getObjId(getModel().getValue("scenario"));
        long yearId = getObjId(getModel().getValue("year"));
        long periodId = getObjId(getModel().getValue("period"));
        Map<String, Object> map = Maps.newHashMap();
        map.put("KEY_MODEL_ID", modelId);
        map.put("cslscheme", cslschemeId);
        map.put("scenario", scenarioId);
        map.put("year", yearId);
        map.put("period", periodId);
        return map;
    }

    private Long getObjId(Object dy) {
        // Null yields 0L; any other value must be a `DynamicObject` with an "id".
        Predicate<Object> isNull = Predicates.isNull();
        return isNull.test(dy) ? 0L : ((DynamicObject) dy).getLong("id");
    }

    /**
     * 初始化合并方案
     */
    private void refreshCommonDim() {
        // Resets the consolidation scheme to the default for the current model, without saving it
        // to the user's selection.
        initCslschemeValue(String.valueOf(getModelId()), false);
    }

    /**
     * 打开共享分录查询页面
     */
    public void openShareSearchPage() {
        // Opens the share-search list restricted to the selected adjustment ids; a chosen record
        // comes back under "btn_shareentrysearch" and is opened by `openShareAdjustPage`.
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        IFormView view = this.getView();
        // 选中分录记录
        if (colls != null && colls.size() > 0) {
            Object[] primaryKeyValues = colls.getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in",
                    Stream.of(primaryKeyValues).collect(Collectors.toSet()));
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bcm_adjustsharesearch");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // 设置过滤
            listFilterParameter.setFilter(filter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
            this.getView().showForm(formShowParameter);
        } else {
            /* 提示信息：请选择要执行的数据。 */
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    protected void setDataHandleName(String name) {

        Map<String, Object> language = new HashMap<String, Object>(16);
        Map<String, Object> parm = new HashMap<String, Object>(16);
        // The label is keyed by the current language tag with "-" replaced by "_", so a tag of
        // "zh-CN" becomes "zh_CN" in the metadata update.
        language.put(Lang.get().getLangTag().replace("-", "_"), name);
        parm.put("text", language);
        this.getView().updateControlMetadata("data_handle", (Map) parm);

    }

    /**
     * 判断选中的节点是否是叶子节点
     *
     * @return true if the selected entity leaf.
     **/
    private boolean isSelectLeafEntity() {
        // Throws when no organisation is selected; otherwise looks up the base member of the
        // selected node (excluding storage type "3") and returns its leaf flag.
        String selectedNodeId = getPageCache().get("selectedNodeId");
        if (selectedNodeId == null) {
            throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_122", "fi-bcm-formplugin", new Object[0]));
        }
        // 判断是否是叶子节点
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf", new QFBuilder()
                .add("id", "=", getEntityBaseMemberId(Long.valueOf(selectedNodeId))).add("storagetype", "!=", "3")
                .toArray());
        if (entity.getBoolean("isleaf")) {
            return true;
        }
        return false;
    }

    private void doDelete() {
        // Deletion always asks for confirmation first; the OK answer arrives in `confirmCallBack`
        // under `action_delete`.
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        if (colls != null && colls.size() > 0) {
            this.getView().showConfirm(/* 将要删除调整抵销分录记录，是否继续删除？ */
                    ResManager.loadKDString("将要删除调整抵销分录记录，是否继续删除？",
                            "RptAdjustdListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RptAdjustdListPlugin.action_delete,
                            this));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result for the delete callback triggers deletion; any other callback or
        // answer is left to the base class.
        super.confirmCallBack(messageBoxClosedEvent);
        if (action_delete.equals(messageBoxClosedEvent.getCallBackId())) {
            if (com.google.common.base.Objects.equal(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
                handleDelete();
            }
        }
    }

    private void handleDelete() {
        // Deletes the rows selected when the user confirmed, in an asynchronous clear operation,
        // then opens the delete operation log page, whose close refreshes the list.
        DynamicObject yearDyn = (DynamicObject) getModel().getValue("year");
        DynamicObject modelDyn = (DynamicObject) getModel().getValue(model);
        DynamicObject periodDyn = (DynamicObject) getModel().getValue("period");
        DynamicObject scenarioDyn = (DynamicObject) getModel().getValue("scenario");
        BillList billList = (BillList) getControl("billlistap");
        List<Long> listSelectedRows = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
                .map(LongUtil::toLong).collect(Collectors.toList());
        // 删除操作
        AdjustClearOperation clearOper = new AdjustClearOperation(
                modelDyn.getLong("id"), scenarioDyn.getLong("id"), yearDyn.getLong("id"),
                periodDyn.getLong("id"), listSelectedRows);
        clearOper.asynexcute();
        openAdjustOperLog(AdjustOperTypeEnum.DELETEOPERATION);
    }

    /**
     * 弹出抵销处理下一期间/延续操作/延续至目标期间
     */
    private void openAdjustSelectPage(String action, String caption) {
        // Opens the period-selection dialog for elimination or continuation, defaulting to the
        // next period when one exists. If none is found, a tip is shown but the dialog still opens
        // without defaults. The action id comes back through `closedCallBack`.
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            /* 提示信息：请选择要操作的调整抵销分录。 */
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要操作的调整抵销分录。",
                            "RptAdjustdListPlugin_60", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue("scenario");
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            /* 提示信息：请选择体系，财年，期间。 */
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择体系，财年，期间。",
                            "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 查找下一期间
        String perid = periodDyn.getString("id");
        String modelId = modelDyn.getString("id");
        String yearid = yearDyn.getString("id");
        // The result is a two-element array of year id and period id, or null when there is no
        // next period.
        String[] tmp = QCfilterUtils.getNextPeriod(modelId, yearid, perid, "1");
        String[] yap = tmp;
        if (yap == null) {
            /* 提示信息：无法找到默认的下一期间。 */
            this.getView().showTipNotification(
                    ResManager.loadKDString("无法找到默认的下一期间。",
                            "RptAdjustdListPlugin_62", "fi-bcm-formplugin", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustelimselect");
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        // 传入当前期间的下一期间
        if (yap != null) {
            formShowParameter.setCustomParam("year", yap[0]);
            formShowParameter.setCustomParam("period", yap[1]);
        }
        // 传入当前的参数
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("adjustIds", listSelectedRows.getPrimaryKeyValues());
        formShowParameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
        this.getView().showForm(formShowParameter);
    }

    private void showSearchView() {
        // 初始化参数
        ListShowParameter param = new ListShowParameter();
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        param.setBillFormId("bcm_rptadjustdata");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_rptadjustquery_edit");
        String opentype = (String) getFormCustomParam("opentype");
        param.setCustomParam(f7CACHEKEY, SerializationUtils.toJsonString(collectDimensionF7Map()));
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("bussnesstype", getModel().getValue("bussnesstype"));
        param.setCustomParam(JOURNAL_TYPE, getModel().getValue(JOURNAL_TYPE));
        Set<Long> orgRange = new HashSet(); // 兼容组织为0
        if (getPageCache().get("selectedNodeId") != null && !"0".equals(getPageCache().get("selectedNodeId"))) {
            orgRange.add(LongUtil.toLong(getPageCache().get("selectedNodeId")));
        }
        param.setCustomParam("orgRange", ObjectSerialUtil.toByteSerialized(orgRange));
        param.setStatus(OperationStatus.ADDNEW);
        param.setCaption(ResManager.loadKDString("调整抵销分录查询列表",
                "RptAdjustdListPlugin_63", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        BillList billList = (BillList) getView().getControl("billlistap");
        logMessageMap = getlogMessageMap();
        switch (actionId) {
            case "refreshBillList":
                refreshBillList();
                break;
            case "bcm_reportadjustcopyto":
                refreshBillList();
                break;
            case "bcm_rptadjustdraft_entry":
                refreshBillList();
                break;
            case "newPage":
                // The basic-info dialog's data is completed with the current dimensions, scheme
                // and (in tree mode only) the selected node, then opens a new entry from the
                // chosen template.
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    Map<String, Object> f7Map = this.collectDimensionF7Map();
                    returnData.put("yearId", f7Map.get("year"));
                    returnData.put("perioId", f7Map.get("period"));
                    returnData.put("scenarioId", f7Map.get("scenario"));
                    returnData.put("isOrgTreeType", isOrgTreeType());
                    returnData.put("cslscheme", this.getValue("cslscheme_id"));
                    returnData.put("selectedNodeId", isOrgTreeType() ? getPageCache().get("selectedNodeId") : null);
                    this.openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData, (Long) returnData
                            .get("template"));
                }
                break;
            case "bcm_templatemove":
            case "openPage":
                refreshBillList();
                break;
            case "action_elim":
            case "action_continue":
                handleActionECs(evt);
                break;
            case "btn_shareentrysearch":
                openShareAdjustPage(evt);
                break;
            case "btn_sharesetting":
                if (evt.getReturnData() != null) {
                    openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
                }
                break;
            case "addbytmp":
                // Only the first chosen template is used; the node id is passed both as
                // `selectedNodeId` and as `merge` in tree mode.
                if (evt.getReturnData() != null) {
                    ListSelectedRowCollection tmps = (ListSelectedRowCollection) evt.getReturnData();
                    Long tmpid = (Long) tmps.get(0).getPrimaryKeyValue();
                    Map<String, Object> returnData0 = new HashMap<>(16);
                    Map<String, Object> f7Map = this.collectDimensionF7Map();
                    returnData0.put("yearId", f7Map.get("year"));
                    returnData0.put("perioId", f7Map.get("period"));
                    returnData0.put("scenarioId", f7Map.get("scenario"));
                    returnData0.put("isOrgTreeType", isOrgTreeType());
                    returnData0.put("selectedNodeId", isOrgTreeType() ? getPageCache().get("selectedNodeId") : null);
                    returnData0.put("merge", isOrgTreeType() ? getPageCache().get("selectedNodeId") : null);
                    this.openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData0, tmpid);
                }
                break;
            case "sharefromother":
                if (evt.getReturnData() != null) {
                    openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
                }
                break;
            case "confirm_creatlinkage":
                if (evt.getReturnData() != null) {
                    // The confirmation dialog's result "2" is passed as `isKeepModified` true, and
                    // any other value as false.
                    String result = (String) evt.getReturnData();
                    createLinkage(result.equals("2"));
                    this.refreshBillList();
                }
                break;
            case "bcm_adjust_save":
                // The save parameters apply to the rows selected when the dialog closes, and the
                // save runs asynchronously with its own log page.
                if (evt.getReturnData() != null) {
                    AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();
                    ListSelectedRowCollection selectRows = billList.getSelectedRows();
                    // 保存操作
                    AdjustSaveOperation saveOperation = new AdjustSaveOperation(
                            getModelId(), Arrays.stream(selectRows.getPrimaryKeyValues())
                            .map(p -> (Long) p).collect(Collectors.toList()), dataSaveParam);
                    saveOperation.asynexcute();
                    openAdjustOperLog(AdjustOperTypeEnum.SAVEOPERATION);
                }
                break;
            case "bcm_createautoelim":
                if (evt.getReturnData() != null) {
                    AdjustBatchCreateParam dataSaveParam = (AdjustBatchCreateParam) evt.getReturnData();
                    this.batchGenAutoElim(getPageCache().get("selectedNodeId"), dataSaveParam);
                    openAdjustOperLog(AdjustOperTypeEnum.CREATEAUTOOPERATION);
                }
                break;
            case "adjust_back":
                refreshBillList();
                break;
            case "closeContinueAdjustHisPage":
                if (evt.getReturnData() != null) {
                    this.openAdjustPageByContinueHisPage(evt.getReturnData());
                }
                break;
            default:
                refreshBillList();
                break;
        }
    }

    /**
     * 打开延续联查选中的分录
     *
     * @param pkId 打开分录
     */
    private void openAdjustPageByContinueHisPage(Object pkId) {
        // Opens an entry chosen in the continuation history list, refusing ids cached as `noPerm`
        // by the last list filter or records that have been deleted, and logs the view.
        String entityId = getView().getEntityId();
        doCheckPermission(entityId, "47150e89000000ac");
        //判断当前用户对该调整分录是否有权限
        String noPerm = getPageCache().get("noPerm");
        if (null != noPerm) {
            List<Long> noPermIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("noPerm"), List.class);
            //过滤无权限
            if (noPermIds.contains(pkId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户对该调整分录无权，因此无权联查该分录数据。", "RptAdjustdListPlugin_125", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFilter("id", "=", pkId).toArray());
        if (null == dynamicObject) {
            getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String opName = ResManager.loadKDString("查看", "AdjustTemplateList_11", "fi-bcm-formplugin",
                new Object[0]);
        String objNumber = number + " " + name;
        try {
            openAdjustPage(pkId);
            writeSuccessLog(opName, objNumber);
        } catch (Exception e) {
            writeFailLog(opName, objNumber);
            log.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private void openContinueAdjustHisPage() {
        // Opens the continuation history list non-modally for the selected ids (passed under the
        // key "asjustIds"); a picked entry returns under "closeContinueAdjustHisPage".
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        IFormView view = this.getView();
        if (colls != null && colls.size() > 0) {
            List<Long> ids = Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bcm_adjustcontinuehislist");
            showParameter.setCaption(ResManager.loadKDString("延续分录联查列表", "RptAdjustdListPlugin_123", "fi-bcm-formplugin", new Object[0]));
            // 传递到联查页面
            showParameter.setCustomParam("asjustIds", ids);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "closeContinueAdjustHisPage"));
            this.getView().showForm(showParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择要查询的数据。", "RptAdjustdListPlugin_124", "fi-bcm-formplugin", new Object[0]));

        }
    }

    /**
     * 创建联动分录
     *
     * @param isKeepModified 是否保留修改
     */
    private void createLinkage(boolean isKeepModified) {
        // Creates linkage entries for the selected rows asynchronously, using the scenario, year
        // and period ids of the current page, then opens the log page.
        List<Long> pks = Arrays
                .stream(((BillList) getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues())
                .map(LongUtil::toLong).collect(Collectors.toList());
        // 生成联动分录
        AdjustCreateLinkageOperation createLinkageOperation = new AdjustCreateLinkageOperation(getModelId(),
                (Long) getValue("scenario_id"), (Long) getValue("year_id"),
                (Long) getValue("period_id"), pks, isKeepModified
        );
        createLinkageOperation.asynexcute();
        openAdjustOperLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION);
    }

    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            this.openAdjustPage(returnData);
        }
    }

    private void handleActionECs(ClosedCallBackEvent evt) {
        // Elimination and continuation both run `AdjustChargeOperation`; the dialog's year and
        // period replace the current ones, so the selected entries are processed into the chosen
        // period.
        logMessageMap = getlogMessageMap();
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            @SuppressWarnings("unchecked")
            Map<String, Long> yearPeriod = (Map<String, Long>) returnData;
            BillList billList = (BillList) getView().getControl("billlistap");
            // 选中分录记录
            ListSelectedRowCollection colls = billList.getSelectedRows();
            // The selection is checked again because it can change while the dialog is open.
            if (colls == null || colls.size() <= 0) {
                // 请选择要执行的数据。
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> f7Value = this.collectDimensionF7Map();
            // 用户选中的下一期间
            f7Value.put("year", yearPeriod.get("year"));
            f7Value.put("period", yearPeriod.get("period"));
            AdjustChargeOperation acs = new AdjustChargeOperation(
                    (Long) f7Value.get(model),
                    (Long) f7Value.get("scenario"),
                    (Long) f7Value.get("year"),
                    (Long) f7Value.get("period"),
                    Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList())
            );
            acs.asynexcute();
            AdjustOperationThreadHelper.openAdjustOperLog(this.getView(),
                    AdjustOperTypeEnum.CHARGEOPERATION, f7Value, null);
        }
    }

    private void handleOperationLog(OperationResult operationResult, String opName) {
        // Splits each error's text at the first ':' to get the failing entry number, so "A-01:
        // amount missing" yields "A-01". It then logs every captured row as success or failure and
        // clears the map. Logging errors are only written to the log, and the result is always
        // shown and the list refreshed.
        try {
            List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
            List<String> errNumbers = new ArrayList<>(10);
            for (OperateErrorInfo operateErrorInfo : errorList) {
                String number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(':'));
                if (number != null && !errNumbers.contains(number)) {
                    errNumbers.add(number.trim());
                }
            }
            PairList<String, String> logs = new PairList<>();
            logMessageMap.entrySet().forEach(e -> {
                ArrayList<String> value = e.getValue();
                String number = value.get(0);
                String name = value.get(1);
                boolean isErr = errNumbers.contains(number);
                String tips = isErr ? ResManager.loadKDString("失败。", "RptAdjustdListPlugin_74",
                        "fi-bcm-formplugin",
                        new Object[0])
                        : ResManager.loadKDString("成功。", "RptAdjustdListPlugin_75",
                        "fi-bcm-formplugin",
                        new Object[0]);
                logs.addPair(opName, number + " " + name + "," + opName + tips);
            });

            writeBatchLogs(logs, ((DynamicObject) getModel().getValue("model")).getLong("id"));
            logMessageMap = null;
        } catch (Exception e) {
            log.error(e);
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
        refreshBillList();
    }

    @SuppressWarnings("unchecked")
    private void flowStatusClickEvent(AdjustOperTypeEnum operTypeEnum, boolean isCancelOpertaion) {
        BillList billList = (BillList) getView().getControl("billlistap");
        // 选中分录记录
        ListSelectedRowCollection colls = billList.getSelectedRows();
        if (colls != null && colls.size() > 0) {
            OperationResult operationResult = new OperationResult();
            operationResult.setBillCount(colls.size());
            List<Long> pks = new ArrayList<>(10);
            Arrays.stream(colls.getPrimaryKeyValues()).forEach(p -> pks.add((Long) p));
            AdjustFlowOperation ops = null;
            if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
                ops = new AdjustAutoAuditOperation(this.getModelId(), pks);
            } else if (isCancelOpertaion) {
                ops = new AdjustFlowCancelOperation(this.getModelId(), pks, operTypeEnum);
            } else {
                ops = new AdjustFlowOperation(this.getModelId(), pks, operTypeEnum);
            }
            ops.asynexcute();
            openAdjustOperLog(operTypeEnum);
        } else {
            // 请选择要执行的数据。
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "RptAdjustdListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private HashMap<String, ArrayList<String>> getlogMessageMap() {
        // Loads the selected rows and maps each primary key string to a list of [number, name];
        // with nothing selected the map is empty.
        ArrayList<Object> selectIdList = new ArrayList<>(10);// 得到选择行号
        ArrayList<String> list;// 装载日志信息
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<String>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : load) {
            list = new ArrayList<>(10);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    /**
     * 复制, 根据体系, 年度, 期间, 期间类型查询另外周期的调整抵销分录信息
     */
    private void showCopyFrom() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            // 请选择体系，财年，期间。
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。",
                    "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
        parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
        parameter.setCustomParam("bcm_scenemember",
                ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
        parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
        parameter.setCustomParam(JOURNAL_TYPE,
                dataModel.getValue(JOURNAL_TYPE));
        parameter.setCustomParam("bussnesstype", dataModel.getValue("bussnesstype"));
        parameter.setCustomParam("directlevel", dataModel.getValue(directLevel));
        parameter.setCustomParam(allsubordinate, dataModel.getValue(allsubordinate));
        parameter.setCustomParam("bcm_entitymembertree", getPageCache().get("selectedNodeId"));
        parameter.setCustomParam("cslscheme",
                cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
        parameter.setCustomParam("bcm_templatecatalog",
                this.getModel().getValue("templatecatalog") == null ? null : this.getModel().getValue("templatecatalog_id"));
        parameter.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "bcm_reportadjustcopyto"));
        parameter.setFormId("bcm_reportadjustcopyfrom");
        /* 提示信息：复制其他期间分录到 */
        String str = ResManager.loadKDString("复制其他期间分录到",
                "RptAdjustdListPlugin_87", "fi-bcm-formplugin", new Object[0]);
        parameter.setCaption(String.format(str + " %s%s",
                yearDyn.getString("name"), periodDyn.getString("name")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * Like `showCopyFrom`, but for sharing entries from other organisations. It also passes the
     * tree's focused node as `selectorgid` and names that node in the caption.
     */
    private void showShareFromOther() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            // 请选择体系，财年，期间。
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系，财年，期间。",
                    "RptAdjustdListPlugin_61", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
        parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
        parameter.setCustomParam("bcm_scenemember",
                ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
        parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
        parameter.setCustomParam("journaltype",
                dataModel.getValue(JOURNAL_TYPE));
        parameter.setCustomParam("bussnesstype", dataModel.getValue("bussnesstype"));
        parameter.setCustomParam("directlevel", dataModel.getValue(directLevel));
        parameter.setCustomParam(allsubordinate, dataModel.getValue(allsubordinate));
        parameter.setCustomParam("bcm_entitymembertree", getPageCache().get("selectedNodeId"));
        parameter.setCustomParam("cslscheme",
                cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
        parameter.setCustomParam("selectorgid",
                ((TreeView) getControl(treeId)).getTreeState().getFocusNodeId());
        parameter.setCloseCallBack(new CloseCallBack(RptAdjustdListPlugin.this, "sharefromother"));
        parameter.setFormId("bcm_sharefromother");
        /* 提示信息：共享其他组织分录 到{0} */
        parameter.setCaption(String.format(ResManager.loadKDString("共享其他组织分录 到  %1$s",
                        "RptAdjustdListPlugin_88", "fi-bcm-formplugin", new Object[0]),
                ((TreeView) getControl(treeId)).getTreeState().getFocusNode().get("text")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("donothing-del".equals(key)) {
            refreshBillList();
        }
    }

    /**
     * 左侧组织树（转为树模型）的点击事件
     *
     * @param arg0 树的点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent arg0) {
        // Handles a tree node click, which requires a model. Moving to a new node resets the scope
        // checkboxes. The leaf flag and business-type combo are recalculated, the node is moved to
        // the end of the visited list, write permission is set, and the list is refreshed.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
        }
        String selectedId = arg0.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        // 获取上次的选择节点
        if (null != getPageCache().get("selectedNodeId") && !selectedId.equals(getPageCache().get("selectedNodeId"))) {
            this.selectedNodeIdChanged();
        }
        Map<String, String> batch = new HashMap<String, String>(16);
        batch.put("selectedNodeId", selectedId);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(pageCache, cache_treeorg);
        ITreeNode<?> root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getId().equals(arg0.getNodeId().toString()));
        if (lists != null && lists.size() > 0) {
            boolean isLeaf = lists.get(0).isLeaf();
            // A leaf with storage type "3" is checked again by number through `shareEntityIsLeaf`;
            // the adjusted value is cached as `selectedNodeIsLeaf`, while the combo uses the
            // node's own leaf flag.
            if (isLeaf && StringUtil.equals("3", ((OrgTreeNode) lists.get(0)).getStoragetype())) {
                isLeaf = this.shareEntityIsLeaf(((OrgTreeNode) lists.get(0)).getNumber());
            }
            batch.put("selectedNodeIsLeaf", String.valueOf(isLeaf));
            Object value = this.getModel().getValue("bussnesstype");
            boolean iscontainslevel = getPageCache().get("cache_orgScope") != null;
            AdjustModelUtil.setBusinessType(this.getModel(),
                    (ComboEdit) this.getControl("bussnesstype"), getModelId(), lists.get(0).isLeaf(), false, value, iscontainslevel);
        }
        List<String> selectnodes = new ArrayList<>(10);
        if (pageCache.get(selectorgs) != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(selectorgs));
        }
        // Re-clicking a visited node moves it to the end, so [A, B, C] clicked on B becomes [A, C,
        // B] and B is the one `findCacheNode` picks next time.
        if (selectnodes.contains(selectedId)) {
            selectnodes.remove(selectedId);
        }
        selectnodes.add(selectedId);
        batch.put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        pageCache.put(batch);
        // 管理员/读写权限可写
        setDataPerm(isModelManager(getModelId()) || getCachePermMap().getOrDefault(selectedId, PermEnum.READWRITE.getValue()) == PermEnum.READWRITE.getValue());
        if (!getDataPerm()) {
            // 保存选择的组织
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedId);
        }
        this.refreshBillList();
    }

    /**
     * 判断 【共享组织】 成员是否为明细
     *
     * @param number
     * @return
     */
    private boolean shareEntityIsLeaf(String number) {
        // True unless this model has a member with the given number whose leaf flag is "0".
        boolean isLeaf = true;
        // 通过 bcm_entitymembertree 判断该成员是否为叶子节点
        QFilter modelFilter = new QFilter(model, "=", getModelId());
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter leafFilter = new QFilter("isleaf", "=", "0");
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf",
                new QFilter[]{ modelFilter, numberFilter, leafFilter });
        if (cols != null && cols.size() > 0) {
            isLeaf = false;
        }
        return isLeaf;
    }

    /**
     * Permission per node id, lazily read from the page-cache key "permMap" on first use and then
     * kept for the life of this plugin instance.
     */
    private Map<String, Integer> permMap;

    private Map<String, Integer> getCachePermMap() {
        if (permMap != null) {
            return permMap;
        }
        permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(getPageCache().get("permMap"), Map.class);
        return permMap;
    }

    // 切换组织时重置组织范围
    private void selectedNodeIdChanged() {
        // The resets happen inside `beginInit`/`endInit`, so they do not run `propertyChanged` and
        // refresh the list; `updateView` then pushes the cleared values to the client.
        this.getModel().beginInit();
        getModel().setValue(allsubordinate, false);
        getModel().setValue(directLevel, false);
        this.getModel().endInit();
        this.getView().updateView(allsubordinate);
        this.getView().updateView(directLevel);
        getPageCache().remove("cache_orgScope");

    }

    /**
     * 收集体系/年度/期间/情景四个公共维度
     *
     * @return Map
     */
    private Map<String, Object> collectDimensionF7Map() {
        // All four of model, scenario, year and period must be set; if any is missing an empty map
        // is returned, which `getRefreshRightListFilter` treats as not ready.
        Map<String, Object> f7KeyMap = new HashMap<>(4);
        for (String key : f7KEYS) {
            DynamicObject col = (DynamicObject) this.getModel().getValue(key);
            if (col != null) {
                f7KeyMap.put(key, col.getLong("id"));
            } else {
                return new HashMap<>(1);
            }
        }
        return f7KeyMap;
    }

    /**
     * 刷新右侧单据列表
     *
     * @param adjustQF 调整表过滤条件
     * @param entryQF  调整分录过滤条件
     */
    private void refreshRigthList(List<QFilter> adjustQF, List<QFilter> entryQF) {
        // Selection is cleared before the new filter is set, so rows selected under the old filter
        // are not carried over. Feature-flag buttons are hidden again after every refresh.
        BillList billList = (BillList) getView().getControl("billlistap");
        // 先清空选择，再设置过滤并刷新
        billList.clearSelection();
        billList.setFilterParameter(this.getRefreshRightListFilter(adjustQF, entryQF));
        billList.refresh();
        AdjustShowStyleController.refreshListShowStyle(this.getView(), getModelId());

        if(BlackListUtils.hasFeatureInCm("CMTraJur")) {
            this.getView().setVisible(false,new String[]{"btn_entrysearch","btn_createlinkage","btn_sharefromother","btn_shareentrysearch"});
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(false,new String[]{"btn_entrysearch", "btn_createlinkage", "btn_detail_link", "btn_checkTarLinkRepeat"});
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            this.getView().setVisible(false,new String[]{"btn_adddiffentry"});
        }
    }

    /**
     * 构建列表过滤参数
     *
     * @param adjustQF 调整表过滤条件
     * @param entryQF  分录表过滤条件
     */
    private FilterParameter getRefreshRightListFilter(List<QFilter> adjustQF, List<QFilter> entryQF) {
        // Builds the list filter. With incomplete dimensions the grid is cleared and a filter
        // matching nothing is used. Otherwise header ids come from `queryAdjustIds` for the
        // dimensions, the resolved organisation range and the entry filters, and the catalog and
        // opener-specific status filters are added.
        FilterParameter fp = new FilterParameter();
        Map<String, Object> filterMap = this.collectDimensionF7Map();
        if (filterMap.isEmpty()) {
            BillList billList = (BillList) getView().getControl("billlistap");
            billList.clearData();
            fp.getQFilters().add(new QFilter("1", "=", 0));
        } else {
            if (entryQF == null) {
                entryQF = new ArrayList<>(16);
            }
            // A `realProcess` open parameter limits entries to those process numbers, and an
            // `adjustIds` parameter limits entries to those adjustments.
            if (getFormCustomParam("realProcess") != null) {
                entryQF.add(new QFilter("process.number", "in", getFormCustomParam("realProcess")));
            }
            //如果主视图存在adjust的参数，那么就根据adjust的参数过滤分录
            if (getFormCustomParam("adjustIds") != null) {
                //根据adjustIds 过滤
                entryQF.add(new QFilter("adjust", "in", getFormCustomParam("adjustIds")));
            }
            fp.getQFilters().add(new QFilter("id", "in", AdjustQueryServiceHelper
                    .queryAdjustIds(getModelId(), (long) filterMap.get("scenario"), (long) filterMap.get("year"),
                            (long) filterMap.get("period"), getResolvedSelectOrgRange(), entryQF)));
            QFilter caltLofQf = this.getAdjCaltlogQFilter();
            if (caltLofQf != null) {
                fp.getQFilters().add(caltLofQf);
            }
            if (isMergeOpenView()) {
                // Merge opens filter on status: `adjustStatus` 0 keeps only audited entries and
                // any other value keeps the rest; share opens always keep only audited ones.
                int adjustStatus = (int) getFormCustomParam("adjustStatus");
                // 按审核状态过滤
                if (adjustStatus == 0) {
                    fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
                } else {
                    fp.getQFilters().add(new QFilter("status", "!=", RptAdjustStatusEnum.AUDIT.status()));
                }
            } else if (isShareFrom()) {
                // 共享打开默认过滤已审核的数据
                fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
            }
            if (adjustQF != null) {
                fp.getQFilters().addAll(adjustQF);
            }
        }
        return fp;
    }

    @Override
    public long getModelId() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(model);
        if (null != modelDy) {
            return modelDy.getLong("id");
        } else {
            return 0;
        }
    }

    private void generateContinueJournal() {
        // Starts period-based and then year-based continuation for the same dimensions and
        // organisation range as two asynchronous runs, then opens a single log page of the
        // period-continuation type.
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        long scenarioId = scenarioDy.getLong("id");
        long yearId = yearDy.getLong("id");
        long periodId = periodDy.getLong("id");
        Set<Long> selectOrgs = getResolvedSelectOrgRange();
        // 按期延续
        AdjustContinueOperation periodContinue = new AdjustContinueOperation(modelId, scenarioId, yearId, periodId,
                selectOrgs, JournalTypeEnum.PERIOD);
        periodContinue.asynexcute();
        // 按年延续
        AdjustContinueOperation yearContinue = new AdjustContinueOperation(modelId, scenarioId, yearId, periodId,
                selectOrgs, JournalTypeEnum.YEAR);
        yearContinue.asynexcute();
        openAdjustOperLog(AdjustOperTypeEnum.PERIODCONTINUEOPERATION);
    }

    /**
     * 打开操作日志界面
     *
     * @param continueoperation 操作类型
     * @param closeCallBack     关闭回调类型
     */
    private void openAdjustOperLog(AdjustOperTypeEnum continueoperation, CloseCallBack closeCallBack) {
        // The log page receives the base dimensions plus the scheme id and the model id, even when
        // the base map came back empty.
        Map<String, Object> f7Map = this.collectDimensionF7Map();
        f7Map.put("cslscheme", this.getModel().getValue("cslscheme_id"));
        f7Map.put(model, getModelId());
        AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), continueoperation, f7Map, closeCallBack);
    }

    private void openAdjustOperLog(AdjustOperTypeEnum continueoperation) {
        // The default callback "refreshBillList" makes the list refresh when the log page closes.
        this.openAdjustOperLog(continueoperation, new CloseCallBack(RptAdjustdListPlugin.this, "refreshBillList"));
    }

    /**
     * 转换分录的分录类型
     *
     * @param key 操作key
     */
    private void batchChangeJournalType(String key) {
        // Converts the journal type of the selected rows and writes one log line per row through
        // `handleOperationLog`, which also refreshes the list.
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperationResult operationResult = new OperationResult();
        String logType = "";
        if (selectedRows != null && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            switch (key) {
                case ACTION_NORMAL_TO_PERIOD:
                    // 常规转按期延续
                    operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.NORMAL), JournalTypeEnum.PERIOD, primaryKeyValues);
                    logType = ResManager.loadKDString("常规转按期延续", "RptAdjustdListPlugin_110", "fi-bcm-formplugin", new Object[0]);
                    break;
                case ACTION_NORMAL_TO_YEAR:
                    // 常规转按年延续
                    operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.NORMAL), JournalTypeEnum.YEAR, primaryKeyValues);
                    logType = ResManager.loadKDString("常规转按年延续", "RptAdjustdListPlugin_111", "fi-bcm-formplugin", new Object[0]);
                    break;
                case ACTION_CONTINUE_TO_NORMAL:
                    // 按期延续, 按年延续转常规
                    operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.PERIOD, JournalTypeEnum.YEAR), JournalTypeEnum.NORMAL, primaryKeyValues);
                    logType = ResManager.loadKDString("延续转常规", "RptAdjustdListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
            logMessageMap = getlogMessageMap();
            handleOperationLog(operationResult, logType);
            refreshBillList();
        } else {
            // 请选择要执行的数据。
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 延续分录与常规分录之间的类型转换
     *
     * @param sources 允许转换的源类型
     * @param target  目标枚举
     * @param ids     操作的调整分录
     * @return 操作结果
     */
    private OperationResult transformContinueAndNormal(List<JournalTypeEnum> sources, JournalTypeEnum target, Object[] ids) {
        // Validates each id for permission, scenario version state and allowed source type, then
        // updates only the ids that passed. Converting normal to period with one year-type entry
        // among three fails that one and converts the other two.
        Set<String> typeSet = sources.stream().map(JournalTypeEnum::getKey).collect(Collectors.toSet());
        OperationResult operationResult = AdjustmentServiceHelper.checkAdjustByValidator(this.getModelId(),
                Arrays.stream(ids).collect(Collectors.toList()), e -> {
                    e.getValidateResult().setBillCount(ids.length);
                    // 判断权限
                    e.addValidator(new AdjustCheckPermValidator());
                    // 版本态判断
                    e.addValidator(new AdjustSceneVersionValidator());
                    // 专用于转换的校验
                    e.addValidator(new AbstractValidator() {
                        @Override
                        protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                            // The error text depends on the conversion direction: with `NORMAL`
                            // among the sources it asks for normal entries, otherwise for
                            // continuation entries.
                            if (!typeSet.contains(adjust.getString(JOURNAL_TYPE))) {
                                this.addErrorMessage(adjust, sources.contains(JournalTypeEnum.NORMAL) ?
                                        ResManager.loadKDString("只能对常规分录操作才能成功", "RptAdjustdListPlugin_107", "fi-bcm-formplugin", new Object[0])
                                        : /* 只有延续类分录才能执行延续转常规的操作 */
                                        ResManager.loadKDString("只有延续类分录才能执行延续转常规的操作", "RptAdjustdListPlugin_108", "fi-bcm-formplugin", new Object[0])
                                );
                            }
                        }

                        @Override
                        protected String getValidatorKey() {
                            return "check JOURNAL_TYPE";
                        }
                    });
                });
        // 执行成功的部分
        if (operationResult.getSuccessPkIds().size() > 0) {
            this.batchUpdateJournalType((BillList) getControl("billlistap"), operationResult.getSuccessPkIds(), target.getKey());
        }
        return operationResult;
    }

    /**
     * 更新分录的状态类型
     *
     * @param billList 调整分录列表
     * @param idSet    需要更新的调整分录
     * @param type     更新的类型
     */
    private void batchUpdateJournalType(BillList billList, List<Object> idSet, String type) {
        // Loads the records, sets the journal type with the current user and time as modifier, and
        // saves them all in one call.
        DynamicObject[] rptAdjustArray = BusinessDataServiceHelper.load(idSet.toArray(), billList.getEntityType());
        for (DynamicObject dy : rptAdjustArray) {
            dy.set(JOURNAL_TYPE, type);
            dy.set("modifier", getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rptAdjustArray);
    }

    private boolean isExistAuditFlow() {
        return existAuditFlow;
    }

    /**
     * 从数据库加载配置
     */
    private void loadPageRowFromDB() {
        // Restores the rows-per-page stored by `beforeClosed`; with no saved configuration the
        // list keeps its default.
        BillList billList = (BillList) getView().getControl("billlistap");
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
    }

    public void setDataPerm(boolean hasDataPerm) {
        // Stored as "1" or "0" in the page cache so later requests, such as `itemClick`, can read
        // it.
        getPageCache().put("DataPermControl", hasDataPerm ? "1" : "0");
    }

    public boolean getDataPerm() {
        // Anything other than "0", including an absent value, counts as having data permission.
        return !"0".equals(getPageCache().get("DataPermControl"));
    }
}
