/*
 * Points the form base at the disclosure model. getModelId returns getDMModelId, with 0 in place
 * of null, so the permission checks, logs and user selections inherited from the base use that
 * model. Every property change runs bcmProChange after the base handling. A change of the model
 * field caches the new id under "dmmodelid" and saves it as the user's choice. The check methods
 * return a message or an empty string instead of throwing, so the caller decides whether to show
 * it.
 */
package kd.fi.bcm.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.util.DmUserSelectUtil;

/**
 * Base of the form plug-ins of disclosure and analysis pages, which work on a disclosure model
 * (fidm_model) built on a source model.
 */
public abstract class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {

    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBaseDMFormPlugin.class);

    private static final String READONLY = "readonly";
    private static final String READONLY_PERM = String.valueOf(PermEnum.READONLY.getValue());

    @Override
    public long getModelId() {
        Long dmModelId = getDMModelId();
        // Null becomes 0 so callers can compare with 0L without unboxing a null.
        return dmModelId == null ? 0L : dmModelId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Runs after super, so the base's handling of the change comes first.
        bcmProChange(e);
    }

    /** Handles a change of the disclosure model field: the new model is remembered. */
    protected void bcmProChange(PropertyChangedArgs e) {
        // getModelSign names the model field; changes of any other field are ignored here.
        if (e.getProperty().getName().equals(getModelSign())) {
            rememberDMModel();
        }
    }

    /** After the disclosure model changed: remembers it and empties the dimension fields. */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        rememberDMModel();
        // Each listed field is set to null through the model, which raises the normal change
        // handling for it.
        for (String key : dimKeys) {
            getModel().setValue(key, null);
        }
    }

    private void rememberDMModel() {
        Long dmModelId = getDMModelId();
        // A null or 0 id is neither cached nor saved, so the last real choice survives an emptied
        // model field.
        if (dmModelId != null && dmModelId != 0L) {
            getPageCache().put("dmmodelid", dmModelId.toString());
            DmUserSelectUtil.savetDmUserSelectModel(getView(), dmModelId.toString());
        }
    }

    /** The document editor the page works with. */
    protected WordViewEnum getWordView() {
        // Always WPS here; a subclass overrides this for another editor.
        return WordViewEnum.WPS;
    }

    /** The organisation view field only applies to disclosure models built on a consolidation model. */
    protected void setCSLSchemeF7Visiable(EventObject e) {
        // For any other model type the field is hidden; the event argument is not used.
        getView().setVisible(getDisModelType() == DisModelTypeEnum.CM, "cslscheme");
    }

    /**
     * Returns the raw return data, skipping the base class's deserialisation of string values.
     */
    protected Object getReturnData(ClosedCallBackEvent evt) {
        return evt.getReturnData();
    }

    /** A message when the template was opened read-only (catalogPerm from the disclosure lists, template from the analysis design list), else empty. */
    protected String checkAnalysisTemplatePerm() {
        // Either parameter equal to "true" yields the message; any other value, including a
        // missing one, yields "".
        return "true".equals(getFormCustomParam("catalogPerm")) || "true".equals(getFormCustomParam("template"))
                ? ResManager.loadKDString("您没有该模板的读写权限。", "AbstractBaseDMFormPlugin_0", "fi-bcm-formplugin") : "";
    }

    /** "readonly" when the report was opened read-only, else empty. */
    protected String checkReportPerm() {
        // Compares with the text form of READONLY's value; any other value, or none, gives "".
        return READONLY_PERM.equals(getFormCustomParam("reportperm")) ? READONLY : "";
    }

    /** A message when the user may only read the module shown, else empty. */
    protected String checkModulePerm() {
        Object id = getModel().getDataEntity().getPkValue();
        // Looks up the permission of this module record for the current user within the current
        // disclosure model; only the read-only value produces the message.
        String perm = PermClassEntityHelper.getSingleDiscPermission("fidm_modulerepository", LongUtil.toLong(id),
                getDMModelId(), getUserId(), "fidmmodel", getBizAppId());
        return READONLY_PERM.equals(perm)
                ? ResManager.loadKDString("您没有该组件的读写权限。", "AbstractBaseDMFormPlugin_1", "fi-bcm-formplugin") : "";
    }
}
