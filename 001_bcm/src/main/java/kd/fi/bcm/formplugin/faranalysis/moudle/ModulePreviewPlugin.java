/*
 * Restores a component preview when the form is created. The preview string is read from the page
 * cache or, failing that, from the form's custom parameter, then serialized and passed to
 * previewCallBack. previewCallBack decodes it, caches it again and hands off to the parent preview
 * handling. Any exception during this start-up goes to dataError.
 */
package kd.fi.bcm.formplugin.faranalysis.moudle;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 *
 * function:组件预览插件
 */
public class ModulePreviewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

	private static final String KEY_PREVIEW_RESULT_STR = "KEY_PREVIEW_RESULT_STR";
	private static final String PREVIEWRESULTSTR = "previewResultStr";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initData();
	}

	private void initData() {
		try {
			String previewResultStr = getPreviewResultStr();
			if (!StringUtil.isEmptyString(previewResultStr)) {			
				previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
			}
		} catch (Exception ex) {
			dataError(ex);
		}
	}

	/**
	 * The page cache wins, so a value stored by previewCallBack is what later reads see. The
	 * custom parameter is copied into the cache on first use, whatever value it holds.
	 */
	private String getPreviewResultStr() {
		String previewResultStr = getView().getPageCache().get(KEY_PREVIEW_RESULT_STR);
		if (StringUtil.isEmptyString(previewResultStr)) {
			previewResultStr = (String) getFormCustomParam(PREVIEWRESULTSTR);
			getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, previewResultStr);
		}
		return previewResultStr;
	}
	/**
	 * Returns exactly what the parent method returns.
	 */
	@Override
	protected boolean dimMemberReturn(DynamicObject returnData) {
		if (!super.dimMemberReturn(returnData)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean previewCallBack(Object returnData) {
		
		if (Objects.isNull(returnData)) {
			return false;
		}
		String eventArgs = (String) deSerializedBytes((String) returnData);
		getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, eventArgs);
		return super.previewCallBack(returnData,false);
	}
}
