/*
 * A default-method mix-in for formula-setting plug-ins. setFormShowParameter prepares a modal
 * picker and packs the three target field keys into the action id of the close callback.
 * setExtendValue unpacks that action id when the picker answers and writes the answer into the
 * model. The two calls must therefore use the same key triple, since the action id is the only
 * link between them.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Formula settings that pick an extension model field: the picker is opened for a (model, field, text)
 * triple of the form, and its answer fills that triple.
 */
public interface IFunctionSettingPlugin {

    /**
     * Opens the field picker; the model chosen in selectedModelKey is preselected, and the answer goes to
     * modelKey, fieldKey and textKey.
     */
    default void setFormShowParameter(IDataModel model, FormShowParameter param, String selectedModelKey, String caption,
            String modelKey, String fieldKey, String textKey) {
        // The picker form is fixed; the caption is replaced only when one is given.
        param.setFormId("bcm_structofextend_f7");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (caption != null) {
            param.setCaption(caption);
        }
        Object selected = model.getValue(selectedModelKey);
        // Only a base-data value passes a preselected model; an empty field opens the picker
        // without one.
        if (selected instanceof DynamicObject) {
            param.setCustomParam("selectModelId", ((DynamicObject) selected).getPkValue());
        }
        // The keys are joined by commas, so none of the three may contain a comma, or
        // setExtendValue will count more than three keys and ignore the answer.
        param.setCloseCallBack(new CloseCallBack(this, modelKey + "," + fieldKey + "," + textKey));
    }

    /** Fills the triple named by actionId from the picker's answer (model id, (field id, ...)). */
    default void setExtendValue(IDataModel model, String actionId, Object returnData) {
        String[] keys = actionId == null ? new String[0] : actionId.split(",");
        // A null action id, any key count other than three, or an answer that is not a Tuple, such
        // as null from a closed picker, changes nothing.
        if (keys.length != 3 || !(returnData instanceof Tuple)) {
            return;
        }
        Tuple<?, ?, ?> data = (Tuple<?, ?, ?>) returnData;
        Long modelId = LongUtil.toLong(data.p1);
        // The answer's second part is itself a Tuple whose first element is the field id.
        IntrField field = ExtDimHelper.getTmpFieldInfoById(modelId, LongUtil.toLong(((Tuple<?, ?, ?>) data.p2).p1));
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,name", new QFilter("id", "=", modelId).toArray());
        // The field and the model must both be found, otherwise no key is written, so the triple
        // is never filled in part.
        if (field == null || extModel == null) {
            return;
        }
        model.setValue(keys[0], modelId);
        model.setValue(keys[1], field.getId());
        // For example, a model named M whose field is named F gives the text "M@F".
        model.setValue(keys[2], extModel.getString("name") + "@" + field.getName());
    }
}
