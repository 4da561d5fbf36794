/*
 * Opens a form as a modal dialog on the given view with no parent page id; the shorter overload
 * passes a null caption.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** 以模态方式打开动态表单 */
public class FormShowUtil {

    public static void openDynamicPage(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        openDynamicPage(view, null, formId, params, closeCallBack);
    }

    public static void openDynamicPage(IFormView view, String caption, String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        // A null params map adds no custom parameters.
        view.showForm(FormShowParameterUtil.getFormShowParameter(formId, ShowType.Modal, caption, closeCallBack, null, params));
    }
}
