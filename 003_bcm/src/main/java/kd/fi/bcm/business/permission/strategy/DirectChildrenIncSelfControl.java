/*
 * Resolves the range of direct children plus the member itself, either as a member list passed to
 * a consumer or as a query condition. matchItems builds its list once per item key through
 * PermControlCacheHelper and then replays it, while buildFilterByScope only composes a filter.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

/**
 * 
 * 包含直接下级和本身
 *
 */
public class DirectChildrenIncSelfControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
	    
	    List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(), pitem.getmId(), true,pitem.getSchemeId());
            }
            // Outside custom ranges the member is appended after the children lookup, so for
            // member 7 with children 8 and 9 the cached list ends as 8, 9, 7.
            List<SimpleItem> s2 = TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
            s2.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
            return s2;
        });
	    
	    for (SimpleItem s1 : s) {
            c.accept(s1);
        }
	}

	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem)
	{
		if(pitem.isCustom())
		{
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),pitem.getModelId());
		}
		// Matches the member's own row or any row whose parent it is, which is the same set the
		// list path builds.
		return new QFilter("id", "=", pitem.getmId())
				.or("parent", "=", pitem.getmId());
	}
}
