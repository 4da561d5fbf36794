/*
 * Hosts a page that passes a start-up payload to a custom control. Before listeners register, it
 * sets the form's app id. After new data is created, it builds a URL from the form's custom
 * parameters and sends the result of WpsPluginServiceHelper.dataMiddle, or an error payload, to
 * the control.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DocumentFormType;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WpsPluginMiddlePlugin extends AbstractBaseDMFormPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        // The app id is settled before the superclass registers its listeners.
        resetAppId();
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }

    protected void SendToVue(Object data) {
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    private void resetAppId() {

        String bizAppId = getBizAppId();

        // 优先使用业务应用id，否则取自定义参数中的appId
        if (StringUtils.isNotEmpty(bizAppId)) {
            getView().getFormShowParameter().setAppId(bizAppId);
        } else {
            getView().getFormShowParameter().setAppId((String) getView().getFormShowParameter().getCustomParam("appId"));
        }
    }

    private void dataInit() {
        JSONObject result = null;
        Map<String, Object> customParams = new HashMap<>(8);
        try {
            String documentFormType = (String) getFormCustomParam("documentFormType");
            String documentFormId = (String) getFormCustomParam("documentFormId");
            String middlePagefields = (String) getFormCustomParam("middlePagefields");

            // 收集其他表单子类型的页面字段取值
            if (StringUtils.isNotEmpty(middlePagefields)) {
                // middlePagefields is a comma-separated list of parameter names; for "a,,b" only a
                // and b are copied, each with its own custom parameter value, which may be null.
                String[] fields = middlePagefields.split(",");
                for (String f : fields) {
                    if (StringUtils.isNotEmpty(f)) {
                        customParams.put(f, getFormCustomParam(f));
                    }
                }
            }

            // A type that getByType does not map falls to the default branch, which uses the plain
            // url parameter and ignores the collected fields.
            if (DocumentFormType.getByType(documentFormType) != null) {
                // 构造需要加载的页面中间url
                String url = WpsPluginUrlHelper.buildUrl(documentFormId, customParams);
                result = WpsPluginServiceHelper.dataMiddle(documentFormType, url);
            } else {
                // 默认直接加在总路由地址
                String url = (String) getFormCustomParam("url");
                result = WpsPluginServiceHelper.dataMiddle(DocumentFormType.Default.getType(), url);
            }


            SendToVue(result);
        } catch (Exception ex) {
            // Any exception, including a failed cast of a custom parameter to String, is sent to
            // the control as an error payload.
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
    }

}
