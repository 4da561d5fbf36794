/*
 * On creation, loads the bcm_isdimmap_autolog record whose id arrives in custom param "id", shows
 * its note in "noteinfo" and disables that field.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISSchemeAutoLogNoteInfoPlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setNoteInfo();
    }

    private void setNoteInfo() {

        Object id = getFormCustomParam("id");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(id
                , "bcm_isdimmap_autolog");
        this.getModel().setValue("noteinfo",dot.getString("note"));
        // The field is disabled after it is filled, so the note can be read but not edited.
        this.getView().setEnable(false,"noteinfo");
    }
}
