/*
 * Runs the design page for template chapters in the WPS-plugin word view and exchanges JSON
 * payloads with a Vue component through SendToVue. dataInit loads the selected chapter, caches its
 * id, records its document id and locks it; evSave stores incoming content through
 * saveTemplateChapter. isDocChanged asks the component whether the document changed, and
 * evDocumentChanged receives the answer. The close callback of a preview dialog uploads the
 * returned document as a temporary file and tells the component to open it.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WpsPluginDesignPlugin extends AbstractDesignPlugin {
    /**
     * Page-cache key for a JSON map from chapter id to the docId found in each loaded page config.
     */
    protected static final String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";


    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WPSPLUGIN;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        switch (actionId) {
            // The preview return data arrives as a serialized string, and a null or empty document
            // URL leaves the page unchanged.
            case "fidm_report_preview":
                if (returnData != null) {
                    String docUrl = (String) deSerializedBytes((String) returnData);
                    if (!StringUtil.isEmptyString(docUrl)) {
                        String title = "";
                        // If the chapter cannot be found, the title stays empty, and the random
                        // file name is built from that empty title.
                        DynamicObject chapter = DisclosureServiceHelper.getChapter(getSelectChapterId(), false);
                        if(chapter!=null){
                            title = chapter.getString("name");
                        }

                        String fileName = DisclosureFileHelper.getRandFileName(title, null);
                        String url = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);

                        JSONObject data = new JSONObject();
                        data.put("url", url);

                        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_OPENDOC, data, "");
                        SendToVue(result);
                    }
                }
                break;
        }
    }

    @Override
    protected void dataInit() {
        JSONObject result = null;
        String noChapterMsg = getNoChapterMsg();
        try {
            setSelectNodeCache(getSelectNode());

            displayChapterInfo();

            // An empty message means a chapter can be loaded, and any tips the helper adds to
            // strTips are shown after it returns.
            if (StringUtil.isEmptyString(noChapterMsg)) {
                List<String> strTips = new ArrayList<>(2);
                result = WpsPluginServiceHelper.dataInit(getDmModelId(), getSelectChapterId(), false, strTips);
                strTips.forEach(m -> getView().showTipNotification(m));
            } else {
                result = DisclosureServiceHelper.dataInfo(noChapterMsg);
            }

            SendToVue(result);
        } catch (Exception ex) {
            // A failure reaches the component as an error payload instead of propagating. If the
            // load itself threw, result stays null and cacheChapterDocMap then does nothing.
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }

        // These steps run whether or not loading succeeded.
        cacheChapterIdForVue();

        cacheChapterDocMap(result);

        lockChapter();
    }

    /**
     * Merges into the cached map instead of replacing it: with {"1":"a"} cached and chapter 2
     * returning docId b, the cache becomes {"1":"a","2":"b"}, and reloading chapter 1 overwrites
     * its own entry.
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result != null && result.getJSONObject("pageConfig") != null) {
            Map<String, String> chapterDocMap = new HashMap<>(2);
            if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
                chapterDocMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
            }
            chapterDocMap.put(getSelectChapterId().toString(), result.getJSONObject("pageConfig").getString("docId"));
            getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils.toJsonString(chapterDocMap));
        }
    }

    @Override
    protected void evSave(String eventArgs) {
        // Nothing is shown when saveTemplateChapter returns false.
        if (WpsPluginServiceHelper.saveTemplateChapter(getDmModelId(), getChapterIdForVue(), eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "WpsDesignPlugin_2", "fi-bcm-formplugin"));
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
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }

}
