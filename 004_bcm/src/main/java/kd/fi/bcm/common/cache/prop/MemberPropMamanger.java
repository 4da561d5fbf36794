/*
 * Holds, for one dimension, the custom property values of each member, keyed by member id, so that
 * getPropVal can turn a property number into a value. The constructor queries the dimension's
 * member entity, resolved by MemberReader from the model and dimension numbers. It keeps only rows
 * of this dimension where at least one dpropertyid field is non-zero, and wraps each row in a
 * MemberPropValList. getPropVal asks DimPropList which field holds the property, then reads that
 * field from the member's list.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 自定义属性缓存
 **/
public class MemberPropMamanger implements Serializable {
    private static final long serialVersionUID = 1L;

    // 维度id
    private long dimensionId;

    private Map<Long, MemberPropValList> memberPropMap = new HashMap<>(16);

    public MemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        this.dimensionId = dimensionId;
        this.load(dimNumber, modelNumber);
    }


    // 创建缓存
    public static MemberPropMamanger getMemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        // The key uses only the dimension id; dimNumber and modelNumber are used only when the
        // supplier builds a new instance.
        return GlobalCacheServiceHelper.getOrLoadNode("MemberPropMamanger:" + dimensionId, () -> new MemberPropMamanger(dimensionId, dimNumber, modelNumber));
    }

    // 加载数据
    private void load(String dimNumber, String modelNumber) {
        QFBuilder qf = new QFBuilder();
        qf.add("dimension.id", "=", dimensionId);
        QFBuilder orqf = new QFBuilder();
        // Builds dpropertyid1 != 0 OR … OR dpropertyid10 != 0, so members with no property
        // assigned are never loaded.
        PropFieldIterator.getFieldMapList().forEach(f -> orqf.or(f, "!=", 0L));
        qf.and(orqf);
        BusinessDataServiceHelper.loadFromCache(MemberReader.getEntityNumberByDim(modelNumber, dimNumber), getSelector(), qf.toArray()).
                values().forEach(m -> memberPropMap.put(m.getLong("id"), new MemberPropValList(m)));
    }

    private String getSelector() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("id,");
        // Produces id,dpropertyid1,…,dpropertyid10, the same fields that MemberPropValList later
        // reads.
        sb.append(String.join(",", PropFieldIterator.getFieldMapList()));
        return sb.toString();
    }

    // 获取成员自定义属性值
    public String getPropVal(long memberId, String dimProp) {
        final MemberPropValList vlist = memberPropMap.get(memberId);
        final DimPropList plist = DimPropList.getDimPropList(dimensionId);
        String fieldName = plist.getFieldMapped(dimProp);
        // Null when the member was not loaded or the dimension defines no such property.
        if (!Objects.isNull(vlist) && fieldName != null)
            return vlist.getPropVal(fieldName);
        return null;
    }


}
