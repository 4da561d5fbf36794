/*
 * Matches a member together with its siblings, as items fed to a consumer and as a query filter;
 * for custom members the custom helper is called with the flag true.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class BrotherIncSelfControl implements IControl{

	@Override
	public void matchItems(MembBaseItem pitem,Consumer<SimpleItem> c) {
		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem,()->{
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(), pitem.getmId(), true, pitem.getSchemeId());
			}else {
				List<SimpleItem> rs = TreeStructureServiceHelper.getBrother(pitem.getEntityNum(), pitem.getmId(),pitem.getModelId());
				// Appends the member after loading its siblings, so the loaded list must be
				// mutable.
				rs.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
				return rs;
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
		}
		// Matching on the parent id alone includes the member, since it shares that parent.
		return new QFilter("parent", "=",
				pitem.getParentId());
	}
}
