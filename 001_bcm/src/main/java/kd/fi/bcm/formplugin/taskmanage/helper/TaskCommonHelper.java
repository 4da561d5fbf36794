/*
 * Static helpers that open the task-template and user-task forms and set captions and progress
 * values for them. Modal dialogs send the model id under "KEY_MODEL_ID" and a close callback, so
 * results return to the calling plugin under its actionId. Tab pages first try activatePage to
 * bring an open page with the same id to the front, and only otherwise build one and open it
 * through openTabPage. The slide-out user-task list is a two-step handshake:
 * openUsertaskinfolistBySlide writes its parameters to the application cache under a
 * session-scoped key, and the opened form reads them once with getUsertaskListParam, which copies
 * some into its page cache for getParentPageId.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListColumn;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JacksonUtils;

public class TaskCommonHelper {

    /**
     * Opens bcm_tasktemplate as a modal form for a new record and passes isDefault as the
     * "default" custom parameter; the close callback carries actionId back to the plugin.
     */
    public static void openNew(AbstractFormPlugin plugin, String actionId, Long modelId, boolean isDefault) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktemplate");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("default", isDefault);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Opens the same form modally in EDIT status on the record pkId; unlike openNew, it sends no
     * "default" parameter.
     */
    public static void openEdit(AbstractFormPlugin plugin, String actionId, Object pkId, Long modelId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("bcm_tasktemplate");
        formShowParameter.setPkId(pkId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    public static void openList(IFormView formView, Long modelId){
       // openSettingPage stores its own page id in this parameter, so a settings tab can reopen
       // the list tab that launched it; without that parameter nothing happens.
       String pageId = (String)formView.getFormShowParameter().getCustomParam("bcm_tasktemplatelist_pageid");
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        // If the list page is still open it is only activated, and no second copy is built.
        if(activatePage(formView, pageId)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // Reusing the old page id means settings tabs opened earlier still point at the reopened
        // list.
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_tasktemplatelist");
        formShowParameter.setCustomParam("KEY_MODEL_ID",modelId);
        openTabPage(formView,formShowParameter,formView.getParentView());
    }

    public static void openSettingPage(IFormView formView, Long modelId, Long taskTemplateId, String taskTemplateName){
       // The page id joins the caller's page id and the template id, e.g. page "abc" and template
       // 12 give "abc12", so each template gets one settings tab per list and a second request
       // just activates it.
       String pageId =  formView.getPageId() + taskTemplateId;
        if(activatePage(formView, pageId)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_tasktemplateconfig");
        formShowParameter.setCustomParam("KEY_MODEL_ID",modelId);
        formShowParameter.setCustomParam("taskTemplateId",taskTemplateId);
        formShowParameter.setCustomParam("bcm_tasktemplatelist_pageid", formView.getPageId());
        formShowParameter.setCaption(String.format(ResManager.loadKDString("任务模板设置-%s", "TaskCommonHelper_3", "fi-bcm-formplugin", new Object[0]),taskTemplateName));
        openTabPage(formView,formShowParameter,formView.getParentView());
    }
    /**
     * Searches the main view first, then the parent view, and returns false when neither exists or
     * neither holds a child page with this id; on a hit it activates that page and sends the form
     * action so the client sees the switch.
     */
    private static boolean activatePage(IFormView formView, String pageId){
        IFormView mainPageView = formView.getMainView();
        IFormView view = mainPageView != null ? mainPageView : formView.getParentView();
        if (view == null || view.getView(pageId) == null) {
            return false;
        }

        IFormView page = view.getView(pageId);
        page.activate();
        formView.sendFormAction(page);
        return true;
    }
    /**
     * Shows the page as a new main tab in the "_submaintab_" target; with a parent, the page is
     * registered under the parent's page and form ids and the parent's actions are sent
     * afterwards, and without one the current view shows it.
     */
    public static void openTabPage(IFormView formView,FormShowParameter formShowParameter,IFormView parentView){
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        if (null == parentView) {
            formView.showForm(formShowParameter);
        } else {
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getEntityId());
            parentView.showForm(formShowParameter);
            formView.sendFormAction(parentView);
        }
    }
    /**
     * Opens the modal bcm_tasktpl_acttplf7 picker, passing template numbers as "rows" and scene
     * ids as "pagememberids".
     */
    public static void openReportTemplate(AbstractFormPlugin plugin, String actionId, Long modelId, List<String> templateNumbers, List<Long> sceneIds, boolean iscycletable, boolean readonly, Map<String, Long> f7IdMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktpl_acttplf7");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("rows", templateNumbers);
        formShowParameter.setCustomParam("pagememberids", sceneIds);
        formShowParameter.setCustomParam("iscycletable", iscycletable);
        formShowParameter.setCustomParam("readonly", readonly);
        // The f7IdMap parameter is set only when a map is given, so the picker receives no such
        // key otherwise.
        if (null != f7IdMap){
            formShowParameter.setCustomParam("f7IdMap", f7IdMap);
        }
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }
    public static void openUsertaskinfolist(IFormView formView, String pageId, Long modelId,Long usertaskId,Long activityId){
        // Shows bcm_usertaskinfolist as a floating panel at the bottom right, using the caller's
        // pageId and the current view as parent.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_usertaskinfolist");
        formShowParameter.setCustomParam("KEY_MODEL_ID",modelId);
        formShowParameter.setCustomParam("usertaskId",usertaskId);
        formShowParameter.setCustomParam("activityId",activityId);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        formView.showForm(formShowParameter);
    }

    /**
     * 以侧滑方式打开用户任务信息列表，参数经应用缓存传递
     * @param formView view
     * @param modelId modelId
     * @param usertaskId usertaskId
     * @param activityId activityId
     */
    public static void openUsertaskinfolistBySlide(IFormView formView,  Long modelId,Long usertaskId,Long activityId){
        // The parameters are stored as JSON under a key shared by the whole session with a
        // lifetime of 300, so a second call before the form reads them replaces the first set.
        Map<String,Object> params = new HashMap<>(4);
        params.put("usertaskId",usertaskId);
        params.put("activityId",activityId);
        params.put("parentPageId",formView.getPageId());
        params.put("appId",formView.getFormShowParameter().getAppId());
        params.put("KEY_MODEL_ID",modelId);
        AppCacheServiceHelper.put(getUsertaskListParamKey(),  JacksonUtils.toJson(params),300);
        String formId = "bcm_usertaskinfolist";
        // Two client actions are queued, first setting the slide form, right direction and offset
        // 10, then asking to show it, so the configuration is queued before the show request.
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(4);
        map.put("direction", "right");
        map.put("formId", formId);
        map.put("offsetInAllDC", new HashMap<String, Integer>(4) {{
            put("right", 10);
        }});
        proxy.addAction("setSlideBillFormId", map);

        Map<String, Object> showParams = new HashMap<>(1);
        showParams.put("formId", formId);
        proxy.addAction("showSlideBill", showParams);


    }

    /**
     * Hides the slide panel by sending the same showSlideBill action with show set to false.
     */
    public static void closeUsertaskinfolistBySlide(IFormView formView) {
        IClientViewProxy proxy =  formView.getService(IClientViewProxy.class);
        Map<String,Object> hideParams = new HashMap<>(2);
        hideParams.put("formId", "bcm_usertaskinfolist");
        hideParams.put("show", false);
        proxy.addAction("showSlideBill", hideParams);
    }
    /**
     * The key depends only on the global session id, so the writer and the reader must run in the
     * same session.
     */
    public static String getUsertaskListParamKey(){
        return "bcm_usertaskinfolist_"+ RequestContext.get().getGlobalSessionId();
    }

    /**
     * 从应用缓存读取侧滑参数，未取到时返回(0,0)
     */
    public  static Pair<Long,Long> getUsertaskListParam(IPageCache pageCache){
        // Reads the slide parameters once: the cache entry is removed after a successful read, so
        // a second call returns (0,0).
        String seria = AppCacheServiceHelper.getString(TaskCommonHelper.getUsertaskListParamKey());
        if (StringUtils.isNotEmpty(seria)) {
            Map<String,Object> params =  JacksonUtils.fromJson(seria,Map.class);
            // Values go into the page cache as strings; a missing entry is stored as the text
            // "null".
            pageCache.put("parentPageId",String.valueOf(params.get("parentPageId")));
            pageCache.put("appId",String.valueOf(params.get("appId")));
            pageCache.put("KEY_MODEL_ID",String.valueOf(params.get("KEY_MODEL_ID")));
            AppCacheServiceHelper.remove(TaskCommonHelper.getUsertaskListParamKey());
            // Ids are parsed through their string form, e.g. a JSON number 42 becomes "42" and
            // then 42L.
            return new Pair<>(Long.valueOf(String.valueOf(params.get("usertaskId"))),Long.valueOf(String.valueOf(params.get("activityId"))));
        }
        return new Pair<>(0L,0L);
    }
    public static String getParentPageId(IPageCache pageCache){
        // Returns the parent page id stored by getUsertaskListParam, so that method must run
        // first.
        return pageCache.get("parentPageId");
    }
    /**
     * Maps the ratio p1/p2 onto a step value: "0" when either part is zero, "20" when they are
     * equal, otherwise the whole-number percentage divided by 5 and rounded.
     */
    public static String convertProgress(Pair<Integer,Integer> num){
        int progressValue = 0;
        if (num.p1 == 0 || num.p2 == 0){
            return String.valueOf(progressValue);
        }
        // The values are compared with intValue() because comparing two Integer objects with ==
        // would compare references.
        if (num.p1.intValue() == num.p2.intValue()){
            progressValue = 20;
            return String.valueOf(progressValue);
        }
        //当progress ==100 给19 否则progress%5 <3 就地板除 不然 天花板除
        int tmp = num. p1 * 100 / num.p2;
        // Examples: 1/3 gives 33, remainder 3, ceil(6.6)=7; 2/3 gives 66, remainder 1,
        // floor(13.2)=13.
        int remainder = (tmp % 5);
        if (remainder < 3){
            progressValue = BigDecimal.valueOf(Math.floor((double)tmp / 5)).intValue() ;
        } else {
            progressValue = BigDecimal.valueOf(Math.ceil((double)tmp / 5)).intValue();
        }
        // A ratio below 1% gives 0, e.g. 1/200, and is raised to 1; 199/200 gives 99, which rounds
        // to 20 and is lowered to 19; thus when p1 is below p2, the step lies in 1..19.
        if (progressValue == 0){
            progressValue++;
        }
        if (progressValue == 20){
            progressValue--;
        }
        return String.valueOf(progressValue);
    }

    public static String getSceneTitle(Long modelId) {
        // Fills the localized template with the scenario dimension title from TaskCardHelper.
        return String.format(ResManager.loadKDString("适用%s", "TaskCommonHelper_4", "fi-bcm-formplugin", new Object[0]), TaskCardHelper.getDimTitle(modelId, "scenario"));
    }

    /**
     * Sets the caption of a ListColumn or TextEdit control from the dimension title, using the
     * scenario title for "scenario"; a missing control or any other control type is left
     * unchanged.
     */
    public static void setColumnDimName(IFormView formView, Long modelId, String colKey, String dimKey) {
        Object col = formView.getControl(colKey);
        if (null == col) {
            return;
        }
        String columnTitle = Objects.equals(dimKey, "scenario") ? getSceneTitle(modelId) : TaskCardHelper.getDimTitle(modelId, dimKey);
        if (col instanceof ListColumn) {
            ((ListColumn)col).setCaption(new LocaleString(columnTitle));
        }
        if (col instanceof TextEdit) {
            ((TextEdit)col).setCaption(new LocaleString(columnTitle));
        }
    }

    /**
     * colKeys[0] is the number column and colKeys[1] is the name column, so the array needs at
     * least two entries; each caption wraps the same dimension title, and absent controls are
     * skipped.
     */
    public static void setColumnDimNumAndName(IFormView formView, Long modelId, String[] colKeys,  String dimKey) {
        String dimTitle = TaskCardHelper.getDimTitle(modelId, dimKey);
        Object numCol = formView.getControl(colKeys[0]);
        Object nameCol = formView.getControl(colKeys[1]);
        if (null != numCol) {
            LocaleString numColCaption = new LocaleString(String.format(ResManager.loadKDString("%s编码", "TaskCommonHelper_6", "fi-bcm-formplugin", new Object[0]), dimTitle));
            if (numCol instanceof ListColumn) {
                ((ListColumn)numCol).setCaption(numColCaption);
            }
            if (numCol instanceof TextEdit) {
                ((TextEdit)numCol).setCaption(numColCaption);
            }
        }
        if (null != nameCol) {
            LocaleString nameColCaption = new LocaleString(String.format(ResManager.loadKDString("%s名称", "TaskCommonHelper_7", "fi-bcm-formplugin", new Object[0]), dimTitle));
            if (nameCol instanceof ListColumn) {
                ((ListColumn)nameCol).setCaption(nameColCaption);
            }
            if (nameCol instanceof TextEdit) {
                ((TextEdit)nameCol).setCaption(nameColCaption);
            }
        }
    }
}
