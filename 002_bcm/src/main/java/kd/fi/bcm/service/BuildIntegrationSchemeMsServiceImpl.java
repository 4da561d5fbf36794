/*
 * Validates a map of inputs for automatic integration-scheme mapping, enriches it, and invokes the
 * mapping task by reflection. build runs validateParam first. addMethodParams then resolves the
 * model id, model type and root scheme catalog and writes them, plus the current user id, into the
 * same map. Last, invokeMethod runs the call. addMethodParams always sets instance and method, so
 * the call targets the mapping method of SchemeAutoTask whatever the caller supplied. Validation
 * failures throw KDBizException, but failures inside the reflective call are only logged.
 */
package kd.fi.bcm.service;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmDimMapUtils;

/**
 * 自动映射集成方案
 */
public class BuildIntegrationSchemeMsServiceImpl implements BuildIntegrationSchemeMsService {

    /**
     * Static lists are loaded when the class loads and reloaded on each validation, so later edits
     * to locations or company codes are seen.
     */
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Keys read from the caller's map.
     */
    private static final String MODEL_SHOW_NUMBER = "modelShowNumber";
    private static final String LOCATION_NAME = "locationName";
    private static final String COMPANY_CODE = "companyCode";
    private static final String YEAR_NUMBER = "yearNum";
    private static final String PERIOD_NUMBE = "periodNum";

    /**
     * Shared by all instances of the class.
     */
    private static  List<String> locationList ;
    private static List<String> companyCodeList =  BcmDimMapUtils.distinctDatas("companycode");


    static {
        locationList= BcmDimMapUtils.distinctDatas("locationname");


    }

    /**
     * 被调度入口
     *
     * @param param
     */
    @Override
    public void build(Object param) {
        // Non-map input, including null, is rejected before any query.
        if (!(param instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("参数不合法，无法解析", "BuildIntegrationSchemeMsServiceImpl_8", "fi-bcm-mservice", new Object[0]));
        }
        Map<String, Object> input = (Map<String, Object>) param;
        buildParam(input);
        invokeMethod(input);
    }

    /**
     * Loads the class named by instance, builds it with its no-argument constructor, and calls its
     * declared method named method that takes one Map, passing the whole enriched input. Any
     * exception, including one thrown by the target, is logged and not rethrown, so build returns
     * normally.
     */
    private void invokeMethod(Map<String, Object> input) {
        try {
            Class<?> clazz = Class.forName(input.get("instance").toString());
            Object instance = clazz.newInstance();
            Method method = clazz.getDeclaredMethod(input.get("method").toString(), Map.class);
            method.invoke(instance, input);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 构建自动创建映射参数
     * @param input
     */
    private void buildParam(Map<String, Object> input) {
        //校验参数
        validateParam(input);
        //方法参数
        addMethodParams(input);
    }

    /**
     * 设置方法参数
     * @param input
     */
    private void addMethodParams(Map<String, Object> input){

        // The model is found by show number, and a model type must be configured for it, otherwise
        // the run stops.
        String modelShowNumber = input.get(MODEL_SHOW_NUMBER).toString();
        Long modelID = getModelIDByModelShowNumber(modelShowNumber);
        String modelType = HWModelParamUtil.getModelType(modelID);
        if (modelType==null) {
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-蓝海参数设置”中配置相关参数信息后重试。", "BuildIntegrationSchemeMsServiceImpl_7", "fi-bcm-mservice", new Object[0]));
        }
        //校验是否已经维护参数设置
        HWModelParamUtil.checkHWModelParam(modelID);
        // These values join the caller's original keys in the map the target method receives.
        input.put("type",modelType);
        input.put("modelID",modelID);
        // The model must have a scheme catalog numbered root; its id is passed on as catalogID.
        DynamicObject dyn=QueryServiceHelper.queryOne("bcm_schemecatalog","id",new QFilter("model.id","=",modelID).and("number","=","root").toArray());
        if(dyn==null|| dyn.get("id")==null){
            throw new KDBizException(ResManager.loadKDString("请维护体系下的方案组","BuildIntegrationSchemeMsServiceImpl_9", "fi-bcm-mservice", new Object[0]));
        }


        input.put("catalogID",dyn.getLong("id"));
        //用户ID
        input.put("uid", UserServiceHelper.getCurrentUserId());
        //调用方法
        input.put("method", "mapping");
        // These two values overwrite any instance or method the caller passed, which fixes the
        // target of invokeMethod.
        input.put("instance","kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask");

    }


    /**
     * 根据体系显示编码获取体系ID
     *
     * @param modelShowNumber
     * @return
     */
    private Long getModelIDByModelShowNumber(String modelShowNumber) {
        // Looks up the model whose showNumber equals the input and returns its id.
        return QueryServiceHelper.queryOne("bcm_model",
                "id",
                new QFilter("showNumber",
                        "=",
                        modelShowNumber
                ).toArray()
        ).getLong("id");
    }

    /**
     * 校验参数
     *
     * @param input
     */
    private void validateParam(Map<String, Object> input) {
        // Checks run in this order. Location and company code must be present and must be in the
        // lists reloaded here; year and period only have to be present.
        Object modelID = input.get(MODEL_SHOW_NUMBER);
        Object locationName = input.get(LOCATION_NAME);
        Object companyCode = input.get(COMPANY_CODE);
        Object yearNum = input.get(YEAR_NUMBER);
        Object periodNum = input.get(PERIOD_NUMBE);
        // modelID holds the show number value, not an id. Presence checks test only for null, so
        // an empty string gets past them and reaches the list checks.
        if (modelID == null) {
            throw new KDBizException(ResManager.loadKDString("请传入体系编码", "BuildIntegrationSchemeMsServiceImpl_0", "fi-bcm-mservice", new Object[0]));
        }
        if (locationName == null) {
            throw new KDBizException(ResManager.loadKDString("请传入源位置", "BuildIntegrationSchemeMsServiceImpl_1", "fi-bcm-mservice", new Object[0]));
        }
        if (companyCode == null) {
            throw new KDBizException(ResManager.loadKDString("请传入公司编码", "BuildIntegrationSchemeMsServiceImpl_2", "fi-bcm-mservice", new Object[0]));
        }
        locationList = BcmDimMapUtils.distinctDatas("locationname");
        companyCodeList = BcmDimMapUtils.distinctDatas("companycode");
        // Membership is tested on the toString form; for example, a numeric company code 1000 is
        // compared as the text 1000.
        if(!locationList.contains(locationName.toString())){
            throw new KDBizException(ResManager.loadKDString("传入的源位置并未维护", "BuildIntegrationSchemeMsServiceImpl_3", "fi-bcm-mservice", new Object[0]));
        }
        if(!companyCodeList.contains(companyCode.toString())){
            throw new KDBizException(ResManager.loadKDString("传入的公司编码并未维护", "BuildIntegrationSchemeMsServiceImpl_4", "fi-bcm-mservice", new Object[0]));
        }
        if (yearNum == null) {
            throw new KDBizException(ResManager.loadKDString("请传入财年编码", "BuildIntegrationSchemeMsServiceImpl_5", "fi-bcm-mservice", new Object[0]));

        }
        if (periodNum == null) {
            throw new KDBizException(ResManager.loadKDString("请传入期间编码", "BuildIntegrationSchemeMsServiceImpl_6", "fi-bcm-mservice", new Object[0]));
        }


    }
}
