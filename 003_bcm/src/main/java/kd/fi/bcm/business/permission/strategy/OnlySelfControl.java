/*
 * Implements the range that covers only the member itself. The list is either the tree helper's
 * custom-range result or the member alone, cached per item key through PermControlCacheHelper, and
 * the scope filter matches the member's own id.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class OnlySelfControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getSelfByCustom(pitem.getModelId(), pitem.getEntityNum(),
						pitem.getmId(), pitem.getSchemeId());
			}
			return Lists.newArrayList(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
		});
		// The custom lookup can yield null, and then nothing reaches the consumer. A stored null
		// reads as a miss, so the lookup runs again on the next call.
		if (s == null) {
			return;
		}
		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}

	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),
					pitem.getModelId());
		}
		return new QFilter("id", "=", pitem.getmId());
	}

}
