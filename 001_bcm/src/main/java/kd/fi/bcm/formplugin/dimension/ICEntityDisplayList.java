/*
 * Lists intercompany dimension members in a bill list that is filtered by a left tree of parent
 * members, and switches panel layouts when another dimension is chosen. For the intercompany
 * dimension, treeOnClick caches the dimension id and calls initLeftTree, which builds and focuses
 * the left tree; treeRefresh then reloads the list through getFilters. Tree clicks, the refresh
 * button and changes to includesubordinates all go through nodeClick, which stores the focused
 * node id in the page cache before refreshing. That cached id is the state shared by the tree and
 * the list filter. A confirmed delete of intercompany members removes the selected rows and their
 * descendants from both member tables and from OLAP inside one transaction.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * Description:内部交易单位，引用-成员，带左树表格模版
 */
public class ICEntityDisplayList extends DimensionDisplayList {

    private static final String TREELEFT = "treeleft";
    /**
     * Page cache key holding the id of the focused left tree node; getFilters reads it to restrict
     * the list.
     */
    private static final String LEFT_TREE_FOCUS_NODE_ID = "LeftTreeFocusNodeId";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getView().getControl(TREELEFT);
        // The listener captures the tree so that nodeClick can read the focused node from the tree
        // state on each click.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(tree);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BillList billList = this.getControl(BILLLISTAP);
        // Looks up the clicked row's parent number, because onhyperLinkClick needs it together
        // with the member id and record.
        billList.addHyperClickListener(event -> {
            long id = (Long) billList.getFocusRowPkId();
            DynamicObject curMember = QueryServiceHelper.queryOne("bcm_icmembertree",
                    "id,number,name,parent.number", new QFilter[] { new QFilter("id", "in", new long[] { id }) });
            onhyperLinkClick(event, id, curMember, curMember.getString("parent.number"), false);
        });
        // Adds the focus node filter to every list load and uses the same level,dseq ordering as
        // treeRefresh, so the order is the same whichever path loads the list.
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(getFilters());
            event.setOrderBy("level,dseq");
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        String dimId = getPageCache().get(dimensionCacheKey);
        String dimNumber = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));

        // On the intercompany dimension only, refresh goes through nodeClick so the list keeps the
        // left tree filter; every other item, and refresh on other dimensions, goes to the parent
        // handler.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && "baritemrefresh".equals(key)) {
            TreeView tree = this.getView().getControl(TREELEFT);
            nodeClick(tree);
        }else{
            super.itemClick(evt);
        }
    }

    @Override
    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");

        handleOnClickCommonEvent(dimensionNumber);
        // The dimension id must be cached before initLeftTree runs, because initLeftTree and
        // getFilters both read it from the page cache.
        getPageCache().put(dimensionCacheKey, dimensionID);

        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            getPageCache().put(memberformCacheKey, "bcm_icmembertree");
            getModel().setValue("includesubordinates", true);
            initLeftTree();
            getView().setVisible(false, new String[] { "splitcontainerap2" });
            getView().setVisible(true, new String[] { "splitcontainerap1" });
            getView().setVisible(false, new String[] { "splitcontainerap3" });
            getView().setVisible(false, new String[] { "flexpanelap7" });
            getView().setEnable(true, "baritemmove","baritemap");
        } else {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            getPageCache().put("dimensionNum", dimensionNumber);
            String pageItem = getPageCache().get("pageItem");
            // Table mode for entity, account or user defined members shows only flexpanelap7 and
            // hides all three split containers.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign)
                    || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                super.treeOnClick(tree);
                getView().setVisible(true, new String[] { "flexpanelap7" });
                getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap2", "splitcontainerap3" });
                if (isCM()) {
                    this.getView().setVisible(false, new String[] { "flexpanelap3" });
                }
            } else if (isCM() && "bcm_entitymembertree".equals(dimMemberSign)) {
                buildCslTree();
                getView().setVisible(true, new String[] { "splitcontainerap2" , "flexpanelap3"});
                getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap3", "flexpanelap7" });
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
            } else if (isRPT() && "bcm_entitymembertree".equals(dimMemberSign)) {
                // 报表合并-单位维
                super.treeOnClick(tree);
                getView().setVisible(true, new String[] { "splitcontainerap2"});
                getView().setVisible(false, new String[] { "splitcontainerap1"});
                getView().setVisible(false, new String[] { "splitcontainerap3" });
                getView().setVisible(false, new String[] { "flexpanelap7" });
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            } else {
                super.treeOnClick(tree);
                getView().setVisible(true, new String[] { "splitcontainerap2" });
                getView().setVisible(false, new String[] { "splitcontainerap1" });
                getView().setVisible(false, new String[] { "splitcontainerap3" });
                getView().setVisible(false, new String[] { "flexpanelap7" });
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("includesubordinates".equals(e.getProperty().getName())) {
            TreeView tree = this.getView().getControl(TREELEFT);
            nodeClick(tree);
        }
    }

    // 初始化左树
    public  void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qfBuilder.add(new QFilter("dimension", "=", dimId));
        // Restricts the tree to non-leaf members plus the three fixed members ICOEntity, ICEntity
        // and ICNone; leaf members appear only in the list.
        qfBuilder.add(new QFilter("isleaf", "=", "0")).or(
                new QFilter("number", "in", new String[] { "ICOEntity", "ICEntity", "ICNone" }));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree",
                "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // A null root leaves the current tree as it is, including its nodes and focus.
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);
            nodeRoot.iterate(0, v -> v.setIsOpened(true)); // 展开所有树节点
            // A root without children is returned before the focus is restored and before the list
            // is refreshed.
            if (root.getChildren() == null) {
                return;
            }
            String focusNodeId = this.getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
            // Falls back to the root when no node was focused or the cached node no longer exists,
            // searching up to depth 999. For example, if a cached parent was deleted, the root id
            // is stored and used as the new filter.
            if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
                focusNodeId = root.getId();
                this.getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
            }
            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
            tree.focusNode(node);
            this.treeRefresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only a Yes answer to the delete confirmation while the member form is
        // bcm_icmembertree; every other callback goes to the parent class.
        if ("delete_close".equals(closedCallBackEvent.getActionId())
                && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())
                && "bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))) {
            deleteICMember();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    private void deleteICMember() {
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Ids are kept as objects for the query filter and as strings for the delete log.
        Set<Object> membIds = new HashSet<>(16);
        Set<String> memIdStrings = new HashSet<>(16);
        Set<String> membNums = new HashSet<>(16);
        // Maps each parent number to the pairs of child number and aggregation operator, so OLAP
        // can drop those aggregation factors.
        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
        Set<Object> baseMembIds = new HashSet<>(16);
        String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");

        for (ListSelectedRow selectedRow : selectedRows) {
            membIds.add(selectedRow.getPrimaryKeyValue());
            memIdStrings.add(String.valueOf(selectedRow.getPrimaryKeyValue()));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", membIds));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree",
                "id,issysmember,isleaf,longnumber,number,member.id,parent.number,aggoprt", qfBuilder.toArray());
        String parentLongNumber = "";
        QFilter descendantFilter = null;
        // A single preset member among the selected rows aborts the whole deletion before anything
        // is changed.
        for (DynamicObject object : doc) {
            if (object.getInt("issysmember") == 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不可删除预置成员。", "ICEntityDisplayList_6", "fi-bcm-formplugin"));
                return;
            }
            if (!object.getBoolean("isleaf")) {
                parentLongNumber = object.getString("longnumber");
                // The '!' separator matches only true descendants. For example, longnumber
                // ICEntity!A matches ICEntity!A!B but not ICEntity!AB.
                QFilter subFilter = new QFilter("longnumber", "like", parentLongNumber + '!' + "%")
                        .and(new QFilter("model", "=", this.getModelId()));
                descendantFilter = descendantFilter == null ? subFilter : descendantFilter.or(subFilter);
            }
        }
        // The text is non-empty only when at least one selected row is a non-leaf. In that case
        // the id filter is widened with the descendant filters, so the re-query and the later
        // delete of bcm_icmembertree also cover every descendant.
        if (StringUtils.isNotEmpty(parentLongNumber)) {
            qfBuilder.or(descendantFilter);
            doc = QueryServiceHelper.query("bcm_icmembertree",
                    "id,isleaf,longnumber,number,member.id,parent.number,aggoprt", qfBuilder.toArray());
        }
        // Collects the base member ids, the numbers and the parent links from either the selected
        // rows alone or the selected rows plus their descendants.
        for (DynamicObject object : doc) {
            baseMembIds.add(object.getLong("member.id"));
            membNums.add(object.getString("number"));
            multimap.put(object.getString("parent.number"),
                    Pair.onePair(object.getString("number"), object.getInt("aggoprt")));// 记录聚合因子
        }
        QFBuilder baseFilter = new QFBuilder();
        baseFilter.add(new QFilter("id", "in", baseMembIds));
        // The log, both deletes and both OLAP calls run in one transaction. Any Throwable marks it
        // for rollback and is rethrown as a KDBizException carrying the original message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveDimMemberHelper.saveDeleteLog("bcm_icmembertree", memIdStrings, getUserId());
                DeleteServiceHelper.delete("bcm_intercompanymember", baseFilter.toArray());
                DeleteServiceHelper.delete("bcm_icmembertree", qfBuilder.toArray());
                OlapServiceHelper.batchDropAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), multimap);// 清除聚合因子
                // 更新olap
                OlapServiceHelper.batchDropDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), membNums);
                billList.clearSelection();
            } catch (Throwable e1) {
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
        // Runs after the transaction closes: it syncs the storage type of intercompany nodes for
        // this model and dimension, then notifies the user and reloads the list.
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        ShareNodeStructSyncHelper.syncICNodeStorageType(getModelId(), LongUtil.toLong(dimensionID));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ICEntityDisplayList_7", "fi-bcm-formplugin"));
        treeRefresh();
    }

    private QFilter getFilters() {
        String focusNodeId = this.getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
        // The base filter always limits rows to the current model and to the cached dimension.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qFilter.and(new QFilter("dimension", "=", dimId));
        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            Object includeAll = this.getModel().getProperty("includesubordinates");
            // If the form has no includesubordinates property, descendants are included by
            // default.
            boolean includeSubordinates = includeAll == null ? true : (boolean) getModel().getValue("includesubordinates");
            QFilter filter1 = new QFilter("model", "=", getModelId());
            filter1.and(new QFilter("id", "=", id));
            DynamicObject focusNode = QueryServiceHelper.queryOne("bcm_icmembertree", "longnumber,number",
                    filter1.toArray());
            // When descendants are included, the filter matches the focused node by number and all
            // its descendants by longnumber prefix. Otherwise, or when the focused id is not found
            // in this model, it matches only direct children through parent.id.
            if (includeSubordinates && focusNode != null) {
                qFilter.and(new QFilter("longnumber", "like", focusNode.getString("longnumber") + '!' + "%")
                        .or(new QFilter("number", "=", focusNode.getString("number"))));
            } else {
                qFilter.and(new QFilter("parent.id", "=", id));
            }
        }
        return qFilter;
    }

    private void nodeClick(TreeView tree) {
    	// If the tree has no focused node, the previously cached id stays in place and the list is
    	// refreshed with it.
    	TreeView.TreeState state = tree.getTreeState();
		if (state.getFocusNode() != null) {
			String focusNodeId = (String) state.getFocusNode().get("id");
			this.getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
		}
        treeRefresh();
    }

    private void treeRefresh() {
        BillList billList = getControl(BILLLISTAP);
        QFilter qFilter = getFilters();
        // Clears the selection before reloading, so rows chosen under the old filter are not acted
        // on later, for example by deleteICMember.
        billList.setClearSelection(true);
        billList.getFilterParameter().setFilter(qFilter);
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }
}
