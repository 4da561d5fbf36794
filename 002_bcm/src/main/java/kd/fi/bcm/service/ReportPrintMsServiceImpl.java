/*
 * Hands print-URL generation to a class loaded by name at runtime, creating a new instance on each
 * call and invoking its getPrintUrls(Map) method through reflection.
 */
package kd.fi.bcm.service;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class ReportPrintMsServiceImpl implements ReportPrintMsService {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,ReportPrintMsServiceImpl.class);

	private static final String reflectionReportPrintMsServiceImplPath = "kd.fi.bcm.formplugin.api.ReflectionReportPrintMsServiceImpl";

	@Override
	public Map<String, String> getPrintUrls(Map<String, Object> reportParamObject) {
		Map<String, String> printUrls = Maps.newHashMap();
		try {
			Class aClass = Class.forName(reflectionReportPrintMsServiceImplPath);
			Object obj = aClass.newInstance();
			Method getPrintUrls = ReflectionUtils.findMethod(aClass,"getPrintUrls",new Class[]{Map.class});
			// The returned object is cast unchecked; whatever map the loaded class builds is
			// passed back unchanged.
			printUrls = (Map<String, String>) ReflectionUtils.invokeMethod(getPrintUrls, obj, new Object[]{reportParamObject});
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException e){
			logger.error("打印接口 --" +e);
		}

		return printUrls;
	}
}
