/*
 * Wires the shared BCMBaseFunction and IOperationLog defaults into a base-data plug-in. getPlugin
 * hands the plug-in itself to those defaults. The entity number comes from the data model's entity
 * type, and each log carries that number and the model id. Opening the form runs the licence check
 * after the superclass's own preparation.
 */
package kd.fi.bcm.formplugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the application's plug-ins on base-data pages: what the form base offers about model,
 * user, application and logs, and the licence gate on opening.
 */
public abstract class AbstractBaseBasicPlugIn extends AbstractBasePlugIn
        implements BCMBaseFunction, IOperationLog, BeforeF7SelectListener {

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

    /**
     * Empty by default, so F7s open unchanged unless a subclass overrides this.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BcmBasePluginUtil.checkLicence(e);
    }
}
