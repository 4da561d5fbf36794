/*
 * Drives the WPS editor for one chapter of a report. On init it loads the selected chapter's
 * preview document into the Vue control, records which WPS docId belongs to which chapter in the
 * page cache, and locks the chapter when the report and chapter status check passes. Save events
 * from the control go through WpsServiceHelper.saveReportChapter, and document-change events go to
 * the base class. resetDataOper re-renders the newest stored version of the chapter's document
 * with fresh data, records the result as a new version and shows it. It finds that document
 * through the KEY_CHAPTERDOCMAP entry, so dataInit must have run for the chapter first.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @remark WpsReportEditPlugin
 *
 */
public class WpsReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener, BeforeF7SelectListener, TabSelectListener, MainPage {
    protected static final String CTL_TOOLBAR_AP = "toolbarap";
    /**
     * Page-cache key for a JSON map from chapter id string to WPS docId. cacheChapterDocMap fills
     * it and resetDataOper reads it.
     */
    protected static final String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";

    protected WordViewEnum getWordView() {
        return WordViewEnum.WPS;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
    }


    @Override
    protected void evSave(String eventArgs) {
        // The helper either returns true or throws, so the notification appears only after the
        // chapter has been saved.
        if (WpsServiceHelper.saveReportChapter(this.getReportId()
                , this.getChapterIdForVue(), eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The payload must carry a "data" field, because the Boolean is unboxed here.
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }


    @Override
    protected void dataInit() {
        JSONObject result = null;
        try {
            setSelectNodeCache(getSelectNode());
            Long chapterId = getSelectChapterId();
            // Only previewurl is fetched, as an existence check. A missing chapter is logged and
            // raised, and the catch below turns it into an error payload.
            DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "previewurl", new QFilter("id", QCP.equals, chapterId).toArray());
            if (chapterDy == null) {
                logger.error("chapter id not exist:" + chapterId);
                throw new KDBizException(ResManager.loadKDString("章节数据不存在", "AbstractReportPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }

            // Collects tips produced while building the edit data; each one is shown as its own
            // notification before the data is sent.
            List<String> strTips = new ArrayList<>(2);
            result = WpsServiceHelper.dataReportEdit(this.getDmModelId(), this.getSelectChapterId(), strTips);
            strTips.forEach(tip -> getView().showTipNotification(tip));
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
        // These two calls run even after a failure. With a null result, cacheChapterDocMap does
        // nothing.
        cacheChapterIdForVue();
        cacheChapterDocMap(result);

        // 报告、章节状态
        if (checkReportAndChapterStatus()) {
            lockChapter();
        }
    }

    /**
     * Merges one entry into the cached map. For example, a cache of {"11":"a"} plus chapter 12
     * with pageConfig docId "b" becomes {"11":"a","12":"b"}, and an existing entry for the same
     * chapter is overwritten.
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result != null && result.getJSONObject("pageConfig") != null) {
            Map<String, String> chapterDocMap = new HashMap<>(2);
            // key=章节id,value=docid
            if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
                chapterDocMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
            }
            chapterDocMap.put(getSelectChapterId().toString(), result.getJSONObject("pageConfig").getString("docId"));
            getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils.toJsonString(chapterDocMap));
        }
    }

    @Override
    protected void isDocChanged() {
        // 判断文件是否发生变化
        JSONObject data = new JSONObject(2);
        // Sends the control a document-changed request that carries the chapter id last cached for
        // it.
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void resetDataOper() {
        // Each lookup below returns quietly when its input is missing: no selected chapter, no
        // cached docId, no chapter row, no stored version, or an empty download URL.
        Long selectChapterId = getSelectChapterId();
        if (selectChapterId == null) {
            return;
        }
        Map<String, String> chapterDocMap = new HashMap<>(2);
        if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
            chapterDocMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
        }
        String docId = chapterDocMap.get(selectChapterId.toString());
        if (StringUtil.isEmptyString(docId)) {
            return;
        }
        // 查询章节名称及文档最新版本的下载url
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter", "name", new QFilter("id", QCP.equals, selectChapterId).toArray());
        if (chapterDy == null) {
            return;
        }
        // Sorting by version descending with a limit of 1 yields only the newest stored version of
        // this document.
        DynamicObjectCollection wpsfileList = QueryServiceHelper.query("fidm_wpsfile_history", "id,downloadurl", new QFilter[]{new QFilter("docid", QCP.equals, docId)}, "version desc", 1);
        if (wpsfileList.size() == 0) {
            return;
        }
        String url = wpsfileList.get(0).getString("downloadurl");
        if (!StringUtil.isEmptyString(url)) {
            // Describes the file to re-render: the chapter id as pkId, the chapter name as file
            // name, and the newest version's URL as source.
            Map<String, Object> filePathDataMap = new HashMap<>(6);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
            filePathDataMap.put("pkId", selectChapterId);
            filePathDataMap.put("fileName", chapterDy.get("name"));
            filePathDataMap.put("url", url);
            JSONObject result = null;
            // replaceData returns the URL of a new file with the data replaced. That URL is stored
            // as a further version of the same docId and then previewed.
            try {
                // 替换数据
                String newUrl = ReportGenerateUpdateService.replaceData(this.getDmModelId(), this.getReportId(), selectChapterId, filePathDataMap, true);
                // 添加版本数据
                WpsFileServiceHelper.createDocDy(this.getDmModelId(), selectChapterId, docId, newUrl);
                result = WpsServiceHelper.dataReportPreview(this.getDmModelId(), selectChapterId, newUrl);
                SendToVue(result);
            } catch (Exception ex) {
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
            // Refreshes the cached docId from the preview result. On failure the result is null
            // and the cache keeps its old entry.
            cacheChapterDocMap(result);
        }
    }


    /**
     * Checks run in order: a chapter under the report, a non-blank chapter name, then the
     * analysis-template permission. The first failing check shows its message and returns false;
     * otherwise a save request is sent to the control and true is returned.
     */
    @Override
    public boolean saveDoc() {
        // 检查该报告下章节
        if (!checkSelectReportChapter()) {
            return false;
        }
        // 检查章节
        Long chapterId = getSelectChapterId();
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // 文件名是否存在
        if (StringUtils.isBlank(chapter.getString("name"))) {
            getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        String msg = checkAnalysisTemplatePerm();
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;
    }


}
