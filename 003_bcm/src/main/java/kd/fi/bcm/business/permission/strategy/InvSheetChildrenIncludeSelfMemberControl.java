/*
 * Expands the investment-sheet range of all children including the member itself through
 * InvTemplateDistributionService, which applies its non-independent-parent rules. The list is
 * cached per item key in PermControlCacheHelper and then replayed to the consumer. Only the list
 * path exists, because buildFilterByScope always throws.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

public class InvSheetChildrenIncludeSelfMemberControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
			// Custom ranges also pass the member's long number to the custom lookup.
			if (pitem.isCustom()) {
				return InvTemplateDistributionService.getAllChildNonIndependentParentByCustom(pitem.getEntityNum(),
						pitem.getmId(), pitem.getmLongNumber(), pitem.getModelId(), true);
			}
			return InvTemplateDistributionService.getAllChildNonIndependentParent(pitem.getEntityNum(), pitem.getmId(),
					pitem.getModelId(), true);
		});

		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem)
	{
		throw new UnsupportedOperationException(ResManager.loadKDString("还没有实现", "InvSheetChildrenIncludeSelfMemberControl_1", "fi-bcm-business", new Object[0]));
	}
}
