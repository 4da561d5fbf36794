/*
 * Opens a saved "my analysis" record for viewing. It loads its data and sends preview and
 * full-screen commands to the front end. The record id is read once from the form parameters and
 * kept in the page cache. Data loading, search persistence and default-member saving all read it
 * from there. Search events also write the new query back to the far_myanalysis record. Dimension
 * members picked in a picker are stored as that analysis's default parameters.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * 我的分析-预览·查看-插件
 *
 */
public class MyAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {
	/**
	 * Page-cache key holding the analysis id as a string, with "0" when none was passed.
	 */
	private static final String KEY_MYANALYSISID = "KEY_MYANALYSISID";

	// 设计视图工具条
	private static final String CTL_TOOLBAR_AP = "toolbarap";
	// 查询页控件
	private static final String FLEXPANELAPQUERY = "flexpanelapquery";
	// 预览
	private static final String BTN_PREVIEW = "btn_preview";
	// 全屏
	private static final String BTN_ALLSCREEN = "btn_allscreen";
	// 刷新
	private static final String BTN_REFRESH = "btn_refresh";

	//关闭按钮
	private static final String BTN_CLOSE = "btn_close";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar buttons arrive through itemClick. The same keys are also registered as click
		// listeners.
		this.addItemClickListeners(CTL_TOOLBAR_AP);
		this.addClickListeners(BTN_PREVIEW,BTN_ALLSCREEN,BTN_REFRESH,BTN_CLOSE );

	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 缓存我的分析id
		initMyAnalysisId();
		// The id must be cached before dataInit, which reads it from the page cache.
		changeView(true);
		dataInit();


		
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {

		// Preview and full screen only send a props command to the front end. Refresh reloads the
		// data from the server.
		case BTN_PREVIEW: {
			// 数据预览
			SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
			return;
		}

		case BTN_REFRESH: {
			dataInit();
			return;
	    }



		case BTN_ALLSCREEN: {
			// 数据全屏
			allScreen();
			return;
		}


		default:
			break;
		}
	}

	/**
	 * Loads the stored result for the dm model, source model and analysis id. A non-empty string
	 * is serialized and passed to previewCallBack. Any exception goes to dataError instead of
	 * propagating.
	 */
	private void dataInit(){
		try{
		String previewResultStr = AnalysisServiceHelper.getDataInitByMyAnlysis(getDmModelId(),getSourceModelId(),getMyAnalysisId());
		if (!StringUtils.isEmpty(previewResultStr)) {
			previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
		}
	    }catch (Exception ex){
		   dataError(ex);
	    }
	}



	private void allScreen() {
		SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
	}

	@Override
	public void customEvent(CustomEventArgs evt) {
		super.customEvent(evt);

		String eventName = evt.getEventName();
		String eventArgs = evt.getEventArgs();

		try {
			// An event name that is not a CallBackType makes valueOf throw. The catch below logs
			// it, so such events are ignored.
			AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
			putCallBackType(callBackType, eventArgs);

			// 查询时进行拦截处理，其余放基类
			if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString())) {
				String myAnalysisId = this.getPageCache().get(KEY_MYANALYSISID);
				AnalysisServiceHelper.updateDynamicObject(eventArgs, myAnalysisId,"far_myanalysis");
				doSearch(eventArgs);
			}

		} catch (Exception ex) {
			log.error(ex);
		}
	}



	/**
	 * 获取模型id
	 */
	@Override
	public Long getDmModelId() {
		// Casts directly, so the dmmodelid parameter must be a Long or absent.
		Long modelId = (Long) this.getFormCustomParam("dmmodelid");
		return modelId;
	}

	private void initMyAnalysisId() {
		Long id = (Long) this.getFormCustomParam("myAnalysisId");
		// A missing parameter is stored as "0", which getMyAnalysisId treats as absent.
		this.getPageCache().put(KEY_MYANALYSISID,Objects.nonNull(id)?id.toString():"0");
	}

	/**
	 * 获取我的分析id
	 */
	private Long getMyAnalysisId() {
		Long templateId = null;
		String templateIdTemp = this.getPageCache().get(KEY_MYANALYSISID);
		// An empty or "0" cached value makes the method fall back to a form parameter named like
		// the cache key.
		if (StringUtils.isNotEmpty(templateIdTemp)&&!Objects.equals("0",templateIdTemp)) {
			templateId = Long.valueOf(templateIdTemp);
		}else{
			templateId = (Long)getFormCustomParam("KEY_MYANALYSISID");
		}
		return templateId;
	}



	/**
	 * 返回选择的成员
	 */
	@Override
	protected boolean dimMemberReturn(DynamicObject returnData) {
		// 调用父类
		if (!super.dimMemberReturn(returnData)) {
			return false;
		}

		// Defaults are saved only when the pending callback came from a dimension picker. The
		// member's id, name and number are stored under the dimension's shortNumber.
		JSONObject jsonObject = this.getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
		if (Objects.nonNull(jsonObject)) {
			String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
			// 保存默认参数
			Map<String, Object> memberMap = new HashMap<>(3);
			memberMap.put("id", returnData.getString("id"));
			memberMap.put("name", returnData.getString("name"));
			memberMap.put("number", returnData.getString("number"));

		    AnalysisServiceHelper.saveMyAnlysisDefaultParam(getDmModelId(),getMyAnalysisId(),dimKey,memberMap);
		}

		return true;
	}


	/**
	 * designView toggles the preview, full-screen and refresh buttons. The query panel is always
	 * hidden.
	 */
	private void changeView(boolean designView) {
		this.getView().setVisible(designView, new String[]{BTN_PREVIEW, BTN_ALLSCREEN,BTN_REFRESH});
		this.getView().setVisible(false, new String[]{FLEXPANELAPQUERY});
	}

}
