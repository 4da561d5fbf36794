/*
 * A plain dimension member that renders its name through a number-to-name map and resolves its
 * range of members through QueryMemberDetailsHelper with the member-permission detail type.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 方案维度成员值
 */
public class DimensionMember extends AbstractDimensionMember implements Serializable{
	
	public DimensionMember(Dimension dimension, DynamicObject dy) {
		super(dimension, dy);
	}
	
	public DimensionMember(Dimension dimension, String number, Long id, int scope) {
		super(dimension, number, id, scope);
	}

	public String toString(Map<String, String> dimensionMemberMap) {
	    StringBuilder sb = new StringBuilder();
        // If the map has no entry for the number, the lookup gives null and the builder appends
        // the text "null".
        sb.append(dimensionMemberMap.get(getNumber()));
        // Scope codes 0 and 10 add no suffix, so the result is just "name;"; any other code
        // appends the localized connector and the range name looked up in RangeEnum.
        if (this.scope != 0 && this.scope != 10) {
            sb.append(ResManager.loadKDString("的", "DimensionMember_0", "fi-bcm-business", new Object[0]))
                    .append(RangeEnum.getRangeByVal(this.scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

	public Set<String> resolveItems(final String modelId) {
		return QueryMemberDetailsHelper.queryMemberNumbersByRange(dimension.getEntity(), id, number, scope, modelId, DetailTypeEnum.MEMBERPERM);
	}

	/**
	 * Unlike resolveItems, the id lookup passes no member number, only the id and scope.
	 */
	public Set<Long> resolveItemIds(final String modelId) {
		return QueryMemberDetailsHelper.queryMemberIdsByRange(dimension.getEntity(), id, scope, modelId, DetailTypeEnum.MEMBERPERM);
	}
}
