/*
 * Dialog that asks for an effective date. It optionally shows a caption passed as the "text" param
 * in labelap. On btnok it returns the chosen enabledate to the caller and closes.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class CslSchemeSetDatePlugin extends AbstractBaseBasicPlugIn {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String text = (String) getFormCustomParam("text");
		if (!StringUtils.isBlank(text)) {
			Label labelap = getControl("labelap");
			labelap.setText(text);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"btnok"});
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.equals("btnok")) {
			Date enableDate = (Date) getModel().getValue("enabledate");
			// Without a date the dialog shows a tip and stays open, so the caller never gets null
			// back.
			if (enableDate == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择生效日期", "CslSchemeSetDatePlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getView().returnDataToParent(enableDate);
			getView().close();
		}
	}
}
