/*
 * Lets a user pick members from a left tree grid and attach them as shared copies under a node of
 * a right tree, then save them together. The left grid lists the dimension's non-shared members,
 * optionally limited to one consolidation scheme, and loads one level each time a row is expanded.
 * The right tree's state is also kept as a serialized TreeModel in the page cache under
 * "righttree". Each event deserializes that model, edits it and calls cacheTree to store it again.
 * Additions made with "btngo" stay in that model flagged needsave until "bar_add" walks the model
 * and saves them. afterCreateNewData must run cacheParam first, because every later handler reads
 * the model, dimension and member-entity keys it stores.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin behind the sharing dialog. queryTreeNodeChildren handles expansion of left grid
 * rows, identified by row index. The right TreeView gets its own anonymous click and expand
 * listeners in registerListener.
 */
public class NewSharingTree extends AbstractFormPlugin implements TreeNodeQueryListener, RowClickEventListener, BCMBaseFunction {

    protected final static Log LOG = LogFactory.getLog(NewSharingTree.class);
    /**
     * Page-cache keys. These hold the model id, the dimension id and the member entity name that
     * cacheParam copies from the form parameters.
     */
    private static String modelCacheKey = "defaultModel";
    private static String dimensionCacheKey = "select";
    private static String memberCacheKey = "memberCache";
    /**
     * Key for the JSON set of member ids the left grid shows after a search: the matches visited
     * so far plus their ancestors' siblings.
     */
    private static String allshowrowid = "allshowrowid";
    private static final String permMapCacheId = "permMap";
    /**
     * LLIST holds the JSON list of member ids that matched the left search, and LFOCUS holds the
     * index of the current match in it; the arrow buttons move that index.
     */
    private static final String LLIST = "lrowlist";
    private static final String RLIST = "rrowlist";
    private static final String LFOCUS = "lfocus";
    private static final String RFOCUS = "rfocus";
    private static final String treeentryentity = "treeentryentity";
    /**
     * Key for the id of the focused right-tree node, which "btngo" uses as the target and
     * "btnremove" as the node to drop.
     */
    private static final String rightFocusNodeId = "rightFocusNodeId";
    private static final String cslschemetree = "cslschemetree";
    /**
     * Scheme id that initLeftTree stores so that later row expansions in the left grid load
     * children from the same scheme.
     */
    private static final String CACHEKEY_cslSchemeID = "cslschemeid";
    /**
     * Key under which the right tree's TreeModel is stored in serialized form; cacheTree writes it
     * and TreeModel.toTreeModel reads it back.
     */
    private static final String rightTree = "righttree";
    private static final String dimensionNumberCacheKey = "dimensionnumber";
    /**
     * Scheme id most recently passed to initLeftTree; the left search and getAllShowRowID filter
     * entity members by it in consolidation mode.
     */
    private static final String CSLTREENODECLICK = "csltreenodeclick";
    private static final String BIZEFFDATE = "bizeffdate";
    private static final String BIZMODIFIER = "bizmodifier";
    private static final String BIZMODIFYTIME = "bizmodifytime";
    /**
     * Select list for the ten user-property numbers of entity members; initLeftTree and
     * updateLeftTreeView join the non-empty ones into the "userproperty" column.
     */
    private static final String SELECTField_USERPROPERTY = "dpropertyid1.number, dpropertyid2.number, dpropertyid3.number, dpropertyid4.number, dpropertyid5.number, dpropertyid6.number, dpropertyid7.number, dpropertyid8.number, dpropertyid9.number, dpropertyid10.number";

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key listed here is dispatched by the switch in click; a key without a matching case
        // falls to its default branch and does nothing.
        this.addClickListeners(new String[]{"bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove", "vectorap", "vectorap1", "vectorap2", "vectorap11"});
        Search sl = (Search) this.getControl("searchapleft");
        Search sr = (Search) this.getControl("searchapright");
        // Search text is lower-cased with Locale.ENGLISH and trimmed before matching. An empty
        // entry clears LLIST, so the arrow buttons then show their "search first" tip instead of
        // moving.
        sl.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                searchLeftMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                getPageCache().put(NewSharingTree.LLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        sr.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                searchRightMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                getPageCache().put(NewSharingTree.RLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        treeEntry.addCellClickListener(this);

        // A click on the right tree records the focus used by the buttons; an expansion lazily
        // loads that node's next level from the database.
        TreeView rightTreeV = (TreeView) this.getView().getControl("treeright");
        rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(final TreeNodeEvent evt) {
                rightTreeNodeClick(evt);
            }

        });
        rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
                final TreeView treeView = (TreeView) treeNodeEvent.getSource();
                final String curNodeId = (String) treeNodeEvent.getNodeId();
                pullRightTreeNextLevel(treeView, curNodeId);
            }
        });
        // The scheme tree is wired only for consolidation models (isCM) on the Entity dimension,
        // the same condition under which afterCreateNewData shows the left panel.
        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam(NewSharingTree.dimensionNumberCacheKey);
        if (NewSharingTree.this.isCM() && dimenNum.equals("Entity")) {
            TreeView schemeTree = (TreeView) this.getView().getControl(NewSharingTree.cslschemetree);
            schemeTree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(final TreeNodeEvent evt) {
                    cslschemeTreeNodeClick(evt);
                }
            });
        }

    }

    /**
     * Records which right-tree node the buttons act on. For the DefaultRateScheme, a click on any
     * node other than the model's RateEntity member shows a tip, moves focus back to RateEntity
     * and caches RateEntity's id instead.
     */
    private void rightTreeNodeClick(final TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // 汇率方案中的组织管理，默认只能在RateEntity下面新增，其他组织不能增加
        if (this.getView().getFormShowParameter().getCustomParam("schemeName") != null &&
                "DefaultRateScheme".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("schemeName"))) {
            QFBuilder range = new QFBuilder("model", "=", this.getPageCache().get(NewSharingTree.modelCacheKey));
            range.and("number", "=", "RateEntity");
            DynamicObject single = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", range.toArray());
            // Node ids in the right tree are numeric strings, so the clicked id is parsed and
            // compared with the RateEntity member's id.
            if (single != null && single.getLong("id") != Long.parseLong(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6c47\u7387\u7ec4\u7ec7\u53ea\u80fd\u5728RateEntity\u4e0b\u65b0\u589e\u5171\u4eab\u3002", "NewSharingTree_0", "fi-bcm-formplugin"));//汇率组织只能在RateEntity下面共享
                TreeView treeright = (TreeView) this.getControl("treeright");
                treeright.focusNode(new TreeNode("", single.getString("id"), ""));
                this.getPageCache().put(NewSharingTree.rightFocusNodeId, single.getString("id"));
            }
        } else {
            this.getPageCache().put(NewSharingTree.rightFocusNodeId, nodeId);
        }
    }

    /**
     * Choosing a scheme rebuilds the left grid from that scheme's root; the grid is then refreshed
     * so the new rows appear.
     */
    private void cslschemeTreeNodeClick(final TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.initLeftTree(nodeId);
        this.getView().updateView(NewSharingTree.treeentryentity);
    }

    /**
     * Initialises the dialog in a fixed order. cacheParam fills the page cache, safeCombox and
     * initLeftTree read it, and only then is the right tree loaded.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        this.cacheParam();
        this.safeCombox();

        SplitContainer container = (SplitContainer) this.getControl("splitcontainerap");

        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam(NewSharingTree.dimensionNumberCacheKey);
        // In consolidation Entity mode the left scheme panel is shown. initSchemeTree replaces its
        // default scheme id with the "cslscheme" parameter in this mode, so the left grid starts
        // on the same scheme as the right tree. "defaultCsl" is later read for the rate scheme,
        // and "userSelectOfRightCsl" filters the right-hand search.
        if (NewSharingTree.this.isCM() && dimenNum.equals("Entity")) {
            container.hidePanel(SplitDirection.left, false);
            // 初始化左侧csl树的选中值
            String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
            String defaultScheme = initSchemeTree();

            getPageCache().put("defaultCsl", defaultScheme);
            getPageCache().put("userSelectOfRightCsl", cslschemeId);
            this.initLeftTree(defaultScheme == null ? cslschemeId : defaultScheme);

        } else {
            container.hidePanel(SplitDirection.left, true);
            this.initLeftTree(null);
        }
        // 初始化右侧树
        TreeView treeRight = (TreeView) this.getView().getControl("treeright");
        // A null node id makes pullRightTreeNextLevel clear the view, add the root and its first
        // level, and cache a fresh TreeModel.
        this.pullRightTreeNextLevel(treeRight, null);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Handles every button. It first reads the shared context and the cached right-tree model;
     * without a cached model nothing has been loaded yet and every button does nothing.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String dimensionId = this.getPageCache().get(NewSharingTree.dimensionCacheKey);  //传过来的维度id
        String modelId = this.getPageCache().get(NewSharingTree.modelCacheKey);
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        String dimNum = this.getPageCache().get(NewSharingTree.dimensionNumberCacheKey);
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");

        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), NewSharingTree.rightTree);
        if (treeModel == null) {
            return;
        }

        TreeView treeright = (TreeView) this.getControl("treeright");
        DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();

        String rightFocusId = this.getPageCache().get(NewSharingTree.rightFocusNodeId); //当前聚焦id
        // rightFocusNode comes from the cached model, which includes pending additions. focusNode
        // comes from the member cache and holds only saved members, so a pending node yields
        // NotFoundTreeNode there.
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);
        String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(modelId));
        IDNumberTreeNode focusNode = MemberReader.findMemberById(modelNum, entityName, LongUtil.toLong(rightFocusId));
        switch (key) {
            // "btngo" runs its checks one by one; the first that fails shows a tip and returns, so
            // nothing is added.
            case "btngo": // 右移>>
                TreeView rightTreeV = (TreeView) this.getView().getControl("treeright");
                // 确保已经加载了第一层节点
                rightTreeV.queryTreeNodeChildren(null, rightFocusId);
                List<DynamicObject> leftChoseNodes = this.getCurrentSelectIds();
                if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5171\u4eab\u7684\u7ef4\u5ea6\u6210\u5458\u3002", "NewSharingTree_1", "fi-bcm-formplugin"));
                    return;

                } else if (rightFocusId == null || rightFocusNode == null || focusNode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u521b\u5efa\u6839\u8282\u70b9\u7684\u5171\u4eab\u6210\u5458", "NewSharingTree_2", "fi-bcm-formplugin"));//不可创建根节点的共享成员
                    return;

                } else if (StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype()) || isNeedSave(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5171\u4eab\u8282\u70b9\u4e0b\u7ea7\u4e0d\u5141\u8bb8\u65b0\u589e\u5171\u4eab\u3002", "NewSharingTree_3", "fi-bcm-formplugin"));
                    return;

                }

                if (checkCtrlorg(rightFocusId)) {
                    return;
                }

                // Only a leaf target is checked for multidimensional data, because attaching
                // shares below it would turn it into a parent.
                if (focusNode.isLeaf() && checkHasOlapData(dimNum, modelNum, rightFocusNode.getNumber())) {
                    return;
                }
                if (checkStorageType(rightFocusNode) || this.checkLeftStorageType(leftChoseNodes)) {
                    return;
                }
                if (!checkDefaultMember(rightFocusId, entityName, modelId, dimNum)) {
                    return;
                }
                if (checkPreset(dimNum, entityName, rightFocusNode)) {
                    return;
                }

                // child holds the target's persisted children, shared ones included; it is used to
                // reject numbers that already exist under the target.
                DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionId),
                        entityName, Long.parseLong(modelId), StringUtils.isEmpty(schemeId) ? null : Long.valueOf(Long.parseLong(schemeId)), rightFocusId);

                Set<Long> selectLeftIds = new HashSet<>(16);
                // The first selected row's pid is the reference. Every selected row must have the
                // same parent, a number absent from the target's saved children and from its
                // cached children (which include pending ones), and no share cycle with the
                // target. Any failure rejects the whole batch.
                long sameParentId = (Long) leftChoseNodes.get(0).get("pid");
                // 校验: 同一父级、与目标节点下级编码不重复、不重复共享、不存在循环共享
                for (DynamicObject leftChoseNode : leftChoseNodes) {
                    String leftNodeNum = leftChoseNode.getString("number");
                    if (sameParentId != ((Long) leftChoseNode.get("pid")).longValue()) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u6279\u91cf\u5171\u4eab\u4ec5\u652f\u6301\u540c\u4e00\u7236\u7ea7\u4e0b\u7684\u6210\u5458\u8fdb\u884c\u64cd\u4f5c\u3002", "NewSharingTree_5", "fi-bcm-formplugin"));//批量共享仅支持同一父级下的成员进行操作。
                        return;
                    }
                    if (child.stream().map(x -> x.getString("number")).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u5728\u76ee\u6807\u8282\u70b9\u4e0b\u5df2\u7ecf\u5b58\u5728\u76f8\u540c\u7f16\u7801\u7684\u6210\u5458\uff0c\u4e0d\u80fd\u5171\u4eab\u3002", "NewSharingTree_6", "fi-bcm-formplugin"));//在目标节点下已经存在相同编码的成员，不能共享。
                        return;
                    }
                    if (rightFocusNode.getChildren().stream().map(x -> ((DimensionTreeNode) x).getNumber()).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u91cd\u590d\u5171\u4eab\u3002", "NewSharingTree_7", "fi-bcm-formplugin"));
                        return;
                    }
                    Long selectLeftId = leftChoseNode.getLong("id");
                    Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(Long.parseLong(modelId), entityName, selectLeftId, Long.parseLong(rightFocusId));
                    if (conflictNumber.isPresent()) {
                        String message = ResManager.loadKDString("\u5b58\u5728\u76f8\u4e92\u5171\u4eab\u6216\u5faa\u73af\u5171\u4eab,\u4e0d\u53ef\u5171\u4eab\u6210\u4e3a\u4e0b\u7ea7\u6210\u5458\u3002", "NewSharingTree_8", "fi-bcm-formplugin");
                        this.getView().showTipNotification(message);
                        return;
                    }
                    selectLeftIds.add(selectLeftId);
                }

                // The selected members are reloaded from the database in dseq order. Setting
                // "oper_key" makes updateRightTreeModel store its map from new id to source id in
                // "temp_ids". With isChildForShare set to true, each member gets a new global id
                // and is flagged needsave.
                DynamicObjectCollection leftNodeDys = ReportListUtil.getOrgCollectionForShare(entityName, null, new QFilter("id", "in", selectLeftIds).toArray(), "dseq");
                this.getView().getPageCache().put("oper_key", key);
                updateRightTreeModel(rightFocusId, leftNodeDys, true, false);
                // 展开新增的节点
                treeright.expand(rightFocusId);
                break;
            // Only nodes added in this session can be removed. deleteChild returns the new root
            // and collects the removed nodes into the set. The model is cached before the view is
            // changed.
            case "btnremove": // 移除<
                if (rightFocusNode == null || !rightFocusNode.isNeadsave()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664\u975e\u672c\u6b21\u64cd\u4f5c\u65b0\u589e\u8282\u70b9\u3002", "NewSharingTree_9", "fi-bcm-formplugin"));
                    return;
                }

                String focusNodeParentId = rightFocusNode.getParent().getId();
                Set<DimensionTreeNode> nodes = new HashSet<>(16);
                root = DimensionTreeNode.deleteChild(rightFocusNode, root, nodes);
                this.cacheTree(root);
                for (DimensionTreeNode node : nodes) {
                    ITreeNode parent = node.getParent();
                    // 删除节点的父节点变成叶子节点, 更新树的叶子属性
                    if (parent.getChildren().size() == 0) {
                        String parentId = parent.getParent() == null ? "0" : parent.getParent().getId();
                        TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                        treeright.updateNode(treeNode);
                    }
                    treeright.deleteNode(node.getId());
                }
                // 聚焦到删除节点的父节点
                TreeNode parentTreeNode = new TreeNode("0", focusNodeParentId, "");
                treeright.focusNode(parentTreeNode);
                this.getPageCache().put(NewSharingTree.rightFocusNodeId, focusNodeParentId);
                break;
            // Reloads the right tree from its root; because that path caches a new TreeModel,
            // every pending addition is discarded.
            case "btnallremove": // 全部移除
                TreeView treeRight = (TreeView) this.getView().getControl("treeright");
                this.pullRightTreeNextLevel(treeRight, null);
                break;
            // Saves pending additions. A breadth-first walk from the root collects the new share
            // objects (listobj), the derived member numbers for the OLAP model (derivenumlist) and
            // the share parents whose model needs repair (parents). parentToChildrenSize remembers
            // the last dseq given under each parent.
            case "bar_add":
                Set<Long> parents = new HashSet<>(16);
                Set<String> derivenumlist = new HashSet<>(16);
                List<DynamicObject> listobj = new ArrayList<>(10);
                // 新增保存
                Queue<DimensionTreeNode> queue = new LinkedList<>();
                queue.add(root);
                Map<String, Integer> parentToChildrenSize = new HashMap<>(16);
                while (!queue.isEmpty()) {
                    DimensionTreeNode node = queue.poll();
                    // 更新节点叶子属性
                    if (node.getIschanged()) {
                        alterIsleaf(node.getId(), entityName);
                        node.setIschanged(false);
                    }
                    // Saved nodes are only descended into. A pending node is cleared, turned into
                    // a record, and its children are still queued so that pending nodes nested
                    // below it are saved too.
                    if (!node.isNeadsave()) {
                        node.getChildren().forEach(e2 -> queue.add((DimensionTreeNode) e2));
                        continue;
                    }

                    node.setNeadsave(false);
                    DynamicObject sourceDy = BusinessDataServiceHelper.loadSingle(node.getCopyfrom(), entityName);
                    // 新增业务对象， 共享节点的父节点给到的业务对象id可能非当前的节点,name在这里取值
                    String parentId = node.getParent().getId();
                    DynamicObject shareParentDy = BusinessDataServiceHelper.loadSingle(parentId, entityName);

                    Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "", "fi-bcm-business");
                    sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));

                    // longNumber | !
                    sourceDy.set("longnumber", shareParentDy.getString("longnumber") + '!' + sourceDy.getString("number"));
                    sourceDy.set("level", shareParentDy.getInt("level") + 1);

                    // The first pending child under a parent takes the count of distinct child ids
                    // in the cached tree, and each later one adds 1. For example, 3 saved and 2
                    // pending children give 5 cached children, so the pending ones get dseq 5 and
                    // 6.
                    Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());
                    if (tempSeq == null) {
                        Set<String> noRepeatChildren = new HashSet<>(16);
                        for (Object objectITreeNode : node.getParent().getChildren()) {
                            noRepeatChildren.add(((ITreeNode) objectITreeNode).getId());
                        }
                        parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                    } else {
                        parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                    }
                    sourceDy.set("dseq", parentToChildrenSize.get(node.getParent().getId()));
                    sourceDy.set("storagetype", 3);
                    sourceDy.set("issysmember", 4);

                    Date createTime = TimeServiceHelper.now();
                    sourceDy.set("modifytime", createTime);
                    sourceDy.set("createtime", createTime);

                    // Creator and modifier are references that carry only the current user's id;
                    // the parent reference likewise carries only the id of the tree node the share
                    // was dropped on.
                    DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    modifierDy.set("id", RequestContext.get().getUserId());
                    sourceDy.set("modifier", modifierDy);
                    sourceDy.set("creator", modifierDy);
                    sourceDy.set("share", node.getShare());
                    DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityName);
                    parents.add(Long.parseLong(parentId));
                    // 此处的父节点并非真正的父节点，是创建共享时候的树节点id, 下一次提交的dimensionTree parent便跟树父节点一样
                    parent.set("id", parentId);
                    sourceDy.set("parent", parent);
                    sourceDy.set("isleaf", node.getIsleaf());
                    // The saved record is a clone of the source with copyfrom pointing at the
                    // source's id. Its id is replaced by the node's generated id, so the saved row
                    // keeps the id shown in the tree. Pending nodes nested below it use that id as
                    // their parent.
                    DynamicObject newShareDy = (DynamicObject) OrmUtils.clone(sourceDy, sourceDy.getDataEntityType(), true, true);

                    DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                    copyfrom.set("id", sourceDy.getLong("id"));
                    newShareDy.set("copyfrom", copyfrom);
                    // 修改主键
                    newShareDy.set("id", node.getId());
                    // 如果是默认的汇率方案，设置汇率属性为true
                    if ("bcm_entitymembertree".equals(entityName)) {
                        if (this.getView().getFormShowParameter().getCustomParam("schemeName") != null &&
                                "DefaultRateScheme".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("schemeName"))) {
                            newShareDy.set("isexchangerate", true);
                        }
                        // 父节点非共享时，需要创建派生维度成员
                        DimensionTreeNode parentNode = node.getParent();
                        if (!parentNode.getStoragetype().equals("3")) {
                            DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentNode.getId(), entityName);
                            String deriveNum = OlapPresetHelper.getDeriveNum(sourceDy, dynaparent.getString("number"));
                            derivenumlist.add(deriveNum);
                        }
                        // 合并方案
                        DynamicObject cslscheme = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_cslscheme"));
                        cslscheme.set("id", schemeId);
                        newShareDy.set("cslscheme", cslscheme);
                    }
                    listobj.add(newShareDy);
                    node.getChildren().forEach(e2 -> queue.add((DimensionTreeNode) e2));
                }

                if (derivenumlist.isEmpty() && listobj.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6ca1\u6709\u672a\u4fdd\u5b58\u6570\u636e\u3002", "NewSharingTree_10", "fi-bcm-formplugin"));
                    return;
                }

                // For entity members, the change-history records of each new share are rewritten
                // by setOrgVersionInfo before saving.
                if ("bcm_entitymembertree".equals(entityName)) {
                    this.setOrgVersionInfo(listobj);
                }

                // Everything from here runs in a new transaction: the parents' isleaf update, the
                // batch save (typed by the first record), the operation log, OLAP member creation
                // and model repair. Any Throwable rolls all of it back and is rethrown as
                // KDBizException.
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        updateOriginParentIsLeafProperty(entityName, parentToChildrenSize.keySet());
                        // 保存业务对象
                        BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                        SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                        // 多维库
                        if (!derivenumlist.isEmpty()) {
                            // 更新OlapModel
                            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimNum, derivenumlist.toArray(new String[0]));

                        }
                        DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, false, parents);

                    } catch (Throwable e1) {
                        th.markRollback();
                        // 聚合算法校验失败时给出专门的提示
                        if (e1.getMessage().contains("AggFactorMetadataCommand300")) {
                            throw new KDBizException(ResManager.loadKDString("\u52a8\u6001\u8ba1\u7b97\u7684\u4e0b\u7ea7\u6210\u5458\u7684\u805a\u5408\u7b97\u6cd5\u53ea\u53ef\u4e3a\u52a0\uff08+\uff09\u3001\u51cf\uff08-\uff09\u6216\u5ffd\u7565\uff08~\uff09\u3002", "NewSharingTree_11", "fi-bcm-formplugin"));
                        }
                        throw new KDBizException(e1.getMessage());
                    }
                }
                // After commit, the share-structure resync runs asynchronously. The dimension
                // change time is then updated with scheme 0 unless the member entity is the entity
                // tree, and the dialog closes.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, Long.parseLong(modelId), Long.parseLong(dimensionId)));

                // 更新维度成员版本标识
                Long cslscheme = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {
                    cslscheme = Long.parseLong(schemeId);
                }
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId), cslscheme, Long.parseLong(dimensionId), "changetime");
                this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "NewSharingTree_12", "fi-bcm-formplugin"));
                this.getView().close();
                break;
            // The arrow buttons step through the left search matches cached in LLIST. "vectorap"
            // steps back and "vectorap1" steps forward, and each stops with a tip at either end.
            // For example, with 3 matches and LFOCUS at 2, forward shows the "last" tip, while
            // back moves to index 1.
            case "vectorap": // 左侧搜索小箭头(向前)
            case "vectorap1": {
                String rowcache = this.getPageCache().get(NewSharingTree.LLIST);
                if (rowcache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u9700\u8981\u641c\u7d22\u7684\u5185\u5bb9\u540e\u6309\u56de\u8f66\u952e\u3002", "NewSharingTree_13", "fi-bcm-formplugin"));
                    return;
                }
                List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
                int rowCount = Integer.parseInt(this.getPageCache().get(NewSharingTree.LFOCUS));
                Set<String> beforeshowRow = (Set<String>) SerializationUtils.fromJsonString(this.getPageCache().get(allshowrowid), Set.class);
                if ("vectorap".equals(key)) {
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "NewSharingTree_14", "fi-bcm-formplugin"));
                        return;
                    }
                    // Stepping back reuses the cached set of visible rows, which already holds the
                    // rows for every match visited before.
                    rowCount--;
                    this.getPageCache().put(NewSharingTree.LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    this.insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                    break;

                }
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "NewSharingTree_15", "fi-bcm-formplugin"));
                    return;
                }
                rowCount++;
                this.getPageCache().put(NewSharingTree.LFOCUS, String.valueOf(rowCount));
                // 跳转到下一个
                Long focusID = rowList.get(rowCount);
                // Stepping forward adds the new match's ancestors and their siblings to the
                // visible set and caches it again. The grid is then rebuilt without collapsing
                // (col false).
                beforeshowRow.addAll(getAllShowRowID(modelId, dimensionId, String.valueOf(focusID), entityName));
                this.getPageCache().put(NewSharingTree.allshowrowid, SerializationUtils.toJsonString(beforeshowRow));
                this.insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 检查是否是预设维度成员，预设的末级成员不可新增共享
     *
     * @param dimensionNumber the dimension number
     * @return result boolean
     */
    private boolean checkPreset(final String dimensionNumber, final String entityName, final DimensionTreeNode rightFocusNode) {
        // The check applies only to the audit-trail and change-type dimensions. There it loads the
        // target row; a target with issysmember 1 that is a leaf is blocked.
        boolean bol = DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dimensionNumber) || DimEntityNumEnum.CHANGETYPE.getNumber().equals(dimensionNumber);

        if (bol) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "name,longnumber,issysmember,isleaf", new QFilter("id", "=", LongUtil.toLong(rightFocusNode.getId())).toArray());
            boolean isSysBol = dynamicObject.getInt("issysmember") == 1;
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            if (isSysBol && isLeaf) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6210\u5458\u4e0d\u53ef\u65b0\u589e\u4e0b\u7ea7\u6216\u65b0\u589e\u5171\u4eab\uff01", "NewSharingTree_17", "fi-bcm-formplugin"));
                return true;
            }

        }
        return false;
    }

    /**
     * keySet holds the ids of parents that received pending children. Only those still stored as
     * leaves are loaded, given isleaf "0" and updated together; ids must be numeric strings.
     */
    protected void updateOriginParentIsLeafProperty(final String entityName, final Set<String> keySet) {
        Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter idQf = new QFilter("id", "in", ids);
        idQf.and(new QFilter("isleaf", "=", true));
        DynamicObject[] needChangeDy = BusinessDataServiceHelper.load(entityName, "id, isleaf", new QFilter[]{idQf});
        if ((needChangeDy != null) && (needChangeDy.length > 0)) {
            for (DynamicObject dynamicObject : needChangeDy) {
                dynamicObject.set("isleaf", "0");
            }
            SaveServiceHelper.update(needChangeDy);
        }
    }

    /**
     * Asks OlapServiceHelper whether the target number already has data in this dimension; if so
     * it shows a tip and returns true so the caller stops.
     */
    private boolean checkHasOlapData(final String dimNum, final String modelNum, final String number) {
        if (OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ef4\u5ea6\u6210\u5458\u5df2\u5b58\u5728\u591a\u7ef4\u6570\u636e\u5e76\u4e14\u4e3a\u660e\u7ec6\u6210\u5458\uff0c\u65b0\u589e\u5171\u4eab\u5931\u8d25\u3002", "NewSharingTree_18", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Sets the change type of each new share's business-change records. It loads the longnumber of
     * every source (copyfrom) member in one query. A share whose longnumber contains the source's
     * first two '!' segments counts as a same-control addition; any other is a plain addition. For
     * example, source "R!G!X" and share "R!G!Y!X" both contain "R!G".
     */
    private void setOrgVersionInfo(List<DynamicObject> newOrgList) {
        Set<Long> copyfromIds = new HashSet<>(10);
        newOrgList.forEach(n -> copyfromIds.add(n.getLong("copyfrom.id")));

        Map<String, String> map = new HashMap<>(16);
        DynamicObjectCollection copyfromDocs = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber", new QFilter[]{new QFilter("id", "in", copyfromIds.toArray())});
        copyfromDocs.forEach(c -> {
            String s = map.put(c.getString("id"), c.getString("longnumber"));
        });

        for (DynamicObject dyc : newOrgList) {
            String copyLongnumber = map.get(dyc.getString("copyfrom.id"));
            String changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();
            if (copyLongnumber != null) {
                String[] split = copyLongnumber.split("!");
                if (dyc.getString("longnumber").contains(split[0].concat("!").concat(split[1]))) {
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                }
            }

            // A non-empty change history is replaced by one record with seq 1. That record copies
            // the effective date, modifier and modify time from the last existing record. A null
            // or empty history is left as is.
            DynamicObjectCollection bizRecords = dyc.getDynamicObjectCollection("bizchangerds");
            if (bizRecords != null && bizRecords.size() > 0) {
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", changetype);
                int lastOperateSize = bizRecords.size() - 1;
                bizRecord.set(BIZEFFDATE, bizRecords.get(lastOperateSize).getDate(BIZEFFDATE));
                bizRecord.set(BIZMODIFIER, bizRecords.get(lastOperateSize).get(BIZMODIFIER));
                bizRecord.set(BIZMODIFYTIME, bizRecords.get(lastOperateSize).getDate(BIZMODIFYTIME));
                bizRecord.set("seq", 1);
                bizRecords.clear();
                bizRecords.add(bizRecord);
            }
        }
    }

    /**
     * 右侧维度下拉框加载数据
     */
    private void safeCombox() {
        ComboEdit edit = (ComboEdit) this.getControl("selectdimension");
        List<ComboItem> items = new ArrayList<>(10);
        String selectName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));
        DynamicObjectCollection dcs = QueryDimensionServiceHelper.getDimensionBaseInfos(this.getPageCache().get(NewSharingTree.modelCacheKey));
        for (DynamicObject entry : dcs) {
            String entryname = entry.get("name").toString();
            if (!selectName.equals(entryname)) {
                items.add(new ComboItem(new LocaleString(entryname), entryname));
            }
        }
        edit.setComboItems(items);
        if (0 < items.size()) {
            edit.selectedStore(items.get(0));
            this.getModel().getDataEntity().set("selectdimension", items.get(0).getValue());
        }
        this.getView().setEnable(false, new String[]{"selectdimension"});
    }

    // 搜索左侧树成员，聚焦到第一个匹配行
    protected void searchLeftMember(final String text) {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        String modelId = this.getPageCache().get(NewSharingTree.modelCacheKey);
        String dimId = this.getPageCache().get(NewSharingTree.dimensionCacheKey);
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);

        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimId)));
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(new QFilter("isexchangerate", "!=", "1"));
            if (NewSharingTree.this.isCM()) {
                filter.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get(NewSharingTree.CSLTREENODECLICK)));
            }
        }
        filter.and(new QFilter("storagetype", "!=", "3"));
        String selectMemberFields = this.getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, filter.toArray(), "level,dseq");
        if (members.size() == 0) {
            return;
        }

        DynamicObject root = members.get(0);
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"));
        if (rowTreeMap.size() == 0) {
            NewSharingTree.LOG.info(String.format("searchLeftMember text:%s,root number:%s,members size:%s", text,
                    root.getString("number"), members.size()));
            // 没有找到任何数据
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "NewSharingTree_16", "fi-bcm-formplugin"));
            treeEntry.selectRows(0);
            return;
        }
        // 缓存匹配行
        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        getPageCache().put(NewSharingTree.LLIST, SerializationUtils.toJsonString(rowList));
        // 聚焦指定单元格
        long focusID = rowList.get(0);
        this.getPageCache().put(NewSharingTree.LFOCUS, "0");
        // 聚焦指定单元格 然后遍历其上级 并找到它的同级 其他为隐藏的不用展示
        Set<String> allShowRowid = getAllShowRowID(modelId, dimId, String.valueOf(focusID), entityName);
        this.getPageCache().put(allshowrowid, SerializationUtils.toJsonString(allShowRowid));
        this.insertAndRefreshTreeEntry(allShowRowid, entityName, focusID, true);
    }

    /**
     * Works out which rows stay visible around a focused member. SearchHelper supplies its
     * ancestors, and "0" is appended so the top level is included. For each of these parents,
     * every member of the dimension with that parent is added. The result is the focused member
     * plus all siblings at every ancestor level.
     */
    private Set<String> getAllShowRowID(final String modelId, final String dimension, final String focusID, final String entityName) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(modelId, dimension, String.valueOf(focusID), entityName);
        parentlist.add("0");
        Set<String> allShowRowid = new HashSet<>(16);
        allShowRowid.add(String.valueOf(focusID));
        if (parentlist.size() > 0) {
            // 仅展示各级上级节点和其同级节点
            QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimension));
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                long parentId = LongUtil.toLong(parentlist.get(i));
                QFilter qFilter = new QFilter("parent", "=", parentId);
                if ("bcm_entitymembertree".equals(entityName)) {
                    qFilter.and(new QFilter("isexchangerate", "!=", "1"));
                    if (NewSharingTree.this.isCM()) {
                        qFilter.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get(NewSharingTree.CSLTREENODECLICK)));
                    }
                }
                // 可以拿到当前的同级节点集合
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter, qFilter});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
        }
        return allShowRowid;
    }

    // 清空左侧树列表并重新填充需要展示的行
    private void insertAndRefreshTreeEntry(final Set<String> allShowRowid, final String entityname, final long focusID, final boolean col) {
        QFilter qf2 = new QFilter("id", "in", ConvertUtil.convertListToLong(allShowRowid).toArray());
        QFilter nonShare = new QFilter("storagetype", "!=", "3");
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, this.getSelectMemberFields(entityname), new QFilter[]{qf2, nonShare}, "level");
        if (membercolls.size() == 0) {
            return;
        }

        // 只获取必要的属性
        List<String> properties = this.getPropertiesAndLeaf(entityname);
        this.getModel().deleteEntryData(treeentryentity);
        int focusrow = SearchHelper.fillTreeEntryEntityUserSeq(this.getModel(), membercolls, properties, String.valueOf(focusID), membercolls.get(0).getLong("parent"));

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(NewSharingTree.treeentryentity);
        // The view is refreshed before the focus row is located, expanded and selected, so the
        // grid acts on the rows just inserted.
        this.getView().updateView("treeentryentity");
        int[] eids = TreeEntryEntityUtil.focus(this.getModel(), focusrow);
        if (col) {
            treeEntry.collapse(0);
        }
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }

    /**
     * Column list used when refilling the grid after a search: the four base columns of
     * getProperties plus isleaf.
     */
    private List<String> getPropertiesAndLeaf(final String menberentityid) {
        List<String> list = this.getProperties(menberentityid);
        list.add("isleaf");
        return list;
    }

    /**
     * Searches the right tree. It takes the first member, in level and dseq order, whose
     * lower-cased number or name contains the text. Shared members are excluded, and entity
     * members are limited to the right tree's scheme ("userSelectOfRightCsl") and
     * non-exchange-rate members.
     */
    protected void searchRightMember(final String text) {
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        QFilter modelFilter = new QFilter("model", "=", Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey)));
        QFilter dimFilter = new QFilter("dimension", "=", Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey)));
        if ("bcm_entitymembertree".equals(entityName)) {
            dimFilter.and(new QFilter("isexchangerate", "!=", "1"));
            dimFilter.and("cslscheme", "=", ConvertUtil.convertStrToLong(this.getPageCache().get("userSelectOfRightCsl")));
        }

        QFilter storagetypeFilter = new QFilter("storagetype", "!=", "3");
        QFilter[] memberFilters = {modelFilter, dimFilter, storagetypeFilter};
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), entityName, "id,number,name,parent", memberFilters, "level,dseq");
        Optional<DynamicObject> matchMember = members.stream().filter(
                x -> x.getString("number").toLowerCase(Locale.ENGLISH).contains(text)
                        || x.getString("name").toLowerCase(Locale.ENGLISH).contains(text)
        ).findFirst();
        if (matchMember.isPresent()) {
            TreeView rightTreeV = (TreeView) this.getControl("treeright");
            DynamicObject targetMember = matchMember.get();
            Long targetMemberId = targetMember.getLong("id");
            TreeModel<?> rightTreeModel = TreeModel.toTreeModel(this.getPageCache(), NewSharingTree.rightTree);
            List<DynamicObject> parentPath = new ArrayList<>(8);
            parentPath.add(targetMember);
            // If the match is not loaded in the cached model yet, its parents are read from the
            // database until one is found in the model, for at most 100 steps. parentPath then
            // runs from the match upward.
            DimensionTreeNode treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(targetMemberId.toString());
            // 防御 | 理论上不可能会有环，parent不是根的时候一直向上取父
            int curRecursive = 0;
            while (Objects.isNull(treeNode) && curRecursive < 100) {
                DynamicObject curMember = parentPath.get(parentPath.size() - 1);
                Long parentId = curMember.getLong("parent");
                DynamicObject parentMember = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter("id", "=", parentId).toArray());
                if (parentMember == null) {
                    break;
                }
                parentPath.add(parentMember);
                treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(parentMember.getString("id"));
                curRecursive++;
            }
            if (Objects.isNull(treeNode)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u5f02\u5e38", "NewSharingTree_19", "fi-bcm-formplugin"));//查询异常
                return;
            }
            // Ancestors are loaded and expanded from the highest one down, so each level exists
            // before the next is opened. For example, parentPath [T, P, G] with G loaded expands
            // G, then P, then focuses T.
            if (parentPath.size() > 1) {
                // 有父节点则先展开所有父节点
                for (int i = parentPath.size() - 1; i > 0; i--) {
                    DynamicObject ancestorMember = parentPath.get(i);
                    String expandNodeId = ancestorMember.getString("id");
                    rightTreeV.queryTreeNodeChildren(null, expandNodeId);
                    rightTreeV.expand(expandNodeId);
                }
            }
            // 展开后，聚焦并点击树节点
            rightTreeV.focusNode(new TreeNode(null, targetMemberId.toString(), ""));
            rightTreeV.treeNodeClick(null, targetMemberId.toString());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "NewSharingTree_16", "fi-bcm-formplugin"));
        }
    }

    /**
     * Fills the scheme tree for the model in "KEY_MODEL_ID" and picks the scheme to start on. It
     * prefers the model's Default scheme; without one it queries with the filter "1 = 1", which is
     * not limited to the model. In consolidation Entity mode the id is replaced by the "cslscheme"
     * parameter. The chosen node is focused and clicked, and its id is returned.
     */
    private String initSchemeTree() {
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        TreeView treeView = (TreeView) this.getControl(NewSharingTree.cslschemetree);
        CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView, true);
        QFilter filter = new QFilter("number", "=", CslSchemeEnum.Default.getNumber());
        filter.and("model", "=", Long.valueOf(modelId));

        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{filter});
        if (defaultScheme == null) {
            defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{new QFilter("1", "=", 1)});
        }
        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam(NewSharingTree.dimensionNumberCacheKey);
        String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
        if (NewSharingTree.this.isCM() && dimenNum.equals("Entity")) {
            defaultScheme.set("id", cslschemeId);
        }
        TreeNode node1 = new TreeNode(defaultScheme.getString("parent"), defaultScheme.getString("id"), "");
        treeView.focusNode(node1);
        treeView.treeNodeClick(node1.getParentid(), node1.getId());
        return defaultScheme.getString("id");
    }

    /**
     * Node label is number, a space, then name, followed by a storage-type suffix. Shares made in
     * this dialog and nodes below pending shares always get the suffix for "3".
     */
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        String storageTypeName = isChildForShare || isNew ? DimensionTreeNode.getStorage("3") : DimensionTreeNode.getStorage(dy.getString("storagetype"));
        return dy.getString("number") + " " + dy.getString("name") + storageTypeName;
    }

    /**
     * Stores the given root as the page-cached right-tree model. Every edit of the tree must end
     * here, because each event works on a freshly deserialized copy.
     */
    private void cacheTree(DimensionTreeNode root) {
        TreeModel<DimensionTreeNode> treemodel = new TreeModel((ITreeNode) root);
        treemodel.ache2page(this.getPageCache(), NewSharingTree.rightTree);
    }

    /**
     * Runs the member action's add checks for the "baritemaddsub" operation on the target. An
     * empty message means allowed, and a target that is not found also passes. For the AuditTrail
     * dimension in a CM application the result is ignored.
     */
    private boolean checkDefaultMember(final String selectMemberId, final String entityname, final String modelid, final String dimensionnumber) {
        QFilter qnumber = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        QFilter[] qnumbers = new QFilter[]{qnumber};
        DynamicObjectCollection dnumber = QueryServiceHelper.query(entityname, "number,issysmember", qnumbers);
        String message = "";
        if (dnumber != null && dnumber.size() != 0) {
            String fnumber = dnumber.get(0).getString("number");
            DimemberBaseAction daction = new DimemberBaseAction("", "", entityname, "", modelid);
            message = daction.checkAddEnable(fnumber, modelid, dimensionnumber, entityname, "baritemaddsub", dnumber.get(0).getString("issysmember"), false);
        }
        if ("AuditTrail".equals(dimensionnumber) && ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView())) {
            message = "";
        }
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    // 不允许控股组织在控股关系下面新增
    private boolean checkCtrlorg(final String parentselectid) {
        QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(parentselectid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.name, ctrlorg.number", new QFilter[]{filter});
        if (org != null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("\u201c%1$s %2$s\u201d\u5df2\u88ab\u5176\u4ed6\u7ec4\u7ec7\u6210\u5458\u8bbe\u7f6e\u4e3a\u63a7\u80a1\u7ec4\u7ec7\uff0c\u4e0d\u53ef\u65b0\u589e\u8be5\u7ec4\u7ec7\u6210\u5458\u7684\u4e0b\u7ea7\u3002", "NewSharingTree_20", "fi-bcm-formplugin"),
                            org.getString("ctrlorg.number"),
                            org.getString("ctrlorg.name"))
            );
            return true;
        }
        return false;
    }

    /**
     * Blocks a target whose storage type is "3" or "4", each with its own tip.
     */
    private boolean checkStorageType(DimensionTreeNode rightNode) {
        String rightType = rightNode.getStoragetype();
        if (rightType.equals("3")) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u521b\u5efa\u5171\u4eab\u6210\u5458\u7684\u4e0b\u7ea7\u6210\u5458\u3002", "NewSharingTree_21", "fi-bcm-formplugin"));
            return true;
        } else if (rightType.equals("4")) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u50a8\u7c7b\u578b\u4e3a\u4e0d\u5171\u4eab\uff0c\u4e0d\u53ef\u65b0\u589e\u5171\u4eab\u6210\u5458\u3002", "NewSharingTree_22", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Blocks the batch if any selected left row has storage type "4".
     */
    private boolean checkLeftStorageType(final List<DynamicObject> leftNodes) {
        for (DynamicObject leftNode : leftNodes) {
            if ("4".equals(leftNode.getString("storagetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u50a8\u7c7b\u578b\u201c\u4e0d\u5171\u4eab\u201d\u7684\u6210\u5458\u4e0d\u80fd\u88ab\u5171\u4eab\u3002", "NewSharingTree_27", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the selected grid rows, or null when nothing is selected or the permission check
     * fails.
     */
    private List<DynamicObject> getCurrentSelectIds() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(NewSharingTree.treeentryentity);
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }

        DynamicObjectCollection dyc = this.getModel().getEntryEntity(NewSharingTree.treeentryentity);
        List<DynamicObject> selectDys = new ArrayList<>(10);
        for (int index : selectIndexs) {
            selectDys.add(dyc.get(index));
        }

        // 校验选中行的成员权限
        if (!this.isAllHavePerm(selectDys)) {
            return null;
        }
        return selectDys;

    }

    /**
     * Allows the selection when no permission map is cached or "rootuser" is true. Otherwise every
     * selected memberid must map to a value other than NOPERM; the first one that does shows a tip
     * and rejects the whole selection.
     */
    private boolean isAllHavePerm(final List<DynamicObject> selectRowEntries) {
        if (selectRowEntries.size() < 1) {
            return false;
        }

        List<Object> memIds = new ArrayList<>(16);
        for (DynamicObject selectRowEntry : selectRowEntries) {
            memIds.add(selectRowEntry.get("memberid"));
        }

        String permMapCache = this.getPageCache().get(NewSharingTree.permMapCacheId);
        if (permMapCache == null || Boolean.parseBoolean(this.getPageCache().get("rootuser"))) {
            return true;
        }
        Map<Object, Integer> permMap = (Map<Object, Integer>) SerializationUtils.fromJsonString(permMapCache, Map.class);
        for (Object memId : memIds) {
            if (PermEnum.NOPERM.getValue() == permMap.get(memId).intValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "NewSharingTree_24", "fi-bcm-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the form parameters into the page cache. Later events read them from there.
     */
    private void cacheParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("memberentity");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam(NewSharingTree.dimensionNumberCacheKey);
        this.getPageCache().put(NewSharingTree.dimensionNumberCacheKey, dimNum);
        this.getPageCache().put(NewSharingTree.modelCacheKey, modelId);
        this.getPageCache().put(NewSharingTree.dimensionCacheKey, dimensionId);
        this.getPageCache().put(NewSharingTree.memberCacheKey, entityName);
    }

    /**
     * Rebuilds the left grid for a scheme (null means unfiltered). It takes the member entity from
     * the dimension's membermodel field and clears the grid. It then writes one row for the root
     * with pid 0 and isgroupnode true unless the root is a leaf. Its first level is loaded, the
     * scheme is cached for later expansions, and row 0 is expanded. Without a root the grid stays
     * empty.
     */
    public void initLeftTree(final String cslschemeIdStr) {

        // 缓存到page上面
        this.getPageCache().put(NewSharingTree.CSLTREENODECLICK, cslschemeIdStr);

        Long dimensionId = Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey));
        Long modelid = Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey));
        Long cslschemeId = StringUtils.isEmpty(cslschemeIdStr) ? null : Long.valueOf(cslschemeIdStr);
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        String entityName = dimension.getString("membermodel");
        // 每次加载都清空之前树列表的数据
        this.getModel().deleteEntryData(NewSharingTree.treeentryentity);

        Optional<DynamicObject> root = listTreeLevelRoot(dimensionId, entityName, modelid, cslschemeId);
        if (root.isPresent()) {
            IDataModel model = this.getModel();
            model.deleteEntryData(NewSharingTree.treeentryentity);
            model.getDataEntity(true);
            model.beginInit();

            model.batchCreateNewEntryRow(NewSharingTree.treeentryentity, 1);
            model.endInit();
            DynamicObject rootNodeV = model.getEntryRowEntity(NewSharingTree.treeentryentity, 0);
            rootNodeV.set("number", root.get().getString("number"));
            rootNodeV.set("name", root.get().getString("name"));
            rootNodeV.set("storagetype", root.get().getString("storagetype"));
            rootNodeV.set("id", root.get().getLong("id"));
            rootNodeV.set("pid", 0);
            rootNodeV.set("isgroupnode", !root.get().getBoolean("isleaf"));
            if ("bcm_entitymembertree".equals(entityName)) {
                // User properties are joined with trailing semicolons. For example, P1 on slot 1
                // and P3 on slot 3 give "P1;P3;".
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = root.get().getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            // 加载第一层
            this.updateLeftViewNextLevel(cslschemeId, 0);
            this.getPageCache().put(NewSharingTree.CACHEKEY_cslSchemeID, cslschemeIdStr);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(NewSharingTree.treeentryentity);
            // 展开第一行
            treeEntry.expandOne(0);
            this.getView().updateView(NewSharingTree.treeentryentity);
        }
    }

    /**
     * 加载左侧树的parentId下面的子节点，将其更新到treeEntryEntity视图
     * 此方法只负责加载一层
     *
     * @param appendEntryIndex 把子节点追加在 当前的表格分录的哪一行 后面
     */
    private void updateLeftViewNextLevel(Long cslSchemeId, int appendEntryIndex) {

        Long dimensionId = Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey));
        Long modelid = Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey));

        if (this.getView().getFormShowParameter().getCustomParam("schemeName") != null &&
                "DefaultRateScheme".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("schemeName"))) {
            String defaultScheme = getPageCache().get("defaultCsl");
            if (defaultScheme == null) {
                defaultScheme = this.initSchemeTree();
            }
            cslSchemeId = Long.valueOf(defaultScheme);
        }

        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        String entityName = dimension.getString("membermodel");

        long parentId = this.getModel().getEntryRowEntity(NewSharingTree.treeentryentity, appendEntryIndex).getLong("id");
        DynamicObjectCollection child = this.listLeftTreeLevelMembers(modelid, dimensionId, cslSchemeId, entityName, parentId);
        // 新增数据行有可能是组节点 等返回组节点行之后再进行折叠处理
        List<Integer> groupIndexes = this.updateLeftTreeView(child, parentId, appendEntryIndex, entityName);

        if (!groupIndexes.isEmpty()) {
            // 如果存在数据需要被折叠则进行折叠处理
            int[] groupIndexArray = new int[groupIndexes.size()];
            for (int j = 0; j < groupIndexes.size(); j++) {
                groupIndexArray[j] = groupIndexes.get(j);
            }
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(NewSharingTree.treeentryentity);
            treeEntry.collapse(groupIndexArray);
        }
    }

    // 左侧树 追加分录行数据
    private List<Integer> updateLeftTreeView(final DynamicObjectCollection childMembers, final long parentId,
                                             final int appendEntryIndex, final String entityName) {
        IDataModel model = this.getModel();
        // When there are no children the parent row stops being a group row, so it no longer shows
        // an expander.
        if (childMembers.isEmpty()) {
            DynamicObject parentNodeV = model.getEntryRowEntity(NewSharingTree.treeentryentity, appendEntryIndex);
            parentNodeV.set("isgroupnode", Boolean.valueOf(false));
            return Collections.emptyList();
        }

        // 子节点数超过上限时只加载上限数量
        int realSize = childMembers.size();
        int maxCount = BCMTreeUtils.getMaxCount(this.getModelId());
        if (maxCount > 0 && childMembers.size() > maxCount) {
            realSize = maxCount;
        }
        // Rows are inserted in one batch between beginInit and endInit; newEntries holds their
        // indexes, which are then filled in order.
        model.beginInit();
        int[] newEntries = model.batchInsertEntryRow(NewSharingTree.treeentryentity, appendEntryIndex, realSize);
        model.endInit();

        List<Integer> groupLineIndexes = new ArrayList<>(8);
        // 向表格写入数据
        for (int i = 0; i < realSize; i++) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = model.getEntryRowEntity(NewSharingTree.treeentryentity, entryIndex);
            DynamicObject member = childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", parentId);
            if ("bcm_entitymembertree".equals(entityName)) {
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = member.getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            // 判断当前分录是否是组节点需要折叠
            boolean isGroup = false;
            // A row is a group only if the member cache shows at least one non-shared child; a
            // member whose children are all shared is shown as a leaf.
            IDNumberTreeNode memberById = MemberReader.findMemberById(this.getModelId(), entityName, member.getLong("id"));
            for (IDNumberTreeNode childNode : memberById.getChildren()) {
                if (!childNode.isShare()) {
                    isGroup = true;
                    break;
                }
            }
            rootNodeV.set("isgroupnode", Boolean.valueOf(isGroup));
            if (isGroup) {
                groupLineIndexes.add(entryIndex);
            }
        }
        return groupLineIndexes;
    }

    /**
     * 列出满足modelid 、dimensionId、cslschemeId
     * 且父节点为`parentId`的所有节点
     */
    private DynamicObjectCollection listLeftTreeLevelMembers(long modelid, long dimensionId, Long cslschemeId, String entityName, Long parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }
        QFilter memberFilter = new QFilter("model.id", "=", modelid);
        memberFilter.and(new QFilter("dimension.id", "=", dimensionId));
        memberFilter.and(new QFilter("storagetype", "!=", "3"));
        String otherSelectFields = null;
        if ("bcm_entitymembertree".equals(entityName)) {
            otherSelectFields = NewSharingTree.SELECTField_USERPROPERTY;
            memberFilter.and("isexchangerate", "!=", "1");
            if (NewSharingTree.this.isCM()) {
                memberFilter.and("cslscheme", "=", cslschemeId);
            }
        }
        memberFilter.and("parent", "=", parentId);
        return ReportListUtil.getOrgCollectionForShare(entityName, otherSelectFields, memberFilter.toArray(), "level,dseq");
    }

    /**
     * The argument is not used; every entity gets the same four columns.
     */
    private List<String> getProperties(final String menberentityid) {
        List<String> properties = new ArrayList<>(10);
        properties.add("number");
        properties.add("name");
        properties.add("memberid");
        properties.add("storagetype");
        return properties;
    }

    /**
     * The bcm_structofextend entity omits aggoprt; every other entity, the change-type tree
     * included, gets the default list.
     */
    private String getSelectMemberFields(final String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        if (menberentityid.equals("bcm_changetypemembertree")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        if ("bcm_structofextend".equals(menberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        return selectMemberFields;
    }

    /**
     * 处理左侧树节点展开的操作
     */
    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent evt) {
        String cslSchemeId = this.getPageCache().get(NewSharingTree.CACHEKEY_cslSchemeID);
        this.updateLeftViewNextLevel(StringUtils.isEmpty(cslSchemeId) ? null : Long.valueOf(cslSchemeId), evt.getRowKey());

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(NewSharingTree.treeentryentity);
        // 展开当前行
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView(NewSharingTree.treeentryentity, evt.getRowKey());
        treeEntry.selectRows(new int[]{evt.getRowKey()}, evt.getRowKey());
    }

    /**
     * Loads the member and saves it only if it is still stored as a leaf.
     */
    protected void alterIsleaf(final String parentselectid, final String entityname) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if (isleaf) {
            dot.set("isleaf", "0");
            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[]{dot});
        }
    }


    /**
     * 加载右侧共享树中节点`clickNodeId`的下一级节点，clickNodeId为空时重新加载根节点
     */
    private void pullRightTreeNextLevel(final TreeView treeView, String clickNodeId) {
        FormShowParameter parameters = this.getView().getFormShowParameter();
        Long cslschemeId = StringUtils.isEmpty((String) parameters.getCustomParam("cslscheme")) ?
                null : Long.valueOf((String) parameters.getCustomParam("cslscheme"));
        Long dimensionId = Long.valueOf((String) parameters.getCustomParam("dimensionId"));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));

        String entitynumber = this.getPageCache().get(NewSharingTree.memberCacheKey);

        String parentId;
        if (StringUtils.isEmpty(clickNodeId)) {
            treeView.deleteAllNodes();
            // 1.初始化 加载根节点, 因为比较特殊，具备代表性 所以将其独立
            Optional<DynamicObject> root = this.listTreeLevelRoot(dimensionId, entitynumber, modelId, cslschemeId);
            if (!root.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7f3a\u5c11\u6839\u8282\u70b9\u8fdb\u884c\u65b0\u589e\u5171\u4eab\u3002", "NewSharingTree_26", "fi-bcm-formplugin"));//缺少根节点进行新增共享
                return;
            }

            TreeNode rootNode = new TreeNode("", root.get().getString("id"), buildNodeName(root.get(), false, false), !root.get().getBoolean("isleaf"));
            rootNode.setIsOpened(true);
            treeView.deleteAllNodes();

            treeView.addNode(rootNode);
            clickNodeId = root.get().getString("id");
            this.getPageCache().put(NewSharingTree.rightFocusNodeId, clickNodeId);

            DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all"); // 临时根节点
            DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
            rootCollectionWrap.add(0, root.get());
            // 根节点特殊，parentId设置为原始表中根节点的父节点
            DimensionTreeNode dimensionRoot = TreeBuilder.getDimensionTree(rootCollectionWrap, rootTemp, root.get().getString("parent"));
            this.cacheTree(dimensionRoot);
        }
        // 加载子节点
        parentId = clickNodeId;
        DynamicObjectCollection child = listTreeLevelMembers(dimensionId, entitynumber, modelId, cslschemeId, parentId);
        // 本次新增的共享节点没有下级数据时，按共享来源节点加载下级
        if (child.isEmpty()) {
            String temp_ids = this.getView().getPageCache().get("temp_ids");
            if (!StringUtil.isEmpty(temp_ids)) {
                Map<String, String> idMaps = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
                String id = idMaps.get(parentId);
                if (StringUtil.isNotEmpty(id)) {
                    child = this.listTreeLevelMembers(dimensionId, entitynumber, modelId, 0L, id);
                }
            }
        }

        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), NewSharingTree.rightTree);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(clickNodeId);
        // Children loaded below a pending node are labelled and coloured as new, while still
        // keeping their own ids.
        boolean isNew = isNeedSave(rightFocusNode);
        this.updateRightTreeModel(parentId, child, false, isNew);
    }

    // 本次操作共享节点下新增的节点 都在isNew范围
    private boolean isNeedSave(final DimensionTreeNode node) {
        if (node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        }
        if (node.getParent() != null) {
            return isNeedSave(node.getParent());
        }
        return false;
    }

    /**
     * Adds child members under a right-tree node, first to the view and then to the cached model.
     * With isChildForShare set, each child gets a new global id. sourceIdShareIdMap maps source id
     * to that new id, and idMap maps it back for "temp_ids".
     */
    private void updateRightTreeModel(final String treeViewParentId, final DynamicObjectCollection childMembers,
                                      final boolean isChildForShare, final boolean isNew) {
        if (childMembers.isEmpty()) {
            return;
        }

        Map<String, String> sourceIdShareIdMap = new HashMap<>(8);
        Map<String, String> idMap = new HashMap<>();
        String oper_key = this.getView().getPageCache().get("oper_key");
        // 第一步: 更新树视图
        List<TreeNode> childNodes = childMembers.stream().map(x -> {
            String nodeId = x.getString("id");
            if (isChildForShare) {
                // 共享来源节点的id取自逻辑表的id，
                // 页面新增的共享取自新生成的全局id
                nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                idMap.put(nodeId, x.getString("id"));
            }
            sourceIdShareIdMap.put(x.getString("id"), nodeId);
            boolean isParent = !x.getBoolean("isleaf");
            TreeNode oneNode = new TreeNode(treeViewParentId, nodeId, buildNodeName(x, isChildForShare, isNew), isParent);
            // Non-leaf children get an empty child list, so the view shows an expander and asks
            // for the level when opened.
            if (isParent) {
                oneNode.setChildren(new ArrayList<>(1));
            }
            oneNode.setIsOpened(false);
            if (isChildForShare || isNew) {
                oneNode.setColor("blue");
            }
            return oneNode;
        }).collect(Collectors.toList());
        TreeView rightTreeView = (TreeView) this.getView().getControl("treeright");

        int maxCount = BCMTreeUtils.getMaxCount(this.getModelId());
        if (maxCount > 0 && childNodes.size() > maxCount) {
            childNodes = childNodes.subList(0, maxCount);
        }
        rightTreeView.addNodes(childNodes);

        // Looks up the parent in the cached model with a search depth of 999. When it is not found
        // the method stops after the view update, and the model is not cached again.
        TreeModel<?> treeModel = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(NewSharingTree.rightTree));
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        DimensionTreeNode targetNode = (DimensionTreeNode) treeModelRoot.getTreeNode(String.valueOf(treeViewParentId), 999);
        if (targetNode == null) {
            return;
        }
        // 第二步：将新增或touch的节点存储在缓存中
        List<DimensionTreeNode> dimensionChild = childMembers.stream()
                .map(x -> {
                    DimensionTreeNode treeNode = TreeBuilder.buildDimensionTreeNode(x, null, false);
                    // Share nodes keep the source id in copyfrom, take the generated id, and are
                    // marked as share storage and needsave. bar_add later turns exactly these
                    // nodes into records.
                    if (isChildForShare) {
                        treeNode.setCopyfrom(treeNode.getId());
                        treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                        treeNode.setStoragetype(StorageTypeEnum.SHARE.index);
                        treeNode.setNeadsave(true);
                    }
                    return treeNode;
                })
                .collect(Collectors.toList());
        dimensionChild.stream().forEach(
                x -> {
                    // A child is added only if no existing child of the target has the same
                    // number, so opening a node again does not duplicate its children.
                    if (!targetNode.getChildren().stream().map(t -> ((DimensionTreeNode) t).getNumber()).filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                        targetNode.addChild((ITreeNode) x);
                    }
                }
        );
        this.cacheTree(treeModelRoot);
        // Once "btngo" has set oper_key, each call overwrites "temp_ids" with the id map of that
        // call.
        if (StringUtil.isNotEmpty(oper_key)) {
            this.getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(idMap));
        }
    }

    /**
     * 查询维度下的根节点
     */
    private Optional<DynamicObject> listTreeLevelRoot(long dimensionid, String entityName, long modelid, Long cslschemeId) {
        QFilter filterdimension = new QFilter("dimension", "=", dimensionid);
        if ("bcm_entitymembertree".equals(entityName) && NewSharingTree.this.isCM()) {
            filterdimension.and("cslscheme", "=", cslschemeId);
        }
        DynamicObjectCollection root;
        String otherSelectFields = null;
        if ("bcm_entitymembertree".equals(entityName)) {
            if (NewSharingTree.this.isRPT()) {
                filterdimension.and("level", "=", 1);
                filterdimension.and("isexchangerate", "=", '0');
            } else {
                filterdimension.and("level", "=", 2);
            }
            otherSelectFields = NewSharingTree.SELECTField_USERPROPERTY;
            root = QueryServiceHelper.query(this.getClass().getName(), entityName, "id", filterdimension.toArray(), null, 1);
        } else {
            filterdimension.and("parent", "=", Long.valueOf(0L));
            root = QueryServiceHelper.query(this.getClass().getName(), entityName, "id", filterdimension.toArray(), "id asc", 1);
        }

        Long parentId = null;
        if (root.isEmpty()) {
            return Optional.empty();
        } else {
            parentId = root.get(0).getLong("id");
        }
        return Optional.of(ReportListUtil.getOrgCollectionForShare(entityName, otherSelectFields, new QFilter("id", "=", parentId).toArray(), "level,dseq").get(0));
    }

    /**
     * 列出满足modelid 、dimensionid
     * 且父节点为`parentId`的所有节点
     */
    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, Long cslschemeId, String parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        QFilter filters = new QFilter("dimension", "=", dimensionid);
        filters.and("model", "=", modelId);
        if ("bcm_entitymembertree".equals(entityName)) {
            if (NewSharingTree.this.isRPT()) {
                filters.and("isexchangerate", "!=", "1");
            }
            if (NewSharingTree.this.isCM() && cslschemeId != 0L) {
                filters.and("cslscheme", "=", cslschemeId);
            }
        }
        filters.and("parent", "=", Long.valueOf(parentId));
        return ReportListUtil.getOrgCollectionForShare(entityName, null, filters.toArray(), "level,dseq");
    }

}
