/*
 * Matches the siblings of a member, leaving the member out, as items fed to a consumer and as a
 * query filter; for custom members the custom helper is called with the flag false.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class BrotherExcludeSelfControl implements IControl{

	@Override
	public void matchItems(MembBaseItem pitem,Consumer<SimpleItem> c) {
		List<SimpleItem> s2 = PermControlCacheHelper.matchItems(pitem,()->{
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(), pitem.getmId(), false, pitem.getSchemeId());
			}else {
				return TreeStructureServiceHelper.getBrother(pitem.getEntityNum(),pitem.getmId(),pitem.getModelId());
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
		// Siblings are rows sharing the member's parent id, and the id clause drops the member
		// itself. Example: under parent 10 with children 11, 12 and 13, member 12 matches 11 and
		// 13.
		return new QFilter("parent", "=",
				pitem.getParentId()) 
						.and("id","!=", pitem.getmId());
	}
	
}
