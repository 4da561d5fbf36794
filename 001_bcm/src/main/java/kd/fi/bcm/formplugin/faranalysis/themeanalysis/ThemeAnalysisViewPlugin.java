/*
 * Form plugin that previews a theme analysis through a Vue front end. On page creation it caches
 * the analysis id, shows the preview buttons and sends the page config, i18n and theme loaded for
 * the model and analysis. Toolbar clicks send preview or full-screen prop messages, or reload the
 * data. Custom events from the front end are stored by callback type, and a refresh-and-save event
 * also updates the board record before the item is refreshed. When a dimension member is picked in
 * an F7 dialog, it is saved as a default parameter of the page named in the stored F7 callback.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 财务分析 模板预览插件类
 */
public class ThemeAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key holding the analysis id as a string, or "0" when the form was opened without
     * one.
     */
    private static final String KEY_THEMEANALYSISID = "KEY_THEMEANALYSISID";

    private static final String CTL_TOOLBAR_AP = "toolbarap";
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close"; // 退出


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        addClickListeners(BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id must be cached before dataInit runs, because dataInit reads it back through
        // getThemeAnalysisId.
        initThemeAnalysisId();// 初始化模板ID
        changeView(true);// 切换显示区域
        dataInit();// 初始化页面参数
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try {
            // valueOf throws for an event name that is not a CallBackType. The catch below only
            // logs it, so unknown events are ignored.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            // Stores the arguments under their callback type so that later handlers, such as
            // dimMemberReturn, can read them back through getCallBackType.
            putCallBackType(callBackType, eventArgs);
            if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESHANDSAVE.toString())) {
                JSONObject jsonObject = JSON.parseObject(eventArgs);
                // The payload's selectId is used as the id of the far_themeanalysisboard record
                // that is updated with the whole payload.
                String themeAnalysisId = jsonObject.getString("selectId");
                AnalysisServiceHelper.updateDynamicObject(eventArgs, themeAnalysisId, "far_themeanalysisboard");
                evItemRefresh(eventArgs);
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Any key other than preview, refresh and full screen, including BTN_CLOSE, does nothing
        // here.
        switch (itemKey) {
            case BTN_PREVIEW: // 预览
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_REFRESH: // 刷新
                dataInit();
                break;
            case BTN_ALLSCREEN: // 全屏
                allScreen();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化参数
     */
    private void dataInit() {
        try {
            // Errors raised while loading or sending the data are passed to dataError rather than
            // thrown.
            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(), getThemeAnalysisId());
            SendToVue(AnalysisDesignHelper.themeInitResult(false, themeResult.get("pageConfig"), themeResult.get("i18n"), themeResult.get("theme")));
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    /**
     * 全屏
     */
    private void allScreen() {
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    /**
     * 获取模型值
     *
     * @return
     */
    @Override
    public Long getDmModelId() {
        // Read from the form's custom parameter "dmmodelid"; the result is null when the form was
        // opened without it.
        Long modelId = (Long) this.getFormCustomParam("dmmodelid");
        return modelId;
    }

    /**
     * 初始化模板ID
     */
    private void initThemeAnalysisId() {
        Long id = (Long) this.getFormCustomParam("themeAnalysisId");
        // For example, id 1001 is cached as "1001", and a missing id is cached as "0".
        this.getPageCache().put(KEY_THEMEANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    /**
     * 获取主题分析ID
     *
     * @return
     */
    private Long getThemeAnalysisId() {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_THEMEANALYSISID);
        // An empty or "0" cached value means no id was passed at open, so the code falls back to
        // the custom parameter named by KEY_THEMEANALYSISID; otherwise it parses the cached
        // string.
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) this.getFormCustomParam(KEY_THEMEANALYSISID);
        }
        return templateId;
    }

    /**
     * 切换显示区域
     *
     * @param designView 是否为设计区域
     */
    private void changeView(boolean designView) {
        // Only the preview, full-screen and refresh buttons follow designView; the query panel is
        // hidden in every case.
        this.getView().setVisible(designView, BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH);
        this.getView().setVisible(false, FLEXPANELAPQUERY);
    }

    @Override
    protected boolean dimMemberReturn(DynamicObject returnData) {
        // Stops here when the parent's handling rejects the returned member.
        if (!super.dimMemberReturn(returnData)) {
            return false;
        }
        // Needs the F7 callback that customEvent stored earlier. Without it, or with an empty
        // pageId, the selection is accepted but nothing is saved.
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            String pageId = jsonObject.getString("pageId");
            if (!StringUtil.isEmptyString(pageId)) {
                // The dim's shortNumber becomes the key under which the member's id, name and
                // number are stored in that page's default parameters.
                String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", returnData.getString("id"));
                memberMap.put("name", returnData.getString("name"));
                memberMap.put("number", returnData.getString("number"));
                AnalysisServiceHelper.saveThemeAnlysisDefaultParam(getDmModelId(), LongUtil.toLong(pageId), dimKey, memberMap);
            }
        }
        return true;
    }
}
