/*
 * Matches only the direct children of a member, not deeper descendants or the member itself, as
 * items fed to a consumer and as a query filter; for custom members the custom helper is called
 * with the flag false.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class DirectChildrenExcludSelfControl implements IControl {

	
	@Override
	public void matchItems(MembBaseItem pitem,Consumer<SimpleItem> c) {
		// The loader is passed as a lambda rather than run here, so PermControlCacheHelper decides
		// whether and when it runs, and it returns the list used below.
		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem,()->{
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(), pitem.getmId(), false, pitem.getSchemeId());
			}else {
				return TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(),pitem.getModelId());
			}
		});
		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
		}else {
			return new QFilter("parent", "=", pitem.getmId());
		}
	}

}
