/*
 * Copies multidimensional data from source members to target members, or clears the data of
 * selected members, for one model; isCopy() and the isClearData parameter pick the mode. Member
 * ranges chosen in picker forms come back through closedCallBack and are stored in the scheme. In
 * clear-config mode they are also mirrored as JSON into the parent view's page cache under
 * cacheClearConfig and preDimensionScope. Before a clear, dealDataCheck looks for unopened
 * periods, submitted or archived statuses and audited adjustments, and any hit blocks the run.
 * batchExcute marks the model busy in a global cache, logs status rows and runs the generated
 * scripts on a pool thread.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维库数据复制和清除
 */
public class ModelOlapOperationPlugin extends AbstractModelOlapOperation {
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String BTN_CLEAR = "btn_clear";
	private static final String BTN_OK = "btn_ok";
	private static final String BTN_RESET = "btn_reset";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_CHANGE = "btn_change";
	/**
	 * Parent page-cache key holding a JSON object that maps each dimension number to its picked
	 * members and a "name|scope" description.
	 */
	private static final String CACHECLEARCONFIG = "cacheClearConfig";
	/**
	 * Parent page-cache key holding a JSON object that maps each dimension number to a map of
	 * member id to fill type value.
	 */
	private static final String PREDIMENSIONSCOPE = "preDimensionScope";
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModelOlapOperationPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// The isClearData custom parameter switches the form into clear-config mode. That mode
		// only returns a configuration to the caller, so the run, reset, save and template buttons
		// are hidden and only btn_ok remains.
		super.afterCreateNewData(e);
		Boolean isClearData = (Boolean) getView().getFormShowParameter().getCustomParam("isClearData");
		if (isClearData != null && isClearData) {
			// 清除不能使用模板和方案
			getView().setVisible(false, new String[] { BTN_CLEAR, BTN_RESET, BTN_SAVE, BTN_CHANGE });
			initPassValue();
			hidePreDimension();
		} else {
			getView().setVisible(false, new String[] { BTN_OK });
		}
	}

	/**
	 * Hides the clear_ picker of the dimension passed as replacedimension and the pickers of six
	 * fixed dimensions, so the clear configuration cannot pick members of those dimensions.
	 */
	private void hidePreDimension() {
		String replacedimension = (String) getView().getFormShowParameter().getCustomParam("replacedimension");
		if (replacedimension != null) {
			getView().setVisible(false, new String[] { "clear_" + replacedimension.toLowerCase() });
		}
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.ENTITY.getNumber().toLowerCase() });
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.YEAR.getNumber().toLowerCase() });
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.PERIOD.getNumber().toLowerCase() });
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.SCENARIO.getNumber().toLowerCase() });
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.CURRENCY.getNumber().toLowerCase() });
		getView().setVisible(false, new String[] { "clear_" + DimEntityNumEnum.PROCESS.getNumber().toLowerCase() });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtil.equals(key, BTN_CLEAR) || StringUtil.equals(key, "btn_copy")
				|| StringUtil.equals(key, BTN_SAVE) || StringUtil.equals(key, BTN_OK)) {
			// Resolving the scheme first means any validation KDBizException thrown by
			// getMultiF7Param stops every one of these four actions before anything runs or opens.
			// rundetails is the scheme's text form, shown in the clear confirmation.
			getModelOlapScheme().setResolveParams(getMultiF7Param());
			String rundetails = getModelOlapScheme().toString();
			switch (key) {
			case BTN_CLEAR:
				// 数据检查
				Map<String, List<String>> result = dealDataCheck();
				List<String> noOpen = result.get("noOpen");
				List<String> merged = result.get("merged");
				List<String> adjust = result.get("adjust");
				// The clear goes ahead only when all three check lists are empty. The scheme is
				// cached before the confirm box opens because the actual run happens later, in
				// confirmCallBack, under the callback id btn_clear.
				if (noOpen.size() == 0 && merged.size() == 0 && adjust.size() == 0) {
					cacheModelOlapScheme();
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key);
					getView().showConfirm(
							ResManager.loadKDString(
									"此操作不可逆，将清除已选成员的所有多维数据，仍要进行？所有已选成员如下：",
									"ModelOlapOperationPlugin_0", FI_BCM_FORMPLUGIN, new Object[0])
									+ "\n" + rundetails,
							MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
				} else {
					showTipView(noOpen, merged, adjust);
					return;
				}
				break;
			case "btn_copy":
				// Copy runs at once, with no confirmation step. batchExcute only queues the work
				// on a pool thread, so this log entry is written once the job is handed off, not
				// after the copy has finished.
				batchExcute();
				String number = ((DynamicObject) getModel().getValue("model")).getString("shownumber");
				String name = ((DynamicObject) getModel().getValue("model")).getString("name");
				String msg = number + " " + name;
				writeLog(ResManager.loadKDString("复制数据", "ModelOlapOperationPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]),
						String.format(ResManager.loadKDString("%s，复制数据成功。",
								"ModelOlapOperationPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), msg));
				break;
			case BTN_SAVE:
				// Storage type "1" is set before the scheme is serialized to Base64 and handed to
				// the save form; doneHandle sets "0" for execution records.
				getModelOlapScheme().setStoragetype("1");
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_modelolap_record");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCaption(ResManager.loadKDString("方案另存为",
						"ModelOlapOperationPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
				formShowParameter.setCustomParam("model", getModelId());
				formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(getModelOlapScheme()));
				CloseCallBack closeCallBack = new CloseCallBack(this, "saveTemplate");
				formShowParameter.setCloseCallBack(closeCallBack);
				getView().showForm(formShowParameter);
				break;
			case BTN_OK:
				// In clear-config mode the OK button writes the final configuration back to the
				// parent page cache before the form closes.
				finalSetClearConfig();
				getView().close();
				break;
				default:
					break;
			}
		} else if (StringUtil.equals(key, BTN_CHANGE)) {
			// Opens the saved-scheme picker for the current mode. Its return value, a record id,
			// is handled in closedCallBack under the action id btn_change.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bcm_modelolap_temp");
			formShowParameter.setCaption(isCopy()
					? ResManager.loadKDString("体系多维数据复制方案", "ModelOlapOperationPlugin_4", FI_BCM_FORMPLUGIN,
							new Object[0])
					: ResManager.loadKDString("体系多维数据清除方案", "ModelOlapOperationPlugin_5", FI_BCM_FORMPLUGIN,
							new Object[0]));
			formShowParameter.setCustomParam("isCopy", isCopy());
			formShowParameter.setCustomParam("isShowLog", false);
			formShowParameter.setCustomParam("model", getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			getView().showForm(formShowParameter);
		} else if (StringUtil.equals(key, BTN_RESET)) {
			resetForm();
		}
	}

	/**
	 * Reloads both parent cache maps and removes every dimension whose clear_ field on this form
	 * is now empty. Pickers that were cleared after a selection therefore leave no stale entry for
	 * the caller.
	 */
	private void finalSetClearConfig() {
		LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
		String pageCacheKey = CACHECLEARCONFIG;
		String clearConfig = getView().getParentView().getPageCache().get(pageCacheKey);
		if (StringUtils.isNotEmpty(clearConfig)) {
			cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
		}
		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
		String preDimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
		if (StringUtils.isNotEmpty(preDimensionScopeStr)) {
			// The JSON is parsed into a raw map, so inner keys come back as strings despite the
			// declared Long type; only remove by dimension number is done here, so the mismatch
			// does not matter.
			dataMap = (Map) JSONObject.parseObject(preDimensionScopeStr, LinkedHashMap.class);
		}
		for (Dimension dim : getSchemeContext().getDimensions()) {
			String value = (String) getModel().getValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
			if (StringUtils.isEmpty(value)) {
				cacheMap.remove(dim.getNumber());
				dataMap.remove(dim.getNumber());
			}
		}
		getView().getParentView().getPageCache().put(pageCacheKey, JSONObject.toJSONString(cacheMap));
		getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A null return means the child form was closed without a choice, so no field or cache is
		// touched.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}

		String actionId = closedCallBackEvent.getActionId();
		if (actionId != null && (actionId.startsWith("from_") || actionId.startsWith("to_") || actionId.startsWith("clear_"))) {
			DynamicObjectCollection returnDatas = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			// The picker's action id is the target field key. The part after the first underscore
			// is the dimension number, e.g. "clear_account" gives "account".
			Dimension dim = getSchemeContext().getDimensionByNumber(actionId.split("\\_")[1]);
			DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, returnDatas);
			Boolean isClearData = (Boolean) getView().getFormShowParameter().getCustomParam("isClearData");
			if (isClearData != null && isClearData) {
				// 调整数据清除方案，处理页面缓存
				cacheClearConfig(dim, returnDatas, dimensionScope);
			}
			// Copy mode: a scope of several members cannot map one to one, so it is written to
			// both from_ and to_ and the to_ field is locked. A single member is a one-to-one
			// pair; if this field already held a value, the opposite side is cleared and both
			// sides are unlocked again.
			if (isCopy()) {
				if (dimensionScope.size() != 1) {
					setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope);
					setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope, false);
					getView().setEnable(Boolean.FALSE, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
				} else {
					DimensionScope oldValue = getDimensionRange(actionId);
					if (oldValue != null && oldValue.size() >= 1){
						setDimensionRange((actionId.startsWith("from_") ? "to_" : "from_") + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
						getView().setEnable(Boolean.TRUE, new String[] {"to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), "from_" + dim.getNumber().toLowerCase(Locale.ENGLISH) });
					}
					setDimensionRange(actionId, dimensionScope);
				}
			} else {
				// Clear mode has one field per dimension, filled through the variant that keeps
				// member numbers.
				setDimensionRangeContainNumber(actionId, dimensionScope);
			}
			cacheModelOlapScheme();
		} else if (StringUtil.equals(actionId, BTN_CHANGE)) {
			resetForm();
			// The template picker returns the primary key of a bcm_modelolap_record, and the
			// scheme is rebuilt from that record. resetForm runs first so fields from the previous
			// scheme do not survive.
			long pkid = (long) closedCallBackEvent.getReturnData();
			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pkid, "bcm_modelolap_record");
			modelOlapScheme = new ModelOlapScheme(getModelId(), dy);
			cacheModelOlapScheme();
			if (isCopy()) {
				// Scheme detail "0" holds the source side and "1" the target side. For a
				// multi-member source the same scope is put on the target and the target field is
				// disabled, matching the rule used when picking by hand.
				getSchemeDetails().get("0").forEach((dim, dimscope) -> {
					setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope);
					boolean isScope = dimscope.size() != 1;
					setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH),
							isScope ? dimscope : getSchemeDetails().get("1").get(dim), isScope);
					getView().setEnable(!isScope, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
				});
			} else {
				// Scheme detail "2" holds the clear-mode scopes, one per dimension.
				getSchemeDetails().get("2").forEach((dim, dimscope) ->
						setDimensionRange("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope));
			}
		} else if (StringUtil.equals(actionId, "saveTemplate")) {
			if (closedCallBackEvent.getReturnData() != null) {
				getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。",
						"ModelOlapOperationPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		}
	}

	/**
	 * Merges one dimension's pick into the parent cache, read-modify-write. dimList keeps id,
	 * number and scope of each row; dimDescription is the dimension name, "|" and the scope text.
	 * Entries of other dimensions are kept.
	 */
	private void cacheClearConfig(Dimension dim, DynamicObjectCollection returnDatas, DimensionScope dimensionScope) {
		LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
		String pageCacheKey = CACHECLEARCONFIG;
		String clearConfig = getView().getParentView().getPageCache().get(pageCacheKey);
		if (StringUtils.isNotEmpty(clearConfig)) {
			cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
		}
		Map<String, Object> innerMap = new HashMap<>();
		innerMap.put("dimList", getDimList(returnDatas));
		innerMap.put("dimDescription", dim.getName() + "|" + dimensionScope.toString());
		cacheMap.put(dim.getNumber(), innerMap);
		getView().getParentView().getPageCache().put(pageCacheKey, JSONObject.toJSONString(cacheMap));
		// The second cache is rebuilt through getDataMap, which replaces only this dimension's
		// entry.
		Map<String, Map<Long, Integer>> dataMap = getDataMap(dim.getNumber(), returnDatas);
		getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
	}

	/**
	 * Loads the existing preDimensionScope map, normalizes its keys, then replaces the entry for
	 * dimtype with member id to fill type value from the picker rows. Two rows with the same mid1
	 * keep the later fill type.
	 */
	private Map<String, Map<Long, Integer>> getDataMap(String dimtype, DynamicObjectCollection returnDatas) {
		String dimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);

		if (StringUtils.isNotEmpty(dimensionScopeStr)) {
			dataMap = turnDataMap(dimensionScopeStr);
		}

		Map<Long, Integer> dimMembers = new HashMap<>();
		for (DynamicObject dynamicObject : returnDatas) {
			dimMembers.put(Long.parseLong(String.valueOf(dynamicObject.getLong("mid1"))),
					dynamicObject.getInt("filltypevalue1"));
		}
		dataMap.put(dimtype, dimMembers);

		return dataMap;
	}

	/**
	 * JSON object keys always come back as strings, so each inner key is converted to Long and
	 * each value to Integer. A dimension whose inner map is empty gets no entry, because
	 * computeIfAbsent only runs inside the inner loop.
	 */
	private Map<String, Map<Long, Integer>> turnDataMap(String dimensionScopeStr) {
		Map<String, Map<Long, Integer>> dataMap;
		getModelOlapScheme().getSchemeDetails();
		dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);
		Map<String, Map<Long, Integer>> newDataMap = new HashMap<>();
		Map<Long, Integer> newMapInner = null;
		for (Map.Entry<String, Map<Long, Integer>> map : dataMap.entrySet()) {
			for (Map.Entry<Long, Integer> mapInner : map.getValue().entrySet()) {
				newMapInner = newDataMap.computeIfAbsent(map.getKey(), k -> new HashMap<>());
				newMapInner.put(Long.parseLong(String.valueOf(mapInner.getKey())),
						Integer.parseInt(String.valueOf(mapInner.getValue())));
			}
		}
		return newDataMap;
	}

	/**
	 * Each picker row becomes a JSON object with id from mid1, number from mnum1 and scope from
	 * filltypevalue1. The scope is stored as a string here but as an int in getDataMap.
	 */
	private JSONArray getDimList(DynamicObjectCollection returnDatas) {
		JSONArray ja = new JSONArray();
		JSONObject jo = null;
		for (DynamicObject dynamicObject : returnDatas) {
			jo = new JSONObject();
			jo.put("id",dynamicObject.getLong("mid1"));
			jo.put("number",dynamicObject.getString("mnum1"));
			jo.put("scope",dynamicObject.getString("filltypevalue1"));
			ja.add(jo);
		}
		return ja;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Anything but an explicit "No" counts as consent, and the clear then runs the same way as
		// a copy.
		if (BTN_CLEAR.equals(callBackId) && !"No".equals(messageBoxClosedEvent.getResultValue())) {
			batchExcute();
			String number = ((DynamicObject) getModel().getValue("model")).getString("shownumber");
			String name = ((DynamicObject) getModel().getValue("model")).getString("name");
			String msg = number + " " + name;
			writeLog(ResManager.loadKDString("清除数据", "ModelOlapOperationPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]),
					String.format(ResManager.loadKDString("%s，清除数据成功。",
							"ModelOlapOperationPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]), msg));
		}
	}

	/**
	 * Each non-empty check list adds one tip code: "1" for noOpen, "2" for merged, "3" for adjust.
	 * Only the non-empty lists are sent. The final else covers the case where all three are
	 * non-empty, since this is only called when at least one list has entries.
	 */
	private void showTipView(List<String> noOpen, List<String> merged, List<String> adjust) {
		Map<String, List<String>> map = new HashMap<>(16);
		List<String> tips;
		// 提示信息拼接
		StringBuilder msg = new StringBuilder(
			    ResManager.loadKDString("无法执行数据清除操作，原因和对应操作路径如下：", "ModelOlapOperationPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
		if (noOpen.size() != 0 && merged.size() == 0 && adjust.size() == 0) {
			tips = Collections.singletonList("1");
			map.put("noOpen", noOpen);
		} else if (noOpen.size() == 0 && merged.size() != 0 && adjust.size() == 0) {
			tips = Collections.singletonList("2");
			map.put("merged", merged);
		} else if (noOpen.size() == 0 && merged.size() == 0 && adjust.size() != 0) {
			tips = Collections.singletonList("3");
			map.put("adjust", adjust);
		} else if (noOpen.size() != 0 && merged.size() != 0 && adjust.size() == 0) {
			tips = Arrays.asList("1", "2");
			map.put("noOpen", noOpen);
			map.put("merged", merged);
		} else if (noOpen.size() != 0 && merged.size() == 0 && adjust.size() != 0) {
			tips = Arrays.asList("1", "3");
			map.put("noOpen", noOpen);
			map.put("adjust", adjust);
		} else if (noOpen.size() == 0 && merged.size() != 0 && adjust.size() != 0) {
			tips = Arrays.asList("2", "3");
			map.put("merged", merged);
			map.put("adjust", adjust);
		} else {
			tips = Arrays.asList("1", "2", "3");
			map.put("noOpen", noOpen);
			map.put("merged", merged);
			map.put("adjust", adjust);
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_olapclear_check");
		formShowParameter.setCustomParam("tips",tips);
		// The lists go over as a Base64 serialized map, and the headline text as the StringBuilder
		// itself.
		formShowParameter.setCustomParam("checkInfos",SerializationUtils.serializeToBase64(map));
		formShowParameter.setCustomParam("msg",msg);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * Builds one query filter from the clear scope and collects the entity, scenario, year and
	 * period ids. It returns three lists of blockers: noOpen from realDims, merged from
	 * consolidation statuses and adjust from audited adjustments. The noOpen and adjust lists hold
	 * at most ten entries each.
	 */
	public Map<String, List<String>> dealDataCheck() {
		// 取被清除维度值对应的科目、组织、期间等
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> sceneIds = new HashSet<>(16);
		Set<Long> yearIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		long modelId = model.getLong("id");
        // 查询条件
		QFilter qf = new QFilter("model", "=", ((DynamicObject) getModel().getValue("model")).getLong("id"));
		// 清除数据的维度
		Map<String, Map<Dimension, DimensionScope>> schemeDetails = getSchemeDetails();
		// 清除方案
		Map<Dimension, DimensionScope> dimensionDimensionScopeMap = schemeDetails.get("2");
		// 查询条件:查询非内置维度
		QFilter qf1 = new QFilter("issysdimension", "=", "0");
		// Custom dimensions map to columns of their own, so their fieldmapped names are read once
		// and matched by number in the else branch.
		DynamicObjectCollection udDims = QueryServiceHelper.query("bcm_dimension",
				"number, fieldmapped", new QFilter[]{qf,qf1});
		if (dimensionDimensionScopeMap.size() > 0) {
			for (Map.Entry<Dimension, DimensionScope> entry : dimensionDimensionScopeMap.entrySet()) {
				Dimension dimension = entry.getKey();
				List<AbstractDimensionMember> dimensionMembers = dimensionDimensionScopeMap.get(dimension).getDimensionMembers();
				List<Long> collect = new ArrayList<>(dimensionMembers.size());
				// Each picked member plus its scope (e.g. a member with its descendants) is
				// expanded by MembRangeItem into the concrete member ids. The expanded ids, not
				// the picked ones, go into the filter.
				for (AbstractDimensionMember dim : dimensionMembers) {
					new MembRangeItem(dimension.getEntity(), dim.getId(),dim.getNumber(),dim.getScope(), false, getModelId())
							.matchItems(item -> collect.add(LongUtil.toLong(item.id)));
				}
				// Dimension numbers are matched case-insensitively to fixed column names. Only
				// Entity, Scenario, Year and Period also feed the id sets used by the status
				// checks.
				if (dimension.getNumber().equalsIgnoreCase("Account")) {
					qf.and(new QFilter("account", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Period")) {
					qf.and(new QFilter("period", "in", collect));// 期间
					periodIds.addAll(collect);
				} else if (dimension.getNumber().equalsIgnoreCase("Scenario")) {
					qf.and(new QFilter("scenario", "in", collect));// 情景
					sceneIds.addAll(collect);
				} else if (dimension.getNumber().equalsIgnoreCase("Year")) {
					qf.and(new QFilter("year", "in", collect));// 年度
					yearIds.addAll(collect);
				} else if (dimension.getNumber().equalsIgnoreCase("Entity")) {
					qf.and(new QFilter("entity", "in", collect));// 组织
					orgIds.addAll(collect);
				} else if (dimension.getNumber().equalsIgnoreCase("AuditTrail")) {
					qf.and(new QFilter("audittrail", "in", collect));// 审计追踪
				} else if (dimension.getNumber().equalsIgnoreCase("Process")) {
					qf.and(new QFilter("process", "in", collect));// 过程
				} else if (dimension.getNumber().equalsIgnoreCase("Changetype")) {
					qf.and(new QFilter("changetype", "in", collect));// 变动类型
				} else if (dimension.getNumber().equalsIgnoreCase("Currency")) {
					qf.and(new QFilter("currency", "in", collect));// 币种
				} else if (dimension.getNumber().equalsIgnoreCase("Datasort")) {
					qf.and(new QFilter("datasort", "in", collect));// 数据类型
				} else if (dimension.getNumber().equalsIgnoreCase("Multigaap")) {
					qf.and(new QFilter("multigaap", "in", collect));// 账簿类型
				} else if (dimension.getNumber().equalsIgnoreCase("Internalcompany")) {
					qf.and(new QFilter("internalcompany", "in", collect));// 内部单位
				} else {
					// 非内置维度
					if (CollectionUtils.isNotEmpty(udDims)) {
						for (DynamicObject udDim : udDims) {
							if (dimension.getNumber().equalsIgnoreCase(udDim.getString("number"))) {
								qf.and(new QFilter(udDim.getString("fieldmapped"), "in", collect));
							}
						}
					}
				}
			}
		}

		// 未打开期间提示
		Map<String, List<String>> dimMap = new HashMap<>(16);
		// Each entry from realDims has the form org;scenario;year;period. Entries with fewer than
		// four parts are skipped, and the list stops at ten, keeping the tip form short.
		Set<String> dimsList = realDims(orgIds, sceneIds, yearIds, periodIds);
        List<String> tipInfoItem = new ArrayList<>(10);
        if (dimsList.size() > 0) {
            log.error("no open period:"+ String.join(",", dimsList));
            for (String key : dimsList) {
                String[] numberStrArray = key.split(";");
                if (numberStrArray.length < 4) {
                    continue;
                }
                tipInfoItem.add(key);
                if (tipInfoItem.size() == 10) {
                    break;
                }
            }
        }
        dimMap.put("noOpen", tipInfoItem);
		// 查状态
		List<String> mergedDims = new ArrayList<>(10);
		// 该次多维库状态统计
		sceneLoop:
		for (Long sceneId : sceneIds) {
			for (Long yearId : yearIds) {
				for (Long periodId : periodIds) {
					Map<Long, McStatus> mcs = McStatus.batchGetMcStatus(modelId, orgIds, sceneId, yearId, periodId);
					Iterator<Map.Entry<Long, McStatus>> iterator = mcs.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Long, McStatus> next = iterator.next();
						Long orgId = next.getKey();
						McStatus mc = next.getValue();
						if (mc != null && (mc.getFlow().isSubmit() || mc.getFlow().isArchive())) {
							IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
							IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);
							IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
							IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, orgId);
							mergedDims.add(String.format("%s;%s;%s;%s", orgNumber.getNumber(), sceneMember.getNumber(),
									fyMember.getNumber(), periodMember.getNumber()));
							// When the list reaches ten entries, the loops jump to the next
							// scenario. If any set is empty, no combination is checked and the
							// list stays empty.
							if (mergedDims.size() == 10){
								continue sceneLoop;
							}
						}
					}
				}
			}
		}
		dimMap.put("merged", mergedDims);
		// 取下调整主表
		List<String> adjustDataDims = new ArrayList<>(10);
		String selectFileds = "adjust,adjust.number as number, entity, scenario, year, period, process";
		// Finds adjustment rows that fall inside the clear filter, then keeps only those whose
		// header bcm_rptadjust has the audited status.
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_rptadjustdata", selectFileds,
				new QFilter[]{qf});
		if (CollectionUtils.isNotEmpty(data)) {
			List<Long> dataList = data.stream().map(d -> d.getLong("adjust")).collect(Collectors.toList());
			QFilter qsf = new QFilter("id", "in", dataList);
			qsf.and(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
			DynamicObjectCollection rptAjusts = QueryServiceHelper.query("bcm_rptadjust",
					"id", new QFilter[]{qsf});
			if (rptAjusts.size() > 0) {
				Set<Long> adjustIds = rptAjusts.stream().map(rptAdjust -> rptAdjust.getLong("id")).collect(Collectors.toSet());
				List<DynamicObject> adjustDatas = data.stream().filter(dataRow -> adjustIds.contains(dataRow.getLong("adjust"))).collect(Collectors.toList());
				if (adjustDatas.size() > 0) {
					// The TreeSet keyed on the adjustment number keeps one row per adjustment
					// number, in number order, so an adjustment that spans many cells is reported
					// once.
					adjustDatas = adjustDatas.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
							() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("number")))
					), ArrayList::new));
					for (DynamicObject x : adjustDatas) {
						IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, x.getLong("scenario"));
						IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, x.getLong("year"));
						IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, x.getLong("period"));
						IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, x.getLong("entity"));
						IDNumberTreeNode proNumber = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), x.getLong("process"));
						String number = x.getString("number");
						// Each entry has the form org;scenario;year;period;process;adjustment
						// number, and the loop stops after ten entries.
						adjustDataDims.add(String.format("%s;%s;%s;%s;%s;%s", orgNumber.getNumber(), sceneMember.getNumber(),
								fyMember.getNumber(),periodMember.getNumber(), proNumber.getNumber(), number));
						if (adjustDataDims.size() == 10) {
							break;
						}
					}
				}
			}
		}
		dimMap.put("adjust", adjustDataDims);
		return dimMap;
	}

	/**
	 * Chunk size for entity scopes: larger entity sets are run in several scripts of at most this
	 * many members.
	 */
	private static int excutelimit = 1000;

	/**
	 * Prefix of the global cache key that marks a model as busy while a copy or clear job runs.
	 */
	private static final String MODELOLAP_KEY = "MODEL_OLAP_THREAD_";

	/**
	 * Only one job per model may run at a time. The cache key holds the job number from start
	 * until the thread's finally block removes it, and a second request meanwhile only logs a
	 * status "2" record and shows a tip.
	 */
	private void batchExcute() {
		modelOlapScheme = getModelOlapScheme();
		String modelnumber = ((DynamicObject) getModel().getValue("model")).getString("number");
		Object ob = GlobalCacheServiceHelper.getCommonCache().getIfPresent(MODELOLAP_KEY + modelnumber);
		if (ob == null) {
			// The job number comes from the code rule of bcm_analyticssoluentry. Without that rule
			// no job is started.
			String number = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
			if (number == null) {
				getView().showErrorNotification(ResManager.loadKDString("分析方案实体编码规则为空，请在配置工具中配置该规则。",
						"ModelOlapOperationPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			modelOlapScheme.setNumber(number);
			// A status "0" record is saved before the thread starts, so the log shows the job at
			// once. The thread later updates the same record to "1" on success or "2" with the
			// exception message.
			doneHandle("0", modelOlapScheme, null);
			GlobalCacheServiceHelper.getCommonCache().replaceCache(MODELOLAP_KEY + modelnumber, modelOlapScheme.getNumber());
			ThreadPoolService.runInModelOlapThread(() -> {
				try {
					Map<String, Set<String>> mos = getMultiF7Param();
					modelOlapScheme.setNumber(number);
					Set<String> entityScope = mos.get("entity");
					// Example: 2500 entities with limit 1000 run as three scripts of 1000, 1000
					// and 500 entities. The other dimensions stay the same, and only the entity
					// set in mos is swapped before each run.
					if (entityScope != null && entityScope.size() > excutelimit) {
						groupList(new ArrayList<>(entityScope)).values().forEach(p -> {
							mos.put("entity", new HashSet<>(p));
							excute(modelnumber, mos);
						});
					} else {
						excute(modelnumber, mos);
					}
					doneHandle("1", modelOlapScheme, null);
				} catch (Exception e) {
					doneHandle("2", modelOlapScheme, e.getMessage());
				} finally {
					// The busy marker is removed in finally, so a failed run does not block later
					// jobs for this model.
					GlobalCacheServiceHelper.getCommonCache().invalidateByKey(MODELOLAP_KEY + modelnumber);
				}
			});
			getView().showSuccessNotification(ResManager.loadKDString("方案已执行，执行情况请查看日志。",
					"ModelOlapOperationPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			modelOlapScheme = null;
		} else {
			doneHandle("2", getModelOlapScheme(),
					ResManager.loadKDString("该体系正在进行多维库数据复制或者清除操作，要等其结束方可操作", "ModelOlapOperationPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
			getView().showTipNotification(ResManager.loadKDString("该体系正在进行多维库数据复制或者清除操作，要等其结束方可操作", "ModelOlapOperationPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * 将一个List集合按 excutelimit 的大小分成若干子集合
	 * @param list 待处理集合
	 * @return map
	 */
	public Map<String, List<String>> groupList(List<String> list) {
		// Cuts the list into consecutive sub-lists of excutelimit elements, keyed by their start
		// index. With 2500 items: i=0 gives [0,1000), i=1000 gives [1000,2000), and i=2000 shrinks
		// toIndex to 500, giving [2000,2500). The values are subList views of the input list.
		int listSize = list.size();
		int toIndex = excutelimit;
		Map map = new HashMap<>(16);
		for (int i = 0; i < list.size(); i += excutelimit) {
			if (i + excutelimit > listSize) {
				toIndex = listSize - i;
			}
			List newList = list.subList(i, i + toIndex);
			map.put(i, newList);
		}
		return map;
	}



	/**
	 * Copy mode: keys holding more than one member become dimension scopes, and single members
	 * become pairs. to_ pairs form the left side and from_ pairs the right, giving one script
	 * V(to...) = V(from...). With from_year {A} and to_year {B}, the script assigns the year B
	 * cells from year A.
	 */
	private void excute(String modelnumber, Map<String, Set<String>> resolveParams) {
		RunScriptBuilder run = new RunScriptBuilder(modelnumber);
		if (isCopy()) {
			PairList leftpairList = new PairList();
			PairList rightpairList = new PairList();
			resolveParams.forEach((key, dimmemnums) -> {
				if (dimmemnums.size() > 1) {
					run.addDimensionScope(getSchemeContext().getDimensionByNumber(key).getNumber(),
							dimmemnums.toArray(new String[0]));
				} else {
					(key.startsWith("to_") ? leftpairList : rightpairList).addPair(
							getDimensionByFieldKey(key).getNumber(), dimmemnums.iterator().next());
				}
			});
			run.appendV(leftpairList);
			run.appendEqualSign();
			run.appendV(rightpairList);
			run.endRunExpress();
			run.runScript();
		} else {
			// Clear mode: the first map entry is the dimension whose members are listed one by
			// one, and every other entry becomes a scope. For each member, an assignment of null
			// to V(dimension=member) is added, and all of them run in one script.
			Map.Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
			String dimennum = getDimensionByFieldKey(scope.getKey()).getNumber();
			resolveParams.forEach((key, dimmemnums) -> {
				if (!key.equalsIgnoreCase(scope.getKey())) {
					run.addDimensionScope(getDimensionByFieldKey(key).getNumber(),
							dimmemnums.toArray(new String[0]));
				}
			});
			scope.getValue().forEach(dim -> {
				run.appendV(PairList.newWithParam(dimennum, dim));
				run.appendEqualSign();
				run.appendStr(null);
				run.endRunExpress();
			});
			run.runScript(false);
		}
	}

	/**
	 * Turns the form fields into dimension key to member numbers. Copy keys are "from_x" and
	 * "to_x" for paired members, or the bare dimension number for a scope present on one side
	 * only. Clear keys are "clear_x".
	 */
	private Map<String, Set<String>> getMultiF7Param() {
		Map<String, Set<String>> result = new HashMap<>();
		boolean isAllEqual = true;
		for (Dimension dimension : getSchemeContext().getDimensions()) {
			if (isCopy()) {
				DimensionScope fromDS = getSchemeDetails().get("0").get(dimension);
				DimensionScope toDS = getSchemeDetails().get("1").get(dimension);
				// Exactly one side set is only valid when that side is a non-empty range of
				// several members; a single member or an empty scope on one side only is rejected.
				if ((fromDS == null) ^ toDS == null) {
					DimensionScope ds = fromDS == null ? toDS : fromDS;
					if (!ds.isEmpty() && ds.size() != 1) {
						result.put(dimension.getNumber().toLowerCase(Locale.ENGLISH),
								ds.getResolveScopes());
					} else {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"源维度和目标维度不应存在一方为空一方有值的场景，请检查维度%s。",
								"ModelOlapOperationPlugin_11",FI_BCM_FORMPLUGIN, new Object[0]), dimension.getName()));
					}
				} else if (fromDS != null) {
					result.put("from_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), fromDS.getResolveScopes());
					result.put("to_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), toDS.getResolveScopes());
					// isAllEqual stays true only while the first source member equals the first
					// target member in every paired dimension, ignoring case. If no dimension is
					// paired it also stays true, so the copy is rejected below.
					isAllEqual = isAllEqual && toDS.getResolveScopes().iterator().next().equalsIgnoreCase(
							fromDS.getResolveScopes().iterator().next());
				}
			} else {
				String clearKey = "clear_" + dimension.getNumber().toLowerCase(Locale.ENGLISH);
				DimensionScope clearDS = getDimensionRange(clearKey);
				if (clearDS != null) {
					Set<String> scopes = clearDS.getResolveScopes();
					// Process members are rewritten before the clear via replaceProcess.
					if ("Process".equals(dimension.getNumber())) {
						replaceProcess(scopes);
					}
					result.put(clearKey, scopes);
				}
			}
		}
		String pageFrom = (String) getView().getFormShowParameter().getCustomParam("pageFrom");
		// An empty result is accepted only when pageFrom is "IsScheme".
		if (result.isEmpty() && !"IsScheme".equals(pageFrom)) {
			throw new KDBizException(ResManager.loadKDString("方案不能为空。",
					"ModelOlapOperationPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (isCopy() && isAllEqual) {
			throw new KDBizException(ResManager.loadKDString("源维度和目标维度不能完全相同。",
					"ModelOlapOperationPlugin_13",FI_BCM_FORMPLUGIN, new Object[0]));
		}
		return result;
	}

	/**
	 * Replaces EIRpt with IRpt and ERAdj with RAdj in the given set. The set is changed in place,
	 * so the caller's scope set gets the replacements.
	 */
	private void replaceProcess(Set<String> process) {
		if (CollectionUtils.isNotEmpty(process)) {
			if (process.remove("EIRpt")) {
				process.add("IRpt");
			}
			if (process.remove("ERAdj")) {
				process.add("RAdj");
			}
		}
	}


	/**
	 * Saves one log row per job, looked up by model and job number, and builds it from the scheme
	 * when none exists. Status "1" sets modifydate and then falls through to also set remark;
	 * status "2" sets only remark; status "0" sets neither.
	 */
	private void doneHandle(String status, ModelOlapScheme mos, String remark) {
		mos.setStoragetype("0");
		mos.setStatus(status);
		mos.setRemark(remark);
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bcm_modelolap_record",
				new QFilter[] {new QFilter("model", "=", mos.getModel()),
						new QFilter("number", "=", mos.getNumber())});
		if (record == null) {
			record = mos.toDy();
		}
		switch (status) {
			case "1":
				record.set("modifydate", TimeServiceHelper.now());
			case "2":
				record.set("remark", remark);
				break;
		}
		SaveServiceHelper.save(new DynamicObject[] {record});
	}


	/**
	 * Cartesian product of the lists, with parts joined by "_": ["a","b"] and ["x","y"] give
	 * ["a_x","a_y","b_x","b_y"]. While the running result is empty, the next list is taken as it
	 * is.
	 */
	private List<String> descartes(List<String>... lists) {
		List<String> tempList = new ArrayList<>(16);
		for (List<String> list : lists) {
			if (tempList.isEmpty()) {
				tempList = list;
			} else {
				tempList = tempList.stream().flatMap(item -> list.stream().map(item2 -> item + "_" + item2))
						.collect(Collectors.toList());
			}
		}
		return tempList;
	}

	/**
	 * 获取未启用期间
	 */
	private Set<String> realDims(Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds) {
		// 判断是否需要校验启用
		if(!ConfigServiceHelper.getBoolParam(modelOlapScheme.getModel(), "CM012")){
			return Sets.newHashSet();
		}
		// 某模型多维库【清空】数据时, 校验是否存在未启用的期间
		long modelId = getModelId();
        // Maps each selected scenario id to the period ids listed in its sceneperiod entries. Only
        // those periods count for that scenario.
        Map<String, Set<String>> sceneToPeriodMap = new HashMap<>(16);
        QFBuilder filter = new QFBuilder("model", "=", modelId);
        filter.and("id", "in", sceneIds);
        DynamicObject[] sceneDyArray = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "id,sceneperiod", filter.toArray());
        for (DynamicObject scenedy : sceneDyArray) {
            DynamicObjectCollection coll = scenedy.getDynamicObjectCollection("sceneperiod");
            Set<String> periodIdStrSet = new HashSet<>(16);
            coll.forEach(c -> {
                periodIdStrSet.add(c.getString("fbasedataid_id"));
            });
            sceneToPeriodMap.put(scenedy.getString("id"), periodIdStrSet);
        }
		// The status map is keyed by "org_scenario_year_period", with false for periods whose data
		// status is not open. Only the false keys are kept.
		Map<String, Boolean> periodStatusMap = PeriodSettingHelper.batchCheckPeriodStatusOnVersion(getModelId(), orgIds, sceneIds, yearIds, periodIds,"datastatus");
		Set<String> closeKey = new HashSet<>(16);
		for(Map.Entry<String, Boolean> entry: periodStatusMap.entrySet()){
			if(!entry.getValue()){
				closeKey.add(entry.getKey());
			}
		}
        Set<String> notOpenKeySet = new HashSet<>(16);
        for (String key : closeKey) {
            String[] idStrArray = key.split("_");
            if (idStrArray.length < 4) {
                continue;
            }
            // The first key part is used as the organisation number as it is, while the scenario,
            // year and period ids are turned into member numbers.
            String orgNumber = idStrArray[0];
            String sceneIdStr = idStrArray[1];
            String fyIdStr = idStrArray[2];
            String periodIdStr = idStrArray[3];
            // 循环集合里存在指定周期的情景才拼接字段
            Set<String> periodSet = sceneToPeriodMap.get(sceneIdStr);
            // A closed period is reported only if the scenario actually covers it, so periods
            // outside a scenario's period list never block the clear.
            if (null != periodSet && periodSet.contains(periodIdStr)) {
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(sceneIdStr));
                IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, LongUtil.toLong(fyIdStr));
                IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(periodIdStr));
                notOpenKeySet.add(String.format("%s;%s;%s;%s", orgNumber, sceneMember.getNumber(), fyMember.getNumber(), periodMember.getNumber()));
            }
        }
        return notOpenKeySet;
    }

}
