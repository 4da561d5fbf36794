/*
 * Builds a URL that opens a form by id with custom parameters. The domain URL with "?formId=" goes
 * through session-token encryption, and a "#/dform?formId=" fragment carrying URL-encoded JSON
 * params is appended after it.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * web office 的url工具类
 * 
 */
public class WpsPluginUrlHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginUrlHelper.class);

    /**
     * 构造URL
     *
     * @param formId 表单id
     * @param params 页面参数
     */
    public static String buildUrl(String formId, Map<String, Object> params) {
        StringBuilder formUrl = new StringBuilder();
        StringBuilder dFormUrl = new StringBuilder();
        formUrl.append("?formId=").append(formId);
        dFormUrl.append("#/dform?formId=").append(formId);
        String customParams = "";
        // Null or empty params, or a failed encoding, leave customParams out of the fragment. A
        // failed encoding is only logged.
        if ((null != params) && (!params.isEmpty())) {
            try {
                customParams = URLEncoder.encode(SerializationUtils.toJsonString(params), "utf-8");
            } catch (Exception e) {
                logger.error("dm WpsPlugin URLEncoder fail", e);
            }
            if (StringUtils.isNotBlank(customParams)) {
                dFormUrl.append("&customParams=").append(customParams);
            }
        }
        String domainUrl = UrlService.getDomainContextUrl();
        // addSlash is applied to the domain URL before "?formId=" is appended.
        domainUrl = RevProxyUtil.addSlash(domainUrl);
        StringBuilder url = new StringBuilder();
        url.append(domainUrl).append(formUrl);

        try {
            // Inserting at position 0 puts the encrypted base URL before the fragment, e.g.
            // "<encrypted>#/dform?formId=x&customParams=...". An encoding exception returns an
            // empty string.
            return dFormUrl.insert(0, EncreptSessionUtils.encryptTokenLoinSession(url.toString())).toString();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
