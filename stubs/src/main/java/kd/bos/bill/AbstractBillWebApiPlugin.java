// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public abstract class AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(null);
    }

    public ApiResult doCustomService(WebApiContext ctx) {
        return doCustomService(ctx.getData());
    }
}
