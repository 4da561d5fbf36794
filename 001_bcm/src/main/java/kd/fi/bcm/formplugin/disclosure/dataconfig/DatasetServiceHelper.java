/*
 * Maintains disclosure datasets: a header row in fidm_dataset, a detail row in
 * fidm_dataset_single, and link rows to variables in fidm_dataset_variable. Lookups filter by
 * model, by scope ("1" for preset, "2" for a chapter's own datasets) and by chapter, and remove
 * datasets the current user is denied. Create, copy and delete run inside transactions and roll
 * back as a whole on failure. Other helpers open modal forms whose close or confirm ids come back
 * to the calling plugin. The remaining helpers replace $name$ placeholders in expressions with
 * variable defaults and derive dimension lists and "$cur" short numbers for previews.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;

import org.apache.commons.collections4.CollectionUtils;

public class DatasetServiceHelper {

    /**
     * Written to only by deleteDataSet, which logs a failed delete here before returning false.
     */
    private static final Log log = LogFactory.getLog(DatasetServiceHelper.class);

    /**
     * Lazily matches each single-quoted fragment, so "'a' + 'b'" yields two matches, 'a' and 'b',
     * rather than one match spanning both.
     */
    private static final Pattern EXPRESSION_REGEX = Pattern.compile("'(.*?)'");

    /**
     * Matches a variable placeholder such as $year$. The name between the dollars may only hold
     * ASCII letters, digits and underscores.
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");

    /**
     * Header field that holds the disclosure model id. It is used as the model filter in the tree
     * and F7 queries.
     */
    private static final String MODELID ="discmodel";

    /**
     * Close-callback id handed to the add and edit dialogs. The calling plugin gets it back when
     * either dialog closes.
     */
    private static final String closedcallback_add_dataset = "closedcallback_add_dataset";

    /**
     * Confirm-callback id of the delete prompt. The calling plugin receives it with the user's
     * Yes/No answer.
     */
    private static final String callbackid_delDataSet_confirm = "callbackid_delDataSet_confirm";

    /**
     * Close-callback id reported to the plugin when the preview dialog closes.
     */
    private static final String DATASET_PREVIEW_CLOSE = "dataset_preview_close";

    /**
     * Token that stands in for '$' inside replacement values during variable substitution.
     * Matcher.appendReplacement reads '$' as a group reference. The final pass turns every
     * occurrence of this token back into '$'.
     */
    private static final String RDS_CHAR_DOLLAR = "RDS_CHAR_DOLLAR";

    private static final String FIDMMODEL = "fidmmodel";

    /**
     * Only the instance methods getDimList use this field. They call it for model short numbers
     * and extension fields.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();

    /**
     * Preset (scope "1") datasets of a model, with no chapter restriction, as tree nodes.
     */
    public static List<Map<String, String>> getTreeList(Long modelId){
        return getDBTreeList(modelId, "1", null);
    }

    /**
     * Chapter (scope "2") datasets of a model. A null chapterId drops the chapter condition and
     * returns every scope-2 dataset the user may see.
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId){
        return getDBTreeList(modelId, "2", chapterId);
    }

    /**
     * Turns each visible dataset row into a string map for a tree control. Both callers in this
     * class pass "1" or "2", so every node carries datasettype equal to its scope.
     */
    private static List<Map<String, String>> getDBTreeList(Long modelId, String scope, Long chapterId){
        DynamicObjectCollection dyns = getDataSetFromDB(modelId, scope, chapterId);
        List<Map<String, String>> treeList =  new ArrayList<>(dyns.size());
        Map<String, String> treeNode;
        for(DynamicObject dyn : dyns){
            treeNode = new HashMap<>();
            treeNode.put("id", dyn.get("id").toString());
            treeNode.put("number", dyn.getString("number"));
            treeNode.put("name", dyn.getString("name"));
            // The node's parent is the dataset's type code, not another dataset. This groups nodes
            // under the type they belong to.
            treeNode.put("parentid", dyn.getString("type"));
            if("1".equals(scope)|| "2".equals(scope))
                treeNode.put("datasettype", scope);
            treeList.add(treeNode);
        }
        return treeList;
    }

    /**
     * Combines the model, scope and optional chapter conditions, then appends the current user's
     * permission exclusion. A null model id is filtered as 0.
     */
    private static DynamicObjectCollection getDataSetFromDB(Long modelId, String scope, Long chapterId) {
        QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and(new QFilter("scope", "=", scope));
        if (chapterId != null) {
            filter.and(new QFilter("chapterid", "=", chapterId));
        }
        DatasetServiceHelper.addDataSetF7Filter(filter, modelId, RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query("fidm_dataset",
                "id,name,number,type", new QFilter[]{filter});
    }

    /**
     * Builds the condition model AND (scope "1" OR (scope "2" AND chapterid = chapterId)), minus
     * datasets the current user may not use. For chapter 7 this admits every preset dataset plus
     * chapter 7's own datasets.
     */
    public static QFilter getAllDataSetAndChapterDataSetQFilter(Long modelId, Long chapterId) {
        QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
        QFilter scopeFilter = new QFilter("scope", "=", "1");
        QFilter chapterFilter = new QFilter("scope", "=", "2");
        chapterFilter.and(new QFilter("chapterid", "=", chapterId));
        scopeFilter.or(chapterFilter);

        // The permission exclusion is added to the scope filter before that filter is joined to
        // the model condition.
        DatasetServiceHelper.addDataSetF7Filter(scopeFilter, modelId, RequestContext.get().getCurrUserId());

        return filter.and(scopeFilter);
    }

    /**
     * Reads the header fields of one dataset by id through a direct query. Permission is not
     * checked here.
     */
    public static DynamicObject getDataSetById(Long datasetId){
        QFilter filter = new QFilter("id", "=", datasetId);
        return QueryServiceHelper.queryOne("fidm_dataset",
                "id,status,name,number,type,discmodel,chapterId,scope", new QFilter[]{filter});
    }

    /**
     * Resolves dataset numbers within a model. It returns null, not an empty collection, when no
     * numbers are given, so callers must test for null.
     */
    public static DynamicObjectCollection getDatasetsByNumber(long modelId, List<String> numbers, long chapterId){
        if (numbers == null || numbers.isEmpty()) {
            return null;
        }
        QFilter qFilter = new QFilter("discmodel", "=", modelId);
        qFilter.and(new QFilter("number", "in", numbers)); // 数据集编码集合、数据集编码抽取
        // chapterId 0 means no chapter: only preset datasets qualify. Otherwise preset datasets
        // and those of that chapter both qualify. A number present in both places then yields two
        // rows.
        if(chapterId == 0) {
            qFilter.and(new QFilter("scope", "=", "1"));
        } else {
            QFilter filter1 = new QFilter("scope", "=", "1");
            QFilter filter2 = new QFilter("scope", "=", "2");
            filter2.and(new QFilter("chapterid", "=", chapterId));
            qFilter.and(filter2.or(filter1));
        }
        return QueryServiceHelper.query("fidm_dataset",
                "id,name,number,type", qFilter.toArray()); // 数据集
    }

    /**
     * Type "2" is the only type that counts as multi-row. A dataset that cannot be found answers
     * FALSE.
     */
    public static Boolean isMultiRowDataset(Long datasetId){
        DynamicObject datasetDyn = DMDataReader.getDataSet(datasetId,false);
        if(Objects.nonNull(datasetDyn)&& Objects.equals("2",datasetDyn.getString("type")))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Deletes the headers and every detail, multi-value and variable-link row that references the
     * given ids. TX.required takes part in the caller's transaction, or opens one if there is
     * none.
     */
    public static boolean deleteDataSet(Set<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("fidm_dataset", new QFBuilder("id", "in", ids).toArray());
                QFilter[] qFilters = new QFBuilder("dataset", "in", ids).toArray();
                DeleteServiceHelper.delete("fidm_dataset_single", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_variable", qFilters);
            } catch (Exception e) {
                log.error("deleteDataSet error", e);
                tx.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes every dataset whose chapterid matches, whatever its scope. It returns true when the
     * chapter has none, without opening a transaction.
     */
    public static boolean deleteDataSetByChapter(Long chapterId) {
        QFilter filter = new QFilter("chapterid", "=", chapterId);
        DynamicObjectCollection delList = QueryServiceHelper.query("fidm_dataset", "id,number,name,chapterid", new QFilter[]{filter});
        Set<Long> delIds = (Set)delList.stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(delIds)) {
            return true;
        }

        return deleteDataSet(delIds);
    }

    /**
     * Opens the type-selection dialog for a new chapter dataset. The model id goes out under both
     * DISC_MODEL_ID and dmmodelid, since the dialog may read either key. The scope is fixed to
     * "2".
     */
    public static void openAddNewDataSetView(AbstractFormPlugin plugin, String modelId, Long chapterId){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(plugin.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", modelId);
        fsp.setCustomParam("scope","2");
        fsp.setCustomParam("chapterid", chapterId);
        fsp.setCustomParam("dmmodelid", modelId);
        plugin.getView().showForm(fsp);
    }

    /**
     * Reloads the dataset so a row deleted in the meantime is reported instead of opened. The type
     * then picks the editor: "1" or "2" open the single-value form, anything else opens the
     * multi-value form.
     */
    public static void openEditDataSetView(AbstractFormPlugin plugin, Long id, String entityName){
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName, "discmodel.id,type,chapterid");
        if (obj == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。",
                    "DatasetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        if("1".equals(type) || "2".equals(type)){
            fsp.setFormId("fidm_dataset_single_edit");
        }else{
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setParentPageId(plugin.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("dataset_id", ""+id);
        fsp.setCustomParam("dmmodelid", "" + obj.getString("discmodel.id"));
        // Forwards the permission data the list page left in its page cache under
        // chapterDataSetPerm.
        fsp.setCustomParam("dataset", plugin.getPageCache().get("chapterDataSetPerm"));
        fsp.setCustomParam("scope","2");
        fsp.setCustomParam("chapterid",obj.getLong("chapterid"));
        fsp.setCustomParam("type",type);
        plugin.getView().showForm(fsp);
    }

    /**
     * Checks run in a fixed order: a node must be selected, no module component may reference it,
     * the root "0" is refused, and the row must still exist. Only then is the Yes/No prompt shown.
     * focusId must be numeric, since it is parsed before the root check.
     */
    public static void showDelDataSetConfirmView(AbstractFormPlugin plugin, String focusId){
        if (focusId == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "DatasetListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_modulerepository","id,number,name",
                new QFilter[]{new QFilter("datasetid","=",Long.parseLong(focusId))});
        if(Objects.nonNull(dyn)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("该章节数据集，已被可视化组件“%s”引用，暂无法删除。", "DatasetListPlugin_18", "fi-bcm-formplugin", new Object[0]), dyn.getString("name")));
            return;
        }
        if ("0".equals(focusId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("根节点无法删除。", "DatasetListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long id = Long.parseLong(focusId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_dataset", "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "DatasetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的章节数据集，是否继续？", "DatasetListPlugin_13", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("number"), dynamicObject.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_delDataSet_confirm, plugin));
    }

    /**
     * Copies one dataset into another chapter. Null or zero ids, or an id with no dataset, return
     * null.
     */
    public static long[] copyChapterDataset(Long fromDatasetId, Long toChapterId) {
        if (fromDatasetId != null && toChapterId != null && fromDatasetId != 0 && toChapterId != 0) {
            QFilter filter = new QFilter("id", "=", fromDatasetId);
            DynamicObject[] datasetDyns = QueryServiceHelper.query("fidm_dataset", "id,type,name,number,scope,chapterid,discmodel.id", filter.toArray()).toArray(new DynamicObject[0]);
            if (datasetDyns != null && datasetDyns.length > 0) {
                // Chapter datasets of type "3" (multi-value) are refused. A preset dataset passes
                // through, but doCopyChapterDatasets then returns its own id without copying it.
                if(!"1".equals(datasetDyns[0].get("scope"))
                        && "3".equals(datasetDyns[0].getString("type"))) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持复制“多值”类型的数据集。", "DatasetServiceHelper_4", "fi-bcm-formplugin", new Object[0]));
                }

                return doCopyChapterDatasets(datasetDyns, toChapterId);
            }
        }
        return null;
    }

    /**
     * Copies every scope-2 dataset of one chapter into another. A source chapter with no datasets
     * yields null from doCopyChapterDatasets.
     */
    public static long[] copyAllChapterDatasets(Long fromChapterId, Long toChapterId) {
        if (fromChapterId != null && toChapterId != null && fromChapterId != 0 && toChapterId != 0) {
            QFilter filter = new QFilter("scope", "=", "2");
            filter.and("chapterid", "=", fromChapterId);
            DynamicObject[] datasetDyns = QueryServiceHelper.query("fidm_dataset", "id,type,name,number,scope,chapterid,discmodel.id", filter.toArray()).toArray(new DynamicObject[0]);
            return doCopyChapterDatasets(datasetDyns, toChapterId);
        }
        return null;
    }

    /**
     * Recreates datasets in the target chapter, along with any chapter variables they use that the
     * target lacks, in one transaction. The result array has one slot per input row. Skipped
     * type-"3" rows leave 0 in their slot, and slot order follows HashMap iteration, not input
     * order.
     */
    private static long[] doCopyChapterDatasets(DynamicObject[] datasetDyns, Long toChapterId) {
        if (datasetDyns != null && datasetDyns.length > 0) {
            long[] toDatasetIds = new long[datasetDyns.length];
            Map<Long, DynamicObject> datasetMap = new HashMap<>(16);
            for (DynamicObject dyn : datasetDyns) {
                // Any row that is not a chapter dataset stops the whole copy. The method then
                // returns just that row's id, and nothing is written.
                if (!"2".equals(dyn.getString("scope"))) {
                    return new long[]{dyn.getLong("id")};
                }

                if (!"3".equals(dyn.getString("type"))) {
                    datasetMap.put(dyn.getLong("id"), dyn);
                }
            }

            // Loads the single-value detail rows of the datasets being copied. If a dataset has
            // several detail rows, the later one overwrites the earlier one in the map.
            QFilter qFilter = new QFilter("dataset", "in", datasetMap.keySet());
            DynamicObject[] entrys = QueryServiceHelper.query("fidm_dataset_single", "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top", qFilter.toArray()).toArray(new DynamicObject[0]);
            Map<Long, DynamicObject> datasetEntryMap = new HashMap<>(16);
            for (DynamicObject entry : entrys) {
                datasetEntryMap.put(entry.getLong("dataset"), entry);
            }

            try (TXHandle tx = TX.required()) {
                try {
                    // Variables are copied before the datasets on purpose. Each addDataset call
                    // looks up variables of scope "1" or of the target chapter, so chapter
                    // variables that are not yet there would make it throw.
                    DynamicObject[] allChapterVariable = queryDatasetVariable(datasetMap.keySet(), "2");
                    if (allChapterVariable != null && allChapterVariable.length > 0) {
                        DynamicObject[] toChapterVariables = VariableService.queryChapterVariables(toChapterId);
                        Set<String> toChapterVariableNums = new HashSet<>(16);
                        if (toChapterVariables != null && toChapterVariables.length > 0) {
                            toChapterVariableNums = Stream.of(toChapterVariables).map((e) -> {
                                return e.getString("number");
                            }).collect(Collectors.toSet());
                        }

                        // 目标章节中已存在同编码的变量不再复制
                        Set<Long> needCopyVariableIds = new HashSet<>(16);
                        for (DynamicObject variable : allChapterVariable) {
                            if (!toChapterVariableNums.contains(variable.getString("number"))) {
                                needCopyVariableIds.add(variable.getLong("id"));
                            }
                        }

                        VariableService.copyChapterVariables(toChapterId, needCopyVariableIds.toArray(new Long[needCopyVariableIds.size()]));
                    }

                    int index = 0;
                    for (Map.Entry<Long, DynamicObject> entrySet : datasetMap.entrySet()) {
                        Long datasetId = entrySet.getKey();
                        // The DTO keeps the source model, type, number, name and detail values.
                        // Only the chapter id is switched to the target.
                        DatasetDto datasetDto = buildDatasetDto(datasetMap.get(datasetId), datasetEntryMap.get(datasetId));
                        datasetDto.setChapterId(toChapterId);
                        toDatasetIds[index++] = addDataset(datasetDto);
                    }

                    return toDatasetIds;
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a header row and its detail row onto a DTO for addDataset. Dimension number, member
     * number and component are not read, so the DTO's own values for them are saved.
     */
    private static DatasetDto buildDatasetDto(DynamicObject dataset, DynamicObject entry){
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(dataset.getLong("discmodel.id"));
        dto.setType(dataset.getString("type"));
        dto.setNumber(dataset.getString("number"));
        Object name = dataset.get("name");
        // A multilingual name arrives as a language-to-text map and is rebuilt as a LocaleString.
        // Any other value is saved as plain text.
        if(name instanceof Map) {
            dto.setName(LocaleString.fromMap((Map<String, String>) name));
        } else {
            dto.setName(name.toString());
        }
        dto.setScope(dataset.getString("scope"));
        dto.setChapterId(dataset.getLong("chapterid"));
        dto.setDataSrcType(entry.getString("datasrctype"));
        dto.setDataSrcId(entry.getLong("datasrcid"));
        dto.setExtendsModelId(entry.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(entry.getString("extendsmodelnumber"));
        dto.setExpression(entry.getString("expression"));
        dto.setValue(entry.getString("value"));
        dto.setDefValue(entry.getString("defvalue"));
        dto.setGroupBy(entry.getString("groupby"));
        dto.setOrderBy(entry.getString("orderby"));
        dto.setAsc(entry.getString("asc"));
        dto.setTop(entry.getInt("top"));
        return dto;
    }

    /**
     * Same as the two-argument form with no data model, so no permission-class record is written.
     */
    public static long addDataset(DatasetDto dto) {
        return addDataset(dto, null);
    }

    /**
     * Writes the header, the detail row and the variable links in one transaction and returns the
     * new header id. It returns 0 without writing anything if the model, scope or type is missing.
     */
    public static long addDataset(DatasetDto dto, IDataModel dataModel) {
        if (dto.getDiscmodelId() == null || dto.getScope() == null || dto.getType() == null) {
            return 0L;
        }
        try (TXHandle tx = TX.required()) {
            try {
                //保存数据集基本信息
                DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
                dataSet.set("discmodel", dto.getDiscmodelId());
                dataSet.set("type", dto.getType());
                dataSet.set("number", dto.getNumber());
                dataSet.set("name", dto.getName());
                dataSet.set("status", "1");
                dataSet.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("createtime", TimeServiceHelper.now());
                dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("modifytime", TimeServiceHelper.now());
                dataSet.set("scope", dto.getScope());
                dataSet.set("chapterid", dto.getChapterId());
                // The header is saved first. Its id, read back afterwards, links the detail row,
                // the permission record and the variable links.
                SaveServiceHelper.save(new DynamicObject[]{dataSet});
                //新增数据集写入权限控制类
                if (Objects.nonNull(dataModel)) {
                    PermClassEntityHelper.savePermClass(dataModel, "fidm_dataset", dataSet.getLong("id"),
                            dto.getDiscmodelId(), OperationStatus.ADDNEW, "fidmmodel");
                }
                //保存单值表
                DynamicObject singleDyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
                singleDyn.set("dataset", dataSet.getLong("id"));
                singleDyn.set("datasrctype", dto.getDataSrcType());
                singleDyn.set("datasrcid", dto.getDataSrcId());
                singleDyn.set("dimnum", dto.getDimNum());
                singleDyn.set("membernum", dto.getMemberNum());
                // Extension-model fields are stored only when the id is a valid long. Otherwise
                // both stay unset.
                if(LongUtil.isvalidLong(dto.getExtendsModelId())) {
                    singleDyn.set("extendsmodelid", dto.getExtendsModelId());
                    singleDyn.set("extendsmodelnumber", dto.getExtendsModelNumber());
                }
                singleDyn.set("component", dto.getComponentId());
                singleDyn.set("expression", dto.getExpression());
                singleDyn.set("value", dto.getValue());
                // Type "1" keeps a default value. Every other type keeps grouping, ordering, top
                // and asc instead, with empty entries stripped from the comma lists.
                if("1".equals(dto.getType())){
                    singleDyn.set("defvalue", dto.getDefValue());
                }else{
                    singleDyn.set("groupby", formatMultiSelectStr(dto.getGroupBy()));
                    singleDyn.set("orderby", formatMultiSelectStr(dto.getOrderBy()));
                    singleDyn.set("top", dto.getTop());
                    singleDyn.set("asc", dto.getAsc());
                }
                SaveServiceHelper.save(new DynamicObject[]{singleDyn});
                //更新数据集变量关联表
                addDatasetVar(dto, dataSet.getLong("id"));
                return dataSet.getLong("id");
            } catch (Throwable t) {
                tx.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }
    }

    /**
     * Drops empty pieces from a comma list without trimming: ",a,,b," becomes "a,b", and null or
     * empty gives "".
     */
    private static String formatMultiSelectStr(String by) {
        if(StringUtils.isEmpty(by)){
            return "";
        }
        List<String> list = new ArrayList<>(8);
        String[] parts = by.split(",");
        for(String one : parts){
            if(StringUtils.isNotEmpty(one)){
                list.add(one);
            }
        }
        return String.join(",",list);
    }

    /**
     * Links the new dataset to every variable its details reference. Candidate variables are
     * narrowed by scope: a preset dataset may use only preset variables, and a chapter dataset may
     * use preset variables or those of its own chapter. Any other scope value applies no scope
     * condition.
     */
    public static void addDatasetVar(DatasetDto dto, long datasetId) {
        Set<String> variableSet = extractVariables(dto);
        if (variableSet.isEmpty()) return;
        QFilter qFilter = new QFilter("model", "=", dto.getDiscmodelId());
        if("1".equals(dto.getScope())) {
            qFilter.and(new QFilter("scope", "=", "1"));
        } else if("2".equals(dto.getScope())) {
            QFilter filter1 = new QFilter("scope", "=", "1");
            QFilter filter2 = new QFilter("scope", "=", "2");
            filter2.and(new QFilter("chapterid", "=", dto.getChapterId()));
            qFilter.and(filter1.or(filter2));
        }
        qFilter.and(new QFilter("number", "in", variableSet));
        DynamicObjectCollection varSourceDyns = QueryServiceHelper.query("fidm_disc_variable",
                "id,name,number", qFilter.toArray(), "scope desc");
        if(varSourceDyns == null || varSourceDyns.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("没有查询到可以使用的变量。",
                    "DatasetSingleNewPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        List<DynamicObject> varDyns = new ArrayList<>(varSourceDyns.size());
        // Keeps the first row seen for each number. Example: if both a chapter and a preset
        // variable are numbered "org", the chapter one is linked.
        for (DynamicObject varD : varSourceDyns) {
            DynamicObject find = varDyns.stream()
                    .filter(m -> m.getString("number").equals(varD.getString("number")))
                    .findAny().orElse(null);
            if(find == null) {
                varDyns.add(varD);
            }
        }
        // A count mismatch means some referenced name was not found. The loop reports the first
        // missing or empty name.
        if(variableSet.size() != varDyns.size()) {
            Set<String> queryNumbers = varDyns.stream().map(varDyn -> varDyn.getString("number")).collect(Collectors.toSet());
            for (String variable: variableSet) {
                if(StringUtils.isEmpty(variable) || !queryNumbers.contains(variable)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查变量 %s 是否可用。",
                            "DatasetSingleNewPlugin_16", "fi-bcm-formplugin", new Object[0]), variable));
                }
            }
        }
        List<DynamicObject> dyns = new ArrayList<>(varDyns.size());
        DynamicObject datasetVariable;
        for (DynamicObject varDyn : varDyns) {
            datasetVariable = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
            datasetVariable.set("dataset", datasetId);
            datasetVariable.set("variable", varDyn.getLong("id"));
            dyns.add(datasetVariable);
        }
        SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
    }

    /**
     * Only $name$ placeholders inside single-quoted fragments of the DTO's details count. For
     * "'Entity.$org$' + $x$" the result is {org}. Duplicates collapse because a set is used.
     */
    private static Set<String> extractVariables(DatasetDto dto) {
        Set<String> variableSet = new HashSet<>(8);
        List<String> expressionList = findExpressionRegex(dto.buildDetails());
        if (expressionList == null || expressionList.isEmpty()) return variableSet;
        List<String> variables;
        for (String exp: expressionList) {
            variables = findVariables(exp);
            variableSet.addAll(variables);
        }
        return variableSet;
    }

    /**
     * 获取数据集变量列表
     * @param datasetId
     * @return
     */
    public static List<Map<String, Object>> getDatasetVariableList(Long datasetId) {
        return  getDatasetVariableList( datasetId , 0L);
    }

    /**
     * Returns one map per variable linked to the dataset, with its default value ready for
     * display. chapterId above 0 swaps in that chapter's same-numbered variables. An empty,
     * immutable list comes back when nothing is linked.
     */
    public static List<Map<String, Object>> getDatasetVariableList(Long datasetId, Long chapterId) {
        DynamicObject[] dyns = queryDatasetVariable(datasetId, null, chapterId);
        if(dyns != null && dyns.length > 0) {
            List<Map<String, Object>> list = new ArrayList<>(dyns.length);
            for(DynamicObject dyn : dyns) {
                String defaultvalueid = null;
                Object value = dyn.getString("defaultvalue");
                // 当valueType=4 and dimmembertype不为空且defaultvalue 不为空
                if("4".equals(dyn.getString("valuetype")) && Objects.nonNull(dyn.get("dimmembertype")) && Objects.nonNull(dyn.get("defaultvalue"))) {
                    String entity = dyn.getString("dimmembertype");
                    DynamicObject mem = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dyn.getString("defaultvalue")), entity);
                    if(Objects.nonNull(mem)){
                        value = mem.getString("number");
                        defaultvalueid = dyn.getString("defaultvalue");
                    }
                }
                Map<String, Object> map =  new HashMap<>(8);
                map.put("number", dyn.getString("number"));
                map.put("name", dyn.getString("name"));
                map.put("valuetype", dyn.getString("valuetype"));
                map.put("defaultvalue", value);
                map.put("dimmembertype", dyn.getString("dimmembertype"));
                map.put("disc_dim", dyn.getString("disc_dim"));
                map.put("entryentity", dyn.getDynamicObjectCollection("entryentity"));
                map.put("defaultvalueid", defaultvalueid);
                list.add(map);
            }
            return list;
        }
        return Collections.emptyList();
    }
    private static DynamicObject[] queryDatasetVariable(Long datasetId, String scope) {
        return queryDatasetVariable(datasetId, scope, 0L);
    }
    /**
     * @param datasetId
     * @param scope 范围（1：预置，2：章节） null：所有
     * @return
     */
    public static DynamicObject[] queryDatasetVariable(Long datasetId, String scope, Long chapterId) {
        if(datasetId == null) return null;
        Set<Long> datasetIds = new HashSet<>(4);
        datasetIds.add(datasetId);
        return queryDatasetVariable(datasetIds, scope, chapterId);
    }

    /**
     * Same lookup with no chapter override.
     */
    public static DynamicObject[] queryDatasetVariable(Set<Long> datasetIds, String scope) {
        return queryDatasetVariable(datasetIds, scope, 0L);
    }
    /**
     * @param datasetIds
     * @param scope 范围（1：预置，2：章节） null：所有
     * @return
     */
    public static DynamicObject[] queryDatasetVariable(Set<Long> datasetIds, String scope, Long chapterId) {
        if(datasetIds == null || datasetIds.size() <= 0) return null;
        QFilter qFilter = new QFilter("dataset", "in", datasetIds);
        Collection<DynamicObject> entrys = DMDataReader.getDataSetVars(qFilter.toArray());
        if(entrys == null || entrys.size() <= 0) return null;
        List<Long> varIds = entrys.stream().map(entry -> entry.getLong("variable.id"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", varIds);
        if(scope != null && !scope.isEmpty()) {
            filter.and(new QFilter("scope", "=", scope));
        }
        Collection<DynamicObject> dyns = DMDataReader.getVariables(filter.toArray());
        if(dyns == null || dyns.size() <= 0) return null;
        // With a chapter, each variable whose number also exists in that chapter is replaced by
        // the chapter's record, in the same position. Example: a dataset linked to preset "year"
        // gets chapter 7's "year" when chapterId is 7.
        if (chapterId != null && chapterId > 0) {
            Collection<DynamicObject> chapterDyns = DMDataReader.getVariables(new QFilter("chapterid", "=", chapterId).toArray());
            if(chapterDyns != null && chapterDyns.size() > 0) {
                List<DynamicObject> newDyns = new ArrayList<>(dyns.size());
                for (DynamicObject cur : dyns) {
                    DynamicObject find = chapterDyns.stream()
                            .filter(m -> m.getString("number")
                                    .equals(cur.getString("number")))
                            .findAny().orElse(null);
                    if(find == null) {
                        newDyns.add(cur);
                    } else {
                        newDyns.add(find);
                    }
                }
                return newDyns.toArray(new DynamicObject[0]);
            }
        }
        return dyns.toArray(new DynamicObject[0]);
    }

    /**
     * Same as the two-argument form, without member lists.
     */
    public List<Map<String, Object>> getDimList(Long datasetId){
       return getDimList(datasetId, false);
    }

    /**
     * 数据集-公式-维度
     * @param datasetId
     * @return
     */
    public List<Map<String, Object>> getDimList(Long datasetId, boolean needGroupMember) {

        // 数据类型-货币类、非货币类、金额类、比率类可引申
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex());
        /* result: list
        *       one: map
        *       number
        *       name
        *       type: R L B C D T M E
        *       id
        * */
        List<Map<String, Object>> result = new ArrayList<>(8);

        if(datasetId == null) {
            return Collections.emptyList();
        }

        DynamicObject dataset = DMDataReader.getDataSet(datasetId,false);
        if(dataset == null) {
            return Collections.emptyList();
        }
        String modelSourceType =  dataset.getString("discmodel.modelsourcetype");

        DynamicObject dyn = DMDataReader.getSingleDS(datasetId);

        String datasrctype = dyn.getString("datasrctype");
        Long modelId = dyn.getLong("datasrcid");

        StringBuilder basesb = new StringBuilder();
        StringBuilder extsb = new StringBuilder();
        // 是否库/对账/报表
        Tuple<Long, String, Map<String, String>> data = fidmDimService.getShortNumbers(modelSourceType, datasrctype, modelId, "1");
        // A valid id in p1 starts both codes with "L", otherwise "R". Only the base code gets "B"
        // when p2 is epm_dimension, else "C".
        if(LongUtil.isvalidLong(data.p1)) {basesb.append("L");
            extsb.append("L");}
        else {basesb.append("R"); extsb.append("R");}
        if("epm_dimension".equals(data.p2)) basesb.append("B");
        else basesb.append("C");


        String groupBy = dyn.getString("groupby");
        String value = dyn.getString("value");
        String expression = dyn.getString("expression");
        //公式
        if(StringUtils.isNotEmpty(expression)) {
            // 变量处理
            expression = variableResolveOf(expression, datasetId);
            // expression 中的所有维度
            List<String> dims = split(expression);
            // groupby|| model dims
            Set<String> dimset = StringUtils.isNotEmpty(groupBy) ?
                    Sets.newHashSet(split(groupBy)) : data.p3.keySet();
            String key;
            for(String s : dims) {
                // 维度|成员
                String[] dimAndMemb = VDmFormula.splitDimAndMemb(s);
                key = dimAndMemb[0];
                if(dimset.contains(key)) {
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    // Short-number info is stored as "number;name;id". Index 2 is the dimension id
                    // and index 1 the fallback name.
                    String info = data.p3.get(key);
                    String[] ds = info.split(";");
                    one.put("number", ds[0]);
                    one.put("id", ds[2]);
                    DynamicObject dim = MemberReader.getDimensionDynById(LongUtil.toLong(ds[2]));
                    // Prefers the current localized name of the dimension record over the stored
                    // name.
                    if(Objects.nonNull(dim)){
                        one.put("name", dim.getLocaleString("name").getLocaleValue());
                    }else {
                        one.put("name", ds[1]);
                    }
                    // Example: a valid p1 and epm_dimension give base "LB", so the entry's type is
                    // "LBD".
                    one.put("type", new StringBuffer().append(basesb).append("D").toString());
                    if(needGroupMember){
                        one.put("member", getMembers(dimAndMemb[1]));
                    }
                    result.add(one);
                }
            }
        }
        // With an extension model, only fields listed in value are returned, and only those whose
        // info has ";". Info reads "name;dataType". A data type in caltype gives suffix M,
        // anything else T, for example "LEM" or "LET".
        if(LongUtil.isvalidLong(dyn.getLong("extendsmodelid"))) {
            extsb.append("E");
            List<String> vals = split(value);
            // 取数表 字段类型
            Map<String, String> extdata =
                    fidmDimService.getExtendsFields(datasrctype, modelId,dyn.getLong("extendsmodelid"),"1");
            for (Map.Entry<String, String> s: extdata.entrySet()) {
                if(vals.contains(s.getKey())) {
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    if(s.getValue().contains(";")) {
                        String[] a = s.getValue().split(";");
                        one.put("number", s.getKey());
                        one.put("name", a[0]);
                        if(caltype.contains(a[1]))
                            one.put("type", new StringBuilder().append(extsb).append("M").toString());
                        else one.put("type", new StringBuilder().append(extsb).append("T").toString());
                        result.add(one);
                    }
                }
            }
        } else {
            // Without an extension model, one fixed FMONEY measure entry is appended instead.
            Map<String, Object> one = new LinkedHashMap<>(4);
            one.put("number", "FMONEY");
            one.put("name", ResManager.loadKDString("度量值",
                    "DatasetSingleNewPlugin_41", "fi-bcm-formplugin", new Object[0]));
            one.put("id", "");
            one.put("type", FidmDataTypeEnum.DM.getType());
            result.add(one);
        }
        return result;
    }

    /**
     * Turns a member part into a list: "{a;b}" gives [a, b] and "a" gives [a]. Empty input gives
     * an empty list, and pieces are not trimmed.
     */
    private static List<String> getMembers(String memberStr) {
        if(StringUtils.isEmpty(memberStr))
            return Collections.emptyList();
        if(memberStr.startsWith("{") && memberStr.endsWith("}"))
            memberStr = memberStr.substring(1, memberStr.length() -1);
        String[] realDimValArr = memberStr.split(";");
        List<String> members = new ArrayList<>(realDimValArr.length);
        for (String member : realDimValArr) {
            members.add(member);
        }
        return members;
    }

    /**
     * Comma split with each piece trimmed: "A.x, B.y" gives [A.x, B.y]. An empty string gives one
     * empty element.
     */
    private static List<String> split(String s) {
        String[] array = s.split(",");
        if(array != null && array.length > 0) {
            List<String> list = new ArrayList<>(8);
            for (String ele : array) {
                list.add(ele.trim());
            }
            return list;
        }
        return new ArrayList<String>(8);
    }

    /**
     * 变量替换
     * @param exp
     * @param datasetId
     * @return
     */
    public static String variableResolveOf(String exp, Long datasetId) {
        List<Map<String, Object>> datasetVariableList= getDatasetVariableList(datasetId,0L);
        return variableResolveOf(exp, datasetVariableList);
    }

    /**
     * Replaces each $name$ with the default value of the same-numbered variable. Example:
     * "Entity.$org$" with org default "E01" gives "Entity.E01". A name with no entry, or an empty
     * default, stays as written. An empty expression returns "", and an empty list returns the
     * expression unchanged.
     */
    public static String variableResolveOf(String exp, List<Map<String, Object>> datasetVariableList) {
        if(StringUtils.isEmpty(exp)) return "";
        if(datasetVariableList == null || datasetVariableList.isEmpty()) return exp;
        Map<String, String> allDataMap = new HashMap<>(16);
        for(Map<String, Object> map : datasetVariableList) {
            allDataMap.put(map.get("number").toString(), map.get("defaultvalue").toString());
        }
        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_REGEX.matcher(exp);
        while (matcher.find()) {
            String findStr = matcher.group();
            String replacement = allDataMap.get(findStr.substring(1, findStr.length() - 1));
            if(replacement != null && !replacement.isEmpty()) {
                // A literal '$' in a default would be read as a group reference by
                // appendReplacement. It is swapped for the token and restored in the final
                // replaceAll.
                if(replacement.contains("$")) {
                    replacement = replacement.replaceAll("\\$", RDS_CHAR_DOLLAR);
                }
                matcher.appendReplacement(sb, replacement);
            }
        }
        matcher.appendTail(sb);
        return sb.toString().replaceAll(RDS_CHAR_DOLLAR, "\\$");
    }

    /**
     * 单引号里的内容
     * @param s
     * @return
     */
    public static List<String> findExpressionRegex(String s) {
        Matcher matcher = EXPRESSION_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     *  $test$ 变量抽取
     * @param s
     * @return
     */
    public static List<String> findVariables(String s) {
        Matcher matcher = VARIABLE_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * Validates the format first, then uniqueness of the number inside the model. When editing,
     * the dataset's own id is excluded. A valid chapter id limits the check to that chapter;
     * otherwise the whole model is searched.
     */
    public static void checkDatasetNumber(String number, long modelId, long datasetId, Long chahapterId){
        checkDatasetNumberFormat(number);
        QFilter qFilter = new QFilter("discmodel", "=", modelId);
        qFilter.and(new QFilter("number", "=", number));
        if(datasetId != 0) {
            qFilter.and(new QFilter("id", "!=", datasetId));
        }
        if(LongUtil.isvalidLong(chahapterId)) {
            qFilter.and(new QFilter("chapterid", "=", chahapterId));
        }
        boolean exists = QueryServiceHelper.exists("fidm_dataset", qFilter.toArray());
        if(exists) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 已存在。",
                    "DatasetServiceHelper_3", "fi-bcm-formplugin", new Object[0]), number));
        }
    }

    /**
     * The final whitelist: ASCII letters, digits and underscore only, so '.' and '-' never pass.
     */
    private static final Pattern DATASET_NUMBER_REGEX = Pattern.compile("^[a-zA-Z0-9_]+$");

    /**
     * Matches numbers made only of digits, which are refused.
     */
    private static final Pattern DATASET_MUST_CONTAIN_REGEX = Pattern.compile("^[0-9]+$");

    /**
     * Three checks in order. A leading '.' or '_', or "..", fails first. All digits fails with the
     * must-contain message. Anything outside letters, digits and underscore fails last. Examples:
     * "_A" and "123" fail; "A_1" passes.
     */
    public static void checkDatasetNumberFormat(String number){
        if(number.startsWith(".") || number.startsWith("_") || number.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2", "fi-bcm-formplugin", new Object[0]));
        }
        Matcher matcher = DATASET_MUST_CONTAIN_REGEX.matcher(number);
        if(matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码必须包含半角字母或半角下划线。",
                    "DatasetServiceHelper_5", "fi-bcm-formplugin", new Object[0]));
        }
        Matcher matcher2 = DATASET_NUMBER_REGEX.matcher(number);
        if(!matcher2.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * A copy of the given locale string with the postfix appended to every language; the given one
     * (e.g. the row a formula row is copied from) keeps its text.
     */
    public static Object addPostfix(ILocaleString detail, String postfix) {
        LocaleString copy = new LocaleString();
        detail.forEach((k, v) -> copy.put(k, v + postfix));
        return copy;
    }

    /**
     * Opens the preview form as a modal for one dataset. The plugin is notified with
     * DATASET_PREVIEW_CLOSE when it closes.
     */
    public static void openPreviewPage(AbstractFormPlugin plugin, long modelId, long datasetId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_previewds");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("dataset_id",datasetId);
        fsp.setCustomParam("dmmodelid", "" + modelId);
        fsp.setParentPageId(plugin.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, DATASET_PREVIEW_CLOSE));
        plugin.getView().showForm(fsp);
    }

    /**
     * Appends a "not in" condition to the caller's filter. It removes the ids the permission map
     * lists under "1" for this model and user.
     */
    public static void addDataSetF7Filter(QFilter qFilter,Long modelId, Long userId){
        Set<Long> noPermsDataSet = new HashSet<>(16);
        //无权限的数据集
        noPermsDataSet.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_dataset", modelId, userId).get("1"));
        qFilter.and(new QFilter("id", "not in", noPermsDataSet));
    }
    /**
     * Collects the variables and the "$cur" dimension short numbers for a dataset preview. With
     * the flag set, a KDBizException is rethrown; with it cleared, it is swallowed and empty lists
     * are used. Types other than "1", "2" or "3" also give empty lists.
     */
    public static Map<String, Object> getVarAndDimVars(long dmModeId, long datasetId, long chapterId, boolean isShowKDBizException) {
        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(10);
        try {
            DynamicObject dataset = DMDataReader.getDataSet(datasetId,false);
            if (dataset == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("查询不到数据集 %s。", "DataSetPreviewPlugin_1", "fi-bcm-formplugin", new Object[0]), datasetId));
            }
            String type = dataset.getString("type");
            if ("1".equals(type) || "2".equals(type)) {
                Map<String, Object> singleResult = getInitSingleValueData(datasetId, chapterId);
                variableList = (List<Map<String, Object>>) singleResult.get("variableList");
                expressionList = (List<String>) singleResult.get("expressionList");
            } else if ("3".equals(type)) {
                Map<String, Object> mutilResult = getInitMutiValueData(dmModeId, datasetId, chapterId);
                variableList = (List<Map<String, Object>>) mutilResult.get("variableList");
                expressionList = (List<String>) mutilResult.get("expressionList");

            }
        } catch (KDBizException ex) {
            if (isShowKDBizException) {
                throw ex;
            } else {
                variableList = new ArrayList<>(32);
                expressionList = new ArrayList<>(32);
            }
        }
        List<String> shortNumberList = new ArrayList<>(2);
        // The expressions are joined and re-split on commas, so each dimension.member piece is
        // tested on its own.
        String expression = String.join(",", expressionList);
        if (isContainKeyword(expression)) {
            String[] exps = expression.split(",");
            for (String exp : exps) {
                if (isDimContainKeyword(exp)) {
                    // isDimContainKeyword has already ensured a '.', so the short number is the
                    // text before the first dot, upper-cased. Example: "entity.$cur" gives
                    // "ENTITY", added once.
                    String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                    if(!shortNumberList.contains(shortNumber)) {
                        shortNumberList.add(shortNumber);
                    }
                }
            }
        }
        List<Map<String, Object>> retVariableList = new ArrayList<>(32);
        // Keeps the first map for each variable number. Multi-value datasets gather variables from
        // several datasets and can repeat them.
        for (Map<String, Object> map : variableList) {
            Map<String, Object> findVar = retVariableList.stream()
                    .filter(x -> Objects.equals(x.get("number").toString(), map.get("number"))).findAny().orElse(null);
            if (Objects.isNull(findVar)) {
                retVariableList.add(map);
            }
        }
        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", retVariableList);
        ret.put("shortNumberList", shortNumberList);
        return ret;
    }

    /**
     * Like getVarAndDimVars but returns only the short numbers. Single-value datasets use no
     * chapter override; multi-value datasets use the dataset's own chapter.
     */
    public static Map<String, Object> getDisplayDims(long dmModeId, long datasetId, boolean isShowKDBizException) {
        List<String> expressionList = new ArrayList<>(10);
        try {
            DynamicObject dataset = DMDataReader.getDataSet(datasetId,false);
            if (dataset == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("查询不到数据集 %s。",
                        "DataSetPreviewPlugin_1", "fi-bcm-formplugin", new Object[0]), datasetId));
            }
            String type = dataset.getString("type");
            if ("1".equals(type) || "2".equals(type)) {
                Map<String, Object> singleResult = getInitSingleValueData(datasetId, 0L);
                expressionList = (List<String>) singleResult.get("expressionList");
            } else if ("3".equals(type)) {
                Map<String, Object> mutilResult = getInitMutiValueData(dmModeId, datasetId, dataset.getLong("chapterid"));
                expressionList = (List<String>) mutilResult.get("expressionList");
            }
        } catch (KDBizException ex) {
            if (isShowKDBizException) {
                throw ex;
            } else {
                expressionList = new ArrayList<>(32);
            }
        }

        List<String> shortNumberList = new ArrayList<>(2);
        String expression = String.join(",", expressionList);
        if (isContainKeyword(expression)) {
            String[] exps = expression.split(",");
            for (String exp : exps) {
                if (isDimContainKeyword(exp)) {
                    String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                    if(!shortNumberList.contains(shortNumber)) {
                        shortNumberList.add(shortNumber);
                    }
                }
            }
        }
        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("shortNumberList", shortNumberList);
        return ret;
    }

    /**
     * Loads the dataset's variables, with chapter override, and resolves its expression with them.
     * The expression is kept only if "$cur" remains after resolution.
     */
    private static Map<String, Object> getInitSingleValueData(long datasetId, Long chapterId) {
        List<String> expressionList = new ArrayList<>(32);
        List<Map<String, Object>> variableList = getDatasetVariableList(datasetId, chapterId);
        String expression = getExpression(datasetId, variableList);
        if (isContainKeyword(expression)) {
            expressionList.add(expression);
        }

        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", variableList);
        ret.put("expressionList", expressionList);
        return ret;
    }

    /**
     * Gathers variables and "$cur" expressions from every dataset a multi-value dataset draws on.
     * A dataset with no multi-value rows throws "no previewable data". Rows whose formula type is
     * neither "1" nor "2" are ignored.
     */
    private static Map<String, Object> getInitMutiValueData(long dmModeId, long datasetId, long chapterId) {
        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(32);
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject[] multiValueEntrys = DMDataReader.getMultiDataSetValues(qFilter.toArray()).toArray(new DynamicObject[0]);
        if (multiValueEntrys == null || multiValueEntrys.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("无可预览数据。", "DataSetPreviewPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        for (DynamicObject multiValueEntry : multiValueEntrys) {
            String formulaType = multiValueEntry.getString("formulatype");
            // Formula type "1": the row points straight at one single-value dataset through
            // single.dataset.id.
            if ("1".equals(formulaType)) {
                List<Map<String, Object>> varList = getDatasetVariableList(multiValueEntry.getLong("single.dataset.id"), chapterId);
                if (!(varList == null || varList.isEmpty())) {
                    variableList.addAll(varList);
                }
                String expression = getExpression(multiValueEntry.getLong("single.dataset.id"), varList);
                if (isContainKeyword(expression)) {
                    expressionList.add(expression);
                }
            } else if ("2".equals(formulaType)) {
                List<String> datasetNumberList = extractVariablesFrom(multiValueEntry.getString("formulatext"));
                if (datasetNumberList != null && !datasetNumberList.isEmpty()) {
                    DynamicObjectCollection dyns = getDatasetsByNumber(dmModeId, datasetNumberList, chapterId);
                    if((dyns == null || dyns.size() == 0)) {
                        String msg = String.format(ResManager.loadKDString("无法识别数据集编码 %s。", "DataSetPreviewPlugin_9", "fi-bcm-formplugin", new Object[0]), datasetNumberList);
                        throw new KDBizException(msg);
                    } else if(dyns.size()!= datasetNumberList.size()) {
                        Set<String> queryNumbers = dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
                        for (String datasetNumber: datasetNumberList) {
                            if(!StringUtils.isEmpty(datasetNumber) && queryNumbers.contains(datasetNumber)) {
                                continue;
                            }
                            throw new KDBizException(String.format(ResManager.loadKDString("请检查数据集 %s 是否可用。",
                                    "DataSetPreviewPlugin_10", "fi-bcm-formplugin", new Object[0]), datasetNumber));
                        }
                    }
                    for (DynamicObject dyn: dyns) {
                        List<Map<String, Object>> varList = getDatasetVariableList(dyn.getLong("id"), chapterId);
                        if (!(varList == null || varList.isEmpty())) {
                            variableList.addAll(varList);
                        }
                        String expression = getExpression(dyn.getLong("id"), varList);
                        if (isContainKeyword(expression)) {
                            expressionList.add(expression);
                        }
                    }
                }
            }
        }

        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", variableList);
        ret.put("expressionList", expressionList);
        return ret;
    }

    /**
     * Reads the dataset's stored expression and resolves its placeholders with the supplied
     * variable list.
     */
    private static String getExpression(long datasetId, List<Map<String, Object>> variableList) {
        DynamicObject entry = DMDataReader.getSingleDS(datasetId);
        String expression = entry.getString("expression");
        return variableResolveOf(expression, variableList);
    }

    /**
     * Case-insensitive substring test for "$cur": "$CUR" matches, and so does any longer name
     * starting with it. Empty or null text gives false.
     */
    private static boolean isContainKeyword(String expression) {
        if(StringUtils.isEmpty(expression)) {
            return false;
        }
        if(expression.toLowerCase().contains("$cur")) {
            return true;
        }
        return false;
    }

    /**
     * True when a dimension.member piece has a member containing "$cur". Braces are stripped and
     * ';' separates members. Example: "Period.{P01;$CUR}" is true, and text without '.' is false.
     */
    private static boolean isDimContainKeyword(String expression) {
        if (expression == null) {
            return false;
        }
        if (expression.indexOf('.') < 0) {
            return false;
        }
        String[] dimstr = VDmFormula.splitDimAndMemb(expression);
        String values = dimstr[1];
        String para = values.startsWith("{") && values.endsWith("}") ? values.substring(1, values.length() - 1) : values;
        Collection<String> members = Arrays.asList(para.split(";"));
        if (members.stream().anyMatch(s -> s.toLowerCase().contains("$cur"))) {
            return true;
        }
        return false;
    }

    /**
     * Splits a formula into candidate dataset numbers and keeps only tokens that pass the
     * number-format check. Example: "DS_A + DS_B * 2" gives [DS_A, DS_B], with "2" dropped as all
     * digits. Null gives an empty list.
     */
    private static List<String> extractVariablesFrom(String expression) {
        if (expression == null) {
            return Collections.emptyList();
        }
        // The class holds the range '+'-'/', which also covers ',', '-' and '.'. So those
        // characters split tokens too.
        String[] arr = expression.split("[+-/<>=!=\\|\\*\\^()&]+");
        List<String> varList = new ArrayList<>(16);
        for (String s: arr) {
            try {
                s = s.trim();
                // Tokens that fail the format check are skipped silently.
                checkDatasetNumberFormat(s);
                varList.add(s);
            } catch (Exception ignored) { }
        }
        return varList;
    }
}
