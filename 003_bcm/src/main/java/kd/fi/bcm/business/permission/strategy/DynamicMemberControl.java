/*
 * Expands a dynamic member range into concrete members. getDynamicMemberIds asks MemberListUtil
 * for the range's filter and runs it against the member entity. matchItems then re-queries those
 * ids for their numbers and hands each pair to the consumer, while buildFilterByScope wraps the
 * same id set in an "in" condition. Nothing here goes through PermControlCacheHelper, so each call
 * queries again.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

public class DynamicMemberControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> s = new ArrayList<>(16);
		Set<Object> ids = getDynamicMemberIds(pitem);
		// The second query turns ids into id and number pairs, and only ids still present in the
		// member entity come back.
		DynamicObjectCollection result = QueryServiceHelper.query(pitem.getEntityNum(), "id,number",
				new QFilter[] { new QFilter("id", "in", ids.toArray()) });
		result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"), e.getString("number"))));
		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem)
	{
		// Custom ranges are resolved by the tree helper instead of the dynamic list definition.
		if(pitem.isCustom())
		{
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),pitem.getModelId());
		}
		return new QFilter("id", "in", getDynamicMemberIds(pitem));
	}
    
    public Set<Object> getDynamicMemberIds(MembBaseItem pitem) {
        Set<Object> ids = new HashSet<>(16);
        QFilter range = MemberListUtil.buildFilter(pitem.getModelId(), pitem.getEntityNum(), pitem.getRangeId());
        // A null filter means the range yields no definition, so an empty set is returned and
        // callers then filter on an empty id collection.
        if (range == null) {
            return ids;
        }
        DynamicObjectCollection list = QueryServiceHelper.query(pitem.getEntityNum(), "id,number,name",range.toArray());
        list.forEach(val ->ids.add(val.getLong("id")));
        return ids;
    }
    
    

	/**
	 * Collects the ids that a MembRangeItem built from the base member and its dimension number
	 * matches. Range values at or above the dynamic-member value skip that step and give an empty
	 * set.
	 */
	private Set<Object> getBaseRange(String entityName, long base, int range, Object modelId) {
		Set<Object> allIds = new HashSet<Object>();

		String dimNum = MemberReader.getDimensionNumById(base);
		if (range < RangeEnum.VALUE_20000.getValue())
			new MembRangeItem(entityName, base, dimNum, range, false, modelId).matchItems(v -> {
				allIds.add(v.id);
			});
		return allIds;
	}
	
	  /**
	   * Reads the membermodel column of bcm_dimension for the given id, returning an empty string
	   * when no row exists.
	   */
	  private String getEntityName(Long dimensionId) {
	        QFilter fdimenId = new QFilter("id", "=", dimensionId);
	        QFilter[] filters = new QFilter[] { fdimenId };
	        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", "membermodel", filters, "");
	        if (dcs != null && dcs.size() > 0) {
	            return dcs.get(0).getString("membermodel");
	        }
	        return "";
	    }

}
