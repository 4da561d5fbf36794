/*
 * Loads formula registrations contributed by other applications: it reads the enabled rows of
 * bcm_formularegister, calls each row's micro-service for a JSON description, and turns each
 * response into an ExternalFormulaConfig holding catalogs, formula definitions and the service to
 * call. The list is stored in the global common cache, and both lookup methods scan it in order
 * for the first registration that holds a formula name. A registration that fails is logged and
 * saved as an error row, and the remaining rows still load.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 外部公式载入，外部公式服务载入
 */
public class ExternalFormulaLoader {

    private static ExternalFormulaLoader loader;
    private static Object lock = new Object();

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(false, ExternalFormulaLoader.class);

    private ExternalFormulaLoader() {
    }

    /**
     * Creates the single loader lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static ExternalFormulaLoader getInstance() {
        if (loader != null)
            return loader;
        synchronized (lock) {
            if (loader != null)
                return loader;
            loader = new ExternalFormulaLoader();
        }
        return loader;
    }

    // i have to get collection from cache;
    public List<ExternalFormulaConfig> loadExternalFormulaConfig() {
        // The lambda builds the list that the common cache keeps under the key
        // externalFormulaConfig.
        return (List) GlobalCacheServiceHelper.getOrLoadFromCommonCache("externalFormulaConfig", () -> {
            log.startWatch();
            // Only enabled registrations (isenable = 1) are read; each row names the cloud, app,
            // service, method and optional class path to call.
            Collection<DynamicObject> colls = QueryServiceHelper.query("bcm_formularegister", // 实体编码
                    "cloudid,appid,service,method,classpath",
                    QFilter.of("isenable=?", "1").toArray());
            List<ExternalFormulaConfig> configs = new ArrayList<>();
            for (DynamicObject dyna : colls) {
                String cloudId = dyna.getString("cloudid");
                String appId = dyna.getString("appid");
                String serviceName = dyna.getString("service");
                String methodName = dyna.getString("method");
                String clazzPath = dyna.getString("classpath");
                try {
                    String json = "";
                    // A non-empty classpath selects the call by explicit class path; otherwise the
                    // service is invoked by name, and in both cases the result is cast to a JSON
                    // string.
                    if(StringUtils.isNotEmpty(clazzPath)) {
                        json = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath,serviceName, methodName);
                    }else{
                        json = (String) MsServiceHelper.invokeService(cloudId, appId, serviceName, methodName);
                    }

                    // The response is a JSON object whose formula_catalog_list value is itself a
                    // JSON string of catalogs plus mservice settings, and whose formula_def_list
                    // value is a JSON array string of formula definitions.
                    Map<String, String> jsonArr = (Map<String, String>) JSON.parseObject(json, Map.class);
                    Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> catlog = parseFormulaCatlogConfig(jsonArr.get("formula_catalog_list"));
                    List<Map> formulas = parseFormulaConfig(jsonArr.get("formula_def_list"));

                    ExternalFormulaConfig config = new ExternalFormulaConfig();
                    config.setCatlogs(catlog.p1);
                    config.setServiceConfig(catlog.p2);
                    // The catalog JSON carries no class path, so the registration row's own
                    // classpath is copied onto the service config.
                    catlog.p2.setClazzPath(clazzPath);
                    config.setFormulas(formulas);

                    configs.add(config);
                } catch (Exception e) {
                    regiestErrorLog(appId);
                    log.error(String.format("loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s",
                            cloudId, appId, serviceName, methodName), e);
                }
            }
            log.info("loaded external formula config ");
            return configs;
        });
    }



    /**
     * Saves a data-collect log entry of type ERROR under model 0, with the current time and a
     * localized message naming the app id.
     */
    private void regiestErrorLog(String appId) {
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        error.set("model", 0L);
        error.set("collecttime", TimeServiceHelper.now());
        String errorMsg = String.format(ResManager.loadKDString(
                "%s 应用公式注册失败，请在执行日志列表页面重新注册。", "ExternalFormulaLoader_1", "fi-bcm-business"), appId);
        error.set("error", errorMsg);
        error.set("type", DataCollectLogEnum.ERROR.index);
        SaveServiceHelper.save(new DynamicObject[] { error });
    }

    /**
     * Returns the service config of the first registration containing the formula, matched
     * case-insensitively; throws when no registration has it.
     */
    public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName) {
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg : configs) {
            if (cfg.containsFormula(formulaName)) {
                return cfg.getServiceConfig();
            }
        }
        throw new RuntimeException(String.format("not found formula [%s] service", formulaName));
    }

    /**
     * Same scan as getFormulaServiceConfig, but returns the formula's definition map and throws
     * with a localized message.
     */
    public Map getFormulaConfig(String formulaName) {
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg : configs) {
            if (cfg.containsFormula(formulaName)) {
                return cfg.getFormulaByName(formulaName);
            }
        }
		String errorMsg = String.format(
				ResManager.loadKDString("%s 公式不存在，如为二开公式，请在执行日志列表页面重新注册。",
						"ExternalFormulaLoader_2", "fi-bcm-business"),
				formulaName);
		throw new RuntimeException(errorMsg);
    }


    /**
     * The catalogs key holds a list of objects with name and number, and mservice holds cloudId,
     * appId, service, method and batchMethod; a missing catalogs or mservice key raises a
     * NullPointerException that the caller's catch records as a failed registration.
     */
    private Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> parseFormulaCatlogConfig(String json) {
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        Map<String, Object> catlogMap = (Map<String, Object>) JSON.parseObject(json, Map.class);
        List items = ((List) catlogMap.get("catalogs"));
        List<ExternalFormulaCatlog> catlogs = new ArrayList<>(items.size());
        for (Object item : items) {
            Map map = (Map) item;
            catlogs.add(ExternalFormulaCatlog.of((String)map.get("name"),(String)map.get("number")));
        }
        Map<String, String> serviceCfg = (Map<String, String>) catlogMap.get("mservice");
        service.setCloudId(serviceCfg.get("cloudId"));
        service.setAppId(serviceCfg.get("appId"));
        service.setService(serviceCfg.get("service"));
        service.setMethod(serviceCfg.get("method"));
        service.setBatchMethod(serviceCfg.get("batchMethod"));
        return Pair.onePair(catlogs, service);
    }

    /**
     * One map per formula definition, returned as parsed.
     */
    private List<Map> parseFormulaConfig(String json) {
        List<Map> formulas = JSON.parseArray(json, Map.class);
        return formulas;
    }

}
