/*
 * Links report list pages to an embedded work-item task tree and to finishing work items from
 * report submission. openUserTaskTreePage shows or refreshes a "bcm_usertasktree" child page. A
 * refresh flag kept in the page cache and the thread cache decides whether it reloads.
 * setTemplateIdByUserTask stores the clicked work item, its template ids and its relevant
 * operation in the page cache, and filterTemplateByUserTask, reportSubmitByUsertask and the commit
 * checks read them later. checkCommitByUserTask must run before commitByUserTask on the same
 * thread, because it leaves in the thread cache the pass flag that commitByUserTask requires.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description:报表引用任务节点的hepler
 *
 */
public class TaskReportHelper {
    /** 工作项id */
    public static final String UsertaskinfoId = "usertaskinfoId";
    /** 任务相关模板 */
    public static final String UsertaskTemplateIds = "usertask_templateids";
    /** 工作项任务树刷新标识 */
    public static final String RrefreshPageKey = "SUB_PAGEID_USERTASK_REFRESH_FLAG";
    /** 从工作项任务树点击任务事件 */
    public static final String ClickTaskOperate = "bcm_usertasktree_clicktask";
    /** 从工作项是否展示周期表状态 */
    public static final String CTStatusOperate = "bcm_usertasktree_ctstatus";
    /** 工作项相关操作 */
    public static final String UsertaskRelevantop = "usertask_relevantop";
    /** 工作项任务校验是否可办理 */
    public static final String UserTaskCheckCommit = "usertask_checkcommit";

    /**
     * True only when the form was opened under app id "cm"; the tab, focus and tree logic below
     * use it to limit work-item behaviour to that app.
     */
    private static boolean isBCM(IFormView formView) {
        return Objects.equals("cm", formView.getFormShowParameter().getAppId());
    }

    /**
     * The tab shows only when the global IS_SHOW_REPORTTASK parameter is on, the app is "cm" and
     * the form is "bcm_report_list". Each ternary turns the result to false once a condition
     * fails, so the later checks are skipped.
     */
    public static boolean showUsertaskTabpage(IFormView formView, boolean isCycleTablesView) {
        String formId = formView.getFormShowParameter().getFormId();
        boolean show = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_REPORTTASK.getNumber());
        show = show ? isBCM(formView) : false;
        show = show ? Objects.equals("bcm_report_list", formId) : false;
        return show;
    }

    /**
     * Applies the same decision to the given tab page control, hiding it when any condition fails.
     */
    public static void showUsertaskTabpage(IFormView formView, boolean isCycleTablesView, String tabpageKey) {
        boolean show = showUsertaskTabpage(formView, isCycleTablesView);
        formView.setVisible(show, new String[] {tabpageKey});
    }

    /**
     * Returns the org node to focus. This is normally selectnode, but in app "cm", when the page
     * was reached from "bcm_usertasklist" and the last cached org differs from selectnode, the
     * tree node whose text matches that org's member number is used instead.
     */
    public static TreeNode getOrgFocusNode(IFormView formView, Long modelId, TreeNode rootTreeNode, TreeNode selectnode,
        String selectorgKey) {
        // 缓存中已选的组织
        String seria = formView.getPageCache().get(selectorgKey);
        // The cache holds a serialized list of selected org ids; for ["11","12"] only "12" is
        // considered, and a missing or empty entry means no override.
        List<String> selects = StringUtils.isNotEmpty(seria) ? (List<String>)ObjectSerialUtil.deSerializedBytes(seria)
            : Collections.emptyList();
        String selectorg = CollectionUtils.isNotEmpty(selects) ? selects.get(selects.size() - 1) : null;
        if (isBCM(formView) && !StringUtils.isEmpty(selectorg) && !Objects.equals(selectorg, selectnode.getId())
            && Objects.equals("bcm_usertasklist", TaskOpenMenuHelper.getJumpFrom(formView.getFormShowParameter().getFormId()))) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(selectorg));
            List<TreeNode> hitNode = new ArrayList<>(4);
            // The tree is searched by member number, and only the first hit is used.
            rootTreeNode.getTreeNodeListByText(hitNode, node.getNumber(), 999);
            // With no match the current selection is kept and the cache is left untouched.
            if (CollectionUtils.isEmpty(hitNode))
                return selectnode;
            List<String> newSelects = new ArrayList<>(1);
            newSelects.add(hitNode.get(0).getId());
            // The cache is overwritten with just the matched node id, so later reads agree with
            // the focused node.
            formView.getPageCache().put(selectorgKey, ObjectSerialUtil.toByteSerialized(newSelects));
            return hitNode.get(0);
        }
        return selectnode;
    }

    /**
     * Opens or refreshes the embedded task tree; only MainPage plugins on a form where
     * showUsertaskTabpage is true take part.
     */
    public static void openUserTaskTreePage(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName,
            Long orgId, boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus) {
        if (!(plugin instanceof MainPage)) {
            return;
        }
        if (!showUsertaskTabpage(plugin.getView(), isCycletable)) {
            return;
        }
        // A "false" refresh flag in the thread cache, such as the one setTemplateIdByUserTask
        // puts, stops a reload on that thread.
        if (Objects.equals(Boolean.FALSE.toString(), ThreadCache.get(TaskReportHelper.RrefreshPageKey))) {
            return;
        }
        // A "false" flag in the page cache means the tree is current; refreshUserTaskTree(false,
        // ...) sets it back to "true" to allow the next reload.
        if (Objects.equals(Boolean.FALSE.toString(),
                plugin.getPageCache().get(TaskReportHelper.RrefreshPageKey))) {
            return;
        }
        // Copied org members are replaced by the org they were copied from, so the tree shows the
        // base org's tasks.
        orgId = change2BaseOrg(modelId, orgId);
        // The tree is marked fresh before it is built, so repeated calls are skipped until a
        // refresh is requested again.
        TaskReportHelper.refreshUserTaskTree(plugin.getPageCache(), Boolean.FALSE.toString());
        Map<String, Object> params = new HashMap<>(8);
        params.put("KEY_MODEL_ID", modelId);
        params.put("orgName", orgName);
        params.put("orgId", orgId);
        params.put("isCycletable", isCycletable);
        params.put("isCTStatus", isCTStatus);
        // Scenario, year and period ids go under their dimension numbers; with a null map those
        // keys are absent.
        if (null != f7IdMap) {
            params.put(SysDimensionEnum.Scenario.getNumber(), f7IdMap.get("scenariof7id"));
            params.put(SysDimensionEnum.Year.getNumber(), f7IdMap.get("yearf7id"));
            params.put(SysDimensionEnum.Period.getNumber(), f7IdMap.get("periodf7id"));
        }
        String pageIdCacheKey = "SUB_PAGEID_USERTASK";
        String formId = "bcm_usertasktree";
        String oldPageId = plugin.getPageCache().get(pageIdCacheKey);
        // The existing child page is reused by sending it a "refresh" command when its id is
        // cached, the view still exists and its page cache has not expired; otherwise a new page
        // is created.
        if (StringUtils.isNotEmpty(oldPageId) && plugin.getView().getView(oldPageId) != null
                && !isPageCacheExpire(plugin.getView().getView(oldPageId))) {
            CommandParam com = new CommandParam("bcm_report_list", formId, "refresh", params);
            ((MainPage)plugin).sendMsg(plugin.getView(), com);
            return;
        }
        // The new page id is cached under SUB_PAGEID_USERTASK, so the next call can find and
        // refresh it instead of opening another page.
        String pageId = ((MainPage)plugin).getPageIdAndCache(plugin.getPageCache(), formId);
        plugin.getPageCache().put(pageIdCacheKey, pageId);
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId(formId);
        // Shown inside the container control named by targetKey rather than as a separate window.
        formParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formParameter.getOpenStyle().setTargetKey(targetKey);
        formParameter.setPageId(pageId);
        formParameter.setCustomParams(params);
        plugin.getView().showForm(formParameter);
    }

    /**
     * 往上查找pagecahce是否还在，如果不在，下次需要刷新
     * 
     * @param formView
     */
    private static boolean isPageCacheExpire(IFormView formView) {
        // Probes the view by reading a model value. Only a KDException with code
        // "bos.pageCacheInvalid" marks it expired; other KDExceptions are caught and reported as
        // not expired, and other exception types propagate.
        boolean isExpire = false;
        try {
            formView.getModel().getValue("combofield_ct");
        } catch (KDException e) {
            if (Objects.equals("bos.pageCacheInvalid", e.getErrorCode().getCode())) {
                isExpire = true;
            }
        }
        return isExpire;
    }

    public static Long change2BaseOrg(Long modelId, Long orgId) {
        // Looks up the org among the model's entity members; when its copy-from id is valid that
        // id is returned, otherwise the given id comes back unchanged.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 目的处理穿透支持复制组织节点的任务
        if (LongUtil.isvalidLong(orgNode.getCopyfromId())) {
            orgId = orgNode.getCopyfromId();
        }
        return orgId;
    }

    /**
     * Requests a tree reload only when the user is not on the work-item tab; while on it the flag
     * is left as it is.
     */
    public static void refreshUserTaskTree(boolean isTabUsertask, IPageCache pageCache) {
        if (!isTabUsertask) {
            refreshUserTaskTree(pageCache, Boolean.TRUE.toString());
        }
    }

    private static void refreshUserTaskTree(IPageCache pageCache, String refresh) {
        pageCache.put(RrefreshPageKey, refresh);
    }

    /**
     * Handles the tree's click command by caching the work item's data and then running the
     * action; other operations or a null action do nothing.
     */
    public static void setTemplateIdByUserTask(IFormView formView, CommandParam com,
        Consumer<Object> action) {
        if (!Objects.equals(com.getOperation(), ClickTaskOperate) || null == action)
            return;
        IPageCache pageCache = formView.getPageCache();
        Map<String, Object> params = (Map<String, Object>)com.getParam().get(0);
        // Template ids are stored as JSON for getTemplateByUserTask to read back.
        pageCache.put(UsertaskTemplateIds, JacksonUtils.toJson(params.get(UsertaskTemplateIds)));
        // A missing id becomes the text "null" here, because String.valueOf receives a null
        // object.
        pageCache.put(UsertaskinfoId, String.valueOf((Long)params.get(UsertaskinfoId)));
        pageCache.put(UsertaskRelevantop, (String)params.get(UsertaskRelevantop));
        // Put into the thread cache, so an openUserTaskTreePage call made from the action sees it
        // on the same thread.
        ThreadCache.put(RrefreshPageKey, params.get(RrefreshPageKey));
        // Runs last so the action can read the cache entries written above.
        action.accept(null);
    }
    
    /**
     * True when the stored relevant operation equals the report-submit code.
     */
    public static boolean reportSubmitByUsertask(IPageCache pageCache) {
        return Objects.equals(TaskRelaOperEnum.ReportSubmit.getCode(), pageCache.get(UsertaskRelevantop));
    }
    
    /**
     * Handles the cycle-table status command. An empty or missing parameter counts as "true", and
     * any value other than "true" passes false to the action.
     */
    public static void updateShowCTTypeByUserTask(IFormView formView, CommandParam com,
        Consumer<Boolean> action) {
        if (!Objects.equals(com.getOperation(), CTStatusOperate) || null == action)
            return;
        String isCTStatus = (String)com.getParam().get(0);
        isCTStatus = StringUtils.isNotEmpty(isCTStatus) ? isCTStatus : Boolean.TRUE.toString();
        action.accept(Objects.equals(Boolean.TRUE.toString(), isCTStatus));
    }
    
    /**
     * Reads the JSON list stored by setTemplateIdByUserTask; an empty entry or the text "null"
     * yields an empty list.
     */
    public static List<Long> getTemplateByUserTask(IPageCache pageCache) {
        String seria = pageCache.get(UsertaskTemplateIds);
        if (StringUtils.isNotEmpty(seria) && !"null".equals(seria))
            return JacksonUtils.fromJson(seria, List.class);
        return Collections.emptyList();
    }
    
    /**根据用户节点相关模板，过滤指定的模版ids*/
    public static void filterTemplateByUserTask(IPageCache pageCache,
        Set<Long> selectTemplateIdSet, boolean isTabUsertask, Set<Long> templateByUserTask) {
        // Filtering happens only on the work-item tab, and a non-null templateByUserTask replaces
        // the cached list. Only ids in that list are kept: selection {1,2,3} with task templates
        // [2] becomes {2}, and an empty task list removes every selected id.
        if (isTabUsertask) {
            List<Long> tplIdsByUsertask = null == templateByUserTask
                ? getTemplateByUserTask(pageCache) : templateByUserTask.stream().collect(Collectors.toList());
            selectTemplateIdSet.removeIf(e -> !tplIdsByUsertask.contains(e));
        }
    }

    public static void refreshUserTaskByImmediate(AbstractFormPlugin plugin, String targetKey,
        Long modelId, String orgName, Long orgId, boolean isCycletable, Map<String, Long> f7IdMap,
        boolean isCTStatus) {
        // The page-cache flag is set to "true" first so openUserTaskTreePage passes its page-cache
        // check and reloads at once; a "false" thread-cache flag still stops it.
        TaskReportHelper.refreshUserTaskTree(false, plugin.getPageCache());
        TaskReportHelper.openUserTaskTreePage(plugin, targetKey, modelId, orgName, orgId,
            isCycletable, f7IdMap, isCTStatus);
    }
    
    /**
     * 返回树形模板，去除节点模板
     * 
     * @param templatecatalogList 根据所有节点，以及节点对应模版，遍历前的所有节点
     * @param templateColls 模版与节点中间表
     * @param templateNodeList 从外部传进去的节点
     * @param rootid 当前节点id
     * @param root 当前父节点
     */
    public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
            DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid,
            TreeNode root, boolean disable) {
        // The templates the caller found for this catalog become root's first children, and
        // subcatalog entries are appended to that same list later.
        if (templateNodeList.size() != 0)
            root.setChildren(templateNodeList);
        // An empty catalog list returns a fresh empty node rather than root.
        if (templatecatalogList.size() == 0)
            return new TreeNode();
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        // Each call scans the whole catalog list, handles only entries whose parent is rootid and
        // recurses into each one, so the tree is built depth first.
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            if (parentid.equals(rootid)) {
                // 查询当前点下的模板
                if (templateColls != null && templateColls.size() > 0) {
                    // A new list is made only when templateColls has rows; when it is null or
                    // empty, the list this call received is passed down unchanged.
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        // Templates are matched to the catalog by comparing the templatecatalog
                        // value, as text, with the catalog id.
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setLeaf(true);
                            templateNode.setDisabled(disable);
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // Rows without a versionnumber property get an empty suffix; otherwise
                            // a version of 2 becomes "V2.0".
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null
                                ? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString()
                                + "   " + versionnumber);
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                // 查询当前点下的子目录
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                // 数据传入模板目录编码
                entry.setData(map.get("number"));
                // The templates collected above go into the recursive call, which attaches them as
                // this entry's children.
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry,
                    disable);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                // A catalog entry is added only if it ended up with templates or subcatalogs, so
                // empty catalogs are dropped.
                if (entry.getChildren() != null)
                    children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * Queries template-to-cycle-table rows of the model; a null or empty id list returns the rows
     * for all cycle tables.
     */
    public static DynamicObjectCollection getTempDisCycletable(Long modelId, List<Long> cycletableIds){
        QFilter filter = new QFilter("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(cycletableIds))
            filter.and("cycletable", "in", cycletableIds);

        String selectFields = "id, model, template, cycletable, template.number";
        DynamicObjectCollection disObjs = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, filter.toArray());
        return disObjs;
    }

    public static List<String> getTemplateNumbersByCycletable(Long modelId, List<Long> cycletableIds){
        DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
        // One template number per row, in query order, with duplicates kept.
        return list.stream().map(e -> e.getString("template.number")).collect(Collectors.toList());
    }

    public static List<Long> getTemplateIdsByCycletable(Long modelId, List<Long> cycletableIds){
        DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
        // One template id per row, in query order, with duplicates kept.
        return list.stream().map(e -> e.getLong("template")).collect(Collectors.toList());
    }

    public static Map<Long, Long> getTempDisCycletable(Long modelId){
        DynamicObjectCollection disObjs = getTempDisCycletable(modelId, null);
        // Maps template id to cycle table id over all rows of the model; Collectors.toMap throws
        // IllegalStateException if a template appears on two rows.
        Map<Long, Long> map = disObjs.stream().collect(Collectors.toMap(e -> e.getLong("template"),
                e -> e.getLong("cycletable")));
        return map;
    }

    public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot ){
        return getCycleTableList(modelId, ids, isContainRoot, null);
    }

    public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot, List<Long> scenarioIds){
        // The filter is built step by step. Model is always applied; ids only for a non-empty
        // list; and parent.id != 0 drops root rows when isContainRoot is false. Results are sorted
        // by sequence.
        QFilter filter = new QFilter("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(ids))
            filter.and("id", "in", ids);
        if (!isContainRoot)
            filter.and("parent.id", "!=", 0);
        if (CollectionUtils.isNotEmpty(scenarioIds)){
            // 同时包含情景为0的记录
            scenarioIds.add(0L);
            // 0L was just added to the caller's list, so that list must be mutable and keeps the
            // extra entry after the call; scenarios [5] become [5, 0].
            filter.and("scenario", "in", scenarioIds);
        }
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,name,number,scenario,parent,number as longnumber,belongtask";
        String orderBys = "sequence";
        return QueryServiceHelper.query("bcm_cycletable", selectFields, filters, orderBys);
    }
    
    public static Set<Long> getAllCycleTables(Long modelid) {
        Collection<Long> allCycleIds = CycleTablesServiceHelper.getAllCycleTables(modelid);
        // Copies into a new HashSet; a null result becomes an empty immutable set.
        return null != allCycleIds ? Sets.newHashSet(allCycleIds) : Collections.emptySet();
    }
    
    public static DynamicObjectCollection getTemplatecatalogList(Long modelId){
        QFilter filter  = new QFilter("model", "=", modelId);
        // Catalogs of the model, restricted by the catalog-type filter and sorted by longnumber.
        QFilter[] filters = new QFilter[]{filter,TemplateCatalogTypeEnum.getTemplateCalcogFilter()};
        String selectFields = "id,parent,name,longnumber,number";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
    }

    /**
     * Each row whose id maps to a valid cycle table id gets that id as its templatecatalog, so
     * grouping by templatecatalog, as getTemplateTree does, places the row under the cycle table.
     * Rows without a mapping keep their catalog.
     */
    public static void replaceByCycletable(Long modelId,DynamicObjectCollection result){
        Map<Long, Long> cycletableMap = getTempDisCycletable(modelId);
        result.forEach( c ->{
            Long cycletableId = cycletableMap.get(c.getLong("id"));
            if(LongUtil.isvalidLong(cycletableId)){
                c.set("templatecatalog", cycletableId);
            }
        });
    }

    public static DynamicObjectCollection queryTemplate(Collection<Long> ids) {
        return queryTemplate(new QFilter("id", "in", ids));
    }

    public static DynamicObjectCollection queryTemplate(QFilter filter) {
        String selectFields = "id,name,templatecatalog,number,group,templatecatalog.name";
        // Sorted by sequence, then number, then versionnumber, all ascending.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filter.toArray(),"sequence,number asc,versionnumber asc");
        return queryResult;
    }

    /**
     * 模板与其对应的组织数
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMap(Set<Long> selectTemplateIdSet,
        Set<Long> orgRangeBsaeMembers) {
        // An empty set on either side yields an immutable empty map.
        if (CollectionUtils.isEmpty(selectTemplateIdSet) || CollectionUtils.isEmpty(orgRangeBsaeMembers))
            return Collections.emptyMap();
        Map<Long, Set<Long>> map = new HashMap<>(selectTemplateIdSet.size());
        // Every template maps to the same org set instance, so changing one entry's set changes
        // them all.
        selectTemplateIdSet.forEach(e -> {
            map.put(e, orgRangeBsaeMembers);
        });
        return map;
    }
    
    /**
     * Keyed by org instead: each org maps to the same cycle-id set instance, and an empty input
     * yields an immutable empty map.
     */
    public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Set<Long> cycleIds, Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(cycleIds) || CollectionUtils.isEmpty(orgIds))
            return Collections.emptyMap();
        Map<Long, Set<Long>> map = new HashMap<>(orgIds.size());
        orgIds.forEach(e -> {
            map.put(e, cycleIds);
        });
        return map;
    }
    
    /**
     * Checks whether submitting (isFinishOper true) or returning reports may also finish or roll
     * back the work item. It returns a message to show or null, and records the task check in the
     * thread cache. As && binds tighter than ||, it returns null at once in cycle-table view
     * without status shown, off the work-item tab, or when the operation is not report submit.
     */
    public static String checkCommitByUserTask(boolean isTabUsertask, boolean isCycleTablesView,
        boolean isShowCTStatus, IPageCache pageCache,
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, boolean isFinishOper) {
        // 任务模式，非周期表模式|| 非工作项模式|| 非上报|| 出错
        if (isCycleTablesView && !isShowCTStatus || !isTabUsertask || !reportSubmitByUsertask(pageCache))
            return null;
        
        // Keys whose second list (p2) is non-empty count as failed.
        List<Pair<Object, Object>> errorCtList = orgCtCheckTemplateResult.entrySet().stream()
            .filter(e -> CollectionUtils.isNotEmpty(e.getValue().p2)).map(e -> e.getKey())
            .collect(Collectors.toList());
        
        List<Object> successIds;
        if (!isCycleTablesView) {
            // Outside cycle-table view the success ids are the distinct union of every entry's
            // first list, including entries that also failed.
            successIds = orgCtCheckTemplateResult.entrySet().stream()
                .flatMap(e -> e.getValue().p1.stream()).distinct().collect(Collectors.toList());
        } else {
            // In cycle-table view only entries with a non-empty first list and no failures count,
            // each adding its report's cycletablerpt.id.
            successIds = orgCtCheckTemplateResult.entrySet().stream()
                .filter(e -> CollectionUtils.isNotEmpty(e.getValue().p1)
                    && CollectionUtils.isEmpty(e.getValue().p2))
                .map(e -> orgCtReportMap.get(e.getKey()).getLong("cycletablerpt.id"))
                .collect(Collectors.toList());
            // 已经是上报状态，应该只需要提交了
            List<Pair<Object, Object>> commitCtByError = errorCtList.stream()
                .filter(e -> Objects.equals(ReportStatusEnum.COMMIT.status(),
                    orgCtReportMap.get(e).getString("reportstatus")))
                .collect(Collectors.toList());
            // A failed entry whose report already has COMMIT status moves from the failed list to
            // the successes.
            errorCtList.removeAll(commitCtByError);
            successIds.addAll(commitCtByError.stream().map(e -> orgCtReportMap.get(e).getLong("cycletablerpt.id"))
                .collect(Collectors.toList()));
        }
        // 所有组织，办理了上报（也可能是已经是上报），无错误提示
        if (!CollectionUtils.isNotEmpty(errorCtList) && !CollectionUtils.isEmpty(successIds)) {
            // Reached only when no entry failed and at least one success id exists.
            Set<Long> allTemplates;// 所有模板ids
            Set<Long> dealTemplate;// 处理的模板
            Set<Long> commitedTemplate;// 已上报的模板
            Set<Long> tplByUsertask = getTemplateByUserTask(pageCache).stream().collect(Collectors.toSet());
            if (!isCycleTablesView) {
                // Outside cycle-table view, templates and reports are compared by their group
                // field rather than by template id.
                allTemplates = queryTemplate(tplByUsertask).stream().map(e -> e.getLong("group"))
                    .collect(Collectors.toSet());
                DynamicObjectCollection reports = ReportServiceHelper.queryReport(successIds);
                dealTemplate = reports.stream().map(e -> e.getLong("template.group"))
                    .collect(Collectors.toSet());
                // Committed templates are read from the first report only.
                commitedTemplate = ReportServiceHelper.getCommitTemplateByReport(reports.get(0));
            } else {
                allTemplates = tplByUsertask;
                DynamicObjectCollection reports = ReportRecordUtil.queryCycleTableReport(successIds);
                dealTemplate = reports.stream().map(e -> e.getLong("cycletable.id"))
                    .collect(Collectors.toSet());
                // 不能简单从周期表看，需要看可展开上报的计划表是否都已上报
                commitedTemplate = ReportRecordUtil.getCommitCycleTableByReport(reports.get(0),tplByUsertask);
            }
            String message = null;
            // When submitting, committed plus just-handled templates must cover every task
            // template. With task {1,2,3}, committed {1} and handled {2,3} it proceeds; with
            // handled {2} it returns null.
            if (isFinishOper) {
                commitedTemplate.addAll(dealTemplate);
                if (!commitedTemplate.containsAll(allTemplates))
                    return null;
            } else{
                // 处理打回的时候，要判断相关模板都处于可以打回的状态才行
                Set<Long> commitedTemplate2 = new HashSet<>(commitedTemplate);
                // When returning, every task template must be committed, but once the handled ones
                // are removed they must not all remain. Committed {1,2,3} with handled {3}
                // proceeds; with nothing handled it returns null.
                commitedTemplate2.removeAll(dealTemplate);
                if (!commitedTemplate.containsAll(allTemplates) || commitedTemplate2.containsAll(allTemplates))
                    return null;
            }
            // The work item id comes from the page cache, where setTemplateIdByUserTask put it.
            TaskOperateResult result = TaskOperateHelper.checkFinishByActivity(
                Long.valueOf(pageCache.get(UsertaskinfoId)),isFinishOper);
            // Only the first tip goes into the message, and with no tips an empty text is
            // inserted.
            String taskErrorMsg = CollectionUtils
                .isNotEmpty(result.getResult().getTipList())
                    ? result.getResult().getTipList().get(0).getMessage() : "";
            // (上报前置)任务不能办理，但不影响上报
            if (TaskOperateMsgEnum.NEED_FINISH_BEFORE == result.getMsgEnum())
                message = String.format(ResManager.loadKDString("不满足上报条件，请检查：%s", "TaskReportHelper_1", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
            if (TaskOperateMsgEnum.NO_LAST_FINISH == result.getMsgEnum())
                message = String.format(ResManager.loadKDString("不满足打回条件，请检查：%s", "TaskReportHelper_2", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
            // Stored for commitByUserTask, which proceeds only on "true"; the message stays null
            // when the check returned neither enum.
            ThreadCache.put(UserTaskCheckCommit, String.valueOf(result.getResult().isSuccess()));
            return message;
        }
        return null;
    }
    
    /** 处理工作项任务 */
    public static String commitByUserTask(boolean isTabUsertask, IPageCache pageCache,
        boolean isFinishOper) {
        // Finishes or rolls back the work item only on the work-item tab, for report submit, and
        // when checkCommitByUserTask passed earlier on this thread.
        if (!isTabUsertask || !reportSubmitByUsertask(pageCache) || !isCommitByUserTask())
            return null;
        String message = null;
        TaskOperateResult result = TaskOperateHelper
            .finishByActivity(Long.valueOf(pageCache.get(UsertaskinfoId)), isFinishOper);
        // On failure the first error is shown, or the first tip when there are no errors.
        if (!result.getResult().isSuccess()) {
            message = result.getResult().isError()
                ? result.getResult().getErrorList().get(0).getMessage()
                : result.getResult().getTipList().get(0).getMessage();
        } else if (null == result.getLastStatusResult().getData()
            || !(Boolean)result.getLastStatusResult().getData()) {
            // The operation succeeded but the last status data is missing or false. The messages
            // are then joined one per line under a title naming the operation, and with no
            // messages the result stays null.
            String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
                result.getOperName());
            List<String> msgs = result.getLastStatusResult().getMessageList().stream()
                .map(MessageInfo::getMessage).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(msgs)) {
                msgs.add(0, title);
                message = Joiner.on("\n").join(msgs);
            }
        }
        return message;
    }
    
    public static boolean isCommitByUserTask() {
        // Reads the flag left by checkCommitByUserTask; an absent value or anything but "true"
        // gives false.
        return Objects.equals(Boolean.TRUE.toString(), ThreadCache.get(TaskReportHelper.UserTaskCheckCommit));
    }
}
