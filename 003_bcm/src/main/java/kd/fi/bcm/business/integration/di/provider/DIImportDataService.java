/*
 * Runs one integration data pull for a scheme, model, year and period. It resolves the table route
 * and builds a temporary isc_data_copy_trigger whose parameter and filter entries come from the
 * dimension mapping filters. It then runs the scheme's service flow if it has one, clears earlier
 * rows for the execute id and calls ISCDataCopyService.syncExecute with the trigger number and a
 * flat filter-parameter map. On success it adds derive-rule rows, clears compare-table and
 * mapping-trace rows for the run and returns counts. getFiltersParam, buildTriggerParams and
 * buildTriggerFilters all read the same CellFilterInfo keys, so parameter names, filter variables
 * and map keys line up.
 */
package kd.fi.bcm.business.integration.di.provider;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.time.StopWatch;

public class DIImportDataService implements IDIImportDataService {
	private static final Log log = LogFactory.getLog(DIImportDataService.class);
	/**
	 * Prefix that callServiceFlow uses to match filter-parameter keys to a source parameter
	 * number. Every key that merely begins with "param_" plus the number matches, so one number
	 * can collect several values.
	 */
	private static final String PRE_PARAM = "param_";

	/**
	 * Passes a null service parameter, so callServiceFlow sends "1" when the global switch is on.
	 */
	@Override
	public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId,
										  Long periodId, Long currencyId, Long orgId) {
		return this.importData(schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId, null);
	}

	@Override
	public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId,
										  Long periodId, Long currencyId, Long orgId, String serviceParam) {
		StringBuilder filterSb = new StringBuilder();
		DynamicObject route = queryTableRoute(modelId, schemeId, yearId, periodId);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");

		DynamicObject dataCopy = route.getDynamicObject("iscdatacopy");
		// Makes sure the data copy maps fdatafrom before the trigger that refers to it is built.
		updateIscDataCopy(dataCopy.getLong("id"));
		DynamicObject trigger = createTrigger(schemeId, dataCopy);
		Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId,
			yearId, periodId, currencyId, orgId);
		long triggerId = trigger.getLong("id");

		// 组装集成取数 任务数据
		DynamicObjectCollection params = trigger.getDynamicObjectCollection("params_entryentity");
		buildTriggerParams(params, filterMap);
		DynamicObjectCollection filters = trigger.getDynamicObjectCollection("filter_entries");
		buildTriggerFilters(filters, filterMap, filterSb);
		// The trigger is saved before the copy runs, because syncExecute finds it by its number.
		SaveServiceHelper.save(new DynamicObject[]{trigger});
		Map<String, Object> filtersParam;

		Map<String, Object> result;
		try {
			filtersParam = getFiltersParam(filterMap, executeId);
			filterSb.append(filtersParam);

			// Blocks until the flow completes and returns its elapsed time, or throws; the import
			// table is only cleared after this.
			String spendTime = callServiceFlow(scheme, filtersParam, serviceParam);
			filterSb.append("\n").append(spendTime);

			String tableName = route.getString("imptable");
			// Removes rows left by an earlier run with the same execute id, so the copy does not
			// duplicate them.
			deleteByExecuteId(tableName, executeId);

			// 执行集成取数 任务数据
			log.info("filtersParam is:" + JSON.toJSONString(filtersParam));
			result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
				"syncExecute", new Object[]{trigger.getString("number") ,filtersParam});
			log.info("filtersParam is res :" + JSON.toJSONString(result));
			// When success is false, all three counts stay zero and no msg is added to the result.
			boolean success = (boolean) result.get("success");
			int deriveCount = 0, importCount = 0, totalCount = 0;

			if (success) {
				importCount = (int) result.get("total_count");
				totalCount = importCount;
				// 生成派生规则数据
				deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, tableName);
				totalCount += deriveCount;
				// 取数成功后，清除历史取数对照成功数据
				deleteByExecuteId(route.getString("comptable"), executeId);
				deleteMappingDataByExeId(executeId);
				result.put("msg", filterSb.toString());
			}
			result.put("import_count", importCount);
			result.put("derive_count", deriveCount);
			result.put("total_count", totalCount);
		} finally {
			// The trigger only lives for this call; it is deleted even when the flow or the copy
			// throws.
			deleteTrigger(triggerId);

		}
		return result;
	}

	/**
	 * @Description 执行集成服务流程，并等待返回结果
	 */
	private String callServiceFlow(DynamicObject scheme, Map<String, Object> filtersParam, String serviceParam) {
		// With no service flow on the scheme, nothing runs and an empty elapsed-time string is
		// returned.
		DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
		if (serviceFlow != null) {
			String name = serviceFlow.getString("name");
			if (!serviceFlow.getBoolean("enable")) {
				throw new KDBizException(
						ResManager.loadKDString("服务流程[%s]未启用", "XExtendIntegrationService_0", "fi-bcm-business", new Object[]{name}));
			}

			DynamicObjectCollection methodParams = scheme.getDynamicObjectCollection("entryentity");
			List<Object> inputs = new ArrayList<>();
			if (methodParams != null && !methodParams.isEmpty()) {
				// 方法参数排序
				Map<String,Object> defaultValue = new LinkedHashMap<>(16);
				// Sorting by flowparam fixes the order of inputs, because the LinkedHashMap keeps
				// insertion order. For a duplicate source number the first position is kept but
				// the last default value wins.
				methodParams.sort(Comparator.comparingInt(o -> o.getInt("flowparam")));
				for (DynamicObject methodParam : methodParams) {
					// 记录源参数编码及其默认值
					if(StringUtils.isNotEmpty(methodParam.getString("srcparamnumber"))){
						defaultValue.put(methodParam.getString("srcparamnumber"),methodParam.getString("defaultvalue"));
					}
				}

				// For each source parameter, one matching filter value is passed as a scalar and
				// several are passed as a list. For example, two keys that begin with "param_"
				// plus the name give a two-element list; with no match, the default value is used.
				// Rows without a source number add nothing.
				defaultValue.forEach((paramName,v) -> {
						boolean exist = false;
						List<Object> values = new ArrayList<>(10);
						for (Map.Entry<String, Object> entry : filtersParam.entrySet()) {
							if (entry.getKey().startsWith(PRE_PARAM + paramName)) {
								values.add(entry.getValue());
								exist = true;
							}
						}
						if(exist){
							if(values.size() == 1){
								inputs.add(values.get(0));
							}else{
								inputs.add(values);
							}
						}else{
							inputs.add(v);
						}
				});
			}

			// 追加服务流程参数
			boolean isSendServiceParam = ConfigServiceHelper.getGlobalBoolParam("isSendServiceParam");
			// The service parameter, when enabled, always comes after the method parameters.
			if(isSendServiceParam){
				// 未传入服务参数时使用默认值 "1"
				if(serviceParam != null){
					inputs.add(serviceParam);
				}else{
					inputs.add("1");
				}
			}


			StopWatch sw = new StopWatch();
			sw.start();
			long id;
			// With no inputs, the flow is started by number alone.
			if (inputs.isEmpty()) {
				//启动流程
				id = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
					new Object[]{serviceFlow.getString("number")});
			} else {
			 	id = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
					new Object[]{serviceFlow.getString("number"), inputs});
			}
			log.info("DIImportDataService callServiceFlow: "+name + " param: " + inputs);

			 // Polls every five seconds with no time limit. It leaves the loop only by returning
			 // on Complete or by throwing on Failed, Terminated, a missing state or an interrupt;
			 // any other state keeps it polling.
			 while(true) {
				// 通过id查询状态结果  {state=Complete}
				Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
					"IscFlowService", "getState", new Object[]{id});
				if (result.containsKey("state") && result.get("state") != null) {
					String state = (String) result.get("state");
					if ("Failed".equals(state)) {
						throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business", new Object[0]), name, result.get("output")));
					} else if ("Complete".equals(state)) {
						sw.split();
						String spendTime = String.format(ResManager.loadKDString("服务流程执行耗时:%s", "XExtendIntegrationService_6", "fi-bcm-business", new Object[0]), sw.toSplitString());
						sw.stop();
						log.info("DIImportDataService callServiceFlow: "+name + " res: " + result);
						return spendTime;
					} else if ("Terminated".equals(state)) {
						throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%s]已撤销", "XExtendIntegrationService_4", "fi-bcm-business", new Object[0]), name));
					}
				} else {
					throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s", "XExtendIntegrationService_2", "fi-bcm-business", new Object[0]), name, result));
				}
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					throw new KDBizException(e.getMessage());
				}
			 }

		}
		return "";
	}

	/**
	 * Type 2 and 6 cells give two entries from their key pair and member pair; other cells give
	 * one. Types 4 and 8 are wrapped, so member X becomes "[X]". Unlike the trigger builders, this
	 * also takes the "schemeparam" entries. Later puts overwrite equal keys, and executeid is put
	 * last.
	 */
	private Map<String, Object> getFiltersParam(Map<String, List<DimMappingFilter>> filterMap, Long executeId) {
		Map<String, Object> filtersParam = new HashMap<>(16);
		filterMap.forEach((k, v) -> v.forEach(dimMappingFilter -> dimMappingFilter.getCellInfo().forEach(f -> {
			if (f.getType() == 2 || f.getType() == 6) {
				filtersParam.put(f.getParamKeyPair().p1, f.getMemberPair().p1);
				filtersParam.put(f.getParamKeyPair().p2, f.getMemberPair().p2);
			} else {
				String value = f.getMember();
				if (f.getType() == 4 || f.getType() == 8) {
					// 类型 4、8 的参数值需要用方括号包裹
					value = "[" + value + "]";
				}
				filtersParam.put(f.getParamKey(), value);
			}
		})));
		filtersParam.put("executeid", executeId);
		return filtersParam;
	}

	/**
	 * @Description 组装 isc 管理触发器的过滤条件参数
	 */
	private void buildTriggerFilters(DynamicObjectCollection filters, Map<String, List<DimMappingFilter>> filterMap,
									 StringBuilder filterSb) {
		// The entries are rebuilt from scratch, and seq keeps counting across every target
		// dimension.
		filters.clear();
		int i = 0;
		// 遍历过滤器，方案参数不放置到 filter_entries
		// 同一目标维度的多个过滤组成类似 ((a = p1 and b = p2) or (a = p3 and b = p4)) 的语句
		for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {

			if ("schemeparam".equals(entry.getKey())) {
				continue;
			}

			// 按照集成目标维度进行匹配
			List<DimMappingFilter> oneTargetFilters = entry.getValue();
			if (oneTargetFilters.isEmpty()) {
				continue;
			}
			// 当前作用域下 目标维度成员过滤个数
			int dimMapCount = 0;
			// 同一个目标维度过滤
			for (DimMappingFilter dimMapFilter : oneTargetFilters) {
				// 过滤条件下的个数
				int count = 0;
				for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
					DynamicObject filter = filters.addNew();
					// A range cell becomes two rows on the same column. The first row uses the
					// first symbol and is linked by AND for type 2 or OR for type 6. The second
					// row uses the second symbol and gets the closing bracket and the OR link set
					// below.
					if (cellFilter.getType() == 2 || cellFilter.getType() == 6) {
						filter.set("seq", i++);
						// 属性范围过滤 分成两个过滤条件
						filter.set("filter_column", cellFilter.getSrcDim());
						filter.set("filter_compare", cellFilter.getSymbolPair().p1);
						filter.set("filter_value_var", cellFilter.getParamKeyPair().p1);
						// Only the first cell of a filter opens a group; the first filter of a
						// target with several filters opens an extra outer bracket.
						if (count == 0) {
							if (dimMapCount == 0 && oneTargetFilters.size() > 1) {
								filter.set("filter_left_bracket", "((");
							} else {
								filter.set("filter_left_bracket", "(");
							}
						}
						filter.set("filter_link", cellFilter.getType() == 2 ? "AND" : "OR");
						buildFilterSb(filter, filterSb);

						filter = filters.addNew();
						filter.set("seq", i++);
						filter.set("filter_column", cellFilter.getSrcDim());
						filter.set("filter_compare", cellFilter.getSymbolPair().p2);
						filter.set("filter_value_var", cellFilter.getParamKeyPair().p2);
					} else {
						filter.set("seq", i++);
						filter.set("filter_column", cellFilter.getSrcDim());
						filter.set("filter_compare", cellFilter.getSymbol());
						filter.set("filter_value_var", cellFilter.getParamKey());
						if (count == 0) {
							if (dimMapCount == 0 && oneTargetFilters.size() > 1) {
								filter.set("filter_left_bracket", "((");
							} else {
								filter.set("filter_left_bracket", "(");
							}
						}
					}
					// The last cell of a filter closes its group. For the last filter of a target
					// with more than one filter, "))" also closes the outer bracket opened by "(("
					// on the first filter. Example: two filters of two cells each gives ((a OR b)
					// OR (c OR d)), all cells linked with OR below.
					if (count == dimMapFilter.getCellInfo().size() - 1) {
						// 该过滤器结束
						// dimMapCount 当前维度过滤器个数
						// oneTargetFilters.size() 源维度过滤器个数
						if (dimMapCount == oneTargetFilters.size() - 1 && oneTargetFilters.size() != 1) {
							filter.set("filter_right_bracket", "))");
						} else {
							filter.set("filter_right_bracket", ")");
						}
					}
					// Every row gets OR except the last row of a target, which is left with no
					// link here. For non-range cells this is the only place a link is set.
					if (count != dimMapFilter.getCellInfo().size() - 1
							|| dimMapCount != oneTargetFilters.size() - 1) {
						// 不是同一个目标维度的最后一个条件
						filter.set("filter_link", "OR");
					}
					// Called once every field is set; the first row of a range cell was already
					// written to the text before its partner row was added.
					buildFilterSb(filter, filterSb);
					count++;
				}
				// 同一个集成作用域下 目标维度过滤索引增加
				dimMapCount++;
			}
		}
	}

	/**
	 * Writes one readable line per filter row: opening bracket, column, comparison, variable,
	 * closing bracket and link. importData returns it as msg.
	 */
	private void buildFilterSb(DynamicObject filter, StringBuilder filterSb) {
		if (filter.get("filter_left_bracket") != null) {
			filterSb.append(filter.get("filter_left_bracket"));
		}
		filterSb.append(filter.get("filter_column")).append(" ").append(filter.get("filter_compare")).append(" ")
				.append(filter.get("filter_value_var")).append(" ");
		if (filter.get("filter_right_bracket") != null) {
			filterSb.append(filter.get("filter_right_bracket"));
		}
		if (filter.get("filter_link") != null) {
			filterSb.append(filter.get("filter_link"));
		}
		filterSb.append("\n");
	}

	/**
	 * @Description 组装 isc 管理触发器的参数
	 * 组装关系  参数变量名 数据类型
	 */
	private void buildTriggerParams(DynamicObjectCollection params, Map<String, List<DimMappingFilter>> filterMap) {
		// Adds one string parameter per filter key, or two for range cells, matching the keys
		// getFiltersParam produces; "schemeparam" entries are skipped.
		params.clear();
		int i = 0;
		//遍历过滤器
		for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {
			if ("schemeparam".equals(entry.getKey())) {
				continue;
			}
			for (DimMappingFilter filter : entry.getValue()) {
				List<CellFilterInfo> cellFilterInfos = filter.getCellInfo();
				for (CellFilterInfo cellFilter : cellFilterInfos) {
					if (cellFilter.getType() == 2 || cellFilter.getType() == 6) {
						// 成对的过滤参数 拆分为两个参数
						DynamicObject param = params.addNew();
						param.set("seq", i++);
						param.set("params_name", cellFilter.getParamKeyPair().p1);
						param.set("params_data_type", "string");

						param = params.addNew();
						param.set("seq", i++);
						param.set("params_name", cellFilter.getParamKeyPair().p2);
						param.set("params_data_type", "string");
					} else {
						// 单个过滤参数
						DynamicObject param = params.addNew();
						param.set("seq", i++);
						param.set("params_name", cellFilter.getParamKey());
						param.set("params_data_type", "string");
					}

				}
			}
		}

		// 组装执行号参数
		DynamicObject param = params.addNew();
		// executeid takes the next free seq after all filter parameters.
		param.set("seq", i);
		param.set("params_name", "executeid");
		param.set("params_label", "executeid");
		param.set("params_data_type", "string");
	}

	/**
	 * 删除已经存在的相同执行号的数据
	 * @param tableName 表名
	 * @param executeId 执行号
	 */
	private void deleteByExecuteId(String tableName, Long executeId) {
		// The table name comes from the route row; the execute id is bound as a statement
		// parameter.
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append(tableName);
		sb.append(" where fexecuteid = ?");
		Object[] paramObjs = new Object[]{executeId};
		DB.execute(BCMConstant.DBROUTE, sb.toString(), paramObjs);
	}

	public void deleteMappingDataByExeId(Long executeId) {
		// Removes mapping-trace rows for the run; importData calls this only after a successful
		// copy.
		String deleteSql = "delete from t_di_mappingtrace where fexeid = ".concat(String.valueOf(executeId));
		DBRoute dbRoute = new DBRoute("bcm");
		DB.execute(dbRoute, deleteSql);
	}

	private DynamicObject queryTableRoute(long modelId, long schemeId, long yearId, long periodId) {
		// The route is found by scheme id and the year and period member numbers, not their ids,
		// and is read through the cache.
		String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
		String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
		QFBuilder builder = new QFBuilder("scheme", "=", schemeId);
		builder.add("year", "=", yearNum);
		builder.add("period", "=", periodNum);
		return BusinessDataServiceHelper.loadSingleFromCache("di_tableroute", builder.toArray());
	}

	private void updateIscDataCopy(Long dataCopyId) {
		DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
		DynamicObjectCollection items = dataCopy.getDynamicObjectCollection("mapping_entries");

		// Returns early if fdatafrom is already mapped, so repeated imports add no duplicate entry
		// and skip the save.
		for (DynamicObject item : items) {
			if ("fdatafrom".equals(item.getString("mapping_tar_column"))) {
				return;
			}
		}

		MainEntityType mainEntity = (MainEntityType) dataCopy.getDataEntityType();
		EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
		DynamicObject datafrom = new DynamicObject(entryType);
		datafrom.set("mapping_tar_column", "fdatafrom");
		datafrom.set("candidate_key", false);
		// A new entry maps fdatafrom to the fixed value '0', not marked as a candidate key.
		datafrom.set("fixed_value", '0');
		items.add(datafrom);

		SaveServiceHelper.save(new DynamicObject[]{dataCopy});
	}

	/**
	 * 新建 isc_data_copy_trigger 触发器，并设定值
	 */
	private DynamicObject createTrigger(long schemeId, DynamicObject dataCopy) {
		// Builds a manual, enabled trigger but does not save it. Its number, the global id plus
		// "@bcm", is what syncExecute is given.
		DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
		long id = GlobalIdUtil.genGlobalLongId();
		tr.set("id", id);
		tr.set("trigger_type", "manual");
		tr.set("data_copy", dataCopy);
		tr.set("number", id + "@bcm");
		tr.set("name", String.format(ResManager.loadResFormat("合并集成-%s", "DIDataHandleService_1", "fi-bcm-business"), schemeId));
		tr.set("trace_all", Boolean.FALSE);
		tr.set("enable", 1);
		tr.set("creator", RequestContext.get().getCurrUserId());
		tr.set("createtime", new Timestamp(System.currentTimeMillis()));
		tr.set("status", "C");
		return tr;
	}

	private void deleteTrigger(long triggerId) {
		// Deletes the trigger by its id.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "=", triggerId);
		DeleteServiceHelper.delete("isc_data_copy_trigger", qfBuilder.toArray());
	}
}
