/*
 * Matches a member's non-leaf descendants, as items fed to a consumer and as a query filter. Both
 * loaders are called with the flag false, and the filter keeps only rows whose isleaf is false.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class AllChildrenOnlyNonDetailControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> s2 = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(),false, pitem.getSchemeId());
				
			}
			else {
				List<SimpleItem> s = TreeStructureServiceHelper.getChildByAssign(pitem.getEntityNum(), pitem.getmId(),pitem.getModelId(),false);
				// The member itself is appended after loading, whatever its leaf state, so the
				// loaded list must be mutable.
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
		boolean isFalse = false;
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
		}
		QFilter filter = new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%")
				.and("isleaf", "=", isFalse);
		// Admits the member itself only when it is not a leaf; the descendant clause above applies
		// the same test.
		filter.or(new QFilter("id", "=", pitem.getmId()).and(
				"isleaf", "=", isFalse));
		return filter;
	}

}
