/*
 * Resolves the investment-sheet range that covers only the member itself. The member is granted
 * only when InvTemplateDistributionService accepts it as a non-independent parent, and the result
 * is cached per item key through PermControlCacheHelper. No scope filter is offered, because
 * buildFilterByScope always throws UnsupportedOperationException.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

public class InvSheetOnlySelfMember implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

		List<SimpleItem> s = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				// 自选范围，只选上自己
				return InvTemplateDistributionService.getSelfNonIndependentParentByCustom(pitem.getEntityNum(),
						pitem.getmId(), pitem.getModelId());
			}
			// Outside custom ranges the list holds either the member alone or nothing. An empty
			// list is not null, so it is cached and the check is not repeated for the same key.
			if (InvTemplateDistributionService.isSelfNonIndependentParent(pitem.getEntityNum(), pitem.getmId())) {
				return Lists.newArrayList(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
			}
			return Collections.emptyList();
		});

		for (SimpleItem s1 : s) {
			c.accept(s1);
		}
	}
	
	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem)
	{
		throw new UnsupportedOperationException(ResManager.loadKDString("还没有实现", "InvSheetOnlySelfMember_1", "fi-bcm-business", new Object[0]));
	}

}
