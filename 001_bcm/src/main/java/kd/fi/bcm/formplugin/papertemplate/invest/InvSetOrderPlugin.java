/*
 * Sets the order in which investment-elimination paper templates are fetched for one model, using
 * a tree of templates on the left and an ordered grid on the right. On creation the tree is built
 * from catalogs whose longnumber is root or starts with root.InvElim, and the grid is filled from
 * saved order records. The page cache holds a serialized tree root for searching, the current
 * search position, a working snapshot of the grid and a last-saved snapshot. Add buttons skip
 * templates already in the working snapshot. Saving replaces every order record of the model with
 * one record per grid row.
 */
package kd.fi.bcm.formplugin.papertemplate.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.jetbrains.annotations.NotNull;

/***
 * 投资类底稿模板的取数顺序设置
 */
public class InvSetOrderPlugin extends AbstractBaseFormPlugin {

    /**
     * The same string is both the grid's entry key and the page-cache key of the working snapshot,
     * which each add and delete rewrites.
     */
    protected static final String entryentity = "entryentity1";
    /**
     * Page-cache key of the grid as last loaded or saved; save compares the grid against it.
     */
    protected static final String initentryentity = "initentryentity1";
    public static final String TemplateTree = "membertreeap";
    /**
     * 根节点，缓存减少计算次数
     */
    private static final String ROOT_NODE = "rootNode";
    /**
     * 搜索结果缓存
     */
    private static final String CACHE_SEARCH = "cache_search";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    private void addListeners() {
        // Every key listed here is dispatched in click().
        addClickListeners("addoneb", "addallb", "deloneb",
                "delallb", "imageup", "imagedown", "btnok");
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String text = event.getText();
                // Whitespace-only text passes this check and is then searched for as an empty
                // string after trim.
                if (text == null || "".equals(text)) {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                searchTemplate(text.trim());
            }
        });
    }

    /**
     * 搜索表格（电子表格，附注表格,底稿工作底稿)
     *
     * @param search
     */
    private void searchTemplate(String search) {
        // Searches the cached root, not the live tree, so nothing happens when afterCreateNewData
        // never built the tree because the model id was empty.
        TreeView tree = (TreeView) this.getControl(TemplateTree);
        // 获取当前树
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first step of the new result is checked, focused and clicked in the tree;
                // the result object keeps its position for the arrow buttons.
                TreeNode next = result.next(1);
                tree.checkNode(next);
                // 获取上级节点id
                String parentId = next.getParentid();
                tree.focusNode(next);
                tree.treeNodeClick(parentId, next.getId());
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "SetOrderPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            // With no hits, null replaces any earlier cached result.
            getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // An empty model id leaves both the tree and the grid empty.
        String modelid = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Must be cached before the tree is built, because getTemplatecatalogList reads the model
        // id from the page cache, not from the show parameter.
        getPageCache().put("KEY_MODEL_ID", modelid);
        if (StringUtils.isEmpty(modelid)) {
            return;
        }
        //获取选择体系下的底稿工作底稿集合的树形目录
        setTempalteDate2View(modelid);
        //加载文档排序数据到右边界面上
        setTempalteOrder2View(model, modelid);

        // The saved snapshot is kept apart from the working snapshot; saving compares the grid
        // against it, refreshed after each save, to decide whether anything changed.
        getPageCache().put(initentryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity("entryentity1")));
        // Both snapshots start equal, so pressing OK before any edit writes nothing.
        getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity("entryentity1")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        String modelid = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        TreeView tree = (TreeView) this.getControl(TemplateTree);
        this.getModel().getEntryEntity(entryentity);
        switch (key) {
            case "addoneb":
                // 单个添加到右侧,数据来源左边的列表
                List<String> ids = tree.getTreeState().getSelectedNodeId();
                // Nothing is queried when no tree node is selected.
                if (ids.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择需要操作的成员。", "SetOrderPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 查询数据
                String selectFields = "id,number,name,templatecatalog,group";
                // Only ids that match paper template rows return data; if none of the selected ids
                // does, the result is empty and the catalog warning is shown.
                DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_papertemplate", selectFields, new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(ids))}, "number asc,versionnumber asc");
                if (queryResult.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("不能添加分类节点。", "SetOrderPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Drops templates already in the grid, so a repeated add creates no duplicate
                // rows.
                List<DynamicObject> newMemberlist = getNewMemberlist(queryResult);
                if (newMemberlist.size() < 1) {
                    return;
                }
                // 添加定义行
                int index = 0;
                // Rows are created in one batch and filled in the order of newMemberlist, so index
                // maps the n-th new template to rows[n].
                int[] rows = model.batchCreateNewEntryRow(entryentity, newMemberlist.size());
                for (DynamicObject temp : newMemberlist) {
                    model.setValue("mid1", temp.getString("id"), rows[index]);
                    model.setValue("mnum1", temp.getString("number"), rows[index]);
                    model.setValue("mname1", temp.getString("name"), rows[index]);
                    model.setValue("group", temp.getString("group"), rows[index]);
                    index++;
                }
                model.updateCache();
                // Refreshing the working snapshot lets the next add see the rows just added.
                getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "addallb":
                // 批量添加,数据的来源左边的列表
                DynamicObjectCollection templates = getTemplateColls(modelid);
                List<DynamicObject> newMemberlist1 = getNewMemberlist(templates);
                if (newMemberlist1.size() < 1) {
                    return;
                }
                // 添加定义行
                int indexAll = 0;
                int[] rowsAll = model.batchCreateNewEntryRow(entryentity, newMemberlist1.size());
                for (DynamicObject temp : newMemberlist1) {
                    model.setValue("mid1", temp.getString("id"), rowsAll[indexAll]);
                    model.setValue("mnum1", temp.getString("number"), rowsAll[indexAll]);
                    model.setValue("mname1", temp.getString("name"), rowsAll[indexAll]);
                    model.setValue("group", temp.getString("group"), rowsAll[indexAll]);
                    indexAll++;
                }
                model.updateCache();
                getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "deloneb":
                // 删除该行
                EntryGrid eg = (EntryGrid) getControl(entryentity);
                // A negative focus row means no grid row is focused.
                int row = eg.getEntryState().getFocusRow();
                if (row < 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择操作数据行。", "SetOrderPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                model.deleteEntryRow(entryentity, row);
                getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "delallb":
                // 删除所有
                model.deleteEntryData(entryentity);
                getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "btnok":
                // 保存
                if (istEntryEntityDataChange()) {
                    // The model's existing order records are deleted before new ones are saved, so
                    // a save replaces the model's whole order.
                    QFilter[] filters = new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelid))};
                    DynamicObject[] oldData = BusinessDataServiceHelper.load("bcm_datafetchorderentity", "id,setorder", filters);
                    if (oldData != null) {
                        DeleteServiceHelper.delete("bcm_datafetchorderentity", filters);
                    }

                    DynamicObjectCollection selectData = model.getEntryEntity(entryentity);
                    getPageCache().put(entryentity, SerializationUtils.toJsonString(selectData));
                    // 保存排序
                    Set<DynamicObject> newSortSet = new HashSet<DynamicObject>(10);
                    // setorder is the 1-based grid position: rows A, B, C are saved as 1, 2, 3 and
                    // come back in that order through setorder asc.
                    int i = 1;
                    for (DynamicObject dd : selectData) {
                        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("bcm_datafetchorderentity");
                        order.set("setorder", Integer.valueOf(i));
                        order.set("template", dd.getString("mid1"));
                        order.set("group", dd.getString("group"));
                        order.set("model", modelid);
                        newSortSet.add(order);
                        i++;
                    }
                    SaveServiceHelper.save(newSortSet.toArray(new DynamicObject[newSortSet.size()]));
                    // The saved snapshot now equals the grid, so a second OK without edits does
                    // nothing.
                    getPageCache().put(initentryentity, SerializationUtils.toJsonString(selectData));
                    writeLog(OpItemEnum.SETFETCHINGORDER.getName(),
                            OpItemEnum.SETFETCHINGORDER.getName() + "," + ResultStatusEnum.SUCCESS.getName());
                }
                break;
            case "imageup":
                // A step of -1 moves back through the cached search hits and 1 moves forward.
                searchNext(-1);
                break;
            case "imagedown":
                searchNext(1);
                break;
            default:
                break;
        }
    }

    /**
     * 获取新添加的模板的数据信息
     *
     * @param queryResult 查询的模板的信息
     * @return 新添加数据
     */
    @NotNull
    private List<DynamicObject> getNewMemberlist(DynamicObjectCollection queryResult) {
        // Reads grid rows from the working snapshot instead of the model, which is why each grid
        // change rewrites that snapshot.
        String entryListStr = getPageCache().get(entryentity);
        List<Map> oldmemberlist = (List<Map>) SerializationUtils.fromJsonString(entryListStr, List.class);
        // The LinkedHashMap keeps the query order, and the merge function keeps the first row when
        // an id repeats.
        Map<Long, DynamicObject> idMap = queryResult.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1, LinkedHashMap::new));
        Set<Long> oldIds = oldmemberlist.stream()
                .map(oldMem -> LongUtil.toLong(oldMem.get("mid1")))
                .collect(Collectors.toSet());
        List<DynamicObject> newMemberlist = new ArrayList<>(10);
        // 获取新添加的数据的map
        for (Map.Entry<Long, DynamicObject> entry : idMap.entrySet()) {
            Long id = entry.getKey();
            // add returns false for an id already in the grid or already taken earlier in this
            // loop; for example, a grid holding id 5 and a query returning 5 and 7 yields only 7.
            if (oldIds.add(id)) {
                newMemberlist.add(entry.getValue());
            }
        }
        return newMemberlist;
    }

    /**
     * 按指定步长搜索.
     * - 大于0：下n条搜索结果
     * - 小于0: 上n条搜索结果
     *
     * @param step
     */
    private void searchNext(int step) {
        // The search position lives only in the serialized result, so each move deserializes it,
        // steps, and writes it back.
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(step);
            TreeView tree = (TreeView) getControl(TemplateTree);
            // A null next means the step ran past either end; the message is chosen by the sign of
            // step.
            if (next == null) {
                if (step > 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是最后一条内容。", "SetOrderPlugin_4", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "SetOrderPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                tree.checkNode(next);
                tree.treeNodeClick(next.getParentid(), next.getId());
                // Only a successful move is written back, so a failed step leaves the cached
                // position unchanged.
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先搜索需要的内容。", "SetOrderPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }


    }

    /**
     * 判断界面数据是否改变
     *
     * @return true:改变  false:没有改变
     */
    private Boolean istEntryEntityDataChange() {
        // A missing saved snapshot counts as a change, so save always proceeds in that case.
        String oldEntryEntity = getPageCache().get(initentryentity);
        if (oldEntryEntity == null) {
            return true;
        }
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        // Compares serialized JSON, so reordering rows counts as a change just like adding or
        // removing them.
        return !oldEntryEntity.equals(SerializationUtils.toJsonString(entryentitycolls));
    }

    /**
     * 获取特定模板目录的数据并加载到树
     *
     * @param modelid 体系id
     */
    private void setTempalteDate2View(String modelid) {
        // Tree leaves come from getTemplateColls, so the tree offers the same
        // one-template-per-group set that add-all uses.
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        TreeNode rootview;
        // Catalog maps supply the branches and templates the leaves, with "0" passed as the
        // starting parent id.
        rootview = ReportListUtil.getTemplateTree(this.mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(10), "0", new TreeNode());
        // 写到缓存里，搜索使用，避免多次计算
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = (TreeView) this.getControl(TemplateTree);
        BCMTreeUtils.spreadAllNode(rootview);
        tree.addNode(rootview);
    }

    /**
     * 获取当前体系设置过的文档顺序
     *
     * @param model     界面数据模型
     * @param modelid   体系id
     */
    private void setTempalteOrder2View(IDataModel model, String modelid) {
        // Template number and name are read through the template reference, so the grid shows
        // current template data beside the saved group.
        String selectFields = "id,template,template.name,template.number,model,setorder,group";
        DynamicObjectCollection sortTemplateData = QueryServiceHelper.query("bcm_datafetchorderentity", selectFields,
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelid))}, "setorder asc");
        // With no saved records the grid stays empty.
        if (sortTemplateData.size() > 0) {
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity, sortTemplateData.size());
            int indexAll = 0;
            for (DynamicObject template : sortTemplateData) {
                model.setValue("mnum1", template.getString("template.number"), rowsAll[indexAll]);
                model.setValue("mname1", template.getString("template.name"), rowsAll[indexAll]);
                model.setValue("mid1", template.getString("template"), rowsAll[indexAll]);
                model.setValue("group", template.getString("group"), rowsAll[indexAll]);
                indexAll++;
            }
        }
    }


    /**
     * 获取模板目录下按分组去重后的模板
     *
     * @param modelid 体系ID
     * @return 每个分组的第一个模板,按照序号、编号、版本号排序
     */
    private DynamicObjectCollection getTemplateColls(String modelid) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        // Restricts templates to the model, to catalogs under root.InvElim, and to status 0 or 1.
        filter.and("templatecatalog.longnumber", "like", "root.InvElim%").and("status", "in", new String[]{"0", "1"});
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,number,name,templatecatalog,group";
        // Sorting by sequence, number, then versionnumber decides which template of a group comes
        // first and is kept.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_papertemplate", selectFields, filters, "sequence,number asc,versionnumber asc");
        // 按分组去重后的模板
        DynamicObjectCollection result = new DynamicObjectCollection();
        // 已添加的分组
        Set<Long> groupIds = new HashSet<>();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            // The first row of each group wins; for example, two versions of one template in the
            // same group keep only the one that sorts first.
            if (groupIds.add(groupId)) {
                result.add(c);
            }
        });
        return result;
    }

    /**
     * 获取底稿目录数据
     *
     * @param modelid 体系id
     */
    private List<Map<String, String>> mergeTemplatecatalogList(String modelid) {
        DynamicObjectCollection doc = this.getTemplatecatalogList();
        List<Map<String, String>> clist = new ArrayList<Map<String, String>>(10);
        for (DynamicObject dd : doc) {
            // A top-level catalog with no longnumber is left out of the tree; other catalogs are
            // kept as they are.
            if ("0".equals(dd.getString("parent"))) {
                if (dd.getString("longnumber") == null || dd.getString("longnumber") == "") {
                    continue;
                }
            }
            // The id, name and parentid keys are the map fields that
            // ReportListUtil.getTemplateTree receives for each catalog.
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * 获取底稿工作底稿集合目录的数据
     */
    private DynamicObjectCollection getTemplatecatalogList() {
        // Reads the model id cached in afterCreateNewData, so it must run after that put.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        // Keeps the root catalog and the InvElim subtree; it matches the template filter in
        // getTemplateColls.
        QFilter typeFilter = new QFilter("longnumber", "=", "root")
                .or(QFilter.like("longnumber", "root.InvElim%"));
        QFilter[] filters = new QFilter[]{filter, typeFilter};
        String selectFields = "id,parent,name,longnumber";
        // Catalog order in the tree follows sequence.
        String orderBys = "sequence";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_papertemplatecatalog", selectFields,
                filters, orderBys);
        return queryResult;
    }

}
