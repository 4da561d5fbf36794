/*
 * Matches a member together with all its descendants, as items fed to a consumer and as a query
 * filter; for custom members the custom helper is called with the flag true.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class AllChildrenIncSelfControl implements IControl{

	@Override
	public void matchItems(MembBaseItem pitem,Consumer<SimpleItem> c) {
		List<SimpleItem> s2 = PermControlCacheHelper.matchItems(pitem,()->{
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(), true, pitem.getSchemeId());
			}else {
				List<SimpleItem> s = TreeStructureServiceHelper.getChild(pitem.getEntityNum(),pitem.getmId(),pitem.getModelId());
				// The loaded child list must be mutable, since the member itself is appended to it
				// here.
				s.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
				return s;				
			}
		});
		for (SimpleItem s1 : s2) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
		}
		// The id clause adds the member itself to the descendants that the like pattern matches.
		return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%"). or ("id", "=", pitem.getmId());
	}
}
