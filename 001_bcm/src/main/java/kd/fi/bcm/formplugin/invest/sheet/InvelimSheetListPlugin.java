package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.invest.util.TreeNodeSearchUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 权益抵销底稿列表
 */
public class InvelimSheetListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    /**
     * The three header fields that initialize binds to leaf-only single-member F7s and that
     * propertyChanged handles together; being a HashSet, the lists built from it have no fixed
     * order.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");
    /**
     * Cache key that the search box clears when its text is empty.
     */
    private static final String ROWLLIST = "llist";
    private static final String TREEVIEW_ENTITY = "treeview_entity"; // 组织树视图KEY
    /**
     * Cache key under which initTree stores the serialized tree model; TreeNodeSearchUtil and
     * generatePaper read it back, so it exists only once a tree with children has been built.
     */
    private static final String CACHE_TREEORG = "cache_treeentity"; //缓存树组织
    /**
     * Cache key of a serialized List<String> of org ids: its last entry is the node refocused
     * after a rebuild, and expandAllSelected opens the ancestors of every entry.
     */
    private static final String SELECTORGS = "selectorgs";//展开组织
    /**
     * Cache key of the currently selected org id; getSelectedEntity returns NotFoundTreeNode while
     * this entry is absent.
     */
    private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";

    private static final String STR_MODEL = "model";
    private static final String STR_SCENE = "scenario";
    private static final String STR_YEAR = "year";
    private static final String STR_PERIOD = "period";

    private static final String CTL_CSLSCHEME = "cslscheme";

    /**
     * Keys of the map built by getF7id; refreshBillList only checks whether such a map is null,
     * not what it contains.
     */
    private static final String MODEL_F7ID = "modelf7id";
    private static final String SCENE_F7ID = "scenariof7id";
    private static final String YEAR_F7ID = "yearf7id";
    private static final String PERIOD_F7ID = "periodf7id";

    public static final String BILLLISTAP = "billlistap";
    /**
     * Serves both as a page-cache key and as the name of a model field; propertyChanged copies the
     * field value into the cache, and refreshTree passes it to TreeBuilder.getOrgTree.
     */
    private static final String SHOWORGTYPE_CACHE = "showorgtype"; //缓存树展示模式变量
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_GENERATE = "btn_generate";
    private static final String BTN_GENERATEPAPER = "btn_generatepaper"; //生成底稿
    private static final String DELETE_CONFIRM = "delete_confirm";
    private static final String BTN_COPY_FROM = "btn_copyfrom";
    /**
     * Start of the page id of each opened paper tab, so one org and dimension combination always
     * maps to the same tab id and can be reused.
     */
    private static final String PREFIX_ENT = "Prefix_Ent_";
    private static final String NUMBER = "number";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    /**
     * 复制按钮回传标志
     */
    public static final String COPYFROM = "copyfrom";
    /**
     * Action id of the close callback of the generate-settings dialog, which closedCallBack turns
     * into a generatePaper call.
     */
    public static final String GENERATE_PAPER = "generatePaper";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvelimSheetListPlugin.class);

    /**
     * Loaded lazily from the "permMap" cache entry the first time this plugin instance needs it;
     * keys are org ids as strings, values are permission levels compared with PermEnum.NOPERM.
     */
    private Map<String, Integer> permMap;

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(InvelimSheetListPlugin.dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }

    /**
     * Wires tree clicks to treeNodeClick, the previous and next search buttons to click, the
     * search box's enter key to a tree search, and the period field's before-F7 event to
     * beforeF7Select.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);
        addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
        Search sl = getControl("entitysearchap");
        sl.addEnterListener(event -> {
            // Empty text clears the cached ROWLLIST entry and shows a tip; any other text is
            // lower-cased, trimmed and searched in the tree cached under CACHE_TREEORG.
            if (event.getText() == null || "".equals(event.getText())) {
                getPageCache().put(ROWLLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                new TreeNodeSearchUtil(getView(), InvelimSheetListPlugin.TREEVIEW_ENTITY, InvelimSheetListPlugin.CACHE_TREEORG)
                        .searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        });
        BasedataEditSingleMemberF7 period = this.getControl(STR_PERIOD);
        period.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The copy-from page reads the custom parameters that showCopyFrom sets under the same
        // names, and builds its tree from the model id passed in KEY_MODEL_ID.
        if (this.getView().getPageId().startsWith("copyFrom")) {
            this.initCopyFromPage();
            refreshTree(LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        } else {
            //从布局树跳转过来的带参数条件
            Object conStr = getFormCustomParam("condition");
            if (conStr != null && !StringUtil.isEmptyString(conStr.toString())) {
                // The parameter is a serialized map of ids keyed by model, cslscheme, scenario,
                // year, period and entity; all six values are used, and entity must be present.
                @SuppressWarnings("unchecked")
                Map<String, Long> param = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(conStr.toString());
                // Values are set between beginInit and endInit so that the five assignments are
                // loaded as initial data rather than each going through the change handling in
                // propertyChanged; updateView then shows them.
                getModel().beginInit();
                getModel().setValue(STR_MODEL, param.get(STR_MODEL));
                getModel().setValue(CTL_CSLSCHEME, param.get(CTL_CSLSCHEME));
                getModel().setValue(STR_SCENE, param.get(STR_SCENE));
                getModel().setValue(STR_YEAR, param.get(STR_YEAR));
                getModel().setValue(STR_PERIOD, param.get(STR_PERIOD));
                getModel().endInit();
                this.getView().updateView();
                List<String> selectnodes = new ArrayList<>(10);
                // Seeding the selection history with this single org makes findCacheNode focus it
                // when refreshTree builds the tree.
                selectnodes.add(param.get("entity").toString());
                getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
                refreshTree(param.get(STR_MODEL));

            } else {
                // Fills the header from the user's saved selection; the model id is then read back
                // from the page cache rather than from the header field.
                refreshBillByUserSelect(new ArrayList<>(InvelimSheetListPlugin.dimKeys), false);
                String modelId = getPageCache().get("KEY_MODEL_ID");
                if (!StringUtils.isEmpty(modelId)) {
                    initCslschemeValue(modelId, false);
                    String selectOrgid = (String) getFormCustomParam("selectedOrgid");
                    // With a selectedOrgid parameter the scheme is taken from that org and the
                    // tree is built from the header model; without one the cached model id is
                    // used.
                    if (!StringUtil.isEmptyString(selectOrgid)) {
                        setCslschemeValue(selectOrgid);
                        refreshTree(null);
                    } else {
                        refreshTree(Long.valueOf(modelId));
                    }
                } else {
                    setCslschemeValue(null);
                    refreshTree(null);
                }
            }
        }
        // Runs after the tree is built so the list is filtered by the org the tree just focused.
        refreshBillList(getF7id());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (STR_PERIOD.equals(key)) {
            Boolean copyForm = (Boolean) this.getView().getFormShowParameter().getCustomParam(COPYFROM);
            if (Objects.nonNull(copyForm)) {
                Map<String, Object> customData = new HashMap<>(16);
                customData.put(COPYFROM, true);
                BasedataEditSingleMemberF7 period = getControl(STR_PERIOD);
                period.setCustomData(customData);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BEFORE.equals(key)) {
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchBefore();
        }
        if (SEARCH_NEXT.equals(key)) {
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchNext();
        }
    }


    /**
     * 人员组织没有选择的情况下，方案自动取默认方案
     *
     * @param selectOrgid 选中的组织id
     */
    private void setCslschemeValue(Object selectOrgid) {
        // Zero means no scheme was found; only a non-zero id is written, so an existing scheme
        // value is kept otherwise.
        long cslSchemeId = 0;
        if (null != selectOrgid) {
            // With an org id, the scheme comes from the org, the id is cached under
            // "selectedNodeId" (a key other than ENTITYSELECTED_NODE_ID) and saved as the user's
            // selected entity.
            cslSchemeId = OrgServiceHelper.getCslSchemeId(LongUtil.toLong(selectOrgid));
            getPageCache().put("selectedNodeId", selectOrgid.toString());
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrgid);
        } else {
            if (getModel().getValue(STR_MODEL) != null) {
                DynamicObject object = (DynamicObject) getModel().getValue(STR_MODEL);
                // Without an org id, looks up the header model's scheme whose number equals the
                // default scheme number from CslSchemeEnum; nothing is set when the model is empty
                // or no such scheme exists.
                QFilter qFilter = new QFilter(STR_MODEL, "=", object.getLong("id"))
                        .and(NUMBER, "=", CslSchemeEnum.Default.getNumber());
                DynamicObject cslSchemaDyn = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
                if (cslSchemaDyn != null) {
                    cslSchemeId = cslSchemaDyn.getLong("id");
                }
            }
        }
        if (cslSchemeId != 0) {
            getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        openMultTabReportProcessPage();
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        writeOperationLog(OpItemEnum.LOOKUP.getName(),
                currentRow.getNumber(), currentRow.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Same tab opening as a hyperlink click, with the default double-click action cancelled.
        openMultTabReportProcessPage();
        evt.setCancel(true);
    }

    /**
     * 创建第三方填报页面
     */
    private void openMultTabReportProcessPage() {
        // An empty result, for example because the selected papers have been deleted, stops with a
        // tip before any grouping.
        DynamicObjectCollection finList = this.getSelectTemplates();
        if (finList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("该底稿已删除，请重新生成底稿后重试。",
                    "InvelimSheetListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //判断是否有禁用的模板并且给出提示
        StringBuilder notificationMessage = new StringBuilder();
        if (notificationMessage.length() > 0) {
            refreshBillList(getF7id());
            notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("、"));
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("编码为%s的抵销底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。",
                            "InvelimSheetListPlugin_2", "fi-bcm-formplugin", new Object[0]),
                            notificationMessage));
        }
        // sortTemplates groups papers by entity id; each group then opens or updates one tab, in
        // ascending entity order.
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
        if (sortMap != null) {
            sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
        }
    }

    /**
     * 跳转到第三方填报
     *
     * @param temp 同一组织下的底稿
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> temp) {
        // The first paper of a group builds the postman from its entity, scenario, year, period
        // and model. Each paper is then added as a pair keyed by its template or its entity,
        // depending on isSortByEntity, and its id is recorded as a report list id.
        AbstractReportPostman postman = null;
        for (DynamicObject dyn : temp) {
            if (postman == null) {
                postman = new ReportPostmanByEntity(dyn.get("entity"),
                        dyn.get("scenario"), dyn.get("year"),
                        dyn.get("period"), 1368916255217576969L, dyn.get("model"));
            }
            if (postman.isSortByEntity()) {
                postman.addPair(dyn.get("template"), dyn.get("id"));
            } else {
                postman.addPair(dyn.get("entity"), dyn.get("id"));
            }
            postman.addReportListId(dyn.getLong("id"));
        }

        IFormView mainPageView = this.getView().getMainView(); // 获取主页面
        IFormView parentView = this.getView().getParentView();

        if (postman != null) {
            // The page id is built from the sort key, this list page's id and the dimension member
            // numbers, so a tab already open for the same combination is found here and reused.
            String menuPageID = getMenuPageId(postman); // 菜单ID
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                // For an open tab: activate it, let every plugin implementing IIncreaseReportTab
                // add the new postman's tabs, then send the child view's actions to the client.
                IFormView childFormView = mainPageView.getView(menuPageID); // 子页面
                childFormView.activate();// 激活
                // 下面的代码为针对 已存在tab页的处理
                FormViewPluginProxy pluginProxy = childFormView
                        .getService(FormViewPluginProxy.class);
                // Copied into a variable that is never reassigned because the lambda below cannot
                // capture postman, which the loop assigns.
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        IIncreaseReportTab.class.cast(e).increaseReportTab(pm); //对既有的打开方式进行其他页签模式的追加
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else { // 第一次打开: 新开tab页
                // New tab of form bcm_invlimsheet carrying the serialized postman plus header ids
                // and numbers; year, period and scenario are read from the header, so they must be
                // set at this point.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setPageId(menuPageID); //指定pageid
                formShowParameter.setFormId("bcm_invlimsheet");
                String moduleName = ResManager.loadKDString("权益抵销底稿",
                        "InvelimSheetListPlugin_3", "fi-bcm-formplugin", new Object[0]);
                String caption = getOpenFormCaption(postman);
                formShowParameter.setCaption(moduleName + " : " + caption);//页签标题

                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId()); //上个页面的pageID
                formShowParameter.setCustomParam("yearId", ((DynamicObject) getModel().getValue(STR_YEAR)).getLong("id"));
                formShowParameter.setCustomParam("periodId", ((DynamicObject) getModel().getValue(STR_PERIOD)).getLong("id"));
                formShowParameter.setCustomParam("yearNum", ((DynamicObject) getModel().getValue(STR_YEAR)).get(NUMBER));
                formShowParameter.setCustomParam("periodNum", ((DynamicObject) getModel().getValue(STR_PERIOD)).get(NUMBER));
                formShowParameter.setCustomParam("scenarioId", ((DynamicObject) getModel().getValue(STR_SCENE)).getLong("id"));
                // The group is never empty, since a TreeMultimap key exists only while it has
                // values, so element 0 is always present.
                DynamicObject[] templateArray = temp.toArray(new DynamicObject[0]);
                formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
                formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));
                formShowParameter.setCustomParam("pageId", this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                // With a parent view the tab is opened there, taking the parent's page and form
                // ids, and the parent's actions are then sent to the client.
                if (parentView == null) {
                    this.getView().showForm(formShowParameter);
                } else {
                    // 如果存在父视图，则在父视图上打开
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * Looks up the record with the postman's sort-view PK in the tab-sort entity and uses its name
     * as the caption. If none is found, throws a KDBizException naming the papers queried by the
     * postman's report list ids; for example ids 5 and 7 named A and B give "A,B" in the message.
     */
    private String getOpenFormCaption(AbstractReportPostman pm) {
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{
                new QFilter("id", "=", pm.getSortViewPK())
        });
        return Optional.ofNullable(entity).map(e -> e.getString("name"))
                .orElseThrow(() -> {
                    List<Long> reportListIds = pm.getReportListId();
                    BillList billList = (BillList) getView().getControl(BILLLISTAP);
                    List<String> sheetName = QueryServiceHelper.query(billList.getBillFormId(), "name",
                            new QFBuilder("id", "in", reportListIds).toArray()).stream()
                            .map(dy -> dy.getString("name"))
                            .collect(Collectors.toList());
                    String msg = ResManager.loadKDString("%1$s对应合并节点已被删除。",
                            "InvelimSheetListPlugin_26", "fi-bcm-formplugin", new Object[0]);
                    return new KDBizException(String.format(msg, String.join(",", sheetName)));
                });

    }

    private String getMenuPageId(AbstractReportPostman pm) {
        // For example, with entity PK 100, list page id P and scenario, year, period and currency
        // numbers s, y, p and c, the result is "Prefix_Ent_100P" followed by "s-y-p-c".
        return getMenuPagePrefix() + //前缀
                (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId() +
                isolationByPageFilterInfo(pm);
    }

    /**
     * Joins the numbers of the postman's scenario, year, period and currency members with '-',
     * looked up by the header model's number; the postman's PKs must be Long values.
     */
    private String isolationByPageFilterInfo(AbstractReportPostman pm) { //切换页面维度，参数改变，需要打开不同页面
        String modelNum = ((DynamicObject) getModel().getValue(STR_MODEL)).getString("number");
        List<String> otherDim = Lists.newArrayList(
                MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber()
        );
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return PREFIX_ENT;
    }

    /**
     * 排序选择模板
     *
     * @param templates 选中的底稿
     * @return 按组织分组、按模板排序的底稿
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        // Returns null for an empty input. The multimap orders entity ids naturally and, within
        // one entity, orders papers by the string of their template field; values comparing equal
        // count as one, so two papers of one org with the same template keep only the first.
        if (templates.isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> cp = Comparator.comparing(d -> d.getString("template"));
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            // 模板被删除了，就不加进来。
            if (e.getLong("template") != 0L) {
                multiMap.put(e.getLong("entity"), e);
            }
        });
        if (multiMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该底稿模板已删除，请重新生成底稿后重试。",
                    "InvelimSheetListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return multiMap;
    }


    /**
     * 菜单按钮点击事件
     */
    public void itemClick(ItemClickEvent evt) {
        // Snapshots the selected primary keys into "PKS" before dispatching, so generate and the
        // later delete confirmation work on the keys selected when the button was pressed.
        super.itemClick(evt);
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // 列表选择行对象
        ListSelectedRowCollection coll = billList.getSelectedRows();
        Object[] pks = new Object[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            pks[i] = row.getPrimaryKeyValue();
        }
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {
            refreshTree(null);
            refreshBillList(getF7id());
        } else if (BTN_GENERATE.equals(itemKey)) {
            if (pks.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。",
                        "InvelimSheetListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            } else {
                generate();
            }
        } else if (BTN_GENERATEPAPER.equals(itemKey)) {
            DynamicObject periodDyn = (DynamicObject) getModel().getValue(STR_PERIOD);
            // Only a set, non-leaf period is rejected here; an empty period passes this check.
            if (Objects.nonNull(periodDyn) && !periodDyn.getBoolean("isleaf")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。",
                        "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // The dialog gets the model id; its close callback under GENERATE_PAPER carries the
            // chosen range, generation type and templates into generatePaper.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put(STR_MODEL, getModelId());
            String title = ResManager.loadKDString("生成权益抵销底稿",
                    "InvelimSheetListPlugin_28", "fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(getView(), title, "bcm_generatesheetset",
                    paramMap, new CloseCallBack(this, GENERATE_PAPER));

        } else if (BTN_DELETE.equals(itemKey)) {
            if (pks.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。",
                        "InvelimSheetListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            } else if (checkPeriodCanNotSave()) {//当前组织数据期间的锁定状态
                this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("底稿含对应分录及共享至其他底稿的拓展维数据，是否确认删除？",
                                "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
            }
        } else if (BTN_COPY_FROM.equals(itemKey)) {
            showCopyFrom();
        }
    }

    /**
     * Collects the selected org, and when calcRange is the current-and-sub code also all its
     * descendants from the cached tree. It resolves them to entity member records, filters them by
     * merge-control permission, generates papers with InvPaperGenerateService, and then reports
     * the orgs that the permission filter left out.
     */
    private void generatePaper(int calcRange, boolean isInvestWay, Set<String> templateSet) {
        IDNumberTreeNode selectedOrgNode = getSelectedEntity();
        if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "InvelimSheetListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        long modelId = getModelId();
        DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
        // 参数校验
        checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
        long sceneId = sceneDy.getLong("id");
        long yearId = yearDy.getLong("id");
        long periodId = periodDy.getLong("id");
        // 数据期间状态判断
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")
                && !PeriodSettingHelper.checkPeriodStatus(modelId, selectedOrgNode.getNumber(), sceneId,
                yearId, periodId, "datastatus")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            Long selectedNodeId = selectedOrgNode.getId();
            // The cached tree exists only after initTree has built one with children, so
            // generating relies on a tree having been shown.
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);

            Set<Long> orgNodes = new HashSet<>(16);
            orgNodes.add(LongUtil.toLong(selectedNodeId));
            if (calcRange == InvSheetConstant.GenerateRangEnum.CURRENT_ORG_AND_SUB.getCode()) {
                // Descendants with an empty id are skipped, so synthetic nodes are not turned into
                // org ids.
                orgNodes.addAll(treeModel.seekAllChildren(String.valueOf(selectedNodeId), p -> StringUtils.isNotEmpty(p.getId())).stream()
                        .map(t -> LongUtil.toLong(t.getId())).collect(Collectors.toSet()));
            }

            DynamicObjectCollection nodeDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                    new QFBuilder("id", "in", orgNodes).toArray());
            // Ids without a record in bcm_entitymembertree drop out here, and for a duplicate
            // number the first id is kept.
            Map<String, Long> collect = nodeDyns.stream()
                    .collect(Collectors.toMap(k -> k.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> v1));
            Set<Long> hasPermOrg = Sets.newHashSet(collect.values());

            // 无合并控制的组织过滤
            InvRelationSearchService.dealNoPermOrg(hasPermOrg, modelId);

            InvPaperGenerateService invPaperGenerateService = new InvPaperGenerateService(modelId, sceneId, yearId, periodId);
            invPaperGenerateService.setInvestGenWay(isInvestWay);
            List<String> result = invPaperGenerateService.generatePaper(hasPermOrg, templateSet);

            String msg = ResManager.loadKDString("合并节点【%s】无权或只读不能生成底稿",
                    "InvelimSheetListPlugin_29", "fi-bcm-formplugin", new Object[0]);
            // 合并控制无权限提示
            Sets.SetView<Long> difference = Sets.difference(Sets.newHashSet(collect.values()), hasPermOrg);
            if (CollectionUtils.isNotEmpty(difference)) {
                treeModel.seekAllChildren(String.valueOf(selectedNodeId), p -> difference.contains(LongUtil.toLong(p.getId())))
                        .forEach(t -> result.add(String.format(msg, t.getName().split(" ")[0])));
            }
            // Every result line goes into one confirm box joined by line breaks, and the list is
            // then refreshed through the "refresh" operation.
            getView().showConfirm("", String.join("\n", result), MessageBoxOptions.None, ConfirmTypes.Default, null);
            this.getView().invokeOperation("refresh");// 刷新动态表单插件
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Hides the toolbar, locks the model field, copies the passed header values, and then moves
     * year and period back one period (across a year boundary if needed) so the dialog shows the
     * source period to copy from.
     */
    private void initCopyFromPage() {
        getView().setVisible(false, "toolbarap");
        getView().setEnable(false, STR_MODEL);
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue(STR_MODEL, parameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue(STR_YEAR, parameter.getCustomParam("bcm_fymembertree"));
        getModel().setValue(STR_SCENE, parameter.getCustomParam("bcm_scenemember"));
        getModel().setValue(STR_PERIOD, parameter.getCustomParam("bcm_periodmembertree"));
        getModel().setValue(CTL_CSLSCHEME, parameter.getCustomParam("cslscheme"));
        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(
                ((DynamicObject) getModel().getValue(STR_MODEL)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(STR_YEAR)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(STR_PERIOD)).getString(NUMBER), true);
        // A null year from PeriodUtils leaves the passed year and period in place; for current
        // period M_M13 the target period is forced to M_M12 whatever was returned.
        if (lastPeriod[0] != null) {
            if ("M_M13".equals(((DynamicObject) getModel().getValue(STR_PERIOD)).getString(NUMBER))) {
                lastPeriod[1] = "M_M12";
            }
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, lastPeriod[0]);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, lastPeriod[1]);
            getModel().setValue(STR_YEAR, fyMember.getId());
            getModel().setValue(STR_PERIOD, periodMember.getId());
        }

        // The passed entity id seeds both the selected node and the selection history, so the
        // dialog's tree focuses the same org as the list page.
        if (getFormCustomParam("bcm_entitymembertree") != null) {
            getPageCache().put(ENTITYSELECTED_NODE_ID, (String) getFormCustomParam("bcm_entitymembertree"));
            List<String> selectnodes = new ArrayList<>(10);
            selectnodes.add(getFormCustomParam("bcm_entitymembertree"));
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
    }

    /**
     * 从其它期间复制
     */
    private void showCopyFrom() {
        // Requires all five header values and a leaf period, then opens the modal
        // bcm_invlimsheetcopyfrom form with the parameters that initCopyFromPage reads back and a
        // close callback under the same id.
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue(STR_YEAR);
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(STR_MODEL);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue(STR_PERIOD);
        DynamicObject cslSchemeDyn = (DynamicObject) dataModel.getValue(CTL_CSLSCHEME);
        DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue(STR_SCENE);
        if (yearDyn == null || modelDyn == null || periodDyn == null || cslSchemeDyn == null || scenarioDyn == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系，视图，财年，期间。",
                    "InvelimSheetListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (!periodDyn.getBoolean("isleaf")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。",
                        "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
            parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
            parameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
            parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
            parameter.setCustomParam(COPYFROM, true);
            parameter.setCustomParam("bcm_entitymembertree", getPageCache().get(ENTITYSELECTED_NODE_ID));
            parameter.setCustomParam("cslscheme", cslSchemeDyn == null ? null : cslSchemeDyn.getPkValue());
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_invlimsheetcopyfrom"));
            parameter.setFormId("bcm_invlimsheetcopyfrom");
            String str = ResManager.loadKDString("复制其他期间底稿到",
                    "InvelimSheetListPlugin_12", "fi-bcm-formplugin", new Object[0]);
            parameter.setCaption(String.format("%s %s%s", str, yearDyn.getString("name"), periodDyn.getString("name")));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("bcm_invlimsheetcopyfrom".equals(closedCallBackEvent.getActionId())) {
            refreshTree(null);
            refreshBillList(getF7id());

            Object returnDataObj = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) {
                return;
            }
            Pair<String, String> returnData = (Pair<String, String>) returnDataObj;
            String success = returnData.p1;
            if (!success.isEmpty()) {
                getView().showSuccessNotification(success);
            }
            String fail = returnData.p2;
            if (!fail.isEmpty()) {
                getView().showTipNotification(fail);
            }
        } else if (GENERATE_PAPER.equals(closedCallBackEvent.getActionId())) {
            Object returnDataObj = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) {
                return;
            }
            // The generate dialog returns a map with orgrangeradio (an int code held as a string),
            // generateradio and invsheettemplate.
            returnDataObj = (Map<String, Object>) returnDataObj;
            String orgRange = (String) ((Map<?, ?>) returnDataObj).get("orgrangeradio");
            String generateType = (String) ((Map<?, ?>) returnDataObj).get("generateradio");

            List<DynamicObject> templateList = (List<DynamicObject>) ((Map<?, ?>) returnDataObj).get("invsheettemplate");

            Set<String> templateSet = new HashSet<>(16);
            // The investment way passes an empty template set; any other type passes the numbers
            // of the fbasedataid base data of each chosen template row, and templateList is read
            // only in that case.
            boolean isInvestWay = InvSheetConstant.GenerateTypeEnum.INVEST_WAY.getCode().equals(generateType);
            if (!isInvestWay) {
                templateSet = templateList.stream()
                        .map(tpl -> tpl.getDynamicObject("fbasedataid").getString(NUMBER))
                        .collect(Collectors.toSet());
            }

            generatePaper(Integer.parseInt(orgRange), isInvestWay, templateSet);
        }
    }

    /**
     * @return boolean
     * 当前组织数据期间的锁定状态
     */
    public boolean checkPeriodCanNotSave() {
        long modelId = getModelId();
        String orgNumber = getSelectedEntity().getNumber();
        long yearId = (long) ((DynamicObject) getModel().getValue(STR_YEAR)).get("id");
        long periodId = (long) ((DynamicObject) getModel().getValue(STR_PERIOD)).get("id");
        long scenarioId = (long) ((DynamicObject) getModel().getValue(STR_SCENE)).get("id");
        return ConfigServiceHelper.getBoolParam(modelId, "CM012")
                && !PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId,
                yearId, periodId, "datastatus");
    }

    /**
     * On Yes, deletes the papers whose keys itemClick stored in "PKS" together with their entries,
     * reports both counts from the service, logs one DELETE entry per currently selected row and
     * refreshes tree and list.
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            long yearId = ((DynamicObject) getModel().getValue(STR_YEAR)).getLong("id");
            long periodId = ((DynamicObject) getModel().getValue(STR_PERIOD)).getLong("id");
            long scenarioId = ((DynamicObject) getModel().getValue(STR_SCENE)).getLong("id");
            IDNumberTreeNode selectedOrgNode = getSelectedEntity();
            Long orgId = selectedOrgNode.getId();
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            // 列表选择行对象
            Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            // 删除底稿及对应分录
            InvElimPaperGenerateService invElimPaperGenerateService =
                    new InvElimPaperGenerateService(getModelId(), scenarioId, yearId, periodId, orgId);
            invElimPaperGenerateService.deletePaperNormal(array2Collection(pks));
            getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("成功删除%1$s个抵销底稿，%2$s个抵销分录。",
                            "InvelimSheetListPlugin_13", "fi-bcm-formplugin", new Object[0]), invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount()));
            for (int i = 0; i < billList.getSelectedRows().size(); i++) {
                ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                writeOperationLog(OpItemEnum.DELETE.getName(),
                        listSelectedRow.getNumber(), listSelectedRow.getName(), ResultStatusEnum.SUCCESS.getName());
            }
            refreshTree(null);
            refreshBillList(getF7id());
        }
    }

    /**
     * A null array gives an empty set; duplicate keys collapse because the result is a set.
     */
    private Collection<Long> array2Collection(Object[] pks) {
        if (pks == null) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(pks.length);
        for (Object pk : pks) {
            result.add(LongUtil.toLong(pk));
        }
        return result;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // 获取列表选中行数据包
        ListSelectedRowCollection coll = evt.getListSelectedRowCollection();
        // 调整抵销底稿ID集合
        Object[] pks = coll.getPrimaryKeyValues();
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
    }

    /**
     * 生成抵销分录
     */
    void generate() {
        long modelId = getModelId();
        DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
        IDNumberTreeNode selectedOrgNode = getSelectedEntity();
        // 参数校验
        checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
        Long sceneId = sceneDy.getLong("id");
        Long yearId = yearDy.getLong("id");
        Long periodId = periodDy.getLong("id");
        Long orgId = selectedOrgNode.getId();
        // 数据期间状态判断
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")
                && !PeriodSettingHelper.checkPeriodStatus(modelId, selectedOrgNode.getNumber(), sceneId,
                yearId, periodId, "datastatus")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId, orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未开启版本化。",
                    "InvelimSheetListPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //判断默认币报表是否已提交或归档
        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, orgId);
        if (mcStatus.getFlow().isSubmit()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。",
                    "InvelimSheetListPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 主记录生成分录
        Tuple<Integer, Set<Long>, String> result = generateEntry(modelId, sceneId, yearId, periodId, orgId);
        String errMsg = result.p3;
        Set<Long> successIds = result.p2;
        int dealCount = result.p1;

        // Papers whose template succeeded and whose from field is STORAGE are switched to HAND and
        // saved, so they no longer show as coming from storage.
        if (!successIds.isEmpty()) {
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            List<DynamicObject> sheetList = new ArrayList<>(pks.length);
            Collections.addAll(sheetList, BusinessDataServiceHelper.load(pks, billList.getEntityType()));
            // 使用后不再标识底稿来源
            sheetList.stream()
                    .filter(sheet -> successIds.contains(sheet.getLong("template.id")) && SheetStatusEnum.STORAGE.status().equals(sheet.getString("from")))
                    .forEach(e -> e.set("from", SheetStatusEnum.HAND.status()));
            SaveServiceHelper.save(billList.getEntityType(), sheetList.toArray());
        }
        // When nothing succeeded and there is an error, only the tip is shown, with no success
        // message, log entry or refresh.
        if (successIds.isEmpty() && StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        // A negative count is shown as 0, e.g. -1 becomes 0; the log entry below uses the number
        // of successful templates instead of this count.
        int p1Max = Math.max(dealCount, 0);
        String success = String.format(ResManager.loadKDString("生成%s个抵销分录，请进入调整抵销分录界面查看。",
                "InvelimSheetListPlugin_14", "fi-bcm-formplugin", new Object[0]), p1Max);
        String msg = success;
        if (StringUtils.isNotEmpty(errMsg)) {
            msg = String.join("\n", success, errMsg);
        }
        this.getView().showSuccessNotification(msg, 3000);
        writeOperationLog(String.format(ResManager.loadKDString("生成%s个抵销分录",
                "InvelimSheetListPlugin_15", "fi-bcm-formplugin", new Object[0]), successIds.size()),
                ResultStatusEnum.SUCCESS.getName());
        // 刷新表格
        this.getView().invokeOperation("refresh");
    }

    /**
     * 校验参数
     */
    void checkParam(DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, IDNumberTreeNode orgNode) {
        if (null == sceneDy) {
            throw new KDBizException(ResManager.loadKDString("情景不可为空",
                    "InvelimSheetListPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (null == yearDy) {
            throw new KDBizException(ResManager.loadKDString("财年不可为空",
                    "InvelimSheetListPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        if (null == periodDy) {
            throw new KDBizException(ResManager.loadKDString("期间不可为空",
                    "InvelimSheetListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
        if ("Entity".equals(orgNode.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织",
                    "InvelimSheetListPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 按选中底稿生成抵销分录
     */
    private Tuple<Integer, Set<Long>, String> generateEntry(Long modelId, Long sceneId, Long yearId,
                                                            Long periodId, Long orgId) {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // 列表选择行对象
        Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
        List<DynamicObject> sheetList = new ArrayList<>(pks.length);
        sheetList.addAll(QueryServiceHelper.query(billList.getEntityType().getName(),
                "template.id,data", new QFBuilder("id", "in", pks).toArray()));

        InvElimSpreadGenerateService elimCreateService =
                new InvElimSpreadGenerateService(modelId, sceneId, yearId, periodId, orgId, sheetList);
        return elimCreateService.generate();
    }

    /**
     * 获取组织树选中组织实体
     */
    private IDNumberTreeNode getSelectedEntity() {
        return getSelectedEntity(getView(), getModelId());
    }

    /**
     * 获取组织树选中组织实体
     */
    public static IDNumberTreeNode getSelectedEntity(IFormView view, long modelId) {
        TreeView tree = view.getControl("treeview_entity");
        Map<String, Object> node = tree.getTreeState().getFocusNode();
        if (null != view.getPageCache().get(ENTITYSELECTED_NODE_ID)) {
            // 若成员树当前无选中，则取缓存的选中组织
            Object orgId = node != null ? node.get("id") : view.getPageCache().get(ENTITYSELECTED_NODE_ID);
            return MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), ConvertUtil.convertObjToLong(orgId));
        } else {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String selectedNodeId = (String) treeNodeEvent.getNodeId();
        if (selectedNodeId.isEmpty()) {
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        if (!isOrgMemberHavePerm(selectedNodeId)) {
            doRefreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                    "InvelimSheetListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<String> selectNodes = new ArrayList<>();
        if (getPageCache().get(SELECTORGS) != null) {
            selectNodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
        }
        // 兼容可点击选中非末级记住选中节点情况
        selectNodes.remove(selectedNodeId);
        selectNodes.add(selectedNodeId);
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
        getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);
        // 记录用户选中的组织
        UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

        refreshBillList(getF7id());
    }

    private boolean isOrgMemberHavePerm(String memId) {
        // A page flagged as root skips the permission map entirely.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        Map<String, Integer> cachePermMap = getCachePermMap();
        return cachePermMap.get(memId).intValue() != PermEnum.NOPERM.getValue();
    }

    private Map<String, Integer> getCachePermMap() {
        if (permMap != null) {
            return permMap;
        }
        permMap = SerializationUtils.fromJsonString(getPageCache().get("permMap"), Map.class);
        return permMap;
    }

    /**
     * 刷新底稿列表
     */
    private void refreshBillList(HashMap<String, Long> f7IdMap) {
        // Only whether the map is null matters: non-null, even empty, adds the constant condition
        // 1 = 1, and null adds 1 = 0, which no row satisfies.
        doRefreshBillList(new QFilter("1", "=", f7IdMap != null ? 1L : 0L));
    }

    /**
     * 刷新底稿列表
     */
    private void doRefreshBillList(QFilter filter) {
        // Adds model, scenario and year conditions, using 0 for an empty field. A leaf or empty
        // period is matched by id; a non-leaf period matches every period whose longnumber starts
        // with its own followed by "!", e.g. P gives "P!%".
        long modelId = getModelId();
        DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
        IDNumberTreeNode orgNode = getSelectedEntity();
        filter.and(STR_MODEL, "=", modelId);
        filter.and(STR_SCENE, "=", sceneDy == null ? 0L : sceneDy.getLong("id"));
        filter.and(STR_YEAR, "=", yearDy == null ? 0L : yearDy.getLong("id"));
        if (periodDy == null || periodDy.getBoolean("isleaf")) {
            filter.and(STR_PERIOD, "=", periodDy == null ? 0L : periodDy.getLong("id"));
        } else {
            filter.and("period.longnumber", "like", periodDy.getString("longnumber") + "!" + "%");
        }
        // A non-storage org filters by its copy-from id, so the list shows papers stored against
        // the source org; storage orgs use their own id.
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            //存储类型组织取自身id，否则取复制来源id
            filter.and("entity", "=", StorageTypeEnum.STORAGE != orgNode.getStorageType() ? orgNode.getCopyfromId() : orgNode.getId());
        }

        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // Clearing the selection and "PKS" stops generate or delete from using keys that are no
        // longer shown.
        billList.clearSelection(); // 刷新后取消之前的选择
        getPageCache().put("PKS", null);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(filter);
        billList.setFilterParameter(filterParameter);
        billList.setHasFilter(true);
        // 刷新表格
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        long modelId = getModelId();
        DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);
        IDNumberTreeNode orgNode = getSelectedEntity();
        QFilter filter = new QFilter(STR_MODEL, "=", modelId);
        filter.and(STR_SCENE, "=", sceneDy == null ? 0L : sceneDy.getLong("id"));
        filter.and(STR_YEAR, "=", yearDy == null ? 0L : yearDy.getLong("id"));
        if (periodDy == null || periodDy.getBoolean("isleaf")) {
            filter.and(STR_PERIOD, "=", periodDy == null ? 0L : periodDy.getLong("id"));
        } else {
            filter.and("period.longnumber", "like", periodDy.getString("longnumber") + "!" + "%");
        }
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            //存储类型组织取自身id，否则取复制来源id
            filter.and("entity", "=", StorageTypeEnum.STORAGE != orgNode.getStorageType() ? orgNode.getCopyfromId() : orgNode.getId());
        }
        e.getQFilters().add(filter);
    }

    /**
     * 刷新组织树
     */
    private void refreshTree(Long modelId) {
        if (modelId == null) {
            DynamicObject modelDyn = (DynamicObject) getModel().getValue(STR_MODEL);
            if (modelDyn != null) {
                modelId = modelDyn.getLong("id");
            }
        }
        if (modelId != null) {
            DynamicObjectCollection rootNodeList = getTreeListORM(modelId);
            if (rootNodeList == null || rootNodeList.isEmpty()) {
                TreeView tree = this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                this.getView().showTipNotification(ResManager.loadKDString("根节点或者没有有权限的组织。",
                        "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            String showType = getPageCache().get(SHOWORGTYPE_CACHE);
            AbstractTreeNode<Object> root = (AbstractTreeNode) new OrgTreeNode("root",
                    ResManager.loadKDString("全部", "InvelimSheetListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            root = (AbstractTreeNode) TreeBuilder.getOrgTree(rootNodeList, (OrgTreeNode) root, showType);
            root = (AbstractTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            // 按参数CM030处理不参与合并的组织
            if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
                OrgUtils.dealNoMergeOrgs(rootNodeList, getModel(), (OrgTreeNode) root);
            }
            initTree(root);
        } else {
            TreeView tree = this.getControl(TREEVIEW_ENTITY);
            tree.deleteAllNodes();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>();
        List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD);
        String propertyName = e.getProperty().getName();
        if (STR_MODEL.equals(propertyName)) {
            // 获取修改后的新值
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Changing the model resets the dimension fields and discards the org selection in
            // cache and in the user record, since org ids from the old model would not match the
            // new tree.
            propertyChangedModelUse(new ArrayList<>(InvelimSheetListPlugin.dimKeys));

            getPageCache().remove(SELECTORGS);
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), null);

            if (newValue != null) {
                CslSchemeUtils.setDefaultCslSchemeValue(newValue.getString("id"), true, getView());
                this.getView().updateView(CTL_CSLSCHEME);

                TreeView tree = getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                refreshTree(newValue.getLong("id"));
            } else {
                dimensionMap = null;
            }
        } else if (InvelimSheetListPlugin.dimKeys.contains(propertyName)) {
            // 获取修改后的新值
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);

            // Stops when propertyChangedDimUse reports the change should not go further.
            if (Boolean.TRUE.equals(!isSureReturn)) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // The tree is rebuilt on a year or period change only when model, year and period are
            // all set.
            if ((STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName))
                    && getModel().getValue(STR_MODEL) != null && getModel().getValue(STR_YEAR) != null
                    && getModel().getValue(STR_PERIOD) != null) {
                refreshTree(null);
            }

        } else if (CTL_CSLSCHEME.equals(propertyName)) {
            // Setting a scheme saves the user selection; any scheme change, including clearing it,
            // drops the org selection and rebuilds the tree.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                savetUserSelectWhenOtherChange(CTL_CSLSCHEME, new UserSelectModel());
            }
            getPageCache().remove(SELECTORGS);
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), null);
            refreshTree(null);
            dimensionMap = getF7id();
        }

        if (dimensionMap != null && dimensionMap.size() != 0) {
            refreshBillList(dimensionMap);
        } else {
            if (SHOWORGTYPE_CACHE.equals(propertyName)) {
                String showType = (String) getModel().getValue(SHOWORGTYPE_CACHE);
                getPageCache().put(SHOWORGTYPE_CACHE, showType);
                refreshTree(null);
            } else {
                refreshBillList(getF7id());
            }

        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
            if ("entity.name".equals(key) && orgNode != null) {
                e.setFormatValue(orgNode.get("text"));
            }
        }
    }

    /**
     * For a year change to member id 10 with dimension id 3, the map gets "yearf7id"=10 and
     * "bcm_fymembertree"=3. It then adds the same two keys for each other field, with no tree key
     * for the model. Any other field left empty returns an empty map, which makes propertyChanged
     * fall back to getF7id.
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        long dimId = newValue.getLong("dimension.id");
        HashMap<String, Long> dimensionMap = new HashMap<>();
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        // 财年维度的成员树标识为bcm_fymembertree
        if (STR_YEAR.equals(dataChangeDim)) {
            dimensionMap.put("bcm_fymembertree", dimId);
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", dimId);
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            if (dynamicObject == null) {
                return new HashMap<>();
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            // 财年维度的成员树标识为bcm_fymembertree
            if (STR_YEAR.equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!STR_MODEL.equals(key)) {
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return dimensionMap;
    }

    // 树节点
    private DynamicObjectCollection getTreeListORM(Long modelId) {
        // Queries only when model, scenario, year and period are all set, and only non-leaf org
        // members. The collection is passed to delOrgMenberPerm before the remaining ids are
        // cached under "delOrgMenberPerm". A null result removes that entry, while an empty one
        // leaves any earlier entry in place.
        DynamicObjectCollection dynColl = null;
        // 判断F7下拉条件是否完整 体系、视图、财年、期间: 必须选择
        if (f7Complete()) {
            // 查询条件：isleaf 不等于 true 的排除叶子节点
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);
            dynColl = getCustomOrgDynamicObjectCollection(modelId, builder);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请完整选择F7过滤条件。",
                    "InvelimSheetListPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        if (dynColl != null) {
            delOrgMenberPerm(dynColl, modelId);
            if (!dynColl.isEmpty()) {
                List<String> idList = new ArrayList<>(10);
                for (DynamicObject doc : dynColl) {
                    idList.add(doc.getString("id"));
                }
                getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(idList));
            }
        } else {
            getPageCache().remove("delOrgMenberPerm");
        }
        return dynColl;
    }

    private boolean f7Complete() {
        return (Objects.nonNull(getModel().getValue(STR_MODEL)))
                && Objects.nonNull(getModel().getValue(STR_SCENE))
                && Objects.nonNull(getModel().getValue(STR_YEAR))
                && Objects.nonNull(getModel().getValue(STR_PERIOD));
    }

    /**
     * With the root hidden, the user sees its children as the top level. A root without children
     * stops after drawing, so the focused node, the selected id and the cached tree are then not
     * updated.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREEVIEW_ENTITY);
        tree.setRootVisible(false); // 隐藏根节点
        if (root != null) {
            //在构建的树的时候，保存缓存
            @SuppressWarnings("unchecked")
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
            treemodel.buildEntryTree(tree);
            if (CollectionUtils.isEmpty(root.getChildren())) { // 若根节点无子节点，不处理
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), CACHE_TREEORG);
        }
    }

    /**
     * 选择节点缓存
     *
     * @param root 根节点
     * @return 需要选中的节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // Starts from the user's saved org, overridden by the last entry of the selection history;
        // with no history, that saved org (possibly null) becomes the history's first entry. A
        // null selection or the root gives the first child; otherwise a breadth-first search
        // matches by id, falling back to the first child when not found.
        String selectNode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
        String orgCache = getPageCache().get(SELECTORGS);
        if (orgCache != null) {
            @SuppressWarnings("unchecked")
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(orgCache);
            selectNode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectNode);
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        if (selectNode == null || selectNode.equals(root.getId())) { //无选中节点或选中根节点时取第一个子节点
            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        }
        Queue<ITreeNode<Object>> queue = new LinkedList<>(); //用队列遍历树
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            if (node.getId().equals(selectNode)) {
                return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty()) {
                queue.addAll(children);
            }
        }
        return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
    }

    /**
     * 展开所有选中节点的上级
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // For each history id found in the tree, expands every ancestor below the root; e.g. root
        // > A > B > C with C chosen expands B, then A. The root and ids missing from the tree are
        // skipped.
        if (getPageCache().get(SELECTORGS) != null) {
            @SuppressWarnings("unchecked")
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeId : selects) {
                OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeId);
                if (node == null || node.getId().equals(root.getId())) {
                    continue;
                }
                String parentId = node.getParent().getId();
                while (!parentId.equals(root.getId())) {
                    treeView.expand(parentId);
                    node = (OrgTreeNode) node.getParent();
                    parentId = node.getParent().getId();
                }
            }
        }
    }

    /**
     * 获取过滤条件值、树状自定义参数值
     *
     * @return 体系、情景、财年、期间的主键值及维度id
     */
    private HashMap<String, Long> getF7id() {
        // Returns an empty map if any of the four fields is empty; otherwise seven entries holding
        // the member ids and the dimension ids of scenario, year and period.
        DynamicObject modelDyn = (DynamicObject) getModel().getValue(STR_MODEL);
        DynamicObject scenarioDyn = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject fyDyn = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDyn = (DynamicObject) getModel().getValue(STR_PERIOD);

        HashMap<String, Long> map = new HashMap<>(16);
        if (modelDyn == null || scenarioDyn == null || fyDyn == null || periodDyn == null) {
            return map;
        }
        map.put(MODEL_F7ID, modelDyn.getLong("id"));
        map.put(SCENE_F7ID, scenarioDyn.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDyn.getLong("dimension.id"));
        map.put(YEAR_F7ID, fyDyn.getLong("id"));
        map.put("bcm_fymembertree", fyDyn.getLong("dimension.id"));
        map.put(PERIOD_F7ID, periodDyn.getLong("id"));
        map.put("bcm_periodmembertree", periodDyn.getLong("dimension.id"));
        return map;
    }

    /**
     * 返回选择的底稿模板对象
     */
    private DynamicObjectCollection getSelectTemplates() {
        // 单据列表控件
        BillList billList = (BillList) getControl(BILLLISTAP);
        // 列表选中多行
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", pks);
        String selectField = "id,template,model,scenario,year,period,entity,entity.id,entity.number,entity.name";
        return QueryServiceHelper.query("bcm_invlimsheetentity", selectField, qf.toArray());
    }


}
