/*
 * Manages disclosure-workpaper chapters (entity fidm_chapter) for form plugins, all through static
 * helpers with no instance state. It lists and counts chapters by model, template and commit tab,
 * opens the add, edit and view dialogs, and guards delete, commit, send-back and enable/disable
 * with tip notifications. It reorders chapters by rewriting their sequence values, either by
 * swapping with a neighbour or by shifting a whole range on drag. For preview, it loads the
 * chapter's modules and collects their filter dimensions and members. If any dimensions are found
 * it opens a parameter dialog; otherwise it builds a temporary preview report and a copied
 * document URL.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 底稿新增/编辑/查看章节
 */
@SuppressWarnings("unchecked")
public class DesignChapterHelper {

    /**
     * Shared logger; its only use here is in generateReport, when building the preview URL fails.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleServiceHelper.class);
    public static final String PARAM_TEMPLATEID = "templateId";

    /**
     * Values stored in the chapter's enable field; enable and disable compare against them to
     * refuse a repeated toggle.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String COMMITSTATUS = "commitstatus";

    /**
     * Read-only query row with just the listed fields, or null when no chapter has this id.
     */
    public static DynamicObject getChapterInfo(Long chapterId) {
        QFilter filter = new QFilter("id", "=", chapterId);
        return QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,sequence,commitstatus,commitor,committime,url,template", new QFilter[]{filter});
    }

    /**
     * Returns a flat tree for the chapter list: each node's parentid is "0", so every chapter is a
     * top-level node, ordered by sequence. A null modelId or templateId is matched as 0. The
     * tabType "chapter_notcommit" keeps chapters whose status differs from the committed type, and
     * "chapter_commit" keeps committed ones. "chapter_all", or any other value, adds no status
     * condition. Chapters the user has no permission on are then excluded.
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long templateId, String tabType, Long userId) {
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0L);
        if (!Objects.equals("chapter_all", tabType)){
            if (Objects.equals("chapter_notcommit", tabType)){
                filter.and(COMMITSTATUS, "!=",ChapterCommitStatusEnum.COMMIT.getType());
            }else if (Objects.equals("chapter_commit", tabType)){
                filter.and(COMMITSTATUS, "=",ChapterCommitStatusEnum.COMMIT.getType());
            }
        }
        // Appends an id "not in" condition, so the query below never returns chapters held in the
        // user's no-permission group.
        setChapterPermFilter(filter, modelId, userId);
        DynamicObjectCollection chapterlist = QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[]{filter}, "sequence asc");
        List<Map<String, String>> treeList = new ArrayList<>(chapterlist.size());
        // Display counter, taken after filtering and sorting, so a chapter's number depends on the
        // current tab and permissions rather than on its stored sequence.
        int index = 1;
        for (DynamicObject chapter : chapterlist) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", getNodeName(index, number, name));
            treeNode.put("parentid", "0");
            // Tree controls read the label from text, so it repeats the numbered name built above.
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("url", chapter.getString("url"));
            treeList.add(treeNode);
            index ++;
        }
        return treeList;
    }

    /**
     * Uses the same model, template and tab conditions as getChapterTreeList but adds no
     * permission exclusion, so the count covers every chapter that matches those three conditions.
     */
    public static int getChapterSize(Long modelId, Long templateId, String tabType) {
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0L);
        if (!Objects.equals("chapter_all", tabType)){
            if (Objects.equals("chapter_notcommit", tabType)){
                filter.and(COMMITSTATUS, "!=",ChapterCommitStatusEnum.COMMIT.getType());
            }else if (Objects.equals("chapter_commit", tabType)){
                filter.and(COMMITSTATUS, "=",ChapterCommitStatusEnum.COMMIT.getType());
            }
        }
        // An aggregate query returns a single row whose alias num holds the count.
        DynamicObject count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num", new QFilter[]{filter});
        return count.getInt("num");
    }

    /**
     * Builds a label such as "#3 C02.Assets" from index 3, number "C02" and name "Assets"; a null
     * number or name is appended as the text "null".
     */
    public static String getNodeName(int index, String number, String name){
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * Opens a blank chapter form in a modal dialog. The model and template ids travel as custom
     * parameters for the new form to read. The callback key "fidm_chapter" tells the calling
     * plugin's close handler which dialog returned.
     */
    public static void openAdd(AbstractFormPlugin plugin, Long modelId, Long templateId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam(PARAM_TEMPLATEID,templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter"));
        formShowParameter.setCaption(ResManager.loadKDString("章节新增","DesignChapterHelper_12", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Opens an existing chapter in edit status; a null id does nothing and shows no message. The
     * callback key "fidm_chapter_edit" keeps this close event apart from the add dialog's.
     */
    public static void openEdit(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);

        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_edit"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息","DesignChapterHelper_13", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Same as openEdit, but it uses the separate view form fidm_chapter_view and its own callback
     * key.
     */
    public static void openView(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter_view");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);

        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_view"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息","DesignChapterHelper_13", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    @Deprecated
    public static boolean delete(AbstractFormPlugin plugin, Long chapterId) {
        // Deletion goes ahead only after the null and committed-status checks in checkDelete.
        if (!checkDelete(plugin, chapterId)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", chapterId);
        DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DesignChapterHelper_2", "fi-bcm-formplugin"));

        return true;
    }

    /**
     * Returns false with a tip when no chapter is selected or the chapter's status equals the
     * committed type; any other status, including a send-back, allows deletion.
     */
    public static boolean checkDelete(AbstractFormPlugin plugin, Long chapterId) {
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的章节。","DesignChapterHelper_0", "fi-bcm-formplugin"));
            return false;
        }
        // Assumes the id exists; a missing record gives a null object here, and the status read
        // then throws.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);
        if (Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已提交，需打回才能删除。","DesignChapterHelper_1", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Passes the code "B" to updateCommitStatus, which decides what to allow and what to record by
     * comparing that code with the enum's commit and send-back types.
     */
    public static Boolean commit(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要提交的章节。","DesignChapterHelper_3", "fi-bcm-formplugin"));
            return false;
        }
        return updateCommitStatus(plugin, chapterId, "B");
    }

    /**
     * Passes the code "C" to updateCommitStatus; a null id only shows a tip and returns false.
     */
    public static Boolean  sendback(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要打回的章节。","DesignChapterHelper_4", "fi-bcm-formplugin"));
            return false;
        }
        return updateCommitStatus(plugin, chapterId, "C");
    }

    /**
     * Swaps this chapter's sequence with the nearest lower sequence in the same model and
     * template. For example, at sequence 4 with the nearest lower one at 2, this chapter becomes 2
     * and the other becomes 4.
     */
    public static boolean up(AbstractFormPlugin plugin, Long chapterId){
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        // Only sequence 1 is reported as first. If no lower sequence exists for other reasons, the
        // empty query below returns false with no message.
        if (fromSeq == 1){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已是第一章，不能上移。","DesignChapterHelper_5", "fi-bcm-formplugin"));
            return false;
        }
        // A missing model or template reference is matched as 0, the same convention as the list
        // queries.
        Long modelId = (Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L);
        Long templateId = (Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L);
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", "<", fromSeq);
        // Sorting descending with a limit of 1 picks the immediate predecessor, even when
        // sequences have gaps.
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter", "id,sequence", new QFilter[]{filter}, "sequence desc", 1);
        if (CollectionUtils.isEmpty(list)){
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        // Both rows are saved in one call, so the swapped sequences are written together.
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[]{fromObj, toObj});
        return true;
    }

    /**
     * Mirror of up: swaps with the nearest higher sequence in the same model and template. The
     * last chapter is detected by an empty query result rather than by a fixed number.
     */
    public static boolean down(AbstractFormPlugin plugin, Long chapterId){
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        Long modelId = (Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L);
        Long templateId = (Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L);
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">", fromSeq);
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter", "id,sequence", new QFilter[]{filter}, "sequence asc", 1);
        if (CollectionUtils.isEmpty(list)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已是最后一章，不能下移。","DesignChapterHelper_6", "fi-bcm-formplugin"));
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[]{fromObj, toObj});
        return true;
    }

    /**
     * Moves a chapter to the position of a drop target and shifts the chapters in between by one
     * slot. A toChapterId of 0 means dropping above all chapters, treated as target sequence 0.
     * toChapterId must not be null, because intValue is called on it. Dropping on itself, or on a
     * chapter with the same sequence, returns false without saving.
     */
    public static boolean drag(AbstractFormPlugin plugin, Long chapterId, Long toChapterId){
        if (Objects.equals(chapterId, toChapterId)){
            return false;
        }
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        int toSeq = 0;
        if (toChapterId.intValue() != 0){
            DynamicObject toObj = BusinessDataServiceHelper.loadSingle(toChapterId, "fidm_chapter");
            toSeq = toObj.getInt("sequence");
        }
        if (fromSeq == toSeq){
            return false;
        }
        DynamicObject[] saveList = null;
        // Moving to a larger sequence shifts the range down; otherwise the range shifts up.
        boolean down = fromSeq < toSeq;
        int start = ((down) ? fromSeq : toSeq);
        int end = ((down) ? toSeq : fromSeq);
        if (down){
            saveList = drogDown(fromObj, start, end, toSeq);
        } else {
            // When moving up, the dragged chapter lands just after the target, so its new sequence
            // is one past the target's. For example, dragging sequence 5 onto 2 gives it 3;
            // dropping it at the top (target 0) gives it 1.
            toSeq++;
            saveList = drogUp(fromObj, start, end, toSeq);
        }
        // Every row in the shifted range is saved, including the dragged one.
        SaveServiceHelper.save(saveList);
        return true;
    }

    /**
     * Loads the rows with sequences start to end, inclusive, in ascending order, so the dragged
     * chapter (at start) comes first and seeds lastSeq with its own sequence. The dragged chapter
     * takes toSeq, and each other row takes the sequence of the row before it. For example,
     * dragging 2 onto 4 over rows 2, 3 and 4 gives dragged→4, 3→2 and 4→3.
     */
    private static DynamicObject[] drogDown(DynamicObject fromObj, int start, int end, int toSeq){
        Long modelId = (Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L);
        Long templateId = (Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L);
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">=", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list = BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence", new QFilter[]{filter}, "sequence asc");
        int tempSeq = 0;
        // Seeding lastSeq from the first row only works because that row is the dragged chapter;
        // an empty range would fail here.
        int lastSeq = list[0].getInt("sequence");
        for (DynamicObject dyn : list){
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))){
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * Loads rows with sequences above start and up to end, in descending order. The target itself
     * is excluded and keeps its sequence, and the dragged chapter (at end) comes first. The
     * dragged chapter takes toSeq, and the others each move up to their predecessor's sequence.
     * For example, dragging 5 onto 2 (toSeq 3) over rows 5, 4 and 3 gives dragged→3, 4→5 and 3→4.
     */
    private static DynamicObject[] drogUp(DynamicObject fromObj, int start, int end, int toSeq){
        Long modelId = (Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0L);
        Long templateId = (Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0L);
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list = BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence", new QFilter[]{filter}, "sequence desc");
        int tempSeq = 0;
        int lastSeq = list[0].getInt("sequence");
        for (DynamicObject dyn : list){
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))){
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * Applies a commit or send-back status to one chapter. It refuses a commit when the chapter is
     * already committed, and a send-back when it is already sent back or still at the initial
     * status. Any other combination is written, followed by a save.
     */
    private static Boolean updateCommitStatus(AbstractFormPlugin plugin, Long chapterId, String commitStatus){
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);
        if (Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已提交，不能再次提交。","DesignChapterHelper_7", "fi-bcm-formplugin"));
            return false;
        }
        if (Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已打回，不能再次打回。","DesignChapterHelper_8", "fi-bcm-formplugin"));
            return false;
        }
        if (Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.INIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节未提交，无需打回。","DesignChapterHelper_9", "fi-bcm-formplugin"));
            return false;
        }
        dynObj.set(COMMITSTATUS, commitStatus);
        // A commit records the current user and time as the committer; every other status is
        // recorded in the send-back fields instead.
        if (Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)){
        	dynObj.set("commitor", RequestContext.get().getCurrUserId());
            dynObj.set("committime", new Date());
        } else {
            dynObj.set("sendbacker", RequestContext.get().getCurrUserId());
            dynObj.set("sendbacktime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        // A success tip appears only when the code matches the commit or send-back type; an
        // unmatched code is still saved but shows no message.
        if (Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)){
            plugin.getView().showSuccessNotification(ResManager.loadKDString("提交成功。","DesignChapterHelper_10", "fi-bcm-formplugin"));
        } else if (Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus)){
            plugin.getView().showSuccessNotification(ResManager.loadKDString("打回成功。","DesignChapterHelper_11", "fi-bcm-formplugin"));
        }
        return true;
    }

    /**
     * Sets enable to "1"; an already-enabled chapter only gets a tip, so nothing is saved twice.
     */
    public static void enable(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要启用的章节。","DesignChapterHelper_14", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = dynObj.getString("enable");
        if (Objects.equals(ENABLE, curEnable)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已启用，不能再次启用。","DesignChapterHelper_15", "fi-bcm-formplugin"));
            return;
        }
        dynObj.set("enable", ENABLE);
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","DesignChapterHelper_16", "fi-bcm-formplugin"));
    }

    /**
     * Sets enable to "0", refusing when it is already "0"; any other stored value is overwritten.
     */
    public static void disable(AbstractFormPlugin plugin, Long chapterId){
        if (Objects.isNull(chapterId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要禁用的章节。","DesignChapterHelper_17", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = dynObj.getString("enable");
        if (Objects.equals(DISABLE, curEnable)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已禁用，不能再次禁用。","DesignChapterHelper_18", "fi-bcm-formplugin"));
            return;
        }
        dynObj.set("enable", DISABLE);
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","DesignChapterHelper_19", "fi-bcm-formplugin"));
    }

    /**
     * Reads the chapter permission map for this model and user, and excludes the ids grouped under
     * key "1" from the given filter.
     */
    private static void setChapterPermFilter(QFilter chapterFilter, Long modelId, Long userId) {
        List<Long> noPermIds = new ArrayList<>();
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter", modelId, userId);
        noPermIds.addAll(permClassMap.get("1"));
        chapterFilter.and(new QFilter("id","not in", noPermIds));
    }

    /**
     * Starts a chapter preview. It loads the chapter and the repository rows of its modules, then
     * converts each module's properties to the current format, dropping modules whose conversion
     * returns null. It then gathers the filter dimensions and members from datasets and, for CM or
     * RPT model types, from report sections. If any dimension was found, the parameter dialog
     * opens and generation waits. Otherwise a report is generated with no chosen members, and its
     * URL is shown.
     */
    public static void previewModule(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long chapterId) {
        DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
        String modelType = dmmodel.getString("modeltype");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,entryentity,entryentity.module,entryentity.module.id", new QFilter("id", "=", chapterId).toArray());
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        String moduleFields = "id,name,number,catalog.id,type,properties";
        // Module ids come from the chapter's entry rows; the repository query below returns only
        // the modules that still exist.
        List<Long> moduleIds = chapter.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", moduleFields, new QFilter("id", "in", moduleIds.toArray()).toArray());
        List<JSONObject> modulePropertieList = new ArrayList<>(2);
        for (DynamicObject moduleDy : moduleDys) {
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleDy.getString("id"));
            moduleMap.put("name", moduleDy.getString("name"));
            moduleMap.put("number", moduleDy.getString("number"));
            moduleMap.put("parent", moduleDy.getString("catalog.id"));
            moduleMap.put("type", moduleDy.getString("type"));
            moduleMap.put("properties", moduleDy.getString("properties"));
            //模板版本升级处理
            JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
            if (moduleProperties != null) {
                modulePropertieList.add(moduleProperties);
            }
        }
        //维度信息列表
        List<String> filterDimIdList = new ArrayList<>(3);
        //维度成员信息列表
        Map<String, String> filterMembers = new LinkedHashMap<>(3);
        //取数过滤维度信息
        List<String> filterReadDimNumbers = new ArrayList<>(3);
        previewModuleForDimsAndMembers(dmModelId, chapterId, modulePropertieList, filterDimIdList, filterMembers);

        //合并报表设置预览维度成员
        if (DisModelTypeEnum.CM.getType().equals(modelType)
                || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            previewModuleByReportSection(modulePropertieList, filterDimIdList, filterMembers);
        }
        // A non-empty dimension list means members must be chosen first, so the method opens the
        // dialog and returns before any report is generated.
        if (filterDimIdList.size() > 0) {
            openPreviewForm(plugin, view, dmModelId, chapterId, filterDimIdList, filterMembers, filterReadDimNumbers);
            return;
        }
        //维度成员信息
        Map<String, DynamicObject> keyValue = new HashMap<>(2);
        // The empty dimF7Map means report-section modules get an empty reportDims list during
        // generation.
        String docUrl = generateReport(dmModelId, modelType, chapterId, moduleDys, modulePropertieList, new HashMap(2), keyValue);
        String chapterName = chapter.getString("name");
        DisclosurePageJumpHelper.previewByUrl(view, dmModelId, chapterName, docUrl);
    }

    /**
     * For each module bound to a dataset with an id above 0, it adds the dataset's dimensions, in
     * order, to filterDimIdList. Dimensions are matched to the model's dimension list by short
     * number, ignoring case. A dimension's preset member id, when the dataset's dimParams has one,
     * goes into filterMembers under the dimension number. Dimension ids are not de-duplicated
     * across modules, and a later module's member overwrites an earlier one for the same number.
     */
    public static void previewModuleForDimsAndMembers(Long dmModelId, Long chapterId, List<JSONObject> modulePropertieList, List<String> filterDimIdList, Map<String, String> filterMembers) {
        for (JSONObject moduleProperties : modulePropertieList) {
            Long datasetId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
            if (datasetId != null && datasetId > 0) {
                Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
                List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");

                // Moves S directly in front of P, editing the returned list in place. For example,
                // [E, P, S, A] loses S to become [E, P, A]; P is then at index 1, and inserting S
                // there gives [E, S, P, A].
                if (shortNumberList.contains("P") && shortNumberList.contains("S")) {
                    //维度简称中含有期间P和场景S，把场景换到期间前面调用取数
                    shortNumberList.remove("S");
                    shortNumberList.add(shortNumberList.indexOf("P"), "S");
                }
                //维度成员配置
                JSONArray dimparams = DisclosureJsonHelper.getJSONArray(moduleProperties, "dataset", "dimParams");
                //维度成员信息
                List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
                for (String shortNumber : shortNumberList) {
                    // A short number with no matching model dimension is skipped silently.
                    Map<String, Object> dim = dimList.stream().filter(x -> x.get("shortNumber").toString().equalsIgnoreCase(shortNumber)).findAny().orElse(null);
                    if (dim != null) {
                        filterDimIdList.add(dim.get("id").toString());
                        if (dimparams != null) {
                            Object findObject = dimparams.stream().filter(g -> dim.get("number").toString().equals(((JSONObject) g).getString("number"))).findAny().orElse(null);
                            if (findObject != null) {
                                JSONObject member = ((JSONObject) findObject).getJSONObject("member");
                                if (member != null && !StringUtils.isEmpty(member.getString("id"))) {
                                    filterMembers.put(dim.get("number").toString(), member.getString("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理合并报表的预览维度过滤条件
     *
     * @param modulePropertieList 模块属性字段
     * @param filterDimIdList     维度成员
     * @param filterMembers       维度-维度成员
     */
    public static void previewModuleByReportSection(List<JSONObject> modulePropertieList, List<String> filterDimIdList, Map<String, String> filterMembers) {
        String msg = "";
        for (JSONObject moduleProperties : modulePropertieList) {
            String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
            if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                continue;
            }
            String moduleName = moduleProperties.getString("name");
            JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
            if (reportSection == null) {
                //无报表切片的核心节点数据，请重新操作报表切片保存。
                msg = String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", "fi-bcm-formplugin"), moduleName);
                throw new KDBizException(msg);
            }
            String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
            // Checks that the component id saved in specialMap still points to an existing
            // bcm_component_info record; a blank or invalid id leads to the exception below.
            DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
            if (component == null) {
                //关联编制报表的数据无效，请重新操作报表切片保存。
                msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "fi-bcm-formplugin"), moduleName);
                throw new KDBizException(msg);
            }
            List<Map<String, String>> dimList = new ArrayList<>(10);

            for (Object dimObject : reportSection.getJSONArray("reportDims")) {
                JSONObject dim = (JSONObject) dimObject;
                if (dim == null) {
                    continue;
                }
                Map<String, String> dimItem = new HashMap<>(5);
                for (Map.Entry<String, Object> entry : dim.entrySet()) {
                    // All values are copied as strings, with null stored as an empty string, so
                    // the later isEmpty checks treat a missing value the same as a blank one.
                    dimItem.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                }
                dimList.add(dimItem);
            }
            if (!CollectionUtils.isEmpty(dimList)) {
                Map<String, String> periodDim = dimList.stream().filter(m -> m.get("dim_number").equals("Period")).findAny().orElse(null);
                Map<String, String> scenarioDim = dimList.stream().filter(m -> m.get("dim_number").equals("Scenario")).findAny().orElse(null);
                // When both Period and Scenario are present, Scenario is taken out here and put
                // back just before Period in the loop below. This keeps the same
                // scenario-before-period order as the dataset pass.
                if (periodDim != null && scenarioDim != null) {
                    dimList.remove(scenarioDim);
                }
                for (Map<String, String> dim : dimList) {
                    String dim_id = dim.get("dim_id"); //维度ID
                    String member_id = dim.get("member_id"); //维度成员ID
                    String dim_number = dim.get("dim_number"); //维度编码，如Entity/Account
                    if (StringUtils.isEmpty(dim_id)) {
                        continue;//若无维度ID则不处理该条数据
                    }

                    // Scenario's member is recorded only when both its member id and its dimension
                    // number are non-empty; its dimension id is added regardless.
                    if (dim_number.equals("Period") && scenarioDim != null) {
                        filterDimIdList.add(scenarioDim.get("dim_id"));
                        if (!StringUtils.isEmpty(scenarioDim.get("member_id")) && !StringUtils.isEmpty(scenarioDim.get("dim_number"))) {
                            filterMembers.put(scenarioDim.get("dim_number"), scenarioDim.get("member_id"));
                        }
                    }
                    filterDimIdList.add(dim_id);
                    if (!StringUtils.isEmpty(member_id) && !StringUtils.isEmpty(dim_number)) {
                        filterMembers.put(dim_number, member_id);
                    }
                }
            }
        }
    }

    /**
     * Opens fidm_report_preview as a modal dialog and passes the model, chapter, collected
     * dimensions and members, plus the chapter preview type, as custom parameters. The callback
     * key equals the form id, so the calling plugin can react when the dialog closes.
     */
    private static void openPreviewForm(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long chapterId, List<String> filterDimIdList, Map<String, String> filterMembers, List<String> filterReadDimNumbers) {
        //打开章节预览参数界面
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("chapterId", chapterId);
        params.put("filterDimIdList", filterDimIdList);
        params.put("filterMembers", filterMembers);
        params.put("filterReadDimNumbers", filterReadDimNumbers);
        params.put("previewFormType", PreviewFormType.Chapter.getType());
        String formId = "fidm_report_preview";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        // The parent page comes from the view argument, but the form is shown through the plugin's
        // own view.
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("章节预览参数", "DesignChapterHelper_20", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }
    /**
     * Entry point used once preview members are chosen. It rebuilds the converted module list just
     * as previewModule does, then generates the report. dimF7Map and keyValue must share the same
     * dimension keys, because report-section modules read both maps for every key.
     */
    public static String generateReport(Long dmModelId, Long chapterId, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
        String modelType = dmmodel.getString("modeltype");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,entryentity,entryentity.module,entryentity.module.id", new QFilter("id", "=", chapterId).toArray());
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        String moduleFields = "id,name,number,catalog.id,type,properties";
        List<Long> moduleIds = chapter.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", moduleFields, new QFilter("id", "in", moduleIds.toArray()).toArray());
        List<JSONObject> modulePropertieList = new ArrayList<>(2);
        for (DynamicObject moduleDy : moduleDys) {
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleDy.getString("id"));
            moduleMap.put("name", moduleDy.getString("name"));
            moduleMap.put("number", moduleDy.getString("number"));
            moduleMap.put("parent", moduleDy.getString("catalog.id"));
            moduleMap.put("type", moduleDy.getString("type"));
            moduleMap.put("properties", moduleDy.getString("properties"));
            //模板版本升级处理
            JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
            if (moduleProperties != null) {
                modulePropertieList.add(moduleProperties);
            }
        }
        return generateReport(dmModelId, modelType,chapterId, moduleDys, modulePropertieList, dimF7Map, keyValue);
    }

    /**
     * <h2>生成报表（临时报表）</h2>
     */
    private static String generateReport(Long dmModelId, String modelType, Long chapterId, DynamicObjectCollection moduleDys, List<JSONObject> modulePropertieList, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,url", new QFilter("id", "=", chapterId).toArray());
        DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        templateReport.set("model", dmModelId);//模型ID
        templateReport.set("name", "preview-template");
        templateReport.set("status", MyReportStatusEnum.UNCOMMIT.value);
        templateReport.set("isedit", "0");
        templateReport.set("template", 0);
        templateReport.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
        templateReport.set("ispreview", Boolean.TRUE);

        generateReportByReportSection(modulePropertieList, dimF7Map, keyValue);
        String url = "";
        String docUrl = chapter.getString("url");
        for (JSONObject moduleProperties : modulePropertieList) {
            String itemid = DisclosureJsonHelper.getValue(moduleProperties, "id", "");
            // Module rows are matched by their string id. A converted module with no matching row
            // is left out of the preview.
            DynamicObject find = moduleDys.stream().filter(m -> m.getString("id").equals(itemid)).findAny().orElse(null);
            if (find != null) {
                find.set("properties", moduleProperties.toJSONString());
            }
        }
        // The returned object is cast to DynamicObject, and its id becomes the report id that the
        // preview URL is linked to.
        Object save = DmReportGenerateHelper.saveReportDim(modelType, keyValue, templateReport, dimF7Map);
        try {
            url = getPreviewUrlByModule(dmModelId, ((DynamicObject) save).getLong("id"), chapterId, moduleDys.toArray(new DynamicObject[0]), docUrl);
        } catch (Exception e) {
            logger.error(e);
            // If building the URL fails, the report record keyed by templateReport's primary key
            // is deleted. The error is then rethrown as a business exception with the original
            // message.
            DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[]{templateReport.getPkValue()});
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        return url;
    }

    /**
     * 处理合并报表的预览维度匹配到编制报表的维度
     *
     * @param modulePropertieList
     * @param dimF7Map
     * @param keyValue
     */
    private static void generateReportByReportSection(List<JSONObject> modulePropertieList, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        String msg = "";
        for (JSONObject moduleProperties : modulePropertieList) {
            String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
            if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                continue;
            }
            String moduleName = moduleProperties.getString("name");
            JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
            if (reportSection == null) {
                //无报表切片的核心节点数据，请重新操作报表切片保存。
                msg = String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", "fi-bcm-formplugin"), moduleName);
                throw new KDBizException(msg);
            }
            String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
            DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
            if (component == null) {
                //关联编制报表的数据无效，请重新操作报表切片保存。
                msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "fi-bcm-formplugin"), moduleName);
                throw new KDBizException(msg);
            }
            List<Map<String, String>> dimList = new ArrayList<>(2);
            for (Map.Entry<String, Long> entry : dimF7Map.entrySet()) {
                String dimNumber = entry.getKey();
                Map<String, String> dimItem = new LinkedHashMap<>(4);
                dimItem.put("dim_id", entry.getValue().toString());
                dimItem.put("dim_number", keyValue.get(dimNumber).getDynamicObject("dimension").get("number").toString());
                dimItem.put("dataentitynumber", keyValue.get(dimNumber).getDynamicObject("dimension").get("membermodel").toString());
                dimItem.put("member_id", keyValue.get(dimNumber).get("id").toString());
                dimItem.put("member_number", keyValue.get(dimNumber).get("number").toString());
                dimItem.put("memberentitynumber", keyValue.get(dimNumber).getDataEntityType().toString());

                dimList.add(dimItem);
            }

            // The edit changes the module's JSON in place, which is why the caller copies it into
            // the module rows only after this call.
            reportSection.put("reportDims", JSONObject.toJSON(dimList));

        }
    }

    /**
     * Copies the chapter's document at docUrl into the chapterpreview area, tagged with the fidm
     * app, the fidm_docpreview form and the chapter id as its owner. It then passes the original
     * and copied URLs, the report id and the module rows to ReportGenerateService, whose returned
     * URL is the result.
     */
    public static String getPreviewUrlByModule(Long dmModelId, Long reportId, Long chapterId, DynamicObject[] moduleDys, String docUrl) {
        String url = "";
        String docName = "module";
        Map<String, Object> filePathDataMap = new HashMap(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId","fidm_docpreview");
        filePathDataMap.put("pkId",chapterId);
        Map<String, String> uploaDataMap = ReportGenerateService.copyFile(docUrl, "chapterpreview",filePathDataMap);
        url = uploaDataMap.get("url");

        //更新url
       return ReportGenerateService.createOrUpdateUrl(dmModelId, reportId, chapterId, docUrl, url, docName, moduleDys, true);
    }

    /**
     * @description 获取或创建章节根目录
     * @title getAndCreateChapterCatalogRoot
     */
    public static DynamicObject getAndCreateChapterCatalogRoot(Long dmModelId){
        // The root group is identified by the number "root" within the model, so each model has at
        // most one root as long as this method is the only one creating it.
        QFilter qFilter = new QFilter(MODEL, "=", dmModelId);
        qFilter.and("number","=","root");
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_chaptergroup",
                "id,name,number,level,status,parent,model", qFilter.toArray());
        // When no root exists, a level-0 leaf group with longnumber "root", parent "0", status "C"
        // and enabled flag "1" is created and saved. In that case the caller gets the full new
        // entity; otherwise it gets a query row holding only the selected fields.
        if(dy == null){
            String rootName = ResManager.loadKDString("章节分类", "ChapterRepoChapterCategory_0", "fi-bcm-formplugin");
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
            dy.set("number","root");
            dy.set("name",rootName);
            dy.set("longnumber","root");
            dy.set("level",0);
            dy.set("isleaf",'1');
            dy.set("sequence", "0");
            dy.set("catalogtype","1");//章节分类
            Date date = new Date();
            dy.set("createtime",date.getTime());
            dy.set("modifytime",date.getTime());
            dy.set("status","C");
            dy.set("enable","1");
            dy.set("parent", "0");
            dy.set(MODEL, dmModelId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        return dy;
    }



}
