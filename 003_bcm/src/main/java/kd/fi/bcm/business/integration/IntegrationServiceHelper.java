/*
 * Runs data collection for consolidation integration schemes and keeps one execution record per
 * organization in bcm_schemeexecuterec. execute builds a context from a parameter map, writes
 * READY records, runs IntegrationService, then marks the matching records SUCCESS. executeAsync
 * starts an asynchronous copy of EAS balance tables and saves the copy execution id and the
 * serialized custom parameters on those records. When a microservice callback (isMsCall) re-enters
 * execute, loadParam reads them back by execution number. syncBaseData copies base data from EAS,
 * and writeLog validates rows and then stores them in bcm_iseventlog.
 */
package kd.fi.bcm.business.integration;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.converter.SchemeConverter;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.Integration2EasContext;
import kd.fi.bcm.business.integration.model.IntegrationContext;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.business.integration.util.IntegrationUtil;
import kd.fi.bcm.business.integration.util.SyncServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class IntegrationServiceHelper {

	/**
	 * Each of execute and executeAsync starts this watch on entry and ends with a warn line, so
	 * elapsed time shows in the log.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrationServiceHelper.class);

	/**
	 * The order is context, records set to READY, collection, records set to SUCCESS. If
	 * collection fails, the READY status written by executeBefore stays. Any Throwable becomes a
	 * KDBizException carrying only its message; the full stack trace goes only to the log.
	 */
	public static Object execute(Map<String, Object> param) {
		log.startWatch();
		IIntegrationContext ctx = null;
		try {
			// For a callback, the map passed in is replaced by one merged with the parameters
			// stored on the execution record.
			ctx = getContext(param);
			// 数据采集执行前操作
			executeBefore(ctx);
			// 数据采集
			Object result = new IntegrationService(ctx).execute();
			// 数据采集执行后操作
			executeAfter(ctx);
			log.warn("--execute--");
			return result;
		} catch (Throwable e) {
			log.error("--execute--\n" + ThrowableHelper.toString(e));
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Does work only when the source system's third pair element is "EAS" and the adapter is
	 * EASGL2IERP; otherwise it returns null without side effects.
	 */
	public static Object executeAsync(IIntegrationContext ctx) {
		log.startWatch();
		// 异步同步数据
		if ("EAS".equals(ctx.getSrcsys().p3) && AdapterEnum.EASGL2IERP == ctx.getAdapter()) {
			List<Map<String, Object>> exeObjects;
			Map<String, Object> syncParam = new HashMap<>();
			syncParam.put("schemes", getSyncScheme(ctx));
			syncParam.put("filter", getSyncFilter(ctx));
			// The copy service returns a list of result maps, and only the last one is read as the
			// overall outcome.
			exeObjects = SyncServiceHelper.copyToDsAsync(syncParam);
			log.warn("--syncParam--:" + syncParam);
			if (exeObjects == null || exeObjects.isEmpty()) {
				throw new KDBizException(
						ResManager.loadKDString("同步接口返回值为空", "IntegrationServiceHelper_0", "fi-bcm-business", new Object[0]));
			}
			Map<String, Object> copyReturnData = exeObjects.get(exeObjects.size() - 1);
			// A missing or non-Boolean success flag counts as failure.
			if (!Boolean.TRUE.equals(copyReturnData.get("success"))) {
				throw new KDBizException(copyReturnData.get("msg").toString());
			} else {
				// The execution number returned by the copy service is resolved to the id of its
				// isc_data_copy_execution record, which becomes copyexe on the scheme records.
				String exeNumber = copyReturnData.get("execution_number").toString();
				// 查询EAS数据同步执行记录DO
				DynamicObject exeObj = QueryServiceHelper.queryOne("isc_data_copy_execution", "id",
						new QFilter[] { new QFilter("number", "=", exeNumber) });
				// If no execution record is found, the scheme records are not updated and the
				// method still returns normally.
				if (exeObj != null) {
					try {
						// The JSON stored here is what loadParam later merges back into the
						// callback parameters.
						updateExeRec(ctx, exeObj.getLong("id"), JSONUtils.toString(ctx.getParam().getCustomParam()));
					} catch (IOException e1) {
						throw new KDBizException(e1.getMessage());
					}
				}
			}
		}
		log.warn("--executeAsync--");
		return null;
	}

	/**
	 * A null map is rejected. A callback must carry success == TRUE before its stored parameters
	 * are loaded. The adapter value must be an AdapterEnum instance, because it is cast before the
	 * switch.
	 */
	private static IIntegrationContext getContext(Map<String, Object> param) {
		if (param == null)
			throw new KDBizException(
					ResManager.loadKDString("数据采集参数为空", "IntegrationServiceHelper_1", "fi-bcm-business", new Object[0]));
		if (Boolean.TRUE.equals(param.get("isMsCall"))) {
			if (!Boolean.TRUE.equals(param.get("success"))) {
				throw new KDBizException(param.get("msg").toString());
			}
			param = loadParam(param);
		}
		if (param.get("adapter") == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("未定义参数[%s]",
					"IntegrationServiceHelper_2", "fi-bcm-business", new Object[0]), "adapter"));
		}
		// Both EAS-to-platform adapters get an IntegrationContext over IntegrationParam, while
		// IERP2EASCSL hands the raw map to Integration2EasContext.
		switch ((AdapterEnum) param.get("adapter")) {
		case EASGL2IERP:
			return new IntegrationContext(new IntegrationParam(param));

		case EASCSL2IERP:
			return new IntegrationContext(new IntegrationParam(param));

		case IERP2EASCSL:
			return new Integration2EasContext(param);

		default:
			throw new KDBizException(String.format(ResManager.loadKDString(
					"未定义源系统类型为[%s]的实现！", "IntegrationServiceHelper_3", "fi-bcm-business", new Object[0]),
					new Object[] { param.get("adapter") }));

		}
	}

	/**
	 * Only EASGL2IERP runs write records, so only they are marked successful here, using the same
	 * filter that updateExeRec used.
	 */
	private static void executeAfter(IIntegrationContext ctx) {
		if (AdapterEnum.EASGL2IERP != ctx.getParam().getCustomParam().get("adapter"))
			return;
		// 将匹配的执行记录标记为采集成功
		String selectFields = "id, collectstatus";
		QFilter[] filters = getRecQFilter(ctx);
		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_schemeexecuterec", selectFields, filters);
		for (DynamicObject d : dos) {
			d.set("collectstatus", Integer.valueOf(CollectStatusEnum.SUCCESS.getValue()));
		}
		// The saved entity type is taken from the first loaded record, so an empty result must
		// skip the save.
		if (dos.length > 0) {
			SaveServiceHelper.save(dos[0].getDynamicObjectType(), dos);
		}
	}

	/**
	 * Every value except the organization comes from the first element of a context pair.
	 * Organizations match by number, and scenario is not part of the filter.
	 */
	public static QFilter[] getRecQFilter(IIntegrationContext ctx) {
		QFBuilder filters = new QFBuilder();
		filters.add("model", "=", ctx.getModel().p1);
		filters.add("scheme", "=", ctx.getScheme().p1);
		filters.add("fy", "=", ctx.getYear().p1);
		filters.add("period", "=", ctx.getPeriod().p1);
		filters.add("currency", "=", ctx.getCurrency().p1);
		filters.add("org.number", "in", ctx.getOrgNumbers());
		return filters.toArray();
	}

	/**
	 * Callbacks are skipped because rewriting the records here would reset copyexe to 0 and
	 * paramjson to a blank, and loadParam finds the record through those fields.
	 */
	private static void executeBefore(IIntegrationContext ctx) {
		if (ctx.getParam().getCustomParam() == null
				|| Boolean.TRUE.equals(ctx.getParam().getCustomParam().get("isMsCall"))) {
			return;
		}
		if (AdapterEnum.EASGL2IERP == ctx.getParam().getCustomParam().get("adapter")) {
			// 集成方案数据采集执行
			updateExeRec(ctx, 0L, " ");
		}
	}

	/**
	 * Performs an upsert for each organization in the parameters. A record that already exists for
	 * the organization number (the pair's second element) is reset to READY with the new copy id
	 * and JSON. Otherwise a new record is built with the organization's first pair element and the
	 * model, scheme, scenario, year, period and currency. Inserts and updates are saved in one
	 * transaction.
	 */
	private static void updateExeRec(IIntegrationContext ctx, Long copyexeid, String paramjson) {
		DynamicObject recObj = BusinessDataServiceHelper.newDynamicObject("bcm_schemeexecuterec");
		List<Pair<Long, String>> orgs = ctx.getParam().getOrgs();
		List<DynamicObject> insertList = new ArrayList();
		List<DynamicObject> updateList = new ArrayList();
		DynamicObject[] existCol = BusinessDataServiceHelper.load("bcm_schemeexecuterec",
				"id, org.id, org.number, collectstatus, modifydate, modifier, copyexe, paramjson",
				getRecQFilter(ctx));
		// Existing records are keyed by organization number, and if a number occurs twice, the
		// last loaded record wins.
		Map<String, DynamicObject> orgIdMap = new HashMap(16);
		if (existCol != null) {
			for (DynamicObject e : existCol) {
				orgIdMap.put(e.getString("org.number"), e);
			}
		}
		orgs.forEach(e -> {
			// The timestamp is taken per organization, so records from one call can differ
			// slightly in modifydate.
			Date currentDate = getCurrentDate();
			if (orgIdMap.get(e.p2) != null) {
				DynamicObject dynaObj = orgIdMap.get(e.p2);
				dynaObj.set("modifier", RequestContext.get().getUserId());
				dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
				dynaObj.set("copyexe", copyexeid);
				dynaObj.set("modifydate", currentDate);
				dynaObj.set("paramjson", paramjson);
				updateList.add(dynaObj);
			} else {
				DynamicObject dynaObj = new DynamicObject(recObj.getDynamicObjectType());
				dynaObj.set("id", orgIdMap.get(e.p2));
				dynaObj.set("model", ctx.getModel().p1);
				dynaObj.set("scheme", ctx.getScheme().p1);
				dynaObj.set("org", e.p1);
				dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
				dynaObj.set("modifier", RequestContext.get().getUserId());
				dynaObj.set("modifydate", currentDate);
				dynaObj.set("scenario", ctx.getScene().p1);
				dynaObj.set("fy", ctx.getYear().p1);
				dynaObj.set("period", ctx.getPeriod().p1);
				dynaObj.set("currency", ctx.getCurrency().p1);
				dynaObj.set("copyexe", copyexeid);
				dynaObj.set("paramjson", paramjson);
				insertList.add(dynaObj);
			}
		});
		// A failure in either save marks the transaction for rollback and is rethrown as a
		// KDBizException, so the inserts and updates of one call are kept or dropped together.
		TXHandle tx = TX.required();Throwable primaryError = null;
		try {
			try {
				if (insertList.size() > 0) {
					SaveServiceHelper.save(recObj.getDynamicObjectType(), insertList.toArray(new Object[0]));
				}
				if (updateList.size() > 0) {
					// updateList fills only from loaded records, so existCol is non-empty whenever
					// this save runs. Its first element supplies the entity type.
					if ((existCol != null) && (existCol.length > 0))
						SaveServiceHelper.save(existCol[0].getDataEntityType(), updateList.toArray(new Object[0]));
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		} catch (Throwable caught) {
			primaryError = caught;
			throw caught;
		} finally {
			// The transaction is always closed. If closing fails after an earlier error, the close
			// error is attached as suppressed so that the earlier error still propagates.
			if (tx != null) {
				if (primaryError != null) {
					try {
						tx.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					tx.close();
				}
			}
		}
	}

	/**
	 * srcsystype is required and only "EAS" is accepted. Without explicit schemes, the EAS
	 * base-data copy schemes are used, and data is copied first and preset data second. The method
	 * always returns null.
	 */
	public static Object syncBaseData(Map<String, Object> syncParam) {
		if (!syncParam.containsKey("srcsystype"))
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("未定义来源系统类型参数：%s", "IntegrationServiceHelper_4",
									"fi-bcm-business", new Object[0]),
							new Object[] { "srcsystype" }));
		if ("EAS".equals(syncParam.get("srcsystype"))) {
			if (syncParam.get("schemes") != null) {
				syncParam.put("schemes", syncParam.get("schemes"));
			} else {
				syncParam.put("schemes", SyncServiceHelper.getEASBDCopySchemes());
			}
			SyncServiceHelper.syncToDs(syncParam);
			SyncServiceHelper.syncPreset2Ds(syncParam);
		} else {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("未定义来源系统类型为%s的基础资料同步方法",
									"IntegrationServiceHelper_5", "fi-bcm-business", new Object[0]),
							new Object[] { syncParam.get("srcsystype") }));
		}
		return null;
	}

	/**
	 * Always names the two EAS balance tables and ignores the context.
	 */
	private static List<String> getSyncScheme(IIntegrationContext ctx) {
		List<String> schemes = new ArrayList<>();
		schemes.add("T_DS_ACCOUNTBALANCE");
		schemes.add("T_DS_ASSISTBALANCE");
		return schemes;
	}

	/**
	 * Returns null when the context has no member mappings, and that null is passed on as the copy
	 * filter. When mappings exist but none maps the entity dimension, it throws. With more than 20
	 * source organizations, "*" replaces the list, so 25 organizations give "*" and 3 give the
	 * list of 3.
	 */
	private static Map<String, Object> getSyncFilter(IIntegrationContext ctx) {
		SchemeConverter converter = new SchemeConverter();
		List<RelationModel> relations = converter.queryMemberMapping(ctx);
		if (relations.isEmpty()) {
			return null;
		}
		List<String> orgs = IntegrationUtil.batchQuerySrc(ctx, PresetConstant.ENTITY_DIM, relations);
		if (orgs.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("映射未设置该组织", "IntegrationServiceHelper_6", "fi-bcm-business", new Object[0]));
		}
		Map<String, Object> filter = new HashMap<>();
		filter.put("period", getFiscalPeriod(ctx));
		filter.put("orgunit", orgs.size() > 20 ? "*" : orgs);
		return filter;
	}

	/**
	 * Maps the period code to a two-digit closing month: quarters give their last month,
	 * half-years give 06 or 12, and a monthly code M_M05 gives 05. The result is the year code
	 * without its first two characters, followed by that month. Any other period type is rejected.
	 */
	private static String getFiscalPeriod(IIntegrationContext ctx) {
		String year = ctx.getYear().p2;

		// 获取到码值
		String period = ctx.getPeriod().p2;
		if (period.startsWith("M_M")) {
			period = period.replace("M_M", ""); // 月份
		} else if ("Q_Q1".equals(period)) {
			period = "03"; // 季度1
		} else if ("Q_Q2".equals(period) || "HF_HF1".equals(period)) {
			period = "06"; // 季度2 / 上半年
		} else if ("Q_Q3".equals(period)) {
			period = "09"; // 季度3
		} else if ("Q_Q4".equals(period) || "HF_HF2".equals(period)) {
			period = "12"; // 季度4 / 下半年
		} else {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("暂不支持该期间类型的采集：%s",
									"IntegrationServiceHelper_7", "fi-bcm-business", new Object[0]),
							period));
		}

		return year.substring(2) + period;
	}

	/**
	 * Current time in the JVM's default zone, converted to a Date.
	 */
	private static Date getCurrentDate() {
		return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * 按微服务回调中的执行编号，从集成方案执行记录还原采集参数
	 */
	private static Map<String, Object> loadParam(Map<String, Object> param) {
		// The callback map is copied first, so its keys remain unless the stored JSON overrides
		// them.
		Map<String, Object> result = new HashMap();
		result.putAll(param);
		// The callback's data entry must be a DynamicObject, and its number is matched against
		// copyexe.number on the scheme records.
		String exeNumber = ((DynamicObject) param.get("data")).getString("number");
		if (StringUtils.isEmpty(exeNumber)) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("微服务调用集成接口，参数[%s]中未定义",
									"IntegrationServiceHelper_8", "fi-bcm-business", new Object[0]),
							new Object[] { "exeNumber" }));
		}
		QFBuilder builder = new QFBuilder();
		builder.add("copyexe.number", "=", exeNumber);
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_schemeexecuterec", "collectstatus, paramjson",
				builder.toArray());
		if (dynaObj != null) {
			// READY and SUCCESS both restore the stored parameters. RUNNING and every other status
			// stop the callback with an error.
			CollectStatusEnum status = CollectStatusEnum.getEnum(dynaObj.getInt("collectstatus"));
			switch (status) {
			case READY:
				String paramJson = dynaObj.getString("paramjson");
				try {
					// Keys from the stored JSON override those from the callback. isMsCall and
					// adapter are then forced, so executeBefore skips and the switch in getContext
					// receives the enum EASGL2IERP.
					Map newP = JSONUtils.cast(paramJson, Map.class);
					result.putAll(newP);
					result.put("isMsCall", Boolean.valueOf(true));
					result.put("adapter", AdapterEnum.EASGL2IERP);
				} catch (IOException e) {
					throw new KDBizException(String.format("cast [%s] to Map error", new Object[] { paramJson }));
				}
				break;
			case RUNNING:
				throw new KDBizException(
						String.format(ResManager.loadKDString("方案正在执行",
								"IntegrationServiceHelper_9", "fi-bcm-business", new Object[0])));
			case SUCCESS:
				String paramjson = dynaObj.getString("paramjson");
				try {
					Map newP = JSONUtils.cast(paramjson, Map.class);
					result.putAll(newP);
					result.put("isMsCall", Boolean.valueOf(true));
					result.put("adapter", AdapterEnum.EASGL2IERP);
				} catch (IOException e) {
					throw new KDBizException(String.format("cast [%s] to Map error", new Object[] { paramjson }));
				}
				break;
			default:
				throw new KDBizException(String
						.format(ResManager.loadKDString("方案执行失败", "IntegrationServiceHelper_10", "fi-bcm-business", new Object[0])));
			}
		} else {
			// Raised when no record is linked to the execution number, whatever its status.
			throw new KDBizException(String.format(
					ResManager.loadKDString("%1$s:无采集状态为[%2$s]的集成方案数据采集执行记录",
							"IntegrationServiceHelper_11", "fi-bcm-business", new Object[0]),
					new Object[] { IntegrationServiceHelper.class.getName(), CollectStatusEnum.READY.getName() }));
		}
		return result;
	}

	/**
	 * Every row is validated before any row is built, so one bad row means nothing is saved.
	 */
	public static void writeLog(Map<String, Object> param) {
		List<Map<String, String>> data = (List<Map<String, String>>) param.get("data");
		check(data);
		doWriteLog(data);
	}

	/**
	 * 写日志
	 */
	private static void doWriteLog(List<Map<String, String>> data) {
		List<DynamicObject> waitSaveDyn = new ArrayList<>(data.size());
		// A new formatter is created per call because SimpleDateFormat keeps mutable parse state.
		// Parsing is lenient by default, so the sample "10:11:22.572" is accepted.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
		for (Map<String, String> temp : data) {
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_iseventlog");
			newDynamicObject.set("tracecode", temp.get("tracecode"));
			newDynamicObject.set("name", temp.get("name"));
			newDynamicObject.set("source", temp.get("source"));
			newDynamicObject.set("details", temp.get("details"));
			newDynamicObject.set("result", temp.get("result"));
			try {
				newDynamicObject.set("starttime", sdf.parse(temp.get("starttime")));
				newDynamicObject.set("endtime", sdf.parse(temp.get("endtime")));
			} catch (ParseException e) {
				throw new KDBizException(ThrowableHelper.toString(e));
			}
			waitSaveDyn.add(newDynamicObject);
		}
		if (waitSaveDyn.size() > 0) {
			// All rows are saved in a single call, and an empty list saves nothing.
			SaveServiceHelper.save(waitSaveDyn.toArray(new DynamicObject[waitSaveDyn.size()]));
		}
	}

	/**
	 * 参数检查
	 */
	private static void check(List<Map<String, String>> data) {
		if (data == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("没有需要保存的日志信息，请检查",
					"IntegrationServiceHelper_12", "fi-bcm-business", new Object[0]));
		}
		StringBuilder sBuilder = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
		String dataStartError;
		String dataEndError;
		int index = 1;
		// The field list is recreated for each row, so missing names never carry over between
		// rows.
		List<String> field = null;
		for (Map<String, String> temp : data) {
			field = new ArrayList<>();
			dataStartError = "";
			dataEndError = "";
			if (temp.get("tracecode") == null) {
				field.add("tracecode");
			}
			if (temp.get("name") == null) {
				field.add("name");
			}
			if (temp.get("source") == null) {
				field.add("source");
			}
			if (temp.get("details") == null) {
				field.add("details");
			}
			if (temp.get("result") == null) {
				field.add("result");
			}
			if (temp.get("starttime") == null) {
				field.add("starttime");
			} else {
				try {
					sdf.parse(temp.get("starttime"));
				} catch (ParseException e) {
					dataStartError = String.format(
							ResManager.loadKDString("第%d行，starttime 日期格式不规范（yyyy-MM-dd HH:mm:ss.SS）；",
									"IntegrationServiceHelper_13", "fi-bcm-business", new Object[0]),
							index);
				}
			}
			if (temp.get("endtime") == null) {
				field.add("endtime");
			} else {
				try {
					sdf.parse(temp.get("endtime"));
				} catch (ParseException e) {
					dataEndError = String.format(
							ResManager.loadKDString("第%d行，endtime 日期格式不规范（yyyy-MM-dd HH:mm:ss.SS）；",
									"IntegrationServiceHelper_14", "fi-bcm-business", new Object[0]),
							index);
				}
			}
			if (field.size() > 0) {
				sBuilder.append(String.format(ResManager.loadKDString("第%d行，%s 字段缺失；",
						"IntegrationServiceHelper_15", "fi-bcm-business", new Object[0]), index, field));
			}
			sBuilder.append(dataStartError);
			sBuilder.append(dataEndError);
			index++;
		}
		if (sBuilder.length() > 0) {
			throw new IllegalArgumentException(sBuilder.toString());
		}
	}

	/**
	 * Builds two complete rows with valid timestamps and sends them through writeLog, so both pass
	 * check and are saved.
	 */
	public static void main(String[] args) {
		Map<String, Object> mockData = new HashMap<>();
		List<Map<String, String>> dataList = new ArrayList<>(2);
		for (int i = 0; i < 2; i++) {
			Map<String, String> dataMap = new HashMap<>();
			dataMap.put("tracecode", "test02" + i);
			dataMap.put("name", "test02" + i);
			dataMap.put("source", "EIP");
			dataMap.put("details", "test02" + i);
			dataMap.put("result", "0");
			dataMap.put("starttime", "2019-01-12 10:11:22.572");
			dataMap.put("endtime", "2019-01-12 10:11:22.576");
			dataList.add(dataMap);
		}
		mockData.put("data", dataList);
		JSONObject.toJSONString(mockData);
		writeLog(mockData);
	}
}
