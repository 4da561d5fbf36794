/*
 * Builds a FormShowParameter from the form id, show type and caption. The close callback and
 * parent page id are added only when they are supplied.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** 构建打开表单的参数 */
public class FormShowParameterUtil {

    /** params为Map时作为自定义参数，否则作为模型id（KEY_MODEL_ID） */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption,
            CloseCallBack closeCallBack, String parentPageId, Object params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCaption(caption);
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        // An empty parent page id is treated like null.
        if (parentPageId != null && !parentPageId.isEmpty()) {
            parameter.setParentPageId(parentPageId);
        }
        // Map entries are copied one by one into custom parameters. Any other non-null object
        // becomes one parameter, and null adds nothing.
        if (params instanceof Map) {
            ((Map<String, Object>) params).forEach(parameter::setCustomParam);
        } else if (params != null) {
            parameter.setCustomParam("KEY_MODEL_ID", params);
        }
        return parameter;
    }
}
