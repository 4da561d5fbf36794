/*
 * Lets the user pick a dataset type under a chapter, then opens the matching dataset editor. The
 * OK button checks the caller's model id and chapter id and the chosen type, then opens the editor
 * modally in add mode with those values. When that editor closes, the callback closes this picker
 * too.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

/**
 * 在某个章节下面，新建一个自己维护的数据集，给个数据集选择页面
 */
public class DataSetSelectPlugin extends AbstractBaseDMFormPlugin {

	/**
	 * 按钮：确定
	 */
	private final static String btn_ok = "btnok";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the OK button is wired here; click ignores any other key.
		this.addClickListeners(btn_ok);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 新增数据集界面关闭后，关闭本页面
		this.getView().close();
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (btn_ok.equals(key)) {
			openPageAddChapterDataSet();
		}
	}

	public void openPageAddChapterDataSet() {
		// The model id and the chapter id come from the caller's custom parameters, not from
		// fields on this form.
		String modelId = (String) this.getFormCustomParam("DISC_MODEL_ID");
		if (StringUtils.isEmpty(modelId)) {
			throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14",
					"fi-bcm-formplugin", new Object[0]));
		}
		String type = getStringValue("type");
		if (StringUtils.isEmpty(type)) {
			throw new KDBizException(ResManager.loadKDString("请选择“数据集类型”。", "DataSetSelectPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
		}
		Long chapterId = (Long) this.getFormCustomParam("chapterid");
		// A chapter id of 0 is rejected the same way as a missing one.
		if (chapterId == null || chapterId == 0) {
			throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。", "DataSetSelectPlugin_1",
					"fi-bcm-formplugin", new Object[0]));
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setParentPageId(this.getView().getPageId());
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// Registering this plugin as the close callback is what makes closedCallBack run, and so
		// close the picker, once the editor is dismissed.
		fsp.setCloseCallBack(new CloseCallBack(this, ""));
		fsp.setStatus(OperationStatus.ADDNEW);
		fsp.setCaption(
				ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "fi-bcm-formplugin", new Object[0]));

		// 按数据集类型打开对应的编辑页面
		if ("1".equals(type)
				|| "2".equals(type)) {
			// Types "1" and "2" share one editor form; the type value itself is still passed on
			// below.
			fsp.setFormId("fidm_dataset_single_edit");
		} else if ("3".equals(type)) {
			fsp.setFormId("fidm_dataset_multivalue_n");
		}

		// The model id is sent under both KEY_MODEL_ID and dmmodelid, and scope is always "2".
		fsp.setCustomParam("KEY_MODEL_ID", "" + modelId);
		fsp.setCustomParam("type", type);
		fsp.setCustomParam("scope", "2");
		fsp.setCustomParam("chapterid", chapterId);
		fsp.setCustomParam("dmmodelid", modelId);

		getView().showForm(fsp);
	}

	/**
	 * Returns the field value as trimmed text, or an empty string for null, so a blank or
	 * spaces-only type fails the isEmpty check above.
	 */
	private String getStringValue(String key) {
		Object value = this.getModel().getValue(key);
		if (value == null)
			return "";
		return value.toString().trim();
	}

}
