/*
 * Handles a web API request that reads OLAP data for one consolidation model. doCustomService
 * first runs validateParam and then loads a single bcm_model matched by show number and name, plus
 * number when one is given. When interface authorization is on for the app URL, it checks model
 * permission before reading. It then reads all of the model's dimension numbers, queries
 * ModelDataProvider, and returns the data with a row count. Validation, lookup and permission
 * failures return code "000001". Any thrown error is logged and returned without a code.
 */
package kd.fi.bcm.formplugin.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.provider.standard2my.ModelDataProvider;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.OpenApiUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @Description 模型数据读取接口方法
 */
public class ModelOlapDataQueryPlugin extends AbstractBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(ModelOlapDataQueryPlugin.class);
    private static final String ALL = "*";
    /**
     * Path passed to OpenApiUtil.getAuthStatus to decide whether model permission is enforced.
     */
    private static final String appUrl = "/app/cm/olapData";


    public ApiResult doCustomService(Map<String, Object> params) {
        LOG.info("ModelOlapDataQueryPlugin params :" + JacksonUtils.toJson(params));
        try {
            // Validation runs before any lookup. The first failing rule's message is returned as
            // the failure text.
            Optional<String> paraValidator = validateParam(params);
            if (paraValidator.isPresent()) {
                return ApiResult.fail(paraValidator.get(),"000001");
            }

            String showNumber = (String) params.get("modelShowNumber");
            String modelName = (String) params.get("modelName");
            String modelNumber = (String) params.get("modelNumber");
            Map<String, Object> filter = (Map<String, Object>) params.get("filter");

            // 体系展示编码、名称必填，编码可选
            QFBuilder modelFilter = new QFBuilder("shownumber", "=", showNumber);
            // Name is always part of the match. Number narrows it only when non-empty.
            modelFilter.add("name", "=", modelName);
            if (!ObjectUtils.isEmpty(modelNumber)) {
                modelFilter.add("number", "=", modelNumber);
            }

            // Loads only id and number, which are all the later steps use.
            DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model",
                    "id,number",
                    modelFilter.toArray());
            Map<String, Object> result = new HashMap<>(3);
            if (model != null) {
                //判断接口权限
                if (OpenApiUtil.getAuthStatus(appUrl) && !ModelPermHelper.hasModelPerm(model.getLong("id"))) {
                    // Permission is denied only when authorization is on for appUrl and the user
                    // lacks rights on this model; with authorization off, no check is made.
                    String info = ResManager.loadKDString("用户无当前体系使用权限。", "ModelOlapDataQueryPlugin_1",
                            "fi-bcm-formplugin");
                    return ApiResult.fail(info, "000001");
                }
                // Passes every dimension number of the model so the query covers the full
                // dimension set, with the caller's filter restricting values.
                List<String> allDims = DimensionServiceHelper.getDimensionNumListByModel(model.getLong("id"));
                // 查询模型的数据
                Map<String, Object> dataList = ModelDataProvider.queryOlap(model.getString("number"),
                        allDims,
                        filter, Objects.isNull(params.get("isWithName")) ? "" : params.get("isWithName").toString());
                result.put("dataList", dataList);
                // total counts the rows in the "data" list inside the provider's result.
                result.put("total", ((List<?>) dataList.get("data")).size());
                return ApiResult.success(result);
            } else {
                // The not-found message shows only the show number, even though name and number
                // also took part in the match.
                String error = String.format(ResManager.loadKDString("没有查询到编码为%s的体系。", "ModelOlapDataQueryPlugin_1", "fi-bcm-formplugin"), showNumber);
                return ApiResult.fail(error, "000001");
            }

        } catch (Throwable e) {
            // Any Throwable is caught, so errors from lookup, permission or query reach the caller
            // as a failed result rather than propagating.
            LOG.error("--ModelOlapDataQueryPlugin--error\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            return ApiResult.fail(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * Returns the first rule broken, or empty when the request may proceed.
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        // 模型展示编码必录
        if (Objects.isNull(params.get("modelShowNumber"))) {
            return Optional.of("param modelShowNumber is required.");
        }
        if (Objects.isNull(params.get("modelName"))) {
            return Optional.of("param modelName is required.");
        }
        if (ObjectUtils.isEmpty(params.get("filter"))) {
            return Optional.of("param filter is required.");
        }
        // 对filter中参数校验
        Map<String, Collection<String>> filter = (Map<String, Collection<String>>) params.get("filter");
        // 存在needAllDims 不对其余维度进行校验
        if (filter.get("needAllDims") == null) {
            // 其余必录
            if (ObjectUtils.isEmpty(filter.get(PresetConstant.ENTITY_DIM)) || ObjectUtils.isEmpty(filter.get(PresetConstant.SCENE_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.FY_DIM)) || ObjectUtils.isEmpty(filter.get(PresetConstant.PERIOD_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.CURRENCY_DIM))
                    ||filter.get(PresetConstant.ENTITY_DIM).size() != 1 || filter.get(PresetConstant.SCENE_DIM).size() != 1
                    || filter.get(PresetConstant.FY_DIM).size() != 1 || filter.get(PresetConstant.PERIOD_DIM).size() != 1
                    || filter.get(PresetConstant.CURRENCY_DIM).size() != 1){
                return Optional.of("Entity|Scenario|Year|Period|Currency parameters are required in filter and each item can only pass a unique value.");
            }
        }
        return Optional.empty();
    }
}
