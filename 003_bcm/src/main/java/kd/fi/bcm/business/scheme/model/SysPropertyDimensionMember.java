/*
 * A member selection for a system property whose stored number may carry a prefix ahead of a
 * colon. getNumber drops that prefix, so the name lookup in toString and the number entry in
 * getDimMember both use the short form. The resolve methods pass the raw number field, prefix
 * included, to QueryMemberDetailsHelper's defined-range queries with a null final argument.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 方案维度成员值
 */
public class SysPropertyDimensionMember extends AbstractDimensionMember implements Serializable {

    public SysPropertyDimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id, int scope) {
        super(dimension, number, id, scope);
    }

    public Set<String> resolveItems(final String modelId) {
        // Uses the field number directly, not getNumber, so any prefix before the colon stays in
        // the value passed.
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(dimension.getEntity(), id, number, scope, modelId, null);
    }

    public Set<Long> resolveItemIds(final String modelId) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimension.getEntity(), id, number, scope, modelId, null);
    }

    @Override
    public String getNumber() {
        // Returns the part after the first colon: "x:y" gives "y" and "a:b:c" gives "b"; a number
        // with no colon is returned unchanged.
        return super.getNumber().contains(":") ? super.getNumber().split(":")[1] : super.getNumber();
    }

    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // The map is keyed by the short number, without the prefix.
        sb.append(dimensionMemberMap.get(getNumber()));
        if (this.scope != 0 && this.scope != 10) {
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0]))
                    .append(RangeEnum.getRangeByVal(this.scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Map<String, String> getDimMember() {

        Map<String,String> dimMember = super.getDimMember();

        // Adds a pid entry equal to the member id, beside the id, number and scope entries from
        // the parent class.
        dimMember.put("pid", getId().toString());

        return dimMember;
    }
}
