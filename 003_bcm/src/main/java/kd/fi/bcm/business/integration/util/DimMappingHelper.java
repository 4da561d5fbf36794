/*
 * Serves dimension mapping by saving bcm_srcdimbasedata records and by logging in to a remote
 * environment over HTTP. A login first posts the app id and a secret to /api/getAppToken.do; the
 * secret is read once from a bundled properties file. It then posts the returned app token with
 * the user to /api/login.do and returns the access_token. Both replies go through
 * extractResponseData, which throws on any state other than success. A failure in either step is
 * logged with url, account and mobile, then rethrown as a KDBizException carrying the localized
 * login-failed message.
 */
package kd.fi.bcm.business.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * description: api for dimension mapping
 */
public class DimMappingHelper {

    private static final Log LOG = LogFactory.getLog(DimMappingHelper.class);

    private static final String CUR_APP = "fi-bcm-business";

    /**
     * Connect and read timeouts handed to every postjson call in this class.
     */
    private static final int HTTP_CONN_TIMEOUT = 3000;
    private static final int HTTP_READ_TIMEOUT = 10000;

    /**
     * Header map sent with every request; nothing in this class adds entries, so it stays empty.
     */
    private static Map<String, String> REST_HEADER = new HashMap<>(8);

    /**
     * App secret loaded lazily by getThirdAppPassword; volatile so the double-checked read sees a
     * fully assigned value from another thread.
     */
    private static volatile String APP_SECU = null;

    /**
     * buildObj carries the values, while srcdimDynObj is created only to supply the entity type
     * that SaveServiceHelper.save needs. Each call saves the built object; nothing here first
     * looks for a row with the same number.
     */
    public static void synchSrcdimBasedata(String number, String name, String entitynumber, String tracenumber,
        Long syssource, int srcSysType, int adapter) {
        DynamicObject buildObj = BusinessDataServiceHelper.newDynamicObject("bcm_srcdimbasedata");
        buildObj.set("number", number);
        buildObj.set("name", name);
        buildObj.set("entitynumber", entitynumber);
        buildObj.set("syssource", syssource);
        buildObj.set("systype", srcSysType);
        buildObj.set("adapter", adapter);
        buildObj.set("tracenumber", tracenumber);

        DynamicObject srcdimDynObj = BusinessDataServiceHelper.newDynamicObject("bcm_srcdimbasedata");

        SaveServiceHelper.save(srcdimDynObj.getDynamicObjectType(), new Object[] {buildObj});
    }

    /**
     * get remote login token
     * 
     * @param targetDomainContextUrl the host of target env
     * @param accountId its accountId same with srcenv
     * @param loginUserMobile login userphone
     * @return remote token
     */
    public static String getLoginToken(String targetDomainContextUrl, String accountId, String loginUserMobile) {
        // The app token must come first because the login request carries it. The catch covers
        // both HTTP calls and the KDBizException from extractResponseData, so callers always get
        // the localized login-failed error with the original exception as its cause.
        try {
            String appToken = getAppToken(targetDomainContextUrl, accountId);
            return getAccessToken(targetDomainContextUrl, accountId, appToken, loginUserMobile);
        } catch (Exception e) {
            LOG.error(String.format("failed_remote_login: url: %s, accountId: %s, loginMobile: %s",
                targetDomainContextUrl, accountId, loginUserMobile), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(loginRemoteFailed()));
        }
    }

    /**
     * get remote login token with loginPassword
     *
     * @param targetDomainContextUrl the host of target env
     * @param loginUserMobile login userphone
     * @param passWord account login userpassword
     * @return remote token
     */
    public static String getLoginTokenWithPass(String targetDomainContextUrl, String accountId, String loginUserMobile, String passWord) {
        // Same two steps as getLoginToken, but the login body carries the password and logintype 2
        // in place of usertype Mobile.
        try {
            String appToken = getAppToken(targetDomainContextUrl, accountId);
            return getAccessToken(targetDomainContextUrl, accountId, appToken, loginUserMobile, passWord);
        } catch (Exception e) {
            LOG.error(String.format("failed_remote_login: url: %s, accountId: %s, loginMobile: %s",
                    targetDomainContextUrl, accountId, loginUserMobile), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(loginRemoteFailed()));
        }
    }


    private static String getAccessToken(String targetDomainContextUrl, String accountId, String appToken,
        String loginUserMobile, String passWord) throws IOException {
        // tenantid is sent empty and accountId is passed through unchanged; the reply's data map
        // should hold access_token, and a missing key returns null rather than failing.
        Map<String, Object> requestBody = new HashMap<>(5);

        requestBody.put("user", loginUserMobile);
        requestBody.put("password", passWord);
        requestBody.put("apptoken", appToken);
        requestBody.put("tenantid", "");
        requestBody.put("accountId", accountId);
        requestBody.put("logintype", "2");

        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/login.do", REST_HEADER,
            JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        return (String)extractResponseData(response).get("access_token");
    }


    private static String getAppToken(String targetDomainContextUrl, String accountId) throws IOException {
        // The secret comes from getThirdAppPassword, so the first call here triggers the one-time
        // properties read; the returned data map should hold app_token.
        Map<String, Object> requestBody = new HashMap<>(6);

        requestBody.put("appId", "YOUR_APP_ID");
        requestBody.put("appSecuret",getThirdAppPassword());
        requestBody.put("tenantid", "");
        requestBody.put("accountId", accountId);
        requestBody.put("language", "zh_CN");

        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/getAppToken.do", REST_HEADER,
            JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);

        return (String)extractResponseData(response).get("app_token");
    }

    /**
     * get remote login token
     *
     * @param targetDomainContextUrl the host of target env
     * @param accountId its accountId same with srcenv
     * @param loginUserMobile login userphone
     * @return remote token
     */
    private static String getAccessToken(String targetDomainContextUrl, String accountId, String appToken,
                                         String loginUserMobile) throws IOException {

        // Mobile login: the body names the user by mobile with usertype Mobile and sends no
        // password.
        Map<String, Object> requestBody = new HashMap<>(5);

        requestBody.put("user", loginUserMobile);
        requestBody.put("apptoken", appToken);
        requestBody.put("tenantid", "");
        requestBody.put("accountId", accountId);
        requestBody.put("usertype", "Mobile");

        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/login.do", REST_HEADER,
                JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);

        return (String)extractResponseData(response).get("access_token");
    }


    /**
     * get third app password
     * 
     * @return third app password
     */
    private static String getThirdAppPassword() {

        // Double-checked locking: the outer test skips the lock once the secret is set, and the
        // inner test stops two waiting threads from both loading the file.
        if (Objects.isNull(APP_SECU)) {
            synchronized (DimMappingHelper.class) {
                if (Objects.isNull(APP_SECU)) {
                    Properties p = new Properties();
                    // The properties file is resolved through OlapServiceHelper's class loader,
                    // and try-with-resources closes the stream.
                    try (InputStream in =
                        OlapServiceHelper.class.getClassLoader().getResourceAsStream("bcm/cm.properties")) {
                        p.load(in);
                        APP_SECU = "APP_SECRET_PREFIX" + p.getProperty("lynt_cyru");
                    } catch (IOException e) {
                        // An IOException leaves APP_SECU null, so the next call tries to load the
                        // file again.
                        throw new KDBizException(ThrowableHelper.toString(e));
                    }
                }
            }
        }
        return APP_SECU;
    }

    public static String loginRemoteFailed() {
        // Localized message reused by both login methods to build the system error code.
        return ResManager.loadKDString("登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。",
            "ModelTransferMsg_1", CUR_APP);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> extractResponseData(final String response) {
        // Only a state of exactly success returns the data map; any other state, including a
        // missing one, throws with errorMsg as the message.
        Map<String, Object> responseBody = JacksonUtils.fromJson(response, Map.class);
        final String success = "success";
        if (success.equals(responseBody.get("state"))) {
            return (Map<String, Object>)responseBody.get("data");
        } else {
            throw new KDBizException((String)responseBody.get("errorMsg"));
        }
    }

}
