/*
 * Edits a parameter item whose value is picked from a drop-down. When new data is created, it
 * first reloads the combo options for the paramNumber custom param. It then fills number, name,
 * config and description from the stored item. Saving needs a selected value; the value is stored
 * through DMConfigServiceHelper.save, and the boolean result goes back to the opener before the
 * form closes.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * @Description 参数配置编辑plugin
 */
public class DMConfigEditPlugin extends AbstractBaseBasicPlugIn {
	private static final String BTNSAVE = "btnsave";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNSAVE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// This runs before the item is loaded, so the combo already holds this parameter's options
		// when its value is set.
		this.resetConfigComItems(this.geCustomtNumber());

		Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(this.getCustomModelId(), this.geCustomtNumber());
		if (item != null) {
			this.getModel().setValue("number", item.get("number").toString());
			this.getModel().setValue("name", item.get("name").toString());
			this.getModel().setValue("config", item.get("config").toString());
			this.getModel().setValue("description", item.get("description").toString());
			this.getView().setEnable(Boolean.FALSE, "name","number","description");
			// These are hidden because this editor stores only the combo value.
			this.getView().setVisible(Boolean.FALSE, "model","configtext");
		}
	}

	private void resetConfigComItems(String number) {
		ComboEdit comboEdit = (ComboEdit) this.getControl("config");
		List<ComboItem> items = DMConfigServiceHelper.getConfigItem(number);
		comboEdit.setComboItems(items);
	}

	@Override
	public void click(EventObject evt) {
		final Control control = (Control) evt.getSource();
		final String key = control.getKey();
		if (BTNSAVE.equals(key)) {
			this.save();
		}
	}

	private void save() {
		Object configVal = this.getModel().getValue("config");

		// With nothing selected, the KDBizException stops the save, and the form stays open
		// showing the localized prompt.
		if(configVal==null) {
			throw new KDBizException(ResManager.loadKDString("请选择参数值", "DMConfigEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
		// The selected value goes in the third argument, and the JSON argument is empty.
		boolean result = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), configVal.toString(),"");

		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	private Long getCustomModelId() {
		// The modelId custom param is converted with LongUtil.toLong.
		return LongUtil.toLong(this.getFormCustomParam("modelId"));
	}

	private String geCustomtNumber() {
		return (String) this.getFormCustomParam("paramNumber");
	}
}
