/*
 * Shares form helpers between the theme analysis and my-analysis forms. It sorts a template's
 * dimension and variable JSON into three kinds: plain dimensions, dimension-bound variables, and
 * text/number/enum variables. It writes their defaults into the data model and builds dynamic F7,
 * text and combo controls from a query config, then serves those controls when the form asks for
 * them. It limits member F7 lists by model, dimension and permission, and deep-copies a template
 * with its chapters, variables, datasets and modules in one transaction. The page cache key
 * DIMF7INFO links the steps: createDynamicControl writes a number-to-dimension-id map that
 * getControl and addF7Filter read later.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.Enums;
import kd.fi.bcm.business.faranalysis.model.MemberData;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.faranalysis.model.QueryData;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewConfig;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * 主题分析表和我的分析表复用代码
 *
 */
public class AnalysisCommonOperateHelper {

	private static final String MODELTYPE = "modeltype";
	public static final String DIMF7MAP = "dimf7map";
	public static final String TEMPLATEDIMMAP = "templatedimmap";
	public static final String NUMBER = "number";
	public static final String DIMID = "dimid";
	public static final String VALUETYPE = "valuetype";
	public static final String VARTYPE = "vartype";
	public static final String MEMBER = "member";
	public static final String DEFAULTVALUE = "defaultvalue";
	public static final String DATASETID = "dataset.id";
	public static final String MODULEID = "module.id";
	public static final String SEPARATOR = ";";
	private static final String DIMPANEL = "dimpanel";
	private static final String VARPANEL = "varpanel";
	private static final String LOCALVARPANEL = "localvarpanel";
	/**
	 * Tags which entity field setF7BaseEditElement reads: p1 "DIMF7" marks a plain dimension
	 * (entity name), p2 "VARF7" marks a dimension category variable (dimentity).
	 */
	private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");
	/**
	 * Page cache key for the map of lowercase control number to dimension id; addDimensionPage
	 * writes it, and getControl and addF7Filter read it back.
	 */
	private static final String DIMF7INFO = "dimf7info";
	/**
	 * Custom parameter on the form show parameter that holds the preview JSON parsed by
	 * getDataSetModifyValue.
	 */
	private static final String PREVIEWDATA = "previewData";

	/**
	 * 获取主题分析表和我的分析表的维度信息
	 *
	 * @param dimListObject       范例的所有维度信息
	 * @param filterDimIdList     过滤绑定新模型的变量
	 * @param filterVarDimIdList  为国家绑定新维度的父维度
	 * @param dimIdList           新维度信息
	 * @param dimVariableObject   为国家绑定新维度的变量
	 * @param dimF7Map            过滤之后的所有维度信息
	 * @param varList
	 */
	public static void getVarInfo(JSONArray dimListObject, Set<String> filterDimIdList, Set<String> filterVarDimIdList, List<Long> dimIdList,
			JSONArray dimVariableObject, Map<String, Long> dimF7Map, List<JSONObject> varList) {
		// Each entry falls into at most one branch, checked in order: having a dimid wins over
		// valuetype, and the variable branch tests vartype, not valuetype. Entries that match none
		// are dropped.
		for (Object item : dimListObject) {
			JSONObject itemObject = (JSONObject) item;
			/*
			 * 为国家绑定新维度
			 */
			Long dimId = itemObject.getLong(DIMID);
			// A non-null dimid marks a variable bound to a dimension, so it is mapped to that
			// dimension's id rather than to its own id. It is also kept in dimVariableObject so
			// its defaults can be set later.
			if (Objects.nonNull(dimId)) {
				dimIdList.add(dimId);
				dimVariableObject.add(itemObject);
				// Map keys are lowercased numbers, so any reader of dimF7Map must lowercase a
				// control key before the lookup; a null number would throw here.
				dimF7Map.put(itemObject.getString(NUMBER).toLowerCase(), dimId);
				filterVarDimIdList.add(itemObject.getString(DIMID));
			}
			/*
			 * 普通维度
			 */
			else if (VariableTypeEnum.DIM.getStringCode().equals(itemObject.getString(VALUETYPE))) {
				// A plain dimension maps to its own id, and its id string goes to filterDimIdList.
				Long itemId = itemObject.getLong("id");
				filterDimIdList.add(itemObject.getString("id"));
				dimF7Map.put(itemObject.getString(NUMBER).toLowerCase(), itemId);
			}
			/*
			 *  文本变量/数字变量/枚举变量
			 */
			else if (VariableTypeEnum.TEXT.getStringCode().equals(itemObject.getString(VARTYPE))
					|| VariableTypeEnum.NUMBER.getStringCode().equals(itemObject.getString(VARTYPE))
					|| VariableTypeEnum.ENUM.getStringCode().equals(itemObject.getString(VARTYPE))) {
				varList.add(itemObject);
			}
		}
	}

	/**
	 * 设置动态控件默认值
	 *
	 * @param dimListObject      维度默认值
	 * @param dimVariableObject  为国家绑定新维度变量
	 * @param varList            变量默认值
	 * @param dataModel
	 */
	public static void setDynamicControlValue(JSONArray dimListObject, JSONArray dimVariableObject, List<JSONObject> varList,
			IDataModel dataModel) {
		// 1.维度默认值设置
		setDefaultDimValue(dimListObject, dataModel);
		// 2.为国家绑定新维度默认值设置
		setDefaultcVarDimValue(dimVariableObject, dataModel);
		// 3.变量默认值设置
		setVariableValue(varList, dataModel);
	}

	/**
	 * 缓存新模型信息
	 *
	 * @param pageCache
	 * @param modelType
	 * @param modelId
	 * @param templateDimMap
	 * @param dimF7Map
	 * @param dimVariableObject
	 */
	public static void setPageCache(IPageCache pageCache, String modelType, Long modelId, Map<String, Set<Long>> templateDimMap,
			Map<String, Long> dimF7Map, JSONArray dimVariableObject) {
		// These entries are plain strings; the two maps are serialised to JSON, so readers must
		// deserialise them with the same SerializationUtils.
		pageCache.put(MODELTYPE, modelType);
		pageCache.put("dmmodelid", modelId.toString());
		pageCache.put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
		pageCache.put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
		/*
		 * 为国家绑定新维度
		 */
		if (dimVariableObject.size() > 0) {
			pageCache.put("dimvarinfo", dimVariableObject.toJSONString());
		}
	}

	/**
	 * 设置变量值
	 *
	 *
	 * @param varList
	 * @param dataModel
	 */
	private static void setVariableValue(List<JSONObject> varList, IDataModel dataModel) {
		varList.forEach(item -> {
			// Unlike getVarInfo, which compares vartype as a string, this reads valuetype as an
			// Integer and compares it with the enum's int code.
			Integer valueType = item.getInteger(VALUETYPE);
			String variableNumber = item.getString(NUMBER);
			/*
			 * 文本变量/数字变量/枚举变量
			 */
			if (VariableTypeEnum.TEXT.getCode() == valueType.intValue() || VariableTypeEnum.NUMBER.getCode() == valueType.intValue()
					|| VariableTypeEnum.ENUM.getCode() == valueType.intValue()) {
				String defaultValue = item.getString(DEFAULTVALUE);
				// An empty or missing default leaves whatever value the model already holds.
				if (StringUtils.isNotEmpty(defaultValue)) {
					dataModel.setValue(variableNumber, defaultValue);
				}
			}
		});
	}

	/**
	 * 设置为国家绑定新维度默认值
	 *
	 * @param dimVariableObject
	 * @param dataModel
	 */
	private static void setDefaultcVarDimValue(JSONArray dimVariableObject, IDataModel dataModel) {
		for (Object item : dimVariableObject) {
			JSONObject itemObject = (JSONObject) item;
			String valueType = itemObject.getString(VALUETYPE);
			/*
			 * 为国家绑定新维度变量
			 */
			if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
				String memeberId = itemObject.getString(DEFAULTVALUE);
				dataModel.setValue(itemObject.getString(NUMBER), memeberId);
			}
		}
	}

	/**
	 * 设置维度默认值
	 *
	 * @param dimListObject
	 * @param dataModel
	 */
	private static void setDefaultDimValue(JSONArray dimListObject, IDataModel dataModel) {
		for (Object item : dimListObject) {
			//普通维度默认值设置
			JSONObject itemObject = (JSONObject) item;
			JSONObject memberObject = itemObject.getJSONObject(MEMBER);
			if (Objects.nonNull(memberObject)) {
				String varType = itemObject.getString(VARTYPE);
				// A null vartype is what marks a plain dimension; variables that carry a member
				// object are left to the other setters.
				if (Objects.isNull(varType)) {
					dataModel.setValue(itemObject.getString(NUMBER), memberObject.getString("id"));
				}
			}
		}
	}

	/**
	 * 设置自定义控件样式属性
	 *
	 * @param index
	 * @param sourceName
	 * @return
	 */
	public static Style setCustomControlStyle(Integer index, String sourceName) {

		Style style = new Style();
		Margin margin = new Margin();
		// Odd indexes (1st, 3rd column) get a right margin that depends on the source, and even
		// ones get none except in module analysis. For example, index 3 with MYANALYSIS gives
		// 80px, index 2 with THEMEANALYSIS gives 0px, and any index with MODULEANALYSIS gives
		// 40px.
		if (index % 2 != 0) {
			if (sourceName.equals(DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName())) {
				margin.setRight("60px");
			} else if (sourceName.equals(DynamicControlSourceEnum.MYANALYSIS.getSourceName())
					|| sourceName.equals(DynamicControlSourceEnum.THEMEANALYSIS.getSourceName())) {
				margin.setRight("80px");
			} else if (sourceName.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
				margin.setRight("40px");
			} else {
				margin.setRight("60px");
			}
		} else {
			if (sourceName.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
				margin.setRight("40px");
			} else {
				margin.setRight("0px");
			}
		}
		margin.setLeft("0px");
		style.setMargin(margin);
		return style;
	}

	/**
	 * Copies a template under a new number and name, then its chapters and everything below them.
	 * All saves run inside one required transaction, so a failure anywhere rolls back the template
	 * too.
	 */
	public static void copyTempalte(DynamicObject sourceTemplateDy, String newNumber, String newName) {
		// 保存事务性
		TXHandle tx = TX.required();
		try {
			// A bare bos_user object carrying only the current user id is enough to fill the
			// creator and modifier reference fields.
			DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
			user.set("id", RequestContext.get().getCurrUserId());
			Date date = new Date();
			// 克隆模板
			CloneUtils cloneUtils = new CloneUtils(true, true);
			DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(sourceTemplateDy);
			newTemplate.set("number", newNumber);
			newTemplate.set("name", newName);
			// 操作人
			newTemplate.set("creator", user);
			newTemplate.set("createtime", date);
			newTemplate.set("modifier", user);
			newTemplate.set("modifytime", date);
			// The copy always starts with status "0", whatever the source status was.
			newTemplate.set("status", "0");
			// The template is saved before its chapters so they can point at it; copyChapter
			// receives the same in-memory object.
			SaveServiceHelper.save(new DynamicObject[] { newTemplate });
			long oldTemplateId = sourceTemplateDy.getLong("id");
			copyChapter(cloneUtils, oldTemplateId, newTemplate, user, date);
		} catch (Exception e) {
			// Any failure, including one from a nested copy step, marks the transaction for
			// rollback and is rethrown as KDBizException carrying only the message.
			tx.markRollback();
			throw new KDBizException(e.getMessage());
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	private static void copyChapter(CloneUtils cloneUtils, long oldTemplateId, DynamicObject newTemplate,
			DynamicObject user, Date date) {
		// Ids are first queried by template, then the full objects are loaded, so each clone
		// carries every field of fidm_chapter.
		DynamicObject[] oldChapters = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_chapter", "id", new QFilter("template", "=", oldTemplateId).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_chapter"));
		List<DynamicObject> newValues = new ArrayList<>(oldChapters.length);
		user.set("id", RequestContext.get().getCurrUserId());
		for (DynamicObject dy : oldChapters) {
			DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
			long oldChapterId = dy.getLong("id");
			// Each chapter gets a new global id before its children are copied, because the
			// variables and datasets are re-pointed to this id.
			long newChapterId = GlobalIdUtil.genGlobalLongId();
			newChapter.set("id", newChapterId);
			newChapter.set("template", newTemplate);
			newChapter.set("creator", user);
			newChapter.set("createtime", date);
			newChapter.set("modifier", user);
			newChapter.set("modifytime", date);
			// Each copied chapter is reset to commit status "A".
			newChapter.set("commitstatus", "A");
			newValues.add(newChapter);
			copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);
			copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);
			// copyChapterModule rewrites this new chapter's entry rows in memory; they reach the
			// database only in the save below.
			copyChapterModule(cloneUtils, oldChapterId, newChapter, user, date);
		}
		// All chapters are saved in one batch after their children, which have already been saved
		// with the new chapter ids.
		SaveServiceHelper.save(newValues.toArray(new DynamicObject[]{}));
	}

	private static void copyVariable(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user,
			Date date) {
		DynamicObject[] oldVariables = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_disc_variable", "id", new QFilter("chapterid", "=", oldChapterId).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_disc_variable"));
		List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);
		for (DynamicObject dy : oldVariables) {
			DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
			Long newId = GlobalIdUtil.genGlobalLongId();
			newVariable.set("id", newId);
			// 操作人
			newVariable.set("chapterid", newChapterId);
			newVariable.set("creator", user);
			newVariable.set("createdate", date);
			newVariable.set("modifier", user);
			newVariable.set("modifydate", date);
			newValues.add(newVariable);
		}
		SaveServiceHelper.save(newValues.toArray(new DynamicObject[]{}));
	}

	private static void copyDataSet(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user,
			Date date) {
		DynamicObject[] oldDataSets = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_dataset", "id", new QFilter("chapterid", "=", oldChapterId).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_dataset"));
		// Maps each old dataset id to its new dataset object. The three child tables below are
		// re-pointed with it, so each old child follows its own parent into the copy.
		Map<Long, DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);
		for (DynamicObject dy : oldDataSets) {
			DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
			Long newId = GlobalIdUtil.genGlobalLongId();
			newDataSet.set("id", newId);
			// 操作人
			newDataSet.set("chapterid", newChapterId);
			newDataSet.set("creator", user);
			newDataSet.set("createtime", date);
			newDataSet.set("modifier", user);
			newDataSet.set("modifytime", date);
			// Keyed by the source id, so this map's key set drives the "in" filters for the child
			// tables.
			oldDataSetId2new.put(dy.getLong("id"), newDataSet);
		}
		// The datasets are saved before their child rows so that the references set below point at
		// saved rows.
		SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[]{}));
		DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_dataset_single", "id",
								new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_dataset_single"));
		List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);
		for (DynamicObject dy : oldDataSetSingles) {
			DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
			Long newId = GlobalIdUtil.genGlobalLongId();
			newDataSetSingle.set("id", newId);
			// The child's dataset.id still holds the old parent id after cloning; the map swaps it
			// for the new dataset object.
			newDataSetSingle.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
			newDataSetSingles.add(newDataSetSingle);
		}
		SaveServiceHelper.save(newDataSetSingles.toArray(new DynamicObject[]{}));
		DynamicObject[] oldDataSetVars = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_dataset_variable", "id",
								new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_dataset_variable"));
		List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);
		for (DynamicObject dy : oldDataSetVars) {
			DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
			Long newId = GlobalIdUtil.genGlobalLongId();
			newDataSetVar.set("id", newId);
			newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
			newDataSetVars.add(newDataSetVar);
		}
		SaveServiceHelper.save(newDataSetVars.toArray(new DynamicObject[]{}));
		DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper
				.load(QueryServiceHelper
						.query("fidm_dataset_multivalue", "id",
								new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray())
						.stream().map(c -> c.getLong("id")).toArray(),
						MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue"));
		List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);
		for (DynamicObject dy : oldDataSetMultivalues) {
			DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
			Long newId = GlobalIdUtil.genGlobalLongId();
			newDataSetVar.set("id", newId);
			newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
			newDataSetMultivalues.add(newDataSetVar);
		}
		SaveServiceHelper.save(newDataSetMultivalues.toArray(new DynamicObject[]{}));
	}

	private static void copyChapterModule(CloneUtils cloneUtils, long oldChapterId, DynamicObject newChapter,
			DynamicObject user, Date date) {
		DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
		DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
		// Entry rows with no module (id 0) are ignored, and duplicates collapse. For example,
		// entries for modules 5, 0, 5 and 7 yield [5, 7].
		List<Long> moduleIds = oldChapterModules.stream().map(e -> e.getLong(MODULEID)).filter(e -> !e.equals(0L))
				.distinct().collect(Collectors.toList());
		// With no real module, the cloned entry rows are kept as they are; otherwise they are
		// rebuilt from scratch.
		if (moduleIds.size() > 0) {
			newChapterModules.clear();
			DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
					EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
			//被克隆的模型id与新模型id的对应关系
			Map<String, String> idMap = new HashMap<>(oldModuleList.length);
			List<DynamicObject> saveNewModules = Lists.newArrayListWithCapacity(oldModuleList.length);
			List<Tuple<Long, String, String>> newModuleInfo = Lists.newArrayListWithExpectedSize(oldModuleList.length);
			for (DynamicObject oldModule : oldModuleList) {
				DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
				Long newId = GlobalIdUtil.genGlobalLongId();
				newModule.set("id", newId);
				//被克隆的模型id
				idMap.put(oldModule.get("id").toString(), newId.toString());
				newModule.set("creator", user);
				newModule.set("createtime", date);
				newModule.set("modifier", user);
				newModule.set("modifytime", date);
				String propertiesStr = newModule.getString("properties");
				// Properties that are empty or the literal text "null" are skipped, and such
				// modules keep their cloned properties.
				if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
					JSONObject jsonObject = JSON.parseObject(propertiesStr);
					String itemId = jsonObject.getString("id");
					if (StringUtils.isNotEmpty(itemId)) {
						String oldParentId = jsonObject.getString("pid");
						//存储旧的所有模型基本信息，用于更新新的模型相互关系
						Tuple<Long, String, String> itemIdInfo = Tuple.create(newId, itemId, oldParentId);
						newModuleInfo.add(itemIdInfo);
						jsonObject.put("id", newId.toString());
						//复制场景去除联动关系
						changeFieldByPath(jsonObject, "c.config.compLinkage", null, false);
						newModule.set("properties", jsonObject.toJSONString());
					}
				}
				saveNewModules.add(newModule);
				String moduleKey = "";
				// The key comes from the first old entry row pointing at this module; if none is
				// found, the new row gets an empty key.
				DynamicObject oldChapterModule = oldChapterModules.stream()
						.filter(x -> Objects.equals(x.getString(MODULEID), oldModule.getString("id"))).findAny()
						.orElse(null);
				if (oldChapterModule != null) {
					moduleKey = oldChapterModule.getString("key");
				}
				DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
				dyn.set("module", newId);
				dyn.set("key", moduleKey);
				dyn.set("id", GlobalIdUtil.genGlobalLongId());
				newChapterModules.add(dyn);
			}
			// This second pass runs only after idMap is complete, because a module's currTabId may
			// name a module copied later in the loop.
			for (DynamicObject saveNewModule : saveNewModules) {
				//修改筛选
				JSONObject propJO = JSONObject.parseObject(saveNewModule.getString("properties"));
				if (propJO == null) {
					continue;
				}
				// With isExist set to true, the call only reads the current value; a missing path
				// returns null and the module is left unchanged.
				Object currTabId = changeFieldByPath(propJO, "c.currTabId", "", true);
				if (currTabId!=null){
					//筛选属性值为被克隆的模型id值，修改为新的模型id值
					changeFieldByPath(propJO, "c.currTabId", idMap.get(currTabId.toString()), false);
				}
				saveNewModule.set("properties", propJO);
			}
			// Parent links are rewritten last, over the properties left by the loop above.
			if (saveNewModules.size() > 0 && newModuleInfo.size() > 0) {
				changeParentRelation(newModuleInfo, saveNewModules);
			}
			SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[] {}));
		}
	}

	/**
	 * Walks the dotted path through nested objects and nulls the last key only if it is already
	 * present; any missing or non-object segment ends the walk quietly.
	 */
	private static void clearFieldByPath(JSONObject jsonObject, String fieldPath) {
		String[] pathSegments = fieldPath.split("\\.");
		JSONObject currentObject = jsonObject;

		for (int i = 0; i < pathSegments.length - 1; i++) {
			String segment = pathSegments[i];
			if (!currentObject.containsKey(segment) || !(currentObject.get(segment) instanceof JSONObject)) {
				return;
			}
			currentObject = currentObject.getJSONObject(segment);
		}

		String lastSegment = pathSegments[pathSegments.length - 1];
		if (currentObject.containsKey(lastSegment)) {
			currentObject.put(lastSegment, null);
		}
	}
	/**
	 * Follows the dotted path, for example "c.config.compLinkage" as c, then config, then
	 * compLinkage. When isExist is true it returns the current value; otherwise it puts context
	 * and returns the old value. A missing key or a non-object segment returns null and changes
	 * nothing.
	 */
	private static Object changeFieldByPath(JSONObject jsonObject, String fieldPath, Object context, boolean isExist) {
		String[] pathSegments = fieldPath.split("\\.");
		JSONObject currentObject = jsonObject;

		for (int i = 0; i < pathSegments.length - 1; i++) {
			String segment = pathSegments[i];
			if (!currentObject.containsKey(segment) || !(currentObject.get(segment) instanceof JSONObject)) {
				return null;
			}
			currentObject = currentObject.getJSONObject(segment);
		}

		String lastSegment = pathSegments[pathSegments.length - 1];
		if (currentObject.containsKey(lastSegment)) {
			if (isExist){
				return currentObject.get(lastSegment);
			} else {
				return currentObject.put(lastSegment, context);
			}

		}
		return null;
	}

	/**
	 * 设置克隆模型的父子关系
	 * @param newModuleInfo
	 * @param saveNewModules
	 */
	private static void changeParentRelation(List<Tuple<Long, String, String>> newModuleInfo,
			List<DynamicObject> saveNewModules) {
		// Maps each new module id to the new id of its parent, found by matching an old pid
		// against another module's old item id.
		Map<Long, Long> newModuleParentInfo = Maps.newHashMapWithExpectedSize(10);
		newModuleInfo.stream().forEach(oldModuleId -> {
			newModuleInfo.stream().forEach(oldModuleParent -> {
				// For example, module A (old id "a1", new 100) and module B (old id "b1", pid
				// "a1", new 200) give the entry 200 to 100. B's pid then becomes "100".
				if (oldModuleId.p3 != null && oldModuleParent.p2 != null
						&& oldModuleId.p3.equals(oldModuleParent.p2)) {
					newModuleParentInfo.put(oldModuleId.p1, oldModuleParent.p1);
				}
			});
		});
		saveNewModules.forEach(saveNewModule -> {
			String propertiesStr = saveNewModule.getString("properties");
			if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
				JSONObject jsonObject = JSON.parseObject(propertiesStr);
				// The id in properties was already replaced by the new id, so it matches the keys
				// of newModuleParentInfo.
				Long itemId = jsonObject.getLong("id");
				if (Objects.nonNull(itemId)) {
					if (newModuleParentInfo.containsKey(itemId)) {
						Long newModuleParentId = newModuleParentInfo.get(itemId);
						jsonObject.put("pid", String.valueOf(newModuleParentId));
						saveNewModule.set("properties", jsonObject.toJSONString());
					}
				}
			}
		});
	}

	/**
	 * 获取Json对象中的所有维度
	 *
	 * @param eventArgs
	 * @return ParamData
	 */
	public static List<ParamData> getDimList(String eventArgs) {

		// Unknown JSON fields are ignored, so extra keys in the query config do not fail the
		// mapping into QueryData.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Collections.EMPTY_LIST is immutable, so callers must not add to the list this method
		// returns when there are no dimensions.
		List<ParamData> dimList = Collections.EMPTY_LIST;
		try {
			// 解析Json字符串
			JSONObject queryConfig = JSON.parseObject(eventArgs).getJSONObject("queryConfig");

			QueryData queryData = objectMapper.readValue(queryConfig.toJSONString(), QueryData.class);

			// 获取维度等数据
			if (Objects.nonNull(queryData.getDimList())) {
				dimList = queryData.getDimList();
			}

		} catch (Exception exception) {
			// Any parse or mapping failure, including a missing queryConfig object, is rethrown as
			// KDBizException with the original message.
			throw new KDBizException(exception.getMessage());
		}

		return dimList;
	}

	/**
	 * 创建动态控件
	 *
	 * @param dimList
	 * @param formView
	 * @param formPlugin
	 * @param pageCache
	 */
	public static void createDynamicControl(List<ParamData> dimList, IFormView formView, IFormPlugin formPlugin, IPageCache pageCache) {

		Page page = new Page();

		// 维度显示区域
		Area F7DIMArea = new Area(DIMPANEL);
		// 局部显示区域
		Area localVarArea = new Area(LOCALVARPANEL);
		// 显示区域
		Area varArea = new Area(VARPANEL);

		/*
		 * 根据维度设置添加控件
		 */
		addDimensionPage(F7DIMArea, varArea, localVarArea, dimList, "", pageCache);

		/*
		 * 页面添加section容器
		 */
		if (F7DIMArea.getElementListList().size() > 0) {
			page.addArea(F7DIMArea);
		} else {
			formView.setVisible(false, "dimflexpanel");
		}
		if (varArea.getElementListList().size() > 0) {
			page.addArea(varArea);
		} else {
			formView.setVisible(false, "varflexpanel");
		}
		if (localVarArea.getElementListList().size() > 0) {
			page.addArea(localVarArea);
		} else {
			formView.setVisible(false, "localvarflexpanel");
		}
		// The page is handed to the plugin and refreshed only when at least one control exists;
		// with no controls, only the panels are hidden.
		if (F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0 || localVarArea.getElementListList().size() > 0) {
			if (MyAnalysisPlugin.class.isAssignableFrom(formPlugin.getClass())) {
				((MyAnalysisPlugin) formPlugin).setPage(formView, page);
			} else if (ThemeAnalysisBoardPlugin.class.isAssignableFrom(formPlugin.getClass())) {
				((ThemeAnalysisBoardPlugin) formPlugin).setPage(formView, page);
			} else if (AnalysisPreviewConfig.class.isAssignableFrom(formPlugin.getClass())) {
				((AnalysisPreviewConfig) formPlugin).setPage(formView, page);
			}
			page.updatePage(formView);
		}
	}

	/**
	 * 该函数的功能是将传入的参数列表中的维度添加到指定的区域中，并将相应的变量名和值存入缓存中
	 *
	 * @param F7DIMArea
	 * @param varArea
	 * @param localVarArea
	 * @param dimList
	 * @param sourceName
	 * @param pageCache
	 */
	private static void addDimensionPage(Area F7DIMArea, Area varArea, Area localVarArea, List<ParamData> dimList, String sourceName, IPageCache pageCache) {

		// 设置维度行索引
		Integer dimIndex = 1;
		// Each area keeps its own 1-based counter, raised only when an element is really added, so
		// every area numbers its controls 1, 2, 3 and so on. The odd/even style depends on these
		// numbers.
		Integer varIndex = 1;
		Integer localVarIndex = 1;
		// 记录维度的基本信息
		Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);
		for (ParamData paramData : dimList) {

			// 变量类型
			String varType = paramData.getVartype();

			/*
			 * 普通维度
			 */
			if (isDimQueryConfig(paramData)) {
				// isDimQueryConfig is tested first, so an entry with neither valuetype nor dimid
				// is treated as a plain dimension.
				setF7BaseEditElement(F7DIMArea, DYNF7TYPE.p1, paramData, dimIndex, sourceName);
				dimIndex++;
				String paramNumber = paramData.getNumber();
				Long paramId = Long.valueOf(paramData.getId());
				// A plain dimension is recorded with its own id; the variable branch below records
				// dimid instead.
				dimListInfo.put(paramNumber.toLowerCase(), paramId);
				continue;
			}

			/*
			 * 维度分类变量
			 */
			else if (isF7VarQueryConfig(paramData)) {
				//全局变量
				if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
					// Global variables go to the shared variable area and chapter variables to the
					// local one.
					setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex, sourceName);
					varIndex++;
				} else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
					setF7BaseEditElement(localVarArea, DYNF7TYPE.p2, paramData, localVarIndex, sourceName);
					localVarIndex++;
				}
				// The dimension id is recorded even when vartype is neither global nor chapter and
				// no control was added.
				Long dimId = Long.valueOf(paramData.getDimid());
				String paramNumber = paramData.getNumber();
				dimListInfo.put(paramNumber.toLowerCase(), dimId);
				continue;

			}

			/*
			 * 文本变量
			 */
			else if (isTextVarQueryConfig(paramData)) {
				// 总体变量
				if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
					// A text or number variable whose vartype is neither global nor chapter gets
					// no control at all.
					setTextEditElement(varArea, paramData, varIndex, sourceName);
					varIndex++;
				}
				// 局部变量
				else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
					setTextEditElement(localVarArea, paramData, localVarIndex, sourceName);
					localVarIndex++;
				}
				continue;
			}

			/*
			 *枚举变量
			 */
			else if (isEnumVarQueryConfig(paramData)) {
				//总体变量
				if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
					setEnumEditElement(varArea, paramData, varIndex, sourceName);
					varIndex++;
				}
				//局部变量
				else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
					setEnumEditElement(localVarArea, paramData, localVarIndex, sourceName);
					localVarIndex++;
				}
				continue;
			}
		}
		// The map is cached only when at least one dimension or dimension variable was found;
		// otherwise getControl finds no entry and builds no F7.
		if (F7DIMArea.getElementListList().size() > 0 || dimListInfo.size() > 0) {
			pageCache.put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
		}
	}

	/**
	 * 是否为普通维度
	 *
	 * @param paramData
	 * @return
	 */
	public static boolean isDimQueryConfig(ParamData paramData) {
		Integer valueType = paramData.getValuetype();
		String dimId = paramData.getDimid();
		// True when the entry has neither dimid nor valuetype, or when valuetype is the dimension
		// code and there is no dimid. A dimid always turns the entry into a variable.
		if (Objects.isNull(dimId) && Objects.isNull(valueType)) {
			return true;
		} else if (VariableTypeEnum.DIM.getCode() == valueType && Objects.isNull(dimId)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为维度分类变量
	 *
	 * @param paramData
	 * @return
	 */
	public static boolean isF7VarQueryConfig(ParamData paramData) {
		Integer valueType = paramData.getValuetype();
		String dimId = paramData.getDimid();
		// A dimension valuetype together with a dimid marks a dimension category variable.
		if (VariableTypeEnum.DIM.getCode() == valueType && dimId != null) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为枚举变量
	 *
	 * @param paramData
	 * @return
	 */
	public static boolean isEnumVarQueryConfig(ParamData paramData) {
		Integer varType = paramData.getValuetype();
		if ( VariableTypeEnum.ENUM.getCode() == varType) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为文本变量
	 *
	 * @param paramData
	 * @return
	 */
	public static boolean isTextVarQueryConfig(ParamData paramData) {
		Integer varType = paramData.getValuetype();
		// Number variables share the text editor, so both codes return true.
		if ( VariableTypeEnum.TEXT.getCode() == varType || VariableTypeEnum.NUMBER.getCode() == varType) {
			return true;
		}
		return false;
	}

	/**
	 * 枚举变量
	 */
	public static void setEnumEditElement(Area varArea, ParamData paramData, Integer index, String sourceName) {
		String varName = paramData.getName();
		String varNum = paramData.getNumber();
		List<Enums> enums = paramData.getEnums();
		// A null enum list adds no control. Otherwise the combo lists each enum's number as an
		// option, in the given order.
		if (Objects.nonNull(enums)) {
			List<String> enumInfos = Lists.newArrayListWithCapacity(enums.size());
			for (Enums enumInfo : enums) {
				String enumNumber = enumInfo.getNumber();
				enumInfos.add(enumNumber);
			}
			ComboEditElement comboEditElement = AnalysisDesignHelper.createComboEditElement(varName, varNum, index, enumInfos, sourceName);
			varArea.addElement(comboEditElement);
		}

	}

	/**
	 * 维度和维度分类变量
	 *
	 * @param varArea
	 * @param paramData
	 */
	public static void setF7BaseEditElement(Area varArea, String F7Type, ParamData paramData, Integer index, String sourceName) {

		// 保存控件基本信息
		String dimNumber = paramData.getNumber();
		String dimName = paramData.getName();
		String entityName = "";
		// The F7 type decides which field names the entity; any other type leaves it empty.
		if (DYNF7TYPE.p1.equals(F7Type)) {
			entityName = paramData.getEntityName();
		} else if (DYNF7TYPE.p2.equals(F7Type)) {
			entityName = paramData.getDimentity();
		}

		// The control key is lowercased, matching the lowercase keys in DIMF7INFO that getControl
		// looks up.
		BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
		AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
		varArea.addElement(baseEdit);
	}

	/**
	 * 构造文本或数字变量编辑框组件
	 *
	 * @param varArea
	 * @param paramData
	 * @param sourceName
	 */
	public static void setTextEditElement(Area varArea, ParamData paramData, Integer index, String sourceName) {
		String varName = paramData.getName();
		String varNum = paramData.getNumber();
		TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(varName, varNum, index, sourceName);
		varArea.addElement(textEditElement);
	}

	/**
	 * 设置动态维度默认值和变量默认值
	 *
	 * @param dimList
	 * @param formView
	 * @param dataMdoel
	 * @param previewSource
	 */
	public static void setDefaultValue(List<ParamData> dimList, IFormView formView, IDataModel dataMdoel, String previewSource) {

		Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(1);
		// Only the module analysis and icon parameter sources read preview data that can override
		// defaults; for other sources the override map stays empty.
		if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)
				|| DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
			String eventArgs = (String) formView.getFormShowParameter().getCustomParam(PREVIEWDATA);
			varAssignValue = getDataSetModifyValue(eventArgs, formView);
		}
		for (ParamData paramData : dimList) {
			// 获取维度或者变量编码
			String paramNumber = paramData.getNumber();
			// 获取控件
			IDataEntityProperty paramProperty = dataMdoel.getProperty(paramNumber);
			// Parameters with no matching property in the data model have no control and are
			// skipped.
			if (Objects.isNull(paramProperty)) {
				continue;
			}
			/*
			 * 普通维度
			 */
			if (isDimQueryConfig(paramData)) {
				MemberData memberData = paramData.getMember();
				if (Objects.nonNull(memberData)) {
					String memberId = memberData.getId();
					if (Objects.nonNull(memberId)) {
						// An override from the preview data wins over the member default, and the
						// control is disabled so the user cannot change it. An override is applied
						// only when a default member id exists.
						if (varAssignValue.containsKey(paramNumber)) {
							formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
							dataMdoel.setValue(paramNumber, varAssignValue.get(paramNumber));
						} else {
							dataMdoel.setValue(paramNumber, memberId);
						}
					}
				}
			}
			/*
			 * 维度分类变量和文本或数字变量
			 */
			else if (isF7VarQueryConfig(paramData) || isTextVarQueryConfig(paramData)) {
				String defaultValue = paramData.getDefaultvalue();
				if (Objects.nonNull(defaultValue)) {
					// As above, an override applies only when a default exists; a variable with no
					// default ignores any override.
					if (varAssignValue.containsKey(paramNumber)) {
						formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
						dataMdoel.setValue(paramNumber, varAssignValue.get(paramNumber));
					} else {
						dataMdoel.setValue(paramNumber, defaultValue);
					}
				}
			}
			/*
			 * 枚举变量
			 */
			else if (isEnumVarQueryConfig(paramData) && Objects.nonNull(paramData.getEnums())) {
				String defaultValue = paramData.getDefaultvalue();
				if (Objects.nonNull(defaultValue)) {
					if (varAssignValue.containsKey(paramNumber)) {
						formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
						dataMdoel.setValue(paramNumber, varAssignValue.get(paramNumber));
					} else {
						dataMdoel.setValue(paramNumber, defaultValue);
					}
				}
			}
		}
	}

	private static Map<String, String> getDataSetModifyValue(String eventArgs, IFormView formView) {
		// 解析事件参数并获取内容
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
		JSONObject itemList = null;
		if (Objects.nonNull(itemListInfo)) {
			// The first element of itemList is used if the array exists; otherwise a single "item"
			// object is read.
			itemList = (JSONObject) itemListInfo.get(0);
		}
		if (itemList == null) {
			itemList = jsonObject.getJSONObject("item");
		}
		JSONObject dataSet = itemList.getJSONObject("dataset");
		JSONArray dimParams = dataSet.getJSONArray("dimParams");
		JSONArray varParams = dataSet.getJSONArray("varParams");

		// The variablelist custom parameter is only used to size the map, but it must be present.
		List<Map<String, Object>> variableList = (List<Map<String, Object>>) formView.getFormShowParameter().getCustomParam("variablelist");
		Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(variableList.size());

		// 如果数据包含变量信息，则将变量信息添加到map中
		if (Objects.nonNull(varParams) && varParams.size() > 0) {
			varParams.forEach(var -> {
				JSONObject varParam = (JSONObject) var;
				// 获取修改值，并将其存储到map中
				String modifVvalue = varParam.getString("modifyvalue");
				// Variables with an empty modify value are not overridden.
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(modifVvalue)) {
					String valueType = varParam.getString("valuetype");
					String varNum = varParam.getString("number");
					// 成员变量的处理
					if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
						String modifyValueId = varParam.getString("modifyvalueid");
						if (Objects.nonNull(modifyValueId)) {
							varAssignValue.put(varNum, modifyValueId);
						}
					}
					// 非成员变量的处理
					else {
						varAssignValue.put(varNum, modifVvalue);
					}
				}
			});
		}

		// 如果数据包含维度信息，则将维度信息添加到map中
		if (Objects.nonNull(dimParams) && dimParams.size() > 0) {
			// Dimensions are read after variables, so a dimension with the same number replaces a
			// variable's entry.
			dimParams.forEach(dim -> {
				JSONObject dimParam = (JSONObject) dim;
				String NUMBER = dimParam.getString("number");
				JSONObject member = dimParam.getJSONObject("member");
				// Only dimensions with a non-empty member object and a non-null modifyvalueid are
				// overridden.
				if (Objects.nonNull(member) && member.size() > 0) {
					// 获取修改值，并将其存储到map中
					String modifyValueId = dimParam.getString("modifyvalueid");
					if (Objects.nonNull(modifyValueId)) {
						varAssignValue.put(NUMBER, modifyValueId);
					}
				}
			});
		}
		return varAssignValue;
	}

	/**
	 * 获取自定义控件
	 * 维度/维度分类变量
	 * 文本变量
	 * 枚举变量
	 */
	public static void getControl(OnGetControlArgs e, Element c, Long dmModelId, IFormView formView, IDataModel dataMdoel, IPageCache pageCache,
			BeforeF7SelectListener F7Listener, ClickListener clickListener) {

		// A null element gets no control. Each element class maps to one control type: base edit
		// to a single-member F7, text to TextEdit, combo to ComboEdit.
		if (c != null && BaseEditElement.class.isAssignableFrom(c.getClass())) {
			// 构造单成员F7
			String dimF7InfoCache = pageCache.get(DIMF7INFO);
			// Without the DIMF7INFO cache, or without an entry for this key, no control is set and
			// the form falls back to its default handling.
			if (Objects.isNull(dimF7InfoCache)) {
				return;
			}
			Map<String, Long> f7DimInfo = (Map<String, Long>) SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
			// The key is lowercased to match how addDimensionPage stored the numbers.
			String f7KeyNum = e.getKey().toLowerCase();
			Long dimensionId = f7DimInfo.get(f7KeyNum);
			if (Objects.isNull(dimensionId)) {
				return;
			}
			DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
			// The model type is read from the cached fidm_model object and passed to the F7
			// factory.
			int modelType = dmmodel.getInt(MODELTYPE);
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(formView, dataMdoel, dmModelId, dimensionId, e.getKey(), null,
					false, SingleF7TypeEnum.DM, false, modelType);
			f7.setDisplayProp("name");
			// The caller's listener is attached so that addF7Filter can apply its filters before
			// the member list opens.
			f7.addBeforeF7SelectListener(F7Listener);
			e.setControl(f7);
		} else if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
			TextEdit edit = new TextEdit();
			edit.setKey(e.getKey());
			edit.setModel(dataMdoel);
			edit.setView(formView);
			// The click listener is the only behaviour added to a text control; combo controls get
			// none.
			edit.addClickListener(clickListener);
			e.setControl(edit);
		} else if (c != null && ComboEditElement.class.isAssignableFrom(c.getClass())) {
			ComboEdit comboEdit = new ComboEdit();
			comboEdit.setKey(e.getKey());
			comboEdit.setModel(dataMdoel);
			comboEdit.setView(formView);
			e.setControl(comboEdit);
		}
	}

	/**
	 * 自定义f7控件添加过滤器
	 *
	 * @param beforeF7SelectEvent
	 * @param dataMdoel
	 * @param pageCache
	 * @param formView
	 * @param dimKey
	 * @param dmModelId
	 */
	public static void addF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel dataMdoel, IPageCache pageCache, IFormView formView, String dimKey,
			Long dmModelId) {

		Long dimId = 0L;
		// When a member is already selected, its own dimension is used; otherwise the dimension
		// comes from the DIMF7INFO cache.
		DynamicObject dynamicObject = (DynamicObject) dataMdoel.getValue(dimKey);
		if (Objects.nonNull(dynamicObject)) {
			dimId = (Long) dynamicObject.getDynamicObject("dimension").getPkValue();
		} else {
			String dimF7InfoCache = pageCache.get(DIMF7INFO);
			if (Objects.isNull(dimF7InfoCache)) {
				return;
			}
			Map<String, Long> f7DimInfo = (Map<String, Long>) SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
			// This lookup uses dimKey as given, while the cache keys were stored in lowercase.
			dimId = f7DimInfo.get(dimKey);
		}
		DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
		// The filter uses the model referenced by the fidm_model object, not the fidm_model id
		// itself.
		Long modeId = dmmodel.getLong("model.id");

		// 按照模型内的维度过滤
		QFilter qFilter = new QFilter("model", "=", modeId);
		// The combined filter is set both as the F7's custom filter and as the first entry of the
		// custom filter list below.
		qFilter.and(new QFilter("dimension", "=", dimId));
		((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

		/*
		 * 权限过滤
		 */
		addBeforeF7SelectFilter(qFilter, dimKey, beforeF7SelectEvent, dimId, modeId);
	}

	/**
	 * 进行权限过滤以及排除动态成员
	 *
	 * @param qFilter
	 * @param dimKey
	 * @param beforeF7SelectEvent
	 * @param dimId
	 * @param modeId
	 */
	private static void addBeforeF7SelectFilter(QFilter qFilter, String dimKey, BeforeF7SelectEvent beforeF7SelectEvent, Long dimId, Long modeId) {
		List<QFilter> filterList = Lists.newArrayListWithCapacity(1);
		filterList.add(qFilter);
		// 去除本年 上年 本期 上期特殊成员
		if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
			filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));

		} else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
			filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
		}
		//添加权限过滤
		DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
		// The permission filter is built from the dimension's member form entity and limits the
		// list to members the user may read or write.
		String oriEntity = dim.getString("memberform");
		QFilter filter = PermissionServiceImpl.getInstance(modeId).getReadOrWritePermFilter(dimId, oriEntity, "id");
		filterList.add(filter);
		// The list holds the model and dimension filter, an optional exclusion for relative
		// members, and the permission filter.
		beforeF7SelectEvent.setCustomQFilters(filterList);
	}

}
