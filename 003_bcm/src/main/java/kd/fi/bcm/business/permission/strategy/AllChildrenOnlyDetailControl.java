/*
 * Matches a member's leaf descendants, as items fed to a consumer and as a query filter. Both
 * loaders are called with the flag true, and the filter keeps only rows whose isleaf is true.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class AllChildrenOnlyDetailControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> s2 = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(),true, pitem.getSchemeId());
				
			}
			else {
				// This branch adds nothing to the loaded list, so whether the member itself
				// appears depends on getChildByAssign.
				List<SimpleItem> s = TreeStructureServiceHelper.getChildByAssign(pitem.getEntityNum(), pitem.getmId(),pitem.getModelId(),true);
				return s;

			}

		});
		for (SimpleItem s1 : s2) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		boolean isTrue = true;
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
		}
		QFilter filter = new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%")
				.and("isleaf", "=", isTrue);
		// Also admits the member itself when it is a leaf; a non-leaf member is left out.
		filter.or(new QFilter("id", "=", pitem.getmId()).and(
				new QFilter("isleaf", "=", isTrue)));
		return filter;
	}
}
