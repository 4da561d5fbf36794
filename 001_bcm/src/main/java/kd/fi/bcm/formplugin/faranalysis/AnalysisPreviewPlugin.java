/*
 * Displays a finished analysis preview and lets the user refresh it, switch to full screen, or
 * send preview props to the Vue front end. The preview result string and the chapter id are read
 * lazily from the form's custom parameters and then kept in the page cache under the two KEY_
 * constants. dataInit serializes the cached string and passes it to previewCallBack, which
 * deserializes it, stores it back in the cache, and hands off to the base class. When a dimension
 * member is picked through an EVENT_DIM_F7 callback, that member is also saved as the chapter's
 * default for the dimension.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 【财务多维分析】-预览页面
 *
 */

public class AnalysisPreviewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {
    private static final String CTL_TOOLBAR_AP = "toolbarap";
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";

    /**
     * Holds the latest deserialized preview result, so refresh redraws from the cache rather than
     * from the original parameter.
     */
    private static final String KEY_PREVIEW_RESULT_STR = "KEY_PREVIEW_RESULT_STR";
    /**
     * Caches the chapter id so the default-chapter lookup runs once per page.
     */
    private static final String KEY_DESIGN_CHAPTER_ID = "KEY_DESIGN_CHAPTER_ID";

    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        this.addClickListeners(BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Shows the preview, full-screen and refresh buttons and always hides the query panel.
        changeView(true);
        dataInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //预览
            case BTN_PREVIEW:
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            //刷新
            case BTN_REFRESH:
                dataInit();
                break;
            //全屏
            case BTN_ALLSCREEN:
                allScreen();
                break;
            default:
                break;
        }
    }

    private Long getChapterId() {
        String chapterIdStr = getView().getPageCache().get(KEY_DESIGN_CHAPTER_ID);
        if (StringUtil.isEmptyString(chapterIdStr)) {
            // Used only on the first call; templateId must be a Long custom parameter.
            Long templateId = (Long) getFormCustomParam("templateId");
            Long defaultChapterId = AnalysisServiceHelper.getDefaultChapterId(getDmModelId(), templateId);
            chapterIdStr = defaultChapterId + "";
            getView().getPageCache().put(KEY_DESIGN_CHAPTER_ID, chapterIdStr);
        }
        return LongUtil.toLong(chapterIdStr);
    }

    private String getPreviewResultStr() {
        String previewResultStr = getView().getPageCache().get(KEY_PREVIEW_RESULT_STR);
        if (StringUtil.isEmptyString(previewResultStr)) {
            previewResultStr = (String) getFormCustomParam("previewResultStr");
            getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, previewResultStr);
        }
        return previewResultStr;
    }

    private void dataInit() {
        try {
            String previewResultStr = getPreviewResultStr();
            if (!StringUtil.isEmptyString(previewResultStr)) {
                // The string is serialized because previewCallBack expects serialized data and
                // deserializes it again at the start.
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
            }
        } catch (Exception ex) {
            // Any failure in reading, serializing or rendering goes to dataError instead of
            // propagating.
            dataError(ex);
        }
    }

    @Override
    protected boolean dimMemberReturn(DynamicObject returnData) {
        if (!super.dimMemberReturn(returnData)) {
            return false;
        }
        //更改组件默认值
        if (getChapterId() > 0) {
            JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
            if (Objects.nonNull(jsonObject)) {
                // The callback JSON must hold a "dim" object; its shortNumber keys the saved
                // default.
                String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", returnData.getString("id"));
                memberMap.put("name", returnData.getString("name"));
                memberMap.put("number", returnData.getString("number"));
                AnalysisServiceHelper.saveDesginDefaultParam(getDmModelId(), getChapterId(), dimKey, memberMap);
            }
        }
        return true;
    }

    //全屏
    private void allScreen() {
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    private void changeView(boolean designView) {
        getView().setVisible(designView, new String[]{BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH});
        getView().setVisible(false, FLEXPANELAPQUERY);
    }

    @Override
    protected boolean previewCallBack(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // The deserialized string replaces the cached result, so a later refresh shows this
        // preview.
        String eventArgs = (String) deSerializedBytes((String) returnData);
        getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, eventArgs);
        // Passes the original serialized data on, not the deserialized string.
        return super.previewCallBack(returnData, false);
    }
}
