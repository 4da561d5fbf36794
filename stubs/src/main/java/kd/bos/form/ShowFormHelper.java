// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setCustomParam("multiSelect", multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
