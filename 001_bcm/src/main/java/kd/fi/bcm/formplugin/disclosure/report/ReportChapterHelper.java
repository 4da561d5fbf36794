/*
 * Builds and maintains the chapter list of a disclosure report, which is held in the entry rows of
 * a "fidm_report" record. getReportChapterTreeList reads the report's chapter rows and filters
 * them by tab type. It then drops chapters the current user has no permission for and turns the
 * queried chapters into flat tree nodes. batchCopyReportChapter clones each enabled chapter of a
 * template with a fresh id, copies its document file and modules, and attaches the clones to each
 * report. It saves modules, chapters, reports and permission-class records in one transaction.
 * delChapterModule deletes a report's chapters and their modules, and openReportChapterEditView
 * opens one chapter in a modal edit form.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ReportChapterHelper {

    private static final String MODEL="model";
    /**
     * Tab keys that getReportChapterTreeList compares against tabType to pick all chapter rows,
     * unchecked rows or checked rows.
     */
    private static final String ctl_tab_chapter_all="chapter_all";
    private static final String ctl_tab_chapter_draft="chapter_draft";
    private static final String ctl_tab_chapter_finalize="chapter_finalize";

    /**
     * Chapter property holding its permission class; batchSavePermClass writes a permission record
     * only for chapters where it is set.
     */
    private static final String PERMCLASS = "permclass";

    /**
     * Returns one node per chapter, ordered by chapter sequence, each with parentid "0" so the
     * tree has a single level. A tabType matching none of the three keys leaves chapterIds as the
     * empty list.
     */
    public static List<Map<String,String>> getReportChapterTreeList(Long reportId, String tabType) {
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        List<Long> chapterIds = new ArrayList<>(entryentitys.size());
        if (Objects.equals(ctl_tab_chapter_all,tabType)){
            chapterIds = entryentitys.stream().map(x ->x.getLong("chapter.id")).collect(Collectors.toList());
        }else if (Objects.equals(ctl_tab_chapter_draft,tabType)){
            // The draft tab takes rows whose ischeck reads as the string "false", and the finalize
            // tab takes those reading "true".
            chapterIds = entryentitys.stream().filter(v -> "false".equals(v.getString("ischeck"))).map(x ->x.getLong("chapter.id")).collect(Collectors.toList());
        }else if (Objects.equals(ctl_tab_chapter_finalize,tabType)){
            chapterIds = entryentitys.stream().filter(v -> "true".equals(v.getString("ischeck"))).map(x ->x.getLong("chapter.id")).collect(Collectors.toList());
        }

        QFilter filter = new QFilter("id","in",chapterIds);

        // Chapters the current user may not see are excluded, and the filter is extended only when
        // that list has entries.
        List<Long> noPermIds = getNoPermChapterIds(rpt.getLong("model.id"));
        if (noPermIds.size()!=0) {
            filter.and(new QFilter("id","not in",noPermIds));
        }

        //章节

        DynamicObjectCollection chapterlist = QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[]{filter}, "sequence asc");
        // Both the capacity and the loop follow the query result, so chapters removed by the
        // permission filter leave no gaps in the numbering.
        List<Map<String, String>> treeList = new ArrayList<>(chapterlist.size());
        // The index is the 1-based position after sorting by sequence and becomes the "#n" prefix
        // of the node name.
        int index = 1;
        for (DynamicObject chapter : chapterlist) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String,String> treeNode = new HashMap<>();
            // The node map holds only strings, so the id is converted with toString, and "text"
            // repeats the display name.
            treeNode.put("id",chapter.get("id").toString());
            treeNode.put("number",number);
            treeNode.put("name",getNodeName(index,number,name));
            treeNode.put("parentid","0");
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("url", chapter.getString("url"));
            treeList.add(treeNode);
            index++;
        }
        return treeList ;
    }

    /**
     * 获取报告当前的章节状态
     * @param reportId
     * @return
     */
    public static Map<Long,Boolean> getCurrReportChapterStatus(Long reportId) {
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        // If the same chapter id appears on two rows, the flag from the last row wins.
        Map<Long,Boolean> map = new HashMap<>(entryentitys.size());
        entryentitys.forEach(v -> {
            map.put(v.getLong("chapter.id"),v.getBoolean("ischeck"));
        });
        return map;
    }

    /**
     * For example, index 3 with number "2.1" and name "Notes" gives "#3 2.1.Notes".
     */
    private static String getNodeName(int index, String number, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * Returns at once for an empty report list. Otherwise each report receives its own clone of
     * every enabled chapter of the template, so with 3 reports one template chapter yields 3 new
     * chapters.
     */
    public static void batchCopyReportChapter(long currTemplateId,List<Long> reportIds){
        if(reportIds.isEmpty()){
            return;
        }
        CloneUtils cloneUtils = new CloneUtils(true,true);
        // The ids come from a light query on the template, and load then reads the full chapter
        // objects, including their module rows, using the fidm_chapter metadata.
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_chapter","id,permclass",new QFilter("template","=",currTemplateId).toArray()).stream().map(c -> c.getLong("id")).toArray()
                ,MetadataServiceHelper.getDataEntityType("fidm_chapter"));

        // This is an upper bound used as capacity: for example, 3 reports and 5 template chapters
        // give 15, and disabled chapters make the real count smaller.
        int len = reportIds.size()*oldChapters.length;
        List<DynamicObject> new_Report_Chapters = new ArrayList<>(len);

        Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(reportIds.toArray(),"fidm_report").values();

        // objectType ends up as the type of the last report looped over and is used to save all
        // the reports.
        DynamicObjectType objectType = null;
        List<DynamicObject> newModuleList = new ArrayList<>(8);

        for(DynamicObject report:reports){
            objectType = report.getDynamicObjectType();
            DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
            DynamicObjectType dynamicObjectType = entryentitys.getDynamicObjectType();

            for(DynamicObject dy:oldChapters){
                // Only chapters whose enable field is "1" are copied.
                if(StringUtils.equals("1",dy.getString("enable"))){
                    DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
                    // The new id must be set before copyChapterFile, which stores the copied file
                    // under that id as pkId.
                    buildNewInstanceParams(newChapter);
                    new_Report_Chapters.add(newChapter);
                    copyChapterFile(newChapter);
                    copyChapterModule(newChapter, newModuleList);
                    DynamicObject report_chapter = (DynamicObject)dynamicObjectType.createInstance();
                    report_chapter.set("chapter",newChapter);
                    // New rows start unchecked, so the copied chapters appear under the draft tab
                    // state.
                    report_chapter.set("ischeck","0");
                    entryentitys.add(report_chapter);
                }
            }
            //要将这一个汇总的分录集合再放入报告的属性
            report.set("entryentity",entryentitys);
        }

        // Saves in this order: new modules, which the rebuilt chapter rows point at by id, then
        // chapters, then reports whose rows point at the chapters, then permission records. Any
        // exception marks the transaction for rollback and is rethrown.
        try(TXHandle tx = TX.required()){
            try {
                if (CollectionUtils.isNotEmpty(newModuleList)){
                    SaveServiceHelper.save(newModuleList.toArray(new DynamicObject[0]));
                }
                SaveServiceHelper.save(new_Report_Chapters.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(objectType,reports.toArray(new DynamicObject[0]));
                batchSavePermClass(new_Report_Chapters);
            } catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * When the chapter has a document url, the document is copied to a new file tied to the
     * fidm_reportdesign form and the new chapter id, and url is pointed at the copy. A chapter
     * without a url is left unchanged.
     */
    private static void copyChapterFile(DynamicObject newChapter) {
        String docUrl = newChapter.getString("url");
        String docName = newChapter.getString("name");
        if(StringUtils.isNotEmpty(docUrl)){
            Map<String,Object> filePathDataMap=new HashMap<>(4);
            filePathDataMap.put("appId","fidm");
            filePathDataMap.put("formId","fidm_reportdesign");
            filePathDataMap.put("pkId",newChapter.getLong("id"));
            String url = DisclosureFileHelper.saveAsNew(docUrl, docName, filePathDataMap);
            newChapter.set("url", url);
        }
    }

    /**
     * Replaces each module row of a cloned chapter with a row pointing at a freshly cloned module
     * repository record. The clones are only collected in newModuleList; the caller saves them.
     */
    private static void copyChapterModule(DynamicObject newChapter, List<DynamicObject> newModuleList) {
        DynamicObjectCollection chapterModuleList = newChapter.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(chapterModuleList)){
            return;
        }
        Date date = new Date();
        Map<Long, DynamicObject> map = new HashMap<>(chapterModuleList.size());
        // One global id is allocated per module row in a single call, and seq walks the ids and
        // the rows in step.
        long[] ids = GlobalIdUtil.genGlobalLongIds(chapterModuleList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        int seq = 0;
        for (DynamicObject module : chapterModuleList) {
            DynamicObject oldModule  = BusinessDataServiceHelper.loadSingle(module.getLong("module.id"), "fidm_modulerepository");
            DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
            newModule.set("id", ids[seq]);
            newModule.set("createtime", date);
            newModule.set("modifytime", date);
            String propertiesStr = newModule.getString("properties");
            // Blank properties and the literal text "null" are skipped before JSON parsing.
            if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                JSONObject jsonObject = JSON.parseObject(propertiesStr);
                String itemId = jsonObject.getString("id");
                // string为空不能用
                if (StringUtils.isNotEmpty(itemId)) {
                    // The JSON "id" is rewritten to the new module's id only when one was present,
                    // so the copied properties refer to their own module.
                    jsonObject.put("id", newModule.getString("id"));
                    newModule.set("properties", jsonObject.toJSONString());
                }
            }
            newModuleList.add(newModule);
            // The old row is kept per new id so that its key can be carried over after the
            // collection is cleared.
            map.put(ids[seq], module);
            seq++;
        }

        // Clearing has to wait until after the loop, which reads the old rows.
        chapterModuleList.clear();

        // Rows are rebuilt in id order, which matches the original row order, and each keeps its
        // original key.
        for (Long id : ids) {
            DynamicObject newDyn = new DynamicObject(chapterModuleList.getDynamicObjectType());
            newDyn.set("module",id);
            newDyn.set("key",map.get(id).get("key"));
            chapterModuleList.add(newDyn);
        }
    }

    /**
     * 删除报告的章节及对应的组件
     * @param reportId
     */
    public static void delChapterModule(Long reportId){
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection reportChapterList = report.getDynamicObjectCollection("entryentity");
        if(reportChapterList.isEmpty()){
            return;
        }

        List<Long> chapterIds = new ArrayList<>();
        for(DynamicObject dyn:reportChapterList){
            Long chapterId = dyn.getLong("chapter.id");
            // Chapters that no longer exist are skipped. Modules are deleted chapter by chapter,
            // and chapters are deleted together afterwards. The report's own entry rows are not
            // touched here.
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            if (Objects.isNull(chapter)){
                continue;
            }
            chapterIds.add(chapterId);
            DynamicObjectCollection chapterModuleList = chapter.getDynamicObjectCollection("entryentity");
            List<Long> moduleIds = chapterModuleList.stream().map(v -> v.getLong("module.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(moduleIds)){
                DeleteServiceHelper.delete("fidm_modulerepository",new QFilter("id", "in", moduleIds).toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(chapterIds)){
            DeleteServiceHelper.delete("fidm_chapter",new QFilter("id", "in", chapterIds).toArray());
        }
    }

    /**
     * Resets the clone's identity and workflow fields. It gets a new global id, loses its template
     * link and preview url, and takes the current user and time as creator and modifier. Commit
     * status is set to "A", and commit and send-back data are cleared.
     */
    private static void buildNewInstanceParams(DynamicObject newChapter){
        Long newChapterId = GlobalIdUtil.genGlobalLongId();
        newChapter.set("id",newChapterId);
        newChapter.set("template",null);
        newChapter.set("previewurl",null);
        newChapter.set("creator", RequestContext.get().getCurrUserId());
        newChapter.set("createtime",new Date());
        newChapter.set("modifier", RequestContext.get().getCurrUserId());
        newChapter.set("modifytime",new Date());
        newChapter.set("commitstatus","A");
        newChapter.set("commitor",null);
        newChapter.set("committime",null);
        newChapter.set("sendbacker",null);
        newChapter.set("sendbacktime",null);
    }

    /**
     * Does nothing for a null chapter id. The perm value is passed through as a custom parameter.
     * Closing the modal form calls back the plugin with action "REPORTCHAPTER_BASEINFO_CLOSED".
     */
    public static void openReportChapterEditView(AbstractFormPlugin plugin,Long chapterId,String perm){
        if (Objects.isNull(chapterId)){
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isReportChapterBaseInfo", "1");
        formShowParameter.setCustomParam("perm", perm);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "REPORTCHAPTER_BASEINFO_CLOSED"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息", "DesignChapterHelper_13", "fi-bcm-formplugin",new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Creates one bcm_permclass_entity per new chapter that has a permission class, recording the
     * entity name, model id, chapter id and class. The save runs only when at least one such
     * record exists.
     */
    private static void batchSavePermClass(List<DynamicObject> newChapterDynList) {
        List<DynamicObject> entityList = new ArrayList<>(newChapterDynList.size());
        for (DynamicObject newChapterDyn : newChapterDynList) {
            if (newChapterDyn.get(PERMCLASS) != null) {
                // 设置权限信息
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entity.set("entityname", newChapterDyn.getDataEntityType().getName());
                entity.set("fidmmodel", newChapterDyn.getLong(MODEL + ".id"));
                entity.set("entityid", newChapterDyn.getLong("id"));
                entity.set("permclass", newChapterDyn.get(PERMCLASS));
                entityList.add(entity);
            }
        }

        if (entityList.size() != 0) {
            SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));
        }
    }

    private static List<Long> getNoPermChapterIds(Long fidmModelId) {
        List<Long> noPermIds = new ArrayList<>();

        // Takes the ids listed under key "1" in the permission map for this model and the current
        // user.
        noPermIds.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter",fidmModelId, RequestContext.get().getCurrUserId()).get("1"));
        return noPermIds ;
    }
}
