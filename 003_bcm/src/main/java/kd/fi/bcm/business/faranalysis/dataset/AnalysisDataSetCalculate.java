/*
 * Resolves dataset parameter values from an analysis request. The JSON is read into AnalysisData,
 * and the inherited varParams and dimMembers maps are then filled in layers, each layer overriding
 * the one before. Variables take common database values, then page query defaults, then the
 * dataset's own settings, then chart overrides. Dimensions take model defaults, then page query
 * members, then dataset dim settings, then chart overrides. Except for the model-default pass,
 * every layer only replaces keys already present, so the set of keys is fixed before buildParam
 * runs.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.DimDefaultValueHelper;
import kd.fi.bcm.business.faranalysis.calculate.CalculateHelper;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.AnalysisData;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisDataSetCalculate extends DataSetCalculate {

    /**
     * ParamData entries whose isDim equals "1" are dimensions. In chartHandler this field is
     * hidden by the boolean parameter of the same name.
     */
    private static final String isDim = "1";
    private AnalysisData data;

    public AnalysisDataSetCalculate(Long dataSetId, JSONObject jsonObject) {

        super(dataSetId);
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored instead of failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);

        try {
            data = objectMapper.readValue(jsonObject.toJSONString(), AnalysisData.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("数据集参数异常。","AnalysisDataSetCalculate1", "fi-bcm-business"));
        }

        // chapterId must be set before buildParam, because varHandler uses it to load the common
        // parameters.
        chapterId = data.getChapterId();

        buildParam();
    }

    private void buildParam() {

        varHandler();

        dimHandler();
    }

    private void varHandler() {

        if (varParams.isEmpty()) {
            return;
        }

        // Falls back to the dataset's stored chapterId when the request does not carry a valid
        // one.
        Long id = LongUtil.isvalidLong(chapterId) ? chapterId : ds.getLong("chapterId");

        //公共参数
        dbHandler(id);

        //查询模块公共维度、参数和参数成员设置的默认值
        pageVarHandler();

        //自定义设置
        buildModifyParams(data.getItem().getDataset().getVarParams(), varParams, false);

        //chart 自定义配置
        chartHandler(varParams, false);

    }

    private void dimHandler() {

        if (dimMembers.isEmpty()) {
            return;
        }

        buildDefaultParams(dimMembers);

        if(Objects.nonNull(data.getQueryConfig())) {
            buildDimPageParams(data.getQueryConfig().getDimList(), dimMembers);
        }

        buildModifyParams(data.getItem().getDataset().getDimParams(), dimMembers,false);

        //维度查询配置
        chartHandler(dimMembers, true);
    }

    private void buildDefaultParams(Map<String, Object> dimMembers) {

        for(String key : dimMembers.keySet()){
            // Every existing key is overwritten with its default member for the dataset's
            // discmodel, so this pass must run before the page and custom layers.
            dimMembers.put(key,
                    DimDefaultValueHelper.getDefaultValue(key, ds.getLong("discmodel"), DisModelTypeEnum.CM).getDefaultValue());
        }
    }

    //chart 自定义参数
    private void chartHandler(Map<String, Object> params, boolean isDim) {

        if (!data.getItem().getC().getChartParameters()) {
            return;
        }

        if (Objects.isNull(data.getItem().getC().getQueryConfig())) {
            return;
        }

        //chart 自定义参数
        if (isDim) {
            // Chart overrides pass isReset=true, so only entries whose isRest is "YES" are
            // applied.
            buildModifyParams(data.getItem().getC().getQueryConfig().getDimList(), params,
                    true);
        } else {
            buildModifyParams(data.getItem().getC().getQueryConfig().getVarList(), params,
                    true);
        }
    }

    //自定义设置（相应拼接参数）
    private void buildModifyParams(List<ParamData> paramDatas, Map<String, Object> params, boolean isReset) {

        if (CollectionUtils.isEmpty(paramDatas)) {
            return;
        }

        for (ParamData param : paramDatas) {
            // Dimension entries are keyed by shortNumber and supply their member number. Other
            // entries are keyed by number and supply modifyvalue, and an empty modifyvalue is
            // skipped.
            if (Objects.equals(param.getIsDim(), isDim)) {
                if (params.containsKey(param.getShortNumber()) && Objects.nonNull(param.getMember())
                        && Objects.nonNull(param.getMember().getNumber())) {
                        if (isReset) {
                            if ("YES".equalsIgnoreCase(param.getIsRest())) {
                                params.put(param.getShortNumber(), param.getMember().getNumber());
                            }
                        } else {
                            params.put(param.getShortNumber(), param.getMember().getNumber());
                        }
                }
            } else {
                if (params.containsKey(param.getNumber()) && StringUtils.isNotEmpty(param.getModifyvalue())) {
                    if (isReset) {
                        if ("YES".equalsIgnoreCase(param.getIsRest())) {
                            params.put(param.getNumber(), param.getModifyvalue());
                        }
                    } else {
                        params.put(param.getNumber(), param.getModifyvalue());
                    }
                }
            }
        }
    }

    private void pageVarHandler() {

        if (Objects.isNull(data.getQueryConfig())) {
            return;
        }
        // Page variables are the non-dimension entries of the page query config's dimList.
        List<ParamData> varList = data.getQueryConfig().getDimList().stream()
                .filter(param -> !Objects.equals(isDim, param.getIsDim())).collect(Collectors.toList());

        buildPageParams(varList ,varParams);
    }

    private void buildPageParams(List<ParamData> paramDatas, Map<String, Object> params) {

        if (CollectionUtils.isEmpty(paramDatas)) {
            return;
        }

        for (ParamData param : paramDatas) {
            if (params.containsKey(param.getNumber())) {
                // A DIM-type entry sets its member number and is skipped without a member. Any
                // other type writes its default value as is.
                if (Objects.equals(VariableTypeEnum.DIM.getCode(), param.getValuetype())) {
                    if (Objects.nonNull(param.getMember())) {
                        params.put(param.getNumber(), param.getMember().getNumber());
                    }
                } else {
                    params.put(param.getNumber(), param.getDefaultvalue());
                }
            }
        }
    }

    private void buildDimPageParams(List<ParamData> paramDatas, Map<String, Object> dimMembers) {

        if (CollectionUtils.isEmpty(paramDatas)) {
            return;
        }

        for (ParamData param : paramDatas) {

            // Only dimension query entries, those of DIM type with no dimid, whose shortNumber is
            // already a key are applied.
            if (CalculateHelper.isDimQueryConfig(param)) {
                if (dimMembers.containsKey(param.getShortNumber()) && Objects.nonNull(param.getMember())) {
                    dimMembers.put(param.getShortNumber(), param.getMember().getNumber());
                }
            }
        }
    }

}
