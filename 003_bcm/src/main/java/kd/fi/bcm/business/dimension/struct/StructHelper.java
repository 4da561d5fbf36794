/*
 * Shared helpers for the structure sync: loading a dimension's non-temp members with all fields,
 * and reading a member's number, share flag and copy source id.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

// 结构拷贝的辅助工具
public class StructHelper {

    // 查询维度下的所有非暂存节点
    public final static List<DynamicObject> listAllMembers(String entityName, long modelId, long dimensionId) {
        // Selects every field named in the entity metadata, so loaded members carry all
        // properties; temp-saved members are excluded.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension.id", "=", dimensionId);
        qfBuilder.add("status", "!=", OrgStoreStatusEnum.TEMPSAVE.getValue());
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()),
                qfBuilder.toArray()));

    }

    public static String getNumber(DynamicObject dynamicObject){
        return dynamicObject.getString("number");
    }

    public static boolean isShareType(DynamicObject dynamicObject){
        // True only when the storagetype string equals the SHARE index.
        return StorageTypeEnum.SHARE.index.equals(dynamicObject.getString("storagetype"));
    }

    public static String getSourceId(DynamicObject dynamicObject){
        // Returns "-1" when there is no copy source; a Long or String value is returned as text,
        // otherwise the id of the referenced object.
        if(Objects.isNull(dynamicObject.get("copyfrom")))
            return "-1";
        return dynamicObject.get("copyfrom") instanceof Long || dynamicObject.get("copyfrom") instanceof String? dynamicObject.getString("copyfrom") : dynamicObject.getDynamicObject("copyfrom").getString("id");
    }

}
