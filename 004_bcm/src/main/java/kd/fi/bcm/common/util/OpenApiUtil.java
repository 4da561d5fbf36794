/*
 * Reads a user's open API configuration from the platform service and exposes its organization
 * filter flag. getAuthStatus fetches the configuration for a URL through getOpenApiConfig and
 * reads the org_author_filter entry. A failed service call is logged and yields an empty map, so
 * the flag then reads as false.
 */
package kd.fi.bcm.common.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description openApi 工具类
 */
public class OpenApiUtil {

    public final static String ORG_AUTHOR_FILTER = "org_author_filter";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,OpenApiUtil.class);
    /**
     * @description 返回用户是否开启组织过滤
     */
    public static boolean getAuthStatus(String url) {
        Map<String, Object> config = OpenApiUtil.getOpenApiConfig(url);
        // A missing entry means false. Otherwise the value's text is parsed, so only "true" in any
        // letter case gives true.
        if (config.get(OpenApiUtil.ORG_AUTHOR_FILTER) == null) {
            return false;
        }
        return Boolean.parseBoolean(config.get(OpenApiUtil.ORG_AUTHOR_FILTER).toString());
    }

    /**
     * @description 调用平台OpenApiEntityService
     */
    public static Map<String, Object> getOpenApiConfig(String url) {
        try{
            return (Map<String, Object>) DispatchServiceHelper.invokeService(
                    "kd.bos.openapi.servicehelper",
                    "bos",
                    "OpenApiEntityService",
                    "getUserConfig",
                    new Object[]{url});
        }catch(Exception e) {
            log.error(String.format("调用平台微服务OpenApiEntityService出错，url=%s",url),e);
        }
        return Collections.emptyMap();
    }




}
