/*
 * Exposes integration runs as service calls. Two entry points tag the parameter map with
 * "isMsCall" and run the integration or submit a scheme task. Their result is returned as JSON, or
 * as an empty string when it is null. Log writing is passed straight to the helper. Another entry
 * point runs the integration with a fixed adapter and returns the table as JSON. The push entry
 * point loads a helper class by name and calls its query method reflectively.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 集成服务接口实现
 *
 */
public class IntegrationMsServiceImpl implements IntegrationMsService {

    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

	@Override
    public String execute(Map<String, Object> param) {
    		String json = "";
    		Object result = null;
        // A null map is replaced so the flag can be added; a non-null caller map is modified in
        // place.
        if (param == null) {
        		param = new HashMap<>();
        }
        try {
        		param.put("isMsCall", Boolean.TRUE);
        		result = IntegrationServiceHelper.execute(param);
            // Only the JSON step throws IOException; it is rethrown unchecked with a deep string
            // form of the result.
            json = result == null ? "" : JSONUtils.toString(result);
        } catch (IOException e) {
            throw new RuntimeException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(result)), e);
        }
        return json;
    }

    @Override
    public void writeLog(Map<String, Object> param) {
        IntegrationServiceHelper.writeLog(param);
    }



    @Override
    public String executeScheme(Map<String, Object> param){
		String json = "";
		Object result = null;
		// Same null handling and flagging as execute, but the task goes through the scheme
		// dispatcher.
		if (param == null) {
			param = new HashMap<>();
		}
		try {
			param.put("isMsCall", Boolean.TRUE);
			result = IntegrateDispatcher2.submitTaskByExecute(param);
			json = result == null ? "" : JSONUtils.toString(result);
		} catch (IOException e) {
			throw new RuntimeException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(result)), e);
		}
		return json;
	}
    
    /**
	 * 通过微服务的方式处理CQEAS集成
	 */
	@Override
	public String integrateCQ2EAS(Map<String, Object> param) {
		// 日志记录
		log.startWatch();
		log.debug("QC2EAS-Param:" + ObjectSerialUtil.toJson(param));
		// 调用逻辑
		Map<String, Object> filter = new HashMap<>();
		// The parameters are copied so that the adapter key is not written into the caller's map.
		filter.putAll(param);
		filter.put("adapter", AdapterEnum.IERP2EASCSL);
		// Unchecked cast: the helper's result must be a list of row maps for this adapter.
		List<Map<String, Object>> table = (List<Map<String, Object>>)IntegrationServiceHelper.execute(filter);
		// 结果处理
		return ObjectSerialUtil.toJson(table);
	}
	
	/**
	 * 推送合并数据数据到第3方
	 */
	private static final String CLASSS_PATH = "kd.fi.bcm.formplugin.intergration.pusheasrpt.PushRpt2EasMsServiceHelper";
	/**
	 * The loaded class must have a public no-argument constructor and a public query method that
	 * takes a Map.
	 */
	private static final String METHOD_NAME = "query";
	
	@Override
	public String executePush2EAS(Map<String, Object> param) {
		// 日志记录
		log.startWatch();
		log.info("executePush2EAS-Param:" + ObjectSerialUtil.toJson(param));
		// 调用逻辑
		List<Map<String, Object>> table ;
		try {
			// The class is resolved at call time, so a missing class or method only fails when
			// this method is invoked.
			Class<?> clazz = Class.forName(CLASSS_PATH);
	        Object obj = clazz.newInstance();
	        Method method  = clazz.getMethod(METHOD_NAME, Map.class);
	        table =  (List<Map<String, Object>>)method.invoke(obj,param);
		} catch ( Exception e) {
			// Every failure, including an exception thrown inside query, is rethrown as a business
			// exception carrying the first cause's message.
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		// 结果处理
		log.info("executePush2EAS-table:" + ObjectSerialUtil.toJson(table));
		return ObjectSerialUtil.toJson(table);
	}

}
