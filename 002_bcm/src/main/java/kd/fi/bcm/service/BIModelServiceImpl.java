/*
 * Loads a helper class by name at runtime and reflectively calls its no-argument getModels.
 */
package kd.fi.bcm.service;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BIModelServiceImpl implements BIModelService{
	
	private static final String CLASS_PATH = "kd.fi.bcm.formplugin.intergration.bifetch.BIReportFetchMsServiceHelper";
	private static final String METHOD = "getModels";

	@Override
	public Map<String, Object> getModels() {
		try {
			// The class must be on the classpath with a public no-argument constructor.
			Class<?> c = Class.forName(CLASS_PATH);
			Object o = c.newInstance();
			Method method = c.getMethod(METHOD);
			Map<String, Object> result = (Map<String, Object>) method.invoke(o);
			return result;
		}catch(Exception e) {
			// Any reflection or invocation failure becomes a KDBizException carrying the cause
			// message.
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}

	}

}
