/*
 * Carries the inputs of OpenMenuPageUtil.showFormViewByParam. Fields are set only in the
 * constructor and read through getters. A null show parameter makes the opener create a new one.
 * reOpen decides whether an already open page is closed and shown again.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** 在主页面打开菜单页的参数：当前页面、已打开时是否重新打开、主页面pageId、表单标识、打开参数 */
public class PageParamModel {
    private IFormView view;
    private boolean reOpen;
    private String rootPageId;
    private String formId;
    private FormShowParameter showParameter;

    public PageParamModel(IFormView view, boolean reOpen, String rootPageId, String formId, FormShowParameter showParameter) {
        this.view = view;
        this.reOpen = reOpen;
        this.rootPageId = rootPageId;
        this.formId = formId;
        this.showParameter = showParameter;
    }

    public IFormView getView() {
        return view;
    }

    public boolean isReOpen() {
        return reOpen;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getFormId() {
        return formId;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
