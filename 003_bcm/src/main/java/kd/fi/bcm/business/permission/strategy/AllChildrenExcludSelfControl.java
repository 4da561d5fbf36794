/*
 * Matches every descendant of a member but not the member itself, as items fed to a consumer by
 * matchItems and as a query filter by buildFilterByScope; custom members go through the custom
 * tree helpers.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class AllChildrenExcludSelfControl implements IControl{

	@Override
	public void matchItems(MembBaseItem pitem,Consumer<SimpleItem> c) {
		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem,()->{
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(), false, pitem.getSchemeId());
			}else {
				return TreeStructureServiceHelper.getChild(pitem.getEntityNum(), pitem.getmId(),pitem.getModelId());
			}
		});
		// A null list ends the call without touching the consumer.
		if(s == null){
			return ;
		}
		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(), pitem.getModelId());
		}
		// Example: long number A!B matches A!B!C and A!B!C!D, but not A!B or A!BC.
		return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%");
	}
	
}
