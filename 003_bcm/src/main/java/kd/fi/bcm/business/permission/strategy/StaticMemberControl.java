/*
 * Handles static member list ranges. matchItems reads the member ids held in the bcm_memberlist
 * static entries for the item's model and range, looks up their numbers in the member entity, and
 * passes each to the consumer. buildFilterByScope instead loads the item's member, takes its
 * dimension, and allows ids from every static list of that dimension. Neither path uses
 * PermControlCacheHelper.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class StaticMemberControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> s = new ArrayList<>(16);
		Set<Object> ids = getStaticMemberId(pitem);
		// Only ids still present in the member entity come back, each as an id and number pair.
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
		QFBuilder filter = new QFBuilder();
		filter.add("model", "=", pitem.getModelId());
		filter.add("number", "=", pitem.getNumber());
		// The member is found by model and number, and its dimension id decides which member lists
		// count.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(pitem.getEntityNum()	, "id,dimension.id", filter.toArray());
		Set<Long> ids = getMemberIds(dy.getString("dimension.id"));
		// When the dimension has no static list entries, the filter falls back to "1 != 1", which
		// lets no row through.
		if(ids.size()>0)
		{
			return new QFilter("id", "in", ids.toArray());
		}
		return new QFilter("1", "!=", 1);
		
	}

	/**
	 * Each static entry comes back as its own row, so a list with three entries adds three ids,
	 * and duplicates across lists collapse in the set.
	 */
	private Set<Object> getStaticMemberId(MembBaseItem pitem) {
		Set<Object> ids = new HashSet<>(16);
		QFilter fmodel = new QFilter("modelid", "=", LongUtil.toLong(pitem.getModelId()));
		QFilter fmemberscope = new QFilter("membscope", "=", pitem.getRangeId());
		QFilter[] qf = { fmodel, fmemberscope };
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_memberlist",
				"id,name,number,dimensionid,bcmstaticlist.memberid", qf);
		for (DynamicObject dy : col) {
			ids.add(dy.getLong("bcmstaticlist.memberid"));
		}

		return ids;
	}
	
	/**
	 * Unlike getStaticMemberId, only the dimension restricts the lists here, not the model or the
	 * range.
	 */
	private Set<Long> getMemberIds(String dimensionId) {
	    Set<Long> ids = new HashSet<>(16);
        QFBuilder filters = new QFBuilder();
        filters.add(new QFilter("dimensionid", "=", dimensionId));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_memberlist",
                "id,name,number,describe,dimensionid,bcmstaticlist.memberid", filters.toArray(),"");
        for (DynamicObject dy : col) {
            ids.add(dy.getLong("bcmstaticlist.memberid"));
        }
        return ids;
	}

}
