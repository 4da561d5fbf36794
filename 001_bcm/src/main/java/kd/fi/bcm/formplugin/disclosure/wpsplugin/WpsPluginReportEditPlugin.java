/*
 * Edits one chapter of a generated report in the WPS-plugin word view and talks to a Vue component
 * through SendToVue. dataInit checks that the chapter exists, sends the edit payload, caches the
 * chapter id, and locks the chapter when the status checks pass. Saving takes two steps: saveDoc
 * validates and sends a DATA_SAVE message, and evSave stores the event content it receives through
 * saveReportChapter. Module data reset works the same way: resetDataOper requests it, and
 * evModuleDataReset replaces the chapter data from the returned upload URL and reloads the editor.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WpsPluginReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener, BeforeF7SelectListener, TabSelectListener, MainPage {
    protected static final String CTL_TOOLBAR_AP = "toolbarap";

    protected WordViewEnum getWordView() {
        return WordViewEnum.WPSPLUGIN;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(CTL_TOOLBAR_AP);
    }

    @Override
    protected void evSave(String eventArgs) {
        // The success notice appears only when saveReportChapter returns true.
        if (WpsPluginServiceHelper.saveReportChapter(getReportId(), getChapterIdForVue(), eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "AbstractReportPlugin_21", "fi-bcm-formplugin"));
        }
    }


    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }


    @Override
    protected void dataInit() {
        JSONObject result = null;
        try {
            setSelectNodeCache(getSelectNode());
            Long chapterId = getSelectChapterId();

            // The lookup only confirms that the chapter exists. A missing id is logged and raised
            // as KDBizException, which the catch below turns into an error payload.
            DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "previewurl", new QFilter("id", "=", chapterId).toArray());
            if (chapterDy == null)
            {
                logger.error("chapter id not exist:"+chapterId);
                throw  new KDBizException(ResManager.loadKDString("章节数据不存在", "AbstractReportPlugin_22", "fi-bcm-formplugin"));
            }

            List<String> strTips = new ArrayList<>(2);
            // The first load passes an empty URL and true and collects tips for display;
            // evModuleDataReset reloads with the new URL and false and discards its tips.
            result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(), getSelectChapterId(), strTips,"",true);
            strTips.forEach(m -> getView().showTipNotification(m));
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }

        // Runs even if loading failed, and the lock is taken only when checkReportAndChapterStatus
        // returns true.
        cacheChapterIdForVue();

        if (checkReportAndChapterStatus()) {
            lockChapter();
        }
    }


    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void resetDataOper() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
        SendToVue(result);
    }

    @Override
    protected void evModuleDataReset(String eventArgs) {
        // Empty arguments or a missing chapter end the reset silently, and so does a missing
        // pageConfig.saveUploadUrl, which getValue returns as the empty default.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }

        Long selectChapterId = getSelectChapterId();
        DynamicObject chapter = DisclosureServiceHelper.getChapter(selectChapterId, false);
        if (chapter == null) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String saveUploadUrl = DisclosureJsonHelper.getValue(jsonObject, "pageConfig", "saveUploadUrl", "");
        if (!StringUtil.isEmptyString(saveUploadUrl)) {
            // File-path data for ReportGenerateUpdateService.replaceData: a fixed fidm app id,
            // this form's id, the chapter id as key and the chapter name as file name.
            Map<String, Object> filePathDataMap = new HashMap<>(6);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", getView().getFormShowParameter().getFormId());
            filePathDataMap.put("pkId", selectChapterId);
            filePathDataMap.put("fileName", chapter.get("name"));
            filePathDataMap.put("url", saveUploadUrl);
            JSONObject result = null;
            try {
                // The URL returned by replaceData becomes the source of the reloaded editor
                // payload, and any failure is sent to the component as an error payload.
                String newUrl = ReportGenerateUpdateService.replaceData(getDmModelId(), getReportId(),
                        selectChapterId, filePathDataMap, true);
                result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(), getSelectChapterId(), new ArrayList<>(2),newUrl,false);
                SendToVue(result);
            } catch (Exception ex) {
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
        }
    }

    @Override
    public boolean saveDoc() {
        // Each check stops the save with false: no selected report chapter, a blank chapter name,
        // which shows an error, or a permission message, which shows as a tip.
        if (!checkSelectReportChapter()) {
            return false;
        }

        Long chapterId = getSelectChapterId();
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if(StringUtils.isBlank(chapter.getString("name"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。",
                    "AbstractReportPlugin_23", "fi-bcm-formplugin"));
            return false;
        }

        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtil.isEmptyString(msg)){
            getView().showTipNotification(msg);
            return false;
        }
        // Returning true means only that the save message was sent; evSave stores the content
        // itself.
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;
    }
}
