/*
 * Copies disclosure templates, chapters and variables as new records stamped with the current user
 * and time. copyTempalte clones a template and passes the source template's id to the private
 * copyChapter. That method clones the chapters of that template, and each chapter copy then gets a
 * copied document file, copied variables, copied data sets with their child rows, and copied
 * modules. The public copyChapter fills an existing chapter from another one through the same four
 * helpers, and the public copyVariable copies one variable with no chapter. Both chapter-copying
 * entry points work inside a required transaction and mark it for rollback on any exception.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

public class DiscTemplateUtil {

    /**
     * Clones the source template and gives the clone the new number and name, the current user as
     * creator and modifier, one shared timestamp and status "0". It saves the clone and then
     * copies the source template's chapters onto it. Any exception marks the transaction for
     * rollback and is rethrown as a KDBizException carrying only the original message.
     */
    public static void copyTempalte(DynamicObject sourceTemplateDy, String newNumber, String newName){
        try(TXHandle tx = TX.required()){
            try{
                // A bos_user object with only its id set, used as the creator and modifier
                // reference on every record copied in this call.
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", RequestContext.get().getCurrUserId());
                Date date = new Date();
                CloneUtils cloneUtils = new CloneUtils(true, true);
                DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(sourceTemplateDy);
                newTemplate.set("number", newNumber);
                newTemplate.set("name", newName);
                newTemplate.set("creator", user);
                newTemplate.set("createtime", date);
                newTemplate.set("modifier", user);
                newTemplate.set("modifytime", date);
                newTemplate.set("status", "0");
                SaveServiceHelper.save(new DynamicObject[]{newTemplate});
                // Chapters are found by the source template's id, not the clone's.
                long oldTemplateId = sourceTemplateDy.getLong("id");
                copyChapter(cloneUtils, oldTemplateId, newTemplate, user, date);
            } catch (Exception e){
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads each chapter whose template is the old template and clones it with a fresh global id
     * pointing at the new template. It clears the preview url, commit, send-back and permclass
     * fields and resets commitstatus to "A". For each chapter the file, variables, data sets and
     * modules are copied before the next chapter starts. All new chapters are saved together at
     * the end, after copyChapterModule, because that call rebuilds the chapter's entryentity rows
     * in memory only.
     */
    private static void copyChapter(CloneUtils cloneUtils, long oldTemplateId,
                                    DynamicObject newTemplate, DynamicObject user, Date date) {
        QFilter qFilter = new QFilter("template", "=", oldTemplateId);
        // Ids are queried first and then loaded by id with the full chapter entity type, so the
        // clones carry every field and entry row, not just the queried id column.
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_chapter", "id", qFilter.toArray())
                .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        List<DynamicObject> newValues = new ArrayList<>(oldChapters.length);
        user.set("id", RequestContext.get().getCurrUserId());
        for (DynamicObject dy : oldChapters) {
            DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
            long oldChapterId = dy.getLong("id");
            long newChapterId = GlobalIdUtil.genGlobalLongId();
            // The new id must be set before copyChapterFile, which stores the document copy under
            // the chapter's current id.
            newChapter.set("id", newChapterId);
            newChapter.set("template", newTemplate);
            newChapter.set("previewurl", null);
            newChapter.set("creator", user);
            newChapter.set("createtime", date);
            newChapter.set("modifier", user);
            newChapter.set("modifytime", date);
            newChapter.set("commitstatus", "A");
            newChapter.set("commitor", null);
            newChapter.set("committime", null);
            newChapter.set("sendbacker", null);
            newChapter.set("sendbacktime", null);
            newChapter.set("permclass", null);
            newValues.add(newChapter);
            copyChapterFile(newChapter);
            copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);
            copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);
            copyChapterModule(cloneUtils, oldChapterId, newChapter, user, date);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
    }

    /**
     * Fills the existing chapter newChapterId with copies of oldChapterId's document, variables,
     * data sets and modules. It returns without doing anything if either chapter cannot be loaded.
     * The old url is set on the new chapter first so that copyChapterFile duplicates the old
     * chapter's document. Variables and data sets the new chapter already has are not removed; the
     * copies are added alongside them. The chapter is saved last, with the same rollback and
     * rethrow as copyTempalte.
     */
    public static void copyChapter(Long oldChapterId, Long newChapterId) {
        DynamicObject oldChapterDy = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        if( oldChapterDy == null){
            return;
        }
        DynamicObject newChapterDy = BusinessDataServiceHelper.loadSingle(newChapterId, "fidm_chapter");
        if( newChapterDy == null){
            return;
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        newChapterDy.set("url",oldChapterDy.getString("url"));
        newChapterDy.set("permclass", null);

        try(TXHandle tx = TX.required()){
            try {
                copyChapterFile(newChapterDy);
                copyVariable(cloneUtils, oldChapterId.longValue(), newChapterId.longValue(), user, date);
                copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);
                copyChapterModule(cloneUtils, oldChapterId, newChapterDy, user, date);
                SaveServiceHelper.save(new DynamicObject[]{newChapterDy});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Copies one variable under a new global id, number and name with chapterid 0, stamped with
     * the current user and time, and saves it at once; this method opens no transaction of its
     * own.
     */
    public static void copyVariable(Long oldValId, String newNumber, String newName) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        DynamicObject oldVariable = BusinessDataServiceHelper.loadSingle(oldValId, "fidm_disc_variable");
		DynamicObject newVariable = (DynamicObject) cloneUtils.clone(oldVariable);
		Long newId = GlobalIdUtil.genGlobalLongId();
		newVariable.set("id", newId);
		newVariable.set("number", newNumber);
		newVariable.set("name", newName);
		newVariable.set("chapterid", 0L);
		newVariable.set("creator", user);
		newVariable.set("createdate", date);
		newVariable.set("modifier", user);
		newVariable.set("modifydate", date);
		SaveServiceHelper.save(new DynamicObject[]{newVariable});
    }

    private static void copyChapterFile(DynamicObject newChapter){
        // store a copy of the chapter document for the new chapter and point its url at the copy
        String docUrl = newChapter.getString("url");
        String docName = newChapter.getString("name");
        // With an empty url nothing is written and the chapter keeps its value. pkId is the
        // chapter's current id, which is why callers assign the new id before calling.
        if(StringUtils.isNotEmpty(docUrl)){
            Map<String,Object> filePathDataMap = new HashMap<String,Object>(4);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", "fidm_reportdesign");
            filePathDataMap.put("pkId", newChapter.getLong("id"));

            String url = DisclosureFileHelper.saveAsNew(docUrl, docName, filePathDataMap);
            newChapter.set("url", url);
        }
    }

    /**
     * Clones every variable whose chapterid is the old chapter, giving each a fresh global id, the
     * new chapter id and the current user and time, and saves them in one call.
     */
    private static  void copyVariable(CloneUtils cloneUtils, long oldChapterId,
                                     long newChapterId, DynamicObject user, Date date) {
        QFilter qFilter = new QFilter("chapterid", "=", oldChapterId);
        DynamicObject[] oldVariables = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_disc_variable", "id", qFilter.toArray())
                        .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_disc_variable"));
        List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);
        for (DynamicObject dy : oldVariables) {
            DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newVariable.set("id", newId);
            newVariable.set("chapterid", newChapterId);
            newVariable.set("creator", user);
            newVariable.set("createdate", date);
            newVariable.set("modifier", user);
            newVariable.set("modifydate", date);
            newValues.add(newVariable);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
    }

    /**
     * Copies the old chapter's data sets, then the rows of fidm_dataset_single,
     * fidm_dataset_variable and fidm_dataset_multivalue that belong to them. The data sets are
     * saved first. Each child row's dataset reference is then switched to the matching clone
     * through oldDataSetId2new.
     */
    private static  void copyDataSet(CloneUtils cloneUtils, long oldChapterId,
                                      long newChapterId, DynamicObject user, Date date) {
        QFilter qFilter = new QFilter("chapterid", "=", oldChapterId);
        DynamicObject[] oldDataSets = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset", "id", qFilter.toArray())
                        .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset"));
        // Maps each old data set id to its clone. The key set filters the child queries below. For
        // example, a child row whose dataset.id is 101 is given the clone stored under 101, which
        // carries the new global id.
        Map<Long, DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);
        for (DynamicObject dy : oldDataSets) {
            DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSet.set("id", newId);
            newDataSet.set("chapterid", newChapterId);
            newDataSet.set("creator", user);
            newDataSet.set("createtime", date);
            newDataSet.set("modifier", user);
            newDataSet.set("modifytime", date);
            oldDataSetId2new.put(dy.getLong("id"), newDataSet);
        }
        SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[0]));

        DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_single", "id",
                                new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
                        .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_single"));
        List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetSingles) {
            DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetSingle.set("id", newId);
            // Child rows keep all other cloned values; only their id and parent change, and they
            // get no creator or time stamps.
            newDataSetSingle.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetSingles.add(newDataSetSingle);
        }
        SaveServiceHelper.save(newDataSetSingles.toArray(new DynamicObject[0]));

        DynamicObject[] oldDataSetVars = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_variable", "id",
                                new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
                        .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_variable"));
        List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetVars) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetVars.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetVars.toArray(new DynamicObject[0]));

        //fidm_dataset_multivalue
        DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_multivalue", "id",
                                new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
                        .stream().map(c -> c.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue"));
        List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetMultivalues) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetMultivalues.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetMultivalues.toArray(new DynamicObject[0]));
    }

    /**
     * Replaces the new chapter's cloned module entries with entries that point at fresh copies of
     * the modules. The old chapter is reloaded, and distinct non-zero module ids are taken from
     * its entryentity rows. For example, rows with modules [7, 7, 0] give one module copy and one
     * new row. When no id remains, the entries cloned with the chapter stay as they are. Module
     * copies are saved here, but the rebuilt rows persist only when the caller saves the chapter.
     */
    private static  void copyChapterModule(CloneUtils cloneUtils, long oldChapterId, DynamicObject newChapter,
                                           DynamicObject user, Date date) {
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
        List<Long> moduleIds = oldChapterModules.stream().map(e -> e.getLong("module.id"))
                .filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        if(moduleIds.size() > 0){
            newChapterModules.clear();
            List<DynamicObject> saveNewModules = new ArrayList<>(10);
            DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            for (DynamicObject oldModule : oldModuleList){
                DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
                Long newId = GlobalIdUtil.genGlobalLongId();
                newModule.set("id", newId);
                newModule.set("creator", user);
                newModule.set("createtime", date);
                newModule.set("modifier", user);
                newModule.set("modifytime", date);
                String propertiesStr = newModule.getString("properties");
                // The text "null" is treated like an empty value. When the properties JSON has an
                // id, it is rewritten to the copy's own new id.
                if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                    JSONObject jsonObject = JSON.parseObject(propertiesStr);
                    String itemId = jsonObject.getString("id");
                    if (StringUtils.isNotEmpty(itemId)) {
                        jsonObject.put("id", newId.toString());
                        newModule.set("properties", jsonObject.toJSONString());
                    }
                }
                saveNewModules.add(newModule);

                // keep the key the old chapter used for this module
                String moduleKey = "";
                DynamicObject oldChapterModule = oldChapterModules.stream()
                        .filter(x-> Objects.equals(x.getString("module.id"), oldModule.getString("id"))).findAny().orElse(null);
                if (oldChapterModule != null) {
                    moduleKey = oldChapterModule.getString("key");
                }
                DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
                dyn.set("module", newId);
                dyn.set("key", moduleKey);
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                newChapterModules.add(dyn);
            }
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
        }
    }
}
