/*
 * Serves the disclosure chapter editor on the server side. It reads chapter, template and report
 * records by id, and turns a chapter's stored entry rows into the JSON component and bookmark
 * lists that the Vue front end loads. While doing so it refreshes each component's dataset node
 * against the dataset's current definition and collects warnings in a list the caller supplies. On
 * save it validates every component's dataset expression, rebuilds the chapter's entry rows in the
 * editor's order, and replaces the referenced module repository rows in one transaction together
 * with the chapter and template. Further helpers build dataset and formula selection results,
 * prepare new components from stored modules, wrap errors and chapter details for the page, and
 * create a default chapter for a template; all methods are static and share only a logger.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 信息披露辅助类
 */
public class DisclosureServiceHelper {

    /**
     * Shared static logger that the lookup, refresh, save and error paths use to record missing
     * records and failures before an exception is thrown or a tip is collected.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureServiceHelper.class);
    /**
     * 根据id获取章节定义数据
     *
     * @param chapterId
     * @return
     */
    public static DynamicObject getChapter(Long chapterId) {
        // Delegates with showException set to true, so a missing chapter raises a KDBizException
        // instead of returning null.
        return getChapter(chapterId, true);
    }

    /**
     * 根据id获取章节定义数据
     *
     * @param chapterId
     * @return
     */
    public static DynamicObject getChapter(Long chapterId, boolean showException) {
        // Reads one chapter row with its template's id, number and name through the query service;
        // with showException false a missing id yields null, which the caller must then handle.
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,url,previewurl,template.id,template.number,template.name",
                new QFilter("id", "=", chapterId).toArray());
        if (showException && chapterDy == null) {
            logger.error("dm chapter id not exist:" + chapterId);
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        return chapterDy;
    }

    /**
     * 根据id获取报告模板数据
     *
     * @param templateId
     * @return
     */
    public static DynamicObject getTemplate(Long templateId) {
        // Delegates with showException set to true, so a missing template raises a KDBizException
        // instead of returning null.
        return getTemplate(templateId, true);
    }

    /**
     * 根据id获取报告模板数据
     *
     * @param templateId
     * @return
     */
    public static DynamicObject getTemplate(Long templateId, boolean showException) {
        // Selects the template's id, number, name and owning model id; with showException false a
        // missing id returns null instead of logging and throwing.
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_template", "id,number,name,model.id",
                new QFilter("id", "=", templateId).toArray());
        if (showException &&  chapterDy == null) {
            logger.error("dm  templateId not exist:" + templateId);
            throw new KDBizException(ResManager.loadKDString("报告模板数据不存在", "DisclosureServiceHelper_7", "fi-bcm-formplugin"));
        }
        return chapterDy;
    }

    /**
     * 根据id获取报告定义数据
     *
     * @param reportId
     * @return
     */
    public static DynamicObject getReport(Long reportId) {
        // Delegates with showException set to true, so a missing report raises a KDBizException
        // instead of returning null.
        return getReport(reportId, true);
    }

    /**
     * 根据id获取报告定义数据
     *
     * @param reportId
     * @return
     */
    public static DynamicObject getReport(Long reportId, boolean showException) {
        // Selects the report's name, document URL, status and edit flag; with showException false
        // a missing id returns null instead of logging and throwing.
        DynamicObject reportDy = QueryServiceHelper.queryOne("fidm_report", "id,name,docurl,status,isedit",
                new QFilter("id", "=", reportId).toArray());
        if (showException && reportDy == null) {
            logger.error("report id not exist:" + reportId);
            throw new KDBizException(ResManager.loadKDString("我的报告数据不存在", "DisclosureServiceHelper_8", "fi-bcm-formplugin"));
        }
        return reportDy;
    }

    /**
     * 提示信息
     * @param message
     * @return
     */
    public static JSONObject dataInfo( String message) {
        // Pairs the message with the current language tag from getI18n before handing both to
        // DisclosureVueHelper.
        return DisclosureVueHelper.dataInfo(message,getI18n());
    }

    /**
     * vue初始化
     *
     * @param chapterId
     * @return
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // Assembles the editor payload from the chapter's components and bookmarks, the
        // chapter-local and model-wide variable and dataset trees, the model's dimensions and the
        // module list fetched with the argument "1". strTips is filled as a side effect while
        // component datasets are refreshed, so the caller can show those warnings after this
        // returns.
        Map<String, Object> dataInit = getDataInit(dmModelId, chapterId, isReset, strTips);
        List<Map<String, String>> localVarList = VariableService.getChapterTreeList(dmModelId, chapterId);
        List<Map<String, String>> gbVarList = VariableService.getVariableTreeList(dmModelId);
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId);
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId, "1");
        return DisclosureVueHelper.dataInit(dataInit.get("itemList"),
                dataInit.get("bookmarkList"),
                null,
                gbVarList,
                localVarList,
                gbDatasetList,
                localDatasetList,
                dimList,
                moduleList,
                getI18n(), isReset);
    }

    /**
     * 处理章节组件数据
     *
     * @param chapterId
     * @return
     */
    public static Map<String, Object> getDataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // Returns a map with exactly two keys, itemList and bookmarkList; with isReset true both
        // lists are empty, which gives the editor a blank chapter.
        Map<String, Object> result = new HashMap<>(5);
        // Called only for its check: it throws when the chapter id does not exist, before any
        // entry rows are loaded.
        getChapter(chapterId);
        List<JSONObject> realModules = new ArrayList<>(2);
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        if (!isReset) {
            // Loads the chapter's entry rows together with the referenced module's type, number,
            // name and properties, so each row can yield both a component and a bookmark.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                    "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties",
                    new QFilter("id", "=", chapterId).toArray());
            if (dynamicObject != null) {
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject m : modules) {
                    Map<String, Object> moduleMap = new HashMap<>(2);
                    moduleMap.put("id", m.getString("module.id"));
                    moduleMap.put("number", m.getString("module.number"));
                    moduleMap.put("name", m.getString("module.name"));
                    moduleMap.put("properties", m.getString("module.properties"));
                    // Converts each stored module map into the current component JSON layout; a
                    // null result leaves that row out of itemList.
                    JSONObject newModule = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
                    if (newModule != null) {
                        // Refreshes the component's dataset node in place against the dataset's
                        // current definition and appends any warning to strTips; the same JSON
                        // object is then added to itemList.
                        resetDatasetNode(dmModelId, chapterId, newModule, strTips);
                        realModules.add(newModule);
                    }
                    // A bookmark is added for every entry row, even when its component could not
                    // be converted, so bookmarkList can hold itemIds with no matching item.
                    Map<String, Object> bookmark = new HashMap<>(2);
                    bookmark.put("itemId", m.getString("module.id"));
                    bookmark.put("key", m.getString("key"));
                    bookmarkList.add(bookmark);
                }
            }
        }
        result.put("itemList", realModules);
        result.put("bookmarkList", bookmarkList);
        return result;
    }

    /**
     * 获取数据集节点
     */
    private static boolean resetDatasetNode(Long dmModelId, Long chapterId, JSONObject newModule, List<String> strTips) {
        // Rebuilds a component's dataset part: it creates a fresh dataset node, carries the user's
        // chosen variable values and dimension members across by number, flags changed columns,
        // and writes the result back into the component's existing dataset object. It returns
        // false only when there is no component, no dataset, or the dataset no longer resolves.
        if (newModule == null) {
            return false;
        }
        JSONObject oldDataSet = newModule.getJSONObject("dataset");
        if (oldDataSet == null) {
            return false;
        }
        String msg = "";
        // The old parameter arrays are read before anything is rebuilt, so the user's earlier
        // choices can still be matched against the new node.
        JSONArray oldVarParamsObject = oldDataSet.getJSONArray("varParams");
        JSONArray oldDimParamsObject = oldDataSet.getJSONArray("dimParams");
        JSONObject newDataSet = null;
        JSONArray varParamsObject = null;
        JSONArray dimParamsObject = null;
        // 取当前数据源最新模型
        Long datasetId = oldDataSet.getLong("id");
        String moduleName = newModule.getString("name");
        try {
            // May throw KDBizException, for example when column parsing fails; that is caught
            // below and turned into a tip instead of stopping the whole chapter from loading.
            newDataSet = createDataSouceNode(dmModelId, chapterId, datasetId);
            if (newDataSet == null) {
                return false;
            }
            varParamsObject = newDataSet.getJSONArray("varParams");
            if (oldVarParamsObject != null && varParamsObject != null) {
                // Matches variables by number. Example: old varParams [{number V1, modifyvalue
                // 2023}] against new [{number V1}, {number V2}] leaves V1 with modifyvalue 2023,
                // while V2 keeps the null value the fresh node starts with.
                for (Object object : varParamsObject) {
                    JSONObject varJsonObject = (JSONObject) object;
                    Object find = oldVarParamsObject.stream().filter(m -> ((JSONObject) m).getString("number").equals(varJsonObject.getString("number"))).findAny().orElse(null);
                    if (find != null) {
                        JSONObject findObject = (JSONObject) find;
                        // An empty old modifyvalue is not copied, so the new node keeps its null
                        // value instead of an empty string.
                        if (findObject != null && StringUtils.isNotEmpty(findObject.getString("modifyvalue"))) {
                            varJsonObject.put("modifyvalue", findObject.getString("modifyvalue"));
                        }
                    }
                }
            }

            dimParamsObject = newDataSet.getJSONArray("dimParams");
            if (oldDimParamsObject != null && dimParamsObject != null) {
                // Dimensions are matched the same way, by number; only the old selected member
                // object is carried over, and the rest of the dimension data comes from the fresh
                // node.
                for (Object object : dimParamsObject) {
                    JSONObject dimJsonObject = (JSONObject) object;
                    Object find = oldDimParamsObject.stream().filter(m -> ((JSONObject) m).getString("number").equals(dimJsonObject.getString("number"))).findAny().orElse(null);
                    if (find != null) {
                        JSONObject findObject = (JSONObject) find;
                        if (findObject != null) {
                            JSONObject oldMemberOject = findObject.getJSONObject("member");
                            if (oldMemberOject != null) {
                                dimJsonObject.put("member", oldMemberOject);
                            }
                        }
                    }
                }
            }

            // A false result means the sets of column numbers differ between the stored detail and
            // the new columns, or one side is missing. The refresh still goes ahead, but the user
            // is warned with the component name.
            if (!checkDatasetChange(oldDataSet, newDataSet)) {
                msg = String.format(ResManager.loadKDString("%s组件的数据集，公式发生变化，请关注！", "DisclosureServiceHelper_6", "fi-bcm-formplugin"), moduleName);
                strTips.add(msg);
            }
        } catch (KDBizException kdEx) {
            // The tip is prefixed with the component name so the user can tell which component
            // failed; execution still continues to the write-back below.
            logger.error("resetDatasetNode fail:" + kdEx);
            msg = moduleName + ":" + kdEx.getMessage();
            strTips.add(msg);
        }
        // Parameters are written back only when they were rebuilt, so after an early failure the
        // stored arrays stay as they were.
        if (varParamsObject != null) {
            oldDataSet.put("varParams", varParamsObject);
        }
        if (dimParamsObject != null) {
            oldDataSet.put("dimParams", dimParamsObject);
        }
        // The stored column list lives under detail while the fresh node keeps it under columns;
        // checkDatasetChange compares exactly these two keys.
        oldDataSet.put("detail", DisclosureJsonHelper.getJSONArray(newDataSet, "columns"));
        return true;
    }

    /**
     * Returns true only when both column arrays exist and every column number in each array is
     * found in the other; order, duplicates and other column attributes are ignored. Example: old
     * A,B against new A,B,C gives false because C has no match in the old list.
     */
    private static boolean checkDatasetChange(JSONObject oldDataSet, JSONObject newDataSet) {
        // 字段数量和内容（columns）
        JSONArray oldColumns = DisclosureJsonHelper.getJSONArray(oldDataSet, "detail");
        JSONArray newColumns = DisclosureJsonHelper.getJSONArray(newDataSet, "columns");
        if (oldColumns != null && newColumns != null) {
            for (Object old : oldColumns) {
                JSONObject oldColumn = (JSONObject) old;
                Object find = newColumns.stream().filter(m -> ((JSONObject) m).getString("number").equals(oldColumn.getString("number"))).findAny().orElse(null);
                if (find == null) {
                    return false;
                }
            }
            for (Object newC : newColumns) {
                JSONObject newColumn = (JSONObject) newC;
                Object find = oldColumns.stream().filter(m -> ((JSONObject) m).getString("number").equals(newColumn.getString("number"))).findAny().orElse(null);
                if (find == null) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * 保存处理
     *
     * @param chapterId
     * @param saveOperation
     * @param eventArgs
     * @return
     */
    public static Tuple<Boolean, String> save(Long dmModelId, Long chapterId, ISaveOperation saveOperation, String eventArgs) {
        // eventArgs is the editor's JSON: itemList holds the components in display order, and
        // bookmarkList holds pairs of itemId and bookmark key.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray bookmarkList = jsonObject.getJSONArray("bookmarkList");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Collects the non-zero module ids referenced by the chapter before the entries are
        // rebuilt; these repository rows are deleted below, so a component removed in the editor
        // also loses its stored module.
        List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        // Old bookmarks are captured before the entry collection is cleared, so saveToModule can
        // still fall back to a component's previous key.
        List<Map<String, Object>> oldBookmarkList = chapterModules.stream().map(e -> {
            Map<String, Object> bookmark = new HashMap<>(2);
            bookmark.put("itemId", e.getLong("module.id"));
            bookmark.put("key", e.getString("key"));
            return bookmark;
        }).collect(Collectors.toList());
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");
        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);
        // Clears the entry rows in place; they are rebuilt one per item in itemList order, so the
        // saved chapter holds exactly the components sent by the editor.
        chapterModules.clear();
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            // Validates the component's dataset expression first; a failure throws with the
            // component name and stops the save before anything is written.
            checkItemObject(dmModelId, itemObject);
            //获取组件信息
            saveToModule(deleteModules, chapterModules, saveModules, itemObject, bookmarkList, oldBookmarkList);
        }
        // The template's modify time is stamped along with the chapter's, so saving any chapter
        // also marks its template as changed.
        template.set("modifytime", TimeServiceHelper.now());
        if (saveModules.size() > 0) {
            // Adds the ids of the components being saved, so both the old and the current modules
            // are deleted; the current ones are then inserted fresh under the same ids.
            moduleIds.addAll(saveModules.stream().map(e -> e.getLong("id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }
        // The document URL is obtained from the caller's save operation before the transaction
        // opens, so if this throws nothing has been written.
        String newFileUrl = saveOperation.getUrl(chapter);
        chapter.set("url", newFileUrl);
        chapter.set("modifytime", TimeServiceHelper.now());
        // The delete and the three saves share one required transaction. Any exception marks it
        // for rollback and is rethrown as KDBizException carrying the original message, so a
        // partial save is not committed.
        try (TXHandle tx = TX.required()) {
            try {
                // With no module ids there is nothing to delete, so the delete call is skipped.
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // Always returns true together with the new URL; failures surface as exceptions, not as a
        // false flag.
        return new Tuple<Boolean, String>(true, newFileUrl);
    }

    /**
     * 生成指定位置章节组件
     *
     * @param deleteModules 待删除组件列表
     * @param chapterModules 指创建的模块集合
     * @param saveModules 保存章节的组件列表
     * @param itemObject 模块的json对象
     */
    private static void saveToModule(List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules, JSONObject itemObject, JSONArray bookmarkList, List<Map<String, Object>> oldBookmarkList) {
        // Turns one editor item into a module repository object plus a chapter entry row that
        // points to it. The bookmark key comes from the new bookmarkList, then from the chapter's
        // previous bookmarks, and is otherwise left empty.
        logger.info("saveToModule itemObject:" + (itemObject==null?"null":itemObject.toJSONString()));
        Long itemId = itemObject.getLong("id");
        String bookmarkKey = "";
        // The item id is compared as text with each bookmark's itemId string, and the first match
        // wins.
        for (Object bookmark : bookmarkList) {
            JSONObject bookmarkObject = (JSONObject) bookmark;
            if (itemId.toString().equals(bookmarkObject.getString("itemId"))) {
                bookmarkKey = bookmarkObject.getString("key");
                break;
            }
        }
        if (StringUtil.isEmptyString(bookmarkKey)) {
            // Fallback for items that have no key in the new list: the key the item had before
            // this save is kept.
            Map<String, Object> findBookmark = oldBookmarkList.stream().filter(m -> m.get("itemId").toString().equals(itemId.toString())).findAny().orElse(null);
            if (findBookmark != null) {
                bookmarkKey = findBookmark.get("key").toString();
            }
        }
        // A new object is built under the editor's id instead of being loaded; the old row with
        // that id is deleted in the same transaction before this one is saved.
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", itemId);
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        module.set("type", itemObject.getString("type"));
        // datasetid falls back to 0 when the item has no dataset or the dataset has no id.
        module.set("datasetid", DisclosureJsonHelper.getValue(itemObject, "dataset", "id", 0L));
        module.set("scope", "1");
        // The whole item JSON is stored as properties, which is what getDataInit later reads back
        // and converts.
        module.set("properties", itemObject.toJSONString());
        // copyfrom is filled by moduleAddItem with the source module, and is written here only
        // when a positive id is present.
        Long copyfrom = DisclosureJsonHelper.getValue(itemObject, "copyfrom", "id", 0L);
        if (copyfrom != null && copyfrom > 0L) {
            module.set("copyfrom", copyfrom);
        }
        deleteModules.add(itemId);
        // The entry row is created from the collection's own type so it matches the chapter's
        // entry structure, and it receives a new global id on every save.
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemId);
        dyn.set("key", bookmarkKey);
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);
        saveModules.add(module);
    }

    /**
     * Validates a component's dataset expression against the variable values chosen for it. A null
     * item, a missing dataset, or a dataset id that is absent or not positive passes without any
     * check.
     */
    private static void checkItemObject(Long dmModelId, JSONObject itemObject) {
        if (itemObject == null)
            return;
        String moduleName = itemObject.getString("name");
        try {
            JSONObject dataset = itemObject.getJSONObject("dataset");
            if (dataset == null)
                return;
            Long datasetId = dataset.getLong("id");
            if (datasetId != null && datasetId > 0) {
                // 判断变量和参数是都填写值。
                Map<String, Object> varParams = getVarParams(dmModelId, datasetId, dataset.getJSONArray("datasetFilterItems"));
                long datasetMutId = 0;
                // A formula object with an id selects the expression check that also takes that
                // formula id; otherwise the dataset's own expression is checked.
                if (dataset.getJSONObject("formula") != null && dataset.getJSONObject("formula").containsKey("id")) {
                    datasetMutId = dataset.getJSONObject("formula").getLong("id");
                }
                if (datasetMutId > 0) {
                    DatasetExpressionHelper.checkExpression(dmModelId, datasetId, datasetMutId, varParams);
                } else {
                    DatasetExpressionHelper.checkExpression(dmModelId, datasetId, varParams);
                }
            }
        } catch (KDBizException e) {
            String tips = moduleName + ":";
            tips += e.getMessage();
            throw new KDBizException(tips);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Builds the variable values used for the expression check, keyed by variable number. When the
     * filter items are null, or none of them carries a non-empty modifyvalue, it returns an empty
     * map without reading the dataset.
     */
    private static Map<String, Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varParamsObject) {
        // HashMap accepts null values, so a variable whose chosen value or default is null is
        // kept with a null value.
        Map<String, Object> varParams = new HashMap<>(2);
        if (Objects.isNull(varParamsObject)) {
            return varParams;
        }
        // 判断数据集参数是否有变化
        boolean isNeedRepalce = false;
        for (Object varObject : varParamsObject) {
            JSONObject varJsonObject = (JSONObject) varObject;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if (Objects.nonNull(modifyvalue) && !StringUtil.isEmptyString(modifyvalue.toString())) {
                isNeedRepalce = true;
                break;
            }
        }
        if (!isNeedRepalce) {
            return varParams;
        }
        // The chapter id stays 0 when the dataset cannot be read, and is passed to the variable
        // lookup as is.
        Long chapterId = 0L;
        DynamicObject dataset = DMDataReader.getDataSet(datasetId, false);
        if (Objects.nonNull(dataset)) {
            chapterId = dataset.getLong("chapterId");
        }
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        // 提取数据集中变量,不需要考虑子集中变量，工作汇报变量
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        // 设置参数和成员
        if (varSourceList.size() == 0) {
            return varParams;
        }
        // 只考虑数据集中变量
        for (Map<String, Object> varObject : varSourceList) {
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            // Variables without a number cannot be matched or used as keys, so they are skipped.
            if (StringUtils.isEmpty(number)){
                continue;
            }
            // 寻找新维度是否在老维度中。
            JSONObject findDim = null;
            // Linear search over the filter items; the first item with the same number is used.
            for (Object object : varParamsObject) {
                JSONObject varJsonObject = (JSONObject) object;
                if (number.equals(varJsonObject.get("number"))) {
                    findDim = varJsonObject;
                    break;
                }
            }
            // 老数据集中有，需要替换语义取值
            if (findDim != null) {
                Object modifyvalue = findDim.get("modifyvalue");
                if (modifyvalue != null && !StringUtil.isEmptyString(modifyvalue.toString())) {
                    if (modifyvalue instanceof Map) {
                        // A map without a number key also falls back to the default value.
                        if (((Map) modifyvalue).containsKey("number")) {
                            varParams.put(number, ((Map) modifyvalue).get("number"));
                        } else {
                            varParams.put(number, defaultvalue);
                        }
                    } else {
                        varParams.put(number, modifyvalue);
                    }
                } else {
                    varParams.put(number, defaultvalue);
                }
            } else {
                varParams.put(number, defaultvalue);
            }
        }
        return varParams;
    }


    /**
     * 数据源结果配置项结果集
     *
     * @param newVaule
     * @param primaryKey
     * @return
     */
    public static Object dsF7Result(Long dmModelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // Returns null when no dataset was picked; otherwise it builds a fresh dataset node and
        // wraps it as a dataset F7 result for the property identified by primaryKey.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        Long datasetId = newVaule.getLong("id");
        JSONObject dataObj = createDataSouceNode(dmModelId, chapterId, datasetId);
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);
    }

    /**
     * 创建数据集节点
     *
     * @param dmModelId
     * @param chapterId
     * @param datasetId
     * @return
     */
    private static JSONObject createDataSouceNode(Long dmModelId, Long chapterId, Long datasetId) {
        // 数据集基本数据
        DynamicObject dataset = DMDataReader.getDataSet(datasetId, false);
        // Returns null when the dataset id no longer resolves, which resetDatasetNode treats as
        // nothing to refresh.
        if (dataset == null) {
            return null;
        }
        String type = dataset.getString("type");
        // The dataset expression is checked before the node is built, and any exception from that
        // check propagates to resetDatasetNode or dsF7Result.
        DatasetExpressionHelper.checkExpression(dmModelId, datasetId);
        List<Map<String, Object>> columnList = new ArrayList<>(2);
        // 类型为"2"的数据集解析列
        if ("2".equals(type)) {
            try {
                columnList = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
                // Each parsed column gets an id equal to its number, so id and number carry the
                // same text in the node.
                columnList.forEach(m -> m.put("id", m.get("number").toString()));
            } catch (Exception dsEx) {
                // Any parsing error is logged and replaced by a single localized business error.
                logger.error(dsEx);
                throw new KDBizException(ResManager.loadKDString("数据集列解析失败", "DisclosureServiceHelper_2", "fi-bcm-formplugin"));
            }
        }

        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        // 提取数据集中变量,不需要考虑子集中变量，工作汇报变量
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        // 数据集中维度(缩写) 如F_BS_00001
        List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
        List<Map<String, Object>> variableList = new ArrayList<>(varSourceList.size());
        // 变量增加修改值
        for (Map<String, Object> varObject : varSourceList) {
            // modifyvalue starts as null; resetDatasetNode later copies the user's earlier choice
            // into it.
            varObject.put("modifyvalue", null);
            // Variables whose value type is the dimension type get the dimension map whose id
            // equals disc_dim, or the model's first dimension when none matches.
            if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    varObject.put("dim", findDim);
                } else {
                    varObject.put("dim", dimList.get(0));
                }
            }
            List<Map<String, Object>> entryentity = new ArrayList<>();
            if (Objects.nonNull(varObject.get("entryentity"))) {
                // Enum entries are turned from DynamicObjects into plain maps with locale-resolved
                // number and name, so the node can be serialized to JSON below.
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                    Map<String, Object> newItem = new HashMap<>(3);
                    newItem.put("id", entry.getString("id"));
                    newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                    newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                    entryentity.add(newItem);
                }
                varObject.put("entryentity", entryentity);
            }
            variableList.add(varObject);
        }
        // 维度增加成员值
        List<Map<String, Object>> dimParamList = new ArrayList<>(shortNumberList.size());
        for (String shortNumber : shortNumberList) {
            // Each short dimension number used in the dataset is looked up among the model's
            // dimensions. Numbers with no match are left out of dimParams, and matched ones start
            // with an empty member map.
            Map<String, Object> findDim = dimList.stream().filter(m -> m.get("shortNumber").equals(shortNumber)).findAny().orElse(null);
            if (Objects.nonNull(findDim)) {
                findDim.put("member", new LinkedHashMap<>(1));
                dimParamList.add(findDim);
            }
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", dataset.getString("id"));
        dataObj.put("name", dataset.getString("name"));
        dataObj.put("number", dataset.getString("number"));
        dataObj.put("type", type);
        dataObj.put("columns", columnList);
        dataObj.put("varParams", variableList);
        dataObj.put("dimParams", dimParamList);
        dataObj.put("datesetFilterItems", new ArrayList());
        // Serializing and parsing again turns the nested Java maps and lists into fastjson
        // JSONObject and JSONArray instances. resetDatasetNode relies on this when it casts
        // elements to JSONObject and calls getJSONArray, and it also detaches the node from the
        // source maps.
        return JSONObject.parseObject(dataObj.toJSONString());
    }

    /**
     * 数据集公式结果集
     *
     * @param newVaule
     * @param primaryKey
     * @return
     */
    public static Object datasetFormulaResult(DynamicObject newVaule, String primaryKey) {
        // Returns null without a selection; otherwise only the formula's id, name and number are
        // wrapped as a dataset formula result.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }

    /***
     * 保存组件
     * @param plugin
     * @param dmModelId
     * @param pageId
     * @param eventArgs
     */
    public static void saveModule(AbstractBaseFormPlugin plugin, Long dmModelId, String pageId, String eventArgs) {
        // Prepares an unsaved module repository object from the editor item and opens the module
        // repository form modally with its field values, leaving the actual save to that form. The
        // plugin receives the close callback tagged fidm_modulerepository.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("model", dmModelId);
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        module.set("type", itemObject.getString("type"));
        module.set("description", "");
        module.set("template", 0L);
        module.set("modifier", RequestContext.get().getUserId());
        module.set("creator", RequestContext.get().getUserId());
        // Scope is "2" when the plugin's business app id is far and "1" otherwise, whereas
        // saveToModule always writes "1".
        module.set("scope", "far".equals(plugin.getBizAppId()) ? "2" : "1");
        module.set("status", "1");
        module.set("applytype", "1");
        module.set("comefrom", ComeFromEnum.FIDM.getType());
        module.set("properties", itemObject.toJSONString());
        // A dataset without an id stores 0 as datasetid.
        if (datasetObject != null && datasetObject.get("id") != null) {
            module.set("datasetid", datasetObject.getLong("id"));
        } else {
            module.set("datasetid", 0);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_modulerepository");
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack( new CloseCallBack(plugin,"fidm_modulerepository"));
        // 模型
        formShowParameter.setCustomParam("KEY_MODEL_ID", dmModelId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        Map<String, Object> moduleInfo = new HashMap<>(8);
        // Copies every property of the module entity type by name, including properties not set
        // above, so the opened form receives a full set of field values in moduleInfo.
        for (IDataEntityProperty prop : module.getDataEntityType().getProperties()) {
            moduleInfo.put(prop.getName(), module.get(prop.getName()));
        }
        formShowParameter.setCustomParam("moduleInfo", moduleInfo);
        formShowParameter.setCaption(ResManager.loadKDString("组件基本信息", "ReportDesignPlugin_52", "fi-bcm-formplugin"));
        plugin.getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 增加或插入组件
     *
     * @param dmModelId
     * @param chapterId
     * @param eventArgs
     * @return
     */
    public static JSONObject moduleAddItem(Long dmModelId, Long chapterId, String eventArgs) {
        // Creates a new chapter component from a stored module. The module is converted to the
        // current layout, its dataset is copied into the chapter, and the component gets a new id
        // while recording its source; null is returned when the conversion yields nothing.
        JSONObject result = null;
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("id"));
        String moduleName = jsonObject.getString("name");
        String moduleNumber = jsonObject.getString("number");
        Map<String, Object> moduleDy = ModuleServiceHelper.getModule(dmModelId, moduleId);
        // A module id that does not resolve in the model is treated as an error, not as a null
        // result.
        if (moduleDy == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1", "fi-bcm-formplugin"));
        }
        result = DisclosureOldModuleHelper.converToNewVersion(dmModelId,chapterId,moduleDy);
        if (result != null) {
            // 数据集处理
            JSONObject datasetObject = result.getJSONObject("dataset");
            if (datasetObject != null) {
                // 数据集复制
                long datasetId = LongUtil.toLong(datasetObject.get("id"));
                if (datasetId > 0) {
                    // The copy returns the new dataset ids, and null counts as a failed copy. When
                    // ids are present, the first one replaces the dataset id, as a string, so the
                    // component points at the chapter's own copy.
                    long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                    if (Objects.isNull(dsList)) {
                        throw new KDBizException(ResManager.loadKDString("数据集复制失败", "DisclosureServiceHelper_5", "fi-bcm-formplugin"));
                    }
                    if (dsList.length > 0) {
                        result.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                    }
                }
            }
        }
        if (result != null) {
            Map<String, Object> copyfrom = new LinkedHashMap<>(2);
            copyfrom.put("id", moduleId.toString());
            copyfrom.put("type", "module");
            // A new global id keeps the component distinct from its source module. Name and number
            // come from the request, and copyfrom records the source module id, which saveToModule
            // later stores.
            result.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            result.put("name", moduleName);
            result.put("number", moduleNumber);
            result.put("copyfrom", copyfrom);
        }
        return result;
    }

    /**
     * 获取国际化
     *
     * @return
     */
    public static Object getI18n() {
        // Returns an object holding only the current language tag under the key lang; dataInfo and
        // dataInit pass it on to DisclosureVueHelper.
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     * 系统异常
     * @param ex
     * @return
     */
    public static Object dataError(Throwable ex) {
        // Logs the throwable under a localized title and builds a message with
        // DisclosureExceptionHelper before delegating to the string overload, which may throw
        // instead of returning.
        String title = ResManager.loadKDString("初始化失败", "DisclosureServiceHelper_5", "fi-bcm-formplugin");
        logger.error(title, ex);
        String errorMsg = DisclosureExceptionHelper
                .buildExceptionMsg(title, ex, 30);
        return dataError(errorMsg);
    }

    /**
     * 错误信息
     * @param errorMsg
     * @return
     */
    public static Object dataError(String errorMsg) {
        // Wraps the message as {error: {msg}}. It is returned as an error props result only when a
        // request context with a client full context path exists; otherwise the message is thrown
        // as KDBizException.
        Map<String,Object> data = new HashMap<>(2);
        Map<String,Object> error = new HashMap<>(2);
        error.put("msg",errorMsg);
        data.put("error",error);
        if (RequestContext.get() != null && RequestContext.get().getClientFullContextPath() != null) {
            Object result = DisclosureVueHelper.getPropsDataResult( DisclosureConstants.PropsDataType.DATA_ERROR, data, "");
            return result;
        } else {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 设置章节信息
     * @param pageConfig
     * @param chapterId
     */
    public static void setPageConfigForChapterInfo(JSONObject pageConfig,Long chapterId){
        // A null pageConfig, a null or non-positive chapter id, or a chapter that cannot be found
        // leaves pageConfig untouched.
        if (pageConfig == null) return;
        if (chapterId != null && chapterId > 0){
            String selectedFiled = "id,number,name,permclass.id,permclass.number,commitstatus,description,modifytime,modifier.name,sendbacktime,sendbacker.name,committime,commitor.name";
            DynamicObject chapterDy =  QueryServiceHelper.queryOne("fidm_chapter", selectedFiled,
                    new QFilter("id", "=", chapterId).toArray());
            if(chapterDy != null) {
                // Keys are written in camel case and the chapter id as a string; commitStatusName
                // is the name that the commit status enum gives the stored status.
                pageConfig.put("id", chapterId.toString());
                pageConfig.put("number", chapterDy.getString("number"));
                pageConfig.put("name", chapterDy.getString("name"));
                pageConfig.put("permClassId", chapterDy.getString("permclass.id"));
                pageConfig.put("permClassName", chapterDy.getString("permclass.number"));
                pageConfig.put("commitStatus", chapterDy.getString("commitstatus"));
                pageConfig.put("commitStatusName", ChapterCommitStatusEnum.getNameByType(chapterDy.getString("commitstatus")));
                pageConfig.put("description", chapterDy.getString("description"));
                pageConfig.put("modifyTime", chapterDy.getString("modifytime"));
                pageConfig.put("modifier",chapterDy.getString("modifier.name"));
                pageConfig.put("sendbackTime", chapterDy.getString("sendbacktime"));
                pageConfig.put("sendbacker", chapterDy.getString("sendbacker.name"));
                pageConfig.put("commitTime", chapterDy.getString("committime"));
                pageConfig.put("commitor", chapterDy.getString("commitor.name"));
            }
        }
    }

    /**
     * 初始化章节默认章节
     *
     * @param templateId
     */
    public static void initTemplateDefaultChapter(Long templateId){
        // Gives a template one default chapter when it has none; a missing template or any
        // existing chapter means nothing is created.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,name,model.id",
                new QFilter("id", "=", templateId).toArray());
        if (template != null) {
            // Checks for any chapter linked to the template, whatever its status, so repeated
            // calls do not add a second default chapter.
            boolean isExists = QueryServiceHelper.exists("fidm_chapter",
                    new QFilter("template","=",templateId).toArray());
            if (!isExists){
                DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
                chapter.set("model",template.getLong("model.id"));
                chapter.set("template",templateId);
                // The default chapter gets number 01, sequence 1, status A and commit status A,
                // plus the creating user from the request context and a new global masterid.
                chapter.set("number", "01");
                chapter.set("name", ResManager.loadKDString("默认章节","DisclosureServiceHelper_9", "fi-bcm-formplugin"));
                chapter.set("status","A");
                chapter.set("enable","1");
                chapter.set("commitstatus","A");
                chapter.set("sequence",1);
                chapter.set("createtime",new Date());
                chapter.set("creator", RequestContext.get().getUserId());
                chapter.set("masterid",GlobalIdUtil.genGlobalLongId());
                // Saved directly through the save service with the chapter's own type, without an
                // explicit transaction.
                SaveServiceHelper.save(chapter.getDynamicObjectType(),new Object[]{chapter});
            }
        }
    }
}
