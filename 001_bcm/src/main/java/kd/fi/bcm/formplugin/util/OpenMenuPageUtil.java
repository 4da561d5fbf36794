/*
 * Opens a menu form under the root page with a page id built from the root page id and form id.
 * That lets an already open copy be found and either reused or replaced.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** 在主页面中以页签打开菜单页；已打开的页签按参数重新打开或激活 */
public class OpenMenuPageUtil {

    public static void showFormViewByParam(PageParamModel model, boolean newTab) {
        IFormView view = model.getView();
        // A supplied parameter is changed in place: its form id, show type, parent page id and
        // page id are overwritten.
        FormShowParameter parameter = model.getShowParameter() == null ? new FormShowParameter() : model.getShowParameter();
        parameter.setFormId(model.getFormId());
        parameter.getOpenStyle().setShowType(newTab ? ShowType.MainNewTabPage : ShowType.InCurrentForm);
        parameter.setParentPageId(model.getRootPageId());
        // Example: root page id "root1" and form "bcm_x" give page id "root1bcm_x".
        String pageId = model.getRootPageId() + model.getFormId();
        IFormView opened = view.getView(pageId);
        if (opened != null) {
            // Without reOpen, an open page is activated and left as it is. With reOpen, it is
            // closed and then shown again with the new parameter.
            if (!model.isReOpen()) {
                opened.activate();
                view.sendFormAction(opened);
                return;
            }
            opened.close();
            view.sendFormAction(opened);
        }
        parameter.setPageId(pageId);
        view.showForm(parameter);
    }
}
