/*
 * Finds the source model behind a disclosure model and looks up dimension members in it.
 * getSourceModelId reads the disclosure model and returns a tuple of the dimension entity name,
 * the source model id and the model type. getSourceModelInfo turns that tuple into the source
 * model's id, number and name. The getMemberName overloads narrow down to getMemberDyn, which
 * finds the dimension by number and then queries the member by number, dimension and model. When
 * the type equals the EB code the epm_ entities are used; every other type uses the bcm_ entities.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class DisclosureDimensionHelper {

    /**
     * 获取原模型ID
     *
     * @param dmmodelId
     * @return
     */
    public static Tuple<String, Long, String> getSourceModelId(Long dmmodelId) {
        // The source model id is read from "model.id" in both branches; only the dimension entity
        // name depends on the model type.
        String entityName = null;
        Long sourceModelId = null;
        DynamicObject modelDyn = DMDataReader.getModel(dmmodelId);
        String modelType = modelDyn.getString("modeltype");
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_dimension";
            sourceModelId = modelDyn.getLong("model.id");
        } else {
            entityName = "bcm_dimension";
            sourceModelId = modelDyn.getLong("model.id");
        }
        return new Tuple<>(entityName, sourceModelId, modelType);
    }

    /**
     * 原模型信息
     *
     * @param sourcePair 原实体名称、原模型ID、原模型类型区分BCM或EB
     * @return
     */
    public static DynamicObject getSourceModelInfo(Tuple<String, Long, String> sourcePair) {
        // A null tuple gives null rather than a query.
        if (Objects.isNull(sourcePair)) {
            return null;
        }
        String entityName = sourcePair.p1;
        // The model entity is chosen from the type in p3, so the name in p1 does not affect the
        // query.
        if (DisModelTypeEnum.EB.getType().equals(sourcePair.p3)) {
            entityName = "epm_model";
        } else {
            entityName = "bcm_model";
        }
        Long sourceModelId = sourcePair.p2;
        QFilter filter = new QFilter("id", "=", sourceModelId);
        // Null when no source model has that id.
        DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{filter});
        return dyn;
    }

    /**
     * 铁维度成员名称
     *
     * @param modelType     模型类型，BCM/EB
     * @param sourceModelDyn 源模型
     * @param dimensionNumber
     * @param memberNumber
     * @param extendsModelId
     * @return
     */
    public static String getMemberName(String modelType, DynamicObject sourceModelDyn, String dimensionNumber, String memberNumber, Long extendsModelId) {
        // With no source model the member number itself is returned as its name.
        if (Objects.isNull(sourceModelDyn)) {
            return memberNumber;
        }
        return getMemberName(modelType, sourceModelDyn.getLong("id"), dimensionNumber, memberNumber, extendsModelId);
    }

    /**
     * 铁维度成员名称
     *
     * @param modelType     模型类型，BCM/EB
     * @param sourceModelId 源模型ID
     * @param dimensionNumber
     * @param memberNumber
     * @param extendsModelId
     * @return
     */
    public static String getMemberName(String modelType, Long sourceModelId, String dimensionNumber, String memberNumber, Long extendsModelId) {
        String name = memberNumber;
        // When LongUtil finds the id invalid, the member number is returned unchanged and no
        // lookup happens.
        if (!LongUtil.isvalidLong(sourceModelId)) {
            return name;
        }
        // The EB code selects the epm_ lookup, and every other type the bcm_ lookup.
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            name = getMemberName(sourceModelId, false, dimensionNumber, memberNumber, null);
        } else {
            name = getMemberName(sourceModelId, true, dimensionNumber, memberNumber, null);
        }
        return name;
    }

    /**
     * 铁维度成员名称
     *
     * @param modelId
     * @param isbcm
     * @param dimensionNumber
     * @param memberNumber
     * @param extendsModelId
     * @return
     */
    public static String getMemberName(Long modelId, Boolean isbcm, String dimensionNumber, String memberNumber, Long extendsModelId) {
        // Falls back to the number when no member matches; for example, an unmatched member "X01"
        // yields "X01".
        String name = memberNumber;
        DynamicObject memberDyn = getMemberDyn(modelId, isbcm, dimensionNumber, memberNumber, extendsModelId);
        if (Objects.nonNull(memberDyn)) {
            name = memberDyn.getString("name");
        }
        return name;
    }

    public static DynamicObject getMemberDyn(String modelType, Long sourceModelId, String dimensionNumber, String memberNumber, Long extendsModelId) {
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            return getMemberDyn(sourceModelId, false, dimensionNumber, memberNumber, extendsModelId);
        }
        return getMemberDyn(sourceModelId, true, dimensionNumber, memberNumber, extendsModelId);
    }

    public static DynamicObject getMemberDyn(Long modelId, Boolean isbcm, String dimensionNumber, String memberNumber, Long extendsModelId) {
        // The member entity comes from the dimension number, and the dimension row from
        // bcm_dimension or epm_dimension depending on isbcm.
        String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimensionNumber, isbcm);
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimensionNumber, modelId, isbcm ? "bcm_dimension" : "epm_dimension");
        // The member number, the dimension id and the model id together narrow the query to a
        // single model's dimension.
        QFBuilder qf = new QFBuilder("number", "=", memberNumber);
        qf.and("dimension", "=", dim.getLong("id"));
        qf.and("model", "=", modelId);
        DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name,longnumber", qf.toArray());
        // The first row is used when several match; null is returned when none do.
        return CollectionUtils.isNotEmpty(allmembers) ? allmembers.get(0) : null;
    }

}
