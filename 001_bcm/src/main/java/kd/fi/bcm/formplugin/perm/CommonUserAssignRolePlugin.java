/*
 * Before the role selector opens, its list is pointed at the entity from getEntityName, which
 * subclasses override to select other roles.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Assigns roles to users; the role selector lists the roles of {@link #getEntityName()}.
 */
public class CommonUserAssignRolePlugin extends AbstractBaseFormPlugin {

    protected String getEntityName() {
        return "bcm_perm_role";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // A selector that is not a list is left as it is.
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) e.getFormShowParameter()).setBillFormId(getEntityName());
        }
    }
}
