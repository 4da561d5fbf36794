/*
 * Calls the remote report-integration web service over Apache Axis. Each public method looks up
 * connection and login details for a scheme through getEASLoginParam. It then hands the host,
 * port, login map and business parameter to callMethodForWebService, which builds an Axis Call by
 * reflection and invokes the named operation with the login map and business parameter as its two
 * arguments. Results come back untyped and are cast to whatever type the caller expects.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.ws;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.DesCrypto;

/**
 * 取EAS数据的 Call Web Service客户端
 */
public class WebServiceClient {

    /**
     * Call timeout in milliseconds as Axis reads it: 180000 ms is three minutes.
     */
    private static final Integer TIME_OUT = 180000;

    /**
     * Returns a fresh instance on every call; the class holds no state, so any instance behaves
     * the same.
     */
    public static WebServiceClient getInstance() {
        return new WebServiceClient();
    }

    public <T> T callGetDynItemData(Long schemeid, Map<String, Object> bizParam) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "getDynItemData");
    }

    public <T> T calcFormulaValues(Long schemeid, List<Map<String, Object>> bizParam) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "calcFormulaValues");
    }

    public <T> T getRptDataList(Long schemeid, Object param) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), param, "getRptDataList");
    }


    /**
     * call 提供的 webservice
     *
     * @param methodName 操作
     */
    private Object callMethodForWebService(String ip, String port, Object loginParam, Object bizParam, String methodName) throws Exception {
        //setOperationName
        //setTargetEndpointAddress
        //setTimeout
        //invoke
        Class<?> clazzService = Class.forName("org.apache.axis.client.Service");
        // Axis classes are loaded by name, so a missing library shows up only at run time as
        // ClassNotFoundException.
        Class<?> clazz = Class.forName("org.apache.axis.client.Call");

        // Builds a Call bound to a new Service through the Call(Service) constructor.
        Object obj = clazz.getConstructor(clazzService).newInstance(clazzService.newInstance());

        //Call.setOperationName
        Method setOperationName = clazz.getMethod("setOperationName", QName.class);
        setOperationName.invoke(obj, new QName("http://webservice.rptintegration.gr.fi.eas.kingdee.com", methodName));

        //Call.setTargetEndpointAddress
        Method setTargetEndpointAddress = clazz.getMethod("setTargetEndpointAddress", String.class);
        setTargetEndpointAddress.invoke(obj, "http://" + ip + ":" + port + "/ormrpc/services/RptIntegrationWebServiceFacade");

        //Call.setTimeout
        Method setTimeout = clazz.getMethod("setTimeout", Integer.class);
        setTimeout.invoke(obj, TIME_OUT);

        //Call.invoke
        Method invoke = clazz.getMethod("invoke", Object[].class);
        // Declared as Object so that reflection passes the array as the single Object[] argument
        // of Call.invoke, instead of spreading it into two arguments.
        Object param = new Object[]{loginParam, bizParam};
        Object result = invoke.invoke(obj, param);

        return result;
    }


    /**
     * 获取EAS登录参数
     */
    private Map<String, Object> getEASLoginParam(Long schemeid) throws Exception {
        Map<String, Object> param = new HashMap<>();
        //1) 获取接口到EAS的参数
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme", new QFilter[]{new QFilter("id", "=", schemeid)});
        DynamicObject database = QueryServiceHelper.queryOne("isc_database_link", "server_ip,server_port,icid,data_center,user,newpwd",
                new QFilter[]{new QFilter("source_system", "=", scheme.get("isscheme"))});
        Map<String, String> loginParam = new HashMap<>();
        loginParam.put("username", database.getString("user"));
        // The stored newpwd is passed through DesCrypto.encrypt together with the user name before
        // it is sent.
        loginParam.put("password", new DesCrypto().encrypt(database.getString("user"), database.getString("newpwd")));
        loginParam.put("dcname", database.getString("data_center"));
        // language is sent only when icid is non-blank after trimming; otherwise the key is absent
        // from the login map.
        if (StringUtils.isNotEmpty(database.getString("icid").trim())) {
            loginParam.put("language", database.getString("icid"));
        }
        // The public methods read ip and port back through toString, and loginParam becomes the
        // first service argument.
        param.put("ip", database.getString("server_ip"));
        param.put("port", database.getString("server_port"));
        param.put("loginParam", loginParam);

        return param;
    }
}
