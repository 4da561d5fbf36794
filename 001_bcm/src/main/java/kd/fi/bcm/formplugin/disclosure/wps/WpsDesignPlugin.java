/*
 * Design-page plugin for WPS chapters. It loads the selected chapter's data and sends it to the
 * Vue custom control. It also records the WPS document id of each visited chapter in the page
 * cache, saves the chapter through WpsServiceHelper, and relays document-changed queries and
 * answers between the Vue side and the base plugin. Closing the report preview form with return
 * data opens the returned document url in a WPS preview.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: WPS定义界面插件
 *
 */
public class WpsDesignPlugin extends AbstractDesignPlugin {
    /**
     * Page-cache key for a JSON map from chapter id (as text) to the docId taken from that
     * chapter's page config.
     */
    protected static final String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";

    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WPS;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_report_preview":
                if (returnData != null) {
                    // The return data is a serialized string. deSerializedBytes decodes it, and
                    // the result is used as the document url for the preview.
                    WpsServiceHelper.previewByUrl(this.getView(), getBizAppId(), getDmModelId(), this.getView().getFormShowParameter().getCaption(), (String) deSerializedBytes((String) returnData));
                }
                break;
        }
    }

    /**
     * The selected node is cached and the chapter info shown before loading. On an exception, the
     * error payload goes to Vue and result stays null, so cacheChapterDocMap records nothing.
     * Caching, doc-map update and locking still run after a failure.
     */
    @Override
    protected void dataInit() {
        JSONObject result = null;
        String noChapterMsg = getNoChapterMsg();
        try {
            setSelectNodeCache(getSelectNode());//设置点击的树节点id至缓存

            displayChapterInfo();

            if (StringUtil.isEmptyString(noChapterMsg)) {
                List<String> strTips = new ArrayList<>(2);
                result = WpsServiceHelper.dataInit(getDmModelId(), getSelectChapterId(), false, strTips);
                strTips.forEach(m -> this.getView().showTipNotification(m));
            } else {
                result = DisclosureServiceHelper.dataInfo(noChapterMsg);
            }
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }

        cacheChapterIdForVue();
        cacheChapterDocMap(result);
        lockChapter();
    }

    /**
     * Merges into the map already in the cache, so visiting chapters 101 and then 102 leaves both
     * entries. Revisiting a chapter overwrites its docId. Nothing changes when result or its
     * "pageConfig" is missing.
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result != null && result.getJSONObject("pageConfig") != null) {
            Map<String, String> chapterDocMap = new HashMap<>(2);
            if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
                chapterDocMap = SerializationUtils.fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
            }
            chapterDocMap.put(getSelectChapterId().toString(), result.getJSONObject("pageConfig").getString("docId"));
            getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils.toJsonString(chapterDocMap));
        }
    }

    /**
     * 保存Vue数据
     */
    @Override
    protected void evSave(String eventArgs) {
        // The success notice appears only when saveTemplateChapter returns true. No message is
        // shown on false.
        if (WpsServiceHelper.saveTemplateChapter(getDmModelId(), getChapterIdForVue(), eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WpsDesignPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Sends the Vue control a DATA_DOCUMENT_CHANGED request that carries the current chapter id.
     */
    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        // eventArgs must be JSON with a boolean "data". If the key is missing, getBoolean returns
        // null and unboxing it throws NullPointerException.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }
}
