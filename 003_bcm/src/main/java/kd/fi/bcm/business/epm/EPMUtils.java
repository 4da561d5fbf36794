package kd.fi.bcm.business.epm;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EPMUtils {
    public static String getEPMUrl(String appId, long modelId, JSONObject reportObject) {
        // The string app id must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        return getEPMUrl(Integer.valueOf(appId), modelId, reportObject);
    }

    public static String getEPMUrl(Integer appId,long modelId,JSONObject reportObject){
        String epmUrl = "EPMClient://";
        // 构造EPM请求参数
        JSONObject epmObject = new JSONObject();
        // 当前用户的session token
        epmObject.put("AccessToken", RequestContext.get().getGlobalSessionId());
        // 跳转插件url
        epmObject.put("Url", RequestContext.get().getClientFullContextPath());
        // 所属数据中心，这里是当前数据中心
        epmObject.put("AccountId", RequestContext.get().getAccountId());
        // 当前用户id
        epmObject.put("UserId", RequestContext.get().getCurrUserId());
        // 当前语言
        epmObject.put("Lang", RequestContext.get().getLang().name());
        // EPM的应用id
        epmObject.put("AppId", appId);
        // EPM的模型id
        epmObject.put("ModelId", modelId);
        epmObject.put("Report", reportObject);
        // Base64处理epmObject对象作为参数，首先要toJSONString，然后getBytes(charset)编码字符集
        epmUrl = epmUrl + new String(Base64.getEncoder().encode(epmObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return epmUrl;
    }
}
