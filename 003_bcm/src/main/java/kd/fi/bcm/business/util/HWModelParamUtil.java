/*
 * Reads the per-model parameter row of bcm_hwparam and turns it into typed answers or validation
 * errors. Every method builds the same model filter and loads the row through the cache helper
 * again, so callers share nothing but that cache. When the row is missing, the getters fall back
 * to fixed values (the FIN type, a "0" view flag, false, or null ids), while checkHWModelParam
 * throws instead.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class HWModelParamUtil {

    /**
     * 根据modelid 获取对应的体系类型
     */
    public static String getModelType(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        // No parameter row means the model is treated as the FIN type, so isLG returns false for
        // it.
        if (model==null){
            return  HWModelTypeEnum.FIN.getNumber();
        }
        return model.getString("type");
    }

    /**
     * 根据modelid 判断是否为LG体系
     */
    public static boolean isLG(long modelId){
        String type = getModelType(modelId);
        return HWModelTypeEnum.LG.getNumber().equals(type);
    }


    /**
     * 获取集成源模型id
     */
    public static Long getModelSrc(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        if (model==null){
            return null;
        }
        // issrc is a reference field; the id of the referenced object is returned, or null when
        // either the row or the reference is absent.
        DynamicObject src = model.getDynamicObject("issrc");
        if (model.getDynamicObject("issrc")==null){
            return  null;
        }
        Long srcID = src.getLong("id");
        return srcID;
    }

    /**
     * 获取集成目标id
     */
    public static Long getModelTarget(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        if (model==null){
            return null;
        }
        // Same pattern as getModelSrc, using the istarg reference.
        DynamicObject target = model.getDynamicObject("istarg");
        if (model.getDynamicObject("istarg")==null){
            return  null;
        }
        Long targetID = target.getLong("id");
        return targetID;
    }

    /**
     * 获取集成云方案id
     */
    public static Long getModelScheme(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        if (model==null){
            return null;
        }
        // Same pattern as getModelSrc, using the isscheme reference.
        DynamicObject scheme = model.getDynamicObject("isscheme");
        if (model.getDynamicObject("isscheme")==null){
            return  null;
        }
        Long schemeID = scheme.getLong("id");
        return schemeID;
    }

    /**
     * 获取第一个自定义维度 是否采用原来的视图
     */
    public static String getFirstCustomDimIsView(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        // Defaults to the text "0" when the model has no parameter row; otherwise the stored
        // isView value is returned as is.
        if(model==null){
            return  "0";
        }
        return model.getString("isView");
    }

    /**
     * 校验华为参数配置
     */
    public static void checkHWModelParam(Long modelId) {
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        // Checks run in a fixed order and the first failure throws, so a model missing both its
        // row and its source reports only the missing row. The messages are loaded through
        // ResManager for localisation.
        if (model==null){
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", "HWModelParamUtil_1", "fi-bcm-business"));
        }
        // Only the type text LG passes; any other stored type, including FIN, is rejected here.
        if (!model.getString("type").equals("LG")){
            throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作，请选择法人财报类型的体系。", "HWModelParamUtil_2", "fi-bcm-business"));
        }
        if (model.getDynamicObject("issrc")==null){
            throw new KDBizException(ResManager.loadKDString("当前体系的集成源为空，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", "HWModelParamUtil_3", "fi-bcm-business"));
        }
        if (model.getDynamicObject("istarg")==null){
            throw new KDBizException(ResManager.loadKDString("当前体系的集成目标为空，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", "HWModelParamUtil_4", "fi-bcm-business"));
        }
        if (model.getDynamicObject("isscheme")==null){
            throw new KDBizException(ResManager.loadKDString("当前体系的集成云方案为空，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", "HWModelParamUtil_5", "fi-bcm-business"));
        }
    }

    /**
     * 根据modelid 获取是否执行规则，true:执行，false:不执行
     */
    public static Boolean getIsExecuteRule(long modelId){
        QFBuilder builder = new QFBuilder("model","=",modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_hwparam",builder.toArray());
        if (model==null){
            return false;
        }
        // Only the stored text "1" counts as executing rules; any other value gives false.
        return  model.getString("isexecuterule").equals("1");
    }
}
