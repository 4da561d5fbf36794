/*
 * Preview-page plugin for WPS documents. It sets the form's app id before listeners are registered
 * and again before data is created. It then builds preview data from the "url" custom parameter
 * and the model id through WpsServiceHelper.dataPreview and passes it to the Vue custom control.
 * Any failure is sent to the control as an error payload instead of propagating.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: WPS预览界面插件
 *
 */
public class WpsPreviewPlugin extends AbstractBaseDMFormPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        // The app id is fixed before the parent registers its listeners.
        resetAppId();
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        resetAppId();
        super.afterCreateNewData(e);
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }

    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * Prefers the business app id. When that is empty, falls back to the "appId" custom parameter,
     * which may itself be null.
     */
    private void resetAppId() {
        String bizAppId = getBizAppId();
        if (StringUtils.isNotEmpty(bizAppId)) {
            getView().getFormShowParameter().setAppId(bizAppId);
        } else {
            getView().getFormShowParameter().setAppId((String) getView().getFormShowParameter().getCustomParam("appId"));
        }
    }

    /**
     * A missing url throws KDBizException, which the catch below turns into an error payload, so
     * the page always receives data.
     */
    private void dataInit() {
        try {
            String url = (String) getFormCustomParam("url");
            if (StringUtil.isEmptyString(url)) {
                throw new KDBizException(ResManager.loadKDString("链接不存在", "WpsPreviewPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
            }
            JSONObject result = WpsServiceHelper.dataPreview(getDmModelId(), url);
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
    }

    /**
     * Reads the "KEY_MODEL_ID" custom parameter as a Long; returns null when it is absent.
     */
    public Long getDmModelId() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

}
