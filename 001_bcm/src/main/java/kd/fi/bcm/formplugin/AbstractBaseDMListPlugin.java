/*
 * Overrides getModelId to return the disclosure model id, with 0 for null, so the inherited checks
 * and user selections use that model.
 */
package kd.fi.bcm.formplugin;

/**
 * Base of the list plug-ins of disclosure and analysis pages, which work on a disclosure model
 * (fidm_model); its model comes from the model field, the page or the user's last choice.
 */
public abstract class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {

    @Override
    public long getModelId() {
        Long dmModelId = getDMModelId();
        return dmModelId == null ? 0L : dmModelId;
    }
}
