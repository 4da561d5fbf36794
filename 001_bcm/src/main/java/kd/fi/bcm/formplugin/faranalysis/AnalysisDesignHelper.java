/*
 * Builds the JSON payloads the analysis designer page receives and fills in parameter values
 * before a preview. Each result method fills a JSONObject with a PropsDataType tag, its content
 * and the current time. The preview, theme and page-refresh results then run
 * buildPreviewPanelParams. That method collects the variables of every analysis_dimparam item by
 * pid via getDimParamsModuleVars, then merges dimension members through buildDimParam and variable
 * values through buildVarParam into each other item that has a dataset under the same pid. These
 * merges edit the item objects held in the result, and the last two methods create text and combo
 * form controls with fixed sizes.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 *
 * @Description: 装配数据
 */
public class AnalysisDesignHelper {

	/**
	 * @comment 组装设计器数据
	 */
	public static Object getPropsDataResult(Object dataType) {
		// Minimal message: only the type tag and the time, for results that carry no content.
		JSONObject dataObj = new JSONObject();
		dataObj.put(AnalysisDesignConstants.KEY_DATATYPE, dataType);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		return dataObj;
	}

	/**
	 * 返回内容data
	 */
	public static Object getPropsDataResult(Object dataType, Object data, String primaryKey) {
         JSONObject dataObj = new JSONObject();
         dataObj.put(AnalysisDesignConstants.KEY_DATATYPE, dataType);
         dataObj.put(AnalysisDesignConstants.KEY_DATA, data);
         dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
         // When StringUtil.isEmptyString reports the key empty, an empty string is sent instead,
         // so the primaryKey field is present in every such message.
         dataObj.put(AnalysisDesignConstants.KEY_PRIMARYKEY, StringUtil.isEmptyString(primaryKey) ? "" : primaryKey);
         return dataObj;
	}

	/**
	 * 获取查询设置的维度定位
	 *     * {
	 *       *   module1 : {
	 *       *   normalVarsQ:{参数编码 : 参数信息,...},
	 *       *   normalVarsL:{参数编码 : 参数信息,...},
	 *       *   dimVars : {维度id : 参数信息,...}
	 *       * },
	 *       * 			module2 : {}
	 *       * 			}
	 * @param dataObj 数据源json
	 * @return 返回的结构
	 */
	public static Map<String, Map<String, Map<String, Object>>> getDimParamsModuleVars(JSONObject dataObj) {
		// The result is keyed by the pid of each analysis_dimparam item, and each value holds
		// three maps named dimVars, normalVarsQ and normalVarsL. If two such items share a pid,
		// the later one replaces the earlier.
		Map<String, Map<String, Map<String, Object>>> dimParamsModules = new HashMap<>(12);
		JSONArray allModules = dataObj.getJSONArray(AnalysisDesignConstants.KEY_ITEMLIST);
		for (Object mdObject : allModules) {
			JSONObject md = (JSONObject)mdObject;
			String type = md.getString("type");
			if (StringUtils.equals(type, "analysis_dimparam")) {
				JSONArray dims = md.getJSONArray("dims");
				String pid = md.getString("pid");
				Map<String, Map<String, Object>> vars = Maps.newHashMapWithExpectedSize(3);
				Map<String, Object> normalVarsL = new HashMap<>(12);
				Map<String, Object> normalVarsQ = new HashMap<>(12);
				Map<String, Object> dimVars = new HashMap<>(12);
				// Each dims entry goes into at most one map, tested in order. A non-empty isDim
				// puts it in dimVars by id; otherwise vartype "1" puts it in normalVarsQ and "2"
				// puts it in normalVarsL, both keyed by number. Any other vartype is dropped.
				// Example: {isDim:"1", vartype:"1", id:"AccountId"} lands only in dimVars because
				// the isDim test runs first.
				for (Object dimObject : dims) {
					JSONObject dim = (JSONObject)dimObject;
					dim.getString("valuetype");
					String varType = dim.getString("vartype");
					String isDim = dim.getString("isDim");
					//维度
					if (!StringUtils.isEmpty(isDim)) {
						dimVars.put(dim.getString("id"), dim);
						continue;
					}
					if (StringUtils.equals(varType, "1")) {
						normalVarsQ.put(dim.getString("number"), dim);
						continue;
					}
					if (StringUtils.equals(varType, "2")) {
						normalVarsL.put(dim.getString("number"), dim);
					}
				}

				// These three key names are the ones buildDimParam and buildVarParam look up, so
				// they must stay in step.
				vars.put("dimVars", dimVars);
				vars.put("normalVarsQ", normalVarsQ);
				vars.put("normalVarsL", normalVarsL);
				dimParamsModules.put(pid, vars);
			}
		}
		return dimParamsModules;
	}

	/**
	 * 以预览面板中的参数 为准 动态的更新参数的值
	 * @param dataObj 数据源json
	 */
	public static void buildPreviewPanelParams(JSONObject dataObj) {
		JSONArray allModules = dataObj.getJSONArray(AnalysisDesignConstants.KEY_ITEMLIST);
		// With no items there is nothing to merge, and the message goes out unchanged.
		if (Objects.isNull(allModules) || allModules.isEmpty()) {
			return;
		}

		// step1 获取所有模块的维度定位中的参数
		Map<String, Map<String, Map<String, Object>>> dimParamsModuleVars = getDimParamsModuleVars(dataObj);
		// Without any analysis_dimparam item there are no panel values to apply.
		if (dimParamsModuleVars.isEmpty()) {
			return;
		}
		for (Object mdObject : allModules) {
			JSONObject md = (JSONObject)mdObject;
			String type = md.getString("type");
			if (StringUtils.equals(type, "analysis_dimparam")) {
				//跳过 查询设置本身
				continue;
			}
			// Only items that carry a dataset object receive parameters.
			JSONObject dataset = md.getJSONObject("dataset");
			if (Objects.isNull(dataset)) {
				continue;
			}
			// An item is tied to a query panel by sharing its pid; an item whose pid has no panel
			// is left as it is.
			String pid = md.getString("pid");
			Map<String, Map<String, Object>> curModuleAllVars = dimParamsModuleVars.get(pid);
			if (Objects.isNull(curModuleAllVars)) {
				continue;
			}
			// The two calls edit different arrays, dimParams and varParams, so their order does
			// not change the result.
			buildDimParam(dataset, curModuleAllVars);
			buildVarParam(dataset, curModuleAllVars);
		}
	}

	/**
	 * 构建维度定位参数
	 * @param dataset  数据集
	 * @param curModuleAllVars 所有变量
	 */
	public static void buildDimParam(JSONObject dataset, Map<String, Map<String, Object>> curModuleAllVars) {
		// [{"id":"y","memList":[{"number":"2018","name":"2018"},{"number":"2019","name":"2019"}]},{"dimNumber":"Account","id":"AccountId"},{"dimNumber":"AuditTrail","id":"AuditTrail"}]
		JSONArray dimParams = dataset.getJSONArray("dimParams");
		// Each dimParams entry is matched by its id against dimVars, which was keyed by the id of
		// the panel's dims.
		Map<String, Object> dimVars = curModuleAllVars.get("dimVars");
		// isRest records where a member came from. YES means it was copied from the panel and is
		// replaced again on every later pass; NO means the item keeps its own member.
		for (Object dimParam : dimParams) {
			JSONObject dimVar = (JSONObject)dimParam;
			String dimId = dimVar.getString("id");
			JSONObject dim = (JSONObject)dimVars.get(dimId);
			if (Objects.isNull(dim)) {
				continue;
			}
			//查询面板中的 维度成员如果为空 说明 选项卡页签面板还没有初始化维度成员 则默认使用查询面板中的成员
			if (Objects.isNull(dimVar.getJSONObject("member")) || dimVar.getJSONObject("member").size() == 0) {
				JSONObject member = dim.getJSONObject("member");
				// If the panel member is also empty, the entry is skipped and its isRest is left
				// as it was.
				if (Objects.nonNull(member) && member.size() > 0) {
					dimVar.put("member", member);
					dimVar.put("isRest", "YES");
				}
				continue;
			}

			//isRest为YES时使用查询面板中的成员
			if (StringUtils.equals("YES", dimVar.getString("isRest"))) {
				JSONObject member = dim.getJSONObject("member");
				if (Objects.nonNull(member) && member.size() > 0) {
					dimVar.put("member", member);
					dimVar.put("isRest", "YES");
				}
				continue;
			}
			// The entry has its own member and is not YES, so it keeps that member. Marking it NO
			// makes every later pass take this same branch and leave it alone.
			dimVar.put("isRest", "NO");
		}
	}

	/**
	 * 构建非维度定位参数
	 * @param  dataset 数据集
	 * @param curModuleAllVars 所有变量
	 */
	public static void buildVarParam(JSONObject dataset, Map<String, Map<String, Object>> curModuleAllVars) {
		JSONArray varParams = dataset.getJSONArray("varParams");

		Map<String, Object> normalVarsQ = curModuleAllVars.get("normalVarsQ");

		Map<String, Object> normalVarsL = curModuleAllVars.get("normalVarsL");

		for (Object varParam : varParams) {
			//"varParams":[{"aaa" : "2021", "alias" : "aaa"},xxxxx]
			JSONObject var = (JSONObject)varParam;
			String valuetype = var.getString("valuetype");
			String number = var.getString("number");
			// Matching is by number. A hit in normalVarsL is used before normalVarsQ, so a number
			// present in both takes the L panel variable.
			JSONObject varQ = (JSONObject)normalVarsQ.get(number);
			JSONObject varL = (JSONObject)normalVarsL.get(number);
			if (Objects.nonNull(varL)) {
				String defaultvalue = varL.getString("defaultvalue");
				// For valuetype "4" the default is the number of the panel variable's vardim
				// member instead of its defaultvalue. A missing vardim or member there throws
				// NullPointerException.
				if (StringUtils.equals("4", valuetype)) {
					defaultvalue = varL.getJSONObject("vardim")
							.getJSONObject("member").getString("number");
				}

				//不存在modifyvalue 直接放入
				if (StringUtils.isEmpty(var.getString("modifyvalue"))) {
					var.put("modifyvalue", defaultvalue);
					var.put("isRest", "YES");
					continue;
				}

				//存在modifyvalue 但是isRest还是YES 则使用默认值
				if (StringUtils.equals("YES", var.getString("isRest"))) {
					var.put("modifyvalue", defaultvalue);
					var.put("isRest", "YES");
					continue;
				}
				// The user's own value is kept. Example: modifyvalue "2021", isRest absent, panel
				// default "2020": the value stays "2021" and isRest becomes NO, so later passes
				// keep it.
				var.put("isRest", "NO");

			} else if (Objects.nonNull(varQ)) {
				String defaultvalue = varQ.getString("defaultvalue");
				if (StringUtils.equals("4", valuetype)) {
					defaultvalue = varQ.getJSONObject("vardim")
							.getJSONObject("member").getString("number");
				}

				//不存在modifyvalue 直接放入
				if (StringUtils.isEmpty(var.getString("modifyvalue"))) {
					var.put("modifyvalue", defaultvalue);
					var.put("isRest", "YES");
					continue;
				}

				//存在modifyvalue 但是isRest还是YES 则使用默认值
				if (StringUtils.equals("YES", var.getString("isRest"))) {
					var.put("modifyvalue", defaultvalue);
					var.put("isRest", "YES");
					continue;
				}
				var.put("isRest", "NO");
			}
		}

	}

	/**
	 * @comment 初始化设计器页面的时候需要的配置
	 */
	public static Object dataInit(Object itemList, Object pageConfig, Object queryConfig, Object gbVarList, Object localVarList,
								  Object gbDatasetList, Object localDatasetList, Object dimList, Object moduleList, Object i18n, boolean isReset, Long chapterId) {
		JSONObject dataObj = new JSONObject();
		// This is the full payload for opening the designer. designMode is always true here,
		// unlike the preview results, which take it as an argument.
		dataObj.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_INIT);
		dataObj.put(AnalysisDesignConstants.KEY_DESIGNMODE, true);
		dataObj.put(AnalysisDesignConstants.KEY_I18N, i18n);
		dataObj.put(AnalysisDesignConstants.KEY_PAGECONFIG, pageConfig);
		dataObj.put(AnalysisDesignConstants.KEY_QUERYCONFIG, queryConfig);
		dataObj.put(AnalysisDesignConstants.KEY_GBVARLIST, gbVarList);
		dataObj.put(AnalysisDesignConstants.KEY_LOCALVARLIST, localVarList);
		dataObj.put(AnalysisDesignConstants.KEY_GBDATASETLIST, gbDatasetList);
		dataObj.put(AnalysisDesignConstants.KEY_LOCALDATASETLIST, localDatasetList);
		dataObj.put(AnalysisDesignConstants.KEY_DIMLIST, dimList);
		dataObj.put(AnalysisDesignConstants.KEY_ITEMLIST, itemList);
		dataObj.put(AnalysisDesignConstants.KEY_MODULELIST, moduleList);
		dataObj.put(AnalysisDesignConstants.KEY_ISRESET, isReset);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		// chapterId is sent as its string form, or as null when absent.
		dataObj.put(AnalysisDesignConstants.CHAPTER_ID, Objects.isNull(chapterId) ? null : chapterId.toString());
		return dataObj;

	}

	/**
	 * @comment 设计器预览
	 */
	public static Object dataPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig,
                                           Object i18n, Long chapterId) {
         JSONObject dataObj = new JSONObject();
         dataObj.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_PREVIEW_RESULT);
         dataObj.put(AnalysisDesignConstants.KEY_DESIGNMODE, isDesignMode);
         dataObj.put(AnalysisDesignConstants.KEY_PAGECONFIG, pageConfig);
         dataObj.put(AnalysisDesignConstants.KEY_QUERYCONFIG, queryConfig);
         dataObj.put(AnalysisDesignConstants.KEY_I18N, i18n);
         dataObj.put(AnalysisDesignConstants.KEY_ITEMLIST, itemList);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		// The merge must run after itemList is in the object, because buildPreviewPanelParams
		// reads the items from there.
		buildPreviewPanelParams(dataObj);
		return dataObj;

	}

	/**
	 * @comment 返回个性化设置，参数控件的定义
	 */
	public static Object paramPreviewResult(boolean isDesignMode, Object data, Object pageConfig, Object queryConfig,
                                            Object i18n, String primaryKey) {
         // Unlike the other preview results, this one carries data and a primary key but no
         // itemList, and it runs no parameter merge.
         JSONObject dataObj = new JSONObject();
         dataObj.put(AnalysisDesignConstants.KEY_DATATYPE,
                 AnalysisDesignConstants.PropsDataType.EVENT_INDIVIDUALIZED_SETTING_RWSULT);
         dataObj.put(AnalysisDesignConstants.KEY_DESIGNMODE, isDesignMode);
         dataObj.put(AnalysisDesignConstants.KEY_DATA, data);
         dataObj.put(AnalysisDesignConstants.KEY_PRIMARYKEY, StringUtil.isEmptyString(primaryKey) ? "" : primaryKey);
         dataObj.put(AnalysisDesignConstants.KEY_PAGECONFIG, pageConfig);
         dataObj.put(AnalysisDesignConstants.KEY_QUERYCONFIG, queryConfig);
         dataObj.put(AnalysisDesignConstants.KEY_I18N, i18n);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		return dataObj;
	}

	/**
	 * @comment 进入到主题页面
	 */
	public static Object themeInitResult(boolean isDesignMode, Object pageConfig, Object i18n, Object theme) {
         JSONObject dataObj = new JSONObject();
         dataObj.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_THEME_INIT);
         dataObj.put(AnalysisDesignConstants.KEY_DESIGNMODE, isDesignMode);
         dataObj.put(AnalysisDesignConstants.KEY_PAGECONFIG, pageConfig);
         dataObj.put(AnalysisDesignConstants.KEY_I18N, i18n);
         dataObj.put(AnalysisDesignConstants.KEY_THEME, theme);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		// Here the merge runs on each page inside theme rather than on a top-level itemList.
		buildThemePreviewParams(dataObj);
		return dataObj;

	}

	public static void buildThemePreviewParams(JSONObject dataObj) {
		// theme must be a HashMap whose pageList is a list of HashMaps, each holding a JSONObject
		// under data_init; other types fail the casts with ClassCastException. Each data_init then
		// gets the same merge as a preview result.
		HashMap<String, Object> themeN = (HashMap<String, Object>)dataObj.get(AnalysisDesignConstants.KEY_THEME);
		ArrayList<HashMap<String, Object>> pageList = (ArrayList<HashMap<String, Object>>)themeN.get("pageList");
		for (HashMap<String, Object> pL : pageList) {
			JSONObject dataInit = (JSONObject)pL.get("data_init");
			buildPreviewPanelParams(dataInit);
		}
	}

	/**
	 * @comment 数据集刷新之后的回调
	 */
	public static Object themePageRefreshPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig,
                                                       Object queryConfig, Object i18n) {
         JSONObject dataObj = new JSONObject();
         dataObj.put(AnalysisDesignConstants.KEY_DATATYPE,
                 AnalysisDesignConstants.PropsDataType.DATA_THEME_PAGE_REFRESH_RESULT);
         dataObj.put(AnalysisDesignConstants.KEY_DESIGNMODE, isDesignMode);
         dataObj.put(AnalysisDesignConstants.KEY_PAGECONFIG, pageConfig);
         dataObj.put(AnalysisDesignConstants.KEY_QUERYCONFIG, queryConfig);
         dataObj.put(AnalysisDesignConstants.KEY_I18N, i18n);
         dataObj.put(AnalysisDesignConstants.KEY_ITEMLIST, itemList);
		dataObj.put(AnalysisDesignConstants.KEY_TIME, TimeServiceHelper.now());
		// As in dataPreviewResult, itemList must be in the object before the merge reads it.
		buildPreviewPanelParams(dataObj);
		return dataObj;

	}

	/**
	 * 创建文本控件
	 *
	 * @param name       控件名称
	 * @param sign       控件标识
	 * @param index      控件位置
	 * @param sourceName 控件属性所属模块
	 * @return 文本控件
	 */
	public static TextEditElement createTextEditElement(String name, String sign, Integer index, String sourceName) {
		TextEditElement textEditElement = new TextEditElement(name, sign, null);
		textEditElement.setLabelDirection("v");
		textEditElement.setFontSize(12);
		textEditElement.setWidth(new LocaleString("210px"));
		textEditElement.setEditStyle(0);
		textEditElement.setFieldTextAlign("left");
		// The label width grows with the name at 12px per character plus one character of slack.
		// Example: a 4-character name gives (4 + 1) * 12 = 60px.
		String LabelLength = ((name.length() + 1) * 12) + "px";
		textEditElement.setLabelWidth(new LocaleString(LabelLength));
		// Placement comes from AnalysisCommonOperateHelper, based on the position index and the
		// owning module name.
		Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
		textEditElement.setStyle(style);
		return textEditElement;
	}

	/**
	 * 创建下拉框控件
	 *
	 * @param name       控件名称
	 * @param sign       控件标识
	 * @param index      控件位置
	 * @param items      控件参数
	 * @param sourceName 所属模块
	 * @return 下拉框控件
	 */
	public static ComboEditElement createComboEditElement(String name, String sign, Integer index, List<String> items, String sourceName) {
		List<ComboItem> comboItem = new ArrayList<>();
		// Each string in items becomes both the shown text and the stored value of one option, in
		// list order; duplicate strings give duplicate options.
		items.forEach(value -> comboItem.add(new ComboItem(new LocaleString(value), value)));
		// sign is lower-cased before use. The label width is a fixed 100px here, not derived from
		// the name as in createTextEditElement.
		ComboEditElement comboEditElement = new ComboEditElement(sign.toLowerCase(), name, comboItem);
		comboEditElement.setMustinput(false);
		comboEditElement.setLabelWidth(new LocaleString("100px"));
		comboEditElement.setWidth(new LocaleString("210px"));
		comboEditElement.setLabelDirection("v");
		comboEditElement.setFieldTextAlign("left");
		comboEditElement.setFontSize(12);
		Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
		comboEditElement.setStyle(style);
		return comboEditElement;
	}
}
