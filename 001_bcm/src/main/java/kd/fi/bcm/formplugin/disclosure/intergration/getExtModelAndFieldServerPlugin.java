/*
 * Web API plugin whose service logs the request data as JSON and then always returns a failure
 * result with the message "Interface has been deprecated!" and code "000001", whatever it
 * receives.
 */
package kd.fi.bcm.formplugin.disclosure.intergration;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * 扩展字段相关实现
 */
public class getExtModelAndFieldServerPlugin extends AbstractBillWebApiPlugin {

	private final static Log log = LogFactory.getLog(getExtModelAndFieldServerPlugin.class);

	/**
	 * Unwraps the request data from the context and passes it to the map overload.
	 */
	public ApiResult doCustomService(WebApiContext ctx) {
		return doCustomService(ctx.getData());
	}

	public ApiResult doCustomService(Map<String, Object> data) {
		log.info("into getExtModelAndFieldServerPlugin " + JacksonUtils.toJson(data));

		return ApiResult.fail("Interface has been deprecated!", "000001");
	}
}
