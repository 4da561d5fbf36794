/*
 * getTemplateModel loads the template lazily into a field. It tries the page cache first, then the
 * form's custom parameter, and otherwise makes a new model for the current model id. Changes to
 * that object reach the page cache only when cacheTemplateModel is called. On first use, the
 * spread model is built from the template's data or created empty, then cached. afterBindData runs
 * the base binding before the shortcut-key hook.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.FormConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Base of template pages: the template model is kept serialized in the page cache, or handed in
 * by the opener as a custom parameter under the same key.
 */
public abstract class AbstractTemplateBasePlugin extends SpreadBasePlugin {

    protected static final String KEY_TEMPLATE_MODEL = FormConstant.KEY_TEMPLATE_MODEL;
    protected TemplateModel template;

    public TemplateModel getTemplateModel() {
        // Once the field is set, later calls never reread the page cache.
        if (template == null) {
            String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
            if (StringUtils.isEmpty(serial)) {
                // The custom parameter is read only while the page cache is empty, so after the
                // first cacheTemplateModel the cached copy wins.
                serial = getFormCustomParam(KEY_TEMPLATE_MODEL);
            }
            if (StringUtils.isEmpty(serial)) {
                // A new template is not cached here; it is kept only after cacheTemplateModel
                // runs.
                template = new TemplateModel();
                template.setModelId(getModelId());
            } else {
                template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return template;
    }

    protected String toSerialTemplateModel(TemplateModel model) {
        return ObjectSerialUtil.toByteSerialized(model);
    }

    protected String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    public void cacheTemplateModel() {
        cacheTemplateModel(getTemplateModel());
    }

    public void cacheTemplateModel(TemplateModel model) {
        // The field and the page cache are updated together, so getTemplateModel returns this same
        // object afterwards.
        template = model;
        getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(model));
    }

    @Override
    protected boolean isTemplatePlugin() {
        return true;
    }

    /**
     * The spread of the page cache; a page that has none yet starts on its template's data (when it
     * is a template page), else on an empty spread named after the template.
     */
    @Override
    public SpreadManager getSpreadModel() {
        SpreadManager sm = super.getSpreadModel();
        if (sm == null) {
            // isTemplatePlugin returns true here; a subclass returning false starts on an empty
            // spread whatever the template holds.
            String data = isTemplatePlugin() ? getTemplateModel().getData() : null;
            sm = StringUtils.isEmpty(data) ? new SpreadManager(getTemplateModel().getName(), null) : JsonSerializerUtil.toSpreadManager(data);
            // Caching the new model means later calls get this one from the base class instead of
            // rebuilding it.
            cacheSpreadModel(sm);
        }
        return sm;
    }

    protected String getSpreadModelSerial(SpreadManager sm) {
        return toSerialSpreadModel(sm);
    }

    /** A copy of the spread model, made through its serialized form. */
    protected SpreadManager getCopyOfSpread() {
        return JsonSerializerUtil.toSpreadManager(getSpreadModelSerial());
    }

    protected QFilter getQFilterByModelID() {
        // Limits a query to the current model id.
        return new QFilter("model", "=", getModelId());
    }

    /** Lets a subclass adjust the spread json before the template is saved; it is kept as is here. */
    protected String beforeSaveTemplate(String spreadJson, boolean isSave, ArrayList<Object> params) {
        return spreadJson;
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        // The whole list goes out as one argument of a single update-value command.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    /** Lets a subclass register spread shortcut keys; called once the page data is bound. */
    protected void registSpreadShortcutKey() {
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so shortcut keys are registered on a page whose data is
        // already bound.
        super.afterBindData(e);
        registSpreadShortcutKey();
    }
}
