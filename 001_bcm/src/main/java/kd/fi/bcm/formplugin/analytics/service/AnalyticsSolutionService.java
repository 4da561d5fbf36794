/*
 * Singleton service behind the query-analysis solution form. The working solution is a
 * bcm_analyticssoluentry DynamicObject kept as a serialized string in the page cache under
 * "solution_serial"; if the cache is empty, it is seeded from the form parameter "solutionSerial".
 * saveSolution reads that object, resolves its id, checks modify permission and normalizes its
 * page, row and column dimension entries. It then replaces the stored record under a distributed
 * lock and re-caches the result. getDefaultSolution builds an unsaved solution through
 * buildSaveDim. The remaining methods open modal forms, count dimensions, resolve member ids from
 * displayed text and gather members from sheet cells.
 */
package kd.fi.bcm.formplugin.analytics.service;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AnalyticsSolutionService {

	/**
	 * Volatile is needed for the double-checked locking below, so that a thread reading a non-null
	 * reference also sees a fully constructed instance.
	 */
	private volatile static AnalyticsSolutionService analyticsSolutionService = null;

	/**
	 * Private so that instances can only come from getAnalyticsSolutionService.
	 */
	private AnalyticsSolutionService() {
		super();
	}

	/**
	 * 获取单例的分析方案服务类对象
	 * @return
	 */
	public static AnalyticsSolutionService getAnalyticsSolutionService() {
		// The outer check skips locking once the instance exists. The inner check, made under the
		// class lock, stops two threads that both saw null from each creating an instance.
		if(AnalyticsSolutionService.analyticsSolutionService == null) {
			synchronized (AnalyticsSolutionService.class) {
				if(AnalyticsSolutionService.analyticsSolutionService == null) {
					AnalyticsSolutionService.analyticsSolutionService = new AnalyticsSolutionService();
				}
			}
		}
		return AnalyticsSolutionService.analyticsSolutionService;
	}

	/**
	 * 保存查询分析方案
	 * @param plugin
	 */
	public void saveSolution(AnalyticsSolutionDataPlugin plugin) {
		// getAnalyticsSolutionDynamicObject throws KDBizException when neither the cache nor the
		// form parameter holds a serial. This null branch therefore only handles a deserialized
		// null.
		DynamicObject solution = getAnalyticsSolutionDynamicObject(plugin.getView(), plugin.getPageCache());
		if(solution == null ) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Long modelId = plugin.getModelId();
		//保存方案
		long solutionId = solution.getLong("id");
		// An id of 0 marks a solution never saved. If a record with the same name already exists
		// in the model, its id and number are adopted, so the delete-and-save below overwrites it
		// instead of adding a second record with that name.
		if(solutionId == 0) {
			//新增方案时，根据名称判断库里是否已经存在
			String name = solution.getString("solutionname");
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("solutionname", "=", name);
			DynamicObjectCollection dy = QueryServiceHelper.query("bcm_analyticssoluentry", "id, solutionnumber", qf.toArray());
			if(!dy.isEmpty()) {
				solutionId = dy.get(0).getLong("id");
				solution.set("solutionnumber", dy.get(0).get("solutionnumber"));
			}
		}

		//有ID，表示不是新增方案，那就判断是否有修改权限
		if(solutionId != 0) {
			List<DynamicObject> dyos = Lists.newArrayList(solution);

			// 修改check
			QueryAnalysisPermHelper.beforeModifyData(plugin.getPageCache(), dyos, modelId);
			if (dyos.isEmpty()) {
				plugin.getView().showTipNotification(ResManager.loadKDString("您缺少该查询分析方案的修改权限，保存失败。", "AnalyticsSolutionSaveOtherPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// The copy receives the resolved id. Model and catalog are each set on both the
			// reference property and its "_id" companion with the same value. The copy replaces
			// the working object from here on.
			CloneUtils cloneUtils = new CloneUtils(true, true);
			DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
			newSolution.set("id", solutionId);
			newSolution.set("model_id", modelId);
			newSolution.set("model", modelId);
			newSolution.set("catalog", solution.getLong("catalog"));
			newSolution.set("catalog_id", solution.getLong("catalog"));
			solution = newSolution;
		}

		//获取页面隐藏的表头切换维度成员
		DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");
		Map<Long, Object> pageDimValueMap = getPageDimValueMap(plugin);
		for(DynamicObject dynamic:pageDim) {
			long dimId = dynamic.getDynamicObject("dimid").getLong("id");
			dynamic.set("dimid", dimId);
			dynamic.set("dimid_id", dimId);
			dynamic.set("orderindex", dynamic.getInt("orderindex"));
			dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
			// For example, if the page panel maps dimension 100 to member 555, the row for
			// dimension 100 gets menberid 555. A dimension absent from the panel, or with an empty
			// field, gets null.
			Object memberId = pageDimValueMap.get(dimId);
			dynamic.set("menberid",memberId);
		}
		// Row and column dimension rows get the same id normalization; their member fields are
		// left untouched.
		DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");
		for(DynamicObject dim:rowDim) {
			long dimId = dim.getDynamicObject("rowdimid").getLong("id");
			dim.set("rowdimid", dimId);
			dim.set("rowdimid_id", dimId);
			dim.set("roworderindex", dim.getInt("roworderindex"));
			dim.set("roworderindex_id", dim.getInt("roworderindex"));
		}
		DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");
		for(DynamicObject dim:coldim) {
			long dimId = dim.getDynamicObject("columndimid").getLong("id");
			dim.set("columndimid", dimId);
			dim.set("columndimid_id", dimId);
			dim.set("colorderindex", dim.getInt("colorderindex"));
			dim.set("colorderindex_id", dim.getInt("colorderindex"));
		}

		// The audit fields are stamped on every save, whether the solution is new or existing.
		solution.set("updateuserid", Long.valueOf(RequestContext.get().getUserId()));
		solution.set("updatetime", TimeServiceHelper.now());

		//加锁后保存
		String solutionNumber = solution.getString("solutionnumber");
		// The lock key is built from model and solution number. Two saves of the same solution in
		// the same model therefore run one after the other, while different solutions do not block
		// each other.
		String solutionLockKey = BcmDLockUtil.getSolutionLockKey(modelId, solutionNumber);
		// try-with-resources closes the lock object. The inner finally releases the lock even when
		// the delete or save throws.
		try (DLock lock = DLock.create(solutionLockKey).fastMode()) {
			// If the lock is not acquired within 3000 ms, nothing is deleted or saved, and the
			// user is told the save failed.
			if (lock.tryLock(3000L)) {//同步加锁成功
				try {
					// 先删除之前保存的方案
					QFilter qFilter = new QFilter("model", "=", modelId);
					qFilter.and("solutionnumber", "=", solutionNumber);
					// The save acts as a replace: every record with this model and solution number
					// is deleted first, then the current object is saved as the only one.
					DeleteServiceHelper.delete("bcm_analyticssoluentry", qFilter.toArray());
					// 保存新建的方案
					DynamicObject[] save = SaveServiceHelper.save((new DynamicObject[] { solution }));
					// The record is reloaded by its saved id, so the cached serial reflects what
					// was persisted. The new id goes into the view's object cache, where
					// openSolutionList and openAddOrSaveOtherPage read it.
					DynamicObject updateSolution = BusinessDataServiceHelper
							.loadSingle(save[0].getLong("id"), "bcm_analyticssoluentry");
					cacheAnalyticsSolutionSerial(plugin.getPageCache(), updateSolution);
					SearchHelper.setObjectCache(plugin.getView(), "solutionId", save[0].getLong("id"));
				} finally {
					lock.unlock();
				}
			} else {
				plugin.getView().showErrorNotification(ResManager.loadKDString("方案正在被其他用户保存，请稍后再试。", "AnalyticsSolutionService_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}


		// Reached only after a successful locked save; a lock timeout returns before the
		// notification and operation log.
		plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionService_3", "fi-bcm-formplugin", new Object[0]));
		String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionService_4", "fi-bcm-formplugin", new Object[0]),solution.getString("solutionname"));
		OperationLogUtil.writeOperationLog(ResManager.loadKDString("保存方案", "AnalyticsSolutionService_5", "fi-bcm-formplugin", new Object[0]), opDescribe, modelId, plugin.getBizEntityNumber());
	}

	/**
	 * 判断当前方案是否已经被数据权限锁
	 * @param solutionId
	 * @return
	 */
	public boolean hasPermClassDataAuthor(Long solutionId,Long modelId) {
		// Returns true when no permission-class entity is attached to the solution, or when the
		// user's data permission level is exactly "3". Any other level, including null, returns
		// false.
		DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", solutionId,modelId);
		if(permClass != null) {
			String permLevel = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), 1, permClass.getString("permclass.id"), String.valueOf(modelId));
			if("3".equals(permLevel)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Keys are each page-panel element's "id" user object, which saveSolution looks up by
	 * dimension id. Values are the selected member id, or null when the field is empty; HashMap
	 * accepts null values.
	 */
	private Map<Long, Object> getPageDimValueMap(AnalyticsSolutionDataPlugin plugin) {
		Map<Long, Object> dimValueMap = new HashMap<Long, Object>(16);

		List<Element> pageDimElementList = plugin.getPage(plugin.getView()).findAreaBySign("pagedimpanel").getElementListList();
		for (Element e : pageDimElementList) {
			Object memberId = null;
			DynamicObject col = (DynamicObject) plugin.getValue(e.getSign());
			if (col != null) {
				memberId = col.getLong("id");
			}
			dimValueMap.put((Long) e.getUserObject("id"), memberId);
		}
		return dimValueMap;
	}

	/**
	 * 从缓存中获取当前查询分析方案对象
	 * @return
	 */
	public String getAnalyticsSolutionSerialFromCache(IPageCache pageCache) {
		// Returns null when nothing has been cached yet.
		return pageCache.get("solution_serial");
	}

	/**
	 * 解析查询分析方案对象并缓存分析方案序列化串
	 * @param pageCache
	 * @param solution
	 */
	public void cacheAnalyticsSolutionSerial(IPageCache pageCache,DynamicObject solution) {
		// Both overloads write the same key, so whichever runs last replaces the other's value.
		// This one serializes the object; the next one stores an already serialized string as it
		// is.
		pageCache.put("solution_serial", ObjectSerialUtil.toByteSerialized(solution));
	}

	/**
	 * 缓存查询分析方案序列化串
	 * @param pageCache
	 * @param solutionSerial
	 */
	public void cacheAnalyticsSolutionSerial(IPageCache pageCache,String solutionSerial) {
		pageCache.put("solution_serial", solutionSerial);
	}

	/**
	 * 解析查询分析方案对象并返回
	 * @param view
	 * @param pageCache
	 * @return
	 */
	public DynamicObject getAnalyticsSolutionDynamicObject(IFormView view,IPageCache pageCache) {
		// The cache is tried first, then the form's custom parameter. A value found in the
		// parameter is copied into the cache so later calls hit the cache. Each call deserializes
		// afresh, so edits to the returned object stay out of the cache until it is cached again.
		String solutionSerial = getAnalyticsSolutionSerialFromCache(pageCache);
		if(StringUtils.isEmpty(solutionSerial)) {
			//当前缓存方案为空，尝试从form上下文获取
			solutionSerial = (String) view.getFormShowParameter().getCustomParam("solutionSerial");
			if(StringUtils.isEmpty(solutionSerial)) {
				//form获取依然为空，则抛出异常
				throw new KDBizException(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_1", "fi-bcm-formplugin", new Object[0]));
			}else {
				//缓存序列化串
				pageCache.put("solution_serial", solutionSerial);
			}
		}
		return solutionSerial==null?null:(DynamicObject)ObjectSerialUtil.deSerializedBytes(solutionSerial);
	}

	/**
	 * 打开查询分析方案列表
	 * @param plugin
	 */
	public void openSolutionList(AnalyticsSolutionDataPlugin plugin) {
		// The current solution id may be null if the solution was never saved; it is passed on
		// together with the model. The chosen solution comes back through the plugin's
		// "selectNewSolutionCallback".
		IFormView view = plugin.getView();
		Long solutionId = (Long)SearchHelper.getObjectCache(view, "solutionId");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("solutionId", solutionId);
		showParameter.setCustomParam("model", plugin.getModelId());
		showParameter.setFormId("bcm_analyticssolutionlist");

		showParameter.setCloseCallBack(new CloseCallBack(plugin, "selectNewSolutionCallback"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	/**
	 * 打开方案基本信息、新增方案、另存为方案页面
	 * @param plugin
	 */
	public void openAddOrSaveOtherPage(AnalyticsSolutionDataPlugin plugin,String key) {
		// Every mode of this dialog requires an id from a previous save; without one the user is
		// told to save first.
		IFormView view = plugin.getView();
		Long oldSolutionId = (Long)SearchHelper.getObjectCache(view, "solutionId");
		if(oldSolutionId == null){
			view.showTipNotification(ResManager.loadKDString("请先保存当前方案。", "AnalyticsSolutionService_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		// The key decides the status, caption and callback. "bar_info" opens in EDIT with the
		// "save_other_info" callback. The other two open in ADDNEW and get the "save_other"
		// callback at the end. An unrecognised key gets no status or caption but still opens with
		// "save_other".
		if ("bar_info".equals(key)) {
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionService_7", "fi-bcm-formplugin", new Object[0]));
			showParameter.setCloseCallBack(new CloseCallBack(plugin, "save_other_info"));
		}else if ("btn_saveother".equals(key)) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCaption(ResManager.loadKDString("方案另存为", "AnalyticsSolutionService_8", "fi-bcm-formplugin", new Object[0]));
		} else if ("btn_add".equals(key)) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCaption(ResManager.loadKDString("新增方案", "AnalyticsSolutionService_9", "fi-bcm-formplugin", new Object[0]));
		}
		// The child form receives the current page-dimension selections, model, old id, cached
		// serial and the originating key, so it can build its own copy of the solution.
		Map<Long, Object> pageDimValueMap = getPageDimValueMap(plugin);
		showParameter.setCustomParam("pageDimValueMap", pageDimValueMap);
		showParameter.setCustomParam("model", plugin.getModelId());
		showParameter.setCustomParam("solutionId", oldSolutionId);
		showParameter.setCustomParam("solutionSerial", getAnalyticsSolutionSerialFromCache(plugin.getPageCache()));
		showParameter.setCustomParam("ItemKey", key);
		showParameter.setFormId("bcm_saveothersolution");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (showParameter.getCloseCallBack() == null) {
			showParameter.setCloseCallBack(new CloseCallBack(plugin, "save_other"));
		}
		view.showForm(showParameter);
	}

	/**
	 * 根据方案id删除方案
	 * @param ids
	 */
	public void deleteSolutionById(Set<Long> ids) {
		// An empty set makes no delete call.
		if(!ids.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), ids.toArray());
		}
	}

	/**
	 * 获取默认方案
	 *
	 * @param view
	 * @param modelId
	 * @return
	 */
	public DynamicObject getDefaultSolution(IFormView view, long modelId, List<String> doNotSaveDim) {
		// Builds a new, unsaved solution. The same timestamp and user id fill both the create and
		// update audit fields.
		Date now = TimeServiceHelper.now();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String modelNum = MemberReader.findModelNumberById(modelId);
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
		obj.set("createuserid", userId);
		obj.set("createtime", now);
		obj.set("updateuserid", userId);
		obj.set("updatetime", now);
		obj.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
		obj.set("solutionname", LanguageUtil.getValue("默认方案", "AnalyticsSolutionService_7", "fi-bcm-formplugin"));
		obj.set("model", modelId);
		obj.set("turnstatus", 1);
		obj.set("scope", (char)48);

		// 获取模型下的维度列表
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Dimensions are read in descending number order. That order decides the order indexes of
		// the page dimensions assigned in the loop below, and allDimMap lets buildSaveDimOfDimInfo
		// find a dimension row by its number.
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
		Map<String, DynamicObject> allDimMap = new HashMap(16);
		for (DynamicObject dim : col) {
			allDimMap.put(dim.getString("number"), dim);
		}
		// Maps dimension number to configured default member number. Collectors.toMap throws
		// IllegalStateException on a duplicate dimension key and NullPointerException on a null
		// default number.
		Map<String, String> dimIdMemNumMap = QueryDimensionServiceHelper.getDefaultValue(modelId,
				"bcm_analyticssolutiondata", null, userId)
				.stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p.getString("defaultnumber")));

		// 保存科目维度到行维度
		String memNum_acc = dimIdMemNumMap.get("Account");
		buildSaveDim(modelId, obj, allDimMap, "rowdim", "Account", "rowdimid", "rowmenberid", "roworderindex",
				memNum_acc != null ? memNum_acc : "Account", 0);

		// The column axis gets ChangeType when the model has that dimension, otherwise Process.
		// The Process branch in the loop checks the same flag so that Process is not also placed
		// on the page.
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelId);
		if (existChangeTypeDimension){
			// 保存变动到列头
			String memNum_ct = dimIdMemNumMap.get("ChangeType");
			buildSaveDim(modelId, obj, allDimMap, "coldim", "ChangeType", "columndimid", "columnmenberid", "colorderindex",
					memNum_ct != null ? memNum_ct : "ChangeType", 0);
		}else {
			String memNum_bp = dimIdMemNumMap.get("Process");
			buildSaveDim(modelId, obj, allDimMap, "coldim", "Process", "columndimid", "columnmenberid", "colorderindex",
					memNum_bp != null ? memNum_bp : "Process", 0);
		}


		// 获取用户选择数据
		Map<String, String> useSelectMap = getUserSelectNumber(view, modelId);

		// 获取维度默认项
		Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);

		// order counts only page dimensions actually added, because skipped dimensions continue
		// before the increment. For example, with Year, Process and Period where Process is on the
		// columns, Year gets 0 and Period gets 1. Apart from that Process case, no branch skips
		// dimensions already on rows or columns; keeping them off the page depends on
		// doNotSaveDim.
		int order = 0;
		for (DynamicObject dim : col) {
			String dimNum = dim.getString("number");
			long dimId = dim.getLong("id");
			String dimMemNumber = dimIdMemNumMap.get(dimNum);
			if (doNotSaveDim.contains(dimNum)) {
				continue;
			}
			// Each named branch picks a fallback member number used only when no configured
			// default exists.
			if ("MultiGAAP".equalsIgnoreCase(dimNum)) {
				// 获取准则维度默认项
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
						dimMemNumber != null ? dimMemNumber : "PRCGAAP", order);
			} else if ("Currency".equalsIgnoreCase(dimNum)) {
				// 获取币别维度默认项
				String currencyNumber = dimMemNumber != null ? dimMemNumber : "DC";
				// Precedence for currency, scenario, year and period is: user selection, then
				// configured default, then fallback. For example, default "DC" with a selected
				// currency "USD" saves "USD".
				String userSelectCurrency = useSelectMap.get("currency");
				if (StringUtils.isNotEmpty(userSelectCurrency)) {
					currencyNumber = userSelectCurrency;
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", currencyNumber, order);
			} else if ("Scenario".equalsIgnoreCase(dimNum)) {
				// 获取情景维度默认项
				String scenarioNumber = dimMemNumber != null ? dimMemNumber : dimNum;
				String userSelectScenario = useSelectMap.get("scenario");
				if (StringUtils.isNotEmpty(userSelectScenario)) {
					scenarioNumber = userSelectScenario;
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", scenarioNumber, order);
			} else if ("Year".equalsIgnoreCase(dimNum)) {
				// 获取年份维度默认项
				String yearNumber = dimMemNumber != null ? dimMemNumber : dimNum;
				String userSelectYear = useSelectMap.get("year");
				if (StringUtils.isNotEmpty(userSelectYear)) {
					yearNumber = userSelectYear;
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", yearNumber, order);
			} else if ("Period".equalsIgnoreCase(dimNum)) {
				// 获取期间维度默认项
				String periodNumber = dimMemNumber != null ? dimMemNumber : dimNum;
				String userSelectPeriod = useSelectMap.get("period");
				if (StringUtils.isNotEmpty(userSelectPeriod)) {
					periodNumber = userSelectPeriod;
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", periodNumber, order);
			} else if ("AuditTrail".equalsIgnoreCase(dimNum)) {
				// 获取审计维度默认项
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
						dimMemNumber != null ? dimMemNumber : "ATTotal", order);
			} else if ("InternalCompany".equalsIgnoreCase(dimNum)) {
				// 获取公司间维度默认项
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
						dimMemNumber != null ? dimMemNumber : "InternalCompany", order);
			} else if ("DataSort".equalsIgnoreCase(dimNum)) {
				// 获取数据类型维度默认项
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
						dimMemNumber != null ? dimMemNumber : "Actual", order);
			} else if ("Process".equalsIgnoreCase(dimNum)) {
				// 不存在变动维度时，流程维度已放到列头，不再保存到页面维度
				if (!existChangeTypeDimension){
					continue;
				}
				// 获取业务流程维度默认项
				String processNumber = dimMemNumber != null ? dimMemNumber : "Rpt";
				// When no default is configured, "Rpt" is used if it exists in this model's
				// process tree, and "IRpt" otherwise. When a default is configured, both ternaries
				// yield that default, so the existence check does not change the result.
				QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("number", "=", processNumber);
				boolean exists = QueryServiceHelper.exists("bcm_processmembertree", qfBuilder.toArray());
				if (!exists) {
					processNumber = dimMemNumber != null ? dimMemNumber : "IRpt";
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", processNumber, order);
			} else if (DimensionUtil.isUserDefinedDim(dimNum)) {
				// 自定义维度
				String memNumber = dimMemNumber != null ? dimMemNumber : (dim.getString("shortnumber") + "None");
				Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
				if (pair != null && pair.p1) {
					// 隐藏默认值
					Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
					for (IDNumberTreeNode node : nodes) {
						if (pair.p2.equals(node.getId().toString())) {
							memNumber = node.getNumber();
						}
					}
				}
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", memNumber, order);
			} else {
				buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex",
						dimMemNumber != null ? dimMemNumber : dimNum, order);
			}
			// Incremented only for dimensions that reached buildSaveDim.
			order++;
		}
		return obj;	}

	/**
	 * 保存维度和维度成员
	 *
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 * @param dimPanel
	 * @param dimNumber
	 * @param dimIdName
	 * @param memberIdName
	 * @param orderIndexName
	 * @param memNumber
	 * @param order
	 */
	private void buildSaveDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
							  String dimPanel, String dimNumber, String dimIdName, String memberIdName, String orderIndexName, String memNumber, int order) {
		// The dimension row is always appended, even when the member lookup finds nothing. In that
		// case the member field is simply left unset. The member entity is chosen from the
		// dimension number and filtered by model and member number.
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, dimPanel, dimNumber, dimIdName, orderIndexName, order);
		QFilter qFilter2 = new QFilter("model", "=", modelId);
		qFilter2.and("number", "=", memNumber);
		DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter2});
		if (memDim != null) {
			dimMember.set(memberIdName, memDim.getLong("id"));
		}
	}

	/**
	 * 获取用户选择默认值
	 *
	 * @param view
	 * @param modelId
	 * @return
	 */
	private Map<String, String> getUserSelectNumber(IFormView view, long modelId) {
		// Returns an empty map when there is no stored selection or it belongs to another model.
		// Each of the four ids is turned into a member number only when it is positive and its
		// record loads; otherwise that key is left out.
		Map<String, String> useSelectNumberMap = new HashMap<>(16);
		String selectFields = "model,year,scenario,period,currency";
		ApplicationTypeEnum application = ModelUtil.queryApp(view);
		DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
		if(userSelect == null){
			return useSelectNumberMap;
		}
		long model = userSelect.getLong("model");
		if (model != modelId) {
			return useSelectNumberMap;
		} else {
			long userSelectScenario = userSelect.getLong("scenario");
			long userSelectYear = userSelect.getLong("year");
			long userSelectPeriod = userSelect.getLong("period");
			long userSelectCurrency = userSelect.getLong("currency");

			if (userSelectScenario > 0L) {
				DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(userSelectScenario), "bcm_scenemembertree");
				if (scenarioDy != null) {
					useSelectNumberMap.put("scenario", scenarioDy.getString("number"));
				}
			}
			if (userSelectYear > 0L) {
				DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(userSelectYear), "bcm_fymembertree");
				if (yearDy != null) {
					useSelectNumberMap.put("year", yearDy.getString("number"));
				}
			}
			if (userSelectPeriod > 0L) {
				DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(userSelectPeriod), "bcm_periodmembertree");
				if (periodDy != null) {
					useSelectNumberMap.put("period", periodDy.getString("number"));
				}
			}
			if (userSelectCurrency > 0L) {
				DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(userSelectCurrency), "bcm_currencymembertree");
				if (currencyDy != null) {
					useSelectNumberMap.put("currency", currencyDy.getString("number"));
				}
			}
		}
		return useSelectNumberMap;
	}

	/**
	 * 保存维度信息
	 *
	 * @param obj
	 * @param allDimMap
	 * @param dimPanel
	 * @param dimNumber
	 * @param dimIdName
	 * @param orderIndexName
	 * @param order
	 * @return
	 */
	private DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel, String dimNumber, String dimIdName, String orderIndexName, int order) {
		// addNew appends the row to the chosen axis collection of obj before it is filled. If the
		// number is not in allDimMap, the dimension reference is set to null.
		DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
		DynamicObject dimMember = dimCol.addNew();
		DynamicObject dim = allDimMap.get(dimNumber);
		dimMember.set(dimIdName, dim);
		dimMember.set(orderIndexName, order);
		return dimMember;
	}


	/**
	 * 获取查询方案行维度的数量
	 *
	 * @param view
	 * @param pageCache
	 * @return
	 */
	public int getRowDimSize(IFormView view, IPageCache pageCache) {
		// A cached "rowDimSize" string takes precedence and must parse as an int, or
		// NumberFormatException follows. Without it the rowdim entries of the cached solution are
		// counted, and the count is not written back here.
		String rowDimSize = pageCache.get("rowDimSize");
		if (rowDimSize == null) {
			return getAnalyticsSolutionDynamicObject(view, pageCache).getDynamicObjectCollection("rowdim").size();
		} else {
			return Integer.parseInt(rowDimSize);
		}
	}

	/**
	 * 获取查询方案列维度的数量
	 *
	 * @param view
	 * @param pageCache
	 * @return
	 */
	public int getColDimSize(IFormView view, IPageCache pageCache) {
		// Same rule as getRowDimSize, using the "colDimSize" key and the coldim entries.
		String colDimSize = pageCache.get("colDimSize");
		if (colDimSize == null) {
			return getAnalyticsSolutionDynamicObject(view, pageCache).getDynamicObjectCollection("coldim").size();
		} else {
			return Integer.parseInt(colDimSize);
		}
	}

	/**
	 * 添加父实体的信息
	 *
	 * @param cell
	 * @param sb
	 * @param str
	 * @param modelId
	 */
	public void addParentEntityInfo(Cell cell, StringBuilder sb, String str, long modelId) {
		// The cell's "id" user object is looked up as an entity member. A line of the form "label
		// + str + parent number + two spaces + parent name + ;\n" is appended only when the member
		// is found, its id is not -1 and it has a parent.
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", (Long) cell.getUserObject("id"));
		if (numberTreeNode != null && numberTreeNode.getId() != -1) {
			IDNumberTreeNode parent = numberTreeNode.getParent();
			if (parent != null) {
				sb.append(ResManager.loadKDString("上级组织", "AnalyticsSolutionService_10",
						"fi-bcm-formplugin", new Object[0])).append(str).append(parent.getNumber()).append("  ").append(parent.getName()).append(";\n");
			}
		}
	}

	/**
	 * 根据名字获取id
	 *
	 * @param showType
	 * @param dimName
	 * @param dimMemberName
	 * @param modelId
	 * @return
	 */
	public long getMemberIdByName(String showType, String dimName, String dimMemberName, long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Three matching modes. "btn_number" strips a leading "+  " or "-  " (three characters)
		// and matches by number, so "  +  1001 " becomes "1001". Any other show type matches the
		// same stripped text against name.
		if ("btn_number".equalsIgnoreCase(showType)) {
			String trimDimMemberNumber = dimMemberName.trim();
			if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")){
				trimDimMemberNumber = trimDimMemberNumber.substring(3);
			}
			qFilter.and("number", "=", trimDimMemberNumber.trim());

		} else if ("btn_numname".equalsIgnoreCase(showType)) {
			// "btn_numname" keeps the text before the first space as the number, so "+  1001 Cash"
			// becomes "1001 Cash" and then "1001". Text without a space is used whole.
			String trimDimMemberNumber = dimMemberName.trim();
			if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")) {
				// 存在明细项，提取numName
				trimDimMemberNumber = trimDimMemberNumber.substring(3).trim();
			}
			// 编码为首个空格前的文本
			int index = trimDimMemberNumber.indexOf(' ');
			if (index>0){
				trimDimMemberNumber = trimDimMemberNumber.substring(0, index);
			}
			qFilter.and("number", "=", trimDimMemberNumber.trim());
		} else {
			String trimDimMemberName = dimMemberName.trim();
			if (trimDimMemberName.startsWith("+  ") || trimDimMemberName.startsWith("-  ")){
				trimDimMemberName = trimDimMemberName.substring(3);
			}
			qFilter.and("name", "=", trimDimMemberName.trim());
		}
		// The member entity is chosen from the dimension number. The method returns 0 when no
		// member matches.
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{qFilter});
		if (dynamicObject != null) {
			return dynamicObject.getLong("id");
		}
		return 0L;
	}

	/**
	 * 获取不能修改行的维度信息
	 *
	 * @param sheet
	 * @param rowDimSize
	 * @param pos
	 * @param row
	 * @param col
	 * @return
	 */
	public String[] getNumForDisableCell(Sheet sheet, int rowDimSize, int pos, int row, int col, DynamicObject dimValue) {
		// Returns [number, id, name]. pos -1 reads them from dimValue. pos at or past rowDimSize
		// is a column dimension read from header row pos-rowDimSize in the given column; for
		// example, rowDimSize 2 and pos 3 reads row 1. Otherwise pos is the row-dimension column
		// in the given row. Missing cell values leave null slots.
		String[] num = new String[3];
		if(pos == -1){
			num[0] = dimValue.getString("number");
			num[1] = dimValue.getString("id");
			num[2] = dimValue.getString("name");
		}else {
			Cell tempCell;
			if (pos >= rowDimSize) {
				tempCell = sheet.getCell(pos - rowDimSize, col);
			} else {
				tempCell = sheet.getCell(row, pos);
			}
			if (tempCell.getUserObject("selfDimMem") != null) {
				num[0] = tempCell.getUserObject("selfDimMem").toString();
			}
			if (tempCell.getUserObject("id") != null) {
				num[1] = tempCell.getUserObject("id").toString();
			}
			if (tempCell.getValue() != null) {
				num[2] = tempCell.getValue().toString();
			}
		}
		return num;
	}

	/**
	 * 根据不同维度，缓存不同维度成员信息
	 *
	 * @param sheet
	 * @param rowDimSize
	 * @param pos
	 * @param list
	 * @param memIdList
	 * @param columnDimSize
	 */
	public void buildYearOrPeriodInfoList(Sheet sheet, int rowDimSize, int columnDimSize, int pos, List<String> list, List<Long> memIdList, String dimNum, DynamicObject dimValue) {
		// With pos -1, the id is always added. The number is added only for dimNum "year" with an
		// "FY" prefix, or for the literal "preiod", or for "entity", since && binds tighter than
		// ||. Any other pos scans the sheet instead.
		if(pos == -1){
			String number = dimValue.getString("number");
			if("year".equals(dimNum) && number.startsWith("FY") || "preiod".equals(dimNum) || "entity".equals(dimNum)){
				list.add(number);
			}
			memIdList.add(dimValue.getLong("id"));
		}else {
			getRowOrColDimInfoList(sheet, rowDimSize, columnDimSize, pos, list, memIdList);
		}
	}

	/**
	 * @param sheet
	 * @param rowDimsize 行维数量
	 * @param columnDimsize 列维数量
	 * @param pos 哪一个维度
	 * @param memList 缓存年份 成员number
	 * @param memIdList 缓存年份成员id
	 */
	private void getRowOrColDimInfoList(Sheet sheet, int rowDimsize, int columnDimsize, int pos, List<String> memList, List<Long> memIdList) {
		// Row dimensions occupy columns 0 to rowDimsize-1 below columnDimsize header rows. Column
		// dimensions occupy header rows to the right of rowDimsize columns. For example, with
		// rowDimsize 2 and columnDimsize 1, pos 0 scans column 0 from row 1, and pos 2 scans row 0
		// from column 2.
		if (pos < rowDimsize) {
			for (int i = columnDimsize; i < sheet.getMaxRowCount(); i++) {
				Cell rowCell = sheet.getCell(i, pos);
				// Cells without "selfDimMem" are skipped. A cell that has it must also carry an
				// "id" whose text parses as a long, or the conversion throws.
				if (rowCell.getUserObject("selfDimMem") != null) {
					memList.add(rowCell.getUserObject("selfDimMem").toString());
					memIdList.add(Long.valueOf(rowCell.getUserObject("id").toString()));
				}
			}
		} else {
			int colPos = pos - rowDimsize;
			for (int i = rowDimsize; i < sheet.getMaxColumnCount(); i++) {
				Cell colCell = sheet.getCell(colPos, i);
				if (colCell.getUserObject("selfDimMem") != null) {
					memList.add(colCell.getUserObject("selfDimMem").toString());
					memIdList.add(Long.valueOf(colCell.getUserObject("id").toString()));
				}
			}
		}
	}


	/**
	 * 保存单条日志
	 * @param updateBeforeValueMap
	 * @param entry
	 * @param col
	 * @param modifyitem
	 * @param userId
	 * @param modelId
	 * @return
	 */
	public DynamicObject buildSingleSaveLog(Map<String, Object> updateBeforeValueMap,
											Map.Entry entry, int row, int col, String modifyitem, long userId, long modelId) {
		// The old value is looked up under the key "row,col", for example "3,5", and is null when
		// absent. A null new value is stored as an empty string. The entry is only built here, not
		// saved.
		DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsavelog_entry");
		logInfo.set("modifyitem", modifyitem);
		logInfo.set("oldvalue", updateBeforeValueMap.get(row + "," + col));
		logInfo.set("newvalue", entry.getValue() == null ? "" : entry.getValue());
		logInfo.set("createuserid", userId);
		logInfo.set("createtime", TimeServiceHelper.now());
		logInfo.set("model", modelId);
		return logInfo;
	}
	}
