/*
 * Runs adjustment operations on a background thread while tracking them in a saved
 * bcm_adjustprogressentity record. excuteInThread saves the record first, returns it straight away
 * and lets the worker run the operation through an AdjRecordLog. When the worker finishes it
 * derives the final status and counts, saves the record, clears the progress cache and may write
 * an app log. updateAdjLogCache, getAdjLogFromCache and releaseAdjLogCache keep interim success
 * and error counts in the app cache, keyed by record id, and the detail form reads them from
 * there. The file also batches adjustment ids, loads adjustment headers together with their entry
 * rows, and drives the share operation through validators before the entries are created.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustShareCheckValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class AdjustOperationThreadHelper {
	
	/**
	 * 创建执行进度记录，并在线程中执行操作，结束后更新进度记录
	 * 
	 * @param adjustOperTypeEnum
	 * @param params
	 * @param op
	 * @return
	 */
	public static DynamicObject excuteInThread(AdjustOperTypeEnum adjustOperTypeEnum, Map<String, Object> params,OperationRunable op) {
		
		// Each of these keys must hold a non-null Long. Unboxing a null or casting another type
		// fails before any record is saved.
		long model = (Long) params.get("model"), scene = (Long) params.get("scenario"), year = (Long) params.get("year"), period = (Long) params.get("period");
		//创建一个调整操作进度表，记录调整操作的类型等
		DynamicObject record =createAdjustOperRecord(adjustOperTypeEnum, model, scene, year, period,op.getCount());
		
		// The caller gets the same record object back at once, and the worker thread keeps
		// changing it.
		ThreadPoolService.runInAdjustOperThread(()->{
			try {
				AdjRecordLog log = new AdjRecordLog();
				log.loadRecord(record);
				log.startLog();
				op.run(params,log);
				log.endLog();
				
			}catch (Throwable e) {
				// Any failure wipes the success count, so the finally block below marks the run as
				// an error whenever count is above zero.
				record.set("status", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
				record.set("failedlog", record.getString("failedlog")+AdjustmentServiceHelper.toString_Adj(e));
				record.set("successcount", 0);
				if(op.getCount()>0)
					record.set("count", op.getCount());
			}finally {
				// Sets the final status from the counts alone. For example, count 10 with
				// successcount 7 gives error status and errorcount 3. Count 10 with successcount
				// 10 gives success and errorcount 0.
				if(record.getInt("count")<=record.getInt("successcount") ) {//执行成功
					record.set("successcount", record.getInt("count"));
					record.set("status", Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
				}
				else {
					record.set("status", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
				}
				
				record.set("errorcount", record.getInt("count")-record.getInt("successcount"));
				record.set("endtime", TimeServiceHelper.now());
				SaveServiceHelper.update(record);
				// Once the record is saved, the cached interim counts are dropped, and readers
				// fall back to the saved record.
				releaseAdjLogCache(record.getLong("id"));
				
				// Flow-controlled and delete operations write an app log only when failure text
				// exists. Every other operation type always writes one.
				if ((!adjustOperTypeEnum.isFlowControl() && adjustOperTypeEnum != AdjustOperTypeEnum.DELETEOPERATION)
						|| StringUtils.isNotEmpty(record.getString("failedlog"))) {
					ILogService logService = ServiceFactory.getService(ILogService.class);
					AppLogInfo logInfo = OperationLogUtil.buildLogInfo(adjustOperTypeEnum.getName(), record.getString("failedlog"), model, "bcm_rptadjustentry_list");
					logService.addLog(logInfo);
				}
			}
		});
		
		return record;
	}
	
	
	

	/**
	 * Creates the record with status "1", a new global id and the start time, and saves it
	 * straight away.
	 */
	public static DynamicObject createAdjustOperRecord(AdjustOperTypeEnum oper, long model, long scenario, long year, long period, int count) {
		long id = GlobalIdUtil.genGlobalLongId();
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_adjustprogressentity");
		record.set("id", id);
		record.set("count", count);
		record.set("userid", RequestContext.get().getUserId());
		record.set("operationtype", oper.getValue());
		record.set("model", model);
		record.set("status", "1");
		record.set("begintime", TimeServiceHelper.now());
		record.set("scenario", scenario);
		record.set("year", year);
		record.set("period", period);
		// 保存
		SaveServiceHelper.save(new DynamicObject[] {record});
		return record;
	}
	
	
	//打开调整进度查看页面
	public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum continueoperation,Map<String, Object> f7Map,CloseCallBack closedcallback) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_process");
		param.setCaption(ResManager.loadKDString("调整抵销分录操作进度", "AdjustOperationThreadHelper_0", "fi-bcm-business", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.Modal);

		// The model is passed under "KEY_MODEL_ID" and the other scope values under their own
		// names.
		param.setCustomParam("KEY_MODEL_ID", f7Map.get("model"));
		param.setCustomParam("scenario", f7Map.get("scenario"));
		param.setCustomParam("year", f7Map.get("year"));
		param.setCustomParam("period", f7Map.get("period"));
		param.setCustomParam("operationtype", continueoperation.getValue());
		param.setCloseCallBack(closedcallback);
		view.showForm(param);
	}
	
	/**
	 * 共享操作
	 * @param f7Map
	 * @param iscover
	 * @param commonSettingOrgs
	 * @param paramMap
	 */
	public static void shareAdjustOperation(Map<String, Object> f7Map,boolean iscover,Multimap<Long, Long> commonSettingOrgs,Map<String, Object> paramMap) {
		// Copies the scope into paramMap so the share helper gets the model, scenario, year and
		// period along with the caller's own parameters.
		paramMap.putAll(f7Map);
		if(commonSettingOrgs.keySet().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("不存在可共享的分录。", "AdjustOperationThreadHelper_1", "fi-bcm-business", new Object[0]));
		}
		excuteInThread(AdjustOperTypeEnum.SHAREOPERATION, f7Map, new OperationRunable() {
			
			@Override
			public int getCount() {
				// The progress count is the number of distinct entry ids, not the number of org
				// pairs.
				return commonSettingOrgs.keySet().size();
			}
			
			@Override
			public void run(Map<String, Object> f7Map,AdjRecordLog adjLog) {
				// This is a live view of the multimap keys, so removing an id here also removes
				// its org entries from commonSettingOrgs.
				Set<Long> ids = commonSettingOrgs.keySet();
				OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator((Long) f7Map.get("model"), new ArrayList<>(ids), (e)->{
					e.setValidateResult(new OperationResult());
					e.setAdjLog(adjLog);
					e.getCtx().addUserObject("selectorgid", paramMap.get("selectorgid"));
					e.getCtx().addUserObject("commonSettingOrgs", commonSettingOrgs);
					e.setOperationKey(AdjustOperTypeEnum.SHAREOPERATION.getOperation());
					e.addValidator(new AdjustShareCheckValidator());
					e.addValidator(new AdjustCheckDataNotNullValidator());
					e.addValidator(new AdjustCheckDimMemValidator());
					e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
				});
				// Records the number of entries that passed validation first, so the progress
				// shows something if share creation fails.
				adjLog.setSuccessConut(tempResult.getSuccessPkIds().size());
				if(tempResult.getSuccessPkIds().size()>0 ) {
					// Keeps only validated ids, so the share helper works only on entries that
					// passed every validator.
					ids.removeIf(pk->!tempResult.getSuccessPkIds().contains(pk));
					//调用公共设置操作
					CslSchemeAdjustShareHelper helper = new CslSchemeAdjustShareHelper(commonSettingOrgs,iscover,true, paramMap,adjLog);
					OperationResult operationResult = helper.createShareEntry(paramMap);
					if(operationResult.getAllErrorInfo()!=null && operationResult.getAllErrorInfo().size()>0) {
						//异常的要从成功列表里移除
						operationResult.getAllErrorInfo().stream().forEach(e->{
							tempResult.addErrorInfo(e);
							tempResult.getSuccessPkIds().remove(e.getPkValue()) ;
						});
					}
					
					// The final success count is the share helper's own success count, which
					// replaces the earlier validation count.
					adjLog.setSuccessConut(operationResult.getSuccessPkIds().size());
				}
			}
		});
	}


	/**
	 * Batch size used by groupList.
	 */
	private static Integer defaultLimit = 2000;
	private final static String ADJLOGCACHESIGN = "BCM-AdjRecordLog-";

	/**
	 * Uses load type 0 by passing 0 as the second constructor argument.
	 */
	public static void iterator(List pkids, boolean isBatch, AdjConsumer consumer) {
		AdjustOperQueryParam adjustOperQueryParam = new AdjustOperQueryParam(isBatch,0);
		iterator(pkids, adjustOperQueryParam, consumer);
	}

	public static void iterator(List pkids, AdjustOperQueryParam queryParam, AdjConsumer consumer) {

		groupAdjustList(pkids, queryParam, (adjustDys, adjustDatas) -> {
			adjustDys.forEach(p -> {
				// The entry rows can be null when a header has none. Each group is removed once
				// consumed, which shrinks the map as the loop runs.
				consumer.accept(p, adjustDatas.get(p.getLong("id")));
				// 消费完就移除出集合
				adjustDatas.remove(p.getLong("id"));
			});
		});

	}

	/**
	 * 按分组查询方式加载调整数据和调整分录上的数据
	 * @param pkids 调整数据id
	 * @param adjustOperQueryParam
	 * @param queryAdjust
	 */
	public static void groupAdjustList(List pkids, AdjustOperQueryParam adjustOperQueryParam, AdjGroupByConsumer queryAdjust) {

		// Each batch runs its own header query and its own entry query.
		Map<Integer, List> groupMap = groupList(pkids, adjustOperQueryParam.isBatch());
		groupMap.forEach((index, idSet) -> {
			List<DynamicObject> adjustDys = new ArrayList<>(idSet.size());
			Map<Long, List<DynamicObject>> adjustDataDys = null;
			// Type 0 loads full headers from metadata. Type 1 loads only the chosen fields. Type 2
			// returns plain query rows. Type 3 loads headers and queries only the entry rows of
			// the model in its default currency. Any other type passes an empty header list and a
			// null map.
			switch (adjustOperQueryParam.getLoadType()) {
				case 0 : {
					Collections.addAll(adjustDys, BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust")));
					// Entry rows are grouped by the id of their parent adjustment.
					adjustDataDys = Arrays.stream(
						BusinessDataServiceHelper.load("bcm_rptadjustdata", adjustOperQueryParam.getEntryFieldStr(), new QFilter("adjust", "in", idSet).toArray()))
						.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
					break;
				}
				case 1 : {
					Collections.addAll(adjustDys, BusinessDataServiceHelper.load("bcm_rptadjust", adjustOperQueryParam.getAdjustFieldStr(), new QFilter("id", "in", idSet).toArray()));
					adjustDataDys = Arrays.stream(
						BusinessDataServiceHelper.load("bcm_rptadjustdata", adjustOperQueryParam.getEntryFieldStr(), new QFilter("adjust", "in", idSet).toArray()))
						.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
					break;
				}
				case 2 : {
					adjustDys.addAll(QueryServiceHelper.query("bcm_rptadjust", adjustOperQueryParam.getAdjustFieldStr(), new QFilter("id", "in", idSet).toArray()));
					adjustDataDys =
						QueryServiceHelper.query("bcm_rptadjustdata", adjustOperQueryParam.getEntryFieldStr(), new QFilter("adjust", "in", idSet).toArray()).stream()
							.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
					break;
				}
				case 3 : {
					Collections.addAll(adjustDys, BusinessDataServiceHelper.load("bcm_rptadjust", adjustOperQueryParam.getAdjustFieldStr(), new QFilter("id", "in", idSet).toArray()));
					adjustDataDys =
						QueryServiceHelper.query("bcm_rptadjustdata", adjustOperQueryParam.getEntryFieldStr(),
							new QFilter("model", "=", adjustOperQueryParam.getModelId()).and("isdefaultcurrency", "=", "1").and("adjust", "in", idSet).toArray()).stream()
							.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
					break;
				}
			}

			queryAdjust.accept(adjustDys, adjustDataDys);
		});
	}


	/**
	 * 集合分组
	 * @param pkids
	 * @param isBatch
	 * @return
	 */
	public static Map<Integer, List> groupList(List pkids, boolean isBatch) {
		// Each batch is keyed by its start offset. For example, 4500 ids give keys 0, 2000 and
		// 4000, and the last batch holds 500 ids.
		Map<Integer, List> map = new HashMap<>();
		if (isBatch) {
			int listSize = pkids.size();
			int toIndex = defaultLimit;
			for (int i = 0; i < pkids.size(); i += defaultLimit) {
				// Only the last, partial batch shortens toIndex, so subList never runs past the
				// list size.
				if (i + defaultLimit > listSize) {
					toIndex = listSize - i;
				}
				// The batches are subList views of pkids, so changing pkids while they are in use
				// is not allowed.
				List newList = pkids.subList(i, i + toIndex);
				map.put(i, newList);
			}
		} else {
			// Without batching, the whole list forms one group under key 0.
			map.put(0, pkids);
		}
		return map;
	}


	public interface AdjGroupByConsumer {

		void accept(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas);

	}
	
	/**
	 * 展示执行信息详情
	 * @param view
	 * @param logId
	 */
	public static void showDetailLogForm(IFormView view,long logId) {
		
		// The shown counts come from the app cache while the operation runs, and from the saved
		// record afterwards.
		DynamicObject record = getAdjLogFromCache(logId);
		
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("执行信息", "AdjustOperationThreadHelper_2", "fi-bcm-business", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("operationtype", record.getString("operationtype"));
		param.setCustomParam("status", record.getString("status"));
		param.setCustomParam("log", record.getString("failedlog"));
		param.setFormId("bcm_adjustprogress_tip");
		view.showForm(param);
	}

	public static void updateAdjLogCache(DynamicObject record){
		Map<String,Object>  redis_Sign = new HashMap<>();
		redis_Sign.put("successcount",record.getInt("successcount"));
		redis_Sign.put("errorcount",record.getInt("errorcount"));
		// Only the success and error counts go to the cache. The status and log text are read from
		// the saved record.
		AppCacheServiceHelper.put(ADJLOGCACHESIGN+record.getString("id"), ObjectSerialUtil.toByteSerialized(redis_Sign));
	}

	public static DynamicObject getAdjLogFromCache(Long recordId){
		String cache = (String) AppCacheServiceHelper.get(ADJLOGCACHESIGN+recordId);
		DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(recordId, "bcm_adjustprogressentity");
		// Cached counts override the loaded record's own counts when they are present.
		if(StringUtils.isNotEmpty(cache)) {
			Map<String,Object> result =(Map<String, Object>)ObjectSerialUtil.deSerializedBytes(cache);
			log.set("successcount",result.get("successcount"));
			log.set("errorcount",result.get("errorcount"));
		}
		return log;
	}

	public static void releaseAdjLogCache(Long recordId){
		AppCacheServiceHelper.remove(ADJLOGCACHESIGN+recordId);
	}

	
	
	
	
	
	
	
}
