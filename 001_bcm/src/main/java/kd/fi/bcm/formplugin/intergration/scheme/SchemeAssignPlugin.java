/*
 * Form logic for assigning schemes to organization members or property values within one model,
 * and for removing those assignments. The model id comes in as a show parameter and is kept in the
 * page cache, and most later queries read it from there. Checked nodes in the scheme tree and
 * selected rows in the organization grid feed the bill list's filter, which is rebuilt on every
 * refresh. Assigning pairs each checked scheme with each selected row, drops pairs that already
 * exist and saves the rest in a transaction. Unassigning asks for confirmation, then lowers or
 * deletes matching executor records before deleting the assignment rows, inside one transaction.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * 方案分配插件
 */
@Deprecated
public class SchemeAssignPlugin extends AbstractFormPlugin {

    /**
     * Key of the scheme catalog tree; its checked node ids, with catalog folders removed, drive
     * both the list filter and the schemes to assign.
     */
    public static final String ctl_temcatalogtree = "temcatalogtree";
    /**
     * Key of the organization entry grid; each row carries entity, oid, pid and rangevalue, and a
     * blank pid marks an organization member rather than a property value.
     */
    public static final String ctl_selectorg = "dentity";
    /**
     * Key of the bill list that shows saved assignment records filtered by the current tree and
     * grid selection.
     */
    public static final String ctl_billlistap = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        // Registered in initialize so the tree, grid and list listeners exist before any user
        // event or list load fires.
        addListeners();
    }

    /**
     * 添加事件
     */
    private void addListeners() {
        this.addClickListeners("btn_selectorg", "btn_deleteorg", "btn_unassign","btn_details");
        //添加工具条监听事件
        this.addItemClickListeners("toolbarap");
        //树节点监听事件
        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Each check or uncheck refreshes the list, which re-runs the set-filter listener below
        // against the new tree state.
        tree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                refreshBillList();
            }
        });
        //组织维行点击监听事件
        EntryGrid orgeg = this.getControl(ctl_selectorg);
        // Selecting organization rows narrows the list the same way, through the refresh and the
        // filter listener.
        orgeg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                //先调用父接口的默认实现
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });
        //BillList父级加载Filter事件
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        // Every list load rebuilds its filter from the live tree checks and grid selection, so no
        // filter state is kept between refreshes.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent evt) {
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getSchemeQueryFilter(ctl_temcatalogtree, "scheme");
                QFilter filter2 = getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                //方案和组织都未选择时不显示任何数据
                if (filter1 == null && filter2 == null) {
                    // The condition 1 != 1 matches no row, so the list stays empty until something
                    // is chosen.
                    filters.add(new QFilter("1", "!=", 1));
                }
                //只选择了组织
                else if (filter1 == null) {
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else {
                    // With both chosen, a record must match one of the schemes and also the
                    // organization or property-value condition.
                    filters.add(filter1.and(filter2));
                }
            }
        });
        //调整列表列的顺序
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            //构造字段事件触发
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) getModel().getValue("viewcombo");
                //视图为20时交换前三列的位置
                if (!viewid.equals("10") && viewid.equals("20")) {
                    // For view 20 the two swaps rotate the first three columns: a,b,c becomes
                    // b,a,c and then b,c,a.
                    Collections.swap(listCol, 0, 1);
                    Collections.swap(listCol, 1, 2);
                }
            }
        });
    }

    /**
     * 工具条按钮事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_distribute is handled; any other toolbar key falls through with no action.
        switch (key) {
            case "btn_distribute":
                actionAssign();
                break;
        }
    }


    /**
     * 按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Lower-casing with Locale.ENGLISH keeps the key comparison independent of the server's
        // default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg":
                actionSelectOrg();
                break;
            case "btn_deleteorg":
                actionDeleteOrg();
                break;
            case "btn_unassign":
                actionUnAssign();
                break;
            case "btn_details":
                actionViewDetail();
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取发生变化的字段
        String key = e.getProperty().getName();
        // A change of viewcombo refreshes the list so it is reloaded for the new view.
        switch (key) {
            case "viewcombo":
                refreshBillList();
                break;
        }
    }

    /**
     * 页面加载时调用，相当于初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is copied into the page cache because later methods, such as the catalog
        // query and the save, read it only from there.
        String modelid =
                (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        // Without a model id no scheme tree is built, so nothing can be checked or assigned.
        if (!StringUtils.isEmpty(modelid)) {
            setSchemeData2View(modelid);
        }
    }

    /**
     * 选择组织维成员设置前端
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The grid's current rows are read before the dialog data is applied, so returned members
        // that already have a row can be skipped.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ctl_selectorg);
        switch (actionId) {
            case "ccb_selectmember":
                // When the dialog returns no data, the grid and the list are left as they were.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    // 设置前端
                    selectOrgMember(olddoc, newdoc);
                    // 刷新单据列表
                    refreshBillList();
                }
                break;
        }
    }

    /**
     * 反分配确认后，如果单击“是”按钮，删除选中的分配记录
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete_confirm":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    BillList billList = this.getControl(ctl_billlistap);
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    // The selected list rows' primary keys are the assignment record ids that get
                    // deleted.
                    Object[] ids = rows.getPrimaryKeyValues();
                    QFilter qfilter = new QFilter("id", "in", ids);
                    // Executor updates and record deletion share one transaction; any exception
                    // marks it for rollback and is rethrown, so the refresh and the success notice
                    // are skipped.
                    try (TXHandle tx = TX.required()) {
                        try {
                            // Executor records are adjusted first because deleteSchemeExecutorEc
                            // loads the assignment rows by these ids, and they must still exist at
                            // that point.
                            deleteSchemeExecutorEc(ids);
                            BusinessDataWriter
                                    .delete("bcm_schemeassignentity", new QFilter[] {qfilter});
                        } catch (Exception exc) {
                            tx.markRollback();
                            throw new KDBizException(exc.toString());
                        }
                    }
                    // The refresh also clears the selection, so the deleted ids cannot be chosen
                    // again.
                    refreshBillList();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("反分配成功。", "SchemeAssignPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                break;
        }

    }

    /**
     * 删除方案执行记录
     *
     * @param ids 分配表记录id
     * @return
     */
    private String deleteSchemeExecutorEc(Object[] ids) {
        // Full assignment records are loaded, since handleAssign needs model, entity, property
        // value, range and scheme fields.
        DynamicObject[] schemeAssigns = BusinessDataServiceHelper.load(ids,
                BusinessDataServiceHelper.newDynamicObject("bcm_schemeassignentity").getDataEntityType());

        StringBuilder msg = new StringBuilder();

        // One id set is shared across all assignments, so every fully released executor record is
        // removed by the single delete below.
        Set<Long> deleteIds = new HashSet<>();
        for (DynamicObject schemeAssign : schemeAssigns) {
            msg.append(handleAssign(deleteIds, schemeAssign));
        }

        QFilter qf = new QFilter("id", "in", deleteIds);
        BusinessDataWriter.delete("bcm_schemeexecuterec", new QFilter[] {qf});
        // The combined text lists the assignments whose organizations already collected data; each
        // assignment adds at most one line.
        return msg.toString();
    }

    /**
     * For one assignment, works out how many times each organization in its range was counted,
     * then takes that count off each matching executor record. Example: an executor with
     * assignCount 3 and a count of 1 is saved with 2; with assignCount 1 it drops to 0 and is
     * either queued for deletion or reported.
     */
    private StringBuffer handleAssign(Set<Long> deleteIds, DynamicObject schemeAssign) {
        StringBuffer msg = new StringBuffer();
        List<DynamicObject> saveList = new ArrayList<>();
        Map<Long, Integer> orgCountMap = new HashMap<>();
        String modelId = String.valueOf(schemeAssign.getLong("model.id"));
        // An entity id of 0 means the record was saved against a property value, as mergeResult
        // does for rows with a pid, so members are resolved from that value and the range instead.
        if (schemeAssign.getLong("entity.id") == 0) {
            orgCountMap =
                    QueryMemberDetailsHelper
                            .getMemberIdsMapByDefinedRange("bcm_entitymembertree",
                                    schemeAssign.getLong("propertyvalue.id"),
                                    schemeAssign.getString("propertyvalue.number"),
                                    schemeAssign.getInt("range"),
                                    LongUtil.toLong(modelId),
                                    DetailTypeEnum.TEMPLATEDIS);
        } else {
            orgCountMap =
                    QueryMemberDetailsHelper.queryMemberIdsMapByRange("bcm_entitymembertree",
                            schemeAssign.getLong("entity.id"),
                            schemeAssign.getInt("range"), modelId,
                            DetailTypeEnum.TEMPLATEDIS);
        }

        // 查找分配执行记录
        Long schemeId = schemeAssign.getLong("scheme.id");
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter schemeQFilter = new QFilter("scheme", "=", schemeId);
        // Executor rows are limited to this model, this scheme and the organizations resolved for
        // the range.
        QFilter orgFilter = new QFilter("org", "in", orgCountMap.keySet());
        QFilter[] filters = new QFilter[] {modelQFilter, schemeQFilter, orgFilter};

        String selectFields = "id,org,collectstatus,assignCount";
        DynamicObject[] executors = BusinessDataServiceHelper.load("bcm_schemeexecuterec", selectFields, filters);

        // 分配执行记录表
        for (DynamicObject executor : executors) {
            Integer oldAssignCount = executor.getInt("assignCount");
            Long orgId = executor.getLong("org.id");

            // An executor organization missing from the range map is left untouched.
            Integer orgCount = orgCountMap.get(orgId);
            if (orgCount != null) {
                Integer newAssignCount = oldAssignCount - orgCount;
                // A count at or below zero means this assignment was the last one holding the
                // organization.
                if (newAssignCount <= 0) {
                    if ("1".equals(executor.getString("collectstatus"))) {
                        // 该组织未采集过数据
                        deleteIds.add(executor.getLong("id"));
                    } else {
                        // 该组织采集过数据
                        if (msg.length() == 0) {
                            // Because msg is local to this call and checked for length zero, only
                            // the first collected organization of the assignment adds a line.
                            String range = transferRange(schemeAssign.getInt("range"));
                            String failAssign = String.format(ResManager.loadKDString("%1$s方案下%2$s组织%3$s范围\r\n", "SchemeAssignPlugin_22",
                                            "fi-bcm-formplugin", new Object[] {}),
                                    schemeAssign.getString("scheme.name"), schemeAssign.getString("entity.name"), range);
                            msg.append(failAssign);
                        }
                    }

                } else {
                    // Organizations still held by other assignments keep their record with the
                    // reduced count.
                    executor.set("assignCount", newAssignCount);
                    saveList.add(executor);
                }

            }

        }
        // All decrements for this assignment are saved in one call, which gets an empty array when
        // none apply.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return msg;
    }

    /**
     * Turns a range code from 10 to 70 in steps of 10 into its localized label; any other code
     * gets the SchemeAssignPlugin_11 label.
     */
    private String transferRange(Integer range) {
        switch (range) {
            case 10:
                return ResManager.loadKDString("仅自己", "SchemeAssignPlugin_4", "fi-bcm-formplugin", new Object[] {});
            case 20:
                return ResManager.loadKDString("直接下级_不含自己", "SchemeAssignPlugin_5", "fi-bcm-formplugin", new Object[] {});
            case 30:
                return ResManager.loadKDString("直接下级", "SchemeAssignPlugin_6", "fi-bcm-formplugin", new Object[] {});
            case 40:
                return ResManager.loadKDString("所有下级_不含自己", "SchemeAssignPlugin_7", "fi-bcm-formplugin", new Object[] {});
            case 50:
                return ResManager.loadKDString("所有下级", "SchemeAssignPlugin_8", "fi-bcm-formplugin", new Object[] {});
            case 60:
                return ResManager.loadKDString("所有平级_不含自己", "SchemeAssignPlugin_9", "fi-bcm-formplugin", new Object[] {});
            case 70:
                return ResManager.loadKDString("所有平级", "SchemeAssignPlugin_10", "fi-bcm-formplugin", new Object[] {});
        }
        return ResManager.loadKDString("错误", "SchemeAssignPlugin_11", "fi-bcm-formplugin", new Object[] {});
    }

    /**
     * 加载方案树
     *
     * @param modelid
     */
    private void setSchemeData2View(String modelid) {
        // Builds the tree from catalog folders and scheme rows, with "0" as the root parent id,
        // then checks the schemes passed in by the caller.
        TreeNode rootview = null;
        // 获取数据表的数据行
        DynamicObjectCollection temlist = getSchemeColls(modelid);
        // 生成树
        rootview = ReportListUtil.getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<TreeNode>(), "0",
                new TreeNode());

        TreeView tree = this.getControl(ctl_temcatalogtree);
        //从当前节点点开所有树节点
        BCMTreeUtils.spreadAllNode(rootview);
        //获取由目录选择后传入的方案id
        List<Long> rows = (List<Long>) this.getView().getFormShowParameter().getCustomParam("rows");
        //缓存的组织维方案id列表
        List<String> orgIds = new ArrayList<String>();
        List<TreeNode> selNodes = new ArrayList<>();
        for (DynamicObject dd : temlist) {
            //选中传入的方案
            if (rows != null && rows.contains(dd.getLong("id"))) {
                // Only schemes whose id is in rows are looked up in the built tree and collected
                // for checking.
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            // Nodes are checked only after the root has been added to the tree control.
            tree.checkNodes(selNodes);
        }
        // The org scheme id list is cached under orgids, where removeOrgMenberScheme reads it back
        // before each assignment.
        this.getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));

    }

    /**
     * 获取方案列表
     *
     * @param modelid
     * @return
     */
    private DynamicObjectCollection getSchemeColls(String modelid) {
        // Schemes of two entity types are queried with the same fields and model filter and
        // merged, so the tree shows both kinds together.
        QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));
        QFilter[] filters = new QFilter[] {filter};
        String selectFields = "id, name, number,templatecatalog";
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityOld = QueryServiceHelper.query("bcm_schemeentity", selectFields, filters);
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        result.addAll(schemeEntityOld);
        result.addAll(schemeEntityNew);
        return result;
    }

    /**
     * 合成方案目录列表
     *
     * @param modelid
     * @return
     */
    private List<Map<String, String>> mergeSchemeCatalogList(String modelid) {
        // Each catalog row becomes a map with id, name and parentid keys, the shape the tree
        // builder takes.
        DynamicObjectCollection doc = this.getSchemecatalogList();
        List<Map<String, String>> clist = new ArrayList<Map<String, String>>();
        for (DynamicObject dd : doc) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    private DynamicObjectCollection getSchemecatalogList() {
        // The model id comes from the page cache, so this works only after afterCreateNewData has
        // stored it; rows come back ordered by longnumber.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
        QFilter[] filters = new QFilter[] {filter};
        String selectFields = "id,parent,name";
        String orderBys = "longnumber";
        return QueryServiceHelper
                .query("bcm_schemecatalog", selectFields, filters, orderBys);
    }

    /**
     * 刷新单据列表
     */
    private void refreshBillList() {
        BillList billlist = (BillList) this.getControl(ctl_billlistap);
        // The refresh re-runs the filter listener, and the cleared selection keeps stale ids from
        // reaching unassign or the details view.
        billlist.refresh();
        billlist.clearSelection();
    }

    /**
     * 要选择的方案拼装条件 根据该条件读取方案数据
     *
     * @param entityid
     * @param columnname
     * @return
     */
    private QFilter getSchemeQueryFilter(String entityid, String columnname) {
        // Returns null when no scheme node is checked, which the filter listener reads as no
        // scheme condition. Example: selected ids "101" and "205" give scheme in (101, 205).
        List<String> rows = getSchemeResultList(entityid);
        QFilter filter = null;
        if (rows.size() > 0) {
            filter =
                    new QFilter(columnname, "in",
                            ConvertUtil.convertListToLong(rows));
        }
        return filter;
    }

    /**
     * 获取树上选中的方案id列表
     *
     * @param entityid
     * @return
     */
    private List<String> getSchemeResultList(String entityid) {
        TreeView tree = this.getControl(entityid);
        // Checked ids can include catalog folders; removing every catalog id leaves only schemes.
        // Example: checked [c1, s1] with catalog [c1] leaves [s1].
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        DynamicObjectCollection doc = getSchemecatalogList();
        List<String> clist = new LinkedList<String>();
        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        // 移除方案分类，只允许方案节点
        tids.removeAll(clist);
        return tids;
    }

    /**
     * 根据选中的组织构造查询条件
     *
     * @param entityid
     * @param columnname
     * @return
     */
    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
        // Selected rows are split by pid: blank pid goes to the organization list, otherwise to
        // the property-value list. Example: row oid 11 with blank pid and row oid 22 with pid 5
        // give entity in (11) or propertyvalue in (22); with no rows the result is null.
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
        List<Long> mrows = new LinkedList<Long>();
        List<Long> lrows = new LinkedList<Long>();
        for (DynamicObject org : orglist) {
            // 如果是组织本身
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(org.getLong(idname));
            }
            // 属性值
            else {
                lrows.add(org.getLong(idname));
            }
        }
        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, "in", mrows.toArray());
        }
        if (lrows.size() > 0) {
            QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            // 组织的条件
            filter = filter == null ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    /**
     * 获取选中的组织行列表
     *
     * @param entityid
     * @return
     */
    private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        // Indexes come from the grid's client selection state; an index whose model row is null is
        // skipped.
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    /**
     * 保存分配记录
     */
    private void actionAssign() {
        // Both selections are checked before org schemes are removed, so the tip messages refer to
        // what the user picked.
        List<String> schemelist = getSchemeResultList(ctl_temcatalogtree);
        // 读取选中的组织行
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        // 每次分配前，都必须选择方案和组织维成员
        if (schemelist.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的方案。", "SchemeAssignPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orglist.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的组织。", "SchemeAssignPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 跳过缓存中的组织维方案
        String msg = removeOrgMenberScheme(schemelist);
        if (schemelist.size() < 1) {
            return;
        }

        String modelid =
                this.getPageCache().get("KEY_MODEL_ID");
        // Every scheme-row pair becomes a candidate record, and saveDistributeRecord drops the
        // ones already stored.
        this.saveDistributeRecord(mergeResult(orglist, schemelist, modelid), msg);
    }

    /**
     * 选择组织维成员逻辑
     */
    private void actionSelectOrg() {
        // 单据表单参数
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        // Opens the member picker for dimension "1" as a modal; its result comes back to
        // closedCallBack under ccb_selectmember.
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter
                .setCaption(ResManager.loadKDString("成员选择 - 组织", "SchemeAssignPlugin_14", "fi-bcm-formplugin", new Object[0]));
        // 模态显示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 删除组织维成员
     */
    private void actionDeleteOrg() {
        EntryGrid eg = this.getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作数据行。", "SchemeAssignPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Removing rows changes the grid selection, so the list is refreshed to drop their filter
        // condition.
        this.getModel().deleteEntryRows(ctl_selectorg, row);
        // 刷新单据列表
        this.refreshBillList();
    }

    /**
     * 确认反分配记录
     */
    private void actionUnAssign() {
        BillList billlist = (BillList) this.getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要反分配记录的数据行。", "SchemeAssignPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // No deletion happens here; confirmCallBack does it under the delete_confirm id once the
        // user answers Yes.
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否反分配？", "SchemeAssignPlugin_17", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_confirm", this));
    }


    private void actionViewDetail() {
        BillList billlist = (BillList) this.getControl(ctl_billlistap);
        // 单据表单参数
        FormShowParameter param = new FormShowParameter();
        // 方案分配详情
        param.setFormId("bcm_schemeassigndetail");
        // 标题
        param.setCaption(ResManager.loadKDString("方案分配详情", "SchemeAssignPlugin_18", "fi-bcm-formplugin", new Object[0]));

        // 自定义参数--记录id，未选中时取当前列表所有行
        Object[] ids = null;
        // With no selection, the ids of every row in the current list collection are sent instead.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }

        // Ids go as a JSON string along with the cached model id, for the detail form to read.
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        // 模态显示
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 打开页面
        this.getView().showForm(param);
    }

    /**
     * 填充组织维成员
     *
     * @param olddoc
     * @param newdoc
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        // Adds a grid row for each returned member not already present, then re-selects the new
        // rows plus the ones selected before.
        IDataModel model = this.getModel();
        boolean isexist = false;
        //存放所有的行索引
        Set<Integer> list = new HashSet<Integer>(16);
        EntryGrid eg = this.getControl(ctl_selectorg);
        // The selection is captured before new rows are created, so it holds only the earlier
        // selection.
        int[] rows = eg.getSelectRows();
        //获取返回的选择成员
        for (DynamicObject newone : newdoc) {
            isexist = false;
            //与已有的组织行比较
            for (DynamicObject oldone : olddoc) {
                // A member counts as present only when both its id and its range match an existing
                // row; the same member with a different range gets a new row.
                if (newone.get("mid1").equals(oldone.get("oid"))
                        && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(ctl_selectorg);
                // Values are read by position from the returned object: 3 is the entity text, 4
                // the id, 5 the range and 6 the property id.
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        // The set joins new and old indexes, so an index in both is selected once.
        for (int t : rows) {
            list.add(t);
        }
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        //刷新表格行选择之前选中过的行
        eg.selectRows(rows, rows[0]);
    }

    /**
     * 组织维度，删除配套的组织维方案
     *
     * @param tlist
     * @return
     */
    private String removeOrgMenberScheme(List<String> tlist) {
        // Removes the cached org scheme ids from tlist in place and returns a skip notice naming
        // the entity dimension only when something was removed; otherwise returns an empty string.
        String oo = this.getPageCache().get("orgids");
        if (!StringUtils.isEmpty(oo)) {
            List<String> temids = SerializationUtils.fromJsonString(oo, List.class);
            if (tlist.removeAll(temids)) {
                String msg = String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表方案。", "SchemeAssignPlugin_19",
                        "fi-bcm-formplugin", new Object[0]), getEntityName().getString("name"));
                return msg;
            }
        }
        return "";
    }

    /**
     * 查询组织维度名称
     *
     * @return
     */
    private DynamicObject getEntityName() {
        // Finds the entity dimension of the cached model by the ENTITY type number, returning its
        // name field.
        QFilter filter1 = new QFilter("model", "=", this.getPageCache().get("KEY_MODEL_ID"));
        QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[] {filter1, filter2};
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    /**
     * 组成要对比的结果集
     *
     * @param orglist
     * @param schemelist
     * @param modelid
     * @return
     */
    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> schemelist,
                                            String modelid) {
        // Builds the cross product of schemes and rows: 2 schemes and 3 rows give 6 records. A
        // blank pid sets entity; otherwise property and propertyvalue are set. Range, scheme,
        // model and the display text are set in every case.
        List<DynamicObject> dlist = new ArrayList<DynamicObject>();
        // 按方案和组织组合生成分配记录
        for (String scheme : schemelist) {
            for (DynamicObject org : orglist) {
                DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_schemeassignentity");
                // 如果是组织本身
                if (StringUtils.isEmpty(org.getString("pid").trim())) {
                    distribute.set("entity", org.get("oid"));
                } else {
                    distribute.set("property", org.get("pid"));
                    distribute.set("propertyvalue", org.get("oid"));
                }
                distribute.set("range", org.get("rangevalue"));
                distribute.set("scheme", scheme);
                distribute.set("model", modelid);

                distribute.set("textname", org.get("entity"));
                dlist.add(distribute);

            }
        }
        return dlist;

    }

    /**
     * 保存分配记录
     *
     * @param dlist
     */
    private void saveDistributeRecord(List<DynamicObject> dlist, String msg) {
        // Loads the model's stored assignments and, for each, removes at most one new record with
        // the same scheme and range and the same entity, or property value when the new record has
        // no entity.
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        QFilter filter = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelid));
        QFilter[] filters = new QFilter[] {filter};
        String selectFields = "id,entity,scheme,range,propertyvalue ";
        // 获取数据表的数据行
        DynamicObjectCollection oldoc =
                QueryServiceHelper.query("bcm_schemeassignentity", selectFields, filters);
        // 如果已存在，则移除
        int index = 0;
        for (DynamicObject tem : oldoc) {
            index = 0;
            for (DynamicObject dd : dlist) {
                Object entityid = dd.get("entity");
                // The field to compare follows the new record: entity when it holds one, otherwise
                // propertyvalue.
                String cloname = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("scheme") == dd.getLong("scheme") && tem.get("range")
                        .equals(dd.get("range")) && tem.getLong(cloname) == dd.getLong(cloname)) {
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }
        // When every candidate already exists, nothing is saved and no notice or refresh follows.
        if (dlist.size() < 1) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                // The success notice appears only when the save returns keys, and it carries the
                // skip message from removeOrgMenberScheme.
                Object[] oo = SaveServiceHelper.save(newdoc);
                if (oo.length > 0) {
                    this.getView().showSuccessNotification(
                            String.format(
                                    ResManager
                                            .loadKDString("分配成功。%s", "SchemeAssignPlugin_21", "fi-bcm-formplugin", new Object[0]),
                                    msg));
                }
            } catch (Exception e) {
                // Any save failure rolls back the transaction and is rethrown as KDBizException,
                // so the refresh below is skipped.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
        this.refreshBillList();
    }

    /**
     * 根据id查询
     *
     * @param entitytype
     * @param ids
     * @param selectFields
     * @param orderBys
     * @return
     */
    private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids,
                                                           String selectFields, String orderBys) {
        // Queries entitytype rows whose id is in ids, returning selectFields in the given order.
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper
                .query(entitytype, selectFields, new QFilter[] {filter}, orderBys);
    }
}
