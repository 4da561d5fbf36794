/*
 * Handles a list of auto-log records. Clicking a hyperlink cell opens the modal form
 * "isdimmap_autolog_noteinfo" with the row's primary key. Two toolbar buttons each open another
 * list, bcm_dsmapping or bcm_transformdebug, in a new main tab.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;

public class ISSchemeAutoLogListPlugin extends AbstractBaseListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // The default hyperlink action is cancelled so that only the modal form below opens.
        e.setCancel(true);

        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(e);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isdimmap_autolog_noteinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentFormId(getView().getPageId());
        // The clicked row's primary key is passed under "id" for the opened form to read.
        parameter.setCustomParam("id",id);
        getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key =evt.getItemKey();
        // Toolbar keys other than these two are ignored here.
        switch (key){
            case "btn_linkdsmapping":
                showDsMapping();
                break;
            case "btn_transformrule":
                showRule();
                break;
        }
    }

    /**
     * Opens the standard "bos_list" form bound to the bcm_dsmapping bill form.
     */
    private void showDsMapping() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_dsmapping");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
    private void showRule() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_transformdebug");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
