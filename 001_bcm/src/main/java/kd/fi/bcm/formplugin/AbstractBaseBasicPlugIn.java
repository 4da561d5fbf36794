package kd.fi.bcm.formplugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the application's plug-ins on base-data pages: what the form base offers about model,
 * user, permission and logs.
 */
public abstract class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BCMBaseFunction, IOperationLog {

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizAppId() {
        return BCMBaseFunction.super.getBizAppId();
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        BcmBasePluginUtil.writeLog(this, getBizEntityNumber(), getModelId(), opName, opDescription);
    }

    public void checkPerm(String opkey) {
        BcmBasePluginUtil.checkPerm(this, opkey, getView().getEntityId());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BcmBasePluginUtil.checkLicence(e);
    }
}
