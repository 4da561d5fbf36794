/*
 * Drives a dimension management form for the disclosure model's source model. A left tree lists
 * the model's dimensions, read from bcm_dimension or epm_dimension, with at most one
 * bcm_dimension_ext row appended. Clicking a dimension fills one of three right-hand areas: a
 * lazily expanded member grid ("treeentryentity"), an internal-company bill list filtered by its
 * own left tree, or an extension-structure bill list filtered by its own tree. The Entity member
 * grid is driven through a consolidation scheme tree. The handlers share state only through
 * page-cache keys: the chosen dimension id under "select", the member entity name under
 * "memberformCache", and flags such as "isExtDim", "keepTree" and "dimensionChange". Toolbar
 * refresh and export, the search box and the up/down images all read those keys, so a dimension
 * must be clicked before they can act on it.
 */
package kd.fi.bcm.formplugin.disclosure.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.TreeView.TreeState;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimShowPropertyEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.export.strategy.ExtendsPropertyExportStrategy;
import kd.fi.bcm.business.serviceHelper.PreBgmdDimensionServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.dimension.TreeSearchUtil;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 财务披露-维度管理
 *
 */
public class DiscDimensionManagerPlugin extends AbstractBaseDMFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    /**
     * Logger for the errors caught while peeking at the row after an expanded node, and for scheme
     * trees whose members have no level-2 parent.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DiscDimensionManagerPlugin.class);
    /**
     * Page-cache key that holds the id of the dimension currently shown. Tree clicks,
     * refreshMembers, search and lazy child loading all read or write it.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page-cache key that holds the member entity name behind the current view, such as
     * bcm_entitymembertree, bcm_icmembertree or bcm_structofextend. Export, search, child loading
     * and refresh decide what to do from it.
     */
    protected static String memberformCacheKey = "memberformCache";
    protected static final String CSLTREENODECLICK = "csltreenodeclick";
    protected static final String cslschemetree = "cslschemetree";
    private static final String cache_root = "cache_root";
    private static final String introducesynchro = "introducesynchro";
    private static final String treeviewap = "treeviewap";
    private static final String treeentryentity = "treeentryentity";
    protected static final String flexpanelap7 = "flexpanelap7";
    /**
     * Same text as the literal page-cache key that the click handlers use to mark the selected
     * dimension as the extension dimension. getDimension reads that key to choose its entity.
     */
    protected static final String ISEXTDIM = "isExtDim";
    /**
     * Page-cache key under which selectRowsChange stores the JSON array of the grid row indexes it
     * selected.
     */
    private static String SELET_ROWS = "selectRows";

    private static final String TREELEFT = "treeleft";
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";
    protected Set<Long> hasPermMembId = null;

    // 加载扩展维度分表model
    private static final String EXTDIMBILLLISTAP = "extdimbilllistap";
    private static final String EXTDIMTREEVIEW = "extdimtreeview";
    private static final String EXTDIMTREENODECLICK = "extdimtreenodeclick";
    private static final String INCLUDEEXTSUBORDINATES = "includeextsubordinates";
    private static final String SPLITCONTAINERAP1 = "splitcontainerap1";
    private static final String SPLITCONTAINERAP3 = "splitcontainerap3";
    /**
     * The next three keys hold search-paging state, and DeleteSearchCache removes all of them
     * whenever another dimension is clicked.
     */
    private static String ALL_SHOW_ROW_ID = "allshowrowid";
    private static String ROW_LIST = "rowlist";
    private static String ROW_COUNT = "rowcount";

    /**
     * Called for the "bdcurrency" base-data field after onGetControl registers this plugin as its
     * F7 listener; it only passes the event on.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * Wires every tree, grid, search and image listener that the form needs. Each dimension-tree
     * click sets up per-dimension side state first and then calls treeOnClick. The scheme tree and
     * the extension tree have their own handlers, and pressing enter in the search box starts a
     * forward search. All later handlers depend on these registrations.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        TreeView tree = (TreeView)this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeState state = tree.getTreeState();
                // For consolidation models, the "isExtDim" flag has to be written before
                // getDimension runs, because getDimension uses that flag to choose between
                // bcm_dimension_ext and bcm_dimension. For other model types the flag keeps
                // whatever value it already had.
                if (state.getFocusNode() != null && DiscDimensionManagerPlugin.this.isCM()) {
                    long dimensionKeyID = LongUtil.toLong(state.getFocusNode().get("id"));
                    if (QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID)) {
                        DiscDimensionManagerPlugin.this.getPageCache().put("isExtDim", Boolean.TRUE.toString());
                    } else {
                        DiscDimensionManagerPlugin.this.getPageCache().put("isExtDim", Boolean.FALSE.toString());
                    }
                    DynamicObject dimension = DiscDimensionManagerPlugin.this.getDimension(dimensionKeyID);
                    String dimensionNumber = dimension.getString("number");
                    DiscDimensionManagerPlugin.this.getPageCache().put("dimensionnumber", dimensionNumber);
                    // An InternalCompany click makes sure the ICO entity node exists for the
                    // model, then stores bcm_icmembertree under the separate "memberform" and
                    // "entity" keys, which are not memberformCacheKey. A Process click calls
                    // createCSTEEntity with the model id instead.
                    if ("InternalCompany".equals(dimensionNumber)) {
                        DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
                        DiscDimensionManagerPlugin.this.getPageCache().put("memberform", "bcm_icmembertree");
                        DiscDimensionManagerPlugin.this.getPageCache().put("entity", "bcm_icmembertree");
                    } else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
                        DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
                    }

                    // For the Entity dimension the business change type combo is rebuilt before
                    // treeOnClick loads the member grid, so that the grid's bizchangetype column
                    // has items to show.
                    if ("Entity".equals(dimensionNumber)) {
                        DiscDimensionManagerPlugin.this.initBizChangeType();
                    }
                }

                // Runs for every click, whatever the model type, and does the actual view
                // switching.
                DiscDimensionManagerPlugin.this.treeOnClick(tree);
            }
        });
        treeEntry.addCellClickListener(this);
        TreeView cslTree = (TreeView)this.getView().getControl("cslschemetree");
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                DiscDimensionManagerPlugin.this.cslTreeNodeClick(cslTree);
            }
        });
        // The clicked node id is cached before the list is refreshed, so that the list's
        // set-filter listener (addExtEntityFilter) builds its filter from the same node.
        TreeView extDimTree = (TreeView)this.getView().getControl("extdimtreeview");
        extDimTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                DiscDimensionManagerPlugin.this.getPageCache().put("extdimtreenodeclick", evt.getNodeId() + "");
                DiscDimensionManagerPlugin.this.extDimTreeRefresh(evt);
            }
        });
        Search se = (Search)this.getControl("searchap");
        // Searches only when the current grid row has a memberid and the entered text is not
        // empty. The whole search event, serialized to JSON, is cached as "search" and is used as
        // the search text. The up/down images later reuse that same JSON, and it also becomes part
        // of the search cache key. The current member and row are saved as "lastsearch" and
        // "lastselect", and the value 1 searches forward.
        se.addEnterListener((searchEvent) -> {
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
            if (selectPk != null) {
                if (StringUtils.isNotEmpty(searchEvent.getText())) {
                    String searchContent = JSON.toJSONString(searchEvent);
                    this.getPageCache().put("search", searchContent);
                    this.getPageCache().put("lastsearch", selectPk.toString());
                    this.getPageCache().put("lastselect", selectRow + "");
                    this.dimensionMemberSearchAndUpdateShowView(searchContent, 1);
                }
            }
        });
        // Clicks on these two images reach click(), which pages through the cached search backward
        // or forward.
        this.addClickListeners("imageup", "imagedown");
    }

    /**
     * Adds the left-tree click handler and the set-filter listeners for the two bill lists. The
     * internal-company list filter captures the includesubordinates value read once at this point,
     * while the extension list reads includeextsubordinates each time a filter event fires.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        boolean includeSubordinates = (Boolean)this.getModel().getValue("includesubordinates");
        BillList billList = (BillList)this.getControl("billlistap");
        TreeView tree = (TreeView)this.getView().getControl("treeleft");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                DiscDimensionManagerPlugin.this.treenodeClick(tree);
            }
        });
        billList.addSetFilterListener(new SetFilterListener() {
            public void setFilter(SetFilterEvent event) {
                QFilter qFilter = DiscDimensionManagerPlugin.this.addICEntityFilter(includeSubordinates);
                event.getQFilters().add(qFilter);
                // Ordering by longnumber keeps each parent ahead of its descendants, because a
                // descendant's longnumber begins with the parent's longnumber followed by "!".
                event.setOrderBy("longnumber");
            }
        });
        BillList extbillList = (BillList)this.getControl("extdimbilllistap");
        extbillList.addSetFilterListener((event) -> {
            boolean includeextsubordinates = (Boolean)this.getModel().getValue("includeextsubordinates");
            QFilter qFilter = this.addExtEntityFilter(includeextsubordinates);
            event.getQFilters().add(qFilter);
            event.setOrderBy("level,dseq");
        });
    }

    /**
     * Builds the filter for the extension bill list. It always restricts to the source model. With
     * no cached node it returns just that model filter. A level "1" node with subordinates
     * included widens the filter to levels 1, 2 and 3. Any other existing node, for example id 42,
     * gives "parent.id = 42 OR id = 42", which is the node and its direct children. A cached id
     * that no longer loads leaves only the model filter.
     */
    private QFilter addExtEntityFilter(boolean includeextsubordinates) {
        String serial = this.getPageCache().get("extdimtreenodeclick");
        QFilter qFilter = new QFilter("model", "=", this.getSourceModelId());
        if (StringUtils.isNotEmpty(serial)) {
            long id = serial != null ? Long.parseLong(serial) : 0L;
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend", "id,level");
            if (includeextsubordinates && dy != null && "1".equals(dy.getString("level"))) {
                qFilter.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
            } else if (dy != null) {
                qFilter.and(new QFilter("parent.id", "=", dy.getLong("id")).or(new QFilter("id", "=", dy.getLong("id"))));
            }
        }

        return qFilter;
    }

    /**
     * Stores the focused internal-company node id in byte-serialized form. addICEntityFilter and
     * buildLeftTree read it back with deSerializedBytes, so the stored format has to stay the
     * same. The bill list is then refreshed with the new filter.
     */
    private void treenodeClick(TreeView tree) {
        TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            long id = Long.parseLong((String)state.getFocusNode().get("id"));
            this.getPageCache().put("treeleftnodeclick", toByteSerialized(id));
        }

        this.treeRefresh();
    }

    public DynamicObject getDimension(String dimensionID) {
        return this.getDimension(LongUtil.toLong(dimensionID).longValue());
    }

    /**
     * Chooses the entity from the "isExtDim" flag. When the flag is missing or "false",
     * consolidation models read bcm_dimension, EPM models read epm_dimension, and any other model
     * type gets null. When the flag is "true", bcm_dimension_ext is read.
     */
    public DynamicObject getDimension(long dimensionID) {
        DynamicObject dimension = null;
        if (this.getPageCache().get("isExtDim") == null || Boolean.FALSE.toString().equals(this.getPageCache().get("isExtDim"))) {
            if (this.isCM()) {
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "bcm_dimension");
            } else if (this.isEPM()) {
                dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "epm_dimension");
            } else {
                dimension = null;
            }
        } else {
            dimension = BusinessDataServiceHelper.loadSingle(dimensionID, "bcm_dimension_ext");
        }

        return dimension;
    }

    /**
     * When the source model id is 0, only a tip is shown, so neither refresh nor export runs
     * without a model. The export branch first rules out the default-rate organisation view
     * through checkIsRate.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (0L == this.getSourceModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DiscDimensionManagerPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            switch (key) {
                case "baritemrefresh":
                    this.baritemrefresh();
                    break;
                case "bar_export":
                    if (this.checkIsRate()) {
                        this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.barexportcc();
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Returns true only when all three of these hold. The current member entity is
     * bcm_entitymembertree. The selected dimension is missing or has the number "Entity". The
     * cached scheme node id equals the id of the model's "DefaultRateScheme" scheme. If that
     * scheme is not found, or no scheme node is cached, the result is false.
     */
    private boolean checkIsRate() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (!Objects.equals(entityName, "bcm_entitymembertree")) {
            return false;
        } else {
            DynamicObject selectDimensionDynamicObject = this.getSelectDimensionDynamicObject();
            if (selectDimensionDynamicObject == null || "Entity".equals(selectDimensionDynamicObject.getString("number"))) {
                String cslSchemeId = this.getPageCache().get("csltreenodeclick");
                QFilter qf = (new QFilter("number", "=", "DefaultRateScheme")).and("model", "in", this.getSourceModelId());
                DynamicObject dy = QueryServiceHelper.queryOne("fidm_cslscheme", "id,model,number", new QFilter[]{qf});
                return dy != null && cslSchemeId != null && dy.getString("id").equals(cslSchemeId);
            } else {
                return false;
            }
        }
    }

    /**
     * Checks the preconditions for export. A member entity must be cached, and every view except
     * internal company needs a focused dimension node. The dimension node id is passed on only for
     * bcm_userdefinedmembertree, where it becomes the "userDimId" parameter; all other entities
     * receive null.
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName != null && !entityName.isEmpty()) {
            TreeView treeView = (TreeView)this.getControl("treeviewap");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (!entityName.equals("bcm_icmembertree") && StringUtils.isEmpty(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin", new Object[0]), 3000);
            } else {
                if (!entityName.equals("bcm_userdefinedmembertree")) {
                    focusNodeId = null;
                }

                this.exportData(entityName, focusNodeId);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Works out the import entity from the view entity. bcm_structofextend maps to
     * bcm_extmemberimp, and any other name has "tree" replaced by "imp", so bcm_accountmembertree
     * becomes bcm_accountmemberimp. For internal company in a model that is neither consolidation
     * nor EPM, the tree entity name itself is used.
     */
    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if ("bcm_structofextend".equals(entityName)) {
            entityNameImp = "bcm_extmemberimp";
        } else {
            entityNameImp = entityName.replace("tree", "imp");
        }

        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);
        if (!this.isEPM() && !this.isCM() && isINCOMBol) {
            entityNameImp = entityName;
        }

        // The selected ids are sent only when they are a proper subset of the grid. For example, 3
        // of 10 rows selected exports those 3, while 0 or all 10 selected sends no "selectData",
        // so everything is exported. The internal-company and extension exports always send their
        // list selection, even when it is empty.
        List<Long> selectTreeNode = this.getSelectTreeNodeID(isINCOMBol);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId = this.getSourceModelId();
        // Looks for import templates whose business object is the import entity and whose type is
        // IMPT or empty. An RPT model exporting entities is further limited to the template with
        // the number bcm_entitymemberimp_IMPT_RPT.
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", (Object)null)));
        if ("bcm_entitymembertree".equals(entityName) && this.isRPT()) {
            qb.add(new QFilter("number", "=", "bcm_entitymemberimp_IMPT_RPT"));
        }

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
        } else {
            // Only entity exports carry a scheme id. Consolidation models take the id of the
            // focused scheme-tree node and stop with a tip when no node is focused. RPT models use
            // the model's default RPT scheme.
            String schemeId = null;
            if (entityName.equals("bcm_entitymembertree")) {
                if (this.isCM()) {
                    TreeView treeView = (TreeView)this.getControl("cslschemetree");
                    schemeId = treeView.getTreeState().getFocusNodeId();
                    if (Objects.isNull(schemeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } else if (this.isRPT()) {
                    schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
                }
            }

            // With several matching templates the user picks one in a modal
            // bcm_selectexporttemplate form that receives the same parameters. With exactly one
            // template the export runs at once.
            if (pkIds.size() > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_selectexporttemplate");
                showParameter.setCustomParam("TemplateType", "IMPT");
                showParameter.setCustomParam("billFormId", entityNameImp);
                showParameter.setCustomParam("modelId", modelId);
                showParameter.setCustomParam("schemeId", schemeId);
                if (isINCOMBol) {
                    showParameter.setCustomParam("selectData", selectTreeNode);
                } else if (Objects.equals(entityNameImp, "bcm_extmemberimp")) {
                    showParameter.setCustomParam("selectData", selectTreeNode);
                } else if (size > 0 && size < entryRowCount) {
                    showParameter.setCustomParam("selectData", selectTreeNode);
                }

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            } else {
                // The extension import entity uses the extends-property export strategy and every
                // other entity uses the dimension-member strategy. The strategy returns a URL,
                // which is pushed to the client as a download action. An operation log is written
                // only when the member grid has rows. An IOException from the export is rethrown
                // as a KDBizException.
                try {
                    FormView formView = (FormView)this.getView();
                    String routeAppId = formView.getFormShowParameter().getServiceAppId();
                    Map<String, Object> outputParams = new HashMap();
                    outputParams.put("modelId", modelId);
                    outputParams.put("userDimId", focusNodeId);
                    outputParams.put("schemeId", schemeId);
                    if (isINCOMBol) {
                        outputParams.put("selectData", selectTreeNode);
                    } else if (Objects.equals(entityNameImp, "bcm_extmemberimp")) {
                        outputParams.put("selectData", selectTreeNode);
                    } else if (size > 0 && size < entryRowCount) {
                        outputParams.put("selectData", selectTreeNode);
                    }

                    ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                    if (Objects.equals(entityNameImp, "bcm_extmemberimp")) {
                        exportExecuteStrategyContext.setExport(new ExtendsPropertyExportStrategy());
                    } else {
                        exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                    }

                    String url = exportExecuteStrategyContext.export(routeAppId, (Long)pkIds.get(0), entityNameImp, entityName, outputParams);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getClientViewProxy().addAction("download", url);
                    }

                    DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                    if (datas != null && !datas.isEmpty()) {
                        OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), this.getSourceModelId());
                    }
                } catch (IOException e) {
                    throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
                }
            }

        }
    }

    /**
     * Collects the ids of the selected rows for export. When bol is true the ids are the selected
     * primary keys of the internal-company list. The extension view uses the primary keys of
     * extdimbilllistap. Every other view uses the "id" field of each selected grid row, which the
     * code reads by row index.
     */
    private List<Long> getSelectTreeNodeID(boolean bol) {
        List<Long> dynamicIds = new ArrayList(16);
        if (bol) {
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues) {
                dynamicIds.add(LongUtil.toLong(o));
            }
        } else {
            String entityName = this.getPageCache().get(memberformCacheKey);
            if (Objects.equals(entityName, "bcm_structofextend")) {
                BillList billlistap = (BillList)this.getControl("extdimbilllistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                for (Object o : primaryKeyValues) {
                    dynamicIds.add(LongUtil.toLong(o));
                }
            } else {
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
                int[] selectRows = treeEntryGrid.getSelectRows();

                for(int i : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        }

        return dynamicIds;
    }

    /**
     * Does nothing until a member entity has been cached. It clears the cut and paste state,
     * enables delete again, and puts "isRefresh" into the thread cache for the current request
     * before rebuilding the members.
     */
    private void baritemrefresh() {
        String memberId = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(memberId)) {
            return;
        }
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        this.getView().setEnable(true, new String[]{"baritemdel"});
        ThreadCache.put("isRefresh", true);
        this.refreshMembers();
    }

    /**
     * Rebuilds the member grid while keeping the user's expansion and focus. Grid row ids change
     * when the grid is rebuilt, so the expanded rows are first recorded by memberid. The dimension
     * node is then clicked again with "keepTree" set, and each recorded member is expanded again
     * one at a time. The selection is kept only when the "introducesynchro" flag is set.
     */
    private void refreshMembers() {
        TreeEntryGrid tEntry = (TreeEntryGrid)this.getControl("treeentryentity");
        int[] selectRows = null;
        if ("introducesynchro".equals(this.getPageCache().get("introducesynchro"))) {
            selectRows = tEntry.getSelectRows();
        }

        int focusRow = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // While "keepTree" is "true", buildMemberTrees and cslTreeNodeClick leave the collapse
        // state and the cached "expendIds" alone. The flag is cleared again after the rows have
        // been expanded again.
        this.getPageCache().put("keepTree", "true");
        List<String> exids = (List)tEntry.getExpandNodes();
        List<String> exmemberids = new ArrayList(10);
        DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject obj : objs) {
            String id = obj.getString("id");
            if (exids != null && exids.contains(id)) {
                exmemberids.add(obj.getString("memberid"));
            }
        }
        TreeView tree = (TreeView)this.getView().getControl("treeviewap");
        String nodeID = this.getPageCache().get(dimensionCacheKey);
        tree.treeNodeClick("root", nodeID);
        List<Integer> exrow = new ArrayList(10);
        TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
        List<String> ids = new ArrayList(exmemberids);

        // Each pass scans the rows and takes only the first one whose memberid is still pending,
        // because loading children inserts rows and shifts the indexes of everything below. For
        // example, if X and Y were expanded, the first pass finds X at row 2 and loads its
        // children. The rows are read again, and the second pass finds Y at its new, higher index.
        while(ids.size() > 0) {
            List<Integer> unleafRows = new ArrayList(10);
            objs = this.getModel().getEntryEntity("treeentryentity");

            for(int i = 0; i < objs.size(); ++i) {
                if (ids.contains(objs.get(i).getString("memberid"))) {
                    unleafRows.add(i);
                    ids.remove(objs.get(i).getString("memberid"));
                    break;
                }
            }

            // Ends the loop when none of the remaining memberids appear any longer, for example
            // because a member was deleted. Otherwise the pending list would never shrink.
            if (unleafRows.size() == 0) {
                break;
            }

            for (Integer rid : unleafRows) {
                Map<String, Object> map = new HashMap(16);
                map.put("rowkey", rid);
                map.put("id", objs.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                exrow.add(rid);
            }
        }

        int[] exrowarr = new int[exrow.size()];

        for(int i = 0; i < exrowarr.length; ++i) {
            exrowarr[i] = exrow.get(i);
        }

        // The whole grid is collapsed first, so that only the rows recorded above end up expanded.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(exrowarr);
        this.getPageCache().put("keepTree", "false");
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        // An empty grid disables cut and paste. Otherwise the first selected row, or row 0 when
        // none is selected, is checked, and cut and paste are disabled when its storagetype equals
        // 3.
        if (dyc.isEmpty()) {
            this.getView().setEnable(false, new String[]{"baritemcut"});
            this.getView().setEnable(false, new String[]{"baritempaste"});
        } else {
            int index = tEntry.getSelectRows().length == 0 ? 0 : tEntry.getSelectRows()[0];
            DynamicObject selectDynamicObject = dyc.get(index);
            if (selectDynamicObject.getInt("storagetype") == 3) {
                this.getView().setEnable(false, new String[]{"baritemcut"});
                this.getView().setEnable(false, new String[]{"baritempaste"});
            }
        }

        // The old focus row is selected again. When the "introducesynchro" flag was set, the
        // earlier multi-row selection is restored and the flag is removed, so that the restore
        // happens only once.
        tEntry.selectRows(focusRow);
        if ("introducesynchro".equals(this.getPageCache().get("introducesynchro"))) {
            this.getPageCache().remove("introducesynchro");
            if (selectRows != null && selectRows.length > 0) {
                tEntry.selectRows(selectRows, selectRows[0]);
            } else {
                tEntry.selectRows(focusRow);
            }
        }
    }


    public String getBizEntityNumber() {
        return "bcm_dimension";
    }

    /**
     * Builds the dimension tree for the model source type once the form has its data, with the
     * timer value from getTimer. If no disclosure model id is set, or it is 0, both member split
     * panels are hidden and a tip is shown instead of filling "dmmodel".
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.isCM()) {
            this.searchCMDimension(this.getTimer(), (Long)null);
        } else if (this.isEPM()) {
            this.searchEPMDimension(this.getTimer(), (Long)null);
        }

        if (!Objects.isNull(this.getDMModelId()) && !Objects.equals(this.getDMModelId(), 0L)) {
            this.getModel().setValue("dmmodel", this.getDMModelId());
        } else {
            this.getView().setVisible(false, new String[]{"splitcontainerap1", "splitcontainerap3"});
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DimensionDisplayList_203", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the dimension tree for a consolidation source model and clicks one node to load it.
     * Dimensions are read in dseq order, and the single extension dimension, if any, is appended
     * last. Rows are then dropped by rules that depend on the app and on the "isstate" parameter.
     * The node to click is chosen from the timeClick value and the cached ids. When no dimension
     * rows exist, all three content panels are hidden.
     */
    protected void searchCMDimension(EnumTime timeClick, Long modelId) {
        if (Objects.isNull(modelId)) {
            modelId = this.getSourceModelId();
        }

        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);
        DynamicObject extDim = null;
        if (modelId != null && 0L != modelId) {
            selectFields = "id,name,number,shortnumber,dseq";
            extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        }

        // Records whether the extension row was appended, so that it can be taken off the end of
        // dcs again once the tree has been built.
        boolean flag = false;
        if (extDim != null) {
            dcs.add(extDim);
            flag = true;
        }

        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView)this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet();
            // EB and BGMD apps hide the scenario, process and metric dimensions. BGMD also hides
            // currency unless the model's "isspptproject" is set, and it throws when the model row
            // no longer exists.
            if (ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
                eb_hideDim = Sets.newHashSet(new String[]{DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.METRIC.getNumber()});
            } else if (ApplicationTypeEnum.BGMD.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
                eb_hideDim = Sets.newHashSet(new String[]{DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.METRIC.getNumber()});
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "isspptproject", new QFilter[]{new QFilter("id", "=", modelId)});
                if (modelobj == null) {
                    throw new KDBizException(ResManager.loadKDString("当前体系已经不存在。", "DimensionDisplayList_105", "fi-bcm-formplugin", new Object[0]));
                }

                if (!modelobj.getBoolean("isspptproject")) {
                    eb_hideDim.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
            }

            // A disclosure model of RPT type also hides the process and audit-trial dimensions,
            // whatever the app.
            if (this.getDMModel() != null && this.getDMModel().get("modeltype").equals(DisModelTypeEnum.RPT.getType())) {
                eb_hideDim.add(DimEntityNumEnum.PROCESS.getNumber());
                eb_hideDim.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            }

            for (DynamicObject task : dcs) {
                // The MYCOMPANY dimension is left out when the model has no members outside the
                // system ones (issysmember not equal to 1). If the count query returns no row, num
                // stays 1 and the dimension is kept.
                if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
                    selectFields = "count(*) as num";
                    QFilter fmodelid2 = new QFilter("issysmember", "!=", 1);
                    filters = new QFilter[]{fmodelid, fmodelid2};
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
                    int num = 1;
                    if (dcs2 != null && dcs2.size() > 0) {
                        num = Integer.parseInt(dcs2.get(0).get("num").toString());
                    }

                    if (num == 0) {
                        continue;
                    }
                }

                // Besides the hidden set, the DataType dimension is skipped when the "isstate"
                // parameter is "2" or is absent, so it appears only when "isstate" is present with
                // some other value.
                if (eb_hideDim.contains(task.getString("number")) || SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate")) || this.getView().getFormShowParameter().getCustomParam("isstate") == null && SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))) {
                    continue;
                }

                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));
                // A node's text is the name followed by the short number in brackets. For example,
                // name "Account" with short number "AC" gives "Account(AC)".
                dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
            }

            tree.deleteAllNodes();
            tree.addNode(root);
            tree.expand("root");
            // For BGBD or BGMD apps opened with "isstate" equal to "1", the panels and toolbar are
            // trimmed. The DataType node is focused and clicked if it exists and "isdt" is set.
            // When "isdt" is not set, the first dimension is used instead.
            if (ApplicationTypeEnum.BGBD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString()) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isstate")) || ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString()) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) {
                this.setVisable();
                this.setVisableitem();
                List<TreeNode> children = root.getChildren();
                for (TreeNode treeNode : children) {
                    if (SysDimensionEnum.DataType.getNumber().equals(((DynamicObject)treeNode.getData()).getString("number"))) {
                        tree.focusNode(treeNode);
                        this.getPageCache().put(dimensionCacheKey, treeNode.getId());
                        tree.treeNodeClick("root", treeNode.getId());
                        this.getPageCache().put(dimensionCacheKey, treeNode.getId());
                        this.getPageCache().put("isdt", "1");
                    }
                }

                if (this.getPageCache().get("isdt") == null) {
                    tree.focusNode(root.getChildren().get(0));
                    this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                    tree.treeNodeClick("root", root.getChildren().get(0).getId());
                    this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                }
            } else if (timeClick != EnumTime.A && timeClick != EnumTime.B && timeClick != EnumTime.D) {
                if (timeClick == EnumTime.C) {
                    tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                    tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
                    this.getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() - 1).getId());
                } else if (timeClick == EnumTime.E) {
                    tree.focusNode(this.searchTreeNode(root, this.getPageCache().get(dimensionCacheKey)));
                }
            } else {
                String focusNodeId = this.getPageCache().get("focusNodeId");
                if (focusNodeId == null) {
                    tree.focusNode(root.getChildren().get(0));
                    tree.treeNodeClick("root", root.getChildren().get(0).getId());
                    this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                } else {
                    tree.focusNode(root.getTreeNode(focusNodeId, 10));
                    tree.treeNodeClick("root", focusNodeId);
                    this.getPageCache().put(dimensionCacheKey, focusNodeId);
                }
            }

            if (flag) {
                dcs.remove(dcs.size() - 1);
            }
        } else {
            this.getView().setVisible(false, new String[]{"splitcontainerap2"});
            this.getView().setVisible(false, new String[]{"splitcontainerap1"});
            this.getView().setVisible(false, new String[]{"splitcontainerap3"});
        }
    }

    /**
     * Builds the dimension tree from epm_dimension for an EPM source model. The epm_model row is
     * always loaded: currency is hidden unless "isspptproject" is set, and a missing model throws.
     * DataType follows the same "isstate" rule as the consolidation tree. A node is focused and
     * clicked only for timer values A, B and D, using the cached "focusNodeId" or the first
     * dimension.
     */
    protected void searchEPMDimension(EnumTime timeClick, Long modelId) {
        if (Objects.isNull(modelId)) {
            modelId = this.getSourceModelId();
        }

        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "epm_dimension", selectFields, filters, orderBys);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView)this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet();
            DynamicObject modelobj = QueryServiceHelper.queryOne("epm_model", "isspptproject", new QFilter[]{new QFilter("id", "=", modelId)});
            if (modelobj == null) {
                throw new KDBizException(ResManager.loadKDString("当前体系已经不存在。", "DimensionDisplayList_105", "fi-bcm-formplugin", new Object[0]));
            }

            if (!modelobj.getBoolean("isspptproject")) {
                eb_hideDim.add(DimEntityNumEnum.CURRENCY.getNumber());
            }

            for (DynamicObject task : dcs) {
                if (!eb_hideDim.contains(task.getString("number")) && (!SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) || !"2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) && (this.getView().getFormShowParameter().getCustomParam("isstate") != null || !SysDimensionEnum.DataType.getNumber().equals(task.getString("number")))) {
                    TreeNode dimensionNode = new TreeNode();
                    dimensionNode.setId(task.getString("id"));
                    dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                    dimensionNode.setData(task);
                    root.addChild(dimensionNode);
                }
            }

            tree.deleteAllNodes();
            tree.addNode(root);
            tree.expand("root");
            if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
                String focusNodeId = this.getPageCache().get("focusNodeId");
                if (focusNodeId == null) {
                    tree.focusNode(root.getChildren().get(0));
                    tree.treeNodeClick("root", root.getChildren().get(0).getId());
                    this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                } else {
                    tree.focusNode(root.getTreeNode(focusNodeId, 10));
                    tree.treeNodeClick("root", focusNodeId);
                    this.getPageCache().put(dimensionCacheKey, focusNodeId);
                }
            }
        } else {
            this.getView().setVisible(false, new String[]{"splitcontainerap2"});
            this.getView().setVisible(false, new String[]{"splitcontainerap1"});
            this.getView().setVisible(false, new String[]{"splitcontainerap3"});
        }

    }

    /**
     * Looks for nodeId among the root's direct children only and returns the first child when
     * there is no match. nodeId must not be null, because equals is called on it.
     */
    private TreeNode searchTreeNode(TreeNode root, String nodeId) {
        for (TreeNode node : root.getChildren()) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }

        return root.getChildren().get(0);
    }

    /**
     * The first call on a page stores the "isAlreadyInit" marker and returns B, and every later
     * call returns A. Both values take the same focus branch in the two tree builders.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        } else {
            this.getPageCache().put("isAlreadyInit", "1");
            return EnumTime.B;
        }
    }

    public enum EnumTime {
        A,
        B,
        C,
        D,
        E
    }

    /**
     * Resets the search state and clears the sort, condition and column-filter state of the
     * internal-company list so that no filter from an earlier dimension carries over. Search and
     * paging are disabled for InternalCompany and Extends, whose content is shown in bill lists
     * rather than the member grid.
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        this.DeleteSearchCache();
        AbstractGrid control = (AbstractGrid)this.getControl("billlistap");
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        if ("InternalCompany".equals(dimensionNum) || "Extends".equals(dimensionNum)) {
            this.getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            this.getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }

    }

    /**
     * Prefers the id of the tree's focused node and falls back to the id cached under "select",
     * for calls made when the tree has no focus.
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = this.getPageCache().get(dimensionCacheKey);
        }

        return dimensionID;
    }

    /**
     * Does nothing but show a tip when "dmmodelid" is not cached, and both images need an earlier
     * search in "search". "imageup" searches backward (-1) without touching "lastsearch".
     * "imagedown" first records the current memberid and row, like the enter handler does, and
     * then searches forward (1).
     */
    public void click(EventObject evt) {
        super.click(evt);
        if (StringUtils.isEmpty(this.getPageCache().get("dmmodelid"))) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        } else {
            Control control = (Control)evt.getSource();
            String key = control.getKey();
            if ("imageup".equals(key)) {
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }

                String text = this.getPageCache().get("search");
                this.dimensionMemberSearchAndUpdateShowView(text, -1);
            } else if ("imagedown".equals(key)) {
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }

                TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
                Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
                String text = this.getPageCache().get("search");
                if (StringUtils.isNotEmpty(text)) {
                    this.getPageCache().put("lastsearch", selectPk.toString());
                    this.getPageCache().put("lastselect", selectRow + "");
                    this.dimensionMemberSearchAndUpdateShowView(text, 1);
                }
            }

        }
    }

    /**
     * Loads the selected dimension, resets search, and sets "dimensionChange" to "true" so that
     * the next search starts from the beginning of its result list. It then shows one of four
     * layouts. The extension dimension gets the extension tree and list. Internal company gets the
     * left tree and the bill list. Entity gets the scheme tree beside the grid. Any other
     * dimension gets the grid alone with the left panel hidden.
     */
    protected void treeOnClick(TreeView tree) {
        String dimensionID = this.getSelectDimensionId(tree);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dimension = this.getDimension(dimensionID);
            String dimensionNumber = dimension.getString("number");
            this.getPageCache().put("dimensionNum", dimensionNumber);
            this.handleOnClickCommonEvent(dimensionNumber);
            this.getPageCache().put("dimensionChange", "true");

            // The extension view records bcm_structofextend as its member entity, which is the
            // value that export and getSelectTreeNodeID check, and it turns on "include
            // subordinates" for the extension list.
            if (Boolean.TRUE.toString().equals(this.getPageCache().get("isExtDim"))) {
                this.initExtDimTreeView((String)null);
                this.getPageCache().put(memberformCacheKey, "bcm_structofextend");
                this.getPageCache().put(dimensionCacheKey, dimensionID);
                this.getView().setVisible(false, new String[]{"splitcontainerap2"});
                this.getView().setVisible(false, new String[]{"splitcontainerap1"});
                this.getView().setVisible(true, new String[]{"splitcontainerap3"});
                this.getView().setVisible(true, new String[]{"datatype"});
                this.getModel().setValue("includeextsubordinates", Boolean.TRUE);
            } else {
                // The member entity comes from the dimension's membermodel, mapped through
                // DmDimMemberEntityEnum. The mapped name decides which of the remaining three
                // layouts is used.
                String entityNum = DmDimMemberEntityEnum.getNewEntityNum(dimension.getString("membermodel"));
                this.getPageCache().put(dimensionCacheKey, dimensionID);
                if ("bcm_icmembertree".equals(entityNum)) {
                    this.getPageCache().put(memberformCacheKey, entityNum);
                    this.getModel().setValue("includesubordinates", true);
                    this.initLeftTree();
                    this.getView().setVisible(false, new String[]{"splitcontainerap2"});
                    this.getView().setVisible(true, new String[]{"splitcontainerap1"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap3"});
                } else if ("bcm_entitymembertree".equals(entityNum)) {
                    this.getPageCache().put(memberformCacheKey, entityNum);
                    this.getPageCache().put("dimensionNum", dimensionNumber);
                    // For Entity, clicking a scheme node in buildCslTree fills the grid through
                    // cslTreeNodeClick, so the grid is not loaded directly here.
                    this.buildCslTree();
                    this.getView().setVisible(true, new String[]{"splitcontainerap2"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1", "splitcontainerap3", "flexpanelap7"});
                    SplitContainer container = (SplitContainer)this.getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, false);
                } else {
                    this.superTreeOnClick(tree);
                    this.getView().setVisible(true, new String[]{"splitcontainerap2"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap3"});
                    this.getView().setVisible(false, new String[]{"flexpanelap7"});
                    SplitContainer container = (SplitContainer)this.getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                }
            }
        }
    }


    /**
     * Reads every extension-structure row of the model except level 3, ordered by dseq, and turns
     * them into a tree through ICEntityTreeBuilder. The tree is rebuilt only when a root results.
     * A null clickId selects the root.
     */
    private void initExtDimTreeView(String clickId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", this.getSourceModelId()));
        qfBuilder.add(new QFilter("level", "!=", 3));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", "id,name,number,parent,storagetype,dseq", qfBuilder.toArray(), "dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = (TreeView)this.getControl("extdimtreeview");
            tree.deleteAllNodes();
            this.buildExtDimTree(root, clickId);
        }
    }

    /**
     * Renders the tree with every node collapsed and then only the top level opened. A root
     * without children ends here, so no node is clicked. Otherwise clickId is cached, clicked and
     * focused when it is set and is not the root id; in every other case the root is used. The
     * click makes extDimTreeRefresh filter the list.
     */
    private void buildExtDimTree(AbstractTreeNode<Object> root, String clickId) {
        TreeView tree = (TreeView)this.getControl("extdimtreeview");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            nodeRoot.iterate(999, (v) -> {
                v.setIsOpened(false);
            });
            nodeRoot.iterate(0, (v) -> {
                v.setIsOpened(true);
            });

            if (root.getChildren() == null) {
                return;
            }

            if (StringUtils.isNotEmpty(clickId) && !clickId.equals(root.getId())) {
                this.getPageCache().put("extdimtreenodeclick", clickId);
                tree.treeNodeClick("root", clickId);
                tree.focusNode(new TreeNode(root.getId(), clickId, ""));
            } else {
                this.getPageCache().put("extdimtreenodeclick", root.getId());
                tree.treeNodeClick("", root.getId());
                tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
            }
        }

    }

    /**
     * Reads the internal-company tree nodes of the model, limited to non-leaf members combined
     * with the fixed numbers ICOEntity, ICEntity and ICNone, ordered by level and then dseq, and
     * builds the left tree from them.
     */
    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", this.getSourceModelId()));
        qfBuilder.add(new QFilter("isleaf", "=", "0")).or(new QFilter("number", "in", new String[]{"ICOEntity", "ICEntity", "ICNone"}));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = (TreeView)this.getControl("treeleft");
            tree.deleteAllNodes();
            this.buildLeftTree(root);
        }

    }

    /**
     * Opens the first level of the left tree. The node to focus is the last clicked node, read
     * back from the serialized cache entry, or else the root, whose id is then cached. Focusing
     * that node and refreshing the list keeps the list and the tree in agreement after a rebuild.
     */
    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView)this.getControl("treeleft");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            nodeRoot.iterate(0, (v) -> {
                v.setIsOpened(true);
            });
            if (root.getChildren() == null) {
                return;
            }

            long clickId;
            String serial = this.getPageCache().get("treeleftnodeclick");
            if (StringUtils.isNotEmpty(serial)) {
                clickId = (Long)deSerializedBytes(serial);
            } else {
                clickId = Long.parseLong(root.getId());
                this.getPageCache().put("treeleftnodeclick", toByteSerialized(clickId));
            }

            TreeNode node = nodeRoot.getTreeNode(String.valueOf(clickId), 999);
            tree.focusNode(node);
            this.treeRefresh();
        }

    }

    /**
     * Applies the internal-company filter directly, clears any earlier list selection, and orders
     * the rows by longnumber before refreshing the list.
     */
    private void treeRefresh() {
        BillList billList = (BillList)this.getControl("billlistap");
        boolean includeSubordinates = (Boolean)this.getModel().getValue("includesubordinates");
        QFilter qFilter = this.addICEntityFilter(includeSubordinates);
        billList.setClearSelection(true);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);
        fp.setOrderBy("longnumber");
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Builds the internal-company list filter from the cached left-tree node. With subordinates
     * included it matches rows whose longnumber contains "NUMBER!", or whose number equals NUMBER,
     * within the model. For example, node ICEntity matches "ICOEntity!ICEntity!C01" and ICEntity
     * itself. Without subordinates it matches only the node's direct children, not the node. With
     * no cached node only the model filter is returned.
     */
    private QFilter addICEntityFilter(boolean includeSubordinates) {
        String serial = this.getPageCache().get("treeleftnodeclick");
        QFilter qFilter = new QFilter("model", "=", this.getSourceModelId());
        if (StringUtils.isNotEmpty(serial)) {
            long id = (Long)deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree", "id,number");
            String number = dy == null ? "" : dy.getString("number");
            if (includeSubordinates) {
                // If the node no longer loads, number is empty and the pattern becomes "%!%".
                qFilter.and(new QFilter("longnumber", "like", new StringBuilder().append("%").append(number).append('!').append("%").toString()));
                qFilter.or((new QFilter("number", "=", number)).and(new QFilter("model", "=", this.getSourceModelId())));
            } else if (dy != null) {
                qFilter.and(new QFilter("parent.id", "=", dy.getLong("id")));
            }
        }

        return qFilter;
    }



    /**
     * Clears the grid, records the dimension and the change flag, and builds the member tree when
     * the dimension loads. The whole grid is then sent to the client.
     */
    private void superTreeOnClick(TreeView tree) {
        String dimensionID = this.getSelectDimensionId(tree);
        this.getModel().deleteEntryData("treeentryentity");
        this.getPageCache().put(dimensionCacheKey, dimensionID);
        this.getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);
        if (dimension != null) {
            this.buildMemberTrees(dimension, dimensionID);
            this.getView().updateView("treeentryentity");
        }
    }


    /**
     * Loads the full member objects with the same filters that the grid query uses and passes them
     * to TreeEntryEntityUtil.updateMemeberForSeq. Each grid loader calls it before the grid rows
     * are inserted.
     */
    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, (String)null);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }

    /**
     * Looks the cached dimension id up in bcm_dimension only, whatever the model type, and returns
     * null when no id is cached.
     */
    private DynamicObject getSelectDimensionDynamicObject() {
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        if (StringUtils.isEmpty(dimensionId)) {
            return null;
        } else {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionId), "bcm_dimension");
            return dimension;
        }
    }

    /**
     * Takes the column list for the entity and app from DmDimShowPropertyEnum. "cycle" is added
     * when the enum constant's name matches the DataType dimension number, ignoring case. Every
     * list then ends with memberid, longnumber, nodetype, creator and createtime, which the grid
     * helpers need.
     */
    private List<String> getProperties(String menberentityid, String appId) {
        DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        List<String> properties = new ArrayList(Arrays.asList(showpro.getShowlist()));
        if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH))) {
            properties.add("cycle");
        }

        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }

    /**
     * Builds the select list for a member entity. Consolidation entities get the base fields plus
     * ten pairs of custom-property names, aliased dpnameN and dppanameN, and "epm" entities start
     * from the shorter base list. Per-entity fields are appended after that: for example,
     * bcm_accountmembertree adds accounttype, drcrdirect and datatype, while epm_accountmembertree
     * aliases drcrdirect as drcrdirect1. epm_datatypemembertree replaces the list completely.
     */
    protected String getSelectMemberFields(String memberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension ,dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
        if (memberentityid.startsWith("epm")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator,description,model,dimension";
        }

        if ("bcm_entitymembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
        }

        if ("epm_entitymembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",currency.name as currency,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
        }

        if ("bcm_accountmembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",accounttype,drcrdirect,datatype";
        }

        if ("epm_accountmembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",accounttype,drcrdirect as drcrdirect1,datatype";
        }

        if ("bcm_periodmembertree".equals(memberentityid) || "epm_periodmembertree".equals(memberentityid) || "epm_bperiodmembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",effdate,expdate";
        }

        if ("bcm_scenemembertree".equals(memberentityid) || "epm_scenemembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",enablehisrec,dchangetype";
        }

        if ("epm_versionmembertree".equals(memberentityid)) {
            selectMemberFields = selectMemberFields + ",vtype";
        }

        if ("epm_datatypemembertree".equals(memberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description,versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
        }

        return selectMemberFields;
    }

    /**
     * Loads the children of a grid row when it is expanded. The query selects the row's member and
     * its direct children in dseq order and excludes status "A". The new rows are inserted under
     * the expanded row, and then collapsed, selected and recorded as expanded.
     */
    public void queryTreeNodeChildren(final TreeNodeEvent evt) {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        DynamicObject obj = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");

        try {
            DynamicObject next = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
            // When the next row already points to this row through pid and has a real, non-blank
            // number, the children are already loaded and nothing is queried. If reading row+1
            // fails, for example past the last row, the error is logged and the children are
            // loaded.
            if (next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }

        QFilter modelFilter = new QFilter("model", "=", this.getSourceModelId());
        QFilter dimFilter = new QFilter("dimension", "=", Long.parseLong(dimensionID));
        QFilter memFilter = new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId));
        List<QFilter> qFilters = new ArrayList(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status", "!=", "A"));
        String menberentityid = this.getPageCache().get(memberformCacheKey);
        // Entity members are limited to rows without a business-change expiry date and to enabled
        // schemes. Shared-member data for this branch is also placed in the thread cache, and it
        // is removed again right after the rows are inserted.
        if ("bcm_entitymembertree".equals(menberentityid)) {
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            this.setNotOpenSchemeFilter(qFilters, modelFilter);
            this.sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));
        }

        String selectMemberFields = this.getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[0]), "dseq");
        if (members.size() < 1) {
            return;
        }

        StoredMemberFetch fetch = (ids) -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, (String)null).toArray(new DynamicObject[0]);
        };
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = this.getProperties(menberentityid, appId);
        this.updateMember(menberentityid, qFilters.toArray(new QFilter[0]), selectMemberFields);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, fetch, menberentityid);
        ThreadCache.remove("sharePop_cache_01");
        ThreadCache.remove("sharePop_cache_02");
        ThreadCache.remove("sharePop_cache_03");
        TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity", evt.getRowKey());
        // The query returns the expanded member as well as its children, so members.size() - 1
        // rows were inserted. For example, 4 results are the parent plus 3 children, so rows
        // rowKey+1 to rowKey+3 are collapsed.
        this.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        int[] selectRows = treeEntry.getSelectRows();
        // The expanded row is added to the existing selection instead of replacing it, and it also
        // becomes the focus row.
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        VirtualLoadingUtil.cacheExpendIds(this.getView(), Long.parseLong(evt.getNodeId().toString()));
    }

    /**
     * Gathers the shared entity members at or below longnumber and puts them in the thread cache
     * for the grid insert. A longnumber without the "Entity" prefix is given one: "Group!C01"
     * becomes "Entity!Group!C01". That longnumber and everything starting with "Entity!Group!C01!"
     * then match.
     */
    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter, String longnumber) {
        QFilter storageTypeQf = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index);
        longnumber = longnumber.startsWith("Entity") ? longnumber : "Entity!" + longnumber;
        QFilter longNumberQf = (new QFilter("longnumber", "like", longnumber + "!%")).or("longnumber", "=", longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree", "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,number,longnumber", new QFilter[]{modelFilter, dimFilter, storageTypeQf, longNumberQf});
        Map<String, String> mapChangeType = new HashMap(16);
        Map<String, String> mapEffDate = new HashMap(16);
        Map<String, String> mapName = new HashMap(16);

        // For each shared member, the change type and effective date of its last business-change
        // row are stored by number, and its name is stored by longnumber. Each map is cached only
        // when it is non-empty.
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            mapChangeType.put(shareDy.getString("number"), collections.get(collections.size() - 1).getString("changetype"));
            mapEffDate.put(shareDy.getString("number"), collections.get(collections.size() - 1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"), shareDy.getString("name"));
        }

        if (mapChangeType.size() > 0) {
            ThreadCache.put("sharePop_cache_01", mapChangeType);
            ThreadCache.put("sharePop_cache_02", mapEffDate);
        }

        if (mapName.size() > 0) {
            ThreadCache.put("sharePop_cache_03", mapName);
        }

    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow; for example, begin 6 and count 3
     * collapse rows 6, 7 and 8. A count of 0 does nothing.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * Restricts the query to members of schemes whose isenable is "1". When the model has no
     * enabled scheme, no scheme condition is added.
     */
    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter) {
        QFilter openCls = new QFilter("isenable", "=", "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("fidm_cslscheme", "id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = (Set) Arrays.stream(clsSchemes).map((x) -> {
            return x.getLong("id");
        }).collect(Collectors.toSet());
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }

    }

    /**
     * Only the "bdcurrency" control is given this plugin as its F7 listener; every other control
     * is left as supplied.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().equals("bdcurrency")) {
            BasedataEdit edit = (BasedataEdit)this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }

    }

    /**
     * Before a BGBD app opens the form, PreBgmdDimensionServiceHelper.pre is run with the app id.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appid = e.getFormShowParameter().getAppId();
        if (ApplicationTypeEnum.BGBD.getAppnum().equals(appid)) {
            (new PreBgmdDimensionServiceHelper()).pre(appid);
        }

    }

    /**
     * Hides "flexpanelap2" for every app except BGMD and changes the flex status of the left side
     * of the main split.
     */
    private void setVisable() {
        if (!ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
        }

        SplitContainer splitcontainerap = (SplitContainer)this.getControl("splitcontainerap");
        splitcontainerap.changeFlexStatus(SplitDirection.left, true);
    }

    /**
     * BGMD and BGBD hide the same cut, permission, property, organisation-view, more, add-level
     * and add-share items. BGBD also hides "baritemsysimp".
     */
    private void setVisableitem() {
        if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, new String[]{"baritemcut", "datapermission", "definedproperty", "barorgview", "baritemmore", "baritemaddlevel", "baritemaddshare"});
        }

        if (ApplicationTypeEnum.BGBD.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
            this.getView().setVisible(false, new String[]{"baritemcut", "baritemsysimp", "datapermission", "definedproperty", "barorgview", "baritemmore", "baritemaddlevel", "baritemaddshare"});
        }

    }

    /**
     * Fills the scheme tree for the source model and clicks one node, which fires cslTreeNodeClick
     * and loads the grid. The node is chosen from the cached "csltreenodeclick" id, else the
     * "cslschemeId" form parameter. With neither, the first enabled scheme of nodetype 1 is used,
     * or the root, and that choice is cached. A business error is shown as a notification instead
     * of being thrown. A model id of 0 skips everything.
     */
    protected void buildCslTree() {
        TreeView treeView = (TreeView)this.getControl("cslschemetree");
        long modelId = this.getSourceModelId();
        if (modelId != 0L) {
            try {
                TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
                IPageCache pageCache = this.getPageCache();
                String schemeId = pageCache.get("csltreenodeclick");
                pageCache.put("cache_root", root.getId());
                if (StringUtils.isEmpty(schemeId)) {
                    schemeId = (String)this.getFormCustomParam("cslschemeId");
                }

                TreeNode node = root;
                List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
                if (schemeId == null) {
                    for (TreeNode tn : nodeList) {
                        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()), "fidm_cslscheme");
                        if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                            node = tn;
                            break;
                        }
                    }

                    pageCache.put("csltreenodeclick", node.getId());
                } else {
                    // A given scheme id that matches no node falls back to the root.
                    for (TreeNode tn : nodeList) {
                        if (tn.getId().equals(schemeId)) {
                            node = tn;
                            break;
                        }
                    }
                }

                treeView.expand(root.getId());
                treeView.focusNode(node);
                treeView.treeNodeClick(node.getParentid(), node.getId());
            } catch (KDBizException ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }

        }
    }

    /**
     * Loads the Entity grid for the focused scheme node. A child node (its parentid is neither
     * empty nor "0") loads levels 2 and 3 of that scheme. The root loads levels 1 and 2 from every
     * enabled scheme the user may access, plus scheme 0. For a child node, the member loaded first
     * at level 2 must have a parent; otherwise the error is logged, a tip is shown and loading
     * stops.
     */
    private void cslTreeNodeClick(TreeView cslTree) {
        this.getModel().deleteEntryData("treeentryentity");
        TreeState state = cslTree.getTreeState();
        if (state.getFocusNode() != null) {
            TreeView dimTree = (TreeView)this.getView().getControl("treeviewap");
            String dimensionID = this.getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", "=", this.getSourceModelId());
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            if (!StringUtils.isEmpty(state.getFocusNode().get("parentid").toString()) && !"0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", "in", Arrays.asList(2, 3));
                memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            } else {
                memberFilters.add("level", "in", Arrays.asList(1, 2));
                QFilter qFilter = new QFilter("model", "=", this.getSourceModelId());
                qFilter.and("isenable", "=", "1");
                DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_cslscheme", "id", qFilter.toArray());
                CslSchemeServiceHelper.filterByPerm(dyc, this.getSourceModelId());
                List<Long> cslschemeIds = (List)dyc.stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toList());
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", "in", cslschemeIds);
            }

            this.getPageCache().put("csltreenodeclick", state.getFocusNodeId());
            String selectMemberFields = this.getSelectMemberFields(menberentity);
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity, selectMemberFields, memberFilters.toArray(), "dseq");
            // RateEntity is moved to the end before the grid is built, so that it shows last among
            // the members.
            this.setRateEntityLast(members);
            StoredMemberFetch fetch = (ids) -> {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(menberentity, selectMemberFields, filters, (String)null).toArray(new DynamicObject[0]);
            };
            if (members.size() == 0) {
                return;
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> properties = this.getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
            String keepTree = this.getPageCache().get("keepTree");
            Long parentId = 0L;
            String id = state.getFocusNode().get("parentid").toString();
            if (!StringUtils.isEmpty(id) && !"0".equals(id)) {
                Optional<Long> first = members.stream().filter((x) -> {
                    return x.getInt("level") == 2;
                }).map((x) -> {
                    return x.getLong("parent");
                }).findFirst();
                parentId = first.orElse(0L);
                if (0L == parentId) {
                    log.error(members.toString());
                    this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }

            this.updateMember(menberentity, memberFilters.toArray(), selectMemberFields);
            TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
            // After the full load, only the first row is expanded.
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
            DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DmDimShowPropertyEnum allp = DmDimShowPropertyEnum.getEnumBySign("all", appId);
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());
            // The cached expanded ids are reset only when the grid is not being rebuilt for
            // refreshMembers, which needs them.
            if (!"true".equals(keepTree)) {
                this.getPageCache().put("expendIds", (String)null);
            }

            List<String> list = new ArrayList();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            this.getClientViewProxy().addAction("setVisible", visableMap);
            treeEntry.selectRows(0);
        }

        // Runs when no scheme node has focus or after a full load. The early returns above end the
        // method before this point.
        this.getView().updateView("treeentryentity");
    }

    /**
     * Makes the grid selection follow the tree. Selecting a row also selects all of its
     * descendants. Clearing a row also clears its descendants and all of its ancestors. Parent and
     * child links come from each row's id and pid. For example, with P at row 0 and children at
     * rows 1 and 2, selecting row 0 adds rows 1 and 2, and clearing row 2 then removes rows 2 and
     * 0, leaving row 1.
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        Set<Integer> appear = new HashSet();
        Set<Integer> disappear = new HashSet();
        HashSet<Integer> newRows = new HashSet(evt.getNewRows());
        HashSet<Integer> oldRows = new HashSet(evt.getOldRows());
        HashSet<Integer> appearRows = new HashSet();
        HashSet<Integer> disappearRows = new HashSet();
        appearRows.addAll(newRows);
        appearRows.removeAll(oldRows);
        disappearRows.addAll(oldRows);
        disappearRows.removeAll(newRows);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        ArrayListMultimap<Long, Long> parentChildMap = ArrayListMultimap.create();
        Map<Long, Long> idParentMap = new HashMap(16);
        Map<Long, Integer> idRowMap = new HashMap(16);
        Map<Integer, Long> rowIdMap = new HashMap(16);
        int index = 0;

        for (DynamicObject dyn : treeentryentity) {
            idRowMap.put(dyn.getLong("id"), index);
            rowIdMap.put(index, dyn.getLong("id"));
            parentChildMap.put(dyn.getLong("pid"), dyn.getLong("id"));
            idParentMap.put(dyn.getLong("id"), dyn.getLong("pid"));
            ++index;
        }

        appearRows.forEach((row) -> {
            this.addRow(appear, rowIdMap.get(row), parentChildMap, idRowMap);
        });
        disappearRows.forEach((row) -> {
            this.addRow(disappear, rowIdMap.get(row), parentChildMap, idRowMap);
            this.disappearAllParent(disappear, rowIdMap.get(row), idParentMap, idRowMap);
        });
        // When rows were added, the widened selection is cached as JSON and sent to the grid.
        if (appear.size() != 0) {
            newRows.addAll(appear);
            int[] rows = new int[newRows.size()];
            int mo = 0;

            for (Integer row : newRows) {
                rows[mo] = row;
                ++mo;
            }

            this.getPageCache().put(SELET_ROWS, SerializationUtils.toJsonString(rows));
            treeEntryGrid.selectRows(rows, rows[0]);
        }

        // A row that is both added and cleared by the same change stays selected. Clearing every
        // row sends an empty selection.
        disappear.removeAll(appear);
        if (disappear.size() != 0) {
            List<Integer> newRows1 = new ArrayList(newRows);
            newRows1.removeAll(disappear);
            if (newRows1.size() == 0) {
                treeEntryGrid.selectRows(new int[0], 0);
            } else {
                int[] rows = new int[newRows1.size()];
                int mo = 0;

                for (Integer row : newRows1) {
                    rows[mo] = row;
                    ++mo;
                }

                this.getPageCache().put(SELET_ROWS, SerializationUtils.toJsonString(rows));
                treeEntryGrid.selectRows(rows, rows[0]);
            }
        }

    }

    /**
     * Walks up the pid chain and adds the row of every ancestor that is present in the grid. It
     * stops at the first parent id that has no row.
     */
    private void disappearAllParent(Set<Integer> disappear, Long id, Map<Long, Long> idParentMap, Map<Long, Integer> idRowMap) {
        Long parent = idParentMap.get(id);
        if (parent != null) {
            Integer row = idRowMap.get(parent);
            if (row != null) {
                disappear.add(row);
                this.disappearAllParent(disappear, parent, idParentMap, idRowMap);
            }
        }

    }

    /**
     * Adds the row of id and then, recursively, the rows of all its descendants.
     * ArrayListMultimap.get returns an empty list for an id without children, so the recursion
     * ends at leaves.
     */
    public void addRow(Set<Integer> appear, Long id, ArrayListMultimap<Long, Long> parentChildMap, Map<Long, Integer> idRowMap) {
        appear.add(idRowMap.get(id));
        if (parentChildMap.get(id) != null) {
            List<Long> ids = parentChildMap.get(id);
            ids.stream().forEach((val) -> {
                this.addRow(appear, val, parentChildMap, idRowMap);
            });
        }

    }

    /**
     * Moves the member numbered "RateEntity", compared without case, to the end of the list. For
     * example, [Group, RateEntity, C01] becomes [Group, C01, RateEntity].
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;

        for(int i = 0; i < members.size(); ++i) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }

        if (rateEntity != null) {
            members.add(rateEntity);
        }

    }

    /**
     * Fills the bizchangetype combo with the model's enabled change types that are either default
     * or have a non-zero "change" value, ordered by number. Types for which
     * TreeEntryEntityUtil.isContainsNumber is true are left out. A new, unsaved "disable" entry
     * with the number BD000 is always appended, so the combo is never empty.
     */
    private void initBizChangeType() {
        QFilter filter = new QFilter("model", "=", this.getSourceModelId());
        filter.and(new QFilter("enable", "=", "1"));
        filter.and((new QFilter("isdefault", "=", "1")).or(new QFilter("change", "!=", "0")));
        String selectFields = "id,name,number,isdefault";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        List<DynamicObject> dcs = (List)Arrays.stream(dyc).filter((x) -> {
            return !TreeEntryEntityUtil.isContainsNumber(x.getString("number"));
        }).collect(Collectors.toList());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", LanguageUtil.getValue("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(dy);
        if (dcs != null && dcs.size() > 0) {
            ComboEdit comboEdit = (ComboEdit)this.getControl("bizchangetype");
            List<ComboItem> items = new ArrayList(16);

            for (DynamicObject dynamicObject : dcs) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                items.add(new ComboItem(new LocaleString(name), number));
            }

            comboEdit.setComboItems(items);
        }

    }

    /**
     * 构建维度成员树
     */
    private void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        // The extension dimension only records bcm_dimension_ext as the member entity and leaves
        // the grid empty.
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        this.getPageCache().put("dimensionNum", dimensionNum);
        if ("true".equals(this.getPageCache().get("isExtDim"))) {
            this.getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        }

        membEntityId = DmDimMemberEntityEnum.getNewEntityNum(dimension.getString("membermodel"));
        String menberentityid = membEntityId;
        this.getPageCache().put(memberformCacheKey, menberentityid);
        this.handleOnClickCommonEvent(dimensionNum);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", this.getSourceModelId());
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        // ExchageRateServiceHelper.delExchangeRatePlanFilter receives the dimension filter and the
        // member entity before the filter is used. For entities that DimensionUtil reports as
        // expand-to-second-level, only levels 1 and 2 are loaded.
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        if (isVirtual) {
            memberFilters.add("level", "in", Arrays.asList(1, 2));
        }

        if ("bcm_entitymembertree".equals(menberentityid)) {
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }

        // 查询所有的维度成员列表
        String selectMemberFields = this.getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters.toArray(), "dseq");
        // The fetch callback reloads members by id with the same fields in dseq order. The grid
        // helper calls it to read further stored members.
        StoredMemberFetch fetch = (ids) -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, "dseq").toArray(new DynamicObject[0]);
        };
        if (members.size() == 0) {
            return;
        }

        // Period dates that start with a digit are read as "month月day日" and rewritten through
        // PeriodLangENEnum. For example, "3月31日" gives month 3 and day 31, which are passed to
        // getMouthDayByIndex(3, 31). Dates starting with any other character are left as they are.
        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach((dynamicObject) -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf("月"));
                    String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
                    String expmouth = expdate.substring(0, expdate.indexOf("月"));
                    String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));
                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    dynamicObject.set("effdate", neweffdate);
                    dynamicObject.set("expdate", newexpdate);
                }

            });
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = this.getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl("treeentryentity");
        String keepTree = this.getPageCache().get("keepTree");
        this.updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
        // A level-limited grid is collapsed with only row 0 expanded. Otherwise the grid is left
        // fully expanded, unless it is being rebuilt for refreshMembers.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else if (!"true".equals(keepTree)) {
            treeEntry.setCollapse(false);
        }

        DmDimShowPropertyEnum showpro = DmDimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DmDimShowPropertyEnum allp = DmDimShowPropertyEnum.getEnumBySign("all", appId);
        this.getView().setVisible(false, allp.getShowlist());
        this.getView().setVisible(true, showpro.getShowlist());
        if (!"true".equals(keepTree)) {
            this.getPageCache().put("expendIds", (String)null);
        }

        // Every dimension except DataType hides the "cycle" column on the client.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            List<String> list = new ArrayList();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            this.getClientViewProxy().addAction("setVisible", visableMap);
        }

        treeEntry.selectRows(0);
    }

    /**
     * Filters the extension list from the clicked node. A node without a parent, the root, shows
     * levels 1 and 2, or levels 1 to 3 when subordinates are included. Any other node, for example
     * id 42, shows "parent = 42 OR id = 42". The earlier selection is cleared before the refresh.
     */
    private void extDimTreeRefresh(TreeNodeEvent evt) {
        BillList extDimBillListAp = (BillList)this.getControl("extdimbilllistap");
        QFilter qf = new QFilter("model", "=", this.getSourceModelId());
        boolean includeextsubordinates = (Boolean)this.getModel().getValue("includeextsubordinates");
        if (evt.getParentNodeId() == null || "".equals(evt.getParentNodeId())) {
            if (includeextsubordinates) {
                qf.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
            } else {
                qf.and(new QFilter("level", "in", Arrays.asList(1, 2)));
            }
        } else {
            qf.and((new QFilter("parent", "=", Long.parseLong((String)evt.getNodeId()))).or(new QFilter("id", "=", Long.parseLong((String)evt.getNodeId()))));
        }

        extDimBillListAp.setClearSelection(Boolean.TRUE);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qf);
        fp.setOrderBy("level,dseq");
        extDimBillListAp.setFilterParameter(fp);
        extDimBillListAp.refresh();
    }

    /**
     * Runs one search step and moves the grid focus to the hit. The dimension id comes from the
     * focused tree node or the cache, and a "dmmodelid" must be cached. For Entity the scheme
     * filter follows the same root-versus-child rule as cslTreeNodeClick. RPT models use their
     * default scheme instead.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchText, int searchType) {
        TreeView tree = (TreeView)this.getControl("treeviewap");
        TreeState state = tree.getTreeState();
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        }

        String modelId = this.getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
        } else {
            String defaultModelId = String.valueOf(this.getSourceModelId());
            String entityName = this.getPageCache().get(memberformCacheKey);
            QFilter qcf = new QFilter("model", "=", LongUtil.toLong(defaultModelId));
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            if ("bcm_entitymembertree".equals(entityName)) {
                qcd.and(QFilter.isNull("bizchangerds.bizexpdate"));
                if (!this.isCM() && !this.isEPM()) {
                    if (this.isRPT()) {
                        qcd.and("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(defaultModelId)));
                    }
                } else {
                    TreeView cslTree = (TreeView)this.getView().getControl("cslschemetree");
                    if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                        QFilter qFilter = new QFilter("model", "=", this.getSourceModelId());
                        qFilter.and("isenable", "=", "1");
                        DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_cslscheme", "id", qFilter.toArray());
                        CslSchemeServiceHelper.filterByPerm(dyc, this.getSourceModelId());
                        List<Long> cslschemeIds = (List)dyc.stream().map((e) -> {
                            return e.getLong("id");
                        }).collect(Collectors.toList());
                        cslschemeIds.add(0L);
                        qcd.and("cslscheme", "in", cslschemeIds);
                    } else {
                        qcd.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
                    }
                }
            }

            QFilter statusFilter = new QFilter("status", "!=", "A");
            QFilter[] memberFilters = new QFilter[]{qcf, qcd, statusFilter};
            String selectMemberFields = this.getSelectMemberFields(entityName);
            StoredMemberFetch fetch = (ids) -> {
                QFilter[] f = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(entityName, selectMemberFields, f, "level,dseq").toArray(new DynamicObject[0]);
            };
            List<String> properties = this.getProperties(entityName, (String)null);
            TreeView cslTree = (TreeView)this.getView().getControl("cslschemetree");
            String cslId = cslTree.getTreeState().getFocusNodeId();
            // The cache key joins the model id, dimension id, scheme node id and text as strings.
            // For example, 100, 200, 300 and "abc" give "100200300abc", so changing any part
            // builds a new search object.
            String searchKey = this.getModelId() + dimensionID + cslId + searchText;
            SearchCacheManager searchCacheManager = new SearchCacheManager();
            Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();

            DimensionMemberSearch dimensionMemberSearch;
            try {
                // The Guava Cache.get call with a loader builds the search object only when the
                // key is missing. Any failure while loading is turned into a KDBizException with a
                // search-error message.
                dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> {
                    return this.createDimensionMemberSearch(entityName, fetch, properties, searchText, memberFilters, this.getView().getFormShowParameter().getFormId());
                });
                if (dimensionMemberSearch == null) {
                    return;
                }
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("search error, plase check. 搜索异常。", "DimensionDisplayList_130", "fi-bcm-formplugin", new Object[0]));
            }

            // After a dimension change the search's position is reset, so the next step starts
            // from the first hit.
            if ("true".equals(this.getPageCache().get("dimensionChange"))) {
                dimensionMemberSearch.reSetFindListIndex();
            }

            // searchType 1 steps forward and -1 steps back. A non-empty result is a message that
            // is shown instead of searching. doSearch returns -1 when there is no hit; otherwise
            // the hit row is expanded into view and "dimensionChange" is cleared.
            String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
            if (StringUtils.isNotEmpty(setResult)) {
                this.getView().showTipNotification(setResult);
            } else {
                int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel)this.getModel(), properties, "treeentryentity");
                if (focusRowIndex == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
                } else {
                    dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
                    this.getPageCache().put("dimensionChange", "false");
                }
            }

        }
    }

    /**
     * Loads every member that matches the filters, in no particular order, and passes them, with
     * the fetch callback, the grid fields, the text and the form id, to a new
     * DimensionMemberSearch.
     */
    private DimensionMemberSearch createDimensionMemberSearch(String entityName, StoredMemberFetch fetch, List<String> entryFields, String searchText, QFilter[] memberFilters, String formId) {
        String selectMemberFields = this.getSelectMemberFields(entityName);
        DynamicObject[] members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[0]);
        return new DimensionMemberSearch(members, fetch, entryFields, searchText, formId);
    }

    /**
     * Clears all search state for a new dimension. It removes the paging keys and the saved search
     * text, member and row, empties the search box on both client and server, and invalidates
     * every entry of the cache returned by SearchCacheManager, not only this page's keys.
     */
    protected void DeleteSearchCache() {
        this.getPageCache().remove(ALL_SHOW_ROW_ID);
        this.getPageCache().remove(ROW_LIST);
        this.getPageCache().remove(ROW_COUNT);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", "");
        Search search = (Search)this.getView().getControl("searchap");
        search.setSearchKey("");
        this.getPageCache().remove("search");
        this.getPageCache().remove("lastsearch");
        this.getPageCache().remove("lastselect");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
    }

    /**
     * True when the disclosure model's source type is "epm_model". The model is read again through
     * DMDataReader.getModel on every call.
     */
    public boolean isEPM() {
        Long id = this.getDMModelId();
        DynamicObject dmmodel = DMDataReader.getModel(id, false);
        return dmmodel != null && "epm_model".equals(dmmodel.getString("modelsourcetype"));
    }

    /**
     * True when the disclosure model's source type is "bcm_model". This is the check that decides
     * whether the consolidation tree, scheme logic and extension dimension apply.
     */
    public boolean isCM() {
        Long id = this.getDMModelId();
        DynamicObject dmmodel = DMDataReader.getModel(id, false);
        return dmmodel != null && "bcm_model".equals(dmmodel.getString("modelsourcetype"));
    }

    /**
     * After the model changes, the dimension tree is rebuilt for the new source model and the
     * member view is refreshed. The refresh does nothing while no member entity is cached.
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        super.propertyChangedModelUse(dimKeys);
        if (this.isCM()) {
            this.searchCMDimension(this.getTimer(), (Long)null);
        } else if (this.isEPM()) {
            this.searchEPMDimension(this.getTimer(), (Long)null);
        }

        this.baritemrefresh();
    }

    /**
     * Names "dmmodel" as the field that holds this form's model.
     */
    @Override
    public String getModelSign() {
        return "dmmodel";
    }
}
