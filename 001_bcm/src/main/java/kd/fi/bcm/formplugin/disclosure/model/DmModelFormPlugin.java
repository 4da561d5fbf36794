/*
 * After data is bound, sets the source type from the model type, "epm_model" for the EB type and
 * "bcm_model" for any other, and in both cases locks the type, number, name and model fields.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

public class DmModelFormPlugin extends AbstractBaseDMFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		Object modeltype = model.getValue("modeltype");
		// modeltype must already hold a value here, because a null value throws on toString.
		String type = modeltype.toString();

		if(DisModelTypeEnum.EB.getType().equals(type)) {
			model.setValue("modelsourcetype", "epm_model");
			this.getView().setEnable(false, "modeltype","number","name","model");
		} else {
			model.setValue("modelsourcetype", "bcm_model");
			this.getView().setEnable(false, "modeltype","number","name","model");
		}

	}

}
