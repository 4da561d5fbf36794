/*
 * Function-authorization plugin that, after the inherited row-click handling, enables the
 * add-node, delete-node and delete-org buttons.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.control.events.RowClickEvent;
import kd.fi.bcm.formplugin.perm.CommonFunPermPlugin;

/**
 * 功能授权
 *
 */
public class FidmFunPermPlugin extends CommonFunPermPlugin {

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        getView().setEnable(true, "btn_addnode", "btn_delnode","delete_org");
    }
}
