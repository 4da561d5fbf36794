/*
 * After a save operation succeeds, a log entry is written with the role's number, the model id and
 * the entity from getPageNumber. Subclasses can override getPageNumber to log under another role
 * entity.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Role editor; a saved role is written to the permission log.
 */
public class CommonRoleEditPlugin extends AbstractBaseFormPlugin {

    /** The role entity this editor works on. */
    protected String getPageNumber() {
        return "bcm_perm_role";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed save, any other operation or a missing result writes no log.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            writePermLogs();
        }
    }

    protected void writePermLogs() {
        // The number is turned into text with String.valueOf, so an empty number is logged as
        // "null".
        OperationLogUtil.writeOperationLog("save", String.valueOf(getModel().getValue("number")), getModelId(), getPageNumber());
    }
}
