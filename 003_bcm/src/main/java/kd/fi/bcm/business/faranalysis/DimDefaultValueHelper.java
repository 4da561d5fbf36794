/*
 * Resolves default dimension values for a model from the far_default_dim_value entity. The records
 * for each model are fetched at most once per thread through ThreadCache. The cache key joins the
 * model id with the method name, so the loaded full objects and the plain query rows are cached as
 * separate lists. getDefaultValue first looks for a query row whose number matches the short
 * number, ignoring case, and turns it into a value object with buildVo. If no row matches, it asks
 * the strategy for the model type for a fallback default.
 */
package kd.fi.bcm.business.faranalysis;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.model.DimDefaultValueVo;
import kd.fi.bcm.business.faranalysis.strategy.FarModelStrategy;

public class DimDefaultValueHelper {

    /**
     * 获取默认维度
     * @param shortNumber 维度编码
     * @param modelId 所属模型
     * @param typeEnum 模型类型
     * @return DimDefaultValueVo
     */
    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum typeEnum) {
        List<DynamicObject> dimDefaultValues = queryDimDefaultValues(modelId);
        // Only the first matching row is used. shortNumber must not be null, because
        // equalsIgnoreCase is called on it.
        Optional<DynamicObject> present = dimDefaultValues.stream().filter(dy -> shortNumber.equalsIgnoreCase(dy.getString(NoBusinessConst.NUMBER))).findFirst();
        if (present.isPresent()) {
            // The query rows select modifior.name, modifytime, number, defaultvalue and memberid,
            // which are the fields the modifier-name branch of buildVo reads.
            return buildVo(present.get(), false);
        }
        // The fallback object has only defaultValue set, so memberId, number and modify time stay
        // unset.
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setDefaultValue(FarModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
        return vo;
    }

    /**
     * 获取默认维度
     * @param modelId 所属模型
     * @return DynamicObject List
     */
    public static List<DynamicObject> getDimDefaultValues(Long modelId) {
        // For model 42 the cache key is "42#getDimDefaultValues". The different suffix keeps this
        // list apart from the queryDimDefaultValues cache for the same model.
        return (List<DynamicObject>) ThreadCache.get(Joiner.on("#").join(modelId, "getDimDefaultValues"), () -> Lists.newArrayList(
                BusinessDataServiceHelper.load("far_default_dim_value",
                "modifior.name,modifytime,number,defaultvalue,memberid", new QFilter[]{new QFilter(NoBusinessConst.MODEL, "=", modelId)})
        ));
    }

    /**
     * 查询默认维度
     * @param modelId 所属模型
     * @return DynamicObject List
     */
    public static List<DynamicObject> queryDimDefaultValues(Long modelId) {
        // The same filter and fields as getDimDefaultValues, but read as plain query rows under
        // the key "<modelId>#queryDimDefaultValues".
        return (List<DynamicObject>) ThreadCache.get(Joiner.on("#").join(modelId, "queryDimDefaultValues"), () -> Lists.newArrayList(
                QueryServiceHelper.query("far_default_dim_value",
                        "modifior.name,modifytime,number,defaultvalue,memberid", new QFilter[]{new QFilter(NoBusinessConst.MODEL, "=", modelId)})
        ));
    }

    /**
     * 构造默认值对象
     * @param dy dy 动态对象
     * @param withEntityName 是否带成员模型及名称
     * @return DimDefaultValueVo
     */
    public static DimDefaultValueVo buildVo(DynamicObject dy, boolean withEntityName) {
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setMemberId(dy.getLong(NoBusinessConst.MEMBER_ID));
        vo.setDefaultValue(dy.getString(NoBusinessConst.DEFAULTVALUE));
        vo.setNumber(dy.getString(NoBusinessConst.NUMBER));
        vo.setModifyTime(dy.getDate(NoBusinessConst.MODIFYTIME));
        // When this is true, dy must contain membermodel, name and dimid. When it is false, only
        // the nested path modifior.name is read for the modifier's name.
        if (withEntityName) {
            vo.setEntityName(dy.getString(NoBusinessConst.MEMBER_MODEL));
            vo.setName(dy.getString(NoBusinessConst.NAME));
            vo.setDimId(dy.getLong(NoBusinessConst.DIM_ID));
        } else {
            vo.setModifiorName(dy.getString(NoBusinessConst.MODIFIOR+"."+ NoBusinessConst.NAME));
        }
        return vo;
    }
}
